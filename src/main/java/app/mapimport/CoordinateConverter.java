/*
 * Projects WGS84 positions onto the Transverse Mercator grid of their UTM zone with series
 * expansions, and inverts that projection for a grid string. latLonToUtm picks the zone, projects
 * around that zone's central meridian and formats the result. utmToLatLon parses the same format
 * back and needs only the zone and the hemisphere that the band letter gives. Both directions
 * share the ellipsoid constants and centralMeridian.
 */
package app.mapimport;

import java.util.Locale;

/**
 * Converts WGS84 latitude/longitude to and from UTM grid strings "zone band easting northing",
 * for example "33 V 674032.357 6580821.991". A band letter from N up is the northern hemisphere,
 * one below N the southern (so "33 N" and "33 H" also name a hemisphere).
 */
public final class CoordinateConverter {

	/**
	 * Semi-major axis in metres and flattening of WGS84; E2 and EP2 are the first and second
	 * eccentricity squared, derived from them.
	 */
	private static final double A = 6378137.0;
	private static final double F = 1 / 298.257223563;
	private static final double E2 = F * (2 - F);
	private static final double EP2 = E2 / (1 - E2);
	/**
	 * Scale on the central meridian; eastings are shifted so that meridian lies at 500000 m, and
	 * southern northings by 10000000 m so they stay positive.
	 */
	private static final double K0 = 0.9996;
	private static final double FALSE_EASTING = 500000.0;
	private static final double FALSE_NORTHING = 10000000.0;

	private final MgrsLatitudeBands bands = new MgrsLatitudeBands();

	public String latLonToUtm(double latitude, double longitude) {
		// Six-degree zones are counted eastward from 180 W: longitude 15 gives floor(195 / 6) + 1
		// = 33, and longitude 180 gives 61, which wraps to zone 1.
		int zone = (int) Math.floor((longitude + 180) / 6) + 1;
		if (zone > 60) zone = 1;
		// The exceptions of the grid: south-west Norway and Svalbard
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) zone = 32;
		if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42) {
			// Only odd zones are used here; latitude 78, longitude 25 falls in zone 35.
			zone = longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;
		}
		double phi = Math.toRadians(latitude);
		double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
		double n = A / Math.sqrt(1 - E2 * sin * sin);
		double t = tan * tan;
		double c = EP2 * cos * cos;
		// Longitude offset from the zone's central meridian in radians, scaled by the cosine of
		// the latitude; both series run in powers of it.
		double a = cos * Math.toRadians(longitude - centralMeridian(zone));
		double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + FALSE_EASTING;
		double northing = K0 * (meridianArc(phi) + n * tan * (a * a / 2
				+ (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
		if (latitude < 0) northing += FALSE_NORTHING;
		// Locale.US keeps the decimal point a dot, which Double.parseDouble in utmToLatLon
		// expects.
		return String.format(Locale.US, "%d %s %.3f %.3f", zone, bands.latitudeBand(latitude), easting, northing);
	}

	/**
	 * Returns {latitude, longitude} of a grid string as latLonToUtm makes it.
	 */
	public double[] utmToLatLon(String utm) {
		String[] parts = utm.trim().split(" +");
		int zone = Integer.parseInt(parts[0]);
		// Only the hemisphere is read from the band; the northing then fixes the latitude.
		boolean north = Character.toUpperCase(parts[1].charAt(0)) >= 'N';
		double x = Double.parseDouble(parts[2]) - FALSE_EASTING;
		double y = Double.parseDouble(parts[3]) - (north ? 0 : FALSE_NORTHING);
		// Rectifying latitude from the meridian distance; phi1 below is the footpoint latitude
		// from its series in e1.
		double mu = y / K0 / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2 * E2 * E2 / 256));
		double e1 = (1 - Math.sqrt(1 - E2)) / (1 + Math.sqrt(1 - E2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
		double sin = Math.sin(phi1), cos = Math.cos(phi1), tan = Math.tan(phi1);
		double n1 = A / Math.sqrt(1 - E2 * sin * sin);
		double t1 = tan * tan;
		double c1 = EP2 * cos * cos;
		double r1 = A * (1 - E2) / Math.pow(1 - E2 * sin * sin, 1.5);
		double d = x / (n1 * K0);
		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;
		return new double[] { Math.toDegrees(phi), centralMeridian(zone) + Math.toDegrees(lambda) };
	}

	private static double centralMeridian(int zone) {
		// Zone 33 gives 33 * 6 - 183 = 15 degrees east; zone 1 gives -177.
		return zone * 6 - 183;
	}

	/** The length of the meridian from the equator to the latitude phi (radians). */
	private static double meridianArc(double phi) {
		double e4 = E2 * E2, e6 = e4 * E2;
		return A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}
}
