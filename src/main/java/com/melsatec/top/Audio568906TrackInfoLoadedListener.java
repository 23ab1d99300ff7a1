/*
 * Callback that fills the track-info fields of Audio568906 from an AudioItem and its looked-up
 * TrackInfo, then replaces dialog 3 with dialog 2.
 */
package com.melsatec.top;

final class Audio568906TrackInfoLoadedListener implements TrackInfoCallback
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906TrackInfoLoadedListener(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // Clearing currentTask and pendingItem marks the lookup as finished.
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }	
}
