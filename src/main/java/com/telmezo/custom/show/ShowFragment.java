/*
 * Shows the DataManager's show and lists its episodes; tapping a row loads that episode in the
 * PlayerManager. After the activity is created it renders the cached show once. It then listens
 * for ShowUpdateSuccessEvent until its view is destroyed, re-rendering on each sync. Each render
 * also sets the MainActivity action bar to NORMAL for a loaded show and to REFRESH for the empty
 * placeholder.
 */
package com.telmezo.custom.show;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.MainActivity;
import com.telmezo.custom.MainActivity.ActionBarState;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.api.resources.Episode;
import com.telmezo.lib.api.resources.Show;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;

import de.greenrobot.event.EventBus;

/** The show's title, description and episodes; a tapped episode is loaded in the player. */
public class ShowFragment extends BaseFragment {
	private TextView _title;
	private TextView _description;
	private ListView _episodes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.show, container, false);
		_title = view.findViewById(R.id.show_title);
		_description = view.findViewById(R.id.show_description);
		_episodes = view.findViewById(R.id.show_episodes);
		// The adapter holds Episode objects, so the row item is cast back to Episode; rows show
		// Episode.toString, which is the title.
		_episodes.setOnItemClickListener((list, row, position, id) ->
				Managers.getManager(PlayerManager.class).load((Episode) list.getItemAtPosition(position)));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Before the first sync the cached show is empty, which renders blank texts, no rows and
		// the REFRESH action bar state.
		onEventMainThread(new ShowUpdateSuccessEvent(Managers.getManager(DataManager.class).getShow()));
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public String getAnalyticsViewName() {
		return "/show";
	}

	public void onEventMainThread(ShowUpdateSuccessEvent event) {
		Show show = event.getShow();
		_title.setText(show.getTitle());
		_description.setText(show.getDescription());
		// A new adapter on each event replaces the whole list rather than merging rows.
		_episodes.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, show.getEpisodes()));
		((MainActivity) getActivity()).setActionBarState(show.isLoaded() ? ActionBarState.NORMAL : ActionBarState.REFRESH);
	}
}
