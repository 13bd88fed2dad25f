/*
 * Barcode capture screen from the journeyapps scanner, using the activity_capture_qr layout whose
 * scanner view has id qr_scanner.
 */
package com.velvivel.mdm.ui;

import com.velvivel.hexnodemdm.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CaptureActivityQR extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_capture_qr);
        return (DecoratedBarcodeView) findViewById(R.id.qr_scanner);
    }

}
