/*
 * Loads bitmaps by layout-defined name, mapping each requested name to a unique file name through
 * a map that is refreshed whenever the default layout changes, and caches loaded bitmaps in a weak
 * table. initStatics must run before any lookup, since it creates the cache and fills the name and
 * metadata maps.
 */
package com.welronix.system;

import android.graphics.Bitmap;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.WeakHashtable;

public class ImageManager {
	private static WeakHashtable<String, Bitmap> bitmaps;
	private static LayoutDictionary bitmapNames;
	private static LayoutDictionary bitmapMetadata;
	
	private static Bitmap getBitmap(String fileName) {
		return ResourceLoader.getInstance().loadBitmap(fileName);
	}
	
	/**
	 * Resolves the name but neither reads nor fills the cache, so each call loads the file again.
	 */
	public static Bitmap getBitmapNoCache(String uniqueName) {
		uniqueName = getUniqueName(uniqueName);
		
		return getBitmap(uniqueName);
	}
	
	public static Bitmap getImage(String name) {
		String uniqueName = getUniqueName(name);
		
    	Bitmap bitmap = bitmaps.get(uniqueName);
    	if (bitmap == null) {
    		// A failed load is only logged and returns null; nothing is cached, so the next call
    		// tries again.
    		try {
    			bitmap = getBitmap(uniqueName);
    			bitmaps.put(uniqueName, bitmap);
    		} catch (Exception e) {
    			System.err.println("Error getting image " + name + " : "+e);
    		}
    	}
        return bitmap;
    }
	
	public static synchronized Bitmap getImageFromFile(String name) {
		// Skips the name map, so the cache key is the path minus one leading slash; an empty name
		// throws here.
		if (name.charAt(0) == '/') {
			name = name.substring(1);
		}
    	Bitmap bitmap = bitmaps.get(name);
    	if (bitmap == null) {
    		try {
    			bitmap = getBitmap(name);
    			bitmaps.put(name, bitmap);
    		} catch (Exception e) {
    			System.err.println("Error getting image " + name + " : "+e);
    		}
    	}
        return bitmap;
    }
	
	public static Bitmap getImageIfLoaded(String name) {
		return bitmaps.get(getUniqueName(name));
	}
	
	public static LayoutDictionary getImageMetadata(String name) {
		return bitmapMetadata.getDictionary(name);
	}
	
	private static String getUniqueName(String name) {
		String uniqueName = (String) bitmapNames.get(name);
		// Names missing from the map are logged and used unchanged.
		if (uniqueName == null) {
			System.err.println("Unknown image name: "+name+". Not defined in layout. Probably won't be found when we try to load it, either.");
		} else {
			name = uniqueName;
		}
		return name;
	}
	
	public static void initStatics() {
		bitmapNames = null;
		bitmaps = new WeakHashtable<String, Bitmap>();
		relayout();
		// Keeps both maps current after every layout change.
		Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener() {
			public void layoutChanged(LayoutDictionary layout) {
				relayout();
			}
		});
	}
	
	private static synchronized void relayout() {
		bitmapNames = Layout.getUniversalFileMap();
		bitmapMetadata = Layout.getUniversalMetadataMap();
	}

	private ImageManager() {}
}
