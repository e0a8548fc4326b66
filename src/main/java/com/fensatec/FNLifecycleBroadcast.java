/*
 * Sends each event to the providers named in the manifest. initProviders reads the FN_PROVIDERS
 * meta-data at application start and builds the list; each public event method then calls the same
 * method on every provider, in list order. The list is filled only by initProviders, so events
 * sent before it reach no one. onFcmFinished is the exception: it skips the providers and hands
 * the account openid to the game's login handler.
 */
package com.fensatec;

import android.app.Activity;
import android.text.TextUtils;

import com.fensatec.missions.FNMissions;
import com.fensatec.pay.FNOrderResult;
import com.fensatec.util.FNUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** 把 SDK 与游戏的事件分发给每个 provider */
public class FNLifecycleBroadcast {
    private static final FNLifecycleBroadcast instance = new FNLifecycleBroadcast();

    private final List<BaseAnalysisProvider> providers = new ArrayList<>();

    public static FNLifecycleBroadcast getInstance() {
        return instance;
    }

    // 按 manifest 的 FN_PROVIDERS（逗号分隔的类名）反射创建 provider
    void initProviders() {
        // Clearing first stops a repeated call, one per onApplicationCreate, from adding each
        // provider twice.
        providers.clear();
        String names = FNUtils.getApplicationMetaData("FN_PROVIDERS");
        if (TextUtils.isEmpty(names)) return;
        // Each name is trimmed, so "a.B, c.D" yields two classes. A class that fails to load,
        // lacks the FNContext constructor or is not a BaseAnalysisProvider is printed and skipped,
        // and the remaining names still load.
        for (String name : names.split(",")) {
            try {
                providers.add((BaseAnalysisProvider) Class.forName(name.trim())
                        .getConstructor(FNContext.class).newInstance(FNContext.getInstance()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exceptions from a provider are not caught here, so one failing provider stops the event from
     * reaching the providers after it.
     */
    private void each(Consumer<BaseAnalysisProvider> event) {
        for (BaseAnalysisProvider provider : providers) {
            event.accept(provider);
        }
    }

    public void onLifecycleApplicationCreate() {
        each(p -> p.onLifecycleApplicationCreate());
    }

    public void onLifecycleMainActivityCreate(Activity activity) {
        each(p -> p.onLifecycleMainActivityCreate(activity));
    }

    public void onAccountRequestFinished() {
        each(p -> p.onAccountRequestFinished());
    }

    public void onLifecycleActivityResume() {
        each(p -> p.onLifecycleActivityResume());
    }

    public void onLifecycleActivityPause() {
        each(p -> p.onLifecycleActivityPause());
    }

    public void onRegistration() {
        each(p -> p.onRegistration());
    }

    public void onPlayerRegister(String loginType, String playerID) {
        each(p -> p.onPlayerRegister(loginType, playerID));
    }

    public void onPlayerLogin(String loginType, String openid, int level, int zoneId, int roleId, boolean isGs) {
        each(p -> p.onPlayerLogin(loginType, openid, level, zoneId, roleId, isGs));
    }

    public void onCreateRole(String roleId, int zoneId, String nick) {
        each(p -> p.onCreateRole(roleId, zoneId, nick));
    }

    public void onPlayerLevelUp(int level) {
        each(p -> p.onPlayerLevelUp(level));
    }

    public void onBindAccount(String accountType, boolean isSuc) {
        each(p -> p.onBindAccount(accountType, isSuc));
    }

    public void onGuideFinish() {
        each(p -> p.onGuideFinish());
    }

    public void onOrder(FNOrderResult order) {
        each(p -> p.onOrder(order));
    }

    public void onSettle(FNOrderResult order) {
        each(p -> p.onSettle(order));
    }

    public void onPayFail(FNOrderResult order) {
        each(p -> p.onPayFail(order));
    }

    public void onPayCanceled(FNOrderResult order) {
        each(p -> p.onPayCanceled(order));
    }

    // 防沉迷检查结束，把 openid 交给游戏的登录回调
    public void onFcmFinished() {
        // FNSdk.fireLogin is the only caller. The openid is whatever the last successful account
        // reply stored, and nothing happens if the game set no login handler.
        if (FNSdk.loginCallBackHandler != null) {
            FNSdk.loginCallBackHandler.onSuccess(FNMissions.openId);
        }
    }
}
