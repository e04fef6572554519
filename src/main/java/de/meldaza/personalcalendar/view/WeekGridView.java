/*
 * Draws one week as eight grid cells. onDraw shapes the grid from the view's proportions and the
 * cells-layout preference. It fills the first seven cells through drawDay, which draws the header
 * and hands the events on to drawEvents and drawEvent, and fills the eighth through drawMiniMonth
 * or drawWeekNumber. The week starts on the day getWeekStartDay derives from the current date and
 * the week-start setting, and readCalendarEvents loads exactly those seven days. Each draw records
 * the cell rectangles, the day starts and the rectangles of the drawn events, and the touch
 * handlers later map a finger back to a day and an event through these. Flings in the app page the
 * weeks through the main activity.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The week cells view (mode 5): the seven days of a week as cells of a grid, two columns by four
 * rows (four by two when wider than high), each with its date, weather and events. The eighth
 * cell holds a small month calendar, or the week number.
 */
public class WeekGridView extends CalendarView {
	private static final String TAG = WeekGridView.class.getSimpleName();
	/**
	 * Used only in drawMiniMonth, to find the last millisecond of the marked week.
	 */
	private static final long DAY_MILLIS = 24L * 3600 * 1000;

	/** Font size of a widget, in dp. */
	public int fontSizeWidget = 11;
	/** Draws the month calendar into the eighth cell. */
	public boolean mShowMiniMonth;
	/** One line per event instead of wrapped titles. */
	public boolean mSingleLine;
	/** Colour of the day headers in the widgets' newer layout. */
	public int mWidgetColor;
	/**
	 * When set, drawEvent writes "start-end" instead of the start time alone.
	 */
	private boolean mShowEndTime;
	/** 0: the days run down the columns; 1: along the rows. */
	private int mCellsLayout;
	/** The font preference "fontSize_weekCells" over 10. */
	private float mFontScale = 1f;
	/**
	 * Cell rectangles from the last onDraw; index 7 is the eighth cell. The entries are null until
	 * the first draw, and getCellAt skips null entries.
	 */
	private final RectF[] mCells = new RectF[8];
	/**
	 * Start time of each day cell's date, filled in onDraw and read by performTouchEvent to select
	 * the touched day.
	 */
	private final long[] mCellDays = new long[7];
	/**
	 * The cell hit by the last ACTION_DOWN, or -1. performDoubleTap checks it against 7.
	 */
	private int mTouchedCell = -1;
	/**
	 * drawDay falls back to the short format when the long one is wider than the room left of the
	 * weather.
	 */
	private final SimpleDateFormat mHeaderFormat = new SimpleDateFormat("EEEE d. MMMM");
	private final SimpleDateFormat mHeaderFormatShort = new SimpleDateFormat("EE d.M.");
	private final SimpleDateFormat mTitleFormat = new SimpleDateFormat("MMM yyyy");

	public WeekGridView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, false);
		init();
	}

	/**
	 * Widget constructor: there is no attribute set, and init creates no gesture detector.
	 */
	public WeekGridView(Context context, boolean widgetMode) {
		super(context, null, 0, widgetMode);
		init();
	}

	/**
	 * Preferences are read before the first draw. Only the app gets a fling detector, so a widget
	 * never pages by fling.
	 */
	private void init() {
		readPreferences(sharedPrefs);
		if (!mWidgetMode)
			gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
	}

	/**
	 * Both numeric preferences are stored as strings. If one fails to parse, the catch keeps the
	 * old value of that field and of every field after it: a bad layout value also leaves the font
	 * scale unchanged.
	 */
	private void readPreferences(SharedPreferences prefs) {
		mShowMiniMonth = prefs.getBoolean("pref_viewsWeekShowMinicalendar", true);
		mSingleLine = prefs.getBoolean("pref_WGVSingleLine", false);
		mShowEndTime = prefs.getBoolean("pref_viewsWeeksShowEventEndTime", false);
		try {
			mCellsLayout = Integer.valueOf(prefs.getString("pref_weekView_cells_layout", "0"));
			// A stored "10" gives scale 1, and "15" gives 1.5.
			mFontScale = Float.valueOf(prefs.getString("fontSize_weekCells", "10")) / 10f;
		} catch (NumberFormatException e) {
			Log.w(TAG, "week cells preference not a number");
		}
	}

	/** The first day of the shown week (midnight). */
	private Calendar getWeekStartDay() {
		// The clone keeps the shown date from moving. DAY_OF_WEEK runs from 1 (Sunday) to 7, so
		// minus 1 it is on the same 0-based scale as weekStart. Example: a Wednesday (4) with week
		// start 1 gives gap 4-1-1 = 2, two days back to Monday. A Sunday (1) gives -1, which wraps
		// to 6.
		Calendar start = (Calendar) getDate().clone();
		int weekStart = mWidgetMode ? mWeekStartWidget : mWeekStart;
		int gap = start.get(Calendar.DAY_OF_WEEK) - 1 - weekStart;
		if (gap < 0)
			gap += 7;
		start.add(Calendar.DAY_OF_YEAR, -gap);
		return start;
	}

	/** Loads the shown week. */
	@Override
	protected void readCalendarEvents() {
		Calendar start = getWeekStartDay();
		Calendar end = (Calendar) start.clone();
		// The end is exclusive, seven days after the start, so readCalendarEvents covers exactly
		// the seven cells.
		end.add(Calendar.DAY_OF_YEAR, 7);
		readCalendarEvents(start.getTimeInMillis(), end.getTimeInMillis());
	}

	/** Moves one week forward. */
	@Override
	public void increase(int amount) {
		// The events have to be reloaded because readCalendarEvents covers only the seven shown
		// days.
		getDate().add(Calendar.WEEK_OF_YEAR, 1);
		readCalendarEvents();
		mRedraw = true;
	}

	/** Moves one week back. */
	@Override
	public void decrease(int amount) {
		getDate().add(Calendar.WEEK_OF_YEAR, -1);
		readCalendarEvents();
		mRedraw = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Before layout the size is zero and every cell would be empty, so nothing is drawn.
		if (getWidth() == 0 || getHeight() == 0)
			return;
		// The event hit rectangles are rebuilt on every draw, so stale positions never answer a
		// touch.
		mEventRectMap.clear();
		if (!mWidgetMode && context instanceof PersonalCalendarMain)
			mForecast = PersonalCalendarMain.mDailyForecastWeather;
		// Widgets use a fixed dp size, while the app scales the default size by the preference;
		// density then converts to pixels. Example: 12 * 1.5 at density 2 gives 36 px.
		float fontSize = (mWidgetMode ? fontSizeWidget : mDefaultFontSize * mFontScale) * density;
		// Views wider than high get four columns by two rows, the others two by four; either way
		// there are eight cells.
		boolean wide = getWidth() > getHeight();
		int columns = wide ? 4 : 2;
		int rows = wide ? 2 : 4;
		float cellWidth = getWidth() / (float) columns;
		float cellHeight = getHeight() / (float) rows;

		// Only the older widget design gets a translucent dark backing; holo designs leave the
		// widget background showing.
		if (mWidgetMode && mHoloWidgetDesign <= 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(160, 0, 0, 0));
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

		Calendar day = getWeekStartDay();
		Calendar weekStartDay = (Calendar) day.clone();
		// Layout 1 fills row by row, and layout 0 (or any other value) fills column by column. On
		// a 2x4 grid, layout 1 puts i=3 in column 1, row 1, and layout 0 puts it in column 0, row
		// 3. In every case i=7 lands in the last column and row, the bottom right.
		for (int i = 0; i < 8; i++) {
			int column = mCellsLayout == 1 ? i % columns : i / rows;
			int row = mCellsLayout == 1 ? i / columns : i % rows;
			mCells[i] = new RectF(column * cellWidth, row * cellHeight, (column + 1) * cellWidth, (row + 1) * cellHeight);
			if (i < 7) {
				// The day's start is recorded before the calendar advances, so index i matches
				// cell i.
				mCellDays[i] = day.getTimeInMillis();
				drawDay(canvas, day, mCells[i], fontSize);
				day.add(Calendar.DAY_OF_YEAR, 1);
			} else if (mShowMiniMonth) {
				// weekStartDay is passed because day has already moved past the week.
				drawMiniMonth(canvas, mCells[i], fontSize, weekStartDay);
			} else {
				drawWeekNumber(canvas, mCells[i], weekStartDay);
			}
		}

		// grid
		paint.setStyle(Paint.Style.STROKE);
		// A hairline without anti-aliasing, drawn 1 px inside the right and bottom edges, so
		// neighbouring cells share one crisp line.
		paint.setStrokeWidth(0);
		paint.setAntiAlias(false);
		paint.setColor(mHoloWidgetDesign == 3 ? Color.DKGRAY : Color.GRAY);
		for (RectF cell : mCells)
			canvas.drawRect(cell.left, cell.top, cell.right - 1, cell.bottom - 1, paint);
		paint.setStyle(Paint.Style.FILL);

		if (!mWidgetMode) {
			// The activity title is set only while view mode 5 is current.
			if (getViewMode() == 5)
				((PersonalCalendarMain) context).setTitleText(getResources().getString(R.string.week) + " "
						+ getWeekNumber(weekStartDay) + "   " + mTitleFormat.format(getDate().getTime()));
		}
		mRedraw = false;
	}

	/** Week of the year of the week beginning on the given day (a week belongs to the year of its fourth day). */
	private int getWeekNumber(Calendar weekStartDay) {
		// The fourth day of a week always lies in the year the week counts for, so its
		// WEEK_OF_YEAR, with at least four days in the first week, is the week number. The first
		// weekday still comes from the calendar's own settings.
		Calendar cal = (Calendar) weekStartDay.clone();
		cal.setMinimalDaysInFirstWeek(4);
		cal.add(Calendar.DAY_OF_YEAR, 3);
		return cal.get(Calendar.WEEK_OF_YEAR);
	}

	private int lightText(boolean today) {
		// Design 3 uses dark text, the others light text; today's text is more opaque (alpha 208
		// against 160).
		int color = mHoloWidgetDesign == 3 ? (today ? Color.argb(208, 0, 0, 0) : Color.argb(160, 7, 7, 7))
				: (today ? Color.argb(208, 255, 255, 255) : Color.argb(160, 250, 250, 250));
		return mLighten ? ColorProfile.lighten(color) : color;
	}

	/** One day cell: header with date and weather, the events, and the marks for today and past days. */
	private void drawDay(Canvas canvas, Calendar day, RectF cell, float fontSize) {
		ColorProfile profile = ColorProfile.mColorProfile;
		// compareTo compares exact milliseconds, so the day counts as today only when it holds the
		// same instant as mToday.
		boolean isToday = day.compareTo(mToday) == 0;
		int body, header;
		switch (day.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				body = profile.getColorSunday();
				header = profile.getColorSundayDk();
				break;
			case Calendar.SATURDAY:
				body = profile.getColorSaturday();
				header = profile.getColorSaturdayDk();
				break;
			default:
				body = profile.getColorWeekday1();
				header = profile.getColorWeekday1Dk();
				break;
		}
		// mTodayMarker 0 recolours the whole cell, 2 draws a frame further down, and any other
		// value recolours only the header.
		if (isToday && mTodayMarker == 0) {
			body = profile.getColorToday();
			header = profile.getColorTodayDk();
		} else if (isToday && mTodayMarker != 2) {
			header = profile.getColorToday();
		}
		if (mWidgetMode && mNewWidgetStlye)
			header = mWidgetColor;
		float headerHeight = fontSize * 1.6f;
		boolean holo = mHoloWidgetDesign > 0;

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		// Holo design 2 leaves ordinary cells unfilled and paints only today's body.
		if (mHoloWidgetDesign != 2 || isToday) {
			paint.setColor(body);
			if (holo)
				paint.setAlpha(isToday && mHoloWidgetDesign == 1 ? 80 : 32);
			canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.bottom, paint);
		}
		paint.setColor(header);
		if (holo && !(mWidgetMode && mNewWidgetStlye))
			paint.setAlpha(64);
		canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.top + headerHeight, paint);
		// The selection tint goes over the fills but under the text and events, so these keep
		// their colours.
		if (!mWidgetMode)
			markSelection(canvas, day, cell);
		if (isToday && mTodayMarker == 2) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2 * density);
			paint.setColor(profile.getColorToday());
			canvas.drawRect(cell.left + density, cell.top + density, cell.right - density, cell.bottom - density, paint);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
		}

		// header: date on the left, weather on the right
		float padding = 3 * density;
		// Centres text about 0.75 font size tall in the header. With a 20 px font the header is 32
		// px, and the baseline sits (32 + 15) / 2 = 23.5 px below the cell top.
		float baseline = cell.top + (headerHeight + fontSize * 0.75f) / 2;
		float right = cell.right - padding;
		paint.setAntiAlias(true);
		paint.setTextSize(fontSize);
		int headerText = holo && !(mWidgetMode && mNewWidgetStlye) ? lightText(isToday) : ColorProfile.getAutoColor(header);
		// The weather is laid out right to left (temperatures, then icon), and each piece moves
		// right leftwards, so the date gets only the remaining width.
		DayForecast forecast = mShowWeather ? getForecast(day) : null;
		if (forecast != null) {
			// The int casts truncate toward zero, so 21.7 shows as 21 and -3.4 as -3.
			String temps = (int) forecast.forecastTemp.day + "°/" + (int) forecast.forecastTemp.night + "°";
			paint.setTypeface(mTfNormal);
			paint.setTextSize(fontSize * 0.85f);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(headerText);
			canvas.drawText(temps, right, baseline, paint);
			right -= paint.measureText(temps) + density;
			Bitmap icon = getWeatherIcon(forecast);
			if (icon != null) {
				float size = headerHeight - 2 * density;
				canvas.drawBitmap(icon, null, new RectF(right - size, cell.top + density, right, cell.top + density + size), paint);
				right -= size;
			}
			paint.setTextSize(fontSize);
		}
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setColor(headerText);
		String date = mHeaderFormat.format(day.getTime());
		float width = right - cell.left - 2 * padding;
		if (paint.measureText(date) > width)
			date = mHeaderFormatShort.format(day.getTime());
		// The width is clamped at 0 because the weather can use up the whole header; breakText
		// then clips even the short format.
		int chars = paint.breakText(date, true, Math.max(width, 0), null);
		canvas.drawText(date.substring(0, chars), cell.left + padding, baseline, paint);

		drawEvents(canvas, day, cell, headerHeight, fontSize);

		// The veil for past days is drawn last, so it dims the events too.
		if (mMarkPassedEvents && day.before(mToday)) {
			paint.setColor(Color.rgb(250, 250, 250));
			paint.setAlpha(112);
			canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.bottom, paint);
		}
	}

	/**
	 * The events of the day in the cell: all-day and longer events as bars first, then the
	 * timed events and the tasks. What does not fit is counted in a red "+n".
	 */
	private void drawEvents(Canvas canvas, Calendar day, RectF cell, float top, float fontSize) {
		// Tasks go last even when they are all-day. The bars are all-day events and events begun
		// before this day's start. Within each group the order of getEventsForDay is kept.
		ArrayList<CalendarEvent> bars = new ArrayList<CalendarEvent>();
		ArrayList<CalendarEvent> timed = new ArrayList<CalendarEvent>();
		ArrayList<CalendarEvent> tasks = new ArrayList<CalendarEvent>();
		long dayStart = day.getTimeInMillis();
		for (CalendarEvent calEvent : getEventsForDay(day, mCalendarService, mWidgetMode, true).values()) {
			if (calEvent.isTask)
				tasks.add(calEvent);
			else if (calEvent.allDay || calEvent.getdtstart() < dayStart)
				bars.add(calEvent);
			else
				timed.add(calEvent);
		}
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(bars);
		events.addAll(timed);
		events.addAll(tasks);

		float padding = 3 * density;
		float lineHeight = fontSize * 1.3f;
		float x = cell.left + padding;
		float width = cell.width() - 2 * padding;
		float y = cell.top + top + density;
		int shown = 0;
		for (CalendarEvent calEvent : events) {
			// The background tint is drawn for every such event, including those later cut off, so
			// several tints stack.
			if (calEvent.drawColorAsBackground(mCalendarService)) {
				paint.setColor(calEvent.getDrawingColor(mCalendarService));
				paint.setAlpha(48);
				canvas.drawRect(cell.left + 1, cell.top + top, cell.right, cell.bottom, paint);
			}
			// Events without a drawn title count as shown and never add to the "+n".
			if (!calEvent.drawEventTitle(mCalendarService)) {
				shown++;
				continue;
			}
			// Drawing stops at the first event whose line would cross the bottom; all the events
			// left count toward "+n". Example: 9 events with 6 shown gives "+3".
			if (y + lineHeight > cell.bottom - density)
				break;
			float height = drawEvent(canvas, calEvent, dayStart, x, y, width, cell.bottom - density, fontSize, lineHeight);
			// The rectangle spans the full cell width over all the event's lines, for the touch
			// lookup.
			mEventRectMap.put(new RectF(cell.left, y, cell.right, y + height), calEvent);
			y += height + density;
			shown++;
		}
		if (shown < events.size()) {
			paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
			paint.setTextSize(fontSize);
			paint.setTextAlign(Paint.Align.RIGHT);
			paint.setColor(Color.RED);
			canvas.drawText("+" + (events.size() - shown), cell.right - padding, cell.bottom - padding, paint);
			paint.setTextAlign(Paint.Align.LEFT);
		}
	}

	/**
	 * One event from top y; returns the height used. Bars carry the title on the event colour,
	 * timed events have a colour mark, the time and the title, tasks a check box.
	 */
	private float drawEvent(Canvas canvas, CalendarEvent calEvent, long dayStart, float x, float y, float width, float bottom, float fontSize, float lineHeight) {
		int color = calEvent.getDrawingColor(mCalendarService);
		boolean holo = mWidgetMode && mHoloWidgetDesign > 0;
		String title = calEvent.getTitle();
		// Only the first line of a multi-line title is drawn.
		if (title.indexOf('\n') >= 0)
			title = title.substring(0, title.indexOf('\n'));
		paint.setTypeface(calEvent.isTask || calEvent.getAvailability() == CalendarEvent.AVAILABILITY_FREE ? mTfItalic : mTfNormal);
		paint.setTextSize(fontSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		float baseline = y + fontSize;

		// This is the same test as the bar group in drawEvents, so bars always take exactly one
		// line, however long their title.
		if (!calEvent.isTask && (calEvent.allDay || calEvent.getdtstart() < dayStart)) {
			paint.setColor(color);
			paint.setAlpha(mDrawTransparent ? 144 : 255);
			canvas.drawRect(x, y, x + width, y + lineHeight, paint);
			paint.setColor(calEvent.getVisibleTextColor(mCalendarService, highContrast));
			int chars = paint.breakText(title, true, width - 4 * density, null);
			canvas.drawText(title.substring(0, chars), x + 2 * density, baseline, paint);
			return lineHeight;
		}

		float textX;
		int textColor;
		if (calEvent.isTask) {
			float box = fontSize * 0.8f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			// A task is overdue when it has an end, that end is before now, and taskState is not
			// 2.
			boolean overdue = !calEvent.noDtEnd && calEvent.getDateEnd().before(Calendar.getInstance()) && calEvent.taskState != 2;
			paint.setColor(overdue ? Color.RED : (holo ? Color.LTGRAY : Color.BLACK));
			canvas.drawRect(x + 1, baseline - box, x + 1 + box, baseline, paint);
			paint.setStyle(Paint.Style.FILL);
			textX = x + box + 4 * density;
			textColor = holo ? Color.LTGRAY : Color.BLACK;
		} else {
			paint.setColor(color);
			canvas.drawRect(x, y + 2 * density, x + 3 * density, y + lineHeight - density, paint);
			textX = x + 5 * density;
			textColor = autoContrast ? calEvent.getVisibleTextColor2(mCalendarService) : color;
			String time = mDateFormatHHMM.format(calEvent.getDateStart().getTime());
			if (mShowEndTime)
				time += "-" + mDateFormatHHMM.format(calEvent.getDateEnd().getTime());
			title = time + " " + title;
		}
		if (holo && mLighten)
			textColor = ColorProfile.lighten(textColor);
		paint.setColor(textColor);

		float textWidth = x + width - textX;
		int chars = paint.breakText(title, true, textWidth, null);
		canvas.drawText(title.substring(0, chars), textX, baseline, paint);
		float height = lineHeight;
		// the rest of the title on further lines, as long as the cell has room
		while (!mSingleLine && chars < title.length() && y + height + lineHeight <= bottom) {
			title = title.substring(chars).trim();
			chars = paint.breakText(title, true, textWidth, null);
			baseline += lineHeight;
			canvas.drawText(title.substring(0, chars), textX, baseline, paint);
			height += lineHeight;
		}
		return height;
	}

	/** The month of the shown week as a small calendar; the week's days are marked. */
	private void drawMiniMonth(Canvas canvas, RectF cell, float fontSize, Calendar weekStartDay) {
		ColorProfile profile = ColorProfile.mColorProfile;
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		paint.setColor(profile.colorOffside);
		if (mHoloWidgetDesign > 0)
			paint.setAlpha(32);
		canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.bottom, paint);

		// The month is taken from the shown date, not from the week start, so a week spanning two
		// months shows the current date's month.
		Calendar month = (Calendar) getDate().clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		int weekStart = mWidgetMode ? mWeekStartWidget : mWeekStart;
		float padding = 3 * density;
		// Eight rows: the title, the weekday initials, and up to six weeks.
		float rowHeight = (cell.height() - 2 * padding) / 8;
		float columnWidth = (cell.width() - 2 * padding) / 7;
		float size = Math.min(fontSize, rowHeight * 0.85f);
		int textColor = mHoloWidgetDesign > 0 ? lightText(false) : profile.textColorDateTime;
		paint.setAntiAlias(true);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setColor(textColor);
		canvas.drawText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), cell.centerX(), cell.top + padding + rowHeight * 0.8f, paint);

		// weekday initials, then the weeks of the month
		Calendar cal = (Calendar) month.clone();
		// The same gap rule as getWeekStartDay backs up to the first grid day, which may fall in
		// the previous month.
		int gap = cal.get(Calendar.DAY_OF_WEEK) - 1 - weekStart;
		if (gap < 0)
			gap += 7;
		cal.add(Calendar.DAY_OF_YEAR, -gap);
		paint.setTypeface(mTfNormal);
		for (int j = 0; j < 7; j++) {
			String name = mDateFormatEE.format(cal.getTime());
			canvas.drawText(name.substring(0, Math.min(2, name.length())), cell.left + padding + (j + 0.5f) * columnWidth, cell.top + padding + rowHeight * 1.8f, paint);
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		// The initials loop moved seven days ahead; this returns to the first grid day.
		cal.add(Calendar.DAY_OF_YEAR, -7);
		long weekFrom = weekStartDay.getTimeInMillis();
		long weekTo = weekFrom + 7 * DAY_MILLIS - 1;
		// Row 0 is always drawn because it may start in the previous month. A later row that
		// starts outside the month ends the calendar.
		for (int row = 0; row < 6; row++) {
			if (row > 0 && cal.get(Calendar.MONTH) != month.get(Calendar.MONTH))
				break;
			for (int j = 0; j < 7; j++) {
				float left = cell.left + padding + j * columnWidth;
				float rowTop = cell.top + padding + (row + 2) * rowHeight;
				// Days outside the month stay blank but still advance, which keeps the columns
				// aligned.
				if (cal.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
					long time = cal.getTimeInMillis();
					if (time >= weekFrom && time <= weekTo) {
						paint.setColor(Color.rgb(143, 207, 255));
						paint.setAlpha(96);
						canvas.drawRect(left, rowTop, left + columnWidth, rowTop + rowHeight, paint);
					}
					boolean today = cal.compareTo(mToday) == 0;
					int color = cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && mHoloWidgetDesign == 0 ? profile.textColorSunday : textColor;
					if (today) {
						paint.setColor(profile.getColorToday());
						canvas.drawRect(left + density, rowTop, left + columnWidth - density, rowTop + rowHeight, paint);
						color = ColorProfile.getAutoColor(profile.getColorToday());
					}
					paint.setTypeface(today ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : mTfNormal);
					paint.setColor(color);
					canvas.drawText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), left + columnWidth / 2, rowTop + rowHeight * 0.85f, paint);
				}
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/** The week number, large, in the eighth cell. */
	private void drawWeekNumber(Canvas canvas, RectF cell, Calendar weekStartDay) {
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		paint.setColor(ColorProfile.mColorProfile.colorOffside);
		if (mHoloWidgetDesign > 0)
			paint.setAlpha(32);
		canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.bottom, paint);
		String text = getResources().getString(R.string.week) + " " + getWeekNumber(weekStartDay);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setTextAlign(Paint.Align.CENTER);
		// The size is the smaller of 30% of the cell height and a width-based estimate. Example: a
		// 7-character text in a 200 x 150 cell gives min(45, 200*0.8/7*1.6 ≈ 36.6) = 36.6.
		paint.setTextSize(Math.min(cell.height() * 0.3f, cell.width() * 0.8f / Math.max(text.length(), 1) * 1.6f));
		paint.setColor(mHoloWidgetDesign == 3 ? Color.argb(128, 48, 48, 48) : Color.rgb(191, 191, 191));
		canvas.drawText(text, cell.centerX(), cell.centerY() + paint.getTextSize() / 3, paint);
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/** Tints the cell of the selected day under its events, which keep their colours. */
	private void markSelection(Canvas canvas, Calendar day, RectF cell) {
		if (!(mMarkSelectedDay || mUseSingleTap))
			return;
		// Compares year and day of year only, so the time of day does not matter.
		if (day.get(Calendar.YEAR) == mDateSelected.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == mDateSelected.get(Calendar.DAY_OF_YEAR)) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(143, 207, 255));
			paint.setAlpha(96);
			canvas.drawRect(cell.left + 1, cell.top + 1, cell.right, cell.bottom, paint);
		}
	}

	private int getCellAt(float x, float y) {
		// The first cell containing the point wins, so on a shared edge the lower index is picked.
		for (int i = 0; i < mCells.length; i++)
			if (mCells[i] != null && mCells[i].contains(x, y))
				return i;
		return -1;
	}

	/** A touch selects the day and the event under the finger. */
	@Override
	public void performTouchEvent(MotionEvent event) {
		// The superclass sees every event first; only ACTION_DOWN changes the selection here.
		super.performTouchEvent(event);
		if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
			return;
		mTouchedCell = getCellAt(event.getX(), event.getY());
		// Only the day cells select; a touch on the eighth cell or outside clears the selected
		// event.
		if (mTouchedCell >= 0 && mTouchedCell < 7) {
			setSelectedDate(mCellDays[mTouchedCell]);
			selectedEvent = getCalendarEvent(event.getX(), event.getY());
		} else {
			selectedEvent = null;
		}
		invalidate();
	}

	/** Opens the touched event, the month from the month calendar, or else the day. */
	@Override
	public void performDoubleTap() {
		if (mWidgetMode || !(context instanceof PersonalCalendarMain))
			return;
		// A double tap on the eighth cell, when the mini month is shown, switches to view 1.
		// Otherwise the event taken at the last touch opens for editing, and when there is none
		// the superclass handles the tap.
		if (mTouchedCell == 7 && mShowMiniMonth)
			((PersonalCalendarMain) context).changeView(1);
		else if (selectedEvent != null)
			editEvent(selectedEvent, context, -1);
		else
			super.performDoubleTap();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		// A null key carries no change. Widgets keep the preferences they read at construction.
		if (key != null && !mWidgetMode)
			readPreferences(prefs);
	}

	/** Flings page the weeks, sideways or up and down as the fling preference says. */
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Both limits are raw pixels and pixels per second, not scaled by density.
		 */
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A fling resets the tap count, so it is never taken as part of a double tap.
			mClickCount = 0;
			if (e1 == null || !(context instanceof PersonalCalendarMain) || PersonalCalendarMain.isSliderOpen())
				return false;
			PersonalCalendarMain main = (PersonalCalendarMain) context;
			float diffX = e1.getX() - e2.getX();
			float diffY = e1.getY() - e2.getY();
			// The larger axis decides the direction; the other one is ignored.
			boolean horizontal = Math.abs(diffX) > Math.abs(diffY);
			// Any value other than "vertical" pages sideways.
			if (mDefaultFlingDirection.equals("vertical")) {
				if (horizontal || Math.abs(diffY) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_THRESHOLD_VELOCITY)
					return false;
				// A positive diffY means the finger moved up.
				if (diffY > 0)
					main.onTopSwipe();
				else
					main.onBottomSwipe();
			} else {
				if (!horizontal || Math.abs(diffX) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
					return false;
				if (diffX > 0)
					main.onLeftSwipe();
				else
					main.onRightSwipe();
			}
			return true;
		}
	}
}
