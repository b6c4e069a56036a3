/*
 * IntentService that persists an in-memory cache map. It looks the map up with
 * AudioCacheService.getCache, writes it with AudioCacheMap.write and reports the outcome by local
 * broadcast, running as a foreground service while alive.
 */
package com.syvovia.fernandes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService's registry under FILENAME to the cache file of
 * that name in the app's files directory, and answers SAVED, or ERROR when there is no such map
 * or the write fails, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, so it must enter the foreground; the channel
        // is AudioCacheService's.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so a missing map and a failed write both end up answered as ERROR;
        // only a completed write changes it to SAVED.
        String action = "com.syvovia.fernandes.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.syvovia.fernandes.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Answered as ERROR.
            }
        }
        // The reply carries only FILENAME, which lets a receiver tell which file's save finished.
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
