/*
 * Reads the Exchange tasks of one account from the calendar content provider and turns them into
 * all-day CalendarEvent entries. It first adds the account's selected task groups to the inherited
 * shared mTasksLists map, keyed by group id. It then walks the account's synced tasks, skipping
 * deleted rows and rows whose dates fail the range checks. Each kept task looks up its group name
 * in that map, so the group pass must run before the task pass.
 */
package de.meldaza.personalcalendar.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendarlib.R;

import java.util.ArrayList;

public class ExchangeTasksService extends TasksService {
	private static final String TAG = ExchangeTasksService.class.getSimpleName();

	public static ArrayList<CalendarEvent> readTasks(Context context, int accountId, int accountKey, CalendarReference calRef) {
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		Cursor tasksCursor = null;
		
		// When this preference is on, every task is shifted one day later (86400000 ms) on both
		// its start and its end.
		boolean moveDate = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("taskView_correctExchangeDate", false);
		
		// read groups
		try {
            // Only groups whose "selected" column is "1" are added, so tasks in unselected groups
            // later get a null list title.
            tasksCursor = context.getContentResolver().query(Uri.parse(CalendarService.getCalendarUriBase() + "/taskGroup"), null, "_accountId=" + accountId, null, null);
            while(tasksCursor != null && tasksCursor.moveToNext()) {
            	String id = tasksCursor.getString(tasksCursor.getColumnIndex("_id"));
            	boolean selected = tasksCursor.getString(tasksCursor.getColumnIndex("selected")).equals("1");
            	if (selected) {
            		String groupName = tasksCursor.getString(tasksCursor.getColumnIndex("groupName"));
            		mTasksLists.put(id, groupName);
            	}
            }
		}
		catch(Exception e) {
	    	// A failure while reading groups is only printed, and tasks are still read.
	    	e.printStackTrace();
		}
		finally {
			 if (tasksCursor != null)
				 tasksCursor.close();
		}
		
		// read tasks
	    tasksCursor = context.getContentResolver().query(Uri.parse(CalendarService.getCalendarUriBase() + "/syncTasks"), null, "accountKey=" + accountKey, null, null);
	    while(tasksCursor.moveToNext()) {
	    	boolean defective = false;
	    	
	    	// Deleted rows are skipped before anything else and are not logged.
	    	boolean deleted = tasksCursor.getString(tasksCursor.getColumnIndex("deleted")).equals("1");
	    	if (deleted)
	    		continue;
	    	
	    	int id = tasksCursor.getInt(tasksCursor.getColumnIndex("_id"));
	    	String logStr = "id=" + id;
	    	String groupId = tasksCursor.getString(tasksCursor.getColumnIndex("groupId"));
	    	String title = tasksCursor.getString(tasksCursor.getColumnIndex("subject"));
	    	if (title == null)
	    		title = context.getResources().getString(R.string.no_title);
	    	// Only the first two characters of a longer title go into the log, so "Shopping" is
	    	// logged as "Sh", while a title of up to three characters is logged whole.
	    	if (title.length()>3)
	    		logStr += " title=" + title.substring(0,2);
	    	else
	    		logStr += " title=" + title;
	    	String notes = tasksCursor.getString(tasksCursor.getColumnIndex("body"));
	        
	    	String date = tasksCursor.getString(tasksCursor.getColumnIndex("start_date"));
	        logStr += " startDate=" + date;
	        long dtstart = 0;
	        boolean noDtStart = false;
	        
	        // A missing or empty start date leaves dtstart at 0 and sets noDtStart, and 0 passes
	        // the range check below.
	        if (date != null && date.length() > 0)
	        	dtstart = Long.valueOf(date);
	        else
	        	noDtStart = true;
	        
        	if (dtstart < (-2208988800000L) || dtstart > 4102444800000L) // 1900-01-01 or 2100-01-01
	        	defective = true;
	        
	        date = tasksCursor.getString(tasksCursor.getColumnIndex("due_date"));
	        logStr += " endDate=" + date;
	        long dtend = 0;
	        boolean noDtEnd = false;
	        
	        if (date != null && date.length() > 0)
	        	dtend = Long.valueOf(date);
	        else
	        	noDtEnd = true;
	        
	        // The due date is defective if it lies before the lower bound, or if it is positive
	        // and either earlier than the start or later than the upper bound; for example start
	        // 1000 and due 500 is defective, while due 0 (missing) passes.
	        if (dtend < (-2208988800000L) || (dtend > 0 && (dtend < dtstart || dtend > 4102444800000L)))  // 1900-01-01 or 2100-01-01
	        	defective = true;
	        
	        int importance = tasksCursor.getInt(tasksCursor.getColumnIndex("importance"));
	        boolean complete = tasksCursor.getString(tasksCursor.getColumnIndex("complete")).equals("1");

	        // Defective rows and calls with no calendar reference produce no event, but the row is
	        // still logged.
	        if (calRef != null && !defective) {
				CalendarEvent calEvent = new CalendarEvent();
				calEvent.id = id;
				calEvent.title = title;
				calEvent.setDescription(notes);				
				
				calEvent.setEventTimezone("UTC");
				calEvent.allDay = true;
				// The event is placed on the due date, not the start date; with moveDate on and a
				// due of 0, dtstart becomes 86400000 and dtend 172800000.
				calEvent.dtstart = dtend + (moveDate ? 86400000L : 0);
				calEvent.dtend = (dtend + 86400000L) + (moveDate ? 86400000L : 0); // all day events have dtend = dtstart + 1 day

				calEvent.isTask = true;
				// Provider 1 marks Exchange tasks; Google tasks use 2 and OpenTasks 3.
				calEvent.taskProvider = 1;
				calEvent.taskState = complete ? 1 : 0;
				calEvent.setTaskPrio(importance);
				calEvent.taskPrioModified = false;

				calEvent.calendarRef = calRef;
				
				calEvent.tasklistId = groupId;
				// This is null when the group was not selected or its query failed.
				calEvent.tasklistTitle = mTasksLists.get(groupId);
				calEvent.noDtStart = noDtStart;
				calEvent.noDtEnd = noDtEnd;

				result.add(calEvent);
	        }
			Log.d(TAG, logStr);
	    }
        tasksCursor.close();
        return result;
	}

}
