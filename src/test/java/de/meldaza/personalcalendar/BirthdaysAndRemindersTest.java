/*
 * Each test starts from a fresh TestDevice, puts contact dates, calendar events or preferences
 * into it, starts PersonalCalendarMain from a launcher intent and then checks the result through
 * Robolectric's shadows. The checks cover the rows of the day view's all-day list, the alarms the
 * AlarmManager holds, the notifications posted, and CalendarView.mToday after broadcasts.
 * Preferences and data are written before the app starts, and reminders are switched on by tapping
 * the check box in the settings, after which the alarms are expected. The helpers at the end draw
 * the screen so the views load their days, read row titles from list adapters, find alarms by
 * action or by eventId extra, and wait for the background reload of events.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

/**
 * Birthdays and anniversaries of the contacts in the views, birthday and event reminder
 * notifications, and the broadcasts PCReceiver handles (midnight, time changes, the calendar
 * provider's changes, boot), all from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class BirthdaysAndRemindersTest {
	/**
	 * The colour showContactDates gives the contacts' dates; the first row's colour view must
	 * carry exactly this value.
	 */
	private static final int CONTACT_COLOR = 0xffcc3300;
	/**
	 * The action of the repeating midnight alarm, by which alarm() finds it among the scheduled
	 * alarms.
	 */
	private static final String MIDNIGHT_PASSED = "de.meldaza.personalcalendar.MIDNIGHT_PASSED";

	/**
	 * The context from TestDevice.setUp, used for preferences, strings and the system services
	 * whose shadows are read.
	 */
	private Context mContext;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		TestDevice.notFirstStart();
	}

	@Test
	public void contactDatesShowOnTheirDaysEveryYearWithTheAgeInTheirColour() {
		// The preferences are written before the contacts and the launch, so the app reads them
		// when it starts.
		showContactDates(false);
		Calendar tomorrow = TestDevice.day(1);
		// The birthday carries the year 1990 and tomorrow's month and day, e.g. "1990-03-14"; the
		// anniversary below uses "--MM-dd" with no year, so its row shows the name alone.
		TestDevice.contactDate("Anna Berg", String.format(Locale.US, "1990-%1$tm-%1$td", tomorrow), Event.TYPE_BIRTHDAY);
		TestDevice.contactDate("Tom Lind", String.format(Locale.US, "--%1$tm-%1$td", TestDevice.day(2)), Event.TYPE_ANNIVERSARY);
		PersonalCalendarMain main = launchInDayView();

		// the day view lists the day's all-day events beside the date: a known year gives the age
		String birthday = mContext.getString(R.string.birthday);
		// With tomorrow in 2025 the age is 35, and one year later the row must read 36.
		int age = tomorrow.get(Calendar.YEAR) - 1990;
		ListView list = allDayList(main, tomorrow);
		assertEquals(Arrays.asList("Anna Berg (" + age + ") " + birthday), titles(list));
		// The row is built fresh with getView(0, null, list); its colour view's background must be
		// a ColorDrawable in the contact colour.
		assertEquals(CONTACT_COLOR, ((ColorDrawable) list.getAdapter().getView(0, null, list).findViewById(R.id.viewColor).getBackground()).getColor());
		assertEquals(Arrays.asList("Tom Lind"), titles(allDayList(main, TestDevice.day(2))));
		// A clone, so tomorrow itself stays unchanged while the birthday is checked one year
		// later.
		Calendar nextYear = (Calendar) tomorrow.clone();
		nextYear.add(Calendar.YEAR, 1);
		assertEquals(Arrays.asList("Anna Berg (" + (age + 1) + ") " + birthday), titles(allDayList(main, nextYear)));
		// The day after the anniversary must stay empty, so a date does not spill onto the next
		// day.
		assertEquals(Arrays.asList(), titles(allDayList(main, TestDevice.day(3))));
	}

	@Test
	public void doubledContactEventsAreHiddenOnceThePreferenceIsOn() {
		showContactDates(false);
		Calendar tomorrow = TestDevice.day(1);
		TestDevice.contactDate("Anna Berg", String.format(Locale.US, "1990-%1$tm-%1$td", tomorrow), Event.TYPE_BIRTHDAY);
		TestDevice.contactDate("Tom Lind", String.format(Locale.US, "--%1$tm-%1$td", TestDevice.day(2)), Event.TYPE_ANNIVERSARY);
		long utc = TestDevice.utcDay(tomorrow);
		// A yearly all-day event on tomorrow's UTC day in a local calendar doubles the contact
		// birthday; with the filter still off, both rows show.
		TestDevice.event(TestDevice.localCalendar("Phone", 0xff3f7fbf), "Anna Berg's birthday", utc, 0, true, "FREQ=YEARLY");
		PersonalCalendarMain main = launchInDayView();
		assertEquals(2, titles(allDayList(main, tomorrow)).size());

		// switched on in the settings: the events are read again without the doubled contact date
		clickPreference(TestDevice.openSettings(main).get(), "pref_filterDoubledContactEvents");
		// The preference change reloads the events on another thread, so the list is read only
		// after that thread is done.
		awaitReload();
		assertEquals(Arrays.asList("Anna Berg's birthday"), titles(allDayList(main, tomorrow)));
		// The anniversary has no doubled event, so the filter leaves it in place.
		assertEquals(Arrays.asList("Tom Lind"), titles(allDayList(main, TestDevice.day(2))));
	}

	@Test
	public void aContactEventIsNotOpenedForEditing() {
		showContactDates(false);
		TestDevice.contactDate("Anna Berg", String.format(Locale.US, "1990-%1$tm-%1$td", TestDevice.day(1)), Event.TYPE_BIRTHDAY);
		PersonalCalendarMain main = launchInDayView();

		// a tap on the birthday in the day view's list
		ListView list = allDayList(main, TestDevice.day(1));
		// The latest dialog is kept from before the tap so the test can show that the tap opened
		// no new one.
		Dialog shown = ShadowDialog.getLatestDialog();
		list.performItemClick(null, 0, 0);
		TestDevice.idle();

		assertEquals(mContext.getString(R.string.edit_contactEvent), ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowDialog.getLatestDialog());
		// No activity was started, so no editor opened for the contact date.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void birthdayReminderIsPostedAtTheHourAndForTheDaysTheSettingsSay() {
		// the reminder hour is the next one; in the day's last hour it has come already
		Calendar remindAt = TestDevice.day(0);
		// For example, at 14:20 the reminder hour is 15, on today's date.
		remindAt.set(Calendar.HOUR_OF_DAY, Math.min(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, 23));
		showContactDates(false);
		// Two days in advance takes in Anna Berg's birthday tomorrow but not Ben Kurz's in five
		// days, so exactly one notification is expected.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putString("default_remindDaysInAdvance", "2")
				.putString("default_remindDelay", String.valueOf(remindAt.get(Calendar.HOUR_OF_DAY)))
				.putBoolean("default_remindPlaySound", false)
				.commit();
		TestDevice.contactDate("Anna Berg", String.format(Locale.US, "1990-%1$tm-%1$td", TestDevice.day(1)), Event.TYPE_BIRTHDAY);
		TestDevice.contactDate("Ben Kurz", String.format(Locale.US, "1985-%1$tm-%1$td", TestDevice.day(5)), Event.TYPE_BIRTHDAY);
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();

		// the reminder is switched on in the settings
		clickPreference(TestDevice.openSettings(main).get(), "default_remindContactEvents");
		// While the hour is still ahead, the alarm must be set for exactly that time and nothing
		// may be posted yet; firing the alarm through the shadow posts the reminder.
		if (System.currentTimeMillis() < remindAt.getTimeInMillis()) {
			ScheduledAlarm alarm = alarm("de.meldaza.personalcalendar.REMIND_BIRTHDAY");
			assertEquals(remindAt.getTimeInMillis(), alarm.triggerAtTime);
			assertEquals(0, notifications().size());
			shadowOf(mContext.getSystemService(AlarmManager.class)).fireAlarm(alarm);
			TestDevice.idle();
		}

		List<Notification> posted = notifications();
		assertEquals(1, posted.size());
		int age = TestDevice.day(1).get(Calendar.YEAR) - 1990;
		// The title is the name, the age, the word for birthday and the label for tomorrow in
		// parentheses.
		assertEquals("Anna Berg (" + age + ") " + mContext.getString(R.string.birthday) + " (" + mContext.getString(R.string.duration_tomorrow) + ")",
				posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		// With the sound setting off, the DEFAULT_SOUND bit is clear.
		assertEquals(0, posted.get(0).defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void eventReminderNotificationOpensTheEventInTheApp() {
		long calendarId = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		// Now, cut down to the whole minute, plus 90 minutes, e.g. 10:00:30 gives 11:30:00, so
		// both reminders lie in the future.
		long begin = (System.currentTimeMillis() / 60000 + 90) * 60000;
		long dentist = TestDevice.remind(TestDevice.event(calendarId, "Dentist", begin, begin + 3600000L, false, null), 30);
		long lunch = TestDevice.remind(TestDevice.event(calendarId, "Lunch", begin + 3600000L, begin + 7200000L, false, null), 10);
		ActivityController<PersonalCalendarMain> controller = TestDevice.launch(TestDevice.launcherIntent());

		// the reminders are switched on in the settings: each coming reminder gets its alarm
		clickPreference(TestDevice.openSettings(controller.get()).get(), "default_remindEvents");
		// Each trigger is the begin minus the reminder's minutes: Dentist 30 minutes before begin;
		// Lunch begins an hour later with 10 minutes, giving begin plus 50 minutes.
		assertEquals(begin - 30 * 60000, alarmOf(dentist).triggerAtTime);
		assertEquals(begin + 50 * 60000, alarmOf(lunch).triggerAtTime);

		shadowOf(mContext.getSystemService(AlarmManager.class)).fireAlarm(alarmOf(dentist));
		TestDevice.idle();
		List<Notification> posted = notifications();
		assertEquals(1, posted.size());
		assertEquals("Dentist", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		String text = String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		// The text must end with the begin time as hours and minutes (%tR) in the default locale.
		assertTrue(text, text.endsWith(String.format(Locale.getDefault(), "%tR", begin)));

		// a tap starts the app, which opens the event in the editor
		controller.pause().stop().destroy();
		// The notification's saved intent starts a new instance after the first one is destroyed.
		Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		PersonalCalendarMain main = TestDevice.launch(tap).get();
		// The editor is started for a result; the event is passed as the int extra "eventId".
		Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(mContext.getPackageName() + ".CalendarEventEdit", editor.getComponent().getClassName());
		assertEquals(dentist, editor.getIntExtra("eventId", -1));
		assertEquals("Dentist", editor.getStringExtra("title"));
	}

	@Test
	public void aClockChangeWithTheAppClosedSetsTheReminderAddedMeanwhile() {
		ActivityController<PersonalCalendarMain> controller = TestDevice.launch(TestDevice.launcherIntent());
		clickPreference(TestDevice.openSettings(controller.get()).get(), "default_remindEvents");
		// The app is closed before the event and its reminder are written, so only the broadcast
		// can set the alarm.
		controller.pause().stop().destroy();
		long begin = (System.currentTimeMillis() / 60000 + 90) * 60000;
		long dentist = TestDevice.remind(TestDevice.event(TestDevice.localCalendar("Phone", 0xff3f7fbf), "Dentist", begin, begin + 3600000L, false, null), 30);

		// No activity is running here; the broadcast alone must lead to the new alarm.
		mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		TestDevice.idle();

		assertNotNull("alarm set", alarmOf(dentist));
		assertEquals(begin - 30 * 60000, alarmOf(dentist).triggerAtTime);
	}

	@Test
	public void midnightAlarmMovesTodayAndRedraws() {
		PersonalCalendarMain main = launchWithRuntimeReceiver();
		ScheduledAlarm midnight = alarm(MIDNIGHT_PASSED);
		// The midnight alarm fires at the start of tomorrow and repeats once a day.
		assertEquals(TestDevice.day(1).getTimeInMillis(), midnight.triggerAtTime);
		assertEquals(AlarmManager.INTERVAL_DAY, midnight.interval);

		View dayView = PersonalCalendarMain.invalidateView(6);
		// Today is moved back one day so the alarm has something to correct; the invalidation flag
		// is cleared so that only a redraw caused by the alarm counts.
		CalendarView.mToday = TestDevice.day(-1);
		shadowOf(dayView).clearWasInvalidated();
		shadowOf(mContext.getSystemService(AlarmManager.class)).fireAlarm(midnight);
		TestDevice.idle();

		assertEquals(TestDevice.day(0), CalendarView.mToday);
		assertTrue(shadowOf(dayView).wasInvalidated());
		// The licence state stays valid across the broadcast.
		assertTrue(main.licenceValid);
	}

	@Test
	public void timeChangesMoveTodayAndTheCalendarProvidersChangeReloads() {
		PersonalCalendarMain main = launchWithRuntimeReceiver();
		// Each of the three actions starts from yesterday and must set today back to the current
		// day.
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			CalendarView.mToday = TestDevice.day(-1);
			mContext.sendBroadcast(new Intent(action));
			TestDevice.idle();
			assertEquals(action, TestDevice.day(0), CalendarView.mToday);
		}

		// another app writes an event for today; the calendar provider tells of it
		assertEquals(Arrays.asList(), titles(allDayList(main, TestDevice.day(0))));
		// An all-day event covering today's UTC day, in a calendar of its own.
		long utc = TestDevice.utcDay(TestDevice.day(0));
		TestDevice.event(TestDevice.localCalendar("Synced", 0xff3f7fbf), "Synced meeting", utc, utc + 86400000L, true, null);
		mContext.sendBroadcast(new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI));
		// The provider change reloads the events on another thread, which is awaited before the
		// list is read.
		awaitReload();

		assertEquals(Arrays.asList("Synced meeting"), titles(allDayList(main, TestDevice.day(0))));
		assertTrue(main.licenceValid);
	}

	@Test
	public void bootSetsTheMidnightAlarmAgain() {
		// Only the boot broadcast is sent; the app is never started in this test.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestDevice.idle();

		ScheduledAlarm midnight = alarm(MIDNIGHT_PASSED);
		assertNotNull(midnight);
		assertEquals(TestDevice.day(1).getTimeInMillis(), midnight.triggerAtTime);
	}

	/** Shows the contacts' dates in their own colour; filterDoubled as given. */
	private void showContactDates(boolean filterDoubled) {
		// Every caller passes false, so the filter for doubled events starts off and is switched
		// on only by a tap in the settings.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("default_showContactBirthdays", true)
				.putBoolean("pref_useContactsEventColor", true)
				.putInt("pref_contactsEventColor", CONTACT_COLOR)
				.putBoolean("pref_filterDoubledContactEvents", filterDoubled)
				.commit();
	}

	private PersonalCalendarMain launchInDayView() {
		Intent intent = TestDevice.launcherIntent();
		// The extra makes the app open in the day view, which the list helpers use.
		intent.putExtra("calendarView", "DayView");
		return TestDevice.launch(intent).get();
	}

	/**
	 * Starts the app and lets the 20 s pass after which it registers its receiver, before the
	 * options menu (and with it the licence timer) is made: the activity is shown only then.
	 */
	private PersonalCalendarMain launchWithRuntimeReceiver() {
		Intent intent = TestDevice.launcherIntent();
		intent.putExtra("calendarView", "DayView");
		// The lifecycle is driven step by step here, so the clock can advance between resume and
		// visible.
		ActivityController<PersonalCalendarMain> controller = Robolectric.buildActivity(PersonalCalendarMain.class, intent)
				.create().start().resume();
		// Twenty seconds of main-looper time pass before the activity becomes visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		controller.visible();
		TestDevice.idle();
		draw(controller.get());
		return controller.get();
	}

	/** The day view of the day, drawn as a person sees it; returns its list of all-day events. */
	private static ListView allDayList(PersonalCalendarMain main, Calendar day) {
		// The day is shown with 6, and the flipper's current page is then that day's page.
		main.showDate(day, 6);
		View page = ((ViewFlipper) main.findViewById(R.id.dayViewFlipper)).getCurrentView();
		// The page loads its events only when drawn.
		draw(main);
		return (ListView) page.findViewById(R.id.lvEvents);
	}

	/** Draws the screen (the views load their days when drawn) and runs what the drawing posts. */
	private static void draw(PersonalCalendarMain main) {
		TestDevice.draw(main.getWindow().getDecorView());
		TestDevice.idle();
	}

	/** The titles of the rows a list's adapter makes. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// A list with no adapter gives an empty list of titles.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString());
		return titles;
	}

	/** A tap on the check box preference, which checks it. */
	private static void clickPreference(PreferenceActivity settings, String key) {
		// The key must name a CheckBoxPreference, or the cast fails.
		CheckBoxPreference preference = (CheckBoxPreference) settings.findPreference(key);
		TestDevice.tap(settings, preference);
		// The tap must leave the box checked, so this helper only suits preferences that start
		// unchecked.
		assertTrue(preference.isChecked());
	}

	private ScheduledAlarm alarm(String action) {
		// Returns the first alarm whose PendingIntent holds an intent with the action, or null if
		// there is none.
		for (ScheduledAlarm alarm : shadowOf(mContext.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	private ScheduledAlarm alarmOf(long eventId) {
		// Matches the int extra "eventId" against the event's id; alarms without the extra give -1
		// and never match.
		for (ScheduledAlarm alarm : shadowOf(mContext.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("eventId", -1) == eventId)
				return alarm;
		return null;
	}

	private List<Notification> notifications() {
		return shadowOf(mContext.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Waits for the service's reload thread and runs what it hands to the main thread. */
	private static void awaitReload() {
		// Runs the main looper first so the reload thread has been started.
		TestDevice.idle();
		// Joins every live thread named "reloadEvents", each for up to 10 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			try {
				if (thread.getName().equals("reloadEvents"))
					thread.join(10000);
			}
			catch (InterruptedException e) {
				// Keeps the interrupt flag set for the test's thread.
				Thread.currentThread().interrupt();
			}
		}
		// Runs what the reload handed to the main thread.
		TestDevice.idle();
	}
}
