/*
 * The test finds the launcher through the package manager and starts it with its full lifecycle.
 * Host serves the started services and drains the loopers. The recycler is then laid out at a
 * fixed size so that its rows are bound before the text of each view is printed.
 */
package com.pelvolio.KobaLaDCellophane;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric, serves
 * its services, lets the loopers settle and prints what the screen shows. It asserts nothing and
 * is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// Uses the manifest's launch intent, so the test follows whatever activity the app
		// declares as launcher.
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		// asSubclass fails fast if the launcher class is not an Activity.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		// Lets the services and posted work that the activity started finish before anything is
		// read.
		host.settle();
		System.out.println("Screen: " + cls.getSimpleName());
		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A 480-pixel width and up to 4000 pixels of height make the RecyclerView create rows;
		// without measure and layout it has no children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row is expected to have a row_title TextView.
			System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		System.out.println("Track: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
				+ ", pause shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}
