/*
 * Checks that FormatUtils.getDate renders epoch seconds as day-month-year with zero padding in the
 * JVM's default zone. The expected text is built with java.time in that same zone, so the test
 * holds in any time zone.
 */
package com.brinerex.evvelor.services;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

	@Test
	public void getDateFormatsSecondsAsDayMonthYear() {
		long seconds = 1700049600L; // 2023-11-15 12:00 UTC
		LocalDate day = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
		String expected = String.format("%02d-%02d-%04d", day.getDayOfMonth(), day.getMonthValue(), day.getYear());
		assertEquals(expected, FormatUtils.getDate(seconds));
	}
}
