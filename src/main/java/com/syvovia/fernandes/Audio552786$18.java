package com.syvovia.fernandes;

/**
 * Shows only the item's own title and description, with artist, album, genre and comment left
 * empty.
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
		this$0.showTrackDetails();
		this$0.infoTitle = val$a.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$a.description;
		this$0.applyTrackState();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
