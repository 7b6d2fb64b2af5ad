/*
 * Maps a latitude to a band letter using paired tables of letters and ascending lower bounds, one
 * pair for southern and one for northern latitudes.
 */
package app.mapimport;

final class MgrsLatitudeBands {
    /**
     * Normal latitude zones
     */
    private char[] southBandLetters = { 'A', 'C', 'D', 'E', 'F', 'G',
                                    'H', 'J', 'K', 'L', 'M' };

    /**
     * Each bound lines up by index with the letter at the same position.
     */
    private int[] southBandLowerBounds = { -90, -84, -72, -64, -56, -48, -40, -32, -24, -16, -8 };

    private char[] northBandLetters = { 'N', 'P', 'Q', 'R', 'S', 'T',
                                    'U', 'V', 'W', 'X', 'Z' };

    private int[] northBandLowerBounds = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 84 };

    /**
     *
     * @param latitude The latitude
     * @return The latitude band letter for which the latitude band includes the given latitude
     */
    public String latitudeBand(double latitude) {
        // Floors the latitude to whole degrees, so 47.9 becomes 47 and -0.5 becomes -1.
        int band = (int) Math.floor(latitude);
        if(latitude < 0 && latitude > -1)
        {
            // -1 < latitude < 0: latBand = 'M'
            band = -1;
        }

        if (band >= 0) {
            // The value -2 marks "above every bound"; the loop stops at the last bound not above
            // band, so 47 passes 0 through 40, fails at 48 and picks index 5, 'T'.
            int index = -2;
            for (int i = 0; i < northBandLetters.length; i++) {
                if (band == northBandLowerBounds[i]) {
                    index = i;
                    break;
                } else if (band > northBandLowerBounds[i]) {
                    continue;
                } else {
                    index = i - 1;
                    break;
                }
            }
            // 84 and above choose the last letter, 'Z'; in the southern table -0.5 passes every
            // bound up to -8 and gets 'M'.
            if (index == -2) {
                index = northBandLetters.length - 1;
            }
            // Index -1 occurs only when band is below the first bound, and 0 keeps the array
            // access in range.
            if (index == -1) {
                index = 0;
            }
            return String.valueOf(northBandLetters[index]);
        } else {
            int index = -2;
            for (int i = 0; i < southBandLetters.length; i++) {
                if (band == southBandLowerBounds[i]) {
                    index = i;
                    break;
                } else if (band > southBandLowerBounds[i]) {
                    continue;
                } else {
                    index = i - 1;
                    break;
                }
            }
            if (index == -2) {
                index = southBandLetters.length - 1;
            }
            if (index == -1) {
                index = 0;
            }
            return String.valueOf(southBandLetters[index]);
        }
    }
}
