package com.syvovia.fernandes;

/**
 * Playback callback bound to one AudioItem that forwards results to the activity.
 */
final class Audio552786$16
	implements StreamMetadataTask.PlaybackCallback
{
	final Audio552786 this$0;
	final AudioItem val$a;

	Audio552786$16(Audio552786 audio, AudioItem item)
	{
		super();
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this$0.showTrackInfo(val$a, metadata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 record the message; other codes are ignored.
		if(i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
