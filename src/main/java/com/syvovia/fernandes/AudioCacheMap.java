/*
 * Tracks, per track uri, a CacheItem holding download state, progress and the name of its file in
 * the music directory, and turns those names into paths. Lookups never create items, while the
 * setters go through obtain and create one on demand. setState reports changes to statusListener,
 * and setPath deletes a replaced file through a FileDeleteTask and tells deleteListener. read and
 * write move the item table to and from a cache file, and mergeFrom combines two tables.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track uri. Downloaded files live in the public
 * music directory, and an item keeps only its file name there. A cache file in the app's files
 * directory holds a java-serialized HashMap of uri to CacheItem (read, write).
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A map with no items and no listeners.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Concurrent, because CacheSyncTask and the cache file services use it off the main thread.
     */
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(final String key) {
        // ConcurrentHashMap rejects null keys, so a null key is answered as absent instead of
        // reaching get.
        return key == null ? null : items.get(key);
    }

    private CacheItem obtain(final String key) {
        // putIfAbsent then get makes concurrent callers share one item; the spare CacheItem is
        // dropped when the key already exists.
        items.putIfAbsent(key, new CacheItem());
        return items.get(key);
    }

    public boolean hasItem(final String key) {
        return find(key) != null;
    }

    public CacheItem getItem(final String key) {
        CacheItem item = find(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(final String key) {
        CacheItem item = find(key);
        // An item that exists but is not marked downloaded counts as not cached, whatever its
        // state.
        return item != null && item.downloaded;
    }

    public CacheItem.CacheState getState(final String key) {
        CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The status listener hears only real changes.
     */
    public void setState(final String key, final CacheItem.CacheState state) {
        // The item is created if absent, so even setting NONE for a new key adds an entry; whether
        // the listener hears about a new key depends on CacheItem's starting state.
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(final String key, final boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * key is a track uri, whose item's file is meant, or else a file name in the directory;
     * "" when there is no name.
     */
    public String getPath(final String key) {
        CacheItem item = find(key);
        // An existing item with no file name gives an empty string, even if the key itself would
        // be a usable file name. Example: key "x.mp3" with no item gives the music directory plus
        // x.mp3.
        String name = item != null ? item.fileName : key;
        return name == null || name.length() <= 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * A path in the directory named after the uri's last segment, numbered when a file or an
     * item already has that name.
     */
    public String allocatePath(final String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // A name stored in any item counts as taken even when its file is missing; a name becomes
        // taken only once setPath has stored it in an item.
        for (int i = 1; file.exists() || isAllocated(file.getName()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isAllocated(final String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item keeps the file name of path. A file it had before under another name is deleted,
     * and the delete listener told.
     */
    public void setPath(final String key, final String path) {
        CacheItem item = obtain(key);
        // The old path must be read before fileName changes, otherwise getPath would already
        // return the new one and nothing would be deleted.
        final String oldPath = getPath(key);
        // Any directory in path is dropped here, and getPath later rebuilds the path under
        // getDirectory.
        item.fileName = new File(path).getName();
        // Nothing is deleted when there was no old name, when the path is unchanged, or when the
        // old file is already gone.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The listener hears from the FileDeleteTask's callback with the key and the old path,
            // and only when one is set; maps built by read have none.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * Takes the items of other, which are the newer ones, except where only this map's item is
     * downloaded.
     */
    public void mergeFrom(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // Example: mine downloaded and other's not keeps mine; both downloaded takes other's;
            // a key only in other is added. The CacheItem objects are put as they are, so both
            // maps then share them, and statusListener is not told.
            if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the cache file filename from the app's files directory.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(final Context context, final String filename) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException for a missing file; the stream is closed in
        // finally even when readObject throws.
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // The cast fails with ClassCastException when the file holds something other than a
            // map; the new map has no listeners.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items to the cache file filename in the app's files directory.
     */
    void write(final Context context, final String filename) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // A HashMap copy is written, so the file holds a plain map that read can cast back;
            // MODE_PRIVATE replaces any earlier content of the file.
            out.writeObject(new HashMap<String, CacheItem>(items));
        } finally {
            out.close();
        }
    }
}
