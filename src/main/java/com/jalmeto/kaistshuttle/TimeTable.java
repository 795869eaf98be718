/*
 * List page for one stop that redraws its TimeTableAdapter once a second while visible, so the
 * countdowns and colors stay current. It links the adapter to its ListView once the view exists
 * and scrolls to the next departure.
 */
package com.jalmeto.kaistshuttle;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

public class TimeTable extends SherlockListFragment {
	private TimeTableAdapter ttAdapter;
	private Handler handler = new Handler();
	private static final long UPDATE_DELAY = 1000;
	private Runnable thread = new Runnable() {

		@Override
		public void run() {
			if(ttAdapter != null) {
				ttAdapter.notifyDataSetChanged();
			}
			// Reposts itself, so redraws continue until onPause removes the callback.
			handler.postDelayed(this, UPDATE_DELAY);
		}
		
	};

	/**
	 * The adapter is passed in the constructor; ShuttleMainActivity builds every page anew rather
	 * than letting the system recreate one without it.
	 */
	public TimeTable(TimeTableAdapter adapter) {
		this.ttAdapter = adapter;
		setListAdapter(adapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setSelector(R.drawable.abs__list_selector_background_transition_holo_light);
		// The adapter can only scroll once it has its ListView, so the owner is set before the
		// first scroll.
		ttAdapter.setOwner(getListView());
		ttAdapter.smoothScrollToPosition();
		// Draws once at once and starts the one-second loop.
		thread.run();
	}
	
	/**
	 * weekend, weekday
	 */
	public void setDateType(boolean weekend) {
		ttAdapter.setDateType(weekend);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restarts the loop stopped in onPause.
		handler.postDelayed(thread, UPDATE_DELAY);
	}
	
	@Override
	public void onPause() {
		handler.removeCallbacks(thread);
		super.onPause();
	}
}
