/*
 * Checks playback as the user drives it from the activity. Each test first calls launch(), which
 * builds a Host, registers fake media info for the first asset, starts the activity and keeps the
 * AudioService the activity bound to. Helpers tap rows, buttons and menu items, each followed by
 * settle(), and elapse() moves the main looper's clock so that timed screen updates run. The
 * assertions then read both the views and the service's own state.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the screen: a tap on a row, the controls, shuffle and repeat, a track that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Set by launch(), which every test calls first.
	 */
	private Host host;
	private Audio505718 activity;
	private AudioService service;

	/**
	 * ShadowMediaPlayer looks up media info by data source, so this builds the same data source
	 * the player gets when it opens that asset.
	 */
	private DataSource asset(String name) throws IOException {
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio505718/" + name)) {
			return DataSource.toDataSource(afd);
		}
	}

	private void launch() throws IOException {
		host = new Host();
		// Duration 60000 ms with no preparation delay, so playback starts as soon as the row is
		// tapped.
		ShadowMediaPlayer.addMediaInfo(asset("track1.wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = Robolectric.buildActivity(Audio505718.class).setup().get();
		host.settle();
		// Fetched after settling; it is the same instance whose binder the activity holds.
		service = host.service(AudioService.class);
	}

	private void tapRow(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The row must already be laid out, or no view holder is found for that position.
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private void elapse(long millis) {
		// Only the main looper's clock moves, so this runs the delayed updates posted there, such
		// as the time display.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertPlaying(String title, boolean playing) {
		assertEquals(title, text(R.id.track_title));
		// Play and pause swap places, so exactly one of them shows at a time.
		assertEquals(playing ? View.GONE : View.VISIBLE, visibility(R.id.play));
		assertEquals(playing ? View.VISIBLE : View.GONE, visibility(R.id.pause));
	}

	@Test
	public void tapOnARowPlaysIt() throws IOException {
		launch();
		tapRow(0);
		assertPlaying("Morning Theme", true);
		// The 60000 ms duration is shown as 1:00, and the seek bar's range is in milliseconds.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
		elapse(2000);
		// 2000 ms after the start the display reads 0:02.
		assertEquals("0:02", text(R.id.time_current));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Opening the notification brings back the screen with fromNotification set to true.
		assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("fromNotification", false));
	}

	@Test
	public void controlsActOnThePlayer() throws IOException {
		launch();
		// the second row is a second asset, or before the playlist is expanded a list file
		ShadowMediaPlayer.addMediaInfo(asset("track2.wav"), new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Registered as a plain string, matching how the player opens a list file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("more.m3u"), new ShadowMediaPlayer.MediaInfo(30000, 0));
		tapRow(0);
		elapse(3000);
		click(R.id.pause);
		assertPlaying("Morning Theme", false);
		assertTrue(service.isPaused());
		// While paused the current time blinks, hidden after half a second and shown again after
		// the next half second.
		elapse(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		elapse(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// 3000 ms played before the pause gives 0:03, and the time does not move while paused.
		assertEquals("0:03", text(R.id.time_current));

		click(R.id.play);
		assertPlaying("Morning Theme", true);
		elapse(1000);
		// Three seconds before the pause plus one after resuming give 0:04.
		assertEquals("0:04", text(R.id.time_current));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener as a user drag would, with fromUser true, moving to 30000 ms, which
		// is 30 seconds.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30, service.getPosition() / 1000);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.next);
		assertPlaying(service.getPlaylist().getItem(1).title, true);
		click(R.id.prev);
		// Two presses so that the test ends on index 0, whether the first press restarts the track
		// or steps back.
		click(R.id.prev);
		assertPlaying("Morning Theme", true);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		menu(R.id.stop);
		// Stopping clears the title to an empty string and resets the time.
		assertPlaying("", false);
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(service.isIdle());
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenus() throws IOException {
		launch();
		// The modes are kept in this preferences file under their enum names.
		SharedPreferences prefs = activity.getSharedPreferences("com.pelvolio.KobaLaDCellophane.AudioActivity", 0);
		ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
		// The tint with shuffle off, to compare against after each toggle.
		Object offTint = shuffle.getColorFilter();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertNotEquals(offTint, shuffle.getColorFilter());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(offTint, shuffle.getColorFilter());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		// Each click moves the repeat mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to
		// OFF, so entry i holds what the (i+1)th click must show.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		// ALL_TRACKS and OFF share one icon.
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
		}

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// A fresh menu run through the activity's own create and prepare shows the checked state
		// as the activity would set it.
		Menu options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void aTrackThatCannotBePreparedShowsTheError() throws IOException {
		launch();
		// From now on, preparing the first asset throws, so the tap has to end in the error state.
		ShadowMediaPlayer.addException(asset("track1.wav"), new IOException("unreadable"));
		tapRow(0);
		assertPlaying("Unable to play Morning Theme", false);
		assertTrue(service.isIdle());
	}
}
