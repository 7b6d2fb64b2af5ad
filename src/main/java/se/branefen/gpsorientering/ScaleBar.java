/*
 * Works out a map scale bar with a round length in metres. updateScale measures the ground
 * distance across a fixed stretch of the view, picks a round length and then stretches the bar's
 * end to fit it. Callers must run updateScale before reading the getters, which only return the
 * values it computed.
 */
package se.branefen.gpsorientering;

import android.graphics.PointF;
import android.location.Location;

import app.mapimport.GeoPoint;

public final class ScaleBar {
    private float startX = 0;
    private float endX = 0;
    private float baselineY = 0;
    private int scaleMeters = 1;
    private MapCalibration model;
    private ZoomImageView view;

    public ScaleBar(ZoomImageView view, MapCalibration model) {
        this.view = view;
        this.model = model;
    }

    public void updateScale() {
        // The trial bar spans 5% to 23% of the view width, scaleSize(50) above the bottom. Both
        // ends are converted from view to image to latitude and longitude before the distance is
        // measured.
        startX = 0.05f * view.getWidth();
        endX = 0.23f * view.getWidth();
        baselineY = view.getHeight() - view.scaleSize(50);
        PointF startView = new PointF(startX, baselineY);
        PointF startImage = view.toImagePoint(startView);
        PointF endView = new PointF(endX, baselineY);
        PointF endImage = view.toImagePoint(endView);
        GeoPoint startCoord = model.toLatLon(startImage);
        GeoPoint endCoord = model.toLatLon(endImage);
        float[] distanceResult = new float[1];
        Location.distanceBetween(startCoord.latitude, startCoord.longitude, endCoord.latitude, endCoord.longitude, distanceResult);
        float distance = distanceResult[0];
        int[] scaleRounding = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 10000000};
        int scaleIndex = 0;
        scaleMeters = 1;
        // Picks the first round value that is not below the distance. For 137 m the loop steps 1,
        // 2, 5 … 100, 200 and stops at 200.
        while (scaleMeters < distance && scaleIndex < scaleRounding.length) {
            scaleMeters = scaleRounding[scaleIndex++];
        }
        // Stretches the bar so it shows the round length. For 200 m over a measured 137 m the bar
        // grows by 200/137, about 1.46 times.
        endX = startX + (endX - startX) * scaleMeters / distance;
    }

    public int getScaleMeters() {
        return scaleMeters;
    }

    public float getEndX() {
        return endX;
    }

    public float getStartX() {
        return startX;
    }

    public float getBaselineY() {
        return baselineY;
    }

}
