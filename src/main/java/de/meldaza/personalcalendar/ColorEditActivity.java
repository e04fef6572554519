/*
 * Lets the user pick a color with three RGB seek bars, three number fields and a grid of preset
 * swatches, kept in step and previewed in a result view. onCreate reads the caller's extras
 * (starting color, flags, and either a calendar id or category mode), loads them through
 * updateDialogElements and only then attaches the listeners. Dragging a bar writes its text field,
 * and editing a field clamps the number and moves its bar. Save builds the color from the three
 * bars and returns it with the checkbox states; Cancel returns RESULT_CANCELED with no data.
 */
package de.meldaza.personalcalendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.ColorGridView;
import de.meldaza.personalcalendar.utils.ColorImageAdapter;
import de.meldaza.personalcalendarlib.R;

/*
 * ColorEdit dialog, used for selecting a user defined color
 * 
 * return parameter:
 * 
 * colorIndividual
 * colorAsBackground
 * hideEventTitle
 * colorEvent
 * (categoryName, only in category color mode)
 * 
 * 
 * When required, the activity asks for the calendar object and gets the event color table from the calendar object
 * 
 */

public class ColorEditActivity extends PCalActivity{
	private SeekBar mSBRed;
	private SeekBar mSBGreen;
	private SeekBar mSBBlue;
	private EditText mTVRed;
	private EditText mTVGreen;
	private EditText mTVBlue;
	private View mViewColor;
	private Button mColorEditSave;
	private Button mColorEditCancel;
	private CheckBox mCBIndivdual;
	private CheckBox mCBAsBackgroundColor;
	private CheckBox mCBHideEventTitle;
	private boolean hintShown = false;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color);
        
        mSBRed = (SeekBar)findViewById(R.id.sbRed);
        mSBGreen = (SeekBar)findViewById(R.id.sbGreen);
        mSBBlue = (SeekBar)findViewById(R.id.sbBlue);
        mTVRed = (EditText)findViewById(R.id.tvColorRed);
        mTVGreen = (EditText)findViewById(R.id.tvColorGreen);
        mTVBlue = (EditText)findViewById(R.id.tvColorBlue);
        mViewColor = (View)findViewById(R.id.viewColorResult);
        mCBIndivdual = (CheckBox)findViewById(R.id.cbColorIndividual);
        mCBAsBackgroundColor = (CheckBox)findViewById(R.id.cbAsBackgroundColor);
        mCBHideEventTitle = (CheckBox)findViewById(R.id.cbHideEventTitle);
        
		// Without extras none of the controls are initialized from the caller, and the layout's
		// defaults stay in place.
		Bundle extras = getIntent().getExtras();
		String categoryName = null;
		if(extras != null)
			categoryName = extras.getString("categoryName");
		// categoryColor selects category mode; the listeners below capture it to decide whether to
		// show the hint and whether to return categoryName.
		Boolean categoryColor = (extras != null) ? extras.getBoolean("categoryColor") : false;
		Integer[] colorTable = null;
        
        // Initialize Dialog
        if (extras != null) {
        	// In category mode the individual checkbox is hidden, but Save still returns its
        	// checked state.
        	if(categoryColor)
        		mCBIndivdual.setVisibility(View.GONE);
        	else {
            	mCBIndivdual.setChecked(extras.getBoolean("colorIndividual"));    		
    			int calendarId = extras.getInt("calendarId");
    			// When the main screen's static service is null, the calendars are loaded directly
    			// through CalendarService.getCalendars and calendarId is looked up in the result.
    			CalendarReference calRef = 
    					(PersonalCalendarMain.calendarService == null) ? 
    							CalendarService.getCalendars(this, true).get(calendarId) :
    								PersonalCalendarMain.calendarService.getCalendarReference(calendarId);
    			// A calendar with its own event color table supplies the grid's palette; otherwise
    			// colorTable stays null and the adapter's default palette is used.
    			if(calRef != null && calRef.mHasEventsColorTable)
    				colorTable = calRef.getEventColorTable().values().toArray(new Integer[]{});
        	}
        	int color = extras.getInt("colorEvent");
        	boolean asBackgroundColor = extras.getBoolean("colorAsBackground", false);
        	mCBAsBackgroundColor.setChecked(asBackgroundColor);
        	// hideEventTitle defaults to true when absent, and its checkbox is usable only while
        	// background mode is on.
        	boolean hideEventTitle = extras.getBoolean("hideEventTitle", true);
        	mCBHideEventTitle.setEnabled(asBackgroundColor);
        	mCBHideEventTitle.setChecked(hideEventTitle);
        	// No listeners are attached yet, so filling the fields and bars here triggers nothing
        	// else and leaves the individual checkbox as the caller set it.
        	updateDialogElements(color);
        }
        // Keeps the hide-title option enabled only while the color is used as background.
        mCBAsBackgroundColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mCBHideEventTitle.setEnabled(isChecked);
			}
		});        
        SeekBar.OnSeekBarChangeListener sbListener = new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only real drags are handled; setProgress calls from the text watchers or
                // updateDialogElements arrive with fromUser false, so the text is not rewritten
                // and the two listeners do not feed each other.
                if(fromUser) {
                	// The hint appears at most once per process through the static flag on the
                	// main screen, only outside category mode and only when event colors are
                	// synced.
                	if(!categoryColor && !PersonalCalendarMain.mHintEventColorShown && CalendarService.mSyncEventColors) {
                		PersonalCalendarMain.mHintEventColorShown = true;
                    	PersonalCalendarMain.showHint(ColorEditActivity.this, null, getResources().getString(R.string.hint_eventsColor), null);	
                	}
                    if(seekBar.getId() == R.id.sbRed)
                        mTVRed.setText(String.valueOf(progress));
                    if(seekBar.getId() == R.id.sbGreen)
                        mTVGreen.setText(String.valueOf(progress));
                    if(seekBar.getId() == R.id.sbBlue)
                        mTVBlue.setText(String.valueOf(progress));
                    mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
                    // Any manual drag marks the color as individual.
                    mCBIndivdual.setChecked(true);                   
                }	
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        };
        mSBRed.setOnSeekBarChangeListener(sbListener);
        mSBGreen.setOnSeekBarChangeListener(sbListener);
        mSBBlue.setOnSeekBarChangeListener(sbListener);
        
        mTVRed.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty or non-numeric text gives 0 and anything above 255 gives 255: "" → 0,
				// "abc" → 0, "300" → 255. The field still shows "300", but Save reads the bar, so
				// 255 is saved.
				int n = 0;
				try {
					n = Integer.valueOf("" + s);
				} catch (NumberFormatException e) {}
				if(n > 255) n = 255;
				mSBRed.setProgress(n);
		        // The preview always combines all three bars, not just the edited channel.
		        mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        });
        mTVGreen.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same parsing and clamping as the red field, applied to the green bar.
				int n = 0;
				try {
					n = Integer.valueOf("" + s);
				} catch (NumberFormatException e) {}
				if(n > 255) n = 255;
				mSBGreen.setProgress(n);
		        mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        });
        mTVBlue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same parsing and clamping as the red field, applied to the blue bar.
				int n = 0;
				try {
					n = Integer.valueOf("" + s);
				} catch (NumberFormatException e) {}
				if(n > 255) n = 255;
				mSBBlue.setProgress(n);
		        mViewColor.setBackgroundColor(Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress()));
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
        });
       
        // define button handlers
        mColorEditSave = (Button)findViewById(R.id.btnColorSave);
        mColorEditCancel = (Button)findViewById(R.id.btnColorCancel);
        // categoryName is reassigned above and so cannot be captured by the click listener; this
        // final copy can.
        final String categoryNameToSave = categoryName;
        mColorEditSave.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	    	// Color.rgb sets alpha to 255, so the result is always opaque: bars 255, 128, 0 give
	    	// 0xFFFF8000.
	    	int c = Color.rgb(mSBRed.getProgress(), mSBGreen.getProgress(), mSBBlue.getProgress());
	  		Intent intent = new Intent(); 
	  		intent.putExtra("colorIndividual", mCBIndivdual.isChecked());
	  		intent.putExtra("colorAsBackground", mCBAsBackgroundColor.isChecked());
	  		intent.putExtra("hideEventTitle", mCBHideEventTitle.isChecked());
	  		intent.putExtra("colorEvent", c);
	  		// categoryName is returned only in category mode and is null if the caller did not
	  		// supply it.
	  		if(categoryColor)
	  			intent.putExtra("categoryName", categoryNameToSave);
	  	    setResult(Activity.RESULT_OK, intent);
	  		finish();	        
	      }
	    });
        mColorEditCancel.setOnClickListener(new View.OnClickListener() {
    	      public void onClick(View v) {
    	    	setResult(Activity.RESULT_CANCELED);
    			finish();	              
    	      }
    	    });
        
        // get the grid view, set adapter and set item click handler
        ColorGridView gridview = (ColorGridView) findViewById(R.id.gridView1);
        // The two-argument adapter shows the calendar's own colors; the one-argument adapter uses
        // its defaults.
        if(colorTable == null)
        	gridview.setAdapter(new ColorImageAdapter(this));
        else
        	gridview.setAdapter(new ColorImageAdapter(this, colorTable));
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        		// The swatch color is read from the adapter's mThumbIds at the clicked position.
        		// Because the watchers are attached by now, each setText also moves its bar, and
        		// the setProgress calls that follow repeat the same values.
        		updateDialogElements(((ColorImageAdapter)parent.getAdapter()).mThumbIds[position]);
                mCBIndivdual.setChecked(true);                   
        	}
        });
    }
    
    /**
     * Splits an ARGB int into its channels and drops alpha, then fills the fields, the bars and
     * the preview; 0xFF3366CC gives 51, 102, 204.
     */
    private void updateDialogElements(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        mTVRed.setText(String.valueOf(red));
        mTVGreen.setText(String.valueOf(green));
        mTVBlue.setText(String.valueOf(blue));
        mSBRed.setProgress(red);
        mSBGreen.setProgress(green);
        mSBBlue.setProgress(blue);
        mViewColor.setBackgroundColor(Color.rgb(red, green, blue));            		
    }
}
