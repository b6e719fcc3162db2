/*
 * Describes a membership event in a group or channel chat. The type byte selects the sentence,
 * target is the member the event is about, and actor is the second participant, decoded from the
 * payload only for types 53 and 54. getUrl turns these into a localized sentence using display
 * labels and the current user's id, and returns null when a needed label is missing or the type
 * has no sentence. getMeta rebuilds the text on every call, and getBytes re-encodes only the
 * actor.
 */
package app.chat.store;

import android.content.res.Resources;

import com.lorvalix.R;

import app.binary.PacketBuilder;
import app.image.loader.ImageLoader;
import app.media.KeyedPayload;
import app.media.MediaSource;
import app.sync.model.FormattedText;
import app.sync2.SyncCentral;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

public class GroupActionMessage implements MediaSource {
	public byte type;
	public Token actor;
	public Token target;
	public Token chat;

	public GroupActionMessage(final byte type, final byte[] payload, final Token chat, final Token target) {
		this.type = type;
		// only add and remove actions carry a second participant
		if (type == 53 || type == 54) {
			this.actor = Token.parseToken(ActivityLauncher.readBuffer(payload));
		}
		this.target = target;
		this.chat = chat;
	}

	@Override
	public String getUrl() {
		// Every branch needs the target's label, so an unknown target gives null before any type
		// is checked.
		final String id = SyncCentral.getDisplayLabel(this.target);
		if (id == null) {
			return null;
		}

		final Resources res = SyncService.getResources();
		// The user's own rows have sentences of their own ("You created the group", "Tomas added
		// you"), as "you" takes its own form in each language; they name the other one as %2$s.
		final boolean mine = Token.equalsNullSafe(this.target, ActivityLauncher.getSingleUserId());

		if (this.type == 55) {
			return res.getString(R.string.arg_left_lwr, id);
		}
		else if (this.type == 51) {

			// The chat token's kind picks the channel wording over the group wording.
			if (this.chat.isTypeTwoOrThree()) {
				return res.getString(mine ? R.string.str_you_created_the_channel : R.string.arg_created_the_channel_lwr, id);
			}
			else {
				return res.getString(mine ? R.string.str_you_created_the_group : R.string.arg_created_the_group, id);
			}
		}
		else if (this.type == 58) {
			// A channel's follower joined by the channel's link.
			return res.getString(this.chat.isTypeTwoOrThree() ? R.string.arg_joined_using_this_channels_invite_link_lwr
					: R.string.arg_joined_using_this_groups_invite_link_lwr, id);

		}
		else {
			// Reached for any type other than 55, 51 and 58. Only 53 and 54 produce text here, and
			// a null actor label gives null.
			final String actor = SyncCentral.getDisplayLabel(this.actor);
			final boolean me = Token.equalsNullSafe(this.actor, ActivityLauncher.getSingleUserId());

			if (actor != null) {

				if (this.type == 53) {
					// mine is tested first, so when the user is both target and actor the "you
					// added" form wins. Every form receives id, then actor, as its arguments.
					return res.getString(mine ? R.string.arg_you_added : me ? R.string.arg_added_you : R.string.arg_added_2_args, id, actor);
				}
				else if (this.type == 54) {
					return res.getString(mine ? R.string.arg_you_removed : me ? R.string.arg_removed_you : R.string.arg_removed_2_args, id, actor);
				}
			}

		}
		return null;

	}

	@Override
	public FormattedText getMeta() {
		// A new FormattedText on each call, so changed display labels show up. getUrl's null is
		// passed on unchanged.
		return new FormattedText(this.getUrl());
	}

	@Override
	public byte getType() {
		return this.type;
	}

	@Override
	public byte getFlags() {
		return 0;
	}

	@Override
	public KeyedPayload getPayload() {
		return null;
	}

	@Override
	public byte[] getBytes() {

		// The constructor sets actor only for types 53 and 54, so other events it builds encode to
		// null rather than to an empty array.
		if (this.actor == null) {
			return null;
		}

		final PacketBuilder builder = new PacketBuilder();
		builder.appendId(this.actor);
		final byte[] payload = builder.toBytes();

		return payload;
	}

	@Override
	public String getName() {
		return this.getUrl();
	}

	@Override
	public int copyTo(final ImageLoader loader, final boolean copy) {
		return 0;
	}
}
