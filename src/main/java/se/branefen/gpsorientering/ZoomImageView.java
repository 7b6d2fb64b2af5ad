/*
 * Shows a bitmap through a Matrix so it can be panned, pinch-zoomed and optionally rotated, with
 * an overlay and two zoom button images drawn on top. setImageBitmap records the image size.
 * onMeasure then fits the whole image, or a padded content rectangle, and sets minZoom, maxZoom
 * and scale. Later matrix changes go through updateMatrix, which keeps the image within the view
 * and refreshes the inverse used by toImagePoint. ZoomScaleListener changes the package-private
 * matrix, scale and gestureState directly. Rotation, content rectangle and maximum zoom must be
 * set before the fitting pass meant to use them.
 */
package se.branefen.gpsorientering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.mapimport.MapOverlay2;

public final class ZoomImageView extends ImageView {
    /**
     * Maps image pixels to view pixels; any change must be followed by updateMatrix or
     * inverseMatrix goes stale.
     */
    Matrix matrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    int gestureState = 0;
    /**
     * Pinch zoom through onScale happens only while this is 0.
     */
    int zoomMode = 0;
    MapOverlay2 overlay = null;
    Bitmap zoomInBitmap = null;
    Bitmap zoomOutBitmap = null;
    float zoomInX = 0.0F;
    float zoomInY = 0.0F;
    float zoomOutX = 0.0F;
    float zoomOutY = 0.0F;
    float centerX = 0.0F;
    float centerY = 0.0F;
    private boolean buttonsPositioned = false;
    private boolean showZoomButtons = true;
    private int maxDimension = 0;
    boolean panEnabled = true;
    private boolean rotationEnabled = false;
    /**
     * Multiplies how far each pinch step departs from 1; useFastZoom sets it to 3.
     */
    float zoomSensitivity = 1.0F;
    PointF tempPointA = new PointF();
    PointF tempPointB = new PointF();
    int imageFitMode = 1;
    private float imageWidth = 0.0F;
    /**
     * -1 never equals a real width, so the first onMeasure always runs the fitting pass;
     * lastViewWidth works the same way.
     */
    private float lastImageWidth = -1.0F;
    private float imageHeight = 0.0F;
    private float imageHalfDiagonal = 0.0F;
    private float viewWidth = 0.0F;
    private float lastViewWidth = -1.0F;
    private float viewHeight = 0.0F;
    float minZoom = 1.0F;
    /**
     * maxZoom is this value times minZoom, so the limit is relative to the fit scale.
     */
    private float maxZoomBase = 500.0F;
    float maxZoom = 500.0F;
    /**
     * Current zoom factor, set by each fitting pass and kept equal to the matrix scale by zoomAt;
     * rotation leaves it unchanged.
     */
    float scale = 1.0F;
    private float rotationDegrees = 0.0F;
    private RectF cropRect = null;
    ZoomScaleListener gestureListener;
    ScaleGestureDetector scaleDetector;

   public ZoomImageView(MapOverlay2 overlay, Context context) {
      super(context);
      this.setClickable(true);
      this.overlay = overlay;
      this.zoomInBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_in_button);
      this.zoomOutBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.zoom_out_button);
      this.showZoomButtons = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_zoom_glass", false);
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      this.gestureListener = new ZoomScaleListener(this);
      this.scaleDetector = new ScaleGestureDetector(context, this.gestureListener);
      this.setScaleType(ImageView.ScaleType.MATRIX);
      this.setImageMatrix(this.matrix);
      this.setOnTouchListener(new MapTouchListener(this));
   }

   // Centers the image when it is smaller than the view, otherwise keeps its edges inside the view
   final void updateMatrix() {
      this.setImageMatrix(this.matrix);
      // Pads the image by 5% of its shorter side so a thin border may show around it, e.g. 20
      // pixels for a 400 by 600 image.
      float margin = Math.min(this.imageWidth, this.imageHeight) * 0.05F;
      float[] corners = new float[]{-margin, -margin, -margin, this.imageHeight + margin, this.imageWidth + margin, -margin, this.imageWidth + margin, this.imageHeight + margin};
      this.matrix.mapPoints(corners);
      float minX = corners[6];
      float maxX = corners[6];
      float minY = corners[7];
      float maxY = corners[7];

      // The box starts from the fourth corner and is widened by the other three, which covers
      // rotated images too.
      for (int i = 0; i < 3; ++i) {
         if (corners[i * 2] < minX) {
            minX = corners[i * 2];
         }

         if (corners[i * 2] > maxX) {
            maxX = corners[i * 2];
         }

         if (corners[i * 2 + 1] < minY) {
            minY = corners[i * 2 + 1];
         }

         if (corners[i * 2 + 1] > maxY) {
            maxY = corners[i * 2 + 1];
         }
      }

      // Per axis, a box narrower than the view is centred, e.g. minX 100 and maxX 700 in a 1000
      // wide view move by (1000-600)/2-100 = 100. A wider box moves only when a gap opens at one
      // edge, e.g. minX 50 shifts it by -50.
      if (maxX - minX < this.viewWidth) {
         this.matrix.postTranslate((this.viewWidth - (maxX - minX)) / 2.0F - minX, 0.0F);
      } else if (minX > 0.0F) {
         this.matrix.postTranslate(-minX, 0.0F);
      } else if (maxX < this.viewWidth) {
         this.matrix.postTranslate(this.viewWidth - maxX, 0.0F);
      }

      if (maxY - minY < this.viewHeight) {
         this.matrix.postTranslate(0.0F, (this.viewHeight - (maxY - minY)) / 2.0F - minY);
      } else if (minY > 0.0F) {
         this.matrix.postTranslate(0.0F, -minY);
      } else if (maxY < this.viewHeight) {
         this.matrix.postTranslate(0.0F, this.viewHeight - maxY);
      }

      this.setImageMatrix(this.matrix);
      // The inverse is refreshed only here, so toImagePoint is correct only after updateMatrix has
      // run on the latest matrix.
      this.matrix.invert(this.inverseMatrix);
   }

   // Scales a size according to the larger view dimension
   protected final int scaleSize(int size) {
      // The larger side is cached on first use; a call before layout sees 0 and measures again on
      // the next call.
      if (this.maxDimension == 0) {
         this.maxDimension = Math.max(this.getWidth(), this.getHeight());
      }

      // Sizes go by the larger view side, e.g. size 30 gives 15 up to 320, 20 below 640, 30 below
      // 960 and 45 from 960 on; the two smaller tiers never return less than 1.
      if (this.maxDimension <= 320) {
         return Math.max(size / 2, 1);
      }
      if (this.maxDimension < 640) {
         return Math.max(size * 2 / 3, 1);
      }
      return this.maxDimension >= 960 ? size * 3 / 2 : size;
   }

   public final void rotateTo(float degrees) {
      // While rotation is off or before the first measure nothing happens, and rotationDegrees
      // stays as it was. Otherwise the image turns by the difference around the view centre, e.g.
      // 15 degrees when going from 30 to 45.
      if (this.rotationEnabled && this.viewWidth != 0.0F) {
         this.matrix.postRotate(degrees - this.rotationDegrees, this.viewWidth / 2.0F, this.viewHeight / 2.0F);
         this.updateMatrix();
         this.rotationDegrees = degrees;
      }

   }

   public final void setContentRect(RectF rect) {
      // Pads every edge by 15% of the shorter side, e.g. a 200 by 100 rectangle grows by 15 each
      // way; it is used only at the next fitting pass in onMeasure.
      float padding = Math.min((rect.right - rect.left) * 0.15F, (rect.bottom - rect.top) * 0.15F);
      this.cropRect = new RectF(rect.left - padding, rect.top - padding, rect.right + padding, rect.bottom + padding);
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (this.overlay != null) {
         this.overlay.draw(canvas);
      }

      // Button places come from the first canvas only: zoom in starts 10 pixels right of centre,
      // zoom out ends 10 pixels left of it, both 5 from the top, and later size changes do not
      // move them.
      if (!this.buttonsPositioned) {
         int buttonWidth = this.zoomInBitmap.getWidth();
         this.zoomInBitmap.getHeight();
         this.zoomInX = (float)(canvas.getWidth() / 2 + 10);
         this.zoomInY = 5.0F;
         this.zoomOutX = (float)(canvas.getWidth() / 2 - buttonWidth - 10);
         this.zoomOutY = 5.0F;
         this.centerX = (float)(canvas.getWidth() / 2);
         this.centerY = (float)(canvas.getHeight() / 2);
         this.buttonsPositioned = true;
      }

      if (this.showZoomButtons) {
         canvas.drawBitmap(this.zoomInBitmap, this.zoomInX, this.zoomInY, null);
         canvas.drawBitmap(this.zoomOutBitmap, this.zoomOutX, this.zoomOutY, null);
      }

   }

   @Override
   protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      this.viewWidth = (float)View.MeasureSpec.getSize(widthMeasureSpec);
      this.viewHeight = (float)View.MeasureSpec.getSize(heightMeasureSpec);
      // Refits only when the view width or image width changed, so a change in height alone keeps
      // the current matrix.
      if (this.viewWidth != this.lastViewWidth || this.imageWidth != this.lastImageWidth) {
         float translateX = 0.0F;
         float translateY;
         // Smallest zoom that fits the whole image into the view
         if (this.imageHalfDiagonal != 0.0F && this.imageWidth != this.viewWidth) {
            // Reached only once a bitmap is set and its width differs from the view's; otherwise
            // minZoom keeps its last value. Without rotation, e.g. a 2000 by 1000 image in a 1000
            // by 800 view gives min(0.8, 0.5) = 0.5. With rotation, a 300 by 400 image has
            // half-diagonal 250, which in a 500 wide portrait view gives 2.
            if (this.rotationEnabled) {
               if (this.viewWidth < this.viewHeight) {
                  this.minZoom = this.viewWidth / this.imageHalfDiagonal;
               } else {
                  this.minZoom = this.viewHeight / this.imageHalfDiagonal;
               }
            } else {
               this.minZoom = Math.min(this.viewHeight / this.imageHeight, this.viewWidth / this.imageWidth);
            }
         }

         this.maxZoom = this.maxZoomBase * this.minZoom;
         this.scale = this.minZoom;
         // Fit and center the content rectangle when one is set
         if (this.cropRect != null) {
            float rectWidth = this.cropRect.right - this.cropRect.left;
            float rectHeight = this.cropRect.bottom - this.cropRect.top;
            if (this.rotationEnabled) {
               float halfDiagonal = (float)Math.sqrt(rectHeight * rectHeight + rectWidth * rectWidth) / 2.0F;
               if (this.viewWidth < this.viewHeight) {
                  this.scale = this.viewWidth / halfDiagonal;
               } else {
                  this.scale = this.viewHeight / halfDiagonal;
               }
            } else {
               this.scale = Math.min(this.viewHeight / rectHeight, this.viewWidth / rectWidth);
            }

            // Puts the rectangle centre on the view centre, e.g. a 400 by 200 rectangle at left
            // 100, top 50 in a 1000 by 800 view gets scale 2.5 and shifts of -250 and 25; this
            // scale is not clamped to minZoom or maxZoom.
            translateY = this.viewHeight / 2.0F - (rectHeight / 2.0F + this.cropRect.top) * this.scale;
            translateX = this.viewWidth / 2.0F - (rectWidth / 2.0F + this.cropRect.left) * this.scale;
         } else {
            translateY = 0.0F;
         }

         this.matrix.setScale(this.scale, this.scale);
         this.matrix.postTranslate(translateX, translateY);
         if (this.rotationEnabled) {
            this.matrix.postRotate(this.rotationDegrees, this.viewWidth / 2.0F, this.viewHeight / 2.0F);
         }

         this.updateMatrix();
         this.lastViewWidth = this.viewWidth;
         this.lastImageWidth = this.imageWidth;
      }

   }

   // Moves the given view point to the center of the view
   public final void panBy(float x, float y) {
      float dx = this.viewWidth / 2.0F - x;
      float dy = this.viewHeight / 2.0F - y;
      // Moves of at most one pixel on both axes are ignored. updateMatrix may clamp the move, so
      // the point need not end exactly at the centre. E.g. in a 1000 by 800 view, the point (600,
      // 300) shifts the image by -100 and 100.
      if (Math.abs(dx) > 1.0F || Math.abs(dy) > 1.0F) {
         this.matrix.postTranslate(dx, dy);
         this.updateMatrix();
         this.invalidate();
      }

   }

   @Override
   public final void setImageBitmap(Bitmap bitmap) {
      // Stores the size and half-diagonal for the next fitting pass; the matrix is not reset here.
      super.setImageBitmap(bitmap);
      this.imageWidth = (float)bitmap.getWidth();
      this.imageHeight = (float)bitmap.getHeight();
      this.imageHalfDiagonal = (float)Math.sqrt(this.imageHeight * this.imageHeight + this.imageWidth * this.imageWidth) / 2.0F;
   }

   public final PointF toImagePoint(PointF point) {
      float[] coords = new float[]{point.x, point.y};
      this.inverseMatrix.mapPoints(coords);
      return new PointF(coords[0], coords[1]);
   }

   public final PointF toScreenPoint(PointF point) {
      float[] coords = new float[]{point.x, point.y};
      this.matrix.mapPoints(coords);
      return new PointF(coords[0], coords[1]);
   }

   public final void hideZoomButtons() {
      this.showZoomButtons = false;
   }

   public final void setMaxZoom(float maxZoom) {
      this.maxZoomBase = maxZoom;
   }

   public final void useFastZoom() {
      this.zoomSensitivity = 3.0F;
   }

   public final void setZoomMode(int zoomMode) {
      this.zoomMode = zoomMode;
   }

   public final void setPanEnabled(boolean panEnabled) {
      this.panEnabled = panEnabled;
   }

   public final void setRotationEnabled(boolean rotationEnabled) {
      this.rotationEnabled = rotationEnabled;
   }

   public final float getImageHeight() {
      return this.imageHeight;
   }

   public final float getImageWidth() {
      return this.imageWidth;
   }

   public final float getScale() {
      return this.scale;
   }
}
