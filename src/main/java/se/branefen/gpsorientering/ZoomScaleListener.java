/*
 * Turns pinch gestures on a ZoomImageView into zooms about the pinch focus, updating the view's
 * matrix and its scale field together so the two stay equal.
 */
package se.branefen.gpsorientering;

import android.view.ScaleGestureDetector;

final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ZoomImageView view;

    public final void zoomAt(float scaleFactor, float focusX, float focusY) {
        // E.g. a step of 1.1 at sensitivity 3 becomes 1.3, while a step of 0.5 becomes -0.5, which
        // the lower clamp replaces.
        float factor = (scaleFactor - 1.0F) * view.zoomSensitivity + 1.0F;
        float oldScale = view.scale;
        view.scale = view.scale * factor;
        // Clamp the scale to the allowed range and adjust the applied factor accordingly
        if (view.scale > view.maxZoom) {
            view.scale = view.maxZoom;
            // Recomputes the factor so the matrix lands exactly on the clamped scale, e.g. scale
            // 240, maxZoom 250 and step 1.1 give 250/240.
            factor = view.maxZoom / oldScale;
        } else if (view.scale < view.minZoom) {
            view.scale = view.minZoom;
            factor = view.minZoom / oldScale;
        }

        view.matrix.postScale(factor, factor, focusX, focusY);
        view.updateMatrix();
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        if (view.zoomMode == 0) {
            // Each step is limited to 0.5..2, and returning true makes the detector measure the
            // next step from this event.
            this.zoomAt(Math.min(Math.max(0.5F, detector.getScaleFactor()), 2.0F), detector.getFocusX(), detector.getFocusY());
        }

        return true;
    }

    ZoomScaleListener(ZoomImageView view) {
        this.view = view;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        view.gestureState = 2;
        return true;
    }
}
