package com.syvovia.fernandes;

final class Audio552786$17
	implements TrackInfoCallback
{
	final Audio552786 this$0;
	final AudioItem val$a;

	Audio552786$17(Audio552786 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the old state cleared before the fields are filled. Dialog 2
		// then shows them.
		this$0.removeDialog(3);
		this$0.clearTrackState();
		this$0.trackInfoTitle = val$a.title;
		// A null result leaves artist, album and year empty, so values from the previous track
		// never carry over.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackState();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
