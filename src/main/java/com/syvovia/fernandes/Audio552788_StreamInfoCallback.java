/*
 * Receives a StreamMetadataTask's callbacks for one Audio552788 track: metadata goes to the
 * screen's showTrackInfo, and errors -1 and -3 leave the failing uri in lastBadUri.
 */
package com.syvovia.fernandes;

/**
 * Bound to one audio item, so metadata is always shown against the item captured at construction.
 */
final class Audio552788_StreamInfoCallback implements StreamMetadataTask.PlaybackCallback
{

    Audio552788_StreamInfoCallback(Audio552788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        audio.showTrackInfo(item, trackMetadata);
    }

    // Only error codes -1 and -3 keep the stream's uri
    @Override
    public final void onError(String uri, int code)
    {
        // Example: code -3 falls through to break and the uri is stored; code -2 hits default and
        // returns with lastBadUri unchanged.
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        // Overwritten each time, so only the latest such uri is kept.
        audio.lastBadUri = uri;
    }

    final Audio552788 audio;
    final AudioItem item;
}
