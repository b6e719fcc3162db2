/*
 * Wraps a message of an unrecognised kind. The flag byte and raw bytes are packed into payload, so
 * getBytes returns them unchanged for re-saving. Display text and name both use the localised
 * unknown string. It reports flags 0, type 31 and no keyed payload, and copyTo loads nothing.
 */
package app.chat.store;

import com.lorvalix.R;

import app.sync.model.FormattedText;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync2.SyncService;
import app.image.loader.ImageLoader;
import app.binary.PacketBuilder;

public class UnknownMessage implements MediaSource {
  public byte[] payload;
  public final FormattedText summary;

  public UnknownMessage(byte flags, byte[] bytes) {
    // The flag byte is stored ahead of the bytes, so payload is one byte longer than bytes plus
    // any length header appendBytes adds.
    payload = new PacketBuilder()
            .appendByte(flags)
            .appendBytes(bytes)
            .toBytes();
    // getUrl reads app resources, so SyncService resources must be available when this is
    // constructed.
    summary = new FormattedText(getUrl());
  }

  @Override
  public byte getFlags() {
    return 0;
  }

  @Override
  public byte[] getBytes() {
    return payload;
  }

  @Override
  public String getUrl() {
    return SyncService.getResources().getString(R.string.str_unknown);
  }

  @Override
  public FormattedText getMeta() {
    return summary;
  }

  @Override
  public String getName() {
    return SyncService.getResources().getString(R.string.str_unknown);
  }

  @Override
  public KeyedPayload getPayload() {
    return null;
  }

  @Override
  public byte getType() {
    return 31;
  }

  @Override
  public int copyTo(ImageLoader image, boolean b) {
    return 0;
  }
}
