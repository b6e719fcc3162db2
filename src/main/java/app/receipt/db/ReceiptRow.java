/*
 * Immutable result of one receipt query row: the sender id with its receive and read times.
 */
package app.receipt.db;

import app.token.Token;

public class ReceiptRow {
	public final Token fromId;
	public final long receiveTime;
	public final long readTime;

	public ReceiptRow(Token chatId, long messageId, Token fromId, long receiveTime, long readTime) {
		this.fromId = fromId;
		this.receiveTime = receiveTime;
		this.readTime = readTime;
	}
}
