/*
 * Checks reminders as they follow a boot. Each test stores preferences and data through
 * TestDevice, sends ACTION_BOOT_COMPLETED through boot(), idles so the receiver's work completes,
 * and then inspects the shadow alarm and notification managers. The event test follows a reminder
 * from its scheduled alarm to the notification posted when the alarm fires; the birthday test sees
 * a notification at boot and none after a second boot.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Event and birthday reminders as the device starts them: the boot broadcast reaches
 * PCReceiver, which has PCalNotifier set alarms and post notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PCalNotifierTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
	}

	@Test
	public void eventReminderDueInTenMinutesIsShownByItsAlarm() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("default_remindEvents", true).commit();
		// Rounds the current time down to the whole minute and adds 25 minutes, so a 15-minute
		// reminder is due in 10; for example 12:03:40 gives a begin of 12:28:00 and an alarm at
		// 12:13:00.
		long begin = (System.currentTimeMillis() / 60000 + 25) * 60000;
		long calendarId = TestDevice.localCalendar("Home", 0xff3366cc);
		TestDevice.remind(TestDevice.event(calendarId, "Dentist", begin, begin + 60 * 60000, false, null), 15);

		boot();

		ScheduledAlarm alarm = null;
		AlarmManager alarmManager = mContext.getSystemService(AlarmManager.class);
		// Other alarms may be scheduled as well; the last one with the reminder action is kept.
		for (ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
			if ("de.meldaza.personalcalendar.REMIND_EVENT".equals(shadowOf(scheduled.operation).getSavedIntent().getAction()))
				alarm = scheduled;
		}
		assertNotNull("reminder alarm", alarm);
		// The alarm time must be exactly the begin minus the reminder's 15 minutes.
		assertEquals(begin - 15 * 60000, alarm.triggerAtTime);

		// Firing sends the alarm's pending intent, which is what posts the notification.
		shadowOf(alarmManager).fireAlarm(alarm);
		TestDevice.idle();

		List<Notification> notifications = notifications().getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("Dentist", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void birthdayTomorrowIsShownOnce() {
		// A static flag, set directly in addition to the preference below.
		PersonalCalendarMain.mShowContactBirthyDays = true;
		// Reminding two days in advance puts a birthday tomorrow within range.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean("default_showContactBirthdays", true)
				.putBoolean("default_remindContactEvents", true)
				.putString("default_remindDaysInAdvance", "2")
				.putString("default_remindDelay", "0")
				.commit();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		// Only the month and day must match tomorrow; the birth year plays no part.
		TestDevice.contactDate("Anna Berg", String.format(Locale.US, "1990-%02d-%02d",
				tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH)), Event.TYPE_BIRTHDAY);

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
		TestDevice.idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(mContext.getSystemService(NotificationManager.class));
	}
}
