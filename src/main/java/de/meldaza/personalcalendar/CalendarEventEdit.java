package de.meldaza.personalcalendar;

/**
 * Activity to edit an event
 */
public class CalendarEventEdit extends CalendarEventActivity {
}
