package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import standin.StandIns;

/**
 * Event and birthday reminders as the device starts them: the boot broadcast reaches
 * PCReceiver, which has PCalNotifier set alarms and post notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PCalNotifierTest {

	private Application mContext;
	private ContentResolver mResolver;

	@Before
	public void setUp() {
		StandIns.register();
		mContext = RuntimeEnvironment.getApplication();
		mResolver = mContext.getContentResolver();
	}

	@Test
	public void eventReminderDueInTenMinutesIsShownByItsAlarm() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("default_remindEvents", true).commit();
		long begin = (System.currentTimeMillis() / 60000 + 25) * 60000;
		long eventId = insertEvent(insertCalendar(), "Dentist", begin);
		ContentValues reminder = new ContentValues();
		reminder.put(Reminders.EVENT_ID, eventId);
		reminder.put(Reminders.MINUTES, 15);
		reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		mResolver.insert(Reminders.CONTENT_URI, reminder);

		boot();

		ScheduledAlarm alarm = null;
		AlarmManager alarmManager = mContext.getSystemService(AlarmManager.class);
		for (ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
			if ("de.meldaza.personalcalendar.REMIND_EVENT".equals(shadowOf(scheduled.operation).getSavedIntent().getAction()))
				alarm = scheduled;
		}
		assertNotNull("reminder alarm", alarm);
		assertEquals(begin - 15 * 60000, alarm.triggerAtTime);

		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();

		List<Notification> notifications = notifications().getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("Dentist", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void birthdayTomorrowIsShownOnce() {
		PersonalCalendarMain.mShowContactBirthyDays = true;
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("default_showContactBirthdays", true)
				.putBoolean("default_remindContactEvents", true)
				.putString("default_remindDaysInAdvance", "2")
				.putString("default_remindDelay", "0")
				.commit();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		insertBirthday("Anna Berg", String.format(Locale.US, "1990-%02d-%02d",
				tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)));

		boot();

		List<Notification> notifications = notifications().getAllNotifications();
		assertEquals(1, notifications.size());
		String text = String.valueOf(notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(text, text.contains("Anna Berg"));

		// dismissed, and the device starts again: the birthday is not shown a second time
		mContext.getSystemService(NotificationManager.class).cancelAll();
		boot();
		assertEquals(0, notifications().getAllNotifications().size());
	}

	private void boot() {
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(mContext.getSystemService(NotificationManager.class));
	}

	private long insertCalendar() {
		Uri uri = Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local calendar")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
				.build();
		ContentValues values = new ContentValues();
		values.put(Calendars.ACCOUNT_NAME, "Local calendar");
		values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		values.put(Calendars.NAME, "Home");
		values.put(Calendars.CALENDAR_DISPLAY_NAME, "Home");
		values.put(Calendars.CALENDAR_COLOR, 0xff3366cc);
		values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		values.put(Calendars.OWNER_ACCOUNT, "phone");
		values.put(Calendars.VISIBLE, 1);
		values.put(Calendars.SYNC_EVENTS, 1);
		values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		return ContentUris.parseId(mResolver.insert(uri, values));
	}

	private long insertEvent(long calendarId, String title, long begin) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, begin);
		values.put(Events.DTEND, begin + 60 * 60000);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		values.put(Events.HAS_ALARM, 1);
		return ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, values));
	}

	private void insertBirthday(String name, String startDate) {
		long rawContactId = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		mResolver.insert(Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		values.put(Event.START_DATE, startDate);
		values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		mResolver.insert(Data.CONTENT_URI, values);
	}
}
