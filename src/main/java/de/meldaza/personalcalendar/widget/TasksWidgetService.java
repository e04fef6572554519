/*
 * Widget service that gives the host a new TasksListProvider for each factory request, passing the
 * application context and the widget's intent with its display extras.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class TasksWidgetService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        return (new TasksListProvider(this.getApplicationContext(), intent));
    }
}
