/*
 * Builds the app configuration and registers each manager in the Managers registry before any
 * activity runs, so later getManager calls find them. It then initialises the shared image loader
 * with default settings.
 */
package com.telmezo.custom;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.user.UserManager;

/** The app: registers every manager and sets up the image loader. */
public class CustomApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Constructing the config also makes it the instance CustomAppConfig.getCurrent returns,
		// which CustomAppSupportManager relies on.
		CustomAppConfig config = new CustomAppConfig(this);
		// ApiManager looks up UserManager only when a request is made, not here, so it can be
		// registered first.
		Managers.register(new ApiManager(config.getApiBaseUrl()));
		Managers.register(new UserManager(this));
		Managers.register(new DataManager());
		Managers.register(new PlayerManager());
		Managers.register(new EpisodeManager());
		Managers.register(new EpisodeRealtimeManager());
		Managers.register(new CustomAppSupportManager());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
