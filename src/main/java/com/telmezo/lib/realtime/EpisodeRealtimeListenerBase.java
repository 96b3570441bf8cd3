package com.telmezo.lib.realtime;

import com.telmezo.lib.api.resources.User;

/** Listener of an episode's realtime events; each does nothing unless overridden. */
public abstract class EpisodeRealtimeListenerBase {
	public void onUserBanned(User user) {
	}

	public void onUserUnbanned(User user) {
	}
}
