package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velteto.client.Client;

/**
 * The jobs of the dialogs, lists and text items, each through the classes the program joins them
 * with (UiManager's soft-key screens and windows, the shown page's element stack), under
 * MicroEmulator's headless device. Each also gets one harmless mistake its code checks for.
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

        // a Yes/No dialog; the No soft key chosen as an item reports to its screen (accept)
        Dialog ask = Dialog.createWithLayout("Ask", "Go on?", (byte) 1, (byte) 3, (byte) 4, new EventListener() {
            public boolean handleEvent(Dialog alert, byte result) {
                chosen[0] = result;
                return true;
            }
        });
        assertSame(ask, page.getTopElement());
        ask.panel.secondForm.performAction();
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
        entry.toggleable2 = true;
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
        setting.toggleable2 = false;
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
    public void selectFieldTakesTheValueChosenInItsList() {
        SelectField field = new SelectField(page);
        field.bounds.setBounds(10, 10, 120, 20);
        field.focusable = true;
        page.addChild(field);
        field.optionList.options = new OptionItem[] { option("Apple", "apple"), option("Pear", "pear"),
                option("Plum", "plum") };
        field.disposeAll();
        assertEquals("apple", field.selected);
        assertEquals("Apple", field.textBox.text);

        // the page's focused field gets the select key
        page.removeFocusable(field);
        page.dispatchKey((byte) 0, (byte) 5);
        assertSame(field.optionList, page.getTopElement());
        assertTrue(field.optionList.visible);
        assertTrue(field.optionList.bounds.size.maxY > 0);
        page.dispatchKey((byte) 0, (byte) 2);
        page.dispatchKey((byte) 0, (byte) 5);
        assertEquals("pear", field.selected);
        assertEquals("Pear", field.textBox.text);
        assertNull(page.getTopElement());
        assertFalse(field.optionList.visible);

        // a field without options opens nothing
        SelectField empty = new SelectField(page);
        page.addChild(empty);
        empty.handleNavigation((byte) 0, (byte) 5);
        assertNull(page.getTopElement());
    }

    private static OptionItem option(String title, String value) {
        OptionItem item = new OptionItem();
        item.title = title;
        item.value = value;
        return item;
    }

    @Test
    public void textInputOpensTheTextBoxAndKeepsTheEditedValue() throws Exception {
        TextInputItem input = new TextInputItem(page);
        input.bounds.setBounds(0, 40, 100, 20);
        input.value = "old";
        page.addChild(input);

        assertTrue(input.handleNavigation((byte) 0, (byte) 5));
        TextBox box = shownAfter(null);
        assertEquals("old", box.getString());

        // Ok with the text unchanged: not a change
        input.commandAction(command(input, "okCommand"), box);
        assertFalse(input.modified);

        input.handleNavigation((byte) 0, (byte) 5);
        box = shownAfter(box);
        box.setString("new text");
        input.commandAction(command(input, "okCommand"), box);
        assertEquals("new text", input.value);
        assertTrue(input.modified);
        assertTrue(input.hasValue());
    }

    /** The text box the display shows once it has replaced the given one (setCurrent is queued). */
    private static TextBox shownAfter(TextBox previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Display display = Display.getDisplay(client);
        while ((display.getCurrent() == null || display.getCurrent() == previous) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return (TextBox) display.getCurrent();
    }

    private static Command command(TextInputItem input, String name) throws Exception {
        Field editorField = TextInputItem.class.getDeclaredField("editor");
        editorField.setAccessible(true);
        Object editor = editorField.get(input);
        assertNotNull(editor);
        Field command = editor.getClass().getDeclaredField(name);
        command.setAccessible(true);
        return (Command) command.get(editor);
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
}
