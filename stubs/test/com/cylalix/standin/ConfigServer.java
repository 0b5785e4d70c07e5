// Stand-in for the cylalix device-config server (DeviceConfigsServer: queryParam, queryBtAddress,
// uploadUnsupportPhone) that ADIPlugin calls. It runs on loopback and points the SDK at itself through
// the system property cylalix.configServer.
package com.cylalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConfigServer {

	/** Kept parameters: type ("1" audio, "2" Bluetooth) -> phone model -> XML fragment. */
	private final Map<String, Map<String, String>> params = new LinkedHashMap<String, Map<String, String>>();
	/** Kept Bluetooth address list: version and ranges (from, to, module PN). */
	private int btListVersion = 1;
	private final List<String[]> btRanges = new ArrayList<String[]>();
	/** Phones reported by uploadUnsupportPhone, as their query strings. */
	public final List<String> unsupportedPhones = new ArrayList<String>();

	private final HttpServer server;

	private ConfigServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/DeviceConfigsServer/", this::handle);
	}

	/** Starts the server and points the SDK's config-server addresses at it. */
	public static ConfigServer start() throws IOException {
		ConfigServer configServer = new ConfigServer();
		configServer.server.start();
		System.setProperty("cylalix.configServer",
				"http://127.0.0.1:" + configServer.server.getAddress().getPort());
		return configServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** Keeps the Bluetooth connection parameters of a phone model for a module PN. */
	public synchronized void keepBtParams(String model, String modulePn, String connType) {
		keepParams("2", model, "<mobile model=\"" + model + "\"><deviceType>" + modulePn
				+ "</deviceType><factory>cylalix</factory><connType>" + connType + "</connType></mobile>");
	}

	public synchronized void keepParams(String type, String model, String xml) {
		if (!params.containsKey(type)) {
			params.put(type, new LinkedHashMap<String, String>());
		}
		params.get(type).put(model, xml);
	}

	/** Adds a MAC range (12 hex digits each) of a Bluetooth module PN and raises the list version. */
	public synchronized void keepBtRange(String from, String to, String modulePn) {
		btRanges.add(new String[] { from, to, modulePn });
		btListVersion++;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		StringBuilder body = new StringBuilder();
		int status = 200;
		if (path.endsWith("/queryParam")) {
			Map<String, String> ofType = params.get(query.get("type"));
			if (ofType != null && ofType.containsKey(query.get("model"))) {
				body.append(ofType.get(query.get("model")));
			}
		} else if (path.endsWith("/queryBtAddress")) {
			body.append("<btdevices><version>").append(btListVersion).append("</version>");
			for (String[] range : btRanges) {
				body.append("<device type=\"").append(range[2]).append("\"><from>").append(range[0])
						.append("</from><to>").append(range[1]).append("</to></device>");
			}
			body.append("</btdevices>");
		} else if (path.endsWith("/uploadUnsupportPhone")) {
			unsupportedPhones.add(exchange.getRequestURI().getRawQuery());
			body.append("received");
		} else {
			status = 404;
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}
}
