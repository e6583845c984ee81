/*
 * Sends every server call as one HTTP POST. call() builds a JSON body from the SDK key, secret and
 * device id plus the call's own name and value pairs, posts it to the base URL with the method
 * name appended, and parses the whole response as JSON. The public methods pick a method name and
 * parameters, then read the answer through getBooleanResult, getStringResult or getArrayResult.
 * All three turn a missing answer or a false "success" into false or null. registerDevice also
 * copies the values it sent into the configuration once the server accepts them.
 */
package com.melrerel.connection;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.melrerel.MelrerelManager;
import com.melrerel.inbox.Message;
import com.melrerel.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Melrerel server at {@link MelrerelManager#GetUrl()}: each call posts a JSON object
 * with the application SDK key, secret key and device id to the URL of the call, and reads the
 * JSON answer: "success", and the "result" of the call.
 */
public class MelrerelClient {

	/**
	 * Posts a call to the server.
	 * 
	 * @param params
	 *            the call's parameters, as name and value pairs
	 * @return the server answer, or null when the server can't be reached
	 */
	private JSONObject call(String method, Object... params) {
		JSONObject answer = null;
		try {
			JSONObject request = new JSONObject();
			request.put("sdkKey", MelrerelManager.getAppSDKId());
			request.put("secret", MelrerelManager.getAppSecret());
			request.put("deviceId", MelrerelManager.getDeviceID());
			// Parameters come in pairs: params[0] is a name, params[1] its value, and so on, so
			// their count must be even. A name equal to a fixed key such as "deviceId" replaces
			// that key's value.
			for (int i = 0; i < params.length; i += 2) {
				request.put((String) params[i], params[i + 1]);
			}

			// The method name is appended to the base URL exactly as it is, with no separator
			// added.
			HttpURLConnection connection = (HttpURLConnection) new URL(MelrerelManager.GetUrl() + method).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();

			InputStream in = connection.getInputStream();
			// The "\A" delimiter matches only at the start of the input, so next() returns the
			// whole body as a single token.
			answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();

			// A refusal is only logged; the answer is still returned, so callers check "success"
			// themselves.
			if (!answer.optBoolean("success")) {
				Utils.Log("MelrerelClient: " + method + " refused: " + answer.optString("error"));
			}
		} catch (IOException e) {
			Utils.Log("MelrerelClient: " + method + " failed, server not reached");
			Utils.DebugException(e);
		} catch (JSONException e) {
			Utils.Log("MelrerelClient: " + method + " failed, bad JSON");
			Utils.DebugException(e);
		}
		// The answer is null only when the connection or the JSON parsing failed.
		return answer;
	}

	public JSONObject getApplicationConfiguration() {
		JSONObject answer = call("applicationConfiguration");
		return getBooleanResult(answer) ? answer.optJSONObject("result") : null;
	}

	/**
	 * Registers the device with its GCM registration id and values, and stores the values as
	 * "registration_values_*" for {@link MelrerelManager#reRegisterDevice()}.
	 */
	public boolean registerDevice(String registrationId) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MelrerelManager.getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		TimeZone timezone = TimeZone.getDefault();

		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("key", MelrerelManager.getDeviceID());
		values.put("pt", registrationId);
		values.put("apv", MelrerelManager.getAppVersion());
		values.put("apcv", MelrerelManager.getAppClientVersion());
		values.put("ht", Build.MODEL);
		values.put("onm", Build.VERSION.RELEASE);
		values.put("onu", Build.VERSION.SDK_INT);
		values.put("cl", Locale.getDefault().toString());
		values.put("tzn", timezone.getID());
		// The offset is sent in seconds. For example, a zone with a raw offset of 3600000 ms and
		// 3600000 ms of daylight savings sends 3600 + 3600 = 7200.
		values.put("tzs", timezone.getRawOffset() / 1000 + timezone.getDSTSavings() / 1000);
		values.put("platform", "Android");
		values.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
		values.put("density", metrics.densityDpi);

		// The map becomes the nested "values" object of the request.
		boolean result = getBooleanResult(call("registerDevice", "values", new JSONObject(values)));
		// The values are stored only when the server accepts them, each under
		// "registration_values_" plus its key, such as "registration_values_resolution". The
		// timestamp is in milliseconds.
		if (result) {
			for (Map.Entry<String, Object> value : values.entrySet()) {
				MelrerelManager.setConfiguration("registration_values_" + value.getKey(), value.getValue());
			}
			MelrerelManager.setConfiguration("registration_values_timestamp", System.currentTimeMillis());
		}
		return result;
	}

	public boolean reportApplicationActive(int timeInApp) {
		return getBooleanResult(call("applicationActive", "timeInApp", timeInApp));
	}

	public JSONObject alias(String action, String alias) {
		return call("alias", "action", action, "alias", alias);
	}

	public JSONObject tag(String action, ArrayList<String> tags) {
		return call("tag", "action", action, "tags", new JSONArray(tags));
	}

	public JSONObject tag(String action) {
		// Sends an empty tag array, for actions that take no tags.
		return tag(action, new ArrayList<String>());
	}

	public boolean getBooleanResult(JSONObject answer) {
		return answer != null && answer.optBoolean("success");
	}

	public String getStringResult(JSONObject answer) {
		// isNull is checked first so that a JSON null result gives null rather than a string.
		return getBooleanResult(answer) && !answer.isNull("result") ? answer.optString("result") : null;
	}

	public ArrayList<String> getArrayResult(JSONObject answer) {
		ArrayList<String> result = null;
		JSONArray array = getBooleanResult(answer) ? answer.optJSONArray("result") : null;
		if (array != null) {
			result = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				result.add(array.optString(i));
			}
		}
		return result;
	}

	public String getStringAttribute(String name) {
		return getStringResult(call("attribute", "name", name));
	}

	/**
	 * @return the numeric attribute, a Double when its type is "float", an Integer otherwise, or
	 *         null when the device has none
	 */
	public Object getAttribute(String name) {
		JSONObject answer = call("attribute", "name", name);
		Object result = null;
		if (getBooleanResult(answer) && !answer.isNull("result")) {
			double value = answer.optDouble("result");
			// The result is read as a double. With type "float" it stays a Double; otherwise it is
			// cast to int, which truncates, so 2.7 becomes Integer 2.
			result = "float".equals(answer.optString("type")) ? (Object) Double.valueOf(value) : Integer.valueOf((int) value);
		}
		return result;
	}

	public boolean assignAttribute(String operation, String name, Object value) {
		// Only an Integer is sent with type "int"; any other value, such as a Float 2.5f, is sent
		// as "float".
		String type = value instanceof Integer ? "int" : "float";
		return getBooleanResult(call("assignAttribute", "operation", operation, "name", name, "value", value, "type", type));
	}

	public String getServerTime() throws JSONException {
		JSONObject answer = call("serverTime");
		// getString throws JSONException when a successful answer has no "result".
		return getBooleanResult(answer) ? answer.getString("result") : null;
	}

	/**
	 * @return the device messages keyed by message id; a message that doesn't parse is left out
	 */
	public HashMap<Long, Message> getDeviceMessages(String date, String action) throws JSONException {
		JSONObject answer = call("deviceMessages", "date", date, "action", action);
		HashMap<Long, Message> messages = null;
		if (getBooleanResult(answer)) {
			messages = new HashMap<Long, Message>();
			// Messages are keyed by id, so when two entries share an id only the later one is
			// kept.
			JSONArray array = answer.getJSONArray("result");
			for (int i = 0; i < array.length(); i++) {
				Message message = Message.FromJson(array.getJSONObject(i));
				if (message != null) {
					messages.put(message.getId(), message);
				}
			}
		}
		return messages;
	}

	public boolean reportDevicePushOpen(long messageId) throws JSONException {
		return getBooleanResult(call("pushOpen", "messageId", messageId));
	}

	public boolean reportDeviceMessageActionOpen(long groupId) {
		return getBooleanResult(call("messageOpen", "groupId", groupId));
	}
}
