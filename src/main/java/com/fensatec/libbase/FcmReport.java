/*
 * Posts one page event, with page, action and value fields, to the server's /report path;
 * FNUtils.post appends appid and device_id, and the reply is ignored.
 */
package com.fensatec.libbase;

import com.fensatec.util.FNUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 防沉迷页面事件上报，不处理返回 */
public class FcmReport {
    public static void report(String page, String action, int value) {
        JSONObject body = new JSONObject();
        try {
            body.put("page", page).put("action", action).put("value", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FNUtils.post("/report", body, result -> { });
    }
}
