/*
 * Draws a scrollable agenda of calendar events, one row per event, with a coloured date box beside
 * the first row of each day. prepareDrawing walks day by day from the row at the top of the
 * viewport, drawing events that start, span or end on each day. While it draws, it records which
 * day owns each row (mRowForDate, mStartRowForDate) and where each event was painted
 * (mEventRectMap, mEventRectMap2). The next pass uses the row maps to resume at the scroll
 * position, and touch handling uses the rectangles. Over-scrolling pushes the date range out by
 * three months and sets mOldStartDate or mOldEndDate, which the next draw consumes to resize the
 * view and restore the scroll position. In widget mode the view draws from row zero within the
 * display height instead of following a parent ScrollView.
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
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class AgendaView extends CalendarView {
	/**
	 * These formats are static, so every instance shares them, and setViewTimeFormat replaces them
	 * for all of them; the nine-letter patterns yield full month and weekday names.
	 */
	protected static SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMMMMMMMM");
	protected static SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEEEEEEEE");
	protected static SimpleDateFormat mDateFormatHHmm = new SimpleDateFormat("HH:mm");
	protected static SimpleDateFormat mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
	protected static SimpleDateFormat mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");
	protected static Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	protected static Typeface tfNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	/**
	 * Reverse of mEventRectMap (event to rectangle), rebuilt on every draw; onDraw uses it to find
	 * where the selected event's highlight goes.
	 */
	protected HashMap<CalendarEvent, RectF> mEventRectMap2 = new HashMap<CalendarEvent, RectF>();
	protected RectF mTmpRect = new RectF();
	/**
	 * Maps a row index to the midnight millis of the day whose event fills that row; it is filled
	 * while drawing and read at the start of the next pass to turn the scroll position into a day.
	 */
	protected HashMap<Integer, Long> mRowForDate = new HashMap<Integer, Long>();
	/**
	 * Maps a day's midnight millis to its first row; for example, if day D's three events sit in
	 * rows 10 to 12, scrolling to row 11 looks up D and resumes drawing at row 10, so D's date box
	 * is drawn again.
	 */
	protected HashMap<Long, Integer> mStartRowForDate = new HashMap<Long, Integer>();
	private Calendar mStartDate;
	private Calendar mEndDate;
	/**
	 * Previous range bounds saved by onOverScrolledY; a non-null value marks an extension that
	 * prepareDrawing has not yet consumed.
	 */
	private Calendar mOldStartDate;
	private Calendar mOldEndDate;
	/**
	 * Scaled by density wherever it is used, so row height, text sizes and the date column width
	 * all follow this one preference.
	 */
	protected float mFontSize;
	/**
	 * Pixel y of the first row of today, used by scrollToToday.
	 */
	private int mTodayYPos;
	private CalendarEvent mFirstEvent;
	private boolean mShowEmptyDays = true;
	/**
	 * In widget mode, holds the height value onMeasure receives; prepareDrawing divides by it to
	 * fit whole rows.
	 */
	protected int mBitmapHeight;
	/**
	 * Y of the selected event's row, recorded in drawEvent and scrolled to after a range
	 * extension.
	 */
	private int mSelectedYPos;
	/**
	 * Last row drawn in the previous pass; after a forward extension drawing resumes there.
	 */
	private int mLastEventRow;
	/**
	 * Content height the view measures to outside widget mode; it lets the parent ScrollView
	 * scroll over all rows drawn so far.
	 */
	protected int mHeight;
	private boolean mRangeExtended;
	static final long MIN_HEAP_SIZE = 6 * 1024 * 1024;
	protected long oldMinHeapSize;
	/**
	 * When true, the middle days of spanning events are not drawn, and all-day events longer than
	 * two days get a begin or end suffix.
	 */
	public boolean mHideBetweenEvents = false;
	
	@SuppressLint("NewApi")
	public AgendaView(Context context, AttributeSet attrs, int defStyle, boolean widgetMode) {
        super(context, attrs, defStyle, widgetMode);
        
        // Read preferences
		try {
			// A font size that is not a number falls back to 12.
			mFontSize = Float.valueOf(sharedPrefs.getString("agendaView_fontSize", "12"));
		} catch (NumberFormatException e) {
			mFontSize = 12;
		}
		// Reading the preference with default false replaces the field's initial true.
		mShowEmptyDays = sharedPrefs.getBoolean("agendaView_showEmptyDays", false);
		
		// Init gesture detector
		gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
		// The over-scroll mode API exists from API level 9 on, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= 9) {
        	setOverScrollMode(OVER_SCROLL_ALWAYS);
        }
	}

	public AgendaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

	public AgendaView(Context context) {
        this(context, null, 0, false);
    }
	
	public AgendaView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, false);
    }
	
	public AgendaView(Context context, boolean widgetMode) {
        this(context, null, 0, widgetMode);
    }

	/**
	 * Seeds the end of the range from the service only when none exists yet, so a range already
	 * computed by readCalendarEvents is kept.
	 */
	@Override
	public void setCalendarService(CalendarService service) {
		super.setCalendarService(service);
		if (mEndDate == null) {
			mEndDate = (Calendar)service.mRuleStopDate.clone();
		}
	}
	
	/**
	 * Sets the range to exactly twelve months from midnight of the selected day; for example, 14
	 * March 15:30 gives 14 March 00:00 up to 14 March of the next year 00:00. Any range extended
	 * by over-scrolling is discarded.
	 */
	@Override
	protected void readCalendarEvents() {
		// Read events for twelve months from the selected day
		mStartDate = (Calendar)mDateSelected.clone();
		mStartDate.set(Calendar.AM_PM, 0);
		mStartDate.set(Calendar.HOUR, 0);
		// HOUR_OF_DAY is set after AM_PM and HOUR so that Calendar resolves the time from it and
		// the result is midnight.
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);
		long startDate = mStartDate.getTimeInMillis();
		mEndDate = (Calendar)mStartDate.clone();
		mEndDate.add(Calendar.MONTH, 12);
		long endDate = mEndDate.getTimeInMillis();
		super.readCalendarEvents(startDate, endDate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mWidgetMode) {
			mBitmapHeight = heightMeasureSpec;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// The measured height is never below mHeight, so the parent ScrollView can reach every
			// row already laid out.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(mHeight, MeasureSpec.getSize(heightMeasureSpec)));
			requestLayout();
		}
	}
	
	protected void prepareDrawing(Canvas canvas) {
		if (!mWidgetMode) {
			// Set title 
			((PersonalCalendarMain)context).setTitleText(getResources().getString(R.string.agenda));
		}
		
		// Find out if we extend the range to the past or to the future
		boolean extend = false;
		// A pending old start or end date means this pass follows a range extension, which changes
		// when the height is recalculated below.
		if (mOldStartDate != null || mOldEndDate != null) {
			extend = true;
		}
		
		// Adjust canvas
		int eventHeight = (int)((24 + 2 * mFontSize) * density);
		if (mWidgetMode) { 
			// Integer division stretches rows so a whole number fills the bitmap; for example, a
			// bitmap height of 400 with 96 px rows gives 400 / (400/96) = 400 / 4 = 100 px.
			eventHeight = mBitmapHeight / (mBitmapHeight / eventHeight);
		}
		int dayWidth = (int)((24 + 2 * mFontSize) * density);
		int yPos;
		if (mWidgetMode) {
			yPos = 0;
		} else {
			yPos = ((View)getParent()).getScrollY();
		}
		int height; 
		if (mWidgetMode) {
			height = context.getResources().getDisplayMetrics().heightPixels;
		} else {
			height = ((View)getParent()).getHeight();
		}
		// Row at the top of the viewport; for example, a scroll of 1000 px with 96 px rows gives
		// row 10.
		int startRowOrig = (int)(yPos / eventHeight);
		int startRow;
		// After a forward extension, drawing resumes at the last row drawn before, and the old end
		// date is cleared because it has been consumed.
		if (mOldEndDate != null) {
			startRowOrig = mLastEventRow;
			mOldEndDate = null; 
		}
		// When the top row belongs to a known day, drawing restarts at that day's first row;
		// otherwise it starts at row 0 from mStartDate.
		long time = mRowForDate.containsKey(startRowOrig) ? (mRowForDate.get(startRowOrig)).longValue() : 0;
		if (time > 0) {
			startRow = mStartRowForDate.get(time);
		} else {
			startRow = 0;
		}
		paint.setAntiAlias(true);
		
		// Set start date for calendar readings
		if (mStartDate == null) { 
			mStartDate = (Calendar) mToday.clone();
		}
		if (mEndDate == null) {
			mEndDate = (Calendar) mStartDate.clone();
			mEndDate.add(Calendar.MONTH, 12);
		}
		
		// Prepare date field 
		Calendar tmpCal = (Calendar)mStartDate.clone();
		// Resumes from the recorded day, normalised to midnight so it compares equal to mToday and
		// the old range bounds.
		if (time > 0) {
			tmpCal.setTimeInMillis(time);
		}
		tmpCal.set(Calendar.AM_PM, 0);
		tmpCal.set(Calendar.HOUR_OF_DAY, 0);
		tmpCal.set(Calendar.HOUR, 0);
		tmpCal.set(Calendar.MINUTE, 0);
		tmpCal.set(Calendar.SECOND, 0);
		tmpCal.set(Calendar.MILLISECOND, 0);
		String strDate = mFormatMMyyyy.format(mStartDate.getTime());
		// Both hit-test maps are rebuilt each pass, because only the rows drawn now receive
		// rectangles.
		mEventRectMap.clear();
		mEventRectMap2.clear();
		// Loop for drawing events. Stop if two screens are painted
		// or if tmpCal has reached mEndDate.
		boolean finished = false;
		boolean ended = false;
		int row = startRow;
		int newRows = 0;
		int oldRows = 0;
		int actMonth = tmpCal.get(Calendar.MONTH);
		// Each iteration handles one day: date box, starting, spanning and ending events, then
		// separators and the stop checks.
		while (!finished) {
			mStartRowForDate.put(tmpCal.getTimeInMillis(), row);
			int dayOfWeek = tmpCal.get(Calendar.DAY_OF_WEEK);

			// Draw date box 
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			// Sundays and Saturdays get their own box colours; holo widgets make the box
			// translucent, with today less transparent.
			switch (dayOfWeek) {
			case Calendar.SUNDAY:
				paint.setColor(Color.rgb(255,222,189));
				break;
			case Calendar.SATURDAY:
				paint.setColor(Color.rgb(204,204,255));
				break;
			default:
				paint.setColor(Color.rgb(250, 250, 250));
			}
			if (mHoloWidgetDesign > 0) {
				if (tmpCal.compareTo(mToday) == 0) {
					paint.setAlpha(80);
				} else {
					paint.setAlpha(32);
				}
			} else {
				paint.setAlpha(255);
			}
			// The box is drawn at the current row even on a day with no events; the row does not
			// advance then, so the next day's box is drawn over the same row.
			canvas.drawRect(0, row * eventHeight + 1, 0 + dayWidth, (row + 1) * eventHeight - 1, paint);

			// Read calendar events
			boolean first = true; // First event on the day
			Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(tmpCal);
			Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
			while (iter.hasNext()) {
				ArrayList<CalendarEvent> eventList = iter.next();
				Iterator<CalendarEvent> iter2 = eventList.iterator();
				while (iter2.hasNext()) {
					CalendarEvent calEvent = iter2.next(); 
					// Tasks and filtered events take no row.
					if (calEvent.isTask || isFiltered(calEvent)) {
						continue;
					}
					drawEvent(calEvent, eventHeight, row, tmpCal, canvas, first, true);
					// Every row an event occupies points back to its day, even when drawEvent hid
					// it.
					mRowForDate.put(row, tmpCal.getTimeInMillis());
					row++;
					first = false;
				}
			}
			
			// Events between start and end date
			if (!mHideBetweenEvents) {
    			iter = mCalendarService.getBetweenEventsForDay(tmpCal).iterator();
    			while (iter.hasNext()) {
    				ArrayList<CalendarEvent> eventList = iter.next();
    				Iterator<CalendarEvent> iter2 = eventList.iterator();
    				while (iter2.hasNext()) {
    					CalendarEvent calEvent = iter2.next(); 
    					if (calEvent.isTask || isFiltered(calEvent)) {
    						continue;
    					}
    					drawEvent(calEvent, eventHeight, row, tmpCal, canvas, first, false);
    					mRowForDate.put(row, tmpCal.getTimeInMillis());
    					row++;
    					first = false;
    				}
    			}
			}
			
			// Events on endtime
			iter = mCalendarService.getEndingEventsForDay(tmpCal).iterator();
			while (iter.hasNext()) {
				ArrayList<CalendarEvent> eventList = iter.next();
				Iterator<CalendarEvent> iter2 = eventList.iterator();
				while (iter2.hasNext()) {
					CalendarEvent calEvent = iter2.next(); 
					// Skip events ending exactly at midnight
					if (((calEvent.getdtend() + calEvent.getEventTimezone().getOffset(calEvent.getdtend())) % 86400000L) <= 0) continue;
					if (calEvent.isTask || isFiltered(calEvent)) {
						continue;
					}
					drawEvent(calEvent, eventHeight, row, tmpCal, canvas, first, false);
					mRowForDate.put(row, tmpCal.getTimeInMillis());
					row++;
					first = false;
				}
			}
			
			// Find out where in the calendar is the previous end date
			if (mOldEndDate != null && tmpCal.compareTo(mOldEndDate) == 0) {
				oldRows = row;
			}
			
			tmpCal.add(Calendar.DAY_OF_YEAR, 1);
			
			// Checked after advancing a day, so the current row is the first row of today.
			if (tmpCal.compareTo(mToday) == 0) {
				mTodayYPos = row * eventHeight;
			}
			
			// Find out where in the calendar is the previous start date
			if (mOldStartDate != null && tmpCal.compareTo(mOldStartDate) == 0) {
				// Rows inserted before the old start date by a backward extension; the old start
				// is cleared once it is found.
				newRows = row;
				mOldStartDate = null;
			}
			
			// Draw line for a new month 
			int newMonth = tmpCal.get(Calendar.MONTH);
			// A full-width thicker line marks each month boundary.
			if (newMonth != actMonth) {
				paint.setStrokeWidth(2f);
				paint.setColor(Color.DKGRAY);
				canvas.drawLine(0, row * eventHeight, + getWidth(), row * eventHeight, paint);
				paint.setStrokeWidth(0);
 				actMonth = newMonth;
			}
			
			// Draw line after the day's events
			if (!first) {
				paint.setColor(Color.DKGRAY);
				canvas.drawLine(0, row * eventHeight, + getWidth(), row * eventHeight, paint);
			}
				
			// Break if we have painted for two screens
			if ((row - startRow) * eventHeight > height * 2) {
				finished = true;
			}
			// Break if endDate is reached
			if (!tmpCal.before(mEndDate)) {
				finished = true;
				ended = true;
			}
		}
		mLastEventRow = row - 1;
		
		strDate += " - " + mFormatMMyyyy.format(mEndDate.getTime());
		if (!mWidgetMode) {
			((PersonalCalendarMain)context).setTitleText(strDate);
		}
		
		// Set minimal height of calender
		if (!extend || newRows > 0 || (oldRows > 0 && row - oldRows > 0)) {
			// At the range end the height is set to exactly the drawn rows; otherwise it only
			// grows, by one extra viewport. For example, 40 rows × 96 px + 800 px gives 4640 px.
			if (ended) {
				if (mHeight != row * eventHeight) {
					mHeight = row * eventHeight;
					measure(getWidth(), mHeight);
				}
			} else {
				if (mHeight < row * eventHeight) {
					mHeight = row * eventHeight + height;
					measure(getWidth(), mHeight);
				}
			}
			
			// After an extension the scroll is posted so it runs after the new measure has taken
			// effect, returning to the selected event.
			if (mRangeExtended) {
				final ScrollView scrollView = ((ScrollView)getParent());
				scrollView.post(new Runnable() {
				    public void run() {
				    	scrollView.scrollTo(0, mSelectedYPos);
				    }
				});
				mRangeExtended = false;
			}
		}
  	 }

	/**
	 * Returns true only when the event was drawn and registered for hit testing; hidden events
	 * leave their row blank.
	 */
	protected boolean drawEvent(CalendarEvent calEvent, int eventHeight, int row, Calendar tmpCal, Canvas canvas, boolean first, boolean start) {
		if ((!mShowCancelledEvents && (calEvent.isCancelled() || calEvent.isDeclined())) || (mHideFreeEvents && calEvent.getAvailability() == CalendarEvent.AVAILABILITY_FREE)) {
			return false;
		}
		if (calEvent.isVisible(mIgnoreImportedContacts, mHideFreeEvents, mShowCancelledEvents, mWidgetMode, mCalendarService)) {
			if (calEvent == selectedEvent) {
				mSelectedYPos = row * eventHeight;
			}
			int month = tmpCal.get(Calendar.MONTH);
			
			// Draw date or separator line
			int dayWidth = (int)((24 + 2 * mFontSize) * density);
			// The first event of a day carries the date text; later events get a separator line
			// that starts past the date column.
			if (first) {
				drawDate(canvas, tmpCal, eventHeight, row, dayWidth);
			} else {
				paint.setColor(Color.DKGRAY);
				canvas.drawLine(dayWidth + 20, row * eventHeight, getWidth(), row * eventHeight, paint);
			}
			paint.setAntiAlias(false);
			
			// Rows alternate shade by month, using Calendar.MONTH's zero-based index.
			if (month%2 == 0) {
				paint.setColor(Color.rgb(240, 240, 240));
			} else {
				paint.setColor(Color.rgb(254,254,254));
			}
			if (mHoloWidgetDesign > 0) {
				if (tmpCal.compareTo(mToday) == 0) {
					paint.setAlpha(80);
				} else {
					paint.setAlpha(32);
				}
			} else {
			    paint.setAlpha(255);
			}
			canvas.drawRect(dayWidth, row * eventHeight + 1, getWidth(), (row + 1) * eventHeight - 1, paint);
			paint.setAntiAlias(true);

			// Event rectangle 
			RectF rect = new RectF(dayWidth + 20 + getScrollX(), row * eventHeight + 1 + getScrollY(), getWidth() + getScrollX(), (row + 1) * eventHeight - 1 + getScrollY());
			
			
			// Draw title
			paint.setTextSize((3 + 6f/9f * mFontSize) * density);
			paint.setTypeface(tfBold);
			paint.setTextAlign(Paint.Align.LEFT);
			int color = calEvent.getDrawingColor(mCalendarService);
			// autoContrast chooses a text colour readable on the event's colour instead of the
			// colour itself.
			if (autoContrast) {
				paint.setColor(calEvent.getVisibleTextColor2(mCalendarService));
			} else {
				paint.setColor(color);
			}
			if (mWidgetMode && mHoloWidgetDesign > 0 && mLighten) {
				paint.setColor(ColorProfile.lighten(paint.getColor()));
			}
			String title = calEvent.getTitle();
			// An empty title falls back to the category, then to a localised placeholder.
			if (title == null || title.length() == 0) {
				title = calEvent.getCategory();
				if (title == null) {
					title = getResources().getString(R.string.no_title);
				}
			}
			// Because middle days are hidden, long all-day events are labelled so their two rows
			// read as a range.
			if (mHideBetweenEvents && calEvent.allDay && calEvent.getDurationInDays() > 2) {
				if (start) {
					title += " (" + getResources().getString(R.string.begin) + ")";
				} else {
					title += " (" + getResources().getString(R.string.end) + ")";
				}
			}
			canvas.drawText(title, dayWidth + 20, row * eventHeight + (2 + mFontSize) * density, paint);
			
			// Draw time
			paint.setTypeface(tfNormal);
			paint.setColor((mHoloWidgetDesign > 0) ? Color.LTGRAY : Color.DKGRAY);
			String text = "";
			// All-day events show a range only when they span more than one day, and the exclusive
			// end date is moved back one day; for example, a start on the 3rd with an end on the
			// 6th at 00:00 shows 03 to 05.
			if (calEvent.allDay) {
				if (calEvent.getDurationInDays() > 1) {
					Calendar cal = (Calendar) calEvent.getDateEnd().clone();
					cal.add(Calendar.DAY_OF_YEAR, -1);
					text = getResources().getString(R.string.all_day) + " (" + mDateFormatddMMyy.format(calEvent.getDateStart().getTime()) + " - " + mDateFormatddMMyy.format(cal.getTime()) + ")";
				}
			} else {
				// Timed events that cross days include the end date before the end time.
				if (calEvent.getDurationInDays() > 1) {
					text = mDateFormatHHmm.format(calEvent.getDateStart().getTime()) + " - " + mDateFormatddMMyy.format(calEvent.getDateEnd().getTime()) + " " + mDateFormatHHmm.format(calEvent.getDateEnd().getTime());
				} else {
					text = mDateFormatHHmm.format(calEvent.getDateStart().getTime()) + " - " + mDateFormatHHmm.format(calEvent.getDateEnd().getTime());
				}
			}
			if (calEvent.getEventLocation().length() > 0) {
				if (text.length() > 0) {
					text += " / ";
				}
				text += calEvent.getEventLocation();
			}
			canvas.drawText(text, dayWidth + 20, row * eventHeight + (4 + 2 * mFontSize) * density, paint);

			// Draw description
			text = calEvent.getDescription();
			if (text != null) {
				// breakText counts the characters that fit between the text start and a 5 px right
				// margin; the text is then cut at its first newline, so only one line is shown.
				int numChars = paint.breakText(text, true, getWidth() - (dayWidth + 20) - 5, null);
				if (text.substring(0, numChars).indexOf('\n') >= 0) {
					numChars = text.substring(0, numChars).indexOf('\n');
				}
				canvas.drawText(text.substring(0, numChars), dayWidth + 20, row * eventHeight + (6 + 3 * mFontSize) * density, paint);
			}
			
			// Draw sticker
			Bitmap bmSticker = calEvent.getSticker(mCalendarService);
			if (bmSticker != null) {
				// The sticker sits in a 23 dp square inset 2 dp from the row's bottom-right
				// corner.
				RectF dst = new RectF(getWidth() - 25 * density, (row + 1) * eventHeight - 25 * density, getWidth() - 2 * density, (row + 1) * eventHeight - 2 * density);
				canvas.drawBitmap(bmSticker, null, dst, paint);
			}
			
			// Save for click event handling
			mEventRectMap.put(rect, calEvent);
			mEventRectMap2.put(calEvent, rect);
			return true;
		}
		return false;
	}
	
	/**
	 * Stacks weekday, large day number, month name and year, all centred in the date column of the
	 * day's first row.
	 */
	private void drawDate(Canvas canvas, Calendar tmpCal, int eventHeight,
			int row, int dayWidth) {

		paint.setColor((mHoloWidgetDesign > 0) ? Color.LTGRAY : Color.DKGRAY);
		paint.setTypeface(tfNormal);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize((2 + 5f/9f * mFontSize) * density);
		String dateText;
		dateText = mWeekdayFormat.format(tmpCal.getTime());
		canvas.drawText(dateText, (int)(dayWidth / 2), row * eventHeight + (0.8f) * density * mFontSize, paint);
		paint.setTypeface(tfBold);
		paint.setTextSize((3 + 10f/9f * mFontSize) * density);
		canvas.drawText(String.valueOf(tmpCal.get(Calendar.DAY_OF_MONTH)), (int)(dayWidth / 2), row * eventHeight + eventHeight / 2 + mFontSize * 0.2f, paint);
		paint.setTypeface(tfNormal);
		paint.setTextSize((2 + 5f/9f * mFontSize) * density);
		paint.setTextAlign(Paint.Align.CENTER);
		dateText = mMonthFormat.format(tmpCal.getTime());
		canvas.drawText(dateText, (int)(dayWidth / 2), (row + 1) * eventHeight - mFontSize * 1.1f * density, paint);
		paint.setTypeface(tfNormal);
		paint.setTextSize((2 + 5f/9f * mFontSize) * density);
		canvas.drawText(String.valueOf(tmpCal.get(Calendar.YEAR)), (int)(dayWidth / 2), (row + 1) * eventHeight - mFontSize / 2f, paint);
	}

	/**
	 * Draws the rows first, so mEventRectMap2 holds this pass's positions before the selection
	 * highlight is laid over the full row width, date column included.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		prepareDrawing(canvas);

		// Mark selected day 
		if (!mWidgetMode) {
			if (mMarkSelectedDay && selectedEvent != null && !selectedEvent.isTask) {
				RectF rect = mEventRectMap2.get(selectedEvent);
				if (rect != null) {
					mTmpRect.set(rect);
					mTmpRect.left = 0;
					paint.setColor(Color.rgb(143,207,255));
					paint.setAlpha(96);
					canvas.drawRect(mTmpRect, paint);
					paint.setAlpha(255);
				}
			}
		}
	}
	
	/**
	 * Posted so the scroll happens after pending layout; the event at the view's own scroll offset
	 * then becomes the selection.
	 */
	public void scrollToToday() {
		final ScrollView scrollView = ((ScrollView)getParent());
		scrollView.post(new Runnable() {
		    public void run() {
		    	scrollView.scrollTo(0, mTodayYPos);
		    	selectedEvent = getCalendarEvent(getScrollX(), getScrollY());
				invalidate();
		    }
		});
	}


	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	/**
	 * Orientation needs no layout state here; a redraw recomputes rows from the new parent size.
	 */
	@Override
	public void setOrientation(int orientation) {
		invalidate();
	}
	
	/**
	 * Resets the range to twelve months from the selected day, dropping any over-scroll extension.
	 */
	public void renewDrawing() {
		readCalendarEvents();
		invalidate();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		
		if (key.compareTo("agendaView_fontSize") == 0) {
			mFontSize = Float.valueOf(prefs.getString("agendaView_fontSize", "12"));
			invalidate();
		} else if (key.compareTo("agendaView_showEmptyDays") == 0) {
			mShowEmptyDays = sharedPrefs.getBoolean("agendaView_showEmptyDays", false);
			invalidate();
		} else if (key.compareTo("default_timeFormat") == 0) {
			try {
				mDefaultTimeFormat = Integer.valueOf(sharedPrefs.getString("default_timeFormat", "24"));
			} catch (NumberFormatException e) {
				mDefaultTimeFormat = 24;
			}
			setTimeFormat(mDefaultTimeFormat);
			invalidate();
		}
		// Every preference change re-reads events, whatever the key.
		renewDrawing();
	}
	
	@Override
	public void performTouchEvent(MotionEvent event) {
		super.performTouchEvent(event);
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only ACTION_DOWN selects an event; the scroll offsets are added to match the
			// rectangles stored in drawEvent.
			selectedEvent = getCalendarEvent(event.getX() + getScrollX(), event.getY() + getScrollY());
			invalidate();
			break;
		}
	}

	@Override
	public void performDoubleTap() {
		// Events with an active rule first ask which edit mode to use; other events open directly
		// in the editor.
		if (selectedEvent != null)
			if (selectedEvent.getRuleActivated()) {
	    		showEditModeDialog(context, selectedEvent);
	    	} else {
	    		// Edit, if not editable: view
				((PersonalCalendarMain)context).editEvent(selectedEvent, mDateSelected, (selectedEvent.isEditable() ? -1 : 3));
	    	}
	}

	@Override
	public void onOverScrolledY(boolean backwards) {
		// Extends the range by three months toward the over-scroll direction; while an earlier
		// extension is still pending, that side is not extended again.
		if (mStartDate != null && mEndDate != null) {
			if (backwards) {
				if (mOldStartDate == null) {
					mOldStartDate = (Calendar)mStartDate.clone();
					mStartDate.add(Calendar.MONTH, -3);
					selectedEvent = mFirstEvent;
				}
			} else {
				if (mOldEndDate == null) {
					mOldEndDate = (Calendar)mEndDate.clone();
					mEndDate.add(Calendar.MONTH, 3);
				}
			}
			
			// Row indices shift after an extension, so both row maps are emptied before the events
			// are re-read.
			if (mRowForDate == null) {
				mRowForDate = new HashMap<Integer, Long> ();
			} else {
				mRowForDate.clear();
			}
			if (mStartRowForDate == null) {
				mStartRowForDate = new HashMap<Long, Integer> ();
			} else {
				mStartRowForDate.clear();
			}
			
			readCalendarEvents(mStartDate.getTimeInMillis(), mEndDate.getTimeInMillis());
			invalidate();
			mRangeExtended = true;
		}
	}

	/**
	 * The 12-hour branch switches times to "h:mm a"; the other patterns are the same in both
	 * branches, and the static fields change for every instance.
	 */
	private void setViewTimeFormat(int timeFormat) {
		if (timeFormat == 12) {
	    	mMonthFormat = new SimpleDateFormat("MMMMMMMMM");
	    	mWeekdayFormat = new SimpleDateFormat("EEEEEEEEE");
	    	mDateFormatHHmm = new SimpleDateFormat("h:mm a");
	    	mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
	    	mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");
		} else {
			mMonthFormat = new SimpleDateFormat("MMMMMMMMM");
	    	mWeekdayFormat = new SimpleDateFormat("EEEEEEEEE");
	    	mDateFormatHHmm = new SimpleDateFormat("HH:mm");
	    	mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
	    	mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");
		}
	}
	
	// ---------------------------------------------------------------------------------
	// Gesture detection
	// ---------------------------------------------------------------------------------
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press is passed on to the view's long-click handling before the default
			// listener runs.
			performLongClickEvent();
			performLongClickEvent();
			super.onLongPress(e);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Returning false leaves the fling unconsumed, so other handlers still receive it.
			Log.d("", "AgendaView: onfling");
			return false;
		}
	}
}
