/*
 * Wraps a user's JSON; missing fields read as 0, an empty string or false.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

/** A user of the API. */
public class User {
	private final JSONObject _json;

	public User(JSONObject json) {
		_json = json;
	}

	public int getUserId() {
		return _json.optInt("id");
	}

	public String getFullname() {
		return _json.optString("fullname");
	}

	public boolean isVerified() {
		return _json.optBoolean("verified");
	}
}
