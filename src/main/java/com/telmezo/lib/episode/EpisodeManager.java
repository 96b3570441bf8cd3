/*
 * Sends and deletes episode messages through the API. Each operation first records a pending
 * status in the message's "status" metadata and posts a state event. When the request answers on
 * the main thread, it records success or failure and posts again. EpisodeMessagesAdapter reads
 * these statuses to decide which actions a row offers.
 */
package com.telmezo.lib.episode;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent.State;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

/** Sends and deletes episode messages, posting each state and keeping it in the message's "status". */
public class EpisodeManager {
	public void sendMessage(int episodeId, String text, boolean canModify) {
		User user = Managers.getManager(UserManager.class).getUser();
		// Builds the message locally from the current user so it can be shown before the server
		// answers. created_at is device time in milliseconds.
		sendMessage(new EpisodeMessage(ApiManager.json("episode_id", episodeId, "text", text, "author_id", user.getUserId(),
				"author_fullname", user.getFullname(), "created_at", System.currentTimeMillis())));
	}

	/** Sends a pending message, or again one that failed. */
	public void sendMessage(final EpisodeMessage message) {
		_sendState(message, Status.SENDING, State.SENDING, null);
		// Only the text goes in the body; the episode id travels in the path.
		Managers.getManager(ApiManager.class).request("POST", "episodes/" + message.getEpisodeId() + "/messages", ApiManager.json("text", message.getText()), json -> {
			// Swaps in the server's JSON, which gives the message the id that deleting it later
			// needs.
			message.update(json);
			_sendState(message, Status.SEND_SUCCESS, State.SUCCESS, null);
		}, error -> _sendState(message, Status.SEND_FAILURE, State.FAILURE, error));
	}

	public void deleteMessage(final EpisodeMessage message) {
		_deleteState(message, Status.DELETING, EpisodeMessageDeleteStateChangeEvent.State.SENDING);
		Managers.getManager(ApiManager.class).request("DELETE", "episodes/" + message.getEpisodeId() + "/messages/" + message.getMessageId(), null,
				json -> _deleteState(message, Status.DELETE_SUCCESS, EpisodeMessageDeleteStateChangeEvent.State.SUCCESS),
				error -> _deleteState(message, Status.DELETE_FAILURE, EpisodeMessageDeleteStateChangeEvent.State.FAILURE));
	}

	/**
	 * The status is set before posting, so listeners that read it see the new value.
	 */
	private void _sendState(EpisodeMessage message, Status status, State state, ApiError error) {
		message.setMetadata("status", status);
		EventBus.getDefault().post(new EpisodeMessageSendStateChangeEvent(message, state, error));
	}

	private void _deleteState(EpisodeMessage message, Status status, EpisodeMessageDeleteStateChangeEvent.State state) {
		message.setMetadata("status", status);
		EventBus.getDefault().post(new EpisodeMessageDeleteStateChangeEvent(message, state));
	}
}
