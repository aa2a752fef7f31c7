/*
 * Loads images from resource paths and keeps them in one static Hashtable keyed by path, with a
 * budget of 102400 estimated bytes at 4 bytes per pixel. When a new image would exceed the budget,
 * the whole table is cleared rather than single entries evicted. An OutOfMemoryError while loading
 * clears the table and retries the load once.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	private static ImageCache instance;
	private static Hashtable cache;
	
	static {
		ImageCache.cache = new Hashtable();
	}
	
	public static ImageCache getInstance() {
		if (ImageCache.instance == null) {
			ImageCache.instance = new ImageCache();
		}
		return ImageCache.instance;
	}
	
	public static Image load(String url, boolean allowCaching) {
		return getInstance().getImage(url, allowCaching);
	}
	
	/**
	 * Returns the estimated number of bytes released.
	 */
	public final int clear() {
		final int size = this.estimateSize();
		ImageCache.cache.clear();
		return size;
	}
	
	private int estimateSize() {
		int size = 0;
		if (!ImageCache.cache.isEmpty()) {
			final Enumeration en = ImageCache.cache.elements();
			while (en.hasMoreElements()) {
				size += imageSize((Image)en.nextElement());
			}
		}
		return size;
	}
	
	// approximate memory use, assuming 4 bytes per pixel
	private static int imageSize(Image image) {
		if (image != null) {
			return image.getWidth() * image.getHeight() * 4;
		}
		return 0;
	}
	
	private Image getImage(String relUrl, boolean allowCaching) {
		Image image = null;
		if (ImageCache.cache.containsKey(relUrl)) {
			image = (Image)ImageCache.cache.get(relUrl);
		}
		if (image == null) {
			try {
				image = loadImage(relUrl);
			} catch (OutOfMemoryError ex) {
				if (!ImageCache.cache.isEmpty()) {
					this.clear();
					// The retry runs on an empty table, so a second OutOfMemoryError is printed
					// instead of retried again.
					image = this.getImage(relUrl, allowCaching);
				} else {
					System.out.println(new StringBuffer().append("Got out of memory while loading jar image ").append(relUrl).append(" !!!").toString());
					ex.printStackTrace();
				}
			}
			if (image != null && allowCaching) {
				// For example, 90000 bytes already cached plus a 64x64 image (16384) makes 106384,
				// so the table is cleared first. An image whose own size is over the budget, such
				// as 200x200 (160000), is returned but never cached.
				if (this.estimateSize() + imageSize(image) > 102400) {
					this.clear();
				}
				if (imageSize(image) <= 102400) {
					ImageCache.cache.put(relUrl, image);
				}
			}
		}
		return image;
	}
	
	/**
	 * OutOfMemoryError is rethrown so getImage can free the cache. Any other failure is printed
	 * and gives null, and null is never cached.
	 */
	private static Image loadImage(String relUrl) throws OutOfMemoryError {
		Image image = null;
		try {
			image = Image.createImage(relUrl);
		} catch (OutOfMemoryError ex) {
			throw ex;
		} catch (Throwable ex2) {
			System.out.println(new StringBuffer().append("ImageLoader.loadImage() ").append(relUrl).append(" failed! ").append(ex2).toString());
			ex2.printStackTrace();
		}
		return image;
	}
}
