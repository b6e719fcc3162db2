/*
 * Updates the roster group-chat filter for a source and destination Token pair, stamping each call
 * with the current time in milliseconds.
 */
package app.sync2;

import app.token.Token;

public final class RecordTask implements Runnable {
    public final boolean insert;
    public final Token dest;
    public final Token source;

    public RecordTask(boolean insertOrDelete, Token sourceRecord, Token destRecord) {
        this.insert = insertOrDelete;
        this.source = sourceRecord;
        this.dest = destRecord;
    }

    @Override
    public void run() {
        // When insert is false the pair is passed to setFilter; when it is true the pair is passed
        // to removeFromFilter.
        if (!this.insert) {
            SyncService.INSTANCE.rosterGroupChatFilter.setFilter(this.source, this.dest, System.currentTimeMillis());
        } else {
            SyncService.INSTANCE.rosterGroupChatFilter.removeFromFilter(this.source, this.dest, System.currentTimeMillis());
        }
    }
}
