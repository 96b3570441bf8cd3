package com.telmezo.lib.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

/** Click listeners that open links in the browser. */
public class OpenExternalLinksOnClick {
	/** Opens the URL through the login digest URL, with the user's token. */
	public static View.OnClickListener openUrlWithAuthentication(final String url, final String loginDigestUrl, final Activity activity) {
		return view -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loginDigestUrl).buildUpon()
				.appendQueryParameter("token", Managers.getManager(UserManager.class).getToken()).appendQueryParameter("redirect", url).build()));
	}
}
