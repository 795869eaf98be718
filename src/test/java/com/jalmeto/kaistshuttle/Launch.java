/*
 * Finds the app's launcher activity through the package manager, starts it under Robolectric, and
 * prints the title, the tab row and every row of the open timetable page to standard output. It
 * asserts nothing, so it passes whenever the screen builds and the casts hold.
 */
package com.jalmeto.kaistshuttle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what its first screen shows:
 * run with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent names the main activity only by class name; asSubclass throws
		// ClassCastException if that class is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so the action bar and
		// pager exist before they are read.
		SherlockFragmentActivity activity = (SherlockFragmentActivity) Robolectric.buildActivity(main, launcher).setup().get();

		ActionBar bar = activity.getSupportActionBar();
		StringBuilder tabs = new StringBuilder();
		// The selected tab is bracketed: with tabs A, B and C and B selected, the line ends "tabs:
		// A [B] C".
		for (int i = 0; i < bar.getTabCount(); i++)
			tabs.append(i == bar.getSelectedNavigationIndex() ? " [" + bar.getTabAt(i).getText() + "]" : " " + bar.getTabAt(i).getText());
		System.out.println(activity.getTitle() + " - tabs:" + tabs);

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The current page's fragment comes from the pager's adapter and is cast to a list
		// fragment, whose list adapter supplies the rows.
		SherlockListFragment page = (SherlockListFragment) ((ShuttleMainActivity.TimeTablePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
		ListAdapter rows = page.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Passing null as the convert view builds each row afresh; its time and its countdown
			// are printed side by side.
			View row = rows.getView(i, null, page.getListView());
			System.out.println(((TextView) row.findViewById(R.id.text)).getText() + "  " + ((TextView) row.findViewById(R.id.togo)).getText());
		}
	}
}
