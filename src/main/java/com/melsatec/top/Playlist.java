package com.melsatec.top;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
		syncOrder();
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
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

	// Keeps the play order in step with the items: sequential unless shuffled.
	private void syncOrder() {
		if (order.size() != items.size() || shuffleMode == ShuffleMode.SEQUENTIAL) {
			order.clear();
			for (int i = 0; i < items.size(); i++) {
				order.add(i);
			}
		}
	}

	/**
	 * Builds a playlist from the track arrays of a screen, expanding the podcast feeds into their episodes.
	 */
	static class PlaylistExpander {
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

		// SKELETON: filled in by issue 3 (feed expansion)
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			add(files, titles, descriptions, types, true);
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
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		// SKELETON: filled in by issue 3
		boolean isPending() { return false; }
		boolean isRunning() { return false; }
		boolean isCancelled() { return false; }
		void cancel() { }

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expandFeeds) {
			for (int i = 0; i < files.length; i++) {
				AudioItem.Type type = i < types.length ? typeOf(types[i]) : AudioItem.Type.REMOTE;
				if (type == AudioItem.Type.FEED && expandFeeds) {
					continue; // SKELETON: filled in by issue 3 (feed expansion)
				}
				AudioItem item = new AudioItem(i < titles.length ? titles[i] : "", files[i], type);
				item.description = i < descriptions.length ? descriptions[i] : "";
				items.add(item);
			}
		}
	}

	// SKELETON: filled in by issue 3
	static class PlaylistLoader {
		enum LoaderState { IDLE, CANCELLED }

		volatile LoaderState state = LoaderState.IDLE;
		long timestamp;

		PlaylistLoader() { }
		PlaylistLoader(Playlist playlist) { }
		void load(Context context, String fileName) throws IOException { throw new java.io.FileNotFoundException(fileName); }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean hasFailed() { return false; }
		Playlist getPlaylist(Context context) { return null; }
		void save(Context context, String fileName) throws IOException { }
		boolean isLoading() { return false; }
		boolean isSaving() { return false; }
	}
}
