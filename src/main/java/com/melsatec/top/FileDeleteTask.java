package com.melsatec.top;

import android.os.AsyncTask;

// SKELETON: filled in by issue 8
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }

	@Override
	protected void onPostExecute(Boolean success) { callback.onResult(success); }
}
