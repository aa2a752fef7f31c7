package unnamed;

/**
 * One carousel item: its name, the alignment of its third image, and its three images (first is
 * the centre image, second the side image, third the one drawItem paints).
 */
public final class SlotItem {
    public String name;
    public byte alignment;
    public ImageState first = new ImageState();
    public ImageState second = new ImageState();
    public ImageState third = new ImageState();
}
