/*
 * Runs playlist work (LOAD, EXPAND, SAVE) one intent at a time on the IntentService worker thread.
 * A CANCEL intent is instead acted on at once in onStartCommand, on the main thread. Each step
 * writes a PlaylistStatus both to a volatile field and to shared preferences, so the static status
 * queries can read progress without a service instance, and results go out as local broadcasts.
 * The static currentPlaylist is the hand-off between actions: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded copy, and SAVE writes it. Cancellation works through the volatile
 * cancelled flag and the volatile loader and expander references, which both threads share.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on the service's worker thread.
public class Audio568882_PlaylistManager extends IntentService {

    /**
     * Set only by a CANCEL intent and never cleared, so once it is set every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean        cancelled;
    /**
     * Last status written by saveStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist         currentPlaylist;
    /**
     * Volatile, like currentExpander, because the worker thread assigns these while onStartCommand
     * and onDestroy mark them cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader currentLoader;
    private volatile Playlist.PlaylistExpander currentExpander;
    
	/**
	 * Assigned in onCreate, before any intent is handled; every broadcast here goes through it and
	 * stays inside the app's process.
	 */
	private LocalBroadcastManager localBroadcaster;
	
    public Audio568882_PlaylistManager() {
        super("Audio568882_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which turns the age check off because
     * loadPlaylist only enforces positive ages; without that extra, onHandleIntent would default
     * to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.melsatec.top.Audio568882.PlaylistManager.action.LOAD", null, context, Audio568882_PlaylistManager.class);
        intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading is cancelled, fails, finds no file or
     * finds a stale one. Each non-cancelled outcome records its own status, while a cancelled load
     * leaves LOADING for onHandleIntent to replace. The loader is stored in currentLoader before
     * load runs, so a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(String loadFileName, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        
        currentLoader = new Playlist.PlaylistLoader();
        if (currentLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started.
                long now = System.currentTimeMillis();
                currentLoader.load(this, loadFileName);
                if (currentLoader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (currentLoader.isCancelled() || currentLoader.hasFailed()) {
                	return playlist;
                }
                
                // If a maximum age was specified, then return null unless it is valid.
                long ageMillis = now - currentLoader.timestamp;
                
                // A negative age, meaning a timestamp in the future, also counts as stale.
                // Example: with the one-day default of 86,400,000 ms, a playlist stamped
                // 90,000,000 ms before now is over the limit and returns null as STALE; a max age
                // of 0 skips the test.
                if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                playlist = currentLoader.getPlaylist(this);
                saveStatus(PlaylistStatus.FRESH);
                
                // AudioService is told before onHandleIntent stores the playlist in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from shared preferences rather than from a live service, so it reports the
     * last stored state even when no instance runs, and UNKNOWN when nothing was stored. The
     * stored string must be a constant name, as saveStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.melsatec.top.Audio568882.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Common prefix of the action and broadcast names used here; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.melsatec.top.Audio568882.PlaylistManager.";
    }

    /**
     * Lets other code seed the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast.
     * Otherwise the status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist == null || fileName == null || "".equals(fileName)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);

        // The save goes through a loader wrapping the playlist, stored in currentLoader so that
        // onStartCommand can mark it cancelled; onDestroy leaves it alone while the status is
        // SAVING.
        currentLoader = new Playlist.PlaylistLoader(playlist);
        if (currentLoader == null) {
            return;
        }

        try {
            currentLoader.save(this, fileName);
            saveStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.melsatec.top.Audio568882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", fileName);
            localBroadcaster.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes the preference synchronously on the worker thread, so the static queries see
     * the new status once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.melsatec.top.Audio568882.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so the caller must call saveStatus with the error status
     * first; the filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.melsatec.top.Audio568882.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsatec.top.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks go through getStatus, so they reflect the last stored status, which may come
     * from an instance that has already finished or been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    	// onCreate runs before any intent reaches onHandleIntent, so the broadcaster is ready for
    	// every action.
    	localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel any in-progress loading unless a playlist is being saved, and any in-progress expanding. */
        if (status != PlaylistStatus.SAVING) {
            // A running loader is marked cancelled unless a save is in progress, so that a save
            // can finish; the expander is cancelled whatever the status.
            if (currentLoader != null && (currentLoader.isLoading() || currentLoader.isSaving())) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (currentExpander != null && (currentExpander.isPending() || currentExpander.isRunning())) {
            currentExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; a CANCEL intent also arrives here after
     * onStartCommand but needs no work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.melsatec.top.Audio568882.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME");

                // Unless the intent says otherwise, expire any loaded playlist after 1 day.
                long maxAgeMillisecs = intent.getLongExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation wins over any result: the CANCEL flag, a cancelled loader, or a
                // currentExpander left cancelled by an earlier EXPAND all turn the outcome into
                // CANCELLED_LOADING, even when a playlist came back.
                if (cancelled || (currentLoader != null && currentLoader.isCancelled()) ||
                        (currentExpander != null && currentExpander.isCancelled())) {
                    saveStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.melsatec.top.Audio568882.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on success, so a failed or stale load
                        // keeps the previous playlist for EXPAND and SAVE.
                        currentPlaylist = newPlaylist;
                        newIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", filename);
                        newIntent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

                        localBroadcaster.sendBroadcast(newIntent);
                    }
                    return;
                } else {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.melsatec.top.Audio568882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
                    // or ERROR_LOADING as set by loadPlaylist.
                    newIntent.putExtra("com.melsatec.top.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", filename);

                    localBroadcaster.sendBroadcast(newIntent);
                }
            }
            else if ("com.melsatec.top.Audio568882.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a playlist already in currentPlaylist; without one it ends as
				// ERROR_EXPANDING with no id in the error broadcast.
				saveStatus(PlaylistStatus.EXPANDING);

                Playlist inputPlaylist = currentPlaylist;
                String inputPlaylistId = null;

                boolean                 saveAfterExpanding;
                Playlist    outputPlaylist = null;

                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id must name a string-array resource; the four arrays are passed to expand
                // in this order.
                int filesResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.melsatec.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME");

                // A null filename passes this test, since only an empty string is rejected, and
                // savePlaylist then ends with ERROR_SAVING after the expand has already succeeded.
                saveAfterExpanding = !"".equals(filename) &&
                        (intent.getBooleanExtra("com.melsatec.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Cancellation is checked before the expander is created and again after expand
                // returns, because a CANCEL can arrive while expand runs.
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                } else {
                    // Expand the current playlist with the track arrays from the resources.
                    Resources res = null;
                    if (inputPlaylist != null && (res = getResources()) != null) {
                        currentExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);

                        if (currentExpander != null) {
                            String[] files        = res.getStringArray(filesResId);
                            String[] titles       = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes   = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the input's base, thumbnail, image and
                            // media paths.
                            Playlist.PlaylistExpander expander = currentExpander;
                            expander.basePath  = inputPlaylist.basePath;
                            expander.thumbPath = inputPlaylist.thumbPath;
                            expander.imagePath = inputPlaylist.imagePath;
                            expander.mediaPath = inputPlaylist.mediaPath;
                            outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expander ends as CANCELLED_EXPANDING even if build returned a
                // playlist, so currentPlaylist stays unchanged.
                if (currentExpander != null && currentExpander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                    return;
                }

                // On success the status is EXPANDED, currentPlaylist becomes the expanded copy and
                // PLAYLIST_EXPANDED carries its id. An optional save then moves the status on to
                // SAVING, and then to SAVED or ERROR_SAVING.
                if (outputPlaylist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the input playlist and is told before currentPlaylist
                    // changes.
                    AudioService.onPlaylistExpanded(inputPlaylist);

                    if (outputPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.melsatec.top.Audio568882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = outputPlaylist;
                        newIntent.putExtra("com.melsatec.top.PlaylistManager.extra.PLAYLIST_ID", outputPlaylist.id);

                        localBroadcaster.sendBroadcast(newIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(outputPlaylist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistId);
                }

                return;
            }
            else if ("com.melsatec.top.Audio568882.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
                // currentPlaylist is null or no filename was given.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.melsatec.top.Audio568882.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Process the intent here, so that it is not queued, to ensure it is immediately handled.
        if (intent != null && "com.melsatec.top.Audio568882.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The worker thread reads this volatile flag and the loader state; stopSelf then asks
            // the system to stop the service, whose onDestroy cancels any running work again.
            cancelled = true;

            if (currentLoader != null) {
                currentLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (currentExpander != null) {
                currentExpander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
