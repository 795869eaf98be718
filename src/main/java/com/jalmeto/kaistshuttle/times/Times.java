/*
 * Turns fixed per-stop shuttle timetables into concrete departure Dates and finds the next
 * departure with a countdown string. A row is chosen by stop index and by isWeekend, which treats
 * weekends and the dates in Holidays as weekend service. The private getTimeTable places each
 * "H:mm" entry on the current service day. initStrings must run first, because it fills the unit
 * words that getTimeDiffStr prints.
 */
package com.jalmeto.kaistshuttle.times;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Pair;

import com.jalmeto.kaistshuttle.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class Times {
	public static final String[] TITLES = new String[3];
	public static final int HAWAM = 0, MUNJI = 1, KAIST = 2;
	public static final String DEFAULT_TIME_DIFF_STRING = "--";
	
	public static String hour, minute, second, before;
	public static void initStrings(Context c){
		TITLES[HAWAM]=c.getResources().getString(R.string.hawam);
		TITLES[MUNJI]=c.getResources().getString(R.string.munji);
		TITLES[KAIST]=c.getResources().getString(R.string.kaist);
		Times.hour = c.getResources().getString(R.string.hour);
		Times.minute = c.getResources().getString(R.string.minute);
		Times.second = c.getResources().getString(R.string.second);
		Times.before = c.getResources().getString(R.string.before);
	}
	
	/**
	 * One row per stop, indexed by HAWAM, MUNJI and KAIST, in service-day order. Entries with an
	 * hour below 4 are early-morning runs of the next calendar day. Rows hold 26, 27 and 27
	 * entries, so indexes do not line up across stops.
	 */
	public static final String[][] weekday = {
		{ "7:20", "7:50", "8:20", "8:50", "9:30", "10:00", "10:30", "11:00",
		"12:00", "13:30", "14:30", "15:30", "16:30", "17:00",
		"17:30", "18:00", "18:30", "19:00", "19:30", "20:30",
		"21:30", "22:30", "23:30", "0:30", "1:30", "2:30" },
		
		{ "7:30", "8:00", "8:30", "9:00", "9:40", "10:10", "10:40", "11:10",
		"12:10", "13:40", "14:40", "15:40", "16:40", "17:10",
		"17:40", "18:10", "18:40", "19:10", "19:40", "20:40",
		"21:10", "21:40", "22:40", "23:40", "0:40", "1:40", "2:40" },
		
		{ "7:50", "8:20", "8:50", "9:20", "10:00", "10:30", "11:00", "11:30",
		"13:00", "14:00", "15:00", "16:00", "17:00", "17:30", "18:00",
		"18:30", "19:00", "19:30", "20:00", "21:00", "21:30", "22:00",
		"23:00", "0:00", "1:00", "2:00", "3:00" } 
	};
	
	public static final String[][] weekend = {
		{ "8:00", "9:30", "11:00", "12:30", "14:00", "15:30", "17:00", "18:30",
		"20:00", "21:30", "23:00", "0:30", "2:00" },
		
		{ "8:10", "9:40", "11:10", "12:40", "14:10", "15:40", "17:10", "18:40",
		"20:10", "21:40", "23:10", "0:40", "2:10" },
		
		{ "8:30", "10:00", "11:30", "13:00", "14:30", "16:00", "17:30", "19:00",
		"20:30", "22:00", "23:30", "1:00", "2:30" }
	};
	
	public static final int[] ALARM_PERIODS = {3, 5, 7, 10, 15, 20, 30, 45, 60};
	
	public static final int DEFAULT_VIBRATE_DURATION = 10;
	
	/**
	 * Chooses the row from isWeekendTimetable instead of the clock. type must be 0 to 2, or the
	 * array access throws. A parse failure yields an empty list.
	 */
	public static ArrayList<Date> getTimeTable(int type, boolean isWeekendTimetable) {
		ArrayList<Date> ret;
		
		try {
			ret = getTimeTable(isWeekendTimetable ? weekend[type] : weekday[type]);
		} catch (ParseException e) {
			e.printStackTrace();
			ret = new ArrayList<Date>();
		}
		
		return ret;
	}
	
	/**
	 * Each entry starts from its own fresh now(), so the returned Dates are separate objects.
	 * Example at Tuesday 01:10: the base moves back to Monday, so "23:30" becomes Monday 23:30,
	 * and "0:30" is pushed forward to Tuesday 00:30.
	 */
	private static ArrayList<Date> getTimeTable(String[] timeTable)
			throws ParseException {
		
		ArrayList<Date> ret = new ArrayList<Date>();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		
		long oneDay = 24 * 60 * 60 * 1000;
		
		for (int i = 0; i < timeTable.length; i++) {
			String timeStr = timeTable[i];
			Date curDate = now();
			
			// the service day runs until 4 o'clock of the next morning
			if(curDate.getHours() < 4)
				curDate.setTime(curDate.getTime() - oneDay);
			
			Date parsedDate = dateFormat.parse(timeStr);
			
			int hour = parsedDate.getHours();
			
			if(hour < 4)
				curDate.setTime(curDate.getTime() + oneDay);
										
			// Seconds are zeroed, but the milliseconds from now() remain; after ignores them by
			// comparing whole seconds.
			curDate.setHours(hour);
			curDate.setMinutes(parsedDate.getMinutes());
			curDate.setSeconds(0);
			
			ret.add(curDate);
		}
		
		return ret;
	}
	
	/**
	 * Returns the countdown to the first departure strictly after now, or "--" when none remains
	 * or parsing fails.
	 */
	@SuppressLint("DefaultLocale") public static String getNext(int type) {
		String ret = DEFAULT_TIME_DIFF_STRING;
		
		try {
			ArrayList<Date> timeTable = getTimeTable(
					isWeekend() ? weekend[type] : weekday[type]);

			Date now = now();

			for (Date date : timeTable)
				if (after(date, now)) {
					long diff = date.getTime() - now.getTime();
					ret = getTimeDiffStr(diff);
					break;
				}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Performs the same search as getNext but also returns the departure. A null Date always comes
	 * with "--".
	 */
	public static Pair<String, Date> getNextInfoPair(int type) {
		Pair<String, Date> ret;
		
		Date now = now();
		
		try {
			ArrayList<Date> timeTable = getTimeTable(
					isWeekend() ? weekend[type] : weekday[type]);
			
			Date nextTime = null;
			
			for (Date date : timeTable)
				if (after(date, now)) {
					nextTime = date;
					break;
				}

			if (nextTime == null)
				ret = new Pair<String, Date>(DEFAULT_TIME_DIFF_STRING, null);
			else {
				long diffTime = nextTime.getTime() - now.getTime();
				ret = new Pair<String, Date>(getTimeDiffStr(diffTime), nextTime);
			}
		} catch (ParseException e) {
			e.printStackTrace();
			ret = new Pair<String, Date>(DEFAULT_TIME_DIFF_STRING, null);
		}
		
		return ret;
	}
	
	/**
	 * The timetable is still built from the current clock and the current isWeekend result, so d
	 * only moves the cut-off within today's service day. Returns null when no departure follows d
	 * or parsing fails.
	 */
	public static Date getNextTime(int type, Date d) {
		try {
			ArrayList<Date> timeTable = getTimeTable(
					isWeekend() ? weekend[type] : weekday[type]);
			
			Date nextTime = null;
			
			for (Date date : timeTable)
				if (after(date, d)) {
					nextTime = date;
					break;
				}
			
			return nextTime;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A departure at 08:00:00.000 against now at 08:00:00.700 gives equal seconds, so the method
	 * returns false.
	 */
	private static boolean after(Date date, Date d) {
		// compare at second precision
		long dateDiv = date.getTime() / 1000;
		long nowDiv = d.getTime() / 1000;

		return dateDiv > nowDiv;
	}
	
	/**
	 * timeDiff is in milliseconds, and zero or less gives "--". Example: 3725000 ms is 3725 s,
	 * which formatElapsedTime writes as "1:02:05". Parsing that with HH:mm:ss gives hour 1 and
	 * minute 2, and the seconds are dropped. 125000 ms gives "02:05", which yields minute 2 and
	 * second 5.
	 */
	public static String getTimeDiffStr(long timeDiff) {
		String ret = DEFAULT_TIME_DIFF_STRING;
		
		if(timeDiff > 0) {
			long sec = timeDiff / 1000;
			
			Date timeParsed;
			
			try {
				SimpleDateFormat ft = new SimpleDateFormat(sec < 3600 ? "mm:ss" : "HH:mm:ss");
				timeParsed = ft.parse(DateUtils.formatElapsedTime(sec));
			} catch (ParseException e) {
				e.printStackTrace();
				return DEFAULT_TIME_DIFF_STRING;
			}
			
			int hour = timeParsed.getHours(), min = timeParsed.getMinutes(), sec2 = timeParsed.getSeconds();

			if (timeParsed.getHours() > 0)
				ret = String.format("%2d%s %02d%s %s", hour, Times.hour, min,
						Times.minute, Times.before);
			else
				ret = String.format("%3d%s %02d%s %s", min, Times.minute,
						sec2, Times.second, Times.before);
		}

		return ret;
	}
	
	/**
	 * Weekend service runs from Saturday 04:00 to Monday 03:59, and from a holiday's 04:00 to
	 * 03:59 the next day. For example, Monday 02:00 returns true, while Saturday 03:00 returns
	 * false unless Friday was a holiday.
	 */
	public static boolean isWeekend() {
		boolean ret = true;
		
		Date now = now();
		
		if ((now.getDay() == 6 && now.getHours() > 3) || now.getDay() == 0 // getday : 0 = 일요일
			|| (now.getDay() == 1 && now.getHours() < 4)
			|| (Holidays.isHoliday(now) && now.getHours() > 3)) {
			ret = true;
		} else {
			// early morning after a holiday still runs on the holiday timetable
			now.setTime(now.getTime() - 24 * 60 * 60 * 1000);
			// Going back 24 hours keeps the clock hour in a zone without a daylight-saving change.
			// So this checks whether yesterday was a holiday and it is still before 04:00.
			if (!(Holidays.isHoliday(now) && now.getHours() < 4)) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * This is the single place the class reads the clock. It returns a new Date on each call, so
	 * callers may mutate the result.
	 */
	public static Date now() {
		return new Date();
	}
}
