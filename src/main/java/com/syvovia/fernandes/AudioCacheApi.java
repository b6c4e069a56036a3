/*
 * Operations a bound client runs on the audio cache: entries are named by a key, and cache files
 * are selected or merged by filename; StatusListener lets a client follow state changes.
 */
package com.syvovia.fernandes;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of an item's state in the current cache map.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }

    void selectFile(String filename);

    boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean delete(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    void loadAndMerge(String filename);
}
