/*
 * Only the poll ids go to the server; the channel, cell path, selection limit, categories, cart
 * selection and quantity mode are held here only to be put back into the end broadcast. The
 * progress id is the channel id, so two fetches for one channel share a key.
 */
package app.sync.request;

import android.content.Intent;
import android.os.Bundle;

import app.cart.view.CartItem;
import app.menu.Product;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import contact.ProtocolMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the shared polls of the items already in a cart, so the catalog can open with them. The
 * answer goes to the "v1/mixSharedPollsGet" handler, which reopens the catalog from the extras
 * kept here.
 */
public class MixSharedPollsRequest extends Rpc.RpcBase {
    public final Token[] pollIds;
    public final Token channelId;
    public final Bundle path;
    public final int maxSelection;
    public final List<Product> categories;
    public final ArrayList<CartItem> selection;
    public final String singleQtyMode;

    public MixSharedPollsRequest(long rpcId, Token[] pollIds, Token channelId, Bundle path, int maxSelection,
                                 List<Product> categories, ArrayList<CartItem> selection, String singleQtyMode) {
        super(rpcId, "v1/mixSharedPollsGet", String.valueOf(channelId));
        this.pollIds = pollIds;
        this.channelId = channelId;
        this.path = path;
        this.maxSelection = maxSelection;
        this.categories = categories;
        this.selection = selection;
        this.singleQtyMode = singleQtyMode;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        output.appendIds(this.pollIds);
        return true;
    }

    @Override
    public void putExtras(Intent intent) {
        ActivityLauncher.putEncodedUserExtra(intent, "channelId", this.channelId);
        intent.putExtra("CellPath", this.path);
        intent.putExtra("maxSelection", this.maxSelection);
        intent.putExtra("singleQtyMode", this.singleQtyMode);
        intent.putParcelableArrayListExtra("Selection", this.selection);
        // A List is not itself Serializable, so the categories are copied into an ArrayList, which
        // selects the Serializable putExtra; null categories give a null extra.
        intent.putExtra("categoryBuilderJson", this.categories == null ? null : new ArrayList<>(this.categories));
    }
}
