/*
 * Holds one reminder of an event: its lead time in minutes, its method (one of the DISPLAY, SMS
 * and EMAIL codes), its own id and its event's id.
 */
package de.meldaza.personalcalendar.model;

import android.content.Context;

import de.meldaza.personalcalendarlib.R;

public class Reminder {
	public static int DISPLAY = 1;
	public static int SMS = 2;
	public static int EMAIL = 3;

	public int eventId, minutes, method, id;

	public Reminder(int minutes, int method) {
		this(-1, -1, minutes, method);
	}

	public Reminder(int id, int eventId, int minutes, int method) {
		this.id = id;
		this.eventId = eventId;
		this.minutes = minutes;
		this.method = method;
	}
	
	/**
	 * The lead time is split into whole hours and the minutes left over; 90 gives "1 hours 30
	 * minutes" in the localized words, 120 gives only the hours part, and 0 gives an empty string.
	 */
	public String getReminderTime(Context context) {
		String result = "";
		int hours = minutes / 60;
		int minutes_rest = minutes - (hours * 60);

		if (hours > 0) {
			result += hours + " " + context.getResources().getString(R.string.hours);
			if (minutes_rest > 0)
				result += " ";
		}
		if (minutes_rest > 0)
			result += minutes_rest + " " + context.getResources().getString(R.string.minutes);
		return result;
	}
}
