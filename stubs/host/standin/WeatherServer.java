/*
 * Stand-in for the weather web service (api.openweathermap.org/data/2.5) that
 * de.meldaza.personalcalendar.utils.WeatherHttpClient calls. A small HTTP server on 127.0.0.1
 * answers the client's requests "weather", "forecast" (3-hour), "forecast/daily" (with cnt) and
 * "find" with replies in the service's JSON shapes, computed from the request: the city and
 * country of the query, coordinates and weather derived from the city name, times from now, the
 * day count from cnt and temperatures in the asked units. An empty query is answered like an
 * unknown city (404). start() points WeatherHttpClient at it through the system property
 * "weather.service".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local weather service for the tests.
 */
public class WeatherServer {

	/** Property that WeatherHttpClient reads for the service it calls. */
	public static final String PROPERTY = "weather.service";
	private static final String PATH = "/data/2.5/";

	/** Weather codes the replies cycle through: id, description, icon number, cloud percent, rain or snow per 3 hours. */
	private static final Object[][] CONDITIONS = {
		{ 800, "clear sky", "01", 0, 0.0 },
		{ 801, "few clouds", "02", 20, 0.0 },
		{ 802, "scattered clouds", "03", 45, 0.0 },
		{ 804, "overcast clouds", "04", 90, 0.0 },
		{ 500, "light rain", "10", 80, 0.6 },
		{ 501, "moderate rain", "10", 95, 3.2 },
	};

	private static HttpServer sServer;

	/**
	 * Starts the server (once) on a free port of 127.0.0.1 and points WeatherHttpClient at it.
	 */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			sServer.createContext(PATH, WeatherServer::answer);
			sServer.start();
		}
		System.setProperty(PROPERTY, "http://127.0.0.1:" + sServer.getAddress().getPort() + PATH);
	}

	/**
	 * Stops the server; WeatherHttpClient addresses the real service again.
	 */
	public static synchronized void stop() {
		System.clearProperty(PROPERTY);
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestURI().getPath().substring(PATH.length());
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		City city = City.of(query.get("q"));
		String units = query.containsKey("units") ? query.get("units") : "";
		int status = 200;
		String body;
		if (city == null) {
			status = 404;
			body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
		} else if (request.equals("weather")) {
			body = current(city, units);
		} else if (request.equals("forecast")) {
			body = forecast(city, units);
		} else if (request.equals("forecast/daily")) {
			int cnt = query.containsKey("cnt") ? Integer.parseInt(query.get("cnt")) : 7;
			body = daily(city, units, Math.max(1, Math.min(cnt, 16)));
		} else if (request.equals("find")) {
			body = "{\"message\":\"accurate\",\"cod\":\"200\",\"count\":1,\"list\":[" + current(city, units) + "]}";
		} else {
			status = 404;
			body = "{\"cod\":\"404\",\"message\":\"Internal error\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Current weather, also the shape of one "find" hit. */
	private static String current(City city, String units) {
		long now = System.currentTimeMillis() / 1000;
		Object[] c = city.condition(now / 10800);
		double t = city.celsius(now);
		return "{\"id\":" + city.id + ",\"name\":" + quote(city.name) + ",\"coord\":" + city.coord()
				+ ",\"main\":{\"temp\":" + num(temp(t, units)) + ",\"temp_min\":" + num(temp(t - 1.5, units))
				+ ",\"temp_max\":" + num(temp(t + 1.5, units)) + ",\"pressure\":1015,\"humidity\":70}"
				+ ",\"dt\":" + now + ",\"sys\":{\"country\":" + quote(city.country) + "}"
				+ ",\"weather\":[" + weather(c, city.isDay(now)) + "],\"clouds\":{\"all\":" + c[3] + "},\"cod\":200}";
	}

	/** 5 days in 3-hour slots, from the slot that holds now. */
	private static String forecast(City city, String units) {
		long first = System.currentTimeMillis() / 1000 / 10800 * 10800;
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < 40; i++) {
			long dt = first + i * 10800L;
			Object[] c = city.condition(dt / 10800);
			double t = city.celsius(dt);
			if (i > 0)
				list.append(',');
			list.append("{\"dt\":").append(dt)
				.append(",\"main\":{\"temp\":").append(num(temp(t, units)))
				.append(",\"temp_min\":").append(num(temp(t - 1, units)))
				.append(",\"temp_max\":").append(num(temp(t + 1, units)))
				.append(",\"pressure\":1015,\"humidity\":70}")
				.append(",\"weather\":[").append(weather(c, city.isDay(dt))).append(']')
				.append(",\"clouds\":{\"all\":").append(c[3]).append('}');
			if ((Double) c[4] > 0)
				list.append(",\"rain\":{\"3h\":").append(num((Double) c[4])).append('}');
			list.append(",\"dt_txt\":\"").append(String.format(Locale.US, "%tF %<tT", utc(dt))).append("\"}");
		}
		return "{\"cod\":\"200\",\"message\":0,\"cnt\":40,\"list\":[" + list + "],\"city\":" + city.json() + "}";
	}

	/** cnt days from today, each at local noon. */
	private static String daily(City city, String units, int cnt) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 12);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < cnt; i++) {
			long dt = day.getTimeInMillis() / 1000;
			Object[] c = city.condition(dt / 86400);
			if (i > 0)
				list.append(',');
			list.append("{\"dt\":").append(dt).append(",\"temp\":{")
				.append("\"day\":").append(num(temp(city.celsius(dt + 2 * 3600), units)))
				.append(",\"min\":").append(num(temp(city.celsius(dt - 9 * 3600), units)))
				.append(",\"max\":").append(num(temp(city.celsius(dt + 3 * 3600), units)))
				.append(",\"night\":").append(num(temp(city.celsius(dt + 10 * 3600), units)))
				.append(",\"eve\":").append(num(temp(city.celsius(dt + 6 * 3600), units)))
				.append(",\"morn\":").append(num(temp(city.celsius(dt - 3 * 3600), units)))
				.append("},\"pressure\":1015,\"humidity\":70")
				.append(",\"weather\":[").append(weather(c, true)).append(']')
				.append(",\"clouds\":").append(c[3]);
			if ((Double) c[4] > 0)
				list.append(",\"rain\":").append(num((Double) c[4] * 8));
			list.append('}');
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return "{\"city\":" + city.json() + ",\"cod\":\"200\",\"message\":0,\"cnt\":" + cnt + ",\"list\":[" + list + "]}";
	}

	private static String weather(Object[] c, boolean day) {
		return "{\"id\":" + c[0] + ",\"main\":\"\",\"description\":" + quote((String) c[1])
				+ ",\"icon\":\"" + c[2] + (day ? "d" : "n") + "\"}";
	}

	/** Celsius in the units asked for: metric, imperial, otherwise Kelvin (the service's default). */
	private static double temp(double celsius, String units) {
		if ("metric".equals(units))
			return celsius;
		if ("imperial".equals(units))
			return celsius * 9 / 5 + 32;
		return celsius + 273.15;
	}

	private static Calendar utc(long seconds) {
		Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), Locale.US);
		cal.setTimeInMillis(seconds * 1000);
		return cal;
	}

	private static String num(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.append('"').toString();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> map = new HashMap<>();
		if (rawQuery == null)
			return map;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * The place of a query "City" or "City, CC": its name with capitals, the country given or the
	 * one of the default locale, and coordinates and weather that follow from the name.
	 */
	private static class City {
		final String name;
		final String country;
		final int id;
		final double lat;
		final double lon;

		private City(String name, String country) {
			this.name = name;
			this.country = country;
			this.id = (name.toLowerCase(Locale.ROOT) + "," + country).hashCode() & 0x7fffffff;
			this.lat = (id % 12000) / 100.0 - 60;
			this.lon = (id / 12000 % 36000) / 100.0 - 180;
		}

		static City of(String q) {
			if (q == null || q.trim().isEmpty())
				return null;
			String[] parts = q.split(",", 2);
			if (parts[0].trim().isEmpty())
				return null;
			StringBuilder name = new StringBuilder();
			for (String word : parts[0].trim().split("\\s+")) {
				if (name.length() > 0)
					name.append(' ');
				name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
			}
			String country = parts.length > 1 ? parts[1].trim().toUpperCase(Locale.ROOT) : Locale.getDefault().getCountry();
			return new City(name.toString(), country.isEmpty() ? "DE" : country);
		}

		/** Warmer near the equator, warmest in the local afternoon, changing slowly from day to day. */
		double celsius(long seconds) {
			double localHour = ((seconds % 86400) / 3600.0 + lon / 15 + 24) % 24;
			return 25 - Math.abs(lat) * 0.4 + 5 * Math.sin(2 * Math.PI * (localHour - 9) / 24)
					+ 3 * Math.sin(seconds / 86400.0 / 2 + id);
		}

		boolean isDay(long seconds) {
			double localHour = ((seconds % 86400) / 3600.0 + lon / 15 + 24) % 24;
			return localHour >= 6 && localHour < 18;
		}

		Object[] condition(long period) {
			return CONDITIONS[(int) ((id + period) % CONDITIONS.length)];
		}

		String coord() {
			return "{\"lon\":" + num(lon) + ",\"lat\":" + num(lat) + "}";
		}

		String json() {
			return "{\"id\":" + id + ",\"name\":" + quote(name) + ",\"coord\":" + coord()
					+ ",\"country\":" + quote(country) + "}";
		}
	}
}
