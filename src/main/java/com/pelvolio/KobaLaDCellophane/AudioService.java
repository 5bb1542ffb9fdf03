/*
 * Playback service that owns one MediaPlayer at a time and takes commands from start intents
 * (PLAY, PAUSE, STOP, PREV, NEXT) and from bound clients. Every track change goes through
 * startTrack: it discards the old player, builds a new one, announces the change, and prepares
 * asynchronously; onPrepared then starts playback and the foreground notification. A PLAY for a
 * playlist the service does not hold sends the load PendingIntent and waits. playlistLoaded or
 * playlistExpanded later posts the handover to the main thread, where the pending track starts.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and tells the screens what it does through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing counts as playing for isPlaying, but only Playing and Paused let duration and
	 * position be read from the player.
	 */
	enum State {
		Playing,
		Paused,
		Preparing,
		Stopped
	}

	private static final String EXTRA = "com.pelvolio.KobaLaDCellophane.extra.";
	private static final String BROADCAST = "com.pelvolio.KobaLaDCellophane.broadcast.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// The running service, to which the playlist manager's worker thread hands its playlists
	private static volatile AudioService instance;

	int queueIndex;

	/**
	 * Main-looper handler: handOver posts here, so the playlist swap and startTrack run on the
	 * main thread and not on the caller's thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	private boolean streaming;
	/**
	 * Sent with every STATE_CHANGED broadcast; only PLAY sets it, so other actions keep its last
	 * value.
	 */
	private int playerType;

	// A PLAY for a playlist that is being loaded: it plays once that playlist is handed in, unless
	// a screen has switched autostart off by handing over its own playlist meanwhile.
	private boolean autoStart;
	private String pendingPlaylistId;
	/**
	 * -1 means no particular track; handOver asks isValidIndex whether the pending index can be
	 * played.
	 */
	private int pendingTrack = -1;

	static void playlistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void playlistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist loaded) {
		final AudioService service = instance;
		// With no running service or no playlist there is nothing to do, and the playlist is
		// dropped.
		if (service == null || loaded == null) return;
		service.handler.post(new Runnable() {
			@Override
			public final void run() {
				// Four things must all hold: autostart is still on, the playlist has an id, the id
				// matches the PLAY request, and the index is valid. A PLAY for "p2" track 3
				// ignores a loaded "p1" and keeps waiting for "p2".
				if (service.autoStart && loaded.playlistId != null && loaded.playlistId.equals(service.pendingPlaylistId)
						&& loaded.isValidIndex(service.pendingTrack)) {
					// Clearing autoStart first means a second handover of the same playlist, such
					// as playlistExpanded after playlistLoaded, does not restart the track.
					service.autoStart = false;
					service.playlist = loaded;
					service.startTrack(service.pendingTrack);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here so that handOver can find this service.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26; below that, NotificationCompat ignores the
		// channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The reference is cleared only if no newer instance has replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches none of the actions and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY without an id, or for the playlist already held, plays at once: id "p1" while
			// "p1" is held goes straight to play(index).
			if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.playlistId))) {
				// Not our playlist: load it, and play the track once playlistLoaded brings it
				autoStart = true;
				pendingPlaylistId = playlistId;
				pendingTrack = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				// With no load intent, the request stays pending until a matching playlist is
				// handed over.
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException x) {
						// If the load intent was cancelled, the pending PLAY is dropped.
						autoStart = false;
					}
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			// PAUSE is ignored unless a track is playing; stopForeground(true) also removes the
			// notification while paused.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
				stopForeground(true);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			// previous() and advance() move the playlist's current index, and the service then
			// starts whatever index they chose.
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver this intent.
		return START_NOT_STICKY;
	}

	/**
	 * Plays the item at index, or the first of the play order for -1. The paused track resumes;
	 * the track already playing goes on.
	 */
	private void play(int index) {
		if (playlist == null) return;
		if (index == -1) {
			// When advance returns false there is nothing to play, and the call returns with
			// playback unchanged.
			if (! playlist.advance(Playlist.AdvanceReason.MANUAL)) return;
			index = playlist.getCurrentIndex();
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		// A track with the same URL, compared ignoring case, counts as the current one: only the
		// index moves, a paused track resumes, and a track that is Preparing or Playing carries on
		// untouched.
		if (state != State.Stopped && AudioItem.isSame(item, currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
				startForeground(NOTIFICATION_ID, buildNotification());
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		// The old player is released first, so only one MediaPlayer exists at a time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// streaming is reset here; only setDataSource sets it true, for a remote item with no
		// cached copy.
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the Preparing state and the title, so receivers see the
		// new item first.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setState(State.Preparing);
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
		try {
			setDataSource(currentItem);
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException x) {
			// A source that cannot be opened ends in fail(), which stops the service and
			// broadcasts ERROR with the track's title.
			fail();
		}
	}

	/**
	 * The cached copy when the audio cache holds one, else the asset under the playlist's folder,
	 * the file, or the remote URL, which is streamed.
	 */
	private void setDataSource(AudioItem item) throws IOException {
		// A cached copy in the shared cache wins over every source, ASSET and FILE items included,
		// whenever it holds the item's URL.
		String copy = AudioCacheMap.sharedCopy(item.url);
		if (copy != null) {
			player.setDataSource(copy);
		} else if (item.isAsset()) {
			AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
			// setDataSource(AssetFileDescriptor) exists from API 24; older versions pass the
			// descriptor with its offset and length, since an asset can be a slice of a larger
			// file.
			if (Build.VERSION.SDK_INT >= 24) {
				player.setDataSource(afd);
			} else {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
			afd.close();
		} else {
			player.setDataSource(item.url);
			// REMOTE and LIVE items set streaming; a FILE item opened by its path does not.
			streaming = item.isRemote();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepared callback from a player that has already been replaced is ignored.
		if (mp != player) return;
		mp.start();
		setState(State.Playing);
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// COMPLETED, unlike MANUAL, tells the playlist that the track ended by itself; if advance
		// returns false, the service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		// The title is read before stop() clears currentItem; read afterwards, the message would
		// name no track.
		String title = getTitle();
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(State.Stopped);
		stopForeground(true);
		// stopSelf ends the started service; bound clients keep it alive until they unbind.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		// The state is copied into the held playlist, if there is one, before it is broadcast.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		Intent open = new Intent(this, Audio505718.class);
		open.putExtra("fromNotification", true);
		// FLAG_IMMUTABLE exists from API 23; FLAG_UPDATE_CURRENT replaces the extras of any
		// matching PendingIntent that already exists.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_black_24dp)
				.setContentTitle(getTitle())
				.setContentText(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
				.setOngoing(true)
				.build();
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
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Playing, or preparing to play.
	 */
	boolean isPlaying() {
		return state == State.Playing || state == State.Preparing;
	}

	boolean isStreaming() {
		return streaming;
	}

	boolean isPaused() {
		return state == State.Paused;
	}

	boolean isIdle() {
		return state == State.Stopped;
	}

	boolean hasTrack() {
		return currentItem != null;
	}

	String getTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	int getDuration() {
		// Only Playing and Paused have a prepared player; every other state returns -1 without
		// touching it.
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	int getPosition() {
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			// POSITION_CHANGED is sent as soon as the seek is requested, not when it completes.
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// With no playlist, OFF is reported, and getShuffleMode reports SEQUENTIAL the same way.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		// A mode set while no playlist is held is dropped.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
