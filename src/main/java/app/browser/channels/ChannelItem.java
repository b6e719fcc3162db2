/*
 * Models one channel card or row. It is built in one of three ways: from a contact record the user
 * already has, from a server packet with a follower count appended, or as a plain action entry
 * with only a name. isAccessible checks the chat id against the contact set of SyncService to
 * decide between opening and following.
 */
package app.browser.channels;

import app.binary.ByteReader;
import app.sync.model.SyncItem;
import app.notify.contact.ContactCentral;
import app.notify.contact.ContactEntry;
import app.sync2.SyncService;
import app.token.Token;

import contact.DataInput;

/**
 * One channel as the channel lists show it: its contact record, name, photo, description and
 * follower count. An entry without a chat id stands for a "create channel" or "create group"
 * action.
 */
public class ChannelItem {
    public final SyncItem channel;
    public final long rowId;
    /** 0 shows the entry as a card, 1 as a list row. */
    public final int itemType;
    public final Token chatId;
    public final String name;
    /** The photo id. */
    public final String topic;
    /** The description (the channel's status line). */
    public final String avatarUrl;
    public long followers;

    /**
     * A channel the user already has.
     */
    public ChannelItem(SyncItem channel, long rowId, int itemType) {
        this.channel = channel;
        this.rowId = rowId;
        this.itemType = itemType;
        // The SyncItem must be a ContactEntry; any other kind makes this cast throw
        // ClassCastException.
        ContactEntry entry = (ContactEntry) channel;
        this.chatId = entry.contactId;
        this.name = entry.name;
        this.topic = entry.label;
        this.avatarUrl = entry.handle;
    }

    /**
     * A channel as the server sends it: the contact record, then the follower count.
     */
    public ChannelItem(DataInput data, int itemType) {
        // The contact record is read first from the same stream, so afterwards the reader sits
        // just past it.
        this(ContactCentral.createEntry(data), 0L, itemType);
        ByteReader reader = (ByteReader) data;
        // The follower count is optional: when the packet ends after the record, it stays 0.
        this.followers = reader.hasRemaining() ? reader.readLong() : 0L;
    }

    /**
     * An action entry shown among the channels, such as "create channel".
     */
    public ChannelItem(String name, int itemType) {
        this.channel = null;
        this.rowId = 0L;
        this.itemType = itemType;
        this.chatId = null;
        this.name = name;
        this.topic = null;
        this.avatarUrl = null;
    }

    /**
     * True when the user already has the channel, so it opens instead of being followed.
     */
    public boolean isAccessible() {
        // Action entries have no chat id and so always answer false.
        return chatId != null && SyncService.INSTANCE.contacts.contains(chatId);
    }
}
