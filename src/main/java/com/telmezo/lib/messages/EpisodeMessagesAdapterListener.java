package com.telmezo.lib.messages;

import com.telmezo.lib.api.resources.EpisodeMessage;

/** Actions chosen on a message row. */
public interface EpisodeMessagesAdapterListener {
	void onDeleteClick(EpisodeMessage message);

	void onBanClick(EpisodeMessage message);

	void onRetryClick(EpisodeMessage message);
}
