/*
 * Shows the cart items passed in under the Selection extra in a vertical list, with a total row
 * that is visible only when a total string exists. Leaving through finish() or done goes through
 * finishWithStatus, which drops items with zero or negative quantity and returns the rest, a
 * status code and the EvraLioId token to the caller. Replies from two page handlers can instead
 * pass the cart on to a catalog screen with status 2, and a toolbar item can share the cart into a
 * chat.
 */
package com.lorvalix.view.selector.catalog.cart;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.sync2.SyncService;
import app.ui.selector.BaseActivity;
import app.contact.activity.ActionToolbar;
import app.chat.forward.BrowseChannel;
import app.chat.forward.CatalogCategoryResult;
import app.chat.forward.MixSharedPollsGet;
import app.cart.view.CartItem;
import app.cart.view.CatalogStore;
import app.cart.ui.CartAdapter;
import app.util.TextUtils2;
import app.ui.util.ActivityLauncher;
import app.ui.AndroidUtils;
import app.token.Token;
import app.binary.ByteReader;
import contact.DataInput;

import com.lorvalix.R;
import com.lorvalix.view.base.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CartBrowser extends BaseActivity implements CartAdapter.OnCartChangeListener, ActionToolbar.DoneAction, BrowseChannel.BrowseChannelListener, MixSharedPollsGet.MixSharedPollsListener {

    public View totalView;
    public EmojiTextView totalText;
    public RecyclerView mainList;

    public CartAdapter adapter;

    public String singleQtyMode;
    public String categoryLeafCartMode;

    /**
     * Items read from the Selection extra. removeEmptyItems prunes this list in place, and every
     * outgoing intent carries a copy of it.
     */
    public List<CartItem> selection;

    @Override
    public void registerActions(IntentFilter receiverFaucet) {
        // Replies from BrowseChannel and MixSharedPollsGet arrive in the two deliver methods
        // below. Of the three broadcast actions added, only RefreshImage is acted on.
        registerPageHandler(new CatalogCategoryResult());
        registerPageHandler(new BrowseChannel());
        registerPageHandler(new MixSharedPollsGet());
        receiverFaucet.addAction("RefreshFacet");
        receiverFaucet.addAction("RefreshPoll");
        receiverFaucet.addAction("RefreshImage");
        // The layout must be set before findViewById runs. updateTotal comes last because it needs
        // totalView, totalText and the selection.
        setContentView(R.layout.activity_cart_browser);
        totalView = findViewById(R.id.totalView);
        totalText = (EmojiTextView) totalView.findViewById(R.id.total);
        this.mainList = (RecyclerView) findViewById(R.id.mainList);
        singleQtyMode = getIntent().getStringExtra("singleQtyMode");
        categoryLeafCartMode = getIntent().getStringExtra("categoryLeafCartMode");
        this.selection = getIntent().getParcelableArrayListExtra("Selection");
        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        lm.setAutoMeasureEnabled(true);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        mainList.setLayoutManager(lm);
        adapter = new CartAdapter(this, this.selection, singleQtyMode, categoryLeafCartMode);
        mainList.setAdapter(adapter);
        updateTotal();
    }

    /**
     * Hides the whole total row when CartItem.formatTotal gives null or an empty string, and
     * otherwise shows that string. It runs at setup and after every cart change.
     */
    public final void updateTotal() {
        String total = CartItem.formatTotal(selection);
        if (TextUtils2.isNullOrEmpty(total)) {
            totalView.setVisibility(View.GONE);
        } else {
            totalView.setVisibility(View.VISIBLE);
            totalText.setText(total);
        }
    }

    @Override
    public void onCartChanged(Token chatId) {
        updateTotal();
    }

    @Override
    public void onBroadcast(Intent intent) {
        if ("RefreshImage".equals(intent.getAction())) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void done() {
        finishWithStatus(1);
    }

    @Override
    public void finish() {
        finishWithStatus(0);
    }

    public static void pruneEmptyItems(CartBrowser activity) {
        activity.removeEmptyItems();
    }

    /**
     * Removes items through the iterator so the list can shrink while it is walked. For example,
     * quantities 2, 0, -1 and 1.5 leave 2 and 1.5.
     */
    public final void removeEmptyItems() {
        for (Iterator<CartItem> it = selection.iterator(); it.hasNext(); ) {
            if (it.next().quantity <= 0.0) {
                it.remove();
            }
        }
    }

    /**
     * Pruning comes first, so the caller gets no zero-quantity items. super.finish() is called
     * directly because this class's finish() leads back here.
     */
    public final void finishWithStatus(int status) {
        removeEmptyItems();
        Token originConvoId = ActivityLauncher.parseJidExtra(getIntent(), "EvraLioId");
        Intent returnIntent = new Intent();
        returnIntent.putParcelableArrayListExtra("Selection", new ArrayList<>(selection));
        returnIntent.putExtra("Status", status);
        ActivityLauncher.putEncodedUserExtra(returnIntent, "EvraLioId", originConvoId);
        setResult(Activity.RESULT_OK, returnIntent);
        super.finish();
    }

    @Override
    public void onPrepareReceivers() {
        super.onPrepareReceivers();
    }

    @Override
    public void createToolbar(int home) {
        super.createToolbar(home);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(getString(R.string.str_cart));
        Token originConvoId = ActivityLauncher.parseJidExtra(getIntent(), "EvraLioId");
        Token chatId = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");
        Menu menu = getToolbar().getMenu();
        // The share item is added only when the launch intent carried both the EvraLioId and
        // ChatId tokens.
        if (menu != null && originConvoId != null && chatId != null) {
            MenuItem item = menu.add("");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            Drawable icon = getResources().getDrawable(R.drawable.ic_cart);
            item.setIcon(ActivityLauncher.tintDrawable(icon, R.color.color_primary, this));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The cart is shared into the chat with the post it came from, the same way the
                    // catalog's done action shares it.
                    pruneEmptyItems(CartBrowser.this);
                    // If handleSharedPost returns false, a toast is shown; the click counts as
                    // handled either way.
                    Intent data = new Intent();
                    data.putParcelableArrayListExtra("Selection", new ArrayList<>(selection));
                    if (ActivityLauncher.handleSharedPost(CartBrowser.this, originConvoId, chatId, null, data)) {
                        return true;
                    }
                    AndroidUtils.showToast(R.string.str_nothing_to_see);
                    return true;
                }
            });
        }
    }

    @Override
    public void deliver(BrowseChannel invoker, Intent intent, DataInput flotsam) {
        // A null or empty reply is dropped silently here, while the MixSharedPollsGet reply shows
        // a toast.
        if (flotsam == null || !((ByteReader) flotsam).hasRemaining()) {
            return;
        }
        ByteReader input = (ByteReader) flotsam;
        ActivityLauncher.putEncodedUserExtra(intent, "EvraLioId", ActivityLauncher.parseJidExtra(getIntent(), "EvraLioId"));
        // The leading string of the nested buffer is read and discarded, so openCatalog reads from
        // what follows it.
        ByteReader pollIdInput = (ByteReader) input.readBuffer();
        pollIdInput.readString();
        removeEmptyItems();
        // Status 2 goes on the intent handed to the catalog. The activity closes only if
        // openCatalog returns true, and then through finish(), so its own result carries status 0.
        intent.putExtra("Status", 2);
        if (CatalogStore.openCatalog(this, pollIdInput, intent, new ArrayList<>(selection), singleQtyMode, true)) {
            finish();
        }
    }

    @Override
    public void deliver(MixSharedPollsGet invoker, Intent intent, DataInput flotsam) {
        if (flotsam != null) {
            ByteReader input = (ByteReader) flotsam;
            if (input.hasRemaining()) {
                ActivityLauncher.putEncodedUserExtra(intent, "EvraLioId", ActivityLauncher.parseJidExtra(getIntent(), "EvraLioId"));
                ByteReader pollInput = (ByteReader) input.readBuffer();
                // A null reply, an empty reply or a false flag all fall through to the toast.
                boolean isCatalog = pollInput.readBoolean();
                if (isCatalog) {
                    removeEmptyItems();
                    intent.putExtra("Status", 2);
                    CatalogStore.handleCatalogIntent(this, intent, pollInput, true);
                    finish();
                    return;
                }
            }
        }
        AndroidUtils.showToast(R.string.str_nothing_to_see);
    }
}
