/*
 * Stand-in for the organisation search web service that ya.YaUtils asks, which cannot be reached
 * from these machines (test-side only). A small HTTP server on 127.0.0.1 over its own data file,
 * stubs/host/data/companies.json:
 * - GET /v1/?text=...&ll=lon,lat&spn=width,height answers the companies whose name or category
 *   contains text (ignoring case) and whose point lies inside the box centred on ll, spn degrees
 *   wide and high, as the features of a GeoJSON FeatureCollection with properties.CompanyMetaData
 *   (name, address, Phones[].formatted, Categories[].name) and geometry.coordinates [lon, lat].
 *   A request without text, ll or spn gets 400.
 * - GET /words.txt serves stubs/host/data/words.txt, the keyword list of the words update.
 * Other paths get 404. Tests start it with start(0) and point the app's settings
 * ya_search_url_pref and ya_words_url_pref at searchUrl() and wordsUrl().
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=me.dialer.DialerOne.host.YaSearchStandIn
 * (add -Dstandin.port=PORT for a fixed port; it prints the two addresses).
 */
package me.dialer.DialerOne.host;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class YaSearchStandIn {

	/** The data files, relative to the project directory. */
	public static final String DATA_FILE = "stubs/host/data/companies.json";
	public static final String WORDS_FILE = "stubs/host/data/words.txt";

	private final HttpServer mServer;
	private final JSONArray mCompanies;

	private YaSearchStandIn(HttpServer server, JSONArray companies) {
		mServer = server;
		mCompanies = companies;
	}

	/** Reads the data file and starts serving on 127.0.0.1:port; port 0 takes a free one. */
	public static YaSearchStandIn start(int port) throws IOException, JSONException {
		final JSONArray companies = new JSONObject(new String(Files.readAllBytes(new File(DATA_FILE).toPath()),
				StandardCharsets.UTF_8)).getJSONArray("companies");
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final YaSearchStandIn standIn = new YaSearchStandIn(server, companies);
		server.createContext("/v1/", exchange -> standIn.search(exchange));
		server.createContext("/words.txt", exchange -> respond(exchange, 200, "text/plain; charset=utf-8",
				Files.readAllBytes(new File(WORDS_FILE).toPath())));
		server.start();
		return standIn;
	}

	public String searchUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1/";
	}

	public String wordsUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/words.txt";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void search(HttpExchange exchange) throws IOException {
		final Map<String, String> params = new HashMap<String, String>();
		final String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		if (!params.containsKey("text") || !params.containsKey("ll") || !params.containsKey("spn")) {
			respond(exchange, 400, "text/plain", "text, ll and spn are required".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			final String text = params.get("text").toLowerCase(Locale.ROOT);
			final String[] ll = params.get("ll").split(",");
			final String[] spn = params.get("spn").split(",");
			final double lon = Double.parseDouble(ll[0]);
			final double lat = Double.parseDouble(ll[1]);
			final JSONArray features = new JSONArray();
			for (int i = 0; i < mCompanies.length(); i++) {
				final JSONObject company = mCompanies.getJSONObject(i);
				final JSONArray point = company.getJSONArray("coordinates");
				final boolean matches = company.getString("name").toLowerCase(Locale.ROOT).contains(text)
						|| company.getString("category").toLowerCase(Locale.ROOT).contains(text);
				final boolean inside = Math.abs(point.getDouble(0) - lon) <= Double.parseDouble(spn[0]) / 2
						&& Math.abs(point.getDouble(1) - lat) <= Double.parseDouble(spn[1]) / 2;
				if (matches && inside) {
					features.put(feature(company));
				}
			}
			final JSONObject answer = new JSONObject().put("type", "FeatureCollection").put("features", features);
			respond(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			respond(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject feature(JSONObject company) throws JSONException {
		final JSONArray phones = new JSONArray();
		final JSONArray numbers = company.getJSONArray("phones");
		for (int i = 0; i < numbers.length(); i++) {
			phones.put(new JSONObject().put("type", "phone").put("formatted", numbers.getString(i)));
		}
		final JSONObject meta = new JSONObject()
				.put("name", company.getString("name"))
				.put("address", company.getString("address"))
				.put("Categories", new JSONArray().put(new JSONObject().put("name", company.getString("category"))))
				.put("Phones", phones);
		return new JSONObject().put("type", "Feature")
				.put("geometry", new JSONObject().put("type", "Point").put("coordinates", company.getJSONArray("coordinates")))
				.put("properties", new JSONObject().put("name", company.getString("name")).put("CompanyMetaData", meta));
	}

	private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		final YaSearchStandIn standIn = start(Integer.getInteger("standin.port", 0));
		System.out.println("Organisation search stand-in: " + standIn.searchUrl() + " (ya_search_url_pref)");
		System.out.println("Keyword list: " + standIn.wordsUrl() + " (ya_words_url_pref)");
		System.out.println("Press Ctrl+C to stop.");
		Thread.currentThread().join();
	}
}
