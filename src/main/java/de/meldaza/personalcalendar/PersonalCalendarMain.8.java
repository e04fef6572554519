package de.meldaza.personalcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.model.Attendee;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Reminder;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.TasksView2;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The edit and delete handlers are static and use the static calendarService and views, so these
 * must be set before a result is handled.
 */
public class PersonalCalendarMain extends PCalActivity {
	public static Context mContext;
	public static SharedPreferences sharedPrefs;
	public static CalendarEvent mEventCopy = null;
	private static ViewFlipper viewFlipperMonth;
	private static AgendaView2 agendaView;
	public static CalendarService calendarService = null;
	private static TasksView2 tasksView;
	private static final String TAG = PersonalCalendarMain.class.getSimpleName();

	/**
	 * Applies the result of the edit screen to the selected event or a new one, then saves it and
	 * refreshes the view.
	 */
	public static void handleCalendarEventEdit(Activity activity, int resultCode, Intent data, int viewMode) {
		boolean eventCopied = false;
		if (data != null) {
			eventCopied = data.getBooleanExtra("eventCopy", false);
		}
		// Cleared first, so every path that does not set it leaves no stale copy.
		mEventCopy = null;

		switch(resultCode) {
		// event edited/created or copied
		case Activity.RESULT_OK:
		{
			if (data != null) {
				int editMode = data.getIntExtra("editMode", -1);
				int calendarId = data.getIntExtra("calendarId",CalendarService.mDefaultCalendarId);
				// Without a calendar nothing is saved; mEventCopy stays null.
				if (calendarId == -1) {
					Toast.makeText(activity, de.meldaza.personalcalendarlib.R.string.noCalendar, Toast.LENGTH_LONG).show();
					break;
				}
				boolean makeCopy = data.getBooleanExtra("copyEvent", false);
				boolean isNew = makeCopy;
				// A copy works on a clone and is inserted as new, leaving the selected event
				// unchanged.
				CalendarEvent calEvent = makeCopy ? ((CalendarEvent) CalendarView.getSelectedEvent().clone()) : CalendarView.getSelectedEvent();
				if (calEvent == null) {
					calEvent = new CalendarEvent();
					isNew = true;
					Log.d(TAG, "handleCalendarEventEdit(): create new event");
				}
				else if (!makeCopy) {
					switch (editMode) {
					case -1:
						// delete all linked event and re-create them on saving
						calendarService.removeCalendarEvent(calEvent, true);
						break;
					case 0:
						// delete all linked event and re-create them on saving
						// exclude current modified event
						calendarService.removeCalendarEvent(calEvent, false);
						break;
					case 1:
						// update from moved date on
						// delete all linked event and re-create them on saving
						calendarService.removeCalendarEvent(calEvent, true);
						break;
					case 2:
						// detach event from master / series
						// delete from calendar and create as new (this)
						// set id to null
						calendarService.deleteCalendarEvent(calEvent, 2);
						isNew = true;
						// The id is reset after deleting the detached occurrence, so saving
						// inserts it as a new row.
						calEvent.id = -1;
						break;
					}
				}
				if (eventCopied) {
					mEventCopy = calEvent;
				}

				calEvent.isTask = data.getBooleanExtra("isTask", false);
				calEvent.taskState = data.getIntExtra("taskState", 0);
				calEvent.taskProvider = data.getIntExtra("taskProvider", 0);
				calEvent.tasklistId = data.getStringExtra("tasklistId");
				calEvent.tasklistTitle = data.getStringExtra("tasklistTitle");
				calEvent.setTaskPrio(data.getIntExtra("importance", 1));
				calEvent.noDtStart = data.getBooleanExtra("noDtStart", false);
				calEvent.noDtEnd = data.getBooleanExtra("noDtEnd", false);

				if (calEvent.taskProvider == 1) {
					calEvent.setCalendarReference(calendarService.getCalendarTasksReference(calendarId));
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (1)");
				}
				else if (calEvent.taskProvider == 2) {
					calEvent.setCalendarReference(calendarService.getGoogleTasksCalendarReference());
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (2)");
				}
				else if (calEvent.taskProvider == 3) {
					calEvent.setCalendarReference(calendarService.getOpenTasksCalendarReference());
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (2a)");
				}
				else if (calEvent.setCalendarReference(calendarService.getCalendarReference(calendarId))) {
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (3)");
					calEvent.organizer = calEvent.calendarRef.ownerAccount;
				}
				// New events always take the organizer from the calendar reference set just above.
				if (isNew) {
					CalendarReference cr = calEvent.calendarRef;
					calEvent.organizer = cr.ownerAccount;
				}
				calEvent.setTitle(data.getStringExtra("title"));
				calEvent.allDay = data.getBooleanExtra("allDay", false);
				calEvent.setEventTimezone(data.getStringExtra("timezone"));

				long dtstart = data.getLongExtra("dtstart", 0);
				calEvent.getDateStart().setTimeInMillis(dtstart);
				// dtend will be created in utc for all day events
				long dtend = data.getLongExtra("dtend", 0);
				// All-day end dates arrive one day short, so 86400000 ms (one day) is added. A
				// dtend of midnight on the 4th becomes midnight on the 5th.
				calEvent.getDateEnd().setTimeInMillis(dtend+(calEvent.allDay?86400000:0));

				calEvent.setDescription(data.getStringExtra("description"));
				calEvent.setEventLocation(data.getStringExtra("eventLocation"));
				calEvent.ruleFreq = data.getStringExtra("ruleFrequence");
				calEvent.ruleInterval = data.getIntExtra("ruleInterval", 1);
				calEvent.ruleByWeekDay = data.getStringExtra("ruleByDay");
				calEvent.ruleByMonthDay = data.getStringExtra("ruleByMonthDay");
				calEvent.ruleByMonth = data.getStringExtra("ruleByMonth");
				calEvent.ruleCount = data.getIntExtra("ruleCount", 0);
				calEvent.ruleUntil = data.getStringExtra("ruleUntil");
				calEvent.ruleBySetPos = data.getIntExtra("ruleBySetPos", 0);
				calEvent.setRuleShowRepeats(data.getBooleanExtra("ruleShowRepeats", false));
				calEvent.setRuleActivated(data.getBooleanExtra("ruleActivated", false));
				calEvent.rrule = data.getStringExtra("rrule");
				calEvent.individualColor = data.getBooleanExtra("colorIndividual", false);
				calEvent.setColor(calEvent.individualColor?data.getIntExtra("colorEvent", 0):0);
				calEvent.setColorAsBackground(calEvent.individualColor?data.getBooleanExtra("colorAsBackground", false):false);
				calEvent.setCategory(data.getStringExtra("category"));
				calEvent.setHideEventTitle(calEvent.individualColor?data.getBooleanExtra("hideEventTitle", false):false);
				calEvent.setSelfAttendeeStatus(data.getIntExtra("selfAttendeeStatus", 0));
				calEvent.setAvailability(data.getIntExtra("availability", 0));
				calEvent.accessLevel = data.getIntExtra("privacy", 0);
				// The encrypted flag is honoured only under this package name; any other package
				// always stores false.
				if (mContext.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
					calEvent.setEncrypted(data.getBooleanExtra("encrypted", false));
				}
				else {
					calEvent.setEncrypted(false);
				}
				// Tasks never carry a sticker; their id is forced to "-1".
				String stickerId = calEvent.isTask ? "-1" : data.getStringExtra("stickerId");
				int stickerProvider = data.getIntExtra("stickerProvider", 0);
				calEvent.setStickerId(stickerId, stickerProvider);
				if (isNew) {
					calEvent.mStickerProviderModified = false;
				}
				calEvent.remindersModified = data.getBooleanExtra("remindersModified", false);
				if (calEvent.remindersModified) {
					String strReminders = data.getStringExtra("reminders");
					// The list is cleared before parsing, so an empty or null string with
					// remindersModified set removes all reminders.
					calEvent.clearReminderList();

					// format: "<count>;<time>,<method>;<time>,<method>;..."
					if (strReminders != null && strReminders.length() > 0)
					{
						// The string is "<count>;<time>,<method>;" and so on. "2;10,1;60,1;" gives
						// the reminders (10,1) and (60,1). Every pair, including the last, must
						// end with ';', and count must not exceed the pairs present, or substring
						// throws.
						int pos = strReminders.indexOf(';');
						String strNum = strReminders.substring(0, pos);
						int num = Integer.valueOf(strNum);
						strReminders = strReminders.substring(pos + 1);
						for (int i = 0; i < num; ++i)
						{
							pos = strReminders.indexOf(',');
							String strTime = strReminders.substring(0, pos);
							strReminders = strReminders.substring(pos + 1);
							pos = strReminders.indexOf(';');
							String strMethod = strReminders.substring(0, pos);
							strReminders = strReminders.substring(pos + 1);
							// alarmTime should be always minutes
							Reminder reminder = new Reminder(Integer.valueOf(strTime), Integer.valueOf(strMethod));
							calEvent.addReminder(reminder);
						}
					}
				}

				String guests = data.getStringExtra("guests");
				ArrayList<Attendee> attendeeList = null;
				boolean hasAttendee = false;
				if (guests != null && guests.length() > 0)
				{
					// the own account is added as organizer
					Attendee attendee = new Attendee("", calEvent.calendarRef.accountName, 1, 2, 1);
					hasAttendee = true;
					attendeeList = new ArrayList<Attendee>();
					attendeeList.add(attendee);
					calEvent.setStatus(1);
				}
				else if (calEvent.calendarRef.isExtendedExchangeAccount(activity) && isNew) {
					hasAttendee = true;
					Attendee attendee = new Attendee("", calEvent.calendarRef.accountName, 1, 2, 0);
					attendeeList = new ArrayList<Attendee>();
					attendeeList.add(attendee);
				}
				// guests are separated by ',' or ';', each either "email" or "name <email>"
				while (guests != null && guests.length() > 0)
				{
					String nextGuest;
					int pos = guests.indexOf(',');
					if (pos == -1) {
						pos = guests.indexOf(';');
					}
					if (pos > -1)
					{
						nextGuest = guests.substring(0, pos);
						if (guests.length() > pos+1) {
							guests = guests.substring(pos + 1);
						}
						else {
							guests = "";
						}
					}
					else {
						nextGuest = guests;
						guests = "";
					}
					if (nextGuest.length() > 0)
					{
						pos = nextGuest.indexOf('<');
						if (pos == -1) {
							String name = nextGuest.trim();
							String email = name;
							if (email.length() > 0) {
								Attendee attendee = new Attendee(name, email, 0, 1, 1);
								// attendeeList is never null here, because a non-empty guests
								// string created it above.
								attendeeList.add(attendee);
							}
						}
						else {
							String name = nextGuest.substring(0, pos).trim();
							// A '<' must be followed by a '>'. Otherwise pos2 is -1 and substring
							// throws.
							int pos2 = nextGuest.indexOf('>');
							String email = nextGuest.substring(pos + 1, pos2).trim();
							if (email.length() > 0) {
								Attendee attendee = new Attendee(name, email, 0, 1, 1);
								attendeeList.add(attendee);
							}
						}
					}
				}
				if (attendeeList != null && attendeeList.size() > 0) {
					calEvent.setHasAttendee(true);
					calEvent.hasAttendeeModified = true;
				}

				if (isNew)
				{
					calendarService.insertCalendarEvent(calEvent);
				}
				else {
					calendarService.updateCalendarEvent(calEvent, editMode);
				}
				// The own-account entry is always added first, so only it gets first == true.
				if (hasAttendee) {
					Iterator<Attendee> iter = attendeeList.iterator();
					boolean first = true;
					while (iter.hasNext()) {
						calendarService.updateAttendee(iter.next(), calEvent, first);
						first = false;
					}
				}
				invalidateView(viewMode);
				updateSlider(activity);
			}
		}
		break;

		// On cancel, a requested copy falls back to the selected event as it stands.
		case Activity.RESULT_CANCELED:
		{
			if (eventCopied) {
				mEventCopy = CalendarView.getSelectedEvent();
			}
		}
		break;

		// This result code asks for deletion, using editMode from the returned data.
		case 2:
		{
			if (data != null) {
				int editMode = data.getIntExtra("editMode", -1);
				handleCalendarEventDelete(activity, CalendarView.getSelectedEvent(), viewMode, editMode, calendarService);
			}
		}
		break;
		}
	}

	public static void handleCalendarEventDelete(final Activity activity, final CalendarEvent calEvent, final int viewMode, final int editMode, final CalendarService calService) {

		// One-element array so the dialog's checkbox can write into it as its checked state.
		final boolean dontAsk[] = new boolean[1];
		dontAsk[0] = !CalendarView.sharedPrefs.getBoolean("confirm_deletion", true);
		if (!dontAsk[0]) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder
			.setTitle(de.meldaza.personalcalendarlib.R.string.confirm_delete)
			.setCancelable(false)
			.setMultiChoiceItems(new String[]{activity.getString(de.meldaza.personalcalendarlib.R.string.ask_again)}, dontAsk, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The checkbox state is saved at once, before the user confirms or cancels.
					SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
					editor.putBoolean("confirm_deletion", !isChecked);
					editor.commit();
				}
			})
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					deleteCalendarEvent(calEvent, editMode, viewMode, calService);
					invalidateView(viewMode);

					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			deleteCalendarEvent(calEvent, editMode, viewMode, calService);
			invalidateView(viewMode);
		}
		// Runs immediately, without waiting for the dialog's answer.
		updateSlider(activity);
	}

	private static void deleteCalendarEvent(final CalendarEvent calEvent, final int editMode, final int viewMode, final CalendarService calService) {

		// A null event skips the delete, but the views below are still refreshed.
		if (calEvent != null) {
			calService.deleteCalendarEvent(calEvent, editMode);
			// unselect selected event
			CalendarView.resetSelectedEvent();
		}
		if (viewMode == 8) {
			agendaView.fill();
		}
		if (viewMode == 9) {
			tasksView.fill();
		}
		if (viewMode == 1) {
			// The month page is redrawn through the view tagged "MonthView" in the flipper's
			// current child.
			viewFlipperMonth.getCurrentView().findViewWithTag("MonthView").invalidate();
		}
		invalidateView(viewMode);
	}

	public void setupWizard1(Context context) {
		Log.d(TAG, "entering setup wizard 1");
		// The flags are committed before any dialog appears, so they hold even if the wizard is
		// left early.
		SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
		editor.putBoolean("firstStart", false);
		editor.putBoolean("widgetChangesShown", true);
		editor.commit();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout1 = inflater.inflate(de.meldaza.personalcalendarlib.R.layout.setup1, 
				            (ViewGroup) findViewById(de.meldaza.personalcalendarlib.R.layout.main));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout1);
		builder.setNeutralButton(de.meldaza.personalcalendarlib.R.string.next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each step closes its own dialog before opening the next one.
				dialog.cancel();
				setupWizard2(PersonalCalendarMain.this);
			}});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void setupWizard2(Context context) {
		Log.d(TAG, "entering setup wizard 2");
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout1 = inflater.inflate(de.meldaza.personalcalendarlib.R.layout.setup2, 
				(ViewGroup) findViewById(de.meldaza.personalcalendarlib.R.layout.main));

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout1);
		builder.setNeutralButton(de.meldaza.personalcalendarlib.R.string.next, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setupWizard3(PersonalCalendarMain.this);
			}
		});

		Spinner spSetupCalendar = (Spinner) layout1.findViewById(de.meldaza.personalcalendarlib.R.id.spSetupCalendar);
		final ArrayAdapter<CalendarReference> adapter = calendarService.createCalendarsArrayAdapter(400);
		spSetupCalendar.setAdapter(adapter);
		String defaultCalendar = CalendarView.sharedPrefs.getString("default_calendar", null);
		if (defaultCalendar != null) {
			CalendarReference cf = CalendarService.getCalendarReferenceByDisplayName(defaultCalendar, calendarService.getCalendarReferences());
			int pos = adapter.getPosition(cf);
			spSetupCalendar.setSelection(pos);
		}
		// The spinner also fires on its first layout, so the preselected calendar is stored too.
		spSetupCalendar.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				// For an ArrayAdapter the id equals the position.
				CalendarReference cf = (CalendarReference) adapter.getItem((int)id);
				calendarService.setDefaultCalendar(cf.getDisplayName() +"%"+cf.accountName);
				SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
				// Stored as "<displayName>%<accountName>", the same string passed to
				// setDefaultCalendar.
				editor.putString("default_calendar", cf.getDisplayName() +"%"+cf.accountName);
				editor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void setupWizard3(Context context) {
		Log.d(TAG, "entering setup wizard 3");
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout1 = inflater.inflate(de.meldaza.personalcalendarlib.R.layout.setup3, 
				(ViewGroup) findViewById(de.meldaza.personalcalendarlib.R.layout.main));

		final RadioButton rbVertical = (RadioButton)layout1.findViewById(de.meldaza.personalcalendarlib.R.id.rbSetup3Vertical);
		final RadioButton rbHorizontal = (RadioButton)layout1.findViewById(de.meldaza.personalcalendarlib.R.id.rbSetup3Horizontal);

		// Any value other than "vertical" shows horizontal as chosen.
		String direction = CalendarView.sharedPrefs.getString("default_flingDirection", "horizontal");
		if (direction.equals("vertical")) {
			rbVertical.setChecked(true);
			rbHorizontal.setChecked(false);
		}
		else {
			rbVertical.setChecked(false);
			rbHorizontal.setChecked(true);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(layout1);
		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The direction is saved only when OK is pressed.
				SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
				if (rbVertical.isChecked()) {
					editor.putString("default_flingDirection", "vertical");
				}
				else {
					editor.putString("default_flingDirection", "horizontal");
				}
				editor.commit();
				dialog.cancel();
			}
		});

		// Each click sets both buttons, so exactly one stays checked.
		rbVertical.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbVertical.setChecked(true);
				rbHorizontal.setChecked(false);
			}
		});

		rbHorizontal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rbVertical.setChecked(false);
				rbHorizontal.setChecked(true);
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Today is reset before redrawing so the new date is shown.
	 */
	private void dateChanged() {
		CalendarView.setToday();
		invalidateView();
	}

	protected static void checkEventReminders(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean remindEvents = prefs.getBoolean("default_remindEvents", false);
		// Reminders are prepared only when enabled and on Honeycomb or later.
		if (remindEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// The delay is stored as a string. A non-numeric value makes Integer.valueOf throw.
			int remindDelay = Integer.valueOf(prefs.getString("default_remindDelayEvents", "7"));
			PCalNotifier.prepareEventReminders(context, remindDelay);
		}
	}
}
