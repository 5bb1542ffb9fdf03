/*
 * Launches the main activity in a fresh Host and, once the work has settled, checks the first
 * screen: the toolbar title, four playlist rows, an idle control bar showing play but not pause,
 * and the bar's colours.
 */
package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsRowsAndTheControlBar() {
		Host host = new Host();
		// setup() takes the activity to resumed; settle() then lets the bound services and the
		// playlist work finish before anything is read.
		Audio505718 activity = Robolectric.buildActivity(Audio505718.class).setup().get();
		host.settle();
		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Four rows, the first titled from the playlist the adapter holds.
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Morning Theme", ((PlaylistAdapter) list.getAdapter()).playlist.getItem(0).title);
		// With nothing played yet, the title and both times show their empty values.
		assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
		// The control bar takes the toolbar's colour, and its text the colour readable on it
		int primary = ContextCompat.getColor(activity, R.color.primary);
		assertEquals(primary, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
		// The title's colour is whatever ThemeUtils.getOnColor picks for the primary colour.
		assertEquals(ThemeUtils.getOnColor(primary), ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
	}
}
