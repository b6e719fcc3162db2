/*
 * A synchronized map from creator token to poll state that keeps insertion order and is capped at
 * n entries by dropping the eldest after an insert goes over the cap.
 */
package app.poll.db;

import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import app.util.TextBuilder;
import app.util.TextUtils2;
import app.util.Utils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntryCache {
    public Map<Token,PollStateView> entries;

    public EntryCache(final int n) {
        this.entries = new LinkedHashMap<Token,PollStateView>() {
            @Override
            public boolean removeEldestEntry(Map.Entry<Token,PollStateView> eldest) {
                // With n = 5000, the 5001st distinct key evicts the first one inserted. Replacing
                // an existing key neither grows the map nor reorders it.
                return entries.size() > n;
            }
        };
    }

    public synchronized PollStateView get(Token token) {
        return this.entries.get(token);
    }

    public synchronized void remove(Token token) {
        this.entries.remove(token);
    }

    public synchronized void put(PollStateView pollState) {
        if(pollState != null) {
            // Null is ignored, and entries are keyed by creator id. The assertion admits only
            // states that carry a positive rowId.
            Utils.assertTrue(((PollState) pollState).rowId > 0);
            this.entries.put(((PollState) pollState).getCreatorId(), pollState);
        }
    }

    public synchronized Collection<PollStateView> values() {
        // Returns the map's live view, not a copy.
        return this.entries.values();
    }

    public synchronized void clear() {
        this.entries.clear();
    }

    public synchronized void dumpTo(TextBuilder tb, String prefix, List<String> descList) {
        TextUtils2.writeMapTable(this.entries, tb, prefix, descList);
    }
}
