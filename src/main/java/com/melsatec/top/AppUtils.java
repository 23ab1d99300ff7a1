package com.melsatec.top;

import android.content.Context;

// SKELETON: filled in by issue 5
final class AppUtils {
	private AppUtils() { }
	static String getDefaultTitle(Context context, int accentColor) { return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(); }
	static int getAccentColor(Context context) { return 0; }
}
