package com.melsatec.top;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: filled in by issue 5
public abstract class AndromoActivity extends AppCompatActivity {
	static class ParentNavigation {
		public ParentNavigation() { }
		boolean isReachable(Activity activity, String theme) { return false; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected void setToolbarTitle(int resId) { setTitle(resId); }
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean x) { return super.onCreateOptionsMenu(menu); }
	public void onDelayedAdLoad() { }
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
