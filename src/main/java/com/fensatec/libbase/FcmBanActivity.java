/*
 * Shows the anti-addiction block screen. Its exit button finishes the activity and ends the
 * process with System.exit(0). Every finish sets AntiAddiction.isBanShow back to false.
 */
package com.fensatec.libbase;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fensatec.util.ResourceUtil;

/**
 * 防沉迷提示页
 */
public class FcmBanActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "layout_fcm_ban"));
    }

    public void onExit(View view) {
        finish();
        System.exit(0);
    }

    @Override
    public void finish() {
        AntiAddiction.isBanShow = false;

        super.finish();
        overridePendingTransition(0, 0);
    }
}
