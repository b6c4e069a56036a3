/*
 * Holds three tags read once, at construction, from a media retriever. The fields are final, so
 * later use of the retriever does not change them.
 */
package com.syvovia.fernandes;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a file track; a tag the file lacks is null.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
