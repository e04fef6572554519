package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Reminder;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.db.NotifierDBHandler;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

/**
 * Reminder notifications for events and for the birthdays and anniversaries of contacts.
 * <p>
 * Event reminders: {@link #prepareEventReminders} sets one alarm per event, at its next reminder,
 * with the action REMIND_EVENT; PCReceiver hands the alarm to {@link #showEventNotification},
 * which shows the event and sets the alarm for the following reminder. Birthdays:
 * {@link #updateContactNotification} notes the birthdays of the coming days and sets the alarm
 * REMIND_BIRTHDAY for the hour of the day chosen in the settings; {@link #processBirthdayBroadcastEvent}
 * shows the birthdays not shown yet. The notifier table of NotifierDBHandler keeps one row per
 * event (its next reminder) and per birthday, so that each reminder is shown once.
 * <p>
 * Settings read: default_remindPlaySound (sound), default_remindVibration ("always", "silent" =
 * only when the ringer is silent or on vibrate, "never") and default_timeFormat; the delay the
 * callers pass is the hour of the day for reminders given per day (birthdays, all-day events).
 */
public class PCalNotifier {

	private static final String TAG = PCalNotifier.class.getSimpleName();

	private static final String ACTION_REMIND_EVENT = "de.meldaza.personalcalendar.REMIND_EVENT";
	private static final String ACTION_REMIND_BIRTHDAY = "de.meldaza.personalcalendar.REMIND_BIRTHDAY";
	/** Notification tags; events use their id, the birthday notification id 0. */
	private static final String TAG_EVENT = "event";
	private static final String TAG_BIRTHDAY = "birthday";
	/** Values of the notifier table's type column. */
	private static final int TYPE_EVENT = 0;
	private static final int TYPE_BIRTHDAY = 1;
	/** Events this many days ahead get their reminders set. */
	private static final int LOOKAHEAD_DAYS = 28;
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Sets the alarm for the next reminder of every event of the coming four weeks, cancels the
	 * alarms of events that no longer have one, and shows reminders that fell due in the last day
	 * without being shown (the device was off).
	 *
	 * @param remindDelay hour of the day at which the reminders of all-day events count from
	 */
	public static void prepareEventReminders(Context context, int remindDelay) {
		Log.d(TAG, "prepareEventReminders() entered");
		long now = System.currentTimeMillis();
		HashMap<Integer, CalendarEvent> dueEvents = new HashMap<Integer, CalendarEvent>();
		HashMap<Integer, Long> dueTimes = new HashMap<Integer, Long>();

		Calendar day = CalendarView.midnight(now);
		Calendar end = (Calendar) day.clone();
		end.add(Calendar.DAY_OF_YEAR, LOOKAHEAD_DAYS);
		CalendarService calendarService = new CalendarService();
		calendarService.clear();
		calendarService.initialize(context);
		calendarService.mRuleStartDate.setTimeInMillis(day.getTimeInMillis());
		calendarService.mRuleStopDate.setTimeInMillis(end.getTimeInMillis());
		calendarService.readCalendar(day.getTimeInMillis(), end.getTimeInMillis());
		for (; day.before(end); day.add(Calendar.DAY_OF_YEAR, 1)) {
			for (ArrayList<CalendarEvent> list : calendarService.getEventsForDay(day)) {
				for (CalendarEvent calEvent : list) {
					if (calEvent.isContactEvent() || calEvent.isTask || calEvent.isCancelled()
							|| calEvent.isDeclined() || !calEvent.hasReminder())
						continue;
					for (Reminder reminder : calEvent.getReminderList()) {
						if (reminder.method == Reminder.SMS || reminder.method == Reminder.EMAIL)
							continue;
						long time = getReminderTime(calEvent, reminder.minutes, remindDelay);
						Long earlier = dueTimes.get(calEvent.id);
						if (time > now && (earlier == null || time < earlier)) {
							dueTimes.put(calEvent.id, time);
							dueEvents.put(calEvent.id, calEvent);
						}
					}
				}
			}
		}

		NotifierDBHandler dbHandler = new NotifierDBHandler(context);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		try {
			Cursor cursor = db.query(NotifierDBHandler.TABLE_NAME_NOTIFIER,
					new String[] { NotifierDBHandler.NOTIFIER_EVENTID, NotifierDBHandler.NOTIFIER_EVENTDATE,
							NotifierDBHandler.NOTIFIER_REMINDERDATE, NotifierDBHandler.NOTIFIER_MESSAGE,
							NotifierDBHandler.NOTIFIER_FINISHED },
					NotifierDBHandler.NOTIFIER_TYPE + "=?", new String[] { String.valueOf(TYPE_EVENT) },
					null, null, null);
			try {
				while (cursor.moveToNext()) {
					int eventId = cursor.getInt(0);
					long begin = cursor.getLong(1);
					long time = cursor.getLong(2);
					boolean finished = "1".equals(cursor.getString(4));
					Long dueTime = dueTimes.get(eventId);
					if (dueTime != null && dueTime == time && dueEvents.get(eventId).getdtstart() == begin) {
						if (finished)
							dueTimes.remove(eventId);	// this reminder was shown already
						continue;
					}
					if (!finished && time <= now && now - time < DAY) {
						Bundle extras = new Bundle();
						extras.putInt("eventId", eventId);
						extras.putString("title", cursor.getString(3));
						extras.putLong("begin", begin);
						extras.putLong("end", begin);
						CalendarEvent calEvent = calendarService.getFirstInstance(eventId);
						if (calEvent != null) {
							extras.putLong("end", begin + calEvent.getdtend() - calEvent.getdtstart());
							extras.putBoolean("allDay", calEvent.allDay);
						}
						postEventNotification(context, extras);
					}
					if (dueTime == null) {
						cancelEventAlarm(context, eventId);
						db.delete(NotifierDBHandler.TABLE_NAME_NOTIFIER, NotifierDBHandler.NOTIFIER_EVENTID + "=?",
								new String[] { String.valueOf(eventId) });
					}
				}
			} finally {
				cursor.close();
			}

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (Integer eventId : dueTimes.keySet()) {
				CalendarEvent calEvent = dueEvents.get(eventId);
				long time = dueTimes.get(eventId);
				ContentValues values = new ContentValues();
				values.put(NotifierDBHandler.NOTIFIER_EVENTID, eventId);
				values.put(NotifierDBHandler.NOTIFIER_EVENTDATE, calEvent.getdtstart());
				values.put(NotifierDBHandler.NOTIFIER_REMINDERDATE, time);
				values.put(NotifierDBHandler.NOTIFIER_TYPE, TYPE_EVENT);
				values.put(NotifierDBHandler.NOTIFIER_MESSAGE, calEvent.getTitle());
				values.put(NotifierDBHandler.NOTIFIER_FINISHED, "0");
				db.insertWithOnConflict(NotifierDBHandler.TABLE_NAME_NOTIFIER, null, values, SQLiteDatabase.CONFLICT_REPLACE);

				Intent intent = new Intent(ACTION_REMIND_EVENT);
				intent.putExtra("eventId", (int) eventId);
				intent.putExtra("title", calEvent.getTitle());
				intent.putExtra("begin", calEvent.getdtstart());
				intent.putExtra("end", calEvent.getdtend());
				intent.putExtra("allDay", calEvent.allDay);
				intent.putExtra("location", calEvent.getEventLocation());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				setAlarm(alarmManager, time, pendingIntent);
				Log.d(TAG, "prepareEventReminders(): event " + eventId + " reminds at " + time);
			}
		} finally {
			dbHandler.close();
		}
		Log.d(TAG, "prepareEventReminders() finished");
	}

	/**
	 * Answers the alarm of an event reminder: shows the event (title, time, place), notes the
	 * reminder as shown and sets the alarm of the event's next reminder.
	 *
	 * @param extras the alarm's extras: eventId, title, begin, end, allDay, location
	 */
	public static void showEventNotification(Context context, Bundle extras) {
		if (extras == null)
			return;
		postEventNotification(context, extras);

		NotifierDBHandler dbHandler = new NotifierDBHandler(context);
		try {
			ContentValues values = new ContentValues();
			values.put(NotifierDBHandler.NOTIFIER_FINISHED, "1");
			dbHandler.getWritableDatabase().update(NotifierDBHandler.TABLE_NAME_NOTIFIER, values,
					NotifierDBHandler.NOTIFIER_EVENTID + "=? AND " + NotifierDBHandler.NOTIFIER_TYPE + "=?",
					new String[] { String.valueOf(extras.getInt("eventId")), String.valueOf(TYPE_EVENT) });
		} finally {
			dbHandler.close();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prepareEventReminders(context, Integer.valueOf(prefs.getString("default_remindDelayEvents", "7")));
	}

	/**
	 * Takes the birthdays and anniversaries of the coming days: new ones are noted, those that
	 * have passed are forgotten. Birthdays not shown yet are shown at remindDelay o'clock today:
	 * at once if that hour has passed, otherwise by the alarm REMIND_BIRTHDAY.
	 *
	 * @param startDate today's midnight plus the time zone's offset, as PersonalCalendarMain computes it
	 * @param birthdays the contact events from today on
	 * @param playSound whether the notification plays the notification sound
	 * @param remindDelay hour of the day of the notification
	 * @param midnight true when called at midnight: yesterday's notification is removed
	 */
	public static void updateContactNotification(Context context, long startDate, ArrayList<CalendarEvent> birthdays,
			boolean playSound, int remindDelay, boolean midnight) {
		Log.d(TAG, "updateContactNotification(): " + birthdays.size() + " birthdays");
		long now = System.currentTimeMillis();
		Calendar remindAt = Calendar.getInstance();
		remindAt.setTimeInMillis(startDate - remindAt.getTimeZone().getOffset(now));
		remindAt.add(Calendar.HOUR_OF_DAY, remindDelay);

		if (midnight)
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(TAG_BIRTHDAY, 0);

		HashSet<Integer> ids = new HashSet<Integer>();
		for (CalendarEvent birthday : birthdays)
			ids.add(birthday.id);

		int pending;
		NotifierDBHandler dbHandler = new NotifierDBHandler(context);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		try {
			String[] type = new String[] { String.valueOf(TYPE_BIRTHDAY) };
			Cursor cursor = db.query(NotifierDBHandler.TABLE_NAME_NOTIFIER, new String[] { NotifierDBHandler.NOTIFIER_EVENTID },
					NotifierDBHandler.NOTIFIER_TYPE + "=?", type, null, null, null);
			try {
				while (cursor.moveToNext()) {
					if (!ids.contains(cursor.getInt(0)))
						db.delete(NotifierDBHandler.TABLE_NAME_NOTIFIER, NotifierDBHandler.NOTIFIER_EVENTID + "=?",
								new String[] { cursor.getString(0) });
				}
			} finally {
				cursor.close();
			}

			for (CalendarEvent birthday : birthdays) {
				long date = getDayKey(birthday.getDateStart());
				cursor = db.query(NotifierDBHandler.TABLE_NAME_NOTIFIER, new String[] { NotifierDBHandler.NOTIFIER_EVENTDATE },
						NotifierDBHandler.NOTIFIER_EVENTID + "=?", new String[] { String.valueOf(birthday.id) }, null, null, null);
				try {
					if (cursor.moveToFirst() && cursor.getLong(0) == date)
						continue;
				} finally {
					cursor.close();
				}
				ContentValues values = new ContentValues();
				values.put(NotifierDBHandler.NOTIFIER_EVENTID, birthday.id);
				values.put(NotifierDBHandler.NOTIFIER_EVENTDATE, date);
				values.put(NotifierDBHandler.NOTIFIER_REMINDERDATE, remindAt.getTimeInMillis());
				values.put(NotifierDBHandler.NOTIFIER_TYPE, TYPE_BIRTHDAY);
				values.put(NotifierDBHandler.NOTIFIER_MESSAGE, birthday.getTitle());
				values.put(NotifierDBHandler.NOTIFIER_FINISHED, "0");
				db.insertWithOnConflict(NotifierDBHandler.TABLE_NAME_NOTIFIER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			cursor = db.query(NotifierDBHandler.TABLE_NAME_NOTIFIER, new String[] { NotifierDBHandler.NOTIFIER_EVENTID },
					NotifierDBHandler.NOTIFIER_TYPE + "=? AND " + NotifierDBHandler.NOTIFIER_FINISHED + "=?",
					new String[] { String.valueOf(TYPE_BIRTHDAY), "0" }, null, null, null);
			pending = cursor.getCount();
			cursor.close();
		} finally {
			dbHandler.close();
		}
		if (pending == 0)
			return;

		Bundle extras = new Bundle();
		extras.putBoolean("playSound", playSound);
		if (now >= remindAt.getTimeInMillis()) {
			processBirthdayBroadcastEvent(context, extras);
		} else {
			Intent intent = new Intent(ACTION_REMIND_BIRTHDAY);
			intent.putExtras(extras);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			setAlarm((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), remindAt.getTimeInMillis(), pendingIntent);
			Log.d(TAG, "updateContactNotification(): " + pending + " birthdays at " + remindAt.getTime());
		}
	}

	/**
	 * Shows the birthdays and anniversaries not shown yet in one notification, each with its day
	 * (today, tomorrow or the date), and notes them as shown.
	 *
	 * @param extras the alarm's extras: playSound
	 */
	public static void processBirthdayBroadcastEvent(Context context, Bundle extras) {
		boolean playSound = extras == null || extras.getBoolean("playSound", true);
		long today = getDayKey(Calendar.getInstance());
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		ArrayList<String> lines = new ArrayList<String>();

		NotifierDBHandler dbHandler = new NotifierDBHandler(context);
		SQLiteDatabase db = dbHandler.getWritableDatabase();
		try {
			String[] selectionArgs = new String[] { String.valueOf(TYPE_BIRTHDAY), "0" };
			String selection = NotifierDBHandler.NOTIFIER_TYPE + "=? AND " + NotifierDBHandler.NOTIFIER_FINISHED + "=?";
			Cursor cursor = db.query(NotifierDBHandler.TABLE_NAME_NOTIFIER,
					new String[] { NotifierDBHandler.NOTIFIER_MESSAGE, NotifierDBHandler.NOTIFIER_EVENTDATE },
					selection, selectionArgs, null, null, NotifierDBHandler.NOTIFIER_EVENTDATE);
			try {
				while (cursor.moveToNext()) {
					long date = cursor.getLong(1);
					String day;
					if (date == today)
						day = context.getString(R.string.duration_today);
					else if (date == today + DAY)
						day = context.getString(R.string.duration_tomorrow);
					else
						day = dateFormat.format(date);
					lines.add(cursor.getString(0) + " (" + day + ")");
				}
			} finally {
				cursor.close();
			}
			if (lines.isEmpty())
				return;
			ContentValues values = new ContentValues();
			values.put(NotifierDBHandler.NOTIFIER_FINISHED, "1");
			db.update(NotifierDBHandler.TABLE_NAME_NOTIFIER, values, selection, selectionArgs);
		} finally {
			dbHandler.close();
		}

		String title = lines.size() == 1 ? lines.get(0) : context.getString(R.string.birthday) + " (" + lines.size() + ")";
		String text = TextUtils.join(", ", lines);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent tap = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		post(context, TAG_BIRTHDAY, 0, R.drawable.ic_birthday, title, text, tap, playSound);
		Log.d(TAG, "processBirthdayBroadcastEvent(): " + text);
	}

	/**
	 * Shows one event reminder; a tap opens the event in the app.
	 */
	private static void postEventNotification(Context context, Bundle extras) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int eventId = extras.getInt("eventId");
		long begin = extras.getLong("begin");
		String title = extras.getString("title");
		if (title == null || title.length() == 0)
			title = context.getString(R.string.no_title);

		String text;
		if (extras.getBoolean("allDay")) {
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			text = dateFormat.format(begin);
		} else {
			boolean hours12 = "12".equals(prefs.getString("default_timeFormat", "24"));
			text = new SimpleDateFormat(hours12 ? "EE h:mm a" : "EE HH:mm").format(begin);
		}
		String location = extras.getString("location");
		if (location != null && location.length() > 0)
			text += " / " + location;

		Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, eventId));
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
		intent.putExtra("beginTime", begin);
		intent.putExtra("endTime", extras.getLong("end", begin));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent tap = PendingIntent.getActivity(context, eventId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		post(context, TAG_EVENT, eventId, R.drawable.ic_reminder_event, title, text, tap,
				prefs.getBoolean("default_remindPlaySound", true));
		Log.d(TAG, "postEventNotification(): " + title + ", " + text);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static void post(Context context, String tag, int id, int icon, String title, String text,
			PendingIntent tap, boolean playSound) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String vibration = prefs.getString("default_remindVibration", "silent");
		boolean vibrate = "always".equals(vibration);
		if ("silent".equals(vibration)) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			vibrate = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		}
		int defaults = Notification.DEFAULT_LIGHTS;
		if (playSound)
			defaults |= Notification.DEFAULT_SOUND;
		if (vibrate)
			defaults |= Notification.DEFAULT_VIBRATE;

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setWhen(System.currentTimeMillis());
		Notification notification = Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(tag, id, notification);
	}

	@SuppressLint("NewApi")
	private static void setAlarm(AlarmManager alarmManager, long time, PendingIntent pendingIntent) {
		if (Build.VERSION.SDK_INT >= 19)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
	}

	private static void cancelEventAlarm(Context context, int eventId) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventId, new Intent(ACTION_REMIND_EVENT),
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
			pendingIntent.cancel();
		}
	}

	/**
	 * When a reminder of the given minutes is due: before the start of a timed event; for an
	 * all-day event before remindDelay o'clock of its day.
	 */
	private static long getReminderTime(CalendarEvent calEvent, int minutes, int remindDelay) {
		long start = calEvent.getdtstart();
		if (calEvent.allDay) {
			Calendar date = calEvent.getDateStart();
			Calendar local = Calendar.getInstance();
			local.clear();
			local.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
			local.add(Calendar.HOUR_OF_DAY, remindDelay);
			start = local.getTimeInMillis();
		}
		return start - minutes * 60 * 1000L;
	}

	/**
	 * The date of a Calendar, in its own time zone, as midnight UTC of that date.
	 */
	private static long getDayKey(Calendar cal) {
		Calendar key = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		key.clear();
		key.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return key.getTimeInMillis();
	}
}
