/*
 * IntentService that marks one track downloaded in a cache file and rewrites that file. It uses
 * the live map from AudioCacheService when one is registered, so the change is seen there too.
 * Otherwise it works on a map read from the file or a fresh one, which is only written and then
 * dropped.
 */
package com.syvovia.fernandes;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one: its map in AudioCacheService's registry if there is one, else the file as
 * read (or a new map), and writes that file. It answers SAVED or ERROR with all extras of the
 * request, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is started with startForegroundService, so it must enter the foreground; the channel
        // is AudioCacheService's.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syvovia.fernandes.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syvovia.fernandes.extra.KEY");
        String path = intent.getStringExtra("com.syvovia.fernandes.extra.PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets the receiver act on KEY, PATH and the autoplay extras
        // without keeping its own record of the request.
        reply.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            }
            // setDownloaded creates the item when missing, so getItem below returns the item
            // stored in the map and the two assignments after it land there.
            map.setDownloaded(key, true);
            CacheItem item = map.getItem(key);
            item.fileName = new File(path).getName();
            // State is set on the field directly, so no status listener hears this change.
            item.state = CacheItem.CacheState.DOWNLOADED;
            map.write(this, filename);
            reply.setAction("com.syvovia.fernandes.AudioCacheUpdater.broadcast.SAVED");
        } catch (Exception e) {
            reply.setAction("com.syvovia.fernandes.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
