package de.meldaza.personalcalendar;

/**
 * Activity to edit a task
 */
public class CalendarTaskEdit extends CalendarTaskActivity {
}
