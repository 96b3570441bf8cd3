/*
 * Wraps a show's JSON. isLoaded tells a synced show from the empty placeholder by the presence of
 * "id". getEpisodes builds a new list of Episode wrappers on each call.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A show with its episodes; an empty JSON object stands for a show not loaded yet. */
public class Show {
	private final JSONObject _json;

	public Show(JSONObject json) {
		_json = json;
	}

	public boolean isLoaded() {
		return _json.has("id");
	}

	public User getAuthor() {
		return _json.has("author") ? new User(_json.optJSONObject("author")) : null;
	}

	public String getTitle() {
		return _json.optString("title");
	}

	public String getDescription() {
		return _json.optString("description");
	}

	public List<Episode> getEpisodes() {
		List<Episode> episodes = new ArrayList<>();
		JSONArray array = _json.optJSONArray("episodes");
		// A missing "episodes" array yields an empty list rather than null.
		for (int i = 0; array != null && i < array.length(); i++) episodes.add(new Episode(array.optJSONObject(i)));
		return episodes;
	}
}
