/*
 * Shows a short toast through the application context, so FNContext must already hold it.
 */
package com.fensatec.util;

import android.widget.Toast;

import com.fensatec.FNContext;

public class ToastUtil {
    public static void toast(String msg) {
        Toast.makeText(FNContext.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
