/*
 * Fetches the account from the server and records the privacy mission. The account reply arrives
 * on the main thread, and in order it stores the openid, loads GameConf, may mark privacy as read
 * and sets the finished flag. It then notifies the providers, calls FNPrivacyWebActivity.toGame
 * and repeats a deferred login.
 */
package com.fensatec.missions;

import android.util.Log;

import com.fensatec.FNContext;
import com.fensatec.FNLifecycleBroadcast;
import com.fensatec.FNSdk;
import com.fensatec.conf.GameConf;
import com.fensatec.libprivacy.FNPrivacyWebActivity;
import com.fensatec.util.FNUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 账号请求与任务上报 */
public class FNMissions {
    private static final String Tag = FNMissions.class.getSimpleName();

    public static boolean isAccountRequestFinished = false;
    public static String openId;

    public static void requestAccount() {
        FNUtils.post("/account", new JSONObject(), result -> {
            Log.d(Tag, "account: " + result);
            // A failed post arrives as ret -1 and returns before isAccountRequestFinished is set,
            // so a waiting login keeps waiting.
            if (result.optInt("ret", -1) != 0) {
                return;
            }
            JSONObject data = result.optJSONObject("data");
            openId = data.optString("openid");
            GameConf.initFcmCnf(data);
            // The server's value can only turn the flag on; false or a missing key keeps the
            // cached answer.
            if (data.optBoolean("read_privacy")) {
                FNContext.isReadPrivacy = true;
            }
            isAccountRequestFinished = true;
            FNLifecycleBroadcast.getInstance().onAccountRequestFinished();
            FNPrivacyWebActivity.toGame();
            if (FNSdk.loginWaiting) {
                FNSdk.fireLogin();
            }
        });
    }

    public static void addReadPrivacyMission() {
        JSONObject body = new JSONObject();
        try {
            body.put("mission", "read_privacy");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FNUtils.post("/mission", body, result -> Log.d(Tag, "mission: " + result));
    }
}
