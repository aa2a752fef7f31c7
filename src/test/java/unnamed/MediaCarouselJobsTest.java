/*
 * Runs one StartProbe scenario per test against a generated app whose main page is picked by the
 * argument to app, then checks by polling what the screen and the elements show. Colour checks
 * read the emulator's off-screen buffer, and each wait either succeeds within its limit or ends in
 * NavigationJobsTest.fail, whose value the scenarios return. The helpers are chained with && so a
 * scenario stops at its first failed step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;


/**
 * Carousel, ticker, media and list row images end to end (StartProbe), by keys on the page the
 * stand-in serves: the carousel shows its images, rolls both ways and reports the item chosen;
 * the ticker scrolls; a media element that cannot be paused plays; a row image given by URL is
 * fetched and shown. Each test starts the client on its own main page (the first argument).
 */
public class MediaCarouselJobsTest {

    /**
     * Equal to the colours of resources 501, 502 and 503 in app, which back carousel items a, b
     * and c; GREEN is also the list row image.
     */
    private static final int BLUE = 0x3366CC, ORANGE = 0xCC6633, GREEN = 0x33AA55;

    /**
     * All three pages share one app text and only main differs, so each scenario starts on the
     * page it tests.
     */
    private static String app(int main) {
        return "app id=1001 name=\"Media\" locale=en main=" + main + " static-pages=false client-version=1.0.0\n"
                + "resource id=501 w=48 h=48 color=3366cc shape=oval\n"
                + "resource id=502 w=48 h=48 color=cc6633\n"
                + "resource id=503 w=48 h=48 color=33aa55\n"
                + "page id=1 name=Carousel transition=0\n"
                + "  ticker id=11 x=2 y=2 w=172 h=20 text=\"A ticker text that is much wider than the screen of the phone\"\n"
                + "  carousel id=12 x=2 y=24 w=172 h=56 row=1 items=\"a:501|b:502|c:503\" selected=b onchange=\"set 13\"\n"
                + "  input id=13 x=2 y=84 w=172 h=22 row=2 text=\"\"\n"
                + "page id=2 name=Media transition=0\n"
                + "  media id=21 x=2 y=2 w=172 h=22 row=1 url=/media/tone.wav pausable=false status=22\n"
                + "  text id=22 x=2 y=26 w=172 h=20 text=\"Media stopped\"\n"
                + "page id=3 name=List transition=0\n"
                + "  list id=31 x=2 y=2 w=172 h=66 row=1 rows=\"one:First row|two:Second row|three:Third row\"\n"
                + "    image id=311 x=0 y=2 w=16 h=16 src=/resources/503.png\n"
                + "    text id=312 x=20 y=0 w=150 h=20 name=label\n";
    }

    private static void run(int main, Class scenario) throws Exception {
        // The app directory name includes main, so each main page gets its own written app.
        assertEquals(0, StartTest.runOn(StartTest.writeApp("media-carousel-jobs-" + main, app(main)), scenario));
    }

    /** The colour (RGB) the screen shows at x, y. */
    static int pixel(StartProbe probe, int x, int y) throws Exception {
        Image screen = (Image) probe.get(probe.get(probe.ui, "gameScreen"), "offscreenBuffer");
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte so the value compares with the RGB constants.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The pixel must equal color within 5 seconds; otherwise the colour actually found at the
     * point goes into the failure message.
     */
    static boolean shows(final StartProbe probe, final int x, final int y, final int color) throws Exception {
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pixel(probe, x, y) == color;
            }
        }) || NavigationJobsTest.fail("at " + x + "," + y + " the screen shows " + Integer.toHexString(pixel(probe, x, y))
                + ", not " + Integer.toHexString(color));
    }

    static boolean focused(final StartProbe probe, final long id) throws Exception {
        // The element is looked up anew on every poll, so a page rebuilt while waiting is still
        // seen.
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(probe.get(FormJobsTest.element(probe, id), "focused"));
            }
        }) || NavigationJobsTest.fail("element " + id + " has no focus");
    }

    /** A roll by key: the centre shows the new item, the input the name the server got, and both stay. */
    static boolean rolls(StartProbe probe, int key, String name, int color) throws Exception {
        // Point (88, 56) lies in the carousel's centre: x 88 = 2 + 172 / 2, and y 56 is inside its
        // band 24..80. After the first match the check waits a second and repeats both, so an item
        // that rolls on or back, or a late report, fails.
        probe.key(key);
        if (!FormJobsTest.holds(probe, 13, name) || !shows(probe, 88, 56, color)) {
            return NavigationJobsTest.fail("the roll to " + name + " was not reported or not shown");
        }
        Thread.sleep(1000);
        return shows(probe, 88, 56, color) && FormJobsTest.holds(probe, 13, name);
    }

    public static class CarouselRolls implements StartProbe.Scenario {
        /**
         * The carousel opens on b (selected=b, ORANGE); key -4 rolls to c, then key -3 twice rolls
         * back through b to a.
         */
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            // The page opens with the focus on the carousel, its first focusable element.
            return NavigationJobsTest.shown(probe, 1, 30000) && focused(probe, 12) && shows(probe, 88, 56, ORANGE) && rolls(probe, -4, "c", GREEN) && rolls(probe, -3, "b", ORANGE) && rolls(probe, -3, "a", BLUE);
        }
    }

    public static class TickerScrolls implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the page was not shown");
            }
            final Object ticker = FormJobsTest.element(probe, 11);
            // revealed is read once as the starting point; the ticker passes when it has grown by
            // more than 10 within 5 seconds.
            final int start = ((Integer) probe.get(ticker, "revealed")).intValue();
            return probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ((Integer) probe.get(ticker, "revealed")).intValue() > start + 10;
                }
            }) || NavigationJobsTest.fail("the ticker did not scroll");
        }
    }

    public static class UnpausableMediaPlays implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 2, 30000) || !focused(probe, 21)) {
                return NavigationJobsTest.fail("the page was not shown with the focus on the media");
            }
            // The key is sent only after the media element holds the focus; element 22 is the one
            // named by the media's status attribute.
            probe.key(-5);
            return status(probe, "MEDIAL_STATUS_PLAYING") && status(probe, "MEDIAL_STATUS_FINISHED");
        }

        private static boolean status(final StartProbe probe, String key) throws Exception {
            // The expected text comes from the client's Localizer for the key, so the check
            // follows the app's locale instead of fixed wording.
            final Object text = probe.callStatic("unnamed.Localizer", "getString", key);
            return probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return text.equals(probe.get(FormJobsTest.element(probe, 22), "text"));
                }
            }) || NavigationJobsTest.fail("the media's status never read " + text);
        }
    }

    public static class RowImageByUrl implements StartProbe.Scenario {
        public boolean run(StartProbe probe, String[] args) throws Throwable {
            // Both points lie in the image column (list x 2 plus image x 0..16), y 12 in the first
            // row's image and y 34 in the second row's; GREEN is resource 503, the image the src
            // URL names.
            return (NavigationJobsTest.shown(probe, 3, 30000) || NavigationJobsTest.fail("the list page was not shown"))
                    && shows(probe, 10, 12, GREEN) && shows(probe, 10, 34, GREEN);
        }
    }

    @Test
    public void carouselShowsItsImagesRollsBothWaysByKeyAndReportsTheItem() throws Exception {
        run(1, CarouselRolls.class);
    }

    @Test
    public void tickerScrolls() throws Exception {
        run(1, TickerScrolls.class);
    }

    @Test
    public void mediaThatCannotBePausedPlays() throws Exception {
        run(2, UnpausableMediaPlays.class);
    }

    @Test
    public void listRowShowsItsImageGivenByUrl() throws Exception {
        run(3, RowImageByUrl.class);
    }
}
