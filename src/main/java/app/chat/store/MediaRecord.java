/*
 * Holds a media item tied to a peer token and a contact, with a time, a type byte, text, a name
 * and optional JPEG data, and converts it to and from bytes. The byte constructor reads fields in
 * the order toBytes writes them, starting with an int version written as 1. The summary is never
 * serialized; both constructors rebuild it from the text.
 */
package app.chat.store;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.sync.model.FormattedText;
import app.media.MediaTag;
import app.ui.util.ActivityLauncher;
import contact.ContactId;
import app.token.Token;
import app.binary.ByteReader;
import app.binary.PacketBuilder;

public class MediaRecord implements MediaTag{
  public Token peer;
  public ContactId payload;
  public long time;
  public byte type;
  public String text;
  public FormattedText summary;
  public String name;
  public byte[] data;

  public MediaRecord(Token user, ContactId tag, long at, byte mime, String path, String n, Bitmap v) {
    peer = user;
    payload = tag;
    time = at;
    type = mime;
    text = path;
    summary = new FormattedText(path);
    name = n;
    // A null bitmap leaves data null; otherwise the bitmap is stored as JPEG at quality 100.
    if (v != null) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      v.compress(Bitmap.CompressFormat.JPEG, 100, output);
      data = output.toByteArray();
    }
  }

  public byte[] toBytes() {
    return new PacketBuilder()
            .appendInt(1)
            .appendId(peer)
            .appendContact(payload)
      .appendLong(time)
      .appendByte(type)
      .appendString(text)
      .appendString(name)
      .appendBytes(data)
      .toBytes();
  }

  public MediaRecord(byte[] bytes) {
    ByteReader reader = ActivityLauncher.readBuffer(bytes);
    // The leading int version is read and ignored.
    reader.readInt();
    peer = Token.parseToken(reader);
    payload = reader.readMessage();
    time = reader.readLong();
    type = reader.readByte();
    text = reader.readString();
    name = reader.readString();
    data = reader.readBytes();
    // The summary is derived from text after reading, because it is not part of the bytes.
    summary = new FormattedText(text);
  }
}
