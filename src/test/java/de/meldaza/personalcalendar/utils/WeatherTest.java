/*
 * Checks WeatherHttpClient and JSONWeatherParser against a local WeatherServer that is started
 * before and stopped after each test. The client returns raw JSON strings, and the parser turns
 * them into a WeatherForecast or a CityList. Four cases are covered: a daily forecast, a city
 * search whose result feeds a three-hour forecast, a blank city, and handmade JSON that checks how
 * past days and missing rain are handled.
 */
package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import standin.WeatherServer;

/**
 * The weather forecast and the city search, fetched by WeatherHttpClient from the local stand-in
 * of the weather service and read by JSONWeatherParser.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	private Context mContext;

	@Before
	public void setUp() throws Exception {
		// The server runs only between setUp and tearDown, so every test talks to a freshly
		// started one.
		WeatherServer.start();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		WeatherServer.stop();
	}

	@Test
	public void dailyForecastIsReadIntoDaysFromToday() throws Exception {
		// The fifth argument "3" here and "0" below select the daily list with three entries and
		// the three-hour list, as the asserts show.
		String data = new WeatherHttpClient().getForecastWeatherData(mContext, "Berlin, DE", "en", "metric", "3", null, false);
		WeatherForecast forecast = JSONWeatherParser.getDailyForecastWeather(data);

		assertEquals(3, forecast.size());
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 3; i++) {
			Calendar date = Calendar.getInstance();
			// Timestamps are in seconds. Entry i must fall on today's day of year plus i.
			date.setTimeInMillis(forecast.getForecast(i).timestamp * 1000);
			assertEquals("day " + i, day.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		DayForecast today = forecast.getForecast(0);
		assertTrue(today.forecastTemp.min <= today.forecastTemp.day && today.forecastTemp.day <= today.forecastTemp.max);
		assertTrue(today.weather.currentCondition.getWeatherId() > 0);
		assertEquals("Berlin, DE", today.weather.location.toString());
		// An index past the end returns null rather than throwing.
		assertNull(forecast.getForecast(3));
	}

	@Test
	public void foundCityIsTheQueryOfItsThreeHourForecast() throws Exception {
		WeatherHttpClient client = new WeatherHttpClient();
		CityList cities = JSONWeatherParser.findCity(client.findCityData("rome, it", "en", "metric"));
		assertEquals(1, cities.size());
		Location rome = cities.getLocation(0);
		assertEquals("Rome, IT", rome.toString());

		// The found location's toString(), for example "Rome, IT", is used as the forecast query,
		// so search results feed straight into the forecast lookup.
		WeatherForecast forecast = JSONWeatherParser.getForecastWeather(
				client.getForecastWeatherData(mContext, rome.toString(), "en", "metric", "0", null, false));
		// 40 entries three hours apart cover 40 × 3 = 120 hours, five days.
		assertEquals(40, forecast.size());
		long now = System.currentTimeMillis() / 1000;
		// The first entry is the slot that contains the current time.
		assertTrue(forecast.getForecast(0).timestamp <= now && now < forecast.getForecast(1).timestamp);
		assertEquals(3 * 3600, forecast.getForecast(1).timestamp - forecast.getForecast(0).timestamp);
		assertEquals("Rome", forecast.getForecast(0).weather.location.getCity());
	}

	@Test
	public void unknownCityGivesNoForecastAndNoCities() throws Exception {
		WeatherHttpClient client = new WeatherHttpClient();
		// A blank city gives no forecast data (null). The city search does return a string, but
		// findCity rejects it with an exception.
		assertNull(client.getForecastWeatherData(mContext, " ", "en", "metric", "0", null, false));
		final String cities = client.findCityData(" ", "en", "metric");
		assertThrows(Exception.class, () -> JSONWeatherParser.findCity(cities));
	}

	@Test
	public void daysBeforeTodayAreLeftOut() throws Exception {
		long today = System.currentTimeMillis() / 1000;
		// Entries for yesterday, today and tomorrow, in seconds from now.
		String data = "{\"city\":{\"name\":\"Oslo\",\"country\":\"NO\"},\"cod\":\"200\",\"list\":["
				+ day(today - 86400, 800) + "," + day(today, 500) + "," + day(today + 86400, 801) + "]}";

		WeatherForecast forecast = JSONWeatherParser.getDailyForecastWeather(data);

		// Yesterday's entry is dropped, so today's id 500 comes first.
		assertEquals(2, forecast.size());
		assertEquals(500, forecast.getForecast(0).weather.currentCondition.getWeatherId());
		assertEquals(2.5f, forecast.getForecast(0).weather.rain.getAmmount(), 0.001f);
		// An entry with no "rain" key reads as a rain amount of 0.
		assertEquals(0f, forecast.getForecast(1).weather.rain.getAmmount(), 0.001f);
	}

	/**
	 * One daily entry with fixed temperatures. Only id 500 gets a "rain" value of 2.5.
	 */
	private static String day(long dt, int id) {
		return "{\"dt\":" + dt + ",\"temp\":{\"day\":12,\"min\":8,\"max\":14,\"night\":7,\"eve\":11,\"morn\":9},"
				+ "\"weather\":[{\"id\":" + id + ",\"description\":\"x\",\"icon\":\"01d\"}],\"clouds\":40"
				+ (id == 500 ? ",\"rain\":2.5" : "") + "}";
	}
}
