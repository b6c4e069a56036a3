/*
 * An immutable record of a stream's server status, filled in by one constructor call. A shared
 * instance with all counts zero and an empty title stands for the absence of data.
 */
package com.syvovia.fernandes;

/**
 * Status of a live stream as its server reports it: whether it is online, its listener counts,
 * its bitrate and the title now playing.
 */
class TrackMetadata {

    /**
     * Stands for "no metadata"; the screens recognize it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero while the stream is online. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // The title is stored as given, with no null check, so callers must pass an empty string
        // to keep the getter's rule.
        this.streamTitle = streamTitle;
    }

    /**
     * Returns the same instance on every call.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title now playing; never null, empty when the server names none.
     */
    String getStreamTitle() {
        return streamTitle;
    }
}
