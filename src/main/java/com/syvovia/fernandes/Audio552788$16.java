package com.syvovia.fernandes;

/**
 * Bound to one audio item, so metadata is always shown against the item captured at construction.
 */
final class Audio552788$16 implements StreamMetadataTask.PlaybackCallback
{

    Audio552788$16(Audio552788 audio552788, AudioItem audioitem)
    {
        audio = audio552788;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    // Only error codes -1 and -3 keep the returned text
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        // Overwritten each time, so only the latest such error text is kept.
        audio.lastBadHtml = s;
    }

    final Audio552788 audio;
    final AudioItem item;
}
