/*
 * Checks the timetable arithmetic: how departure times are dated within a service day that starts
 * at 04:00, the holiday table and its fallback year, the countdown text, and the rule that the
 * next departure is the first one strictly later than a given time. Results that depend on the
 * current time branch on whether a departure is still ahead.
 */
package com.jalmeto.kaistshuttle.times;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimesTest {
	private static final long MINUTE = 60 * 1000;

	@Before
	public void initStrings() {
		// Loads the unit words from the app's resources; the countdown text depends on them.
		Times.initStrings(RuntimeEnvironment.getApplication());
	}

	@Test
	public void serviceDayRunsFromFourAndPutsEarlyDeparturesOnTheNextDate() {
		Calendar serviceDay = Calendar.getInstance();
		// Before 04:00 the service day is still the previous date.
		if (serviceDay.get(Calendar.HOUR_OF_DAY) < 4)
			serviceDay.add(Calendar.DATE, -1);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ");
		String first = day.format(serviceDay.getTime());
		serviceDay.add(Calendar.DATE, 1);
		String next = day.format(serviceDay.getTime());

		List<Date> table = Times.getTimeTable(Times.HAWAM, false);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The weekday HAWAM table starts at 07:20 on the service date; entries from index 23 on,
		// after midnight, fall on the next date, for example 00:30 and 02:30.
		assertEquals(first + "07:20:00", time.format(table.get(0)));
		assertEquals(first + "23:30:00", time.format(table.get(22)));
		assertEquals(next + "00:30:00", time.format(table.get(23)));
		assertEquals(next + "02:30:00", time.format(table.get(25)));
		// The weekend KAIST table has 13 departures.
		assertEquals(13, Times.getTimeTable(Times.KAIST, true).size());
	}

	@Test
	public void holidaysMatchMonthAndDayOfTheYearsTableOr2015s() {
		assertTrue(Holidays.isHoliday(DateFactory.Date(2014, 1, 30)));
		// The deprecated constructor counts years from 1900 and months from 0, so this is 30
		// January 2014 at 23:59: the time of day must not matter.
		assertTrue(Holidays.isHoliday(new Date(114, 0, 30, 23, 59)));
		assertFalse(Holidays.isHoliday(DateFactory.Date(2014, 1, 29)));
		assertTrue(Holidays.isHoliday(DateFactory.Date(2017, 5, 9)));
		assertFalse(Holidays.isHoliday(DateFactory.Date(2016, 5, 9)));
		assertFalse(Holidays.isHoliday(DateFactory.Date(2017, 12, 19)));
		// other years use 2015's dates
		assertTrue(Holidays.isHoliday(DateFactory.Date(2026, 2, 18)));
		assertFalse(Holidays.isHoliday(DateFactory.Date(2026, 1, 30)));
	}

	@Test
	public void countdownShowsMinutesAndSecondsUnderAnHourThenHoursAndMinutes() {
		// Under an hour it shows minutes padded to three places and seconds to two; 3725 s is 1 h
		// 2 min 5 s, shown in hours and minutes with seconds dropped.
		assertEquals("  1 minute 05 second before", Times.getTimeDiffStr(65 * 1000));
		assertEquals(" 59 minute 59 second before", Times.getTimeDiffStr(3599 * 1000));
		assertEquals(" 1 hour 02 minute before", Times.getTimeDiffStr(3725 * 1000));
		// Zero or a negative difference shows "--".
		assertEquals("--", Times.getTimeDiffStr(0));
		assertEquals("--", Times.getTimeDiffStr(-MINUTE));
	}

	@Test
	public void nextDepartureIsTheFirstStrictlyLater() {
		List<Date> table = Times.getTimeTable(Times.MUNJI, Times.isWeekend());
		Date first = table.get(0), second = table.get(1), last = table.get(table.size() - 1);
		// Compared in whole minutes; from the first departure itself the answer is the second, and
		// after the last it is null.
		assertEquals(first.getTime() / MINUTE, Times.getNextTime(Times.MUNJI, new Date(first.getTime() - MINUTE)).getTime() / MINUTE);
		assertEquals(second.getTime() / MINUTE, Times.getNextTime(Times.MUNJI, first).getTime() / MINUTE);
		assertNull(Times.getNextTime(Times.MUNJI, last));

		Date now = Times.now();
		// The pair's text and date and getNext must agree with getNextTime for now: "--" with null
		// when nothing is left, otherwise a countdown ending in " before".
		Pair<String, Date> pair = Times.getNextInfoPair(Times.MUNJI);
		Date next = Times.getNextTime(Times.MUNJI, now);
		if (next == null) {
			assertEquals("--", pair.first);
			assertNull(pair.second);
			assertEquals("--", Times.getNext(Times.MUNJI));
		} else {
			assertEquals(next.getTime() / MINUTE, pair.second.getTime() / MINUTE);
			assertTrue(pair.first.endsWith(" before"));
			assertTrue(Times.getNext(Times.MUNJI).endsWith(" before"));
		}
	}
}
