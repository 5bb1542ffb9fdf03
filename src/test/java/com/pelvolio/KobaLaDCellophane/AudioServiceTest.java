/*
 * Each test uses a Host to serve AudioService and to settle the loopers. ShadowMediaPlayer media
 * entries give each source a duration, and media playback runs on the main looper's clock, so
 * idling that looper finishes tracks. Intents go through startService, so they pass through the
 * service's own intent handling, and each step is followed by a settle.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The player's rules: what follows a finished track, a PLAY that waits for its playlist to load,
 * and where a track is played from.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private final Host host = new Host();
	/**
	 * Every test gets a new Host and a new service instance.
	 */
	private final AudioService service = host.service(AudioService.class);

	private static void media(String source, int duration) {
		// A source with no registered info cannot be prepared by ShadowMediaPlayer, so each track
		// a test plays must be registered first. Preparation takes no time here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private Playlist playlist(String id, String type, String... files) {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.key = id;
		// Each file name serves as the url, the title and the third field; every track gets the
		// same source type.
		builder.setTracks(files, files, files, java.util.Collections.nCopies(files.length, type).toArray(new String[0]));
		return builder.build();
	}

	private void send(String action, int index) {
		// An index of -1 is passed for actions that take no track.
		host.app.startService(new Intent("com.pelvolio.KobaLaDCellophane.audio.action." + action, null, host.app, AudioService.class)
				.putExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", index));
		host.settle();
	}

	private void finishTrack() {
		// One second of main-looper time equals the 1000 ms duration used for every track, so the
		// current track completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		host.settle();
	}

	@Test
	public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
		media("a.mp3", 1000);
		media("b.mp3", 1000);
		Playlist list = playlist("T/list", "file", "a.mp3", "b.mp3");
		service.setPlaylist(list);
		send("PLAY", 0);
		// With the default mode, a.mp3 finishing moves on to b.mp3.
		finishTrack();
		assertEquals("b.mp3", service.getTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("b.mp3", service.getTitle());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// From the last track, ALL_TRACKS wraps around to index 0.
		finishTrack();
		assertEquals("a.mp3", service.getTitle());
		assertEquals(0, list.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// NEXT moves from a.mp3 to b.mp3 (index 1). With OFF, finishing the last track stops
		// playback instead of wrapping, and the index stays at 1.
		send("NEXT", -1);
		finishTrack();
		assertTrue(service.isIdle());
		assertFalse(service.hasTrack());
		assertEquals(1, list.getCurrentIndex());
		assertEquals(AudioService.State.Stopped, list.playerState);
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndPlaysOnceItIsHandedIn() {
		// Only c.mp3 is registered, because only index 1 of the other playlist is ever played.
		media("c.mp3", 1000);
		Playlist mine = playlist("T/mine", "file", "a.mp3");
		service.setPlaylist(mine);
		Intent play = new Intent("com.pelvolio.KobaLaDCellophane.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.pelvolio.KobaLaDCellophane.extra.TRACK_INDEX", 1)
				.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYLIST_ID", "T/other")
				.putExtra("com.pelvolio.KobaLaDCellophane.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getBroadcast(host.app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
		host.app.startService(play);
		host.settle();
		// The load request goes out as the broadcast behind the PendingIntent, and nothing plays
		// yet.
		assertEquals("test.LOAD", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(service.isIdle());

		// A playlist whose key differs from the awaited one is ignored, even though its tracks
		// match.
		AudioService.playlistLoaded(playlist("T/mine", "file", "b.mp3", "c.mp3"));
		host.settle();
		assertTrue(service.isIdle());
		Playlist other = playlist("T/other", "file", "b.mp3", "c.mp3");
		AudioService.playlistLoaded(other);
		host.settle();
		// The awaited playlist is adopted as the same instance, and the requested index 1 plays.
		assertSame(other, service.getPlaylist());
		assertEquals("c.mp3", service.getTitle());
		assertTrue(service.isPlaying());

		// a screen that hands over its own playlist meanwhile cancels the wait
		send("STOP", -1);
		service.setPlaylist(mine);
		host.app.startService(play);
		host.settle();
		// Models the screen handing over its own playlist; the load that arrives afterwards must
		// not start playback.
		service.setAutoStart(false);
		AudioService.playlistLoaded(playlist("T/other", "file", "b.mp3", "c.mp3"));
		host.settle();
		assertTrue(service.isIdle());
	}

	@Test
	public void aRemoteTrackIsStreamedUnlessTheCacheHoldsACopy() {
		final String url = "http://127.0.0.1/song.mp3";
		media(url, 1000);
		// The two durations differ so that getDuration shows which source was opened.
		media("/cache/song.mp3", 2000);
		service.setPlaylist(playlist("T/remote", "url", url));
		send("PLAY", 0);
		assertTrue(service.isStreaming());
		assertEquals(1000, service.getDuration());

		// The cache map is registered statically for the whole process, so the earlier one is
		// saved and restored in finally so other tests are not affected.
		AudioCacheMap before = AudioCacheService.getCacheMap("audio_cache.dat");
		AudioCacheService.registerCache("audio_cache.dat", new AudioCacheMap(null) {
			@Override
			boolean isCached(String key) {
				return url.equals(key);
			}

			@Override
			String getCachedPath(String key) {
				return "/cache/song.mp3";
			}
		});
		try {
			// A stop and a new play make the service choose the source again, now with the cache
			// holding a copy.
			send("STOP", -1);
			send("PLAY", 0);
			assertFalse(service.isStreaming());
			assertEquals(2000, service.getDuration());
		} finally {
			AudioCacheService.registerCache("audio_cache.dat", before);
		}
	}
}
