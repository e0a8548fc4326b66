/*
 * A tip screen that asks the player to complete real-name verification. "Yes" closes it and opens
 * an empty form through AntiAddiction.showFcmDailog("", ""). "Quit" reports the choice, then
 * finishes the screen and exits the process one second later.
 */
package com.fensatec.libbase;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.fensatec.util.ResourceUtil;

/**
 * 防沉迷提示页
 */
public class FcmTipsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getResourcesIdByName(this, "layout", "fn_fcm_tips_dialog"));

        FcmReport.report("fcm_tips", "show", 0);
    }

    public void onToFcm(View view) {
        FcmReport.report("fcm_tips", "yes", 0);
        finish();
        AntiAddiction.showFcmDailog("", "");
    }

    public void onExit(View view) {
        FcmReport.report("fcm_tips", "quit", 0);

        // The Handler is created on the thread that runs the click callback. finish and
        // System.exit therefore run 1000 ms after the tap, and the screen stays up for that
        // second.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 1000);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
