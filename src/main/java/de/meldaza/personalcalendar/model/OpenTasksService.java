/*
 * Reads, writes and deletes tasks through the org.dmfs.tasks content provider and maps them to
 * CalendarEvent entries that keep each task's own all-day flag and time zone. getTasksLists
 * returns a new map from list id to list name, while readTasks fills the inherited shared
 * mTasksLists map the same way and then resolves each task's list name from it. Dates are epoch
 * milliseconds; for all-day tasks the event end is one day after the due time, and updateTask
 * takes that day back off. Rows are matched by _id, which also serves as the sync id.
 */
package de.meldaza.personalcalendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;

import de.meldaza.personalcalendar.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class OpenTasksService extends TasksService {
	private static final String TAG = OpenTasksService.class.getSimpleName();
	
	public static final String TABLE_NAME_TASKS = "tasks";

	public static final String TASKS_LIST_NAME = "list_name";

	public static final String TASKS_LIST_ID = "_id";
	public static final String TASKS_DELETED = "_deleted";
	public static final String TASKS_SYNCID = "_id";
	public static final String TASKS_TASKLIST = "list_id";
	public static final String TASKS_TITLE = "title";
	public static final String TASKS_NOTES = "description";
	public static final String TASKS_DTSTART = "dtstart";
	public static final String TASKS_DUE = "due";
	public static final String TASKS_COMPLETED = "completed";
	public static final String TASKS_STATUS = "status";
	public static final String TASKS_ALLDAY = "is_allday";
	public static final String TASKS_TIMEZONE = "tz";
	public static final String TASKS_PARENT = "parent_id";

	// Read task lists from Open Tasks
	public static HashMap<String, String> getTasksLists(Context context) {
		// Any exception is swallowed, so callers get whatever was read before it, possibly an
		// empty map.
		HashMap<String, String> result = new HashMap<String, String>();
		try {
	        Cursor tasksCursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasklists"), null, null, null, null);
	        while(tasksCursor != null && tasksCursor.moveToNext()) {
	        	String syncId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_LIST_ID));
	        	String title = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_LIST_NAME));
	        	result.put(syncId, title);	        	
	        }
        	tasksCursor.close();
		}
		catch(Exception e) {
		}
		return result;
	}

	// Read tasks from Open Tasks
	public static ArrayList<CalendarEvent> readTasks(Context context, String accountName, CalendarReference openTasksCalendarReference) {
		// The map is shared with the other task services, so it is emptied to keep lists loaded by
		// an earlier read out of this one.
		mTasksLists.clear();
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		Cursor tasksCursor;

		try {
	        tasksCursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasklists"), null, null, null, null);
	        while(tasksCursor != null && tasksCursor.moveToNext()) {
	        	String syncId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_LIST_ID));
	        	String title = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_LIST_NAME));
	        	mTasksLists.put(syncId, title);	        	
	        }
        	tasksCursor.close();
        	
			// Without a given reference, a placeholder calendar with id -98 is created after the
			// lists are read.
			if (openTasksCalendarReference == null)
				openTasksCalendarReference = new CalendarReference(context, -98,
						"OpenTasks", true, true, Color.DKGRAY, "OpenTasks", 0, null, 3);
		}
		catch(Exception e) {
			// Any exception while reading lists ends the read with an empty result.
			return result;
		}

		try {
	        tasksCursor = context.getContentResolver().query(Uri.parse("content://org.dmfs.tasks/tasks"), null, null, null, null);
		}
		catch(Exception e) {
	    	Log.e(TAG, "readOpenTasksDB(): unable to read tasks");						
		}		
		try {
			while (tasksCursor != null && tasksCursor.moveToNext()) {
				int id = tasksCursor.getInt(tasksCursor.getColumnIndex("_id"));
				// TASKS_SYNCID is also "_id", so sync_id holds the same value as id, written as a
				// string.
				String syncId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_SYNCID));
				String tasklistId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_TASKLIST));
				String title = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_TITLE));
				
				String strTimezone = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_TIMEZONE));				
				long dtstart = tasksCursor.getLong(tasksCursor.getColumnIndex(TASKS_DTSTART));
				boolean noDtStart = false;
				// A start of 0 counts as missing: the start becomes the current time cut down to a
				// multiple of 86400000, which is 00:00 UTC of the current day; for example
				// 90000000 becomes 86400000.
				if (dtstart == 0) {
					noDtStart = true;
					if (strTimezone == null) {
						dtstart = Calendar.getInstance().getTimeInMillis();
					}
					else {
						dtstart = Calendar.getInstance(TimeZone.getTimeZone(strTimezone)).getTimeInMillis();						
					}
					dtstart = (dtstart / 86400000L) * 86400000L;
				}
				long due = tasksCursor.getLong(tasksCursor.getColumnIndex(TASKS_DUE));
				boolean allDay = (tasksCursor.getInt(tasksCursor.getColumnIndex(TASKS_ALLDAY)) == 1);
				// The provider's status integer is stored unchanged as the task state and written
				// back unchanged by updateTask.
				int status = tasksCursor.getInt(tasksCursor.getColumnIndex(TASKS_STATUS));
				long completed = tasksCursor.getLong(tasksCursor.getColumnIndex(TASKS_COMPLETED));
				Time completedTime = new Time();
				if (completed != 0) {
					completedTime.set(completed);
					completedTime.set(0, 0, 0, completedTime.monthDay, completedTime.month, completedTime.year);
				}
				String notes = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_NOTES));
				String parent = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_PARENT));

				CalendarEvent calEvent = new CalendarEvent();
				calEvent.id = id;
				calEvent.title = title;
				calEvent.setDescription(notes);
				
				calEvent.setEventTimezone(strTimezone);
				calEvent.allDay = allDay;
				calEvent.dtstart = dtstart;
				calEvent.noDtStart = noDtStart;
				// For an all-day task due at 0 (missing), dtend becomes 86400000, and noDtEnd
				// marks it as a placeholder.
				calEvent.dtend = due + (allDay ? (24L * 60L * 60L * 1000L) : 0); // all day tasks end one day after the due date
				calEvent.isTask = true;
				calEvent.noDtEnd = (due == 0);
				
				calEvent.sync_id = syncId;
				calEvent.taskProvider = 3;
				calEvent.taskState = status;
				calEvent.taskParent = parent;
				calEvent.tasklistId = tasklistId;
				calEvent.tasklistTitle = mTasksLists.get(tasklistId);
				
				calEvent.calendarRef = openTasksCalendarReference;
				result.add(calEvent);
			}
        	tasksCursor.close();
		}
		catch(Exception e) {
        	// An exception inside the loop is logged, and the tasks read before it are still
        	// returned.
        	Log.e(TAG, "readOpenTasksDB(): unable to read tasks");						
		}
		return result;
	}

	// Update task in Open Tasks
	public static void updateTask(Context context, CalendarEvent calEvent, boolean isNew) {
		ContentValues event = new ContentValues();
		event.put(TASKS_TASKLIST, calEvent.tasklistId);
		event.put(TASKS_TITLE, calEvent.title);
		// A start that readTasks marked as missing is not written back, so the placeholder date of
		// today never reaches the provider.
		if (!calEvent.noDtStart)
			event.put(TASKS_DTSTART, calEvent.dtstart);
		if (!calEvent.noDtEnd)
			event.put(TASKS_DUE, calEvent.dtend - (calEvent.allDay ? (24L * 60L * 60L * 1000L) : 0));
		event.put(TASKS_ALLDAY, calEvent.allDay ? 1 : 0);
		// The time zone is only written when at least one date is written.
		if (!calEvent.noDtStart || !calEvent.noDtEnd)
			event.put(TASKS_TIMEZONE, calEvent.getEventTimezone().getID());
		event.put(TASKS_STATUS, calEvent.taskState);
		event.put("description", calEvent.getDescription());
			
		try {
        	Uri tasksUri = Uri.parse("content://org.dmfs.tasks/tasks");
        	if (isNew) {
        		Uri newUri = context.getContentResolver().insert(tasksUri, event);
				// The new row id comes from the last segment of the returned URI; a failure here
				// is caught and only logged.
				calEvent.id = Integer.valueOf(newUri.getLastPathSegment());
        	}
        	else {
        		// Rows are matched on _id with the event's sync id, which readTasks filled from
        		// that same column.
        		context.getContentResolver().update(tasksUri, event, "_id=?", new String[] { calEvent.sync_id });
        	}
		}
		catch(Exception e) {
	    	Log.e(TAG, "updateTask failed " + e.getMessage());
		}
	    event.clear();
	}

	// Delete task in Open Tasks
	public static void deleteTask(Context context, CalendarEvent calEvent) {
		ContentValues event = new ContentValues();
		event.put(TASKS_TASKLIST, calEvent.tasklistId);
		event.put(TASKS_TITLE, calEvent.title);
			
		Uri tasksUri = Uri.parse("content://org.dmfs.tasks/tasks");
		try {
			// The task is deleted by matching _id against the event's sync id; failures are only
			// logged.
			context.getContentResolver().delete(tasksUri, "_id=?", new String[] { calEvent.sync_id });
		}
		catch(Exception e) {
	    	Log.e(TAG, "deleteTask failed " + e.getMessage());
		}
		event.clear();
	}
}
