/*
 * Holds a single process-wide instance with the application and the game activity, which FNSdk
 * fills in, plus static privacy flags that the login flow reads.
 */
package com.fensatec;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/** SDK 的全局上下文：应用与游戏主 Activity */
public class FNContext {
    private static final FNContext instance = new FNContext();

    // 本地缓存或服务器记录已同意隐私协议
    public static boolean isReadPrivacy = false;
    // 有 provider 负责隐私协议检查
    public static boolean sdkCheckPrivacy = false;

    Application application;
    /**
     * Stays null until FNSdk.onMainActivityCreate runs; AntiAddiction starts every SDK screen from
     * this activity.
     */
    Activity gameActivity;

    public static FNContext getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return application;
    }

    public Activity getGameActivity() {
        return gameActivity;
    }
}
