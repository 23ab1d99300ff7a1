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
		Audio568918.access$3300(activity, item, result);
	}
	
	@Override
	public final void onError (String url, int errorCode) {
		switch (errorCode) {
		case -1:
		case -3:
			activity.lastBad7Html = url;
			break;
		default:
			break;
		}
	}	
}
