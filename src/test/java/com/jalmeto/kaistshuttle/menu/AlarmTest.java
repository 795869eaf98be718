/*
 * Tests the alarm feature: the options dialog opened from the main menu, the alarm it schedules
 * through the shadow alarm manager, the popup a fired alarm starts with its vibration, wake lock
 * and automatic close, and the rule that picks the next alarm time. Each test first creates a
 * widget with automatic updating on, and outcomes that depend on departures still left today are
 * branched on or worked out from the timetable, so the tests hold at any time of day.
 */
package com.jalmeto.kaistshuttle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalmeto.kaistshuttle.R;
import com.jalmeto.kaistshuttle.ShuttleAppWidgetProvider;
import com.jalmeto.kaistshuttle.ShuttleAppWidgetProviderTest;
import com.jalmeto.kaistshuttle.ShuttleMainActivity;
import com.jalmeto.kaistshuttle.times.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private static final long MINUTE = 60 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences pref = app.getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/**
	 * Clicks the first view whose text matches the string; it throws IndexOutOfBoundsException
	 * when no view shows it.
	 */
	private static void click(Activity activity, int textId) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private AlarmDialog openDialog() {
		ShuttleMainActivity main = Robolectric.buildActivity(ShuttleMainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_alarm);
		// The dialog is built from the intent the alarm menu item started.
		return Robolectric.buildActivity(AlarmDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private int widgetWithAutoUpdate() {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ShuttleAppWidgetProvider.class, R.layout.appwidget);
		// Sets the per-widget update flag that the provider keeps for each widget.
		pref.edit().putBoolean(ShuttleAppWidgetProvider.ACTION_KAIST_SHUTTLE_TIME_UPDATE + id, true).commit();
		return id;
	}

	@Test
	public void dialogListsLeadTimesAndSavesOnlyOnOk() {
		widgetWithAutoUpdate();
		AlarmDialog dialog = openDialog();
		ListView list = (ListView) dialog.findViewById(R.id.alarm_options);
		// The list has one row more than there are lead times.
		assertEquals(Times.ALARM_PERIODS.length + 1, list.getCount());
		View row = list.getAdapter().getView(2, null, list);
		// Row 2 is the 5-minute lead time, which is option index 1, as the saved array below
		// shows: rows sit one place after their options.
		assertEquals("5 minute before", ((TextView) row.findViewById(R.id.alarm_entry_text)).getText());

		shadowOf(list).performItemClick(2);
		assertTrue(((CheckBox) list.getAdapter().getView(2, null, list).findViewById(R.id.alarm_entry_checkbox)).isChecked());
		TextView duration = (TextView) dialog.findViewById(R.id.alarm_duration_textview);
		assertEquals("10 second", duration.getText());
		((SeekBar) dialog.findViewById(R.id.alarm_duration_seekbar)).setProgress(3);
		// Moving the seek bar to progress 3 changes the shown duration from the default 10 to 15
		// seconds.
		assertEquals("15 second", duration.getText());

		click(dialog, R.string.cancel);
		assertTrue(dialog.isFinishing());
		// Cancel must store neither the chosen lead time nor the duration; the failure message
		// lists the keys that were saved.
		assertTrue(pref.getAll().keySet().toString(), !pref.contains(AlarmDialog.SELECTED + 1) && !pref.contains(AlarmDialog.VIBRATE_DURATION));

		dialog = openDialog();
		list = (ListView) dialog.findViewById(R.id.alarm_options);
		shadowOf(list).performItemClick(2);
		((SeekBar) dialog.findViewById(R.id.alarm_duration_seekbar)).setProgress(3);
		click(dialog, R.string.ok);
		assertTrue(dialog.isFinishing());
		boolean[] expected = new boolean[Times.ALARM_PERIODS.length];
		expected[1] = true;
		assertTrue(Arrays.equals(expected, AlarmDialog.readUpdateOptions(app)));
		assertEquals(15, pref.getInt(AlarmDialog.VIBRATE_DURATION, 0));
		// After OK one alarm is scheduled, unless no alarm time is left today.
		long next = AlarmReceiver.nextAlarmTime(Times.now(), Times.KAIST, expected);
		assertEquals(next == -1 ? 0 : 1, alarms.getScheduledAlarms().size());
		if (next != -1)
			assertEquals(next / 1000 - 1, alarms.getScheduledAlarms().get(0).triggerAtTime / 1000);
	}

	@Test
	public void alarmOpensAPopupThatVibratesThenClosesAndSchedulesTheNext() {
		widgetWithAutoUpdate();
		// Lead-time options 0 and 8 are chosen, with a 3-second vibration.
		pref.edit().putBoolean(AlarmDialog.SELECTED + 0, true).putBoolean(AlarmDialog.SELECTED + 8, true)
				.putInt(AlarmDialog.VIBRATE_DURATION, 3).commit();
		AlarmReceiver.updateAlarms(app, AlarmDialog.readUpdateOptions(app));
		if (AlarmReceiver.nextAlarmTime(Times.now(), Times.KAIST, AlarmDialog.readUpdateOptions(app)) == -1) {
			assertTrue(alarms.getScheduledAlarms().isEmpty());
			return;
		}
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		alarms.fireAlarm(alarm);
		// The fired one-shot alarm is gone from the schedule until the popup schedules the next.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		ShadowLooper.idleMainLooper();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmPopup.class.getName(), popup.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// a process that the alarm starts has not set the strings yet
		Arrays.fill(Times.TITLES, null);
		Times.hour = Times.minute = Times.second = Times.before = null;
		ActivityController<AlarmPopup> controller = Robolectric.buildActivity(AlarmPopup.class, popup).setup();
		AlarmPopup activity = controller.get();
		assertEquals("KAIST", activity.getTitle());
		ShuttleAppWidgetProviderTest.assertCountdown(Times.KAIST, ((TextView) activity.findViewById(R.id.text_alarm_popup)).getText());

		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// With a 3-second duration the phone vibrates at one second, the popup is still open at
		// two, and it closes at three.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shadowOf(vibrator).isVibrating());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(activity.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(activity.isFinishing());
		// Destroying the popup releases its wake lock and schedules the next alarm.
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, alarms.getScheduledAlarms().size());

		activity = Robolectric.buildActivity(AlarmPopup.class, popup).setup().get();
		// A popup opened again closes at once when OK is tapped.
		click(activity, R.string.ok);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nextAlarmIsTheEarliestLeadTimeStillAhead() {
		List<Date> table = Times.getTimeTable(Times.KAIST, Times.isWeekend());
		// bus and after are two consecutive departures of today's KAIST table.
		long bus = table.get(4).getTime(), after = table.get(5).getTime();
		boolean[] selected = new boolean[Times.ALARM_PERIODS.length];
		selected[1] = selected[3] = true; // 5 and 10 minutes

		// At 12 minutes before bus, the 10-minute alarm at bus - 10 is next; at 8 minutes before,
		// only the 5-minute alarm at bus - 5 is ahead; results are compared in whole seconds.
		assertEquals((bus - 10 * MINUTE) / 1000, AlarmReceiver.nextAlarmTime(new Date(bus - 12 * MINUTE), Times.KAIST, selected) / 1000);
		assertEquals((bus - 5 * MINUTE) / 1000, AlarmReceiver.nextAlarmTime(new Date(bus - 8 * MINUTE), Times.KAIST, selected) / 1000);
		// At 3 minutes before, both alarms for bus have passed, so after's 10-minute alarm is
		// next; this holds while the two departures are more than seven minutes apart.
		assertEquals((after - 10 * MINUTE) / 1000, AlarmReceiver.nextAlarmTime(new Date(bus - 3 * MINUTE), Times.KAIST, selected) / 1000);
		// From the last departure no alarm is left, shown by -1.
		assertEquals(-1, AlarmReceiver.nextAlarmTime(table.get(table.size() - 1), Times.KAIST, selected));
	}
}
