package de.meldaza.personalcalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import standin.StandIns;

/**
 * The agenda widget's list: AgendaWidgetService, with the extras PersonalCalendarWidget gives
 * it, makes a row for today's event.
 */
@RunWith(RobolectricTestRunner.class)
public class AgendaWidgetServiceTest {

	@Test
	public void todaysEventIsARowOfTheAgendaList() {
		StandIns.register();
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		Uri calendars = Calendars.CONTENT_URI.buildUpon()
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
		long calendarId = ContentUris.parseId(resolver.insert(calendars, values));
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		noon.set(Calendar.MILLISECOND, 0);
		values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, "Team meeting");
		values.put(Events.EVENT_LOCATION, "Room 4");
		values.put(Events.DTSTART, noon.getTimeInMillis());
		values.put(Events.DTEND, noon.getTimeInMillis() + 60 * 60000);
		values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		resolver.insert(Events.CONTENT_URI, values);

		Intent intent = new Intent(context, AgendaWidgetService.class);
		intent.putExtra("appWidgetId", 1);
		intent.putExtra("design", 0);
		intent.putExtra("lighten", false);
		intent.putExtra("singleline", false);
		intent.putExtra("fontsize", 11);
		intent.putExtra("hideBetweenEvents", false);
		RemoteViewsService.RemoteViewsFactory factory =
				Robolectric.setupService(AgendaWidgetService.class).onGetViewFactory(intent);

		assertEquals(1, factory.getCount());
		View row = factory.getViewAt(0).apply(context, new FrameLayout(context));
		assertEquals("Team meeting", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(String.valueOf(noon.get(Calendar.DAY_OF_MONTH)), ((TextView) row.findViewById(R.id.tvDayNumber)).getText().toString());
		String timeAndLocation = ((TextView) row.findViewById(R.id.tvTimeAndLocation)).getText().toString();
		assertTrue(timeAndLocation, timeAndLocation.endsWith(" / Room 4"));
	}
}
