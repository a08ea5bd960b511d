/*
 * Logs under one tag, whose loggable level also acts as the app's debug switch.
 */
package com.kk.formula.common;

import android.util.Log;

/** 应用日志 */
public final class AppLog {

    private static final String TAG = "KKFormula";

    private AppLog() {
    }

    /** 调试模式由运行时设置打开：adb shell setprop log.tag.KKFormula DEBUG */
    public static boolean isDebug() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /** 记录调用处的位置 */
    public static void trace() {
        // Frame 1 is the caller of trace(), because frame 0 is trace itself.
        Log.d(TAG, "trace: " + new Throwable().getStackTrace()[1]);
    }
}
