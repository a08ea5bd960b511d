/*
 * Static helpers for external storage state and free space, sleeping, the device's Android ID, and
 * starting view or settings intents.
 */
package com.kk.formula.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

/** 应用工具方法 */
public final class AppUtils {

    private AppUtils() {
    }

    /** 外部存储是否已挂载 */
    public static boolean isSdcardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** 外部存储的可用字节数 */
    public static long getAvailableStorage() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up the stack
            // can still see the interruption; the sleep itself ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 存储权限被拒绝：打开本应用的系统设置页，以便授予权限 */
    public static void handleStorageDenied(Activity activity) {
        // The data is a package: URI naming this app, so the settings screen opens on this app's
        // own details page.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    /** 打开广告要求打开的地址 */
    public static void handleAdOpen(Activity activity, String method) {
        // The method argument is passed through unchanged as the URL opened with ACTION_VIEW.
        openUrl(activity, method);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
