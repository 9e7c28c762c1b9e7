/*
 * Checks the elapsed-time helpers in DateUtils. HourDiffSinceNow takes milliseconds and gives the
 * largest whole unit, days, then hours, then minutes, with the remainder dropped. The diffHour
 * methods take seconds and count whole hours, truncated.
 */
package com.brinerex.evvelor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	static final long MINUTE = 60 * 1000L;
	static final long HOUR = 60 * MINUTE;

	@Test
	public void hourDiffSinceNowGivesDaysThenHoursThenMinutes() {
		long now = System.currentTimeMillis();
		// 3 days 5 hours gives "3d" with the hours dropped, and 26 hours gives "1d". Only 20
		// seconds gives "0m".
		assertEquals("3d", DateUtils.HourDiffSinceNow(now - 3 * 24 * HOUR - 5 * HOUR));
		assertEquals("1d", DateUtils.HourDiffSinceNow(now - 26 * HOUR));
		assertEquals("5h", DateUtils.HourDiffSinceNow(now - 5 * HOUR - 40 * MINUTE));
		assertEquals("12m", DateUtils.HourDiffSinceNow(now - 12 * MINUTE - 30 * 1000L));
		assertEquals("0m", DateUtils.HourDiffSinceNow(now - 20 * 1000L));
	}

	@Test
	public void diffHourCountsWholeHoursTruncated() {
		// 7199 seconds is one second short of two hours, so it truncates to 1. At 3.5 hours, the
		// call at the end gives 3.
		assertEquals(1, DateUtils.diffHourSinceTimestamp(1000, 1000 + 7199));
		assertEquals(2, DateUtils.diffHourSinceTimestamp(1000, 1000 + 7200));
		long nowSec = System.currentTimeMillis() / 1000;
		assertEquals(3, DateUtils.diffHourSinceNow(nowSec - 3 * 3600 - 1800));
	}
}
