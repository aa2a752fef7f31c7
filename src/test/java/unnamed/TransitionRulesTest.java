/*
 * Exercises page-turn and transition rules on the project's own classes running under the
 * emulator: a three-page flip view, the timer registry, the transition renderer, a reveal bar and
 * a slot carousel. The UI manager is built once for the whole class, while each test gets a fresh
 * stage from showPage. For timers, the thread set is snapshotted before an action. The threads
 * started by that action are then joined to check that they end. Pixel checks read single image
 * rows through getRGB.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of page transitions, page turns and their timers, through the project's own classes
 * under MicroEmulator's headless device.
 */
public class TransitionRulesTest {

    /**
     * Built once in setUp and shared by every test, so static settings changed by a test must be
     * put back.
     */
    private static UiManager ui;

    /**
     * Replaced before each test, so views added by one test are not seen by the next.
     */
    private Stage page;

    @BeforeClass
    public static void setUp() throws Exception {
        ui = EmulatorSetup.initUi();
    }

    @Before
    public void showPage() {
        page = EmulatorSetup.showPage(ui);
    }

    /** Three pages; saved pages hold an int; a forward turn can make a stage ready (no turns). */
    private static final class Pages extends PageFlipView {
        /**
         * Current page index; hasNextPage and hasPrevPage keep turns within 0..2.
         */
        int shown;
        Bounds drag;
        /**
         * showNextPage clears this stage's suspended flag; the refused-turn test points it at the
         * shown page.
         */
        Stage readyOnTurn = new Stage();

        Pages(Component parent) {
            super(parent);
        }

        public Bounds getDragBounds() {
            return drag;
        }

        public void setScroll(Point point) {}

        public int getCurrentPage() {
            return shown;
        }

        public boolean hasNextPage() {
            return shown < 2;
        }

        public boolean hasPrevPage() {
            return shown > 0;
        }

        public void showPrevPage() {
            shown--;
        }

        public void showNextPage() {
            shown++;
            readyOnTurn.suspended = false;
        }

        public void onScrollSettled() {}

        /**
         * Consumes exactly the one int each saved page holds, then reports the load as done.
         */
        public boolean onLoadPage(SizedDataReader stream, byte action) throws IOException {
            stream.readInt();
            return true;
        }
    }

    /**
     * Each test's view is 100x60, is attached to the current stage and is built along the given
     * direction.
     */
    private Pages pages(int direction) {
        Pages view = new Pages(page);
        view.bounds.setBounds(0, 0, 100, 60);
        view.direction = (byte) direction;
        page.addChild(view);
        view.disposeAll();
        return view;
    }

    /**
     * Matches the default thread names of java.util.Timer.
     */
    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Timer-")) {
                timers.add(t);
            }
        }
        return timers;
    }

    /** Waits for the timer threads started since before to end; true if one is still alive. */
    private static boolean timerThreadLeft(Set<Thread> before) throws InterruptedException {
        Set<Thread> started = timerThreads();
        // Leaves only the threads started after the snapshot.
        started.removeAll(before);
        // Fails when the action started no timer at all, so a pass cannot come from nothing being
        // scheduled.
        assertFalse(started.isEmpty());
        boolean alive = false;
        for (Thread t : started) {
            // Waits up to three seconds for each thread; any one still alive makes the result
            // true.
            t.join(3000);
            alive |= t.isAlive();
        }
        return alive;
    }

    @Test
    public void aFiredRegistryTimerEndsItsThread() throws Exception {
        TimerRegistry registry = new TimerRegistry(ConnectionHost.getInstance());
        ResourceEntry entry = new ResourceEntry();
        entry.recordId = 4711;
        registry.schedule(entry, null, 1, false);
        // The snapshot comes after schedule, so only threads started by restartAll are checked.
        Set<Thread> before = timerThreads();
        registry.restartAll();
        assertFalse(timerThreadLeft(before));
    }

    @Test
    public void aFiredDelayedFlipStartEndsItsThread() throws Exception {
        Pages view = pages(1);
        view.flipDelay = 50;
        // The snapshot is taken before activation, so the timer that starts the delayed flip is
        // the one watched.
        Set<Thread> before = timerThreads();
        view.setActive(true);
        assertFalse(timerThreadLeft(before));
    }

    @Test
    public void aTurnRefusedAfterCaptureShowsTheIndicatorsAgain() throws Exception {
        Pages view = pages(1);
        view.readyOnTurn = page;
        assertFalse(view.turnPage(true, false, false));
        // The refused turn leaves the view on page 0, not turning and drawing again.
        assertEquals(0, view.shown);
        assertFalse(view.turning);
        assertTrue(view.drawEnabled);
    }

    @Test
    public void aVerticalFlingKeepsTheHorizontalOffset() throws Exception {
        // Static flag; the finally block resets it so later tests see the default.
        PageFlipView.wideScreen = true;
        try {
            Pages view = pages(2);
            view.drag = new Bounds(150, 160);
            UiManager.pointerX = 50;
            UiManager.pointerY = 50;
            view.handlePointerPressed((byte) 0, 50, 50);
            // a diagonal drag, then a quick release: a fling along the flip axis (vertical)
            view.handleTouch((byte) 1, 40, 30);
            assertEquals(-10, view.scrollOffset.col);
            view.handleTouch((byte) 2, 40, 30);
            // Lets the fling's scheduled steps run before the settled offsets are read.
            EmulatorSetup.runTasks(500);
            assertEquals(-100, view.scrollOffset.row);
            // The fling moves only the row; the column keeps the -10 from the drag.
            assertEquals(-10, view.scrollOffset.col);
        } finally {
            PageFlipView.wideScreen = false;
        }
    }

    private Stage filledStage(int color) {
        Stage stage = new Stage();
        // Covers the whole game screen, so both stages of the transition are full size.
        stage.bounds.setBounds(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight());
        stage.backgroundColor = color;
        return stage;
    }

    @Test
    public void aRenderOutOfMemoryPutsThePriorityBack() throws Exception {
        Stage current = filledStage(0xFF0000FF);
        Component huge = new Component(current) {
            public void paint(Graphics g, int w, int h) {
                throw new OutOfMemoryError();
            }
        };
        huge.bounds.setBounds(0, 0, 20, 20);
        current.addChild(huge);
        TextStyle slide = new TextStyle();
        slide.kind = 1;
        // Set to a known value first, so the later check shows render restored it after the
        // OutOfMemoryError thrown by paint.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        assertNull(ui.transitionFactory.render(current, filledStage(0xFF00FF00), slide, null));
        assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
    }

    @Test
    public void aRevealFromTheRightFollowsTheClipOrigin() {
        RevealLabel bar = new RevealLabel(null);
        bar.bounds.setBounds(0, 0, 40, 10);
        bar.backgroundColor = 0xFF0000FF;
        bar.baseColor = 0xFFFFFFFF;
        bar.maxProgress = 50;
        bar.layoutDirection = 1;
        bar.initLayout();
        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        // only x 10..39 is to be painted: the right 20 pixels are revealed, 10..19 is the rest
        g.setClip(10, 0, 30, 10);
        bar.paint(g, 40, 10);
        int[] row = new int[40];
        image.getRGB(row, 0, 40, 0, 5, 40, 1);
        // x 25 and x 35 both lie in the revealed right part (20..39), so they match.
        assertEquals(row[25], row[35]);
        // x 15 lies in 10..19, inside the clip but not revealed, so it must differ from x 35.
        assertNotEquals(row[15], row[35]);
        // x 5 is outside the clip and stays white; alpha is forced to full before comparing.
        assertEquals(0xFFFFFFFF, row[5] | 0xFF000000);
    }

    @Test
    public void theReflectionSitsUnderTheCentreImage() {
        SlotCarousel carousel = new SlotCarousel(page);
        carousel.bounds.setBounds(0, 0, 120, 60);
        page.addChild(carousel);
        Image red = Image.createImage(20, 20);
        Graphics g = red.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 20, 20);
        carousel.items = new SlotItem[] {new SlotItem(), new SlotItem(), new SlotItem()};
        for (int i = 0; i < 3; i++) {
            carousel.items[i].centerImage.image = red;
        }
        carousel.maxVisible = 3;
        // Centre slots are 20x20 and side slots 10x10.
        carousel.centerSize.maxX = carousel.centerSize.maxY = 20;
        carousel.sideSize.maxX = carousel.sideSize.maxY = 10;
        carousel.fadeEnabled = true;
        carousel.reflectionHeight = 10;
        carousel.disposeAll();
        Image image = Image.createImage(120, 60);
        carousel.paintContent(image.getGraphics(), 0, 0, 120, 60, true);
        // the centre image ends at y 50, 60 less the reflection's 10 rows below it
        assertEquals(inkedSpan(image, 40), inkedSpan(image, 55));
    }

    /** The first and last x between 30 and 90 that are not white in row y. */
    private static String inkedSpan(Image image, int y) {
        int[] row = new int[120];
        image.getRGB(row, 0, 120, 0, y, 120, 1);
        int first = -1;
        int last = -1;
        for (int x = 30; x < 90; x++) {
            // Alpha is masked off, so only non-white colour counts as ink.
            if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                first = first < 0 ? x : first;
                last = x;
            }
        }
        // Gives "-1..-1" when the row has no ink between x 30 and 89.
        return first + ".." + last;
    }
}
