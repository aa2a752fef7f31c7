package unnamed;

/**
 * What DeviceProbe measures: the canvas size in normal and in full-screen mode, six timings of
 * 100 operations each (allocTime is a free-memory drop instead), and image and glyph support.
 * name and model are not probed; they stay null unless set.
 */
public final class DeviceInfo {
    public Bounds normalSize = new Bounds();
    public Bounds fullSize = new Bounds();
    public String name;
    public String model;
    public int flushTime;
    public int decodeTime;
    public int lineTime;
    public int fillTime;
    public int allocTime;
    public int imageDrawTime;
    public boolean jpegSupported;
    public boolean gifTransparent;
    public boolean hebrewGlyphs;
}
