/*
 * Runnable for an Audio552786 screen that closes dialog 3 and reports, in a long toast, that track
 * info could not be obtained.
 */
package com.syvovia.fernandes;

import android.widget.Toast;

final class Audio552786_NoPendingItemRunnable
	implements Runnable
{
	final Audio552786 audio;

	Audio552786_NoPendingItemRunnable(Audio552786 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Dismisses dialog 3.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
