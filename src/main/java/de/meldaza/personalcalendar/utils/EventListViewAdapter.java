package de.meldaza.personalcalendar.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.Reminder;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This defines an adapter for a list view of calendar events.
 * The layout file is set by argument:
 * - contact_event_listview_row_slider: only date, title and color are shown
 * - dayview_event_listview_row: title font size can be set and events can be shown as tasks
 */
public class EventListViewAdapter extends BaseAdapter {
	private Activity activity;
	private CalendarService mCalendarService;
	/**
	 * list and mEventList are read at the same position in getView, so both must have the same
	 * length and order. getCount uses list alone.
	 */
	public ArrayList<HashMap<String, String>> list;
	public ArrayList<CalendarEvent> mEventList;
	/** String where date of event is stored */
	public final static String DATE_FIELD = "date";
	/** String where color of provider is stored */
	public final static String COLOR_FILED = "color";
	/** String where color of event is stored */
	public final static String EVENTCOLOR_FILED = "event_color";
	/** String where title of event is stored */
	public final static String TITLE_FIELD = "title";
	/** String where boolean if event is shown as task is stored */
	public final static String SHOWASTASK_FILED = "show_task";
	/** String where repeat of event is stored */
	public final static String REPEAT_FIELD = "repeat";
	/** String where repeatExclude of event is stored */
	public final static String REPEAT_EXCLUDE_FIELD = "repeat_exclude";
	/** String where reminder exists of event is stored */
	public final static String REMINDER_FIELD = "reminder";
	/** String where guests exists of event is stored */
	public final static String GUESTS_FIELD = "guests";
	private boolean hasTitlebar = true;
	private String[] mFreqValues;
	private String[] mFreqValuesIntervals;
	/** Fontsize */
	private float mFontsize;
	
	/** ResourceId for layout */
	private int mResourceId;

	/**
	 * Constructor
	 * @param activity Activity where this class is called
	 * @param calendarService CalendarService of main activity
	 * @param eventList Event list
	 * @param list List of hashmaps where all interesting event fields are stored
	 * @param hasTitlebar If true a titlebar is displayed
	 * @param resourceId ResourceId of layout
	 */
	public EventListViewAdapter(Activity activity, CalendarService calendarService, ArrayList<CalendarEvent> eventList, 
			ArrayList<HashMap<String, String>> list, boolean hasTitlebar, int resourceId) {
		this.activity = activity;
		mCalendarService = calendarService;
		mEventList = eventList;
		this.list = list;
		this.hasTitlebar = hasTitlebar;
		mResourceId = resourceId;

		// Indices 0..3 of both arrays are used for DAILY, WEEKLY, MONTHLY and YEARLY, in that
		// order.
		mFreqValues = activity.getResources().getStringArray(R.array.rule_frequence);
		mFreqValuesIntervals = activity.getResources().getStringArray(R.array.rule_frequenceIntervals);
	}
	
	/**
	 * Interface to activation of delete button in slide up menu
	 */
	OnDeletePressedListener onDeletePressedListener = null;
	public interface OnDeletePressedListener {
		/**Called when delete button in slide up menu has been pressed
		 * @param event Event which should be deleted
		 */
		void onDeletePressed(CalendarEvent event);
	}

	/** Sets a listener to receive call back when delete button of slide up menu has been pressed */
	public void setOnDeletePressedListener(OnDeletePressedListener handler) {
		// The listener field is read at click time, so setting it later also applies to rows
		// already bound.
		onDeletePressedListener = handler;
	}

	/**
	 * Sets new event and associated hashmap list.
	 * @param events Event list
	 * @param list List of hashmaps where all interesting event fields are stored
	 */
	public void setItemList(ArrayList<CalendarEvent> events, ArrayList<HashMap<String, String>> list) {
		// Does not call notifyDataSetChanged; the caller has to refresh the view.
		mEventList = events;
		this.list = list;
	}
	
	/**
	 * Empties list
	 */
	public void clearList() {
		// Only the map list is cleared; mEventList keeps its items, but getCount becomes 0 so they
		// are not read.
		list.clear();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * Set font size
	 * @param fontsize
	 */
	public void setFontsize(float fontsize) {
		mFontsize = fontsize;
		// The size is applied only for the dayview_event_listview_row layout.
		this.notifyDataSetChanged();	//refresh
	}

	private class ViewHolder {
		TextView txtTitle;
		TextView txtDate;
		TextView txtDescription;
		TextView txtLocation;
		ImageView imgRepeat;
		ImageView imgRepeatExclude;
		TextView txtFrequence;
		ImageView imgReminder;
		TextView txtReminder;
		ImageView imgGuests;
		View viewColor;
		Button btnDelete;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater inflater = activity.getLayoutInflater();

		if (convertView == null) {
			convertView = inflater.inflate(mResourceId, null);
			holder = new ViewHolder();
			holder.txtDate = (TextView) convertView
					.findViewById(R.id.tvDate);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			// The slider layout lacks these views. Their holder fields stay null, and the code
			// below skips them by a layout check or a null check.
			if (mResourceId != R.layout.contact_event_listview_row_slider) {
				holder.txtLocation = (TextView) convertView.findViewById(R.id.tvLocation);
				holder.txtDescription = (TextView) convertView
						.findViewById(R.id.tvDescription);
				holder.imgRepeat = (ImageView) convertView.findViewById(R.id.imgRepeat);
				holder.imgRepeatExclude = (ImageView) convertView.findViewById(R.id.imgRepeatExclude);
				holder.txtFrequence = (TextView) convertView.findViewById(R.id.tvFrequence);
				holder.imgReminder = (ImageView) convertView.findViewById(R.id.imgReminder);
				holder.txtReminder = (TextView) convertView.findViewById(R.id.tvReminder);
				holder.imgGuests = (ImageView) convertView.findViewById(R.id.imgGuests);
				holder.btnDelete = (Button) convertView.findViewById(R.id.ibDelete);
			}
			holder.viewColor = (View) convertView.findViewById(R.id.viewColor);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Setting all values in listview
		if (mResourceId == R.layout.dayview_event_listview_row) {	//only in day view
			holder.txtTitle.setTextSize(mFontsize);
		}

		final CalendarEvent calEvent = mEventList.get(position);
		final HashMap<?, ?> map = list.get(position);
		
		holder.txtDate.setText((CharSequence) map.get(DATE_FIELD));
		holder.txtTitle.setText((CharSequence) map.get(TITLE_FIELD));
		// Reset on every bind, because a recycled view may still carry a task's event color.
		holder.txtTitle.setTextColor(Color.BLACK);

		Boolean showAsTask;
		boolean locationAsTaskPrio = false;
		if (mResourceId == R.layout.dayview_event_listview_row) {	//only in day view
			showAsTask = false;
			if (map.containsKey(SHOWASTASK_FILED)) {
				// A missing key means the row is not a task. The value is compared with "true", so
				// any other string counts as false.
				showAsTask = ((String)map.get(SHOWASTASK_FILED)).equals("true");
			}
			if (showAsTask) {
				//display in listview
				convertView.findViewById(R.id.vTask).setVisibility(View.VISIBLE);
				if (map.containsKey(EVENTCOLOR_FILED)) {
					// Color values are decimal int strings; an opaque ARGB color is negative, for
					// example "-16776961" for 0xFF0000FF.
					holder.txtTitle.setTextColor(Integer.valueOf((String)map.get(EVENTCOLOR_FILED)));
				}
				
				String[] prios = activity.getResources().getStringArray(R.array.importance_array);
				int taskPrio = calEvent.getTaskPrio();
				if (taskPrio >= 0 && taskPrio < prios.length) {
					holder.txtLocation.setText("(" + prios[taskPrio] + ")");
					locationAsTaskPrio = true;
				}
				else {
					// For an out-of-range priority the text is cleared here, and the event
					// location below replaces it.
					holder.txtLocation.setText("");
				}
			}
			else {
				convertView.findViewById(R.id.vTask).setVisibility(View.GONE);
			}
		}

		//all from here is not available in the slider layout
		if (mResourceId != R.layout.contact_event_listview_row_slider) {
			// A task row with a valid priority shows the priority in the location view instead of
			// the location.
			if (!locationAsTaskPrio) {
				holder.txtLocation.setText(calEvent.getEventLocation());
			}
			String strDescription = calEvent.getDescription();
			if (holder.txtDescription != null) {
				if (strDescription == null || strDescription.length() == 0) {
					holder.txtDescription.setVisibility(View.GONE);
				} else {
					holder.txtDescription.setText(strDescription);
					holder.txtDescription.setVisibility(View.VISIBLE);
				}
			}
			
			//show icon for repeat and repeatExclude
			boolean recurrence = ((String)map.get(REPEAT_FIELD)).equals("true");
			// In these layouts the map must hold REPEAT_FIELD, REPEAT_EXCLUDE_FIELD,
			// REMINDER_FIELD and GUESTS_FIELD, because each is cast and compared without a null
			// check.
			holder.imgRepeat.setVisibility(recurrence ? View.VISIBLE : View.GONE);
						
			boolean recurrenceExclude = ((String)map.get(REPEAT_EXCLUDE_FIELD)).equals("true");
			holder.imgRepeatExclude.setVisibility(recurrenceExclude ? View.VISIBLE : View.GONE);
			
			//show frequency
			if (holder.txtFrequence != null) {
				if (recurrence) {
					if (calEvent.rrule != null && calEvent.rrule.length() > 0) {
						String[] freqTexts;
						// Intervals above 1 use the texts with an "X" tag, so WEEKLY with interval
						// 3 has its "X" replaced by "3". An unknown frequency leaves the text
						// empty.
						if (calEvent.ruleInterval > 1) {
							freqTexts = mFreqValuesIntervals;
						}
						else {
							freqTexts = mFreqValues;
						}
	
						String text = "";
						if ("DAILY".equals(calEvent.ruleFreq)) {
							text = freqTexts[0];
						} else if ("WEEKLY".equals(calEvent.ruleFreq)) {
							text = freqTexts[1];
						} else if ("MONTHLY".equals(calEvent.ruleFreq)) {
							text = freqTexts[2];
						} else if ("YEARLY".equals(calEvent.ruleFreq)) {
							text = freqTexts[3];
						}
						//replace tag X with interval number
						if (calEvent.ruleInterval > 1) {
							text = text.replace("X", String.valueOf(calEvent.ruleInterval));	
						}
						holder.txtFrequence.setText(text);
					}
					holder.txtFrequence.setVisibility(View.VISIBLE);
				} else {
					holder.txtFrequence.setVisibility(View.GONE);
				}
			}
			
			//show icon for reminder
			boolean hasReminder = ((String)map.get(REMINDER_FIELD)).equals("true");
			holder.imgReminder.setVisibility(hasReminder ? View.VISIBLE : View.GONE);
			
			//show icon for guests
			boolean hasGuests = ((String)map.get(GUESTS_FIELD)).equals("true");
			holder.imgGuests.setVisibility(hasGuests ? View.VISIBLE : View.GONE);
			
			//show reminder
			if (holder.txtReminder != null) {
				if (hasReminder) {
					// The map flag alone is not enough. The text is shown only when the event has
					// reminders, and only the first one.
					if (calEvent.getReminderList().size() > 0) {
						Reminder reminder = calEvent.getReminderList().get(0);
						holder.txtReminder.setText(reminder.getReminderTime(activity));
						holder.txtReminder.setVisibility(View.VISIBLE);
					}
					else {
						holder.txtReminder.setVisibility(View.GONE);
					}
				} else {
					holder.txtReminder.setVisibility(View.GONE);
				}
			}

			//click listener for delete button in slide up menu
			if (holder.btnDelete != null) {
				// A new listener is set on every bind, because the recycled button must delete the
				// event now shown, not the one it was first bound to.
				holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (onDeletePressedListener != null) {
							onDeletePressedListener.onDeletePressed(calEvent);
						}
					}
				});
			}
		}

		// COLOR_FILED must be present for every layout, including the slider.
		holder.viewColor.setBackgroundColor(Integer.valueOf((String)map.get(COLOR_FILED)));

		return convertView;
	}
}
