// Stand-in for zxing-android-embedded's IntentIntegrator, which the app names qrscan.QrScanner (and
// scanner.QrScanner in MapsFragment, pointed here): it starts the barcode scanner's SCAN Intent for
// a result, and reads the scanned text from the result Intent; the camera is the device's.
package qrscan;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class QrScanner {
    /** The scan's request code; MainActivity hands each result it does not handle itself to parseActivityResult. */
    public static final int REQUEST_CODE = 0xc0de;
    /** The formats the app scans for. */
    public static final List<String> supportedFormats = Collections.singletonList("QR_CODE");

    private final Activity activity;
    private final Intent intent = new Intent("com.google.zxing.client.android.SCAN");

    public QrScanner(Activity activity) {
        this.activity = activity;
    }

    /** Asks the scanner for the supported formats only. */
    public void setDefaults() {
        intent.putExtra("SCAN_FORMATS", TextUtils.join(",", supportedFormats));
    }

    public void addExtra(String key, boolean value) {
        intent.putExtra(key, value);
    }

    public void addExtra(String key, int value) {
        intent.putExtra(key, value);
    }

    public void addExtra(String key, String value) {
        intent.putExtra(key, value);
    }

    public void startScan() {
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** The scan's result, holding null contents when the scan was cancelled; null for any other request. */
    public static QrScanResult parseActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return null;
        return new QrScanResult(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null);
    }
}
