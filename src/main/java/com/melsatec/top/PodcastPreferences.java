/*
 * Reads the stored player type from the app's private preferences.
 */
package com.melsatec.top;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in the app's preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.melsatec.top.PodcastPreferences", Context.MODE_PRIVATE);
		// Falls back to STREAM; a stored name matching no constant makes valueOf throw.
		return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
