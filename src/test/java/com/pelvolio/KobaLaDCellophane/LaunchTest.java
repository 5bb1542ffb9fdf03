package com.pelvolio.KobaLaDCellophane;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsRowsAndTheControlBar() {
		Host host = new Host();
		ActivityController<Audio505718> controller = Robolectric.buildActivity(Audio505718.class).setup();
		host.settle();
		Audio505718 activity = controller.get();
		assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
		assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}
}
