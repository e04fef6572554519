/*
 * Handles update requests for this widget size by passing the app's launcher component to the
 * inherited updateAppWidget. The package check picks ".PersonalCalendar" for the exact package
 * name and ".PersonalCalendarFree" otherwise.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PersonalCalendarWidget4x1 extends PersonalCalendarWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName appComponent;
		
	    if(context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
	    	appComponent = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendar");
	    else
	    	appComponent = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendarFree");

		// Passes 1 and 4, the class name's numbers in reverse order, along with true.
		updateAppWidget(context, appComponent, appWidgetManager, appWidgetIds, 1, 4, true); 
	}
}
