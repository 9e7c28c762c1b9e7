package com.brinerex.evvelor.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {
	
	// date is in milliseconds; returns a short label such as "3d", "5h" or "12m"
	public static String HourDiffSinceNow(long date)
	{
		Date d = new Date();
		long diffInMillisec = d.getTime() - date;
		long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);
		
		diffInSec /= 60;

		long minutes = diffInSec % 60;
		diffInSec /= 60;

		long hours = diffInSec % 24;
		diffInSec /= 24;

		long days = diffInSec;
		
		// Days take precedence, so 26 hours gives "1d" and the hour remainder is dropped.
		if (days >= 1) return days + "d";
		
		// Whole units only: 90 minutes gives "1h", and under one minute gives "0m".
		return (hours > 0) ? hours + "h" : minutes + "m";

	}
	
	// date is in seconds
	public static long diffHourSinceNow(long date)
	{
		Date d = new Date();
		long ts = d.getTime() / 1000;
		return diffHourSinceTimestamp(date, ts);
	}
	
	// both arguments are in seconds
	public static long diffHourSinceTimestamp(long date, long timestampSec)
	{
		long diff = timestampSec - date;
		
		// Integer division truncates, so 7199 seconds give 1 hour.
		long minutes = diff / 60;
		long hours = minutes / 60;
		
		return hours;
	}
	
	
}
