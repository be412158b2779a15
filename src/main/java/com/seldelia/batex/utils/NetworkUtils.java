/*
 * Maps the active network to one of three CONFIG texts: Wi-Fi, mobile, or unavailable.
 */
package com.seldelia.batex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells which network the device is on, as the texts in CONFIG that the callers compare with.
 */
public class NetworkUtils {

    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return CONFIG.WIFI_ENABLED;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return CONFIG.MOB_NETWORK_AVAILABLE;
            }
        }
        // Reached when nothing is connected, and also for a connected network of any other type,
        // such as Ethernet or VPN.
        return CONFIG.NETWORK_UNAVAILABLE;
    }
}
