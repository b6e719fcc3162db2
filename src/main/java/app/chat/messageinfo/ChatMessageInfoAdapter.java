/*
 * Binds the rows of a message-info list: fixed header and action rows chosen by an ItemType code,
 * and one row per receipt showing a member's name, timestamps and avatar. getItemViewType maps
 * each row to a view type, onCreateViewHolder builds the matching holder, and onBindViewHolder
 * fills it from the three public fields. ChatMessageInfoFragment.handleIntent assigns those fields
 * before it sets the data source. Long clicks open the sub-poll votes or the invite link on action
 * rows, and in groups they expand or collapse a received member's timestamp rows. openSubPollVotes
 * is shared with PollReportClickListener.
 */
package app.chat.messageinfo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.browser.channels.ChannelItem;
import app.browser.viewholder.ChannelCardHolder;
import app.browser.viewholder.GapHolder;
import app.browser.viewholder.LineHolder;
import app.browser.viewholder.ListItemHolder;
import app.browser.viewholder.SectionViewHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.browser.viewholder.TextViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ConversationLoadTask;
import app.contact.activity.MuteItemViewHolder;
import app.image.loader.BitmapLoader;
import app.image.loader.ImageLoader;
import app.library.tree.Item;
import app.library.tree.ItemType;
import app.library.tree.SourcedItem;
import app.notify.contact.ContactEntry;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.receipt.Receipt;
import app.receipt.ReceiptSummary;
import app.sync.model.FormattedText;
import app.sync.model.SyncItem;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ColorPalette;
import app.util.DateUtils2;
import contact.ProtocolConstants;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.lorvalix.R;

import java.io.File;

public class ChatMessageInfoAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener {
    /**
     * Channel card shown by code 47 rows; when it is null the card holder is left unbound.
     */
    public ChannelItem subPollReport;
    /**
     * Receipts of the message. isListEmpty, every receipt row and the count headers read it
     * without a null check, so it must be set before the list is bound or checked.
     */
    public ReceiptSummary receipts;
    /**
     * Poll whose info is shown, or null for a plain message. Code 4 and 30 rows and the code 37
     * and 50 actions depend on it, and it is cast to PollState wherever it is read, so it must be
     * one.
     */
    public PollStateView pollMessage;

    /**
     * row_id is the layout the adapter inflates; the fragment passes its own layout and calls
     * inflateView on the result.
     */
    public ChatMessageInfoAdapter(ActionBarActivityBase context, int row_id) {
        super(context, row_id, null);
    }

    /**
     * A channel list counts as empty only with no rows at all, while a group list with two rows or
     * fewer counts as empty. For example, an item count of 2 returns true for a group but false
     * for a channel. Tokens that are neither channel nor group never count as empty.
     */
    public boolean isListEmpty() {
        if (ProtocolConstants.isChannelToken(receipts.jid) &&
                getItemCount() == 0) {
            return true;
        } else return ProtocolConstants.isGroupToken(receipts.jid)
                && getItemCount() <= 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Non-expandable rows are receipts and take view type 28, as does a null item. Expandable
        // rows are ItemType instances whose code is used directly as the view type.
        Item item = getSelectableItem(position);
        return item == null ? 28 : item.isExpandable() ? ((ItemType) item).code : 28;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Item item = getSelectableItem(position);
        // Expandable rows are fixed rows told apart by their ItemType code; anything else is a
        // receipt row keyed by its source.
        if (item.isExpandable()) {
            final ItemType selectableItem = (ItemType) item;
            final Resources resources = resources();
            // Headers 39 and 40 show the remaining counts only when above zero; header 39 hides its
            // count at zero, while a recycled header 40 keeps whatever right-side text it already had.
            if (selectableItem.code == 39) {
                final SectionViewHolder sectionHolder = ((SectionViewHolder) holder);
                // Each section header branch sets both left containers itself rather than relying
                // on the holder's defaults.
                sectionHolder.topLeftContainer.setVisibility(View.GONE);
                sectionHolder.topLeft2Container.setVisibility(View.VISIBLE);
                sectionHolder.topLeft2Text.setText(resources().getString(R.string.str_read_by));
                sectionHolder.topLeft2Text.setTextColor(resources.getColor(R.color.syncapp_text_5));
                final int unreceivedCount = receipts.unreceivedCount();
                if (unreceivedCount > 0) {
                    sectionHolder.topRightText.setVisibility(View.VISIBLE);
                    // formatStringWithNumber fills the arg_remaining resource with the count, e.g.
                    // 3 when three receipts are not yet received.
                    final String val = AndroidUtils.formatStringWithNumber(R.string.arg_remaining, unreceivedCount);
                    sectionHolder.topRightText.setText(val);
                } else {
                    sectionHolder.topRightText.setVisibility(View.GONE);
                }

            } else if (selectableItem.code == 40) {
                final SectionViewHolder sectionHolder = ((SectionViewHolder) holder);
                sectionHolder.topLeftContainer.setVisibility(View.GONE);
                sectionHolder.topLeft2Container.setVisibility(View.VISIBLE);
                sectionHolder.topLeft2Text.setText(resources().getString(R.string.str_delivered_to));
                sectionHolder.topLeft2Text.setTextColor(resources.getColor(R.color.syncapp_text_5));
                final int unreadCount = receipts.unreadCount();
                if (unreadCount > 0) {
                    sectionHolder.topRightText.setVisibility(View.VISIBLE);
                    final String val = AndroidUtils.formatStringWithNumber(R.string.arg_remaining, unreadCount);
                    sectionHolder.topRightText.setText(val);
                }
            } else if (selectableItem.code == 41) {
                // Text rows 41 and 42 set a subhead only when their count is above zero, so at
                // zero the holder keeps whatever subhead it already had.
                final TextViewHolder textViewHolder = (TextViewHolder) holder;
                final int unreceivedCount = receipts.unreceivedCount();
                if (unreceivedCount > 0) {
                    textViewHolder.setSubHead(AndroidUtils.formatStringWithNumber(R.string.arg_remaining, unreceivedCount));
                }
            } else if (selectableItem.code == 42) {
                final TextViewHolder textViewHolder = ((TextViewHolder) holder);
                final int unreadCount = receipts.unreadCount();
                if (unreadCount > 0) {
                    textViewHolder.setSubHead(AndroidUtils.formatStringWithNumber(R.string.arg_remaining, unreadCount));
                }
            } else if (selectableItem.code == 45) {
                final SectionViewHolder sectionHolder = ((SectionViewHolder) holder);
                sectionHolder.topLeftContainer.setVisibility(View.GONE);
                sectionHolder.topLeft2Container.setVisibility(View.VISIBLE);
                sectionHolder.topLeft2Text.setTextColor(resources.getColor(R.color.syncapp_text_5));
                sectionHolder.topLeft2Text.setText(resources.getString(R.string.str_created_by));
            } else if (selectableItem.code == 37) {
                final TextViewHolder textViewHolder = (TextViewHolder) holder;
                // Invite link row; its action runs on long click in onItemLongClick, and only when
                // a poll is set.
                textViewHolder.setSubHead(resources.getString(R.string.str_invite_link));
                textViewHolder.setSubHeadIcon(R.drawable.ic_link_white_24dp,
                        resources().getColor(R.color.color_primary));
            } else if (selectableItem.code == 46) {
                final SectionViewHolder sectionHolder = ((SectionViewHolder) holder);
                sectionHolder.topLeftContainer.setVisibility(View.GONE);
                sectionHolder.topLeft2Container.setVisibility(View.VISIBLE);
                sectionHolder.topLeft2Text.setTextColor(resources.getColor(R.color.syncapp_text_5));
                sectionHolder.topLeft2Text.setText(resources.getString(R.string.str_channel));
            } else if (selectableItem.code == 4) {
                // Shows the poll's parent owner. A known chat supplies its name and profile, while
                // an owner equal to getSingleUserId() uses the display label and the favourite
                // cache name. Any other owner leaves the row as it was last bound.
                final ListItemHolder listItemHolder = (ListItemHolder) holder;
                if (pollMessage != null) {
                    final Token ownerId = ((PollState) pollMessage).parentPollId;
                    final SyncItem result = SyncCentral.getChatHandler(ownerId);

                    if (result != null) {
                        listItemHolder.topLeft.setVisibility(View.VISIBLE);
                        listItemHolder.bottomLeft.setVisibility(View.VISIBLE);
                        listItemHolder.topLeft.setText(result.getName());
                        // The chat handler is cast to ContactEntry to read its profile, so it must
                        // be one.
                        listItemHolder.bottomLeft.setText(((ContactEntry) result).profile);
                        listItemHolder.bindItem(result);
                    } else if (ActivityLauncher.getSingleUserId().equals(ownerId)) {
                        listItemHolder.topLeft.setVisibility(View.VISIBLE);
                        listItemHolder.bottomLeft.setVisibility(View.VISIBLE);
                        listItemHolder.topLeft.setText(SyncCentral.getDisplayLabel(ownerId));
                        listItemHolder.bottomLeft.setText(new FormattedText(ActivityLauncher.getFavoriteCache().getName()));
                        listItemHolder.refreshPhoto();
                    }
                }
            } else if (selectableItem.code == 47) {
                final ChannelCardHolder channelCardHolder = (ChannelCardHolder) holder;
                // A null subPollReport leaves the card as it was.
                if (subPollReport != null) {
                    channelCardHolder.bind(subPollReport);
                }
            } else if (selectableItem.code == 50) {
                final TextViewHolder textViewHolder = (TextViewHolder) holder;
                textViewHolder.setSubHead(resources.getString(R.string.str_subpost_report));
                textViewHolder.setSubHeadIcon(R.drawable.ic_list,
                        resources().getColor(R.color.color_primary));
                // The icon gets a throttled listener that opens the sub-poll votes, the same
                // action as a long click on this row.
                textViewHolder.icon3View.setOnClickListener(new PollReportClickListener(this));
            }

        } else {
            final SourcedItem listItem = (SourcedItem) item;
            // Rows whose isCurrent() is false are not bound at all.
            if (listItem.isCurrent()) {
                // receiptFor is dereferenced without a check, so every listed source must have a
                // receipt in the summary.
                final Receipt profile = this.receipts.receiptFor(((SourcedItem) item).getSource());
                final ReceiptViewHolder receiptViewHolder = (ReceiptViewHolder) holder;
                final String name = SyncCentral.getDisplayLabel(profile.jid);
                receiptViewHolder.nameView.setText(name);
                // Channels show both timestamps, using "-" when missing; groups show one time and
                // reveal the read row only when expanded. A receipt's readAt holds the delivered
                // time and its receivedAt the read time.
                if (ProtocolConstants.isChannelToken(this.receipts.jid)) {
                    final String receivedValue = profile.isReceived() ?
                            DateUtils2.formatDateAndTime(profile.receivedAt).toString() : "-";
                    receiptViewHolder.readValue.setText(receivedValue);
                    final String readValue = profile.isRead() ?
                            DateUtils2.formatDateAndTime(profile.readAt).toString() : "-";
                    receiptViewHolder.deliveredValue.setText(readValue);
                    receiptViewHolder.deliveredLabel.setVisibility(View.VISIBLE);
                    receiptViewHolder.readLabel.setVisibility(View.VISIBLE);
                    receiptViewHolder.readValue.setVisibility(View.VISIBLE);
                } else {
                    // Uses the read time when read and collapsed, otherwise the delivered time.
                    final long statusTime = profile.isReceived() && !receiptViewHolder.expanded ? profile.receivedAt : profile.readAt;
                    receiptViewHolder.deliveredValue.setText(DateUtils2.formatDateAndTime(statusTime));
                    // Expanded rows show all three detail views; collapsed ones keep only the
                    // single time in deliveredValue.
                    if (receiptViewHolder.expanded) {
                        receiptViewHolder.deliveredLabel.setVisibility(View.VISIBLE);
                        receiptViewHolder.readLabel.setVisibility(View.VISIBLE);
                        receiptViewHolder.readValue.setVisibility(View.VISIBLE);
                    } else {
                        receiptViewHolder.deliveredLabel.setVisibility(View.GONE);
                        receiptViewHolder.readLabel.setVisibility(View.GONE);
                        receiptViewHolder.readValue.setVisibility(View.GONE);
                    }
                    // Unreceived receipts leave readValue untouched.
                    if (profile.isReceived()) {
                        receiptViewHolder.readValue.setText(DateUtils2.formatDateAndTime(profile.receivedAt));
                    }
                }
                final Token jid = profile.jid;
                // A jid missing from contacts is passed to thumbnailFile as the unknown-contact
                // flag.
                final boolean isUnknownContact = SyncService.INSTANCE.contacts.findContact(jid) == null;
                final SyncItem handler = SyncCentral.getChatHandler(jid);

                File cachedImage = null;
                // Without a chat handler no thumbnail is looked up and cachedImage stays null.
                if (handler != null) {
                    cachedImage = SyncService.INSTANCE.attachmentCache.thumbnailFile(handler, isUnknownContact);
                }
                int buttonSize = AndroidUtils.getButtonSize();
                Context context = receiptViewHolder.itemView.getContext();
                RequestBuilder<Drawable> photoRequest = ImageLoader.loadDrawable(context, cachedImage);
                // The avatar is circle-cropped to the button size. Its placeholder is a letter
                // drawable built from the display label in the inverse text colour on the jid's
                // palette colour, so a contact gets the same colour in every row.
                photoRequest.apply(
                        RequestOptions.circleCropTransform().override(buttonSize, buttonSize)
                                .placeholder(BitmapLoader.createLetterDrawable(SyncCentral.getDisplayLabel(jid),
                                        context.getResources().getColor(R.color.syncapp_text_inverse_1),
                                        ColorPalette.colorFor(jid))));
                photoRequest.into(receiptViewHolder.avatarView);
            }
        }
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 43 returns its LineHolder at once; every other known type is assigned to holder and
        // returned at the end.
        SelectableViewHolder holder;
        switch (viewType) {
            case 43:
                return new LineHolder(parent, this);
            // 28 is the receipt row type that getItemViewType gives non-expandable and null items.
            case 28:
                holder = new ReceiptViewHolder(parent, this);
                break;
            case 4:
                holder = ListItemHolder.create(parent, this, false);
                break;
            case 3:
                holder = new GapHolder(parent, this);
                break;
            case 41:
            case 42:
            case 37:
            case 50:
                holder = new TextViewHolder(parent, this);
                break;
            case 46:
            case 45:
            case 40:
            case 39:
                holder = new SectionViewHolder(parent, this, false);
                break;
            // Mute row tied to the poll creator's id, or to null without a poll. onBindViewHolder
            // has no branch for codes 30, 3 or 43, so those rows show only what they are built
            // with.
            case 30:
                PollStateView pollMessage = this.pollMessage;
                Token parentId = pollMessage == null ? null : ((PollState) pollMessage).getCreatorId();
                holder = new MuteItemViewHolder(parent, this, parentId);
                break;
            case 47:
                holder = new ChannelCardHolder(parent, this);
                break;
            default:
                // Any code not listed here, such as a new ItemType added to the fragment's list,
                // fails at once.
                throw new IllegalArgumentException("Unknown viewType, " + viewType);
        }

        return holder;
    }

    /**
     * Called from the code 50 icon's click listener and from a long click on a code 50 row; it
     * does nothing without a poll.
     */
    public final void openSubPollVotes() {
        if (pollMessage == null) {
            return;
        }
        // Posts a ConversationLoadTask for the poll creator under the host activity's id, passing
        // the creator id also as the sync id array.
        long activityID = hostActivity.getActivityId();
        final Token id = ((PollState) this.pollMessage).getCreatorId();
        ActivityLauncher.postWithSyncIds("ActivityLauncher.launchMatcherSubPollVotes",
                new ConversationLoadTask(id, activityID), new Token[]{id});
    }

    /**
     * Plain clicks are ignored; every row action is on long click.
     */
    @Override
    public void onItemClick(SelectableViewHolder holder, int position, boolean isExpand) {
    }

    @Override
    public void onItemLongClick(SelectableViewHolder holder, int position, boolean isExpand) {
        // Action rows are handled first: code 50 opens the votes, code 37 with a poll opens the
        // invite link, and any other action row does nothing.
        final Item item = getSelectableItem(position);
        if (item.isExpandable() || isExpand) {
            if (holder.getItemViewType() == 50) {
                openSubPollVotes();
            } else if (pollMessage != null && holder.getItemViewType() == 37) {
                ActivityLauncher.openInviteLink(hostActivity,
                        ((PollState) pollMessage).getCreatorId(), false);
            }
            return;
        }

        // in groups, tapping a received entry toggles its detail rows
        final Receipt profile = receipts.receiptFor(((SourcedItem) item).getSource());
        // Only received receipts in a group toggle; other receipt rows ignore the long click.
        if (ProtocolConstants.isGroupToken(receipts.jid) && profile.isReceived()) {
            ReceiptViewHolder receiptViewHolder = (ReceiptViewHolder) holder;
            // The current state is read from deliveredLabel's visibility and flipped. expanded is
            // stored on the holder so a later bind of it shows the same state. For example, a
            // collapsed row (label GONE) becomes VISIBLE with expanded true, and deliveredValue
            // switches from receivedAt to readAt, matching statusTime in onBindViewHolder.
            final int visibility = receiptViewHolder.deliveredLabel.getVisibility() != View.VISIBLE ?
                    View.VISIBLE : View.GONE;
            receiptViewHolder.expanded = visibility == View.VISIBLE;
            receiptViewHolder.deliveredValue.setText(DateUtils2.formatDateAndTime(
                    receiptViewHolder.expanded ? profile.readAt : profile.receivedAt));
            receiptViewHolder.deliveredLabel.setVisibility(visibility);
            receiptViewHolder.readLabel.setVisibility(visibility);
            receiptViewHolder.readValue.setVisibility(visibility);
        }
    }
}
