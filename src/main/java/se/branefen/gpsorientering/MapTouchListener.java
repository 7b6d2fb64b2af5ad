package se.branefen.gpsorientering;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Routes touches on a ZoomImageView to panning, taps on the zoom buttons, or the overlay,
 * depending on zoomMode.
 */
final class MapTouchListener implements View.OnTouchListener {
		
		final ZoomImageView mapView;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Scaling and translation event
			mapView.scaleDetector.onTouchEvent(event);
			
			// Handle touch events here...			
			PointF currentPoint = new PointF(event.getX(), event.getY());
			
			// Prioritize events related to the selected map mode
			if (mapView.zoomMode == 0) {
				
				// Events not consumed by the overlay move or zoom the image
				if (mapView.overlay == null || !mapView.overlay.handleTouch(event)) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mapView.tempPointA.set(event.getX(), event.getY());
					// tempPointA tracks the last pan position, and tempPointB keeps the touch-down
					// point for tap detection on release.
					mapView.tempPointB.set(mapView.tempPointA);
					if (mapView.panEnabled) {
						// Start panning the image
						mapView.gestureState = 1;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mapView.gestureState == 1) {
						Matrix matrix = mapView.matrix;
						// Translates by the movement since the previous event, then moves the
						// reference point so deltas do not add up twice.
						matrix.postTranslate(currentPoint.x - mapView.tempPointA.x, currentPoint.y - mapView.tempPointA.y);
						mapView.tempPointA.set(currentPoint.x, currentPoint.y);
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Pinch zoom gesture finished
					mapView.gestureState = 0;
					break;
				case MotionEvent.ACTION_UP:
					mapView.gestureState = 0;
					// A tap means movement under 3 px on both axes. Moving (2, 2) counts as a tap,
					// but (3, 0) does not.
					int x = (int)Math.abs(currentPoint.x - mapView.tempPointB.x);
					int y = (int)Math.abs(currentPoint.y - mapView.tempPointB.y);
					// If the touch-point has hardly moved, consider this a 'simple tap'
					if (x < 3 && y < 3) {
							// Detect taps on zoom buttons
							int iw = mapView.zoomOutBitmap.getWidth();
							int ih = mapView.zoomOutBitmap.getHeight();
							// The hit area extends 5 px around each button. Both buttons use the
							// zoom-out bitmap's size.
							if (currentPoint.x >= mapView.zoomInX - 5 && currentPoint.x < mapView.zoomInX + iw + 5 && currentPoint.y >= mapView.zoomInY - 5 && currentPoint.y < mapView.zoomInY + ih + 5) {
								// Zoom In button override normal tap behavior
								mapView.gestureListener.zoomAt(1.4f, mapView.centerX, mapView.centerY);
							}
							// 1.4 times 0.7 is 0.98, so zooming in and then out leaves the scale
							// about 2% smaller.
							if (currentPoint.x >= mapView.zoomOutX - 5 && currentPoint.x < mapView.zoomOutX + iw + 5 && currentPoint.y >= mapView.zoomOutY - 5 && currentPoint.y < mapView.zoomOutY + ih + 5) {
								// Zoom Out button override normal tap behavior
								mapView.gestureListener.zoomAt(0.7f, mapView.centerX, mapView.centerY);
							}
					}
					break;
				}
				}
			} else if (mapView.overlay != null) {
				// Outside zoom mode 0, every touch goes to the overlay and its result is ignored.
				mapView.overlay.handleTouch(event);
			}
			
			// Trigger the rendering of the matrix transform to the image
			mapView.updateMatrix();
			// Runs for every event, whichever branch handled it.
			mapView.invalidate();
					
			// Return 'true' if event was consumed by this method
			return true;		
		}
	
	MapTouchListener(ZoomImageView zoomImageView) {
		mapView = zoomImageView;
	}	
}
