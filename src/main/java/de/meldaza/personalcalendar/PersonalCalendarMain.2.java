package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.FastView;
import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Main activity. Loads preferences into static fields, sets up the calendar service and views, and
 * keeps those fields in sync through a preference listener.
 */
public class PersonalCalendarMain extends PCalActivity {

	public static Context mContext;

	public static String mBackMode;

	public static boolean mConfirmExit;

	public static boolean mShowContactBirthyDays = false;

	private static boolean mShowHintYearColumn = true;

	public static int mMainColor;

	public static CalendarService calendarService;

	public static boolean mPaused;

	public static boolean mReloadPrefChanged;

	public static int mDefaultDuration;

	public static HashSet<String> mMenuEntries;

	public static ArrayList<Integer> viewIds = new ArrayList<Integer>();

	private static int mDefaultReminderTime = -1;

	public static SharedPreferences sharedPrefs;

	private static int mDefaultView;

	public Handler mHandler;

	public static File DATA_DIR;

	public static String PACKAGE_NAME;

	private static final String TAG = PersonalCalendarMain.class
			.getSimpleName();

	private static TextView mTitleTextView;

	protected boolean mIsIntentFromWidget;

	public static boolean mStartWithWidgetView;

	private static FastView slider;

	private SMultiWindowManager mMWM;

	private OnSharedPreferenceChangeListener mPreferencesListener;

	public int mViewMode;

	private ArrayList<Integer> mViewStack;

	private PCReceiver mBroadcastReceiver = null;

	private boolean mEncryptEvents = false;

	private boolean mDVMonthViewAtBottom = false;

	private boolean mDVShowWeekRow = true;

	private boolean mDVShowDateColumn = true;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PACKAGE_NAME = getPackageName();
		DATA_DIR = getDir("log", MODE_PRIVATE);
		mContext = getApplicationContext();
		mHandler = new Handler();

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
		// Yields ids 1..n, where n is the entry count at this point: 8 entries, or 9 on API 14 and
		// above.
		for (int i = 0; i < mMenuEntries.size(); i++)
			viewIds.add(i + 1);

		mDefaultDuration = 60;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (sharedPrefs != null) {
			// Default main color is rgb(0, 105, 130).
			mMainColor = sharedPrefs.getInt("pref_mainColor",
					Color.rgb(0, 105, 130));
			mShowContactBirthyDays = sharedPrefs.getBoolean(
					"default_showContactBirthdays", false);
			mShowHintYearColumn = sharedPrefs.getBoolean("hint_yearColumn",
					true);
			mEncryptEvents = sharedPrefs.getBoolean("pref_encryptEvents", false);

			String str = sharedPrefs.getString("pref_defaultDuration", "1:00");
			try {
				// Converts the "h:mm" duration preference to minutes. For example, "1:30" gives 1
				// * 60 + 30 = 90. A part that is not a number falls back to 60 minutes.
				mDefaultDuration = Integer.valueOf(str.substring(0,
						str.indexOf(":")))
						* 60
						+ Integer.valueOf(str.substring(str.indexOf(":") + 1));
			} catch (NumberFormatException e) {
				mDefaultDuration = 60;
			}

			try {
				// -1 is used when the reminder preference is missing or not a number.
				mDefaultReminderTime = Integer.valueOf(sharedPrefs.getString(
						"pref_standardReminder", "-1"));
			} catch (Exception e) {
				mDefaultReminderTime = -1;
			}

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				try {
					// getStringSet needs API 11. When the key is stored, its set replaces the
					// built-in defaults assembled above. Any exception leaves the defaults in
					// place.
					mMenuEntries = (HashSet<String>) sharedPrefs.getStringSet(
							"default_menuEntries", mMenuEntries);
					// Read before the version bookkeeping at the end of onCreate overwrites it, so
					// this still holds the previously installed version. Zero means no version is
					// stored yet, so nothing is added.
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
		initDate();

		mViewStack = new ArrayList<Integer>();

		// initialize calendarService
		CalendarView.mServiceInitialized = false;
		calendarService = new CalendarService();
		calendarService.clear();
		calendarService.initialize(this);
		Log.d(TAG, "calendar service initialized");

		// set default view
		String defaultView = sharedPrefs.getString("default_view", "MonthView");
		mStartWithWidgetView = sharedPrefs
				.getBoolean("widget_startBehaviour", true);
		// A "calendarView" extra marks a start from the widget. It only replaces the default view
		// when "widget_startBehaviour" is set, but the widget flag is raised either way.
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

		// Maps the view name to its mode number. Unknown names keep mode 1 (MonthView).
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
			// requestWindowFeature above must come before setContentView.
			setContentView(R.layout.main);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView);
		} else {
			setContentView(R.layout.main);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView);
			// initialize action bar for android version >= 3.0
			if (android.os.Build.VERSION.SDK_INT < 14)
				mTitleTextView.setVisibility(View.GONE);
			setupActionBar(viewMode);
		}

		initViews(defaultView);
		// Read from mViewMode after initViews, not from the local viewMode computed above.
		mDefaultView = mViewMode;
		Log.d(TAG, "default view set to " + defaultView);

		// initialize listeners for input events
		initListeners();

		// Both pages of the day view flipper get the same layout settings, so flipping between
		// them never shows a mismatch. Each page is expected to hold a "DayView" and a
		// "DateViewColumn" tagged child.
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

		// Multi-window setup only runs on Samsung devices that report support. Any failure is
		// swallowed so startup continues.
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
			// The widget hint is shown only when the setup wizard is not; its flag is committed
			// first so the hint appears once.
			Log.d(TAG, "run setup wizard");
			setupWizard1(this);
		} // open widget hint
		else if (!sharedPrefs.getBoolean("widgetChangesShown", false)) {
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
					// Only a real change of the setting adds or removes contact events, so
					// repeated notifications do not add them twice.
					if (b != mShowContactBirthyDays) {
						mShowContactBirthyDays = b;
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
								CalendarEvent calEvent = (CalendarEvent) iter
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
					// Redraw so the new color shows at once.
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
					// Flag is set before the reload starts.
					mReloadPrefChanged = true;
					calendarService.reloadEvents(mContext);
				} else if (paramString.compareTo("pref_defaultDuration") == 0) {
					String str = sharedPrefs.getString("pref_defaultDuration",
							"1:00");
					// Same "h:mm" to minutes conversion as in onCreate. For example, "0:45" gives
					// 0 * 60 + 45 = 45.
					mDefaultDuration = Integer.valueOf(str.substring(0,
							str.indexOf(":")))
							* 60
							+ Integer.valueOf(str.substring(str.indexOf(":") + 1));
				} else if (paramString.compareTo("default_menuEntries") == 0) {
					// A new menu set drops the view history and rebuilds the action bar for the
					// current mode.
					mMenuEntries = (HashSet<String>) sharedPrefs.getStringSet(
							"default_menuEntries", mMenuEntries);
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
					checkNextContactEvents(PersonalCalendarMain.this, false);
				} else if (paramString.compareTo("default_remindEvents") == 0) {
					// Reminders are only checked when the setting is turned on, not when it is
					// turned off.
					if (sharedPrefs.getBoolean("default_remindEvents", false))
						checkEventReminders(PersonalCalendarMain.this);
				}
			}
		};

		processStartIntent(getIntent());
		updateWeather();

		if (calendarService.isCalendarFilterActive()) {
			Toast.makeText(this, R.string.calendar_filter_active,
					Toast.LENGTH_SHORT).show();
		}

		Log.d(TAG, "! main initialization completed");
		Log.d("", "-------------------------------------------");

		// The fast view opens on start only when the slider is available and the preference asks
		// for it.
		if (updateSlider(this)) {
			if (sharedPrefs.getBoolean("fastView_openOnStart", false)) {
				final boolean autoClose = sharedPrefs.getBoolean(
						"fastView_autoClose", true);
				slider.animateOpen();
				if (autoClose && mHandler != null) {
					// Auto-close after 5000 ms (5 s), unless the user has used the slider or it is
					// already closed.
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
		
		
		// Version bookkeeping runs last so that earlier checks of "lastVersion" see the old value.
		// On first start both versions are stored, and "firstVersion" only if it is still unset.
		// On later upgrades the change list is shown, except when coming from 113 or 135; those
		// keep their stored lastVersion.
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
				Editor editor = sharedPrefs.edit();
				editor.putInt("lastVersion", actVersion);
				editor.commit();
				showChanges();
			}
		} catch (NameNotFoundException e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set before anything else in the pause handling so other code can see that the activity
		// is paused.
		mPaused = true;

		Log.d(TAG, "onPause() called");

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is ignored.
		if (mBroadcastReceiver != null) {
			try {
				unregisterReceiver(mBroadcastReceiver);
			} catch (IllegalArgumentException e) {
			}
		}
	}

}
