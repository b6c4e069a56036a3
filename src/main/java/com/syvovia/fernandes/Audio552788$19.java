package com.syvovia.fernandes;

import android.widget.Toast;

final class Audio552788$19
    implements Runnable
{

    Audio552788$19(Audio552788 audio552788)
    {
        audio = audio552788;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio552788 audio;
}
