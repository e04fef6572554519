package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendarlib.R;

import java.util.Calendar;

/**
 * Alert dialog around a TimeSelector. Its title follows the dial, and only OK reports the time.
 */
public class TimeSelectorDialog extends AlertDialog implements
		DialogInterface.OnClickListener, TimeSelector.OnTimeChangedListener {

	/**
	 * The callback interface used to indicate the time has been set.
	 */
	public interface OnTimeSetListener {

		/**
		 * @param view
		 *            The view associated with this listener.
		 * @param hourOfDay
		 *            The selected hour of day
		 * @param minute
		 *            The selected minute
		 */
		void onTimeSet(TimeSelector view, int hourOfDay, int minute);
	}

	private final TimeSelector mTimeSelector;
	private final OnTimeSetListener mCallBack;

	private boolean mIs24HourView;
	private Context mContext;

	/**
	 * @param context
	 *            Parent.
	 * @param callBack
	 *            How parent is notified.
	 * @param hourOfDay
	 *            The initial hour.
	 * @param minute
	 *            The initial minute.
	 * @param is24HourView
	 *            Whether this is a 24 hour view, or AM/PM.
	 */
	public TimeSelectorDialog(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute, boolean is24HourView) {
		super(context);
		
		mContext = context;
		mCallBack = callBack;
		mIs24HourView = is24HourView;

		setIcon(0);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout must contain a TimeSelector with id timeSelector, or init below throws.
		View view = inflater.inflate(R.layout.time_selector_dialog, null);
		setView(view);
		mTimeSelector = (TimeSelector) view.findViewById(R.id.timeSelector);

		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(android.R.string.ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getText(android.R.string.cancel), this);
		setButton(DialogInterface.BUTTON_NEUTRAL,
				context.getText(R.string.help), this);
		
		// init does not call the change listener, so the title is set explicitly here.
		mTimeSelector.init(hourOfDay, minute, is24HourView);
		mTimeSelector.setOnTimeChangedListener(this);
		setTitle(mTimeSelector.getTimeString());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Buttons exist only after super.onCreate. Replacing the button's own click listener shows
	    // the hint without the dialog's default dismiss.
	    getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	PersonalCalendarMain.showHint(mContext, null, mContext.getString(R.string.hint_timeEdit2), null);
	        }
	    });
	}   
	
	/**
	 * This re-positions the dial and sets the title to match. The drawing is not touched here.
	 */
	public void setTime(Calendar cal) {
		mTimeSelector.init(cal, mIs24HourView);
		setTitle(mTimeSelector.getTimeString());
	}

	private void tryNotifyTimeSet() {
		if (mCallBack != null) {
			// Focus is cleared before the values are read.
			mTimeSelector.clearFocus();
			mCallBack.onTimeSet(mTimeSelector, mTimeSelector.getHourOfDay(),
					mTimeSelector.getMinute());
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		// Cancel and Help need nothing here. Help is handled in onCreate.
		case DialogInterface.BUTTON_POSITIVE:
			tryNotifyTimeSet();
			break;
		}
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		// The state holds 0..23 and the full minute, including the 0..4 offset, so init can
		// rebuild every segment and flag from it.
		state.putInt("HOUR", mTimeSelector.getHourOfDay());
		state.putInt("MINUTE", mTimeSelector.getMinute());
		state.putBoolean("IS_24_HOUR", mTimeSelector.is24HourView());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int hour = savedInstanceState.getInt("HOUR");
		int minute = savedInstanceState.getInt("MINUTE");
		mTimeSelector.init(hour, minute,
				savedInstanceState.getBoolean("IS_24_HOUR"));
		setTitle(mTimeSelector.getTimeString());
	}

	@Override
	public void onTimeChanged(TimeSelector view, int hourOfDay, int minute) {
		setTitle(mTimeSelector.getTimeString());
	}
}
