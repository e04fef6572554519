/*
 * Sets up the shared widget configuration activity for a seven-column, six-row grid.
 * updateAppWidget picks the full or free main activity by package name, adds the chosen
 * calendarView and SINGLE_TOP, and wraps the intent in a PendingIntent keyed by the widget id. It
 * hands that PendingIntent to PersonalCalendarWidget.updateAppWidget.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity7x6 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mNumRows = 6;
		mNumColumns = 7;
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
		// SINGLE_TOP reuses an instance already at the top of its task, delivering the new view
		// through onNewIntent.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		// Rows come before columns here, so 6 then 7 matches mNumRows and mNumColumns.
		PersonalCalendarWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 6, 7, true, 0, 0, options);
	}	
}
