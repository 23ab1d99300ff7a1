/*
 * Passes a Shoutcast info lookup for one AudioItem on to Audio568906: a result goes to
 * onTrackInfoReady together with that item, and an error can record the failing url.
 */
package com.melsatec.top;

final class Audio568906ItemLoadListener implements ShoutcastInfoTask.ResultListener
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906ItemLoadListener(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        audio.onTrackInfoReady(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only NOT_A_STATUS and NOT_A_PAGE are kept, as lastBadHtml. Every other error code is
        // dropped.
        if(code == ShoutcastInfoTask.NOT_A_STATUS || code == ShoutcastInfoTask.NOT_A_PAGE)
            audio.lastBadHtml = url;
    }	
}
