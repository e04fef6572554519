/*
 * Handles update requests for this widget size by calling the inherited updateAppWidget with 4, 4
 * and true. Unlike the smaller variants, it always targets ".PersonalCalendar", with no package
 * check.
 */
package de.meldaza.personalcalendar.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

public class PersonalCalendarWidget4x4 extends PersonalCalendarWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ComponentName appComponent = new ComponentName(context.getPackageName(), context.getPackageName()+".PersonalCalendar");
	    
		updateAppWidget(context, appComponent, appWidgetManager, appWidgetIds, 4, 4, true); 
	}
}
