/*
 * Draws one year as a grid of month columns and day rows, colouring each cell by weekday, today
 * and month parity, and fills each cell with week numbers, day labels, event titles, an overflow
 * count and stickers. readCalendarEvents loads the events, invalidate and onDraw work out the row
 * height and how many titles fit per cell, and drawEvent paints one event into a cell. Touch input
 * arrives through performTouchEvent, which scrolls a HorizontalScrollView four parents up and a
 * vertical ScrollView found by tag, and selects the day under the finger. Pinch gestures go
 * through PCScaleGestureListener into onScaleChanged, which resizes the view. The mRedraw flag is
 * shared by most methods and gates both the size recalculation and overscroll paging.
 */
package de.meldaza.personalcalendar.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * <h2>YearColumnView</h2> <p/> The YearColumnView shows a year with one column per month and one row
 * per day, marking weekends, today and the week numbers in their own colors.
 */
public class YearColumnView extends CalendarView
{
	private static final String TAG = YearColumnView.class.getSimpleName();
	
	/**
	 * Formats the bare year that onDraw puts into the title bar; the MMM pattern below gives the
	 * month abbreviation drawn under week-start weekdays.
	 */
	private SimpleDateFormat mDateFormatY = new SimpleDateFormat("y");
	private SimpleDateFormat mDateFormatMMM = new SimpleDateFormat("MMM");
	private SimpleDateFormat mDateFormatMMMM = new SimpleDateFormat("MMMM");

	// display
	private int mNumColumns = 12;
	/**
	 * Column width in density-independent units; every pixel position multiplies it by density,
	 * and onScaleChanged never sets it below 200.
	 */
	private int mColumnWidth = 200;
	/**
	 * Number of event titles that fit in one day cell; drawEvent draws a title only while the
	 * cell's row counter is below this value.
	 */
	private int mMaxRows;
	/**
	 * Pixel height of one day row, set by onDraw or, in expand mode, by invalidate.
	 */
	private float mRowHeight;
	/**
	 * Pixel width of one column, always mColumnWidth times density.
	 */
	private float columnWidth;
	private float mXOffset;
	/**
	 * Starts at 0, so the first horizontal factor near 1.0 already differs by more than the
	 * threshold in onScaleChanged and is applied.
	 */
	private float mLastScaleFactorX;
	private float mLastScaleFactorY = 1.0f;
    private float mYOffset;
    private float mBorderWidth;
    private int mFontSize;
    /**
     * When true the row height grows to fit the busiest day; otherwise 31 rows share the view
     * height.
     */
    private boolean mExpandCells;
    
	/**
	 * Obtained on each ACTION_DOWN, fed by ACTION_MOVE, and read and recycled on ACTION_UP.
	 */
	VelocityTracker tracker = null;
	/**
	 * True between onScaleBegin and onScaleEnd; while set onDraw paints only cells and labels, not
	 * events.
	 */
	private boolean mScaling = false;
	/**
	 * When true a drag moves along whichever axis has the larger displacement from the touch-down
	 * point.
	 */
	private boolean mOrthogonalScrolling = false;
	/**
	 * Overlay that marks the tapped cell; it is looked up lazily by tag in setTouchPosition and
	 * hidden whenever the layout changes.
	 */
	private View mSelectionView;
	private ScrollView vScroll;
	private HorizontalScrollView hScroll;

	/**
	 * Font size that replaces mDefaultFontSize in widget mode.
	 */
	public int mWidgetFontsize = 8;
    private ScaleGestureDetector mScaleDetector;
	private int mViewWidth;
	public int mViewHeight;
	/**
	 * mx and my hold the last pointer position so each move scrolls only by the change since then;
	 * mxStart and myStart keep the touch-down position for choosing the axis.
	 */
	private float mx;
	private float my;
	private float mxStart;
	private float myStart;
	/**
	 * Scratch calendar shared by onDraw and the touch code; ACTION_UP reads the year and month
	 * that ACTION_DOWN stored here.
	 */
	private Calendar mTmpCal;

	public YearColumnView(Context context, boolean isWidget)
	{
		this(context, null, 0, isWidget);
	}

	public YearColumnView(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs, defStyle, false);
	}

	/**
	 * calls super-class CalendarView and sets some specific options
	 */
	public YearColumnView(Context context, AttributeSet attrs, int defStyle, boolean isWidget)
	{
		super(context, attrs, defStyle, isWidget);

		// Full width for all columns; with 12 columns of 200 at density 2 this is 4800 pixels.
		mViewWidth = (int) (mColumnWidth * mNumColumns * density);
		mViewHeight = 0;
		// Both preferences are read once here and then kept current by onSharedPreferenceChanged.
		mExpandCells = sharedPrefs.getBoolean("yearColumnsView_expandCells", false);
		mOrthogonalScrolling = sharedPrefs.getBoolean("yearColumnsView_orthogonalScrolling", false);
		
		// Colour 0 is fully transparent, so a widget shows its own background through the grid.
		setBackgroundColor( mWidgetMode ? 0 : Color.rgb(250, 250, 250) );
		
		// Only the interactive view gets gesture and scale detectors; performTouchEvent passes
		// events to them.
		if ( !mWidgetMode )
		{
			// Gesture detection
			gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
			mScaleDetector = new ScaleGestureDetector(context, new PCScaleGestureListener());
		}
	}

	public YearColumnView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public YearColumnView(Context context)
	{
		this(context, null);
	}

	@Override
	public void increase(int number)
	{
		Log.d(TAG, "increase");
		
		// Always steps one whole year forward; events are reloaded for the new range before the
		// size is set again.
		getDate().add(Calendar.YEAR, 1);
		readCalendarEvents();
		setMeasuredDimension(mViewWidth, mViewHeight);
		requestLayout();
		
		// The fourth ancestor is the horizontal scroller that holds the month columns.
		final HorizontalScrollView scrollViewX = (HorizontalScrollView) getParent().getParent().getParent().getParent();

		// The scroll is posted with a delay so it runs after the re-layout for the new year; it
		// then sets mRedraw so the following invalidate recalculates sizes.
		scrollViewX.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollViewX.scrollTo(0, 0);
				mRedraw = true;
				invalidate();
			}				
		     }, 200L);
		
		// The marked cell belonged to the previous year, so the overlay is hidden.
		if ( mSelectionView != null )
		{
			mSelectionView.setVisibility(View.INVISIBLE);
		}
	}
    		
	@Override
	public void decrease(int number)
	{
		Log.d(TAG, "decrease");
		
		getDate().add(Calendar.YEAR, -1);
		readCalendarEvents();
		setMeasuredDimension(mViewWidth, mViewHeight);
		requestLayout();

		final HorizontalScrollView scrollViewX = (HorizontalScrollView) getParent().getParent().getParent().getParent();

		scrollViewX.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scrolls to the last column; with 12 columns at density 2 that is 11 * 200 * 2 =
				// 4400 pixels, which puts December in view.
				scrollViewX.scrollTo((int) ((mNumColumns - 1) * mColumnWidth * density), 0);
				mRedraw = true;
				invalidate();
			}				
		     }, 200L);
		
		if ( mSelectionView != null )
		{
			mSelectionView.setVisibility(View.INVISIBLE);
		}
	}
	
	/** 
     * measure the current View and set the measured dimension accordingly (this tells the
     * scrollView the actual size)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    	Log.d(TAG, "onMeasure() called");
        if ( !mWidgetMode )
        {
	    	// The height is taken from the sixth ancestor only while it is still 0, less the title
	    	// row, and never goes below 0.
	    	if ( mViewHeight == 0 )
	    	{
	    		mViewHeight = Math.max(((View) getParent().getParent().getParent().getParent().getParent().getParent()).getHeight()
	    				   - (int) YearColumnTitleView.mTitleHeight, 0);
	    	}
	    	
	        // The fixed size replaces what super measured, which tells the enclosing scroll views
	        // how far they can scroll.
	        setMeasuredDimension(mViewWidth, mViewHeight);
	        requestLayout();
        }
        else
        {	
        	// In a widget the width is split into columns at least 150 units wide; 900 gives 6
        	// columns of 150 each.
        	mViewWidth = widthMeasureSpec;
            mNumColumns = mViewWidth / 150;
            // Converts the per-column pixel width back to density-independent units, because every
            // drawing call multiplies by density again.
            mColumnWidth = (int) (mViewWidth / (mNumColumns * density));
		}
    }

    /** 
     * called when the view was overscrolled horizontally; switches to the previous or next period
     * @param backwards true if scrolled backwards, false if scrolled forwards
     */
	@Override
	public void onOverScrolledX( boolean backwards )
	{
		// While mRedraw is set, further overscroll reports are ignored; invalidate and onDraw
		// clear it again, so each overscroll pages only once.
		if ( !mRedraw )
		{
			mRedraw = true;
	        // The context must be a PersonalCalendarMain because of the cast; backwards runs
	        // onRightSwipe and forwards runs onLeftSwipe.
	        if ( backwards )
	        {
				((PersonalCalendarMain) context).onRightSwipe();
	        }
	        else
	        {
	        	((PersonalCalendarMain) context).onLeftSwipe();
	        }
		}
	}
	
	@Override
	public void onOverScrolledY(boolean bottom) {
		
	}

	@Override
	public long setDate(Calendar cal)
    {
		Log.d(TAG, "setDate(calendar) to " + cal.getTimeInMillis() + " ms");
		
    	// Adds the zone and DST offsets of cal to its instant before truncating, which
    	// setDate(long) does not do.
    	getDate().setTimeInMillis(cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
		// HOUR_OF_DAY, HOUR and AM_PM are all set to 0, so the result is midnight whichever hour
		// field Calendar resolves from.
		getDate().set(Calendar.HOUR_OF_DAY, 0);
		getDate().set(Calendar.HOUR, 0);
		getDate().set(Calendar.AM_PM, 0);
		getDate().set(Calendar.MINUTE, 0);
		getDate().set(Calendar.SECOND, 0);
		getDate().set(Calendar.MILLISECOND, 0);
	        
        readCalendarEvents();
        // columnWidth is refreshed here as well as in onDraw, so code that reads it before the
        // next draw sees the current width.
        columnWidth = mColumnWidth * density;
        mRedraw = true;

        Log.d(TAG, "setDate(calendar) finished");
        
        return getDate().getTimeInMillis();
    }
  
    @Override
	public long setDate(long msec)
    {
    	// Takes msec as given, with no offset correction, and truncates it to midnight in the
    	// calendar's own zone.
    	getDate().setTimeInMillis(msec);
		getDate().set(Calendar.HOUR_OF_DAY, 0);
		getDate().set(Calendar.HOUR, 0);
		getDate().set(Calendar.AM_PM, 0);
		getDate().set(Calendar.MINUTE, 0);
		getDate().set(Calendar.SECOND, 0);
		getDate().set(Calendar.MILLISECOND, 0);

        readCalendarEvents();
        mRedraw = true;
        return getDate().getTimeInMillis();
    }

	/**
     * read the calendar events and tasks specific for this view (i.e. for the current year). 
     */
    @Override
	protected void readCalendarEvents() 
    {
		Log.d(TAG, "YearColumnView: readCalendarEvents");
		
		// Works on a clone so the shown date stays untouched; origDate keeps its instant for
		// restoring the selection.
		Calendar cal = (Calendar) getDate().clone();
		long origDate = cal.getTimeInMillis();
		cal.set(Calendar.DATE, 1);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		// The range runs from the first of January of the shown year up to, but excluding, the
		// first of the shown month in the next year: columns that start at the current month
		// go on past December.
		long startDate = cal.getTimeInMillis();
		cal.add(Calendar.YEAR, 1);
		cal.set(Calendar.MONTH, getDate().get(Calendar.MONTH));
		long endDate = cal.getTimeInMillis();
		
		// The selected date is set to each bound before loading and restored to origDate
		// afterwards, so the call leaves the selection unchanged.
		CalendarView.setSelectedDate(startDate);
		CalendarView.setSelectedDate(endDate);
		readCalendarEvents(startDate, endDate);
		CalendarView.setSelectedDate(origDate);
		
		Log.d(TAG, "YearColumnView: readCalendarEvents finished");
    }
    
    @Override
	public void invalidate() 
    {
    	// super runs first, so the view is always redrawn; the size work below runs only when
    	// mRedraw is set and the view is attached.
    	super.invalidate();
    	
		Log.d(TAG, "invalidate");

		if (mRedraw && getParent() != null)
		{
			// Cleared before the work; the height-0 branch sets it again, so the next invalidate
			// runs this block once more with the new height.
			mRedraw = false;

			if ( mExpandCells )
			{
				// calcRowsNeeded() returns 0 when no day has a titled event. In that case one row
				// per day is kept, so the row height never becomes 0.
				mMaxRows = Math.max(calcRowsNeeded(), 1);
				mFontSize = (int) mDefaultFontSize;
				// For example 3 titles at font 12 and density 2 give 3 * 12 * 1.2 * 2 = 86.4
				// pixels per row and a view 2678 pixels high.
				mRowHeight = mMaxRows * mFontSize * 1.2f * density;
				mViewHeight = (int) (mRowHeight * 31); // 31 rows for each day in a month
				mViewWidth = (int) (mColumnWidth * mNumColumns * density);
			    setMeasuredDimension(mViewWidth, mViewHeight);
			    requestLayout();
			}
			
			// mViewHeight is 0 before the first measure and after the expand preference changes;
			// the sixth ancestor's height less the title is then used.
			if ( mViewHeight == 0 )
			{
		    	mViewHeight = Math.max(((View) getParent().getParent().getParent().getParent().getParent().getParent()).getHeight()
		    			   - (int) YearColumnTitleView.mTitleHeight, 0);
		    	measure(mViewWidth, mViewHeight);
		    	mRedraw = true;
		    	// Resets the vertical scale baseline so the next pinch is compared against 1.0.
		    	mLastScaleFactorY = 1.0f;
			}
		}
    }

	public void setExpandCells(boolean expand)
	{
		mExpandCells = expand;
		// Placeholder until invalidate or onDraw recomputes the row count.
		mMaxRows = 1;
	}
	
    @Override
    public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
    {
    	super.onSharedPreferenceChanged(paramSharedPreferences, paramString);
        
        // Zeroing the height makes the next invalidate take it from the ancestor; in expand mode
        // it is then replaced by the 31-row height.
        if ( paramString.compareTo("yearColumnsView_expandCells") == 0 )
        {
        	mExpandCells = sharedPrefs.getBoolean("yearColumnsView_expandCells", false);
        	mViewHeight = 0;
        	mRedraw = true;
        	invalidate();
        }
        
        if ( paramString.compareTo("yearColumnsView_orthogonalScrolling") == 0 )
        {
        	mOrthogonalScrolling = sharedPrefs.getBoolean("yearColumnsView_orthogonalScrolling", false);
        }
    }

	@Override
	protected void markSelectedDay() 
	{
		super.markSelectedDay();
		// The overlay follows mMarkSelectedDay as set by super.
		if ( mSelectionView != null )
		{
			if ( mMarkSelectedDay ) 
			{
				mSelectionView.setVisibility(View.VISIBLE);
			} 
			else 
			{
				mSelectionView.setVisibility(View.INVISIBLE);
			}
		}
	}
    
    @Override
    public void setOrientation(int newOrientation) 
    {
		Log.d(TAG, "setOrientation called");

    	mRedraw = true;
    	// topBar is the display width minus the sixth ancestor's height; h is the fourth
    	// ancestor's width less the title and that amount, and becomes the vertical ScrollView's
    	// height.
    	int topBar = getResources().getDisplayMetrics().widthPixels - ((View) getParent().getParent().getParent().getParent().getParent().getParent()).getHeight(); 
    	int h = ((View) getParent().getParent().getParent().getParent()).getWidth() - (int) YearColumnTitleView.mTitleHeight - topBar;
    	Log.d(TAG, "h="+h+"  topBar="+topBar);
    	mViewHeight = h;
    	mViewWidth = ((View) getParent().getParent()).getWidth();
    	mLastScaleFactorY = 1.0f;
    	ScrollView sv = ((ScrollView) ((View) getParent().getParent())); 
    	sv.setLayoutParams(new LinearLayout.LayoutParams(mViewWidth, h));

    	mRedraw = true;
    	// The view's own height is then taken again from 31 rows of the current row height, so
    	// only the ScrollView keeps h.
    	mViewHeight = (int) (mRowHeight * 31);
    	this.setMeasuredDimension(mViewWidth, mViewHeight); 
    	requestLayout();
    	invalidate();

    	// Cell positions change with the new size, so the overlay is hidden.
    	if ( mSelectionView != null )
		{
			mSelectionView.setVisibility(View.INVISIBLE);
		}
	}
    
	/**
	 * Draws the months of the year as columns (one column = one month) with one row per day,
	 * including the cell backgrounds, the grid lines and the events.
	 */
    @Override
	protected void onDraw(Canvas canvas)
    {
		Log.d(TAG, "onDraw() entered");

		System.gc();
		
		// A widget always shows the current date; the interactive view shows the stored date.
		mTmpCal = mWidgetMode ? Calendar.getInstance() : (Calendar) getDate().clone();
		
		mTmpCal.set(Calendar.HOUR_OF_DAY, 0);
		mTmpCal.set(Calendar.HOUR, 0);
		mTmpCal.set(Calendar.AM_PM, 0);
		mTmpCal.set(Calendar.MINUTE, 0);
		mTmpCal.set(Calendar.SECOND, 0);
		mTmpCal.set(Calendar.MILLISECOND, 0);
		
		int actYear = mTmpCal.get(Calendar.YEAR);
		int actMonth = mTmpCal.get(Calendar.MONTH);
		int actDay = mTmpCal.get(Calendar.DAY_OF_MONTH);
		// With 12 columns the grid starts in January; with fewer widget columns it starts at the
		// current month and runs on into the next year.
		int startMonth = (mNumColumns == 12) ? 0 : actMonth;
		int startDay = 1;  // Calendar.DAY_OF_MONTH of first day
		int maxDays = 31;

		if ( !mExpandCells )
		{
			// Without expansion 31 rows fill the height; 1550 pixels gives 50.1 per row, font
			// min(14, 18.5) = 14 and, at density 2, 50.1 / 33.6 = 1 title per cell.
			mRowHeight = (getHeight() / 31.0f) + 0.10f;
			mFontSize = (int) Math.min((mWidgetMode ? mWidgetFontsize : mDefaultFontSize), mRowHeight * 0.37f);
			mMaxRows = (int) (mRowHeight / (mFontSize * 1.2f * density));
		}
		else
		{
		    if ( mWidgetMode )  // follow the highlighted day
		    {
				// calcRowsNeeded returns 0 when no day has a titled event, so at least one row is
				// kept.
				mMaxRows = Math.max(calcRowsNeeded(), 1);
				mFontSize = mWidgetFontsize;
				mRowHeight = mMaxRows * mFontSize * 1.2f * density;
				// r is how many such rows fit, and the row height is then stretched so r rows fill
				// the widget; rows of 38.4 pixels in 600 give r = 15 and 600 / 15.1 = 39.7 pixels
				// each.
				int r = (int) (getHeight() / mRowHeight);
				mRowHeight = getHeight() / (r + 0.10f);
				// The current month's length limits how late the widget may start.
				maxDays = mTmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
				if ( r < maxDays )
				{
					// Only when fewer rows fit than the month has days, the widget starts one day
					// before today. It never starts later than the day that keeps the month's last
					// day on screen. Example: r = 10, maxDays = 30, actDay = 25 gives min(24, 21)
					// = 21. When actDay is 1 the view starts at day 1.
					startDay = Math.min(actDay - (actDay == 1 ? 0 : 1), maxDays - r + 1);
				}
		    }
		}

		// Left padding of the day number, and the baseline of the first text line, which is one
		// extra unit lower outside widgets.
		mXOffset = 5.0f * density;
        mYOffset = (1 + (mWidgetMode ? 0:1) + mFontSize) * density; 
        columnWidth = mColumnWidth * density;
        mBorderWidth = mWidgetMode ? 1.0f : 2.0f; 
		
		// One-element arrays let drawEvent update the per-cell flag and counter that onDraw owns.
		boolean [] backgroundDrawn = new boolean[1];
		
        if ( !mWidgetMode )
        {
        	// draw vertical and horizontal grid lines (in a color slightly lighter than the general background)
        	paint.setAntiAlias(false);
			paint.setColor(Color.rgb(224, 224, 224)); 
			paint.setStrokeWidth(mBorderWidth * density);
			// Vertical lines run at every column edge, both outer edges included, and horizontal
			// lines at each row top; cells are inset by half a border, so these lines stay
			// visible.
			for (int i = 0; i <= mNumColumns; i++)
			{
				canvas.drawLine(i * columnWidth, 0, i * columnWidth, getHeight(), paint);
			}
			for (int i = 0; i < maxDays; i++) 
			{
				canvas.drawLine(0, i * mRowHeight, getWidth(), i * mRowHeight, paint);
			}
        }
      
        Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
          
		// read abbreviated weekday names from locales
		DateFormatSymbols symbols = mDateFormatEE.getDateFormatSymbols();
		// getShortWeekdays is indexed by the Calendar constants SUNDAY to SATURDAY, so dayOfWeek
		// can index it directly.
		String[] strWeekdays = symbols.getShortWeekdays();
		int [] stickerCount = new int[1];

		// draw days
		for (int month = startMonth; month < mNumColumns + startMonth; month++) 
		{
			paint.setTypeface(tfBold);
	        paint.setTextSize(mFontSize * density);
			
			// month counts on past December (12 is January of the next year) from the shown year
			mTmpCal.set(Calendar.YEAR, actYear);
			// A month past 11 rolls into the next year because the calendar is lenient; 12 becomes
			// January of actYear + 1.
			mTmpCal.set(Calendar.MONTH, month);
			mTmpCal.set(Calendar.DAY_OF_MONTH, startDay);
			// Actual length of this month; rows after it get a blank cell.
			maxDays = mTmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int dayOfWeek = mTmpCal.get(Calendar.DAY_OF_WEEK);

			// Every column has 31 rows whatever the month length, so the rows line up across
			// months.
			for (int day = startDay; day <= 31; day++) 
			{
				// The sticker count is per cell, so each cell places its stickers from its own
				// right edge.
				stickerCount[0] = 0;
				
				if ( day > maxDays )
				{
					if ( mHoloWidgetDesign > 0 )
					{
					}
					// Blank cells take the same alternating weekday colour as the rest of their
					// month, with no text.
					int colorRect = (month % 2 == 0) ? ColorProfile.mColorProfile.colorWeekday1 :
													   ColorProfile.mColorProfile.colorWeekday2;
					
					paint.setAntiAlias(false);
					paint.setColor(colorRect);
					
					if ( mHoloWidgetDesign > 0 )
					{
						paint.setAlpha(32);  // 12.5 % opacity
					}
					else
					{
						paint.setAlpha(255);
					}
					
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect((month - startMonth) * columnWidth + mBorderWidth * density / 2,
									(day - startDay) * mRowHeight + mBorderWidth * density / 2,
									(((month - startMonth) + 1) * columnWidth) - mBorderWidth * density / 2,
									((day - startDay) + 1) * mRowHeight - mBorderWidth * density / 2,
									paint);
				}
				else
				{
					// Sunday = 1, Monday = 2, .... Saturday = 7
					int colorRect, colorText;
					switch (dayOfWeek) 
					{
						case Calendar.SUNDAY:
							colorRect = ColorProfile.mColorProfile.getColorSunday();
							colorText = ColorProfile.mColorProfile.textColorSunday;
							break;
							
						case Calendar.SATURDAY:
							colorRect = ColorProfile.mColorProfile.getColorSaturday();
							colorText = mHoloWidgetDesign > 0 ?  Color.GRAY : Color.DKGRAY ;
							break;
							
						default:
							colorText = mHoloWidgetDesign > 0 ? Color.GRAY : Color.DKGRAY; 
							colorRect = (month % 2 == 0) ? ColorProfile.mColorProfile.colorWeekday1 :
														   ColorProfile.mColorProfile.colorWeekday2;
							break;
					}
					
					// compareTo is 0 only for the same instant in milliseconds, so a cell is
					// marked as today only when mToday holds the same midnight as mTmpCal.
					if ( mTmpCal.compareTo(mToday) == 0 )
					{
						colorRect = ColorProfile.mColorProfile.getColorToday();
					}

					paint.setAntiAlias(false);
					paint.setColor(colorRect);
					
					if ( mHoloWidgetDesign > 0 )
					{
						if ( mTmpCal.compareTo(mToday) == 0 )
						{
							// Holo design above 1 draws today at 32 and other days fully
							// transparent; design 1 uses 80 and 32.
							paint.setAlpha(mHoloWidgetDesign > 1 ? 32 : 80);
						}
						else
						{
							paint.setAlpha(mHoloWidgetDesign > 1 ? 0 : 32);
						}
					}
					else
					{
						paint.setAlpha(255);
					}
	
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect((month - startMonth) * columnWidth + mBorderWidth * density / 2,
									(day - startDay) * mRowHeight + mBorderWidth * density / 2,
									((month - startMonth) + 1) * columnWidth - mBorderWidth * density / 2,
									((day - startDay) + 1) * mRowHeight - mBorderWidth * density / 2,
									paint);
		          	
		          	// on the first day of the week show the week number
			        int weekStart = mWidgetMode ? mWeekStartWidget : mWeekStart;  // weekStart: SUNDAY = 0
				    // weekStart counts from Sunday = 0, so adding 1 matches Calendar.DAY_OF_WEEK;
				    // every column shows the week number on that weekday.
				    if ( mTmpCal.get(Calendar.DAY_OF_WEEK) == weekStart + 1 )
			        {
			          	// The week number is at most twice the body font, but never taller than
			          	// the row less its border and 4 pixels.
			          	int fontsize = (int) Math.min(mRowHeight - mBorderWidth - 4.0f, mFontSize * 2 * density);
			            paint.setTextSize(fontsize);
			            int colorWeek = mHoloWidgetDesign > 0 ? Color.GRAY : Color.rgb(191, 191, 191);
			            paint.setColor(colorWeek);
			            paint.setTextAlign(Paint.Align.RIGHT);
			          	float weekNumberX = (month - startMonth + 1) * columnWidth - 8.0f * density;
			          	// The baseline is the cell bottom less half the border, raised by half the
			          	// space left above the text, which centres the number vertically.
			          	float weekNumberY = 0.0f + (day - startDay + 1) * mRowHeight - (mBorderWidth + 2.0f) * density / 2 - (mRowHeight - fontsize) / 2;
			            canvas.drawText(String.valueOf(mTmpCal.get(Calendar.WEEK_OF_YEAR)), weekNumberX, weekNumberY, paint);
			            paint.setTextSize(mFontSize * density);
			        }
				    
				    int [] row = new int[1];
				    // The starting, spanning and ending event groups below all share one row
				    // counter for this cell.
				    if ( !mScaling )
				    {
				    	// draw events that start on this day
					    backgroundDrawn[0] = false;
						Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(mTmpCal);
						row[0] = 0;
						try
						{
							Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
							while (iter.hasNext()) 
							{
								ArrayList<CalendarEvent> eventList = iter.next();
								Iterator<CalendarEvent> iter2 = eventList.iterator();
								while (iter2.hasNext()) 
								{
									CalendarEvent calEvent = iter2.next();
									// skip multi-day or finished tasks, filtered events and, if requested, tasks of provider 3
									if ( (calEvent.isTask && (calEvent.getDurationInDays() != 1 || calEvent.taskIsFinished()) ) 
											|| isFiltered(calEvent) 
											|| mShowOpenTasksOnlyInTasksView && calEvent.isTask && calEvent.taskProvider == CalendarEvent.TASK_PROVIDER_OPENTASKS )
									{
										continue;
									}
							        
							        // The row index passed is 1-based within the visible rows, so
							        // the widget's later startDay still maps to the top row.
							        drawEvent(calEvent, row, mMaxRows, month, day - startDay + 1, startMonth, mTmpCal, canvas, backgroundDrawn, stickerCount);
								}
							}
						}
						catch (ConcurrentModificationException e)
						{
							Log.e(TAG, "concurrent modication in monthView");
						}
		
					    // draw events that take place on this day
					    Collection<ArrayList<CalendarEvent>> betweenEventsForDay = mCalendarService.getBetweenEventsForDay(mTmpCal);
						try
						{
							Iterator<ArrayList<CalendarEvent>> iter = betweenEventsForDay.iterator();
							while (iter.hasNext()) 
							{
								ArrayList<CalendarEvent> eventList = iter.next();
								Iterator<CalendarEvent> iter2 = eventList.iterator();
								while (iter2.hasNext()) 
								{
									CalendarEvent calEvent = iter2.next();
									// Tasks appear only in the starting group above, never as
									// spanning events.
									if ( calEvent.isTask || isFiltered(calEvent) )
									{
										continue;
									}
							        
							        drawEvent(calEvent, row, mMaxRows, month, day - startDay + 1, startMonth, mTmpCal, canvas, backgroundDrawn, stickerCount);
								}
							}
						} 
						catch (ConcurrentModificationException e)
						{
							Log.e(TAG, "concurrent modication in monthView");
						}
						
						// run through all events which end today but started before today
						Collection<ArrayList<CalendarEvent>> endingEventsForDay = mCalendarService.getEndingEventsForDay(mTmpCal);
						try
						{
							Iterator<ArrayList<CalendarEvent>> iter = endingEventsForDay.iterator();
							while (iter.hasNext()) 
							{
								ArrayList<CalendarEvent> eventList = iter.next();
								Iterator<CalendarEvent> iter2 = eventList.iterator();
								while (iter2.hasNext()) 
								{
									CalendarEvent calEvent = iter2.next();
									// The end is shifted to local time; an end exactly at local
									// midnight leaves remainder 0 and is skipped because the event
									// takes no time on this day, while an end at 10:30 is drawn.
									long end = calEvent.getdtend() + mCalendarService.getLocalTimeZone().getOffset(calEvent.getdtend());
									if ( end % (24*3600*1000) > 0 && !calEvent.isTask && !isFiltered(calEvent) )
							        {
							        	drawEvent(calEvent, row, mMaxRows, month, day - startDay + 1, startMonth, mTmpCal, canvas, backgroundDrawn, stickerCount);
							        }
								}
							}
						}
						catch (ConcurrentModificationException e)
						{
							Log.e(TAG, "concurrent modication in monthView");
						}
						
						// drawEvent counts every titled event but draws at most mMaxRows of them;
						// 5 titles with room for 2 show "+3".
						if ( row[0] > mMaxRows )  // more entries than fitting in this day
						{
							paint.setTypeface(tfBold);
							paint.setAntiAlias(true);
			        		paint.setColor(Color.RED);
			        		paint.setTextAlign(Paint.Align.RIGHT);
			             	// The count is shifted left by one double-font width per sticker, so
			             	// it sits beside the stickers instead of over them.
			             	canvas.drawText("+" + String.valueOf(row[0] - mMaxRows), 
			             			        (month - startMonth + 1) * columnWidth - 3 - stickerCount[0] * (mFontSize*2) * density, 
			             			         mYOffset + (day - startDay) * mRowHeight, 
			             			         paint);
						}
				    }
				    
		        	paint.setTypeface(tfBold);
					paint.setAntiAlias(true);
	        		paint.setColor(colorText);
	        		paint.setTextAlign(Paint.Align.RIGHT);
	             	// The day number is right-aligned so one- and two-digit days end at the same
	             	// x, and the weekday name starts 1.4 font widths in.
	             	canvas.drawText(String.valueOf(day), 
	             			        mXOffset + mFontSize * density + (month - startMonth) * columnWidth, 
	             			        mYOffset + (day - startDay) * mRowHeight, 
	             			        paint);
		        	paint.setTypeface(mTfNormal);
					paint.setAntiAlias(true);
	        		paint.setColor(colorText);
	        		paint.setTextAlign(Paint.Align.LEFT);
					String text = strWeekdays[dayOfWeek];
	             	canvas.drawText(text,
	             			         mXOffset + 1.4f * mFontSize * density + (month - startMonth) * columnWidth, 
	             			         mYOffset + (day - startDay) * mRowHeight, 
	             			         paint);

		            float [] measuredWidth = new float[1];
		            // breakText with the whole column as its limit only measures the weekday name;
		            // its width places the month abbreviation below.
		            paint.breakText(text, true, columnWidth, measuredWidth);

		            // if there is space enough, then write month
		            paint.setTextAlign(Paint.Align.RIGHT);
			        // The month abbreviation is drawn one line lower, ending where the weekday
			        // name ends, only on the week-start day and only when a cell holds more than
			        // one line.
			        if ( mMaxRows > 1 && dayOfWeek == weekStart + 1 )
			        {
						paint.setAntiAlias(true);

				      	if ( row[0] <= 1 ) 
				      	{
				      		canvas.drawText(mDateFormatMMM.format(mTmpCal.getTime()),
				             			         mXOffset + 1.4f * mFontSize * density + (month - startMonth) * columnWidth + measuredWidth[0],
				             			         mYOffset + (day - startDay) * mRowHeight + (mFontSize + 2) * density, 
				             			         paint);
				      	}
				      	else
				      	{
				      		canvas.drawText(mDateFormatMMM.format(mTmpCal.getTime()),
			             			         mXOffset + 1.4f * mFontSize * density + (month - startMonth) * columnWidth + measuredWidth[0],
			             			         mYOffset + (day - startDay) * mRowHeight + (mFontSize + 2) * density, 
			             			         paint);
				      	}
			        }
					paint.setTextAlign(Paint.Align.LEFT);
					// Only real days advance the calendar and the weekday, which wraps from
					// Saturday (7) to Sunday (1).
					mTmpCal.add(Calendar.DAY_OF_MONTH, 1);
					dayOfWeek++;
					if (dayOfWeek > Calendar.SATURDAY)
					{
						dayOfWeek = Calendar.SUNDAY;
					}
				}
			}
		}

		// The title shows the year of the stored date, but not for widgets or during a pinch.
		if ( !mWidgetMode && !mScaling )
		{
			((PersonalCalendarMain) context).setTitleText( mDateFormatY.format(getDate().getTime()) );
		}
		
		// Clearing the flag here lets the next overscroll page again.
		mRedraw = false;
	}
    
    public void drawEvent(CalendarEvent calEvent, int [] row, int maxRows, int month, int day, int startMonth, Calendar tmpCal, Canvas canvas, boolean [] backgroundDrawn, int [] stickerCount)
    {
    	// Cancelled or declined events, and free events when those are hidden, are dropped before
    	// any drawing or counting.
    	if ( (!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined())) 
	          || (mHideFreeEvents && calEvent.getAvailability() == CalendarContract.EventsEntity.AVAILABILITY_FREE) ) return;
	        
        if ( calEvent.isVisible(mIgnoreImportedContacts,
        		    			mHideFreeEvents,
        		    			mShowCancelledEvents,
        		    			mWidgetMode,
        		    			mCalendarService) )		// is event visible at all?
        {
	        // Events that fail isVisible draw no background or title and are not counted, but the
	        // sticker or photo part at the end still runs.
	        int color = calEvent.getDrawingColor(mCalendarService);
	        boolean bgColor = false;
	        // Only the first event with a background colour tints the cell; backgroundDrawn blocks
	        // later ones.
	        if ( calEvent.drawColorAsBackground(mCalendarService) && !backgroundDrawn[0] )  // fill the cell with the event's color
	        {
        		paint.setColor(calEvent.getDrawingColor(mCalendarService));
        		// Alpha 48 of 255 keeps the tint light, so the day labels stay readable.
        		paint.setAlpha(48);
				float columnStart = (month - startMonth) * columnWidth  + mBorderWidth * density / 2;
				float left = columnStart;
				// day is the 1-based visible row passed by onDraw, so row 1 starts at y = 0.
				float rowStart = (day - 1) * mRowHeight + mBorderWidth * density / 2;
				float top = rowStart;
				float right = ((month - startMonth) + 1) * columnWidth - mBorderWidth * density / 2;
				float bottom = day * mRowHeight - mBorderWidth * density / 2;
				canvas.drawRect(left, top, right, bottom, paint);
        		paint.setAlpha(255);
        		bgColor = true;
        		backgroundDrawn[0] = true;
	        }
	        
	            
	        if ( calEvent.drawEventTitle( mCalendarService ) )
	        {
				paint.setAntiAlias(true);
				paint.setTextAlign(Paint.Align.LEFT);
				// A tinted cell in high-contrast mode gets the event's contrasting text colour; a
				// timed event with autoContrast gets the second variant; otherwise the event
				// colour is used.
				if (bgColor && highContrast) 
				{
					paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
				} 
				else if ( !calEvent.allDay && autoContrast )
				{
					paint.setColor(calEvent.getVisibleTextColor2(mCalendarService));
				} 
				else 
				{
					paint.setColor(color);
				}
				
				if ( mWidgetMode && mHoloWidgetDesign > 0 && mLighten )
				{
					paint.setColor(ColorProfile.lighten(paint.getColor()));
				}

				// Tasks and free events are set in italics to tell them apart from busy
				// appointments.
				if (calEvent.isTask || calEvent.getAvailability() == CalendarContract.EventsEntity.AVAILABILITY_FREE) 
				{
					paint.setTypeface(mTfItalic);
				} 
				else 
				{
					paint.setTypeface(mTfNormal);
				}
				
				paint.setTextSize(mFontSize * density);
				
				float [] measuredWidth = new float[1];

				// width left for the event text in this cell
				float eventWidth = columnWidth - (mXOffset + ((2.5f * (mFontSize + 3) + 7)) * density);
				String hour = "";
				// Timed non-task events get an HH:MM prefix; for the rest the text begins with a
				// single space.
				if (!calEvent.allDay && !calEvent.isTask) 
				{
					hour = mDateFormatHHMM.format(calEvent.getDateStart().getTime());
				}
				
				String text = hour + " " + calEvent.getTitle();
				// breakText returns how many characters fit, so substring cuts the title at the
				// cell edge.
				int numChars = paint.breakText(text, true, eventWidth - 4 * density, measuredWidth);
				// Titles beyond maxRows are not drawn but still counted, and onDraw uses the count
				// for the "+n" marker.
				if (row[0] < maxRows) 
				{
					canvas.drawText(text.substring(0, numChars), 
							mXOffset + 2.5f * (1.4f * mFontSize) * density + (month - startMonth) * columnWidth, 
							mYOffset + (day - 1) * mRowHeight + row[0] * (mFontSize + 2) * density, 
							paint);
				}

				row[0]++;
	        }
        }
        if ( mShowContactPhoto && (calEvent.isContactEvent() || calEvent.mContact > 0))
        {
		    Bitmap bmSticker = mCalendarService.getContactPhoto(calEvent);
		    if (bmSticker != null) 
		    {
		    	// The contact photo fills a square as wide as the row height against the cell's
		    	// right edge.
		    	float left = ((month - startMonth + 1) * columnWidth - mBorderWidth * density / 2) - mRowHeight;
		    	float top = (day - 1) * mRowHeight + mBorderWidth * density / 2;
		   		float right =  ((month - startMonth + 1) * columnWidth - mBorderWidth * density / 2);
		   		float bottom = day * mRowHeight - mBorderWidth * density / 2;
		 	    RectF dst = new RectF(left, top, right, bottom);
		 	    canvas.drawBitmap(bmSticker, null, dst, paint);
		    }
	    } 
        else if ( !calEvent.calendarRef.isFiltered() )
        {
		    Bitmap bmSticker = calEvent.getSticker( mCalendarService );
		    float stickerSize = mFontSize*2;
		    // Sticker size is twice the font, capped so it stays 4 pixels shorter than the row.
		    if ( stickerSize > mRowHeight - 4.0f )  stickerSize = mRowHeight - 4.0f;
		    // Caps the count per cell; a size of 24 at density 2 needs 204 pixels per sticker, so
		    // a 400-pixel column takes one (204 < 400) but not two (408).
		    if (bmSticker != null && 4.25f * density * stickerSize * (stickerCount[0] + 1) < columnWidth) 
		    {
		    	float x = (month - startMonth + 1) * columnWidth - mBorderWidth * density / 2;
		    	// The pre-increment numbers this sticker, so sticker n covers the n-th slot from
		    	// the right edge and the next one moves further left.
		    	float left = x - density * stickerSize * ++stickerCount[0];
		    	float top = day * mRowHeight + mBorderWidth * density / 2 - density * stickerSize;
		   		float right = x - density * stickerSize * (stickerCount[0] - 1);
		   		float bottom = day * mRowHeight - mBorderWidth * density / 2;
		 	    RectF dst = new RectF(left, top, right, bottom);
		 	    canvas.drawBitmap(bmSticker, null, dst, paint);
		    }
        }
    }
    
    private int calcRowsNeeded()
    {
    	// Largest number of titled events on any single day of the shown columns; 0 when none has
    	// a title.
    	int maxRows = 0;
    	
    	Calendar tmpCal = (Calendar) getDate().clone();
    	tmpCal.set(Calendar.HOUR_OF_DAY, 0);
    	tmpCal.set(Calendar.HOUR, 0);
    	tmpCal.set(Calendar.AM_PM, 0);
    	tmpCal.set(Calendar.MINUTE, 0);
    	tmpCal.set(Calendar.SECOND, 0);
    	tmpCal.set(Calendar.MILLISECOND, 0);
    	
    	int actMonth = tmpCal.get(Calendar.MONTH);
    	int actYear = tmpCal.get(Calendar.YEAR);
    	int startMonth = (mNumColumns == 12) ? 0 : actMonth;
		int maxDays = 31;
		
		for (int month = startMonth; month < mNumColumns + startMonth; month++) 
		{
			tmpCal.set(Calendar.YEAR, actYear);
			tmpCal.set(Calendar.MONTH, month);
			tmpCal.set(Calendar.DAY_OF_MONTH, 1);
			maxDays = tmpCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			int dayOfWeek = tmpCal.get(Calendar.DAY_OF_WEEK);
			// Counts from day 1 of every month, even when the widget starts drawing later.
			for (int day = 1; day <= maxDays; day++)
			{
				int row = 0;
				
		    	// count events that start on this day
				Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(tmpCal);
				try
				{
					Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
					while (iter.hasNext()) 
					{
						ArrayList<CalendarEvent> eventList = iter.next();
						Iterator<CalendarEvent> iter2 = eventList.iterator();
						while (iter2.hasNext()) 
						{
							CalendarEvent calEvent = iter2.next();
							// Same groups as onDraw, but with no filter, visibility or
							// midnight-end test, so the result can be higher than the rows onDraw
							// actually fills.
							if ( (calEvent.isTask && (calEvent.getDurationInDays() != 1 || calEvent.taskIsFinished()) ) 
									|| !calEvent.drawEventTitle( mCalendarService )  )
							{
								continue;
							}
					        
							++row;
						}
					}
				}
				catch (ConcurrentModificationException e)
				{
					Log.e(TAG, "concurrent modication in yearColumnView");
				}
	
			    // count events that take place on this day
			    Collection<ArrayList<CalendarEvent>> betweenEventsForDay = mCalendarService.getBetweenEventsForDay(tmpCal);
				try
				{
					Iterator<ArrayList<CalendarEvent>> iter = betweenEventsForDay.iterator();
					while (iter.hasNext()) 
					{
						ArrayList<CalendarEvent> eventList = iter.next();
						Iterator<CalendarEvent> iter2 = eventList.iterator();
						while (iter2.hasNext()) 
						{
							CalendarEvent calEvent = iter2.next();
							if ( calEvent.isTask || !calEvent.drawEventTitle( mCalendarService )  )
							{
								continue;
							}
					        
							++row;
						}
					}
				} 
				catch (ConcurrentModificationException e)
				{
					Log.e(TAG, "concurrent modication in yearColumnView");
				}
				
				// count events which end today but started before today
				Collection<ArrayList<CalendarEvent>> endingEventsForDay = mCalendarService.getEndingEventsForDay(tmpCal);
				try
				{
					Iterator<ArrayList<CalendarEvent>> iter = endingEventsForDay.iterator();
					while (iter.hasNext()) 
					{
						ArrayList<CalendarEvent> eventList = iter.next();
						Iterator<CalendarEvent> iter2 = eventList.iterator();
						while (iter2.hasNext()) 
						{
							CalendarEvent calEvent = iter2.next();
							if ( calEvent.isTask || !calEvent.drawEventTitle( mCalendarService )  )
							{
								continue;
							}
						
							++row;
						}
					}
				}
				catch (ConcurrentModificationException e)
				{
					Log.e(TAG, "concurrent modication in yearColumnView");
				}
				
				if ( row > maxRows )
				{
					maxRows = row;
				}
				
				tmpCal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		
		Log.d(TAG, "maxRows set to " + maxRows);
		return maxRows;
    }
    
    /**
     * called from a ScaleGestureListener (during pinch- and zoom) to allow scaling of the YearColumnView
     * @param scaleFactorX   The horizontal factor by which we scale
     * @param scaleFactorY   The vertical factor by which we scale
     */
    public boolean onScaleChanged(float scaleFactorX, float scaleFactorY)
    {
        Log.d(TAG, "onScaleChanged() entered");
        
        // The threshold scales with density, so small finger jitter does not trigger a re-layout.
        final float threshold = 0.05f * getResources().getDisplayMetrics().density; 
        boolean updateView = false;
        
	    if ( Math.abs( scaleFactorX - mLastScaleFactorX ) > threshold ) 
	    {
	        // Columns never get narrower than 200 units; a factor of 1.5 gives 300, which is 7200
	        // pixels for 12 columns at density 2.
	        mColumnWidth = (int) Math.max(200.0f * scaleFactorX, 200f );
	        mViewWidth = (int) (mColumnWidth * mNumColumns * density);
	        mLastScaleFactorX = scaleFactorX;

        	updateView = true;
	    }
    	
    	if ( Math.abs( scaleFactorY - mLastScaleFactorY ) > threshold ) 
    	{
	        int h = getResources().getDisplayMetrics().heightPixels;
	        // The height follows the screen height times the factor but never drops below the
	        // height of the enclosing vertical ScrollView.
	        mViewHeight = Math.max((int) (h * scaleFactorY), ((View) getParent().getParent()).getHeight());
        	mLastScaleFactorY = scaleFactorY;
	        
        	updateView = true;
    	}
    		
        if ( updateView )
        {
	        // After re-measuring, the title view found by tag under the fourth ancestor gets the
	        // same column width, so month headers stay aligned with the columns.
	        measure(mViewWidth, mViewHeight);
			((YearColumnTitleView) ((View) getParent().getParent().getParent().getParent()).findViewWithTag("YCTView")).setColumnWidth(mColumnWidth);
			mRedraw = true;
			
			if ( mSelectionView != null )
			{
				mSelectionView.setVisibility(View.INVISIBLE);
			}
        }

        // Always reports the scale event as handled.
        return true;
    }

    /**
     * Scrolls horizontally by month and vertically by day to date specifed
     * @param cal  The date to scroll to
     */
	public void scrollToDate(final Calendar cal)
    {
    	// Both scrolls are posted, so they run after any pending layout of the scroll views.
    	final HorizontalScrollView scrollViewX = (HorizontalScrollView) getParent().getParent().getParent().getParent();

		// scroll horizontally
    	scrollViewX.post(new Runnable() 
    	{
		     public void run() 
		     {
				int month = cal.get(Calendar.MONTH);
				// Column offset is the month index times the column width, which matches the grid
				// when column 0 is January.
				scrollViewX.scrollTo((int) (mColumnWidth * month * density), 0);
		     }
    	});

		// scroll vertically
		final ScrollView scrollViewY = (ScrollView) ((View) getParent()).getParent();
		
    	scrollViewY.post(new Runnable() 
    	{
		     public void run() 
		     {
					int day = cal.get(Calendar.DAY_OF_MONTH);
					// Row offset is days before the target day times the row height.
					scrollViewY.scrollTo(0, (int) ((day-1) * mRowHeight));
		     }
   		});
    }
    
	@Override
	public void performSingleTap()
	{
		Calendar cal = getSelectedDate();
		if ( cal != null )
		{
			long time = cal.getTimeInMillis();
			
			// Without day preselection a single tap opens the day at once; with it, a second tap
			// on the same day (same millisecond value) opens it.
			if ( !mPreSelectDay )
			{
				performDoubleTap();
			}
			else if ( mUseSingleTap && time == mLastRectTime )
			{
				performDoubleTap();
			}
			
			// Remembered so the next tap can be compared against this one.
			mLastRectTime = time;
		}
	}
	
    /** 
     * override the onTouch event to add scrolling and zooming
     */
    @Override
    public void performTouchEvent(MotionEvent event)
    {
    	super.performTouchEvent(event);
    	
		// The scroll views are looked up again on every event from the fixed parent chain and the
		// "vScroll" tag.
		hScroll = ((HorizontalScrollView) ((View)
						((View) ((View) getParent()).getParent()).getParent()).getParent());

    	vScroll = (ScrollView) hScroll.findViewWithTag("vScroll");
    	
    	// A two-finger event goes only to the scale detector and skips all scrolling below.
    	if ( event.getPointerCount() == 2 ) 				//handle multi-touch events
    	{
    		mScaleDetector.onTouchEvent(event);
    	}
    	else												// handle single touch events
    	{
    		
			// Any exception from the gesture detector is swallowed, so the scrolling below still
			// runs.
			try
			{
		    	gestureDetector.onTouchEvent(event);
			}
			catch (Exception e) { }
    		switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
				{
					mx = event.getX();
					my = event.getY();
					mxStart = event.getX();
					myStart = event.getY();
					
					// The column is found from the scrolled x position; this index counts months
					// from January.
					int month = ((int) ((event.getX() + hScroll.getScrollX())/ (mColumnWidth * density)));

			    	int [] location = new int[2];
			    	
			    	hScroll.getLocationOnScreen(location);
			    	
					// The row is found from the scrolled y less the horizontal scroller's screen
					// top and the title height, plus 1 for 1-based days.
					int day = 1 + (int) ((event.getY() + vScroll.getScrollY() - location[1] - YearColumnTitleView.mTitleHeight) / mRowHeight);
					
					mTmpCal = (Calendar) getDate().clone();
					mTmpCal.set(Calendar.MONTH, month);
					// Days past the month end are clamped; a touch on row 31 in a 30-day column
					// selects day 30.
					mTmpCal.set(Calendar.DAY_OF_MONTH, Math.min(day, mTmpCal.getActualMaximum(Calendar.DAY_OF_MONTH)));
					setSelectedDate(mTmpCal.getTimeInMillis());
					if ( tracker != null )
					{
						tracker.recycle();
					}
					// Any earlier tracker is recycled first, so only one is in use at a time.
					tracker = VelocityTracker.obtain();
					break;
				}
					
				case MotionEvent.ACTION_UP:
				{
					float curX = event.getX();
					float curY = event.getY();
					if ( mOrthogonalScrolling )
					{
					    // The dominant axis is judged from the whole drag since touch-down, not
					    // from the last step.
					    if ( Math.abs(mxStart - curX) > Math.abs(myStart - curY) )		// scroll horizontally
					    {
							hScroll.scrollBy((int) (mx - curX), (int) (my - curY));
						}
					    else															// scroll vertically
					    {
					    	vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
					    }
					}
					else
					{
				    	hScroll.scrollBy((int) (mx - curX), (int) (my - curY));	
				    	vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
					}
					
					if ( tracker != null ) 
					{
						// Velocities are computed in pixels per second.
						tracker.computeCurrentVelocity(1000);
												
						if ( mOrthogonalScrolling )
						{
						    if ( Math.abs(mxStart - curX) > Math.abs(myStart - curY) )	// scroll horizontally
						    {
						    	// Velocity is negated because content scrolls opposite to the
						    	// finger's motion.
						    	hScroll.fling((int) - tracker.getXVelocity());
							}
						    else
						    {
						    	vScroll.fling((int) - tracker.getYVelocity());			// scroll vertically
						    }
						}
						else
						{
					    	hScroll.fling((int) - tracker.getXVelocity());
							vScroll.fling((int) - tracker.getYVelocity());
						}
						
						// A release slower than 100 pixels per second on both axes counts as a tap
						// and marks the cell.
						if (Math.abs(tracker.getXVelocity()) < 100 && Math.abs(tracker.getYVelocity()) < 100) 
						{
							Calendar cal = getSelectedDate();
							int year = mTmpCal.get(Calendar.YEAR);
							// The overlay is placed only when the selected date lies in the same
							// year as the touched calendar.
							if ((mMarkSelectedDay || mUseSingleTap) && cal != null && cal.get(Calendar.YEAR) == year ) 
							{
								paint.setAntiAlias(false);
								paint.setColor(Color.rgb(143, 207, 255));
								paint.setStyle(Paint.Style.FILL);
								paint.setAlpha(96);

								int month = cal.get(Calendar.MONTH);
								int day = cal.get(Calendar.DAY_OF_MONTH);
								
								int actMonth = mTmpCal.get(Calendar.MONTH);
								int startMonth = (mNumColumns == 12) ? 0 : actMonth;
								// Here the position does subtract startMonth, matching the drawn
								// columns.
								int xPos = (int) ((month - startMonth) * columnWidth  + mBorderWidth * density / 2);
								int yPos = (int) ((day - 1) * mRowHeight + mBorderWidth * density / 2);
								
								setTouchPosition(xPos, yPos);
							}
						}
						// An IllegalStateException from recycle is ignored; the reference is
						// cleared either way.
						try 
						{
							tracker.recycle();
							tracker = null;
						} catch (IllegalStateException e) 
						{
						}
					}
					break;
				}
					
				case MotionEvent.ACTION_MOVE:
				{
					float curX = event.getX();
					float curY = event.getY();

					if ( mOrthogonalScrolling )
					{
					    if ( Math.abs(mxStart - curX) > Math.abs(myStart - curY) )		// scroll horizontally
						{		
							hScroll.scrollBy((int) (mx - curX), (int) (my - curY));
						}
					    else															// scroll vertically
					    {
						    vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
						}
					}
					else
					{
				    	hScroll.scrollBy((int) (mx - curX), (int) (my - curY));	
						vScroll.scrollBy((int) (mx - curX), (int) (my - curY));
					}
						
					// The next move scrolls only by the change since this event.
					mx = curX;
					my = curY;
					
					if ( tracker != null )
						tracker.addMovement(event);
					
					break;
				}
			}
    	}
    }
    
    private void setTouchPosition(int xPos, int yPos)
    {
	    Log.d(TAG, "setTouchPosition() called");

    	if ( mSelectionView == null )
    	{
    		// The overlay is found once by tag in the parent and then reused.
    		mSelectionView = ((View) getParent()).findViewWithTag("SelectionView");
    	}
    	
    	// The cast needs the overlay to sit in a RelativeLayout; it is sized to one cell and
    	// offset by margins.
    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSelectionView.getLayoutParams();
    	params.height = (int) mRowHeight;
    	params.width = (int) columnWidth;
    	params.leftMargin = xPos;
    	params.topMargin = yPos;
    	mSelectionView.setLayoutParams(params);
    	mSelectionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void performDoubleTap()
	{
    	// mRedraw is set before invalidate so sizes are recalculated before super handles the
    	// double tap.
    	mRedraw = true;
    	invalidate();
		super.performDoubleTap();
	}

	/**
	 * Swipe-Detector. Handles fling, double tap and long press events.
	 */
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			// reset mClickCount so that the tap that triggered the fling is not counted as a click
			mClickCount = 0;
			// Returning false leaves the fling unconsumed; scrolling itself is handled in
			// performTouchEvent.
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) 
		{
			return super.onDoubleTap(e);
		}
		
		@Override
		public void onLongPress(MotionEvent e) 
		{
			// A long press is passed on as a long-click event of the view.
			YearColumnView.this.performLongClickEvent();
			YearColumnView.this.performLongClickEvent();
			
			super.onLongPress(e);
		}
	}

	/**
	 *  Simple gesture listener to detect pinch-zoom (interpretation of the relative speed of both pointers)
	 *  -> allow zooming horizontally / vertically
	 */
    public class PCScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener 
    {
        private float mStartSpanX;
        private float mStartSpanY;
        private float mLastScaleX = 1.0f;
        private float mLastScaleY = 1.0f;
        /**
         * A pinch that changes the vertical span by a quarter of the screen height changes the
         * vertical factor by 1.0.
         */
        private int height = getResources().getDisplayMetrics().heightPixels;
        /**
         * A fixed 2400 pixels, so a horizontal span change of 600 pixels changes the horizontal
         * factor by 1.0.
         */
        private int width = 2400;

		@SuppressLint("NewApi")
		@Override
        public boolean onScale(ScaleGestureDetector detector)
        {
	    	float scaleFactorY;
	    	float scaleFactorX;
	    	
	    	if ( Build.VERSION.SDK_INT >= 11 )
	    	{
		    	// detect horizontal move for zooming left and right
		        float spanX = Math.abs(detector.getCurrentSpanX());
		        float diffSpanX = spanX - mStartSpanX;
		        // Factors add to the value kept from the last pinch; spreading 300 pixels wider
		        // gives mLastScaleX + 0.5.
		        float factorX = diffSpanX / (width / 4);
		        scaleFactorX = mLastScaleX + factorX;
		        
		    	// detect vertical move for zooming up and down
		        float spanY = Math.abs(detector.getCurrentSpanY());
		        float diffSpanY = spanY - mStartSpanY;
		        float factorY = diffSpanY / (height / 4);
		        scaleFactorY = mLastScaleY + factorY;
	    	}
	    	else
	    	{
		    	// Before API 11 there is no separate horizontal span, so X gets 0, which
		    	// onScaleChanged turns into the minimum width of 200.
		    	scaleFactorX = 0;
		    	
		    	// detect vertical move for zooming up and down
		        float spanY = Math.abs(detector.getCurrentSpan());
		        float diffSpanY = spanY - mStartSpanY;
		        float factorY = diffSpanY / (height / 4);
		        scaleFactorY = mLastScaleY + factorY;
	    	}
	        
	        // The new factors go to the view tagged "CalendarView", looked up from this view,
	        // which applies them in onScaleChanged.
	        return ((YearColumnView)findViewWithTag("CalendarView")).onScaleChanged(scaleFactorX, scaleFactorY);
        }

    	@SuppressLint("NewApi")
		@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector)
    	{
    		// Suppresses event drawing until onScaleEnd.
    		mScaling = true;
        	
        	if ( Build.VERSION.SDK_INT >= 11 )
        	{
		        mStartSpanX = Math.abs(detector.getCurrentSpanX());
		        mStartSpanY = Math.abs(detector.getCurrentSpanY());
        	}
        	else
        	{
        		mStartSpanY = Math.abs(detector.getCurrentSpan());
        	}
            
    		// Expanded cells would fix the row height, so a pinch switches back to rows that
    		// follow the view height.
    		mExpandCells = false;
    		
            return super.onScaleBegin(detector);
        }

        @SuppressLint("NewApi")
    	@Override
        public void onScaleEnd(ScaleGestureDetector detector) 
        {
    		mScaling = false;
        	
        	if ( Build.VERSION.SDK_INT >= 11 )
        	{
		    	// detect horizontal move for zooming left and right
		        float spanX = Math.abs(detector.getCurrentSpanX());
		        float diffSpanX = spanX - mStartSpanX;
		        float factorX = diffSpanX / (width / 4);
		        // The end factor becomes the base for the next pinch, never below 1.0, so zooming
		        // out stops at the default size.
		        mLastScaleX = Math.max(mLastScaleX + factorX, 1.0f);
		        
		    	// detect vertical move for zooming up and down
		        float spanY = Math.abs(detector.getCurrentSpanY());
		        float diffSpanY = spanY - mStartSpanY;
		        float factorY = diffSpanY / (height / 4);
		        mLastScaleY = Math.max(mLastScaleY + factorY, 1.0f);
		        
				// set the scroll pane width to the new view width
				final ScrollView sv = ((ScrollView) ((View) getParent()).getParent()); 
				// The vertical ScrollView is widened to the new view width and keeps its current
				// height.
				sv.setLayoutParams(new LinearLayout.LayoutParams(mViewWidth, sv.getHeight()));
        	}
        	else
        	{
		    	// detect vertical move for zooming up and down
		        float span = Math.abs(detector.getCurrentSpan());
		        float diffSpan = span - mStartSpanY;
		        float factor = diffSpan / (height / 4);
		        mLastScaleY = Math.max(mLastScaleY + factor, 1.0f);
        	}
        	
	        if ( mSelectionView != null )
			{
				mSelectionView.setVisibility(View.INVISIBLE);
			}
	        
	    	mRedraw = true;
        	// The final height is 31 rows of the row height from the last draw, so it fits the
        	// grid drawn at the new scale.
        	mViewHeight = (int) (mRowHeight * 31); // 31 rows for each day in a month
		    setMeasuredDimension(mViewWidth, mViewHeight);
		    requestLayout();
    		invalidate();

        	super.onScaleEnd(detector);	
        }
            
    }
}
