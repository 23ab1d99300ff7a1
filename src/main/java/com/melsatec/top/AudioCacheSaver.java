/*
 * Saves the map held in memory for the FILENAME extra and answers SAVED or ERROR by local
 * broadcast; it runs in the foreground with the notification AudioCacheUpdater also uses.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/** Writes the map AudioCacheService.getCacheMap holds for a file name to that file. */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	public void onCreate() {
		super.onCreate();
		// Done in onCreate, before any intent is handled, since a service started with
		// startForegroundService must call startForeground promptly.
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	/** The notification of the cache files' foreground services (started with startForegroundService); the channel is AudioCacheService's. */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR stands when no map is held for the name or when save throws; only a completed save
		// sets SAVED.
		String action = "com.melsatec.top.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				action = "com.melsatec.top.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is sent back, not the request's other extras.
		broadcast.putExtra("com.melsatec.top.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
