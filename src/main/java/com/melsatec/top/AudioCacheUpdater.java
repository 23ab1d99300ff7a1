package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by issue 8
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
