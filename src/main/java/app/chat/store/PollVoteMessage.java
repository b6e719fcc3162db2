/*
 * Keeps the vote payload as raw bytes, which getBytes returns unchanged, and shows the localized
 * "you voted" string as both label and name.
 */
package app.chat.store;

import com.lorvalix.R;

import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncService;

public class PollVoteMessage implements MediaSource {
	public final FormattedText label;
	public final byte[] vote;

	public PollVoteMessage(final byte[] payload) {
		// The array is stored, not copied, so later changes to the caller's array appear in
		// getBytes.
		this.vote = payload;
		this.label = new FormattedText(this.getUrl());
	}

	@Override
	public FormattedText getMeta() {
		return this.label;
	}

	@Override
	public byte getType() {
		return 56;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public String getUrl() {
		return SyncService.INSTANCE.context.getString(R.string.str_you_voted);
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {
		return this.vote;
	}

	@Override
	public String getName() {
		return SyncService.INSTANCE.context.getString(R.string.str_you_voted);
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
