/*
 * Keeps the map of cached audio items for the currently selected cache file and coordinates the
 * helper services that load it, save it, record downloads into other files, and download items,
 * all through in-process local broadcasts. Requests arrive either as onStartCommand actions or as
 * AudioCacheApi calls from bound clients. The service launches AudioCacheLoader, AudioCacheSaver,
 * FileDownloader or AudioCacheUpdater with intents, and four inner receivers turn their reply
 * broadcasts into state changes on the current map and into AudioCache.broadcast.* events. The
 * static caches registry shares maps by filename, while savingFile and loadingFile drop repeat
 * requests for a name already in flight. activeDownloads and pendingDownloads decide how long the
 * foreground download notification stays up, and the current map is saved when the last download
 * ends.
 */
package com.syvovia.fernandes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Process-wide registry from cache filename to map, created lazily by putCache as a
     * ConcurrentHashMap. It is static, so an entry outlives a single service instance and can be
     * looked up by name anywhere in the process.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name most recently handed to AudioCacheSaver and not yet answered; it is empty when idle.
     * Saver replies that name any other file are ignored.
     */
    private String savingFile;
    private long lastSaveTime;
    /**
     * Stamped when a save starts, not when it finishes. A status change made while the save runs
     * gets a later stamp than this, so it still counts as unsaved after SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Name of the file whose map is held in cache. It stays empty until the first selectFile, and
     * selectFile uses that emptiness to decide whether to merge the items collected so far.
     */
    private String currentFile = "";
    /**
     * A name waiting for the running save to finish. Each saver reply loads it if it is non-empty
     * and then clears it; loadFile and a matching LOADED reply also clear it.
     */
    private String pendingFile = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name sent to AudioCacheLoader by loadFile and not yet answered. loadFile refuses to start it
     * again, and plain LOADED, CANCELLED and error replies are matched against it.
     */
    private String loadingFile;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Stamp of the most recent item status change or completed load or merge; hasChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Given to every map this service creates or adopts. A delete reported by the map becomes a
     * DELETED broadcast, or an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String uri, final String path, final boolean success) {
            if (success) {
                sendDeleted(uri, path);
            } else {
                sendError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile. The initializer runs before onCreate, leaves statusListener unset, and
     * onCreate attaches statusListener afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Stamping lastChangeTime here means every item state change marks the map as needing a save.
     * The listener then broadcasts STATUS_CHANGE with the state's enum name and the uri, and
     * forwards the change to listener if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String uri, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syvovia.fernandes.extra.STATUS", state.name());
            intent.putExtra("com.syvovia.fernandes.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that startDownload put in the foreground. Each terminal reply for a counted
     * key subtracts one, clamped at zero, and reaching zero saves if changed and removes the
     * notification.
     */
    private int activeDownloads;
    /**
     * Keys handed to FileDownloader and not yet finished. The set is null rather than empty, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate. Every event this class sends or receives goes through this
     * LocalBroadcastManager, so the traffic stays inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheApi.StatusListener listener;

    /**
     * Null or empty names are ignored. A null map removes the entry, so putCache(name, null) drops
     * a file; otherwise the map replaces any earlier entry for that name.
     */
    public static void putCache(final String filename, final AudioCacheMap map) {

        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (caches != null) {
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(final String filename) {
        return filename == null || filename.length() <= 0 || caches == null ? null : caches.get(filename);
    }

    /**
     * Saves the current map under currentFile only when hasChanges is true. saveCache still does
     * nothing when currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            saveCache(currentFile, cache);
        }
    }

    /**
     * Sets a notfound_<filename> flag in the private AudioCacheService preferences; apply writes
     * it asynchronously. loadAndMerge reads this flag and never starts a merge load for a name
     * that carries it.
     */
    private static void markNotFound(Context context, final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the filename, so the map is first put in caches, where
     * getCache can find it by that name. A second call for the name already in savingFile is
     * dropped. A call for a different name replaces savingFile, so a reply for the earlier save no
     * longer matches anything.
     */
    private void saveCache(final String filename, final AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) {
            return;
        }
        if (filename.equals(savingFile)) {
            // Already saving this file.
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        saverIntent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // savingFile and saveStartTime are set before the saver starts, so a reply can never
        // arrive before they are.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * If the registry has no map for the name, this starts from a fresh empty map, registers it,
     * and asks the loader to fill it. If a map exists, it is rewired to this service's listeners
     * and, when merge is true and it is a different object, absorbs the items of the previous
     * current map before replacing it. Example: when the current file is "a", selectFile("b") with
     * "b" registered adopts b's map unchanged; with "b" unregistered it installs an empty map and
     * calls loadFile("b").
     */
    private void setCurrentFile(final String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Both stamps come from System.currentTimeMillis; a change in the same millisecond as the
     * start of a successful save counts as already saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Replies are matched against savingFile, so a reply for another name changes nothing. Every
     * outcome clears savingFile and starts the deferred load; only SAVED advances lastSaveTime, to
     * the time that save started, so after a cancel or error hasChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.fernandes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.syvovia.fernandes.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.syvovia.fernandes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.syvovia.fernandes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The saver's error is reported as an ERROR with an empty FILE extra and no
                    // message.
                    sendEmptyError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies in two modes, chosen by the MERGE_AND_DELETE extra. Plain
     * loads come from loadFile and are matched against currentFile or loadingFile. Merge loads
     * come from loadAndMerge; they fold another file's map into the current one and then remove
     * that other file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.fernandes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean hasDownloads = false;
                    // Merge mode: the loaded map of the other file absorbs the current items and
                    // becomes the current map, registered under currentFile. The source file is
                    // then deleted from storage, flagged not found and dropped from the registry.
                    if (intent.getBooleanExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE", false)) {

                        // A merge reply that names the current file is skipped, and so is one
                        // whose map is not in the registry. In both cases hasDownloads stays false
                        // and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null) {
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                    putCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The delete runs through FileDeleteTask,
                                // and its callback ignores the result.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) { }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }
                                hasDownloads = true;
                            }
                        }

                        if (hasDownloads) {
                            // Stamping lastChangeTime makes hasChanges true, so the merged map is
                            // written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else  if (filename.equals(currentFile)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.syvovia.fernandes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.syvovia.fernandes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                // In merge mode a missing file is flagged, so later loadAndMerge calls skip it,
                // and no error is broadcast.
                if (intent.getBooleanExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    sendEmptyError();
                    loadingFile = "";
                }
            } else if ("com.syvovia.fernandes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
                // Errors from merge loads are ignored. Only an error for the name in loadingFile
                // produces an ERROR broadcast.
                if (!intent.getBooleanExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendEmptyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded into a cache file other
     * than the current one. Each reply for a key still in pendingDownloads releases one unit of
     * activeDownloads. Example: with activeDownloads at 2, the first release leaves 1 and changes
     * nothing else; the second reaches 0, saves if changed, and removes the foreground
     * notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvovia.fernandes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.syvovia.fernandes.extra.PATH");
                // The autoplay PendingIntent, if present, is sent before any bookkeeping; a
                // CanceledException from it is swallowed.
                if (intent.getBooleanExtra("com.syvovia.fernandes.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                }
                // Both branches broadcast DOWNLOADED. Only a pending key is also removed from the
                // set and counted down.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    sendDownloaded(key, path);
                }
            } else if ("com.syvovia.fernandes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.syvovia.fernandes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A key is acted on when the download was started for
     * currentFile or the current map already has that key. A DOWNLOADED reply for another file is
     * also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn = intent.getStringExtra("com.syvovia.fernandes.extra.AUDIO_CACHE_FILENAME");
            // False when the AUDIO_CACHE_FILENAME extra is missing or names another file. The key
            // must then already be in the current map to be handled here.
            boolean sameFile = fn != null && fn.equals(AudioCacheService.this.currentFile);

            if ("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marks the item DOWNLOADING and adds the key to pendingDownloads without
                    // changing activeDownloads, then rebroadcasts the event with its target path.
                    if (sameFile || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.syvovia.fernandes.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.syvovia.fernandes.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.syvovia.fernandes.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            } else if ("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                boolean isPending = false;
                if (sameFile || cache.hasItem(key)) {
                    String path = intent.getStringExtra("com.syvovia.fernandes.extra.TO_PATH");
                    cache.setDownloaded(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.syvovia.fernandes.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // For the current file a finished download always releases one unit of
                    // activeDownloads, even if the key was never in pendingDownloads; for another
                    // file only a listed key does. The counter is clamped, so an extra release at
                    // 0 stays at 0.
                    if (sameFile) {
                        isPending = true;
                    } else {
                        isPending = isPending(key);
                    }
                    // The key is removed in both cases, and a set left empty goes back to null.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(key, path);
                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs whenever the download belongs to a different file, even if the branch above
                // also handled the key.
                if (!sameFile) {
                    // Record the download in the cache file it belongs to.
                    String path = intent.getStringExtra("com.syvovia.fernandes.extra.TO_PATH");
                    if (fn == null || fn.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.syvovia.fernandes.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // Every extra of the downloader's broadcast is copied first. The filename,
                        // key and path set afterwards therefore override any copied values under
                        // the same names.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.syvovia.fernandes.extra.AUDIO_CACHE_FILENAME", fn);
                    updaterIntent.putExtra("com.syvovia.fernandes.extra.KEY", key);
                    updaterIntent.putExtra("com.syvovia.fernandes.extra.PATH", path);
                    // Started as a foreground service from this broadcast callback; its replies
                    // arrive at AudioCacheUpdaterReceiver.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.syvovia.fernandes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cache.hasItem(key)) {
                        long progress = intent.getLongExtra("com.syvovia.fernandes.extra.PROGRESS_BYTES", 0);
                        // Both counts default to 0 when absent, and both are narrowed to int for
                        // setProgress below.
                        long total = intent.getLongExtra("com.syvovia.fernandes.extra.TOTAL_BYTES", 0);
                        String name = intent.getStringExtra("com.syvovia.fernandes.extra.TO_PATH");
                        int index = 0;
                        if (name == null) {
                            name = "";
                        } else {
                            // Strip the directory part of the path.
                            String fullPath = name;
                            // Example: "/data/files/a.mp3" has its last '/' at index 11 and shows
                            // "a.mp3". A path without '/' falls back to the last '\\', and a path
                            // with neither is shown whole.
                            index = fullPath.lastIndexOf('/');
                            if (index < 0) {
                                index = fullPath.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                name = fullPath.substring(index + 1);
                            }
                        }
                        // Uses the shared builder and the same notification id as startForeground,
                        // so each update replaces the notification shown while downloading.
                        Notification downloadingNotification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false
                                ).build();
                        notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                    }
                }
            } else if ("com.syvovia.fernandes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cache.hasItem(key)) {
                        // Release follows the DOWNLOADED rule: a key for the current file always
                        // counts, while a key for another file counts only if it is pending.
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        boolean isPending = sameFile || isPending(key);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.syvovia.fernandes.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (sameFile || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is forwarded with the key as FILE; otherwise
                        // an ERROR with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.syvovia.fernandes.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.syvovia.fernandes.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendEmptyError();
                        }
                        boolean isPending = sameFile || isPending(key);
                        if (isPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and then reused. The "audio_cache" channel id matches the channel created in
     * onCreate on API 26 and later. Callers change the content text and progress on this shared
     * builder before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map; the name only decides which registry entry and file it is
     * saved as.
     */
    private void saveFile(final String filename) {
        saveCache(filename, cache);
    }

    /**
     * Creates the set lazily; ArraySet keeps one copy of a key that is added twice.
     */
    private void addPending(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, so bound clients call the
        // AudioCacheApi methods on the service directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Sets up the broadcast manager, notification channel, current map and the four receivers
     * before any start command or bound call uses them. The null checks keep a receiver from being
     * registered twice. NetworkChecker receives the application context here, before startDownload
     * and delete consult it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NetworkChecker.context = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance with no lights, vibration, badge or lock-screen content keeps
            // repeated progress updates quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the initializer's map only if it is null or the shared EMPTY instance, then
        // attaches statusListener, which the initializer leaves unset.
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvovia.fernandes.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvovia.fernandes.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvovia.fernandes.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvovia.fernandes.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter sf = new IntentFilter("com.syvovia.fernandes.AudioCacheSaver.broadcast.SAVED");
            sf.addAction("com.syvovia.fernandes.AudioCacheSaver.broadcast.CANCELLED");
            sf.addAction("com.syvovia.fernandes.AudioCacheSaver.broadcast.ERROR");
            sf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, sf);
                // An empty name means no save is in flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter lf = new IntentFilter("com.syvovia.fernandes.AudioCacheLoader.broadcast.LOADED");
            lf.addAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            lf.addAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.CANCELLED");
            lf.addAction("com.syvovia.fernandes.AudioCacheLoader.broadcast.ERROR");
            lf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, lf);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter lf = new IntentFilter("com.syvovia.fernandes.AudioCacheUpdater.broadcast.SAVED");
            lf.addAction("com.syvovia.fernandes.AudioCacheUpdater.broadcast.CANCELLED");
            lf.addAction("com.syvovia.fernandes.AudioCacheUpdater.broadcast.ERROR");
            lf.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, lf);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. The reply to that save therefore never
        // reaches this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set. Afterwards the listeners are detached, so a map that
        // lives on in caches no longer calls back into this service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * FILENAME is given, and START only keeps the service started. START_NOT_STICKY means the
     * system does not recreate the service just to redeliver a command after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syvovia.fernandes.AudioCache.action.START")) { /* OK */
        } else if (action.equals("com.syvovia.fernandes.AudioCache.action.SAVE_CACHE")) {
            String fn = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fn = currentFile;
            }
            // The save runs unless ONLY_IF_CHANGED is true, in which case hasChanges must also
            // hold. Example: ONLY_IF_CHANGED with lastChangeTime 1000 and lastSaveTime 1000 skips
            // the save.
            if (!intent.getBooleanExtra("com.syvovia.fernandes.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveFile(fn);
            }
        } else if (action.equals("com.syvovia.fernandes.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.syvovia.fernandes.extra.FILENAME");
            if ((fn == null || fn.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fn = currentFile;
            }
            loadFile(fn);
        }
        else if (action.equals("com.syvovia.fernandes.AudioCache.action.SET_ITEM")) {
            // Not handled.
        }
        else if (action.equals("com.syvovia.fernandes.AudioCache.action.DOWNLOAD")) {
            // The boolean results of startDownload and delete are dropped on this path.
            startDownload(
                    intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI"),
                    intent.getBooleanExtra("com.syvovia.fernandes.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.syvovia.fernandes.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.syvovia.fernandes.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.syvovia.fernandes.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts AudioCacheLoader with plain startService and records the name as loading; replies
     * arrive in AudioCacheLoaderReceiver. A request for the name already in loadingFile is
     * dropped. A pendingFile with the same name is cleared, because its load has now started.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            // Already loading this file.
            return;
        }
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        loadingFile = filename;
        startService(loaderIntent);

        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * Used where no message is available: the FILE extra is empty and ERROR_MESSAGE is absent.
     */
    final void sendEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError(final String uri, final String error) {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.syvovia.fernandes.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
        intent.putExtra("com.syvovia.fernandes.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * path may be null when the incoming reply carried none; it is passed through as is.
     */
    final void sendDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
        intent.putExtra("com.syvovia.fernandes.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Selecting the current file does nothing, and filename must be non-null. The first selection,
     * while currentFile is empty, merges the items gathered so far into the new file's map. A
     * later switch registers and saves the old map, then adopts the new one without merging.
     * Example: with currentFile "" and item X in cache, selectFile("a") with "a" registered leaves
     * a's map holding X.
     */
    @Override
    public void selectFile(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            } else if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            } else {
                putCache(currentFile, cache);
                saveFile(currentFile);
            }
        }

        setCurrentFile(filename, false);
    }

    final boolean isPending(final String uri) {
        // False when nothing is pending, because the set is null, and for a null uri.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true for a key already pending, for a cached file that still exists, and once a
     * download is handed to FileDownloader. Only then does the service enter the foreground with
     * the shared download notification, and activeDownloads counts the downloads that keep it
     * there.
     */
    @Override
    public boolean startDownload(final String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true at once, without a second intent or counter
        // increment.
        if (isPending(key)) {
            /*
                Already downloading or queued.
             */
            return true;
        }
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }
        // Unless overwriting, a cached item whose file still exists is marked READY and announced
        // with ALREADY_IN_CACHE instead of being downloaded. If the file is gone, the request
        // falls through to a new download.
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                cache.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.syvovia.fernandes.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
                intent.putExtra("com.syvovia.fernandes.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Offline requests return false before any item state changes.
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        cache.setState(key, CacheItem.CacheState.QUEUED);
        (new File(cache.getDirectory())).mkdirs();

        // A fresh path is allocated and stored even when the item already had one.
        String newPath = cache.allocatePath(key);
        cache.setPath(key, newPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
        intent.putExtra("com.syvovia.fernandes.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.syvovia.fernandes.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.syvovia.fernandes.extra.AUTOPLAY", autoplay);
        // The file that was current at request time travels with the download.
        // FileDownloaderReceiver compares it with currentFile to compute sameFile, even after
        // another file is selected.
        intent.putExtra("com.syvovia.fernandes.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.syvovia.fernandes.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.syvovia.fernandes.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader always gets OVERWRITE false; the overwrite argument only decides whether
        // the cached-file check above runs.
        intent.putExtra("com.syvovia.fernandes.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.syvovia.fernandes.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        Notification downloadingNotification = getNotificationBuilder().setContentText("").build();
        // Each accepted download adds one unit here, and exactly one terminal reply for the key is
        // expected to take it off again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, downloadingNotification);
        startService(intent);
        // A later DOWNLOADING broadcast adds the same key again, which the set ignores.
        addPending(key);
        return true;
    }

    @Override
    public boolean download(String key) {
        // Plain download with no overwrite and no autoplay intent.
        return startDownload(key, false, false, null);
    }

    @Override
    public void cancelDownload(final String key) {
        // Only items in QUEUED or DOWNLOADING get a CANCEL intent. The state and counter changes
        // come later, from the downloader's CANCELLED broadcast.
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }
        final CacheItem.CacheState state = cache.getState(key);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            final Intent downloaderIntent = new Intent("com.syvovia.fernandes.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloaderIntent.putExtra("com.syvovia.fernandes.extra.FROM_URI", key);
            downloaderIntent.putExtra("com.syvovia.fernandes.extra.TIMESTAMP", System.currentTimeMillis());
            downloaderIntent.putExtra("com.syvovia.fernandes.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(downloaderIntent);
        }
    }

    @Override
    public boolean delete(final String key) {
        // Returns false when there is no map, the key is empty, there is no network, or the key is
        // not cached.
        if (cache == null || key == null || key.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        if (cache.isCached(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // An existing file is deleted asynchronously, and the callback resets the item to
                // not downloaded and READY before broadcasting DELETED, or broadcasts ERROR
                // instead. A missing file is reset at once with no broadcast. true is returned in
                // both cases, and also when the cached path is empty.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                sendDeleted(key, path);
                            } else {
                                sendError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                else {
                    cache.setDownloaded(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void setProgress(final String key, int progress) {
        // Each accessor forwards to the current map. When cache is null, as after onDestroy, it
        // does nothing or returns a default: false, an empty item, or "".
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setDownloaded(final String key, final boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    public final void setStatus(final String key, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final boolean hasItem(final String key) {
        return cache != null && cache.hasItem(key);
    }

    @Override
    public final boolean  isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    public final String getCachedPath(final String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    /**
     * Starts AudioCacheLoader in MERGE_AND_DELETE mode for another file unless that file is
     * current or flagged not found; the reply goes to the merge branch of
     * AudioCacheLoaderReceiver. The name is not tracked in loadingFile, so repeated calls start
     * repeated loads. filename must be non-null.
     */
    @Override
    public final void  loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.syvovia.fernandes.extra.FILENAME", filename);
                intent.putExtra("com.syvovia.fernandes.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
}
