// Stand-in for zxing-android-embedded's IntentResult, named qrscan.QrScanResult by the app: the
// text of a scan.
package qrscan;

public class QrScanResult {
    private final String contents;

    QrScanResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
