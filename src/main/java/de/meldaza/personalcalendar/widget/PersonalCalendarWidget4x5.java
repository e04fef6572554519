/*
 * Handles update requests for this widget size by calling the inherited updateAppWidget with 5, 4
 * and true. It always targets ".PersonalCalendar", with no package check.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PersonalCalendarWidget4x5 extends PersonalCalendarWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName appComponent = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendar");
	    
		updateAppWidget(context, appComponent, appWidgetManager, appWidgetIds, 5, 4, true); 
	}
}
