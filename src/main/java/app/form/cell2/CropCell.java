/*
 * Image cell variant that starts image capture for camera fields, with a request code chosen from
 * the field's option values and the cell path passed along as a bundle.
 */
package app.form.cell2;

import android.content.Intent;

import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionBarActivityBase;
import app.ui.cell.CellPathBundles;
import app.form.field.CameraField;
import app.form.state.ValueSlot;
import app.util.ArrayUtils;

public class CropCell extends ImageCell {

    public CropCell(ActionBarActivityBase activity, ValueSlot cell) {
        super(activity, cell);
    }

    @Override
    public void openImageChooser() {
        // The cast requires the slot's definition to be a CameraField, which is what the factory
        // pairs with this class for the "camera" type.
        CameraField cameraField = (CameraField) cell.definition;
        Intent intent = activity.getIntent();
        // The cell path is also written into the activity's own launch intent under the CellPath
        // key.
        intent.putExtra("CellPath", CellPathBundles.toBundle(cell.getOptions()));

        ActionBarActivityBase launchingActivity = activity;
        String[] values = cameraField.values;
        // Request code is 1076 when the option list holds the "No crop" entry and 1070 otherwise;
        // an empty list gives 1070 without a scan.
        int requestCode = (values.length != 0 &&
                ArrayUtils.containsElement(values, "No crop")) ? 1076 : 1070;

        ActivityLauncher.openImageCapture(launchingActivity, requestCode, CellPathBundles.toBundle(cell.getOptions()), null);
    }
}
