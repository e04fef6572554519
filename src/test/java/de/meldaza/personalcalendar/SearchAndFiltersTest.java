/*
 * Drives the main screen's search, category filter, calendar filter, refresh and report menus as a
 * user would, and checks the report numbers directly on a CalendarService. Each test starts with
 * TestDevice.setUp, writes calendars, events and category colours into the provider and
 * preferences, then launches PersonalCalendarMain. Activities the app only asks to start are built
 * by the test from the captured intent. What the views draw is checked through screen(), which
 * reads the drawn pixels for the two calendar and category colours, while search hits are read
 * from the hit list's adapter.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendarlib.R;

/**
 * The main menu's search, category filter, calendar filter, refresh and report, used
 * as a person uses them from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SearchAndFiltersTest {
	/**
	 * Both colours have full alpha and are far apart in red, so shows() can tell an event drawn in
	 * one from an event drawn in the other.
	 */
	private static final int MAGENTA = 0xffff00ff;
	private static final int CYAN = 0xff00ffff;
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * Taken once when the test object is built; every event time below is an offset from midnight
	 * of this day.
	 */
	private final Calendar mNow = Calendar.getInstance();
	/**
	 * Midnight of today in local time: TestDevice.time(day, 19, 0) yields 19:00 in SettingsTest,
	 * so (0, 0) gives 0:00.
	 */
	private final long mToday = TestDevice.time(mNow, 0, 0);

	@Test
	public void theAgendasSearchFindsTitleDescriptionAndLocationAndOpensAHit() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		// A single local calendar in cyan, so every event in this test is drawn cyan and the
		// search alone decides which ones are listed.
		long cal = TestDevice.localCalendar("Phone", CYAN);
		long dentist = TestDevice.event(cal, "Dentist", mToday + 10 * HOUR, mToday + 11 * HOUR, false, null);
		// describe updates the row after insertion, so this event can match only through its
		// description and not its title.
		describe(TestDevice.event(cal, "Check-up", mToday + DAY + 9 * HOUR, mToday + DAY + 10 * HOUR, false, null), Events.DESCRIPTION, "see the dentist");
		// Matches only through its location, which covers the third of the three fields the search
		// reads.
		describe(TestDevice.event(cal, "Errand", mToday + 2 * DAY + 9 * HOUR, mToday + 2 * DAY + 10 * HOUR, false, null), Events.EVENT_LOCATION, "Dentist Street 5");
		TestDevice.event(cal, "Dentist", mToday + 800 * DAY, mToday + 800 * DAY + HOUR, false, null);
		// Does not match "dentist", so it must stay out of the first hit list; the later "lunch"
		// search finds it.
		TestDevice.event(cal, "Lunch", mToday + 5 * DAY + 12 * HOUR, mToday + 5 * DAY + 13 * HOUR, false, null);

		// The extra opens the agenda at once; the assertion below expects the agenda to be view
		// mode 8.
		Intent start = TestDevice.launcherIntent().putExtra("calendarView", "AgendaView");
		PersonalCalendarMain main = TestDevice.launch(start).get();
		assertEquals(8, main.mViewMode);
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isVisible());
		// Robolectric records the search activity instead of starting it, so the test takes the
		// intent and builds SearchActivity itself.
		shadowOf(main).clickMenuItem(R.id.menu_search);
		ShadowActivity.IntentForResult searchIntent = shadowOf(main).getNextStartedActivityForResult();
		// Request code 3 is how the main screen recognises the search's result.
		assertEquals(3, searchIntent.requestCode);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, searchIntent.intent).setup().get();

		// title, description and location; the Dentist 800 days ahead lies beyond the range searched
		ListView hits = search(search, "dentist");
		// Hits are in start order: today, tomorrow, in two days.
		assertEquals("[Dentist, Check-up, Errand]", titles(hits));
		// The click on the first hit opens the editor for that event, again only as a recorded
		// intent with request code 1.
		hits.performItemClick(hits.getChildAt(0), 0, 0);
		ShadowActivity.IntentForResult edit = shadowOf(search).getNextStartedActivityForResult();
		assertEquals(1, edit.requestCode);
		assertEquals(main.getPackageName() + ".CalendarEventEdit", edit.intent.getComponent().getClassName());
		// The id travels as an int extra; it is widened to long for the comparison with the row
		// id.
		assertEquals(dentist, edit.intent.getIntExtra("eventId", -1));
		// The editor gets the hit's start time as well as its id.
		assertEquals(mToday + 10 * HOUR, edit.intent.getLongExtra("dtstart", 0));

		// back from the editor, a new term is searched over the whole range (a year back and ahead) again
		assertEquals("[Lunch]", titles(search(search, "lunch")));
		// No hit gives an empty adapter, which titles() prints as "[]".
		assertEquals("[]", titles(search(search, "zebra")));
	}

	@Test
	public void untickingACategoryOrNoCategoryHidesTheirEventsInTheViews() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		// Categories live in the "prefCategories" preferences as name to colour, so "Work" is
		// drawn magenta.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefCategories", 0).edit().putInt("Work", MAGENTA).commit();
		long cal = TestDevice.localCalendar("Phone", CYAN);
		// utcDay gives a UTC midnight, as the provider expects for all-day events, so the Meeting
		// fills today exactly.
		long day = TestDevice.utcDay(mNow);
		// The category is set as the extended property "pcal:category"; the Meeting's colour comes
		// from the category, not from the cyan calendar.
		TestDevice.property(TestDevice.event(cal, "Meeting", day, day + DAY, true, null), "pcal:category", "Work");
		TestDevice.event(cal, "Walk", mToday + 12 * HOUR, mToday + 13 * HOUR, false, null);
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// The category filter is checked in each of these view modes, not in the active view
		// alone.
		int[] views = { 1, 2, 3, 4, 5, 6, 8 };
		for (int view : views) {
			main.changeView(view);
			// The view number in the message shows which view failed.
			assertEquals("view " + view, "magenta cyan", screen(main));
		}

		shadowOf(main).clickMenuItem(R.id.menu_filter);
		TestDevice.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Entry 0 of the filter list is always the "no category" choice; the real categories
		// follow it.
		assertEquals(main.getString(R.string.no_category), dialog.getListView().getAdapter().getItem(0));
		assertEquals("Work", dialog.getListView().getAdapter().getItem(1));
		// Both entries start ticked, so this click unticks "Work", and OK applies it.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int view : views) {
			main.changeView(view);
			// Only the Walk, which has no category and so keeps the calendar's cyan, is left.
			assertEquals("view " + view, "cyan", screen(main));
		}

		// Cancel drops the ticks, also the "no category" one the dialog applies at once
		main.changeView(1);
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		TestDevice.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Unticks "no category", which would hide the Walk if it were kept.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Still cyan, so Cancel also undid the tick that was already in effect.
		assertEquals("cyan", screen(main));

		shadowOf(main).clickMenuItem(R.id.menu_filter);
		TestDevice.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With "Work" and "no category" both unticked, no event is left to draw.
		assertEquals("", screen(main));

		// the code keeps the category filter in the calendar service only: a restart shows all again
		main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Both colours again, which shows the filter was not saved anywhere a new start reads.
		assertEquals("magenta cyan", screen(main));
	}

	@Test
	public void untickingACalendarHidesItsEventsAlsoAfterARestart() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		long phone = TestDevice.localCalendar("Phone", CYAN);
		long club = TestDevice.localCalendar("Club", MAGENTA);
		TestDevice.event(phone, "Walk", mToday + 12 * HOUR, mToday + 13 * HOUR, false, null);
		TestDevice.event(club, "Training", mToday + 18 * HOUR, mToday + 19 * HOUR, false, null);
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Club's Training is magenta and Phone's Walk is cyan, so each calendar has its own colour
		// on screen.
		assertEquals("magenta cyan", screen(main));

		shadowOf(main).clickMenuItem(R.id.menu_calendarFilter);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TestDevice.idle();
		// The dialog's list is filled only after idle, which is why the list is looked up after
		// TestDevice.idle.
		ListView calendars = (ListView) dialog.findViewById(R.id.lvCalendarItem);
		// Row 1 must be Club, so the click below unticks the intended calendar.
		assertEquals("Club", ((TextView) calendars.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
		calendars.performItemClick(calendars.getChildAt(1), 1, 0);
		dialog.findViewById(R.id.btnOk).performClick();
		TestDevice.idle();
		assertEquals("cyan", screen(main));

		main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Unlike the category filter, the hidden calendar stays hidden after a new start.
		assertEquals("cyan", screen(main));
	}

	@Test
	public void refreshRequestsASyncOfTheSyncedAccounts() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		TestDevice.localCalendar("Phone", CYAN);
		// A calendar of a synced Google account, written as its sync adapter, because the provider
		// takes account rows only from a caller marked as sync adapter with that account's name
		// and type.
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, "me@example.com");
		values.put(Calendars.ACCOUNT_TYPE, "com.google");
		values.put(Calendars.CALENDAR_DISPLAY_NAME, "me@example.com");
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "me@example.com")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.google").build(), values);
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();

		// Refresh must ask for a sync of each account whose calendars sync.
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		ShadowContentResolver.Status google = ShadowContentResolver.getStatus(new Account("me@example.com", "com.google"), CalendarContract.AUTHORITY);
		// Exactly one request, marked as manual through the extras.
		assertEquals(1, google.syncRequests);
		assertTrue(google.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		// The local calendar's account must not be asked to sync; Robolectric then has no status
		// for it and returns null.
		assertNull(ShadowContentResolver.getStatus(new Account("Local calendar", "LOCAL"), CalendarContract.AUTHORITY));
	}

	@Test
	public void theReportMenuAnswersPaidFunction() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// In this build the report is a paid function: the menu only shows a message.
		shadowOf(main).clickMenuItem(R.id.menu_report);
		assertEquals(main.getString(R.string.paid_function), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No activity is started, so the report itself never opens.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void theReportCountsEventsAndMinutesPerCategoryAndMonthOfThisYear() {
		// notFirstStart is not needed here, because no activity is launched and the service is
		// built directly on the context.
		Context context = TestDevice.setUp();
		context.getSharedPreferences("prefCategories", 0).edit().putInt("Work", MAGENTA).commit();
		long cal = TestDevice.localCalendar("Phone", CYAN);
		int year = mNow.get(Calendar.YEAR);
		// 9:00 to 10:30 on 5 January, 90 minutes in "Work".
		TestDevice.property(TestDevice.event(cal, "Review", TestDevice.at(year, 1, 5, 9, 0), TestDevice.at(year, 1, 5, 10, 30), false, null),
				"pcal:category", "Work");
		// A weekly series of two occurrences with no end time, on 12 and 19 January, both in
		// January and both "Work".
		TestDevice.property(TestDevice.event(cal, "Standup", TestDevice.at(year, 1, 12, 9, 0), 0, false, "FREQ=WEEKLY;COUNT=2"),
				"pcal:category", "Work");
		TestDevice.event(cal, "Walk", TestDevice.at(year, 2, 10, 12, 0), TestDevice.at(year, 2, 10, 12, 45), false, null);
		// A year earlier, so the report of this year must leave it out.
		TestDevice.event(cal, "Old", TestDevice.at(year - 1, 1, 5, 9, 0), TestDevice.at(year - 1, 1, 5, 10, 0), false, null);
		CalendarService service = new CalendarService();
		service.initialize(context);

		ArrayList<HashMap<String, Integer>> count = new ArrayList<HashMap<String, Integer>>();
		ArrayList<HashMap<String, Integer>> minutes = new ArrayList<HashMap<String, Integer>>();
		service.createReport(count, minutes);
		// One map per month, indexed by Calendar's month constants from JANUARY (0).
		assertEquals(12, count.size());
		// Three events in January: the review plus the two standup occurrences.
		assertEquals("{Work=3}", count.get(Calendar.JANUARY).toString());
		// 210 minutes = 90 for the review + 120 for the standups, so each occurrence is counted at
		// 60 minutes.
		assertEquals("{Work=210}", minutes.get(Calendar.JANUARY).toString());
		// An event without a category is counted under the empty name "".
		assertEquals("{=1}", count.get(Calendar.FEBRUARY).toString());
		assertEquals("{=45}", minutes.get(Calendar.FEBRUARY).toString());
		// A month with no events gives an empty map rather than a missing one.
		assertEquals("{}", count.get(Calendar.MARCH).toString());
	}

	/** Types the term into the search field and waits for the background search; returns the hit list. */
	private static ListView search(SearchActivity activity, String term) {
		((EditText) activity.findViewById(R.id.etSearch)).setText(term);
		// The search runs in the background and shows this progress bar meanwhile; waiting for it
		// to hide means the hits are in.
		View progress = activity.findViewById(R.id.pbSearch);
		TestDevice.await(() -> progress.getVisibility() != View.VISIBLE);
		// The idle lets the list adapter take in the results posted to the main thread.
		TestDevice.idle();
		return (ListView) activity.findViewById(R.id.lvEvents);
	}

	/**
	 * Reads the adapter and not the list's child views, so hits scrolled out of sight are counted
	 * too.
	 */
	private static String titles(ListView list) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((CalendarEvent) list.getAdapter().getItem(i)).title);
		return titles.toString();
	}

	/**
	 * The event colours on the screen: "magenta cyan", "magenta", "cyan" or "", from pixels of
	 * about those colours after two frames (views may change their lists after a drawing pass).
	 */
	private static String screen(PersonalCalendarMain activity) {
		int[] pixels = TestDevice.pixels(TestDevice.drawnTwice(activity));
		// The order is fixed, so both colours give "magenta cyan" and the result can be compared
		// as text.
		return ((shows(pixels, MAGENTA) ? "magenta " : "") + (shows(pixels, CYAN) ? "cyan" : "")).trim();
	}

	/**
	 * Tells whether any pixel is near the colour: red, green and blue must each differ by less
	 * than 90, and alpha is ignored; for example 0xffe010e0 against MAGENTA differs by 31, 16 and
	 * 31 and matches, while cyan differs by 255 in red and does not.
	 */
	private static boolean shows(int[] pixels, int color) {
		for (int pixel : pixels)
			if (Math.abs(((pixel >> 16) & 255) - ((color >> 16) & 255)) < 90 && Math.abs(((pixel >> 8) & 255) - ((color >> 8) & 255)) < 90
					&& Math.abs((pixel & 255) - (color & 255)) < 90)
				return true;
		return false;
	}

	/**
	 * Sets one column of the event with this id; it is used to give an event a description or
	 * location after it is created.
	 */
	private static void describe(long eventId, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		RuntimeEnvironment.getApplication().getContentResolver().update(Events.CONTENT_URI, values, Events._ID + "=?",
				new String[] { String.valueOf(eventId) });
	}
}
