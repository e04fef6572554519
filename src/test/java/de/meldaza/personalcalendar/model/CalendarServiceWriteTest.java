/*
 * Checks how CalendarService writes events and tasks. setUp creates a local calendar, builds a
 * service with CalendarServiceReadTest.newService and reads a two-month window. The tests then
 * insert, update, remove and delete CalendarEvents and check the service's day maps and the
 * provider's row counts. No test reads again after a write, so the assertions rely on the service
 * updating its own day maps as it writes. The edit modes used are 0 for one occurrence, 1 for this
 * and the following, -1 for the whole series and 2 for detaching. The edit helper mirrors the main
 * screen: removeCalendarEvent first, then the changes, then updateCalendarEvent.
 */
package de.meldaza.personalcalendar.model;

import static de.meldaza.personalcalendar.TestDevice.at;
import static de.meldaza.personalcalendar.TestDevice.count;
import static de.meldaza.personalcalendar.TestDevice.utcDay;
import static de.meldaza.personalcalendar.model.CalendarServiceReadTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;

import de.meldaza.personalcalendar.TestDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Writing events in the edit modes, and tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarServiceWriteTest {
	@Rule
	public final TestRule mZone = TestDevice.timeZone("Europe/Berlin");

	private Context mContext;
	private int mCalendarId;
	private CalendarService mService;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		// The calendar row is written directly by TestDevice, before the service is initialized
		// and can find it.
		mCalendarId = (int) TestDevice.localCalendar("Mine", Color.RED);
		mService = CalendarServiceReadTest.newService(mContext);
		// Every day the tests look at lies inside this window.
		mService.readCalendar(at(2025, 3, 1, 0, 0), at(2025, 5, 1, 0, 0));
	}

	@Test
	public void eachEditModeChangesTheRightOccurrences() {
		CalendarEvent yoga = newEvent("Yoga", at(2025, 3, 3, 18, 0), at(2025, 3, 3, 19, 0));
		yoga.rrule = "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO";
		// The rule string and the activated flag are both set before the insert.
		yoga.setRuleActivated(true);
		mService.insertCalendarEvent(yoga);
		// The whole series is one Events row; the occurrences are not stored as rows.
		assertEquals(1, count(Events.CONTENT_URI, null));
		assertEquals("[Yoga]", titlesOn(3, 17));

		// 0: this occurrence only, moved to 20:00 (an exception row)
		CalendarEvent occurrence = first(3, 17);
		// Mode 0 writes an exception row. The count below finds it by the master's id and the
		// occurrence's original 18:00 start, not its new 20:00 start.
		edit(occurrence, 0, "Yoga late", at(2025, 3, 17, 20, 0));
		assertEquals("[Yoga late]", titlesOn(3, 17));
		assertEquals(at(2025, 3, 17, 20, 0), first(3, 17).getdtstart());
		assertEquals("[Yoga]", titlesOn(3, 24));
		assertEquals(1, count(Events.CONTENT_URI, Events.ORIGINAL_ID + "=" + yoga.id + " AND " + Events.ORIGINAL_INSTANCE_TIME + "="
				+ at(2025, 3, 17, 18, 0)));

		// 1: this and the following; the editor shows the series start in this mode
		occurrence = first(3, 24);
		// In mode 1 the start passed in is dtstartOriginal, so the new series keeps 18:00. Earlier
		// weeks and the exception row stay untouched.
		edit(occurrence, 1, "Pilates", occurrence.dtstartOriginal);
		assertEquals("[Yoga]", titlesOn(3, 10));
		assertEquals("[Yoga late]", titlesOn(3, 17));
		assertEquals("[Pilates]", titlesOn(3, 24));
		assertEquals("[Pilates]", titlesOn(3, 31));
		assertEquals(at(2025, 3, 31, 18, 0), first(3, 31).getdtstart());

		// -1: the whole (new) series, one hour later
		occurrence = first(4, 7);
		// Mode -1 edits the second series through a later occurrence. Moving that occurrence from
		// 18:00 to 19:00 shifts every occurrence of the series, including its first one, while the
		// first series keeps its exception.
		edit(occurrence, -1, "Pilates+", at(2025, 4, 7, 19, 0));
		assertEquals("[Pilates+]", titlesOn(3, 24));
		assertEquals(at(2025, 3, 24, 19, 0), first(3, 24).getdtstart());
		assertEquals("[Yoga late]", titlesOn(3, 17));

		// delete this occurrence
		mService.deleteCalendarEvent(first(3, 31), 0);
		assertEquals("[]", titlesOn(3, 31));
		assertEquals("[Pilates+]", titlesOn(4, 7));

		// 2: detach, as the main screen does it: delete the occurrence, save it as a new event
		occurrence = first(4, 14);
		// Detaching takes three steps: delete the occurrence in mode 2, reset the id to -1 so
		// insertCalendarEvent creates a new row, and switch the rule off so the new row is a
		// single event.
		mService.deleteCalendarEvent(occurrence, 2);
		occurrence.id = -1;
		occurrence.setRuleActivated(false);
		occurrence.setTitle("Solo");
		mService.insertCalendarEvent(occurrence);
		assertEquals("[Solo]", titlesOn(4, 14));
		assertEquals("[Pilates+]", titlesOn(4, 21));

		// delete this and the following, then the first series as a whole
		mService.deleteCalendarEvent(first(4, 21), 1);
		assertEquals("[]", titlesOn(4, 21));
		assertEquals("[]", titlesOn(4, 28));
		assertEquals("[Pilates+]", titlesOn(4, 7));
		// Mode -1 on the first series' first occurrence removes the whole first series together
		// with its moved exception, while the second series is left.
		mService.deleteCalendarEvent(first(3, 3), -1);
		assertEquals("[]", titlesOn(3, 10));
		assertEquals("[]", titlesOn(3, 17));
		assertEquals("[Pilates+]", titlesOn(3, 24));
		assertTrue(mService.mBroadCastEventChange);
	}

	@Test
	public void anUpdateWritesOnlyWhatIsMarkedModified() {
		CalendarEvent ev = newEvent("Dentist", at(2025, 3, 4, 10, 0), at(2025, 3, 4, 11, 0));
		// A DISPLAY reminder is stored as a row with METHOD_ALERT, as the count below checks.
		ev.addReminder(new Reminder(10, Reminder.DISPLAY));
		ev.setCategory("Work");
		mService.insertCalendarEvent(ev);
		String reminders = Reminders.EVENT_ID + "=" + ev.id;
		assertEquals(1, count(Reminders.CONTENT_URI, reminders + " AND " + Reminders.METHOD + "=" + Reminders.METHOD_ALERT));

		CalendarEvent loaded = first(3, 4);
		// The reminder list is cleared without setting remindersModified, so the stored reminder
		// stays. The category change needs no flag: the old ExtendedProperties value is replaced,
		// not joined by a second one.
		loaded.clearReminderList();
		loaded.setCategory("Home");
		mService.updateCalendarEvent(loaded, -1);
		assertEquals(1, count(Reminders.CONTENT_URI, reminders));
		assertEquals(1, count(ExtendedProperties.CONTENT_URI, ExtendedProperties.VALUE + "='Home'"));
		assertEquals(0, count(ExtendedProperties.CONTENT_URI, ExtendedProperties.VALUE + "='Work'"));

		loaded = first(3, 4);
		loaded.clearReminderList();
		loaded.addReminder(new Reminder(30, Reminder.EMAIL));
		// Once remindersModified is set, the list replaces the stored reminders: one row, 30
		// minutes, METHOD_EMAIL.
		loaded.remindersModified = true;
		mService.updateCalendarEvent(loaded, -1);
		assertEquals(1, count(Reminders.CONTENT_URI, reminders));
		assertEquals(1, count(Reminders.CONTENT_URI, reminders + " AND " + Reminders.MINUTES + "=30 AND " + Reminders.METHOD + "="
				+ Reminders.METHOD_EMAIL));
		// A reminders-only update leaves the category written earlier in place.
		assertEquals("Home", first(3, 4).getCategory());
	}

	@Test
	public void tasksAreReadFinishedAndWrittenBack() {
		// A task kept in the calendar: all-day from UTC midnight to UTC midnight in zone UTC,
		// stored with TASK_PROVIDER_PROPRIETARY.
		CalendarEvent task = newEvent("Buy milk", utcDay(2025, 3, 5), utcDay(2025, 3, 6));
		task.allDay = true;
		task.setEventTimezone("UTC");
		task.isTask = true;
		task.taskProvider = CalendarEvent.TASK_PROVIDER_PROPRIETARY;
		mService.insertCalendarEvent(task);
		ContentValues list = new ContentValues();
		list.put("list_name", "Inbox");
		// A second task goes to the org.dmfs.tasks provider. Its row needs a task list first,
		// whose id comes from the inserted list's URI.
		Uri listUri = mContext.getContentResolver().insert(Uri.parse("content://org.dmfs.tasks/tasklists"), list);
		ContentValues open = new ContentValues();
		open.put("list_id", listUri.getLastPathSegment());
		open.put("title", "Call Bob");
		open.put("dtstart", at(2025, 3, 6, 9, 0));
		open.put("due", at(2025, 3, 6, 10, 0));
		open.put("is_allday", 0);
		open.put("tz", "Europe/Berlin");
		open.put("status", 0);
		mContext.getContentResolver().insert(Uri.parse("content://org.dmfs.tasks/tasks"), open);

		// This service is initialized without a prior clear(), unlike newService.
		CalendarService service = new CalendarService();
		service.initialize(mContext);
		service.readCalendar(at(2025, 3, 1, 0, 0), at(2025, 4, 1, 0, 0));
		// readTasks fills mTaskMap in the background, so await polls until both tasks (one from
		// each store) are in before the exact count is asserted.
		service.readTasks(mContext);
		TestDevice.await(() -> service.mTaskMap.size() >= 2);
		assertEquals(2, service.mTaskMap.size());
		assertEquals("[Buy milk]", titles(service.getEventsForDay(CalendarServiceReadTest.day(2025, 3, 5))));
		assertEquals("[Call Bob]", titles(service.getEventsForDay(CalendarServiceReadTest.day(2025, 3, 6))));
		// The loop walks a copy of the values, so the map can change during updateCalendarEvent
		// without breaking the iteration. Both tasks must start unfinished.
		for (CalendarEvent t : new ArrayList<CalendarEvent>(service.mTaskMap.values())) {
			assertTrue(!t.taskIsFinished());
			t.setTaskFinished(true);
			service.updateCalendarEvent(t, -1);
		}

		// A new service reads synchronously with readTasksSynchron, so no waiting is needed. Both
		// tasks must come back finished from their own stores.
		CalendarService again = new CalendarService();
		again.initialize(mContext);
		again.readTasksSynchron(mContext);
		assertEquals(2, again.mTaskMap.size());
		for (CalendarEvent t : again.mTaskMap.values())
			assertTrue(t.title, t.taskIsFinished());
	}

	/**
	 * Binds the event to the calendar reference of the shared service, with that calendar's owner
	 * as organizer. Start and end are set on the event's own Calendar objects.
	 */
	private CalendarEvent newEvent(String title, long start, long end) {
		CalendarEvent ev = new CalendarEvent();
		ev.setCalendarReference(mService.getCalendarReference(mCalendarId));
		ev.organizer = ev.calendarRef.ownerAccount;
		ev.setTitle(title);
		ev.setEventTimezone("Europe/Berlin");
		ev.getDateStart().setTimeInMillis(start);
		ev.getDateEnd().setTimeInMillis(end);
		return ev;
	}

	/** As the main screen saves an edited occurrence: new title and start, same duration. */
	private void edit(CalendarEvent occurrence, int editMode, String title, long start) {
		// The duration is taken before anything changes, so the end moves with the new start.
		long duration = occurrence.getdtend() - occurrence.getdtstart();
		// The second argument is true for every mode except 0.
		mService.removeCalendarEvent(occurrence, editMode != 0);
		occurrence.setTitle(title);
		occurrence.getDateStart().setTimeInMillis(start);
		occurrence.getDateEnd().setTimeInMillis(start + duration);
		mService.updateCalendarEvent(occurrence, editMode);
	}

	private String titlesOn(int month, int day) {
		return titles(mService.getEventsForDay(CalendarServiceReadTest.day(2025, month, day)));
	}

	/**
	 * Takes the first event of the day's first list; callers use it only on days that have an
	 * event.
	 */
	private CalendarEvent first(int month, int day) {
		return mService.getEventsForDay(CalendarServiceReadTest.day(2025, month, day)).iterator().next().get(0);
	}
}
