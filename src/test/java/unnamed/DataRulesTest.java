/*
 * Checks the client's small helpers while the emulator UI is up: a tab's measured width, mask runs
 * past column 127, a cropped image drawn into a rounded area, message loading and continued lines,
 * LongPair as a table key, and string replacement. The Localizer tests reach its static message
 * table and locale by reflection and put the old values back in finally, so later tests see what
 * was there before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the client's small helpers: text measuring, masks, images in rounded areas, message
 * tables, keys and text replacement.
 */
public class DataRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs once before any test, since the tests create Images and measure with the font
        // registry.
        EmulatorSetup.initUi();
    }

    @Test
    public void aTabMeasuresFourSpaces() {
        FontRegistry fonts = FontRegistry.getInstance();
        FrameInfo style = fonts.createStyle().target;
        int space = fonts.measureWidth(" ".toCharArray(), style);
        assertTrue(space > 0);
        // For example, if a space measures 5 pixels, a tab must measure 20.
        assertEquals(4 * space, fonts.measureWidth("\t".toCharArray(), style));
    }

    /** A run past column 127 is drawn where it is, and the next row stays the next row. */
    @Test
    public void aMaskWiderThan128ColumnsDrawsItsRuns() throws Exception {
        Image source = Image.createImage(200, 2);
        Graphics g = source.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 2);
        g.setColor(0x000000);
        // Row 0 gets a black run from column 140 to 150, past 127; row 1 gets one black pixel at
        // column 10, which shows whether drawing still moves on to the next row correctly.
        g.drawLine(140, 0, 150, 0);
        g.drawLine(10, 1, 10, 1);
        ImageMask mask = ImageMask.fromImage(source, 0, 0, 0, 200, 2);

        Image out = Image.createImage(200, 2);
        Graphics og = out.getGraphics();
        og.setColor(0xFF0000);
        // Runs are drawn in the current red, so the probes at (145, 0) and (10, 1) must both come
        // out red.
        mask.drawLines(og, 0, 0, false);
        int[] pixel = new int[1];
        out.getRGB(pixel, 0, 1, 145, 0, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        out.getRGB(pixel, 0, 1, 10, 1, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    /** The rounded corners give strips that start inside the image; each stays inside the crop. */
    @Test
    public void aCroppedImageFillsARoundedArea() {
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 10, 20);
        g.setColor(0x0000FF);
        g.fillRect(10, 0, 10, 20);
        Image out = Image.createImage(20, 20);
        // The crop takes source columns 5 to 19, so source column 9 (red) lands on x=4 and source
        // column 10 (blue) lands on x=5; the probe at y=10 reads both.
        GraphicsUtils.drawImageClipped(out.getGraphics(), 0, 0, 20, 20, 8, image, 5, 0, 15, 20, false,
                Graphics.TOP | Graphics.LEFT);
        int[] pixel = new int[2];
        out.getRGB(pixel, 0, 2, 4, 10, 2, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        assertEquals(0x0000FF, pixel[1] & 0xFFFFFF);
    }

    @Test
    public void theMessagesAreLoadedFromTheApplication() throws Exception {
        Field messages = Localizer.class.getDeclaredField("messages");
        messages.setAccessible(true);
        Field locale = Localizer.class.getDeclaredField("locale");
        locale.setAccessible(true);
        // Kept here and put back in finally, so other tests see the same messages and locale as
        // before.
        Object kept = messages.get(null);
        Object keptLocale = locale.get(null);
        try {
            assertTrue(Localizer.load("en"));
            assertEquals("Velteto", Localizer.getString("APP_NAME"));
        } finally {
            messages.set(null, kept);
            locale.set(null, keptLocale);
        }
    }

    /** A CRLF file's continued line goes on with the next line's text. */
    @Test
    public void aContinuedLineEndingInCrLfGoesOn() throws Exception {
        Field messages = Localizer.class.getDeclaredField("messages");
        messages.setAccessible(true);
        Object kept = messages.get(null);
        Method load = Localizer.class.getDeclaredMethod("loadProperties", InputStream.class);
        load.setAccessible(true);
        try {
            // A fresh empty table, so the size check proves that the continuation added no third
            // key.
            messages.set(null, new Hashtable());
            // The backslash before CRLF joins the next line and its leading spaces are dropped, so
            // "one " plus "two" gives "one two".
            load.invoke(null, new ByteArrayInputStream("a=one \\\r\n   two\r\nb=three\r\n".getBytes("ASCII")));
            assertEquals("one two", Localizer.getString("a"));
            assertEquals("three", Localizer.getString("b"));
            assertEquals(2, ((Hashtable) messages.get(null)).size());
        } finally {
            messages.set(null, kept);
        }
    }

    @Test
    public void equalPairsFindTheSameEntry() {
        Hashtable table = new Hashtable();
        table.put(new LongPair(3, 7), "page");
        assertEquals("page", table.get(new LongPair(3, 7)));
        // Order counts: (3, 7) and (7, 3) are different keys.
        assertNotEquals(new LongPair(3, 7), new LongPair(7, 3));
    }

    @Test
    public void overlappingOccurrencesAreReplacedOnce() {
        // The scan goes left to right without overlap: "aa" at index 0 becomes "b", and the "a"
        // left over stays, giving "ba".
        assertEquals("ba", MiscUtils.replaceAllOccurrences("aaa", "aa", "b"));
    }
}
