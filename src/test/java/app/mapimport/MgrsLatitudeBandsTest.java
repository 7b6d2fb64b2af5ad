/*
 * Checks the latitude band letter for latitudes north and south, at the equator and at 80 degrees.
 */
package app.mapimport;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MgrsLatitudeBandsTest {
    @Test
    public void bandLettersNorthSouthAndTheBandJustBelowTheEquator() {
        MgrsLatitudeBands bands = new MgrsLatitudeBands();
        assertEquals("V", bands.latitudeBand(59.33));
        assertEquals("N", bands.latitudeBand(0.0));
        assertEquals("X", bands.latitudeBand(80.0));
        assertEquals("H", bands.latitudeBand(-33.9));
        // At -0.5 the band is M, the one that ends at the equator.
        assertEquals("M", bands.latitudeBand(-0.5));
    }
}
