/*
 * Holds the connection flag and five insertion-ordered, synchronized id sets. SyncChatHandler adds
 * an id before it sends a subscription and skips the send when the id is already there. reset
 * empties all the sets so the next session subscribes afresh.
 */
package app.sync.chat;

import app.sync2.SyncService;
import app.token.Token;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The state of one chat session: whether it is up, and what it is subscribed to. The server
 * forgets subscriptions when a socket drops, so every set is emptied when a session starts. The
 * debug report lists the sets as ContactSubs, OnlineSubs, PollDataSubs, PollChatSubs and
 * DownloadPolls.
 */
public class ProbeManager {
    public volatile boolean connected;

    /**
     * Ids with a contact-data subscription; SyncChatHandler.subscribe adds them and
     * unsubscribeContact removes them.
     */
    public final Set<Token> connectedSet = Collections.synchronizedSet(new LinkedHashSet<Token>());
    /**
     * Ids with an online-presence subscription, added through subscribeOnline.
     */
    public final Set<Token> pendingSet = Collections.synchronizedSet(new LinkedHashSet<Token>());
    /**
     * Poll-data subscriptions made by subscribePoll.
     */
    public final Set<Token> retrySet = Collections.synchronizedSet(new LinkedHashSet<Token>());
    /**
     * Poll-chat subscriptions made by subscribePollChat.
     */
    public final Set<Token> failedSet = Collections.synchronizedSet(new LinkedHashSet<Token>());
    public final Set<Token> blockedSet = Collections.synchronizedSet(new LinkedHashSet<Token>());

    /**
     * The screens hear of each change through "NetworkConnected" and "NetworkDisconnected".
     */
    public void setConnected(boolean connected) {
        // Only a real change is stored and broadcast, so repeated calls with the same value send
        // nothing.
        if (this.connected != connected) {
            this.connected = connected;
            SyncService.INSTANCE.loadTracker.broadcastNetworkState(connected);
        }
    }

    public void reset() {
        connectedSet.clear();
        pendingSet.clear();
        retrySet.clear();
        failedSet.clear();
        blockedSet.clear();
    }

    /**
     * A chat the device knows but holds no data for: its data is asked for.
     */
    public void requestChat(Token chatId) {
        SyncChatHandler.subscribe(chatId);
    }
}
