/*
 * Callback for a track info lookup on one AudioItem of an Audio552788 screen. It closes dialog 3,
 * then resets and refills the screen's track fields from the item and the result, and applies
 * them.
 */
package com.syvovia.fernandes;

/**
 * Opens dialog 2 with track info, whether or not the lookup returned any.
 */
final class Audio552788_TrackInfoCallback implements TrackInfoCallback
{

    Audio552788_TrackInfoCallback(Audio552788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackState();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track.
        if (trackInfo != null)
        {
            // Copied as they are; a non-null result with null members passes those nulls on.
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Stream status is blanked in both branches; this callback never fills it.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackState();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio552788 audio;
    final AudioItem item;
}
