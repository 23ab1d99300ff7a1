package com.melsatec.top;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast status page of a live stream's host and port, http://host:port/7.html, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * After a failure the listener gets onError, then ShoutcastInfo.empty().
 */
class ShoutcastInfoTask extends InfoLoadingTask<String, ShoutcastInfo> {
	/** The answer is no page with a body (e.g. HTTP 404). */
	static final int NOT_A_PAGE = -1;
	/** The page could not be read (no connection). */
	private static final int NOT_READ = -2;
	/** The body is not a status line. */
	static final int NOT_A_STATUS = -3;
	private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Six counts of up to 9 digits each, so parseInt cannot overflow. The title takes the rest,
	 * commas included: "12,1,40,100,30,128,A - B, Live" gives songTitle "A - B, Live".
	 */
	private static final Pattern STATUS =
			Pattern.compile("(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)", Pattern.DOTALL);

	interface ResultListener {
		void onResult(ShoutcastInfo info);

		/**
		 * @param code -1 or -3 when the page is not a status page, another negative code when it could not be read
		 */
		void onError(String url, int code);
	}

	private final ResultListener listener;
	private String url;
	/**
	 * Stays 0 while nothing has failed.
	 */
	private int errorCode;

	ShoutcastInfoTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		// Only the first url is read.
		url = urls[0];
		String page = "";
		try {
			URL stream = new URL(url);
			HttpURLConnection connection =
					(HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// A Shoutcast server sends a browser the page, anyone else the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any other status leaves page empty, which ends as NOT_A_PAGE.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// The \A delimiter reads the whole body as one token.
					Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
					page = scanner.hasNext() ? scanner.next() : "";
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = NOT_READ;
			return ShoutcastInfo.empty();
		}
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			errorCode = NOT_A_PAGE;
			return ShoutcastInfo.empty();
		}
		Matcher status = STATUS.matcher(body.group(1).trim());
		if (!status.matches()) {
			errorCode = NOT_A_STATUS;
			return ShoutcastInfo.empty();
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt(status.group(1));
		info.serverStatus = Integer.parseInt(status.group(2));
		info.peakListeners = Integer.parseInt(status.group(3));
		info.maxListeners = Integer.parseInt(status.group(4));
		info.uniqueListeners = Integer.parseInt(status.group(5));
		info.bitrate = Integer.parseInt(status.group(6));
		info.songTitle = status.group(7).trim();
		return info;
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// onError comes first, then onResult with ShoutcastInfo.empty(), both on the main thread.
		if (errorCode != 0) {
			listener.onError(url, errorCode);
		}
		listener.onResult(info);
	}
}
