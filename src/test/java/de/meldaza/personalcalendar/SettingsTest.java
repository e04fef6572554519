/*
 * Drives the settings activity from the main screen's menu and checks how the change shows up in
 * the main screen, the calendar provider, the event editor and the static CalendarService. setUp
 * creates a local "Phone" calendar before every test, and start() must run before openSettings(),
 * since the settings are opened from mMain. The helpers that tap, choose or look up preferences
 * all work on mSettings, so they need openSettings() to have run. closeSettings() takes the
 * settings through their end and hands their result to the main screen, and only after that are
 * the main screen's views checked. tearDown resets the static colour profile state, so one test's
 * profile change does not reach the next.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.ExtendedProperties;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.ColorPreference;
import de.meldaza.personalcalendar.utils.FileExplorer;
import de.meldaza.personalcalendar.utils.StickerExplorer;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendarlib.R;

/**
 * The settings, started from the main screen's menu as a person uses them: the preferences
 * the main screen and its views read, the calendars, categories, colours and the wrong values the
 * settings check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Keys the main screen and its views read; each must be on the settings screen. */
	private static final String[] KEYS = { "default_view", "default_calendar", "default_timeFormat", "weekbeginning",
			"weekView_hideWeekend", "monthView_fontSize", "confirm_exit", "default_showContactBirthdays", "pref_useContactsEventColor",
			"pref_contactsEventColor", "pref_mainColor", "pref_filterDoubledContactEvents", "pref_defaultDuration", "default_menuEntries",
			"pref_standardReminder", "pref_hideDoubleInvitations", "dayView_monthViewAtBottom", "dayView_showWeekRow",
			"dayView_showDateColumn", "default_remindContactEvents", "default_remindEvents", "highTextContrast", "pref_showMoonPhase",
			"pref_automaticTextBlack", "pref_showCancelledEvents", "pref_hideFreeEvents", "ignoreImportedContacts", "useSingleTap",
			"preSelectDay", "pref_markSelectedDay", "drawPastEventsReduced", "drawEventsTransparent", "pref_showContactPhoto",
			"taskview_showOpenTasksOnlyInTasksView", "pref_todayMarker", "weekView_preferredView", "fontSize_combiDate",
			"fontSize_weekCells", "pref_weekView_cells_layout", "pref_viewsWeekShowMinicalendar", "pref_viewsWeeksShowEventEndTime",
			"pref_WGVSingleLine", "default_remindVibration" };

	/** A PNG image of one pixel. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/**
	 * Id of the "Phone" calendar that setUp creates for every test.
	 */
	private long mPhone;
	private PersonalCalendarMain mMain;
	/**
	 * Set by openSettings and used by every preference helper; after closeSettings it still refers
	 * to the destroyed activity until the next openSettings.
	 */
	private ActivityController<CalendarPreferencesActivity> mSettings;

	@Before
	public void setUp() {
		TestDevice.setUp();
		TestDevice.notFirstStart();
		mPhone = TestDevice.localCalendar("Phone", 0xff3f7fbf);
	}

	/** The colour profiles are held statically: the next start reads them afresh, until then the default one. */
	@After
	public void tearDown() {
		// Clearing the list makes the next start read the profiles again instead of keeping those
		// another test changed.
		ColorProfile.mColorProfiles = null;
		ColorProfile.mColorProfile = new ColorProfile(0);
		ColorProfile.defaultProfile = 0;
	}

	private void start() {
		mMain = TestDevice.launch(TestDevice.launcherIntent()).get();
	}

	/** Opens the settings from the main screen's menu. */
	private CalendarPreferencesActivity openSettings() {
		mSettings = TestDevice.openSettings(mMain);
		return mSettings.get();
	}

	/** Leaves the settings with back; the main screen gets their result. */
	private void closeSettings() {
		CalendarPreferencesActivity settings = mSettings.get();
		// The finish comes first, then pause, stop and destroy as after a back press, and only
		// then is the result passed to the main screen, which then reloads what the settings
		// changed.
		settings.finish();
		mSettings.pause().stop().destroy();
		TestDevice.result(mMain, settings);
	}

	/** A tap on a preference of the settings list. */
	private void tap(Preference preference) {
		TestDevice.tap(mSettings.get(), preference);
	}

	private void tap(String key) {
		tap(mSettings.get().findPreference(key));
	}

	private PreferenceScreen screen(String key) {
		return (PreferenceScreen) mSettings.get().findPreference(key);
	}

	/** Opens a list preference and taps the entry of the value. */
	private void choose(String key, String value) {
		// Only list preferences work here; another preference type fails the cast.
		ListPreference preference = (ListPreference) mSettings.get().findPreference(key);
		tap(preference);
		// findIndexOfValue turns the stored value into the position of its entry in the dialog's
		// list, for example "1" for the week start or a calendar's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
		TestDevice.idle();
	}

	/** Taps the positive button of an alert dialog. */
	private static void positive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
	}

	/** The child of a preference screen with the title. */
	private static Preference child(PreferenceGroup group, String title) {
		// Searches only the group's direct children and returns the first whose title matches;
		// String.valueOf turns a missing title into "null" instead of failing.
		for (int i = 0; i < group.getPreferenceCount(); i++)
			if (title.equals(String.valueOf(group.getPreference(i).getTitle())))
				return group.getPreference(i);
		return null;
	}

	/** Shown, synced, colour and time zone of the calendar in the provider; null if it is gone. */
	private static String[] calendarRow(long id) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calendars.CONTENT_URI,
				new String[] { Calendars.VISIBLE, Calendars.SYNC_EVENTS, Calendars.CALENDAR_COLOR, Calendars.CALENDAR_TIME_ZONE },
				Calendars._ID + "=?", new String[] { String.valueOf(id) }, null);
		// All four columns are read as strings: VISIBLE and SYNC_EVENTS as "0" or "1", the colour
		// as the signed decimal int.
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		c.close();
		return row;
	}

	/** In the colour dialog: enters red, green and blue and saves. */
	private static void saveColor(Dialog dialog, int red, int green, int blue) {
		((EditText) dialog.findViewById(R.id.tvColorRed)).setText(String.valueOf(red));
		((EditText) dialog.findViewById(R.id.tvColorGreen)).setText(String.valueOf(green));
		((EditText) dialog.findViewById(R.id.tvColorBlue)).setText(String.valueOf(blue));
		dialog.findViewById(R.id.btnColorSave).performClick();
		TestDevice.idle();
	}

	/** Opens the event editor for a new event, as a double tap in the day view does. */
	private CalendarEventActivity newEvent() {
		// The main screen only records the start of the editor; the test builds CalendarEventEdit
		// from that intent and sets it up.
		mMain.editEvent(null, Calendar.getInstance(), -1);
		Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(CalendarEventEdit.class, intent).setup().get();
	}

	/** Id, start and the extended property of the event with the title; null if there is none. */
	private static String[] eventRow(String title, String property) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
				new String[] { Events._ID, Events.DTSTART }, Events.TITLE + "=?", new String[] { title }, null);
		// Only the first event with the title counts; the property slot starts empty and stays
		// null if the event has no such property.
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), null } : null;
		c.close();
		if (row == null)
			return null;
		// Extended properties sit in their own table, keyed by event id and name, so a second
		// query is needed.
		c = RuntimeEnvironment.getApplication().getContentResolver().query(ExtendedProperties.CONTENT_URI,
				new String[] { ExtendedProperties.VALUE }, ExtendedProperties.EVENT_ID + "=? AND " + ExtendedProperties.NAME + "=?",
				new String[] { row[0], property }, null);
		if (c.moveToFirst())
			row[2] = c.getString(0);
		c.close();
		return row;
	}

	/** Sets the time of the time picker dialog shown last. */
	private static void setTime(int hour, int minute) {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// updateTime alone only changes the picker; the positive button hands the time to the
		// dialog that opened the picker.
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
	}

	/** Taps a category in the settings and one of its actions (0 colour, 1 rename, 2 presets, 3 delete). */
	private void categoryAction(String name, int action) {
		tap(child(screen("prefScreen_categories"), name));
		// The action list's order is the one given in this method's comment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		TestDevice.idle();
	}

	/** The month view shown, drawn, so that it has loaded its days. */
	private MonthView month() {
		// The flipper holds several month pages; the one shown is found by its "MonthView" tag.
		MonthView month = (MonthView) ((ViewFlipper) mMain.findViewById(R.id.viewFlipperMonth)).getCurrentView().findViewWithTag("MonthView");
		// Drawing makes the view load its days, which touch positions and selected dates depend
		// on.
		TestDevice.draw(month);
		return month;
	}

	@Test
	public void preferencesChangedInTheSettingsChangeTheMainScreen() {
		// A second calendar so that "Work" can be chosen as the default calendar.
		TestDevice.localCalendar("Work", 0xffbf3f3f);
		start();
		CalendarPreferencesActivity settings = openSettings();
		// Every key the main screen reads must be on the settings screen, or the user could not
		// change it.
		for (String key : KEYS)
			assertNotNull(key, settings.findPreference(key));

		// "1" makes the week start on Monday, which the touch below checks.
		choose("weekbeginning", "1");
		choose("default_calendar", "Work");
		closeSettings();

		MonthView month = month();
		// x = 1 hits the first column at half the height, which is a day cell of a full week; with
		// Monday as week start that day is a Monday.
		month.setTouchPosition(1, month.getHeight() / 2);
		assertEquals(Calendar.MONDAY, CalendarView.getSelectedDate().get(Calendar.DAY_OF_WEEK));
		assertEquals("Work", PersonalCalendarMain.calendarService.getDefaultCalendar().getDisplayName());
	}

	@Test
	public void theOpenAgendaShowsTheTimeFormatChosenInTheSettings() {
		// Today from 19:00 to 21:00, a time that reads differently in the 24- and 12-hour formats.
		long seven = TestDevice.time(TestDevice.day(0), 19, 0);
		TestDevice.event(mPhone, "Concert", seven, seven + 2 * 3600000L, false, null);
		start();
		shadowOf(mMain).clickMenuItem(R.id.menu_agenda);
		TestDevice.idle();
		// Each assertion shows the drawn texts on failure.
		assertTrue(agendaTimes(), agendaTimes().contains("19:00 - 21:00"));

		openSettings();
		choose("default_timeFormat", "12");
		closeSettings();

		assertTrue(agendaTimes(), agendaTimes().contains("7:00 PM - 9:00 PM"));

		openSettings();
		choose("default_timeFormat", "24");
		closeSettings();

		assertTrue(agendaTimes(), agendaTimes().contains("19:00 - 21:00"));
	}

	/** The times and places of the agenda's rows as drawn. */
	private String agendaTimes() {
		// Drawing twice lays out the agenda's rows, which are read below from the view tree.
		TestDevice.drawnTwice(mMain);
		ListView list = (ListView) mMain.findViewById(R.id.agendaView).findViewById(R.id.lvEvents);
		StringBuilder times = new StringBuilder();
		// Only rows the list has created, that is the visible ones, are read.
		for (int i = 0; i < list.getChildCount(); i++) {
			View time = list.getChildAt(i).findViewById(R.id.tvTimeAndLocation);
			// Rows without a time and place field are skipped.
			if (time != null)
				times.append(((TextView) time).getText()).append('|');
		}
		return times.toString();
	}

	@Test
	public void localCalendarIsCreatedChangedAndDeleted() {
		start();
		openSettings();
		tap("prefScreen_createCalendar");
		AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) create.findViewById(R.id.etCalendarName)).setText("Holidays");
		Spinner zones = (Spinner) create.findViewById(R.id.spCalendarTimeZone);
		// The spinner is set through the adapter position of the zone name.
		zones.setSelection(((ArrayAdapter<CharSequence>) zones.getAdapter()).getPosition("Europe/Berlin"));
		create.findViewById(R.id.btnCalendarColor).performClick();
		// The colour button opens a colour dialog; 200, 100, 0 becomes 0xffc86400 because 200 =
		// 0xc8 and 100 = 0x64, with full alpha.
		saveColor(ShadowDialog.getLatestDialog(), 200, 100, 0);
		positive(create);

		PreferenceScreen shown = screen("prefScreen_calendarsToShow");
		CheckBoxPreference holidays = (CheckBoxPreference) child(shown, "Holidays");
		assertNotNull(holidays);
		CalendarReference created = PersonalCalendarMain.calendarService.getCalendarReferenceByDisplayName("Holidays",
				PersonalCalendarMain.calendarService.getCalendarReferences());
		String[] row = calendarRow(created.id);
		assertEquals("Europe/Berlin", row[3]);
		// The provider stores the colour as a signed int, so it is compared with String.valueOf of
		// the same int.
		assertEquals(String.valueOf(0xffc86400), row[2]);

		// The new calendar starts shown, so this tap hides it.
		tap(holidays);
		// "Phone" starts synced, so this tap stops its sync.
		tap(child(screen("prefScreen_calendarsToSync"), "Phone"));
		tap(child(screen("prefScreen_calendarsColor"), "Phone"));
		saveColor(ShadowDialog.getLatestDialog(), 0, 0, 255);
		closeSettings();
		// The provider has the changes once the settings are closed.
		assertEquals("0", calendarRow(created.id)[0]);
		row = calendarRow(mPhone);
		assertEquals("0", row[1]);
		// 0, 0, 255 gives 0xff0000ff.
		assertEquals(String.valueOf(0xff0000ff), row[2]);

		// A hidden calendar is still offered in the editor's calendar list.
		SpinnerAdapter calendars = ((Spinner) newEvent().findViewById(R.id.spEventCalendar)).getAdapter();
		boolean offered = false;
		for (int i = 0; i < calendars.getCount(); i++)
			offered |= ((CalendarReference) calendars.getItem(i)).id == created.id;
		assertTrue(offered);

		openSettings();
		// a calendar hidden before another is deleted stays hidden
		tap(child(screen("prefScreen_calendarsToShow"), "Phone"));
		tap("prefScreen_deleteCalendar");
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The delete list is searched by id, so the position of "Holidays" in it does not matter.
		for (int i = 0; i < choice.getListView().getCount(); i++)
			if (((CalendarReference) choice.getListView().getItemAtPosition(i)).id == created.id)
				shadowOf(choice).clickOnItem(i);
		// Choosing the calendar opens a confirmation; its positive button deletes.
		positive(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(calendarRow(created.id));
		// The settings drop the deleted calendar from their list without being reopened.
		assertNull(child(screen("prefScreen_calendarsToShow"), "Holidays"));
		closeSettings();
		// Phone's hiding survived the deletion of the other calendar and the close.
		assertEquals("0", calendarRow(mPhone)[0]);
	}

	@Test
	public void categoryIsAddedRenamedPresetExportedDeletedAndImported() {
		start();
		// The month view is drawn first so that it has loaded its days before the editor is
		// opened.
		month();
		CalendarEventActivity editor = newEvent();
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Run");
		editor.findViewById(R.id.btnEventCategory).performClick();
		TestDevice.idle();
		// The category dialog offers existing categories; its positive button leads to the dialog
		// for a new category.
		positive(ShadowAlertDialog.getLatestAlertDialog());
		Dialog newCategory = ShadowDialog.getLatestDialog();
		((EditText) newCategory.findViewById(R.id.etCategoryName)).setText("Sport");
		newCategory.findViewById(R.id.btnCategoryColor).performClick();
		// The colour button starts ColorEditActivity for a result, which the test builds from the
		// recorded intent.
		Intent colorIntent = shadowOf(editor).getNextStartedActivityForResult().intent;
		ColorEditActivity colorEdit = Robolectric.buildActivity(ColorEditActivity.class, colorIntent).setup().get();
		((EditText) colorEdit.findViewById(R.id.tvColorGreen)).setText("160");
		colorEdit.findViewById(R.id.btnColorSave).performClick();
		// Robolectric does not deliver the result itself, so the colour editor's result code and
		// intent are handed to the editor by hand.
		shadowOf(editor).receiveResult(colorIntent, shadowOf(colorEdit).getResultCode(), shadowOf(colorEdit).getResultIntent());
		newCategory.findViewById(R.id.btnCategorySave).performClick();
		TestDevice.save(mMain, editor);
		// The event holds the category by name in its "pcal:category" property.
		assertEquals("Sport", eventRow("Run", "pcal:category")[2]);
		assertEquals(0xff00a000, PersonalCalendarMain.calendarService.getCategory("Sport").getColor());

		openSettings();
		PreferenceScreen categories = screen("prefScreen_categories");
		assertEquals(0xff00a000, ((ColorPreference) child(categories, "Sport")).getColor());
		categoryAction("Sport", 1);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.etCategoryName)).setText("Fitness");
		rename.findViewById(R.id.btnCategorySave).performClick();
		// Renaming a category also renames it in the events that use it.
		assertEquals("Fitness", eventRow("Run", "pcal:category")[2]);

		// Presets: a default title, a start and end time and a sticker for new events of this
		// category.
		categoryAction("Fitness", 2);
		Dialog presets = ShadowDialog.getLatestDialog();
		((CheckBox) presets.findViewById(R.id.cbDefaultTitle)).setChecked(true);
		((EditText) presets.findViewById(R.id.etDefaultTitle)).setText("Morning run");
		((CheckBox) presets.findViewById(R.id.cbDefaultTime)).setChecked(true);
		presets.findViewById(R.id.btnStartTime).performClick();
		setTime(7, 0);
		presets.findViewById(R.id.btnEndTime).performClick();
		setTime(8, 0);
		((CheckBox) presets.findViewById(R.id.cbDefaultSticker)).setChecked(true);
		presets.findViewById(R.id.btnSticker).performClick();
		TestDevice.idle();
		AlertDialog stickers = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) stickers.findViewById(R.id.gridView1);
		// The grid item at position 3 becomes the preset sticker.
		grid.performItemClick(null, 3, grid.getAdapter().getItemId(3));
		presets.findViewById(R.id.btnCategorySave).performClick();
		closeSettings();

		editor = newEvent();
		editor.findViewById(R.id.btnEventCategory).performClick();
		TestDevice.idle();
		// Choosing the category applies its presets to the new event, which then saves with the
		// preset title.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestDevice.idle();
		positive(ShadowAlertDialog.getLatestAlertDialog());
		TestDevice.save(mMain, editor);
		// The event is found by the preset title, so the title preset has taken effect.
		String[] row = eventRow("Morning run", "pcal:sticker");
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(Long.parseLong(row[1]));
		// The start hour 7 comes from the preset start time.
		assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
		// The stored sticker value the presets are expected to give.
		assertEquals("0:3", row[2]);

		openSettings();
		// The export comes before the deletion, so the import below has a file to read.
		tap("prefScreen_categories_export");
		categoryAction("Fitness", 3);
		assertNull(child(screen("prefScreen_categories"), "Fitness"));
		assertNull(PersonalCalendarMain.calendarService.getCategory("Fitness"));
		tap("prefScreen_categories_import");
		assertNotNull(child(screen("prefScreen_categories"), "Fitness"));
		// The import restores the presets as well, not only the name.
		assertEquals("Morning run", PersonalCalendarMain.calendarService.getCategory("Fitness").getDefaultTitle());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void mainColourAndColourProfileChangeTheDrawing() {
		// The profile colour entered below; its exact pixels are counted at the end.
		int rose = Color.rgb(255, 200, 200);
		start();
		openSettings();
		tap("pref_mainColor");
		// The main colour 120, 0, 60 shows up afterwards as the banner's background.
		saveColor(ShadowDialog.getLatestDialog(), 120, 0, 60);
		PreferenceScreen userProfile = screen("cps_2");
		// The weekday colour is changed inside the "cps_2" profile's edit screen.
		tap(child((PreferenceScreen) child(userProfile, mMain.getString(R.string.edit_color_profiles)), "Weekday"));
		saveColor(ShadowDialog.getLatestDialog(), 255, 200, 200);
		// The tap on the profile's first entry is the last change before the settings close.
		tap(userProfile.getPreference(0));
		closeSettings();

		assertEquals(Color.rgb(120, 0, 60), ((ColorDrawable) mMain.findViewById(R.id.vBannerRow).getBackground()).getColor());
		Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		MonthView month = month();
		// The month view is drawn into its own 320 by 320 bitmap, so only its pixels are counted.
		month.draw(new Canvas(bitmap));
		int cells = 0;
		for (int p : TestDevice.pixels(bitmap))
			cells += p == rose ? 1 : 0;
		assertTrue(cells > 1000);
	}

	/** The titles of the events the main screen shows today. */
	private static String titlesToday() {
		StringBuilder titles = new StringBuilder();
		// The titles come in the order of the map that getEventsForDay returns.
		for (CalendarEvent ev : CalendarView.getEventsForDay(Calendar.getInstance(), PersonalCalendarMain.calendarService, false, true).values())
			titles.append(ev.title).append(';');
		return titles.toString();
	}

	@Test
	public void csvTemplateAndCsvFileAreImported() throws Exception {
		start();
		openSettings();
		// Creates the template under PersonalCalendar on external storage; a row for today is then
		// appended to it.
		tap("pref_createCSVTemplate");
		Calendar today = Calendar.getInstance();
		File template = new File(Environment.getExternalStorageDirectory(), "PersonalCalendar/template.csv");
		try (FileWriter out = new FileWriter(template, true)) {
			// %1$tF writes today as yyyy-MM-dd; the row is 18:00 to 19:30, not all day, at the
			// Gym.
			out.write(String.format(Locale.US, "Yoga,%1$tF,18:00,%1$tF,19:30,no,Gym,,%n", today));
		}
		tap("pref_importCSVTemplateEvents");
		// The toast reports how many events were imported, here one.
		assertEquals("1 " + mMain.getString(R.string.events_imported), ShadowToast.getTextOfLatestToast());

		File csv = new File(Environment.getExternalStorageDirectory(), "trip.csv");
		try (FileWriter out = new FileWriter(csv)) {
			// A second format: semicolon-separated with a header row and day.month.year dates, an
			// all-day event today.
			out.write(String.format(Locale.US, "Subject;Start Date;All day event%nTrip to Rome;%1$td.%1$tm.%1$tY;yes%n", today));
		}
		tap("pref_importCSVEvents");
		// The import asks for a file through FileExplorer, which the test builds and in which it
		// taps "trip.csv".
		Intent pick = shadowOf(mSettings.get()).getNextStartedActivityForResult().intent;
		FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, pick).setup().get();
		ListView files = explorer.getListView();
		for (int i = 0; i < files.getCount(); i++)
			if ("trip.csv".equals(files.getItemAtPosition(i)))
				shadowOf(files).performItemClick(i);
		// The picked file goes back to the settings by hand, since Robolectric does not deliver
		// the result.
		shadowOf(mSettings.get()).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		assertEquals("1 " + mMain.getString(R.string.events_imported), ShadowToast.getTextOfLatestToast());
		closeSettings();

		month();
		// Both imports land today: the all-day trip and the 18:00 yoga.
		assertEquals("Trip to Rome;Yoga;", titlesToday());
	}

	@Test
	public void icsExportIsReadBackByTheIcsImport() {
		// One single event and one weekly series without end, both in December 2026.
		TestDevice.event(mPhone, "Dentist", TestDevice.at(2026, 12, 17, 10, 0), TestDevice.at(2026, 12, 17, 11, 0), false, null);
		TestDevice.event(mPhone, "Team", TestDevice.at(2026, 12, 14, 9, 0), 0, false, "FREQ=WEEKLY");
		// An empty target calendar, so everything found in it afterwards comes from the import.
		long copy = TestDevice.localCalendar("Copy", 0xff7f7f7f);
		start();
		openSettings();
		// The export writes PersonalCalendar/events.ics, which is opened below as if another app
		// had sent it.
		tap("pref_exportEvents");
		closeSettings();

		Intent open = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "PersonalCalendar/events.ics")));
		// processStartIntent answers true when it handles the intent; it then asks which calendar
		// to import into.
		assertTrue(IntentProcessor.processStartIntent(mMain, open));
		Dialog choice = ShadowDialog.getLatestDialog();
		Spinner calendars = (Spinner) choice.findViewById(R.id.spCalendars);
		for (int i = 0; i < calendars.getCount(); i++)
			if (((CalendarReference) calendars.getItemAtPosition(i)).id == copy)
				calendars.setSelection(i);
		choice.findViewById(R.id.btnCalendarSave).performClick();
		TestDevice.idle();

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI,
				new String[] { Events.TITLE, Events.DTSTART, Events.RRULE }, Events.CALENDAR_ID + "=?", new String[] { String.valueOf(copy) }, Events.TITLE);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Dentist", c.getString(0));
		// The start time comes back unchanged after the round trip.
		assertEquals(TestDevice.at(2026, 12, 17, 10, 0), c.getLong(1));
		c.moveToNext();
		assertEquals("Team", c.getString(0));
		// The series keeps its rule, so it is imported as one recurring event and not as separate
		// occurrences.
		assertEquals("FREQ=WEEKLY", c.getString(2));
		c.close();
	}

	/** Taps the row of the sticker file browser that shows the name. */
	private static void tapRow(StickerExplorer explorer, String name) {
		// The browser's list items are the shown names, folders with a trailing "/".
		ListView list = explorer.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(list.getItemAtPosition(i))) {
				// A fresh row view is built for the click, since the list may have no child for a
				// row out of sight.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		// A missing name ends the test at once instead of tapping a wrong row.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void stickerIsImportedChosenInTheEditorAndDeleted() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Pictures");
		folder.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "star.png"))) {
			// A real one-pixel image, so the sticker import can read it as a picture.
			out.write(Base64.decode(PNG, Base64.DEFAULT));
		}
		start();
		openSettings();
		tap("pref_importSticker");
		Intent pick = shadowOf(mSettings.get()).getNextStartedActivityForResult().intent;
		StickerExplorer explorer = Robolectric.buildActivity(StickerExplorer.class, pick).setup().get();
		// The browser is walked from the root through each folder of the path; substring(1) drops
		// the leading "/", so split gives no empty first part.
		for (String part : folder.getPath().substring(1).split("/"))
			tapRow(explorer, part + "/");
		tapRow(explorer, "star.png");
		explorer.findViewById(R.id.btnOk).performClick();
		shadowOf(mSettings.get()).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
		// The toast counts the imported stickers, here one.
		assertEquals("1 " + mMain.getString(R.string.sticker_imported), ShadowToast.getTextOfLatestToast());
		closeSettings();

		CalendarEventActivity editor = newEvent();
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Party");
		editor.findViewById(R.id.btnSticker).performClick();
		// btnImported switches the sticker dialog to the imported stickers, of which there is now
		// exactly one.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnImported).performClick();
		GridView grid = (GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridView1);
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		TestDevice.save(mMain, editor);
		// The imported sticker is stored as this value in "pcal:sticker".
		assertEquals("2:0", eventRow("Party", "pcal:sticker")[2]);

		openSettings();
		tap("pref_deleteSticker");
		// Here the sticker grid is the delete dialog's own content view.
		grid = (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		// The deletion empties the app's "stickers" folder.
		assertEquals(0, mMain.getDir("stickers", 0).list().length);
	}

	@Test
	public void pgpKeyTestMarksTheCalendarEncryptedAndEventsAreStoredEncrypted() {
		start();
		CalendarPreferencesActivity settings = openSettings();
		assertNull(settings.findPreference("pref_chooseKey"));
		// what pref_chooseKey's click does; the activity takes its privacy screen off the list
		settings.selectCalendarEncyrptionDialog(PreferenceManager.getDefaultSharedPreferences(settings));
		ListView calendars = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvCalendarItem);
		// Only the "Phone" calendar exists, so it is the one row offered for encryption.
		assertEquals(1, calendars.getCount());
		calendars.performItemClick(null, 0, 0);
		AlertDialog key = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) key.findViewById(R.id.etPGPAccount)).setText("me@example.org");
		// Confirming the key's account starts the encryption test, whose message the dialog shows.
		positive(key);
		assertEquals(settings.getString(R.string.encryptionTest),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
		// the key app's screen left with back asks nothing again
		Dialog hint = ShadowDialog.getLatestDialog();
		// Canceled results for both request codes must leave the shown hint in place and open no
		// new dialog.
		settings.onActivityResult(9915, Activity.RESULT_CANCELED, null);
		settings.onActivityResult(9913, Activity.RESULT_CANCELED, null);
		assertSame(hint, ShadowDialog.getLatestDialog());
		closeSettings();

		month();
		CalendarEventActivity editor = newEvent();
		CheckBox encrypt = (CheckBox) editor.findViewById(R.id.cbEncryption);
		// After the test the editor enables encryption for this calendar.
		assertTrue(encrypt.isEnabled());
		encrypt.setChecked(true);
		((EditText) editor.findViewById(R.id.etEventTitle)).setText("Test");
		TestDevice.save(mMain, editor);

		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Events.CONTENT_URI, new String[] { Events.TITLE },
				Events.CALENDAR_ID + "=?", new String[] { String.valueOf(mPhone) }, null);
		assertTrue(c.moveToFirst());
		// The stored title is an ASCII-armoured PGP message, not the plain text.
		assertTrue(c.getString(0), c.getString(0).startsWith("-----BEGIN PGP MESSAGE-----"));
		c.close();
		// The main screen still shows the title in plain text, so events of that calendar are read
		// back decrypted.
		assertEquals("Test;", titlesToday());
	}

	@Test
	public void wrongValuesShowTheirMessageAndChangeNothing() throws Exception {
		// One category to start with, so the counts below show that nothing was added or removed.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefCategories", 0).edit().putInt("Sport", Color.GREEN).commit();
		start();
		openSettings();
		PreferenceScreen categories = screen("prefScreen_categories");
		categoryAction("Sport", 1);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.etCategoryName)).setText("");
		// An empty name is refused, so the category keeps its name and the count stays 1.
		rename.findViewById(R.id.btnCategorySave).performClick();
		assertNotNull(child(categories, "Sport"));
		assertEquals(1, categories.getPreferenceCount());
		assertNotNull(PersonalCalendarMain.calendarService.getCategory("Sport"));

		// No categories were exported before, so the import shows its error and adds nothing.
		tap("prefScreen_categories_import");
		assertEquals(mMain.getString(R.string.categories_import_error), ShadowToast.getTextOfLatestToast());
		assertEquals(1, categories.getPreferenceCount());

		File csv = new File(Environment.getExternalStorageDirectory(), "PersonalCalendar/template.csv");
		// The template is created first, so a bad row can be appended to it.
		tap("pref_createCSVTemplate");
		try (FileWriter out = new FileWriter(csv, true)) {
			// 31 February does not exist, so this row's date cannot be read.
			out.write("Yoga,31.02.2026,18:00,,,no,,,\n");
		}
		tap("pref_importCSVTemplateEvents");
		// The bad row is reported as zero events imported.
		assertEquals("0 " + mMain.getString(R.string.events_imported), ShadowToast.getTextOfLatestToast());
		// And the provider really holds no event at all.
		assertEquals(0, TestDevice.count(Events.CONTENT_URI, null));
	}
}
