/*
 * Renders episode chat messages as speech bubbles, using one of two row layouts depending on
 * whether the message is the viewer's own. Each row is rebuilt in _hydrateView from the message
 * and its metadata: "actionsVisible" toggles the delete and retry panel, and "status" picks the
 * status icon and whether the bubble is dimmed. Own bubbles are tinted with the selection colour
 * and others with a fixed default colour. Changing the selection colour repaints the rows.
 */
package com.telmezo.custom.chat;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.emojione.Emojione;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmezo.custom.prod.app_11864.R;
import com.telmezo.lib.api.resources.EpisodeMessage;
import com.telmezo.lib.formatters.DateTimeFormatter;
import com.telmezo.lib.messages.EpisodeMessagesAdapter;
import com.telmezo.lib.util.ViewUtil;

public class ChatMessagesAdapter extends EpisodeMessagesAdapter {
    /**
     * Ordinals serve as view type ids: MINE is 0, OTHERS is 1, and _getItemTypeCount returns 2.
     */
    private enum MessageType {
        MINE, OTHERS
    }

    private int _normalColor = 0xffebebeb;
    private int _selectionColor;

    public ChatMessagesAdapter(final int episodeId, final boolean canModify, final int selectionColor) {
        super(episodeId, canModify);
        _selectionColor = selectionColor;
    }

    public void setSelectedColor(final int selectionColor) {
        _selectionColor = selectionColor;
        // Visible rows run _hydrateView again and pick up the new tint.
        notifyDataSetChanged();
    }

    @Override
    protected int _getItemTypeCount() {
        return MessageType.values().length;
    }

    @Override
    protected int _getItemType(final EpisodeMessage message) {
        // Keyed on _isMine like _getResource, so a recycled row always has the layout of its view
        // type.
        return _isMine(message) ? MessageType.MINE.ordinal() : MessageType.OTHERS.ordinal();
    }

    @Override
    protected int _getResource(final EpisodeMessage message) {
        return _isMine(message) ? R.layout.chat_item_mine : R.layout.chat_item_others;
    }

    @Override
    protected long _getItemId(final EpisodeMessage message) {
        return message.getMessageId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected void _hydrateView(final EpisodeMessage message, final View view) {
        final View baloonView = _getViewElementById(view, R.id.chat_item_baloon, View.class);
        final View arrowView = _getViewElementById(view, R.id.chat_item_baloon_arrow, View.class);
        final View actionsView = _getViewElementById(view, R.id.chat_item_actions, View.class);
        final ImageView authorImage = _getViewElementById(view, R.id.chat_item_author_image, ImageView.class);
        final TextView authorName = _getViewElementById(view, R.id.chat_item_author_name, TextView.class);
        final TextView messageText = _getViewElementById(view, R.id.chat_item_message_text, TextView.class);
        final TextView messageTimestamp = _getViewElementById(view, R.id.chat_item_message_time, TextView.class);
        final ImageView statusImage = _getViewElementById(view, R.id.chat_item_status, ImageView.class);
        final Button deleteButton = _getViewElementById(view, R.id.chat_item_delete_button, Button.class);
        final Button retryButton = _getViewElementById(view, R.id.chat_item_retry_button, Button.class);

        // Both buttons get the row's position tag, because a single handler instance is shared by
        // every row.
        deleteButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));
        retryButton.setTag(R.id.list_view_position, view.getTag(R.id.list_view_position));

        authorName.setText(message.getAuthorFullname());
        messageText.setText(Emojione.shortnameToUnicode(message.getText(), true));
        messageTimestamp.setText(DateTimeFormatter.formatTimeAgo(view.getContext(), message.getCreatedAt().getTime()));
        // Placeholder first, so a recycled row never keeps the previous author's picture while
        // loading or when there is no URL.
        authorImage.setImageResource(R.drawable.common_user_placeholder);

        if (message.getAuthorImageUrl() != null) {
            ImageLoader.getInstance().displayImage(message.getAuthorImageUrl(), authorImage);
        }

        // Apply background color
        final int color = _isMine(message) ? _selectionColor : _normalColor;
        // MULTIPLY scales the drawable's colours by the tint, and the arrow gets the same filter
        // so bubble and pointer match.
        baloonView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        arrowView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        // Prepare main actions
        final boolean canDelete = _canDelete(message);
        final boolean canRetry = _canRetry(message);
        final boolean hasActions = canDelete || canRetry;
        // The flag defaults to false and counts only when some action applies: a message that can
        // neither be deleted nor retried keeps its panel hidden even if the flag is set.
        final boolean actionsVisible = hasActions && message.getMetadata("actionsVisible", Boolean.class, false);

        deleteButton.setOnClickListener(canDelete ? DELETE_CLICK_HANDLER : null);
        deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);

        retryButton.setOnClickListener(canRetry ? RETRY_CLICK_HANDLER : null);
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);

        actionsView.setVisibility(actionsVisible ? View.VISIBLE : View.GONE);
        // Long press opens the panel only when an action exists; a tap on the row or on the panel
        // closes it.
        view.setOnLongClickListener(hasActions ? OPEN_ACTIONS_HANDLER : null);
        view.setOnClickListener(CLOSE_ACTIONS_HANDLER);
        actionsView.setOnClickListener(CLOSE_ACTIONS_HANDLER);

        // Paint based on status
        EpisodeMessage.Status status = message.getMetadata("status", EpisodeMessage.Status.class);

        // Full opacity unless the panel is open; sending, deleting and failed sends then force
        // dimming.
        boolean statusFullAlpha = !actionsVisible;
        switch (status) {
            case SENDING:
            case DELETING:
                statusFullAlpha = false;
                statusImage.setImageResource(R.drawable.spinner_white);
                statusImage.setVisibility(View.VISIBLE);
                break;

            case SEND_SUCCESS:
            case DELETE_SUCCESS:
                // Clears the image so a recycled row does not keep a spinner or error icon.
                statusImage.setImageResource(0);
                statusImage.setVisibility(View.GONE);
                break;

            case SEND_FAILURE:
                statusFullAlpha = false;
                statusImage.setImageResource(R.drawable.chat_icon_error);
                statusImage.setVisibility(View.VISIBLE);
                break;

            case DELETE_FAILURE:
                statusImage.setImageResource(R.drawable.chat_icon_error);
                statusImage.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // Example: a SEND_FAILURE row is drawn at 0.25 with the error icon, while a DELETE_FAILURE
        // row stays at 1.0 unless its panel is open.
        ViewUtil.applyAlphaToView(baloonView, statusFullAlpha ? 1.0f : 0.25f);
        ViewUtil.applyAlphaToView(arrowView, statusFullAlpha ? 1.0f : 0.25f);
    }
}
