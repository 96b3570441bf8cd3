/*
 * Keeps the session's token and the user's JSON in the private "user" preferences, so they survive
 * restarts. login stores both from the API's answer, posts a sign-in event, then passes the stored
 * user to the caller. syncUser replaces the stored user from "me" and posts an update event, and
 * logout clears everything and posts a sign-out event.
 */
package com.telmezo.lib.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.telmezo.lib.api.ApiError;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.Consumer;

import de.greenrobot.event.EventBus;

/** The signed-in user: the session token and profile are kept in the preferences across starts. */
public class UserManager {
	private final SharedPreferences _prefs;
	/**
	 * Set by the first successful sync and never reset, not even by logout, so later unforced
	 * syncs in this instance do nothing.
	 */
	private boolean _synced;

	public UserManager(Context context) {
		_prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
	}

	public String getToken() {
		return _prefs.getString("token", null);
	}

	public boolean isUserLogged() {
		// Signed in means a stored user that parses; a token alone does not count.
		return getUser() != null;
	}

	public User getUser() {
		try {
			String json = _prefs.getString("user", null);
			return json == null ? null : new User(new JSONObject(json));
		} catch (JSONException e) {
			// Stored text that does not parse counts the same as no user.
			return null;
		}
	}

	/** Fetches the profile again while signed in, once a run unless forced. */
	public void syncUser(boolean force) {
		if (!isUserLogged() || (_synced && !force)) return;
		Managers.getManager(ApiManager.class).request("GET", "me", null, user -> {
			_prefs.edit().putString("user", user.toString()).apply();
			_synced = true;
			EventBus.getDefault().post(new UserUpdateSuccessEvent());
		}, null);
	}

	/** Signs in with the credentials, keeping the session the API gives. */
	public void login(String email, String password, Consumer<User> onSuccess, Consumer<ApiError> onFailure) {
		Managers.getManager(ApiManager.class).request("POST", "login", ApiManager.json("email", email, "password", password), session -> {
			// optString stores the nested user object as its JSON text; a missing key stores "",
			// which getUser cannot parse, so the user then counts as signed out.
			_prefs.edit().putString("token", session.optString("token")).putString("user", session.optString("user")).apply();
			EventBus.getDefault().post(new UserSignInSuccessEvent());
			// The user is read back from the preferences just written, so the caller gets null if
			// the stored text did not parse.
			onSuccess.accept(getUser());
		}, onFailure);
	}

	public void logout() {
		// Removes the token and the user together.
		_prefs.edit().clear().apply();
		EventBus.getDefault().post(new UserSignOutEvent());
	}
}
