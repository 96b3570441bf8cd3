/*
 * Builds a mailto intent to the help e-mail from the synced app settings, with the store app name
 * as subject, and hands it to the callback. When no help e-mail is set, as before the first sync,
 * the callback gets a failure message instead.
 */
package com.telmezo.custom.support;

import android.content.Intent;
import android.net.Uri;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.util.StringUtil;

/** Contact with the app's support. */
public class CustomAppSupportManager {
	public void createSupportEmailIntent(AsyncCallbackBase<Intent, String> callback) {
		String email = Managers.getManager(DataManager.class).getApp().getHelpEmail();
		// Both outcomes run synchronously on the caller's thread.
		if (StringUtil.isEmpty(email)) {
			callback.onFailure("No help e-mail is configured");
		} else {
			callback.onSuccess(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email))
					.putExtra(Intent.EXTRA_SUBJECT, CustomAppConfig.getCurrent().getStoreAppName()));
		}
	}
}
