/*
 * Main screen with one tab and one swipeable page per stop in Times.TITLES, each page listing that
 * stop's departures. TimeTablePagerAdapter builds a TimeTable fragment and a TimeTableAdapter for
 * each stop, and both share one index. Tabs and pages are kept in step in both directions. The
 * options menu switches every page between weekday and weekend times, or opens the full table,
 * alarm and info screens. A widget tap opens the screen on the tab for that widget's stop.
 */
package com.jalmeto.kaistshuttle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalmeto.kaistshuttle.menu.AlarmDialog;
import com.jalmeto.kaistshuttle.menu.InfoActivity;
import com.jalmeto.kaistshuttle.menu.TimeTableActivity;
import com.jalmeto.kaistshuttle.times.Times;

public class ShuttleMainActivity extends SherlockFragmentActivity implements ActionBar.TabListener {
	public static final String PREF = "com.jalmeto.kaistshuttle.pref";
	public static final long UPDATE_DELAY = 1000;

	/**
	 * Tab to select at start, taken from the stop index in the launching intent, or
	 * DEFAULT_DEPART_ID when there is none.
	 */
	private int initTabIdx;
	/**
	 * True while weekend times are shown; starts from Times.isWeekend() and is flipped from the
	 * menu.
	 */
	private boolean weekend;
	private ActionBar actionBar;
    private ViewPager pager;
	private Menu menu;

	private TimeTablePagerAdapter adapter;
	/**
	 * Filled by initTables; index i of tables and of adapters both belong to Times.TITLES[i].
	 */
	private TimeTable [] tables;
    private TimeTableAdapter[] adapters;

	public class TimeTablePagerAdapter extends FragmentPagerAdapter {

		public TimeTablePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		/**
		 * Must run before getItem or setDateType, since both read the tables array created here.
		 */
		public void initTables() {
			tables = new TimeTable[Times.TITLES.length];
            adapters = new TimeTableAdapter[Times.TITLES.length];

			for(int i = 0; i < tables.length; i++) {
                // Each adapter gets the stop's weekday list and then its weekend list, in the
                // order TimeTableAdapter expects.
                adapters[i] = new TimeTableAdapter(ShuttleMainActivity.this.getApplicationContext(), R.layout.entry, Times.getTimeTable(i, false), Times.getTimeTable(i, true));
				tables[i] = new TimeTable(adapters[i]);
			}
		}
		
		/**
		 * weekend, weekday
		 */
		public void setDateType(boolean weekend) {
            // Changes every page, not just the visible one, so all tabs show the same kind of day.
            for(int i = 0; i < tables.length; i++)
                tables[i].setDateType(weekend);
		}

		@Override
		public Fragment getItem(int i) {
			return tables[i];
		}

		@Override
		public int getCount() {
			return Times.TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return Times.TITLES[position];
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built anew with their adapters below, so no saved fragment is restored.
		super.onCreate(null);
        Times.initStrings(this);
		setContentView(R.layout.activity_main);

		initTabIdx = getIntent().getIntExtra(ShuttleAppWidgetProvider.DEPART_FROM, ShuttleAppWidgetProvider.DEFAULT_DEPART_ID);
		weekend = Times.isWeekend();

		adapter = new TimeTablePagerAdapter(getSupportFragmentManager());
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// ViewPager and its adapters use support library
		// fragments, so use getSupportFragmentManager.
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				actionBar.setSelectedNavigationItem(position);
                // On each page change, every list jumps back to its next departure.
                smoothScrollToPosition();
			}
		});

		// Must come before the tabs are added and selected, because the pager reads the tables it
		// creates.
		init();

		// Add a tab for each page, specifying the tab's text and TabListener
		for (int i = 0; i < adapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(adapter.getPageTitle(i))
					.setTabListener(this));
		}
		// Selecting the tab calls onTabSelected, which moves the pager to the same page.
		actionBar.setSelectedNavigationItem(initTabIdx);
	}
	
	private void init() {
		adapter.initTables();
		adapter.setDateType(weekend);
		// At this point the menu is usually still null, so onCreateOptionsMenu sets the title
		// again.
		updateMenuName(weekend);
	}
	
	private void smoothScrollToPosition() {
		if(adapters != null)
			for (TimeTableAdapter adapter : adapters)
				adapter.smoothScrollToPosition();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
		
		updateMenuName(weekend);
		
		return true;
	}
	
	private void updateMenuName(boolean weekend) {
		// The menu is kept from onCreateOptionsMenu; until then there is no item to rename.
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.menu_date_type);
			item.setTitle(weekend ? R.string.weekend : R.string.weekday);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_date_type:
			weekend = !weekend;
			adapter.setDateType(weekend);
			updateMenuName(weekend);
			break;
		case R.id.menu_table:
			Intent tableIntent = new Intent(this, TimeTableActivity.class);
			// Passes the current day type so the table screen opens on the same kind of day.
			tableIntent.putExtra(TimeTableActivity.WEEKEND, weekend);
			startActivity(tableIntent);
			break;
		case R.id.menu_alarm:
			Intent alarmIntent = new Intent(this, AlarmDialog.class);
			startActivity(alarmIntent);
			break;
		case R.id.menu_info:
			Intent infoIntent = new Intent(this, InfoActivity.class);
			startActivity(infoIntent);
			break;
		default:
			// Unhandled items return false so the framework can handle them.
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab clicks drive the pager; page swipes drive the tab through the page listener in
		// onCreate.
		pager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
}
