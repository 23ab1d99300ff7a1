package com.melsatec.top;

final class Audio568906Closure17 implements TrackInfoCallback
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906Closure17(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio568906.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio568906.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio568906.access$5500(audio);
        audio.showDialog(2);
    }	
}
