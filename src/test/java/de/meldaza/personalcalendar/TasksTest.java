package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendarlib.R;

/**
 * The tasks from the main screen, with tasks of the four task sources (tasks kept in
 * the calendar, Exchange, the personal tasks app, OpenTasks) on the device's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	/**
	 * Milliseconds in 24 hours, 24 × 3600 × 1000, used to step due dates by whole days.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Content URIs of the two task providers that the tests insert into and that row() reads back.
	 */
	private static final Uri OPEN_TASKS = Uri.parse("content://org.dmfs.tasks/tasks");
	private static final Uri PERSONAL_TASKS = Uri.parse("content://de.meldaza.personaltasks.tasks/tasks");

	private Context mContext;
	/**
	 * Captured once per test in setUp, so every date helper in that test counts from the same
	 * today.
	 */
	private Calendar mToday;

	/**
	 * Runs before every test, so each test gets the fresh device and context returned by
	 * TestDevice.setUp.
	 */
	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		TestDevice.notFirstStart();
		mToday = Calendar.getInstance();
	}

	/**
	 * Seeds one open and one finished task in the calendar, one open and one completed task in
	 * OPEN_TASKS, one personal task and one syncTasks task, due one to four days ahead. By default
	 * only the open tasks are listed.
	 */
	@Test
	public void tasksViewListsOpenTasksOfEverySourceFilteredAndSorted() {
		long phone = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		calendarTask(phone, "Pay rent", 3, 0, 0);
		calendarTask(phone, "Old bill", -1, 2, 1);
		String inbox = openTasksList("Inbox");
		// a completed task first: the ones after it must still be read
		openTask(inbox, "Done call", 0, 2, System.currentTimeMillis());
		// Due tomorrow at 10:00, status 0 and no completion time, so it is listed in the default
		// open-only view.
		openTask(inbox, "Call Bob", TestDevice.time(mToday, 10, 0) + DAY, 0, null);
		personalTask("Buy milk", 2, "needsAction");
		exchangeTask("Report", 4, 2);

		PersonalCalendarMain activity = launchIntoTasks();
		assertEquals("[Call Bob, Buy milk, Pay rent, Report]", listed(activity).toString());

		// the setting "show finished tasks" (off by default: open tasks only)
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("taskView_showFinishedTasks", true).commit();
		// Lets the preference change reach the list before the adapter is read.
		TestDevice.idle();
		assertEquals("[Done call, Old bill, Call Bob, Buy milk, Pay rent, Report]", listed(activity).toString());

		shadowOf(activity).clickMenuItem(R.id.menu_task_sort_order);
		// Picks the second entry of the sort-order dialog; in the asserted result only Report
		// changes place, moving to the front.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestDevice.idle();
		assertEquals("[Report, Done call, Old bill, Call Bob, Buy milk, Pay rent]", listed(activity).toString());
	}

	/**
	 * Two OPEN_TASKS lists exist, and the default_tasksCalendar preference decides which source
	 * the new-task editor preselects, as asserted on the spinner.
	 */
	@Test
	public void newTaskIsSavedIntoTheChosenSourceAndListed() {
		TestDevice.localCalendar("Phone", 0xff3f7fbf);
		openTasksList("Inbox");
		String shopping = openTasksList("Shopping");
		openTask(shopping, "Call Bob", TestDevice.time(mToday, 10, 0), 0, null);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("default_tasksCalendar", "OpenTasks (OpenTasks)").commit();
		PersonalCalendarMain activity = launchIntoTasks();
		// a look at a task first, left with back
		ListView list = listView(activity);
		// Opens the first task and leaves it with back. result() hands the viewer's result to the
		// main screen, so the next startedEditor() call sees the editor started by the menu rather
		// than this one.
		list.getChildAt(0).performClick();
		CalendarTaskEdit viewer = startedEditor(activity);
		viewer.onBackPressed();
		TestDevice.result(activity, viewer);

		// into OpenTasks, the chosen task calendar, in the list "Shopping", due in five days
		shadowOf(activity).clickMenuItem(R.id.menu_task_new);
		CalendarTaskEdit editor = startedEditor(activity);
		assertEquals("OpenTasks (OpenTasks)", spinner(editor, R.id.spEventCalendar).getSelectedItem().toString());
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Buy bread");
		select(editor, R.id.spTasklist, "Shopping");
		select(editor, R.id.spEventTaskState, "In process");
		Calendar due = TestDevice.day(5);
		editor.findViewById(R.id.btnEventEndDate).performClick();
		TestDevice.pickDate(due);
		TestDevice.save(activity, editor);
		// Expected stored row: the Shopping list id, status 1 from "In process", is_allday 1, and
		// due equal to the UTC midnight of the picked day.
		assertEquals("Buy bread|" + shopping + "|1|1|" + TestDevice.utcDay(due),
				row(OPEN_TASKS, "title=?", "Buy bread", "title", "list_id", "status", "is_allday", "due"));

		// into the calendar "Phone", with importance and state
		shadowOf(activity).clickMenuItem(R.id.menu_task_new);
		editor = startedEditor(activity);
		select(editor, R.id.spEventCalendar, "Phone");
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Water plants");
		select(editor, R.id.spEventTaskState, "In progress");
		select(editor, R.id.spImportance, "High");
		TestDevice.save(activity, editor);
		// A task kept in the calendar stores its state and importance as extended properties of
		// its event: "In progress" as pcal:taskState 1 and "High" as pcal:taskPrio 2.
		String id = row(CalendarContract.Events.CONTENT_URI, "title=?", "Water plants", "_id");
		assertEquals("1", row(CalendarContract.ExtendedProperties.CONTENT_URI, "event_id=? AND name='pcal:taskState'", id, "value"));
		assertEquals("2", row(CalendarContract.ExtendedProperties.CONTENT_URI, "event_id=? AND name='pcal:taskPrio'", id, "value"));

		// All three tasks are listed together, from both sources.
		assertEquals("[Call Bob, Water plants, Buy bread]", listed(activity).toString());
	}

	@Test
	public void taskIsEditedAndMarkedFinishedFromTheList() {
		long phone = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		long rent = calendarTask(phone, "Pay rent", 3, 0, 1);
		long bob = TestDevice.time(mToday, 10, 0) + DAY;
		openTask(openTasksList("Inbox"), "Call Bob", bob, 0, null, bob);
		personalTask("Buy milk", 2, "needsAction");
		exchangeTask("Report", 4, 1);
		PersonalCalendarMain activity = launchIntoTasks();
		ListView list = listView(activity);

		// Row 0 is Call Bob, due tomorrow and so the first of the four tasks in the default order.
		list.getChildAt(0).performClick();
		CalendarTaskEdit editor = startedEditor(activity);
		EditText title = (EditText) editor.findViewById(R.id.etEventTitle);
		assertEquals("Call Bob", title.getText().toString());
		title.setText("Call Bob back");
		TestDevice.save(activity, editor);
		// _id=1 selects Call Bob, the only task inserted into OPEN_TASKS in this test.
		assertEquals("Call Bob back", row(OPEN_TASKS, "_id=1", null, "title"));

		// Ticks all four rows one at a time, idling after each tick so its write is done before
		// the next click.
		for (int i = 0; i < 4; i++) {
			list.getChildAt(i).findViewById(R.id.cbTaskFinished).performClick();
			TestDevice.idle();
		}
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i);
			rows.add(((TextView) view.findViewById(R.id.tvTitle)).getText() + ": " + ((TextView) view.findViewById(R.id.tvTimeAndLocation)).getText()
					+ (((CheckBox) view.findViewById(R.id.cbTaskFinished)).isChecked() ? " [x]" : " [ ]"));
		}
		// The state text depends on the source: the OPEN_TASKS and personal tasks show
		// "Completed", while the calendar task and the syncTasks task show "Finished".
		assertEquals("[Call Bob back: Completed [x], Buy milk: Completed [x], Pay rent: Finished [x], Report: Finished [x]]", rows.toString());
		// The three stored forms of finished: status 2 in OPEN_TASKS, the string "completed" for
		// personal tasks, and pcal:taskState "2" on the calendar event.
		assertEquals("2", row(OPEN_TASKS, "_id=1", null, "status"));
		assertEquals("completed", row(PERSONAL_TASKS, "title=?", "Buy milk", "status"));
		assertEquals("2", row(CalendarContract.ExtendedProperties.CONTENT_URI, "event_id=? AND name='pcal:taskState'", String.valueOf(rent), "value"));
	}

	/**
	 * Ticks the first task, then redraws the list by sorting it again. Afterwards only that task
	 * may be completed in the provider.
	 */
	@Test
	public void aTickChangesThatTaskAloneAlsoWhenTheListIsDrawnAgain() {
		personalTask("Buy stamps", 1, "needsAction");
		personalTask("Pay bill", 2, "needsAction");
		personalTask("Renew passport", 3, "needsAction");
		PersonalCalendarMain activity = launchIntoTasks();

		// Row 0 is Buy stamps, whose due date (one day ahead) is the earliest of the three.
		listView(activity).getChildAt(0).findViewById(R.id.cbTaskFinished).performClick();
		TestDevice.idle();
		shadowOf(activity).clickMenuItem(R.id.menu_task_sort_order);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestDevice.idle();

		assertEquals("completed|needsAction|needsAction", row(PERSONAL_TASKS, "title='Buy stamps'", null, "status") + "|"
				+ row(PERSONAL_TASKS, "title='Pay bill'", null, "status") + "|" + row(PERSONAL_TASKS, "title='Renew passport'", null, "status"));
	}

	@Test
	public void aTickWestOfUtcKeepsThePersonalTasksDueDay() {
		// a device in new york: utc midnight of the due day is the evening before there
		TimeZone host = TimeZone.getDefault();
		// Changes the JVM default time zone for this test only; finally restores it so that later
		// tests are not shifted.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			personalTask("Buy milk", 2, "needsAction");
			// The due string is read before launch, so the assertion shows that ticking leaves it
			// unchanged.
			String due = row(PERSONAL_TASKS, "title='Buy milk'", null, "due");
			PersonalCalendarMain activity = launchIntoTasks();
			listView(activity).getChildAt(0).findViewById(R.id.cbTaskFinished).performClick();
			TestDevice.idle();
			assertEquals("completed|" + due, row(PERSONAL_TASKS, "title='Buy milk'", null, "status", "due"));
		} finally {
			TimeZone.setDefault(host);
		}
	}

	@Test
	public void newPersonalTasksAreEditedAndTickedOneByOne() {
		personalTask("Buy milk", 2, "needsAction");
		// With this preference, the new tasks end up in PERSONAL_TASKS, as the row() checks below
		// show.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("default_tasksCalendar", "Google Tasks (Google Tasks)").commit();
		PersonalCalendarMain activity = launchIntoTasks();
		for (String title : new String[] { "Pay bill", "Post letter" }) {
			shadowOf(activity).clickMenuItem(R.id.menu_task_new);
			CalendarTaskEdit editor = startedEditor(activity);
			((EditText) editor.findViewById(R.id.etEventTitle)).setText(title);
			TestDevice.save(activity, editor);
		}
		// The row is found by the adapter index of its title. This matches the child index while
		// the list is shown from its top.
		listView(activity).getChildAt(listed(activity).indexOf("Post letter")).performClick();
		CalendarTaskEdit editor = startedEditor(activity);
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Post letter today");
		TestDevice.save(activity, editor);
		// Editing Post letter must leave the other new task, Pay bill, with its own title.
		assertEquals("Pay bill", row(PERSONAL_TASKS, "title='Pay bill'", null, "title"));

		// a new start reads them again
		activity = launchIntoTasks();
		// The second launch reads the tasks back from the provider, so this tick acts on the
		// reloaded Pay bill row.
		listView(activity).getChildAt(listed(activity).indexOf("Pay bill")).findViewById(R.id.cbTaskFinished).performClick();
		TestDevice.idle();
		assertEquals("completed|needsAction", row(PERSONAL_TASKS, "title='Pay bill'", null, "status") + "|"
				+ row(PERSONAL_TASKS, "title='Post letter today'", null, "status"));
	}

	@Test
	public void tasksAreDrawnOnTheirDaysInTheMonthAndLeftOutOfTheAgenda() {
		long phone = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		TestDevice.event(phone, "Dentist", TestDevice.time(mToday, 10, 0), TestDevice.time(mToday, 11, 0), false, null);
		long bob = TestDevice.time(mToday, 15, 0) + DAY;
		// Start and due are both tomorrow at 15:00. Old bill has state 2, and neither it nor any
		// task appears in the agenda below.
		openTask(openTasksList("Inbox"), "Bob call", bob, 0, null, bob);
		calendarTask(phone, "Rent", 2, 0, 1);
		calendarTask(phone, "Old bill", 3, 2, 1);
		PersonalCalendarMain activity = launch();

		assertEquals("{Bob call=" + day(1) + ", Rent=" + day(2) + "}", monthTexts(activity, "Bob call", "Rent", "Old bill").toString());

		shadowOf(activity).clickMenuItem(R.id.menu_agenda);
		TestDevice.idle();
		ListView agenda = (ListView) activity.findViewById(R.id.agendaView).findViewById(R.id.lvEvents);
		List<String> titles = new ArrayList<String>();
		// Null items in the agenda adapter are skipped; only event titles are compared.
		for (int i = 0; i < agenda.getAdapter().getCount(); i++)
			if (agenda.getAdapter().getItem(i) != null)
				titles.add(((CalendarEvent) agenda.getAdapter().getItem(i)).getTitle());
		assertEquals("[Dentist]", titles.toString());
	}

	@Test
	public void savingATaskOrAnEventKeepsTheItemsOfOtherSourcesWithTheSameId() {
		long phone = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		// Pins the event's id to 1, the id this test is about, before the task is added.
		assertEquals(1, TestDevice.event(phone, "Dentist", TestDevice.time(mToday, 10, 0), TestDevice.time(mToday, 11, 0), false, null));
		long bob = TestDevice.time(mToday, 15, 0) + DAY;
		openTask(openTasksList("Inbox"), "Bob call", bob, 0, null, bob);
		PersonalCalendarMain activity = launchIntoTasks();
		listView(activity).getChildAt(0).performClick();
		// Opens Bob call and saves it without changes; the month view must still show both items
		// afterwards.
		TestDevice.save(activity, startedEditor(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_month);
		TestDevice.idle();
		assertEquals("{Bob call=" + day(1) + ", Dentist=" + day(0) + "}", monthTexts(activity, "Bob call", "Dentist").toString());

		// Takes the first of today's events from the app's calendarService, which is Dentist, and
		// saves it unchanged through the event editor.
		CalendarEvent dentist = CalendarView.getEventsForDay(CalendarView.getToday(), PersonalCalendarMain.calendarService, false, false).firstEntry().getValue();
		CalendarView.editEvent(dentist, activity, -1);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		TestDevice.save(activity, Robolectric.buildActivity(CalendarEventEdit.class, intent).setup().get());
		assertEquals("{Bob call=" + day(1) + ", Dentist=" + day(0) + "}", monthTexts(activity, "Bob call", "Dentist").toString());
	}

	@Test
	public void newTaskWithoutATaskCalendarShowsTheHint() {
		PersonalCalendarMain activity = launchIntoTasks();
		shadowOf(activity).clickMenuItem(R.id.menu_task_new);
		TestDevice.idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage);
		assertEquals(activity.getString(R.string.noCalendarForTasks), message.getText().toString());
	}

	/** Starts the app from the launcher and lets its background read of the tasks finish. */
	private static PersonalCalendarMain launch() {
		PersonalCalendarMain activity = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Joins each live thread named readTasks, then idles the looper so work posted by that
		// thread runs. A thread started after this snapshot would not be waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("readTasks")) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		TestDevice.idle();
		return activity;
	}

	/** Starts the app and opens its tasks view. */
	private static PersonalCalendarMain launchIntoTasks() {
		PersonalCalendarMain activity = launch();
		// Switches to the tasks view and idles so that it is filled before any test reads it.
		shadowOf(activity).clickMenuItem(R.id.menu_tasks);
		TestDevice.idle();
		return activity;
	}

	/** The task editor the main screen started last, shown. */
	private static CalendarTaskEdit startedEditor(PersonalCalendarMain activity) {
		// getNextStartedActivityForResult removes the intent it returns, so each call needs a new
		// start of an editor.
		return Robolectric.buildActivity(CalendarTaskEdit.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
	}

	private static ListView listView(PersonalCalendarMain activity) {
		// lvEvents is looked up inside tasksView, because the agenda view also has a list with
		// that id.
		return (ListView) activity.findViewById(R.id.tasksView).findViewById(R.id.lvEvents);
	}

	/**
	 * Reads every adapter item, not just the visible children, and returns their titles in list
	 * order.
	 */
	private static List<String> listed(PersonalCalendarMain activity) {
		ListView list = listView(activity);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((CalendarEvent) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private static Spinner spinner(CalendarTaskEdit editor, int id) {
		return (Spinner) editor.findViewById(id);
	}

	/**
	 * Selects the last item whose text matches. If nothing matches, the selection stays as it was
	 * and the assertion fails.
	 */
	private static void select(CalendarTaskEdit editor, int id, String text) {
		Spinner spinner = spinner(editor, id);
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (spinner.getAdapter().getItem(i).toString().equals(text))
				spinner.setSelection(i);
		TestDevice.idle();
		assertEquals(text, spinner.getSelectedItem().toString());
	}

	/**
	 * The month view drawn: of the given titles those drawn, with the date of the cell each is
	 * drawn in (a tap at the text's place selects that cell).
	 */
	private static Map<String, String> monthTexts(PersonalCalendarMain activity, final String... titles) {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipperMonth);
		final MonthView month = (MonthView) flipper.getCurrentView().findViewWithTag("MonthView");
		final Map<String, String> texts = new TreeMap<String, String>();
		month.draw(new Canvas(Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				for (String title : titles) {
					if (text.contains(title)) {
						month.setTouchPosition((int) x + 1, (int) y - 1);
						Calendar day = CalendarView.getSelectedDate();
						texts.put(title, day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH));
					}
				}
			}
		});
		return texts;
	}

	/**
	 * Formats the date as year-month-day without zero padding; MONTH counts from 0, so index 2 is
	 * written as 3.
	 */
	private String day(int offset) {
		Calendar day = TestDevice.day(offset);
		return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The UTC midnight of today plus whole days; for example, offset 3 adds 3 × 86400000. DAY is a
	 * long, so the product is computed in long.
	 */
	private long utcDay(int offset) {
		return TestDevice.utcDay(mToday) + offset * DAY;
	}

	/** Columns of the first matching row, joined by "|". */
	private String row(Uri uri, String selection, String arg, String... columns) {
		Cursor c = mContext.getContentResolver().query(uri, columns, selection, arg == null ? null : new String[] { arg }, null);
		try {
			assertTrue(uri + " " + selection + " " + arg, c.moveToFirst());
			StringBuilder values = new StringBuilder();
			for (int i = 0; i < columns.length; i++)
				values.append(i > 0 ? "|" : "").append(c.getString(i));
			return values.toString();
		} finally {
			c.close();
		}
	}

	/** A task kept in the calendar: an all-day event with the task properties. */
	private long calendarTask(long calendarId, String title, int dayOffset, int state, int prio) {
		long id = TestDevice.event(calendarId, title, utcDay(dayOffset), utcDay(dayOffset + 1), true, null);
		TestDevice.property(id, "pcal:taskState", String.valueOf(state));
		TestDevice.property(id, "pcal:taskPrio", String.valueOf(prio));
		return id;
	}

	private String openTasksList(String name) {
		ContentValues values = new ContentValues();
		values.put("list_name", name);
		// The new list's id is the last segment of the URI returned by the insert.
		return mContext.getContentResolver().insert(Uri.parse("content://org.dmfs.tasks/tasklists"), values).getLastPathSegment();
	}

	private void openTask(String listId, String title, long due, int status, Long completed) {
		// A start of 0 means the task gets no dtstart.
		openTask(listId, title, due, status, completed, 0);
	}

	/** An OpenTasks task as the app stores it: times and the completion time in millis, 0 for none. */
	private void openTask(String listId, String title, long due, int status, Long completed, long start) {
		ContentValues values = new ContentValues();
		values.put("list_id", listId);
		values.put("title", title);
		values.put("status", status);
		// A due or start of 0 is left out of the row. completed is always put, so null stores an
		// empty completion time.
		if (due != 0)
			values.put("due", due);
		if (start != 0)
			values.put("dtstart", start);
		values.put("completed", completed);
		mContext.getContentResolver().insert(OPEN_TASKS, values);
	}

	private void personalTask(String title, int dayOffset, String status) {
		ContentValues list = new ContentValues();
		list.put("sync_id", "L1");
		list.put("title", "My tasks");
		// Each call inserts the list row L1 again before adding its task.
		mContext.getContentResolver().insert(Uri.parse("content://de.meldaza.personaltasks.tasklists/tasklists"), list);
		Calendar due = TestDevice.day(dayOffset);
		ContentValues values = new ContentValues();
		// The task's sync_id comes from the title's hash, so two tasks with the same title get the
		// same sync_id.
		values.put("sync_id", "T" + title.hashCode());
		values.put("tasklist", "L1");
		values.put("title", title);
		// The due date is the local calendar day, written as an ISO text at 00:00 UTC.
		values.put("due", String.format("%04d-%02d-%02dT00:00:00.000Z", due.get(Calendar.YEAR), due.get(Calendar.MONTH) + 1, due.get(Calendar.DAY_OF_MONTH)));
		values.put("status", status);
		mContext.getContentResolver().insert(PERSONAL_TASKS, values);
	}

	/** An Exchange task of account 7 in the group "Work", due on an all-day date. */
	private void exchangeTask(String title, int dayOffset, int importance) {
		ContentValues group = new ContentValues();
		group.put("_accountId", 7);
		group.put("groupName", "Work");
		// Each call adds its own group for account 7, and the task refers to it through the id
		// taken from the returned URI.
		Uri groupUri = mContext.getContentResolver().insert(Uri.parse("content://com.android.calendar/taskGroup"), group);
		ContentValues values = new ContentValues();
		values.put("accountKey", 7);
		values.put("groupId", groupUri.getLastPathSegment());
		values.put("subject", title);
		// due_date is the UTC midnight of the due day, in milliseconds.
		values.put("due_date", utcDay(dayOffset));
		values.put("importance", importance);
		mContext.getContentResolver().insert(Uri.parse("content://com.android.calendar/syncTasks"), values);
	}
}
