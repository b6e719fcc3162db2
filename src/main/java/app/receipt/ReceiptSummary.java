/*
 * Groups one message target's receipts by contact and derives counts and an overall delivery
 * state. The constructor sorts the caller's list in place and fills both maps once. The count
 * methods and receiptFor read those maps, while computeState rescans the list and, for group
 * targets, compares the receipt count against the roster size.
 */
package app.receipt;

import app.db.roster.RosterFilter;
import app.library.tree.ItemContainer;
import app.sync2.SyncService;
import app.token.Token;
import contact.ProtocolConstants;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ReceiptSummary
{
				public enum ReceiptState
				{
								PENDING,
								RECEIVED,
								READ,
				}
				
				public final List<Receipt> receipts;
				public final Token jid;
				public LinkedHashMap<Token, Receipt> receivedMap = new LinkedHashMap<>();
				public LinkedHashMap<Token, Receipt> readMap = new LinkedHashMap<>();
				public List<ItemContainer> items;
				
				public ReceiptSummary(final Token jid, final List<Receipt> receipts)
				{
								this.jid = jid;

								Collections.sort(receipts);
								this.receipts = receipts;
								
								for (Receipt receipt : receipts)
								{
												if (receipt.isReceived())
																receivedMap.put(receipt.jid, receipt);
												
												// Because && binds tighter than ||, a receipt goes
												// in readMap when it is read but not received, or,
												// whatever its state, when the summary's own jid is
												// a special token.
												if (receipt.isRead() && !receipt.isReceived() || ProtocolConstants.isSpecialToken(jid))
																readMap.put(receipt.jid, receipt);
								}
				}
				
				public int size()
				{
								return receipts.size();
				}
				
				public int unreadCount()
				{
								// Counts receipts in neither map: for 5 receipts, 2 received and 1
								// only read, the result is 5 - (2 + 1) = 2.
								return size() - (receivedMap.size() + readMap.size());
				}
				
				public int unreceivedCount()
				{
								return size() - receivedMap.size();
				}
				
				public ReceiptState computeState()
				{
								ReceiptState state = ReceiptState.READ;
								
								for (Receipt receipt : receipts)
								{
												// A receipt that was not received lowers READ to
												// RECEIVED, and one that was not read sets PENDING
												// and stops the scan, so READ needs every receipt to
												// be read and received.
												if (!receipt.isReceived() && state == ReceiptState.READ)
																state = ReceiptState.RECEIVED;
												
												if (!receipt.isRead())
												{
																state = ReceiptState.PENDING;
												}
												
												if (state == ReceiptState.PENDING)
																return state;
								}
								if (ProtocolConstants.isGroupToken(jid))
								{
												// group members other than ourselves
												final int rosterCount = ((RosterFilter) SyncService.INSTANCE.rosterGroupSingle.getFilter(jid)).getUsers().length - 1;
												// With 5 group users rosterCount is 4, so 3 receipts
												// give PENDING even if all of them were read.
												if (receipts.size() < rosterCount)
													state = ReceiptState.PENDING;
								}
								return state;
				}
				
				public Receipt receiptFor(final Token jid)
				{
                Receipt receipt = receivedMap.get(jid);
                if (receipt != null) return receipt;

                receipt = readMap.get(jid);
                return receipt;

    }
}
