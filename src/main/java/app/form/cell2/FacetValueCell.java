/*
 * Selectable cell for category fields. Refresh shows the slot's display text. A click, only while
 * the slot's isEditable returns false, looks up the facet named by the field's first option value.
 * It then opens the category selector at that facet's path, or shows a toast when no facet is
 * found.
 */
package app.form.cell2;

import android.util.Log;
import android.view.View;

import app.sync.model.ChatItem;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.ui.cell.CellPathBundles;
import app.sync2.SyncService;
import app.facet.db.FacetRecord;
import app.ui.AndroidUtils;
import app.form.field.CategoryField;
import app.form.state.ValueSlot;
import app.token.Token;

import com.lorvalix.R;

public class FacetValueCell extends SelectableCell {

    public FacetValueCell(ActionBarActivityBase activity, ValueSlot cell) {
        // Markup is turned off for this cell's text view.
        super(activity, cell, false);
    }

    @Override
    public void refresh() {
        refreshText();
    }

    @Override
    public void onClick(View v) {
        CategoryField categoryField = (CategoryField) cell.definition;
        // Only the first option value is read, so the field needs at least one; it is parsed into
        // a token that the lookup below uses.
        String str2 = categoryField.values[0];
        Token catToken = Token.parseTokenOrNull(str2);
        if (!cell.isEditable()) {
            // The facet is looked up through the sync service's shared facet registry.
            ChatItem item = SyncService.INSTANCE.facetCentral.findFacet(catToken);
            if (item != null) {
                // A found item is cast to FacetRecord to read its path, which is logged and then
                // handed to the selector with the cell path bundle.
                FacetRecord value = (FacetRecord) item;
                Log.i("Facet Value", value.path);
                String path = value.path;
                ActivityLauncher.openCategorySelector(activity, CellPathBundles.toBundle(cell.getOptions()), catToken, path);
            } else {
                AndroidUtils.showToast(R.string.str_nothing_to_see, new Object[0]);
            }
        }
    }
}
