/*
 * Converts a CellPath to and from an Android Bundle so it can be passed between screens. toBundle
 * and fromBundle must use the same two keys. fromIntent first reads the Bundle stored under the
 * "CellPath" extra.
 */
package app.ui.cell;

import android.content.Intent;
import android.os.Bundle;

import app.form.state.CellPath;

public class CellPathBundles {
    /**
     * Both keys start with the CellPath class name, so they are unlikely to clash with other
     * entries in the same Bundle.
     */
    public static final String sectionTitleKey = CellPath.class.getName() + "SectionTitle";
    public static final String cellLabelKey = CellPath.class.getName() + "CellLabel";

    public static Bundle toBundle(CellPath cellFilter)
    {
        Bundle bundle = new Bundle();
        bundle.putString(sectionTitleKey, cellFilter.formName);
        bundle.putString(cellLabelKey, cellFilter.cellName);
        return bundle;
    }

    public static CellPath fromBundle(Bundle bundle){
        CellPath cellPath = new CellPath(
                bundle.getString(sectionTitleKey),
                bundle.getString(cellLabelKey));
        return cellPath;
    }

    public static CellPath fromIntent(Intent intent){
        // An intent without this extra yields a null bundle, and fromBundle then throws a
        // NullPointerException.
        Bundle bundle = intent.getBundleExtra("CellPath");
        return fromBundle(bundle);
    }

}
