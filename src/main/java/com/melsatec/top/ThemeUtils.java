package com.melsatec.top;

import android.content.Context;

// SKELETON: filled in by issue 5
final class ThemeUtils {
	private ThemeUtils() { }
	static int resolveColor(Context context, int attr) { return 0; }
	static int resolveResourceId(Context context, int attr) { return 0; }
	static Context themedContext(Context context, int themeResId) { return context; }
	static int getPrimaryColor(Context context) { return 0; }
	static int getSecondaryColor(Context context, int primaryColor) { return primaryColor; }
}
