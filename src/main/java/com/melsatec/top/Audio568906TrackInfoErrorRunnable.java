/*
 * A Runnable that removes the activity's dialog 3 and shows a long unable-to-get-track-info toast.
 * Toast needs a thread with a Looper, so it must run on one.
 */
package com.melsatec.top;

import android.widget.Toast;

final class Audio568906TrackInfoErrorRunnable implements Runnable
{
	final Audio568906 audio;
	
	Audio568906TrackInfoErrorRunnable(Audio568906 audio)
	{
		this.audio = audio;
	}

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	
}
