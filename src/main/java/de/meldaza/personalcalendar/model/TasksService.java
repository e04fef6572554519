/*
 * Holds a static string-to-string map of task lists; readTasks returns null for every argument.
 */
package de.meldaza.personalcalendar.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class TasksService {
    protected static HashMap<String,String> mTasksLists = new HashMap<String,String>();

    public static ArrayList<CalendarEvent> readTasks(Context context, int provider, String accountName, CalendarReference calRef) {
        return null;
    }

}
