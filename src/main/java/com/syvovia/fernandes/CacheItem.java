/*
 * A serializable record whose public fields the cache code reads and writes directly; state
 * follows the download and playback stage through CacheState, apart from the downloaded flag.
 */
package com.syvovia.fernandes;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap, which keys it by the track's uri. fileName is the name of the
 * downloaded file inside the map's directory, and progress the saved playback position. Items
 * are written to the cache files by java serialization.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id lets cache files that were written by java serialization still be read as long as
     * the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    /**
     * A new item, in no map, for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
