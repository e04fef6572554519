/*
 * Starts the main screen with ACTION_VIEW intents for files, content URIs and an event link,
 * resolving each through the package manager first, so the manifest's filters are tested as well.
 * Each import test writes iCalendar or mail text to the downloads folder or registers it as
 * content, opens it, confirms the import dialog through importInto, and then reads back the result
 * twice: as provider rows in the setUp calendar and as events the calendar service lists for
 * today. The dialogs are found through Robolectric's record of the latest dialog, so importInto
 * has to follow open before any other dialog appears.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CalendarContract.Events;
import android.util.Base64;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendarlib.R;

/**
 * Opening calendar files and content with the app: the manifest's VIEW filters start
 * PersonalCalendarMain, which asks for the calendar and imports the events (IntentProcessor).
 */
@RunWith(RobolectricTestRunner.class)
public class OpenFileImportTest {
	@Rule
	public final TestRule mCrashHandler = TestDevice.hostCrashHandler();

	private Context mContext;
	private long mCalendarId;
	private Calendar mDay;

	@Before
	public void setUp() {
		mContext = TestDevice.setUp();
		TestDevice.usedBefore();
		// The only calendar, so importInto can expect it preselected and rows counts within it.
		mCalendarId = TestDevice.localCalendar("Phone", 0xff3f7fbf);
		// The day of the test run; both ics and dayTitles use it.
		mDay = Calendar.getInstance();
	}

	@Test
	public void anOpenedIcsFileIsImportedIntoTheChosenCalendarAndShown() throws IOException {
		// a downloaded file of no known type, with dots in its name: the file filter's path patterns take it
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The generic type means only the file filter's name patterns can match this intent.
		intent.setDataAndType(Uri.fromFile(file("Dentist 04.05.ics", ics("Dentist"))), "application/octet-stream");

		open(intent);

		// The exact message, including the count of imported events.
		assertEquals("1 events imported", importInto("Phone"));
		assertEquals(1, rows("Dentist"));
		assertTrue("imported event in the day's events", dayTitles().contains("Dentist"));
	}

	@Test
	public void anInvitationMailAndCalendarOrMailContentAreImportedToo() throws IOException {
		Intent emlFile = new Intent(Intent.ACTION_VIEW);
		// An .eml file of unknown type that carries the invitation as a base64 calendar part.
		emlFile.setDataAndType(Uri.fromFile(file("invitation.eml", mail("Review"))), "application/octet-stream");
		open(emlFile);
		assertEquals("1 events imported", importInto("Phone"));

		Intent calendarContent = new Intent(Intent.ACTION_VIEW);
		calendarContent.setDataAndType(content("content://mail.attachments/1", ics("Lunch")), "text/calendar");
		open(calendarContent);
		assertEquals("1 events imported", importInto("Phone"));

		Intent mailContent = new Intent(Intent.ACTION_VIEW);
		mailContent.setDataAndType(content("content://mail.attachments/2", mail("Retro")), "message/rfc822");
		open(mailContent);
		assertEquals("1 events imported", importInto("Phone"));

		// content whose path ends in .ics is read as content, not as a file path
		Intent icsContent = new Intent(Intent.ACTION_VIEW);
		icsContent.setDataAndType(content("content://mail.attachments/invite.ics", ics("Standup")), "text/calendar");
		open(icsContent);
		assertEquals("1 events imported", importInto("Phone"));

		assertEquals(1, rows("Review"));
		assertEquals(1, rows("Lunch"));
		assertEquals(1, rows("Retro"));
		assertEquals(1, rows("Standup"));
		// Each import added one row, and all four events are listed for today.
		assertTrue(dayTitles().containsAll(Arrays.asList("Review", "Lunch", "Retro", "Standup")));
	}

	@Test
	public void aFileWithoutEventsImportsNothingAndSaysSo() throws IOException {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A calendar with no VEVENT in it.
		intent.setDataAndType(Uri.fromFile(file("empty.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n")),
				"application/octet-stream");
		open(intent);

		assertEquals("0 events imported", importInto("Phone"));
		// setUp adds no event, so the day stays empty.
		assertTrue(dayTitles().isEmpty());
	}

	@Test
	public void anEventLinkStillOpensTheEventInTheEditor() {
		// The link is the events table URI with the event's id appended.
		long eventId = TestDevice.event(mCalendarId, "Dentist", TestDevice.at(2030, 3, 4, 10, 0), TestDevice.at(2030, 3, 4, 11, 0), false, null);
		Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Events.CONTENT_URI, eventId));

		PersonalCalendarMain main = open(intent);

		// Opening the link starts the editor, with the event's fields as extras.
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(CalendarEventEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("Dentist", edit.getStringExtra("title"));
	}

	/** Resolves the intent as the device does, checks that it reaches the main screen, starts it and draws its screen. */
	private PersonalCalendarMain open(Intent intent) {
		// A null result means no filter of the app matched the intent.
		ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("resolves: " + intent, info);
		assertEquals(PersonalCalendarMain.class.getName(), info.activityInfo.name);
		// The explicit component sends the launch to the activity that resolution chose.
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		PersonalCalendarMain main = TestDevice.launch(intent).get();
		TestDevice.draw(main.getWindow().getDecorView());
		return main;
	}

	/** Chooses the calendar in the import dialog, saves, and returns the message that follows (closed with Ok). */
	private String importInto(String calendar) {
		// The latest dialog must be the import dialog; a missing spinner means some other dialog
		// is on top.
		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner calendars = (Spinner) dialog.findViewById(R.id.spCalendars);
		assertNotNull("import dialog shown", calendars);
		assertEquals(calendar, ((CalendarReference) calendars.getSelectedItem()).getDisplayName());
		dialog.findViewById(R.id.btnCalendarSave).performClick();
		TestDevice.idle();
		assertTrue("dialog closed", !dialog.isShowing());
		// The result message is the latest alert dialog; its text is read before Ok closes it.
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(message).getMessage().toString();
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestDevice.idle();
		return text;
	}

	private ArrayList<String> dayTitles() {
		ArrayList<String> titles = new ArrayList<String>();
		// getEventsForDay returns lists of events, which are flattened here into one list of
		// titles.
		for (ArrayList<CalendarEvent> events : PersonalCalendarMain.calendarService.getEventsForDay(mDay))
			for (CalendarEvent event : events)
				titles.add(event.title);
		return titles;
	}

	private int rows(String title) {
		// Counts only rows with this title in the setUp calendar, so an event imported twice would
		// count 2.
		try (Cursor cursor = mContext.getContentResolver().query(Events.CONTENT_URI, new String[] { Events._ID },
				Events.TITLE + "=? AND " + Events.CALENDAR_ID + "=?", new String[] { title, String.valueOf(mCalendarId) }, null)) {
			return cursor.getCount();
		}
	}

	private String mail(String title) throws IOException {
		// A multipart mail with a plain-text part and a text/calendar part whose body is the
		// base64 of ics(title), so the importer has to decode that part to find the event.
		return "From: a@example.org\r\nSubject: Invitation\r\nContent-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
				+ "--b1\r\nContent-Type: text/plain\r\n\r\nSee you there.\r\n"
				+ "--b1\r\nContent-Type: text/calendar; method=REQUEST\r\nContent-Transfer-Encoding: base64\r\n\r\n"
				+ Base64.encodeToString(ics(title).getBytes("UTF-8"), Base64.DEFAULT) + "\r\n--b1--\r\n";
	}

	/** An invitation for today, 10:00 to 11:00 local time. */
	private String ics(String title) {
		// The date as yyyymmdd, with +1 because Calendar months start at 0; the times have no Z or
		// TZID, which makes them local times.
		String date = String.format(java.util.Locale.US, "%04d%02d%02d", mDay.get(Calendar.YEAR), mDay.get(Calendar.MONTH) + 1,
				mDay.get(Calendar.DAY_OF_MONTH));
		// The UID is built from the title, so each invitation is distinct.
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:" + title + "@example.org\r\n"
				+ "DTSTART:" + date + "T100000\r\nDTEND:" + date + "T110000\r\nSUMMARY:" + title + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	private File file(String name, String text) throws IOException {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The folder may not exist yet on a new test device.
		downloads.mkdirs();
		File file = new File(downloads, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}

	/** Content another app (a mail app's attachment) shares under the URI. */
	private Uri content(String uri, String text) throws IOException {
		Uri data = Uri.parse(uri);
		// Robolectric's content resolver hands out this stream when the URI is opened.
		shadowOf(mContext.getContentResolver()).registerInputStream(data, new ByteArrayInputStream(text.getBytes("UTF-8")));
		return data;
	}
}
