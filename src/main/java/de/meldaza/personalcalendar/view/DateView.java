/*
 * Draws a date block on a background coloured for today, Sunday, Saturday or other days, with an
 * optional weather row below it. onDraw picks the colours, builds three or four text lines, scales
 * them to fit the view, draws them and the weather, and then in an app Activity calls
 * checkEventList. checkEventList collects the day's all-day events and tasks and compares them
 * with the last list it filled. When they differ, fillEventList creates or updates the adapter of
 * the sibling ListView. A font preference change resets mListDay so that the next draw refills the
 * list with the new size.
 */
package de.meldaza.personalcalendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.EventListViewAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * The date block of the day pane and of the single-day pages: weekday, day number, month and year
 * on the colour of the day, with the day's weather. In the app it also fills the ListView
 * R.id.lvEvents beside it with the day's all-day events and open tasks, which the day's time grid
 * does not show with their titles.
 */
public class DateView extends CalendarView {
	private static final String TAG = DateView.class.getSimpleName();

	private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EEEE");
	private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMMM");
	private final SimpleDateFormat mYearFormat = new SimpleDateFormat("yyyy");
	private final SimpleDateFormat mMonthYearFormat = new SimpleDateFormat("MMMM yyyy");
	/** The font preference "fontSize_combiDate" over 10. */
	private float mFontScale;
	/** The events the list shows, and the day they were read for. */
	private ArrayList<CalendarEvent> mListEvents = new ArrayList<CalendarEvent>();
	/**
	 * -1 means no list has been filled yet; onSharedPreferenceChanged sets it back to -1 so the
	 * next checkEventList refills even when the events are unchanged.
	 */
	private long mListDay = -1;

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs, 0, false);
		// sharedPrefs comes from the superclass and is read right after its constructor has run.
		mFontScale = readFontScale();
		if (context instanceof PersonalCalendarMain)
			gestureDetector = new GestureDetector(context, new SwipeGestureDetector());
	}

	private float readFontScale() {
		try {
			// The stored string is divided by ten, so "12" gives 1.2; a non-numeric value falls
			// back to scale 1.
			return Float.valueOf(sharedPrefs.getString("fontSize_combiDate", "10")) / 10f;
		} catch (NumberFormatException e) {
			return 1f;
		}
	}

	/**
	 * Both branches return pixels: getDimension already converts, and the fallback multiplies dp
	 * by density, e.g. 14 dp at density 2 gives 28 px.
	 */
	private float dimension(int id, float fallbackDp) {
		try {
			return getResources().getDimension(id);
		} catch (Resources.NotFoundException e) {
			return fallbackDp * density;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// In the app the forecast is taken from the activity's static field on every draw; a
		// widget keeps its own mForecast.
		if (!mWidgetMode && context instanceof PersonalCalendarMain)
			mForecast = PersonalCalendarMain.mDailyForecastWeather;
		Calendar day = getDate();
		// compareTo compares instants, so this is true just when both calendars hold the same
		// millisecond time.
		boolean isToday = day.compareTo(mToday) == 0;
		int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
		ColorProfile profile = ColorProfile.mColorProfile;
		boolean newStyle = mWidgetMode && mNewWidgetStlye;

		int background;
		// Today takes precedence over the weekend colours.
		if (isToday)
			background = profile.getColorToday();
		else if (dayOfWeek == Calendar.SUNDAY)
			background = profile.getColorSunday();
		else if (dayOfWeek == Calendar.SATURDAY)
			background = profile.getColorSaturday();
		else
			background = profile.getColorWeekday1();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(false);
		// The new widget style draws no background. Holo design 2 fills only today, and designs
		// above 0 fill translucently: alpha 80 for today in design 1, otherwise 32.
		if (!newStyle && (mHoloWidgetDesign != 2 || isToday)) {
			paint.setColor(background);
			if (mHoloWidgetDesign > 0)
				paint.setAlpha(isToday && mHoloWidgetDesign == 1 ? 80 : 32);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}

		int textColor;
		// Holo designs 1 and 2 use light text and design 3 dark text; any other value uses the
		// profile's colours.
		switch (mHoloWidgetDesign) {
			case 1:
			case 2:
				textColor = isToday ? Color.argb(208, 255, 255, 255) : Color.argb(160, 250, 250, 250);
				break;
			case 3:
				textColor = isToday ? Color.argb(208, 0, 0, 0) : Color.argb(160, 7, 7, 7);
				break;
			default:
				textColor = dayOfWeek == Calendar.SUNDAY ? profile.textColorSunday : profile.textColorDateTime;
				break;
		}
		if (mWidgetMode && mHoloWidgetDesign > 0 && mLighten)
			textColor = ColorProfile.lighten(textColor);

		// the lines of the block, their sizes and typefaces
		String[] lines;
		float[] sizes;
		float weekdaySize = dimension(R.dimen.font_size_dateView_weekday, 14) * mFontScale;
		float daySize = dimension(R.dimen.font_size_dateView_day, 40) * mFontScale;
		float monthSize = dimension(R.dimen.font_size_dateView_month, 14) * mFontScale;
		float yearSize = dimension(R.dimen.font_size_dateView_year, 12) * mFontScale;
		// The new widget style puts month and year on one line, giving three lines instead of
		// four.
		if (newStyle) {
			lines = new String[] {mWeekdayFormat.format(day.getTime()), String.valueOf(day.get(Calendar.DAY_OF_MONTH)), mMonthYearFormat.format(day.getTime())};
			sizes = new float[] {weekdaySize, daySize, monthSize};
		} else {
			lines = new String[] {mWeekdayFormat.format(day.getTime()), String.valueOf(day.get(Calendar.DAY_OF_MONTH)), mMonthFormat.format(day.getTime()), mYearFormat.format(day.getTime())};
			sizes = new float[] {weekdaySize, daySize, monthSize, yearSize};
		}
		DayForecast forecast = mShowWeather ? getForecast(day) : null;
		float iconSize = forecast != null ? dimension(R.dimen.weatherIcon_size_dateView, 32) * mFontScale : 0;

		// the block is scaled down when it does not fit the view
		float padding = 3 * density;
		// Each line needs 1.15 times its size. With sizes 14, 40, 14 and 12 and a 32 px icon, this
		// gives 80 × 1.15 + 32 = 124 px. A 100 px view with 3 px padding then gets scale 94/124 ≈
		// 0.758, and y starts at max(3, (100 − 94)/2) = 3.
		float needed = iconSize;
		for (float size : sizes)
			needed += size * 1.15f;
		float scale = Math.min(1f, (getHeight() - 2 * padding) / needed);
		float y = Math.max(padding, (getHeight() - needed * scale) / 2);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textColor);
		for (int i = 0; i < lines.length; i++) {
			// Index 1 is the day number, the only bold line.
			paint.setTypeface(i == 1 ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : mTfNormal);
			paint.setTextSize(sizes[i] * scale);
			float width = paint.measureText(lines[i]);
			// Width is fitted per line after the height scale; y still advances by the unshrunk
			// size, so the vertical layout does not move.
			if (width > getWidth() - 2 * padding)
				paint.setTextSize(paint.getTextSize() * (getWidth() - 2 * padding) / width);
			y += sizes[i] * scale * 1.15f;
			// The baseline is raised by 0.2 of the line size so descenders stay inside the line's
			// slot.
			canvas.drawText(lines[i], getWidth() / 2f, y - sizes[i] * scale * 0.2f, paint);
		}

		// y now marks the bottom of the last text line, where the weather row starts.
		if (forecast != null)
			drawWeather(canvas, forecast, iconSize * scale, y, textColor);

		// fillEventList casts context to Activity, so widgets and other contexts skip the list.
		if (!mWidgetMode && context instanceof Activity)
			checkEventList();
		mRedraw = false;
	}

	/** Icon and day/night temperatures centred in a row from top y. */
	private void drawWeather(Canvas canvas, DayForecast forecast, float iconSize, float y, int textColor) {
		// The int casts truncate toward zero, e.g. 21.7 becomes 21 and −3.6 becomes −3.
		String temps = (int) forecast.forecastTemp.day + "°/" + (int) forecast.forecastTemp.night + "°";
		paint.setTypeface(mTfNormal);
		paint.setTextSize(iconSize * 0.45f);
		paint.setTextAlign(Paint.Align.LEFT);
		Bitmap icon = getWeatherIcon(forecast);
		float rowWidth = (icon != null ? iconSize : 0) + paint.measureText(temps);
		// The row is centred but clamped at 0, so a row wider than the view starts at the left
		// edge.
		float x = Math.max(0, (getWidth() - rowWidth) / 2);
		if (icon != null) {
			// The alpha affects only the bitmap, because the setColor below replaces the paint's
			// alpha with that of textColor.
			if (mHoloWidgetDesign > 0)
				paint.setAlpha(160);
			canvas.drawBitmap(icon, null, new RectF(x, y, x + iconSize, y + iconSize), paint);
			x += iconSize;
		}
		paint.setColor(textColor);
		canvas.drawText(temps, x, y + iconSize * 0.65f, paint);
	}

	/**
	 * Lists the day's all-day events and open tasks in the sibling list when they differ from the
	 * ones shown; the list is changed after the drawing pass.
	 */
	private void checkEventList() {
		// The list needs the service for events and a parent to search for lvEvents.
		if (mCalendarService == null || !(getParent() instanceof View))
			return;
		// The clone lets the posted Runnable keep this day even if the view's date changes before
		// it runs.
		final Calendar day = (Calendar) getDate().clone();
		final TreeMap<Long, CalendarEvent> items = new TreeMap<Long, CalendarEvent>();
		// The TreeMap orders the kept items by ascending key, which fixes the list order.
		for (java.util.Map.Entry<Long, CalendarEvent> entry : getEventsForDay(day, mCalendarService, false, true).entrySet())
			if (entry.getValue().allDay || entry.getValue().isTask)
				items.put(entry.getKey(), entry.getValue());
		final ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(items.values());
		// ArrayList.equals compares elements in order, so a reordered list counts as changed.
		if (day.getTimeInMillis() == mListDay && events.equals(mListEvents))
			return;
		// The day and events are recorded before filling, so later draws with the same data post
		// nothing.
		mListDay = day.getTimeInMillis();
		mListEvents = events;
		Runnable fill = new Runnable() {
			public void run() {
				fillEventList(day, items, events);
			}
		};
		// after this drawing pass; at once when the view draws offscreen
		if (isAttachedToWindow())
			post(fill);
		else
			fill.run();
	}

	private void fillEventList(Calendar day, TreeMap<Long, CalendarEvent> items, final ArrayList<CalendarEvent> events) {
		// If lvEvents is missing or not a ListView nothing is filled, yet mListDay is already set,
		// so no retry happens until the day or the events change.
		View view = ((View) getParent()).findViewById(R.id.lvEvents);
		if (!(view instanceof ListView))
			return;
		ListView listView = (ListView) view;
		Activity activity = (Activity) context;
		ArrayList<HashMap<String, String>> rows = fillEventList(activity, items, day, mCalendarService, false, null);
		// The first fill creates the adapter and the click listener; later fills only swap its
		// data.
		EventListViewAdapter adapter = listView.getAdapter() instanceof EventListViewAdapter ? (EventListViewAdapter) listView.getAdapter() : null;
		if (adapter == null) {
			adapter = new EventListViewAdapter(activity, mCalendarService, events, rows, false, R.layout.dayview_event_listview_row);
			adapter.setFontsize(14 * mFontScale);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The listener reads mListEvents at click time, which is set together with the
					// adapter's events, so positions match the latest list.
					CalendarEvent calEvent = mListEvents.get(position);
					selectedEvent = calEvent;
					editEvent(calEvent, context, -1);
				}
			});
		} else {
			adapter.setItemList(events, rows);
			adapter.notifyDataSetChanged();
		}
		Log.d(TAG, "event list filled with " + events.size() + " entries");
	}

	/** Taps on the date block count as on the other views; flings move the day. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		performTouchEvent(event);
		if (gestureDetector != null)
			gestureDetector.onTouchEvent(event);
		// Returning true while a detector exists keeps the view receiving the rest of the gesture
		// after ACTION_DOWN, which the fling detection needs.
		return super.onTouchEvent(event) || gestureDetector != null;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		super.onSharedPreferenceChanged(prefs, key);
		if ("fontSize_combiDate".equals(key)) {
			mFontScale = readFontScale();
			// Resetting the day forces the next draw to refill the list.
			mListDay = -1;
			ListView listView = getParent() instanceof View ? (ListView) ((View) getParent()).findViewById(R.id.lvEvents) : null;
			if (listView != null && listView.getAdapter() instanceof EventListViewAdapter)
				((EventListViewAdapter) listView.getAdapter()).setFontsize(14 * mFontScale);
			invalidate();
		}
	}

	/**
	 * A sideways fling shows the next or the previous day: on the day pages by paging the day
	 * view, in the month and day view by selecting that day.
	 */
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The click count is cleared so that a fling does not count towards a tap.
			mClickCount = 0;
			if (e1 == null || mWidgetMode)
				return false;
			float diffX = e1.getX() - e2.getX();
			// A fling needs at least 120 px of horizontal travel, more horizontal than vertical
			// travel, and 200 px/s of x speed. For example, diffX 150, dy 40 and vx 300 passes,
			// and a positive diffX moves forward.
			if (Math.abs(diffX) < SWIPE_MIN_DISTANCE || Math.abs(diffX) < Math.abs(e1.getY() - e2.getY())
					|| Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
				return false;
			// The constructor creates this detector only when the context is a
			// PersonalCalendarMain.
			PersonalCalendarMain main = (PersonalCalendarMain) context;
			// In view mode 6 the activity pages itself; otherwise the neighbouring day is shown in
			// the same mode.
			if (getViewMode() == 6) {
				if (diffX > 0)
					main.onLeftSwipe();
				else
					main.onRightSwipe();
			} else {
				Calendar cal = (Calendar) getDate().clone();
				// A finger moving left (diffX > 0) goes to the next day, and moving right goes to
				// the previous day.
				cal.add(Calendar.DAY_OF_YEAR, diffX > 0 ? 1 : -1);
				main.showDate(cal, getViewMode());
			}
			return true;
		}
	}
}
