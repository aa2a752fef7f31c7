/*
 * Runs one camera snapshot at a time for an outer CaptureListener. The constructor reads system
 * properties to decide whether capture is supported and which encoding to use. startCapture shows
 * a capture canvas on the client's display. Each callback from the canvas (snapshot, error or
 * cancel) first dismisses the canvas and then forwards to the listener. camera is non-null only
 * between startCapture and the next callback, which is what isCapturing reports.
 */
package unnamed;

import com.velteto.client.Client;

import javax.microedition.lcdui.Display;

public final class SnapshotCamera implements CaptureListener {
    public boolean supported;
    public byte encodingId;
    public String encoding;
    private CaptureCanvas camera;
    public CaptureListener listener;

    public SnapshotCamera(CaptureListener listener) {
        this.listener = listener;
        detectSupport();
    }

    public final boolean isCapturing() {
        return camera != null;
    }

    public static int getSnapshotWidth() {
        return 240;
    }

    public static int getSnapshotHeight() {
        return 320;
    }

    /**
     * Fails with IllegalStateException while a capture is already running, and with
     * IllegalAccessException when detectSupport found no support. Both checks come before any
     * canvas is created.
     */
    public final void startCapture() throws IllegalAccessException, Throwable {
        if (camera != null) {
            throw new IllegalStateException("Camera already in use.");
        }
        if (!supported) {
            throw new IllegalAccessException("Capturing is not supported.");
        }
        if (camera == null) {
            camera = new CaptureCanvas(this, this);
        }
        camera.show(Display.getDisplay(Client.getInstance()));
    }

    private void stopCapture() {
        if (camera != null) {
            camera.dismiss();
            camera = null;
        }
    }

    public final void onSnapshot(byte type, String encoding, byte[] data) {
        // The canvas is dismissed and camera cleared before forwarding, so the listener may call
        // startCapture again from inside its callback.
        stopCapture();
        if (listener != null) {
            listener.onSnapshot(type, encoding, data);
        }
    }

    public final void onError(Throwable error) {
        stopCapture();
        if (listener != null) {
            listener.onError(error);
        }
    }

    public final void onCancel() {
        stopCapture();
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void detectSupport() {
        supported = false;
        encodingId = 0;
        encoding = null;
        String mediaVersion = System.getProperty("microedition.media.version");
        String encodings = System.getProperty("video.snapshot.encodings");
        // Both the media version and the snapshot encodings property must exist for capture to
        // count as supported. supported is set even when none of the four names below matches,
        // which leaves encoding null and encodingId 0.
        if (mediaVersion != null && encodings != null) {
            supported = true;
            // Names are tried in this order and the first one found wins, with jpeg and jpg
            // sharing id 2. For "png,jpeg" the result is "jpeg" with id 2, because jpeg is checked
            // before png.
            String[] formats = new String[]{"jpeg", "jpg", "png", "gif"};
            byte[] typeIds = new byte[]{2, 2, 1, 3};
            // The match is a case-insensitive substring search, so "JPEG" or "image/jpeg" also
            // match "jpeg".
            String lower = encodings.toLowerCase();
            for (int idx = 0; idx < formats.length && encoding == null; idx++) {
                if (lower.indexOf(formats[idx]) != -1) {
                    encoding = formats[idx];
                    encodingId = typeIds[idx];
                }
            }
        }
    }
}
