package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.util.Rect;
import com.welronix.util.WeakHashtable;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This represents an image that can be drawn or otherwise manipulated.
 * To create an image, call {@link #getImage(String)} or {@link #createImage(Object)}. {@link #getImage(String)} is appropriate if
 * you are loading an image that is defined in the layout resources. {@link #createImage(Object)}
 * is used to create an image from a platform-specific native object.
 * <p>
 * To set the ImageFactory for your platform, call {@link #setImageFactory(ImageFactory)}. It is your
 * responsibility to make sure that this is done before any Images are created.
 * 
 * @see #getImage(String)
 * @see #createImage(Object)
 * @see #setImageFactory(ImageFactory)
 *
 */
public abstract class Image {
    private static LayoutDictionary bitmapMetadata;
    private static Hashtable        bitmapNames;
    private static ImageFactory     imageFactory;

    private static class ImageRect {
        public String parentCommonName;
        public int x;
        public int y;
        public int w;
        public int h;

        public String cacheName;

        public ImageRect(String parentName, int x, int y, int w, int h) {
            this.parentCommonName = parentName;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;

            // The key uses the parent's file name plus the rectangle, so identical regions of the
            // same file share one cached Image whatever they are called.
            this.cacheName = bitmapNames.get(parentName) + "/" + x + "/" + y + "/" + w + "/" + h;
        }

        public String toString() {
            return "ImageRect: " + cacheName;
        }
    }

    /**
     * Entries are weakly held, so getImage reloads any image that is no longer referenced
     * elsewhere.
     */
    private static WeakHashtable              cache = new WeakHashtable();

    public static interface ImageFactory {

        /**
         * Create an Image from the specified native object. The meaning of the
         * object is platform-specific.
         * 
         * @param nativeImage The native object, the type of which depends on your platform.
         * @return the Image
         */
        public abstract Image createImage(Object nativeImage);

        /**
         * Returns an Image object for the given file.
         * 
         * @param fileName the name of the image file inside the resources.
         * @param filteringDict a layout dictionary of properties that describe how to load the image.
         */
        public Image createImage(String fileName, LayoutDictionary filteringDict);
    }

    static {
        // This runs at class load so bitmapNames is filled before the first getImage. The listener
        // rebuilds it whenever the layout changes.
        relayout();
        Layout.getDefaultLayout().addLayoutListener(new Layout.LayoutListener() {
            @Override
            public void layoutChanged(LayoutDictionary newLayout) {
                Image.relayout();
            }
        });
    }

    /**
     * Create an Image from an implementation-specific native object, using the image factory.
     * There must be an image factory defined in the system to use this method.
     * 
     * @param nativeImage The native object, the type of which depends on your platform.
     * @return the Image
     * @see #setImageFactory(ImageFactory)
     */
    public static Image createImage(Object nativeImage) {
        return (imageFactory.createImage(nativeImage));
    }

    /**
     * Returns an Image object for the given name, loading and caching it if needed.
     * The name must be defined in the layout's file map or as a subimage.
     */
    public static synchronized Image getImage(String bitmapName) {
        String cacheName;
        Object info = bitmapNames.get(bitmapName);

        boolean isSubimage;
        if (info instanceof String) {
            isSubimage = false;
            cacheName = (String) info;
        } else if (info instanceof ImageRect) {
            isSubimage = true;
            cacheName = ((ImageRect) info).cacheName;
        } else {
            throw new IllegalArgumentException("Image \"" + bitmapName + "\" is not defined.");
        }

        Image theImage = (Image) cache.get(cacheName);
        if (theImage == null) {
            if (isSubimage) {
                ImageRect rect = (ImageRect) info;
                // In this case, the image is a subimage of another image.
                Image parent = getImage(rect.parentCommonName);
                theImage = parent.getSubimage(rect.x, rect.y, rect.w, rect.h);
            } else {
                // setImageFactory must have been called before an image is loaded from a file.
                theImage = imageFactory.createImage(cacheName, bitmapMetadata.getDictionary(bitmapName));
            }
            if (theImage == null) {
                throw new RuntimeException("Error loading image: " + bitmapName + " (" + info + ")");
            }

            // The cache key is the file or region key, not bitmapName, so several names for one
            // file share a single Image.
            cache.put(cacheName, theImage);
        }

        return (theImage);
    }

    private synchronized static void relayout() {
        bitmapNames = Layout.getUniversalFileMap();
        bitmapMetadata = Layout.getUniversalMetadataMap();

        // Fills in the bitmapNames table with the subimages.
        Hashtable subimageTable = new Hashtable();
        Enumeration iter = bitmapNames.keys();
        
        while (iter.hasMoreElements()) {
            String commonName = (String) iter.nextElement();
            LayoutDictionary metadata = bitmapMetadata.getDictionary(commonName);
            if (metadata != null) {
                LayoutDictionary subimages = metadata.getDictionary("subimages");
                if (subimages != null) {
                    Enumeration subIter = subimages.keys();
                    while (subIter.hasMoreElements()) {
                        String subimageName = (String) subIter.nextElement();
                        Rect rect = subimages.getRect(subimageName);
                        // Entries that are not rectangles are reported and skipped.
                        if (rect != null) {
                            subimageTable.put(subimageName, new ImageRect(commonName, rect.getX(), rect.getY(), rect.getWidth(), rect
                                    .getHeight()));
                        } else {
                            System.err.println("Found stray key-value pair in subimage dictionary for " + commonName + ": " + subimageName + "="
                                    + subimages.get(subimageName));
                        }
                    }
                }
            }
        }

        iter = subimageTable.keys();
        while (iter.hasMoreElements()) {
            Object name = iter.nextElement();
            bitmapNames.put(name, subimageTable.get(name));
        }
    }

    /**
     * Use this method to set the System implementation of Image.ImageFactory to use
     * when creating images from native objects.
     * 
     * @param factory The factory implementing an ImageFactory interface.
     * @see #createImage(Object)
     */
    public static void setImageFactory(ImageFactory factory) {
        imageFactory = factory;
    }

    public Image() {
    }

    /**
     * Preloads images that will be used to draw the Image when rotated by an angle in the given range.
     * Implementations of this function may choose to ignore the request.
     * 
     * @param step The step in degrees to go from min to max. For instance,
     * passing in <code>step = 3</code> will mean that angles 30, 33, 36, etc... will be prerendered.
     * @param minAngle The minimum angle.
     * @param maxAngle The maximum angle.
     */
    public void preloadRotatedImages(int step, float minAngle, float maxAngle) {
    }

    /**
     * Returns the width of this image in pixels.
     */
    public abstract int getWidth();

    /**
     * Returns the height of this image in pixels.
     */
    public abstract int getHeight();

    /**
     * Returns a subimage of this image.
     * 
     * @param x The left edge
     * @param y The top edge
     * @param width The width
     * @param height The height
     * 
     * @return A subimage of this image.
     */
    public abstract Image getSubimage(int x, int y, int width, int height);

    /**
     * Gets the platform-specific "native object" associated with this Image.
     * 
     * @return the native object.
     */
    public abstract Object getNativeObject();
}
