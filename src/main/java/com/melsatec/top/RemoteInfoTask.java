package com.melsatec.top;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL; hands over null when the file cannot be read.
 */
class RemoteInfoTask extends InfoLoadingTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
