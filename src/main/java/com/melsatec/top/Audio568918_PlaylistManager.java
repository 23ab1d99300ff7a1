package com.melsatec.top;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio568918_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared within the process; SAVE and
	 * EXPAND act on it and need an earlier load or expansion in the same process.
	 */
	private static Playlist lastPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a load intent at a given path by wrapping the path within an
	 * intent.
	 * 
	 * @param context Context used for creates the intent.
	 * @param fileName Path of the playlist to be loaded.
	 */
	static Intent createLoadIntent(Context context, String fileName){
		Intent loadIntent = new Intent("com.melsatec.top.Audio568918.PlaylistManager.action.LOAD", null, context, Audio568918_PlaylistManager.class);
		loadIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
		// 0 disables the age check in loadPlaylist; when this extra is absent, onHandleIntent
		// falls back to one day.
		loadIntent.putExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Loads a play list at a given path.
	 * 
	 * @param fileName Path of the playlist to be loaded.
	 * @param maxAgeMillisecs Longest allowable age in milliseconds of the
	 *        requested play list after the last modification date of the
	 *        source file or feed.
	 * @return A reference to the loaded {@link Playlist} object if successful;
	 *         {@code null} if not.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs){
		// This method will only load 1 playlist at a time and overwrite any existing one.
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			try{
				// Taken before loading, so time spent loading does not add to the age.
				long ts = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()){
					// Checking age of the source file.
					long delta_t = ts - loader.timestamp;
					// A max age of 0 or less turns the age check off. A source timestamp later
					// than ts also counts as stale. Example: with a one-day limit (86,400,000 ms),
					// a source last changed two days earlier gives delta_t 172,800,000, so the
					// result is STALE.
					if((maxAgeMillisecs > 0) && ((delta_t < 0) || (delta_t > maxAgeMillisecs))){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// Parsing the loaded file.
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Checks the status of the manager's last operation.
	 * 
	 * @param callerContext Context of the calling activity.
	 * @return The last status stored persistent memory including all the
	 *         other application components or {@linkplain PlaylistStatus#UNKNOWN}
	 *         if the status could not be read or was not stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper callerContext){
		SharedPreferences pref = callerContext.getSharedPreferences("com.melsatec.top.Audio568918.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus checkedStatus = PlaylistStatus.UNKNOWN;
		// Reads the persisted value, so the result is the last stored status, not whether a
		// service instance is running; a missing key gives UNKNOWN.
		if((pref != null) && pref.contains("STATUS")){
			checkedStatus = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return checkedStatus;
	}
	
	/**
	 * Gets the prefix of the names used by this class.
	 * 
	 * @return The prefix of the names used by this class.
	 */
	public static String getPrefix(){
		// Action, broadcast and preference names start with this prefix; the extra keys use
		// "com.melsatec.top.PlaylistManager.extra." instead.
		return "com.melsatec.top.Audio568918.PlaylistManager.";
	}
	
	/**
	 * Updates the last playlist being handled or used.
	 * 
	 * @param playlist Newly updated playlist.
	 */
	static void setLastPlaylist(Playlist playlist){
		lastPlaylist = playlist;
	}
	
	/**
	 * Stores (saves) a given playlist in local storage.
	 * 
	 * @param plist The playlist object to be stored.
	 * @param fileName Name of the path in which the play list will be stored (overwriting
	 *        any previous file).
	 */
	private void savePlaylist(Playlist plist, String fileName){
		// A null playlist or a null or empty name goes straight to ERROR_SAVING; an IOException
		// from save ends there too.
		if((plist != null) && (fileName != null) && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(plist);
			if(loader == null){
				return;
			}
			try{
				loader.save(this, fileName);
				// Set before the broadcast so receivers reading the status see SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Updates the status of the {@linkplain Audio568918_PlaylistManager Playlist Manager}.
	 * 
	 * @param plMgrStatus New status of playlist manager.
	 */
	private void setStatus(PlaylistStatus plMgrStatus){
		status = plMgrStatus;
		SharedPreferences pref = getSharedPreferences("com.melsatec.top.Audio568918.PlaylistManager", Context.MODE_PRIVATE);
		if(pref != null){
			SharedPreferences.Editor prefEditor = pref.edit();
			if(prefEditor != null){
				prefEditor.putString("STATUS", plMgrStatus.name());
				// commit() writes synchronously, so a component calling readStatus after a
				// broadcast sees this status. broadcastError sends the field value, so setStatus
				// has to come before it.
				prefEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error occurred during a playlist management operation.
	 * 
	 * @param filename Name of the playlist file to be reported.
	 * @param plistId Identity of the playlist to be reported.
	 */
	private void broadcastError(String filename, String plistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.STATUS", status.name());
		if(filename != null){
			broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", filename);
		}
		if(plistId != null){
			broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", plistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public Audio568918_PlaylistManager(){
		// The name is given to the worker thread.
		super("Audio568918_PlaylistManager");
	}

	/**
	 * Gets the last playlist the {@linkplain Audio568918_PlaylistManager Playlist Manager} processed.
	 * 
	 * @return Reference to the last playlist processed.
	 */
	static Playlist getLastPlaylist(){
		return lastPlaylist;
	}
	
	/**
	 * Checks if the Play List Manager was busy expanding a play list.
	 * 
	 * @param callerContext Context of the calling activity.
	 * @return {@code true} if the Playlist Manager is busy expanding a play list;
	 *         {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper callerContext){
		PlaylistStatus lastStatus = readStatus(callerContext);
		return (lastStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the Play List Manager was busy loading or expansion a play list.
	 * 
	 * @param callerContext Context of the calling activity.
	 * @return {@code true} if the Playlist Manager is busy loading or
	 *         expanding a play; {@code false} otherwise.
	 */
	static boolean isLoading(ContextWrapper callerContext){
		PlaylistStatus lastStatus = readStatus(callerContext);
		// EXPANDING counts as loading as well.
		return ((lastStatus == PlaylistStatus.LOADING) || (lastStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Checks if the Play List Manager was busy saving a play list.
	 * 
	 * @param callerContext Context of the calling activity.
	 * @return {@code true} if the Playlist Manager is busy saving a play list;
	 *         {@code false} otherwise.
	 */
	static boolean isSaving(ContextWrapper callerContext){
		PlaylistStatus lastStatus = readStatus(callerContext);
		// EXPANDING counts as saving too, since an expansion can end with a save.
		return ((lastStatus == PlaylistStatus.SAVING) || (lastStatus == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast call can rely on this
		// field. Local broadcasts stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// While status is SAVING the loader is left alone, so a save in progress is not cancelled
		// here.
		if(status != PlaylistStatus.SAVING){
			// Closing file loading operations.
			if((loader != null) && (loader.isLoading() || loader.isSaving())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if((expander != null) && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();
			if("com.melsatec.top.Audio568918.PlaylistManager.action.LOAD".equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if((fileName != null) && !"".equals(fileName)){
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Any one of the three cancellation signals sends the request down the
					// cancelled path, even when a playlist was returned.
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())){
						if(playlist != null){
							// Sending broadcast messages to the following users.
							if(playlist != null){
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so a receiver calling getLastPlaylist
								// gets this playlist.
								setLastPlaylist(playlist);
								broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else{
							// Carries the status left by loadPlaylist, so receivers can tell a
							// stale, missing or unreadable file apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else{
						// Cancelled loading operation.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if("com.melsatec.top.Audio568918.PlaylistManager.action.EXPAND".equals(action)){
				setStatus(PlaylistStatus.EXPANDING);

				// Grabbing the current play list.
				Playlist basePlaylist = lastPlaylist;
				if(basePlaylist != null){
					// Kept so the error broadcasts below name the base playlist.
					String basePlaylistId = basePlaylist.id;
		
					// Retrieving the arguments provided through the intent.
					int filesResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.TITLES_RES_ID", 0); 
					int descResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String expandedPlaylistFileName = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME");
					// An empty name turns saving off; a missing name does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(expandedPlaylistFileName) && intent.getBooleanExtra("com.melsatec.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expandedPlaylist = null;
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else{
						if(basePlaylist != null){
							Resources res = getResources();
							if(res != null){
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if(expander != null){
									String[] resFiles = res.getStringArray(filesResId);
									String[] resTitles = res.getStringArray(titlesResId);
									String[] resDescs = res.getStringArray(descResId);
									String[] resTypes = res.getStringArray(trackTypeResId);
									expander.description = basePlaylist.description;
									expander.genre = basePlaylist.genre;
									expander.category = basePlaylist.category;
									expander.language = basePlaylist.language;
									expandedPlaylist = expander.expand(resFiles, resTitles, resDescs, resTypes).build();
								}						
							}
						}
					}
					if((expander != null) && (expander.isCancelled())){
						// Cancelled expanding operation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if(expandedPlaylist != null){
						// Broadcasting operation completion messages.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						if(expandedPlaylist != null){
							// Broadcasting the operation messages.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so a receiver calling getLastPlaylist gets
							// the expanded playlist.
							setLastPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving the expanded play list (if needed).
						if(saveAfterExpansion){
							// Status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					}
					else{
						// Error during expansion.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.melsatec.top.Audio568918.PlaylistManager.action.SAVE".equals(action)){
				setStatus(PlaylistStatus.SAVING);

				// Retrieving the file name parameter.
				String playlistFileName = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME");

				// Saving the current play list.
				savePlaylist(lastPlaylist, playlistFileName);
			}
			else if("com.melsatec.top.Audio568918.PlaylistManager.action.CANCEL".equals(action)){
				// Cancellation commands will be handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			final String action = intent.getAction();
			if("com.melsatec.top.Audio568918.PlaylistManager.action.CANCEL".equals(action)){
				// Stopping the loading operation in progress.
				cancelled = true;
				if(loader != null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// stopSelf() without a start id stops the service without waiting for queued
				// requests; onDestroy then cancels whatever is still running.
				stopSelf();
			}					
		}
		// The CANCEL intent is still queued for the worker thread, where onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
