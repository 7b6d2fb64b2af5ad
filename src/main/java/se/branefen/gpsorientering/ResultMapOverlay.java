/*
 * Draws the result map's overlay and handles touch on it. In view mode 1 it adds playback buttons,
 * the elapsed time and the zoom level. It always draws a horizontal distance axis with ticks at
 * each control, then time cursors for compared routes and the runner's own route. Touch either
 * goes to the activity's button handler or drags the time cursor along the axis. Drag state and
 * playbackTime live on the activity, where drawing and touch both read them.
 */
package se.branefen.gpsorientering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import app.mapimport.MapOverlay2;

final class ResultMapOverlay implements MapOverlay2 {
    final ResultMapActivity activity;
    private boolean firstFrame;

    ResultMapOverlay(final ResultMapActivity context) {
        this.activity = context;
        this.firstFrame = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Leg box visibility is brought up to date before anything is drawn.
        if (activity.needsRefresh) {
            ResultMapActivity.updateLegBoxVisibility(activity);
        }
        int w = activity.touchView.getWidth();
        int h = activity.touchView.getHeight();
        // On the first frame only, a white bitmap sized to the view is set as its image. The view
        // must already be laid out, because a zero width or height makes createBitmap throw.
        if (firstFrame) {
            firstFrame = false;
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            bitmap.eraseColor(Color.WHITE);
            activity.touchView.setImageBitmap(bitmap);
        }
        if (activity.viewMode == 1) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawBitmap(activity.restartBitmap, activity.restartPos.x, activity.restartPos.y, null);
            canvas.drawBitmap(activity.playPauseBitmap, activity.playPausePos.x, activity.playPausePos.y, null);
            canvas.drawBitmap(activity.zoomOutBitmap, activity.zoomOutPos.x, activity.zoomOutPos.y, null);
            canvas.drawBitmap(activity.zoomInBitmap, activity.zoomInPos.x, activity.zoomInPos.y, null);
            paint.setColor(Color.GREEN);
            paint.setTextSize(activity.touchView.scaleSize(35));
            paint.setColor(Color.BLACK);
            // Elapsed playback time is drawn at the previous-leg position.
            canvas.drawText(activity.formatDuration(activity.playbackTime), activity.prevLegPos.x, activity.prevLegPos.y, paint);
            String zoomText = Integer.toString(activity.zoomLevel) + "x";
            // The zoom text ends near the next-leg position, shifted left by a rough width
            // estimate. For "2x" that is 2·35/3 = 23 in integer arithmetic, then scaled.
            canvas.drawText(zoomText, activity.nextLegPos.x - activity.touchView.scaleSize(zoomText.length() * 35 / 3), activity.nextLegPos.y, paint);
        }

        int lineWidth = activity.touchView.scaleSize(4);
        int tickSize = activity.touchView.scaleSize(24);
        int textSize = activity.touchView.scaleSize(25);
        int textAdjust = activity.touchView.scaleSize(8);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        // The axis runs from 1/20 of the width to 19/20, with integer division. A 1080-pixel view
        // gives 54 to 1026. The baseline sits an unscaled 100 pixels above the bottom.
        float startX = activity.touchView.getWidth() / 20;
        float endX = activity.touchView.getWidth() - startX;
        float baselineY = activity.touchView.getHeight() - 100;
        paint.setColor(Color.BLACK);
        canvas.drawLine(startX, baselineY, endX, baselineY, paint);
        canvas.drawLine(startX, baselineY - tickSize, startX, baselineY + tickSize, paint);
        canvas.drawLine(endX, baselineY - tickSize, endX, baselineY + tickSize, paint);
        // Each tick sits at the running total of "dist" over distanceScale. With a span of 972,
        // distanceScale 3000 and a total of 750, the tick lands at 54 + 243 = 297. The last row is
        // never drawn, and finish rows get no tick or label.
        if (!activity.splitRows.isEmpty()) {
            float dist = 0f;
            paint.setStrokeWidth(activity.mapView.scaleSize(4));
            for (int i = 0; i < activity.splitRows.size() - 1; i++) {
                boolean isFinish = activity.splitRows.get(i).get("chp").equals("finish");
                // Every row needs "chp", "dist" and "name" entries, and "dist" must parse as a
                // float.
                float d1 = Float.parseFloat(activity.splitRows.get(i).get("dist"));

                dist += d1;
                float ctrx = startX + (endX - startX) * dist / activity.distanceScale;
                if (!isFinish) {
                    canvas.drawLine(ctrx, baselineY, ctrx, baselineY + tickSize / 2, paint);
                    canvas.drawText(activity.splitRows.get(i).get("name"), ctrx - textAdjust,
                            baselineY + tickSize / 2 + activity.mapView.scaleSize(20), paint);
                }

            }
        }
        // Compared-route cursors are drawn only for race type 0 and are numbered from 1. The
        // runner's own cursor, index 0, is drawn last so it sits on top.
        if (!activity.compareRoutes.isEmpty() && activity.raceType == 0) {
            for (int i = 0; i < activity.compareSplits.size(); i++) {
                ResultMapActivity.drawTimeCursor(activity, canvas, activity.compareSplits.elementAt(i), startX, endX, baselineY, i + 1);
            }
        }
        ResultMapActivity.drawTimeCursor(activity, canvas, activity.splitRows, startX, endX, baselineY, 0);

    }


    @Override
    public boolean handleTouch(MotionEvent event) {
        boolean refresh = false;
        PointF here = new PointF(event.getX(), event.getY());
        // Only the initial press is passed to the button handler.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            refresh = ResultMapActivity.handleButtonTap(activity, here);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // This must match the baseline formula in draw. A press within scaleSize(30) of
                // both the cursor and the baseline starts a drag.
                float baselineY = activity.touchView.getHeight() - 100;
                if (Math.abs(here.x - activity.cursorX) < activity.mapView.scaleSize(30) &&
                        Math.abs(here.y - baselineY) < activity.mapView.scaleSize(30)) {
                    activity.initDx = here.x;
                    // The finger's offset from the cursor is kept, so the cursor does not jump to
                    // the finger while dragging.
                    activity.initPx = activity.initDx - activity.cursorX;
                    activity.dragging = true;
                    return true;
                }
                break;
            // Release always ends the drag and consumes the event.
            case MotionEvent.ACTION_UP:
                activity.initDx = activity.initPx = 0f;
                activity.dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activity.dragging) {
                    activity.initDx = here.x;
                    float mx = activity.initDx - activity.initPx;
                    float startX = activity.touchView.getWidth() / 20;
                    float endX = activity.touchView.getWidth() - startX;
                    // The position is clamped to the axis and mapped linearly onto totalSeconds.
                    // With an axis of 54 to 1026, a finger at 540 and 3600 seconds, the result is
                    // 486/972 · 3600 = 1800.
                    mx = Math.min(endX, mx);
                    mx = Math.max(startX, mx);
                    activity.playbackTime = (long) ((mx - startX) / (endX - startX) * activity.totalSeconds);
                    return true;
                }
                break;
        }
        // Events that are not a drag report whether the button tap asked for a redraw.
        return refresh;
    }
}
