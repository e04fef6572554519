package de.meldaza.personalcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * The host's part of a start: a device with the stand-ins of its providers and a local calendar
 * holding a few events, on which the launcher starts the app (the activity-alias .PersonalCalendar).
 * {@code -Dstart.view=N} starts in view mode N (1 month .. 9 tasks), {@code -Dstart.intent=insert}
 * starts it as another app does to add an event, {@code -Dstart.screen=file.png} writes the screen;
 * the texts on the screen are printed. An activity the app starts is shown as the device shows it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {

	@Test
	public void start() throws Exception {
		Context context = TestDevice.setUp();
		deviceCalendar();

		Intent intent = TestDevice.launcherIntent();
		String view = System.getProperty("start.view");
		if (view != null && view.length() > 0)
			intent.putExtra("calendarView", context.getResources().getStringArray(de.meldaza.personalcalendarlib.R.array.views_values)[Integer.parseInt(view) - 1]);
		if ("insert".equals(System.getProperty("start.intent")))
			intent = otherAppInsert();
		Activity activity = TestDevice.launch(intent).get();
		// the device shows the activity the app starts, such as the editor of another app's event
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null && started.getComponent() != null)
			activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started)
					.setup().get();

		View root = activity.getWindow().getDecorView();
		String screen = System.getProperty("start.screen");
		if (screen != null && screen.length() > 0) {
			Bitmap bitmap = TestDevice.screen(activity);
			try (FileOutputStream out = new FileOutputStream(screen)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to " + screen);
		}
		printTexts(root);
	}

	/** The device's own calendar: a local calendar with a one-off, an all-day and a weekly event. */
	private static void deviceCalendar() {
		long calendarId = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		Calendar day = Calendar.getInstance();
		long today = TestDevice.time(day, 10, 0);
		TestDevice.event(calendarId, "Dentist", today, today + 3600000L, false, null);
		TestDevice.event(calendarId, "Team meeting", today - 3 * 86400000L, 0, false, "FREQ=WEEKLY");
		long holiday = TestDevice.utcDay(day) + 2 * 86400000L;
		TestDevice.event(calendarId, "Holiday", holiday, holiday + 3 * 86400000L, true, null);
	}

	/** What another app sends to add an event: a title, a place, today 15:00 to 17:00. */
	private static Intent otherAppInsert() {
		Calendar day = Calendar.getInstance();
		long begin = TestDevice.time(day, 15, 0);
		Intent intent = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
		intent.putExtra(Events.TITLE, "Concert");
		intent.putExtra(Events.EVENT_LOCATION, "City Hall");
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + 2 * 3600000L);
		return intent;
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
