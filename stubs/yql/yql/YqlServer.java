/*
 * Stand-in for Yahoo's YQL web service (query.yahooapis.com, retired), for tests and the start
 * command: an HTTP server on 127.0.0.1 answering the two queries the app sends, a place search
 * (geo.places) and a forecast (weather.forecast), from the table stubs/yql/places.tsv.
 * Temperatures there are in Celsius and are converted when Fahrenheit is asked for.
 */
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers only the place-search and forecast query shapes that PLACES and FORECAST match, unlike
 * YQL, which ran any query in its language; any other query still gets status 200 and an empty
 * results element. A place search matches table names by case-insensitive prefix, and a forecast
 * gives one day, today, from the row's fixed values, with the request time as its dates.
 */
public class YqlServer {
	private static final Pattern PLACES = Pattern.compile("from\\s*geo\\.places\\s+where\\s+text=\"(.*)\\*\"");
	private static final Pattern FORECAST = Pattern.compile("from weather\\.forecast where woeid=(\\w+) AND u='([cf])'");
	private static String address;

	private final List<Map<String, String>> places = new ArrayList<>();

	/** Starts the server once, on a free port, and returns its address ("http://127.0.0.1:port"). */
	public static synchronized String start() throws IOException {
		if (address == null) {
			final YqlServer yql = new YqlServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/v1/public/yql", exchange -> yql.answer(exchange));
			server.start();
			address = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		return address;
	}

	private YqlServer() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("stubs/yql/places.tsv"), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t");
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t");
			Map<String, String> place = new HashMap<>();
			for (int i = 0; i < columns.length; i++)
				place.put(columns[i], cells[i]);
			places.add(place);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String q = "";
		for (String param : exchange.getRequestURI().getRawQuery().split("&"))
			if (param.startsWith("q="))
				q = URLDecoder.decode(param.substring(2), "UTF-8");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" "
				+ "xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><results>\n");
		Matcher placeQuery = PLACES.matcher(q), forecastQuery = FORECAST.matcher(q);
		if (placeQuery.find()) {
			String prefix = placeQuery.group(1).toLowerCase(Locale.ROOT);
			for (Map<String, String> p : places)
				if (p.get("name").toLowerCase(Locale.ROOT).startsWith(prefix))
					xml.append("<place><woeid>").append(p.get("woeid")).append("</woeid><name>").append(escape(p.get("name")))
							.append("</name><admin1>").append(escape(p.get("admin1"))).append("</admin1><country>")
							.append(escape(p.get("country"))).append("</country><locality1 type=\"")
							.append(p.get("locality_type")).append("\">").append(escape(p.get("name")))
							.append("</locality1></place>\n");
		} else if (forecastQuery.find()) {
			boolean fahrenheit = forecastQuery.group(2).equals("f");
			for (Map<String, String> p : places)
				if (p.get("woeid").equals(forecastQuery.group(1)))
					forecast(xml, p, fahrenheit);
		}
		byte[] body = xml.append("</results></query>\n").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void forecast(StringBuilder xml, Map<String, String> p, boolean fahrenheit) {
		Date now = new Date();
		String time = new SimpleDateFormat("EEE, dd MMM yyyy h:mm a", Locale.US).format(now)
				.replace("AM", "am").replace("PM", "pm");
		String unit = fahrenheit ? "F" : "C";
		xml.append("<channel><lastBuildDate>").append(time).append("</lastBuildDate>\n")
				.append("<yweather:location city=\"").append(escape(p.get("name"))).append("\" region=\"")
				.append(escape(p.get("admin1"))).append("\" country=\"").append(escape(p.get("country"))).append("\"/>\n")
				.append("<yweather:units temperature=\"").append(unit).append("\"/>\n")
				.append("<yweather:wind chill=\"").append(temp(p.get("temp_c"), fahrenheit)).append("\" direction=\"")
				.append(p.get("wind_direction")).append("\" speed=\"").append(p.get("wind_kmh")).append("\"/>\n")
				.append("<yweather:atmosphere humidity=\"").append(p.get("humidity")).append("\"/>\n")
				.append("<yweather:astronomy sunrise=\"").append(p.get("sunrise")).append("\" sunset=\"")
				.append(p.get("sunset")).append("\"/>\n")
				.append("<item><yweather:condition text=\"").append(escape(p.get("text"))).append("\" code=\"")
				.append(p.get("code")).append("\" temp=\"").append(temp(p.get("temp_c"), fahrenheit))
				.append("\" date=\"").append(time).append("\"/>\n")
				.append("<yweather:forecast day=\"").append(new SimpleDateFormat("EEE", Locale.US).format(now))
				.append("\" high=\"").append(temp(p.get("high_c"), fahrenheit)).append("\" low=\"")
				.append(temp(p.get("low_c"), fahrenheit)).append("\" text=\"").append(escape(p.get("forecast_text")))
				.append("\" code=\"").append(p.get("forecast_code")).append("\"/>\n</item></channel>\n");
	}

	private static String temp(String celsius, boolean fahrenheit) {
		int c = Integer.parseInt(celsius);
		return Integer.toString(fahrenheit ? (int) Math.round(c * 9 / 5.0 + 32) : c);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
