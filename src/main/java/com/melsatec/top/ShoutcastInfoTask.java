package com.melsatec.top;

// SKELETON: filled in by issue 6
class ShoutcastInfoTask extends InfoLoadingTask<String, ShoutcastInfo> {
	interface ResultListener {
		void onResult(ShoutcastInfo info);
		void onError(String url, int code);
	}

	private final ResultListener listener;

	ShoutcastInfoTask(ResultListener listener) { this.listener = listener; }

	@Override
	protected ShoutcastInfo doInBackground(String... urls) { return ShoutcastInfo.empty(); }

	@Override
	protected void onPostExecute(ShoutcastInfo info) { listener.onResult(info); }
}
