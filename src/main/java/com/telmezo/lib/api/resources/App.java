package com.telmezo.lib.api.resources;

import org.json.JSONObject;

/** The app's settings on the API: skin and help e-mail. */
public class App {
	private final JSONObject _json;

	public App(JSONObject json) {
		_json = json;
	}

	public int getSkinSelectionColor() {
		return _json.optInt("skin_selection_color", 0xff2196f3);
	}

	public String getHelpEmail() {
		return _json.has("help_email") ? _json.optString("help_email") : null;
	}
}
