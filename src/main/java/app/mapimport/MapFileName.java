package app.mapimport;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The image file of a map in gpsorienteering/mapids, named by the map id and the image's own
 * extension (".jpg", ".png" or ".gif"). As a file filter it accepts the map images, all of them
 * when the id is "".
 */
public final class MapFileName implements FilenameFilter {

	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif" };

	private final String mapId;

	public MapFileName(String mapId) {
		this.mapId = mapId;
	}

	@Override
	public boolean accept(File dir, String name) {
		String lower = name.toLowerCase();
		for (String extension : IMAGE_EXTENSIONS) {
			if (lower.endsWith(extension)) {
				return mapId.equals("") || name.substring(0, name.length() - extension.length()).equals(mapId);
			}
		}
		return false;
	}

	/**
	 * The name of the map's image file, or id + ".jpg" when no image is stored.
	 */
	public String getFileName(Context context) {
		String[] names = new File(context.getFilesDir(), "/gpsorienteering/mapids").list(this);
		return names == null || names.length == 0 || mapId.equals("") ? mapId + ".jpg" : names[0];
	}
}
