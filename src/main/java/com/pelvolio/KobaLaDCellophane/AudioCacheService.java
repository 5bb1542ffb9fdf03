/*
 * Keeps maps of cached audio downloads, one per cache file, and manages them by starting helper
 * services that download files, load cache files, save them and record finished downloads in them,
 * then re-announcing their local broadcasts as its own. Requests arrive as start intents through
 * onStartCommand or as AudioCacheApi calls through the binder; both act on the current map,
 * cacheMap, which is tied to currentFile. Four inner receivers handle the helpers' results and
 * update the map and the shared guards savingFile, loadingFile and queuedFile. The
 * pendingDownloads set and the activeDownloads counter decide when the download notification
 * leaves the foreground. Status changes stamp lastActivityTime and confirmed saves move
 * lastSaveTime, so comparing the two decides whether a save is still owed; onCreate must run first
 * because everything broadcasts through localBroadcast.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Besides serving AudioCacheApi callers, the instance owns the notification channel, the download
 * notification and the receiver registrations, all set up in onCreate and released in onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of cache maps keyed by cache file name, shared by every instance and reachable
     * through the static getCacheMap; created lazily by registerCache and never cleared here, so
     * maps outlive the service that made them.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcast;
    /**
     * lastSaveTime moves only when the saver confirms SAVED, and then to savingTime, the moment
     * that save was started, not the moment it finished.
     */
    private long lastSaveTime, savingTime;
    /**
     * Raised on every status change of the current map and after a successful load or merge;
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastActivityTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheApi.StatusListener statusListener;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads this service started that have not yet settled; it is clamped at zero
     * and, on reaching zero, triggers a save of the current cache and drops the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * Keys of downloads awaiting a result; null stands for empty, because every removal path
     * resets it to null once the set drains.
     */
    private Set<String> pendingDownloads;

    /**
     * Name of the cache file that cacheMap belongs to; the empty string means no cache is current,
     * and download requests carry it so results can be matched back.
     */
    String currentFile = "";
    /**
     * savingFile names the cache file whose save is in progress, empty when none, and blocks a
     * second save of the same name; a non-empty queuedFile is loaded once the running save settles
     * in any way.
     */
    private String savingFile, queuedFile="";
    /**
     * Name of the cache file being loaded; load results for any other name are ignored except
     * LOADED, which is matched against currentFile instead.
     */
    private String loadingFile;

    /**
     * Given to every map this service makes current, so deletions a map performs itself become
     * DELETED or ERROR broadcasts from this service.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path, final boolean ok) {
            if (ok) {
                broadcastDeleted(key, path);
            } else {
                // The error message includes the path of the file that could not be removed.
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initialisers run before onCreate, so a map already exists then, but it gets its status
     * callback only in onCreate or openCache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Status reports from the current map go through here; stamping lastActivityTime marks the
     * cache as changed since its last save.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant's name is sent, so receivers can rebuild the CacheState with
            // valueOf.
            broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.STATUS", status.name());
            broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcast);
            // A listener is optional; without one the local broadcast is the only notice.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers a cache map under the given key, or removes it when the map is null
     * @param key name of the cache
     * @param map the cache, or null to remove the entry
     */
    public static void registerCache(final String key, final AudioCacheMap map) {
        // Null or empty keys are ignored, so no map can be registered under an empty name.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // ConcurrentHashMap accepts no null values, so a null map is turned into a removal
                // of the key.
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this service instance wrapped in a ServiceBinder and call it
        // through AudioCacheApi.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered so no helper result reaches a service that is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the save below start for currentFile even if one was
            // running, since startSaver skips only a name equal to savingFile.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run while cacheMap is still set: startSaver needs the map and registers it under
        // currentFile in the static registry, which outlives this instance.
        saveCurrentIfChanged();
        // The map stays reachable through the registry, so its listeners are detached to stop it
        // calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override // Service
    public void onCreate() {
        super.onCreate();
        // Set before anything else, because the receivers and every broadcast helper send through
        // it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.init(this);
        AudioCacheMap.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the low-importance, silent,
        // hidden-on-lockscreen channel must share its id with the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The EMPTY sentinel counts as having no map, so a usable map of this service's own
        // replaces it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Attached here rather than in the field initialiser because statusCallback broadcasts
        // through localBroadcast, which exists only from this point on.
        cacheMap.statusListener = statusCallback;
        // Each receiver is created and registered only when missing, so the same receiver is never
        // registered twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, intentFilter);
                // A fresh service has no save running, so the guard starts empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override // Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the request; each branch reads its own extras.
        final String action = intent.getAction();
        // START only brings the service up, with no work attached.
        if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.SAVE_CACHE")) {
            String path = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
            // A request without a file name falls back to the current cache file; if neither
            // exists the empty or null name makes saveCache do nothing.
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            // With ONLY_IF_CHANGED set the save runs only when a status change or load has
            // happened since the last confirmed save; otherwise it always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged) {
                if (hasChangedSinceSave()) {
                    saveCache(path);
                }
            } else {
                saveCache(path);
            }
        } else if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.LOAD_CACHE")) {
            String path = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            // As with saving, a missing name means the current cache file, and loadFile ignores an
            // empty one.
            loadFile(path);
        } else if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.DOWNLOAD")) {
            // A missing OVERWRITE or AUTOPLAY extra counts as false, and a missing autoplay intent
            // as null.
            download(intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI"),
                    intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.pelvolio.KobaLaDCellophane.AudioCache.action.DELETE")) {
            // The key of the entry to delete is the source URI the file was downloaded from.
            String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
            deleteItem(from);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean downloadQuietly(final String src) {
        // A plain download: no overwrite and no autoplay, yet it still shows the notification and
        // broadcasts like any other.
        return download(src, false, false, null);
    }

    @Override
    public boolean isCached(final String key) {
        // cacheMap is null only after onDestroy; the query methods then answer with a neutral
        // value: false, an empty path or an empty item.
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public boolean hasItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public String getCachedPath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        }
        return "";
    }

    @Override
    public CacheItem getItem(final String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean deleteItem(final String key) {
        // Acts only for a non-empty key that the current map reports as cached, and only while a
        // connection is available; in any other case it returns false without changing anything.
        if (cacheMap != null && key != null && key.length() > 0 && ConnectionChecker.isConnected()
                && cacheMap.isCached(key)) {
            final String cachedPath = cacheMap.getCachedPath(key);
            // A cached entry with an empty path is accepted (true is returned) but nothing is
            // changed.
            if (cachedPath != null && !cachedPath.isEmpty()) {
                if (new File(cachedPath).exists()) {
                    // Deletion runs on a FileDeleteTask, so the entry is updated only in the
                    // callback: unpinned and back to READY with a DELETED broadcast, or left as it
                    // is with an ERROR that names the path.
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public final void onComplete(final boolean isSuccessful) {
                            if (isSuccessful) {
                                cacheMap.setItemPinned(key, false);
                                cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, cachedPath);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, cachedPath));
                            }
                        }

                    });
                    fileDeleteTask.execute(cachedPath);
                } else {
                    // The file does not exist, so there is nothing to delete
                    cacheMap.setItemPinned(key, false);
                    cacheMap.setItemStatus(key, CacheItem.CacheState.READY);
                }
            }
            // True means the request was accepted, not that the file has already been removed.
            return true;
        }
        return false;
    }

    @Override
    public boolean download(final String from, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A key already pending counts as success without a second download and without raising
        // activeDownloads, so requesting a pending key twice starts one download.
        if (isPendingDownload(from)) {
            return true;
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // Without overwrite, a cached entry whose file still exists ends here as READY with an
            // ALREADY_IN_CACHE broadcast; a cached entry whose file vanished falls through and is
            // fetched again.
            if (!overwrite && cacheMap.isCached(from)) {
                final String fileName = cacheMap.getCachedPath(from);
                if (new File(fileName).exists()) {
                    cacheMap.setItemStatus(from, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
                    broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", fileName);
                    localBroadcast.sendBroadcast(broadcast);
                    return true;
                }
            }
            // When offline nothing is queued and false is returned, as it is for a null or empty
            // source.
            if (ConnectionChecker.isConnected()) {
                // Show the ongoing download notification straight away
                final Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter is raised only for a download that starts. The receivers lower it
                // once per settled pending download, and reaching zero ends the foreground state.
                activeDownloads++;
                // Uses the same notification id as the progress updates, so those updates replace
                // this notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setItemStatus(from, CacheItem.CacheState.QUEUED);
                // The cache directory is created if missing so the downloader can write to the
                // target path.
                new File(cacheMap.getCacheDirectory()).mkdirs();
                // The target path is created and stored in the map before the downloader starts,
                // so the TO_PATH extra and later isCached/getCachedPath calls agree on it.
                String path = cacheMap.createCachedPath(from);
                cacheMap.setCachedPath(from, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", cacheMap.getCachedPath(from));
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", autoplay);
                // The current cache file name travels with the request; the receivers compare it
                // with currentFile to tell whether the result still belongs to the current cache.
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only bypasses the cache check above; the downloader
                // itself is always told false.
                downloader.putExtra("com.pelvolio.KobaLaDCellophane.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // The downloader is handed text/html as a type to refuse for this audio download.
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.pelvolio.KobaLaDCellophane.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // Recorded as pending only after the downloader has been started; each pending key
                // is later removed by one of the receivers. Example: starting two new keys takes
                // activeDownloads from 0 to 2 and puts both keys in pendingDownloads.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setItemProgress(final String key, final int max) {
        if (cacheMap != null) {
            // Forwarded as is; with no map the call does nothing.
            cacheMap.setItemProgress(key, max);
        }
    }

    @Override
    public final void setItemPinned(final String key, final boolean p) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, p);
        }
    }

    @Override
    public void setItemStatus(final String key, final CacheItem.CacheState s) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, s);
        }
    }

    /**
     * Load the cache for the specified cache file into memory
     * @param filename name of the cache file
     */
    final void loadFile(final String filename) {
        // A request for the name already loading is dropped, so repeated requests start one
        // loader; a different name takes over loadingFile, after which only results for the new
        // name are honoured.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loader);
            // The queued load has now started, so it is not started again when a save settles.
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Sets the current cache for future additions and queries
     * If a cache already exists in memory, use it, otherwise start an
     * asynchronous process to load it
     * @param filename the name of the file for this cache
     * @param getPinned whether to merge the previous cache into the one already in memory
     */
    final void openCache(final String filename, boolean getPinned) {
        // Check whether the cache is in memory
        final AudioCacheMap cache = getCacheMap(filename);
        // A cache not in memory gets a fresh empty map that becomes current and registered at
        // once, while the file loads in the background; the previous current map is replaced
        // without a merge even when getPinned is true.
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusCallback;
            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            // A map found in the registry may have been detached by closeCache or onDestroy, so
            // both listeners are attached again before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusCallback;
            // The found map's mergeFrom is called with the previous current map only when
            // getPinned is set and the two are different objects, so a map is never merged into
            // itself.
            if (getPinned && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        // currentFile is set last, after cacheMap, so both name the same cache when the method
        // returns.
        currentFile = filename;
    }

    /**
     * Closes the cache of the given file: its map stops reporting to this service, and when it is
     * the current one no file is current until the next openCache. The map stays registered, so a
     * save already started for it still finds it.
     * @param filename the name of the file for this cache
     */
    final void closeCache(final String filename) {
        // Detaching the listeners silences the map without unregistering it; openCache attaches
        // them again if the cache is reopened.
        final AudioCacheMap cache = getCacheMap(filename);
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Closing a cache that is not current leaves currentFile and cacheMap untouched.
        if (filename != null && filename.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * Provides access to the current cache maps by key
     * @param key name of the current cache
     */
    public static AudioCacheMap getCacheMap(final String key) {
        // Null for an empty or null key, before any map was registered, or when the name is not
        // registered.
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);

        }
        return null;
    }

    private void saveCurrentIfChanged() {
        // Saves to the current file only when a change is recorded; startSaver still ignores an
        // empty currentFile or a null map.
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Save the cache info into the appropriate file
     * @param filename the name of the file to save into
     */
    final void saveCache(final String filename) {
        // Unlike saveCurrentIfChanged it saves even when nothing has changed.
        startSaver(filename, cacheMap);
    }

    /**
     * Start the service to save the cache info to the cache file
     * @param filename the name of the cache file
     * @param cacheMap the CacheMap to save into the file
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        // A null or empty name or a null map starts nothing.
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            // Skips a name already being saved, so two savers never run for the same file; a
            // different name may start while another save is in progress and takes over
            // savingFile.
            if (!filename.equals(savingFile)) {
                final Intent saver = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the target name before the saver starts, making it
                // reachable through getCacheMap under that name.
                registerCache(filename, cacheMap);
                saver.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
                savingFile = filename;
                // Stamped before the start; on SAVED it becomes lastSaveTime, so changes made
                // while the saver runs still count as unsaved.
                savingTime = System.currentTimeMillis();
                // On Android O and later this starts a foreground service, which must then call
                // startForeground itself within the system time limit.
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no key or
     * message to report.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILE", "");
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Carries both the affected key or file and a readable message.
     */
    final void broadcastErrorFor(final String file, final String msg) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.ERROR_MESSAGE", msg);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILE", file);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * FROM_URI is the source key and TO_PATH the local file it now lives in.
     */
    final void broadcastDownloaded(final String from, final String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent both from the delete callback and from the map's own delete listener.
     */
    final void broadcastDeleted(final String from, final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Sent after a normal load of the current cache and after a merge-and-delete load.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Shared by cancelled saves and cancelled loads; only the file name tells them apart.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(broadcast);
    }

    /**
     * Marks this cache file as NOT Found within shared preferences
     * @param ctx context for access to the preferences
     * @param key name of cache file to be marked
     */
    private static void markNotFound(final Context ctx, final String key) {
        // Marks are stored as "notfound_" plus the file name in the private preferences file
        // "AudioCacheService"; apply writes in the background, and a null or empty name is
        // ignored.
        if (key != null && key.length() > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads from shared preferences to determine whether this cache file is already marked NOT FOUND
     * @param ctx context for access to the preferences
     * @param key name of cache file to be checked
     * @return whether it is already marked NOT FOUND
     */
    static boolean isNotFound(final Context ctx, final String key) {
        boolean ret = false;
        // The key must not be null; an empty key reads as not marked without opening the
        // preferences.
        if (key.length() > 0) {
            final SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return ret;
    }

    /**
     * Settles the save started by startSaver; results for a name other than savingFile are ignored
     * because a later save has taken over the guard.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                // Example: a save starts at time 100 and a status change lands at 150; SAVED sets
                // lastSaveTime to 100, so hasChangedSinceSave stays true because 150 > 100.
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save moves lastSaveTime, to the time the save started, so
                    // changes made while it ran stay unsaved. CANCELLED and ERROR leave the
                    // changes marked as unsaved.
                    lastSaveTime = savingTime;
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(broadcast);
                    // The guard is cleared before the queued load starts, so a later save of the
                    // same file can start again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported with its file name and does not move lastSaveTime.
                String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported with the generic error, without the file name, and
                    // the queued load still starts.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results; the MERGE_AND_DELETE extra marks a load whose contents are to be
     * merged into the current cache and whose file is then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode: the loaded cache is folded into the current one and its file
                    // goes away, instead of the loaded cache becoming current by name.
                    if (intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file
                        boolean isMerged = false;
                        // A merge is done only for a file other than the current one, and only
                        // when a map for it is already in the registry; otherwise nothing changes
                        // and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // Check whether the other cache is in memory
                            final AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusCallback;
                                    // mergeFrom is called on the loaded map with the current map,
                                    // then the loaded map takes over as current and is registered
                                    // under currentFile as well.
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCache(currentFile, cacheMap);
                                }

                                // Delete the merged cache file without broadcasting its deletion
                                File cf = getFileStreamPath(filename);
                                // getFileStreamPath points into the app's private files directory,
                                // so the merged file is looked up there under its own name.
                                final String cfs = cf.getAbsolutePath();
                                if (cf.exists()) {
                                    // The result of this deletion is ignored; the file is marked
                                    // not found below either way.
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                                        @Override
                                        public final void onComplete(final boolean ok) {
                                        }
                                    });
                                    fileDeleteTask.execute(cfs);
                                }

                                // Mark the merged cache file as not found
                                markNotFound(AudioCacheService.this, filename);
                                // Removing the old name leaves the merged map registered only
                                // under currentFile.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                isMerged = true;
                            }
                        }
                        // Only a completed merge counts as activity and is announced.
                        if (isMerged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // openCache runs again so the map now registered under this name
                        // becomes cacheMap, with the previous map merged into it when the two
                        // differ.
                        openCache(filename, true);
                        // The queued load is satisfied by this one.
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // loadingFile is cleared only here; a LOADED that is neither a merge nor
                        // for the current file is ignored and leaves loadingFile as it is.
                        loadingFile = "";
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                // Only the load still tracked in loadingFile is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                // A merge source that is missing is only marked as not found, without an error
                // broadcast; a normal load that finds no file is reported as an error.
                if (intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME");
                // Errors from merge loads are dropped silently; errors from the tracked normal
                // load are reported.
                if (!intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records finished downloads in a cache file that was
     * not current when they completed.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.PATH");
                    // The autoplay intent forwarded from the download result is fired once the
                    // entry has been recorded; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }catch (PendingIntent.CanceledException x) {
                                // nop
                            }
                        }
                    }
                    // A key still pending here settles one counted download; a key that is not
                    // pending is only announced as downloaded.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads running, the first settled key takes
                        // activeDownloads to 1 and the notification stays; the second takes it to
                        // 0, the current cache is saved if changed and the foreground notification
                        // is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.KEY");
                // Cancelled and failed updates settle a pending key the same way as a successful
                // one, but send no broadcast of their own.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader results: updates the current map and the notification, and passes
     * downloads for other cache files to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The cache file name carried by the result; matching it against currentFile tells
            // whether the download was requested for the current cache.
            final String cacheFilename = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFile);
            if ("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Results are applied when they belong to the current cache file or when the
                    // current map already holds the key, even if that key was requested under
                    // another cache.
                    if (isCurrent || cacheMap.hasItem(from)) {
                        final String to = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH");
                        cacheMap.setItemStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // A download seen here becomes pending even if another caller started it,
                        // but activeDownloads is raised only by download().
                        addPendingDownload(from);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelvolio.KobaLaDCellophane.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
                        broadcast.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", to);
                        localBroadcast.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        final String to = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cacheMap.setItemPinned(from, true);
                        cacheMap.setItemStatus(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelvolio.KobaLaDCellophane.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException x) {
                                    // nop
                                }
                            }
                        }
                        // Computed before the removal below, because isPendingDownload can no
                        // longer see the key once it is removed.
                        final boolean wasPending = isCurrent || isPendingDownload(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Downloads for the current cache always settle the counter, since
                        // download() counted them; others only if they were pending.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested under another cache file is handed to the updater so
                    // that file records it; this also runs when the current map already handled
                    // the key above.
                    if (!isCurrent) {
                        final String to = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH");
                        // The updater needs all three: the cache file to write, the key and the
                        // local path.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            // Record the download in the cache file it belongs to
                            Intent updater = new Intent("com.pelvolio.KobaLaDCellophane.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras, including the autoplay ones, are copied
                                // first, then the file name, key and path are set explicitly for
                                // the updater.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.pelvolio.KobaLaDCellophane.extra.KEY", from);
                            updater.putExtra("com.pelvolio.KobaLaDCellophane.extra.PATH", to);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        final long progress = intent.getLongExtra("com.pelvolio.KobaLaDCellophane.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.pelvolio.KobaLaDCellophane.extra.TOTAL_BYTES", 0);
                        // Only the last path segment is shown. Example: "/data/cache/track.mp3"
                        // gives "track.mp3"; a path with only backslashes is split on the last
                        // backslash, and a plain name stays as it is.
                        String filename = "";
                        final String to = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH");
                        if (to != null) {
                            filename = to;
                            final int k = filename.lastIndexOf('/');
                            if (k >= 0) {
                                filename = filename.substring(k + 1);
                            } else {
                                final int j = filename.lastIndexOf('\\');
                                if (j >= 0) {
                                    filename = filename.substring(j + 1);
                                }
                            }
                        }
                        // The shared builder is reused, so each update keeps the title and icon
                        // and changes only the text and progress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Same id as startForeground in download(), so the foreground notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        // The entry keeps the CANCELLED state in the map; no broadcast is sent for
                        // a cancelled download.
                        cacheMap.setItemStatus(from, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            // Settles a counted download exactly as a successful one does, so the
                            // notification still goes away when this was the last.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(from)) {
                        cacheMap.setItemStatus(from, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.pelvolio.KobaLaDCellophane.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise the
                        // generic error without a key is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(from, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean hasChangedSinceSave() {
        // Both start at zero, so a service with no recorded activity has nothing to save. Example:
        // lastSaveTime 100 and lastActivityTime 150 means a save is owed; a later SAVED for a save
        // started at 200 makes them equal or lower and the cache counts as saved.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused for the first notification and every progress update; the channel id
     * must match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(final String uri) {
        // Created lazily because every removal path resets an emptied set to null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Being a set, adding a key twice keeps one entry, so a DOWNLOADING result for a key
        // download() already added changes nothing.
        pendingDownloads.add(uri);
    }

    final boolean isPendingDownload(final String uri) {
        // Null-safe for both the set and the key, so a null URI is never pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
}
