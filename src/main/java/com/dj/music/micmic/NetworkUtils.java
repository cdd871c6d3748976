/*
 * Looks up the active network from AppInfo's context on every call, with nothing cached. With no
 * context, no ConnectivityManager or no active network, all three checks give false.
 */
package com.dj.music.micmic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's active network.
 */
public class NetworkUtils {
    private static NetworkInfo activeNetwork() {
        Context context = AppInfo.getContext();
        ConnectivityManager manager = context != null ?
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is there to be used, even if it is still connecting. */
    static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    /**
     * Stricter than isAvailable: true only once the network can carry data.
     */
    static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // A mobile or other network type gives false, and so does Wi-Fi that is still connecting.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
