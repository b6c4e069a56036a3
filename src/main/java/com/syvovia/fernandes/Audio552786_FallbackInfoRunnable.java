/*
 * Runnable holding one Audio552786 and one AudioItem that, when run, rebuilds the screen's track
 * info fields from that item alone and opens dialog 2 without any lookup.
 */
package com.syvovia.fernandes;

/**
 * Shows only the item's own title and description, with artist, album, year and stream status
 * left empty.
 */
final class Audio552786_FallbackInfoRunnable
	implements Runnable
{
	final Audio552786 audio;
	final AudioItem item;

	Audio552786_FallbackInfoRunnable(Audio552786 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same dismiss, reset, apply and show-dialog-2 sequence as the track info callback.
		audio.removeDialog(3);
		audio.clearTrackState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// applyTrackState runs only after all six fields are set, and showingTrackInfo is raised
		// before the dialog is shown.
		audio.applyTrackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
