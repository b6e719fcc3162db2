package app.sync2;

import app.token.Token;
import app.media.ComparablePlayable;
import app.sync.request.MessageRemoveRequest;
import app.util.ArrayUtils;

public final class DeleteEverywhereTask implements Runnable {

    // Sends a removal request for those of the given messages that are still stored

    public final long[] messageIds;
    public final Token chat;
    public final long channelId;

    public DeleteEverywhereTask(long[] msgs, Token key, long rowId) {
        messageIds = msgs;
        chat = key;
        channelId = rowId;
    }

    /**
     * Ids not found in the store are skipped; no request is sent when none remain.
     */
    public void run() {
        SyncService app = SyncService.INSTANCE;
        ComparablePlayable[] items = new ComparablePlayable[0];
        for (long rowId : messageIds) {
            ComparablePlayable item = app.messages.getOrLoadMessage(chat, rowId);
            if (item != null)
                items = ArrayUtils.appendObject(items, item);
        }
        if (items.length > 0) {
            new MessageRemoveRequest(channelId, chat, items).send();
        }
    }

}
