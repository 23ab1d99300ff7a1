/*
 * Marks one key of a cache file as downloaded and writes the file, starting from the map held in
 * memory, else the file on disk, else an empty map. It answers SAVED or ERROR with the request's
 * extras.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Records a file downloaded for a cache file that is not the current one in that file (SET_DOWNLOADED). */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name comes from AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and
		// saver read.
		String filename = intent.getStringExtra("com.melsatec.top.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.melsatec.top.extra.KEY");
		String action = "com.melsatec.top.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the key goes into a new map, and save
					// creates the file.
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.melsatec.top.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
		} catch (IOException | JSONException e) {
			// Any read or write failure turns the answer into ERROR; a map held in memory may
			// already carry the change.
			action = "com.melsatec.top.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent); // KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
