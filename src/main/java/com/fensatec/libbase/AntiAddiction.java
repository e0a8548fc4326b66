/*
 * Opens the anti-addiction screens on top of the game activity and times the day's play.
 * startCountTimer schedules the ban screen on the main looper for leftTime seconds ahead.
 * showFcmBanDialog opens that screen only while isBanShow is false, and it sets the flag. query
 * posts identity data to the server's /verify path and returns the reply on the main thread.
 */
package com.fensatec.libbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fensatec.FNContext;
import com.fensatec.conf.GameConf;
import com.fensatec.util.FNUtils;

import org.json.JSONObject;

/** 防沉迷：实名认证页面、服务器认证与游戏时长计时 */
public class AntiAddiction {
    public static boolean isBanShow = false;

    private static final Handler timer = new Handler(Looper.getMainLooper());
    private static final Runnable timeUp = () -> showFcmBanDialog();

    public interface VerifyCallback {
        void verifyResult(JSONObject result);
    }

    public void query(JSONObject postData, VerifyCallback callback) {
        FNUtils.post("/verify", postData, callback);
    }

    private static void start(Class<?> page, String name, String id) {
        Activity activity = FNContext.getInstance().getGameActivity();
        // The name and id travel as the "name" and "id" extras, and the game activity must already
        // be set.
        activity.startActivity(new Intent(activity, page).putExtra("name", name).putExtra("id", id));
    }

    public static void showFcmTipsDialog() {
        start(FcmTipsActivity.class, null, null);
    }

    public static void showFcmDailog(String name, String id) {
        start(FcmActivity.class, name, id);
    }

    public static void hideFcmDialog() {
        FcmActivity.hide();
    }

    public static void showConfirmDialog(String name, String id) {
        start(FcmConfirmActivity.class, name, id);
    }

    public static void showFcmBanDialog() {
        if (isBanShow) return;
        isBanShow = true;
        start(FcmBanActivity.class, null, null);
    }

    // 重新计时：leftTime 秒（-1 不限）用完后显示防沉迷提示页
    public static void startCountTimer() {
        // Removing the old post first makes each call restart the countdown instead of stacking
        // timers. With leftTime 5 the ban screen opens 5000 ms later, while -1 only cancels the
        // countdown.
        timer.removeCallbacks(timeUp);
        if (GameConf.leftTime >= 0) {
            timer.postDelayed(timeUp, GameConf.leftTime * 1000L);
        }
    }
}
