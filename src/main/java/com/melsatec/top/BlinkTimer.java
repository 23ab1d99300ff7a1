package com.melsatec.top;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread at a steady interval between start() and stop().
 */
class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			action.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkTimer(Runnable action) {
		this.action = action;
	}

	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
