package app.mapimport;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * What a ZoomImageView draws over its image and asks first about touches. ZoomImageView calls
 * draw after the image; MapTouchListener calls handleTouch, and a true return ends the view's own
 * pan and zoom for that event.
 */
public interface MapOverlay2 {
    void draw(Canvas canvas);

    boolean handleTouch(MotionEvent event);
}
