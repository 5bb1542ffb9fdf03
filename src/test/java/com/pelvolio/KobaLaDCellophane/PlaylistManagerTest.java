/*
 * Drives the playlist manager service and records every local broadcast it sends as
 * "action:status:file name". The tests cover the first launch, which expands and saves, the next
 * launch, which loads the saved file, refresh with its progress view, the age rules for the saved
 * file, cancelling, and the manager's branches driven by hand-built intents. rewrite() changes the
 * saved JSON so the tests can tell rows that came from the file from rows built by a new
 * expansion.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of the manager's actions and broadcasts.
	 */
	private static final String P = "com.pelvolio.KobaLaDCellophane.Audio505718.PlaylistManager.";
	/**
	 * Prefix of the manager's extras.
	 */
	private static final String X = "com.pelvolio.KobaLaDCellophane.PlaylistManager.extra.";
	private static final String NAME = "Audio505718_playlist.json";
	private static final List<String> TRACKS = Arrays.asList("Morning Theme", "Evening Theme", "Remote Song", "Live Radio");
	private static final long HOUR = 3600000L;
	/**
	 * JUnit makes a new test object for each test, so each test gets its own Host, and with it a
	 * fresh broadcast manager, before the constructor registers the receiver on that manager.
	 */
	private final Host host = new Host();
	private final File file = new File(host.app.getFilesDir(), NAME);
	/** The manager's broadcasts as "action:status:file name". */
	private final List<String> seen = new ArrayList<>();

	public PlaylistManagerTest() {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) filter.addAction(P + "broadcast.PLAYLIST_" + a);
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The substring drops the prefix and the 10 characters of "broadcast.", so
				// "…broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; a missing extra shows as
				// "null".
				seen.add(intent.getAction().substring(P.length() + 10) + ":" + intent.getStringExtra(X + "STATUS") + ":" + intent.getStringExtra(X + "FILENAME"));
			}
		}, filter);
	}

	private ActivityController<Audio505718> launch() {
		// Cleared first, so the list holds only this launch's broadcasts.
		seen.clear();
		ActivityController<Audio505718> c = Robolectric.buildActivity(Audio505718.class).setup();
		host.settle();
		return c;
	}

	private void send(Intent intent) {
		seen.clear();
		host.app.startService(intent);
		host.settle();
	}

	private static List<String> rows(Audio505718 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<>();
		// Reads only the rows that are laid out as children, which here covers all four.
		for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	/** Rewrites the saved file with that date and that title in place of "Evening Theme". */
	private void rewrite(long timestamp, String title) throws Exception {
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		json.put("timestamp", timestamp);
		// The title is replaced in the serialized text, so every occurrence of "Evening Theme"
		// changes.
		Files.write(file.toPath(), json.toString().replace("Evening Theme", title).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstLaunchExpandsAndSavesAndTheNextLaunchLoadsTheFile() throws Exception {
		ActivityController<Audio505718> c = launch();
		// A fresh install finds no file, then expands the playlist and saves it, in that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND:" + NAME, "PLAYLIST_EXPANDED:null:null", "PLAYLIST_SAVED:null:" + NAME), seen);
		assertEquals(TRACKS, rows(c.get()));
		assertTrue(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh).isVisible());
		c.pause().stop().destroy();
		host.settle();
		// An hour old is within the 24-hour limit, so the next launch loads the file, and the
		// changed title proves the rows came from it.
		rewrite(System.currentTimeMillis() - HOUR, "Saved Theme");
		c = launch();
		assertEquals("PLAYLIST_LOADED:null:" + NAME, seen.get(0));
		assertEquals(Arrays.asList("Morning Theme", "Saved Theme", "Remote Song", "Live Radio"), rows(c.get()));
	}

	@Test
	public void refreshExpandsAgainWithItsProgressShownThenHidden() {
		ActivityController<Audio505718> c = launch();
		MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		// Acts as a tap on refresh; until settle() runs, the action view stays expanded as the
		// progress indicator.
		shadowOf(c.get()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(refresh.getActionView().isShown());
		// Cleared after the tap, so only the work done while settling is recorded.
		seen.clear();
		host.settle();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:null", "PLAYLIST_SAVED:null:" + NAME), seen);
		assertFalse(refresh.isActionViewExpanded());
		assertFalse(refresh.getActionView().isShown());
		assertEquals(TRACKS, rows(c.get()));
	}

	@Test
	public void backFromTheBackgroundAStaleFutureOrUnreadableFileIsExpanded() throws Exception {
		ActivityController<Audio505718> c = launch();
		long now = System.currentTimeMillis();
		// Ages of 23 hours load the file, while 25 hours, a date an hour ahead and truncated JSON
		// all lead to a new expansion; the second row tells the two apart.
		Object[][] cases = {{now - 23 * HOUR, "PLAYLIST_LOADED:null:" + NAME, "Saved Theme"},
				{now - 25 * HOUR, "PLAYLIST_NOT_LOADED:STALE:" + NAME, "Evening Theme"},
				{now + HOUR, "PLAYLIST_NOT_LOADED:STALE:" + NAME, "Evening Theme"},
				{null, "PLAYLIST_NOT_LOADED:ERROR_LOADING:" + NAME, "Evening Theme"}};
		for (Object[] k : cases) {
			// Sending the activity to the background and back makes it check the saved file again.
			c.pause().stop();
			host.settle();
			if (k[0] != null) {
				rewrite((Long) k[0], "Saved Theme");
			} else {
				// Truncated JSON that cannot be parsed.
				Files.write(file.toPath(), "{\"items\":".getBytes(StandardCharsets.UTF_8));
			}
			seen.clear();
			c.restart().resume();
			host.settle();
			assertEquals(k[1], seen.get(0));
			assertEquals(k[2], rows(c.get()).get(1));
		}
	}

	@Test
	public void cancelEndsTheWorkWithTheCancelledStatus() {
		ActivityController<Audio505718> c = launch();
		seen.clear();
		// The cancel intent is queued before refresh is tapped, and settle() delivers queued
		// intents in order.
		host.app.startService(new Intent(P + "action.CANCEL", null, host.app, Audio505718_PlaylistManager.class));
		shadowOf(c.get()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
		host.settle();
		assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING:null"), seen);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio505718_PlaylistManager.readStatus(c.get()));
		// The rows still show the playlist from before the cancelled refresh.
		assertEquals(TRACKS, rows(c.get()));
	}

	@Test
	public void managerBranches() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.key = "Audio505718/p";
		// With a current playlist set directly, the manager can be driven without the activity.
		Audio505718_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent expand = new Intent(P + "action.EXPAND", null, host.app, Audio505718_PlaylistManager.class);
		// The extras name string-array resources for files, titles, descriptions and track types.
		expand.putExtra(X + "FILES_RES_ID", R.array.Audio505718_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio505718_track_titles);
		expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio505718_track_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio505718_track_types);
		expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		// no file name: the expansion stands, its save fails
		send(expand);
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:null", "ERROR:ERROR_SAVING:null"), seen);
		send(expand.putExtra(X + "FILENAME", NAME));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:null", "PLAYLIST_SAVED:null:" + NAME), seen);
		Intent load = new Intent(P + "action.LOAD", null, host.app, Audio505718_PlaylistManager.class);
		// A load without a file name reports an error loading.
		send(load);
		assertEquals(Arrays.asList("ERROR:ERROR_LOADING:null"), seen);
		// without a maximum age the limit is 24 hours; createLoadIntent's 0 turns it off
		rewrite(System.currentTimeMillis() - 240 * HOUR, "Evening Theme");
		send(load.putExtra(X + "FILENAME", NAME));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE:" + NAME), seen);
		send(Audio505718_PlaylistManager.createLoadIntent(host.app, NAME));
		// Through createLoadIntent, the 240-hour-old file now loads.
		assertEquals(Arrays.asList("PLAYLIST_LOADED:null:" + NAME), seen);
		assertEquals(TRACKS.get(2), Audio505718_PlaylistManager.getCurrentPlaylist().getItem(2).title);
		// a save that cannot write its file
		assertTrue(file.delete() && file.mkdir());
		send(new Intent(P + "action.SAVE", null, host.app, Audio505718_PlaylistManager.class).putExtra(X + "FILENAME", NAME));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING:" + NAME), seen);
		// The failure status is kept, and readStatus reads it back with any context.
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio505718_PlaylistManager.readStatus(host.app));
	}
}
