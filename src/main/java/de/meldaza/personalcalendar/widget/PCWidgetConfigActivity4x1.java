/*
 * Sets up the shared widget configuration activity for a one-row, four-column grid. onCreate fixes
 * the size before the base setup runs. updateAppWidget wraps a launcher intent carrying the chosen
 * calendar view in a PendingIntent keyed by the widget id, then passes it with the widget's
 * options to PersonalCalendarWidget.updateAppWidget.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity4x1 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate so that anything the base setup does with the grid size finds
		// 1 by 4 rather than the defaults.
		mNumRows = 1;
		mNumColumns = 4;
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void updateAppWidget(String strCalendarView) 
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
		{
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendar"));
		}
		else
		{
			intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendarFree"));
		}
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("calendarView", strCalendarView);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		// The 1 and 4 repeat mNumRows and mNumColumns, rows first.
		PersonalCalendarWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 1, 4, true, 0, 0, options);
	}	
}
