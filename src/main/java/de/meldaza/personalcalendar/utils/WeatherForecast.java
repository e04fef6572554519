package de.meldaza.personalcalendar.utils;

import java.util.ArrayList;

/**
 * A forecast: its entries in time order. In a daily forecast entry i is the day i days after
 * today; in a 3-hour forecast the entries are the 3-hour slots.
 */
public class WeatherForecast {

	private ArrayList<DayForecast> mList = new ArrayList<DayForecast>();

	/**
	 * Appends the next entry; entries must come in time order.
	 */
	public void addForecast(DayForecast forecast) {
		mList.add(forecast);
	}

	/**
	 * @return the entry at index i, or null when there is none
	 */
	public DayForecast getForecast(int i) {
		if (i < 0 || i >= mList.size())
			return null;
		return mList.get(i);
	}

	public int size() {
		return mList.size();
	}

	/**
	 * The live list of entries (adapters keep and show it).
	 */
	public ArrayList<DayForecast> getList() {
		return mList;
	}
}
