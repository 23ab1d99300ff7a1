package com.melsatec.top;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: filled in by issue 4
public class AudioService extends Service {
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	int startPosition;
	private Playlist playlist;

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
	Playlist getPlaylist() { return playlist; }
	void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	void setAutoResume(boolean autoResume) { }
	String getPlayAction() { return "com.melsatec.top.audio.action.PLAY"; }
	String getPauseAction() { return "com.melsatec.top.audio.action.PAUSE"; }
	String getStopAction() { return "com.melsatec.top.audio.action.STOP"; }
	String getPreviousAction() { return "com.melsatec.top.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.melsatec.top.audio.action.NEXT"; }
	void seekTo(int millis) { }
	boolean hasTrack() { return false; }
	boolean isStopped() { return true; }
	boolean isPaused() { return false; }
	boolean isPlaying() { return false; }
	boolean isStreaming() { return false; }
	String getNowPlayingText() { return ""; }
	AudioItem getCurrentItem() { return null; }
	int getCurrentPosition() { return -1; }
	int getDuration() { return -1; }
	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	void setRepeatMode(Playlist.RepeatMode mode) { }
	Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
	static void onPlaylistLoaded(Playlist playlist) { }
	static void onPlaylistExpanded(Playlist playlist) { }
}
