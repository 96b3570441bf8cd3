/*
 * Wraps a message's JSON, which each getter reads on demand, together with a map of local metadata
 * such as the "status" and "actionsVisible" keys. EpisodeManager and EpisodeMessagesAdapter set
 * those keys. update swaps in the server's JSON without touching the metadata, so a message keeps
 * its status.
 */
package com.telmezo.lib.api.resources;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** A chat message of an episode, with metadata that only the app keeps, such as its status. */
public class EpisodeMessage {
	/**
	 * Not final, because update replaces it once the server answers.
	 */
	private JSONObject _json;
	private final Map<String, Object> _metadata = new HashMap<>();

	public EpisodeMessage(JSONObject json) {
		_json = json;
	}

	/** Takes the server's copy of this message. */
	public void update(JSONObject json) {
		_json = json;
	}

	public int getMessageId() {
		return _json.optInt("id");
	}

	public int getEpisodeId() {
		return _json.optInt("episode_id");
	}

	public int getAuthorId() {
		return _json.optInt("author_id");
	}

	public String getAuthorFullname() {
		return _json.optString("author_fullname");
	}

	public String getAuthorImageUrl() {
		// Returns null when the field is absent, unlike the other text getters.
		return _json.has("author_image_url") ? _json.optString("author_image_url") : null;
	}

	public String getText() {
		return _json.optString("text");
	}

	public Date getCreatedAt() {
		// created_at is read as epoch milliseconds; a missing field gives 0, the epoch itself.
		return new Date(_json.optLong("created_at"));
	}

	public <T> T getMetadata(String key, Class<T> type) {
		// A missing key gives null; a value of another type throws ClassCastException.
		return type.cast(_metadata.get(key));
	}

	public <T> T getMetadata(String key, Class<T> type, T defaultValue) {
		// Only a missing key gets the default; a key stored with null returns null.
		return _metadata.containsKey(key) ? getMetadata(key, type) : defaultValue;
	}

	public void setMetadata(String key, Object value) {
		_metadata.put(key, value);
	}

	public enum Status {
		SENDING, SEND_SUCCESS, SEND_FAILURE, DELETING, DELETE_SUCCESS, DELETE_FAILURE
	}
}
