/*
 * Checks the home-screen widgets through ShadowAppWidgetManager. place binds a provider with the
 * initialLayout from its provider XML, sets the cell size options and starts the configure
 * activity that the XML names. chooseView picks a view in the configuration, save confirms it and
 * returns the widget id, and press taps a widget button. picture and screen lay the widget out at
 * its size, draw it on dark grey into a PNG under target/ and return the calendar bitmap. pixels
 * counts the pixels in one hue, so a test can tell whether events in the calendar's colour were
 * drawn. TestDevice.idle runs after each interaction so queued work finishes before the checks.
 */
package de.meldaza.personalcalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.TestDevice;
import de.meldaza.personalcalendarlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import standin.WeatherServer;

/**
 * The home-screen widgets, hosted by ShadowAppWidgetManager as the home screen hosts
 * them: placed from their provider XML, configured, drawn, tapped and redrawn by broadcasts. The
 * pictures are written to target/widget_*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

	/**
	 * The namespace for reading android: attributes from the provider XML.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/** The colour of the device's calendar; events are drawn in its hue. */
	private static final int PHONE = 0xffc02090;
	/**
	 * The broadcast test alternates GREEN and PHONE, so each redraw must show a colour the
	 * previous picture did not.
	 */
	private static final int GREEN = 0xff20a020;

	private Context mContext;
	private AppWidgetManager mManager;
	private ShadowAppWidgetManager mHost;
	private long mCalendarId;
	private Calendar mNow;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		TestDevice.notFirstStart();
		mManager = AppWidgetManager.getInstance(mContext);
		mHost = shadowOf(mManager);
		// a fresh process: no calendar data kept from an earlier widget
		PersonalCalendarWidget.calendarService = null;
		// Events take their colour from this calendar, so PHONE-hued pixels mean events were
		// drawn.
		mCalendarId = TestDevice.localCalendar("Phone", PHONE);
		mNow = Calendar.getInstance();
	}

	@Test
	public void eachSizeIsConfiguredAndDrawsTheCalendarsEvents() throws Exception {
		long dentist = TestDevice.time(mNow, 10, 0);
		TestDevice.event(mCalendarId, "Dentist", dentist, dentist + 3600000L, false, null);
		// A weekly series that started yesterday, so its occurrences appear in the views that span
		// several days.
		TestDevice.event(mCalendarId, "Team meeting", dentist - 86400000L, 0, false, "FREQ=WEEKLY");

		// Each row holds the provider class, its columns and rows, and a view value from
		// R.array.views_values.
		Object[][] sizes = {
				{ PersonalCalendarWidget4x1.class, 4, 1, "MonthView" },
				{ PersonalCalendarWidget4x2.class, 4, 2, "WeekCellsView" },
				{ PersonalCalendarWidget4x3.class, 4, 3, "CombiView" },
				{ PersonalCalendarWidget4x4.class, 4, 4, "DayView" },
				{ PersonalCalendarWidget4x5.class, 4, 5, "WeekView" },
				{ PersonalCalendarWidget7x6.class, 7, 6, "YearColumnView" } };
		for (Object[] size : sizes) {
			String name = size[1] + "x" + size[2];
			@SuppressWarnings("unchecked")
			Activity config = place((Class<? extends AppWidgetProvider>) size[0], (Integer) size[1], (Integer) size[2]);
			// The configure activity's name ends with the size: for example
			// PCWidgetConfigActivity4x4 leaves "4x4".
			assertEquals(name, config.getClass().getSimpleName().substring("PCWidgetConfigActivity".length()));
			chooseView(config, (String) size[3]);
			if (size[2].equals(1)) {
				// the month's following weeks: one
				config.findViewById(R.id.rbShowFollowingWeeks).performClick();
				((Spinner) config.findViewById(R.id.spNumWeeks)).setSelection(0);
			}
			Bitmap picture = picture(save(config), "widget_" + name + "_" + size[3]);
			// Any PHONE-hued pixel, counted from column 0, shows that events were drawn.
			assertTrue(size[3] + " shows the events", pixels(picture, PHONE, 0) > 0);
		}
	}

	@Test
	public void overviewDrawsTheCalendarAndTheForecastStrip() throws Exception {
		long dentist = TestDevice.time(mNow, 10, 0);
		TestDevice.event(mCalendarId, "Dentist", dentist, dentist + 3600000L, false, null);
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("default_showWeather", true)
				.putString("default_weatherLocation", "Berlin, DE").commit();
		// The server runs only in this test; the finally block stops it even when an assert fails.
		WeatherServer.start();
		try {
			Activity config = place(WidgetOverview.class, 4, 4);
			((Spinner) config.findViewById(R.id.widget_spCalendarView)).setSelection(0);	// Month
			// Lets the spinner's selection handling run before saving.
			TestDevice.idle();
			int id = save(config);
			assertTrue(pixels(picture(id, "widget_overview"), PHONE, 0) > 0);

			// the widget has no saved forecast yet: it asks for one and is drawn again when it came
			View widget = mHost.getViewFor(id);
			// Waits up to 200 × 20 ms = 4 seconds for the third temperature to appear. The view is
			// fetched again each round, so the check reads what the host currently shows.
			for (int i = 0; i < 200 && widget.findViewById(R.id.tvTemp3).getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(20);
				TestDevice.idle();
				widget = mHost.getViewFor(id);
			}
			int[] temps = { R.id.tvTemp1, R.id.tvTemp2, R.id.tvTemp3 };
			int[] icons = { R.id.ivWeatherIcon1, R.id.ivWeatherIcon2, R.id.ivWeatherIcon3 };
			for (int i = 0; i < 3; i++) {
				TextView temp = (TextView) widget.findViewById(temps[i]);
				assertEquals(View.VISIBLE, temp.getVisibility());
				// The text is a whole number with an optional minus and a degree sign, for example
				// "12°" or "-3°".
				assertTrue(temp.getText().toString(), temp.getText().toString().matches("-?\\d+°"));
				assertNotNull(((ImageView) widget.findViewById(icons[i])).getDrawable());
			}
			assertTrue(((TextView) widget.findViewById(R.id.tvTime1)).getText().toString().matches("\\d\\d:\\d\\d"));
			assertTrue(pixels(picture(id, "widget_overview_weather"), PHONE, 0) > 0);
		} finally {
			WeatherServer.stop();
		}
	}

	@Test
	public void navigationButtonsMoveTheShownMonth() throws Exception {
		Calendar concert = Calendar.getInstance();
		// The day is set to the 15th before the month is moved, because every month has a 15th, so
		// the event lands in the following month.
		concert.set(Calendar.DAY_OF_MONTH, 15);
		concert.add(Calendar.MONTH, 1);
		long start = TestDevice.time(concert, 19, 0);
		TestDevice.event(mCalendarId, "Concert", start, start + 7200000L, false, null);
		int id = monthWidget();
		// A second month widget that is never pressed, to show that navigation moves only the
		// pressed widget.
		int other = monthWidget();
		Bitmap thisMonth = picture(id, "widget_month");
		// The current month holds no event, so there are no PHONE pixels and the Today button
		// stays hidden.
		assertEquals(0, pixels(thisMonth, PHONE, 0));
		assertEquals(View.GONE, mHost.getViewFor(id).findViewById(R.id.btnToday).getVisibility());

		// After Right, the next month shows the event, Today appears and the progress bar is
		// hidden again.
		press(id, R.id.btnRight);
		assertTrue(pixels(picture(id, "widget_month_next"), PHONE, 0) > 0);
		assertEquals(View.VISIBLE, mHost.getViewFor(id).findViewById(R.id.btnToday).getVisibility());
		assertEquals(View.GONE, mHost.getViewFor(id).findViewById(R.id.progressBar).getVisibility());
		// only the pressed widget moves
		assertEquals(0, pixels(picture(other, "widget_month_other"), PHONE, 0));

		press(id, R.id.btnToday);
		// Today returns to a bitmap that is pixel for pixel the same as the first one.
		assertTrue(picture(id, "widget_month_today").sameAs(thisMonth));
		assertEquals(View.GONE, mHost.getViewFor(id).findViewById(R.id.btnToday).getVisibility());

		// Left from the current month shows the month before: a different picture, with no event.
		press(id, R.id.btnLeft);
		Bitmap before = picture(id, "widget_month_before");
		assertFalse(before.sameAs(thisMonth));
		assertEquals(0, pixels(before, PHONE, 0));
	}

	@Test
	public void sizeButtonsAdjustTheWidgetUntilOk() throws Exception {
		Activity config = place(PersonalCalendarWidget4x4.class, 4, 4);
		// the size adjustment box (shown on devices before Android 4.1)
		((CheckBox) config.findViewById(R.id.cbWidgetSizeAdjustment)).setChecked(true);
		int id = save(config);
		assertNotNull(mHost.getViewFor(id).findViewById(R.id.btnOk));
		assertNull(mHost.getViewFor(id).findViewById(R.id.btnLeft));

		press(id, R.id.btnTaller2);
		press(id, R.id.btnSmaller);
		press(id, R.id.btnHigher);
		assertNotNull(mHost.getViewFor(id).findViewById(R.id.btnOk));
		picture(id, "widget_size_adjustment");

		// OK ends the adjustment and brings back the normal layout. The size found is stored under
		// the key of the widget's size.
		press(id, R.id.btnOk);
		assertNull(mHost.getViewFor(id).findViewById(R.id.btnOk));
		assertNotNull(mHost.getViewFor(id).findViewById(R.id.btnLeft));
		// the size found is kept for the next widget of this size
		assertEquals("90x10", mContext.getSharedPreferences(PCWidgetConfigActivity.PREFS_NAME, 0).getString("4x4", null));
	}

	@Test
	public void settingsButtonReopensTheConfiguration() throws Exception {
		Activity config = place(PersonalCalendarWidget4x4.class, 4, 4);
		chooseView(config, "WeekView");
		((SeekBar) config.findViewById(R.id.sbTransparency)).setProgress(40);
		int id = save(config);

		// Settings starts PCWidgetConfigActivity with the widget id and "reconfig" set to true.
		// Building that activity restores the chosen view (position 3, Week).
		press(id, R.id.btnSettings);
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PCWidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(settings.getBooleanExtra("reconfig", false));
		Activity reconfig = Robolectric.buildActivity(PCWidgetConfigActivity.class, settings).setup().get();
		assertEquals(3, ((Spinner) reconfig.findViewById(R.id.widget_spCalendarView)).getSelectedItemPosition());	// Week
		// the restored design does not reset the stored transparency
		TestDevice.idle();
		assertEquals(40, ((SeekBar) reconfig.findViewById(R.id.sbTransparency)).getProgress());

		chooseView(reconfig, "AgendaView");
		// Saving the reopened configuration answers with the same widget id, not a new one.
		assertEquals(id, save(reconfig));
		assertEquals(40, mContext.getSharedPreferences(PCWidgetConfigActivity.PREFS_NAME, 0).getInt("transparency_" + id, -1));
		View widget = mHost.getViewFor(id);
		assertNotNull(widget.findViewById(R.id.lvEvents));
		// The agenda header shows today's date in the FULL date format.
		assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()),
				((TextView) widget.findViewById(R.id.tvHeader)).getText().toString());
	}

	@Test
	public void tappingTheWidgetOpensTheAppInItsViewAndAnEventInTheEditor() throws Exception {
		long dentist = TestDevice.time(mNow, 10, 0);
		long eventId = TestDevice.event(mCalendarId, "Dentist", dentist, dentist + 3600000L, false, null);
		Activity config = place(PersonalCalendarWidget4x4.class, 4, 4);
		chooseView(config, "DayView");
		int id = save(config);

		// A tap on the calendar picture opens the app in the widget's view: mViewMode 6 for the
		// day view, 4 for the week view.
		mHost.getViewFor(id).findViewById(R.id.widget_test_ivTest).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(".PersonalCalendar", open.getComponent().getShortClassName());
		assertEquals(6, TestDevice.launch(open).get().mViewMode);	// the day view

		// a second widget opens the app in its own view, not the first one's
		config = place(PersonalCalendarWidget4x4.class, 4, 4);
		chooseView(config, "WeekView");
		mHost.getViewFor(save(config)).findViewById(R.id.widget_test_ivTest).performClick();
		open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(4, TestDevice.launch(open).get().mViewMode);	// the week view

		config = place(PersonalCalendarWidget4x3.class, 4, 3);
		chooseView(config, "AgendaView");
		id = save(config);
		ListView list = list(id, AgendaWidgetService.class, "widget_agenda_tap");
		// A tap on an agenda row opens ACTION_VIEW with the event's URI. Launching the app with
		// that intent starts CalendarEventEdit with the event's title.
		list.performItemClick(list.getChildAt(0), 0, 0);
		open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(eventId, ContentUris.parseId(open.getData()));
		PersonalCalendarMain app = TestDevice.launch(open).get();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(mContext.getPackageName() + ".CalendarEventEdit", edit.getComponent().getClassName());
		assertEquals("Dentist", edit.getStringExtra("title"));
	}

	@Test
	public void agendaAndTasksListsFillWithTheSelectedEntries() throws Exception {
		long dentist = TestDevice.time(mNow, 10, 0);
		TestDevice.event(mCalendarId, "Dentist", dentist, dentist + 3600000L, false, null);
		// Trip starts 35 days ahead, past the four weeks the agenda shows, so it is left out.
		TestDevice.event(mCalendarId, "Trip", dentist + 35 * 86400000L, dentist + 36 * 86400000L, false, null);
		long train = TestDevice.time(mNow, 20, 0);
		// The night train runs from 20:00 for 14 hours, crossing midnight to 10:00. It appears
		// twice: once in today's rows and once at the start of tomorrow's.
		TestDevice.event(mCalendarId, "Night train", train, train + 14 * 3600000L, false, null);
		task("Buy milk", dentist + 86400000L, 0);
		// Two calendar tasks with task states 0 and 2. Only the state-0 task appears in the tasks
		// list, and neither appears in the agenda.
		task("Pay rent", dentist + 86400000L, 2);

		Activity config = place(PersonalCalendarWidget4x3.class, 4, 3);
		chooseView(config, "AgendaView");
		int agenda = save(config);
		config = place(PersonalCalendarWidget4x4.class, 4, 4);
		chooseView(config, "TasksView");
		int tasks = save(config);

		// the next four weeks' events without the tasks; the open tasks
		ListView list = list(agenda, AgendaWidgetService.class, "widget_agenda");
		assertEquals(List.of("Dentist", "Night train", "Night train"), titles(list));
		// the night train's morning part starts tomorrow's rows with tomorrow's date
		Calendar tomorrow = (Calendar) mNow.clone();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		assertEquals(String.valueOf(tomorrow.get(Calendar.DAY_OF_MONTH)),
				((TextView) list.getChildAt(2).findViewById(R.id.tvDayNumber)).getText().toString());
		assertEquals(List.of("Buy milk"), titles(list(tasks, TasksWidgetService.class, "widget_tasks")));
		assertEquals(mContext.getString(R.string.tasks), ((TextView) mHost.getViewFor(tasks).findViewById(R.id.tvHeader)).getText().toString());
	}

	@Test
	public void eventDateTimeAndLocaleBroadcastsRedrawTheWidgets() throws Exception {
		// A weekly event, so every month column of the year view has occurrences to colour.
		TestDevice.event(mCalendarId, "Team meeting", TestDevice.time(mNow, 10, 0), 0, false, "FREQ=WEEKLY");
		Activity config = place(PersonalCalendarWidget7x6.class, 7, 6);
		chooseView(config, "YearColumnView");
		int year = save(config);
		config = place(WidgetOverview.class, 4, 4);
		((Spinner) config.findViewById(R.id.widget_spCalendarView)).setSelection(4);	// Day
		TestDevice.idle();
		int overview = save(config);

		String[] actions = { "de.meldaza.personalcalendar.EVENT_MODIFIED", "de.meldaza.personalcalendar.MIDNIGHT_PASSED",
				"de.meldaza.personalcalendar.CONFIGURATION_CHANGED", Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
				Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_DATE_CHANGED };
		int color = PHONE;
		// Before each broadcast the calendar's colour is switched through the sync-adapter URI.
		// The pictures must not show the new colour yet, because nothing has redrawn them.
		for (String action : actions) {
			color = color == PHONE ? GREEN : PHONE;
			ContentValues values = new ContentValues();
			values.put(Calendars.CALENDAR_COLOR, color);
			mContext.getContentResolver().update(ContentUris.withAppendedId(TestDevice.syncAdapter(Calendars.CONTENT_URI), mCalendarId), values, null, null);
			assertEquals(action, 0, pixels(picture(year, "widget_redraw"), color, 0));
			assertEquals(action, 0, pixels(picture(overview, "widget_redraw_overview"), color, 0));

			// After the broadcast and idle, both widgets must show the new colour, so the action
			// led to a fresh read and redraw.
			mContext.sendBroadcast(new Intent(action));
			TestDevice.idle();
			// the year's columns start at this month and go on past December: the third one (the
			// month after next) is read afresh too
			Bitmap picture = picture(year, "widget_redraw");
			assertTrue(action, pixels(picture, color, picture.getWidth() * 2 / 3) > 0);
			assertTrue(action, pixels(picture(overview, "widget_redraw_overview"), color, 0) > 0);
		}
	}

	/** A task kept in the calendar, as the app writes it: an event with its task state. */
	private void task(String title, long start, int state) {
		// The task is an event row plus a "pcal:taskState" extended property.
		long id = TestDevice.event(mCalendarId, title, start, start + 3600000L, false, null);
		TestDevice.property(id, "pcal:taskState", String.valueOf(state));
	}

	/** A 4x4 widget showing the month. */
	private int monthWidget() throws Exception {
		Activity config = place(PersonalCalendarWidget4x4.class, 4, 4);
		chooseView(config, "MonthView");
		return save(config);
	}

	/**
	 * Places a widget as the home screen does: binds it with the initial layout of its provider
	 * XML, gives it the size of its cells and starts the configure activity the XML names.
	 */
	private Activity place(Class<? extends AppWidgetProvider> provider, int columns, int rows) throws Exception {
		// Reads the receiver's provider meta-data and skips to the first start tag, the provider
		// element, whose initialLayout binds the widget.
		ActivityInfo receiver = mContext.getPackageManager().getReceiverInfo(new ComponentName(mContext, provider), PackageManager.GET_META_DATA);
		XmlResourceParser xml = mContext.getResources().getXml(receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (xml.next() != XmlPullParser.START_TAG)
			;
		int id = mHost.createWidget(provider, xml.getAttributeResourceValue(ANDROID, "initialLayout", 0));
		Bundle options = new Bundle();
		// The cell sizes give the option ranges: a 4x4 widget gets widths from 320 to 424 and
		// heights from 296 to 400.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, columns * 80);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, columns * 106);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, rows * 74);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, rows * 100);
		mManager.updateAppWidgetOptions(id, options);
		// The configure class comes from the XML's "configure" attribute and is loaded by name to
		// build the activity.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName(mContext, xml.getAttributeValue(ANDROID, "configure"))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(configure.getComponent().getClassName());
		return Robolectric.buildActivity(activity, configure).setup().get();
	}

	/** Chooses a view in the configuration's view spinner. */
	private void chooseView(Activity config, String view) {
		// A name that matches no entry in views_values leaves the spinner as it was.
		String[] views = mContext.getResources().getStringArray(R.array.views_values);
		for (int i = 0; i < views.length; i++)
			if (views[i].equals(view))
				((Spinner) config.findViewById(R.id.widget_spCalendarView)).setSelection(i);
		TestDevice.idle();
	}

	/** Confirms the configuration; returns the widget id it answers with. */
	private int save(Activity config) {
		config.findViewById(R.id.widget_btnSave).performClick();
		TestDevice.idle();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The widget id comes from the result intent; -1 means the extra was missing.
		return shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	}

	/** Presses a button of the widget. */
	private void press(int id, int button) {
		mHost.getViewFor(id).findViewById(button).performClick();
		TestDevice.idle();
	}

	/** The calendar picture the widget shows; the whole widget is written to target/name.png. */
	private Bitmap picture(int id, String name) throws IOException {
		View widget = screen(id, name);
		// Uses ivCalendar where the layout has one, and widget_test_ivTest otherwise.
		ImageView image = (ImageView) widget.findViewById(widget.findViewById(R.id.ivCalendar) != null ? R.id.ivCalendar : R.id.widget_test_ivTest);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	/** Lays the widget out at its size and writes it, on the home screen, to target/name.png. */
	private View screen(int id, String name) throws IOException {
		View widget = mHost.getViewFor(id);
		Bundle options = mManager.getAppWidgetOptions(id);
		int width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		// Minimum width and maximum height: a 4x4 widget is drawn at 320 × 400 pixels.
		int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, width, height);
		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen.eraseColor(Color.DKGRAY);
		widget.draw(new Canvas(screen));
		// The path is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return widget;
	}

	/**
	 * The widget's list, filled as the home screen's list adapter fills it: with the rows of the
	 * service the widget binds it to, marked as collection items.
	 */
	private ListView list(int id, Class<? extends RemoteViewsService> service, String name) throws IOException {
		ListView list = (ListView) mHost.getViewFor(id).findViewById(R.id.lvEvents);
		// Checks that the list is bound to the expected service. The factory is then taken
		// straight from that service and asked to load its data before any row is counted.
		Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		assertEquals(service.getName(), intent.getComponent().getClassName());
		final RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(service).onGetViewFactory(intent);
		rows.onDataSetChanged();
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.getCount();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return rows.getItemId(position);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(position);
				// Marks each row as a collection item, as a host's list does, so the rows behave
				// like widget list rows when the item click test taps them.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return row.apply(mContext, parent);
			}
		});
		// Laying out and drawing makes the ListView create its child rows, which titles and
		// getChildAt read, so this must run before they are used.
		screen(id, name);
		return list;
	}

	/** The titles of the list's rows. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Only the rows laid out at the widget's height are counted.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
		return titles;
	}

	/** The number of pixels from column x0 on in the hue of the colour (its tints included). */
	private static int pixels(Bitmap bitmap, int color, int x0) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float hue = hsv[0];
		int[] pixels = TestDevice.pixels(bitmap);
		int n = 0;
		for (int i = 0; i < pixels.length; i++) {
			// i % width gives the pixel's column, so columns left of x0 are skipped.
			if (i % bitmap.getWidth() < x0)
				continue;
			Color.colorToHSV(pixels[i], hsv);
			// Hue distance wraps around the circle: hues 350 and 5 give d = 345, then min(345, 15)
			// = 15, which is not under 15 and so does not count. Saturation and value above 0.3
			// exclude grey, dark and pale pixels.
			float d = Math.abs(hsv[0] - hue);
			if (Math.min(d, 360 - d) < 15 && hsv[1] > 0.3f && hsv[2] > 0.3f)
				n++;
		}
		return n;
	}
}
