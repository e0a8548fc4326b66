/*
 * An analysis provider whose only real work happens when the main activity is created. It marks
 * FNContext.sdkCheckPrivacy, then either starts FNPrivacyWebActivity from the game activity when
 * privacy has not been read, or reports success at once. Application creation logs the class name
 * of the top activity in the running task. Each of the other callbacks only logs its arguments.
 */
package com.fensatec.libprivacy;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fensatec.BaseAnalysisProvider;
import com.fensatec.FNContext;
import com.fensatec.FNSdk;
import com.fensatec.pay.FNOrderResult;

import java.util.List;

public class PrivacyProvider extends BaseAnalysisProvider {
    private static final String TAG = PrivacyProvider.class.getSimpleName();

    public PrivacyProvider(FNContext fnCtx) {
        super(fnCtx);
    }

    @Override
    public void onLifecycleApplicationCreate() {
        ActivityManager am = (ActivityManager) FNContext.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task. An empty list gives a null component, and the log then shows
        // "null".
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;
        String className = cn == null ? null : cn.getClassName();
        Log.d(TAG , "onLifecycleApplicationCreate:" + className);
    }

    @Override
    public void onLifecycleMainActivityCreate(Activity activity) {
        Log.d(TAG ,activity.getLocalClassName());
        // Set before the branch, so this flag is true whichever path runs.
        FNContext.sdkCheckPrivacy = true;
        if(!FNContext.isReadPrivacy) {
            // The page is started from FNContext's game activity, not from the activity passed in.
            Intent intent = new Intent(FNContext.getInstance().getGameActivity(), FNPrivacyWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            FNContext.getInstance().getGameActivity().startActivity(intent);
        } else {
            // Here only FNContext.isReadPrivacy is checked, unlike
            // FNPrivacyWebActivity.isReadPrivacy, so success is reported without waiting for the
            // account request.
            handlerPrivacyCallBack(true);
        }
    }

    @Override
    public void onPlayerRegister(String loginType , String playerID){
        Log.d(TAG ,"onPlayerRegister -> " + loginType + "," + playerID);
    }

    @Override
    public void onAccountRequestFinished(){
        Log.d(TAG ,"onAccountRequestFinished");
    }

    @Override
    public void onLifecycleActivityResume() {
        Log.d(TAG ,"onLifecycleLaunchActivityResume");
    }

    @Override
    public void onLifecycleActivityPause() {
        Log.d(TAG ,"onLifecycleLaunchActivityPause");
    }

    @Override
    public void onRegistration(){
        Log.d(TAG ,"onRegistration -> ");
    }

    @Override
    public void onPlayerLogin(String loginType , String openid , int level , int zoneId , int roleId ,boolean isGs){
        Log.d(TAG ,"onPlayerLogin -> " + loginType + "," + openid);
    }

    @Override
    public void onCreateRole(String roleId ,int zoneId , String nick){
        Log.d(TAG ,"onCreateRole -> " + roleId + "," + zoneId + "," + nick);
    }

    @Override
    public void onPlayerLevelUp(int level){
        Log.d(TAG ,"onPlayerLevelUp -> " + level );
    }

    @Override
    public void onBindAccount(String accountType , boolean isSuc){
        Log.d(TAG ,"onBindAccount -> " + accountType + "," + isSuc);
    }

    @Override
    public void onGuideFinish(){
        Log.d(TAG ,"onGuideFinish -> " );
    }

    @Override
    public void onOrder(FNOrderResult order){
        Log.d(TAG ,"onOrder -> " + order.toString());
    }

    @Override
    public void onSettle(FNOrderResult order){
        Log.d(TAG ,"onSettle -> " + order.toString());
    }

    @Override
    public void onPayFail(FNOrderResult order){
        Log.d(TAG ,"onPayFail -> " + order.toString());
    }

    @Override
    public void onPayCanceled(FNOrderResult order){
        Log.d(TAG ,"onPayCanceled -> " + order.toString());
    }

    /**
     * Same one-shot rule as in FNPrivacyWebActivity: the handler is set to null after one report,
     * so a later call does nothing.
     */
    private void handlerPrivacyCallBack(Boolean agree) {
        if (FNSdk.privacyCallBackHandler != null) {
            if (agree) FNSdk.privacyCallBackHandler.onSuccess("agree");
            else FNSdk.privacyCallBackHandler.onFail("refuse");
            FNSdk.privacyCallBackHandler = null;
        }
    }

}
