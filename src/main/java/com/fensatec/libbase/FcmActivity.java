/*
 * Collects a player's name and ID-card number for real-name verification. The fields are
 * optionally prefilled from the "name" and "id" intent extras. On submit it checks the name
 * length, the ID length and IdCardUtil.isValidCard in that order, and FcmReport records the result
 * of each step. When all checks pass, AntiAddiction hides this form and opens the confirm screen.
 * A static instance, set in onCreate and cleared in finish, lets hide() close the form from
 * outside.
 */
package com.fensatec.libbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.fensatec.conf.GameConf;
import com.fensatec.util.ResourceUtil;
import com.fensatec.util.ToastUtil;

/**
 * 实名认证信息录入
 */
public class FcmActivity extends Activity {
    /**
     * Points at the live form or is null. hide() finishes the form only through this reference.
     */
    private static FcmActivity instance = null;
    private static String Tag = FcmActivity.class.getSimpleName();

    private EditText inputName;
    private EditText inputId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_fcm_dialog"));

        instance = this;

        inputName = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fcm_name"));
        inputId = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fcm_id"));

        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        String id = intent.getStringExtra("id");
        Log.d(Tag, "prefill from extras");
        // Each field is prefilled only when its extra is non-empty, so the empty strings that
        // FcmTipsActivity passes leave both fields blank.
        if (!TextUtils.isEmpty(name)) {
            EditText nameTxt = findViewById(
                    ResourceUtil.getResourcesIdByName(this, "id", "fcm_name"));
            nameTxt.setText(name);
        }
        if (!TextUtils.isEmpty(id)) {
            EditText idTxt = findViewById(ResourceUtil.getResourcesIdByName(this, "id", "fcm_id"));
            idTxt.setText(id);
        }
        FcmReport.report("fcm_form", "show", 0);
    }

    /**
     * 关闭按钮
     */
    public void onClose(View view) {
        // When both conditions hold, the close button does nothing and the player can only leave
        // by submitting. In every other case the close is reported and the form finishes.
        if (GameConf.fcmStich == 1 && GameConf.needRealName) {
            // 不可关闭
        } else {
            FcmReport.report("fcm_form", "close", 0);
            finish();
        }
    }

    /**
     * 提交认证
     */
    public void onSubmit(View view) {
        String name = inputName.getText().toString().trim();// 去掉空格；
        // The ID is uppercased, so a lowercase letter typed by the player compares as uppercase in
        // the checks below and is passed on that way.
        String id = inputId.getText().toString().toUpperCase().trim();
        // The name must be 2 to 25 characters after trimming. For example, "A" has length 1, fails
        // here and is reported with code 1. Codes 1, 2 and 3 tell which check failed.
        if (name.length() < 2 || name.length() > 25) {
            ToastUtil.toast(this.getString(
                    ResourceUtil.getResourcesIdByName(this, "string", "fcm_name_error")));
            FcmReport.report("fcm_form", "submit_error", 1);
            return;
        }
        // The ID must be exactly 15 or 18 characters long, so a 17-character entry stops here with
        // code 2 before isValidCard runs.
        if (id.length() != 15 && id.length() != 18) {
            ToastUtil.toast(this.getString(
                    ResourceUtil.getResourcesIdByName(this, "string", "fcm_id_error")));
            FcmReport.report("fcm_form", "submit_error", 2);
            return;
        }
        if (!IdCardUtil.isValidCard(id)) {
            ToastUtil.toast(this.getString(
                    ResourceUtil.getResourcesIdByName(this, "string", "fcm_id_error")));
            FcmReport.report("fcm_form", "submit_error", 3);
            return;
        }

        // This line is reached only after all three checks pass. The trimmed name and the
        // uppercased ID then go to the confirm screen.
        FcmReport.report("fcm_form", "submit", 0);
        // 输入合法，去下一阶段
        AntiAddiction.hideFcmDialog();
        AntiAddiction.showConfirmDialog(name, id);
    }

    @Override
    public void finish() {
        // The instance is cleared before finishing, so a later hide() only logs and does not
        // finish again. overridePendingTransition(0, 0) removes the closing animation.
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
}
