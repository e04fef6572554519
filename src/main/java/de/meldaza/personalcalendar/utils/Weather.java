package de.meldaza.personalcalendar.utils;

/**
 * Conditions of one forecast entry: the weather code with its text and icon, the cloud cover, rain
 * and snow, and the place the forecast is for. Filled by JSONWeatherParser; parts the weather
 * service leaves out read as 0.
 */
public class Weather {

	/**
	 * Place of the forecast; null when the service named none.
	 */
	public Location location;
	public CurrentCondition currentCondition = new CurrentCondition();
	public Clouds clouds = new Clouds();
	public Precipitation rain = new Precipitation();
	public Precipitation snow = new Precipitation();

	/**
	 * Weather code (e.g. 500 light rain, 800 clear sky), its description and the icon code, whose
	 * trailing "d" or "n" tells day from night (e.g. "10n").
	 */
	public static class CurrentCondition {
		int weatherId;
		String descr = "";
		String icon = "";

		public int getWeatherId() {
			return weatherId;
		}

		public String getDescr() {
			return descr;
		}

		public String getIcon() {
			return icon;
		}
	}

	/**
	 * Cloud cover in percent.
	 */
	public static class Clouds {
		int perc;

		public int getPerc() {
			return perc;
		}
	}

	/**
	 * Rain or snow in mm over the forecast period (3 hours or a day).
	 */
	public static class Precipitation {
		float ammount;

		public float getAmmount() {
			return ammount;
		}
	}
}
