package app.mapimport;

/**
 * A point in a plane grid, for example UTM easting (x) and northing (y) in metres.
 */
public final class PointD {

	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
