/*
 * Drives the Track info entry of a row's context menu on the Audio568906 and Audio568918 screens
 * and checks which dialog fields show text and which are hidden. A local HttpServer made per test
 * instance serves the page field at /7.html and 404 elsewhere. It counts every request in requests
 * and holds each answer until the answer latch opens, so a test can cancel while a fetch is
 * pending. Tests set page and answer first and edit items in place through the screen's playlist
 * field. trackInfo opens the dialog through the menu and returns it; shown reads one field, or
 * null when it is hidden.
 */
package com.melsatec.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info from a row's context menu: a live stream's Shoutcast status, a file's tags, else the item's own info.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Expected multi-line texts are joined with the platform separator, so the dialog's text must
	 * use the same one.
	 */
	private static final String NL = System.lineSeparator();
	private final HttpServer server = startServer();
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * volatile because the server thread reads these while the test thread writes them; a null
	 * page makes every request a 404.
	 */
	private volatile String page;
	/**
	 * A count of zero lets answers go at once; a test sets a count of one to hold the server's
	 * reply.
	 */
	private volatile CountDownLatch answer = new CountDownLatch(0);

	@After
	public void stopServer() {
		// Opens the latch first so a handler still waiting in await returns instead of blocking
		// the stop.
		answer.countDown();
		server.stop(0);
	}

	@Test
	public void streamShowsItsShoutcastStatusAlsoAfterARotation() {
		// In the expected status, 12 shows as listeners, 30 as peak, 100 as maximum, 9 as unique
		// and 128 as the bitrate; the text after the last comma becomes the song line under the
		// title.
		page = "<html><head></head><body>12,1,30,100,9,128,Artist - Song</body></html>";
		Host.bindAudioService();
		ActivityController<Audio568906> controller = Robolectric.buildActivity(Audio568906.class).setup();
		// The uri points at /live, yet the status must come from /7.html on the same host, the
		// only path that answers 200.
		item(controller.get(), 2).uri = url("/live");

		Dialog dialog = trackInfo(controller.get(), 2);
		assertEquals("Top Radio" + NL + NL + "Artist - Song", shown(dialog, R.id.title_text));
		String status = "Server is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
				+ "Maximum listeners: 100" + NL + "Bitrate: 128 kbps";
		assertEquals(status, shown(dialog, R.id.shoutcast_text));
		assertEquals("The live stream.", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.artist_text));

		// After recreation the same status shows while requests stays 1, so the result outlives
		// the activity without a second fetch.
		controller.recreate();
		Host.settle();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(status, shown(dialog, R.id.shoutcast_text));
		assertEquals(1, requests.get());
	}

	@Test
	public void pageThatIsNoStatusPageIsNotAskedAgainAndTheItemsOwnInfoIsShown() throws Exception {
		Audio568918 screen = open(Audio568918.class);
		AudioItem item = item(screen, 0);
		item.type = AudioItem.Type.STREAM;
		item.uri = url("/no-status-page"); // 7.html answers 404: -1
		// Opened twice: requests must still be 1 the second time, so a URL held in lastBad7Html is
		// not fetched again.
		for (int times = 0; times < 2; times++) {
			Dialog dialog = trackInfo(screen, 0);
			assertEquals("Intro", shown(dialog, R.id.title_text));
			assertNull(shown(dialog, R.id.shoutcast_text));
			assertEquals("The podcast's intro.", shown(dialog, R.id.description_text));
			assertEquals(item.uri, screen.lastBad7Html);
			assertEquals(1, requests.get());
		}

		page = "<html><body>Server not found</body></html>";
		item.uri = url("/no-status-line"); // a body that is no status line: -3
		trackInfo(screen, 0);
		assertEquals(item.uri, screen.lastBad7Html);

		String badUrl = item.uri; // no connection: another code, not remembered
		// Binding a socket and closing it leaves a port with nothing listening, so the connection
		// is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress())) {
			item.uri = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		}
		assertEquals("Intro", shown(trackInfo(screen, 0), R.id.title_text));
		assertEquals(badUrl, screen.lastBad7Html);
		// One request for /no-status-page and one for /no-status-line; the refused connection
		// never reaches the server.
		assertEquals(2, requests.get());
	}

	@Test
	public void cancellingTheProgressCancelsTheTask() {
		page = "<html><body>1,1,1,1,1,128,Song</body></html>";
		// The pending count makes the server hold its reply until countDown below, so the dialog
		// is still loading when cancelled.
		answer = new CountDownLatch(1);
		Audio568918 screen = open(Audio568918.class);
		item(screen, 0).type = AudioItem.Type.STREAM;
		item(screen, 0).uri = url("/live");
		openTrackInfo(screen, 0);
		// Kept before cancelling because the screen clears its own field afterwards.
		InfoLoadingTask task = screen.trackInfoTask;

		ShadowDialog.getLatestDialog().cancel();
		// Runs the cancel callbacks queued on the main looper before the server is let go.
		shadowOf(Looper.getMainLooper()).idle();
		answer.countDown();
		Host.settle();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void filesShowTheirTagsAndUnreadableOrMissingOnesTheItemsOwnInfo() throws Exception {
		Audio568906 audio = open(Audio568906.class);
		// The host decodes the bundled file: its tags, by where the file lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
		AssetFileDescriptor bell = audio.getAssets().openFd("Audio568906/playlist_1008868_874139_568906/morning_bell.wav");
		// Built from the same descriptor, offset and length as the opened asset, so the key is
		// equal.
		DataSource source = DataSource.toDataSource(bell.getFileDescriptor(), bell.getStartOffset(), bell.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Dialog dialog = trackInfo(audio, 0);
		assertEquals("Morning Bell", shown(dialog, R.id.title_text));
		assertEquals("Bell Ringers", shown(dialog, R.id.artist_text));
		// No album was added, so that field is hidden.
		assertNull(shown(dialog, R.id.album_text));
		assertEquals("2001", shown(dialog, R.id.year_text));
		assertEquals("A short bell.", shown(dialog, R.id.description_text));

		Audio568918 podcast = open(Audio568918.class);
		AudioItem item = item(podcast, 0);
		item.type = AudioItem.Type.REMOTE;
		item.uri = url("/song.mp3");
		// For a REMOTE item the metadata is keyed by its URL string.
		ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		dialog = trackInfo(podcast, 0);
		assertEquals("Intro", shown(dialog, R.id.title_text));
		assertEquals("The Band", shown(dialog, R.id.artist_text));
		assertEquals("First", shown(dialog, R.id.album_text));
		assertEquals("1999", shown(dialog, R.id.year_text));

		item.uri = url("/broken.mp3");
		// A registered failure for this source leaves the dialog without an artist.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.uri), new IllegalArgumentException());
		assertNull(shown(trackInfo(podcast, 0), R.id.artist_text));

		item.type = AudioItem.Type.ASSET;
		// An asset that doesn't exist leaves only the item's own title and description.
		item.uri = "missing.wav";
		dialog = trackInfo(podcast, 0);
		assertEquals("Intro", shown(dialog, R.id.title_text));
		assertNull(shown(dialog, R.id.artist_text));
		assertEquals("The podcast's intro.", shown(dialog, R.id.description_text));
	}

	private HttpServer startServer() {
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				requests.incrementAndGet();
				try {
					// Blocks the server thread while the latch is closed; an interrupt ends the
					// wait and sets the interrupt flag again.
					answer.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Reads page once, so the null check and the written body agree even if a test
				// changes it meanwhile.
				String body = page;
				if (body == null || !exchange.getRequestURI().getPath().equals("/7.html")) {
					// Length -1 sends headers only, with no body.
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(200, bytes.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(bytes);
					}
				}
				exchange.close();
			});
			http.start();
			return http;
		} catch (java.io.IOException e) {
			// Rethrown unchecked because a field initialiser can't throw a checked exception.
			throw new IllegalStateException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static <T extends Activity> T open(Class<T> screenClass) {
		Host.bindAudioService();
		T screen = Robolectric.buildActivity(screenClass).setup().get();
		Host.settle();
		return screen;
	}

	private static AudioItem item(Activity screen, int position) {
		// Reads the private playlist field by reflection; edits to the returned item change what
		// the menu acts on.
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		return playlist.getItem(position);
	}

	/** Long-presses the row and clicks Track info, the first item of its context menu. */
	private static void openTrackInfo(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		// position is a child index, so it must be a row laid out within the 1920-pixel height.
		list.getChildAt(position).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
	}

	private static Dialog trackInfo(Activity screen, int position) {
		// A device prepares a managed dialog at each showDialog, Robolectric only when it creates it.
		screen.removeDialog(2);
		openTrackInfo(screen, position);
		Host.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** The text of a view of the dialog, null when it is hidden. */
	private static String shown(Dialog dialog, int id) {
		// The id must be in the dialog's layout, or view is null and this throws.
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null even if it still holds text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
