/*
 * Names the stages that a playlist LOAD, EXPAND or SAVE passes through. Each operation has an
 * in-progress value, such as LOADING, EXPANDING or SAVING, and values for how it ended.
 */
package com.syvovia.fernandes;

/**
 * Where a playlist manager's LOAD, EXPAND or SAVE stands. The manager stores the name in its
 * preferences and sends it in its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from a file young enough. */
    FRESH,
    /** The file is older than the maximum age, so it was not read. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
