package com.telmezo.custom.data;

import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.App;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/** The app's settings and its show, empty until the first sync. */
public class DataManager {
	private App _app = new App(new JSONObject());
	private Show _show = new Show(new JSONObject());

	public App getApp() {
		return _app;
	}

	public Show getShow() {
		return _show;
	}

	/** Fetches the app and its show, unless loaded already (or forced). */
	public void syncData(boolean force) {
		if (_show.isLoaded() && !force) return;
		Managers.getManager(ApiManager.class).request("GET", "app", null, app -> {
			_app = new App(app);
			_show = new Show(app.optJSONObject("show"));
			EventBus.getDefault().post(new UserApplicationUpdateSuccessEvent(_app));
			EventBus.getDefault().post(new ShowUpdateSuccessEvent(_show));
		}, null);
	}
}
