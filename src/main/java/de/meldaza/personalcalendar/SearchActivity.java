/*
 * Searches calendar events as the user types: each text change passes the query to
 * SearchView2.searchEvents and scrolls the results to today. Static fields hold the view, context
 * and query of the latest instance so that the static refresh() can rerun the search from
 * elsewhere. Selecting an event opens the task or event editor for a result, which is then passed
 * to PersonalCalendarMain.handleCalendarEventEdit.
 */
package de.meldaza.personalcalendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import de.meldaza.personalcalendar.model.CalendarEvent;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.view.SearchView2;
import de.meldaza.personalcalendarlib.R;

import java.util.Calendar;

public class SearchActivity extends PCalActivity {
	/**
	 * Static state: refresh() uses the view, context and query of the most recently created
	 * instance. Calling it while no instance is alive does nothing.
	 */
	private static SearchView2 mSearchView;
	/**
	 * The query outlives instances, so a new instance and refresh() start from the last text
	 * typed.
	 */
	private static String mSearchStr = "";
	private static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);		
		mSearchView = (SearchView2) findViewById(R.id.searchView1);
		CalendarService calServ = new CalendarService();
		calServ.initialize(this);
		mSearchView.setCalendarService(calServ);
		final EditText etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            	mSearchStr = etSearch.getEditableText().toString();
				SearchView2 searchView = (SearchView2)findViewById(R.id.searchView1);
        		searchView.searchEvents(SearchActivity.this, mSearchStr);
        		mSearchView.scrollToToday();
            }
        });
        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Set when the field gains focus and never reset when it loses focus.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
        // Registered after setup, so refresh() never sees a partly built instance.
        mContext = this;
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static fields; only the instance that set
		// them clears them, so refresh() keeps working for the newer one.
		if (mContext == this) {
			mSearchView = null;
			mContext = null;
		}
		super.onDestroy();
	}
	
	public static void refresh() {
		if (mSearchView == null || mContext == null) {
			return;
		}
		mSearchView.searchEvents(mContext, mSearchStr);
		mSearchView.scrollToToday();
	}

	/**
	 * Does nothing for a null event. The editor class name is the package name plus
	 * ".CalendarTaskEdit" or ".CalendarEventEdit", so both editors must live under the
	 * application's package name.
	 */
	public void editEvent(CalendarEvent selectedEvent, Calendar dateSelected, int editMode) {
		if (selectedEvent != null) {
			Intent i = new Intent();
			i.setComponent(new ComponentName(getPackageName(),
					getPackageName() + (selectedEvent.isTask ? ".CalendarTaskEdit" : ".CalendarEventEdit")));
			PersonalCalendarMain.fillIntent(i, selectedEvent, editMode);
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(i, 1);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and result code 2 from the editor are handled; any other result is
		// ignored.
		if ((requestCode == 1) && ((resultCode == RESULT_OK) || (resultCode == 2))) {
			// Points the static view back at this instance before handling, so later refresh()
			// calls update this screen.
			mSearchView = (SearchView2) findViewById(R.id.searchView1);
			PersonalCalendarMain.handleCalendarEventEdit(this, resultCode, data, 10);
		}
	}
}
