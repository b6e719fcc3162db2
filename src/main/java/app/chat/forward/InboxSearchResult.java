/*
 * Decodes an inbox search reply into poll views and hands them, with an action code, to a host
 * screen implementing InboxSearchListener. The reply is one nested buffer holding a poll count, an
 * action, a handshake count, the handshakes keyed by token, and then the poll entries. Each poll
 * is built from its handshake's key and cipher.
 */
package app.chat.forward;

import android.content.Intent;

import app.binary.ByteReader;
import app.message.HandshakeState;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.token.Token;
import contact.DataInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InboxSearchResult extends ApiRequest {

    public InboxSearchResult() {
        super("v1/inboxSearchResult");
    }

    @Override
    public void handle(Intent i, DataInput in) {
        if ((this.callback instanceof InboxSearchListener) && in != null) {
            ByteReader r = (ByteReader) ((ByteReader) in).readBuffer();
            int pollCount = r.readInt();
            int action = r.readInt();
            int handshakeCount = r.readInt();
            Map<Token, HandshakeState> handshakes = new HashMap();

            // Both loops stop early when the buffer runs out, so a short reply yields fewer
            // entries instead of failing at the loop head.
            for (int j = 0; j < handshakeCount && r.hasRemaining(); j++) {
                handshakes.put(Token.parseToken(r), new HandshakeState(r));
            }

            // Each poll entry refers to one of the handshakes read above
            List<PollStateView> items = new ArrayList();
            for (int j = 0; j < pollCount && r.hasRemaining(); j++) {
                HandshakeState handshake = handshakes.get(Token.parseToken(r));
                DataInput pollData = r.readBuffer();
                // The poll buffer is read before this check, so the reader stays on the next
                // entry. Example: pollCount 3 with one unknown token gives two items.
                if (handshake == null) {
                    continue;
                }
                items.add(PollState.create(handshake.key, handshake.cipher, pollData));
            }

            ((InboxSearchListener) this.callback).deliver(action, items);
        }
    }

    public interface InboxSearchListener {
        void deliver(int i, List<PollStateView> outItems);
    }
}
