/*
 * Full-screen alarm shown when a scheduled alarm fires: it disables the keyguard and shows the
 * title and next-time text from Times for the departure id in the intent. A Runnable on the
 * main-thread handler reposts itself every second, refreshing the text and vibrating while its
 * tick count is below the duration, and then finishes the activity. The wake lock is a static one
 * shared with AlarmReceiver, which acquires it. onDestroy stops the ticks, restores the keyguard,
 * stops vibration, reschedules alarms from saved preferences and releases the lock.
 */
package com.jalmeto.kaistshuttle.menu;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalmeto.kaistshuttle.R;
import com.jalmeto.kaistshuttle.ShuttleAppWidgetProvider;
import com.jalmeto.kaistshuttle.ShuttleMainActivity;
import com.jalmeto.kaistshuttle.times.Times;

public class AlarmPopup extends SherlockActivity {
	private static final long UPDATE_DELAY = 1000;
	private static final long VIBRATE_LENGTH = 500;

	/**
	 * Static so the receiver and the activity reach the same lock object; getLock is synchronized
	 * around its creation.
	 */
	private static volatile PowerManager.WakeLock wlStatic = null;
	private PowerManager.WakeLock wl;
	private KeyguardManager.KeyguardLock kgl;
	private KeyguardManager kgm;
	private int departId = -1;
	private int duration;
	private TextView textView;
	/**
	 * Tick counter, one per UPDATE_DELAY, compared with duration.
	 */
	int count = 0;

	private Handler handler = new Handler();
	private Runnable thread = new Runnable() {
		@Override
		public void run() {
			// The first call, made from onCreate before textView and departId are set, only counts
			// and schedules the next tick, so count is already 1 at the first real tick.
			if (textView != null && departId != -1) {
				textView.setText(Times.getNext(departId));
				// With duration 30, ticks at count 1 to 29 vibrate for 500 ms each, and the tick
				// at count 30 finishes the activity.
				if (count < duration) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibrator.vibrate(VIBRATE_LENGTH);
				} else {
					finish();
				}
			}
			count++;
			// Reposts every time; the chain ends only through removeCallbacks in onDestroy.
			handler.postDelayed(this, UPDATE_DELAY);
		}
	};

	/**
	 * Returns the shared wake lock, creating it on first use
	 * 
	 * @param context
	 *            context used to reach the power manager
	 * @return wake lock
	 */
	public static synchronized PowerManager.WakeLock getLock(Context context) {
		if (wlStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wlStatic = mgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
					PowerManager.ON_AFTER_RELEASE |
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					ShuttleMainActivity.PREF);
			// Reference counted, so each acquire needs its own release before the lock lets go.
			wlStatic.setReferenceCounted(true);
		}
		return wlStatic;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Times.initStrings(this);

		wl = getLock(this);
		thread.run();

		kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		kgl = kgm.newKeyguardLock(ShuttleMainActivity.PREF);
		// Lets the popup show over the lock screen; onDestroy turns the keyguard back on.
		kgl.disableKeyguard();
		Log.d(ShuttleMainActivity.PREF, "Keyguard lock is disabled");
		setContentView(R.layout.alarm_popup);

		textView = (TextView) findViewById(R.id.text_alarm_popup);

		Intent intent = getIntent();
		// The depart id comes from the broadcast extra and defaults to KAIST; it indexes Times.TITLES.
		this.departId = intent.getIntExtra(ShuttleAppWidgetProvider.DEPART_FROM, ShuttleAppWidgetProvider.DEFAULT_DEPART_ID);
		Log.d(ShuttleMainActivity.PREF, Times.TITLES[departId] + " pop up is being created");
		// Compared against the one-second tick count, so it works as a number of seconds.
		this.duration = intent.getIntExtra(AlarmDialog.VIBRATE_DURATION, Times.DEFAULT_VIBRATE_DURATION);
		this.setTitle(Times.TITLES[departId]);
		textView.setText(Times.getNext(departId));
		Log.d(ShuttleMainActivity.PREF, Times.TITLES[departId] + " pop up is created");
	}

	public void onClickOk(View view) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(ShuttleMainActivity.PREF, Times.TITLES[departId] + " pop up is resumed");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(ShuttleMainActivity.PREF, Times.TITLES[departId] + " pop up is paused");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(ShuttleMainActivity.PREF, Times.TITLES[departId] + " pop up is destroyed");
		// Stopped first so no later tick vibrates or calls finish after teardown.
		handler.removeCallbacks(thread);
		kgl.reenableKeyguard();
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.cancel();

		// The alarm that fired was a one-shot set, so the next one is scheduled here from the
		// saved selections.
		AlarmReceiver.updateAlarms(this, AlarmDialog.readUpdateOptions(this));

		// Released only if held; with reference counting, one release undoes one acquire.
		if (wl.isHeld()) {
			wl.release();
			Log.d(ShuttleMainActivity.PREF, "Wake lock is released");
		}
	}
}
