/*
 * Finds and decodes one PDF417 barcode in a binary bitmap with ZXing's detector and scanning
 * decoder. Detection runs once. Each set of eight corner points it returns is decoded with
 * codeword-width bounds taken from those corners and wrapped in a Result with the error-correction
 * level and any extra PDF417 metadata, and the first Result is returned. The reader keeps no
 * state, so reset has nothing to clear.
 */
package app.barcode.pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

import java.util.ArrayList;
import java.util.Map;

public final class Pdf417Reader implements Reader {
    @Override
    public final void reset() {
    }

    @Override
    public final Result decode(BinaryBitmap image) {
        return this.decode(image, (Map) null);
    }

    @Override
    public final Result decode(BinaryBitmap image, Map hints) {
        try {
            ArrayList results = new ArrayList();
            // False is the detector's multiple flag, so it looks for a single barcode; if no point
            // sets come back, the array below is empty and NotFoundException is thrown.
            PDF417DetectorResult detectorResult = Detector.detect(image, hints, false);

            for (ResultPoint[] points : detectorResult.getPoints()) {
                // Points 0 to 3 are outer corners and 4 to 7 the codeword-area corners. Each
                // outer-to-inner horizontal gap spans a start pattern (17 modules, the width of
                // one codeword) or a stop pattern (18 modules), so stop gaps are scaled by 17/18.
                // For example, a 36-pixel stop gap gives 36 * 17 / 18 = 34, matching a 34-pixel
                // start gap; multiplying first keeps integer precision.
                DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(), points[4], points[5], points[6], points[7],
                        Math.min(Math.min(distanceForMin(points[0], points[4]), distanceForMin(points[6], points[2]) * 17 / 18), Math.min(distanceForMin(points[1], points[5]), distanceForMin(points[7], points[3]) * 17 / 18)),
                        Math.max(Math.max(distanceForMax(points[0], points[4]), distanceForMax(points[6], points[2]) * 17 / 18), Math.max(distanceForMax(points[1], points[5]), distanceForMax(points[7], points[3]) * 17 / 18)));

                Result barcodeResult = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
                barcodeResult.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
                PDF417ResultMetadata meta = (PDF417ResultMetadata) decoderResult.getOther();
                if (meta != null) {
                    barcodeResult.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, meta);
                }
                results.add(barcodeResult);
            }
            Result[] result = (Result[]) results.toArray(new Result[results.size()]);
            if (result != null && result.length != 0 && result[0] != null) {
                return result[0];
            } else {
                throw NotFoundException.getNotFoundInstance();
            }
        } catch (Throwable thrown) {
            // T is inferred as RuntimeException here, so checked ZXing exceptions leave decode
            // unwrapped and undeclared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A missing point gives 0, which can never raise the maximum.
     */
    private static int distanceForMax(ResultPoint first, ResultPoint second) {
        return first != null && second != null ? (int) Math.abs(first.getX() - second.getX()) : 0;
    }

    /**
     * A missing point gives Integer.MAX_VALUE, which can never lower the minimum.
     */
    private static int distanceForMin(ResultPoint first, ResultPoint second) {
        return first != null && second != null ? (int) Math.abs(first.getX() - second.getX()) : Integer.MAX_VALUE;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
