package com.telmezo.lib.support;

import android.app.Activity;
import android.util.Log;

import com.telmezo.custom.config.CustomAppConfig;

/** Stand-in for the crash-report and update service, which cannot be had here: it logs what its flags let it check. */
public class HockeyAppService {
	private final boolean _crashEnabled;
	private final boolean _updateEnabled;

	public HockeyAppService(Activity activity, CustomAppConfig config, boolean crashEnabled, boolean updateEnabled) {
		_crashEnabled = crashEnabled;
		_updateEnabled = updateEnabled;
	}

	public void checkForUpdates() {
		if (_updateEnabled) Log.i("HockeyApp", "checking for updates");
	}

	public void checkForCrashes() {
		if (_crashEnabled) Log.i("HockeyApp", "checking for crash reports");
	}
}
