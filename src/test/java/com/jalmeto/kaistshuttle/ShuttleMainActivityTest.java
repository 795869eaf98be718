/*
 * Runs the main screen and the screens opened from its menu under Robolectric, checking that each
 * departure point gets a tab and a timetable page of today's day type, that the menu switches the
 * day type on every page, that the timetable image zooms no further than four times its fitted
 * size, and that the info screen shows the version. The helpers read pages straight from the
 * pager's adapter and open menu screens from the intent the main activity starts.
 */
package com.jalmeto.kaistshuttle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.jalmeto.kaistshuttle.menu.InfoActivity;
import com.jalmeto.kaistshuttle.menu.TimeTableActivity;
import com.jalmeto.kaistshuttle.menu.TouchImageView;
import com.jalmeto.kaistshuttle.times.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShuttleMainActivityTest {

	private static ShuttleMainActivity start(Intent intent) {
		return Robolectric.buildActivity(ShuttleMainActivity.class, intent).setup().get();
	}

	private static ListAdapter page(ShuttleMainActivity activity, int i) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The page's list adapter holds one row per departure in the table it shows.
		return ((SherlockListFragment) ((ShuttleMainActivity.TimeTablePagerAdapter) pager.getAdapter()).getItem(i)).getListAdapter();
	}

	private static <T extends Activity> T startFromMenu(ShuttleMainActivity main, int itemId, Class<T> screen) {
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(main).clickMenuItem(itemId));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The screen is built from the very intent the menu started, so any extras it carries
		// reach the new activity.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void showsATabPerPointWithTodaysTimesOnTheChosenTab() {
		ShuttleMainActivity activity = start(null);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(Times.TITLES.length, bar.getTabCount());
		for (int i = 0; i < Times.TITLES.length; i++) {
			assertEquals(Times.TITLES[i], bar.getTabAt(i).getText());
			// Each page lists today's table, weekday or weekend as Times.isWeekend decides.
			assertEquals(Times.getTimeTable(i, Times.isWeekend()).size(), page(activity, i).getCount());
		}
		assertEquals("KAIST", Times.TITLES[bar.getSelectedNavigationIndex()]);

		// the next departure, if one is left, is highlighted
		Date now = Times.now();
		// Checked only when a departure is still ahead; otherwise no row is highlighted.
		if (Times.getNextTime(Times.KAIST, now) != null) {
			List<Date> table = Times.getTimeTable(Times.KAIST, Times.isWeekend());
			int index = 0;
			// Finds the first departure strictly after now; the null check above guarantees one
			// exists, so the loop ends inside the table.
			while (!table.get(index).after(now))
				index++;
			ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
			TextView time = (TextView) page(activity, Times.KAIST).getView(index, null, pager).findViewById(R.id.text);
			assertEquals(activity.getResources().getColor(R.color.abs__holo_blue_light), time.getCurrentTextColor());
		}

		// The widget's DEPART_FROM extra selects both the tab and the pager page for that point.
		activity = start(new Intent().putExtra(ShuttleAppWidgetProvider.DEPART_FROM, Times.MUNJI));
		assertEquals(Times.MUNJI, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(Times.MUNJI, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void dateTypeItemSwitchesEveryPageAndItsTitle() {
		// a rotation builds the screen anew
		ShuttleMainActivity activity = Robolectric.buildActivity(ShuttleMainActivity.class).setup().recreate().get();
		Menu menu = new RoboMenu(activity);
		// A RoboMenu is filled through the options panel so the item's title can be read after the
		// click.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		boolean weekend = Times.isWeekend();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_date_type));
		// After the click the item is titled with the day type the pages now show.
		assertEquals(activity.getString(weekend ? R.string.weekday : R.string.weekend), menu.findItem(R.id.menu_date_type).getTitle());
		for (int i = 0; i < Times.TITLES.length; i++)
			assertEquals(Times.getTimeTable(i, !weekend).size(), page(activity, i).getCount());
		// FragmentPagerAdapter tags its attached fragments "android:switcher:<pager
		// id>:<position>", so this reads the fragment actually on screen rather than one made by
		// getItem.
		ListFragment shown = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + Times.KAIST);
		assertEquals(Times.getTimeTable(Times.KAIST, !weekend).size(), shown.getListAdapter().getCount());
	}

	@Test
	public void timetableShowsTheImageAndZoomsAtMostFourTimes() {
		ShuttleMainActivity main = start(null);
		boolean weekend = Times.isWeekend();
		// Clicking once when today is a weekday makes the weekend table the one shown.
		if (!weekend)
			shadowOf(main).clickMenuItem(R.id.menu_date_type);
		TimeTableActivity activity = startFromMenu(main, R.id.menu_table, TimeTableActivity.class);
		assertEquals(activity.getString(R.string.weekend), activity.getTitle());
		TouchImageView image = (TouchImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The weekend image is recognised by the fixed colour of its top-left pixel.
		assertEquals(0xfffb8c00, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));

		float fitted = scale(image);
		image.dispatchTouchEvent(pinch(MotionEvent.ACTION_DOWN, 200));
		// The pointer index, 1 here, is shifted into the action so the second finger goes down.
		image.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		// The fingers spread from 200 to 1000 pixels apart, five times the start, so onScale's
		// clamp must stop the zoom at the maximum, expected here to be four times the fitted
		// scale.
		for (int spread = 250; spread <= 1000; spread += 50)
			image.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, spread));
		assertEquals(4 * fitted, scale(image), 0.001f);
	}

	private static float scale(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// The view scales both axes by the same factor, so the x scale alone gives the zoom.
		return values[Matrix.MSCALE_X];
	}

	private static MotionEvent pinch(int action, float spread) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		// Two fingers, ids 0 and 1, sit symmetrically about x = 160 on y = 200, spread pixels
		// apart.
		coords[0].x = 160 - spread / 2;
		coords[1].x = 160 + spread / 2;
		coords[0].y = coords[1].y = 200;
		// A down event carries only the first finger; every other action carries both.
		int pointers = action == MotionEvent.ACTION_DOWN ? 1 : 2;
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void infoShowsTheVersion() {
		InfoActivity activity = startFromMenu(start(null), R.id.menu_info, InfoActivity.class);
		// The title is the app's name followed by " V1.0".
		assertEquals(activity.getString(R.string.app_name) + " V1.0", ((TextView) activity.findViewById(R.id.info_title)).getText().toString());
	}
}
