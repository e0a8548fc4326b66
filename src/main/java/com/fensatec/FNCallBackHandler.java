/*
 * Lets the game receive either a result string or a failure message from the SDK.
 */
package com.fensatec;

/** 游戏设置给 SDK 的回调（隐私协议、登录） */
public interface FNCallBackHandler {
    void onSuccess(String result);

    void onFail(String msg);
}
