/*
 * Extends the barcode capture manager so that a finished scan is returned to the activity that
 * launched the scanner. The returned intent also carries the "CellPath" bundle that the launching
 * intent brought in.
 */
package app.category.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class BarcodeCaptureActivity extends CaptureManager {

    public Activity activity;

    /**
     * Keeps the hosting activity so that returnResult can read its launching intent and set the
     * result on it.
     */
    public BarcodeCaptureActivity(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        this.activity = activity;
    }

    @Override
    public void returnResult(BarcodeResult result) {

        // The caller's bundle is copied unchanged onto the result intent, so the caller gets back
        // the same context it sent in with the scan.
        Bundle bundle = activity.getIntent().getBundleExtra("CellPath");
        Intent intentResult = CaptureManager.resultIntent(result, null);
        intentResult.putExtra("CellPath", bundle);
        activity.setResult(Activity.RESULT_OK, intentResult);
        // Called only after setResult, so the result is in place before closeAndFinish() runs.
        closeAndFinish();
    }
}
