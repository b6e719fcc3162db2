/*
 * One recent chat record holding its ordering sequence and the row id of its message, plus helpers
 * that turn it into a dump row. Both comparison methods order entries by ascending orderSeq.
 */
package app.recent.cache;

import app.sync.model.SortableItem;
import app.util.Utils;
import app.token.Token;

import java.util.LinkedList;
import java.util.List;

public class RecentChatEntry implements SortableItem {
	public final String enterpriseId;
	public final Token deviceId;
	public final Token chatId;
	/**
	 * Unlike the other fields, this is not final, so the order value can be changed after
	 * construction.
	 */
	public long orderSeq;
	public final long msgRowId;

	public RecentChatEntry(Token chatId, Token deviceId, String enterpriseId, long orderSeq, long msgRowId) {
		this.chatId = chatId;
		this.deviceId = deviceId;
		this.enterpriseId = enterpriseId;
		this.orderSeq = orderSeq;
		this.msgRowId = msgRowId;
	}

	public static List<String> getColumnNames() {
		List<String> names = new LinkedList();
		names.add("OrderSeq");
		names.add("EnterpriseId");
		names.add("ChatId");
		names.add("DeviceId");
		names.add("MsgRowId");
		return names;
	}

	@Override
	public int compareTo(SortableItem another) {
		// The other item must be a RecentChatEntry, or the cast throws ClassCastException.
		RecentChatEntry right = (RecentChatEntry) another;
		return Utils.compareLong(this.orderSeq, right.orderSeq);
	}

	public long getOrderSeq() {
		return this.orderSeq;
	}

	public int compareByOrder(SortableItem another) {
		RecentChatEntry right = (RecentChatEntry) another;
		return Utils.compareLong(this.orderSeq, right.orderSeq);
	}

	public List<Object> toRow() {
		List<Object> names = new LinkedList();
		names.add(Long.valueOf(this.orderSeq));
		names.add(String.valueOf(this.deviceId));
		names.add(String.valueOf(this.chatId));
		names.add(String.valueOf(this.enterpriseId));
		names.add(this.msgRowId);
		return names;
	}
}
