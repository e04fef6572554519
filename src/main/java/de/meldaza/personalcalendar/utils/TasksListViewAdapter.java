package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows tasks in a list, one row per CalendarEvent, with a date column, title, state text,
 * description, priority, a finished checkbox and colour bars. getView recycles rows through a
 * ViewHolder and rebinds every field each time, including resetting colours and listeners, so no
 * value from a previous task remains. Ticking the checkbox writes the task through CalendarService
 * and refreshes the list; clicking the row forwards the click to the enclosing ListView. Font size
 * and the auto-contrast preference control text size and title colour.
 */
public class TasksListViewAdapter extends BaseAdapter {
	public static final String WEEKDAY_FIELD = "weekday";
	public static final String DAYNUM_FIELD = "day";
	public static final String MONTH_FIELD = "month";
	public static final String YEAR_FIELD = "year";
	public static final String DAYCOLOR_FIELD = "dayColor";
	public static final int SHOW_EVENT_WITH_OWN_DAYCOLOR = 4;
	
	protected static final SimpleDateFormat mWeekdayFormat =     new SimpleDateFormat("EE");
	protected static final SimpleDateFormat mMonthFormat =       new SimpleDateFormat("MMM");
	protected static final SimpleDateFormat mDateFormatddMMyy =  new SimpleDateFormat("dd.MM.yy");
	
	public ArrayList<CalendarEvent> mEventList;
	private Context mContext;
	private CalendarService mCalendarService;
	/**
	 * Midnight of the day the adapter was built; set once in the constructor and used only to
	 * decide whether a task has started.
	 */
	private Calendar mToday;
	private float mFontsize = 11.0f;
	private boolean mAutoContrast;
	
	public TasksListViewAdapter(Context mContext, CalendarService calendarService, ArrayList<CalendarEvent> list2) {
		this.mContext = mContext;
		this.mEventList = list2;
		mCalendarService = calendarService;
		mToday = Calendar.getInstance();
		// reset the time of day to midnight
		mToday.set(Calendar.AM_PM, 0);
		mToday.set(Calendar.HOUR, 0);             // hour in a.m./p.m. (0-11)
		mToday.set(Calendar.HOUR_OF_DAY, 0);      // hour in day (0-23)
		mToday.set(Calendar.MINUTE, 0);
		mToday.set(Calendar.SECOND, 0);
		mToday.set(Calendar.MILLISECOND, 0);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Read once here, so a change to this preference takes effect only for adapters created
		// afterwards.
		mAutoContrast = preferences.getBoolean("pref_automaticTextBlack", false);
	}
	
	/**
	 * Replaces the list without calling notifyDataSetChanged; the caller must do that for the view
	 * to update.
	 */
	public void setItemList(ArrayList<CalendarEvent> list2) {
		this.mEventList = list2;
	}

	@Override
	public int getCount() {
		return mEventList.size();
	}

	@Override
	public Object getItem(int position) {
		return mEventList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Triggers a redraw so every visible row picks up the new sizes in getView.
	 */
	public void setFontsize(float font) {
		mFontsize = font; 
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;

	    if (convertView == null) {
	    	convertView = inflater.inflate(R.layout.task_row, null);
				
    		holder = new ViewHolder();
    		holder.txtWeekDay = (TextView) convertView.findViewById(R.id.tvWeekDay);
    		holder.txtDayNum = (TextView) convertView.findViewById(R.id.tvDayNumber);
    		holder.txtMonth = (TextView) convertView.findViewById(R.id.tvMonth);
    		holder.txtYear = (TextView) convertView.findViewById(R.id.tvYear);
    		holder.txtTitle = (TextView) convertView.findViewById(R.id.tvTitle);
    		holder.txtTimeLoc = (TextView) convertView.findViewById(R.id.tvTimeAndLocation);
    		holder.txtDescription = (TextView) convertView.findViewById(R.id.tvDescription);
    		holder.txtPriority = (TextView) convertView.findViewById(R.id.tvPriority);
    		holder.cbTaskFinished = (CheckBox) convertView.findViewById(R.id.cbTaskFinished);
    		holder.vDayColor = convertView.findViewById(R.id.vDayBkg);
    		holder.vCalendarColor = convertView.findViewById(R.id.vColor);
    		holder.vStateColor = convertView.findViewById(R.id.vState);
    		
    		convertView.setTag(holder);
	    } else {
	    	holder = (ViewHolder) convertView.getTag();
	    }		
	    
	    // Sizes scale with mFontsize; with the default 11 the title is about 14.67, the day number
	    // about 18.33, and weekday, month and year about 9.17.
	    holder.txtTitle.setTextSize(mFontsize + mFontsize/3);
		holder.txtTimeLoc.setTextSize(mFontsize);
		holder.txtDescription.setTextSize(mFontsize);
		holder.txtPriority.setTextSize(mFontsize);
		holder.txtDayNum.setTextSize(mFontsize + 2*mFontsize/3);
		holder.txtWeekDay.setTextSize(mFontsize - mFontsize/6);
		holder.txtMonth.setTextSize(mFontsize - mFontsize/6);
		holder.txtYear.setTextSize(mFontsize - mFontsize/6);
		
	    final CalendarEvent calEvent = this.mEventList.get(position);
	    // The date column shows the task's end. For all-day events it moves back one day, so an
	    // end stored at midnight of a given day shows the day before. Without an end date all four
	    // fields are cleared so a recycled row does not keep an old date.
	    if(!calEvent.noDtEnd){
	    	Calendar cal = Calendar.getInstance(Locale.getDefault());
	    	cal.setTimeInMillis(calEvent.getdtend());
	    	if(calEvent.allDay)
	    		cal.add(Calendar.DATE, -1);
	        holder.txtWeekDay.setText(mWeekdayFormat.format(cal.getTime()));
	        holder.txtDayNum.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
	        holder.txtMonth.setText(mMonthFormat.format(cal.getTime()));
	        holder.txtYear.setText(String.valueOf(cal.get(Calendar.YEAR)));
		} else {
	        holder.txtWeekDay.setText("");
	        holder.txtDayNum.setText("");
	        holder.txtMonth.setText("");
	        holder.txtYear.setText("");
		}
	    holder.txtTitle.setText(calEvent.getTitle());
		String str = calEvent.getTaskState(mContext.getResources());
		// Multi-day tasks get the start date appended after the state text in dd.MM.yy form.
		if (calEvent.getDurationInDays() > 1) {
			Calendar cal2 = (Calendar) calEvent.getDateEnd().clone();
			cal2.add(Calendar.DAY_OF_YEAR, -1);
			str += " (" + mContext.getResources().getString(R.string.task_startDate) + " " +  mDateFormatddMMyy.format(calEvent.getDateStart().getTime()) + ")";
		}
		
		holder.txtTimeLoc.setText(str);

		// Set Color indicating tasks state
		holder.vStateColor.setBackgroundColor(Color.rgb(224, 224, 224));
		switch (calEvent.getTaskState()) {
		// States 0 and 1 behave alike. An end before now gives red, a start after today's midnight
		// gives no colour, anything else gives yellow. State 2 is green; other states keep the
		// layout's grey.
		case 0:
			// The end is compared with the current moment, while the start is compared with
			// mToday, so a task starting later today still counts as started.
			if (calEvent.getDateEnd().before(Calendar.getInstance())) {
				holder.vStateColor.setBackgroundColor(Color.rgb(208, 128, 128));
			} else if (calEvent.getDateStart().after(mToday)) {
				// no Color
			} else {
				holder.vStateColor.setBackgroundColor(Color.rgb(255, 255, 163));
			}
			break;
		case 1:
			if (calEvent.getDateEnd().before(Calendar.getInstance())) {
				holder.vStateColor.setBackgroundColor(Color.rgb(208, 128, 128));
			} else if (calEvent.getDateStart().after(mToday)) {
				// no Color
			} else {
				holder.vStateColor.setBackgroundColor(Color.rgb(255, 255, 163));
			}
			break;
		case 2:
			holder.vStateColor.setBackgroundColor(Color.rgb(128, 208, 128));
			break;
		}
		
	    holder.txtDescription.setText(calEvent.getDescription());
	    
		// A priority outside the bounds of importance_array, negative ones included, shows as
		// blank.
		String[] prios = mContext.getResources().getStringArray(R.array.importance_array);
		int taskPrio = calEvent.getTaskPrio();
		if (taskPrio >= 0 && taskPrio < prios.length) {
			holder.txtPriority.setText(prios[taskPrio]);
		} else 
			holder.txtPriority.setText("");
		
		// Removing the listener before setChecked stops the binding itself from firing the
		// previous row's listener and writing that event back.
		holder.cbTaskFinished.setOnCheckedChangeListener(null);
		holder.cbTaskFinished.setChecked(calEvent.taskIsFinished()); 
		
		// With auto-contrast on, the title uses getVisibleTextColor2 instead of the event's
		// drawing colour.
		int color = calEvent.getDrawingColor(mCalendarService);
		if(mAutoContrast)
			color = calEvent.getVisibleTextColor2(mCalendarService);
		holder.txtTitle.setTextColor(color);
		holder.vCalendarColor.setVisibility(View.VISIBLE);
		holder.vCalendarColor.setBackgroundColor(calEvent.calendarRef.getColor());
		
		// Ticking the box stores the new state, saves the event through updateCalendarEvent with
		// -1 and redraws the list.
		holder.cbTaskFinished.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				calEvent.setTaskFinished(isChecked);
				mCalendarService.updateCalendarEvent(calEvent, -1);
				notifyDataSetChanged();
			}
			
		});
		
	    // The parent is cast to ListView, so this adapter must only be used in a ListView; the
	    // click is reported with id 0.
	    convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setSelected(true);
					((ListView) parent).performItemClick(v, position, 0);
				}
			});
	 	    
	    return convertView;
	}

	private class ViewHolder {
		TextView txtWeekDay;
		TextView txtDayNum;
		TextView txtMonth;
		TextView txtYear;
		TextView txtTitle;
		TextView txtTimeLoc;
		TextView txtDescription;
		TextView txtPriority;
		CheckBox cbTaskFinished;
		View vDayColor;
		View vCalendarColor;
		View vStateColor;
	}
}
