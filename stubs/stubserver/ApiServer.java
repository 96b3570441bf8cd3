/*
 * Serves HTTP on localhost from one synchronized handler, so requests and ban calls run one at a
 * time against the shared data, sessions, bans and open feed streams. The handler builds a route
 * key from the method, the first path segment, the fourth segment if present and a trailing slash
 * when a fifth exists, so GET /episodes/7/messages becomes "GET episodes/messages". POST login
 * maps a random token to the user's id, and later requests are matched to that user through their
 * Authorization header. A Refusal sets its own status, and any other exception answers 400, both
 * with an error field.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's API server, which cannot be had here: it keeps the data of stubs/data.json
 * in memory and computes every answer from it and the request. GET /episodes/{id}/feed streams a
 * JSON line per ban or unban in that episode; an operator bans or unbans a user with POST or
 * DELETE /episodes/{id}/bans/{userId}.
 */
public class ApiServer {
	private static final int PAGE = 5;
	/** The data, which an operator (or a test) may change. */
	public final JSONObject data;
	private final HttpServer _server;
	private final Map<String, Integer> _sessions = new HashMap<>();
	private final Set<String> _bans = new HashSet<>();
	private final Map<Integer, List<OutputStream>> _feeds = new HashMap<>();
	private int _lastMessageId = 100; // above the ids of stubs/data.json

	public ApiServer(int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data.json")), "UTF-8"));
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/", this::_handle);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	public static void main(String[] args) throws Exception {
		new ApiServer(Integer.parseInt(args[0]));
	}

	public void stop() {
		_server.stop(0);
	}

	private synchronized void _handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String answer;
		try {
			JSONObject json = _route(exchange);
			if (json == null) return; // a feed, kept open
			answer = json.toString();
		} catch (Exception e) {
			status = e instanceof Refusal ? ((Refusal) e).status : 400;
			answer = "{\"error\": " + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private JSONObject _route(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod(), query = exchange.getRequestURI().getQuery();
		String[] path = exchange.getRequestURI().getPath().split("/");
		Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		JSONObject json = new JSONObject(body.hasNext() ? body.next() : "{}");
		Integer userId = _sessions.get(exchange.getRequestHeaders().getFirst("Authorization"));
		JSONArray messages;
		int episodeId = path.length > 2 ? Integer.parseInt(path[2]) : 0;
		switch (method + " " + path[1] + (path.length > 3 ? "/" + path[3] : "") + (path.length > 4 ? "/" : "")) {
			case "GET app":
				JSONObject app = new JSONObject(data.getJSONObject("app").toString()), show = app.getJSONObject("show");
				show.put("author", _user(show.getInt("author_id"))).put("episodes", data.get("episodes"));
				return app;
			case "POST login":
				JSONArray users = data.getJSONArray("users");
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					if (user.getString("email").equals(json.getString("email")) && user.getString("password").equals(json.getString("password"))) {
						String token = UUID.randomUUID().toString();
						_sessions.put(token, user.getInt("id"));
						return new JSONObject().put("token", token).put("user", _user(user.getInt("id")));
					}
				}
				throw new Refusal(401, "Wrong e-mail or password");
			case "GET me":
				return _user(_signedIn(userId));
			case "GET episodes/messages":
				// The newest messages older than the one given, but for those of banned users
				JSONArray page = new JSONArray();
				messages = data.getJSONArray("messages");
				int before = query == null ? Integer.MAX_VALUE : Integer.parseInt(query.replace("before=", ""));
				boolean more = false;
				for (int i = messages.length() - 1; i >= 0 && !more; i--) {
					JSONObject message = messages.getJSONObject(i);
					if (message.getInt("episode_id") != episodeId || message.getInt("id") >= before || _bans.contains(episodeId + ":" + message.getInt("author_id"))) continue;
					more = page.length() == PAGE;
					if (!more) page.put(_message(message));
				}
				return new JSONObject().put("messages", page).put("more", more);
			case "POST episodes/messages":
				_find("episodes", episodeId);
				if (_bans.contains(episodeId + ":" + _signedIn(userId))) throw new Refusal(403, "You are banned from this chat");
				JSONObject message = new JSONObject().put("id", ++_lastMessageId).put("episode_id", episodeId).put("author_id", userId)
						.put("text", json.getString("text")).put("created_at", System.currentTimeMillis());
				data.getJSONArray("messages").put(message);
				return _message(message);
			case "DELETE episodes/messages/":
				message = _find("messages", Integer.parseInt(path[4]));
				if (message.getInt("author_id") != _signedIn(userId) && _find("episodes", episodeId).getInt("user_id") != userId) {
					throw new Refusal(403, "Only the author or the episode's owner may delete it");
				}
				messages = data.getJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					if (messages.get(i) == message) messages.remove(i);
				}
				return new JSONObject();
			case "GET episodes/feed":
				exchange.sendResponseHeaders(200, 0);
				_feeds.computeIfAbsent(episodeId, id -> new ArrayList<>()).add(exchange.getResponseBody());
				return null;
			case "POST episodes/bans/":
			case "DELETE episodes/bans/":
				return new JSONObject().put("listeners", ban(episodeId, Integer.parseInt(path[4]), method.equals("POST")));
		}
		throw new Refusal(404, "No such resource");
	}

	/** Bans or unbans the user in the episode's chat and tells its feeds; answers how many feeds there are. */
	public synchronized int ban(int episodeId, int userId, boolean banned) throws JSONException {
		if (banned) _bans.add(episodeId + ":" + userId);
		else _bans.remove(episodeId + ":" + userId);
		String line = new JSONObject().put("type", banned ? "ban" : "unban").put("user", _user(userId)) + "\n";
		List<OutputStream> feeds = _feeds.computeIfAbsent(episodeId, id -> new ArrayList<>());
		feeds.removeIf(feed -> {
			try {
				feed.write(line.getBytes("UTF-8"));
				feed.flush();
				return false;
			} catch (IOException e) {
				return true;
			}
		});
		return feeds.size();
	}

	private JSONObject _find(String list, int id) throws JSONException {
		JSONArray items = data.getJSONArray(list);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("id") == id) return items.getJSONObject(i);
		}
		throw new Refusal(404, "No such item in " + list);
	}

	/** The user as others may see them. */
	private JSONObject _user(int id) throws JSONException {
		return new JSONObject(_find("users", id), new String[] {"id", "fullname", "verified"});
	}

	private JSONObject _message(JSONObject message) throws JSONException {
		return new JSONObject(message.toString()).put("author_fullname", _find("users", message.getInt("author_id")).getString("fullname"));
	}

	private int _signedIn(Integer userId) {
		if (userId == null) throw new Refusal(401, "Sign in first");
		return userId;
	}

	/** A refused request, with its HTTP status. */
	private static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
