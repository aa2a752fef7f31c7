// Device stand-in for the camera (MMAPI "capture://video" with its VideoControl), which
// MicroEmulator lacks. A snapshot is a picture drawn with java.awt and encoded with ImageIO in the
// asked encoding (jpeg, png, gif, bmp), at the asked width and height (default 320x240).
package stubs.device;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer extends StandInPlayer implements VideoControl {
    private int shots;
    private final int width = 320;
    private final int height = 240;

    protected String controlName() {
        return "VideoControl";
    }

    public String getContentType() {
        return "video/x-capture";
    }

    /** Direct video draws on the canvas itself, so there is no GUI object to return. */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO) {
            throw new IllegalArgumentException("display mode " + mode);
        }
        return null;
    }

    /** The stand-in shows no preview, so where and whether it shows changes nothing. */
    public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
    }

    public void setVisible(boolean visible) {
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    /**
     * imageType is null (png at the frame size) or "encoding=E[&width=W][&height=H]". An
     * encoding ImageIO cannot write throws MediaException, as a device does.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() < REALIZED) {
            throw new IllegalStateException("camera not realized");
        }
        String encoding = "png";
        int w = width;
        int h = height;
        if (imageType != null) {
            encoding = null;
            String[] params = imageType.split("&");
            for (int i = 0; i < params.length; i++) {
                String[] pair = params[i].split("=", 2);
                String value = pair.length == 2 ? pair[1] : "";
                try {
                    if (pair[0].equals("encoding")) {
                        encoding = value.toLowerCase();
                    } else if (pair[0].equals("width")) {
                        w = Integer.parseInt(value);
                    } else if (pair[0].equals("height")) {
                        h = Integer.parseInt(value);
                    }
                } catch (NumberFormatException e) {
                    throw new MediaException("bad image type " + imageType);
                }
            }
            if (encoding == null || w <= 0 || h <= 0) {
                throw new MediaException("bad image type " + imageType);
            }
        }
        // jpeg and bmp have no alpha channel
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        drawScene(image.createGraphics(), w, h, shots++);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, encoding, out)) {
                throw new MediaException("unsupported encoding " + encoding);
            }
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    /** A sky, a sun that moves with each shot, and the ground. */
    private static void drawScene(Graphics2D g, int w, int h, int shot) {
        g.setPaint(new GradientPaint(0, 0, new Color(0x3060C0), 0, h, new Color(0xA0D0FF)));
        g.fillRect(0, 0, w, h);
        int sun = Math.max(8, Math.min(w, h) / 5);
        g.setColor(new Color(0xFFD020));
        g.fillOval((w / 8 + shot * sun) % Math.max(1, w - sun), h / 8, sun, sun);
        g.setColor(new Color(0x308030));
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
        g.dispose();
    }
}
