/*
 * Keeps up to five open chat cursors in a shared static cache keyed by contact token. It builds
 * them asynchronously: prepareChat waits for the sync service to load, subscribes to the chat,
 * swaps a new cursor into the cache and pre-walks the newest messages through the image loader.
 * getOrPrepareChat is the usual entry point: it returns a cached cursor or starts preparation and
 * returns null. Every cache access holds the class lock, either through a static synchronized
 * method or an explicit block on CursorCentral.class.
 */
package app.chat.cursor;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import app.chat.store.ChatMessage;
import app.image.loader.ImageLoader;
import app.media.ComparablePlayable;
import app.media.ItemContainer;
import app.media.PlayableItem;
import app.notify.contact.ContactEntry;
import app.sync.chat.BatchAddTask;
import app.sync.chat.SyncChatHandler;
import app.sync.model.SyncItem;
import app.sync.task.RefreshTask;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.sync2.TaskExecutor;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import contact.ProtocolConstants;

import java.util.LinkedHashMap;
import java.util.Map;

public class CursorCentral {

    /**
     * Insertion-ordered map that evicts its earliest-inserted entry once a put makes it hold six.
     * For example, with A to E cached, putting F evicts A. A get does not refresh an entry's
     * position, but prepareChat removes and re-puts a key, which moves it to the newest slot.
     */
    public static Map<Token, ItemContainer> cache = new LinkedHashMap<Token, ItemContainer>() {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 5;
        }
    };

    /**
     * Returns null when no cursor is cached for the token, including after eviction.
     */
    public static synchronized ItemContainer findChat(Token contactId) {
        return cache.get(contactId);
    }

    /**
     * Only builds the task and hands it off, so the work runs later and outside the class lock,
     * apart from the explicit block inside the task.
     */
    public static synchronized void prepareChat(final ImageLoader imageLoader, final Runnable callback) {

        Runnable prepareTask = new Runnable() {
            @Override
            public void run() {
                // Until the sync service reports loaded, the task re-posts itself every 300 ms
                // instead of blocking.
                if (!SyncService.INSTANCE.loaded) {
                    SyncService.postDelayed("prepareChatDelayed", this, 300);
                    return;
                }
                Token contactId = imageLoader.enterprise;
                // Archived chats skip these checks and go straight to subscribing. Otherwise user
                // and group chats need a chat handler, channels and polls need a known contact,
                // and every other token type aborts.
                if (!SyncCentral.isArchived(contactId)) {
                    if (ProtocolConstants.isUserToken(contactId) || ProtocolConstants.isGroupToken(contactId)) {
                        SyncItem chatItem = SyncCentral.getChatHandler(contactId);
                        if (chatItem == null) return;
                        ContactEntry contact = (ContactEntry) chatItem;
                        SyncService.INSTANCE.attachmentCache.thumbnailFileOrFetch(contact.contactId, chatItem.getKey(), false);
                    } else if (ProtocolConstants.isChannelToken(contactId) || ProtocolConstants.isPollToken(contactId)) {
                        SyncItem channel = SyncService.INSTANCE.contacts.findContact(contactId);
                        if (channel != null) {
                            // Tokens of this kind are subscribed only if the poll is already
                            // subscribed; otherwise the task stops before any cursor is built.
                            if (ProtocolConstants.hasTypeThree(contactId)) {
                                if (!SyncCentral.isPollSubscribed(contactId)) {
                                    return;
                                }
                            }
                            SyncChatHandler.subscribePollChat(contactId);
                        }
                    } else {
                        return;
                    }
                }

                SyncChatHandler.subscribeOnline(contactId);
                SyncChatHandler.subscribe(contactId);

                MessageCursor newCursor;
                // The history is fetched before the class lock: ContactCache.remove holds its own
                // lock while it calls refreshChat, which takes the class lock.
                ChatHistory history = SyncService.INSTANCE.messages.cache.getOrCreate(contactId);
                // Locks the class, like the other cache methods, so the remove-then-put pair is
                // atomic against them.
                synchronized (CursorCentral.class) {
                    ItemContainer cursor = findChat(contactId);
                    if (cursor != null) {
                        CursorCentral.refreshChat(contactId, false);
                    }
                    newCursor = new MessageCursor(history);
                    cache.put(contactId, newCursor);
                }
                ItemContainer.ItemBuffer buffer = newCursor.getMessageList();
                int length = buffer.size();

                // Walk back from the newest message until the budget is used up.
                int currentIndex = length - 1;
                int max = 8;
                int limit = Math.max(0, currentIndex - 18);
                while (currentIndex >= limit) {
                    if (max <= 0) {
                        break;
                    }
                    PlayableItem playable = buffer.itemAt(currentIndex);
                    int decodedUrls = countMessages(imageLoader, playable);
                    max -= decodedUrls;
                    currentIndex--;
                }

                // The callback runs on the main thread 300 ms after the cursor is cached, so it
                // can read the cursor through findChat.
                if (callback != null) {
                    AndroidUtils.mainHandler.postDelayed(callback, 300);
                }
            }
        };

        // Uses the loader's own activity, falling back to its fragment's host. With an activity,
        // the task runs behind a cancellable progress; without one, it goes to a high-priority
        // sync post.
        FragmentActivity activity = imageLoader.activity;
        if (activity == null) {
            Fragment fragment = imageLoader.fragment;
            if (fragment != null) {
                activity = fragment.getActivity();
            }
        }
        if (activity != null) {
            activity = imageLoader.activity;
            if (activity == null) {
                Fragment fragment = imageLoader.fragment;
                if (fragment != null) {
                    activity = fragment.getActivity();
                } else {
                    activity = null;
                }
            }
            ActivityLauncher.showCancellableProgress(activity, prepareTask, 300);
        } else {
            SyncService.postHigh("CursorCentral.prepareChat", prepareTask);
        }
    }

    /**
     * Marks the chat as selected and refreshes badges right away. Subscription and receipt work
     * runs on the high-priority executor.
     */
    public static synchronized void onCursorCreate(final Token contactId) {
        SyncService.INSTANCE.recentChatCentral.selectedChatId = contactId;
        SyncService.INSTANCE.dbBadgeCentral.refresh();
        TaskExecutor.execute("SyncCentral.onCursorCreate", new Runnable() {
            @Override
            public void run() {
                if (ProtocolConstants.isChannelToken(contactId)) {
                    SyncService.postNormal("PollUtils.markCommentWatchRecord", new RefreshTask(contactId));
                } else if (SyncCentral.getChatHandler(contactId) != null && !Token.equalsNullSafe(contactId, ActivityLauncher.getSingleUserId())) {
                    if (ProtocolConstants.isPollToken(contactId) || ProtocolConstants.isSpecialToken(contactId)) {
                        SyncCentral.sendSingleReceipts();
                    }
                }
                SyncChatHandler.subscribe(contactId);
                SyncChatHandler.subscribeOnline(contactId);
            }
        }, TaskExecutor.Priority.HIGH);
    }

    /**
     * Does nothing if the chat has no cached cursor. Otherwise it posts one batch task with all
     * contact ids the cursor reports.
     */
    public static synchronized void subscribePolls(Token chatId) {
        MessageCursor cursor = (MessageCursor) findChat(chatId);
        if (cursor != null) {
            Token[] contacts = cursor.getContactIds();
            SyncService.postNormal("SyncChatHandler.subscribePolls", new BatchAddTask(contacts));
        }
    }

    /**
     * With insertAfterClear false this only evicts. With true it rebuilds from the message
     * history, but only if a cursor was cached, so it never adds a chat that was not open.
     */
    public static synchronized void refreshChat(Token contactId, boolean insertAfterClear) {
        ItemContainer cursor = cache.remove(contactId);
        if (cursor != null && insertAfterClear) {
            SyncService.updateUiThreadFlag();
            MessageCursor refreshedCursor = new MessageCursor(SyncService.INSTANCE.messages.cache.getOrCreate(contactId));
            cache.put(contactId, refreshedCursor);
        }
    }

    /**
     * Cost used by the warm-up loop in prepareChat. Null and locked items cost 0. Any other item
     * must be a ChatMessage, or the cast throws.
     */
    public static synchronized int countMessages(ImageLoader loader, PlayableItem playable) {
        if (playable == null || playable.isLocked()) return 0;
        return ((ChatMessage) (ComparablePlayable) playable).payload.copyTo(loader, ((ChatMessage) (ComparablePlayable) playable).isMediaType());
    }

    /**
     * No-op when the chat has no cached cursor.
     */
    public static synchronized void closeChat(Token contactId) {
        MessageCursor cursor = (MessageCursor) CursorCentral.findChat(contactId);
        if (cursor != null) {
            cursor.requestPrevious();
        }
    }

    /**
     * Not synchronized itself: another thread can fill the cache between the lookup and the
     * prepare call, and prepareChat then replaces that cursor.
     */
    public static ItemContainer getOrPrepareChat(ImageLoader imageLoader, Runnable runnable) {
        ItemContainer cursor = findChat(imageLoader.enterprise);
        if (cursor != null) {
            return cursor;
        }
        CursorCentral.prepareChat(imageLoader, runnable);
        return null;
    }

}
