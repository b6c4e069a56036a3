/*
 * Callback for a track info lookup on one AudioItem of an Audio552786 screen: it fills the
 * screen's track fields from the item and the result, then shows them in dialog 2.
 */
package com.syvovia.fernandes;

final class Audio552786_TrackInfoCallback
	implements TrackInfoCallback
{
	final Audio552786 audio;
	final AudioItem item;

	Audio552786_TrackInfoCallback(Audio552786 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the old state cleared before the fields are filled. Dialog 2
		// then shows them.
		audio.removeDialog(3);
		audio.clearTrackState();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so values from the previous track
		// never carry over.
		if(trackInfo != null)
		{
			// Copied as they are, so a non-null result with null members passes those nulls on.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Stream status is blanked in both branches; this callback never sets it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
