/*
 * A privacy-consent gate shown before login. If consent is already known and the account request
 * has finished, onCreate passes straight through via onYes(false). Otherwise it shows an asset
 * background, a WebView loaded with the FN_PRIVACY_URL metadata page and agree/refuse buttons,
 * where the image and the text of each button both respond. Agreeing records a mission, sets and
 * saves the read flag and reports success to FNSdk.privacyCallBackHandler. Refusing reports
 * failure and ends the process. Either callback is sent once, after which the handler is set to
 * null. Every path out through onYes ends in FNSdk.fireLogin.
 */
package com.fensatec.libprivacy;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;

public class FNPrivacyWebActivity extends Activity {
    /**
     * Set in onCreate and cleared in finish. toGame acts only while this holds the live screen.
     */
    static FNPrivacyWebActivity instance = null;
    private static String Tag = FNPrivacyWebActivity.class.getSimpleName();

    private ImageView bg;
    private ConstraintLayout centerNode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "FNPrivacyWebActivity onCreate");
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_privacy_portrait"));
        if (isReadPrivacy()) {
            Log.d(Tag, "onCreate is read privacy");
            // With false, onYes skips the mission, the saved flag and the callback, and only
            // finishes and fires login.
            onYes(false);
        } else {
            bg = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "bg"));
            setImageBitmap(this, "fn_privacy_bg.jpg", bg);

            final WebView webview = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "privacy_content"));
            final ImageView back = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "back_icon"));

            centerNode = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "center_container"));

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Goes back one page and hides the icon. onPageStarted shows it again if the
                    // previous page is still not the privacy home URL.
                    webview.goBack();
                    back.setVisibility(View.INVISIBLE);
                }
            });

            webview.getSettings().setJavaScriptEnabled(true); // 设置使用够执行JS脚本
            webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every link is loaded inside this WebView, and returning true tells the
                    // WebView the load is already handled.
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(Tag, "onPageStarted:" + url);
                    // This is an exact string match, so a URL that differs from the metadata value
                    // in any character, such as an added query string, counts as another page and
                    // shows the back icon.
                    if (!url.equals(
                            FNUtils.getApplicationMetaData("FN_PRIVACY_URL"))) {//不是隐私协议首页时显示返回按钮
                        back.setVisibility(View.VISIBLE);
                    } else {
                        back.setVisibility(View.INVISIBLE);
                    }
                }
            });
            //要展示的网站
            webview.loadUrl(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"));

            ImageView noBg = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "p_btn_no_bg"));
            noBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onNo();
                }
            });
            TextView noTxt = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "btn_no_txt"));
            noTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onNo();
                }
            });
            ImageView yesBg = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "p_btn_yes_bg"));
            yesBg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onYes(true);
                }
            });
            TextView yesTxt = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "btn_yes_txt"));
            yesTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onYes(true);
                }
            });
        }
    }

    /**
     * If the asset cannot be opened, the IOException is only printed and inputStream stays null
     * when it reaches decodeStream.
     */
    private void setImageBitmap(Context context, String path, ImageView img) {
        AssetManager am = context.getAssets();
        InputStream inputStream = null;
        //path是文件名
        try {
            inputStream = am.open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        img.setImageBitmap(bitmap);
    }

    public void onNo() {
        //没同意关闭游戏
        handlerPrivacyCallBack(false);
        finish();
        finishAffinity();
        System.exit(0);
    }

    public void onYes(boolean reportRead) {
        Log.d(Tag, "onYes");
        // This branch runs only from the agree buttons. It sets the in-memory flag and saves
        // "true" to the local cache file so the choice persists.
        if (reportRead) {
            //同意增加上报
            FNMissions.addReadPrivacyMission();

            FNContext.isReadPrivacy = true;
            FNUtils.saveFileToLocal(FNUtils.LOCAL_CACHE_FILE_NAME, "true"
                    , FNContext.getInstance().getApplicationContext());

            handlerPrivacyCallBack(true);
        }
        finish();
        FNSdk.fireLogin();
    }

    public void onBack() {
        WebView webview = findViewById(
                ResourceUtil.getResourcesIdByName(FNPrivacyWebActivity.this, "id", "privacy_content"));
        // On the privacy home page, back does nothing. Because onBackPressed never calls super,
        // the back key cannot close this screen.
        if (webview.getUrl().equals(FNUtils.getApplicationMetaData("FN_PRIVACY_URL"))) {
            return;
        } else {
            webview.goBack();
        }
    }

    /**
     * For other code to call once the account request finishes. It proceeds only when the screen
     * is live and isReadPrivacy is true; otherwise it only logs when the instance is null.
     */
    public static void toGame() {
        Log.d(Tag, "toGame");
        if (instance == null) {
            Log.d(Tag, "instance is null");
        }
        if (instance != null && isReadPrivacy()) {
            instance.onYes(false);
        }
    }

    /**
     * Each call reports the result only once, because the handler is set to null after it is used.
     */
    private void handlerPrivacyCallBack(Boolean agree) {
        if (FNSdk.privacyCallBackHandler != null) {
            if (agree) FNSdk.privacyCallBackHandler.onSuccess("agree");
            else FNSdk.privacyCallBackHandler.onFail("refuse");
            FNSdk.privacyCallBackHandler = null;
        }
    }

    @Override
    public void finish() {
        instance = null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        Log.d(Tag, "onBackPressed");
        onBack();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "onResume");
    }

    public static boolean isReadPrivacy() {
        // Both conditions must hold. If consent was read but the account request has not finished,
        // this returns false and the page is shown.
        return FNMissions.isAccountRequestFinished && FNContext.isReadPrivacy;
    }
}
