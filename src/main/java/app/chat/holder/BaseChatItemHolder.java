/*
 * Binds one chat message row. The constructor inflates a shared wrapper layout and asks a subclass
 * for its content view. bind(old, new, highlight) stores the message, then sets the bubble side,
 * the forward button and count badge, the sender header, the status line, the content and the
 * selection look. Click handling sends the forward button into a plain forward or a role-based
 * forward, the attachment click area into toggleProgress, and other taps through the content and
 * subclass handlers before a delayed selection flash. The message field feeds every step and is
 * cast to ChatMessage throughout, so it must hold one.
 */
package app.chat.holder;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.sync2.SyncService;
import app.sync2.SyncCentral;
import app.sync2.IncomingMessageTask;
import app.contact.activity.PermissionActivity;
import app.contact.activity.BaseMenuHandler;
import app.chat.action.ChatListFragment;
import app.chat.item.AttachmentProgress;
import app.chat.item.ReplyItem;
import app.chat.item.StatusIconBinder;
import app.chat.item.TimestampSpanFilter;
import app.chat.store.ChatMessage;
import app.conversation.filter.ChannelVisibility;
import app.enterprise.EnterpriseFacet;
import app.forward.select.ForwardDialogHelper;
import app.form.logic.Settings2;
import app.form.logic.Template;
import app.media.ComparablePlayable;
import app.media.KeyedPayload;
import app.media.PlayableItem;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.model.SyncConstants;
import app.contact.model.ContactRecord;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;
import app.util.SortedStringSet;
import app.util.TextUtils2;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;
import com.lorvalix.view.chat.ChatActivity;

import java.util.Collections;
import java.util.List;

/**
 * Subclasses supply the content view and its binding. createContentView is called from this
 * constructor, before any subclass constructor body or field initializer runs.
 */
public abstract class BaseChatItemHolder extends BaseMessageHolder implements AttachmentProgress.ProgressCallback {
    /**
     * Intrinsic heights of the two bubble drawables, shared by every holder and measured on the
     * first bind of each side; null means not yet measured.
     */
    public static Integer bubbleOutHeight;
    public static Integer bubbleInHeight;

    public final FrameLayout messageWrapper;
    public final FrameLayout forwardContainer;
    public StatusIconBinder dateView;
    public final EmojiTextView headerView;
    public final TextView forwardIndicator;
    public final FrameLayout bubble;
    public final ImageView forwardButton;
    public final View contentView;
    public ComparablePlayable message;
    public View quoteContainer;

    public AttachmentProgress attachmentProgress;

    public BaseChatItemHolder(ViewGroup parent, ChatListFragment adapter) {
        super(adapter, AndroidUtils.inflateLayout(parent, R.layout.chat_list_item_wrapper));
        messageWrapper = (FrameLayout) itemView.findViewById(R.id.itemMessageWrapper);
        forwardContainer = (FrameLayout) itemView.findViewById(R.id.forwardContainer);
        // Status-line binder wrapping the date TextView for this chat; it is also passed to
        // setFormattedText so that content text can carry a timestamp span.
        dateView = new StatusIconBinder(adapter.chatId, (TextView) itemView.findViewById(R.id.itemDate));
        headerView = (EmojiTextView) itemView.findViewById(R.id.itemHeader);
        forwardIndicator = (TextView) itemView.findViewById(R.id.forward_indicator_text);
        bubble = (FrameLayout) itemView.findViewById(R.id.itemBubble);
        forwardButton = (ImageView) itemView.findViewById(R.id.btnForward);
        quoteContainer = itemView.findViewById(R.id.quoteContainer);

        // The content view goes in at index 0, ahead of the children already inflated into the
        // wrapper, so this FrameLayout draws it beneath them.
        contentView = createContentView();
        messageWrapper.addView(contentView, 0);
        // Builds the AttachmentProgress around the bubble; onItemClick compares taps against its
        // click area, when that area exists.
        onViewClick(bubble);
        onVisibilityChanged(forwardButton, false);
        onVisibilityChanged(itemView, true);
    }

    /**
     * Roles counted by the forward badge. bind writes it only when the forward branch runs;
     * otherwise it keeps the value from an earlier bind.
     */
    public SortedStringSet mentionIds;

    /**
     * Steps run in a fixed order: bubble side and size, forward controls, header, status, content,
     * then selection. Selection must stay last because it resets the bubble background set at the
     * start.
     */
    public void bind(boolean highlight) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bubble.getLayoutParams();
        // When isMediaType() is true the bubble uses the incoming drawable and START gravity,
        // otherwise the outgoing drawable and END gravity; the forward container below goes on the
        // opposite side.
        boolean isInMsg = ((ChatMessage) message).isMediaType();

        if (isInMsg) {
            bubble.setBackgroundResource(R.drawable.chat_bubble_in);
            // The two branches pass the small and large horizontal gaps in opposite order, with
            // the cluster gap below in both.
            ActivityLauncher.setViewMargins(bubble, horizontalGapSmall, 0, horizontalGapLarge, verticalGapCluster);
            lp.gravity = Gravity.START;

            // The minimum wrapper height is the drawable's intrinsic height less internalPad; for
            // example, a 48 px drawable with an internalPad of 8 gives 40.
            if (bubbleInHeight == null) {
                bubbleInHeight = getResources2().getDrawable(R.drawable.chat_bubble_in).getIntrinsicHeight();
            }
            messageWrapper.setMinimumHeight(bubbleInHeight - internalPad);
        } else {
            bubble.setBackgroundResource(R.drawable.chat_bubble_out);
            ActivityLauncher.setViewMargins(bubble, horizontalGapLarge, 0, horizontalGapSmall, verticalGapCluster);
            lp.gravity = Gravity.END;

            if (bubbleOutHeight == null) {
                bubbleOutHeight = getResources2().getDrawable(R.drawable.chat_bubble_out).getIntrinsicHeight();
            }
            messageWrapper.setMinimumHeight(bubbleOutHeight - internalPad);
        }

        // Both forward controls are hidden first, so nothing shown by a previous bind survives
        // when the condition below is false.
        forwardButton.setVisibility(View.GONE);
        forwardIndicator.setVisibility(View.GONE);
        // Forwarding is offered only for media-kind groups, only while the draft store holds no
        // entries for this chat, and only when the chat is not archived.
        int hasDrafts = this.getActivity().getDraftStore().count(adapter4.chatId);

        boolean isArchived = SyncCentral.isArchived(adapter4.chatId);

        if (SyncConstants.isMediaKind(((ChatMessage) message).group) && hasDrafts <= 0 && !isArchived) {
            boolean isSharable = ActivityLauncher.isValid((ChatMessage) message);
            forwardButton.setVisibility(isSharable ? View.VISIBLE : View.GONE);

            // Badge roles are the allowed tags of the poll named by contentKey that also appear
            // among the names resolved from the message's extra set. They are gathered only for
            // group 40 with an initialized enterprise facet; for example, allowed [a, b, c] and
            // tags {b, c, d} give {b, c} and a badge of 2.
            SortedStringSet mentionIds = new SortedStringSet();
            if (SyncService.INSTANCE.enterpriseCentral.hasFacet() && ((ChatMessage) message).group == 40) {
                EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();
                if (enterpriseFacet != null && enterpriseFacet.isInitialized()) {
                    Token pollToken = Token.parseTokenOrNull(((ChatMessage) message).contentKey);
                    List<String> allowedRoles = SyncService.INSTANCE.visibilityFacade.channelVisibility.getAllowedTags(pollToken);
                    SortedStringSet tags = enterpriseFacet.facet.resolveNames(((ChatMessage) message).extra);
                    for (String role : allowedRoles) {
                        if (tags.contains(role)) {
                            mentionIds.add(role);
                        }
                    }
                }
            }
            this.mentionIds = mentionIds;
            // The badge needs a sharable message, a non-empty extra set and at least one matching
            // role; a null extra short-circuits before its items are read.
            boolean allowIndicators = isSharable && ((ChatMessage) message).extra != null && ((ChatMessage) message).extra.items.length > 0 && mentionIds.items.length > 0;

            if (allowIndicators) {
                forwardIndicator.setVisibility(View.VISIBLE);
                forwardIndicator.setText(String.valueOf(mentionIds.items.length));
            } else {
                forwardIndicator.setVisibility(View.GONE);
            }

            if (isInMsg) {
                ((FrameLayout.LayoutParams) forwardContainer.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            } else {
                ((FrameLayout.LayoutParams) forwardContainer.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            }
        }

        headerView.setVisibility(View.GONE);
        // With a quote, the header reads "sender > quote", for example "Ann > Bob", and appears
        // only when both labels are non-empty. Its color comes from the sender when isMediaType()
        // is true and from the quoted jid otherwise.
        if (((ChatMessage) message).quoteJid != null) {
            String quote = SyncCentral.getDisplayLabel(((ChatMessage) message).quoteJid);
            String display = SyncCentral.getDisplayLabel(((ChatMessage) message).senderJid);
            if (!TextUtils2.isNullOrEmpty(quote) && !TextUtils2.isNullOrEmpty(display)) {
                String displayText = display + " > " + quote;
                Token quoteToken = ((ChatMessage) message).isMediaType()
                        ? ((ChatMessage) message).senderJid
                        : ((ChatMessage) message).quoteJid;
                setHeaderText(quoteToken, displayText);
            }
        } else if (((ChatMessage) message).isMediaType()) {
            // Without a quote, the plain sender label is shown only for isMediaType() messages in
            // group or channel chats.
            if (ProtocolConstants.isGroupToken(adapter4.chatId) || ProtocolConstants.isChannelToken(adapter4.chatId)) {
                setHeaderText(((ChatMessage) message).senderJid, SyncCentral.getDisplayLabel(((ChatMessage) message).senderJid));
            }
        }

        dateView.bindStatus(((ChatMessage) message).type, ((ChatMessage) message).group, ((ChatMessage) message).isMediaType(), ((ChatMessage) message).timestamp, 0);

        // rebindContent defaults to bindContent, so highlight changes behavior only in subclasses
        // that override it.
        if (highlight) {
            rebindContent();
        } else {
            bindContent();
        }

        bindBubble(quoteContainer, messageWrapper);

        // getHeaderText returns null here, so the attachment progress is updated only when a
        // subclass overrides it to return a value.
        String token2 = getHeaderText();
        if (token2 != null) {
            attachmentProgress.updateState(token2, ((ChatMessage) message).type, ((ChatMessage) message).state, this);
        }

        // Runs last so that the selected or normal background replaces the one set at the start of
        // bind.
        updateSelection(false);
    }

    /**
     * A true flag forces the selected look; otherwise the row looks selected only while the draft
     * store holds its rowId. The normal branch picks the same in or out drawable as bind and
     * clears the wrapper foreground.
     */
    public final void updateSelection(boolean flag) {
        if (flag || getActivity().getDraftStore().containsMessage(adapter4.chatId, ((ChatMessage) message).rowId)) {
            bubble.setBackgroundResource(R.drawable.chat_bubble_selected);
            messageWrapper.setForeground(getResources2().getDrawable(R.drawable.chat_image_selected));
        } else {
            int backgroundId = ((ChatMessage) message).isMediaType() ? R.drawable.chat_bubble_in
                    : R.drawable.chat_bubble_out;
            bubble.setBackgroundResource(backgroundId);
            messageWrapper.setForeground(null);
        }
    }

    @Override
    public ComparablePlayable getMessage() {
        return message;
    }

    /**
     * Unwraps the message's payload holder; toggleProgress checks this same value for null before
     * posting.
     */
    public KeyedPayload getContent() {
        return ((ChatMessage) message).payload.getPayload();
    }

    /**
     * Hook whose null default skips the attachment progress update in bind.
     */
    public String getHeaderText() {
        return null;
    }

    public void rebindContent() {
        bindContent();
    }

    public abstract View createContentView();

    public abstract void bindContent();

    /**
     * For isMediaType() messages it first requires a network and a connected sync client, and
     * shows a toast if either is missing; other messages skip this check. The task is posted only
     * when permission check 1028 passes and the payload is non-null.
     */
    public void toggleProgress() {
        if (((ChatMessage) message).isMediaType() && (!AndroidUtils.isNetworkAvailable() || !SyncService.INSTANCE.syncChatClient.isConnected())) {
            AndroidUtils.showToast(R.string.str_could_not_connect_to_internet);
        } else {
            ChatActivity activity = getActivity();
            Token chatId = adapter4.chatId;
            ComparablePlayable item = message;
            if (ActivityLauncher.checkPermission((Activity) activity, 1028)) {
                KeyedPayload keyedPayload = ((ChatMessage) item).payload.getPayload();
                if (keyedPayload != null) {
                    SyncService.postNormal("SyncCentral.toggleMessageProgress", new IncomingMessageTask(chatId, item, keyedPayload));
                }
            }
        }
        // Cleared on every outcome, including the toast case and the denied-permission case.
        adapter4.isReadOnlyMode = false;
    }

    /**
     * Replaces attachmentProgress with a new one built around the target; the constructor calls
     * this with the bubble.
     */
    public void onViewClick(View target) {
        attachmentProgress = new AttachmentProgress(target);
        if (attachmentProgress.clickArea != null) {
            onVisibilityChanged(attachmentProgress.clickArea, false);
        }
    }

    public boolean handleExtraClick(View v) {
        return false;
    }

    /**
     * message must be stored before bind(boolean) runs, since every step there reads it.
     */
    @Override
    public final void bind(PlayableItem oldItem, PlayableItem newItem, boolean highlight) {
        message = (ComparablePlayable) newItem;
        bind(highlight);
    }

    /**
     * AttachmentProgress callback: true shows the progress view and false hides it with GONE.
     */
    @Override
    public void onResult(boolean isSet) {
        final int state = isSet ? View.VISIBLE : View.GONE;
        attachmentProgress.setVisibility(state);
    }

    /**
     * Three routes: the forward button, the attachment click area, and any other view. Only the
     * click-area, progress and handled routes return true; forwarding and the delayed-selection
     * route return false.
     */
    @Override
    public boolean onItemClick(final View v) {
        final BaseMenuHandler menuHandler = getActivity().getMenuHandler();

        if (v.getId() == R.id.btnForward) {

            EnterpriseFacet enterpriseFacet = SyncService.INSTANCE.enterpriseCentral.getFacet();

            // Single-element array holding the message rowId for forwardMessages.
            long[] messages = new long[1];

            // Group 40 with an enterprise facet takes the role-based flow; every other message is
            // forwarded directly.
            if (enterpriseFacet != null && ((ChatMessage) message).group == 40) {

                Token pollToken = Token.parseTokenOrNull(((ChatMessage) message).contentKey);
                ChannelVisibility visibility = SyncService.INSTANCE.visibilityFacade.channelVisibility;
                PollState pollState = ActivityLauncher.getPoll(pollToken);
                Token publisherToken = ActivityLauncher.getPollChatId(pollToken);
                // Falls back to a plain forward when the poll's publisher chat differs from the
                // facet's chat. When the two chats match, it also falls back if the catalog, read
                // through casts to PollStateView and Template, is null or default.
                if (!Token.equalsNullSafe(enterpriseFacet.getChatId(), publisherToken)
                        || Settings2.isNullOrDefault(((Template) ((PollStateView) pollState).getRecord()).getCatalog())) {
                    messages[0] = ((ChatMessage) message).rowId;
                    ActivityLauncher.forwardMessages(getActivity(), getActivity().getCurrentChatId(), messages);
                    adapter4.isReadOnlyMode = false;

                    return false;
                }

                Token userToken = adapter4.chatId;

                PermissionActivity activity = getActivity();
                final ComparablePlayable forwardItem = message;

                // Without a current session nothing is forwarded; a toast is shown and the click
                // ends.
                EnterpriseFacet enterprise = visibility.getCurrentSession();
                if (enterprise == null) {
                    AndroidUtils.showToast(R.string.str_nothing_to_see);
                    adapter4.isReadOnlyMode = false;
                    return false;
                }

                // enumerate all possible mentions for the current session
                SortedStringSet mentionIds = new SortedStringSet();
                // Forward roles are the union of the pollSettings.roleForwards entries for each
                // setting of the current session. For example, settings {x, y}, with x mapping to
                // {r1} and y to {r2, r3}, give {r1, r2, r3}; keys with no entry add nothing.
                Settings2 pollSettings = visibility.helper.resolveSettings(pollToken, visibility.getCurrentSession());

                if (!Settings2.isNullOrDefault(pollSettings) && pollSettings.roleForwards != null) {
                    SortedStringSet items = visibility.getCurrentSession().getSettings();
                    for (int i = 0; i < items.items.length; i++) {
                        SortedStringSet set = pollSettings.roleForwards.get(items.items[i]);
                        if (set != null) {
                            mentionIds.mergeFrom(set);
                        }
                    }
                }

                // With no forward roles, the user picks targets in a dialog whose intent carries
                // the chat id, the content value as DeviceId and the size as FromMsgId. Otherwise
                // the roles go straight to runTaskWithOptions with code 103.
                if (mentionIds.items.length == 0) {
                    String deviceId = ((ChatMessage) forwardItem).content.value;
                    long messageId = ((ChatMessage) forwardItem).size;
                    SortedStringSet extra = ((ChatMessage) forwardItem).extra;

                    Intent intent = new Intent();
                    ActivityLauncher.putEncodedUserExtra(intent, "ChatId", userToken);
                    intent.putExtra("DeviceId", deviceId);
                    intent.putExtra("FromMsgId", messageId);
                    SortedStringSet tags = enterprise.facet.resolveNames(extra);
                    List<String> allTags = visibility.getAllowedTags(pollToken);

                    new ForwardDialogHelper(intent, tags, pollToken, allTags, Collections.<ContactRecord>emptyList())
                            .showForwardDialog(activity);
                } else {
                    ActivityLauncher.runTaskWithOptions(activity.getActivityId(), enterprise.getChatId(),
                            103, mentionIds, false, null, forwardItem);
                }
            } else {
                messages[0] = ((ChatMessage) message).rowId;
                ActivityLauncher.forwardMessages(getActivity(), getActivity().getCurrentChatId(), messages);
            }

            adapter4.isReadOnlyMode = false;
        } else if (this.attachmentProgress.clickArea == v) {
            toggleProgress();
            return true;
        } else {
            boolean handled;
            // While the menu handler is tracked, the content handlers are skipped and the tap
            // falls through to the delayed selection path.
            if (menuHandler != null && menuHandler.tracked) {
                handled = false;
            } else {
                byte type = ((ChatMessage) message).group;

                // Outside group 40, media-type messages for which isMediaType() is true and whose
                // state is not 0, 20 or 21 toggle progress instead of reaching the content
                // handlers.
                if (type != 40) {
                    byte state = ((ChatMessage) message).state;
                    if (state != 20 && state != 21 && state != 0
                            && SyncConstants.isMediaType(type)
                            && ((ChatMessage) message).isMediaType()) {
                        toggleProgress();
                        return true;
                    }
                }

                // The superclass ReplyItem gets the first chance at the tap, then the subclass
                // hook handleExtraClick.
                ReplyItem replyItem = super.contentView;
                if (replyItem != null) {
                    handled = replyItem.onItemClick(v);
                } else {
                    handled = false;
                }
                if (!handled) {
                    handled = handleExtraClick(v);
                }
            }

            if (handled) {
                adapter4.isReadOnlyMode = false;
                return true;
            }

            // Views without a tag get the selected look at once; the task below reverts it.
            if (v.getTag() == null) {
                updateSelection(true);
            }

            // Runs 300 ms after task, about 325 ms after the tap, and checks menuHandler.tracked
            // again at that moment. The finally block clears the view's selected state and the
            // read-only flag even if onDelayedClick throws.
            Runnable postTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (menuHandler == null || !menuHandler.tracked) {
                            onDelayedClick();
                        }
                    } finally {
                        v.setSelected(false);
                        adapter4.isReadOnlyMode = false;
                    }
                }
            };

            // After 25 ms this schedules postTask and reverts the selection look for untagged
            // views; the look stays only if the draft store holds the row.
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.mainHandler.postDelayed(postTask, 300);

                    if (v.getTag() == null) {
                        applySelection(BaseChatItemHolder.this, false);
                    }
                }
            };

            AndroidUtils.mainHandler.postDelayed(task, 25);
        }

        return false;
    }

    /**
     * Static helper that the anonymous Runnable calls to reach updateSelection on the outer
     * holder.
     */
    public static void applySelection(BaseChatItemHolder entry, boolean bool) {
        entry.updateSelection(bool);
    }

    /**
     * Hook run by the delayed click path when the menu is not tracked; empty by default.
     */
    public void onDelayedClick() {
    }

    /**
     * Same as the five-argument form, with NORMAL size.
     */
    public static void setFormattedText(final StatusIconBinder dateView, final EmojiTextView v, final CharSequence charSequence,
                                        boolean hasContent) {
        setFormattedText(dateView, v, charSequence, hasContent, EmojiTextView.SizeMode.NORMAL);
    }

    /**
     * Without a status binder, or when hasContent is false, the text passes through an identity
     * transformer; otherwise TimestampSpanFilter gets both the binder and the view.
     */
    public static void setFormattedText(final StatusIconBinder dateView, final EmojiTextView v, final CharSequence charSequence,
                                        boolean hasContent, EmojiTextView.SizeMode sizeMode) {
        if (dateView == null || !hasContent) {
            v.setTextWithMode(charSequence, new EmojiTextView.Transformer() {
                @Override
                public SpannableStringBuilder transform(SpannableStringBuilder input) {
                    return input;
                }
            }, sizeMode);
        } else {
            v.setTextWithMode(charSequence, new TimestampSpanFilter(dateView, v), sizeMode);
        }
    }

    /**
     * The header becomes visible even for null or empty text, which is set with no color span.
     * Non-empty text is colored with the palette color for token.
     */
    public final void setHeaderText(final Token token, String headerText) {
        headerView.setVisibility(View.VISIBLE);
        if (!TextUtils2.isNullOrEmpty(headerText)) {
            headerView.setTextWithMode(headerText, new EmojiTextView.Transformer() {
                @Override
                public SpannableStringBuilder transform(SpannableStringBuilder input) {
                    AndroidUtils.applyColorSpan(input, ColorPalette.colorFor(token), true);
                    return input;
                }
            }, EmojiTextView.SizeMode.NORMAL);
        } else {
            headerView.setText(headerText);
        }
    }

    /**
     * Long clicks are never consumed here.
     */
    @Override
    public boolean onItemLongClick(final View v) {
        return false;
    }
}
