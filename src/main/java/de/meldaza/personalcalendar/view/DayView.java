/*
 * Draws a vertically scrollable hour grid for one day, or for a row of five or seven days, and
 * places each visible calendar event on it as a box that the user can tap, long-press and drag.
 * onDraw paints the day backgrounds and hour lines, then, for each calendar column, calls
 * calculateDrawing, which fills the per-day maps: mEventMap holds the base rectangles,
 * mSortedColumnMap orders them, and mBlockMap, mBlockColumns and mColumnMap hold the side-by-side
 * placement. drawEvent, drawEventEnd and drawWholeDayEvent then read those maps and record every
 * drawn box in mEventRectMap for hit-testing. performTouchEvent scrolls the parent ScrollView and
 * picks selectedEvent. A long press starts a drag that builds mDraggingTime in quarter-hour and
 * whole-day steps, and releasing the finger opens a move, edit or discard dialog. The drag fields
 * are static, so every instance shares them.
 */
package de.meldaza.personalcalendar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.HelpActivity;
import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.PCalError;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Expects its parent to be a ScrollView, and its ancestors to hold views tagged "DateView",
 * "WeekCaptionView" and "MonthView". Many methods cast getParent() and walk up fixed numbers of
 * levels.
 */
public class DayView extends CalendarView {

    /**
     * Delay in milliseconds given to Timer.schedule. A drag finger that rests in the left or right
     * tenth of the view for this long flips one page.
     */
    static final int LONGRPRESS_TRESHOLD = 1000;
    private static final String TAG=DayView.class.getSimpleName();
    /**
     * Created on the first drag move and cancelled when the finger moves more than 5 px, leaves
     * the edge strips, or is lifted, so at most one edge flip is pending at a time.
     */
    private Timer longpressTimer;
    /**
     * Start and end hours of the lighter main-time band, read from preferences. They are static,
     * so every constructor and preference change overwrites them for all instances, and with
     * mHideFreeTime they also become mFromTime and mToTime.
     */
    public static int mMainTimeStart, mMainTimeEnd;
    /**
     * Day column where the finger went down. drawEvent offsets the dragged box from it, and onDraw
     * draws the dragged event only in this column.
     */
    private static int mDragStartColumn = 0;
    /**
     * Raw y of the down event. The vertical drag distance is measured from it in quarter-hour
     * steps.
     */
    private static float mDragStartY = 0;
    private static int mDragColumn = 0;
    /**
     * Set by performLongClickEvent and cleared by every button of the move dialog or by a release
     * with no movement.
     */
    private static boolean mDragging = false;
    /**
     * Total drag offset in milliseconds, made of whole days from the column change plus quarter
     * hours from the vertical movement. drawEvent and the other draw methods add it to the dragged
     * event's start and end.
     */
    private static long mDraggingTime = 0;
    /**
     * Number of pages flipped while dragging: -1 for each left-edge hold and +1 for each
     * right-edge hold. The Move button turns it into 7 days per page in mode 4 and 1 day per page
     * otherwise.
     */
    private static long mDraggingShift = 0;
    /**
     * Touch position at the down event. Later moves compare against it to decide whether the
     * parent ScrollView may intercept.
     */
    private float lastX = 0;
    private float lastY = 0;
    /**
     * Number of day columns: 5 or 7 in mode 4, depending on mHideWeekend, and 1 in other modes. It
     * is recomputed in onDraw and calculateDrawing and used by the touch-to-column mapping.
     */
    private int mDays;
    private ScrollView vScroll;
    /**
     * Last touch point, updated on every move. It is used for manual scrollBy and for the 5 px
     * jitter check that cancels the edge timer.
     */
    public float mx, my;
    /**
     * Set on the down event when the raw y lies above the ScrollView's top on screen.
     * performDoubleTap then handles the tap as a date tap instead of an event tap.
     */
    private boolean weekCaption;
    /**
     * Static, so the error screen from onDraw opens at most once per process. mInfoIntentStarted2
     * does the same for calculateDrawing.
     */
    private static boolean mInfoIntentStarted=false;
    private static boolean mInfoIntentStarted2=false;
    /**
     * One map per day column, seven allocated in the constructor. Each maps an event to its
     * full-width base rectangle, before it is split into calendar and overlap columns.
     */
    private ArrayList<HashMap<CalendarEvent, RectF>> mEventMap = new ArrayList<HashMap<CalendarEvent, RectF>>();
    /**
     * Per day: rectangle top, then rectangle height, then event. Both TreeMaps iterate in
     * ascending order, so the column sweep in calculateDrawing visits events top-first and, at
     * equal tops, shorter-first. The sweep depends on this order.
     */
    private ArrayList<TreeMap<Float, TreeMap<Float, CalendarEvent>>> mSortedColumnMap = new ArrayList<TreeMap<Float, TreeMap<Float, CalendarEvent>>>();
    /**
     * Per day, maps an event to its block index. A block is a run of overlapping events that share
     * one column count.
     */
    private ArrayList<HashMap<CalendarEvent, Integer>> mBlockMap = new ArrayList<HashMap<CalendarEvent, Integer>>();
    /**
     * Per shown day, maps a block index to the number of columns in that block. drawEvent divides
     * the calendar column width by this number.
     */
    private ArrayList<HashMap<Integer, Integer>> mBlockColumns = new ArrayList<HashMap<Integer, Integer>>();
    /**
     * Zero-based overlap column for each base rectangle, looked up with the same RectF object
     * stored in mEventMap. It is cleared at the start of every layout pass.
     */
    private HashMap<RectF, Integer> mColumnMap = new HashMap<RectF, Integer>();
    /**
     * First shown hour and end hour. rowHeight is height / (mToTime - mFromTime), so the two must
     * differ: 0 to 24 at 2400 px gives 100 px per hour.
     */
    public int mFromTime = 0;
    public int mToTime = 24;
    /**
     * One-shot flag: the first time today's column is drawn, onDraw scrolls to the current hour
     * and clears it.
     */
    public boolean mScrollToHour = true;
    /**
     * Last pinch factor applied. onScaleChanged ignores changes of 0.1 or less, so small finger
     * jitter does not remeasure the view.
     */
    private float mLastScaleFactor = 1.0f;
    /**
     * Obtained on the down event and fed by non-drag moves. On release it gives the fling velocity
     * and is then recycled.
     */
    private VelocityTracker tracker = null;
    /**
     * Static and read from preferences. In mode 4, when set, days lying wholly inside a multi-day
     * timed event get no full-height box, in both calculateDrawing and drawWholeDayEvent.
     */
    public static boolean showIntermediatesOnTop = true;
    private boolean mShowTime = true;
    /**
     * When true, each filtered calendar gets its own sub-column inside every day, ordered by
     * display name.
     */
    private boolean mCalendarColumns = false;
    /**
     * When true, the grid shows only mMainTimeStart to mMainTimeEnd instead of 0 to 24.
     */
    private boolean mHideFreeTime = false;
    /**
     * User font sizes where 10 is the base size. onDraw scales them as mDefaultFontSize * value /
     * 10, so 15 with a base of 12 gives 18.
     */
    public float mFontSizeWeek, mFontSizeDay;
    /**
     * When true, hour labels are drawn inside every day column; otherwise they are drawn once in
     * the left margin.
     */
    private boolean mShowColumnTime;

    private ScaleGestureDetector mScaleDetector;
    /**
     * Full height of this view in pixels, usually taller than the ScrollView viewport. onMeasure
     * reports it, pinching changes it, and it is saved with the instance state.
     */
    public int mViewHeight;
    /**
     * Start-of-day milliseconds for each drawn column, written in onDraw and read by
     * setTouchPosition. An entry of 0 means the column has not been drawn yet, and taps on it are
     * ignored.
     */
    private long[] rectList;
    public DayView(Context context) {
        this(context, null, 0);
    }

    public DayView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    /**
     * Reads every display preference once, allocates the seven per-day maps and creates both
     * gesture detectors. mViewHeight starts as the screen height until layout or restore replaces
     * it.
     */
    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        this.setLongClickable(true);
        this.setBackgroundColor(Color.rgb(240,240,240));

        // A font-size preference that is not a number falls back to 10, the base size.
        try {
            mFontSizeWeek=Float.valueOf(sharedPrefs.getString("weekView_fontSizeColumns", "10"));
        }
        catch (NumberFormatException e) {
            mFontSizeWeek = 10;
        }
        try {
            mFontSizeDay=Float.valueOf(sharedPrefs.getString("combiView_fontSizeDay","10"));
        }
        catch (NumberFormatException e) {
            mFontSizeDay = 10;
        }

        mShowColumnTime=sharedPrefs.getBoolean("weekView_columnTime", false);
        showIntermediatesOnTop=sharedPrefs.getBoolean("pref_showIntermediatesOnTop", true);
        mHideFreeTime=sharedPrefs.getBoolean("dayView_hideFreeTime", false);
        mCalendarColumns=sharedPrefs.getBoolean("dayView_calendarColumns", false);
        // The gesture detector handles taps, long presses and flings. The scale detector is fed
        // only two-finger events; see performTouchEvent.
        gestureDetector=new GestureDetector(context,new SwipeGestureDetector());
        mScaleDetector = new ScaleGestureDetector(context, new PCScaleGestureListener());
        mViewHeight=this.getResources().getDisplayMetrics().heightPixels;
        mMainTimeStart =Integer.valueOf(sharedPrefs.getString("default_mainTimeStart", "8"));
        mMainTimeEnd=Integer.valueOf(sharedPrefs.getString("default_mainTimeEnd", "17"));
        // Narrows the shown hours to the main-time band. onSharedPreferenceChanged keeps this in
        // sync later.
        if (mHideFreeTime) {
            mFromTime= mMainTimeStart;
            mToTime=mMainTimeEnd;
        }
        mShowTime=sharedPrefs.getBoolean("weekView_showTime", true);
        rectList = new long[7];

        // Seven entries are allocated regardless of mode, because calculateDrawing and drawEvent
        // index up to column 6.
        for (int i=0;i<7;i++) {
            HashMap<CalendarEvent, RectF> map = new HashMap<CalendarEvent, RectF>();
            mEventMap.add(map);

            TreeMap<Float, TreeMap<Float, CalendarEvent>> map2 = new TreeMap<Float, TreeMap<Float, CalendarEvent>>();
            mSortedColumnMap.add(map2);

            HashMap<CalendarEvent, Integer> blockMap = new HashMap<CalendarEvent, Integer>();
            mBlockMap.add(blockMap);
        }

    }
    /**
     * Unpacks only the Bundle written by onSaveInstanceState; any other Parcelable goes straight
     * to the superclass. The restored mViewHeight is then replaced by initializeScrollHeight,
     * which uses the parent ScrollView's height, or the screen height while the parent still
     * reports 0.
     */
    protected void onRestoreInstanceState(Parcelable state) {

        Log.d(TAG, "onRestoreInstanceState entered");
        if(!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
        } else {
            final Bundle b = (Bundle)state;

            Parcelable superState = b.getParcelable("mv_super_state");
            this.setVisibility(b.getInt("dv_visible"));
            this.mViewHeight=b.getInt("dv_scrollHeight");
            Log.d(TAG, "onRestoreInstanceState: mViewHeight="+ mViewHeight);
            Log.d(TAG, "onRestoreInstanceState: viewWidth="+b.getInt("dv_width"));
            initializeScrollHeight();
            Log.d(TAG, "onRestoreInstanceState: view measured");
            super.onRestoreInstanceState(superState);
            invalidate();
            Log.d(TAG, "onRestoreInstanceState finished");
        }
    }
    /**
     * The keys used here must match those read in onRestoreInstanceState. The width is stored only
     * for the restore log.
     */
    @Override
    protected Parcelable onSaveInstanceState() {

        Bundle b = new Bundle();
        Parcelable s = super.onSaveInstanceState();
        b.putParcelable("mv_super_state", s);
        b.putInt("dv_visible", getVisibility());
        b.putInt("dv_scrollHeight",  mViewHeight);
        b.putInt("dv_width", this.getWidth());
        return b;

    }

    /**
     * Outside widget mode the height spec is ignored and mViewHeight is reported instead, which
     * makes the ScrollView content taller than its viewport. A zero height falls back to the
     * screen height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mWidgetMode) {
            if ( mViewHeight ==0) {
                // default height of screen
                mViewHeight=this.getResources().getDisplayMetrics().heightPixels;
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mViewHeight);
            requestLayout();
        }
    }
    /**
     * Posting the scroll defers it until the ScrollView has laid out. It scrolls to viewportHeight
     * * 15 / (mToTime - mFromTime): an 800 px viewport over 0 to 24 gives 500 px. This line needs
     * the parent to be a ScrollView.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        final ScrollView scrollView=(ScrollView) this.getParent();
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0,scrollView.getHeight()*15/(mToTime-mFromTime));
            }
        });
        super.onSizeChanged(w, h, oldw, oldh);
    }
    /**
     * The new height is the screen height times the factor, but never less than the parent's
     * height. With a 1920 px screen and factor 1.5 it becomes 2880 px, while factor 0.3 is raised
     * to the viewport height. The method returns true whether or not the change was applied.
     */
    @Override
    public boolean onScaleChanged(float scaleFactor) {
        if (Math.abs(scaleFactor-mLastScaleFactor)>0.1) {
            int h=this.getResources().getDisplayMetrics().heightPixels;
            mViewHeight= Math.max((int) (h*scaleFactor),((View)this.getParent()).getHeight());
            this.measure(this.getWidth(), mViewHeight);
            mLastScaleFactor=scaleFactor;
        }
        return true;
    }

    /**
     * Landscape takes the parent's height and other orientations take the parent's width. The view
     * is not remeasured here.
     */
    @Override
    public void setOrientation(int orientation) {
        if (orientation==Configuration.ORIENTATION_LANDSCAPE) {
            mViewHeight=((ScrollView)this.getParent()).getHeight();
        }
        else {
            mViewHeight=((ScrollView)this.getParent()).getWidth();
        }
    }

    /**
     * A parent height above 0 becomes the view height; otherwise the screen height is used.
     */
    public void initializeScrollHeight() {
        int height = ((ScrollView)getParent()).getHeight();
        if (height>0)
            mViewHeight=height;
        else
            mViewHeight=this.getResources().getDisplayMetrics().heightPixels;
    }
    /**
     * Moves the MonthView to the end or the start of its LinearLayout by removing it and adding it
     * again at the new index.
     */
    public void setMonthViewPosition(boolean onBottom) {
        if (onBottom) {
            MonthView mv=getMonthView();
            LinearLayout ll=(LinearLayout) mv.getParent();
            ll.removeView(mv);
            ll.addView(mv);
        }
        else {
            MonthView mv=getMonthView();
            LinearLayout ll=(LinearLayout) mv.getParent();
            ll.removeView(mv);
            ll.addView(mv,0);
        }
    }
    /**
     * Mode 6 gives the full day, month name and year of mDateSelected; other modes give the short
     * month name and year. Both formats use the default locale.
     */
    public String getTitle() {
        String s;
        if (getViewMode()==6) {
            SimpleDateFormat month_date = new SimpleDateFormat("dd. MMMMMM yyyy");
            s= month_date.format(mDateSelected.getTime());
        }
        else {
            SimpleDateFormat month_date = new SimpleDateFormat("MMM");
            String monthName = month_date.format(mDateSelected.getTime());
            s=monthName+ " " + String.valueOf(mDateSelected.get(Calendar.YEAR));
        }
        return s;
    }

    /**
     * Copies the instant and clears every time field, so the stored date is midnight of that day.
     * It then reloads events around it and returns the midnight value in milliseconds.
     */
    @Override
    public long setDate(Calendar cal) {
        getDate().setTimeInMillis(cal.getTimeInMillis());
        getDate().set(Calendar.AM_PM, Calendar.AM);
        getDate().set(Calendar.HOUR, 0);
        getDate().set(Calendar.HOUR_OF_DAY, 0);
        getDate().set(Calendar.MINUTE, 0);
        getDate().set(Calendar.SECOND, 0);
        getDate().set(Calendar.MILLISECOND, 0);
        readCalendarEvents();
        return getDate().getTimeInMillis();
    }
    /**
     * Same as the Calendar overload but takes milliseconds.
     */
    @Override
    public long setDate(long msec) {
        getDate().setTimeInMillis(msec);
        getDate().set(Calendar.AM_PM, Calendar.AM);
        getDate().set(Calendar.HOUR, 0);
        getDate().set(Calendar.HOUR_OF_DAY, 0);
        getDate().set(Calendar.MINUTE, 0);
        getDate().set(Calendar.SECOND, 0);
        getDate().set(Calendar.MILLISECOND, 0);
        readCalendarEvents();
        return getDate().getTimeInMillis();
    }
    /**
     * The load window runs from the 15th of the previous month to the 15th of the month after the
     * current one, about two months around getDate(), which the window always covers.
     */
    @Override
    protected void readCalendarEvents() {
        Log.d(TAG,"readCalendarEvents");
        Calendar cal=(Calendar) getDate().clone();
        cal.set(Calendar.DAY_OF_MONTH,15);
        cal.add(Calendar.MONTH,-1);
        long startDate=cal.getTimeInMillis();
        cal.add(Calendar.MONTH,2);
        long endDate=cal.getTimeInMillis();
        readCalendarEvents(startDate, endDate);
    }


    /**
     * Both branches search the ScrollView's parent for the view tagged "DateView". The result is
     * null when it is absent.
     */
    public DateView getDateView() {

        if (getViewMode()==2) {
            return (DateView) ((View) (this.getParent().getParent())).findViewWithTag("DateView");
        }
        else {
            return (DateView) ((View) (this.getParent().getParent())).findViewWithTag("DateView");
        }
    }

    /**
     * Searches two levels up, so it relies on the caption sitting beside the ScrollView.
     */
    private WeekCaptionView getWeekCaptionView() {
        return (WeekCaptionView) ((View) (this.getParent().getParent())).findViewWithTag("WeekCaptionView");
    }
    /**
     * Searches five levels up for the month view, so it relies on the exact nesting of the
     * surrounding layout.
     */
    public MonthView getMonthView() {
        return (MonthView) ((View) this.getParent().getParent().getParent().getParent().getParent()).findViewWithTag("MonthView");
    }

    /**
     * Mode 4 moves one week and steps the caption view by amount. Mode 5 moves one week only. Mode
     * 6 moves amount days, treating 0 as 1, and syncs the date view, month view and mDateSelected.
     * Other modes do nothing, and no mode reloads events or redraws this view here.
     */
    @Override
    public void increase(int amount) {
        WeekCaptionView wcv;
        switch (getViewMode()) {
            case 4:
                getDate().add(Calendar.WEEK_OF_YEAR, 1);
                wcv=getWeekCaptionView();
                wcv.increase(amount);
                wcv.invalidate();
                break;
            case 5:
                getDate().add(Calendar.WEEK_OF_YEAR,1);
                break;
            case 6:
                getDate().add(Calendar.DAY_OF_YEAR,amount==0 ? 1 : amount);
                getDateView().setDate(getDate());
                getMonthView().setDate(getDate());
                mDateSelected.setTime(getDate().getTime());
                getMonthView().mRedraw=true;
                getMonthView().invalidate();
                getDateView().invalidate();
                break;
        }

    }
    /**
     * Mirror of increase: mode 6 moves back amount days, with 0 treated as 1.
     */
    @Override
    public void decrease(int amount) {
        WeekCaptionView wcv;
        switch (getViewMode()) {
            case 4:
                getDate().add(Calendar.WEEK_OF_YEAR, -1);
                wcv=getWeekCaptionView();
                wcv.decrease(amount);
                wcv.invalidate();
                break;
            case 5:
                getDate().add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case 6:
                getDate().add(Calendar.DAY_OF_YEAR, amount == 0 ? -1 : -amount);
                getDateView().setDate(getDate());
                getMonthView().setDate(getDate());
                mDateSelected.setTime(getDate().getTime());
                getDateView().invalidate();
                getMonthView().mRedraw = true;
                getMonthView().invalidate();
                break;
        }
    }
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Draw order: title, geometry, day backgrounds with hour lines, then one pass per calendar
     * column (one pass when calendar columns are off). Each pass runs calculateDrawing and then
     * draws starting, ending and in-between events per day. The red current-time line comes last
     * so it stays on top.
     */
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw");
        int width;
        float dayWidth;
        if (mColumnMap != null) {
            switch (getViewMode()) {
                case 4:
                    String str = getResources().getString(R.string.week) + " " + getDate().get(Calendar.WEEK_OF_YEAR);
                    if (!mWidgetMode)
                        ((PersonalCalendarMain) context).setTitleText(str + "   " + getTitle());
                    break;
                case 6:
                    if (!mWidgetMode)
                        ((PersonalCalendarMain) context).setTitleText(getTitle());
                    break;
            }
            // Emptied so that hit-testing only sees boxes drawn in this pass.
            mEventRectMap.clear();
            float fontsize = getViewMode() == 4 ? mFontSizeWeek : mFontSizeDay;
            fontsize = mDefaultFontSize * fontsize / 10;
            int calendarColumn = 0;
            width = this.getWidth();
            // Pixels per hour: 2400 px over 0 to 24 gives 100 px, and the same height over 8 to 17
            // gives about 266.7 px.
            float rowHeight = (float) this.getHeight() / (mToTime - mFromTime);
            // The left margin holds the hour labels. Without per-column times it grows by 12 dp
            // and xOffset, the gap before each event box, shrinks to 3 dp.
            float marginLeft = (int) ((float) (getViewMode() == 4 ? 0.7f * mDefaultFontSize : 11) * density);
            float xOffset = (int) ((getViewMode() == 4 ? 20 : 30) * density);
            if (!mShowColumnTime) {
                marginLeft += (float) 12 * density;
                xOffset = (int) (3 * density);
            }
            int marginRight = getViewMode() == 4 ? (int) (3 * density) : (int) (13 * density);
            int textMargin = (int) ((getViewMode() == 4 ? 2 : 5) * density);
            // Stays -1 while today is not among the drawn columns, which suppresses the red line.
            int timeColumn = -1;
            mDays = getViewMode() == 4 ? (mHideWeekend ? 5 : 7) : 1;
            // Each day gets an equal share of the width right of the margin, plus 1 px: 1080 px
            // wide with a 50 px margin and 7 days gives 1030 / 7 + 1 ≈ 148.1 px.
            dayWidth = (width - marginLeft) / mDays + 1;
            this.paint.setAntiAlias(true);
            // Style 1 is Typeface.BOLD and 0 is Typeface.NORMAL.
            Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, 1);
            Typeface tfNormal = Typeface.create(Typeface.SANS_SERIF, 0);
            this.paint.setTypeface(tfBold);
            this.paint.setTextAlign(Paint.Align.CENTER);
            // Modes 4 and 6 start from the view date; other modes start from mDateSelected.
            Calendar actDate = Calendar.getInstance();
            if (getViewMode() == 4 || getViewMode() == 6) {
                actDate.setTime(getDate().getTime());
            } else {
                actDate.setTime(mDateSelected.getTime());
            }

            // compareTo below matches only identical instants, so actDate, and c cloned from it,
            // are kept at midnight for the comparison with mToday.
            actDate.set(Calendar.HOUR, 0);
            actDate.set(Calendar.AM_PM, Calendar.AM);
            actDate.set(Calendar.HOUR_OF_DAY, 0);
            actDate.set(Calendar.MINUTE, 0);
            actDate.set(Calendar.SECOND, 0);
            actDate.set(Calendar.MILLISECOND, 0);
            int weekStart = mWidgetMode ? mWeekStartWidget : mWeekStart;
            // With weekends hidden and weekStart 0 or 1, when today is Saturday or Sunday, the
            // grid moves one week ahead, so it opens on the coming working week.
            if (getViewMode() == 4 && mHideWeekend && (weekStart == 0 || weekStart == 1)) {
                if (mToday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    actDate.add(Calendar.WEEK_OF_YEAR, 1);
                } else if (mToday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    actDate.add(Calendar.WEEK_OF_YEAR, 1);
                }
            }
            // Steps back to the first column's day, which is DAY_OF_WEEK weekStart + 1. With
            // weekStart 1 on a Sunday (1): 0 becomes 7, then 6, and going back 6 days lands on
            // Monday.
            int gapBefore = actDate.get(Calendar.DAY_OF_WEEK) - weekStart;
            if (getViewMode() == 4) {
                if (gapBefore <= 0) gapBefore += 7;
                gapBefore--;
                actDate.add(Calendar.DAY_OF_WEEK, -gapBefore);
                actDate.set(Calendar.AM_PM, Calendar.AM);
                actDate.set(Calendar.HOUR, 0);
                actDate.set(Calendar.HOUR_OF_DAY, 0);
                actDate.set(Calendar.MINUTE, 0);
                actDate.set(Calendar.SECOND, 0);
                actDate.set(Calendar.MILLISECOND, 0);
                // The caption view draws the day headers and needs the same first day.
                WeekCaptionView wcv = (WeekCaptionView) ((View) (this.getParent().getParent())).findViewWithTag("WeekCaptionView");
                wcv.setWeekStartDate(actDate);
                wcv.invalidate();
            }
            int dayOfWeek = actDate.get(Calendar.DAY_OF_WEEK);
            Calendar c = (Calendar) actDate.clone();
            int color1, color2;
            float hour = -1, minute = -1;
            int i;

            // One pass per day column paints the night and main-time bands, the hour lines, the
            // labels and the right-hand splitter.
            for (i = 0; i < mDays; i++) {
                switch (dayOfWeek) {
                    case Calendar.SATURDAY:
                        color1 = ColorProfile.mColorProfile.getColorSaturdayDk();
                        color2 = ColorProfile.mColorProfile.getColorSaturday();
                        break;
                    case Calendar.SUNDAY:
                        color1 = ColorProfile.mColorProfile.getColorSundayDk();
                        color2 = ColorProfile.mColorProfile.getColorSunday();
                        break;
                    default:
                        color1 = ColorProfile.mColorProfile.getColorWeekday1Dk();
                        color2 = ColorProfile.mColorProfile.getColorWeekday1();
                        break;
                }

                // Today's column takes the today colors and records the current hour relative to
                // mFromTime, which is negative before the first shown hour, for the red line.
                if (c.compareTo(mToday) == 0) {
                    //actual day
                    color1 = ColorProfile.mColorProfile.getColorTodayDk();
                    color2 = ColorProfile.mColorProfile.getColorToday();
                    Calendar tc = Calendar.getInstance();
                    hour = tc.get(Calendar.HOUR_OF_DAY) - mFromTime;
                    minute = tc.get(Calendar.MINUTE);
                    timeColumn = i;
                    if (mScrollToHour) {
                        mScrollToHour = false;
                        final ScrollView scrollView = (ScrollView) this.getParent();
                        // Scrolls so the current hour's row is at the top, using the viewport
                        // height per hour, posted to run after layout.
                        final int scrollHour = (int) hour;
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, scrollHour * scrollView.getHeight() / (mToTime - mFromTime));
                            }
                        });
                    }
                }
                // c and dayOfWeek move on here, before the background code, so the
                // background code below finds today's column through timeColumn.
                dayOfWeek++;
                // Calendar.SATURDAY is 7, so 8 wraps to SUNDAY (1).
                if (dayOfWeek == 8) dayOfWeek = Calendar.SUNDAY;
                c.add(Calendar.DAY_OF_YEAR, 1);
                // day background
                boolean switchColor = mMainTimeStart > mMainTimeEnd ? true : false;
                this.paint.setAntiAlias(false);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setColor(switchColor ? color2 : color1);//night color
                // Holo designs 1 and 2 draw the bands translucent, at alpha 48 and 16; 0 draws
                // them opaque.
                if (mHoloWidgetDesign > 0)
                    this.paint.setAlpha(mHoloWidgetDesign == 1 ? 48 : 16);
                else
                    this.paint.setAlpha(255);
                // With design 2 the outer bands are drawn only in today's column, and not in mode
                // 6.
                if (mHoloWidgetDesign != 2 || (timeColumn == i && !(getViewMode() == 6))) {
                    // The first column starts at x 0 so the band also covers the label margin.
                    canvas.drawRect(i == 0 ? 0 : marginLeft + i * dayWidth, 0,
                            (i + 1) * dayWidth + marginLeft - 1,
                            (mMainTimeStart - mFromTime) * rowHeight, this.paint);
                    canvas.drawRect(i == 0 ? 0 : marginLeft + i * dayWidth, (mMainTimeEnd - mFromTime) * rowHeight,
                            (i + 1) * dayWidth + marginLeft - 1, this.getHeight(), this.paint);
                }
                this.paint.setColor(switchColor ? color1 : color2);//light color
                if (mHoloWidgetDesign > 0)
                    this.paint.setAlpha(mHoloWidgetDesign == 1 ? 48 : 16);
                else
                    this.paint.setAlpha(255);
                canvas.drawRect(i == 0 ? 0 : marginLeft + i * dayWidth, (mMainTimeStart - mFromTime) * rowHeight,
                        (i + 1) * dayWidth + marginLeft - 1, (mMainTimeEnd - mFromTime) * rowHeight, this.paint);
                this.paint.setAntiAlias(true);
                // time lines
                this.paint.setStrokeWidth(0);
                this.paint.setColor(Color.DKGRAY);
                this.paint.setTextAlign(Paint.Align.RIGHT);
                this.paint.setTypeface(tfNormal);
                this.paint.setTextSize(mDefaultFontSize * density);
                // j counts hour rows from 1. Each row's bottom line is drawn at j * rowHeight and
                // its label, hour mFromTime + j - 1, near the row's top. In widget mode even j
                // gets full lines and odd j gets short lines and labels.
                for (int j = 1; j <= mToTime - mFromTime; j++) {
                    if (!mWidgetMode || j % 2 == 0) {
                        // -> even numbers

                        this.paint.setAntiAlias(false);
                        // No bottom line for j 24, which is reached only with the full 0 to 24
                        // range.
                        if (j != 24) {
                            this.paint.setColor(mHoloWidgetDesign == 2 ? Color.LTGRAY : Color.GRAY);
                            canvas.drawLine(i * dayWidth, j * rowHeight,
                                    (i + 1) * dayWidth + marginLeft - 1, j * rowHeight, this.paint);

                            // Outside widget mode a lighter half-hour line is drawn half a row
                            // below each hour line.
                            if (!mWidgetMode) {
                                this.paint.setColor(mHoloWidgetDesign == 1 ? Color.GRAY : Color.LTGRAY);
                                canvas.drawLine(i * dayWidth + 1.3f * marginLeft, j * rowHeight + rowHeight / 2,
                                        (i + 1) * dayWidth + marginLeft - 5 * density, j * rowHeight + rowHeight / 2, this.paint);
                            }
                        }
                        this.paint.setColor(Color.DKGRAY);
                    }
                    if (mWidgetMode && j % 2 == 1) {
                        // -> odd numbers
                        this.paint.setColor(mHoloWidgetDesign == 2 ? Color.LTGRAY : Color.GRAY);
                        canvas.drawLine(i * dayWidth + 1.3f * marginLeft, j * rowHeight,
                                (i + 1) * dayWidth + marginLeft - 5 * density, j * rowHeight, this.paint);
                    }

                    if (!mWidgetMode || j % 2 == 1) {
                        // -> odd numbers: time
                        if (mHoloWidgetDesign > 0)
                            this.paint.setColor(Color.LTGRAY);
                        else {
                            // Lighter labels are used when getAutoColor picks white for the day
                            // color; otherwise dark gray.
                            if (ColorProfile.getAutoColor(color2) == Color.WHITE)
                                this.paint.setColor(Color.LTGRAY);
                            else
                                this.paint.setColor(Color.DKGRAY);
                        }
                        this.paint.setAntiAlias(true);
                        // Per-column labels are drawn for every day. Otherwise only the first
                        // column draws labels right-aligned in the left margin, with a double rule
                        // beside them.
                        if (mShowColumnTime) {
                            canvas.drawText("" + (mFromTime + j - 1), i * dayWidth + marginLeft + 14 * density,
                                    (j - 1) * rowHeight + mDefaultFontSize * density, this.paint);

                            this.paint.setAntiAlias(false);
                            canvas.drawLine(marginLeft, 0, marginLeft, this.getHeight(), this.paint);
                        } else if (i == 0) {
                            canvas.drawText("" + (mFromTime + j - 1), marginLeft - 4 * density,
                                    (j - 1) * rowHeight + mDefaultFontSize * density, this.paint);
                            this.paint.setAntiAlias(false);
                            if (mHoloWidgetDesign > 0) {
                                this.paint.setColor(mHoloWidgetDesign == 1 ? Color.GRAY : Color.DKGRAY);
                            }
                            canvas.drawLine(marginLeft, 0, marginLeft, this.getHeight(), this.paint);
                            canvas.drawLine(marginLeft - 1, 0, marginLeft - 1, this.getHeight(), this.paint);
                        }
                    }
                }
                this.paint.setAntiAlias(false);
                if (mHoloWidgetDesign > 0)
                    this.paint.setColor(mHoloWidgetDesign == 1 ? Color.GRAY : Color.LTGRAY);
                // day splitter
                canvas.drawLine((i + 1) * dayWidth + marginLeft - 1, 0,
                        (i + 1) * dayWidth + marginLeft - 1,
                        this.getHeight(), this.paint);

            }
            // Sorting by display name every frame fixes the left-to-right order of the calendar
            // sub-columns.
            ArrayList<CalendarReference> calendarList=null;
            if (mCalendarColumns) {
                calendarList=mCalendarService.getFilteredCalendarReferences();
            }
            if (mCalendarColumns) {
                Collections.sort(calendarList,new Comparator<CalendarReference>() {
                    @Override
                    public int compare(CalendarReference entry1, CalendarReference entry2) {
                        return entry1.getDisplayName().compareTo(entry2.getDisplayName());
                    }
                });
            }

            Iterator<CalendarReference> calIter=null;
            if (mCalendarColumns) {
                calIter=calendarList.iterator();
            }
            // Divides each day's event area. It is 1 when calendar columns are off.
            int maxCalendarColumns=mCalendarColumns ? calendarList.size() : 1;
            CalendarReference actCalRef=null;
            // The inner loop advances actDate one day per column, so it is reset from this copy
            // before each calendar's pass.
            Calendar tmpActDate = (Calendar) actDate.clone();
            // Without calendar columns this loop runs exactly once, because of the break below.
            // With them it runs once per calendar, and an empty list draws no events.
            while (!mCalendarColumns || calIter.hasNext()) {
                if (mCalendarColumns) {
                    actCalRef=calIter.next();
                }
                // The layout is recomputed per calendar, because the filter on calRef changes
                // which events share a day. It is given a clone, so actDate is not advanced here.
                // The result feeds only the error log.
                int allEventsCalculated=calculateDrawing((Calendar)actDate.clone(),xOffset,dayWidth,marginLeft,marginRight,actCalRef);

                this.paint.setTextSize(density * fontsize);
                for (i = 0; i < mDays; i++) {
                    actDate.get(Calendar.DAY_OF_WEEK);
                    // Remembered so that a tap in column i selects this day; see setTouchPosition.
                    rectList[i] = actDate.getTimeInMillis();
                    this.paint.setTextAlign(Paint.Align.LEFT);
                    this.paint.setAntiAlias(true);
                    this.paint.setStyle(Paint.Style.FILL);
                    // Zeichne Events

                    Collection<ArrayList<CalendarEvent>> eventsForDay = mCalendarService.getEventsForDay(actDate);

                    try {
                        Collection<ArrayList<CalendarEvent>> col = eventsForDay;

                        Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
                        while (iter.hasNext()) {
                            ArrayList<CalendarEvent> eventList = iter.next();
                            Iterator<CalendarEvent> iter2 = eventList.iterator();
                            while (iter2.hasNext()) {
                                CalendarEvent calEvent = iter2.next();
                                // The same four filters, applied in every loop: cancelled or
                                // declined events unless shown, user-filtered events, free events
                                // when they are hidden, and other calendars in calendar-column
                                // mode.
                                if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                                    continue;
                                if (isFiltered(calEvent))
                                    continue;

                                if (mHideFreeEvents && calEvent.getAvailability()== CalendarContract.Events.AVAILABILITY_FREE) continue;
                                if (actCalRef!=null && actCalRef.id!=calEvent.calendarRef.id) continue;

                                // The dragged event is skipped here and drawn once below, so it
                                // lands on top and only in its start column.
                                if (!(calEvent == selectedEvent && mDragging)) {
                                    drawEvent(calEvent,canvas,i,marginLeft,marginRight,dayWidth,xOffset,rowHeight,
                                            calendarColumn,maxCalendarColumns,fontsize,textMargin);
                                }
                            }
                        }
                        //draw selected Event
                        if (selectedEvent != null && mDragging) {
                            // drawEvent shifts the dragged box from mDragStartColumn by the day
                            // part of mDraggingTime.
                            if (i == mDragStartColumn) {
                                drawEvent(selectedEvent, canvas, i, marginLeft, marginRight, dayWidth, xOffset, rowHeight,
                                        calendarColumn, maxCalendarColumns, fontsize, textMargin);
                            }
                        }
                    } catch (ConcurrentModificationException e3) {
                        System.err.println("Concurrent Modication in DayView");
                    }

                    Collection<ArrayList<CalendarEvent>> endingEventsForDay = mCalendarService.getEndingEventsForDay(actDate);
                    try {
                        Iterator<ArrayList<CalendarEvent>> iter = endingEventsForDay.iterator();
                        while (iter.hasNext()) {
                            ArrayList<CalendarEvent> eventList = iter.next();
                            // The list size is passed on to divide the dragged end box's width.
                            int numParallelDates = eventList.size();
                            Iterator<CalendarEvent> iter2 = eventList.iterator();
                            while (iter2.hasNext()) {
                                CalendarEvent calEvent = iter2.next();
                                if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                                    continue;

                                if (isFiltered(calEvent))
                                    continue;

                                if (mHideFreeEvents && calEvent.getAvailability()== CalendarContract.Events.AVAILABILITY_FREE) continue;
                                if (actCalRef!=null && actCalRef.id!=calEvent.calendarRef.id) continue;
                                if (!(calEvent == selectedEvent && mDragging)) {
                                    //midnight
                                    drawEventEnd(calEvent,canvas,i,marginLeft,marginRight,dayWidth,xOffset,rowHeight,
                                            calendarColumn,maxCalendarColumns,fontsize,textMargin,numParallelDates);
                                }
                            }
                        }
                        if (selectedEvent != null && mDragging) {
                            // The dragged event's final-day box belongs to the column where its
                            // last day falls, counted from the start column, and only when that
                            // differs from the start column.
                            if (i == mDragStartColumn + selectedEvent.getDayCount()-1 && i > mDragStartColumn) {
                                drawEventEnd(selectedEvent, canvas, i, marginLeft, marginRight, dayWidth, xOffset, rowHeight,
                                        calendarColumn, maxCalendarColumns, fontsize, textMargin,1);
                            }
                        }
                    } catch (ConcurrentModificationException e3) {
                        Log.e(TAG, "Concurrent Modication in DayView");
                    } catch (NullPointerException e3) {
                        Log.e(TAG,"onDraw: allEventsCalculated="+allEventsCalculated+" actDate="+actDate.getTimeInMillis()+" i="+i+" mDragging="+mDragging+" mHideWeekend="+mHideWeekend+" mDays="+mDays+" mWidgetMode="+mWidgetMode);
                        Log.e(TAG, Log.getStackTraceString(e3));
                        if (context instanceof PersonalCalendarMain) {
                                if (!mInfoIntentStarted) {
                                    String content=HelpActivity.readErrorLog().toString();
                                    content+="------------------------------------\n"+
                                            "Device\n\n";
                                    content+="Brand: "+ Build.BRAND +"\n";
                                    content+="Device: "+ Build.DEVICE +"\n";
                                    content+="Model: "+ Build.MODEL +"\n";
                                    content+="Id: "+ Build.ID +"\n";
                                    content+="Product: "+ Build.PRODUCT +"\n";

                                    content+="------------------------------------\n\n";
                                    content+="------------------------------------\n"+
                                            "Firmware\n\n";
                                    content+="SDK: "+ Build.VERSION.SDK +"\n";
                                    content+="Release: "+ Build.VERSION.RELEASE +"\n";
                                    content+="Incremental: "+ Build.VERSION.INCREMENTAL +"\n";

                                    content+="------------------------------------\n\n";
                                    Intent i1 = new Intent(context, PCalError.class);
                                    i1.putExtra("Error", content);
                                    i1.putExtra("expected",true);
                                    i1.putExtra("message",context.getString(R.string.dayView_error_1));
                                    i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(i1);
                                    mInfoIntentStarted=true;
                                }
                        }
                    }

                    Collection<ArrayList<CalendarEvent>> betweenEventsForDay = mCalendarService.getBetweenEventsForDay(actDate);
                    try {
                        Iterator<ArrayList<CalendarEvent>> iter = betweenEventsForDay.iterator();
                        while (iter.hasNext()) {
                            ArrayList<CalendarEvent> eventList = iter.next();
                            Iterator<CalendarEvent> iter2 = eventList.iterator();
                            while (iter2.hasNext()) {
                                CalendarEvent calEvent = iter2.next();
                                if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                                    continue;

                                if (isFiltered(calEvent))
                                    continue;

                                if (mHideFreeEvents && calEvent.getAvailability()== CalendarContract.Events.AVAILABILITY_FREE) continue;
                                if (actCalRef!=null && actCalRef.id!=calEvent.calendarRef.id) continue;

                                if (!(calEvent == selectedEvent && mDragging)) {


                                    drawWholeDayEvent(calEvent,canvas,i,marginLeft,marginRight,dayWidth,xOffset,rowHeight,
                                            calendarColumn,maxCalendarColumns,fontsize,textMargin,actDate);
                                }
                            }
                        }
                        if (selectedEvent != null && mDragging) {
                            // Columns strictly between the dragged event's first and last day get
                            // full-height boxes.
                            if (i < mDragStartColumn + selectedEvent.getDayCount()-1 && i > mDragStartColumn) {
                                drawWholeDayEvent(selectedEvent, canvas, i, marginLeft, marginRight, dayWidth, xOffset, rowHeight,
                                        calendarColumn, maxCalendarColumns, fontsize, textMargin, actDate);
                            }
                        }
                    } catch (ConcurrentModificationException e3) {
                        System.err.println("Concurrent Modication in DayView");
                    }

                    actDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                // Without calendar columns one pass is all that is needed.
                if (!mCalendarColumns) break;
                calendarColumn++;
                actDate=(Calendar) tmpActDate.clone();
            }

            if (!mWidgetMode) {
                this.paint.setColor(Color.RED);
                // The line spans today's column at (hour + minute/60) rows: 14:30 with mFromTime 0
                // and 100 px rows gives y 1450.
                if (timeColumn > -1) {
                    canvas.drawLine(marginLeft + timeColumn * dayWidth, (hour + minute / 60f) * rowHeight,
                            marginLeft + (timeColumn + 1) * dayWidth, (hour + minute / 60f) * rowHeight, this.paint);
                }
            }
        }
    }

    /**
     * Places one timed box: the base rectangle from mEventMap is narrowed to its calendar
     * sub-column and then to its overlap column. A dragged event is re-laid out from its shifted
     * start. The text is wrapped into the box, and the box is recorded in mEventRectMap. All-day
     * events get only a thin strip.
     */
    private void drawEvent(CalendarEvent calEvent, Canvas canvas,int i,float marginLeft,float marginRight,float dayWidth,float xOffset,float rowHeight,
                           int calendarColumn,int maxCalendarColumns, float fontsize,float textMargin) {
        int color=calEvent.getDrawingColor(mCalendarService);
        float hsv[] = new float[3];
        float measuredWidth[] = new float[1];
        // Events flagged to draw their color as background tint their whole day column first.
        if (calEvent.drawColorAsBackground(mCalendarService)) {
            paint.setColor(calEvent.getDrawingColor(mCalendarService));
            paint.setAlpha(48);
            canvas.drawRect(i==0  ? 0 : marginLeft + i*dayWidth,  0,
                    (i+1) * dayWidth+marginLeft - 1, this.getHeight(), paint);
            paint.setAlpha(255);
        }
        // Tasks and free events are drawn in italics.
        if (!calEvent.isTask && (calEvent.getAvailability()!=CalendarContract.Events.AVAILABILITY_FREE)) {
            paint.setTypeface(mTfNormal);
        }
        else {
            paint.setTypeface(mTfItalic);
        }
        if (!calEvent.allDay) {
            RectF rect=null;
            RectF rectOrig=null;
            try {
                // The copy is shifted, so the stored rectangle, which is also the key into
                // mColumnMap below, keeps its original coordinates. An event with no entry for
                // this day draws nothing.
                rect = new RectF(mEventMap.get(i).get(calEvent));
                rectOrig=mEventMap.get(i).get(calEvent);
            }
            catch (Exception e) {
                return;
            }
            Calendar tmpCal = Calendar.getInstance();
            float calendarColumnWidth;
            int eventColumn = 0;
            int maxColumns;
            float eventWidth;
            try {
                // A missing block or column entry makes the unboxing throw, and the box then takes
                // the whole calendar sub-column as a single column.
                int eventBlock = mBlockMap.get(i).get(calEvent);
                maxColumns = mBlockColumns.get(i).get(eventBlock);
                // With dayWidth 150, xOffset 10, marginRight 5 and 2 calendars, each sub-column is
                // 67.5 px. With 3 overlap columns each box is 22.5 px, so column 1 of calendar 1
                // starts 90 px right of the base.
                calendarColumnWidth = (dayWidth - xOffset - marginRight) / maxCalendarColumns;
                eventWidth = calendarColumnWidth / maxColumns;

                eventColumn = mColumnMap.get(rectOrig);
            }
            catch (Exception e) {
                maxColumns=1;
                calendarColumnWidth = (dayWidth - xOffset - marginRight) / maxCalendarColumns;
                eventWidth = calendarColumnWidth / maxColumns;
            }
            rect.left += calendarColumn * calendarColumnWidth + eventColumn * eventWidth;
            // Leaves a 2 px gap between neighbours when a block has more than one column.
            rect.right = rect.left + eventWidth-(maxColumns>1 ? 2 : 0);


            long eventDate = calEvent.getDateStart().getTimeInMillis();
            int dayDiff = calEvent.getDurationInDays();
            int rectColor=color;
            int textColor= calEvent.getVisibleTextColor(mCalendarService, highContrast);
            int alpha=224;
            // The selected event is green and rebuilt from its shifted times while dragged, and
            // blue while merely selected.
            if (calEvent == selectedEvent) {
                if (mDragging) {

                    rectColor = Color.rgb(47, 127, 47);

                    paint.setAlpha(208);
                    //day view drag: start time modification
                    eventDate += mDraggingTime;
                    dayDiff = calEvent.getDurationInDays(mDraggingTime);

                    tmpCal.setTimeInMillis(eventDate);
                    float eventStart = (tmpCal.get(Calendar.HOUR_OF_DAY) - mFromTime) * rowHeight
                            + tmpCal.get(Calendar.MINUTE) * rowHeight / 60f;

                    // Day offset across a year change: the day-of-year difference plus the year
                    // length. Moving from day 365 of a 365-day year to day 1 of the next gives 1 -
                    // 365 + 365 = 1.
                    int daysShift=0;
                    if (mDragging && (calEvent==selectedEvent)){
                        int yearsShift = tmpCal.get(Calendar.YEAR)-calEvent.getDateStart().get(Calendar.YEAR);
                        daysShift = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateStart().get(Calendar.DAY_OF_YEAR);
                        if (yearsShift>0) {
                            daysShift += calEvent.getDateStart().getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift;
                        }
                        else {
                            daysShift += tmpCal.getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift;
                        }

                        tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis()+mDraggingTime);
                    }
                    else {
                        tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis());
                    }
                    // The dragged box is drawn in the column its shifted start falls in, relative
                    // to the column being drawn.
                    int dayColumn = i+daysShift;
                    int hourEnd = tmpCal.get(Calendar.HOUR_OF_DAY) - mFromTime;
                    // A box spanning more than one day runs down to row mToTime.
                    if (dayDiff > 1) {
                        hourEnd = mToTime;
                    }

                    float eventEnd = hourEnd * rowHeight
                            + tmpCal.get(Calendar.MINUTE) * rowHeight / 60f;

                    rect = new RectF(
                            dayColumn * dayWidth + marginLeft + xOffset, eventStart,
                            (dayColumn + 1) * dayWidth - marginRight + marginLeft, eventEnd);
                    // A dragged event that lay within one day but now crosses midnight gets a
                    // continuation box in the next column, from the top down to its end time.
                    if (dayDiff == 1 && calEvent.getDurationInDays() == 0) {
                        paint.setColor(rectColor);
                        RectF rect2 = new RectF(
                                (dayColumn + 1) * dayWidth + marginLeft + xOffset, 0,
                                (dayColumn + 2) * dayWidth - marginRight + marginLeft, eventEnd);

                        canvas.drawRoundRect(rect2, 3, 3, paint);
                        Color.colorToHSV(color, hsv);
                        // The outline uses the event color with its HSV value lowered by 0.3.
                        hsv[2] -= 0.3f;
                        int colorDk = Color.HSVToColor(hsv);
                        paint.setColor(colorDk);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2);
                        canvas.drawRoundRect(rect2, 3, 3, paint);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setStrokeWidth(0);
                    }
                } else {
                    rectColor = Color.rgb(47, 47, 127);

                    paint.setAlpha(208);
                }
            } else {
                paint.setAntiAlias(false);


                paint.setAlpha(224);
            }

            // A box shorter than a fifth of an hour is enlarged to one row, its fill is made
            // transparent and its text takes the event color. With 100 px rows, a 15 px box
            // becomes 100 px tall with only an outline and text.
            if (rect.top + rowHeight / 5 > rect.bottom) {
                rect.bottom = rect.top + rowHeight;
                textColor=rectColor;
                rectColor=0;
                alpha=0;
            }
            String str;
            // Multi-day events in mode 4 show weekday and time for both ends. Other events show
            // times only, with location and description on separate lines when they are not empty.
            // Mode 4 with mShowTime off leaves the times out.
            if (dayDiff > 1 && getViewMode()==4) {
                str =
                        calEvent.getTitle()
                                + ((getViewMode()==4 && (!mShowTime))
                                ? "\n"
                                : " (" + mDateFormatEEHHMM.format(calEvent.getDateStart().getTime()) + " - " +
                                mDateFormatEEHHMM.format(calEvent.getDateEnd().getTime()) + ")\n")
                                + calEvent.getEventLocation() + "\n" + calEvent.getDescription();
            }
            else {
                str =
                        calEvent.getTitle()
                                + ((getViewMode()==4 && (!mShowTime))
                                ? ""
                                : " (" + mDateFormatHHMM.format(calEvent.getDateStart().getTime()) + " - " +
                                mDateFormatHHMM.format(calEvent.getDateEnd().getTime()) + ")")
                                + (calEvent.getEventLocation().length() > 0 ? "\n" + calEvent.getEventLocation() : "")
                                + (calEvent.getDescription().length() > 0 ? "\n" + calEvent.getDescription() : "");
            }
            // While dragging, a small gray label above the box's top-left shows the shifted start
            // time.
            if (mDragging && (calEvent == selectedEvent)) {
                Date d = new Date(eventDate);
                RectF rc = new RectF(rect);
                rc.offset(-5 * density, -20 * density);
                rc.right = rc.left + 40 * density;
                rc.bottom = rc.top + 20 * density;
                paint.setColor(Color.LTGRAY);
                paint.setAlpha(128);
                canvas.drawRoundRect(rc, 3, 3, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(
                        mDateFormatHHMM.format(d),
                        rc.left + textMargin, rc.top + (mWidgetMode ? 2 : 1)
                                + density * fontsize, paint);
            }

            paint.setColor(rectColor);

            paint.setAntiAlias(false);
            paint.setAlpha(alpha);

            canvas.drawRoundRect(rect, 3, 3, paint);
            Color.colorToHSV(color, hsv);

            hsv[2] -= 0.3f;

            int colorDk = Color.HSVToColor(hsv);
            paint.setColor(colorDk);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawRoundRect(rect, 3, 3, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0);

            paint.setColor(textColor);
            paint.setAntiAlias(true);

            // Draws lines while the next line's estimated baseline still fits inside the box.
            // breakText gives the characters that fit the width, and a newline within them ends
            // the line early and is dropped.
            int row = 0;
            while (str.length()>0 && ((mWidgetMode ? 2 : 5) + fontsize + row * (3 + fontsize)
                    * density < rect.height())) {

                int numChars = paint.breakText(str, true, rect.width() - textMargin - 2,
                        measuredWidth);
                // Guards against breakText reporting more characters than the string has.
                if (numChars > str.length()) numChars = str.length();
                if (str.substring(0, numChars).indexOf('\n') >= 0) {
                    numChars = str.substring(0, numChars).indexOf('\n');
                    canvas.drawText(str.substring(0, numChars), rect.left + textMargin, rect.top
                            + (mWidgetMode ? 2 : 1) + density * fontsize + row
                            * (2 + fontsize) * density, paint);
                    str = str.substring(numChars + 1);
                } else {
                    canvas.drawText(str.substring(0, numChars), rect.left + textMargin, rect.top
                            + (mWidgetMode ? 2 : 1) + density * fontsize + row
                            * (2 + fontsize) * density, paint);
                    str = str.substring(numChars);
                }
                row++;
                continue;

            }
            // The repeat icon sits to the right of the last measured line's width, and only when
            // it fits inside the box.
            if (calEvent.getRuleActivated()) {
                Drawable d = getResources().getDrawable(R.drawable.ic_repeat);
                int y = (int) (rect.top + (mWidgetMode ? 2 : 1) + density * fontsize + (row - 1) * (2 + fontsize)
                        * density);
                float f = rect.left + measuredWidth[0] + 8 * density;
                if ((fontsize - 1) * density + f < rect.right) {
                    Rect dr = new Rect((int) f, (int) (y - (fontsize - 3) * density), (int) ((fontsize - 1) * density
                            + f), (int) (y + density));
                    d.setBounds(dr);
                    d.draw(canvas);
                }
            }
            // Registers the drawn box for hit-testing in this frame.
            this.mEventRectMap.put(rect, calEvent);
        } else {
            // all day events
            if (getViewMode() != 4) {
                // All-day events outside mode 4 get a translucent 15 dp strip at the left edge of
                // the day.
                paint.setColor(Color.rgb(47, 47, 127));
                paint.setAlpha(48);
                RectF rect = new RectF(i * dayWidth + marginLeft, 0, i * dayWidth
                        + marginLeft + 15 * density, this.getHeight());
                canvas.drawRect(rect, paint);
                paint.setAlpha(255);
            }

        }
    }
    /**
     * Draws the last-day part of a timed event that spans days, as a single-line box from the top
     * of the column down to the end time. A dragged event is rebuilt from its shifted end in the
     * column its end moves to.
     */
    private void drawEventEnd(CalendarEvent calEvent, Canvas canvas,int i,float marginLeft,float marginRight,float dayWidth,float xOffset,float rowHeight,
                           int calendarColumn,int maxCalendarColumns, float fontsize,float textMargin,int numParallelDates) {
        int color=calEvent.getDrawingColor(mCalendarService);
        float hsv[] = new float[3];
        float measuredWidth[] = new float[1];
        if (calEvent.drawColorAsBackground(mCalendarService)) {
            paint.setColor(calEvent.getDrawingColor(mCalendarService));
            paint.setAlpha(48);
            canvas.drawRect(i==0  ? 0 : marginLeft + i*dayWidth,  0,
                    (i+1) * dayWidth+marginLeft - 1, this.getHeight(), paint);
            paint.setAlpha(255);
        }
        // Only timed events lasting more than a day have an end segment.
        if (!calEvent.allDay && calEvent.getDurationInDays() > 0) {

            RectF rect = mEventMap.get(i).get(calEvent);
            int eventBlock=0;
            try {
                eventBlock = mBlockMap.get(i).get(calEvent);
            }
            catch (Exception e) {
                // Without layout data the box is skipped, unless the event is being dragged across
                // pages, where the rectangle is rebuilt below.
                if (!mDragging || mDraggingShift==0) {
                    return;
                }
            }
            int maxColumns=1;
            try {
                maxColumns = mBlockColumns.get(i).get(eventBlock);
            }
            catch (Exception e) {
            }
            int eventColumn=0;
            float calendarColumnWidth = (dayWidth - xOffset - marginRight) / maxCalendarColumns;
            float eventWidth = calendarColumnWidth / maxColumns;
            try {
                eventColumn = mColumnMap.get(rect);
            }
            catch (Exception e) {
            }

            // An absent rectangle becomes an empty one at the origin, so the shifts below have
            // something to work on.
            if (rect==null) {
                rect=new RectF();
            }
            rect.left += calendarColumn * calendarColumnWidth + eventColumn * eventWidth;
            rect.right = rect.left + eventWidth-(maxColumns>1 ? 2 : 0);

            Calendar tmpCal = Calendar.getInstance();
            long eventDate = calEvent.getDateEnd().getTimeInMillis();
            int dayDiff = calEvent.getDurationInDays();
            paint.setColor(color);
            if (calEvent==selectedEvent) {
                if (mDragging) {
                    paint.setColor(Color.rgb(47,127,47));
                    paint.setAlpha(208);
                    dayDiff=calEvent.getDurationInDays(mDraggingTime);
                    eventDate += mDraggingTime;
                    tmpCal.setTimeInMillis(calEvent.getDateStart().getTimeInMillis()+mDraggingTime);
                    int yearsShift = tmpCal.get(Calendar.YEAR)-calEvent.getDateStart().get(Calendar.YEAR);
                    int daysShift = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateStart().get(Calendar.DAY_OF_YEAR);
                    daysShift += (yearsShift>0 ? calEvent.getDateStart() : tmpCal).getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift;
                    tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis() + mDraggingTime);
                    int yearsShift2 = tmpCal.get(Calendar.YEAR)-calEvent.getDateEnd().get(Calendar.YEAR);
                    int daysShift2 = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateEnd().get(Calendar.DAY_OF_YEAR);
                    daysShift2 += (yearsShift2>0 ? calEvent.getDateEnd() : tmpCal).getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift2;
                    int column = i + daysShift2;
                    Log.d(TAG,"daysShift="+daysShift+" daysShift2="+daysShift2);
                    // Nothing is drawn when the shifted end moves by fewer days than the shifted
                    // start.
                    if (daysShift2<daysShift) {
                        return;
                    }
                    tmpCal.setTimeInMillis(eventDate);
                    int hourEnd=tmpCal.get(Calendar.HOUR_OF_DAY)-mFromTime;
                    float yOffset=hourEnd*rowHeight;
                    float eventEnd=hourEnd*rowHeight + tmpCal.get(Calendar.MINUTE)*rowHeight/60f;
                    rect=new RectF(column*dayWidth + marginLeft+xOffset,yOffset,
                            ((column+1)*dayWidth - marginRight)/numParallelDates+marginLeft,eventEnd);
                    // A top of -5 hides the rounded top edge above the view, so the box reads as a
                    // continuation from the previous day.
                    if (dayDiff>0)
                        rect.top=-5;
                }
                else {
                    paint.setColor(Color.rgb(47,47,127));
                    paint.setAlpha(208);
                }
            }
            else
            {
                paint.setAlpha(160);
            }
            String str;
            // Spans over one day show the weekday with both times; shorter spans show the times
            // only.
            if (dayDiff>1) {
                str=
                        calEvent.getTitle()
                                +" (" + mDateFormatEEHHMM.format(calEvent.getDateStart().getTime()) + " - " +
                                mDateFormatEEHHMM.format(calEvent.getDateEnd().getTime()) +")";
            }
            else {
                str=
                        calEvent.getTitle()
                                +" (" + mDateFormatHHMM.format(calEvent.getDateStart().getTime()) + " - " +
                                mDateFormatHHMM.format(calEvent.getDateEnd().getTime()) +")";
            }
            this.paint.setAntiAlias(false);
            this.paint.setAlpha(224);

            canvas.drawRoundRect(rect, 3, 3, paint);
            Color.colorToHSV(color, hsv);

            hsv[2] -= 0.3f;

            int colorDk = Color.HSVToColor(hsv);
            paint.setColor(colorDk);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawRoundRect(rect, 3, 3, paint);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(0);
            paint.setColor(calEvent.getVisibleTextColor(mCalendarService,highContrast));
            // Only one line is drawn, cut to the box width, with its baseline 13 px above the
            // box's bottom.
            int numChars=paint.breakText(str, true, rect.width() - textMargin - 2,
                    measuredWidth);

            this.paint.setAntiAlias(true);
            canvas.drawText(str.substring(0,numChars), rect.left+textMargin, rect.bottom - 13, this.paint);

            this.mEventRectMap.put(rect, calEvent);

        }
        else {
            if (getViewMode()!=4) {
                // all day events
                RectF rect = new RectF(i*dayWidth+marginLeft,0,i*dayWidth+marginLeft+15*density, this.getHeight());
                paint.setColor(Color.rgb(47,47,127));
                paint.setAlpha(48);
                canvas.drawRect(rect, paint);
                paint.setAlpha(255);
            }
        }

    }
    /**
     * Fills a day that lies inside an event. All-day events outside mode 4 get a tinted strip.
     * Timed events get a full-height box, and the dragged one is moved by the drag offset, clipped
     * or doubled as its shifted span requires.
     */
    private void drawWholeDayEvent(CalendarEvent calEvent, Canvas canvas,int i,float marginLeft,float marginRight,float dayWidth,float xOffset,float rowHeight,
                            int calendarColumn,int maxCalendarColumns, float fontsize,float textMargin,Calendar actDate) {
        int color=calEvent.getDrawingColor(mCalendarService);
        if (calEvent.drawColorAsBackground(mCalendarService)) {
            paint.setColor(calEvent.getDrawingColor(mCalendarService));
            paint.setAlpha(48);
            canvas.drawRect(i==0  ? 0 : marginLeft + i*dayWidth,  0,
                    (i+1) * dayWidth+marginLeft - 1, this.getHeight(), paint);
            paint.setAlpha(255);
        }
        boolean drawAddidtionalRect = false;
        Calendar tmpCal = Calendar.getInstance();
        if (calEvent.allDay) {
            if (getViewMode()!=4) {
                // all day events
                RectF rect = new RectF(i*dayWidth+marginLeft,0,i*dayWidth+marginLeft+15*density, this.getHeight());
                paint.setColor(color);
                paint.setAlpha(48);
                canvas.drawRect(rect, paint);
                paint.setAlpha(224);
            }
        }
        else if (!showIntermediatesOnTop || getViewMode()!=4) {


            RectF rect = mEventMap.get(i).get(calEvent);
            int maxColumns;
            float calendarColumnWidth;
            float eventWidth;
            try {
                int eventBlock = mBlockMap.get(i).get(calEvent);
                maxColumns = mBlockColumns.get(i).get(eventBlock);
                calendarColumnWidth = (dayWidth - xOffset - marginRight) / maxCalendarColumns;
                eventWidth = calendarColumnWidth / maxColumns;
            }
            catch (Exception e) {
                maxColumns=1;
                calendarColumnWidth = (dayWidth - xOffset - marginRight) / maxCalendarColumns;
                eventWidth = calendarColumnWidth / maxColumns;
            }
            int eventColumn=0;
            try {
                // With no column entry for this rectangle, the event is skipped and mRedraw plus
                // invalidate ask for another frame, unless it is the event being dragged.
                eventColumn = mColumnMap.get(rect);
                rect.left += calendarColumn * calendarColumnWidth + eventColumn * eventWidth;
            }
            catch (Exception e) {
                if (!mDragging || calEvent!=selectedEvent) {
                    mRedraw=true;
                    this.invalidate();
                    return;
                }
            }
            if (rect==null) {
                rect=new RectF();
            }
            rect.right = rect.left + eventWidth-(maxColumns>1 ? 2 : 0);
            paint.setColor(color);
            if (calEvent==selectedEvent) {
                if (mDragging) {
                    paint.setColor(Color.rgb(47,127,47));
                    paint.setAlpha(208);
                }
                else {
                    paint.setColor(Color.rgb(47,47,127));
                    paint.setAlpha(208);
                }
            }
            else
            {
                paint.setAlpha(160);
            }

            // The dragged box is moved by the day shift of its start. When the end moves fewer
            // days and this day matches the shifted end's day of year, the box is clipped at the
            // end time. When the end moves more days, a copy is drawn one column to the right.
            if (mDragging && (calEvent==selectedEvent)) {
                float eventEnd=getHeight();
                tmpCal.setTimeInMillis(calEvent.getDateStart().getTimeInMillis()+mDraggingTime);
                int yearsShift = tmpCal.get(Calendar.YEAR)-calEvent.getDateStart().get(Calendar.YEAR);
                int daysShift = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateStart().get(Calendar.DAY_OF_YEAR);
                daysShift += (yearsShift>0 ? calEvent.getDateStart() : tmpCal).getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift;
                int column = i + daysShift;
                tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis()+mDraggingTime);
                int yearsShift2 = tmpCal.get(Calendar.YEAR)-calEvent.getDateEnd().get(Calendar.YEAR);
                int daysShift2 = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateEnd().get(Calendar.DAY_OF_YEAR);
                daysShift2 += (yearsShift2>0 ? calEvent.getDateEnd() : tmpCal).getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift2;
                if (daysShift2<daysShift && actDate.get(Calendar.DAY_OF_YEAR)+daysShift==tmpCal.get(Calendar.DAY_OF_YEAR)) {
                    tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis()+mDraggingTime);
                    int hourEnd=tmpCal.get(Calendar.HOUR_OF_DAY);
                    eventEnd=hourEnd*rowHeight + tmpCal.get(Calendar.MINUTE)*rowHeight/60f;
                }
                if (daysShift2>daysShift) {
                    drawAddidtionalRect = true;
                }
                // Starts 1 px below the top and reaches the bottom unless clipped above.
                rect=new RectF(column*dayWidth + marginLeft+xOffset,1,
                        (column+1)*dayWidth - marginRight+marginLeft,eventEnd);
            }
            if (rect!=null) {
                this.paint.setAntiAlias(false);
                this.paint.setAlpha(224);

                canvas.drawRoundRect(rect, 3, 3, paint);

                RectF addRect = new RectF(rect);
                if (drawAddidtionalRect) {
                    addRect.offset(dayWidth, 0);
                    canvas.drawRoundRect(addRect, 3, 3, paint);
                }

                paint.setColor(calEvent.getVisibleTextColor(mCalendarService,highContrast));

                if (!calEvent.allDay) {
                    int numChars = paint.breakText(calEvent.getTitle(), true, rect.width() - textMargin - 2,
                            null);
                    // The title is written on one line at a fixed y of 14 px.
                    canvas.drawText(calEvent.getTitle().substring(0, numChars), rect.left + textMargin, 14, this.paint);
                }

                this.mEventRectMap.put(rect, calEvent);
            }

        }
    }
    /**
     * Two phases. First, each day's events get base rectangles in mEventMap, grouped by top and
     * height in mSortedColumnMap. Then a sweep assigns overlap columns and blocks. actDate is
     * advanced one day per column. The result counts events the sweep could not find, or is -1
     * after three failed attempts to read the in-between events.
     */
    private int calculateDrawing(Calendar actDate,float xOffset,float dayWidth,float marginLeft,int marginRight, CalendarReference calRef) {
        float rowHeight = (float) this.getHeight() / (mToTime - mFromTime);
        // Recomputed so the method works without a preceding onDraw.
        mDays = getViewMode() == 4 ? (mHideWeekend ? 5 : 7) : 1;
        int result=0;
        for (int i = 0; i < mDays; i++) {
            mEventMap.get(i).clear();
            mSortedColumnMap.get(i).clear();
            // The cloned collections let the layout read its lists while other code changes the
            // originals.
            Collection<ArrayList<CalendarEvent>> col = mCalendarService.getClonedEventsForDay(actDate);

            Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
            while (iter.hasNext()) {
                ArrayList<CalendarEvent> eventList = iter.next();
                Iterator<CalendarEvent> iter2 = eventList.iterator();
                while (iter2.hasNext()) {
                    CalendarEvent calEvent = iter2.next();
                    if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                        continue;

                    if (isFiltered(calEvent))
                        continue;
                    if (mHideFreeEvents && calEvent.getAvailability()== CalendarContract.Events.AVAILABILITY_FREE) continue;
                    if (calRef!=null && calEvent.calendarRef.id!=calRef.id) continue;

                    Calendar tmpCal = Calendar.getInstance();
                    long eventDate = calEvent.getDateStart().getTimeInMillis();
                    int dayDiff = calEvent.getDurationInDays();

                    float eventStart, eventEnd;
                    int hourEnd;
                    // Start and end times become y positions: 9:15 to 10:45 with mFromTime 0 and
                    // 100 px rows gives 925 to 1075.
                    if (!calEvent.allDay) {
                        tmpCal.setTimeInMillis(eventDate);
                        eventStart = (tmpCal.get(Calendar.HOUR_OF_DAY) - mFromTime) * rowHeight
                                + tmpCal.get(Calendar.MINUTE) * rowHeight / 60f;
                        tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis());

                        hourEnd = tmpCal.get(Calendar.HOUR_OF_DAY) - mFromTime;
                        // Events longer than one day end at row 25, below the last row of a full
                        // 24-hour range, so the box runs off the bottom.
                        if (dayDiff > 1) {
                            hourEnd = 25;
                        }

                        eventEnd = hourEnd * rowHeight
                                + tmpCal.get(Calendar.MINUTE) * rowHeight / 60f;

                        RectF rect_orig = new RectF(
                                i * dayWidth + marginLeft + xOffset, eventStart,
                                (i + 1) * dayWidth - marginRight + marginLeft, eventEnd);
                        // Boxes shorter than a fifth of an hour are laid out as one row, matching
                        // what drawEvent draws.
                        if (rect_orig.top + rowHeight / 5 > rect_orig.bottom) {
                            rect_orig.bottom = rect_orig.top+rowHeight ;
                        }
                        Log.d(TAG,calEvent.title+": left="+rect_orig.left);
                        mEventMap.get(i).put(calEvent, rect_orig);

                        // Events with the same top are keyed by height, and a duplicate height is
                        // raised by 0.01 px until it is unique, so none are overwritten. Three 100
                        // px events at one top end up 100, 100.01 and 100.02 tall. The rectangle
                        // in mEventMap grows with it.
                        TreeMap<Float,CalendarEvent> treeMap=mSortedColumnMap.get(i).get(rect_orig.top);
                        if (treeMap==null) {
                            treeMap = new TreeMap<Float,CalendarEvent>();
                            treeMap.put(rect_orig.height(),calEvent);
                            mSortedColumnMap.get(i).put(rect_orig.top, treeMap);
                        }
                        else {

                            while (treeMap.containsKey(rect_orig.height())) {
                                rect_orig.bottom+=0.01;
                            }
                            treeMap.put(rect_orig.height(),calEvent);
                        }

                    }
                }
            }
            // The end segments of multi-day timed events share the overlap layout with the day's
            // other boxes.
            Iterator<ArrayList<CalendarEvent>> iter1 = mCalendarService.getClonedEndingEventsForDay(actDate).iterator();
            while (iter1.hasNext()) {
                ArrayList<CalendarEvent> eventList = iter1.next();
                Iterator<CalendarEvent> iter2 = eventList.iterator();
                while (iter2.hasNext()) {
                    CalendarEvent calEvent = iter2.next();
                    if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                        continue;
                    if (isFiltered(calEvent))
                        continue;
                    if (calRef!=null && calEvent.calendarRef.id!=calRef.id) continue;

                    Calendar tmpCal = Calendar.getInstance();
                    long eventDate = calEvent.getDateEnd().getTimeInMillis();
                    int dayDiff = calEvent.getDurationInDays();
                    float eventEnd;
                    int column;
                    float yOffset;
                    int hourEnd;
                    if (!calEvent.allDay && (calEvent.getDurationInDays() > 0)) {
                        // tmpCal is set to the event's own start and end, so both year and day
                        // shifts come out 0 and column equals i.
                        tmpCal.setTimeInMillis(calEvent.getDateStart().getTimeInMillis());
                        int yearsShift = tmpCal.get(Calendar.YEAR)-calEvent.getDateStart().get(Calendar.YEAR);
                        int daysShift = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateStart().get(Calendar.DAY_OF_YEAR);
                        daysShift += tmpCal.getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift;
                        column = i + daysShift;
                        tmpCal.setTimeInMillis(calEvent.getDateEnd().getTimeInMillis());
                        int yearsShift2 = tmpCal.get(Calendar.YEAR)-calEvent.getDateEnd().get(Calendar.YEAR);
                        int daysShift2 = tmpCal.get(Calendar.DAY_OF_YEAR)-calEvent.getDateEnd().get(Calendar.DAY_OF_YEAR);
                        daysShift2 += tmpCal.getActualMaximum(Calendar.DAY_OF_YEAR)*yearsShift2;
                        if (daysShift2<daysShift)
                            break;

                        tmpCal.setTimeInMillis(eventDate);
                        hourEnd = tmpCal.get(Calendar.HOUR_OF_DAY) - mFromTime;
                        yOffset = hourEnd * rowHeight;
                        eventEnd = hourEnd * rowHeight
                                + tmpCal.get(Calendar.MINUTE) * rowHeight / 60f;


                        RectF rect_orig = new RectF(
                                column * dayWidth + marginLeft + xOffset, yOffset,
                                (column + 1) * dayWidth + marginLeft - marginRight, eventEnd);
                        // Pushes the top just above the view so the segment starts at the top
                        // edge.
                        if (dayDiff > 0)
                            rect_orig.top = -5;

                        // Only seven per-day maps exist, so columns outside 0 to 6 are logged and
                        // the list is abandoned.
                        if (column<7 && column>= 0) {
                            try {
                                mEventMap.get(column).put(calEvent, rect_orig);
                            }
                            catch (Exception e) {
                                Log.e(TAG,"calculateDrawing: yearsShift="+yearsShift+" daysShift="+daysShift+" i="+i+" column="+column+
                                        " yearsShift2="+yearsShift2+" daysShift2="+daysShift2+" mDays="+ mDays +" mWidgetMode="+mWidgetMode);
                                break;
                            }
                        }
                        else {
                            Log.e(TAG,"calculateDrawing: yearsShift="+yearsShift+" daysShift="+daysShift+" i="+i+" column="+column+
                                    " yearsShift2="+yearsShift2+" daysShift2="+daysShift2+" mDays="+ mDays +" mWidgetMode="+mWidgetMode);
                            // In the main activity, opens the PCalError screen once with the error
                            // log and device details.
                            if (context instanceof PersonalCalendarMain) {
                                if (!mInfoIntentStarted2) {
                                    String content=HelpActivity.readErrorLog().toString();
                                content+="------------------------------------\n"+
                                        "Device\n\n";
                                content+="Brand: "+ Build.BRAND +"\n";
                                content+="Device: "+ Build.DEVICE +"\n";
                                content+="Model: "+ Build.MODEL +"\n";
                                content+="Id: "+ Build.ID +"\n";
                                content+="Product: "+ Build.PRODUCT +"\n";

                                content+="------------------------------------\n\n";
                                content+="------------------------------------\n"+
                                        "Firmware\n\n";
                                content+="SDK: "+ Build.VERSION.SDK +"\n";
                                content+="Release: "+ Build.VERSION.RELEASE +"\n";
                                content+="Incremental: "+ Build.VERSION.INCREMENTAL +"\n";

                                content+="------------------------------------\n\n";
                                Intent i1 = new Intent(context, PCalError.class);
                                i1.putExtra("Error", content);
                                i1.putExtra("expected",true);
                                i1.putExtra("message",context.getString(R.string.dayView_error_1));
                                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                context.startActivity(i1);
                                mInfoIntentStarted2=true;
                                }
                            }
                            break;
                        }

                        TreeMap<Float,CalendarEvent> treeMap=mSortedColumnMap.get(i).get(rect_orig.top);
                        if (treeMap==null) {
                            treeMap= new TreeMap<Float,CalendarEvent>();
                            treeMap.put(rect_orig.height(),calEvent);
                            mSortedColumnMap.get(i).put(rect_orig.top, treeMap);
                        }
                        else {
                            // Gives up nudging after 50 tries and overwrites the entry.
                            int c=0;
                            while (treeMap.containsKey(rect_orig.height())) {
                                c++;
                                if (c<50) {
                                    rect_orig.bottom+=0.01;
                                }
                                else {
                                    break;
                                }
                            }
                            treeMap.put(rect_orig.height(),calEvent);
                        }

                    }
                }
            }
            // Up to three attempts: a concurrent change waits 200 ms and retries. After the third
            // failure, or an interrupt, the result is -1 and the day's in-between boxes may be
            // incomplete.
            int count = 3;
            Collection<ArrayList<CalendarEvent>> col1 = mCalendarService.getBetweenEventsForDay(actDate);
            while (count > 0) {
                try {
                    iter1 = col1.iterator();
                    while (iter1.hasNext()) {
                        ArrayList<CalendarEvent> eventList = iter1.next();
                        Iterator<CalendarEvent> iter2 = eventList.iterator();
                        while (iter2.hasNext()) {
                            CalendarEvent calEvent = iter2.next();
                            if (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined()))
                                continue;

                            if (isFiltered(calEvent))
                                continue;

                            if (calRef!=null && calEvent.calendarRef.id!=calRef.id) continue;

                            // A day lying entirely inside an event gets a full-height box. In mode
                            // 4, when showIntermediatesOnTop is set, these days get no box here,
                            // and drawWholeDayEvent skips them as well.
                            if (!calEvent.allDay && !(showIntermediatesOnTop && getViewMode()==4)) {
                                float left = i*dayWidth + marginLeft+xOffset;
                                float right = (i + 1) * dayWidth - marginRight+ marginLeft;

                                // Full-height box from the top to the bottom of the view.
                                RectF rect_orig = new RectF(left,0, right,this.getHeight());
                                mEventMap.get(i).put(calEvent, rect_orig);

                                TreeMap<Float, CalendarEvent> treeMap = mSortedColumnMap.get(i).get(rect_orig.top);
                                if (treeMap == null) {
                                    treeMap = new TreeMap<Float, CalendarEvent>();
                                    treeMap.put(rect_orig.height(), calEvent);
                                    mSortedColumnMap.get(i).put(rect_orig.top, treeMap);
                                } else {

                                    int c = 0;
                                    while (treeMap.containsKey(rect_orig.height())) {
                                        c++;
                                        if (c < 50) {
                                            rect_orig.bottom += 0.01;
                                        } else {
                                            break;
                                        }
                                    }
                                    treeMap.put(rect_orig.height(), calEvent);
                                }

                            }
                        }
                    }
                    count = 0;
                } catch (ConcurrentModificationException e) {
                    System.err.println("Concurrent Modication in DayView");
                    count--;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        count = 0;
                    }
                    if (count == 0)
                        result=-1;

                }
            }
            actDate.add(Calendar.DAY_OF_MONTH, 1);
        }

            Log.d(TAG,"recalculate positions");
            // Cleared once per call, that is once per calendar pass, just before the columns are
            // reassigned.
            mColumnMap.clear();


        // All seven block maps are cleared. The column-count list is rebuilt with one map per
        // shown day.
        for (int i=0;i<7;i++) {
            mBlockMap.get(i).clear();
        }
        mBlockColumns.clear();

        int column;
        int maxColumn, eventBlock;
        HashMap<Integer,Float> lastEventEndPos=new HashMap<Integer, Float>();
        int columnBefore, oldColumn;
        boolean multiColumnBlock;

            // For each day, events are visited top-first. column is the 1-based current column and
            // lastEventEndPos holds the bottom of the last box in each column. An overlap
            // (starting at least 1 px before that bottom) reuses an earlier free column or opens a
            // new one. Otherwise the sweep slides back to free columns, and a return to column 1
            // starts a new block.
            for (int i=0;i<(mHideWeekend ? 5 : 7);i++) {
                column = 1;
                maxColumn = column;
                eventBlock = 0;
                multiColumnBlock=false;
                lastEventEndPos.clear();
                HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
                // Block 0 starts with one column, so a day with no overlaps lays every box at full
                // width.
                map.put(eventBlock, 1);
                mBlockColumns.add(map);

                Iterator<Map.Entry<Float, TreeMap<Float, CalendarEvent>>> iter1 = mSortedColumnMap.get(i).entrySet().iterator();
                while (iter1.hasNext()) {
                    Map.Entry<Float, TreeMap<Float, CalendarEvent>> tmpMap = iter1.next();

                    Iterator<Float> it2 = tmpMap.getValue().keySet().iterator();
                    while (it2.hasNext()) {

                        float key = it2.next();
                        columnBefore = -1;
                        oldColumn = 1;
                        CalendarEvent calEvent = tmpMap.getValue().get(key);
                        RectF rect = mEventMap.get(i).get(calEvent);

                        if (rect == null) {
                            Log.w(TAG,"rect for calendar event not fount (caused by ConcurrentModificationException?)");
                            result++;
                            continue;
                        }

                        // Example with tops and bottoms in px: A 900–1100, B 1000–1200, C
                        // 1150–1250. A takes column 1 in block 0. B overlaps with no earlier free
                        // column, so the block steps back to 0, turns multi-column and B takes
                        // column 2. C overlaps B but column 1 ended at 1100, so C reuses column 1.
                        // All three share block 0 with 2 columns, zero-based 0, 1, 0.
                        if (lastEventEndPos.containsKey(column) && (rect.top < (lastEventEndPos.get(column) - 1))) {
                            if (column > 1) {
                                for (int j = 1; j <= column; j++) {
                                    if (lastEventEndPos.containsKey(j) && (rect.top > (lastEventEndPos.get(j) - 1))) {
                                        columnBefore = j;
                                        break;
                                    }
                                }
                            }
                            if (columnBefore > -1) {
                                oldColumn = column;
                                column = columnBefore;
                            } else {
                                if (!multiColumnBlock) {
                                    // Steps back so that the event that opened this block and the
                                    // overlapping ones share one block index.
                                    eventBlock--;
                                    multiColumnBlock = true;
                                }
                                column++;
                                if (column > maxColumn) maxColumn = column;
                            }
                        } else {

                            // Slides back while the previous column's last box ended within 1 px
                            // of this top.
                            while (column > 1 && (lastEventEndPos.get(column - 1) - 1) <= rect.top) {
                                column--;
                            }
                            // After a multi-column block ends, old bottoms are forgotten, so the
                            // next block starts empty.
                            if (column == 1 && multiColumnBlock) {
                                lastEventEndPos.clear();
                            }

                        }
                        // A fresh start in column 1 closes any open multi-column block and records
                        // a one-column block.
                        if (column == 1 && columnBefore == -1) {
                            maxColumn = column;
                            if (multiColumnBlock) {
                                eventBlock++;
                                mBlockMap.get(i).put(calEvent, eventBlock);
                                multiColumnBlock = false;
                            } else
                                mBlockMap.get(i).put(calEvent, eventBlock);

                            lastEventEndPos.put(column, rect.bottom);
                            eventBlock++;
                            mBlockColumns.get(i).put(eventBlock, column);
                        } else {
                            // Every member of a multi-column block writes the running maximum, so
                            // the block ends with its widest count.
                            mBlockColumns.get(i).put(eventBlock, maxColumn);
                            mBlockMap.get(i).put(calEvent, eventBlock);
                            lastEventEndPos.put(column, rect.bottom);
                        }
                        // Stored zero-based; drawEvent multiplies it by the box width.
                        mColumnMap.put(rect, column - 1);
                        // After reusing an earlier column, the sweep continues from the column it
                        // was in.
                        if (columnBefore > -1) {
                            column = oldColumn;
                        }
                    }
                }
            }
        return result;
    }

    /**
     * Turns view coordinates into an hour row and day column, clamped to the shown hours and to
     * columns 0 to 6. With 2400 px over 0 to 24, y 1250 gives row 12; 1080 px wide with 7 days, x
     * 600 gives column 3. It then selects that column's midnight plus the row hours.
     */
    public void setTouchPosition(int x, int y) {

        int[] offset = new int[2];
        this.getLocationOnScreen(offset);
        if (this.getWidth() > 0 && this.getHeight() > 0) {

            int row = (int) ((float) y * (mToTime - mFromTime) / this.getHeight() + mFromTime);
            // Uses the full width, including the label margin, to split into columns.
            int column = mDays * x / this.getWidth();
            if (row > mToTime - 1 ) row=mToTime-1;
            if (row < mFromTime ) row=mFromTime;
            if (column > 6) column=6;
            if (column < 0) column=0;
            // Columns not yet drawn hold 0 and leave the selection unchanged.
            if (rectList[column] > 0) {
                setSelectedDate(rectList[column]);
                getSelectedDate().set(Calendar.HOUR, row);
                getSelectedDate().set(Calendar.HOUR_OF_DAY, row);
                getSelectedDate().set(Calendar.MINUTE, 0);
                getSelectedDate().set(Calendar.SECOND, 0);
                getSelectedDate().set(Calendar.MILLISECOND, 0);
            }

        }
    }

    /**
     * Each key updates only its own field and asks for a redraw. The main-time keys also move the
     * shown range when free time is hidden.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);
        if (key.compareTo("weekView_fontSizeColumns") == 0) {

            mFontSizeWeek=Float.valueOf(prefs.getString("weekView_fontSizeColumns", "10"));
            this.invalidate();
        }
        if (key.compareTo("combiView_fontSizeDay") == 0) {

            mFontSizeDay=Float.valueOf(sharedPrefs.getString("combiView_fontSizeDay","10"));
            this.invalidate();
        }
        if (key.compareTo("weekView_columnTime")==0) {
            mShowColumnTime=sharedPrefs.getBoolean("weekView_columnTime", false);
            this.invalidate();
        }
        if (key.compareTo("pref_showIntermediatesOnTop")==0) {
            showIntermediatesOnTop=sharedPrefs.getBoolean("pref_showIntermediatesOnTop", true);
            this.invalidate();

            // The caption view's drawing also depends on showIntermediatesOnTop in mode 4.
            if (getViewMode()==4) {
                WeekCaptionView v = getWeekCaptionView();
                if (v!=null) v.invalidate();
            }

        }
        if (key.compareTo("default_mainTimeStart")==0) {
            mMainTimeStart =Integer.valueOf(sharedPrefs.getString("default_mainTimeStart", "8"));
            if (mHideFreeTime) {
                mFromTime= mMainTimeStart;
            }
            this.invalidate();
        }
        if (key.compareTo("default_mainTimeEnd")==0) {
            mMainTimeEnd=Integer.valueOf(sharedPrefs.getString("default_mainTimeEnd", "17"));
            if (mHideFreeTime)
                mToTime=mMainTimeEnd;
            this.invalidate();
        }
        if (key.compareTo("weekView_showTime")==0) {
            mShowTime=sharedPrefs.getBoolean("weekView_showTime", true);
            this.invalidate();
        }
        if (key.compareTo("dayView_calendarColumns")==0) {
            mCalendarColumns=sharedPrefs.getBoolean("dayView_calendarColumns", false);
            this.invalidate();
        }
        // Switches the shown range between the main-time band and the full 0 to 24 hours.
        if (key.compareTo("dayView_hideFreeTime")==0) {
            mHideFreeTime=sharedPrefs.getBoolean("dayView_hideFreeTime", false);
            if (mHideFreeTime) {
                mFromTime= mMainTimeStart;
                mToTime=mMainTimeEnd;
            }
            else {
                mFromTime=0;
                mToTime=24;
            }
            this.invalidate();
        }
    }

    /**
     * Two-finger events go only to the scale detector. Others go to the gesture detector and then
     * to the scrolling, selection and drag handling here. Touch points are turned into content
     * coordinates by subtracting the ScrollView's screen position and adding its scroll offset.
     */
    @Override
    public void performTouchEvent(MotionEvent event) {
        super.performTouchEvent(event);

        vScroll = (ScrollView) getParent();
        int width = this.getWidth();
        // Falls back to the ScrollView's width before this view is laid out. Events are ignored
        // while both are 0.
        if (width == 0)
            width = vScroll.getWidth();
        if (width == 0)
            return;
        if (event.getPointerCount() == 2) {
            try {
                // Let the ScaleGestureDetector inspect all events.
                mScaleDetector.onTouchEvent(event);
            } catch (IllegalArgumentException e) {
            }
        } else {
            gestureDetector.onTouchEvent(event);
            int[] location = new int[2];
            vScroll.getLocationOnScreen(location);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mx = event.getX();
                    my = event.getY();
                    setTouchPosition((int) event.getX() - location[0], (int) event.getY() + vScroll.getScrollY() - location[1]);
                    selectedEvent = getCalendarEvent(
                            event.getX() - location[0],
                            event.getY() + vScroll.getScrollY() - location[1]);
                    // Column under the finger: x * mDays / width, in integers. At 1050 px wide
                    // with 7 days, x 400 gives column 2.
                    mDragColumn = (int) (event.getX() - location[0]) * mDays / width;

                    mDragStartColumn = mDragColumn;
                    mDragStartY = event.getY();
                    if ((getViewMode() == 4)
                            || getViewMode() == 6) {
                        // Modes 4 and 6 keep the parent from intercepting, so this view sees the
                        // moves needed for swipes and drags.
                        this.getParent().requestDisallowInterceptTouchEvent(true);
                        lastX = event.getX();
                        lastY = event.getY();
                        selectedEvent = getCalendarEvent(
                                event.getX() - location[0],
                                event.getY() + vScroll.getScrollY() - location[1]);
                        mDragColumn = (int) (event.getX() - location[0]) * mDays / width;

                        mDragStartColumn = mDragColumn;
                        mDragStartY = event.getY();
                        if ((getViewMode() == 4) || getViewMode() == 6) {
                            this.getParent().requestDisallowInterceptTouchEvent(true);
                            lastX = event.getX();
                            lastY = event.getY();
                        }
                        this.invalidate();
                        weekCaption = false;
                        // Compares the raw y with the ScrollView's top on screen.
                        if (my < location[1]) {
                            weekCaption = true;
                        }
                    }

                    // Started on every down event and recycled on release.
                    tracker = VelocityTracker.obtain();
                    break;
                case MotionEvent.ACTION_UP: {
                    final float curX = event.getX();
                    final float curY = event.getY();
                    // Applies any remaining scroll delta, then flings with the negated y velocity,
                    // which computeCurrentVelocity(1000) gives in pixels per second.
                    vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
                    if (tracker != null) {
                        tracker.computeCurrentVelocity(1000);
                        vScroll.fling((int) -tracker.getYVelocity());
                        try {
                            tracker.recycle();
                        }
                        catch (IllegalStateException e) {
                            Log.d(TAG,"error recycling velocity tracker instance");
                        }
                    }
                    // A drag with no movement and no page flip ends quietly; any offset asks the
                    // user what to do.
                    if (mDragging && selectedEvent != null) {
                        if (mDraggingTime == 0 && mDraggingShift==0) {
                            mDragging = false;
                            mDraggingTime = 0;
                            mDraggingShift=0;
                            this.invalidate();
                        } else {
                            showEventMoveDialog();
                        }
                    }
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    if (longpressTimer != null) {
                        longpressTimer.cancel();
                        longpressTimer = null;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // While dragging, moves only update the drag offset and the edge timer; the
                    // view does not scroll.
                    if (mDragging) {
                        if (selectedEvent != null) {
                            mDragColumn = (int) (event.getX() - location[0]) * mDays / width;

                            final float curX = event.getX();
                            final float curY = event.getY();
                            // After LONGRPRESS_TRESHOLD ms, on the UI thread, a finger in the left
                            // tenth flips back a page and lowers mDraggingShift; anywhere else it
                            // flips forward and raises it.
                            if (longpressTimer == null) {
                                longpressTimer = new Timer();
                                // holding the drag at the left or right edge switches to the previous/next page
                                longpressTimer.schedule(
                                        new TimerTask() {
                                            public void run() {
                                                ((PersonalCalendarMain) context).runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        if (curX <= getWidth() / 10) {
                                                            mDraggingShift--;
                                                            ((PersonalCalendarMain) context).onRightSwipe();
                                                        } else {
                                                            mDraggingShift++;
                                                            ((PersonalCalendarMain) context).onLeftSwipe();
                                                        }
                                                    }
                                                });
                                            }
                                        }, LONGRPRESS_TRESHOLD);
                            }
                            float diffX = Math.abs(curX - mx);
                            float diffY = Math.abs(curY - my);

                            mx = curX;
                            my = curY;
                            // The timer survives only while the finger stays within 5 px and
                            // inside the left or right tenth.
                            if (diffX > 5 || diffY > 5
                                    || (curX > getWidth() / 10 && curX < getWidth() - getWidth() / 10)) {
                                longpressTimer.cancel();
                                longpressTimer = null;
                            }

                            // vertical drag distance in quarter hours
                            long mDragDiffY = ((long) ((event.getY() - mDragStartY)) / (mViewHeight / ((mToTime - mFromTime) * 4)));
                            mDragDiffY *= 900000;
                            long dtstart = selectedEvent.getDateStart().getTimeInMillis();
                            if (dtstart + mDragDiffY < 0) {
                                mDragDiffY = dtstart;
                            }
                            // Adds whole days for each column moved: two columns right plus the 75
                            // minutes above gives 172,800,000 + 4,500,000 ms.
                            mDraggingTime = (mDragColumn - mDragStartColumn) * 24 * 3600 * 1000 + mDragDiffY;

                            this.getParent().requestDisallowInterceptTouchEvent(true);
                            setTouchPosition((int) event.getX() - location[0], (int) event.getY() + vScroll.getScrollY() - location[1]);
                            this.invalidate();
                        }
                        break;

                    }
                    final float curX = event.getX();
                    final float curY = event.getY();
                    float diffX = Math.abs(curX - mx);
                    float diffY = Math.abs(curY - my);

                    // Scrolls by hand only when the movement is mostly vertical.
                    if (diffY > diffX)
                        vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
                    mx = curX;
                    my = curY;
                    if (tracker != null)
                        tracker.addMovement(event);
                    // Mostly vertical moves let the ScrollView take over; mostly horizontal moves
                    // stay here for swipes.
                    if ((getViewMode() == 4)
                            || getViewMode() == 6) {
                        diffX = curX - lastX;
                        diffY = curY - lastY;
                        if (Math.abs(diffY) > Math.abs(diffX)) {
                            this.getParent().requestDisallowInterceptTouchEvent(false);
                        } else {
                            this.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }

                    break;
                }
            }
        }
    }

    // start dragging the selected event on long press
    @Override
    public void performLongClickEvent() {
        if (selectedEvent!=null) {
            // Events whose getRuleActivated is true cannot be dragged; a long press on them does
            // nothing.
            if (!selectedEvent.getRuleActivated()) {
                mDragging=true;
                mDraggingTime=0;
                mDraggingShift=0;
                this.invalidate();
            Log.d(TAG,"performLongClickEvent");
            }
        }
    }

    /**
     * Midpoint of the first two pointers; the event must carry at least two.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    public void performSingleTap() {
        // mUseSingleTap picks which of the two gestures opens the editor; the other does nothing.
        if (mUseSingleTap)
            performDoubleTap(weekCaption);
    }

    @Override
    public void performDoubleTap() {
        if (!mUseSingleTap)
            performDoubleTap(weekCaption);
    }

    /**
     * A tap on the caption normalises mDateSelected to midnight and defers to the superclass. A
     * tap on an event opens the edit-mode dialog for rule-based events, or the editor, with -1
     * when editable and 3 otherwise. A tap on empty space calls the editor with a null event at
     * the hour setTouchPosition selected.
     */
    public void performDoubleTap(boolean weekCaption) {

        if (weekCaption) {
            mDateSelected.set(Calendar.AM_PM, Calendar.AM);
            mDateSelected.set(Calendar.HOUR, 0);
            mDateSelected.set(Calendar.HOUR_OF_DAY, 0);
            mDateSelected.set(Calendar.MINUTE, 0);
            mDateSelected.set(Calendar.SECOND, 0);
            mDateSelected.set(Calendar.MILLISECOND, 0);
            super.performDoubleTap();
        } else if (selectedEvent != null) {
            if (selectedEvent.getRuleActivated()) {
                showEditModeDialog(context,selectedEvent);
            }
            else {
                ((PersonalCalendarMain)context).editEvent(selectedEvent,mDateSelected,(selectedEvent.isEditable() ? -1 : 3));
            }
        }
        else {
            ((PersonalCalendarMain)context).editEvent(selectedEvent,mDateSelected,-1);
        }

    }


    /**
     * Cannot be cancelled, so one of the three buttons always resets the drag state.
     */
    private void showEventMoveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.event_options)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.move),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Page flips count 7 days each in mode 4 and 1 day otherwise: one
                                // flip in mode 4 adds 604,800,000 ms.
                                long t=mDraggingShift * (getViewMode()==4 ? 7*24*3600 * 1000: 24*3600 * 1000);
                                selectedEvent.getDateStart().setTimeInMillis(selectedEvent.getDateStart().getTimeInMillis() + mDraggingTime+t);
                                selectedEvent.getDateEnd().setTimeInMillis(selectedEvent.getDateEnd().getTimeInMillis() + mDraggingTime+t);
                                // The event is removed from the service before it is updated with
                                // the moved times.
                                mCalendarService.removeCalendarEvent(selectedEvent,true);
                                mCalendarService.updateCalendarEvent(selectedEvent,1);
                                mDragging = false;
                                mDraggingTime = 0;
                                mDraggingShift=0;
                                ((View) getParent().getParent().getParent().getParent()).invalidate();
                                invalidate();
                                if (getViewMode() == 6) getMonthView().invalidate();
                            }
                        }).setNeutralButton(getResources().getString(R.string.edit),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Edit applies the drag offset without the page flips, then opens
                                // the editor.
                                selectedEvent.getDateStart().setTimeInMillis(selectedEvent.getDateStart().getTimeInMillis() + mDraggingTime);
                                selectedEvent.getDateEnd().setTimeInMillis(selectedEvent.getDateEnd().getTimeInMillis() + mDraggingTime);
                                ((PersonalCalendarMain)context).editEvent(selectedEvent,mDateSelected,(selectedEvent!=null && selectedEvent.isEditable() ? -1 : 3));
                                mDragging = false;
                                mDraggingTime = 0;
                                mDraggingShift=0;
                                ((View) (getParent().getParent().getParent().getParent())).invalidate();
                                invalidate();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.discard),
                        new DialogInterface.OnClickListener() {
                            // Discard leaves the event's times untouched.
                            public void onClick(DialogInterface dialog, int id) {
                                DayView.this.invalidate();
                                mDragging = false;
                                mDraggingTime = 0;
                                mDraggingShift=0;
                            }
                        });
        AlertDialog alert=builder.create();
        alert.show();
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distances in pixels and velocities in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            // A long press starts dragging the event under the finger.
            DayView.this.performLongClickEvent();
            DayView.this.performLongClickEvent();
            super.onLongPress(e);
        }

        // implement method for swiping
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            mClickCount = 0; // user might try to scroll down - sets
            // clickcount to 0 to prevent double tap
            if (getViewMode() == 4
                    || getViewMode() == 6) {
                try {
                    // diffAbsVert holds |Δx| and diffAbsHorz holds |Δy|; diffVert is Δy and
                    // diffHorz is Δx, each measured as start minus end.
                    float diffAbsVert = Math.abs(e1.getX() - e2.getX());
                    float diffVert = e1.getY() - e2.getY();
                    float diffAbsHorz = Math.abs(e1.getY() - e2.getY());
                    float diffHorz = e1.getX() - e2.getX();
                    // Mostly vertical flings (|Δx| ≤ 200 and |Δx| ≤ |Δy|) act only when the slider
                    // is closed and vertical is the default direction, with over 120 px and over
                    // 200 px/s.
                    if (diffAbsVert <= SWIPE_MAX_OFF_PATH && diffAbsVert <= diffAbsHorz) {
                        // vertical swipe
                        if (!PersonalCalendarMain.isSliderOpen() && mDefaultFlingDirection.equals("vertical")) {
                            if (diffVert > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                // bottom to top swipe...
                                ((PersonalCalendarMain) context).onTopSwipe();
                                return false;
                            } else if (-diffVert > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                                // top to bottom swipe...
                                ((PersonalCalendarMain) context)
                                        .onBottomSwipe();
                                return false;

                            }
                        }
                        return false;
                    }
                    else if (diffAbsHorz < SWIPE_MAX_OFF_PATH && diffAbsHorz <= diffAbsVert) {
                        if (mDefaultFlingDirection.equals("horizontal")) {
                            if (diffHorz > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ((PersonalCalendarMain) context).onLeftSwipe();
                                return false;
                            } else if (-diffHorz > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ((PersonalCalendarMain) context).onRightSwipe();
                                return false;
                            }
                        }
                        else {
                            if (diffHorz > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // right to left swipe...
                                ((PersonalCalendarMain) context).changeView(1);
                                return false;
                            } else if (-diffHorz > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // left to right swipe...
                                ((PersonalCalendarMain) context).changeView(mPreferredWeekView);
                                return false;
                            }
                        }
                        return false;
                    }
                } catch (Exception e) {
                    Log.e(TAG,"onFling failed ("+e.getMessage()+")");
                }
            }

            Log.d(TAG,"onFling finished");
            // Every path returns false, so the fling is never reported as consumed.
            return false;
        }
    }

    /**
     * Maps the pinch distance to a height factor: mLastScale + (span - startSpan) / (screenHeight
     * / 4). With a 2000 px screen, spreading the fingers 250 px adds 0.5, giving 1.5. onScaleEnd
     * keeps the sum for the next pinch.
     */
    public class PCScaleGestureListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mStartSpan;
        private float mLastScale = 1.0f;
        private int height;
        public PCScaleGestureListener() {
            height=DayView.this.getResources().getDisplayMetrics().heightPixels;
        }
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float diffSpan = span - mStartSpan;
            float factor = diffSpan / (height / 4);
            float scaleFactor = mLastScale + factor;
            // findViewWithTag on a plain view matches only the view itself, so this needs this
            // view's tag to be "DayView".
            CalendarView dv = (CalendarView) findViewWithTag("DayView");
            return dv.onScaleChanged(scaleFactor);
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mStartSpan = detector.getCurrentSpan();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float span = detector.getCurrentSpan();
            float diffSpan = span - mStartSpan;
            float factor = diffSpan / (height / 4);
            // Commits the pinch so the next one starts from the new factor.
            mLastScale += factor;
            super.onScaleEnd(detector);
        }
    }
}
