/*
 * Facet entry that extends ContactEntry with an owner, an admin, an update time, a second name, a
 * path and an optional address pin. Both constructors read those fields, in that order, right
 * after the ContactEntry fields, and getDescriptor writes them back in the same order. The rowId
 * constructor is used when loading from the database. The kind checks read key 3 of the details
 * map.
 */
package app.facet.db;

import app.binary.ByteReader;
import app.binary.PacketBuilder;
import app.notify.contact.ContactEntry;
import app.sync.model.ChatItem;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.Utils;
import contact.DataInput;
import contact.ProtocolMarker;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FacetRecord extends ContactEntry implements ChatItem {

    public Token ownerId, adminId;
    public String path, name2, addressPin;
    public long updateTime;

    public FacetRecord(Token token, DataInput dataInput) {
        super(token, dataInput);
        ByteReader inputStream = (ByteReader) dataInput;
        ownerId = inputStream.readId();
        updateTime = inputStream.readLong();
        adminId = Token.parseToken(inputStream);
        name2 = inputStream.readString();
        path = inputStream.readString();
        // Streams that end before the address pin leave it null, so packets without the trailing
        // field still parse.
        if (inputStream.hasRemaining()) {
            addressPin = inputStream.readString();
        } else {
            addressPin = null;
        }
    }

    @Override
    public List<Object> items() {
        List<Object> obj = new LinkedList<>();
        obj.add(rowId);
        obj.add(Utils.formatDate(new Date(createdAt)));
        obj.add(name);
        obj.add(label);
        obj.add(handle);
        obj.add(ownerId);
        obj.add(updateTime);
        obj.add(adminId);
        obj.add(name2);
        obj.add(details);
        obj.add(addressPin);
        return obj;
    }

    @Override
    public ProtocolMarker getDescriptor() {
        // Writes the id, the ContactEntry fields, then this class's fields, the same layout the
        // constructors consume.
        PacketBuilder builder = new PacketBuilder();
        builder.appendId(contactId);
        writeTo(builder);
        builder.appendId(ownerId);
        builder.appendLong(updateTime);
        builder.appendId(adminId);
        builder.appendString(name2);
        builder.appendString(path);
        builder.appendString(addressPin);
        return builder;
    }

    public boolean isOwnedByMe() {
        // True when the admin equals the current single user id, compared null-safely.
        return Token.equalsNullSafe(ActivityLauncher.getSingleUserId(), adminId);
    }

    public boolean isKindOne() {
        // Both kind checks compare the value under details key 3 with a literal, null-safely; a
        // missing key makes both false.
        String kind = details.getValueFor((byte) 3);
        return Utils.equalsSafe(kind, "1");
    }

    public boolean isKindTwo() {
        String kind = details.getValueFor((byte) 3);
        return Utils.equalsSafe(kind, "2");
    }

    @Override
    public String encode() {
        return null;
    }

    @Override
    public String describe() {
        return null;
    }

    /**
     * Same parsing as the other constructor, with the database row id set first.
     */
    public FacetRecord(long rowId, Token token, DataInput dataInput) {
        super(token, dataInput);
        setRowId(rowId);
        ByteReader inputStream = (ByteReader) dataInput;
        ownerId = inputStream.readId();
        updateTime = inputStream.readLong();
        adminId = Token.parseToken(inputStream);
        name2 = inputStream.readString();
        path = inputStream.readString();
        if (inputStream.hasRemaining()) {
            addressPin = inputStream.readString();
        } else {
            addressPin = null;
        }
    }

}
