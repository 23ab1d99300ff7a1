/*
 * Drives audio playback end to end through the two audio screens and the bound AudioService, with
 * MediaPlayer replaced by its shadow. Each test starts a screen, acts on it through the helpers at
 * the bottom (tap a row, click a control, drag the seek bar, advance the main looper), and then
 * checks both the service's state and the text and visibility the screen shows. Every helper that
 * acts ends with Host.settle(), so an assertion can follow it directly. The service bound in the
 * setup method is shared by the screens and by the test, which is how a click on a screen shows up
 * in service.isPlaying() and similar getters.
 */
package com.melsatec.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the screens and the bound AudioService. MediaPlayer's shadow decodes every source as a track of
 * one minute (the host's part, as a device would).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Length the shadow reports for every source, so the total time reads "1:00".
	 */
	private static final int MINUTE = 60_000;
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;

	@Before
	public void bind() {
		// A preparation delay of zero lets each track reach the playing state inside the same
		// settle, with no looper time needed.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MINUTE, 0));
		service = Host.bindAudioService();
	}

	@Test
	public void controlsOnAudio568906() {
		Activity screen = start(Audio568906.class, new Intent());
		tap(screen, 0);
		assertTrue(service.isPlaying());
		assertEquals("Morning Bell", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("1:00", text(screen, R.id.time_total));
		assertTrue(row(screen, 0).isActivated());
		assertFalse(row(screen, 1).isActivated());
		PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
		assertEquals(Audio568906.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(open).getSavedIntent().getBooleanExtra("fromNotification", false));

		// 2100 ms into the track is shown in whole seconds as m:ss, so it reads "0:02".
		idle(2100);
		assertEquals("0:02", text(screen, R.id.time_current));
		// Seek bar progress is in milliseconds, so 30 000 is shown as "0:30".
		seek(screen, 30_000);
		assertEquals("0:30", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, the current time blinks, so after 500 ms it is hidden.
		idle(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		// Resuming keeps the position set by the earlier seek and does not restart the track.
		assertTrue(service.getCurrentPosition() >= 30_000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.next);
		assertEquals("Evening Chime", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		// Checked through the service rather than the screen, so prev is seen to change the
		// service's current item and keep it playing.
		assertEquals("Morning Bell", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aPausedScreenBlinksOnlyWhileItIsShown() {
		// The same steps run on both screens, and the class name in each assertion shows which
		// screen failed.
		for (Class<? extends Activity> screenClass : List.of(Audio568906.class, Audio568918.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup();
			Host.settle();
			Activity screen = controller.get();
			tap(screen, 0);
			click(screen, R.id.pause);
			// With the screen stopped, the time must stay visible on each of three samples taken
			// 500 ms apart, so the blink only runs while the screen is shown.
			controller.pause().stop();
			View time = screen.findViewById(R.id.time_current);
			for (int i = 0; i < 3; i++) {
				idle(500);
				assertEquals(screenClass.getSimpleName(), View.VISIBLE, time.getVisibility());
			}
			controller.restart().resume();
			Host.settle();
			idle(500);
			int shown = time.getVisibility();
			idle(500);
			// After the screen comes back, two samples taken 500 ms apart must differ, which shows
			// the blink has started again.
			assertNotEquals(screenClass.getSimpleName(), shown, time.getVisibility());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void controlsOnAudio568918() {
		Activity screen = start(Audio568918.class, new Intent());
		tap(screen, 0);
		assertEquals("Intro", text(screen, R.id.track_title));
		assertEquals("1:00", text(screen, R.id.time_total));
		seek(screen, 45_000);
		assertEquals("0:45", text(screen, R.id.time_current));
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		click(screen, R.id.play);
		assertTrue(service.getCurrentPosition() >= 45_000);
		click(screen, R.id.next);
		assertTrue(service.isStopped()); // the last track, repeat off
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatAreSwitchedKeptAndFollowed() {
		Activity screen = start(Audio568906.class, new Intent());
		// The indicator moves the repeat mode from its default to ONE_TRACK. The menu items then
		// set the mode directly, and each change is written to the preferences under REPEAT_MODE.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// The shuffle mode is kept under PLAYLIST_MODE, in the same preferences file as the repeat
		// mode.
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

		tap(screen, 1);
		// Running 100 ms past the end of the one-minute track fires completion. With ONE_TRACK the
		// same track plays again even though shuffle is on.
		idle(MINUTE + 100);
		assertEquals("Evening Chime", text(screen, R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void completionFollowsRepeatAndShuffle() {
		Playlist playlist = playlist("a", "b", "c");
		service.setPlaylist(playlist);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Index 2 is the last of three tracks, so under ALL_TRACKS its completion wraps to item 0.
		play(2);
		idle(MINUTE + 100);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		idle(MINUTE + 100);
		assertSame(playlist.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// An index of -1 followed by shuffle() leaves the playlist to choose where the shuffled
		// order starts. play(-1) then asks the service to play whatever the playlist now holds as
		// its current item.
		playlist.setCurrentIndex(-1);
		playlist.shuffle();
		List<AudioItem> played = new ArrayList<>();
		play(-1);
		// Each completion must move to a track not yet played, and the service must stay in step
		// with the playlist. After three completions with repeat OFF, the service stops and has no
		// track.
		for (int i = 0; i < 3; i++) {
			assertSame(playlist.getCurrentItem(), service.getCurrentItem());
			assertFalse(played.contains(service.getCurrentItem()));
			played.add(service.getCurrentItem());
			idle(MINUTE + 100);
		}
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void optionsMenuStopsAndShares() {
		Activity screen = start(Audio568906.class, new Intent());
		tap(screen, 0);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Bell", share.getStringExtra(Intent.EXTRA_TEXT));
		// Stop resets the shown position to "0:00" and brings back the play button.
		shadowOf(screen).clickMenuItem(R.id.stop);
		Host.settle();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void autoPlayTrackPlaysOnceBound() {
		// The extra is acted on only after the screen has bound the service, so the track is
		// already playing when start returns.
		Activity screen = start(Audio568906.class, new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals("Evening Chime", text(screen, R.id.track_title));
	}

	@Test
	public void playIntentLoadsItsPlaylistThenPlays() throws Exception {
		String id = Audio568906.class.getName();
		Intent play = new Intent("com.melsatec.top.audio.action.PLAY", null, app, AudioService.class)
				.putExtra("com.melsatec.top.extra.TRACK_INDEX", 1)
				.putExtra("com.melsatec.top.extra.PLAYER_TYPE", 0)
				.putExtra("com.melsatec.top.extra.PLAYLIST_ID", id)
				.putExtra("com.melsatec.top.extra.PLAYLIST_MANAGER_PREFIX", Audio568906_PlaylistManager.getActionPrefix())
				.putExtra("com.melsatec.top.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio568906_PlaylistManager.createLoadIntent(app, "Audio568906_playlist.json"), 0));
		// The playlist with this id is not loaded yet, so the service asks for a load through the
		// pending intent instead of playing.
		service.onStartCommand(play, 0, 1);
		assertLoadRequested();
		Playlist other = playlist("x");
		// An expansion for a playlist with a different id ("test") is ignored, so no further
		// service start is queued.
		AudioService.onPlaylistExpanded(other);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		Playlist base = playlist();
		base.id = id;
		// An expansion for the matching id makes the service ask for the load again.
		AudioService.onPlaylistExpanded(base);
		shadowOf(Looper.getMainLooper()).idle();
		assertLoadRequested();

		Playlist loaded = playlist("a", "b");
		loaded.id = id;
		// The loaded playlist is delivered from a thread other than the main looper. The service
		// must still take it, select item 1 from the original intent and start playing.
		Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
		manager.start();
		manager.join();
		Host.settle();
		assertSame(loaded, service.getPlaylist());
		assertSame(loaded.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aSourceThatFailsIsReported() {
		// The shipped live stream's URL is only a key here: the shadow throws for it and never connects.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.melsatec.com:8000/live"), new IOException("no route"));
		// A preparation delay of 1000 ms keeps the next track in Preparing, so an error can be
		// raised before playback begins.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MINUTE, 1000));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the service creates is collected, so that the most recent one, the one
		// preparing the current track, can be sent an error.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Activity screen = start(Audio568906.class, new Intent());
		// Row 2 is the live stream, whose data source throws, so playback stops at once and the
		// title shows the failure.
		tap(screen, 2);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Top Radio.", text(screen, R.id.track_title));

		tap(screen, 0);
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		players.get(players.size() - 1).invokeErrorListener(1, -1004); // MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO
		Host.settle();
		assertTrue(service.isStopped());
		assertEquals("Unable to play Morning Bell.", text(screen, R.id.track_title));
	}

	private Activity start(Class<? extends Activity> screenClass, Intent intent) {
		// Only the intent's extras come from the caller, because setClass aims it at the screen
		// being built.
		Activity screen = Robolectric.buildActivity(screenClass, intent.setClass(app, screenClass)).setup().get();
		Host.settle();
		return screen;
	}

	private static void tap(Activity screen, int position) {
		assertTrue(row(screen, position).performClick());
		Host.settle();
	}

	/**
	 * The list is measured and laid out at a fixed size so that it creates its row views. Since
	 * the list is not scrolled, child index equals adapter position.
	 */
	private static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// Null if the position is beyond the rows that fit in the layout.
		return list.getChildAt(position);
	}

	private void play(int index) {
		// Starts the service with its own play action, as a row click does. An index of -1 plays
		// the playlist's current item.
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
				.putExtra("com.melsatec.top.extra.TRACK_INDEX", index));
		Host.settle();
	}

	private void assertLoadRequested() {
		// getNextStartedService removes the intent it returns from the shadow's queue, so each
		// call checks a new start request.
		assertEquals("com.melsatec.top.Audio568906.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());
	}

	// Tracks on files at a loopback URL; MediaPlayer's shadow never opens them.
	private static Playlist playlist(String... names) {
		Playlist playlist = new Playlist();
		playlist.id = "test";
		for (String name : names) {
			playlist.items.add(new AudioItem(name, "http://127.0.0.1:9/" + name, AudioItem.Type.REMOTE));
		}
		return playlist;
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.settle();
	}

	// Drags the seek bar: the screen's own listener gets the user's change.
	private static void seek(Activity screen, int millis) {
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the screen's listener directly with fromUser true, as a user drag would. The value
		// is treated as milliseconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		Host.settle();
	}

	private static void idle(long millis) {
		// Advances the main looper's clock, so timed work such as position updates, completion and
		// blinking runs in order up to that point.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.settle();
	}

	private SharedPreferences prefs() {
		// The preferences file where the screens store the repeat and shuffle modes.
		return app.getSharedPreferences("com.melsatec.top.AudioActivity", Context.MODE_PRIVATE);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
