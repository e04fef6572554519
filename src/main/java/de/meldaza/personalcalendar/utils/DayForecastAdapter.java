/*
 * Shows a list of DayForecast entries as rows inflated from dayforecast_item, caching each row's
 * views in a ViewHolder. getView turns each entry's timestamp into a local time and marks the
 * first row, and rows at midnight, with the full date and a grey background. It also splits the
 * day temperature into whole and decimal parts, and picks a weather icon from a static
 * id-to-bitmap map. The constructor builds that map and reads the 12/24-hour preference before any
 * row is drawn. Count and item lookups go straight to mList, which setItemList can replace.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class DayForecastAdapter extends ArrayAdapter<DayForecast> {

  /**
   * Read directly by the overridden count and lookup methods, so it, not the list held by
   * ArrayAdapter, decides what the rows show.
   */
  protected ArrayList<DayForecast> mList;
  protected LayoutInflater mInflater;
  protected Context mContext;
  /**
   * Static but rebuilt by each constructor through initIcons, so the newest adapter's bitmaps
   * replace the map for every instance.
   */
  protected static HashMap<Integer, Bitmap> mIconMap=new HashMap<Integer, Bitmap>();
  /**
   * A single Date reused for every row instead of creating one per getView call.
   */
  protected Date mDate = new Date();
  protected TimeZone mTimeZone = TimeZone.getDefault();
  protected SimpleDateFormat mDateFormat = new SimpleDateFormat("EE d. MMMM");
  protected SimpleDateFormat mDateFormatHHMM = new SimpleDateFormat("HH:mm");
  

  /**
   * Swaps only the reference; the list is redrawn when notifyDataSetChanged is called or the view
   * lays out again.
   */
  public void setItemList(ArrayList<DayForecast> list) { mList=list; }
  public int getCount() { return mList.size(); }
  public DayForecast getItem(int position) { return mList.get(position);}
  public int getPosition(DayForecast item) { return mList.indexOf(item); }
  /**
   * Positions double as ids, so ids follow list order rather than forecast identity.
   */
  public long getItemId(int position) { return position; }
  
  public DayForecastAdapter(Context context, ArrayList<DayForecast> itemList) {
    super(context, R.layout.dayforecast_item, itemList);
    this.mContext=context;
    this.mList=itemList;
    this.mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    initIcons(context);
    
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	// The preference is stored as a string; "12" switches times to h:mm a, any other number keeps
	// HH:mm, and a non-numeric value throws NumberFormatException.
	int timeFormat = Integer.valueOf(preferences.getString("default_timeFormat", "24")).intValue();
	
    if(timeFormat==12)
        mDateFormatHHMM = new SimpleDateFormat("h:mm a");

  }
  
  @Override
  public View getView(final int position, View oldView,ViewGroup parent) {
    final ViewHolder holder;
    // The first time a row is built, its child views are looked up once and stored in the tag;
    // later rows reuse them.
    if (oldView == null) {
      oldView = mInflater.inflate(R.layout.dayforecast_item, null);
      // cache the views
      holder = new ViewHolder();
      holder.tvDate = (TextView) oldView
      .findViewById(R.id.tvDate);
      holder.tvTime = (TextView) oldView
      .findViewById(R.id.tvTime);
      holder.tvTemp = (TextView) oldView
      .findViewById(R.id.tvTemp);
      holder.tvTemp2 = (TextView) oldView
      .findViewById(R.id.tvTemp2);
      holder.tvDescription = (TextView) oldView
      .findViewById(R.id.tvDescription);
      holder.tvClouds = (TextView) oldView
      .findViewById(R.id.tvClouds);
      holder.ivIcon = (ImageView) oldView
      .findViewById(R.id.ivIcon);
      oldView.setTag(holder);
    } else {
      // re - use the old view, save view lookups
      holder = (ViewHolder) oldView.getTag();
    }
    
    // Without a list there is nothing to format, so the row shows the no-data text instead.
    if(mList!=null) {
      DayForecast df=mList.get(position);
      
      // The timestamp is in seconds: 3600 becomes 3,600,000 ms, and in a zone one hour ahead the
      // offset of 3,600,000 is subtracted, leaving 0.
      mDate.setTime(df.timestamp*1000-mTimeZone.getOffset(df.timestamp*1000));
      // A row gets the date prefix and grey background when its hour is 0 or it is the first row,
      // so every new day starts with a dated header.
      if(mDate.getHours()==0||position==0) {
          holder.tvTime.setText(mDateFormat.format(mDate)+", "+mDateFormatHHMM.format(mDate));
          // Both branches set the background so a recycled header row does not keep its grey
          // color.
          oldView.setBackgroundColor(Color.rgb(231, 231, 231));
      } else {
          holder.tvTime.setText(mDateFormatHHMM.format(mDate));
          oldView.setBackgroundColor(Color.rgb(255, 255, 255));
      }
      // we need only one number behind the ","
      String t=String.format("%.1f",df.forecastTemp.day);
      // The whole part of the one-decimal text, with a literal comma after it.
      holder.tvTemp.setText(t.substring(0,t.length()-2)+",");
      // For 21.34 the text is "21.3", giving "21," and "3"; any one-character decimal separator
      // works because the last two characters are dropped, and -3.25 gives "-3," and "3".
      holder.tvTemp2.setText(t.substring(t.length()-1));

      holder.tvDescription.setText(df.weather.currentCondition.getDescr());

      holder.tvClouds.setText(df.weather.clouds.getPerc()+"% "+mContext.getString(R.string.clouds));
      // Condition id and cloud percentage come from the entry's Weather object and select the icon
      // key.
      int wId=df.weather.currentCondition.getWeatherId();
      // weather id 500 gets an alternative icon when clouds are more than 70%
      if(wId==500&&df.weather.clouds.getPerc()>70)
    	  wId=5002;
      // With 71% clouds and id 500 the key becomes 5002; at exactly 70% it stays 500. An id with
      // no entry in the map yields null, which leaves the icon empty.
      holder.ivIcon.setImageBitmap(mIconMap.get(wId));
      
    } else {
      // Writes to tvDate, a view the data branch leaves unset.
      holder.tvDate.setText(mContext.getString(R.string.noData));
    }
    return oldView;
  }
  
  /**
   * Caches a row's child views so scrolling does not repeat findViewById.
   */
  private static class ViewHolder {
    TextView tvDate;
    TextView tvTime;
    TextView tvTemp;
    TextView tvTemp2;
    TextView tvDescription;
    TextView tvClouds;
    ImageView ivIcon;
  }


  /**
   * Initialize weather icons. Should be called after the density of the current
   * screen is known. (Bitmaps are scaled to screen density).
   * 
   * @param context
   *          The context of the application or an activity.
   */
  protected void initIcons(final Context context) {
    // Icons are 24 density-independent pixels square, for example 48 px at density 2.0; the cast
    // truncates fractions.
    final int iconSize = (int) (24 * context.getResources().getDisplayMetrics().density);
    // A fresh map is created on each call, discarding bitmaps built by an earlier adapter.
    mIconMap = new HashMap<Integer, Bitmap>();
    mIconMap.put(800,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w01d), iconSize, iconSize,
            false));
    mIconMap.put(8000,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w01n), iconSize, iconSize,
            false));
    mIconMap.put(801,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w02d), iconSize, iconSize,
            false));
    mIconMap.put(8010,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w02n), iconSize, iconSize,
            false));
    mIconMap.put(802,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w03d), iconSize, iconSize,
            false));
    // Ids that share a picture reuse the same Bitmap instance, so the aliased entry must be put
    // after the one it copies.
    mIconMap.put(803, mIconMap.get(802));
    mIconMap.put(804,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
       				context.getResources(), R.drawable.w04d), iconSize, iconSize,
       				false));
    mIconMap.put(300,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w09d), iconSize, iconSize,
            false));
    mIconMap.put(301, mIconMap.get(300));
    mIconMap.put(302, mIconMap.get(300));
    mIconMap.put(310, mIconMap.get(300));
    mIconMap.put(311, mIconMap.get(300));
    mIconMap.put(312, mIconMap.get(300));
    mIconMap.put(313, mIconMap.get(300));
    mIconMap.put(314, mIconMap.get(300));
    mIconMap.put(321, mIconMap.get(300));
    mIconMap.put(500,
        Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
            context.getResources(), R.drawable.w500), iconSize, iconSize,
            false));
    // Key 5000 is filled here, but getView only derives 5002 from 500, so this entry is looked up
    // only when a forecast carries 5000 itself.
    mIconMap.put(5000,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w500n), iconSize, iconSize,
                false));
    // Key 5002 is the alternative icon getView chooses when id 500 comes with more than 70%
    // clouds.
    mIconMap.put(5002,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w500_2), iconSize, iconSize,
                false));
    mIconMap.put(501,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w501), iconSize, iconSize,
                false));
    mIconMap.put(502,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w502), iconSize, iconSize,
                false));
    mIconMap.put(503,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w503), iconSize, iconSize,
                false));
    mIconMap.put(504, mIconMap.get(503));
    mIconMap.put(511,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w13d), iconSize, iconSize,
                false));
    // These ids reuse the bitmap stored under 300, so it must already be in the map.
    mIconMap.put(520, mIconMap.get(300));
    mIconMap.put(521, mIconMap.get(300));
    mIconMap.put(522, mIconMap.get(300));
    mIconMap.put(531, mIconMap.get(300));
    mIconMap.put(600,
            Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.w600), iconSize, iconSize,
                false));
    mIconMap.put(601,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w601), iconSize, iconSize,
    				false));    
    mIconMap.put(602,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w602), iconSize, iconSize,
    				false));  
    mIconMap.put(611,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w611), iconSize, iconSize,
    				false));  
    mIconMap.put(612,mIconMap.get(611));  
    mIconMap.put(615,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w615), iconSize, iconSize,
    				false));  
    mIconMap.put(616,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w616), iconSize, iconSize,
    				false));  
    // These ids reuse the bitmap stored under 600.
    mIconMap.put(620,mIconMap.get(600));  
    mIconMap.put(621,mIconMap.get(600));  
    mIconMap.put(622,mIconMap.get(600));  
    mIconMap.put(200,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w11d), iconSize, iconSize,
    				false));   
    // Every id in this group shares the bitmap stored under 200.
    mIconMap.put(201,mIconMap.get(200));
    mIconMap.put(202,mIconMap.get(200));
    mIconMap.put(210,mIconMap.get(200));
    mIconMap.put(211,mIconMap.get(200));
    mIconMap.put(212,mIconMap.get(200));
    mIconMap.put(221,mIconMap.get(200));
    mIconMap.put(230,mIconMap.get(200));
    mIconMap.put(231,mIconMap.get(200));
    mIconMap.put(232,mIconMap.get(200));
    mIconMap.put(701,
    		Bitmap.createScaledBitmap(BitmapFactory.decodeResource(
    				context.getResources(), R.drawable.w50d), iconSize, iconSize,
    				false));  
    // The last group of ids shares the bitmap stored under 701; any id not listed in this method
    // has no icon.
    mIconMap.put(711,mIconMap.get(701));
    mIconMap.put(721,mIconMap.get(701));
    mIconMap.put(731,mIconMap.get(701));
    mIconMap.put(741,mIconMap.get(701));
    mIconMap.put(751,mIconMap.get(701));
    mIconMap.put(761,mIconMap.get(701));
    mIconMap.put(762,mIconMap.get(701));
    mIconMap.put(771,mIconMap.get(701));
    mIconMap.put(781,mIconMap.get(701));
    
  }
  

}
