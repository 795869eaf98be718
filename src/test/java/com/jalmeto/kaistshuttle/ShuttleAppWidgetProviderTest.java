/*
 * Drives the home-screen widget through Robolectric's shadow widget manager: each test creates
 * widgets, taps their views, runs the main looper so the provider's broadcasts are handled, then
 * reads the rebuilt views, the shared preferences, the started and stopped services and the
 * scheduled alarms. Countdowns are compared against the timetable with a one-second tolerance, and
 * departure-dependent checks branch on whether any departure is left today, so the tests pass at
 * any time of day.
 */
package com.jalmeto.kaistshuttle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmeto.kaistshuttle.menu.AlarmDialog;
import com.jalmeto.kaistshuttle.menu.AlarmReceiver;
import com.jalmeto.kaistshuttle.times.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShuttleAppWidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	/**
	 * The same preferences file the app writes, read here for the per-widget keys.
	 */
	private final SharedPreferences pref = app.getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);

	/** The countdown to departId's next departure, as read now give or take a second. */
	public static void assertCountdown(int departId, CharSequence shown) {
		// With no departure left the expected countdown is built from a difference of zero, which
		// the timetable code renders as "--".
		Date next = Times.getNextInfoPair(departId).second;
		long diff = next == null ? 0 : next.getTime() - System.currentTimeMillis();
		// Tries the difference one second early, exact and one second late: for 65,400 ms it tries
		// 64,400, 65,400 and 66,400, so a tick between render and check still passes.
		for (long d = diff - 1000; d <= diff + 1000; d += 1000)
			if (shown.toString().equals(Times.getTimeDiffStr(d)))
				return;
		// Reached only when no candidate matched; it fails with the exact-time string as the
		// expected value.
		assertEquals(Times.getTimeDiffStr(diff), shown.toString());
	}

	private View tap(int appWidgetId, int viewId) {
		// The click fires the view's pending intent; idling the main looper lets the provider
		// handle it before the view is read again.
		widgets.getViewFor(appWidgetId).findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
		// The view is fetched again because an update may have replaced it.
		return widgets.getViewFor(appWidgetId);
	}

	private static CharSequence text(View widget, int viewId) {
		return ((TextView) widget.findViewById(viewId)).getText();
	}

	private static boolean syncOn(View widget) {
		ImageView icon = (ImageView) widget.findViewById(R.id.refresh_widget);
		// The on state is recognised by the refresh icon's bitmap holding one fixed opaque colour
		// at pixel (24, 24); this needs a BitmapDrawable at least 25 pixels square.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) == 0xff43a047;
	}

	@Test
	public void newWidgetShowsKaistsNextDeparture() {
		// A new widget departs from KAIST with automatic updating off.
		View widget = widgets.getViewFor(widgets.createWidget(ShuttleAppWidgetProvider.class, R.layout.appwidget));
		assertCountdown(Times.KAIST, text(widget, R.id.togo_widget));
		assertEquals("KAIST", text(widget, R.id.toggle_widget));
		assertFalse(syncOn(widget));
	}

	@Test
	public void timeOpensTheAppOnTheWidgetsPoint() {
		int id = widgets.createWidget(ShuttleAppWidgetProvider.class, R.layout.appwidget);
		// One toggle moves the widget to HAWAM; the countdown tap must then open the main activity
		// on that point's tab.
		tap(id, R.id.toggle_widget);
		tap(id, R.id.togo_widget);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ShuttleMainActivity.class.getName(), intent.getComponent().getClassName());
		ShuttleMainActivity main = Robolectric.buildActivity(ShuttleMainActivity.class, intent).setup().get();
		assertEquals(Times.HAWAM, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void toggleCyclesThePointsAndTheCountdownFollows() {
		int id = widgets.createWidget(ShuttleAppWidgetProvider.class, R.layout.appwidget);
		// From KAIST, taps cycle HAWAM, MUNJI, then back to KAIST; each choice is saved under
		// DEPART_ID plus the widget id, and -1 marks a missing key.
		for (int point : new int[] {Times.HAWAM, Times.MUNJI, Times.KAIST}) {
			View widget = tap(id, R.id.toggle_widget);
			assertEquals(point, pref.getInt(ShuttleAppWidgetProvider.DEPART_ID + id, -1));
			assertEquals(Times.TITLES[point], text(widget, R.id.toggle_widget));
			assertCountdown(point, text(widget, R.id.togo_widget));
		}
	}

	@Test
	public void refreshRunsTheTickingServiceUntilTappedAgain() {
		// as a real host, each update builds the widget anew from what it is sent
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(ShuttleAppWidgetProvider.class, R.layout.appwidget);
		// The first refresh tap switches ticking on and starts the update service for this widget.
		View widget = tap(id, R.id.refresh_widget);
		// with no departure left the update switches itself off
		boolean left = !Times.getNext(Times.KAIST).equals("--");
		assertEquals(left, syncOn(widget));
		assertCountdown(Times.KAIST, text(widget, R.id.togo_widget));
		// The start intent carries exactly this widget's id.
		Intent started = shadowOf(app).getNextStartedService();
		assertArrayEquals(new int[] {id}, started.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

		// Runs the service as the system would, with flags 0 and start id 1.
		Robolectric.buildService(ShuttleAppWidgetUpdateService.class, started).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		((TextView) widget.findViewById(R.id.togo_widget)).setText("");
		// Blanking the text before advancing the clock one second means the countdown read next
		// must have been written by the service's tick.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertCountdown(Times.KAIST, text(widgets.getViewFor(id), R.id.togo_widget));
		// The per-widget update flag stays set only while a departure is left.
		assertEquals(left, pref.getBoolean(ShuttleAppWidgetProvider.ACTION_KAIST_SHUTTLE_TIME_UPDATE + id, false));

		if (left) {
			// Cleared so a leftover start cannot be mistaken for a restart after switching off.
			shadowOf(app).clearStartedServices();
			widget = tap(id, R.id.refresh_widget);
			assertFalse(syncOn(widget));
			assertCountdown(Times.KAIST, text(widget, R.id.togo_widget));
			assertEquals("KAIST", text(widget, R.id.toggle_widget));
			assertEquals(ShuttleAppWidgetUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
			assertNull(shadowOf(app).getNextStartedService());
		}
	}

	@Test
	public void removalCancelsTheWidgetsAlarmAndRestartsOrStopsTheService() {
		// Selecting the first lead time lets each widget with updating on get an alarm scheduled.
		pref.edit().putBoolean(AlarmDialog.SELECTED + 0, true).commit();
		int[] ids = widgets.createWidgets(ShuttleAppWidgetProvider.class, R.layout.appwidget, 2);
		tap(ids[0], R.id.refresh_widget);
		tap(ids[1], R.id.refresh_widget);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// One alarm per widget is expected, or none when no alarm time is left for KAIST today.
		boolean alarmLeft = AlarmReceiver.nextAlarmTime(Times.now(), Times.KAIST, AlarmDialog.readUpdateOptions(app)) != -1;
		assertEquals(alarmLeft ? 2 : 0, alarms.getScheduledAlarms().size());

		// the host forgets a removed widget, then tells its provider
		Map<?, ?> hosted = ReflectionHelpers.getField(widgets, "widgetInfos");
		hosted.remove(ids[0]);
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED, null, app, ShuttleAppWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		ShadowLooper.idleMainLooper();
		// Only the deleted widget's alarm is cancelled; the survivor's pending intent keeps its
		// widget id as request code.
		assertEquals(alarmLeft ? 1 : 0, alarms.getScheduledAlarms().size());
		if (alarmLeft)
			assertEquals(ids[1], shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
		// The service is restarted for the remaining widget alone, or not started when no
		// departure is left.
		Intent restarted = shadowOf(app).getNextStartedService();
		if (Times.getNext(Times.KAIST).equals("--"))
			assertNull(restarted);
		else
			assertArrayEquals(new int[] {ids[1]}, restarted.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

		hosted.remove(ids[1]);
		shadowOf(app).clearStartedServices();
		while (shadowOf(app).getNextStoppedService() != null);
		// Sent once the last widget is gone: the service must stop and not start again.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED, null, app, ShuttleAppWidgetProvider.class));
		ShadowLooper.idleMainLooper();
		assertEquals(ShuttleAppWidgetUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
