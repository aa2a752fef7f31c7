package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * The pages of the stand-in server's application, read by ActionHandler into the project's own
 * element classes, as ResponseParser reads a pages response, and read again from the bytes kept
 * for RMS, as RmsStore.loadPage does.
 */
public class PageReadTest {

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorSetup.initUi();
        PageClient.protocolVersion = 21;
    }

    private static void collect(Component e, Vector out) {
        out.addElement(e);
        Component[] kids = e instanceof ComponentContainer ? ((ComponentContainer) e).getChildren()
                : e instanceof Widget && ((Widget) e).itemPanel != null ? ((Widget) e).itemPanel.getChildren() : null;
        for (int i = 0; kids != null && i < kids.length; i++) {
            collect(kids[i], out);
        }
        if (e instanceof Stage && ((Stage) e).overlays != null) {
            for (int i = 0; i < ((Stage) e).overlays.size(); i++) {
                out.addElement(((Stage) e).overlays.elementAt(i));
            }
        }
    }

    private static Component find(Vector all, Class type, long id) {
        for (int i = 0; i < all.size(); i++) {
            Component e = (Component) all.elementAt(i);
            if (e.getClass() == type && e.id == id) {
                return e;
            }
        }
        throw new AssertionError("no " + type.getName() + " with id " + id);
    }

    /**
     * The login batch's pages request (0/0, the main page, pages saved): the four pages, joined
     * by their links, hold every element type; the saved bytes read back to the same page.
     */
    @Test
    public void pagesHoldEveryElementType() throws Exception {
        // The linked pages come with the main page when they open with a slide, the transition
        // the client gives a page it did not ask for.
        String app = new String(java.nio.file.Files.readAllBytes(new File("stubs/app.txt").toPath()), "UTF-8");
        File slid = StartTest.writeApp("page-read", app.replaceAll("transition=\\d", "transition=1"));
        PageServer server = new PageServer(new PageServer.State(AppData.load(slid)));
        long session = StandInServerTest.login(server, 0);
        byte[] answer = server.answer(StandInServerTest.pagesRequest((short) 2, session, 0, 0, new LongPair[0]));
        CountingInputStream cis = new CountingInputStream(new ByteArrayInputStream(answer), answer.length);
        SizedDataReader r = new SizedDataReader(cis);
        StandInServerTest.head(r, 1, 2, 0);
        assertEquals(1001, r.readLong());
        assertEquals(1, r.readLong());
        Style style = new Style();
        ActionHandler.readStyleInto(r, style);
        assertEquals(1, style.kind);
        ActionHandler handler = ActionHandler.getInstance();
        handler.pendingStages = new Vector();
        Stage[] pages = handler.readStages(r);
        CacheEntry[] resources = handler.readCacheEntries(r);
        ActionHandler.skipTrailer(r);
        assertTrue(cis.atLimit());
        assertEquals(4, pages.length);
        assertEquals(1001, pages[0].mapX);
        assertEquals(1, pages[0].id);
        assertEquals(2, pages[1].id);
        assertEquals(4, pages[3].id);
        // 501, 504 and 505 under their names' hashes (image, check box), 501-503 by id (carousel).
        assertEquals(6, resources.length);
        assertEquals(4, handler.pendingStages.size());

        Vector all = new Vector();
        for (int i = 0; i < pages.length; i++) {
            collect(pages[i], all);
        }
        assertEquals("Welcome to the demo", ((BaseItem) find(all, BaseItem.class, 11)).text);
        assertNotNull(find(all, ImageComponent.class, 12));
        assertEquals("checkbox", find(all, ImageComponent.class, 15).typeName);
        assertNotNull(find(all, ComponentContainer.class, 13));
        SelectField select = (SelectField) find(all, SelectField.class, 132);
        assertEquals(3, select.optionList.options.length);
        assertEquals("orange", select.optionList.options[1].value);
        assertNotNull(find(all, TextInputItem.class, 14));
        AdLink link = (AdLink) find(all, AdLink.class, 16);
        assertEquals(1, link.actionType);
        assertEquals(1001, link.targetId);
        assertEquals(2, link.componentId);
        assertEquals(1, ((AdLink) find(all, AdLink.class, 27)).componentId);
        BoolSetting menuItem = (BoolSetting) find(all, BoolSetting.class, 17);
        assertEquals("sound", menuItem.value);
        assertTrue(menuItem.enabledValue);
        assertNotNull(find(all, TickerScreen.class, 21));
        SlotCarousel carousel = (SlotCarousel) find(all, SlotCarousel.class, 22);
        assertEquals(3, carousel.items.length);
        assertEquals(502, carousel.items[1].centerImage.resourceId);
        Widget list = (Widget) find(all, Widget.class, 23);
        assertEquals(2, list.itemPanel.getChildren().length);
        MediaPlayerItem media = (MediaPlayerItem) find(all, MediaPlayerItem.class, 24);
        assertEquals(25, media.statusComponentId);

        // RmsStore keeps each page's bytes and reads them back the same way at the next start.
        ActionHandler.PageEntry saved = (ActionHandler.PageEntry) handler.pendingStages.elementAt(1);
        assertEquals(1001, saved.key);
        assertEquals(2, saved.pageId);
        Stage again = handler.readPage(new SizedDataReader(new CountingInputStream(new ByteArrayInputStream(saved.data), 0)));
        Vector reread = new Vector();
        collect(again, reread);
        Vector first = new Vector();
        collect(pages[1], first);
        assertEquals(first.size(), reread.size());
        assertEquals(3, ((SlotCarousel) find(reread, SlotCarousel.class, 22)).items.length);
    }

    /** A page the client already holds is not sent again, except the one asked for. */
    @Test
    public void onlyMissingPagesAreSent() throws Exception {
        PageServer server = new PageServer(new PageServer.State(AppData.load(new File("stubs/app.txt"))));
        long session = StandInServerTest.login(server, 0);
        byte[] answer = server.answer(StandInServerTest.pagesRequest((short) 2, session, 1001, 1,
                new LongPair[] {new LongPair(1001, 2), new LongPair(1001, 3), new LongPair(1001, 4)}));
        SizedDataReader r = new SizedDataReader(new CountingInputStream(new ByteArrayInputStream(answer), answer.length));
        StandInServerTest.head(r, 1, 2, 0);
        r.readLong();
        r.readLong();
        ActionHandler.readStyleInto(r, new Style());
        ActionHandler.getInstance().pendingStages = null;
        Stage[] pages = ActionHandler.getInstance().readStages(r);
        assertEquals(1, pages.length);
        assertEquals(1, pages[0].id);
        // Page 1's resources: "501" (image), "504" and "505" (check box), by their names' hashes.
        assertEquals(3, ActionHandler.getInstance().readCacheEntries(r).length);
    }
}
