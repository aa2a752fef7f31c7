package unnamed;

/**
 * Receives the outcome of a camera capture (CaptureCanvas, SnapshotCamera): exactly one of the
 * three calls per capture.
 */
public interface CaptureListener {

    /** type: 1 png, 2 jpeg, 3 gif; encoding as given to getSnapshot; data the image bytes. */
    void onSnapshot(byte type, String encoding, byte[] data);

    void onError(Throwable error);

    void onCancel();
}
