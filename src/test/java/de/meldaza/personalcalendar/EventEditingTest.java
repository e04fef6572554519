/*
 * Robolectric tests that drive the calendar app the way a person does: each test launches the main
 * activity, taps or opens events in the day view, fills the editor and the screens it starts for
 * result, and then checks the rows the calendar provider holds or the pixels drawn on screen.
 * Every launch replaces mMain, and the helpers below always act on that current main activity, so
 * a test has to launch before it calls any of them. The editor and its child screens are built
 * from the next intent that was started for result, which means each editor() or started() call
 * uses up one start, in the order the clicks made them. mTouchTime only grows, so every synthetic
 * tap comes later than the one before it. mPhone and mWork hold the ids of the two calendars that
 * setUp creates before each test.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.ContactsAutoComplete;
import de.meldaza.personalcalendar.utils.StickerAdapter;
import de.meldaza.personalcalendar.utils.TimeSelector;
import de.meldaza.personalcalendar.utils.TimeSelectorDialog;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendarlib.R;

/**
 * Events created, edited, repeated, deleted, copied and started by other apps, from the
 * main screen through the editor and back, as a person does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class EventEditingTest {
	/**
	 * The two calendar colours have hues far more than 12 degrees apart, so pixels() can count the
	 * drawing of each calendar's events on its own.
	 */
	private static final int PHONE = 0xff8e24aa;
	private static final int WORK = 0xff2e7d32;
	/**
	 * Milliseconds in a day; an all-day event's stored end is the UTC start of the day after its
	 * last day, so a holiday that ends on day(2) is expected at utcDay(day(2)) + DAY.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1 because Calendar.SUNDAY is 1, so Monday (2) gives "MO";
	 * the same codes also build the rule checkbox ids, such as "cbRuleMo".
	 */
	private static final String[] WEEKDAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
	/**
	 * Every test runs under this zone, and the expected hours and minutes below are wall-clock
	 * times in it.
	 */
	@Rule
	public final TestRule mZone = TestDevice.timeZone("Europe/Berlin");

	/**
	 * Calendar ids from setUp, which the CALENDAR_ID column of saved rows is compared against.
	 */
	private long mPhone;
	private long mWork;
	/**
	 * Reassigned by launch(); menu clicks, started-activity lookups and content queries all go
	 * through whichever activity was launched last.
	 */
	private PersonalCalendarMain mMain;
	/**
	 * Event time of the last synthetic tap; touch() adds 1000 ms before a first tap so it is not
	 * taken as the second tap of an earlier pair, and 200 ms before a second tap, which lies
	 * within the platform's double-tap timeout.
	 */
	private long mTouchTime = SystemClock.uptimeMillis();

	@Before
	public void setUp() {
		TestDevice.setUp();
		// Phone is created first; the Holiday event saved without a chosen calendar is later
		// expected in mPhone.
		mPhone = TestDevice.localCalendar("Phone", PHONE);
		mWork = TestDevice.localCalendar("Work", WORK);
		TestDevice.notFirstStart();
	}

	@Test
	public void newEventIsSavedFromTheChosenDayAndDrawnInMonthWeekAndDay() {
		launch(TestDevice.launcherIntent());
		Calendar tomorrow = TestDevice.day(1);
		goTo(tomorrow);
		// The week mode is chosen before tapping, because doubleTap() searches seven columns only
		// in that mode.
		shadowOf(mMain).clickMenuItem(R.id.menu_week);
		// The screen is drawn before any tap, since view() and the tap coordinates need a laid-out
		// day view.
		TestDevice.drawnTwice(mMain);
		// A double tap on tomorrow's column at the 10 o'clock row opens a new event that starts at
		// 10:00, as the next assertion checks.
		doubleTap(view(), tomorrow, 10);
		CalendarEventEdit editor = editor();
		assertEquals(TestDevice.time(tomorrow, 10, 0), editor.mCalStartDate.getTimeInMillis());

		Calendar day = TestDevice.day(2);
		text(editor, R.id.etEventTitle, "Dentist");
		text(editor, R.id.etEventLocation, "Main Street 1");
		text(editor, R.id.etEventDescription, "Bring the card");
		// Start date and time are set before the end, so the end is never picked before the new
		// start.
		pickDate(editor, R.id.btnEventStartDate, day);
		pickTime(editor, R.id.btnEventStartTime, 9, 30);
		pickDate(editor, R.id.btnEventEndDate, day);
		pickTime(editor, R.id.btnEventEndTime, 11, 15);
		select(editor, R.id.spEventCalendar, "Work");
		select(editor, R.id.spAvailability, "Free");
		select(editor, R.id.spPrivacy, "Private");
		TestDevice.save(mMain, editor);
		// row() also asserts that exactly one event has this title.
		ContentValues row = row(Events.TITLE + "='Dentist'");
		assertEquals(TestDevice.time(day, 9, 30), (long) row.getAsLong(Events.DTSTART));
		assertEquals(TestDevice.time(day, 11, 15), (long) row.getAsLong(Events.DTEND));
		assertEquals(mWork, (long) row.getAsLong(Events.CALENDAR_ID));
		assertEquals("Main Street 1", row.getAsString(Events.EVENT_LOCATION));
		assertEquals("Bring the card", row.getAsString(Events.DESCRIPTION));
		assertEquals(Events.AVAILABILITY_FREE, (int) row.getAsInteger(Events.AVAILABILITY));
		assertEquals(Events.ACCESS_PRIVATE, (int) row.getAsInteger(Events.ACCESS_LEVEL));

		// all day, from tomorrow to the day after
		TestDevice.drawnTwice(mMain);
		doubleTap(view(), tomorrow, 14);
		editor = editor();
		text(editor, R.id.etEventTitle, "Holiday");
		// All-day is ticked without choosing a calendar, so the default calendar, Phone, is
		// expected below.
		editor.findViewById(R.id.cbEventAllDay).performClick();
		pickDate(editor, R.id.btnEventEndDate, day);
		TestDevice.save(mMain, editor);
		row = row(Events.TITLE + "='Holiday'");
		assertEquals(1, (int) row.getAsInteger(Events.ALL_DAY));
		// All-day events are stored at UTC midnights with an exclusive end: from tomorrow to
		// day(2) gives DTSTART utcDay(tomorrow) and DTEND utcDay(day(2)) + DAY.
		assertEquals(TestDevice.utcDay(tomorrow), (long) row.getAsLong(Events.DTSTART));
		assertEquals(TestDevice.utcDay(day) + DAY, (long) row.getAsLong(Events.DTEND));
		assertEquals(mPhone, (long) row.getAsLong(Events.CALENDAR_ID));

		goTo(day);
		// On day(2) both events must show in month, week and day mode; more than 20 pixels of each
		// calendar's hue counts as drawn.
		for (int view : new int[] { R.id.menu_month, R.id.menu_week, R.id.menu_day }) {
			shadowOf(mMain).clickMenuItem(view);
			Bitmap screen = TestDevice.drawnTwice(mMain);
			assertTrue("Dentist drawn", pixels(screen, WORK) > 20);
			assertTrue("Holiday drawn", pixels(screen, PHONE) > 20);
		}
	}

	@Test
	public void editedValuesComeBackWhenTheEventIsOpenedAgain() throws Exception {
		Calendar day = TestDevice.day(1);
		long id = TestDevice.event(mPhone, "Dentist", TestDevice.time(day, 10, 0), TestDevice.time(day, 11, 0), false, null);
		// A 180-minute reminder that the reminders screen must keep next to the two it adds.
		TestDevice.remind(id, 180);
		// Only Ann's name and address contain "an", so the guest field's popup is expected to
		// offer exactly one contact.
		TestDevice.contactEmail("Ann Smith", "ann@example.com");
		TestDevice.contactEmail("Bob Stone", "bob@example.com");
		launch(TestDevice.launcherIntent());
		goTo(day);
		shadowOf(mMain).clickMenuItem(R.id.menu_week);
		TestDevice.drawnTwice(mMain);
		openEvent(view(), "Dentist");
		CalendarEventEdit editor = editor();
		assertEquals("Dentist", text(editor, R.id.etEventTitle));
		assertEquals("10:00", text(editor, R.id.btnEventStartTime));

		text(editor, R.id.etEventTitle, "Dentist Dr. Who");
		pickTime(editor, R.id.btnEventStartTime, 14, 0);
		editor.findViewById(R.id.btnEventColor).performClick();
		// Checks that the colour button started ColorEditActivity and builds that screen from the
		// started intent.
		ColorEditActivity color = started(editor, ColorEditActivity.class);
		// Red 0, green 128, blue 255 makes the opaque colour 0xff0080ff that the reopened editor
		// must show.
		text(color, R.id.tvColorRed, "0");
		text(color, R.id.tvColorGreen, "128");
		text(color, R.id.tvColorBlue, "255");
		color.findViewById(R.id.cbColorIndividual).performClick();
		color.findViewById(R.id.btnColorSave).performClick();
		// The reopened editor shows this colour, so the colour screen's result has to reach the
		// editor through this call.
		TestDevice.result(editor, color);
		// a new category from the category dialog
		editor.findViewById(R.id.btnEventCategory).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
		Dialog category = ShadowDialog.getLatestDialog();
		((TextView) category.findViewById(R.id.etCategoryName)).setText("Health");
		category.findViewById(R.id.btnCategorySave).performClick();
		editor.findViewById(R.id.btnSticker).performClick();
		((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1)).performItemClick(null, 5, 5);
		// reminders: next to its own (3 hours) two are added, one removed, the other set to an hour
		editor.findViewById(R.id.btnEventReminders).performClick();
		RemindersEditActivity reminders = started(editor, RemindersEditActivity.class);
		reminders.findViewById(R.id.btnRemindersAdd).performClick();
		reminders.findViewById(R.id.btnRemindersAdd).performClick();
		// The main looper is advanced 200 ms so that work posted with a delay has run before the
		// reminder rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ViewGroup rows = (ViewGroup) reminders.findViewById(R.id.reminderLayoutContainer);
		// Rows are the stored 180 minutes (index 0) and the two added ones; removing index 1 moves
		// the last added row to index 1, which then gets "1 hour", leaving 180 and 60 minutes.
		rows.getChildAt(1).findViewById(R.id.btnReminderRemove).performClick();
		select(rows.getChildAt(1), R.id.spReminderTime, "1 hour");
		reminders.findViewById(R.id.btnRemindersFinish).performClick();
		TestDevice.result(editor, reminders);
		// weekly on its own and a second weekday, five times
		editor.findViewById(R.id.btnEventRule).performClick();
		RuleEditActivity rule = started(editor, RuleEditActivity.class);
		select(rule, R.id.spRuleFrequence, "Weekly");
		Calendar other = TestDevice.day(3);
		// day(3) is the second weekday of the weekly rule, next to the event's own weekday.
		String weekday = WEEKDAYS[other.get(Calendar.DAY_OF_WEEK) - 1];
		// Builds the checkbox id name from the code, for example "TH" gives "cbRuleTh", and clicks
		// that box.
		rule.findViewById(rule.getResources().getIdentifier("cbRule" + weekday.charAt(0) + weekday.substring(1).toLowerCase(), "id",
				rule.getPackageName())).performClick();
		rule.findViewById(R.id.rbRuleCount).performClick();
		text(rule, R.id.etRuleCount, "5");
		rule.findViewById(R.id.btnRuleSave).performClick();
		TestDevice.result(editor, rule);
		// a guest: the field offers the contact that matches
		((TabHost) editor.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		ContactsAutoComplete guests = (ContactsAutoComplete) editor.findViewById(R.id.etGuests);
		guests.requestFocus();
		guests.setText("an");
		// Contact filtering runs on a worker thread, so the loop sleeps in real time and idles the
		// looper, giving the popup up to 100 rounds of 20 ms, about two seconds, to appear.
		for (int i = 0; i < 100 && !guests.isPopupShowing(); i++) {
			Thread.sleep(20);
			TestDevice.idle();
		}
		ListView offered = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		assertEquals(1, offered.getAdapter().getCount());
		View ann = offered.getAdapter().getView(0, null, offered);
		assertEquals("ann@example.com", text(ann.findViewById(R.id.contact_email)));
		// Choosing the offered row adds Ann as a guest, which is checked below by both e-mail and
		// name.
		offered.performItemClick(ann, 0, offered.getAdapter().getItemId(0));
		TestDevice.save(mMain, editor);

		String days = WEEKDAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
		// BYDAY lists the two days in Calendar order, Sunday first: a Tuesday event with a
		// Thursday added gives "TU,TH", and a Saturday event with a Monday gives "MO,SA".
		days = (day.get(Calendar.DAY_OF_WEEK) < other.get(Calendar.DAY_OF_WEEK)) ? days + "," + weekday : weekday + "," + days;
		assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=" + days + ";COUNT=5", row(Events._ID + "=" + id).getAsString(Events.RRULE));
		// Exactly the 180- and 60-minute reminders remain for the event.
		assertEquals(2, TestDevice.count(Reminders.CONTENT_URI, Reminders.EVENT_ID + "=" + id + " AND " + Reminders.MINUTES + " IN (180, 60)"));
		assertEquals(1, TestDevice.count(Attendees.CONTENT_URI,
				Attendees.ATTENDEE_EMAIL + "='ann@example.com' AND " + Attendees.ATTENDEE_NAME + "='Ann Smith'"));
		// The new category is expected as the value of an extended property.
		assertEquals(1, TestDevice.count(ExtendedProperties.CONTENT_URI, ExtendedProperties.VALUE + "='Health'"));

		// opened again, all of the series
		TestDevice.drawnTwice(mMain);
		openEvent(view(), "Dentist Dr. Who");
		// Item 2 of the edit mode dialog edits the whole series.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestDevice.idle();
		editor = editor();
		assertEquals("Dentist Dr. Who", text(editor, R.id.etEventTitle));
		assertEquals("14:00", text(editor, R.id.btnEventStartTime));
		assertEquals(0xff0080ff, ((ColorDrawable) editor.findViewById(R.id.viewEventColor).getBackground()).getColor());
		assertEquals("Health", text(editor, R.id.btnEventCategory));
		assertEquals(StickerAdapter.mStickerIds[5], shadowOf(((ImageButton) editor.findViewById(R.id.btnSticker)).getDrawable()).getCreatedFromResId());
		assertEquals("2 reminders", text(editor, R.id.btnEventReminders));
		assertEquals("Weekly", text(editor, R.id.btnEventRule));
		assertTrue(shows(editor.findViewById(R.id.attendeeList), "ann@example.com"));
		// the rule comes back too; now monthly on the second Tuesday until a date
		editor.findViewById(R.id.btnEventRule).performClick();
		rule = started(editor, RuleEditActivity.class);
		// The count of the weekly rule is shown again when the rule screen reopens.
		assertEquals("5", text(rule, R.id.etRuleCount));
		select(rule, R.id.spRuleFrequence, "Monthly");
		rule.findViewById(R.id.rbByDay).performClick();
		// spinner1 picks the ordinal and spinner2 the weekday, which together give BYDAY=2TU.
		select(rule, R.id.spinner1, "second");
		select(rule, R.id.spinner2, "Tuesday");
		rule.findViewById(R.id.rbRuleEndDate).performClick();
		Calendar until = TestDevice.day(90);
		pickDate(rule, R.id.btnRuleEndDate, until);
		rule.findViewById(R.id.btnRuleSave).performClick();
		TestDevice.result(editor, rule);
		TestDevice.save(mMain, editor);
		// UNTIL is expected as the end date's yyyyMMdd form, with no time part.
		assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU;UNTIL=" + new SimpleDateFormat("yyyyMMdd").format(until.getTime()),
				row(Events._ID + "=" + id).getAsString(Events.RRULE));
	}

	@Test
	public void storedRuleAndRemindersComeBackUnchanged() {
		Calendar friday = TestDevice.day(40);
		// Day 40 is moved to the last Friday of its month: DAY_OF_WEEK_IN_MONTH -1 counts from the
		// month's end.
		friday.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		friday.set(Calendar.DAY_OF_WEEK_IN_MONTH, -1);
		// The event starts on that last Friday and repeats monthly on the last Friday, three
		// times.
		long id = TestDevice.event(mPhone, "Club", TestDevice.time(friday, 19, 0), 0, false, "FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;COUNT=3");
		TestDevice.remind(id, 45);
		TestDevice.remind(id, 90);
		launch(TestDevice.launcherIntent());
		openOnDay(friday, "Club", 2);
		CalendarEventEdit editor = editor();
		// the last friday stays the last one
		editor.findViewById(R.id.btnEventRule).performClick();
		RuleEditActivity rule = started(editor, RuleEditActivity.class);
		// The ordinal spinner is expected at position 4 for the stored prefix -1 of BYDAY=-1FR.
		assertEquals(4, ((Spinner) rule.findViewById(R.id.spinner1)).getSelectedItemPosition());
		rule.findViewById(R.id.btnRuleSave).performClick();
		TestDevice.result(editor, rule);
		// two reminders not in the list of times
		editor.findViewById(R.id.btnEventReminders).performClick();
		RemindersEditActivity reminders = started(editor, RemindersEditActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		reminders.findViewById(R.id.btnRemindersFinish).performClick();
		TestDevice.result(editor, reminders);
		TestDevice.save(mMain, editor);
		assertEquals("FREQ=MONTHLY;INTERVAL=1;BYDAY=-1FR;COUNT=3", row(Events.TITLE + "='Club'").getAsString(Events.RRULE));
		// Reminders of 45 and 90 minutes each stay as one row after the reminders screen is opened
		// and finished unchanged.
		assertEquals(1, TestDevice.count(Reminders.CONTENT_URI, Reminders.MINUTES + "=45"));
		assertEquals(1, TestDevice.count(Reminders.CONTENT_URI, Reminders.MINUTES + "=90"));
		// switched off, the rule comes back off and is not stored
		openOnDay(friday, "Club", 2);
		editor = editor();
		editor.findViewById(R.id.btnEventRule).performClick();
		rule = started(editor, RuleEditActivity.class);
		// The toggle turns off the rule, which is already on from the stored rule.
		rule.findViewById(R.id.tbRuleActivate).performClick();
		rule.findViewById(R.id.btnRuleSave).performClick();
		TestDevice.result(editor, rule);
		editor.findViewById(R.id.btnEventRule).performClick();
		rule = started(editor, RuleEditActivity.class);
		// Reopened, the rule screen still shows the rule off, and saving then stores no RRULE.
		assertFalse(((ToggleButton) rule.findViewById(R.id.tbRuleActivate)).isChecked());
		rule.findViewById(R.id.btnRuleSave).performClick();
		TestDevice.result(editor, rule);
		TestDevice.save(mMain, editor);
		assertNull(row(Events.TITLE + "='Club'").getAsString(Events.RRULE));
	}

	@Test
	public void turnedEditorKeepsTheEndOfAnAllDayEvent() {
		Calendar d1 = TestDevice.day(1);
		// An all-day event over three days, from d1 through d1 + 2, with the exclusive end at
		// utcDay(d1) + 3 * DAY.
		long id = TestDevice.event(mPhone, "Holiday", TestDevice.utcDay(d1), TestDevice.utcDay(d1) + 3 * DAY, true, null);
		launch(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, id)));
		// The main activity was opened with a view intent and started the editor; that intent is
		// taken here and built into a controller that recreate() can work on.
		ActivityController<CalendarEventEdit> turned = Robolectric.buildActivity(CalendarEventEdit.class,
				shadowOf(mMain).getNextStartedActivityForResult().intent).setup();
		String end = text(turned.get(), R.id.btnEventEndDate);
		// the screen turned twice
		turned.recreate();
		turned.recreate();
		CalendarEventEdit editor = turned.get();
		assertEquals(end, text(editor, R.id.btnEventEndDate));
		TestDevice.save(mMain, editor);
		assertEquals(TestDevice.utcDay(d1) + 3 * DAY, (long) row(Events._ID + "=" + id).getAsLong(Events.DTEND));
	}

	@Test
	public void eachEditModeOfASeriesChangesItsOccurrences() {
		Calendar d1 = TestDevice.day(1);
		// A daily series of six, from d1 at 18:00.
		TestDevice.event(mPhone, "Yoga", TestDevice.time(d1, 18, 0), 0, false, "FREQ=DAILY;COUNT=6");
		launch(TestDevice.launcherIntent());

		// Item 0 changes only the day(2) occurrence, so only the second day reads "Yoga late
		// 20:00".
		openOnDay(TestDevice.day(2), "Yoga", 0);
		CalendarEventEdit editor = editor();
		text(editor, R.id.etEventTitle, "Yoga late");
		pickTime(editor, R.id.btnEventStartTime, 20, 0);
		TestDevice.save(mMain, editor);
		assertEquals("[Yoga 18:00][Yoga late 20:00][Yoga 18:00][Yoga 18:00][Yoga 18:00][Yoga 18:00]", titles(d1, 6));

		// Item 1 from day(4) renames that occurrence and all later ones, that is days 4 to 6.
		openOnDay(TestDevice.day(4), "Yoga", 1);
		editor = editor();
		text(editor, R.id.etEventTitle, "Pilates");
		TestDevice.save(mMain, editor);
		assertEquals("[Yoga 18:00][Yoga late 20:00][Yoga 18:00][Pilates 18:00][Pilates 18:00][Pilates 18:00]", titles(d1, 6));

		// Item 2 renames the whole series from day(3): days 1 and 3 become "Yoga all", while the
		// changed single occurrence and the split-off following part keep their titles.
		openOnDay(TestDevice.day(3), "Yoga", 2);
		editor = editor();
		text(editor, R.id.etEventTitle, "Yoga all");
		TestDevice.save(mMain, editor);
		assertEquals("[Yoga all 18:00][Yoga late 20:00][Yoga all 18:00][Pilates 18:00][Pilates 18:00][Pilates 18:00]", titles(d1, 6));
	}

	@Test
	public void oneOccurrenceThenTheWholeSeriesIsDeleted() {
		Calendar d1 = TestDevice.day(1);
		// A daily series of four, from d1.
		TestDevice.event(mPhone, "Yoga", TestDevice.time(d1, 18, 0), 0, false, "FREQ=DAILY;COUNT=4");
		launch(TestDevice.launcherIntent());

		// Item 0 deletes only day(2)'s occurrence, which leaves an empty day in the list.
		openOnDay(TestDevice.day(2), "Yoga", 0);
		delete(editor());
		assertEquals("[Yoga 18:00][][Yoga 18:00][Yoga 18:00]", titles(d1, 4));

		// Item 2 deletes the whole series, days before the chosen one included.
		openOnDay(TestDevice.day(3), "Yoga", 2);
		delete(editor());
		assertEquals("[][][][]", titles(d1, 4));
	}

	@Test
	public void copiedEventIsPastedOnAnotherDay() {
		Calendar d1 = TestDevice.day(1);
		TestDevice.event(mPhone, "Dentist", TestDevice.time(d1, 10, 0), TestDevice.time(d1, 11, 30), false, null);
		launch(TestDevice.launcherIntent());
		// -1 because a single event opens without the edit mode dialog.
		openOnDay(d1, "Dentist", -1);
		CalendarEventEdit editor = editor();
		editor.findViewById(R.id.btnEventMenu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup menu's listener is called directly with the copy item, just as a tap on that
		// item would call it.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_copyEvent));
		// Cancelling saves nothing but returns the editor's result to the main screen before the
		// paste.
		editor.findViewById(R.id.btnEventEditCancel).performClick();
		TestDevice.result(mMain, editor);

		goTo(TestDevice.day(3));
		// Paste puts the copy on the day that goTo just selected, at the original's time of day.
		shadowOf(mMain).clickMenuItem(R.id.menu_pasteEvent);
		TestDevice.idle();
		assertEquals("[Dentist 10:00][][Dentist 10:00]", titles(d1, 3));
		ContentValues copy = row(Events.DTSTART + "=" + TestDevice.time(TestDevice.day(3), 10, 0));
		// The copy keeps the original's 90 minutes, from 10:00 to 11:30.
		assertEquals(90 * 60000L, copy.getAsLong(Events.DTEND) - copy.getAsLong(Events.DTSTART));
	}

	@Test
	public void otherAppsOpenAnEventAndAFilledEditor() {
		Calendar d1 = TestDevice.day(1);
		long id = TestDevice.event(mPhone, "Dentist", TestDevice.time(d1, 10, 0), TestDevice.time(d1, 11, 0), false, null);
		// A view intent for an event id opens that event's editor straight away; editor() still
		// finds it started for result with request code 1.
		launch(new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, id)));
		CalendarEventEdit editor = editor();
		assertEquals("Dentist", text(editor, R.id.etEventTitle));
		assertEquals(TestDevice.time(d1, 10, 0), editor.mCalStartDate.getTimeInMillis());
		text(editor, R.id.etEventTitle, "Dentist Dr. Who");
		TestDevice.save(mMain, editor);
		// row(null) asserts that the table holds this single event.
		assertEquals("Dentist Dr. Who", row(null).getAsString(Events.TITLE));

		// An insert intent with title and begin and end times fills a new editor.
		Intent insert = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
		insert.putExtra(Events.TITLE, "Flight");
		insert.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, TestDevice.time(d1, 7, 15));
		insert.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, TestDevice.time(d1, 9, 45));
		launch(insert);
		editor = editor();
		assertEquals("Flight", text(editor, R.id.etEventTitle));
		assertEquals("07:15", text(editor, R.id.btnEventStartTime));
		assertEquals("09:45", text(editor, R.id.btnEventEndTime));
		TestDevice.save(mMain, editor);
		assertEquals(TestDevice.time(d1, 9, 45), (long) row(Events.TITLE + "='Flight'").getAsLong(Events.DTEND));
		// Saving the inserted event leaves the event edited before unchanged.
		assertEquals("Dentist Dr. Who", row(Events._ID + "=" + id).getAsString(Events.TITLE));

		// only a begin: the end is the default hour after it
		insert.putExtra(Events.TITLE, "Taxi");
		// The same intent is reused: putExtra replaced the title and the end is removed, so from
		// 07:15 the end becomes 08:15.
		insert.removeExtra(CalendarContract.EXTRA_EVENT_END_TIME);
		launch(insert);
		editor = editor();
		assertEquals("08:15", text(editor, R.id.btnEventEndTime));
		TestDevice.save(mMain, editor);
		assertEquals(TestDevice.time(d1, 8, 15), (long) row(Events.TITLE + "='Taxi'").getAsLong(Events.DTEND));
	}

	@Test
	public void editorChecksShowTheirMessageAndSaveNothing() {
		launch(TestDevice.launcherIntent());
		Calendar d2 = TestDevice.day(2);
		// null and -1 make a double tap on day(2) at 10:00, which opens a new event.
		openOnDay(d2, null, -1);
		CalendarEventEdit editor = editor();
		// An end date the day before the start shows the end-before-start message.
		pickDate(editor, R.id.btnEventEndDate, TestDevice.day(1));
		assertEquals(editor.getString(R.string.edit_endBeforeStart), text(ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)));
		// After that message the start reads day(1) at 10:00.
		assertEquals(TestDevice.time(TestDevice.day(1), 10, 0), editor.mCalStartDate.getTimeInMillis());
		// a weekly rule without a weekday is not taken
		editor.findViewById(R.id.btnEventRule).performClick();
		RuleEditActivity rule = started(editor, RuleEditActivity.class);
		select(rule, R.id.spRuleFrequence, "Weekly");
		// Clicks only the boxes that are ticked, so afterwards no weekday is chosen.
		for (int id : new int[] { R.id.cbRuleSu, R.id.cbRuleMo, R.id.cbRuleTu, R.id.cbRuleWe, R.id.cbRuleTh, R.id.cbRuleFr, R.id.cbRuleSa })
			if (((CheckBox) rule.findViewById(id)).isChecked())
				rule.findViewById(id).performClick();
		rule.findViewById(R.id.btnRuleSave).performClick();
		assertEquals(rule.getString(R.string.rule_error_1), text(rule, R.id.tvRuleError));
		// The rule screen shows its error and stays open instead of finishing.
		assertFalse(rule.isFinishing());
		editor.findViewById(R.id.btnEventEditCancel).performClick();
		TestDevice.result(mMain, editor);
		// Nothing was stored by the cancelled editor.
		assertEquals(0, TestDevice.count(Events.CONTENT_URI, null));

		// without a calendar to write to
		mMain.getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, null, null);
		launch(TestDevice.launcherIntent());
		openOnDay(d2, null, -1);
		editor = editor();
		assertEquals(editor.getString(R.string.default_calendar_not_found), text(ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)));
		text(editor, R.id.etEventTitle, "Lost");
		TestDevice.save(mMain, editor);
		// Saving without a calendar shows a toast and stores no event.
		assertEquals(editor.getString(R.string.noCalendar), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestDevice.count(Events.CONTENT_URI, null));
	}

	// ---------------------------------------------------------------------------------------

	private void launch(Intent intent) {
		// TestDevice.launch returns a controller; its activity becomes the main screen that all
		// later helper calls use.
		mMain = TestDevice.launch(intent).get();
	}

	/** The strongly coloured pixels of the colour's hue: event bars and texts drawn in it. */
	private static int pixels(Bitmap bitmap, int color) {
		// Hue, saturation and value of the wanted colour, compared per pixel below.
		float[] want = new float[3];
		float[] hsv = new float[3];
		Color.colorToHSV(color, want);
		int count = 0;
		for (int p : TestDevice.pixels(bitmap)) {
			Color.colorToHSV(p, hsv);
			// Counts pixels whose saturation is above 0.4 and value above 0.3, so grey, white and
			// dark pixels are skipped, and whose hue is within 12 degrees of the wanted hue.
			if (hsv[1] > 0.4f && hsv[2] > 0.3f && Math.abs(hsv[0] - want[0]) < 12)
				count++;
		}
		return count;
	}

	/** The day view of the week or the day mode. */
	private DayView view() {
		// When mViewMode is 4 the week flipper is read, otherwise the day flipper.
		int flipper = (mMain.mViewMode == 4) ? R.id.viewFlipperWeek : R.id.dayViewFlipper;
		// The visible child of the flipper holds the DayView, which is found by its tag.
		return (DayView) ((ViewFlipper) mMain.findViewById(flipper)).getCurrentView().findViewWithTag("DayView");
	}

	/** Goes to the day with the main screen's go-to-date dialog. */
	private void goTo(Calendar day) {
		shadowOf(mMain).clickMenuItem(R.id.menu_goto);
		TestDevice.pickDate(day);
	}

	/**
	 * In the day view of the day, two taps on the event (null: on 10:00); for a repeating one
	 * the edit mode dialog's item is taken (0 only this, 1 this and the following, 2 all).
	 */
	private void openOnDay(Calendar day, String title, int item) {
		// Goes to the day and switches to day mode, then draws, so that the hit-tests in
		// openEvent() and doubleTap() see the drawn layout.
		goTo(day);
		shadowOf(mMain).clickMenuItem(R.id.menu_day);
		TestDevice.drawnTwice(mMain);
		if (title == null)
			doubleTap(view(), day, 10);
		else
			openEvent(view(), title);
		// A negative item skips the dialog, for new or non-repeating events, which open without
		// it.
		if (item >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			TestDevice.idle();
		}
	}

	/** Two taps on the event drawn with the title. */
	private void openEvent(DayView view, String title) {
		// Scans the view in steps of 4 pixels from the top-left, and the first point whose event
		// has the title gets a double tap.
		for (int y = 0; y < view.getHeight(); y += 4)
			for (int x = 0; x < view.getWidth(); x += 4) {
				CalendarEvent event = view.getCalendarEvent(x, y);
				if (event != null && title.equals(event.getTitle())) {
					touch(view, x, y, 1000);
					touch(view, x, y, 200);
					return;
				}
			}
		// Reached only when no scanned point shows the title.
		throw new AssertionError(title + " not drawn");
	}

	/** Two taps on the day's column at the hour; single taps find the column. */
	private void doubleTap(DayView view, Calendar day, int hour) {
		// Seven columns in mode 4, otherwise the one day column.
		int columns = (mMain.mViewMode == 4) ? 7 : 1;
		for (int column = 0; column < columns; column++) {
			// Aims at the middle of a column, with the view's width split evenly among the
			// columns.
			float x = (column + 0.5f) * view.getWidth() / columns;
			// Aims at the middle of the hour, with the view's height split evenly into 24 hours;
			// with a height of 2400, hour 10 lies at y 1050.
			float y = (hour + 0.5f) * view.getHeight() / 24f;
			touch(view, x, y, 1000);
			// The single tap selects a date; only when it is the wanted day is the second tap
			// sent, which makes a double tap.
			if (CalendarView.getSelectedDate().get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				touch(view, x, y, 200);
				return;
			}
		}
		// No column selected the day.
		throw new AssertionError("no column of " + day.getTime());
	}

	/** A tap at the point of the day view, through the window as a finger does, the time after the last one. */
	private void touch(DayView view, float viewX, float viewY, long after) {
		// Turns view coordinates into screen coordinates through the scrolling parent: with the
		// parent at y 200 and scrolled by 300, view y 1050 becomes screen y 950.
		View scroll = (View) view.getParent();
		int[] at = new int[2];
		scroll.getLocationOnScreen(at);
		float x = at[0] + viewX;
		float y = at[1] + viewY - scroll.getScrollY();
		// Each tap gets a later time than the one before; the gap sets whether two taps count as a
		// double tap.
		mTouchTime += after;
		TestDevice.tap(mMain, x, y, mTouchTime);
	}

	/** The editor the main screen started for result 1, shown. */
	private CalendarEventEdit editor() {
		// Uses up the main screen's next start for result; the editor is expected with request
		// code 1.
		ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
		assertNotNull("editor started", started);
		assertEquals(1, started.requestCode);
		// setup() runs the lifecycle up to shown, and windowFocusChanged(true) gives the window
		// focus as on a device.
		return Robolectric.buildActivity(CalendarEventEdit.class, started.intent).setup().windowFocusChanged(true).get();
	}

	/** The activity the editor started for result, shown. */
	private static <T extends Activity> T started(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Fails if the next start for result went to another activity than the one expected.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, started.intent).setup().windowFocusChanged(true).get();
	}

	/** Delete in the editor, its result back to the main screen, which asks first. */
	private void delete(CalendarEventEdit editor) {
		// The editor's result reaches the main screen, which asks for confirmation; the positive
		// button deletes.
		editor.findViewById(R.id.btnEventEditDelete).performClick();
		TestDevice.result(mMain, editor);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
	}

	private static void text(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static boolean shows(View view, String text) {
		// Depth-first search of the view tree that stops at the first TextView whose text matches
		// exactly.
		if (view instanceof TextView && text.equals(text(view)))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static void pickDate(Activity activity, int button, Calendar day) {
		activity.findViewById(button).performClick();
		TestDevice.pickDate(day);
	}

	/** Turns the own time dialog's dial; the hint shown with it the first time is confirmed. */
	private static void pickTime(Activity activity, int button, int hour, int minute) {
		activity.findViewById(button).performClick();
		// Goes through every dialog shown so far but acts only on those still showing: the time
		// dialog gets the hour and minute and is confirmed, and any other showing dialog with an
		// OK button is confirmed as the hint.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof TimeSelectorDialog && dialog.isShowing()) {
				((TimeSelector) dialog.findViewById(R.id.timeSelector)).init(hour, minute, true);
				((TimeSelectorDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			} else if (dialog.isShowing() && dialog.findViewById(R.id.btnOk) != null)
				dialog.findViewById(R.id.btnOk).performClick();
		}
		// Idles so that what the confirmed dialog posted has run before the caller reads the
		// editor.
		TestDevice.idle();
	}

	private static void select(Activity activity, int id, String item) {
		select(activity.getWindow().getDecorView(), id, item);
	}

	private static void select(View parent, int id, String item) {
		Spinner spinner = (Spinner) parent.findViewById(id);
		// Matches items by their toString text, selects the first match and idles so the selection
		// listener runs.
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				TestDevice.idle();
				return;
			}
		// The spinner does not offer the text.
		throw new AssertionError(item + " not offered");
	}

	/** The one event row that matches. */
	private ContentValues row(String selection) {
		Cursor cursor = mMain.getContentResolver().query(Events.CONTENT_URI, null, selection, null, null);
		try {
			// Fails with the selection as message unless exactly one row matches; the cursor is
			// closed in finally even when that assertion fails.
			assertEquals(selection, 1, cursor.getCount());
			cursor.moveToFirst();
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);
			return values;
		} finally {
			cursor.close();
		}
	}

	/** Per day from the first, the titles and start times a new start of the app reads. */
	private String titles(Calendar first, int days) {
		// A new CalendarService reads from the provider, so what is checked is what was stored,
		// not what the open screens hold.
		CalendarService service = new CalendarService();
		service.initialize(mMain);
		Calendar end = (Calendar) first.clone();
		end.add(Calendar.DAY_OF_YEAR, days);
		// Reads the events from the first day's time up to the same time days later.
		service.readCalendar(first.getTimeInMillis(), end.getTimeInMillis());
		SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
		StringBuilder sb = new StringBuilder();
		Calendar day = (Calendar) first.clone();
		// Appends each day's titles as a bracketed list, for example "[Yoga 18:00][]" for a day
		// with one event followed by an empty day.
		for (int i = 0; i < days; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
			List<String> titles = new ArrayList<String>();
			for (CalendarEvent event : CalendarView.getEventsForDay(day, service, false, false).values())
				titles.add(event.getTitle() + " " + hhmm.format(event.getDateStart().getTime()));
			sb.append(titles);
		}
		return sb.toString();
	}
}
