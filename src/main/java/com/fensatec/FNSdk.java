/*
 * Entry point the game calls. onApplicationCreate loads the cached privacy answer, builds the
 * providers and starts the account request. onMainActivityCreate stores the activity and may start
 * login. fireLogin is the login gate: it defers itself until the account reply arrives, then
 * checks the real-name and ban settings in GameConf before the openid goes to the login handler.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;

import com.fensatec.conf.GameConf;
import com.fensatec.libbase.AntiAddiction;
import com.fensatec.missions.FNMissions;
import com.fensatec.util.FNUtils;

/** 游戏接入 SDK 的入口 */
public class FNSdk {
    public static FNCallBackHandler privacyCallBackHandler;
    public static FNCallBackHandler loginCallBackHandler;

    // 账号请求未结束时登录等待，请求结束后再登录
    public static boolean loginWaiting = false;

    public static void onApplicationCreate(Application app) {
        FNContext.getInstance().application = app;
        // Only the exact cached text "true" counts as agreement; a missing file reads as null and
        // leaves the flag false.
        FNContext.isReadPrivacy = "true".equals(FNUtils.readFileFromLocal(FNUtils.LOCAL_CACHE_FILE_NAME, app));
        FNLifecycleBroadcast.getInstance().initProviders();
        FNLifecycleBroadcast.getInstance().onLifecycleApplicationCreate();
        FNMissions.requestAccount();
    }

    public static void onMainActivityCreate(Activity activity) {
        FNContext.getInstance().gameActivity = activity;
        FNLifecycleBroadcast.getInstance().onLifecycleMainActivityCreate(activity);
        // 隐私协议页面负责之后的登录
        if (!FNContext.sdkCheckPrivacy || FNContext.isReadPrivacy) {
            fireLogin();
        }
    }

    public static void fireLogin() {
        // When called too early this only sets loginWaiting, and FNMissions.requestAccount calls
        // it again once the reply has arrived.
        if (!FNMissions.isAccountRequestFinished) {
            loginWaiting = true;
            return;
        }
        loginWaiting = false;
        if (GameConf.needRealName && !GameConf.isRealNamed) {
            AntiAddiction.showFcmTipsDialog();
            return;
        }
        if (!GameConf.canLogin) {
            AntiAddiction.showFcmBanDialog();
        }
        AntiAddiction.startCountTimer();
        FNLifecycleBroadcast.getInstance().onFcmFinished();
    }
}
