package com.telmezo.lib.events;

import com.telmezo.lib.api.resources.Show;

/** The show was fetched from the API. */
public class ShowUpdateSuccessEvent {
	private final Show _show;

	public ShowUpdateSuccessEvent(Show show) {
		_show = show;
	}

	public Show getShow() {
		return _show;
	}
}
