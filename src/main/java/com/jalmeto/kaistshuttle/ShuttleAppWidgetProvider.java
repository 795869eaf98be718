/*
 * Keeps each home-screen widget showing the next departure from its chosen stop, and lets the
 * widget's buttons cycle the stop or switch live updating on and off. Per-widget state lives in
 * the shared preference file as keys built from a prefix plus the widget id: one for the stop
 * index and one for the live-update flag. update() redraws one widget from that state.
 * updateService() restarts ShuttleAppWidgetUpdateService with only the flagged widgets, and each
 * tick of that service comes back through onReceive to update().
 */
package com.jalmeto.kaistshuttle;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.jalmeto.kaistshuttle.menu.AlarmDialog;
import com.jalmeto.kaistshuttle.menu.AlarmReceiver;
import com.jalmeto.kaistshuttle.times.Times;

import java.util.ArrayList;

public class ShuttleAppWidgetProvider extends AppWidgetProvider {

	public static final Boolean DEFAULT_UPDATE = false;
	/**
	 * Serves both as the refresh button's broadcast action and as the key prefix of a widget's
	 * live-update flag, so widget 7's flag is stored under "kaistShuttleUpdate7".
	 */
	public static final String ACTION_KAIST_SHUTTLE_TIME_UPDATE = "kaistShuttleUpdate";
	public static final int DEFAULT_DEPART_ID = Times.KAIST;
	/**
	 * Key prefix for a widget's stop index; widget 7 stores its stop under "departId7".
	 */
	public static final String DEPART_ID = "departId";
    static final String ACTION_KAIST_SHUTTLE_TIME_UPDATE_SERVICE = "com.jalmeto.kaistshuttle.APPWIDGET_UPDATE_SERVICE";
    private static final String ACTION_KAIST_SHUTTLE_TOGGLE = "kaistShuttleToggle";  // change table
    public static final String DEPART_FROM = "kaistShuttleDepartFrom";

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Redraws every listed widget first, then recomputes which of them need the per-second
		// service.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for(int i = 0; i < appWidgetIds.length; i++)
			update(context, appWidgetManager, appWidgetIds[i]);
		updateService(context);
	}

    /**
     * update widget
     */
    public static void update(Context context, AppWidgetManager appWidgetManager,
                              int appWidgetId) {

        Times.initStrings(context);
        SharedPreferences pref = context.getSharedPreferences(
                ShuttleMainActivity.PREF, Context.MODE_PRIVATE);

        // The stored index is reduced modulo the title count, so it stays a valid index; with
        // three titles, a stored 4 becomes 1.
        int departId = pref.getInt(DEPART_ID+appWidgetId, DEFAULT_DEPART_ID);
        departId %= Times.TITLES.length;
        String next = Times.getNext(departId);

        // With no departure left, the widget's live-update flag is cleared, so the refresh icon
        // below is drawn in its off state.
        if(next.equals("--")) {
            pref.edit().putBoolean(ACTION_KAIST_SHUTTLE_TIME_UPDATE+appWidgetId, false).commit();
        }

        // Read after the possible reset above, so it reflects the cleared flag.
        boolean isUpdate = pref.getBoolean(
                ACTION_KAIST_SHUTTLE_TIME_UPDATE + appWidgetId, DEFAULT_UPDATE);

        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.appwidget);

        views.setTextViewText(R.id.togo_widget, next);
        views.setTextViewText(R.id.toggle_widget, Times.TITLES[departId]);
        views.setImageViewResource(R.id.refresh_widget,
                isUpdate ? R.drawable.stat_notify_sync_on
                        : R.drawable.stat_notify_sync);

        Intent intent = new Intent(context, ShuttleMainActivity.class);
        intent.putExtra(DEPART_FROM, departId);
        // Using the widget id as request code gives each widget its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the stop extra on it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.togo_widget, pendingIntent);

        // refresh button
        Intent updateIntent = new Intent(context,
                ShuttleAppWidgetProvider.class);
        updateIntent.setAction(ACTION_KAIST_SHUTTLE_TIME_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Refresh and toggle share the widget id as request code, but their actions differ, so the
        // system keeps them as separate PendingIntents.
        PendingIntent pendingServiceIntent = PendingIntent.getBroadcast(context,
                appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh_widget, pendingServiceIntent);

        // toggle button
        updateIntent = new Intent(context,
                ShuttleAppWidgetProvider.class);
        updateIntent.setAction(ACTION_KAIST_SHUTTLE_TOGGLE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        pendingServiceIntent = PendingIntent.getBroadcast(context,
                appWidgetId, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.toggle_widget, pendingServiceIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
	
	/**
	 * Rebuilds the service from scratch: stop it, gather the widgets whose live-update flag is
	 * set, refresh the alarms, then start it again only if at least one widget is flagged.
	 */
	private static void updateService(Context context) {
    	Intent serviceIntent = new Intent(context,
    			ShuttleAppWidgetUpdateService.class);
    	
    	context.stopService(serviceIntent);
    	
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(
				context, ShuttleAppWidgetProvider.class));
		
		ArrayList<Integer> ids = new ArrayList<Integer>();
		final SharedPreferences pref = context.getSharedPreferences(
				ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
		
		for (int appWidgetId : appWidgetIds) {
			if (pref.getBoolean(ACTION_KAIST_SHUTTLE_TIME_UPDATE + appWidgetId,
					DEFAULT_UPDATE)) {
				ids.add(appWidgetId);
			}
		}
		// Copies the boxed list into the int[] form that the extra needs.
		appWidgetIds = new int[ids.size()];
		for (int i = 0; i < appWidgetIds.length; i++) {
			appWidgetIds[i] = ids.get(i);
		}

        AlarmReceiver.updateAlarms(context, AlarmDialog.readUpdateOptions(context));

		// With no flagged widget, the service stays stopped after the stopService call above.
		if (appWidgetIds.length != 0) {
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
					appWidgetIds);
			context.startService(serviceIntent);
		}
	}
	
	private static void toggleIcon(Context context, AppWidgetManager manager,
			int appWidgetId, boolean on) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.appwidget);

		views.setImageViewResource(R.id.refresh_widget,
				on ? R.drawable.stat_notify_sync_on : R.drawable.stat_notify_sync);
		
		manager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			// An intent without a widget id falls back to id 0.
			int appWidgetId = intent.getIntExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (action
					.equals(ACTION_KAIST_SHUTTLE_TIME_UPDATE_SERVICE)) {
				// refresh the widget's time
				update(context, manager, appWidgetId);
			} else if (action.equals(ACTION_KAIST_SHUTTLE_TIME_UPDATE)) {
				// toggle automatic updating
				final SharedPreferences pref = context.getSharedPreferences(
						ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
				// Flips the flag and saves it with commit before updateService reads the flags
				// back.
				boolean on = pref.getBoolean(ACTION_KAIST_SHUTTLE_TIME_UPDATE
						+ appWidgetId, DEFAULT_UPDATE);
				pref.edit().putBoolean(
						ACTION_KAIST_SHUTTLE_TIME_UPDATE + appWidgetId, !on)
						.commit();
				updateService(context);
				update(context, manager, appWidgetId);
			} else if (action.equals(ACTION_KAIST_SHUTTLE_TOGGLE)) {
                final SharedPreferences pref = context.getSharedPreferences(
                        ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
                // Advances to the next stop and wraps around; with three titles, index 2 goes back
                // to 0.
                int departId = pref.getInt(DEPART_ID+appWidgetId, DEFAULT_DEPART_ID);
                departId++;
                departId %= Times.TITLES.length;
                pref.edit().putInt(DEPART_ID+appWidgetId, departId).commit();
                update(context, manager, appWidgetId);
                updateService(context);
            } else {
				super.onReceive(context, intent);
			}
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Alarms for the removed ids are cancelled before the remaining flagged widgets are
		// recomputed.
		AlarmReceiver.cancelAllAlarms(context, appWidgetIds);
		updateService(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);

		Intent serviceIntent = new Intent(context,
				ShuttleAppWidgetUpdateService.class);
		// Runs when no widget of this provider is left, so the update service is stopped outright.
		context.stopService(serviceIntent);
	}
}
