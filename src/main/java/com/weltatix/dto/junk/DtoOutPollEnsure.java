/*
 * Immutable reply for a poll, carrying its id and its creation and update times, which addTo packs
 * into one nested message. The nested PacketBuilder holds id, creationTime and updateTime in that
 * order. When jsonLogger.featureEnabled is on, a readable description of that message is also
 * attached to the outer marker.
 */
package com.weltatix.dto.junk;

import app.binary.PacketBuilder;
import app.serialization.JsonEntity;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

import java.util.Date;

public class DtoOutPollEnsure extends JsonEntity {
	public final Token pollId;
	public final long creationTime;
	public final long updateTime;

	public DtoOutPollEnsure(Token pollId, long creationTime, long updateTime) {
		this.pollId = pollId;
		this.creationTime = creationTime;
		this.updateTime = updateTime;
	}

	@Override
	public ProtocolMarker addTo(ProtocolMarker m) {
		PacketBuilder out = new PacketBuilder();
		out.appendId(pollId);
		out.appendLong(creationTime);
		out.appendLong(updateTime);
		// creationTime is logged as a java.util.Date, which reads the long as milliseconds since
		// the epoch.
		if (ActivityLauncher.jsonLogger.featureEnabled) {
			out.appendField("pollId", pollId);
			out.appendField("creationTime", new Date(creationTime));
		}
		m.appendMessage(out);
		if (ActivityLauncher.jsonLogger.featureEnabled) {
			m.appendField("responseLine", out.describe());
		}
		return m;
	}
}
