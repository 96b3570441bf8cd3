/*
 * Shows the chat for whichever episode the player has loaded and lets the user post to it. Player
 * loading events drive the lifecycle: LOADED records the episode id and whether the signed-in user
 * owns that episode, then builds a fresh adapter, loads the first page and joins the realtime
 * channel, while UNLOADED tears this down and clears that state. Send and delete state events from
 * the event bus patch the adapter in place. Ban notices from the realtime listener, or an
 * unauthorized send failure, swap the input field for the banned notice. A send goes through
 * ensureLogin with request id 1, and the text travels in a Bundle until the login result comes
 * back.
 */
package com.telmezo.custom.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.api.ApiManager;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.episode.EpisodeManager;
import com.telmezo.lib.events.EpisodeMessageDeleteStateChangeEvent;
import com.telmezo.lib.events.EpisodeMessageSendStateChangeEvent;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.events.UserUpdateSuccessEvent;
import com.telmezo.lib.lists.PaginatedListView;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.messages.EpisodeMessagesAdapterListener;
import com.telmezo.lib.realtime.EpisodeRealtimeListenerBase;
import com.telmezo.lib.realtime.EpisodeRealtimeManager;
import com.telmezo.lib.share.OpenExternalLinksOnClick;
import com.telmezo.lib.user.UserManager;
import com.telmezo.lib.util.StringUtil;

import de.greenrobot.event.EventBus;

public class ChatFragment extends BaseFragment {
    private UserManager _userManager;
    private DataManager _dataManager;
    private EpisodeManager _episodeManager;
    private PlayerManager _playerManager;
    private EpisodeRealtimeManager _realtimeManager;
    private MessagesRealtimeListener _realtimeListener;

    private PaginatedListView _messagesList;

    private ChatMessagesAdapter _messagesAdapter;

    private View _emptyView;
    private TextView _bannedText;
    private TextView _unverifiedText;
    private EditText _textField;

    /**
     * Null while no episode is loaded; _stopMessagesStream checks it before removing the realtime
     * listener.
     */
    private Integer _episodeId;
    /**
     * True only when the signed-in user's id equals the episode's user id; passed to the adapter
     * and to sendMessage.
     */
    private boolean _canModify;
    /**
     * Reset to false on every load and unload; set to true only by _onUserBanned for the signed-in
     * user.
     */
    private boolean _banned;

    @Override
    public void onAttach(Activity activity) {
        // Managers and the realtime listener are set up here, before any view or event callback
        // runs. The single listener instance is reused for every episode, so removeListener is
        // given the same object that addListener got.
        super.onAttach(activity);

        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);
        _realtimeManager = Managers.getManager(EpisodeRealtimeManager.class);
        _episodeManager = Managers.getManager(EpisodeManager.class);
        _playerManager = Managers.getManager(PlayerManager.class);

        _realtimeListener = new MessagesRealtimeListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View frame = inflater.inflate(R.layout.chat, container, false);

        _textField = frame.findViewById(R.id.chat_send_message);
        _bannedText = frame.findViewById(R.id.chat_send_banned);
        _unverifiedText = frame.findViewById(R.id.chat_send_unverified);
        _emptyView = frame.findViewById(R.id.chat_empty_view);
        _messagesList = frame.findViewById(R.id.chat_messages_view);

        // Closes any open action panel when a touch starts on the list.
        _messagesList.setOnTouchListener(new MessagesListHandler());
        _messagesList.setEmptyView(_emptyView);

        _registerInputListener();

        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Replays the player's current state before registering, so an episode that is already
        // loaded starts its stream at once. The view exists by now because onCreateView returned
        // it, so the getView guard passes.
        onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        // Unregister first so no bus event reaches the adapter while it is being released.
        EventBus.getDefault().unregister(this);

        // Runs before super.onDestroyView, while the input views that _updateSendMessageUI touches
        // are still held.
        _stopMessagesStream();

        super.onDestroyView();
    }

    @Override
    public String getAnalyticsViewName() {
        return "/chat";
    }

    @Override
    protected void onEnsureLoginResult(final int requestId, final Bundle payload, final boolean isLoggedIn, final User user) {
        // Id 1 matches the ensureLogin(1, payload) call in SendChatMessageListener; if login does
        // not succeed, nothing is sent and the typed text stays.
        if (requestId == 1 && isLoggedIn) {
            _episodeManager.sendMessage(_episodeId, payload.getString("message_to_send"), _canModify);
            _textField.setText("");
        }
    }

    private void _registerInputListener() {
        final SendChatMessageListener listener = new SendChatMessageListener();
        _textField.setOnEditorActionListener(listener);
        _textField.setOnFocusChangeListener(listener);
        // Tapping the unverified notice opens the account verification page through the
        // authenticated link helper, which is given the login digest route.
        _unverifiedText.setOnClickListener(OpenExternalLinksOnClick.openUrlWithAuthentication(
                Managers.getManager(ApiManager.class).getRouteBuilder().buildAccountVerificationUrl(),
                Managers.getManager(ApiManager.class).getRouteBuilder().buildLoginDigestUrl(),
                getActivity()));
    }

    public void onEventMainThread(final UserApplicationUpdateSuccessEvent event) {
        // Events can arrive before a stream has created the adapter or after the view is gone;
        // both cases are ignored.
        if (getView() == null || _messagesAdapter == null) {
            return;
        }

        _messagesAdapter.setSelectedColor(event.getApp().getSkinSelectionColor());
    }

    public void onEventMainThread(final PlayerLoadingChangeEvent event) {
        if (getView() == null) {
            return;
        }

        // States other than UNLOADED and LOADED leave the stream as it is.
        switch (event.getState()) {
            case UNLOADED:
                // Stop before clearing _episodeId, because removing the realtime listener needs
                // the id.
                _stopMessagesStream();
                _episodeId = null;
                _canModify = false;
                _banned = false;
                break;
            case LOADED:
                final User user = _userManager.getUser();
                _episodeId = event.getEpisode().getEpisodeId();
                // Example: signed-in user 42 on an episode whose user id is 42 gives true; a
                // signed-out user always gives false.
                _canModify = user != null && user.getUserId() == event.getEpisode().getUserId();
                _banned = false;
                _startMessagesStream();
                break;
        }
    }

    public void onEventMainThread(final EpisodeMessageSendStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }

        final EpisodeMessage message = event.getMessage();

        switch (event.getState()) {
            case SENDING:
                // A message being sent is inserted at index 0 straight away, and the list scrolls
                // to the position the adapter reports for it.
                _messagesAdapter.add(0, message);
                _messagesList.smoothScrollToPosition(_messagesAdapter.getPosition(message));
                break;

            case SUCCESS:
            case FAILURE:
                // The entry is replaced so its row repaints with the new status, spinner or error
                // icon.
                _messagesAdapter.update(message);
                break;
        }

        // An unauthorized error on a failed send is treated as a ban of the signed-in user: their
        // messages are removed and the input is locked.
        if (_userManager.getUser() != null && event.getState() == EpisodeMessageSendStateChangeEvent.State.FAILURE && event.getError() != null && event.getError().isUnauthorized()) {
            _onUserBanned(_userManager.getUser().getUserId());
        }
    }

    public void onEventMainThread(final EpisodeMessageDeleteStateChangeEvent event) {
        if (getView() == null || _messagesAdapter == null) {
            return;
        }

        final EpisodeMessage message = event.getMessage();

        // While a delete is pending or after it fails, the row is only repainted; it leaves the
        // list only on success.
        switch (event.getState()) {
            case SENDING:
            case FAILURE:
                _messagesAdapter.update(message);
                break;

            case SUCCESS:
                _messagesAdapter.remove(message);
                break;
        }
    }

    /**
     * Banned wins over unverified. A signed-out user sees the text field, because login is
     * requested only when they send.
     */
    protected void _updateSendMessageUI() {
        if (_banned) {
            _bannedText.setVisibility(View.VISIBLE);
            _unverifiedText.setVisibility(View.GONE);
            _textField.setVisibility(View.GONE);
        } else if (_userManager.getUser() != null && !_userManager.getUser().isVerified()) {
            _bannedText.setVisibility(View.GONE);
            _unverifiedText.setVisibility(View.VISIBLE);
            _textField.setVisibility(View.GONE);
        } else {
            _bannedText.setVisibility(View.GONE);
            _unverifiedText.setVisibility(View.GONE);
            _textField.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs _episodeId already set: it is unboxed into the adapter constructor and would throw
     * NullPointerException if null. The adapter is attached to the list before its first page
     * loads, and the realtime listener is added before reading is enabled for the episode.
     */
    protected void _startMessagesStream() {
        _updateSendMessageUI();

        _messagesAdapter = new ChatMessagesAdapter(_episodeId, _canModify, _dataManager.getApp().getSkinSelectionColor());
        _messagesList.setAdapter(_messagesAdapter);
        _messagesAdapter.setEpisodeMessagesListener(new MessagesItemHandler());
        _messagesAdapter.loadFirstPage();

        _realtimeManager.addListener(_episodeId, _realtimeListener);
        _realtimeManager.setCanReadMessages(_episodeId, true);
    }

    /**
     * A repeated call only refreshes the input area, because the adapter is nulled and the
     * listener removal depends on _episodeId.
     */
    protected void _stopMessagesStream() {
        _updateSendMessageUI();

        if (_messagesAdapter != null) {
            // Detach from the list and drop the item listener before release, so row actions
            // cannot reach the episode manager through the discarded adapter.
            _messagesList.setAdapter(null);
            _messagesAdapter.setEpisodeMessagesListener(null);
            _messagesAdapter.release();
            _messagesAdapter = null;
        }

        if (_episodeId != null) {
            _realtimeManager.removeListener(_episodeId, _realtimeListener);
        }
    }

    private void _onUserBanned(final int userId) {
        // Removes every listed message by the banned author, whoever it is; the input is locked
        // only when that author is the signed-in user.
        _messagesAdapter.removeByAuthorId(userId);

        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _banned = true;
            _updateSendMessageUI();
        }
    }

    private void _onUserUnbanned(final int userId) {
        // Unbanning unlocks the input for the signed-in user but does not restore messages removed
        // by the ban.
        if (_userManager.getUser() != null && _userManager.getUser().getUserId() == userId) {
            _banned = false;
            _updateSendMessageUI();
        }
    }

    /**
     * Signing in, signing out or a profile update can change the verified state, so the input area
     * is re-evaluated.
     */
    public void onEventMainThread(final UserSignInSuccessEvent event) {
        _updateSendMessageUI();
    }

    public void onEventMainThread(final UserSignOutEvent event) {
        _updateSendMessageUI();
    }

    public void onEventMainThread(final UserUpdateSuccessEvent event) {
        _updateSendMessageUI();
    }

    /**
     * Private classes.
     */

    private class SendChatMessageListener implements View.OnFocusChangeListener, TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
            // Only the IME send action with non-empty text is consumed (true); anything else
            // returns false so the default editor handling runs. The text is stored under
            // "message_to_send", the key onEnsureLoginResult reads back.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                final String message = textView.getText().toString();
                if (!StringUtil.isEmpty(message)) {
                    final Bundle payload = new Bundle();
                    payload.putString("message_to_send", message);

                    ensureLogin(1, payload);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onFocusChange(final View view, final boolean focused) {
        }

    }

    /**
     * Sends row actions to the episode manager; their outcome comes back as the send and delete
     * state events handled above.
     */
    private class MessagesItemHandler implements EpisodeMessagesAdapterListener {
        @Override
        public void onDeleteClick(final EpisodeMessage message) {
            _episodeManager.deleteMessage(message);
        }

        @Override
        public void onBanClick(final EpisodeMessage message) {
        }

        @Override
        public void onRetryClick(final EpisodeMessage message) {
            // Resends the same message object, so the resulting state events update its existing
            // row.
            _episodeManager.sendMessage(message);
        }
    }

    private class MessagesListHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && _messagesAdapter != null) {
                _messagesAdapter.closeActions();
            }

            // Returning false leaves scrolling and item clicks to the list.
            return false;
        }
    }

    /**
     * Overrides only the ban and unban callbacks; both go through the fragment's handlers, which
     * match the signed-in user by id.
     */
    private final class MessagesRealtimeListener extends EpisodeRealtimeListenerBase {
        @Override
        public void onUserBanned(final User user) {
            _onUserBanned(user.getUserId());
        }

        @Override
        public void onUserUnbanned(final User user) {
            _onUserUnbanned(user.getUserId());
        }
    }

}
