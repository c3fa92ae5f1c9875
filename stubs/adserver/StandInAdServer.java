/*
 * Stand-in for the ad SDK's server (not part of this source): a small HTTP server on loopback
 * that answers the URLs GameFeatAppController and GFAdsType build, from the package list it is
 * started with, and keeps every request it receives in "received" for a run to read.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

public class StandInAdServer {
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final String[] packages;
	private final HttpServer server;

	public StandInAdServer(int port, String... packages) throws IOException {
		this.packages = packages;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
		String path = exchange.getRequestURI().getPath();
		String type = "application/json";
		byte[] answer;
		if (path.endsWith("/requestUUID.json")) {
			answer = ("{\"Items\":{\"uuid\":\"" + UUID.randomUUID() + "\"}}").getBytes("UTF-8");
		} else if (path.endsWith("/requestAppList.json")) {
			StringBuilder list = new StringBuilder();
			for (String p : packages) {
				list.append(list.length() == 0 ? "\"" : ",\"").append(p).append('"');
			}
			answer = ("{\"Items\":{\"packagename\":[" + list + "]}}").getBytes("UTF-8");
		} else if (path.endsWith("/adList") || path.endsWith("/requestOverlay")) {
			StringBuilder html = new StringBuilder("<html><body>");
			for (int i = 0; i < packages.length; i++) {
				html.append("<a href=\"gamefeat://download?id=").append(packages[i]).append("&ad_id=").append(i + 1)
						.append("\">").append(packages[i]).append("</a><br>");
			}
			answer = html.append("</body></html>").toString().getBytes("UTF-8");
			type = "text/html; charset=UTF-8";
		} else if (path.endsWith("/requestBanner") || path.endsWith("/requestRectBanner")) {
			answer = png(path.endsWith("/requestBanner") ? 320 : 300, path.endsWith("/requestBanner") ? 50 : 250);
			type = "image/png";
		} else if (path.matches(".*/(reportInstallApps|reportClick/|reportCv/)")) {
			answer = "{}".getBytes("UTF-8");
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	// 単色のバナー画像
	private static byte[] png(int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, 0x2196F3);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
