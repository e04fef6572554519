package de.meldaza.personalcalendar.utils;

/**
 * A city found by the weather service. Its text, "City, CC", is what the city lists show and what
 * the weather queries send as the place.
 */
public class Location {

	private String mCity;
	private String mCountry;

	/**
	 * @param city name of the city
	 * @param country two-letter country code, may be empty
	 */
	public Location(String city, String country) {
		mCity = city;
		mCountry = country;
	}

	public String getCity() {
		return mCity;
	}

	public String getCountry() {
		return mCountry;
	}

	/**
	 * The query text of this place, e.g. "Berlin, DE"; only the city when the country is unknown.
	 */
	@Override
	public String toString() {
		if (mCountry == null || mCountry.length() == 0)
			return mCity;
		return mCity + ", " + mCountry;
	}
}
