/*
 * Hands a StreamMetadataTask's results for one track to its Audio552786 screen: metadata goes to
 * showTrackInfo together with the captured track.
 */
package com.syvovia.fernandes;

/**
 * Playback callback bound to one AudioItem that forwards results to the activity.
 */
final class Audio552786_StreamInfoCallback
	implements StreamMetadataTask.PlaybackCallback
{
	final Audio552786 audio;
	final AudioItem item;

	Audio552786_StreamInfoCallback(Audio552786 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Always passes the item captured at construction, whatever track the screen holds at the
		// time of the call.
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only error codes -3 and -1 record the stream's uri; other codes are ignored.
		if(code == -3 || code == -1)
			audio.lastBadUri = uri;
	}
}
