/*
 * Carries a message and the stage its deletion reached. EpisodeManager posts one when the request
 * starts and one when it succeeds or fails.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.EpisodeMessage;

/** Deleting a message went into a new state. */
public class EpisodeMessageDeleteStateChangeEvent {
	private final EpisodeMessage _message;
	private final State _state;

	public EpisodeMessageDeleteStateChangeEvent(EpisodeMessage message, State state) {
		_message = message;
		_state = state;
	}

	public EpisodeMessage getMessage() {
		return _message;
	}

	public State getState() {
		return _state;
	}

	public enum State {
		SENDING, SUCCESS, FAILURE
	}
}
