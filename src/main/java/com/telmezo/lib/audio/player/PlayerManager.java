/*
 * Drives one shared MediaPlayer through UNLOADED, LOADING and LOADED, posting a
 * PlayerLoadingChangeEvent with the current episode on each change. Preparation is asynchronous,
 * so the prepared and error listeners finish the transition that load starts.
 */
package com.telmezo.lib.audio.player;

import android.media.MediaPlayer;

import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;

import java.io.IOException;

import de.greenrobot.event.EventBus;

/** Plays one episode at a time, posting each change of its loading state. */
public class PlayerManager {
	private final MediaPlayer _player = new MediaPlayer();
	private LoadingState _state = LoadingState.UNLOADED;
	private Episode _episode;

	public PlayerManager() {
		_player.setOnPreparedListener(player -> {
			_setState(LoadingState.LOADED);
			player.start();
		});
		_player.setOnErrorListener((player, what, extra) -> {
			_setState(LoadingState.UNLOADED);
			// Returning true marks the error as handled, so MediaPlayer does not also call a
			// completion listener.
			return true;
		});
	}

	public LoadingState getLoadingState() {
		return _state;
	}

	public Episode getCurrentEpisode() {
		return _episode;
	}

	public void load(Episode episode) {
		_player.reset();
		// Posts UNLOADED for the old episode before the field changes, so listeners see that
		// episode leave.
		if (_state != LoadingState.UNLOADED) _setState(LoadingState.UNLOADED);
		_episode = episode;
		_setState(LoadingState.LOADING);
		try {
			_player.setDataSource(episode.getAudioUrl());
			_player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A bad URL or player state ends in UNLOADED, with the new episode kept as current.
			_setState(LoadingState.UNLOADED);
		}
	}

	private void _setState(LoadingState state) {
		_state = state;
		EventBus.getDefault().post(new PlayerLoadingChangeEvent(state, _episode));
	}
}
