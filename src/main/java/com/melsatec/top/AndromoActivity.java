package com.melsatec.top;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the player screens: their content view, toolbar title and colours, Up navigation and ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Tells whether a screen has a parent screen in the app to go Up to.
	 */
	static class ParentNavigation {
		boolean isReachable(AndromoActivity activity, String theme) {
			return activity.getSupportParentActivityIntent() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
		// Runs once the window is attached, that is after the screen has started.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar has the theme's primary colour; its text colour (-1) comes from the toolbar theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * The first screen of getParentClassNamesArray() that is in the app; Up goes there.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		for (String name : getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(this, name);
			if (intent.resolveActivity(getPackageManager()) != null) {
				return intent;
			}
		}
		return null;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends the screens' menu set-up; the base screen adds no items of its own (the screens pass flag false).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once after the screen has started, to load the ads.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTypeForAnalytics();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract void setContentView();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
}
