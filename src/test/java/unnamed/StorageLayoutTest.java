package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/**
 * What RmsStore saves with DataWriter is read back by the ActionHandler method it uses to load
 * the same record.
 */
public class StorageLayoutTest {

    /**
     * Wraps everything written so far, so reading starts at the buffer's first byte.
     */
    private static SizedDataReader written(ByteArrayOutputStream bytes) {
        return SizedDataReader.wrap(bytes.toByteArray());
    }

    /** Every optional group of the app properties, each with its own tag. */
    @Test
    public void appPropertiesWithEveryGroup() throws Exception {
        ThemeProperties tp = new ThemeProperties(77);
        tp.name = "App";
        tp.locale = "he";
        tp.useStaticPages = true;
        tp.backColor = 9;
        tp.tooltipPropExist = true;
        tp.tooltipHasShade = true;
        tp.tooltipBoarderColor = 4;
        tp.messageBoxPropExist = true;
        tp.messageBoxBgLowerColor = 5;
        tp.softkeysPanelPropExist = true;
        tp.softkeysPanelTextColor = 6;
        tp.menuPropExist = true;
        tp.menuFocusItemColor = 7;
        tp.progressBarPanelPropExist = true;
        tp.progressBarPanelBarBackColor = 8;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter.writeInfo(new PrefixedDataWriter(bytes), tp);

        SizedDataReader r = written(bytes);
        // The app id comes first in the record, as a long, and is read here because the
        // constructor takes it; readThemeProperties then reads the remaining groups into the same
        // object.
        ThemeProperties back = new ThemeProperties(r.readLong());
        ActionHandler.readThemeProperties(r, back);
        assertEquals(77, back.appId);
        assertEquals("App", back.name);
        assertEquals("he", back.locale);
        assertTrue(back.useStaticPages);
        assertEquals(9, back.backColor);
        assertTrue(back.tooltipHasShade);
        assertEquals(4, back.tooltipBoarderColor);
        assertEquals(5, back.messageBoxBgLowerColor);
        assertEquals(6, back.softkeysPanelTextColor);
        assertEquals(7, back.menuFocusItemColor);
        assertEquals(8, back.progressBarPanelBarBackColor);
        assertTrue(back.messageBoxPropExist && back.softkeysPanelPropExist && back.menuPropExist);
        // Minus one means the reader is at the end of the buffer, so the reader consumed every
        // byte that writeInfo wrote and left none behind.
        assertEquals(-1, r.read());
    }

    /** With page saving off, a page with its entry is not saved, and nothing fails. */
    @Test
    public void noPageIsSavedWithPageSavingOff() throws Throwable {
        EmulatorSetup.initUi();
        Stage page = new Stage();
        page.mapX = 1;
        page.id = 2;
        Vector entries = new Vector();
        entries.addElement(new ActionHandler.PageEntry(1, 2, new byte[] {1}));
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // The emulator's own manager is kept and put back in finally, so the memory store applies
        // only to this test, even when the save throws.
        RecordStoreManager kept = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        try {
            RmsStore store = new RmsStore(false, 0);
            store.savePagesWithResources(new Stage[] {page}, entries, new CacheEntry[0]);
            // No page keys after the save means nothing was stored; the test also fails if the
            // save throws.
            assertEquals(0, store.getPageKeys().length);
        } finally {
            emulator.setRecordStoreManager(kept);
        }
    }

    /** Profile, device record, resource and view state records. */
    @Test
    public void otherRecords() throws Exception {
        AdSection profile = new AdSection();
        profile.properties = new Hashtable();
        // Key 3 maps to 30; the lookup after reading must give the same Integer back.
        profile.properties.put(new Integer(3), new Integer(30));
        // The asserts below take row 10 from the read bounds' position and 240 and 290 from its
        // size's maxX and maxY.
        profile.bounds = new Rect(0, 10, 240, 290);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter.writeTags(new PrefixedDataWriter(bytes), profile);
        AdSection section = ActionHandler.getInstance().readAdSection(written(bytes));
        assertEquals(new Integer(30), section.properties.get(new Integer(3)));
        assertEquals(10, section.bounds.position.row);
        assertEquals(240, section.bounds.size.maxX);
        assertEquals(290, section.bounds.size.maxY);

        ItemRecord item = new ItemRecord();
        item.deviceInfo = new DeviceInfo();
        item.deviceInfo.fullSize = new Bounds(240, 320);
        item.deviceInfo.name = "dev";
        item.deviceInfo.imageDrawTime = 12;
        item.deviceInfo.gifTransparent = true;
        item.memoryReserve = 99;
        item.loopMillis = 5;
        item.softkeysReversed = true;
        item.payload = new byte[] {1, 2};
        bytes = new ByteArrayOutputStream();
        DataWriter.getInstance().writeItem(new PrefixedDataWriter(bytes), item);
        ItemRecord back = ActionHandler.getInstance().readItemRecord(written(bytes));
        assertEquals(320, back.deviceInfo.fullSize.maxY);
        assertEquals("dev", back.deviceInfo.name);
        assertEquals(12, back.deviceInfo.imageDrawTime);
        assertTrue(back.deviceInfo.gifTransparent);
        assertEquals(99, back.memoryReserve);
        assertEquals(5, back.loopMillis);
        assertTrue("the probe's soft-key answer is stored", back.softkeysReversed);
        assertArrayEquals(new byte[] {1, 2}, back.payload);

        // RmsStore.saveResources' record: int key, int-sized data.
        bytes = new ByteArrayOutputStream();
        PrefixedDataWriter w = new PrefixedDataWriter(bytes);
        w.writeInt(501);
        w.writeIntSizedBytes(new byte[] {7});
        CacheEntry res = ActionHandler.readResource(written(bytes));
        assertEquals(501, res.key);
        assertArrayEquals(new byte[] {7}, res.data);

        ViewState state = new ViewState();
        state.pageCount = 3;
        state.hasPrevious = true;
        bytes = new ByteArrayOutputStream();
        // The state comes before the writer here, while readState takes the state first and the
        // reader second.
        DataWriter.writeCounter(state, new PrefixedDataWriter(bytes));
        ViewState again = new ViewState();
        ActionHandler.getInstance().readState(again, written(bytes));
        assertEquals(3, again.pageCount);
        assertTrue(again.hasPrevious);
        // hasNext is never set, so it must come back false and not pick up hasPrevious's value.
        assertTrue(!again.hasNext);
    }

    /**
     * Static pages: the first run stores the main page with its image (arg "save"); the restart
     * (arg "restart") shows it from storage with the image drawn and its focus, and the options
     * menu's check box then logs in and sends its change, which the server writes into field 14.
     */
    public static class SavedPages implements StartProbe.Scenario {
        /**
         * Both runs use this one scenario: args[0] equal to "save" takes the storing branch, and
         * any other value takes the restart path.
         */
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the main page was not shown");
            }
            // The pageClient's storage object; its pageRecords table is polled below.
            final Object storage = probe.get(probe.get(probe.client, "pageClient"), "storage");
            if (args[0].equals("save")) {
                return probe.waitUntil(10000, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Hashtable pages = (Hashtable) probe.get(storage, "pageRecords");
                        // Exactly one page record counts as stored; the probe then exits and the
                        // file RMS under the given user.home keeps the record for the restart.
                        return pages != null && pages.size() == 1;
                    }
                }) || NavigationJobsTest.fail("the main page was not stored");
            }
            // The GameScreen's offscreen buffer, read directly so that drawn pixels can be
            // checked.
            final Image screen = (Image) probe.get(probe.get(probe.ui, "gameScreen"), "offscreenBuffer");
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() {
                    int[] pixel = new int[1];
                    // Reads the single pixel at x 10, y 20, which lies inside image 12 (x and y
                    // from 4 to 51) and outside the input below it at y 60; the alpha byte is
                    // masked off before comparing with resource 501's color 3366cc.
                    screen.getRGB(pixel, 0, 1, 10, 20, 1, 1);
                    return (pixel[0] & 0xFFFFFF) == 0x3366CC;
                }
            })) {
                return NavigationJobsTest.fail("the stored page shows no image");
            }
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return probe.call(probe.currentPage(), "getFocusedChild") != null;
                }
            })) {
                return NavigationJobsTest.fail("the stored page has no focus");
            }
            // Left soft key (-6) opens the options menu; fire (-5) then acts on the menu, and
            // holds checks that field 14 shows "sound", the value of menu item 13 whose onchange
            // names field 14.
            probe.key(-6);
            if (!FormJobsTest.menuOpen(probe)) {
                return NavigationJobsTest.fail("the options menu did not open");
            }
            probe.key(-5);
            return FormJobsTest.holds(probe, 14, "sound") || NavigationJobsTest.fail("the change was not sent");
        }
    }

    @Test
    public void aRestartShowsTheStoredPageWithItsImageThenLogsInAndSendsActions() throws Exception {
        // One app with static pages on, main page 1, resource 501 as a 48 by 48 image in color
        // 3366cc, and page 1 with image 12, empty input 14 and a toggle menu item 13.
        File app = StartTest.writeApp("saved-pages", "app id=1001 name=\"Saved\" locale=en main=1 static-pages=true client-version=1.0.0\n"
                + "resource id=501 w=48 h=48 color=3366cc label=A\n"
                + "page id=1 name=Home transition=0\n"
                + "  image id=12 x=4 y=4 w=48 h=48 src=501\n"
                + "  input id=14 x=4 y=60 w=160 h=22 row=1 text=\"\"\n"
                + "  menuitem id=13 text=\"Sound\" value=sound checked=false toggle=true onchange=\"set 14\"\n");
        // A fresh home directory inside target/saved-pages, so no records from an earlier test run
        // are found by the first run.
        File home = Files.createTempDirectory(app.getParentFile().toPath(), "home").toFile();
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port, app);
        try {
            // Both options go to both runs: -Dprobe.rms=file replaces the probe's default memory
            // RMS, and user.home places the files in the shared directory.
            List<String> options = Arrays.asList("-Dprobe.rms=file", "-Duser.home=" + home.getAbsolutePath());
            String jad = StartTest.writeJad(port).getAbsolutePath();
            // The save run must pass before the restart run starts; both runs use the same JAD and
            // port.
            assertEquals(0, StartTest.runProbe(options, SavedPages.class.getName(), "save", jad));
            assertEquals(0, StartTest.runProbe(options, SavedPages.class.getName(), "restart", jad));
        } finally {
            server.stop(0);
        }
    }
}
