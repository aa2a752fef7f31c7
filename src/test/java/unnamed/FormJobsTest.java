package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.Test;


/**
 * Forms end to end (StartProbe): a text input edited in its editor, a select field and a check
 * box (the page's menu item, toggled through the options menu) send their values as actions, and
 * the page shows what the server answers (it copies each value into a field of its own). A select
 * set to the entry it has sends nothing.
 */
public class FormJobsTest {

    static File writeApp() throws IOException {
        return StartTest.writeApp("form-jobs", "app id=1001 name=\"Forms\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Form transition=0\n"
                + "  input id=11 x=4 y=4 w=200 h=22 row=1 text=\"\" onchange=\"set 21\"\n"
                + "  select id=12 x=4 y=30 w=200 h=22 row=2 default=blue options=\"Blue=blue|Orange=orange\" onchange=\"set 22\"\n"
                + "  input id=21 x=4 y=56 w=200 h=22 row=3 text=\"\"\n"
                + "  input id=22 x=4 y=82 w=200 h=22 row=4 text=\"\"\n"
                + "  input id=23 x=4 y=108 w=200 h=22 row=5 text=\"\"\n"
                + "  menuitem id=13 text=\"Sound\" value=sound checked=false toggle=true onchange=\"set 23\"\n");
    }

    /** The element of that id on the shown page. */
    static Object element(StartProbe probe, long id) throws Exception {
        return probe.call(probe.currentPage(), "findChildById", Long.valueOf(id));
    }

    /** Waits until the input of that id holds the value. */
    static boolean holds(final StartProbe probe, final long id, final String value) throws Exception {
        return probe.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return value.equals(probe.get(element(probe, id), "value"));
            }
        });
    }

    /** Waits until the options menu is open. */
    static boolean menuOpen(final StartProbe probe) throws Exception {
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object menu = probe.get(probe.ui, "menu");
                return menu != null && Boolean.TRUE.equals(probe.get(menu, "onStack"));
            }
        });
    }

    public static class Forms implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the form page was not shown");
            }
            Thread.sleep(500);

            // The input, the page's first focus: the select key opens its editor (though the left
            // soft key is Menu); Ok there stores the text and sends it.
            final Object input = element(probe, 11);
            probe.key(-5);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object editor = probe.get(input, "editor");
                    return editor != null && probe.get(editor, "textBox") != null && probe.get(editor, "okCommand") != null;
                }
            })) {
                return NavigationJobsTest.fail("the select key did not open the input's editor");
            }
            Object editor = probe.get(input, "editor");
            Object textBox = probe.get(editor, "textBox");
            probe.call(textBox, "setString", "Ann");
            probe.command("Ok");
            if (!holds(probe, 21, "Ann")) {
                return NavigationJobsTest.fail("the input's value did not come back");
            }

            // The select, one down: its own entry chosen again sends nothing; a change is sent.
            final Object select = element(probe, 12);
            Object host = probe.callStatic("unnamed.ConnectionHost", "getInstance");
            probe.key(-2);
            probe.key(-5);
            probe.key(-5);
            Thread.sleep(1000);
            if (Boolean.TRUE.equals(probe.call(host, "hasPending")) || !"blue".equals(probe.get(select, "selected"))) {
                return NavigationJobsTest.fail("the unchanged select sent an action");
            }
            ActionsTest.choose(probe, 1);
            if (!holds(probe, 22, "orange")) {
                return NavigationJobsTest.fail("the select's value did not come back");
            }

            // The check box: the left soft key opens the options menu, select toggles it.
            probe.key(-6);
            if (!menuOpen(probe)) {
                return NavigationJobsTest.fail("the options menu did not open");
            }
            probe.key(-5);
            Object box = element(probe, 13);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.TRUE.equals(probe.get(element(probe, 13), "enabledValue"));
                }
            }) || !holds(probe, 23, "sound")) {
                System.out.println("check box: " + probe.get(box, "enabledValue") + ", field 23: " + probe.get(element(probe, 23), "value"));
                return NavigationJobsTest.fail("the check box's value did not come back");
            }
            System.out.println("FORMS: all checks passed");
            return true;
        }
    }

    @Test
    public void inputSelectAndCheckBoxSendTheirValues() throws Exception {
        assertEquals(0, StartTest.runOn(writeApp(), Forms.class));
    }
}
