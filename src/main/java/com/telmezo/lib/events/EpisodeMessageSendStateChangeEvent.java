/*
 * Carries a message and the stage its sending reached. Only a failure from the API also carries
 * the ApiError; EpisodeManager passes null for the start and success events.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.resources.EpisodeMessage;

/** Sending a message went into a new state. */
public class EpisodeMessageSendStateChangeEvent {
	private final EpisodeMessage _message;
	private final State _state;
	private final ApiError _error;

	public EpisodeMessageSendStateChangeEvent(EpisodeMessage message, State state, ApiError error) {
		_message = message;
		_state = state;
		_error = error;
	}

	public EpisodeMessage getMessage() {
		return _message;
	}

	public State getState() {
		return _state;
	}

	public ApiError getError() {
		return _error;
	}

	public enum State {
		SENDING, SUCCESS, FAILURE
	}
}
