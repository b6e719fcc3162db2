/*
 * Passes a cached catalog-category result to a host screen implementing CatalogCategoryListener,
 * unpacking the success flag and the category list.
 */
package app.chat.forward;

import android.content.Intent;

import app.cart.view.DetailModel;
import app.sync.request.CachedResult;
import app.sync.request.CatalogCategoryRpc;

import java.util.List;

public class CatalogCategoryResult extends ApiRequest {

    public CatalogCategoryResult() {
        super("v1/catalogCategoryResult");
    }

    @Override
    public void handleResult(Intent i, CachedResult rpcInput) {
        if (this.callback instanceof CatalogCategoryListener) {
            // Assumes the cached value is a CatalogCategoryRpc.CategoryResult; any other type
            // throws ClassCastException.
            CatalogCategoryRpc.CategoryResult cb = (CatalogCategoryRpc.CategoryResult) rpcInput.value;
            ((CatalogCategoryListener) this.callback).deliver(i, cb.success, cb.categories);
        }
    }

    public interface CatalogCategoryListener {
        void deliver(Intent i, boolean ok, List<DetailModel> list);
    }
}
