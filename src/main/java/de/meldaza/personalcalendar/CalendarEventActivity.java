/*
 * Screen for creating or editing a calendar event, and through its CalendarTaskActivity subtype a
 * task. It reads every field from the launch extras or a saved-state Bundle, lets the user change
 * them through pickers, dialogs and sub-activities, and sends them back as Intent extras with a
 * result code. processIntent is the single entry that fills dates, rule, color, category, sticker,
 * attendee and status fields, then wires listeners and fills the zone and calendar spinners. Timed
 * dates are held in Calendars shifted so their fields show the chosen zone's wall-clock time;
 * prepareResult and onSaveInstanceState shift them back. A weather lookup chains two AsyncTasks:
 * one resolves a city from the location text, the other fills the forecast tab.
 */
package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.meldaza.personalcalendar.model.Attendee;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Category;
import de.meldaza.personalcalendar.model.Sticker;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.CityList;
import de.meldaza.personalcalendar.utils.DayForecastColumnAdapter;
import de.meldaza.personalcalendar.utils.JSONWeatherParser;
import de.meldaza.personalcalendar.utils.ListViewAdapter;
import de.meldaza.personalcalendar.utils.Location;
import de.meldaza.personalcalendar.utils.LocationAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.TimeSelector;
import de.meldaza.personalcalendar.utils.TimeSelectorDialog;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendarlib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Implements PopupMenu.OnMenuItemClickListener so the menu built in showPopup reports each choice
 * to onMenuItemClick.
 */
public class CalendarEventActivity extends PCalActivity implements PopupMenu.OnMenuItemClickListener {
	private static final String TAG = CalendarEventActivity.class.getSimpleName();
	
	/**
	 * View references filled by initializeDialogElements; every method below assumes that lookup
	 * ran after setContentView.
	 */
	protected Button mBtnEventStartTime;
	protected Button mBtnEventStartDate;
	protected Button mBtnEventEndTime;
	protected Button mBtnEventEndDate;
	/**
	 * Local-time labels; processEventOnlyProperties checks them for null, and updateTimeText
	 * touches them only on the non-task screen.
	 */
	private TextView mTvEventLocalStartTime;
	private TextView mTvEventLocalEndTime;
	protected CheckBox mCbEventAllDay;
	protected Spinner mSpEventTimezone;
	protected Spinner mSpEventCalendar;
	protected Button mBtnEventCategory;
	protected EditText mEtEventDescription;
	/**
	 * Location field; onCreate attaches a LocationAdapter for suggestions on API 14 and later,
	 * outside the task screen.
	 */
	private AutoCompleteTextView mEtEventLocation;
	private ImageButton mBtnLocation;
	private ImageButton mBtnWeather;
	private ImageButton mBtnSticker;
	protected Button mBtnEventRule;
	protected Button mBtnEventColor;
	protected Button mBtnEventReminders;
	protected Button mBtnEventEditSave;
	protected Button mBtnEventEditCancel;
	protected Button mBtnEventEditDelete;
	protected EditText mEventTitle;
	protected View mViewEventColor;
	private LocationAdapter mLocationAdapter;
	
	/**
	 * Latest forecast results: JSONForecastWeatherTask stores into mForecastWeather when its
	 * fourth parameter is "0", otherwise into mDailyForecastWeather, and fillWeatherList prefers
	 * mForecastWeather.
	 */
	private WeatherForecast mForecastWeather;
	private WeatherForecast mDailyForecastWeather;
	
	/**
	 * New-category dialog while it is open, kept so onActivityResult can recolor its swatch after
	 * CATEGORY_COLOR_EDIT; null once it is saved or cancelled.
	 */
	protected Dialog mCategoryDialog;
	
	/**
	 * Event start and end. For timed events their fields show the chosen zone's wall-clock time
	 * (see processBaseProperties); for all-day events they are UTC midnights and the end is the
	 * last day, not the exclusive end.
	 */
	protected Calendar mCalStartDate;
	protected Calendar mCalEndDate;
	/**
	 * Calendar currently chosen in the spinner; the spinner listener compares against it to detect
	 * a switch.
	 */
	private CalendarReference mCalRef;
	
	/**
	 * Zone id from the extras; used to select the spinner entry and to compute the display offset.
	 */
	protected String mTimezone;
	/**
	 * Reminder list as text; updateRemindersButton reads the count from the part before the first
	 * ';'.
	 */
	protected String mReminders;
	protected String mCategoryName;
	/**
	 * Set by applyAccessLevel from the "canModify" extra, default true; prepareCalendars uses it
	 * to choose the minimum access level.
	 */
	private boolean mCanModify;
	
	/**
	 * Recurrence parts exchanged with the extras, RuleEditActivity and the result intent; rrule is
	 * the full rule string, which mStartDateSetListener edits in place when the start date moves.
	 */
	protected int ruleCount;
	protected String ruleFrequence;
	protected int ruleInterval;
	protected String ruleByWeekDay;
	protected String ruleByMonthDay;
	protected String ruleByMonth;
	protected int ruleBySetPos;
	protected String ruleUntil;
	protected String rrule;
	protected boolean ruleActivated;
	protected boolean ruleShowRepeats;
	/**
	 * Color settings exchanged with ColorEditActivity; colorEvent is only painted when
	 * colorIndividual is set.
	 */
	protected boolean colorIndividual;
	protected boolean colorAsBackground;
	protected boolean hideEventTitle;
	
	protected int colorEvent;
	
	/**
	 * From the "isTask" extra; when true, attendees, participation, privacy and availability are
	 * not loaded.
	 */
	protected boolean mIsTask;
    /**
     * All-day flag as delivered; updateTimeText reads this field, not the checkbox, to decide
     * whether dates are formatted in UTC.
     */
    protected boolean mAllDay;
    /**
     * Becomes true only when RemindersEditActivity returns text different from mReminders.
     */
    protected boolean mRemindersModified;
    /**
     * Reset to false by every processBaseProperties; while false, clearing the all-day box
     * switches to the device zone.
     */
    protected boolean mTimezoneModified;
	
	protected int mCalendarId;
	
	/**
	 * True when the chosen calendar passes isExtendedExchangeAccount; the availability spinner
	 * then lists extended values and its position is the stored value itself.
	 */
	private boolean hasAvailabilityStatus;
	
	/**
	 * From the "editMode" extra: 0 locks rule and calendar choice, 1 reads the original start and
	 * end, 3 makes the screen read-only; it is returned with save and delete.
	 */
	protected int mEditMode;
	
	/**
	 * Settings for a category being created in createNewCategoryDialog, filled from the
	 * CATEGORY_COLOR_EDIT result.
	 */
	private int mCategoryColor;
	private boolean mCategoryColorAsBackground;
	private boolean mCategoryHideEventTitle;
	
    /**
     * Ids for showDialog; onCreateDialog builds each picker once and onPrepareDialog refreshes it
     * before every display.
     */
    static final int START_DATE_DIALOG_ID = 0;
    static final int START_TIME_DIALOG_ID = 1;
    static final int END_DATE_DIALOG_ID = 2;
    static final int END_TIME_DIALOG_ID = 3;
    static final int TIMEZONE_DIALOG_ID = 4;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    public static final int RULE_EDIT = 0;
    public static final int COLOR_EDIT = 1;
    public static final int REMINDERS_EDIT = 2;
    public static final int CATEGORY_COLOR_EDIT = 3;
    
    /**
     * 12 or 24, read from preferences in onCreate; being static, the last value read applies to
     * every instance.
     */
    public static int mDefaultTimeFormat = 24;
    /**
     * Set by the copy menu entry and sent back with every result, including cancel and back, so
     * the caller learns of the copy however the screen ends.
     */
    protected boolean mEventCopied = false;
    
    /**
     * Lets the time-edit hint appear at most once per screen, on the first start-time click.
     */
    private boolean mShowHintTimeEdit;
    /**
     * Last searched city text; prefills the city search dialog.
     */
    private String mCity;
    /**
     * True when the "timeEditDialog" preference is "own"; onCreateDialog then uses
     * TimeSelectorDialog instead of the platform TimePickerDialog.
     */
    private boolean mOwnTimeDialog = false;
    private boolean hasEncryption = false;
    /**
     * Encryption flag from the extras; kept so a later setEncryptionStatus(null) after a calendar
     * switch reapplies it.
     */
    private boolean mOriginallyEncrypted = false;
    
    /**
     * When set, updateTimeText shows "-" instead of date and time; choosing a start date or end
     * date clears the matching flag.
     */
    protected boolean noDtStart = false;
    protected boolean noDtEnd = false;
    
    /**
     * Sticker key for the current provider; for provider 0 the value "-1" means no sticker.
     */
    private String mStickerNum = "-1";
    /**
     * From the "default_showWeather" preference; when false the weather button is hidden.
     */
    private boolean mShowWeather = false;
    /**
     * Whether the weather tab should show; fillWeatherTab sets it and fillAttendees reads it when
     * rebuilding the tabs.
     */
    private boolean mHasWeather = false;
    /**
     * Event id from the extras, used for attendee lookup and deletion; showPopup offers the
     * create-copy entry only when it is above -1.
     */
    private int mEventId;
    private int mStickerProvider;
    protected CalendarService mCalendarService;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Preferences are read before the layout because initializeDialogElements uses
        // mShowWeather to hide the weather button.
        mOwnTimeDialog = sharedPrefs.getString("timeEditDialog", "own").equals("own");
		mShowHintTimeEdit = sharedPrefs.getBoolean("hint_timeEdit", true);
		mShowWeather = sharedPrefs.getBoolean("default_showWeather", false);
        // Any stored value other than 12 gives the 24-hour pattern in updateTimeText.
        mDefaultTimeFormat = Integer.valueOf(sharedPrefs.getString("default_timeFormat", "24"));
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //Enforce Feature-Request before setContent
        // The task subtype gets its own layout; each must provide the view ids looked up in
        // initializeDialogElements.
        if (this instanceof CalendarTaskActivity)
        	setContentView(R.layout.task_event);
        else
        	setContentView(R.layout.event);
        
		// The service must exist before processIntent, which uses it for calendars, attendees and
		// categories.
		mCalendarService = new CalendarService();
		mCalendarService.initialize(this);
		Log.d(TAG, "calendar service initialized");
		
        // Must run before processIntent, which writes into these views.
        initializeDialogElements();
        
        if (!(this instanceof CalendarTaskActivity)) {
	        try {
	        	// The size is stored as text; an unparsable value leaves the layout's size.
	        	float descriptionFontsize = Float.valueOf(sharedPrefs.getString("eventEdit_descriptionFontsize", "11"));
		        mEtEventDescription.setTextSize(descriptionFontsize);
	        } catch (NumberFormatException e) {
	        	//nothing to be done
	        }
	        
	        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	mLocationAdapter = new LocationAdapter(this);
	                mEtEventLocation.setAdapter(mLocationAdapter);
			}
        }
        
        Intent callingIntent = getIntent();
        // Launch extras drive the whole screen; a null Bundle leaves it unfilled because
        // processIntent returns at once.
        processIntent(callingIntent.getExtras());
        if (!(this instanceof CalendarTaskActivity))
        	setEncryptionStatus(callingIntent.getExtras());
        
        new GestureDetector(this, new SwipeGestureDetector());

        Log.d(TAG, "onCreate finished");
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The saved Bundle uses the same keys as the launch extras, so processIntent rebuilds the
		// screen from what onSaveInstanceState wrote.
		try {
			// Recreates the service if it lost its context, since processIntent needs it.
			if (mCalendarService == null || mCalendarService.context == null) {
				mCalendarService = new CalendarService();
				mCalendarService.initialize(this);
			}
	        processIntent(savedInstanceState);
		} catch (Exception e) {
			Log.e(TAG, "onRestoreInstanceState failed: "+e.getMessage());
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty calendar spinner writes no calendarId, and getInt then yields 0 on restore.
        if (mSpEventCalendar.getSelectedItem() != null)
        	outState.putInt("calendarId", ((CalendarReference)mSpEventCalendar.getSelectedItem()).id);
        outState.putString("title", mEventTitle.getText().toString());
        outState.putString("description", mEtEventDescription.getText().toString());
        String timezone = mSpEventTimezone.getSelectedItem().toString();
        int offset = 0;
        // All-day: both dates become UTC midnights and the zone is stored as UTC, matching how
        // processBaseProperties reads all-day values back without an offset.
        if(mCbEventAllDay.isChecked()) {
            mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalStartDate.set(Calendar.AM_PM, Calendar.AM);
            // AM_PM, HOUR and HOUR_OF_DAY are all cleared so the time is midnight whichever hour
            // field Calendar resolves from.
            mCalStartDate.set(Calendar.HOUR, 0);
            mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
            mCalStartDate.set(Calendar.MINUTE, 0);
            mCalStartDate.set(Calendar.SECOND, 0);
            mCalStartDate.set(Calendar.MILLISECOND, 0);
            mCalEndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalEndDate.set(Calendar.AM_PM, Calendar.AM);
            mCalEndDate.set(Calendar.HOUR, 0);
            mCalEndDate.set(Calendar.HOUR_OF_DAY, 0);
            mCalEndDate.set(Calendar.MINUTE, 0);
            mCalEndDate.set(Calendar.SECOND, 0);
            mCalEndDate.set(Calendar.MILLISECOND, 0);
            timezone = "UTC";
        } else {
            // Timed: the offset moves the displayed wall-clock time back to the real instant.
            // Example: device UTC+1, chosen UTC-5, no DST: 3600000 - (-18000000) = 21600000, so
            // 09:00 shown is saved as 15:00 device time.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            offset = TimeZone.getDefault().getRawOffset() - tz.getRawOffset();
            // The DST difference of the two zones is added only when the chosen zone is in
            // daylight time at the start.
            if (tz.inDaylightTime(mCalStartDate.getTime())) {
            	offset = offset + TimeZone.getDefault().getDSTSavings() - tz.getDSTSavings();
            }
        } 
        // All-day ends are saved exclusive again, since processEventOnlyProperties shows the last day.
        long savedEnd = mCalEndDate.getTimeInMillis()+offset+(mCbEventAllDay.isChecked() ? TimeUnit.DAYS.toMillis(1) : 0);
        // The same values go into the original keys so that edit mode 1, which reads
        // dtstartOriginal and dtendOriginal, restores the edited times.
        outState.putLong("dtstart", mCalStartDate.getTimeInMillis()+offset);
        outState.putLong("dtend", savedEnd);
        outState.putLong("dtstartOriginal", mCalStartDate.getTimeInMillis()+offset);
        outState.putLong("dtendOriginal", savedEnd);
        outState.putBoolean("allDay", mCbEventAllDay.isChecked());
        outState.putString("timezone", timezone);
        // Location, sticker, event id and the status-tab fields exist only on the event layout.
        if (!(this instanceof CalendarTaskActivity))
        	outState.putString("eventLocation", mEtEventLocation.getText().toString());
        outState.putString("ruleFrequence", ruleFrequence);
        outState.putInt("ruleInterval", ruleInterval);
        outState.putString("ruleByDay", ruleByWeekDay);
        outState.putString("ruleByMonthDay", ruleByMonthDay);
        outState.putString("ruleByMonth", ruleByMonth);
        outState.putInt("ruleBySetPos", ruleBySetPos);
        outState.putInt("ruleCount", ruleCount);
        outState.putBoolean("ruleShowRepeats", ruleShowRepeats);
        outState.putBoolean("ruleActivated", ruleActivated);
        outState.putString("rrule", rrule);
        outState.putString("reminders", mReminders);
        outState.putBoolean("remindersModified", mRemindersModified);
        outState.putInt("editMode", mEditMode);
        outState.putBoolean("eventCopy", mEventCopied);
        outState.putBoolean("colorIndividual", colorIndividual);
        outState.putBoolean("colorAsBackground", colorAsBackground);
        outState.putBoolean("hideEventTitle", hideEventTitle);
        outState.putInt("colorEvent", colorEvent);
        outState.putString("category", mCategoryName);
        if (!(this instanceof CalendarTaskActivity)) {
			outState.putString("stickerId", mStickerNum);
			outState.putInt("stickerProvider", mStickerProvider);
			outState.putInt("eventId", mEventId);
			outState.putInt("selfAttendeeStatus", getParticipation());
	        outState.putString("guests", ((EditText)findViewById(R.id.etGuests)).getEditableText().toString());
	        outState.putInt("availability", getAvailability());
	        outState.putInt("privacy", getPrivacy());
        }
	}
	
	/**
	 * Fills the screen from a Bundle in a fixed order: setEventStatus sets mCanModify and, through
	 * fillAttendees, mEventId before prepareCalendars reads the former; prepareCalendars sets
	 * hasAvailabilityStatus before setAvailablity reads it; labels are refreshed last.
	 */
	protected void processIntent(Bundle extras) {
        // A null Bundle leaves every field at its default and attaches no listeners.
        if (extras == null)
        	return;
        
		processBaseProperties(extras);
		// Read between the base and event-only properties; setEventStatus and the availability
		// step below depend on it.
		mIsTask = extras.getBoolean("isTask", false);
		processEventOnlyProperties(extras);
		processExtendedProperties(extras);
		
		setEventStatus(extras);
		
		setListeners();

		prepareTimezone(mTimezone);
		prepareCalendars(mCalendarId);
		
		if (!mIsTask)
			setAvailablity(extras);

		updateTimeText();
		updateRuleText();
	}
	
	/**
	 * Reads edit mode, dates, calendar id, rule, title, description and reminders from the Bundle.
	 */
	protected void processBaseProperties(Bundle extras) {
		mEditMode = extras.getInt("editMode");
        long dtstart = extras.getLong("dtstart");
        long dtend = extras.getLong("dtend");
        
        // Fresh Calendars in the device zone; timed events keep that zone and are shifted by
        // offset instead.
        mCalStartDate = Calendar.getInstance(Locale.getDefault());
    	mCalEndDate = Calendar.getInstance(Locale.getDefault());

        mTimezone = extras.getString("timezone");
        mTimezoneModified = false;
        mAllDay = extras.getBoolean("allDay", false);

		long offset = 0;
        // Timed event with a zone: offset is the chosen zone's total offset minus the device's at
        // dtstart, so device-zone fields show the chosen wall-clock time. Example: device UTC+1,
        // chosen UTC-5: -18000000 - 3600000 = -21600000, so 15:00 device time shows as 09:00.
        if (!mAllDay && mTimezone != null) {
            // adjust to selected time zone if not allDay
        	TimeZone localeTz = TimeZone.getDefault();
        	long offset1 = localeTz.getRawOffset();
        	if (localeTz.inDaylightTime(new Date(dtstart))) {
        		offset1 = offset1 + localeTz.getDSTSavings();
        	}
        	TimeZone chosenTz = TimeZone.getTimeZone(mTimezone);
        	long offset2 = chosenTz.getRawOffset();
        	if (chosenTz.inDaylightTime(new Date(dtstart))) {
        		offset2 = offset2 + chosenTz.getDSTSavings();
        	}
        	offset = offset2 - offset1;
        } else {
            //Schedule all day events at UTC time if no time zone was set
            mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalEndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        switch (mEditMode) {
	        case 0: 
	        	mCalStartDate.setTimeInMillis(dtstart+offset);
	        	mCalEndDate.setTimeInMillis(dtend+offset);
		        // Mode 0 locks the recurrence and the calendar choice.
		        mBtnEventRule.setEnabled(false);
		        mSpEventCalendar.setEnabled(false);
	        	break;
	        case 1: {
	        	mCalStartDate.setTimeInMillis(extras.getLong("dtstartOriginal")+offset);
	        	String duration = extras.getString("duration");
	        	// When no original end was sent (0), the end is the original start plus the parsed
	        	// "duration" string.
	        	long endTime = extras.getLong("dtendOriginal");
	        	if (endTime == 0)
	        		endTime = extras.getLong("dtstartOriginal") + CalendarEvent.parseDurationString(duration);
	        	mCalEndDate.setTimeInMillis(endTime+offset);
	        	break;
	        }
	        case 2:
	        	mCalStartDate.setTimeInMillis(dtstart+offset);
	        	mCalEndDate.setTimeInMillis(dtend+offset);
	        	break;
	        default:
	        	mCalStartDate.setTimeInMillis(dtstart+offset);
	        	mCalEndDate.setTimeInMillis(dtend+offset);
	        	break;
        }
        
        // Defaults to 0 when absent; prepareCalendars then shows a hint if no calendar has that
        // id.
        mCalendarId = extras.getInt("calendarId");
        
        rrule = extras.getString("rrule");
        ruleFrequence = extras.getString("ruleFrequence");
        // Interval defaults to 1; the other numeric rule parts default to 0.
        ruleInterval = extras.getInt("ruleInterval", 1);
        ruleByWeekDay = extras.getString("ruleByDay");
        ruleByMonthDay = extras.getString("ruleByMonthDay");
        ruleByMonth = extras.getString("ruleByMonth");
        ruleBySetPos = extras.getInt("ruleBySetPos");
        ruleCount = extras.getInt("ruleCount");
        ruleUntil = extras.getString("ruleUntil");
        ruleActivated = extras.getBoolean("ruleActivated");
        ruleShowRepeats = extras.getBoolean("ruleShowRepeats");
        
        mEventTitle.setText(extras.getString("title"));
        mEtEventDescription.setText(extras.getString("description"));
        mReminders = extras.getString("reminders");
        mRemindersModified = extras.getBoolean("remindersModified", false);
        // Uses mReminders set on the line above.
        updateRemindersButton();
	}
	
	protected void processEventOnlyProperties(Bundle extras) {
        // The checkbox mirrors the delivered all-day flag; the time controls follow it below.
        mCbEventAllDay.setChecked(mAllDay);
        // Null on the task layout.
        if (mEtEventLocation != null)
        	mEtEventLocation.setText(extras.getString("eventLocation"));
        if (mAllDay) {
            // show the last day of an all-day event as end date
        	mCalEndDate.add(Calendar.DAY_OF_MONTH, -1);
            
            //if end date turned out to be before start date, adjust it
            if (mCalEndDate.before(mCalStartDate)) {
            	// Example: start and end both 10 March; the subtraction gives 9 March, which is
            	// reset to 10 March.
            	mCalEndDate.setTime(mCalStartDate.getTime());
            }
        	mBtnEventStartTime.setVisibility(View.INVISIBLE);
        	mBtnEventEndTime.setVisibility(View.INVISIBLE);
        	mSpEventTimezone.setVisibility(View.INVISIBLE);
        	if (mTvEventLocalStartTime != null)
        		mTvEventLocalStartTime.setVisibility(View.INVISIBLE);
        	if (mTvEventLocalEndTime != null)
        		mTvEventLocalEndTime.setVisibility(View.INVISIBLE);
        }
	}
	
	protected void processExtendedProperties(Bundle extras) {
        colorIndividual = extras.getBoolean("colorIndividual");
        colorAsBackground = extras.getBoolean("colorAsBackground");
        hideEventTitle = extras.getBoolean("hideEventTitle");
        colorEvent = extras.getInt("colorEvent");
        // The swatch is painted only for an individual color; otherwise it keeps the layout's
        // background.
        if (colorIndividual) {
        	mViewEventColor.setBackgroundColor(colorEvent);
        	mBtnEventColor.setText(getResources().getString(R.string.event_color_active));
        } else {
        	mBtnEventColor.setText(getResources().getString(R.string.event_color_inactive));
        }

        mCategoryName = extras.getString("category");
        updateCategoryText();
        
        // Provider 0 when the extra is absent.
        mStickerProvider = extras.getInt("stickerProvider", 0);
        // Looked up here because applyAccessLevel, which runs later in processIntent, disables it.
        mBtnSticker = (ImageButton) findViewById(R.id.btnSticker);
        if (!(this instanceof CalendarTaskActivity)) {
        	String stickerId = extras.getString("stickerId");	
    		Sticker sticker = null;
    		// Resolves the stored sticker per provider: 0 builds one from the numeric key unless
    		// it is "-1", 1 and 2 look the key up in static maps that may not be loaded, any other
    		// leaves none.
    		switch (mStickerProvider) {
	    		case 0:
	    			if (!"-1".equals(stickerId))
	    				sticker = new Sticker(Integer.valueOf(stickerId), 0, null, null, null, null);
	    			break;
	    		case 1:
	    			if (CalendarService.mStickerMapSamsung != null)
	    				sticker = CalendarService.mStickerMapSamsung.get(stickerId);
	    			break;
	    		case 2:
	    			if (CalendarService.mStickerMapImported != null)
	    				sticker = CalendarService.mStickerMapImported.get(stickerId);
	    			break;
	    		default:
	    			break;
    		}
    		// The only path by which choices in the sticker dialog reach mStickerProvider and
    		// mStickerNum, which prepareExtendedPropertiesResult sends back.
    		final Sticker.OnStickerChangedListener listener = new Sticker.OnStickerChangedListener() {
    			@Override
    			public void onStickerChanged(int provider, String stickerId, String name) {
    				mStickerProvider = provider;
    				// Every provider stores the sticker's id, the key of the sticker maps.
    				mStickerNum = stickerId;
    			}
    		};
    		Sticker.updateStickerButton(this, mStickerProvider, sticker, mBtnSticker, listener);
	        mBtnSticker.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Sticker.showStickerDialog(CalendarEventActivity.this, (ViewGroup) findViewById(R.layout.event), mStickerProvider, mBtnSticker, listener);
	            }
	        });
        }
	}
	
	/**
	 * Caches the shared views by id; must run after setContentView and before processIntent.
	 */
	protected void initializeDialogElements() {
		mEventTitle = (EditText)findViewById(R.id.etEventTitle);
        mBtnEventStartTime  = (Button)findViewById(R.id.btnEventStartTime);
        mBtnEventStartDate = (Button)findViewById(R.id.btnEventStartDate);
        mBtnEventEndTime = (Button)findViewById(R.id.btnEventEndTime);
        mBtnEventEndDate = (Button)findViewById(R.id.btnEventEndDate);
        mTvEventLocalStartTime = (TextView)findViewById(R.id.tvEventLocalStartTime);
        mTvEventLocalEndTime = (TextView)findViewById(R.id.tvEventLocalEndTime);
        mCbEventAllDay =  (CheckBox)findViewById(R.id.cbEventAllDay);
        mSpEventTimezone = (Spinner)findViewById(R.id.spEventTimezone);
        mSpEventCalendar = (Spinner)findViewById(R.id.spEventCalendar);
        mBtnEventCategory = (Button)findViewById(R.id.btnEventCategory);
        mEtEventDescription = (EditText)findViewById(R.id.etEventDescription);
        mEtEventLocation = (AutoCompleteTextView)findViewById(R.id.etEventLocation);
        mBtnLocation = (ImageButton)findViewById(R.id.btnGeo);
        mBtnWeather = (ImageButton)findViewById(R.id.btnWeather);
        mBtnEventRule = (Button)findViewById(R.id.btnEventRule);
        mBtnEventColor = (Button)findViewById(R.id.btnEventColor);
        mBtnEventReminders = (Button)findViewById(R.id.btnEventReminders);
        mViewEventColor = findViewById(R.id.viewEventColor);
        mBtnEventEditSave = (Button)findViewById(R.id.btnEventEditSave);
        mBtnEventEditCancel = (Button)findViewById(R.id.btnEventEditCancel);
        mBtnEventEditDelete = (Button)findViewById(R.id.btnEventEditDelete);
        // Hidden unless the weather preference is on, so mShowWeather must already be read.
        if (!mShowWeather)
        	mBtnWeather.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("eventCopy", mEventCopied);
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
	
	protected void setListeners() {
        setBaseListener(); 
		
        // One listener dispatches by view id for every control wired below.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				int clickedId = view.getId();
				
				if (clickedId == R.id.btnEventStartDate) {
				    showDialog(START_DATE_DIALOG_ID);
				} else if (clickedId == R.id.btnEventEndDate)
				    showDialog(END_DATE_DIALOG_ID);
				else if (clickedId == R.id.btnEventStartTime) {
				    showDialog(START_TIME_DIALOG_ID);
				    // The hint appears once per screen; the flag is then cleared for this
				    // instance.
				    if (mShowHintTimeEdit) {
				    	PersonalCalendarMain.showHint(CalendarEventActivity.this, null, getString(R.string.hint_timeEdit), "hint_timeEdit"); 
				    	mShowHintTimeEdit = false;
				    }
				} else if (clickedId == R.id.btnEventEndTime) {
				    showDialog(END_TIME_DIALOG_ID);
				} else if (clickedId == R.id.cbEventAllDay) {
		        	// Turning all-day on clamps the end to the start and hides time and zone
		        	// controls; turning it off shows them and, while the zone is unmodified,
		        	// switches to the device zone.
		        	if(mCbEventAllDay.isChecked()) {
	        			if (mCalEndDate.before(mCalStartDate))
	        				mCalEndDate.setTime(mCalStartDate.getTime());
	                	mBtnEventStartTime.setVisibility(View.INVISIBLE);
	                	mBtnEventEndTime.setVisibility(View.INVISIBLE);
	                	mSpEventTimezone.setVisibility(View.INVISIBLE);
	                	mTvEventLocalStartTime.setVisibility(View.INVISIBLE);
	                	mTvEventLocalEndTime.setVisibility(View.INVISIBLE);
		        	} else {
	                	mBtnEventStartTime.setVisibility(View.VISIBLE);
	                	mBtnEventEndTime.setVisibility(View.VISIBLE);
	                	mSpEventTimezone.setVisibility(View.VISIBLE);
	                	//enable display of local time
	                	mTvEventLocalStartTime.setVisibility(View.VISIBLE);
	                	mTvEventLocalEndTime.setVisibility(View.VISIBLE);
	                	//apply default timezone if the timezone wasn't modified by user
	                	if (!mTimezoneModified) {
	                		// changeTimezone does nothing here and can be overridden; the spinner
	                		// then moves to the device zone's entry.
	                		String timezone = TimeZone.getDefault().getID();
	                        changeTimezone(timezone);
	                		ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>)mSpEventTimezone.getAdapter();
	                		int pos = adapter.getPosition(timezone);
	        				mSpEventTimezone.setSelection(pos);
	                	}
		        	}
		        	// Dates are still formatted by mAllDay from the extras, not by the checkbox
		        	// just toggled.
		        	updateTimeText();
				} else if (clickedId == R.id.btnEventRule)
                	showRuleEditDialog();
				else if (clickedId == R.id.btnEventColor)
                	showColorEditDialog();
				else if (clickedId == R.id.btnEventReminders)
                	showReminderDialog();
				else if (clickedId == R.id.btnEventCategory)
                	createCategoryDialog();
				else if (clickedId == R.id.btnGeo) {
			    	// Opens the location as a geo URI search so any map app can show it; without
			    	// one a short toast appears.
			    	Uri uri = Uri.parse("geo:0,0?q="+mEtEventLocation.getEditableText().toString());
			    	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					try {
						startActivity(intent);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(CalendarEventActivity.this, "No matching app found", Toast.LENGTH_SHORT).show();
					}
			    }
				else if (clickedId == R.id.btnWeather) {
					// Starts the weather lookup: JSONFindCityTask resolves the location text with
					// the UI language and unit preference, and its onPostExecute opens the city
					// step; the button stays disabled until then.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CalendarEventActivity.this);
					
					String locale = getResources().getConfiguration().locale.getLanguage();
					String units = prefs.getString("default_weatherUnits", "");
					mCity = mEtEventLocation.getEditableText().toString();

					mBtnWeather.setEnabled(false);
		            // Shared flag; JSONFindCityTask.onPostExecute resets it, or sets result 5 if
		            // it was already cleared elsewhere.
		            PersonalCalendarMain.stopReloadThread = true;		            	
		            JSONFindCityTask task = new JSONFindCityTask();
		            task.execute(new String[]{mCity, locale.toLowerCase(), units});
				}
            }
        };
        mBtnEventStartDate.setOnClickListener(onClickListener);
        mBtnEventEndDate.setOnClickListener(onClickListener);
        mBtnEventStartTime.setOnClickListener(onClickListener);
        mBtnEventEndTime.setOnClickListener(onClickListener);
        mCbEventAllDay.setOnClickListener(onClickListener);
        mBtnEventRule.setOnClickListener(onClickListener);
        mBtnEventColor.setOnClickListener(onClickListener);
        mBtnEventReminders.setOnClickListener(onClickListener);
        mBtnEventCategory.setOnClickListener(onClickListener);
        mBtnLocation.setOnClickListener(onClickListener);
        mBtnWeather.setOnClickListener(onClickListener);
        
        // A zone change only redraws the labels; the dates are converted with the selected zone at
        // save time.
        mSpEventTimezone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			updateTimeText();
    		}
    		
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
        
        // Opens the menu built in showPopup.
        Button btn = (Button)findViewById(R.id.btnEventMenu);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		showPopup(v);
            }
        });
    }
	
	protected void setBaseListener() {
        mBtnEventEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Save returns the full result built by prepareResult with RESULT_OK.
				Intent intent = prepareResult();
				setResult(RESULT_OK, intent);
				finish();
            }
        });
        mBtnEventEditCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("eventCopy", mEventCopied);
				setResult(RESULT_CANCELED, intent);
				finish();
            }
        });
        mBtnEventEditDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Delete returns result code 2 with only the edit mode and copy flag.
            	Intent intent = new Intent();
            	intent.putExtra("editMode", mEditMode);
            	intent.putExtra("eventCopy", mEventCopied);
            	setResult(2, intent);
            	finish();
            }
        });
    }
	
	/**
	 * Sends every rule part plus the event end and the start's weekday and day of month;
	 * RuleEditActivity's answer arrives in onActivityResult under RULE_EDIT.
	 */
	protected void showRuleEditDialog() {
		Intent ruleIntent = new Intent(CalendarEventActivity.this, RuleEditActivity.class);
		ruleIntent.putExtra("eventEndDate", mCalEndDate.getTimeInMillis());
		ruleIntent.putExtra("ruleFrequence", ruleFrequence);
		ruleIntent.putExtra("ruleInterval", ruleInterval);
		ruleIntent.putExtra("ruleByDay", ruleByWeekDay);
		ruleIntent.putExtra("ruleByMonthDay", ruleByMonthDay);
		ruleIntent.putExtra("ruleByMonth", ruleByMonth);
		ruleIntent.putExtra("ruleCount", ruleCount);
		ruleIntent.putExtra("ruleUntil", ruleUntil);
		ruleIntent.putExtra("ruleShowRepeats", ruleShowRepeats);
		ruleIntent.putExtra("ruleActivated", ruleActivated);
		ruleIntent.putExtra("ruleBySetPos", ruleBySetPos);
		// DAY_OF_WEEK is 1 for Sunday, so the weekday is sent 0-based with Sunday as 0.
		ruleIntent.putExtra("weekday", mCalStartDate.get(Calendar.DAY_OF_WEEK)-1);
		ruleIntent.putExtra("day", mCalStartDate.get(Calendar.DAY_OF_MONTH));
		startActivityForResult(ruleIntent, RULE_EDIT);
	}
	
	protected void showColorEditDialog() {
		Intent colorIntent = new Intent(CalendarEventActivity.this, ColorEditActivity.class);
		// The calendar id goes along with the current color settings.
		colorIntent.putExtra("calendarId", mCalendarId);
		colorIntent.putExtra("colorEvent", colorEvent);
		colorIntent.putExtra("colorIndividual", colorIndividual);
		colorIntent.putExtra("colorAsBackground", colorAsBackground);
		colorIntent.putExtra("hideEventTitle", hideEventTitle);
		startActivityForResult(colorIntent, COLOR_EDIT);
	}
	
	protected void showReminderDialog() {
		Intent remindersIntent = new Intent(CalendarEventActivity.this, RemindersEditActivity.class);
		remindersIntent.putExtra("reminders", mReminders);
		startActivityForResult(remindersIntent, REMINDERS_EDIT);
	}
	
	/**
	 * Events get copy, create-copy (only for an event id above -1) and convert-to-task; tasks get
	 * only convert-to-event. The order arguments keep that sequence.
	 */
	public void showPopup(View v) {
	    PopupMenu popup = new PopupMenu(this, v);
	    if (!mIsTask) {
		    MenuItem item = popup.getMenu().add(0, R.id.menu_copyEvent, 0, R.string.copy_event);
		    item.setAlphabeticShortcut('c');
	    	if (mEventId > -1) {
			    item = popup.getMenu().add(0, R.id.menu_createEventCopy, 1, R.string.createEventCopy);
			    item.setAlphabeticShortcut('n');
	    	}
		    item = popup.getMenu().add(0, R.id.menu_convertToTask, 2, R.string.convertToTask);
		    item.setIcon(android.R.drawable.ic_menu_agenda);
		    item.setAlphabeticShortcut('t');
	    } else {
		    MenuItem item = popup.getMenu().add(0, R.id.menu_convertToEvent, 2, R.string.convertToEvent);
		    item.setIcon(android.R.drawable.ic_menu_agenda);
		    item.setAlphabeticShortcut('e');
	    }
	    popup.setOnMenuItemClickListener(this);
	    popup.show();
	}
	
	@Override
    public boolean onMenuItemClick(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.menu_convertToTask) {
			// All-day is forced before prepareResult, so dates become UTC midnights; the extras
			// added after it override values prepareResult wrote, such as all-day, sticker (reset
			// to -1), availability and privacy.
			mCbEventAllDay.setChecked(true);
        	Intent intent = prepareResult();
        	intent.putExtra("isTask", true);
        	intent.putExtra("taskState", 0);
        	intent.putExtra("allDay", true);
        	intent.putExtra("stickerId", -1);
        	intent.putExtra("stickerProvider", mStickerProvider);
        	intent.putExtra("availability", CalendarContract.Events.AVAILABILITY_FREE);
        	intent.putExtra("privacy", CalendarContract.Events.ACCESS_DEFAULT);
        	intent.putExtra("category", mCategoryName);
        	setResult(RESULT_OK, intent);
        	finish();
		} else if (itemId == R.id.menu_convertToEvent) {
        	Intent intent = prepareResult();
        	intent.putExtra("isTask", false);
        	setResult(RESULT_OK, intent);
        	finish();
		} else if (itemId == R.id.menu_copyEvent) {
			// Copy only sets the flag; it travels back with whatever result ends this screen.
			mEventCopied = true;
			Toast toast = Toast.makeText(this, R.string.event_copied, Toast.LENGTH_LONG);
			toast.show();
		} else if (itemId == R.id.menu_createEventCopy) {
	    	// Create-copy returns the edited data marked with "copyEvent".
	    	Intent intent = prepareResult();
	    	intent.putExtra("copyEvent", true);
	    	setResult(RESULT_OK, intent);
	    	finish();
		} else
			result = false;
		
        return result;
    }
	
	/**
	 * Hook run when clearing all-day applies the device zone; empty here, subtypes may override
	 * it.
	 */
	protected void changeTimezone(String timezone) {
		//empty by default
	}
	
	/**
	 * Converts the edited state into a result Intent: dates become epoch millis in the chosen
	 * zone, then base, extended and status extras are added. For all-day events it changes
	 * mCalStartDate and mCalEndDate themselves.
	 */
	protected Intent prepareResult() {
		Intent intent = new Intent();
		
        String timezone = mSpEventTimezone.getSelectedItem().toString();
        int offset = 0;
        if(mCbEventAllDay.isChecked()) {
            mCalStartDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalStartDate.set(Calendar.AM_PM, Calendar.AM);
            mCalStartDate.set(Calendar.HOUR, 0);
            mCalStartDate.set(Calendar.HOUR_OF_DAY, 0);
            mCalStartDate.set(Calendar.MINUTE, 0);
            mCalStartDate.set(Calendar.SECOND, 0);
            mCalStartDate.set(Calendar.MILLISECOND, 0);
            mCalEndDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalEndDate.set(Calendar.AM_PM, Calendar.AM);
            mCalEndDate.set(Calendar.HOUR, 0);
            mCalEndDate.set(Calendar.HOUR_OF_DAY, 0);
            mCalEndDate.set(Calendar.MINUTE, 0);
            mCalEndDate.set(Calendar.SECOND, 0);
            mCalEndDate.set(Calendar.MILLISECOND, 0);
            timezone = "UTC";
        } else {
            // Timed: offset is the Calendar's own zone offset minus the chosen zone's, both at the
            // start instant, which reverses the shift of processBaseProperties. Example: device
            // UTC+1, chosen UTC-5: 3600000 + 18000000 = 21600000, so 09:00 shown returns as 15:00
            // device time.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            offset = - tz.getOffset(mCalStartDate.getTimeInMillis());
            offset = offset + mCalStartDate.getTimeZone().getOffset(mCalStartDate.getTimeInMillis());
        } 
        intent.putExtra("dtstart", mCalStartDate.getTimeInMillis()+offset);
        intent.putExtra("dtend", mCalEndDate.getTimeInMillis()+offset);
        intent.putExtra("allDay", mCbEventAllDay.isChecked());
        intent.putExtra("timezone", timezone);
        intent.putExtra("eventLocation",mEtEventLocation.getText().toString());

        prepareBaseResult(intent);
        prepareExtendedPropertiesResult(intent); 
        prepareEventStatusResult(intent);
		
		return intent;
	}
	
	protected void prepareBaseResult(Intent intent) {
    	CalendarReference calRef = (CalendarReference)mSpEventCalendar.getSelectedItem();
		// -1 marks that no calendar is selected.
		intent.putExtra("calendarId", calRef == null ? -1 : calRef.id);
		intent.putExtra("title", mEventTitle.getText().toString());
		intent.putExtra("description", mEtEventDescription.getText().toString());
		
		intent.putExtra("ruleFrequence", ruleFrequence);
		intent.putExtra("ruleInterval", ruleInterval);
		intent.putExtra("ruleByDay", ruleByWeekDay);
		intent.putExtra("ruleByMonthDay", ruleByMonthDay);
		intent.putExtra("ruleByMonth", ruleByMonth);
		intent.putExtra("ruleBySetPos", ruleBySetPos);
		intent.putExtra("ruleCount", ruleCount);
		intent.putExtra("ruleUntil", ruleUntil);
		intent.putExtra("ruleShowRepeats", ruleShowRepeats);
		intent.putExtra("ruleActivated", ruleActivated);
		intent.putExtra("rrule", rrule);
		intent.putExtra("reminders", mReminders);
		intent.putExtra("remindersModified", mRemindersModified);
		intent.putExtra("editMode", mEditMode);
		intent.putExtra("eventCopy", mEventCopied);
		
        // The encryption box exists only on the event layout.
        if (!(CalendarEventActivity.this instanceof CalendarTaskActivity))
	        intent.putExtra("encryption", ((CheckBox)findViewById(R.id.cbEncryption)).isChecked());
	}
	
	protected void prepareExtendedPropertiesResult(Intent intent) {	
    	intent.putExtra("colorIndividual", colorIndividual);
		intent.putExtra("colorAsBackground", colorAsBackground);
		intent.putExtra("hideEventTitle", hideEventTitle);
		intent.putExtra("colorEvent", colorEvent);
		intent.putExtra("category", mCategoryName);
	
		if (!(this instanceof CalendarTaskActivity)) {
			intent.putExtra("stickerId", mStickerNum);
			intent.putExtra("stickerProvider", mStickerProvider);
		}
	}
	
	/**
	 * Reads participation, guests, availability, privacy and the encryption box from the status
	 * tab, which exists only on the event layout.
	 */
	protected void prepareEventStatusResult(Intent intent) {
		intent.putExtra("selfAttendeeStatus", getParticipation());
        intent.putExtra("guests", ((EditText)findViewById(R.id.etGuests)).getEditableText().toString());
        intent.putExtra("availability", getAvailability());
        intent.putExtra("privacy", getPrivacy());
        intent.putExtra("encrypted", ((CheckBox)findViewById(R.id.cbEncryption)).isChecked());
	}

	/**
	 * Redraws the date and time buttons and, when the chosen zone differs from the Calendars'
	 * zone, the local-time labels.
	 */
	protected void updateTimeText() {
	    SimpleDateFormat timeFormat;
		// h:mm a for 12-hour, HH:mm otherwise; no zone is set on timeFormat, so it uses the device
		// default.
		if (mDefaultTimeFormat == 12)
			timeFormat = new SimpleDateFormat("h:mm a");
		else
			timeFormat = new SimpleDateFormat("HH:mm");
        DateFormat df = DateFormat.getDateInstance();
		// All-day dates are UTC midnights, so formatting them in UTC keeps the day; 10 March 00:00
		// UTC read in UTC-5 would show 9 March.
		if (mAllDay) 
	    	df.setTimeZone(TimeZone.getTimeZone("UTC"));
		// noDtStart and noDtEnd replace both date and time with "-".
		String strStartDate = noDtStart ? "-" : df.format(mCalStartDate.getTime());
		String strEndDate = noDtEnd ? "-" : df.format(mCalEndDate.getTime());
		String strStartTime = noDtStart ? "-" : timeFormat.format(mCalStartDate.getTime());
		String strEndTime = noDtEnd ? "-" : timeFormat.format(mCalEndDate.getTime());

        // offset is the chosen zone's offset minus the Calendars' zone offset at the start;
        // subtracting it gives the real instant. Example: chosen UTC-5, device UTC+1, shown 09:00:
        // offset -21600000, so the label reads 15:00.
        TimeZone actualTz = mCalStartDate.getTimeZone();
	    long offset1 = actualTz.getRawOffset();
	    if (actualTz.inDaylightTime(mCalStartDate.getTime())) {
	    	offset1 = offset1 + actualTz.getDSTSavings();
	    }

		TimeZone chosenTz = TimeZone.getTimeZone(mSpEventTimezone.getSelectedItem().toString());
    	long offset2 = chosenTz.getRawOffset();
    	if (chosenTz.inDaylightTime(mCalStartDate.getTime())) {
    		offset2 = offset2 + chosenTz.getDSTSavings();
    	}
    	long offset = offset2 - offset1;

		if (!(this instanceof CalendarTaskActivity)) {
	    	// Equal zones hide the labels; for all-day events they are filled but not made
	    	// visible.
	    	if (chosenTz.equals(actualTz)) {
	    		mTvEventLocalStartTime.setVisibility(View.INVISIBLE);
	    		mTvEventLocalEndTime.setVisibility(View.INVISIBLE);
	    	} else {
	    		if (!mCbEventAllDay.isChecked()) {
	    			mTvEventLocalStartTime.setVisibility(View.VISIBLE);
	    			mTvEventLocalEndTime.setVisibility(View.VISIBLE);
	    		}
	    		Date d1 = new Date(mCalStartDate.getTimeInMillis()-offset);
	        	Date d2 = new Date(mCalEndDate.getTimeInMillis()-offset);
	    		mTvEventLocalStartTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d1)+" "+mCalStartDate.getTimeZone().getID());
	        	mTvEventLocalEndTime.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d2)+" "+mCalEndDate.getTimeZone().getID());
	    	}
		}
		mBtnEventStartTime.setText(strStartTime);
		mBtnEventEndTime.setText(strEndTime);
	    mBtnEventStartDate.setText(strStartDate);
	    mBtnEventEndDate.setText(strEndDate);
	}
	
	/**
	 * Shows the localized name for DAILY, WEEKLY, MONTHLY or YEARLY by index 0-3 of the frequency
	 * array; another value leaves the text empty, and an inactive rule shows the default label.
	 */
	protected void updateRuleText() {
        if (ruleActivated) {
        	String[] freqences = this.getResources().getStringArray(R.array.rule_frequence);
        	String str = "";
        	if (ruleFrequence.equals("DAILY"))
        		str = freqences[0];
        	if (ruleFrequence.equals("WEEKLY"))
        		str = freqences[1];
        	if (ruleFrequence.equals("MONTHLY"))
        		str = freqences[2];
        	if (ruleFrequence.equals("YEARLY"))
        		str = freqences[3];

        	mBtnEventRule.setText(str);
        } else
        	mBtnEventRule.setText(R.string.event_rule);
	}
	
    /**
     * A null or empty name shows the inactive label.
     */
    private void updateCategoryText() {
        if (mCategoryName != null && mCategoryName.length() > 0)
        	mBtnEventCategory.setText(mCategoryName);
        else
        	mBtnEventCategory.setText(getResources().getString(R.string.event_category_inactive));
	}
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
	        case START_DATE_DIALOG_ID:
	        	((DatePickerDialog)dialog).updateDate(mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DAY_OF_MONTH));
	        	break;
	    	case START_TIME_DIALOG_ID:
	    		if (dialog instanceof TimePickerDialog)
	    			((TimePickerDialog)dialog).updateTime(mCalStartDate.get(Calendar.HOUR_OF_DAY),mCalStartDate.get(Calendar.MINUTE));
	    		else
	    			((TimeSelectorDialog)dialog).setTime(mCalStartDate);
	        	break;
	    	case END_DATE_DIALOG_ID:
	        	((DatePickerDialog)dialog).updateDate(mCalEndDate.get(Calendar.YEAR), mCalEndDate.get(Calendar.MONTH), mCalEndDate.get(Calendar.DAY_OF_MONTH));
	    		break;
	    	case END_TIME_DIALOG_ID:
	    		if (dialog instanceof TimePickerDialog)
	    			((TimePickerDialog)dialog).updateTime(mCalEndDate.get(Calendar.HOUR_OF_DAY),mCalEndDate.get(Calendar.MINUTE));
	    		else
	    			((TimeSelectorDialog)dialog).setTime(mCalEndDate);
	        	break;
		}
	}
	
    @SuppressLint("NewApi")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
	        case START_DATE_DIALOG_ID:
	        	dialog = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, mStartDateSetListener, mCalStartDate.get(Calendar.YEAR), mCalStartDate.get(Calendar.MONTH), mCalStartDate.get(Calendar.DAY_OF_MONTH));
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	((DatePickerDialog)dialog).getDatePicker().setCalendarViewShown(true);
		        	((DatePickerDialog)dialog).getDatePicker().setSpinnersShown(false);
	        	}
	        	break;
	    	case START_TIME_DIALOG_ID:
	    		if (!mOwnTimeDialog)
	    			dialog = new TimePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, mStartTimeSetListener, mCalStartDate.get(Calendar.HOUR_OF_DAY), mCalStartDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
	    		else
	    			dialog = new TimeSelectorDialog(this, mStartTimeSetListener2, mCalStartDate.get(Calendar.HOUR_OF_DAY), mCalStartDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
	        	break;
	    	case END_DATE_DIALOG_ID:
	        	dialog = new DatePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, mEndDateSetListener, mCalEndDate.get(Calendar.YEAR), mCalEndDate.get(Calendar.MONTH), mCalEndDate.get(Calendar.DAY_OF_MONTH));
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        	((DatePickerDialog)dialog).getDatePicker().setCalendarViewShown(true);
		        	((DatePickerDialog)dialog).getDatePicker().setSpinnersShown(false);
	        	}
	    		break;
	    	case END_TIME_DIALOG_ID:
	    		if (!mOwnTimeDialog)
	    			dialog = new TimePickerDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT, mEndTimeSetListener, mCalEndDate.get(Calendar.HOUR_OF_DAY), mCalEndDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
	    		else
	    			dialog = new TimeSelectorDialog(this, mEndTimeSetListener2, mCalEndDate.get(Calendar.HOUR_OF_DAY), mCalEndDate.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(this));
	        	break;
        }
        return dialog;
    }
    
    /**
     * Moving the start date keeps the duration, then adapts the rule: BYMONTH and BYMONTHDAY are
     * dropped and the old weekday in BYDAY is swapped for the new one.
     */
    private DatePickerDialog.OnDateSetListener mStartDateSetListener = 
    	new DatePickerDialog.OnDateSetListener() {
    		public void onDateSet(DatePicker view, int year,
    			                  int monthOfYear, int dayOfMonth) {
    			// store the current difference between start date and end date in milliseconds
    			long diffMs = mCalEndDate.getTimeInMillis() - mCalStartDate.getTimeInMillis();
    			// The old start's weekday code is read before the date changes; index DAY_OF_WEEK
    			// - 1 puts Sunday at 0.
    			String[] weekdays = getResources().getStringArray(R.array.rule_weekdaysValues);
    			int pos = mCalStartDate.get(Calendar.DAY_OF_WEEK) - 1;
    			String actWeekday = weekdays[pos];
    			
    			mCalStartDate.set(year, monthOfYear, dayOfMonth);
    			// Example: start 10:00, end 11:30 gives diffMs 5400000, so the end again lies 90
    			// minutes after the moved start.
    			mCalEndDate.setTimeInMillis(mCalStartDate.getTimeInMillis() + diffMs);
    			noDtStart = false;
    			updateTimeText();
    			
        		if (ruleByMonth != null && ruleByMonth.length() > 0) {
        			ruleByMonth = "";
        			// Cuts the BYMONTH part with the ';' before it (pos-1) up to the next ';' or
        			// the end. Example: "FREQ=YEARLY;BYMONTH=3;COUNT=5" becomes
        			// "FREQ=YEARLY;COUNT=5". The '=' in the key keeps it from matching BYMONTHDAY.
        			pos = rrule.indexOf("BYMONTH=");
        			if (pos > 0) {
        				int endPos = rrule.indexOf(';', pos+8);
        				if (endPos < 0) 
        					rrule = rrule.substring(0, pos-1);
        				else
        					rrule = rrule.substring(0, pos-1) + rrule.substring(endPos);
        			}
        		}
        		
        		if (ruleByMonthDay != null && ruleByMonthDay.length() > 0) {
        			ruleByMonthDay = "";
        			// Same cut for BYMONTHDAY, whose key is 11 characters long.
        			pos = rrule.indexOf("BYMONTHDAY=");
        			if (pos > 0) {
        				int endPos = rrule.indexOf(';', pos+11);
        				if (endPos < 0) 
        					rrule = rrule.substring(0, pos-1);
        				else
        					rrule = rrule.substring(0, pos-1) + rrule.substring(endPos);
        			}
        		}
        		
        		if (ruleByWeekDay != null && ruleByWeekDay.length() > 0) {
        			// String.replace swaps each occurrence of the old weekday code inside
        			// ruleByWeekDay, leaving other listed days as they are; the old BYDAY part is
        			// cut from rrule and the updated one appended.
        			pos = mCalStartDate.get(Calendar.DAY_OF_WEEK) - 1;
        			String newWeekday = weekdays[pos];
        			try {
        				ruleByWeekDay = ruleByWeekDay.replace(actWeekday, newWeekday);
            			pos = rrule.indexOf("BYDAY=");
            			if (pos > 0) {
	        				int endPos = rrule.indexOf(';', pos+6);
	        				if (endPos < 0) 
	        					rrule = rrule.substring(0, pos-1);
	        				else
	        					rrule = rrule.substring(0, pos-1) + rrule.substring(endPos);
            			}
            			rrule += ";BYDAY="+ruleByWeekDay;
        			} catch (Exception e) {
            			// On failure the rule keeps whatever changes were already made.
            			Log.e(TAG, "onDateSet: replacement of old ruleByWeekDay entry failed");
        			}
        		}

    		}
    	};
		
private DatePickerDialog.OnDateSetListener mEndDateSetListener = 
	new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, 
							  int monthOfYear, int dayOfMonth) {
			// Only the date fields change; the time of day stays.
			mCalEndDate.set(year, monthOfYear, dayOfMonth);
			
			//if end-date is set before start date, avoid this by setting start date to same value
			if (mCalEndDate.before(mCalStartDate)) {
				// Inform user that end time is before start time
				PersonalCalendarMain.showHint(CalendarEventActivity.this, null, getString(R.string.edit_endBeforeStart), null); 
				// After the warning, the start moves to the same date, keeping its own time.
				mCalStartDate.set(year, monthOfYear, dayOfMonth);
			}
			noDtEnd = false;
			updateTimeText();
		}
	};

	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			// Changing the start time keeps the duration; e.g. start 09:00 moved to 10:00 shifts
			// an end at 09:45 to 10:45.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {                   
    			// update time                   
    			// store the current difference between start date and end date in milliseconds
    			long diffMs = mCalEndDate.getTimeInMillis() - mCalStartDate.getTimeInMillis();
				mCalStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);                        
				mCalStartDate.set(Calendar.MINUTE, minute);
    			mCalEndDate.setTimeInMillis(mCalStartDate.getTimeInMillis() + diffMs);
				updateTimeText();                 
				}                    
		};

	private TimeSelectorDialog.OnTimeSetListener mStartTimeSetListener2 = 
		new TimeSelectorDialog.OnTimeSetListener() {
			// Same handling as mStartTimeSetListener for the TimeSelectorDialog.
			public void onTimeSet(TimeSelector view, int hourOfDay, int minute) {                   
    			// update time                   
    			// store the current difference between start date and end date in milliseconds
    			long diffMs = mCalEndDate.getTimeInMillis() - mCalStartDate.getTimeInMillis();
				mCalStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);                        
				mCalStartDate.set(Calendar.MINUTE, minute);
    			mCalEndDate.setTimeInMillis(mCalStartDate.getTimeInMillis() + diffMs);
				updateTimeText();                 
				}                    
		};

	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = 
		new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {    
                // If the new end falls before the start, the start becomes one hour earlier at the
                // same minute. Example: start 14:00, end set to 13:30: start becomes 12:30.
                mCalEndDate.set(Calendar.HOUR_OF_DAY, hourOfDay);                        
				mCalEndDate.set(Calendar.MINUTE, minute);
				if (mCalEndDate.before(mCalStartDate)) {
					mCalStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay-1);                        
					mCalStartDate.set(Calendar.MINUTE, minute);
				}
				updateTimeText();                 
				}                    
		};

	private TimeSelectorDialog.OnTimeSetListener mEndTimeSetListener2 = 
		new TimeSelectorDialog.OnTimeSetListener() {
			public void onTimeSet(TimeSelector view, int hourOfDay, int minute) {    
                // Same handling as mEndTimeSetListener for the TimeSelectorDialog.
                mCalEndDate.set(Calendar.HOUR_OF_DAY, hourOfDay);                        
				mCalEndDate.set(Calendar.MINUTE, minute);
				if (mCalEndDate.before(mCalStartDate)) {
					mCalStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay-1);                        
					mCalStartDate.set(Calendar.MINUTE, minute);
				}
				updateTimeText();                 
				}                    
		};

    /**
     * Fills the zone spinner and selects the given id, falling back to the UTC entry when the id
     * is null or not listed.
     */
    protected void prepareTimezone(String selectedZone) {
		ArrayAdapter<CharSequence> adapter = CalendarService.createTimezoneArrayAdapter(this);
		mSpEventTimezone.setAdapter(adapter);
		int pos = adapter.getPosition(selectedZone);
		if (pos < 0) pos = adapter.getPosition("UTC");
		mSpEventTimezone.setSelection(pos);
	}
    
    protected void prepareCalendars(int calendarId) {
    	// A read-only screen lists every calendar (level 0); otherwise only calendars with access
    	// level 400 or more are offered.
    	int minAccessLevel = (!mCanModify || mEditMode == 3) ? 0 : 400;
    	CalendarListAdapter adapter = new CalendarListAdapter(this, R.layout.calendar_spinner_row, true, findViewById(R.id.vLine));
    	mCalendarService.createCalendarsArrayAdapter(adapter, minAccessLevel);
    	mSpEventCalendar.setAdapter(adapter);
    	
    	mCalRef = mCalendarService.getCalendarReference(calendarId);
    	// Unknown id: a hint appears and no entry is selected explicitly.
    	if (mCalRef == null)
			PersonalCalendarMain.showHint(CalendarEventActivity.this, null, getResources().getString(R.string.default_calendar_not_found), null);
		else {
			// A calendar not selected for display gets an info dialog but stays chosen.
			if (!mCalRef.isSelected()) {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setMessage(R.string.default_calendar_not_visible)
			           .setTitle(R.string.hint)
			           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			        	{
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
			        	});
			    AlertDialog dialog = builder.create();
		   		dialog.show();	
			}
			
			int pos = adapter.getPosition(mCalRef);
	    	mSpEventCalendar.setSelection(pos);

			// Decides which availability list setAvailablity builds.
			if (mCalRef.isExtendedExchangeAccount(this))
		    	hasAvailabilityStatus = true;
		}
		
    	// Switching calendars re-derives the availability list, resets availability to value 0,
    	// stores the reference and reapplies encryption with no extras, reusing
    	// mOriginallyEncrypted.
    	mSpEventCalendar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		@Override
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    			CalendarReference cr = (CalendarReference)((Spinner)parent).getSelectedItem();
    			if (cr != mCalRef) {
    				hasAvailabilityStatus = cr.isExtendedExchangeAccount(CalendarEventActivity.this);
    				setAvailablity(0);
    				setCalendarReference(cr);
    				setEncryptionStatus(null);
    			}
    		}
    		@Override
    		public void onNothingSelected(AdapterView<?> parent) {
    		}
    	});
	}
	
	private void setCalendarReference(CalendarReference cr) {
		mCalRef = cr;
	}
	
    /**
     * Shows the count taken from the text before the first ';', e.g. text starting "2;" shows 2
     * with the plural word, 1 uses the singular; null or empty shows the no-reminders label.
     */
    private void updateRemindersButton() {
    	if (mReminders != null && mReminders.length() > 0) {
    		int pos = mReminders.indexOf(';');
    		int num = Integer.valueOf(mReminders.substring(0,pos));
    		if (num == 1)
    			mBtnEventReminders.setText(num+" "+getResources().getString(R.string.reminder));
    		else
	    		mBtnEventReminders.setText(num+" "+getResources().getString(R.string.reminders));
    	} else
    		mBtnEventReminders.setText(R.string.no_reminders);
    }
    
	/**
	 * Applies the access level for every item, then for events fills attendees, participation and
	 * privacy.
	 */
	protected void setEventStatus(Bundle extras) {
		applyAccessLevel(extras);
        if (!mIsTask)
        	fillAttendees(extras);
		
        if (!mIsTask)
        	setParticipation(extras);
        if (!mIsTask)
        	setPrivacy(extras);
	}
	
	/**
	 * Enables the encryption box only when the calendar has a PGP account, taking the flag from
	 * extras when given; with no calendar reference nothing changes. Both controls end hidden,
	 * while ivPrivacy shows for an originally encrypted event.
	 */
	protected void setEncryptionStatus(Bundle extras) {
		if (mCalRef != null) { 
	        String key = mCalRef.getPGPAccount();
	        hasEncryption = key != null && key.length() > 0;
	        if (hasEncryption) {
	    		findViewById(R.id.tvEncryption).setEnabled(true);
	    		findViewById(R.id.cbEncryption).setEnabled(true);
	    		if (extras != null)
					mOriginallyEncrypted = extras.getBoolean("encrypted");
		        ((CheckBox)findViewById(R.id.cbEncryption)).setChecked(mOriginallyEncrypted);
		        if (mOriginallyEncrypted) findViewById(R.id.ivPrivacy).setVisibility(View.VISIBLE);
	        } else {
	    		findViewById(R.id.tvEncryption).setEnabled(false);
		        ((CheckBox)findViewById(R.id.cbEncryption)).setChecked(false);
		        findViewById(R.id.cbEncryption).setEnabled(false);
	        }
	        findViewById(R.id.tvEncryption).setVisibility(View.GONE);
	        findViewById(R.id.cbEncryption).setVisibility(View.GONE);
		}
	}
	
    /**
     * Disables every editor when the event cannot be modified or the mode is 3; only mode 3 also
     * disables save and delete.
     */
    private void applyAccessLevel(Bundle extras) {
		mCanModify = extras.getBoolean("canModify", true);
        if (!mCanModify || mEditMode == 3) {
    		mEventTitle.setEnabled(false);
            mBtnEventStartDate.setEnabled(false);
            mBtnEventEndDate.setEnabled(false);
            mBtnEventStartTime.setEnabled(false);
            mBtnEventEndTime.setEnabled(false);
            mCbEventAllDay.setEnabled(false);
            mSpEventTimezone.setEnabled(false);
            mSpEventCalendar.setEnabled(false);
            mEtEventDescription.setEnabled(false);
            mEtEventLocation.setEnabled(false);
            mBtnEventColor.setEnabled(false);
            mBtnEventCategory.setEnabled(false);
            mBtnEventRule.setEnabled(false);
            mBtnEventReminders.setEnabled(false);
            if (!mIsTask) {
	            mBtnSticker.setEnabled(false);
	            findViewById(R.id.spPrivacy).setEnabled(false);
	            findViewById(R.id.spAvailability).setEnabled(false);
	            findViewById(R.id.etGuests).setEnabled(false);
	            findViewById(R.id.attendeeList).setEnabled(false);
            }
        	if (mEditMode == 3) {
	            mBtnEventEditDelete.setEnabled(false);
	            mBtnEventEditSave.setEnabled(false);
         	}
        }
	}
    
    /**
     * Builds the three tabs and the attendee table. Row 0 is the header from attendee_columns;
     * each attendee other than the calendar owner and the organizer adds a row, and finding the
     * owner marks the user as invited.
     */
    private void fillAttendees(Bundle extras) {
        final TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		tabHost.setup();
		// processIntent runs on create and again on restore, so old indicators are cleared before
		// the tabs are added below.
		tabHost.getTabWidget().removeAllViews();
		final ScrollView tabView2 = (ScrollView)findViewById(R.id.tab2);
		final ScrollView tabView1 = (ScrollView)findViewById(R.id.tab1);
		final LinearLayout tabView3 = (LinearLayout)findViewById(R.id.tab3);
		
		String[] title = getResources().getStringArray(R.array.attendee_columns);
		String[] relationship = getResources().getStringArray(R.array.attendee_relationship);
		String[] status = getResources().getStringArray(R.array.attendee_status);
		final ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		final HashMap<String, String> map = new HashMap<String, String>();
		map.put("First", title[0]);
		map.put("Second", title[1]);
		map.put("Third", title[2]);
		map.put("Fourth", title[3]);
		list.add(map); 
		boolean invited = false;
		
        // Tasks never reach here, so mEventId keeps its default 0 for them.
        mEventId = extras.getInt("eventId");
        final int calEventId = mEventId;
        final String calendarOwner = extras.getString("calendarOwner");
        String organizer = extras.getString("organizer");
        ArrayList<Attendee> attendeeList = mCalendarService.getAttendees(mEventId, null, true);
        if (attendeeList.size() > 0) {
    		findViewById(R.id.tvNoParticipants).setVisibility(View.GONE);
        	findViewById(R.id.attendeeList).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvParticipate).setVisibility(View.VISIBLE);
        	findViewById(R.id.rgParticipation).setVisibility(View.VISIBLE);
        	for (Iterator<Attendee> iter = attendeeList.iterator(); iter.hasNext(); ) {
        		Attendee attendee = iter.next();
        		// A null email becomes "" so the owner comparison cannot throw.
        		if (attendee.attendeeEmail == null) attendee.attendeeEmail = "";
        		if (attendee.attendeeEmail.equals(calendarOwner)) {
        			invited = true;
        			continue;
        		}
        		if (attendee.attendeeRelationship != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) { 
	        		HashMap<String,String> temp = new HashMap<String, String>();
			        temp.put("First", attendee.attendeeName);
			        temp.put("Second", attendee.attendeeEmail);
			        
			        // Relationship and status codes outside 0-4 fall back to label index 0.
			        int i = Integer.valueOf(attendee.attendeeRelationship);
			        if (i<0 || i>4) i=0;
			        temp.put("Third", relationship[i]);
			        i = Integer.valueOf(attendee.attendeeStatus); 
			        if (i<0 || i>4) i=0;
			        temp.put("Fourth", status[i]);
		
			        list.add(temp);
        		}
			}   
	        // Each entry becomes a row followed by a 1-pixel black divider, so child index / 2
	        // gives the list position; the header row (i = 0) gets no long-click.
	        final LinearLayout lview = (LinearLayout) findViewById(R.id.attendeeList);
	        final ListViewAdapter adapter = new ListViewAdapter(this, list, true);
	        for (int i = 0; i < adapter.getCount(); i++) {
	            View v = adapter.getView(i, null, null);
	            lview.addView(v);
	            if (i>0) {
	            	v.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Example: child 2 is the first attendee row and maps to list position
							// 1.
							final int pos = lview.indexOfChild(v)/2;
					    	AlertDialog.Builder builder = new AlertDialog.Builder(CalendarEventActivity.this);
					    	builder.setTitle(R.string.deleteGuest)
					    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					    	{
								@Override
								public void onClick(DialogInterface dialog, int id) {
									String email = list.get(pos).get("Second");
					    			mCalendarService.deleteAttendee(email, calEventId);
								}
					    	})
					    	.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id) {
								}
					    	});
					    	builder.create();
					    	builder.show();
					    	
		
							return true;
						}
	            	});
				}
	            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);    
	            View v1 = new View(this);    
	            v1.setBackgroundColor(Color.BLACK);  
	            v1.setLayoutParams(lp);
	            lview.addView(v1); 
	        }  
        }
        // Only the header remains, so there are no other guests; the alternative text applies when
        // the owner is not the organizer, and participation stays visible only if the owner was
        // invited.
        if (list.size() == 1) {
        	findViewById(R.id.tvNoParticipants).setVisibility(View.VISIBLE);
        	//use the alternative text if we are not the organizer
        	if (calendarOwner == null || !calendarOwner.equals(organizer))
        		((TextView)findViewById(R.id.tvNoParticipants)).setText(R.string.no_participants2);
        	findViewById(R.id.attendeeList).setVisibility(View.GONE);
        	if (!invited) {
	        	findViewById(R.id.tvParticipate).setVisibility(View.GONE);
	        	findViewById(R.id.rgParticipation).setVisibility(View.GONE);
        	}
        }
    	
        String tabTitle1 = getResources().getString(R.string.edit_event_main);
    	// The status title counts every attendee, including owner and organizer, with the singular
    	// word for exactly one.
    	String tabTitle2 = getResources().getString(R.string.edit_event_status)+
    						" ("+attendeeList.size()+
    						" "+(attendeeList.size()==1 ? getResources().getString(R.string.guest) : getResources().getString(R.string.guests))+")";
    	String tabTitle3 = getResources().getString(R.string.weather);
		// Contents are mapped crosswise: the main tab shows tab2's view and the status tab shows
		// tab1's.
		tabHost.addTab(tabHost.newTabSpec(tabTitle1)
				.setIndicator(tabTitle1)
	            .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String arg0) {
                        return tabView2;
                    }
                })
                );
        tabHost.addTab(tabHost.newTabSpec(tabTitle2)
                .setIndicator(tabTitle2)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String arg0) {
                        return tabView1;
                    }
                }));
        tabHost.addTab(tabHost.newTabSpec(tabTitle3)
                .setIndicator(tabTitle3)
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String arg0) {
                        return tabView3;
                    }
                }));
        // The weather tab (index 2) stays hidden until fillWeatherTab sets mHasWeather.
        if (!mHasWeather) {
        	TabWidget widget = tabHost.getTabWidget();
        	for (int i = 0; i < widget.getChildCount(); i++) {
        		View tabView = widget.getChildAt(i);
        		if (i == 2)
        			tabView.setVisibility(View.GONE);
        	}
        }
        // Selecting each tab from last to first makes every content factory run before the screen
        // settles on the main tab.
        tabHost.setCurrentTab(2);
        tabHost.setCurrentTab(1);
        tabHost.setCurrentTab(0);

    	((TextView)findViewById(R.id.tvOrganizer)).setText(organizer);
    }

	/**
	 * Status 1, 2 and 4 check the accepted, declined and tentative buttons; other values leave the
	 * group as the layout sets it.
	 */
	private void setParticipation(Bundle extras) {
        int selfAttendeeStatus = extras.getInt("selfAttendeeStatus");
        switch (selfAttendeeStatus) {
        	case 1: 
        		((RadioButton)findViewById(R.id.rbAccepted)).setChecked(true);
        		break;
        	case 2:
        		((RadioButton)findViewById(R.id.rbDeclined)).setChecked(true);
        		break;
        	case 4:
        		((RadioButton)findViewById(R.id.rbTentative)).setChecked(true);
        		break;
        }
	}
	/**
	 * Inverse of setParticipation, checking declined first; no checked button gives 0.
	 */
	private int getParticipation() {
    	return ((RadioButton)findViewById(R.id.rbDeclined)).isChecked() ? 2 : 
			   ((RadioButton)findViewById(R.id.rbTentative)).isChecked() ? 4 : 
			   ((RadioButton)findViewById(R.id.rbAccepted)).isChecked() ? 1 : 0;
	}

	/**
	 * With the extended list the position is the stored value; with the short list position 1
	 * means free and any other busy.
	 */
	private int getAvailability() {
    	Spinner sp = (Spinner)findViewById(R.id.spAvailability);
    	int i;
    	if (hasAvailabilityStatus)
    		i = sp.getSelectedItemPosition(); 
    	else
    		i = (sp.getSelectedItemPosition() == 1) ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY;
		return i;
	}
	
	private void setAvailablity(Bundle extras) {
        // A missing extra gives 0.
        int availability = extras.getInt("availability");
        setAvailablity(availability);
	}
	
	/**
	 * The adapter is rebuilt each call because the list depends on hasAvailabilityStatus, which
	 * changes with the calendar.
	 */
	private void setAvailablity(int availability) {
    	Spinner sp = (Spinner)findViewById(R.id.spAvailability);
    	if (hasAvailabilityStatus) {
    		ArrayAdapter<CharSequence> statusAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.extendedAvailabilty));
    		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp.setAdapter(statusAdapter);
    		sp.setSelection(availability);
    	} else {
    		ArrayAdapter<CharSequence> statusAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.availabilty));
    		statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    		sp.setAdapter(statusAdapter);
    		switch (availability) {
    			case CalendarContract.Events.AVAILABILITY_BUSY:
    				sp.setSelection(0);
    				break;
    			case CalendarContract.Events.AVAILABILITY_FREE:
    				sp.setSelection(1);
    				break;
    			default:
    				sp.setSelection(0);
    		}
    	}
	}

	/**
	 * Spinner order is default, private, public; other values select default.
	 */
	private void setPrivacy(Bundle extras) {
        switch (extras.getInt("privacy")) {
		case CalendarContract.Events.ACCESS_PRIVATE: 
			((Spinner)findViewById(R.id.spPrivacy)).setSelection(1);
			break;
		case CalendarContract.Events.ACCESS_PUBLIC:
			((Spinner)findViewById(R.id.spPrivacy)).setSelection(2);
			break;
		default:
			((Spinner)findViewById(R.id.spPrivacy)).setSelection(0);
			break;
    	}
	}
	private int getPrivacy() {
    	Spinner sp = (Spinner)findViewById(R.id.spPrivacy);
    	int i;
    	// Position 0 is default, 1 private, any other public.
    	switch (sp.getSelectedItemPosition()) {
	    	case 0: 
	    		i = CalendarContract.Events.ACCESS_DEFAULT;
	    		break;
	    	case 1: 
	    		i = CalendarContract.Events.ACCESS_PRIVATE;
	    		break;
	    	default:
	    		i = CalendarContract.Events.ACCESS_PUBLIC;
    	}
    	return i;
	}
	
	protected void createCategoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.choose_category));
        // TreeSet sorts the names and drops duplicates; pos stays -1 when the current category is
        // absent, so nothing is preselected.
        TreeSet<CharSequence> set = new TreeSet<CharSequence>();
        set.addAll(mCalendarService.getCategories().keySet());
        final CharSequence[] items = new CharSequence[set.size()];
        int pos = -1;
        int i = 0; 
        for (Iterator<CharSequence> iter = set.iterator(); iter.hasNext();) {
        	CharSequence cs = iter.next();
        	items[i++] = cs;
        	if (mCategoryName != null && mCategoryName.equals(cs))
        		pos = i-1;
        }
        builder.setSingleChoiceItems(items, pos, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// The name is stored at once; if the category has a default title, time or
            	// sticker, a second dialog asks whether to apply them.
            	mCategoryName = (String)items[item];
            	final Category cat = mCalendarService.getCategory(mCategoryName);
            	if (cat.hasDefaultTitle() || cat.hasDefaultTime() || cat.hasDefaultSticker()) {
            		AlertDialog.Builder builder = new AlertDialog.Builder(CalendarEventActivity.this);
            		builder.setMessage(CalendarEventActivity.this.getString(R.string.use_defaults));
            		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialog, int which) {
    	                	if (cat.hasDefaultTitle())
    	                		mEventTitle.setText(cat.getDefaultTitle());
    	                	if (cat.hasDefaultTime()) {
    	                		boolean allDay = cat.getDefaultAllDay();
    	                		// The checkbox is set only outside the task screen.
    	                		if (!(CalendarEventActivity.this instanceof CalendarTaskActivity))
									mCbEventAllDay.setChecked(allDay);
    	                		// Default times are read as "HH:mm" by character positions 0-1 and
    	                		// 3-4; "08:30" gives hour 8 and minute 30.
    	                		mCalStartDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(cat.getDefaultStartTime().substring(0, 2)));
    	                		mCalStartDate.set(Calendar.MINUTE, Integer.valueOf(cat.getDefaultStartTime().substring(3, 5)));
    	                		mCalEndDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(cat.getDefaultEndTime().substring(0, 2)));
    	                		mCalEndDate.set(Calendar.MINUTE, Integer.valueOf(cat.getDefaultEndTime().substring(3, 5)));
    	                		updateTimeText();
    	                		//enforce all-day flag
    	                		if (allDay && !(CalendarEventActivity.this instanceof CalendarTaskActivity)) {
    	                			mBtnEventStartTime.setVisibility(View.INVISIBLE);
    	                			mBtnEventEndTime.setVisibility(View.INVISIBLE);
    	                			mSpEventTimezone.setVisibility(View.INVISIBLE);
    	                			mTvEventLocalStartTime.setVisibility(View.INVISIBLE);
    	                			mTvEventLocalEndTime.setVisibility(View.INVISIBLE);
    	                		}
    	                	}
    	                	if (cat.hasDefaultSticker()) {
    		            		if (mBtnSticker == null)
    		            			mBtnSticker = (ImageButton) findViewById(R.id.btnSticker);
    		            		mStickerNum = cat.getDefaultSticker();
	    	            		mStickerProvider = cat.getDefaultStickerProvider();
    		            		Sticker sticker = null;
    		            		switch (mStickerProvider) {
	    		            		case 0:
	    		            			// Provider 0 builds the sticker from the numeric key;
	    		            			// providers 1 and 2 stay null when their static map is not
	    		            			// loaded.
	    		            			sticker = new Sticker(Integer.valueOf(mStickerNum), mStickerProvider, null, null, null, null);
	    		            			break;
	    		            		case 1:
	    		    	    			if (CalendarService.mStickerMapSamsung != null)
	    		    	    				sticker = CalendarService.mStickerMapSamsung.get(mStickerNum);
	    		    	    			break;
	    	    		    		case 2:
	    	    		    			if (CalendarService.mStickerMapImported != null)
	    	    		    				sticker = CalendarService.mStickerMapImported.get(mStickerNum);
	    	    		    			break;
	    	    		    		default:
	    	    		    			break;
    		            		}
    		            		Sticker.updateStickerButton(CalendarEventActivity.this, mStickerProvider, sticker, mBtnSticker, null);
    	                	}
    	                }
            		});
            		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
    				{
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
            		});
            		builder.show();
            	}
                // The chooser closes at once, before the defaults question is answered, and the
                // button shows the new name.
                dialog.dismiss();
                updateCategoryText();
            }
        });
        // The label update here runs before the new category is saved, so the save handler updates
        // it again.
        builder.setPositiveButton(getResources().getString(R.string.new_category), new DialogInterface.OnClickListener() {
   			public void onClick(DialogInterface dialog, int which) {
   				dialog.dismiss();
				createNewCategoryDialog();
                updateCategoryText();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no_category), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               	// Clearing the name sends a null "category" extra with the result.
               	mCategoryName = null;
                dialog.dismiss();
                updateCategoryText();
           }
        });

        builder.create().show();
	}
	
	private void createNewCategoryDialog() {
		final Dialog dialog = new Dialog(this);
		mCategoryDialog = dialog;
		
		// New categories start opaque black until a color result arrives; the background and
		// hide-title flags keep their last values.
		mCategoryColor = 0xFF000000;
		dialog.setContentView(R.layout.category_new);
		dialog.setTitle(getResources().getString(R.string.new_category));
		
		View.OnClickListener categoryButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	int clickedId = v.getId();
            	
                // mCategoryDialog is cleared on cancel and save so a late color result no longer
                // touches a closed dialog.
                if (clickedId == R.id.btnCategoryCancel) { 
                	mCategoryDialog = null;
	       		    dialog.cancel();
        		} else if (clickedId == R.id.btnCategorySave) { 
        			mCategoryDialog = null;
               	 	mCategoryName = ((EditText)dialog.findViewById(R.id.etCategoryName)).getText().toString();
               	 	// The name is stored as typed, empty text included.
               	 	mCalendarService.addCategory(CalendarEventActivity.this, mCategoryName, mCategoryColor, mCategoryColorAsBackground, mCategoryHideEventTitle);
					dialog.dismiss();
	                updateCategoryText();
        		} else if (clickedId == R.id.btnCategoryColor) {
					Intent colorIntent = new Intent(CalendarEventActivity.this, ColorEditActivity.class);
					colorIntent.putExtra("colorEvent", mCategoryColor);
					// Marks a category color request; the answer returns under
					// CATEGORY_COLOR_EDIT.
					colorIntent.putExtra("categoryColor", true);
					colorIntent.putExtra("colorAsBackground", mCategoryColorAsBackground);
					colorIntent.putExtra("hideEventTitle", mCategoryHideEventTitle);
					startActivityForResult(colorIntent, CATEGORY_COLOR_EDIT);
        		}
            }
        };
        dialog.findViewById(R.id.btnCategoryCancel).setOnClickListener(categoryButtonListener);
        dialog.findViewById(R.id.btnCategorySave).setOnClickListener(categoryButtonListener);
        dialog.findViewById(R.id.btnCategoryColor).setOnClickListener(categoryButtonListener);
        
		dialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK answers are applied; each request code updates its own fields and button
		// text. ruleByMonth is not read from this answer and keeps its value.
		if (requestCode == RULE_EDIT && resultCode == RESULT_OK) {
			ruleFrequence = data.getStringExtra("ruleFrequence");
			ruleInterval = data.getIntExtra("ruleInterval", 1);
			ruleByWeekDay = data.getStringExtra("ruleByDay");
			ruleByMonthDay = data.getStringExtra("ruleByMonthDay");
			ruleBySetPos = data.getIntExtra("ruleBySetPos", 0);
	    	ruleCount = data.getIntExtra("ruleCount", 0);
	    	ruleUntil = data.getStringExtra("ruleUntil");
	    	rrule = data.getStringExtra("rrule");
	    	ruleActivated = data.getBooleanExtra("ruleActivated", false);
	    	updateRuleText();
			ruleShowRepeats = data.getBooleanExtra("ruleShowRepeats", false);
		}
			
		if (requestCode == CalendarEventActivity.COLOR_EDIT && resultCode == RESULT_OK) {
			colorIndividual = data.getBooleanExtra("colorIndividual", false);
			colorAsBackground = data.getBooleanExtra("colorAsBackground", false);
			// hideEventTitle defaults to true when absent, unlike the other flags.
			hideEventTitle = data.getBooleanExtra("hideEventTitle", true);
			colorEvent = data.getIntExtra("colorEvent", 0);
			if (colorIndividual) {
		    	mViewEventColor.setBackgroundColor(colorEvent);
		    	mBtnEventColor.setText(getResources().getString(R.string.event_color_active));
			} else {
		    	mBtnEventColor.setText(getResources().getString(R.string.event_color_inactive));
			}
		}
			
		if (requestCode == CalendarEventActivity.REMINDERS_EDIT && resultCode == RESULT_OK) {
			String str = data.getStringExtra("reminders");
			// Reminders count as modified only when the answer is non-null and differs from the
			// current text.
			if (str != null && !str.equals(mReminders)) {
				mRemindersModified = true;
				mReminders = str;
			}
	    	updateRemindersButton();
		}
			
		if (requestCode == CalendarEventActivity.CATEGORY_COLOR_EDIT && resultCode == RESULT_OK) {
			mCategoryColor = data.getIntExtra("colorEvent", 0);
			mCategoryColorAsBackground = data.getBooleanExtra("colorAsBackground", false);
			mCategoryHideEventTitle = data.getBooleanExtra("hideEventTitle", true);
			// Recolors the swatch of the open new-category dialog, if any.
			if (mCategoryDialog != null)
				mCategoryDialog.findViewById(R.id.viewCategoryColor).setBackgroundColor(mCategoryColor);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("NewApi")
	private void showCityDialog(final CityList cityList) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String locale = getResources().getConfiguration().locale.getLanguage();
		final String units = prefs.getString("default_weatherUnits", "");

		if (cityList.size() != 1) {
			try {
				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.find_city);
				dialog.setTitle(R.string.weatherSetLocation);
				
				final EditText etCity = (EditText) dialog.findViewById(R.id.etCityName);
				etCity.setText(mCity);
				
		        ImageButton btnSearch = (ImageButton) dialog.findViewById(R.id.btnSearch);
		        btnSearch.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
						mCity = etCity.getEditableText().toString();
			            PersonalCalendarMain.stopReloadThread = true;		            	
			            JSONFindCityTask task = new JSONFindCityTask();
			            task.execute(new String[]{mCity, locale.toLowerCase(), units});
		                dialog.dismiss();
		            }
		        });
		         
		        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		        btnCancel.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                dialog.dismiss();
		            }
		        });
	
		        final ListView cityListView = (ListView)dialog.findViewById(R.id.lvCities);
		        @SuppressWarnings("unchecked")
				ArrayAdapter<Location> cityListAdapter = (ArrayAdapter<Location>) cityListView.getAdapter();
		        // A new dialog's list has no adapter, so the first branch runs; the other
		        // refreshes an existing adapter with addAll on API 11 and later, single adds
		        // before.
		        if (cityListAdapter == null) {
		        	@SuppressWarnings({ "rawtypes", "unchecked" })
					ArrayAdapter<Location> cityListAdapter1 = new ArrayAdapter(this, android.R.layout.simple_list_item_1, cityList.getList());
		        	cityListView.setAdapter(cityListAdapter1);
		        } else {
		            cityListAdapter.clear();
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						cityListAdapter.addAll(cityList.getList());
		        	} else {
		        		List<Location> list = cityList.getList();
						for (Iterator<Location> iter = list.iterator(); iter.hasNext(); ) {
							cityListAdapter.add(iter.next());
						}
		        	}
		        	cityListAdapter.notifyDataSetChanged();
		        }
		        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View selectedView, int position, long id) {
				        if (selectedView != null) {	
				        	// The row text, with "Germany" shortened to "DE", becomes the queried
				        	// location.
				        	String str = (String) ((TextView)selectedView).getText();
				        	str = str.replace("Germany", "DE");
			                dialog.dismiss();
			        		fillWeatherTab(str, locale, units);
				        }
					}
		        });
		        dialog.show();
			} catch (Exception e) {
				// Any failure building the dialog is only printed.
				e.printStackTrace();
			}
		} else
			fillWeatherTab(cityList.getLocation(0).getCity()+", "+cityList.getLocation(0).getCountry(), locale, units);
	}
	
	/**
	 * Shows the weather tab, sets the city label and starts JSONForecastWeatherTask with "0" as
	 * fourth parameter, which selects the non-daily parse into mForecastWeather; mHasWeather keeps
	 * the tab visible if fillAttendees runs again.
	 */
	private void fillWeatherTab(String location, String locale, String units) {
		mHasWeather = true;
		String str = location.replace("Germany", "DE");
		TabHost tabHost = (TabHost)findViewById(android.R.id.tabhost);
		TabWidget widget = tabHost.getTabWidget();
		for (int i = 0; i < widget.getChildCount(); i++) {
			View tabView = widget.getChildAt(i);
			if (i == 2)
				tabView.setVisibility(View.VISIBLE);
		}
		TextView tvCity = (TextView) findViewById(R.id.tvCity);
		tvCity.setText(str);
		
		// Stays disabled until the forecast task's onPostExecute.
		mBtnWeather.setEnabled(false);
		try {
			JSONForecastWeatherTask task = new JSONForecastWeatherTask();
			task.execute(new String[]{str, locale.toLowerCase(), units, "0", null});
		} catch (Exception e) {
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void fillWeatherList() {
        final ListView listView = (ListView)findViewById(R.id.lvForecast);
		DayForecastColumnAdapter adapter = (DayForecastColumnAdapter) listView.getAdapter();
        if (adapter == null) {
        	if (mForecastWeather != null) {
	        	DayForecastColumnAdapter adapter1 = new DayForecastColumnAdapter(
	        			CalendarEventActivity.this, 
	        			(ArrayList) mForecastWeather.getList());
	        	listView.setAdapter(adapter1);
        	} else  if (mDailyForecastWeather != null) {
	        	adapter = new DayForecastColumnAdapter(
	        			CalendarEventActivity.this, 
	        			(ArrayList) mDailyForecastWeather.getList());
	        	listView.setAdapter(adapter);
        	}
        } else {
        	if (mForecastWeather != null) {
	        	adapter.setItemList((ArrayList) mForecastWeather.getList());
	        	adapter.notifyDataSetChanged();
        	} else if (mDailyForecastWeather != null) {
	        	adapter.setItemList((ArrayList) mDailyForecastWeather.getList());
	        	adapter.notifyDataSetChanged();
        	}
        }
	}
	
	/**
	 * Classifies a fling as vertical or horizontal using the pixel and pixels-per-second
	 * thresholds below, takes no action, and returns false so the event is not consumed.
	 */
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress entered");
			super.onLongPress(e);
			Log.d(TAG, "onLongPress finished");
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// diffAbsVert and diffHorz are X distances, diffAbsHorz and diffVert Y distances;
				// the first branch thus takes mostly vertical flings with at most 200 px sideways
				// drift.
				float diffAbsVert = Math.abs(e1.getX() - e2.getX());
				float diffVert = e1.getY() - e2.getY();
				float diffAbsHorz = Math.abs(e1.getY() - e2.getY());
				float diffHorz = e1.getX() - e2.getX();
				// swipes are recognized but trigger no action
				if (diffAbsVert <= SWIPE_MAX_OFF_PATH && diffAbsVert <= diffAbsHorz) {
					if(diffVert > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					}
					else if(-diffVert > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					}
				} else if (diffAbsHorz < SWIPE_MAX_OFF_PATH && diffAbsHorz <= diffAbsVert) { 
					if(diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					}
					else if(-diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					}
				}
			}catch (Exception e) {
				Log.e(TAG, "onFling failed (" + e.getMessage() + ")");
			}
			return false;
		}
	}

    /**
     * Parameters are location, language, units, a mode and one more value passed to
     * WeatherHttpClient; mode "0" parses the non-daily forecast. A parse failure yields null, and
     * fillWeatherList then falls back to the other forecast.
     */
    private class JSONForecastWeatherTask extends AsyncTask<String, Void, WeatherForecast> {
    	/**
    	 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
    	 */
    	boolean mDaily = true;
        @Override
        protected WeatherForecast doInBackground(String... params) {
            String data = ((new WeatherHttpClient()).getForecastWeatherData(CalendarEventActivity.this, params[0], params[1], params[2], params[3], params[4], false));
            if (params[3].equals("0"))
            	mDaily = false;
            WeatherForecast forecastWeather = new WeatherForecast();
            try {
            	if (mDaily) 
            		forecastWeather = JSONWeatherParser.getDailyForecastWeather(data);
            	else
                	forecastWeather = JSONWeatherParser.getForecastWeather(data);
            } catch (Exception e) {
                e.printStackTrace();
                forecastWeather = null;
            }
            return forecastWeather;
        }
        
        @Override
        protected void onPostExecute(WeatherForecast forecastWeather) {
            super.onPostExecute(forecastWeather);
            if (mDaily)
            	mDailyForecastWeather = forecastWeather;
            else
            	mForecastWeather = forecastWeather;
            fillWeatherList();
            mBtnWeather.setEnabled(true);
        }
    }
    
    /**
     * Searches the city with language and units, and searches again without units when the answer
     * contains "404" in quotes; a parse failure returns an empty CityList, so the dialog opens
     * with no entries.
     */
    private class JSONFindCityTask extends AsyncTask<String, Void, CityList> {
        @Override
        protected CityList doInBackground(String... params) {
            String data = ((new WeatherHttpClient()).findCityData(params[0], params[1], params[2]));
            if (data != null && data.contains("\"404\"")) {
                data = ((new WeatherHttpClient()).findCityData(params[0], params[1], null));
            }
            CityList cityList = new CityList();
            try {
                cityList = JSONWeatherParser.findCity(data);
            } catch (Exception e) {
            }
            return cityList;
        }
        @Override
        protected void onPostExecute(CityList cityList) {
            super.onPostExecute(cityList);
            // If the shared flag was cleared meanwhile, result code 5 is set; otherwise the flag
            // set before the search is reset here.
            if (!PersonalCalendarMain.stopReloadThread)
            	setResult(5);
            else
            	PersonalCalendarMain.stopReloadThread = false;
            showCityDialog(cityList);
            mBtnWeather.setEnabled(true);
        }
    }
}
