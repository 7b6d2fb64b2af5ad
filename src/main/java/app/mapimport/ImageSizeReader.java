/*
 * Reads only an image's header through BitmapFactory and keeps its pixel size. A file that yields
 * no size throws IOException in the constructor, so every instance holds a positive width and
 * height.
 */
package app.mapimport;

import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Reads the size of an image file from its header, without decoding the pixels.
 */
public final class ImageSizeReader {

	private final int width;
	private final int height;

	public ImageSizeReader(File file) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating the bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Cannot read the image size of " + file);
		}
		width = options.outWidth;
		height = options.outHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
