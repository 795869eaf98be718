/*
 * Shows the weekday or weekend timetable image in a zoomable view, chosen by the WEEKEND boolean
 * extra, which defaults to weekday.
 */
package com.jalmeto.kaistshuttle.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalmeto.kaistshuttle.R;

public class TimeTableActivity extends SherlockActivity {
	public static final String WEEKEND = "isWeekend";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		boolean weekend = intent.getBooleanExtra(WEEKEND, false);
		this.setTitle(weekend ? R.string.weekend : R.string.weekday);

		TouchImageView tiv = new TouchImageView(this);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), weekend ? R.drawable.weekend_table : R.drawable.weekday_table);
		tiv.setImageBitmap(bitmap);
		// Allows zooming up to four times the fitted size.
		tiv.setMaxZoom(4f);
		this.setContentView(tiv);
	}
}
