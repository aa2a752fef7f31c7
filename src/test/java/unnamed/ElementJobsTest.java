package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velteto.client.Client;

/**
 * The jobs of the dialogs, menus and tooltips, each through the classes the program joins them
 * with (UiManager's soft-key screens and windows, the shown page's element stack), under
 * MicroEmulator's headless device. Each also gets one harmless mistake its code checks for.
 * Then, end to end (StartProbe), what a page's elements show and send when tapped and typed into.
 */
public class ElementJobsTest {

    private static UiManager ui;

    private static Client client;

    private Stage page;

    @BeforeClass
    public static void setUp() throws Exception {
        ui = EmulatorSetup.initUi();
        // the MIDlet and its page client, as the text box and the connection host need them
        client = Client.getInstance();
    }

    /** A fresh page, shown as the current one. */
    @Before
    public void showPage() {
        ui.clearStages();
        page = new Stage();
        page.bounds.setBounds(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight());
        ui.showStage(page);
    }

    @Test
    public void dialogShowsItsTextAndReportsTheChosenButton() {
        final byte[] chosen = new byte[1];
        final Dialog[] reported = new Dialog[1];
        Dialog dialog = Dialog.create("Title", "The text of the dialog", (byte) 1, new EventListener() {
            public boolean handleEvent(Dialog alert, byte result) {
                reported[0] = alert;
                chosen[0] = result;
                return true;
            }
        });
        IconTextItem shown = (IconTextItem) dialog;
        assertSame(dialog, page.getTopElement());
        assertTrue(dialog.active);
        assertEquals("Title", shown.labelField.text);
        assertTrue(shown.valueField.getLineCount() > 0);
        assertTrue(dialog.panel.firstForm.getText().endsWith(Dialog.getButtonLabel((byte) 1)));

        // the right soft key has no button: nothing is reported and the dialog stays
        ui.onKeyEvent((byte) 0, (byte) 7);
        assertEquals(0, chosen[0]);
        assertSame(dialog, page.getTopElement());

        // the left soft key is the OK button (action 1)
        ui.onKeyEvent((byte) 0, (byte) 6);
        assertSame(dialog, reported[0]);
        assertEquals(1, chosen[0]);
        assertNull(page.getTopElement());
        assertEquals(0, ui.getStackSize());

        // a Yes/No dialog; the right soft key is its No button
        Dialog ask = Dialog.createWithLayout("Ask", "Go on?", (byte) 1, (byte) 3, (byte) 4, new EventListener() {
            public boolean handleEvent(Dialog alert, byte result) {
                chosen[0] = result;
                return true;
            }
        });
        assertSame(ask, page.getTopElement());
        ui.onKeyEvent((byte) 0, (byte) 7);
        assertEquals(4, chosen[0]);
        assertNull(page.getTopElement());
    }

    @Test
    public void menuOpensMovesAndRunsTheChosenEntry() {
        BoolSetting first = menuEntry("First", 1);
        BoolSetting second = menuEntry("Second", 2);
        assertTrue(ui.handleSoftKey((byte) 11));
        Menu menu = (Menu) page.getTopElement();
        assertEquals(2, ((Widget) menu).items.length);
        assertTrue(menu.bounds.size.maxY > 0);
        assertEquals(0, menu.focusIndex);

        // "9" names no entry of a two-entry menu: the menu stays open
        ui.onKeyEvent((byte) 0, (byte) 17);
        assertSame(menu, page.getTopElement());

        ui.onKeyEvent((byte) 0, (byte) 2);
        assertEquals(1, menu.focusIndex);
        ui.onKeyEvent((byte) 0, (byte) 5);
        assertNull(page.getTopElement());
        assertTrue(second.enabledValue);
        assertFalse(first.enabledValue);
    }

    private BoolSetting menuEntry(String label, long id) {
        BoolSetting entry = new BoolSetting(page);
        entry.id = id;
        entry.label = label;
        entry.toggleable = true;
        page.addChild(entry);
        return entry;
    }

    @Test
    public void boolSettingTogglesAndKeepsItsFlag() throws Exception {
        BoolSetting setting = menuEntry("Sound", 3);
        setting.value = "sound";
        setting.performAction();
        assertTrue(setting.enabledValue);
        // not toggleable: the flag stays
        setting.toggleable = false;
        setting.performAction();
        assertTrue(setting.enabledValue);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        setting.writeOwnState(new PrefixedDataWriter(bytes));
        BoolSetting copy = new BoolSetting(page);
        copy.readOwnState(new SizedDataReader(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("sound", copy.value);
        assertTrue(copy.enabledValue);
    }

    @Test
    public void tooltipShowsAndCloses() throws Exception {
        BaseItem target = new BaseItem(page);
        target.bounds.setBounds(20, 60, 80, 20);
        page.addChild(target);

        // a plain tooltip; the empty second button text gives no button
        Tooltip tip = Tooltip.show(target, (byte) 0, "Title", "Message", (byte) 0, "Yes", "");
        assertSame(tip, page.getTopElement());
        assertNotNull(tip.button1);
        assertNull(tip.button2);
        assertTrue(tip.bounds.size.maxX > 0 && tip.bounds.size.maxY > 0);
        tip.dismiss();
        assertNull(page.getTopElement());

        // a modal one waits for the key and reports the focused button
        final boolean[] result = new boolean[1];
        Thread shower = new Thread(new Runnable() {
            public void run() {
                result[0] = Tooltip.showModal(page, (byte) 2, null, "Go on?", (byte) 0, "Yes", "No");
            }
        });
        shower.start();
        long end = System.currentTimeMillis() + 5000;
        while (!(page.getTopElement() instanceof Tooltip) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        page.dispatchKey((byte) 0, (byte) 5);
        shower.join(5000);
        assertFalse(shower.isAlive());
        assertTrue(result[0]);
        assertNull(page.getTopElement());
    }

    /**
     * Input 11 is copied by the server into input 12 (which has no text of its own), the check
     * box's state into text 13; the select's default is its second option.
     */
    static File writeApp() throws IOException {
        return StartTest.writeApp("element-jobs", "app id=1001 name=\"Elements\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "resource id=504 w=16 h=16 color=202020\n"
                + "resource id=505 w=16 h=16 color=33aa55\n"
                + "page id=1 name=Elements transition=0\n"
                + "  input id=11 x=4 y=4 w=168 h=22 row=1 text=\"\" onchange=\"set 12\"\n"
                + "  input id=12 x=4 y=30 w=168 h=22 row=2 text=\"\"\n"
                + "  text id=13 x=4 y=56 w=168 h=20 text=\"-\"\n"
                + "  checkbox id=14 x=4 y=80 w=168 h=20 row=3 text=\"News\" src=504 pressed=505 onchange=\"set 13\"\n"
                + "  select id=15 x=4 y=104 w=168 h=22 row=4 default=on options=\"Keep it=off|Share it=on\"\n");
    }

    public static class Elements implements StartProbe.Scenario {
        private StartProbe probe;

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            this.probe = probe;
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the page was not shown");
            }
            Thread.sleep(500);
            // The select shows its default's title and opens on it; select keeps it.
            if (!shows(15, "Share it")) {
                return NavigationJobsTest.fail("the select does not show its option's title");
            }
            Object select = FormJobsTest.element(probe, 15);
            probe.tap(20, 115);
            final Object list = probe.get(select, "optionList");
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return probe.topElement() == list;
                }
            }) || ((Integer) probe.get(list, "focusIndex")).intValue() != 1) {
                return NavigationJobsTest.fail("the select's list did not open on its option");
            }
            probe.key(-5);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return probe.topElement() == null;
                }
            })) {
                return NavigationJobsTest.fail("select did not close the select's list");
            }

            // The check box toggles, shows it and sends it: the server sets the text to its state.
            probe.tap(20, 90);
            if (!shows(13, "true") || !Boolean.TRUE.equals(probe.get(FormJobsTest.element(probe, 14), "selected"))) {
                return NavigationJobsTest.fail("the check box did not toggle, or its state did not reach the text");
            }

            // What is typed shows in the input, and the server's copy in the other one, short or
            // longer than anything the inputs had.
            String longText = "A value longer than the width of the input on the phone";
            for (String value : new String[] {"Ann", longText}) {
                probe.tap(20, 15);
                type(value);
                if (!shows(11, value) || !shows(12, value)) {
                    return NavigationJobsTest.fail("the input does not show " + value);
                }
            }
            // The client still answers: the check box sends again.
            probe.tap(20, 90);
            if (!shows(13, "false")) {
                return NavigationJobsTest.fail("the client stopped after the long value");
            }
            System.out.println("ELEMENTS: all checks passed");
            return true;
        }

        /** Waits until the element of that id draws the text (the text its last layout holds). */
        private boolean shows(final long id, final String text) throws Exception {
            return probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object shown = FormJobsTest.element(probe, id);
                    if (probe.type("unnamed.SelectField").isInstance(shown)) {
                        shown = probe.get(shown, "textBox");
                    }
                    return text.equals(new String((char[]) probe.get(shown, "lineChars")));
                }
            });
        }

        /** Types the text into the phone's text box, as its editor, then chooses its Ok command. */
        private void type(String text) throws Exception {
            probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() {
                    return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof TextBox;
                }
            });
            TextBox box = (TextBox) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            box.setString(text);
            probe.command("Ok");
        }
    }

    @Test
    public void elementsShowWhatIsTypedChosenAndSet() throws Exception {
        assertEquals(0, StartTest.runOn(writeApp(), Elements.class));
    }
}
