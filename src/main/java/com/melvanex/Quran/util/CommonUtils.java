/*
 * Holds a static network check that takes its Context from App, so callers pass none.
 */
package com.melvanex.Quran.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvanex.Quran.App;

public class CommonUtils {

    // Prevent instantiation
    private CommonUtils() {
    }

    /**
     * Whether a network is connected now.
     */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }
}
