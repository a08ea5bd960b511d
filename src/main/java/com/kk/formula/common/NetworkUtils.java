/*
 * Reports whether the device has an active network that is connected, by asking the system
 * ConnectivityManager.
 */
package com.kk.formula.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 网络状态 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** 当前网络是否已连接 */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, and the result is false.
        return info != null && info.isConnected();
    }
}
