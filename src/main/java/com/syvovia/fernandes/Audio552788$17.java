package com.syvovia.fernandes;

/**
 * Opens dialog 2 with track info, whether or not the lookup returned any.
 */
final class Audio552788$17 implements TrackInfoCallback
{

    Audio552788$17(Audio552788 audio552788, AudioItem audioitem)
    {
        audio = audio552788;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackState();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked instead of
        // left over from an earlier track.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackState();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio552788 audio;
    final AudioItem item;
}
