/*
 * Shows the name and ID received as extras so the player can check them, along with an adult or
 * minor label derived from IdCardUtil.getAgeByCard. "Fill again" closes this screen and reopens
 * the form with the same values. "Confirm" sends appid, name, os and id through
 * AntiAddiction.query. When the callback returns ret 0, the data goes to GameConf, the screen
 * closes if real-name status is satisfied, the ban screen opens if login is not allowed, and the
 * count timer and FNLifecycleBroadcast are started. Any other ret shows the server message in a
 * toast.
 */
package com.fensatec.libbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.conf.GameConf;
import com.fensatec.util.FNUtils;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证信息核对
 */
public class FcmConfirmActivity extends Activity {
    /**
     * Holds the live confirm screen for the static hide(). It is cleared in finish.
     */
    private static FcmConfirmActivity instance = null;
    private static String Tag = FcmConfirmActivity.class.getSimpleName();

    /**
     * Keeps the extras for onFillAgain and submit. Either value is null when its extra was absent.
     */
    private String name;
    private String id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_fcm_confirm"));

        instance = this;

        Intent intent = getIntent();

        // 传递字符串
        name = intent.getStringExtra("name");
        id = intent.getStringExtra("id");
        TextView inputName;
        if (!TextUtils.isEmpty(name)) {
            inputName = findViewById(
                    ResourceUtil.getResourcesIdByName(this, "id", "fcm_con_name"));
            inputName.setText(name);
        }
        TextView inputTxt;
        if (!TextUtils.isEmpty(id)) {
            inputTxt = findViewById(
                    ResourceUtil.getResourcesIdByName(this, "id", "fcm_con_id"));
            inputTxt.setText(id);
            // 成年类型
            int age = IdCardUtil.getAgeByCard(id);
            // The label is set only when an ID is present. An age of 18 or more picks the adult
            // string, so an age of 17 shows the minor string.
            inputTxt = findViewById(
                    ResourceUtil.getResourcesIdByName(this, "id", "fcm_con_type"));
            inputTxt.setText(getText(age >= 18 ? ResourceUtil.getResourcesIdByName(this,
                    "string", "fcm_confirm_adult") : ResourceUtil.getResourcesIdByName(this,
                    "string", "fcm_confirm_minor")));
        }
        FcmReport.report("fcm_confirm", "show", 0);
    }

    /**
     * 重新填写
     */
    public void onFillAgain(View view) {
        Log.d(Tag, "fcm_con_img_fill_again clicked");

        FcmReport.report("fcm_confirm", "modify", 0);
        // This screen finishes first, then the form reopens prefilled with the same name and ID
        // through its extras.
        finish();

        // 返回上次填写表单
        AntiAddiction.showFcmDailog(name, id);
    }

    /**
     * 提交数据
     */
    public void onConfirm(View view) {
        Log.d(Tag, "fcm_con_img_submit clicked");

        FcmReport.report("fcm_confirm", "submit", 0);
        submit(name, id);
    }

    @Override
    public void finish() {
        // Besides clearing the instance, finishing this screen also sets AntiAddiction.isBanShow
        // to false.
        AntiAddiction.isBanShow = false;
        instance = null;
        super.finish();
        overridePendingTransition(0, 0);
    }

    public static void hide() {
        Log.d(Tag, "hide");

        if (instance != null) {
            instance.finish();
        } else {
            Log.d(Tag, "hide instance null");
        }
    }

    /**
     * 提交实名信息并处理验证结果
     */
    public void submit(String name, String id) {
        AntiAddiction antiAddiction = new AntiAddiction();
        JSONObject postData = new JSONObject();
        try {
            postData.put("appid", FNUtils.getApplicationMetaData("FN_APP_ID"));
            postData.put("name", name);
            postData.put("os", "android");
            postData.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        antiAddiction.query(postData, new AntiAddiction.VerifyCallback() {
            @Override
            public void verifyResult(JSONObject result) {
                Log.d(Tag, "verifyResult: " + result.toString());
                try {
                    // A missing "ret" or "data" key throws an exception that is caught below and
                    // only printed, so the player sees no toast.
                    int ret = result.getInt("ret");
                    if (ret == 0) {
                        JSONObject jsonInfo = result.getJSONObject("data");
                        // The server data is handed to GameConf.initFcmCnf before any of the
                        // GameConf flags below are read.
                        GameConf.initFcmCnf(jsonInfo);

                        int minorLevel = jsonInfo.getInt("minor_level");
                        FcmReport.report("fcm_confirm", "result_suc", minorLevel);

                        // When neither condition holds, the screen stays open, but the ban check,
                        // the timer and the broadcast below still run.
                        if (GameConf.isRealNamed || !GameConf.needRealName) {
                            ToastUtil.toast(getString(
                                    ResourceUtil.getResourcesIdByName(FcmConfirmActivity.this,
                                            "string", "fcm_suc")));
                            Log.d(Tag, "实名认证成功");
                            FcmConfirmActivity.hide();
                        }

                        // The ban dialog is decided separately from the close above, so it can
                        // open whether or not this screen was closed.
                        if (!GameConf.canLogin) {
                            AntiAddiction.showFcmBanDialog();
                        }

                        AntiAddiction.startCountTimer();
                        FNLifecycleBroadcast.getInstance().onFcmFinished();
                        Log.d(Tag, "verify Success");
                    } else {
                        // On a non-zero ret the screen stays open, so the player can confirm again
                        // or go back and fill in the form again.
                        ToastUtil.toast(result.getString("msg"));
                        FcmReport.report("fcm_confirm", "result_fail", 0);
                        Log.d(Tag, "verify fail");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
