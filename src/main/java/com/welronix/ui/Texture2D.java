/*
 * Manages OpenGL ES 1.0 textures for the UI. It turns bitmaps, image files, paletted compressed
 * files and raw byte arrays into GL textures, cached by string keys prefixed "file:", "custom:" or
 * "junk:". Creation loads pixel data through a TextureDataProvider and queues the object. The GL
 * upload happens later in realize, reached through bind, which realizeDeferredLoadTextures calls
 * for each queued texture on the GL thread. Static state is shared by all textures: Pair cache
 * entries hold a weak reference, the GL name and size, and the textureBytes counter drives
 * automatic cleanup. initializeWithGL must run before any GL call, and after contextLost a
 * background thread reloads the surviving textures for re-upload.
 */
package com.welronix.ui;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.opengl.GLUtils;
import android.os.Build;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.IntVector;
import com.welronix.util.LittleEndianDataInputStream;
import com.welronix.util.MathUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Texture2D {

	/**
	 * Cache entry for one key. The texture is held only through a WeakReference, so the Texture2D
	 * object can be collected while its GL name, size and bytes per pixel stay recorded for
	 * rebuilding or deleting. An entry built with a null texture is a placeholder: its creator is
	 * still loading, and other threads wait on the entry's monitor until isPlaceholder is cleared.
	 */
	private static final class Pair {

		private TextureDataProvider dataProvider;
		private int textureID;
		private WeakReference texture2DReference;
		/**
		 * For a ScalableTexture this is the image width, not the padded width; byte estimates
		 * round it up to a power of two.
		 */
		private int width;
		private int height;
		private int bytesPerPixel;
		public boolean isPlaceholder;

		public Pair(String key, Texture2D texture) {
			if (texture != null) {
				textureID = texture.textureID;
				texture2DReference = new WeakReference(texture);
				width = texture.getWidth();
				height = texture.getHeight();
				bytesPerPixel = texture.getBytesPerPixel();
			} else {
				isPlaceholder = true;
			}
		}

		public int getBytesPerPixel() {
			return bytesPerPixel;
		}

		public TextureDataProvider getDataProvider() {
			return dataProvider;
		}

		public int getHeight() {
			return height;
		}

		/**
		 * Returns null both for placeholders, which have no reference, and once the weak reference
		 * has been cleared.
		 */
		public Texture2D getTexture() {
			return texture2DReference == null ? null : (Texture2D) texture2DReference.get();
		}

		public int getTextureID() {
			return textureID;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Turns a placeholder into a full entry and also copies the provider, so later byte
		 * accounting can call getProviderBytes; callers notify waiters afterwards.
		 */
		public void setTexture(Texture2D texture) {
			texture2DReference = new WeakReference(texture);
			textureID = texture.textureID;
			width = texture.getWidth();
			height = texture.getHeight();
			isPlaceholder = false;
			bytesPerPixel = texture.getBytesPerPixel();
			dataProvider = texture.provider;
		}
	}

	/**
	 * Pixel source for one texture; realize calls load to prepare data on the CPU, then
	 * copyTexture to fill the currently bound GL texture, then unload to drop the CPU copy.
	 */
	private interface TextureDataProvider {
		void copyTexture();

		void load();

		int getTextureWidth();

		int getTextureHeight();

		/**
		 * Size of the real image inside the texture; when it differs from the texture size,
		 * performCreate builds a ScalableTexture.
		 */
		int getImageWidth();

		int getImageHeight();

		int getTextureBytes();

		/**
		 * Bytes the provider keeps after unload; every delete path adds them to what it subtracts
		 * from textureBytes.
		 */
		int getProviderBytes();

		void unload();
	}

	/**
	 * Takes a bitmap as input.
	 */
	private static abstract class BitmapTextureDataProvider implements
			TextureDataProvider {

		/**
		 * Subclasses supply loadBitmap. load converts the bitmap into one of two forms and
		 * copyTexture uploads whichever is present: a padded Android Bitmap sent through
		 * GLUtils.texImage2D, or a byte array from packIntToShort sent through glTexImage2D.
		 */
		private Bitmap preparedBitmap;
		private int representation;

		/**
		 * Set by load; the texture size getters derive from these, so they are valid only after
		 * load.
		 */
		private int width;
		private int height;
		private int format; // one of RGBA, RGB, etc
		private int type; // one of UNSIGNED_BYTE, UNSIGNED_SHORT, etc
		private byte[] data;

		public BitmapTextureDataProvider(int representation) {
			this.representation = representation;
		}

		public void copyTexture() {
			if (data != null) {
				gl
						.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, getTextureWidth(),
								getTextureHeight(), 0, format, type,
								ByteBuffer.wrap(data));
			} else if (preparedBitmap != null) {
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, format, preparedBitmap, type, 0);
			} else {
				throw new IllegalStateException(
						"Don't call copyTexture() without first calling load!");
			}
		}

		public int getImageHeight() {
			return height;
		}

		public int getImageWidth() {
			return width;
		}

		public int getProviderBytes() {
			return 0;
		}

		public int getTextureBytes() {
			// Uses the texture size, padded where needed. For example, 100x60 RGBA padded to
			// 128x64 is 32768 bytes.
			return getTextureWidth() * getTextureHeight() * getOutputBytesPerPixel(format, type);
		}

		/**
		 * Without non-power-of-two support the size rounds up, so a height of 200 becomes 256;
		 * with it the image height is used unchanged.
		 */
		public int getTextureHeight() {
			return (nonPowerOfTwoTexturesSupported ? height : MathUtilities
					.nextPowerOfTwo(height));
		}

		public int getTextureWidth() {
			return (nonPowerOfTwoTexturesSupported ? width : MathUtilities
					.nextPowerOfTwo(width));
		}

		/**
		 * Does nothing while a prepared form exists, so a second load before unload does not read
		 * the bitmap again.
		 */
		public void load() {
			if (data == null && preparedBitmap == null) {

				Bitmap bitmap = loadBitmap();
				format = pickGLFormat(bitmap, representation);
				type = pickGLType(bitmap, representation);

				width = bitmap.getWidth();
				height = bitmap.getHeight();

				// The canvas path handles RGBA4444 (unless the device flag is set), RGB565, and
				// 8-bit RGBA or alpha, and only for images wider than one pixel. Everything else,
				// including any 1-pixel-wide image, is packed by packIntToShort.
				if (((type == GL10.GL_UNSIGNED_SHORT_4_4_4_4 && !DONT_LOAD_RGBA4444_IMAGES_USING_NATIVE_METHODS)
						|| type == GL10.GL_UNSIGNED_SHORT_5_6_5 || (type == GL10.GL_UNSIGNED_BYTE && (format == GL10.GL_RGBA || format == GL10.GL_ALPHA)))
						&& width > 1) {
					Config config = type == GL10.GL_UNSIGNED_SHORT_4_4_4_4 ? Config.ARGB_4444
							: type == GL10.GL_UNSIGNED_SHORT_5_6_5 ? Config.RGB_565
									: (type == GL10.GL_UNSIGNED_BYTE && (format == GL10.GL_ALPHA)) ? Config.ALPHA_8
											: Config.ARGB_8888;
					// Created at the padded texture size, so the image sits in the top-left corner
					// with padding on the right and bottom.
					preparedBitmap = Bitmap.createBitmap(getTextureWidth(),
							getTextureHeight(), config);
					// setDensity may be null. Marking the bitmap density-less keeps the canvas
					// from rescaling the source while drawing; any failure is ignored.
					if (setDensity != null) {
						try {
							setDensity.invoke(preparedBitmap, Bitmap.DENSITY_NONE);
						} catch (Exception ex) {
							//do nothing
						}
					}
					Canvas canvas = new Canvas(preparedBitmap);
					// The new bitmap is cleared to fully transparent so the padding has zero
					// alpha; RGB565 has no alpha, so the clear is skipped.
					if (type != GL10.GL_UNSIGNED_SHORT_5_6_5)
						canvas.drawARGB(0, 0, 0, 0);
					canvas.drawBitmap(bitmap, 0, 0, null);
				} else {
					data = createImageDataWithPowerOfTwoDimensionsFromBitmap(
							bitmap, representation);
				}

				unloadBitmap(bitmap);
			}
		}

		protected abstract Bitmap loadBitmap();

		/**
		 * Empty by default, so a bitmap handed in by a caller is left for that caller to manage.
		 */
		protected void unloadBitmap(Bitmap bitmap) {
		}

		public void unload() {
			data = null;
			preparedBitmap = null;
		}
	}

	private static class BitmapFileTextureDataProvider extends
			BitmapTextureDataProvider {

		private String imageName;

		public BitmapFileTextureDataProvider(int representation,
				String imageName) {
			super(representation);
			this.imageName = imageName;
		}

		/**
		 * A null result becomes a RuntimeException; performCreate releases waiting threads and
		 * lets it propagate.
		 */
		protected Bitmap loadBitmap() {
			Bitmap bitmap = resourceLoader.loadBitmap(imageName);
			if (bitmap == null) {
				throw new RuntimeException("The specified image file ("
						+ imageName + ") does not exist or could not be loaded.");
			}
			return bitmap;
		}

		/**
		 * The bitmap was loaded here, so it is recycled once its pixels have been copied.
		 */
		protected void unloadBitmap(Bitmap bitmap) {
			bitmap.recycle();
		}

	}

	/**
	 * Reads paletted compressed texture files (OES_compressed_paletted_texture types). The header
	 * gives the image size, and the data is sized for the padded power-of-two texture. After
	 * parsing, the bytes go to native code through unpackTexture, and copyTexture and unload are
	 * native calls as well.
	 */
	private static class CompressedFileTextureDataProvider implements
			TextureDataProvider {

		private String imageName;

		private int width;

		private int height;

		private byte[] data;

		private int imageWidth;

		private int imageHeight;

		/**
		 * load only parses the file while this is 0.
		 */
		private long nativeDataPointer;
		private int textureBytes;
		private int glType;
		private int level;

		public CompressedFileTextureDataProvider(String imageName) {
			this.imageName = imageName;
		}

		public void copyTexture() {
			nativeCopyTexture();
		}

		public int getImageHeight() {
			return imageHeight;
		}

		public int getImageWidth() {
			return imageWidth;
		}

		public int getProviderBytes() {
			return 0;
		}

		public int getTextureBytes() {
			return textureBytes;
		}

		public int getTextureHeight() {
			return height;
		}

		public int getTextureWidth() {
			return width;
		}

		public void load() {
			if (nativeDataPointer == 0) {
				try {
					// Header layout, little-endian: the four magic characters, a version byte that
					// must be 0, a level byte, width and height as shorts, then the index width
					// and the palette format.
					LittleEndianDataInputStream input = new LittleEndianDataInputStream(
							ResourceLoader.getInstance()
									.loadCompressedResource(imageName));
					if (input.read() != 'c'
							|| input.read() != 't'
							|| input.read() != 'e'
							|| input.read() != 'x') {
						throw new IOException("Not a compressed texture file.");
					}
					int version = input.read();
					if (version != 0) {
						throw new IOException("Unsupported version: " + version);
					}
					level = input.read();
					imageWidth = input.readShort();
					imageHeight = input.readShort();
					width = MathUtilities.nextPowerOfTwo(imageWidth);
					height = MathUtilities.nextPowerOfTwo(imageHeight);
					// The value 4 selects 16-entry palettes and PALETTE4 types; 8 selects
					// 256-entry palettes and PALETTE8 types; any other value is rejected below.
					byte bytesPerPixel = input.readByte();
					byte format = input.readByte();

					if ((bytesPerPixel != 4 && bytesPerPixel != 8) || format > 4) {
						throw new IOException("Illegal configuration: " + width + "x"
								+ height + "@" + bytesPerPixel + " bpp; format " + format);
					}

					// paletted (OES_compressed_paletted_texture) formats
					if (bytesPerPixel == 4) {
						// Formats 0 to 4 map, in order, to RGBA8, RGB8, R5_G6_B5, RGB5_A1 and
						// RGBA4 palette entries for both index widths.
						switch (format) {
							case 0:
								glType = GL10.GL_PALETTE4_RGBA8_OES;
								break;
							case 1:
								glType = GL10.GL_PALETTE4_RGB8_OES;
								break;
							case 2:
								glType = GL10.GL_PALETTE4_R5_G6_B5_OES;
								break;
							case 3:
								glType = GL10.GL_PALETTE4_RGB5_A1_OES;
								break;
							case 4:
								glType = GL10.GL_PALETTE4_RGBA4_OES;
								break;
						}
					} else {
						switch (format) {
							case 0:
								glType = GL10.GL_PALETTE8_RGBA8_OES;
								break;
							case 1:
								glType = GL10.GL_PALETTE8_RGB8_OES;
								break;
							case 2:
								glType = GL10.GL_PALETTE8_R5_G6_B5_OES;
								break;
							case 3:
								glType = GL10.GL_PALETTE8_RGB5_A1_OES;
								break;
							case 4:
								glType = GL10.GL_PALETTE8_RGBA4_OES;
								break;
						}
					}

					// Bytes per palette entry: 4 for RGBA8, 3 for RGB8, 2 for the three 16-bit
					// layouts.
					int bytesPerPaletteEntry = 4;
					switch (format) {
						case 1:
							bytesPerPaletteEntry = 3;
							break;
						case 2:
						case 3:
						case 4:
							bytesPerPaletteEntry = 2;
						default:
							break;
					}

					// Index data covers every padded pixel. For example, with index width 4,
					// format 0 and 100x50 padded to 128x64: the palette is 16*4 = 64 bytes and the
					// indices (8192*1+1)/2 = 4096 bytes, for 4160 in all. With width 8,
					// bytesPerPixel/4 is 2, giving exactly one byte per pixel.
					int serializedPaletteSize = (bytesPerPixel == 4 ? 16 : 256)
							* bytesPerPaletteEntry;
					int numPixels = width * height;
					int dataSize = serializedPaletteSize
							+ ((numPixels * (bytesPerPixel / 4)) + 1) / 2;

					data = new byte[dataSize];
					// read may return fewer bytes than asked, so it loops until the buffer is
					// full; -1 before that means the file is truncated.
					for (int numRead, position = 0; position < dataSize; position += numRead) {
						numRead = input.read(data, position, dataSize - position);
						if (numRead < 0) {
							throw new IOException("Unexpected end of file. (got only "
									+ position + " of " + dataSize + " bytes)");
						}
					}

				} catch (IOException e) {
					// Parse and read errors are logged and rethrown unchecked, so callers of load
					// see a RuntimeException, not an IOException.
					System.err.println("Error loading texture \"" + imageName + "\": "
							+ e);
					e.printStackTrace();
					throw new RuntimeException("Error loading texture \"" + imageName + "\"", e);
				}
				// The byte count is taken before the Java array is dropped after unpackTexture.
				textureBytes = data.length;
				unpackTexture();
				data = null;
			}
		}

		private native void invalidateNativeData();

		private native void nativeCopyTexture();

		private native boolean unpackTexture();

		public void unload() {
			invalidateNativeData();

		}
	}

	/**
	 * Texture whose image is smaller than its padded GL texture. bind scales the texture matrix by
	 * image size over texture size, so coordinates 0 to 1 cover only the image. A 100x60 image in
	 * 128x64 gives factors 0.78125 and 0.9375. getWidth and getHeight report the image size.
	 */
	private static class ScalableTexture extends Texture2D {

		private float textureScaleX = 1;
		private float textureScaleY = 1;

		/**
		 * Rebuilds a wrapper around an already uploaded name from a cache entry; the padded size
		 * is recomputed from the stored image size to get the scale.
		 */
		private ScalableTexture(int textureID,
				TextureDataProvider dataProvider, int width, int height,
				int bytesPerPixel, String myKey) {
			super(textureID, dataProvider, width, height, bytesPerPixel, myKey);
			int w = MathUtilities.nextPowerOfTwo(width);
			int h = MathUtilities.nextPowerOfTwo(height);
			textureScaleX = width / (float) w;
			textureScaleY = height / (float) h;
		}

		public ScalableTexture(String myKey,
				TextureDataProvider dataProvider) {
			// The superclass constructor stores the padded size; once the scale is computed, that
			// is replaced with the image size.
			super(myKey, dataProvider);
			textureScaleX = (float) dataProvider.getImageWidth()
					/ dataProvider.getTextureWidth();
			textureScaleY = (float) dataProvider.getImageHeight()
					/ dataProvider.getTextureHeight();

			super.width = dataProvider.getImageWidth();
			super.height = dataProvider.getImageHeight();

			// Repeat wrapping would tile the whole padded texture, padding included, so edges are
			// clamped.
			setTextureWrap(false);

		}

		@Override
		public void bind() {
			// glScalef multiplies the current texture matrix, so the scale is applied on every
			// call, even when already bound. Each bind must be followed by unbind, which resets
			// it; two binds in a row would square the factors. The matrix mode is left as
			// modelview.
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glScalef(textureScaleX, textureScaleY, 1);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			if (this != lastTexture) {
				if (super.textureID == 0) {
					super.realize();
				}
				gl.glBindTexture(GL10.GL_TEXTURE_2D, super.textureID);
				lastTexture = this;
			}
		}

		@Override
		public void unbind() {
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		@Override
		public void unloadTexture() {
			// Leaves the object reporting padded sizes before the base class releases the GL name
			// and subtracts the bytes.
			super.width = MathUtilities.nextPowerOfTwo(super.width);
			super.height = MathUtilities.nextPowerOfTwo(super.height);
			super.unloadTexture();
		}

	}

	/**
	 * Full cache key including its prefix; realize and unloadTexture use it to find this texture's
	 * entry.
	 */
	String myKey;

	/**
	 * 0 until realize generates a name; contextLost and unloadTexture reset it to 0, and the next
	 * bind realizes again.
	 */
	private int textureID;

	/**
	 * Applied in realize; setTextureWrap also applies it at once if a GL name exists.
	 */
	private int textureWrap = GL10.GL_REPEAT;
	private TextureDataProvider provider;

	private int width;

	private int height;

	private int bytesPerPixel;

	/**
	 * Some values are shared: TRANSPARENT equals RGBA4444 and OPAQUE equals RGB565. So TRANSPARENT
	 * yields GL_RGBA with 4444 shorts, and OPAQUE yields GL_RGB with 565 shorts. AUTO picks one of
	 * the two from Bitmap.hasAlpha.
	 */
	public static final int AUTO = 0;
	public static final int TRANSPARENT = 3;
	public static final int OPAQUE = 4;
	private static final int RGB888 = 7;
	private static final int RGBA8888 = 6;
	public static final int RGBA4444 = 3;
	public static final int RGB565 = 4;
	public static final int RGBA5551 = 5;
	public static final int A8 = 8;
	public static final int AL88 = 9;
	public static final int L8 = 10;

	private static Method setDensity;
	
	private static final boolean LOAD_USING_NATIVE_METHODS_IF_POSSIBLE = true;

	static {
		// A failed lookup leaves setDensity null, and load then skips the call.
		try {
			setDensity = Bitmap.class.getMethod("setDensity", int.class);
		} catch (SecurityException e) {

		} catch (NoSuchMethodException e) {

		}
	}

	/**
	 * Running estimate of texture memory. realize adds the uploaded bytes; delete paths subtract
	 * padded width times height times bytes per pixel, plus provider bytes.
	 */
	private static int textureBytes;

	/**
	 * When nonzero and exceeded before an upload, triggers a garbage collection and, if still
	 * exceeded, a cache dump.
	 */
	private static int criticalTextureBytes;

	/**
	 * When nonzero and exceeded before an upload, deletes GL textures whose objects have been
	 * collected.
	 */
	private static int maximumTextureBytes;

	/**
	 * Maps keys to Pair entries and also serves as the lock for them. Where both locks are needed,
	 * it is taken before deferredLoadTextures.
	 */
	private static Hashtable textureCache = new Hashtable();

	/**
	 * Set by initializeWithGL; every GL call here goes through it and must run on the thread that
	 * owns the context.
	 */
	private static GL10 gl;

	/**
	 * True only when Build.DEVICE matches the listed model; 4444 bitmaps are then packed in Java
	 * instead of drawn on an ARGB_4444 canvas.
	 */
	private static final boolean DONT_LOAD_RGBA4444_IMAGES_USING_NATIVE_METHODS = Build.DEVICE
			.equals("D01E");

	private final int[] GENERATED_TEXTURES = new int[1];

	/**
	 * Textures whose data is loaded but not yet uploaded; realizeDeferredLoadTextures drains it on
	 * the GL thread.
	 */
	private static Vector deferredLoadTextures = new Vector();

	/**
	 * GL names released by unloadTexture off the renderer thread, deleted later by
	 * realizeDeferredLoadTextures.
	 */
	private static IntVector texturesToBeDeleted = new IntVector();

	/**
	 * When false, bitmap sizes are padded up to powers of two, and non-power-of-two images become
	 * ScalableTexture.
	 */
	private static boolean nonPowerOfTwoTexturesSupported;

	private static ResourceLoader resourceLoader = ResourceLoader.getInstance();

	/**
	 * Min and mag filter read in realize; a change affects only textures realized afterwards.
	 */
	private static int filter = GL10.GL_LINEAR;

	/**
	 * Last texture bound through bind, used to skip redundant glBindTexture calls; contextLost
	 * clears it because the old binding is gone.
	 */
	private static Texture2D lastTexture = null;

	/**
	 * Only one reload thread runs at a time. Each new reload increments runningReloadThreadID, so
	 * an older thread stops at its next texture.
	 */
	private static boolean reloadThreadRunning;

	private static int runningReloadThreadID;

	/**
	 * Wraps an existing GL name without loading or queuing anything; used when a cache entry
	 * outlived its Texture2D object.
	 */
	private Texture2D(int textureID, TextureDataProvider dataProvider, int width,
			int height, int bytesPerPixel, String myKey) {
		this.textureID = textureID;
		this.provider = dataProvider;
		this.myKey = myKey;
		this.width = width;
		this.height = height;
		this.bytesPerPixel = bytesPerPixel;
	}

	public Texture2D(String myKey,
			TextureDataProvider dataProvider) {
		this.provider = dataProvider;
		this.myKey = myKey;

		// performCreate has already loaded the provider; for bitmap providers this second call
		// does nothing because the prepared data is kept.
		dataProvider.load();
		width = dataProvider.getTextureWidth();
		height = dataProvider.getTextureHeight();

		// Only non-power-of-two sizes are clamped here; textureID is still 0, so this just stores
		// the mode for realize.
		if (nonPowerOfTwoTexturesSupported) {
			boolean isScalable = !MathUtilities.isPowerOfTwo(width)
					|| !MathUtilities.isPowerOfTwo(height);
			if (isScalable) {
				setTextureWrap(false);
			}
		}

		// Upload waits for the GL thread; until then textureID stays 0.
		scheduleDeferredTextureRealization(this);
	}

	/**
	 * Handles loss of the GL context and all its textures. Entries whose object is still reachable
	 * keep their provider and get textureID 0 on both entry and object, so the reload thread can
	 * queue them again. Entries whose object was collected are removed, and their bytes, provider
	 * bytes included, are subtracted.
	 */
	public static void contextLost() {
		int numTexturesDeleted = 0;
		int numBytesDeleted = 0;
		System.out
				.println("Actually calling Texture2D.contextLost() on blackberry! Is that really necessary? (never used to be...)");
		synchronized (textureCache) {
			synchronized (deferredLoadTextures) {
				// Need to synchronize here
				deferredLoadTextures.removeAllElements();
			}

			Enumeration keys = textureCache.keys();

			int startingBytes = textureBytes;
			int amountDeleted;
			int providerDeleted;

			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Pair textureInfo = (Pair) textureCache.get(key);
				// Still being created; it has no GL id yet.
				if (textureInfo.isPlaceholder)
					continue;
				int width = textureInfo.getWidth();
				int height = textureInfo.getHeight();
				int bytesPerPixel = textureInfo.getBytesPerPixel();
				// Padded estimate: a 100x60 entry at 2 bytes per pixel counts 128*64*2 = 16384
				// bytes.
				amountDeleted = MathUtilities.nextPowerOfTwo(width)
						* MathUtilities.nextPowerOfTwo(height) * bytesPerPixel;

				textureBytes -= amountDeleted;
				Texture2D texture = textureInfo.getTexture();
				if (texture == null) {
					textureCache.remove(key);
					numTexturesDeleted++;
					providerDeleted = textureInfo.getDataProvider()
							.getProviderBytes();
					textureBytes -= providerDeleted;
					numBytesDeleted += amountDeleted + providerDeleted;
				} else {
					// With bytesPerPixel 0, later estimates for this entry subtract nothing until
					// realize sets it again.
					textureInfo.textureID = 0;
					textureInfo.bytesPerPixel = 0;
					texture.textureID = 0;
				}
			}
			System.out.println("Went from " + startingBytes + " to "
					+ textureBytes + ". Permanently deleted " + numBytesDeleted
					+ " bytes in " + numTexturesDeleted
					+ " textures; the rest will be reloaded.");
			
			lastTexture = null;
			// Runs with textureCache held and may wait for an earlier reload thread; the code that
			// thread runs in this class does not take textureCache.
			reloadAllCachedTextures();
		}
	}

	/**
	 * Packs bitmap pixels into a byte array for glTexImage2D, padded to powers of two unless
	 * non-power-of-two textures are supported. AUTO resolves through hasAlpha to TRANSPARENT or
	 * OPAQUE, giving 4444 RGBA or 565 RGB, the same choice load makes. Returns null when
	 * packIntToShort rejects the format and type pair.
	 */
	private static byte[] createImageDataWithPowerOfTwoDimensionsFromBitmap(
			Bitmap bitmap, int representation) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int newWidth, newHeight;
		if (nonPowerOfTwoTexturesSupported) {
			newWidth = width;
			newHeight = height;
		} else {
			newWidth = MathUtilities.nextPowerOfTwo(width);
			newHeight = MathUtilities.nextPowerOfTwo(height);
		}

		int[] intData = new int[width * height];
		bitmap.getPixels(intData, 0, width, 0, 0, width, height);
		if (representation == AUTO) {
			representation = bitmap.hasAlpha() ? TRANSPARENT : OPAQUE;
		}
		int format = pickGLFormat(bitmap, representation);
		int type = pickGLType(bitmap, representation);
		return packIntToShort(intData, format, type, width, height, newWidth,
				newHeight);
	}

	/**
	 * The key is "custom:" plus the suffix, so getTextureForKey with that suffix finds it. A
	 * repeat call with the same suffix returns the cached texture and ignores the new bitmap. The
	 * provider never recycles the bitmap.
	 */
	public static Texture2D createTextureFromBitmap(final Bitmap b,
			String keySuffix) {
		BitmapTextureDataProvider provider = new BitmapTextureDataProvider(
				AUTO) {
			protected Bitmap loadBitmap() {
				return b;
			}
		};
		return performCreate("custom:" + keySuffix, provider);

	}

	static Texture2D createTextureFromFile(String imageName) {
		return createTextureFromFile(imageName, AUTO);
	}

	/**
	 * Names ending in "ctx" use the compressed reader; all others use the bitmap loader. The key
	 * holds only the name, so the representation of the first call decides the texture every later
	 * call returns.
	 */
	static Texture2D createTextureFromFile(String imageName,
			int representation) {
		TextureDataProvider dataProvider;
		String key = "file:" + imageName;
		if (!imageName.endsWith("ctx")) {
			dataProvider = new BitmapFileTextureDataProvider(
					representation, imageName);
		} else {
			dataProvider = new CompressedFileTextureDataProvider(imageName);
		}
		return performCreate(key, dataProvider);
	}

	/**
	 * Reads the "format" string; null properties mean AUTO.
	 */
	static Texture2D createTextureFromFile(String imageName,
			LayoutDictionary textureProperties) {
		int format = AUTO;
		if (textureProperties != null) {
			String f = textureProperties.getString("format");
			format = getFormatFromString(f);
		}
		return createTextureFromFile(imageName, format);
	}

	/**
	 * Keyed by the bitmap's hashCode, so a bitmap whose hash matches an existing junk entry gets
	 * that entry's texture.
	 */
	public static Texture2D createThrowawayTextureFromBitmap(final Bitmap bitmap) {
		TextureDataProvider dataProvider = new BitmapTextureDataProvider(AUTO) {
			protected Bitmap loadBitmap() {
				return bitmap;
			}
		};
		return performCreate("junk:" + bitmap.hashCode(), dataProvider);
	}

	/**
	 * Uploads the caller's bytes unchanged. width and height are the image size and dataWidth and
	 * dataHeight the GL size; if they differ, the result is a ScalableTexture. The provider keeps
	 * the array, so its length is counted here and reported by getProviderBytes, which lets
	 * deletion subtract it.
	 */
	public static Texture2D createThrowawayTextureFromData(
			final byte[] imageData, final int width, final int height,
			final int dataWidth, final int dataHeight, final int dataFormat,
			final int dataType) {
		String key = "junk:" + imageData.hashCode();

		textureBytes += imageData.length;

		TextureDataProvider dataProvider = new TextureDataProvider() {
			public void copyTexture() {
				// dataFormat serves as both internal and pixel format, since GL ES 1.0 requires
				// them to match.
				gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, dataFormat, dataWidth, dataHeight, 0,
						dataFormat, dataType, ByteBuffer.wrap(imageData));
			}

			public int getImageHeight() {
				return height;
			}

			public int getImageWidth() {
				return width;
			}

			public int getProviderBytes() {
				return imageData.length;
			}

			public int getTextureBytes() {
				return getOutputBytesPerPixel(dataFormat, dataType) * dataWidth
						* dataHeight;
			}

			public int getTextureHeight() {
				return dataHeight;
			}

			public int getTextureWidth() {
				return dataWidth;
			}

			public void load() {
			}

			public void unload() {
			}
		};
		return performCreate(key, dataProvider);

	}

	/**
	 * Deletes GL textures whose Texture2D objects have been collected, leaving placeholders and
	 * live entries alone. Keys are gathered first and removed afterwards. All names go to one
	 * glDeleteTextures call, so this must run on the GL thread; names of 0 from unrealized entries
	 * are ignored by GL.
	 */
	public static void deleteUnusedTextures() {
		synchronized (textureCache) {
			Vector itemsToRemove = null;

			Enumeration keys = textureCache.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				Pair textureInfo = (Pair) textureCache.get(key);
				if (!textureInfo.isPlaceholder
						&& textureInfo.getTexture() == null) {
					if (itemsToRemove == null)
						itemsToRemove = new Vector();
					itemsToRemove.addElement(key);
				}
			}

			if (itemsToRemove != null) {
				int start = textureBytes;

				int count = itemsToRemove.size();
				int[] textures = new int[count];

				for (int i = 0; i < count; i++) {
					Pair p = (Pair) textureCache.remove(itemsToRemove
							.elementAt(i));
					textures[i] = p.getTextureID();
					int oldBytes = textureBytes;
					int w = MathUtilities.nextPowerOfTwo(p.getWidth());
					int h = MathUtilities.nextPowerOfTwo(p.getHeight());
					int numBytes = w * h * p.getBytesPerPixel();
					textureBytes = oldBytes
							- (numBytes + p.getDataProvider()
									.getProviderBytes());
				}
				gl.glDeleteTextures(count, textures, 0);

				System.out.println("Deleted " + count
						+ " unused textures. (" + start + " -> " + textureBytes
						+ " bytes in use; " + (start - textureBytes) + " bytes deleted)");
			} else {
				System.out.println("No unused textures found. (" + textureBytes + " bytes in use)");
			}
		}
	}

	/**
	 * Runs before each upload in realize. The collection comes first so that collected textures
	 * have cleared references when deleteUnusedTextures looks for them. Example: critical 8 MB,
	 * maximum 6 MB, 9 MB in use: collect, delete unused textures, and dump the cache if still
	 * above 8 MB. A limit of 0 disables its check.
	 */
	private final static void deleteUnusedTexturesIfNecessary() {
		if (criticalTextureBytes != 0 && textureBytes > criticalTextureBytes) {
			System.out
					.println("WARNING: Critical limit exceeded: " + textureBytes
							+ " bytes in use.");
			System.gc();
		}

		if (maximumTextureBytes != 0 && textureBytes > maximumTextureBytes) {
			deleteUnusedTextures();
		}

		if (criticalTextureBytes != 0 && textureBytes > criticalTextureBytes) {
			System.out
					.println("Still over critical limit after cleaning unused textures. May be a leak. Dumping "
							+ textureCache.size() + " textures in use:");
			dumpCacheContents();
		}

	}

	/**
	 * Prints, for each entry, the padded area times bytes per pixel plus provider bytes, the size
	 * and the key, then the running total.
	 */
	public static void dumpCacheContents() {
		synchronized (textureCache) {
			Enumeration keys = textureCache.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Pair textureInfo = (Pair) textureCache.get(key);
				TextureDataProvider provider = textureInfo.getDataProvider();
				int numBytes = textureInfo.getBytesPerPixel()
						* MathUtilities.nextPowerOfTwo(textureInfo.getWidth())
						* MathUtilities.nextPowerOfTwo(textureInfo.getHeight())
						+ textureInfo.getDataProvider().getProviderBytes();
				System.out.println("\t" + numBytes + " (" + textureInfo.getWidth() + "x" + textureInfo.getHeight() + "x" + textureInfo.getBytesPerPixel() + ") :" + key
						+ (provider.getProviderBytes() == 0 ? "" : " (includes " + provider.getProviderBytes() + " bytes in provider)"));
			}
			System.out.println(textureBytes + " bytes in use in textures");
		}
	}

	public static int getAutoDeleteUnusedTexturesByteLimit() {
		return maximumTextureBytes;
	}

	public static int getAutoGCAndDeleteUnusedTexturesByteLimit() {
		return criticalTextureBytes;
	}

	private int getBytesPerPixel() {
		return bytesPerPixel;
	}

	public static int getFilter() {
		return filter;
	}

	/**
	 * Interns the string so == can compare it with the literals; an unknown string is logged and
	 * yields AUTO. "opaque" and "RGB565" give the same value, as do "transparent" and "RGBA4444".
	 */
	public static int getFormatFromString(String f) {
		int format = AUTO;
		if (f != null) {
			f = f.intern();
			if (f == "opaque")
				format = OPAQUE;
			else if (f == "RGBA5551")
				format = RGBA5551;
			else if (f == "RGB565")
				format = RGB565;
			else if (f == "RGBA4444")
				format = RGBA4444;
			else if (f == "A8")
				format = A8;
			else if (f == "AL88")
				format = AL88;
			else if (f == "L8")
				format = L8;
			else if (f == "transparent")
				format = TRANSPARENT;
			else if (f == "auto")
				format = AUTO;
			else if (f == "RGB888")
				format = RGB888;
			else if (f == "RGBA8888") {
				format = RGBA8888;
			} else {
				System.err.println("Unrecognized format string: \"" + f + "\"");
			}
		}
		return format;
	}

	/**
	 * Packed 16-bit types count 2 bytes. For GL_UNSIGNED_BYTE it is 3 for RGB, 4 for RGBA, 2 for
	 * luminance-alpha, and 1 for alpha or luminance.
	 */
	private static int getOutputBytesPerPixel(int format, int type) {
		int bytesPerPixel = 2;
		if (type == GL10.GL_UNSIGNED_BYTE) {
			if (format == GL10.GL_RGB) {
				bytesPerPixel = 3;
			} else if (format == GL10.GL_RGBA) {
				bytesPerPixel = 4;
			} else if (format == GL10.GL_LUMINANCE_ALPHA) {
				bytesPerPixel = 2;
			} else {
				bytesPerPixel = 1;
			}
		}
		return bytesPerPixel;
	}

	public static int getTextureBytes() {
		return textureBytes;
	}

	/**
	 * While the entry is a placeholder, waits on it until creation ends. textureCache stays locked
	 * during that wait, so the creating thread must be able to finish without it. A cleared weak
	 * reference with a nonzero name is rebuilt as a new wrapper around that name. With name 0 the
	 * entry is removed and null returned, so performCreate loads the data again.
	 */
	private static Texture2D getTextureForActualKey(String key) {
		synchronized (textureCache) {
			Texture2D texture = null;
			Pair textureInfo = (Pair) textureCache.get(key);
			if (textureInfo != null) {
				if (textureInfo.isPlaceholder) {
					synchronized (textureInfo) {
						while (textureInfo.isPlaceholder) {
							try {
								textureInfo.wait();
							} catch (InterruptedException e) {
							}
						}
					}
				}
				texture = textureInfo.getTexture();
				if (texture == null) {
					int textureID = textureInfo.getTextureID();

					if (textureID != 0) {
						int width = textureInfo.getWidth();
						int height = textureInfo.getHeight();
						// Scalable textures store the image size, so a non-power-of-two size here
						// means the texture was padded and needs the scale again.
						if (!nonPowerOfTwoTexturesSupported
								&& (!MathUtilities.isPowerOfTwo(width)
										|| !MathUtilities.isPowerOfTwo(height))) {
							texture = new ScalableTexture(textureID,
									textureInfo.getDataProvider(), width,
									height, textureInfo.getBytesPerPixel(), key);
						} else {
							texture = new Texture2D(textureID, textureInfo
									.getDataProvider(), width, height,
									textureInfo.getBytesPerPixel(), key);
						}
						textureInfo.setTexture(texture);
					} else {
						textureCache.remove(key);
					}
				}
			}
			return texture;
		}
	}

	public static Texture2D getTextureForKey(String key) {
		return getTextureForActualKey("custom:" + key);
	}

	/**
	 * Must be called with the GL context before any texture is bound, realized or deleted.
	 */
	public static void initializeWithGL(GL10 gl) {
		Texture2D.gl = gl;
	}

	/**
	 * Called by the reload thread: a texture without a GL name reloads its data and is queued for
	 * upload. It synchronizes on the object, as realize does while setting textureID.
	 */
	private void load() {
		synchronized (this) {
			if (textureID == 0) {
				// load the data
				provider.load();

				scheduleDeferredTextureRealization(this);
			}

		}

	}

	/**
	 * Converts ARGB ints into the layout GL expects for the format and type. The buffer is
	 * newWidth by newHeight, with rows newWidth pixels apart, and 16-bit texels store their low
	 * byte first. Returns null for unsupported pairs.
	 */
	private static byte[] packIntToShort(int[] data, int format, int type,
			int width, int height, int newWidth, int newHeight) {
		int bytesPerPixel = getOutputBytesPerPixel(format, type);

		// Odd widths gain a column, so a 3-pixel-wide image gets rows 4 pixels wide.
		if (newWidth % 2 == 1)
			newWidth += 1;
		byte[] bytes = new byte[newWidth * newHeight * bytesPerPixel];
		switch (format) {
			case GL10.GL_ALPHA :
				if (type == GL10.GL_UNSIGNED_BYTE) {
					for (int y = 0; y < height; y++) {
						int iy = y * width;
						int by = y * newWidth;
						for (int x = 0; x < width; x++) {
							int i = iy + x;
							int b = by + x;
							bytes[b] = (byte) (data[i] >>> 24);
						}
					}
				} else {
					System.err.println("Unsupported type for GL_ALPHA: " + type);
					return null;
				}
				break;
			case GL10.GL_LUMINANCE : {
				if (type == GL10.GL_UNSIGNED_BYTE) {
					for (int y = 0; y < height; y++) {
						int iy = y * width;
						int by = y * newWidth;
						for (int x = 0; x < width; x++) {
							int i = iy + x;
							int b = by + x;
							// roughly (r + g + b) / 3
							int intensity = (((data[i] >>> 16) & 0xff)
									+ ((data[i] >>> 8) & 0xff) + (data[i] & 0xff) + 3) * 85;
							// Times 85 then shift by 8 approximates division by 3: white gives
							// (765+3)*85 = 65280, shifted to 255; black gives 255, shifted to 0.
							bytes[b] = (byte) (intensity >>> 8);
						}
					}
				} else {
	                System.err.println("Unsupported type for GL_LUMINANCE: " + type);
	                return null;
				}
                break;
			}
			case GL10.GL_LUMINANCE_ALPHA : {
				if (type == GL10.GL_UNSIGNED_BYTE) {
					for (int y = 0; y < height; y++) {
						int iy = y * width;
						int by = y * newWidth * 2;
						for (int x = 0; x < width; x++) {
							int i = iy + x;
							int b = by + x * 2;
							// With white at alpha 255, (65280*256)>>>16 = 255; at alpha 0 the
							// stored luminance is 0.
							int alpha = data[i] >>> 24;
							int intensity = (((data[i] >>> 16) & 0xff)
									+ ((data[i] >>> 8) & 0xff) + (data[i] & 0xff) + 3) * 85;
							// luminance premultiplied by alpha
							bytes[b] = (byte) ((intensity * (alpha + 1)) >>> 16);
							bytes[b + 1] = (byte) alpha;
						}
					}
				} else {
	                System.err.println("Unsupported type for GL_LUMINANCE_ALPHA: " + type);
	                return null;
				}
                break;
			}
			case GL10.GL_RGB : {
				if (type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
					for (int y = 0; y < height; y++) {
						int iy = y * width;
						int by = y * newWidth * 2;
						for (int x = 0; x < width; x++) {
							int i = iy + x;
							int b = by + x * 2;
							// The high byte holds the top 5 red bits and top 3 green bits; the low
							// byte holds the next 3 green bits and the top 5 blue bits. Opaque red
							// 0xFFFF0000 becomes 0xF800.
							bytes[b + 1] = (byte) (((data[i] >>> 16) & 0xf8) | ((data[i] >>> 13) & 0x7));
							bytes[b] = (byte) (((data[i] >>> 3) & 0x1f) | ((data[i] >>> 5) & 0xe0));
						}
					}
				} else if (type == GL10.GL_UNSIGNED_BYTE) {
					for (int y = 0; y < height; y++) {
						int iy = y * width;
						int by = y * newWidth * 3;
						for (int x = 0; x < width; x++) {
							int i = iy + x;
							int b = by + x * 3;
							bytes[b] = (byte) (data[i] >>> 16);
							bytes[b + 1] = (byte) (data[i] >>> 8);
							bytes[b + 2] = (byte) data[i];
						}
					}
				} else {
	                System.err.println("Unsupported type for GL_RGB: " + type);
	                return null;
				}
                break;
			}
			case GL10.GL_RGBA :
				switch (type) {
					case GL10.GL_UNSIGNED_SHORT_4_4_4_4 : {
						for (int y = 0; y < height; y++) {
							int iy = y * width;
							int by = y * newWidth * 2;
							for (int x = 0; x < width; x++) {
								int i = iy + x;
								int b = by + x * 2;
								// Each 4-bit colour is scaled by (alpha+1)/16 to premultiply it.
								// Opaque white keeps 0xF in every channel (bytes 0xFF, 0xFF);
								// alpha 0 zeroes every channel. The high byte holds red and green,
								// the low byte blue and alpha.
								int alpha = data[i] >>> 28;
								int factor = 1 + alpha;
								bytes[b + 1] = (byte) (((((data[i] >>> 20) & 0xf) * factor) & 0xf0) | (((data[i] & 0xf000) * factor) >>> 16));
								bytes[b] = (byte) ((((data[i] >>> 4) & 0xf) * factor & 0xf0) | alpha);
							}
						}
						break;
					}

					case GL10.GL_UNSIGNED_SHORT_5_5_5_1 : {
						for (int y = 0; y < height; y++) {
							int iy = y * width;
							int by = y * newWidth * 2;
							for (int x = 0; x < width; x++) {
								int i = iy + x;
								int b = by + x * 2;
								// all bits cleared unless the top alpha bit is set
								int mask = -(data[i] >>> 31);
								// Layout RRRRRGGG GGBBBBBA: alpha of 128 or more gives an opaque
								// texel, anything lower an all-zero texel.
								bytes[b + 1] = (byte) (mask & ((((data[i] >>> 16) & 0xf8) | ((data[i] >>> 13) & 0x7))));
								bytes[b] = (byte) (mask & (((data[i] >>> 5) & 0xc0) | ((data[i] >>> 2) & 0x3e) | 1));
							}
						}
						break;
					}
					default:
		                System.err.println("Unsupported type for GL_RGBA: " + type);
		                return null;
				}
                break;
			default:
                System.err.println("Unsupported format: " + format);
                return null;
		}

		// Copies the last image row into the first padding row, so sampling just past the bottom
		// edge sees edge colours rather than zeros; the rest of the padding stays zero.
		if (newHeight > height) {
			System.arraycopy(bytes, (height - 1) * newWidth * bytesPerPixel,
					bytes, newWidth * height * bytesPerPixel, width
							* bytesPerPixel);
		}

		if (newWidth > width) {
			// Includes the copied row, so its last pixel is also repeated into the padding column.
			if (newHeight > height)
				height++;
			for (int y = 0; y < height; y++) {
				int repeatStart = (y * newWidth + width) * bytesPerPixel;
				for (int i = 0; i < bytesPerPixel; i++) {
					bytes[repeatStart + i] = bytes[repeatStart + i
							- bytesPerPixel];
				}
			}
		}

		return bytes;
	}

	/**
	 * Returns the cached texture for the key or creates one. A placeholder is inserted under the
	 * cache lock, so a second caller for the same key waits in getTextureForActualKey instead of
	 * loading twice; the load itself runs outside that lock. Image and texture sizes that differ
	 * select ScalableTexture. An exception from load reaches the caller after the finally block.
	 */
	private static Texture2D performCreate(String key,
			TextureDataProvider dataProvider) {

		Texture2D texture = null;
		Pair textureInfo = null;
		synchronized (textureCache) {
			texture = getTextureForActualKey(key);
			if (texture == null) {
				textureInfo = new Pair(key, null);
				textureInfo.dataProvider = dataProvider;
				textureCache.put(key, textureInfo);
			}
		}
		if (texture == null) {
			try {
				dataProvider.load();

				boolean isScalable = dataProvider.getImageHeight() != dataProvider
						.getTextureHeight()
						|| dataProvider.getImageWidth() != dataProvider
								.getTextureWidth();
				if (isScalable) {
					texture = new ScalableTexture(key, dataProvider);
				} else {
					texture = new Texture2D(key, dataProvider);
				}

				synchronized (textureInfo) {
					// Clears the placeholder flag and wakes waiting lookups.
					textureInfo.setTexture(texture);
					textureInfo.notifyAll();
				}
			} finally {
				// If creation failed, waiters are still released. The entry keeps id 0 and no
				// texture, so the next lookup drops it.
				synchronized (textureInfo) {
					if (textureInfo.isPlaceholder) {
						textureInfo.isPlaceholder = false;
						textureInfo.notifyAll();
					}
				}
			}
		}
		return texture;
	}

	/**
	 * Representation to GL format: RGBA4444/TRANSPARENT, RGBA8888 and RGBA5551 give RGBA. RGB888
	 * and OPAQUE/RGB565 give RGB. A8, AL88 and L8 give alpha, luminance-alpha and luminance.
	 * Anything else follows hasAlpha.
	 */
	private static int pickGLFormat(Bitmap bitmap, int representation) {
		switch (representation) {
			case RGBA4444 :
			case RGBA8888 :
			case RGBA5551 :
				return GL10.GL_RGBA;
			case RGB888 :
			case OPAQUE :
				return GL10.GL_RGB;
			case A8 :
				return GL10.GL_ALPHA;
			case AL88 :
				return GL10.GL_LUMINANCE_ALPHA;
			case L8 :
				return GL10.GL_LUMINANCE;
			default :
				return bitmap.hasAlpha() ? GL10.GL_RGBA : GL10.GL_RGB;
		}
	}

	/**
	 * Chooses the component type paired with pickGLFormat: 8-bit formats use unsigned bytes,
	 * 16-bit ones their packed short type, and AUTO follows hasAlpha to 4444 or 565.
	 */
	private static int pickGLType(Bitmap bitmap, int representation) {
		switch (representation) {
			case RGB888 :
			case RGBA8888 :
			case A8 :
				return GL10.GL_UNSIGNED_BYTE;
			case RGB565 :
				return GL10.GL_UNSIGNED_SHORT_5_6_5;
			case RGBA5551 :
				return GL10.GL_UNSIGNED_SHORT_5_5_5_1;
			case RGBA4444 :
				return GL10.GL_UNSIGNED_SHORT_4_4_4_4;
			case AL88 :
			case L8 :
				return GL10.GL_UNSIGNED_BYTE;
			default :
				return bitmap.hasAlpha() ? GL10.GL_UNSIGNED_SHORT_4_4_4_4
						: GL10.GL_UNSIGNED_SHORT_5_6_5;
		}
	}

	/**
	 * Uploads the texture on the GL thread. A name of 0 from glGenTextures is logged and textureID
	 * stays 0, so the next bind retries. Otherwise the limits are checked, the provider loads (a
	 * no-op if it already has data), the texture is bound and filled, and the CPU copy is dropped
	 * once its byte count is read.
	 */
	private void realize() {
		synchronized (this) {
			gl.glGenTextures(1, GENERATED_TEXTURES, 0);
			textureID = GENERATED_TEXTURES[0];
		}
		if (textureID == 0) {
			System.err
					.println("Error creating texture (perhaps the context was lost during rendering?)");
		} else {

			deleteUnusedTexturesIfNecessary();

			provider.load();

			// copyTexture writes into whatever is bound, so the bind must come first; lastTexture
			// is updated to match.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			lastTexture = this;

			int width = provider.getTextureWidth();
			int height = provider.getTextureHeight();

			provider.copyTexture();
			int numBytes = provider.getTextureBytes();

			provider.unload();

			// Applied to the bound texture, using the filter and wrap values current at this
			// point.
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, textureWrap);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, textureWrap);

			// A 128x64 texture with 16384 uploaded bytes gives 2 bytes per pixel.
			bytesPerPixel = numBytes / (width * height);
			textureBytes += numBytes;

			// Then we put the id into the hash for later use
			synchronized (textureCache) {
				// Records the name in the cache entry so a wrapper can be rebuilt if this object
				// is collected.
				Pair textureInfo = (Pair) textureCache.get(myKey);
				textureInfo.textureID = textureID;
				textureInfo.bytesPerPixel = bytesPerPixel;
			}
		}
	}

	/**
	 * Call on the GL thread. Binding each queued texture realizes it if it has no name, and the
	 * matching unbind resets a ScalableTexture's scale. Then the names queued for deletion by
	 * other threads are deleted in one call.
	 */
	static public void realizeDeferredLoadTextures() {
		if (deferredLoadTextures.size() > 0) {

			synchronized (textureCache) {
				synchronized (deferredLoadTextures) {

					int count = deferredLoadTextures.size();
					for (int i = 0; i < count; i++) {
						Texture2D texture = (Texture2D) deferredLoadTextures
								.elementAt(i);
						texture.bind();
						texture.unbind();
					}
					deferredLoadTextures.removeAllElements();
				}
			}
		}
		if (texturesToBeDeleted.size() > 0) {
			synchronized (texturesToBeDeleted) {
				int count = texturesToBeDeleted.size();
				int[] textures = new int[count];
				for (int i = 0; i < count; i++) {
					textures[i] = texturesToBeDeleted.elementAt(i);
				}
				gl.glDeleteTextures(count, textures, 0);
				texturesToBeDeleted.removeAllElements();
			}
		}
	}

	/**
	 * Snapshots every entry, sorts them by area with the largest first, and starts a thread that
	 * calls load on each texture still reachable, which queues it for realizeDeferredLoadTextures.
	 * Placeholders have zero size and sort last.
	 */
	private static void reloadAllCachedTextures() {
		final Vector texturesToReload = new Vector();

		Enumeration textures = textureCache.elements();
		while (textures.hasMoreElements()) {
			Pair texInfo = (Pair) textures.nextElement();
			texturesToReload.addElement(texInfo);
		}
		// largest textures first
		Collections.sort(texturesToReload, new Comparator<Pair>(){

			@Override
			public int compare(Pair arg0, Pair arg1) {
				int area0 = arg0.getWidth() * arg0.getHeight();
				int area1 = arg1.getWidth() * arg1.getHeight();
				if(area0 < area1){
					return 1;
				} else if (area1 < area0) {
					return -1;
				} else {
					return 0;
				}
			}
			
		});

		final int myID;
		// The ID is incremented before waiting, so an older reload thread sees the mismatch at its
		// next texture and exits, which ends this wait sooner.
		synchronized (Texture2D.class) {
			runningReloadThreadID++;
			myID = runningReloadThreadID;
			while (reloadThreadRunning) {
				try {
					Texture2D.class.wait();
				} catch (InterruptedException e) {
				}
			}
			reloadThreadRunning = true;
		}

		Thread reloadThread = new Thread(new Runnable() {
			public void run() {
				int count = texturesToReload.size();
				for (int i = 0; i < count; i++) {
					if (myID == runningReloadThreadID) {
						Texture2D texture = ((Pair)texturesToReload
								.elementAt(i)).getTexture();
						
						if (texture != null) {
							texture.load();
						}
					} else {
						// a newer reload has started
						break;
					}
				}

				// Clears the flag and wakes any reload waiting to start.
				synchronized (Texture2D.class) {
					reloadThreadRunning = false;
					Texture2D.class.notifyAll();
				}
			}
		}, "Texture reload thread");

		reloadThread.start();

	}

	private static void scheduleDeferredTextureRealization(Texture2D texture) {
		synchronized (deferredLoadTextures) {
			deferredLoadTextures.addElement(texture);
		}
	}

	/**
	 * 0 turns off automatic deletion of unused textures.
	 */
	public static void setAutoDeleteUnusedTexturesByteLimit(int bytes) {
		maximumTextureBytes = bytes;
	}

	/**
	 * 0 turns off the collection and dump at the critical limit.
	 */
	public static void setAutoGCAndDeleteUnusedTexturesByteLimit(int bytes) {
		criticalTextureBytes = bytes;
	}

	public static void setFilter(int value) {
		filter = value;
	}

	/**
	 * Skips GL work when this texture is already the last one bound; otherwise it realizes on
	 * first use, which must happen on the GL thread.
	 */
	public void bind() {
		if (this != lastTexture) {
			if (textureID == 0) {
				realize();
			}

			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
			lastTexture = this;
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Without a GL name only the mode is stored for realize. With one, the texture is bound to set
	 * it, so it stays bound afterwards.
	 */
	public void setTextureWrap(boolean tw) {
		int texWrap = tw ? GL10.GL_REPEAT : GL10.GL_CLAMP_TO_EDGE;
		textureWrap = texWrap;
		if (textureID != 0) {
			bind();
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, texWrap);
			gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, texWrap);
			unbind();
		}
	}

	/**
	 * A plain texture has nothing to undo; ScalableTexture resets the texture matrix here.
	 */
	public void unbind() {
	}

	/**
	 * Deletes the GL name at once on the renderer thread, otherwise queues it for
	 * realizeDeferredLoadTextures. The texture also leaves the upload queue and the cache, so a
	 * later create for the key loads it afresh, and the provider's reported bytes are subtracted.
	 */
	public void unloadTexture() {
		int[] textures = new int[]{textureID};
		if (Director.isRendererThread()) {
			gl.glDeleteTextures(1, textures, 0);
		} else {
			synchronized (texturesToBeDeleted) {
				texturesToBeDeleted.addElement(textureID);
			}
		}
		synchronized (deferredLoadTextures) {
			deferredLoadTextures.removeElement(this);
		}
		textureCache.remove(myKey);
		textureID = 0;
		textureBytes -= provider.getTextureBytes()
				+ provider.getProviderBytes();
	}
}
