/*
 * Represents one chat message: chat and sender tokens, a database row id, a content code in group,
 * two byte codes in type and state, and a MediaSource payload whose class createPayload picks from
 * the content code. create stamps a new message with ActivityLauncher's single user id, its device
 * id and the current time. buildView turns a message into a MediaRecord, and toRow renders it for
 * headerColumns. updateFlag, markDelivered, markFailed and reset change the codes under the
 * message's lock, so they never interleave with each other.
 */
package app.chat.store;

import android.graphics.Bitmap;

import app.media.ComparablePlayable;
import app.media.ImageItem;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.media.MediaTag;
import app.sync.model.SyncConstants;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.DateUtils2;
import app.util.SortedStringSet;
import app.util.Utils;
import contact.ContactId;
import contact.ProtocolConstants;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ChatMessage implements ComparablePlayable {
    public Token jid;
    public Token senderJid;
    public long rowId;
    public long size;
    public byte type;
    public byte flags;
    public long timestamp;
    public byte state;
    public byte group;
    public String contentKey;
    public ContactId content;
    public MediaSource payload;
    public Token quoteJid;
    public final Token targetJid;
    public MediaTag thumbnail;
    public SortedStringSet extra;
    public boolean starred;
    public final Token forwardJid;
    /**
     * Set when a deleted message was the last one holding its attachment, so the file may go too.
     */
    public boolean attachReleased;

    public ChatMessage(byte group, Token targetJid, Token forwardJid) {
        this.group = group;
        this.targetJid = targetJid;
        this.forwardJid = forwardJid;
    }

    /**
     * Writes flag into type when updateType is true and into state otherwise. It returns true only
     * if the stored value changed, so a false result means nothing needs saving or refreshing.
     */
    public synchronized boolean updateFlag(boolean updateType, byte flag) {
    	if (updateType) {
            if (flag != this.type) {
                this.type = flag;
                return true;
            }
            return false;
	    }

    	if (flag != this.state) {
    		this.state = flag;
    		return true;
        }

		return false;
	}

    public MediaTag buildView() {
    	KeyedPayload payload = this.payload.getPayload();
        Token preview;
        // For file types the preview token is the sender in group or channel chats and the chat
        // itself otherwise; for every other type it is ActivityLauncher's single user id.
        if (isMediaType()) {
            if (ProtocolConstants.isGroupToken(jid) || ProtocolConstants.isChannelToken(jid)) {
                preview = senderJid;
            }
            else {
                preview = jid;
            }
        }
        else {
            preview = ActivityLauncher.getSingleUserId();
        }
        // A bitmap is attached only when the payload's keyed part is an ImageItem; a null keyed
        // part fails the instanceof test and gives a record without one.
        if (payload instanceof ImageItem) {
            Bitmap bitmap = ((ImageItem) payload).getBitmap();
            return new MediaRecord(preview, content, size, group, this.payload.getUrl(), contentKey, bitmap);
        }
        return new MediaRecord(preview, content, size, group, this.payload.getUrl(), contentKey, null);
    }

    public String formatTime() {
        return DateUtils2.formatDayLabel(timestamp);
    }

    /**
     * Orders by rowId alone; the other item must be a ChatMessage or the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(ComparablePlayable o) {
        return Utils.compareLong(rowId, ((ChatMessage) o).rowId);
    }

    public boolean isMediaType() {
        return SyncConstants.isFileType(type);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isDownloaded() {
        return true;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    /**
     * Moves type 12 or 13 to 14 and leaves any other value unchanged, including 15 from
     * markFailed.
     */
    public synchronized void markDelivered() {
    	if (this.type == 12 || this.type == 13) {
    		this.updateFlag(true, (byte) 14);
    	}
	}

	public synchronized void markFailed() {
		updateFlag(true, (byte) 15);
	}

    @Override
    public long getItemId() {
        return rowId;
    }

    /**
     * Turns the message into a deleted one in place: the payload becomes a DeletedMessage and
     * group becomes 45, the code createPayload maps to that class. Example: type 11 or 13 becomes
     * 14, while 14 and 15 stay as they are.
     */
    public synchronized void reset() {
        this.payload = new DeletedMessage();
        this.group = 45;
        this.state = 0;
        if ((this.type >= 10 && this.type < 14)) {
            this.type = 14;
        }
    }

    public static List<String> headerColumns(Object name) {
        List<String> cs = new LinkedList<>();
        cs.add(name.toString());
        cs.add("RowId");
        cs.add("OtherSyncId");
        cs.add("FromDeviceId");
        cs.add("FromMessageId");
        cs.add("Type");
        cs.add("Meta");
        cs.add("Date");
        cs.add("State");
        cs.add("AttachState");
        cs.add("AttachKey");
        cs.add("Payload");
        cs.add("QuoteMessage");
        cs.add("EnterpriseId");
        cs.add("ToSpecificId");
        cs.add("EvraLioId");
        cs.add("ForwardSet");

        return cs;
    }

    /**
     * Produces 17 values, matched by position to the 17 names from headerColumns; a thumbnail that
     * is not a MediaRecord throws ClassCastException here.
     */
    public List<Object> toRow(Object name) {
        List<Object> row = new LinkedList<>();
        row.add(name.toString());
        row.add(rowId);
        row.add(senderJid);
        row.add(content);
        row.add(size);
        row.add(ProtocolConstants.messageTypeName(group));
        row.add(ProtocolConstants.defaultName(flags));
        row.add(DateUtils2.MONTH_DAY_TIME_FORMAT.format(new Date(timestamp)));
        row.add(ProtocolConstants.attachStateName(type));
        row.add(ProtocolConstants.attachStateName(state));
        row.add(contentKey);
        row.add(ProtocolConstants.describePayload(group, payload.getBytes()));
        row.add(ProtocolConstants.describeBytes(thumbnail == null ? null : ((MediaRecord) thumbnail).toBytes()));
        row.add(targetJid);
        row.add(quoteJid);
        row.add(forwardJid);
        row.add(extra);

        return row;
    }

    public static ChatMessage create(Token jid, byte type, byte meta, byte[] payload, byte[] thumbnail, Token targetJid, Token quoteJid, Token forwardJid, SortedStringSet camera) {
        // The constructor's first parameter is group, so the raw content code lands in group,
        // while type gets the flag SyncConstants.getTypeFlag derives from it; the same raw code
        // then picks the payload class.
        ChatMessage m = new ChatMessage(type, targetJid, forwardJid);
        m.jid = jid;
        m.senderJid = ActivityLauncher.getSingleUserId();
        m.content = ActivityLauncher.getDeviceId();
        m.flags = meta;
        m.timestamp = System.currentTimeMillis();
        m.type = SyncConstants.getTypeFlag(type);
        MediaSource s = ChatMessage.createPayload(type, payload, jid, m.senderJid);
        KeyedPayload media = s.getPayload();
        if (media != null) {
            m.contentKey = media.getKey();
        }
        m.payload = s;
        m.thumbnail = thumbnail == null ? null : new MediaRecord(thumbnail);
        m.quoteJid = quoteJid;
        m.extra = camera;
        return m;
    }

    /**
     * Maps a content code to its payload class. Codes 51, 53, 54, 55 and 58 all build a
     * GroupActionMessage that keeps the code and both tokens, and any unlisted code becomes an
     * UnknownMessage that keeps code and bytes.
     */
    public static MediaSource createPayload(byte type, byte[] payload, Token jid, Token senderJid) {
        switch (type) {
            case 32:
                return new TextMessage(payload);

            case 56:
                return new PollVoteMessage(payload);

            case 36:
                return new ImageMessage2(payload);

            case 42:
                return new VoiceMessage(payload);

            case 51:
            case 53:
            case 54:
            case 55:
                return new GroupActionMessage(type, payload, jid, senderJid);

            case 38:
                return new ContactWithChannelMessage(payload);

            case 52:
                return new GroupChangeMessage(payload, senderJid);

            case 39:
                return new StickerMessage(payload);

            case 34:
                return new AudioMessage(payload);

            case 44:
                return new LinkPreviewMessage(payload);

            case 41:
                return new ContactMessage(payload);

            case 40:
                return new MediaAlbumMessage(payload);

            case 58:
                return new GroupActionMessage(type, payload, jid, senderJid);

            case 45:
                return new DeletedMessage();

            case 35:
                return new VideoMessage(payload);

            case 43:
                return new DocumentMessage(payload);

            case 37:
                return new LocationMessage(payload);

            default:
                return new UnknownMessage(type, payload);
        }
    }

    /**
     * Returns 18, 19 or 0. Code 39 always gives 18, and code 40 or any code outside 34, 35, 36,
     * 38, 42 and 43 gives 0. For those six codes, 18 needs AndroidUtils.canUseNetworkFor to pass
     * and onetime to be false. Example: code 36 with onetime true gives 19 whatever the network
     * check says.
     */
    public static final byte resolveSortKey(byte type, boolean onetime, boolean ephemeral) {
        if (type == 39) {
            return 18;
        } else if (type == 40) {
            return 0;
        } else if (type != 36 && type != 38 && type != 34 && type != 35 && type != 42 && type != 43) {
            return 0;

        } else if (AndroidUtils.canUseNetworkFor(type, ephemeral) && !onetime) {
        	return 18;

        } else {
            return 19;
        }
    }
}
