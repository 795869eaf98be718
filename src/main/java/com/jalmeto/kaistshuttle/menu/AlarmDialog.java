/*
 * Lets the user choose which alarm lead times are active and how long an alarm vibrates, then
 * saves both to the app's shared preferences and reschedules alarms. The list shows a header row
 * and then one checkable row per entry of Times.ALARM_PERIODS. The adapter keeps a boolean array
 * in the same order, loaded from keys formed as SELECTED plus the index. Only OK writes anything:
 * it saves the checks and the duration, then hands the saved checks to AlarmReceiver.updateAlarms;
 * Cancel just closes.
 */
package com.jalmeto.kaistshuttle.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalmeto.kaistshuttle.R;
import com.jalmeto.kaistshuttle.ShuttleMainActivity;
import com.jalmeto.kaistshuttle.times.Times;

import java.util.ArrayList;

public class AlarmDialog extends SherlockActivity {
	/**
	 * Key prefix for each lead time's flag; the period index is appended, so the first period uses
	 * SELECTED + "0".
	 */
	public static final String SELECTED = "kaistShuttleSelected";
	/**
	 * Key for the vibrate duration, stored as seek bar progress times five.
	 */
	public static final String VIBRATE_DURATION = "kaistShuttleVibrateDuration";

	private AlarmDialogListAdapter adapter;
	private SeekBar seekBar;
	private TextView durationView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_dialog);

		ListView lv = (ListView) findViewById(R.id.alarm_options);
		seekBar = (SeekBar) findViewById(R.id.alarm_duration_seekbar);
		durationView = (TextView) findViewById(R.id.alarm_duration_textview);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Each seek bar step is five seconds, so progress 3 shows "15" followed by the
				// second string.
				durationView.setText(progress * 5 + getString(R.string.second));
			}
		});
		// The stored value divided by five becomes the progress; integer division rounds down, so
		// a stored 17 gives progress 3 and is saved back as 15. When this changes the progress,
		// the listener above fills in the label.
		seekBar.setProgress(getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE).getInt(VIBRATE_DURATION, Times.DEFAULT_VIBRATE_DURATION) / 5);
		seekBar.invalidate();

		// The header takes list position 0, which is why the click handler subtracts one.
		lv.addHeaderView(getLayoutInflater().inflate(R.layout.alarm_header, null));
		ArrayList<Integer> options = new ArrayList<Integer>();
		// Copied in table order so that list index, checked index and preference key index all
		// agree.
		for (int i = 0; i < Times.ALARM_PERIODS.length; i++) {
			options.add(Times.ALARM_PERIODS[i]);
		}

		adapter = new AlarmDialogListAdapter(this, R.layout.alarm_option_entry, options);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A header click arrives as -1, which clicked() ignores.
				adapter.clicked(position - 1);
			}
		});
		lv.setSelector(R.drawable.abs__list_selector_holo_dark);
	}

	public void onClickOk(View view) {
		// Must come before updateAlarms, because readUpdateOptions reads the committed
		// preferences, not the adapter's array.
		adapter.writePrefs();
		SharedPreferences prefs = getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(VIBRATE_DURATION, seekBar.getProgress() * 5).commit();

		AlarmReceiver.updateAlarms(this, readUpdateOptions(this));
		finish();
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * Returns one flag per ALARM_PERIODS entry; missing keys read as false, so with nothing saved
	 * no period is selected.
	 */
	public static boolean[] readUpdateOptions(Context context) {
		boolean[] checked = new boolean[Times.ALARM_PERIODS.length];

		SharedPreferences prefs = context.getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
		for (int i = 0; i < checked.length; i++) {
			checked[i] = prefs.getBoolean(SELECTED + i, false);
		}

		return checked;
	}

	/**
	 * Holds the working check state, which row toggles change only in memory until writePrefs
	 * runs.
	 */
	public class AlarmDialogListAdapter extends ArrayAdapter<Integer> {
		private int layoutResourceId;
		private ArrayList<Integer> options;
		private boolean[] checked;

		public AlarmDialogListAdapter(Context context, int layoutResourceId, ArrayList<Integer> options) {
			super(context, layoutResourceId, options);

			this.layoutResourceId = layoutResourceId;
			this.options = options;

			readPrefs();
		}

		public void readPrefs() {
			// Replaces the array with a fresh copy from preferences, dropping any unsaved toggles.
			checked = readUpdateOptions(getContext());
		}

		/**
		 * Commit changes to preference
		 */
		public void writePrefs() {
			SharedPreferences prefs = getSharedPreferences(ShuttleMainActivity.PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// options.size() equals checked.length, since both come from ALARM_PERIODS.
			for (int i = 0; i < options.size(); i++) {
				editor.putBoolean(SELECTED + i, checked[i]).commit();
			}
			editor.commit();
		}

		/**
		 * Takes a list position already shifted past the header; a negative value means the
		 * header.
		 */
		public void clicked(int position) {
			if (position < 0) {
				return;
			}
			checked[position] = !checked[position];
			// Redraws the rows so each checkbox matches the toggled flag.
			notifyDataSetChanged();
		}

		public boolean[] getCheckStates() {
			return checked;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Inflated only when no recycled row is passed in; a recycled row still carries
				// the listener for its old position until it is replaced below.
				v = getLayoutInflater().inflate(layoutResourceId, null);
			}
			TextView textView = (TextView) v.findViewById(R.id.alarm_entry_text);
			// For a period of 10 the label is "10", the minute string, a space and the before
			// string.
			textView.setText(String.valueOf(options.get(position)) + getString(R.string.minute) + " " + getString(R.string.before_in_alarm));
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.alarm_entry_checkbox);
			// Set before setChecked so that the call below reaches this row's listener. Otherwise
			// a listener left on a recycled view would write this row's state into the slot of
			// another position.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checked[position] = isChecked;

				}
			});
			checkBox.setChecked(checked[position]);

			return v;
		}
	}
}
