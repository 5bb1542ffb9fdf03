/*
 * Tests the track info dialog of Audio505718 under Robolectric. Each test opens the dialog from a
 * playlist row's context menu, lets pending work settle, and reads the dialog's fields; a hidden
 * field reads as null. A local HTTP server answers with the text held in page, and live stations
 * are pointed at it. Setup starts the server before the activity runs, and teardown stops it.
 */
package com.pelvolio.KobaLaDCellophane;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Held in a one-element array so the handler lambda always sends whatever a test last put in
	 * page[0]. The live-station test reads these values as listeners 5, online 1, peak 10, max 100
	 * and bitrate 128, then a name that keeps its comma; the fifth value never shows in the
	 * dialog.
	 */
	private final String[] page = {"<html><body>5,1,10,100,4,128,Song, Part 2</body></html>"};
	private HttpServer server;
	private Host host;
	private ActivityController<Audio505718> controller;

	@Before
	public void setUp() throws Exception {
		// Tasks run at once, so a settle sees their result
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port, and stationUrl reads that port back, so no test
		// depends on a fixed one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served, yet tasks given a URL ending in /stream still read the page,
		// so the status request goes to /7.html on the station's host and port.
		server.createContext("/7.html", x -> {
			byte[] body = page[0].getBytes(UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		host = new Host();
		controller = Robolectric.buildActivity(Audio505718.class).setup();
		host.settle();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Playlist playlist() {
		// Reaches the live playlist through the recycler's adapter, so the activity sees any
		// change a test makes to its items.
		return ((PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private String stationUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Picks Track info in the row's context menu and returns the dialog that then shows. */
	private Dialog trackInfo(int row) {
		// The menu item's id carries the row index.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** The text of a field, or null when the field is hidden. */
	private static String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndOfAFile() throws Exception {
		// Keys a descriptor by its offset, so a DataSource built from a fresh descriptor at the
		// asset's offset matches the one opened for track1.wav.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
		long offset = host.app.getAssets().openFd("Audio505718/track1.wav").getStartOffset();
		DataSource asset = DataSource.toDataSource(new FileDescriptor(), offset, 0);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		// Artist and year come from tags and the album from the item, so the dialog must show both
		// sources together.
		playlist().getItem(0).album = "Own Album";
		Dialog dialog = trackInfo(0);
		assertEquals("Morning Theme", field(dialog, R.id.title_text));
		assertEquals("Tag Artist", field(dialog, R.id.artist_text));
		assertEquals("Own Album", field(dialog, R.id.album_text));
		assertEquals("2001", field(dialog, R.id.year_text));
		// The item is not a live station, so the status field stays hidden.
		assertNull(field(dialog, R.id.shoutcast_text));
		assertEquals("A short tune to start the day.", field(dialog, R.id.description_text));
		dialog.dismiss();
		// Robolectric prepares a managed dialog only when it creates it; Android does on each show
		controller.get().removeDialog(2);

		// Sixteen zero bytes give a real file path, and the album registered for that path is its
		// only tag.
		File file = File.createTempFile("song", ".mp3");
		Files.write(file.toPath(), new byte[16]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "File Album");
		AudioItem song = new AudioItem(file.getPath(), "Song", "", AudioItem.Source.FILE);
		song.artist = "Own Artist";
		playlist().items.add(song);
		dialog = trackInfo(playlist().size() - 1);
		assertEquals("Song", field(dialog, R.id.title_text));
		assertEquals("Own Artist", field(dialog, R.id.artist_text));
		assertEquals("File Album", field(dialog, R.id.album_text));
		// Neither the item nor a tag gives a year or a description, so both fields are hidden.
		assertNull(field(dialog, R.id.year_text));
		assertNull(field(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoShowsTheStatusOfALiveStation() {
		playlist().getItem(3).url = stationUrl();
		Dialog dialog = trackInfo(3);
		// The expected text is built with the platform line separator. The title is the station
		// name, a blank line, then the song name from page.
		String br = System.getProperty("line.separator");
		assertEquals("Live Radio" + br + br + "Song, Part 2", field(dialog, R.id.title_text));
		assertEquals("Online" + br + "Listeners: 5 of 100" + br + "Peak listeners: 10" + br + "Max listeners: 100"
				+ br + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
		assertNull(field(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoOfAnUnreachableStationShowsTheTitleAlone() {
		playlist().getItem(3).url = stationUrl();
		// With the server stopped the status request fails, so the dialog shows only the title and
		// the description.
		server.stop(0);
		Dialog dialog = trackInfo(3);
		assertEquals("Live Radio", field(dialog, R.id.title_text));
		assertNull(field(dialog, R.id.shoutcast_text));
		assertEquals("The station's live stream.", field(dialog, R.id.description_text));
	}

	@Test
	public void cancellingTheProgressDialogStopsTheTask() {
		List<Runnable> queued = new ArrayList<>();
		// Tasks are queued instead of run, so the progress dialog can be cancelled while its task
		// is still pending.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		controller.get().onContextItemSelected(item);
		Dialog progress = ShadowDialog.getLatestDialog();
		TrackInfoTask<?, ?> task = controller.get().currentInfoTask;
		progress.cancel();
		host.settle();
		// Running the queued work only after the cancel checks that a cancelled task opens no
		// dialog.
		queued.forEach(Runnable::run);
		host.settle();
		assertTrue(task.isCancelled());
		// No info dialog followed the progress one, and the activity no longer counts track info
		// as showing.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertFalse(controller.get().showingTrackInfo);
	}

	@Test
	public void theDialogItsScrollAndTheStatusComeBackAfterARotation() {
		playlist().getItem(3).url = stationUrl();
		// Two hundred repeated lines make the text tall enough to scroll 300 pixels down.
		playlist().getItem(3).description = new String(new char[200]).replace("\0", "A long description.\n");
		Dialog dialog = trackInfo(3);
		ScrollView scroll = dialog.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 300);
		assertEquals(300, scroll.getScrollY());
		// Recreating the activity acts as the rotation; the dialog, its status text and its scroll
		// offset must all come back.
		controller.recreate();
		host.settle();
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(field(dialog, R.id.shoutcast_text).startsWith("Online"));
		assertEquals(300, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
	}

	@Test
	public void readingTheStatusPage() {
		String url = stationUrl();
		page[0] = "<html><body>0,0,3,50,0,64,</body></html>";
		// Fields are read by position, so 0,0,3,50,0,64 gives online 0, peak 3, bitrate 64 and an
		// empty trailing name.
		ShoutcastInfo info = new HtmlInfoTask(null).doInBackground(url);
		assertEquals(0, info.online);
		assertEquals(3, info.peakListeners);
		assertEquals(64, info.bitrate);
		assertEquals("", info.getName());
		page[0] = "<html><body>5,1,10</body></html>";
		// Three values are too few, so no info is returned.
		assertNull(new HtmlInfoTask(null).doInBackground(url));
		page[0] = "<html><body>five,1,10,100,4,128,Song</body></html>";
		// A value that is not a number also gives null, as does a string that is not a URL.
		assertNull(new HtmlInfoTask(null).doInBackground(url));
		assertNull(new HtmlInfoTask(null).doInBackground("not a url"));
	}
}
