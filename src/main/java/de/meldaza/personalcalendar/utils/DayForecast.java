/*
 * Holds one forecast entry: its timestamp, weather, a set of day-part temperatures and a time
 * string, and formats the timestamp with a shared default-pattern date format that treats it as
 * milliseconds.
 */
package de.meldaza.personalcalendar.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DayForecast {

	private static SimpleDateFormat sdf = new SimpleDateFormat();
	public long timestamp;
	public Weather weather = new Weather();
	public ForecastTemp forecastTemp = new ForecastTemp();
	public String strTime;

	public class ForecastTemp {
		public float day;
		public float min;
		public float max;
		public float night;
		public float eve;
		public float morning;
	}

	public String getStringDate() {
		return sdf.format(new Date(timestamp));
	}
}
