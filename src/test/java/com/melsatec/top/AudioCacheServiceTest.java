/*
 * Drives AudioCacheService under Robolectric through started intents and direct calls, against a
 * local HttpServer that answers with a fixed block of bytes, and checks the local broadcasts, the
 * cache entries, the files on disk and the saved cache files. setUp must run before any test: it
 * points java.io.tmpdir at the app's cache dir, runs AsyncTasks on the thread that starts them,
 * starts the server, registers the receiver and creates the service through Host. After each start
 * intent or direct call, Host.settle() hands the intents to the service and drains the loopers, so
 * the assertions see finished work. tearDown releases any stalled answer, stops the server and
 * restores java.io.tmpdir.
 */
package com.melsatec.top;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.melsatec.top.AudioCache.broadcast.";
	/**
	 * The 16-character phrase repeated 1250 times gives 20000 bytes, which is the length the
	 * server declares and the size the cached file must have.
	 */
	private static final byte[] AUDIO = "ID3 audio frame ".repeat(1250).getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<String> statuses = new ArrayList<>();
	private final List<String> acceptHeaders = new ArrayList<>();
	/**
	 * Holds the /slow.mp3 answer after its first 1000 bytes until tearDown counts it down or 5
	 * seconds pass.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String tmpDir;
	private AudioCacheService service;
	/**
	 * STATUS_CHANGE broadcasts are kept only as their STATUS extra, so a test can compare the
	 * order of the statuses; every other broadcast is kept whole for last().
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE"))
				statuses.add(intent.getStringExtra("com.melsatec.top.extra.STATUS"));
			else
				broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		// as on a device: java.io.tmpdir is the app's cache dir, AsyncTasks have run when the host settles
		tmpDir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; url() reads the port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", false));
		server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", true));
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED" })
			filter.addAction(BROADCAST + action);
		filter.addAction("com.melsatec.top.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Host creates the instance it also delivers started intents to, so direct calls and
		// intents reach the same service.
		service = Host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		slowRelease.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpDir);
	}

	/**
	 * Records the Accept header of each request, declares the full 20000 bytes, then writes 1000
	 * bytes and the remaining 19000, waiting between the two for a slow answer. /page.mp3 sends
	 * the same bytes as text/html; a path with no context, such as /missing.mp3, gets the server's
	 * 404.
	 */
	private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
		acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO, 0, 1000);
			out.flush();
			if (slow)
				slowRelease.await(5, TimeUnit.SECONDS);
			out.write(AUDIO, 1000, AUDIO.length - 1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String extra, String value) {
		app.startService(new Intent("com.melsatec.top.AudioCache.action." + action, null, app, AudioCacheService.class)
			.putExtra("com.melsatec.top.extra." + extra, value));
		Host.settle();
	}

	/**
	 * Returns the latest broadcast whose action ends in the given name, or null if there is none;
	 * the suffix match also finds FileDownloader's PROGRESS broadcast.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith("." + action))
				found = intent;
		return found;
	}

	private String download(String path) {
		send("DOWNLOAD", "FROM_URI", url(path));
		return url(path);
	}

	@Test
	public void downloadFillsTheCacheAndASecondDownloadIsAlreadyInCache() throws IOException {
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(new Intent("com.melsatec.top.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
			.putExtra("com.melsatec.top.extra.FROM_URI", url("/track.mp3"))
			.putExtra("com.melsatec.top.extra.AUTOPLAY", true)
			.putExtra("com.melsatec.top.extra.AUTOPLAY_INTENT", play));
		Host.settle();
		String uri = url("/track.mp3");
		// Exactly one request was made, and it asked for audio.
		assertEquals(List.of("audio/*"), acceptHeaders);
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		CacheItem item = service.getCacheItem(uri);
		assertTrue(item.isLocal);
		assertEquals(last("DOWNLOADED").getStringExtra("com.melsatec.top.extra.TO_PATH"), item.filePath);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.filePath).toPath()));
		// The total comes from the declared Content-Length of 20000.
		assertEquals(AUDIO.length, last("PROGRESS").getLongExtra("com.melsatec.top.extra.TOTAL_BYTES", 0));
		// With AUTOPLAY set, the given PendingIntent must have been sent once the download
		// finished.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		download("/track.mp3");
		assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra("com.melsatec.top.extra.FROM_URI"));
		// The second download must be answered from the cache without a new request.
		assertEquals(1, acceptHeaders.size());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedRequestAndHtmlAnswerEndInError() {
		// Covers a 404 answer and an answer with an HTML content type; broadcasts are cleared each
		// round so last() sees only that round.
		for (String path : new String[] { "/missing.mp3", "/page.mp3" }) {
			broadcasts.clear();
			String uri = download(path);
			assertNull(last("DOWNLOADED"));
			assertNotNull(last("ERROR"));
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() {
		// The download is started and cancelled before settle(), while the stalled answer keeps it
		// from ending; no partial file may remain.
		String uri = url("/slow.mp3");
		service.downloadFile(uri);
		service.cancelDownload(uri);
		Host.settle();
		assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileAndResetsTheEntry() {
		// Only DOWNLOADED and then READY show that the entry is kept but reset after DELETE.
		String uri = download("/track.mp3");
		String path = service.getFilePath(uri);
		send("DELETE", "FROM_URI", uri);
		assertEquals(path, last("DELETED").getStringExtra("com.melsatec.top.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.getCacheItem(uri).isLocal);
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
	}

	/** Downloads a track, saves the cache under filename and starts a new process with nothing in memory. */
	private String savedInAnEarlierProcess(String filename) {
		String uri = download("/track.mp3");
		send("SAVE_CACHE", "FILENAME", filename);
		assertEquals(filename, last("SAVED").getStringExtra("com.melsatec.top.extra.FILENAME"));
		Host.destroy(AudioCacheService.class);
		// Drops the in-memory map for this file, so the new service instance can only learn the
		// entry from the saved file.
		AudioCacheService.putCacheMap(filename, null);
		service = Host.service(AudioCacheService.class);
		assertFalse(service.hasItem(uri));
		return uri;
	}

	@Test
	public void savedCacheLoadsBack() {
		String uri = savedInAnEarlierProcess("saved.dat");
		service.switchFile("saved.dat"); // as a bound screen does: LOAD_CACHE reads the current file
		Host.settle();
		send("LOAD_CACHE", "FILENAME", "saved.dat");
		assertEquals("saved.dat", last("LOADED").getStringExtra("com.melsatec.top.extra.FILENAME"));
		assertTrue(service.isInCache(uri));
		assertTrue(new File(service.getFilePath(uri)).exists());
		assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
	}

	@Test
	public void requestLoadMergesAnOlderCacheFileAndDeletesIt() {
		String uri = savedInAnEarlierProcess("old.dat");
		service.switchFile("current.dat");
		Host.settle();
		service.requestLoad("old.dat");
		Host.settle();
		assertEquals("old.dat", last("LOADED").getStringExtra("com.melsatec.top.extra.FILENAME"));
		assertTrue(service.isInCache(uri));
		assertFalse(app.getFileStreamPath("old.dat").exists());
		// The merged entry must be recorded under current.dat, the file switched to before the
		// load.
		assertTrue(AudioCacheService.getCacheMap("current.dat").isCached(uri));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String uri = url("/track.mp3");
		service.switchFile("first.dat");
		Host.settle();
		service.downloadFile(uri);
		service.switchFile("second.dat");
		Host.settle();
		String path = last("DOWNLOADED").getStringExtra("com.melsatec.top.extra.TO_PATH");
		assertTrue(new File(path).exists());
		assertFalse(service.hasItem(uri));
		CacheItem item = AudioCacheMap.load(app, "first.dat").getItem(uri);
		assertTrue(item.isLocal);
		assertEquals(path, item.filePath);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
	}
}
