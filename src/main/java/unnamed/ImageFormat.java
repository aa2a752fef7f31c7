package unnamed;

/**
 * Result of DeviceProbe.detectFormats for one test image: its file extension and whether it
 * decoded.
 */
public final class ImageFormat {
    public String extension;
    public boolean supported;
}
