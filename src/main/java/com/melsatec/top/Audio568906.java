/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays, or gets one from the
 * playlist manager service, and shows it in a RecyclerView through AudioListAdapter. Playback goes
 * to a bound AudioService: the code hands the service the playlist and then sends it play, pause,
 * stop, next or previous intents. Results come back as local broadcasts, which update the seek
 * bar, the time labels, the title and the play/pause buttons, and which swap in a playlist once it
 * has been loaded or expanded. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the local playlist and the service's playlist. Context-menu actions can set a track as a
 * ringtone, notification or alarm sound after permission checks, share it, manage its offline
 * copy, or fetch its track info in a background task that ends in a dialog.
 */
package com.melsatec.top;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both adapter callbacks.
 * refreshPlaylistView passes this activity into the AudioListAdapter constructor, so row taps and
 * row context menus arrive back here.
 */
public class Audio568906 extends AndromoActivity
        implements
                View.OnClickListener,
                AudioListAdapter.OnItemClickListener,
                AudioListAdapter.OnContextMenuListener {
    /**
     * A single helper shared by every instance. isParentReachable asks it whether a parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentNavigation activityHelper =
            new AndromoActivity.ParentNavigation();
    private static boolean enabledByDefault = true;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Records the sound type (1 ringtone, 2 notification, 3 alarm) of a request that is waiting on
     * a permission outcome; -1 means nothing is pending. The permission callbacks reset it to -1
     * once they finish or the user declines, so a stale request cannot run later.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position that goes with pendingRequestCode. It is set and cleared together with
     * that field, because onRequestPermissionsResult reads it to know which track to apply.
     */
    private int pendingRequestTrack = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colors for the player controls. applyToolbarColors overwrites both in onCreate and in
     * onToolbarSwatchReady, and the shuffle and repeat indicators use them again whenever they
     * change state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set once bindService has been requested, and serviceBound once the
     * connection callback arrives. onStart checks both flags so it never binds twice, and onStop
     * unbinds if either flag is set.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * -1 means the accent color has not been resolved yet. onCreate fills it from AppUtils, and
     * the share fallback text passes it on to AppUtils.getDefaultTitle.
     */
    int accentColor = -1;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it, onCreate restores
     * it, and onPrepareDialog scrolls back to it once layout is done. onTrackInfoReady resets it
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog. fillTrackInfo writes them, onPrepareDialog reads them, and
     * they go through the saved-instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The background task fetching info for the progress dialog. Cancelling the progress dialog
     * and onDestroy both cancel it. It is set to null when the result arrives or the fetch fails.
     */
    InfoLoadingTask currentTask;
    /**
     * Compared with a live stream's URI before its metadata is fetched. When the two match, the
     * fetch is skipped and empty metadata is shown instead. Being volatile, a write from another
     * thread is seen by the UI thread. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it. It is saved across recreation, and onCreate uses it to choose the playlist load
     * age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is parcelled into the saved state, so after
     * recreation the progress dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Switches for the context-menu entries. Each one is checked twice: when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Whether the playlist comes from the playlist manager's load and expand path rather than
     * straight from resource arrays. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh plays track 0 and then clears the
     * flag. autoPlayTrack takes priority over it.
     */
    private boolean pendingRefresh;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and shown again after recreation. bindPlaybackUi also compares it with the "no
     * track" placeholder.
     */
    private String statusText;
    /**
     * The refresh action item, or null when the menu is not built or has no refresh entry. If an
     * animation is asked for while it is null, refreshAnimationPending holds the request until
     * onCreateOptionsMenu runs.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimationPending;
    private int toolbarColor;
    /**
     * Whether the options menu keeps the refresh action. It is set for playlists that can be
     * expanded, and saved across recreation.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;
    private boolean retainingConfig;
    private TrackInfoHelper trackAction;
    /**
     * The blink phase of the current-time label while playback is paused. The blinker runnable
     * flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the UI thread.
     * Background task callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * A cache sync task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask infoTask;
    /**
     * Track index to start playing, taken from the "AutoPlayTrack" intent extra; -1 means none. It
     * is consumed by the first service connection or list refresh that finds both a playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the activity to AudioService. On connect it stores the service and refreshes the
     * player UI. It then settles which playlist instance both sides share, starts any pending
     * autoplay, and finally syncs the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    ServiceBinder serviceBinder = (ServiceBinder)iBinder;

                    // The binder carries a reference to the service. The null checks on
                    // audioService that follow cover the case where the reference yields nothing.
                    audioService = (AudioService)serviceBinder.serviceRef.get();
                    serviceBound = true;
                    // Refreshes the controls before the playlist is settled, so the seek bar and
                    // buttons reflect the service's current state at once.
                    bindPlaybackUi();
                    // A paused service on this playlist starts the time label blinking, the same
                    // way the Paused broadcast does.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        Playlist newPlaylist = audioService.getPlaylist();

                        // An empty service receives this screen's playlist, starting from position
                        // 0 and with auto-resume off, so nothing starts playing by itself.
                        if (newPlaylist == null || newPlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                        }
                        else {
                            // When the service's list matches, the activity switches to the
                            // service's instance. The adapter is pointed at it as well, so the
                            // current index and playback state shown match what the service is
                            // playing.
                            if (playlist.isSamePlaylist(newPlaylist)) {

                                //
                                // The service already holds a matching playlist; use its instance.
                                //

                                playlist = newPlaylist;
                                audioService.startPosition = 0;
                                audioService.setAutoResume(false);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    AudioListAdapter listAdapter = (AudioListAdapter)adapter;

                                    listAdapter.setPlaylist(newPlaylist);
                                }
                            }
                        }
                        // Runs at most one start: an explicit autoplay index first, otherwise
                        // track 0 when a refresh is pending. Both markers are cleared so a later
                        // reconnection does not play again.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            pendingRefresh = false;
                        }
                        else if (pendingRefresh) {
                            playTrack(0);
                            pendingRefresh = false;
                        }
                    }
                    // The indicators are read from preferences through the getters, so they
                    // reflect the saved modes rather than whatever the service's playlist holds.
                    updateShuffleIndicator(Audio568906.this.getShuffleMode());
                    updateRepeatIndicator(Audio568906.this.getRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; the audioService field keeps its old value until
                    // onDestroy sets it to null.
                    serviceBound = false;
                }
            };

    /**
     * Links the activity to AudioCacheService. On connect it stores the service and switches it to
     * the shared cache file before asking it to load this screen's own cache file, in that order.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    ServiceBinder serviceBinder = (ServiceBinder)iBinder;

                    audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
                    cacheBound = true;
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.requestLoad("Audio568906_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    // Drops the track helper together with the cache link.
                    trackAction = null;
                }
            };

    /**
     * Builds the analytics event name by lowercasing "Audio" and adding "_event", which gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into the label used in error toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three constants handled
     * here.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the share text for one item. A title gets any artist, album and year added in
     * parentheses, and a shareable item also gets its URI appended. Without a title, the URI alone
     * is used. An empty result comes back as "" so callers can use their own fallback; otherwise
     * it is wrapped in the "listening to" string.
     */
    private String buildListeningText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail is present. For example,
                // title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;
                // A space separates the text from the URI. Because this branch needs a title,
                // result is never empty here.
                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                // This path adds the URI without checking isShareable, so an untitled item always
                // shares its URI when it has one.
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // For example, "Song (A)" is passed into the listening_to format string, while "" comes
        // back unchanged.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Fills the track-info fields from an item and optional stream metadata. Metadata counts as
     * present only when it is non-null and not the very object ShoutcastInfo.empty() returns
     * (compared by reference). Artist, album and year are always cleared here, so onPrepareDialog
     * hides those sections for fresh results.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastInfo;

        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // With a current song title, the dialog title stacks the item title, a blank line and
            // the song. For example, "Radio" and "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                item.title + newline + newline + metadata.getSongTitle() :
                item.title;
            // Five lines: online or offline status (any non-zero serverStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. Each
            // line comes from a format string resource.
            shoutcastInfo = new StringBuilder()
                .append(getString(metadata.serverStatus != 0 ?
                                  R.string.metadata_status_online :
                                  R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                                  metadata.currentListeners,
                                  metadata.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        }
        else {
            // Without metadata, only the item's own title and description are shown.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when an info fetch finishes. It clears the task markers at once, then posts the
     * dialog work to the UI thread. There it removes the progress dialog, fills the fields, resets
     * the scroll and sets the flag before showDialog(2), because onPrepareDialog reads those
     * fields while it shows the dialog.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; a null URL gives false.
     * onPrepareDialog uses it to skip the metadata fetch for the stored URL.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * From API level 23, changing system sound settings needs the special write-settings grant, so
     * Settings.System.canWrite decides. Earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound, after write-settings access has been confirmed. It stores
     * the pending request, then either asks for storage permission or applies the sound at once if
     * permission is already granted. The permission request uses the sound type as its request
     * code, so onRequestPermissionsResult can map 1, 2 or 3 back to a RingtoneManager type.
     */
    private void requestStoragePermissionAndSetItem(int type, int position) {
        pendingRequestCode = type;
        pendingRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises showing a rationale, a confirm dialog comes first. OK
                // sends the permission request with the stored code; Cancel, any other button or
                // dismissal clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  ActivityCompat.requestPermissions(Audio568906.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    pendingRequestCode);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE: {
                                                  pendingRequestCode = -1;
                                                  pendingRequestTrack = -1;
                                                  break;
                                              }
                                              default: {
                                                  pendingRequestCode = -1;
                                                  pendingRequestTrack = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRequestTrack = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already granted, so the type code maps straight to a RingtoneManager
            // constant. A code other than 1 to 3 does nothing, and the pending request is cleared
            // either way.
            switch (type) {
                case 1: { //ringtone
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { //notification
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { //alarm
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * First step for sound changes when write-settings access is missing. After the user confirms,
     * it opens the system screen for this app with request code 50. onActivityResult checks the
     * grant again and continues with the storage step using the stored type and track.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingRequestTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                          // The package URI opens the settings entry for this
                                          // application only, not a general list.
                                          intent.setData(Uri.parse("package:com.melsatec.top"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE: {
                                          pendingRequestCode = -1;
                                          pendingRequestTrack = -1;
                                          break;
                                      }
                                      default: {
                                          pendingRequestCode = -1;
                                          pendingRequestTrack = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRequestTrack = -1;
                              }
                          });
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons share one listener, which tells them apart by the
     * which argument; the cancel listener covers dismissal by the back button or an outside tap.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).
            setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * Handles the write-settings screen (code 50). If access is now granted and a request is still
     * pending, it continues to the storage-permission step; if access was refused, it clears the
     * pending request. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                        requestStoragePermissionAndSetItem(pendingRequestCode, pendingRequestTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the stored track for codes 1 to 3 when the first result is a grant. An empty result
     * array, which can happen when the request is interrupted, counts as a denial. The pending
     * fields are cleared for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: { //ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: { //notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: { //alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Negative positions are ignored; RecyclerView uses -1 (NO_POSITION) for a row that is no
     * longer bound. The analytics getters are called, but their results are not used here.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, so
     * onContextItemSelected can decode both. The info entry appears only when the playlist returns
     * an item for that row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, since a device without telephony has no
            // ringtone to set.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu actions by group id, using the item id as the playlist position. An
     * item id of -1 is not one of these row actions and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem audioItem;

        // The sound types first check write-settings access; only when it is granted do they go on
        // to the storage-permission step. The entry's switch flag is checked again in case it
        // changed after the menu was built.
        switch (group) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetItem(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetItem(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSetItem(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            // Shares one row through ACTION_SEND. Text comes from buildListeningText, or, when
            // that is empty, from the default app title. A missing playlist or item shows a toast
            // and falls through to the final return.
            case 4: { //share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);

                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, accentColor));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog. onPrepareDialog for id 3 then starts
            // the fetch that fits the item type. The entry is reported as handled even when no
            // item is found.
            case 6: { //track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Groups above the share and info groups are dispatched in a nested switch. An unknown
            // group goes to the superclass. Only the cases that break out of the nested switch
            // (play/select, and starting a download) reach the analytics calls after it.
            default: {
                Intent intent;

                switch (group) {
                    // Downloads an item that is neither a live stream nor blocked from
                    // downloading, and plays it afterwards. The request code comes from
                    // RequestCodes.next, so this PendingIntent stays apart from others: the system
                    // treats PendingIntents whose intents differ only in extras and whose request
                    // codes are equal as the same one.
                    case 11: { //download and play
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                //
                                // The PendingIntent lets AudioCacheService start playback
                                // once the download is complete.
                                //

                                int reqID = RequestCodes.next();
                                Playlist list = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.melsatec.top.audio.action.PLAY",
                                                               null,
                                                               this,
                                                               AudioService.class);

                                // The play intent carries everything the service needs to rebuild
                                // its state on its own: the track index, player type 0, the
                                // playlist id, the manager's action prefix and, when present, the
                                // title.
                                playIntent.putExtra("com.melsatec.top.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
                                if (list != null) {
                                    playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio568906_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melsatec.top.extra.TITLE", title);
                                }
                                // A second PendingIntent, with its own request code, wraps a load
                                // request for the saved playlist file and travels inside the play
                                // intent as an extra.
                                Intent loadIntent = Audio568906_PlaylistManager.createLoadIntent(this, "Audio568906_playlist.json");

                                playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this,
                                                                             RequestCodes.next(),
                                                                             loadIntent,
                                                                             0));
                                PendingIntent playlistPI = PendingIntent.getService(this,
                                                                                    reqID,
                                                                                    playIntent,
                                                                                    0);
                                if (playlistPI != null) {
                                    // A bound cache service takes the download directly. Without
                                    // one, the same URI, an autoplay flag and the play
                                    // PendingIntent go to AudioCacheService as a DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, playlistPI);
                                        break;
                                    }
                                    Intent downloadIntent =
                                        new Intent("com.melsatec.top.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   this.getApplicationContext(),
                                                   AudioCacheService.class);

                                    downloadIntent.putExtra("com.melsatec.top.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.melsatec.top.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.melsatec.top.extra.AUTOPLAY_INTENT", playlistPI);
                                    startService(downloadIntent);
                                    break;
                                }
                                // Reached only if the play PendingIntent could not be created.
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15: { //play, select
                        playTrack(index);
                        break;
                    }
                    // Pauses only when this row is the service's current track on the same
                    // playlist. Other rows do nothing, but the entry is still reported as handled.
                    case 16: { //pause
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    case 17: { //stop
                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getStopAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    // Restarts a row from the beginning. For the service's current track it also
                    // seeks to 0; otherwise it resets only the cached progress, and only when the
                    // cache service is bound. The list is redrawn only when something was reset.
                    case 18: { //reset
                        boolean needRefresh = false;

                        if (audioService != null) {
                            if (playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    //
                                    // Set CacheItem progress
                                    //

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                    }
                                    needRefresh = true;
                                }
                                else if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                    needRefresh = true;
                                }
                                if (needRefresh) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    case 13: { //cancel download
                        if (playlist != null && audioCacheService != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    // Downloads without autoplay: directly through the bound cache service, or
                    // else through a DOWNLOAD intent whose AUTOPLAY extra is false. Live streams
                    // and items that cannot be downloaded are skipped.
                    case 12: { //download for offline use
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                        return true;
                                    }
                                    else {
                                        intent = new Intent("com.melsatec.top.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.melsatec.top.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.melsatec.top.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                        return true;
                    }
                    // Deletes the offline copy through the bound cache service, or else through a
                    // DELETE intent carrying the item URI.
                    case 19: { //delete offline copy
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                else {
                                    intent = new Intent("com.melsatec.top.AudioCache.action.DELETE",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.melsatec.top.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    /**
     * Publishes the current playlist through the manager's static setCurrentPlaylist before
     * starting the SAVE service. The order matters: the save request carries only the file name,
     * not the playlist.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.melsatec.top.Audio568906.PlaylistManager.action.SAVE",
                       null,
                       this,
                       Audio568906_PlaylistManager.class);

        intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568906_playlist.json");
        Audio568906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis as an extra.
     * onCreate passes 0 when restoring a dialog or fetch, and a day otherwise. The outcome arrives
     * as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent =
            new Intent("com.melsatec.top.Audio568906.PlaylistManager.action.LOAD",
                       null,
                       this,
                       Audio568906_PlaylistManager.class);

        intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568906_playlist.json");
        intent.putExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets up the player controls and the list, restores saved dialog and menu state, and reads
     * the autoplay index from the intent. It then either starts a playlist load or builds the
     * playlist straight from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio568906_activity_title);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Inflates the music controls into the stub's place. Passing NO_ID as the inflated id lets
        // the inflated view keep the id from its own layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicView = stub.inflate();

            if (musicView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need a listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not resize the list itself, which
        // saves layout passes on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean hasSavedState;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hasSavedState is true when the track-info dialog was open or a fetch was in
            // progress. Either case makes the playlist load ask for max age 0.
            hasSavedState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown at once, so the title does not flash the placeholder
            // before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            hasSavedState = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // An explicit track to start comes from the launching intent; -1 when absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If no load is already running, an expandable playlist is requested from the manager, and
        // the refresh action is enabled. A fixed playlist is built right here from four resource
        // arrays, with the saved shuffle and repeat modes, and shown at once.
        if (!Audio568906_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio568906_track_types,
                                                       R.array.Audio568906_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when a dialog or fetch is being restored; otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86400000 milliseconds.
                startPlaylistLoad(hasSavedState || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Audio568906/playlist_1008868_874139_568906";
                Playlist.PlaylistExpander resourceExpander =
                    expander.fromResources(this,
                                           R.array.Audio568906_track_files,
                                           R.array.Audio568906_track_titles,
                                           R.array.Audio568906_track_descriptions,
                                           R.array.Audio568906_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, which the service comparisons use to
                // recognise this screen's list.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // A load is already running. On a fresh start, whether the playlist can be expanded is
            // computed again; after recreation the restored values are kept. The refresh spinner
            // is shown if the manager reports that an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio568906_track_types,
                                                           R.array.Audio568906_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio568906_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no palette color yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track-info view with an OK button, and id 3 is an
     * indeterminate progress dialog shown while info is fetched. Their contents are filled later
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the flag on OK or cancel, so a later save does not reopen the
                            // dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request creates a fresh one. If no task is running,
                        // nothing is reset.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs on every showDialog. For id 2 it copies the stored track info into the view, hiding
     * each section that is empty. For id 3 it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the flag is off or the view was never inflated, which leaves the dialog
            // with its old contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title falls back to the "track has no title" string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                      trackInfoTitle :
                                      getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text are shown or hidden together, so an empty field leaves
                // no stray heading. The album, year, metadata and description sections below
                // follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                // The stream metadata section holds the five status lines built by fillTrackInfo;
                // it stays hidden for items that are not live streams.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                // Only the description section restores the scroll offset, because long
                // descriptions are what make the view scroll.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            // Restore the saved scroll position once layout is done.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            // A live stream first has its metadata fetched, unless its URI equals lastBadHtml; in
            // that case empty metadata is shown at once. Other items get an asset or remote info
            // task. Each task reports through a listener bound to this activity and the item.
            AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        Audio568906ItemLoadListener callback = new Audio568906ItemLoadListener(this, item);
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(callback);

                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    onTrackInfoReady(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                Audio568906TrackInfoLoadedListener callback = new Audio568906TrackInfoLoadedListener(this, item);

                // Assets are opened as file descriptors relative to the playlist folder. For
                // example, folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or null
                // folder opens "a.mp3". If the file cannot be opened, the markers are cleared and
                // a ready runnable is posted for the item.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);

                    currentTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio568906TrackInfoReadyRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any remaining item is fetched from its URI by a remote info task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);

                currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, such as after the state was lost, an error runnable is posted
            // instead of starting a fetch.
            if (handler != null) {
                handler.post(new Audio568906TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Treats a missing TelephonyManager as a phone being present. Only PHONE_TYPE_NONE counts as
     * having no phone radio, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the caller reports playback and
     * this screen's playlist is the one the service holds; a service playing another list shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActive = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is visible, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item for the animation helpers and starts an animation that was
        // requested before the menu existed. Playlists that cannot be expanded drop the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimationPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle choices do not set handled, so the superclass still receives them and its result is
     * returned. Repeat choices count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Shares what is playing now. The service's now-playing text is used unless it is
            // empty or the "no track" placeholder, followed by the URI of a shareable current
            // item. Without a track, the playlist's current item is described instead. The default
            // app title is the last fallback.
            case R.id.share: {
                String listeningTo = "";
                AudioItem currentItem = null;

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getDefaultTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saves the scroll position and playback state before asking the manager to rebuild
            // the playlist, so the list can return to the same spot.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens. Any shuffle mode other than SEQUENTIAL ticks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedMode =
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedMode);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedMode = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        selectedMode = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedMode = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedMode = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedItem = subMenu.findItem(selectedMode);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, commits
     * the mode name under "REPEAT_MODE", and shows the message if one is given. Menu choices pass
     * a null message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The saved preference wins, and OFF is the default when nothing was saved. valueOf throws on
     * an unknown name. The playlist, service and OFF fallbacks apply only when the preferences
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF, and any other value, uses the plain repeat icon in the secondary color. ONE_TRACK
     * switches to the repeat-one icon, and ALL_TRACKS uses the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = findViewById(R.id.indicator_repeat);

        if (img != null) {
            switch (mode) {
                case OFF: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and reshuffles it when shuffle is turned on. The
     * service's list gets the mode too, and is reshuffled only when there is no local playlist or
     * isIdentical reports that it differs from the local one. The mode name is committed under
     * "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        Playlist otherList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            otherList = audioService.getPlaylist();
        }
        if (otherList != null) {
            otherList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !otherList.isIdentical(playlist))) {
                otherList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it with the primary color. SEQUENTIAL
     * and any other mode reset the icon and use the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = findViewById(R.id.indicator_shuffle);

        if (img != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Like getRepeatMode: the saved name wins, SEQUENTIAL is the default, and valueOf throws on an
     * unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * One preferences file holds both playback modes. It is separate from getPreferences, which
     * holds the per-screen list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melsatec.top.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the player type, binds to AudioService with a START intent unless a binding exists or
     * is under way, registers the three local receivers, and refreshes the controls. onStop undoes
     * each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent =
                new Intent("com.melsatec.top.audio.action.START",
                           null,
                           this,
                           AudioService.class);

            intent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback later sets
            // serviceBound and settles the playlist.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each start and stop pair registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.melsatec.top.broadcast.STATE_CHANGED");

            playbackFilter.addAction("com.melsatec.top.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.melsatec.top.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.melsatec.top.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.melsatec.top.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.melsatec.top.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.melsatec.top.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist actions are specific to this screen, so broadcasts from another
            // screen's manager are not received here.
            IntentFilter playlistFilter = new IntentFilter("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.melsatec.top.Audio568906.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the connection callback, so it draws with whatever service reference the
        // activity still holds; the callback refreshes the controls again.
        bindPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds the player, unregisters the receivers and stops the animations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio568906_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next bindPlaybackUi look them up again. It also
        // rewrites the title, since that method refreshes the title when titleView is null.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED starts a new expansion, and SAVED reloads the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio568906_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog, fetch and menu state under the keys onCreate reads back. The pending item
     * is parcelled only while a fetch is outstanding.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists; otherwise the key is left out.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);

                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568906_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means the palette gave no toolbar color. Otherwise the color is stored and painted behind
     * the music controls before the text colors are applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarPaletteColor, int textPaletteColor) {
        if (toolbarPaletteColor != -1) {
            toolbarColor = toolbarPaletteColor;
            LinearLayout focus = findViewById(R.id.music_controls);

            if (focus != null) {
                focus.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textPaletteColor);
    }

    /**
     * Resolves the control colors. With -1 the primary color comes from the toolbar theme,
     * otherwise the palette text color is used. The secondary color is derived from the theme and
     * the primary color. Primary tints the buttons, title and times; secondary tints the shuffle
     * and repeat indicators.
     */
    private void applyToolbarColors(int textPaletteColor) {
        if (textPaletteColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, themeAttr));
            }
        }
        else {
            primaryColor = textPaletteColor;
        }
        secondaryColor = primaryColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeAttr), primaryColor);
        }
        ImageView iv = findViewById(R.id.play);

        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the transport buttons and the mode indicators. Play, pause and stop need a service
     * reference; without one the press is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service this playlist and plays its current index, or index 0
                // when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());
                        int ndx = playlist != null ? playlist.getCurrentIndex() : 0;

                        playIntent.putExtra("com.melsatec.top.extra.TRACK_INDEX", ndx);
                        playIntent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                        null,
                                                        this,
                                                        audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                }
                // With the service on this playlist, it is told to move. Otherwise only the local
                // current index moves and the list is redrawn, without playing anything. With no
                // playlist at all, a toast is shown.
                case R.id.prev: {
                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                        startService(prevIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                                       null,
                                                       this,
                                                       audioService.getClass());

                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles shuffle and shows a toast that confirms the new state.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * True only when the service is available and holds the same playlist as this screen. The
     * receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sends a track to SetRingtoneService. It needs mounted external storage, a playlist, a valid
     * index, a track that is not a live stream and, for ringtones, a phone radio. Each failed
     * check shows its own toast. The intent carries the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int position, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem song = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    song = playlist.getItem(position);
                }
                if (song != null) {
                    if (song.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.melsatec.top.SetRingtoneService.AUDIO_ITEM", song);
                            intent.putExtra("com.melsatec.top.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.melsatec.top.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reuses a single Toast, so quick taps on the indicators replace the message instead of
     * queueing several toasts. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index. The "listIndex" value is what refreshPlaylistView scrolls
     * back to.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int ndx = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (ndx == -1) {
                ndx = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", ndx);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds an empty playlist carrying the path, modes and id, publishes it through the manager,
     * and then starts an EXPAND request with the resource array ids and the file name. Saving
     * after expanding is requested as well. The spinner runs until a PLAYLIST_EXPANDED broadcast,
     * or an ERROR broadcast with status ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent("com.melsatec.top.Audio568906.PlaylistManager.action.EXPAND",
                       null,
                       getApplicationContext(),
                       Audio568906_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio568906/playlist_1008868_874139_568906";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist newPl = expander.build();

        Audio568906_PlaylistManager.setCurrentPlaylist(newPl);
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568906_track_files);
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568906_track_titles);
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568906_track_descriptions);
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568906_track_types);
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568906_playlist.json");
        expandIntent.putExtra("com.melsatec.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It scrolls to the
     * saved row and then handles a pending autoplay or refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio568906));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                AudioListAdapter listAdapter = (AudioListAdapter)adapter;

                listAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int ndx = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(ndx);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused here is not interrupted. The autoplay index
                // is consumed whether or not it played.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            pendingRefresh = false;
        }
    }

    /**
     * Background pass that brings the cache records in line with the files on disk and with the
     * service's state. The activity field must be set before execute, because doInBackground reads
     * the playlist and services through it. A true result makes onPostExecute redraw the list,
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio568906 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
           boolean changed = false;

           // Works only when both the playlist and the cache service exist. The policy flags
           // decide whether cached files count and whether queued items may start downloading.
           if (activity.playlist != null && activity.audioCacheService != null) {
               boolean keepCache = CachePolicy.canUseCache();
               boolean autoDownload = CachePolicy.canDownload();

               if (activity.audioService != null) {
                   boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                   // Items from another playlist are compared against an empty item, so none of
                   // them matches as current.
                   AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                   int count = activity.playlist.size();
                   for (int i = 0; i < count; i++) {
                       if (isCancelled()) {
                           break;
                       }
                       AudioItem item = activity.playlist.getItem(i);

                       if (item != null) {
                           String uri = item.uri;
                           boolean sameItem = item.isSameAs(currentItem);

                           //
                           // Sync up info in cache with filesystem
                           //

                           if (activity.audioCacheService.hasItem(uri)) {
                               CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                               // A record marked local whose file is missing loses its flag.
                               // Because localFileExists starts false, the flag is also cleared
                               // whenever the cache may not be used.
                               if (cacheItem.isLocal) {
                                   boolean localFileExists = false;

                                   if (keepCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                       File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));

                                       localFileExists = file.exists();
                                   }

                                   if (!localFileExists) {
                                       activity.audioCacheService.setFlag(uri, false);
                                       changed = true;
                                   }
                               }
                               else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                   boolean localFileExists = false;

                                   if (keepCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                       File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));

                                       localFileExists = file.exists();
                                   }

                                   if (localFileExists) {
                                       activity.audioCacheService.setFlag(uri, true);
                                   }
                                   else {
                                       activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                   }
                                   changed = true;
                               }
                               CacheItem.Status status = cacheItem.status;

                               // QUEUED items start downloading when the policy allows it, except
                               // live streams and items that cannot be downloaded.
                               if (autoDownload && status == CacheItem.Status.QUEUED) {
                                   if (item.isDownloadable() && !item.type.isLiveStream()) {
                                       activity.audioCacheService.downloadFile(item.uri);
                                   }
                               }
                               else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                   if (!isCurrentPlaylist || !sameItem) {
                                       activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                       changed = true;
                                   }
                               }
                           }
                           // The current item's status follows the service: STREAMING or PLAYING
                           // while it plays, PAUSED when paused. A stopped service leaves the
                           // status untouched.
                           if (isCurrentPlaylist && sameItem) {
                               CacheItem.Status status;

                               if (activity.audioService.isPlaying()) {
                                   if (activity.audioService.isStreaming()) {
                                       status = CacheItem.Status.STREAMING;
                                   }
                                   else {
                                       status = CacheItem.Status.PLAYING;
                                   }
                               }
                               else if (activity.audioService.isPaused()) {
                                   status = CacheItem.Status.PAUSED;
                               }
                               else {
                                   continue;
                               }
                               activity.audioCacheService.setStatus(uri, status);
                               changed = true;
                           }
                       }
                   }
               }
               else {
                   // Without the service only the file checks run; play statuses and queued
                   // downloads are left alone.
                   int count = activity.playlist.size();
                   for (int i = 0; i < count; i++) {
                       if (isCancelled()) {
                           break;
                       }
                       AudioItem item = activity.playlist.getItem(i);

                       if (item != null) {
                           String uri = item.uri;

                           //
                           // Sync up info in cache with filesystem
                           //

                           if (activity.audioCacheService.hasItem(uri)) {
                               CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                               if (cacheItem.isLocal) {
                                   boolean localFileExists = false;

                                   if (keepCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                       File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));

                                       localFileExists = file.exists();
                                   }

                                   if (!localFileExists) {
                                       activity.audioCacheService.setFlag(uri, false);
                                       changed = true;
                                   }
                               }
                               else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                   boolean localFileExists = false;

                                   if (keepCache && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                       File file = new File(activity.audioCacheService.getFilePath(cacheItem.filePath));

                                       localFileExists = file.exists();
                                   }

                                   if (localFileExists) {
                                       activity.audioCacheService.setFlag(uri, true);
                                   }
                                   else {
                                       activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                   }
                                   changed = true;
                               }
                           }
                       }
                   }
               }
           }
           return changed;
        }
    }

    /**
     * Sets the current index, takes the song from the adapter, hands the service this playlist and
     * starts playback of that index. The playlist is set before startService, as noted inside, and
     * titleView is cleared so the next UI refresh rewrites the title. If the service is not bound
     * yet, the same intent is used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem song = listAdapter != null ? listAdapter.getItem(index) : null;

        if (song != null && audioService != null) {
            //
            // Set the Playlist in the Service before calling startService() so the
            // Service can act on the request right away.
            //
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());

            intent.putExtra("com.melsatec.top.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlaybackUi();
            }
        }
    }

    /**
     * Every 1000 ms while the service is playing, it updates the seek bar and the current-time
     * label, and it stops rescheduling itself once playback ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getCurrentPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            }
            else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Shows a progress view in place of the refresh icon, or remembers the request until
     * onCreateOptionsMenu supplies the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimationPending = false;
        }
        else {
            refreshAnimationPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred animation request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimationPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When this playlist is the
     * service's, it sets the seek range to the duration, fills the times and starts the progress
     * updater if playing. Otherwise it disables the bar, zeroes the times, shows the "no track"
     * placeholder and redraws the list.
     */
    private void bindPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view is uncached, nothing is shown yet,
                    // or the placeholder is shown, so a title already set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();

                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    String timeText = "";

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // For example, a duration of 185000 ms is formatted by TimeFormat, and -1
                    // shows "0:00".
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        timeText = TimeFormat.format(pos);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every bind. Only user drags seek the service, and
                // only while this playlist is active, but the time label follows the drag whenever
                // the service reference exists.
                seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible. Nothing happens if the label was never
     * looked up.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick shows or hides the current-time label according to blinkVisible and then flips it,
     * so the label blinks while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The time labels and the title view are looked up lazily and cached, so these setters work
     * before and after the views are first found.
     */
    private void setCurrentTimeText(String timeText) {
       if (currentTimeView == null) {
           currentTimeView = findViewById(R.id.time_current);
       }
       if (currentTimeView != null) {
           currentTimeView.setText(timeText);
       }
    }

    private void setTotalTimeText(String timeText) {
       if (totalTimeView == null) {
           totalTimeView = findViewById(R.id.time_total);
       }
       if (totalTimeView != null) {
           totalTimeView.setText(timeText);
       }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title survives recreation
        // and bindPlaybackUi can compare it with the placeholder.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes. Broadcasts are ignored unless this screen's
     * playlist is the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }
            if ("com.melsatec.top.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.melsatec.top.extra.STATE");
                intent.getIntExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the title and the pause button at once and resets the
                    // position, before the service actually starts playing.
                    case Preparing: //play queued
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing rebinds the whole UI, which sets the duration and starts the
                    // progress updater.
                    case Playing:
                        bindPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets position and time and clears the title unless the placeholder
                    // is shown. Every state change ends by redrawing the list so the row
                    // indicators match.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melsatec.top.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    return;
                }
                int seekTo = intent.getIntExtra("com.melsatec.top.extra.SEEK_POSITION", 0);

                seekBar.setProgress(seekTo);
                setCurrentTimeText(TimeFormat.format(seekTo));
            }
            else if ("com.melsatec.top.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.melsatec.top.extra.NOW_PLAYING_TEXT");

                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.melsatec.top.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melsatec.top.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMsg = intent.getStringExtra("com.melsatec.top.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.melsatec.top.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.melsatec.top.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager results. Loaded or expanded playlists replace the current one,
     * keeping the saved modes and the service's current track. A failed load falls back to
     * expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Carries the current track and playback state from the service's list over to the new
         * one, then hands the new list to the service. If the lists differ and are not the same
         * playlist, it returns without handing anything over. With no list in the service, the new
         * one is handed over directly.
         */
        private void syncPlaylist() {

            //
            // Carry the current track and playback state over from the
            // service's playlist, then hand the playlist to the service.
            //

            if (playlist != null &&
                audioService != null) {
                Playlist existing = audioService.getPlaylist();

                if (existing != null) {
                    Playlist.sync();

                    if (!existing.isEqualTo(playlist)) {
                        if (!existing.isSamePlaylist(playlist)) {
                            return;
                        }
                        // The service list's index is kept when its item matches the service's
                        // current item. Otherwise the current item is looked up in the new list,
                        // first as an item and then by URI. For example, a track at index 4 before
                        // the reload and at index 2 after it moves the current index to 2.
                        int currentNdx = existing.getCurrentIndex();

                        if (currentNdx == -1 || !AudioItem.sameTrack(existing.getItem(currentNdx), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();

                            if (currentItem != null) {
                                currentNdx = playlist.indexOf(currentItem);
                                if (currentNdx == -1) {
                                    currentNdx = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else {
                                currentNdx = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentNdx)) {
                            playlist.setCurrentIndex(currentNdx);
                        }
                    }
                    playlist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // shouldPlay is computed before the playlist is swapped, so it compares the service's
            // list with the old playlist. The new playlist then gets the saved modes, is synced,
            // shown, saved and, when allowed, handed to the service before the controls are
            // rebound.
            if ("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPl = Audio568906_PlaylistManager.getCurrentPlaylist();

                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without an explicit save, because the expand request
                // already asked the manager to save afterwards. The spinner stops even when no
                // playlist came back.
                boolean shouldPlay = audioService != null &&
                                     (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPl = Audio568906_PlaylistManager.getCurrentPlaylist();

                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist();
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.melsatec.top.Audio568906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melsatec.top.Audio568906.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only an expansion error changes the
                // UI, by stopping the spinner.
                String status = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);

                    switch (pStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

}
