package com.telmezo.lib.api.resources;

import org.json.JSONObject;

/** An episode of a show, owned by the user who publishes it. */
public class Episode {
	private final JSONObject _json;

	public Episode(JSONObject json) {
		_json = json;
	}

	public int getEpisodeId() {
		return _json.optInt("id");
	}

	public int getUserId() {
		return _json.optInt("user_id");
	}

	public String getTitle() {
		return _json.optString("title");
	}

	public String getAudioUrl() {
		return _json.optString("audio_url");
	}

	/** The title, as episode lists show it. */
	@Override
	public String toString() {
		return getTitle();
	}
}
