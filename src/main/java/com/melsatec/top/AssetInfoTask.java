package com.melsatec.top;

import android.content.res.AssetFileDescriptor;

// SKELETON: filled in by issue 6
class AssetInfoTask extends InfoLoadingTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) { this.callback = callback; }

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) { return null; }

	@Override
	protected void onPostExecute(TrackInfo info) { callback.onTrackInfo(info); }
}
