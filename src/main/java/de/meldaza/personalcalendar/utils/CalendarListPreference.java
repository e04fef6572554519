package de.meldaza.personalcalendar.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import de.meldaza.personalcalendar.model.CalendarReference;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;

/**
 * Choice of the default calendar. The dialog shows the calendars as calendar rows (colour, name,
 * account); the entries and entry values are set as for any ListPreference, in the same order as
 * the calendars.
 */
public class CalendarListPreference extends ListPreference {

	private ArrayList<CalendarReference> mCalendars = new ArrayList<CalendarReference>();

	public CalendarListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the calendars the dialog shows, one per entry.
	 */
	public void setEntries(ArrayList<CalendarReference> calendars) {
		mCalendars = calendars;
	}

	/**
	 * A tap on a calendar stores its entry value and closes the dialog.
	 */
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		final int selected = findIndexOfValue(getValue());
		CalendarListAdapter adapter = new CalendarListAdapter(getContext(), R.layout.calendar_row, mCalendars, selected);
		builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CharSequence[] values = getEntryValues();
				if (values != null && which < values.length) {
					String value = values[which].toString();
					if (callChangeListener(value))
						setValue(value);
				}
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(null, null);
	}
}
