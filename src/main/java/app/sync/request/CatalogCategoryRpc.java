/*
 * Replayable catalog-category request that sends a category id and query. It turns the response
 * into a list of DetailModel items built from per-contact poll state. All three failure callbacks
 * end the call's progress and then broadcast a failed catalog refresh. A parsed result is
 * re-wrapped in a CategoryResult and handed to RpcBase, which files it under this call's key.
 */
package app.sync.request;

import android.content.Intent;

import app.binary.PacketBuilder;
import app.cart.view.DetailModel;
import app.message.HandshakeState;
import app.poll.vote.PollState;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;
import app.util.TextUtils2;
import contact.DataInput;
import contact.ProtocolMarker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogCategoryRpc extends Rpc.RpcBase implements Rpc.ReplayableRpc {
    public int maxSelection;
    public boolean isSearch;
    public Token categoryId;
    public String query;

    public CatalogCategoryRpc(long rpcId, Token categoryId, String query, int maxSelection, boolean isSearch) {
        // The progress key joins category and query, e.g. a null query gives "<category>_null", so
        // each query is tracked and cached separately.
        super(rpcId, "v1/catalogCategoryResult", categoryId + "_" + query);
        this.categoryId = categoryId;
        this.query = query;
        this.maxSelection = maxSelection;
        this.isSearch = isSearch;
    }

    @Override
    public boolean writeRequest(ProtocolMarker output) {
        PacketBuilder builder = (PacketBuilder) output;
        builder.appendId(this.categoryId);
        builder.appendString(this.query);
        return true;
    }

    @Override
    public void onCouldNotSend() {
        // Calling super first ends the tracker's progress before the refresh broadcast goes out.
        super.onCouldNotSend();
        reportResult();
    }

    @Override
    public void onNoInternet() {
        super.onNoInternet();
        reportResult();
    }

    @Override
    public void onTimeout() {
        super.onTimeout();
        reportResult();
    }

    public final void reportResult() {
        SyncService.INSTANCE.loadTracker.broadcastCatalogItemListRefresh(false);
    }

    @Override
    public void putExtras(Intent intent) {
        // The category extra is parsed from the query text, not from categoryId. An empty or null
        // query puts a null token.
        ActivityLauncher.putEncodedUserExtra(intent, "categoryId", TextUtils2.isNullOrEmpty(this.query) ? null : Token.parseTokenOrNull(this.query));
        intent.putExtra("isSearch", this.isSearch);
        intent.putExtra("maxSelection", this.maxSelection);
    }

    @Override
    public void deliverResponse(CachedResult result) {
        DataInput value = (DataInput)result.value;
        CategoryResult categories;

        // The response begins with a success boolean. A null value, an empty buffer or a false
        // flag all produce an unsuccessful CategoryResult with no items.
        if (value != null && value.hasRemaining() && value.readBoolean()) {
            DataInput body = value.readBuffer();

            // The body layout is: group count, one skipped int, contact count, then contactCount
            // pairs of (token, handshake state), then groupCount pairs of (token, state buffer).
            int groupCount = body.readInt();
            // unused value
            body.readInt();
            int contactCount = body.readInt();

            // The handshake table must be read in full before the groups, because each group entry
            // looks its key and cipher up here.
            Map<Token, HandshakeState> handshakeStates = new HashMap<Token, HandshakeState>(contactCount);
            for (int i = 0; i < contactCount; i += 1) {
                Token contactId = Token.parseToken(body);
                HandshakeState handshakeState = new HandshakeState(body);
                handshakeStates.put(contactId, handshakeState);
            }

            List<DetailModel> items = new ArrayList<DetailModel>(groupCount);
            for (int i = 0; i < groupCount; i += 1) {
                Token contactId = Token.parseToken(body);
                // Each group token must have appeared in the contact table above; otherwise get
                // returns null and the next dereference throws.
                HandshakeState handshakeState = handshakeStates.get(contactId);

                DataInput contactState = body.readBuffer();

                PollState pollState = PollState.create(handshakeState.key, handshakeState.cipher, contactState);
                items.add(new DetailModel(pollState));
            }

            categories = new CategoryResult(true, items);

        } else {
            categories = new CategoryResult(false, null);
        }

        // Keeps the server message but replaces the raw buffer with the parsed CategoryResult. The
        // RpcBase delivery then stores it for takeResponse.
        CachedResult<CategoryResult> cachedResult = new CachedResult<CategoryResult>(false, false, result.message, categories);
        super.deliverResponse(cachedResult);
    }

    /**
     * When success is false, categories is null.
     */
    public static class CategoryResult {
        public List<DetailModel> categories;
        public boolean success;


        public CategoryResult(boolean success, List<DetailModel> categories) {
            this.success = success;
            this.categories = categories;
        }
    }
}
