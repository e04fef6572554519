/*
 * Draws personal-calendar home-screen widgets, either as PNG images rendered from calendar views
 * or, for Agenda and Tasks on API 11 and later, as scrolling lists fed by a RemoteViewsService.
 * The static updateAppWidget reads one widget's settings from the provider preferences, picks a
 * layout, wires its buttons to broadcasts that come back into onReceive, and then either calls
 * createFiles or attaches a list adapter. createFiles works out a pixel size and passes it to one
 * of the get…Bitmap renderers chosen by the stored view name. onReceive turns the navigation, size
 * and refresh broadcasts into preference writes, then redraws through updateAppWidget or onUpdate.
 * Every renderer shares the static calendarService and the mTasksRead flag, which refresh actions
 * reset so the next draw reads data again; updateWeatherData must fill the static forecasts before
 * a batch is drawn.
 */
package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.model.ColorProfile;
import de.meldaza.personalcalendar.utils.ImageViewRounded;
import de.meldaza.personalcalendar.utils.JSONWeatherParser;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendar.view.AgendaView;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendar.view.CombiView;
import de.meldaza.personalcalendar.view.DateView;
import de.meldaza.personalcalendar.view.DayView;
import de.meldaza.personalcalendar.view.MonthView;
import de.meldaza.personalcalendar.view.TasksView;
import de.meldaza.personalcalendar.view.WeekCaptionView;
import de.meldaza.personalcalendar.view.WeekGridView;
import de.meldaza.personalcalendar.view.WeekView;
import de.meldaza.personalcalendar.view.YearColumnTitleView;
import de.meldaza.personalcalendar.view.YearColumnView;
import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * App widget provider that draws calendar views into PNG bitmaps, or into list-backed RemoteViews
 * for Agenda and Tasks on SDK 11 and later. It also handles its own navigation, size-adjustment
 * and refresh broadcasts. Per-widget settings live in the
 * "de.meldaza.personalcalendar.AppWidgetProvider" preferences under keys ending in "_" plus the
 * widget id.
 */
public class PersonalCalendarWidget extends AppWidgetProvider {
	public static Class<?> pcClass;
	
	protected boolean mModified = false;
	/**
	 * Built lazily by whichever renderer runs first and then shared by every renderer and every
	 * widget instance. onReceive sets it back to null on data or clock changes so that the next
	 * draw builds it again.
	 */
	protected static CalendarService calendarService=null; 
	/**
	 * Makes readTasksSynchron run at most once per shared CalendarService. It is cleared whenever
	 * a new service is created and whenever onReceive forces a reload.
	 */
	protected static boolean mTasksRead= false;
	/**
	 * Filled by updateWeatherData before each batch update. The month, week-grid and day renderers
	 * take it as their forecast. It is null while weather display is off or no fresh data exists.
	 */
	static protected WeatherForecast mDailyWeatherForecast;
	static protected WeatherForecast mWeatherForecast;
	private static final String TAG = PersonalCalendarWidget.class.getSimpleName();
	protected int numColumns;
	protected int numRows;
	
	/**
	 * Background for design 1: black with alpha 160 of 255, so about 63% opaque.
	 */
	private static final int HOLO1_BGCOLOR=Color.argb(160, 0,0,0);
	
  /**
   * These three lifecycle overrides only delegate to AppWidgetProvider.
   */
  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
      super.onDeleted(context, appWidgetIds);
  }

  @Override
  public void onDisabled(Context context) {
      super.onDisabled(context);
  }

  @Override
  public void onEnabled(Context context) {
      super.onEnabled(context);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
  	// The base class handles the standard widget actions first, such as update, options changed
  	// and deleted. The custom actions below are handled in addition to that.
  	super.onReceive(context, intent);
  	// Instances of the WidgetOverview subclass skip all custom handling and get only the
  	// base-class dispatch.
  	if (!(PersonalCalendarWidget.this instanceof WidgetOverview)) {
  			Log.d(TAG,"onReceive() entered");
  		
  			// True only for the EVENT_MODIFIED action. Other actions set it back to false.
  			mModified = intent.getAction().equals("de.meldaza.personalcalendar.EVENT_MODIFIED");

    	    if(intent != null) {
    	    	Log.d(TAG,"PCW received " + intent.getAction());

    	    	// if receiving a provider changed event but PersonalCalendarMain is the active window, do nothing
    	    	if (intent.getAction().equals(android.content.Intent.ACTION_PROVIDER_CHANGED)	&& PersonalCalendarMain.mActive)
    	    			 return;
    	    		
    	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	        // Set only by SIZE_MODIFIED5. It chooses a full onUpdate of all widgets instead of
    	        // a quick redraw of the clicked one.
    	        boolean adjustmentFinished = false;
    	    	
    	    	// Size-adjustment buttons and the settings button. Each of these broadcasts
    	    	// carries its target widget id in the "appWidgetId" extra. The branch returns when
    	    	// it is done, so none of the refresh handling below runs for these actions.
    	    	if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4") ||
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1A") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2A") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3A") || 
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4A") ||
    	    			intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED5") ||
    	    			intent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS") ) {
    	    		// Falls back to INVALID_APPWIDGET_ID when the extra is missing. That value
    	    		// matches no installed id, so the loop then does nothing.
    	    		int clickedAppWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    	    		if (appWidgetManager != null) {
    	    			// Ids are looked up for the runtime class, so a subclass provider only
    	    			// sees and changes its own widgets.
    	    			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,getClass()));
    	    			if (appWidgetIds != null && appWidgetIds.length > 0) {
    	    				final int N = appWidgetIds.length; 
    	    				for (int i=0; i<N;i++) {
    	    					int appWidgetId = appWidgetIds[i];
    	    					if (appWidgetId == clickedAppWidgetId) {
    	    		    			SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);
    	    		    			Editor editor = prefs.edit();
   	    				    		// dx and dy are pixel offsets added to the computed widget
   	    				    		// size, and each tap moves one of them by 10 or 100. For
   	    				    		// example, dx 0 becomes 100 after SIZE_MODIFIED1A and then 90
   	    				    		// after SIZE_MODIFIED2. No bounds are applied.
   	    				    		int dx = prefs.getInt("dx_" + appWidgetId, 0);
    	    				    		int dy = prefs.getInt("dy_" + appWidgetId, 0);
    	    					    	int nNumRows = prefs.getInt("numRows_" + appWidgetId, 0);
    	        					    int nNumColumns = prefs.getInt("numColumns_" + appWidgetId, 0);
    	    				    		// Actions 1 and 2 change dx, actions 3 and 4 change dy,
    	    				    		// and the A variants use the large step of 100.
    	    				    		if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1"))
    	    				    			dx += 10;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2"))
    	    				    			dx -= 10;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3"))
    	    				    			dy += 10;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4"))
    	    				    			dy -= 10;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED1A"))
    	    				    			dx += 100;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED2A"))
    	    				    			dx -= 100;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED3A"))
    	    				    			dy += 100;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED4A"))
    	    				    			dy -= 100;
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.SIZE_MODIFIED5")) {
    	    				    			// Leaves adjustment mode, so the next render uses the
    	    				    			// normal layout instead of widget_test. The grid size
    	    				    			// is then stored as a key such as "4x3" (columns by
    	    				    			// rows) with the offsets as its value, for example
    	    				    			// "20x-10".
    	    				    			editor.putBoolean("sizeAdjustment_" + appWidgetId,false);
    	    				    			adjustmentFinished = true;
	    			    				    // remember widget size
	    			    				    editor.putString(nNumColumns + "x" + nNumRows, dx + "x" + dy);
    	    				    		}
    	    				    		else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_SETTINGS")) {
											// Reopens the configuration activity for this widget
											// with "reconfig" set to true. FLAG_ACTIVITY_NEW_TASK
											// is needed because a broadcast receiver context has
											// no task of its own.
											Intent launchIntent = new Intent(context,PCWidgetConfigActivity.class);
											launchIntent.setAction(Intent.ACTION_MAIN);
											launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											Bundle extras = new Bundle();
							    			extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
							    			extras.putBoolean("reconfig", true);
											launchIntent.replaceExtras(extras);
											context.startActivity(launchIntent);
											// Leaves the loop before the preferences are written,
											// so dx and dy stay as they were and no redraw happens
											// on this path.
											break;	// quit loop
    	    				    		}
	    			    				    
	    			    				// Written for every size action, including SIZE_MODIFIED5,
	    			    				// where the values are written back unchanged.
	    			    				editor.putInt("dx_" + appWidgetId, dx);
	    			    				editor.putInt("dy_" + appWidgetId, dy);
		    			    			// commit() writes synchronously, so updateAppWidget sees
		    			    			// the new values when it reads dx_ and dy_ back from the
		    			    			// preferences right after.
		    			    			editor.commit();
		    			  		  		
							    		if (!adjustmentFinished) {
				    			  		  	// Redraws only the clicked widget with the new
				    			  		  	// offsets. modified=true makes createFiles delete the
				    			  		  	// cached PNGs, and the null pending intent leaves the
				    			  		  	// image without a launch handler on this redraw.
				    			  		  	updateAppWidget(context,appWidgetManager, appWidgetId, null, nNumRows, nNumColumns, true, dx, dy, null);
							    		}
							    		else
							    			onUpdate(context,appWidgetManager,appWidgetIds);
		    			  		  	} 
    	    					
    	    				}
    	    			}
    	    		}
        	        Log.d(TAG,"onReceive() finished");
		  			return;
    	    	}

    	    	
				// Data or clock changes rebuild every widget of this class from fresh calendar
				// data. Each widget's navigation shift is reset to 0, so every widget shows the
				// current period again.
				if ( intent.getAction().equals("de.meldaza.personalcalendar.EVENT_MODIFIED")
						|| intent.getAction().equals("de.meldaza.personalcalendar.CONFIGURATION_CHANGED") 
						|| intent.getAction().equals(android.content.Intent.ACTION_PROVIDER_CHANGED)
		    			|| intent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED")
		    			|| intent.getAction().equals(android.content.Intent.ACTION_TIME_CHANGED)
		    			|| intent.getAction().equals(android.content.Intent.ACTION_TIMEZONE_CHANGED)
		    			|| intent.getAction().equals(android.content.Intent.ACTION_LOCALE_CHANGED)
		    			|| intent.getAction().equals(android.content.Intent.ACTION_DATE_CHANGED)   
						) {
					// get all widget IDs for the proper widget class
    	        	if (appWidgetManager != null ) {
						// Only the time-related actions move CalendarView's idea of today. Pure
						// data changes leave it alone.
						if (intent.getAction().equals("de.meldaza.personalcalendar.MIDNIGHT_PASSED")
								|| intent.getAction().equals(android.content.Intent.ACTION_TIME_CHANGED)
				    			|| intent.getAction().equals(android.content.Intent.ACTION_TIMEZONE_CHANGED)
				    			|| intent.getAction().equals(android.content.Intent.ACTION_LOCALE_CHANGED)
				    			|| intent.getAction().equals(android.content.Intent.ACTION_DATE_CHANGED)   
								)
							CalendarView.setToday();

    	        			// Nothing is reset when no widget of this class exists.
    	        			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
							if (appWidgetIds != null && appWidgetIds.length > 0) {
		  			    		calendarService=null;	// force reading of data again!
		  			    		mTasksRead = false;		// force reading of tasks again!
		    	    			SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);
		    	    			Editor editor = prefs.edit();
		    	    			for (int i=0;i<appWidgetIds.length;i++)
		    	    				editor.putInt("shift_" + appWidgetIds[i], 0);	// let all shift offsets be reset to 'today'
		    			  		editor.commit();
		    			  		
		    			  		// This runs only after commit, so the redraw already reads shift 0
		    			  		// for every id.
		    			  		onUpdate(context, appWidgetManager, appWidgetIds);
							}
    	        	}
				}
    	    	else
    	    	if ( intent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT") 
    	    			|| intent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT")
    	    			|| intent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY") ) {
					// The NAV broadcasts change a per-widget shift counter: left subtracts 1,
					// right adds 1 and today sets it to 0. The size of one step depends on the
					// view: a month, or nNumWeeks weeks in MonthView, one week in WeekCellsView
					// and WeekView, and one day in DayView and CombiView.
					int appWidgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
					if (appWidgetManager != null) {
						int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,getClass()));
						if (appWidgetIds != null && appWidgetIds.length > 0) {
							for (int appwidgetidArrayIndex : appWidgetIds) {
	    						// Intent is sent to all widget ids, but only process for this widget
								if (appwidgetidArrayIndex==appWidgetId) {
									// update shift offset
				    		  		SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);
				    		  		// Example: a stored shift of 2 becomes 1 after NAV_LEFT.
				    		  		// NAV_TODAY gives 0 whatever the stored value was.
				    		  		int shift = prefs.getInt("shift_" + appWidgetId, 0);
				    		  		if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_LEFT"))
				    		  			shift--;
				    		  		else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_RIGHT"))
				    		  			shift++;
				    		  		else if (intent.getAction().equals("de.meldaza.personalcalendar.NAV_TODAY"))
				    		  			shift = 0;
				    		  		Editor editor = prefs.edit();
				    		  		editor.putInt("shift_" + appWidgetId,  shift);
				    		  		editor.commit();
				    		  	
				    		  		// Pushes a bare widget_nav with the progress bar showing, as
				    		  		// quick feedback before the slow redraw. The final render sets
				    		  		// the bar back to GONE.
				    		  		RemoteViews widgetViews = new RemoteViews(context.getPackageName(),R.layout.widget_nav);
				    		  		widgetViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
									appWidgetManager.updateAppWidget(appWidgetId,widgetViews);
				    		  		
				    		  		// refresh widget
				    		  		onUpdate(context,appWidgetManager,new int[] { appWidgetId });
								}
							}
						}
					}
    	    		
    	    	}
    	    		  		            	        
    	    }
 	  		Log.d(TAG,"onReceive() finished");
	    }
  }
  
  /**
   * Instance entry point for a batch of ids. It first loads the saved weather into the static
   * forecast fields. Then, for each id, it builds a launcher intent to thisWidget carrying the
   * stored view name and renders that widget with zero offsets. appWidgetIds must not be null; an
   * empty array does nothing.
   */
  @SuppressLint("NewApi")
  protected void updateAppWidget(Context context, ComponentName thisWidget, AppWidgetManager appWidgetManager, int[] appWidgetIds, int nNumRows, int nNumColumns, boolean modified) {
	  updateWeatherData(context);	// read saved weather data

	  
	  final int N = appWidgetIds.length;

	  // Perform this loop procedure for each App Widget that belongs to this provider
	  for (int i=0; i<N; i++) {
		    int appWidgetId = appWidgetIds[i];

	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setComponent(thisWidget);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);

	        String strCalendarView = prefs.getString("calendarView_" + appWidgetId, null);
	        intent.putExtra("calendarView",strCalendarView);
	        // The widget id is used as the request code, so each widget gets its own
	        // PendingIntent. Without it, widgets would share one intent, because extras do not
	        // take part in PendingIntent matching.
	        PendingIntent pendingIntent = PendingIntent.getActivity(context,appWidgetId, intent, 0);

			// Widget size options exist only from API 16. Older versions pass null, and their size
			// then comes from grid cells.
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
				updateAppWidget(context,appWidgetManager, appWidgetId, pendingIntent, nNumRows, nNumColumns, modified, 0, 0, appWidgetOptions);
			}
			else
				updateAppWidget(context,appWidgetManager, appWidgetId, pendingIntent, nNumRows, nNumColumns, modified, 0, 0, null);
		}
	}
	/**
	 * Builds and pushes the RemoteViews for one widget from its stored settings. It returns
	 * without any change if the widget has no calendarView_ entry yet. Any exception in the layout
	 * and render part is caught and logged, and the widget then keeps whatever it showed before.
	 */
	@SuppressLint("NewApi")
	protected static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, PendingIntent pendingIntent, int nNumRows, int nNumColumns, boolean modified, int dx, int dy, Bundle options) {         // info on Widget

			
			// Stores the current size in dp. Landscape uses the max width and min height, portrait
			// the min width and max height, and each height is reduced by 50. Example: in portrait
			// with min width 250 and max height 320 it stores 250 by 270.
			if (options != null && Build.VERSION.SDK_INT >= 16) {
				int minWidgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				int maxWidgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
				int minWidgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				int maxWidgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
				
				SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);
				Editor editor = prefs.edit();
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					editor.putInt("width_" + appWidgetId, maxWidgetWidth);
					editor.putInt("height_" + appWidgetId, minWidgetHeight-50);
				}
				else {
					editor.putInt("width_" + appWidgetId, minWidgetWidth);
					editor.putInt("height_" + appWidgetId, maxWidgetHeight-50);
				}
				editor.commit();
			}				

			// Set only below API 16 when the caller passes offsets, which happens during size
			// adjustment. The renderers then skip setting the date and reading tasks.
			boolean viewOnly = false;
			SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);
			String strCalendarView = prefs.getString("calendarView_" + appWidgetId, null);
			// Without a stored view name, nothing is drawn.
			if (strCalendarView == null)
				return;
			int design 	= prefs.getInt("design_" + appWidgetId, 0);
			boolean bLighten 	= prefs.getBoolean("lightenTextColor_" + appWidgetId, true);
			boolean bSingleLine 	= prefs.getBoolean("singleLine_" + appWidgetId, false);
			boolean bShowMonthInTitlebar 	= prefs.getBoolean("showMonthInTitlebar_" + appWidgetId, false);
			boolean hideBetweenEvents 	= prefs.getBoolean("hideBetweenEvents_" + appWidgetId, false);

			boolean bShowWeeks 		= prefs.getBoolean("showWeeks_" + appWidgetId, false);
			int   nNumWeeks 		= prefs.getInt("numWeeks_" + appWidgetId, 4);
			String strBeginningDay = prefs.getString("beginningDay_" + appWidgetId, "today");
			boolean mShowMinicalendar = prefs.getBoolean("showMinicalendar_" + appWidgetId, true);
			boolean mHideWeekend 	= prefs.getBoolean("hideWeekend_" + appWidgetId, false);
			boolean mExpandCells 	= prefs.getBoolean("expandCells_" + appWidgetId, true);
			int mFromTime 	= prefs.getInt("fromTime_" + appWidgetId, 0);
			int mToTime 	= prefs.getInt("toTime_" + appWidgetId, 24);
			int viewRatio = prefs.getInt("viewRatio_" + appWidgetId, 57);
			
			int fontsize = prefs.getInt("fontsize_" + appWidgetId, 11);
			int transparency = prefs.getInt("transparency_" + appWidgetId, 19);
			// Turns a transparency percentage into an ImageView alpha from 0 to 255. The default
			// 19 gives (81*255)/100 = 206; 0 gives 255, fully opaque, and 100 gives 0.
			transparency = (100-transparency) * 255/100;

			int olddx = prefs.getInt("dx_" + appWidgetId, 0);
			int olddy = prefs.getInt("dy_" + appWidgetId, 0);

			// True while the user is in size-adjustment mode. SIZE_MODIFIED5 clears it.
			boolean adjustment = prefs.getBoolean("sizeAdjustment_" + appWidgetId,false);
			
			// Navigation offset in view-dependent steps; 0 means the current period.
			int shift = prefs.getInt("shift_" + appWidgetId, 0);
			
			int color = prefs.getInt("color_" + appWidgetId, Color.parseColor("#ff04b5ff"));
			
			// Picks where the size comes from. Below API 16, dx and dy are the offsets the caller
			// passed in. From API 16 they are replaced by the stored width_ and height_ values in
			// dp.
			if (android.os.Build.VERSION.SDK_INT <  16) {
				if (dx != 0 || dy != 0)
					viewOnly = true;
			} else {
				dx = prefs.getInt("width_" + appWidgetId, 0);	// use old width/height
				dy = prefs.getInt("height_" + appWidgetId, 0);	// use old width/height
			}
			// A zero on either axis falls back to the saved offset. Example below API 16: dx 0
			// with a saved dx_ of 30 gives 30.
			if (dx == 0)
				dx = olddx;
			if (dy == 0)
				dy = olddy;
			
			boolean listWidget=false;
			try {
				// Layout priority: widget_test during adjustment, then agenda_widget as a list for
				// Agenda or Tasks on API 11 and later, then widget_nav for the views that have a
				// navigation bar, and otherwise the plain widget layout. Agenda and Tasks reach
				// widget_nav only below API 11.
				int layout=R.layout.widget;
				if (adjustment)
					layout=R.layout.widget_test;
				else
				if (strCalendarView.equals("AgendaView") && Build.VERSION.SDK_INT >= 11) {
					layout=R.layout.agenda_widget;
					listWidget=true;
				} else 
				if (strCalendarView.equals("TasksView") && Build.VERSION.SDK_INT >= 11) {
					layout=R.layout.agenda_widget;
					listWidget=true;
				} else 				
				if (strCalendarView.equals("MonthView") || strCalendarView.equals("WeekCellsView") || strCalendarView.equals("WeekView") || 
						strCalendarView.equals("DayView") || strCalendarView.equals("YearColumnView") || strCalendarView.equals("CombiView") 
						|| strCalendarView.equals("AgendaView") || strCalendarView.equals("TasksView"))	// on these views the navigation bar is shown
					layout=R.layout.widget_nav;
	
		        RemoteViews views = new RemoteViews(context.getPackageName(),layout);
	
		  		  // Adjustment mode gives each of the nine buttons its own SIZE_MODIFIED broadcast
		  		  // carrying the widget id. They all share the request code appWidgetId, but their
		  		  // different actions keep the PendingIntents apart.
		  		  if (adjustment) {
		  			  Intent buttonIntent = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED1");
		  			  buttonIntent.putExtra("appWidgetId",appWidgetId);
		  			  // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this action and
		  			  // request code and creates a new one. The FLAG_UPDATE_CURRENT calls below
		  			  // keep the existing one and only replace its extras.
		  			  PendingIntent pi = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		  			  views.setOnClickPendingIntent(R.id.btnTaller, pi);
		  			  Intent buttonIntent1a = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED1A");
		  			  buttonIntent1a.putExtra("appWidgetId",appWidgetId);
		  			  PendingIntent pi1a = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent1a,PendingIntent.FLAG_CANCEL_CURRENT);
		  			  views.setOnClickPendingIntent(R.id.btnTaller2, pi1a);
		  			  Intent buttonIntent2 = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED2");
		  			buttonIntent2.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi2 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent2, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); //flag to replace intent
		  			  views.setOnClickPendingIntent(R.id.btnSmaller, pi2);
		  			  Intent buttonIntent2a = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED2A");
		  			buttonIntent2a.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi2a = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent2a, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); //flag to replace intent
		  			  views.setOnClickPendingIntent(R.id.btnSmaller2, pi2a);
		  			  Intent buttonIntent3 = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED3");
		  			buttonIntent3.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi3 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent3, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); 
		  			  views.setOnClickPendingIntent(R.id.btnHigher, pi3);
		  			  Intent buttonIntent3a = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED3A");
		  			buttonIntent3a.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi3a = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent3a, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); 
		  			  views.setOnClickPendingIntent(R.id.btnHigher2, pi3a);
		  			  Intent buttonIntent4 = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED4");
		  			buttonIntent4.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi4 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); 
		  			  views.setOnClickPendingIntent(R.id.btnLower, pi4);
		  			  Intent buttonIntent4a = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED4A");
		  			buttonIntent4a.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi4a = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4a, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); 
		  			  views.setOnClickPendingIntent(R.id.btnLower2, pi4a);
		  			  Intent buttonIntent5 = new Intent("de.meldaza.personalcalendar.SIZE_MODIFIED5");
		  			buttonIntent5.putExtra("appWidgetId",appWidgetId);
		  		  PendingIntent pi5 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent5, 
	  					  PendingIntent.FLAG_UPDATE_CURRENT); 
		  			  views.setOnClickPendingIntent(R.id.btnOk, pi5);
		  		  } else
				   if (listWidget) {
					   // Header shows today's date in the full format of the default locale. The
					   // rows themselves come from the service attached in setAgendaListAdapter.
					   if (strCalendarView.equals("AgendaView")) {
						   if (Build.VERSION.SDK_INT >= 11) {
							  	  DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
								  views.setTextViewText(R.id.tvHeader, df.format(new Date()));
																
					            // setPendingIntentTemplate lets each list row supply a fill-in
					            // intent, which is merged into this template when the row is
					            // clicked.
					            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					  		  	launchIntent.setAction(Intent.ACTION_VIEW);
					  		  	// Only the package "de.meldaza.personalcalendar" targets its
					  		  	// ".PersonalCalendar" activity. Every other package targets
					  		  	// ".PersonalCalendarFree".
					  		  	if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
					  		  		launchIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
					  		  	else
					  		  		launchIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree"));
					  		  	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					  		  	// Request code 0 with an identical intent means every widget
					  		  	// shares one PendingIntent, and each update only refreshes its
					  		  	// extras.
					  		  	final PendingIntent updateEventIntent = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					  		  	views.setPendingIntentTemplate(R.id.lvEvents, updateEventIntent);
						  		  
					  			  // The settings button sends NAV_SETTINGS, which onReceive turns
					  			  // into the configuration activity for this id.
					  			  Intent buttonIntent4 = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
					  			buttonIntent4.putExtra("appWidgetId",appWidgetId);
					  		  PendingIntent pi4 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4, 
				  					  PendingIntent.FLAG_UPDATE_CURRENT); 
					  			  views.setOnClickPendingIntent(R.id.btnSettings, pi4);
						   }
					   } else
					   if (strCalendarView.equals("TasksView") && Build.VERSION.SDK_INT >= 11) {
						   // Tasks list: the header is the localized "tasks" string, and rows come
						   // from the service attached in setTasksListAdapter.
						   views.setTextViewText(R.id.tvHeader, context.getString(R.string.tasks));
						   
					            Intent launchIntent = new Intent(Intent.ACTION_MAIN);
					  		  	launchIntent.setAction(Intent.ACTION_VIEW);
					  		  	if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
					  		  		launchIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
					  		  	else
					  		  		launchIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree"));
					  		  	launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					  		  	final PendingIntent updateEventIntent = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					  		  	views.setPendingIntentTemplate(R.id.lvEvents, updateEventIntent);
						  		  
					  			  Intent buttonIntent4 = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
					  			buttonIntent4.putExtra("appWidgetId",appWidgetId);
					  		  PendingIntent pi4 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4, 
				  					  PendingIntent.FLAG_UPDATE_CURRENT); 
					  			  views.setOnClickPendingIntent(R.id.btnSettings, pi4);						   
					   }
				   }
				  else {
		        	// Image layouts open the caller's launcher intent when the bitmap is tapped.
		        	// That intent is null on the size-adjustment redraw.
		        	views.setOnClickPendingIntent(R.id.widget_test_ivTest, pendingIntent);
		        	if (layout == R.layout.widget_nav) {
		        		// Agenda and Tasks drawn as bitmaps have no paging, so only the settings
		        		// button stays active and left, right and today are hidden.
		        		if (strCalendarView.equals("AgendaView") || strCalendarView.equals("TasksView")) {
				  			  Intent buttonIntent4 = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				  			buttonIntent4.putExtra("appWidgetId",appWidgetId);
				  		  PendingIntent pi4 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4, 
			  					  PendingIntent.FLAG_UPDATE_CURRENT); 
				  			  views.setOnClickPendingIntent(R.id.btnSettings, pi4);
		        			views.setViewVisibility(R.id.btnToday, View.INVISIBLE);
		        			views.setViewVisibility(R.id.btnLeft, View.INVISIBLE);
		        			views.setViewVisibility(R.id.btnRight, View.INVISIBLE);
		        		} else {
		        			// Paged views: left, right and today broadcasts change this widget's
		        			// shift in onReceive.
		        			views.setViewVisibility(R.id.btnToday, View.VISIBLE);
		        			views.setViewVisibility(R.id.btnLeft, View.VISIBLE);
		        			views.setViewVisibility(R.id.btnRight, View.VISIBLE);
		        			
				  			  Intent buttonIntent = new Intent("de.meldaza.personalcalendar.NAV_LEFT");
				  			buttonIntent.putExtra("appWidgetId",appWidgetId);
				  		  PendingIntent pi = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent, 
			  					  PendingIntent.FLAG_CANCEL_CURRENT);
				  			  views.setOnClickPendingIntent(R.id.btnLeft, pi);
				  			  Intent buttonIntent2 = new Intent("de.meldaza.personalcalendar.NAV_RIGHT");
				  			buttonIntent2.putExtra("appWidgetId",appWidgetId);
				  		  PendingIntent pi2 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent2, 
			  					  PendingIntent.FLAG_UPDATE_CURRENT); //flag to replace intent
				  			  views.setOnClickPendingIntent(R.id.btnRight, pi2);
				  			  Intent buttonIntent3 = new Intent("de.meldaza.personalcalendar.NAV_TODAY");
				  			buttonIntent3.putExtra("appWidgetId",appWidgetId);
				  		  PendingIntent pi3 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent3, 
			  					  PendingIntent.FLAG_UPDATE_CURRENT); 
				  			  views.setOnClickPendingIntent(R.id.btnToday, pi3);
				  			  Intent buttonIntent4 = new Intent("de.meldaza.personalcalendar.NAV_SETTINGS");
				  			buttonIntent4.putExtra("appWidgetId",appWidgetId);
				  		  PendingIntent pi4 = PendingIntent.getBroadcast(context,appWidgetId, buttonIntent4, 
			  					  PendingIntent.FLAG_UPDATE_CURRENT); 
				  			  views.setOnClickPendingIntent(R.id.btnSettings, pi4);
					        	// Hides the today button while the view already shows the current
					        	// period.
					        	if (shift == 0)
					        		views.setViewVisibility(R.id.btnToday, View.GONE);
					        	else
					        		views.setViewVisibility(R.id.btnToday, View.VISIBLE);
		    	    		}
		      		  	}
				  }

			      // Bitmap path: render the PNGs, hide the progress bar a navigation click may
			      // have shown, apply the alpha, then push the views.
			      if (!listWidget) {
			    	  createFiles(context, appWidgetManager, strCalendarView, appWidgetId, modified, bShowWeeks, nNumWeeks, bShowMonthInTitlebar,
			    			  mShowMinicalendar, mHideWeekend, strBeginningDay,nNumRows, nNumColumns, dx, dy, viewOnly, shift, 
			    			  viewRatio, fontsize, mExpandCells, mFromTime, mToTime, design, bLighten, hideBetweenEvents, bSingleLine, color, prefs, views);
			        if (layout == R.layout.widget_nav)
			        	views.setViewVisibility(R.id.progressBar, View.GONE);

			        // setAlpha is applied through setInt only on API levels above 7.
			        if (Build.VERSION.SDK_INT > 7)
			        	views.setInt(R.id.widget_test_ivTest, "setAlpha", transparency);
	
			                // Tell the AppWidgetManager to perform an update on the current app widget
			        appWidgetManager.updateAppWidget(appWidgetId, views);
		      }
			  else {
				  // List path: attach the matching RemoteViewsService, then tell the manager to
				  // reload lvEvents so the rows pick up new data.
				  if (strCalendarView.equals("AgendaView"))
					  setAgendaListAdapter(context, views, appWidgetId, design, bLighten, bSingleLine, fontsize, hideBetweenEvents);
				  else
					  setTasksListAdapter(context, views, appWidgetId, design, bLighten, fontsize);

				  appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvEvents);
		          appWidgetManager.updateAppWidget(appWidgetId, views);
			  }
			} catch (Exception ex) {
				// Bitmap, file and layout failures all end up here.
				Log.e(TAG,"PCW Error " + ex);
			}
		}


		/**
		 * Renders the widget's view into two private PNG files, ..._p.png and ..._l.png, and loads
		 * each back into the image view. Both files are drawn at the same pixel size p. The
		 * landscape image is set last, so it is the image the view ends up showing. Below API 16,
		 * a file that already exists is reused; from API 16, both are always drawn again.
		 */
		static protected void createFiles(Context context,
				AppWidgetManager appWidgetManager, String strCalendarView,
				int appWidgetId, boolean modified, boolean bShowWeeks, int nNumWeeks, boolean bShowMonthInTitlebar,
				boolean mShowMinicalendar, boolean mHideWeekend, String strBeginningDay,
				int nNumRows, int nNumColumns, int dx, int dy,
				boolean viewOnly, int shift, int viewRatio, int fontsize,
				boolean mExpandCells, int mFromTime, int mToTime,
				int design, boolean lighten, boolean hideBetweenEvents, boolean bSingleLine, int color,
				SharedPreferences prefs, RemoteViews views) {
			try {

				// File names hold the view name and the widget id, so switching a widget's view
				// type leaves its old files in place under the old name.
				String filename="bm_" + strCalendarView + "_" + appWidgetId + "_p.png";
				// modified deletes both cached files, so they are drawn again even below API 16.
				if (modified) {
					context.deleteFile("bm_" + strCalendarView + "_" + appWidgetId + "_p.png");
					context.deleteFile("bm_" + strCalendarView + "_" + appWidgetId + "_l.png");
				}						
				
				// Created only for its constructor's effect of refreshing the colour profile; the
				// object itself is not kept.
				new ColorProfile(context);	// update color profile
				Point p; 
							  		  		
				// From API 16 with non-zero sizes, the stored dp size is turned into pixels and
				// scaled by (125 - scaling) percent. Example: 250 dp at density 2 is 500 px; the
				// default scaling of 25 keeps 500, and scaling 50 gives 500*75/100 = 375.
				if (Build.VERSION.SDK_INT >= 16 && (dx != 0 && dy != 0)) {
					float density = context.getResources().getDisplayMetrics().density;
					int width = (int) (prefs.getInt("width_" + appWidgetId,dx) * density);
					int height = (int) (prefs.getInt("height_" + appWidgetId, dy) * density);
					int scaling = prefs.getInt("scaling_" + appWidgetId,25);	// scaling in percent
					width = width * (125-scaling) / 100;
					height = height * (125-scaling) / 100;
					p = new Point(width,height);
				}
				else 
					p = getAppWidgetPixelSize(context, appWidgetManager.getAppWidgetInfo(appWidgetId), nNumRows, nNumColumns, dx, dy);

				// Load image for portrait orientation
				File file = context.getFileStreamPath(filename);
		    	Bitmap bitmap;
				// Below API 16 an existing PNG is used as it is; from API 16 it is always drawn
				// again.
				if ( !(file.exists()) || Build.VERSION.SDK_INT >= 16) {
		    			FileOutputStream out = context.openFileOutput(filename,Context.MODE_PRIVATE);

		    			// Picks the renderer by stored view name. Any name not listed here falls
		    			// back to MonthView.
		    			if (strCalendarView.equals("MonthView"))
		    				bitmap = getMonthViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten);
		    			else
		    			if (strCalendarView.equals("CombiView"))
		    				bitmap = getCombiViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, viewRatio, shift, fontsize, design, lighten, mFromTime, mToTime);
		    			else
			    		if (strCalendarView.equals("AgendaView"))
			    			bitmap = getAgendaViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, design, lighten, hideBetweenEvents);
				    	else
				    	if (strCalendarView.equals("TasksView"))
				    		bitmap = getTasksViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, design, lighten);
				    	else
		    			if (strCalendarView.equals("WeekCellsView"))
		    				bitmap = getWeekGridViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten, bSingleLine, color, false);
		    			else
		    			if (strCalendarView.equals("WeekView"))
		    				bitmap = getWeekColumnViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, appWidgetId, fontsize, mFromTime, mToTime, design,shift);
		    			else
						if (strCalendarView.equals("DayView"))
							bitmap = getDayViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay,	p.x, p.y, viewOnly, appWidgetId, shift, fontsize, mFromTime, mToTime, design, lighten, false);
						else
		    			if (strCalendarView.equals("YearColumnView"))
		    				bitmap = getYearColumnViewBitmap(context, p.x, p.y, viewOnly, mExpandCells, fontsize, design,lighten);
		    			else
		    				bitmap = getMonthViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten);
		    			// PNG is lossless, so Bitmap.compress ignores the quality value of 50.
		    			bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
		    			out.close();
			    	file = context.getFileStreamPath(filename);
				}

		    	// A 5x5 placeholder is set first. The next call replaces it with the image decoded
		    	// from the file.
		    	bitmap = Bitmap.createBitmap(5, 5, Config.RGB_565);
		    	views.setImageViewBitmap(R.id.widget_test_ivTest, bitmap);
		    	// Sets the image read back from the file on disk, not the bitmap that was just
		    	// rendered. This way the reused-file case and the freshly drawn case share one
		    	// path.
		    	Bitmap myImg = BitmapFactory.decodeFile(Uri.parse(file.toString()).getPath());
		    	views.setImageViewBitmap(R.id.widget_test_ivTest, myImg);
					  		  		
				// Image for landscape orientation
				filename="bm_" + strCalendarView + "_" + appWidgetId + "_l.png";
				// The landscape pass repeats the same rendering at the same size p into the _l
				// file.
				file = context.getFileStreamPath(filename);
				if (!(file.exists()) || Build.VERSION.SDK_INT >= 16) {
		    			FileOutputStream out = context.openFileOutput(filename,Context.MODE_PRIVATE);
		    			
		    			
		    			if (strCalendarView.equals("MonthView"))
		    				bitmap = getMonthViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten);
		    			else
		    			if (strCalendarView.equals("CombiView"))
		    				bitmap = getCombiViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, viewRatio, shift, fontsize, design, lighten, mFromTime, mToTime);
		    			else
			    		if (strCalendarView.equals("AgendaView"))
			    				bitmap = getAgendaViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, design, lighten, hideBetweenEvents);
				    	else
				    	if (strCalendarView.equals("TasksView"))
			      			bitmap = getTasksViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, design, lighten);
				    	else
		    			if (strCalendarView.equals("WeekCellsView"))
		    				bitmap = getWeekGridViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten, bSingleLine, color, false);
		    			else
		    			if (strCalendarView.equals("WeekView"))
		    				bitmap = getWeekColumnViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, appWidgetId, fontsize, mFromTime, mToTime, design,shift);
		    			else
						if (strCalendarView.equals("DayView"))
							bitmap = getDayViewBitmap(context, bShowWeeks, nNumWeeks, mShowMinicalendar, mHideWeekend, strBeginningDay,	p.x, p.y, viewOnly, appWidgetId, shift, fontsize, mFromTime, mToTime, design, lighten, false);
						else
		    			if (strCalendarView.equals("YearColumnView"))
			    			bitmap = getYearColumnViewBitmap(context, p.x, p.y, viewOnly, mExpandCells, fontsize, design,lighten);
		    			else
		    				bitmap = getMonthViewBitmap(context, bShowWeeks, nNumWeeks, bShowMonthInTitlebar, mShowMinicalendar, mHideWeekend, strBeginningDay, p.x, p.y, viewOnly, shift, fontsize, design, lighten);
		    			bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
		    			out.close();
		    			file = context.getFileStreamPath(filename);
			    }

		    	bitmap = Bitmap.createBitmap(5, 5, Config.RGB_565);
		    	views.setImageViewBitmap(R.id.widget_test_ivTest, bitmap);
		    	
		    	myImg = BitmapFactory.decodeFile(Uri.parse(file.toString()).getPath());
		    	views.setImageViewBitmap(R.id.widget_test_ivTest, myImg);		    	
			} catch (FileNotFoundException ex) {
			} catch (IOException ex) {
			}
	}

       
        /**
         * Called from API 16 when the widget is resized. It builds a launcher intent to the main
         * activity, PersonalCalendar or PersonalCalendarFree depending on the package name, and
         * redraws this one widget. Passing newOptions makes updateAppWidget store the new size
         * first. Rows and columns are 0 because from API 16 the size comes from the stored width
         * and height.
         */
        @Override
        @TargetApi(16)
        public void onAppWidgetOptionsChanged(Context context,
				AppWidgetManager appWidgetManager, int appWidgetId,
				Bundle newOptions) {
        	ComponentName thisWidget = null;
			if (context.getPackageName().equalsIgnoreCase("de.meldaza.personalcalendar"))
				thisWidget = new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar");
			else
	  		  	thisWidget = new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendarFree");
			SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider",0);  	        
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setComponent(thisWidget);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);

	        String strCalendarView = prefs.getString("calendarView_" + appWidgetId, null);
	        intent.putExtra("calendarView",strCalendarView);
	        PendingIntent pendingIntent = PendingIntent.getActivity(context,appWidgetId, intent, 0);
	    	
	    	
	        // modified is false, so cached files are not deleted here. From API 16, createFiles
	        // draws them again anyway.
	        updateAppWidget(context,appWidgetManager, appWidgetId, pendingIntent, 0, 0, false, 0, 0, newOptions);
		}

		/**
		 * calculate available view space in pixels
		 * @param appWidgetInfo
		 * @param nNumRows
		 * @param nNumColumns
		 * @return
		 */
		static protected Point getAppWidgetPixelSize(Context context,
				AppWidgetProviderInfo appWidgetInfo, int nNumRows,
				int nNumColumns, int dx, int dy) {
			// Each cell is given a dp size that depends on orientation: 80 by 100 in portrait and
			// 106 by 74 in landscape. Cells times dp times density, plus 0.5 for rounding, plus
			// the pixel offsets, gives the size. Example: 4 columns, 3 rows, density 2, portrait,
			// dx 20: width 4*80*2+0.5+20 = 660.5, cast to 660; height 600.5, cast to 600.
			final int cx = nNumColumns;
			final int cy = nNumRows;
			float width;
			float height;
			float density = context.getResources().getDisplayMetrics().density;
			int orientation = context.getResources().getConfiguration().orientation;
			if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
				width = 80*cx*density +0.5f + dx;
				height = 100*cy*density + 0.5f + dy;
			}
			else {
				width = 106*cx*density +0.5f + dx;
				height = 74*cy*density + 0.5f + dy;
			}
			return new Point((int)width,(int)height);
		}

		
	    /**
	     * Draws a MonthView for the current or shifted month into an ARGB_4444 bitmap of the given
	     * pixel size. It returns the rounded-corner version from ImageViewRounded with radius
	     * argument 2.
	     */
	    public static Bitmap getMonthViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean bShowMonthInTitlebar, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int shift, int fontsize, int design, boolean lighten) {
	    	Log.d(TAG,"getMonthViewBitmap() entered");
	    	
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	Canvas canvas = new Canvas(bitmap);
	    	
        	if (calendarService==null) { // could already be read by another widget
    			calendarService = new CalendarService();
    			calendarService.clear();
    	    	calendarService.initialize(context);
    	    	mTasksRead = false;
        	}
    	
    	// Widens the shared service's rule window by shift months: a forward shift moves the stop
    	// date later and a backward one moves the start date earlier. The change stays on the
    	// shared service until the service is created again.
    	if (shift>0)
    		calendarService.mRuleStopDate.add(Calendar.MONTH,shift);
    	else
    		calendarService.mRuleStartDate.add(Calendar.MONTH,shift);
    	
        MonthView monthView = new MonthView(context,true);
        monthView.setCalendarService(calendarService);
        if (!viewOnly) {
        	// shift counts months, or blocks of nNumWeeks weeks when week rows are on. Example:
        	// nNumWeeks 4 and shift -1 moves 28 days back.
        	final Calendar cal = Calendar.getInstance();
        	if (bShowWeeks)
        		cal.add(Calendar.WEEK_OF_YEAR,nNumWeeks*shift);
        	else
        		cal.add(Calendar.MONTH,shift);
        	monthView.setDate(cal);
        }
        // Six rows fit a full month; week mode uses the chosen number of weeks.
        monthView.setActualRowCount((!bShowWeeks) ? 6 : nNumWeeks);
	    if (bShowWeeks)  {
	    	// Week start codes: sunday 0, monday 1, today -1, day before -2. Any other string
	    	// leaves the view's default week start.
	    	if (strBeginningDay.equals("sunday"))
	    		monthView.setWeekstart(0);
	    	else
	    	if (strBeginningDay.equals("monday"))
	    		monthView.setWeekstart(1);
	    	else
	    	if (strBeginningDay.equals("today"))
	    		monthView.setWeekstart(-1);
	    	else
	    	if (strBeginningDay.equals("daybefore"))
	    		monthView.setWeekstart(-2);
	    }

        monthView.mHoloWidgetDesign = design;
        // Only design 1 gets the dark background and the lighten setting.
        if (design == 1) {
            monthView.setBackgroundColor(HOLO1_BGCOLOR); 
            monthView.mLighten = lighten;
        }
        
        monthView.mShowMonthInTitleBar = bShowMonthInTitlebar;
        monthView.setFontsize(fontsize);
        monthView.setForecast(mDailyWeatherForecast);
        // Tasks are read once per shared service, and viewOnly renders skip reading them.
        if (!viewOnly && !mTasksRead) {
        	calendarService.readTasksSynchron(context);
        	mTasksRead = true;
        }

    	// measure gets the raw pixel sizes, and layout then sets the bounds explicitly before the
    	// view draws onto the bitmap canvas.
    	monthView.measure(width, height);
    	monthView.layout(0,0,width,height);
    	monthView.draw(canvas);

    	Bitmap roundBitmap =  ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 2, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);

    	Log.d(TAG,"getMonthViewBitmap() finished");
    	return roundBitmap;
	}
	    	
	    /**
	     * Composite view: a date panel in the top-left third, the day schedule in the top-right
	     * two thirds, and a month grid below both. viewRatio is the top share in percent. Example:
	     * height 400 with ratio 57 gives upperHeight 228 and a month area of 172 px.
	     */
	    public static Bitmap getCombiViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean bShowMonthInTitlebar, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int viewRatio, int shift, int fontsize, int design, boolean lighten, int fromTime, int toTime) {
	       	int upperHeight = height*viewRatio/100;
			float density = context.getResources().getDisplayMetrics().density;
			// An empty or reversed hour range falls back to the whole day, 0 to 24.
			if (toTime<=fromTime) {
				fromTime=0;
				toTime=24;
			}
			
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	Bitmap upperBitmap = null;
	    	// A part whose height is 0 is skipped; for example, viewRatio 100 leaves no month
	    	// grid.
	    	if (upperHeight>0)
	    		upperBitmap = Bitmap.createBitmap(width*2/3, upperHeight, Bitmap.Config.ARGB_4444);
	    	Bitmap lowerBitmap = null;
	    	if ((height-upperHeight)>0)
	    		lowerBitmap = Bitmap.createBitmap(width, height-upperHeight, Bitmap.Config.ARGB_4444);
	    	
	    	Canvas upperCanvas;
	    	Canvas lowerCanvas;
	    	Canvas canvas = new Canvas(bitmap);
	    	
	    	if (upperBitmap !=null )
	    		upperCanvas = new Canvas(upperBitmap);
	    	else
	    		upperCanvas = null;
	    	
	    	if (lowerBitmap !=null )
	    		lowerCanvas = new Canvas(lowerBitmap);
	    	else
	    		lowerCanvas = null;

			
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
			
	    	CombiView combiView = new CombiView(context,true);
	    	
			// This Calendar is moved by shift days inside the month branch and then reused by the
			// date panel. So the date panel sees the shift only when the month part is drawn.
			Calendar cal = Calendar.getInstance();
			
			if (lowerCanvas != null) {
				MonthView monthView = combiView.getMonthView();
				monthView.setCalendarService(calendarService);
				if (!viewOnly) {
					cal.add(Calendar.DATE,shift);
					monthView.setDate(cal);
				}
				monthView.setActualRowCount((!bShowWeeks) ? 6 : nNumWeeks);
			    if (bShowWeeks) {
			    	if (strBeginningDay.equals("sunday"))
			    		monthView.setWeekstart(0);
			    	else
			    	if (strBeginningDay.equals("monday"))
			    		monthView.setWeekstart(1);
			    	else
			    	if (strBeginningDay.equals("today"))
			    		monthView.setWeekstart(-1);
			    	else
			    	if (strBeginningDay.equals("daybefore"))
			    		monthView.setWeekstart(-2);
			    }
				monthView.mShowMonthInTitleBar = bShowMonthInTitlebar;
				monthView.setFontsize(fontsize);
				monthView.setForecast(mDailyWeatherForecast);
				if (!viewOnly && !mTasksRead) {
		        	calendarService.readTasksSynchron(context);
		        	mTasksRead = true;
		        }
				
		        monthView.mHoloWidgetDesign = design;
		        if (design == 1) {
		            monthView.setBackgroundColor(HOLO1_BGCOLOR); 
		            monthView.mLighten = lighten;
		        }

		    	// Measured 2 dp shorter than it is laid out, matching the 2 dp gap at which the
		    	// lower bitmap is placed.
		    	monthView.measure(width, (int)(height - upperHeight - 2*density)); // leave room for margin
		    	monthView.layout(0,0,width,height-upperHeight);
		    	monthView.draw(lowerCanvas);				
			}
			
	    	if (upperCanvas != null) {
				DateView dateView = combiView.getDateView();
				dateView.setCalendarService(calendarService);
				// The date panel reads the saved daily forecast again, instead of using the static
				// field.
				dateView.setForecast(getSavedDailyForecast(context));
				if (!viewOnly)
					dateView.setDate(cal);

		        dateView.mHoloWidgetDesign = design;
		        if (design == 1) {
		            dateView.setBackgroundColor(HOLO1_BGCOLOR); 
		            dateView.mLighten = lighten;
		        }
		        else
		        if (design == 2) {
		            dateView.setBackgroundColor(Color.TRANSPARENT); 
		        }

		    	// The date panel draws straight onto the main canvas at the origin and fills the
		    	// left third.
		    	dateView.measure(width/3, upperHeight);
		    	dateView.layout(0,0,width/3, upperHeight);
		    	dateView.draw(canvas);

	    		DayView dayView = combiView.getDayView();
	    		dayView.setCalendarService(calendarService);
	    		dayView.mFontSizeDay = fontsize;
	    		dayView.mFromTime = fromTime;
	    		dayView.mToTime = toTime;
	    		dayView.mWidgetViewMode = 6;
	    		// After the widget date is set up, the day view is moved by shift days unless this
	    		// is a viewOnly render.
	    		dayView.initializeWidgetDate();
	    		if (!viewOnly)
	    			dayView.getDate().add(Calendar.DATE, shift);

	    		dayView.mHoloWidgetDesign = design;
	    		if (design == 1) {
	    			dayView.setBackgroundColor(HOLO1_BGCOLOR); 
		            dayView.mLighten = lighten;
	    		}
	    		else
	    		if (design == 2) {
	    			dayView.setBackgroundColor(0); 
		            dayView.mLighten = lighten;
	    		}

		    	// Measured 2 dp narrower than its layout width, matching the gap before the upper
		    	// bitmap.
		    	dayView.measure((int)(width*2/3-2*density), upperHeight); // leave room for margin
		    	dayView.layout(0,0,width*2/3, upperHeight);
		    	dayView.draw(upperCanvas);
			}
	    	
	    	// The upper part is placed right of the date panel with a 2 dp gap, and the lower part
	    	// starts 2 dp below the upper area. Example at density 2 and width 600: the upper
	    	// bitmap starts at x = 204.
	    	if (upperBitmap != null)
	    		canvas.drawBitmap(upperBitmap, width/3+2*density, 0, null);
	    	
	    	if (lowerBitmap != null)
	    		canvas.drawBitmap(lowerBitmap, 0, upperHeight+2*density, null);
	    	
	    	// Unlike the other renderers, this one returns the bitmap without a rounded-corner
	    	// pass.
	    	return bitmap;
	    }
	    
	    /**
	     * Renders the agenda as an image. It runs only when Agenda is not shown as a list, which
	     * means below API 11 or during size adjustment.
	     */
	    public static Bitmap getAgendaViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int design, boolean lighten, boolean hideBetweenEvents) {
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	
	    	// The light design 0 starts from an almost white background; the other designs start
	    	// transparent.
	    	if (design == 0) 
	    		bitmap.eraseColor(Color.rgb(250, 250, 250)); // for light theme we have light background
	    	
	    	Canvas canvas = new Canvas(bitmap);

			// Read window: from day 1 of the current month minus 14 days to two months after that
			// start.
			Calendar cal = Calendar.getInstance();	       	
	    	cal.set(Calendar.DATE, 1);
	    	cal.add(Calendar.WEEK_OF_MONTH,-2);
	    	long start = cal.getTimeInMillis();
	    	cal.add(Calendar.MONTH, 2);
	    	long end = cal.getTimeInMillis();
	    	
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
	    	// The rule window months are set one before and one after the month of the end point.
	    	// The default lenient Calendar rolls a month value of -1 or 12 over into the year next
	    	// to it.
	    	calendarService.mRuleStartDate.set(Calendar.MONTH,cal.get(Calendar.MONTH)-1);
	    	calendarService.mRuleStopDate.set(Calendar.MONTH,cal.get(Calendar.MONTH)+1);
	    	calendarService.readCalendar(start, end);
	    	
	        AgendaView agendaView = new AgendaView(context,true);
	        agendaView.setCalendarService(calendarService);
        	// Today is set on the AgendaView class, not on this instance.
        	AgendaView.setToday();
	        agendaView.mHideBetweenEvents = hideBetweenEvents;
	        if (!viewOnly && !mTasksRead) {
	        	calendarService.readTasksSynchron(context);
	        	mTasksRead = true;
	        }
	        
	        agendaView.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	agendaView.setBackgroundColor(HOLO1_BGCOLOR); 
	            agendaView.mLighten = lighten;
	        }
	    	agendaView.measure(width, height);
	    	agendaView.layout(0,0,width,height);
	    	agendaView.draw(canvas);

	    	// Radius argument 3, versus 2 for the month and week-grid renderers.
	    	Bitmap roundBitmap =  ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	    	return roundBitmap;
		}

	    /**
	     * Points the list view at AgendaWidgetService and passes the display settings to it as
	     * extras. It also styles the header for the transparent designs.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static RemoteViews setAgendaListAdapter(Context context, RemoteViews remoteViews, int appWidgetId, int design, boolean lighten, boolean singleLine, int fontsize, boolean hideBetweenEvents) {
			Log.d(TAG,"setAgendaListAdapter() entered");
	    	
	      Intent svcIntent=new Intent(context, AgendaWidgetService.class);
	      svcIntent.putExtra("appWidgetId", appWidgetId);
	      svcIntent.putExtra("design", design);
	      svcIntent.putExtra("lighten", lighten);
	      svcIntent.putExtra("singleline", singleLine);
	      svcIntent.putExtra("fontsize", fontsize);
	      svcIntent.putExtra("hideBetweenEvents", hideBetweenEvents);

	      // Uses the intent's own URI form as its data. Intent comparison ignores extras, so
	      // without this, intents for different widget ids or settings would match and could share
	      // one list factory.
	      svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));

	      remoteViews.setRemoteAdapter(appWidgetId,
	                                    R.id.lvEvents,
	                                    svcIntent);

	      // Designs 2 and above make the header background transparent, and design 3 also uses
	      // black header text.
	      if (design > 1) {
	    	  remoteViews.setInt(R.id.tvHeader, "setBackgroundColor",Color.TRANSPARENT);
	    	  if (design==3)
	    		  remoteViews.setInt(R.id.tvHeader, "setTextColor",Color.BLACK);
	      }
	      
	      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	      // The caller notifies the same list again after this returns.
	      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvEvents);
	      
	    	
	    	Log.d(TAG,"setAgendaListAdapter() finished");
			return remoteViews;
		}
		
	    /**
	     * Tasks counterpart of setAgendaListAdapter. It passes no singleline or hideBetweenEvents
	     * extras and applies no header styling.
	     */
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static RemoteViews setTasksListAdapter(Context context, RemoteViews remoteViews, int appWidgetId, int design, boolean lighten, int fontsize) {
			Log.d(TAG,"setTasksListAdapter() entered");
	    	
	      Intent svcIntent=new Intent(context, TasksWidgetService.class);
	      svcIntent.putExtra("appWidgetId", appWidgetId);
	      svcIntent.putExtra("design", design);
	      svcIntent.putExtra("lighten", lighten);
	      svcIntent.putExtra("fontsize", fontsize);
	      
	      // Same URI trick as in the agenda adapter, so that each widget's service intent stays
	      // distinct.
	      svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
	      
	      remoteViews.setRemoteAdapter(appWidgetId,
	                                    R.id.lvEvents,
	                                    svcIntent);

	      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvEvents);
	      
	    	
	    	Log.d(TAG,"setTasksListAdapter() finished");
			return remoteViews;
		}
		
	    /**
	     * Renders the task list as an image, only when Tasks is not shown as a list. It reads
	     * calendar data from 14 days before day 1 of the month.
	     */
	    public static Bitmap getTasksViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int design, boolean lighten) {
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	
	    	if (design == 0) 
	    		bitmap.eraseColor(Color.rgb(250, 250, 250)); // for light theme we have light background
	    	
	    	Canvas canvas = new Canvas(bitmap);

			Calendar cal = Calendar.getInstance();	       	
	    	cal.set(Calendar.DATE, 1);
	    	cal.add(Calendar.WEEK_OF_MONTH,-2);
	    	long start = cal.getTimeInMillis();
	    	// In viewOnly mode end equals start, so the calendar read covers an empty window.
	    	if (!viewOnly)
	    		cal.add(Calendar.MONTH, 2);
	    	long end = cal.getTimeInMillis();
	    	
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
	    	// The stop month equals the month of the end point, one month earlier than in the
	    	// agenda renderer.
	    	calendarService.mRuleStartDate.set(Calendar.MONTH,cal.get(Calendar.MONTH)-1);
	    	calendarService.mRuleStopDate.set(Calendar.MONTH,cal.get(Calendar.MONTH));
	    	calendarService.readCalendar(start, end);
	    	
	        TasksView tasksView = new TasksView(context,true);
	        tasksView.setCalendarService(calendarService);
	        if (!viewOnly && !mTasksRead) {
	        	calendarService.readTasksSynchron(context);
	        	mTasksRead = true;
	        }

	        tasksView.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	tasksView.setBackgroundColor(HOLO1_BGCOLOR); 
	            tasksView.mLighten = lighten;
	        }
	    	tasksView.measure(width, height);
	    	tasksView.layout(0,0,width,height);
	    	tasksView.draw(canvas);

	    	return ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
		}

	    /**
	     * Draws the week grid with optional mini month, single-line events and an accent colour.
	     * createFiles always passes false for newWidgetStyle.
	     */
	    public static Bitmap getWeekGridViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int shift, int fontsize, int design, boolean lighten, boolean singleLine, int color, boolean newWidgetStyle) {
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	
	    	Canvas canvas = new Canvas(bitmap);

	    			
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
			
			WeekGridView weekGridView = new WeekGridView(context,true);
	        weekGridView.setCalendarService(calendarService);
	        // Same week-start codes as the month renderer; any other string keeps the default.
	        if (strBeginningDay.equals("sunday"))
	        	weekGridView.setWeekstart(0);
	        else
	        if (strBeginningDay.equals("monday"))
	        	weekGridView.setWeekstart(1);
	        else
		    	if (strBeginningDay.equals("today"))
		    		weekGridView.setWeekstart(-1);
		    	else
		    	if (strBeginningDay.equals("daybefore"))
		    		weekGridView.setWeekstart(-2);
	        
	        // shift counts whole weeks from now. Tasks are read only for non-viewOnly renders.
	        if (!viewOnly) {
	        	Calendar cal = Calendar.getInstance();
	        	cal.add(Calendar.WEEK_OF_YEAR,shift);
	        	weekGridView.setDate(cal);
		        if (!mTasksRead) {
		        	calendarService.readTasksSynchron(context);
		        	mTasksRead = true;
		        }
	        }
	        weekGridView.setForecast(mDailyWeatherForecast);
	        weekGridView.fontSizeWidget = fontsize;
	        weekGridView.mShowMiniMonth = showMinicalendar;
	        weekGridView.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	weekGridView.setBackgroundColor(HOLO1_BGCOLOR); 
	            weekGridView.mLighten = lighten;
	        }
	        weekGridView.mNewWidgetStlye = newWidgetStyle;
	        weekGridView.mSingleLine = singleLine;
	        weekGridView.mWidgetColor = color;
	    	weekGridView.measure(width, height);
	    	weekGridView.layout(0,0,width,height);
	    	weekGridView.draw(canvas);
	    	
	    	Bitmap roundBitmap =  ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 2, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
	    	return roundBitmap;
		}
		
		/**
		 * Draws a caption strip 50 dp tall with weekday headers, and under it the hour grid in the
		 * remaining height. Example at density 2: h is 100 px, so a 600 px bitmap gets a 500 px
		 * grid. A height of h or less makes createBitmap throw, and updateAppWidget's catch logs
		 * that.
		 */
		public static Bitmap getWeekColumnViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int appWidgetId, int fontsize, int fromTime, int toTime, int design, int shift) {
	        
			int h = (int) (50*context.getResources().getDisplayMetrics().density);	// constant height
			if (toTime<=fromTime) {
				fromTime=0;
				toTime=24;
			}
			
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	Bitmap contentBitmap = Bitmap.createBitmap(width, height-h, Bitmap.Config.ARGB_4444);

	    	Canvas canvas = new Canvas(bitmap);
	    	Canvas contentCanvas = new Canvas(contentBitmap);
	    			
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
			
	        WeekView weekView = new WeekView(context,true, calendarService);
	        DayView dayView = weekView.getDayView();
	        dayView.setCalendarService(calendarService);
		        if (strBeginningDay.equals("sunday"))
		        	dayView.setWeekstart(0);
		        else
		        if (strBeginningDay.equals("monday"))
		        	dayView.setWeekstart(1);
		        else
			    	if (strBeginningDay.equals("today"))
			    		dayView.setWeekstart(-1);
			    	else
			    	if (strBeginningDay.equals("daybefore"))
			    		dayView.setWeekstart(-2);
	        // The date starts at now and is moved by shift weeks further down.
	        if (!viewOnly)
	        	dayView.setDate(Calendar.getInstance());
		    if (!viewOnly && !mTasksRead) {
	        	calendarService.readTasksSynchron(context);
	        	mTasksRead = true;
	        }
        	dayView.mWidgetViewMode = 4;
        	// mHideWeekend is static on DayView and on WeekCaptionView, so setting it applies to
        	// every instance of those classes, not only this widget.
        	DayView.mHideWeekend=hideWeekend;
        	dayView.mFromTime = fromTime;
        	dayView.mToTime = toTime;
        	dayView.mFontSizeWeek = fontsize;
	        dayView.mHoloWidgetDesign = design;
	        if (design == 1)
	        	dayView.setBackgroundColor(HOLO1_BGCOLOR); 
	        else
		    if (design == 2) {
                dayView.setBackgroundColor(Color.TRANSPARENT); 
		    }

	        // Adds whole weeks to the date set to now above.
	        if (!viewOnly)
	        	dayView.getDate().add(Calendar.WEEK_OF_YEAR, shift);

	    	dayView.measure(width, height-h);
	    	dayView.layout(0,0,width,height-h);
	    	dayView.draw(contentCanvas);
	    	
			WeekCaptionView wcv = weekView.getWeekCaptionView();
			wcv.setCalendarService(calendarService);
			wcv.mWidgetViewMode = 4;
			WeekCaptionView.mHideWeekend = hideWeekend;
	        wcv.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	wcv.setBackgroundColor(HOLO1_BGCOLOR); 
	        }
	        else
		    if (design == 2) {
		        wcv.setBackgroundColor(Color.TRANSPARENT); 
		    }
	        wcv.measure(width,h);
	        wcv.layout(0,0,width,h);
	        wcv.draw(canvas);

	        // The grid is drawn below the caption strip at y = h.
	        canvas.drawBitmap(contentBitmap, 0, h, null);
	        
	        return ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
		}

		
		/**
		 * Same three-part layout as the combi renderer, with a one-row month strip at the bottom
		 * and no gaps between the parts.
		 */
		public static Bitmap getDayViewBitmap(Context context, boolean bShowWeeks, int nNumWeeks, boolean showMinicalendar, boolean hideWeekend, String strBeginningDay, int width, int height, boolean viewOnly, int appWidgetId, int shift, int fontsize, int fromTime, int toTime, int design, boolean lighten, boolean newWidgetStyle) {
	        
			// The bottom strip is 140 times the density truncated to an int. At density 1.5 it is
			// 140 px, and at density 2 it is 280 px. For example, a 600 px height at density 2
			// leaves an upper height of 320.
			int upperHeight = height -(int) context.getResources().getDisplayMetrics().density*140;	// constant height
			if (toTime<=fromTime) {
				fromTime=0;
				toTime=24;
			}
			
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	Bitmap upperBitmap = null;
	    	if (upperHeight>0)
	    		upperBitmap = Bitmap.createBitmap(width*2/3, upperHeight, Bitmap.Config.ARGB_4444);
	    	Bitmap lowerBitmap = null;
	    	if ((height-upperHeight)>0)
	    		lowerBitmap = Bitmap.createBitmap(width, height-upperHeight, Bitmap.Config.ARGB_4444);
	    	
	    	Canvas upperCanvas;
	    	Canvas lowerCanvas;
	    	Canvas canvas = new Canvas(bitmap);
	    	
	    	if (upperBitmap !=null )
	    		upperCanvas = new Canvas(upperBitmap);
	    	else
	    		upperCanvas = null;
	    	
	    	if (lowerBitmap !=null )
	    		lowerCanvas = new Canvas(lowerBitmap);
	    	else
	    		lowerCanvas = null;

			
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
			
	    	CombiView combiView = new CombiView(context,true);
	    	
			Calendar cal = Calendar.getInstance();
			
			if (lowerCanvas != null) {
				MonthView monthView = combiView.getMonthView();
				monthView.setCalendarService(calendarService);
				if (!viewOnly) {
					// The date is moved by shift days; the date panel below reuses it.
					cal.add(Calendar.DATE,shift);
					monthView.setDate(cal);
				}
				// A single week row, placed under the day schedule.
				monthView.setActualRowCount(1);
				
			    if (strBeginningDay.equals("sunday"))
			    	monthView.setWeekstart(0);
			    else
			    if (strBeginningDay.equals("monday"))
			    	monthView.setWeekstart(1);
			    else
					if (strBeginningDay.equals("today"))
						monthView.setWeekstart(-1);
					else
					if (strBeginningDay.equals("daybefore"))
						monthView.setWeekstart(-2);
				

				if (!viewOnly && !mTasksRead) {
					calendarService.readTasksSynchron(context);
					mTasksRead = true;
				}
				
				monthView.setFontsize(fontsize);
				
		        monthView.mHoloWidgetDesign = design;
		        if (design == 1) {
		        	monthView.setBackgroundColor(HOLO1_BGCOLOR); 
		            monthView.mLighten = lighten;
		        }

		    	monthView.measure(width, height-upperHeight);
		    	monthView.layout(0,0,width,height-upperHeight);
		    	monthView.draw(lowerCanvas);				
			}
			
	        if (upperCanvas != null) {
				DateView dateView = combiView.getDateView();
				dateView.setCalendarService(calendarService);
	        	dateView.mWidgetViewMode = 6;
				dateView.setForecast(mDailyWeatherForecast);
				if (!viewOnly)
					dateView.setDate(cal);

		        dateView.mHoloWidgetDesign = design;
		        if (design == 1) {
		        	dateView.setBackgroundColor(HOLO1_BGCOLOR); 
		            dateView.mLighten = lighten;
		        }
		        else
		        if (design == 2) {
		        	dateView.setBackgroundColor(0); 
		            dateView.mLighten = lighten;
		        }
	            // The newWidgetStyle flag goes to the date panel; createFiles always passes false.
	            dateView.mNewWidgetStlye = newWidgetStyle;				

		    	dateView.measure(width/3, upperHeight);
		    	dateView.layout(0,0,width/3, upperHeight);
		    	dateView.draw(canvas);
		    	
	    		DayView dayView = combiView.getDayView();
				if (toTime<=fromTime) {
					fromTime=0;
					toTime=24;
				}
    			dayView.mFromTime = fromTime;
    			dayView.mToTime = toTime;
    			
	    		dayView.mWidgetViewMode = 6;
	    		dayView.setCalendarService(calendarService);
	    		// The day view's widget date is set up first and then moved by shift days.
	    		dayView.initializeWidgetDate();
	    		if (!viewOnly)
	    			dayView.getDate().add(Calendar.DATE,shift);
	    			
	    		dayView.mFontSizeDay = fontsize;
	    		dayView.mHoloWidgetDesign = design;

	            if (design == 1) {
	        	    dayView.setBackgroundColor(HOLO1_BGCOLOR);
		            dayView.mLighten = lighten;
	            }
		        else
		        if (design == 2) {
		        	dayView.setBackgroundColor(0); 
		            dayView.mLighten = lighten;
		        }

		    	dayView.measure(width*2/3, upperHeight);
		    	dayView.layout(0,0,width*2/3, upperHeight);
		    	dayView.draw(upperCanvas);
			}
	    	
	        
	    	// Parts sit edge to edge: upper at x = width/3, lower at y = upperHeight.
	    	if (upperBitmap != null)
	    		canvas.drawBitmap(upperBitmap, width/3, 0, null);
	    	
	    	if (lowerBitmap != null)
	    		canvas.drawBitmap(lowerBitmap, 0, upperHeight, null);
	    	
	        return ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
		}

		/**
		 * Draws a year-column view under a title strip whose height comes from the font_size
		 * dimension. This renderer takes no shift, so it always shows the current year.
		 */
		public static Bitmap getYearColumnViewBitmap(Context context, int width, int height, boolean viewOnly, boolean expandCells, int fontsize, int design, boolean lighten) {
	        
			// Header height is the font_size dimension value plus 8, multiplied by density.
			int h = (int) ((context.getResources().getDimension(R.dimen.font_size)+8)*context.getResources().getDisplayMetrics().density);	// constant height
			
	    	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
	    	Bitmap contentBitmap = Bitmap.createBitmap(width, height-h, Bitmap.Config.ARGB_4444);

	    	Canvas canvas = new Canvas(bitmap);
	    	Canvas contentCanvas = new Canvas(contentBitmap);
	    			
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
			
	    	YearColumnView yearView = new YearColumnView(context,true);
	    	yearView.setCalendarService(calendarService);
	        if (!viewOnly)
	        	yearView.setDate(Calendar.getInstance());
	        yearView.setExpandCells(expandCells);
	        yearView.mWidgetViewMode = 7;
	        if (!viewOnly && !mTasksRead) {
	        	calendarService.readTasksSynchron(context);
	        	mTasksRead = true;
	        }
	        yearView.mWidgetFontsize = fontsize;
	        yearView.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	yearView.setBackgroundColor(HOLO1_BGCOLOR);
	            yearView.mLighten = lighten;
	        }
	        
	    	yearView.measure(width, height-h);
	    	yearView.layout(0,0,width,height-h);
	    	yearView.draw(contentCanvas);
	    	
	    	YearColumnTitleView yctv = new YearColumnTitleView(context,true);
	        yctv.mHoloWidgetDesign = design;
	        if (design == 1) {
	        	yctv.setBackgroundColor(HOLO1_BGCOLOR); 
	        }
	        yctv.measure(width,h);
	        yctv.layout(0,0,width,h);
	        yctv.draw(canvas);

	        // The content bitmap goes below the title strip at y = h.
	        canvas.drawBitmap(contentBitmap, 0, h, null);
	        
	    	return ImageViewRounded.getRoundedCornerBitmap(context, bitmap, 3, bitmap.getWidth(), bitmap.getHeight(), false, false, false, false);
		}

		
		
		// read the calendar data around the current month
		public static void fillPreview(Context context) {
	    	// Reads the same window as the agenda renderer into the shared service, without
	    	// drawing anything.
	    	Calendar cal = Calendar.getInstance();	       	
	    	cal.set(Calendar.DATE, 1);
	    	cal.add(Calendar.WEEK_OF_MONTH,-2);
	    	long start = cal.getTimeInMillis();
	    	cal.add(Calendar.MONTH, 2);
	    	long end = cal.getTimeInMillis();
	    	
	    	if (calendarService==null) {
				calendarService = new CalendarService();
				calendarService.clear();
		    	calendarService.initialize(context);
		    	mTasksRead = false;
	    	}
	    	calendarService.mRuleStartDate.set(Calendar.MONTH,cal.get(Calendar.MONTH)-1);
	    	calendarService.mRuleStopDate.set(Calendar.MONTH,cal.get(Calendar.MONTH)+1);
	    	calendarService.readCalendar(start, end);
		}
		
		/**
		 * Called at the start of each batch update so that every renderer in the batch sees the
		 * same forecasts. Either field may be null.
		 */
		protected void updateWeatherData(Context context) {
			Log.d(TAG,"updateWeatherData() called"); 
			mDailyWeatherForecast = getSavedDailyForecast(context);
			mWeatherForecast = getSavedForecast(context);
			Log.d(TAG,"updateWeatherData(): mDailyWeatherForecast=" + mDailyWeatherForecast + " mWeatherForecast=" + mWeatherForecast); 
		}
		
		
		/**
		 * Returns null when weather display is off, when the stored data is missing, or when
		 * parsing fails. If the last update is 120 minutes old or more, it sends an UPDATE_WEATHER
		 * broadcast and returns null instead of stale data.
		 */
		private static WeatherForecast getSavedDailyForecast(Context context) {
			Log.d(TAG,"getSavedDailyForecast() entered"); 

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showWeather = settings.getBoolean("default_showWeather", false);
			
			if (!showWeather)
				return null;
			
			// The forecast slot comes from the package name length minus 10, capped to 2 when
			// above 14. Example: de.meldaza.personalcalendar has 27 characters, so 17 becomes 2.
			int l=context.getPackageName().length()-10;
			int forecastDayNum = 0;
			if (l > 14)
			    forecastDayNum=2;
			else
			    forecastDayNum=l;
			long delta =  WeatherHttpClient.getLastForecastUpdate(context,forecastDayNum);
			String forecastData;
			
			// delta is in minutes. A non-zero slot reads the daily data; slot 0 reads the hourly
			// data. Both are parsed as a daily forecast.
			if (delta < 120) {	//minutes
				// get from db
				if (forecastDayNum>0)
					forecastData = WeatherHttpClient.readDailyForecastData(context);
				else
					forecastData = WeatherHttpClient.readForecastData(context);
	    		// A null stored string falls through to return null without sending a broadcast.
	    		if (forecastData != null) {
	    			WeatherForecast weather_forecast = new WeatherForecast();
	        		try {
	    				weather_forecast = JSONWeatherParser.getDailyForecastWeather(forecastData);
		    			return weather_forecast;
	        		}
	        		catch (Exception ex) {
	        			Log.e(TAG,"getSavedDailyForecast() failed"); 
	        			return null;
	        		}
	    		}	
			} else {
				// send broadcast to update weather data
				Intent weatherIntent = new Intent("de.meldaza.personalcalendar.UPDATE_WEATHER");
			  	// The broadcast asks for new data; the result is only picked up on a later update.
			  	if (weatherIntent != null && context != null) {
			  		context.sendBroadcast(weatherIntent);
					Log.d(TAG,"getSavedDailyForecast(): send weather update broadcast"); 
			  	} else
					Log.d(TAG,"getSavedDailyForecast(): error while sending intent"); 
			}
			return null;
		}
		
		
		/**
		 * Hourly counterpart of getSavedDailyForecast. It always uses slot 0 and parses with
		 * getForecastWeather, under the same 120-minute freshness rule.
		 */
		private static WeatherForecast getSavedForecast(Context context) {
			Log.d(TAG,"getSavedForecast() entered"); 

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			boolean showWeather = settings.getBoolean("default_showWeather", false);
			
			if (!showWeather)
				return null;
			
			long delta =  WeatherHttpClient.getLastForecastUpdate(context,0);
			String forecastData;
			
			if (delta < 120	) {	//minutes
				// get from db
				forecastData = WeatherHttpClient.readForecastData(context);	
	    		if (forecastData != null) {
	    			WeatherForecast weather_forecast = new WeatherForecast();
	        		try {
	    				weather_forecast = JSONWeatherParser.getForecastWeather(forecastData);
		    			return weather_forecast;
	        		}
	        		catch (Exception ex) {
	        			Log.e(TAG,"getSavedForecast() failed"); 
	        			return null;
	        		}
	    		}	
			} else {
				// send broadcast to update weather data
				Intent weatherIntent = new Intent("de.meldaza.personalcalendar.UPDATE_WEATHER");
			  	// The update is requested only when a context is present, and the log line is
			  	// written either way.
			  	if (weatherIntent != null) {
			  		if (context != null)
			  			context.sendBroadcast(weatherIntent);
					Log.d(TAG,"getSavedForecast(): send weather update broadcast"); 
			  	}
			}
			return null;
		}
		
}
