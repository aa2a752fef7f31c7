package unnamed;

/**
 * One carousel item: its name, the alignment of its overlay image, and its three images (the
 * centre image, the side image, and the overlay that drawItem paints over the centre view).
 */
public final class SlotItem {
    public String name;
    public byte alignment;
    public ImageState centerImage = new ImageState();
    public ImageState sideImage = new ImageState();
    public ImageState overlayImage = new ImageState();
}
