/*
 * Reads a delivery receipt from a binary input that must be a ByteReader, or the cast throws
 * ClassCastException. Fields are read in a fixed order: single id, device id, message id, state
 * byte, then an optional contact token.
 */
package com.weltatix.dto.msg;

import contact.ContactId;
import contact.DataInput;
import app.serialization.JsonEntity;
import app.binary.ByteReader;
import app.token.Token;

public class DtoReceiptSend extends JsonEntity
{
    public Token toSingleId;
    public ContactId toDeviceId;
    public long toMessageId;
    public byte state;
    public Token otherContactId;

    public static DtoReceiptSend create(DataInput inputData)
    {
        DtoReceiptSend res = new DtoReceiptSend();
        ByteReader buff = (ByteReader) inputData;
        res.toSingleId = buff.readId();
        res.toDeviceId = buff.readMessage();
        res.toMessageId = buff.readLong();
        res.state = buff.readByte();
        res.otherContactId = null;
        // The trailing contact token is optional; when no bytes remain, otherContactId stays null.
        if(buff.hasRemaining())
            res.otherContactId = Token.parseToken(buff);
        return res;
    }
}
