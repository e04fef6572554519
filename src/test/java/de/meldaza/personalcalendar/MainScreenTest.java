/*
 * Launches the main screen on a 360x640 dp medium-density device with native graphics, so views
 * are really drawn and tests can count pixels of each calendar's colour in the screenshots from
 * TestDevice.screen. setUp creates three events for today in three calendars, each with its own
 * colour constant; assertDraws, pixels and tinted then decide by those colours whether a view drew
 * an event. fling, tap and the menu actions move the shown date, and shownMonthView,
 * assertShownMonth and assertDayViewShows read back which month or day the flippers show. The
 * selected date in CalendarView is static, so setUp resets it before each test.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.utils.EventListViewAdapter;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendarlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * The main screen as a new user meets it. The device's calendars hold a one-off, an
 * all-day and a weekly event today, each in a calendar of its own colour, so the drawn screen
 * shows by its pixels which of them a view draws.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class MainScreenTest {
	/**
	 * Colours of the calendars; a test finds an event on screen only by its calendar's colour, so
	 * each must differ from the others and from the screen's own colours.
	 */
	private static final int ONE_OFF = 0xffc02080;
	private static final int ALL_DAY = 0xff10a060;
	private static final int REPEATING = 0xff6030d0;
	private static final int TASK = 0xffe08000;
	private static final int OTHER_DAY = 0xff0090c0;
	/**
	 * Durations in milliseconds; DAY is 86,400,000.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	private Calendar mToday;

	@Before
	public void setUp() {
		TestDevice.setUp();
		// as in a new process: today is the selected day (earlier tests' touches select others)
		CalendarView.setSelectedDate(System.currentTimeMillis());
		mToday = Calendar.getInstance();
		// 10:00 today in local time; the one-off lasts one hour.
		long ten = TestDevice.time(mToday, 10, 0);
		TestDevice.event(TestDevice.localCalendar("Appointments", ONE_OFF), "Dentist", ten, ten + HOUR, false, null);
		// All-day events run from a UTC midnight to the next one, the form the calendar provider
		// expects for them.
		long day = TestDevice.utcDay(mToday);
		TestDevice.event(TestDevice.localCalendar("Holidays", ALL_DAY), "Holiday", day, day + DAY, true, null);
		// The weekly series begins a week before today at 14:00, with end 0 and FREQ=WEEKLY, so
		// today's meeting is an occurrence and not the first instance.
		TestDevice.event(TestDevice.localCalendar("Work", REPEATING), "Team meeting", TestDevice.time(mToday, 14, 0) - 7 * DAY, 0,
				false, "FREQ=WEEKLY");
	}

	@Test
	public void startShowsTheCalendarsEventsInTheMonth() {
		PersonalCalendarMain main = start();

		// Mode 1 is the month view, which a new start shows in the combined layout.
		assertEquals(1, main.mViewMode);
		assertEquals(View.VISIBLE, main.findViewById(R.id.combiView1).getVisibility());
		assertDraws(TestDevice.screen(main), "month", ONE_OFF, ALL_DAY, REPEATING);
	}

	@Test
	public void theViewListSwitchesToEveryViewAndBack() {
		calendarTask("Buy milk");
		PersonalCalendarMain main = start();
		// Tasks load after launch; waiting until the task map is filled keeps the tasks view from
		// being drawn empty.
		TestDevice.await(() -> !PersonalCalendarMain.calendarService.mTaskMap.isEmpty());

		// Modes 2 to 9 are visited and the walk ends on 1, so the switch back to the month is
		// checked as well; mode 9, the task list, must draw the task's colour, and every other
		// mode must draw today's three events.
		for (int mode : new int[] {2, 3, 4, 5, 6, 7, 8, 9, 1}) {
			// The navigation list is indexed by position, so each mode is mapped to its position
			// through viewIds.
			main.getActionBar().setSelectedNavigationItem(PersonalCalendarMain.viewIds.indexOf(mode));
			TestDevice.idle();
			assertEquals(mode, main.mViewMode);
			if (mode == 9)
				assertDraws(TestDevice.screen(main), "tasks", TASK);
			else
				assertDraws(TestDevice.screen(main), "view " + mode, ONE_OFF, ALL_DAY, REPEATING);
		}
	}

	@Test
	public void aStartInTheWeekViewShowsTheWholeWeek() {
		// the week's caption is drawn first and loads only its own day; the columns need the week
		Calendar other = Calendar.getInstance();
		// Picks another day of the current week: the next day if today is the week's first day,
		// otherwise the day before, so the lunch is in this week but not today.
		other.add(Calendar.DAY_OF_YEAR, other.get(Calendar.DAY_OF_WEEK) == other.getFirstDayOfWeek() ? 1 : -1);
		long noon = TestDevice.time(other, 12, 0);
		TestDevice.event(TestDevice.localCalendar("Lunches", OTHER_DAY), "Lunch", noon, noon + HOUR, false, null);
		// Read at start, so it is stored before launch to make the week the first view.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("default_view", "WeekView").commit();

		PersonalCalendarMain main = start();

		assertEquals(4, main.mViewMode);
		// At least 8 matching pixels count as drawn, which keeps a few stray pixels of a similar
		// colour from passing.
		assertTrue("the other day's event is drawn", pixels(TestDevice.screen(main), OTHER_DAY) >= 8);
	}

	@Test
	public void flingsTodayAndGoToDateMoveTheShownMonth() {
		PersonalCalendarMain main = start();
		Calendar month = Calendar.getInstance();

		// A leftward swipe pages one month forward and a rightward one pages back; two back from
		// next month lands on last month.
		fling(shownMonthView(main), -200, 0);
		month.add(Calendar.MONTH, 1);
		assertShownMonth(main, month);
		fling(shownMonthView(main), 200, 0);
		fling(shownMonthView(main), 200, 0);
		month.add(Calendar.MONTH, -2);
		assertShownMonth(main, month);

		// May 20 three years ahead (Calendar months start at 0, so 4 is May); nothing is booked
		// there, so no one-off colour may appear.
		month.set(mToday.get(Calendar.YEAR) + 3, 4, 20);
		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_goto, 0);
		TestDevice.pickDate(month);
		assertShownMonth(main, month);
		assertEquals(20, CalendarView.getSelectedDate().get(Calendar.DAY_OF_MONTH));
		assertEquals(0, pixels(TestDevice.screen(main), ONE_OFF));

		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_today, 0);
		TestDevice.idle();
		// Today returns to the current month and redraws today's events.
		assertShownMonth(main, Calendar.getInstance());
		assertDraws(TestDevice.screen(main), "month of today", ONE_OFF);
	}

	@Test
	public void aDoubleTapOnAMonthDayOpensThatDayInTheDayView() {
		PersonalCalendarMain main = start();
		Calendar month = Calendar.getInstance();
		month.set(mToday.get(Calendar.YEAR) + 3, 4, 20);
		shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_goto, 0);
		TestDevice.pickDate(month);
		TestDevice.screen(main);

		// a day of the second row, through the window as a finger does
		MonthView view = shownMonthView(main);
		// The grid's position in the window; x is the middle of the fourth of seven columns, y is
		// 30% down the view.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() * 3.5f / 7, y = at[1] + view.getHeight() * 0.3f;
		// Two taps 200 ms apart at the same point, which the test expects to be read as a double
		// tap.
		long down = SystemClock.uptimeMillis();
		TestDevice.tap(main, x, y, down);
		TestDevice.tap(main, x, y, down + 200);
		TestDevice.idle();

		Calendar tapped = CalendarView.getSelectedDate();
		// Shows that the tap moved the selection away from the date chosen through Go to date.
		assertTrue("a day other than the 20th", tapped.get(Calendar.DAY_OF_MONTH) != 20);
		assertDayViewShows(main, tapped);
	}

	@Test
	public void aDoubleTapOnAYearColumnDayOpensThatDayInTheDayView() {
		PersonalCalendarMain main = start();
		main.getActionBar().setSelectedNavigationItem(PersonalCalendarMain.viewIds.indexOf(7));
		TestDevice.screen(main);

		// a day of the leftmost shown column, with a frame drawn after each touch as a device does
		View columns = ((ViewFlipper) main.findViewById(R.id.yearColumnView)).getCurrentView();
		// x at 10% of the width lies in the leftmost visible column.
		int[] at = new int[2];
		columns.getLocationInWindow(at);
		float x = at[0] + columns.getWidth() * 0.1f, y = at[1] + columns.getHeight() * 0.5f;
		long down = SystemClock.uptimeMillis();
		TestDevice.tap(main, x, y, down);
		// The selection made by the first tap, copied at once so later taps and draws cannot
		// change the value compared below.
		Calendar tapped = (Calendar) CalendarView.getSelectedDate().clone();
		TestDevice.screen(main);
		TestDevice.tap(main, x, y, down + 200);
		TestDevice.screen(main);
		TestDevice.idle();

		// If the leftmost column held today, a tap could not be told from the default selection.
		assertTrue("a day other than today", tapped.get(Calendar.DAY_OF_YEAR) != mToday.get(Calendar.DAY_OF_YEAR));
		assertDayViewShows(main, tapped);
	}

	@Test
	public void monthDrawingSwitchCyclesBarsBarsAndTextText() {
		PersonalCalendarMain main = start();
		Menu menu = shadowOf(main).getOptionsMenu();
		// The month as drawn in its starting mode; the third switch must reproduce it exactly.
		Bitmap text = month(main);

		// After each press the item's title names the mode the next press gives: first bars are
		// shown, then bars and text, then text again.
		String[] titles = {main.getString(R.string.monthView_barTextMode), main.getString(R.string.monthView_textMode),
				main.getString(R.string.monthView_barMode)};
		Bitmap[] drawn = new Bitmap[3];
		for (int i = 0; i < 3; i++) {
			menu.performIdentifierAction(R.id.menu_monthText, 0);
			TestDevice.idle();
			assertEquals(titles[i], menu.findItem(R.id.menu_monthText).getTitle().toString());
			drawn[i] = month(main);
		}

		// titles are drawn in the event's colour, time bars in a translucent tint of it
		assertTrue("text draws the title", pixels(text, ONE_OFF) > 0);
		// pixels needs nearly the exact colour, which only titles use; tinted also counts the
		// translucent bar, so bars appear in tinted but not in pixels.
		assertEquals("bars draw no title", 0, pixels(drawn[0], ONE_OFF));
		assertTrue("bars draw the time bar", tinted(drawn[0], ONE_OFF) > 0);
		assertTrue("bars and text draw the title", pixels(drawn[1], ONE_OFF) > 0);
		assertTrue("bars and text draw the time bar too", !drawn[1].sameAs(text));
		assertTrue("text again", drawn[2].sameAs(text));
	}

	@Test
	public void firstStartWizardStoresTheDefaultCalendarAndTheFlingDirection() {
		// Launched without notFirstStart, so the first-start wizard opens.
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestDevice.idle();
		AlertDialog calendarStep = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner calendars = (Spinner) calendarStep.findViewById(R.id.spSetupCalendar);
		// Selects the entry whose label contains Work; if several match, the last one wins.
		for (int i = 0; i < calendars.getCount(); i++)
			if (calendars.getItemAtPosition(i).toString().contains("Work"))
				calendars.setSelection(i);
		TestDevice.idle();
		calendarStep.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestDevice.idle();
		AlertDialog layoutStep = (AlertDialog) ShadowDialog.getLatestDialog();
		// The vertical choice makes upward and downward flings page through months.
		layoutStep.findViewById(R.id.rbSetup3Vertical).performClick();
		layoutStep.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestDevice.idle();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertFalse(prefs.getBoolean("firstStart", true));
		assertEquals("Work", PersonalCalendarMain.calendarService.getDefaultCalendar().getDisplayName());
		// The stored default calendar begins with the name and a % separator; what follows the
		// separator is not checked.
		assertTrue(prefs.getString("default_calendar", ""), prefs.getString("default_calendar", "").startsWith("Work%"));
		assertEquals("vertical", prefs.getString("default_flingDirection", null));
		// an upward fling now pages the month (with the horizontal default it opens the year columns)
		Calendar month = Calendar.getInstance();
		fling(shownMonthView(main), 0, -200);
		month.add(Calendar.MONTH, 1);
		assertEquals(1, main.mViewMode);
		assertShownMonth(main, month);
	}

	@Test
	public void sliderOpensWithTodaysEvents() {
		PersonalCalendarMain main = start();

		main.findViewById(R.id.slideHandleButton).performClick();
		// The slider opens over time, so the clock is moved on by half a second rather than only
		// idled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertTrue(PersonalCalendarMain.isSliderOpen());
		assertEquals(main.getString(R.string.nextEvents), ((TextView) main.findViewById(R.id.tvNextEvents)).getText().toString());
		ListView list = (ListView) main.findViewById(R.id.lvEvent);
		ArrayList<String> titles = new ArrayList<String>();
		for (CalendarEvent event : ((EventListViewAdapter) list.getAdapter()).mEventList)
			titles.add(event.getTitle());
		// Sorted so the check does not depend on the order of the list.
		Collections.sort(titles);
		assertEquals("[Dentist, Holiday, Team meeting]", titles.toString());
	}

	private static PersonalCalendarMain start() {
		// Marks the first-start wizard as done so it does not cover the screen.
		TestDevice.notFirstStart();
		return TestDevice.launch(TestDevice.launcherIntent()).get();
	}

	/** An open task kept in the calendar itself: an all-day event tomorrow marked by its task state. */
	private void calendarTask(String title) {
		// Tomorrow's UTC midnight, so the task is an all-day event on the next day.
		long day = TestDevice.utcDay(mToday) + DAY;
		long id = TestDevice.event(TestDevice.localCalendar("Chores", TASK), title, day, day + DAY, true, null);
		TestDevice.property(id, "pcal:taskState", "0");
	}

	/** The shown month view as drawn on the screen. */
	private static Bitmap month(PersonalCalendarMain main) {
		Bitmap screen = TestDevice.screen(main);
		MonthView view = shownMonthView(main);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Cut out at the view's window position and size, so the bitmap holds only the month grid.
		return Bitmap.createBitmap(screen, at[0], at[1], view.getWidth(), view.getHeight());
	}

	private static MonthView shownMonthView(PersonalCalendarMain main) {
		return (MonthView) ((ViewFlipper) main.findViewById(R.id.viewFlipperMonth)).getCurrentView().findViewWithTag("MonthView");
	}

	private static void assertShownMonth(PersonalCalendarMain main, Calendar expected) {
		Calendar shown = shownMonthView(main).getDate();
		// Year times 12 plus month gives one number per month, so a wrong year fails like a wrong
		// month; for example May of year Y is Y*12+4.
		assertEquals(expected.get(Calendar.YEAR) * 12 + expected.get(Calendar.MONTH), shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH));
	}

	private static void assertDayViewShows(PersonalCalendarMain main, Calendar day) {
		assertEquals(6, main.mViewMode);
		Calendar shown = ((CalendarView) ((ViewFlipper) main.findViewById(R.id.dayViewFlipper)).getCurrentView().findViewWithTag("DayView")).getDate();
		// Year times 1000 plus day of year is unique per day, since a day of year is at most 366.
		assertEquals(day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR), shown.get(Calendar.YEAR) * 1000 + shown.get(Calendar.DAY_OF_YEAR));
	}

	/** A quick swipe over the view by dx, dy pixels from its middle, as a finger does it. */
	private static void fling(View view, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		// The events go straight to the view, so the coordinates are the view's own, starting at
		// its centre.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves 10 ms apart cover the distance in 40 ms; for dx = -200 they reach -50, -100,
		// -150 and -200, and this speed makes the gesture a fling rather than a drag.
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		TestDevice.idle();
	}

	private static void assertDraws(Bitmap screen, String what, int... colors) {
		for (int color : colors)
			assertTrue(what + " draws no " + Integer.toHexString(color), tinted(screen, color) >= 8);
	}

	/** Pixels within a small distance of the colour (anti-aliased text keeps its core colour). */
	private static int pixels(Bitmap bitmap, int color) {
		int count = 0;
		for (int p : TestDevice.pixels(bitmap))
			if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
					+ Math.abs(Color.blue(p) - Color.blue(color)) <= 48)
				count++;
		return count;
	}

	/**
	 * Pixels of about the colour's hue: the colour, its translucent tints and small anti-aliased
	 * text, which the day colours shift a little.
	 */
	private static int tinted(Bitmap bitmap, int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float hue = hsv[0];
		int count = 0;
		for (int p : TestDevice.pixels(bitmap)) {
			Color.colorToHSV(p, hsv);
			// Hue distance around the colour wheel: hues 350 and 10 are 20 apart through min(diff,
			// 360 - diff).
			float diff = Math.abs(hsv[0] - hue);
			// A saturation of at least 0.3 leaves out white, greys and black, whose hue carries no
			// meaning.
			if (hsv[1] >= 0.3f && Math.min(diff, 360 - diff) <= 25)
				count++;
		}
		return count;
	}
}
