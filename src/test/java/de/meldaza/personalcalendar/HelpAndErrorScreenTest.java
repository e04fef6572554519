/*
 * Drives the help and error screens under Robolectric and checks what they show and the mail each
 * one offers. setUp prepares the device through TestDevice, reads the installed version name that
 * the screens are expected to print, and adds one local calendar, which the log later reports as
 * "1 calendars". Each test starts an activity from a captured or built intent, acts on one of its
 * views, and passes the activity to sentBy, which unwraps the chooser it started into the
 * ACTION_SEND inside it. The uncaught-exception test replaces the JVM security manager only for
 * the handler call and restores it in finally.
 */
package de.meldaza.personalcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import de.meldaza.personalcalendar.utils.PCalError;
import de.meldaza.personalcalendarlib.R;

/**
 * The help screen with its "send log" action, and the error screen the crash handler and the day
 * view open, with the report it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndErrorScreenTest {
	@Rule
	public final TestRule mCrashHandler = TestDevice.hostCrashHandler();

	private Context mContext;
	private String mVersion;

	@Before
	public void setUp() throws Exception {
		mContext = TestDevice.setUp();
		TestDevice.usedBefore();
		// The installed version name; the help caption and the error report are both checked to
		// contain it, so no version is written into the tests.
		mVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		// This single calendar is what the log assertion in the help test counts as "1 calendars".
		TestDevice.localCalendar("Phone", 0xff3f7fbf);
	}

	@Test
	public void helpShowsTheVersionAndSendsTheLogFile() throws Exception {
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// Under Robolectric the menu action only records the intent it starts, so the test reads
		// that intent and builds HelpActivity from it itself.
		shadowOf(main).clickMenuItem(R.id.menu_help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

		TextView copyright = (TextView) activity.findViewById(R.id.tvCopyright);
		// The caption must begin with the app name, the exact version and a newline; the message
		// argument prints the actual text if the check fails.
		assertTrue(copyright.getText().toString(), copyright.getText().toString().startsWith("Personal Calendar, version " + mVersion + "\n"));

		copyright.performLongClick();

		Intent send = sentBy(activity);
		assertEquals("PersonalCalendar Log file", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The log is expected at the root of external storage as the package name plus ".txt", and
		// the mail must attach it by its file URI.
		File log = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName() + ".txt");
		assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// The file must contain lines logged during this test, here the service's initialization
		// with the one calendar from setUp.
		assertTrue(written, written.contains(" CalendarService: initialize(): 1 calendars\n"));
	}

	@Test
	public void anUncaughtExceptionOpensTheErrorScreenWhichSendsTheReport() {
		PersonalCalendarMain main = TestDevice.launch(TestDevice.launcherIntent()).get();
		// The handler that is the default after the main screen has launched is the one under
		// test.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

		// the handler ends the process after starting the error screen: that exit is refused here
		SecurityManager host = System.getSecurityManager();
		// checkPermission accepts everything so the rest of the handler runs unchanged; only
		// checkExit throws, which turns System.exit into a SecurityException that carries the
		// status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The exception has a cause, so the report can be checked for both the top message and
			// its Cause section.
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("no view", new ArithmeticException("/ by zero")));
			// Reached only if the handler returns without trying to end the process.
			fail("the handler ends the process");
		} catch (SecurityException exit) {
			// The handler must exit with status 0.
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Restored in finally, so later tests run under the host's security manager even when
			// an assertion above fails.
			System.setSecurityManager(host);
		}

		// The error screen's start is read from the intents recorded for the main activity.
		Intent error = shadowOf(main).getNextStartedActivity();
		assertEquals(PCalError.class.getName(), error.getComponent().getClassName());
		PCalError screen = Robolectric.buildActivity(PCalError.class, error).setup().get();
		assertEquals("An error has occurred", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());

		screen.findViewById(R.id.btnEmail).performClick();

		String report = sentBy(screen).getStringExtra(Intent.EXTRA_TEXT);
		// The report opens with a fixed header, a blank line and the exception's toString; the
		// cause follows under its own heading, and one line gives both the version and the
		// package.
		assertTrue(report, report.startsWith("Error Report: \n\njava.lang.IllegalStateException: no view\n"));
		assertTrue(report, report.contains("Cause\n\njava.lang.ArithmeticException: / by zero\n"));
		assertTrue(report, report.contains(" PCal Version: " + mVersion + " (" + mContext.getPackageName() + ")\n"));
		// After the mail is offered, the error screen finishes itself.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anErrorTheDayViewCatchesIsShownAsInformationWithItsMessage() {
		// the extras the day view gives when it cannot place an event
		Intent intent = new Intent(mContext, PCalError.class);
		// The Error text goes into the report, expected=true switches the title to "Information",
		// and message is the user-facing text shown in tvMessage.
		intent.putExtra("Error", "DayView: calculateDrawing column=7\n");
		intent.putExtra("expected", true);
		intent.putExtra("message", mContext.getString(R.string.dayView_error_1));

		PCalError screen = Robolectric.buildActivity(PCalError.class, intent).setup().get();

		assertEquals("Information", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(mContext.getString(R.string.dayView_error_1), ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
		screen.findViewById(R.id.btnEmail).performClick();
		// In this case the Error extra takes the place that the stack trace has in the uncaught
		// case.
		assertTrue(sentBy(screen).getStringExtra(Intent.EXTRA_TEXT).startsWith("Error Report: \n\nDayView: calculateDrawing column=7\n"));
	}

	/** The mail the activity offers: the chooser's ACTION_SEND of type message/rfc822. */
	private static Intent sentBy(Activity activity) {
		// The activity's next started intent must be a chooser; the mail intent itself sits in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("message/rfc822", send.getType());
		return send;
	}
}
