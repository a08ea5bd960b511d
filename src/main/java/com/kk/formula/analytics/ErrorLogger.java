/*
 * Logs analytics events and error reports to the Android log under one tag, and reads the channel
 * name from the meta-data of the app's own package.
 */
package com.kk.formula.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/** 统计事件与错误报告，写入日志 */
public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";
    private static final String META_CHANNEL = "CHANNEL";

    private ErrorLogger() {
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void onEventWithValue(Context context, String event, String key, String value) {
        Log.i(TAG, "event: " + event + " " + key + "=" + value);
    }

    public static void reportError(String location, String error) {
        Log.e(TAG, "error at " + location + ": " + error);
    }

    /** 渠道名，取自清单中的meta-data */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Returns null when the app has no meta-data, when the CHANNEL key is absent or not a
            // string, or when the package lookup fails.
            return info.metaData == null ? null : info.metaData.getString(META_CHANNEL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
