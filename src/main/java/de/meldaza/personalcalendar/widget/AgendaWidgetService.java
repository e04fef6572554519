/*
 * Builds the rows of the agenda widget's collection. The service makes an AgendaListProvider from
 * the widget intent, and populateItems reads four weeks from today's midnight into three parallel
 * lists: event, first-of-day flag and day. getViewAt turns one index of these lists into a
 * RemoteViews row. The constructor already fills the lists, and onDataSetChanged refills them with
 * a fresh read of the calendar service. All three lists must stay the same length, because
 * getViewAt reads each of them at the same position.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.TimeZone;

/**
 * Supplies the rows of the agenda widget's list: the events of the next four weeks, day by day.
 * The widget's options come as extras of the intent (see PersonalCalendarWidget).
 */
@SuppressLint("NewApi")
public class AgendaWidgetService extends RemoteViewsService {

	/**
	 * Each request gets a new factory for the application context and the widget's options.
	 */
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// Passes the application context rather than the service.
		return new AgendaListProvider(getApplicationContext(), intent);
	}

	/**
	 * One row per event and day: the first row of a day shows the date, the day's further rows
	 * use the small-day layout. Multi-day events are listed on their first and last day, and on the
	 * days between unless the widget hides them. Reloaded on every onDataSetChanged.
	 */
	static class AgendaListProvider implements RemoteViewsService.RemoteViewsFactory {

		private static final String TAG = AgendaListProvider.class.getSimpleName();

		private final Context mContext;
		private final int mAppWidgetId;
		/**
		 * Design 0 chooses the plain layouts and the day background colour; any other value
		 * chooses the holo layouts and allows lightened title colours.
		 */
		private final int mDesign;
		private final boolean mLighten;
		private final boolean mSingleLine;
		/**
		 * Read as an int but kept as a float, so the fractions in getViewAt are added before
		 * truncation.
		 */
		private final float mFontsize;
		private final boolean mHideBetweenEvents;
		private final SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EE");
		private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMM");
		private final SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yy");
		/**
		 * The 12- or 24-hour choice is read only once, in the constructor.
		 */
		private final SimpleDateFormat mTimeFormat;
		private CalendarService mCalendarService;
		/**
		 * One entry per row. An event listed on several days fills several rows.
		 */
		private ArrayList<CalendarEvent> mEvents = new ArrayList<CalendarEvent>();
		/** For each row, whether it is the first of its day. */
		private ArrayList<Boolean> mFirstOfDay = new ArrayList<Boolean>();
		/** For each row, the day it belongs to. */
		private ArrayList<Calendar> mDays = new ArrayList<Calendar>();

		AgendaListProvider(Context context, Intent intent) {
			mContext = context;
			// Options come from the intent extras only once; other values need a new factory.
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			mDesign = intent.getIntExtra("design", 0);
			mLighten = intent.getBooleanExtra("lighten", false);
			mSingleLine = intent.getBooleanExtra("singleline", false);
			mFontsize = intent.getIntExtra("fontsize", 11);
			mHideBetweenEvents = intent.getBooleanExtra("hideBetweenEvents", false);
			// Only "12" selects the 12-hour format; any other value gives 24-hour.
			boolean hours12 = "12".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("default_timeFormat", "24"));
			mTimeFormat = new SimpleDateFormat(hours12 ? "h:mm a" : "HH:mm");
			populateItems();
		}

		@Override
		public void onCreate() {
		}

		/**
		 * Reads the next four weeks and lists their events day by day.
		 */
		private void populateItems() {
			// All three lists are cleared together to keep them aligned.
			mEvents.clear();
			mFirstOfDay.clear();
			mDays.clear();
			// The service is created once and then cleared and initialised again on each reload.
			if (mCalendarService == null)
				mCalendarService = new CalendarService();
			mCalendarService.clear();
			mCalendarService.initialize(mContext);
			new ColorProfile(mContext);	// the day colours of the rows

			// Today's midnight in the default zone; the loop runs from it for 28 days.
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			Calendar end = (Calendar) day.clone();
			end.add(Calendar.WEEK_OF_YEAR, 4);
			// The rule window is set to the same four weeks before the read.
			mCalendarService.mRuleStartDate.setTimeInMillis(day.getTimeInMillis());
			mCalendarService.mRuleStopDate.setTimeInMillis(end.getTimeInMillis());
			mCalendarService.readCalendar(day.getTimeInMillis(), end.getTimeInMillis());

			// For each day the rows come in this order: events starting that day, then those
			// running through it, then those ending on it.
			for (; day.before(end); day.add(Calendar.DAY_OF_YEAR, 1)) {
				int first = mEvents.size();
				addEvents(mCalendarService.getEventsForDay(day), false);
				if (!mHideBetweenEvents)
					addEvents(mCalendarService.getBetweenEventsForDay(day), false);
				addEvents(mCalendarService.getEndingEventsForDay(day), true);
				// Only rows added for this day are tagged, and the first gets true; a day without
				// events adds no rows.
				for (int i = first; i < mEvents.size(); i++) {
					mFirstOfDay.add(i == first);
					mDays.add((Calendar) day.clone());
				}
			}
			Log.d(TAG, "populateItems(): widget " + mAppWidgetId + ", " + mEvents.size() + " rows");
		}

		/**
		 * Adds the shown events of a day; tasks and filtered events are left out, and on the ending
		 * day an event that ends at midnight.
		 */
		private void addEvents(Collection<ArrayList<CalendarEvent>> collection, boolean ending) {
			for (ArrayList<CalendarEvent> list : collection) {
				for (CalendarEvent calEvent : list) {
					if (calEvent.isTask || CalendarView.isFiltered(calEvent, mContext, mCalendarService, true))
						continue;
					// Adds the event zone's offset to get wall-clock time and skips the event when
					// that falls exactly on midnight, as it then ended with the previous day.
					// Example: 00:00 in UTC+2 is 22:00 UTC the day before; adding 7,200,000 ms
					// gives a multiple of 86,400,000, so the remainder is 0.
					if (ending && (calEvent.getdtend() + calEvent.getEventTimezone().getOffset(calEvent.getdtend())) % 86400000L <= 0)
						continue;
					mEvents.add(calEvent);
				}
			}
		}

		@Override
		public void onDataSetChanged() {
			populateItems();
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public int getCount() {
			return mEvents.size();
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so hasStableIds must stay false.
			return position;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			// The widget may use any of the six row layouts below.
			return 6;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			// The guard keeps a position past the lists from failing; such a row is returned empty
			// below.
			boolean firstOfDay = position < mFirstOfDay.size() && mFirstOfDay.get(position);
			int layoutId;
			if (mSingleLine)
				layoutId = mDesign == 0 ? R.layout.agenda_widget_row_singleline : R.layout.agenda_widget_row_singleline_holo;
			else if (firstOfDay)
				layoutId = mDesign == 0 ? R.layout.agenda_widget_row : R.layout.agenda_widget_row_holo;
			else
				layoutId = mDesign == 0 ? R.layout.agenda_widget_row_small_day : R.layout.agenda_widget_row_small_day_holo;
			RemoteViews row = new RemoteViews(mContext.getPackageName(), layoutId);
			if (position >= mEvents.size())
				return row;
			CalendarEvent calEvent = mEvents.get(position);
			Calendar start = mDays.get(position);

			// date column, on the day's first row only
			TimeZone zone = start.getTimeZone();
			mWeekdayFormat.setTimeZone(zone);
			mMonthFormat.setTimeZone(zone);
			// Only the first row of a day shows the date; the others leave the date column blank.
			row.setTextViewText(R.id.tvWeekDay, firstOfDay ? mWeekdayFormat.format(start.getTime()) : "");
			row.setTextViewText(R.id.tvDayNumber, firstOfDay ? String.valueOf(start.get(Calendar.DAY_OF_MONTH)) : "");
			row.setTextViewText(R.id.tvMonth, firstOfDay ? mMonthFormat.format(start.getTime()) : "");
			row.setTextViewText(R.id.tvYear, firstOfDay ? String.valueOf(start.get(Calendar.YEAR)) : "");
			int dayColor;
			switch (start.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SATURDAY:
				dayColor = ColorProfile.mColorProfile.getColorSaturday();
				break;
			case Calendar.SUNDAY:
				dayColor = ColorProfile.mColorProfile.getColorSunday();
				break;
			default:
				dayColor = ColorProfile.mColorProfile.colorWeekday1;
			}
			if (mDesign == 0)
				row.setInt(R.id.vDayBkg, "setBackgroundColor", dayColor);

			String title = calEvent.getTitle();
			// A null or empty title shows the "no title" string.
			if (title == null || title.length() == 0)
				title = mContext.getString(R.string.no_title);
			row.setTextViewText(R.id.tvTitle, title);
			int color = calEvent.getDrawingColor(mCalendarService);
			row.setTextColor(R.id.tvTitle, mDesign > 0 && mLighten ? ColorProfile.lighten(color) : color);
			row.setTextViewText(R.id.tvTimeAndLocation, getTimeAndLocation(calEvent));
			String description = calEvent.getDescription() != null ? calEvent.getDescription() : "";
			row.setTextViewText(R.id.tvDescription, description);
			// The description is hidden in single-line mode or when it is empty.
			row.setViewVisibility(R.id.tvDescription, mSingleLine || description.length() == 0 ? View.GONE : View.VISIBLE);
			row.setInt(R.id.vColor, "setBackgroundColor", calEvent.calendarRef.getColor());
			Bitmap sticker = CalendarEvent.getSticker(mContext, calEvent.getStickerId(), calEvent.getStickerProvider());
			if (sticker != null)
				row.setImageViewBitmap(R.id.ivSticker, sticker);
			row.setViewVisibility(R.id.ivSticker, sticker != null ? View.VISIBLE : View.GONE);

			// sizes as in the tasks widget
			row.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, (int) (mFontsize + mFontsize / 3f));
			row.setTextViewTextSize(R.id.tvTimeAndLocation, TypedValue.COMPLEX_UNIT_SP, (int) mFontsize);
			row.setTextViewTextSize(R.id.tvDescription, TypedValue.COMPLEX_UNIT_SP, (int) mFontsize);
			row.setTextViewTextSize(R.id.tvDayNumber, TypedValue.COMPLEX_UNIT_SP, (int) (mFontsize + 2 * mFontsize / 3f));
			row.setTextViewTextSize(R.id.tvWeekDay, TypedValue.COMPLEX_UNIT_SP, (int) (mFontsize - mFontsize / 6f));
			row.setTextViewTextSize(R.id.tvMonth, TypedValue.COMPLEX_UNIT_SP, (int) (mFontsize - mFontsize / 6f));
			row.setTextViewTextSize(R.id.tvYear, TypedValue.COMPLEX_UNIT_SP, (int) (mFontsize - mFontsize / 6f));

			// a tap opens the app in the agenda view, on the event unless it is a contact's
			Intent fillIn = new Intent();
			fillIn.putExtra("calendarView", "AgendaView");
			// Contact events get no event URI or times, so a tap on them only opens the agenda
			// view.
			if (!calEvent.isContactEvent()) {
				fillIn.setData(ContentUris.withAppendedId(Events.CONTENT_URI, calEvent.id));
				fillIn.putExtra("beginTime", calEvent.getdtstart());
				fillIn.putExtra("endTime", calEvent.getdtend());
			}
			row.setOnClickFillInIntent(R.id.rl1, fillIn);
			return row;
		}

		/**
		 * "All day" with the dates of a longer all-day event, the times of a timed one, then the place.
		 */
		private String getTimeAndLocation(CalendarEvent calEvent) {
			String text = "";
			if (calEvent.allDay) {
				text = mContext.getString(R.string.all_day);
				if (calEvent.getDurationInDays() > 1) {
					// The end of an all-day event is treated as exclusive: a two-day event
					// starting on the 3rd, with its end on the 5th, shows the 3rd to the 4th. Its
					// dates are formatted in UTC.
					Calendar last = (Calendar) calEvent.getDateEnd().clone();
					last.add(Calendar.DAY_OF_YEAR, -1);
					mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					text += " (" + mDateFormat.format(calEvent.getDateStart().getTime()) + " - " + mDateFormat.format(last.getTime()) + ")";
				}
			} else {
				// The shared formatter may still hold UTC from an all-day row, so the default zone
				// is restored first.
				mDateFormat.setTimeZone(TimeZone.getDefault());
				text = mTimeFormat.format(calEvent.getDateStart().getTime());
				// Events lasting more than one day also show the end date; shorter ones with a
				// positive duration show only the end time.
				if (calEvent.getDurationInDays() > 1)
					text += " - " + mDateFormat.format(calEvent.getDateEnd().getTime()) + " " + mTimeFormat.format(calEvent.getDateEnd().getTime());
				else if (calEvent.getDurationInSeconds() > 0)
					text += " - " + mTimeFormat.format(calEvent.getDateEnd().getTime());
			}
			if (calEvent.getEventLocation().length() > 0)
				text += " / " + calEvent.getEventLocation();
			return text;
		}
	}
}
