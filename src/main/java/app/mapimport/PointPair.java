/*
 * Carries two GeoPoint references, set in the constructor and exposed only through getters.
 */
package app.mapimport;

/**
 * Holds a pair of points.
 */
public final class PointPair {

	private GeoPoint first;
    private GeoPoint second;

	public PointPair(GeoPoint first, GeoPoint second) {
		this.first = first;
		this.second = second;
	}

    public GeoPoint getSecond() {
        return second;
    }

    public GeoPoint getFirst() {
        return first;
    }
}
