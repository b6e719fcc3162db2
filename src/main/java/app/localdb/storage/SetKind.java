/*
 * Defines the kinds of data kept in the local table. Each kind has an integer code, stored in
 * column a, and a label used in dumps. Fixed static instances act as the registry, and fromCode
 * and fromRosterCode map numbers back to them. Subclasses override describe to render a row's
 * blobs, and equality, hashing, ordering and toString all use only the code.
 */
package app.localdb.storage;

import app.util.StringUtils;
import contact.ProtocolConstants;
import app.util.Utils;

public abstract class SetKind implements Comparable {

	public static final SetKind strangers = new DefaultSetKind(1, "STRANGERS");
	public static final SetKind orphanMulticasts = new DefaultSetKind(2, "ORPHAN_MULTICASTS");
	public static final SetKind orphanSingles = new DefaultSetKind(3, "ORPHAN_SINGLES");
	public static final SetKind previewedChannels = new DefaultSetKind(4, "PREVIEWED_CHANNELS");
	public static final SetKind blockedProfiles = new DefaultSetKind(11, "BLOCKED_PROFILES");
	public static final SetKind blockedPresence = new DefaultSetKind(12, "BLOCKED_PRESENCE");
	public static final SetKind singleSingle = new DefaultSetKind(13, "SINGLE_SINGLE");
	public static final SetKind singleGroup = new DefaultSetKind(14, "SINGLE_GROUP");
	public static final SetKind groupMembers = new DefaultSetKind(15, "GROUP_MEMBERS");
	/**
	 * Unlike the other kinds, this one carries a capacity of 50 for its LruKeySet.
	 */
	public static final LruSetKind lruPolls = new LruSetKind(18, "LRU_POLLS", 50);
	public static final SetKind notifiedMessages = new DefaultSetKind(19, "NOTIFIED_MESSAGES");
	public static final SetKind muteNotification = new MuteNotificationKind(20, "MUTE_NOTIFICATION");
	public static final SetKind groupChatFilter = new DefaultSetKind(21, "GROUP_CHAT_FILTER");
	public static final SetKind singleFacet = new DefaultSetKind(26, "SINGLE_FACET");
	public static final SetKind multicastConfig = new MulticastConfigKind(27, "MULTICAST_CONFIG");


	public SetKind(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public final int code;
	public final String label;

	/**
	 * Returns false for every kind unless a subclass overrides it.
	 */
	public boolean isSetBased() {
		return false;
	}

	/**
	 * Linear search over the registry. A code with no instance, such as 22, returns null, which
	 * dumpTable uses to skip the row.
	 */
	public static SetKind fromCode(int code) {
		if (singleSingle.code == code) {
			return singleSingle;
		}
		if (singleGroup.code == code) {
			return singleGroup;
		}
		if (blockedProfiles.code == code) {
			return blockedProfiles;
		}
		if (blockedPresence.code == code) {
			return blockedPresence;
		}
		if (groupMembers.code == code) {
			return groupMembers;
		}
		if (strangers.code == code) {
			return strangers;
		}
		if (orphanMulticasts.code == code) {
			return orphanMulticasts;
		}
		if (orphanSingles.code == code) {
			return orphanSingles;
		}
		if (lruPolls.code == code) {
			return lruPolls;
		}
		if (notifiedMessages.code == code) {
			return notifiedMessages;
		}
		if (muteNotification.code == code) {
			return muteNotification;
		}
		if (groupChatFilter.code == code) {
			return groupChatFilter;
		}
		if (previewedChannels.code == code) {
			return previewedChannels;
		}
		if (singleFacet.code == code) {
			return singleFacet;
		}
		if (multicastConfig.code == code) {
			return multicastConfig;
		}
		return null;
	}

	@Override
	public int compareTo(Object other) {
		return Utils.compareInts(this.code, ((SetKind) other).code);
	}

	@Override
	public boolean equals(Object other) {
		// Two kinds are equal when their codes match, consistent with hashCode.
		return this.code == ((SetKind) other).code;
	}

	@Override
	public int hashCode() {
		return code;
	}

	@Override
	public String toString() {
		// Prints the numeric code, for example 15 for groupMembers, not the label.
		return String.valueOf(code);
	}

	/**
	 * Maps a roster byte to a kind, for example 66 to groupMembers with code 15. Values not listed
	 * throw IllegalArgumentException naming the message type.
	 */
	public static SetKind fromRosterCode(byte value) {
		switch (value) {
			case 61: return blockedProfiles;
			case 62: return blockedPresence;
			case 63: return singleSingle;
			case 65: return singleGroup;
			case 66: return groupMembers;
			case 67: return groupChatFilter;
			case 106: return singleFacet;
		}
		throw new IllegalArgumentException(StringUtils.builderOf("Unknown rosterCode, ")
				.append(ProtocolConstants.messageTypeName(value)).toString());
	}

	public String describe(byte[] c, byte[] d) {
		// The default rendering gives the blob size, so a 12-byte c shows as "12 bytes".
		return c == null ? null : c.length + " bytes";
	}

	public String describe(byte[] d) {
		// Same size rendering, for the meta blob alone.
		return d == null ? null : d.length + " bytes";
	}

}
