/*
 * Static checks made before work starts: isConnected asks ConnectivityManager for the active
 * network, while the two storage checks read the external storage state from Environment. Storage
 * mounted read-only allows playing cached files but not downloading.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache can download and play: a network connection, and the external storage that
 * holds the downloaded files (AudioCacheMap.getDirectory).
 */
public final class NetworkChecker {

    /**
     * The application context, set by AudioCacheService.onCreate; isConnected reads the
     * connectivity service through it.
     */
    static Context context;

    public static boolean isConnected() {
        // Requires context to have been set before the first call.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network counts as disconnected.
        return info != null && info.isConnected();
    }

    /**
     * Cached files can be played while the external storage can be read.
     */
    public static boolean isCachePlayEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Files can be downloaded while the external storage can be written.
     */
    public static boolean isDownloadEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
