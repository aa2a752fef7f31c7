/*
 * Measures the device's screen sizes, drawing and decoding speed, image format support and Hebrew
 * glyph rendering, then hands the results to a ProbeTask. ProbeTask.begin schedules run, which
 * creates a DeviceProbe and calls startProbe; that remembers the task and the current screen and
 * makes a full-screen ProbeCanvas current. The canvas's first paint calls runDetection, and
 * performProbe runs every measurement, restores the earlier screen and passes a DeviceInfo to
 * ProbeTask.onDeviceInfo. onDeviceInfo fills an ItemRecord, may ask about touch softkeys through a
 * dialog, and delivers the record to its owner, clearing the task's state so begin can start a new
 * probe.
 */
package unnamed;

import com.velteto.client.Client;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class DeviceProbe { 

    /**
     * Receives the DeviceInfo when performProbe finishes; when null the results are dropped.
     */
    private ProbeTask task;
    private ProbeCanvas uiCanvas;
    /**
     * Loaded once from imagePath; when it fails to load, performProbe skips the image-draw timing.
     */
    private Image iconImg;
    /**
     * Screen that was current before the probe, put back by performProbe before the task is
     * called.
     */
    private Displayable oldDisplayable;
    /**
     * Also the resource whose bytes measureDecodeTime decodes.
     */
    public static String imagePath = "/mb_icons_22x22.png";
    /**
     * A missing test resource makes the matching check report false rather than fail.
     */
    private String jpegDecodeTestPath = "/gray_jpg.jpg";
    private String gifDecodeTestPath = "/tests_formats/image.gif";

    /** Canvas that starts the detection on its first paint. */
    private final class ProbeCanvas extends GameCanvas {
        /**
         * Set on the first paint so the probe runs once; later repaints only call super.paint.
         */
        public boolean initialized;
        public DeviceProbe parent = DeviceProbe.this;

        ProbeCanvas() {
            super(false);
            // Full screen from the start, as it ends the probe: MicroEmulator moves the drawing of
            // a canvas smaller than its display and moves it back only if it is still smaller
            // when its paint returns, so a paint that leaves full-screen mode on shifts every later
            // screen.
            setFullScreenMode(true);
        }

        /**
         * The whole probe runs synchronously inside the first paint call, so that paint returns
         * only after the task callback has run.
         */
        public final void paint(Graphics g) {
            super.paint(g);

            if (!initialized) {
                initialized = true;

                // Clears the canvas with the Graphics' current colour and flushes it before any
                // timing starts.
                g.fillRect(0, 0, getWidth(), getHeight());
                flushGraphics();

                runDetection(parent);
            }
        }

        /**
         * Widens the inherited protected method to public so the outer class's measurement methods
         * can draw on the canvas.
         */
        public final Graphics getGraphics() { return super.getGraphics(); }
    }

    /**
     * Only prepares the screen; the measurements start later, on the canvas's first paint. The
     * icon and canvas are created on the first call and kept on this instance.
     */
    public final void startProbe( ProbeTask taskProvider) {

        task = taskProvider;

        if (iconImg == null) {
            iconImg = ImageCache.load(imagePath, false);
        }

        if (uiCanvas == null) {
            uiCanvas = new ProbeCanvas();
        }

        if (uiCanvas != null) {
            Display display = Display.getDisplay(Client.getInstance());
            // Captured before switching screens so performProbe can restore it.
            oldDisplayable = display.getCurrent();
            UiManager.getInstance().setCurrent(uiCanvas);
        }
    }

    // Free memory consumed by creating one image of the given size.
    private static int measureImageAllocation(int width, int height) {
        Runtime runtime = Runtime.getRuntime();
        // Collects garbage first so the free-memory difference mostly reflects the new image.
        // Example: 1,000,000 free before and 692,800 after gives 307,200. A collection during
        // createImage can raise free memory and make the result negative.
        System.gc();
        long before = runtime.freeMemory();
        Image.createImage(width, height);
        return (int)(before - runtime.freeMemory());
    }

    /**
     * Times only the decode of the imagePath bytes, in whole milliseconds; returns 0 when the
     * resource is missing, which also matches a very fast decode. Exceptions from createImage are
     * not caught here.
     */
    private static int measureDecodeTime() {
        byte[] data = MiscUtils.readResourceBytes(imagePath);
        if (data == null) return 0;
        long start = System.currentTimeMillis();
        Image.createImage(data, 0, data.length);
        long end = System.currentTimeMillis();
        return (int)(end - start);
    }

    /**
     * Any Throwable during decoding counts as no JPEG support, as does a missing test resource.
     */
    private boolean canDecodeJpeg() {
        boolean ok = false;
        byte[] data = MiscUtils.readResourceBytes(jpegDecodeTestPath);

        if (data == null) {
            return false;
        }

        Image img = null;
        try {
            img = Image.createImage(data, 0, data.length);
        }
        catch (Throwable t) {
        }

        if (img != null) {
            ok = true;
        }
        return ok;
    }

    /**
     * Decodes the test GIF and reads its top-left pixel; true only when getRGB returns 0, an ARGB
     * value whose alpha is zero. The pixel is preset to 1 so only a value actually written as 0
     * counts.
     */
    private boolean canDecodeGifTransparency() {
        boolean transparent = false;
        byte[] gifData = MiscUtils.readResourceBytes(gifDecodeTestPath);

        if (gifData == null) {

            return false;
        }

        Image img = null;
        try {
            img = Image.createImage(gifData, 0, gifData.length);
        }
        catch (Throwable t) {
        }

        if (img == null) {
            return false;
        }

        int[] pix = new int[1];
        pix[0] = 1;
        img.getRGB(pix, 0, 1, 0, 0, 1, 1);
        transparent = (pix[0] == 0);

        return transparent;
    }

    /**
     * Tries jpg, gif and png in that order. A missing resource or an unexpected Throwable adds no
     * entry; IllegalArgumentException adds an unsupported entry; a decoded image adds a supported
     * one. Example: jpg decodes, gif is missing and png throws IllegalArgumentException gives [jpg
     * supported, png unsupported].
     */
    public static ImageFormat[] detectFormats() {
        ImageFormat[] arr = null;
        String[] extensions = {
            "jpg",
            "gif",
            "png"
        };
        Vector itemsVector = new Vector();
        Image img = null;

        for (int i = 0; i < extensions.length; ++i) {

            byte[] data = MiscUtils.readResourceBytes("/tests_formats/image." + extensions[i]);

            if (data == null) {
                continue;
            }

            int fmt = 0;

            try {
                img = Image.createImage(data, 0, data.length);

                // fmt stays 0 only if createImage returns null, and then no entry is added.
                if (img != null) {
                    fmt = 1; // works
                }
            }
            catch (IllegalArgumentException ie) {
                // the format is known to be unsupported
                ImageFormat format = new ImageFormat();
                format.supported = false;
                format.extension = extensions[i];
                itemsVector.addElement(format);
                continue;
            }
            catch (Throwable t) {
                continue;
            }

            if (fmt != 0) {
                ImageFormat format = new ImageFormat();
                format.supported = (fmt == 1);
                format.extension = extensions[i];
                itemsVector.addElement(format);
            }

        }

        arr = new ImageFormat[itemsVector.size()];

        for (int i = 0; i < arr.length; ++i) {
            arr[i] = (ImageFormat)itemsVector.elementAt(i);
        }

        return arr;
    }

    /**
     * Normal size is read with full-screen mode off, full size after turning it back on; the
     * canvas ends in full-screen mode, as its constructor requires, before anything is drawn.
     */
    private void performProbe() {
        MiscUtils.yieldThread();

        DeviceInfo deviceInfo = new DeviceInfo();
        uiCanvas.setFullScreenMode(false);
        deviceInfo.normalSize.maxX = uiCanvas.getWidth();
        deviceInfo.normalSize.maxY = uiCanvas.getHeight();
        uiCanvas.setFullScreenMode(true);
        MiscUtils.yieldThread();
        deviceInfo.fullSize.maxX = uiCanvas.getWidth();
        deviceInfo.fullSize.maxY = uiCanvas.getHeight();
        // Shows the stage or the waiting message before the timings, so the user sees it while
        // they run.
        drawStatus();
        uiCanvas.getGraphics();
        // Each timing below covers 100 repetitions and is a whole-millisecond total, not a
        // per-call cost.
        deviceInfo.flushTime = measureFlushTime();
        deviceInfo.decodeTime = measureDecodeTime();
        deviceInfo.jpegSupported = canDecodeJpeg();
        deviceInfo.gifTransparent = canDecodeGifTransparency();
        Graphics g = uiCanvas.getGraphics();
        deviceInfo.lineTime = measureLineTime(g);
        g = uiCanvas.getGraphics();
        deviceInfo.fillTime = measureFillTime(g);
        // allocTime receives the free-memory difference from creating a 240x320 image, not a time.
        deviceInfo.allocTime = measureImageAllocation(240, 320);
        deviceInfo.hebrewGlyphs = supportsHebrewGlyphs();

        // Without the icon, imageDrawTime is left as DeviceInfo sets it.
        if (iconImg != null) {
            g = uiCanvas.getGraphics();
            deviceInfo.imageDrawTime = measureImageDrawTime(g, iconImg);
        }

        // Restored directly on the Display before the task callback, so anything the task shows
        // appears over the earlier screen.
        Display disp = Display.getDisplay(Client.getInstance());
        disp.setCurrent(oldDisplayable);

        if (task != null) {
            task.onDeviceInfo(deviceInfo);
        }
    }

    /**
     * Draws into the canvas's buffer without flushing; i % 100 equals i here because i stays below
     * 100.
     */
    private static int measureLineTime(Graphics g) {
        long st = System.currentTimeMillis();
        for (int i = 0; i < 100; ++i) {
            g.drawLine(i % 100, 0, i + 1, 100);
        }
        return (int)(System.currentTimeMillis() - st);
    }

    /**
     * x alternates between 0 and 1, so each of the 100 fills covers nearly the same 100x100 area.
     */
    private static int measureFillTime(Graphics g) {
        long st = System.currentTimeMillis();
        for (int i = 0; i < 100; ++i) {
            g.fillRect(i % 2, 0, 100, 100);
        }
        return (int)(System.currentTimeMillis() - st);
    }

    /**
     * The getWidth and getHeight calls fall inside the timed span; drawStatus runs after the time
     * is taken, so repainting over the test drawing is not counted.
     */
    private int measureImageDrawTime(Graphics g, Image image) {
        long st = System.currentTimeMillis();

        image.getWidth();
        image.getHeight();

        for (int i = 0; i < 100; ++i) {
            g.drawImage(image, i % 2, 0, Graphics.TOP | Graphics.LEFT);
        }

        int diff = (int)(System.currentTimeMillis() - st);
        drawStatus();
        return diff;
    }

    /**
     * Times 100 flushes of the canvas buffer to the screen.
     */
    private int measureFlushTime() {
        long st = System.currentTimeMillis();

        for (int i = 0; i < 100; ++i) {
            uiCanvas.flushGraphics();
        }

        int diff = (int)(System.currentTimeMillis() - st);

        return diff;
    }

    /**
     * With a stage, repaints its content and overlay at the game screen's origin; otherwise paints
     * a white background with two lines of black text near mid-height. Example: height 320 and
     * font height 14 put the lines at y 150 and 164. It always ends with a flush.
     */
    private void drawStatus() {

        if (uiCanvas == null) {
            return;
        }

        Graphics g = uiCanvas.getGraphics();

        Stage stage = UiManager.getInstance().stage;

        if (stage != null) {
            int originX = UiManager.getInstance().gameScreen.screenRect.position.col;
            int originY = UiManager.getInstance().gameScreen.screenRect.position.row;
            stage.paintContent(g, originX, originY, stage.bounds.size.maxX, stage.bounds.size.maxY, true);
            stage.paintOverlay(g, originX, originY, stage.bounds.size.maxX, stage.bounds.size.maxY, true);
        } else {

            int c = g.getColor();
            g.setColor(0xffffff);
            g.fillRect(0, 0, uiCanvas.getWidth(), uiCanvas.getHeight());

            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(font);

            int txtOffset = 2;
            g.setColor(0xcccccc);
            g.setColor(0x000000);
            g.drawString("Detecting device.", txtOffset, uiCanvas.getHeight() / 2 - 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xcccccc);
            g.setColor(0x000000);
            g.drawString("Please wait a few seconds...", txtOffset, uiCanvas.getHeight() / 2 - 10 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Restores the colour the Graphics had on entry.
            g.setColor(c);
        }        

        uiCanvas.flushGraphics();
    } 

    // Renders a Hebrew letter and checks whether the sampled row holds more than one colour.
    private static boolean supportsHebrewGlyphs() {
        // Draws the letter plus two spaces in black on a white image sized to the string, then
        // samples one row at mid-height across the width of a different Hebrew letter. Any pixel
        // that differs from the first sampled one counts as a drawn glyph; a uniform row returns
        // false, as does a zero width.
        boolean hasHe = false;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String str = "\u05D5" + "  ";
        int w = font.stringWidth(str);
        int h = font.getHeight();
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        Font oldFont = g.getFont();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0x000000);
        g.drawString(str, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);

        char ch = '\u05D1';
        int chWidth = font.charWidth(ch);
        int[] rgb = new int[chWidth];
        img.getRGB(rgb, 0, chWidth, 0, h / 2, chWidth, 1);
        int firstClr = -1;

        for (int i = 0; i < chWidth && !hasHe; ++i) {

            if (firstClr == -1) {
                firstClr = rgb[i];
                continue;
            }

            if (firstClr != rgb[i]) {
                hasHe = true;
            }
        }

        return hasHe;
    }

    /**
     * Static entry the canvas's paint uses to start the probe on the given instance.
     */
    public static void runDetection( DeviceProbe probe) {
        probe.performProbe();
    }

    /**
     * Runs a probe once per begin and delivers the result to a PageClient. As an IndexFilter,
     * accept triggers the probe.
     */
    public static final class ProbeTask implements Runnable, IndexFilter {

        private PageClient owner;
        /**
         * Non-null from begin until the record reaches the owner; while set, begin does nothing.
         */
        private ItemRecord result;
        /**
         * Guards run against starting a second probe while one is in progress.
         */
        private boolean running;

        /**
         * Ignored while a result is pending. Stores the owner, creates an empty record and
         * schedules run on the render host with delay argument 1.
         */
        public final void begin(PageClient owner) {

            if (result != null) {
                return;
            }

            this.owner = owner;
            this.result = new ItemRecord();

            UiManager.getInstance().renderHost.schedule(this, 1L);
        }

        /**
         * Returns early if a probe is already running or if begin has not created a record;
         * otherwise each call creates a fresh DeviceProbe.
         */
        public final void run() {

            if (running) {
                return;
            }

            if (result == null) {
                return;
            }

            running = true;

            MiscUtils.yieldThread();

            DeviceProbe p = new DeviceProbe();
            p.startProbe(this);
        }

        /**
         * Fills the record from the probe and platform readings, with softkeysReversed false by
         * default. On a pointer-capable screen, the dialog's handler delivers the record instead
         * of this method. With no owner, result and running stay set, so later begin and run calls
         * return early.
         */
        public final void onDeviceInfo(DeviceInfo info) {
            result.deviceInfo = info;
            result.availableMemory = SystemUtil.getPlatform().getAvailableMemory();
            result.memoryReserve = SystemUtil.getPlatform().getMemoryReserve();
            result.loopMillis = LoopTimer.measureLoopMillis();
            result.softkeysReversed = false;

            if (UiManager.getInstance().gameScreen.hasPointerEvents()) {
                Dialog.createWithLayout(Localizer.getString("TOUCHSCREEN_DETECTED"), 
                        Localizer.getString("TOUCHSCREEN_DETECTED_MSG"), 
                        (byte) 5,
                        (byte) 1, 
                        (byte) 17, 
                        new EventListener () {

                            public final boolean handleEvent(Dialog dlg, byte option) {
                                // 17 is the same value passed as the dialog's last byte argument;
                                // choosing it marks the softkeys as reversed.
                                if (option == 17) {
                                    result.softkeysReversed = true;
                                }

                                System.out.println ( "Is touch softkeys reversed: " + result.softkeysReversed );

                                if (owner != null) {
                                    owner.setDeviceInfo(result);
                                    result = null;
                                    running = false;
                                }

                                return true;
                            }
                        });
                return;
            }

            if (owner != null) {
                owner.setDeviceInfo(result);
                result = null;                
                running = false;
            }
            
        }

        /**
         * Ignores the code, starts the probe through run and always returns false.
         */
        public final boolean accept(int code) {
            run();
            return false;
        }
    }
}
