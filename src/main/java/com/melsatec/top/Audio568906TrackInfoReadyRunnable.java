/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description,
 * with every looked-up field blank.
 */
package com.melsatec.top;

final class Audio568906TrackInfoReadyRunnable implements Runnable
{
	final Audio568906 audio;
	final AudioItem item;
    
    Audio568906TrackInfoReadyRunnable(Audio568906 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Gives the same end state as the track-info callback when it receives no TrackInfo, and
        // clears currentTask and pendingItem.
        audio.currentTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }	
}
