package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;


/**
 * The options menu, the soft keys and Exit end to end (StartProbe): the left soft
 * key opens the menu of the main page and the right one closes it; key 1 picks the menu's first
 * item, whichever row has the focus, and the menu opens again, also after a press past its last
 * row; Exit on the right soft key shuts the client down, saving its storage entries and its log,
 * and leaves the emulator. On an open option list the right soft key is its Cancel: the list
 * closes, keeping the value, and takes its soft keys along.
 */
public class MenuExitJobsTest {

    /** A page with a select, an input and two menu items (and no ad, which would reach outside). */
    static File writeApp() throws IOException {
        return StartTest.writeApp("menu-exit-jobs", "app id=1001 name=\"Menu\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Home transition=0\n"
                + "  text id=11 x=4 y=4 w=200 h=20 text=\"Home\"\n"
                + "  select id=12 x=4 y=30 w=168 h=22 row=1 default=b options=\"Apple=a|Berry=b|Cherry=c\"\n"
                + "  input id=13 x=4 y=56 w=168 h=22 row=2 text=\"\"\n"
                + "  menuitem id=17 text=\"Sound\" value=sound checked=true toggle=true\n"
                + "  menuitem id=18 text=\"Vibrate\" value=vibrate checked=true toggle=true\n");
    }

    /** The stored record, or null when there is none. */
    static byte[] record(StartProbe probe, Object storage, String store, int id) {
        try {
            return (byte[]) probe.call(storage, "readRecord", store, Integer.valueOf(id), Boolean.FALSE);
        } catch (Throwable e) {
            return null;
        }
    }

    /** The soft keys that the page's elements have put on its bar. */
    static Vector softKeys(StartProbe probe, Object page) throws Exception {
        return (Vector) probe.get(probe.get(page, "inputHandler"), "items");
    }

    /** The first of the labels that a soft key on the page's bar has, or 0 when none has one. */
    static int softKeyAmong(StartProbe probe, Object page, int... labels) throws Exception {
        Vector items = softKeys(probe, page);
        for (int i = 0; i < items.size(); i++) {
            byte label = ((Byte) probe.get(items.elementAt(i), "labelKey")).byteValue();
            for (int wanted : labels) {
                if (label == wanted) {
                    return label;
                }
            }
        }
        return 0;
    }

    /** Waits until the menu item's checked value is the one given. */
    private static boolean checkedBecomes(final StartProbe probe, final Object item, final boolean value) throws Exception {
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(value).equals(probe.get(item, "enabledValue"));
            }
        });
    }

    public static class MenuAndExit implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the main page was not shown");
            }
            Thread.sleep(500);
            Object page = probe.currentPage();
            Object bar = probe.get(probe.ui, "softKeyBar");
            if (((Byte) probe.get(probe.get(bar, "firstForm"), "labelKey")).byteValue() != 11
                    || ((Byte) probe.get(probe.get(bar, "secondForm"), "labelKey")).byteValue() != 6) {
                return NavigationJobsTest.fail("the soft keys are not Menu and Exit");
            }

            // Menu opens on the left soft key and closes on the right one.
            probe.key(-6);
            if (!FormJobsTest.menuOpen(probe)) {
                return NavigationJobsTest.fail("the options menu did not open");
            }
            final Object menu = probe.get(probe.ui, "menu");
            probe.key(-7);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !Boolean.TRUE.equals(probe.get(menu, "onStack"));
                }
            }) || probe.currentPage() != page || MIDletBridge.getCurrentMIDlet() != probe.client) {
                return NavigationJobsTest.fail("the right soft key did not just close the menu");
            }

            // Key 1 picks item 1, not the focused second row, and closes the menu.
            final Object sound = probe.call(page, "findChildById", Long.valueOf(17));
            Object vibrate = probe.call(page, "findChildById", Long.valueOf(18));
            probe.key(-6);
            if (!FormJobsTest.menuOpen(probe)) {
                return NavigationJobsTest.fail("the options menu did not open again");
            }
            probe.key(-2);
            probe.key('1');
            if (!checkedBecomes(probe, sound, false) || Boolean.TRUE.equals(probe.get(menu, "onStack"))
                    || !Boolean.TRUE.equals(probe.get(vibrate, "enabledValue"))) {
                return NavigationJobsTest.fail("key 1 did not pick the first menu item alone");
            }
            // After a choice the menu opens again, and a closed menu leaves no soft key of its own.
            probe.key(-6);
            if (!FormJobsTest.menuOpen(probe)) {
                return NavigationJobsTest.fail("the options menu did not open after a choice");
            }
            probe.key(-7);
            Thread.sleep(500);
            if (!softKeys(probe, page).isEmpty()) {
                return NavigationJobsTest.fail("the closed menu left a soft key on the page");
            }
            // The menu opens on the row chosen last (Sound, later Vibrate). Down to its last row
            // (Send log) and one past takes the highlight off; fire chooses Send log, and the
            // closed menu takes every key it put on the page along. Opened again, up moves the
            // highlight and fire chooses Vibrate, twice round.
            for (int round = 0; round < 2; round++) {
                probe.key(-6);
                if (!FormJobsTest.menuOpen(probe)) {
                    return NavigationJobsTest.fail("the options menu did not open in round " + round);
                }
                for (int row = round; row < 3; row++) {
                    probe.key(-2);
                }
                probe.key(-5);
                Thread.sleep(500);
                if (Boolean.TRUE.equals(probe.get(menu, "onStack")) || !Boolean.valueOf(round == 0).equals(probe.get(vibrate, "enabledValue"))
                        || !softKeys(probe, page).isEmpty()) {
                    return NavigationJobsTest.fail("fire past the last row did not just choose it, round " + round);
                }
                probe.key(-6);
                if (!FormJobsTest.menuOpen(probe)) {
                    return NavigationJobsTest.fail("the options menu did not open again in round " + round);
                }
                probe.key(-1);
                probe.key(-5);
                if (!checkedBecomes(probe, vibrate, round == 1)) {
                    return NavigationJobsTest.fail("the reopened menu did not choose the row moved to, round " + round);
                }
            }

            // Exit: the storage entries and the log are written, the MIDlet is gone.
            final Object storage = probe.get(probe.get(probe.client, "pageClient"), "storage");
            byte[] logBefore = (byte[]) probe.call(storage, "readDataBlock");
            if (record(probe, storage, "DataTable", 1) != null) {
                return NavigationJobsTest.fail("the storage entries were written before Exit");
            }
            probe.key(-7);
            if (!probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return MIDletBridge.getCurrentMIDlet() != probe.client;
                }
            })) {
                return NavigationJobsTest.fail("Exit did not leave the emulator");
            }
            byte[] entries = record(probe, storage, "DataTable", 1);
            byte[] log = (byte[]) probe.call(storage, "readDataBlock");
            System.out.println("entries " + (entries == null ? -1 : entries.length) + " bytes, log " + logBefore.length
                    + " -> " + log.length + " bytes");
            if (entries == null || log.length <= logBefore.length) {
                return NavigationJobsTest.fail("the storage entries or the log were not saved");
            }
            System.out.println("MENU-EXIT: all checks passed");
            return true;
        }
    }

    /** Opens the select by a tap, moves down its list and presses the right soft key. */
    public static class CancelOptionList implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the main page was not shown");
            }
            Thread.sleep(500);
            final Object page = probe.currentPage();
            Object select = probe.call(page, "findChildById", Long.valueOf(12));
            final Object list = probe.get(select, "optionList");
            Object value = probe.get(select, "selected");
            probe.tap(80, 41);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.TRUE.equals(probe.get(list, "onStack"));
                }
            })) {
                return NavigationJobsTest.fail("the tap did not open the option list");
            }
            probe.key(-2);
            probe.key(-7);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !Boolean.TRUE.equals(probe.get(list, "onStack"));
                }
            })) {
                return NavigationJobsTest.fail("Cancel did not close the option list");
            }
            Thread.sleep(500);
            if (MIDletBridge.getCurrentMIDlet() != probe.client || probe.currentPage() != page) {
                return NavigationJobsTest.fail("Cancel left the page or the client");
            }
            if (value == null ? probe.get(select, "selected") != null : !value.equals(probe.get(select, "selected"))) {
                return NavigationJobsTest.fail("Cancel changed the value to " + probe.get(select, "selected"));
            }
            int label = softKeyAmong(probe, page, 5, 7, 8);
            if (label != 0) {
                return NavigationJobsTest.fail("the closed list left its soft key " + label);
            }
            System.out.println("CANCEL-LIST: all checks passed");
            return true;
        }
    }

    @Test
    public void cancelClosesTheOptionList() throws Exception {
        assertEquals(0, StartTest.runOn(writeApp(), CancelOptionList.class));
    }

    @Test
    public void menuSoftKeysAndExit() throws Exception {
        assertEquals(0, StartTest.runOn(writeApp(), MenuAndExit.class, "Client-LogMaxSize: 4096"));
    }
}
