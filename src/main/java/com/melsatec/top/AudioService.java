/*
 * Plays the current track of a Playlist through one MediaPlayer at a time, driven by intents
 * carrying the play, pause, stop, previous and next actions. A play intent naming a playlist other
 * than the one held is parked in pendingPlay, and the PendingIntent it carries is fired. The
 * playlist manager then calls onPlaylistLoaded or onPlaylistExpanded, which move to the main
 * thread through the running service's handler. Each load releases the old player, prepares a new
 * one asynchronously and broadcasts the track change; onPrepared seeks to startPosition and starts
 * playing. Every state change goes through setState, which copies it into the playlist, moves the
 * service in or out of the foreground and broadcasts STATE_CHANGED locally.
 */
package com.melsatec.top;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a screen's playlist. The screens bind it to read its state and start it with the play, pause,
 * stop, previous and next actions; it tells them what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared. Only Playing and Paused count as
	 * prepared.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.melsatec.top.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;
	// The running service, for the playlist managers' hooks.
	private static volatile WeakReference<AudioService> running = new WeakReference<>(null);

	/** Where the next track starts, in milliseconds. */
	int startPosition;
	private Playlist playlist;
	private boolean autoResume;
	// The track that auto-resume stopped at startPosition.
	private AudioItem stoppedItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Non-null whenever the state is Playing or Paused, because only stop() and fail() release it
	 * without loading a new one, and both set Stopped.
	 */
	private MediaPlayer player;
	/**
	 * Cleared by release(). After a stop or a failure, hasTrack() is false and the notification
	 * title falls back to no_track.
	 */
	private AudioItem currentItem;
	// A play request whose playlist its playlist manager is loading.
	private Intent pendingPlay;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		// Publishes this instance for the static playlist hooks. The reference is weak so a
		// destroyed service can still be collected.
		running = new WeakReference<>(this);
		// Notification channels exist from Android O on. The channel is created before the first
		// startForeground uses CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// With no id, the play runs within the held playlist. A new id, or no playlist yet,
			// parks the intent and overwrites any request parked earlier.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlay = intent;
				requestPlaylist();
			} else {
				// TRACK_INDEX defaults to -1, which play() turns into a move to the next track in
				// play order.
				play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
			}
		} else if (getPauseAction().equals(action)) {
			// Pausing acts only while Playing; a pause that arrives during Preparing is ignored.
			if (isPlaying()) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
			}
			// With no playlist, playCurrent loads null, which stops playback.
			playCurrent();
		} else if (getNextAction().equals(action)) {
			next(Playlist.Advance.MANUAL);
		}
		// After the system kills the service, it is not recreated for this request.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition is set only by stop() under auto-resume. It is reset here so the next
		// track starts from 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// COMPLETED lets repeat-one replay the same track. With repeat off, moving past the last
		// track leaves no current item, and playCurrent then stops.
		next(Playlist.Advance.COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition()));
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a stopped track starts again where it was stopped. */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	String getPlayAction() {
		return "com.melsatec.top.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.melsatec.top.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.melsatec.top.audio.action.STOP";
	}

	String getPreviousAction() {
		return "com.melsatec.top.audio.action.PREVIOUS";
	}

	String getNextAction() {
		return "com.melsatec.top.audio.action.NEXT";
	}

	void seekTo(int millis) {
		// Ignored while Preparing or Stopped. The new position arrives through onSeekComplete.
		if (isPrepared()) {
			player.seekTo(millis);
		}
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isStreaming() {
		// True for every type except ASSET: REMOTE, STREAM and FEED.
		return currentItem != null && !currentItem.isAsset();
	}

	String getNowPlayingText() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Called by a playlist manager's thread when it has loaded a playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
		onPlaylistReady(playlist, true);
	}

	/** Called by a playlist manager's thread when it has rebuilt a playlist (before it saves it). */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistReady(playlist, false);
	}

	// On the main thread: plays the waiting request once its playlist is loaded, or asks for it again once rebuilt.
	private static void onPlaylistReady(final Playlist ready, final boolean loaded) {
		// If no service is running, the callback is dropped.
		final AudioService service = running.get();
		if (service == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = service.pendingPlay;
				// A callback is ignored when nothing is parked or the parked intent names another
				// playlist. A parked intent always has a PLAYLIST_ID, because one is parked only
				// when that id is set.
				if (intent == null || ready == null || !intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID").equals(ready.id)) {
					return;
				}
				// A loaded playlist replaces the held one and plays the parked index. A rebuilt
				// one fires the load intent again and keeps waiting.
				if (loaded) {
					service.pendingPlay = null;
					service.playlist = ready;
					service.play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
				} else {
					service.requestPlaylist();
				}
			}
		});
	}

	private void requestPlaylist() {
		try {
			((PendingIntent) pendingPlay.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT")).send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent discards the parked request, so that play never happens.
			pendingPlay = null;
		}
	}

	// Plays a track of the playlist; without a valid index, the first one in play order. Resumes a paused track.
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// Index 3 in a five-track list makes track 3 current. For index -1 with no current track,
		// next() looks up -1, finds position -1 + 1 = 0 and moves to the first track in play
		// order.
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else {
			playlist.next(Playlist.Advance.MANUAL);
		}
		AudioItem item = playlist.getCurrentItem();
		// A different track, or any track while Stopped, is loaded afresh. The same track resumes
		// when Paused and is left alone while Playing or Preparing.
		if (isStopped() || !AudioItem.sameTrack(item, currentItem)) {
			load(item);
		} else if (isPaused()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void next(Playlist.Advance advance) {
		if (playlist != null) {
			playlist.next(advance);
		}
		playCurrent();
	}

	private void playCurrent() {
		load(playlist != null ? playlist.getCurrentItem() : null);
	}

	private void load(AudioItem item) {
		if (item == null) {
			stop();
			return;
		}
		// Releasing first stops the old player's callbacks and clears currentItem before the new
		// track is set.
		release();
		// startPosition survives only when the track that auto-resume stopped is loaded again. Any
		// other track starts at 0.
		if (!AudioItem.sameTrack(item, stoppedItem)) {
			startPosition = 0;
		}
		currentItem = item;
		player = new MediaPlayer();
		// A partial wake lock keeps the CPU running while the player is active.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		// These broadcasts go out before the data source is set, so the screens see the track
		// change even if loading then fails.
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
		try {
			if (item.isAsset()) {
				// Assets sit under the playlist's folder when it has one: folder "songs" and uri
				// "a.mp3" open "songs/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
				try {
					// The offset and length pick the track out of the asset file. MediaPlayer lets
					// the caller close the descriptor once setDataSource returns.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// onPrepared or onError follows later, on the player's callback thread.
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException | IllegalArgumentException e) {
			// A bad uri or an unreadable asset fails the track at once.
			fail();
		}
	}

	private void stop() {
		// Only a prepared player has a position worth keeping. It is remembered together with the
		// track, so loading that same track again resumes there.
		if (autoResume && isPrepared()) {
			startPosition = player.getCurrentPosition();
			stoppedItem = currentItem;
		}
		release();
		setState(PlaybackState.Stopped);
	}

	// Gives up the current track and tells the screens that it cannot be played.
	private void fail() {
		// The message is built before stop(), because release() clears currentItem. Both callers,
		// load and onError, run while currentItem is set.
		String message = getString(R.string.error_unable_to_play, currentItem.title);
		stop();
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
	}

	private boolean isPrepared() {
		// A Preparing player cannot report its position or duration, or seek, until onPrepared.
		return isPlaying() || isPaused();
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Playing) {
			// Playing goes to the foreground with the notification. Paused and Preparing leave the
			// foreground but keep the notification, and Stopped removes it.
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	// The now-playing notification; a tap opens the screen of the playing playlist (its id is the screen's class name).
	private Notification buildNotification() {
		Intent screen = new Intent().putExtra("fromNotification", true);
		if (playlist != null) {
			screen.setClassName(this, playlist.id);
		}
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
				.setOngoing(true)
				.build();
	}

	private void send(Intent intent) {
		// Local broadcasts stay within the app. CATEGORY_DEFAULT is added to every intent so that
		// receivers filtering on it match.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
