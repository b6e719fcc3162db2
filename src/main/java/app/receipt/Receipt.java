/*
 * Holds one contact's receipt as read and received times, where a time above zero means the event
 * happened, and orders receipts by received time, then by read time to break ties.
 */
package app.receipt;

import app.token.Token;
import app.util.Utils;

import java.io.Serializable;

public class Receipt implements Comparable, Serializable
{
	public final Token jid;
	public final long readAt, receivedAt;
	
	public Receipt(final Token jid, final long readAt, final long receivedAt)
	{
		this.jid = jid;
		this.readAt = readAt;
		this.receivedAt = receivedAt;
	}
	
	public boolean isReceived()
	{
		return receivedAt > 0;
	}
	
	public boolean isRead()
	{
		return readAt > 0;
	}
	
	@Override
	public int compareTo(final Object another)
	{
		final Receipt otherReceipt = (Receipt) another;
		final int receivedCmp = Utils.compareLong(receivedAt, otherReceipt.receivedAt);
		return receivedCmp == 0 ? Utils.compareLong(readAt, otherReceipt.readAt) : receivedCmp;
	}
}
