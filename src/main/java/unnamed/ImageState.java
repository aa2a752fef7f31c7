package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image slot: the resource it comes from, its scale, whether it may be loaded, and the image
 * once loaded.
 */
public final class ImageState {
    public int resourceId;
    public byte scale;
    public boolean loaded;
    public Image image;
}
