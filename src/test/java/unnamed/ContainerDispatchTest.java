package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules ComponentContainer rests on, with the project's own element classes under
 * MicroEmulator's device: a child's override is what the container's dispatch reaches (keys,
 * pointer, layout, paint), and focus moves by row.
 */
public class ContainerDispatchTest {

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorSetup.initUi();
    }

    private static BaseItem textItem(ComponentContainer parent, int row, int y) {
        BaseItem item = new BaseItem(parent);
        item.row = (byte) row;
        item.focusable = true;
        item.bounds.setBounds(0, y, 100, 20);
        parent.addChild(item);
        return item;
    }

    @Test
    public void childOverridesAreReachedThroughTheContainer() throws Exception {
        ComponentContainer box = new ComponentContainer(null, true);
        box.bounds.setBounds(0, 0, 100, 100);
        BaseItem scroller = textItem(box, 0, 0);
        scroller.scrollable = true;
        scroller.text = "a\nb\nc\nd";
        AdLink link = new AdLink(box);
        link.row = 1;
        link.focusable = true;
        link.bounds.setBounds(0, 40, 100, 20);
        box.addChild(link);

        // layout: the container's disposeAll reaches BaseItem's, which breaks the text into lines
        box.disposeAll();
        assertEquals(4, scroller.getLineCount());

        // keys: the focused child (focused by a press) gets the key first; BaseItem scrolls
        box.handlePointerPressed((byte) 0, 10, 5);
        assertSame(scroller, box.getFocusedChild());
        assertTrue(box.dispatchKey((byte) 0, (byte) 2));
        assertEquals(1, scroller.firstLine);
        assertTrue(box.dispatchKey((byte) 0, (byte) 1));
        assertEquals(0, scroller.firstLine);

        // pointer: a press focuses the child under it; a tap on the focused child performs its
        // action, which is AdLink's handleNavigation (an action-less link marks itself busy)
        box.handlePointerPressed((byte) 0, 10, 45);
        assertSame(link, box.getFocusedChild());
        assertFalse(link.busy);
        assertTrue(box.handleTouch((byte) 2, 10, 45));
        assertTrue(link.busy);

        // paint: the container's paintContent reaches RevealLabel's paint, which fills the
        // revealed part (here the left half) in a colour of its own
        ComponentContainer panel = new ComponentContainer(null, false);
        panel.bounds.setBounds(0, 0, 40, 10);
        RevealLabel bar = new RevealLabel(panel);
        bar.bounds.setBounds(0, 0, 40, 10);
        bar.backgroundColor = 0xFF0000FF;
        bar.baseColor = 0xFFFFFFFF;
        bar.maxProgress = 50;
        bar.initLayout();
        panel.addChild(bar);
        Image image = Image.createImage(40, 10);
        Graphics g = image.getGraphics();
        panel.paintContent(g, 0, 0, 40, 10, true);
        int[] left = new int[1];
        int[] right = new int[1];
        image.getRGB(left, 0, 1, 5, 5, 1, 1);
        image.getRGB(right, 0, 1, 35, 5, 1, 1);
        assertEquals(0xFF0000FF, right[0] | 0xFF000000);
        assertNotEquals(0xFF0000FF, left[0] | 0xFF000000);
    }

    @Test
    public void focusMovesByRow() {
        ComponentContainer box = new ComponentContainer(null, true);
        box.bounds.setBounds(0, 0, 100, 100);
        // added out of row order; the focus list keeps them by row
        BaseItem third = textItem(box, 2, 60);
        BaseItem first = textItem(box, 0, 0);
        BaseItem second = textItem(box, 1, 30);
        box.handlePointerPressed((byte) 0, 10, 5);
        assertSame(first, box.getFocusedChild());

        // spatial moves (linearNav): down to the next row, up to the previous one
        assertTrue(box.dispatchKey((byte) 0, (byte) 2));
        assertSame(second, box.getFocusedChild());
        assertTrue(box.dispatchKey((byte) 0, (byte) 2));
        assertSame(third, box.getFocusedChild());
        assertFalse(box.dispatchKey((byte) 0, (byte) 2));
        assertSame(third, box.getFocusedChild());
        assertTrue(box.dispatchKey((byte) 0, (byte) 1));
        assertSame(second, box.getFocusedChild());

        // list moves follow the row order too, wrapping at the end, and skip what cannot focus
        box.linearNav = false;
        first.enabled = false;
        assertTrue(box.dispatchKey((byte) 0, (byte) 2));
        assertSame(third, box.getFocusedChild());
        assertTrue(box.dispatchKey((byte) 0, (byte) 2));
        assertSame(second, box.getFocusedChild());
        assertTrue(first.focused == false && second.focused);
    }

    /** A dialog whose paint throws is taken off its page again, and flushing goes on. */
    @Test
    public void aDialogThatCannotBeDrawnTakesNoInput() throws Exception {
        UiManager ui = UiManager.getInstance();
        Stage page = new Stage();
        page.bounds.setBounds(0, 0, ui.gameScreen.getWidth(), ui.gameScreen.getHeight());
        ui.showStage(page);
        Dialog dialog = new Dialog((byte) 0, null) {
            public void paintContent(Graphics g, int x, int y, int w, int h, boolean focused) {
                throw new IllegalStateException("cannot paint");
            }
        };
        try {
            dialog.attach();
        } catch (IllegalStateException e) {
            // the caller still learns of it
        }
        assertNull(page.getTopElement());
        Field flush = GameScreen.class.getDeclaredField("flushEnabled");
        flush.setAccessible(true);
        assertTrue(flush.getBoolean(ui.gameScreen));
    }
}
