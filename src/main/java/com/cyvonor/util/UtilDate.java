/*
 * Formats a date with a caller-given pattern in US locale, so the output does not follow the
 * device locale.
 */
package com.cyvonor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilDate {

	public static final String DATE_EN = "yyyy-MM-dd";

	public static String formateDateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
