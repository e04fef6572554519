/*
 * Drives the app's weather path end to end in Robolectric. Each test starts the local weather
 * server, writes default preferences that turn weather on for Berlin in metric units, clears the
 * static forecasts of PersonalCalendarMain and then launches the main screen from the launcher
 * intent. The tests run the main looper past the fetch delay and poll through TestDevice.await
 * until the background work has filled or given up on both forecasts. They then compare bitmaps
 * drawn before and after, read the cached replies through WeatherHttpClient, and click the weather
 * buttons of the main screen, the event editor and the settings' city search.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendarlib.R;
import standin.WeatherServer;

/**
 * The weather forecast fetched from the weather service's stand-in at the app's start,
 * cached and shown in the views and the event editor; the city search of the settings; the views
 * without the service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class WeatherViewsTest {

	private Context mContext;
	/**
	 * Default shared preferences; setUp seeds the weather keys here and the city search test reads
	 * the chosen place back from them.
	 */
	private SharedPreferences mPrefs;

	/**
	 * The server must run and the preferences must be committed before any test launches the main
	 * screen, or the first fetch would see neither.
	 */
	@Before
	public void setUp() throws Exception {
		mContext = TestDevice.setUp();
		TestDevice.notFirstStart();
		WeatherServer.start();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// commit writes synchronously, so the values are in place when the activity reads them at
		// launch.
		mPrefs.edit().putBoolean("default_showWeather", true).putString("default_weatherLocation", "Berlin, DE")
				.putString("default_weatherUnits", "metric").commit();
		// a new process starts without forecasts
		PersonalCalendarMain.mForecastWeather = null;
		// Static fields outlive a test in the same JVM, so both are reset; otherwise a test could
		// pass on forecasts an earlier test fetched.
		PersonalCalendarMain.mDailyForecastWeather = null;
	}

	@After
	public void tearDown() {
		WeatherServer.stop();
	}

	@Test
	public void forecastIsFetchedCachedAndShownInTheViews() {
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Bitmaps of the month view (view 1) and of the day view's date (view 6) are taken before
		// any fetch, as the baseline for the comparison below.
		Bitmap month = TestDevice.draw(PersonalCalendarMain.invalidateView(1));
		main.changeView(6);
		Bitmap date = TestDevice.draw(dateView(main));
		main.changeView(1);

		// 4 s after the start the forecasts are fetched
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The two forecasts are cached and set apart, so the wait needs both fields to be
		// non-null, not just one.
		assertTrue("timed out", TestDevice.await(() -> PersonalCalendarMain.mForecastWeather != null
				&& PersonalCalendarMain.mDailyForecastWeather != null));
		assertEquals(2, PersonalCalendarMain.mDailyForecastWeather.size());
		// Finding the quoted city in both cached replies shows that each reply was written to the
		// cache, not just parsed.
		assertTrue(WeatherHttpClient.readForecastData(mContext).contains("\"Berlin\""));
		assertTrue(WeatherHttpClient.readDailyForecastData(mContext).contains("\"Berlin\""));

		// the month view and the day view's date draw the days' weather
		assertFalse(month.sameAs(TestDevice.draw(PersonalCalendarMain.invalidateView(1))));
		main.changeView(6);
		assertFalse(date.sameAs(TestDevice.draw(dateView(main))));

		// the slider's weather button shows the 3-hour forecasts, four a row, with the place
		View weather = main.findViewById(R.id.btnWeather);
		assertEquals(View.VISIBLE, weather.getVisibility());
		weather.performClick();
		ListView forecasts = (ListView) main.findViewById(R.id.lvDayWeather);
		assertEquals(View.VISIBLE, forecasts.getVisibility());
		// the last row shows the last forecast
		DayForecast last = PersonalCalendarMain.mForecastWeather.getForecast(PersonalCalendarMain.mForecastWeather.size() - 1);
		ArrayList<View> found = new ArrayList<View>();
		// getView with a null convertView builds a fresh row for the last position, and
		// findViewsWithText searches it for the time.
		forecasts.getAdapter().getView(forecasts.getAdapter().getCount() - 1, null, forecasts)
				.findViewsWithText(found, new SimpleDateFormat("HH:mm").format(new Date(last.timestamp * 1000)), View.FIND_VIEWS_WITH_TEXT);
		assertFalse(found.isEmpty());
		assertEquals("Berlin", ((TextView) main.findViewById(R.id.tvLocation)).getText().toString());
	}

	@Test
	public void theEventEditorShowsTheForecastOfTheEventsPlace() {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		long utc = TestDevice.utcDay(tomorrow);
		// The trip is an all-day event from UTC midnight of tomorrow lasting 86,400,000 ms,
		// exactly one day.
		long trip = TestDevice.event(TestDevice.localCalendar("Phone", 0xff3f7fbf), "Trip", utc, utc + 86400000L, true, null);
		ContentValues place = new ContentValues();
		place.put(Events.EVENT_LOCATION, "Berlin, DE");
		// TestDevice.event sets no location, so the place is added by updating the event's row
		// afterwards.
		mContext.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, trip), place, null, null);
		Intent intent = TestDevice.launcherIntent();
		intent.putExtra("calendarView", "DayView");
		PersonalCalendarMain main = TestDevice.launch(intent).get();

		// the trip opened from the day view's list
		main.showDate(tomorrow, 6);
		View page = ((ViewFlipper) main.findViewById(R.id.dayViewFlipper)).getCurrentView();
		// The list of the page fills when drawn, so the window is drawn and the looper run before
		// the first item can be clicked.
		TestDevice.draw(main.getWindow().getDecorView());
		TestDevice.idle();
		((ListView) page.findViewById(R.id.lvEvents)).performItemClick(null, 0, 0);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		// Robolectric records the started intent but starts nothing, so the editor is built from
		// that intent by hand.
		CalendarEventActivity editor = Robolectric.buildActivity(CalendarEventActivity.class, edit).setup().get();

		// its weather button finds the place and shows its 3-hour forecasts, the trip's day among them
		editor.findViewById(R.id.btnWeather).performClick();
		final ListView forecasts = (ListView) editor.findViewById(R.id.lvForecast);
		// The forecast search runs in the background; the adapter being set is the signal that it
		// has finished.
		assertTrue("timed out", TestDevice.await(() -> forecasts.getAdapter() != null));
		assertEquals("Berlin, DE", ((TextView) editor.findViewById(R.id.tvCity)).getText().toString());
		ListAdapter adapter = forecasts.getAdapter();
		boolean tripDay = false;
		// the stand-in sends 40 forecasts
		for (int i = 0; i < 40; i++) {
			Calendar slot = Calendar.getInstance();
			// timestamp is in seconds; each slot is converted to a local date.
			slot.setTimeInMillis(((DayForecast) adapter.getItem(i)).timestamp * 1000);
			// Only the day of year is compared, not the year; |= keeps the flag once any slot
			// falls on the trip's day.
			tripDay |= slot.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
		}
		assertTrue(tripDay);
	}

	@Test
	public void theCitySearchOfTheSettingsListsMatchesAndTheChosenCitysForecastIsShown() {
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue("timed out", TestDevice.await(() -> "Berlin".equals(dailyCity())));
		PreferenceActivity settings = TestDevice.openSettings(main).get();
		Preference location = settings.findPreference("default_weatherLocation");

		// A blank name finds no city, so the list is empty.
		assertEquals(0, search(settings, location, " ").getAdapter().getCount());
		ListView cities = search(settings, location, "rome, it");
		// The lower-case query still finds exactly one city, listed as Rome, IT.
		assertEquals(1, cities.getAdapter().getCount());
		View rome = cities.getAdapter().getView(0, null, cities);
		assertEquals("Rome, IT", ((TextView) rome).getText().toString());
		// Choosing a row stores it under the same preference key, shows it as the summary and
		// closes the dialog, as the three checks below expect.
		cities.performItemClick(rome, 0, 0);
		assertEquals("Rome, IT", mPrefs.getString("default_weatherLocation", null));
		assertEquals("Rome, IT", location.getSummary());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// back on the main screen both forecasts are those of the new place
		settings.finish();
		// The settings' result is handed back by hand; after that the test expects both forecasts
		// to be fetched again for the new place.
		shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue("timed out", TestDevice.await(() -> "Rome".equals(dailyCity())));
		assertEquals("Rome", PersonalCalendarMain.mForecastWeather.getForecast(0).weather.location.getCity());
	}

	@Test
	public void withoutTheServiceTheViewsDrawWithoutWeather() {
		WeatherServer.stop();
		// The address under WeatherServer.PROPERTY is changed to a loopback one other than the
		// stopped server's, so the app's requests get no forecast.
		System.setProperty(WeatherServer.PROPERTY, "http://127.0.0.1:1/data/2.5/");
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		Bitmap month = TestDevice.draw(PersonalCalendarMain.invalidateView(1));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Both fields stay null on failure, so they cannot show that the fetch ended; two
		// weather-updated broadcasts are counted instead.
		assertTrue("timed out", TestDevice.await(() -> weatherUpdates() == 2));

		assertNull(PersonalCalendarMain.mForecastWeather);
		assertNull(PersonalCalendarMain.mDailyForecastWeather);
		assertEquals("", WeatherHttpClient.readForecastData(mContext));
		// An identical bitmap shows that no weather is drawn when none was fetched.
		assertTrue(month.sameAs(TestDevice.draw(PersonalCalendarMain.invalidateView(1))));
		main.findViewById(R.id.btnWeather).performClick();
		assertNull(((ListView) main.findViewById(R.id.lvDayWeather)).getAdapter());
	}

	/** Clicks the weather place, types the name into the search dialog and returns the list of places found. */
	@SuppressWarnings("deprecation")
	private static ListView search(PreferenceActivity settings, Preference location, String name) {
		location.performClick(settings.getPreferenceScreen());
		// The click has just opened the search dialog, so it is the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etCityName)).setText(name);
		dialog.findViewById(R.id.btnSearch).performClick();
		final View progress = dialog.findViewById(R.id.progressBar1);
		// Waiting for the progress bar to hide rather than for rows also covers a search that
		// finds nothing.
		assertTrue("timed out", TestDevice.await(() -> progress.getVisibility() != View.VISIBLE));
		return (ListView) dialog.findViewById(R.id.lvCities);
	}

	/**
	 * City of the first daily forecast, or null before one arrives; used as a poll condition, so
	 * it must not throw while the field is null.
	 */
	private static String dailyCity() {
		return PersonalCalendarMain.mDailyForecastWeather == null ? null
				: PersonalCalendarMain.mDailyForecastWeather.getForecast(0).weather.location.getCity();
	}

	/** The date beside the day view (shown and laid out). */
	private static View dateView(PersonalCalendarMain main) {
		// The looper runs first so the current page of the flipper is laid out before the tag
		// lookup.
		TestDevice.idle();
		return ((ViewFlipper) main.findViewById(R.id.dayViewFlipper)).getCurrentView().findViewWithTag("DateView");
	}

	/**
	 * Counts the broadcasts of the app's weather-updated action that Robolectric recorded for the
	 * application.
	 */
	private int weatherUpdates() {
		int count = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("de.meldaza.personalcalendar.WEATHER_UPDATED".equals(intent.getAction()))
				count++;
		return count;
	}
}
