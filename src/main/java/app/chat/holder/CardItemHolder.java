/*
 * Shows a poll or card message. A PollMessageView serves as the content view, and its vote counter
 * doubles as the date view. bind looks up the poll state for the row and hides the whole item when
 * none is found. Selection results, clicks and the header text are delegated to the poll view's
 * details presenter.
 */
package app.chat.holder;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import app.chat.action.ChatListFragment;
import app.chat.poll.PollDetailsView;
import app.chat.poll.PollMessageView;
import app.chat.store.ChatMessage;
import app.form.logic.Template;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.Utils;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

import java.util.List;

/**
 * Chat item holder for polls and cards
 */
public class CardItemHolder extends BaseChatItemHolder implements PollMessageView.PollMessageCallback {
    public PollStateView media;
    public PollMessageView mediaView;

    public CardItemHolder(ViewGroup parent, ChatListFragment chatFragment) {
        super(parent, chatFragment);
        // Both the content view and the wrapper take the fixed width from PollMessageView.
        contentView.getLayoutParams().width = PollMessageView.computeContentWidth();
        messageWrapper.getLayoutParams().width = PollMessageView.computeContentWidth();
        // mediaView must already be assigned here, because it is dereferenced; its vote counter
        // replaces the default date view.
        dateView = mediaView.clickHandler.voteCounter;
    }

    /**
     * When an item is selected and has a poll, the size text shows the formatted totalCount() of
     * the template's group before the superclass handles selection. Otherwise the superclass is
     * told false, even if selected was true, because media is null. The current details part, if
     * any, mirrors the selection flag.
     */
    @Override
    public void onResult(boolean selected) {
        if (selected && media != null) {
            long size = ((Template) ((PollState) media).getRecord()).group.totalCount();
            attachmentProgress.sizeText.setText(Utils.formatSize(size));

            super.onResult(true);
        } else
            super.onResult(false);

        if (mediaView.detailsPresenter.currentPart != null)
            mediaView.detailsPresenter.currentPart.setSelected(selected);
    }


    @Override
    public void bind(boolean animateViews) {
        Token pollToken = Token.parseTokenOrNull(getContent().getKey());
        // The poll is looked up by chat id, row id and the token parsed from the content key; the
        // token may be null.
        media = ActivityLauncher.getAndSubPoll(adapter4.chatId, ((ChatMessage) message).rowId, pollToken);

        // With no poll state, the item is set to GONE and super.bind is skipped, so no superclass
        // binding runs for it.
        if (media == null) {
            itemView.setVisibility(View.GONE);

        } else {
            mediaView.bind(((ChatMessage) message).rowId,media,  dateView);
            itemView.setVisibility(View.VISIBLE);

            super.bind(animateViews);
              }
    }

    @Override
    public boolean handleExtraClick(View view) {
        PollMessageView part2 = mediaView;
        // Types 34, 35, 36, 42 and 43 fall through to the option-view check below. Type 44 first
        // fills the presenter's labels from the chat adapter, and every other type goes straight
        // to the poll view.
        switch (part2.detailsPresenter.getMessageType()) {
            case 34:
            case 35:
            case 36:
            case 42:
            case 43:
                break;
            case 44:
                List<String> labels = adapter4.chatAdapter.collectStringsFrom(message);
                PollDetailsView part5 = mediaView.detailsPresenter;

                if (part5 != null) {
                    part5.labels = labels;
                }
                return mediaView.onItemClick(view);
            default:
                return mediaView.onItemClick(view);
        }

        // A click that lands inside a ViewPager is resolved to the pager itself, so its id matches
        // an option view.
        View clicked = view.getParent() instanceof ViewPager ? (View) view.getParent() : view;

        //Check if you click an option view
        View parent2  = mediaView.rootView.findViewById(R.id.content);
        View v = parent2.findViewById(clicked.getId());

        // The click is consumed and progress is toggled only when the clicked id exists under the
        // poll content, the message state is below 20 and isMediaType() is true.
        if (v != null && ((ChatMessage) message).state < 20 && ((ChatMessage) message).isMediaType()) {
            toggleProgress();
            return true;
        }

        return mediaView.onItemClick(view);
    }

    @Override
    public View createContentView() {
        // The four trailing booleans are passed to PollMessageView as they stand, and this holder
        // registers as its callback.
        ChatActivity activity = getActivity();

        mediaView = new PollMessageView(
                activity,
                adapter4.chatId,
                activity.getSession(),
                true,
                true,
                false,
                false
        );

        mediaView.listener = this;
        return mediaView.rootView;
    }

    @Override
    public String getHeaderText() {
        // The header shows the creator id only while the details presenter is expanded; otherwise
        // it is null.
        return mediaView.detailsPresenter.expanded ? String.valueOf(((PollState) media).getCreatorId()) : null;
    }

    @Override
    public void bindContent() {

        // Content is bound only after bind has found a poll state.
        if (media != null)
            mediaView.bindContent(((ChatMessage) message).type, ((ChatMessage) message).isMediaType(), ((ChatMessage) message).timestamp);
    }

    @Override
    public void onUpdate() {

    }

    /**
     * The item is enabled only while the draft store holds at least one message for this chat.
     */
    @Override
    public boolean isEnabled() {
        return getActivity().getDraftStore().count(adapter4.chatId) > 0;
    }
}
