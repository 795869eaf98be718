/*
 * Background service that, for as long as it runs, broadcasts a refresh for each widget id it was
 * started with once every UPDATE_DELAY milliseconds. ShuttleAppWidgetProvider starts and stops it
 * and redraws the widgets on each broadcast.
 */
package com.jalmeto.kaistshuttle;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class ShuttleAppWidgetUpdateService extends Service {

	private static long UPDATE_DELAY = 1000;
	private Handler handler = new Handler();
    private int [] appWidgetIds = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

        // Each start replaces the id list; after the process is killed, the system hands the
        // last intent back.
        appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Starts a broadcast at once instead of waiting out the first delay.
        thread.run();

		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Runnable thread = new Runnable() {
		
		@Override
		public void run() {
			// One broadcast per widget, carrying its id so the provider redraws only that widget.
			for(int appWidgetId : appWidgetIds) {
				Intent intent = new Intent(ShuttleAppWidgetProvider.ACTION_KAIST_SHUTTLE_TIME_UPDATE_SERVICE);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				sendBroadcast(intent);
			}
			// Reposts itself, so the loop runs until onDestroy removes the callback.
			handler.postDelayed(thread, UPDATE_DELAY);
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(thread);
	}
}
