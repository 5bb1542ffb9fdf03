/*
 * Sends the ringtone service the same intent the activity sends, once for each sound type, and
 * checks each result through the media store: the folder, the single type flag set, the title, and
 * the stored content read back in full. A file that does not exist must end in an ERROR broadcast,
 * after the three successes, whose message names the exception and the path.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Prefix of the service's extras and broadcasts.
	 */
	private static final String SERVICE = "com.pelvolio.KobaLaDCellophane.SetRingtoneService.";

	@Test
	public void anAssetBecomesTheDefaultSoundOfEachTypeAndAMissingFileIsAnError() throws Exception {
		Host host = new Host();
		Audio505718 activity = Robolectric.buildActivity(Audio505718.class).setup().get();
		host.settle();
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the action suffix and the message extra, e.g. "RINGTONE_SET null".
				heard.add(intent.getAction().substring(SERVICE.length()) + " " + intent.getStringExtra(SERVICE + "MESSAGE"));
			}
		}, filter);
		Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
		// ringtone, notification and alarm: the folder and the one flag that each sets
		String[] kinds = {"1 Ringtones 100", "2 Notifications 010", "4 Alarms 001"};
		for (String kind : kinds) {
			String[] k = kind.split(" ");
			// 1, 2 and 4 are RingtoneManager's ringtone, notification and alarm types.
			int type = Integer.parseInt(k[0]);
			setAsSound(activity, playlist.getItem(0), playlist.folder, type);
			host.settle();
			// The URI the system now holds as the default for that type.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
			try (Cursor c = activity.getContentResolver().query(uri, new String[] {"bucket_display_name", "is_ringtone", "is_notification", "is_alarm", "title"}, null, null, null)) {
				assertTrue(c.moveToFirst());
				// For a ringtone this must read "Ringtones 100 Morning Theme".
				assertEquals(k[1] + " " + k[2] + " Morning Theme", c.getString(0) + " " + c.getInt(1) + c.getInt(2) + c.getInt(3) + " " + c.getString(4));
			}
			try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
				assertEquals(8044, in.readAllBytes().length);
			}
		}
		// A FILE item whose path does not exist.
		setAsSound(activity, new AudioItem("/missing/gone.mp3", "Gone", "", AudioItem.Source.FILE), playlist.folder, RingtoneManager.TYPE_ALARM);
		host.settle();
		// Three successes and then one error; a success carries no message.
		assertEquals(4, heard.size());
		assertEquals("RINGTONE_SET null", heard.get(2));
		assertTrue(heard.get(3), heard.get(3).startsWith("ERROR java.io.FileNotFoundException: /missing/gone.mp3"));
	}

	/** Sends the service intent as Audio505718.setAsSound does. */
	private static void setAsSound(Context context, AudioItem item, String folder, int type) {
		// Each call only queues the start; the service runs it on the next settle().
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(SERVICE + "AUDIO_ITEM", item);
		intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
		intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
		context.startService(intent);
	}
}
