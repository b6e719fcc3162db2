/*
 * Holds a copy of the receipt map's values and mirrors it as one SourceItem per receipt jid in the
 * inherited items list. That list is rebuilt whenever the receipt order changes.
 */
package app.chat.messageinfo;

import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.receipt.Receipt;
import app.token.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One receipt section of the message info list: a row per member, keyed by the member's id.
 */
public class ReceiptGroup extends ItemList {

    public final List<Receipt> receipts;

    public ReceiptGroup(Map<Token, Receipt> receiptMap) {
        // Copied, so sorting never touches the caller's map. The rows start in the map's iteration
        // order.
        this.receipts = new ArrayList<>(receiptMap.values());
        rebuild();
    }

    /**
     * Orders the rows as the receipts order themselves: by delivery time, then by read time.
     */
    public void sort() {
        Collections.sort(receipts);
        rebuild();
    }

    public final void rebuild() {
        List<SourceItem> rows = new ArrayList<>(receipts.size());
        for (Receipt receipt : receipts)
            rows.add(new SourceItem(receipt.jid));
        this.items = rows;
    }
}
