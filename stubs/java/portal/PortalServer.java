// Stand-in for the operator's portal (R.string.url_page_main, R.string.url_aero): a small HTTP
// server on 127.0.0.1. It shows the status page with "NetInfo"; while a captcha is due, the
// status page leads to the captcha page, which gives a question form for viewForm=true and
// checks the answer against the question given to the same session cookie.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {

	public static final int PORT = 18475;

	private final HttpServer server;
	private final Map<String, Integer> answers = new ConcurrentHashMap<String, Integer>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean captchaDue = true;

	public PortalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Makes a captcha due (again), as the operator does now and then, or clears it. */
	public void setCaptchaDue(boolean due) {
		captchaDue = due;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String session = null;
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith("sid=")) {
					session = cookie.trim().substring(4);
				}
			}
		}
		if (session == null || session.isEmpty()) {
			session = Long.toHexString(random.nextLong());
			exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session + "; Path=/");
		}
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/netinfo")) {
			if (captchaDue) {
				exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/aero");
				send(exchange, 302, "");
			} else {
				send(exchange, 200, "<h3>NetInfo</h3><p>Status: connected</p>");
			}
		} else if (path.equals("/aero") && exchange.getRequestMethod().equals("POST")) {
			String answer = null;
			for (String pair : body.split("&")) {
				if (pair.startsWith("answer=")) {
					answer = URLDecoder.decode(pair.substring(7), "UTF-8").trim();
				}
			}
			Integer expected = answers.remove(session);
			if (answer != null && expected != null && answer.equals(expected.toString())) {
				captchaDue = false;
				send(exchange, 200, "<p>Dzi\u0119kujemy. Mo\u017cesz teraz ponownie po\u0142\u0105czy\u0107 si\u0119 z sieci\u0105.</p>");
			} else {
				int first = 1 + random.nextInt(9);
				int second = 1 + random.nextInt(9);
				answers.put(session, first + second);
				send(exchange, 200, "<form method=\"POST\" action=\"/aero\"><p>Ile to " + first + " + " + second
						+ "?</p><input name=\"answer\" type=\"text\"/><input type=\"submit\" value=\"OK\"/></form>");
			}
		} else if (path.equals("/aero") && captchaDue) {
			send(exchange, 200, "<p>Kliknij tutaj, aby przepisa\u0107 kod i korzysta\u0107 dalej z sieci.</p>");
		} else if (path.equals("/aero")) {
			send(exchange, 200, "<h3>NetInfo</h3><p>Status: connected</p>");
		} else {
			send(exchange, 404, "<p>Not found</p>");
		}
	}

	private static void send(HttpExchange exchange, int status, String content) throws IOException {
		byte[] page = ("<html><body>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, page.length);
		OutputStream out = exchange.getResponseBody();
		out.write(page);
		out.close();
	}
}
