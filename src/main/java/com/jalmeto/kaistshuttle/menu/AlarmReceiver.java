/*
 * Schedules and handles the per-widget shuttle alarms. updateAlarms cancels each widget's pending
 * alarm broadcast. Then, if any lead time is selected, it sets one RTC_WAKEUP alarm for each
 * widget whose update preference is on, timed from that widget's departure id. When an alarm
 * fires, onReceive starts AlarmPopup with the departure id and saved vibrate duration and takes
 * the shared wake lock. AlarmPopup calls updateAlarms again when destroyed, so each alarm
 * schedules the next.
 */
package com.jalmeto.kaistshuttle.menu;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.jalmeto.kaistshuttle.ShuttleAppWidgetProvider;
import com.jalmeto.kaistshuttle.ShuttleMainActivity;
import com.jalmeto.kaistshuttle.times.Times;

import java.util.ArrayList;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Set on every alarm intent by prepareIntent and checked on receipt.
	 */
	public static String ACTION_KAIST_SHUTTLE_ALARM = "kaistShuttleAlarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null && action.equals(ACTION_KAIST_SHUTTLE_ALARM)) {
			int departId = intent.getIntExtra(ShuttleAppWidgetProvider.DEPART_FROM, ShuttleAppWidgetProvider.DEFAULT_DEPART_ID);
			Intent alarmPopup = new Intent(context, AlarmPopup.class);
			alarmPopup.putExtra(ShuttleAppWidgetProvider.DEPART_FROM, departId);
			alarmPopup.putExtra(AlarmDialog.VIBRATE_DURATION,
					context.getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE).getInt(AlarmDialog.VIBRATE_DURATION, Times.DEFAULT_VIBRATE_DURATION));
			// Needed because the activity is started from a receiver context rather than from an
			// activity.
			alarmPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmPopup);

			PowerManager.WakeLock wl = AlarmPopup.getLock(context);
			// Acquired only when not held, so an alarm arriving while the lock is held adds no
			// extra count beyond the popup's single release.
			if (wl.isHeld() == false) {
				wl.acquire();
				Log.d(ShuttleMainActivity.PREF, "AlarmReceiver acquires wake lock for " + Times.TITLES[departId]);
			}

			Log.d(ShuttleMainActivity.PREF, "Start activity for " + Times.TITLES[departId] + " is called");
		}
	}

	public static void updateAlarms(Context context, boolean[] selected) {
		int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ShuttleAppWidgetProvider.class));

		// Cancelling first means alarms for deselected periods or changed departures do not
		// survive the update.
		cancelAllAlarms(context, appWidgetIds);
		setupAlarms(context, appWidgetIds, selected);
	}

	public static void cancelAllAlarms(Context context, int[] appWidgetIds) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		for (int id : appWidgetIds) {
			Intent intent = prepareIntent(context, id);

			// FLAG_NO_CREATE returns null when no matching pending broadcast exists, so nothing is
			// created just to be cancelled; matching uses the request code and the intent's action
			// and component, not its extras.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_NO_CREATE);

			if (alarmIntent != null) {
				alarmManager.cancel(alarmIntent);
				Log.d(ShuttleMainActivity.PREF, id + "'s Alarm is killed");
			}
		}
	}

	private static void setupAlarms(Context context, int[] appWidgetIds, boolean[] selected) {
		boolean anySet = false;
		for (boolean b : selected) {
			if (b) {
				anySet = true;
				break;
			}
		}
		// With nothing selected, no alarm is set; the cancel step has already cleared the old
		// ones.
		if (!anySet) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
		ArrayList<Integer> updateOn = new ArrayList<Integer>();
		for (int id : appWidgetIds) {
			// Per-widget flag keyed by the update constant plus the widget id.
			if (prefs.getBoolean(ShuttleAppWidgetProvider.ACTION_KAIST_SHUTTLE_TIME_UPDATE + id, ShuttleAppWidgetProvider.DEFAULT_UPDATE)) {
				updateOn.add(id);
			}
		}

		if (updateOn.size() == 0) {
			return;
		} else {
			Date now = Times.now();
			for (Integer id : updateOn) {
				int departId = prefs.getInt(ShuttleAppWidgetProvider.DEPART_ID + id, ShuttleAppWidgetProvider.DEFAULT_DEPART_ID);

				Intent intent = prepareIntent(context, id);
				intent.putExtra(ShuttleAppWidgetProvider.DEPART_FROM, departId);
				// The widget id as request code keeps one pending alarm per widget;
				// FLAG_UPDATE_CURRENT replaces the stored extras with this departure id.
				PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				// compute next alarm time
				long nextAlarmTime = nextAlarmTime(now, departId, selected);

				if (nextAlarmTime != -1) {
					Log.d(ShuttleMainActivity.PREF, id + "'s Next Alarm Time to " + Times.TITLES[departId] + ": " + new Date(nextAlarmTime));
					// Fires one second ahead of the computed time.
					alarmManager.set(AlarmManager.RTC_WAKEUP, nextAlarmTime - 1000, alarmIntent);
				}
			}
		}
	}

	/**
	 * Scans the selected periods from the highest index down and takes the first whose alarm time
	 * is not yet past. If none fits before the next departure, it recurses from that departure to
	 * the one after it, and returns -1 once getNextTime yields null. For example, with the
	 * departure at 10:30, now 10:22, and selected periods of 10 and 5 minutes, 10:20 has passed
	 * but 10:25 has not, so the result is 10:25.
	 */
	public static long nextAlarmTime(Date now, int departId, boolean[] selected) {
		long nowTime = now.getTime();
		Date nextTime = Times.getNextTime(departId, now);

		if (nextTime != null) {
			long next = nextTime.getTime();

			int option = -1;
			for (int i = selected.length - 1; i >= 0; i--) {
				if (selected[i]) {
					// Minutes to milliseconds: 10 gives 600000.
					long period = Times.ALARM_PERIODS[i] * 60 * 1000;
					if (nowTime <= next - period) {
						option = i;
						break;
					}
				}
			}
			if (option != -1) {
				return next - Times.ALARM_PERIODS[option] * 60 * 1000;
			} else {
				return nextAlarmTime(nextTime, departId, selected);
			}
		} else {
			return -1;
		}
	}

	/**
	 * The intent carries only component and action, so the widget id used as request code is what
	 * tells alarms apart.
	 */
	private static Intent prepareIntent(Context context, int id) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ACTION_KAIST_SHUTTLE_ALARM);
		return intent;
	}
}
