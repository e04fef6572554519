package de.meldaza.personalcalendar.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Reads the JSON that WeatherHttpClient fetches from the weather service: the 3-hour forecast,
 * the daily forecast and the city search. Timestamps stay in seconds, as the service sends them.
 * Input that is not such a reply (null, empty, an error reply) throws; callers catch.
 */
public class JSONWeatherParser {

	private static final String TAG = JSONWeatherParser.class.getSimpleName();

	/**
	 * Reads a 3-hour forecast: one entry per slot, with the slot's temperature as the day value.
	 */
	public static WeatherForecast getForecastWeather(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		Location location = getLocation(json.optJSONObject("city"));
		JSONArray list = json.getJSONArray("list");
		WeatherForecast forecast = new WeatherForecast();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			DayForecast df = new DayForecast();
			df.timestamp = item.getLong("dt");
			JSONObject main = item.getJSONObject("main");
			df.forecastTemp.day = (float) main.getDouble("temp");
			df.forecastTemp.min = (float) main.optDouble("temp_min", df.forecastTemp.day);
			df.forecastTemp.max = (float) main.optDouble("temp_max", df.forecastTemp.day);
			readCondition(item, df.weather);
			JSONObject clouds = item.optJSONObject("clouds");
			if (clouds != null)
				df.weather.clouds.perc = clouds.optInt("all");
			df.weather.rain.ammount = getThreeHourAmount(item.optJSONObject("rain"));
			df.weather.snow.ammount = getThreeHourAmount(item.optJSONObject("snow"));
			df.weather.location = location;
			forecast.addForecast(df);
		}
		Log.d(TAG, "getForecastWeather(): " + forecast.size() + " slots");
		return forecast;
	}

	/**
	 * Reads a daily forecast. Days before today (a reply read from an older cache) are left out, so
	 * entry i is the day i days from today.
	 */
	public static WeatherForecast getDailyForecastWeather(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		Location location = getLocation(json.optJSONObject("city"));
		JSONArray list = json.getJSONArray("list");
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long todaySeconds = today.getTimeInMillis() / 1000;
		WeatherForecast forecast = new WeatherForecast();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			DayForecast df = new DayForecast();
			df.timestamp = item.getLong("dt");
			if (df.timestamp < todaySeconds)
				continue;
			JSONObject temp = item.getJSONObject("temp");
			df.forecastTemp.day = (float) temp.getDouble("day");
			df.forecastTemp.min = (float) temp.optDouble("min", df.forecastTemp.day);
			df.forecastTemp.max = (float) temp.optDouble("max", df.forecastTemp.day);
			df.forecastTemp.night = (float) temp.optDouble("night", df.forecastTemp.day);
			df.forecastTemp.eve = (float) temp.optDouble("eve", df.forecastTemp.day);
			df.forecastTemp.morning = (float) temp.optDouble("morn", df.forecastTemp.day);
			readCondition(item, df.weather);
			df.weather.clouds.perc = item.optInt("clouds");
			df.weather.rain.ammount = (float) item.optDouble("rain", 0);
			df.weather.snow.ammount = (float) item.optDouble("snow", 0);
			df.weather.location = location;
			forecast.addForecast(df);
		}
		Log.d(TAG, "getDailyForecastWeather(): " + forecast.size() + " days");
		return forecast;
	}

	/**
	 * Reads the cities of a city search, in the order the service found them.
	 */
	public static CityList findCity(String data) throws JSONException {
		JSONArray list = new JSONObject(data).getJSONArray("list");
		CityList cityList = new CityList();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			JSONObject sys = item.optJSONObject("sys");
			cityList.addLocation(new Location(item.getString("name"), sys != null ? sys.optString("country") : ""));
		}
		return cityList;
	}

	/**
	 * The first entry of "weather" gives code, description and icon.
	 */
	private static void readCondition(JSONObject item, Weather weather) throws JSONException {
		JSONObject condition = item.getJSONArray("weather").getJSONObject(0);
		weather.currentCondition.weatherId = condition.getInt("id");
		weather.currentCondition.descr = condition.optString("description");
		weather.currentCondition.icon = condition.optString("icon");
	}

	/**
	 * Rain or snow of a 3-hour slot, e.g. {"3h":0.26}; 0 when absent.
	 */
	private static float getThreeHourAmount(JSONObject amount) {
		if (amount == null)
			return 0;
		return (float) amount.optDouble("3h", 0);
	}

	private static Location getLocation(JSONObject city) {
		if (city == null || !city.has("name"))
			return null;
		return new Location(city.optString("name"), city.optString("country"));
	}
}
