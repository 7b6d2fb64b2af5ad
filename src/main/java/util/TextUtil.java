package util;

import android.content.Context;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Names, ids, time stamps and symbol geometry shared by the whole app.
 * A course file is "Name(id).gpx", a map file "id.jpg" (or another image type) beside "id.xml",
 * a result file "Course yyMMdd HHmm id.gpx", with " ABORTED" before ".gpx" for an aborted race.
 * An id is eight characters of a-z and 0-9, like "eh3dnhc4".
 */
public final class TextUtil {
    /** The characters that the name dialogs reject and list in their message. */
    static final String INVALID_CHARS = "/\\?%*:|\"<>&";
    static final String ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private TextUtil() {
    }

    public static String courseFileName(String name, String id) {
        return name + "(" + id + ").gpx";
    }

    /** "Name(12345678).gpx" gives "Name". A name without an id gives the name without extension. */
    public static String courseNameFromFile(String fileName) {
        String base = removeExtension(fileName);
        return hasIdSuffix(base) ? base.substring(0, base.length() - 10) : base;
    }

    /** "Name(12345678).gpx" gives "12345678", and a map file "12345678.jpg" gives "12345678". */
    public static String fileNameToId(String fileName) {
        String base = removeExtension(fileName);
        return hasIdSuffix(base) ? base.substring(base.length() - 9, base.length() - 1) : base;
    }

    private static boolean hasIdSuffix(String base) {
        int n = base.length();
        return n >= 10 && base.charAt(n - 10) == '(' && base.charAt(n - 1) == ')';
    }

    /** "a.b.gpx" gives "a.b"; a name without a dot stays as it is. */
    public static String removeExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName : fileName.substring(0, dot);
    }

    /**
     * The server file name of a published map: the id is also the key the map file is encrypted
     * with, so the name is a one-way digest of it (SHA-256, in hex).
     */
    public static String encodeName(String id) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8))) {
                sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes the characters that hasInvalidChars reports. */
    public static String sanitize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (INVALID_CHARS.indexOf(text.charAt(i)) < 0) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }

    public static boolean hasInvalidChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (INVALID_CHARS.indexOf(name.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    public static String newId() {
        char[] id = new char[8];
        for (int i = 0; i < id.length; i++) {
            id[i] = ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length()));
        }
        return new String(id);
    }

    // GPX time, always in UTC: "2024-05-01T09:30:00Z".
    private static SimpleDateFormat gpxTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String formatDateTime(Date date) {
        return gpxTime().format(date) + "Z";
    }

    /** Milliseconds of a GPX time; what follows the seconds (fraction, "Z") is not read. 0 when it is none. */
    public static long parseDateTime(String text) {
        Date date = gpxTime().parse(text.trim(), new ParsePosition(0));
        return date == null ? 0 : date.getTime();
    }

    /** Records something unexpected: where (tag), what (event) and the value involved. */
    public static void logEvent(Context context, String tag, String event, String detail) {
        Log.w(tag, event + ": " + detail);
    }

    public static void log(Context context, String tag, String event, String detail) {
        logEvent(context, tag, event, detail);
    }

    public static String join(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /**
     * The point distance away from (x, y) at angle degrees, counted counter-clockwise from the x
     * axis as on a map; screen y grows downwards, so the sine is subtracted.
     */
    public static float offsetX(double x, double angle, double distance) {
        return (float) (x + Math.cos(Math.toRadians(angle)) * distance);
    }

    public static float offsetY(double y, double angle, double distance) {
        return (float) (y - Math.sin(Math.toRadians(angle)) * distance);
    }

    public static float moveX(double x, double angle, double distance) {
        return offsetX(x, angle, distance);
    }

    public static float moveY(double y, double angle, double distance) {
        return offsetY(y, angle, distance);
    }

    public static float projectX(double x, double angle, double distance) {
        return offsetX(x, angle, distance);
    }

    public static float projectY(double y, double angle, double distance) {
        return offsetY(y, angle, distance);
    }

    /** The angle, in degrees, of a step up and right (the callers pass y upwards, as offsetY takes it). */
    public static double angleOf(double up, double right) {
        return Math.toDegrees(Math.atan2(up, right));
    }

    /** The same angle within [0, 360). */
    public static double normalizeAngle(double angle) {
        double a = angle % 360.0;
        return a < 0 ? a + 360.0 : a;
    }
}
