package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by issue 8
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
