/*
 * Keeps poll states in a bounded in-memory cache in front of a poll database, and fills that cache
 * on load and on misses through fetch. Lookups check this cache and then the recent chats' message
 * cache, and fetch falls back to the database. applyUpdate compares incoming stats with the stored
 * snapshot to adjust per-option comment offsets, saves them, and advances the watermark for the
 * selected chat through tryUpdate. process deletes the conversations, messages, shared files and
 * cache entries of starred group-40 messages and their dependent polls, then removes draft polls.
 */
package app.poll.db;

import app.chat.store.ChatMessage;
import app.chat.store.DbMessageCentral;
import app.form.content.ContentPart;
import app.form.logic.Marker;
import app.form.logic.Tagged;
import app.form.logic.Template;
import app.media.ComparablePlayable;
import app.poll.vote.LocatedVoteSet;
import app.poll.vote.PollAnswer;
import app.poll.vote.PollLabels;
import app.poll.vote.PollOffsets;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.poll.vote.PollStats;
import app.poll.vote.PollWatermark;
import app.sync2.Module;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.Utils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DbPollCentral extends Module {
    /**
     * Holds at most 5000 polls, and the eldest inserted entry is evicted first.
     */
    public EntryCache cache = new EntryCache(5_000);
    public PollDatabase store = new PollDatabase();

    public DbPollCentral() {
    }

    @Override
    public String getName() {
        return "DbPollCentral";
    }

    /**
     * Cache first, then the recent chats' poll cache; nothing found is not cached here.
     */
    public PollStateView lookup(Token token) {
        PollStateView rv = cache.get(token);
        if(rv == null) { rv = SyncService.INSTANCE.recentChatCentral.messageCache.get(token); }
        return rv;
    }

    @Override
    public void onLoad() {
        // Rebuilds the cache from the database for every stored poll; missing polls are skipped
        // by put.
        cache.clear();
        for(Token id1: store.getPollIds()) {
            PollStateView poll = store.getPoll(id1);
            cache.put(poll);
        }
    }

    /**
     * Returns true only when the poll is found, has a snapshot, and its watermark reports a change
     * from that snapshot. Only in that case is the watermark written back. fetch may load the poll
     * from the database and cache it as a side effect.
     */
    public boolean tryUpdate(Token token) {
        PollState poll = (PollState) fetch(token);
        if(poll == null) {
            return false;
        }

        PollStats snapshot = poll.getSnapshot();
        if(snapshot == null) {
            return false;
        }

        {
            PollWatermark pos = poll.getWatermark();
            if(pos.updateFrom(snapshot)) {
                store.updateMyVote(token, pos);
                return true;
            }
            else {
                return false;
            }
        }
    }

    @Override
    public void onReset() {
        // Resets the table through the old store before both objects are replaced, so the new
        // cache starts empty.
        store.resetTable();
        cache = new EntryCache(5_000);
        store = new PollDatabase();
    }

    /**
     * Reloads from the database every cached poll whose record keys equal id. Tokens are collected
     * first and reloaded only after the loop over the cache ends. A poll that is missing from the
     * database keeps its cached copy.
     */
    public void invalidateDependents(Token id) {
        List<Token> list = null;
        for(PollState poll: (Collection<PollState>) ((Collection) cache.values())) {
            if(Utils.equalsSafe(((Template) poll.getRecord()).getKeys(), id)) {
                if(list == null) { list = new LinkedList(); }
                list.add(poll.getCreatorId());
            }
        }
        if(list != null) {
            for(Token token: list) {
                PollStateView pollState = store.getPoll(token);
                if(pollState != null) {
                    cache.put(pollState);
                }
            }
        }
    }

    /**
     * Returns null without caching anything when neither cache nor database has the poll. A poll
     * read from the database is cached for later lookups.
     */
    public PollStateView fetch(Token token) {
        PollStateView rv = this.lookup(token);
        if(rv == null) {
            rv = this.store.getPoll(token);
            if(rv != null) {
                cache.put(rv);
            }
        }
        return rv;
    }

    /**
     * Writes the answer to the database first. The in-memory poll is patched only if it is already
     * cached (lookup, not fetch), so an uncached poll picks the answer up on its next load.
     */
    public void updateGroup(Token token, PollAnswer pollAnswer) {
        store.updatePollOptions(token, pollAnswer);
        PollState poll = (PollState) lookup(token);
        if(poll != null) {
            poll.setAnswer(pollAnswer);
        }
    }

    /**
     * When there is no old snapshot, offsets are left alone and only the new stats are stored. The
     * method returns true in every case.
     */
    public boolean applyUpdate(PollStateView iPoll, PollStats stats) {
        // find who changed
        PollState state = (PollState) iPoll;
        Token token = state.getCreatorId();
        PollStats old = state.getSnapshot();
        if(old != null) {
            // For type 70 the stats are read as a LocatedVoteSet and compared by touch counts;
            // other types are compared by vote counts and hasVotes flags.
            boolean voterIdsAvailable = state.getPollType() == 70;
            for(int i = 0; i < stats.size(); i++) {
                boolean didChange = false;
                boolean didRemove = false;
                if(voterIdsAvailable) {
                    long votes = stats.getTouches(i);
                    long oldVotes = old.getTouches(i);
                    Token id = ((LocatedVoteSet) stats).getSharedVoter(i);
                    // Touches rising from 3 to 4 mark a change only when the shared voter is not
                    // the single local user.
                    didChange = votes > oldVotes && !(Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), id));
                }
                else {
                    long votes = stats.getVoteCount(i);
                    long oldVotes = old.getVoteCount(i);
                    didRemove |= old.hasVotes(i) != stats.hasVotes(i);
                    // Example: old count 2 and new count 0 gives a change; 2 to 3 with hasVotes
                    // unchanged gives a change; a flip of hasVotes gives a removal.
                    didChange |= (oldVotes > 0 && votes == 0) || (votes != oldVotes && stats.hasVotes(i) == old.hasVotes(i));
                }

                if(didChange || didRemove) {
                    //update comments offset
                    PollOffsets pos = state.getOffsets();
                    // A missing or short entries array skips the edit, but the offsets are still
                    // written below.
                    if (pos.entries != null && i < pos.entries.length) {
                        if(didRemove) {
                            int len = pos.entries[i].size;
                            if(len > 0) {
                                // Example: position 10 and size 4 become position 6 and size 0. If
                                // the option also changed, the position ends at 0.
                                pos.entries[i].position = pos.entries[i].position - len;
                            }
                            pos.entries[i].size = 0;
                        }
                        if(didChange) {
                            pos.entries[i].position = 0L;
                        }
                    }
                    store.updateMyCmtRec(token, pos);
                }
            }
        }
        //update state
        state.updateSnapshot(token, stats);
        {
            store.updateResult(token, stats, true);
        }
        // Only the poll of the chat open on screen also advances the watermark.
        if(Token.equalsNullSafe(token, SyncService.INSTANCE.recentChatCentral.selectedChatId)) {
            // tryUpdate reads the snapshot set just above whenever lookup returns this same state
            // object.
            tryUpdate(token);
        }
        return true;
    }

    public List<Token> getDependents(Token root) {
        // A null root gives an empty list without touching the store.
        if(root == null) { return Collections.emptyList(); }
        return this.store.getChildPollIds(root);
    }
    public void process(final List<ComparablePlayable> stack) {
        SyncService.updateUiThreadFlag();
        DbMessageCentral msgCenter = SyncService.INSTANCE.messages;
        for(ComparablePlayable entry: stack) {
            ChatMessage chatMessage = (ChatMessage) entry;
            // Only starred messages in group 40 are deleted here. Every entry still reaches
            // deleteDraftPolls at the end.
            if(chatMessage.starred && chatMessage.group == 40) {

                Token token = Token.parseTokenOrNull(chatMessage.contentKey);

                if(token != null) {
                    final List<Token> dependents = getDependents(token);
                    for(Token dep: dependents) {
                        msgCenter.deleteConversation(dep);
                        // Dependent polls lose their conversations and messages before the poll's
                        // own are deleted.
                        msgCenter.deleteMessageById(dep, (Long) null);
                    }
                }

                msgCenter.deleteConversation(token);
                msgCenter.deleteMessageById(token, (Long) null);

                // Dropping the entry from the recent chats' cache first means fetch below finds
                // the poll only in this cache or the database.
                SyncService.INSTANCE.recentChatCentral.messageCache.remove(token);

                PollStateView poll = fetch(token);
                if(poll != null) {
                    List<ContentPart> list = new LinkedList();
                    ((Template) ((PollState) poll).getRecord()).group.collectValues(list);
                    boolean myMessage = chatMessage.isMediaType();
                    for(ContentPart part: list) {
                        // Only parts with a key are checked for a shared file, and the result of
                        // delete is ignored.
                        if(part.key != null) {
                            File file = ActivityLauncher.getSharedFile(part, myMessage);
                            if(file != null) {
                                file.delete();
                            }
                        }
                    }
                }
                // Runs after fetch, which may have just re-cached the poll from the database.
                cache.remove(token);
            }
        }
        store.deleteDraftPolls(stack);
    }

    public Token createEntry(Token previous, Marker initial, Tagged grp, Token markAs, Token varJumpId, PollAnswer myVote, PollLabels stats) {
        // A first entry gets a type-four token and a follow-up gets a type-five one. isReusable
        // relies on this split when it looks up a parent through pollId.
        Token vp = previous == null ? Token.newToken4() : Token.newToken5();
        Token forwardToken = markAs;
        Token senderId = ActivityLauncher.getSingleUserId();
        PollState state = new PollState(initial, vp, previous, senderId, 0L, null, stats, forwardToken, varJumpId, grp, null);
        // Saved before caching because EntryCache.put asserts a positive rowId.
        store.putPoll(state);
        cache.put(state);
        if(myVote != null) {
            // updateGroup finds the state in the cache just filled, so both memory and the
            // database receive the vote.
            updateGroup(state.getCreatorId(), myVote);
        }
        return state.getCreatorId();
    }

    /**
     * Searches only the caches, never the database. Returns true for single- or multi-choice
     * polls, or for a type-five poll whose parent is found by pollId and passes canAccessMessage.
     */
    public static boolean isReusable(Token id) {
        boolean retVal = false;
        if(!id.isTypeFourOrFive()) {
            return false;
        }
        PollState poll = (PollState) SyncService.INSTANCE.dbPollCentral.lookup(id);
        if(poll != null) {
            if(poll.isSingleChoice() || poll.isMultiChoice()) {
                return true;
            }

            if(poll.getCreatorId().isTypeFive()) {
                PollState parent = (PollState) SyncService.INSTANCE.dbPollCentral.lookup(poll.pollId);
                if(parent != null && ActivityLauncher.canAccessMessage(parent)) {
                    return true;
                }
            }
        }
        return retVal;
    }
}
