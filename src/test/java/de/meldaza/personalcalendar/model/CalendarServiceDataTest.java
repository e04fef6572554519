/*
 * Exercises CalendarService against Robolectric's calendar and contacts providers with the default
 * zone fixed to Europe/Berlin. It covers contact birthdays turned into yearly events with the age,
 * a background title search, iCalendar import and the re-import of its own export, and CSV import
 * through the generated template. Each test gets a fresh local calendar and a service from
 * CalendarServiceReadTest.newService, writes rows through TestDevice or the service, and then
 * calls readCalendar over a range that covers the days before asking getEventsForDay or
 * getEndingEventsForDay about them.
 */
package de.meldaza.personalcalendar.model;

import static de.meldaza.personalcalendar.TestDevice.at;
import static de.meldaza.personalcalendar.model.CalendarServiceReadTest.day;
import static de.meldaza.personalcalendar.model.CalendarServiceReadTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds;

import de.meldaza.personalcalendar.TestDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Contact dates, search, iCalendar import and export, the CSV template.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceDataTest {
	/**
	 * A fixed zone keeps the local millis from at() and the TZID times in the ICS text in step;
	 * the rule gives the host's zone back after each test.
	 */
	@Rule
	public final TestRule mZone = TestDevice.timeZone("Europe/Berlin");

	private Context mContext;
	private int mCalendarId;
	private CalendarService mService;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		// Stored as int because the service's calendar lookups and the CALENDAR_ID selection in
		// rows take an int id.
		mCalendarId = (int) TestDevice.localCalendar("Mine", Color.RED);
		mService = CalendarServiceReadTest.newService(mContext);
	}

	@Test
	public void aBirthdayAppearsYearlyWithTheAge() {
		// Born 1990-05-12, so the 2025 occurrence shows 2025 - 1990 = 35 and the 2026 one shows
		// 36.
		TestDevice.contactDate("Anna", "1990-05-12", CommonDataKinds.Event.TYPE_BIRTHDAY);

		mService.readCalendar(at(2025, 5, 1, 0, 0), at(2026, 6, 1, 0, 0));
		// assignRule gives each contact event its yearly rule, which is why the birthday also
		// appears in 2026 within the read range.
		for (CalendarEvent ev : mService.readContactsEvents(mService.getContactsCalendarReference(), 1, 12))
			mService.assignRule(ev, false, true);

		CalendarEvent birthday = mService.getEventsForDay(day(2025, 5, 12)).iterator().next().get(0);
		assertTrue(birthday.isContactEvent());
		assertEquals("Anna (35) " + mContext.getString(de.meldaza.personalcalendarlib.R.string.birthday), birthday.getTitle());
		assertTrue(mService.getEventsForDay(day(2026, 5, 12)).iterator().next().get(0).getTitle().startsWith("Anna (36)"));
		assertEquals("[]", titles(mService.getEventsForDay(day(2025, 5, 13))));
		// After removal the same day is empty, so the contact events were the only ones on it.
		mService.removeContactEvents();
		assertEquals("[]", titles(mService.getEventsForDay(day(2025, 5, 12))));
	}

	@Test
	public void aSearchFindsAnEventByAWordOfItsTitle() {
		TestDevice.event(mCalendarId, "Dentist appointment", at(2025, 3, 4, 10, 0), at(2025, 3, 4, 11, 0), false, null);
		TestDevice.event(mCalendarId, "Lunch", at(2025, 3, 5, 12, 0), at(2025, 3, 5, 13, 0), false, null);
		TreeSet<CalendarEvent> result = new TreeSet<CalendarEvent>();
		mService.searchEvents(mContext, result, "dentist", at(2025, 1, 1, 0, 0), at(2026, 1, 1, 0, 0), null);
		// The search fills the set in the background; the await result is not asserted, so a
		// timeout shows up as a size of 0 in the next check.
		TestDevice.await(() -> !result.isEmpty());
		assertEquals(1, result.size());
		// The lower-case query finds the title that starts with a capital, and Lunch is not
		// matched.
		assertEquals("Dentist appointment", result.first().title);
	}

	@Test
	public void anIcsFileIsImportedAndExportedAlike() throws IOException {
		// Yoga repeats on four Mondays (3, 10, 17, 24 March) with 10 March excluded, so 31 March
		// lies past COUNT; the escaped comma in SUMMARY reads back as "Yoga, weekly". Fair is
		// all-day with an exclusive DTEND, so it covers 20 and 21 March and ends on the 21st.
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
				+ "BEGIN:VEVENT\r\nUID:a1\r\nDTSTART;TZID=Europe/Berlin:20250303T180000\r\nDTEND;TZID=Europe/Berlin:20250303T190000\r\n"
				+ "RRULE:FREQ=WEEKLY;BYDAY=MO;COUNT=4\r\nEXDATE;TZID=Europe/Berlin:20250310T180000\r\nSUMMARY:Yoga\\, weekly\r\n"
				+ "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nEND:VALARM\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:a2\r\nDTSTART;VALUE=DATE:20250320\r\nDTEND;VALUE=DATE:20250322\r\nSUMMARY:Fair\r\n"
				+ "LOCATION:Hall 3\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		CalendarReference calRef = mService.getCalendarReference(mCalendarId);
		assertEquals(2, mService.parseICS(ics, calRef, null, null));

		mService.readCalendar(at(2025, 3, 1, 0, 0), at(2025, 4, 1, 0, 0));
		assertEquals("[Yoga, weekly]", titles(mService.getEventsForDay(day(2025, 3, 3))));
		assertEquals("[]", titles(mService.getEventsForDay(day(2025, 3, 10))));
		assertEquals("[Yoga, weekly]", titles(mService.getEventsForDay(day(2025, 3, 24))));
		assertEquals("[]", titles(mService.getEventsForDay(day(2025, 3, 31))));
		assertEquals("[Fair]", titles(mService.getEventsForDay(day(2025, 3, 20))));
		assertEquals("[Fair]", titles(mService.getEndingEventsForDay(day(2025, 3, 21))));

		TreeMap<Integer, CalendarReference> exported = new TreeMap<Integer, CalendarReference>();
		exported.put(mCalendarId, calRef);
		// exportICS writes the chosen calendars to PersonalCalendar/events.ics on external
		// storage, which is read back below.
		CalendarService.exportICS(mContext, exported);
		String export = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "PersonalCalendar/events.ics").toPath()),
				StandardCharsets.UTF_8);
		int copyId = CalendarService.createCalendar(mContext, "Copy", "Europe/Berlin", Color.BLUE);
		// The adapter is rebuilt after the copy is created and before its reference is looked up
		// by id.
		mService.createCalendarsArrayAdapter();
		assertEquals(2, mService.parseICS(export, mService.getCalendarReference(copyId), null, null));
		// Both lists are sorted, so equal rows show that the re-import kept titles, times, rule,
		// exclusions, reminders and location.
		assertEquals(rows(mCalendarId), rows(copyId));
	}

	@Test
	public void anExcludedDayOfARepeatingAllDayEventStaysExcluded() {
		// all-day events are kept in utc, the device is in berlin
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:b1\r\nDTSTART;VALUE=DATE:20250303\r\nDTEND;VALUE=DATE:20250304\r\n"
				+ "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE;VALUE=DATE:20250310\r\nSUMMARY:Market\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
		assertEquals(1, mService.parseICS(ics, mService.getCalendarReference(mCalendarId), null, null));

		mService.readCalendar(at(2025, 3, 1, 0, 0), at(2025, 4, 1, 0, 0));
		assertEquals("[Market]", titles(mService.getEventsForDay(day(2025, 3, 3))));
		// The EXDATE is a UTC date while the device runs an hour ahead in Berlin, yet 10 March
		// stays empty and 17 March keeps its occurrence.
		assertEquals("[]", titles(mService.getEventsForDay(day(2025, 3, 10))));
		assertEquals("[Market]", titles(mService.getEventsForDay(day(2025, 3, 17))));
	}

	@Test
	public void theCsvTemplateRoundTrips() throws IOException {
		CalendarService.createCSVTemplate();
		File template = new File(Environment.getExternalStorageDirectory(), "PersonalCalendar/template.csv");
		FileWriter writer = new FileWriter(template, true);
		// One row is appended after the template's header; the quoted description holds a comma
		// and must stay one field.
		writer.write("Lunch,2025-03-04,12:00,2025-03-04,13:00,no,Cafe,\"With Bob, Ann\",Food\n");
		writer.close();
		assertEquals(1, mService.importFromCSVTemplate());

		mService.readCalendar(at(2025, 3, 1, 0, 0), at(2025, 4, 1, 0, 0));
		CalendarEvent lunch = mService.getEventsForDay(day(2025, 3, 4)).iterator().next().get(0);
		assertEquals("Lunch", lunch.title);
		// The CSV times are taken as local time, so they equal the Berlin millis from at().
		assertEquals(at(2025, 3, 4, 12, 0), lunch.getdtstart());
		assertEquals(at(2025, 3, 4, 13, 0), lunch.getdtend());
		assertEquals("Cafe", lunch.getEventLocation());
		assertEquals("With Bob, Ann", lunch.getDescription());
		assertEquals("Food", lunch.getCategory());
	}

	/** The rows of a calendar as text: title, times, rule, exclusions, reminders, location. */
	private ArrayList<String> rows(int calendarId) {
		// Only the first reminder's minutes are kept, 0 when there is none, and sorting removes
		// any dependence on the query's order.
		ArrayList<String> rows = new ArrayList<String>();
		for (CalendarEvent ev : CalendarService.queryEvents(mContext, Events.CALENDAR_ID + "=?", new String[] { String.valueOf(calendarId) },
				mService.getCalendarReferences()))
			rows.add(ev.title + "|" + ev.getdtstart() + "|" + ev.getdtend() + "|" + ev.allDay + "|" + ev.rrule + "|" + ev.getExdateList()
					+ "|" + (ev.hasReminder() ? ev.getReminderList().get(0).minutes : 0) + "|" + ev.getEventLocation());
		Collections.sort(rows);
		return rows;
	}
}
