/*
 * Shows the title of the player's episode and keeps it current. After the activity is created it
 * draws the PlayerManager's present state once. It then subscribes to PlayerLoadingChangeEvent on
 * the event bus until its view is destroyed.
 */
package com.telmezo.custom.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/** The player: the current episode's title and its chat. */
public class PlayerFragment extends BaseFragment {
	private TextView _title;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player, container, false);
		_title = view.findViewById(R.id.player_title);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PlayerManager playerManager = Managers.getManager(PlayerManager.class);
		// A synthetic event paints the state that held before registration, since events posted
		// earlier are not delivered to a later subscriber.
		onEventMainThread(new PlayerLoadingChangeEvent(playerManager.getLoadingState(), playerManager.getCurrentEpisode()));
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes, so no later event writes to the released _title.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public String getAnalyticsViewName() {
		return "/player";
	}

	public void onEventMainThread(PlayerLoadingChangeEvent event) {
		// A null episode, as before the first load, clears the title.
		_title.setText(event.getEpisode() == null ? "" : event.getEpisode().getTitle());
	}
}
