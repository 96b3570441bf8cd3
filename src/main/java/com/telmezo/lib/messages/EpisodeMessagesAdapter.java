/*
 * Feeds a list view with an episode's messages. loadFirstPage and loadNextPage fetch pages from
 * the API, the next one keyed by the id of the last, oldest message held, and append them marked
 * as sent. add, update, remove and removeByAuthorId keep the list in step with local changes.
 * Subclasses supply the row layouts and fill each row using the shared handlers. release ends the
 * adapter's loading: later answers are dropped.
 */
package com.telmezo.lib.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.EpisodeMessage.Status;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of an episode, newest first, fetched from the API a page at a time. Rows carry their
 * position in the R.id.list_view_position tag, which the shared handlers read.
 */
public abstract class EpisodeMessagesAdapter extends BaseAdapter implements PaginatedListView.Paginated {
	private final int _episodeId;
	private final boolean _canModify;
	private final List<EpisodeMessage> _messages = new ArrayList<>();
	/**
	 * Must be set before a delete or retry handler fires, since the handlers call it directly.
	 */
	private EpisodeMessagesAdapterListener _listener;
	/**
	 * Blocks a second request while one is in flight, such as repeated scroll callbacks at the
	 * list's end.
	 */
	private boolean _loading;
	/**
	 * Set when a page answers without a true "more" flag; nothing resets it, so no page loads
	 * after that.
	 */
	private boolean _lastPage;
	private boolean _released;

	/**
	 * These handlers resolve the row's message at click time from its position tag, so one
	 * instance serves every row.
	 */
	protected final View.OnClickListener DELETE_CLICK_HANDLER = view -> _listener.onDeleteClick(_getMessage(view));
	protected final View.OnClickListener RETRY_CLICK_HANDLER = view -> _listener.onRetryClick(_getMessage(view));
	protected final View.OnClickListener CLOSE_ACTIONS_HANDLER = view -> closeActions();
	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	protected final View.OnLongClickListener OPEN_ACTIONS_HANDLER = view -> {
		_getMessage(view).setMetadata("actionsVisible", true);
		notifyDataSetChanged();
		return true;
	};

	public EpisodeMessagesAdapter(int episodeId, boolean canModify) {
		_episodeId = episodeId;
		_canModify = canModify;
	}

	protected abstract int _getItemTypeCount();

	protected abstract int _getItemType(EpisodeMessage message);

	protected abstract int _getResource(EpisodeMessage message);

	protected abstract long _getItemId(EpisodeMessage message);

	protected abstract void _hydrateView(EpisodeMessage message, View view);

	@Override
	public int getCount() {
		return _messages.size();
	}

	@Override
	public EpisodeMessage getItem(int position) {
		return _messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return _getItemId(getItem(position));
	}

	@Override
	public int getViewTypeCount() {
		return _getItemTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return _getItemType(getItem(position));
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		EpisodeMessage message = getItem(position);
		// Recycled views come only from the same view type, so this layout choice stays right as
		// long as _getItemType and _getResource agree.
		if (view == null) view = LayoutInflater.from(parent.getContext()).inflate(_getResource(message), parent, false);
		// Rewritten on every bind because a recycled view may have shown another position.
		view.setTag(R.id.list_view_position, position);
		_hydrateView(message, view);
		return view;
	}

	protected <T> T _getViewElementById(View view, int id, Class<T> type) {
		return type.cast(view.findViewById(id));
	}

	protected boolean _isMine(EpisodeMessage message) {
		User user = Managers.getManager(UserManager.class).getUser();
		// False when nobody is signed in; such a viewer can delete only through canModify.
		return user != null && user.getUserId() == message.getAuthorId();
	}

	/** Sent messages can be deleted by their author, and any by the episode's owner. */
	protected boolean _canDelete(EpisodeMessage message) {
		Status status = message.getMetadata("status", Status.class);
		// Own message with DELETE_FAILURE gives true, so a failed delete can be tried again.
		// Someone else's SEND_SUCCESS message gives true only with canModify. SENDING,
		// SEND_FAILURE or DELETING gives false.
		return (_canModify || _isMine(message)) && (status == Status.SEND_SUCCESS || status == Status.DELETE_FAILURE);
	}

	protected boolean _canRetry(EpisodeMessage message) {
		// A message with no status gives false, because null matches no status.
		return message.getMetadata("status", Status.class) == Status.SEND_FAILURE;
	}

	private EpisodeMessage _getMessage(View view) {
		return getItem((Integer) view.getTag(R.id.list_view_position));
	}

	public void setEpisodeMessagesListener(EpisodeMessagesAdapterListener listener) {
		_listener = listener;
	}

	public void loadFirstPage() {
		_load("");
	}

	@Override
	public void loadNextPage() {
		// With no messages there is no cursor, so nothing loads and the first page must come from
		// loadFirstPage. For example, a last message id of 812 gives "?before=812".
		if (!_messages.isEmpty()) _load("?before=" + _messages.get(_messages.size() - 1).getMessageId());
	}

	private void _load(String query) {
		// Each guard drops the call silently, so the caller gets no sign that nothing was
		// requested.
		if (_loading || _lastPage || _released) return;
		_loading = true;
		// On failure only the loading flag is cleared, so a later scroll or call asks for the same
		// page again.
		Managers.getManager(ApiManager.class).request("GET", "episodes/" + _episodeId + "/messages" + query, null, page -> {
			_loading = false;
			// An answer arriving after release must not refill the cleared list.
			if (_released) return;
			JSONArray messages = page.optJSONArray("messages");
			for (int i = 0; i < messages.length(); i++) {
				EpisodeMessage message = new EpisodeMessage(messages.optJSONObject(i));
				// Fetched messages already exist on the server, so they get the status that allows
				// deletion.
				message.setMetadata("status", Status.SEND_SUCCESS);
				_messages.add(message);
			}
			// A missing "more" flag reads as false and ends pagination.
			_lastPage = !page.optBoolean("more");
			notifyDataSetChanged();
		}, error -> _loading = false);
	}

	/** Stops loading: answers that come later are dropped. */
	public void release() {
		_released = true;
		_messages.clear();
	}

	/** Puts the message at the position, moving it there if it is shown already. */
	public void add(int position, EpisodeMessage message) {
		// EpisodeMessage does not override equals, so only the same instance is removed first. For
		// example, [A, B, C] with add(0, C) becomes [C, A, B].
		_messages.remove(message);
		_messages.add(position, message);
		notifyDataSetChanged();
	}

	public int getPosition(EpisodeMessage message) {
		// Returns -1 when this instance is not held.
		return _messages.indexOf(message);
	}

	public void update(EpisodeMessage message) {
		// The caller has already changed the shared message object, so a redraw is all that is
		// needed.
		notifyDataSetChanged();
	}

	public void remove(EpisodeMessage message) {
		_messages.remove(message);
		notifyDataSetChanged();
	}

	public void removeByAuthorId(int authorId) {
		// Drops that author's messages whatever their status.
		_messages.removeIf(message -> message.getAuthorId() == authorId);
		notifyDataSetChanged();
	}

	public void closeActions() {
		// Clears the flag on every message, closing all open rows with a single redraw.
		for (EpisodeMessage message : _messages) message.setMetadata("actionsVisible", false);
		notifyDataSetChanged();
	}
}
