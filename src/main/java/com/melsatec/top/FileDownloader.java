/*
 * Takes download intents and CANCEL intents: onStartCommand sees each intent the moment it is
 * delivered, on the main thread, while onHandleIntent takes them in order on one worker thread, so
 * a cancel reaches a running or queued download through the concurrent cancelledUris set. A
 * download broadcasts DOWNLOADING, timed PROGRESS, then DOWNLOADED, CANCELLED or ERROR; the last
 * two delete the file.
 */
package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads a file over HTTP into the offline cache, one intent at a time; every broadcast carries the intent's extras. */
public class FileDownloader extends IntentService {
	/**
	 * Any intent without this action is handled as a download.
	 */
	private static final String ACTION_CANCEL = "com.melsatec.top.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.melsatec.top.extra.FROM_URI";
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	/** Uris cancelled while their downloads were queued or running; cleared when the CANCEL intent's turn comes. */
	private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// noted at once: the CANCEL intent itself is only handled after the download it stops
		if (ACTION_CANCEL.equals(intent.getAction()))
			cancelledUris.add(intent.getStringExtra(EXTRA_FROM_URI));
		// The CANCEL intent also stays queued, so its later turn removes the uri from the set.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelledUris.remove(uri); // the downloads queued before the cancel are done
			return;
		}
		File file = new File(intent.getStringExtra("com.melsatec.top.extra.TO_PATH"));
		broadcastManager.sendBroadcast(broadcast("com.melsatec.top.FileDownloader.broadcast.DOWNLOADING", intent));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.melsatec.top.extra.ACCEPT_HEADER"));
			// Any status but 200 becomes an IOException with text such as "404 Not Found", sent as
			// ERROR_MESSAGE.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			// For example "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes
			// the string "null".
			String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.melsatec.top.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType);
			// -1 when the length is unknown; it is passed on as TOTAL_BYTES unchanged.
			long totalBytes = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long progressTime = 0;
				int n;
				// The set is checked before each read, so a cancel stops the copy within one
				// 8192-byte chunk.
				while (! cancelledUris.contains(uri) && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;
					// progressTime starts at 0, so the first chunk always reports; after that at
					// most one PROGRESS goes out per 500 ms.
					if (System.currentTimeMillis() - progressTime >= PROGRESS_INTERVAL_MILLISECS) {
						progressTime = System.currentTimeMillis();
						broadcastManager.sendBroadcast(broadcast("com.melsatec.top.FileDownloader.broadcast.PROGRESS", intent)
							.putExtra("com.melsatec.top.extra.PROGRESS_BYTES", bytes)
							.putExtra("com.melsatec.top.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				out.close();
			}
			// Checked again because the loop also ends at end of stream; a cancel noted after the
			// last read still deletes the finished file.
			if (cancelledUris.contains(uri)) {
				file.delete();
				broadcastManager.sendBroadcast(broadcast("com.melsatec.top.FileDownloader.broadcast.CANCELLED", intent));
			} else {
				broadcastManager.sendBroadcast(broadcast("com.melsatec.top.FileDownloader.broadcast.DOWNLOADED", intent));
			}
		} catch (IOException e) {
			file.delete();
			broadcastManager.sendBroadcast(broadcast("com.melsatec.top.FileDownloader.broadcast.ERROR", intent)
				.putExtra("com.melsatec.top.extra.ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Copying all the request's extras lets receivers match each broadcast to its download by
	 * FROM_URI or TO_PATH.
	 */
	private static Intent broadcast(String action, Intent download) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(download);
		return intent;
	}
}
