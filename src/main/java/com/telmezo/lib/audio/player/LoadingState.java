package com.telmezo.lib.audio.player;

/** Loading state of the player's episode. */
public enum LoadingState {
	UNLOADED, LOADING, LOADED
}
