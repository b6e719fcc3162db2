/*
 * Runs the message-info screen: it reads the message and poll from its arguments, sets up the
 * toolbar, asks for receipts in the background and turns the result into the rows
 * ChatMessageInfoAdapter shows. onCreate resolves the ids, onCreateView builds the adapter and
 * finds the list and empty views, and onViewCreated loads receipts at once or, for a poll, first
 * resolves its linked channel in loadSubPollReport. loadReceipts posts a ReceiptsTask whose result
 * intent carries the chat id, the receipts and the sub-poll flag. handleIntent reads those extras,
 * builds the item list and hands it to the adapter together with the poll and channel card.
 */
package app.chat.messageinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.browser.channels.ChannelItem;
import app.chat.poll.PollDialog;
import app.chat.store.ChatMessage;
import app.conversation.filter.ChannelVisibility;
import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.BaseToolbarFragment;
import app.contact.activity.ActionToolbar;
import app.form.logic.Marker;
import app.form.logic.Template;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.media.ComparablePlayable;
import app.notify.contact.ContactEntry;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.receipt.Receipt;
import app.receipt.ReceiptSummary;
import app.sync.model.SyncItem;
import app.sync.request.ChannelGetRequest;
import app.sync.task.TogglePinTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.task.intent.TimedTaskRunner;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import contact.ProtocolConstants;

import com.lorvalix.R;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageInfoFragment extends BaseToolbarFragment {
    public ChannelItem subPollReport;
    public LinearLayout emptyView;
    /**
     * Poll shown by this screen, set in onViewCreated; it stays null when pollJid is not a poll
     * token or the poll is not found.
     */
    public PollStateView pollMessage = null;
    public ChatMessageInfoAdapter adapter;
    /**
     * Cached message from onCreate; handleIntent uses it only to check whether a group message is
     * media.
     */
    public ComparablePlayable message;
    public RecyclerView recyclerView;
    public Token pollJid;
    /**
     * -1 means no message row, in which case ReceiptsTask builds an empty summary instead of
     * loading receipts.
     */
    public long msgRowId = -1;
    public Token chatJid;
    /**
     * Activity id, used as the request id for receipt loads.
     */
    public long accountId = -1;
    /**
     * null lets ReceiptsTask decide whether to show the sub-poll report. handleIntent replaces it
     * with the decided value, so later reloads pass that value on.
     */
    public Boolean showSubPollReport;
    public ChannelVisibility permissionChecker = SyncService.INSTANCE.visibilityFacade.channelVisibility;

    @Override
    public void createToolbar(int toolbarResId) {
        super.createToolbar(toolbarResId);
        toolbar.setTitle(getString(R.string.str_message_info));
        toolbar.applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        toolbar.showNavigationBack();
    }

    @Override
    public int getMenuResource() {
        return R.menu.chat_magicbar;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.magicFavMenu:
            case R.id.magicFavBorderMenu:
                final int id = item.getItemId();
                // Clicking the filled star shows the border star and hides the filled one, and the
                // reverse. The icons flip before the pin toggle is posted.
                toolbar.setMenuItemVisible(R.id.magicFavMenu, id != R.id.magicFavMenu);
                toolbar.setMenuItemVisible(R.id.magicFavBorderMenu, id == R.id.magicFavMenu);
                SyncService.postNormal("ChatMessageInfoFragment.favoritePoll", new TogglePinTask(pollJid));
                return true;
            case R.id.magicSharePoll:
                PollDialog.show((ActionBarActivityBase) getActivity(), pollJid);
                return true;
        }
        return super.onMenuItemClick(item);
    }

    @Override
    public void onNewIntentReceived(Intent intent) {
        switch (intent.getAction()) {
            case "RefreshReport":
                ActivityLauncher.openPollVotes((ActionBarActivityBase) getActivity(), intent);
                break;
            case "RefreshMessageReceipt":
                // Reloads only when the update is for this message row; a missing extra reads as
                // 0.
                long updateForChatRowId = intent.getLongExtra("MsgRowId", 0);
                if (this.msgRowId == updateForChatRowId) {
                    loadReceipts(accountId, this.msgRowId, chatJid, pollJid, showSubPollReport);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the field, and the field stays -1 unless the cached message below is
        // found. A screen opened with a PollId therefore loads no message receipts.
        long msgRowId = getArguments().getLong("MsgRowId");
        chatJid = ActivityLauncher.getIdFromBundle(getArguments(), "ChatId");
        pollJid = ActivityLauncher.getIdFromBundle(getArguments(), "PollId");
        // The activity id serves as the request id for background loads.
        accountId = ((ActionBarActivityBase) getActivity()).getActivityId();
        if (pollJid == null && msgRowId != -1) {
            message = SyncService.INSTANCE.messages.getCachedMessage(chatJid, msgRowId);
            if (message == null) {
                // A missing cached message closes the screen.
                getActivity().finish();
            } else {
                // The row id used for receipts comes from the message's size field, and pollJid
                // from its contentKey.
                this.msgRowId = ((ChatMessage) message).size;
                this.pollJid = Token.parseTokenOrNull(((ChatMessage) message).contentKey);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The adapter inflates the fragment layout itself; the list and empty views are then
        // looked up in that layout.
        adapter = new ChatMessageInfoAdapter((ActionBarActivityBase) getContext(), R.layout.fragment_chat_message_info);

        View layout = adapter.inflateView();
        recyclerView = layout.findViewById(R.id.mainList);
        emptyView = layout.findViewById(R.id.emptyView_selector);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (adapter != null) {
            adapter.recyclerView.setItemAnimator(new DefaultItemAnimator());
        }

        // isFav is null without a pollJid, otherwise whether lruStorage contains the poll; only
        // true shows the filled star.
        final Boolean isFav = this.pollJid == null ? null : SyncService.INSTANCE.lruStorage.contains(this.pollJid);
        // Non-poll messages hide share and load receipts at once; polls load through
        // loadSubPollReport instead.
        if (!ProtocolConstants.isPollToken(pollJid)) {
            toolbar.setMenuItemVisible(R.id.magicSharePoll, false);
            loadReceipts(accountId, msgRowId, chatJid, pollJid, showSubPollReport);
        } else {
            pollMessage = ActivityLauncher.getPoll(pollJid);
            // If the poll is not found, no receipts are requested here and the toolbar keeps its
            // default items.
            if (pollMessage != null) {
                loadSubPollReport();
                if (!((Template) ((PollState) pollMessage).getRecord()).hasValue((byte) 80)) {
                    toolbar.setMenuItemVisible(R.id.magicSharePoll, false);
                }

                if (isFav != null && isFav) {
                    toolbar.setMenuItemVisible(R.id.magicFavMenu, true);
                    toolbar.setMenuItemVisible(R.id.magicFavBorderMenu, false);
                } else {
                    toolbar.setMenuItemVisible(R.id.magicFavMenu, false);
                    toolbar.setMenuItemVisible(R.id.magicFavBorderMenu, true);
                }
                // A creation time of 0 leaves the subtitle empty instead of a relative time.
                final String creationTimeDate = ((PollState) pollMessage).getCreationTime() == 0 ? "" : DateUtils2.formatRelative(((PollState) pollMessage).getCreationTime());
                toolbar.setSubtitle(creationTimeDate);
            }
        }

    }

    /**
     * Must run only with pollMessage set.
     */
    public final void loadSubPollReport() {
        Token multicastId = ((PollState) pollMessage).multicastId;
        // A multicast id that is type one to three, a known contact and not archived becomes the
        // channel card before receipts load. A multicast id failing those checks sends a
        // ChannelGetRequest instead. A non-multicast id clears the card and loads receipts.
        if (ProtocolConstants.isMulticastToken(multicastId)) {
            if (multicastId != null && multicastId.isTypeOneToThree()
                    && SyncService.INSTANCE.contacts.findContact(multicastId) != null
                    && !SyncCentral.isArchived(multicastId)) {
                SyncItem handler = SyncCentral.getChatHandler(multicastId);
                // A missing chat handler stops here without loading receipts.
                if (handler != null) {
                    final long rowId = ((ContactEntry) handler).rowId;
                    subPollReport = new ChannelItem(handler, rowId, 0);
                    loadReceipts(accountId, msgRowId, chatJid, pollJid, showSubPollReport);
                }
            } else {
                // The channel is requested under the activity id; this branch loads no receipts.
                long activityId = ((ActionBarActivityBase) getActivity()).getActivityId();
                new ChannelGetRequest(activityId, multicastId).send();
            }
        } else {
            subPollReport = null;
            loadReceipts(accountId, msgRowId, chatJid, pollJid, showSubPollReport);
        }
    }

    /**
     * Callers pass the activity id as requestID, which tags the TimedTaskRunner. The task's result
     * intent carries the extras that handleIntent reads.
     */
    public static void loadReceipts(long requestID, long msgRowId, Token chatId,
                                    Token pollId, Boolean showSubPollReport) {
        ReceiptsTask fetchReceiptsTask = new ReceiptsTask(pollId, showSubPollReport, msgRowId, chatId);
        SyncService.postHigh("ChatMessageInfoFragment.getReceipts.LocalCall", new TimedTaskRunner(requestID, fetchReceiptsTask, "ChatMessageInfoFragment.getReceipts.LocalCall"));
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Stores the decided flag, defaulting to false, so the unboxing in the poll branch below
        // cannot meet null.
        showSubPollReport = intent.getBooleanExtra("showSubPollReport", false);
        Token chatId = ActivityLauncher.getIdFromString(intent.getStringExtra("ChatId"));
        // The cast is unchecked; the list is the one ReceiptsTask stored under argSingleReceipts.
        @SuppressWarnings("unchecked")
        ReceiptSummary receipts = new ReceiptSummary(chatId, (List<Receipt>) intent.getSerializableExtra("argSingleReceipts"));
        // Without an adapter, that is before onCreateView, the result is dropped.
        if (adapter != null) {
            ComparablePlayable message = this.message;
            List<ItemContainer> items = new ArrayList<>();

            // Poll screens get extra leading rows, chosen by whether a channel card exists,
            // broadcast support, the sub-poll flag with routing permission, and whether the parent
            // poll's chat handler is known. Non-poll screens get none.
            if (ProtocolConstants.isPollToken(pollJid)) {
                if (subPollReport != null) {
                    items.add(new SingleItem(ItemType.TYPE_DUMP));
                    items.add(new SingleItem(ItemType.TYPE_SYNC_START));
                    items.add(new SingleItem(ItemType.TYPE_NEW));
                } else {
                    items.add(new SingleItem(ItemType.TYPE_DELETE_ALL));
                }

                if (SyncService.INSTANCE.visibilityFacade.channelVisibility.supportsBroadcast(pollJid)) {
                    items.add(new SingleItem(ItemType.TYPE_K2_A));
                }

                if (showSubPollReport && permissionChecker.isAllowedToRoute(pollJid)) {
                    items.add(new SingleItem(ItemType.TYPE_DELETE_ALL));
                    items.add(new SingleItem(ItemType.TYPE_MULTI_IMPORT_PENDING));
                }

                items.add(new SingleItem(ItemType.TYPE_NEW));
                if (pollMessage != null && SyncCentral.getChatHandler(((PollState) pollMessage).parentPollId) != null) {
                    items.add(new SingleItem(ItemType.TYPE_PICKER_BACK));
                    items.add(new SingleItem(ItemType.TYPE_DELETED));
                    items.add(new SingleItem(ItemType.TYPE_DELETE_ALL));
                }
            }

            // Group media messages show no receipt rows, only any poll rows above.
            final boolean isViewableImage = ProtocolConstants.isGroupToken(receipts.jid) &&
                    message != null &&
                    ((ChatMessage) message).isMediaType();

            if (!isViewableImage) {
                // Receipt rows are built only when the summary has no items list yet.
                if (receipts.items == null) {

                    receipts.items = new ArrayList<>();
                    if (ProtocolConstants.isGroupToken(receipts.jid)) {
                        receipts.items.add(new SingleItem(ItemType.TYPE_VIDEO_CAPTURE));
                    }

                    // Channels show the received group only when someone has received the message;
                    // groups always show it, after a leading row.
                    if ((ProtocolConstants.isChannelToken(receipts.jid) && !receipts.receivedMap.isEmpty()) ||
                            ProtocolConstants.isGroupToken(receipts.jid)) {
                        final ReceiptGroup deliveredGroup = new ReceiptGroup(receipts.receivedMap);
                        deliveredGroup.sort();
                        receipts.items.add(deliveredGroup);
                    }

                    if (ProtocolConstants.isGroupToken(receipts.jid)) {
                        receipts.items.add(new SingleItem(ItemType.TYPE_DELETE_ALL));
                    }

                    // The read group is added for groups, and for channels with no received
                    // entries, and only when not every receipt is in receivedMap. For example, a
                    // group of 4 with 4 received shows no read group, while a channel of 5 with
                    // none received shows it.
                    if ((ProtocolConstants.isChannelToken(receipts.jid) && receipts.receivedMap.isEmpty()) ||
                            ProtocolConstants.isGroupToken(receipts.jid)) {
                        if (receipts.receivedMap.size() != receipts.size()) {
                            if (ProtocolConstants.isGroupToken(receipts.jid)) {
                                receipts.items.add(new SingleItem(ItemType.TYPE_VIDEO_TEST));
                            }
                            ReceiptGroup readGroup = new ReceiptGroup(receipts.readMap);
                            readGroup.sort();
                            receipts.items.add(readGroup);
                        }
                    }
                }
                // All receipt rows go in as one nested group after the poll rows.
                items.add(new ItemGroup(receipts.items));
            }

            ItemGroup flattenedItems = new ItemGroup(items);
            // Fields are assigned before setDataSource so rows bound from the new source see the
            // new receipts, poll and card.
            adapter.receipts = receipts;
            adapter.pollMessage = pollMessage;
            adapter.subPollReport = subPollReport;
            adapter.setDataSource(flattenedItems);
            adapter.refreshOnIdle();
            // isListEmpty reads the receipts just assigned, so this must follow those assignments.
            recyclerView.setVisibility(adapter.isListEmpty() ? View.GONE : View.VISIBLE);
            emptyView.setVisibility(adapter.isListEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
