/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.melsatec.top;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio568918 activity;
	
	TrackInfoErrorRunnable(Audio568918 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
