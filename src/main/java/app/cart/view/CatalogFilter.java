/*
 * Decides whether a catalog row passes the current search: every term must occur in at least one
 * of the row's name, label, hint, caption, or in its first price node's label, formatted sale
 * price or formatted list price. A term found in none of these rejects the row, and with no terms
 * every row passes.
 */
package app.cart.view;

import app.library.tree.FilterNode;
import app.library.tree.ItemContainer;
import app.library.tree.SearchableItem;

public class CatalogFilter extends FilterNode.TermFilter {

    public CatalogFilter(CatalogAdapter adapter, ItemContainer container) {
        super(container);
    }

    @Override
    public boolean matches(SearchableItem item) {
        CatalogItem pp = (CatalogItem) item.item;
        String label = CatalogAdapter.toLowerCaseOrNull(item.label);
        String heading = CatalogAdapter.toLowerCaseOrNull(pp.label);
        String notes = CatalogAdapter.toLowerCaseOrNull(pp.hint);
        String overviewTxt = CatalogAdapter.toLowerCaseOrNull(pp.caption);
        ProductPrice product = pp.firstChild();
        // The empty string stands in for all three price texts when the item has no price nodes.
        // The price texts and node label are compared as formatted, without lowercasing.
        String prices = "";
        String amounts = product != null ? product.salePrice.formatLabel() : prices;
        String listAmounts = product != null ? product.listPrice.formatLabel() : prices;
        String descTxt = product != null ? product.label : prices;

        for (String term : terms) {
            if (CatalogAdapter.notContains(label, term) &&
                    CatalogAdapter.notContains(heading, term) &&
                    CatalogAdapter.notContains(notes, term) &&
                    CatalogAdapter.notContains(overviewTxt, term) &&
                    CatalogAdapter.notContains(descTxt, term) &&
                    CatalogAdapter.notContains(amounts, term) &&
                    CatalogAdapter.notContains(listAmounts, term)) {
                return false;
            }
        }
        return true;
    }
}
