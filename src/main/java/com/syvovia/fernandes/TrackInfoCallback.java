/*
 * A single-method listener that delivers the tags of a file track.
 */
package com.syvovia.fernandes;

/**
 * Receives the tags of a file track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
