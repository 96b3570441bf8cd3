package com.telmezo.lib.api;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** JSON client of the API: requests run off the main thread, their outcome comes back on it. */
public class ApiManager {
	private final String _baseUrl;
	private final Executor _executor = Executors.newCachedThreadPool();

	public ApiManager(String baseUrl) {
		_baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	public RouteBuilder getRouteBuilder() {
		return new RouteBuilder();
	}

	/** Sends the request with the session token, if any; the answer goes to its handler on the main thread. */
	public void request(final String method, final String path, final JSONObject body, final Consumer<JSONObject> onSuccess, final Consumer<ApiError> onFailure) {
		final Handler main = new Handler(Looper.getMainLooper());
		final String token = Managers.getManager(UserManager.class).getToken();
		_executor.execute(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(_baseUrl + path).openConnection();
				connection.setRequestMethod(method);
				if (token != null) connection.setRequestProperty("Authorization", token);
				if (body != null) {
					connection.setDoOutput(true);
					connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
				}
				int status = connection.getResponseCode();
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				main.post(() -> {
					if (status < 400) onSuccess.accept(json);
					else if (onFailure != null) onFailure.accept(new ApiError(status, json.optString("error")));
				});
			} catch (IOException | JSONException e) {
				if (onFailure != null) main.post(() -> onFailure.accept(new ApiError(0, e.toString())));
			}
		});
	}

	/** Builds a JSON object from key and value pairs. */
	public static JSONObject json(Object... pairs) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	/** URLs of the web pages of the API's site. */
	public class RouteBuilder {
		public String buildAccountVerificationUrl() {
			return _baseUrl + "account/verify";
		}

		public String buildLoginDigestUrl() {
			return _baseUrl + "login/digest";
		}
	}
}
