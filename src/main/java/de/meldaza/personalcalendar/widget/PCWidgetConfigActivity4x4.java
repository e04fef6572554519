/*
 * Sets up the shared widget configuration activity for a four-by-four grid. Unlike the other grid
 * sizes, it hands the finished PendingIntent to PersonalCalendarWidget4x4.updateAppWidget. That
 * PendingIntent launches the app's main activity with the chosen calendarView extra.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity4x4 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mNumRows = 4;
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

		// Using the widget id as request code keeps each widget's PendingIntent apart.
		// FLAG_UPDATE_CURRENT then replaces the extras of an existing match, so a newly chosen
		// calendarView takes effect for that widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		PersonalCalendarWidget4x4.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 4, 4, true, 0, 0, options);
	}	
}
