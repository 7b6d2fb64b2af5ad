package app.mapimport;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files with the given extension, for example "gpx" or "xml", in any letter case.
 */
public final class GpxFileFilter implements FilenameFilter {

	private final String extension;

	public GpxFileFilter(String extension) {
		this.extension = "." + extension.toLowerCase();
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.toLowerCase().endsWith(extension) && new File(dir, name).isFile();
	}
}
