package de.meldaza.personalcalendar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import de.meldaza.personalcalendar.model.CalendarService;
import de.meldaza.personalcalendar.utils.DayForecast;
import de.meldaza.personalcalendar.utils.JSONWeatherParser;
import de.meldaza.personalcalendar.utils.Log;
import de.meldaza.personalcalendar.utils.WeatherForecast;
import de.meldaza.personalcalendar.utils.WeatherHttpClient;
import de.meldaza.personalcalendar.view.FastView;
import java.util.Locale;

public class PersonalCalendarMain extends PCalActivity {

	private static final String TAG = PersonalCalendarMain.class.getSimpleName();

	public static WeatherForecast mForecastWeather;
	public static WeatherForecast mDailyForecastWeather;
	public static boolean mPaused;

	public static SharedPreferences sharedPrefs;
	public static CalendarService calendarService;
	public static Context mContext;
	private static boolean mReloadRequested = false;
	public Handler mHandler;

	private static String mWeatherData;
	private static String mWeatherForecastData;
	private static FastView slider;

	public int mViewMode;

	@SuppressLint("NewApi")
	public void updateWeather() {
		Log.d(TAG, "updateWeather() entered");

		boolean showWeather = sharedPrefs.getBoolean("default_showWeather", false);
		if (showWeather) {
			WeatherHttpClient weatherClient = new WeatherHttpClient();
			final String savedForecastData = WeatherHttpClient.readForecastData(this);
			final String savedDailyForecastData = WeatherHttpClient.readDailyForecastData(this);

			WeatherForecast forecast = new WeatherForecast();
			try {
				// The saved data is parsed first so a forecast is shown before any fetch; a parse
				// failure leaves the field null.
				mForecastWeather = JSONWeatherParser.getForecastWeather(savedForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				mForecastWeather = null;
			}
			WeatherForecast dailyForecast = new WeatherForecast();
			try {
				mDailyForecastWeather = JSONWeatherParser.getDailyForecastWeather(savedDailyForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				mDailyForecastWeather = null;
			}

			// The delayed path runs only from API 17 on, since isDestroyed() exists only from
			// there; the 4-second delay lets the cached forecast show before the network fetch,
			// and the check drops the fetch if the activity has gone away.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isFinishing() || isDestroyed())
							return;
						updateWeatherAsync(savedForecastData, savedDailyForecastData);
					}
				}, 4000);
			} else {
				updateWeatherAsync(savedForecastData, savedDailyForecastData);
			}
		}
		Log.d(TAG, "updateWeather() finished");
	}

	private void updateWeatherAsync(String savedForecastData, String savedDailyForecastData) {
		String loc = sharedPrefs.getString("default_weatherLocation", "");
		String units = sharedPrefs.getString("default_weatherUnits", "metric");
		String locale = getResources().getConfiguration().locale.getLanguage();

		try {
			JSONForecastWeatherTask forecast3HourTask = new JSONForecastWeatherTask();
			// A fourth argument of "0" makes the task parse the result as the 3-hour forecast; any
			// other value selects the daily forecast.
			forecast3HourTask.execute(loc, locale.toLowerCase(Locale.US), units, "0", savedForecastData);

			// Derived from the package name length: 24 characters gives 14, and 30 gives 20, which
			// is above 14 and becomes 2.
			int placeHolder = getPackageName().length() - 10;
			if (placeHolder > 14)
				placeHolder = 2;

			JSONForecastWeatherTask forecastDailyTask = new JSONForecastWeatherTask();
			forecastDailyTask.execute(loc, locale.toLowerCase(Locale.US), units, String.valueOf(placeHolder), savedDailyForecastData);
		} catch (Exception e) {
			// failures while starting the tasks are ignored
		}
	}

	/**
	 * Returns false when either the slider or the calendar service is not set yet.
	 */
	public static boolean updateSlider(Activity activity) {
		if (slider != null && calendarService != null) {
			return slider.update(activity, calendarService);
		}
		return false;
	}

	public static void closeSlider() {
		if (slider != null && slider.isOpened()) {
			slider.animateClose();
		}
	}

	public static boolean isSliderOpen() {
		if (slider != null && slider.isOpened()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the raw response in mWeatherData and always returns an empty DayForecast.
	 */
	private class JSONWeatherTask extends AsyncTask<String, Void, DayForecast> {

		@Override
		protected DayForecast doInBackground(String... params) {
			DayForecast weather = new DayForecast();
			WeatherHttpClient weatherClient = new WeatherHttpClient();
			mWeatherData = weatherClient.getWeatherData(PersonalCalendarMain.this,
					params[0], params[1], params[2], params[3]);

			return weather;
		}

		@Override
		protected void onPostExecute(DayForecast weather) {
			super.onPostExecute(weather);
		}
	}

	private class JSONForecastWeatherTask extends AsyncTask<String, Void, WeatherForecast> {

		/**
		 * Stays true unless params[3] is exactly "0".
		 */
		boolean mDaily = true;

		@Override
		protected WeatherForecast doInBackground(String... params) {
			Log.d(TAG, "JSONForecastWeatherTask doInBackground() entered");

			WeatherHttpClient weatherClient = new WeatherHttpClient();
			mWeatherForecastData = weatherClient.getForecastWeatherData(PersonalCalendarMain.this,
					params[0], params[1], params[2], params[3], params[4], true);
			// With no data the task returns null, so onPostExecute keeps the previous forecast but
			// still sends the broadcast.
			if(mWeatherForecastData == null) {
				return null;
			}
			if (params[3].equals("0")) {
				mDaily = false;
			}

			WeatherForecast forecast = new WeatherForecast();
			try {
				if (mDaily)
					forecast = JSONWeatherParser.getDailyForecastWeather(mWeatherForecastData);
				else
					forecast = JSONWeatherParser.getForecastWeather(mWeatherForecastData);
			} catch (Exception e) {
				e.printStackTrace();
				forecast = null;
			}
			Log.d(TAG, "JSONForecastWeatherTask doInBackground() finished");
			return forecast;
		}

		@Override
		protected void onPostExecute(WeatherForecast forecastWeather) {
			super.onPostExecute(forecastWeather);
			Log.d(TAG, "JSONForecastWeatherTask onPostExecute() entered");

			if (forecastWeather != null) {
				if (mDaily)
					mDailyForecastWeather = forecastWeather;
				else
					mForecastWeather = forecastWeather;

				// The view is redrawn in every mode except 4, 7, 8 and 9; the slider is updated in
				// all modes.
				if(mViewMode != 8 && mViewMode != 9
					&& mViewMode != 4 && mViewMode != 7) {
					invalidateView();
				}
				slider.updateWeather(PersonalCalendarMain.this);
			}

			// Sent whether or not the fetch and parse succeeded.
			Intent i = new Intent("de.meldaza.personalcalendar.WEATHER_UPDATED");
			if (i != null && PersonalCalendarMain.this != null) {
				PersonalCalendarMain.this.sendBroadcast(i);
			}

			Log.d(TAG, "JSONForecastWeatherTask onPostExecute() finished");
		}
	}

	public static class PCReceiver extends BroadcastReceiver {

		/**
		 * Static so that every receiver instance sees the activity registered through setContext.
		 */
		private static Activity mActivity;

		public void setContext(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				Log.d(TAG, "intent action = " + action);

				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
					startMidnightBroadcastIntent(context);
					checkNextContactEvents(context, false);
					checkEventReminders(context);
				} else if ("de.meldaza.personalcalendar.MIDNIGHT_PASSED".equals(action)) {
					if (mActivity instanceof PersonalCalendarMain) {
						((PersonalCalendarMain) mActivity).dateChanged();
						updateSlider(mActivity);
					}
					checkNextContactEvents(context, true);
					// Each midnight broadcast schedules the next one, so this must run on every
					// firing.
					startMidnightBroadcastIntent(context);
				} else if ("de.meldaza.personalcalendar.REMIND_BIRTHDAY".equals(action)) {
					PCalNotifier.processBirthdayBroadcastEvent(context, intent.getExtras());
				} else if ("de.meldaza.personalcalendar.REMIND_EVENT".equals(action)) {
					PCalNotifier.showEventNotification(context, intent.getExtras());
				} else if (action.equals(Intent.ACTION_TIME_CHANGED) ||
						action.equals(Intent.ACTION_DATE_CHANGED) ||
						action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					if (mActivity instanceof PersonalCalendarMain) {
						((PersonalCalendarMain) mActivity).dateChanged();
						updateSlider(mActivity);
					}
					checkNextContactEvents(context, false);
					checkEventReminders(context);
				} else if (mActivity instanceof PersonalCalendarMain) {
					// While paused, the reload is only flagged in mReloadRequested and the action
					// itself is dropped.
					if (mPaused) {
						Log.d(TAG, "PersonalCalendarMain paused => reload executed later");
						mReloadRequested = true;
						return;
					}
					if (action.equals(Intent.ACTION_PROVIDER_CHANGED)) {
						if (calendarService != null) {
							// reloadEvents needs a context on the service; it is filled from the
							// activity when missing.
							if (calendarService.context == null)
								calendarService.context = mActivity.getBaseContext();
							calendarService.reloadEvents(mContext);
						}

						Log.d(TAG, "provider changed");
						updateSlider(mActivity);
						checkEventReminders(context);
					} else if (action.equals("de.meldaza.personaltasksr.SYNC_COMPLETED") && calendarService != null) {
						if (calendarService.context == null)
							calendarService.context = mActivity.getBaseContext();

						// A missing extra counts as 0, so a sync that changed no rows causes no
						// reload.
						int rows = intent.getIntExtra("rowsChanged", 0);
						if (rows > 0 && calendarService != null) {
							calendarService.reloadEvents(mContext);
							updateSlider(mActivity);
						}
					}
				} else if (action.equals("de.meldaza.personalcalendar.UPDATE_WEATHER")) {
					updateWeatherForWidget(context);
				}
			}

			Log.d(TAG, "onReceive() finished");
		}
	}
}
