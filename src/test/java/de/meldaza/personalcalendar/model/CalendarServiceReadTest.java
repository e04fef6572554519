/*
 * Checks how CalendarService reads calendars and events into its day maps. Each test inserts
 * Events rows through the content resolver, then builds a fresh service with read (newService
 * followed by readCalendar over a time window) and asks the day maps for the titles shown on
 * chosen days. The timeZone rule and the EXDATE and EVENT_TIMEZONE values all use Europe/Berlin,
 * so the local midnights built by day line up with the times the rows carry. The static helpers
 * newService, day and titles are reused by CalendarServiceWriteTest.
 */
package de.meldaza.personalcalendar.model;

import static de.meldaza.personalcalendar.TestDevice.at;
import static de.meldaza.personalcalendar.TestDevice.utcDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import de.meldaza.personalcalendar.TestDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

/**
 * Calendars and reading events into the day maps, with the app's own expansion of repeat
 * rules, exclusion dates and exception rows.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceReadTest {
	/**
	 * Runs every test under the Europe/Berlin zone, the same zone the calendar is created with and
	 * the rows carry, so occurrences land on the expected local days.
	 */
	@Rule
	public final TestRule mZone = TestDevice.timeZone("Europe/Berlin");

	private Context mContext;
	/**
	 * The id createCalendar returned; -1 is the failure value the first test rules out.
	 */
	private int mCalendarId;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		// createCalendar is static and writes the calendar row before any service exists; every
		// service built later finds that row when it is initialized.
		mCalendarId = CalendarService.createCalendar(mContext, "Mine", "Europe/Berlin", Color.RED);
	}

	@Test
	public void localCalendarIsCreatedAndListed() {
		assertTrue(mCalendarId != -1);
		CalendarService service = new CalendarService();
		// The service is initialized with the context before any lookup; newService and read keep
		// the same order.
		service.initialize(mContext);
		CalendarReference calRef = service.getCalendarReference(mCalendarId);
		assertNotNull(calRef);
		assertTrue(calRef.isLocalCalendar());
		assertEquals("Mine", calRef.getDisplayName());
		// mDefaultCalendarId is static. With this one calendar in place, it ends up pointing at
		// that calendar.
		assertEquals(mCalendarId, CalendarService.mDefaultCalendarId);
		// the adapter holds the very instances the service hands out, so callers find them
		assertEquals(0, service.createCalendarsArrayAdapter(400).getPosition(service.getCalendarReference(mCalendarId)));
	}

	@Test
	public void eventsComeBackOnTheirDays() {
		// A timed one-hour event and an all-day event. The all-day row runs from UTC midnight to
		// UTC midnight, and its end day is exclusive.
		TestDevice.event(mCalendarId, "Dentist", at(2025, 3, 4, 10, 0), at(2025, 3, 4, 11, 0), false, null);
		TestDevice.event(mCalendarId, "Trip", utcDay(2025, 3, 10), utcDay(2025, 3, 13), true, null);
		// Weekly on Mondays at 18:00, with an EXDATE in "zone;local time" form that names the
		// occurrence two weeks after the first.
		repeating("Yoga", at(2025, 3, 3, 18, 0), "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO", "Europe/Berlin;20250317T180000");
		// Second Tuesday of the month, limited by COUNT=3. The start itself is the first
		// occurrence, the next two months give the other two, and the fourth month is empty.
		repeating("Club", at(2025, 3, 11, 19, 0), "FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU;COUNT=3", null);

		// Only occurrences inside this window are expanded into the day maps.
		CalendarService service = read(at(2025, 3, 1, 0, 0), at(2025, 7, 1, 0, 0));

		assertEquals("[Dentist]", titles(service.getEventsForDay(day(2025, 3, 4))));
		// three all-day days: start, between, ending; all-day events come first
		assertEquals("[Trip, Yoga]", titles(service.getEventsForDay(day(2025, 3, 10))));
		assertEquals("[Trip]", titles(service.getBetweenEventsForDay(day(2025, 3, 11))));
		assertEquals("[Trip]", titles(service.getEndingEventsForDay(day(2025, 3, 12))));
		// The all-day event's DTEND day gets no ending entry, because the end is exclusive: three
		// days of entries, not four.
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
		// The expanded occurrence carries its own start, 19:00 on that day, and not the master
		// row's start. iterator().next().get(0) takes the first event of the first list.
		assertEquals(at(2025, 4, 8, 19, 0), service.getEventsForDay(day(2025, 4, 8)).iterator().next().get(0).getdtstart());
	}

	@Test
	public void rulesOfTheRuleEditorAndExceptionRowsAreExpanded() {
		// last Friday every second month; last working day with BYSETPOS until the end of June
		repeating("Report", at(2025, 1, 31, 9, 0), "FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR", null);
		repeating("Payday", at(2025, 1, 31, 8, 0), "FREQ=MONTHLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1;UNTIL=20250630", null);
		// a weekly series with one moved and one cancelled occurrence
		long master = repeating("Choir", at(2025, 3, 5, 20, 0), "FREQ=WEEKLY;INTERVAL=1;BYDAY=WE", null);
		// A moved occurrence: its ORIGINAL_INSTANCE_TIME names the Wednesday 20:00 occurrence it
		// replaces, and its own start is the next day. The replaced day must then show nothing.
		ContentValues moved = values("Choir moved", at(2025, 3, 13, 20, 0), at(2025, 3, 13, 21, 0));
		moved.put(Events.ORIGINAL_ID, master);
		moved.put(Events.ORIGINAL_INSTANCE_TIME, at(2025, 3, 12, 20, 0));
		mContext.getContentResolver().insert(Events.CONTENT_URI, moved);
		// A cancelled occurrence: an exception row with STATUS_CANCELED at the occurrence's own
		// time. It removes that occurrence and shows nothing itself.
		ContentValues cancelled = values("Choir", at(2025, 3, 19, 20, 0), at(2025, 3, 19, 21, 0));
		cancelled.put(Events.ORIGINAL_ID, master);
		cancelled.put(Events.ORIGINAL_INSTANCE_TIME, at(2025, 3, 19, 20, 0));
		cancelled.put(Events.STATUS, Events.STATUS_CANCELED);
		mContext.getContentResolver().insert(Events.CONTENT_URI, cancelled);

		CalendarService service = read(at(2025, 1, 1, 0, 0), at(2025, 9, 1, 0, 0));

		assertEquals("[Payday, Report]", titles(service.getEventsForDay(day(2025, 1, 31))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 2, 28))));
		assertEquals("[Report]", titles(service.getEventsForDay(day(2025, 3, 28))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 3, 31))));
		assertEquals("[Payday, Report]", titles(service.getEventsForDay(day(2025, 5, 30))));
		assertEquals("[Payday]", titles(service.getEventsForDay(day(2025, 6, 30))));
		assertEquals("[Report]", titles(service.getEventsForDay(day(2025, 7, 25))));
		// The last day of July is after the last Friday and after Payday's UNTIL, so neither
		// series shows there.
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 7, 31))));
		assertEquals("[Choir]", titles(service.getEventsForDay(day(2025, 3, 5))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 3, 12))));
		assertEquals("[Choir moved]", titles(service.getEventsForDay(day(2025, 3, 13))));
		assertEquals("[]", titles(service.getEventsForDay(day(2025, 3, 19))));
		assertEquals("[Choir]", titles(service.getEventsForDay(day(2025, 3, 26))));
	}

	/**
	 * Each read uses a new service, so nothing from an earlier read can leak into the asserted day
	 * maps.
	 */
	private CalendarService read(long from, long to) {
		CalendarService service = newService(mContext);
		service.readCalendar(from, to);
		return service;
	}

	/** A calendar service as at a new start of the app: cleared, then initialized. */
	static CalendarService newService(Context context) {
		CalendarService service = new CalendarService();
		service.clear();
		service.initialize(context);
		return service;
	}

	/**
	 * A base row with calendar, title, start, end and zone. repeating builds on it and swaps the
	 * end for a duration.
	 */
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
		// Repeating rows carry DURATION instead of DTEND, so the 0 end put in by values is
		// dropped.
		values.remove(Events.DTEND);
		values.put(Events.RRULE, rrule);
		values.put(Events.DURATION, "PT1H");
		values.put(Events.EXDATE, exdate);
		Uri uri = mContext.getContentResolver().insert(Events.CONTENT_URI, values);
		// The new row id is the URI's last path segment; exception rows use it as ORIGINAL_ID.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * clear() zeroes every field, so the result is local midnight of that day. The month argument
	 * counts from 1: day(y, 3, 4) sets Calendar.MONTH to 2.
	 */
	static Calendar day(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return cal;
	}

	/**
	 * Flattens the lists in iteration order into ArrayList.toString form, for example "[Trip,
	 * Yoga]". No events at all gives "[]".
	 */
	static String titles(Collection<ArrayList<CalendarEvent>> lists) {
		ArrayList<String> titles = new ArrayList<String>();
		for (ArrayList<CalendarEvent> list : lists)
			for (CalendarEvent ev : list)
				titles.add(ev.title);
		return titles.toString();
	}
}
