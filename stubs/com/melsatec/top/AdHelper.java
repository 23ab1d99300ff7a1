package com.melsatec.top;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which cannot run here: it loads no ads and puts nothing into the layout.
 */
final class AdHelper {
	private AdHelper() {
	}

	/** The ad service would load a banner into the layout. */
	static void loadBanner(Activity activity, LinearLayout layout) {
	}

	/** The ad service would load a new ad. */
	static void refresh() {
	}
}
