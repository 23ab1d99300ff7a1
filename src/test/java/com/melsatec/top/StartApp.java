/*
 * Opens each launcher activity the package manager resolves for this package and prints what it
 * shows. For each screen it lays out the recycler at 1080×1920 so rows exist as children, then
 * prints the title, each row's texts and the music controls' texts. texts walks a view tree depth
 * first, returning a TextView's text or joining its children's non-empty texts with " | ".
 */
package com.melsatec.top;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, Robolectric: each launcher screen of the manifest, and prints what it shows.
 * Not part of the test run; start it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.bindAudioService();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			// asSubclass fails at once if a resolved launcher name is not an Activity.
			Activity screen = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class))
					.setup().get();
			Host.settle();
			RecyclerView list = screen.findViewById(R.id.recycler);
			// RecyclerView creates row views only when measured and laid out, so this pass gives
			// it children; only rows that fit 1920 pixels are printed.
			list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 1080, 1920);
			System.out.println("== " + info.activityInfo.name + ": " + screen.getTitle());
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + (i + 1) + ". " + texts(list.getChildAt(i)));
			}
			System.out.println("  now playing: " + texts(screen.findViewById(R.id.music_controls)));
		}
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (!text.isEmpty()) {
					// The separator goes only between texts, so "Intro" and "0:05" give "Intro |
					// 0:05".
					all.append(all.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		// A view that is neither a TextView nor a group, or a group without text, gives an empty
		// string, which its parent skips.
		return all.toString();
	}
}
