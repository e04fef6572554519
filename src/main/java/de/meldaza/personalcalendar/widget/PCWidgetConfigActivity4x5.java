/*
 * Sets up the shared widget configuration activity for a five-row, four-column grid.
 * updateAppWidget always targets .PersonalCalendar under the running package name, with no branch
 * on the package. It passes the PendingIntent to PersonalCalendarWidget4x5.updateAppWidget.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PCWidgetConfigActivity4x5 extends PCWidgetConfigActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mNumRows = 5;
		mNumColumns = 4;
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	protected void updateAppWidget(String strCalendarView) 
	{
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".PersonalCalendar"));
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.putExtra("calendarView", strCalendarView);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, mAppWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle options = null;
        if (Build.VERSION.SDK_INT >= 16)
        {
            options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
        }

		// 5 and 4 follow the rows-then-columns order of mNumRows and mNumColumns.
		PersonalCalendarWidget4x5.updateAppWidget(this, appWidgetManager, mAppWidgetId, pendingIntent, 5, 4, true, 0, 0, options);
	}	
}
