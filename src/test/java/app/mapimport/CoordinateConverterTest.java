/*
 * Checks UTM conversion against computed grid values, round trips from grid text back to latitude
 * and longitude, southern-hemisphere northings, and the Norway and Svalbard zone choices.
 */
package app.mapimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoordinateConverterTest {
    private final CoordinateConverter converter = new CoordinateConverter();

    private String[] grid(double lat, double lon) {
        return converter.latLonToUtm(lat, lon).split(" ");
    }

    /** The meridian arc by numerical integration, for the northing on a central meridian. */
    private static double meridianArc(double latitude) {
        // Simpson's rule over the WGS 84 meridional radius of curvature: weights 1, 4, 2, ..., 4,
        // 1 over 10000 steps, with the sum multiplied by the step phi/n and divided by 3.
        double a = 6378137, f = 1 / 298.257223563, e2 = f * (2 - f), phi = Math.toRadians(latitude), sum = 0;
        int n = 10000;
        for (int i = 0; i <= n; i++) {
            double s = Math.sin(phi * i / n), weight = i == 0 || i == n ? 1 : i % 2 == 1 ? 4 : 2;
            sum += weight * a * (1 - e2) / Math.pow(1 - e2 * s * s, 1.5);
        }
        return sum * phi / n / 3;
    }

    @Test
    public void knownGridValues() {
        // Longitude 15 is the central meridian of zone 33, so the easting is the 500000 false
        // easting and the equator gives northing 0.
        assertEquals("33 N 500000.000 0.000", converter.latLonToUtm(0, 15));
        String[] nullIsland = grid(0, 0);
        assertEquals("31", nullIsland[0]);
        // Longitude 0 lies 3 degrees west of zone 31's central meridian, so the easting falls
        // below 500000.
        assertEquals(166021.443, Double.parseDouble(nullIsland[2]), 0.01);
        assertEquals(0, Double.parseDouble(nullIsland[3]), 0.001);
        String[] onMeridian = grid(59.3293, 21);
        assertEquals(500000, Double.parseDouble(onMeridian[2]), 0.001);
        // On zone 34's central meridian at 21 degrees, the northing is the meridian arc scaled by
        // 0.9996.
        assertEquals(0.9996 * meridianArc(59.3293), Double.parseDouble(onMeridian[3]), 0.001);
    }

    @Test
    public void stockholmAndCapeTownRoundTrip() {
        String stockholm = converter.latLonToUtm(59.3293, 18.0686);
        assertTrue(stockholm, stockholm.startsWith("34 V 33"));
        double[] back = converter.utmToLatLon(stockholm);
        assertEquals(59.3293, back[0], 1e-7);
        assertEquals(18.0686, back[1], 1e-7);

        String[] capeTown = grid(-33.9249, 18.4241);
        String[] mirrored = grid(33.9249, 18.4241);
        assertEquals("34", capeTown[0]);
        assertEquals("H", capeTown[1]);
        assertEquals(mirrored[2], capeTown[2]);
        // A southern northing is 10000000 minus the mirrored northern one, and the easting is
        // unchanged.
        assertEquals(10000000 - Double.parseDouble(mirrored[3]), Double.parseDouble(capeTown[3]), 0.002);
        back = converter.utmToLatLon(String.join(" ", capeTown));
        assertEquals(-33.9249, back[0], 1e-7);
        assertEquals(18.4241, back[1], 1e-7);
    }

    @Test
    public void norwayAndSvalbardZonesAndHemisphereLetters() {
        // By longitude alone, 5.32 east would fall in zone 31; at 60.39 north the Norway rule
        // widens zone 32.
        assertEquals("32", grid(60.39, 5.32)[0]);
        assertEquals("33", grid(78.22, 15.65)[0]);
        assertEquals("X", grid(78.22, 15.65)[1]);
        // The world-file screen names the hemisphere "N" or "H"
        assertTrue(converter.utmToLatLon("33 N 500000.0 6000000.0")[0] > 0);
        assertTrue(converter.utmToLatLon("33 H 500000.0 6000000.0")[0] < 0);
    }
}
