package com.melsatec.top;

import android.content.Context;

/**
 * The app's name and colours.
 */
final class AppUtils {
	private AppUtils() {
	}

	/**
	 * @return the app's name, as the launcher shows it.
	 */
	static String getDefaultTitle(Context context, int accentColor) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * @return the theme's accent colour.
	 */
	static int getAccentColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}
}
