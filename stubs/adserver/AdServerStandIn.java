/*
 * Stand-in for the AdAgio ad server, which can't be had here: a plain HTTP server on 127.0.0.1
 * that answers the SDK's ad requests with a small HTML ad and its tracking calls with 200, and
 * records what it gets. Not the real ad server: it serves no campaigns and counts nothing.
 *
 * By hand: java stubs/adserver/AdServerStandIn.java PORT [AD_PATH [POSITION...]]
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServerStandIn {

	/** One request as the stand-in got it. */
	public static class Request {
		public final String path, query, cookie, userAgent;

		Request(String path, String query, String cookie, String userAgent) {
			this.path = path;
			this.query = query;
			this.cookie = cookie;
			this.userAgent = userAgent;
		}

		public Map<String, String> params() throws UnsupportedEncodingException {
			Map<String, String> params = new HashMap<>();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			return params;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<>();
	/** While set, every path but the ad request's is answered with 500. */
	public volatile boolean refusing;
	/** While above 0, every answer waits this many milliseconds. */
	public volatile long delayMillis;

	private final HttpServer server;
	private final String adPath;
	private final List<String> positions;
	private final AtomicInteger visitors = new AtomicInteger();

	/** Serves ads at adPath for the given positions only; port 0 takes a free port. */
	public AdServerStandIn(int port, String adPath, String... positions) throws IOException {
		this.adPath = adPath;
		this.positions = Arrays.asList(positions);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address of the ad request, for the SDK's adagiosdk.server setting. */
	public String adUrl() {
		return url(adPath);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Request request = new Request(uri.getPath(), uri.getRawQuery(), cookie,
				exchange.getRequestHeaders().getFirst("User-Agent"));
		int status = 200;
		String body = "";
		if (uri.getPath().equals(adPath)) {
			Map<String, String> params = request.params();
			if (positions.contains(params.get("positionID")))
				body = "<html><body><div id=\"ad\">Ad for position " + params.get("positionID")
						+ ", client " + params.get("clientID") + "</div></body></html>";
			if (cookie == null)
				exchange.getResponseHeaders().add("Set-Cookie", "uid=" + visitors.incrementAndGet() + "; Path=/");
		} else if (refusing) {
			status = 500;
		}
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		requests.add(request); // once its answer is decided
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		String adPath = args.length > 1 ? args[1] : "/adagio/adv";
		String[] positions = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] { "demo-position" };
		AdServerStandIn standIn = new AdServerStandIn(Integer.parseInt(args[0]), adPath, positions);
		System.out.println("Ad server stand-in at " + standIn.adUrl() + ", ads for " + Arrays.toString(positions));
	}
}
