/*
 * Reports whether the active network is connected, and whether it is Wi-Fi, using the context
 * stored by AudioApplication.
 */
package com.gardedex.celinedionallsong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the application's active network.
 */
public final class ConnectivityUtil {

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AudioApplication.get();
        // Before AudioApplication.onCreate stores its context there is none, so both checks report
        // false.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which both callers treat as not connected.
        return manager.getActiveNetworkInfo();
    }
} // class ConnectivityUtil
