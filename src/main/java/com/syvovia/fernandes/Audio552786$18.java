package com.syvovia.fernandes;

/**
 * Shows only the item's own title and description, with artist, album, year and stream status
 * left empty.
 */
final class Audio552786$18
	implements Runnable
{
	final Audio552786 this$0;
	final AudioItem val$a;

	Audio552786$18(Audio552786 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run()
	{
		// Same dismiss, reset, apply and show-dialog-2 sequence as the track info callback.
		this$0.removeDialog(3);
		this$0.clearTrackState();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.applyTrackState();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
