/*
 * Pins down DateTimeManager's parsing and formatting of dates and durations, and
 * DateFormatManager's shared parsers. Passing UTC for both zones makes the expected strings the
 * same on any machine. One test changes the JVM default locale and zone to show the shared formats
 * do not depend on them.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class DateTimeManagerTest {

	private final TimeZone utc = TimeZone.getTimeZone("UTC");

	@Test
	public void parsesEachInputFormatAndFormatsInTheOutputZone() {
		DateTimeManager dtm = new DateTimeManager(Locale.UK, utc, utc);
		Date iso = dtm.parseDateTime("2024-03-05T14:07:00+0100");
		// 14:07 at +01:00 is 13:07 UTC, so the offset in the text is honoured and output is given
		// in UTC.
		assertEquals("13:07", dtm.formatDateTime(iso, DateTimeManager.TIME_24H_FORMAT));
		// The result is lower-cased because the case of the am/pm marker depends on locale data.
		assertEquals("1:07pm", dtm.formatDateTime(iso, DateTimeManager.TIME_12H_FORMAT).toLowerCase(Locale.UK));
		assertEquals("Tuesday", dtm.formatDateTime(iso, DateTimeManager.DAY_FORMAT));
		// The RFC-style form with weekday, date, time and numeric offset is accepted as well.
		Date rfc = dtm.parseDateTime("Sat, 21 Jun 2025 12:30:00 +0000");
		assertEquals("2025-06-21 12:30", dtm.formatDateTime(rfc, "yyyy-MM-dd HH:mm"));
		// Unparseable text gives null, and formatting null gives an empty string.
		assertNull(dtm.parseDateTime("not a date"));
		assertEquals("", dtm.formatDateTime(null, DateTimeManager.DAY_FORMAT));
	}

	@Test
	public void sharedFormatsReadEnglishFeedDatesAndUtcAlertTimes() throws Exception {
		// DateFormatManager's formats are made on first use, here on a German device in Berlin
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		// The originals are restored in finally so later tests in the same JVM see them.
		Locale.setDefault(Locale.GERMANY);
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Date noon = new DateTimeManager(Locale.UK).parseDateTime("2025-06-21T12:30:00+0000");
			// noon is 12:30 UTC. The English RSS date with GMT and the Z-suffixed alert time must
			// both parse to that same instant.
			assertEquals(noon, DateFormatManager.rssTimeFormat.parse("Sat, 21 Jun 2025 12:30:00 GMT"));
			assertEquals(noon, DateFormatManager.alertTimeFormat.parse("2025-06-21T12:30:00Z"));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void parsesDurations() {
		DateTimeManager dtm = new DateTimeManager(Locale.UK);
		assertEquals(95, dtm.parseDuration("95"));
		// Two parts read as hours and minutes: 1×3600 + 30×60 = 5400. Three parts read as h:m:s:
		// 3600 + 120 + 3 = 3723. A bare number is seconds.
		assertEquals(5400, dtm.parseDuration("1:30"));
		assertEquals(3723, dtm.parseDuration("1:02:03"));
		// Non-numeric or null input gives 0.
		assertEquals(0, dtm.parseDuration("soon"));
		assertEquals(0, dtm.parseDuration(null));
	}

	@Test
	public void formatsDurations() {
		DateTimeManager dtm = new DateTimeManager(Locale.UK);
		// 3725 s is 1 h 2 min 5 s. Hours are unpadded while minutes and seconds get two digits, so
		// 309 s with no hours shows as 05:09.
		assertEquals("1:02:05", dtm.formatDuration(3725, DateTimeManager.DURATION_FORMAT.HH_MM_SS));
		assertEquals("05:09", dtm.formatDuration(309, DateTimeManager.DURATION_FORMAT.HH_MM_SS));
		// HH_MM gives the numbers unpadded, as 1:2, while HOURS_MINUTES spells the units out.
		assertEquals("1:2", dtm.formatDuration(3725, DateTimeManager.DURATION_FORMAT.HH_MM));
		assertEquals("1 hour 2 minutes", dtm.formatDuration(3725, DateTimeManager.DURATION_FORMAT.HOURS_MINUTES));
	}
}
