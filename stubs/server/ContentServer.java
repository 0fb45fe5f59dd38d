// Stand-in for the app's content server: a small HTTP server on loopback that answers the requests
// Common's URLs make (top order list, version file, package parts, serial codes) and serves the ad
// list with its icons and counts its impressions and conversions, working from the files in
// stubs/server/data and the packages Packages builds.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import jp.co.mitenex.voicesupplement.common.Common;

public class ContentServer {

	/** Where the server's data files are, relative to the project folder (the working directory). */
	public static final File DATA_DIR = new File("stubs/server/data");

	// Paths under the base URL, as Common.initSeverURL() builds its URLs from it. The serial ones are
	// String.format patterns (volume id, code) like Common's.
	static final String TOP_ORDER_LIST_PATH = "top_order_list";
	static final String DOWNLOAD_BASE_PATH = "download/";
	static final String CHECK_SERIALCODE_PATH = "serial/check/%d/%s";
	static final String UPDATE_SERIALCODE_PATH = "serial/update/%d/%s";
	static final String VERSION_CHECK_PATH = "version.json";
	static final String AD_LIST_PATH = "talterel/ads.json";
	/** Named by ads.json ("impression_url"); the ad SDK GETs it with articleId and euid. */
	static final String AD_IMPRESSION_PATH = "talterel/impression";
	/** Named by ads.json ("conversion_url"); the ad SDK GETs it with articleId, appId and euid. */
	static final String AD_CONVERSION_PATH = "talterel/conversion";
	/** Where ads.json's icon_url values ("icons/<name>.png") are, relative to the list. */
	static final String AD_DIR = "talterel/";
	static final String IMAGE_PATH = "images/";

	private static final String CHECK_INVALID = "0";
	private static final String CHECK_VALID = "1";
	private static final String CHECK_CONSUMED = "2";
	private static final String CONSUME_FAILED = "0";

	private final HttpServer httpServer;
	private final ExecutorService executor;
	private final String baseUrl;
	private final Map<String, byte[]> parts;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	private final String topOrderList;
	/** "<volume id> <code>" -> { passcode, used ("true"/"false") } */
	private final Map<String, String[]> serials = new HashMap<String, String[]>();
	private final Set<String> withheldParts = new HashSet<String>();
	/** Per reporting path (impressions, conversions): articleId -> reports received */
	private final Map<String, Map<String, Integer>> reports = new HashMap<String, Map<String, Integer>>();
	private volatile String versionDocument;
	private volatile String appsKey = Common.DOWNLOAD_APPS_KEY;

	private ContentServer(int port) throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
		parts = Packages.buildAllParts();
		topOrderList = buildTopOrderList();
		reports.put(AD_IMPRESSION_PATH, new HashMap<String, Integer>());
		reports.put(AD_CONVERSION_PATH, new HashMap<String, Integer>());
		drawAdIcons();
		versionDocument = readData("version.json");
		resetSerials();
		executor = Executors.newCachedThreadPool();
		httpServer.setExecutor(executor);
		httpServer.createContext("/", this::handle);
	}

	/**
	 * Starts a server on 127.0.0.1 at the port (0: a free one).
	 */
	public static ContentServer start(int port) throws IOException {
		ContentServer server = new ContentServer(port);
		server.httpServer.start();
		return server;
	}

	/** "http://127.0.0.1:<port>/", the value for the voicesupplement.server setting. */
	public String baseUrl() {
		return baseUrl;
	}

	public void stop() {
		httpServer.stop(0);
		executor.shutdownNow();
	}

	/** Serves the version file with this minVersion from now on. */
	public void setMinVersion(String minVersion) {
		versionDocument = versionDocument.replaceFirst("(\"minVersion\"\\s*:\\s*)\"[^\"]*\"",
				"$1\"" + Matcher.quoteReplacement(minVersion) + "\"");
	}

	/** Serves this text as the version file from now on (e.g. one that is not JSON). */
	public void setVersionDocument(String document) {
		versionDocument = document;
	}

	/** Reads serials.txt again: every code is back in the state the file gives. */
	public synchronized void resetSerials() throws IOException {
		serials.clear();
		for (String line : dataLines("serials.txt")) {
			String[] fields = line.split("\\s+");
			serials.put(fields[0] + " " + fields[1], new String[] { fields[2], String.valueOf("used".equals(fields[3])) });
		}
	}

	public synchronized boolean isSerialUsed(int volumeId, String code) {
		String[] serial = serials.get(volumeId + " " + code);
		return serial != null && Boolean.parseBoolean(serial[1]);
	}

	/** The apps_key the server accepts from now on (at start: the app's Common.DOWNLOAD_APPS_KEY). */
	public void setAppsKey(String key) {
		appsKey = key;
	}

	/** Makes the package part of this name ("vol2_3") answer 404, as a part missing on the server. */
	public synchronized void withholdPart(String partName) {
		withheldParts.add(partName);
	}

	/** How many impressions of the ad with this articleId arrived. */
	public synchronized int impressionCount(String articleId) {
		return reports.get(AD_IMPRESSION_PATH).getOrDefault(articleId, 0);
	}

	/** How many conversions of the ad with this articleId arrived. */
	public synchronized int conversionCount(String articleId) {
		return reports.get(AD_CONVERSION_PATH).getOrDefault(articleId, 0);
	}

	/**
	 * Runs the server on its own: java server.ContentServer [port] (default 8080, Common's default), in
	 * the project folder.
	 */
	public static void main(String[] args) throws IOException {
		ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Content server on " + server.baseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath().substring(1);
			String query = exchange.getRequestURI().getRawQuery();
			String target = query == null ? path : path + "?" + query;
			Map<String, String> fields = formFields(exchange);
			boolean keyMatches = appsKey.equals(fields.get("apps_key"));
			Matcher matcher;

			if (path.equals(VERSION_CHECK_PATH)) {
				reply(exchange, 200, "application/json", versionDocument);
			} else if (path.equals(AD_LIST_PATH)) {
				File ads = new File(DATA_DIR, "ads.json");
				reply(exchange, ads.exists() ? 200 : 404, "application/json", ads.exists() ? Files.readAllBytes(ads.toPath()) : new byte[0]);
			} else if (reports.containsKey(path) && fields.containsKey("articleId")) {
				synchronized (this) {
					reports.get(path).merge(fields.get("articleId"), 1, Integer::sum);
				}
				reply(exchange, 200, "text/plain", "1");
			} else if (images.containsKey(path)) {
				reply(exchange, 200, "image/png", images.get(path));
			} else if (path.equals(TOP_ORDER_LIST_PATH)) {
				reply(exchange, keyMatches ? 200 : 403, "application/json", keyMatches ? topOrderList : "");
			} else if ((matcher = formatMatcher(CHECK_SERIALCODE_PATH, target)).matches()) {
				reply(exchange, keyMatches ? 200 : 403, "text/plain", keyMatches ? checkSerial(matcher.group(1), matcher.group(2)) : "");
			} else if ((matcher = formatMatcher(UPDATE_SERIALCODE_PATH, target)).matches()) {
				reply(exchange, keyMatches ? 200 : 403, "text/plain", keyMatches ? consumeSerial(matcher.group(1), matcher.group(2)) : "");
			} else if (path.startsWith(DOWNLOAD_BASE_PATH) && part(path.substring(DOWNLOAD_BASE_PATH.length())) != null) {
				byte[] part = part(path.substring(DOWNLOAD_BASE_PATH.length()));
				reply(exchange, keyMatches ? 200 : 403, "application/octet-stream", keyMatches ? part : new byte[0]);
			} else {
				reply(exchange, 404, "text/plain", "");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", "");
		}
	}

	private synchronized byte[] part(String name) {
		return withheldParts.contains(name) ? null : parts.get(name);
	}

	private synchronized String checkSerial(String volumeId, String code) {
		String[] serial = serials.get(volumeId + " " + code);
		if (serial == null) {
			return CHECK_INVALID;
		}
		return Boolean.parseBoolean(serial[1]) ? CHECK_CONSUMED : CHECK_VALID;
	}

	private synchronized String consumeSerial(String volumeId, String code) {
		String[] serial = serials.get(volumeId + " " + code);
		if (serial == null || Boolean.parseBoolean(serial[1])) {
			return CONSUME_FAILED;
		}
		serial[1] = "true";
		return serial[0];
	}

	/**
	 * Matches a request against a String.format pattern of Common's: %d takes digits, %s a value
	 * up to the next separator.
	 */
	private static Matcher formatMatcher(String format, String target) {
		StringBuilder regex = new StringBuilder();
		for (String piece : format.split("(?=%[ds])|(?<=%[ds])")) {
			if (piece.equals("%d")) {
				regex.append("(\\d+)");
			} else if (piece.equals("%s")) {
				regex.append("([^/?&]*)");
			} else {
				regex.append(Pattern.quote(piece));
			}
		}
		return Pattern.compile(regex.toString()).matcher(target);
	}

	/**
	 * The list from top_order.txt: one entry per line, "no" being its index; a url or image
	 * without a scheme is on this server, and an image there is drawn here. A type 2 entry's
	 * android_url is an ad's market id, passed on as it is.
	 */
	private String buildTopOrderList() throws IOException {
		StringBuilder json = new StringBuilder("[");
		List<String> lines = dataLines("top_order.txt");
		for (int no = 0; no < lines.size(); no++) {
			String[] fields = lines.get(no).split("\\s+");
			String image = fields[2].equals("-") ? "" : fields[2];
			if (image.startsWith(IMAGE_PATH)) {
				images.put(image, drawImage(no));
			}
			json.append(no == 0 ? "" : ",").append(String.format(
					"{\"no\":\"%d\",\"image\":\"%s\",\"android_url\":\"%s\",\"type\":\"%s\"}",
					no, onServer(image), fields[0].equals("2") ? fields[1] : onServer(fields[1]), fields[0]));
		}
		return json.append("]").toString();
	}

	private String onServer(String value) {
		return (value.isEmpty() || value.contains("://") || value.matches("\\d+")) ? value : baseUrl + value;
	}

	/**
	 * A plain icon for each icon_url of ads.json, one solid colour each, the hues spread over the
	 * list so that neighbours differ.
	 */
	private void drawAdIcons() throws IOException {
		File ads = new File(DATA_DIR, "ads.json");
		if (!ads.exists()) {
			return;
		}
		Matcher icon = Pattern.compile("\"icon_url\"\\s*:\\s*\"([^\"]+)\"").matcher(readData("ads.json"));
		List<String> paths = new ArrayList<String>();
		while (icon.find()) {
			paths.add(AD_DIR + icon.group(1));
		}
		for (int i = 0; i < paths.size(); i++) {
			images.put(paths.get(i), drawImage(96, 96, Color.getHSBColor((float) i / paths.size(), 0.7f, 0.8f), false));
		}
	}

	/**
	 * A plain banner picture in the cover's proportions, its colour taken from the entry index.
	 */
	private static byte[] drawImage(int no) throws IOException {
		return drawImage(320, 480, Color.getHSBColor(no / 7f, 0.6f, 0.9f), true);
	}

	/** A PNG of one colour; a banner has a white band across it. */
	private static byte[] drawImage(int width, int height, Color color, boolean banner) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		if (banner) {
			graphics.setColor(Color.WHITE);
			graphics.fillRect(20, 200, 280, 80);
		}
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static String readData(String name) throws IOException {
		return new String(Files.readAllBytes(new File(DATA_DIR, name).toPath()), StandardCharsets.UTF_8);
	}

	/** The file's lines, without blank ones and "#" comments. */
	private static List<String> dataLines(String name) throws IOException {
		List<String> lines = Files.readAllLines(new File(DATA_DIR, name).toPath(), StandardCharsets.UTF_8);
		lines.replaceAll(String::trim);
		lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
		return lines;
	}

	/**
	 * The request's fields: from the query, and from a multipart or url-encoded body.
	 */
	private static Map<String, String> formFields(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		addUrlEncoded(fields, exchange.getRequestURI().getRawQuery());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (type != null && type.startsWith("multipart/form-data") && boundary.find()) {
			for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
				if (name.find()) {
					fields.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
				}
			}
		} else {
			addUrlEncoded(fields, body);
		}
		return fields;
	}

	private static void addUrlEncoded(Map<String, String> fields, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		reply(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** A HEAD request, or an empty body, gets the status and headers only. */
	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
		exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
		if (!noBody) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
