/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, seek, previous, next,
 * shuffle and repeat controls. Playback goes through a bound AudioService and download state
 * through a bound AudioCacheService. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved as a JSON file by Audio505718_PlaylistManager, which returns it
 * through a static slot plus a local broadcast. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist, cancels the cache sync, unbinds and unregisters,
 * so nearly every path checks audioService and audioCacheService for null. The playlist field is
 * the shared state that connection callbacks, receivers, menus and CacheSyncTask all read. Several
 * of those paths replace it with the player's own instance when the two match.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Rows report taps and long-press menus back here through the two PlaylistAdapter listener
 * interfaces, and the player control buttons report through View.OnClickListener, all dispatched
 * by view id in onClick.
 */
public class Audio505718 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemListener, PlaylistAdapter.MenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Static, so the ad-support answer worked out once by isAdSupported is reused by every later
	 * instance of this activity in the same process.
	 */
	private static SharedState sharedState = new SharedState();
	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; it stays -1
	 * when no entry matches, and is passed to ActivityTitles.get for the fallback share text.
	 */
	int activityIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Type of a sound request parked while permissions are asked for: 1 ringtone, 2 notification,
	 * 3 alarm, or -1 for none; every dialog button, cancel and permission result path resets it to
	 * -1.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position that the parked sound request applies to, kept in step with
	 * pendingPermissionType and reset together with it.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart, so a preference change made elsewhere is
	 * picked up when the activity comes back to the foreground.
	 */
	private QualityMode qualityMode = QualityMode.STREAM;
	/**
	 * Created lazily by showToast and then reused, so a fast run of mode changes rewrites the text
	 * of one toast instead of stacking new ones.
	 */
	private Toast toast = null;
	
	/**
	 * Background of the music_controls bar; applyToolbarColors stores it only when a real color is
	 * passed, so a -1 keeps the previous value.
	 */
	private int toolbarColor;
	
	// Tint colors of the player controls
	private int accentColor = 0xdfffffff;
	/**
	 * Tints the shuffle and repeat indicators in their off state; applyThemeColors replaces it
	 * with a blend of the toolbar color and accentColor whenever a toolbar theme style is found.
	 */
	private int secondaryColor = 0xdfffffff;
	
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it to
	 * decide between binding again and refreshing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called for the player, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row context menu
	 * and the matching handlers in onContextItemSelected; shareInToolbar decides whether the share
	 * action survives in the options menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInToolbar = false;
	
	/**
	 * Phase of the blink on the current-time view, flipped on each run of the titleBlinker task.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created during construction on the main thread, so runnables posted from the track-info
	 * callbacks run on that thread where dialogs and views may be touched.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
	 * across restarts and compared with the no_track string to decide whether later updates may
	 * overwrite the title.
	 */
	private String statusText;
	
	// Track to start playing once the playlist and the player are ready
	private int autoPlayTrack = -1;
	
	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the player service binding is established; it settles which playlist
		// instance the activity and the player share, starts any requested playback, and refreshes
		// the mode indicators and cache rows.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service rather than the service itself, and
			// the null checks below allow for that reference giving back nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			// A player that is paused on this same playlist makes the current-time view blink,
			// matching the state the Paused broadcast would have produced while the activity was
			// away.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}
			// If the player already holds a non-empty playlist that matches ours, the activity
			// adopts the player's instance so both share one current index and shuffle order; if
			// the player has none or an empty one it gets ours; a different non-empty playlist is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				if (pl != null && pl.size() != 0) {
					if (playlist.matches(pl)) {
						playlist = pl;
						// Reset the queue position and turn auto start off, as the other hand-over
						// paths in this class do before asking for playback.
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(pl);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
				}
				// A track requested by the launching intent takes precedence over a pending
				// refresh; both markers are cleared once playback has been requested so a
				// reconnect does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The indicators are drawn from the stored preferences, which getShuffleMode and
			// getRepeatMode read first, then a cache sync pass runs now that the player state can
			// be compared.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
			syncCacheState();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};
	
	private AudioService audioService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the cache service binding is established; it makes the shared cache file the
		// open one, then asks for this activity's own cache file to be merged in.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Switch the service to the shared cache file, saving the one it had open
			
			AudioCacheService cacheService = audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				// Three cases: no cache map loaded, so the shared file is opened; a map from
				// another named file, which is saved and closed first; or a map with no file name,
				// where the shared file is opened passing true.
				if (cacheService.cacheMap != null) {
					if (! "audio_cache.dat".equals(cacheService.currentFile)) {
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
							cacheService.openCache("audio_cache.dat", true);
						} else {
							cacheService.saveCache(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.openCache("audio_cache.dat", false);
						}
					}
				} else {
					cacheService.openCache("audio_cache.dat", false);
				}
			}
			
			// Merge this activity's own cache file into the shared one
			
			AudioCacheService loaderService = audioCacheService;
			// The merge runs only when the per-activity file is not reported as not found and is
			// not already the open file; AudioCacheLoader is started with MERGE_AND_DELETE set.
			if ("Audio505718_cache.dat".length() > 0 && ! AudioCacheService.isNotFound(loaderService, "Audio505718_cache.dat")
					&& ! "Audio505718_cache.dat".equals(loaderService.currentFile)) {
				Intent loadIntent = new Intent(loaderService, AudioCacheLoader.class);
				loadIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", "Audio505718_cache.dat");
				loadIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", true);
				loaderService.startService(loadIntent);
			}
			// Rows may now show stale download states, so a sync pass is started against the
			// freshly opened cache.
			syncCacheState();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// The audioCacheService reference itself is kept after a disconnect; only the flag and
			// audioCacheApi are cleared.
			cacheBound = false;
			audioCacheApi = null;
		}
	};

	/**
	 * Holds the return value of bindService in onStart and is set again on connection; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	
	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop; the null checks there keep a second onStart from registering them twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Task to sync the cache state of the playlist items with storage and the player
	
	private CacheSyncTask cacheSyncTask;
	/**
	 * Background pass that brings each row's cache record in line with storage and with the
	 * player. doInBackground returns a Boolean telling whether any record changed, and
	 * onPostExecute redraws the list only then. It reads the activity's fields from the worker
	 * thread, so it depends on syncCacheState cancelling the previous run before a new one starts.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		/**
		 * Must be assigned before execute; syncCacheState does so right after construction.
		 */
		Audio505718 activity;
		
		@Override
		protected final Object doInBackground(Object[] opts) {
			
			Playlist currentPlaylist = activity.playlist;
			boolean updateUi = false;

			// Without a playlist or a cache service nothing is checked and the pass returns false,
			// leaving the list as it is.
			if (currentPlaylist != null && activity.audioCacheService != null) {

				// Avoid pinning nonexistent files when there is no storage.
				
				String storageState = Environment.getExternalStorageState();
				// Read-only mounted storage still counts as present, because pinned files only
				// need to be readable; isOnline decides whether queued downloads may be restarted.
				boolean hasStorage = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean isOnline = ConnectionChecker.isAllowed();
				
				// With a player the pass also syncs playing states and restarts queued downloads;
				// without one, the limited branch below reconciles only pinned and downloaded
				// flags.
				if (activity.audioService != null) {

					// Get service state and current track
					
					boolean serviceMatches = (activity.playlist.matches(activity.audioService.getPlaylist()));
					// When the player is on another playlist the current item is the empty
					// placeholder, and the serviceMatches checks below keep every row from being
					// treated as the player's current one.
					AudioItem currentItem = serviceMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							
							String url = item.url;
							
							boolean isCurrentItem = false;
							if (currentItem != null && item.url != null && currentItem.url != null) {
								// Rows are matched to the playing item by AudioItem.keyOf of both
								// urls, ignoring case, so two urls with the same key count as the
								// same track.
								isCurrentItem = AudioItem.keyOf(item.url).equalsIgnoreCase(AudioItem.keyOf(currentItem.url));
							}
							
							if (activity.audioCacheService.hasItem(url)) {
								
								// Sync downloaded and pinned flags with storage.
								
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								// Reconciliation table: a pinned record whose file is gone is
								// unpinned; a downloaded, unpinned record whose file exists is
								// pinned; a downloaded record whose file is gone goes back to
								// NONE. For example, after storage is removed every pinned row is
								// unpinned on the next pass.
								if (cacheItem.pinned) {
									if (! (hasStorage && activity.isCachedFilePresent(cacheItem.path))) {
										
										// Something is missing - reset everything
										
										activity.audioCacheService.setItemPinned(url, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasStorage && activity.isCachedFilePresent(cacheItem.path)) {
										
										// Nothing is missing - this can just be pinned
										
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										
										// Something is missing - reset everything
										
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									
									updateUi = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED record is pushed to the downloader again only while
								// online, and only for items that are downloadable and not live
								// streams.
								if (isOnline && state == CacheItem.CacheState.QUEUED) {

									// Start or restart download
									
									if (item.isDownloadable() && ! item.source.isLive()) {
										activity.audioCacheService.downloadQuietly(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (! serviceMatches || ! isCurrentItem)) {
									
									// Reset playing/streaming state
									
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updateUi = true;
								}
							}
							
							// For the player's current row the record follows the player: playing
							// and streaming gives STREAMING, playing from a file gives PLAYING,
							// paused gives PAUSED. In any other player state, such as stopped, the
							// row is skipped without marking the UI for an update.
							if (serviceMatches && isCurrentItem) {
								
								// Synchronize playing state with player
								
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (! activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								
								updateUi = true;
							}
						}					
					}
				} else {
					
					// Limited synchronization without player
					
					int n = activity.playlist.size();
					// Same pinned and downloaded reconciliation as above, without touching playing
					// states or downloads; each record that reaches the end of the loop body marks
					// the UI for an update.
					for (int i = 0; i < n && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									if (hasStorage && activity.isCachedFilePresent(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasStorage && activity.isCachedFilePresent(cacheItem.path)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updateUi = true;
							}
						}
					}
					
				}
	
			}
			
			// Autoboxed to Boolean, which onPostExecute casts back; every path returns this value,
			// so the cast there always holds.
			return updateUi;
		}
		
		@Override
		protected final void onCancelled() {
						
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateUi = (Boolean)result;
			// A run cancelled by a newer syncCacheState call never redraws; a full
			// notifyDataSetChanged is used because any number of rows may have changed.
			if (!isCancelled() && updateUi.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Runs a sync pass of the rows' cache states once the cache service and the playlist are there,
	 * in place of one still running.
	 */
	private void syncCacheState() {
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}
	
	// Hands a newly loaded playlist to the player, keeping the player's current track selected
	
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a player or a new playlist; when the player has no playlist the new
		// one is handed over directly without the matching below.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				Playlist current = playlist;
				// Callers assign the new playlist to the field first, so current is normally
				// newPlaylist itself; same stays true when it is the player's instance or equal to
				// it on all ten compared fields.
				boolean same = true;
				if (current != servicePlaylist) {
					// The instanceof test fails only when current is null, which counts as
					// different.
					if (current instanceof Playlist) {
						if (! EqualityHelper.areEqual(servicePlaylist.expandMode, current.expandMode)
								|| ! EqualityHelper.areEqual(servicePlaylist.playlistId, current.playlistId)
								|| ! EqualityHelper.areEqual(servicePlaylist.ownerClass, current.ownerClass)
								|| ! EqualityHelper.areEqual(servicePlaylist.folder, current.folder)
								|| ! EqualityHelper.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
								|| ! EqualityHelper.areEqual(servicePlaylist.source, current.source)
								|| ! EqualityHelper.areEqual(servicePlaylist.repeatMode, current.repeatMode)
								|| ! EqualityHelper.areEqual(servicePlaylist.version, current.version)
								|| ! EqualityHelper.areEqual(servicePlaylist.items, current.items)
								|| ! EqualityHelper.areEqual(servicePlaylist.shuffledItems, current.shuffledItems)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (! same) {
					// A player busy with a playlist that does not match the new one is left
					// untouched, and the method returns before setPlaylist.
					if (! servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The player's current index is kept only if the item there is still the one
					// playing; otherwise the new list is searched, first by AudioItem equality,
					// then by case-insensitive url. For example, with the player on index 3 and
					// the same item still there, the new playlist also gets index 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index of -1 or one outside the new list leaves the new playlist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the player's state, which savePlaybackState later
				// stores by name.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}
	
	/**
	 * A cached file counts as present only with a bound cache service, a non-empty path and an
	 * existing file at that path.
	 */
	private boolean isCachedFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}
	
	// Track info dialog state
	
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog so the description stays in place across a restart.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled just before showDialog(2) and read by onPrepareDialog;
	 * empty or null values hide the matching section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Callbacks compare it by identity, so a result arriving
	 * after a cancel or a newer request is dropped; it is saved as a Parcelable so a restart can
	 * resume the fetch.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask currentInfoTask;
	
	/**
	 * Written and read across threads, hence volatile; isNewHtml treats a live url equal to this
	 * value as already tried, so no html fetch is started for it again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when a stored playlist exists; it selects the load, expand and save path over the fixed
	 * resource playlist, and onRestart and onStop act only when it is set.
	 */
	private boolean playlistExpandable;
	private boolean pendingRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null while the options menu is not built or the refresh item was removed; showRefreshAction
	 * then records the request in progressActive instead.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Marks a progress display requested before the refresh item existed; onCreateOptionsMenu
	 * replays it, and it is saved across restarts.
	 */
	private boolean progressActive;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	private Playlist playlist;
	
	private AudioCacheApi audioCacheApi;
	/**
	 * Looked up again on each updatePlayerUi and cleared in onStop, which also stops
	 * progressUpdater from rescheduling itself.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * True only when the player's playlist matches the activity's; most control paths fall back to
	 * changing only the local list when this is false.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Before Android M the write-settings permission is granted at install time, so only newer
	 * releases need Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} 
		return true;
	}
	
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony being present.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Passing -1 derives the accent from the toolbar theme's on-color; with no toolbar theme style
	 * the previous accentColor stays. The secondary color is then a blend of the toolbar color and
	 * the accent, used for the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int bgColor) {
		ImageView playIcon;
		ImageView pauseIcon;
		TextView titleText;
		TextView currentTimeText;
		ImageView prevIcon;
		ImageView nextIcon;
		ImageView shuffleIcon;
		ImageView repeatIcon;
		TextView totalTimeText;
		
		if (bgColor == -1) {
			int styleId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				int toolbarColor = ThemeUtils.getThemeColor(this, styleId);
				bgColor = ThemeUtils.getOnColor(toolbarColor);
				accentColor = bgColor;
			}
		} else {
			accentColor = bgColor;
		}
		
		secondaryColor = accentColor;
		int styleId = ThemeUtils.getThemeStyle(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			int toolbarColor = ThemeUtils.getThemeColor(this, styleId);
			secondaryColor = ThemeUtils.blend(toolbarColor, accentColor);
		}
		
		// Play, pause, previous, next, title and both time labels take the accent; shuffle and
		// repeat take the secondary color until updateShuffleIndicator and updateRepeatIndicator
		// recolor them by mode.
		playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		titleText = findViewById(R.id.track_title);
		if (titleText != null) {	
			titleText.setTextColor(accentColor);
		}
		
		currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null) {	
			currentTimeText.setTextColor(accentColor);
		}
		
		prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		totalTimeText = findViewById(R.id.time_total);
		if (totalTimeText != null) {	
			totalTimeText.setTextColor(accentColor);
		}
	}
	
	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and playTrack clears it,
	 * so those later calls look the view up again.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}
	
	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}
	
	/**
	 * statusText is updated before the view lookup, so the text is remembered even when the
	 * controls were not inflated.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getString(R.string.Audio505718_activity_title);
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || ! playlist.isValidIndex(position)) return;
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs telephony; a device reporting PHONE_TYPE_NONE never sees
		// it.
		if (ringtoneAllowed && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
		
		// The cache and player actions, each offered where its handler acts
		if (item != null) {
			AudioCacheService cache = audioCacheService;
			boolean cached = cache != null && cache.isCached(item.url);
			// Without a cache service or a loaded cache map the state counts as NONE, so neither
			// download nor cancel is treated as in progress.
			CacheItem.CacheState state = cache != null && cache.cacheMap != null ? cache.cacheMap.getState(item.url) : CacheItem.CacheState.NONE;
			boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
			// Downloading is offered only for downloadable, non-live items that are neither cached
			// nor already queued or downloading.
			if (item.isDownloadable() && ! item.source.isLive() && ! cached && ! downloading) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
			if (downloading) menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			if (cached) {
				menu.add(15, position, 0, R.string.audio_context_menu_play_cached);
			} else {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
			}
			// A row is current only when the player plays this playlist and the position is its
			// current track; pause and stop are offered only then.
			boolean current = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
			if (current && audioService.isPlaying()) menu.add(16, position, 0, R.string.audio_context_menu_pause);
			if (current && (audioService.isPlaying() || audioService.isPaused())) menu.add(17, position, 0, R.string.audio_context_menu_stop);
			// Resetting the position is offered for the current track or for any item with saved
			// progress above zero.
			if (audioService != null && (current || (cache != null && cache.getItem(item.url).progress > 0))) {
				menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
			}
			if (cached) menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}
	
	@Override
	protected final void applyToolbarColors(int bgColor, int themeColor) {
		// A bgColor of -1 keeps the earlier background; themeColor is passed on unchanged, where
		// -1 means derive from the toolbar theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlLayout = findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(themeColor);
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio505718_activity_title);
	}
	
	@Override
	protected final boolean isAdSupported() {
		SharedState state = sharedState;
		// The first call computes the answer and marks it checked in the static state; later calls
		// in the same process return the stored answer.
		if (! state.checked) {
			// The string comparison is always true, so ads are enabled exactly when
			// AdConfig.hasAdUnit returns non-null.
			state.enabled = ! "none".equals("none") || (AdConfig.hasAdUnit(this) != null);
			state.checked = true;
		}
		return state.enabled;
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void refreshAdLayout() {
		super.refreshAdLayout();
		// After the base class refresh the banner is attached again to contentAdLayout.
		AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 50 is the return from the system write-settings screen; if the permission is now
		// granted and a sound request is parked, the storage permission step follows; otherwise
		// the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playerIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playerIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYER_TYPE", 0);
				startService(playerIntent);
				getEventName();
				getString(R.string.Audio505718_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {

			Intent shareIntent = null;
			switch (item.getGroupId()) {
			case 1:
				// With write-settings access the request goes straight to the storage permission
				// step; without it the user is first sent to the system settings, and
				// onActivityResult resumes with the same type and position.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem i = playlist.getItem(position);
						if (i != null) {
							String status = describeTrack(i);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				// The item is parked and the progress dialog is shown; onPrepareDialog for id 3
				// then starts the actual info fetch.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			case 11:
				// Download and play: a PLAY intent for AudioService carries the track index,
				// playlist id, manager prefix, title and a pending load-playlist intent. It is
				// wrapped as a PendingIntent and given to the cache service so playback can start
				// after the download. Two request codes from RequestCodes.next keep the two
				// PendingIntents from replacing each other.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLive()) {
						int playRequestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String audioTitle = audioItem.title;
						
						Intent play_track = new Intent("com.pelvolio.KobaLaDCellophane.audio.action.PLAY", null, this, AudioService.class);
						play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", position);
						play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYER_TYPE", 0);
						if (localPlaylist != null) {
							play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYLIST_ID", localPlaylist.playlistId);
						}
						play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYLIST_MANAGER_PREFIX", Audio505718_PlaylistManager.getPrefix());
						if (audioTitle != null && ! audioTitle.isEmpty())	{
							play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.TITLE", audioTitle);
						}

						Intent load_playlist = Audio505718_PlaylistManager.createLoadIntent(this, "Audio505718_playlist.json");
						play_track.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load_playlist, 0));
						
						PendingIntent play_track_service = PendingIntent.getService(this, playRequestCode, play_track, 0);
						if (play_track_service != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with the same url and autoplay
							// PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, play_track_service);
							} else {
								Intent intentDownload = new Intent("com.pelvolio.KobaLaDCellophane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intentDownload.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", audioItem.url);
								intentDownload.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", true);
								intentDownload.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY_INTENT", play_track_service);
								startService(intentDownload);
							}
							getEventName();
							getString(R.string.Audio505718_activity_title);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case 12:
				// Plain download without autoplay, directly through the bound cache service or
				// through a DOWNLOAD intent on the application context.
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if (i != null && i.isDownloadable() && ! i.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadQuietly(i.url);
							return true;
						}
						Intent intentDownload = new Intent("com.pelvolio.KobaLaDCellophane.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intentDownload.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", i.url);
						intentDownload.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", false);
						startService(intentDownload);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling is sent only while the record is QUEUED or DOWNLOADING; the CANCEL
				// intent to FileDownloader carries the url, the current time and the open cache
				// file name.
				if (playlist != null && audioCacheService != null) {
					AudioItem i = playlist.getItem(position);
					if (i != null) {
						String url = i.url;
						if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
							CacheItem.CacheState state = audioCacheService.cacheMap.getState(url);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent intentCancel = new Intent("com.pelvolio.KobaLaDCellophane.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intentCancel.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", url);
								intentCancel.putExtra("com.pelvolio.KobaLaDCellophane.extra.TIMESTAMP", System.currentTimeMillis());
								intentCancel.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(intentCancel);
								return true;
							}
						}
					}
				}
				break;
			case 14:
			// Both play entries go through playTrack; whether the cached copy is used is left to
			// the player and the cache.
			case 15:
				playTrack(position);
				getEventName();
				getString(R.string.Audio505718_activity_title);
				break;
			case 16:
				// Pause and stop act only on the player's current track of this playlist; queue
				// position and auto start are reset before the intent is sent.
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position))) {
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intentPause);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position))) {
					audioService.queueIndex = 0;
					audioService.setAutoStart(false);
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentStop);
					return true;
				}
				break;
			case 18:
				// For the current track the player seeks to 0 and the saved progress is cleared;
				// for any other row only the saved progress is cleared. Either way the rows are
				// redrawn so the progress display follows.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
						audioService.queueIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				if (playlist != null) {
					AudioItem i = playlist.getItem(position);
					if (i != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(i.url);
							return true;
						}
						Intent intentDelete = new Intent("com.pelvolio.KobaLaDCellophane.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intentDelete.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", i.url);
						startService(intentDelete);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.show();
			bar.setTitle(R.string.Audio505718_activity_title);
		}
		
		// applyToolbarColors later looks up R.id.music_controls as a LinearLayout, so it finds the
		// inflated bar only if the inflated root carries that id.
		ViewStub controlStub = findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The index is this class's position in activity_000_classes, matched as package plus "."
		// plus the entry. For example, entry "Audio505718" must equal
		// "com.pelvolio.KobaLaDCellophane.Audio505718". If no entry matches, the index stays -1.
		if (activityIndex == -1) {
			String[] activities = getResources().getStringArray(R.array.activity_000_classes);
			String fullClassName = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int count = activities.length;
			for (int i = 0; i < count; i++) {
				if (fullClassName.equals(packagePrefix + activities[i])) {
					activityIndex = i;
					break;
				}
			}
		}
		
		// Set when track info was showing or being fetched before the restart
		boolean restoringInfo = false;
		
		// Restores what onSaveInstanceState wrote; the keys here must stay identical to the ones
		// written there.
		if (savedInstanceState != null) {
			restoringInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A fetch that was still running counts as restoring info, so the playlist is loaded
			// with a maximum age of zero and onPrepareDialog can resume the fetch.
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				restoringInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = this.getIntent();
		if (intent != null) {
			// Stays -1 when the launching intent has no AutoPlayTrack extra; a value of 0 or more
			// is played once the player connects or the playlist view refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingRefresh = false;
		// When the manager is not already loading, a stored playlist is loaded with a maximum age
		// of 86400000 ms, one day, or zero while track info is showing or being fetched; without a
		// stored playlist one is built from resources.
		if (! Audio505718_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.exists(this);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(! showingTrackInfo && ! restoringInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				
				builder.key = "Audio505718/playlist_946736_612866_505718";
				builder.source = Playlist.Builder.Source.RESOURCES;
				
				Resources resources = getResources();
				// The four arrays are parallel, with one entry per track in files, titles,
				// descriptions and types, so they must keep the same length and order.
				builder.setTracks(resources.getStringArray(R.array.Audio505718_track_files), 
						resources.getStringArray(R.array.Audio505718_track_titles),
						resources.getStringArray(R.array.Audio505718_track_descriptions),
						resources.getStringArray(R.array.Audio505718_track_types));
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is already loading, a fresh start only recomputes whether the
			// playlist is expandable; the result arrives later through the PLAYLIST_LOADED
			// broadcast once onStart registers the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.exists(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio505718_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.attachBanner(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors derive the accent from the toolbar theme, since no explicit
		// color exists yet.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling only cleans up when a task is running; removeDialog makes the
					// next showDialog(3) build a fresh dialog.
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
			
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both ways of closing the dialog clear showingTrackInfo, so a later restart
					// does not show it again.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			return dialog;
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action stays only when shareInToolbar is set, and refresh only when
		// needRefreshAction is set; a progress display requested before the menu existed is
		// applied here through progressActive.
		if (shareInToolbar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createCommonOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the parked item dropped, so no callback posts
		// dialog work after the activity is gone.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String status = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTitle();
				// A title equal to the no_track string counts as having no title.
				if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
					status = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null) {
					if (item2.isRemote()) {
						if (status.length() > 0) {
							status = status + " ";
						}
						status = status + item2.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				status = describeTrack(playlist.getItem());
			}
			
			if (status.length() == 0) {
				status = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, status);
			startActivity(sendIntent);
			handled = true;

			break;
		case R.id.refresh:
			// The scroll and player state are stored first, then the playlist is expanded from the
			// resource arrays again.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getString(R.string.Audio505718_activity_title);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled= true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) title = trackInfoTitle;
							else title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}
				
				{
					String artist = trackInfoArtist;
					
					View aH = trackInfoView.findViewById(R.id.artist_heading);
					View aL = trackInfoView.findViewById(R.id.artist_line);

					TextView aT = trackInfoView.findViewById(R.id.artist_text);
				
					if (artist != null && artist.length() > 0) {
						if (aH != null) aH.setVisibility(View.VISIBLE);
						if (aL != null) aL.setVisibility(View.VISIBLE);
						if (aT != null) {
							aT.setText(artist);
							aT.setVisibility(View.VISIBLE);
						}
					} else {
						if (aH != null) aH.setVisibility(View.GONE);
						if (aL != null) aL.setVisibility(View.GONE);
						if (aT != null) aT.setVisibility(View.GONE);
						
					}
				}

				{
					String album = trackInfoAlbum;
					
					View aH = trackInfoView.findViewById(R.id.album_heading);
					View aL = trackInfoView.findViewById(R.id.album_line);

					TextView aT = trackInfoView.findViewById(R.id.album_text);
				
					if (album != null && album.length() > 0) {
						if (aH != null) aH.setVisibility(View.VISIBLE);
						if (aL != null) aL.setVisibility(View.VISIBLE);
						if (aT != null) {
							aT.setText(album);
							aT.setVisibility(View.VISIBLE);
						}
					} else {
						if (aH != null) aH.setVisibility(View.GONE);
						if (aL != null) aL.setVisibility(View.GONE);
						if (aT != null) aT.setVisibility(View.GONE);
						
					}
				}

				{
					String year = trackInfoYear;
					
					View aH = trackInfoView.findViewById(R.id.year_heading);
					View aL = trackInfoView.findViewById(R.id.year_line);

					TextView aT = trackInfoView.findViewById(R.id.year_text);
				
					if (year != null && year.length() > 0) {
						if (aH != null) aH.setVisibility(View.VISIBLE);
						if (aL != null) aL.setVisibility(View.VISIBLE);
						if (aT != null) {
							aT.setText(year);
							aT.setVisibility(View.VISIBLE);
						}
					} else {
						if (aH != null) aH.setVisibility(View.GONE);
						if (aL != null) aL.setVisibility(View.GONE);
						if (aT != null) aT.setVisibility(View.GONE);
						
					}
				}

				{
					String shoutcast = trackInfoShoutcast;
					
					View aH = trackInfoView.findViewById(R.id.shoutcast_heading);
					View aL = trackInfoView.findViewById(R.id.shoutcast_line);

					TextView aT = trackInfoView.findViewById(R.id.shoutcast_text);
				
					if (shoutcast != null && shoutcast.length() > 0) {
						if (aH != null) aH.setVisibility(View.VISIBLE);
						if (aL != null) aL.setVisibility(View.VISIBLE);
						if (aT != null) {
							aT.setText(shoutcast);
							aT.setVisibility(View.VISIBLE);
						}
					} else {
						if (aH != null) aH.setVisibility(View.GONE);
						if (aL != null) aL.setVisibility(View.GONE);
						if (aT != null) aT.setVisibility(View.GONE);
						
					}
				}
				
				{
					String description = trackInfoDescription;
					
					View aH = trackInfoView.findViewById(R.id.description_heading);
					View aL = trackInfoView.findViewById(R.id.description_line);

					TextView aT = trackInfoView.findViewById(R.id.description_text);
				
					if (description != null && description.length() > 0) {
						if (aH != null) aH.setVisibility(View.VISIBLE);
						if (aL != null) aL.setVisibility(View.VISIBLE);
						if (aT != null) {
							aT.setText(description);
							aT.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling before layout would have no content to move through.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (aH != null) aH.setVisibility(View.GONE);
						if (aL != null) aL.setVisibility(View.GONE);
						if (aT != null) aT.setVisibility(View.GONE);
						
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				String url;
				// Live items use the html task unless their url is the last failed one, in which
				// case an empty info dialog is shown without fetching.
				if (item.source.isLive()) {
					url = item.url;
					if (isNewHtml(url)) {
						pendingInfoItem = item;
						HtmlInfoTask htmlTask = new HtmlInfoTask(new ShoutcastInfoCallback() {
							@Override
							public final void setShoutcastInfo(ShoutcastInfo info) {
								if (pendingInfoItem == item) {
									if (info == null) info = ShoutcastInfo.empty();
									showTrackInfo(item, info);
								}
							}
						});
						currentInfoTask = htmlTask;
						htmlTask.execute(new String[] {url});
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				
				pendingInfoItem = item;
				final TrackInfoCallback infoCallback = new TrackInfoCallback() {
					@Override
					public final void setTrackInfo(final AudioInfo info) {
						if (pendingInfoItem == item) {
							// Empty tag values fall back to the item's own fields; for example an
							// info artist of "" with an item artist set shows the item's artist.
							if ("".equals(info.artist)) info.artist = item.artist;
							if ("".equals(info.album)) info.album = item.album;
							if ("".equals(info.year)) info.year = item.year;
							
							currentInfoTask = null;
							pendingInfoItem = null;
							// The callback may arrive from the task, so dismissing the progress
							// dialog and showing dialog 2 are posted to the main thread.
							if (mainHandler != null) mainHandler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = info.artist;
									trackInfoAlbum = info.album;
									trackInfoYear = info.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
					currentInfoTask = assetTask;
					try {
						
						// Assets are looked up relative to the playlist folder
						
						url = item.url;
						
						// Asset paths are prefixed with the playlist folder when one is set; for
						// example url "a.mp3" with folder "tracks" opens "tracks/a.mp3".
						String folder = playlist.folder;
						if (folder != null && ! "".equals(folder)) {
							url = folder + "/" + url;
						}
						
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(url)});
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						currentInfoTask = null;
						pendingInfoItem = null;
						if (mainHandler != null) mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(infoCallback);
				currentInfoTask = fileTask;
				fileTask.execute(new String[] {item.url});
			} else {
				// Without a parked item, for example after a restart where nothing was pending,
				// the progress dialog is removed at once.
				if (mainHandler != null) mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);	
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries follow the stored preferences, so the menu agrees with the
		// indicators each time it opens.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem checkedMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuSubId;
				switch (repeatMode) {
				case ONE_TRACK:
					menuSubId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuSubId = R.id.repeat_mode_all;
					break;
				default:
					menuSubId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatMenuItemChecked = subMenu.findItem(menuSubId);
				if (repeatMenuItemChecked != null) {
					repeatMenuItemChecked.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the request types 1–3, and they map to sound types 1, 2 and 4, the
		// only codes getSoundTypeName accepts.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The parked request is cleared after every result, including codes passed on to super.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only stored playlists are refreshed here: an EXPANDED status expands again and a SAVED
		// status reloads with a one-day maximum age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio505718_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		{
			super.onRestoreInstanceState(savedInstanceState);
		}
	}
	
	@Override
	protected void onResume() {
		{
			super.onResume();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining the instance; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		{
			super.onSaveInstanceState(outState);
		}
		// The parked item is stored only while a fetch runs, so a restart resumes the fetch only
		// then.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// nothing is stored under TrackInfoScrollY and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		qualityMode = PodcastPreferences.getQualityMode(this);
		
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.pelvolio.KobaLaDCellophane.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			cacheBound = bindService(new Intent("com.pelvolio.KobaLaDCellophane.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvolio.KobaLaDCellophane.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvolio.KobaLaDCellophane.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvolio.KobaLaDCellophane.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvolio.KobaLaDCellophane.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvolio.KobaLaDCellophane.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelvolio.KobaLaDCellophane.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {

			IntentFilter playlistFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			
			playlistFilter.addAction("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updatePlayerUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && ! Audio505718_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still waiting for its connection must be released too, hence bindRequested
		// alongside serviceBound.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		
		hideRefreshAction();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Repeat and shuffle modes live in this named preferences file, separate from the
	 * getPreferences file that holds scroll position and player state.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return getSharedPreferences("com.pelvolio.KobaLaDCellophane.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF; RepeatMode.valueOf throws for a name that is not a
		// constant, and the fallbacks below apply only when the preferences object is null.
		SharedPreferences playback = getPlaybackPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (playback != null) {
			String repeatModeName = playback.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode with SEQUENTIAL as default; valueOf throws for a stored
		// name that is not a ShuffleMode constant.
		SharedPreferences playback = getPlaybackPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (playback != null) {
			String shuffleModeName = playback.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	private void savePlaybackState() {
		// The first fully visible row is stored, with -1 for an empty or unlaid list stored as 0;
		// refreshPlaylistView later scrolls back to it.
		if (layoutManager != null) {
			
			int index0 = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index0 == -1) {
				index0 = 0;
			}		

			SharedPreferences lvPrefs = getPreferences(MODE_PRIVATE);
			if (lvPrefs != null) {
				SharedPreferences.Editor lvEditor = lvPrefs.edit();
				if (lvEditor != null) {
					lvEditor.putInt("listIndex", index0);
					if (playlist != null) {
						lvEditor.putString("playerState", playlist.playerState.name());
						lvEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					lvEditor.commit();
				}
			}
		}
	}
	
	private void playTrack(int index) {
		// The current index moves even without a player, so the row highlight follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
				
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is taken from the adapter's playlist, so nothing is played when no adapter is
		// attached or the index is outside its list.
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null && audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setAutoStart(false);
			
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Clearing the cached view makes the check in updatePlayerUi replace the title with
			// the new track's title.
			trackTitleView = null;
			
			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// later refreshes the controls.
			if (! serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		// The mode goes to the player, the local playlist, the indicator and the preferences, so
		// each later reader agrees.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences playback = getPlaybackPrefs();
		if (playback != null) {
			SharedPreferences.Editor playbackEdit = playback.edit();
			if (playbackEdit != null) {
				playbackEdit.putString("REPEAT_MODE", mode.name());
				playbackEdit.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	// Applies the shuffle mode to this playlist and to the player's playlist
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Switching to SHUFFLE reorders the local playlist at once; SEQUENTIAL only changes
			// the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needShuffle = true;
				// The player's list takes the activity's shuffled order when the sizes match or
				// the player's list is empty, so both play the same order; for example 10 items on
				// both sides are copied, but 10 against 12 makes the player shuffle on its own.
				if (playlist != null && playlist.shuffledItems != null) {
					if (audioPlaylist.items == null || audioPlaylist.items.size() == 0
							|| playlist.shuffledItems.size() == audioPlaylist.items.size()) {
						audioPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
						needShuffle = false;
					}
				}
				if (needShuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences playback = getPlaybackPrefs();
		if (playback != null) {
			SharedPreferences.Editor playbackEdit = playback.edit();
			if (playbackEdit != null) {
				playbackEdit.putString("PLAYLIST_MODE", mode.name());
				playbackEdit.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	
	/**
	 * Builds a playlist with only key, modes and owner, hands it to the manager through its static
	 * slot, and asks for expansion from the four resource arrays with saving afterwards; the
	 * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio505718_PlaylistManager.class);
		
		Playlist.Builder builder = new Playlist.Builder(this);
		
		builder.key = "Audio505718/playlist_946736_612866_505718";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();
		
		// Hand the playlist over directly instead of serializing it into an extra
		
		Audio505718_PlaylistManager.setCurrentPlaylist(builder.build());
		
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILES_RES_ID", R.array.Audio505718_track_files);
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio505718_track_titles);
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio505718_track_descriptions);
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio505718_track_types);
		
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", "Audio505718_playlist.json");
		expandIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);
		
		showRefreshAction();
		return;
	}
	
	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
	 * makes the receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.LOAD", null, this, Audio505718_PlaylistManager.class);
		loadIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", "Audio505718_playlist.json");
		loadIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		// The parked state is cleared at once so late callbacks for this item are ignored, while
		// the dialog work is posted to the main thread.
		currentInfoTask = null;
		pendingInfoItem = null;
		if (mainHandler != null) mainHandler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				String shoutcastStatus;
				// Only the exact ShoutcastInfo.empty() instance counts as no info; otherwise the
				// title gets the stream name after a blank line and the status lists online state,
				// listeners of limit, peak, maximum and bitrate, one per line.
				if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
					String br = System.getProperty("line.separator");
					
					trackInfoTitle = shoutcastInfo.getName().length() > 0 ? audioItem.title + br + br + shoutcastInfo.getName() : audioItem.title;
					
					shoutcastStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ br + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.listenerLimit))
						+ br + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))
						+ br + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))
						+ br + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
				} else {
					trackInfoTitle = audioItem.title;
					shoutcastStatus = "";
				}
				
				trackInfoShoutcast = shoutcastStatus;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				
				showingTrackInfo = true;
				showDialog(2);
				
				isNewHtml(audioItem.url);
			}
		});
	}
	
	private void updatePlayerUi() {
		// When the player is missing or on another playlist the controls are reset to the idle
		// state with zero times and the no_track title; otherwise the seek bar, title and times
		// follow the player's current track.
		String trackTitle = null;
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
				
				stopTitleBlink();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				return;
			} else {
				seekBar.setEnabled(true);
			}
			
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was dropped, no status is known or the
				// no_track text is showing, so an error or now-playing text set by the receiver
				// survives.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					// While playing, the seek bar is advanced about once a second by
					// progressUpdater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// User drags seek the player only when it plays this playlist; the time label follows
			// the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(position);
						}
						setCurrentTimeText(TimeFormat.format(position));
					}
				}
	
				@Override
				public final void onStartTrackingTouch(SeekBar bar) {
				}
	
				@Override
				public final void onStopTrackingTouch(SeekBar bar) {
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Reschedules itself while the player is playing and stops once the player or the seek bar
	 * reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			
			if (seekBar == null) {
				return;
			}
			int position = audioService.getPosition();
			
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
			} else {
				// A position of -1 is passed on as is, and the seek bar clamps it to 0.
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	private void showToast(String status) {
		if (status == null || status.length() <= 0) return;
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(status);
			toast.show();
		}
	}
	
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener and are told apart by the which argument.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// Exactly one of play and pause is visible; pause shows only while this playlist is
		// playing.
		boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			// SHUFFLE keeps the current drawable in the accent color; SEQUENTIAL and any other
			// value use the plain shuffle icon in the secondary color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			// OFF uses the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the
			// accent, and ALL_TRACKS the plain icon in the accent.
			switch (repeatMode) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private boolean isNewHtml(String url) {
		// Null never counts as new; any other url counts as new unless it equals lastBadHtml.
		return (url != null && ! url.equals(lastBadHtml));
	}
	
	private String describeTrack(AudioItem item) {
		// Builds "title (artist, album, year)" with only the parts present, then the url for
		// remote items, wrapped in listening_to. For example title "Song", artist "A", year "1999"
		// gives "Song (A, 1999)"; an item without a title gives only its url.
		String status = "";
		if (item != null) {
			String description = item.title;
			if (description != null && description.length() > 0) {

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					description = description + " (";
					if (hasArtist) {
						description = description + artist;
						if (hasAlbum) {
							description = description + ", " + album;
						}
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasAlbum) {
						description = description + album;
						if (hasYear) {
							description = description + ", " + year;
						}
					} else if (hasYear) {
						description = description + year;
					}
					description = description + ")";
				}
				
				if (item.isRemote()) {
					if (description.length() > 0) {
						description = description + " ";
					}
					description = description + item.url;
				}
				
				status = description;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					status = item.url;
				}
			}
		}
		return getString(R.string.listening_to, status);
	}
	
	/**
	 * Updates the controls from player broadcasts and ignores them all unless the player plays
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (! isPlayingCurrentPlaylist()) {
				return;
			}
			
			String nowPlaying = null;
			
			if ("com.pelvolio.KobaLaDCellophane.broadcast.STATE_CHANGED".equals(action)) {
				String audioState = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.STATE");
				intent.getIntExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYER_TYPE", 0);
				
				// Playing refreshes everything and stops the blink, Paused starts it, Preparing
				// shows the new title with zeroed progress, and Stopped resets progress and blanks
				// the title unless no_track is showing.
				switch (AudioService.State.valueOf(audioState)) {
				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);
					stopTitleBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startTitleBlink();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);				
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTitleBlink();

					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelvolio.KobaLaDCellophane.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelvolio.KobaLaDCellophane.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.pelvolio.KobaLaDCellophane.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlaying = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.pelvolio.KobaLaDCellophane.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelvolio.KobaLaDCellophane.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// An error message replaces the title until the next title update.
					setTrackTitle(errorMessage);				
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	private void setAsSound(int position, int soundType) {
		// Needs fully mounted storage, stricter than the read-only case accepted by CacheSyncTask;
		// live streams and ringtones on devices without telephony are refused with a toast before
		// SetRingtoneService is started with the item, folder and type.
		String storageState = Environment.getExternalStorageState();
		
		// Cancel if storage is unavailable
		
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {

				AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selectedItem != null) {
					if (selectedItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (! hasTelephony()) {
						if (soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					Intent setIntent = new Intent(this, SetRingtoneService.class);
					setIntent.putExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setIntent.putExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.pelvolio.KobaLaDCellophane.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(setIntent);
					
					return;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			{
				// getSoundTypeName throws for any type but ringtone, notification and alarm, which
				// are the only ones passed here.
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void requestSettingsPermission(int requestType, int track) {
		// OK opens the system write-settings page for this package with request 50, and
		// onActivityResult resumes from there; Cancel, back or any other button drops the parked
		// request.
		pendingPermissionType = requestType;
		pendingPermissionTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					settingsIntent.setData(Uri.parse("package:com.pelvolio.KobaLaDCellophane"));
					startActivityForResult(settingsIntent, 50);
					break;
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}
	
	private void requestStoragePermission(int requestType, int track) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = track;
		// When the permission is held, the sound is set at once and the pending state is cleared.
		// Otherwise the outcome arrives in onRequestPermissionsResult under requestType.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale a confirm dialog comes first, and OK then
			// requests the permission with the parked type as request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio505718.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
				return;
			}
		} else {
			// With the permission already held the sound is set at once: type 1 maps to
			// TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
			switch (requestType) {
			case 1:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	private String getSoundTypeName(int soundType) {
		int id;
		
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(id);
	}
	
	private static String getEventName() {
		// Lower-cases the literal and appends the suffix, giving "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}	
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.pelvolio.KobaLaDCellophane.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelvolio.KobaLaDCellophane.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Takes playlists produced by Audio505718_PlaylistManager, applies the stored modes, syncs
	 * them with the player and redraws the list; a playlist that could not be loaded triggers an
	 * expansion from resources instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Only hand the new playlist to a player that has none or already plays this one
				
				boolean stopPlaylist = true;
				// Evaluated before the field is replaced: stopPlaylist stays true only with a
				// player that has no playlist or one matching the old field, and then the player
				// is also given the new playlist below.
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
					stopPlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio505718_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The stored repeat and shuffle modes override whatever the loaded playlist
					// carried.
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved back at once through the same static slot.
					savePlaylist();
					
					if (stopPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean stopPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(playlist)) {
					stopPlaylist = false;
				}
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio505718_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (stopPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				// The expansion is finished, so the refresh progress is collapsed even when no
				// playlist came back.
				hideRefreshAction();
			} else if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has an effect, collapsing the refresh progress; valueOf
					// throws for a status name that is not a constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Creates or updates the adapter, starts a cache sync, restores the saved scroll row, then
	 * plays a requested track only when the player is idle or paused on another playlist.
	 * autoPlayTrack is cleared either way; pendingRefresh is cleared only when one of the two play
	 * branches ran.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCacheState();
		
		SharedPreferences lvPrefs = getPreferences(MODE_PRIVATE);
		if (lvPrefs != null) {
			int index0 = lvPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index0);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && ! playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (pendingRefresh) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && ! playlistMatches)) {
					playTrack(0);
				}
			} else {
				return;
			}
			pendingRefresh = false;
		}
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.action.SAVE", null, this, Audio505718_PlaylistManager.class);
		saveIntent.putExtra("com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.FILENAME", "Audio505718_playlist.json");

		// Hand the playlist over directly instead of serializing it into an extra
		
		Audio505718_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);		
	}
	
	private void startTitleBlink() {
		if (titleBlinker != null) {
			TitleBlinker blinker = titleBlinker;
			// The task is posted only when not already running, so repeated Paused broadcasts do
			// not stack extra blink callbacks.
			if (! blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}
	
	private void stopTitleBlink() {
		// Stopping needs the time view; the view is left visible so a blink cycle never ends with
		// it hidden.
		if (titleBlinker != null && currentTimeView != null) {
			TitleBlinker blinker = titleBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Each run flips the current-time view between visible and invisible, leaving the text in
	 * place.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = ! titleBlinkVisible;
			}
		}
	});
	
	private void showRefreshAction() {
		// Without the menu item the request is kept in progressActive, which onCreateOptionsMenu
		// replays and onSaveInstanceState preserves.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing progressActive also cancels a progress request still waiting for the menu.
		progressActive = false;
	}
}
