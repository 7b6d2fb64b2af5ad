package app.mapimport;

import java.io.File;

public final class PathUtil {

    /**
     * Plain concatenation with no separator added: File "maps" with "x.png" gives "mapsx.png".
     */
    public static String joinPath(File file, String suffix) {
        return file + suffix;
    }
}
