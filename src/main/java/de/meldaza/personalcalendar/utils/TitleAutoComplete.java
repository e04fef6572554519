/*
 * Suggests titles of existing calendar events as the user types. The constructors attach a
 * TitleListAdapter with no cursor; the adapter's filter then calls runQueryOnBackgroundThread with
 * the typed text, which queries the calendar provider for event titles starting with it. Each
 * suggestion row shows the title column.
 */
package de.meldaza.personalcalendar.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Events;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import de.meldaza.personalcalendar.model.CalendarService;

/**
 * Text field that suggests titles of existing calendar events.
 */
public class TitleAutoComplete extends AutoCompleteTextView {

    /**
     * _ID comes first because CursorAdapter needs an _id column; the title is column 1, which
     * convertToString reads.
     */
    private static final String[] TITLE_PROJECTION = new String[] {
       Events._ID, Events.TITLE
    };
    
	public TitleAutoComplete(Context context) {
		super(context);
		// Android raises a threshold below 1 to 1, so suggestions start after one typed character.
		setThreshold(0);
		setUpContacts();
	}

	public TitleAutoComplete(Context context, final AttributeSet attrs) {
		super(context, attrs);
		setThreshold(0);
		setUpContacts();
	}

	public TitleAutoComplete(Context context, final AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setThreshold(0);
		setUpContacts();
	}

	private void setUpContacts() {
		TitleListAdapter adapter = new TitleListAdapter(getContext(), null, false);
		setAdapter(adapter);
	}

	/**
	 * Adapter for the list of event titles matching the typed text.
	 */
	public static class TitleListAdapter extends CursorAdapter implements Filterable {
		
		private final ContentResolver mContent;

		public TitleListAdapter(Context context, Cursor c, boolean flags) {
			super(context, c, flags);
			mContent = context.getContentResolver();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final TextView view = (TextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_dropdown_item_1line, parent, false);
			// CursorAdapter calls bindView right after newView, and bindView sets the text from
			// the row's own cursor.
			view.setText(convertToString(getCursor()));
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view).setText(convertToString(cursor));
		}
		
		@Override
		public String convertToString(Cursor cursor) {
			return cursor.getString(1);
		}

		@SuppressLint("NewApi")
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			Cursor cursor;
			// A FilterQueryProvider, if one is set, replaces the built-in query.
			if (getFilterQueryProvider() != null) {
				cursor = getFilterQueryProvider().runQuery(constraint);
			} else {
				StringBuilder selection = null;
				String selectArgs[] = null;

				// With text, the match is a case-insensitive prefix match: both sides are
				// upper-cased and compared with GLOB and a trailing *, so "mee" becomes MEE* and
				// matches Meeting. Null text selects every event with no grouping.
				if (constraint != null) {
					String filterString = constraint.toString().trim();
					final String FILTER_COLUMN = Events.TITLE;
					
					selection = new StringBuilder();
					selection.append("UPPER(").append(FILTER_COLUMN).append(") GLOB ?");
					selectArgs = new String[] { filterString.toString().toUpperCase()+"*" };
				}
				
			    Uri uri;
		        // Before API 14 the events URI is built from CalendarService's base URI.
		        if (Build.VERSION.SDK_INT >= 14)
		        	uri = Events.CONTENT_URI;
		    	else
		    		uri = Uri.parse(CalendarService.getCalendarUriBase()+"/events");
			    
				// the selection is wrapped so that the provider appends a GROUP BY title
				cursor = mContent.query(uri,
						TITLE_PROJECTION, 
						selection == null ? null : selection.toString()+")) GROUP BY (("+Events.TITLE, 
								selectArgs,
								Events.TITLE);
			}
			
			return cursor;
		}

	}

}
