/*
 * Models one calendar event or task read from the Android CalendarContract Events table, keeping
 * the parsed repeat rule, exclusion dates, reminders, task state, colour, category and sticker
 * beside the row columns. A row enters through fromCursor, which runs the constructor and then
 * setRule and parseExdates. toContentValues turns the object back into Events values, and some of
 * the *Modified flags raised by the setters decide which optional columns it writes;
 * clearModifiedFlags lowers them again. Start and end Calendars and the event time zone are built
 * lazily and cached, and several helpers count the days an event spans. Colour, title visibility
 * and list visibility combine the event's own values with Category and CalendarReference objects
 * supplied by a CalendarService.
 */
package de.meldaza.personalcalendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.CalendarContract.Events;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.StickerAdapter;
import de.meldaza.personalcalendarlib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Natural order compares dtstart only, and clone builds a fresh instance field by field instead of
 * using the object returned by Object.clone.
 */
public class CalendarEvent implements Comparable<CalendarEvent>,Cloneable {
    /**
     * Task source ids stored in taskProvider; they select how taskState is read in taskIsFinished
     * and getTaskState and which string array names the states.
     */
    public static final int TASK_PROVIDER_PROPRIETARY = 0;
    public static final int TASK_PROVIDER_EXCHANGE = 1;
    public static final int TASK_PROVIDER_GOOGLE = 2;
    public static final int TASK_PROVIDER_OPENTASKS = 3;

    /**
     * Device zone cached on the first getTimeZoneLocal call and shared by all instances through
     * this static field, so a later change of the device zone is not seen.
     */
    private static TimeZone mTimeZoneLocal = null;

    private final static String TAG = CalendarEvent.class.getSimpleName();

    /**
     * Provider row id; negative ids mark events from contacts (isContactEvent) and change how
     * getTitle shows the repeat count.
     */
    public int id;
    public String title = "";
    public CalendarReference calendarRef;
    /**
     * Start and end as epoch milliseconds; a row may carry dtend 0, and the constructor then
     * derives the end from duration.
     */
    protected long dtstart;
    protected long dtend;
    public boolean allDay;
    private String eventLocation = "";
    private String eventTimezone = "";
    private String description = "";
    private int availability;
    public int accessLevel;
    /**
     * Status kept as the decimal text of the provider's integer, empty when unknown; isCancelled
     * and toContentValues parse it back.
     */
    private String eventStatus = "";
    private int selfAttendeeStatus;
    public String organizer = "";
    private boolean guestsCanModify;
    private boolean guestsCanInviteOthers;
    private boolean guestsCanSeeGuests;
    private boolean hasAlarm;
    private boolean hasAttendee;
    /**
     * Text that getTitle appends after the repeat count when repeats are shown.
     */
    public String titlePostfix = "";

    protected String sync_id = "";
    /**
     * Non-empty for an exception of a repeating event, which is what isExdate tests; fromCursor
     * falls back to ORIGINAL_ID when ORIGINAL_SYNC_ID is empty.
     */
    protected String originalEvent = "";
    protected long originalInstanceTime = 0;
    protected boolean persistent = true;

    /**
     * Snapshots of start, end and all-day taken when the full constructor runs; clone copies them
     * unchanged.
     */
    public long dtstartOriginal;
    public long dtendOriginal;
    public boolean allDayOriginal;

    /**
     * Built lazily by getDateStart and getDateEnd and then reused; they are not rebuilt when
     * dtstart or dtend change, only a new zone is pushed into them by setEventTimezone.
     */
    public Calendar dateStart;
    public Calendar dateEnd;
    protected Calendar ruleStoppedDated = null;

    /**
     * Parallel lists: entry i of ruleExdateStatusList is the status of exclusion time i in
     * ruleExdateList; both are created and appended together, so their sizes stay equal.
     */
    private ArrayList<Long> ruleExdateList;
    private ArrayList<Integer> ruleExdateStatusList;
    /**
     * Position of this occurrence in its series, set by createOccurrence; getTitle shows it minus
     * one.
     */
    public int ruleEventsCounter = 0;
    public String ruleFreq = "";
    public int ruleInterval = 1;
    public String ruleByWeekDay = "";
    public String ruleByMonthDay = "";
    public String ruleByMonth = "";
    public String ruleWeekStart = "";
    public String ruleUntil = "";
    public int ruleCount = 0;
    public int ruleBySetPos = 0;
    /**
     * -1 means the rule has no BYHOUR or BYMINUTE part; setRule keeps only the first listed value.
     */
    public int ruleByHour = -1;
    public int ruleByMinute = -1;
    
    /**
     * Changed through setRuleShowRepeats, which raises the Modified flag on a real change and sets
     * ruleShowRepeatsSet for good; setRule writes ruleActivated directly.
     */
    private boolean ruleShowRepeats = false;
    public boolean ruleShowRepeatsModified = false;
    public boolean ruleShowRepeatsSet = false;
    private boolean ruleActivated = false;
    public boolean ruleActivatedModified = false;

    public boolean isTask = false;
    /**
     * Raw state as the task provider stores it; finished means 2 for the proprietary provider, at
     * least 2 for OpenTasks and 1 otherwise.
     */
    public int taskState = 0;
    /**
     * -1 until a provider is set; getTaskState(Resources) then logs a warning and returns an empty
     * string.
     */
    public int taskProvider = -1;
    public String tasklistId;
    public String tasklistTitle;
    public String taskPosition;
    public String taskParent;
    private int taskPrio = 1;
    public boolean taskPrioModified = false;
    /**
     * Raw RRULE text; the rule fields above are parsed from it by setRule, and toContentValues
     * writes it only while ruleActivated is set.
     */
    public String rrule = "";
    /**
     * Period text such as PT1H or P1D, turned into milliseconds by parseDurationString.
     */
    public String duration = "";
    public boolean noDtStart = false; // flag: a valid dtstart value isn't present (task)
    public boolean noDtEnd = false; // flag: a valid dtend value isn't present (task without due date)

    
    // extended properties
    public int taskPrioPropId = -1;
    /**
     * Ids of the extended-property rows behind the values below, -1 until set; a repeatsPropId
     * other than -1 alone makes hasExtendedProperties true.
     */
    protected int colorPropId = -1;
    protected int colorAsBackgroundPropId = -1;
    protected int hideEventTitlePropId = -1;
    protected int categoryPropId = -1;
    protected int taskStartPropId = -1;
    protected int taskStatePropId = -1;
    protected int repeatsPropId = -1;
    /**
     * Used for drawing only when individualColor is set; otherwise getDrawingColor takes the
     * category or calendar colour.
     */
    private int color = 0;
    public boolean colorModified = false;
    public boolean individualColor = false;
    private boolean colorAsBackground = false;
    private boolean hideEventTitle = false;
    private String category = "";
    public boolean categoryModified = false;
    public boolean calendarIdModified = false;
    public boolean hideEventTitleModified = false;
    public boolean lastDateModified = false;
    public boolean eventStatusModified = false;
    public boolean selfAttendeeStatusModified = false;
    public boolean hasAttendeeModified = false;
    private boolean encrypted = false;
    
    /**
     * Calendar the event belonged to before setCalendarReference moved it, null when it was not
     * moved.
     */
    public CalendarReference oldCalendarRef;
    
    private long lastDate; // date of the last occurrence of an event

/**
 * "-1" means no sticker; the id is read together with stickerProvider to find the image.
 */
private String stickerId = "-1";
protected int stickerPropId = -1;
public boolean mStickerModified = false;
public boolean mStickerProviderModified = false;
    private int stickerProvider;

    /**
     * Contact id for events taken from contacts, -1 otherwise; isVisible checks it against the
     * ignoreImportedContacts switch.
     */
    public long mContact = -1;

    public boolean visible = true;

    /**
     * Null until the first addReminder; clone copies it into a new list holding the same Reminder
     * objects.
     */
    private ArrayList<Reminder> reminderList;
    public boolean remindersModified = false;

    /**
     * Loaded lazily by isOrganizerCalendarLocal; changing the calendar, the self status or the
     * attendee flag drops it so the next check reloads it.
     */
    private ArrayList<Attendee> mAttendees;

    /**
     * Leaves the fields at their declared defaults; clone starts from this.
     */
    public CalendarEvent() {}

    /**
     * Takes the columns of an Events row; null location, description, status and organizer become
     * empty strings, a null eventColor leaves individualColor false, and with dtend 0 and duration
     * PT1H the end becomes dtstart + 3600000.
     */
    public CalendarEvent(int id,
                         CalendarReference calendarRef,
                         String title,
                         long dtstart,
                         long dtend,
                         boolean allDay,
                         String rrule,
                         String duration,
                         String eventTimezone,
                         String eventLocation,
                         String description,
                         Integer eventColor,
                         String syncId,
                         String originalEvent,
                         long originalInstanceTime,
                         int availability,
                         int accessLevel,
                         String eventStatus,
                         int selfAttendeeStatus,
                         String organizer,
                         boolean guestsCanModify,
                         boolean guestsCanInviteOthers,
                         boolean guestsCanSeeGuests,
                         boolean hasAttendee) {
        this();

        this.id = id;
        this.calendarRef = calendarRef;
        this.title = title;
        this.dtstart = dtstart;
        this.dtend = dtend;
        this.allDay = allDay;
        this.rrule = rrule;
        this.duration = duration;
        this.eventTimezone = eventTimezone;
        this.eventLocation = (eventLocation == null) ? "" : eventLocation;
        this.description = (description == null) ? "" : description;
        // color
        this.individualColor = eventColor != null;
        // Without an own colour the stored value is 0 and is not used for drawing.
        this.color = this.individualColor ? eventColor : 0;
        this.sync_id = syncId;
        this.originalEvent = originalEvent;
        this.originalInstanceTime = originalInstanceTime;
        this.availability = availability;
        this.accessLevel = accessLevel;
        this.eventStatus = (eventStatus == null) ? "" : eventStatus;
        this.selfAttendeeStatus = selfAttendeeStatus;
        this.organizer = (organizer == null) ? "" : organizer;
        this.guestsCanModify = guestsCanModify;
        this.guestsCanInviteOthers = guestsCanInviteOthers;
        this.guestsCanSeeGuests = guestsCanSeeGuests;
        this.hasAttendee = hasAttendee;

        // set the dtend value if it's not already set
        if (dtend == 0 && duration != null && duration.length() > 0)
            this.dtend = dtstart + parseDurationString();

        dtstartOriginal = dtstart;
        dtendOriginal = dtend;
        allDayOriginal = allDay;
    }

    @Override
    public int compareTo(CalendarEvent another) {
        // Only the start instant is compared, so two events starting at the same millisecond
        // compare as 0 whatever their other fields.
        if (dtstart < another.dtstart)
            return -1;
        else if (dtstart > another.dtstart)
            return 1;
        else
            return 0;
    }

    /**
     * get (and set) instance dates
     */
    public Calendar getDateStart() {
        // Built once and cached; the zone is resolved first because the Calendar is created in it.
        if (dateStart == null) {
            if (mTimeZone == null)
                setTimezone();
            dateStart = Calendar.getInstance(mTimeZone);
            dateStart.setTimeInMillis(dtstart);
            // set time of day to 0 if allday event
            if (allDay) {
                // All-day events are pinned to midnight of their day in the event zone; seconds
                // and milliseconds stay as they came from dtstart.
                dateStart.set(Calendar.HOUR_OF_DAY, 0);
                dateStart.set(Calendar.MINUTE, 0);
            }
        }
        return dateStart;
    }

    
    public Calendar getDateEnd() {
        // Same lazy build as getDateStart, from dtend.
        if (dateEnd == null) {
            if (mTimeZone == null) {
                setTimezone();
            }
            dateEnd = Calendar.getInstance(mTimeZone);
            dateEnd.setTimeInMillis(dtend);
            // set time of day to 0 if allday event
            if (allDay) {
                dateEnd.set(Calendar.HOUR_OF_DAY, 0);
                dateEnd.set(Calendar.MINUTE, 0);
            }
        }
        return dateEnd;
    }

    /**
     * Resolved from eventTimezone on first use and cleared by setEventTimezone; getEventTimezone
     * fills it while it is still null.
     */
    public TimeZone mTimeZone;
    
    /**
     * TimeZone.getTimeZone answers an unknown id with GMT rather than throwing; the catch only
     * covers a lookup that throws and then takes the device default zone.
     */
    private void setTimezone() {
        try {
            mTimeZone = TimeZone.getTimeZone(eventTimezone);
        } catch (Exception e) {
            Log.w(TAG, "setTimezone(): error while getting timezone");
            mTimeZone = TimeZone.getDefault();
        }
    }

    /**
     * reset attendee list
     */
    private void resetAttendeeList() {
        // Clearing before nulling also empties the list for anyone holding the old reference; the
        // null makes isOrganizerCalendarLocal reload it.
        if (mAttendees != null) {
            mAttendees.clear();
            mAttendees = null;
        }
    }

    /**
     * event title (includes the repeat count and the titlePostfix if repeats are shown)
     */
    public String getTitle() {
        // A self attendee status of 4 puts "? " in front of the title.
        String prefix = "";
        if (this.selfAttendeeStatus == 4)
            prefix = "? ";

        // Contact events and simple yearly rules show the counter minus one, e.g. an 11th
        // occurrence reads "title (10)"; here the postfix is appended even without a count, while
        // other events get it only together with the count.
        if (id < 0 || isSimpleYearlyRule()) {
            if (ruleShowRepeats) {
                if (ruleEventsCounter-1 >= 1) {
                    return prefix + title + " (" + (ruleEventsCounter-1) + ")" + (titlePostfix.length() > 0 ? " " + titlePostfix : "");
                }
                else {
                    return prefix + title + (titlePostfix.length() > 0 ? " " + titlePostfix : "");
                }
            }
            else {
                return prefix + title;
            }
        }
        else {
            if (ruleShowRepeats && ruleEventsCounter-1 >= 1) {
                return prefix + title + " (" + (ruleEventsCounter-1) + ")" + (titlePostfix.length() > 0 ? " " + titlePostfix : "");
            }
            else {
                return prefix + title;
            }
        }
    }

    /**
     * set title
     */
    public void setTitle(String strTitle) {
        title = strTitle;
    }

    
    /**
     * if the event title should be drawn
     */
    public boolean drawEventTitle(CalendarService calendarService) {
    	// Hidden when the event asks for it, or when its category both draws as background and
    	// hides titles; the category is only looked up while the title is still shown.
    	boolean drawEventTitle = !hideEventTitle;
    	// the category can also hide the title
    	if (drawEventTitle) {
    		Category cat = calendarService.getCategory(getCategory());
            if (cat != null) {
                if (cat.isBackgroundColor() && cat.hideEventTitle()) {
                    drawEventTitle = false;
                }
            }
    	}
    	return drawEventTitle;
    }

/**
 * Raw milliseconds, unlike getDateStart, which moves all-day starts to midnight in the event zone.
 */
public long getdtstart() {
    return dtstart;
}

    public long getdtend() {
        return dtend;
    }

    public String getEventLocation() {
        return eventLocation;
    }

    public void setEventLocation(String location) {
        this.eventLocation = (location == null) ? "" : location;
    }

    public TimeZone getEventTimezone() {
        // Resolves the zone on demand, so callers get a zone even before getDateStart has run.
        if (mTimeZone == null)
            setTimezone();
        return mTimeZone;
    }

    public String getEventTimezoneStr() {
        return eventTimezone;
    }

    /**
     * The id is stored as given and the cached zone dropped; cached Calendars keep their instant
     * and only receive the new zone, so their fields are read in it from now on.
     */
    public void setEventTimezone(String timezone) {
        eventTimezone = timezone;
        mTimeZone = null;
        if (dateStart != null)
            dateStart.setTimeZone(getEventTimezone());
        if (dateEnd != null)
            dateEnd.setTimeZone(getEventTimezone());
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String str) {
        description = (str == null) ? "" : str;
    }

    /**
     * set calendar reference and record the calendar-modified flag
     */
    public boolean setCalendarReference(CalendarReference calRef) {
        // invalidate attendee list
        resetAttendeeList();
        // set
        if (calendarRef == null || calendarRef.id == calRef.id) {
            // A first assignment or the same calendar id counts as no move; otherwise the old
            // reference is kept and true returned. Calling again with the same new calendar lowers
            // the flag and forgets the old reference.
            calendarIdModified = false;
            oldCalendarRef = null;
        } else {
        	calendarIdModified = true;
        	oldCalendarRef = calendarRef;
        }
        calendarRef = calRef;

        return calendarIdModified;
    }

    /**
     * local time zone (cached)
     */
    private TimeZone getTimeZoneLocal() {
    	// Calendar.getInstance() uses the device default zone; the result is kept in the static
    	// field for all later calls.
    	if (mTimeZoneLocal == null)
    		mTimeZoneLocal = Calendar.getInstance().getTimeZone();
    	return mTimeZoneLocal;
    }

    public int getDurationInDays() {
        // A task without a start counts as one day; all-day events count whole 24-hour spans, so
        // end = start + 86400000 gives 1; timed events count calendar days touched in the local
        // zone.
        if (isTask && dtstart == 0)
            return 1;
        if (allDay)
            return (int)((dtend-dtstart)/MILLISECS_1_DAY);
        else {
            return getRemainingDurationInDays(dtstart);
        }
    }

    // calculate the number of the event's days in relation to the given events date
    private int getRemainingDurationInDays(long date) {
    	// Both instants are shifted by the local offset at date and divided into day numbers; e.g.
    	// with offset +2 h, a start at 22:30 and an end at 01:30 local time next day fall on
    	// consecutive day numbers, giving 2. An end exactly at local midnight counts that day too.
    	int timeZoneOffset = getTimeZoneLocal().getOffset(date);
        long day1 = (date + timeZoneOffset)/MILLISECS_1_DAY;
        long day2 = (dtend + timeZoneOffset)/MILLISECS_1_DAY;
        return (int)(day2-day1)+1;
    }

    public int getRemainingDurationInDays(Calendar actDate) {
        int retDuration;

        // All-day events subtract days of the year; a negative result means the end is in the next
        // year, so the start year's length is added, e.g. end day 3 and current day 364 in a
        // 365-day year give 4. A result of 0 becomes 1 below.
        if (allDay) {
            retDuration = getDateEnd().get(Calendar.DAY_OF_YEAR)-actDate.get(Calendar.DAY_OF_YEAR);
            if (retDuration < 0) {
                retDuration = retDuration + getDateStart().getActualMaximum(Calendar.DAY_OF_YEAR);
            }
        }
        else {
            int actualDay = actDate.get(Calendar.DAY_OF_YEAR);
            int actualYear = actDate.get(Calendar.YEAR);
            // set end date
            Calendar newEnd = Calendar.getInstance();
            // The end is read in the device default zone here, not in the event zone used by
            // getDateEnd.
            newEnd.setTimeInMillis(dtend);
            // get the day of the year, and the year
            int endDay = newEnd.get(Calendar.DAY_OF_YEAR);
            int endYear = newEnd.get(Calendar.YEAR);
            // for days that end at midnight, we substract one day from endDay for the calculation
            if (newEnd.get(Calendar.HOUR_OF_DAY) == 0 && newEnd.get(Calendar.MINUTE) == 0 &&
                    newEnd.get(Calendar.SECOND) == 0 && newEnd.get(Calendar.MILLISECOND) == 0) {
                endDay--;
            }
            // If a crazy date is set with more than 100 years,
            // we assume no duration
            if (Math.abs(endYear-actualYear) > 100) {
                Log.w(TAG, "event duration is longer than 100 years!");
                retDuration = 0;
            }
            else {
                // Adds the length of actDate's year while the end day is before the current day
                // and the end lies in a later year; e.g. current day 360 and end day 2 of the next
                // year in a 365-day year give 367 - 360 + 1 = 8.
                while (endDay < actualDay && endYear > actualYear) {
                    endDay += actDate.getActualMaximum(Calendar.DAY_OF_YEAR);
                }
                retDuration = endDay - actualDay + 1;
            }
        }
        // Only all-day results are raised to at least one day.
        if (allDay && retDuration == 0) {
            retDuration = 1;
        }
        return retDuration;
    }

    /**
     * Duration of an event in days (uses Calendar units)
     */
    public int getDurationInDays(Calendar actDateStart, Calendar actDateEnd) {
    	// Picks the counting mode from this event's allDay flag.
    	return getDurationInDays(actDateStart, actDateEnd, allDay);
    }

    /**
     * event duration in days
     */
    public static int getDurationInDays(Calendar actDateStart, Calendar actDateEnd, boolean isAllDay) {
        int retDuration;

        // All-day spans count whole days from the millisecond difference; timed spans count
        // calendar days touched, so 23:00 to 01:00 next day gives 2.
        if (isAllDay)
            retDuration = (int)((actDateEnd.getTimeInMillis()-actDateStart.getTimeInMillis())/MILLISECS_1_DAY);
        else {
            int actualDay = actDateStart.get(Calendar.DAY_OF_YEAR);
            // get the day of the year
            int endDay = actDateEnd.get(Calendar.DAY_OF_YEAR);
            // for days that end at midnight, we substract one day from endDay for the calculation
            if (actDateEnd.get(Calendar.HOUR_OF_DAY) == 0 && actDateEnd.get(Calendar.MINUTE) == 0 &&
                actDateEnd.get(Calendar.SECOND) == 0 && actDateEnd.get(Calendar.MILLISECOND) == 0) {
                endDay--;
            }
            // If a crazy date is set with more than 100 years,
            // we assume no duration
            if (Math.abs(endDay-actualDay) > 36500) {
                Log.w(TAG, "event duration is longer than 100 years!");
                retDuration = 0;
            }
            else {
                // A smaller end day means the span crosses the year end, so the start year's
                // length is added; e.g. start day 365 and end day 2 in a 365-day year give 367 -
                // 365 + 1 = 3.
                while (endDay < actualDay) {
                    endDay += actDateStart.getActualMaximum(Calendar.DAY_OF_YEAR);
                }
                retDuration = endDay - actualDay + 1;
            }
        }
        // An all-day span shorter than a full day still occupies one day.
        if (isAllDay && retDuration == 0)
            retDuration = 1;

        return retDuration;
    }

    /**
     * event duration in days (shifted by a time value in milliseconds)
     */
    public int getDurationInDays(long shiftTime) {
    	// Both ends are moved by shiftTime in the device default zone before counting, so the same
    	// event can touch a different number of days after the shift.
    	Calendar actDateStart = Calendar.getInstance();
        Calendar actDateEnd = Calendar.getInstance();
        actDateStart.setTimeInMillis(dtstart + shiftTime);
        actDateEnd.setTimeInMillis(dtend + shiftTime);

        return getDurationInDays(actDateStart, actDateEnd, allDay);
    }

    /**
     * event duration in seconds
     */
    public int getDurationInSeconds() {
        // The int cast holds spans of up to about 68 years in seconds.
        return (int)((dtend-dtstart)/1000);
    }

    /**
     * get duration string (static)
     */
    public static String getDurationString(long startdate, long enddate, boolean allday) {
        // All-day spans become P<days>D and timed ones P<seconds>S, e.g. 90 minutes gives P5400S;
        // toContentValues writes this as DURATION for repeating events.
        String retDuration;
        Calendar actDateStart = Calendar.getInstance();
        Calendar actDateEnd = Calendar.getInstance();

        actDateStart.setTimeInMillis(startdate);
        actDateEnd.setTimeInMillis(enddate);

        if (allday) {
            retDuration = "P" + String.valueOf(getDurationInDays(actDateStart, actDateEnd, allday)) + "D";
        }
        else {
            retDuration = "P" + String.valueOf((enddate-startdate)/1000) + "S";
        }

        return retDuration;
    }

    /**
     * get the number of days passed since the event start day
     */
    public int getDaysPassed(Calendar actDate) {
        // Day-of-year difference; when the current day lies earlier in the year the start year's
        // length is added, e.g. start day 360 and current day 3 in a 365-day year give 368 - 360 =
        // 8.
        int startDay = getDateStart().get(Calendar.DAY_OF_YEAR);
        int actualDay = actDate.get(Calendar.DAY_OF_YEAR);

        if (startDay > actualDay) {
            actualDay = actualDay + getDateStart().getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return actualDay - startDay;
    }

    /**
     * get number of days an event lasts (an event within a single day returns 1)
     */
    public int getDayCount() {
        // Same wrap as getDaysPassed but counting both ends, so a same-day event gives 1 and one
        // from day 364 to day 2 of a 365-day year gives 367 - 364 + 1 = 4.
        int startDay = getDateStart().get(Calendar.DAY_OF_YEAR);
        int endDay = getDateEnd().get(Calendar.DAY_OF_YEAR);

        if (startDay > endDay) {
            endDay = endDay + getDateStart().getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return endDay - startDay + 1;
    }

    /**
     * get number of days an event lasts, shifted by the given milliseconds
     */
    public int getDayCount(int dateFlip) {
        // Clones first so the shift leaves the cached dateStart and dateEnd untouched.
        Calendar start = (Calendar)getDateStart().clone();
        Calendar end = (Calendar)getDateEnd().clone();
        start.add(Calendar.MILLISECOND, dateFlip);
        end.add(Calendar.MILLISECOND, dateFlip);

        int startDay = start.get(Calendar.DAY_OF_YEAR);
        int endDay = end.get(Calendar.DAY_OF_YEAR);

        if (startDay > endDay) {
            endDay = endDay + start.getActualMaximum(Calendar.DAY_OF_YEAR);
        }

        return endDay - startDay + 1;
    }

    /**
     * check for simple recurrence rules
     * (yearly, single month and single month day, interval = 1)
     */
    public boolean isSimpleYearlyRule() {

        // E.g. FREQ=YEARLY;BYMONTH=3;BYMONTHDAY=15 passes, while BYMONTH=3,9 or INTERVAL=2 fails;
        // empty or null BYMONTH and BYMONTHDAY also pass.
        return (ruleFreq.equals("YEARLY") &&
                (ruleByMonth == null || !ruleByMonth.contains(",")) &&
                (ruleByMonthDay == null || !ruleByMonthDay.contains(",")) &&
                ruleInterval == 1);
    }

    /**
     * event status
     */
    public boolean isCancelled() {
    	// An empty status counts as not cancelled; otherwise the stored decimal text is compared
    	// with STATUS_CANCELED.
    	return (eventStatus.length() > 0 && (Integer.valueOf(eventStatus) == STATUS_CANCELED));
    }
    
    public boolean isDeclined() {
    	return selfAttendeeStatus == STATE_DECLINED;
    }

    /**
     * get visibility
     */
    public boolean isVisible(boolean ignoreImportedContacts, boolean hideFreeEvents, boolean showCancelledEvents,
    		boolean widgetMode, CalendarService calendarService) {
        // All parts must hold: the visible flag; an unfiltered calendar unless in widget mode or a
        // calendar with id at most -1 while PersonalCalendarMain.mShowContactBirthyDays is set; no
        // local organizer calendar while CalendarService.mHideDoubleInvitations is set; not free
        // when free events are hidden; not cancelled or declined unless shown; and the contact
        // rule at the end. Attendees are only loaded when the double-invitation switch is set.
        return visible && (!calendarRef.isFiltered() ||
        				widgetMode ||
        				(calendarRef.id <= -1 && PersonalCalendarMain.mShowContactBirthyDays)) &&
             ((!CalendarService.mHideDoubleInvitations || !isOrganizerCalendarLocal(calendarService))) &&
             (!hideFreeEvents || availability != AVAILABILITY_FREE) &&
             (showCancelledEvents || (!isCancelled() && !isDeclined())) &&
             (mContact == -1 || !ignoreImportedContacts || (calendarRef.id == -1 && PersonalCalendarMain.mShowContactBirthyDays));
    }

    /**
     * exclusion list getters/setters
     */
    public void addExdate(long exdateLong, int exdateCancelled) {
        // Both parallel lists are created together so their indexes keep matching.
        if (ruleExdateList == null) {
            ruleExdateList = new ArrayList<Long>();
            ruleExdateStatusList = new ArrayList<Integer>();
        }

        ruleExdateList.add(exdateLong);
        ruleExdateStatusList.add(exdateCancelled);
    }

    /**
     * Returns the live list, or null when no exclusion was ever added.
     */
    public ArrayList<Long> getExdateList() {
        return ruleExdateList;
    }
    
    // add a previously build list with exclusion dates
    public void addExdates(ArrayList<Long> newList) {
    	// Each added time gets DELETED_OCCURRENCE as its status; a null list still creates the
    	// empty lists.
    	if (ruleExdateList == null) {
    		ruleExdateList = new ArrayList<Long>();
    		ruleExdateStatusList = new ArrayList<Integer>();
    	}
    	if (newList != null) {
    		ruleExdateList.addAll(newList);
        	for (int i=0; i<newList.size(); i++) {
        		ruleExdateStatusList.add(DELETED_OCCURRENCE);
        	}
    	}
    }

    // add the exclusion dates of another event
    public void addExdates(CalendarEvent ev) {
    	// Adding an event's exclusions to itself is skipped, since the loop below rereads size()
    	// and would keep finding the entries it just appended.
    	if (this == ev) return;
    	
    	if (ruleExdateList == null) {
    		ruleExdateList = new ArrayList<Long>();
    		ruleExdateStatusList = new ArrayList<Integer>();
    	}
    	if (ev.ruleExdateList != null) {
    		for (int i=0; i<ev.ruleExdateList.size(); i++) {
        		ruleExdateList.add(ev.ruleExdateList.get(i));
        		ruleExdateStatusList.add(ev.ruleExdateStatusList.get(i));
        	}
    	}
    }

    /**
     * returns true if the event is an exception of a recurring event (original event is set)
     */
    public boolean isExdate() {
    	return originalEvent != null && originalEvent.length() > 0;
    }
    
    /**
     * check if event rule contains the excluded date
     */
    public boolean isExcluded(long date) {
        // Only an exact millisecond match counts; an exclusion stored for another time of the same
        // day does not match.
        if (ruleExdateList != null && ruleExdateList.contains(date)) {
            return true;
        }
        return false;
    }
    
    public boolean exclusionCanceled(long date) {
        if (ruleExdateList != null && ruleExdateList.contains(date)) {
        	// indexOf finds the first matching time, so with duplicates the first entry's status
        	// decides; statuses from addExdates(list) and parseExdates are DELETED_OCCURRENCE and
        	// never equal STATUS_CANCELED.
        	int pos = ruleExdateList.indexOf(date);
        	return ruleExdateStatusList.get(pos) == STATUS_CANCELED;
        }
        return false;
    }
    
    public boolean hasExdates() {
        return (ruleExdateList != null && ruleExdateList.size() > 0);
    }

    
    /**
     * get list of exclusion dates joined with commas (uses event timezone)
     */
    public String getExdateString() {
        String exdateString = "";

        if (ruleExdateList != null) {
        	// Uses the zone of the cached start Calendar, building it if needed, so the times are
        	// written as wall-clock times in the event zone.
        	TimeZone tz = getDateStart().getTimeZone();
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeZone(tz);
        	SimpleDateFormat exdateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        	exdateFormat.setTimeZone(tz);
            Iterator<Long> iter = ruleExdateList.iterator();
            while (iter.hasNext()) {
            	cal.setTimeInMillis(iter.next());
                // Each date gets a leading comma; the first one is cut below and the zone id put
                // in front, giving the "zone;date,date" form that parseExdates reads back.
                exdateString += "," + exdateFormat.format(cal.getTime());
            }
            if (exdateString.length() > 0) {
                exdateString = (tz != null ? tz.getID() + ";" : "") + exdateString.substring(1, exdateString.length());
            }
        }
        return exdateString;
    }

    /**
     * clone/duplicate
     */
    @Override
    public Object clone() {
        try {
            // The object from super.clone is not used; the copy is built field by field below.
            super.clone();
        } catch (CloneNotSupportedException cne) {
            cne.printStackTrace();
        }

        // Fields not copied here, such as lastDate, encrypted, originalId, ruleByHour,
        // ruleByMinute, most *Modified flags and the cached Calendars and zone, start from their
        // defaults in the copy; createOccurrence copies several of them back.
        CalendarEvent calEvent = new CalendarEvent();
        calEvent.id = id;
        // The calendar reference and ruleStoppedDated are shared with the original, not
        // duplicated.
        calEvent.calendarRef = calendarRef;
        calEvent.title = title;
        calEvent.dtstart = dtstart;
        calEvent.dtend = dtend;
        calEvent.rrule = rrule;
        calEvent.duration = duration;
        calEvent.allDay = allDay;
        calEvent.allDayOriginal = allDayOriginal;
        calEvent.eventTimezone = eventTimezone;
        calEvent.eventLocation = eventLocation;
        calEvent.description = description;
        calEvent.availability = availability;
        calEvent.accessLevel = accessLevel;
        calEvent.eventStatus = eventStatus;
    	calEvent.eventStatusModified = eventStatusModified;
        calEvent.selfAttendeeStatus = selfAttendeeStatus;
        calEvent.organizer = organizer;
        calEvent.guestsCanModify = guestsCanModify;
        calEvent.guestsCanInviteOthers = guestsCanInviteOthers;
        calEvent.hasAttendee = hasAttendee;
        calEvent.ruleFreq = ruleFreq;
        calEvent.ruleInterval = ruleInterval;
        calEvent.ruleByWeekDay = ruleByWeekDay;
        calEvent.ruleByMonthDay = ruleByMonthDay;
        calEvent.ruleByMonth = ruleByMonth;
        calEvent.ruleBySetPos = ruleBySetPos;
        calEvent.ruleWeekStart = ruleWeekStart;
        calEvent.ruleUntil = ruleUntil;
        calEvent.ruleCount = ruleCount;
        calEvent.ruleShowRepeats = ruleShowRepeats;
        calEvent.ruleActivated = ruleActivated;

        // Shallow list copies: adding exclusions to the copy leaves the original's lists
        // unchanged.
        if (ruleExdateList != null)
            calEvent.ruleExdateList = (ArrayList<Long>) ruleExdateList.clone();
        if (ruleExdateStatusList != null)
            calEvent.ruleExdateStatusList = (ArrayList<Integer>) ruleExdateStatusList.clone();
        calEvent.ruleStoppedDated = ruleStoppedDated;
        calEvent.ruleEventsCounter = ruleEventsCounter;
        calEvent.sync_id = sync_id;
        calEvent.originalEvent = originalEvent;
        calEvent.originalInstanceTime = originalInstanceTime;
        calEvent.persistent = persistent;
        calEvent.dtstartOriginal = dtstartOriginal;
        calEvent.dtendOriginal = dtendOriginal;

        // extended properties
        calEvent.colorPropId = colorPropId;
        calEvent.colorAsBackgroundPropId = colorAsBackgroundPropId;
        calEvent.hideEventTitlePropId = hideEventTitlePropId;
        calEvent.categoryPropId = categoryPropId;
        calEvent.taskStatePropId = taskStatePropId;
        calEvent.taskStartPropId = taskStartPropId;
        calEvent.repeatsPropId = repeatsPropId;
        
        calEvent.color = color;
        calEvent.individualColor = individualColor;
        calEvent.colorAsBackground = colorAsBackground;
        calEvent.hideEventTitle = hideEventTitle;
        calEvent.category = category;

        calEvent.titlePostfix = titlePostfix;
        // A new list over the same Reminder objects, so adding or removing reminders is separate
        // while changes inside a Reminder are shared.
        if (reminderList != null) {
        	calEvent.reminderList = new ArrayList<Reminder> ();
            calEvent.reminderList.addAll(reminderList);
        }
        else {
            calEvent.reminderList = null;
        }
        calEvent.remindersModified = remindersModified;
        
        calEvent.isTask = isTask;
        calEvent.taskState = taskState;
        calEvent.taskProvider = taskProvider;
        calEvent.tasklistId = tasklistId;
        calEvent.tasklistTitle = tasklistTitle;
        calEvent.taskPosition = taskPosition;
        calEvent.taskParent = taskParent;
        calEvent.taskPrio = taskPrio;
        calEvent.noDtStart = noDtStart;
        calEvent.noDtEnd = noDtEnd;

        calEvent.stickerId = stickerId;
        calEvent.stickerProvider = stickerProvider;
        calEvent.stickerPropId = stickerPropId;

        calEvent.mContact = mContact;
        
        calEvent.visible = visible;

        return calEvent;
    }

    /**
     * Unit lengths for the duration parser and the day counts; a week is seven 24-hour days.
     */
    private static final long MILLISECS_1_DAY = 86400000;
    private static final long MILLISECS_1_MIN = 60*1000;
    private static final long MILLISECS_1_HOUR = 60*MILLISECS_1_MIN;
    private static final long MILLISECS_1_WEEK = 7*MILLISECS_1_DAY;

    /**
     * parse a duration string and return the duration in ms
     */
    protected long parseDurationString() {
        return parseDurationString(duration);
    }
    
    /**
     * Reads an optional sign, then P followed by weeks, days and, after T, hours, minutes and
     * seconds; each part is found by its letter and read at most once. Null or text without P
     * yields 0.
     */
    public static long parseDurationString(String duration) {
        if (duration == null) {
            System.err.println("parseDurationString: duration is null");
            return 0;
        }

        long ms=0;
        int pos = 0;
        String strDuration = duration;
        int flag = 1;

        // A leading + is dropped and a leading - negates the result, e.g. -PT15M gives -900000.
        if (strDuration.startsWith("+")) {
            strDuration = strDuration.substring(1);
        }
        if (strDuration.startsWith("-")) {
            strDuration = strDuration.substring(1);
            flag = -1;
        }
        if (!strDuration.startsWith("P")) {
            return 0;  // only P (period) durations are handled
        }

        strDuration = strDuration.substring(1);

        boolean hasDayValue = false;
        boolean hasWeekValue = false;

        // E.g. P2W: the count 2 gives 1209600000 and the rest is empty, so it returns at once; a
        // week part not followed by T ends the parse.
        if ( (pos = strDuration.indexOf("W"))>0 ) {
            hasWeekValue = true;
            String tmpStr = strDuration.substring(0, pos);
            int tmpPos = tmpStr.indexOf("T");           // begin of time string
            if (tmpPos>-1) {
                tmpStr = tmpStr.substring(tmpPos+1);
            }
            int value = Integer.valueOf(tmpStr);
            ms += value*MILLISECS_1_WEEK;
            if (strDuration.length()>pos) {
                strDuration = strDuration.substring(pos+1);
                if (strDuration.startsWith("T")) {
                    strDuration = strDuration.substring(1);
                }
                else {
                    return flag*ms;
                }
            }
            else {
                return flag*ms;
            }
        }
        // E.g. P1DT2H: D at index 1 gives 86400000, the rest T2H loses its T, and the hour part
        // below adds 7200000 for 93600000 in all.
        if ((pos = strDuration.indexOf("D"))>0) {
            hasDayValue = true;
            String tmpStr = strDuration.substring(0, pos);
            int tmpPos = tmpStr.indexOf("T");           // begin of time string
            if (tmpPos>-1) {
                tmpStr = tmpStr.substring(tmpPos+1);
            }
            int value = Integer.valueOf(tmpStr);
            ms += value*MILLISECS_1_DAY;
            if (strDuration.length()>pos) {
                strDuration = strDuration.substring(pos+1);
                if (strDuration.startsWith("T")) {
                    strDuration = strDuration.substring(1);
                }
                else {
                    return flag*ms;
                }
            }
            else {
                return flag*ms;
            }
        }
        // Without a week or day part the text still starts with T, so PT30M becomes 30M here; with
        // one, the T was already removed above.
        if (!hasDayValue && !hasWeekValue) {
            strDuration = strDuration.substring(strDuration.indexOf("T")+1);
        }
        if ((pos = strDuration.indexOf("H"))>0) {
            int value = Integer.valueOf(strDuration.substring(0, pos));
            ms += value*MILLISECS_1_HOUR;
            if (strDuration.length()>pos) {
                strDuration = strDuration.substring(pos+1);
            }
            else {
                return flag*ms;
            }

        }
        // The date part has been cut off by now, so M here is minutes: PT30M gives 1800000.
        if ((pos = strDuration.indexOf("M"))>0) {
            int value = Integer.valueOf(strDuration.substring(0, pos));
            ms += value*MILLISECS_1_MIN;
            if (strDuration.length()>pos) {
                strDuration = strDuration.substring(pos+1);
            }
            else {
                return flag*ms;
            }
        }
        // Seconds may carry a fraction, e.g. PT1.5S gives 1500 ms; the product is truncated to
        // whole milliseconds.
        if ((pos = strDuration.indexOf("S"))>0) {
            double value = Double.valueOf(strDuration.substring(0, pos));
            ms += (int)(value*1000);
            if (strDuration.length()>pos) {
                strDuration = strDuration.substring(pos+1);
            }
            else {
                return flag*ms;
            }
        }

        return flag*ms;
    }

    /**
     * parse the UNTIL string of the rule (several date formats, parsed as UTC)
     */
    protected Date parseUntilString() {
        Date date;
        // Null and empty UNTIL both mean the rule has no end date.
        if (ruleUntil == null) {
            return null;
        }
        else if (ruleUntil.length() == 0) {
            return null;
        }
        else {
            // Tried in order; DateFormat.parse may stop before the end of the text, so a longer
            // pattern has to come before a shorter one that matches its beginning, e.g. the Z form
            // before the plain yyyyMMdd'T'HHmmss form.
            String formats[] = {"yyyyMMdd'T'HHmmss'Z'",
                                "yyyyMMdd'T'HHmmss",
                                "yyyyMMdd HHmmss'Z'",
                                "yyyyMMdd",
                                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                "yyyy-MM-dd HH:mm",
                                "yyyy-MM-dd HH:mm'Z'",
                                "yyyy-MM-dd HH:mm:ss.SSS'Z'",
                                "yyyy-MM-dd",
                                "dd-MM-yyyy"};
            boolean parsed = false;
            int formatNum = 0;
            date = null;
            SimpleDateFormat dateFormat = new SimpleDateFormat();
            // the time in the until date is not corrected to the timezone
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            while (!parsed && formatNum < formats.length) {
                dateFormat.applyPattern(formats[formatNum]);
                try {
                    date = dateFormat.parse(ruleUntil);
                    parsed = true;
                    // date-only formats: until the end of that day
                    if (formatNum == 3 || formatNum == 8 || formatNum == 9) {
                        // Indexes 3, 8 and 9 are the date-only patterns; their UTC midnight is
                        // moved by 86400000 - 1000 ms to 23:59:59 of the same day so that day's
                        // occurrences stay inside the rule.
                        date = new Date(date.getTime() + MILLISECS_1_DAY - 1000);
                    }
                } catch (ParseException e) {
                    // A failed pattern moves on to the next one; the loop stops at the first
                    // success or after the last pattern.
                    formatNum++;
                }
            }
            if (!parsed) {
                System.err.println("Error parsing UNTIL string: "+ruleUntil);
                return null;
            }
        }
        return date;
    }


	/**
	 * get the last date of the event (recurring or not)
	 */
	public long getLastDate() {
		return lastDate;
	}
	
	/**
	 * set the last date of the event (recurring or not)
	 */
	public void setLastDate(long lastDate) {
		// The flag tells whether the most recent call changed the value; setting the same value
		// again lowers it.
		if (lastDate != this.lastDate) {
			lastDateModified = true;
		}
		else {
			lastDateModified = false;
		}
		
		this.lastDate = lastDate;
	}
    
    /* reminder handling */
    
    public void clearReminderList() {
    	// Empties the list but keeps the instance; remindersModified is not raised here.
    	if (reminderList != null) {
    		reminderList.clear();
    	}
    }

    public void addReminder(Reminder reminder) {
    	if (reminderList == null) {
            reminderList = new ArrayList<Reminder>();
    	}
        reminderList.add(reminder);
    }
    
    /**
     * The list must not be null; its entries are appended after any reminders already present.
     */
    public void addReminder(ArrayList<Reminder> list) {
    	if (reminderList == null) {
            reminderList = new ArrayList<Reminder>();
    	}
        reminderList.addAll(list);
    }
    
    public boolean hasReminder() {
        return (reminderList != null && !reminderList.isEmpty());
    }
    
    public ArrayList<Reminder> getReminderList() {
    	return reminderList;
    }

    
    /**
     * check if the event is exported from the contacts app
     */
    public boolean isContactEvent() {
        return (id < 0);
    }

    /**
     * checks if the event has at least one extended property
     */
    public boolean hasExtendedProperties(boolean isNew) {
    	// True when any value needs an extended-property row: an own colour, a proprietary task, a
    	// category, a proprietary sticker that is new or changed, a hidden title, an existing
    	// repeats row, or a show-repeats change without a repeats row yet.
    	return (individualColor ||
             (isTask && taskProvider == TASK_PROVIDER_PROPRIETARY) ||
             (category != null && category.length() > 0) ||
             (stickerProvider == CalendarEvent.STICKER_PROVIDER_PROPRIETARY && (mStickerModified || mStickerProviderModified || isNew)) ||
             hideEventTitle ||
             repeatsPropId != -1 ||
             (ruleShowRepeatsModified && repeatsPropId == -1));
    }
    
    /**
     * repeat rule handling: activated and show-repeats flag handling
     */
    public boolean getRuleActivated() {
    	return ruleActivated;
    }
    
    public boolean getRuleShowRepeats() {
    	return ruleShowRepeats;
    }

    public void setRuleActivated(boolean value) {
        // The flag reflects only the last call; setting the current value lowers it and leaves the
        // rule unchanged.
        if (ruleActivated != value) {
        	ruleActivatedModified = true;
            ruleActivated = value;
        }
        else {
        	ruleActivatedModified = false;
        }
    }
    
    /**
     * ruleShowRepeatsSet stays raised after the first real change, while the Modified flag follows
     * each call.
     */
    public void setRuleShowRepeats(boolean value) {
        if (ruleShowRepeats != value) {
        	ruleShowRepeatsModified = true;
        	ruleShowRepeatsSet = true;
            ruleShowRepeats = value;
        }
        else {
        	ruleShowRepeatsModified = false;
        }
    }
    
    /**
     * category name
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String strName) {
        // A null category takes any non-null name; an equal name, or null against an empty
        // category, leaves the flag down; any other value, null included, replaces the category
        // and raises the flag.
        if (category == null) {
            if (strName == null)
            	categoryModified = false;
            else {
	            category = strName;
	            categoryModified = true;
            }
        }
        else if (category.equals(strName)) {
        	categoryModified = false;
        }
        else if (category.length() == 0 && strName == null) {
        	categoryModified = false;
        }
        else {
            category = strName;
            categoryModified = true;
        }
    }
    
    /**
     * event status
     */
    public String getStatus() {
        return eventStatus;
    }

    /**
     * Stored as decimal text, e.g. 2 becomes "2", so the next call and isCancelled compare the
     * same form.
     */
    public void setStatus(int status) {
        if (!eventStatus.equals(String.valueOf(status))) { 
        	eventStatusModified = true;
        }
        else {
        	eventStatusModified = false;
        }
        eventStatus = String.valueOf(status);
    }
    
    /**
     * task priority
     */
    public int getTaskPrio() {
        return taskPrio;
    }

    /**
     * Same changed-or-unchanged flag rule as setLastDate.
     */
    public void setTaskPrio(int prio) {
        if (prio != taskPrio) {
        	taskPrioModified = true;
        }
        else {
        	taskPrioModified = false;
        }
        taskPrio = prio;
    }
    
    /**
     * busy status
     */
    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    /**
     * encrypted flag
     */
    public boolean getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * selfAttendeeStatus
     */
    public void setSelfAttendeeStatus(int selfAttendeeStatus) {
    	// invalidate attendee list in cache
        resetAttendeeList();
        // set
        if (selfAttendeeStatus != this.selfAttendeeStatus) {
        	// The flag follows the last call; the cached attendees were dropped first so the next
        	// isOrganizerCalendarLocal call reloads them.
        	selfAttendeeStatusModified = true;
        }
        else {
        	selfAttendeeStatusModified = false;
        }

        this.selfAttendeeStatus = selfAttendeeStatus;
    }

    public int getSelfAttendeeStatus() {
        return selfAttendeeStatus;
    }

    /** 
     * hasAttendee
     */
    public void setHasAttendee(boolean flag) {
    	// invalidate attendee list in cache
        resetAttendeeList();
        // set
    	if (hasAttendee != flag) {
    		// An unchanged value leaves hasAttendeeModified as it was, unlike the other setters,
    		// which lower their flag.
    		hasAttendee = flag;
    		hasAttendeeModified = true;
    	}
    }

    public boolean getHasAttendee() {
        return hasAttendee;
    }

    /**
     * permission checks
     */
    public boolean canModify() {
        // Allowed when the organizer matches the calendar's owner account or account name ignoring
        // case, when guests may modify, or for any task; a null organizer denies in every case.
        return (organizer != null && (organizer.equalsIgnoreCase(calendarRef.ownerAccount) || organizer.equalsIgnoreCase(calendarRef.accountName) ||
        		guestsCanModify || isTask));
    }
    
    public boolean canInvite() {
        // Invite and guest-list checks compare with the owner account only.
        return (organizer.equalsIgnoreCase(calendarRef.ownerAccount) || guestsCanInviteOthers);
    }
    
    public boolean canSeeGuests() {
        return (organizer.equalsIgnoreCase(calendarRef.ownerAccount) || guestsCanSeeGuests);
    }

    public boolean isEditable() {
    	// Decided by the calendar's access level alone, with 400 as the lowest accepted value.
    	return calendarRef.accessLevel >= 400;
    }
    
    
    /**
     * if the organizer's calendar is another local calendar
     * (loads the attendee list if needed)
     */
    public boolean isOrganizerCalendarLocal(CalendarService calendarService) {
    	boolean isLocal = false;
    	// Only events with attendee data are checked; the attendee list comes from the service on
    	// first need and is then cached.
    	if (hasAttendee) {
    		if (mAttendees == null) {
                mAttendees = new ArrayList<Attendee>();
                mAttendees = calendarService.getAttendees(id);
            }
    		if (mAttendees.size() == 0) {
    			// An empty list means the flag was stale: setHasAttendee lowers it, raises
    			// hasAttendeeModified and drops the list just loaded.
    			setHasAttendee(false);
    		}
    		else {
	            if (organizer != null) {
	                CalendarReference cr = calendarService.getCalendarReferenceByOwnerAccount(organizer);
	                // True only when the organizer's account belongs to another calendar known to
	                // the service and the own attendee status is 1 or declined.
	                if (cr != null && cr.id !=  calendarRef.id &&
	                    (selfAttendeeStatus == 1 || selfAttendeeStatus == STATE_DECLINED)) {
	                	isLocal = true;
	                }
	            }
    		}
        }
    	return isLocal;
    }
    
    /**
     * event color
     */
    public int getColor() {
    	// Cancelled or declined events report a fixed light grey (224, 224, 224); getOriginalColor
    	// returns the stored value.
    	return (isCancelled() || isDeclined()) ? Color.rgb(224, 224, 224) : color;
    }
    
    /**
     * event color
     */
    public int getOriginalColor() {
    	return color;
    }
    
    public void setColor(int color) {
    	setColor(color, false);
    }
    
    /**
     * With initialize set the colour is stored without raising colorModified; the flag is never
     * lowered here.
     */
    public void setColor(int color, boolean initialize) {
    	// set modified flag
    	if (color != this.color && !initialize) {
    		colorModified = true;
    	}
        this.color = color;
    }

    public int getVisibleTextColor(CalendarService calendarService, boolean adjustColor) {
    	int color = Color.WHITE;
    	if (adjustColor) {
	    	int colorDrawing = getDrawingColor(calendarService);
	    	// Brightness is the square root of the weighted squared channels: white gives 255 and
	    	// picks black text, pure blue (0, 0, 255) gives about 66 and keeps white. Without
	    	// adjustColor the text is white.
	    	int y = (int) Math.sqrt(Color.red(colorDrawing) * Color.red(colorDrawing) * 0.241 +
	    		    				Color.green(colorDrawing) * Color.green(colorDrawing) * 0.691 +
	    		    				Color.blue(colorDrawing) * Color.blue(colorDrawing) * 0.068 );
	    	color = (y >= 170) ? Color.BLACK : Color.WHITE;
    	}
    	return color;
    }
    /**
     * Uses a threshold of 180 and returns the drawing colour itself, not white, when it is darker,
     * e.g. pure blue comes back as blue.
     */
    public int getVisibleTextColor2(CalendarService calendarService) {
    	int colorDrawing = getDrawingColor(calendarService);
    	int y = (int) Math.sqrt(Color.red(colorDrawing) * Color.red(colorDrawing) * 0.241 +
    		    				Color.green(colorDrawing) * Color.green(colorDrawing) * 0.691 +
    		    				Color.blue(colorDrawing) * Color.blue(colorDrawing) * 0.068 );
    	return (y >= 180) ? Color.BLACK : colorDrawing;
    }
    
    public boolean drawColorAsBackground(CalendarService calendarService) {
    	// The event's own background flag counts only with an own colour; otherwise a category
    	// drawn as background turns it on.
    	boolean drawColorAsBackground = individualColor && colorAsBackground;
        if (!drawColorAsBackground) {
            Category cat = calendarService.getCategory(getCategory());
            if (cat != null) {
                if (cat.isBackgroundColor()) {
                	drawColorAsBackground = true;
                }
            }
        }
        return drawColorAsBackground;
    }
    
    public void setColorAsBackground(boolean flag) {
    	setColorAsBackground(flag, false);
    }

    public void setColorAsBackground(boolean flag, boolean initialize) {
    	// Shares colorModified with setColor, so toContentValues rewrites EVENT_COLOR when only
    	// this flag changed.
    	if (colorAsBackground != flag && !initialize) {
    		colorModified = true;
    	}
        this.colorAsBackground = flag;
    }
    
    public boolean getColorAsBackground() {
        return colorAsBackground;
    }

    public void setHideEventTitle(boolean flag) {
    	// Raises hideEventTitleModified on a change and never lowers it here.
    	if (flag != this.hideEventTitle) {
    		this.hideEventTitleModified = true;
    	}
        this.hideEventTitle = flag;
    }
    
    public boolean getHideEventTitle() {
        return hideEventTitle;
    }
    
    public int getDrawingColor(CalendarService calendarService) {
        // Precedence is own colour, then category colour, then calendar colour; a declined event
        // is drawn light grey whatever it would be.
        int colorDrawing = this.color;
        if (!individualColor) {
            Category cat = calendarService.getCategory(getCategory());
            if (cat != null) {
                colorDrawing = cat.getColor();
            }
            else {
                colorDrawing = calendarRef.getColor();
            }
        }
    	if (getSelfAttendeeStatus() == CalendarEvent.STATE_DECLINED) {
    		colorDrawing = Color.LTGRAY;
    	}
        // drop the alpha value
        colorDrawing = Color.rgb(Color.red(colorDrawing), Color.green(colorDrawing), Color.blue(colorDrawing));
        return colorDrawing;
    }

    
    /**
     * attendee status
     */
    public static final int STATE_DECLINED = 2;
    

    /**
     * availability
     */
    public static final int AVAILABILITY_FREE = 1;
    
    /**
     * status
     */
    public static final int STATUS_CANCELED = 2;
    
    /**
     * deleted occurrence
     */
    public static final int DELETED_OCCURRENCE = 1;
    
    /**
     * sticker id
     */
    public String getStickerId() {
        return stickerId;
    }
    
    /**
     * sticker data provider
     */
    public static final int STICKER_PROVIDER_PROPRIETARY = 0;
    public static final int STICKER_PROVIDER_SAMSUNG = 1;
    public static final int STICKER_PROVIDER_IMPORTED = 2;
    
    public int getStickerProvider() {
    	return stickerProvider;
    }
    
    /**
     * sticker
     */
    public Bitmap getSticker(CalendarService calendarService) {
    	// Looks the sticker up with the service's context.
    	return getSticker(calendarService.context, stickerId, stickerProvider);
    }

    public static Bitmap getSticker(Context context, String stickerId, int stickerProvider) {
    	Bitmap sticker = null;

    // The "-1" id yields null, as does a provider value outside the three known ones.
    if (!"-1".equals(stickerId)) {
    	switch (stickerProvider) {
   		case STICKER_PROVIDER_PROPRIETARY:
    		// Proprietary ids are indexes into StickerAdapter.mStickerIds, decoded from app
    		// resources; an id at or past its length gives no sticker.
    		if (stickerId != null && Integer.valueOf(stickerId) < StickerAdapter.mStickerIds.length) {
    			sticker = BitmapFactory.decodeResource(context.getResources(), StickerAdapter.mStickerIds[Integer.valueOf(stickerId)]);
    		}
    		break;
            
    	case STICKER_PROVIDER_SAMSUNG:
    		try {
    			// Samsung and imported stickers come from CalendarService maps keyed by id and are
    			// decoded from their file path; any exception is logged and leaves null.
    			Sticker mySticker = CalendarService.mStickerMapSamsung.get(stickerId);
    			if (mySticker != null)
    				sticker = BitmapFactory.decodeFile(mySticker.filepath);
    		} catch (Exception e) {
    			Log.w(TAG, "getSticker(): error getting Samsung sticker");
    		}
    		break;
    		
    	case STICKER_PROVIDER_IMPORTED:
    		try {
    			Sticker mySticker = CalendarService.mStickerMapImported.get(stickerId);
    			if (mySticker != null)
    				sticker = BitmapFactory.decodeFile(mySticker.filepath);
    		} catch (Exception e) {
    			Log.w(TAG, "getSticker(): error getting imported sticker");
    		}
    		break;
            
           default:
        	   break;
         }
    }
        
        return sticker;
    }

    public void setStickerId(String stickerId, int stickerProvider) {
    	// A null id is ignored entirely; the flags are only raised here, so they stay up until
    	// clearModifiedFlags.
    	if (stickerId != null) {
    		if (!this.stickerId.equals(stickerId)) {
    			mStickerModified = true;
    		}
    		if (this.stickerProvider != stickerProvider) {
    			mStickerProviderModified = true;
    		}
    		this.stickerId = stickerId;
    		this.stickerProvider = stickerProvider;
    	}
    }

    /**
     * task helper functions
     */
    public boolean taskIsFinished() {
        // Finished means 2 for the proprietary provider, at least 2 for OpenTasks, and 1 for
        // Google, Exchange and an unset provider.
        if (taskProvider == TASK_PROVIDER_PROPRIETARY) {
            return taskState == 2;
        }
        else if (taskProvider == TASK_PROVIDER_GOOGLE) {
            return taskState == 1;
        }
        else if (taskProvider == TASK_PROVIDER_OPENTASKS) {
            return taskState >= 2;
        }
        else {
            return taskState == 1;
        }
    }
    public void setTaskFinished(boolean isFinished) {
        // Writes the value taskIsFinished tests for the same provider; unfinished is 0 for all
        // providers.
        if (taskProvider == TASK_PROVIDER_PROPRIETARY || taskProvider == TASK_PROVIDER_OPENTASKS) {
            taskState = (isFinished) ? 2 : 0;
        }
        else { // TASK_PROVIDER_GOOGLE or TASK_PROVIDER_EXCHANGE
            taskState = (isFinished) ? 1 : 0;
        }
    }

    public String getTaskState(Resources res) {
    	String[] strStates;
        switch (taskProvider) {
	        case TASK_PROVIDER_PROPRIETARY:
	            strStates = res.getStringArray(R.array.task_states_proprietary);
	            break;
	        case TASK_PROVIDER_EXCHANGE:
	            strStates = res.getStringArray(R.array.task_states_exchange);
	            break;
	        case TASK_PROVIDER_GOOGLE:
	            strStates = res.getStringArray(R.array.task_states_google);
	            break;
	        case TASK_PROVIDER_OPENTASKS:
	            strStates = res.getStringArray(R.array.task_states_opentasks);
	            break;
	        default:
	            Log.w(TAG, "getTaskState(): task provider not set!");
	            return "";
        }
		// taskState is used as index into the provider's string array, so the array needs an entry
		// for each stored state.
		return strStates[taskState];
    }
    
    /**
     * returns the task state as a provider independent value
     */
    public int getTaskState() {
    	int mState = 0;
        // Maps to the proprietary scale: non-zero Exchange and Google states become 2, proprietary
        // and OpenTasks pass through, and an unset provider gives 0.
        switch (taskProvider) {
	        case TASK_PROVIDER_PROPRIETARY:
	        	mState = taskState;
	            break;
	        case TASK_PROVIDER_EXCHANGE:
	            mState = taskState != 0 ? 2 : 0;
	            break;
	        case TASK_PROVIDER_GOOGLE:
	            mState = taskState != 0 ? 2 : 0;
	            break;
	        case TASK_PROVIDER_OPENTASKS:
	        	mState = taskState;
	            break;
        }
		return mState;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarEvent)) 
            return false;
        if (o == this)
            return true;

        CalendarEvent c = (CalendarEvent) o;

        // Compares times, originals, text fields and status values; id, title and the calendar
        // reference are not part of it, and organizer is the only field checked for null.
        return dtstart == c.dtstart &&
            dtend == c.dtend &&
            allDay == c.allDay &&
            availability == c.availability &&
            accessLevel == c.accessLevel &&
            description.equals(c.description) &&
            eventLocation.equals(c.eventLocation) &&
            eventTimezone.equals(c.eventTimezone) &&
            eventStatus.equals(c.eventStatus) &&
            selfAttendeeStatus == c.selfAttendeeStatus &&
            hasAttendee == c.hasAttendee &&
            dtstartOriginal == c.dtstartOriginal &&
            dtendOriginal == c.dtendOriginal &&
            originalEvent.equals(c.originalEvent) &&
            originalInstanceTime == c.originalInstanceTime &&
            ((organizer == null) ? organizer == c.organizer : organizer.equals(c.organizer));
    }
    @Override
    public int hashCode() {
        int result = 7;

        // Built from id, title, calendar reference and dtstart with the usual 31 multiplier; the
        // cast keeps only the low 32 bits of dtstart.
        result = 31 * result + id;
        result = 31 * result + (title == null ? 0 : title.hashCode());
        result = 31 * result + (calendarRef != null ? calendarRef.hashCode() : 0);
        result = 31 * result + (int) dtstart;

        return result;
    }

    @Override
    public String toString() {
    	// Shows the first two title characters, the id, the cached start and its raw zone offset
    	// in whole hours, so +5:30 shows 5.
    	String strText = title.substring(0, Math.min(2, title.length())) + "(id=" + id + ")";
        strText += ": dateStart="+new SimpleDateFormat("dd.MM.yyyy HH:mm").format(getDateStart().getTime()) + " (" + getDateStart().getTimeInMillis() + ")";
        strText += "   dtstart="+dtstart;
    	strText += "   offset="+getDateStart().getTimeZone().getRawOffset()/MILLISECS_1_HOUR + " h";
        return strText;
    }

    /* ---- provider rows (CalendarContract.Events) ---- */

    /**
     * Events.ORIGINAL_ID of an exception row, -1 for other rows.
     */
    protected int originalId = -1;

    /**
     * Events columns read by fromCursor: the arguments of the 24-argument constructor in their
     * order (CALENDAR_ID in the place of the reference), then EXDATE, LAST_DATE and ORIGINAL_ID.
     */
    public static final String[] EVENT_PROJECTION = {
        Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY,
        Events.RRULE, Events.DURATION, Events.EVENT_TIMEZONE, Events.EVENT_LOCATION, Events.DESCRIPTION,
        Events.EVENT_COLOR, Events._SYNC_ID, Events.ORIGINAL_SYNC_ID, Events.ORIGINAL_INSTANCE_TIME,
        Events.AVAILABILITY, Events.ACCESS_LEVEL, Events.STATUS, Events.SELF_ATTENDEE_STATUS, Events.ORGANIZER,
        Events.GUESTS_CAN_MODIFY, Events.GUESTS_CAN_INVITE_OTHERS, Events.GUESTS_CAN_SEE_GUESTS,
        Events.HAS_ATTENDEE_DATA, Events.EXDATE, Events.LAST_DATE, Events.ORIGINAL_ID };

    /**
     * Builds an event from a row read with EVENT_PROJECTION. The repeat rule and the exclusion
     * dates are parsed; no *Modified flag is raised.
     */
    public static CalendarEvent fromCursor(Cursor c, CalendarReference calRef) {
        // Column indexes follow EVENT_PROJECTION; reordering that array needs the indexes here
        // changed with it.
        boolean allDay = c.getInt(5) != 0;
        String timezone = c.getString(8);
        // All-day rows are always read as UTC; a timed row without a zone gets the device default
        // so getEventTimezone has a real id.
        if (allDay || timezone == null || timezone.length() == 0)
            timezone = allDay ? "UTC" : TimeZone.getDefault().getID();
        String original = c.getString(13);
        // Exceptions without ORIGINAL_SYNC_ID use the numeric ORIGINAL_ID as text, so isExdate
        // still recognises them.
        if ((original == null || original.length() == 0) && !c.isNull(26))
            original = String.valueOf(c.getLong(26));
        // Nullable columns become "" or 0; EVENT_COLOR stays null when absent so individualColor
        // stays false, and STATUS becomes its decimal text.
        CalendarEvent ev = new CalendarEvent(c.getInt(0), calRef, nonNull(c.getString(2)), c.getLong(3),
                c.isNull(4) ? 0 : c.getLong(4), allDay, nonNull(c.getString(6)), nonNull(c.getString(7)), timezone,
                c.getString(9), c.getString(10), c.isNull(11) ? null : Integer.valueOf(c.getInt(11)),
                nonNull(c.getString(12)), nonNull(original), c.isNull(14) ? 0 : c.getLong(14), c.getInt(15),
                c.getInt(16), c.isNull(17) ? "" : String.valueOf(c.getInt(17)), c.getInt(18), c.getString(19),
                c.getInt(20) != 0, c.getInt(21) != 0, c.getInt(22) != 0, c.getInt(23) != 0);
        ev.originalId = c.isNull(26) ? -1 : c.getInt(26);
        // Order matters: setRule needs rrule from the constructor, and parseExdates needs allDay
        // and the zone; lastDate is assigned directly so lastDateModified stays down.
        ev.setRule(ev.rrule);
        ev.parseExdates(c.getString(24));
        ev.lastDate = c.isNull(25) ? 0 : c.getLong(25);
        return ev;
    }

    private static String nonNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * Sets rrule and the rule fields parsed from it (FREQ, INTERVAL, BYDAY, BYMONTHDAY, BYMONTH,
     * BYSETPOS, WKST, UNTIL, COUNT, BYHOUR, BYMINUTE). The rule counts as activated when it has a
     * frequency.
     */
    public void setRule(String rule) {
        // The rule fields are reset first so parts missing from the new rule keep no values from
        // an earlier one.
        rrule = (rule == null) ? "" : rule;
        ruleFreq = "";
        ruleInterval = 1;
        ruleByWeekDay = "";
        ruleByMonthDay = "";
        ruleByMonth = "";
        ruleWeekStart = "";
        ruleUntil = "";
        ruleCount = 0;
        ruleBySetPos = 0;
        ruleByHour = -1;
        ruleByMinute = -1;
        // An optional RRULE: prefix is stripped and keys match case-insensitively, e.g.
        // FREQ=weekly;INTERVAL=0;BYDAY=mo,we gives WEEKLY, interval 1 and MO,WE.
        String text = rrule.startsWith("RRULE:") ? rrule.substring(6) : rrule;
        for (String part : text.split(";")) {
            int pos = part.indexOf('=');
            // Parts without = and unknown keys are skipped.
            if (pos < 0)
                continue;
            String key = part.substring(0, pos).trim().toUpperCase(Locale.US);
            String value = part.substring(pos + 1).trim();
            try {
                if (key.equals("FREQ"))
                    ruleFreq = value.toUpperCase(Locale.US);
                else if (key.equals("INTERVAL"))
                    ruleInterval = Math.max(1, Integer.parseInt(value));
                else if (key.equals("BYDAY"))
                    ruleByWeekDay = value.toUpperCase(Locale.US);
                else if (key.equals("BYMONTHDAY"))
                    ruleByMonthDay = value;
                else if (key.equals("BYMONTH"))
                    ruleByMonth = value;
                else if (key.equals("WKST"))
                    ruleWeekStart = value.toUpperCase(Locale.US);
                else if (key.equals("UNTIL"))
                    ruleUntil = value;
                else if (key.equals("COUNT"))
                    ruleCount = Integer.parseInt(value);
                else if (key.equals("BYSETPOS"))
                    ruleBySetPos = Integer.parseInt(value.split(",")[0]);
                else if (key.equals("BYHOUR"))
                    ruleByHour = Integer.parseInt(value.split(",")[0]);
                else if (key.equals("BYMINUTE"))
                    ruleByMinute = Integer.parseInt(value.split(",")[0]);
            } catch (NumberFormatException e) {
                // A non-numeric value leaves that field at its reset value, and the remaining
                // parts are still read.
                Log.w(TAG, "setRule(): unreadable part " + part);
            }
        }
        // Set directly rather than through setRuleActivated, so reading a rule never counts as a
        // change.
        ruleActivated = ruleFreq.length() > 0;
        ruleActivatedModified = false;
    }

    /**
     * Adds the dates of an EXDATE value: lines of "[TZID;]date,date" with dates as yyyyMMdd,
     * yyyyMMdd'T'HHmmss (in the zone) or yyyyMMdd'T'HHmmss'Z'.
     */
    public void parseExdates(String exdate) {
        // Null means no exclusions; each line may carry its own zone before a semicolon.
        if (exdate == null)
            return;
        for (String line : exdate.split("\n")) {
            line = line.trim();
            // All-day dates default to UTC and others to the event zone; a prefix before ;
            // replaces that zone for the line.
            TimeZone tz = allDay ? TimeZone.getTimeZone("UTC") : getEventTimezone();
            int pos = line.indexOf(';');
            if (pos >= 0) {
                tz = TimeZone.getTimeZone(line.substring(0, pos));
                line = line.substring(pos + 1);
            }
            for (String date : line.split(",")) {
                long time = parseDateTime(date.trim(), tz);
                // Unreadable dates are dropped; each read date is stored as a deleted occurrence.
                if (time != Long.MIN_VALUE)
                    addExdate(time, DELETED_OCCURRENCE);
            }
        }
    }

    /**
     * Reads an iCalendar date (yyyyMMdd, midnight in tz), local time (yyyyMMdd'T'HHmmss, in tz)
     * or UTC time (yyyyMMdd'T'HHmmss'Z'); Long.MIN_VALUE if it is none of these.
     */
    public static long parseDateTime(String value, TimeZone tz) {
        SimpleDateFormat format;
        // The Z form is always UTC whatever tz says; exactly 8 characters is midnight of that date
        // in tz; anything else is local time in tz.
        if (value.endsWith("Z")) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            tz = TimeZone.getTimeZone("UTC");
        } else if (value.length() == 8) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        } else {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        }
        format.setTimeZone(tz);
        try {
            // Long.MIN_VALUE marks text whose start does not match the chosen pattern.
            return format.parse(value).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Copy of this (repeating) event as its occurrence at start, with the given number in the
     * series. Unlike clone() it keeps every field of the row.
     */
    public CalendarEvent createOccurrence(long start, int counter) {
        // The clone has no cached Calendars, so getDateStart rebuilds them from the new start.
        CalendarEvent ev = (CalendarEvent) clone();
        // The length is kept: a 90-minute event moved to start gets dtend = start + 5400000; dtend
        // is computed before dtstart is overwritten because it reads the old start.
        ev.dtend = start + (dtend - dtstart);
        ev.dtstart = start;
        ev.ruleEventsCounter = counter;
        // Fields that clone leaves at their defaults, copied here by hand.
        ev.guestsCanSeeGuests = guestsCanSeeGuests;
        ev.hasAlarm = hasAlarm;
        ev.encrypted = encrypted;
        ev.lastDate = lastDate;
        ev.taskPrioPropId = taskPrioPropId;
        ev.originalId = originalId;
        return ev;
    }

    /**
     * Events values of this event for an insert (isNew) or an update: the plain fields always,
     * status, attendee status, attendee data and colour only when new or marked modified. A
     * repeating event is written with RRULE and DURATION, any other with DTEND.
     */
    public ContentValues toContentValues(boolean isNew) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarRef.id);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, dtstart);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        // All-day rows are written in UTC, matching how fromCursor reads them.
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : getEventTimezone().getID());
        // Repeating needs an activated rule and rule text; then DTEND is cleared and the length
        // goes into DURATION, e.g. P5400S for 90 minutes.
        boolean repeating = ruleActivated && rrule != null && rrule.length() > 0;
        if (repeating) {
            values.put(Events.RRULE, rrule);
            values.put(Events.DURATION, getDurationString(dtstart, dtend, allDay));
            values.putNull(Events.DTEND);
        } else {
            // Non-repeating rows clear RRULE and DURATION, so turning a rule off removes it from
            // the row on update.
            values.putNull(Events.RRULE);
            values.putNull(Events.DURATION);
            values.put(Events.DTEND, dtend);
        }
        // EXDATE is written as null when there is nothing to exclude, clearing older exclusions in
        // the row.
        values.put(Events.EXDATE, repeating && hasExdates() ? getExdateString() : null);
        values.put(Events.EVENT_LOCATION, eventLocation);
        values.put(Events.DESCRIPTION, description);
        values.put(Events.AVAILABILITY, availability);
        values.put(Events.ACCESS_LEVEL, accessLevel);
        values.put(Events.ORGANIZER, organizer);
        values.put(Events.GUESTS_CAN_MODIFY, guestsCanModify ? 1 : 0);
        values.put(Events.GUESTS_CAN_INVITE_OTHERS, guestsCanInviteOthers ? 1 : 0);
        values.put(Events.GUESTS_CAN_SEE_GUESTS, guestsCanSeeGuests ? 1 : 0);
        // These columns are only sent for new rows or when their flag is up, so an update leaves
        // unchanged provider values alone; an empty status is never sent.
        if ((isNew || eventStatusModified) && eventStatus.length() > 0)
            values.put(Events.STATUS, Integer.valueOf(eventStatus));
        if (isNew || selfAttendeeStatusModified)
            values.put(Events.SELF_ATTENDEE_STATUS, selfAttendeeStatus);
        if (isNew || hasAttendeeModified)
            values.put(Events.HAS_ATTENDEE_DATA, hasAttendee ? 1 : 0);
        if (isNew || colorModified) {
            // Without an own colour EVENT_COLOR is cleared, so the calendar or category colour
            // applies again.
            if (individualColor)
                values.put(Events.EVENT_COLOR, color);
            else
                values.putNull(Events.EVENT_COLOR);
        }
        return values;
    }

    /**
     * Lowers every *Modified flag, e.g. after the event has been read or written.
     */
    public void clearModifiedFlags() {
        // Also forgets oldCalendarRef; ruleShowRepeatsSet is left as it is.
        colorModified = false;
        categoryModified = false;
        calendarIdModified = false;
        oldCalendarRef = null;
        hideEventTitleModified = false;
        lastDateModified = false;
        eventStatusModified = false;
        selfAttendeeStatusModified = false;
        hasAttendeeModified = false;
        remindersModified = false;
        mStickerModified = false;
        mStickerProviderModified = false;
        ruleShowRepeatsModified = false;
        ruleActivatedModified = false;
        taskPrioModified = false;
    }
}
