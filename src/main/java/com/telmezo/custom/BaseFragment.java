/*
 * Gives fragments a default back-press answer, an abstract analytics name and a sign-in gate.
 * ensureLogin either reports the current user at once or starts LoginActivity. onActivityResult
 * then reports the outcome through the same onEnsureLoginResult hook, which subclasses override to
 * act on it.
 */
package com.telmezo.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telmezo.custom.login.LoginActivity;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/** Base of the app's fragments: back presses, the analytics name and sign-in on demand. */
public abstract class BaseFragment extends Fragment {
	/**
	 * Holds the payload across the LoginActivity round trip; a later ensureLogin call replaces it.
	 */
	private Bundle _loginPayload;

	/**
	 * Returning false means the fragment did not handle the press.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public abstract String getAnalyticsViewName();

	/** Calls onEnsureLoginResult at once when signed in, else once LoginActivity returns. */
	protected void ensureLogin(int requestId, Bundle payload) {
		UserManager userManager = Managers.getManager(UserManager.class);
		if (userManager.isUserLogged()) {
			onEnsureLoginResult(requestId, payload, true, userManager.getUser());
		} else {
			_loginPayload = payload;
			startActivityForResult(new Intent(getActivity(), LoginActivity.class), requestId);
		}
	}

	/**
	 * Every request code reaches onEnsureLoginResult with the saved payload. A cancelled sign-in
	 * or a missing user gives isLoggedIn false and a null user.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		User user = resultCode == Activity.RESULT_OK ? Managers.getManager(UserManager.class).getUser() : null;
		onEnsureLoginResult(requestCode, _loginPayload, user != null, user);
	}

	protected void onEnsureLoginResult(int requestId, Bundle payload, boolean isLoggedIn, User user) {
	}
}
