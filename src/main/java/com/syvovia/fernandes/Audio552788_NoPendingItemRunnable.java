/*
 * Runnable for an Audio552788 screen that closes dialog 3 and then shows a long toast saying track
 * info could not be obtained.
 */
package com.syvovia.fernandes;

import android.widget.Toast;

final class Audio552788_NoPendingItemRunnable
    implements Runnable
{

    Audio552788_NoPendingItemRunnable(Audio552788 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio552788 audio;
}
