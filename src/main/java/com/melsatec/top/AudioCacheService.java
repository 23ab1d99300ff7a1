/*
 * Keeps an in-memory AudioCacheMap of audio items for one current cache file and starts downloads,
 * saves and loads by sending intents to other services. It learns the outcome of that work from
 * local broadcasts, which four inner receivers registered in onCreate handle. A static registry
 * keyed by file name holds AudioCacheMap objects, because the intents carry only the file name;
 * startSaver registers a map before saving, and the loader receiver looks loaded maps up by name.
 * Status changes stamp lastChangeTime and a confirmed save stamps lastSaveTime; saveIfChanged
 * compares the two. activeDownloads counts downloads started here, and the service stays in the
 * foreground with a progress notification until that count drops back to zero. At that point it
 * saves and leaves the foreground. Outcomes are re-broadcast under AudioCache actions for other
 * components.
 */
package com.melsatec.top;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods after the Interface marker read or change the current map. When cache
 * is null, as after onDestroy, they return false or an empty value, or do nothing.
 */
public class AudioCacheService extends Service implements TrackInfoHelper
{
	/**
	 * Null until the first putCacheMap, then a ConcurrentHashMap. Being static, it is shared by
	 * every instance and survives onDestroy. An entry leaves only when putCacheMap is given a null
	 * map.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file whose save is in flight. startSaver ignores a second save of this name
	 * until the saver receiver resets it to "" on SAVED, CANCELLED or ERROR. It is null until
	 * onCreate sets "".
	 */
	private String savingFileName;
	/**
	 * Name of the file a plain load is running for, which blocks duplicate loadFile calls. It is
	 * reset to "" on a non-merge LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or
	 * ERROR for the same name.
	 */
	private String loadingFileName;

	/**
	 * Assigned in onCreate. Every send and receiver registration in this class goes through it, so
	 * none of these broadcasts leave the process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcaster;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Name under which cache is loaded and saved. An empty value means no file has been chosen
	 * yet; switchFile then adopts the new file and merges the entries collected so far.
	 */
	private String currentFileName = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set by the status listener and by successful loader merges. lastSaveTime only moves when the
	 * saver confirms, and both start at 0, so a fresh service has nothing unsaved.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Keys whose outcome should count against activeDownloads. It is set back to null whenever it
	 * empties, which is why each reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * File to load once the save in flight ends. Every saver outcome for savingFileName calls
	 * loadFile for it and then clears it.
	 */
	private String pendingFileName = "";
	/**
	 * Incremented once per download started in enqueueDownload and decremented once per finished
	 * download that is pending or belongs to the current file. It is clamped at zero. Reaching
	 * zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	/**
	 * Receives every status change after the STATUS_CHANGE broadcast has been sent, when it is not
	 * null.
	 */
	private TrackInfoHelper.StatusListener externalListener;
	/**
	 * Attached to every map the service adopts. It turns delete results into a DELETED broadcast
	 * or into an error broadcast carrying the key and a message with the path.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Created with mapListener only. onCreate attaches statusListener, so status changes before
	 * onCreate would not be broadcast.
	 */
	AudioCacheMap cache = new AudioCacheMap(mapListener);

	/**
	 * Attached to the current map. Each status change marks the cache dirty through
	 * lastChangeTime, then broadcasts the status enum name together with the item key.
	 */
	private TrackInfoHelper.StatusListener statusListener = new TrackInfoHelper.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status newStatus) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.melsatec.top.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.melsatec.top.extra.STATUS", newStatus.name());
			intent.putExtra("com.melsatec.top.extra.FILE", key);
			broadcaster.sendBroadcast(intent);
			if (externalListener != null)
				externalListener.onStatusChanged(key, newStatus);
		}
	};

	/**
	 * A null or empty filename is ignored. A null map removes the entry rather than storing null,
	 * since ConcurrentHashMap rejects null values.
	 */
	static public void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before anything was registered, or when nothing is
	 * registered under the name.
	 */
	static public AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Example: a change at 1000 ms and a save confirmed at 900 ms gives true; a later save
	 * confirmation at 1200 ms gives false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFileName. A cancelled or failed save leaves lastSaveTime
	 * unchanged, so the data stays dirty and a later call tries again.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Stores "notfound_" plus the file name as true in the private preferences file
	 * "AudioCacheService". requestLoad reads this flag and then never merge-loads that name again.
	 * apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences setup = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (setup != null) {
				SharedPreferences.Editor editor = setup.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the name so the saver can be given only the name, records
	 * savingFileName, and starts AudioCacheSaver as a foreground service. A request for a name
	 * already being saved is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null && ! filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			intent.putExtra("com.melsatec.top.extra.FILENAME", filename);
			savingFileName = filename;
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If a map is registered under the name, it is adopted, given both listeners, and optionally
	 * has the current entries merged in. Otherwise an empty map is registered and a load is
	 * started. When LOADED arrives for the same name, the receiver calls this again with merging
	 * on, so entries added meanwhile are merged into whatever other map is then registered. The
	 * previous cache is replaced without saving, so callers save it first.
	 */
	private void setCurrentFile(String filename, boolean mergeWithExisting)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cache = new AudioCacheMap(mapListener);
			cache.statusListener = statusListener;
			AudioCacheService.putCacheMap(filename, cache);
			loadFile(filename);
		} else {
			map.mapListener = mapListener;
			map.statusListener = statusListener;
			if (mergeWithExisting && cache != null && map != cache)
				map.mergeFrom(cache);
			cache = map;
		}
		currentFileName = filename;
	}

	/**
	 * Built once and reused, so progress updates only change the text and the bar. The
	 * "audio_cache" channel it posts to is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		return notificationBuilder;
	}

	/**
	 * Handles results from AudioCacheSaver. Results for any name other than savingFileName are
	 * ignored, so a stale result cannot clear the flag of a newer save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melsatec.top.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime; CANCELLED and ERROR leave the
					// cache dirty.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.melsatec.top.AudioCache.broadcast.SAVED");
					broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.melsatec.top.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.melsatec.top.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.melsatec.top.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheLoader in two modes selected by MERGE_AND_DELETE. requestLoad
	 * sets that extra to true; loadFile leaves it false.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melsatec.top.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.melsatec.top.extra.MERGE_AND_DELETE", false);
				boolean merged = false;
				// Example: current file "a", then requestLoad("old") and LOADED for "old". The map
				// for "old" absorbs the entries of cache, becomes cache, and is registered as "a".
				// The file "old" is then deleted, flagged not found, and unregistered.
				if (mergeAndDelete) {
					if (filename != null && filename.length() > 0 && ! filename.equals(currentFileName)) {
						AudioCacheMap map = AudioCacheService.getCacheMap(filename);
						if (map != null) {
							map.mapListener = mapListener;
							map.statusListener = statusListener;
							if (map != cache && cache != null)
								map.mergeFrom(cache);
							cache = map;
							// Re-registering under the current name means later saves of
							// currentFileName write the merged data.
							AudioCacheService.putCacheMap(currentFileName, cache);
							// getFileStreamPath resolves the name inside the app's private files
							// directory, where the saved cache files are looked up.
							File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if (file.exists()) {
								//Asynchronously delete the file
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public final void onResult(boolean success) {
										if (! success)
											Log.e("AudioCacheService", String.format("Error deleting file %s", filePath));
									}
								}).execute(new String[] { filePath });
							}
							// Flagged before the asynchronous delete finishes, so requestLoad will
							// not start a second merge of this file either way.
							markNotFound(AudioCacheService.this, filename);
							AudioCacheService.putCacheMap(filename, null); //releases audiocachemap
							merged = true;
						}
					}
				} else {
					// A plain load is only applied while its file is still current. Results for a
					// file switched away from are ignored, and loadingFileName then stays set.
					if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
						setCurrentFile(filename, true);
						if (filename.equals(pendingFileName))
							pendingFileName = "";
						merged = true;
					}
				}
				// Marking the cache dirty makes the next saveIfChanged write the merged content.
				// Merge mode leaves loadingFileName alone because requestLoad never set it.
				if (merged) {
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					if (! mergeAndDelete)
						loadingFileName = "";
				}
			} else if ("com.melsatec.top.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.melsatec.top.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.melsatec.top.extra.MERGE_AND_DELETE", false);
				// A missing file in merge mode is only flagged, with no error broadcast, so
				// requestLoad stops asking for it.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.melsatec.top.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.melsatec.top.extra.MERGE_AND_DELETE", false);
				if (! mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	private void saveFile(String filename)
	{
		startSaver(filename, cache);
	}

	/**
	 * The set is created lazily; adding a key that is already present leaves it unchanged.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * that belong to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.melsatec.top.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.melsatec.top.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.melsatec.top.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.melsatec.top.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is fired when present; a CanceledException is
					// swallowed, so a cancelled intent simply does not play.
					if (autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.melsatec.top.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Only keys still in pendingDownloads count against activeDownloads; others
					// are just re-broadcast as downloaded.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// Clamped at zero so extra outcomes cannot drive the count negative. When
						// the last download ends, dirty data is saved and the foreground
						// notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.melsatec.top.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.melsatec.top.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.melsatec.top.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.melsatec.top.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. The AUDIO_CACHE_FILENAME extra names the cache file that
	 * was current when the download was enqueued. Events for other files are still applied when
	 * their URI is in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.melsatec.top.extra.AUDIO_CACHE_FILENAME");
			boolean current = filename != null && filename.equals(currentFileName);
			if ("com.melsatec.top.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
					String target = intent.getStringExtra("com.melsatec.top.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.Status.DOWNLOADING);
					// Adding the URI to pendingDownloads lets its later outcome be recognised by
					// isPending.
					addPendingDownload(uri);
					broadcastDownloading(uri, target);
				}
			}
			if ("com.melsatec.top.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (current || cache.contains(uri)) {
						String target = intent.getStringExtra("com.melsatec.top.extra.TO_PATH");
						// The item is flagged before its status becomes DOWNLOADED, so the status
						// listener fires only after the flag is set.
						cache.setFlag(uri, true);
						cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
						boolean doDecrement = false;
						boolean autoPlay = intent.getBooleanExtra("com.melsatec.top.extra.AUTOPLAY", false);
						if (autoPlay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.melsatec.top.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// The pending check has to run before the URI is removed from
						// pendingDownloads below, or isPending would always be false here.
						if (current || isPending(uri))
							doDecrement = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, target);
						if (doDecrement) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					//Not our file
					if (! current) {
						String target = intent.getStringExtra("com.melsatec.top.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && uri != null && uri.length() > 0 && target != null && target.length() > 0) {
							Intent updateIntent = new Intent("com.melsatec.top.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.melsatec.top.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.melsatec.top.extra.KEY", uri);
							updateIntent.putExtra("com.melsatec.top.extra.PATH", target);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.melsatec.top.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
					long progress = intent.getLongExtra("com.melsatec.top.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.melsatec.top.extra.TOTAL_BYTES", 0);
					String file = intent.getStringExtra("com.melsatec.top.extra.TO_PATH");
					if (file != null) {
						// Keeps only the name after the last slash, or after the last backslash if
						// there is no slash. Example: "/data/a/song.mp3" becomes "song.mp3"; a
						// null path gives "".
						int i = file.lastIndexOf('/');
						if (i < 0)
							i = file.lastIndexOf('\\');
						if (i >= 0)
							file = file.substring(i + 1);
					} else {
						file = "";
					}
					Notification notification = getNotificationBuilder()
						.setContentText(file)
						.setProgress((int)totalBytes, (int)progress, false)
						.build();
					// Uses the same id as startForeground, so this replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.melsatec.top.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
					cache.setStatus(uri, CacheItem.Status.CANCELLED);
					// Decrements only for downloads of the current file or ones in
					// pendingDownloads, matching the DOWNLOADED branch.
					if (current || isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.melsatec.top.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (current || cache.contains(uri))) {
					cache.setStatus(uri, CacheItem.Status.ERROR);
					String message = intent.getStringExtra("com.melsatec.top.extra.ERROR_MESSAGE");
					// The downloader's message is used when it is non-empty; otherwise the generic
					// error broadcast with an empty FILE extra is sent.
					if (message != null && message.length() > 0)
						broadcastErrorMessage(message);
					else
						broadcastError();
					if (current || isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Null-safe for both the set and the key, so enqueueDownload can call it before validating the
	 * URI.
	 */
	final boolean isPending(String key)
	{
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.LOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloading(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FROM_URI", from);
		intent.putExtra("com.melsatec.top.extra.TO_PATH", to);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FROM_URI", from);
		intent.putExtra("com.melsatec.top.extra.TO_PATH", to);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.CANCELLED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Adds a FILE extra, which mapListener and deleteCachedFile fill with the item key.
	 */
	final void broadcastErrorMessage(String filePath, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.ERROR");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.melsatec.top.extra.FILE", filePath);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.melsatec.top.AudioCache.broadcast.DELETED");
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melsatec.top.extra.FROM_URI", uri);
		intent.putExtra("com.melsatec.top.extra.TO_PATH", path);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Skips a null or empty name and a name already loading. It uses startService, not a
	 * foreground start. pendingFileName is cleared when this is the load it was waiting for.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && ! filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.melsatec.top.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	//Interface

	public final void setFlag(String filename, boolean open)
	{
		// Each setter below silently does nothing when there is no cache, as after onDestroy.
		if (cache != null)
			cache.setFlag(filename, open);
	}

	public final void setStatus(String filename, CacheItem.Status newStatus)
	{
		if (cache != null)
			cache.setStatus(filename, newStatus);
	}

	public final void setProgress(String filename, int progress)
	{
		if (cache != null)
			cache.setProgress(filename, progress);
	}

	public final boolean hasItem(String uri)
	{
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no cache.
	 */
	public final CacheItem getCacheItem(String uri)
	{
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	public final boolean isInCache(String uri)
	{
		if (cache != null)
			return cache.isCached(uri);
		return false;
	}

	public final String getFilePath(String uri)
	{
		return cache != null ? cache.getFilePath(uri) : "";
	}

	/**
	 * Returns true once the request is accepted. That includes a file already gone, whose item is
	 * reset at once, and an empty stored path, which changes nothing. It returns false when there
	 * is no cache, the URI is empty, CachePolicy.canDownload() is false, or the item is not
	 * cached. An existing file is deleted asynchronously, and the callback resets the item or
	 * broadcasts an error.
	 */
	public final boolean deleteCachedFile(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0 && CachePolicy.canDownload() && cache.isCached(uri)) {
			final String filePath = cache.getFilePath(uri);
			final String key = uri;
			if (filePath != null && filePath.length() > 0) {
				File file = new File(filePath);
				if (file.exists()) {
					//Asynchronously delete the file
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								cache.setFlag(key, false);
								cache.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, filePath);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(new String[] { filePath });
					return true;
				} else {
					cache.setFlag(key, false);
					cache.setStatus(key, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * A plain request: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadFile(String uri)
	{
		return enqueueDownload(uri, false, false, null);
	}

	/**
	 * Expects a non-null filename. Example: current "a", switchFile("b"). Map "a" is registered
	 * and saved, then "b" is adopted unmerged. If no file was current, "b" is adopted and merges
	 * the entries gathered so far.
	 */
	public final void switchFile(String filename)
	{
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName))
					return; //already set
				else if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				putCacheMap(currentFileName, cache);
				saveFile(currentFileName);
			}
			setCurrentFile(filename, false);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The resulting status change and count update
	 * arrive later through the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String uri)
	{
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.Status status = cache.getStatus(uri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.melsatec.top.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.melsatec.top.extra.FROM_URI", uri);
				intent.putExtra("com.melsatec.top.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.melsatec.top.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, is cached with its file present (announced by
	 * ALREADY_IN_CACHE), or a download was started. It returns false for no cache, an empty URI,
	 * or a CachePolicy refusal.
	 */
	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent)
	{
		//Check if file is already pending, return true if file is pending
		if (isPending(uri))
			return true;

		if (cache != null && uri != null && uri.length() > 0) {
			//If file should not be overwritten and file is cached
			if (! overwrite && cache.isCached(uri)) {
				//Check if the cached file exists
				String path = cache.getFilePath(uri);
				File file = new File(path);

				if (file.exists()) {
					cache.setStatus(uri, CacheItem.Status.READY);
					Intent intent = new Intent();
					intent.setAction("com.melsatec.top.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.melsatec.top.extra.FROM_URI", uri);
					intent.putExtra("com.melsatec.top.extra.TO_PATH", path);
					broadcaster.sendBroadcast(intent);
					//Do not download
					return true;
				}
			}

			//Check if we are allowed to download
			if (CachePolicy.canDownload()) {
				Notification notification = getNotificationBuilder()
					.setContentText("")
					.build();
				//File is pending now
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setStatus(uri, CacheItem.Status.QUEUED);
				//Enqueue the download
				new File(cache.getCacheDir()).mkdirs();
				// The path is stored on the item first, and TO_PATH is then read back from the
				// cache.
				String path = cache.makeFilePath(uri);
				cache.setPath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.melsatec.top.extra.FROM_URI", uri);
				intent.putExtra("com.melsatec.top.extra.TO_PATH", cache.getFilePath(uri));
				intent.putExtra("com.melsatec.top.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.melsatec.top.extra.AUTOPLAY", autoPlay);
				// Tags the download with the file current now, so the receiver can tell later
				// whether the result belongs to the then-current map.
				intent.putExtra("com.melsatec.top.extra.AUDIO_CACHE_FILENAME", currentFileName);
				//Send download timestamp to receiver
				intent.putExtra("com.melsatec.top.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null)
					intent.putExtra("com.melsatec.top.extra.AUTOPLAY_INTENT", pendingIntent);
				intent.putExtra("com.melsatec.top.extra.OVERWRITE", overwrite);
				ArrayList<String>unacceptableMimeTypes = new ArrayList<>();
				// Lists text/html as a response type the downloader should not accept for this
				// audio request.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.melsatec.top.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Expects a non-null filename. Names flagged by markNotFound and the current file are skipped.
	 * Otherwise the loader runs in merge-and-delete mode, handled in the loader receiver, and
	 * loadingFileName is left untouched.
	 */
	public final void requestLoad(String filename)
	{
		if (filename.length() > 0) {
			boolean retrying = false;
			if (filename.length() > 0) {
				SharedPreferences setup = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (setup != null)
					retrying = setup.getBoolean("notfound_" + filename, false);
			}
			if (! retrying && ! filename.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.melsatec.top.extra.FILENAME", filename);
				intent.putExtra("com.melsatec.top.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new ServiceBinder wrapping this service is returned on every bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before the receivers below are registered and before any broadcast is sent.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// On Android O and later, notifications need an existing channel, so "audio_cache" is
		// created before any download posts one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Create notification channel
			NotificationChannel notificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the shared EMPTY map with a fresh one before the status
		// listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(mapListener);
		cache.statusListener = statusListener;

		// Each receiver is registered at most once, guarded by its null field. onDestroy
		// unregisters them and nulls the fields.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.melsatec.top.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.melsatec.top.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.melsatec.top.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.melsatec.top.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcaster.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.melsatec.top.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.melsatec.top.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcaster.registerReceiver(saverReceiver, filter);
				// Starting both in-flight names as "" lets the first save or load of any name go
				// ahead.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.melsatec.top.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.melsatec.top.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.melsatec.top.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcaster.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.melsatec.top.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.melsatec.top.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcaster.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so no callback reaches the service after its state is
		// torn down.
		if (downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFileName before saveIfChanged stops a save that never reported back
			// from blocking this last save.
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		//Save data before destroying
		saveIfChanged();
		if (cache != null) {
			// Detaching listeners keeps the statically registered map from calling back into the
			// destroyed service.
			cache.statusListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects a non-null intent and action. START_NOT_STICKY means the system does not restart
		// a killed service with a null intent.
		String action = intent.getAction();
		if (action.equals("com.melsatec.top.AudioCache.action.START")) {
			//Nothing
		} else if (action.equals("com.melsatec.top.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file. A different name saves
			// the current map under that name.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.melsatec.top.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless lastChangeTime is newer than
			// lastSaveTime.
			if (! onlyIfChanged || hasUnsavedChanges())
				saveFile(filename);
		} else if (action.equals("com.melsatec.top.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.melsatec.top.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			loadFile(filename);
		} else if (action.equals("com.melsatec.top.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.melsatec.top.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.melsatec.top.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.melsatec.top.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.melsatec.top.extra.AUTOPLAY_INTENT");

			// Its result is discarded; a refused download ends silently for this caller.
			enqueueDownload(key, overwrite, autoPlay, pendingIntent);
		} else if (action.equals("com.melsatec.top.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.melsatec.top.extra.FROM_URI");
			deleteCachedFile(key);
		}

		return START_NOT_STICKY;
	}

}
