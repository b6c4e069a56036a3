/*
 * Runs off the main thread to build a TrackInfo from a remote track. The tags are read in
 * doInBackground, and the result is handed to the callback on the main thread in onPostExecute.
 */
package com.syvovia.fernandes;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its uri; the callback gets null when they cannot be read.
 */
final class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map makes this the network-URI overload. A uri that cannot be
            // opened surfaces here as a RuntimeException.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on both the success and the failure path, so no native
                // retriever is left open.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
