package de.meldaza.personalcalendar.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import de.meldaza.personalcalendarlib.R;

import java.util.HashSet;
import java.util.Locale;

/**
 * Suggestions for the location field of the event editor: the places of existing events that
 * start with the typed text, each once, the most recently used first, shown with the title of the
 * event that used it last. The chosen place is also what the weather button searches for.
 */
@SuppressLint("NewApi")
public class LocationAdapter extends CursorAdapter implements Filterable {

	private static final String[] PROJECTION = new String[] {
		Events._ID, Events.EVENT_LOCATION, Events.TITLE
	};

	private final Context mContext;

	public LocationAdapter(Context context) {
		super(context, null, 0);
		mContext = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.location_row, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(1));
		((TextView) view.findViewById(R.id.address)).setText(cursor.getString(2));
	}

	/**
	 * The place itself goes into the field.
	 */
	@Override
	public String convertToString(Cursor cursor) {
		return cursor.getString(1);
	}

	/**
	 * Queries the events whose location starts with the constraint (ignoring case) and keeps the
	 * first row of each place.
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String prefix = constraint == null ? "" : constraint.toString().trim();
		MatrixCursor result = new MatrixCursor(PROJECTION);
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(Events.CONTENT_URI, PROJECTION,
					"UPPER(" + Events.EVENT_LOCATION + ") GLOB ?",
					new String[] { prefix.toUpperCase(Locale.getDefault()) + "*" },
					Events.DTSTART + " DESC");
			HashSet<String> seen = new HashSet<String>();
			while (cursor != null && cursor.moveToNext()) {
				String location = cursor.getString(1);
				if (location == null || location.trim().length() == 0)
					continue;
				if (seen.add(location.trim().toUpperCase(Locale.getDefault())))
					result.addRow(new Object[] { cursor.getLong(0), location, cursor.getString(2) });
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
}
