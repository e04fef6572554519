/*
 * Sets up the shared widget configuration activity for a three-row, four-column grid.
 * updateAppWidget targets the full or free main activity depending on the package name and puts
 * the chosen calendar view in the intent. It wraps the intent in a PendingIntent per widget id and
 * hands it to PersonalCalendarWidget.updateAppWidget.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity4x3 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so the base setup already sees a 3 by 4 grid.
		mNumRows = 3;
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
		// With SINGLE_TOP, an instance already at the top of its task receives the intent through
		// onNewIntent instead of a second instance being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		PersonalCalendarWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 3, 4, true, 0, 0, options);
	}	
}
