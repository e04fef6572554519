/*
 * A preference that stores a time of day as an "HH:mm" string and shows it in the row's widget.
 * Clicking the preference opens a 24-hour TimePickerDialog preset from the current string;
 * choosing a time formats it, shows it through setTimeString and persists it. Before anything is
 * stored the value falls back to "1:00".
 */
package de.meldaza.personalcalendar.utils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import de.meldaza.personalcalendarlib.R;

import java.util.Locale;

public class TimePreference extends Preference {
    private Context mContext;
    private String  mTime;
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = 
    	new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Zero-pads both parts, for example 7 and 5 become "07:05"; Locale.US keeps ASCII
				// digits whatever the device locale.
				setTimeString(String.format(Locale.US, "%02d", hourOfDay) + ":" + String.format(Locale.US, "%02d", minute));
				persistString(mTime);
			}
		};
    
    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public TimePreference(Context context) {
		super(context);
		initialize(context);
	}

	private void initialize(Context context) {
        setWidgetLayoutResource(R.layout.preference_widget_time);
        mContext = context;
		// Falls back to "1:00" when nothing is persisted yet; onSetInitialValue may replace it
		// afterwards.
		mTime = getPersistedString("1:00");
		Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				createColorDialog();
				return true;
			}
		};
		setOnPreferenceClickListener(preferenceClickListener);
		setPersistent(true);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView txtView = (TextView) view.findViewById(R.id.txtView);
		txtView.setText(mTime);
	}
	
	public void setTimeString(String time) {
		mTime = time;
		notifyChanged();
	}

	public String getTimeString() {
		return mTime;
	}
	
	/**
	 * Splits mTime at the first colon, so "07:05" opens the picker at 7 and 5. If either part is
	 * not a number, the picker opens at 1:00 instead.
	 */
	private void createColorDialog() {
		try {
			new TimePickerDialog(mContext, mTimeSetListener, Integer.valueOf(mTime.substring(0, mTime.indexOf(":"))), Integer.valueOf(mTime.substring(mTime.indexOf(":") + 1)), true).show();
		} catch (NumberFormatException ex) {
			new TimePickerDialog(mContext, mTimeSetListener, 1, 0, true).show();
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Restores the stored value, falling back to the current mTime, or else takes the XML
		// default that onGetDefaultValue read as a string.
		setTimeString(restoreValue ? getPersistedString(mTime) : (String)defaultValue);
	}
}
