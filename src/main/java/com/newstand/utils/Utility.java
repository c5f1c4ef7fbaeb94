package com.newstand.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class Utility {

    // The server that the tasks talk to: this machine unless the server.url property names another.
    public static String serverUrl = System.getProperty("server.url", "http://localhost:8080");

    // Reads only what the system already knows, so it does no network I/O on the caller's thread.
    public static boolean isActiveNetworkConnectedAndWorking(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Before Android M there is no getActiveNetwork, and this check can only tell connected,
        // not working.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        // VALIDATED means the system found internet access, so a connected network without it
        // counts as not working.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
