/*
 * Answers each request with one of three local broadcasts, LOADED, FILE_NOT_FOUND or ERROR; as an
 * IntentService it handles requests one at a time off the main thread.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache map file and hands the map to AudioCacheService.putCacheMap before it broadcasts LOADED. */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
		String action;
		try {
			// putCacheMap runs only after a successful load, so a failure leaves any map already
			// held for the name as it was.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			action = "com.melsatec.top.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.melsatec.top.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			action = "com.melsatec.top.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The answer carries all the request's extras, FILENAME among them.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
