/*
 * Loads files bundled as Android raw resources by name, optionally gunzipping them. A filename
 * becomes a resource name by dropping a leading slash and its last extension, then is looked up as
 * a "raw" identifier in the application's package. loadResource takes the gzip path for ".gz" or
 * any extension added through addCompressedExtension, kept in the one shared instance.
 */
package com.welronix.system;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.util.Set;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class ResourceLoader {
	private static ResourceLoader resourceLoader = new ResourceLoader();
	private Set compressedExtensions;
	private static BitmapFactory.Options bitmapOptions;
	static {
		bitmapOptions = new BitmapFactory.Options();
		// Turning off scaling keeps decoded bitmaps at their stored pixel size instead of
		// adjusting them for screen density.
		bitmapOptions.inScaled = false;
	}

	public static ResourceLoader getInstance() {
		return resourceLoader;
	}

	/**
	 * Example: "/img/logo.png" becomes "img/logo"; only the last dot is cut, so "a.b.gz" gives
	 * "a.b".
	 */
	private final static String getResourceName(String filename) {
		if (filename.startsWith("/"))
			filename = filename.substring(1);

		if (filename.contains(".")) {
			filename = filename.substring(0, filename.lastIndexOf('.'));
		}
		return filename;
	}

	private boolean isCompressedExtension(String filename) {
		if (filename != null) {
			int dotPosition = filename.lastIndexOf('.');
			if (dotPosition >= 0) {
				// The extension keeps its dot, e.g. ".dat", which is the form
				// addCompressedExtension stores.
				String ext = filename.substring(dotPosition);
				if (ext.equals(".gz")) {
					return true;
				}
				return (compressedExtensions != null && compressedExtensions.contains(ext));
			}
		}
		return false;
	}

	public void addCompressedExtension(String ext) {
		if (!ext.startsWith(".")) {
			ext = "." + ext;
		}
		if (compressedExtensions == null) {
			compressedExtensions = new Set();
		}
		compressedExtensions.add(ext);
	}
	
	/**
	 * True only if the resource opens as gzip and one byte can be read; a missing resource yields
	 * a null stream, whose read throws into the catch.
	 */
	public boolean isFileCompressed( String filename) {
		boolean compressed = false;
		InputStream in = null;
		try {
			in = loadCompressedResource(filename);
			in.read();
			compressed = true;
		} catch ( Exception e) {
			compressed = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return compressed;
	}

	public Bitmap loadBitmap(String filename) {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Resources res = app.getApplicationContext().getResources();
		return BitmapFactory.decodeResource(res, res.getIdentifier(getResourceName(filename), "raw", app.getPackage()), bitmapOptions);
	}

	public InputStream loadCompressedResource(String filename) {
		InputStream rawStream = null;
		try {
			rawStream = loadUncompressedResource(filename);
			// GZIPInputStream reads the gzip header in its constructor, so data that is not gzip
			// fails here, closing the raw stream and rethrowing unchecked.
			return rawStream != null ? new GZIPInputStream(rawStream) : null;
		} catch (Exception e) {
			if (rawStream != null) {
				try {
					rawStream.close();
				} catch (Exception ignored) {
				}
			}
			throw new RuntimeException();
		}
	}

	public InputStream loadResource(String filename) {
		return isCompressedExtension(filename) ? loadCompressedResource(filename) : loadUncompressedResource(filename);
	}

	/**
	 * Does nothing.
	 * 
	 * @param theDefaultCallSource
	 */
	public void setResourceLoaderSource(Class theDefaultCallSource) {
	}

	public InputStream loadUncompressedResource(String filename) {
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Resources res = app.getApplicationContext().getResources();
		int resourceId = res.getIdentifier(getResourceName(filename), "raw", app.getPackage());

		// getIdentifier gives 0 when nothing matches, so null marks a missing resource.
		return resourceId != 0 ? res.openRawResource(resourceId) : null;
	}

	public void removeCompressedExtension(String ext) {
		if (ext != null && !ext.startsWith(".")) {
			ext = "." + ext;
		}
		if (compressedExtensions != null) {
			compressedExtensions.remove(ext);
			// Dropping the emptied set leaves ".gz" as the only compressed extension.
			if (compressedExtensions.size() == 0) {
				compressedExtensions = null;
			}
		}
	}

}
