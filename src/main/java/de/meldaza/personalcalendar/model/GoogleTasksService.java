/*
 * Reads and writes tasks through a tasks content provider and maps them to all-day CalendarEvent
 * entries in UTC. readTasks first rebuilds the inherited mTasksLists map from list sync ids to
 * titles, then reads every task and resolves its list title through that map. If the list pass
 * throws, it returns an empty list without reading any tasks. updateTask turns an event back into
 * a row and inserts it or updates it by sync id. The TASKS_ constants name the columns used by
 * both methods.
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

public class GoogleTasksService extends TasksService {
	private static final String TAG = GoogleTasksService.class.getSimpleName();
	
	public static final String TABLE_NAME_TASKS = "tasks";
	public static final String TASKS_SYNCID = "sync_id";
	public static final String TASKS_TITLE = "title";
	public static final String TASKS_NOTES = "notes";
	public static final String TASKS_DUE = "due";
	public static final String TASKS_COMPLETED = "completed";
	public static final String TASKS_STATUS = "status";
	public static final String TASKS_KIND = "kind";
	public static final String TASKS_POSITION = "position";
	public static final String TASKS_PARENT = "parent";
	public static final String TASKS_TASKLIST = "tasklist";

	// Read tasks from Google Tasks
	public static ArrayList<CalendarEvent> readTasks(Context context, String accountName, CalendarReference googleTasksCalendarReference) {
		// The map is shared with the other task services, so it is emptied to keep lists loaded by
		// an earlier read out of this one.
		mTasksLists.clear();
		ArrayList<CalendarEvent> result = new ArrayList<CalendarEvent>();
		Cursor tasksCursor;
		
		try {
	        tasksCursor = context.getContentResolver().query(Uri.parse("content://de.meldaza.personaltasks.tasklists/tasklists"), null, null, null, null);
	        while(tasksCursor != null && tasksCursor.moveToNext()) {
	        	String syncId = tasksCursor.getString(tasksCursor.getColumnIndex("sync_id"));
	        	String title = tasksCursor.getString(tasksCursor.getColumnIndex("title"));
	        	mTasksLists.put(syncId, title);	        	
	        }
        	tasksCursor.close();
        	
			// Without a given reference, a placeholder calendar with id -99 is created; this
			// happens inside the try, so a failed list read returns before it.
			if (googleTasksCalendarReference == null)
				googleTasksCalendarReference = new CalendarReference(context, -99,
						"Google Tasks", true, true, Color.DKGRAY, "Google Tasks", 0, null, 2);
		}
		catch(Exception e) {
			// Any exception while reading lists ends the read with an empty result.
			return result;
		}

		try {
	        tasksCursor = context.getContentResolver().query(Uri.parse("content://de.meldaza.personaltasks.tasks/tasks"), null, null, null, null);
			while (tasksCursor != null && tasksCursor.moveToNext()) {
				int id = tasksCursor.getInt(tasksCursor.getColumnIndex("_id"));
				String syncId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_SYNCID));
				String tasklistId = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_TASKLIST));
				String title = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_TITLE));
				String due = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_DUE));
				Time dueTime = new Time(Time.TIMEZONE_UTC);
				// The due value is parsed as RFC 3339 and cut to 00:00 UTC of its day, so a due of
				// 15:30 becomes midnight of that same day.
				if (due != null && due.length() > 0) {
					dueTime.parse3339(due);
					dueTime.set(0, 0, 0, dueTime.monthDay, dueTime.month, dueTime.year);
				}
				else {
					// A task without a due date is shown on today's UTC midnight; due is set to
					// null so that noDtEnd marks the date as a placeholder.
					dueTime.setToNow();
					dueTime.set(0, 0, 0, dueTime.monthDay, dueTime.month, dueTime.year);
					due = null;
				}
				String strStatus = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_STATUS));
				// Only the status "completed" maps to 1; any other value, including null, maps to
				// 0.
				int status = (strStatus != null && strStatus.equals("completed") ? 1 : 0);
				String completed = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_COMPLETED));
				Time completedTime = new Time();
				if (completed != null && completed.length() > 0) {
					completedTime.parse3339(completed);
					completedTime.set(0, 0, 0, completedTime.monthDay, completedTime.month, completedTime.year);
				}
				String notes = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_NOTES));
				String position = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_POSITION));
				String parent = tasksCursor.getString(tasksCursor.getColumnIndex(TASKS_PARENT));

				CalendarEvent calEvent = new CalendarEvent();
				calEvent.id = id;
				calEvent.title = title;
				calEvent.setDescription(notes);
				
				calEvent.setEventTimezone(Time.TIMEZONE_UTC);
				calEvent.allDay = true;
				calEvent.dtstart = dueTime.toMillis(true);
				// The end is one day after the start, which updateTask relies on when it subtracts
				// that day back.
				calEvent.dtend = calEvent.dtstart + (24L * 60L * 60L * 1000L); // all day events have dtend = dtstart +1 day
				calEvent.isTask = true;
				calEvent.noDtEnd = (due == null);
				
				calEvent.sync_id = syncId;
				calEvent.taskProvider = 2;
				calEvent.taskState = status;
				calEvent.taskPosition = position;
				calEvent.taskParent = parent;
				calEvent.tasklistId = tasklistId;
				calEvent.tasklistTitle = mTasksLists.get(tasklistId);

				calEvent.calendarRef = googleTasksCalendarReference;
				result.add(calEvent);
			}
        	tasksCursor.close();
		}
		catch(Exception e) {
        	// An exception inside the loop is logged, and the tasks read before it are still
        	// returned.
        	Log.e(TAG, "readGoogleTasksDB(): unable to read tasks");						
		}
		return result;
	}

	// Update task in Google Tasks
	public static void updateTask(Context context, CalendarEvent calEvent, boolean isNew) {
		ContentValues event = new ContentValues();
		event.put(TASKS_SYNCID, calEvent.sync_id);
		event.put(TASKS_TASKLIST, calEvent.tasklistId);
		event.put(TASKS_TITLE, calEvent.title);
		// The due date is derived by taking one day off dtend, the inverse of readTasks, and is
		// always written as midnight UTC; when noDtEnd is set, no due value is written.
		if (!calEvent.noDtEnd) {
			Time dueTime = new Time(Time.TIMEZONE_UTC);
			dueTime.set(calEvent.dtend - (24L * 60L * 60L * 1000L));
			event.put(TASKS_DUE, dueTime.format("%Y-%m-%dT00:00:00.000Z"));
		}
		// State 1 is written as "completed", and any other state as "needsAction".
		event.put(TASKS_STATUS, calEvent.taskState == 1 ? "completed" : "needsAction");
		event.put("notes", calEvent.getDescription());
			
		try {
        	Uri tasksUri = Uri.parse("content://de.meldaza.personaltasks.tasks/tasks");
        	if (isNew) {
        		// The new row id comes from the last segment of the returned URI; if insert
        		// returns null or the segment is not a number, the exception is caught and only
        		// logged.
        		Uri newUri = context.getContentResolver().insert(tasksUri, event);
				calEvent.id = Integer.valueOf(newUri.getLastPathSegment());
        	}
        	else {
        		// Existing rows are matched by sync id, so an event whose sync id matches no row
        		// changes nothing.
        		context.getContentResolver().update(tasksUri, event, "sync_id=?", new String[] { calEvent.sync_id });
        	}
		}
		catch(Exception e) {
	    	// Failures are only logged, and the caller gets no sign that the write failed.
	    	Log.e(TAG, "updateTask failed " + e.getMessage());
		}
	    event.clear();
	}
}
