package de.meldaza.personalcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import de.meldaza.personalcalendarlib.R;

import standin.StandIns;

/**
 * The device of the tests and the start: the stand-ins registered, calendars and events written
 * as the device's own calendar app writes them, and the app started from its launcher entry.
 */
public final class TestDevice {

	private TestDevice() {
	}

	/** Registers the stand-ins and returns the application context. */
	public static Context setUp() {
		StandIns.register();
		return RuntimeEnvironment.getApplication();
	}

	/** Creates a local calendar through the sync-adapter URI, as the device does; returns its id. */
	public static long localCalendar(String name, int color) {
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, "Local calendar");
		calendar.put(Calendars.ACCOUNT_TYPE, "LOCAL");
		calendar.put(Calendars.NAME, name);
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		calendar.put(Calendars.CALENDAR_COLOR, color);
		calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		calendar.put(Calendars.OWNER_ACCOUNT, "phone");
		calendar.put(Calendars.VISIBLE, 1);
		calendar.put(Calendars.SYNC_EVENTS, 1);
		calendar.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(syncAdapter(Calendars.CONTENT_URI), calendar)
				.getLastPathSegment());
	}

	/**
	 * Writes an event row; an all-day event runs from the UTC midnight start for the given days, a
	 * repeating one lasts an hour from start, any other one from start to end. Returns its id.
	 */
	public static long event(long calendarId, String title, long start, long end, boolean allDay, String rule) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		if (rule != null) {
			values.put(Events.RRULE, rule);
			values.put(Events.DURATION, allDay ? "P1D" : "PT3600S");
		} else
			values.put(Events.DTEND, end);
		return Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(Events.CONTENT_URI, values).getLastPathSegment());
	}

	/** Local time in millis. */
	public static long at(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTimeInMillis();
	}

	/** UTC midnight of a date in millis, the start of an all-day event. */
	public static long utcDay(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTimeInMillis();
	}

	/** Marks the first start as done, so no setup wizard opens. */
	public static void notFirstStart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("firstStart", false).commit();
	}

	/** The launcher's intent for the activity-alias .PersonalCalendar. */
	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context, context.getPackageName() + ".PersonalCalendar"));
		return intent;
	}

	/** Starts the app with the intent (created, started, resumed, visible) and runs the main looper. */
	public static ActivityController<PersonalCalendarMain> launch(Intent intent) {
		ActivityController<PersonalCalendarMain> controller = Robolectric.buildActivity(PersonalCalendarMain.class, intent).setup();
		idle();
		return controller;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The screen as a device shows it: the window drawn, one frame of the main looper run (the
	 * layout and redraw the drawing asked for, such as a new title), and drawn again.
	 */
	public static Bitmap screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		draw(root);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return draw(root);
	}

	/** Gives the event a reminder that alerts the minutes before its start; returns the event's id. */
	public static long remind(long eventId, int minutes) {
		ContentValues reminder = new ContentValues();
		reminder.put(Reminders.EVENT_ID, eventId);
		reminder.put(Reminders.MINUTES, minutes);
		reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Reminders.CONTENT_URI, reminder);
		return eventId;
	}

	/**
	 * A contact with a name and one date of the type (Event.TYPE_BIRTHDAY, TYPE_ANNIVERSARY; START_DATE
	 * "yyyy-MM-dd" or "--MM-dd"), written as the contacts app does.
	 */
	public static void contactDate(String name, String date, int type) {
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		values.put(Event.START_DATE, date);
		values.put(Event.TYPE, type);
		contact(name, values);
	}

	/** A contact with a name and an e-mail address, written as the contacts app does. */
	public static void contactEmail(String name, String email) {
		ContentValues values = new ContentValues();
		values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
		values.put(Email.ADDRESS, email);
		contact(name, values);
	}

	/** A raw contact with its name row and the data row. */
	private static void contact(String name, ContentValues data) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		data.put(Data.RAW_CONTACT_ID, raw);
		resolver.insert(Data.CONTENT_URI, data);
	}

	/** Midnight (local time) of today plus the days. */
	public static Calendar day(int days) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_YEAR, days);
		return cal;
	}

	/** Local time in millis of the hour and minute on the calendar's date. */
	public static long time(Calendar day, int hour, int minute) {
		return at(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hour, minute);
	}

	/** UTC midnight of the calendar's date in millis, the start of an all-day event on it. */
	public static long utcDay(Calendar day) {
		return utcDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
	}

	/** A rule that sets the default time zone to the id for each test and gives the host's back after it. */
	public static TestRule timeZone(final String id) {
		return new ExternalResource() {
			private TimeZone mHost;

			@Override
			protected void before() {
				mHost = TimeZone.getDefault();
				TimeZone.setDefault(TimeZone.getTimeZone(id));
			}

			@Override
			protected void after() {
				TimeZone.setDefault(mHost);
			}
		};
	}

	/** The URI as the sync adapter of the local calendar account calls it. */
	public static Uri syncAdapter(Uri uri) {
		return uri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local calendar")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build();
	}

	/** Gives the event an extended property (such as "pcal:category"), written as the app writes it: as the sync adapter. */
	public static void property(long eventId, String name, String value) {
		ContentValues values = new ContentValues();
		values.put(ExtendedProperties.EVENT_ID, eventId);
		values.put(ExtendedProperties.NAME, name);
		values.put(ExtendedProperties.VALUE, value);
		RuntimeEnvironment.getApplication().getContentResolver().insert(syncAdapter(ExtendedProperties.CONTENT_URI), values);
	}

	/** The number of rows of the content URI that match the selection (null: all). */
	public static int count(Uri uri, String selection) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Draws the view into a bitmap of its size (the views load their days when drawn). */
	public static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * The window drawn twice into one bitmap, each time after what is due on the main looper has run
	 * (views may change their lists after a drawing pass).
	 */
	public static Bitmap drawnTwice(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 2; frame++) {
			idle();
			root.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/** All pixels of the bitmap, row by row. */
	public static int[] pixels(Bitmap bitmap) {
		int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return all;
	}

	/**
	 * Runs the main looper every 10 ms until the background work has brought the condition about, at
	 * most 5 s; returns whether it holds.
	 */
	public static boolean await(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		return condition.getAsBoolean();
	}

	/** Marks the app as used before: no setup wizard, and the widget hint and the list of changes seen. */
	public static void usedBefore() {
		notFirstStart();
		Context context = RuntimeEnvironment.getApplication();
		try {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("widgetChangesShown", true)
					.putInt("lastVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).commit();
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A rule that gives the host's uncaught-exception handler back after each test: every activity of
	 * the app installs its crash handler, which ends the process.
	 */
	public static TestRule hostCrashHandler() {
		return new ExternalResource() {
			private Thread.UncaughtExceptionHandler mHost;

			@Override
			protected void before() {
				mHost = Thread.getDefaultUncaughtExceptionHandler();
			}

			@Override
			protected void after() {
				Thread.setDefaultUncaughtExceptionHandler(mHost);
			}
		};
	}

	/** Opens the settings from the main screen's menu, shown. */
	public static ActivityController<CalendarPreferencesActivity> openSettings(PersonalCalendarMain main) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CalendarPreferencesActivity.class, intent).setup();
	}

	/** A tap on the preference in the settings' list; runs what it posts. */
	@SuppressWarnings("deprecation")
	public static void tap(PreferenceActivity settings, Preference preference) {
		preference.performClick(settings.getPreferenceScreen());
		idle();
	}

	/** Hands the finished activity's result back to the activity that started it for a result. */
	public static void result(Activity to, Activity finished) {
		shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** OK in the event or task editor, its result back to the main screen. */
	public static void save(Activity main, Activity editor) {
		editor.findViewById(R.id.btnEventEditSave).performClick();
		result(main, editor);
	}

	/** A tap at the point of the window, as a finger does: down at the time, up 50 ms later. */
	public static void tap(Activity activity, float x, float y, long time) {
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Sets the date picker dialog shown last to the day and confirms it. */
	public static void pickDate(Calendar day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
