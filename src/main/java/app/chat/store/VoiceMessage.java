/*
 * Wraps a NamedKeyRecord decoded from the payload and exposes it as the payload, the bytes and,
 * through its key, the name. The label is the localized voice-message string. getType and getFlags
 * both return 42, and copyTo loads nothing.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class VoiceMessage implements MediaSource {
	public final FormattedText label;

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	public NamedKeyRecord voice;

	public VoiceMessage(final byte[] voice) {
		this.voice = new NamedKeyRecord(voice);
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public String getUrl() {
		return SyncService.getResources().getString(R.string.str_voice_message);
	}

	@Override
	public byte getType() {
		return 42;
	}

	@Override
	public byte getFlags() {
		return 42;
	}

	@Override
	public KeyedPayload getPayload() {
		return this.voice;
	}

	@Override
	public byte[] getBytes() {
		return this.voice.getBytes();
	}

	@Override
	public String getName() {
		return this.voice.key;
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
