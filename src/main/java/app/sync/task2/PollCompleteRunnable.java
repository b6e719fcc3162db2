/*
 * Applies a confirmation for a sent poll: reads the sender id, poll item and offset from the
 * input, records the vote, and updates the poll state in memory or fetches it. It then subscribes
 * to the sender's chat, marks status groups 1 and 2 with state 4, and dequeues the task in the
 * finally block.
 */
package app.sync.task2;

import app.binary.ByteReader;
import app.poll.db.DbPollCentral;
import app.poll.vote.PollState;
import app.sync.chat.SyncChatHandler;
import app.sync2.SyncService;
import app.token.Token;
import contact.DataInput;

public class PollCompleteRunnable implements Runnable {

    public final DataInput source;
    public final PollUploadTask task;

    public PollCompleteRunnable(PollUploadTask task, DataInput source) {
        this.task = task;
        this.source = source;
    }

    @Override
    public void run() {
        try {
            DbPollCentral pollCentral = SyncService.INSTANCE.dbPollCentral;
            // The input must be a ByteReader holding an id and two longs in this order; reading
            // out of order would misread every field.
            Token from = ((ByteReader)source).readId();
            long pollItem = ((ByteReader)source).readLong();
            long offset = ((ByteReader)source).readLong();
            pollCentral.store.recordVote(from, pollItem, offset);
            PollState poll = (PollState) pollCentral.lookup(from);
            // A state already in memory is updated in place; otherwise it is fetched from the
            // store.
            if (poll != null) poll.update(from, pollItem);
            else pollCentral.fetch(from);
            SyncChatHandler.subscribe(from);
            task.statusReporter.updateAll((byte) 1, (byte) 4);
            task.statusReporter.updateAll((byte) 2, (byte) 4);
        } finally {
            task.removeFromQueue();
        }
    }

}
