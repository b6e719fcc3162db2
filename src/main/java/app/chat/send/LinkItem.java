/*
 * Sends a link with its title, description and URL under type byte 39. sendAll enqueues a single
 * StickerSendTask carrying them and the payload for all recipients, and always returns true.
 */
package app.chat.send;

import app.media.ComparablePlayable;
import app.sync2.SyncService;
import app.task.send.StickerSendTask;
import app.token.Token;

public class LinkItem extends MessageSender {
    public final String description;
    public final String url;
    public final String title;

    public LinkItem(String title, String description, String url, ComparablePlayable heapObject) {
        super((byte) 39);

        this.message = heapObject;
        this.title = title;
        this.description = description;
        this.url = url;
    }

    @Override
    public boolean sendAll(Token[] allRecips) {
        SyncService.INSTANCE.downloadQueue.enqueue(new StickerSendTask(allRecips, title, description, url, getPayload()));
        return true;
    }
}
