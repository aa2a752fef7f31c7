package stubs.server;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws the client's bitmap fonts with java.awt and encodes them as ActionHandler.readFonts reads
 * them: short range count; per range int start, int length, byte kind, byte baseline, short size
 * count; per size short code, int flags, then three styles (plain, bold, italic), each a flag 1,
 * an int-sized PNG strip, short glyph count, per glyph short x offset, byte width, float extra,
 * then short height and short underline offset. The strip is black glyphs on white; the client
 * takes the top-left pixel's colour as the background, so the strip starts with one blank column.
 *
 * The face is DejaVu Sans (Debian package fonts-dejavu-core) when it is installed, else the JDK's
 * logical SansSerif font.
 */
public final class FontStrips {

    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    /** Printable ASCII. */
    static final int FIRST = 32, COUNT = 95;

    private FontStrips() {
    }

    private static Font baseFont() {
        File f = new File(DEJAVU);
        if (f.isFile()) {
            try {
                return Font.createFont(Font.TRUETYPE_FONT, f);
            } catch (Exception e) {
                System.err.println("Cannot read " + DEJAVU + ": " + e);
            }
        }
        return new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    }

    /**
     * Pixel heights of the sizes for a screen of the given height: small, medium and large;
     * size code -1 (the default) is medium.
     */
    static int[] pixelSizes(int screenHeight) {
        int medium = Math.max(11, Math.min(24, screenHeight / 21));
        return new int[] {Math.max(9, medium * 4 / 5), medium, medium * 5 / 4};
    }

    /** The whole readFonts block for a screen of the given height. */
    public static byte[] encode(int screenHeight) throws IOException {
        Font base = baseFont();
        int[] px = pixelSizes(screenHeight);
        short[] codes = {-1, 0, 1, 2};
        int[] sizeOf = {px[1], px[0], px[1], px[2]};
        Out out = new Out();
        out.writeShort(1);
        out.writeInt(FIRST);
        out.writeInt(COUNT);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(codes.length);
        int[] styles = {Font.PLAIN, Font.BOLD, Font.ITALIC};
        for (int s = 0; s < codes.length; s++) {
            out.writeShort(codes[s]);
            out.writeInt(0);
            for (int st = 0; st < styles.length; st++) {
                out.flag(true);
                strip(out, base.deriveFont(styles[st], (float) sizeOf[s]));
            }
        }
        return out.toByteArray();
    }

    private static void strip(Out out, Font font) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(font);
        pg.dispose();
        int ascent = fm.getAscent(), height = fm.getAscent() + fm.getDescent();
        short[] offsets = new short[COUNT];
        byte[] widths = new byte[COUNT];
        int x = 1;
        for (int i = 0; i < COUNT; i++) {
            int w = Math.max(1, fm.charWidth((char) (FIRST + i)));
            offsets[i] = (short) x;
            widths[i] = (byte) w;
            x += w;
        }
        BufferedImage img = new BufferedImage(x, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, x, height);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(font);
        for (int i = 0; i < COUNT; i++) {
            g.setClip(offsets[i], 0, widths[i], height);
            g.drawString(String.valueOf((char) (FIRST + i)), offsets[i], ascent);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        out.bytes32(png.toByteArray());
        out.writeShort(COUNT);
        for (int i = 0; i < COUNT; i++) {
            out.writeShort(offsets[i]);
            out.writeByte(widths[i]);
            out.writeFloat(0f);
        }
        out.writeShort(height);
        out.writeShort(Math.min(height - 1, ascent + 1));
    }
}
