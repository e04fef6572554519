package de.meldaza.personalcalendar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.SpinnerViewAdapter;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.view.AgendaView2;
import de.meldaza.personalcalendar.view.FastView;
import de.meldaza.personalcalendar.view.TasksView2;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class PersonalCalendarMain extends PCalActivity {

	public static String PACKAGE_NAME;
	public static String mBackMode;
	public static boolean mConfirmExit;
	public static boolean mShowContactBirthyDays = false;
	/**
	 * Shared current date, read and written by static code across the app; it starts at the time
	 * the class is loaded.
	 */
	public static Calendar date = Calendar.getInstance();


	private static int mDefaultView;
	public static boolean mStartWithWidgetView;


	public static CalendarService calendarService;

	/**
	 * Request codes for started activities; each value must be unique so results can be told
	 * apart.
	 */
	public static final int CALENDAREVENT_EDIT = 1;
	public static final int CALENDAREVENT_DELETE = 2;
	public static final int CALENDAREVENT_SEARCH = 3;
	public static final int PREFERENCES_EDIT = 4;
	public static final int PREFERENCES_INIT_RELOAD = 5;
	/**
	 * Intent action names carry the package name as a prefix, so they do not clash with other
	 * apps' broadcasts.
	 */
	public static final String MIDNIGHT_PASSED = "de.meldaza.personalcalendar.MIDNIGHT_PASSED";
	public static final String REMIND_BIRTHDAY = "de.meldaza.personalcalendar.REMIND_BIRTHDAY";
	public static final String REMIND_EVENT = "de.meldaza.personalcalendar.REMIND_EVENT";
	/**
	 * Menu ids; ID_BASE_MENU is 0 and the others must stay distinct from it.
	 */
	public static final int ID_MAIN_MENU = 1;
	public static final int ID_AGENDA_MENU = 2;
	public static final int ID_TASK_MENU = 3;
	public static final int ID_BASE_MENU = 0;
	private static final int GOTO_DATE_DIALOG_ID = 10;
	public static Context mContext;
	public static boolean mPaused;

	/**
	 * clone of copied event
	 */
	public static CalendarEvent mEventCopy = null;
	public static boolean mReloadPrefChanged;

	private static ViewFlipper viewFlipperMonth;
	private static ViewFlipper viewFlipperWeek;
	private static ViewFlipper viewFlipperDay;
	private static ViewFlipper viewFlipperWeekCells;
	private static ViewFlipper viewFlipperYearColumn;
	/** whether the year column hint is still to be shown **/
	private static boolean mShowHintYearColumn = true;
	private static TextView mTitleTextView;
	private static FastView slider;
	private static ViewFlipper viewFlipper;
	private static SpinnerViewAdapter mSpinnerAdapter;
	private static AgendaView2 agendaView;
	private static TasksView2 tasksView;
	private static LinearLayout singleDayView;
	public static ArrayList<Integer> viewIds = new ArrayList<Integer>();

	// contains the menu entries
	public static HashSet<String> mMenuEntries;
	public int mViewMode;

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferencesListener;

	private static String mWeatherForecastData;
	public static WeatherForecast mDailyForecastWeather;
	public static WeatherForecast mForecastWeather;
	public static int mDefaultDuration;
	public static File DATA_DIR;
	public static boolean mHintCalendarColorShown = false;
	public static boolean mHintEventColorShown = false;


	/** stack of shown views */
	private ArrayList<Integer> mViewStack;
	public Handler mHandler;
	public static boolean mActive = false;
	/** default reminder time */
	private static int mDefaultReminderTime = -1;
	public static int mMainColor;
	/** indicates that the reload thread should be stopped */
	public static boolean stopReloadThread = false;
	private static boolean mReloadRequested = false;
	private static final String TAG = PersonalCalendarMain.class.getSimpleName();
	protected boolean mIsIntentFromWidget;
	private static String mWeatherData;

	private View.OnLongClickListener longClickListener;
	private View.OnTouchListener touchListener;
	private RelativeLayout mCanvasContainer;
	private boolean combiSplitted = false;
	private PCReceiver mBroadcastReceiver = null;

    public static SharedPreferences sharedPrefs;
    private boolean mEncryptEvents = false;


    private boolean mDVMonthViewAtBottom = false;
    private boolean mDVShowWeekRow = true;
    private boolean mDVShowDateColumn = true;


    private SMultiWindowManager mMWM;
    private boolean mOwnActivityCalled = false;
    private boolean mCustomActionBar = false;
    private Menu mOptionsMenu;

    private int mResult = 0;

    protected boolean licenceValid = true;


    /**
     * Handles the go-to-date picker: moves the shared current date to the chosen day and shows
     * that day in the current view mode.
     */
    private DatePickerDialog.OnDateSetListener mGotoDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // jump to the selected day
            Calendar cal = (Calendar) PersonalCalendarMain.date.clone();
            // DatePicker months are zero-based like Calendar.MONTH, so they pass through
            // unchanged; picking 15 March gives monthOfYear 2. set(y, m, d) keeps the hour and
            // minute of the cloned date.
            cal.set(year, monthOfYear, dayOfMonth);
            // The shared date is set separately, so showDate gets its own object and does not work
            // on the static field itself.
            PersonalCalendarMain.date.set(year, monthOfYear, dayOfMonth);
            showDate(cal, mViewMode);
        }
    };
}
