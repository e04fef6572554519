/*
 * Drives a sliding drawer that shows today's date, today's calendar events, upcoming contact
 * events for a configurable number of days, and a weather forecast list. update reads the
 * preferences, fills or refreshes the two event list adapters, fits each list's height to its
 * rows, and then calls updateWeather and updateUI. updateUI switches between the event pane and
 * the weather pane, and the weather button wired up by initListener toggles between them.
 * mShowEvents and mShowContactEvents are set only in update and are read by updateUI and
 * updateWeather, so update has to run before those two give meaningful results.
 */
package de.meldaza.personalcalendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.DayForecastColumnAdapter;
import de.meldaza.personalcalendar.utils.EventListViewAdapter;
import de.meldaza.personalcalendar.utils.Location;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.WrappingSlidingDrawer;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

public class FastView extends WrappingSlidingDrawer {

	private final static String TAG = FastView.class.getSimpleName();
	/**
	 * Becomes true once the weather button or an event row is tapped, or when both event sections
	 * are switched off. updateUI shows the weather pane only while this flag is true.
	 */
	public boolean mUsed = false;
	boolean mShowEvents;
	boolean mShowContactEvents;

	public FastView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FastView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Looks up the weather button by id, so it must run after the drawer's content exists. Each
	 * tap sets mUsed and flips the visible pane.
	 */
	public void initListener() {
		Log.d(TAG, "initListener() entered");
		findViewById(R.id.btnWeather).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FastView.this.mUsed = true;
				FastView.this.updateUI();
			}
		});
		Log.d(TAG, "initListener() finished");
	}

	private void updateUI() {
		// A GONE weather list means the event pane is showing, so a tap asks for weather.
		// Otherwise the tap asks for the events again.
		updateUI((findViewById(R.id.lvDayWeather).getVisibility() == View.GONE));
	}

	private void updateUI(boolean showWeather) {
		// Weather needs both the request and mUsed. For example, updateUI(true) with mUsed still
		// false falls into the else branch and shows the events.
		if (showWeather && mUsed) {
			findViewById(R.id.tvNextEvents).setVisibility(View.GONE);
			findViewById(R.id.tvLocation).setVisibility(View.VISIBLE);
			findViewById(R.id.lvEvent).setVisibility(View.GONE);
			findViewById(R.id.tvNextContactEvents).setVisibility(View.GONE);
			findViewById(R.id.lvContactEvent).setVisibility(View.GONE);
			findViewById(R.id.lvDayWeather).setVisibility(View.VISIBLE);
			try {
				((ImageButton) findViewById(R.id.btnWeather)).setImageResource(R.drawable.ic_calendar);
			} catch (Exception e) {
				Log.e(TAG, "initListener(): " + e.getMessage());
			}
		} else {
			findViewById(R.id.tvNextEvents).setVisibility(View.VISIBLE);
			findViewById(R.id.tvLocation).setVisibility(View.GONE);
			findViewById(R.id.lvEvent).setVisibility(View.VISIBLE);
			findViewById(R.id.tvNextContactEvents).setVisibility(View.VISIBLE);
			findViewById(R.id.lvContactEvent).setVisibility(View.VISIBLE);
			findViewById(R.id.lvDayWeather).setVisibility(View.GONE);
			((ImageButton) findViewById(R.id.btnWeather)).setImageResource(R.drawable.w500);
		}
		// With both event sections off there is no event pane to switch back to, so the toggle
		// button is hidden.
		if (!mShowEvents && !mShowContactEvents) {
			findViewById(R.id.btnWeather).setVisibility(View.GONE);
		}
		// set the background color
		findViewById(R.id.vBannerRow).setBackgroundColor(PersonalCalendarMain.mMainColor);
	}

	/**
	 * Update fast view with the events of today and the upcoming contact events
	 * 
	 * @return true if any events are shown
	 */
	public boolean update(final Activity activity, CalendarService calendarService) {

		Log.d(TAG, "update() entered");
		boolean hasEvents = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// When the fastView_active preference is off, the drawer is hidden and false is returned
		// without touching any list or the weather.
		boolean showSlider = prefs.getBoolean("fastView_active", true);
		if (!showSlider) {
			setVisibility(View.GONE);
			hasEvents = false;
			return hasEvents;
		} else {
			setVisibility(View.VISIBLE);
		}

		mShowEvents = prefs.getBoolean("fastView_showEvents", true);
		mShowContactEvents = prefs.getBoolean("fastView_showContactEvents", true);

		// Builds midnight at the start of the current day. HOUR, HOUR_OF_DAY and AM_PM are all
		// cleared so the time becomes 00:00:00.000 whether the clock was in the morning or the
		// afternoon half.
		final Calendar today = Calendar.getInstance(Locale.getDefault());
		today.set(Calendar.MILLISECOND, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.HOUR, 0);
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.AM_PM, 0);

		TextView tvEvents = (TextView) findViewById(R.id.tvNextEvents);
		TextView tvContactEvents = (TextView) findViewById(R.id.tvNextContactEvents);
		TextView tvDate = (TextView) findViewById(R.id.tvDate);
		TextView tvWeekDay = (TextView) findViewById(R.id.tvWeekDay);
		TextView tvDay = (TextView) findViewById(R.id.tvDay);

		int color = ColorProfile.getAutoColor(PersonalCalendarMain.mMainColor);
		tvDay.setText(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
		tvDay.setTextColor(color);

		// EE yields the short weekday name and MMMM below yields the full month name, both
		// formatted in the default locale.
		SimpleDateFormat weekdayFormat = new SimpleDateFormat("EE");
		String str = weekdayFormat.format(today.getTime());
		tvWeekDay.setText(str);
		tvWeekDay.setTextColor(color);

		SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM");
		tvDate.setText(dateFormat.format(today.getTime()));
		tvDate.setTextColor(color);

		Log.d(TAG, "update() prepared");

		if (mShowEvents) {
			Log.d(TAG, "update() reading events");
			tvEvents.setVisibility(View.VISIBLE);
			final ListView listView = (ListView) findViewById(R.id.lvEvent);
			// The adapter is created by the first update that finds events. Later updates reuse
			// it, replacing its lists and notifying it.
			EventListViewAdapter adapter = (EventListViewAdapter) listView.getAdapter();
			Log.d(TAG, "update() getAdapter succeeded");

			final TreeMap<Long, CalendarEvent> items = CalendarView.getEventsForDay(today, calendarService, false, true);
			Log.d(TAG, "getEventsForDay() succeeded");

			if (items.size() > 0) {
				Log.d(TAG, "getEventsForDay() found items");
				tvEvents.setText(R.string.nextEvents);
				ArrayList<HashMap<String, String>> list = CalendarView.fillEventList(activity, items, today, calendarService, false, null);
				Log.d(TAG, "fillEventList() succeeded");
				if (adapter == null) {
					adapter = new EventListViewAdapter(activity, calendarService, new ArrayList<CalendarEvent>(items.values()), list, true, R.layout.event_listview_row_slider);
					Log.d(TAG, "getEventsForDay() EventListViewAdapter created (1)");
					listView.setAdapter(adapter);
				} else {
					adapter.setItemList(new ArrayList<CalendarEvent>(items.values()), list);
					adapter.notifyDataSetChanged();
				}
				// The listener is set again on each update so that it captures this update's items
				// map.
				listView.setOnItemClickListener(new ListView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Maps the tapped row back to its event by taking the key at that
						// position. This works because the adapter received items.values(), which
						// are in the same ascending key order.
						long date = (Long) items.keySet().toArray()[position];
						CalendarView.selectedEvent = items.get(date);

						int editMode = -1;
						CalendarView.editEvent(CalendarView.selectedEvent, activity, editMode);
						FastView.this.mUsed = true;
					}
				});
				hasEvents = true;
			} else {
				// When today has no events, the old rows are cleared but the adapter is kept for
				// the next update.
				if (adapter != null) {
					adapter.clearList();
					Log.d(TAG, "getEventsForDay() adapter list cleared");
					adapter.notifyDataSetChanged();
				}
				tvEvents.setText(R.string.noNextEvents);
			}
			// Runs in both branches, so an empty list collapses to the height of zero rows.
			fitListViewHeight(getContext(), listView);
		} else {
			tvEvents.setVisibility(View.GONE);
		}
		Log.d(TAG, "getEventsForDay() readint events succeeded");
		if (mShowContactEvents) {
			Log.d(TAG, "getEventsForDay() reading contact events");
			tvContactEvents.setVisibility(View.VISIBLE);
			// Defaults to 7 days. If the stored preference is not numeric, the exception is
			// swallowed and 7 stays.
			int duration = 7;
			try {
				String durationStr = prefs.getString("fastView_durationContactEvents", "7");
				duration = Integer.valueOf(durationStr);
			} catch (Exception e) {
			}
			final TreeMap<Long, CalendarEvent> items = new TreeMap<Long, CalendarEvent>();
			// check 3 times for exceptions!
			int count = 3;
			while (count > 0) { 
				try {
					// The window starts 86400000 ms, one day, after today's midnight. Today's
					// contact events are therefore left out, and the search covers duration days
					// starting tomorrow.
					Collection<ArrayList<CalendarEvent>> col = calendarService.getClonedEvents(today.getTimeInMillis() + 86400000, duration);
					Log.d(TAG, "getEventsForDay() get event list for duration succeeded");
					for (ArrayList<CalendarEvent> list1 : col) {
						for (CalendarEvent event : list1) {
							if (event.isContactEvent()) {
								// Events with the same start time get distinct keys by adding 1 ms
								// per clash. For example, three events at 1000 become keys 1000,
								// 1001 and 1002, so none overwrites another in the TreeMap.
								int i = 0;
								while (items.containsKey(event.getdtstart() + i)) {
									i++;
								}
								items.put(event.getdtstart() + i, event);
							}
						}
					}
					count = 0;
				} catch (ConcurrentModificationException e) {
					try {
			            Thread.sleep(1000);
			            count--;
			        } catch(InterruptedException ie) {
			            count = 0;
			        }
				}
			}
			Log.d(TAG, "getEventsForDay() preparing event list succeeded");
			ListView listView = (ListView) findViewById(R.id.lvContactEvent);
			EventListViewAdapter adapter = (EventListViewAdapter) listView.getAdapter();
			Log.d(TAG, "getEventsForDay() getting adapter succeeded");
			// hasEvents ends up true if either section found rows.
			if (items.size() > 0) {
				tvContactEvents.setText(R.string.nextContactEvents);
				ArrayList<HashMap<String, String>> list = CalendarView.fillEventList(activity, items, today, calendarService, true, null);
				Log.d(TAG, "getEventsForDay() fillEventList succeeded");
				if (adapter == null) {
					adapter = new EventListViewAdapter(activity, calendarService, new ArrayList<CalendarEvent>(items.values()), list, true, R.layout.contact_event_listview_row_slider);
					Log.d(TAG, "getEventsForDay() EventListViewAdapter(2) created");
					listView.setAdapter(adapter);
				} else {
					adapter.setItemList(new ArrayList<CalendarEvent>(items.values()), list);
					adapter.notifyDataSetChanged();
				}
				hasEvents = true;
			} else {				
				// The message's " x" is replaced by the day count. For example, a duration of 14
				// turns " x" into " 14".
				str = activity.getString(R.string.noNextContactEvents).replace(" x", " " + String.valueOf(duration));
				tvContactEvents.setText(str);
			}
			fitListViewHeight(getContext(), listView);
		} else {
			tvContactEvents.setVisibility(View.GONE);
		}

		Log.d(TAG, "getEventsForDay() updating weather");
		updateWeather(activity);

		// With both event sections off, the drawer can only show weather. mUsed is forced true so
		// that updateUI(true) actually shows the weather pane.
		if (!mShowEvents && !mShowContactEvents) {
			mUsed = true;
			updateUI(true);
		} else {
			updateUI(false);
		}

		Log.d(TAG, "update() finshed");
		return hasEvents;
	}
	
	/**
	 * Updates weather forecast
	 */
	public void updateWeather(Context context) {
		Log.d(TAG, "updateWeather() entered");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showWeather = prefs.getBoolean("default_showWeather", false);
		if (showWeather) {		
			// The toggle button is shown only when there is an event pane to toggle back to.
			if (mShowContactEvents || mShowEvents) {
				findViewById(R.id.btnWeather).setVisibility(View.VISIBLE);
			}
			ListView listView = (ListView) findViewById(R.id.lvDayWeather);
			DayForecastColumnAdapter adapter = (DayForecastColumnAdapter) listView.getAdapter();
			// Without a loaded forecast, the list keeps whatever adapter it already has, or none
			// at all.
			if (adapter == null && PersonalCalendarMain.mForecastWeather != null) {
				adapter = new DayForecastColumnAdapter(context, PersonalCalendarMain.mForecastWeather.getList());
				listView.setAdapter(adapter);
			} else if (PersonalCalendarMain.mForecastWeather != null){
				adapter.setItemList(PersonalCalendarMain.mForecastWeather.getList());
				adapter.notifyDataSetChanged();
			}
			// location
			TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
			if (PersonalCalendarMain.mForecastWeather != null) {
				// The city comes from the first forecast day. If the forecast, its weather or its
				// location is missing, the previous text stays.
				DayForecast df = PersonalCalendarMain.mForecastWeather.getForecast(0);
				if (df != null && df.weather != null) {
					Location loc = df.weather.location;
					if (loc != null) {
						tvLocation.setText(loc.getCity());
					}
				}
			}
			// The weather list gets half the screen height in landscape and five eighths in
			// portrait. For example, a 1600 px tall portrait screen gives 1000 px.
			ViewGroup.LayoutParams params = listView.getLayoutParams();
        	if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		params.height =  (int) (context.getResources().getDisplayMetrics().heightPixels*0.5f);
        	} else {
        		params.height =  context.getResources().getDisplayMetrics().heightPixels*5/8;
        	}	
			listView.setLayoutParams(params);
			listView.requestLayout();
		} else {
			// With weather switched off, the toggle is hidden even when event sections are shown.
			findViewById(R.id.btnWeather).setVisibility(View.GONE);
		}
		Log.d(TAG, "updateWeather() finished");
	}

	/**
	 * Defines the height of the given list view
	 * 
	 * @param listView
	 */
	private static void fitListViewHeight(Context context, ListView listView) {
		Log.d(TAG, "fitListViewHeight() entered");
		ListAdapter mAdapter = listView.getAdapter();

		int totalHeight = 0;
		ViewGroup.LayoutParams params = listView.getLayoutParams();

		if (mAdapter != null) {
			// Only the first 7 rows are measured, so the list never grows beyond 7 rows. The
			// divider term below counts only the measured rows, e.g. 10 rows with 2 px dividers adds 12 px.
			for (int i = 0; i < Math.min(mAdapter.getCount(), 7); i++) {
				View mView = mAdapter.getView(i, null, listView);

				try {
					// Rows are measured with UNSPECIFIED in both directions so each row reports
					// its natural height, unconstrained by the list.
					mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				} catch (Exception e) {
					e.printStackTrace();
				}

				totalHeight += mView.getMeasuredHeight();
			}

			totalHeight += listView.getDividerHeight() * Math.max(0, Math.min(mAdapter.getCount(), 7) - 1);
			params.height = totalHeight;
		} else {
			// A list with no adapter gets zero height, so it takes no space in the drawer.
			params.height = 0;
		}
		listView.setLayoutParams(params);
		listView.requestLayout();
		Log.d(TAG, "fitListViewHeight() finshed");
	}
}
