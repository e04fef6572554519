/*
 * Turns a list of calendar events into agenda rows for a ListView. Three lists are read in
 * parallel by position: events (entries may be null), row modes from the SHOW_ constants, and
 * per-row maps of date strings and day color. setItemList swaps all three at once. getView reuses
 * rows through a ViewHolder, picks a day background color, fills the date column according to the
 * row mode, then fills title, times, location, description and sticker for every mode except
 * SHOW_DAY. The date formatters are static, so every instance shares them.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class AgendaListViewAdapter extends BaseAdapter {
	/**
	 * getView resets the time zone of this and mMonthFormat before each event row, so whichever
	 * row was formatted last decides their zone.
	 */
	protected static SimpleDateFormat mWeekdayFormat = new SimpleDateFormat("EE");
	protected static SimpleDateFormat mMonthFormat = new SimpleDateFormat("MMM");
	/**
	 * The constructor sets this to the pattern of the chosen time format. Since it is static, that
	 * pattern then applies to every instance.
	 */
	protected static SimpleDateFormat mDateFormatHHmm = new SimpleDateFormat("HH:mm");
	/**
	 * Formats end dates of multi-day events in the default time zone.
	 */
	protected static SimpleDateFormat mDateFormatddMMyy = new SimpleDateFormat("dd.MM.yy");
	protected static SimpleDateFormat mFormatMMyyyy = new SimpleDateFormat("MM'/'yyyy");
    /**
     * Chooses the layout only when a row is inflated; recycled rows keep the layout they were
     * created with.
     */
    private boolean mCompactView = false;
    /**
     * Base text size; getView scales each field from it.
     */
    private float mFontsize = 11;
	private Context mContext;
	/**
	 * Entries may be null; getView leaves such rows mostly unfilled.
	 */
	public ArrayList<CalendarEvent> mEventList;
	/**
	 * Row mode per position; when the list is null, every row is treated as SHOW_FULL.
	 */
	private ArrayList<Integer> mConfigList;
	/**
	 * Maps keyed by the _FIELD constants with string values; the list or an entry may be null, and
	 * then the day color comes from the event.
	 */
	private ArrayList<HashMap<String, String>> mDayAttrList;
	private CalendarService mCalendarService;
	/**
	 * When true, the title uses getVisibleTextColor2 instead of the event's drawing color.
	 */
	public boolean mAutoContrast;
	private int mDefaultTimeFormat=24;

    /**
     * Row modes held in mConfigList. SHOW_FULL takes the date from the event, SHOW_DAY shows only
     * the date from the map, SHOW_FULL_WITH_OWN_DATE shows the map's date plus the event,
     * SHOW_EVENT_WITH_OWN_DAYCOLOR blanks the date column but colors the day strip from the map,
     * and SHOW_EVENT blanks the date column.
     */
    public final static int SHOW_FULL=0;
    public final static int SHOW_EVENT=1;
    public final static int SHOW_DAY=2;
    public final static int SHOW_FULL_WITH_OWN_DATE=3;
    public final static int SHOW_EVENT_WITH_OWN_DAYCOLOR=4;

	/**
	 * DAYCOLOR_FIELD holds the color as a decimal string, which getView parses with
	 * Integer.valueOf.
	 */
	public final static String WEEKDAY_FIELD="weekday";
	public final static String DAYNUM_FIELD="day";
	public final static String MONTH_FIELD="month";
	public final static String YEAR_FIELD="year";
	public final static String DAYCOLOR_FIELD="dayColor";

	/**
	 * Keeps references to the three lists as given; the auto-contrast preference is read only
	 * here.
	 */
	public AgendaListViewAdapter(Context context, CalendarService calendarService, ArrayList<CalendarEvent> list, ArrayList<Integer> configList,
			ArrayList<HashMap<String, String>> itemList, boolean compactView) {
		mContext = context;
		mEventList = list;
		mConfigList = configList;
		mDayAttrList = itemList;
		mCompactView = compactView;
		mCalendarService = calendarService;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mAutoContrast=sharedPrefs.getBoolean("pref_automaticTextBlack", false);
		// The preference is stored as a string, so a non-numeric value throws here. "12" gives the
		// 12-hour pattern, any other number the 24-hour one.
		mDefaultTimeFormat=Integer.valueOf(sharedPrefs.getString("default_timeFormat", "24"));
		// With "12" a time such as 15:05 shows as "3:05" with an AM/PM marker; otherwise it shows
		// as "15:05".
		if(mDefaultTimeFormat==12)
			mDateFormatHHmm = new SimpleDateFormat("h:mm a");
		else
			mDateFormatHHmm = new SimpleDateFormat("HH:mm");
	}

	/**
	 * Unlike the setters below, this does not call notifyDataSetChanged; the caller has to.
	 */
	public void setItemList(ArrayList<CalendarEvent> list, ArrayList<Integer> configList,
			ArrayList<HashMap<String, String>> itemList) {
		mEventList = list;
		mConfigList = configList;
		mDayAttrList = itemList;
	}

	/**
	 * The count comes from mEventList alone, so the mode and attribute lists must be at least as
	 * long.
	 */
	public int getCount() {
		return mEventList.size();
	}

	public Object getItem(int position) {
		return mEventList.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

    public void setFontsize(float size) {
        mFontsize=size;
        notifyDataSetChanged();
    }

    public void setCompactView(boolean compact) {
        mCompactView=compact;
        notifyDataSetChanged();
    }

	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		ViewHolder holder;
		if (convertView == null) {
			// Not reusing an existing View.
			if(mCompactView)
				convertView =  mInflater.inflate(R.layout.agenda_row_compact, null);
			else
				convertView =  mInflater.inflate(R.layout.agenda_row, null);
			holder = new ViewHolder();
			holder.txtWeekDay = (TextView) convertView.findViewById(R.id.tvWeekDay);
			holder.txtDayNum = (TextView) convertView.findViewById(R.id.tvDayNumber);
			holder.txtMonth = (TextView) convertView.findViewById(R.id.tvMonth);
			holder.txtYear = (TextView) convertView.findViewById(R.id.tvYear);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.txtTimeLoc = (TextView) convertView.findViewById(R.id.tvTimeAndLocation);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.vDayColor = convertView.findViewById(R.id.vDayBkg);
			holder.ivSticker = (ImageView) convertView.findViewById(R.id.ivSticker);
			holder.vCalendarColor = convertView.findViewById(R.id.vColor);
			holder.rlMain = convertView.findViewById(R.id.rlMain);
		    convertView.setTag(holder);
		} else {
		    // Reuse existing Holder
		    holder = (ViewHolder) convertView.getTag();
		}		

		
		// Set text size
		holder.txtTitle.setTextSize(mFontsize+(mFontsize/3.0f));
		holder.txtTimeLoc.setTextSize(mFontsize);
		holder.txtDescription.setTextSize(mFontsize);
		// With mFontsize 12 the title is 16, time and description 12, the day number 20, and
		// weekday, month and year 10.
		holder.txtDayNum.setTextSize(mFontsize+((mFontsize*2.0f)/3.0f));
		holder.txtWeekDay.setTextSize(mFontsize-(mFontsize/6.0f));
		holder.txtMonth.setTextSize(mFontsize-(mFontsize/6.0f));
		holder.txtYear.setTextSize(mFontsize-(mFontsize/6.0f));

		CalendarEvent calEvent=mEventList.get(position);

		// get day's background color
        int dayColor;
        // Event rows take their color from the start weekday, with Monday to Friday sharing
        // colorWeekday1. Null-event rows and rows with their own date read the color from their
        // day attribute map instead.
        if(calEvent!=null && (mDayAttrList==null || mDayAttrList.get(position)==null))
            switch (calEvent.getDateStart().get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SATURDAY:
                    dayColor = ColorProfile.mColorProfile.getColorSaturday();
                    break;
                case Calendar.SUNDAY:
                    dayColor = ColorProfile.mColorProfile.getColorSunday();
                    break;
                default:
                    dayColor = ColorProfile.mColorProfile.colorWeekday1;
                    break;
            }
        else
            dayColor = Integer.valueOf(mDayAttrList.get(position).get(DAYCOLOR_FIELD));

		// Mode 0 is SHOW_FULL. A null event here returns the row at once, without setting any text
		// or color.
		if(mConfigList==null || mConfigList.get(position)==0) {
			if(calEvent != null) {
				if(calEvent.allDay) {
					// All-day events are formatted in UTC and timed events in their own zone. The
					// day number and year, however, come from the start Calendar's own fields.
					mWeekdayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					mMonthFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				} else {
					mWeekdayFormat.setTimeZone(calEvent.getEventTimezone());
					mMonthFormat.setTimeZone(calEvent.getEventTimezone());
				}
				holder.txtWeekDay.setText(mWeekdayFormat.format(calEvent.getDateStart().getTime()));
				holder.txtDayNum.setText(String.valueOf(calEvent.getDateStart().get(Calendar.DAY_OF_MONTH)));
				holder.txtMonth.setText(mMonthFormat.format(calEvent.getDateStart().getTime()));
				holder.txtYear.setText(String.valueOf(calEvent.getDateStart().get(Calendar.YEAR)));
				// Text color is derived from the day background so it stays readable on it.
				holder.txtWeekDay.setTextColor(ColorProfile.getAutoColor(dayColor));
                holder.txtDayNum.setTextColor(ColorProfile.getAutoColor(dayColor));
                holder.txtMonth.setTextColor(ColorProfile.getAutoColor(dayColor));
                holder.txtYear.setTextColor(ColorProfile.getAutoColor(dayColor));
			} else
                return convertView;
		} else if(mConfigList.get(position)==SHOW_DAY){
			HashMap<?, ?> item=mDayAttrList.get(position);
			holder.txtWeekDay.setText((String) item.get(WEEKDAY_FIELD));
			holder.txtDayNum.setText((String) item.get(DAYNUM_FIELD));
			holder.txtMonth.setText((String) item.get(MONTH_FIELD));
			holder.txtYear.setText((String) item.get(YEAR_FIELD));
			holder.txtWeekDay.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtDayNum.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtMonth.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtYear.setTextColor(ColorProfile.getAutoColor(dayColor));
			holder.vDayColor.setBackgroundColor(Integer.valueOf((String) item.get(DAYCOLOR_FIELD)));
		} else if(mConfigList.get(position)==SHOW_FULL_WITH_OWN_DATE){
			HashMap<?, ?> item=mDayAttrList.get(position);
			holder.txtWeekDay.setText((String) item.get(WEEKDAY_FIELD));
			holder.txtDayNum.setText((String) item.get(DAYNUM_FIELD));
			holder.txtMonth.setText((String) item.get(MONTH_FIELD));
			holder.txtYear.setText((String) item.get(YEAR_FIELD));
			holder.txtWeekDay.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtDayNum.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtMonth.setTextColor(ColorProfile.getAutoColor(dayColor));
            holder.txtYear.setTextColor(ColorProfile.getAutoColor(dayColor));
			holder.vDayColor.setBackgroundColor(Integer.valueOf((String) item.get(DAYCOLOR_FIELD)));
        } else if(mConfigList.get(position)==SHOW_EVENT_WITH_OWN_DAYCOLOR){
			HashMap<?, ?> item=mDayAttrList.get(position);
			holder.txtWeekDay.setText("");
			holder.txtDayNum.setText("");
			holder.txtMonth.setText("");
			holder.txtYear.setText("");
			holder.vDayColor.setBackgroundColor(Integer.valueOf((String) item.get(DAYCOLOR_FIELD)));
		} else {
			// SHOW_EVENT and any unknown mode blank the date column; the day strip is colored
			// further down.
			holder.txtWeekDay.setText("");
			holder.txtDayNum.setText("");
			holder.txtMonth.setText("");
			holder.txtYear.setText("");
		}
		// Each row that gets this far takes the day color as its main background.
		holder.rlMain.setBackgroundColor(dayColor);
		if(mConfigList==null || mConfigList.get(position)!=SHOW_DAY){
			// Every mode except SHOW_DAY shows event details; a null event stops here with the
			// date column already set.
			if(calEvent==null) return convertView;
			String title=calEvent.getTitle();
			// An empty title falls back to the category, then to the no_title string if the
			// category is null; an empty category stays empty.
			if(title==null || title.length()==0) {
                title = calEvent.getCategory();
                if(title==null)
				    title = mContext.getString(R.string.no_title);
            }
			holder.txtTitle.setText(title);
			
			// set times
			String timeAndLocation="";
			// A one-day all-day event gets no time text. Longer ones list start and end dates,
			// with one day taken from the end, so an end on day 6 is shown as day 5.
			if (calEvent.allDay) {
				if(calEvent.getDurationInDays()>1) {
					Calendar cal=(Calendar)calEvent.getDateEnd().clone();
					cal.add(Calendar.DAY_OF_YEAR, -1);
					timeAndLocation=mContext.getResources().getString(R.string.all_day)+" ("
							+mDateFormatddMMyy.format(calEvent.getDateStart().getTime())+" - "+mDateFormatddMMyy.format(cal.getTime())+")";
				}
			} else {
				// Multi-day timed events show "09:00 - <end date> 17:00"; single-day ones show
				// "09:00 - 10:30", or just "09:00" when the duration is zero.
				if(calEvent.getDurationInDays()>1)
					timeAndLocation=mDateFormatHHmm.format(calEvent.getDateStart().getTime())+" - "+mDateFormatddMMyy.format(calEvent.getDateEnd().getTime())+" "+mDateFormatHHmm.format(calEvent.getDateEnd().getTime());
				else
					timeAndLocation=mDateFormatHHmm.format(calEvent.getDateStart().getTime())+
							(calEvent.getDurationInSeconds()>0 ? " - "+mDateFormatHHmm.format(calEvent.getDateEnd().getTime()):"");
			}
			// set location, if present
			if(calEvent.getEventLocation().length()>0) {
				// The separator is added only when time text exists, giving "09:00 / Office", or
				// just "Office" for a one-day all-day event.
				if(timeAndLocation.length()>0) timeAndLocation+=" / ";
				timeAndLocation+=calEvent.getEventLocation();
			}
			holder.txtTimeLoc.setText(timeAndLocation);

			holder.txtDescription.setText(calEvent.getDescription());
			
			// Own-date and own-daycolor rows already took their strip color from the map above, so
			// they are skipped here.
			if(mConfigList!=null) {
				if(!(mConfigList.get(position)==SHOW_FULL_WITH_OWN_DATE || mConfigList.get(position)==SHOW_EVENT_WITH_OWN_DAYCOLOR))
					holder.vDayColor.setBackgroundColor(dayColor);
			} else
				holder.vDayColor.setBackgroundColor(dayColor);
			
			// set title color
            int eventColor=calEvent.getDrawingColor(mCalendarService);
			if(mAutoContrast)
                eventColor=calEvent.getVisibleTextColor2(mCalendarService);
            holder.txtTitle.setTextColor(eventColor);

			// Made visible again here because a recycled SHOW_DAY row may have hidden it.
			holder.vCalendarColor.setVisibility(View.VISIBLE);
			holder.vCalendarColor.setBackgroundColor(calEvent.calendarRef.getColor());
			String stickerId=calEvent.getStickerId();
			int stickerProvider=calEvent.getStickerProvider();
			// The sticker bitmap is looked up from the event's sticker id and provider.
			Bitmap bitmap=CalendarEvent.getSticker(mContext, stickerId, stickerProvider);
			holder.ivSticker.setImageBitmap(bitmap);

		} else {
			// Clears every event field and hides the calendar strip and sticker so a recycled row
			// shows no old event.
			holder.txtTitle.setText("");
			holder.txtTimeLoc.setText("");
			holder.txtDescription.setText("");
			holder.vCalendarColor.setVisibility(View.INVISIBLE);
			holder.ivSticker.setImageBitmap(null);
		}
		
		// A listener is set on each bind and forwards to the ListView, whose item click listener
		// then gets this position and id 0; parent must be a ListView for the cast.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				((ListView)parent).performItemClick(v, position, 0);
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's child views in the view tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView ivSticker;
		TextView txtWeekDay;
		TextView txtDayNum;
		TextView txtMonth;
		TextView txtYear;
		TextView txtTitle;
		TextView txtDescription;
		TextView txtTimeLoc;
		View vDayColor;
		View vCalendarColor;
		View rlMain;
	}
	
}
