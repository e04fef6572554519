package de.meldaza.personalcalendar.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import de.meldaza.personalcalendar.PersonalCalendarMain;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.DayForecastAdapter;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.view.CalendarView;
import de.meldaza.personalcalendarlib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The overview widget: the calendar view chosen in PCWidgetOverviewConfigActivity as an image,
 * and below it the weather of the next three 3-hour slots (when weather is shown and the saved
 * forecast is recent). It has no navigation; it is redrawn when events, settings, the weather,
 * the date or its size change. A tap opens the app in the chosen view.
 */
public class WidgetOverview extends PersonalCalendarWidget {

	private static final String TAG = WidgetOverview.class.getSimpleName();

	/** Actions after which today is a different day. */
	private static final List<String> DATE_ACTIONS = Arrays.asList(
			"de.meldaza.personalcalendar.MIDNIGHT_PASSED",
			Intent.ACTION_TIME_CHANGED,
			Intent.ACTION_TIMEZONE_CHANGED,
			Intent.ACTION_LOCALE_CHANGED,
			Intent.ACTION_DATE_CHANGED);
	/** Further actions that redraw every overview widget with fresh data. */
	private static final List<String> DATA_ACTIONS = Arrays.asList(
			"de.meldaza.personalcalendar.EVENT_MODIFIED",
			"de.meldaza.personalcalendar.CONFIGURATION_CHANGED",
			"de.meldaza.personalcalendar.WEATHER_UPDATED",
			Intent.ACTION_PROVIDER_CHANGED);

	private static final int[] WEATHER_ICONS = { R.id.ivWeatherIcon1, R.id.ivWeatherIcon2, R.id.ivWeatherIcon3 };
	private static final int[] WEATHER_TEMPS = { R.id.tvTemp1, R.id.tvTemp2, R.id.tvTemp3 };
	private static final int[] WEATHER_TIMES = { R.id.tvTime1, R.id.tvTime2, R.id.tvTime3 };

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Bundle options = Build.VERSION.SDK_INT >= 16 ? appWidgetManager.getAppWidgetOptions(appWidgetId) : null;
			updateAppWidget(context, appWidgetManager, appWidgetId, getOpenIntent(context, appWidgetId), true, options);
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		updateAppWidget(context, appWidgetManager, appWidgetId, getOpenIntent(context, appWidgetId), false, newOptions);
	}

	/**
	 * The base class leaves this widget's custom actions to it: changes of events, settings,
	 * weather, date and time redraw all overview widgets from freshly read data.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		String action = intent.getAction();
		if (!DATE_ACTIONS.contains(action) && !DATA_ACTIONS.contains(action))
			return;
		// the app redraws the widgets itself when it stops
		if (Intent.ACTION_PROVIDER_CHANGED.equals(action) && PersonalCalendarMain.mActive)
			return;
		Log.d(TAG, "onReceive(): " + action);
		if (DATE_ACTIONS.contains(action))
			CalendarView.setToday();
		calendarService = null;
		mTasksRead = false;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetOverview.class)));
	}

	/**
	 * Draws one overview widget from its stored settings; a widget not configured yet is left as
	 * it is.
	 *
	 * @param pendingIntent what a tap on the calendar starts
	 * @param modified true to draw the calendar anew rather than reuse the last image
	 * @param options the widget's size options (API 16 on), or null
	 */
	@SuppressLint("NewApi")
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
			PendingIntent pendingIntent, boolean modified, Bundle options) {
		SharedPreferences prefs = context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0);
		String strCalendarView = prefs.getString("calendarView_" + appWidgetId, null);
		if (strCalendarView == null)
			return;
		Log.d(TAG, "updateAppWidget(): " + appWidgetId + " " + strCalendarView);

		// the saved forecast; the base class reads it in an instance method
		new WidgetOverview().updateWeatherData(context);
		DayForecast[] slots = getNextSlots();
		int stripHeight = slots[0] != null ? 50 : 0;

		// size in dp, as the base class stores it: from the options, else from the provider info
		int width = 0;
		int height = 0;
		if (options != null) {
			boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
			width = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			height = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
		}
		if (width == 0 || height == 0) {
			float density = context.getResources().getDisplayMetrics().density;
			AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
			width = info != null && info.minWidth > 0 ? (int) (info.minWidth / density) : 4 * 80;
			height = info != null && info.minHeight > 0 ? (int) (info.minHeight / density) : 4 * 100;
		}
		int calendarHeight = Math.max(height - stripHeight, 50);
		prefs.edit().putInt("width_" + appWidgetId, width).putInt("height_" + appWidgetId, calendarHeight).commit();

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_overview);
		try {
			// the base class draws the view into bm_<view>_<id>_p.png; its own image actions go to
			// a scratch RemoteViews
			createFiles(context, appWidgetManager, strCalendarView, appWidgetId, modified,
					prefs.getBoolean("showWeeks_" + appWidgetId, false),
					prefs.getInt("numWeeks_" + appWidgetId, 4),
					prefs.getBoolean("showMonthInTitlebar_" + appWidgetId, false),
					prefs.getBoolean("showMinicalendar_" + appWidgetId, true),
					prefs.getBoolean("hideWeekend_" + appWidgetId, false),
					prefs.getString("beginningDay_" + appWidgetId, "today"),
					0, 0, width, calendarHeight, false, 0,
					prefs.getInt("viewRatio_" + appWidgetId, 57),
					prefs.getInt("fontsize_" + appWidgetId, 11),
					prefs.getBoolean("expandCells_" + appWidgetId, true),
					prefs.getInt("fromTime_" + appWidgetId, 0),
					prefs.getInt("toTime_" + appWidgetId, 24),
					prefs.getInt("design_" + appWidgetId, 0),
					prefs.getBoolean("lightenTextColor_" + appWidgetId, true),
					prefs.getBoolean("hideBetweenEvents_" + appWidgetId, false),
					prefs.getBoolean("singleLine_" + appWidgetId, false),
					prefs.getInt("color_" + appWidgetId, 0xff04b5ff),
					prefs, new RemoteViews(context.getPackageName(), R.layout.widget_overview));
			File file = context.getFileStreamPath("bm_" + strCalendarView + "_" + appWidgetId + "_p.png");
			views.setImageViewBitmap(R.id.ivCalendar, BitmapFactory.decodeFile(file.getPath()));
			views.setOnClickPendingIntent(R.id.ivCalendar, pendingIntent);

			setWeather(context, views, slots);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		} catch (Exception e) {
			Log.e(TAG, "updateAppWidget() failed: " + e);
		}
	}

	/**
	 * The open intent of the widget's tap: the app in the widget's view.
	 */
	private static PendingIntent getOpenIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".PersonalCalendar"));
		intent.putExtra("calendarView", context.getSharedPreferences("de.meldaza.personalcalendar.AppWidgetProvider", 0)
				.getString("calendarView_" + appWidgetId, null));
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The 3-hour slot that holds now and the two after it, from the saved forecast; null where
	 * there is none.
	 */
	private static DayForecast[] getNextSlots() {
		DayForecast[] slots = new DayForecast[3];
		if (mWeatherForecast == null)
			return slots;
		long now = System.currentTimeMillis() / 1000;
		int n = 0;
		for (DayForecast df : mWeatherForecast.getList()) {
			if (df.timestamp + 3 * 60 * 60 > now && n < slots.length)
				slots[n++] = df;
		}
		return slots;
	}

	/**
	 * Fills the weather strip: time, temperature and icon per slot; empty slots are hidden.
	 */
	private static void setWeather(Context context, RemoteViews views, DayForecast[] slots) {
		boolean hours12 = "12".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("default_timeFormat", "24"));
		SimpleDateFormat timeFormat = new SimpleDateFormat(hours12 ? "h a" : "HH:mm");
		WeatherIcons icons = slots[0] != null ? new WeatherIcons(context) : null;
		for (int i = 0; i < slots.length; i++) {
			int visibility = slots[i] != null ? View.VISIBLE : View.GONE;
			views.setViewVisibility(WEATHER_ICONS[i], visibility);
			views.setViewVisibility(WEATHER_TEMPS[i], visibility);
			views.setViewVisibility(WEATHER_TIMES[i], visibility);
			if (slots[i] == null)
				continue;
			views.setTextViewText(WEATHER_TIMES[i], timeFormat.format(slots[i].timestamp * 1000));
			views.setTextViewText(WEATHER_TEMPS[i], String.format("%.0f°", slots[i].forecastTemp.day));
			views.setImageViewBitmap(WEATHER_ICONS[i], icons.getIcon(slots[i]));
		}
	}

	/**
	 * The weather icons of the forecast lists, chosen by weather code as there.
	 */
	private static class WeatherIcons extends DayForecastAdapter {

		WeatherIcons(Context context) {
			super(context, new ArrayList<DayForecast>());
		}

		/**
		 * Code 500 under more than 70% clouds has its own icon; at night the night icon where
		 * there is one.
		 */
		Bitmap getIcon(DayForecast df) {
			int id = df.weather.currentCondition.getWeatherId();
			if (id == 500 && df.weather.clouds.getPerc() > 70)
				id = 5002;
			String icon = df.weather.currentCondition.getIcon();
			if (icon != null && icon.endsWith("n") && mIconMap.containsKey(id * 10))
				id = id * 10;
			return mIconMap.get(id);
		}
	}
}
