/*
 * Wraps a TypedContactKey whose key is parsed as a token linking the message to a poll record and
 * a shared item. getFlags and copyTo both look this token up in the poll store: getFlags returns
 * the template's kind, and copyTo loads an image for each indexed content part among the
 * template's fields. The label is computed lazily from getUrl, which shows the token's display
 * label only when the shared item resolves.
 */
package app.chat.store;

import java.io.File;

import app.chat.poll.PollMessageView;
import app.form.content.ContentPart;
import app.form.logic.Field2;
import app.form.logic.Template;
import app.image.loader.ImageLoader;
import app.media.MediaSource;
import app.poll.vote.PollState;
import app.poll.vote.PollStateView;
import app.sync.model.FormattedText;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.media.KeyedPayload;
import app.util.TextUtils2;

public class MediaAlbumMessage implements MediaSource {
	public TypedContactKey media;

	public FormattedText label;

	@Override
	public FormattedText getMeta() {
		// The constructor sets no label, so the first call computes it. An empty result is
		// computed again on the next call, so the text appears once the shared item resolves.
		if (this.label != null && !this.label.text.isEmpty()) {
			return this.label;
		}

		final String url = this.getUrl();

		if (TextUtils2.isNullOrEmpty(url)) {
			this.label = new FormattedText("");
		}
		else {
			this.label = new FormattedText(url);
		}

		return this.label;
	}

	public MediaAlbumMessage(final byte[] document) {
		this.media = new TypedContactKey(document);
	}

	@Override
	public byte getType() {
		return 40;
	}

	@Override
	public byte getFlags() {
		// With no poll record, the flags are 0.
		final Token sid = Token.parseTokenOrNull(this.media.getKey());
		final PollStateView rp = SyncService.INSTANCE.dbPollCentral.lookup(sid);
		final PollState res = (PollState) rp;
		if (res != null) {
			return ((Template) res.getRecord()).getKind();
		}
		else {
			return 0;
		}
	}

	@Override
	public KeyedPayload getPayload() {
		return this.media;
	}

	@Override
	public byte[] getBytes() {
		return this.media.getBytes();
	}

	@Override
	public String getName() {
		return this.media.getKey();
	}

	@Override
	public String getUrl() {
		final Token sid = Token.parseTokenOrNull(this.media.getKey());
		// resolveShared only decides whether text is shown at all. The text itself comes from
		// SyncCentral's display label.
		final Object res = ActivityLauncher.resolveShared(sid, true);
		if (res != null) {
			return SyncCentral.getDisplayLabel(sid);
		}
		else {
			return "";
		}

	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean opt) {
		final Token tag = Token.parseTokenOrNull(this.media.getKey());

		final PollStateView rp = SyncService.INSTANCE.dbPollCentral.lookup(tag);
		final PollState state = (PollState) rp;
		// Starts at 1 and adds one per image loaded. A template with two indexed parts returns 3,
		// and a missing poll record returns 1.
		int count = 1;
		if (state != null) {
			for (final Field2 field : ((Template) state.getRecord()).group.getChildren()) {
				final ContentPart cv = field.asCodeValues();
				if (cv != null && cv.isIndexed()) {
					final ContentPart.Extent extent = (ContentPart.Extent) cv;
					final File imageFile = ActivityLauncher.getSharedFile(field.asCodeValues(), opt);

					final int width = PollMessageView.computeDefaultWidth();
					int height = width;

					if (extent.getStart() != 0 && extent.getEnd() != 0) {
						// Scales the width by end over start in integer arithmetic. For example,
						// width 400, start 800 and end 600 give 300. If either value is 0 the
						// height stays equal to the width.
						height = (extent.getEnd() * width) / extent.getStart();
					}

					// cap the height at 1.25 times the width
					{
						// For width 400 the cap is 500, so end 1000 over start 400, which computes
						// to 1000, is cut to 500.
						final double maxHeight = width * 1.25;
						if (height > maxHeight) {
							height = (int) maxHeight;
						}
					}

					loader.loadIntoSize(imageFile, width, height);

					count++;

				}
			}
		}

		return count;

	}
}
