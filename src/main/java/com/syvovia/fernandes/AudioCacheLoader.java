/*
 * Runs on the IntentService worker thread, one request at a time. It checks the named file,
 * deserializes it through AudioCacheMap.read, registers the result with AudioCacheService.putCache
 * and then broadcasts the outcome locally.
 */
package com.syvovia.fernandes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the cache file named by FILENAME from the app's files directory and hands the map over
 * in AudioCacheService's registry under that name before it answers LOADED. FILE_NOT_FOUND and
 * ERROR answer a missing or unreadable file; every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
        // The reply is built before the file is checked, so all three outcomes carry both extras;
        // MERGE_AND_DELETE is false when the request lacks it.
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        reply.putExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE", false));
        if (!getFileStreamPath(filename).exists()) {
            reply.setAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // putCache runs before the broadcast, so a receiver of LOADED can already fetch
                // the map.
                AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
                reply.setAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.LOADED");
            } catch (Exception e) {
                reply.setAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
