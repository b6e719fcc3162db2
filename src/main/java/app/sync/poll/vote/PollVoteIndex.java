/*
 * Reads every contact from the answer stream in one pass and splits them into those with a
 * positive match count and those with none. It then sorts the matched ones by count and groups
 * them into buckets keyed by percent. Buckets and entries keep a back reference to this index. The
 * buckets array always has at least one element, since the no-match bucket is appended even when
 * it is empty.
 */
package app.sync.poll.vote;

import app.binary.ByteReader;
import app.token.Token;

import com.weltatix.model.poll.SyncLocationInfo;

import contact.DataInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer of "v1/pollGetVotesMatcherAll" (a DtoPollVotesMatcherAllResult) sorted into
 * buckets by the share of the given polls each contact answered as the user did: one bucket per
 * share, highest first, and a last bucket for the contacts that matched none.
 */
public class PollVoteIndex {
    /** The polls matched against. */
    public final Token[] keys;
    public final PollVoteBucket[] buckets;
    /** Contacts that matched at least one answer. */
    public final int count;

    public PollVoteIndex(DataInput input, Token[] keys) {
        this.keys = keys == null ? new Token[0] : keys;
        // The cast means only a ByteReader is accepted; each contact's fields are read in a fixed
        // order that must stay in step with the answer's layout.
        ByteReader reader = (ByteReader) input;
        Map<Integer, PollVoteBucket> byPercent = new LinkedHashMap<>();
        PollVoteBucket others = new PollVoteBucket(this, 0);
        List<PollVoteEntry> matched = new ArrayList<>();
        int contacts = reader.readInt();
        for (int i = 0; i < contacts; i++) {
            Token contactId = reader.readId();
            String name = reader.readString();
            reader.readString(); // photo id
            String status = reader.readString();
            reader.readLong(); // vote time
            int matchCount = reader.readInt();
            // The location is not kept; the flag only says whether one follows for this contact.
            if (reader.readBoolean()) {
                new SyncLocationInfo(reader);
            }
            PollVoteEntry entry = new PollVoteEntry(contactId, name, status, matchCount, this);
            if (matchCount > 0) {
                matched.add(entry);
            } else {
                others.entries.add(entry);
            }
        }
        // Highest share first; contacts keep the server's order within a bucket.
        Collections.sort(matched, new Comparator<PollVoteEntry>() {
            @Override
            public int compare(PollVoteEntry a, PollVoteEntry b) {
                return b.count - a.count;
            }
        });
        for (PollVoteEntry entry : matched) {
            // Integer percent of the polls matched, capped at 100; e.g. 2 of 3 polls gives 200 / 3
            // = 66. With no poll keys every match counts as 100, so no division by zero occurs.
            int percent = this.keys.length == 0 ? 100 : Math.min(100, entry.count * 100 / this.keys.length);
            PollVoteBucket bucket = byPercent.get(percent);
            // LinkedHashMap keeps first-insertion order, and because matched is sorted by count
            // the buckets come out highest percent first; counts at or above the number of keys
            // all merge into the 100 bucket.
            if (bucket == null) {
                bucket = new PollVoteBucket(this, percent);
                byPercent.put(percent, bucket);
            }
            bucket.entries.add(entry);
        }
        List<PollVoteBucket> all = new ArrayList<>(byPercent.values());
        all.add(others);
        this.buckets = all.toArray(new PollVoteBucket[0]);
        this.count = matched.size();
    }

    public int bucketCount() {
        return buckets.length;
    }
}
