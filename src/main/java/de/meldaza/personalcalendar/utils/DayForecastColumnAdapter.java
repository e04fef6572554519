package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Weather adapter.
 * Shows four forecasts (columns) in each row. Every forecast is a view within a table row element.
 * One view holder keeps the views of all four columns. After four forecasts a new row starts.
 */
public class DayForecastColumnAdapter extends DayForecastAdapter {
	/**
	 * Number of forecasts on the first day, kept in 1..8 by calculateGap (0 for an empty list). It decides
	 * whether the first day fills one row or two, and how many leading boxes stay empty.
	 */
	private int mNumItems = 0;

	/** Date when the forecast list was last set */
	private Date mActDate = new Date();
	
	private static  Typeface tfNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private static  Typeface tfBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

	/**
	 * Constructor
	 * @param context Context of app.
	 * @param objects List of weather forecasts
	 */
	public DayForecastColumnAdapter(Context context,
			ArrayList<DayForecast> objects) {
		super(context, objects);
		calculateGap();
	}	

	/** Set new forecast lists.
	 * @param objects List of new weather forecasts.
	 */
	@Override
	public void setItemList(ArrayList<DayForecast> objects) {
		mList = objects;
		mActDate = new Date();
		// Must be recomputed on every list change, because getView shifts every list index by
		// mNumItems.
		calculateGap();
	}
	
	/** Return count of adapter item views. One view displays four boxes.
	 */
	@Override
	public int getCount() {
		if (mList != null) {
			// Leading empty boxes are counted and a trailing partial row is kept: 10 forecasts with
			// no leading empty boxes give 3 rows.
			return (mList.size() + (4 - mNumItems % 4) % 4 + 3) / 4;
		}
		else {
			return 0;
		}
	}

	/**
	 * Counts the forecasts which belong to the day of the first forecast (1..8; a full first day gives 8).
	 * The result is used to know how many boxes of the first row have to stay empty.
	 */
	private void calculateGap() {
		if (mList == null || mList.size() == 0) {
			mNumItems = 0;
			return;
		}

		int i = 0;
		boolean finish = false;
		int firstDay = 0;	//number of day
		while (!finish) {
			try {
				DayForecast df = mList.get(i);
				// The day of month is read from the same unshifted time that is displayed.
				mDate.setTime(df.timestamp * 1000L);
			}
			catch (Exception e) {
				mNumItems = (i - 1) % 8 + 1;	//end of list
				return;
			}
			if (i == 0) {
				firstDay = mDate.getDate();
				// Counts the first forecast. After the loop, i is the number of forecasts sharing
				// the first forecast's day of month; three on the first day, then another day,
				// gives 3.
				i++;	//one additional box
			}
			else {
				if (mDate.getDate() != firstDay) {
					finish = true;
				}
				else {
					i++;
				}
			}
		}
		// Keeps the value in 1..8, the box count of two rows. A first day with all 8 boxes filled
		// gives 8.
		mNumItems = (i - 1) % 8 + 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.dayforecast_column_item, null);

			holder = new ViewHolder();
			
			// Colors are read once per inflated view, so a recycled view keeps the colors it was
			// created with.
			holder.bgColor = PersonalCalendarMain.mMainColor;
			holder.textColor = ColorProfile.getAutoColor(holder.bgColor);
			holder.tvDate = (TextView)convertView.findViewById(R.id.tvDate);
			TableRow tableRow = (TableRow)convertView.findViewById(R.id.tableRow2);
			for (int i = 0; i < 4; i++) {
				// tableRow2 must have four children, each holding all of these ids.
				holder.tvTime[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvTime);
				holder.tvTemp[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvTemp);
				holder.tvTemp2[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvTemp2);
				holder.tvDescription[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvDescription);
				holder.tvClouds[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvClouds);
				holder.tvRain[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvRain);
				holder.tvSnow[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.tvSnow);
				holder.ivIcon[i] = (ImageView)tableRow.getChildAt(i).findViewById(R.id.ivIcon);
				holder.tvSeperator[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.textView3);
				holder.tvDegree[i] = (TextView)tableRow.getChildAt(i).findViewById(R.id.textView2);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
	
		if (mNumItems <= 4) {	//only one row
			if (position % 4 == 0 || position % 4 == 3) {
				// The first day fits in one row, so each later day takes two rows from position 1:
				// rows 1-2 gray, 3-4 white, 5-6 gray. The header shows on position 0 and on the
				// first row of each pair.
				convertView.setBackgroundColor(Color.rgb(254, 254, 254));
				if (position % 4 == 3 ||
					position == 0) {
						holder.tvDate.setVisibility(View.VISIBLE);
					}
					else {
						holder.tvDate.setVisibility(View.GONE);
					}
			}
			else {
				convertView.setBackgroundColor(Color.rgb(238, 238, 238));	//light gray
				if (position % 4 == 1) {
					holder.tvDate.setVisibility(View.VISIBLE);
				} else {
					holder.tvDate.setVisibility(View.GONE);
				}
			}
		}
		else {	//two rows
			// The first day takes rows 0-1, and each day after it two rows: even pairs white, odd
			// pairs gray. The header shows only on the first row of each pair.
			if (position % 4 == 0 || position % 4 == 1) {
				convertView.setBackgroundColor(Color.rgb(254, 254, 254));
				if (position % 4 == 0) {
					holder.tvDate.setVisibility(View.VISIBLE);
				}
				else {
					holder.tvDate.setVisibility(View.GONE);
				}
			}
			else {
				convertView.setBackgroundColor(Color.rgb(238, 238, 238));	//light gray
				if (position % 4 == 2) {
					holder.tvDate.setVisibility(View.VISIBLE);
				} else {
					holder.tvDate.setVisibility(View.GONE);
				}
			}
		}

		holder.tvDate.setBackgroundColor(holder.bgColor);
		holder.tvDate.setTextColor(holder.textColor);

		if (mList != null) {
			//fill empty boxes in first row
			int startPos = 0;
			// Leading boxes of row 0 stay empty so the first day ends at the row edge. With
			// mNumItems 3, startPos is 1; with 6, it is 2.
			if (position == 0) {
				if (mNumItems <= 4) 
					startPos = 4 - mNumItems;
				else
					startPos = 8 - mNumItems;
			}
				
			if (position == 0) {
				// Blanks the leading boxes of the first row. Boxes from startPos on are made
				// visible again below, so with mNumItems 4 all four are blanked and then refilled.
				for (int i = 0; i < 4 - mNumItems % 4; i++) {
					holder.tvTime[i].setVisibility(View.INVISIBLE);
					holder.tvTemp[i].setVisibility(View.INVISIBLE);
					holder.tvTemp2[i].setVisibility(View.INVISIBLE);
					holder.tvDescription[i].setVisibility(View.INVISIBLE);
					holder.tvClouds[i].setVisibility(View.INVISIBLE);
					holder.tvRain[i].setVisibility(View.GONE);
					holder.tvSnow[i].setVisibility(View.GONE);
					holder.ivIcon[i].setVisibility(View.INVISIBLE);
					holder.tvSeperator[i].setVisibility(View.INVISIBLE);
					holder.tvDegree[i].setVisibility(View.INVISIBLE);
				}
			}
			
			//fill in values into boxes
			for (int i = startPos; i < 4; i++) 	{
				// Same shift as startPos. With mNumItems 3 the offset is 1: row 0 box 1 shows
				// forecast 0, and row 1 box 0 shows forecast 3.
				int index = position * 4 + i - (mNumItems <= 4 ? 4 - mNumItems : 8 - mNumItems);
				//don't show more forecasts than available
				if (index < mList.size()) {
					DayForecast df = mList.get(index);
					mDate.setTime(df.timestamp * 1000L);

					//date: set from the first box of a row, or from any box in the first row
					if (i == 0 || position == 0) {
						// Only the day of month is compared with today; month and year are not.
						if (position == 0 && mDate.getDate() == CalendarView.getToday().get(Calendar.DAY_OF_MONTH)) {
							holder.tvDate.setText(R.string.today);
						}
						else {
							holder.tvDate.setText(mDateFormat.format(mDate)); 
						}
					}
					
					holder.tvTime[i].setVisibility(View.VISIBLE);
					holder.tvTemp[i].setVisibility(View.VISIBLE);
					holder.tvTemp2[i].setVisibility(View.VISIBLE);
					holder.tvDescription[i].setVisibility(View.VISIBLE);
					holder.tvClouds[i].setVisibility(View.VISIBLE);
					holder.ivIcon[i].setVisibility(View.VISIBLE);
					holder.tvSeperator[i].setVisibility(View.VISIBLE);
					holder.tvDegree[i].setVisibility(View.VISIBLE);

					//time, temperature, conditions, icon, rain, snow, clouds
					holder.tvTime[i].setText(mDateFormatHHMM.format(mDate));
					String s = String.format("%.1f", df.forecastTemp.day);
					holder.tvTemp[i].setText(s.substring(0, s.length() - 2));
					// The last character of the one-decimal form is the first decimal digit: 21.4
					// formats as "21.4", so this view gets "4".
					holder.tvTemp2[i].setText(s.substring(s.length() - 1));
					holder.tvDescription[i].setText(df.weather.currentCondition.getDescr());
					holder.tvClouds[i].setText(String.valueOf(df.weather.clouds.getPerc() + "% ") + mContext.getString(R.string.clouds));
					// Amounts under 1 mm hide the line rather than show "0 mm".
					if (df.weather.rain.getAmmount() >= 1) {
						s = String.format("%.0f", df.weather.rain.getAmmount());
						holder.tvRain[i].setText(s + " mm " + mContext.getString(R.string.rain));	//rain
						holder.tvRain[i].setVisibility(View.VISIBLE);
					}
					else {
						holder.tvRain[i].setVisibility(View.GONE);	//hide it
					}
					if (df.weather.snow.getAmmount() >= 1) {
						s = String.format("%.0f", df.weather.snow.getAmmount());
						holder.tvSnow[i].setText(s + " mm " + mContext.getString(R.string.snow));	//snow
						holder.tvSnow[i].setVisibility(View.VISIBLE);
					}
					else {
						holder.tvSnow[i].setVisibility(View.GONE);	//hide it
					}

					// get icon from weatherId; if weatherId == 500, the icon depends on "clouds"
					int iconId = df.weather.currentCondition.getWeatherId();
					if (iconId == 500 && df.weather.clouds.getPerc() > 70) {
						iconId = 5002;
					}
					String iconName = df.weather.currentCondition
							.getIcon();
					// The night variant is keyed as id * 10, for example 800 becomes 8000. It is
					// used only when that bitmap exists; otherwise the day icon stays.
					if (iconName != null && iconName.endsWith("n") && mIconMap.containsKey(iconId * 10)) {
						iconId = iconId * 10;	//use icon for night instead of day
					}
					holder.ivIcon[i].setImageBitmap(mIconMap.get(iconId));
				} else {
					holder.tvTime[i].setVisibility(View.INVISIBLE);
					holder.tvTemp[i].setVisibility(View.INVISIBLE);
					holder.tvTemp2[i].setVisibility(View.INVISIBLE);
					holder.tvDescription[i].setVisibility(View.INVISIBLE);
					holder.tvClouds[i].setVisibility(View.INVISIBLE);
					holder.tvRain[i].setVisibility(View.INVISIBLE);
					holder.tvSnow[i].setVisibility(View.GONE);
					holder.ivIcon[i].setVisibility(View.GONE);
					holder.tvSeperator[i].setVisibility(View.INVISIBLE);
					holder.tvDegree[i].setVisibility(View.INVISIBLE);
				}
			}
		}
		else {
			holder.tvDate.setText(mContext.getString(R.string.noData)); 
		}
		
		return convertView;
	}   

	/*Holder for row views*/
	private static class ViewHolder {
		/** bg color of the date header (main color) */
		int bgColor;  
		/** text color of the date header */
		int textColor;  
		/**Date of forecast*/
		TextView tvDate;
		/**Time of forecast*/
		TextView[] tvTime = new TextView[4];
		TextView[] tvTemp = new TextView[4];	//temp
		TextView[] tvTemp2 = new TextView[4];	//after dot of temperarute
		TextView[] tvDescription = new TextView[4];	//description like "rain"
		TextView[] tvRain = new TextView[4];	//rain value
		TextView[] tvSnow = new TextView[4];	//snow value
		TextView[] tvClouds = new TextView[4];	//clouds value
		ImageView[] ivIcon = new ImageView[4];
		TextView[] tvSeperator = new TextView[4];
		TextView[] tvDegree = new TextView[4];
	}
}
