/*
 * Runs the settings screen for one home-screen calendar widget. It reads the widget id from the
 * launch intent and wires each control so that a change redraws a preview bitmap in an image
 * switcher, and view-type changes also show or hide the option rows that apply. On a reconfigure
 * launch it first restores the saved settings. Save writes every control's value to a shared
 * preferences file under keys suffixed with the widget id, calls the widget update hook, returns
 * RESULT_OK with the id, and on reconfigure also sends a broadcast. Subclasses supply the grid
 * size and the update hook.
 */
package de.meldaza.personalcalendar.widget;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.meldaza.personalcalendar.PCalActivity;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendarlib.R;

/**
 * Base settings screen for every widget size; the subclass in use is checked with instanceof in
 * checkPlausibility, and it also acts as the ViewFactory that builds the preview switcher's image
 * views.
 */
public class PCWidgetConfigActivity extends PCalActivity implements ViewSwitcher.ViewFactory {
	/**
	 * Id of the widget being configured; it stays INVALID_APPWIDGET_ID when the intent carries no
	 * id, and it is the suffix of every preference key so that each widget keeps its own settings.
	 */
	protected int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Value string of the chosen calendar view taken from views_values, such as "MonthView";
	 * updateDialog and updatePreview branch on it.
	 */
	private String mStrCalendarView;
	protected Spinner mSpCalendarView;
	protected CheckBox mCbLighten;
	protected CheckBox mCbSingleLine;
	protected CheckBox mCbHideBetweenEvents;
	protected Spinner mSpDesigns;
	protected RadioButton mRbShowFollowingWeeks;
	protected Spinner mSpNumWeeks;
	protected CheckBox mCbShowMiniCalendar;
	protected CheckBox mCbHideWeekend;	
	protected CheckBox mCbExpandCells;
	protected SeekBar mSbViewRatio;
	protected Spinner mSpFontsize;
	protected Spinner mSpBeginningDay;
	protected ImageSwitcher mIsPreviews;
	private ColorProfile mColorProfile;
	/**
	 * Design spinner position last accepted; starting at -1 means the first design selection never
	 * matches, so a new widget's transparency is reset to 0.
	 */
	private int mDesignPos = -1;
	/**
	 * Widget grid height and width in cells; they size the preview, appear in the title and are
	 * saved, and loadPreferences falls back to 1 row and 4 columns.
	 */
	protected int mNumRows;
	protected int mNumColumns;
	/**
	 * Values matching the beginning-day spinner entries by position, so the selected position
	 * indexes straight into this array.
	 */
	private String[] mBeginningDays;
    /**
     * Name of the shared preferences file that holds the settings of every widget, told apart by
     * the id suffix on each key.
     */
    public static final String PREFS_NAME = "de.meldaza.personalcalendar.AppWidgetProvider";	
    /**
     * True when the launch intent asks to reconfigure an existing widget; this makes onCreate load
     * the saved settings and makes Save send the change broadcast.
     */
    private boolean mReconfig;
    /**
     * Title text from the layout, kept so onWindowFocusChanged can append the grid size to it each
     * time without stacking suffixes.
     */
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
		// A canceled result is set first, so leaving the screen without saving tells the host to
		// drop the widget; Save replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.widget_config);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The cast works because a TextView returns its text as a String unless styled text was
		// set.
		mTitle = (String) tvTitle.getText();
		
	        
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // Only a reconfigure launch sets this extra; a first-time configuration gets the
            // default false.
            mReconfig = extras.getBoolean("reconfig",false);
        }
        
        // Without a valid widget id there is nothing to configure, so the activity asks to finish.
        if (mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID) finish();
        
        mBeginningDays = getResources().getStringArray(R.array.widget_begin_values);
        // Until the spinner reports a selection, the first entry of views_values is the assumed
        // view, so updateDialog can run before any listener fires.
        mStrCalendarView = getResources().getStringArray(R.array.views_values)[0];
        
    	mSpCalendarView = (Spinner) findViewById(R.id.widget_spCalendarView);
        mSpCalendarView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long rowId) {
				// rowId is used as an index into views_values, which relies on the adapter's ids
				// matching item positions.
				String[] viewTypes = getResources().getStringArray(R.array.views_values);
		        // The result is not used: a view too big for this widget size only raises a
		        // warning, and the selection is still applied below.
		        checkPlausibility(viewTypes[(int) rowId]);
				mStrCalendarView = viewTypes[(int) rowId];
				// Option rows are switched first, then the preview is drawn for the new view.
				updateDialog();
				updatePreview();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});       
        
    	mCbLighten = (CheckBox) findViewById(R.id.cbLighten);
    	mCbLighten.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updatePreview();				
		    }
    	});
    	mCbSingleLine = (CheckBox) findViewById(R.id.cbSingleLine);
    	mCbSingleLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			updatePreview();				
    		}
    	});
    	mCbHideBetweenEvents = (CheckBox) findViewById(R.id.cbHideBetweenEvents);
    	mCbHideBetweenEvents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    		
    		@Override
    		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    			updatePreview();				
    		}
    	});
    	mSpDesigns = (Spinner) findViewById(R.id.spDesign);
    	mSpDesigns.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SeekBar sbTransparency = (SeekBar) findViewById(R.id.sbTransparency);
				// Every design change resets transparency to 0, except the report of the
				// selection restored by loadPreferences. Design 0 disables the lighten option.
				if (position!=mDesignPos) sbTransparency.setProgress(0);
				mDesignPos = position;
				
				// The checkbox is only disabled here, not unchecked, so a checked value from an
				// earlier design is still saved.
				if (position==0) mCbLighten.setEnabled(false);
				else mCbLighten.setEnabled(true);
								
				updatePreview();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        mRbShowFollowingWeeks = (RadioButton) findViewById(R.id.rbShowFollowingWeeks);
        mRbShowFollowingWeeks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean enabled) {
				// Changing this radio button shows or hides the begin-day row and toggles the
				// week-count spinner in updateDialog.
				updateDialog();
				updatePreview();
			}
		});

 
        mSpNumWeeks = (Spinner) findViewById(R.id.spNumWeeks);        
        mSpNumWeeks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long rowId) {
				updateDialog();
				updatePreview();				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});        
        
        mSpFontsize = (Spinner) findViewById(R.id.spFontsize);
        // Preset font-size position for a new widget; loadPreferences replaces it on reconfigure.
        mSpFontsize.setSelection(6);
        mSpFontsize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long rowId) {
				updatePreview();			
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});      

        mSpBeginningDay = (Spinner) findViewById(R.id.spBeginningDay);
        mCbShowMiniCalendar = (CheckBox) findViewById(R.id.cbShowMinicalendar);
        mCbShowMiniCalendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
				updatePreview();				
			}
		});
       
        mCbHideWeekend = (CheckBox) findViewById(R.id.cbHideWeekend);        
        mCbHideWeekend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
				updatePreview();				
			}
		});        

        mCbExpandCells = (CheckBox) findViewById(R.id.cbExpandCells);        
        mCbExpandCells.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
				updatePreview();				
			}
		});          
        mSbViewRatio = (SeekBar) findViewById(R.id.sbViewRatio);
        // The preview is redrawn only when the finger is lifted, not on each progress step, which
        // avoids rendering a bitmap per pixel of dragging.
        mSbViewRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {				
				updatePreview();
			}			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
        

        // Find the button and set onClick action
        View btnSave = findViewById(R.id.widget_btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {               
            	// Settings are committed before updateAppWidget runs, so anything that reads the
            	// preferences file during the update sees the new values.
            	savePreferences();
        		// Display a toast to the user
        		String text = getResources().getString(R.string.please_wait);
        		int duration = Toast.LENGTH_LONG;
       
        		Toast toast = Toast.makeText(PCWidgetConfigActivity.this, text, duration);
        		toast.show();
                // Empty in this class; a subclass can override it to draw the widget from the
                // saved view type.
                updateAppWidget(mStrCalendarView);
            	// Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host needs the same widget id back with RESULT_OK to keep the placed widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);

                // Only an existing widget needs the change broadcast; a new one is set up by the
                // host once RESULT_OK is returned.
                if (mReconfig) {	                
	            	// notify about the changed configuration
	        		Intent intentPC = new Intent("de.meldaza.personalcalendar.CONFIGURATION_CHANGED");
	        		if (intentPC!=null) {
	        			Context context = getApplicationContext();
	        			if (context!=null) context.sendBroadcast(intentPC);
	        		}
                }
        		finish();	
            }
        });        
        
        Spinner sPinner = (Spinner) findViewById(R.id.spFromTime);
        // Preset start-hour and end-hour positions for a new widget; loadPreferences changes them
        // on reconfigure.
        sPinner.setSelection(6);
        sPinner = (Spinner) findViewById(R.id.spToTime);
        sPinner.setSelection(6);
        
        // Preview
        mIsPreviews = (ImageSwitcher) findViewById(R.id.imageSwitcher1);
        // The factory must be set before the switcher is given a drawable, because makeView builds
        // the image views it switches between.
        mIsPreviews.setFactory(this);
    	
    	mColorProfile = new ColorProfile(this);
    	
        PersonalCalendarWidget.fillPreview(this);
        // Saved values are applied before updateDialog, so the visible rows match the restored
        // view; listener calls from the restored selections run afterwards.
        if (mReconfig) loadPreferences();
        updateDialog();
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
    	// The preview is drawn here and not in onCreate because the switcher's width is 0 until
    	// layout; updatePreview skips drawing while the width is 0.
    	super.onWindowFocusChanged(hasFocus);
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    	// Adds the grid size to the title, for example "Title 4x2" for 4 columns and 2 rows.
    	tvTitle.setText(mTitle+" "+mNumColumns+"x"+mNumRows);
    	updatePreview();
    }
    
	@Override
	public View makeView() {
		ImageView iv = new ImageView(this);
		
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);      
		return iv;
	}
	
    /**
     * Shows a warning dialog when the chosen view is one of four views treated as too large for
     * the 4x1 and 4x2 subclasses, and returns false in that case; every other size accepts every
     * view.
     */
    private boolean checkPlausibility(String strView) {
    	boolean ok = true;
		if (this instanceof PCWidgetConfigActivity4x1) {
			if (strView.equals("CombiView") ||
				strView.equals("DayView") || 
				strView.equals("WeekView") || 
				strView.equals("WeekCellsView")) ok = false;
		} else if (this instanceof PCWidgetConfigActivity4x2) {
			if (strView.equals("CombiView") ||
				strView.equals("DayView") || 
				strView.equals("WeekView") || 
				strView.equals("WeekCellsView")) ok = false;			
		}
			
		if (!ok) {
	        // The dialog has only an OK button that closes it; nothing is reset, so the user keeps
	        // the chosen view.
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getResources().getString(R.string.pref_widgetWarningSpaceTitle));
	        builder.setMessage(R.string.pref_widgetWarningSpace);

	        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
     	            public void onClick(DialogInterface dialog, int whichButton) {
     	            	dialog.dismiss();
     	            }
     	        });	        
	        AlertDialog alert = builder.create();
	        alert.show();
		}
    	
    	return ok;
    }

	/** Store all settings made by user */
	private void savePreferences() {
		// Every key below ends with "_" plus the widget id, for example "design_42", so widgets
		// never overwrite each other's settings.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		String[] viewTypes = getResources().getStringArray(R.array.views_values);
		// The view string is read again from the spinner position here, so the saved value does
		// not depend on the listener having run.
		mStrCalendarView = viewTypes[mSpCalendarView.getSelectedItemPosition()];				
		editor.putString("calendarView_" + mAppWidgetId, mStrCalendarView);
        editor.putInt("calendarViewPos_" + mAppWidgetId, (int) mSpCalendarView.getSelectedItemPosition());	        
        editor.putInt("design_" + mAppWidgetId,mSpDesigns.getSelectedItemPosition());
        editor.putBoolean("lightenTextColor_" + mAppWidgetId, mCbLighten.isChecked());
        editor.putBoolean("singleLine_" + mAppWidgetId, mCbSingleLine.isChecked());
        editor.putBoolean("hideBetweenEvents_" + mAppWidgetId, mCbHideBetweenEvents.isChecked());        
		editor.putBoolean("showWeeks_" + mAppWidgetId,mRbShowFollowingWeeks.isChecked());		
		// Spinner items are parsed as integers, so the week-count, hour and font-size spinners
		// have to hold numeric text.
		editor.putInt("numWeeks_" + mAppWidgetId, Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()));
		// The beginning day is stored twice: as the value string from the array for readers and as
		// the spinner position, which loadPreferences uses to restore the selection.
		editor.putString("beginningDay_" + mAppWidgetId, mBeginningDays[mSpBeginningDay.getSelectedItemPosition()]);
		editor.putInt("beginningDayValue_" + mAppWidgetId, mSpBeginningDay.getSelectedItemPosition());
		editor.putBoolean("showMinicalendar_" + mAppWidgetId,mCbShowMiniCalendar.isChecked());					
		editor.putBoolean("hideWeekend_" + mAppWidgetId,mCbHideWeekend.isChecked());
		Spinner sPinner = (Spinner) findViewById(R.id.spFromTime);
		editor.putInt("fromTime_" + mAppWidgetId,Integer.valueOf(sPinner.getSelectedItem().toString()));
		sPinner = (Spinner) findViewById(R.id.spToTime);
		editor.putInt("toTime_" + mAppWidgetId,Integer.valueOf(sPinner.getSelectedItem().toString()));
		SeekBar sbViewRatio = (SeekBar) findViewById(R.id.sbViewRatio);
		editor.putInt("viewRatio_" + mAppWidgetId,sbViewRatio.getProgress());
		SeekBar sbTransparency = (SeekBar) findViewById(R.id.sbTransparency);
		editor.putInt("transparency_" + mAppWidgetId,sbTransparency.getProgress());	
		SeekBar sbScaling = (SeekBar) findViewById(R.id.sbScale);
		editor.putInt("scaling_" + mAppWidgetId,sbScaling.getProgress());			
		editor.putBoolean("expandCells_" + mAppWidgetId,mCbExpandCells.isChecked());
		
		editor.putInt("fontsize_" + mAppWidgetId, Integer.valueOf(mSpFontsize.getSelectedItem().toString()));
		// The grid size comes from the subclass or from an earlier load, and it is stored so the
		// size is known on reconfigure.
		editor.putInt("numRows_"+mAppWidgetId,mNumRows);
		editor.putInt("numColumns_"+mAppWidgetId,mNumColumns);	
		
		CheckBox cbWidgetSizeAdjustment = (CheckBox) findViewById(R.id.cbWidgetSizeAdjustment);
		boolean sizeAdjustment = cbWidgetSizeAdjustment.isChecked(); 
		editor.putBoolean("sizeAdjustment_" + mAppWidgetId,sizeAdjustment);
				
		
		// A key named after the grid size, such as "4x2", is looked up in the same file; it is
		// expected to hold a size text such as "320x200", and an empty default skips the
		// adjustment.
		String defaultSize = prefs.getString(mNumColumns+"x"+mNumRows, "");
		if (sizeAdjustment && defaultSize.length()>0) {
			// With "320x200" the 'x' is at index 3, giving dx=320 and dy=200, which are saved as
			// "dx_<id>" and "dy_<id>".
			int pos = defaultSize.indexOf('x');
			if (pos>-1) {
				int dx,dy;
				try {
					dx = Integer.valueOf(defaultSize.substring(0,pos));
					dy = Integer.valueOf(defaultSize.substring(pos+1));
					editor.putInt("dx_" + mAppWidgetId,dx);
					editor.putInt("dy_" + mAppWidgetId,dy);				
				}
				catch (NumberFormatException e) {};
			}	
		}
		
		// commit writes synchronously, so the settings are on disk before updateAppWidget and
		// finish run.
		editor.commit();		
	}

    /** Loads the stored user settings*/
	private void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		String[] viewTypes = getResources().getStringArray(R.array.views_values);
		mStrCalendarView = viewTypes[mSpCalendarView.getSelectedItemPosition()];		
		
		// The stored string wins over the spinner's current position; "MonthView" is the fallback
		// for a widget with nothing saved.
		mStrCalendarView = prefs.getString("calendarView_" + mAppWidgetId, "MonthView");								
		mSpCalendarView.setSelection(prefs.getInt("calendarViewPos_" + mAppWidgetId, 0));
		// mDesignPos is set before the spinner selection so the design listener sees an unchanged
		// position and keeps the transparency restored below.
		mDesignPos = prefs.getInt("design_" + mAppWidgetId, 0);
		mSpDesigns.setSelection(mDesignPos);
		mCbLighten.setChecked(prefs.getBoolean("lightenTextColor_" + mAppWidgetId, false));
		mCbSingleLine.setChecked(prefs.getBoolean("singleLine_" + mAppWidgetId, false));
		mCbHideBetweenEvents.setChecked(prefs.getBoolean("hideBetweenEvents_" + mAppWidgetId, false));
		mRbShowFollowingWeeks.setChecked(prefs.getBoolean("showWeeks"+ "_" + mAppWidgetId, false));
		// The stored week count minus 1 is the spinner position, so position n holds n+1 weeks;
		// the default 1 gives position 0.
		mSpNumWeeks.setSelection(prefs.getInt("numWeeks"+ "_" + mAppWidgetId, 1)-1);
		mCbShowMiniCalendar.setChecked(prefs.getBoolean("showMinicalendar"+ "_" + mAppWidgetId, false));		
		mCbHideWeekend.setChecked(prefs.getBoolean("hideWeekend"+ "_" + mAppWidgetId, false));
		mSpBeginningDay.setSelection(prefs.getInt("beginningDayValue"+ "_" + mAppWidgetId, 1));		
		Spinner sPinner = (Spinner) findViewById(R.id.spFromTime);
		// The start hour is used as the spinner position directly, while the end hour minus 14
		// gives its position: the default 24 becomes position 10, and a stored 20 becomes 6.
		sPinner.setSelection(prefs.getInt("fromTime"+ "_" + mAppWidgetId, 0));
		sPinner = (Spinner) findViewById(R.id.spToTime);
		sPinner.setSelection(prefs.getInt("toTime"+ "_" + mAppWidgetId, 24)-14);
		SeekBar sbViewRatio = (SeekBar) findViewById(R.id.sbViewRatio);
		// Defaults for widgets saved without these keys: ratio 57, transparency 10 and scale 25 on
		// the seek bars.
		sbViewRatio.setProgress(prefs.getInt("viewRatio"+ "_" + mAppWidgetId, 57));
		mCbExpandCells.setChecked(prefs.getBoolean("expandCells" + "_" + mAppWidgetId, true));		
		SeekBar sbTransparency = (SeekBar) findViewById(R.id.sbTransparency);
		// This progress can still be reset to 0 if the design listener reports a position that
		// differs from the restored mDesignPos.
		sbTransparency.setProgress(prefs.getInt("transparency"+ "_" + mAppWidgetId, 10));	
		SeekBar sbScaling = (SeekBar) findViewById(R.id.sbScale);
		sbScaling.setProgress(prefs.getInt("scaling"+ "_" + mAppWidgetId, 25));	
		
		// Stored font size minus 6 is the spinner position, so the default 11 selects position 5.
		mSpFontsize.setSelection(prefs.getInt("fontsize"+ "_" + mAppWidgetId, 11)-6);
		// These defaults give a 4-column, 1-row grid when nothing was saved for this widget.
		mNumRows = prefs.getInt("numRows"+ "_" + mAppWidgetId, 1);
		mNumColumns = prefs.getInt("numColumns"+ "_" + mAppWidgetId, 4);
		
	}
	
	protected void updateAppWidget(String strCalendarView) {}
	
    /**
     * Shows or hides each option row according to the chosen view, with separate rules for
     * AgendaView and TasksView depending on the API level; a view string not listed here leaves
     * the rows unchanged except for the last step.
     */
    private void updateDialog() {
        // Month and combined views share the period row; the begin-day row and the week-count
        // spinner depend on the following-weeks radio button.
        if (mStrCalendarView.equals("MonthView") || mStrCalendarView.equals("CombiView")) {
        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.rlPeriod).setVisibility(View.VISIBLE);
        	if (mRbShowFollowingWeeks.isChecked()) {
        		findViewById(R.id.rlBegin).setVisibility(View.VISIBLE);
        		mSpNumWeeks.setEnabled(true);
        	} else {
        		findViewById(R.id.rlBegin).setVisibility(View.GONE);
        		mSpNumWeeks.setEnabled(false);        		
        	}
        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
        	findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);
        	// Only the combined view uses the view-ratio and time-scale rows, because it shows a
        	// time grid next to the month.
        	if (mStrCalendarView.equals("CombiView")) {
        		findViewById(R.id.rlViewRatio).setVisibility(View.VISIBLE);
        		findViewById(R.id.rlTimeScale).setVisibility(View.VISIBLE);
        	} else {
        		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
        		findViewById(R.id.rlTimeScale).setVisibility(View.GONE);
        	}
			findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
			findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
			findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	// Below API 16 the scale row is hidden in every branch.
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);
        } else if (mStrCalendarView.equals("WeekCellsView")) {
        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 
        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        	findViewById(R.id.rlBegin).setVisibility(View.VISIBLE);
        	findViewById(R.id.rlMiniMonth).setVisibility(View.VISIBLE);
        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
    		findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	
    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);	        	
    		findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);			
        } else if (mStrCalendarView.equals("WeekView")) {
        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE);             	
        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        	findViewById(R.id.rlBegin).setVisibility(View.VISIBLE);
        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
        	findViewById(R.id.rlHideWeekend).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlTimeScale).setVisibility(View.VISIBLE);        	    
    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);	 
    		findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
    		findViewById(R.id.cbLighten).setVisibility(View.GONE);	
        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);        	
        } else if (mStrCalendarView.equals("DayView")) {
        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 	        	
        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        	findViewById(R.id.rlBegin).setVisibility(View.VISIBLE);
        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
    		findViewById(R.id.rlTimeScale).setVisibility(View.VISIBLE);        	    
    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);	
    		findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);	
        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);
        } else if (mStrCalendarView.equals("YearColumnView")) {
        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 	        	
        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        	findViewById(R.id.rlBegin).setVisibility(View.GONE);
        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
    		findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	    
    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
    		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);	
        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);
        } else if (mStrCalendarView.equals("AgendaView")) {	     
           	if (Build.VERSION.SDK_INT<16) {
        		findViewById(R.id.rlScale).setVisibility(View.GONE);
        	}
    		if (Build.VERSION.SDK_INT>=11) {
	        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
	        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE);
	        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
	        	findViewById(R.id.rlBegin).setVisibility(View.GONE);
	        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
	        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
	        	findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	    
	    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
	    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);
	    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.GONE);
	        	findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
	    		findViewById(R.id.rlTransparency).setVisibility(View.GONE);
	    		((CheckBox) findViewById(R.id.cbWidgetSizeAdjustment)).setChecked(false);
	        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);
	        	findViewById(R.id.cbSingleLine).setVisibility(View.VISIBLE);
	    		findViewById(R.id.cbHideBetweenEvents).setVisibility(View.VISIBLE);
	        		        	
    		} else {
    			findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
    			findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 	
    			findViewById(R.id.rlPeriod).setVisibility(View.GONE);
    			findViewById(R.id.rlBegin).setVisibility(View.GONE);
    			findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
    			findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
    			findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	    
        		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
    			findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);	 
    			findViewById(R.id.rlFontsize).setVisibility(View.GONE);
        		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
        		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
    			findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);	
    			findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
    			findViewById(R.id.cbHideBetweenEvents).setVisibility(View.VISIBLE);
    		}		        	
        } else if (mStrCalendarView.equals("TasksView")) {
        	        	
        	if (Build.VERSION.SDK_INT<16) findViewById(R.id.rlScale).setVisibility(View.GONE);
        	if (Build.VERSION.SDK_INT>=11) {	        	
	        	findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
	        	findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 	        	
	        	findViewById(R.id.rlPeriod).setVisibility(View.GONE);
	        	findViewById(R.id.rlBegin).setVisibility(View.GONE);
	        	findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
	        	findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
	        	findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	    
	    		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
	    		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);
	    		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.GONE);
	    		findViewById(R.id.rlFontsize).setVisibility(View.VISIBLE);
	    		findViewById(R.id.rlTransparency).setVisibility(View.GONE);
	    		((CheckBox) findViewById(R.id.cbWidgetSizeAdjustment)).setChecked(false);
	        	findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);    	
	        	findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
	        	findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	} else {
        		findViewById(R.id.spDesign).setVisibility(View.VISIBLE);
        		findViewById(R.id.tvDesign).setVisibility(View.VISIBLE); 	
        		findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        		findViewById(R.id.rlBegin).setVisibility(View.GONE);
        		findViewById(R.id.rlMiniMonth).setVisibility(View.GONE);
        		findViewById(R.id.rlHideWeekend).setVisibility(View.GONE);
        		findViewById(R.id.rlTimeScale).setVisibility(View.GONE);        	    
        		findViewById(R.id.rlViewRatio).setVisibility(View.GONE);
        		findViewById(R.id.rlPresentationYearColumns).setVisibility(View.GONE);	       
        		findViewById(R.id.rlFontsize).setVisibility(View.GONE);
        		findViewById(R.id.rlTransparency).setVisibility(View.VISIBLE);
        		findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.VISIBLE);
        		findViewById(R.id.cbLighten).setVisibility(View.VISIBLE);    	
        		findViewById(R.id.cbSingleLine).setVisibility(View.GONE);
        		findViewById(R.id.cbHideBetweenEvents).setVisibility(View.GONE);
        	}
        } 
        
    	// On API 16 and later the size-adjustment box is hidden for every view; its checked state
    	// is left as it is and is still saved.
    	if (Build.VERSION.SDK_INT>=16) findViewById(R.id.cbWidgetSizeAdjustment).setVisibility(View.GONE);
    }	
    
    /**
     * Renders the selected view into a bitmap from the current control values and shows it in the
     * switcher; it draws nothing until the switcher has a width and the grid has rows.
     */
    private void updatePreview() {

    	Bitmap bm = null;
    	int width = mIsPreviews.getWidth();
    	// The height is a quarter of the width, minus a 2-pixel margin, per row, stretched by
    	// 1.33; width 402 with 2 rows gives (400/4)*2*1.33 = 266 pixels.
    	int height = (int) (((float)width-2f)/4f * mNumRows * 1.33f);
    	// Skips drawing before layout, when the width is 0, and while mNumRows is still 0.
    	if (width>0 && height>0) {
	    	if (mStrCalendarView.equals("MonthView")) {
	    		// Preview calls pass true at the same position in each call, plus fixed false
	    		// flags and zeros, in place of the saved widget's runtime values.
	    		bm = PersonalCalendarWidget.getMonthViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				false,
	    				false,
	    				false,
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				0,
	    				Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked());
	    	} else 
	    	if (mStrCalendarView.equals("CombiView")) {
	    		bm = PersonalCalendarWidget.getCombiViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				false,
	    				false,
	    				false,
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				((SeekBar)findViewById(R.id.sbViewRatio)).getProgress(),
	    				0,
	    				Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked(),
	    				Integer.valueOf(((Spinner)findViewById(R.id.spFromTime)).getSelectedItem().toString()),
	    				Integer.valueOf(((Spinner)findViewById(R.id.spToTime)).getSelectedItem().toString()));
	    	} else
	    	if (mStrCalendarView.equals("WeekCellsView")) {
	    		bm = PersonalCalendarWidget.getWeekGridViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				mCbShowMiniCalendar.isChecked(),
	    				false,
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				0,
	    				Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked(),
	    				mCbSingleLine.isChecked(),
	    				Color.BLACK,
	    				false);
	    	} else
	    	if (mStrCalendarView.equals("WeekView")) {
	    		// The week and day previews also get the widget id, unlike the month and combined
	    		// ones.
	    		bm = PersonalCalendarWidget.getWeekColumnViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				false,
	    				mCbHideWeekend.isChecked(),
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				mAppWidgetId,
	    		        Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    		        Integer.valueOf(((Spinner)findViewById(R.id.spFromTime)).getSelectedItem().toString()),
	    		        Integer.valueOf(((Spinner)findViewById(R.id.spToTime)).getSelectedItem().toString()),	        		
	    				mSpDesigns.getSelectedItemPosition(),
	    				0);
	    	} else
	    	if (mStrCalendarView.equals("DayView")) {
	    		bm = PersonalCalendarWidget.getDayViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				false,
	    				mCbHideWeekend.isChecked(),
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				mAppWidgetId,
	    				0,
	    		        Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    		        Integer.valueOf(((Spinner)findViewById(R.id.spFromTime)).getSelectedItem().toString()),
	    		        Integer.valueOf(((Spinner)findViewById(R.id.spToTime)).getSelectedItem().toString()),
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked(),
	    				false);
	    	} else
	    	if (mStrCalendarView.equals("YearColumnView")) {
	    		bm = PersonalCalendarWidget.getYearColumnViewBitmap(this,
	    				width,
	    				height,
	    				true,
	    				mCbExpandCells.isChecked(),
	    				Integer.valueOf(mSpFontsize.getSelectedItem().toString()),
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked());
	    	} else
	    	if (mStrCalendarView.equals("TasksView")) {
	    		bm = PersonalCalendarWidget.getTasksViewBitmap(this,
	    				mRbShowFollowingWeeks.isChecked(),
	    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
	    				false,
	    				false,
	    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
	    				width,
	    				height,
	    				true,
	    				mSpDesigns.getSelectedItemPosition(),
	    				mCbLighten.isChecked());
	    	} else
	    	if (mStrCalendarView.equals("AgendaView")) {
	    		if (Build.VERSION.SDK_INT>=11) {
	    			bm = PersonalCalendarWidget.getAgendaViewBitmap(this,
		    				mRbShowFollowingWeeks.isChecked(),
		    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
		    				false,	    				
		    				false,
		    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
		    				width,
		    				height,
		    				true,
		    				mSpDesigns.getSelectedItemPosition(),
		    				mCbLighten.isChecked(),
		    				mCbHideBetweenEvents.isChecked());
	    		} else {
	    			bm = PersonalCalendarWidget.getAgendaViewBitmap(this,
		    				mRbShowFollowingWeeks.isChecked(),
		    				Integer.valueOf(mSpNumWeeks.getSelectedItem().toString()),
		    				false,	    				
		    				false,
		    				mBeginningDays[mSpBeginningDay.getSelectedItemPosition()],
		    				width,
		    				height,
		    				true,
		    				mSpDesigns.getSelectedItemPosition(),
		    				mCbLighten.isChecked(),
		    				mCbHideBetweenEvents.isChecked());
	    		}
	    	}
	    	
	    	// The drawable takes the bitmap without a Resources object, so it is not scaled for
	    	// screen density.
	    	BitmapDrawable d = new BitmapDrawable(bm);
	    	mIsPreviews.setImageDrawable(d);
    	}
    }     
}
