package app.mapimport;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts every file (not folders) whose name ends with the given text; "" accepts all files.
 */
public final class AnyFileFilter implements FilenameFilter {

	private final String ending;

	public AnyFileFilter(String ending) {
		this.ending = ending;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(ending) && new File(dir, name).isFile();
	}
}
