/*
 * Checks TextUtil's helpers with no Android runtime: building and splitting course file names of
 * the form name(id).gpx, making eight-character ids, finding and removing characters the name
 * dialogs reject, and writing and reading GPX UTC time stamps.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class TextUtilTest {
    @Test
    public void courseFileNameRoundTripsToIdAndName() {
        String id = TextUtil.newId();
        // The name holds its own bracket pair, so the round trip proves the id is taken from the
        // final pair before .gpx.
        String file = TextUtil.courseFileName("Skogen (vår) 2.0", id);
        assertEquals("Skogen (vår) 2.0(" + id + ").gpx", file);
        assertEquals(id, TextUtil.fileNameToId(file));
        assertEquals("Skogen (vår) 2.0", TextUtil.courseNameFromFile(file));
        // Map files and course files without an id
        assertEquals("eh3dnhc4", TextUtil.fileNameToId("eh3dnhc4.jpg"));
        assertEquals("Old course", TextUtil.courseNameFromFile("Old course.gpx"));
        assertEquals("Run 240501 0930 7a1ehe6x ABORTED", TextUtil.removeExtension("Run 240501 0930 7a1ehe6x ABORTED.gpx"));
        // Text with no dot comes back unchanged.
        assertEquals("7a1ehe6x", TextUtil.removeExtension("7a1ehe6x"));
    }

    @Test
    public void idsAreEightLowerCaseLettersOrDigits() {
        String first = TextUtil.newId();
        for (int i = 0; i < 200; i++) {
            assertTrue(TextUtil.newId().matches("[a-z0-9]{8}"));
        }
        // Ids are random, so this only shows that two draws are not the same value.
        assertNotEquals(first, TextUtil.newId());
    }

    @Test
    public void namesWithCharactersTheDialogsRejectAreFoundAndCleaned() {
        assertFalse(TextUtil.hasInvalidChars("Åsa-Öst_2 (lätt)"));
        // All eleven characters are rejected, each one alone between two letters.
        for (char c : "/\\?%*:|\"<>&".toCharArray()) {
            assertTrue(TextUtil.hasInvalidChars("a" + c + "b"));
        }
        assertFalse(TextUtil.hasInvalidChars(""));
        // Rejected characters are dropped, not replaced: the slash, colon and question mark go and
        // the space stays.
        assertEquals("ab c", TextUtil.sanitize("a/b: c?"));
        assertEquals("", TextUtil.sanitize("<>"));
    }

    @Test
    public void timesAreGpxUtcStampsAndParseBack() {
        Date date = new Date(1714555800000L); // 2024-05-01 09:30:00 UTC
        String text = TextUtil.formatDateTime(date);
        assertEquals("2024-05-01T09:30:00Z", text);
        assertEquals(date.getTime(), TextUtil.parseDateTime(text));
        // The fraction .250 is dropped, so seven seconds add 7000 ms, not 7250.
        assertEquals(date.getTime() + 7000, TextUtil.parseDateTime("2024-05-01T09:30:07.250Z"));
        // Text that does not parse gives 0 rather than throwing.
        assertEquals(0, TextUtil.parseDateTime("no time"));
    }
}
