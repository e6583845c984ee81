/*
 * Stand-in for the Melrerel server, which can't be had here: an in-memory server on a loopback
 * port, for one application (its SDK key, secret key and configuration), that does the server's
 * work for each call of com.melrerel.connection.MelrerelClient. Its console call, postMessage,
 * posts a message for the application.
 */
package com.melrerel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MelrerelServer {

	/** A registered device: the values it registered and what the server keeps for it. */
	public static class Device {
		public JSONObject values;
		public String alias;
		public final Set<String> tags = new LinkedHashSet<>();
		public final Map<String, Number> attributes = new ConcurrentHashMap<>();
		public final List<Integer> activeTimes = new ArrayList<>();
		public final List<Long> pushOpens = new ArrayList<>();
		public final List<Long> messageOpens = new ArrayList<>();
	}

	// attributes read from the registered values: attribute name, then value name
	private static final String[][] REGISTERED_ATTRIBUTES = { { "osName", "onm" }, { "osNumber", "onu" },
			{ "hardwareType", "ht" }, { "locale", "cl" }, { "platform", "platform" },
			{ "resolution", "resolution" }, { "density", "density" } };

	public final Map<String, Device> devices = new ConcurrentHashMap<>();
	private final List<JSONObject> messages = new ArrayList<>();
	private final String sdkKey;
	private final String secret;
	private final JSONObject configuration;
	private final HttpServer server;

	public MelrerelServer(String sdkKey, String secret, JSONObject configuration) throws IOException {
		this.sdkKey = sdkKey;
		this.secret = secret;
		this.configuration = configuration;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	/** @return the URL the client is pointed at */
	public String getUrl() {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The console: posts a message for the application. @return its message id */
	public synchronized long postMessage(String header, String description, String link, long groupId, boolean persistent)
			throws JSONException {
		long id = messages.size() + 1;
		String now = now();
		messages.add(new JSONObject().put("MessageID", id).put("MessageGroupID", groupId)
				.put("AppID", configuration.getLong("AppID")).put("type", persistent ? "Persistent" : "Regular")
				.put("MessageLink", link).put("MessageHeader", header).put("MessageDescription", description)
				.put("MessagePostDate", now).put("MessageUpdateDate", now));
		return id;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = answer(exchange.getRequestURI().getPath().substring("/api/".length()), request);
		} catch (JSONException e) {
			answer = refuse("bad request: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(String call, JSONObject request) throws JSONException {
		if (!sdkKey.equals(request.optString("sdkKey")) || !secret.equals(request.optString("secret"))) {
			return refuse("wrong SDK key or secret");
		}
		// the application's calls
		switch (call) {
		case "applicationConfiguration":
			return success(configuration);
		case "serverTime":
			return success(now());
		case "deviceMessages":
			return success(messages(request.getString("date"), request.getString("action")));
		case "registerDevice":
			devices.computeIfAbsent(request.getString("deviceId"), id -> new Device()).values = request.getJSONObject("values");
			return success(true);
		}
		// the device's calls
		Device device = devices.get(request.optString("deviceId"));
		if (device == null) {
			return refuse("device not registered");
		}
		switch (call) {
		case "applicationActive":
			device.activeTimes.add(request.getInt("timeInApp"));
			return success(true);
		case "alias":
			return alias(device, request.getString("action"), request.optString("alias", null));
		case "tag":
			return tag(device, request.getString("action"), request.getJSONArray("tags"));
		case "attribute":
			return attribute(device, request.getString("name"));
		case "assignAttribute":
			return assignAttribute(device, request);
		case "pushOpen":
			device.pushOpens.add(request.getLong("messageId"));
			return success(true);
		case "messageOpen":
			device.messageOpens.add(request.getLong("groupId"));
			return success(true);
		default:
			return refuse("unknown call " + call);
		}
	}

	/** "Persistent": the persistent messages; else those posted or updated at or after the date. */
	private JSONArray messages(String date, String action) throws JSONException {
		JSONArray result = new JSONArray();
		for (JSONObject message : messages) {
			if ("Persistent".equals(action) ? "Persistent".equals(message.getString("type"))
					: message.getString("MessageUpdateDate").compareTo(date) >= 0) {
				result.put(message);
			}
		}
		return result;
	}

	private JSONObject alias(Device device, String action, String alias) throws JSONException {
		switch (action) {
		case "set":
			device.alias = alias;
			return success(true);
		case "remove":
			device.alias = null;
			return success(true);
		case "get":
			return success(device.alias);
		default:
			return refuse("unknown alias action " + action);
		}
	}

	private JSONObject tag(Device device, String action, JSONArray tags) throws JSONException {
		switch (action) {
		case "set":
		case "remove":
			for (int i = 0; i < tags.length(); i++) {
				if (action.equals("set")) {
					device.tags.add(tags.getString(i));
				} else {
					device.tags.remove(tags.getString(i));
				}
			}
			return success(true);
		case "get":
			return success(new JSONArray(device.tags));
		case "tagList":
			Set<String> tagList = new LinkedHashSet<>();
			for (Device each : devices.values()) {
				tagList.addAll(each.tags);
			}
			return success(new JSONArray(tagList));
		default:
			return refuse("unknown tag action " + action);
		}
	}

	private JSONObject attribute(Device device, String name) throws JSONException {
		if (name.equals("countryCode")) {
			String[] locale = device.values.getString("cl").split("_");
			return success(locale.length > 1 ? locale[1] : "");
		}
		for (String[] attribute : REGISTERED_ATTRIBUTES) {
			if (attribute[0].equals(name)) {
				return success(device.values.get(attribute[1]));
			}
		}
		Number value = device.attributes.get(name);
		return success(value).put("type", value instanceof Double ? "float" : "int");
	}

	private JSONObject assignAttribute(Device device, JSONObject request) throws JSONException {
		if (!"increase".equals(request.getString("operation"))) {
			return refuse("unknown operation " + request.getString("operation"));
		}
		String name = request.getString("name");
		Number old = device.attributes.getOrDefault(name, 0);
		if ("float".equals(request.getString("type"))) {
			device.attributes.put(name, old.doubleValue() + request.getDouble("value"));
		} else {
			device.attributes.put(name, old.intValue() + request.getInt("value"));
		}
		return success(true);
	}

	private static JSONObject success(Object result) throws JSONException {
		return new JSONObject().put("success", true).put("result", result);
	}

	private static JSONObject refuse(String error) {
		try {
			return new JSONObject().put("success", false).put("error", error);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
