/*
 * Edits a list of reminders that travels as a string of the form "count;time,method;time,method;",
 * where time is a value from the time list and method is a 1-based index into the method labels.
 * onCreate loads the spinner labels, wires the add and finish buttons, and builds one row per
 * entry of the "reminders" extra. Finish serializes the rows back with createRemindersString and
 * returns the result as the "reminders" extra. Saving and restoring state use the same string, so
 * a recreated screen is rebuilt row by row through processRemindersString and addReminder.
 */
package de.meldaza.personalcalendar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class RemindersEditActivity extends PCalActivity {
	private static final String		TAG					= RemindersEditActivity.class.getSimpleName();
	private LinearLayout			mReminderItem;
	private Button					mBtnRemindersAdd, mBtnFinish;
	private String					mStrReminders;
	/**
	 * Parallel lists: position i of mTimesList is the label shown in a time spinner, and position
	 * i of mTimeValuesList is the value written back, so entries are only ever appended to both
	 * together.
	 */
	private ArrayList<String>		mTimesList, mTimeValuesList;
	/**
	 * Method labels; spinner position p is written out as method p+1.
	 */
	private String					mStrMethods[];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminders);

		// The two arrays must have the same length and order, because one index selects both the
		// label and its value.
		String strTimes[] = getResources().getStringArray(R.array.reminder_time);
		String strTimeValues[] = getResources().getStringArray(R.array.reminder_time_values);
		mTimesList = new ArrayList<String>(Arrays.asList(strTimes));
		mTimeValuesList = new ArrayList<String>(Arrays.asList(strTimeValues));

		mStrMethods = getResources().getStringArray(R.array.reminder_method);

		mBtnRemindersAdd = (Button) findViewById(R.id.btnRemindersAdd);
		mBtnRemindersAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new row starts at value "10" with the first method; if "10" is not a listed
				// value, addReminder appends it as 10 minutes.
				addReminder("10", "1");
			}
		});

		mBtnFinish = (Button) findViewById(R.id.btnRemindersFinish);
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String str = createRemindersString();
				Intent intent = new Intent();
				intent.putExtra("reminders", str);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		// Without extras no rows are built, and the list starts empty.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mStrReminders = extras.getString("reminders");
			processRemindersString();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Rows built in onCreate from the intent are removed first, otherwise restoring would show
		// every reminder twice.
		LinearLayout remindersContainer = (LinearLayout) findViewById(R.id.reminderLayoutContainer);
		remindersContainer.removeAllViews();
		mStrReminders = savedInstanceState.getString("reminders");
		processRemindersString();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mStrReminders is also updated, so it holds what the screen currently shows.
		mStrReminders = createRemindersString();
		outState.putString("reminders", mStrReminders);
	}

	/**
	 * Parses mStrReminders and adds one row per entry; for example "2;15,1;60,2;" gives rows (15,
	 * 1) and (60, 2). A missing separator makes substring throw and a non-number makes
	 * Integer.valueOf throw.
	 */
	private void processRemindersString() {
		String str;
		int num, pos;

		if (mStrReminders == null || mStrReminders.length() == 0) {
			// Null or empty input falls back to a single reminder with value 15 and method 1.
			mStrReminders = "1;15,1;";
		}

		str = mStrReminders;
		pos = str.indexOf(';');
		num = Integer.valueOf(str.substring(0, pos));
		str = str.substring(pos + 1);

		// The leading count decides how many pairs are read; text after that many pairs is
		// ignored.
		for (int i = 0; i < num; i++) {
			pos = str.indexOf(',');
			String strTime = str.substring(0, pos);
			str = str.substring(pos + 1);

			pos = str.indexOf(';');
			String strMethod = str.substring(0, pos);
			str = str.substring(pos + 1);

			addReminder(strTime, strMethod);
		}
	}

	private void addReminder(String strTime, String strMethod) {
		LayoutInflater inflater;
		LinearLayout reminderItem, remindersContainer;
		Spinner spTime;
		ArrayAdapter<String> adapter;
		Button btnRemove;
		int pos;
		final int methodPos;

		inflater = getLayoutInflater();
		reminderItem = (LinearLayout) inflater.inflate(R.layout.reminder_item, null);

		remindersContainer = (LinearLayout) findViewById(R.id.reminderLayoutContainer);
		remindersContainer.addView(reminderItem);

		// A time not in the list is taken as minutes and appended to both lists. For
		// example, 45 becomes "45 " plus the minutes label.
		pos = mTimeValuesList.indexOf(strTime);
		// Whole hours get the hours label instead, so 120 is shown as "2 " plus the hours label
		// while the stored value stays "120".
		if (pos < 0) {
			// Throws NumberFormatException when the time is not an integer.
			int minutes = Integer.valueOf(strTime);
			if (minutes % 60 == 0) {
				strTime = String.valueOf(minutes / 60);
				mTimesList.add(new StringBuilder().append(strTime).append(" ")
						.append(getResources().getString(R.string.hours)).toString());
			} else {
				mTimesList.add(new StringBuilder().append(strTime).append(" ")
						.append(getResources().getString(R.string.minutes)).toString());
			}
			mTimeValuesList.add(String.valueOf(minutes));
			pos = mTimeValuesList.size() - 1;
		}
		spTime = (Spinner) reminderItem.findViewById(R.id.spReminderTime);
		// Each row gets its own adapter over the shared label list.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTimesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTime.setAdapter(adapter);
		final int timeIndex= pos;
		// The selection is applied 100 ms later through a Handler, so until then the spinner shows
		// its first position.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				spTime.setSelection(timeIndex);
			}
		}, 100);

		final Spinner spMethod = (Spinner) reminderItem.findViewById(R.id.spReminderMethod);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mStrMethods);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMethod.setAdapter(adapter2);
		// The string uses 1-based methods; an out-of-range value falls back to the first method,
		// for example "3" with two labels gives index 2, which becomes 0.
		int method = Integer.valueOf(strMethod) - 1;
		if (method < 0 || method >= mStrMethods.length) {
			Log.w(TAG, "addReminder: method index is " + method + " => set to default (0)");
			method = 0;
		}
		methodPos = method;
		new Handler().postDelayed(new Runnable() {
			public void run() {
				spMethod.setSelection(methodPos);
			}
		}, 100);

		btnRemove = (Button) reminderItem.findViewById(R.id.btnReminderRemove);
		btnRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's parent is taken as the row, so the button must be a direct child of
				// the row layout.
				LinearLayout reminderItem = (LinearLayout) v.getParent();
				remindersContainer.removeView(reminderItem);
			}
		});
	}

	/**
	 * Writes one "time,method;" entry per row, in the order the rows appear, skips entries already
	 * written and prefixes the count. Rows (15,1), (60,2), (15,1) give "2;15,1;60,2;". No rows
	 * gives "", which processRemindersString later reads as the default "1;15,1;".
	 */
	private String createRemindersString() {
		LinearLayout remindersContainer;
		LinearLayout reminderItem;
		Spinner spTime;
		Spinner spMethod;
		String strTime, str, strAdd;
		int numItems = 0;
		int validEntries = 0;
		int i;
		int j = 0;
		
		int methodPos;
		int timePos;

		remindersContainer = (LinearLayout) findViewById(R.id.reminderLayoutContainer);
		str = "";
		numItems = remindersContainer.getChildCount();
		for (i = 0, validEntries = 0; i < numItems; i++) {
			reminderItem = null;
			// Scans the container's child positions and skips null children.
			for ( ; (reminderItem == null) && (j < numItems); ) {
				reminderItem = (LinearLayout) remindersContainer.getChildAt(j++);
			}
			
			spTime = (Spinner) reminderItem.findViewById(R.id.spReminderTime);
			timePos = spTime.getSelectedItemPosition();
			// The spinner position indexes the values list, which relies on the parallel ordering
			// of the two lists.
			strTime = mTimeValuesList.get(timePos);
			
			spMethod = (Spinner) reminderItem.findViewById(R.id.spReminderMethod);
			methodPos = spMethod.getSelectedItemPosition();

			// generate the string!
			strAdd = strTime + "," + (methodPos+1) + ";";
			// compare whole entries only, so "5,1;" does not match inside "15,1;"
			if (!(";" + str).contains(";" + strAdd)) {
				str += strAdd;
				validEntries++;
			}
		}

		// With no entries the result is "" rather than "0;".
		if (validEntries > 0) {
			return validEntries + ";" + str;
		} else {
			return "";
		}
	}
}
