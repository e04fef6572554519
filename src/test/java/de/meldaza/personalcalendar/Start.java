package de.meldaza.personalcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import standin.StandIns;

/**
 * The host's part of a start: a device with the stand-ins of its providers and a local calendar
 * holding a few events, on which the launcher starts the app (the activity-alias .PersonalCalendar).
 * {@code -Dstart.view=N} starts in view mode N (1 month .. 9 tasks), {@code -Dstart.screen=file.png}
 * writes the screen; the texts on the screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.register();
		Context context = RuntimeEnvironment.getApplication();
		deviceCalendar(context);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context, context.getPackageName() + ".PersonalCalendar"));
		String view = System.getProperty("start.view");
		if (view != null && view.length() > 0)
			intent.putExtra("calendarView", context.getResources().getStringArray(de.meldaza.personalcalendarlib.R.array.views_values)[Integer.parseInt(view) - 1]);
		PersonalCalendarMain activity = Robolectric.buildActivity(PersonalCalendarMain.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		String screen = System.getProperty("start.screen");
		if (screen != null && screen.length() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(screen)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to " + screen);
		}
		printTexts(root);
	}

	/** The device's own calendar: a local calendar with a one-off, an all-day and a weekly event. */
	private static void deviceCalendar(Context context) {
		ContentValues calendar = new ContentValues();
		calendar.put(Calendars.ACCOUNT_NAME, "Local calendar");
		calendar.put(Calendars.ACCOUNT_TYPE, "LOCAL");
		calendar.put(Calendars.NAME, "Phone");
		calendar.put(Calendars.CALENDAR_DISPLAY_NAME, "Phone");
		calendar.put(Calendars.CALENDAR_COLOR, 0xff3f7fbf);
		calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		calendar.put(Calendars.OWNER_ACCOUNT, "phone");
		calendar.put(Calendars.VISIBLE, 1);
		calendar.put(Calendars.SYNC_EVENTS, 1);
		calendar.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		long calendarId = Long.parseLong(context.getContentResolver().insert(Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter("caller_is_syncadapter", "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, "Local calendar")
				.appendQueryParameter(Calendars.ACCOUNT_TYPE, "LOCAL").build(), calendar).getLastPathSegment());

		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		event(context, calendarId, "Dentist", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L, false, null);
		day.add(Calendar.DAY_OF_MONTH, -3);
		event(context, calendarId, "Team meeting", day.getTimeInMillis(), 0, false, "FREQ=WEEKLY");
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 5);
		event(context, calendarId, "Holiday", utc.getTimeInMillis(), utc.getTimeInMillis() + 3 * 86400000L, true, null);
	}

	private static void event(Context context, long calendarId, String title, long start, long end, boolean allDay, String rule) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		if (rule != null) {
			values.put(Events.RRULE, rule);
			values.put(Events.DURATION, "PT3600S");
		} else
			values.put(Events.DTEND, end);
		context.getContentResolver().insert(Events.CONTENT_URI, values);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
