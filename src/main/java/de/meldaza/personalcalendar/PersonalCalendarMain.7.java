package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.Toast;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Reminder;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.TasksView2;
import java.util.Calendar;
import java.util.Iterator;

public class PersonalCalendarMain extends PCalActivity
{
  public static CalendarService calendarService;

  private static String mWeatherData;
  private static String mWeatherForecastData;

  public static Context mContext;

  public static SharedPreferences sharedPrefs;

  private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener;

  private boolean mEncryptEvents = false;  
  public static boolean mReloadPrefChanged = false;
  public static int mDefaultDuration;
  private static int mDefaultReminderTime = -1;

  private static final String TAG = PersonalCalendarMain.class.getSimpleName();

  public int mViewMode;

  protected boolean licenceValid = true;


  private void setTasksSortOrder()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(de.meldaza.personalcalendarlib.R.string.tasks_sortOrder)
    .setItems(de.meldaza.personalcalendarlib.R.array.tasks_sortOrder_values, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Dialog items are 0-based, but the stored sort order is 1-based. The first item saves 1.
        TasksView2.mTasksSortOrder = which + 1;
        SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
        editor.putInt("tasksSortOrder", TasksView2.mTasksSortOrder);
        editor.commit();
        // Only view mode 9 shows tasks sorted by this order, so other views are not redrawn.
        if (mViewMode == 9)
          invalidateView();
        dialog.dismiss();
      }
    });
    builder.create();
    builder.show();
  }









  public void createTask(Calendar dateSelected)
  {
    Intent i = new Intent();
    i.setComponent(new ComponentName(getPackageName(), getPackageName() + ".CalendarTaskEdit"));
    i.putExtra("eventId", -1);

    try
    {
      // A missing default tasks calendar surfaces as a NullPointerException here. The user gets a
      // hint and no editor is started.
      i.putExtra("calendarId", calendarService.getDefaultTasksCalendar().id);
    }
    catch (NullPointerException e)
    {
      PersonalCalendarMain.showHint(this, null, getString(de.meldaza.personalcalendarlib.R.string.noCalendarForTasks), null);
      return;
    }
    i.putExtra("title", "");
    // The start is today at noon, while the end below is the selected date at noon. HOUR_OF_DAY is
    // set after AM_PM, so 12 wins.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.AM_PM, 0);
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    i.putExtra("dtstart", cal.getTimeInMillis());
    cal.setTime(dateSelected.getTime());
    cal.set(Calendar.AM_PM, 0);
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    i.putExtra("dtend", cal.getTimeInMillis());
    i.putExtra("allDay", true);
    i.putExtra("timezone", dateSelected.getTimeZone().getID());
    i.putExtra("description", "");
    i.putExtra("eventLocation", "");
    i.putExtra("ruleFrequence", "");
    i.putExtra("ruleInterval", 0);
    i.putExtra("ruleCount", 0);
    i.putExtra("ruleUntil", "");
    i.putExtra("ruleByDay", "");
    i.putExtra("ruleByMonthDay", "");
    i.putExtra("ruleBySetPos", 0);
    i.putExtra("ruleShowRepeats", false);
    i.putExtra("ruleActivated", false);
    i.putExtra("colorIndividual", false);
    i.putExtra("colorEvent", 0);
    i.putExtra("category", "");
    i.putExtra("editMode", -1);

    i.putExtra("isTask", true);
    // This repeats the lookup that succeeded above, so it relies on the default tasks calendar not
    // changing in between.
    i.putExtra("taskProvider", calendarService.getDefaultTasksCalendar().getProvider());
    i.putExtra("taskState", 0);
    i.putExtra("tasklistId", "");
    i.putExtra("tasklistTitle", "");
    i.putExtra("selfAttendeeStatus", 0);
    i.putExtra("availability", 1);
    i.putExtra("privacy", 0);
    i.putExtra("importance", 1);
    i.putExtra("noDtStart", false);
    i.putExtra("noDtEnd", false);
    i.putExtra("stickerId", "-1");

    startActivityForResult(i, 1);
  }

  public void editEvent(CalendarEvent selectedEvent, Calendar dateSelected, final int editMode)
  {
    editEvent(selectedEvent, dateSelected, editMode, null);
  }

  public void editEvent(CalendarEvent selectedEvent, Calendar dateSelected, final int editMode, Intent intent)
  {
    // edit mode 3 skips the permission check
    if (editMode != 3 && !isEditableEvent(selectedEvent)) return;

    if (selectedEvent != null)
    {
      // For an existing event, any intent passed in is discarded. Only new events reuse the
      // caller's intent and its extras.
      intent = new Intent();
      intent.setComponent(new ComponentName(getPackageName(), getPackageName() + (selectedEvent.isTask ? ".CalendarTaskEdit" : ".CalendarEventEdit")));
      fillIntent(intent, selectedEvent, editMode);
    }
    else
    {
      Calendar cal;
      try
      {
        // If the clone fails, the editor opens at the current time instead.
        cal = dateSelected == null ? Calendar.getInstance() : (Calendar) dateSelected.clone();
      }
      catch (Exception e)
      {
        cal = Calendar.getInstance();
      }
      cal.set(Calendar.SECOND, 0); // starts with second 00
      cal.set(Calendar.MILLISECOND, 0);  // ... and millisecond 000

      if (intent == null)
        intent = new Intent();

      intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".CalendarEventEdit"));
      fillIntentForEmptyEvent1(intent, cal);
    }

    if (!this.licenceValid)
      finish();

    startActivityForResult(intent, 1);
  }

  @SuppressLint("InlinedApi")
  private void fillIntentForEmptyEvent1(Intent i, Calendar cal)
  {
    i.putExtra("eventId", -1);
    i.putExtra("calendarId", getDefaultCalendarId());
    // The hasExtra checks keep values a caller put into the intent. The recurrence, colour and
    // sharing extras below are always overwritten.
    if (!i.hasExtra("title"))
      i.putExtra("title", "");
    if (!i.hasExtra("dtstart"))
      i.putExtra("dtstart", cal.getTimeInMillis());
    // cal is advanced by the default duration even when the caller already supplied dtstart or
    // dtend. For example, 10:00 with mDefaultDuration 30 gives a dtend of 10:30.
    cal.add(Calendar.MINUTE, mDefaultDuration);
    if (!i.hasExtra("dtend"))
      i.putExtra("dtend", cal.getTimeInMillis());
    if (!i.hasExtra("allDay"))
      i.putExtra("allDay", false);
    if (!i.hasExtra("timezone"))
      i.putExtra("timezone", cal.getTimeZone().getID());
    if (!i.hasExtra("description"))
      i.putExtra("description", "");
    if (!i.hasExtra("eventLocation"))
      i.putExtra("eventLocation", "");
    i.putExtra("ruleFrequence", "");
    i.putExtra("ruleInterval", 0);
    i.putExtra("ruleCount", 0);
    i.putExtra("ruleUntil", "");
    i.putExtra("ruleByDay", "");
    i.putExtra("ruleByMonthDay", "");
    i.putExtra("ruleByMonth", "");
    i.putExtra("ruleBySetPos", 0);
    i.putExtra("ruleShowRepeats", false);
    i.putExtra("ruleActivated", false);
    i.putExtra("colorIndividual", false);
    i.putExtra("colorEvent", 0);
    i.putExtra("category", "");
    try
    {
      i.putExtra("editMode", -1);
    }
    catch (Exception e)
    {
      i.putExtra("editMode", -1);
    }
    try
    {
      i.putExtra("selfAttendeeStatus", 0);
    }
    catch (Exception e)
    {
      i.putExtra("selfAttendeeStatus", 0);
    }
    boolean hasAvailabilityStatus = false;
    try
    {
      // This stays false when the default calendar cannot be read, so the editor hides
      // availability.
      hasAvailabilityStatus = calendarService.getDefaultCalendar().isExtendedExchangeAccount(this);
    }
    catch (Exception e)
    {
      // empty
    }
    i.putExtra("hasAvailabilityStatus", hasAvailabilityStatus);
    i.putExtra("availability", 0);
    i.putExtra("privacy", 0);
    i.putExtra("encrypted", mEncryptEvents);
    // On failure, owner and organizer fall back to empty strings so the editor always gets both
    // extras.
    try
    {
      i.putExtra("calendarOwner", calendarService.getDefaultCalendar().ownerAccount);
      i.putExtra("organizer", calendarService.getDefaultCalendar().ownerAccount);
    }
    catch (Exception e)
    {
      Log.e(TAG, "editEvent: cannot access default calendar owner");
      i.putExtra("calendarOwner", "");
      i.putExtra("organizer", "");
    }
    try
    {
      i.putExtra("stickerProvider", CalendarService.mDefaultStickerProvider);
    }
    catch (Exception e)
    {
      i.putExtra("stickerProvider", 0);
    }
    i.putExtra("stickerId", "-1");
    if (mDefaultReminderTime > -1)
    {
      // This uses the same format as fillIntent: one reminder at mDefaultReminderTime minutes with
      // method 1. A value of -1 means no default reminder is added.
      i.putExtra("reminders", "1;" + mDefaultReminderTime + ",1;");
      i.putExtra("remindersModified", true);
    }
  }

  private int getDefaultCalendarId()
  { 
    int calId = CalendarService.mDefaultCalendarId;  
    return calId;
  }

  private boolean isEditableEvent(CalendarEvent selectedEvent)
  {
    boolean result = true;
    // If the dialog resources are missing, a Toast is tried instead. The result is false either
    // way.
    if (selectedEvent != null && !selectedEvent.isEditable())
    {
      try
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(de.meldaza.personalcalendarlib.R.string.edit_event));
        builder.setMessage(de.meldaza.personalcalendarlib.R.string.edit_noPermission);
        AlertDialog alert = builder.create();
        alert.show();
      }
      catch (Resources.NotFoundException e)
      {
        Log.e(TAG, "editEvent: error creating alert dialog");
        try
        {
          Toast.makeText(this, getResources().getString(de.meldaza.personalcalendarlib.R.string.edit_noPermission), Toast.LENGTH_SHORT).show();
        }
        catch (Resources.NotFoundException e1)
        {
          // empty
        }
      }
      result = false;
    }
    return result;
  }

  public static void fillIntent(Intent i, CalendarEvent selectedEvent, final int editMode)
  {
    i.putExtra("eventId", selectedEvent.id);
    i.putExtra("calendarId", selectedEvent.calendarRef.id);
    i.putExtra("title", selectedEvent.title);
    i.putExtra("dtstart", selectedEvent.getdtstart());
    i.putExtra("dtend", selectedEvent.getdtend());
    i.putExtra("duration", selectedEvent.duration);
    i.putExtra("dtstartOriginal", selectedEvent.dtstartOriginal);
    i.putExtra("dtendOriginal", selectedEvent.dtendOriginal);
    i.putExtra("allDay", selectedEvent.allDay);
    i.putExtra("timezone", selectedEvent.getEventTimezoneStr());
    i.putExtra("description", selectedEvent.getDescription());
    i.putExtra("eventLocation", selectedEvent.getEventLocation());
    i.putExtra("ruleFrequence", selectedEvent.ruleFreq);
    i.putExtra("ruleInterval", selectedEvent.ruleInterval);
    if (editMode == 2)
    {
      if (selectedEvent.rrule.contains("COUNT"))
      {
        // For mode 2 the edit continues the series from this occurrence, so the count shrinks by
        // the occurrences already past. For example, COUNT=10 with ruleEventsCounter 3 sends 7.
        i.putExtra("ruleCount", selectedEvent.ruleCount - selectedEvent.ruleEventsCounter);
        int pos1 = selectedEvent.rrule.indexOf("COUNT=");
        int pos2 = selectedEvent.rrule.indexOf(';', pos1);
        if (pos2 > 0)
        {
          // The cut starts one character before "COUNT=" so the preceding ';' is included, and the
          // ";COUNT=n" replacement keeps the separator.
          String s = selectedEvent.rrule.substring(pos1 - 1, pos2);
          selectedEvent.rrule = selectedEvent.rrule.replaceFirst(s, ";COUNT=" + (selectedEvent.ruleCount - selectedEvent.ruleEventsCounter));
        }
        else
          selectedEvent.rrule = selectedEvent.rrule.substring(0, pos1 - 1) + ";COUNT=" + (selectedEvent.ruleCount - selectedEvent.ruleEventsCounter);
        // This mutates the passed event as well as the intent: its rrule and ruleCount now hold
        // the reduced count.
        selectedEvent.ruleCount = selectedEvent.ruleCount - selectedEvent.ruleEventsCounter;
      }
      else
        i.putExtra("ruleCount", 0);
      i.putExtra("rrule", selectedEvent.rrule);
    }
    else
    {
      i.putExtra("ruleCount", selectedEvent.ruleCount);
      i.putExtra("rrule", selectedEvent.rrule);
    }
    i.putExtra("ruleUntil", selectedEvent.ruleUntil);
    i.putExtra("ruleByDay", selectedEvent.ruleByWeekDay);
    i.putExtra("ruleByMonthDay", selectedEvent.ruleByMonthDay);
    i.putExtra("ruleByMonth", selectedEvent.ruleByMonth);
    i.putExtra("ruleBySetPos", selectedEvent.ruleBySetPos);
    i.putExtra("ruleShowRepeats", selectedEvent.getRuleShowRepeats());
    i.putExtra("ruleActivated", selectedEvent.getRuleActivated());

    i.putExtra("colorIndividual", selectedEvent.individualColor);
    i.putExtra("colorAsBackground", selectedEvent.getColorAsBackground());
    // 0 means no individual colour. The calendar colour is used unless individualColor is set.
    i.putExtra("colorEvent", selectedEvent.individualColor ? selectedEvent.getColor() : 0);
    i.putExtra("hideEventTitle", selectedEvent.getHideEventTitle());
    i.putExtra("category", selectedEvent.getCategory());
    i.putExtra("editMode", editMode);

    i.putExtra("isTask", selectedEvent.isTask);
    i.putExtra("taskState", selectedEvent.taskState);
    i.putExtra("taskProvider", selectedEvent.taskProvider);
    i.putExtra("tasklistId", selectedEvent.tasklistId);
    i.putExtra("tasklistTitle", selectedEvent.tasklistTitle);
    i.putExtra("importance", selectedEvent.getTaskPrio());
    i.putExtra("noDtStart", selectedEvent.noDtStart);
    i.putExtra("noDtEnd", selectedEvent.noDtEnd);
    i.putExtra("selfAttendeeStatus", selectedEvent.getSelfAttendeeStatus());
    i.putExtra("privacy", selectedEvent.accessLevel);
    i.putExtra("calendarOwner", selectedEvent.calendarRef.ownerAccount);
    i.putExtra("organizer", selectedEvent.organizer);  
    i.putExtra("canModify", selectedEvent.canModify());
    i.putExtra("canInvite", selectedEvent.canInvite());
    i.putExtra("canSeeGuests", selectedEvent.canSeeGuests());
    i.putExtra("stickerProvider", selectedEvent.getStickerProvider());
    i.putExtra("stickerId", selectedEvent.getStickerId());
    i.putExtra("isEditable", selectedEvent.isEditable());
    i.putExtra("availability", selectedEvent.getAvailability());
    i.putExtra("encrypted", selectedEvent.getEncrypted());
    // The reminder format is "count;minutes,method;" repeated. For example, two reminders at 10
    // and 60 minutes with method 1 give "2;10,1;60,1;". With no reminders the string stays empty.
    String reminderStr = "";
    if (selectedEvent.hasReminder())
    {
      int count = 0;
      for (Iterator<Reminder> reminderIter = selectedEvent.getReminderList().iterator(); reminderIter.hasNext();)
      {
        Reminder reminder = reminderIter.next();
        reminderStr += reminder.minutes + "," + reminder.method + ";";
        count++;
      }
      if (count > 0)
        reminderStr = count + ";" + reminderStr;
    }
    i.putExtra("reminders", reminderStr);
    // The weather data comes from static fields, so every editor gets the last loaded values,
    // which may be null.
    i.putExtra("weather", mWeatherData);
    i.putExtra("weatherForecast", mWeatherForecastData);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d(TAG, "entering onActivityResult");
    switch (requestCode)
    {
      case 1:
        // Request code 1 is shared by the event and task editors started in this class.
        handleCalendarEventEdit(this, resultCode, data, mViewMode);
        break;
      case 3:
        invalidateView();
        break;
      case 4:
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preferences listener is registered again on return from the settings screen.
        sharedPrefs.registerOnSharedPreferenceChangeListener(mPreferencesListener);
        // Result code 5 forces a full reload: adapter, events and a broadcast to other listeners.
        // A plain preference change only shows the wait notice.
        if (resultCode == 5)
        {
          Toast.makeText(mContext, getResources().getString(de.meldaza.personalcalendarlib.R.string.please_wait), Toast.LENGTH_LONG).show();
          calendarService.createCalendarsArrayAdapter();
          calendarService.reloadEvents(this);
          calendarService.broadcastEventModification();
        }
        else
        if (mReloadPrefChanged)
        {
          mReloadPrefChanged = false;
          Toast.makeText(mContext, getResources().getString(de.meldaza.personalcalendarlib.R.string.please_wait), Toast.LENGTH_LONG).show();
        }
        invalidateView();
        updateWeather();
        updateSlider(this);
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


}
