/*
 * Tests how PlaylistExpander builds a Playlist and how that playlist moves between tracks.
 * expand() takes parallel arrays of files, titles, descriptions and track types. Entries of type
 * feed are fetched from Host.web() and replaced by one track per episode that has an enclosure,
 * and feeds that cannot be read are dropped. The tests also check next, previous and shuffle
 * against the repeat mode, including the -1 index that means no current track. FEED and serve are
 * shared with PlaylistManagerTest.
 */
package com.melsatec.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatec.top.Playlist.Advance;
import com.melsatec.top.Playlist.PlaylistExpander;
import com.melsatec.top.Playlist.RepeatMode;
import com.melsatec.top.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Three items. The second has no enclosure, so expanding the feed yields two tracks, "One" and
	 * "Two".
	 */
	static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Top</title>"
			+ "<item><title>One</title><description><![CDATA[<p>The first.</p>]]></description>"
			+ "<itunes:author>Ann</itunes:author><pubDate>Tue, 05 Mar 2024 10:00:00 +0000</pubDate>"
			+ "<enclosure url=\"http://podcast.melsatec.com/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>No audio</title></item>"
			+ "<item><title>Two</title><enclosure url=\"http://podcast.melsatec.com/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	/** Serves a feed on Host.web() at path; counts the reads. */
	static AtomicInteger serve(String path, String feed) {
		// Counts each request the handler receives, so a caller can see whether a feed was fetched
		// again.
		AtomicInteger reads = new AtomicInteger();
		Host.web().createContext(path, exchange -> {
			reads.incrementAndGet();
			byte[] body = feed.getBytes(StandardCharsets.UTF_8);
			// The length is given in bytes of the UTF-8 body, not in characters.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return reads;
	}

	@Test
	public void expandingTurnsFeedEpisodesIntoTracksAndLeavesOutFeedsThatCannotBeRead() {
		serve("/feed.xml", FEED);
		try {
			String host = "http://127.0.0.1:" + Host.web().getAddress().getPort();
			PlaylistExpander expander = new PlaylistExpander("id", "name");
			assertTrue(expander.isPending());
			// The track type is matched case-insensitively ("FEED" is treated like "feed").
			// Nothing is served at /gone.xml, so that entry produces no tracks.
			Playlist playlist = expander.expand(new String[] {"a.wav", host + "/feed.xml", host + "/gone.xml", "http://radio/live"},
					new String[] {"A", "Feed", "Gone", "Radio"}, new String[] {"The a.", "", "", "Live."},
					new String[] {"asset", "feed", "FEED", "stream"}).build();
			// Expansion runs to completion inside expand(), which leaves the expander neither
			// pending, running nor cancelled.
			assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
			assertEquals(4, playlist.size());
			assertEquals("A|The a.|ASSET|a.wav", describe(playlist.getItem(0)));
			AudioItem one = playlist.getItem(1);
			assertEquals("One|<p>The first.</p>|REMOTE|http://podcast.melsatec.com/1.mp3", describe(one));
			assertEquals("Ann", one.artist);
			// The year is taken from the episode's pubDate. The second episode has none, so its
			// year is null.
			assertEquals("2024", one.year);
			assertEquals("Two|REMOTE|http://podcast.melsatec.com/2.mp3", playlist.getItem(2).title + "|"
					+ playlist.getItem(2).type + "|" + playlist.getItem(2).uri);
			assertNull(playlist.getItem(2).year);
			assertEquals("Radio|Live.|STREAM|http://radio/live", describe(playlist.getItem(3)));
		} finally {
			Host.web().removeContext("/feed.xml");
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = playlist(3);
		playlist.setCurrentIndex(2);
		// With repeat OFF, a manual next from the last of three tracks leaves no current track
		// (-1), and previous from index 0 stays at 0.
		playlist.next(Advance.MANUAL);
		assertEquals(-1, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		// ONE_TRACK holds the index only when a track completes. A manual next still moves on.
		playlist.next(Advance.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Advance.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		playlist.next(Advance.COMPLETED);
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: completion from 2 goes to 0, and previous from 0 goes to 2.
		playlist.next(Advance.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = playlist(6);
		playlist.shuffleMode = ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(4);
		// Shuffling puts the current track, 4, first in the order, so previous has nothing to go
		// back to and stays at 4.
		playlist.shuffle();
		playlist.previous();
		assertEquals(4, playlist.getCurrentIndex());
		Set<Integer> played = new HashSet<>();
		// Follows next until the index becomes -1. Each index must be new, and all six must
		// appear.
		for (int index = 4; index != -1; index = playlist.getCurrentIndex()) {
			assertTrue(played.add(index));
			playlist.next(Advance.MANUAL);
		}
		assertEquals(6, played.size());
	}

	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = i + ".wav";
			types[i] = "asset";
		}
		// The file names also serve as titles and descriptions, and every track is an asset.
		return new PlaylistExpander("id", "name").expand(files, files, files, types).build();
	}

	private static String describe(AudioItem item) {
		return item.title + "|" + item.description + "|" + item.type + "|" + item.uri;
	}
}
