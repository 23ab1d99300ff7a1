/*
 * Exercises the playlist managers, services that save, load and expand playlists when they receive
 * actions built from each manager's prefix. The managers report their results as local broadcasts.
 * listen() records these in heard, keeping only the last segment of each action name plus any
 * status, so a test can compare the whole sequence as a list of strings. The tests drive the
 * managers in two ways: by opening a screen whose playlist is expanded from a served feed, or by
 * starting a manager directly with intents built by intent() and expand(). Feeds are served on
 * Host.web(), and every context a test creates is removed in a finally block so later tests do not
 * inherit it.
 */
package com.melsatec.top;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.melsatec.top.Playlist.PlaylistExpander;
import com.melsatec.top.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extra names shared by the three managers all start with this prefix.
	 */
	private static final String EXTRA = "com.melsatec.top.PlaylistManager.extra.";
	/**
	 * Maximum age of a saved playlist that a LOAD will accept, given in milliseconds as a long.
	 */
	private static final String MAX_AGE = EXTRA + "MAX_AGE_MILLISECS";
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in the order they arrived, for example "PLAYLIST_NOT_LOADED NOT_FOUND".
	 */
	private final List<String> heard = new ArrayList<>();

	@Test
	public void expandableScreenExpandsAndSavesThenLoadsAndRefreshes() {
		AtomicInteger reads = PlaylistTest.serve("/feed.xml", PlaylistTest.FEED);
		try {
			Host.bindAudioService();
			listen(Audio568918_PlaylistManager.getPrefix());
			ActivityController<Audio568918> first = Robolectric.buildActivity(Audio568918.class).setup();
			Host.settle();
			// On the first open nothing is saved yet. The screen's playlist is therefore expanded,
			// which reads the feed once, and then saved, so the list holds Intro plus the feed's
			// two episodes.
			assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			assertEquals(3, adapter(first.get()).getItemCount());
			assertTrue(new File(context.getFilesDir(), "Audio568918_playlist.json").exists());
			first.pause().stop().destroy();
			Host.settle();
			heard.clear();

			Audio568918 again = Robolectric.buildActivity(Audio568918.class).setup().get();
			Host.settle();
			// The second open loads the saved file, and reads stays at 1, so the feed is not
			// fetched again.
			assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
			assertEquals(1, reads.get());
			assertEquals("One", ((AudioListAdapter) adapter(again)).getItem(1).title);
			heard.clear();
			MenuItem refresh = shadowOf(again).getOptionsMenu().findItem(R.id.refresh);
			shadowOf(again).clickMenuItem(R.id.refresh);
			// While a refresh is running, the menu item shows an action view, and the view is
			// removed once the expansion is saved.
			assertNotNull(MenuItemCompat.getActionView(refresh));
			Host.settle();
			assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
			assertNull(MenuItemCompat.getActionView(refresh));
			// A refresh always fetches the feed again, which brings the count of reads to 2.
			assertEquals(2, reads.get());
		} finally {
			Host.web().removeContext("/feed.xml");
		}
	}

	@Test
	public void managerSavesAndLoadsWithinTheMaximumAge() throws Exception {
		String prefix = Audio568906_PlaylistManager.getActionPrefix();
		listen(prefix);
		PlaylistExpander base = new PlaylistExpander("list", "List");
		base.path = "folder";
		base.description = "About";
		base.language = "en";
		base.version = "2";
		base.source = "arrays";
		base.repeatMode = RepeatMode.ALL_TRACKS;
		Playlist playlist = base.fromResources(context, R.array.Audio568906_track_files, R.array.Audio568906_track_titles,
				R.array.Audio568906_track_descriptions, R.array.Audio568906_track_types).build();
		playlist.getItem(2).artist = "Radio";
		playlist.setCurrentIndex(1);
		Audio568906_PlaylistManager.setCurrentPlaylist(playlist);
		start(intent(Audio568906_PlaylistManager.class, prefix + "action.SAVE", "list.json"));
		start(intent(Audio568906_PlaylistManager.class, prefix + "action.LOAD", "list.json"));
		// A 20 ms pause makes the saved file older than the 10 ms maximum age, so that load
		// reports STALE. The loads that follow cover a missing file and a truncated JSON file.
		Thread.sleep(20);
		start(intent(Audio568906_PlaylistManager.class, prefix + "action.LOAD", "list.json").putExtra(MAX_AGE, 10L));
		start(intent(Audio568906_PlaylistManager.class, prefix + "action.LOAD", "none.json"));
		try (OutputStream out = context.openFileOutput("bad.json", 0)) {
			out.write("{\"saved\":".getBytes());
		}
		start(intent(Audio568906_PlaylistManager.class, prefix + "action.LOAD", "bad.json"));
		assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
				"PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
		Playlist loaded = Audio568906_PlaylistManager.getCurrentPlaylist();
		// The loaded playlist is a new object equal to the saved one. Its folder comes from the
		// expander's path, and its shuffle mode falls back to SEQUENTIAL.
		assertTrue(loaded != playlist && loaded.isEqualTo(playlist));
		assertEquals("list|List|folder|About|en|2|arrays|ALL_TRACKS|SEQUENTIAL", loaded.id + "|" + loaded.name + "|" + loaded.folder
				+ "|" + loaded.description + "|" + loaded.language + "|" + loaded.version + "|" + loaded.source + "|"
				+ loaded.repeatMode + "|" + loaded.shuffleMode);
		AudioItem radio = loaded.getItem(2);
		// The item fields, including the artist set after building, survive the round trip through
		// the file.
		assertEquals("Top Radio|The live stream.|Radio|STREAM", radio.title + "|" + radio.description + "|" + radio.artist + "|" + radio.type);
	}

	@Test
	public void expandedPlaylistKeepsTheBasePathsAndHasNoFolder() {
		PlaylistTest.serve("/feed.xml", PlaylistTest.FEED);
		try {
			String prefix = Audio568882_PlaylistManager.getActionPrefix();
			listen(prefix);
			PlaylistExpander base = new PlaylistExpander("list", "List");
			base.path = "folder";
			base.basePath = "b";
			base.thumbPath = "t";
			base.imagePath = "i";
			base.mediaPath = "m";
			Audio568882_PlaylistManager.setCurrentPlaylist(base.build());
			start(expand(Audio568882_PlaylistManager.class, prefix));
			start(intent(Audio568882_PlaylistManager.class, prefix + "action.LOAD", "list.json"));
			// EXPAND with SAVE_AFTER_EXPANDING reports EXPANDED and then SAVED. A LOAD of the same
			// file then succeeds.
			assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
			Playlist loaded = Audio568882_PlaylistManager.getCurrentPlaylist();
			// Expansion drops the folder but keeps the base, thumbnail, image and media paths.
			assertEquals("list|List|null|b|t|i|m", loaded.id + "|" + loaded.name + "|" + loaded.folder + "|" + loaded.basePath + "|"
					+ loaded.thumbPath + "|" + loaded.imagePath + "|" + loaded.mediaPath);
			// Three tracks: the intro from the arrays and the two feed episodes that have audio.
			assertEquals(3, loaded.size());
			assertEquals("Audio568918/playlist_1008868_874139_568918/intro.wav", loaded.getItemUri(0));
			assertEquals("2024", loaded.getItem(1).year);
		} finally {
			Host.web().removeContext("/feed.xml");
		}
	}

	@Test
	public void cancelFromTheMainThreadStopsAnExpansion() {
		String prefix = Audio568918_PlaylistManager.getPrefix();
		Audio568918_PlaylistManager manager = Host.service(Audio568918_PlaylistManager.class);
		Intent cancel = new Intent(prefix + "action.CANCEL", null, context, Audio568918_PlaylistManager.class);
		// The feed handler sends CANCEL to the manager while the expansion is waiting on the feed,
		// and only then answers 404.
		Host.web().createContext("/feed.xml", exchange -> {
			manager.onStartCommand(cancel, 0, 99);
			exchange.sendResponseHeaders(404, -1);
		});
		try {
			listen(prefix);
			Audio568918_PlaylistManager.setLastPlaylist(new PlaylistExpander("list", "List").build());
			start(expand(Audio568918_PlaylistManager.class, prefix));
			// A cancelled expansion reports one error and nothing else, and nothing is saved.
			assertEquals(asList("ERROR CANCELLED_EXPANDING"), heard);
			assertFalse(new File(context.getFilesDir(), "list.json").exists());
		} finally {
			Host.web().removeContext("/feed.xml");
		}
	}

	@Test
	public void expandAfterACancelIsAnsweredOnce() {
		Playlist base = new PlaylistExpander("list", "List").build();
		Audio568882_PlaylistManager.setCurrentPlaylist(base);
		Audio568906_PlaylistManager.setCurrentPlaylist(base);
		// This manager takes its playlist through setLastPlaylist and builds its actions from
		// getPrefix, while the other two use setCurrentPlaylist and getActionPrefix.
		Audio568918_PlaylistManager.setLastPlaylist(base);
		String[] prefixes = { Audio568882_PlaylistManager.getActionPrefix(), Audio568906_PlaylistManager.getActionPrefix(),
				Audio568918_PlaylistManager.getPrefix() };
		List<Class<? extends Service>> managers =
				asList(Audio568882_PlaylistManager.class, Audio568906_PlaylistManager.class, Audio568918_PlaylistManager.class);
		for (int i = 0; i < prefixes.length; i++) {
			heard.clear();
			listen(prefixes[i]);
			// CANCEL arrives before any expansion is running, and the next EXPAND is then answered
			// with a single cancellation error.
			Host.service(managers.get(i)).onStartCommand(new Intent(prefixes[i] + "action.CANCEL", null, context, managers.get(i)), 0, 99);
			start(expand(managers.get(i), prefixes[i]));
			assertEquals(managers.get(i).getSimpleName(), asList("ERROR CANCELLED_EXPANDING"), heard);
		}
	}

	private Intent intent(Class<?> manager, String action, String fileName) {
		return new Intent(action, null, context, manager).putExtra(EXTRA + "FILENAME", fileName);
	}

	// Expands with Audio568918's arrays (a track and the feed) and saves to list.json.
	private Intent expand(Class<?> manager, String prefix) {
		return intent(manager, prefix + "action.EXPAND", "list.json")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio568918_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio568918_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio568918_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio568918_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void start(Intent intent) {
		// Every helper start goes through the application context and settles before returning, so
		// the broadcasts have already reached heard.
		context.startService(intent);
		Host.settle();
	}

	private RecyclerView.Adapter<?> adapter(Activity screen) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// The filter adds the default category to the action names.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context receiverContext, Intent intent) {
				String status = intent.getStringExtra("com.melsatec.top.PlaylistManager.extra.STATUS");
				// Keeps the text after the last dot of the action, for example "PLAYLIST_SAVED",
				// and appends the status extra after a space when there is one.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}
}
