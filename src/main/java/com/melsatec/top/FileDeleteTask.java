package com.melsatec.top;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths)
			success = new File(path).delete() && success;
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) { callback.onResult(success); }
}
