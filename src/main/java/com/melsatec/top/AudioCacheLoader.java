package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by issue 8
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
