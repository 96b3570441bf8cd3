/*
 * Reads build settings from string and boolean resources each time a getter is called. It keeps
 * the last constructed instance in a static field, so code without a Context can reach it through
 * getCurrent.
 */
package com.telmezo.custom.config;

import android.content.Context;
import android.content.res.Resources;

import com.telmezo.custom.prod.app_11864.R;

/** The app's build settings, read from its resources. */
public class CustomAppConfig {
	/**
	 * Null until the first constructor call; each new instance replaces it.
	 */
	private static CustomAppConfig _current;
	private final Resources _resources;

	public CustomAppConfig(Context context) {
		_resources = context.getResources();
		_current = this;
	}

	public static CustomAppConfig getCurrent() {
		return _current;
	}

	public String getStoreAppName() {
		return _resources.getString(R.string.store_app_name);
	}

	public String getApiBaseUrl() {
		return _resources.getString(R.string.api_base_url);
	}

	public boolean isHockeyAppCrashEnabled() {
		return _resources.getBoolean(R.bool.hockeyapp_crash_enabled);
	}

	public boolean isHockeyAppUpdateEnabled() {
		return _resources.getBoolean(R.bool.hockeyapp_update_enabled);
	}
}
