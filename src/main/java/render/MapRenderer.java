package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.DisplayMetrics;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import qrcode.QrEncodeException;
import se.branefen.gpsorientering.MapCalibration;

/**
 * Draws what the screens show instead of a map image: the QR code of a course link, and the
 * plain background of a course without a map.
 */
public final class MapRenderer {

	/** The share of the bitmap that the course's bounds may fill. */
	private static final double FILL = 0.8;

	/**
	 * A QR code of the text, black on white, half the smaller side of the screen.
	 */
	public Bitmap render(Context context, String text) throws QrEncodeException {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int size = Math.max(200, Math.min(metrics.widthPixels, metrics.heightPixels) / 2);
		BitMatrix matrix;
		try {
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		} catch (WriterException | IllegalArgumentException e) {
			throw new QrEncodeException(e);
		}
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Calibrates the blank bitmap so that the box of the two corners (latitude, longitude in
	 * degrees, any two opposite corners) lies in its middle at an even scale. The bitmap keeps the
	 * background the caller gave it.
	 */
	public void render(MapCalibration calibration, Bitmap bitmap, double lat1, double lon1, double lat2, double lon2) {
		double north = Math.max(lat1, lat2), south = Math.min(lat1, lat2);
		double west = Math.min(lon1, lon2), east = Math.max(lon1, lon2);
		float[] distance = new float[1];
		double middle = (north + south) / 2;
		Location.distanceBetween(middle, west, middle, east, distance);
		double widthMeters = distance[0];
		Location.distanceBetween(north, west, south, west, distance);
		double heightMeters = distance[0];
		if (widthMeters < 1 && heightMeters < 1) {
			// One point: show some 200 m around it
			north += 0.001; south -= 0.001;
			heightMeters = 222;
		}
		double pixelsPerMeter = FILL * Math.min(bitmap.getWidth() / Math.max(widthMeters, 1),
				bitmap.getHeight() / Math.max(heightMeters, 1));
		float halfWidth = (float) (widthMeters * pixelsPerMeter / 2);
		float halfHeight = (float) (heightMeters * pixelsPerMeter / 2);
		float centerX = bitmap.getWidth() / 2f, centerY = bitmap.getHeight() / 2f;
		calibration.setPixelSize(1);
		calibration.coord1.latitude = north;
		calibration.coord1.longitude = west;
		calibration.coord2.latitude = south;
		calibration.coord2.longitude = east;
		calibration.setMapPoint1(centerX - halfWidth, centerY - halfHeight);
		calibration.setMapPoint2(centerX + halfWidth, centerY + halfHeight);
		calibration.coordSet1 = calibration.coordSet2 = true;
		calibration.mapSet1 = calibration.mapSet2 = true;
		calibration.calibrate();
	}
}
