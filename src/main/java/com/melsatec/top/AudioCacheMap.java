/*
 * Keeps one CacheItem per track uri in a ConcurrentHashMap and writes it to disk as one JSON
 * object keyed by uri, with path, local and status for each entry; progress is never saved.
 * Setters create entries lazily through item(), so they never miss. Getters go through getItem(),
 * which adds nothing for an unknown uri. Status changes are reported to statusListener, and file
 * deletions done by setFlag to mapListener; both listeners are optional.
 */
package com.melsatec.top;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The offline cache: a CacheItem per track uri, kept as a JSON file in the app's files dir. */
class AudioCacheMap {
	interface MapListener {
		void onFileDeleted(String key, String path, boolean success);
	}

	/**
	 * A shared map with no MapListener. Every user of EMPTY sees the same entries.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	MapListener mapListener;
	TrackInfoHelper.StatusListener statusListener;
	/**
	 * Concurrent because entries may be created from several threads; item() relies on
	 * putIfAbsent.
	 */
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(MapListener mapListener) { this.mapListener = mapListener; }

	/** Reads a map written by save(); FileNotFoundException if there is none. */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		File file = context.getFileStreamPath(filename);
		// The buffer is sized from the file's length and readFully fills it exactly, so the JSON
		// text is the whole file.
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.filePath = entry.getString("path");
			item.isLocal = entry.getBoolean("local");
			// valueOf throws IllegalArgumentException for a status name that is not in the enum.
			// Progress is not stored, so it starts at 0.
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
		}
		return map;
	}

	void save(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		// Iteration over a ConcurrentHashMap is weakly consistent, so an entry added during save
		// may or may not be written.
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			json.put(entry.getKey(), new JSONObject()
				.put("path", entry.getValue().filePath)
				.put("local", entry.getValue().isLocal)
				.put("status", entry.getValue().status.name()));
		// MODE_PRIVATE replaces any earlier file of that name.
		FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * Returns the entry for uri, creating it if absent. When two callers race, putIfAbsent makes
	 * the loser drop its own new item and take the winner's, so both share one entry.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			CacheItem added = items.putIfAbsent(uri, item);
			if (added != null)
				item = added;
		}
		return item;
	}

	/** Takes over the entries of other, which win over the ones here. */
	void mergeFrom(AudioCacheMap other) { items.putAll(other.items); }

	boolean contains(String uri) { return items.containsKey(uri); }

	void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = item(uri);
		// The listener is told only about a real change: setting the same status twice fires it
		// once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	}

	CacheItem.Status getStatus(String uri) { return getItem(uri).status; }

	/** Marks the file of uri as stored or not; a file that is no longer stored is deleted. */
	void setFlag(String uri, boolean isLocal) {
		CacheItem item = item(uri);
		File file = new File(item.filePath);
		// A file is deleted only on a change from stored to not stored, and only if it exists. The
		// listener hears whether delete() succeeded.
		if (item.isLocal && ! isLocal && file.exists()) {
			boolean success = file.delete();
			if (mapListener != null)
				mapListener.onFileDeleted(uri, item.filePath, success);
		}
		item.isLocal = isLocal;
	}

	void setProgress(String uri, int progress) { item(uri).progress = progress; }

	CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets a fresh CacheItem that is not added to the map. The result reads
		// isLocal false and status NONE, and changes made to it are lost.
		return item != null ? item : CacheItem.empty();
	}

	boolean isCached(String uri) { return getItem(uri).isLocal; }

	String getFilePath(String uri) { return getItem(uri).filePath; }

	/** The app's cache dir: Android points java.io.tmpdir there, and the map has no Context. */
	String getCacheDir() { return new File(System.getProperty("java.io.tmpdir"), "audio").getPath(); }

	String makeFilePath(String uri) {
		// Word characters, dots and dashes are kept; anything else becomes "_", so ".../My
		// Song!.mp3" gives "My_Song_.mp3". The prefix is the unsigned hex of the uri's hashCode,
		// so equal names from different uris rarely clash.
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getCacheDir(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
	}

	void setPath(String uri, String path) { item(uri).filePath = path; }
}
