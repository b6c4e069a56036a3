package com.syvovia.fernandes;

import android.widget.Toast;

final class Audio552786$19
	implements Runnable
{
	final Audio552786 this$0;

	Audio552786$19(Audio552786 audio)
	{
		super();
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
