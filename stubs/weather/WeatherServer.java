// Stand-in for the weather server that MainActivity asks (api.met.no), which can't be reached
// here. An HTTP server on 127.0.0.1 that answers /weatherapi/locationforecast/1.9/?lat=LAT;lon=LON
// with the temperature of the reading nearest to LAT, LON in a readings file (one "lat lon celsius"
// a line), as a bare number; 400 when lat or lon is missing or not a number, 404 with no readings.
// Start: java stubs/weather/WeatherServer.java PORT READINGS. The app reaches it through the JVM's
// proxy settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}

	public static HttpServer start(int port, String readingsFile) throws IOException {
		final List<double[]> readings = new ArrayList<double[]>();
		for (String line : Files.readAllLines(Paths.get(readingsFile))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3) {
				readings.add(new double[] { Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
						Double.parseDouble(fields[2]) });
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/weatherapi/locationforecast/1.9/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = new HashMap<String, String>();
				String rawQuery = exchange.getRequestURI().getQuery();
				for (String pair : rawQuery == null ? new String[0] : rawQuery.split(";")) {
					String[] keyValue = pair.split("=", 2);
					query.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
				}
				int status = 404;
				String body = "no readings";
				try {
					double lat = Double.parseDouble(query.get("lat"));
					double lon = Double.parseDouble(query.get("lon"));
					double best = Double.MAX_VALUE;
					for (double[] reading : readings) {
						// Nearest here is the smallest squared difference in degrees between a
						// stored reading and the query. api.met.no instead forecasts for the
						// requested point itself.
						double distance = Math.pow(reading[0] - lat, 2) + Math.pow(reading[1] - lon, 2);
						if (distance < best) {
							best = distance;
							status = 200;
							body = String.valueOf(reading[2]);
						}
					}
				} catch (RuntimeException e) {
					status = 400;
					body = "lat and lon must be numbers";
				}
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}
}
