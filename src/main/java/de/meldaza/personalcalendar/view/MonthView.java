/*
 * Draws a calendar month grid of up to six week rows by seven day cells on a canvas. Each cell can
 * show a weekday title, day number, moon phase, weather, week number, events, tasks, time bars and
 * stickers, and touches and flings are mapped back to dates. Preferences are read into mostly
 * static fields once in the constructor and updated in onSharedPreferenceChanged, while
 * setActualRowCount, setDate, increase and decrease set the rows and date that onDraw renders.
 * onDraw works in passes: cell backgrounds and labels, then events per cell through drawEvent and
 * drawTimeBar, then grid lines and the selected day. The first pass fills mRectList with each
 * cell's start millis, which setTouchPosition, performSingleTap and the gesture listener read to
 * turn a cell index into a date, and rowForEvent records which event lines each cell has taken so
 * that multi-day events keep the same line in later cells.
 */
package de.meldaza.personalcalendar.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.Utils;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Class MonthView is part of PersonalCalendar.
 * This class draws a month view with at maximum 6 lines.
 */
public class MonthView extends CalendarView {
	private final static String TAG = MonthView.class.getSimpleName();
	/**
	 * Used as the row stride when indexing mRectList (numCols * i + j), while other code uses a
	 * literal 7 for the same stride, so the two must stay equal.
	 */
	private int numCols = 7;															// calendar grid has 7 columns and max. 6 rows
	/**
	 * Static, so every non-widget instance shares one value; setActualRowCount stores it clamped
	 * to 1..6, and a requested 7 becomes 6 rows plus the single-month flag.
	 */
	private static int actRows;															// actual number of rows to be shown (can be 1-6 or 7)
	/**
	 * Per-instance counterpart of actRows for widget mode, set and clamped the same way by
	 * setActualRowCount.
	 */
	private int  actRowsWidget;
	/**
	 * Set on ACTION_DOWN; ACTION_MOVE only reacts once the finger has moved more than 10 px from
	 * here on either axis.
	 */
	private Point touchPos = new Point();												// last touch down position
	/**
	 * Vertical step between stacked event lines, set by setFontsize as 1.4 × font size × density;
	 * for example font 9 at density 2 gives (int) 25.2 = 25 px.
	 */
	private int mEventHeight;															// height of an event in the month list
	/**
	 * Static and only used outside widget mode; onDraw ignores it in view mode 1.
	 */
	private static boolean mShowSingleMonth = false;									// if true, only the single month is shown
	private boolean mShowSingleMonthWidget;
	/**
	 * Raw row preference, which may be 7; it only takes effect once passed through
	 * setActualRowCount.
	 */
	public static int numRows;
	/**
	 * Cell index 0..41 returned by setTouchPosition on ACTION_DOWN; read by performSingleTap,
	 * onLongPress and onFling to pick the touched date from mRectList.
	 */
	private int mStartRect;																// rectangle touched last
	private static boolean mShowWeekNumber = false;										// if true the week number is drawn into the first cell of each row
	/**
	 * Multiplied by 4.25 × density to get the sticker edge in pixels; the default 6 at density 2
	 * gives 51 px.
	 */
	private static int mStickerSize;													// draw stickers in this size into month view cells
	private RectF mTmpRect = new RectF();												// global mutual rect, to save memory allocation/cleanup time
	/**
	 * Indexed by row * 7 + column; each inner list holds the event line numbers already taken in
	 * that cell. The event pass of onDraw clears it, and drawEvent adds the lines reserved by
	 * multi-day events in later cells.
	 */
	private ArrayList<ArrayList<Integer>> rowForEvent;									// array lists for events and their positions
	private Bitmap mTitleRow;
	/**
	 * Height of the title row above the grid, set in setFontsize; every cell's y position and the
	 * touch mapping subtract it.
	 */
	private float yCellOffset;															// offset in y direction for the cells
	/**
	 * Both cell sizes start at 1, so getRectNumber divides by 1 rather than 0 if a touch arrives
	 * before the first onDraw.
	 */
	private float mCellWidth = 1;
	private float mCellHeight = 1;
	private static String mFlingDirection;
	/**
	 * Set during a horizontal drag in performTouchEvent and cleared on ACTION_UP; while true,
	 * onDraw paints the touched row in a highlight color.
	 */
	private boolean mFlingShowed = false;
	private static boolean mShowEventSymbols = true;
	private static boolean settingsRead = false;
	private static boolean mShowTime = true;
	private static boolean mShowFullTime = false;
	/**
	 * Toggled together with mDrawTimeBarVertical by switchDrawing; static, so it applies to every
	 * instance.
	 */
	public static boolean mShowTimeBar = false;
	private static boolean mDrawTimeBarVertical = false;
	private static int mWeeknumberSize = 0;												// fixed font size of week numbers (0 = automatic)
	/**
	 * Cleared permanently by setWeekstart; while true, a six-row view snaps its first row to the
	 * week containing the first of the month.
	 */
	private boolean mShowFullMonth = true;												// if true, a view with 6 rows starts with the first week of the month
	private float mFontSize;
	/**
	 * Holds the start millis of each of the 6 × 7 = 42 cells, filled by the first pass of onDraw.
	 * Until the first draw the entries are 0, which setTouchPosition and onLongPress detect by
	 * testing entries 0 and 1.
	 */
	private long[] mRectList;															// contains millis for start time of each rect
	/**
	 * Only changes the layout in widget mode: setFontsize doubles yCellOffset and onDraw moves the
	 * weekday names to a second line. setFontsize reads it, so setting it later needs another
	 * setFontsize call before the next draw.
	 */
	public boolean mShowMonthInTitleBar = false;

	/**
	 * Scratch calendar that onDraw walks one day per cell; onDraw may replace it with a clone of
	 * the current date.
	 */
	private Calendar mTmpCal;
	/**
	 * Looked up lazily by the tag "SelectionView" in the parent on the first marked touch. It is
	 * hidden whenever the date, row count or orientation changes, because its stored cell position
	 * no longer matches.
	 */
	private View mSelectionView;

	/**
	 * Creates the per-instance scratch state, applies the font size, reads the shared static
	 * settings when the first instance is built, and attaches the gesture detector outside widget
	 * mode. A non-widget instance resets the static actRows to 6, which every other non-widget
	 * instance sees.
	 */
	public MonthView(Context context, AttributeSet attrs, int defStyle, boolean widgetMode) {
		super(context, attrs, defStyle, widgetMode);
		Log.d(TAG, "initializing MonthView " + this);

		mTmpCal = new GregorianCalendar();
		mRectList = new long[42];
		rowForEvent = new ArrayList<ArrayList<Integer>>();
		
		if(widgetMode)
			actRowsWidget = 6;
		else
			actRows = 6;

		try {
			// The font size is stored as a string preference; an unparseable value falls back to
			// mDefaultFontSize.
			mFontSize = Float.valueOf(sharedPrefs.getString("monthView_fontSize", String.valueOf(mDefaultFontSize)));
		} catch (NumberFormatException ex) {
			mFontSize = mDefaultFontSize;
		}
		// setFontsize derives yCellOffset and mEventHeight from the font size, so it must run
		// before the first draw.
		setFontsize(mFontSize);

		boolean settingCorrupted = false;
		
		// read settings once, then only if they are changed because it is time consuming to read them each time new
		if (!settingsRead) {						
			try {
				// The default is "4". setActualRowCount runs after the row count was set to 6
				// above, so the stored preference wins; in widget mode it writes actRowsWidget
				// instead of actRows.
				numRows = Integer.valueOf(sharedPrefs.getString("combiView_numRows", "4"));
				setActualRowCount(numRows);
			} catch (Exception ex) {
				// Any failure, such as a non-numeric string, falls back to the default and marks
				// the settings for rewriting below.
				settingCorrupted = true;
				numRows = 4;
			}
			try {
				mShowWeekNumber = sharedPrefs.getBoolean("monthView_showWeekNumber", true);
			} catch (Exception ex) {
				settingCorrupted = true;
				mShowWeekNumber = true;
			}
			try {
				mWeeknumberSize = Integer.valueOf(sharedPrefs.getString("monthView_weekNumberSize", "0"));
			} catch (Exception ex) {
				settingCorrupted = true;
				mWeeknumberSize = 0;
			}
			try {
				mStickerSize = Integer.valueOf(sharedPrefs.getString("monthView_stickerSize", "6"));
			} catch (Exception ex) {
				settingCorrupted = true;
				mStickerSize = 6;
			}
			// These two flags are read without a fallback, unlike the values above.
			mShowTime = sharedPrefs.getBoolean("monthView_showTime", true);
			mShowFullTime = sharedPrefs.getBoolean("monthView_showFullTime", false);

			mFlingDirection = sharedPrefs.getString("monthView_flingDirection", "vertical");

			try {
				mShowEventSymbols = sharedPrefs.getBoolean("monthView_showEventSymbols", true);
			} catch (Exception ex) {
				settingCorrupted = true;
				mShowEventSymbols = true;
			}
			// Time bar settings are only read on API level 11 or newer; below that both flags keep
			// their initial values.
			if (Build.VERSION.SDK_INT >= 11) {
				mShowTimeBar = sharedPrefs.getBoolean("monthView_showBars", false);
				mDrawTimeBarVertical = sharedPrefs.getBoolean("monthView_showBarsVertical", false);
			}

			// Writes the fallback values back so the next read succeeds; only these four keys are
			// written, and the week number size fallback of 0 stays in memory only.
			if (settingCorrupted) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putString("combiView_numRows", String.valueOf(numRows));
				editor.putBoolean("monthView_showWeekNumber", mShowWeekNumber);
				editor.putString("monthView_stickerSize", String.valueOf(mStickerSize));
				editor.putBoolean("monthView_showEventSymbols", mShowEventSymbols);
				editor.commit();
			}
			// Static, so later instances skip this block; later changes arrive through
			// onSharedPreferenceChanged.
			settingsRead = true;
		}
		
		// the gesture detector is used to detect most actions like fling, long press etc.
		if(!mWidgetMode) {
			// SwipeGestureDetector handles long presses and flings; widget instances get no
			// detector.
			this.gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
		}
		
		Log.d(TAG, "initializing MonthView finished");
	}

	/**
	 * The convenience constructors all delegate to the four-argument one, and only the boolean
	 * form can turn on widget mode.
	 */
	public MonthView(Context context, AttributeSet attrs, int defStyle) { this(context, attrs, defStyle, false); }
	public MonthView(Context context, AttributeSet attrs) { this(context, attrs, 0, false); }
	public MonthView(Context context) { this(context, null, 0, false); }
	public MonthView(Context context,boolean widgetMode) { this(context, null, 0, widgetMode); }


	/**
	 * Unwraps the Bundle built by onSaveInstanceState. Restoring through setActualRowCount also
	 * sets the single-month flag from the saved count and hides the selection view.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Log.d(TAG, "onRestoreInstanceState entered");
		// A state that is not a Bundle did not come from onSaveInstanceState, so it goes straight
		// to the superclass.
		if (! (state instanceof Bundle))
			super.onRestoreInstanceState(state);
		else {
			Bundle bundle = (Bundle) state;
			Parcelable superState = bundle.getParcelable("mv_super_state");
			this.setActualRowCount(bundle.getInt("mv_rows"));
			super.onRestoreInstanceState(superState);
			Log.d(TAG, "onRestoreInstanceState finished");
		}
	}

	/**
	 * Wraps the superclass state under "mv_super_state" and the row count under "mv_rows"; these
	 * keys must match onRestoreInstanceState.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		Parcelable superState = super.onSaveInstanceState();
		bundle.putParcelable("mv_super_state", superState);
		bundle.putInt("mv_rows", actRows);
		return bundle;
	}


	
	@Override
	protected void readCalendarEvents() {
		// read events from the previous month until the next month
		Log.d(TAG, "MonthView: readCalendarEvents");
		// Cloned so that moving to the range ends does not change the view's own date.
		Calendar cal = (Calendar) getDate().clone();
		// Anchoring on the 15th keeps month arithmetic from spilling over month ends. For example,
		// a date of March 10 loads from February 15 to May 15, which covers a six-week grid plus
		// neighboring weeks.
		cal.set(Calendar.DAY_OF_MONTH, 15);
		cal.add(Calendar.MONTH, -1);
		long startDate = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 3);
		long endDate = cal.getTimeInMillis();
		readCalendarEvents(startDate, endDate);
		Log.d(TAG, "MonthView: readCalendarEvents finished");
	}


	/**
	 * set the number of actual rows to show.
	 * @param rowNumber: number of rows (can be 1 to 6 or 7 (in case of a single month)
	 */
	public void setActualRowCount(int rowNumber) {
		
		// A value of 7 turns on single-month mode, and any value outside 1..6, including 7 and 0,
		// is stored as 6. For example 3 gives three rows with the flag off, and 7 gives six rows
		// with the flag on.
		if(mWidgetMode) {
			actRowsWidget = rowNumber;
			if(rowNumber == 7)
				mShowSingleMonthWidget = true;
			else
				mShowSingleMonthWidget = false;
			if( (actRowsWidget < 1) || (actRowsWidget > 6) )
				actRowsWidget = 6;
		} else {
		
			actRows = rowNumber;
			if(rowNumber == 7)
				mShowSingleMonth = true;
			else
				mShowSingleMonth = false;
			if( (actRows < 1) || (actRows > 6) )
				actRows = 6;
		}
		// The selection overlay is positioned by cell, so any change in row count makes its
		// position stale.
		if (mSelectionView != null)
			mSelectionView.setVisibility(INVISIBLE);
	}
	
	private float getCellWidth() {
		// The width is divided as integers and, outside widget mode, 1 px is added. For example a
		// width of 1080 gives 1080 / 7 = 154, then 155, so the seven columns cover 1085 px and the
		// last column reaches past the edge.
		return (getWidth() / numCols + (mWidgetMode ? 0 : 1));
	}
	
	private float getCellHeight() {
		// The area below the title row is split evenly across the rows; for example a height of
		// 1200, a yCellOffset of 22 and 6 rows give 196.33 px. Single-month mode recomputes this
		// in onDraw for 4 or 5 rows.
		return (float)(getHeight() - yCellOffset) / (mWidgetMode ? actRowsWidget : actRows);
	}

	/**
	 * hides the selection view and changes the orientation
	 * @param vMode - new orientation
	 */
	@Override
	public void setOrientation(int vMode) {
		if (mSelectionView != null)
			mSelectionView.setVisibility(INVISIBLE);
		super.setOrientation(vMode);
	}

	public void setFontsize(float pFontSize) {
		// The title row is (font + 2) × density high, plus 3 × density in widget mode, doubled
		// when the widget shows the month in its title. For example font 9 at density 2 gives 22
		// px, 28 px in a widget, and 56 px with the month title.
		float tmp = pFontSize + 2;
		mFontSize = pFontSize;
		yCellOffset =  (mWidgetMode ? (3 * density) : 0.f) + tmp * density;
		if(mWidgetMode && mShowMonthInTitleBar)
			yCellOffset*=2.f;
		mEventHeight = (int) (1.4f * mFontSize * density);

	}

	@Override
	public long setDate(Calendar cal) {
		// HOUR and AM_PM are cleared after HOUR_OF_DAY because Calendar resolves the hour from
		// whichever of those fields was set last; clearing all of them to 0 gives midnight either
		// way. The event window is then reloaded for the new date.
		Log.d(TAG, "setDate(calendar) to " + cal.getTimeInMillis() + " ms");				// sets the date to the start of the day
		getDate().setTimeInMillis(cal.getTimeInMillis());
		getDate().set(Calendar.MILLISECOND, 0);
		getDate().set(Calendar.SECOND, 0);
		getDate().set(Calendar.MINUTE, 0);
		getDate().set(Calendar.HOUR_OF_DAY, 0);
		getDate().set(Calendar.HOUR, 0);
		getDate().set(Calendar.AM_PM, 0);
		readCalendarEvents();
		mRedraw = true;
		if (mSelectionView != null)
			mSelectionView.setVisibility(INVISIBLE);
		Log.d(TAG, "setDate(calendar) finished");
		return getDate().getTimeInMillis();
	}

	@Override
	public long setDate(long msec) {
		// Same truncation and reload as setDate(Calendar) without logging; the two versions must
		// stay in step.
		getDate().setTimeInMillis(msec);
		getDate().set(Calendar.MILLISECOND, 0);
		getDate().set(Calendar.SECOND, 0);
		getDate().set(Calendar.MINUTE, 0);
		getDate().set(Calendar.HOUR_OF_DAY, 0);
		getDate().set(Calendar.HOUR, 0);
		getDate().set(Calendar.AM_PM, 0);
		readCalendarEvents();
		mRedraw = true;
		if (mSelectionView != null)
			mSelectionView.setVisibility(INVISIBLE);
		return getDate().getTimeInMillis();
	}

	@Override
	public void increase(int diff) {
		Log.d(TAG, "increase");
		// The diff argument is not used: a six-row view moves forward one month, and any other
		// count moves by as many weeks as there are rows, for example 4 weeks for 4 rows.
		if (actRows == 6) {
			getDate().add(Calendar.MONTH, 1);
		} else
			getDate().add(Calendar.WEEK_OF_YEAR, actRows);
		readCalendarEvents();
	}

	@Override
	public void decrease(int diff) {
		Log.d(TAG, "decrease");
		// handle scrolling down (to past days)
		if (actRows == 6)
			// add (or subtract a month)
			getDate().add(Calendar.MONTH, -1);
		else
			getDate().add(Calendar.WEEK_OF_YEAR, -actRows);
		mRedraw = true;
		readCalendarEvents();
	}

	/**
	 * sets the first day of the week.
	 * After that the view is no longer aligned to the first week of the month.
	 * @param day: first day of the week
	 */
	@Override
	public void setWeekstart(int day) {
		// Nothing in this class sets the flag back, so after any week-start change a six-row view
		// starts from the current date's week instead of the first of the month.
		mShowFullMonth = false;
		super.setWeekstart(day);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static int switchDrawing() {
		// Cycles through three states and returns the new one: off to vertical bars returns 1,
		// vertical to horizontal returns 2, and horizontal to off returns 0. The flags are static,
		// so the change applies to every instance on its next draw.
		int retval = 1;
		if(! mShowTimeBar) {
			mShowTimeBar = true;
			mDrawTimeBarVertical = true;
		} else if(mDrawTimeBarVertical) {
			retval = 2;
			mDrawTimeBarVertical = false;
		} else {
			retval = 0;
			mShowTimeBar = false;
		}
		return retval;
	}

	/**
	 * draws the month view
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw entered (widget=" + mWidgetMode + ")");
		// View mode 1 never uses single-month mode; widget instances take their own flag instead.
		boolean showSingleMonth = (getViewMode() == 1 ? false : mShowSingleMonth);			// only show the selected month (e.g. if starting week, first or last week are partly in previous month)
		if(mWidgetMode)
			showSingleMonth = mShowSingleMonthWidget;
		
		paint.setDither(true);
		// Returning here skips the reset of mRedraw below, so the redraw request stays pending.
		if (getWidth() == 0 && getHeight() == 0) {							// this should not happen, but it does in some cases
			Log.d(TAG, "onDraw(): width and height are 0 => leaving onDraw()");
			return;
		}
		// Raised to 2 below when a month starts after the first cell of a grid that is not six
		// rows, so the title names both months.
		int numMonth = 1;												// number of months shown in the title
		// Holo widget designs turn highContrast on; it is not turned off again here.
		if(mHoloWidgetDesign > 0)
			highContrast = true;
		mRedraw = false;
		
		
		mCellWidth = getCellWidth();									// calculate cell sizes
		mCellHeight = getCellHeight();
		
		// Starts from the configured count; single-month mode may lower it to 4 or 5 below.
		int rowsToShow = (mWidgetMode ? actRowsWidget : actRows);
		// In these modes the anchor date is moved to the first of the month and written back into
		// getDate, so drawing also changes the view's date.
		if ((rowsToShow == 6 && mShowFullMonth) || showSingleMonth) {
			// jump to the first day of this month
			mTmpCal = (Calendar) getDate().clone();
			mTmpCal.set(Calendar.DAY_OF_MONTH, 1);
			mTmpCal.set(Calendar.MILLISECOND, 0);
			mTmpCal.set(Calendar.SECOND, 0);
			mTmpCal.set(Calendar.MINUTE, 0);
			mTmpCal.set(Calendar.HOUR_OF_DAY, 0);
			mTmpCal.set(Calendar.HOUR, 0);
			mTmpCal.set(Calendar.AM_PM, 0);
			getDate().setTime(mTmpCal.getTime());
		} else
			mTmpCal.setTime(getDate().getTime());
		// Week 1 becomes the first week with at least four days in the new year, and WEEK_OF_YEAR
		// is read this way for the week numbers drawn later.
		mTmpCal.setMinimalDaysInFirstWeek(4);
		// The result is (DAY_OF_WEEK − week start − 1) mod 7, in the range 0..6. For example
		// DAY_OF_WEEK 4 with a week start of 1 gives 3, then 2, so the grid begins two days
		// earlier; DAY_OF_WEEK 2 with a week start of 2 gives 0, then 7, then 6.
		int pastCount = mTmpCal.get(Calendar.DAY_OF_WEEK) - (mWidgetMode ? mWeekStartWidget : mWeekStart);	// get number of days of the previous month which will be shown before the first of this month
		if (pastCount <= 0)
			pastCount = pastCount + 7;
		pastCount--;
		mTmpCal.add(Calendar.DAY_OF_MONTH, -pastCount);
		// Saved so that the event pass can restart from the same first cell after this pass has
		// walked mTmpCal forward.
		Date tmpCalTime = mTmpCal.getTime();
		// The count is leading days plus days in the month. For example 6 leading days and a
		// 31-day month give 37 > 35, so 6 rows; a 28-day month starting on the first column gives
		// 28, so 4 rows.
		if (showSingleMonth) {													// in case only one month is visible, there are maybe only 4 rows needed
			int numDaysCurrMonth = getDate().getActualMaximum(Calendar.DAY_OF_MONTH);
			if (pastCount + numDaysCurrMonth > 35)
				rowsToShow = 6;													// 6 rows needed
			else
				if (pastCount + numDaysCurrMonth > 28)
					rowsToShow = 5;												// only 5 rows needed
				else
					rowsToShow = 4;												// only 4 rows needed
			mCellHeight = (float) (getHeight() - yCellOffset) / rowsToShow;		// recalculate cell height
		}
		// The bold typeface is shared by the weekday names, the day numbers and the week numbers.
		final Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		// draw the background of the title row
		if (mWidgetMode) {
			if (mHoloWidgetDesign <= 0) {
				paint.setColor(Color.argb(128, 0, 0, 0));
				canvas.drawRect(0, 0, getWidth(), yCellOffset, paint);
				paint.setColor(Color.argb(160, 0, 0, 0));
				canvas.drawRect(0, yCellOffset, getWidth(), getHeight(), paint);
			}
		} else {
			paint.setColor(Color.rgb(63, 63, 63));
			canvas.drawRect(0, 0, getWidth(), yCellOffset, paint);
		}

		int actRectNumber = 0;
		double moonLast = 0;
		try {
			// Seeds moonLast with the phase at hour 22 of the day before the first cell, so the
			// first cell has a predecessor to compare against. An ArithmeticException turns moon
			// phases off for the rest of the draw.
			moonLast = Utils.getMoonPhase(22, mTmpCal.get(Calendar.DAY_OF_MONTH)-1, mTmpCal.get(Calendar.MONTH) + 1, mTmpCal.get(Calendar.YEAR), new int[1]);
		} catch (ArithmeticException ex) {
			mShowMoonPhase = false;
		}
		// Track the highest rising phase and the lowest falling phase seen so far; the moon icons
		// are drawn in the cell where a run stops rising or falling.
		double moonMax = 0.;
		double moonMin = 1.0;						// monthView will determined highest and lowest point of moon phase for the month
		
		// Forecast data is only refreshed from the main activity's static field when this view
		// lives in that activity.
		if(this.context instanceof PersonalCalendarMain) {
			mForecast = PersonalCalendarMain.mDailyForecastWeather;
		}

		// Month of the anchor date; cells from other months get the offside color, and in
		// single-month mode they are skipped.
		final int tmpStartMonth = getDate().get(Calendar.MONTH);
		
		// for each week in rows:
		for (int i = 0; i < rowsToShow; i++) {					// rows
			// First pass, cell by cell: record the start time, paint the background, then draw
			// labels, moon, weather and week number, and advance one day.
			for (int j=0; j < numCols; j++) {
				// draw cell
				mRectList[actRectNumber] = mTmpCal.getTimeInMillis();
				actRectNumber++;

				int backgroundColor;
				final int actMonth = mTmpCal.get(Calendar.MONTH);
				final int dayOfWeek = mTmpCal.get(Calendar.DAY_OF_WEEK);

				// first row: draw the names of the weekdays into the title row
				if(i == 0) {
					paint.setAntiAlias(true);
				
					paint.setTypeface(tfBold);
					paint.setTextSize(mFontSize*density);


					paint.setColor(mHoloWidgetDesign == 3 ? Color.BLACK : Color.WHITE);
					
					// The month title is drawn once, centered on the first title line, and the
					// weekday names then move to the second line.
					if (mWidgetMode &&  mShowMonthInTitleBar && (j == 0)) {
						paint.setTextAlign(Paint.Align.CENTER);
						canvas.drawText(getTitle(getDate(), numMonth), (getWidth()/2), mFontSize*density, paint);
						paint.setTextAlign(Paint.Align.LEFT);
					}

					String strDate = mDateFormatEE.format(mTmpCal.getTime());
										
					float yPos;
					// With the month in the title bar the names sit at (2 × font + 3) × density,
					// for example 42 px for font 9 at density 2.
					if(mShowMonthInTitleBar)
						yPos = (2*mFontSize + 3) * density;
					else
						yPos = mFontSize*density;
					
					// Names longer than two characters are cut to two upper-case letters; both
					// forms start 9 px left of the cell center.
					if(strDate.length() > 2) {
						canvas.drawText(strDate.substring(0, 2).toUpperCase(), (j * mCellWidth + mCellWidth / 2 - 9), yPos, paint);
					} else {
						canvas.drawText(strDate, (j * mCellWidth + mCellWidth / 2 - 9), yPos, paint);
					}
				}
				
				// The condition holds when the day is in the anchor month, or whenever the grid is
				// not six rows. Weekdays then alternate colors by month parity, with even months
				// using colorWeekday1, but only outside six-row mode.
				if (actMonth >= tmpStartMonth && actMonth <= tmpStartMonth || rowsToShow != 6) {
					switch (dayOfWeek) {
						case Calendar.SUNDAY:													// if sunday, show dark background color
							backgroundColor = ColorProfile.mColorProfile.getColorSunday();
							break;
						case Calendar.SATURDAY:													// if saturday, show another background color
							backgroundColor = ColorProfile.mColorProfile.getColorSaturday();
							break;
						default:																// show normal workday background color
							if ((rowsToShow == 6) || (actMonth % 2 == 0))
								backgroundColor = ColorProfile.mColorProfile.colorWeekday1;
							else
								backgroundColor = ColorProfile.mColorProfile.colorWeekday2;
							break;
					}
				} else 
					backgroundColor = ColorProfile.mColorProfile.colorOffside;

				// With today marker 0, today's cell is simply filled in today's color; markers 1
				// and 2 are handled below.
				if (mTmpCal.compareTo(mToday) == 0 && mTodayMarker == 0)
					backgroundColor = ColorProfile.mColorProfile.getColorToday();								// drawn cell for today gets another background color

				paint.setColor(backgroundColor);

				// in case of a flinging, the actual row should get the flinging background color
				if (mFlingShowed && (actRectNumber/7) == (mStartRect/7))
					paint.setColor(Color.rgb(255, 255, 193));// color for weeks grid when flinging

				// Holo designs paint cells faintly: alpha 32, or 80 for today in design 1.
				if(mHoloWidgetDesign > 0) {
					if(mTmpCal.compareTo(mToday) == 0)
						paint.setAlpha(mHoloWidgetDesign == 1 ? 80 : 32);
					else
						paint.setAlpha(32);
				} else {
					paint.setAlpha(255);
				}

				// Design 2 paints only today's cell, and every other design paints all cells.
				if(mHoloWidgetDesign != 2 || mTmpCal.compareTo(mToday) == 0) {
					// Marker 2 fills the cell in today's color and then draws the normal color
					// inset below the date line, which leaves a colored frame and header. Other
					// nonzero markers draw the normal cell and a today-colored strip 1.2 font
					// heights tall across the top.
					if (mTodayMarker != 0 && (mTmpCal.compareTo(mToday) == 0)) {
						int tmpSaveColor = backgroundColor;
						backgroundColor = ColorProfile.mColorProfile.getColorToday();								// drawn cell for today gets another background color
						if (mTodayMarker == 2) {
							paint.setColor(backgroundColor);
							mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight + 1, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight);
							canvas.drawRect(mTmpRect, paint);
							paint.setColor(tmpSaveColor);
							mTmpRect.set(j * mCellWidth + 1 + 1*density, yCellOffset + i * mCellHeight + 1 + mFontSize * density*1.2f, (j + 1) * mCellWidth - 1*density, yCellOffset + (i + 1) * mCellHeight - 1*density);
							canvas.drawRect(mTmpRect, paint);
						} else {
							mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight + 1, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight);
							canvas.drawRect(mTmpRect, paint);
							paint.setColor(backgroundColor);
							mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight + 1, (j + 1) * mCellWidth, yCellOffset + i * mCellHeight + 1 + mFontSize * density*1.2f);
							canvas.drawRect(mTmpRect, paint);
						}
					} else {
						mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight + 1, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight);
						canvas.drawRect(mTmpRect, paint);
					}
				}

				// drawing of the day numbers in month view
				paint.setTypeface(tfBold);
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setTextSize(mFontSize*density);
				final int dayOfMonth = mTmpCal.get(Calendar.DAY_OF_MONTH);
				// Day numbers use the profile colors in design 0, with Sundays set apart; designs
				// 1 and 2 use near-white and design 3 near-black, with today more opaque (alpha
				// 208 instead of 160).
				switch(mHoloWidgetDesign) {
					case 0:
						if(dayOfWeek == Calendar.SUNDAY)
							paint.setColor(ColorProfile.mColorProfile.textColorSunday);							// text color for sundays
						else
							paint.setColor(ColorProfile.mColorProfile.textColorDateTime);
						break;
					case 1:
					case 2:
						if((mTmpCal.compareTo(mToday) == 0))
							paint.setColor(Color.argb(208, 255, 255, 255));
						else
							paint.setColor(Color.argb(160, 250, 250, 250));
						break;
					case 3:
						if((mTmpCal.compareTo(mToday) == 0))
							paint.setColor(Color.argb(208, 0, 0, 0));
						else
							paint.setColor(Color.argb(160, 7, 7, 7));
						break;
				}

				String str = String.valueOf(dayOfMonth);											// this is the string to show as day of month
				// The month name is appended on the 1st, and in a widget also in the first cell,
				// so the first visible day always names its month.
				if (dayOfMonth == 1 || (mWidgetMode && i == 0 && j == 0)) {							// day is first of month => draw name of month too
					str = str + " " + mDateFormatMMM.format(mTmpCal.getTime());	// this draws the name of the month
					
					// A new month starting after the first cell of a grid that is not six rows
					// makes the title cover two months.
					if((i > 0 || j > 0) && rowsToShow != 6) {
						numMonth = 2;
					}
					if(mHoloWidgetDesign > 0 && mTmpCal.compareTo(mToday) != 0) {					
						paint.setColor(mHoloWidgetDesign == 3 ? Color.argb(192, 7, 7, 7) : Color.argb(192, 250, 250, 250));
					}
				}

				// The background is already painted, so out-of-month cells stay blank but keep
				// their color. Because of the continue, a first column from another month also
				// gets no week number.
				if (showSingleMonth && (actMonth != tmpStartMonth)) {
					mTmpCal.add(Calendar.DAY_OF_MONTH, 1);											// don't show days of other months
					continue;
				}
				
				// Scans the 24 hours of the day, converting each local hour to GMT with the raw
				// offset plus any daylight saving offset. Hours whose offset differs from the
				// first hour's, as on a clock-change day, are skipped.
				if(mShowMoonPhase) {
					final Calendar moonCal = (Calendar) mTmpCal.clone();
					long secondsOffsetLast = -1;
					hour_loop:
					for(int h = 0; h < 24; h++) {
						moonCal.set(Calendar.HOUR_OF_DAY, h);
						final TimeZone timeZone = moonCal.getTimeZone();
						long secondsOffset = timeZone.getRawOffset();
						if (timeZone.inDaylightTime(moonCal.getTime()))
							secondsOffset += timeZone.getDSTSavings();
						if (secondsOffsetLast == secondsOffset || secondsOffsetLast == -1) {
							secondsOffsetLast = secondsOffset;

							// Can fall outside 0..23 near the day's edges; for example hour 0 at
							// UTC+2 gives −2, which is passed on as it is.
							final int hourGmt = h - (int)(secondsOffset / 3600 / 1000);
							
							double moon = 0.;
							try {
								moon = Utils.getMoonPhase(hourGmt, dayOfMonth, actMonth+1, mTmpCal.get(Calendar.YEAR), new int[1]);
							} catch (ArithmeticException ex) {
								mShowMoonPhase = false;
							}
							// A phase strictly between 0.01 and 0.9 ends the scan for this day, so
							// only values near the ends of the range update the running extremes.
							if ( moon > 0.01 && moon < 0.9 ) break hour_loop;

							// While the phase keeps rising, the maximum is tracked; when it stops
							// rising after a maximum was recorded, the full-moon icon is drawn in
							// this cell and the tracker is reset. The minimum and the new-moon
							// icon work the same way.
							if (moon > moonLast && moon > moonMax) {
								moonMax = moon;
							} else {
								if (moonMax > 0.) {
									// The icon sits after the day label: 3.5 font widths in when
									// the label carries a month name, otherwise 2 font widths.
									canvas.drawBitmap(mFullMoon, ((dayOfMonth == 1 || (mWidgetMode && i == 0 && j == 0)) ? 3.5f*mFontSize : 2f*mFontSize)*density + (mCellWidth * j), (yCellOffset + i * mCellHeight)+1.9f*density, paint);
									moonMax = 0.;
								}
							}
							if (moon < moonLast && moon < moonMin) {
								moonMin = moon;
							} else {
								if (moonMin < 1.) {
									canvas.drawBitmap(mNewMoon, ((dayOfMonth == 1 || (mWidgetMode && i == 0 && j == 0)) ? 3.5f*mFontSize : 2f*mFontSize)*density + (mCellWidth * j), (yCellOffset + i * mCellHeight)+1.9f*density, paint);
									moonMin = 1.;
								}
							}
							moonLast = moon;
						}
					}
				}
				// Drawn after the moon icon, 3 dp from the cell's left edge with its baseline one
				// font height below the cell top.
				canvas.drawText(str, (j * mCellWidth+3*density), (yCellOffset + i * mCellHeight + mFontSize*density), paint);
				
				if(mShowWeather) {
					final int today = 1;
					// Whole days between cell and today, by rounded division by 86,400,000 ms.
					// Only cells 0 to 13 days from today, with a loaded forecast, show weather.
					int dayNumber = (int)Math.round((double)(mTmpCal.getTimeInMillis() - mToday.getTimeInMillis()) / (1000*60*60*24));
					if(dayNumber > -today && dayNumber < 14 && mForecast != null) {				
						
						DayForecast dayForecast = null;
						// The forecast entry index is the number of days from today. For today's
						// cell, an entry whose timestamp (in seconds) is before the cell's start
						// is replaced by the next entry when one exists.
						if(dayNumber < mForecast.size()) {
							dayForecast = mForecast.getForecast(dayNumber);
							if(dayForecast != null && dayNumber == 0 && dayForecast.timestamp < mTmpCal.getTimeInMillis()/1000 && dayNumber + 1 < mForecast.size()) {
								dayForecast = mForecast.getForecast(++dayNumber);
							}
							if(dayForecast != null) {
								try {
									String tempDay = String.valueOf((int)dayForecast.forecastTemp.day);
									String tempNight = String.valueOf((int)dayForecast.forecastTemp.night);
			
									int weatherId = dayForecast.weather.currentCondition.getWeatherId();
									// Entry 500 with more than 70 % cloud cover is drawn with the
									// icon stored under key 5002; any other identifier is looked
									// up as it is.
									if(weatherId == 500 && dayForecast.weather.clouds.getPerc() > 70) {
										weatherId = 5002;
									}
									Bitmap bm = mIconMap.get(weatherId);
									
									if(mHoloWidgetDesign > 0) {
										paint.setAlpha(160);
									}
									
									if(bm != null) {
										int bmOffsetX;
										// The icon, 1.2 font sizes square, starts after the day
										// number: 3.2 font widths in on the 1st, where the month
										// name is longer, and 1.7 otherwise.
										if(dayOfMonth == 1)
											bmOffsetX = (int)((3.2f*mFontSize)*density+(mCellWidth * j ));
										else
											bmOffsetX = (int)((1.7f*mFontSize)*density+(mCellWidth * j ));
										int bmOffsetY = (int)(yCellOffset + i * mCellHeight +1.0f*density) ;
										canvas.drawBitmap(bm, null, new RectF( bmOffsetX, bmOffsetY, bmOffsetX + (1.2f*mFontSize*density), bmOffsetY + (1.2f*mFontSize*density)), paint);									
										
									}
									if(mHoloWidgetDesign > 0) {
											paint.setAlpha(64);
									}
									
									// Day and night temperatures are left out of cells whose label
									// carries the month name; the text color finally comes from
									// getAutoColor of the cell background.
									if(!(dayOfMonth == 1 || (mWidgetMode && i == 0 && j == 0))) {
										paint.setTypeface(mTfNormal);
										paint.setTextSize(0.8f*mFontSize*density);
										if(mHoloWidgetDesign > 0) {
											paint.setColor(Color.LTGRAY);									
										} else {
											paint.setColor(Color.BLACK);									
										}										
										paint.setColor(ColorProfile.getAutoColor(backgroundColor));							// draw weather text
										
										String strTemp = tempDay + "/" + tempNight;
										// The text starts after the icon; for example font 9 at
										// density 2 gives 30.6 + 23.4 = 54 px, and breakText cuts
										// the text to the width left in the cell.
										float xpos = (dayOfMonth == 1 ? 3.2f*mFontSize : 1.7f*mFontSize)*density + 1.3f*mFontSize*density; 
										int nChars;
										nChars = paint.breakText(strTemp, true, mCellWidth-xpos, null);
										canvas.drawText(strTemp.substring(0, nChars), (j * mCellWidth) + xpos, (yCellOffset + i * mCellHeight + mFontSize*density), paint);									
									}
									
								} catch (ArrayIndexOutOfBoundsException ex) {
									Log.w(TAG, "onDraw: ArrayIndexOutOfBoundsException while showing weather data");
								}
							}
			
						}
					}
				}

				// The day advances before the week number is drawn, so WEEK_OF_YEAR is read from
				// the day after the row's first cell.
				mTmpCal.add(Calendar.DAY_OF_MONTH, 1);

				// draw the calendar week number into the first cell of each row
				if (j == 0 && mShowWeekNumber) {
					paint.setTypeface(tfBold);
					paint.setTextAlign(Paint.Align.CENTER);
					float fontsize;
					// Size 0 means automatic: the smaller of cell height − 1.1 font and cell width
					// − 5, times 0.8 × density, capped at 2.5 font. For example a cell of 196 ×
					// 155 with font 9 at density 2 gives min(22.5, 240) = 22.5, which is drawn at
					// 45 px after the density factor below.
					if (mWeeknumberSize == 0) {
						float fontsize_h = Math.min(mCellHeight - 1.1f*mFontSize, mCellWidth -5);
						fontsize = Math.min(2.5f*mFontSize, 0.8f*fontsize_h*density);					
					} else
						fontsize = mWeeknumberSize;
					
					paint.setTextSize(density * fontsize);

					switch (mHoloWidgetDesign) {
						case 0:			
							paint.setColor(Color.rgb(191, 191, 191));													// color of text with week number
						break;
						case 1:
						case 2:
							paint.setColor(Color.argb(128, 208, 208, 208));
						break;
						case 3:
							paint.setColor(Color.argb(128, 48, 48, 48));						
						break;
					}
					// The number is centered both ways in the row's first cell.
					canvas.drawText(String.valueOf(mTmpCal.get(Calendar.WEEK_OF_YEAR)), (j * mCellWidth + mCellWidth / 2), yCellOffset + (i + 0.5f) * mCellHeight + 0.5f*fontsize, paint);
				}
			}
		}

		// and now draw all events
		Log.d(TAG, "onDraw(): start drawing events");
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);

		// The second pass restarts at the first cell and rebuilds the line reservations from
		// scratch.
		mTmpCal.setTime(tmpCalTime);
		rowForEvent.clear();
		rowForEvent.ensureCapacity(42);

		// One-element arrays let drawEvent update per-cell flags across its calls for the same
		// cell; they are reset for each cell below.
		final boolean[] backgroundDrawn = new boolean[1];
		final int[] stickerCount = new int[1];
		final boolean[] timeLineDrawn = new boolean[1];
		
		for (int i = 0; i < rowsToShow; i++) {					// rows loop
			for (int j = 0; j < numCols; j++) {				// column loop

				backgroundDrawn[0] = false;
				stickerCount[0] = 0;						// counts the number of stickers
				timeLineDrawn[0] = false;

				// assign the rows of the cell to the events
				ArrayList<Integer> rowList;
				// A list may already exist because an earlier multi-day event reserved lines in
				// this cell.
				if (rowForEvent.size() <= (i * 7 + j))
					rowForEvent.add(rowList = new ArrayList<Integer>());
				else
					rowList = rowForEvent.get(i * 7 + j);

				// get date of current rectangle
				final int actMonth = mTmpCal.get(Calendar.MONTH);
				// Same skip as in the first pass, so that mTmpCal stays aligned with the cells.
				if (showSingleMonth && (actMonth != tmpStartMonth)) {
					mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
					continue;
				}
				// Events that start on this day, grouped in lists.
				Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(mTmpCal);            // get events list from calendar service
				int row = 0;
				try {
					for(final Iterator<ArrayList<CalendarEvent>> iter=col.iterator(); iter.hasNext();) {
						final ArrayList<CalendarEvent> eventList = iter.next();
						for(final Iterator<CalendarEvent> iterEvents=eventList.iterator(); iterEvents.hasNext(); ) {
							final CalendarEvent calEvent = iterEvents.next();
							// tasks are only drawn if they last one day or have no dates, and are not finished
							if (calEvent.isTask
									&& !((calEvent.getDurationInDays() == 1
												|| (calEvent.noDtStart && calEvent.noDtEnd))
											&& !calEvent.taskIsFinished()))
								continue;

							if (isFiltered(calEvent))
								continue;												// don't draw filtered events
	
							if (mShowOpenTasksOnlyInTasksView && calEvent.isTask && (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS))
								continue;
				
							if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) {        // check, if the calendar is set to be not filtered and visible
								if (rowList == null) {
									rowList = new ArrayList<Integer>();							// create row list for clashing events
									rowList.add(row);
								} else {
									while (rowList.contains(row)) row++;
									rowList.add(row);
								}
							}
							drawEvent(calEvent, row, i, j, stickerCount, mTmpCal, canvas, backgroundDrawn, timeLineDrawn);
							if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService))
								row++;
						}
					}
				} catch (ConcurrentModificationException ex) {
					Log.e(TAG, "concurrent modication in monthView");
				}												// end of lines processing

				// events running through the current day: drawn in the first cell, time bars in every cell
				if((i == 0 && j == 0) || (!mWidgetMode && mShowTimeBar)) {
					col = mCalendarService.getBetweenEventsForDay(mTmpCal);
					row = 0;
					try {
						for(final Iterator<ArrayList<CalendarEvent>> iter=col.iterator(); iter.hasNext();) {
							final ArrayList<CalendarEvent> eventList = iter.next();
							for (final Iterator<CalendarEvent> iterEvents=eventList.iterator(); iterEvents.hasNext();) {
								final CalendarEvent calEvent = iterEvents.next();
								if(i == 0 && j == 0 && !calEvent.isTask && !isFiltered(calEvent)) {
									if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) {        // check, if the calendar is set to be not filtered and visible
										if (rowList == null) {
											rowList = new ArrayList<Integer>();							// create row list for clashing events
											rowList.add(row);
										} else {
											while (rowList.contains(row)) row++;
											rowList.add(row);
										}
									}
									drawEvent(calEvent, row, i, j, stickerCount, mTmpCal, canvas, backgroundDrawn, timeLineDrawn);
									if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService))
										row++;
								}
								if(mShowTimeBar && !calEvent.allDay) {
									paint.setColor(calEvent.getDrawingColor(mCalendarService));
									// Such an event covers the whole day, so its bar spans 0:00 to
									// 24:00.
									drawTimeBar(canvas, i, j, 0, 0, 24, 0, 0, 0, timeLineDrawn);
								}
							}
						}												// end rows processing
					} catch (ConcurrentModificationException ex) {
						Log.e(TAG, "concurrent modication in monthView");
					}												// end of lines processing
				}

				// Events that end on this day get a titled entry in the first cell, or when they
				// are unfinished tasks; all others only get a bar from 0:00 to their end time.
				col = mCalendarService.getEndingEventsForDay(mTmpCal);
				row = 0;
				try {
					for(final Iterator<ArrayList<CalendarEvent>> iter=col.iterator(); iter.hasNext();) {
						final ArrayList<CalendarEvent> eventList = iter.next();
						for (final Iterator<CalendarEvent> iterEvents=eventList.iterator(); iterEvents.hasNext();) {
							final CalendarEvent calEvent = iterEvents.next();

							// && binds tighter than ||, so the test is (first cell, or unfinished
							// task) and not filtered.
							if(((i == 0 && j == 0) || calEvent.isTask && !calEvent.taskIsFinished()) && !isFiltered(calEvent)) {
								if (mShowOpenTasksOnlyInTasksView && calEvent.isTask && (calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS))
									continue;

								if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) {        // check, if the calendar is set to be not filtered and visible
									if (rowList == null) {
										rowList = new ArrayList<Integer>();							// create row list for clashing events
										rowList.add(row);
									} else {
										while (rowList.contains(row)) row++;
										rowList.add(row);
									}
								}
	
								drawEvent(calEvent, row, i, j, stickerCount, mTmpCal, canvas, backgroundDrawn, timeLineDrawn);
								if (calEvent.drawEventTitle(mCalendarService) && calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService))
									row++;
							} else {
								if(calEvent.allDay || mWidgetMode || !mShowTimeBar)
									continue;
								paint.setColor(calEvent.getDrawingColor(mCalendarService));
								drawTimeBar(canvas, i, j, 0, 0, calEvent.getDateEnd().get(Calendar.HOUR_OF_DAY), calEvent.getDateEnd().get(Calendar.MINUTE), 0, 0, timeLineDrawn);
							}
						}
					}												// end rows processing
				} catch (ConcurrentModificationException ex) {
					Log.e(TAG, "concurrent modication in monthView");
				}
				
				
				// Passed days get a translucent white overlay after their events are drawn, so the
				// events are paled too.
				if (mMarkPassedEvents && mTmpCal.before(mToday)) {
					paint.setColor(Color.rgb(250, 250, 250));
					paint.setAlpha(112);																// set lower alpha value
					paint.setStyle(Paint.Style.FILL);
					mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight + 1, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight);
					canvas.drawRect(mTmpRect, paint);																// lighten the cells of passed days, if pref "mMarkPassedEvents" is true
				}
				// Advances to the next cell's day, matching the skip branch above.
				mTmpCal.add(Calendar.DAY_OF_MONTH, 1);

			}
		}

		Log.d(TAG, "onDraw(): drawing grid");
		
		// Outside widget mode the clearing paint is the normal paint; in widget mode it uses the
		// CLEAR mode to cut transparent lines into the background.
		Paint delPaint = paint;
		if(mWidgetMode) {
			
			delPaint = new Paint();
			delPaint.setColor(Color.TRANSPARENT);
			delPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			delPaint.setAlpha(0);
			delPaint.setAntiAlias(true);
			delPaint.setDither(true);
			delPaint.setStyle(Paint.Style.STROKE);
			delPaint.setStrokeWidth(mHoloWidgetDesign > 0 ? (1.f*density) : 0.f);
			canvas.drawLine(0, yCellOffset-1, getWidth(), yCellOffset-1, delPaint);       // clear a line below the title row
			delPaint.setStrokeWidth(0);

		}		

		// draw the grid lines
		
		paint.setColor(mHoloWidgetDesign == 3 ? Color.DKGRAY : Color.GRAY);
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(false);
				
		for (int i = 0; i < rowsToShow; i++) {				// rows loop
			for (int j = 0; j < numCols; j++) {			// column loop
				// Each cell is outlined, with the bottom extended by 1 px so that neighboring rows
				// share their border line.
				mTmpRect.set(j * mCellWidth, yCellOffset + i * mCellHeight, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight + 1);
				mTmpCal.setTimeInMillis(mRectList[numCols * i + j]);
				canvas.drawRect(mTmpRect, paint);

				// In a widget, transparent vertical gaps separate the weekday names in the title
				// row.
				if(mWidgetMode && i==0)
					canvas.drawLine((j * mCellWidth+1*density), 0, (j * mCellWidth+1*density), yCellOffset-1, delPaint);
			}
		}
		
		if(!mWidgetMode) {
			// The right and bottom edges get explicit lines because the cell outlines may fall
			// outside the view there.
			canvas.drawLine((getWidth() - 1), yCellOffset, (getWidth() - 1), getHeight(), paint);		// draw right border of month view cells (including grid lines)
			canvas.drawLine(0, (getHeight() - 1), (getWidth() - 1*density), (getHeight() - 1), paint);	// draw bottom border of month view cells (including grid lines)
		} else 
			canvas.drawLine(0, (getHeight() - 1), (getWidth() - 2.5f*density), (getHeight() - 1), paint);	// draw bottom border of month view cells (including grid lines)

		if (!mWidgetMode) {
			// draw selected day
			if (getViewMode() == 6 && (mMarkSelectedDay || mUseSingleTap)) {
				paint.setColor(Color.DKGRAY);
				paint.setStrokeWidth(0);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setAntiAlias(false);
				for (int i = 0; i < rowsToShow; i++) {				// rows loop
					for (int j = 0; j < numCols; j++) {			// column loop
						mTmpCal.setTimeInMillis(mRectList[numCols * i + j]);
						final int yearSelDay = mDateSelected.get(Calendar.YEAR);
						if ((mDateSelected.get(Calendar.MILLISECOND)) == 0 && (mTmpCal.get(Calendar.YEAR) == yearSelDay) && (mTmpCal.get(Calendar.DAY_OF_YEAR) == mDateSelected.get(Calendar.DAY_OF_YEAR))) {		// redraw marked day
							mTmpRect.set(j * mCellWidth + 1, yCellOffset + i * mCellHeight, (j + 1) * mCellWidth, yCellOffset + (i + 1) * mCellHeight + 1);
							
							// Rectangles in the last column or row are trimmed so that the
							// highlight stays inside the view.
							if (j == numCols - 1)
								mTmpRect.right = getWidth() - 1;
							if (i == rowsToShow - 1)
								mTmpRect.bottom = mTmpRect.bottom - 1;
							paint.setColor(Color.rgb(143, 207, 255));
							paint.setAlpha(96);
							canvas.drawRect(mTmpRect, paint);	
							
							// In single-tap mode a "+" is drawn near the bottom of the selected
							// cell.
							if (mUseSingleTap) {
								paint.setColor(Color.WHITE);
								paint.setTextSize(28*density);
								paint.setTextAlign(Paint.Align.CENTER);
								paint.setTypeface(mTfNormal);
								canvas.drawText("+", mTmpRect.centerX(), mTmpRect.bottom - 24*density, paint);
							}
							
							paint.setColor(Color.DKGRAY);
							paint.setStrokeWidth(0);
						}
					}
				}
			}
			// set title in title bar
			if (!mWidgetMode &&	(getViewMode() == 1 ||
					getViewMode() == 2 ||
					getViewMode() == 3)) {
				Log.d(TAG, "onDraw: set title text");
				((PersonalCalendarMain) context).setTitleText(getTitle(getDate(), numMonth));
			}
		}
		Log.d(TAG, "onDraw finished");
	}

	private void drawTimeBar(Canvas canvas, int i, int j, CalendarEvent calEvent, boolean[] timeLineDrawn) {
		// Takes the start and end hours, minutes and day of year from the event and hands them to
		// the drawing overload.
		drawTimeBar(canvas, i, j, calEvent.getDateStart().get(Calendar.HOUR_OF_DAY), calEvent.getDateStart().get(Calendar.MINUTE), 
				calEvent.getDateEnd().get(Calendar.HOUR_OF_DAY), calEvent.getDateEnd().get(Calendar.MINUTE),
				calEvent.getDateStart().get(Calendar.DAY_OF_YEAR), calEvent.getDateEnd().get(Calendar.DAY_OF_YEAR),
				timeLineDrawn);
	}

	private void drawTimeBar(Canvas canvas, int i, int j, int sH, int sM, int eH, int eM, int dStart, int dEnd, boolean[] timeLineDrawn) {
				
		// The first call for a cell draws the bar track and a marker line at noon: a strip 18 dp
		// wide down the left side for vertical bars, or a strip 10 dp high along the bottom for
		// horizontal bars.
		float w = 18 * density;
		float h = 10 * density;
		
		if(! timeLineDrawn[0]) {
			int color = paint.getColor();
			if(mDrawTimeBarVertical) {
				paint.setARGB(64, 231, 231, 231);
				canvas.drawRoundRect(new RectF(j * mCellWidth+2*density, yCellOffset + i * mCellHeight+mFontSize*1.6f*density, j * mCellWidth+w, yCellOffset + (i+1)*mCellHeight-(2*density)), 2f*density, 2f*density, paint);
			} else {
				paint.setARGB(64, 208, 208, 208);
				canvas.drawRoundRect(new RectF(j * mCellWidth+2*density, yCellOffset + (i+1)*mCellHeight - h, (j + 1) * mCellWidth-(3f*density), (float)(yCellOffset + (i+1)*mCellHeight-(2f*density))), 2f*density, 2f*density, paint);
			}
			paint.setARGB(128, 176, 176, 176);
			float oldWidth = paint.getStrokeWidth();
			paint.setStrokeWidth(2);
			if(mDrawTimeBarVertical) {
				float divider = (float) (mCellHeight - mFontSize*1.6f*density) / 2.0f;
				canvas.drawLine(j * mCellWidth + 2*density, yCellOffset + i * mCellHeight+mFontSize*1.6f*density + divider, j * mCellWidth+w, yCellOffset + i * mCellHeight+mFontSize*1.6f*density + divider, paint);				
			} else
				canvas.drawLine(j * mCellWidth + 0.5f*mCellWidth+1*density, yCellOffset + (i+1)*mCellHeight-h, j * mCellWidth + 0.5f*mCellWidth+1*density, yCellOffset + (i+1)*mCellHeight-1*density, paint);
			// Callers set the event color before calling, so the color and stroke width are
			// restored after the track is drawn.
			paint.setColor(color);
			paint.setStrokeWidth(oldWidth);
			timeLineDrawn[0] = true;
		}
		
		// draw event
		float divider = (mDrawTimeBarVertical ? (mCellHeight-2 - mFontSize*1.6f*density) : (mCellWidth-2*density));
		float startOffset = 0.f; 
		int dayStart = sH * 60 + sM;
		int dayEnd = eH * 60 + eM;
		if(dStart != dEnd)
			dayEnd = 24*60;
		else if(dayEnd < dayStart)
			dayEnd = 24*60;
		if(dayStart >= 12*60)
			startOffset = 1*density;
		paint.setAlpha(mDrawTimeBarVertical ? 176 : 144);
		if(mDrawTimeBarVertical) {
			canvas.drawRect(j * mCellWidth+2*density, yCellOffset + i * mCellHeight+mFontSize*1.6f*density + divider * dayStart / (24.f*60.f) + startOffset, j * mCellWidth+w, yCellOffset + i * mCellHeight + mFontSize*1.6f*density + divider * dayEnd / (24*60) - 1*density + startOffset, paint);
		} else {
			canvas.drawRect((j * mCellWidth+2*density+divider * dayStart / (24.f*60.f)+startOffset), yCellOffset + (i+1)*mCellHeight-h, (j * mCellWidth+2*density+divider * dayEnd / (24*60)-1*density+startOffset), yCellOffset + (i+1)*mCellHeight-(2*density), paint);
		}
		// The bar alpha is reset so that later drawing is opaque.
		paint.setAlpha(255);		
	}
	
	/**
	 * draw a single event line inside the month view cell
	 * @return number of drawn text lines
	 */

	private int drawEvent(CalendarEvent calEvent, int eventRow, int row, int column, int[] stickerCount, Calendar actDay, Canvas canvas, boolean[] backgroundDrawn, boolean[] timeLineDrawn) {
		// Returns the number of text lines it drew. Hidden cancelled, declined or free events
		// return 0 before anything, including stickers, is drawn.
		int actRow = 0;
		// hide event if marked as cancelled or declined, or if it is free and free events are hidden

		if ((!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
				|| (mHideFreeEvents && calEvent.getAvailability() == CalendarEvent.AVAILABILITY_FREE))
			return 0;

		if(calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) {		// check, if the calendar is set to be not filtered and visible

			// Limits how far a multi-day bar may continue into following rows; outside widget mode
			// this is the shared actRows.
			int rows = mWidgetMode ? actRowsWidget : actRows;
			
			// Calendar color of event
			final int color = calEvent.getDrawingColor(mCalendarService);
			// With transparency on, event bars are drawn at alpha 144.
			final int eventAlpha = mDrawTransparent ? 144 : 255;
			paint.setTextSize(mFontSize*density);
			if (calEvent.isTask || calEvent.getAvailability() == CalendarEvent.AVAILABILITY_FREE) {
				// Task name in italics.
				paint.setTypeface(mTfItalic);
			} else {
				paint.setTypeface(mTfNormal);
			}
			
			paint.setColor(color);
			final boolean showTimeBar = mWidgetMode ? false : mShowTimeBar;

			String timeStr = "";

			// Timed non-task events get a start-time label: the real start on the start day, and
			// "0" or "0:00" on later days; the days are compared by day of year only.
			if (!calEvent.allDay && !calEvent.isTask) {
				if (calEvent.getDateStart().get(Calendar.DAY_OF_YEAR) == actDay.get(Calendar.DAY_OF_YEAR)) {			// event starts at the current day
					timeStr = mShowFullTime
						? mDateFormatHMM.format(calEvent.getDateStart().getTime())
						: mDateFormatH.format(calEvent.getDateStart().getTime());
				} else
					timeStr = mShowFullTime ? "0:00" : "0";
				
				if(showTimeBar) {
					drawTimeBar(canvas, row, column, calEvent, timeLineDrawn);
				}
			}
			
			String title = (mShowTime ? timeStr + " " : "") + calEvent.getTitle();
			
			// Vertical time bars leave no room for text, so the title is dropped.
			if(showTimeBar && mDrawTimeBarVertical) {
				title = "";
			}
			
			
			// Only the first line of a multi-line title is shown.
			if (title.indexOf('\n') >= 0)
				title = title.substring(0, title.indexOf('\n'));
			
			final float textHeight = (float) (showTimeBar && mDrawTimeBarVertical ? 8 : mEventHeight);
			float textFactor = 0.7f;
			if(showTimeBar && mDrawTimeBarVertical)
				textFactor = 0.1f;

			// Position of event (offset x offset y)
			float eventXoffset = column * mCellWidth + 2;
			if(showTimeBar && mDrawTimeBarVertical)
				eventXoffset +=18*density;
			
			// Baseline = cell top + the truncated font height in px + textHeight × (eventRow + 1).
			// For example, with a yCellOffset of 22, row 1, a cell height of 196, an 18 px font, a
			// 25 px line and eventRow 2, it is 22 + 196 + 18 + 25 + 50 = 311.
			float eventYoffset = yCellOffset + row * mCellHeight + ((int)(mFontSize*density) + textHeight) + eventRow * textHeight;
			float barOffset = 0.f;
			if(showTimeBar && mDrawTimeBarVertical) {
				barOffset = 18*density;
			}
			float tmpCellWidth = mCellWidth - barOffset;

			// draw rectangle for event
			final int daysToShow = calEvent.getRemainingDurationInDays(actDay);
			int j;
			
			// Reserves the same line in the following cells; lines are added only within the
			// current week (column + j < 7), and at most 42 cells are touched.
			for (j = 1; j < daysToShow && j < 42; j++) {		// reserve the event row in the following cells
				ArrayList<Integer> rowList;
				if (rowForEvent.size() <= row * 7 + column + j)
					rowForEvent.add(rowList = new ArrayList<Integer>());
				else
					rowList = rowForEvent.get(row * 7 + column + j);
				if (column + j < 7 && calEvent.drawEventTitle(mCalendarService))
					rowList.add(eventRow);
			}
			boolean backgroundDrawnLocal = false;

			// A multi-day bar spans daysToShow cells, cut at the end of the week; the rest
			// continues in full-week chunks on following rows while they are visible.
			if (daysToShow > 1) {
				tmpCellWidth = daysToShow * mCellWidth - barOffset;
				if (daysToShow > (7 - column)) {
					tmpCellWidth = (7 - column) * mCellWidth;
					int remainingDays = daysToShow - (7 - column);
					int k = 1;
					// Each following row takes up to 7 days; for example starting in column 5 with
					// 10 days gives 2 cells here, then 7 on the next row, then 1.
					while (remainingDays > 0 && (row + k) < rows) {
						int tmpColumn = remainingDays;
						remainingDays = remainingDays - 7;
						float nextCellWidth;
						if (tmpColumn > 7) {
							nextCellWidth = 7 * mCellWidth;
							tmpColumn = 7;
						} else
							nextCellWidth = tmpColumn * mCellWidth;

						ArrayList<Integer> rowList = rowForEvent.get((row + k) * 7);
						int nextRow = 0;
						if (rowList == null) {
							rowList = new ArrayList<Integer>();											// get row list in next line
							if (calEvent.drawEventTitle(mCalendarService))
								rowList.add(nextRow);													// set position in next row
						} else {
							while (rowList.contains(nextRow)) nextRow++;
							for (j = 0; j < tmpColumn; j++) {											// get row list in next line
								rowList = rowForEvent.get((row + k) * 7 + j);							// set position in next row
								if (calEvent.drawEventTitle(mCalendarService))
									rowList.add(nextRow);
							}
						}
						// Computed relative to the starting row; the k × cell height offset is
						// added when drawing.
						final float startYoffset = (int) (yCellOffset + row * mCellHeight + ((int)(mFontSize*density) + textHeight) + nextRow * textHeight);

						// The tint of a continued row starts at x = 1, because continued rows
						// always begin in the first column.
						if (calEvent.drawColorAsBackground(mCalendarService)) {
							paint.setColor(calEvent.getDrawingColor(mCalendarService));
							mTmpRect.set(1, yCellOffset + (row + k) * mCellHeight + 1, nextCellWidth, yCellOffset + (row + k + 1) * mCellHeight);
							paint.setAlpha(48);
							canvas.drawRect(mTmpRect, paint);
							paint.setAlpha(255);
							backgroundDrawnLocal = true;
						}
						// If the line would not fit in the continued row, a small triangle marks
						// each covered cell of that row instead.
						if (startYoffset - yCellOffset - row * mCellHeight + 3*density >= mCellHeight) {
							// event won't fit in the month cell, so show small triangle

							if (calEvent.drawEventTitle(mCalendarService)) {
								paint.setColor(Color.DKGRAY);
								final Path path = new Path();
								// while to draw several triangles
								int sub = tmpColumn;
								while (sub > 0) {
									path.moveTo(sub * mCellWidth - 11*density, yCellOffset + (row + k) * mCellHeight + 3*density);
									path.lineTo(sub * mCellWidth - 3, yCellOffset + (row + k) * mCellHeight + 3*density);
									path.lineTo(sub * mCellWidth - 7*density, yCellOffset + (row + k) * mCellHeight + 7*density);
									path.lineTo(sub * mCellWidth - 11*density, yCellOffset + (row + k) * mCellHeight + 3*density);
									canvas.drawPath(path, paint);
									path.reset();
									sub--;
								}
							}
							k++;
							continue;
						} else {
							if (calEvent.drawEventTitle(mCalendarService) && (!(showTimeBar && mDrawTimeBarVertical))) {
								paint.setColor(color);
								paint.setAlpha(eventAlpha);
								final float top = k * mCellHeight + (startYoffset - textHeight * textFactor);
								final float bottom = startYoffset + (3*density);
								final float left = 2;
								final float right = 3 + nextCellWidth - 4;
								canvas.drawRect(left, top, right, k * mCellHeight + bottom, paint);
								paint.setAlpha(255);
								paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
								int nChars;
								nChars = paint.breakText(calEvent.getTitle(), true, nextCellWidth - 6, null);
								canvas.drawText(calEvent.getTitle().substring(0, nChars), 3, k * mCellHeight + startYoffset, paint);
								actRow++;
							}
						}
						k++;
					}
				}
				// If the line does not fit in the starting row, blue triangles at the top right of
				// the covered cells replace the bar.
				if (eventYoffset - yCellOffset - row * mCellHeight + 3*density >= mCellHeight) {
					// event won't fit in the month cell, so show small triangle
					final Path path = new Path();
					// while to draw several triangles
					int sub = daysToShow;
					while (sub > 0) {
						path.moveTo((column + sub) * mCellWidth - 11*density, yCellOffset + row * mCellHeight + 3*density);
						path.lineTo((column + sub) * mCellWidth - 3*density, yCellOffset + row * mCellHeight + 3*density);
						path.lineTo((column + sub) * mCellWidth - 7*density, yCellOffset + row * mCellHeight + 7*density);
						path.lineTo((column + sub) * mCellWidth - 11*density, yCellOffset + row * mCellHeight + 3*density);
						paint.setColor(Color.BLUE);
						canvas.drawPath(path, paint);
						path.reset();
						sub--;
					}
				} else {
					// event is drawn in the first row
					if (calEvent.drawColorAsBackground(mCalendarService)) {
						paint.setColor(calEvent.getDrawingColor(mCalendarService));
						mTmpRect.set(column * mCellWidth, yCellOffset + row * mCellHeight + 1, column * mCellWidth + tmpCellWidth, yCellOffset + (row + 1) * mCellHeight);
						paint.setAlpha(48);
						canvas.drawRect(mTmpRect, paint);
						paint.setAlpha(255);
						backgroundDrawnLocal = true;
					}
					if (calEvent.drawEventTitle(mCalendarService)) {
						paint.setColor(color);
						paint.setAlpha(eventAlpha);
						float top = (eventYoffset - textHeight * textFactor);
						float bottom = (eventYoffset + 3*density);
						float left = eventXoffset;
						float right = (eventXoffset) + tmpCellWidth - 3;
						canvas.drawRect(left, top, right, bottom, paint);
						paint.setAlpha(255);
						paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));							// set text color to a readable color
					}
				}
			} else {
				// A single-day event tints its cell at most once per cell, tracked by
				// backgroundDrawn, and only all-day non-task events get a colored bar.
				if (calEvent.drawColorAsBackground(mCalendarService) && (!backgroundDrawn[0])) {
					paint.setColor(calEvent.getDrawingColor(mCalendarService));
					mTmpRect.set(column * mCellWidth, yCellOffset + row * mCellHeight + 1, column * mCellWidth + tmpCellWidth + barOffset, yCellOffset + (row + 1) * mCellHeight);
					paint.setAlpha(48);
					canvas.drawRect(mTmpRect, paint);
					paint.setAlpha(255);
					backgroundDrawnLocal = true;
				}
				if (calEvent.drawEventTitle(mCalendarService)) {
					// An event whose line falls below the cell's bottom is shown only as a
					// triangle in the top-right corner.
					if (eventYoffset - yCellOffset - row * mCellHeight + 3*density >= mCellHeight) {
						// event won't fit in the month cell, so show small triangle
						final Path path = new Path();
						path.moveTo((column + 1) * mCellWidth - 11*density, yCellOffset + row * mCellHeight + 3*density);
						path.lineTo((column + 1) * mCellWidth - 3*density, yCellOffset + row * mCellHeight + 3*density);
						path.lineTo((column + 1) * mCellWidth - 7*density, yCellOffset + row * mCellHeight + 7*density);
						path.lineTo((column + 1) * mCellWidth - 11*density, yCellOffset + row * mCellHeight + 3*density);
						canvas.drawPath(path, paint);
					} else {
						if (calEvent.allDay && !calEvent.isTask) {

							paint.setColor(color);
							paint.setAlpha(eventAlpha);
							float top = (eventYoffset - textHeight * textFactor);
							float bottom = (eventYoffset + 3*density);
							float left = eventXoffset;
							float right = (eventXoffset) + tmpCellWidth - 5;
							canvas.drawRect(left, top, right, bottom, paint);
							paint.setAlpha(255);
							paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));							// set text color to a readable color
						}
					}
				}
			}
			

			if (backgroundDrawnLocal)
				backgroundDrawn[0] = true;
			// The text is drawn only when the line fits inside the cell.
			if (eventYoffset - yCellOffset - row * mCellHeight + 3*density < mCellHeight) {
				// draw event text

				float[] measuredWidth;
				int nChars;
				if (calEvent.isTask) {
					// Draw checkbox
					if(!(showTimeBar && mDrawTimeBarVertical)) {
						paint.setAntiAlias(false);
						paint.setStyle(Paint.Style.STROKE);
						// A task gets an outlined checkbox font + 2 px square before its title,
						// drawn red when its end is past and its state is not 2.
						nChars = paint.breakText(title, true, tmpCellWidth - 9 - (mFontSize+2), null);
						if (calEvent.getDateEnd().before(Calendar.getInstance()) && calEvent.taskState != 2)
							paint.setColor(Color.RED);
						else {
							paint.setColor(mWidgetMode && (mHoloWidgetDesign > 0) ? Color.LTGRAY : Color.BLACK);
						}
						canvas.drawRect(eventXoffset+1, eventYoffset - (mFontSize+2), eventXoffset + 1+(mFontSize+2), eventYoffset, paint);
						paint.setStyle(Paint.Style.FILL);
						paint.setAntiAlias(true);
						canvas.drawText(title.substring(0, nChars), mFontSize + eventXoffset + 4, eventYoffset, paint);
						actRow++;
					}
				} else if(calEvent.drawEventTitle(mCalendarService) 
						&& !(showTimeBar && mDrawTimeBarVertical)) {
					measuredWidth = new float[1];
					// The title is cut to the bar width minus 6 px; its measured width places the
					// symbols that follow it.
					nChars = paint.breakText(title, true, tmpCellWidth - 6, measuredWidth);
					if(backgroundDrawnLocal && highContrast) {
						paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));							// draw single day events in color that is readable using the background color
					} else if (!calEvent.allDay && daysToShow <= 1 && autoContrast) {
						paint.setColor(calEvent.getVisibleTextColor2(mCalendarService));							// draw single day events in color that is readable using the background color
					}
					
					if(mWidgetMode && mHoloWidgetDesign > 0 && mLighten) {
						paint.setColor(ColorProfile.lighten(paint.getColor()));
					}
					canvas.drawText(title.substring(0, nChars), eventXoffset, eventYoffset, paint);				// draw event title
					actRow++;
					int iconCount = 0;
					// draw symbols for exception, repetition and reminder behind the title
					if (mShowEventSymbols && ((tmpCellWidth - measuredWidth[0]) > (12f*density))) {
						if (calEvent.isExdate()) {
							Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_exclude);
							if(!calEvent.allDay) { 
								if(backgroundDrawnLocal && highContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
								} else if (!calEvent.allDay && autoContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor2(mCalendarService), PorterDuff.Mode.MULTIPLY);
								} else
									icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else { 
								 icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
							}
							icon.setBounds((int)(measuredWidth[0] + eventXoffset + (2*density) + (mFontSize+2)*density * iconCount), 
									(int)(eventYoffset - ((mFontSize-2)*density)), 
									(int)(measuredWidth[0] + eventXoffset + (2*density) + mFontSize*density + (mFontSize+2)*density * iconCount), (int)(eventYoffset + (1*density)));
							icon.draw(canvas);
							iconCount++;
						}
						// draw repeating symbol, if event has a rule
						if (calEvent.getRuleActivated() && ((tmpCellWidth - measuredWidth[0] - (mFontSize+2)*density * iconCount) > (10f*density))) {
							Drawable icon = getResources().getDrawable(R.drawable.ic_repeat);
							if(!calEvent.allDay) { 
								if(backgroundDrawnLocal && highContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
								} else if (!calEvent.allDay && autoContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor2(mCalendarService), PorterDuff.Mode.MULTIPLY);
								} else
									icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else { 
								 icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
							}
							icon.setBounds((int)(measuredWidth[0] + eventXoffset + (2*density) + (mFontSize+2)*density * iconCount), (int)(eventYoffset - ((mFontSize-2)*density)), (int)(measuredWidth[0] + eventXoffset + (2*density) + mFontSize*density + (mFontSize+2)*density * iconCount), (int)(eventYoffset + (1*density)));
							icon.draw(canvas);
							iconCount++;
						}
						// if event has a reminder, draw reminder symbol
						if (calEvent.hasReminder() && ((tmpCellWidth - measuredWidth[0] - (mFontSize+2)*density * iconCount) > (10f*density))) {
							Drawable icon = getResources().getDrawable(R.drawable.ic_reminder);
							if(!calEvent.allDay) { 
								if(backgroundDrawnLocal && highContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
								} else if (!calEvent.allDay && autoContrast) {
									icon.setColorFilter(calEvent.getVisibleTextColor2(mCalendarService), PorterDuff.Mode.MULTIPLY);
								} else
									icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
							} else { 
								 icon.setColorFilter(calEvent.getVisibleTextColor(mCalendarService, highContrast), PorterDuff.Mode.MULTIPLY);
							}
							icon.setBounds((int)(measuredWidth[0] + eventXoffset + (2*density) + (mFontSize+2)*density * iconCount), (int)(eventYoffset - ((mFontSize-2)*density)), (int)(measuredWidth[0] + eventXoffset + (2*density) + mFontSize*density + (mFontSize+2)*density * iconCount), (int)(eventYoffset + (1*density)));
							icon.draw(canvas);
							iconCount++;
						}
					}
				}
			}
		}

		/* draw contact photo*/
		if (mShowContactPhoto && (calEvent.isContactEvent() || calEvent.mContact > 0)) {
			Bitmap bmSticker = mCalendarService.getContactPhoto(calEvent);
			float factor = 4.25f;
			if(bmSticker != null) {
				float bmOffsetX = column * mCellWidth + 2;
				float bmOffsetY = yCellOffset + ((row + 1) * mCellHeight) - (factor * density * 8);
				final RectF dest = new RectF(bmOffsetX, bmOffsetY, (column * mCellWidth) + (factor * density * 8+1), yCellOffset + (row + 1) * mCellHeight-2);
				canvas.drawBitmap(bmSticker, null, dest, paint);
			}
		} else {
			if (!calEvent.calendarRef.isFiltered()) {
				Bitmap bmSticker = calEvent.getSticker(mCalendarService);
				/* draw sticker*/
				float factor = 4.25f;
				// Stickers fill from the bottom-right corner leftwards, and one is drawn only
				// while the next slot still fits in the cell width.
				if (bmSticker != null && ((factor * density * mStickerSize * (stickerCount[0] + 1)) < mCellWidth)) {
					// The pre-increment puts the first sticker in the rightmost slot; at size 6
					// and density 2 the first spans right − 51 to right and the second right − 102
					// to right − 51.
					float bmOffsetX = (column + 1) * mCellWidth - (factor * density * mStickerSize * ++stickerCount[0]);
					float bmOffsetY = yCellOffset + ((row + 1) * mCellHeight) - (factor * density * mStickerSize);							// stickers are drawn from the right bottom corner of the cell
					final RectF dest = new RectF(bmOffsetX, bmOffsetY, (column + 1) * mCellWidth - (factor * density * mStickerSize * (stickerCount[0] - 1)), yCellOffset + (row + 1) * mCellHeight);
					canvas.drawBitmap(bmSticker, null, dest, paint);
				}
			
			}
		}
	
		return actRow;
	}
	
	public DateView getDateView() {
		View weekFlipper;
		View tabHost;
		DateView tmpDateView;
		// In view mode 6 the DateView is found through the day flipper under the grandparent, and
		// a failed lookup returns null; in other modes the great-grandparent's tree is searched.
		if(getViewMode() == 6) {
			tabHost = (View) getParent().getParent();
			ViewFlipper vf = (ViewFlipper) tabHost.findViewById(R.id.dayViewFlipper);
			try {
				weekFlipper = vf.getCurrentView();
				tmpDateView = (DateView) weekFlipper.findViewWithTag("DateView");
			} catch (Exception ex) {
				Log.e(TAG, "getDateView(): viewflipper not found");
				tmpDateView = null;
			}
		} else {
			weekFlipper = (View) getParent().getParent().getParent();
			tmpDateView = (DateView) weekFlipper.findViewWithTag("DateView");
		}
		return tmpDateView;
	}

	public DayView getDayView() {
		DayView tmpDayView;
		// Same lookup as getDateView, but without the exception handling.
		if(getViewMode() == 6) {
			View tabHost = (View) getParent().getParent();
			ViewFlipper vf = (ViewFlipper) tabHost.findViewById(R.id.dayViewFlipper);
			View weekFlipper = vf.getCurrentView();
			tmpDayView = (DayView) weekFlipper.findViewWithTag("DayView");
		} else {
			tmpDayView = (DayView) ((View)getParent().getParent().getParent()).findViewWithTag("DayView");
		}
		return tmpDayView;
	}

	public AgendaView2 getAgendaView() {
		AgendaView2 tmpDayView;
		// Searched in the great-grandparent's tree by the tag "AgendaView".
		tmpDayView = (AgendaView2) ((View) (View) getParent().getParent().getParent()).findViewWithTag("AgendaView");
		return tmpDayView;
	}

	/**
	 * sets the actual touched rectangle position. Note: switch to WEEK view not done here!
	 * @param x - x position of touch event
	 * @param y - y position of touch event
	 */
	public int setTouchPosition(int x, int y) {
		// Returns the touched cell index, or 0 if the touch is below the visible rows (for example
		// an index ≥ 28 with 4 rows) or before the first draw. Otherwise it selects the cell's
		// date, passes it to the matching companion views and moves the selection overlay.
		int touchedRectNumber = getRectNumber(x, y);				// get rectangle which is hit
		if (touchedRectNumber >= actRows * 7) touchedRectNumber = 0;
		else if (mRectList[0] == 0 && mRectList[1] == 0) touchedRectNumber = 0;
		else {
			setSelectedDate(mRectList[touchedRectNumber]);
			if (getViewMode() == 2 || getViewMode() == 6) {
				// A missing companion view ends the method early with 0, before the overlay is
				// placed.
				DateView v = getDateView(); if (v == null) return 0;
				v.setDate(mDateSelected);
			}
			if (getViewMode() == 6) {
				DayView v = getDayView(); if (v == null) return 0;
				v.setDate(mDateSelected);
			}
			if (getViewMode() == 3) {
				AgendaView2 agendaView = (AgendaView2) getAgendaView();
				agendaView.setDate(mDateSelected);
			}
			if ((mMarkSelectedDay) && (getViewMode() == 1 || getViewMode() == 2 || getViewMode() == 3)) {
				// The overlay is sized to one cell and placed by its layout margins over the
				// touched cell.
				if (mSelectionView == null) mSelectionView = ((View) getParent()).findViewWithTag("SelectionView");
				int newX = (int) ((touchedRectNumber % 7) * mCellWidth);
				int newY = (int) ((touchedRectNumber / 7) * mCellHeight + yCellOffset);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectionView .getLayoutParams();
				params.height = (int)mCellHeight;
				params.width = (int)mCellWidth;
				params.leftMargin = newX; params.topMargin = newY;														// set layout of view
				mSelectionView.setLayoutParams(params);
				mSelectionView.setVisibility(VISIBLE);
				
			}
		}
		return touchedRectNumber;
	}

	private int getRectNumber(int x, int y) {
		// Row and column come from the position divided by the cell size and are clamped to 6 × 7.
		// For example y 300, a yCellOffset of 22 and a cell height of 196 give row 1, and x 400
		// with a cell width of 155 gives column 2, so index 9.
		int row =  (int)((y - yCellOffset) / mCellHeight);
		int column =  (int)(x / mCellWidth);
		if (row > 5) row= 5;
		if (row < 0) row= 0;
		if (column > 6) column= 6;
		if (column < 0) column= 0;
		return row * 7 + column;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Each known key updates its field and requests a redraw. The fallbacks here differ from
		// the constructor's, for example "6" rows instead of "4" and font "9", and the row count
		// only takes effect in view modes 2 and 3.
		super.onSharedPreferenceChanged(prefs, key);
		// Let's see if the user changed one of the settings we are listening to
		if (key.compareTo("combiView_numRows") == 0) {
			numRows = Integer.valueOf(prefs.getString("combiView_numRows", "6"));
			if (getViewMode() == 2 || getViewMode() == 3)
				setActualRowCount(numRows);
			mRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_fontSize") == 0) {
			mFontSize = Float.valueOf(prefs.getString("monthView_fontSize", "9"));
			mRedraw = true;
			setFontsize(mFontSize);
			invalidate();
	   	} else if (key.compareTo("monthView_showWeekNumber") == 0) {
	   		mShowWeekNumber = Boolean.valueOf(prefs.getBoolean("monthView_showWeekNumber", false));
	   		mRedraw = true;
			invalidate();
	   	} else if (key.compareTo("monthView_stickerSize") == 0) {
	   		mStickerSize = Integer.valueOf(prefs.getString("monthView_stickerSize", "6"));
	   		mRedraw = true;
			invalidate();
	   	} else if (key.compareTo("monthView_flingDirection") == 0) {
	   		mFlingDirection = sharedPrefs.getString("monthView_flingDirection", "vertical");
		} else if (key.compareTo("monthView_showEventSymbols") == 0) {
			mShowEventSymbols =  sharedPrefs.getBoolean("monthView_showEventSymbols", true);
	   		mRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_showTime") == 0) {
			mShowTime =  sharedPrefs.getBoolean("monthView_showTime", true);
			mRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_showFullTime") == 0) {
			mShowFullTime =  sharedPrefs.getBoolean("monthView_showFullTime", false);
			mRedraw = true;
			invalidate();
		} else if (key.compareTo("monthView_weekNumberSize") == 0) {
			mWeeknumberSize = Integer.valueOf(sharedPrefs.getString("monthView_weekNumberSize", "0"));
			mRedraw = true;
			invalidate();
		}
	}

	/**
	 *  shows or hides the selection view depending on the setting for marking the selected day
	 */
	
	@Override
	protected void markSelectedDay() {
		// The overlay shows or hides with the marking setting, once it has been found.
		super.markSelectedDay();
		if (mSelectionView != null) {
			if (mMarkSelectedDay)
				mSelectionView.setVisibility(VISIBLE);
			else
				mSelectionView.setVisibility(INVISIBLE);
		}		
	}

	public static boolean isDrawTimeBarVertical() {
		return mDrawTimeBarVertical;
	}
	
	@Override
	public void performTouchEvent(MotionEvent event) {
		// ACTION_DOWN records the position and the touched cell and clears the selected event.
		// ACTION_UP ends the fling highlight and redraws companion views in modes 2 and 6.
		// ACTION_MOVE reselects under the finger after 10 px of movement.
		super.performTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchPos.set((int) event.getX(), (int) event.getY());
				mStartRect = setTouchPosition((int) event.getX(), (int) event.getY());
				
				// reset the selected event
				selectedEvent = null;
				break;
			case MotionEvent.ACTION_UP:
				mFlingShowed = false;
				switch (getViewMode()) {
					case 2:
						DayView dv;
						dv = getDayView(); dv.mRedraw = true; dv.invalidate();
						getDateView().invalidate();
						break;
					case 6:
						invalidate();
						dv = getDayView(); dv.mRedraw = true; dv.invalidate();
						getDateView().invalidate();
						break;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if ((Math.abs(event.getX() - touchPos.x) > 10) || (Math.abs(event.getY() - touchPos.y) > 10)) {
					setTouchPosition((int) event.getX(), (int) event.getY());
					if(getViewMode() == 6)
						invalidate();
					// Despite its name, diffAbsHorz holds the vertical distance; a horizontal drag
					// of more than 150 px with less than 150 px vertical turns on the row
					// highlight outside mode 6.
					final float diffAbsHorz = Math.abs(event.getY() - touchPos.y);
					final float diffHorz = (event.getX() - touchPos.x);
	
					if (mDefaultFlingDirection.equals("vertical") && !mFlingShowed && (Math.abs(diffHorz) > 150 && diffAbsHorz < 150)) {
						// highlight the touched row
						if (getViewMode() != 6) {
							mFlingShowed = true;
							mRedraw = true;
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void performSingleTap() {
		// In single-tap mode without preselection in view mode 1, one tap acts as a double tap.
		// Otherwise a second tap on the cell with the same start time counts as a double tap.
		if(mStartRect > -1 && mStartRect < mRectList.length) {
			if(!mPreSelectDay && mUseSingleTap && getViewMode() == 1) {
				performDoubleTap();
			// got double tap?
			} else if (mUseSingleTap && mRectList[mStartRect] == mLastRectTime) {
				performDoubleTap();					
			}
			mLastRectTime = mRectList[mStartRect];					
		}

	}

	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Distance thresholds are in pixels, and the velocity threshold is in pixels per second.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 200;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return super.onDoubleTap(event);
		}
		@Override
		public void onLongPress(MotionEvent event) {
			
			// long press results in switching to week view, if in vertical mode
			// in horizontal mode a long press switches to the preferred week view of the touched day
			performLongClickEvent();
			Log.d(TAG, "onLongPress entered");
			
			// In vertical fling mode a long press moves to the selected date and toggles between
			// view modes 1 and 2. Otherwise, after the first draw, it selects the touched cell and
			// opens the preferred week view.
			if (mDefaultFlingDirection.equals("vertical")) {
				setDate(mDateSelected);
								
				((PersonalCalendarMain) context).changeView(getViewMode() == 1 ? 2 : 1);
			} else {
				if (!(mRectList[0] == 0 && mRectList[1] == 0)) {
					CalendarView.setSelectedDate(mRectList[mStartRect]);
					((PersonalCalendarMain) context).changeView(mPreferredWeekView);
				}
			}

			super.onLongPress(event);
			Log.d(TAG, "onLongPress finished");
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mClickCount = 0;
			try {
				// Despite their names, diffAbsVert and diffHorz are horizontal distances and
				// diffAbsHorz and diffVert vertical ones. A fling with at most 200 px of
				// horizontal drift that is mostly vertical takes the first branch and needs 120 px
				// at 200 px/s to count.
				final float diffAbsVert = Math.abs(e1.getX() - e2.getX());
				final float diffVert = (e1.getY() - e2.getY());
				final float diffAbsHorz = Math.abs(e1.getY() - e2.getY());
				final float diffHorz = (e1.getX() - e2.getX());
	
				if ((diffAbsVert <= SWIPE_MAX_OFF_PATH) && (diffAbsVert <= diffAbsHorz)) {
					// Vertical fling => load other month
					if ((getViewMode() != 6) && (! PersonalCalendarMain.isSliderOpen())) {
						if (mDefaultFlingDirection.equals("vertical")) {
							if (diffVert > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
								// bottom to top
								((PersonalCalendarMain) context).onTopSwipe();
							} else if (-diffVert > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
								// top to bottom
								((PersonalCalendarMain) context).onBottomSwipe();
							}
						} else {
							((PersonalCalendarMain) context).changeView(7);
						}
					}
				} else {
					// Horizontal fling => load other week
					if (diffAbsHorz < SWIPE_MAX_OFF_PATH && diffAbsHorz <= diffAbsVert) {
						if (getViewMode() == 6) { // Day View
							if (diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								// right to left
								((PersonalCalendarMain) context).onLeftSwipe(7);
							} else if (-diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								// left to right
								((PersonalCalendarMain) context).onRightSwipe(7);
							}
						} else {
							if (mDefaultFlingDirection.equals("horizontal")) {
								if (diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// right to left
									((PersonalCalendarMain) context).onLeftSwipe();
								} else if (-diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// left to right
									((PersonalCalendarMain) context).onRightSwipe();
								}
							} else {
								if (diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// right to left
									CalendarView.setSelectedDate(mRectList[mStartRect]);
									((PersonalCalendarMain) context).changeView(mPreferredWeekView);
								} else if (-diffHorz > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// left to right
									CalendarView.setSelectedDate(mRectList[mStartRect]);
									((PersonalCalendarMain) context).changeView(6);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception is logged and false is returned, so the fling is not reported as
				// consumed.
				Log.e(TAG, "onFling failed (" + e.getMessage() + ")");
			}
			return false;
		}
	}

}
