package com.melsatec.top;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: filled in by issue 3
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
	int currentIndex = -1;

	enum ShuffleMode { SHUFFLE, SEQUENTIAL }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum Advance { MANUAL, AUTOMATIC }

	enum LoadMode { AUTOMATIC }

	int size() { return items.size(); }
	boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }
	boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
	AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	boolean isCurrent(int index) { return index == currentIndex; }
	String getItemUri(int index) { AudioItem item = getItem(index); return item != null ? item.uri : null; }
	int getCurrentIndex() { return currentIndex; }
	AudioItem getCurrentItem() { return getItem(currentIndex); }
	void setCurrentIndex(int index) { currentIndex = index; }
	void shuffle() { }
	boolean isIdentical(Playlist other) { return other == this; }
	boolean isEqualTo(Object other) { return other == this; }
	void previous() { }
	void next(Advance advance) { }
	int indexOf(AudioItem item) { return items.indexOf(item); }
	int indexOfUri(String uri) { return -1; }
	static boolean isExpandable(Context context, int typesResId, int filesResId) { return false; }
	static synchronized void sync() { }

	static class PlaylistExpander {
		String path;
		LoadMode loadMode;
		ShuffleMode shuffleMode;
		RepeatMode repeatMode;
		String playlistId;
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

		PlaylistExpander(Context context) { }
		PlaylistExpander(String id, String name) { playlistId = id; }
		PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) { return this; }
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
		Playlist build() { Playlist p = new Playlist(); p.id = playlistId; p.folder = path; return p; }
		boolean isPending() { return false; }
		boolean isRunning() { return false; }
		boolean isCancelled() { return false; }
		void cancel() { }
	}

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
