/*
 * Presents a video message backed by an ImageMessage parsed from the same bytes. Serialisation and
 * the keyed payload delegate to that object, the name is its key, and the display text is the
 * localised video string. Flags and type both report 35.
 */
package app.chat.store;

import com.lorvalix.R;

import app.sync.model.FormattedText;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync2.SyncService;
import app.image.loader.ImageLoader;

public class VideoMessage implements MediaSource {
  public ImageMessage video;
  public final FormattedText summary;

  public VideoMessage(byte[] bytes) {
    video = new ImageMessage(bytes);
    summary = new FormattedText(getUrl());
  }

  @Override
  public byte getFlags() {
    return 35;
  }

  @Override
  public byte[] getBytes() {
    return video.getBytes();
  }

  @Override
  public KeyedPayload getPayload() {
    return video;
  }

  @Override
  public byte getType() {
    return 35;
  }

  @Override
  public String getUrl() {
    return SyncService.getResources().getString(R.string.str_video);
  }

  @Override
  public FormattedText getMeta() {
    return summary;
  }

  @Override
  public String getName() {
    return video.key;
  }

  @Override
  public int copyTo(ImageLoader image, boolean v) {
    byte flags = 35;
    String key = video.key;
    // Resolves the attachment file from flag 35, the caller's boolean and the key, then passes
    // getHeight before getWidth to loadIntoSize. It always returns 1.
    image.loadIntoSize(SyncService.INSTANCE.attachmentCache.resolveTypedFile(flags, v, key), video.getHeight(), video.getWidth());
    return 1;
  }
}
