/*
 * Shared helpers for manifest meta-data, private files and server calls. post is the single
 * network path: it builds the URL on the calling thread, sends the JSON from a new thread and
 * always answers on the main looper. Callers can therefore update the UI and static state without
 * locking. Every helper takes the application context from FNContext, so FNSdk.onApplicationCreate
 * must have set it first.
 */
package com.fensatec.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.fensatec.FNContext;
import com.fensatec.libbase.AntiAddiction;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class FNUtils {
    // 记录是否已同意隐私协议
    public static final String LOCAL_CACHE_FILE_NAME = "fn_privacy_cache";

    public static String getApplicationMetaData(String key) {
        Context context = FNContext.getInstance().getApplicationContext();
        try {
            Object value = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(key);
            // Values come back as text, so a number in the meta-data is returned as its string
            // form.
            return value == null ? null : value.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void saveFileToLocal(String fileName, String content, Context context) {
        // MODE_PRIVATE replaces any earlier content of the file, and a failed write is only
        // printed.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 文件不存在时为 null
    public static String readFileFromLocal(String fileName, Context context) {
        try (InputStream in = context.openFileInput(fileName)) {
            return readAll(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readAll(InputStream in) {
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        // The \A delimiter makes next() return the whole stream at once, and an empty stream gives
        // "" rather than null.
        return scanner.hasNext() ? scanner.next() : "";
    }

    // 后台线程把 body（加上 appid 与 device_id）POST 到 FN_SERVER_URL + path，主线程把返回的 JSON
    // 交给 callback；失败时交给 {"ret":-1,"msg":错误}
    public static void post(String path, JSONObject body, AntiAddiction.VerifyCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Context context = FNContext.getInstance().getApplicationContext();
        // The base URL comes from FN_SERVER_URL. When that key is missing the URL starts with
        // "null", and the connection then fails inside the thread and reaches the callback as ret
        // -1.
        String url = getApplicationMetaData("FN_SERVER_URL") + path;
        new Thread(() -> {
            JSONObject result;
            try {
                // These fields are added to the caller's own JSONObject, on the worker thread.
                body.put("appid", getApplicationMetaData("FN_APP_ID"));
                body.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                // Turning on output makes the URL connection send the body as a request;
                // connecting gives up after 5 seconds.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = conn.getInputStream()) {
                    result = new JSONObject(readAll(in));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A reply that is not JSON also lands here, and msg holds the exception's
                // toString.
                result = new JSONObject();
                try {
                    result.put("ret", -1).put("msg", String.valueOf(e));
                } catch (Exception ignored) {
                }
            }
            // A final copy is needed because result is assigned in two branches, and a lambda can
            // capture only an effectively final variable.
            JSONObject reply = result;
            main.post(() -> callback.verifyResult(reply));
        }).start();
    }
}
