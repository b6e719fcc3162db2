/*
 * Hosts a barcode scan screen that uses the zxing layout. onCreate builds a BarcodeCaptureActivity
 * over the DecoratedBarcodeView, configures it from the intent and starts decoding. The activity's
 * lifecycle, saved-state and permission callbacks are then forwarded to it, each after the
 * platform's own handling.
 */
package com.lorvalix.view.base.comps.barcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import app.category.barcode.BarcodeCaptureActivity;

import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Full-screen barcode scanner started by a form's barcode cell; the capture manager sends the
 * scanned text back together with the cell path the scan was started for.
 */
public class BarcodeScanActivity extends Activity {
    public BarcodeCaptureActivity capture;
    public DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and view id come from the zxing library's resources, not this app's.
        setContentView(R.layout.zxing_capture);
        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        capture = new BarcodeCaptureActivity(this, barcodeScannerView);
        // Reads the scan settings from the starting intent and any saved state. This must happen
        // before decode.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded after super, so the capture manager follows the activity's resume, pause and
        // destroy.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called, so the capture manager alone handles the result.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets keys first. A key it handles is consumed, and any other key takes
        // the normal activity path.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
