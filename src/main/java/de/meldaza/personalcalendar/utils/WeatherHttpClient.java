/*
 * Talks to a weather web service over plain HTTP GET for a city search, current weather,
 * three-hour and daily forecasts, and icon images. Each text fetch builds a query URL from an
 * encoded city name plus optional language and units, reads the body as UTF-8 lines joined with
 * CRLF, and returns null on any error. Current weather and forecasts can be cached: successful
 * bodies are written to files in the app-private "log" directory and their fetch times to default
 * SharedPreferences keys. Later calls compare those times against a one-hour window, and
 * getLastForecastUpdate reports them in minutes.
 */
package de.meldaza.personalcalendar.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

public class WeatherHttpClient {

	private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather?q=";
	private static String IMG_URL = "http://openweathermap.org/img/w/";
	private static String BASE_DAILY_FORECAST_URL = "http://api.openweathermap.org/data/2.5/forecast/daily?mode=json&q=";
	private static String BASE_FORECAST_URL = "http://api.openweathermap.org/data/2.5/forecast?mode=json&q=";
	private static String SEARCH_URL = "http://api.openweathermap.org/data/2.5/find?mode=json&q=";
	/**
	 * The weather service the URLs above address. The system property "weather.service" names
	 * another one in its place (the tests point it at their local stand-in).
	 */
	private static final String SERVICE = "http://api.openweathermap.org/data/2.5/";

	private static final String TAG = WeatherHttpClient.class.getSimpleName();

	/**
	 * Returns the raw search response or null; the status code is read but not checked, because
	 * getInputStream throws for error statuses and the catch turns that into null.
	 */
	public String findCityData(String name, String lang, String unit) {
		String res = null;
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			String encodedName = URLEncoder.encode(name, "utf-8");
			String url = service(SEARCH_URL) + encodedName;
			if (lang != null) {
				url += "&lang=" + lang;
			}
			if (unit != null) {
				url += "&units=" + unit;
			}
			url += "&APPID=YOUR_APP_ID"; 
			con = (HttpURLConnection) (new URL(url)).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);

			con.connect();

			con.getResponseCode();
			StringBuffer buffer = new StringBuffer();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line + "\r\n");
			}
			is.close();
			con.disconnect();
			res = buffer.toString();
		} catch (Exception e) {
			Log.w(TAG, "findCityData(): error " + Log.getStackTraceString(e));
			res = null;
		} finally {
			// is or con may still be null when an earlier step threw; the empty catches absorb
			// that NullPointerException as well as close errors.
			try {
				is.close();
			} catch (Exception e1) {
			}
			try {
				con.disconnect();
			} catch (Exception e2) {
			}
		}

		return res;
	}

	/**
	 * Swaps the SERVICE prefix for the weather.service system property; with the property unset
	 * the URL comes back unchanged. IMG_URL does not start with SERVICE, and getImage does not
	 * call this.
	 */
	private static String service(String url) {
		return url.replace(SERVICE, System.getProperty("weather.service", SERVICE));
	}

	/**
	 * Minutes since the last cached forecast of the chosen kind, daily when numberOfDays is
	 * positive; e.g. a fetch 90 minutes ago gives 5,400,000 ms / 60,000 = 90, and a never-fetched
	 * kind gives the minutes since the epoch because the default is 0.
	 */
	public static int getLastForecastUpdate(Context context, int numberOfDays) {
		long now = System.currentTimeMillis();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		long lastUpdate = 0;

		if (numberOfDays > 0) {
			lastUpdate = prefs.getLong("lastDailyForecast", 0);
		} else {
			lastUpdate = prefs.getLong("lastForecast", 0);
		}

		return (int) ((now - lastUpdate) / (1000 * 60));
	}

	public String getWeatherData(Context context, String name, String lang, String unit,
			String hours) {
		String res = null;
		HttpURLConnection con = null;
		InputStream is = null;
		long now = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long lastUpdate = prefs.getLong("lastWeather", 0);
		// The cache is used only when hours is non-empty, and hours has no other use here. A
		// missing file yields an empty string, not null.
		if ((now - lastUpdate) < (1000 * 60 * 60) && hours != null && hours.length() > 0) {
			// less than an hour old => get data from file
			res = readWeatherData(context);
			return res;
		}
		try {
			String encodedName = URLEncoder.encode(name, "utf-8");
			String url = service(BASE_URL) + encodedName;
			if (lang != null) {
				url += "&lang=" + lang;
			}
			if (unit != null) {
				url += "&units=" + unit;
			}
			url += "&APPID=YOUR_APP_ID"; 
			con = (HttpURLConnection) (new URL(url)).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();
			StringBuffer buffer = new StringBuffer();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line + "\r\n");
			}
			is.close();
			con.disconnect();
			res = buffer.toString();
			// A body containing the quoted text "404" counts as not found: nothing is cached, the
			// timestamp stays, and null is returned.
			if (!res.contains("\"404\"")) {
				writeWeatherData(context, res);
				SharedPreferences.Editor edit = prefs.edit();
				// The timestamp is set even if writeData failed, since writeData only prints its
				// errors.
				edit.putLong("lastWeather", System.currentTimeMillis());
				edit.commit();
				res = buffer.toString();
			} else {
				Log.e(TAG, "getWeatherData(): Error 404");
				res = null;
			}
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			res = null;
		} finally {
			try {
				is.close();
			} catch (Exception e1) {
			}
			try {
				con.disconnect();
			} catch (Exception e2) {
			}
		}

		return res;
	}

	public String getForecastWeatherData(Context context, String name, String lang, String unit,
			String hours, String fileName, boolean write) {
		String res = null;
		HttpURLConnection con = null;
		InputStream is = null;
		// hours carries a day count; parseInt runs outside the try, so a null or non-numeric value
		// throws to the caller instead of returning null.
		int daysInt = Integer.parseInt(hours);
		long now = System.currentTimeMillis();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (write == true) {
			long lastForecastUpdateCall = -1;

			if (daysInt > 0) {
				lastForecastUpdateCall = prefs.getLong("lastDailyForecast", 0);
			} else {
				lastForecastUpdateCall = prefs.getLong("lastForecast", 0);
			}

			// Only the write path consults the cache, and only with a non-empty fileName; the file
			// read is still chosen by daysInt, not by fileName. E.g. daysInt 3 with a daily fetch
			// 20 minutes old returns dailyforecast.txt.
			if  ((now - lastForecastUpdateCall) < (1000 * 60 * 60) && fileName != null && fileName.length() > 0) {
				// less than an hour old => get data from file
				if (daysInt > 0) {
					res = readDailyForecastData(context);
				} else {
					res = readForecastData(context);
				}
				return res;
			}
		}

		try {
			String baseUrl = BASE_DAILY_FORECAST_URL;
			// A count of 0 selects the three-hour forecast endpoint without cnt; a positive count
			// selects the daily endpoint with cnt set to it.
			if (daysInt == 0) {
				baseUrl = BASE_FORECAST_URL;
			}
			String encodedName = URLEncoder.encode(name, "utf-8");
			String url = service(baseUrl) + encodedName;
			if (lang != null) {
				url += "&lang=" + lang;
			}
			if (unit != null) {
				url += "&units=" + unit;
			}
			if (daysInt > 0) {
				url += "&cnt=" + daysInt;
			}
			url += "&APPID=YOUR_APP_ID"; 
			con = (HttpURLConnection) (new URL(url)).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();
			StringBuffer buffer = new StringBuffer();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				buffer.append(line + "\r\n");
			}
			is.close();
			con.disconnect();
			res = buffer.toString();
			if (!res.contains("\"404\"")) {
				// With write false the response is returned without touching files or timestamps,
				// so it does not refresh the cache.
				if (write == true) {
					SharedPreferences.Editor edit = prefs.edit();
					if (daysInt > 0) {
						writeDailyForecastData(context, res);
						edit.putLong("lastDailyForecast", System.currentTimeMillis());
					} else {
						writeForecastData(context, res);
						edit.putLong("lastForecast", System.currentTimeMillis());
					}
					edit.commit();
				}
				res = buffer.toString();
			} else {
				Log.e(TAG, "getWeatherData(): Error 404");
				res = null;
			}
		} catch (UnknownHostException e) {
			Log.w(TAG, "getForecastWeatherData(): " + e.getMessage());
			res = null;
		} catch (Exception e) {
			Log.e(TAG, "getForecastWeatherData(): " + Log.getStackTraceString(e));
			res = null;
		} finally {
			try {
				is.close();
			} catch (Exception e1) {
			}
			try {
				con.disconnect();
			} catch (Exception e2) {
			}
		}

		return res;
	}

	public static String readWeatherData(Context context) {
		return readData(context, "weather.txt");
	}

	public static String readForecastData(Context context) {
		return readData(context, "forecast.txt");
	}

	public static String readDailyForecastData(Context context) {
		return readData(context, "dailyforecast.txt");
	}

	/**
	 * Reads the cached file char by char from the private "log" directory; a missing or unreadable
	 * file gives an empty or partial string, never null.
	 */
	public static String readData(Context context, String fileName) {
		StringBuffer stringBuffer = new StringBuffer("");
		File dir = context.getDir("log", Context.MODE_PRIVATE);
		final File logFile = new File(dir + "/" + fileName);

		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(new FileInputStream(logFile), "UTF-8");
			int ch;
			while ((ch = isr.read()) != -1) {
				stringBuffer.append((char) ch);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e1) {
				}
			}
		}
		return stringBuffer.toString();
	}

	private void writeWeatherData(Context context, String response) {
		writeData(context, response, "weather.txt");
	}

	private void writeForecastData(Context context, String response) {
		writeData(context, response, "forecast.txt");
	}

	private void writeDailyForecastData(Context context, String response) {
		writeData(context, response, "dailyforecast.txt");
	}

	/**
	 * Overwrites the file (append false) so it holds only the latest response; errors are printed,
	 * not thrown.
	 */
	private void writeData(Context context, String response, String fileName) {
		File dir = context.getDir("log", Context.MODE_PRIVATE);
		final File logFile = new File(dir + "/" + fileName);

		OutputStream os = null;
		try {
			try {
				os = new BufferedOutputStream(new FileOutputStream(logFile, false));
				os.write(response.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches icon bytes from IMG_URL plus code in 1024-byte chunks and returns null on any
	 * failure; no base-URL override applies here.
	 */
	public byte[] getImage(String code) {
		HttpURLConnection con = null;
		InputStream is = null;
		try {
			con = (HttpURLConnection) (new URL(IMG_URL + code)).openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.connect();

			is = con.getInputStream();
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count;
			while ((count = is.read(buffer)) != -1) {
				baos.write(buffer, 0, count);
			}

			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (Exception e1) {
			}
			try {
				con.disconnect();
			} catch (Exception e2) {
			}
		}

		return null;
	}
}
