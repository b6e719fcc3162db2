package server;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.token.Token;
import contact.ListSerializer;
import contact.ProtocolConstants;

import com.weltatix.dto.http.web.poll.DtoPollVotesBrowserResult;
import com.weltatix.dto.http.web.poll.DtoPollVotesMatcherAllResult;
import com.weltatix.dto.http.web.poll.DtoPollVotesMatcherSingleResult;
import com.weltatix.model.poll.SyncLocationInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in server (not part of the app): polls and posts on the loopback server. A device sends a
 * poll with its template and its own vote in one call (v1/pollEnsure2, as PollVoteSendRequest
 * writes it); others fetch it (v1/pollGet2, read by PollGetRequest and PollState.create), vote the
 * same way, and follow its results ([18] subscription, [80] results read by PollStats.create). The
 * results are counted here from the votes, and each device gets its own vote marked in them.
 */
public class PollCalls {

    /** Poll kinds: mix, discuss, number input, text input; the choice kinds are the other known ones. */
    public static final byte MIX = 70, DISCUSS = 71, INPUT_NUMBER = 76, INPUT_TEXT = 78;

    public final LoopbackServer server;
    public final ServerState state;
    public final ChatServer chat;

    public PollCalls(LoopbackServer server, ChatServer chat) {
        this.server = server;
        this.state = server.state;
        this.chat = chat;
    }

    //region CALLS

    /**
     * v1/pollEnsure2: the poll's details (when the device sends them) and the device's vote. The
     * answer names the poll with its creation time and current sequence; a poll the server does not
     * have and whose details were not sent is dropped (null).
     */
    public PacketBuilder ensure(ChatServer.Session session, ByteReader in) {
        boolean details = in.readBoolean();
        Token syncId = in.readId();
        Token pollId = in.readId();
        byte kind = in.readByte();
        byte[] frames = in.readBytes();
        byte[] thumbs = in.readBytes();
        Token multicastId = in.readId();
        Token enterpriseId = in.readId();
        String[] keys = in.readStrings();
        String title = in.readString();
        String labels = in.readString();
        String json = in.readString();
        if (title == null && json != null) {
            // A device's own new poll has no title of its own yet (DbPollCentral.createEntry): it is the JSON's.
            JsonElement named = JsonParser.parseString(json).getAsJsonObject().get("title");
            title = named == null || named.isJsonNull() ? null : named.getAsString();
        }

        ServerState.Poll poll = state.polls.get(syncId);
        if (poll == null && !details) {
            return new PacketBuilder().appendMessage(null);
        }
        long now = state.now();
        if (poll == null) {
            poll = new ServerState.Poll(syncId);
            poll.owner = session.account.id;
            poll.creationTime = now;
            state.polls.put(syncId, poll);
            server.log("polls: " + ChatServer.describe(session.account) + " sent poll " + syncId + " \"" + title + "\"");
        }
        if (details && session.account.id.equals(poll.owner)) {
            poll.pollId = pollId;
            poll.kind = kind;
            poll.frames = frames;
            poll.thumbs = thumbs;
            poll.multicastId = multicastId;
            poll.enterpriseId = enterpriseId;
            poll.keys = keys;
            poll.title = title;
            poll.labels = labels;
            poll.json = json;
        }
        readVote(session.account.id, poll, in, now);
        ServerState.Vote vote = poll.votes.get(session.account.id);
        if (vote != null && vote.time == now) {
            server.log("polls: " + ChatServer.describe(session.account) + " voted on " + syncId + ": " + vote.values.values());
        }
        changed(poll);
        PacketBuilder sent = new PacketBuilder();
        sent.appendId(poll.syncId);
        sent.appendLong(poll.creationTime);
        sent.appendLong(poll.sequence);
        return new PacketBuilder().appendMessage(sent);
    }

    /**
     * The vote part of v1/pollEnsure2, by kind. A choice vote with no removals is the full set of
     * picked options (the device sends its whole answer); with removals it changes the set.
     */
    public void readVote(Token voter, ServerState.Poll poll, ByteReader in, long now) {
        if (!in.hasRemaining()) {
            return;
        }
        byte kind = poll.kind;
        ServerState.Vote vote = poll.votes.get(voter);
        if (ProtocolConstants.isKnownChatType(kind)) {
            int[] additions = in.readIntArray();
            int[] removals = in.readIntArray();
            String[] values = kind == MIX ? in.readStrings() : null;
            String location = in.readString();
            if (additions == null && removals == null && vote == null) {
                return;
            }
            if (vote == null) {
                vote = new ServerState.Vote();
                poll.votes.put(voter, vote);
            }
            if (removals == null) {
                vote.options.clear();
                vote.values.clear();
            } else {
                for (int index : removals) {
                    vote.options.remove(index);
                    vote.values.remove(index);
                }
            }
            if (additions != null) {
                for (int i = 0; i < additions.length; i++) {
                    vote.options.add(additions[i]);
                    if (values != null && i < values.length) {
                        vote.values.put(additions[i], values[i]);
                    }
                }
            }
            vote.location = location;
            vote.time = now;
            if (vote.options.isEmpty()) {
                poll.votes.remove(voter);
            }
            poll.voteTouchCount++;
        } else if (kind == INPUT_NUMBER || kind == INPUT_TEXT) {
            byte flag = in.readByte();
            if (flag == 1) {
                if (vote == null) {
                    vote = new ServerState.Vote();
                    poll.votes.put(voter, vote);
                }
                if (kind == INPUT_NUMBER) {
                    vote.number = in.readLong();
                } else {
                    vote.text = in.readString();
                }
                vote.location = in.readString();
                vote.time = now;
                poll.voteTouchCount++;
            } else if (flag == (byte) 255 && vote != null) {
                // Skipped: an earlier answer is taken back.
                poll.votes.remove(voter);
                poll.voteTouchCount++;
            }
        }
    }

    /**
     * v1/pollHas2: whether the server has the poll, so the device may forward it without sending
     * it again.
     */
    public PacketBuilder has(ByteReader in) {
        Token syncId = in.readId();
        boolean known = state.polls.containsKey(syncId);
        return new PacketBuilder().appendByte((byte) (known ? 1 : 0)).appendByte((byte) (known ? 1 : 0));
    }

    /**
     * v1/pollGet2: the poll as PollGetRequest reads it: its template (id, JSON and images, the
     * images only when asked for), then the fields PollState.create reads, with this device's
     * results.
     */
    public PacketBuilder get(ChatServer.Session session, ByteReader in) {
        ServerState.Poll poll = state.polls.get(in.readId());
        boolean images = in.readBoolean();
        if (poll == null) {
            return new PacketBuilder().appendMessage(null);
        }
        return new PacketBuilder().appendMessage(data(poll, session.account.id, images));
    }

    /**
     * The poll as PollState.deserialize reads it: its template (id, JSON and images, the images only
     * when asked for), then its state with the viewer's results.
     */
    public PacketBuilder data(ServerState.Poll poll, Token viewer, boolean images) {
        PacketBuilder data = new PacketBuilder();
        data.appendId(poll.evraLioId);
        data.appendString(poll.json);
        data.appendBytes(images ? poll.frames : null);
        data.appendBytes(images ? poll.thumbs : null);
        writeState(data, poll, viewer);
        return data;
    }

    /**
     * v1/pollBegin: a poll kept back by its creator starts now.
     */
    public PacketBuilder begin(ChatServer.Session session, ByteReader in) {
        ServerState.Poll poll = state.polls.get(in.readId());
        if (poll != null && session.account.id.equals(poll.owner)) {
            poll.creationTime = state.now();
            changed(poll);
        }
        return null;
    }

    /**
     * v1/pollArtGet: a form template by id, as EvraLioGetRequest reads it.
     */
    public PacketBuilder template(ByteReader in) {
        ServerState.Template template = state.templates.get(in.readId());
        if (template == null) {
            return new PacketBuilder().appendByte((byte) 0);
        }
        PacketBuilder data = new PacketBuilder();
        data.appendId(template.id);
        data.appendString(template.name);
        data.appendString(template.json);
        data.appendBytes(template.image);
        data.appendBytes(template.thumbs);
        data.appendLong(template.updatedAt);
        return new PacketBuilder().appendByte((byte) 1).appendMessage(data);
    }

    /**
     * v1/pollGetVotesBrowser: who voted for the given options (all options when none are given),
     * or one voter's votes, a page at a time from the cursor.
     */
    public PacketBuilder votesBrowser(ByteReader in) {
        in.readId();
        ServerState.Poll poll = state.polls.get(in.readId());
        int[] indexList = in.readIntArray();
        long cursor = in.readLong();
        in.readPacket();
        Token voterId = in.readId();
        if (poll == null) {
            return null;
        }
        List<DtoPollVotesBrowserResult.ContactLine> lines = new ArrayList<>();
        int skipped = 0;
        boolean more = false;
        for (Map.Entry<Token, ServerState.Vote> entry : poll.votes.entrySet()) {
            if (voterId != null && !voterId.equals(entry.getKey())) {
                continue;
            }
            DtoPollVotesBrowserResult.ContactLine line = new DtoPollVotesBrowserResult.ContactLine(entry.getKey());
            ServerState.Account voter = state.findAccount(entry.getKey());
            line.setDetails(voter == null ? null : voter.name, voter == null ? null : voter.photoId);
            ServerState.Vote vote = entry.getValue();
            SyncLocationInfo location = vote.location == null ? null : SyncLocationInfo.create(firstLine(vote.location));
            if (vote.number != null || vote.text != null) {
                line.addOptionResult(new DtoPollVotesBrowserResult.OptionResult(0,
                        vote.number != null ? String.valueOf(vote.number) : vote.text, vote.time, location));
            }
            for (int option : vote.options) {
                if (indexList == null || indexList.length == 0 || contains(indexList, option)) {
                    line.addOptionResult(new DtoPollVotesBrowserResult.OptionResult(option, vote.values.get(option), vote.time, location));
                }
            }
            if (line.results.isEmpty()) {
                continue;
            }
            if (skipped++ < cursor) {
                continue;
            }
            if (lines.size() == ChatServer.PAGE_SIZE) {
                more = true;
                break;
            }
            lines.add(line);
        }
        return (PacketBuilder) new DtoPollVotesBrowserResult(poll.syncId, poll.kind, more, lines).toLine();
    }

    /**
     * v1/pollGetVotesMatcherAll: everyone but the asking user who voted in the given polls, with in
     * how many of them each answered as the asking user did and when last.
     */
    public PacketBuilder votesMatcherAll(ByteReader in) {
        Token userId = in.readId();
        Token[] pollIds = in.readIds();
        Map<Token, Integer> matches = new LinkedHashMap<>();
        Map<Token, Long> times = new LinkedHashMap<>();
        Map<Token, String> titles = new LinkedHashMap<>();
        for (Token pollId : pollIds == null ? new Token[0] : pollIds) {
            ServerState.Poll poll = state.polls.get(pollId);
            if (poll == null) {
                continue;
            }
            titles.put(pollId, poll.title);
            ServerState.Vote mine = poll.votes.get(userId);
            for (Map.Entry<Token, ServerState.Vote> entry : poll.votes.entrySet()) {
                if (entry.getKey().equals(userId)) {
                    continue;
                }
                Integer count = matches.get(entry.getKey());
                matches.put(entry.getKey(), (count == null ? 0 : count) + (sameAnswer(mine, entry.getValue()) ? 1 : 0));
                Long time = times.get(entry.getKey());
                times.put(entry.getKey(), Math.max(time == null ? 0L : time, entry.getValue().time));
            }
        }
        List<DtoPollVotesMatcherAllResult.ContactLine> lines = new ArrayList<>();
        for (Map.Entry<Token, Integer> entry : matches.entrySet()) {
            ServerState.Account voter = state.findAccount(entry.getKey());
            lines.add(new DtoPollVotesMatcherAllResult.ContactLine(entry.getKey(), voter == null ? null : voter.name,
                    voter == null ? null : voter.photoId, voter == null ? null : voter.status,
                    times.get(entry.getKey()), null, entry.getValue()));
        }
        return (PacketBuilder) new DtoPollVotesMatcherAllResult(titles, lines).toLine();
    }

    /**
     * v1/pollGetVotesMatcherSingle: for each of the given polls, whether the contact answered it as
     * the asking user did.
     */
    public PacketBuilder votesMatcherSingle(ByteReader in) {
        Token userId = in.readId();
        Token contactId = in.readId();
        Token[] pollIds = in.readIds();
        Map<Token, Boolean> matched = new LinkedHashMap<>();
        Map<Token, String> titles = new LinkedHashMap<>();
        for (Token pollId : pollIds == null ? new Token[0] : pollIds) {
            ServerState.Poll poll = state.polls.get(pollId);
            matched.put(pollId, poll != null && sameAnswer(poll.votes.get(userId), poll.votes.get(contactId)));
            titles.put(pollId, poll == null ? null : poll.title);
        }
        return (PacketBuilder) new DtoPollVotesMatcherSingleResult(titles, matched).toLine();
    }

    //endregion

    //region RESULTS

    /**
     * The poll's results changed: its sequence moves on and its subscribers get them.
     */
    public void changed(ServerState.Poll poll) {
        poll.sequence = state.now();
        for (ChatServer.Session session : new ArrayList<>(chat.sessions)) {
            if (session.ready && session.pollSubscriptions.contains(poll.syncId)) {
                sendResult(session, poll);
            }
        }
    }

    /**
     * [80] The poll's id, its kind, then its results for this device.
     */
    public void sendResult(ChatServer.Session session, ServerState.Poll poll) {
        PacketBuilder result = new PacketBuilder();
        result.appendId(poll.syncId);
        result.appendByte(poll.kind);
        writeStats(result, poll, session.account.id);
        chat.send(session, (byte) 80, result);
    }

    /**
     * The fields PollState.create reads after the template: id, post id, parent, creation time,
     * title, labels, chat and enterprise, then the results.
     */
    public void writeState(PacketBuilder out, ServerState.Poll poll, Token viewer) {
        out.appendId(poll.syncId);
        out.appendId(poll.pollId);
        out.appendString(null);
        out.appendLong(poll.creationTime);
        out.appendString(poll.title);
        out.appendString(poll.labels);
        out.appendString(poll.multicastId == null ? null : poll.multicastId.toString());
        out.appendString(poll.enterpriseId == null ? null : poll.enterpriseId.toString());
        writeStats(out, poll, viewer);
    }

    /**
     * The results in the layout PollStats.create reads for the poll's kind: the three counters,
     * then per option (choice kinds) whether the viewer picked it, its votes and its last vote time;
     * per option (mix) the viewer's value and the last voter's; the viewer's number or text and the
     * count of answers (input kinds); nothing more for a discussion.
     */
    public void writeStats(PacketBuilder out, ServerState.Poll poll, Token viewer) {
        out.appendLong(poll.subPollTouchCount);
        out.appendLong(poll.voteTouchCount);
        out.appendLong(poll.comments.lastOffset);
        ServerState.Vote mine = poll.votes.get(viewer);
        byte kind = poll.kind;
        if (kind == INPUT_NUMBER || kind == INPUT_TEXT) {
            boolean answered = mine != null && (kind == INPUT_NUMBER ? mine.number != null : mine.text != null);
            out.appendByte((byte) (answered ? 1 : 0));
            if (answered) {
                if (kind == INPUT_NUMBER) {
                    out.appendLong(mine.number);
                } else {
                    out.appendString(mine.text);
                }
            }
            long count = poll.votes.size();
            out.appendByte((byte) (count == 0 ? 0 : 1));
            if (count != 0) {
                out.appendLong(count);
            }
            return;
        }
        if (!ProtocolConstants.isKnownChatType(kind)) {
            return;
        }
        int options = optionCount(poll);
        for (ServerState.Vote vote : poll.votes.values()) {
            for (int option : vote.options) {
                options = Math.max(options, option + 1);
            }
        }
        out.appendInt(options);
        for (int i = 0; i < options; i++) {
            int count = 0;
            long time = 0;
            Token lastVoter = null;
            ServerState.Vote last = null;
            for (Map.Entry<Token, ServerState.Vote> entry : poll.votes.entrySet()) {
                ServerState.Vote vote = entry.getValue();
                if (vote.options.contains(i)) {
                    count++;
                    if (vote.time >= time) {
                        time = vote.time;
                        lastVoter = entry.getKey();
                        last = vote;
                    }
                }
            }
            if (kind == MIX) {
                out.appendString(mine == null ? null : mine.values.get(i));
                out.appendInt(count);
                out.appendLong(time);
                out.appendString(last == null ? null : last.values.get(i));
                out.appendString(lastVoter == null ? null : lastVoter.toString());
                out.appendString(last == null || last.location == null ? null : firstLine(last.location));
            } else {
                out.appendByte((byte) (mine != null && mine.options.contains(i) ? 1 : 0));
                out.appendInt(count);
                out.appendLong(time);
            }
        }
    }

    /**
     * The options the poll's template offers, each with its results: its sections (mix) or its
     * options (choice kinds).
     */
    static int optionCount(ServerState.Poll poll) {
        if (poll.json == null) {
            return 0;
        }
        JsonElement list = JsonParser.parseString(poll.json).getAsJsonObject().get(poll.kind == MIX ? "sections" : "options");
        return list != null && list.isJsonArray() ? list.getAsJsonArray().size() : 0;
    }

    /**
     * Polls as the item lists read them (catalog categories, mixed polls, inbox search): the count
     * of polls, a second count the readers skip, the templates (id, JSON, images) and then each poll
     * under its template's id.
     */
    public PacketBuilder postList(List<ServerState.Poll> polls, Token viewer) {
        Map<Token, ServerState.Poll> templates = new LinkedHashMap<>();
        for (ServerState.Poll poll : polls) {
            Token key = templateKey(poll);
            if (!templates.containsKey(key)) {
                templates.put(key, poll);
            }
        }
        PacketBuilder out = new PacketBuilder();
        out.appendInt(polls.size());
        out.appendInt(0);
        out.appendInt(templates.size());
        for (Map.Entry<Token, ServerState.Poll> entry : templates.entrySet()) {
            ServerState.Poll poll = entry.getValue();
            ServerState.Template template = poll.evraLioId == null ? null : state.templates.get(poll.evraLioId);
            out.appendId(entry.getKey());
            out.appendString(poll.json != null ? poll.json : template == null ? null : template.json);
            out.appendBytes(poll.frames);
            out.appendBytes(poll.thumbs);
        }
        for (ServerState.Poll poll : polls) {
            out.appendId(templateKey(poll));
            PacketBuilder data = new PacketBuilder();
            writeState(data, poll, viewer);
            out.appendMessage(data);
        }
        return out;
    }

    public static Token templateKey(ServerState.Poll poll) {
        return poll.evraLioId != null ? poll.evraLioId : poll.syncId;
    }

    //endregion

    public static boolean contains(int[] values, int value) {
        for (int item : values) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether two votes (null: no vote) give the same answer: the same options with the same
     * values, number and text.
     */
    static boolean sameAnswer(ServerState.Vote a, ServerState.Vote b) {
        return a != null && b != null && a.options.equals(b.options) && a.values.equals(b.values)
                && Objects.equals(a.number, b.number) && Objects.equals(a.text, b.text);
    }

    /**
     * Choice votes carry one location line per picked option; the first one stands for the vote.
     */
    public static String firstLine(String locations) {
        if (locations.startsWith("\"")) {
            Iterator<String> lines = ListSerializer.parseIterator(locations);
            return lines.hasNext() ? lines.next() : null;
        }
        return locations;
    }
}
