/*
 * Stand-in for the app's backend server, which can't be had here: a JDK HTTP server on loopback
 * serving only the paths the app calls, with JSON answers. Its data folder holds what its operator
 * sets, promo_<app id>.html (the promo message) and users.properties (user name=password), and
 * mailing_list.txt, where it keeps each registered email.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {

	private final File mData;
	private final Set<String> mDevices = new HashSet<String>();
	private final Map<String, JSONObject> mProfiles = new HashMap<String, JSONObject>();

	private BackendServer(File data) {
		this.mData = data;
	}

	public static HttpServer start(int port, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new BackendServer(data));
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			if (pair.indexOf('=') > 0) {
				form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			}
		}

		JSONObject answer = new JSONObject();
		try {
			if (path.equals("/device/register")) {
				// a known id is kept, an empty or unknown one replaced by a new id
				String id = form.get("appsbuilderid");
				if (!mDevices.contains(id)) {
					id = UUID.randomUUID().toString();
					mDevices.add(id);
				}
				answer.put("appsbuilderid", id);
			} else if (path.equals("/mailing_list/register")) {
				Files.write(new File(mData, "mailing_list.txt").toPath(), (form.get("email") + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				answer.put("success", true);
			} else if (path.startsWith("/promo/")) {
				File promo = new File(mData, "promo_" + path.substring("/promo/".length()) + ".html");
				answer.put("message", promo.exists() ? new String(Files.readAllBytes(promo.toPath()), "UTF-8") : "");
			} else if (path.startsWith("/facebook/")) {
				String token = form.get("token");
				if (!mProfiles.containsKey(token)) {
					mProfiles.put(token, new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "Facebook user " + (mProfiles.size() + 1)));
				}
				answer.put("user_profile", mProfiles.get(token));
			} else if (path.equals("/auth/login")) {
				Properties users = new Properties();
				File file = new File(mData, "users.properties");
				if (file.exists()) {
					InputStream in = new FileInputStream(file);
					users.load(in);
					in.close();
				}
				String password = users.getProperty(String.valueOf(form.get("username")));
				answer.put("success", password != null && password.equals(form.get("password")));
			} else if (path.equals("/auth/logout")) {
				answer.put("success", true);
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		byte[] body = answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
