/*
 * Each test starts a new Host and clears the static cache registry. It drives the app through row
 * context menus or calls the cache service directly, and checks item states, files on disk,
 * notifications and the foreground status. A local HTTP server plays each remote case by path: a
 * full file, a slow transfer held on a latch, a 404 and an HTML page. Intents are handed to
 * services either all at once by settle or one by one by deliver, so a download can be observed
 * while it is still running.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads, cancels, deletes and the cache file, from the app's start and a row's context menu,
 * against a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String FILE = "audio_cache.dat";
	/**
	 * Fixed content that the server sends and that downloaded files are compared against byte for
	 * byte.
	 */
	private static final byte[] SONG = new byte[20000];
	/**
	 * Holds a /slow transfer after its first part until the test counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Host host;
	private ActivityController<Audio505718> controller;

	static {
		for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) (i % 251);
	}

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			boolean html = path.endsWith(".html");
			x.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
			// Content-Length is the real length for .html and for audio. A /missing path declares
			// the full length but writes no body, so the client sees both a 404 and a short reply.
			x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, html ? 6 : SONG.length);
			OutputStream out = x.getResponseBody();
			try {
				if (html) {
					out.write("<html>".getBytes());
				} else if (path.startsWith("/slow")) {
					// The rest follows once the test lets it go
					out.write(SONG, 0, 4096);
					// Flushing makes the first 4096 bytes reach the client, so progress shows
					// while the rest waits.
					out.flush();
					// If the latch is never released, the wait ends after five seconds and the
					// transfer still completes.
					release.await(5, TimeUnit.SECONDS);
					out.write(SONG, 4096, SONG.length - 4096);
				} else if (! path.startsWith("/missing")) {
					out.write(SONG);
				}
			} catch (Exception e) {
				// a cancelled transfer
			}
			x.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Releases any /slow handler that is still waiting before the server stops.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	/** A new process: the static registry holds no maps of an earlier one. */
	private AudioCacheService fresh() {
		// Registering null for every cache file name a test uses removes any map that an earlier
		// test left behind.
		AudioCacheService.registerCache(FILE, null);
		AudioCacheService.registerCache("Audio505718_cache.dat", null);
		AudioCacheService.registerCache("other.dat", null);
		host = new Host();
		return cache();
	}

	/** Starts the app and hands it a playlist of remote tracks the way the playlist manager does. */
	private void start(String... paths) {
		fresh();
		controller = Robolectric.buildActivity(Audio505718.class).setup();
		host.settle();
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.key = "Audio505718/playlist_946736_612866_505718";
		builder.ownerClass = Audio505718.class.getName();
		for (String path : paths) {
			// Each item's url is the server address, and its title is the path.
			builder.items.add(new AudioItem(url(path), path, "", AudioItem.Source.REMOTE));
		}
		Audio505718_PlaylistManager.setCurrentPlaylist(builder.build());
		// Delivering the playlist and then broadcasting PLAYLIST_LOADED is the order the activity
		// expects.
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		host.settle();
	}

	private AudioCacheService cache() {
		return host.service(AudioCacheService.class);
	}

	/** The titles of a row's context menu, opened by a long press; the dialog stays open. */
	private List<String> menu(int row) {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		list.getLayoutManager().findViewByPosition(row).performLongClick();
		// The latest AlertDialog is the one the long press opened.
		ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).toString());
		}
		return titles;
	}

	private void choose(int row, String title) {
		int index = menu(row).indexOf(title);
		// The title doubles as the failure message, so a missing menu item is named in the report.
		assertTrue(title, index >= 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
	}

	/** Hands the next started intent to its service without waiting for the work it starts. */
	private void deliver(Class<? extends Service> cls) {
		Intent intent = shadowOf(host.app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Calling onStartCommand directly runs the service without the settle that would drain
		// everything.
		host.service(cls).onStartCommand(intent, 0, 1);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to about 10 s (500 rounds of 20 ms), running main-looper work each round so
		// replies from worker threads get handled. It asserts the condition at the end.
		for (int i = 0; i < 500 && ! condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private CacheItem.CacheState state(String path) {
		return cache().getItem(url(path)).state;
	}

	@Test
	public void downloadShowsProgressAndEndsPinned() throws Exception {
		start("slow.wav");
		choose(0, "Download");
		deliver(FileDownloader.class);
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Progress above 0 means the first 4096 bytes arrived; the download then waits on the
		// latch.
		await(() -> {
			Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
		// The notification's maximum comes from the declared Content-Length, which is 20000.
		assertEquals(SONG.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(CacheItem.CacheState.DOWNLOADING, state("slow.wav"));
		assertTrue(menu(0).contains("Cancel download"));
		release.countDown();
		host.settle();
		CacheItem item = cache().getItem(url("slow.wav"));
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.pinned);
		assertArrayEquals(SONG, Files.readAllBytes(new File(item.path).toPath()));
		assertTrue(shadowOf(cache()).isForegroundStopped());
		// The exact menu shows that a finished download offers playing and deleting instead of
		// downloading.
		assertEquals(Arrays.asList("Track info", "Play downloaded copy", "Delete download"), menu(0));
	}

	@Test
	public void downloadAndPlaySendsThePlayIntentOnceDone() throws Exception {
		start("song.wav", "slow.wav");
		choose(1, "Download and play");
		deliver(FileDownloader.class);
		await(() -> state("slow.wav") == CacheItem.CacheState.DOWNLOADING);
		// No service may be started while the download runs; the play waits for it to finish.
		assertNull(shadowOf(host.app).peekNextStartedService());
		release.countDown();
		await(() -> state("slow.wav") == CacheItem.CacheState.DOWNLOADED);
		Intent play = null;
		// The last PLAY intent among all started services is kept.
		for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
			if ("com.pelvolio.KobaLaDCellophane.audio.action.PLAY".equals(intent.getAction())) play = intent;
		}
		assertNotNull(play);
		assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
		// The play targets row 1, the track that was downloaded.
		assertEquals(1, play.getIntExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", -1));
	}

	@Test
	public void cancelDuringASlowDownloadEndsCancelled() throws Exception {
		start("slow.wav");
		choose(0, "Download");
		deliver(FileDownloader.class);
		await(() -> state("slow.wav") == CacheItem.CacheState.DOWNLOADING);
		// The path is captured before the cancel, because the cancel must remove the partial file.
		String path = cache().getCachedPath(url("slow.wav"));
		choose(0, "Cancel download");
		// The second FileDownloader intent is the cancel.
		deliver(FileDownloader.class);
		// Releasing lets the server finish its side; the state must still end CANCELLED.
		release.countDown();
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, state("slow.wav"));
		assertFalse(new File(path).exists());
		assertTrue(shadowOf(cache()).isForegroundStopped());
		assertTrue(menu(0).contains("Download"));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		start("song.wav");
		choose(0, "Download");
		// song.wav is not held by the server, so one settle completes the download.
		host.settle();
		String path = cache().getCachedPath(url("song.wav"));
		assertTrue(new File(path).exists());
		choose(0, "Delete download");
		host.settle();
		await(() -> state("song.wav") == CacheItem.CacheState.READY);
		assertFalse(new File(path).exists());
		assertFalse(cache().isCached(url("song.wav")));
		assertTrue(menu(0).contains("Download"));
	}

	@Test
	public void resetPositionClearsTheStoredPosition() {
		start("song.wav");
		// The item only appears once a position is stored.
		assertFalse(menu(0).contains("Reset position"));
		// The player stores where the track was left
		cache().setItemProgress(url("song.wav"), 42000);
		choose(0, "Reset position");
		host.settle();
		assertEquals(0, cache().getItem(url("song.wav")).progress);
		assertFalse(menu(0).contains("Reset position"));
	}

	@Test
	public void aLaterPlayFindsTheCachedFileOffline() throws Exception {
		start("song.wav");
		choose(0, "Download");
		host.settle();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network, so only a cached copy can be played.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AudioCacheMap shared = AudioCacheService.getCacheMap(FILE);
		String copy = shared.getCachedPath(url("song.wav"));
		assertArrayEquals(SONG, Files.readAllBytes(new File(copy).toPath()));
		// The cached path is registered so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(1000, 0));
		choose(0, "Play downloaded copy");
		host.settle();
		// The player plays the cached copy, not the stream
		AudioService player = host.service(AudioService.class);
		assertEquals(AudioService.State.Playing, player.getState());
		assertFalse(player.isStreaming());
	}

	@Test
	public void theCacheFileIsSavedMergedAndLoadedAtTheNextStart() throws Exception {
		// The screen's own cache file from before, with a copy of its own
		Context app = RuntimeEnvironment.getApplication();
		// The file that old.wav points at exists, so the sync pass can keep its entry.
		File old = new File(app.getFilesDir(), "old.wav");
		old.createNewFile();
		AudioCacheMap own = new AudioCacheMap(null);
		own.setCachedPath("http://old/old.wav", old.getPath());
		own.setItemPinned("http://old/old.wav", true);
		own.write(app, "Audio505718_cache.dat");
		start("song.wav");
		// Starting the app merges the screen's own cache file into the shared one and deletes it.
		await(() -> ! app.getFileStreamPath("Audio505718_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio505718_cache.dat"));
		choose(0, "Download");
		host.settle();
		assertTrue(host.app.getFileStreamPath(FILE).exists());

		// The next start, in a new process
		controller.pause().stop().destroy();
		cache().onDestroy();
		shadowOf(host.app).clearStartedServices();
		start("song.wav");
		// The row's sync pass keeps the copy whose file is there
		assertTrue(cache().isCached(url("song.wav")));
		assertTrue(cache().isCached("http://old/old.wav"));
		assertEquals(FILE, cache().currentFile);
	}

	@Test
	public void a404OrAnHtmlReplyEndsInError() {
		start("missing.wav", "page.html");
		choose(0, "Download");
		choose(1, "Download");
		host.settle();
		for (String path : new String[] {"missing.wav", "page.html"}) {
			assertEquals(CacheItem.CacheState.ERROR, state(path));
			assertFalse(new File(cache().getCachedPath(url(path))).exists());
		}
		assertTrue(shadowOf(cache()).isForegroundStopped());
	}

	/** A reply of FileDownloader as the cache service receives it. */
	private void reply(String name, String from, String cacheFile) {
		Intent intent = new Intent("com.pelvolio.KobaLaDCellophane.FileDownloader.broadcast." + name);
		intent.putExtra("com.pelvolio.KobaLaDCellophane.extra.FROM_URI", from);
		// The target path is derived from the url's hash only so that each reply carries a
		// distinct path.
		intent.putExtra("com.pelvolio.KobaLaDCellophane.extra.TO_PATH", "/cache/" + from.hashCode());
		intent.putExtra("com.pelvolio.KobaLaDCellophane.extra.AUDIO_CACHE_FILENAME", cacheFile);
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(intent);
		// Local broadcasts are delivered on the main looper, so idling it makes the service handle
		// the reply before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachPendingDownloadSettlesTheCountOnce() throws Exception {
		AudioCacheService service = fresh();
		service.openCache(FILE, false);
		String a = url("a.wav"), b = url("b.wav"), c = url("c.wav");
		// download returns true when the url is, or already was, pending.
		assertTrue(service.download(a, false, false, null));
		// Already pending: neither a second download nor a second count
		assertTrue(service.download(a, false, false, null));
		assertTrue(service.download(b, false, false, null));
		shadowOf(host.app).clearStartedServices();
		reply("DOWNLOADED", a, FILE);
		// b is still pending, so the service stays in the foreground.
		assertFalse(shadowOf(service).isForegroundStopped());
		reply("ERROR", b, FILE);
		// The last pending download settling ends the foreground state.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(b).state);

		// A download for a cache file closed while it ran is recorded in that file, and the
		// updater's reply settles it
		service.openCache("other.dat", false);
		service.download(c, false, false, null);
		service.saveCache("other.dat");
		service.closeCache("other.dat");
		service.openCache(FILE, false);
		shadowOf(host.app).clearStartedServices();
		reply("DOWNLOADED", c, "other.dat");
		// c's reply names other.dat, which is closed, so the current map does not gain the item.
		assertFalse(service.hasItem(c));
		// The foreground state lasts until the update of the closed file finishes.
		assertFalse(shadowOf(service).isForegroundStopped());
		// Settling runs the updater that records c in other.dat and replies.
		host.settle();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheMap.read(host.app, "other.dat").isCached(c));

		// A request that starts no download, offline, leaves no count behind
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline, download returns false, and no pending count is left.
		assertFalse(service.download(url("d.wav"), false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aChangeMadeAsTheSaveEndsIsSavedNext() throws Exception {
		AudioCacheService service = fresh();
		service.openCache(FILE, false);
		host.settle();
		service.setItemStatus("x", CacheItem.CacheState.QUEUED);
		service.saveCache(FILE);
		// Only the saver is delivered, so its work can be run by itself.
		deliver(AudioCacheSaver.class);
		// The saver writes the file; its reply waits on the main looper
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Runs the saver's background work but leaves its reply waiting on the main looper.
			if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
		}
		// A millisecond passes between the save and the change to y.
		SystemClock.sleep(1);
		service.setItemStatus("y", CacheItem.CacheState.QUEUED);
		host.settle();
		Intent save = new Intent("com.pelvolio.KobaLaDCellophane.AudioCache.action.SAVE_CACHE");
		// ONLY_IF_CHANGED writes only if something changed since the last save; y must count as
		// such a change.
		save.putExtra("com.pelvolio.KobaLaDCellophane.extra.ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		host.settle();
		assertTrue(AudioCacheMap.read(host.app, FILE).hasItem("y"));
	}

	@Test
	public void mergesKeepPinnedCopiesAndMarkMergedFiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setCachedPath("x", "/cache/x");
		map.setItemPinned("x", true);
		// The file on disk holds a pinned copy of x before the service opens it.
		map.write(app, FILE);
		AudioCacheService service = fresh();
		service.openCache(FILE, false);
		// Records made while the file loads: an unpinned one for x, and y
		service.setItemProgress("x", 700);
		service.setItemProgress("y", 500);
		host.settle();
		assertTrue(service.isCached("x"));
		assertEquals(500, service.getItem("y").progress);

		map = new AudioCacheMap(null);
		map.setCachedPath("z", "/cache/z");
		map.setItemPinned("z", true);
		map.write(app, "Audio505718_cache.dat");
		// gone.dat does not exist, so it must end marked not found instead of failing.
		for (String name : new String[] {"Audio505718_cache.dat", "gone.dat"}) {
			Intent load = new Intent(app, AudioCacheLoader.class);
			load.putExtra("com.pelvolio.KobaLaDCellophane.extra.FILENAME", name);
			load.putExtra("com.pelvolio.KobaLaDCellophane.extra.MERGE_AND_DELETE", true);
			// Starting the loader through the app lets settle deliver both requests.
			app.startService(load);
		}
		host.settle();
		await(() -> ! app.getFileStreamPath("Audio505718_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio505718_cache.dat"));
		assertTrue(AudioCacheService.isNotFound(app, "gone.dat"));
		// A merged file's map is removed from the registry as well as from disk.
		assertNull(AudioCacheService.getCacheMap("Audio505718_cache.dat"));
		AudioCacheMap shared = AudioCacheService.getCacheMap(FILE);
		assertTrue(shared.isCached("x") && shared.isCached("z") && shared.hasItem("y"));
		// The service's view sees z from the merged file.
		assertTrue(service.isCached("z"));
	}
}
