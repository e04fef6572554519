package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import de.meldaza.personalcalendar.model.Attendee;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.model.Reminder;
import de.meldaza.personalcalendar.utils.CalendarListAdapter;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.JSONWeatherParser;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.SpinnerViewAdapter;
import de.meldaza.personalcalendar.utils.WeatherForWidgetTask;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.FastView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.TasksView2;
import de.meldaza.personalcalendar.view.WeekGridView;
import de.meldaza.personalcalendar.view.YearColumnView;
import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Main activity of the calendar. Loads preferences into static fields, sets up the calendar service
 * and views, and keeps those fields in sync through a preference listener; builds, prepares and
 * handles the options menu.
 * <p>
 * mViewMode picks one of the integer modes 1 to 9: month, month with day pane, month with agenda,
 * week of DayViews, week grid, single day, year column, agenda and tasks. The flippers, views and
 * date are static, so they are shared across instances.
 * <p>
 * The edit and delete handlers, the dialogs and the filter checks are static and use the static
 * calendarService and views, so these must be set before a result is handled or they are used.
 */
public class PersonalCalendarMain extends PCalActivity {

	/**
	 * Set from getPackageName() at the start of onCreate; being static, it can be read without a
	 * Context.
	 */
	public static String PACKAGE_NAME;
	/**
	 * Back-key policy read from default_backMode: "start" sends back straight to mDefaultView, any
	 * other value (default "last") walks back through mViewStack.
	 */
	public static String mBackMode;
	/**
	 * When true, a back press with nowhere left to go shows the exit dialog; the preference
	 * listener reloads it and the dialog's neutral button stores false.
	 */
	public static boolean mConfirmExit;
	/**
	 * Mirrors default_showContactBirthdays; the preference listener compares the new value with
	 * this one, so contact events are added or removed only on a real change.
	 */
	public static boolean mShowContactBirthyDays = false;
	/**
	 * Shared date that seeds the go-to-date picker and is saved in the instance state; initDate
	 * resets it to local midnight, and a day picked in the dialog is written into it.
	 */
	public static Calendar date = Calendar.getInstance();


	/**
	 * The mode initViews settled on at startup; back navigation, the today item in tasks mode and
	 * the task-calendar item return to it, and in "last" back mode reaching it through changeView
	 * empties mViewStack.
	 */
	private static int mDefaultView;
	/**
	 * From widget_startBehaviour (default true): when set, the view named by the widget's
	 * calendarView extra replaces the preferred start view.
	 */
	public static boolean mStartWithWidgetView;


	/**
	 * Static so that the static edit, delete and dialog helpers and PCReceiver can reach it;
	 * onCreate replaces it, and onResume rebuilds it when it is null on the paths shown there.
	 */
	public static CalendarService calendarService;

	/**
	 * Request codes for started activities. onActivityResult switches on the literals 1, 3 and 4,
	 * which equal CALENDAREVENT_EDIT, CALENDAREVENT_SEARCH and PREFERENCES_EDIT; a result code of
	 * 2 from the editor is treated as a delete, and 5 from settings as a full reload.
	 */
	public static final int CALENDAREVENT_EDIT = 1;
	public static final int CALENDAREVENT_DELETE = 2;
	public static final int CALENDAREVENT_SEARCH = 3;
	public static final int PREFERENCES_EDIT = 4;
	public static final int PREFERENCES_INIT_RELOAD = 5;
	/**
	 * Broadcast actions; the midnight alarm sends MIDNIGHT_PASSED, and PCReceiver compares against
	 * the same literal strings rather than these constants.
	 */
	public static final String MIDNIGHT_PASSED = "de.meldaza.personalcalendar.MIDNIGHT_PASSED";
	public static final String REMIND_BIRTHDAY = "de.meldaza.personalcalendar.REMIND_BIRTHDAY";
	public static final String REMIND_EVENT = "de.meldaza.personalcalendar.REMIND_EVENT";
	/**
	 * Menu group numbers as onCreateOptionsMenu uses them through literals: 0 holds search and
	 * today, 1 the main entries, 2 the agenda set and 3 the task set.
	 */
	public static final int ID_MAIN_MENU = 1;
	public static final int ID_AGENDA_MENU = 2;
	public static final int ID_TASK_MENU = 3;
	public static final int ID_BASE_MENU = 0;
	/**
	 * Id passed as the literal 10 to showDialog, onCreateDialog and onPrepareDialog for the
	 * go-to-date picker.
	 */
	private static final int GOTO_DATE_DIALOG_ID = 10;
	/**
	 * Application context set in onCreate; the static helpers and PCReceiver use it for toasts and
	 * reloads without holding the activity.
	 */
	public static Context mContext;
	/**
	 * True between onPause and onResume; while set, PCReceiver only records mReloadRequested
	 * instead of reloading, and onResume performs the reload.
	 */
	public static boolean mPaused;

	/**
	 * clone of copied event
	 */
	public static CalendarEvent mEventCopy = null;
	/**
	 * Set when the doubled-contact-events filter changes; on return from settings it makes
	 * onActivityResult show one please-wait toast and is then cleared.
	 */
	public static boolean mReloadPrefChanged;

	/**
	 * The code uses children 0 and 1 of each flipper as two pages: the hidden one is given the
	 * next date before a swipe shows it.
	 */
	private static ViewFlipper viewFlipperMonth;
	private static ViewFlipper viewFlipperWeek;
	private static ViewFlipper viewFlipperDay;
	private static ViewFlipper viewFlipperWeekCells;
	private static ViewFlipper viewFlipperYearColumn;
	/** whether the year column hint is still to be shown **/
	private static boolean mShowHintYearColumn = true;
	/**
	 * Title text view from the main layout; below API 11 setTitleText writes into it, and for API
	 * 11 to 13 it is hidden because the action bar spinner carries the title.
	 */
	private static TextView mTitleTextView;
	/**
	 * Sliding panel found in initViews; the static update, close and open-check helpers all guard
	 * against it being null.
	 */
	private static FastView slider;
	/**
	 * Flipper of the current mode, set by initViews and changeView; agenda and tasks set it to
	 * null, and the swipe and touch code dereferences it, so it must point at a flipper whenever a
	 * swipe arrives.
	 */
	private static ViewFlipper viewFlipper;
	/**
	 * Adapter behind the action bar spinner, rebuilt by setupActionBar; setTitleText2 sends the
	 * title through it, so it must exist before any title is set on API 11 and later.
	 */
	private static SpinnerViewAdapter mSpinnerAdapter;
	private static AgendaView2 agendaView;
	private static TasksView2 tasksView;
	private static LinearLayout singleDayView;
	/**
	 * Maps a spinner position to a view mode: each entry is the index of a menu value in
	 * R.array.views_values plus one, so that array's order must follow the mode numbers 1 to 9.
	 */
	public static ArrayList<Integer> viewIds = new ArrayList<Integer>();

	// contains the menu entries
	public static HashSet<String> mMenuEntries;
	/**
	 * Current view mode, 1 to 9 as listed on the class; the instance state saves it under
	 * mv_viewMode.
	 */
	public int mViewMode;

	/**
	 * Created in onCreate but registered only when settings are opened and when they return, so
	 * preference changes made before that do not reach it.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener;

	/**
	 * Raw forecast text written by whichever JSONForecastWeatherTask finishes last; fillIntent
	 * hands it to the editor as the weatherForecast extra.
	 */
	private static String mWeatherForecastData;
	/**
	 * Parsed daily forecast, first from the saved data in updateWeather and then replaced by the
	 * daily background task when that one succeeds.
	 */
	public static WeatherForecast mDailyForecastWeather;
	public static WeatherForecast mForecastWeather;
	/**
	 * Default event length in minutes, parsed from an "H:MM" preference; fillIntentForEmptyEvent1
	 * adds it to the start to form the default end.
	 */
	public static int mDefaultDuration;
	/**
	 * Private directory named "log", created with getDir in onCreate.
	 */
	public static File DATA_DIR;
	public static boolean mHintCalendarColorShown = false;
	public static boolean mHintEventColorShown = false;


	/** stack of shown views */
	private ArrayList<Integer> mViewStack;
	/**
	 * Main-thread handler for the delayed receiver registration, slider auto-close, licence check
	 * and weather refresh; onResume recreates it if null.
	 */
	public Handler mHandler;
	/**
	 * True between onStart and onStop.
	 */
	public static boolean mActive = false;
	/** default reminder time */
	private static int mDefaultReminderTime = -1;
	/**
	 * Main colour from pref_mainColor, defaulting to rgb(0, 105, 130); the preference listener
	 * refreshes it and redraws.
	 */
	public static int mMainColor;
	/** indicates that the reload thread should be stopped */
	public static boolean stopReloadThread = false;
	/**
	 * Set by PCReceiver when a reload-worthy broadcast arrives while paused; onResume then reloads
	 * or rebuilds calendarService and clears it.
	 */
	private static boolean mReloadRequested = false;
	private static final String TAG = PersonalCalendarMain.class.getSimpleName();
	/**
	 * True whenever the start intent carried a calendarView extra, even if that extra was not used
	 * to choose the view.
	 */
	protected boolean mIsIntentFromWidget;
	/**
	 * Raw current weather data passed to the editor as the weather extra; only JSONWeatherTask
	 * writes it.
	 */
	private static String mWeatherData;

	private View.OnLongClickListener longClickListener;
	private View.OnTouchListener touchListener;
	private RelativeLayout mCanvasContainer;
	/** stores whether the split monthview and dayview is in split or combi mode */
	private boolean combiSplitted = false;
	/**
	 * Receiver created by the delayed runnable; it stays null until that runnable first runs,
	 * which is why onPause checks it.
	 */
	private PCReceiver mBroadcastReceiver = null;
	/**
	 * Pending registration runnable; it is removed on pause and before each new one is posted, so
	 * at most one is waiting.
	 */
	private Runnable mRegisterReceiverRunnable = null;

    /**
     * Default shared preferences, loaded near the top of onCreate; onCreate's later steps and
     * helpers such as updateWeather read it directly, so onCreate must have run first.
     */
    public static SharedPreferences sharedPrefs;
    /**
     * From pref_encryptEvents; passed as the encrypted extra for new events.
     */
    private boolean mEncryptEvents = false;


    /**
     * Day view layout preferences; onCreate applies them once to both DayView pages and the
     * preference listener reapplies each one on change.
     */
    private boolean mDVMonthViewAtBottom = false;
    private boolean mDVShowWeekRow = true;
    private boolean mDVShowDateColumn = true;


    /**
     * Multi-window manager created only when the device brand check and the library's support
     * check both pass.
     */
    private SMultiWindowManager mMWM;
    /**
     * Set by the startActivity overrides and cleared in onStart, so onStop can tell leaving the
     * app from opening one of this app's screens.
     */
    private boolean mOwnActivityCalled = false;
    /**
     * True only after setupCustomActionBar has run; it decides whether menu items may sit in the
     * action bar and how changeView selects the spinner entry.
     */
    private boolean mCustomActionBar = false;
    /**
     * Menu kept from onCreateOptionsMenu so changeView can add or remove the month drawing-mode
     * item as the mode changes.
     */
    private Menu mOptionsMenu;

    private int mResult = 0;

    /**
     * Gates the menu, changeView and back handling; the delayed runnable in onCreateOptionsMenu
     * sets it false, and it travels through the instance state as lv.
     */
    protected boolean licenceValid = true;


    /**
     * Date picker callback for the go-to-date dialog: it updates both a copy and the shared date,
     * then redraws the current mode at that day.
     */
    private DatePickerDialog.OnDateSetListener mGotoDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // jump to the selected day
            Calendar cal = (Calendar) PersonalCalendarMain.date.clone();
            cal.set(year, monthOfYear, dayOfMonth);
            // Writing the chosen day into date as well makes onPrepareDialog open the picker on it
            // the next time.
            PersonalCalendarMain.date.set(year, monthOfYear, dayOfMonth);
            showDate(cal, mViewMode);
        }
    };

	/**
	 * Startup: derives settings and the menu-entry set from preferences, builds the calendar
	 * service, lays out the start view and its listeners, then handles the wizard or hint, the
	 * start intent, weather, slider and version bookkeeping. initViews must come after
	 * setContentView and before initListeners, because the listeners are attached to the views it
	 * caches.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = getPackageName();
		DATA_DIR = getDir("log", MODE_PRIVATE);
		mContext = getApplicationContext();
		mHandler = new Handler();

		// Default view list used when no stored menu-entry set exists; month-with-agenda is
		// offered only from API 14.
		mMenuEntries = new HashSet<String>();
		mMenuEntries.add("MonthView");
		mMenuEntries.add("CombiView");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mMenuEntries.add("MonthAgendaView");
		}
		mMenuEntries.add("WeekView");
		mMenuEntries.add("WeekCellsView");
		mMenuEntries.add("DayView");
		mMenuEntries.add("YearColumnView");
		mMenuEntries.add("AgendaView");
		mMenuEntries.add("TasksView");
		// Provisional mode mapping 1 to n, one number per default entry (1 to 8 below API 14, 1 to
		// 9 from it); on API 11 and later setupActionBar rebuilds it from the stored entries.
		for (int i = 0; i < mMenuEntries.size(); i++)
			viewIds.add(i + 1);

		// Fallback used when no preferences are available; the parsed preference replaces it
		// below.
		mDefaultDuration = 60;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPrefs != null) {
			mMainColor = sharedPrefs.getInt("pref_mainColor",
					Color.rgb(0, 105, 130));
			mShowContactBirthyDays = sharedPrefs.getBoolean(
					"default_showContactBirthdays", false);
			mShowHintYearColumn = sharedPrefs.getBoolean("hint_yearColumn",
					true);
			mEncryptEvents = sharedPrefs.getBoolean("pref_encryptEvents", false);

			String str = sharedPrefs.getString("pref_defaultDuration", "1:00");
			try {
				// Parses "H:MM" into minutes from the parts before and after the colon, e.g.
				// "1:30" gives 1 * 60 + 30 = 90 and the default "1:00" gives 60; a non-numeric
				// part falls back to 60.
				mDefaultDuration = Integer.valueOf(str.substring(0,
						str.indexOf(":")))
						* 60
						+ Integer.valueOf(str.substring(str.indexOf(":") + 1));
			} catch (NumberFormatException e) {
				mDefaultDuration = 60;
			}

			try {
				// The reminder preference is stored as a string; -1, also used when parsing fails,
				// means new events get no default reminder.
				mDefaultReminderTime = Integer.valueOf(sharedPrefs.getString(
						"pref_standardReminder", "-1"));
			} catch (Exception e) {
				mDefaultReminderTime = -1;
			}

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
					// getStringSet needs API 11. The stored set replaces the defaults; if reading
					// or casting it fails the exception is dropped and the defaults stay. When the
					// stored lastVersion is non-zero and at most 139, the month-agenda entry is
					// added on API 14 and later.
					mMenuEntries = (HashSet<String>) sharedPrefs.getStringSet(
							"default_menuEntries", mMenuEntries);
					int lastVersion = sharedPrefs.getInt("lastVersion", 0);
					if (android.os.Build.VERSION.SDK_INT >= 14
							&& lastVersion != 0 && lastVersion <= 139)
						mMenuEntries.add("MonthAgendaView");
				} catch (Exception e) {
				}
			}

			mDVShowWeekRow = sharedPrefs.getBoolean("dayView_showWeekRow",
					true);
			mDVMonthViewAtBottom = sharedPrefs.getBoolean(
					"dayView_monthViewAtBottom", false);
			mDVShowDateColumn = sharedPrefs.getBoolean(
					"dayView_showDateColumn", true);
		}

		// Starts a fresh error log, then records the device's brand, model and firmware details
		// from Build.
		Log.resetErrorLog();
		Log.d(TAG, "v1.49.3");
		Log.d(TAG, "-------------------------------------------");
		Log.d(TAG, "Device\n");
		Log.d(TAG, "Brand: " + Build.BRAND);
		Log.d(TAG, "Device: " + Build.DEVICE);
		Log.d(TAG, "Model: " + Build.MODEL);
		Log.d(TAG, "Id: " + Build.ID);
		Log.d(TAG, "Product: " + Build.PRODUCT);
		Log.d(TAG, "------------------------------------");
		Log.d(TAG, "Firmware\n");
		Log.d(TAG, "SDK: " + Build.VERSION.SDK);
		Log.d(TAG, "Release: " + Build.VERSION.RELEASE);
		Log.d(TAG, "Incremental: " + Build.VERSION.INCREMENTAL);
		Log.d(TAG, "------------------------------------");
		Log.d(TAG, "! Starting...");
		if (savedInstanceState != null)
			Log.d(TAG, "savedInstantState=" + savedInstanceState.toString());

		// create color profile for this app
		new ColorProfile(getApplicationContext());
		// Resets the shared date to today's local midnight before the service and the views read
		// it.
		initDate();

		mViewStack = new ArrayList<Integer>();

		// initialize calendarService
		CalendarView.mServiceInitialized = false;
		// The ready flag was cleared just before, so views do not treat a previous static service
		// as initialised; the new service is emptied and then initialised with this activity.
		calendarService = new CalendarService();
		calendarService.clear();
		calendarService.initialize(this);
		Log.d(TAG, "calendar service initialized");

		// set default view
		String defaultView = sharedPrefs.getString("default_view", "MonthView");
		// The widget extra overrides default_view only when widget_startBehaviour is on;
		// mIsIntentFromWidget is set whenever the extra is present.
		mStartWithWidgetView = sharedPrefs
				.getBoolean("widget_startBehaviour", true);
		String str = getIntent().getStringExtra("calendarView");
		mIsIntentFromWidget = false;
		if (str != null) {
			if (mStartWithWidgetView) {
				defaultView = str;
				Log.d(TAG, "started from widget (View=" + str + ")");
			}
			mIsIntentFromWidget = true;
		}
		mConfirmExit = sharedPrefs.getBoolean("confirm_exit", true);
		mBackMode = sharedPrefs.getString("default_backMode", "last");
		boolean firstStart = sharedPrefs.getBoolean("firstStart", true);

		// Numeric mode used only to preselect the action bar spinner; an unknown name keeps 1.
		// initViews sets the actual mode, and for CombiView and MonthAgendaView it starts from
		// mode 1 and calls onDoubleTap.
		int viewMode = 1;
		if (defaultView.equals("MonthView"))
			viewMode = 1;
		else if (defaultView.equals("WeekView"))
			viewMode = 4;
		else if (defaultView.equals("WeekCellsView"))
			viewMode = 5;
		else if (defaultView.equals("DayView"))
			viewMode = 6;
		else if (defaultView.equals("CombiView"))
			viewMode = 2;
		else if (defaultView.equals("MonthAgendaView"))
			viewMode = 3;
		else if (defaultView.equals("AgendaView"))
			viewMode = 8;
		else if (defaultView.equals("TasksView"))
			viewMode = 9;
		else if (defaultView.equals("YearColumnView"))
			viewMode = 7;

		// initialize views
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// don't display title bar on android versions < 3.0
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The platform only accepts requestWindowFeature before setContentView, hence this
			// order.
			setContentView(R.layout.main);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		} else {
			setContentView(R.layout.main);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView);
			// initialize action bar for android version >= 3.0
			if (android.os.Build.VERSION.SDK_INT < 14)
				mTitleTextView.setVisibility(View.GONE);
			// Builds the spinner from the stored menu entries with viewMode preselected; initViews
			// afterwards sets mViewMode from the default view name.
			setupActionBar(viewMode);
		}

		initViews(defaultView);
		// Taken after initViews, so it is the mode the layout was actually put into rather than
		// the spinner preselection.
		mDefaultView = mViewMode;
		Log.d(TAG, "default view set to " + defaultView);

		// initialize listeners for input events
		initListeners();

		// Both day-view pages receive the same settings, so a swipe that brings in the hidden page
		// shows the same layout.
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.dayViewFlipper);
		DayView view1;
		DayView view2;

		if (mDVMonthViewAtBottom == true) {
			view1 = (DayView) vf.getChildAt(0).findViewWithTag("DayView");
			view2 = (DayView) vf.getChildAt(1).findViewWithTag("DayView");

			view1.setMonthViewPosition(mDVMonthViewAtBottom);
			view2.setMonthViewPosition(mDVMonthViewAtBottom);
		}

		if (mDVShowWeekRow == false) {
			view1 = (DayView) vf.getChildAt(0).findViewWithTag("DayView");
			view2 = (DayView) vf.getChildAt(1).findViewWithTag("DayView");

			view1.getMonthView().setVisibility(View.GONE);
			view2.getMonthView().setVisibility(View.GONE);
		}

		if (mDVShowDateColumn == false) {
			vf = (ViewFlipper) findViewById(R.id.dayViewFlipper);
			View vc1 = vf.getChildAt(0).findViewWithTag("DateViewColumn");
			View vc2 = vf.getChildAt(1).findViewWithTag("DateViewColumn");

			vc1.setVisibility(View.GONE);
			vc2.setVisibility(View.GONE);
		}

		// Any exception from the multi-window check or the listener registration is dropped, so
		// startup continues without it.
		try {
			if (Build.BRAND.equalsIgnoreCase("samsung")
					&& SMultiWindowManager.isMultiWindowSupport(this)) {
				mMWM = new SMultiWindowManager(this);
				View mSplitedScreen = (View) findViewById(R.id.rootView);
				OnGlobalLayoutListener ogll = new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						switch (mViewMode) {
						default:
							break;
						}
					}

				};
				mSplitedScreen.getViewTreeObserver()
						.addOnGlobalLayoutListener(ogll);

			}
		} catch (Exception e) {
		}

		// open setup wizard 1
		if (firstStart) {
			// setupWizard1 writes firstStart false and widgetChangesShown true, so later starts
			// skip both the wizard and the widget hint.
			Log.d(TAG, "run setup wizard");
			setupWizard1(this);
		} // open widget hint
		else if (!sharedPrefs.getBoolean("widgetChangesShown", false)) {
			// The flag is committed before the hint is shown, so the hint appears once even if
			// showing it fails.
			Editor editor = CalendarView.sharedPrefs.edit();
			editor.putBoolean("widgetChangesShown", true);
			editor.commit();
			showHint(
					this,
					null,
					getResources().getString(
							R.string.widgetChanges), null);
		}

		// read tasks
		calendarService.readTasks(this);

		// initialize OnSharedPreferenceChangeListener
		mPreferencesListener = new OnSharedPreferenceChangeListener() {
			// Each branch re-reads the changed key from the static sharedPrefs rather than from
			// prefs and applies it to the service, a static field or the views; keys without a
			// branch are ignored.
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String paramString) {
				if (paramString.compareTo("default_calendar") == 0)
					// default calendar has changed
					calendarService.setDefaultCalendar(sharedPrefs.getString(
							"default_calendar", null));
				else if (paramString.compareTo("default_tasksCalendar") == 0)
					// default tasks calendar has changed
					calendarService
							.setDefaultTasksCalendar(sharedPrefs.getString(
									"default_tasksCalendar", null));
				else if (paramString.compareTo("confirm_exit") == 0)
					// exit confirmation state has changed
					mConfirmExit = sharedPrefs.getBoolean("confirm_exit", true);
				else if (paramString
						.compareTo("default_showContactBirthdays") == 0) {
					// visibility of contact event calendar has changed
					boolean b = sharedPrefs.getBoolean(
							"default_showContactBirthdays", false);
					// Contact events are added or removed only when the stored value differs from
					// the one in effect.
					if (b != mShowContactBirthyDays) {
						mShowContactBirthyDays = b;
						// When switched on, contact events are read through the contacts calendar
						// reference and each is passed to assignRule; when switched off,
						// removeContactEvents drops them.
						if (b == true) {
							// add contact events
							ArrayList<CalendarEvent> eventsList = calendarService
									.readContactsEvents(
											calendarService
													.getContactsCalendarReference(),
											1, 12);

							Iterator<CalendarEvent> iter = eventsList
									.iterator();
							while (iter.hasNext()) {
								CalendarEvent calEvent = iter
										.next();
								calendarService.assignRule(calEvent, false,
										true);
							}
						} else
							// remove contact events
							calendarService.removeContactEvents();
					}
				} else if (paramString.compareTo("pref_useContactsEventColor") == 0) {
					// use single calendar color for contact events
					calendarService.mUseContactEventsColor = sharedPrefs
							.getBoolean("pref_useContactsEventColor", false);
					// Colour changes need only a redraw of the current mode; the event data stays
					// as it is.
					invalidateView();
				} else if (paramString.compareTo("pref_contactsEventColor") == 0) {
					// color used for contact events has changed
					calendarService.mContactsEventColor = sharedPrefs.getInt(
							"pref_contactsEventColor", 0xff888888);
					invalidateView();
				} else if (paramString.compareTo("pref_mainColor") == 0) {
					// main color of calendar has changed
					mMainColor = sharedPrefs.getInt("pref_mainColor",
							Color.rgb(0, 105, 130));
					invalidateView();
				} else if (paramString
						.compareTo("pref_filterDoubledContactEvents") == 0) {
					// filter doubled events parameter has changed
					CalendarService.mFilterDoubledEvents = sharedPrefs
							.getBoolean("pref_filterDoubledContactEvents",
									false);
					// The filter affects which events are read, so a full reload follows, and the
					// flag makes the return from settings show a please-wait toast.
					mReloadPrefChanged = true;
					calendarService.reloadEvents(mContext);
				} else if (paramString.compareTo("pref_defaultDuration") == 0) {
					// Same "H:MM" parsing as in onCreate, e.g. "0:45" gives 45 minutes.
					String str = sharedPrefs.getString("pref_defaultDuration",
							"1:00");
					mDefaultDuration = Integer.valueOf(str.substring(0,
							str.indexOf(":")))
							* 60
							+ Integer.valueOf(str.substring(str.indexOf(":") + 1));
				} else if (paramString.compareTo("default_menuEntries") == 0) {
					mMenuEntries = (HashSet<String>) sharedPrefs.getStringSet(
							"default_menuEntries", mMenuEntries);
					// The stack is emptied because it may hold modes the new entry set no longer
					// offers, then the spinner is rebuilt around the current mode.
					mViewStack.clear();
					setupActionBar(mViewMode);
				} else if (paramString.compareTo("pref_standardReminder") == 0) {
					mDefaultReminderTime = Integer.valueOf(sharedPrefs
							.getString("pref_standardReminder", "-1"));
				} else if (paramString.compareTo("pref_hideDoubleInvitations") == 0) {
					CalendarService.mHideDoubleInvitations = sharedPrefs
							.getBoolean("pref_hideDoubleInvitations", false);
					invalidateView(mViewMode);
				} else if (paramString.compareTo("pref_encryptEvents") == 0) {
					mEncryptEvents = sharedPrefs.getBoolean(
							"pref_encryptEvents", false);
				} else if (paramString.compareTo("dayView_monthViewAtBottom") == 0) {
					mDVMonthViewAtBottom = sharedPrefs.getBoolean(
							"dayView_monthViewAtBottom", false);

					// The day flipper's two pages are both updated, so either can be flipped in
					// with the new month-strip position.
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.dayViewFlipper);
					DayView view1;
					DayView view2;

					view1 = (DayView) vf.getChildAt(0).findViewWithTag(
							"DayView");
					view2 = (DayView) vf.getChildAt(1).findViewWithTag(
							"DayView");

					view1.setMonthViewPosition(mDVMonthViewAtBottom);
					view2.setMonthViewPosition(mDVMonthViewAtBottom);
				} else if (paramString.compareTo("dayView_showWeekRow") == 0) {
					mDVShowWeekRow = sharedPrefs.getBoolean(
							"dayView_showWeekRow", true);

					ViewFlipper vf = (ViewFlipper) findViewById(R.id.dayViewFlipper);
					DayView view1;
					DayView view2;

					view1 = (DayView) vf.getChildAt(0).findViewWithTag(
							"DayView");
					view2 = (DayView) vf.getChildAt(1).findViewWithTag(
							"DayView");

					// Week-row visibility follows the preference on both pages, so a later swipe
					// does not bring back the old state.
					if (mDVShowWeekRow == false) {

						view1.getMonthView().setVisibility(View.GONE);
						view2.getMonthView().setVisibility(View.GONE);
					} else {
						view1.getMonthView().setVisibility(View.VISIBLE);
						view2.getMonthView().setVisibility(View.VISIBLE);
					}
				} else if (paramString.compareTo("dayView_showDateColumn") == 0) {

					mDVShowDateColumn = sharedPrefs.getBoolean(
							"dayView_showDateColumn", true);
					ViewFlipper vf = (ViewFlipper) findViewById(R.id.dayViewFlipper);
					View vc1 = vf.getChildAt(0).findViewWithTag(
							"DateViewColumn");
					View vc2 = vf.getChildAt(1).findViewWithTag(
							"DateViewColumn");

					if (mDVShowDateColumn == false) {
						vc1.setVisibility(View.GONE);
						vc2.setVisibility(View.GONE);
					} else {
						vc1.setVisibility(View.VISIBLE);
						vc2.setVisibility(View.VISIBLE);
					}
				} else if (paramString.compareTo("default_remindContactEvents") == 0) {
					// Re-evaluates contact reminders with midnight false; that method returns
					// early if the preference is now off.
					checkNextContactEvents(PersonalCalendarMain.this, false);
				} else if (paramString.compareTo("default_remindEvents") == 0) {
					// Event reminders are prepared only when the preference was turned on; turning
					// it off triggers nothing here.
					if (sharedPrefs.getBoolean("default_remindEvents", false))
						checkEventReminders(PersonalCalendarMain.this);
				}
			}
		};

		// IntentProcessor gets the start intent first; the local processStartIntent runs only when
		// it returns false.
		if (!IntentProcessor.processStartIntent(this, getIntent()))
			processStartIntent(getIntent());
		// Shows forecasts from saved data at once and starts a refresh, if weather display is
		// enabled.
		updateWeather();

		// A short toast tells the user at startup that a calendar filter is active.
		if (calendarService.isCalendarFilterActive()) {
			Toast.makeText(this, R.string.calendar_filter_active,
					Toast.LENGTH_SHORT).show();
		}

		Log.d(TAG, "! main initialization completed");
		Log.d("", "-------------------------------------------");

		// updateSlider returns false when the slider or the service is missing, so the
		// open-on-start preference applies only when the panel could be filled.
		if (updateSlider(this)) {
			if (sharedPrefs.getBoolean("fastView_openOnStart", false)) {
				final boolean autoClose = sharedPrefs.getBoolean(
						"fastView_autoClose", true);
				slider.animateOpen();
				// The close after 5000 ms is skipped when the panel is already closed or its mUsed
				// flag is set.
				if (autoClose && mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (slider.isOpened() && !slider.mUsed)
								slider.animateClose();
						}
					}, 5000);
				}
			}
		}
		
		
		// Version bookkeeping: a first start records the installed versionCode as lastVersion, and
		// as firstVersion if none is stored. Later, an increase in versionCode is stored and the
		// changelog shown, unless the stored lastVersion is one of the two listed values; e.g.
		// stored 140 and installed 141 stores 141 and shows the changes. A NameNotFoundException
		// leaves everything unchanged.
		try {
			int actVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			int lastVersion = sharedPrefs.getInt("lastVersion", 0);
			int firstVersion = sharedPrefs.getInt("firstVersion", 0);

			
			if (firstStart) {
				Editor editor = sharedPrefs.edit();
				editor.putInt("lastVersion", actVersion);
				if (firstVersion == 0)
					editor.putInt("firstVersion", actVersion);
				editor.commit();
			}

			else if (actVersion > lastVersion && lastVersion != 113
					&& lastVersion != 135) {
				// The new versionCode is stored before the changelog opens, so it is shown once
				// per increase.
				Editor editor = sharedPrefs.edit();
				editor.putInt("lastVersion", actVersion);
				editor.commit();
				showChanges();
			}
		} catch (NameNotFoundException e) {
		}
	}

	/**
	 * Marks the activity paused for PCReceiver, cancels a registration still waiting from onResume
	 * and unregisters the receiver; unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is not registered, which is caught.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPaused = true;

		Log.d(TAG, "onPause() called");

		if (mHandler != null)
			mHandler.removeCallbacks(mRegisterReceiverRunnable);

		if (mBroadcastReceiver != null) {
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

	/**
	 * On API 11 and later the title goes into the spinner adapter with an immediate update; older
	 * versions write it into the title text view when that exists.
	 */
	public void setTitleText(String title) {
		if (Build.VERSION.SDK_INT >= 11)
			setTitleText2(title, true);
		else
		{
			if (mTitleTextView != null)
				mTitleTextView.setText(title);
		}
	}

	/**
	 * Resuming reloads or recreates the service below API 11, schedules the receiver registration
	 * and tasks sync 20 seconds later, refreshes today, re-arms the midnight alarm and runs any
	 * reload PCReceiver deferred while paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG, "onResume() called");
	
		mPaused = false;
		
		//Vor API 11: Termine hier neu laden bzw. CalendarService anlegen
		if (Build.VERSION.SDK_INT < 11) {
			// Below API 11 an existing service reloads its events, and a missing one is recreated
			// the same way onCreate does it.
			if (calendarService != null) {
				calendarService.reloadEvents(mContext);
			}
			else {
				if (calendarService == null) {
					CalendarView.mServiceInitialized = false;
					calendarService = new CalendarService();
					calendarService.clear();
					calendarService.initialize(this);
				}
			}
		}
		
		if (mHandler == null)
			mHandler = new Handler();
		
		/*
		 * Receiver nach 20 Sekunden anlegen
		 */
		
		mHandler.removeCallbacks(mRegisterReceiverRunnable);
		// The runnable is rebuilt on each resume and holds a fresh PCReceiver, which setContext
		// links to this activity.
		mRegisterReceiverRunnable = new Runnable() {
			@Override
			public void run() {
				mBroadcastReceiver = new PCReceiver();	
				mBroadcastReceiver.setContext(PersonalCalendarMain.this);
				// First filter: time, date and time-zone changes, the midnight action and the
				// provider-changed action without data.
				IntentFilter filter = new IntentFilter(); 
				filter.addAction(Intent.ACTION_TIME_CHANGED); 
				filter.addAction(Intent.ACTION_DATE_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				filter.addAction("de.meldaza.personalcalendar.MIDNIGHT_PASSED");		
				filter.addAction("android.intent.action.PROVIDER_CHANGED");
				
				
				// A finishing activity registers nothing and starts no sync; onPause then finds an
				// unregistered receiver, and the unregister exception is caught.
				if (!isFinishing()) {
					PersonalCalendarMain.this.registerReceiver(mBroadcastReceiver, filter);
					// the calendar provider's broadcast carries its URI: only a filter with that data matches it
					IntentFilter providerFilter = new IntentFilter(Intent.ACTION_PROVIDER_CHANGED);
					// The same receiver object is registered a second time with this data filter;
					// the single unregisterReceiver in onPause removes both registrations.
					providerFilter.addDataScheme("content");
					providerFilter.addDataAuthority("com.android.calendar", null);
					PersonalCalendarMain.this.registerReceiver(mBroadcastReceiver, providerFilter);
									
					Intent launchIntent;
					launchIntent = new Intent();
					// Explicit service intent, with an action, a target package and an action
					// extra of "sync", asking the separate tasks app to synchronise.
					launchIntent.setAction("de.meldaza.personaltasks.service.SYNC").setPackage("de.meldaza.personaltasks");
					launchIntent.putExtra("action", "sync");
					PersonalCalendarMain.this.startService(launchIntent);					
				}
			}
		};
		// Registration waits 20000 ms after each resume; broadcasts sent in that window do not
		// reach this activity's receiver.
		mHandler.postDelayed(mRegisterReceiverRunnable, 20000);
			
		// Recomputes today in case the date passed while the activity was in the background.
		CalendarView.setToday();
		
	    
	    // Re-arms the daily midnight alarm on every resume; see startMidnightBroadcastIntent for
	    // why repeated calls keep a single alarm.
	    startMidnightBroadcastIntent(this);
	    
	    
		// A reload requested while paused runs here; a missing service is rebuilt instead of
		// reloaded, and the flag is cleared either way.
		if (mReloadRequested) {
			//CalendarService neu aufbauen
			if (calendarService == null) {
				CalendarView.mServiceInitialized = false;
				calendarService = new CalendarService();
				calendarService.clear();
				calendarService.initialize(this);
			}
			else {
				calendarService.reloadEvents(this);
			}
			
			mReloadRequested = false;
			
		}
		Log.d(TAG, "onResume() finished");

	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart() called");
		super.onStart();
		mActive = true;
		mOwnActivityCalled = false;
	
		
	}

	/**
	 * Sends the EVENT_MODIFIED broadcast once per batch of changes, and only when the user leaves
	 * to something other than a screen this activity started.
	 */
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop() called");
		mActive = false;
		if (!mOwnActivityCalled && calendarService.mBroadCastEventChange) {
			calendarService.mBroadCastEventChange = false;
			Intent i = new Intent("de.meldaza.personalcalendar.EVENT_MODIFIED");
			sendBroadcast(i);	
		}
		super.onStop();	
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy() entered");
		// Unlike onStop, destruction broadcasts pending changes whatever mOwnActivityCalled holds,
		// then clears the flag.
		if (calendarService.mBroadCastEventChange) {
			calendarService.mBroadCastEventChange = false;
			Intent i = new Intent("de.meldaza.personalcalendar.EVENT_MODIFIED");
			sendBroadcast(i);
		}
		// Background tasks are stopped before the service data is cleared.
		calendarService.stopTasks();
		calendarService.clear();

	
		// The next start selects today again.
		CalendarView.setSelectedDate(System.currentTimeMillis());
		
		Log.d(TAG, "onDestroy() finished");
		
		// The month drawing mode, which the menu may have changed, is persisted for the next
		// start.
		SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
		editor.putBoolean("monthView_showBars", MonthView.mShowTimeBar);
		editor.putBoolean("monthView_showBarsVertical", MonthView.isDrawTimeBarVertical());
		editor.commit();
				
		
		super.onDestroy();
	}

	/**
	 * Both start overrides record that this activity opened the next screen, which keeps onStop
	 * from broadcasting until onStart clears the flag.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		mOwnActivityCalled = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		mOwnActivityCalled = true;
		super.startActivity(intent);
	}

	/**
	 * Caches the static references to the flippers and panels, then makes only the container for
	 * defaultView visible and sets mViewMode and viewFlipper to match. An unknown name leaves the
	 * visibilities as the layout defines them and mViewMode unchanged.
	 */
	private void initViews(String defaultView) {
		Log.d(TAG, "initViews entered");
		viewFlipperMonth = (ViewFlipper) findViewById(R.id.viewFlipperMonth);
		viewFlipperWeek = (ViewFlipper) findViewById(R.id.viewFlipperWeek);
		viewFlipperWeekCells = (ViewFlipper) findViewById(R.id.weekCellsViewFlipper);
		viewFlipperDay = (ViewFlipper) findViewById(R.id.dayViewFlipper);
		viewFlipperYearColumn = (ViewFlipper) findViewById(R.id.yearColumnView);
		singleDayView = (LinearLayout) findViewById(R.id.singleDayView);
		agendaView = (AgendaView2) findViewById(R.id.agendaView);
		tasksView = (TasksView2) findViewById(R.id.tasksView);
		slider = (FastView) findViewById(R.id.slider);

		
		
		// Each branch sets the visibility of all seven containers, so the result does not depend
		// on which one the layout shows by default.
		if (defaultView.equals("MonthView")) {
			findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
		}
		else if (defaultView.equals("WeekView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.VISIBLE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 4;
			viewFlipper = viewFlipperWeek;
		}
		else if (defaultView.equals("WeekCellsView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.VISIBLE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 5;
			viewFlipper = viewFlipperWeekCells;
		}
		else if (defaultView.equals("DayView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.VISIBLE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 6;
			viewFlipper = viewFlipperDay;
			// In single-day mode the month strip above the day shows one row.
			MonthView monthView = (MonthView) singleDayView.findViewWithTag("MonthView");
			monthView.setActualRowCount(1);
		}
		else if (defaultView.equals("CombiView")) {
			findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
			// CombiView shares month mode and then toggles the combi pane with onDoubleTap, which
			// sets mode 2 if the pane was hidden and 1 if it was shown.
			onDoubleTap();
		}
		else if (defaultView.equals("MonthAgendaView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 1;
			viewFlipper = viewFlipperMonth;
			onDoubleTap();
		}
		else if (defaultView.equals("AgendaView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.VISIBLE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 8;
			// Agenda and tasks have no flipper; their views are filled directly.
			viewFlipper = null;
			agendaView.fill();
		}
		else if (defaultView.equals("TasksView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.VISIBLE);
			viewFlipperYearColumn.setVisibility(View.GONE);
			mViewMode = 9;
			viewFlipper = null;
			tasksView.fill();
		}
		else if (defaultView.equals("YearColumnView")) {
			findViewById(R.id.combiView1).setVisibility(View.GONE);
			findViewById(R.id.weekView1).setVisibility(View.GONE);
			viewFlipperWeekCells.setVisibility(View.GONE);
			singleDayView.setVisibility(View.GONE);
			agendaView.setVisibility(View.GONE);
			tasksView.setVisibility(View.GONE);
			viewFlipperYearColumn.setVisibility(View.VISIBLE);
			// The year column is dated to the selected date but scrolled to today.
			YearColumnView view = (YearColumnView) findViewById(R.id.yearColumnView1);
			view.setDate(CalendarView.getSelectedDate());
			view.scrollToDate(CalendarView.getToday());
			mViewMode = 7;
			viewFlipper = viewFlipperYearColumn;
		}
		
		Log.d(TAG, "initViews finished");


	}

	/**
	 * Attaches one shared touch listener and one long-click listener to the month, week-grid and
	 * event-list views, and a separate grid listener to the time grids and year columns; the
	 * slider sets up its own listener.
	 */
	private void initListeners() {
		// Calendar views get the raw event for their own handling and for their gesture detector,
		// if any; event lists forward to the gesture detector of the DateView in the same
		// RelativeLayout parent, so swipes on a list still flip days.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (v instanceof CalendarView) {
					((CalendarView) v).performTouchEvent(event);
					if (((CalendarView)v).gestureDetector != null) 
						((CalendarView)v).gestureDetector.onTouchEvent(event);
				}
				else if (v instanceof ListView) {
					DateView dateView = (DateView) ((RelativeLayout)v.getParent()).findViewWithTag("DateView");
					if (dateView.gestureDetector != null)
						dateView.gestureDetector.onTouchEvent(event);
				}
				
				// Returning false leaves the touch unconsumed, so the view's normal click and
				// scroll handling still run.
				return false;
			}			
		
		};

		viewFlipperMonth.getChildAt(0).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		viewFlipperMonth.getChildAt(1).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		viewFlipperWeekCells.getChildAt(0).setOnTouchListener(touchListener);
		viewFlipperWeekCells.getChildAt(1).setOnTouchListener(touchListener);
		findViewById(R.id.dateView2).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);
		findViewById(R.id.dateView3).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);
		findViewById(R.id.singleDayView).findViewWithTag("MonthView").setOnTouchListener(touchListener);
		findViewById(R.id.dateView1).findViewById(R.id.lvEvents).setOnTouchListener(touchListener);	

		// The time grids and the year columns take their touches in screen coordinates through
		// onTouchEvent and scroll their scroll views themselves, so those are kept from taking them.
		View.OnTouchListener gridTouchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				// A copy is moved to raw screen coordinates, handed to the activity's
				// onTouchEvent, which routes it by mode, and then recycled; the original event is
				// left untouched.
				MotionEvent screenEvent = MotionEvent.obtain(event);
				screenEvent.setLocation(event.getRawX(), event.getRawY());
				onTouchEvent(screenEvent);
				screenEvent.recycle();
				// Returning true consumes the event, so the grid's own touch handling does not run
				// as well.
				return true;
			}
		};
		// Both pages of each flipper get the listener because either may be the one shown after a
		// swipe.
		for (int i = 0; i < 2; i++) {
			viewFlipperWeek.getChildAt(i).findViewWithTag("DayView").setOnTouchListener(gridTouchListener);
			viewFlipperDay.getChildAt(i).findViewWithTag("DayView").setOnTouchListener(gridTouchListener);
			viewFlipperYearColumn.getChildAt(i).findViewWithTag("CalendarView").setOnTouchListener(gridTouchListener);
		}
		// dayView1 is the combi view's day pane, which onTouchEvent serves in mode 2.
		findViewById(R.id.dayView1).setOnTouchListener(gridTouchListener);
		
		longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if (v instanceof CalendarView) {
					((CalendarView) v).performLongClickEvent();
				}
				// Returning false reports the long click as not handled.
				return false;
			}			
		
		};

		viewFlipperMonth.getChildAt(0).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		viewFlipperMonth.getChildAt(1).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		viewFlipperWeekCells.getChildAt(0).setOnLongClickListener(longClickListener);
		viewFlipperWeekCells.getChildAt(1).setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView2).findViewWithTag("DateView").setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView3).findViewWithTag("DateView").setOnLongClickListener(longClickListener);
		findViewById(R.id.singleDayView).findViewWithTag("MonthView").setOnLongClickListener(longClickListener);
		findViewById(R.id.dateView1).findViewWithTag("DateView").setOnLongClickListener(longClickListener);	

		
		// The slider's listener is set only when the layout contains it.
		if (slider != null)
			slider.initListener();

	}

	/**
	 * HOUR_OF_DAY, HOUR and AM_PM are all zeroed so the result is midnight whichever field
	 * Calendar resolves; e.g. 15:42:10.500 becomes 00:00:00.000 of the same day.
	 */
	protected void initDate() {
		date = Calendar.getInstance();

		date.set(Calendar.AM_PM, Calendar.AM);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.HOUR, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Rebuilds the list-navigation spinner from mMenuEntries and refills viewIds to match it;
	 * below API 11 it only empties viewIds.
	 */
	@SuppressLint("NewApi")
	private void setupActionBar(int viewMode) {
		viewIds.clear();
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			actionBar.setTitle("");
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c4cdcf")));
	
			if (Build.VERSION.SDK_INT >= 11) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}
			
			
			// An empty entry set is given MonthView, so the spinner and viewIds always have an
			// entry here.
			if (mMenuEntries.size() == 0) {
				mMenuEntries.add("MonthView");
			}
				
			// views holds the display titles and views_values the keys, matched by index.
			String[] views = getResources().getStringArray(R.array.views);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.views_values)));
			ArrayList<String> list2 = new ArrayList<String>();
			
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				// Entries follow the order of views_values, not of the stored set; e.g. a key at
				// index 5 yields title views[5] and mode 6.
				if (mMenuEntries.contains(str)) {
					list2.add(views[list.indexOf(str)]);
					viewIds.add((list.indexOf(str)+1));
				}
			}
					
			mSpinnerAdapter = new SpinnerViewAdapter(list2, this);

			ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					// The view switches only when the mode differs, and false is passed so
					// changeView does not set the spinner again from inside its own callback.
					if (mViewMode != viewIds.get(itemPosition))
						changeView(viewIds.get(itemPosition), false);
					return true;
				}
			};
			
			// If viewMode is not offered, the first offered mode is selected and mViewMode is set
			// to it.
			int position = viewIds.indexOf(viewMode);
			if (position == -1) {
				position = 0;
				mViewMode = viewIds.get(0);
			}
			
			actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener); 
			actionBar.setSelectedNavigationItem(position);
			
			actionBar.setDisplayShowHomeEnabled(false);
		}


		
	}

	/**
	 * Builds a custom action bar view whose spinner replaces list navigation, coloured from a
	 * fixed palette of which only entries 4 and 5 are applied; entries and viewIds are built as in
	 * setupActionBar.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setupCustomActionBar(int viewMode) {
		viewIds.clear();
		
		final String CustomActionBarBackground = "#7ebbc7";
		final String CustomActionBarTextColor = "#cbe3e8";
		final String CustomActionBarPrimaryColor = "#84abd6";
		final String CustomActionBarSecondaryColor = "#ccdcee";
		final String CustomActionBarSpinnerColor = "#94adb2";
		final String CustomActionBarSpinnerDropDownColor = "#d4dee0";
		
		String[] strColors =  {CustomActionBarBackground, CustomActionBarTextColor, CustomActionBarPrimaryColor, 
				CustomActionBarSecondaryColor, CustomActionBarSpinnerColor, CustomActionBarSpinnerDropDownColor};
		int colors[] = new int[strColors.length];
		for (int i = 0; i < colors.length; i++)
			colors[i] = Color.parseColor(strColors[i]);
		
		
		
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			
			View v = actionBar.getCustomView();
			
			
			LayoutInflater mInflater = LayoutInflater.from(this);
			
			View mCustomView = mInflater.inflate(R.layout.actionbar, null);
			
			
			Spinner spinner = (Spinner) mCustomView.findViewById(R.id.spinner);
			
		
			// The inflated view replaces any previous custom view, whose drawing cache is dropped
			// afterwards.
			actionBar.setCustomView(mCustomView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setTitle("");
			actionBar.setBackgroundDrawable(new ColorDrawable(colors[4]));
			
			if (v != null)
				v.destroyDrawingCache();
			
			// The divider drawable is tinted by multiplying it with palette entry 5.
			Drawable d = getResources().getDrawable(R.drawable.actionbar_divider);
			d.setColorFilter(colors[5], PorterDuff.Mode.MULTIPLY);
			mCustomView.findViewById(R.id.actionBarDivider).setBackgroundDrawable(d);
			mCustomView.setBackgroundColor(colors[4]);
			spinner.setBackgroundColor(colors[5]);

				
			if (mMenuEntries.size() == 0) {
				mMenuEntries.add("MonthView");
			}
			
			String[] views = getResources().getStringArray(R.array.views);
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.views_values)));
			ArrayList<String> list2 = new ArrayList<String>();
			
			Iterator<String> iter = list.iterator();
			while (iter.hasNext()) {
				String str = iter.next();
				if (mMenuEntries.contains(str)) {
					list2.add(views[list.indexOf(str)]);
					viewIds.add((list.indexOf(str)+1));
				}
			}
				
			mSpinnerAdapter = new SpinnerViewAdapter(list2, this);

			// An unoffered viewMode resets mViewMode to the first offered mode; the spinner keeps
			// its default position 0, which is that same mode.
			int position = viewIds.indexOf(viewMode);
			if (position == -1) {
				mViewMode = viewIds.get(0);
			}
			
			spinner.setAdapter(mSpinnerAdapter);
			// Same rule as the list navigation: only a different mode is switched to, and the
			// spinner is left as the user set it.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (mViewMode != viewIds.get(position))
						changeView(viewIds.get(position), false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			actionBar.setDisplayShowHomeEnabled(false);
					
			// Records that menu items stay out of the action bar and that changeView must select
			// through this spinner.
			mCustomActionBar = true;
		}


		
	}

   /**
    * On API 11 and later the title goes to the spinner adapter with false as its update flag;
    * older versions set the title text view when one was found.
    */
   public void setTitleText(final String text, final boolean updateImmediatly)
   {
      if (Build.VERSION.SDK_INT >= 11)
      {
         this.setTitleText2(text, false);
      }
      else
      {
         if (mTitleTextView != null)
         {
            mTitleTextView.setText(text);
         }
      }
   }

   /**
    * Kept separate so the API 11 call carries TargetApi; it needs mSpinnerAdapter to exist.
    */
   @TargetApi(11)  
   private void setTitleText2(final String text, final boolean updateImmediatly)
   {
      mSpinnerAdapter.setTitle(text, updateImmediatly);
   }

   /**
    * Adds the items of all groups once; onPrepareOptionsMenu then decides which group is visible
    * and enabled each time the menu opens. Each creation also schedules the licence check 15
    * seconds later.
    */
   @SuppressLint("NewApi")
   @Override public boolean onCreateOptionsMenu(final Menu menu)
   {

      boolean result = super.onCreateOptionsMenu(menu);
      MenuItem item;
      // The icon and title reflect the month drawing: no time bar gives the bar-mode entry, a
      // vertical time bar the bar-text entry and a horizontal one the text entry.
      int drmIcon = R.drawable.ic_menu_month_bar;
      int drmTitle = R.string.monthView_barMode;
      if (MonthView.mShowTimeBar)
      {
         if (MonthView.isDrawTimeBarVertical())
         {
            drmIcon = R.drawable.ic_menu_month_bartext;
            drmTitle = R.string.monthView_barTextMode;
         }
         else
         {
            drmIcon = R.drawable.ic_menu_month_text;
            drmTitle = R.string.monthView_textMode;
         }
      }
      // The drawing-mode item is created only in month and combi modes; changeView adds or removes
      // it later.
      if ((mViewMode == 1) || (mViewMode == 2))
      {
         item = menu.add(1, R.id.menu_monthText, Menu.NONE, drmTitle);
         item.setIcon(drmIcon);
         item.setAlphabeticShortcut('m');
         if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
      }

      // Order values 1 and 2 put search and today first among the action items from API 11; below
      // it search is ordered 5 and today 0 in the plain menu.
      item = menu.add(0, R.id.menu_search, Build.VERSION.SDK_INT >= 11 ? 1 : 5, R.string.search);
      item.setIcon(android.R.drawable.ic_menu_search);
      if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
      {
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      item.setAlphabeticShortcut('s');

      item = menu.add(0, R.id.menu_today, Build.VERSION.SDK_INT >= 11 ? 2 : Menu.NONE, R.string.today);
      item.setIcon(android.R.drawable.ic_menu_today);
      if ((Build.VERSION.SDK_INT >= 11) && !mCustomActionBar)
      {
         item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      item.setAlphabeticShortcut('t');

      // Below API 11 there is no spinner, so views are switched through menu items; combi starts
      // hidden and one of the two week entries is visible, chosen by mPreferredWeekView.
      if (Build.VERSION.SDK_INT < 11)
      {
         item = menu.add(1, R.id.menu_month, 1, R.string.month);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('m');
         item.setVisible(true);

         item = menu.add(1, R.id.menu_combi, 1, R.string.menuCombi);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('c');
         item.setVisible(false);

         item = menu.add(1, R.id.menu_week, 2, R.string.week_horz);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 4)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(1, R.id.menu_weekcells, 2, R.string.weekcells);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 5)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(1, R.id.menu_day, 2, R.string.day);
         item.setIcon(android.R.drawable.ic_menu_day);
         item.setAlphabeticShortcut('d');

         item = menu.add(1, R.id.menu_year_column, 3, R.string.menu_year_column);
         item.setIcon(R.drawable.ic_menu_year);
         item.setAlphabeticShortcut('y');

         item = menu.add(1, R.id.menu_agenda, 4, R.string.agenda);
         item.setIcon(android.R.drawable.ic_menu_agenda);
         item.setAlphabeticShortcut('a');

         item = menu.add(1, R.id.menu_tasks, 5, R.string.tasks);
         item.setIcon(android.R.drawable.ic_menu_agenda);
         item.setAlphabeticShortcut('j');

      }

      // Paste starts disabled; onPrepareOptionsMenu enables it while mEventCopy holds an event.
      item = menu.add(1, R.id.menu_pasteEvent, 6, R.string.paste_event);
      item.setAlphabeticShortcut('v');
      item.setEnabled(false);

      item = menu.add(1, R.id.menu_task_new, 7, R.string.new_task);
      item.setIcon(android.R.drawable.ic_menu_agenda);
      item.setAlphabeticShortcut('n');

      item = menu.add(1, R.id.menu_goto, 8, R.string.goto_date);
      item.setAlphabeticShortcut('g');

      item = menu.add(1, R.id.menu_filter, 9, R.string.menu_filter);
      item.setAlphabeticShortcut('f');

      item = menu.add(1, R.id.menu_calendarFilter, 10, R.string.menu_calendarFilter);
      item.setAlphabeticShortcut('c');


      item = menu.add(1, R.id.menu_report, 11, R.string.report);
      item.setIcon(android.R.drawable.ic_menu_report_image);
      item.setAlphabeticShortcut('r');

      item = menu.add(1, R.id.menu_refresh, 12, R.string.refreshCalendars);
      item.setAlphabeticShortcut('r');
      
      item = menu.add(1, R.id.menu_settings, 13, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');
      
      item = menu.add(1, R.id.menu_help, 14, R.string.help);
      item.setIcon(android.R.drawable.ic_menu_help);
      item.setAlphabeticShortcut('h');


      // Group 2, shown in agenda mode, carries its own view entries below API 11 plus filter,
      // calendar filter, settings and help.
      if (Build.VERSION.SDK_INT < 11)
      {
         item = menu.add(2, R.id.menu_month, 11, R.string.month);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('m');
         item.setVisible(true);

         item = menu.add(2, R.id.menu_combi, 12, R.string.menuCombi);
         item.setIcon(android.R.drawable.ic_menu_month);
         item.setAlphabeticShortcut('c');
         item.setVisible(false);

         item = menu.add(2, R.id.menu_week, 13, R.string.week_horz);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 4)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }

         item = menu.add(2, R.id.menu_weekcells, 14, R.string.weekcells);
         item.setIcon(android.R.drawable.ic_menu_week);
         item.setAlphabeticShortcut('w');
         if (CalendarView.mPreferredWeekView == 5)
         {
            item.setVisible(true);
         }
         else
         {
            item.setVisible(false);
         }
      }
      item = menu.add(2, R.id.menu_filter, 15, R.string.menu_filter);
      item.setAlphabeticShortcut('f');

      item = menu.add(2, R.id.menu_calendarFilter, 16, R.string.menu_calendarFilter);
      item.setAlphabeticShortcut('c');
      
      item = menu.add(2, R.id.menu_settings, 17, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');

      item = menu.add(2, R.id.menu_help, 18, R.string.help);
      item.setIcon(android.R.drawable.ic_menu_help);
      item.setAlphabeticShortcut('h');


      // Group 3, shown in tasks mode; its calendar item starts hidden.
      item = menu.add(3, R.id.menu_task_new, 21, R.string.new_task);
      item.setIcon(android.R.drawable.ic_menu_agenda);
      item.setAlphabeticShortcut('n');

      item = menu.add(3, R.id.menu_task_calendar, 22, R.string.pref_calendar);
      item.setIcon(android.R.drawable.ic_menu_month);
      item.setAlphabeticShortcut('c');
      item.setVisible(false);

      item = menu.add(3, R.id.menu_task_sort_order, 23, R.string.tasks_sortOrder);
      item.setIcon(android.R.drawable.ic_menu_sort_alphabetically);
      item.setAlphabeticShortcut('s');

      item = menu.add(3, R.id.menu_settings, 24, R.string.settings);
      item.setIcon(android.R.drawable.ic_menu_preferences);
      item.setAlphabeticShortcut('p');


      // after 15 seconds the licence is marked invalid until the licence response confirms it
      mHandler.postDelayed(new Runnable()
      {
         @Override public void run()
         {
            // The check is skipped for a finishing activity.
            if (!isFinishing())
            {
               licenceValid = false;
               verifyLicenseResponse();
            }
         }
      }, 15000L);

      // Initial visibility for the current mode; onPrepareOptionsMenu applies the same rules again
      // before each display.
      if (Build.VERSION.SDK_INT < 11)
      {
         switch (mViewMode)
         {
            case 1:
               menu.findItem(R.id.menu_combi).setVisible(true);
               menu.findItem(R.id.menu_month).setVisible(false);
               break;
            case 2:
               menu.findItem(R.id.menu_combi).setVisible(false);
               menu.findItem(R.id.menu_month).setVisible(true);
               break;
            case 8:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(2, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(2, true);
               break;
            case 9:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(3, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(3, true);
               break;
         }
      }
      else
      {
         switch (mViewMode)
         {
            case 8:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(2, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(2, true);
               break;
            case 9:
               menu.setGroupVisible(1, false);
               menu.setGroupVisible(3, true);
               menu.setGroupEnabled(1, false);
               menu.setGroupEnabled(3, true);
               break;
         }

      }

      // Kept for changeView's later menu edits.
      mOptionsMenu = menu;
      return result;
   }

   /**
    * Before each display the menu is reset to group 1, then mode 8 swaps to group 2 and mode 9 to
    * group 3; below API 11 the month/combi and week/week-grid pairs show whichever entry leads
    * away from the current mode.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu)
   {
      boolean result;

      menu.setGroupVisible(1, true);
      menu.setGroupVisible(2, false);
      menu.setGroupVisible(3, false);

      // Group 1 is enabled only with a valid licence.
      menu.setGroupEnabled(1, licenceValid);
      menu.setGroupEnabled(2, false);
      menu.setGroupEnabled(3, false);

      // Paste is enabled exactly while an event copy is held.
      MenuItem item = menu.findItem(R.id.menu_pasteEvent);
      if (mEventCopy != null)
         item.setEnabled(true);
      else
         item.setEnabled(false);

      if (licenceValid)
      {
         if (Build.VERSION.SDK_INT < 11)
         {
            menu.findItem(R.id.menu_combi).setVisible(false);
            menu.findItem(R.id.menu_month).setVisible(true);
            // The preferred week view decides which week entry is offered, unless the current mode
            // is one of them, in which case the switch below offers the other.
            if (CalendarView.mPreferredWeekView == 4)
            {
               menu.findItem(R.id.menu_weekcells).setVisible(false);
               menu.findItem(R.id.menu_week).setVisible(true);
            }
            else
            {
               menu.findItem(R.id.menu_weekcells).setVisible(true);
               menu.findItem(R.id.menu_week).setVisible(false);
            }

            switch (mViewMode)
            {
               case 1:
                  menu.findItem(R.id.menu_month).setVisible(false);
                  menu.findItem(R.id.menu_combi).setVisible(true);
                  break;
               case 2:
                  menu.findItem(R.id.menu_month).setVisible(true);
                  menu.findItem(R.id.menu_combi).setVisible(false);
                  break;
               case 4:
                  menu.findItem(R.id.menu_week).setVisible(false);
                  menu.findItem(R.id.menu_weekcells).setVisible(true);
                  break;
               case 5:
                  menu.findItem(R.id.menu_week).setVisible(true);
                  menu.findItem(R.id.menu_weekcells).setVisible(false);
                  break;
               case 8:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(2, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(2, true);
                  break;
               case 9:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(3, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(3, true);
                  break;
            }
         }
         else
         {
            switch (mViewMode)
            {
               case 8:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(2, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(2, true);
                  break;
               case 9:
                  menu.setGroupVisible(1, false);
                  menu.setGroupVisible(3, true);
                  menu.setGroupEnabled(1, false);
                  menu.setGroupEnabled(3, true);
                  break;
            }
         }
         result = super.onPrepareOptionsMenu(menu);
      }
      else
      {
         // Returning false keeps the menu from being shown while the licence is invalid.
         result = false;
      }
      return result;
   }

   /**
    * Dispatches menu items by id; unknown ids go to the superclass, and all others report handled.
    */
   @Override public boolean onOptionsItemSelected(final MenuItem item)
   {
      boolean handled = true;
      Intent i;
      Log.d(TAG, "onOptionsItemSelected entered");
      final int itemId = item.getItemId();
      if (itemId == R.id.menu_settings)
      {
         i = new Intent(getBaseContext(), CalendarPreferencesActivity.class);
         i.setAction(Intent.ACTION_MAIN);
         // Request code 4 brings the result back to the settings case of onActivityResult.
         startActivityForResult(i, 4);
         SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
         // The listener is registered here so that changes made in the settings screen are applied
         // as they happen.
         prefs.registerOnSharedPreferenceChangeListener(mPreferencesListener);
      }
      else if (itemId == R.id.menu_today)
      {
         // From tasks mode, today first returns to the start view and then shows today there.
         if (mViewMode == 9)
            changeView(mDefaultView);
         showDate(Calendar.getInstance(), mViewMode);
      }
      else if (itemId == R.id.menu_month)
      {
         Log.d(TAG, "MONTH selected");
         changeView(1);
      }
      else if (itemId == R.id.menu_monthText)
      {
         // switchDrawing cycles the month drawing mode and returns the new one; 0, 1 and 2 set the
         // bar, bar-text and text icon and title.
         int mode = MonthView.switchDrawing();
         switch (mode)
         {
            case 0:
               item.setIcon(R.drawable.ic_menu_month_bar);
               item.setTitle(R.string.monthView_barMode);
               break;
            case 1:
               item.setIcon(R.drawable.ic_menu_month_bartext);
               item.setTitle(R.string.monthView_barTextMode);
               break;
            case 2:
               item.setIcon(R.drawable.ic_menu_month_text);
               item.setTitle(R.string.monthView_textMode);
               break;
         }
         invalidateView();
      }
      else if (itemId == R.id.menu_combi)
      {
         changeView(2);
      }
      else if (itemId == R.id.menu_week)
      {
         changeView(4);
      }
      else if (itemId == R.id.menu_weekcells)
      {
         changeView(5);
      }
      else if (itemId == R.id.menu_day)
      {
         changeView(6);
      }
      else if (itemId == R.id.menu_year_column)
      {
         changeView(7);
      }
      else if (itemId == R.id.menu_agenda)
      {
         changeView(8);
      }
      else if (itemId == R.id.menu_agenda_search)
      {
         i = new Intent(this, SearchActivity.class);
         startActivityForResult(i, 3);
      }
      else if (itemId == R.id.menu_tasks)
      {
         changeView(9);
      }
      else if (itemId == R.id.menu_report)
      {
         createReport();
      }
      else if (itemId == R.id.menu_refresh)
      {
         CalendarService.refreshCalendars(this);
      }
      else if (itemId == R.id.menu_filter)
      {
         selectCategoriesDialog(this, mViewMode);
      }
      else if (itemId == R.id.menu_calendarFilter)
      {
         selectCalendarFilterDialog(this);
      }
      else if (itemId == R.id.menu_search)
      {
         i = new Intent(this, SearchActivity.class);
         startActivityForResult(i, 3);
      }
      else if (itemId == R.id.menu_help)
      {
         i = new Intent(this, HelpActivity.class);
         startActivity(i);
      }
      else if (itemId == R.id.menu_task_calendar)
      {
         // Returns to the start view, or to month when tasks is the start view.
         if (mDefaultView == 9)
         {
            changeView(1);
         }
         else
         {
            changeView(mDefaultView);
         }
      }
      else if (itemId == R.id.menu_task_new)
      {
         // New tasks are dated from the selected day.
         this.createTask(CalendarView.getSelectedDate());
      }
      else if (itemId == R.id.menu_task_sort_order)
      {
         this.setTasksSortOrder();
      }
      else if (itemId == R.id.menu_pasteEvent)
      {
         // The copy is inserted at the selected date, then the view and the slider are refreshed;
         // mEventCopy stays set for further pastes.
         calendarService.copyEvent(mEventCopy, CalendarView.getSelectedDate());
         Toast toast = Toast.makeText(this, R.string.event_pasted, Toast.LENGTH_SHORT);
         toast.show();
         invalidateView();
         updateSlider(this);
      }
      else if (itemId == R.id.menu_goto)
      {
         // showDialog(10) creates the picker through onCreateDialog on first use and updates it
         // through onPrepareDialog each time.
         showDialog(10);
      }
      else
         handled = super.onOptionsItemSelected(item);
      return handled;
   }

    /**
     * Creates the go-to-date picker seeded from date; other ids return null.
     */
    @Override
    @Deprecated
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case(10) :
                dialog = new DatePickerDialog(this, mGotoDateSetListener,
                        date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                        date.get(Calendar.DAY_OF_MONTH));
        }
        return dialog;
    }

    // refresh the dialog with the current date
    @Override
    @Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
        // The platform reuses a created dialog, so its date is reset from date each time it opens.
        switch(id) {
            case(10) :
                ((DatePickerDialog)dialog).updateDate(date.get(Calendar.YEAR),
                        date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                break;
        }
    }

    /**
     * Redraws the current mode.
     */
    public View invalidateView() {
        return invalidateView(mViewMode);
    }

    /**
     * Static redraw by mode number: it sets each custom view's mRedraw flag before invalidating
     * it, and refills agenda and tasks. The main view of the mode is returned, null for the search
     * refresh (10) and for unknown numbers.
     */
    public static View invalidateView(int view) {
        Log.d(TAG,"invalidateView(): view="+view);
        switch (view) {
            case (4):
                DayView dayView = (DayView) viewFlipperWeek.getCurrentView().findViewWithTag("DayView");
                dayView.mRedraw = true;
                dayView.invalidate();
                return dayView;
            case (1):
                   MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    monthView.mRedraw = true;
                    monthView.invalidate();
                    return monthView;
            case (5):
                WeekGridView wgv= (WeekGridView) viewFlipperWeekCells.getCurrentView();
                wgv.mRedraw = true;
                wgv.invalidate();
                return wgv ;
            // 10 is not a view mode; it refreshes the search screen.
            case (10):
                SearchActivity.refresh();
                break;
            case (7):
                YearColumnView yearColumnView = (YearColumnView) viewFlipperYearColumn.findViewWithTag("CalendarView");
                yearColumnView.mRedraw = true;
                yearColumnView.invalidate();
                return yearColumnView ;
            case (8):
                agendaView.fill();
                return agendaView;
            case (9):
                tasksView.fill();
                return tasksView;
            case (2):
                monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                monthView.mRedraw = true;
                monthView.invalidate();
                // Combi mode also redraws the day and date panes, found by tag in the month
                // flipper's parent.
                DayView dv = (DayView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DayView");
                dv.mRedraw = true;
                dv.invalidate();
                DateView dateView = (DateView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DateView");
                dateView.mRedraw = true;
                dateView.invalidate();
                return monthView;
            // Single-day mode also invalidates the date view and its container.
            case (6):
                dayView = (DayView) viewFlipperDay.getCurrentView().findViewWithTag("DayView");
                dayView.mRedraw = true;
                dayView.invalidate();
                DateView dv2 = (DateView) viewFlipperDay.getCurrentView().findViewWithTag("DateView");
                dv2.invalidate();
                singleDayView.invalidate();
                return dayView;
             case (3):
                 monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                     monthView.mRedraw = true;
                     monthView.invalidate();
                     return monthView; }
        // Reached only for mode 10 and unknown numbers.
        Log.d(TAG,"invalidateView() finished");
        return null;
    }

    /**
     * Public form that also moves the spinner to the new mode.
     */
    public void changeView(int view) {
        changeView(view, true);
    }

    /**
     * Switches to view, or to the first offered mode if view is not offered, records it for back
     * navigation, then shows only its container, sets viewFlipper and mViewMode and dates it to
     * the selected date. The spinner callbacks pass fillSpinner false because they have already
     * selected the entry.
     */
    @SuppressLint("NewApi")
	private void changeView(int view, boolean fillSpinner) {
        int oldView = mViewMode;
        int viewNew;
        Log.d(TAG , "change view from " + oldView + " to " + view);
        // For example, with viewIds [1, 6, 8] a request for 3 switches to 1, and an empty viewIds
        // changes nothing.
        if (viewIds.contains(view)) {
            viewNew = view;
        }else if (viewIds.size() != 0) {
            viewNew = viewIds.get(0);
        }else return;
        // In "last" back mode each new mode is pushed onto mViewStack, and reaching the start view
        // empties it; e.g. start 1, then 6 and 8 gives [6, 8].
        if(mBackMode.equals("last") && viewNew != mViewMode) {
            if (viewNew == mDefaultView)
                mViewStack.clear();
            else
                mViewStack.add(viewNew);
        }
        // The stack has already been updated, but an invalid licence stops the switch here with a
        // toast.
        if(!licenceValid) {
            CharSequence text = "license failure";
            int duration = Toast.LENGTH_LONG;
            
            Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            toast.show();
            return;
        }
        // Same icon choice as onCreateOptionsMenu, used if the drawing-mode item has to be added
        // again.
        int menuBarModeIcon = R.drawable.ic_menu_month_bar;
        int menuBarModeText = R.string.monthView_barMode;
        if (MonthView.mShowTimeBar) {
            if (MonthView.isDrawTimeBarVertical()) {
                menuBarModeIcon = R.drawable.ic_menu_month_bartext;
                menuBarModeText = R.string.monthView_barTextMode;
            }else { menuBarModeIcon = R.drawable.ic_menu_month_text;
            menuBarModeText = R.string.monthView_textMode; } }
        
            switch(viewNew){                      
            case(1): {
                try {
                    LinearLayout layout;
                    findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperMonth;
                    // Plain month mode hides the combi day pane and, from API 14, the agenda pane,
                    // then draws six rows.
                    layout = (LinearLayout) ((View) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout");
                    layout.setVisibility(View.GONE);
                    if (Build.VERSION.SDK_INT >= 14){
                    AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent()).findViewWithTag("AgendaView");
                    agendaView.setVisibility(View.GONE); }
                    mViewMode=1;
                    MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    monthView.setActualRowCount(6);
                    monthView.setDate(CalendarView.getSelectedDate());
                    monthView.invalidate();
                    // redraw the surrounding layout as well
                    ((View) monthView.getParent().getParent()).invalidate(); }
                       catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                // The drawing-mode item is added only when coming from a mode other than 2 and 3,
                // which keep it.
                if (mOptionsMenu != null
                        && (oldView != 2 && oldView != 3)) {
                    MenuItem mi = mOptionsMenu.add(1,
                            R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                    	mi.setShowAsAction(2); // SHOW_AS_ACTION_ALWAYS
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
            case(2): {
                try {
                    findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperMonth;
                    LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout");
                    // Combi mode shows the day pane and draws MonthView.numRows rows, leaving room
                    // for it.
                    layout.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= 14){
                    AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent()).findViewWithTag("AgendaView");
                    agendaView.setVisibility(View.GONE); }
                    mViewMode=2;
                    MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                    monthView.setActualRowCount (MonthView.numRows);
                    monthView.setDate (CalendarView.getSelectedDate());
                    monthView.invalidate();
                    DayView dayView = (DayView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DayView");
                    // mScrollToHour and mRedraw are set so the day pane repositions and redraws on
                    // its next draw.
                    dayView.mScrollToHour = true;
                    dayView.mRedraw = true;
                    dayView.invalidate();
                    DateView dateView = (DateView) ((View) viewFlipperMonth.getParent()).findViewWithTag("DateView");
                    dateView.mRedraw = true;
                    dateView.invalidate(); }
                       catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                if (mOptionsMenu != null
                        && (oldView != 1 && oldView != 3)) {
                    MenuItem mi = mOptionsMenu.add(1, R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                        mi.setShowAsAction(2);
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
            case(
                    3): {
                try{
                findViewById(R.id.combiView1).setVisibility(View.VISIBLE);
                findViewById(R.id.weekView1).setVisibility(View.GONE);
                viewFlipperWeekCells.setVisibility(View.GONE);
                singleDayView.setVisibility(View.GONE);
                viewFlipperYearColumn.setVisibility(View.GONE);
                findViewById(R.id.agendaView).setVisibility(View.GONE);
                findViewById(R.id.tasksView).setVisibility(View.GONE);
                viewFlipper = viewFlipperMonth;
                LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth.getParent())
                        .findViewWithTag("LinearLayout");
                // Month-with-agenda hides the day pane and shows the agenda pane under the month.
                layout.setVisibility(View.GONE);
                AgendaView2 agendaView = (AgendaView2) ((View) viewFlipperMonth.getParent())
                        .findViewWithTag("AgendaView");
                agendaView.setVisibility(View.VISIBLE);
                mViewMode=3;
                MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView().findViewWithTag("MonthView");
                monthView.setActualRowCount (MonthView.numRows);
                monthView.setDate(CalendarView.getSelectedDate());
                monthView.invalidate();
                // The agenda pane is set to today, not to the selected date.
                agendaView.setDate(CalendarView.getToday());
            }catch (Exception e) {  Log.e(TAG, "changeView failed " + e.getMessage() + "\n"+Log.getStackTraceString(e)); }
                if (mOptionsMenu != null
                        && (oldView != 1 && oldView != 2)) {
                    MenuItem mi = mOptionsMenu.add(1,
                            R.id.menu_monthText, 0, menuBarModeText);
                    mi.setIcon(menuBarModeIcon);
                    if (Build.VERSION.SDK_INT >= 11 && !mCustomActionBar ) {
                        mi.setShowAsAction(2);
                    }
                    mi.setAlphabeticShortcut('m');
                }
                break;
            }
                case (4): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.VISIBLE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperWeek;
                    mViewMode=4;
                    // The shown week page is dated to the selected date and its scroll height
                    // reinitialised before it redraws.
                    DayView dayView = (DayView) viewFlipperWeek.getCurrentView().findViewWithTag("DayView");
                    dayView.setDate(CalendarView.getSelectedDate());
                    dayView.mScrollToHour = true;
                    dayView.mRedraw = true;
                    dayView.initializeScrollHeight();
                    dayView.invalidate();
                    // Non-month modes remove the drawing-mode item; removeItem on an id that is
                    // not present does nothing.
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (5): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.VISIBLE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperWeekCells;
                    mViewMode=5;
                    WeekGridView wv = (WeekGridView) viewFlipperWeekCells.getCurrentView();
                    wv.setDate(CalendarView.getSelectedDate());
                    wv.invalidate();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (6): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.VISIBLE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperDay;
                    mViewMode=6;
                    DayView dv = (DayView) viewFlipperDay.getCurrentView().findViewWithTag("DayView");
                    dv.mScrollToHour = true;
                    dv.mRedraw = true;
                    dv.invalidate();
                    // setDate returns the day's start in milliseconds; that value, not the raw
                    // selection, goes to the month strip, the shared MonthView selection and the
                    // date view, so all three show the same day.
                    long newTime = dv.setDate(CalendarView.getSelectedDate());
                    // the month strip above the day shows a single row
                    MonthView mv = (MonthView) singleDayView.findViewWithTag("MonthView").findViewWithTag(
                            "MonthView");
                    mv.setActualRowCount(1);
                    mv.setDate(newTime);
                    MonthView.setSelectedDate(newTime);
                    mv.invalidate();
                    DateView dv2 = (DateView) viewFlipperDay.getCurrentView().findViewWithTag(
                            "DateView");
                    dv2.setDate(newTime);
                    dv2.invalidate();
                    singleDayView.invalidate();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (7): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.VISIBLE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    viewFlipper = viewFlipperYearColumn;
                    mViewMode=7;
                    // The year column is dated and scrolled to the selected date; the hint keeps
                    // appearing until the user ticks its don't-show box.
                    YearColumnView yearColumnView = (YearColumnView) viewFlipperYearColumn.findViewWithTag("CalendarView");
                    yearColumnView.setDate(CalendarView.getSelectedDate());
                    yearColumnView.mRedraw = true;
                    yearColumnView.invalidate();
                    yearColumnView.scrollToDate(CalendarView.getSelectedDate());
                    if (mShowHintYearColumn)
                        showHint( this, null, this.getString(R.string.hint_yearColumnsZoom), "hint_yearColumn");
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (8): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.VISIBLE);
                    findViewById(R.id.tasksView).setVisibility(View.GONE);
                    // No flipper in agenda mode; the list is refilled on each switch.
                    viewFlipper = null;
                    mViewMode=8;
                    AgendaView2 agenda = (AgendaView2) findViewById(R.id.agendaView);
                    agenda.fill();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
                case (9): {
                    findViewById(R.id.combiView1).setVisibility(View.GONE);
                    findViewById(R.id.weekView1).setVisibility(View.GONE);
                    viewFlipperWeekCells.setVisibility(View.GONE);
                    singleDayView.setVisibility(View.GONE);
                    viewFlipperYearColumn.setVisibility(View.GONE);
                    findViewById(R.id.agendaView).setVisibility(View.GONE);
                    findViewById(R.id.tasksView).setVisibility(View.VISIBLE);
                    viewFlipper = null;
                    mViewMode=9;
                    TasksView2 tasks = (TasksView2) findViewById(R.id.tasksView);
                    tasks.fill();
                    if (mOptionsMenu != null) mOptionsMenu.removeItem(R.id.menu_monthText);
                    break;
                }
            }
        // A toast follows each switch while isFiltered reports an active category filter.
        if (isFiltered()) {
        	CharSequence text = "Filter aktiv";
        	int duration = Toast.LENGTH_SHORT;
        	
        	Toast toast = Toast.makeText(getApplicationContext(), text, duration);
        	toast.show();
        }
        // From API 11, the list navigation or the custom spinner is moved to the new mode's
        // position when fillSpinner is set.
        if (Build.VERSION.SDK_INT >= 11 && fillSpinner) {
            if (!mCustomActionBar)
                getActionBar().setSelectedNavigationItem(viewIds.indexOf(viewNew));
            else {
                Spinner  spinner = (Spinner) getActionBar().getCustomView().findViewById(R.id.spinner);
                spinner.setSelection(viewIds.indexOf(viewNew));
            }
        }
        Log.d(TAG , "change view finished");
    }

    /**
     * Restores the combi pane's visibility, the date, the view mode and the licence flag from the
     * keys onSaveInstanceState writes; the views themselves are not switched here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        Log.d(TAG , "onRestoreInstanceState() entered");
        LinearLayout layout = (LinearLayout) ((LinearLayout) viewFlipperMonth.getParent())
                .findViewWithTag("LinearLayout");
        int ll_visibility = inState.getInt("ll_visibility");
        layout.setVisibility(ll_visibility);
        Log.d(TAG , "onRestoreInstanceState: layout restored");
        // A null date is re-created at today's midnight before the saved time overwrites it.
        if (date == null) {
            initDate();
        }
        long time = inState.getLong("date");
        date.setTimeInMillis(time);
        // Missing keys read as defaults: mViewMode becomes 0, which matches no view code, and a
        // missing "lv" sets licenceValid to false. The keys are the ones onSaveInstanceState
        // writes, so the view mode survives a restart.
        mViewMode = inState.getInt("mv_viewMode");
        licenceValid = inState.getBoolean("lv");
        super.onRestoreInstanceState(inState);
        Log.d(TAG , "onRestoreInstanceState() finished");
    }

    /**
     * Saves the visibility of the combi layout, the current date, the view mode and the licence state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState() entered");
        // The visibility is stored as View's int constant, taken from the same LinearLayout tag
        // that onDoubleTap toggles.
        outState.putInt("ll_visibility", ((LinearLayout) ((LinearLayout) viewFlipperMonth.getParent()).findViewWithTag("LinearLayout")).getVisibility());
        outState.putLong("date", date.getTimeInMillis());
        outState.putInt("mv_viewMode", mViewMode);
        outState.putBoolean("lv", licenceValid);
        Log.d(TAG, "onSaveInstanceState() finished");
    }

	/**
	 * Moves the shared selection to cal with CalendarView.gotoDate, then dates and redraws the
	 * views of viewMode; tasks mode and unknown modes get only the shared update.
	 */
	public void showDate(Calendar cal, int viewMode) {
		CalendarView.gotoDate(cal);
		switch (viewMode) {
		case 1:
			MonthView monthView1 = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			monthView1.mRedraw = true;
			monthView1.setDate(cal);
			LinearLayout layout1 = (LinearLayout) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("LinearLayout");
			layout1.invalidate();
			monthView1.invalidate();
			break;
		case 2:
			MonthView monthView2c = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			monthView2c.mRedraw = true;
			monthView2c.setDate(cal);
			LinearLayout layout2c = (LinearLayout) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("LinearLayout");
			layout2c.invalidate();
			monthView2c.invalidate();
			// Combi mode also redraws the day pane and dates the date pane, both reached through
			// the MonthView.
			monthView2c.getDayView().mRedraw = true;
			monthView2c.getDayView().invalidate();
			final DateView dv = (DateView) monthView2c.getDateView();
			dv.setDate(cal);
			dv.invalidate();
			break;
		case 3:
			MonthView monthView2s = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");
			monthView2s.mRedraw = true;
			monthView2s.setDate(cal);
			monthView2s.invalidate();
			AgendaView2 agendaView2 = (AgendaView2) ((View) viewFlipperMonth.getParent())
					.findViewWithTag("AgendaView");
			// The agenda pane follows cal.
			agendaView2.setDate(cal);
			break;
		case 4:
			DayView dayView1 = (DayView) viewFlipperWeek.getCurrentView()
					.findViewWithTag("DayView");
			// The returned day start becomes the shared DayView selection.
			long d = dayView1.setDate(cal);
			DayView.setSelectedDate(d);
			dayView1.mRedraw = true;
			dayView1.invalidate();
			break;
		case 5:
			WeekGridView weekGridView = ((WeekGridView) viewFlipperWeekCells
					.getCurrentView());
			weekGridView.setDate(cal);
			weekGridView.mRedraw = true;
			weekGridView.invalidate();
			break;
		case 6:
			DayView dayView = (DayView) viewFlipperDay.getCurrentView()
					.findViewWithTag("DayView");
			// returns the date in milliseconds which is rounded to the
			// beginning of the day!
			long d2 = dayView.setDate(cal);
			dayView.mRedraw = true;
			dayView.invalidate();
			MonthView monthView = (MonthView) singleDayView
					.findViewWithTag("MonthView");
			// The month strip and the shared MonthView selection use the day start d2, while the
			// date view takes cal itself.
			monthView.setDate(d2);
			MonthView.setSelectedDate(d2);
			monthView.invalidate();
			DateView dateView = (DateView) viewFlipperDay.getCurrentView()
					.findViewWithTag("DateView");
			dateView.setDate(cal);
			dateView.invalidate();
			singleDayView.invalidate();
			break;
		case 7:
			YearColumnView yearView = (YearColumnView) viewFlipperYearColumn
			.findViewWithTag("CalendarView");
			yearView.setDate(cal);
			yearView.mRedraw = true;
			yearView.invalidate();
			// The year column takes cal as its date but scrolls to today.
			yearView.scrollToDate(CalendarView.getToday());
			break;
		case 8:
			AgendaView2 agendaView = (AgendaView2) findViewById(de.meldaza.personalcalendarlib.R.id.agendaView);
			// Agenda mode ignores cal and scrolls to today.
			agendaView.scrollToToday();
			break;
		}
	}

	/**
	 * Closes the slider first; otherwise "start" mode jumps to the start view and "last" mode
	 * steps back through mViewStack, and once neither has anywhere to go the activity finishes or,
	 * with mConfirmExit, asks first.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed entered");

		// if licence is not valid the back navigation is left to the system
		if (!licenceValid) {
			// Without a valid licence the platform's back handling applies.
			super.onBackPressed();
			return;
		}

		// first close the slider if opened
		if ((slider != null) && slider.isOpened()) {
			slider.animateClose();
			return;
		}

		boolean askForExit = false;
		// In start mode back goes from any view straight to the start view, and from the start
		// view exits or asks.
		if (mBackMode.equals("start")) {
			if (mDefaultView == mViewMode) {
				if (mConfirmExit)
					askForExit = true;
				else
					super.onBackPressed();
			} else
				changeView(mDefaultView);
		} else {
			// Trace with start view 1 and stack [6, 8] in mode 8: 8 is removed, changeView(6)
			// shows 6 and pushes it again, and that push is removed, leaving [6]. The next back
			// removes 6 and changeView(1) clears the stack; with the stack empty, back exits or
			// asks.
			int size = mViewStack.size();
			if (size > 0) {
				// remove current view out of the stack
				mViewStack.remove(size - 1);

				// go back to last view stack item
				size = mViewStack.size();
				if (size > 0) {
					int view = mViewStack.get(size - 1);
					changeView(view);

					// remove last view out of the stack
                    mViewStack.remove(mViewStack.size() - 1);
				} else {
					changeView(mDefaultView);

					// reset view stack
					mViewStack.clear();
				}
			} else {
				if (mConfirmExit)
					askForExit = true;
				else
					super.onBackPressed();
			}

		}
		// The neutral button stores confirm_exit false before finishing, so later exits skip the
		// question; no only closes the dialog.
		if (askForExit) {
			// ask for exit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(de.meldaza.personalcalendarlib.R.string.app_name)
					.setMessage(de.meldaza.personalcalendarlib.R.string.leave_application)
					.setCancelable(false)
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).setNeutralButton(de.meldaza.personalcalendarlib.R.string.ask_again2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
									editor.putBoolean("confirm_exit", false);
									editor.commit();
									PersonalCalendarMain.this.finish();
								}
							})
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									PersonalCalendarMain.this.finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}

		Log.d(TAG, "onBackPressed finished");
	}

	/**
	 * Opens search with request code 3, whose result only redraws the view, and then lets the
	 * superclass handle the request as well.
	 */
	@Override
	public boolean onSearchRequested() {

		Intent i = new Intent(this, SearchActivity.class);
		startActivityForResult(i, 3);

		return super.onSearchRequested();
	}

	public void onRightSwipe() {
		onRightSwipe(0);
	}

	/**
	 * Prepares the hidden page through swipeForwards, which calls decrease(amount) on it, then
	 * flips to it with the right-side animations; viewFlipper must not be null here.
	 */
	public void onRightSwipe(int amount) {
		swipeForwards(amount);
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_right);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_right);
		viewFlipper.showNext();
	}

	public void onLeftSwipe() {
		onLeftSwipe(0);
	}

	/**
	 * Mirror of onRightSwipe: swipeBackwards calls increase(amount) on the hidden page, and the
	 * flip uses the left animations and showPrevious.
	 */
	public void onLeftSwipe(int amount) {
		swipeBackwards(amount);
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_left);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_left);
		viewFlipper.showPrevious();
	}

	/**
	 * Vertical counterpart of onRightSwipe with amount 0 and the bottom animations.
	 */
	public void onBottomSwipe() {
		swipeForwards();
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_bottom);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_bottom);
		viewFlipper.showNext();
	}

	/**
	 * Vertical counterpart of onLeftSwipe with amount 0 and the top animations.
	 */
	public void onTopSwipe() {
		swipeBackwards();
		viewFlipper.setInAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_in_top);
		viewFlipper.setOutAnimation(this, de.meldaza.personalcalendarlib.R.anim.view_transition_out_top);
		viewFlipper.showPrevious();
	}

	private void swipeForwards() {
		swipeForwards(0);
	}

	/**
	 * Prepares the page about to be flipped in: it closes the slider, fixes row counts or copies
	 * the scroll state between the two pages for the current mode, then gives the hidden page the
	 * shown page's date and calls decrease(amount) on it. Only modes 1 to 7 set up view1 and
	 * view2.
	 */
	private void swipeForwards(int amount) {
		int oldState = mViewMode;
		CalendarView view1 = null;
		CalendarView view2 = null;

		closeSlider();

		// Month mode uses six rows, and combi and month-agenda modes use MonthView.numRows, on
		// both pages, so the incoming page matches the outgoing one.
		switch (oldState) {
		case 1:
			view1 = ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(6);
			((MonthView) view2).setActualRowCount(6);
			break;
		case 2:
		case 3:
			view1 = ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(MonthView.numRows);
			((MonthView) view2).setActualRowCount(MonthView.numRows);
			break;
		case 4:
			// dayview
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			// The week grid's height and its scroll offsets mx and my are copied from the shown
			// page to the hidden one, so the flip keeps zoom and scroll position.
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
				((DayView) view2).mx = ((DayView) view1).mx;
				((DayView) view2).my = ((DayView) view1).my;
				((DayView) view1).requestLayout();
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
				((DayView) view1).mx = ((DayView) view2).mx;
				((DayView) view1).my = ((DayView) view2).my;
				((DayView) view1).requestLayout();
			}
			break;
		case 5:
			view1 = (WeekGridView) viewFlipper.getChildAt(0);
			view2 = (WeekGridView) viewFlipper.getChildAt(1);
			break;
		case 6:
			// day view
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			// Single-day pages share the height only; their month strips are kept at one row.
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
			}

			((DayView) view1).getMonthView().setActualRowCount(1);
			((DayView) view2).getMonthView().setActualRowCount(1);

			break;
		case 7:
			view1 = (YearColumnView) viewFlipper.getChildAt(0).findViewWithTag(
					"CalendarView");
			view2 = (YearColumnView) viewFlipper.getChildAt(1).findViewWithTag(
					"CalendarView");
			// Year columns share their height so the zoom survives the flip.
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((YearColumnView) view2).mViewHeight = ((YearColumnView) view1).mViewHeight;
			} else {
				((YearColumnView) view1).mViewHeight = ((YearColumnView) view2).mViewHeight;
			}
			break;
		}
		// Whichever child is shown is the source; e.g. if child 0 shows a month, child 1 receives
		// that month, then decrease(amount), before showNext brings it in.
		if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
			view2.setDate(view1.getDate());
			view2.decrease(amount);
			view2.mRedraw = true;
			view2.invalidate();
		} else {
			view1.setDate(view2.getDate());
			view1.decrease(amount);
			view1.mRedraw = true;
			view1.invalidate();
		}
	}

	private void swipeBackwards() {
		swipeBackwards(0);
	}

	/**
	 * Same preparation as swipeForwards, except that the hidden page is moved with
	 * increase(amount).
	 */
	private void swipeBackwards(int amount) {
		int oldState = mViewMode;
		CalendarView view1 = null;
		CalendarView view2 = null;

		closeSlider();

		switch (oldState) {
		case 1:
			view1 = ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(6);
			((MonthView) view2).setActualRowCount(6);
			break;
		case 2:
		case 3:
			view1 = ((MonthView) viewFlipper.getChildAt(0)
					.findViewWithTag("MonthView"));
			view2 = (MonthView) viewFlipper.getChildAt(1).findViewWithTag(
					"MonthView");
			((MonthView) view1).setActualRowCount(MonthView.numRows);
			((MonthView) view2).setActualRowCount(MonthView.numRows);
			break;
		case 4:
			// dayview
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
				((DayView) view2).mx = ((DayView) view1).mx;
				((DayView) view2).my = ((DayView) view1).my;
				((DayView) view1).requestLayout();
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
				((DayView) view1).mx = ((DayView) view2).mx;
				((DayView) view1).my = ((DayView) view2).my;
				((DayView) view1).requestLayout();
			}
			break;
		case 5:
			view1 = (WeekGridView) viewFlipper.getChildAt(0);
			view2 = (WeekGridView) viewFlipper.getChildAt(1);
			break;
		case 6:
			// day view
			view1 = (DayView) viewFlipper.getChildAt(0).findViewWithTag(
					"DayView");
			view2 = (DayView) viewFlipper.getChildAt(1).findViewWithTag(
					"DayView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((DayView) view2).mViewHeight = ((DayView) view1).mViewHeight;
			} else {
				((DayView) view1).mViewHeight = ((DayView) view2).mViewHeight;
			}

			((DayView) view1).getMonthView().setActualRowCount(1);
			((DayView) view2).getMonthView().setActualRowCount(1);

			break;
		case 7:
			view1 = (YearColumnView) viewFlipper.getChildAt(0).findViewWithTag(
					"CalendarView");
			view2 = (YearColumnView) viewFlipper.getChildAt(1).findViewWithTag(
					"CalendarView");
			if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
				((YearColumnView) view2).mViewHeight = ((YearColumnView) view1).mViewHeight;
			} else {
				((YearColumnView) view1).mViewHeight = ((YearColumnView) view2).mViewHeight;
			}
			break;
		}
		// The hidden page takes the shown page's date and then increase(amount) before
		// showPrevious brings it in.
		if (viewFlipper.getChildAt(0) == viewFlipper.getCurrentView()) {
			view2.setDate(view1.getDate());
			view2.increase(amount);
			view2.mRedraw = true;
			view2.invalidate();
		} else {
			view1.setDate(view2.getDate());
			view1.increase(amount);
			view1.mRedraw = true;
			view1.invalidate();
		}

	}

	/**
	 * Toggles the day pane under the month in the three month modes: a hidden pane is shown with
	 * MonthView.numRows rows and mode 2, a shown pane is hidden with six rows and mode 1; other
	 * modes are unaffected.
	 */
	public void onDoubleTap() {

		// handle monthview in month or in combi view
		if ((mViewMode == 1) || (mViewMode == 2) || (mViewMode == 3)) {
			LinearLayout layout = (LinearLayout) ((View) viewFlipperMonth
					.getParent()).findViewWithTag("LinearLayout");

			combiSplitted = (layout.getVisibility() == View.GONE);
			mViewMode = (combiSplitted) ? 2 : 1;

			MonthView monthView = (MonthView) viewFlipperMonth.getCurrentView()
					.findViewWithTag("MonthView");

			if (combiSplitted) {
				monthView.setActualRowCount(MonthView.numRows);
				layout.setVisibility(View.VISIBLE);

			} else {
				layout.setVisibility(View.GONE);
				monthView.setActualRowCount(6);
			}
		}
	}

	/**
	 * Routes screen-coordinate touches from the grid listener by mode to the year column, the
	 * combi day pane, the single-day grid or the week grid; the result is true in those modes,
	 * except that mode 7 reports true only when its year view was found.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean performed = false;

		if (mViewMode == 7) {
			YearColumnView yearView = (YearColumnView) viewFlipper
					.getCurrentView().findViewWithTag("CalendarView");

			if (yearView != null) {
				yearView.performTouchEvent(event);
				performed = true;
			}
		} else if (mViewMode == 2) {
			((DayView) findViewById(de.meldaza.personalcalendarlib.R.id.dayView1))
					.performTouchEvent(event);
			// Mode 2 targets the combi view's own day pane, not a flipper page.
			performed = true;
		} else if (mViewMode == 6) {
			DayView dayView = (DayView) viewFlipper.getCurrentView().findViewWithTag("DayView");

			if (dayView != null) {
				dayView.performTouchEvent(event);
			}
			performed = true;
		} else if (mViewMode == 4) {
			((DayView) viewFlipper.getCurrentView().findViewWithTag("DayView"))
					.performTouchEvent(event);
			performed = true;
		}

		// false lets the activity's default handling run in all other modes.
		return performed;

	}

	/**
	 * resize views if configuration changes
	 */
	@SuppressLint("NewApi")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Passes the new orientation to the shown views of the current mode; hidden flipper pages
		// and modes 3, 8 and 9 get nothing here. The custom action bar is rebuilt and the slider
		// refilled afterwards.
		super.onConfigurationChanged(newConfig);

		// The orientation is read from the current resources, which hold the new configuration
		// once super has run; other orientation values match neither branch.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			switch (mViewMode) {
			case 1:
				View viewMV1 = (View) viewFlipperMonth.getCurrentView()
						.findViewWithTag("MonthView");
				((CalendarView) viewMV1)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 2:
				View viewMV2c = (View) ((View) viewFlipperMonth
						.getParent()).findViewWithTag("DayView");
				((CalendarView) viewMV2c)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 4:
				View viewDV = (View) viewFlipperWeek.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 5:
				View viewWV = (View) viewFlipperWeekCells.getCurrentView();
				((CalendarView) viewWV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 6:
				View viewMV3 = (View) singleDayView.findViewWithTag("MonthView");
				((CalendarView) viewMV3)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				View viewDV2 = (View) viewFlipperDay.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV2)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				viewDV2.requestLayout();
				View viewCV2 = (View) viewFlipperDay
						.getCurrentView().findViewWithTag("DateView");
				((CalendarView) viewCV2)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			case 7:
				View viewYV = (View) viewFlipperYearColumn.getCurrentView()
						.findViewWithTag("CalendarView");
				((CalendarView) viewYV)
						.setOrientation(Configuration.ORIENTATION_LANDSCAPE);
				break;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			switch (mViewMode) {
			case 1:
				View viewMV1 = (View) viewFlipperMonth.getCurrentView()
						.findViewWithTag("MonthView");
				((CalendarView) viewMV1)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 2:
				View viewMV2c = (View) ((View) viewFlipperMonth
						.getParent()).findViewWithTag("DayView");
				((CalendarView) viewMV2c)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 4:
				View viewDV = (View) viewFlipperWeek.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 5:
				View viewWV = (View) viewFlipperWeekCells.getCurrentView();
				((CalendarView) viewWV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 6:
				View viewMV3 = (View) singleDayView.findViewWithTag("MonthView");
				((CalendarView) viewMV3)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				View viewDV2 = (View) viewFlipperDay.getCurrentView()
						.findViewWithTag("DayView");
				((CalendarView) viewDV2)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				viewDV2.requestLayout();
				View viewCV2 = (View) viewFlipperDay
						.getCurrentView().findViewWithTag("DateView");
				((CalendarView) viewCV2)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			case 7:
				View viewYV = (View) viewFlipperYearColumn.getCurrentView()
						.findViewWithTag("CalendarView");
				((CalendarView) viewYV)
						.setOrientation(Configuration.ORIENTATION_PORTRAIT);
				break;
			}
		}

		// The custom action bar is rebuilt for the new layout only when it is in use.
		if (mCustomActionBar && Build.VERSION.SDK_INT >= 11) {
			setupCustomActionBar(mViewMode);
		}

		if (slider != null) {
			slider.update(this, calendarService);
		}
	}

  /**
   * Shows the sort-order choices; the chosen position plus one becomes the stored order, e.g. the
   * third entry stores 3, and the tasks list is refilled only in tasks mode.
   */
  private void setTasksSortOrder()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(de.meldaza.personalcalendarlib.R.string.tasks_sortOrder)
    .setItems(de.meldaza.personalcalendarlib.R.array.tasks_sortOrder_values, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        TasksView2.mTasksSortOrder = which + 1;
        SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
        editor.putInt("tasksSortOrder", TasksView2.mTasksSortOrder);
        editor.commit();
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
    // The task editor is addressed by class name inside this package, so that class must exist
    // under this name.
    i.setComponent(new ComponentName(getPackageName(), getPackageName() + ".CalendarTaskEdit"));
    i.putExtra("eventId", -1);

    // A missing default tasks calendar shows up as a NullPointerException from
    // getDefaultTasksCalendar().id, which is caught to show a hint and start nothing.
    try
    {
      i.putExtra("calendarId", calendarService.getDefaultTasksCalendar().id);
    }
    catch (NullPointerException e)
    {
      PersonalCalendarMain.showHint(this, null, getString(de.meldaza.personalcalendarlib.R.string.noCalendarForTasks), null);
      return;
    }
    i.putExtra("title", "");
    // The start is today at noon and the end is the selected day at noon, with allDay true; e.g.
    // today 3 May and a selection of 10 May give 3 May 12:00 to 10 May 12:00 local time.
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
    // The remaining extras give the editor empty rule, colour and description fields, an editMode
    // of -1 and task defaults.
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

    // a new task edits no event: the result must not be applied to the one selected before
    CalendarView.resetSelectedEvent();
    // Request code 1 returns through handleCalendarEventEdit.
    startActivityForResult(i, 1);
  }

  /**
   * Opens the editor without an incoming intent.
   */
  public void editEvent(CalendarEvent selectedEvent, Calendar dateSelected, final int editMode)
  {
    editEvent(selectedEvent, dateSelected, editMode, null);
  }

  /**
   * For an existing event the editor intent is built from the event and any passed intent is
   * dropped; for a new event a passed intent keeps its extras and receives the defaults.
   */
  public void editEvent(CalendarEvent selectedEvent, Calendar dateSelected, final int editMode, Intent intent)
  {
    // edit mode 3 skips the permission check
    if (editMode != 3 && !isEditableEvent(selectedEvent)) return;
    // handleCalendarEventEdit saves the editor's result to the selected event (null: a new one).
    CalendarView.selectedEvent = selectedEvent;

    if (selectedEvent != null)
    {
      intent = new Intent();
      intent.setComponent(new ComponentName(getPackageName(), getPackageName() + (selectedEvent.isTask ? ".CalendarTaskEdit" : ".CalendarEventEdit")));
      fillIntent(intent, selectedEvent, editMode);
    }
    else
    {
      Calendar cal;
      try
      {
        // The selection is cloned so zeroing the seconds does not alter the caller's Calendar, and
        // a failed clone uses the current time; e.g. 14:05:37.250 becomes 14:05:00.000.
        cal = dateSelected == null ? Calendar.getInstance() : (Calendar) dateSelected.clone();
      }
      catch (Exception e)
      {
        cal = Calendar.getInstance();
      }
      cal.set(Calendar.SECOND, 0); // starts with second 00
      cal.set(Calendar.MILLISECOND, 0);  // ... and millisecond 000

      // An intent from processStartIntent keeps its title, times and other extras;
      // fillIntentForEmptyEvent1 fills only what is missing.
      if (intent == null)
        intent = new Intent();

      intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".CalendarEventEdit"));
      fillIntentForEmptyEvent1(intent, cal);
    }

    if (!this.licenceValid)
      finish();

    startActivityForResult(intent, 1);
  }

  /**
   * Fills defaults for a new event: title, start, end, all-day, time zone, description and
   * location already in the intent are kept, while id, calendar, rule and colour fields are always
   * written. The CalendarContract column constants used in processStartIntent have the same values
   * as these keys, so an insert intent's data arrives here.
   */
  @SuppressLint("InlinedApi")
  private void fillIntentForEmptyEvent1(Intent i, Calendar cal)
  {
    i.putExtra("eventId", -1);
    i.putExtra("calendarId", getDefaultCalendarId());
    if (!i.hasExtra("title"))
      i.putExtra("title", "");
    // When a start is supplied, cal is moved to it so the default end is measured from that start.
    if (!i.hasExtra("dtstart"))
      i.putExtra("dtstart", cal.getTimeInMillis());
    else
      cal.setTimeInMillis(i.getLongExtra("dtstart", cal.getTimeInMillis()));
    // cal, at the caller's dtstart when one is given, is advanced by the default duration; a dtend
    // the caller supplied is kept. For example, 10:00 with mDefaultDuration 30 gives a dtend of 10:30.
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
    // Availability is offered only when isExtendedExchangeAccount reports true for the default
    // calendar; a missing default calendar leaves it false.
    boolean hasAvailabilityStatus = false;
    try
    {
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
    // Owner and organizer are the default calendar's owner account, or empty strings when it
    // cannot be reached.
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
    // One default reminder in the "<count>;<minutes>,<method>;" format that
    // handleCalendarEventEdit parses, e.g. 15 minutes gives "1;15,1;"; remindersModified makes the
    // result path apply it.
    if (mDefaultReminderTime > -1)
    {
      i.putExtra("reminders", "1;" + mDefaultReminderTime + ",1;");
      i.putExtra("remindersModified", true);
    }
  }

  /**
   * Reads the service's static default calendar id.
   */
  private int getDefaultCalendarId()
  { 
    return CalendarService.mDefaultCalendarId;
  }

  /**
   * null counts as editable, since it stands for a new event. A read-only event shows an alert, or
   * a toast if the alert's resources are missing, and returns false.
   */
  private boolean isEditableEvent(CalendarEvent selectedEvent)
  {
    boolean result = true;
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

  /**
   * Copies the event's fields into editor extras; editMode 2 also rewrites a COUNT rule on the
   * event itself so only the remaining occurrences carry over.
   */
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
        // With COUNT the remaining count is ruleCount minus ruleEventsCounter, e.g. 10 - 3 = 7.
        i.putExtra("ruleCount", selectedEvent.ruleCount - selectedEvent.ruleEventsCounter);
        int pos1 = selectedEvent.rrule.indexOf("COUNT=");
        int pos2 = selectedEvent.rrule.indexOf(';', pos1);
        // When another rule part follows, the ";COUNT=..." segment with its leading separator is
        // replaced, e.g. "FREQ=WEEKLY;COUNT=10;BYDAY=MO" becomes "FREQ=WEEKLY;COUNT=7;BYDAY=MO".
        // When COUNT is last the rule is cut before it and the new count appended:
        // "FREQ=DAILY;COUNT=5" with 2 done becomes "FREQ=DAILY;COUNT=3". Both forms expect a
        // separator before COUNT.
        if (pos2 > 0)
        {
          String s = selectedEvent.rrule.substring(pos1 - 1, pos2);
          selectedEvent.rrule = selectedEvent.rrule.replaceFirst(s, ";COUNT=" + (selectedEvent.ruleCount - selectedEvent.ruleEventsCounter));
        }
        else
          selectedEvent.rrule = selectedEvent.rrule.substring(0, pos1 - 1) + ";COUNT=" + (selectedEvent.ruleCount - selectedEvent.ruleEventsCounter);
        // The event itself now holds the reduced count, not just the extra.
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
    // A colour is sent only for individually coloured events, 0 otherwise.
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
    // Reminders are encoded as "<count>;<minutes>,<method>;...", e.g. 10 minutes with method 1 and
    // 60 with method 2 give "2;10,1;60,2;", and as an empty string when there are none.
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
    // The cached weather texts are passed along to the editor.
    i.putExtra("weather", mWeatherData);
    i.putExtra("weatherForecast", mWeatherForecastData);
  }

  /**
   * Routes results by request code: 1 to handleCalendarEventEdit, 3 to a redraw, 4 to
   * re-registering the preference listener and refreshing; the superclass is called afterwards in
   * every case.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    Log.d(TAG, "entering onActivityResult");
    switch (requestCode)
    {
      case 1:
        handleCalendarEventEdit(this, resultCode, data, mViewMode);
        break;
      case 3:
        invalidateView();
        break;
      case 4:
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(mPreferencesListener);
        // Result code 5 from settings rebuilds the calendar list, reloads events and broadcasts
        // the change; otherwise a pending filter reload shows the please-wait toast once.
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
        // After settings, the view, the weather and the slider are refreshed whatever the result.
        invalidateView();
        updateWeather();
        updateSlider(this);
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

	/**
	 * Turns an editor result into calendar changes: RESULT_OK writes a new, copied or edited event
	 * and its attendees through calendarService, RESULT_CANCELED keeps a requested copy, and
	 * result 2 deletes the selected event. It reads CalendarView's selected event, so that must be
	 * set before the editor starts; editEvent sets it and createTask resets it.
	 */
	public static void handleCalendarEventEdit(Activity activity, int resultCode, Intent data, int viewMode) {
		boolean eventCopied = false;
		if (data != null) {
			eventCopied = data.getBooleanExtra("eventCopy", false);
		}
		// Any earlier copy is dropped; it is set again only if this result asks for one.
		mEventCopy = null;

		switch(resultCode) {
		// event edited/created or copied
		case Activity.RESULT_OK:
		{
			if (data != null) {
				int editMode = data.getIntExtra("editMode", -1);
				int calendarId = data.getIntExtra("calendarId",CalendarService.mDefaultCalendarId);
				// A result without a usable calendar stops with a toast and changes nothing.
				if (calendarId == -1) {
					Toast.makeText(activity, de.meldaza.personalcalendarlib.R.string.noCalendar, Toast.LENGTH_LONG).show();
					break;
				}
				// With copyEvent the selected event is cloned and inserted as a new event, leaving
				// the original untouched.
				boolean makeCopy = data.getBooleanExtra("copyEvent", false);
				boolean isNew = makeCopy;
				// With no selected event the result creates a new one.
				CalendarEvent calEvent = makeCopy ? ((CalendarEvent) CalendarView.getSelectedEvent().clone()) : CalendarView.getSelectedEvent();
				if (calEvent == null) {
					calEvent = new CalendarEvent();
					isNew = true;
					Log.d(TAG, "handleCalendarEventEdit(): create new event");
				}
				else if (!makeCopy) {
					// Only an edited original reaches this switch; copies and new events skip it.
					// An editMode not listed removes nothing here, and the event is updated in
					// place later.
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
						calEvent.id = -1;
						break;
					}
				}
				// mEventCopy refers to this same object, so it carries the values written below.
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

				// Task events take their calendar reference from their task provider; other events
				// take the reference for calendarId, and when setCalendarReference reports a
				// change the organizer follows that calendar's owner.
				if (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_EXCHANGE) {
					calEvent.setCalendarReference(calendarService.getCalendarTasksReference(calendarId));
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (1)");
				}
				else if (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_GOOGLE) {
					calEvent.setCalendarReference(calendarService.getGoogleTasksCalendarReference());
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (2)");
				}
				else if (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS) {
					calEvent.setCalendarReference(calendarService.getOpenTasksCalendarReference());
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (2a)");
				}
				else if (calEvent.setCalendarReference(calendarService.getCalendarReference(calendarId))) {
					Log.d(TAG, "handleCalendarEventEdit(): calendarId modified (3)");
					calEvent.organizer = calEvent.calendarRef.ownerAccount;
				}
				// New events are organised by their calendar's owner account.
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
				// All-day ends are moved one day (86400000 ms) forward, e.g. an end of 10 May
				// 00:00 is stored as 11 May 00:00.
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
				// Colour, background use and title hiding are kept only for individually coloured
				// events; otherwise they reset to 0 and false.
				calEvent.setColor(calEvent.individualColor?data.getIntExtra("colorEvent", 0):0);
				calEvent.setColorAsBackground(calEvent.individualColor?data.getBooleanExtra("colorAsBackground", false):false);
				calEvent.setCategory(data.getStringExtra("category"));
				calEvent.setHideEventTitle(calEvent.individualColor?data.getBooleanExtra("hideEventTitle", false):false);
				calEvent.setSelfAttendeeStatus(data.getIntExtra("selfAttendeeStatus", 0));
				calEvent.setAvailability(data.getIntExtra("availability", 0));
				calEvent.accessLevel = data.getIntExtra("privacy", 0);
				// Encryption is taken from the result only when the application's package name
				// equals the one given; any other package stores the event unencrypted.
				if (mContext.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar")) {
					calEvent.setEncrypted(data.getBooleanExtra("encrypted", false));
				}
				else {
					calEvent.setEncrypted(false);
				}
				// Tasks carry no sticker.
				String stickerId = calEvent.isTask ? "-1" : data.getStringExtra("stickerId");
				int stickerProvider = data.getIntExtra("stickerProvider", 0);
				calEvent.setStickerId(stickerId, stickerProvider);
				if (isNew) {
					calEvent.mStickerProviderModified = false;
				}
				// Reminders are replaced only when the editor marked them modified; otherwise the
				// event keeps its list.
				calEvent.remindersModified = data.getBooleanExtra("remindersModified", false);
				if (calEvent.remindersModified) {
					String strReminders = data.getStringExtra("reminders");
					calEvent.clearReminderList();

					// format: "<count>;<time>,<method>;<time>,<method>;..."
					if (strReminders != null && strReminders.length() > 0)
					{
						// Parsing trace for "2;10,1;60,2;": the count 2 is read first, then "10"
						// and "1" form the first reminder and "60" and "2" the second, each piece
						// being cut off the front of the string.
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

				// When guests are given, the own account is added first as organizer and the event
				// status set to 1; for a new event without guests on a calendar where
				// isExtendedExchangeAccount is true, the own account is added as well.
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
					// Guests are split at the first ',' or, when there is none, at the first ';';
					// e.g. "Ann <a1>, b2" yields "Ann <a1>" and then " b2".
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
						// Without '<' the trimmed text serves as both name and address; with it,
						// the name is the text before '<' and the address the text between '<' and
						// '>'. Empty addresses are skipped.
						pos = nextGuest.indexOf('<');
						if (pos == -1) {
							String name = nextGuest.trim();
							String email = name;
							if (email.length() > 0) {
								Attendee attendee = new Attendee(name, email, 0, 1, 1);
								attendeeList.add(attendee);
							}
						}
						else {
							String name = nextGuest.substring(0, pos).trim();
							int pos2 = nextGuest.indexOf('>');
							String email = nextGuest.substring(pos + 1, pos2).trim();
							if (email.length() > 0) {
								Attendee attendee = new Attendee(name, email, 0, 1, 1);
								attendeeList.add(attendee);
							}
						}
					}
				}
				// Any attendee marks the event as having attendees to be written.
				if (attendeeList != null && attendeeList.size() > 0) {
					calEvent.setHasAttendee(true);
					calEvent.hasAttendeeModified = true;
				}

				// The event is written first and its attendees afterwards, the first attendee call
				// being flagged with first set to true.
				if (isNew)
				{
					calendarService.insertCalendarEvent(calEvent);
				}
				else {
					calendarService.updateCalendarEvent(calEvent, editMode);
				}
				if (hasAttendee) {
					Iterator<Attendee> iter = attendeeList.iterator();
					boolean first = true;
					while (iter.hasNext()) {
						calendarService.updateAttendee(iter.next(), calEvent, first);
						first = false;
					}
				}
				// Redraws the mode the caller passed, which may differ from the current one, and
				// refreshes the slider.
				invalidateView(viewMode);
				updateSlider(activity);
			}
		}
		break;

		case Activity.RESULT_CANCELED:
		{
			// A cancelled editor can still request a copy; the unchanged selected event is then
			// held.
			if (eventCopied) {
				mEventCopy = CalendarView.getSelectedEvent();
			}
		}
		break;

		case 2:
		{
			// Result 2 deletes the selected event with the edit mode the editor returned.
			if (data != null) {
				int editMode = data.getIntExtra("editMode", -1);
				handleCalendarEventDelete(activity, CalendarView.getSelectedEvent(), viewMode, editMode, calendarService);
			}
		}
		break;
		}
	}

	/**
	 * Deletes calEvent after a confirmation unless confirm_deletion is off. The one-element array
	 * lets the final value be passed as the dialog's checked-items list.
	 */
	public static void handleCalendarEventDelete(final Activity activity, final CalendarEvent calEvent, final int viewMode, final int editMode, final CalendarService calService) {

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
					SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
					// Ticking the box stores confirm_deletion as false at once, before yes or no
					// is chosen.
					editor.putBoolean("confirm_deletion", !isChecked);
					editor.commit();
				}
			})
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Deletion and redraw happen only on yes; no leaves everything as it was.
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
		// The slider is refreshed right away, also while the confirmation dialog is still open.
		updateSlider(activity);
	}

	/**
	 * Deletes through the given service when an event is given and clears the selection, then
	 * refreshes the view for viewMode; with a null event only the refresh runs.
	 */
	private static void deleteCalendarEvent(final CalendarEvent calEvent, final int editMode, final int viewMode, final CalendarService calService) {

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
			viewFlipperMonth.getCurrentView().findViewWithTag("MonthView").invalidate();
		}
		invalidateView(viewMode);
	}

	/**
	 * First of three setup dialogs; each next button cancels its dialog and opens the following
	 * one, ending with setupWizard3.
	 */
	public void setupWizard1(Context context) {
		Log.d(TAG, "entering setup wizard 1");
		// The flags are committed before the dialog is shown, so the wizard runs on the first
		// start only, even if a later step is dismissed.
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
		// The current default calendar is preselected; it is stored as display name and account
		// name joined by '%'.
		String defaultCalendar = CalendarView.sharedPrefs.getString("default_calendar", null);
		if (defaultCalendar != null) {
			CalendarReference cf = CalendarService.getCalendarReferenceByDisplayName(defaultCalendar, calendarService.getCalendarReferences());
			int pos = adapter.getPosition(cf);
			spSetupCalendar.setSelection(pos);
		}
		// Each selection sets the service's default calendar and stores it in the same
		// "name%account" form; a spinner also reports its initial selection, so the preselected
		// calendar is written back once.
		spSetupCalendar.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				CalendarReference cf = adapter.getItem((int)id);
				calendarService.setDefaultCalendar(cf.getDisplayName() +"%"+cf.accountName);
				SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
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

		// The fling direction defaults to horizontal; only "vertical" checks the vertical button.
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

		// The two radio buttons are kept exclusive by these click handlers, and OK stores
		// whichever is checked.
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
	 * Called on midnight and on time changes: recomputes today and redraws the current mode.
	 */
	private void dateChanged() {
		CalendarView.setToday();
		invalidateView();
	}

	/**
	 * Prepares event reminders from API 11 when enabled; default_remindDelayEvents is a string
	 * parsed as an int, defaulting to "7".
	 */
	protected static void checkEventReminders(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean remindEvents = prefs.getBoolean("default_remindEvents", false);
		if (remindEvents && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			int remindDelay = Integer.valueOf(prefs.getString("default_remindDelayEvents", "7"));
			PCalNotifier.prepareEventReminders(context, remindDelay);
		}
	}

    /**
     * Empty in this class; the licence runnable in onCreateOptionsMenu calls it after marking the
     * licence invalid, and a subclass can override it.
     */
    protected void verifyLicenseResponse(){
    	
    }

    /**
     * Replaces the navigation callback with one that handles nothing, so spinner choices no longer
     * switch views, and shows a licence toast.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void freezeActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setListNavigationCallbacks(mSpinnerAdapter,new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return false;
		    }
		});
		Toast t = Toast.makeText( getApplicationContext(), "license failure", Toast.LENGTH_LONG);
		t.show();
    }

    /**
     * Shows the not-available dialog here; being protected, it can be overridden by a subclass.
     */
    protected void createReport() {
    	showFunctionNotAvailableDialog(this);
    }

    /**
     * The OK button only closes the dialog.
     */
    public static void showFunctionNotAvailableDialog(Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setMessage(R.string.paid_function).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	       public void onClick(DialogInterface dialog, int id) {
    	      }
    	   });
    	builder.show();
    }

    /**
     * Shows a one-button hint titled with title or the default hint string; when preference is
     * given, OK stores it as the inverse of the don't-show box, so ticking the box stores false.
     */
    public static void showHint(Context context, String title, String message, final String preference) {
    	try  {
    		final Dialog dialog = new Dialog(context);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.hint);
    		TextView textView = (TextView) dialog.findViewById(R.id.tvTitle);
    		if (title != null)
    			textView.setText(title);
    		else 
    			textView.setText(context.getString(R.string.hint));
    		textView = (TextView) dialog.findViewById(R.id.tvMessage);
    		textView.setText(message);
    		
    		// Without a preference key nothing is stored, so the don't-show box is hidden.
    		if (preference == null) {
    			dialog.findViewById(R.id.cbDontShow).setVisibility(View.GONE);
    		}
    		Button button = (Button) dialog.findViewById(R.id.btnOk);
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				CheckBox checkbox = (CheckBox) dialog.findViewById(R.id.cbDontShow);
    				if (preference != null) {
    					SharedPreferences.Editor editor = CalendarView.sharedPrefs.edit();
    					editor.putBoolean(preference, !checkbox.isChecked());
    					// The year-column hint flag is also updated in memory, so changeView stops
    					// showing the hint in this session.
    					if (preference.equalsIgnoreCase("hint_yearColumn"))
    						mShowHintYearColumn = !checkbox.isChecked();
    					editor.commit();
    				}
    				dialog.dismiss();
    			}
    		});

    		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    		DisplayMetrics dm = context.getResources().getDisplayMetrics();
    		// The width is the smaller of screen width minus 100 px and 300 dp; e.g. 1080 px at
    		// density 2 gives min(980, 600) = 600 px.
    		params.width = (int)Math.min(dm.widthPixels - 100, 300 * CalendarView.density);  
    		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params); 
    		Drawable d = new ColorDrawable(Color.WHITE);
    		// Alpha 215 of 255 leaves the white background slightly translucent.
    		d.setAlpha(215);
    		dialog.getWindow().setBackgroundDrawable(d);
    		dialog.show();
    	} catch (Exception e) {
    		// the hint is optional, failures while showing it are ignored
    	}
    }

    /**
     * Shows the changelog string as HTML in a WebView inside a translucent dialog; failures are
     * ignored.
     */
    public void showChanges() {
    	try {    		    
    		final Dialog dialog = new Dialog(this);
    		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		dialog.setContentView(R.layout.changelog);
    		WebView webView = (WebView) dialog.findViewById(R.id.webView);
    		webView.loadDataWithBaseURL(null,"<HTML><BODY>"+getString(R.string.changelog)+"</HTML></BODY>", "text/html", "utf-8", null);
    		Button button = (Button) dialog.findViewById(R.id.btnOk);
    		button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				dialog.dismiss();
    			}
    		});

    		android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
    		DisplayMetrics dm = getResources().getDisplayMetrics();
    		params.width = (int)Math.min(dm.widthPixels - 100, 300 * CalendarView.density);  
    		// The height is capped the same way, e.g. 1920 px at density 2 gives min(1720, 800) =
    		// 800 px.
    		params.height = (int)Math.min(dm.heightPixels - 200, 400 * CalendarView.density);  
    		dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) params); 
    		Drawable d = new ColorDrawable(Color.WHITE);
    		d.setAlpha(215);
    		dialog.getWindow().setBackgroundDrawable(d);
        	dialog.show();
    	} catch (Exception e) {
    		// the changelog is optional, failures while showing it are ignored
    	}
    }

    /**
     * Offers "no category" at index 0 followed by each known category. Category ticks edit a
     * private copy that OK copies into the service, while the no-category tick is written to the
     * service at once and restored on cancel or the negative button.
     */
    public static void selectCategoriesDialog(final Context context, int viewMode) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	final ArrayList<String> selection = (ArrayList<String>) calendarService.mFilterCategories.clone();
    	final boolean filterNoCategory = calendarService.mFilterNoCategory;
    	final String[] origCategories = (String[]) calendarService.getCategories().keySet().toArray(new String[0]);
    	// One slot longer than the category list, for the "no category" entry at index 0.
    	final String[] categories = new String[origCategories.length + 1];
    	boolean[] checked = new boolean[categories.length];
    	checked[0] = calendarService.mFilterNoCategory;
    	categories[0] = context.getString(R.string.no_category);
    	
    	for (int i = 1; i < categories.length; i++) {
    		categories[i] = origCategories[i-1];
    		if (selection.contains(categories[i]))
    			checked[i] = true;
    		else 
    			checked[i] = false;
    	}
    	
    	builder.setTitle(R.string.categories)
    		.setMultiChoiceItems(categories, checked,
    				new DialogInterface.OnMultiChoiceClickListener() {
    					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    						// Index 0 toggles the no-category filter directly; the other indexes
    						// add or remove the category name in the copy.
    						if (which == 0) {
    							calendarService.mFilterNoCategory = isChecked;
    						} else {
    							if (isChecked) {
    								selection.add(categories[which]);
    							} else if (selection.contains(categories[which])) {
    								selection.remove(categories[which]);
    							}
    						}
    					}
    			})
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    	    		// context must be a PersonalCalendarMain, since it is cast to redraw.
    	    		calendarService.mFilterCategories = (ArrayList<String>) selection.clone();
    				((PersonalCalendarMain)context).invalidateView();
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				calendarService.mFilterNoCategory = filterNoCategory;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				calendarService.mFilterNoCategory = filterNoCategory;
    			}
    		});
    	builder.create();
    	builder.show();

    }

    /**
     * Active when the number of selected categories differs from the number of all categories, or
     * when no-category is unticked; e.g. 5 categories with 5 ticked and no-category ticked gives
     * false.
     */
    public static boolean isFiltered() {
    	if (calendarService.mFilterCategories.size() != calendarService.getCategories().size() 
    	|| !calendarService.mFilterNoCategory)
    		return true;
    	return false;
    }

    /**
     * Lists the selected calendars with a tick for each one not filtered out; OK writes the
     * inverse of each tick back as that calendar's filter state and redraws.
     */
    public void selectCalendarFilterDialog(final Context context) {
    	final Dialog dialog = new Dialog(context);
    	dialog.setTitle(R.string.calendar_filter);
    	dialog.setContentView(R.layout.calendar_filter);
    	TreeMap<Integer, CalendarReference> map = calendarService.getCalendarReferences();
    	// A null map is built first by creating the calendars adapter.
    	if (map == null) {
    		calendarService.createCalendarsArrayAdapter();
    		map = calendarService.getCalendarReferences();
    	}
		Iterator<Map.Entry<Integer, CalendarReference>> iter = map.entrySet().iterator();
		final ArrayList<CalendarReference>	calendarList = new ArrayList<CalendarReference>();
		final boolean[] checked = new boolean[map.size()];
		for (int i = 0; iter.hasNext();) {
			CalendarReference cr = iter.next().getValue();
			// i advances only for listed calendars, so checked[i] lines up with calendarList; the
			// array is sized for all calendars, so its last slots may stay unused.
			if (cr.isSelected()) {
				calendarList.add(cr);
				if (cr.isFiltered())
					checked[i] = false;
				else 
					checked[i] = true;
				i++;
			}
		}
    	final CalendarListAdapter adapter = new CalendarListAdapter(context, R.layout.calendar_row_multi, calendarList, true);
    	ListView listView = (ListView) dialog.findViewById(R.id.lvCalendarItem);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			CheckBox cb = (CheckBox)view.findViewById(R.id.cbSelected);
    			// Each tap flips the stored tick and the row's checkbox together; nothing is
    			// applied until OK.
    			checked[position] = !checked[position];
    			cb.setChecked(checked[position]);
    		}
    	});
    	Button button = (Button) dialog.findViewById(R.id.btnOk);
    	button.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			for (int i = 0; i < calendarList.size(); i++) {
    				calendarList.get(i).setFiltered(context, !checked[i]);
    			}
    			dialog.dismiss();
				invalidateView();
    		}
    	});
    	dialog.show();

    }

    /**
     * Handles edit, insert and view intents that IntentProcessor left. Edit and insert open a new
     * event prefilled from the intent; view looks up the event named in the data URI and opens it,
     * or the edit-mode dialog for a recurring occurrence.
     */
    private  void processStartIntent(Intent intent) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (action != null) {
    			if (Intent.ACTION_EDIT.equals(action)
    				|| Intent.ACTION_INSERT.equals(action)
    				|| Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
    				Intent newIntent = new Intent();
    				Calendar cal = Calendar.getInstance();
    				if (intent.hasExtra(Events.TITLE)) 
    					newIntent.putExtra(Events.TITLE, intent.getStringExtra(Events.TITLE));
    				// beginTime and endTime are mapped to the start and end keys; an explicit
    				// start or end extra, checked next, overwrites them.
    				if (intent.hasExtra("beginTime"))
    					newIntent.putExtra(Events.DTSTART, intent.getLongExtra("beginTime", cal.getTimeInMillis()));
    				if (intent.hasExtra("endTime"))
    					newIntent.putExtra(Events.DTEND, intent.getLongExtra("endTime", cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.DTSTART))
    					newIntent.putExtra(Events.DTSTART, intent.getLongExtra(Events.DTSTART, cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.DTEND))
    					newIntent.putExtra(Events.DTEND, intent.getLongExtra(Events.DTEND, cal.getTimeInMillis()));
    				if (intent.hasExtra(Events.ALL_DAY))
    					newIntent.putExtra(Events.ALL_DAY, intent.getBooleanExtra(Events.ALL_DAY, true));
    				if (intent.hasExtra(Events.DESCRIPTION))
    					newIntent.putExtra(Events.DESCRIPTION, intent.getStringExtra(Events.DESCRIPTION));
    				if (intent.hasExtra(Events.EVENT_LOCATION))
    					newIntent.putExtra(Events.EVENT_LOCATION, intent.getStringExtra(Events.EVENT_LOCATION));
    				// Passing the intent carries these extras through fillIntentForEmptyEvent1.
    				this.editEvent(null, null, -1, newIntent);
   				} 	
    			if (Intent.ACTION_VIEW.equals(action)) {
    				long startMillis = intent.getLongExtra("beginTime", 0);
    				long endMillis = intent.getLongExtra("endTime", 0);
    				intent.getIntExtra("attendeeStatus", 0);
    				long id = -1;
    				Uri data = intent.getData();
    				// Path segments are read as [..., id, "EventTime", start, end] when the third
    				// segment is EventTime; otherwise the last segment is the id.
    				if (data != null) {
    					try {
    						List<String> pathSegments = data.getPathSegments();
    						int size = pathSegments.size();
    						// event id, optionally followed by start and end time
    						if (size > 2 && "EventTime".equals(pathSegments.get(2))) {
    							id = Long.parseLong(pathSegments.get(1));
    							if (size > 4) {
    								startMillis = Long.parseLong(pathSegments.get(3));
    								endMillis = Long.parseLong(pathSegments.get(4));
    							} 
    						} else {
    							id = Long.parseLong(data.getLastPathSegment());
    						}
    					} catch (NumberFormatException e) {
    						// When parsing fails after the id was read and a start or end is still
    						// zero, both times are zeroed.
    						if (id != -1 && (startMillis == 0 || endMillis == 0)) {
    							startMillis = 0;
    							endMillis = 0;
    						}
    					}
    				}
    				if (id != -1) {
    					// Events in the given range are read first; if the event is not among
    					// them, it is read on its own.
    					CalendarView.readCalendarEvents(startMillis, endMillis, calendarService, this);
    					CalendarEvent calEvent = calendarService.getFirstInstance((int)id);
    					if (calEvent == null) {
    						calendarService.readCalendarEvent((int)id);
    						calEvent = calendarService.getFirstInstance((int)id);
    					}
    					if (calEvent != null) {
    						// An event without a recurrence rule opens directly in the editor.
    						if (calEvent.rrule == null || calEvent.rrule != null && calEvent.rrule.length() == 0) 
    							editEvent(calEvent, null, -1);
    						else {
    							// For a recurring event the start is shifted by the zone's raw
    							// offset plus DST when it applies, e.g. 3600000 + 3600000 ms for a
    							// zone one hour ahead in summer, and the events under that key are
    							// searched for the id.
    							TimeZone tz = calEvent.getDateStart().getTimeZone();
    							long offSet = tz.getRawOffset();
    							if (tz.inDaylightTime(calEvent.getDateStart().getTime()))
    								offSet += tz.getDSTSavings();
    							Collection<ArrayList<CalendarEvent>> col = calendarService.getEvents(startMillis + offSet);
    							Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
    							while (iter.hasNext()) {
    								ArrayList<CalendarEvent> eventList = iter.next();
    								Iterator<CalendarEvent> iter2 = eventList.iterator();
    								while (iter2.hasNext()) {
    									CalendarEvent event = iter2.next();
    									// Each instance with the id is opened; one with an active
    									// rule shows the edit-mode dialog instead.
    									if (event.id == id) {
    										if (event.getRuleActivated()) {
    											CalendarView.showEditModeDialog(this, event);
    										} else
    											editEvent(event, null, -1);
    									}
    								}
    							}
    						}
    					}
    				}
    			}
    		}
    	}
    }

    /**
     * Finds contact events from today to remindDaysInAdvance days ahead and hands them to the
     * notifier; it returns at once when the preference is off, below API 11, or when the package
     * name contains "free".
     */
    protected static void checkNextContactEvents(Context context, boolean midnight) {
		
		Log.d(TAG, "checkNextContactEvents() entered");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean remindContactEvents = prefs.getBoolean("default_remindContactEvents", false);
        if (!remindContactEvents || Build.VERSION.SDK_INT < 11 || context.getPackageName().contains("free"))
        	return;
        
        int remindDaysInAdvance = Integer.valueOf(prefs.getString("default_remindDaysInAdvance", "1"));
        int remindDelay = Integer.valueOf(prefs.getString("default_remindDelay", "7"));
        boolean playSound = prefs.getBoolean("default_remindPlaySound", true);
        Calendar today = Calendar.getInstance(Locale.getDefault());
        long startDate;
        // offset is the zone's offset at this moment, DST included.
        int offset = today.getTimeZone().getOffset(today.getTimeInMillis());
        
        today.set(Calendar.MILLISECOND, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.AM_PM, 0);
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        // Adding the offset turns local midnight into the day key; e.g. at UTC+2, local midnight
        // of 3 May is 2 May 22:00 UTC, and adding 2 h gives 3 May 00:00 UTC.
        startDate = today.getTimeInMillis()+offset;
         
        today.add(Calendar.DAY_OF_YEAR, remindDaysInAdvance);
        long endDate = today.getTimeInMillis()+offset;
        // A separate service instance reads the range, so the activity's service and its data are
        // left alone.
        CalendarService c = new CalendarService();
        c.initialize(context);
        // The rule window is set to the same range that readCalendar is given below.
        c.mRuleStartDate.setTimeInMillis(startDate);
        c.mRuleStopDate.setTimeInMillis(endDate);
        TreeMap<Long, ArrayList<CalendarEvent>> tmpEventMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> tmpEventEndMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		TreeMap<Long, ArrayList<CalendarEvent>> tmpEventBetweenMap = new TreeMap<Long, ArrayList<CalendarEvent>>();
		HashMap<Integer, CalendarEvent> tmpIdSet = new HashMap<Integer, CalendarEvent>();
		HashSet<String> tmpSyncIdSet = new HashSet<String>();
		HashMap<Integer,Long> tmpRuleStartedIdMap = new HashMap<Integer,Long>();
		HashMap<Integer,Long> tmpRuleStoppedIdMap = new HashMap<Integer,Long>();
		HashMap<Integer, CalendarEvent> tmpRuleStartedEventMap = new HashMap<Integer, CalendarEvent>();
		HashMap<Integer, CalendarEvent> tmpRuleStoppedEventMap = new HashMap<Integer, CalendarEvent>();
		HashMap<String, Long> tmpEventToReplaceMap = new HashMap<String,Long>();
		TreeMap<Integer, CalendarEvent> tmpEventReplacedMap = new TreeMap<Integer, CalendarEvent>();
		// The temporary maps receive what readCalendar produces; only tmpEventMap is read
		// afterwards.
		c.readCalendar(startDate, endDate+1, new TreeMap[] { tmpEventMap, tmpEventBetweenMap, tmpEventEndMap }, tmpIdSet, tmpSyncIdSet, new HashMap[] {tmpRuleStartedIdMap, tmpRuleStoppedIdMap, tmpRuleStartedEventMap, tmpRuleStoppedEventMap}, tmpEventReplacedMap, tmpEventToReplaceMap);
        ArrayList<CalendarEvent> birthdays = new ArrayList<CalendarEvent>();
		// startDate and endDate are already day keys (a local date as UTC midnight); the upper
		// bound gets +1 because subMap excludes its end key, so the day of endDate is scanned too.
		SortedMap<Long,  ArrayList<CalendarEvent>> map = tmpEventMap.subMap(startDate, endDate+1);
		if (map != null && map.size() > 0) {
			Iterator<Long> mapIter = map.keySet().iterator();
			while (mapIter.hasNext()) {
				ArrayList<CalendarEvent> list = map.get(mapIter.next());
				if (list != null) {
					Iterator<CalendarEvent> iter = list.iterator();
					while (iter.hasNext()) {
						CalendarEvent calEvent = iter.next();
						// Only contact events are kept for the notification.
						if (calEvent.isContactEvent()) {
							birthdays.add(calEvent);
							Log.d(TAG,"checkNextContactEvents(): add birthday "+calEvent);
						}
					}
				}
			}
		}
		// midnight tells the notifier whether this check came from the midnight alarm.
		PCalNotifier.updateContactNotification(context, startDate, birthdays, playSound, remindDelay, midnight);	
		Log.d(TAG, "checkNextContactEvents() finished");
    }

    /**
     * Arms a repeating RTC_WAKEUP alarm at the next local midnight, repeating every 24 * 60 * 60 *
     * 1000 ms, that broadcasts MIDNIGHT_PASSED; e.g. called at 18:30 on 3 May, the first broadcast
     * is due at 00:00 on 4 May.
     */
    public static void startMidnightBroadcastIntent(Context context) {
    	Log.d(TAG,"startMidnightBroadcastIntent(): set AlarmManager");
    	Calendar cal = Calendar.getInstance();
 		cal.setTimeInMillis(System.currentTimeMillis());
 		cal.set(Calendar.MILLISECOND, 0);
 		cal.set(Calendar.AM_PM, 0);
 		cal.set(Calendar.HOUR_OF_DAY, 0);
   		cal.set(Calendar.HOUR, 0);
 		cal.set(Calendar.MINUTE, 0);
 		cal.set(Calendar.SECOND, 0);
 		cal.add(Calendar.DAY_OF_MONTH, 1);
 		Intent intent = new Intent("de.meldaza.personalcalendar.MIDNIGHT_PASSED");
 		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, and
 		// setting an alarm for the same PendingIntent replaces the earlier one, so only one alarm
 		// stays armed.
 		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
 		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 24*60*60*1000, pendingIntent);
		Log.d(TAG,"startMidnightBroadcastIntent() finished");
    }

    /**
     * Starts the widget weather task with the given context.
     */
    public static void updateWeatherForWidget(Context context) {
		 Log.d(TAG, "updateWeatherForWidget() called");
		 WeatherForWidgetTask weatherForWidgetTask = new WeatherForWidgetTask();
		 weatherForWidgetTask.execute(context);
    }

	/**
	 * With weather shown, parses the saved forecasts into the static fields at once, null on a
	 * parse failure, then starts the network refresh; from API 17 the refresh waits 4000 ms and is
	 * dropped if the activity is finishing or destroyed.
	 */
	@SuppressLint("NewApi")
	public void updateWeather() {
		Log.d(TAG, "updateWeather() entered");

		boolean showWeather = sharedPrefs.getBoolean("default_showWeather", false);
		if (showWeather) {
			WeatherHttpClient weatherClient = new WeatherHttpClient();
			final String savedForecastData = WeatherHttpClient.readForecastData(this);
			final String savedDailyForecastData = WeatherHttpClient.readDailyForecastData(this);

			WeatherForecast forecast = new WeatherForecast();
			try {
				mForecastWeather = JSONWeatherParser.getForecastWeather(savedForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				mForecastWeather = null;
			}
			WeatherForecast dailyForecast = new WeatherForecast();
			try {
				mDailyForecastWeather = JSONWeatherParser.getDailyForecastWeather(savedDailyForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				mDailyForecastWeather = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// isDestroyed needs API 17, which is why the delayed path is limited to
						// JELLY_BEAN_MR1 and later.
						if(isFinishing() || isDestroyed())
							return;
						updateWeatherAsync(savedForecastData, savedDailyForecastData);
					}
				}, 4000);
			} else {
				updateWeatherAsync(savedForecastData, savedDailyForecastData);
			}
		}
		Log.d(TAG, "updateWeather() finished");
	}

	/**
	 * Starts two forecast tasks with location, language, units, a mode value and the matching
	 * saved data; exceptions while starting them are dropped.
	 */
	private void updateWeatherAsync(String savedForecastData, String savedDailyForecastData) {
		String loc = sharedPrefs.getString("default_weatherLocation", "");
		String units = sharedPrefs.getString("default_weatherUnits", "metric");
		String locale = getResources().getConfiguration().locale.getLanguage();

		try {
			JSONForecastWeatherTask forecast3HourTask = new JSONForecastWeatherTask();
			// The mode value "0" marks the 3-hour forecast in JSONForecastWeatherTask.
			forecast3HourTask.execute(loc, locale.toLowerCase(Locale.US), units, "0", savedForecastData);

			// The second task's mode value is the package name length minus 10, replaced by 2 when
			// above 14; e.g. a 30-character name gives 20 and then 2. Any value other than "0"
			// makes the task parse the result as daily.
			int placeHolder = getPackageName().length() - 10;
			if (placeHolder > 14)
				placeHolder = 2;

			JSONForecastWeatherTask forecastDailyTask = new JSONForecastWeatherTask();
			forecastDailyTask.execute(loc, locale.toLowerCase(Locale.US), units, String.valueOf(placeHolder), savedDailyForecastData);
		} catch (Exception e) {
			// failures while starting the tasks are ignored
		}
	}

	/**
	 * Refills the slider and returns its result, or false when the slider or the service is
	 * missing.
	 */
	public static boolean updateSlider(Activity activity) {
		if (slider != null && calendarService != null) {
			return slider.update(activity, calendarService);
		}
		return false;
	}

	/**
	 * Closes the slider with animation if it is open; the swipe methods call it first.
	 */
	public static void closeSlider() {
		if (slider != null && slider.isOpened()) {
			slider.animateClose();
		}
	}

	/**
	 * True only when the slider exists and is open.
	 */
	public static boolean isSliderOpen() {
		if (slider != null && slider.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Background fetch of current weather into mWeatherData; the DayForecast it returns is a new
	 * instance the task does not fill, and onPostExecute only calls the superclass.
	 */
	private class JSONWeatherTask extends AsyncTask<String, Void, DayForecast> {

		@Override
		protected DayForecast doInBackground(String... params) {
			DayForecast weather = new DayForecast();
			WeatherHttpClient weatherClient = new WeatherHttpClient();
			mWeatherData = weatherClient.getWeatherData(PersonalCalendarMain.this,
					params[0], params[1], params[2], params[3]);

			return weather;
		}

		@Override
		protected void onPostExecute(DayForecast weather) {
			super.onPostExecute(weather);
		}
	}

	/**
	 * Fetches one forecast in the background and parses it; on the UI thread it stores the result
	 * in the daily or the 3-hour static field, redraws and notifies listeners.
	 */
	private class JSONForecastWeatherTask extends AsyncTask<String, Void, WeatherForecast> {

		/**
		 * Starts true and is cleared when the mode parameter is "0".
		 */
		boolean mDaily = true;

		@Override
		protected WeatherForecast doInBackground(String... params) {
			Log.d(TAG, "JSONForecastWeatherTask doInBackground() entered");

			WeatherHttpClient weatherClient = new WeatherHttpClient();
			// Both tasks write this static field, so it holds whichever response arrived last; a
			// null response ends the task with a null result.
			mWeatherForecastData = weatherClient.getForecastWeatherData(PersonalCalendarMain.this,
					params[0], params[1], params[2], params[3], params[4], true);
			if(mWeatherForecastData == null) {
				return null;
			}
			if (params[3].equals("0")) {
				mDaily = false;
			}

			WeatherForecast forecast = new WeatherForecast();
			try {
				if (mDaily)
					forecast = JSONWeatherParser.getDailyForecastWeather(mWeatherForecastData);
				else
					forecast = JSONWeatherParser.getForecastWeather(mWeatherForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				forecast = null;
			}
			Log.d(TAG, "JSONForecastWeatherTask doInBackground() finished");
			return forecast;
		}

		/**
		 * Runs on the UI thread: a non-null forecast replaces the matching field, redraws every
		 * mode except agenda, tasks, week and year column, and updates the slider's weather.
		 * WEATHER_UPDATED is broadcast even when the fetch failed.
		 */
		@Override
		protected void onPostExecute(WeatherForecast forecastWeather) {
			super.onPostExecute(forecastWeather);
			Log.d(TAG, "JSONForecastWeatherTask onPostExecute() entered");

			if (forecastWeather != null) {
				if (mDaily)
					mDailyForecastWeather = forecastWeather;
				else
					mForecastWeather = forecastWeather;

				if(mViewMode != 8 && mViewMode != 9
					&& mViewMode != 4 && mViewMode != 7) {
					invalidateView();
				}
				slider.updateWeather(PersonalCalendarMain.this);
			}

			Intent i = new Intent("de.meldaza.personalcalendar.WEATHER_UPDATED");
			if (i != null && PersonalCalendarMain.this != null) {
				PersonalCalendarMain.this.sendBroadcast(i);
			}

			Log.d(TAG, "JSONForecastWeatherTask onPostExecute() finished");
		}
	}

	/**
	 * Receiver for time, midnight, reminder, provider and sync broadcasts; each resume of the
	 * activity registers a new one and links it through setContext.
	 */
	public static class PCReceiver extends BroadcastReceiver {

		/**
		 * Static, so every receiver instance shares the last linked activity, including instances
		 * created without setContext.
		 */
		private static Activity mActivity;

		public void setContext(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.d(TAG, "intent action = " + action);

				// After boot the midnight alarm is re-armed and both reminder checks run.
				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
					startMidnightBroadcastIntent(context);
					checkNextContactEvents(context, false);
					checkEventReminders(context);
				} else if ("de.meldaza.personalcalendar.MIDNIGHT_PASSED".equals(action)) {
					// At midnight today and the slider are refreshed when an activity is linked,
					// then contact reminders are re-checked and the alarm re-armed for the next
					// day.
					if (mActivity instanceof PersonalCalendarMain) {
						((PersonalCalendarMain) mActivity).dateChanged();
						updateSlider(mActivity);
					}
					checkNextContactEvents(context, true);
					startMidnightBroadcastIntent(context);
				} else if ("de.meldaza.personalcalendar.REMIND_BIRTHDAY".equals(action)) {
					// Reminder actions are passed with their extras to the notifier.
					PCalNotifier.processBirthdayBroadcastEvent(context, intent.getExtras());
				} else if ("de.meldaza.personalcalendar.REMIND_EVENT".equals(action)) {
					PCalNotifier.showEventNotification(context, intent.getExtras());
				} else if (action.equals(Intent.ACTION_TIME_CHANGED) ||
						action.equals(Intent.ACTION_DATE_CHANGED) ||
						action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					// Time, date and zone changes refresh today and the slider like midnight, then
					// re-check both reminder kinds without re-arming the alarm.
					if (mActivity instanceof PersonalCalendarMain) {
						((PersonalCalendarMain) mActivity).dateChanged();
						updateSlider(mActivity);
					}
					checkNextContactEvents(context, false);
					checkEventReminders(context);
				} else if (mActivity instanceof PersonalCalendarMain) {
					// Any remaining action while the activity is paused is only recorded; onResume
					// performs the reload.
					if (mPaused) {
						Log.d(TAG, "PersonalCalendarMain paused => reload executed later");
						mReloadRequested = true;
						return;
					}
					if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
						if (calendarService != null) {
							// A service without a context gets the activity's base context before
							// reloading.
							if (calendarService.context == null)
								calendarService.context = mActivity.getBaseContext();
							calendarService.reloadEvents(mContext);
						}

						Log.d(TAG, "provider changed");
						updateSlider(mActivity);
						checkEventReminders(context);
					} else if (action.equals("de.meldaza.personaltasksr.SYNC_COMPLETED") && calendarService != null) {
						if (calendarService.context == null)
							calendarService.context = mActivity.getBaseContext();

						// A sync result triggers a reload only when it reports changed rows.
						int rows = intent.getIntExtra("rowsChanged", 0);
						if (rows > 0 && calendarService != null) {
							calendarService.reloadEvents(mContext);
							updateSlider(mActivity);
						}
					}
				} else if (action.equals("de.meldaza.personalcalendar.UPDATE_WEATHER")) {
					// Reached only when mActivity is not a PersonalCalendarMain, since the branch
					// above otherwise takes every remaining action.
					updateWeatherForWidget(context);
				}
			}

			Log.d(TAG, "onReceive() finished");
		}
	}
}
