/*
 * Each test builds one control directly on a fresh page and drives it through its own methods
 * (dispatchKey, handleTouch, showPrevPage, handleNavigation, show) instead of through a running
 * client. The list helper assembles a list from a serialized stream, so every list test depends on
 * the byte layout that helper writes. The UI manager is set up once for the whole class, while
 * each test gets a page of its own, so controls added by one test do not reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lists and what is built on them, on a shown page under MicroEmulator's headless device: a
 * list's paging and select mode, the menu, the select field and the tooltip's buttons.
 */
public class ListControlTest {

    /**
     * Shared by all tests of the class; set once in setUp before any test runs.
     */
    private static UiManager ui;

    /**
     * Replaced before each test by showPage, so every test starts on a page with none of the
     * earlier tests' children.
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

    /** A list 100 x 60 at the page's top left, three 20-pixel rows of one text item each. */
    private Widget list(String[] keys) throws IOException {
        // The single 100 x 20 cell serves as the row template; within the 60-pixel height it gives
        // three rows per page.
        Widget list = new Widget(page);
        list.bounds.setBounds(0, 0, 100, 60);
        list.focusable = true;
        page.addChild(list);
        list.itemPanel = new SeparatorPanel(list);
        BaseItem cell = new BaseItem(list.itemPanel);
        cell.bounds.setBounds(0, 0, 100, 20);
        list.itemPanel.addChild(cell);
        // The stream that loadFromStream reads: an int, two flags and the row count, then for each
        // row its key, a flag and the row item's own state prefixed by its length; the write order
        // must match the read order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrefixedDataWriter out = new PrefixedDataWriter(bytes);
        out.writeInt(1);
        out.writeFlag(false);
        out.writeFlag(false);
        out.writeShort(keys.length);
        for (int i = 0; i < keys.length; i++) {
            BaseItem row = new BaseItem(null);
            row.itemId = "Row " + keys[i];
            // Each row's state goes to its own buffer first, because writeIntSizedBytes needs the
            // whole byte array to write its size ahead of it.
            ByteArrayOutputStream rowBytes = new ByteArrayOutputStream();
            PrefixedDataWriter rowOut = new PrefixedDataWriter(rowBytes);
            row.writeState(rowOut);
            rowOut.flush();
            out.writeString(keys[i]);
            out.writeFlag(false);
            out.writeIntSizedBytes(rowBytes.toByteArray());
        }
        out.flush();
        list.loadFromStream(SizedDataReader.wrap(bytes.toByteArray()));
        list.initChildren();
        list.disposeAll();
        return list;
    }

    @Test
    public void previousPageFromTheFirstFocusesTheLastRowThere() throws Exception {
        // Five rows at three per page split into pages a..c and d..e; the first dispatched key
        // puts the focus on a.
        Widget list = list(new String[] {"a", "b", "c", "d", "e"});
        list.dispatchKey((byte) 0, (byte) 5);
        assertEquals("a", list.getCurrentKey());
        // back from the first page wraps to the last, which holds two rows of three
        list.showPrevPage();
        assertEquals("e", list.getCurrentKey());
    }

    @Test
    public void fireAfterATouchPressInSelectModeTogglesNothing() throws Exception {
        Widget list = list(new String[] {"a", "b", "c"});
        list.selectMode = 2;
        list.dispatchKey((byte) 0, (byte) 5);
        // a press on the second row marks it and clears the focus until the release
        list.handleTouch((byte) 0, 5, 25);
        assertTrue(list.dispatchKey((byte) 0, (byte) 5));
        assertEquals(0, list.getSelectedKeys(false).length);
    }

    @Test
    public void aSelectedRowWithAnEmptyKeyShowsChecked() throws Exception {
        Widget list = list(new String[] {"", "b"});
        list.selectMode = 2;
        list.dispatchKey((byte) 0, (byte) 5);
        // The first dispatch only focuses the row whose key is empty; the second selects it, and
        // its drawing must then differ from this snapshot.
        int[] unchecked = FlipViewJobsTest.pixels(list);
        list.dispatchKey((byte) 0, (byte) 5);
        assertEquals(1, list.getSelectedKeys(false).length);
        assertFalse(Arrays.equals(unchecked, FlipViewJobsTest.pixels(list)));
    }

    @Test
    public void aMenuOptionAfterASeparatorRunsItsOwnAction() throws Exception {
        final String[] ran = new String[1];
        Menu menu = new Menu(page);
        // The null entry becomes a separator (type 1) without an action; every other item writes
        // its own text into ran when run, so picking A or nothing would leave A or null there.
        String[] texts = {"A", null, "B"};
        for (int i = 0; i < texts.length; i++) {
            final MenuItem item = new MenuItem();
            if (texts[i] == null) {
                item.type = 1;
            } else {
                item.text = item.value = texts[i];
                item.hasAction = true;
                item.action = new Runnable() {
                    public void run() {
                        ran[0] = item.text;
                    }
                };
            }
            menu.addItem(item);
        }
        menu.open(page);
        // key 10 picks the option labelled " 2 ", B
        assertTrue(menu.handleNavigation((byte) 0, (byte) 10));
        assertEquals("B", ran[0]);
    }

    @Test
    public void aSelectFieldWithoutOptionsLaysOut() throws Exception {
        // With no options given, layout must still leave the text box holding empty text.
        SelectField field = new SelectField(page);
        field.bounds.setBounds(4, 4, 120, 22);
        page.addChild(field);
        field.disposeAll();
        assertEquals("", field.textBox.text);
    }

    @Test
    public void aWideSecondTooltipButtonIsShrunkToTheBox() throws Exception {
        BaseItem target = new BaseItem(page);
        target.bounds.setBounds(20, 60, 80, 20);
        page.addChild(target);
        String wide = "A second button whose text is far wider than the tooltip";
        // the box keeps within the viewport less 40, plus its 6-pixel margin and 4-pixel shadow
        int limit = ui.gameScreen.getViewportWidth() - 30;
        // One pass shows two buttons and one shows only the wide one as second (first null); in
        // both the box's right edge must stay within limit, and each tip is dismissed before the
        // next.
        String[] firsts = {"Yes", null};
        for (int i = 0; i < firsts.length; i++) {
            Tooltip tip = Tooltip.show(target, (byte) 0, "Title", "Message", (byte) 0, firsts[i], wide);
            assertTrue(tip.bounds.size.maxX <= limit);
            tip.dismiss();
        }
    }
}
