/*
 * Runnable bound to one Audio552788 screen and one AudioItem. When run, it resets the screen's
 * track info and fills title and description from the item. It applies them before the dialog
 * opens, with no lookup result involved.
 */
package com.syvovia.fernandes;

/**
 * Fallback that fills the track info from the item alone, blanking every other field, then shows
 * dialog 2.
 */
final class Audio552788_FallbackInfoRunnable
    implements Runnable
{

    Audio552788_FallbackInfoRunnable(Audio552788 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackState();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    /**
     * Both fields are set once in the constructor and read only in run.
     */
    final Audio552788 audio;
    final AudioItem item;
}
