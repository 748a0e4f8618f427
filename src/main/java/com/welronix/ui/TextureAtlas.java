package com.welronix.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welronix.system.ImageManager;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.MathUtilities;
import com.welronix.util.WeakHashtable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/** A TextureAtlas is a collection of images all loaded as a single texture
 * 
 */
public class TextureAtlas {
	/** Represents a subtexture of the TextureAtlas */
	public static class SubtextureInfo {
		public String name;
		public int x;
		public int y;
		public int width;
		public int height;

		public float texMaxX;
		public float texMaxY;
		public float texMinX;
		public float texMinY;
	}

	protected static WeakHashtable cache = new WeakHashtable();
	private static LayoutDictionary nameMap = Layout.getDefaultResources().getChildDictionary("atlases.filemap", true);
	private static LayoutDictionary metadataMap = Layout.getDefaultResources().getChildDictionary("atlases.metadatamap", true);

	private Hashtable textures;
	protected Texture2D texture;

	/** A scratch buffer for reading strings out of an archive, reused between reads. If the literal bytes need to be kept
	 * around, they will need to be cloned.
	 */
	private byte[] buffer;

	// Bitmap.setDensity is looked up by reflection, as it may not exist on every platform version.
	private static Method	setDensity;
	
	static {
		setDensity = null;
		try {
			setDensity = Bitmap.class.getMethod("setDensity", new Class[]{int.class});
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		}
	}

	protected TextureAtlas() {
	}

	protected TextureAtlas(String filename) {
		InputStream stream = ResourceLoader.getInstance().loadResource(filename);
		if (stream == null) throw new IllegalArgumentException("Specified file name doesn't exist: " + filename);
		DataInputStream dis = new DataInputStream(stream);
		try {
			buffer = new byte[4];
			dis.readFully(buffer);
			if (buffer[0] != 'A' || buffer[1] != 'T' || buffer[2] != 'L' || buffer[3] != 'S') throw new IllegalArgumentException(
					"Unrecognized file format");
			int version = dis.readInt();
			if (version != 1) throw new IllegalArgumentException("Unsupported archive version: " + version);
			int textureFormat;
			String textureFileNameOrOriginalTextureName = readString(dis);
			// The archive's name is looked up in the file map and used as is when unmapped;
			// metadata is always keyed by the unmapped name.
			String textureFileName = nameMap.getString(textureFileNameOrOriginalTextureName);
			if (textureFileName == null) textureFileName = textureFileNameOrOriginalTextureName;
			LayoutDictionary metadata = metadataMap.getChildDictionary(textureFileNameOrOriginalTextureName, true);
			String formatName = metadata.getString("format");
			textureFormat = Texture2D.getFormatFromString(formatName);
			texture = Texture2D.createTextureFromFile(textureFileName, textureFormat);
			// Kept as float so the coordinate divisions below give fractions rather than integer
			// results.
			float width = texture.getWidth();
			float height = texture.getHeight();
			texture.setTextureWrap(false);
			int count = dis.readInt();
			textures = new Hashtable(count);
			for (int i = 0; i < count; i++) {
				SubtextureInfo info = new SubtextureInfo();
				info.name = readString(dis);
				info.x = dis.readInt();
				info.y = dis.readInt();
				info.width = dis.readInt();
				info.height = dis.readInt();
				info.texMinX = (info.x) / width;
				info.texMaxX = (info.x + info.width) / width;
				// Archive entries take y as the upper edge, so the region runs from y - height up
				// to y. Example: y = 64, height = 32 and texture height 256 give texMinY 0.125 and
				// texMaxY 0.25.
				info.texMaxY = (info.y) / height;
				info.texMinY = (info.y - info.height) / height;
				textures.put(info.name, info);
			}
		} catch (IOException e) {
			throw new RuntimeException("Unexpected exception reading atlas file " + e);
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}
		// readString is used only during construction, so the buffer is dropped once loading
		// completes.
		buffer = null;
	}
	
	/**
	 * Creates a TextureAtlas dynamically, without needing a pre-made .atlas
	 * file.  The specified images are drawn into a single texture and a
	 * TextureAtlas.SubtextureInfo is created for each bitmap, keyed by its name.
	 * All images are assumed to have the size of the first one.
	 * @param bitmapNames filenames to create bitmaps from
	 * @param format the format of all bitmaps passed in
	 */
	public TextureAtlas( Vector bitmapNames, int format ){
		// An empty vector fails at elementAt(0), since the first bitmap sets the cell size.
		int count = bitmapNames.size();
		textures = new Hashtable(count);
		
		// The size of the first bitmap is used as the cell size for all bitmaps.
		Bitmap bitmap0 = ImageManager.getImage((String)bitmapNames.elementAt(0));
		int smallW = bitmap0.getWidth();
		int smallH = bitmap0.getHeight();
		
		// We'll need to make our bitmap a multiple and a power-of-2 hence the
		// nested loops and ugliness below:
		int bestIx= -1;
		int bestIy= -1;
		int minLogX = MathUtilities.log2(smallW);
		int minLogY = MathUtilities.log2(smallH);
		// i stays below this bound, so a fitting texture never exceeds 2^19 pixels in area; if
		// nothing fits, bestIx and bestIy stay -1.
		int maxLog = 20;
		int minCombo = minLogX+minLogY;
		int smallestSizeSquared = Integer.MAX_VALUE;
		// Outer index i is the combined power-of-two exponent, tried from smallest upward; the
		// loop ends after the first i that yields any fit, so the smallest texture area wins.
		// Within that i, the width/height pair with the lowest ix*ix + iy*iy wins, and ties keep
		// the first one found. Example: five 32x32 images first fit at i = 13, and 64x128 wins
		// over 32x256 and 128x64.
		for( int i = minCombo; i < maxLog && bestIx < 0; i++ ){
			for( int j = minLogX; j <= i - minLogY; j++ ){
				int ix = (int)(Math.pow(2, j));
				int colX = ix / smallW;
				for( int k = minLogY; k <= i - j;  k++ ){
					int iy = (int)Math.pow(2, k) ;
					int colY = iy / smallH;
					if( (colX*colY) >= count ){
						// Check minimize:
						int sizeSquared = ix*ix + iy*iy;
						if( sizeSquared < smallestSizeSquared ){
							smallestSizeSquared = sizeSquared;
							bestIx = ix;
							bestIy = iy;
						}
					}
				}
			}
		}
		
		boolean hasAlpha = false; // default...
		// Only these format values get an ARGB_8888 bitmap; every other value gets RGB_565, which
		// has no alpha.
		switch(format){
			case 3:
			case 5:
			case 8:
			case 9:
				hasAlpha = true;
				break;
		}
		
		// TODO: Deal with case when even the biggest Texture2D fails (less likely and
		// obviously more costly).
		Bitmap bitmap = Bitmap.createBitmap(
				bestIx,
				bestIy,
				(hasAlpha)?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
		// Create a canvas to draw into this bitmap.
		Canvas canvas = new Canvas(bitmap);
		// Loop over all bitmaps.
		Paint paint = new Paint();
		int destX=0;
		int destY = 0;
		// Clear with black, alpha=0
		if( hasAlpha )
			canvas.drawARGB(0,0,0,0);
		// Cells fill row by row, numCols to a row; destX wraps to 0 and destY advances.
		int numCols = bestIx / smallW;
		for( int bitmapCount = 0; bitmapCount < count; bitmapCount++ ){
			String bitmapName = (String)bitmapNames.elementAt(bitmapCount);
			Bitmap source = ImageManager.getImage(bitmapName);
			SubtextureInfo info = new SubtextureInfo();
			info.name = bitmapName;
			info.width = smallW;
			info.height = smallH;
			info.x = destX * smallW;  // in destination, not small
			info.y = destY * smallH;
			// Update info texture coords based on texture width and height.
			info.texMinX = (info.x*1.0f)/(bestIx*1.0f);
			info.texMaxX = ((info.x+info.width)*1.0f)/(bestIx*1.0f);
			info.texMinY = (info.y*1.0f)/(bestIy*1.0f);
			info.texMaxY = ((info.y+info.height)*1.0f)/(bestIy*1.0f);
			
			textures.put(bitmapName, info);
			if( setDensity != null )
			{
				try
				{
					// DENSITY_NONE makes drawBitmap copy pixels unscaled, so each cell stays
					// exactly smallW by smallH.
					setDensity.invoke(source, Bitmap.DENSITY_NONE);
				}
				catch( Exception e ){
					// Ignore
				}
			}
			canvas.drawBitmap(source,info.x, info.y, paint);
			destX++;
			if( destX >= numCols ){
				destX = 0;
				destY++;
			}
		}
		
		texture = Texture2D.createThrowawayTextureFromBitmap(bitmap);
	}
	
	public static TextureAtlas getAtlasNamed(String filename) {
		String fileFromMap = (String) nameMap.get(filename);
		String cacheFilename = filename;
		// The cache is keyed by the mapped file name, so names that map to the same file share one
		// atlas.
		if (fileFromMap != null) cacheFilename = fileFromMap;
		TextureAtlas atlas = (TextureAtlas) cache.get(cacheFilename);
		if (atlas == null) {
			atlas = new TextureAtlas("/" + cacheFilename);
			cache.put(cacheFilename, atlas);
		}
		return atlas;
	}

	private String readString(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		// The buffer only grows, so one array serves every string in the file.
		if (buffer.length < length) buffer = new byte[length];
		dis.readFully(buffer, 0, length);
		return new String(buffer, 0, length, "UTF-8");
	}

	/** Returns a texture subdivision with the specified name. This will return null if the subtexture name does not exist in
	 * this atlas.
	 * 
	 * @param spriteName the name of the texture subdivision to return
	 * @return the texture info if it exists, and null otherwise */
	public SubtextureInfo getInfoForSprite(String spriteName) {
		return (SubtextureInfo) textures.get(spriteName);
	}

	public Texture2D getTexture() {
		return texture;
	}
}
