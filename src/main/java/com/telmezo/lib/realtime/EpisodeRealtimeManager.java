/*
 * Watches ban and unban events for episodes and calls each episode's listeners on the main thread.
 * setCanReadMessages(true) opens one socket per episode and reads it on a new thread, and
 * setCanReadMessages(false) closes it. The reader parses each JSON line into a user and a ban
 * flag, then posts a task to the main handler that calls the listeners registered for that
 * episode. Removing an episode's last listener closes its feed.
 */
package com.telmezo.lib.realtime;

import android.os.Handler;
import android.os.Looper;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the realtime feed (a JSON line an event) of the episodes that have listeners, off the main thread, and calls them on it. */
public class EpisodeRealtimeManager {
	/**
	 * A list emptied by removeListener stays in the map as an empty list.
	 */
	private final Map<Integer, List<EpisodeRealtimeListenerBase>> _listeners = new HashMap<>();
	/**
	 * A key here means the feed is open, so a second setCanReadMessages(true) for the same episode
	 * opens no second connection.
	 */
	private final Map<Integer, Socket> _feeds = new HashMap<>();
	private final Handler _handler = new Handler(Looper.getMainLooper());

	public void addListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		_listeners.computeIfAbsent(episodeId, id -> new ArrayList<>()).add(listener);
	}

	public void removeListener(int episodeId, EpisodeRealtimeListenerBase listener) {
		List<EpisodeRealtimeListenerBase> listeners = _listeners.get(episodeId);
		// The feed closes only when this call really removed the listener and left none; removing
		// an unknown listener changes nothing.
		if (listeners != null && listeners.remove(listener) && listeners.isEmpty()) setCanReadMessages(episodeId, false);
	}

	public void setCanReadMessages(final int episodeId, boolean canRead) {
		if (canRead && !_feeds.containsKey(episodeId)) {
			final Socket socket = new Socket();
			// The socket is registered before the thread starts, so a close can reach it even
			// before it connects; connect then throws and _read ends.
			_feeds.put(episodeId, socket);
			new Thread(() -> _read(episodeId, socket)).start();
		} else if (!canRead && _feeds.containsKey(episodeId)) {
			try {
				// Closing the socket makes the reader's blocked connect or readLine throw
				// IOException, which ends _read through its catch.
				_feeds.remove(episodeId).close();
			} catch (IOException ignored) {
			}
		}
	}

	private void _read(final int episodeId, Socket socket) {
		try {
			URL url = new URL(Managers.getManager(ApiManager.class).getBaseUrl() + "episodes/" + episodeId + "/feed");
			socket.connect(new InetSocketAddress(url.getHost(), url.getPort()));
			// The request is a bare HTTP/1.0 GET with no headers, so the server's status line and
			// headers come back ahead of the event lines.
			socket.getOutputStream().write(("GET " + url.getPath() + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.startsWith("{")) continue; // the answer's status line and headers
				JSONObject event = new JSONObject(line);
				final User user = new User(event.getJSONObject("user"));
				// Any type other than "ban" counts as an unban.
				final boolean banned = event.getString("type").equals("ban");
				_handler.post(() -> {
					// The list is copied so listeners may add or remove listeners during delivery.
					for (EpisodeRealtimeListenerBase listener : new ArrayList<>(_listeners.get(episodeId))) {
						if (banned) listener.onUserBanned(user);
						else listener.onUserUnbanned(user);
					}
				});
			}
		} catch (IOException | JSONException e) {
			// The feed was closed, or the server is gone
		}
	}
}
