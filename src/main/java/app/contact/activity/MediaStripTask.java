/*
 * Intent task that fetches a contact's messages from the service's message store and puts them
 * into a new result intent under the MediaStrip key.
 */
package app.contact.activity;

import android.content.Intent;

import app.media.SerializableItem;
import app.sync2.SyncService;
import app.task.intent.IntentTask;
import app.token.Token;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the media of one chat for the info screen's strip; the list comes back to the screen in
 * the result intent under "MediaStrip".
 */
public final class MediaStripTask extends IntentTask {
    public final Token contact;

    public MediaStripTask(Token contact) {
        this.contact = contact;
    }

    @Override
    public void run() {
        List<SerializableItem> items = SyncService.INSTANCE.messages.getMessagesForContact(contact);
        intent = new Intent();
        // Copied into an ArrayList because putExtra needs a Serializable, and the returned List
        // type need not be one.
        intent.putExtra("MediaStrip", (Serializable) new ArrayList<>(items));
    }
}
