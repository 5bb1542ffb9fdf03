/*
 * Tests Playlist on its own, without the activity: advancing and stepping back under each repeat
 * mode, shuffled order, and Playlist.Expander reading m3u lists from a local HTTP server,
 * including a list that is missing and a cancel in mid-request.
 */
package com.pelvolio.KobaLaDCellophane;

import static com.pelvolio.KobaLaDCellophane.Playlist.AdvanceReason.COMPLETED;
import static com.pelvolio.KobaLaDCellophane.Playlist.AdvanceReason.MANUAL;
import static com.pelvolio.KobaLaDCellophane.Playlist.RepeatMode.ALL_TRACKS;
import static com.pelvolio.KobaLaDCellophane.Playlist.RepeatMode.OFF;
import static com.pelvolio.KobaLaDCellophane.Playlist.RepeatMode.ONE_TRACK;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist list(Playlist.RepeatMode mode, String... urls) {
		Playlist p = new Playlist();
		// Each item's url and title are the same string.
		for (String url : urls) p.items.add(new AudioItem(url, url, "", AudioItem.Source.ASSET));
		p.repeatMode = mode;
		return p;
	}

	/** The indexes that advancing visits until it stops or has moved limit times. */
	private static List<Integer> run(Playlist p, Playlist.AdvanceReason reason, int limit) {
		List<Integer> visited = new ArrayList<>();
		while (visited.size() < limit && p.advance(reason)) visited.add(p.getCurrentIndex());
		return visited;
	}

	@Test
	public void theEndsOfTheListUnderEachRepeatMode() {
		// the same track twice: each copy plays in its turn
		Playlist off = list(OFF, "a", "b", "a");
		// With repeat off, a completed track moves on until the end, where advance returns false
		// and the index stays on the last item.
		assertEquals(asList(0, 1, 2), run(off, COMPLETED, 9));
		assertEquals(2, off.getCurrentIndex());
		// All-tracks repeat wraps from the last item back to index 0.
		assertEquals(asList(0, 1, 2, 0, 1), run(list(ALL_TRACKS, "a", "b", "a"), MANUAL, 5));
		Playlist one = list(ONE_TRACK, "a", "b");
		// One-track repeat replays the same index when a track completes.
		assertEquals(asList(0, 0, 0), run(one, COMPLETED, 3));
		// A manual advance still moves on under one-track repeat, going to index 1 and stopping
		// there at the end.
		assertEquals(asList(1), run(one, MANUAL, 9));
	}

	@Test
	public void previousAtTheStart() {
		Playlist off = list(OFF, "a", "b", "c");
		off.setCurrentIndex(0);
		assertTrue(off.previous());
		assertEquals(0, off.getCurrentIndex());
		Playlist all = list(ALL_TRACKS, "a", "b", "c");
		all.setCurrentIndex(0);
		assertTrue(all.previous());
		// With all-tracks repeat, previous wraps from the first item to the last.
		assertEquals(2, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(1, all.getCurrentIndex());
	}

	@Test
	public void aShuffleKeepsEveryItemOnce() {
		// "a" appears twice; the set of indexes tells the copies apart.
		Playlist p = list(OFF, "a", "b", "c", "d", "e", "a");
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		List<Integer> visited = run(p, MANUAL, 20);
		assertEquals(6, visited.size());
		assertEquals(6, new HashSet<>(visited).size());
		// Compared by identity: the visiting order follows shuffledItems one for one.
		for (int i = 0; i < 6; i++) assertTrue(p.shuffledItems.get(i) == p.items.get(visited.get(i)));
	}

	@Test
	public void expanderReadsListsAtUrlsLeavesOutUnreadableOnesAndStopsWhenCancelled() throws Exception {
		// An array, so the server's handler can reach the expander that is created later.
		final Playlist.Expander[] running = new Playlist.Expander[1];
		// Port 0 takes any free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("cancel.m3u")) running[0].cancel();
			// One entry with an EXTINF title and a relative path, a blank line, then an absolute
			// URL without a title.
			byte[] body = "#EXTM3U\n#EXTINF:5,Song A\nsongs/a.mp3\n\nhttp://127.0.0.1:9/b.mp3\n".getBytes(StandardCharsets.UTF_8);
			boolean found = !path.endsWith("missing.m3u");
			// A length of -1 sends a 404 with no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found) exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
		try {
			String[] files = {base + "a.m3u", base + "missing.m3u", "track1.wav"};
			String[] texts = {"", "", "Morning Theme"};
			String[] types = {"m3u", "m3u", "asset"};
			running[0] = new Playlist.Expander("Audio505718/p", null);
			Playlist p = running[0].expand(files, texts, texts, types).build();
			// A list that cannot be read puts the expander in the FAILED state, but the other
			// sources are still expanded.
			assertEquals(Playlist.Expander.State.FAILED, running[0].state);
			List<String> got = new ArrayList<>();
			for (AudioItem item : p.items) got.add(item.url + " " + item.title + " " + item.source);
			// The relative path resolves against the list's URL, an untitled entry takes its URL
			// as its title, and the missing list adds nothing.
			assertEquals(asList(base + "songs/a.mp3 Song A REMOTE", "http://127.0.0.1:9/b.mp3 http://127.0.0.1:9/b.mp3 REMOTE",
					"track1.wav Morning Theme ASSET"), got);
			files[0] = base + "cancel.m3u";
			running[0] = new Playlist.Expander("Audio505718/p", null);
			// Cancelling while the first list is being requested leaves two items and the
			// CANCELLED state.
			assertEquals(2, running[0].expand(files, texts, texts, types).build().size());
			assertEquals(Playlist.Expander.State.CANCELLED, running[0].state);
		} finally {
			server.stop(0);
		}
	}
}
