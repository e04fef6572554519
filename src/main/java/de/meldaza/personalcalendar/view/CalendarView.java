package de.meldaza.personalcalendar.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.SearchActivity;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.EventListViewAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the drawn calendar views (month, day, week caption, year columns, agenda, date, week
 * cells). It holds the view's date, the calendar service it draws from, the shared selection
 * (selected day and event), the display preferences, and the static helpers the lists and other
 * screens use to load, filter and open events.
 * <p>
 * A view works in the app (its context is the PersonalCalendarMain, whose service it takes up) and
 * in a widget, where it is built with any Context, given a service through setCalendarService and
 * drawn offscreen with measure, layout and draw.
 */
public class CalendarView extends View implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = CalendarView.class.getSimpleName();

	/** Default preferences; set by every constructor. */
	public static SharedPreferences sharedPrefs;
	/** Display density of the last constructed view. */
	public static float density = 1.0f;
	/** The event last touched or opened. */
	public static CalendarEvent selectedEvent;
	/** Local midnight of today; compared with compareTo() == 0 against day cells. */
	public static Calendar mToday = midnight(System.currentTimeMillis());
	/** The selected day, shared by all views; getSelectedDate returns this object itself. */
	static Calendar mDateSelected = midnight(System.currentTimeMillis());
	/**
	 * False after a new calendar service was built for the app; the next read then loads its
	 * range even if the service reports it as loaded.
	 */
	public static boolean mServiceInitialized = false;
	/** The week view opened from month and day: 4 = columns, 5 = cells. */
	public static int mPreferredWeekView = 4;
	/** Shows only Monday to Friday in the week views. */
	public static boolean mHideWeekend = false;

	/** Base font size (the number of R.dimen.font_size), scaled by density when drawn. */
	protected static float mDefaultFontSize = 12f;
	protected static boolean autoContrast;
	protected static boolean mShowCancelledEvents;
	protected static boolean mHideFreeEvents;
	protected static boolean mIgnoreImportedContacts;
	protected static boolean mUseSingleTap;
	protected static boolean mPreSelectDay = true;
	protected static boolean mMarkSelectedDay = true;
	protected static boolean mShowWeather;
	protected static boolean mMarkPassedEvents;
	protected static boolean mDrawTransparent;
	protected static boolean mShowContactPhoto;
	protected static boolean mShowOpenTasksOnlyInTasksView;
	/** "horizontal" pages by sideways flings, "vertical" by up and down flings. */
	protected static String mDefaultFlingDirection = "horizontal";
	/** How today is marked: 0 cell colour, 2 frame, other values a strip at the top. */
	protected static int mTodayMarker;
	/** First day of the week: 0 = Sunday, 1 = Monday, ... 6 = Saturday. */
	protected static int mWeekStart = Calendar.getInstance().getFirstDayOfWeek() - 1;
	/** 12 or 24 hour clock. */
	protected static int mDefaultTimeFormat = 24;
	protected static Typeface mTfNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	protected static Typeface mTfItalic = Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC);
	protected static SimpleDateFormat mDateFormatHHMM = new SimpleDateFormat("HH:mm");
	protected static SimpleDateFormat mDateFormatEEHHMM = new SimpleDateFormat("EE HH:mm");
	protected static SimpleDateFormat mDateFormatEE = new SimpleDateFormat("EE");
	protected static SimpleDateFormat mDateFormatMMM = new SimpleDateFormat("MMM");
	protected static SimpleDateFormat mDateFormatHMM = new SimpleDateFormat("H:mm");
	protected static SimpleDateFormat mDateFormatH = new SimpleDateFormat("H");
	protected static Bitmap mFullMoon;
	protected static Bitmap mNewMoon;
	/** Weather id to icon; 5002 is rain with more than 70 % clouds. */
	protected static HashMap<Integer, Bitmap> mIconMap;

	/** Icon drawable followed by the weather ids it shows (the ids of the forecast service). */
	private static final int[][] WEATHER_ICONS = {
			{R.drawable.w01d, 800}, {R.drawable.w01n, 8000}, {R.drawable.w02d, 801}, {R.drawable.w02n, 8010},
			{R.drawable.w03d, 802, 803}, {R.drawable.w04d, 804},
			{R.drawable.w09d, 300, 301, 302, 310, 311, 312, 313, 314, 321, 520, 521, 522, 531},
			{R.drawable.w500, 500}, {R.drawable.w500n, 5000}, {R.drawable.w500_2, 5002},
			{R.drawable.w501, 501}, {R.drawable.w502, 502}, {R.drawable.w503, 503, 504}, {R.drawable.w13d, 511},
			{R.drawable.w600, 600, 620, 621, 622}, {R.drawable.w601, 601}, {R.drawable.w602, 602},
			{R.drawable.w611, 611, 612}, {R.drawable.w615, 615}, {R.drawable.w616, 616},
			{R.drawable.w11d, 200, 201, 202, 210, 211, 212, 221, 230, 231, 232},
			{R.drawable.w50d, 701, 711, 721, 731, 741, 751, 761, 762, 771, 781}};
	private static final long DAY_MILLIS = 24L * 3600 * 1000;

	/** The Context the view was built with: the activity in the app, any Context in a widget. */
	protected Context context;
	protected Paint paint;
	protected CalendarService mCalendarService;
	/** Set while the view draws offscreen for a home-screen widget. */
	public boolean mWidgetMode;
	/** The view mode a widget draws in (0 when none is given). */
	public int mWidgetViewMode;
	/** Widget design: 0 normal, 1 holo background, 2 transparent, 3 dark text. */
	public int mHoloWidgetDesign;
	/** Lightens text colours in the holo widget designs. */
	public boolean mLighten;
	/** Set when the content must be drawn anew; cleared by onDraw. */
	public boolean mRedraw = true;
	/** The widgets' newer layout. */
	public boolean mNewWidgetStlye;
	/** Gesture detector of the subclass; may be null. */
	public GestureDetector gestureDetector;
	protected HashMap<RectF, CalendarEvent> mEventRectMap = new HashMap<RectF, CalendarEvent>();
	protected int mClickCount;
	protected long mLastRectTime;
	protected int mWeekStartWidget;
	protected WeatherForecast mForecast;
	protected boolean highContrast;
	protected boolean mShowMoonPhase;
	private Calendar mDate = midnight(System.currentTimeMillis());
	private long mLastTapTime;
	private float mTouchDownX, mTouchDownY;
	private boolean mTapCandidate;

	public CalendarView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}

	/**
	 * Reads the preferences, registers for their changes and takes up the app's calendar service
	 * when the context is the main activity. Any Context works, so widgets can draw offscreen.
	 */
	public CalendarView(Context context, AttributeSet attrs, int defStyle, boolean widgetMode) {
		super(context, attrs, defStyle);
		this.context = context;
		mWidgetMode = widgetMode;
		paint = new Paint();
		density = getResources().getDisplayMetrics().density;
		mDefaultFontSize = readNumber(getResources(), R.dimen.font_size, 12f);
		loadPreferences(context);
		highContrast = sharedPrefs.getBoolean("highTextContrast", false);
		mShowMoonPhase = sharedPrefs.getBoolean("pref_showMoonPhase", false);
		mWeekStartWidget = mWeekStart;
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
		if (context instanceof PersonalCalendarMain)
			mCalendarService = PersonalCalendarMain.calendarService;
		initBitmaps(getResources());
	}

	/** Local midnight of the given instant. */
	public static Calendar midnight(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** The number of a dimension resource as written (its unit left aside), or the fallback. */
	static float readNumber(Resources res, int id, float fallback) {
		try {
			TypedValue value = new TypedValue();
			res.getValue(id, value, true);
			return TypedValue.complexToFloat(value.data);
		} catch (Resources.NotFoundException e) {
			return fallback;
		}
	}

	/** Reads the display preferences shared by all views from the default preferences. */
	private static void loadPreferences(Context context) {
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		autoContrast = sharedPrefs.getBoolean("pref_automaticTextBlack", false);
		mShowCancelledEvents = sharedPrefs.getBoolean("pref_showCancelledEvents", false);
		mHideFreeEvents = sharedPrefs.getBoolean("pref_hideFreeEvents", false);
		mIgnoreImportedContacts = sharedPrefs.getBoolean("ignoreImportedContacts", false);
		mUseSingleTap = sharedPrefs.getBoolean("useSingleTap", false);
		mPreSelectDay = sharedPrefs.getBoolean("preSelectDay", true);
		mMarkSelectedDay = sharedPrefs.getBoolean("pref_markSelectedDay", true);
		mShowWeather = sharedPrefs.getBoolean("default_showWeather", false);
		mMarkPassedEvents = sharedPrefs.getBoolean("drawPastEventsReduced", false);
		mDrawTransparent = sharedPrefs.getBoolean("drawEventsTransparent", false);
		mShowContactPhoto = sharedPrefs.getBoolean("pref_showContactPhoto", false);
		mShowOpenTasksOnlyInTasksView = sharedPrefs.getBoolean("taskview_showOpenTasksOnlyInTasksView", false);
		mHideWeekend = sharedPrefs.getBoolean("weekView_hideWeekend", false);
		mDefaultFlingDirection = sharedPrefs.getString("default_flingDirection", "horizontal");
		mTodayMarker = readInt("pref_todayMarker", 0);
		mWeekStart = readInt("weekbeginning", Calendar.getInstance().getFirstDayOfWeek() - 1);
		mPreferredWeekView = readInt("weekView_preferredView", 4);
		setTimeFormat(readInt("default_timeFormat", 24));
	}

	/** A number stored as a String preference (list preferences), or the default. */
	private static int readInt(String key, int defValue) {
		try {
			return Integer.valueOf(sharedPrefs.getString(key, String.valueOf(defValue)));
		} catch (RuntimeException e) {
			return defValue;
		}
	}

	/** Decodes the moon and weather icons once, the first time a view is built. */
	private static void initBitmaps(Resources res) {
		if (mIconMap != null)
			return;
		HashMap<Integer, Bitmap> icons = new HashMap<Integer, Bitmap>();
		int size = (int) (24 * density);
		for (int[] entry : WEATHER_ICONS) {
			Bitmap bm = decode(res, entry[0], size);
			if (bm != null)
				for (int i = 1; i < entry.length; i++)
					icons.put(entry[i], bm);
		}
		mIconMap = icons;
		mFullMoon = decode(res, R.drawable.ic_full_moon, (int) (10 * density));
		mNewMoon = decode(res, R.drawable.ic_new_moon, (int) (10 * density));
	}

	private static Bitmap decode(Resources res, int id, int size) {
		try {
			Bitmap bm = BitmapFactory.decodeResource(res, id);
			return bm == null ? null : Bitmap.createScaledBitmap(bm, size, size, true);
		} catch (RuntimeException e) {
			Log.w(TAG, "icon " + id + " not readable");
			return null;
		}
	}

	/**
	 * Sets the 12 or 24 hour formats used for event times.
	 */
	protected static void setTimeFormat(int timeFormat) {
		mDefaultTimeFormat = timeFormat;
		boolean h12 = timeFormat == 12;
		mDateFormatHHMM = new SimpleDateFormat(h12 ? "h:mm a" : "HH:mm");
		mDateFormatEEHHMM = new SimpleDateFormat(h12 ? "EE h:mm a" : "EE HH:mm");
		mDateFormatHMM = new SimpleDateFormat(h12 ? "h:mma" : "H:mm");
		mDateFormatH = new SimpleDateFormat(h12 ? "ha" : "H");
	}

	// ---------------------------------------------------------------------------------------
	// date, service and mode
	// ---------------------------------------------------------------------------------------

	/** The view's date: the live object, which callers may move. */
	public Calendar getDate() {
		return mDate;
	}

	/**
	 * Moves the view to local midnight of the given day and loads its events.
	 * @return the new date in ms
	 */
	public long setDate(Calendar cal) {
		return setDate(cal.getTimeInMillis());
	}

	/**
	 * Moves the view to local midnight of the given instant and loads its events.
	 * @return the new date in ms
	 */
	public long setDate(long msec) {
		mDate.setTimeInMillis(msec);
		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
		readCalendarEvents();
		mRedraw = true;
		return mDate.getTimeInMillis();
	}

	/** Sets the view's date to today's midnight (widgets). */
	public void initializeWidgetDate() {
		mDate = midnight(System.currentTimeMillis());
	}

	/** Switches widget drawing on or off. */
	public void setWidgetMode(boolean widgetMode) {
		mWidgetMode = widgetMode;
	}

	/** The service the view draws from (widgets and other screens set their own). */
	public void setCalendarService(CalendarService service) {
		mCalendarService = service;
	}

	/** The daily forecast drawn with the days. */
	public void setForecast(WeatherForecast forecast) {
		mForecast = forecast;
	}

	/**
	 * The mode the view is shown in: the widget's mode, or the main activity's mViewMode
	 * (1 month, 2 month and day, 3 month and agenda, 4 week columns, 5 week cells, 6 day,
	 * 7 year, 8 agenda, 9 tasks).
	 */
	public int getViewMode() {
		if (!mWidgetMode && context instanceof PersonalCalendarMain)
			return ((PersonalCalendarMain) context).mViewMode;
		return mWidgetViewMode;
	}

	/** Moves the view forward by one day per amount (at least one); subclasses page their own unit. */
	public void increase(int amount) {
		mDate.add(Calendar.DAY_OF_YEAR, amount > 0 ? amount : 1);
		readCalendarEvents();
		mRedraw = true;
	}

	/** Moves the view back by one day per amount (at least one). */
	public void decrease(int amount) {
		mDate.add(Calendar.DAY_OF_YEAR, amount > 0 ? -amount : -1);
		readCalendarEvents();
		mRedraw = true;
	}

	/** Called on a change of screen orientation. */
	public void setOrientation(int orientation) {
		mRedraw = true;
		invalidate();
	}

	/**
	 * First day of the week for the widget: 0 Sunday, 1 Monday, -1 today, -2 the day before.
	 */
	public void setWeekstart(int day) {
		if (day >= 0) {
			mWeekStartWidget = day % 7;
		} else {
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
			mWeekStartWidget = (today + day + 1 + 7) % 7;
		}
		mRedraw = true;
	}

	/** Hook run when the preference for marking the selected day changes. */
	protected void markSelectedDay() {
		mRedraw = true;
		invalidate();
	}

	/** Called with the zoom factor of a pinch; returns whether the view took it. */
	public boolean onScaleChanged(float scaleFactor) {
		return false;
	}

	/** Hook for a horizontal overscroll of the surrounding scroll view. */
	public void onOverScrolledX(boolean backwards) {
	}

	/** Hook for a vertical overscroll of the surrounding scroll view. */
	public void onOverScrolledY(boolean backwards) {
	}

	/**
	 * Title for the given month, or for it and the following month when numMonths is 2, e.g.
	 * "March 2025" or "Mar - Apr 2025".
	 */
	public String getTitle(Calendar cal, int numMonths) {
		if (numMonths < 2)
			return new SimpleDateFormat("MMMM yyyy").format(cal.getTime());
		Calendar next = (Calendar) cal.clone();
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		SimpleDateFormat month = new SimpleDateFormat("MMM");
		SimpleDateFormat monthYear = new SimpleDateFormat("MMM yyyy");
		String first = next.get(Calendar.YEAR) == cal.get(Calendar.YEAR) ? month.format(cal.getTime()) : monthYear.format(cal.getTime());
		return first + " - " + monthYear.format(next.getTime());
	}

	/** The event drawn at the given point (the smallest hit rectangle), or null. */
	public CalendarEvent getCalendarEvent(float x, float y) {
		CalendarEvent found = null;
		float foundArea = Float.MAX_VALUE;
		for (Map.Entry<RectF, CalendarEvent> entry : mEventRectMap.entrySet()) {
			RectF rect = entry.getKey();
			float area = rect.width() * rect.height();
			if (rect.contains(x, y) && area < foundArea) {
				found = entry.getValue();
				foundArea = area;
			}
		}
		return found;
	}

	// ---------------------------------------------------------------------------------------
	// reading and filtering events
	// ---------------------------------------------------------------------------------------

	/** Loads the events this view shows; by default those of its day. */
	protected void readCalendarEvents() {
		Calendar end = (Calendar) mDate.clone();
		end.add(Calendar.DAY_OF_YEAR, 1);
		readCalendarEvents(mDate.getTimeInMillis(), end.getTimeInMillis());
	}

	/** Loads [start, end) into this view's service. */
	protected void readCalendarEvents(long start, long end) {
		if (!mWidgetMode && context instanceof PersonalCalendarMain && PersonalCalendarMain.calendarService != null)
			mCalendarService = PersonalCalendarMain.calendarService;
		readCalendarEvents(start, end, mCalendarService, context);
	}

	/**
	 * In the app, takes up a calendar service the main activity has built anew since the last
	 * drawing, and loads the view's events into it before drawing unless they are loaded (other
	 * views, such as an agenda resuming its range, may have read other days into a new service).
	 * The selected day stays as it was (the year columns move it while they read).
	 */
	@Override
	public void draw(Canvas canvas) {
		if (!mWidgetMode && context instanceof PersonalCalendarMain && PersonalCalendarMain.calendarService != null) {
			mCalendarService = PersonalCalendarMain.calendarService;
			long selected = mDateSelected.getTimeInMillis();
			readCalendarEvents();
			mDateSelected.setTimeInMillis(selected);
		}
		super.draw(canvas);
	}

	/**
	 * Loads the events of [start, end) into the service; its rule window (the search's range) stays
	 * as it is. Nothing is read when the service already holds the range (for the app's service
	 * only while mServiceInitialized is set).
	 */
	public static void readCalendarEvents(long start, long end, CalendarService calendarService, Context context) {
		if (calendarService == null || end <= start)
			return;
		boolean appService = calendarService == PersonalCalendarMain.calendarService;
		if ((!appService || mServiceInitialized) && calendarService.mCalServiceStartDate <= start
				&& end <= calendarService.mCalServiceEndDate)
			return;
		if (calendarService.context == null)
			calendarService.context = context;
		Log.d(TAG, "readCalendarEvents(" + start + ", " + end + ")");
		calendarService.readCalendar(start, end);
		if (appService)
			mServiceInitialized = true;
	}

	/** Whether the event is hidden in this view (calendar, visibility preferences, category filter). */
	protected boolean isFiltered(CalendarEvent calEvent) {
		return isFiltered(calEvent, context, mCalendarService, mWidgetMode);
	}

	/**
	 * Whether the event is hidden: by its calendar, the cancelled/free/imported-contacts
	 * preferences, or the service's category filter.
	 */
	public static boolean isFiltered(CalendarEvent calEvent, Context context, CalendarService calendarService, boolean widgetMode) {
		if (calEvent == null)
			return true;
		if (sharedPrefs == null && context != null)
			loadPreferences(context);
		if (!calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, widgetMode, calendarService))
			return true;
		if (calendarService == null || calendarService.mFilterCategories == null)
			return false;
		String category = calEvent.getCategory();
		if (category == null || category.length() == 0 || calendarService.getCategory(category) == null)
			return !calendarService.mFilterNoCategory;
		return !calendarService.mFilterCategories.contains(category);
	}

	/**
	 * The events of a day that are not filtered, keyed by start time (equal starts are moved
	 * apart by 1 ms). With withRunningEvents the events begun earlier that run through or end on
	 * the day are included; events ending at the day's midnight are not. Finished tasks are left
	 * out.
	 */
	public static TreeMap<Long, CalendarEvent> getEventsForDay(Calendar day, CalendarService calendarService, boolean widgetMode, boolean withRunningEvents) {
		TreeMap<Long, CalendarEvent> items = new TreeMap<Long, CalendarEvent>();
		if (calendarService == null)
			return items;
		try {
			long dayStart = midnight(day.getTimeInMillis()).getTimeInMillis();
			// the views load their days when drawn; the slider may ask for the day before any view was drawn
			readCalendarEvents(dayStart, dayStart + DAY_MILLIS, calendarService, null);
			addDayEvents(items, calendarService.getEventsForDay(day), calendarService, widgetMode, 0);
			if (withRunningEvents) {
				addDayEvents(items, calendarService.getBetweenEventsForDay(day), calendarService, widgetMode, 0);
				addDayEvents(items, calendarService.getEndingEventsForDay(day), calendarService, widgetMode, dayStart);
			}
		} catch (ConcurrentModificationException e) {
			Log.e(TAG, "getEventsForDay: events changed while reading");
		}
		return items;
	}

	/** Adds the unfiltered events of col; timed events ending at or before endAfter are left out. */
	private static void addDayEvents(TreeMap<Long, CalendarEvent> items, Collection<ArrayList<CalendarEvent>> col, CalendarService calendarService, boolean widgetMode, long endAfter) {
		if (col == null)
			return;
		for (ArrayList<CalendarEvent> list : col) {
			for (CalendarEvent calEvent : list) {
				if (items.containsValue(calEvent) || isFiltered(calEvent, null, calendarService, widgetMode))
					continue;
				if (calEvent.isTask && (calEvent.taskIsFinished() || (mShowOpenTasksOnlyInTasksView && calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS)))
					continue;
				if (!calEvent.allDay && calEvent.getdtend() <= endAfter)
					continue;
				long key = calEvent.getdtstart();
				while (items.containsKey(key))
					key++;
				items.put(key, calEvent);
			}
		}
	}

	/**
	 * Rows for EventListViewAdapter, one per event in the order of items: the time (for contact
	 * events the date), title, colours, and the repeat, exception, reminder and guest flags.
	 * @param list the list to fill, or null for a new one
	 */
	public static ArrayList<HashMap<String, String>> fillEventList(Activity activity, TreeMap<Long, CalendarEvent> items, Calendar day, CalendarService calendarService, boolean contactEvents, ArrayList<HashMap<String, String>> list) {
		if (list == null)
			list = new ArrayList<HashMap<String, String>>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE d. MMM");
		for (CalendarEvent calEvent : items.values()) {
			HashMap<String, String> map = new HashMap<String, String>();
			String date;
			if (contactEvents)
				date = dateFormat.format(calEvent.getDateStart().getTime());
			else
				date = getTimeText(activity, calEvent, day);
			int color = calEvent.getDrawingColor(calendarService);
			map.put(EventListViewAdapter.DATE_FIELD, date);
			map.put(EventListViewAdapter.TITLE_FIELD, calEvent.getTitle());
			map.put(EventListViewAdapter.COLOR_FILED, String.valueOf(color));
			map.put(EventListViewAdapter.EVENTCOLOR_FILED, String.valueOf(color));
			map.put(EventListViewAdapter.SHOWASTASK_FILED, String.valueOf(calEvent.isTask));
			map.put(EventListViewAdapter.REPEAT_FIELD, String.valueOf(calEvent.getRuleActivated()));
			map.put(EventListViewAdapter.REPEAT_EXCLUDE_FIELD, String.valueOf(calEvent.isExdate()));
			map.put(EventListViewAdapter.REMINDER_FIELD, String.valueOf(calEvent.hasReminder()));
			map.put(EventListViewAdapter.GUESTS_FIELD, String.valueOf(calEvent.getHasAttendee()));
			list.add(map);
		}
		return list;
	}

	/**
	 * "10:00 - 11:00" on the day, "- 11:00" or "10:00 -" for events crossing midnight, "all day"
	 * for all-day events and events running through the whole day.
	 */
	static String getTimeText(Context context, CalendarEvent calEvent, Calendar day) {
		if (calEvent.allDay)
			return context.getString(R.string.all_day);
		if (calEvent.isTask)
			return calEvent.noDtEnd ? "" : mDateFormatHHMM.format(calEvent.getDateEnd().getTime());
		long dayStart = day.getTimeInMillis();
		long dayEnd = dayStart + DAY_MILLIS;
		String start = calEvent.getdtstart() >= dayStart ? mDateFormatHHMM.format(calEvent.getDateStart().getTime()) : "";
		String end = calEvent.getdtend() <= dayEnd ? mDateFormatHHMM.format(calEvent.getDateEnd().getTime()) : "";
		if (start.length() > 0 && end.length() > 0)
			return start + " - " + end;
		if (start.length() == 0 && end.length() == 0)
			return context.getString(R.string.all_day);
		return start.length() > 0 ? start + " -" : "- " + end;
	}

	// ---------------------------------------------------------------------------------------
	// weather
	// ---------------------------------------------------------------------------------------

	/** The forecast of the given day (midnight), or null when none is loaded for it. */
	protected DayForecast getForecast(Calendar day) {
		if (mForecast == null)
			return null;
		int index = (int) Math.round((day.getTimeInMillis() - mToday.getTimeInMillis()) / (double) DAY_MILLIS);
		if (index < 0 || index >= mForecast.size())
			return null;
		return mForecast.getForecast(index);
	}

	/** The icon for a forecast; rain with more than 70 % clouds has its own icon. */
	protected static Bitmap getWeatherIcon(DayForecast forecast) {
		int weatherId = forecast.weather.currentCondition.getWeatherId();
		if (weatherId == 500 && forecast.weather.clouds.getPerc() > 70)
			weatherId = 5002;
		return mIconMap == null ? null : mIconMap.get(weatherId);
	}

	// ---------------------------------------------------------------------------------------
	// touch
	// ---------------------------------------------------------------------------------------

	/**
	 * Counts taps: a short touch without movement calls performSingleTap, a second one within
	 * the double-tap time performDoubleTap. The gesture detector is fed by the caller.
	 */
	public void performTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mTouchDownX = event.getX();
				mTouchDownY = event.getY();
				mTapCandidate = true;
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - mTouchDownX) > slop || Math.abs(event.getY() - mTouchDownY) > slop)
					mTapCandidate = false;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
				mTapCandidate = false;
				break;
			case MotionEvent.ACTION_UP:
				if (!mTapCandidate || event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
					break;
				if (mClickCount > 0 && event.getDownTime() - mLastTapTime <= ViewConfiguration.getDoubleTapTimeout())
					mClickCount++;
				else
					mClickCount = 1;
				mLastTapTime = event.getEventTime();
				if (mUseSingleTap || mClickCount == 1) {
					performSingleTap();
				} else {
					mClickCount = 0;
					performDoubleTap();
				}
				break;
		}
	}

	/** A single tap; in single-tap mode it acts as a double tap. */
	public void performSingleTap() {
		if (mUseSingleTap)
			performDoubleTap();
	}

	/**
	 * A double tap on a day: opens the selected day, or, in the day view, a new event on it.
	 */
	public void performDoubleTap() {
		if (mWidgetMode || !(context instanceof PersonalCalendarMain))
			return;
		final PersonalCalendarMain main = (PersonalCalendarMain) context;
		if (getViewMode() == 6)
			main.editEvent(null, mDateSelected, -1);
		else
			// after the touch: the view still handles it in the mode it was made for
			post(new Runnable() {
				public void run() {
					main.changeView(6);
				}
			});
	}

	/** A long press; nothing by default. */
	public void performLongClickEvent() {
	}

	// ---------------------------------------------------------------------------------------
	// preferences
	// ---------------------------------------------------------------------------------------

	/** Takes up a changed display preference and redraws. */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key == null)
			return;
		loadPreferences(getContext());
		highContrast = prefs.getBoolean("highTextContrast", false);
		mShowMoonPhase = prefs.getBoolean("pref_showMoonPhase", false);
		if (key.equals("weekbeginning"))
			mWeekStartWidget = mWeekStart;
		if (key.equals("pref_markSelectedDay"))
			markSelectedDay();
		mRedraw = true;
		invalidate();
	}

	// ---------------------------------------------------------------------------------------
	// selection and today (static)
	// ---------------------------------------------------------------------------------------

	/** Sets mToday to the current day's midnight. */
	public static void setToday() {
		mToday = midnight(System.currentTimeMillis());
	}

	/** Today's midnight (a copy). */
	public static Calendar getToday() {
		return (Calendar) mToday.clone();
	}

	/** The selected day: the shared object itself, which callers may change. */
	public static Calendar getSelectedDate() {
		return mDateSelected;
	}

	/** Selects the given instant. */
	public static void setSelectedDate(long millis) {
		mDateSelected.setTimeInMillis(millis);
	}

	/** Selects the midnight of the given day (the go-to-date dialog). */
	public static void gotoDate(Calendar cal) {
		Calendar day = midnight(cal.getTimeInMillis());
		mDateSelected.setTimeInMillis(day.getTimeInMillis());
	}

	/** The event last touched or opened, or null. */
	public static CalendarEvent getSelectedEvent() {
		return selectedEvent;
	}

	/** Clears the selected event. */
	public static void resetSelectedEvent() {
		selectedEvent = null;
	}

	// ---------------------------------------------------------------------------------------
	// opening events (static)
	// ---------------------------------------------------------------------------------------

	/**
	 * Opens an event: a repeating one asks first which occurrences to edit; one that cannot be
	 * edited opens read-only (mode 3).
	 */
	public static void editEvent(CalendarEvent calEvent, Context context, int editMode) {
		if (calEvent == null)
			return;
		if (calEvent.getRuleActivated())
			showEditModeDialog(context, calEvent);
		else
			openEditor(context, calEvent, editMode);
	}

	/**
	 * Asks which occurrences of a repeating event to edit (R.array.edit_event_mode: only this
	 * one (mode 0), this and the following (mode 1), all (mode -1)) and opens the editor with that
	 * edit mode. A contact's yearly date is not opened: a hint says it is edited in the contacts.
	 */
	public static void showEditModeDialog(final Context context, final CalendarEvent calEvent) {
		if (calEvent.isContactEvent()) {
			Toast.makeText(context, R.string.edit_contactEvent, Toast.LENGTH_SHORT).show();
			return;
		}
		final int[] modes = {0, 1, -1};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.edit_event)
				.setItems(R.array.edit_event_mode, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openEditor(context, calEvent, which < modes.length ? modes[which] : -1);
					}
				})
				.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	private static void openEditor(Context context, CalendarEvent calEvent, int editMode) {
		selectedEvent = calEvent;
		int mode = calEvent.isEditable() ? editMode : 3;
		if (context instanceof PersonalCalendarMain)
			((PersonalCalendarMain) context).editEvent(calEvent, mDateSelected, mode);
		else if (context instanceof SearchActivity)
			((SearchActivity) context).editEvent(calEvent, mDateSelected, mode);
		else
			Log.w(TAG, "editEvent: no editor for " + context);
	}
}
