package com.melsatec.top;

import android.app.Activity;
import android.widget.LinearLayout;

// SKELETON: filled in by issue 5
final class AdHelper {
	private AdHelper() { }
	static void loadBanner(Activity activity, LinearLayout layout) { }
	static void refresh() { }
}
