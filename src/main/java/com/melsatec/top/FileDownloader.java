package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by issue 8
public class FileDownloader extends IntentService {
	public FileDownloader() { super("FileDownloader"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
