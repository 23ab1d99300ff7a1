package com.melsatec.top;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * @return the colour the theme attribute holds, 0 if none.
	 */
	static int resolveColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	/**
	 * @return the resource id (a style, a drawable...) the theme attribute holds, 0 if none.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/**
	 * @return the context with the theme (an overlay such as the toolbar's) applied over its own.
	 */
	static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * @return the primary text colour of the context's theme.
	 */
	static int getPrimaryColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * @return the secondary text colour of the context's theme, or the primary colour if it has none.
	 */
	static int getSecondaryColor(Context context, int primaryColor) {
		return resolveColor(context, android.R.attr.textColorSecondary, primaryColor);
	}

	private static int resolveColor(Context context, int attr, int defaultColor) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, defaultColor);
		} finally {
			values.recycle();
		}
	}
}
