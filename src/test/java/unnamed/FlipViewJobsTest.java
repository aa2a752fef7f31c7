package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * The jobs of the page flip views and transitions, through the project's own classes under
 * MicroEmulator's headless device: a list (Widget) shows its rows through its item panel and
 * pages forward and back, with "show more" appending the next page; a carousel rolls and
 * reports its selection; a page turn and a page transition run to their end and call back once.
 */
public class FlipViewJobsTest {

    private static UiManager ui;

    private Stage page;

    @BeforeClass
    public static void setUp() throws Exception {
        // the MIDlet and its page client too (a list's rows count the cached resources they use)
        ui = EmulatorSetup.initUi();
    }

    @Before
    public void showPage() {
        page = EmulatorSetup.showPage(ui);
    }

    /** A row as the row template (one text item) reads it. */
    private static byte[] row(String text) throws IOException {
        BaseItem cell = new BaseItem(null);
        cell.itemId = text;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrefixedDataWriter out = new PrefixedDataWriter(bytes);
        cell.writeState(out);
        out.flush();
        return bytes.toByteArray();
    }

    /** The list's part of a definition: its paging state, then the rows. */
    private static SizedDataReader listContent(int pages, boolean next, boolean prev, String[] keys) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrefixedDataWriter out = new PrefixedDataWriter(bytes);
        out.writeInt(pages);
        out.writeFlag(next);
        out.writeFlag(prev);
        out.writeShort(keys.length);
        for (int i = 0; i < keys.length; i++) {
            out.writeString(keys[i]);
            out.writeFlag(false);
            out.writeIntSizedBytes(row("Row " + keys[i]));
        }
        out.flush();
        return SizedDataReader.wrap(bytes.toByteArray());
    }

    /** A list 100 x 60 at the page's top left whose row template is one 100 x 20 text item. */
    private Widget list(Widget list, boolean next, String[] keys) throws IOException {
        return list(list, next, false, keys);
    }

    /** The same, with the server's next and previous page flags. */
    private Widget list(Widget list, boolean next, boolean prev, String[] keys) throws IOException {
        list.bounds.setBounds(0, 0, 100, 60);
        list.focusable = true;
        page.addChild(list);
        list.itemPanel = new SeparatorPanel(list);
        BaseItem cell = new BaseItem(list.itemPanel);
        cell.bounds.setBounds(0, 0, 100, 20);
        list.itemPanel.addChild(cell);
        list.loadFromStream(listContent(next ? 2 : 1, next, prev, keys));
        list.initChildren();
        list.disposeAll();
        return list;
    }

    /** The pixels of a 100 x 60 list painted at the origin, row by row. */
    static int[] pixels(Widget list) {
        Image image = Image.createImage(100, 60);
        list.paintContent(image.getGraphics(), 0, 0, 100, 60, true);
        int[] pixels = new int[100 * 60];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 60);
        return pixels;
    }

    /** Which of the list's three row bands have any ink (non-white pixels). */
    private static boolean[] inkedRows(Widget list) {
        int[] pixels = pixels(list);
        boolean[] inked = new boolean[3];
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                inked[(i / 100) / 20] = true;
            }
        }
        return inked;
    }

    /** Counts the page turns its transitions report back as done. */
    private static final class CountingList extends Widget {
        int turnsDone;

        CountingList(Component parent) {
            super(parent);
        }

        public void onTurnDone(boolean highQuality) {
            turnsDone++;
        }
    }

    @Test
    public void listShowsItsRowsAndPagesForwardAndBack() throws Exception {
        CountingList list = (CountingList) list(new CountingList(page), false, new String[] {"a", "b", "c", "d", "e"});

        // three 20-pixel rows of the template fit the list's 60 pixels
        assertEquals(3, list.visibleRows);
        assertTrue(list.hasNextPage());
        assertFalse(list.hasPrevPage());
        boolean[] inked = inkedRows(list);
        assertTrue(inked[0] && inked[1] && inked[2]);

        // fire enters flip mode; down moves through the page, then past its end turns the page
        assertTrue(list.dispatchKey((byte) 0, (byte) 5));
        assertTrue(list.isFlipping());
        assertEquals("a", list.getCurrentKey());
        list.dispatchKey((byte) 0, (byte) 2);
        list.dispatchKey((byte) 0, (byte) 2);
        assertEquals("c", list.getCurrentKey());
        assertEquals(0, list.getCurrentPage());
        assertTrue(list.dispatchKey((byte) 0, (byte) 2));
        assertEquals("d", list.getCurrentKey());
        assertEquals(1, list.getCurrentPage());
        // the turn is animated: it ends when its transition reports back, once
        assertTrue(list.turning);
        assertEquals(0, list.turnsDone);
        EmulatorSetup.runTasks(1500);
        assertFalse(list.turning);
        assertEquals(1, list.turnsDone);

        // the second page shows its two rows, the third band stays empty
        inked = inkedRows(list);
        assertTrue(inked[0] && inked[1]);
        assertFalse(inked[2]);

        // up from its first row goes back to the first page
        assertTrue(list.dispatchKey((byte) 0, (byte) 1));
        assertEquals("c", list.getCurrentKey());
        assertEquals(0, list.getCurrentPage());
        EmulatorSetup.runTasks(1500);
        assertFalse(list.turning);
        assertEquals(2, list.turnsDone);
    }

    @Test
    public void pagingStopsAtTheFirstAndLastPage() throws Exception {
        Widget list = list(new Widget(page), false, new String[] {"a", "b", "c", "d"});
        list.dispatchKey((byte) 0, (byte) 5);

        // up on the first row of the first page neither moves nor turns
        list.dispatchKey((byte) 0, (byte) 1);
        assertEquals("a", list.getCurrentKey());
        assertEquals(0, list.getCurrentPage());
        assertFalse(list.turning);

        // down to the last page (one row), then down on its last row stays there
        for (int i = 0; i < 3; i++) {
            list.dispatchKey((byte) 0, (byte) 2);
            EmulatorSetup.runTasks(300);
        }
        assertEquals("d", list.getCurrentKey());
        assertEquals(1, list.getCurrentPage());
        assertFalse(list.hasNextPage());
        list.dispatchKey((byte) 0, (byte) 2);
        assertFalse(list.turning);
        assertEquals("d", list.getCurrentKey());
        assertEquals(1, list.getCurrentPage());
    }

    @Test
    public void showMoreAppendsTheNextPageAndAReplacedPageOffersBoth() throws Exception {
        // the list has a "more" action and the server says a next page exists: a "show more"
        // row follows the rows
        ResourceEntry more = new ResourceEntry();
        more.kind = 4;
        more.enabled = true;
        Widget list = new Widget(page);
        list.events = new ResourceEntry[] {more};
        list(list, true, new String[] {"a", "b"});
        assertEquals(3, list.items.length);
        assertEquals("<#!_NEXT_ITEM_VAL_!@#>", list.items[2].key);

        // its answer, loaded under the forward lock (what lockForward records), goes after the
        // rows; the "show more" row goes, as there is no page after it
        list.pendingAction = 2;
        list.loadFromStream(listContent(2, false, true, new String[] {"c", "d"}));
        list.disposeAll();
        assertEquals(4, list.items.length);
        assertEquals("a", list.items[0].key);
        assertEquals("b", list.items[1].key);
        assertEquals("c", list.items[2].key);
        assertEquals("d", list.items[3].key);
        assertFalse(list.pageState.hasPrevious);

        // a list whose rows are a middle page (read as a replace): "show previous" comes before
        // them and "show more" after
        ResourceEntry prev = new ResourceEntry();
        prev.kind = 5;
        prev.enabled = true;
        Widget middle = new Widget(page);
        middle.events = new ResourceEntry[] {more, prev};
        list(middle, true, true, new String[] {"e", "f"});
        assertEquals(4, middle.items.length);
        assertEquals("<#!_PREV_ITEM_VAL_!@#>", middle.items[0].key);
        assertEquals("e", middle.items[1].key);
        assertEquals("<#!_NEXT_ITEM_VAL_!@#>", middle.items[3].key);
    }

    /** Counts the calls it gets. */
    private static final class Listener implements LoadListener {
        int calls;
        CallbackTask last;

        public void onLoaded(CallbackTask result) {
            calls++;
            last = result;
        }
    }

    private Stage filledStage(int color) {
        Stage stage = new Stage();
        stage.bounds.setBounds(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight());
        stage.backgroundColor = color;
        return stage;
    }

    @Test
    public void transitionsBetweenTwoPagesRunToTheirEndAndCallBackOnce() throws Exception {
        // kind: 1, 4 and 5 slide, 2 iris, 3 fade; fontSize the slide direction or iris way
        byte[][] styles = {{1, 4, 0}, {4, 3, 0}, {5, 1, 0}, {1, 2, 1}, {2, 0, 0}, {2, 1, 1}, {3, 0, 0}};
        for (int i = 0; i < styles.length; i++) {
            TextStyle style = new TextStyle();
            style.kind = styles[i][0];
            style.fontSize = styles[i][1];
            style.selected = styles[i][2] != 0;
            Listener listener = new Listener();
            CallbackTask task = ui.transitionFactory.render(filledStage(0xFF0000FF), filledStage(0xFF00FF00), style, listener);
            assertNotNull(task);
            long end = System.currentTimeMillis() + 5000;
            while (listener.calls == 0 && System.currentTimeMillis() < end) {
                ui.renderHost.update();
                Thread.sleep(5);
            }
            EmulatorSetup.runTasks(100);
            assertEquals("style " + i, 1, listener.calls);
            assertTrue(listener.last.ready);
        }

        // none: no transition, so nothing calls back
        TextStyle none = new TextStyle();
        Listener listener = new Listener();
        assertEquals(null, ui.transitionFactory.render(filledStage(0xFF0000FF), filledStage(0xFF00FF00), none, listener));

        // a cancelled transition calls back once too, as not ready
        TextStyle fade = new TextStyle();
        fade.kind = 3;
        CallbackTask task = ui.transitionFactory.render(filledStage(0xFF0000FF), filledStage(0xFF00FF00), fade, listener);
        ui.renderHost.cancel(task);
        EmulatorSetup.runTasks(100);
        assertEquals(1, listener.calls);
        assertFalse(listener.last.ready);
    }

    private static SlotItem slot(String name, int color) {
        SlotItem item = new SlotItem();
        item.name = name;
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 20, 20);
        item.centerImage.image = image;
        return item;
    }

    private static String selectedName(SlotCarousel carousel) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrefixedDataWriter out = new PrefixedDataWriter(bytes);
        carousel.writeOwnState(out);
        out.flush();
        SizedDataReader in = SizedDataReader.wrap(bytes.toByteArray());
        assertEquals(1, in.readShort());
        return in.readString();
    }

    /** The colour the carousel paints in the middle of its centre image. */
    private static int centreColor(SlotCarousel carousel) {
        Image image = Image.createImage(120, 40);
        carousel.paintContent(image.getGraphics(), 0, 0, 120, 40, true);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 60, 30, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void carouselRollsLeftAndRightAndReportsTheSelectedItem() throws Exception {
        SlotCarousel carousel = new SlotCarousel(page);
        carousel.bounds.setBounds(0, 0, 120, 40);
        page.addChild(carousel);
        carousel.items = new SlotItem[] {slot("a", 0xFF0000), slot("b", 0x00FF00), slot("c", 0x0000FF)};
        carousel.maxVisible = 3;
        carousel.centerSize.maxX = carousel.centerSize.maxY = 20;
        carousel.sideSize.maxX = carousel.sideSize.maxY = 10;
        carousel.initialName = "b";
        carousel.disposeAll();
        assertEquals("b", selectedName(carousel));
        assertEquals(0x00FF00, centreColor(carousel));

        // right rolls to the next item, left back; each roll animates to its end
        assertTrue(carousel.dispatchKey((byte) 0, (byte) 4));
        assertEquals("c", selectedName(carousel));
        EmulatorSetup.runTasks(600);
        assertEquals("c", selectedName(carousel));
        assertEquals(0x0000FF, centreColor(carousel));
        assertTrue(carousel.dispatchKey((byte) 0, (byte) 3));
        EmulatorSetup.runTasks(600);
        assertEquals("b", selectedName(carousel));
        assertTrue(carousel.dispatchKey((byte) 0, (byte) 3));
        EmulatorSetup.runTasks(600);
        assertEquals("a", selectedName(carousel));
        // the ends wrap around
        assertTrue(carousel.dispatchKey((byte) 0, (byte) 3));
        EmulatorSetup.runTasks(600);
        assertEquals("c", selectedName(carousel));
    }

    /** The keys of the list's rows, in order. */
    static String keys(StartProbe probe, Object list) throws Exception {
        Object[] items = (Object[]) probe.get(list, "items");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; items != null && i < items.length; i++) {
            String key = (String) probe.get(items[i], "key");
            keys.append(key.startsWith("<#!_NEXT") ? "more" : key.startsWith("<#!_PREV") ? "prev" : key).append(' ');
        }
        return keys.toString().trim();
    }

    /** Waits up to 10 s for the list's rows to have these keys. */
    static boolean rowsBecome(final StartProbe probe, final Object list, final String expected) throws Exception {
        return probe.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return keys(probe, list).equals(expected);
            }
        });
    }

    /** The pixels that the screen shows in the right third of the soft-key bar. */
    static int[] barRight(StartProbe probe) throws Exception {
        Image screen = (Image) probe.get(probe.get(probe.ui, "gameScreen"), "offscreenBuffer");
        Object bounds = probe.get(probe.get(probe.ui, "softKeyBar"), "bounds");
        Object position = probe.get(bounds, "position");
        int w = ((Integer) probe.get(probe.get(bounds, "size"), "maxX")).intValue() / 3;
        int h = ((Integer) probe.get(probe.get(bounds, "size"), "maxY")).intValue();
        int[] pixels = new int[w * h];
        screen.getRGB(pixels, 0, w, ((Integer) probe.get(position, "col")).intValue() + 2 * w,
                ((Integer) probe.get(position, "row")).intValue(), w, h);
        return pixels;
    }

    /**
     * A list of seven rows, three a page, on the main page, its rows sending their key to the
     * server, which puts it in the input; a select turns the list on the server; a page left from
     * inside the list leaves it.
     */
    public static class ListPaging implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Object page = ActionsTest.mainPage(probe);
            if (page == null) {
                return NavigationJobsTest.fail("the list page was not shown");
            }
            final Object list = ActionsTest.find(probe, page, 51);
            // fire enters the list: its Back to list key leaves the bar's Exit, which still acts,
            // its label; down three times reaches "show more", fire appends the next page
            Thread.sleep(500);
            final int[] exitShown = barRight(probe);
            probe.key(-5);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return MenuExitJobsTest.softKeyAmong(probe, page, 7) != 0 && Arrays.equals(exitShown, barRight(probe));
                }
            })) {
                return NavigationJobsTest.fail("inside the list the bar's Exit lost its label");
            }
            for (int i = 0; i < 3; i++) {
                probe.key(-2);
            }
            probe.key(-5);
            if (!rowsBecome(probe, list, "r1 r2 r3 r4 r5 r6 more")) {
                return NavigationJobsTest.fail("show more did not append: " + keys(probe, list));
            }
            // down moves through the new rows (the first turns the list's page), and the page
            // keeps answering keys
            for (int i = 0; i < 2; i++) {
                probe.key(-2);
                Thread.sleep(1000);
            }
            if (!"r6".equals(probe.call(list, "getCurrentKey"))) {
                return NavigationJobsTest.fail("down did not reach the new rows: " + probe.call(list, "getCurrentKey"));
            }
            // choosing a row sends its key: the server puts it in the input
            probe.key(-5);
            final Object input = ActionsTest.find(probe, page, 53);
            if (!probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "r6".equals(probe.get(input, "value"));
                }
            })) {
                return NavigationJobsTest.fail("the chosen row did not reach the server");
            }
            // out of the list (its soft key "Back to list" leaves the focus on the next element),
            // the select's second option turns the list to its last page on the server: a
            // replace, so "show previous" comes first
            probe.key(-6);
            probe.key(-5);
            Thread.sleep(800);
            probe.key(-2);
            probe.key(-5);
            if (!rowsBecome(probe, list, "prev r7")) {
                return NavigationJobsTest.fail("the turned list offers no show previous: " + keys(probe, list));
            }
            // up to the list, fire, and fire on "show previous" puts the page before
            probe.key(-1);
            probe.key(-5);
            probe.key(-5);
            if (!rowsBecome(probe, list, "prev r4 r5 r6 r7")) {
                return NavigationJobsTest.fail("show previous did not put the page before: " + keys(probe, list));
            }
            // left from inside the list by a tap on a link, and back: the list is left, its Back
            // to list key gone from the bar
            probe.tap(20, 156);
            if (!NavigationJobsTest.shown(probe, 5, 10000)) {
                return NavigationJobsTest.fail("the link did not open page 5");
            }
            probe.key(-6);
            if (!NavigationJobsTest.shown(probe, 4, 10000)) {
                return NavigationJobsTest.fail("Back did not return to the list page");
            }
            Thread.sleep(500);
            if (MenuExitJobsTest.softKeyAmong(probe, probe.currentPage(), 7) != 0) {
                return NavigationJobsTest.fail("the list left from inside kept its Back to list key");
            }
            System.out.println("LISTS: all checks passed");
            return true;
        }
    }

    @Test
    public void aListPagesByKeysAndItsRowsReachTheServer() throws Exception {
        assertEquals(0, StartTest.runOn(StartTest.writeApp("list-jobs",
                "app id=1001 name=\"Lists\" locale=en main=4 static-pages=false client-version=1.0.0\n"
                + "page id=4 name=List transition=1\n"
                + "  list id=51 x=4 y=4 w=168 h=88 row=1 page-size=3 onmore=\"more 51\" onprev=\"prev 51\" onitem=\"set 53\""
                + " rows=\"r1:Row one|r2:Row two|r3:Row three|r4:Row four|r5:Row five|r6:Row six|r7:Row seven\"\n"
                + "    text id=511 x=0 y=0 w=168 h=20 name=label\n"
                + "  select id=52 x=4 y=96 w=168 h=22 row=2 default=a options=\"Stay=a|Turn=b\" onchange=\"more 51\"\n"
                + "  input id=53 x=4 y=120 w=168 h=22 row=3 name=chosen text=\"\"\n"
                + "  link id=54 x=4 y=146 w=168 h=20 row=4 text=\"Away\" target=5\n"
                + "page id=5 name=Away transition=0\n"
                + "  text id=55 x=4 y=4 w=168 h=20 text=\"Away\"\n"), ListPaging.class));
    }
}
