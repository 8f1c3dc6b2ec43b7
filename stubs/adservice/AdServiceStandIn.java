// Stand-in for the vendor's cross-promotion web service (AppActivity.URL), which is not part of
// this project: a SOAP endpoint on 127.0.0.1 that lists a promo for each app it was given, less
// the package that asked, and serves each promo's image (stubs/promo.png).
package adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServiceStandIn {
	private final HttpServer server;
	private final String[] apps;

	public AdServiceStandIn(String... apps) throws IOException {
		this.apps = apps;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String url() {
		return base() + "/service.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		if (exchange.getRequestURI().getPath().endsWith(".png")) {
			body = Files.readAllBytes(Paths.get("stubs/promo.png"));
		} else {
			body = reply(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String reply(String request) {
		Matcher asker = Pattern.compile("<package>(.*?)</package>").matcher(request);
		String from = asker.find() ? asker.group(1) : "";
		StringBuilder data = new StringBuilder();
		for (String app : apps) {
			if (app.equals(from)) continue;
			data.append(data.length() == 0 ? "" : ",").append("{\"value2\":\"").append(base())
					.append('/').append(app).append(".png\",\"attr1\":\"")
					.append("https://play.google.com/store/apps/details?id=").append(app).append("\"}");
		}
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<GetAppsResponse xmlns=\"http://tempuri.org/\"><GetAppsResult>{\"data\":[" + data
				+ "]}</GetAppsResult></GetAppsResponse></soap:Body></soap:Envelope>";
	}
}
