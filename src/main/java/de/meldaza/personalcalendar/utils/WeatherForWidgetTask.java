/*
 * Refreshes cached weather for a widget at most once an hour: it fetches the three-hour forecast
 * and then a daily forecast through WeatherHttpClient, which stores both responses itself, then
 * broadcasts WEATHER_UPDATED. The Context passed first to execute() is kept in mContext for
 * onPostExecute.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Locale;

public class WeatherForWidgetTask extends AsyncTask<Context, Void, Boolean> {

	private Context mContext;

	@Override
	protected Boolean doInBackground(Context... params) {
		mContext = params[0];
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		long lastUpdateCall = System.currentTimeMillis();
		long currentUpdateCall = prefs.getLong("lastWeatherUpdateCall", 0);
		
		// Seconds since the stored call: one made 30 minutes ago gives 1800 < 3600 and exits,
		// while an unset key (0) always passes.
		if ((lastUpdateCall-currentUpdateCall)/1000 < 60*60) {
			Log.d("WeatherForWidgetTask", "last update call < 60 min => exit");
			return false;
		}

		// Stored before fetching, so a failed fetch still blocks retries for an hour.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("lastWeatherUpdateCall", lastUpdateCall);
		edit.commit();

		String model = prefs.getString("default_weatherLocation", "");
		String unit = prefs.getString("default_weatherUnits", "metric");
		String lang = mContext.getResources().getConfiguration().locale.getLanguage();

		try {
			WeatherHttpClient api = new WeatherHttpClient();
			// Days "0" picks the three-hour forecast; a null fileName skips the client's file
			// cache, so both calls go to the network.
			api.getForecastWeatherData(mContext, model, lang.toLowerCase(Locale.US), unit, "0", null, true);

			int numberOfForecastDays = mContext.getPackageName().length()-10;
			if (numberOfForecastDays > 14) {
				numberOfForecastDays = 2;
			}

			api.getForecastWeatherData(mContext, model, lang.toLowerCase(Locale.US), unit, String.valueOf(numberOfForecastDays), null, true);

		} catch (Exception e) {
			Log.w("WeatherForWidgetTask", "exception occured " + e.getMessage());
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (result == true) {
			Log.d("WeatherForWidgetTask", "send weather updated intent");
			Intent intentWeatherUpdate = new Intent("de.meldaza.personalcalendar.WEATHER_UPDATED");
			if (intentWeatherUpdate != null) {
				mContext.sendBroadcast(intentWeatherUpdate);
			}
		}
	}
}
