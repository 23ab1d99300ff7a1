package com.melsatec.top;

final class Audio568906Closure18 implements Runnable
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906Closure18(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio568906.access$5300(audio);
        Audio568906.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio568906.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }	
}
