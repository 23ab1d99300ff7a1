/*
 * Passes a Shoutcast info result to the activity to show for the item. For NOT_A_PAGE or
 * NOT_A_STATUS errors it records the URL in lastBad7Html; other errors are ignored.
 */
package com.melsatec.top;

final class ItemLoadListener implements ShoutcastInfoTask.ResultListener {
	final Audio568918 activity;
	final AudioItem item;
	
	ItemLoadListener(Audio568918 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult (ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError (String url, int errorCode) {
		switch (errorCode) {
		case ShoutcastInfoTask.NOT_A_PAGE:
		case ShoutcastInfoTask.NOT_A_STATUS:
			activity.lastBad7Html = url;
			break;
		default:
			break;
		}
	}	
}
