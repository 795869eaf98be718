/*
 * Builds a local-midnight Date from a calendar year, 1-based month and day.
 */
package com.jalmeto.kaistshuttle.times;

import java.util.Date;

public class DateFactory {
	public static Date Date(int year, int month, int date) {
		return new Date(year - 1900, month - 1, date, 0, 0, 0);
	}
}
