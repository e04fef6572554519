/*
 * Sets up the shared widget configuration activity for a two-row, four-column grid.
 * updateAppWidget builds an intent that opens the app's launcher activity with the chosen view in
 * the calendarView extra. It wraps that intent in a PendingIntent and passes it, with the widget's
 * options where the platform offers them, to PersonalCalendarWidget.updateAppWidget as 2 rows by 4
 * columns.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity4x2 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mNumRows = 2;
		mNumColumns = 4;
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void updateAppWidget(String strCalendarView)
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		// A case-insensitive match of the package name picks .PersonalCalendar as the target
		// class, and any other package name gets .PersonalCalendarFree.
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

		// Extras do not count when matching PendingIntents, so the widget id is used as the request
		// code and an existing match has its extras replaced.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        // getAppWidgetOptions exists only from API 16, hence the NewApi suppression; on older
        // devices options stays null and null is passed on.
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		PersonalCalendarWidget.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 2, 4, true, 0, 0, options);
	}	
}
