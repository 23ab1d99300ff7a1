/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. A cancel intent is caught in
 * onStartCommand on the main thread, where it sets a volatile flag and cancels whichever loader or
 * expander is active. Every status change is written to shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can be queried from other components. The static
 * currentPlaylist links the actions: a load sets it, an expand reads it as the base and then
 * replaces it, and a save writes it out.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melsatec.top.Playlist.PlaylistExpander;
import com.melsatec.top.Playlist.PlaylistLoader;
import com.melsatec.top.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568906_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.melsatec.top.Audio568906.PlaylistManager.";
	static final String ACTION_LOAD_PLAYLIST = "com.melsatec.top.Audio568906.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.melsatec.top.Audio568906.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.melsatec.top.Audio568906.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.melsatec.top.Audio568906.PlaylistManager.action.CANCEL";
	static final String BROADCAST_PLAYLIST_LOADED = "com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.melsatec.top.Audio568906.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_PLAYLIST_FILENAME = "com.melsatec.top.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_STATUS = "com.melsatec.top.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID = "com.melsatec.top.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_TITLES_RESOURCE_ID = "com.melsatec.top.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID = "com.melsatec.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_TRACK_TYPES_RESOURCE_ID = "com.melsatec.top.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANSION = "com.melsatec.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	private static final String SHARED_PREFS_FILENAME = "com.melsatec.top.Audio568906.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio568906_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the stored
	 * copy is young enough. Otherwise it returns null and leaves the status at ERROR_LOADING,
	 * NOT_FOUND or STALE. A cancelled load leaves the caller's LOADING status in place. The local
	 * currentPlaylist hides the static field, which onHandleIntent sets itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new PlaylistLoader();
		if (loader != null) {
			Playlist currentPlaylist = null;
			try {
				// Age is measured from the time the load began, not from when it finished.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return currentPlaylist; // nothing to return
				else {
					// Example: with currentTime 1,000,000 and timestamp 900,000 the age is 100,000
					// ms, which the 86,400,000 ms default accepts. A timestamp later than
					// currentTime gives a negative age, which is rejected unless the max age is 0
					// or below.
					long ageMilliseconds = currentTime - loader.timestamp;
					if (maxAgeMilliseconds <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMilliseconds)) {
						currentPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(currentPlaylist);
						return currentPlaylist;
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return currentPlaylist;
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	public Audio568906_PlaylistManager() {
		super("Audio568906_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast. Only a successful save broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status	= status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell which step failed. The
	 * filename and id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is marked cancelled only while it is loading or saving and the status is not
	 * SAVING. A running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The one-day default applies only when the intent carries no max-age extra.
				// createLoadIntent always sets it to 0.
				long maxMilliseconds = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}					
				Playlist playlist = loadPlaylist(playlistFileName, maxMilliseconds);
				// Cancellation is checked after the load returns, so a cancel that arrives during
				// loading ends in CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}					
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						loadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
						loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
						return;
					}
				} else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedBroadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					notLoadedBroadcast.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(notLoadedBroadcast);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already loaded or set through setCurrentPlaylist.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String baseName = basePlaylist.id;
				int filesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESOURCE_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESOURCE_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RESOURCE_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// Saving needs the flag and a non-empty filename. A missing filename is null,
				// which passes this check, and savePlaylist then reports ERROR_SAVING.
				boolean afterExpansion = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANSION, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) { // Redundant, because that case is handled above
					Resources resources = getResources();
					if (resources != null) {
						// The expander keeps the base playlist's id and name and copies its
						// description, language, version and source. It receives the four resource
						// arrays as parallel lists.
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.description = basePlaylist.description;
							expander.language = basePlaylist.language;
							expander.version = basePlaylist.version;
							expander.source = basePlaylist.source;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseName);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the base playlist, while receivers get the
					// expanded playlist's id.
					AudioService.onPlaylistExpanded(basePlaylist);
					if (playlist != null) {
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the base as the current playlist before
						// the broadcast goes out.
						currentPlaylist = playlist;
						expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedBroadcast);					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseName);
					return;
				}
				// The save runs only after the expanded broadcast has been sent.
				if (afterExpansion)
					savePlaylist(playlist, filename);
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which is the last one loaded, expanded or
				// set.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
