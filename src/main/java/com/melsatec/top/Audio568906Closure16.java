package com.melsatec.top;

final class Audio568906Closure16 implements ShoutcastInfoTask.ResultListener
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906Closure16(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        Audio568906.access$3300(audio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int code)
    {
        if(code == -3 || code == -1)
            audio.lastBadHtml = s;
    }	
}
