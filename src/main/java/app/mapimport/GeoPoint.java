package app.mapimport;

/**
 * A position in degrees: latitude first, then longitude.
 */
public final class GeoPoint {

	public double latitude;
	public double longitude;

	public GeoPoint() {
	}

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
