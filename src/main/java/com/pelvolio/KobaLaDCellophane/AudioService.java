package com.pelvolio.KobaLaDCellophane;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with a MediaPlayer and tells the screens what it does through
 * local broadcasts.
 */
public class AudioService extends Service {

	enum State {
		Playing,
		Paused,
		Preparing,
		Stopped
	}

	int queueIndex;

	// TODO(player helper): all of it

	static void playlistLoaded(Playlist playlist) {
	}

	static void playlistExpanded(Playlist playlist) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	String getPlayAction() {
		return "com.pelvolio.KobaLaDCellophane.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.pelvolio.KobaLaDCellophane.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.pelvolio.KobaLaDCellophane.audio.action.STOP";
	}

	String getPrevAction() {
		return "com.pelvolio.KobaLaDCellophane.audio.action.PREV";
	}

	String getNextAction() {
		return "com.pelvolio.KobaLaDCellophane.audio.action.NEXT";
	}

	State getState() {
		return State.Stopped;
	}

	Playlist getPlaylist() {
		return null;
	}

	void setPlaylist(Playlist playlist) {
	}

	void setAutoStart(boolean autoStart) {
	}

	AudioItem getCurrentItem() {
		return null;
	}

	boolean isPlaying() {
		return false;
	}

	boolean isStreaming() {
		return false;
	}

	boolean isPaused() {
		return false;
	}

	boolean isIdle() {
		return true;
	}

	boolean hasTrack() {
		return false;
	}

	String getTitle() {
		return "";
	}

	int getDuration() {
		return -1;
	}

	int getPosition() {
		return -1;
	}

	void seekTo(int position) {
	}

	Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
	}

	Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.SEQUENTIAL;
	}
}
