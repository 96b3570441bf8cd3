/*
 * Carries the player's new loading state and the episode it concerns, which may be null before any
 * episode has been loaded.
 */
package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.audio.player.LoadingState;

/** The player's loading state changed, for the given episode. */
public class PlayerLoadingChangeEvent {
	private final LoadingState _state;
	private final Episode _episode;

	public PlayerLoadingChangeEvent(LoadingState state, Episode episode) {
		_state = state;
		_episode = episode;
	}

	public LoadingState getState() {
		return _state;
	}

	public Episode getEpisode() {
		return _episode;
	}
}
