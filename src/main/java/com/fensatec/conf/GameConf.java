/*
 * Static anti-addiction settings that start at these defaults and are overwritten by initFcmCnf
 * from server replies; fireLogin and the play-time timer read them.
 */
package com.fensatec.conf;

import org.json.JSONObject;

/** 防沉迷配置，来自账号请求与实名认证的返回 */
public class GameConf {
    public static int fcmStich = 1;
    public static boolean needRealName = true;
    public static boolean isRealNamed = false;
    public static boolean canLogin = true;
    // 今天剩余的游戏秒数，-1 为不限
    public static int leftTime = -1;

    /** 缺少的字段保持原值 */
    public static void initFcmCnf(JSONObject data) {
        // Because each read falls back to the current value, replies merge: {fcm_switch:0}
        // followed by {left_time:30} leaves fcmStich 0 and leftTime 30.
        fcmStich = data.optInt("fcm_switch", fcmStich);
        needRealName = data.optBoolean("need_real_name", needRealName);
        isRealNamed = data.optBoolean("is_real_named", isRealNamed);
        canLogin = data.optBoolean("can_login", canLogin);
        leftTime = data.optInt("left_time", leftTime);
    }
}
