/*
 * Lets the user configure one overview widget, identified by the appwidget id in the launching
 * intent. Each setting is stored in SharedPreferences under a key ending in "_" plus that id, and
 * then the widget is redrawn. The selected calendar view is kept in mStrCalendarView, which the
 * spinner listener, savePreferences, updateDialog and updateAppWidget all share; updateDialog uses
 * it to show only the option rows that apply to that view. The view spinner has one entry fewer
 * than views_values, so positions are shifted by one whenever they are converted to or from that
 * array. The save button must run savePreferences before updateAppWidget, then return RESULT_OK
 * with the id and finish.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.meldaza.personalcalendar.PCalActivity;
import de.meldaza.personalcalendar.utils.ColorImageAdapter;
import de.meldaza.personalcalendarlib.R;

/**
 * Also acts as the ViewFactory for a ViewSwitcher, through makeView.
 */
public class PCWidgetOverviewConfigActivity extends PCalActivity implements ViewSwitcher.ViewFactory {

	/**
	 * Name of the preferences file that loadPreferences reads and savePreferences writes; every
	 * key in it is suffixed with the widget id, so several widgets share the file without
	 * overwriting each other.
	 */
	public static final String PREFS_NAME = "de.meldaza.personalcalendar.AppWidgetProvider";
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no id extra, which makes onCreate call
	 * finish().
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Values of widget_begin_values; savePreferences stores the selected value next to its index,
	 * so it relies on this array lining up with the beginning-day spinner entries.
	 */
	private String[] beginningDays;
	protected Spinner mSpNumWeeks, mSpCalendarView, mSpFontsize;
	protected Spinner mSpColor, mSpBeginningDay;
	protected CheckBox mCbShowMiniCalendar;
	protected RadioButton mRbShowFollowingWeeks; 
	/**
	 * Key of the selected calendar view, such as "MonthView"; it starts as the first views_values
	 * entry and is also put into the launch intent by updateAppWidget.
	 */
	private String mStrCalendarView;
	/**
	 * True when the intent had the "reconfig" extra; it switches onCreate to loading stored
	 * settings and makes a save send a broadcast.
	 */
	private boolean mReconfig;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        // Set the view layout resource to use.
        setContentView(R.layout.widget_overview_config);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
		if (extras != null) {
		    // Without an id extra the default keeps mAppWidgetId invalid, so the check below ends
		    // the activity.
		    mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    mReconfig = extras.getBoolean("reconfig", false);
		}

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
       
        // Loaded before any save can happen, because savePreferences indexes into this array.
        beginningDays = getResources().getStringArray(R.array.widget_begin_values);
        mStrCalendarView = getResources().getStringArray(R.array.views_values)[0];
        mSpFontsize = (Spinner)findViewById(R.id.spFontsize);
        // Default font-size position for a new widget; loadPreferences turns a stored size back
        // into a position by subtracting 6, so 11 becomes position 5.
        mSpFontsize.setSelection(6);

        mSpCalendarView = (Spinner)findViewById(R.id.widget_spCalendarView);
		mSpCalendarView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long id) {
				String[] views = getResources().getStringArray(R.array.views_values);
				// the spinner lacks the third entry of views_values, so later positions are shifted by one
				mStrCalendarView = views[(int)(id > 1 ? id + 1 : id)];
				// Refresh the visible option rows for the newly chosen view.
				updateDialog();
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mRbShowFollowingWeeks = (RadioButton)findViewById(R.id.rbShowFollowingWeeks);
		mRbShowFollowingWeeks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Checking or unchecking this button shows or hides the beginning-day row and
				// enables or disables the week-count spinner, but only for month and combined
				// views.
				updateDialog();
			}
		});
		mSpNumWeeks = (Spinner)findViewById(R.id.spNumWeeks);
		mSpBeginningDay = (Spinner)findViewById(R.id.spBeginningDay);
		mSpColor = (Spinner)findViewById(R.id.spColor);
		mCbShowMiniCalendar = (CheckBox)findViewById(R.id.cbShowMinicalendar);

		ColorImageAdapter adapter = new ColorImageAdapter(this, ColorImageAdapter.mMainColorTable, true);
        mSpColor.setAdapter(adapter);
        // Default colour position for a new widget; on reconfiguration loadPreferences overrides
        // it with the stored colorPos.
        mSpColor.setSelection(4);
					
		final TextView tvScale = (TextView)findViewById(R.id.tvScale);
        SeekBar sbScale = (SeekBar)findViewById(R.id.sbScale);
		sbScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) { }
				
			@Override
			public void onStartTrackingTouch(SeekBar arg0) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
				// The label shows progress plus 75, so the stored default progress of 25 reads as
				// 100.
				tvScale.setText(getString(R.string.widget_scaling)+" ("+String.valueOf(progress+75)+")");	
			}
		});
	   
		//check if save button was clicked
		findViewById(R.id.widget_btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preferences are written (commit is synchronous) before the widget update below
				// is pushed.
				savePreferences();
				Toast.makeText(PCWidgetOverviewConfigActivity.this, getResources().getString(R.string.please_wait), Toast.LENGTH_LONG).show();
				// Push widget update to surface
				updateAppWidget(mStrCalendarView);
				// Make sure we pass back the original appWidgetId
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				// The CONFIGURATION_CHANGED broadcast is only sent when an already placed widget
				// is being reconfigured.
				if(mReconfig) {
					Intent i = new Intent("de.meldaza.personalcalendar.CONFIGURATION_CHANGED");
					if(i != null){
						Context ctx = getApplicationContext();
						if(ctx != null){
							ctx.sendBroadcast(i);
						}
					}
				}
				finish();
			}
		});

	    // A new widget keeps the layout defaults, plus from-time position 6 and to-time position
	    // 8; a reconfigured one has all controls and mStrCalendarView restored first.
	    if(mReconfig) 
	    	loadPreferences();
	    else {
	    	((Spinner)findViewById(R.id.spFromTime)).setSelection(6);
	        ((Spinner)findViewById(R.id.spToTime)).setSelection(8);		// 10 pm
	    }
	    // Runs last, so the row visibility matches the view that was loaded or defaulted.
	    updateDialog();
	}
	
	@SuppressLint("NewApi")
	protected void updateAppWidget(String strCalendarView) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(PCWidgetOverviewConfigActivity.this);
		Intent openIntent = new Intent(Intent.ACTION_MAIN);
	    // Picks the launcher activity by package: the exact package name (ignoring case) gets
	    // ".PersonalCalendar", and any other package gets ".PersonalCalendarFree".
	    if(getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
	    	openIntent.setComponent(new ComponentName(getPackageName(), getPackageName()+".PersonalCalendar"));
	    else
	    	openIntent.setComponent(new ComponentName(getPackageName(), getPackageName()+".PersonalCalendarFree"));
	    openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    openIntent.putExtra("calendarView", strCalendarView);
	    // Using the widget id as the request code gives each widget its own PendingIntent, and
	    // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so the calendarView extra
	    // stays current.
	    PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    Bundle options = null;
	    // getAppWidgetOptions exists only from API 16; on older devices null options are passed
	    // on.
	    if (Build.VERSION.SDK_INT >= 16) 
	    	options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
	    WidgetOverview.updateAppWidget(PCWidgetOverviewConfigActivity.this, appWidgetManager, mAppWidgetId, pendingIntent, true, options);
	}
	
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return i;
	}

	/**
	 * Called only when mReconfig is true; it restores every control from this widget's keys and
	 * converts stored values back into spinner positions.
	 */
	private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        String[] calendarViews = getResources().getStringArray(R.array.views_values);
        mStrCalendarView = calendarViews[mSpCalendarView.getSelectedItemPosition()];
		// "MonthView" is used when this widget has no stored view.
		mStrCalendarView = prefs.getString("calendarView_"+mAppWidgetId, "MonthView");
		// the spinner has one item less than views_values
		int pos = prefs.getInt("calendarViewPos_"+mAppWidgetId, 0);
		// The saved position indexes views_values, whose third entry has no spinner row; for
		// example, a stored 3 becomes spinner position 2.
		if (pos > 2) pos--;
		mSpCalendarView.setSelection(pos);
		mSpColor.setSelection(prefs.getInt("colorPos_"+mAppWidgetId, 0));
		((CheckBox)findViewById(R.id.cbSingleLine)).setChecked(prefs.getBoolean("singleLine_"+mAppWidgetId, false));
		((CheckBox)findViewById(R.id.cbShowMonthInTitlebar)).setChecked(prefs.getBoolean("showMonthInTitlebar_"+mAppWidgetId, false));
		mRbShowFollowingWeeks.setChecked(prefs.getBoolean("showWeeks_"+mAppWidgetId, false));
		// The week count is stored one-based, so the default of 1 selects position 0.
		mSpNumWeeks.setSelection(prefs.getInt("numWeeks_"+mAppWidgetId, 1)-1);
		mCbShowMiniCalendar.setChecked(prefs.getBoolean("showMinicalendar_"+mAppWidgetId, false));
		mSpBeginningDay.setSelection(prefs.getInt("beginningDayValue_"+mAppWidgetId, 1));

		((Spinner)findViewById(R.id.spFromTime)).setSelection(prefs.getInt("fromTime_"+mAppWidgetId, 0));
		((Spinner)findViewById(R.id.spToTime)).setSelection(prefs.getInt("toTime_"+mAppWidgetId, 24)-14);

		((SeekBar)findViewById(R.id.sbViewRatio)).setProgress(prefs.getInt("viewRatio_"+mAppWidgetId, 57));
		((SeekBar)findViewById(R.id.sbScale)).setProgress(prefs.getInt("scaling_"+mAppWidgetId, 25));
		mSpFontsize.setSelection(prefs.getInt("fontsize_"+mAppWidgetId, 11) - 6);	// default value is 11
	}

	// Write the settings of this widget to the SharedPreferences
    private void savePreferences() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor edit = prefs.edit();
        String[] calendarViews = getResources().getStringArray(R.array.views_values);
        int pos = mSpCalendarView.getSelectedItemPosition();
        // Skips the third views_values entry, which has no spinner row; for example, spinner
        // position 2 becomes index 3 and is saved as 3.
        if(pos > 1) pos++;
        mStrCalendarView = calendarViews[pos];
		edit.putString("calendarView_"+mAppWidgetId, mStrCalendarView);
		edit.putInt("calendarViewPos_"+mAppWidgetId, pos);
        edit.putInt("color_"+mAppWidgetId, ColorImageAdapter.mMainColorTable[mSpColor.getSelectedItemPosition()]);
        edit.putInt("colorPos_"+mAppWidgetId, mSpColor.getSelectedItemPosition());
		edit.putBoolean("singleLine_"+mAppWidgetId, ((CheckBox)findViewById(R.id.cbSingleLine)).isChecked());
		edit.putBoolean("showMonthInTitlebar_"+mAppWidgetId, ((CheckBox)findViewById(R.id.cbShowMonthInTitlebar)).isChecked());
        edit.putBoolean("showWeeks_"+mAppWidgetId, mRbShowFollowingWeeks.isChecked());
        edit.putInt("numWeeks_"+mAppWidgetId, mSpNumWeeks.getSelectedItemPosition()+1);
        edit.putString("beginningDay_"+mAppWidgetId, beginningDays[mSpBeginningDay.getSelectedItemPosition()]);
        edit.putInt("beginningDayValue_"+mAppWidgetId, mSpBeginningDay.getSelectedItemPosition());
        edit.putBoolean("showMinicalendar_"+mAppWidgetId, mCbShowMiniCalendar.isChecked());
        String fromItem = ((Spinner)findViewById(R.id.spFromTime)).getSelectedItem().toString();
        // The from-time, to-time and font size are stored as numbers parsed from the item text, so
        // a non-numeric item would throw NumberFormatException here.
        edit.putInt("fromTime_"+mAppWidgetId, Integer.valueOf(fromItem));
        String toItem = ((Spinner)findViewById(R.id.spToTime)).getSelectedItem().toString();
        edit.putInt("toTime_"+mAppWidgetId, Integer.valueOf(toItem));
        edit.putInt("viewRatio_"+mAppWidgetId, ((SeekBar)findViewById(R.id.sbViewRatio)).getProgress());
        edit.putInt("scaling_"+mAppWidgetId, ((SeekBar)findViewById(R.id.sbScale)).getProgress());
        String sFontItem = mSpFontsize.getSelectedItem().toString();
        edit.putInt("fontsize_"+mAppWidgetId, Integer.valueOf(sFontItem));
        edit.commit();
    }
    
    /**
     * Each recognised view key sets a fixed visible or gone state for the option rows; unmatched
     * keys, and TasksView, leave the rows unchanged.
     */
    private void updateDialog() {
       	// modify configuration dialog, based on selected views
     	if(mStrCalendarView.equals("MonthView") || mStrCalendarView.equals("CombiView") ) {
     		findViewById(R.id.trPeriod).setVisibility(View.VISIBLE);
    		// In month and combined views the beginning-day row and the week count only matter
    		// when "following weeks" is checked.
    		if(mRbShowFollowingWeeks.isChecked()) {
    			findViewById(R.id.trBegin).setVisibility(View.VISIBLE);
    			mSpNumWeeks.setEnabled(true);
    		} else {
    			findViewById(R.id.trBegin).setVisibility(View.GONE);
    			mSpNumWeeks.setEnabled(false);
    		}
  			findViewById(R.id.trMiniMonth).setVisibility(View.GONE);
     		// Only the combined view shows the view-ratio and time-scale rows.
     		if(mStrCalendarView.equals("CombiView")) {
     			findViewById(R.id.trViewRatio).setVisibility(View.VISIBLE);
        		findViewById(R.id.trTimeScale).setVisibility(View.VISIBLE);
    		} else {
    			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
        		findViewById(R.id.trTimeScale).setVisibility(View.GONE);
    		}
     		findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.trSingleLine).setVisibility(View.GONE);
    		findViewById(R.id.trShowMonthTitle).setVisibility(View.VISIBLE);
    	} else if(mStrCalendarView.equals("WeekCellsView")) {
   			findViewById(R.id.trPeriod).setVisibility(View.GONE);
   			findViewById(R.id.trBegin).setVisibility(View.VISIBLE);
   			findViewById(R.id.trMiniMonth).setVisibility(View.VISIBLE);
   			findViewById(R.id.trTimeScale).setVisibility(View.GONE);
   			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
   			findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
   			findViewById(R.id.trSingleLine).setVisibility(View.VISIBLE);
   			findViewById(R.id.trShowMonthTitle).setVisibility(View.GONE);
     	} else if(mStrCalendarView.equals("WeekView")) {
    		findViewById(R.id.trPeriod).setVisibility(View.GONE);
  			findViewById(R.id.trBegin).setVisibility(View.VISIBLE);
  			findViewById(R.id.trMiniMonth).setVisibility(View.GONE);
  			findViewById(R.id.trTimeScale).setVisibility(View.VISIBLE);
  			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
  			findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.trSingleLine).setVisibility(View.GONE);
    		findViewById(R.id.trShowMonthTitle).setVisibility(View.GONE);
    		
    	} else if(mStrCalendarView.equals("DayView")) {
    		findViewById(R.id.trPeriod).setVisibility(View.GONE);
  			findViewById(R.id.trBegin).setVisibility(View.VISIBLE);
  			findViewById(R.id.trMiniMonth).setVisibility(View.GONE);
  			findViewById(R.id.trTimeScale).setVisibility(View.VISIBLE);
  			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
  			findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.trSingleLine).setVisibility(View.GONE);
    		findViewById(R.id.trShowMonthTitle).setVisibility(View.GONE);
    	} else if(mStrCalendarView.equals("YearColumnView")) {
    		findViewById(R.id.trPeriod).setVisibility(View.GONE);
  			findViewById(R.id.trBegin).setVisibility(View.GONE);
  			findViewById(R.id.trMiniMonth).setVisibility(View.GONE);
  			findViewById(R.id.trTimeScale).setVisibility(View.GONE);
  			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
  			findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.trSingleLine).setVisibility(View.GONE);
    		findViewById(R.id.trShowMonthTitle).setVisibility(View.GONE);
    	} else if(mStrCalendarView.equals("AgendaView")) {
    		// Below API 11 the agenda view leaves the rows as they were.
    		if(Build.VERSION.SDK_INT >= 11) {
	    		findViewById(R.id.trPeriod).setVisibility(View.GONE);
	  			findViewById(R.id.trBegin).setVisibility(View.GONE);
	  			findViewById(R.id.trMiniMonth).setVisibility(View.GONE);
	  			findViewById(R.id.trTimeScale).setVisibility(View.GONE);
	  			findViewById(R.id.trViewRatio).setVisibility(View.GONE);
	  			findViewById(R.id.trFontsize).setVisibility(View.VISIBLE);
	    		findViewById(R.id.trSingleLine).setVisibility(View.VISIBLE);
	    		findViewById(R.id.trShowMonthTitle).setVisibility(View.GONE);
    		}
    	} else if(mStrCalendarView.equals("TasksView")) {
    			
    	}
    }
}
