package com.melsatec.top;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks a screen plays, with the order the shuffle and repeat modes give them.
 */
public class Playlist {
	String id;
	String name;
	String folder;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String basePath;
	String thumbPath;
	String imagePath;
	String mediaPath;
	String description;
	String language;
	String version;
	String source;
	String genre;
	String category;
	final List<AudioItem> items = new ArrayList<>();
	// Play order: indexes into items; shuffled in SHUFFLE mode.
	private final List<Integer> order = new ArrayList<>();
	private boolean shuffled;
	private int currentIndex = -1;

	enum ShuffleMode { SHUFFLE, SEQUENTIAL }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: the listener asked for it, or the current track ended. */
	enum Advance { MANUAL, COMPLETED }

	/** How the tracks came to the playlist. */
	enum LoadMode { AUTOMATIC }

	int size() {
		return items.size();
	}

	boolean isSamePlaylist(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	boolean isCurrent(int index) {
		return index == currentIndex;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * Puts the tracks in a new random play order that starts with the current track.
	 */
	void shuffle() {
		resetOrder();
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffled = true;
	}

	boolean isIdentical(Playlist other) {
		return other == this;
	}

	boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) {
			return false;
		}
		Playlist playlist = (Playlist) other;
		if (playlist.currentIndex != currentIndex || playlist.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!AudioItem.sameTrack(items.get(i), playlist.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves to the track before the current one in the play order; from the first track, to the last one when
	 * repeating all tracks.
	 */
	void previous() {
		syncOrder();
		if (order.isEmpty()) {
			return;
		}
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
		}
		currentIndex = order.get(position);
	}

	/**
	 * Moves to the next track in the play order. A track that ended is played again when repeating one track;
	 * after the last track the playlist starts again when repeating all tracks, and has no current track otherwise.
	 */
	void next(Advance advance) {
		syncOrder();
		if (advance == Advance.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty() ? order.get(0) : -1;
		} else {
			currentIndex = order.get(position);
		}
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.sameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return {@code true} if a track type in the arrays needs expanding (a podcast feed).
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (typeOf(types[i]) == AudioItem.Type.FEED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronizes with the threads that hand playlists over (the playlist managers'), so that the caller sees
	 * their latest fields.
	 */
	static synchronized void sync() {
	}

	private static AudioItem.Type typeOf(String type) {
		return AudioItem.Type.valueOf(type.trim().toUpperCase(Locale.US));
	}

	// Keeps the play order in step with the items and the shuffle mode.
	private void syncOrder() {
		if (order.size() != items.size() || shuffleMode == ShuffleMode.SEQUENTIAL) {
			resetOrder();
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		}
	}

	private void resetOrder() {
		order.clear();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		shuffled = false;
	}

	/**
	 * Builds a playlist from the track arrays of a screen, expanding the podcast feeds into their episodes.
	 */
	static class PlaylistExpander {
		private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");
		String path;
		LoadMode loadMode;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String playlistId;
		String name;
		String basePath;
		String thumbPath;
		String imagePath;
		String mediaPath;
		String description;
		String language;
		String version;
		String source;
		String genre;
		String category;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		/**
		 * Takes the tracks of the arrays as they are, without expanding them.
		 */
		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			add(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId),
					res.getStringArray(typesResId), false);
			return this;
		}

		/**
		 * Takes the tracks of the arrays, reading each podcast feed into its episodes; a feed that cannot be read is
		 * left out.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			pending = false;
			add(files, titles, descriptions, types, true);
			running = false;
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = playlistId;
			playlist.name = name;
			playlist.folder = path;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.basePath = basePath;
			playlist.thumbPath = thumbPath;
			playlist.imagePath = imagePath;
			playlist.mediaPath = mediaPath;
			playlist.description = description;
			playlist.language = language;
			playlist.version = version;
			playlist.source = source;
			playlist.genre = genre;
			playlist.category = category;
			playlist.items.addAll(items);
			return playlist;
		}

		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Stops the expansion at the next feed or episode; may be called from another thread.
		 */
		void cancel() {
			cancelled = true;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem.Type type = i < types.length ? typeOf(types[i]) : AudioItem.Type.REMOTE;
				if (type == AudioItem.Type.FEED && expandFeeds) {
					readFeed(files[i]);
					continue;
				}
				AudioItem item = new AudioItem(i < titles.length ? titles[i] : "", files[i], type);
				item.description = i < descriptions.length ? descriptions[i] : "";
				items.add(item);
			}
		}

		// Adds the episodes of an RSS feed, the enclosure of each a track; a feed that cannot be read is left out.
		private void readFeed(String url) {
			List<AudioItem> episodes = new ArrayList<>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
						episode = new AudioItem("", null, AudioItem.Type.REMOTE);
						episode.description = "";
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && episode != null) {
						if (episode.uri != null) {
							episodes.add(episode);
						}
						episode = null;
					} else if (event == XmlPullParser.START_TAG && episode != null) {
						if ("title".equals(tag)) {
							episode.title = parser.nextText();
						} else if ("description".equals(tag)) {
							episode.description = parser.nextText();
						} else if ("author".equals(tag)) {
							episode.artist = parser.nextText();
						} else if ("pubDate".equals(tag)) {
							Matcher year = YEAR.matcher(parser.nextText());
							episode.year = year.find() ? year.group() : null;
						} else if ("enclosure".equals(tag)) {
							episode.uri = parser.getAttributeValue(null, "url");
						}
					}
				}
				items.addAll(episodes);
			} catch (IOException | XmlPullParserException e) {
				// Left out.
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was saved.
	 */
	static class PlaylistLoader {
		enum LoaderState { IDLE, LOADING, SAVING, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.IDLE;
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads a saved playlist; {@link #hasFailed()} tells if the file could not be read.
		 */
		void load(Context context, String fileName) throws IOException {
			state = LoaderState.LOADING;
			LoaderState end = LoaderState.FAILED;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					text.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(text.toString("UTF-8"));
				timestamp = json.getLong("saved");
				playlist = new Playlist();
				playlist.id = json.optString("id", null);
				playlist.name = json.optString("name", null);
				playlist.folder = json.optString("folder", null);
				playlist.basePath = json.optString("basePath", null);
				playlist.thumbPath = json.optString("thumbPath", null);
				playlist.imagePath = json.optString("imagePath", null);
				playlist.mediaPath = json.optString("mediaPath", null);
				playlist.description = json.optString("description", null);
				playlist.language = json.optString("language", null);
				playlist.version = json.optString("version", null);
				playlist.source = json.optString("source", null);
				playlist.genre = json.optString("genre", null);
				playlist.category = json.optString("category", null);
				playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
							AudioItem.Type.valueOf(track.getString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					item.description = track.optString("description", null);
					playlist.items.add(item);
				}
				playlist.setCurrentIndex(json.getInt("currentIndex"));
				end = LoaderState.IDLE;
			} catch (JSONException e) {
				// hasFailed()
			} finally {
				if (state == LoaderState.LOADING) {
					state = end;
				}
			}
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		Playlist getPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist, with the time now, over the file.
		 */
		void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title).put("artist", item.artist).put("album", item.album)
							.put("year", item.year).put("description", item.description).put("uri", item.uri)
							.put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("saved", timestamp).put("id", playlist.id).put("name", playlist.name)
						.put("folder", playlist.folder).put("basePath", playlist.basePath).put("thumbPath", playlist.thumbPath)
						.put("imagePath", playlist.imagePath).put("mediaPath", playlist.mediaPath)
						.put("description", playlist.description).put("language", playlist.language)
						.put("version", playlist.version).put("source", playlist.source).put("genre", playlist.genre)
						.put("category", playlist.category).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.getCurrentIndex())
						.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == LoaderState.SAVING) {
					state = LoaderState.IDLE;
				}
			}
		}

		boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
