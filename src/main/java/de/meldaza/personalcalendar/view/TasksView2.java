/*
 * Shows tasks in a ListView inflated from a layout, through a TasksListViewAdapter. fill reloads
 * calendar events for a window around today, collects the tasks from the service's task map,
 * orders them by end time and optionally re-sorts them by priority or time, then hands the list to
 * the adapter. Tapping a row selects that task and opens it for editing. Changes to the
 * finished-tasks or font-size preference trigger a refill; a calendar service must be set before
 * fill runs.
 */
package de.meldaza.personalcalendar.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.TasksListViewAdapter;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class TasksView2 extends LinearLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = TasksView2.class.getSimpleName();
	
	protected Context mContext;
	
	protected CalendarService mCalendarService = null;
	public static final int ORDER_NONE = 0;
	public static final int ORDER_TIME = 1;
	public static final int ORDER_PRIO = 2;
	/**
	 * Static, so the sort order read from "tasksSortOrder" is shared by every instance.
	 */
	public static int mTasksSortOrder = ORDER_NONE;
	
	protected ListView mListView;
	
	/**
	 * Keys are end times plus a running offset, so tasks with equal end times do not overwrite
	 * each other and iteration follows end time.
	 */
	protected TreeMap<Long, CalendarEvent> mEventList;
	protected TasksListViewAdapter adapter;
	
	private int mTodayYPos = 0;

	// Graphics
	private float mFontsize;

	// DateTimes
	private Calendar mStartDate;
	private Calendar mEndDate;

	private boolean mShowFinihedTasks;

	/**
	 * The list the adapter displays; row positions index into it, which the click listener relies
	 * on.
	 */
	private ArrayList<CalendarEvent> mTasksList;

	public TasksView2(Context context, AttributeSet attrs) {
		this(context, attrs, false);
	}

	public TasksView2(Context context, boolean widgetMode) {
		this(context, null, widgetMode);
	}

	public TasksView2(Context context, AttributeSet attrs, boolean widgetMode) {
		super(context, attrs);
		Log.d(TAG, "constructor entered");

		mEventList = new TreeMap<Long, CalendarEvent>();
		mTasksList = new ArrayList<CalendarEvent>();

		mContext = context;
		// Only a PersonalCalendarMain context supplies the service here; otherwise
		// setCalendarService has to be called before fill.
		if (context instanceof PersonalCalendarMain) {
			this.mCalendarService = PersonalCalendarMain.calendarService;
		}

		// inflate layout from XML
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// The ListView and its click listener are only set up when an inflater is available.
			View v = inflater.inflate(R.layout.agenda2, this);
			mListView = (ListView) v.findViewById(R.id.lvEvents);
			setListeners();
		}
		
		// get shared preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.mShowFinihedTasks = sharedPrefs.getBoolean("taskView_showFinishedTasks", false);
		try {
			mFontsize = Float.valueOf(sharedPrefs.getString("taskView_fontSize", "12"));
		} catch (NumberFormatException e) {
			mFontsize = 12.0f;
		}
		try {
			mTasksSortOrder = sharedPrefs.getInt("tasksSortOrder", ORDER_NONE);
		} catch (NumberFormatException e) {
			mTasksSortOrder = ORDER_NONE;
		}
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		Log.d(TAG, "constructor finished");
	}

	protected void setListeners() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The clicked task becomes the shared selected event before the editor is opened.
				CalendarEvent calEvent = mTasksList.get(position);
				CalendarView.selectedEvent = calEvent;
				if (calEvent != null) {
					int editMode = -1;
					CalendarView.editEvent(calEvent, mContext, editMode);
				}
			}
		});
	}

	public void setCalendarService(CalendarService c) {
		this.mCalendarService = c;
		// The end date is only preset when unset; readCalendarEvents overwrites it on every fill.
		if (this.mEndDate == null) {
			this.mEndDate = (Calendar) c.mRuleStopDate.clone();
		}
	}

	protected void readCalendarEvents() {
		Log.d(TAG, "readCalendarEvents() entered");
		this.mStartDate = Calendar.getInstance();
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.HOUR, 0);
		mStartDate.set(Calendar.AM_PM, Calendar.AM);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);
		// The window runs from two months before today's midnight to two months after it, e.g. 15
		// June gives 15 April to 15 August.
		mStartDate.add(Calendar.MONTH, -2);
		long startDate = mStartDate.getTimeInMillis();
		this.mEndDate = (Calendar) mStartDate.clone();
		this.mEndDate.add(Calendar.MONTH, 4);
		long endDate = mEndDate.getTimeInMillis();

		// Load Calendars
		CalendarView.readCalendarEvents(startDate, endDate, mCalendarService, mContext);
		
		Log.d(TAG, "readCalendarEvents() finished");
	}

	public void fill() {
		Log.d(TAG, "fill() entered");
		readCalendarEvents();
		this.mEventList.clear();
		this.mTasksList.clear();

		// Offsets start at 100 and grow by one per task, e.g. two tasks ending at time T get the
		// keys T+100 and T+101.
		int uniqueKey = 100;
		
		// first add all tasks
		Iterator<String> taskIter = mCalendarService.mTaskMap.keySet().iterator();
		while (taskIter.hasNext()) {
			try {
				String key = taskIter.next();
				CalendarEvent taskEvent = mCalendarService.mTaskMap.get(key);
				if (taskEvent != null) {
					if (!taskEvent.taskIsFinished() || this.mShowFinihedTasks) {
						this.mEventList.put(taskEvent.getdtend() + uniqueKey++, taskEvent);
					}
				}
			} catch (ConcurrentModificationException ex) {Log.e(TAG, "concurrent modication in tasksView");}
		}
		
		Iterator<Map.Entry<Long, CalendarEvent>> iter = mEventList.entrySet().iterator();
		while (iter.hasNext()) {
			CalendarEvent event = iter.next().getValue();
			mTasksList.add(event);
		}
		
		// Priority order puts higher priority first, then the earlier end, then the title. Time
		// order puts the earlier end first, then higher priority, then the title. ORDER_NONE keeps
		// the map's end-time order.
		if (mTasksSortOrder == ORDER_PRIO) {
			Collections.sort(mTasksList, new Comparator<CalendarEvent>() {
				@Override
				public int compare(CalendarEvent lhs, CalendarEvent rhs) {
					int result;
					if (lhs.getTaskPrio() > rhs.getTaskPrio()) {
						result = -1;
					} else if (lhs.getTaskPrio() < rhs.getTaskPrio()) {
						result = 1;
					} else if (lhs.getdtend() < rhs.getdtend()) {
						result = -1;
					} else if (lhs.getdtend() > rhs.getdtend()) {
						result = 1;
					} else {
						result = lhs.getTitle().compareTo(rhs.getTitle());
					}
					return result;
				}
			});
		} else if (mTasksSortOrder == ORDER_TIME) {
			Collections.sort(mTasksList, new Comparator<CalendarEvent>() {
				@Override
				public int compare(CalendarEvent lhs, CalendarEvent rhs) {
					int result;
					if (lhs.getdtend() < rhs.getdtend()) {
						result = -1;
					} else if (lhs.getdtend() > rhs.getdtend()) {
						result = 1;
					} else if (lhs.getTaskPrio() > rhs.getTaskPrio()) {
						result = -1;
					} else if (lhs.getTaskPrio() < rhs.getTaskPrio()) {
						result = 1;
					} else {
						result = lhs.getTitle().compareTo(rhs.getTitle());
					}
					return result;
				}
			});
		}
		

		// The first fill, or one after a font change clears the adapter, creates an adapter with
		// the current font size. Later fills only swap in the rebuilt list.
		if (adapter == null) {
			adapter = new TasksListViewAdapter(mContext, mCalendarService, mTasksList);
			mListView.setAdapter(adapter);
			adapter.setFontsize(this.mFontsize);
			adapter.notifyDataSetChanged();
		} else {
			adapter.setItemList(mTasksList);
			adapter.notifyDataSetChanged();
		}

		// mTodayYPos is never changed from 0, so each fill scrolls back to the first row.
		mListView.setSelection(this.mTodayYPos);
		Log.d(TAG, "fill() finished");
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering on attach and unregistering on detach keeps a detached view from refilling
		// on preference changes.
		PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.compareTo("taskView_showFinishedTasks") == 0) {
			this.mShowFinihedTasks = sharedPreferences.getBoolean("taskView_showFinishedTasks", false);
			fill();
		}
		if (key.compareTo("taskView_fontSize") == 0) {
			try {
				// A new font size discards the adapter so fill builds one with that size; an
				// unparsable value falls back to 12 without a refill.
				mFontsize = Float.valueOf(sharedPreferences.getString("taskView_fontSize", "12"));
				this.adapter = null;
				fill();
			} catch (Exception e) {
				mFontsize = 12f;
			}
		}
	}
	
}
