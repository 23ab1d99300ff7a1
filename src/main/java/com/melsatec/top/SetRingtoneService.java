package com.melsatec.top;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by issue 7
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent) { }
}
