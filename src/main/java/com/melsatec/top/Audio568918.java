/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView, drives a bound playback
 * service with play, pause, stop, previous and next intents, and mirrors the service's local
 * broadcasts into the seek bar, time labels, title and play/pause buttons. The playlist is either
 * built directly from resource arrays or obtained from a playlist manager service that loads,
 * expands and saves it, and is then reconciled with the playlist the service already holds.
 * Context menu actions set ringtones after a permission chain, share a track, manage cached
 * downloads or open a track-info dialog. Binding and receivers are set up in onStart and torn down
 * in onStop.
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
 * Implements the click listener for the transport buttons and the adapter's row-click and
 * context-menu callbacks, so taps on rows and controls all end up in this activity's methods.
 */
public class Audio568918 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so one reachability helper is shared by every instance; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentNavigation parentReachability = new AndromoActivity.ParentNavigation();
	private int toolbarColor;
	private String statusText;
	/**
	 * Obtained from the binder in onServiceConnected and set back to null in onDestroy. It can be
	 * null at any point before binding completes, which is why almost every method tests it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Filled only by cacheServiceConnection; while it is null the context-menu cache actions send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a background pass over the playlist does not outlive the
	 * visible activity.
	 */
	private PlaylistCacheTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and re-applied
	 * after layout in onPrepareDialog; showTrackInfo resets it to 0 for new content.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by fillTrackInfo or restored from the saved bundle, and
	 * onPrepareDialog shows one dialog section per non-empty string and hides the rest.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before showDialog(3), read when that dialog is
	 * prepared, and parcelled into the saved state so an interrupted lookup is repeated after
	 * recreation.
	 */
	AudioItem gettingTrackInfoItem;
	InfoLoadingTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by differsFromLastBad7Html; when they match,
	 * onPrepareDialog skips the ShoutcastInfoTask lookup and shows empty stream info at once.
	 * Saved to and restored from the instance bundle.
	 */
	volatile String lastBad7Html;
	private boolean playlistExpandable;
	/**
	 * Reset to false in onCreate; while true, the first service connection or refreshList starts
	 * track 0 if no explicit autoPlayTrack is waiting.
	 */
	private boolean pendingAutoPlay;
	private boolean retainedForConfigChange;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
	 * the deferred animation once refreshMenuItem is available.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private TrackInfoHelper trackInfoHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils, and the share paths pass it when
	 * building a default title.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which track a set-sound request is for while the user is away on a permission
	 * dialog or the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Tint colours for active and inactive controls; applyThemeColors replaces these starting
	 * values whenever it can resolve a colour.
	 */
	private int selectedColor = -536870913;
	private int unselectedColor = -536870913;
	/**
	 * serviceBound turns true only in the connection callback, while serviceBindRequested covers
	 * the gap after bindService is called; checking both in onStart prevents a second bind, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu offers and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it, such as track-info
	 * results, run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
	 * once, by either the service connection or refreshList, and then reset.
	 */
	private int autoPlayTrack = -1;
	/**
	 * On connect it stores the service, refreshes the controls, reconciles the two playlists and
	 * runs any pending auto-play; on disconnect it only clears the bound flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference, so the result can be null; every
			// later use below is guarded.
			Audio568918.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio568918.this.serviceBound = true;
			// Called before the playlists are reconciled, so the controls first reflect whatever
			// the service is already doing.
			Audio568918.this.refreshPlaybackUi();
			Audio568918.isDebug();
			if (Audio568918.this.audioService != null && Audio568918.this.isPlayingCurrentPlaylist()
					&& Audio568918.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio568918.this.beginTimeBlink();
			}

			// If the service already holds a non-empty playlist, the activity adopts it when
			// isSamePlaylist says it is this one, so its current index and playback state survive;
			// a different non-empty playlist is left alone. Only an empty or missing service
			// playlist is replaced by this activity's playlist.
			if (Audio568918.this.playlist != null && Audio568918.this.audioService != null) {
				Playlist servicePlaylist = Audio568918.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio568918.this.playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means the list rows and later shuffle or
						// repeat changes work on the same object the service plays from.
						Audio568918.this.playlist = servicePlaylist;
						Audio568918.this.audioService.startPosition = 0;
						Audio568918.this.audioService.setAutoResume(Audio568918.isCachingEnabled());
						Audio568918.isCachingEnabled();
						AudioListAdapter adapter = (AudioListAdapter) Audio568918.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio568918.this.audioService.setPlaylist(Audio568918.this.playlist);
					Audio568918.this.audioService.startPosition = 0;
					Audio568918.this.audioService.setAutoResume(Audio568918.isCachingEnabled());
				}

				Audio568918.isCachingEnabled();
				// An explicit autoPlayTrack wins over pendingAutoPlay, and the flags are cleared
				// once used so auto-play happens at most once per launch.
				if (Audio568918.this.autoPlayTrack >= 0) {
					Audio568918.this.playTrack(Audio568918.this.autoPlayTrack);
					Audio568918.this.autoPlayTrack = -1;
					Audio568918.this.pendingAutoPlay = false;
				} else if (Audio568918.this.pendingAutoPlay) {
					Audio568918.this.playTrack(0);
					Audio568918.this.pendingAutoPlay = false;
				}
			}

			Audio568918.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			Audio568918.this.serviceBound = false;
		}
	};
	/**
	 * On connect it switches the cache service to its data file and requests loading of this
	 * screen's cache file; on disconnect it also drops the track-info helper.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio568918.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio568918.this.cacheServiceBound = true;
			Audio568918.this.audioCacheService.switchFile("audio_cache.dat");
			Audio568918.this.audioCacheService.requestLoad("Audio568918_cache.dat");
			Audio568918.isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio568918.this.cacheServiceBound = false;
			Audio568918.this.trackInfoHelper = null;
			Audio568918.isCachingEnabled();
		}
	};
	// Toggles the elapsed-time label to make it blink while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is looked up lazily, so the blink does nothing until the time label
			// has been found.
			if (Audio568918.this.currentTimeView != null) {
				Audio568918.this.currentTimeView.setVisibility(Audio568918.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio568918.this.blinkVisible = !Audio568918.this.blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time, then reposts itself after 1000 ms while the service
	 * reports playing; once playback stops the loop ends until refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio568918.this.audioService != null) {
				if (Audio568918.this.seekBar != null) {
					int currentPosition = Audio568918.this.audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position; the label then shows "0:00"
					// rather than a formatted negative time.
					if (currentPosition != -1) {
						Audio568918.this.seekBar.setProgress(currentPosition);
						Audio568918.this.setCurrentTimeText(Audio568918.formatTime(currentPosition));
					} else {
						Audio568918.this.seekBar.setProgress(currentPosition);
						Audio568918.this.setCurrentTimeText("0:00");
					}

					if (Audio568918.this.audioService.isPlaying()) {
						Audio568918.this.seekBar.postDelayed(Audio568918.this.progressUpdater, 1000L);
					}
					return;
				}
				Audio568918.isDebug();
			}
		}
	};

	/**
	 * Builds the "listening to" share text for a track. With a title, whichever of artist, album
	 * and year exist are appended in brackets: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)". A shareable item then gets a space and its uri appended. Without a
	 * title the uri alone is used. An empty result is returned unformatted, so callers can test
	 * its length and substitute a default.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					}

					title = details + ")";
				}

				if (item.isShareable()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
	}

	/**
	 * Second step of the set-sound chain. It records the request, then, if external storage write
	 * permission is missing, either explains why in a dialog or asks the system directly; the
	 * answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex. With permission
	 * already granted it starts the service at once and clears the pending fields.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The same listener serves both buttons, so which tells them apart;
						// anything but the positive button drops the pending request.
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio568918.this.pendingPermissionRequest = -1;
								Audio568918.this.pendingTrackIndex = -1;
								return;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest is passed as the request code so
								// onRequestPermissionsResult can map it back to ringtone,
								// notification or alarm.
								ActivityCompat.requestPermissions(Audio568918.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio568918.this.pendingPermissionRequest);
								return;
							default:
								Audio568918.this.pendingPermissionRequest = -1;
								Audio568918.this.pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio568918.this.pendingPermissionRequest = -1;
						Audio568918.this.pendingTrackIndex = -1;
					}
				});
				// The pending fields stay set here until the dialog's buttons or cancel decide.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Request codes 1, 2 and 3 map to the three RingtoneManager types; any other code starts
		// nothing.
		switch (requestCode) {
			case 1:
				this.startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * the age limit. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver, which expands from resources in the second case.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.melsatec.top.Audio568918.PlaylistManager.action.LOAD", null, this, Audio568918_PlaylistManager.class);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568918_playlist.json");
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Fills the trackInfo fields from an item and optional stream info. Artist, album and year are
	 * set empty, so those dialog sections are hidden. The info object is compared by identity with
	 * ShoutcastInfo.empty(), so only a real lookup result produces the status block.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty current song title is appended after two line separators; a station
			// titled "Radio" playing "Tune" gets "Radio", a blank line, then "Tune".
			this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			// serverStatus 0 selects the offline text and any other value the online text,
			// followed by listener counts, peak, maximum and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(this.getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(separator)
					.append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}

		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Completion path for the info loaders. It clears the loading state, then posts to the
	 * main-thread handler, where progress dialog 3 is removed and track-info dialog 2 is shown
	 * with fresh content.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the progress dialog instead of only dismissing it, so
					// the next lookup builds a new one with a new cancel listener.
					Audio568918.this.removeDialog(3);
					Audio568918.this.fillTrackInfo(item, info);
					Audio568918.this.trackInfoScrollY = 0;
					Audio568918.this.showingTrackInfo = true;
					Audio568918.this.showDialog(2);
					Audio568918.this.differsFromLastBad7Html(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with selectedColor; SEQUENTIAL resets
	 * the drawable and uses unselectedColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.unselectedColor;
					break;
				case SHUFFLE:
					color = this.selectedColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, persists it under
	 * PLAYLIST_MODE as the enum name that getSavedShuffleMode reads back, and shows message if one
	 * is given. Menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when it is not identical to the local
			// playlist, which was already shuffled above; with no local playlist it is reshuffled
			// in any case.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isIdentical(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIcon(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode called right afterwards by
				// updateModeIcons or the menu sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Picks the repeat or repeat-one drawable and tints it; OFF ends with unselectedColor and the
	 * two repeating modes end with selectedColor applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView view = this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (mode) {
				case OFF:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.unselectedColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.selectedColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.selectedColor;
					break;
				default:
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode: service first, then the local playlist, the icon, the
	 * persisted REPEAT_MODE value and an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIcon(mode);
		SharedPreferences preferences = this.getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Both buttons share clickListener, so it must branch on which; the cancel listener covers
	 * back-press and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service is
	 * playing this activity's playlist. Buttons are found lazily and skipped if the layout lacks
	 * them.
	 */
	private void updatePlaybackButtons(boolean playing) {
		boolean showPause = playing && this.isPlayingCurrentPlaylist();

		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isProgressEnabled() {
		return true;
	}

	/**
	 * Needs the cache service to resolve fileName into a path; false for a null or empty name or
	 * while that service is not connected.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for a null url; otherwise true unless url equals the stored lastBad7Html, including
	 * when that field is still null.
	 */
	private boolean differsFromLastBad7Html(String url) {
		return url != null && !url.equals(this.lastBad7Html);
	}

	private static String formatTime(int millis) {
		return TimeFormat.format(millis);
	}

	/**
	 * First step of the set-sound chain when WRITE_SETTINGS is missing. Because this permission is
	 * granted on a system settings page, the positive button opens ACTION_MANAGE_WRITE_SETTINGS
	 * for this package with request code 50, and onActivityResult resumes the chain; other buttons
	 * or cancelling clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		this.pendingPermissionRequest = requestCode;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio568918.this.pendingPermissionRequest = -1;
						Audio568918.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melsatec.top"));
						Audio568918.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio568918.this.pendingPermissionRequest = -1;
						Audio568918.this.pendingTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio568918.this.pendingPermissionRequest = -1;
				Audio568918.this.pendingTrackIndex = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the service, keeping the track that is currently playing selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Callers assign the new playlist to this.playlist before calling, so the comparisons
		// below effectively check the service's playlist against the new one.
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// When the service's playlist is not equal to the new one, a different playlist
				// makes the method return without handing anything over, while the same playlist
				// gets its current index carried across.
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is kept when its item still matches the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item and then by uri. Example: service index -1 while playing a track found
					// at position 5 of the new list gives index 5; no match leaves the new list's
					// current index untouched.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state so the new list rows show the right playing or paused
				// marker.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Ignores null or empty text; the single Toast is created on first use and reused after that.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private static boolean isDebug() {
		return false;
	}

	/**
	 * Resolves the control colours and tints the player controls. -1 means derive the colour from
	 * the toolbar theme's primary colour; if no toolbar theme is found, selectedColor keeps its
	 * previous value. The unselected colour is the theme's secondary colour relative to
	 * selectedColor, or the same colour without a theme. Transport buttons and time labels get
	 * selectedColor, the shuffle and repeat indicators unselectedColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.themedContext(this, toolbarTheme));
				this.selectedColor = color;
			}
		} else {
			this.selectedColor = color;
		}

		this.unselectedColor = this.selectedColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.unselectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, toolbarTheme), this.selectedColor);
		}

		ImageView playView = this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.selectedColor);
		}

		TextView timeCurrent = this.findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.selectedColor);
		}

		ImageView prevView = this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = this.findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(this.selectedColor);
		}
	}

	/**
	 * Final step of the set-sound chain, run once permissions are in place. It checks in order:
	 * external storage mounted, a playlist, a valid index, not a live stream, and for ringtones a
	 * device with telephony; each failure shows a long toast and returns. Success hands the item,
	 * its folder and the sound type to SetRingtoneService.
	 */
	private void startSetSoundService(int trackIndex, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.melsatec.top.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.melsatec.top.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.melsatec.top.SetRingtoneService.RINGTONE_TYPE", soundType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the label up only once and skips the update if the layout has no such view.
	 */
	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Moves the local playlist's cursor first, then, only if the adapter has a row at index and
	 * the service is known, pushes the playlist to the service and sends a play intent carrying
	 * the index. titleView is cleared so refreshPlaybackUi re-finds it and takes the service's
	 * now-playing text. If not yet bound, the bind callback does the UI refresh instead.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			// Auto-resume is turned off so the service starts the chosen track rather than
			// resuming an earlier position.
			this.audioService.setAutoResume(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.melsatec.top.extra.TRACK_INDEX", index);
			this.startService(intent);
			this.titleView = null;
			if (!this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used in this activity are accepted; anything else
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * statusText is kept even when no view exists, because it is saved in the instance bundle and
	 * compared with the no-track text elsewhere.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from resource arrays through the playlist manager. A skeleton playlist
	 * carrying the saved shuffle and repeat modes and this class name as id is published with
	 * setLastPlaylist, then the EXPAND intent names the resource arrays and asks for the result to
	 * be saved. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.melsatec.top.Audio568918.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio568918_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio568918/playlist_1008868_874139_568918";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getSavedShuffleMode();
		expander.repeatMode = this.getSavedRepeatMode();
		expander.playlistId = this.getClass().getName();
		Audio568918_PlaylistManager.setLastPlaylist(expander.build());
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568918_track_files);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568918_track_titles);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568918_track_descriptions);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568918_track_types);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568918_playlist.json");
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call or hands it the current playlist, restores the saved
	 * scroll position, then handles auto-play. Auto-play only starts a track when the service is
	 * stopped, or paused on a different playlist; a paused session of this playlist is left to
	 * resume. Once the service is known, autoPlayTrack and pendingAutoPlay are cleared after one
	 * attempt whether or not a track started.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio568918));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// getPreferences is the activity's own preferences file, separate from getPrefs;
		// "listIndex" there is written by savePlaybackState.
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.pendingAutoPlay) {
					// With neither kind of auto-play pending there is nothing to clear.
					return;
				}
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrack(0);
				}
			}
			this.pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, as opposed to the activity
	 * preferences used for list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.melsatec.top.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws on a stored name that is not
	 * a RepeatMode. The playlist and service fallbacks are used only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.RepeatMode mode;
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences preferences = this.getPrefs();
		Playlist.ShuffleMode mode;
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the first fully visible row (0 if none is fully visible) and, with a playlist, its
	 * playback state name and current index. Runs on pause and before a refresh so the list can be
	 * scrolled back later.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and its playlist is this activity's playlist by
	 * isSamePlaylist; most UI updates and every playback broadcast are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * WRITE_SETTINGS became a special permission at API 23; earlier versions grant it at install,
	 * so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device without telephony reports PHONE_TYPE_NONE and is not treated as a phone; a missing
	 * TelephonyManager is counted as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item for a progress layout, or remembers the request if the menu has not
	 * been created yet.
	 */
	private void startRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.refreshAnimationPending = false;
		} else {
			this.refreshAnimationPending = true;
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = this.findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTimeText("0:00");
	}

	/**
	 * Restores the refresh icon and clears any deferred request, so a spinner asked for before the
	 * menu existed will not appear later.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}

		this.refreshAnimationPending = false;
	}

	/**
	 * Rebuilds the player controls from the service. When the service plays this playlist and has
	 * a track, the bar's max becomes the duration, the position and both time labels are set, and
	 * the progress loop is started if playing; the title is replaced only if missing or showing
	 * the no-track text. Otherwise the bar is disabled, both labels read "0:00", the no-track
	 * title is shown and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getCurrentPosition();
					String positionText;
					if (position != -1) {
						this.seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					} else {
						this.seekBar.setProgress(0);
						positionText = "0:00";
					}

					this.setCurrentTimeText(positionText);
					int duration = this.audioService.getDuration();
					this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// Seeks only for user drags and only while this playlist is still the current one;
				// the label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio568918.this.audioService != null) {
							if (Audio568918.this.isPlayingCurrentPlaylist()) {
								Audio568918.this.audioService.seekTo(progress);
							}

							Audio568918.this.setCurrentTimeText(Audio568918.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlaybackButtons(this.audioService.isPlaying());
				return;
			}

			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlaybackButtons(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopTimeBlink();
			// The list is redrawn so no row keeps a playing marker.
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist itself is handed to the manager through setLastPlaylist; the SAVE intent only
	 * names the file to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melsatec.top.Audio568918.PlaylistManager.action.SAVE", null, this, Audio568918_PlaylistManager.class);
		intent.putExtra("com.melsatec.top.PlaylistManager.extra.FILENAME", "Audio568918_playlist.json");
		Audio568918_PlaylistManager.setLastPlaylist(this.playlist);
		this.startService(intent);
	}

	private void beginTimeBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Besides stopping the timer, the label is forced visible, since the timer may stop in its
	 * hidden phase.
	 */
	private void stopTimeBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The icons follow the saved modes, not the playlist fields.
	 */
	private void updateModeIcons() {
		this.updateShuffleIcon(this.getSavedShuffleMode());
		this.updateRepeatIcon(this.getSavedRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected decodes. The
	 * ringtone entry appears only on devices with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.canSetRingtone && this.isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.canSetNotification) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.canSetAlarm) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio568918_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. The permission is checked again with
	 * canWriteSettings rather than trusting resultCode; if granted and a request is pending, the
	 * chain moves on to the storage step, e.g. a pending alarm for track 4 continues as
	 * setSoundWithPermission(3, 4). Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes the playlist and starts the current index (0 without a playlist). Previous and
	 * next go to the service when it plays this playlist; otherwise only the local cursor moves
	 * and the list is redrawn. The shuffle button toggles between the two modes, and the repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.melsatec.top.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getSavedRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track position set up in
	 * onCreateItemContextMenu. Groups 1 to 3 run the set-sound permission chain, starting with the
	 * write-settings page when that permission is missing. Group 4 shares the track, groups 11 to
	 * 19 handle downloads and playback of a row, and group 6 opens the info lookup. Unknown groups
	 * and an item id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				boolean changed = false;
				// Leaving this switch without returning ends in "handled".
				groups:
				switch (groupId) {
					case 1:
						if (this.canSetRingtone) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.canSetNotification) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.canSetAlarm) {
							if (this.canWriteSettings()) {
								this.setSoundWithPermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.canShare) {
							if (this.playlist != null) {
								AudioItem track = this.playlist.getItem(itemId);
								if (track != null) {
									String description = this.describeItem(track);
									// An empty description, as for an item with neither title nor
									// uri, is replaced by a default "listening to" text built from
									// the app title.
									String text = description.length() == 0
											? this.getString(R.string.listening_to, AppUtils.getDefaultTitle(this, this.accentColor)) : description;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								this.startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem track = this.playlist.getItem(itemId);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										// Each PendingIntent gets its own request code from
										// RequestCodes.next, since PendingIntents with equal
										// intents and request codes are shared and would otherwise
										// replace each other's extras.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String title = track.title;
										Intent playIntent = new Intent("com.melsatec.top.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.melsatec.top.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_ID", currentPlaylist.id);
										}

										playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_MANAGER_PREFIX", Audio568918_PlaylistManager.getPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("com.melsatec.top.extra.TITLE", title);
										}

										// The play intent also carries a pending intent that loads
										// this screen's playlist file, created with a further
										// request code of its own.
										Intent loadIntent = Audio568918_PlaylistManager.createLoadIntent(this, "Audio568918_playlist.json");
										playIntent.putExtra("com.melsatec.top.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										// This pending intent is passed to the cache service with
										// the download request, marked for autoplay, and starts
										// the play action with the track index and playlist id.
										PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (autoplayIntent != null) {
											if (this.audioCacheService != null) {
												this.audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
												// These plain breaks leave only the inner switch, so
												// they fall through to the analytics calls and
												// return true; break groups skips those calls.
												break;
											}
											Intent downloadIntent = new Intent("com.melsatec.top.AudioCache.action.DOWNLOAD", null,
													this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.melsatec.top.extra.FROM_URI", track.uri);
											downloadIntent.putExtra("com.melsatec.top.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.melsatec.top.extra.AUTOPLAY_INTENT", autoplayIntent);
											this.startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							case 12:
								if (this.playlist != null) {
									AudioItem track = this.playlist.getItem(itemId);
									if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.downloadFile(track.uri);
											return true;
										}
										Intent downloadIntent = new Intent("com.melsatec.top.AudioCache.action.DOWNLOAD", null,
												this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.melsatec.top.extra.FROM_URI", track.uri);
										downloadIntent.putExtra("com.melsatec.top.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem track = this.playlist.getItem(itemId);
									if (track != null) {
										this.audioCacheService.cancelDownload(track.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								// Groups 14 and 15 both start the selected track.
								this.playTrack(itemId);
								break;
							case 16:
								// Pause (16) and stop (17) apply only when the service plays this
								// playlist and the row is its current track.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
									this.audioService.startPosition = 0;
									this.audioService.setAutoResume(false);
									Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
									this.startService(pauseIntent);
									return true;
								}
								break groups;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
									this.audioService.startPosition = 0;
									this.audioService.setAutoResume(false);
									Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
									this.startService(stopIntent);
									return true;
								}
								break groups;
							// Resets the saved progress of a track to the start; for the current
							// track the service is also seeked to 0. The list is redrawn only when
							// something changed.
							case 18:
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
										this.audioService.startPosition = 0;
										this.audioService.setAutoResume(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
										}
										changed = true;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.playlist.getItemUri(itemId), 0);
										changed = true;
									}

									if (changed) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								if (this.playlist != null) {
									AudioItem track = this.playlist.getItem(itemId);
									if (track != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.deleteCachedFile(track.uri);
											return true;
										}
										Intent deleteIntent = new Intent("com.melsatec.top.AudioCache.action.DELETE", null,
												this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.melsatec.top.extra.FROM_URI", track.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
				}
			} else if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(itemId);
				if (track != null) {
					track.type.isLiveStream();
					this.gettingTrackInfoItem = track;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls, wires listeners, restores saved state, then obtains the playlist. If
	 * the manager is idle, an expandable playlist is loaded through it, and a plain one is built
	 * straight from the resource arrays and shown. If the manager is busy, the result will arrive
	 * by broadcast; only the expandable flag is recomputed on a fresh start and the spinner shown
	 * while expanding.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio568918_activity_title);
		ViewStub stub = this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated controls with the id declared in their own layout instead
			// of replacing it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBad7Html = bundle.getString("LastBad7Html");
			this.gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) {
				// An info lookup that was still running counts as restoring track info, which
				// changes the age limit passed to loadPlaylist below.
				restoringTrackInfo = true;
			}

			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.refreshAnimationPending = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.pendingAutoPlay = false;
		if (!Audio568918_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio568918_track_types, R.array.Audio568918_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A day is passed as the age limit on a normal start; 0 is passed while a
				// track-info dialog is shown or being restored.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio568918/playlist_1008868_874139_568918";
				Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio568918_track_files,
						R.array.Audio568918_track_titles, R.array.Audio568918_track_descriptions, R.array.Audio568918_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = this.getSavedShuffleMode();
				filled.repeatMode = this.getSavedRepeatMode();
				filled.playlistId = this.getClass().getName();
				this.playlist = filled.build();
				this.refreshList();
			}
		} else {
			if (bundle == null) {
				// On a fresh start both flags get the same value; after recreation they came from
				// the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio568918_track_types,
						R.array.Audio568918_track_files);
			}

			if (Audio568918_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
		// Records the starting display rotation in lastRotation.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: 2 is the track-info dialog, whose view is kept in trackInfoView for
	 * onPrepareDialog to fill; 3 is the indeterminate progress shown during a lookup. Closing
	 * dialog 2 either way clears showingTrackInfo, and cancelling 3 cancels any running task and
	 * discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								Audio568918.this.showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio568918.this.showingTrackInfo = false;
							}
						}).create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio568918.this.trackInfoTask != null) {
							Audio568918.this.trackInfoTask.cancel(true);
							Audio568918.this.trackInfoTask = null;
							Audio568918.this.gettingTrackInfoItem = null;
							Audio568918.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is forced into the toolbar when enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem itemMenuShare = menu.findItem(R.id.share);
			if (itemMenuShare != null) {
				itemMenuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemMenuShare != null) {
					itemMenuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemMenuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimationPending) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles toolbar and overflow items. Shuffle choices set the mode but report unhandled, so
	 * the superclass also sees them. Sharing prefers the service's now-playing text plus a
	 * shareable uri, then the local current item's description, then a default title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, since refreshList scrolls back to the stored
				// "listIndex" once the expanded playlist arrives.
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareable()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeItem(this.playlist.getCurrentItem());
				}

				String shareText = text.length() == 0
						? this.getString(R.string.listening_to, AppUtils.getDefaultTitle(this, this.accentColor)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Saves list position and player state each time the screen loses focus; the retained flag is
	 * cleared here and set only by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaybackState();
		this.retainedForConfigChange = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the sections from the
	 * trackInfo fields, hiding any whose text is empty. For dialog 3 it starts the lookup for
	 * gettingTrackInfoItem: a live stream gets a ShoutcastInfoTask unless its uri equals
	 * lastBad7Html, an asset gets an AssetInfoTask on its file descriptor, and anything else a
	 * RemoteInfoTask. Results reach showTrackInfo through the listeners.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out the new
							// description text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio568918.this.trackInfoScrollY);
								}
							});
						}
						// The scroll restore is only reached when the description section is
						// shown.
						return;
					}
				} else {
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
			}
		} else if (id == 3) {
			AudioItem item = this.gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.differsFromLastBad7Html(item.uri)) {
						this.gettingTrackInfoItem = item;
						ItemLoadListener listener = new ItemLoadListener(this, item);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}

				this.gettingTrackInfoItem = item;
				TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					this.trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = this.playlist.folder;
						// Asset paths are relative to the playlist folder when one is set: folder
						// "music" and uri "a.mp3" open "music/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						this.gettingTrackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new TrackInfoReadyRunnable(this, item));
						}
						return;
					}
				}

				RemoteInfoTask task = new RemoteInfoTask(listener);
				this.trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Without an item to look up, an error runnable is posted.
			if (this.handler != null) {
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getSavedRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Last step of the storage permission request. Codes 1 to 3 start the matching sound type for
	 * pendingTrackIndex if the first result is granted; an empty result array counts as denied.
	 * The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetSoundService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * When coming back to an expandable playlist, the manager's stored status decides: EXPANDED
	 * expands from resources again, SAVED reloads the saved file with a one-day limit, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio568918_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog view only while track info is showing;
	 * otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.gettingTrackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}

		bundle.putString("LastBad7Html", this.lastBad7Html);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimationPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the playback service with a START action unless a bind is already up or pending,
	 * then registers the playback, set-ringtone and playlist-manager receivers with the local
	 * broadcast manager. The null checks keep each registration single until onStop removes it.
	 * The final refresh shows the current state before the bind callback arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.melsatec.top.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.broadcast.STATE_CHANGED");
			filter.addAction("com.melsatec.top.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melsatec.top.broadcast.POSITION_CHANGED");
			filter.addAction("com.melsatec.top.broadcast.TRACK_CHANGED");
			filter.addAction("com.melsatec.top.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melsatec.top.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melsatec.top.Audio568918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.refreshPlaybackUi();
	}

	/**
	 * Mirror of onStart. An expandable playlist is saved unless a save is already running, the
	 * cache task is cancelled, the service is unbound if bound or pending, and all three receivers
	 * are removed. Cached views are dropped so the next refresh looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio568918_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
		this.stopTimeBlink();
	}

	/**
	 * -1 means no swatch, in which case the background is left alone; the text colour is passed
	 * on, where -1 again means fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout layout = this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melsatec.top.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melsatec.top.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED adopt the manager's last playlist
	 * with the saved modes, reconcile it with the service and redraw the list and icons; LOADED
	 * also saves it and refreshes the player controls. NOT_LOADED falls back to expanding from
	 * resources, and an ERROR with ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean loaded = "com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			// The playlist is pushed to the service afterwards only when the service is known and
			// holds no playlist or this same one; a service playing another playlist keeps it.
			if (loaded) {
				if (Audio568918.this.audioService == null
						|| Audio568918.this.audioService.getPlaylist() != null
						&& !Audio568918.this.audioService.getPlaylist().isSamePlaylist(Audio568918.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio568918.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio568918.this.getSavedShuffleMode();
				Playlist loadedPlaylist = Audio568918_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null) {
					Audio568918.this.playlist = loadedPlaylist;
					Audio568918.this.playlist.repeatMode = repeatMode;
					Audio568918.this.playlist.shuffleMode = shuffleMode;
					Audio568918.this.syncServicePlaylist(Audio568918.this.playlist);
					Audio568918.this.refreshList();
					Audio568918.this.updateModeIcons();
					Audio568918.this.savePlaylist();
					if (updateService) {
						Audio568918.this.audioService.setPlaylist(Audio568918.this.playlist);
						Audio568918.this.audioService.startPosition = 0;
					}

					Audio568918.isProgressEnabled();
					Audio568918.this.refreshPlaybackUi();
					Audio568918.isDebug();
					if (Audio568918.this.audioService != null && Audio568918.this.isPlayingCurrentPlaylist()
							&& Audio568918.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						Audio568918.this.beginTimeBlink();
					}

					Audio568918.isCachingEnabled();
				}
				return;
			}

			if ("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio568918.this.expandPlaylist();
				return;
			}

			if ("com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio568918.this.audioService == null
						|| Audio568918.this.audioService.getPlaylist() != null
						&& !Audio568918.this.audioService.getPlaylist().isSamePlaylist(Audio568918.this.playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = Audio568918.this.getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio568918.this.getSavedShuffleMode();
				Playlist expandedPlaylist = Audio568918_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					Audio568918.this.playlist = expandedPlaylist;
					Audio568918.this.playlist.repeatMode = repeatMode;
					Audio568918.this.playlist.shuffleMode = shuffleMode;
					Audio568918.this.syncServicePlaylist(Audio568918.this.playlist);
					Audio568918.this.refreshList();
					Audio568918.this.updateModeIcons();
					if (updateService) {
						Audio568918.this.audioService.setPlaylist(Audio568918.this.playlist);
						Audio568918.this.audioService.startPosition = 0;
					}

					Audio568918.isCachingEnabled();
				}

				// The spinner stops even when the manager returned no playlist.
				Audio568918.this.stopRefreshAnimation();
				return;
			}

			if (!"com.melsatec.top.Audio568918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.melsatec.top.Audio568918.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio568918.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Audio568918.isCachingEnabled();
		}
	}

	/**
	 * Receives playback broadcasts and ignores all of them unless the service is playing this
	 * activity's playlist. State changes update buttons, seek bar, title and blink and then redraw
	 * the list; position changes move the seek bar; now-playing text changes replace the title;
	 * ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio568918.this.isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.melsatec.top.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melsatec.top.extra.STATE");
				intent.getIntExtra("com.melsatec.top.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (Audio568918.this.audioService != null) {
							Audio568918.this.setTrackTitle(Audio568918.this.audioService.getNowPlayingText());
						}

						Audio568918.this.updatePlaybackButtons(true);
						Audio568918.this.stopTimeBlink();
						if (Audio568918.this.seekBar != null) {
							Audio568918.this.seekBar.setProgress(0);
						}

						Audio568918.this.setCurrentTimeText("0:00");
						break;
					case Stopped:
						Audio568918.this.resetSeekBar();
						Audio568918.this.updatePlaybackButtons(false);
						Audio568918.this.stopTimeBlink();
						if (Audio568918.this.statusText != null
								&& !Audio568918.this.statusText.equals(Audio568918.this.getString(R.string.no_track))) {
							Audio568918.this.setTrackTitle("");
						}
						break;
					// Playing refreshes everything from the service, which also restarts the
					// once-a-second progress loop.
					case Playing:
						Audio568918.isProgressEnabled();
						Audio568918.this.refreshPlaybackUi();
						Audio568918.this.updatePlaybackButtons(true);
						Audio568918.this.stopTimeBlink();
						break;
					// Paused starts the blinking time label; Preparing, Stopped and Playing stop
					// it.
					case Paused:
						Audio568918.this.updatePlaybackButtons(false);
						Audio568918.this.beginTimeBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = Audio568918.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.melsatec.top.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio568918.this.seekBar != null) {
					int position = intent.getIntExtra("com.melsatec.top.extra.SEEK_POSITION", 0);
					Audio568918.this.seekBar.setProgress(position);
					Audio568918.this.setCurrentTimeText(Audio568918.formatTime(position));
					return;
				}
				Audio568918.isDebug();
				return;
			}

			if ("com.melsatec.top.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio568918.isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.melsatec.top.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track text. Non-empty text is blanked while the
				// service is stopped and the current title is something other than the no-track
				// text.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio568918.this.audioService != null && Audio568918.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& Audio568918.this.statusText != null
							&& !Audio568918.this.statusText.equals(Audio568918.this.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				} else {
					nowPlaying = Audio568918.this.getString(R.string.no_track);
				}

				Audio568918.this.setTrackTitle(nowPlaying);
				return;
			}

			if (!"com.melsatec.top.broadcast.TRACK_CHANGED".equals(action)
					&& "com.melsatec.top.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.melsatec.top.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio568918.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache status of every playlist track in line with the files on disk and the player state.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Set before execute; doInBackground reads the activity's playlist and services through it
		 * from a worker thread.
		 */
		Audio568918 activity;

		/**
		 * With a playback service known, each track's cache entry is checked against the disk and
		 * the player; without one only the disk checks run. It returns whether any entry changed
		 * and stops early when cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = this.activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && this.activity.audioCacheService != null) {
				boolean cacheUsable = CachePolicy.canUseCache();
				boolean downloadAllowed = CachePolicy.canDownload();
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// For another playlist the empty item stands in for the current one, so a
					// track counts as current only when isSameAs matches it.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrentTrack = track.isSameAs(currentItem);
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem entry = this.activity.audioCacheService.getCacheItem(uri);
								// A local entry whose file is missing, or whose cache may not be
								// used, loses its flag.
								if (entry.isLocal) {
									if (!(cacheUsable && this.activity.isCachedFileAvailable(entry.filePath))) {
										this.activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (entry.status == CacheItem.Status.DOWNLOADED) {
									if (cacheUsable && this.activity.isCachedFileAvailable(entry.filePath)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}

								CacheItem.Status status = entry.status;
								// Queued downloads are started when downloading is allowed; a
								// PLAYING or STREAMING status left on a track that is not the
								// service's current one becomes STOPPED.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(track.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged in any other
							// state.
							if (isCurrentPlaylist && isCurrentTrack) {
								CacheItem.Status newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = this.activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = this.activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (this.activity.audioCacheService.hasItem(uri)) {
								CacheItem entry = this.activity.audioCacheService.getCacheItem(uri);
								if (entry.isLocal) {
									if (cacheUsable && this.activity.isCachedFileAvailable(entry.filePath)) {
										continue;
									}
									this.activity.audioCacheService.setFlag(uri, false);
								} else {
									if (entry.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && this.activity.isCachedFileAvailable(entry.filePath)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread and redraws the list only when the pass was not cancelled and
		 * changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
