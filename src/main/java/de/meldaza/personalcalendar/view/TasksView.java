/*
 * Draws tasks onto a canvas, one row per task, with a weekday-coloured day column on the left, a
 * status strip, and the title, state and first description line to its right. prepareDrawing first
 * draws the tasks from the service's task map whose end time has passed, then walks forward one
 * day at a time from today and draws, for each day, the tasks drawEventForDay picks, with
 * separator lines between day groups. drawEvent records each row's rectangle in mEventRectMap and
 * mEventRectMap2, and onDraw uses the second map to highlight the selected task. performTouchEvent
 * sets the selected task from the touch position and redraws.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class TasksView extends AgendaView {
	private static final String TAG = TasksView.class.getSimpleName();
	
	/**
	 * Font size in preference units, from "taskView_fontSize" with a default of 12; it scales the
	 * row height, the day column width and every text size.
	 */
	private float mFontSize;
	private boolean mShowFinihedTasks;
	
	public TasksView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public TasksView (Context context) {
		this(context, null, 0);
	}
	public TasksView (Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}
	public TasksView (Context context, boolean widgetMode) {
		this(context, null, 0, widgetMode);
	}
	
	public TasksView (Context context, AttributeSet attrs, int defStyle,
			boolean widgetMode) {
		super(context, attrs, defStyle, widgetMode);
		// A preference string that is not a number falls back to 12 instead of failing
		// construction.
		try {
			mFontSize = Float.valueOf(sharedPrefs.getString("taskView_fontSize", "12"));
		} catch (NumberFormatException e) {
			mFontSize = 12.0f;
		}
		mShowFinihedTasks = sharedPrefs.getBoolean("taskView_showFinishedTasks", false);
		// Replaces the parent's gesture detector with SwipeGestureDetector, whose fling handler
		// reports the fling as not consumed.
		gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
	}
	
	@Override
	protected void prepareDrawing(Canvas canvas) {
		if (!mWidgetMode) {
			((PersonalCalendarMain) context).setTitleText(getResources().getString(R.string.tasks));
		}
		// Row height grows with the font: a font of 12 at density 2 gives (24 + 24) * 2 = 96 px.
		int eventHeight = (int) ((24.0f + mFontSize * 2.0f) * density);
		
		// With integer division, a 400 px bitmap and 96 px rows give 400 / 96 = 4 rows, so each
		// row becomes 400 / 4 = 100 px and four rows fill the bitmap.
		if (mWidgetMode) {
			// align the height of the widget with the number of day rows
			eventHeight = (int)(mBitmapHeight/(mBitmapHeight/eventHeight));
		}
		
		paint.setAntiAlias(true);
		
		// tmpCal is today truncated to midnight; the day walk starts here and advances one day per
		// pass.
		Calendar tmpCal = (Calendar) mToday.clone();
		tmpCal.set(Calendar.AM_PM, 0);
		tmpCal.set(Calendar.HOUR_OF_DAY, 0);
		tmpCal.set(Calendar.HOUR, 0);
		tmpCal.set(Calendar.MINUTE, 0);
		tmpCal.set(Calendar.SECOND, 0);
		tmpCal.set(Calendar.MILLISECOND, 0);

		int row = 0;
		// count covers overdue tasks and visited days together, so both loops share one limit of a
		// year's worth of iterations.
		int count = 0;
		boolean finished = false;
		// ended marks that the limit was reached, which is when the view height is recalculated.
		boolean ended = false;

		// Both maps are rebuilt on every draw, so highlighting and hit tests always use the latest
		// row positions.
		mEventRectMap.clear();
		mEventRectMap2.clear();
		
		// first draw all overdue tasks
		Iterator<String> taskIter = mCalendarService.mTaskMap.keySet().iterator();
		while (taskIter.hasNext() && !finished) {
			try {
				String key = taskIter.next();
				CalendarEvent taskEvent = mCalendarService.mTaskMap.get(key);
				if (taskEvent != null) {
					if (!taskEvent.taskIsFinished() || this.mShowFinihedTasks) {
						// A task counts as overdue when its end lies before the current moment;
						// unfinished tasks qualify, and finished ones only when the preference
						// shows them.
						if (taskEvent.getDateEnd().before(Calendar.getInstance())) {
							Calendar cal = (Calendar) taskEvent.getDateEnd().clone();
							// The row is labelled with the day before the end time, e.g. an end of
							// 5 March 00:00 appears under 4 March.
							cal.add(Calendar.DAY_OF_YEAR, -1);
							// first is passed as true, so every overdue task gets its own day
							// labels and separator line.
							drawEvent(taskEvent, eventHeight, row, cal, canvas, true, false);
							row++;
							count++;
							if (count > tmpCal.getActualMaximum(Calendar.DAY_OF_YEAR)) {
								finished = true; // don't print for more than 1 year
								ended = true;
							}
						}
					}
				}
			} catch (ConcurrentModificationException ex) {Log.e(TAG, "concurrent modication in tasksView");}
		}
		
		// now draw all days
		if (row > 0) {
			// Lines above and below the overdue block set it apart from the day-by-day part: light
			// grey in the holo design, dark grey otherwise.
			paint.setColor(mHoloWidgetDesign > 0 ? 0xFFCCCCCC : 0xFF444444);
			canvas.drawLine(0, 0, getWidth(), 0 * eventHeight, paint);
			canvas.drawLine(0, row * eventHeight, getWidth(), row * eventHeight,
					paint);
		}
		
		while (!finished) {
			// Days without matching tasks add no rows, so they take no space and get no separator
			// line.
			int newRows = drawEventForDay(eventHeight, row, tmpCal, canvas);
			row += newRows;
			if (newRows > 0) {
				paint.setColor(mHoloWidgetDesign > 0 ? 0xFFCCCCCC : 0xFF444444);
				canvas.drawLine(0, row * eventHeight, getWidth(), row * eventHeight, paint);
			}
			tmpCal.add(Calendar.DAY_OF_YEAR, 1);
			
			count++;
			// break loop if 1 year is reached
			if (count > tmpCal.getActualMaximum(Calendar.DAY_OF_YEAR)) {
				finished = true;
				ended = true;
			}
		}
		
		// measure is only called when the height changes, e.g. 30 rows of 96 px give 2880 px.
		if (ended && mHeight != row * eventHeight) {
			mHeight = row * eventHeight;
			measure(getWidth(), mHeight);
		}
	}
	
	/**
	 * Draws a day's tasks in two passes and returns how many rows were added. Single-day tasks
	 * come from the day's events, and longer tasks only from the events ending that day, so a
	 * multi-day task appears once, on its end day. Only the first row of the day gets the day
	 * labels. mRowForDate maps each drawn row to the day's midnight in milliseconds.
	 */
	private int drawEventForDay(int eventHeight, int row, Calendar tmpCal, Canvas canvas) {
		int startRow = row;
		Collection<ArrayList<CalendarEvent>> col = mCalendarService.getEventsForDay(tmpCal);
		Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
		boolean first = true;
		while(iter.hasNext()) {
			try {
				ArrayList<CalendarEvent> eventList = iter.next();
				Iterator<CalendarEvent> iter2 = eventList.iterator();
				while(iter2.hasNext()) {
					CalendarEvent calEvent = iter2.next();
					if (calEvent.isTask && calEvent.getDurationInDays() == 1) {
						drawEvent(calEvent, eventHeight, row, tmpCal, canvas, first, false);
						first = false;
							
						mRowForDate.put(row, tmpCal.getTimeInMillis());
						row++;
					}
				}
			} catch (ConcurrentModificationException ex) {Log.e(TAG, "concurrent modication in tasksView");}
		}
		
		iter = mCalendarService.getEndingEventsForDay(tmpCal).iterator();
		while(iter.hasNext()) {
			try {
				ArrayList<CalendarEvent> eventList = iter.next();
				Iterator<CalendarEvent> iter2 = eventList.iterator();
				while(iter2.hasNext()) {
					CalendarEvent calEvent = iter2.next();
					if (calEvent.isTask && calEvent.getDurationInDays() > 1) {
						drawEvent(calEvent, eventHeight, row, tmpCal, canvas, first, false);
						first = false;
						
						mRowForDate.put(row, tmpCal.getTimeInMillis());
						row++;
					}
				}
			} catch (ConcurrentModificationException ex) {Log.e(TAG, "concurrent modication in tasksView");}
		}
		return row - startRow;
	}
	

	/**
	 * Draws one task row and stores its rectangle in both maps; it returns true in every case.
	 */
	@Override
	protected boolean drawEvent(CalendarEvent calEvent, int eventHeight, int row, Calendar tmpCal, 
			Canvas canvas, boolean first, boolean start) {
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		
		// Day column width, e.g. a font of 12 at density 2 gives (20 + 24) * 2 = 88 px.
		int dayWidth = (int) ((20.0f + 2*mFontSize) * density);
		
		// draw rect of this day; the day labels only for the first event drawn on that day
		int dayOfWeek = tmpCal.get(Calendar.DAY_OF_WEEK);
		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			paint.setColor(ColorProfile.mColorProfile.getColorSunday());
			break;
		case Calendar.SATURDAY:
			paint.setColor(ColorProfile.mColorProfile.getColorSaturday());
			break;
		default:
			paint.setColor(ColorProfile.mColorProfile.colorWeekday1);
			break;
		}
		// In the holo design the weekday colour is drawn nearly transparent, at alpha 32 of 255.
		if (mHoloWidgetDesign > 0) {
			paint.setAlpha(32);
		} else {
			paint.setAlpha(255);
		}
		
		canvas.drawRect(
				0,
				row * eventHeight + 1,
				dayWidth,
				(row + 1) * eventHeight - 1, 
				paint);
		
		// The first row of a day shows the weekday at the top, the bold day of month in the
		// middle, the month at the bottom, and a separator line across the top.
		if (first) {
			// draw day
			paint.setColor(mHoloWidgetDesign > 0 ? 0xFFCCCCCC : 0xFF444444);
			paint.setTypeface(tfNormal);
			paint.setTextAlign(Paint.Align.CENTER);
			// Small label size, e.g. (12 * 5/9 + 2) * 2 ≈ 17.3 px for a font of 12 at density 2.
			paint.setTextSize((mFontSize * 5/9 + 2)*density);
			String str = mWeekdayFormat.format(tmpCal.getTime());
			canvas.drawText(
					str,
					dayWidth / 2,
					row * eventHeight + 6 + mFontSize,
					paint);
			paint.setTypeface(tfBold);
			paint.setTextSize((mFontSize * 10/9 + 3)*density);
			canvas.drawText(
					String.valueOf(tmpCal.get(Calendar.DAY_OF_MONTH)),
					dayWidth / 2,
					row * eventHeight + eventHeight / 2 + mFontSize * 2 / 3,
					paint);
			
			// draw month
			paint.setTypeface(tfNormal);
			paint.setTextSize((mFontSize * 5/9 + 2)*density);
			paint.setTextAlign(Paint.Align.CENTER);
			str = mMonthFormat.format(tmpCal.getTime());
			canvas.drawText(
					str,
					dayWidth / 2,
					(row + 1) * eventHeight - mFontSize * 2 / 3 - 2,
					paint);
			paint.setAntiAlias(false);
			paint.setColor(mHoloWidgetDesign > 0 ? 0xFFCCCCCC : 0xFF444444);
			canvas.drawLine(0, row * eventHeight, getWidth(), row * eventHeight, paint);
		}
		
		// draw rect showing the status of this task
		paint.setAntiAlias(false);
		paint.setColor(Color.rgb(240, 240, 240));
		// States 0 and 1 turn red once the end has passed, yellow once the start is not after
		// today, and light grey otherwise. State 2 is green, and any other state keeps the light
		// grey set just above.
		switch (calEvent.taskState) {
		case 0 :
			if (calEvent.getDateEnd().before(Calendar.getInstance())) {
				// past deadline
				paint.setColor(Color.rgb(255, 163, 163));
			} else {
				if (!calEvent.getDateStart().after(mToday)) {
					// started
					paint.setColor(Color.rgb(255, 255, 163));
				} else {
					paint.setColor(Color.rgb(240, 240, 240));
				}
			}
			break;
		case 1 :
			if (calEvent.getDateEnd().before(Calendar.getInstance())) {
				// past deadline
				paint.setColor(Color.rgb(255, 163, 163));
			} else {
				if (!calEvent.getDateStart().after(mToday)) {
					// started
					paint.setColor(Color.rgb(255, 255, 163));
				} else {
					paint.setColor(Color.rgb(240, 240, 240));
				}
			}
			break;
		case 2 :
			paint.setColor(Color.rgb(163, 255, 163));
			break;
		default : 
			// nothing to do
			break;
		}
		canvas.drawRect(dayWidth,
				row * eventHeight + 1,
				dayWidth + 10 * density,
				(row + 1) * eventHeight - 1, 
				paint);
		
		paint.setAntiAlias(true);
		// The hit rectangle starts at the text column and is shifted by the scroll offset, so it
		// matches touch positions in content coordinates.
		RectF rect = new RectF(dayWidth + 20 * density + getScrollX(),
				row * eventHeight + 1 + getScrollY(),
				getWidth() + getScrollX(),
				(row + 1) * eventHeight - 1 + getScrollY());
		
		paint.setTextSize((mFontSize * 6/9 + 3) * density);
		paint.setTypeface(tfBold);
		paint.setTextAlign(Paint.Align.LEFT);
		
		// draw the event title
		int color = calEvent.getDrawingColor(mCalendarService);
		paint.setColor(color);
    	if (mWidgetMode && mHoloWidgetDesign > 0 && mLighten) {
    		paint.setColor(ColorProfile.lighten(color));
    	} else {
    		paint.setColor(color);
    	}

		// draw title
		String strList = calEvent.tasklistTitle;
		// A task list title, when present, follows the task title in parentheses, e.g. "Buy milk
		// (Home)".
		if (strList == null || strList.length() <= 0) {
			strList = "";
		} else {
			strList = " (" + strList + ")";
		}
		canvas.drawText(
				calEvent.getTitle() + strList,
				dayWidth + 20 * density,
				row * eventHeight + (2.0f + mFontSize) * density,
				paint);
		
		paint.setTypeface(tfNormal);
		paint.setColor(mHoloWidgetDesign > 0 ? 0xFFCCCCCC : 0xFF444444);
		
		// draw state
		String str = calEvent.getTaskState(getResources());
		// Tasks spanning more than one day show their start date after the state text.
		if (calEvent.getDurationInDays() > 1) {
			Calendar end = (Calendar) calEvent.getDateEnd().clone();
			end.add(Calendar.DAY_OF_YEAR, -1);
			str += " (" + getResources().getString(R.string.task_startDate) + " "
					+ mDateFormatddMMyy.format(calEvent.getDateStart().getTime()) + ")"; 
		}
		canvas.drawText(
				str,
				dayWidth + 20 * density,
				row * eventHeight + (4.0f + mFontSize * 2) * density,
				paint);

		// draw text
		str = calEvent.getDescription();
		// find number of chars that fit into the remaining area
		int numChars = paint.breakText(str, true, getWidth() - (dayWidth + 20 * density) - 5, null);
		if (str.substring(0, numChars).indexOf('\n') >= 0) {
			numChars = str.substring(0, numChars).indexOf('\n');
		}
		
		canvas.drawText(
				str.substring(0, numChars),
				dayWidth + 20 * density,
				row * eventHeight + (3*mFontSize + 6) * density,
				paint);

		// One map finds the task for a rectangle; the other finds the rectangle for a task, which
		// onDraw uses for the highlight.
		mEventRectMap.put(rect, calEvent);
		mEventRectMap2.put(calEvent, rect);
		
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		prepareDrawing(canvas);
		
		// The highlight only appears outside widget mode, with day marking on and a task selected.
		// The left edge is moved to 0 to cover the day column, and alpha is restored so later
		// drawing is not translucent.
		if (!mWidgetMode && mMarkSelectedDay && selectedEvent != null && selectedEvent.isTask) {
			RectF rect = mEventRectMap2.get(selectedEvent);
			if (rect != null) {
				mTmpRect.set(rect);
				mTmpRect.left = 0;
				paint.setColor(Color.rgb(143, 207, 255));
				paint.setAlpha(96);
				canvas.drawRect(mTmpRect, paint);
				paint.setAlpha(255);
			}
		}
	}
	
	@Override
	public void renewDrawing() {
		invalidate();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		if (key.compareTo("taskView_fontSize") == 0) {
			mFontSize = Float.valueOf(prefs.getString("taskView_fontSize", "12"));
			invalidate();
		} else if (key.compareTo("taskView_showFinishedTasks") == 0) {
			mShowFinihedTasks = sharedPrefs.getBoolean("taskView_showFinishedTasks", false);
		}
		renewDrawing();
	}
	
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	                           float velocityY) {
	      	return false;
	    }

	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	      return super.onDoubleTap(e);
	    }

		@Override
		public void onLongPress(MotionEvent e) {
			performLongClickEvent();
			performLongClickEvent();
			super.onLongPress(e);
		}
	}
	
	@Override
	public void performTouchEvent(MotionEvent event) {
		super.performTouchEvent(event);
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN :
			selectedEvent = getCalendarEvent(event.getX() + getScrollX(), event.getY() + getScrollY());
			this.invalidate();
			break;
		case MotionEvent.ACTION_MOVE :
			break;
		case MotionEvent.ACTION_UP :
			break;
		}
	}
}
