/*
 * Shows calendar events as a scrolling agenda grouped by day, and loads six more months before or
 * after the shown range when the user scrolls near an edge or presses a button. fill sets the
 * range from three weeks before today to six weeks after it, reads events through CalendarView and
 * CalendarService, and then addContent walks the range day by day. That walk fills three parallel
 * lists: events, row-type codes and per-day attribute maps, which AgendaListViewAdapter reads by
 * row index. The extend methods prepend or append to the same three lists, so their lengths must
 * stay equal. mCalendarService is only taken from PersonalCalendarMain, so for other contexts
 * setCalendarService must be called before fill or any scrolling.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.AgendaListViewAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

public class AgendaView2 extends LinearLayout implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These formatters are static and are replaced by setTimeFormat, so every instance shares
	 * whichever set was built last.
	 */
	protected static SimpleDateFormat mMonthFormat = new SimpleDateFormat(
			"MMMMMMMMM");
	protected static SimpleDateFormat mWeekdayFormat = new SimpleDateFormat(
			"EEEEEEEEE");
	protected static SimpleDateFormat mDateFormatddMMyy = new SimpleDateFormat(
			"dd.MM.yy");
	protected static SimpleDateFormat mFormatMMyyyy = new SimpleDateFormat(
			"MM'/'yyyy");
	/**
	 * The range bounds are static, so all instances of this view share one range; addContent takes
	 * the title's start month from mStartDate.
	 */
	private static Calendar mStartDate;
	private static Calendar mEndDate;
	private static final String TAG = AgendaView2.class.getSimpleName();
	protected ListView mListView;
	protected boolean mShowEmptyDays = false;
	protected boolean mCompactView = false;
	protected Context mContext;
	/**
	 * fill sets this to -1 to mean not yet found; addContent then stores the index of today's
	 * first row, and extendPreEvents shifts it by the number of rows it prepends.
	 */
	protected int mTodayYPos = 0;
	protected CalendarService mCalendarService;
	protected ArrayList<CalendarEvent> mEventList = new ArrayList<CalendarEvent>();
	protected AgendaListViewAdapter adapter;
	/**
	 * Row type per row: 0 is a day's first event, 1 a further event, 3 and 4 the first and further
	 * rows for spanning or ending events, and 2 an empty day.
	 */
	private ArrayList<Integer> mConfigList = new ArrayList<Integer>();
	/**
	 * Null for ordinary event rows; the rows of types 2, 3 and 4 get a map with weekday, day,
	 * month, year and dayColor.
	 */
	private ArrayList<HashMap<String, String>> mdayAttrList = new ArrayList<HashMap<String, String>>();
	private float mFontsize = 12.0f;
	/**
	 * Only the first automatic fill may append six more months when it produces fewer than five
	 * rows.
	 */
	private boolean mFirstFill = true;
	/**
	 * Set when an extension adds no rows; this stops scroll-triggered loading in that direction
	 * until fill resets both flags.
	 */
	private boolean mStartReached;
	private boolean mEndReached;
	/**
	 * Stays 0 until the first measure pass, and while it is 0 checkLayout skips its height check.
	 */
	private int mItemHeight = 0;
	private int mDefaultTimeFormat = 24;

	public AgendaView2(Context context, boolean widgetMode) {
		this(context, null, widgetMode);
	}

	public AgendaView2(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	public AgendaView2(Context context, AttributeSet attrs, boolean widgetMode) {
		super(context, attrs);
		mContext = context;
		if (context instanceof PersonalCalendarMain)
			mCalendarService = PersonalCalendarMain.calendarService;
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (layoutInflater != null) {

			View v = layoutInflater.inflate(R.layout.agenda2, this);
			mListView = (ListView) v.findViewById(R.id.lvEvents);

			setListeners();
		}

		// handle preferences for personal calendar
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		mShowEmptyDays = sharedPrefs.getBoolean("agendaView_showEmptyDays",
				false);
		mCompactView = sharedPrefs.getBoolean("agendaView_compactView", false);
		// A stored font size that is not a number falls back to 12.
		try {
			mFontsize = Float.valueOf(sharedPrefs.getString(
					"agendaView_fontSize", "12"));
		} catch (NumberFormatException e) {
			mFontsize = 12;
		}
		// Any parse failure of the time format preference sets 12 here.
		try {
			this.mDefaultTimeFormat = Integer.valueOf(sharedPrefs.getString(
					"default_timeFormat", "24"));
		} catch (Exception e) {
			this.mDefaultTimeFormat = 12;
		}
		setTimeFormat(mDefaultTimeFormat);
		// The listener is registered here and again in onAttachedToWindow, and it is unregistered
		// in onDetachedFromWindow.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	protected void setListeners() {

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// position indexes mEventList directly, which works because every row adds exactly
				// one entry to each parallel list; rows for empty days hold null, so they clear
				// selectedEvent and open no editor.
				CalendarEvent calEvent = mEventList.get(position);
				CalendarView.selectedEvent = calEvent;

				if (calEvent != null) {
					CalendarView.editEvent(calEvent, mContext, -1);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "scrollstate=" + scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				Log.d(TAG, "onScroll called");
				// Scrolling does nothing until fill or setDate has set a range.
				if (mStartDate != null) {

					if (mStartReached == false) {
						// Within 12 rows of the top, six earlier months are prepended.
						if (firstVisibleItem < 12) {
							Log.d(TAG, "onScroll extend 1");
							// extendPreEvents selects the first old row after prepending, so the
							// visible content does not jump.
							extendPreEvents(true);
						}
					}

					// Later months are loaded near the end while the end has not been reached.
					if (totalItemCount - firstVisibleItem < 30) {
						if (mEndReached == false) {
							Log.d(TAG, "onScroll extend 2");
							extendPostEvents(true);
						}
					}
				}
			}
		});
		// The buttons extend the range even after mStartReached or mEndReached has been set.
		Button btnEarlier = (Button) findViewById(R.id.btnEarlier);
		btnEarlier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				extendPreEvents(true);

			}
		});

		Button btnLater = (Button) findViewById(R.id.btnLater);
		btnLater.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				extendPostEvents(true);

			}
		});

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With an UNSPECIFIED height, ListView measures only its first row, so this height
		// approximates one row, which checkLayout multiplies by the row count.
		mListView.measure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mItemHeight = mListView.getMeasuredHeight();
	}

	/**
	 * Labels the buttons with the current range bounds and shows them only when the estimated list
	 * height is below the parent's height. For example, with a 60-pixel row and 10 rows the list
	 * needs 600 pixels, so in an 800-pixel parent both buttons are shown.
	 */
	private void checkLayout() {
		Button btnEarlier = (Button) findViewById(R.id.btnEarlier);
		Button btnLater = (Button) findViewById(R.id.btnLater);

		btnEarlier.setText(getResources().getString(R.string.showEventsBefore)
				+ " " + mDateFormatddMMyy.format(mStartDate.getTime()));

		btnLater.setText(getResources().getString(R.string.showEventsAfter)
				+ " " + mDateFormatddMMyy.format(mEndDate.getTime()));

		if (mItemHeight != 0) {
			// This assumes the view's parent is a View; the parent's height is the space the list
			// can fill.
			int maxViewHeight = ((View) this.getParent()).getHeight();
			int itemHeight = mItemHeight;
			int listViewContentHeight = itemHeight * mListView.getCount();
			// buttons are only shown while the list does not fill the parent
			boolean visibilityCheck = listViewContentHeight < maxViewHeight;
			if (visibilityCheck) {
				btnEarlier.setVisibility(View.VISIBLE);
				btnLater.setVisibility(View.VISIBLE);
				// The list's relayout is posted to run 10 ms later instead of running at once.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.requestLayout();
					}
				}, 10);
			} else {
				btnEarlier.setVisibility(View.GONE);
				btnLater.setVisibility(View.GONE);
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mListView.requestLayout();
					}
				}, 10);
			}
		}
	}

	/**
	 * Moves mStartDate back six months and loads only the new slice, from the new start up to the
	 * old start. Its rows go into fresh lists that are prepended together, so the three lists stay
	 * aligned. If the new months give no rows, the earlier edge counts as reached.
	 */
	private void extendPreEvents(boolean notify) {

		long endDate = mStartDate.getTimeInMillis();
		mStartDate.add(Calendar.MONTH, -6);
		long startDate = mStartDate.getTimeInMillis();
		mCalendarService.extendRules(true);
		CalendarView.readCalendarEvents(startDate, endDate, mCalendarService,
				mContext);
		ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
		ArrayList<Integer> itemList = new ArrayList<Integer>();
		ArrayList<HashMap<String, String>> itemList2 = new ArrayList<HashMap<String, String>>();
		addContent(startDate, endDate, itemList, eventList, itemList2, false);
		int count = itemList.size();
		if (count > 0) {
			mConfigList.addAll(0, itemList);
			mEventList.addAll(0, eventList);
			mdayAttrList.addAll(0, itemList2);

			if (notify && adapter != null)
				adapter.notifyDataSetChanged();
			// The prepended rows push today's row down by the same number of rows.
			mTodayYPos += count;
			mListView.setSelection(count);
		} else {
			mStartReached = true;
		}
		checkLayout();
	}

	/**
	 * Mirrors extendPreEvents going forward: it loads from the old mEndDate to six months later
	 * and appends the new rows. mTodayYPos is left unchanged because the new rows come after
	 * today's row.
	 */
	public void extendPostEvents(boolean notify) {
		long startDate = mEndDate.getTimeInMillis();
		mEndDate.add(Calendar.MONTH, 6);
		long endDate = mEndDate.getTimeInMillis();
		mCalendarService.extendRules(false);
		CalendarView.readCalendarEvents(startDate, endDate, mCalendarService,
				mContext);
		ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();
		ArrayList<Integer> itemList = new ArrayList<Integer>();
		ArrayList<HashMap<String, String>> itemList2 = new ArrayList<HashMap<String, String>>();
		addContent(startDate, endDate, itemList, eventList, itemList2, false);
		int count = itemList.size();
		if (count > 0) {

			mConfigList.addAll(itemList);
			mEventList.addAll(eventList);
			mdayAttrList.addAll(itemList2);

			// fill passes notify=false because it builds or updates the adapter itself right
			// afterwards.
			if (notify && adapter != null)
				adapter.notifyDataSetChanged();

		} else {
			mEndReached = true;
		}
		checkLayout();
	}

	/**
	 * The end date is seeded from the service only when no range exists yet; cloning keeps later
	 * add calls on mEndDate from changing the service's own Calendar.
	 */
	public void setCalendarService(CalendarService c) {
		mCalendarService = c;
		if (mEndDate == null)
			mEndDate = (Calendar) c.mRuleStopDate.clone();
	}

	/**
	 * After the read, both bounds are overwritten with the service's own start and end values, so
	 * the range can differ from the one requested.
	 */
	protected void readCalendarEvents() {

		Log.d(TAG, "readCalendarEvents() entered");
		long startDate = mStartDate.getTimeInMillis();
		long endDate = mEndDate.getTimeInMillis();
		CalendarView.readCalendarEvents(startDate, endDate, mCalendarService,
				mContext);

		mStartDate.setTimeInMillis(mCalendarService.mCalServiceStartDate);

		mEndDate.setTimeInMillis(mCalendarService.mCalServiceEndDate);

		Log.d(TAG, "readCalendarEvents() finished");
	}

	/**
	 * Sets the range to local midnight today minus three weeks, with the end nine weeks after
	 * that, which is six weeks after today.
	 */
	private void initializePeriod() {

		mStartDate = Calendar.getInstance();

		mStartDate.set(Calendar.AM_PM, Calendar.AM);
		mStartDate.set(Calendar.HOUR, 0);
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);

		mStartDate.add(Calendar.WEEK_OF_YEAR, -3);
		mEndDate = (Calendar) mStartDate.clone();
		mEndDate.add(Calendar.WEEK_OF_YEAR, 9);

	}

	/**
	 * Shows a single day: scroll loading is switched off and empty days are hidden.
	 */
	public void setDate(Calendar cal) {
		mShowEmptyDays = false;
		mListView.setOnScrollListener(null);

		if (mStartDate == null)
			mStartDate = Calendar.getInstance();
		mStartDate.setTimeInMillis(cal.getTimeInMillis());

		mStartDate.set(Calendar.AM_PM, Calendar.AM);
		mStartDate.set(Calendar.HOUR, 0);
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);
		if (mEndDate == null)
			mEndDate = Calendar.getInstance();
		// One calendar day, so the end is the next local midnight even on clock-change days.
		mEndDate.setTimeInMillis(mStartDate.getTimeInMillis());
		mEndDate.add(Calendar.DAY_OF_YEAR, 1);
		// start and end are passed by value, so the day shown is the requested one even though
		// readCalendarEvents may move mStartDate and mEndDate.
		this.fill(false, mStartDate.getTimeInMillis(), mEndDate
				.getTimeInMillis());

	}

	/**
	 * With autoRange set, the private fill recomputes the period, so the arguments passed here are
	 * replaced.
	 */
	public void fill() {

		if (mStartDate == null || mEndDate == null) {
			initializePeriod();

		}

		fill(true, mStartDate.getTimeInMillis(), mEndDate.getTimeInMillis());

	}

	/**
	 * The steps run in this order: set the period, read events, clear the lists, rebuild the rows,
	 * maybe extend forward, then update the adapter. The clear must come after the read and before
	 * addContent, or old rows would stay in the lists beside new ones.
	 */
	private void fill(boolean autoRange, long start, long end) {
		Log.d(TAG, "fill() entered");
		if (autoRange)
			initializePeriod();
		// For automatic ranges, start and end are taken after this call so that they use the
		// bounds adjusted by the service.
		readCalendarEvents();
		if (autoRange) {
			start = mStartDate.getTimeInMillis();
			end = mEndDate.getTimeInMillis();
		}
		mEventList.clear();
		mConfigList.clear();
		mdayAttrList.clear();
		mTodayYPos = -1;
		mStartReached = false;
		mEndReached = false;

		if (mStartDate == null || mEndDate == null)
			initializePeriod();
		addContent(start, end, mConfigList, mEventList, mdayAttrList, true);
		// The size counts rows, including null placeholders for empty days, so with empty days
		// shown this check rarely triggers.
		if (autoRange && mEventList.size() < 5 && mFirstFill) {
			mFirstFill = false;
			extendPostEvents(false);
		}
		// The preference handlers set adapter to null to force a new adapter, which then picks up
		// the current font size and compact flag.
		if (adapter == null) {
			adapter = new AgendaListViewAdapter(mContext, mCalendarService,
					mEventList, mConfigList, mdayAttrList, mCompactView);
			mListView.setAdapter(adapter);
			adapter.setFontsize(mFontsize);
			adapter.notifyDataSetChanged();
		} else {

			adapter.setItemList(mEventList, mConfigList, mdayAttrList);
			adapter.notifyDataSetChanged();
		}

		mListView.setSelection(mTodayYPos);
		Log.d(TAG, "fill() finished");

	}

	/**
	 * Walks day by day from startDate until the next day reaches endDate, and always processes at
	 * least the first day. For each day it takes events for that day, then spanning events, then
	 * ending events, and skips tasks and filtered events. For example, a day with two ordinary
	 * events and one spanning event yields the codes 0, 1, 4. Every added row appends to all three
	 * lists together.
	 */
	protected void addContent(long startDate, long endDate,
			ArrayList<Integer> configList, ArrayList<CalendarEvent> eventList,
			ArrayList<HashMap<String, String>> dayAttrList,
			boolean updateTitleImmediatly) {
		boolean finished = false;
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTimeInMillis(startDate);
		Collection<ArrayList<CalendarEvent>> col;
		// The title is built from the whole shown range, not the slice passed in.
		String strDate = mFormatMMyyyy.format(mStartDate.getTime());
		int weekDay;
		int count = 0;
		while (!finished) {
			boolean first = true;
			weekDay = tmpCal.get(Calendar.DAY_OF_WEEK);

			// Calendar.compareTo compares instants, so this matches only when tmpCal lands exactly
			// on mToday's instant.
			if (mTodayYPos == -1
					&& tmpCal.compareTo(CalendarView.mToday) == 0) {
				mTodayYPos = count;
			}
			// the config value tells the adapter which row type to draw
			try {

				// Each of the three sources has its own catch, so a
				// ConcurrentModificationException keeps the rows already added and skips only the
				// rest of that source.
				col = mCalendarService.getEventsForDay(tmpCal);
				Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
				while (iter.hasNext()) {
					ArrayList<CalendarEvent> calEventList = iter.next();
					Iterator<CalendarEvent> iter2 = calEventList.iterator();
					while (iter2.hasNext()) {
						CalendarEvent calEvent = iter2.next();
						if (calEvent.isTask == false) {
							if (CalendarView.isFiltered(calEvent, mContext,
									mCalendarService, false) == false) {

								eventList.add(calEvent);
								if (first) {
									configList.add(0);
								} else {
									configList.add(1);
								}
								dayAttrList.add(null);

								count++;
								first = false;
							}
						}
					}
				}

			} catch (ConcurrentModificationException e) {
				Log.e(TAG, "concurrent modication in monthView");
			}
			try {

				col = mCalendarService.getBetweenEventsForDay(tmpCal);
				Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
				while (iter.hasNext()) {
					ArrayList<CalendarEvent> calEventList = iter.next();
					Iterator<CalendarEvent> iter2 = calEventList.iterator();
					while (iter2.hasNext()) {
						CalendarEvent calEvent = iter2.next();
						if (calEvent.isTask == false) {
							if (CalendarView.isFiltered(calEvent, mContext,
									mCalendarService, false) == false) {

								eventList.add(calEvent);
								if (first) {
									configList.add(3);
								} else {
									configList.add(4);
								}
								HashMap<String, String> temp = new HashMap<String, String>();
								addDateProperty(temp, first, weekDay, tmpCal);
								dayAttrList.add(temp);

								count++;
								first = false;
							}
						}
					}
				}

			} catch (ConcurrentModificationException e) {
				Log.e(TAG, "concurrent modication in monthView");
			}

			try {

				col = mCalendarService.getEndingEventsForDay(tmpCal);
				Iterator<ArrayList<CalendarEvent>> iter = col.iterator();
				while (iter.hasNext()) {
					ArrayList<CalendarEvent> calEventList = iter.next();
					Iterator<CalendarEvent> iter2 = calEventList.iterator();
					while (iter2.hasNext()) {
						CalendarEvent calEvent = iter2.next();
						// events ending exactly at local midnight are skipped unless all-day
						if ((((calEvent.getdtend() + calEvent.getEventTimezone()
								.getOffset(calEvent.getdtend())) % 86400000L) > 0)
								|| calEvent.allDay == true) {
							if (calEvent.isTask == false
									&& CalendarView.isFiltered(calEvent, mContext,
											mCalendarService, false) == false) {
								eventList.add(calEvent);

								if (first) {
									configList.add(3);
								} else {
									configList.add(4);
								}
								HashMap<String, String> temp = new HashMap<String, String>();
								addDateProperty(temp, first, weekDay, tmpCal);
								dayAttrList.add(temp);

								count++;
								first = false;
							}
						}
					}
				}

			} catch (ConcurrentModificationException e) {
				Log.e(TAG, "concurrent modication in monthView");
			}
			// first is still true only when this day produced no rows, so the placeholder row
			// appears only on days without events.
			if (mShowEmptyDays && first) {
				configList.add(2);

				HashMap<String, String> temp = new HashMap<String, String>();
				addDateProperty(temp, first, weekDay, tmpCal);
				dayAttrList.add(temp);

				count++;
				eventList.add(null);
			}
			// Calendar.add on DAY_OF_YEAR carries over into the next year, so the walk can cross
			// year boundaries.
			tmpCal.add(Calendar.DAY_OF_YEAR, 1);

			if (tmpCal.getTimeInMillis() >= endDate)
				finished = true;

		}

		if (mContext instanceof PersonalCalendarMain
				&& ((PersonalCalendarMain) mContext).mViewMode != 3) {

			String dateStr = strDate + " - "
					+ mFormatMMyyyy.format(mEndDate.getTime());
			// Only fill passes true; the extend methods pass false.
			if (updateTitleImmediatly)
				((PersonalCalendarMain) mContext).setTitleText(dateStr);
			else
				((PersonalCalendarMain) mContext)
						.setTitleText(dateStr, false);

		}
	}

	/**
	 * The weekday name is stored only for a day's first row, so further rows of the same day leave
	 * it blank. weekDay uses Calendar's numbering, where 7 is SATURDAY and 1 is SUNDAY.
	 */
	private void addDateProperty(HashMap<String, String> temp, boolean first,
			int weekDay, Calendar tmpCal) {
		temp.put("weekday",
				first ? mWeekdayFormat.format(tmpCal.getTime()) : "");
		temp.put("day", String.valueOf(tmpCal.get(Calendar.DAY_OF_MONTH)));

		temp.put("month", mMonthFormat.format(tmpCal.getTime()));
		temp.put("year", String.valueOf(tmpCal.get(Calendar.YEAR)));

		switch (weekDay) {
		case 7:
			temp.put("dayColor", String
					.valueOf(ColorProfile.mColorProfile.getColorSaturday()));
			break;
		case 1:
			temp.put("dayColor", String
					.valueOf(ColorProfile.mColorProfile.getColorSunday()));
			break;
		default:
			temp.put("dayColor", String
					.valueOf(ColorProfile.mColorProfile.colorWeekday1));
			break;
		}
	}

	public void scrollToToday() {
		mListView.setSelection(mTodayYPos);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Each handled key refills the view; a new adapter is made only where the adapter is set
		// to null first.
		if (key.compareTo("agendaView_showEmptyDays") == 0) {
			mShowEmptyDays = sharedPreferences.getBoolean(
					"agendaView_showEmptyDays", false);
			fill();
		} else if (key.compareTo("agendaView_compactView") == 0) {
			mCompactView = sharedPreferences.getBoolean(
					"agendaView_compactView", false);
			// Old row views are removed so that fill builds a new adapter in the new compact mode.
			mListView.removeAllViewsInLayout();
			adapter = null;
			fill();
		} else if (key.compareTo("agendaView_fontSize") == 0) {
			try {
				mFontsize = Float.valueOf(sharedPreferences.getString(
						"agendaView_fontSize", "12"));

				// The refill runs only when the new font size parses; on failure 12 is stored but
				// the view keeps its current rows.
				adapter = null;
				fill();
			} catch (NumberFormatException e) {
				mFontsize = 12;
			}
		} else if (key.compareTo("pref_automaticTextBlack") == 0) {
			adapter = null;
			fill();
		} else if (key.compareTo("default_timeFormat") == 0) {
			try {
				mDefaultTimeFormat = Integer.valueOf(sharedPreferences
						.getString("default_timeFormat", "24"));
			} catch (NumberFormatException e) {
				mDefaultTimeFormat = 24;
			}
			setTimeFormat(mDefaultTimeFormat);
			adapter = null;
			fill();

		}
	}

	/**
	 * Builds new instances of all four shared static formatters, so every instance of this view
	 * sees the change.
	 */
	private void setTimeFormat(int timeFormat) {
		if (timeFormat == 12) {
			mMonthFormat = new SimpleDateFormat("MMMMMMMMM");
			mWeekdayFormat = new SimpleDateFormat("EEEEEEEEE");
			mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
			mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");

		} else {
			mMonthFormat = new SimpleDateFormat("MMMMMMMMM");
			mWeekdayFormat = new SimpleDateFormat("EEEEEEEEE");
			mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
			mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");

		}

	}

}
