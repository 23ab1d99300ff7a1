package com.melsatec.top;

// SKELETON: filled in by issue 6
class RemoteInfoTask extends InfoLoadingTask<String, TrackInfo> {
	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) { this.callback = callback; }

	@Override
	protected TrackInfo doInBackground(String... urls) { return null; }

	@Override
	protected void onPostExecute(TrackInfo info) { callback.onTrackInfo(info); }
}
