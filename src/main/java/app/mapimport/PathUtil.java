package app.mapimport;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public final class PathUtil {

    /**
     * Plain concatenation with no separator added: File "maps" with "x.png" gives "mapsx.png".
     */
    public static String joinPath(File file, String suffix) {
        return file + suffix;
    }

    /** Closes c when it is set; an error on close is ignored. */
    public static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        }
        catch (IOException ignored) {
        }
    }
}
