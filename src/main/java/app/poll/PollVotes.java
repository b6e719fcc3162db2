/*
 * Parses a poll's vote stream into an insertion-ordered map from voter token to PollOption. It
 * labels each voter through SyncCentral and builds a "selected/total" summary string.
 */
package app.poll;

import app.sync2.SyncCentral;
import app.token.Token;
import contact.DataInput;

import java.util.LinkedHashMap;
import java.util.Map;

public class PollVotes {
        public final Map<Token, PollOption> votes;
        public final Token pollId;
        public final String summary;

        public PollVotes(DataInput input, Token pollId) {
            this.pollId = pollId;
            this.votes = new LinkedHashMap<Token, PollOption>();
            int selectedCount = 0;
            // Reads token-then-boolean records until the input runs out. A voter token that
            // repeats overwrites its earlier option but keeps its first position in the map.
            while (input.hasRemaining()) {
                Token voter = Token.parseToken(input);
                String voterName = SyncCentral.getDisplayLabel(voter);
                boolean selected = input.readBoolean();
                if (selected) {
                    selectedCount += 1;
                }
                this.votes.put(voter, new PollOption(voterName, selected, voter));
            }
            // The total is the map size, so three voters with two selected give "2/3".
            this.summary = selectedCount + "/" + votes.size();
        }
    }
