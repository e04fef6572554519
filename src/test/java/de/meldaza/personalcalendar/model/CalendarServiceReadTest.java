package de.meldaza.personalcalendar.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import de.meldaza.personalcalendar.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;

/**
 * Issue 4: calendars and reading events into the day maps, with the app's own expansion of repeat
 * rules, exclusion dates and exception rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceReadTest {
	private static final TimeZone BERLIN = TimeZone.getTimeZone("Europe/Berlin");
	private TimeZone mDefaultZone;
	private Context mContext;
	private int mCalendarId;

	@Before
	public void setUp() {
		mDefaultZone = TimeZone.getDefault();
		TimeZone.setDefault(BERLIN);
		mContext = TestDevice.setUp();
		mCalendarId = CalendarService.createCalendar(mContext, "Mine", "Europe/Berlin", Color.RED);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mDefaultZone);
	}

	@Test
	public void localCalendarIsCreatedAndListed() {
		assertTrue(mCalendarId != -1);
		CalendarService service = new CalendarService();
		service.initialize(mContext);
		CalendarReference calRef = service.getCalendarReference(mCalendarId);
		assertNotNull(calRef);
		assertTrue(calRef.isLocalCalendar());
		assertEquals("Mine", calRef.getDisplayName());
		assertEquals(mCalendarId, CalendarService.mDefaultCalendarId);
		// the adapter holds the very instances the service hands out, so callers find them
		assertEquals(0, service.createCalendarsArrayAdapter(400).getPosition(service.getCalendarReference(mCalendarId)));
	}

	@Test
	public void eventsComeBackOnTheirDays() {
		TestDevice.event(mCalendarId, "Dentist", time(2025, 3, 4, 10, 0), time(2025, 3, 4, 11, 0), false, null);
		TestDevice.event(mCalendarId, "Trip", utc(2025, 3, 10), utc(2025, 3, 13), true, null);
		repeating("Yoga", time(2025, 3, 3, 18, 0), "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", "Europe/Berlin;20250317T180000");
		repeating("Club", time(2025, 3, 11, 19, 0), "FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU;COUNT=3", null);

		CalendarService service = read(time(2025, 3, 1, 0, 0), time(2025, 7, 1, 0, 0));

		assertEquals("[Dentist]", titles(service.getEventsForDay(day(2025, 3, 4))));
		// three all-day days: start, between, ending; all-day events come first
		assertEquals("[Trip, Yoga]", titles(service.getEventsForDay(day(2025, 3, 10))));
		assertEquals("[Trip]", titles(service.getBetweenEventsForDay(day(2025, 3, 11))));
		assertEquals("[Trip]", titles(service.getEndingEventsForDay(day(2025, 3, 12))));
		assertEquals("[]", titles(service.getEndingEventsForDay(day(2025, 3, 13))));
		// weekly rule: the excluded Monday is empty
		assertEquals("[Yoga]", titles(service.getEventsForDay(day(2025, 3, 3))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 3, 17))));
		assertEquals("[Yoga]", titles(service.getEventsForDay(day(2025, 3, 24))));
		// second Tuesday, three times
		assertEquals("[Club]", titles(service.getEventsForDay(day(2025, 4, 8))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 4, 1))));
		assertEquals("[Club]", titles(service.getEventsForDay(day(2025, 5, 13))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 6, 10))));
		assertEquals(time(2025, 4, 8, 19, 0), service.getEventsForDay(day(2025, 4, 8)).iterator().next().get(0).getdtstart());
	}

	@Test
	public void rulesOfTheRuleEditorAndExceptionRowsAreExpanded() {
		// last Friday every second month; last working day with BYSETPOS until the end of June
		repeating("Report", time(2025, 1, 31, 9, 0), "FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR", null);
		repeating("Payday", time(2025, 1, 31, 8, 0), "FREQ=MONTHLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1;UNTIL=20250630", null);
		// a weekly series with one moved and one cancelled occurrence
		long master = repeating("Choir", time(2025, 3, 5, 20, 0), "FREQ=WEEKLY;INTERVAL=1;BYDAY=WE", null);
		ContentValues moved = values("Choir moved", time(2025, 3, 13, 20, 0), time(2025, 3, 13, 21, 0));
		moved.put(Events.ORIGINAL_ID, master);
		moved.put(Events.ORIGINAL_INSTANCE_TIME, time(2025, 3, 12, 20, 0));
		mContext.getContentResolver().insert(Events.CONTENT_URI, moved);
		ContentValues cancelled = values("Choir", time(2025, 3, 19, 20, 0), time(2025, 3, 19, 21, 0));
		cancelled.put(Events.ORIGINAL_ID, master);
		cancelled.put(Events.ORIGINAL_INSTANCE_TIME, time(2025, 3, 19, 20, 0));
		cancelled.put(Events.STATUS, Events.STATUS_CANCELED);
		mContext.getContentResolver().insert(Events.CONTENT_URI, cancelled);

		CalendarService service = read(time(2025, 1, 1, 0, 0), time(2025, 9, 1, 0, 0));

		assertEquals("[Payday, Report]", titles(service.getEventsForDay(day(2025, 1, 31))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 2, 28))));
		assertEquals("[Report]", titles(service.getEventsForDay(day(2025, 3, 28))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 3, 31))));
		assertEquals("[Payday, Report]", titles(service.getEventsForDay(day(2025, 5, 30))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 6, 30))));
		assertEquals("[Report]", titles(service.getEventsForDay(day(2025, 7, 25))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 7, 31))));
		assertEquals("[Choir]", titles(service.getEventsForDay(day(2025, 3, 5))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 3, 12))));
		assertEquals("[Choir moved]", titles(service.getEventsForDay(day(2025, 3, 13))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 3, 19))));
		assertEquals("[Choir]", titles(service.getEventsForDay(day(2025, 3, 26))));
	}

	private CalendarService read(long from, long to) {
		CalendarService service = new CalendarService();
		service.clear();
		service.initialize(mContext);
		service.readCalendar(from, to);
		return service;
	}

	private ContentValues values(String title, long start, long end) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, mCalendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		values.put(Events.DTEND, end);
		values.put(Events.EVENT_TIMEZONE, "Europe/Berlin");
		return values;
	}

	/** Inserts a repeating Events row that lasts an hour (DURATION "PT1H") and may have an EXDATE. */
	private long repeating(String title, long start, String rrule, String exdate) {
		ContentValues values = values(title, start, 0);
		values.remove(Events.DTEND);
		values.put(Events.RRULE, rrule);
		values.put(Events.DURATION, "PT1H");
		values.put(Events.EXDATE, exdate);
		Uri uri = mContext.getContentResolver().insert(Events.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	static long time(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance(BERLIN);
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTimeInMillis();
	}

	static long utc(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTimeInMillis();
	}

	static Calendar day(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return cal;
	}

	static String titles(Collection<ArrayList<CalendarEvent>> lists) {
		ArrayList<String> titles = new ArrayList<String>();
		for (ArrayList<CalendarEvent> list : lists)
			for (CalendarEvent ev : list)
				titles.add(ev.title);
		return titles.toString();
	}
}
