/*
 * Feeds the chat RecyclerView from a message cursor held by CursorCentral. The constructor asks
 * CursorCentral for the chat, passing a callback that reloads once loading finishes. It also
 * installs a scroll listener and applies any result that is already available. The items list
 * mirrors the cursor's buffer in order, and itemIdToPosition maps row ids of downloaded messages
 * to their positions. refreshItems either appends and patches in place when the buffer object is
 * unchanged, or rebuilds everything when it differs. Refresh intents, a one-time highlight flash
 * and YouTube id collection all work on these same two structures.
 */
package app.chat.action;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.chat.holder.BannerHolder;
import app.chat.holder.BaseMessageHolder;
import app.chat.holder.CardItemHolder;
import app.chat.holder.PollHolder;
import app.chat.holder.FileHolder;
import app.chat.holder.FileItemHolder;
import app.chat.holder.ImageMessageHolder;
import app.chat.holder.LinkPreviewHolder;
import app.chat.holder.LocationHolder;
import app.chat.holder.MediaItemHolder;
import app.chat.holder.SingleChatItemHolder;
import app.chat.holder.StickerItemHolder;
import app.chat.holder.TextItemHolder;
import app.chat.holder.UnsupportedMessageHolder;
import app.chat.holder.VideoHolder;
import app.chat.holder.HeaderHolder;
import app.chat.holder.NotInterestedHolder;
import app.chat.cursor.CursorCentral;
import app.chat.cursor.MessageCursor;
import app.chat.store.ChatMessage;
import app.chat.store.LinkPreviewMessage;
import app.chat.store.TypedContactKey;
import app.contact.activity.youtube.MentionParser;
import app.form.content.StampPart;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.image.loader.ImageLoader;
import app.media.ComparablePlayable;
import app.media.ItemContainer;
import app.media.PayloadItem;
import app.media.PlayableItem;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.ui.util.ActivityLauncher;
import app.util.LongSet;
import app.util.TextUtils2;
import app.util.Utils;
import app.token.Token;
import contact.ProtocolConstants;

import com.lorvalix.R;
import com.lorvalix.view.chat.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessageListAdapter extends RecyclerView.Adapter {
    public ChatListFragment host;
    /**
     * The buffer that items was last built from. refreshItems compares it by identity to choose
     * between an in-place update and a full rebuild.
     */
    public ItemContainer.ItemBuffer currentList;
    /**
     * Positions in this list are the adapter positions used by every method below; it is replaced,
     * never cleared, by rebuildList.
     */
    public List<PlayableItem> items;
    /**
     * Only downloaded items (cast to ChatMessage) are keyed by rowId, so lookups for any other
     * item return null.
     */
    public Map<Long, Integer> itemIdToPosition;
    /** Index of the first new message, as reported by the cursor. */
    public int unreadIndex;
    /** New media messages added below the last visible position. */
    public int unseenCount;

    /** Adapter position to flash when its view is attached. */
    public int highlightPosition = -1;

    /**
     * True for any scroll state other than idle, as set by the constructor's listener, and passed
     * to each holder on bind.
     */
    public boolean scrolling;
    /** Location positions bound while scrolling, refreshed once scrolling stops. */
    public Set<Integer> dirtyPositions = new HashSet<>();

    public MessageListAdapter(ChatListFragment fragment) {
        this.host = fragment;
        // Stable ids come from each item's getItemId, so RecyclerView can match rows across
        // notifyDataSetChanged.
        setHasStableIds(true);

        final Token token = fragment.chatId;
        final ChatActivity activity = fragment.getChatActivity();
        // The returned container may be null; applyLoadResult then installs an empty list, and the
        // Runnable loads the real data later.
        ItemContainer existing = CursorCentral.getOrPrepareChat(
                new ImageLoader(activity, token),
                new Runnable() {
                    @Override public void run() {
                        // The callback does nothing once the activity is destroyed, so it never
                        // touches views that have been torn down.
                        if (!activity.destroyed) {
                            ItemContainer result = getCachedResult();
                            // Rebuilds from the fresh cursor before refreshItems runs, and only
                            // then is the whole data set reported changed.
                            applyLoadResult(result, token);
                            refreshItems();
                            notifyDataSetChanged();
                            fragment.refreshChat(token);
                        }
                    }
                });
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is SCROLL_STATE_IDLE; any other state counts as scrolling.
                scrolling = newState != 0;
                // Once idle, refresh the items that were bound while scrolling.
                if (newState == 0 && !dirtyPositions.isEmpty()) {
                    int first = getFirstVisibleItemPosition(MessageListAdapter.this);
                    // The visible range is widened by one row on each side, clamped to the list.
                    // Example: with rows 5 to 9 visible in 20 items, rows 4 to 10 are checked.
                    if (first > 0) { first--; }
                    int last = getLastVisibleItemPosition();
                    if (last < getItemCount()-1) { last++; }
                    for (int i = first; i <= last; i++) {
                        // remove returns true only for positions recorded while scrolling, so each
                        // position gets at most one change notification.
                        if (dirtyPositions.remove(i)) {
                            notifyItemChanged(i);
                        }
                    }
                    // Dirty positions outside the widened range are dropped without a refresh.
                    dirtyPositions.clear();
                }
            }
        };
        // The listener is registered before the first load is applied, so binds during that load
        // already see the scrolling flag.
        fragment.recyclerView.addOnScrollListener(scrollListener);

        applyLoadResult(existing, token);
    }

    /**
     * A non-null result must be a MessageCursor, because of the cast. For a null result an empty
     * buffer is installed, so items and itemIdToPosition are always set afterwards.
     */
    public final void applyLoadResult(ItemContainer result, Token token) {
        if (result != null) {
            host.refreshChat(token);
            MessageCursor cursor = (MessageCursor)result;
            rebuildList(cursor.getMessageList());
            // The unread index is copied from the cursor on every full load; refreshItems does not
            // change it.
            unreadIndex = cursor.newMessagesIndex;
            CursorCentral.onCursorCreate(token);
            host.markChatRead();
        }
        else {
            rebuildList(new ItemContainer.ItemBuffer(new ArrayList<PlayableItem>()));
        }
    }

    public final void refreshMessageRow(Intent intent) {
        // The row id defaults to -1 when the extra is missing; that fails the check below, and
        // notifyItemChangedById ignores it.
        long messageRowId = intent.getLongExtra("MsgRowId", -1);
        Integer pos = itemIdToPosition.get(messageRowId);
        if (messageRowId >= 0 && pos != null) {
            PlayableItem item = getItem(pos);
            if (item != null && item.isDownloaded()) {
                ChatMessage msg = (ChatMessage) item;
                // The recent flag is removed only for downloaded media messages whose state is not
                // 20; the row is notified in every case.
                if (msg.isMediaType() && msg.state != 20) {
                    host.getChatActivity().getSession().recentFlags.remove(messageRowId);
                }
            }
        }
        notifyItemChangedById(messageRowId);
    }


    /**
     * Reloads the items from the cached cursor and notifies the changes.
     */
    public void refreshItems() {
        ItemContainer result = getCachedResult();
        if (result == null) {
            return;
        }
        MessageCursor cursor = (MessageCursor)result;
        ItemContainer.ItemBuffer buffer = cursor.getMessageList();
        // Identity test: the same buffer object means rows were only appended or changed, never
        // reordered.
        if (buffer == currentList) {
            int lastVisible = getLastVisibleItemPosition();
            int oldSize = items.size();
            int newSize = buffer.size();
            // Stick to the bottom when one of the last items is in view.
            boolean scrollBottom = lastVisible >= oldSize - 3;
            boolean hasNewContent = false;
            if (oldSize < newSize) {
                // A new non-media message also makes the list scroll to the bottom.
                for (int idx = oldSize; idx < newSize; idx++) {
                    PlayableItem buffValue = buffer.itemAt(idx);
                    // Only downloaded items are ChatMessages, so only they can set the flags and
                    // counters; every new item is still appended.
                    if (buffValue.isDownloaded()) {
                        boolean isMedia = ((ChatMessage)buffValue).isMediaType();
                        scrollBottom |= !isMedia;
                        hasNewContent = true;
                        // Count new media messages below the last visible position.
                        if (idx > lastVisible && isMedia) {
                            unseenCount += 1;
                        }
                    }
                    // addItem records each new row's position before the range is announced below.
                    addItem(buffValue);
                }
            }
            // Update modified items.
            int[] changed = buffer.takeValues();
            if (changed != null) {
                for (int value : changed) {
                    PlayableItem buffValue = buffer.itemAt(value);
                    if (buffValue.isDownloaded()) {
                        itemIdToPosition.put(((ChatMessage) buffValue).rowId, value);
                    }
                    items.set(value, buffValue);
                }
            }
            // Notifications come only after items and itemIdToPosition are fully updated, so
            // getItemCount agrees with the inserted range.
            if (oldSize < newSize) {
                notifyItemRangeInserted(oldSize, newSize-oldSize);
            }
            if (changed != null) {
                for (int value : changed) {
                    notifyItemChanged(value);
                }
            }
            if (hasNewContent) {
                host.markChatRead();
            }
            // Scrolling needs new downloaded content as well as the bottom condition; appending
            // only non-downloaded items never moves the list.
            if (scrollBottom && hasNewContent) {
                host.layoutManager.scrollToPosition(newSize-1);
                unseenCount = 0;
            }
        }
        else {
            // A different buffer object means positions may have shifted, so the list and the id
            // map are rebuilt and everything is rebound.
            rebuildList(buffer);
            notifyDataSetChanged();

            if (getLastVisibleItemPosition() == getItemCount()) {
                unseenCount = 0;
            }
        }
        // The indicator is refreshed on both paths, but not when no cached result exists, since
        // that case returns early.
        host.scrollIndicatorHelper.updateIndicator();
    }

    public final int getLastVisibleItemPosition() {
        return host.layoutManager.findLastVisibleItemPosition();
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public long getItemId(int position) {
        return items.get(position).getItemId();
    }

    /**
     * Type selection: available items map to 0 (HeaderHolder) and locked items to 1
     * (BannerHolder). A group 40 message whose poll has a result maps to 2 (CardItemHolder);
     * otherwise it uses the payload's type. Any other message uses its group, for example group 32
     * gives TextItemHolder.
     */
    @Override public int getItemViewType(int position) {
        PlayableItem item = items.get(position);
        if (item.isAvailable()) {
            return 0;
        }
        if (item.isLocked()) {
            return 1;
        }
        // Polls that already have a result get their own view type.
        ChatMessage msg = (ChatMessage) item;
        if (msg.group == 40) {
            // For group 40 the payload is assumed to be both a PayloadItem and a TypedContactKey; any
            // other type fails the cast.
            PayloadItem payload = (PayloadItem) msg.payload.getPayload();
            PollStateView record = ActivityLauncher.loadPoll(
                    Token.parseTokenOrNull(payload.getKey()));
            if (record != null && ((PollState)record).hasResult()) {
                return 2;
            }
            return ((TypedContactKey) payload).type;
        }
        return msg.group;
    }

    public final ItemContainer getCachedResult() {
        return CursorCentral.findChat(host.chatId);
    }

    public PlayableItem getItem(int position) {
        return items.get(position);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder c0, int position) {
        BaseMessageHolder holder = (BaseMessageHolder)c0;
        // The first row has no predecessor, so prev is null at position 0.
        PlayableItem prev = position == 0 ? null : getItem(position - 1);
        PlayableItem next = items.get(position);
        // Remember location positions bound while scrolling.
        if (holder instanceof LocationHolder) {
            // The holder's own adapter position is recorded, which the idle handler later matches
            // against the visible range.
            int adapterPosition = holder.getAdapterPosition();
            if (scrolling) {
                dirtyPositions.add(adapterPosition);
            }
        }
        holder.bind(prev, next, scrolling);
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseMessageHolder holder;
        // Any type not listed, such as a group with no case here, falls back to
        // UnsupportedMessageHolder.
        switch (viewType) {
            default:
                holder = new UnsupportedMessageHolder(parent, host);
                break;
            case 32:
                holder = new TextItemHolder(parent, host);
                break;
            case 34:
                holder = new ImageMessageHolder(parent, host);
                break;
            case 35:
                holder = new MediaItemHolder(parent, host);
                break;
            case 36:
                holder = new VideoHolder(parent, host);
                break;
            case 37:
                holder = new LocationHolder(parent, host);
                break;
            case 1:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 58:
                holder = new BannerHolder(parent, host);
                break;
            case 0:
                holder = new HeaderHolder(parent, host);
                break;
            case 41:
                holder = new SingleChatItemHolder(parent, host);
                break;
            case 2:
            case 70:
            case 71:
            case 72:
            case 74:
            case 76:
            case 77:
            case 78:
            case 79:
                holder = new CardItemHolder(parent, host);
                break;
            case 43:
                holder = new FileHolder(parent, host);
                break;
            case 42:
                holder = new FileItemHolder(parent, host);
                break;
            case 44:
                holder = new LinkPreviewHolder(parent, host);
                break;
            case 45:
                holder = new NotInterestedHolder(parent, host);
                break;
            case 39:
                holder = new StickerItemHolder(parent, host);
                break;
            case 38:
                holder = new PollHolder(parent, host);
                break;
        }
        return holder;
    }

    @Override public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        BaseMessageHolder h = (BaseMessageHolder)holder;
        super.onViewAttachedToWindow(h);

        // The target is cleared before flashing, so a row flashes once even if it is attached
        // again.
        if (highlightPosition > -1 && highlightPosition == h.getAdapterPosition()) {
            highlightPosition = -1;
            flashItem(h);
        }
    }

    @Override public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        BaseMessageHolder h = (BaseMessageHolder) holder;
        Drawable background = h.itemView.getBackground();
        // The background is cleared only for a flashing row that is not the pending target.
        // Detaching the pending target instead cancels its flash.
        if (background != null && background instanceof TransitionDrawable) {
            if (highlightPosition != h.getAdapterPosition()) {
                h.itemView.setBackgroundDrawable(null);
            } else {
                highlightPosition = -1;
            }
        }
        super.onViewDetachedFromWindow(h);
    }


    public boolean handleRefreshIntent(Intent intent) {
        boolean handled = false;
        switch (intent.getAction()) {
            case "RefreshPoll": {
                Token pollKey = ActivityLauncher.pollIdFromString(
                        intent.getStringExtra("PollId"));
                // Find and update items with matching pollKey.
                ItemContainer result = getCachedResult();
                // The cursor lists the ids of messages that refer to this poll. Only this case can
                // return true, and only when that list exists.
                LongSet refreshIds = result == null ? null :
                        ((MessageCursor) result).lookup(pollKey);
                if (refreshIds != null) {
                    for (long id : refreshIds.getValues()) {
                        notifyItemChangedById(id);
                    }
                    handled = true;
                }
                break;
            }
            case "RefreshMessage": {
                // The items are refreshed first, so a newly added row is in itemIdToPosition
                // before refreshMessageRow looks it up.
                refreshItems();
                refreshMessageRow(intent);
                break;
            }
            case "RefreshMessages": {
                // The count is taken before the refresh, so the difference afterwards is the
                // number of rows inserted above.
                int oldItemCount = getItemCount();
                refreshItems();
                String refreshKind = intent.getStringExtra("RefreshKind");
                // Older messages were inserted on top: keep the view at its previous offset.
                if (Utils.equalsSafe((Object) refreshKind, (Object) "MessagesPrevious")) {
                    LinearLayoutManager llm = host.layoutManager;
                    // findViewByPosition(2) is assumed to return a child view here; if that row is
                    // not laid out, getTop() fails on null. The row that was at position 2 moves down by the
                    // number of inserted items. For example, with 30 added it is restored to
                    // position 32 at the same top offset.
                    int top = llm.findViewByPosition(2).getTop();
                    int pos = getItemCount() - oldItemCount + 2;
                    llm.scrollToPositionWithOffset(pos, top);
                }
                break;
            }
            case "RefreshAudioTrack": {
                refreshMessageRow(intent);
                break;
            }
            default:
                break;
        }
        return handled;
    }

    public final void notifyItemChangedById(long id) {
        // Negative ids, such as the -1 default, and ids of rows not in the map are ignored.
        if (id >= 0) {
            Integer position = itemIdToPosition.get(id);
            if (position != null) {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Both collections are replaced with new ones sized to the buffer, and currentList is set
     * last, once they match it.
     */
    public final void rebuildList(ItemContainer.ItemBuffer buffer) {
        final int size = buffer.size();
        itemIdToPosition = new HashMap<>(size);
        items = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            addItem(buffer.itemAt(i));
        }
        currentList = buffer;
    }

    public final void addItem(PlayableItem item) {
        if (item.isDownloaded()) {
            // The position is the current size, which is the index the item gets once appended.
            itemIdToPosition.put(((ChatMessage)item).rowId, items.size());
        }
        items.add(item);
    }


    /**
     * A link is added only if it is a YouTube URL that yields a non-empty video id.
     */
    public static void addIfValid(List<String> mentions, String link) {
        if (MentionParser.isYoutubeUrl(link)) {
            String m = MentionParser.extractVideoId(link);
            if (!TextUtils2.isNullOrEmpty(m)) {
                mentions.add(m);
            }
        }
    }

    public static int getFirstVisibleItemPosition(MessageListAdapter adapter) {
        return adapter.host.layoutManager.findFirstVisibleItemPosition();
    }

    public final void flashItem(BaseMessageHolder holder) {
        int darkColor = ColorUtils.setAlphaComponent(holder.itemView.getResources().getColor(R.color.color_accent_light),
                255*30/100);
        int transparentColor = Color.argb(0, 0, 0, 0);
        ColorDrawable[] color = { new ColorDrawable(darkColor), new ColorDrawable(transparentColor) };
        TransitionDrawable trans = new TransitionDrawable(color);
        trans.setCrossFadeEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            holder.itemView.setBackground(trans);
        } else {
            holder.itemView.setBackgroundDrawable(trans);
        }

        // Cross-fades from the tinted accent to fully transparent over 3 seconds.
        trans.startTransition(3000);
    }

    public List<String> collectStringsFrom(ComparablePlayable message) {
        List<PlayableItem> existing = items;
        // The loop runs over a copy, so replacing or growing items during the scan does not affect
        // it.
        List<PlayableItem> values = new ArrayList<>(existing);
        List<String> strings = new LinkedList<>();
        int index = values.indexOf(message);
        // If the message is not in the list, the scan starts from the first item and covers the
        // whole list.
        index = index >= 0 ? index : 0;
        for (int i = index, n = values.size(); i < n; i++) {
            PlayableItem last = values.get(i);
            // Only ComparablePlayable items are inspected, and each is then treated as a
            // ChatMessage.
            if (last instanceof ComparablePlayable) {
                ChatMessage msg = (ChatMessage)last;
                if (msg.group == 44) {
                    LinkPreviewMessage current = (LinkPreviewMessage) msg.payload;
                    addIfValid(strings, current.text);
                }
                else if (msg.group == 40) {
                    Token pollKey = Token.parseTokenOrNull(msg.contentKey);
                    if (ProtocolConstants.isPollToken(pollKey)) {
                        PollState state = (PollState) ActivityLauncher.loadPoll(pollKey);
                        if (state != null) {
                            Template poll = (Template) state.getRecord();
                            Field2[] pollFields = poll.group.getChildren();
                            // For a poll, a video id is taken only when its first field has type
                            // 44, using that field's note as the link.
                            if (pollFields.length > 0 && pollFields[0].type == 44) {
                                addIfValid(strings,
                                        ((StampPart) pollFields[0].value).note);
                            }
                        }
                    }
                }
            }
        }
        return strings;
    }
}
