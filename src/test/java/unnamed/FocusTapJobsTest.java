package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;


/**
 * Focus and taps end to end (StartProbe): a page opens with its first focus and the d-pad moves
 * it in row order; a tap into a container, whether it takes the focus or not, opens the select
 * inside it, a tap on a row of a list (the select's option list, a list on the page) acts on that
 * row, and a tap on a carousel's side item selects and reports it.
 */
public class FocusTapJobsTest {

    /** Waits until the shown page's focused child has that id. */
    static boolean focusOn(final StartProbe probe, final long id) throws Exception {
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object focused = probe.call(probe.currentPage(), "getFocusedChild");
                return focused != null && ((Long) probe.get(focused, "id")).longValue() == id;
            }
        });
    }

    /** Waits until an option list is the shown page's top element. */
    static boolean optionListOpens(final StartProbe probe) throws Exception {
        final Class options = probe.type("unnamed.OptionList");
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return options.isInstance(probe.topElement());
            }
        });
    }

    public static class KeysMoveFocus implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000) || !focusOn(probe, 11)) {
                return NavigationJobsTest.fail("the page did not open with the focus on its first input");
            }
            // down, right, left, down, up: rows 1, 2 (two links side by side), 3, back to 2
            int[] keys = {-2, -4, -3, -2, -1};
            long[] ids = {12, 13, 12, 14, 12};
            for (int i = 0; i < keys.length; i++) {
                probe.key(keys[i]);
                if (!focusOn(probe, ids[i])) {
                    return NavigationJobsTest.fail("key " + keys[i] + " did not move the focus to " + ids[i]);
                }
            }
            // Down into a container that takes the focus: it hands it on to its select, which
            // fire opens.
            probe.key(-2);
            probe.key(-2);
            probe.key(-5);
            if (!focusOn(probe, 15) || !optionListOpens(probe)) {
                return NavigationJobsTest.fail("fire on the container did not open its select");
            }
            return true;
        }
    }

    /** Taps the middle of row index of the list (a Widget) at its left. */
    static void tapRow(StartProbe probe, Object list, int index) throws Exception {
        int left = ((Integer) probe.call(list, "getLeft")).intValue();
        int top = ((Integer) probe.call(list, "getTop")).intValue();
        int rowHeight = ((Integer) probe.get(probe.get(probe.get(probe.get(list, "itemPanel"), "bounds"), "size"), "maxY")).intValue();
        probe.tap(left + 10, top + rowHeight * index + rowHeight / 2);
    }

    public static class TapsReachRows implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000) || !focusOn(probe, 21)) {
                return NavigationJobsTest.fail("the page was not shown");
            }
            // The select inside the container: a tap opens its option list.
            probe.tap(40, 38);
            if (!optionListOpens(probe) || !focusOn(probe, 21)) {
                return NavigationJobsTest.fail("a tap on the select in the container did not open it, or moved the page's focus");
            }
            // A tap on its second row chooses that option, which is sent; the server copies it.
            tapRow(probe, probe.topElement(), 1);
            if (!FormJobsTest.holds(probe, 21, "orange")) {
                return NavigationJobsTest.fail("the tapped option was not chosen");
            }
            // A tap on the third row of the page's list focuses that row.
            final Object list = FormJobsTest.element(probe, 22);
            tapRow(probe, list, 2);
            if (!focusOn(probe, 22) || !probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Integer.valueOf(2).equals(probe.get(list, "focusIndex"));
                }
            })) {
                return NavigationJobsTest.fail("the tapped list row is not the focused one: " + probe.get(list, "focusIndex"));
            }
            // A tap on the carousel's right item selects it and reports it; the server copies it.
            probe.tap(165, 176);
            if (!FormJobsTest.holds(probe, 24, "c")) {
                return NavigationJobsTest.fail("the tapped carousel item was not reported");
            }
            return true;
        }
    }

    public static class TapIntoFocusableContainer implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000) || !focusOn(probe, 21)) {
                return NavigationJobsTest.fail("the page was not shown");
            }
            // A tap on the select in a container that takes the focus opens its option list.
            probe.tap(40, 64);
            if (!optionListOpens(probe)) {
                return NavigationJobsTest.fail("a tap on the select in the focusable container did not open it");
            }
            // A tap on Green chooses it: the field shows it and the server copies it.
            tapRow(probe, probe.topElement(), 2);
            Object select = probe.call(FormJobsTest.element(probe, 20), "findChildById", Long.valueOf(202));
            if (!FormJobsTest.holds(probe, 21, "green") || !"Green".equals(probe.get(probe.get(select, "textBox"), "text"))) {
                return NavigationJobsTest.fail("the tapped option was not chosen");
            }
            return true;
        }
    }

    private static int run(String app, Class scenario) throws Exception {
        File file = StartTest.writeApp("focus-tap-jobs", "app id=1001 name=\"Focus\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + app);
        return StartTest.runOn(file, scenario);
    }

    @Test
    public void pageOpensWithFocusAndKeysMoveItInRowOrder() throws Exception {
        assertEquals(0, run("page id=1 name=Focus transition=0\n"
                + "  text id=10 x=4 y=4 w=168 h=20 text=\"Top\"\n"
                + "  input id=11 x=4 y=28 w=168 h=22 row=1 text=\"\"\n"
                + "  link id=12 x=4 y=54 w=80 h=20 row=2 text=\"Left\"\n"
                + "  link id=13 x=92 y=54 w=80 h=20 row=2 text=\"Right\"\n"
                + "  input id=14 x=4 y=78 w=168 h=22 row=3 text=\"\"\n"
                + "  container id=15 x=4 y=104 w=168 h=26 row=4 focusable=true\n"
                + "    select id=151 x=0 y=2 w=168 h=22 default=a options=\"A=a|B=b\"\n", KeysMoveFocus.class));
    }

    @Test
    public void aTapReachesTheSelectInAFocusableContainer() throws Exception {
        assertEquals(0, run("page id=1 name=Container transition=0\n"
                + "  input id=21 x=4 y=4 w=168 h=22 row=1 text=\"\"\n"
                + "  container id=20 x=4 y=30 w=168 h=50 row=2 focusable=true\n"
                + "    text id=201 x=0 y=0 w=168 h=20 text=\"Pick:\"\n"
                + "    select id=202 x=0 y=24 w=168 h=22 row=1 default=blue options=\"Blue=blue|Orange=orange|Green=green\" onchange=\"set 21\"\n",
                TapIntoFocusableContainer.class));
    }

    @Test
    public void tapsReachANestedSelectAndTheTappedRow() throws Exception {
        assertEquals(0, run("resource id=501 w=48 h=48 color=3366cc\n"
                + "page id=1 name=Taps transition=0\n"
                + "  container id=20 x=4 y=4 w=168 h=50\n"
                + "    text id=201 x=0 y=0 w=168 h=20 text=\"Pick:\"\n"
                + "    select id=202 x=0 y=24 w=168 h=22 row=1 default=blue options=\"Blue=blue|Orange=orange|Green=green\" onchange=\"set 21\"\n"
                + "  input id=21 x=4 y=60 w=168 h=22 row=1 text=\"\"\n"
                + "  list id=22 x=4 y=90 w=168 h=60 row=2 rows=\"one:First|two:Second|three:Third\"\n"
                + "    text id=221 x=0 y=0 w=168 h=20 name=label\n"
                + "  carousel id=23 x=4 y=152 w=168 h=48 row=3 items=\"a:501|b:501|c:501\" selected=b onchange=\"set 24\"\n"
                + "  input id=24 x=172 y=4 w=2 h=10 row=4 text=\"\"\n", TapsReachRows.class));
    }
}
