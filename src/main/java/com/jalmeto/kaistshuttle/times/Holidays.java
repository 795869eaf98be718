/*
 * Holds fixed tables of Korean public holidays for 2012 to 2017 and answers whether a Date falls
 * on one of them. Every entry is built with DateFactory.Date, so it sits at local midnight.
 * isHoliday picks a table by the date's year and then matches on month and day only.
 * Times.isWeekend relies on this to switch to the weekend timetable on holidays.
 */
package com.jalmeto.kaistshuttle.times;

import java.util.Date;

public class Holidays {
	/**
	 * Each array is one year's holidays. Their order and blank-line grouping carry no meaning,
	 * because isHoliday scans the whole array.
	 */
	public static Date[] koreanHolidays2012 = {
		DateFactory.Date(2012, 10, 3),
		DateFactory.Date(2012, 12, 25),
		
		DateFactory.Date(2012, 9, 29),
		DateFactory.Date(2012, 9, 30),
		DateFactory.Date(2012, 10, 1),
		
		DateFactory.Date(2012, 12, 19)
	};
	
	public static Date[] koreanHolidays2013 = {
		DateFactory.Date(2013, 1, 1),
		DateFactory.Date(2013, 3, 1),
		DateFactory.Date(2013, 5, 5),
		DateFactory.Date(2013, 6, 6),
		DateFactory.Date(2013, 8, 15),
		DateFactory.Date(2013, 10, 3),
		DateFactory.Date(2013, 10, 9),
		DateFactory.Date(2013, 12, 25),
	
		DateFactory.Date(2013, 2, 9),
		DateFactory.Date(2013, 2, 10),
		DateFactory.Date(2013, 2, 11),
		
		DateFactory.Date(2013, 5, 17),
		
		DateFactory.Date(2013, 9, 18),
		DateFactory.Date(2013, 9, 19),
		DateFactory.Date(2013, 9, 20)
	};
	
	public static Date[] koreanHolidays2014 = {
		DateFactory.Date(2014, 1, 1), // / 신정
		DateFactory.Date(2014, 3, 1), // / 삼일절
		DateFactory.Date(2014, 5, 5), // / 어린이날
		DateFactory.Date(2014, 6, 6), // / 현충일
		DateFactory.Date(2014, 8, 15), // / 광복절
		DateFactory.Date(2014, 10, 3), // / 개천절
		DateFactory.Date(2014, 10, 9), // / 한글날
		DateFactory.Date(2014, 12, 25), // / 성탄절

		DateFactory.Date(2014, 1, 30), // / 설날
		DateFactory.Date(2014, 1, 31), // / 설날
		DateFactory.Date(2014, 2, 1), // / 설날

		DateFactory.Date(2014, 5, 6), // / 어린이날 대체공휴일

		DateFactory.Date(2014, 6, 4), // / 지방선거일

		DateFactory.Date(2014, 9, 7), // / 추석
		DateFactory.Date(2014, 9, 8), // / 추석
		DateFactory.Date(2014, 9, 9), // / 추석
		DateFactory.Date(2014, 9, 10) // / 추석 대체공휴일
	};
	
	public static Date[] koreanHolidays2015 = {
		DateFactory.Date(2015, 1, 1), // / 신정
		DateFactory.Date(2015, 3, 1), // / 삼일절
		DateFactory.Date(2015, 5, 5), // / 어린이날
		DateFactory.Date(2015, 6, 6), // / 현충일
		DateFactory.Date(2015, 8, 15), // / 광복절
		DateFactory.Date(2015, 10, 3), // / 개천절
		DateFactory.Date(2015, 10, 9), // / 한글날
		DateFactory.Date(2015, 12, 25), // / 성탄절
	
		DateFactory.Date(2015, 2, 18), // / (음력)설날
		DateFactory.Date(2015, 2, 19), // / (음력)설날
		DateFactory.Date(2015, 2, 20), // / (음력)설날
	
		DateFactory.Date(2015, 5, 25), // / (음력4.8) 부처님오신날

	
		DateFactory.Date(2015, 9, 26), // / (음력)추석
		DateFactory.Date(2015, 9, 27), // / (음력)추석
		DateFactory.Date(2015, 9, 28), // / (음력)추석
		DateFactory.Date(2015, 9, 29) // / (음력)추석 대체공휴일
	};

	/**
	 * Entries are not sorted by date. The April entry at the end comes after December, and the
	 * lookup still finds it.
	 */
	public static Date[] koreanHolidays2016 = {
		DateFactory.Date(2016, 1, 1), // / 신정
		DateFactory.Date(2016, 3, 1), // / 삼일절
		DateFactory.Date(2016, 5, 5), // / 어린이날
		DateFactory.Date(2016, 6, 6), // / 현충일
		DateFactory.Date(2016, 8, 15), // / 광복절
		DateFactory.Date(2016, 10, 3), // / 개천절
		DateFactory.Date(2016, 10, 9), // / 한글날
		DateFactory.Date(2016, 12, 25), // / 성탄절
	
		DateFactory.Date(2016, 2, 7), // / 설날
		DateFactory.Date(2016, 2, 8), // / 설날
		DateFactory.Date(2016, 2, 9), // / 설날
		DateFactory.Date(2016, 2, 10), // / 설날 대체공휴일
	
		DateFactory.Date(2016, 5, 14), // / 부처님오신날

		DateFactory.Date(2016, 9, 14), // / 추석
		DateFactory.Date(2016, 9, 15), // / 추석
		DateFactory.Date(2016, 9, 16), // / 추석
	
		DateFactory.Date(2016, 4, 13) // / 총선거일
	};

	public static Date[] koreanHolidays2017 = {
		DateFactory.Date(2017, 1, 1), // / 신정
		DateFactory.Date(2017, 3, 1), // / 삼일절
		DateFactory.Date(2017, 5, 5), // / 어린이날
		DateFactory.Date(2017, 6, 6), // / 현충일
		DateFactory.Date(2017, 8, 15), // / 광복절
		DateFactory.Date(2017, 10, 3), // / 개천절
		DateFactory.Date(2017, 10, 9), // / 한글날
		DateFactory.Date(2017, 12, 25), // / 성탄절

		DateFactory.Date(2017, 1, 27), // / 설날
		DateFactory.Date(2017, 1, 28), // / 설날
		DateFactory.Date(2017, 1, 29), // / 설날
		DateFactory.Date(2017, 1, 30), // / 설날 대체공휴일
		
		DateFactory.Date(2017, 5, 3), // / 부처님오신날
		
		DateFactory.Date(2017, 10, 3), // / 추석
		DateFactory.Date(2017, 10, 4), // / 추석
		DateFactory.Date(2017, 10, 5), // / 추석
		DateFactory.Date(2017, 10, 6), // / 추석 대체공휴일

		DateFactory.Date(2017, 5, 9) // / 대통령선거일
	};

	
	/**
	 * getYear counts from 1900, so 1900 is added back to choose the table. Any year outside 2012
	 * to 2017 falls back to the 2015 table, so a date in 2020 is checked against the 2015
	 * month-day list.
	 */
	public static boolean isHoliday(Date date) {
		// Stays false for an empty table or when no month and day pair matches.
		boolean ret = false;
		
		Date[] holidays;
		switch(date.getYear() + 1900) {
		case 2012:holidays=koreanHolidays2012;break;
		case 2013:holidays=koreanHolidays2013;break;
		case 2014:holidays=koreanHolidays2014;break;
		case 2015: holidays = koreanHolidays2015; break;
		case 2016: holidays = koreanHolidays2016; break;
		case 2017: holidays = koreanHolidays2017; break;
		default:holidays=koreanHolidays2015;break;
		}
		
		// The time of day on date is ignored. getDate and getMonth read only the calendar fields
		// in the default time zone, and the loop stops at the first match.
		for (Date holiday : holidays)
			if (holiday.getDate() == date.getDate() &&
					holiday.getMonth() == date.getMonth()) {
						ret = true;
						break;
			}
		
		return ret;
	}
	
	/**
	 * Prints only the 2012 and 2013 tables to standard output, one Date per line in its toString
	 * form.
	 */
	public static void printHolidays(){
		for(Date holi : Holidays.koreanHolidays2012)
			System.out.println(holi);
		for (Date holi : Holidays.koreanHolidays2013)
			System.out.println(holi);
	}
}
