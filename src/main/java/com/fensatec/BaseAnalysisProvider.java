/*
 * Declares every event a provider can receive. FNLifecycleBroadcast builds each subclass by
 * reflection and calls these methods on every provider in turn, on the caller's thread. A subclass
 * needs a public constructor that takes FNContext, because that is the only constructor the
 * broadcast looks up.
 */
package com.fensatec;

import android.app.Activity;

import com.fensatec.pay.FNOrderResult;

/** SDK 事件的接收者，由 manifest 的 FN_PROVIDERS 指定，FNLifecycleBroadcast 逐个分发 */
public abstract class BaseAnalysisProvider {
    /**
     * When the broadcast builds the provider, this is the FNContext singleton. Its game activity
     * stays null until FNSdk.onMainActivityCreate runs.
     */
    protected FNContext fnCtx;

    public BaseAnalysisProvider(FNContext fnCtx) {
        this.fnCtx = fnCtx;
    }

    public abstract void onLifecycleApplicationCreate();

    public abstract void onLifecycleMainActivityCreate(Activity activity);

    public abstract void onPlayerRegister(String loginType, String playerID);

    public abstract void onAccountRequestFinished();

    public abstract void onLifecycleActivityResume();

    public abstract void onLifecycleActivityPause();

    public abstract void onRegistration();

    public abstract void onPlayerLogin(String loginType, String openid, int level, int zoneId, int roleId, boolean isGs);

    public abstract void onCreateRole(String roleId, int zoneId, String nick);

    public abstract void onPlayerLevelUp(int level);

    public abstract void onBindAccount(String accountType, boolean isSuc);

    public abstract void onGuideFinish();

    public abstract void onOrder(FNOrderResult order);

    public abstract void onSettle(FNOrderResult order);

    public abstract void onPayFail(FNOrderResult order);

    public abstract void onPayCanceled(FNOrderResult order);
}
