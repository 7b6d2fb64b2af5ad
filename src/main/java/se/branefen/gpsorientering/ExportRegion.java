package se.branefen.gpsorientering;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * One export format that CourseExportActivity offers: the scale (1:scale), the A4 orientation (1
 * landscape), the map region to export in map pixels, the white padding around it, and the pixel
 * step of the downscale.
 */
final class ExportRegion {
    final int scale;
    final int orientation;
    final Rect bounds;
    final Point offset;
    final int step;

    ExportRegion(Context context, int scale, int orientation, Rect bounds, Point offset, int step) {
        this.scale = scale;
        this.orientation = orientation;
        this.bounds = bounds;
        this.offset = offset;
        this.step = step;
    }
}
