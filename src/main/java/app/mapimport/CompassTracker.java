package app.mapimport;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public final class CompassTracker {
	private double smoothedAzimuth = 0;
	/***
	 * Bearing in degrees. Increases clockwise.
	 * Interval -180 <= b <= 180. 0 = North.
	 */
	private float bearing = 0;
	private static float[] magnetometerValues = null;
	private static float[] accelerometerValues = null;

	public void updateOrientation(final SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			magnetometerValues = event.values;
		}
		/*
		Create list (array) of values
		result: values[0]: azimuth, rotation around -z axis.
		values[1]: pitch, rotation around -x axis.
		values[2]: roll, rotation around y axis.
		Note: "Azimuth" in this case should be interpreted as in relation to
		magnetic north, not to true north.
		Note: All angles (azimuth, pitch, and roll) describe rotation of the
		DEVICE in relation to the Earth's magnetic field. Ie, the device
		is considered stationary, the Earth's magnetic field is considered
		to be rotating around the device in 3D space.
		*/
		if (accelerometerValues != null && magnetometerValues != null) {
			float[] values = new float[4];

			float[] R = new float[16];
			float[] I = new float[16];
			if (SensorManager.getRotationMatrix(R, I, accelerometerValues, magnetometerValues)) {

				SensorManager.getOrientation(R, values);

				// Azimuth in degrees
				double bearingActual = values[0]*180f; //-Math.PI..+Math.PI
				bearingActual=bearingActual / Math.PI;

				/*
				 * bearing smoothing
				 */
				if(bearingActual > smoothedAzimuth) {
					double b1 = bearingActual - smoothedAzimuth;
					if(b1 < 180) {
						smoothedAzimuth = smoothedAzimuth + (b1/20);
					} else {
						smoothedAzimuth = smoothedAzimuth + ((b1-360)/20);
					}
				} else {
					double b1 = smoothedAzimuth - bearingActual;
					if(b1 < 180) {
						smoothedAzimuth = smoothedAzimuth - (b1/20);
					} else {
						smoothedAzimuth = smoothedAzimuth + ((360-b1)/20);
					}
				}
				if(smoothedAzimuth < -180) {
					smoothedAzimuth = 180;
				} else if(smoothedAzimuth > 180) {
					smoothedAzimuth = -180;
				}

				/*
				 * Bearing gradual change
				 * keep sticking to bearing`s limits (0,360) or (-180,180) !!!
				 */
				double bearingDiff = smoothedAzimuth-bearing;
				if(bearingDiff>180) {
					bearingDiff=bearingDiff-360;
				} else if(bearingDiff<-180) {
					bearingDiff=bearingDiff+360;
				}
				if( Math.abs(bearingDiff) < 4 ) {
					// Slow change for small changes of direction.
					bearing = (float) (bearing+bearingDiff/100);
				} else if( Math.abs(bearingDiff) < 10 ) {
					double w = (Math.abs(bearingDiff)-4)*-95d/6d+100;
					bearing = (float) (bearing + bearingDiff/w);
				} else {
					// Faster change for large changes of direction
					bearing = (float) (bearing+ bearingDiff/5);
				}
				// If (for example) bearing is -179 deg go directly to +180 deg.
				if(bearing < -180)
				{
					bearing = 180;
				} else if(bearing > 180)
				{
					bearing = -180;
				}
			}
		}
	}

	public float getBearing() {
		float bearingPositive = bearing;
		if(bearing<0) {
			bearingPositive=360-Math.abs(bearing);
		}
		return bearingPositive;
	}
}
