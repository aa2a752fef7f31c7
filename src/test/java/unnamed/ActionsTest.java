package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Actions through ConnectionHost and HttpSession against the stand-in page server, with the
 * MIDlet running in MicroEmulator (StartTest.runProbe, a JVM per case).
 */
public class ActionsTest {

    private static File dir;
    private static File app;

    /**
     * A page whose select copies its entry into a field (set), a counter field whose timed action
     * adds 1 (tick), and a second select whose change arms that timed action after a second.
     */
    @BeforeClass
    public static void writeApp() throws IOException {
        dir = new File("target/actions-test");
        dir.mkdirs();
        app = new File(dir, "app.txt");
        FileWriter out = new FileWriter(app);
        try {
            out.write("app id=1001 name=\"Actions\" locale=en main=4 static-pages=false client-version=1.0.0\n"
                    + "page id=4 name=Actions transition=0\n"
                    + "  select id=41 x=4 y=4 w=200 h=22 row=1 default=blue options=\"Blue=blue|Orange=orange\" onchange=\"set 42\"\n"
                    + "  input id=42 x=4 y=30 w=200 h=22 row=2 text=\"\"\n"
                    + "  input id=43 x=4 y=56 w=200 h=22 row=3 text=\"7\" ontick=\"add 43 1\"\n"
                    + "  select id=44 x=4 y=82 w=200 h=22 row=4 default=off options=\"Off=off|On=on\" onchange=\"arm 43 1\"\n");
        } finally {
            out.close();
        }
    }

    /**
     * The main page of the data file (app 1001, page 4) once it is current, nothing is on top of
     * it and it has taken its focus, so that keys reach it; null on timeout.
     */
    static Object mainPage(final StartProbe probe) throws Exception {
        final Object[] page = new Object[1];
        probe.waitUntil(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                page[0] = probe.currentPage();
                return page[0] != null && ((Long) probe.get(page[0], "mapX")).longValue() == 1001L
                        && ((Long) probe.get(page[0], "id")).longValue() == 4L && probe.call(page[0], "getTopElement") == null
                        && probe.call(page[0], "getFocusedChild") != null;
            }
        });
        return page[0];
    }

    /** The element of the tree with that id, or null. */
    static Object find(StartProbe probe, Object element, long id) throws Exception {
        if (((Long) probe.get(element, "id")).longValue() == id) {
            return element;
        }
        if (probe.type("unnamed.ComponentContainer").isInstance(element)) {
            Object[] children = (Object[]) probe.call(element, "getChildren");
            for (int i = 0; i < children.length; i++) {
                Object found = find(probe, children[i], id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the text input's value is the text. */
    static boolean valueBecomes(final StartProbe probe, final Object input, final String text) throws Exception {
        return probe.waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return text.equals(probe.get(input, "value"));
            }
        });
    }

    /**
     * The focused select's option list is opened with the select key, moved down that many rows
     * and its row chosen with the select key.
     */
    static void choose(StartProbe probe, int down) throws Exception {
        probe.key(-5);
        for (int i = 0; i < down; i++) {
            probe.key(-2);
        }
        probe.key(-5);
    }

    /** The select's change is sent; the server sets the field's value from it. */
    public static class RoundTrip implements StartProbe.Scenario {
        public boolean run(StartProbe probe, String[] args) throws Throwable {
            Object page = mainPage(probe);
            if (page == null) {
                return false;
            }
            Object field = find(probe, page, 42);
            // The page opens with the focus on the select.
            choose(probe, 1);
            return valueBecomes(probe, field, "orange");
        }
    }

    /** The answer to this change only arms the counter's timed action, which then adds 1. */
    public static class TimedAction implements StartProbe.Scenario {
        public boolean run(StartProbe probe, String[] args) throws Throwable {
            Object page = mainPage(probe);
            if (page == null) {
                return false;
            }
            Object counter = find(probe, page, 43);
            // Down to the second select (row 4), then its second entry.
            for (int i = 0; i < 3; i++) {
                probe.key(-2);
            }
            choose(probe, 1);
            return valueBecomes(probe, counter, "8");
        }
    }

    /**
     * With the server gone (args: the marker file whose making has the test stop the server, the
     * server's port), the failed Do Actions reaches PageClient, which shows the error dialog.
     */
    public static class ConnectionError implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Object page = mainPage(probe);
            if (page == null) {
                return false;
            }
            new File(args[0]).createNewFile();
            final int port = Integer.parseInt(args[1]);
            boolean stopped = probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    try {
                        new Socket("127.0.0.1", port).close();
                        return false;
                    } catch (IOException e) {
                        return true;
                    }
                }
            });
            if (!stopped) {
                return false;
            }
            choose(probe, 1);
            final Object host = probe.callStatic("unnamed.ConnectionHost", "getInstance");
            final Class dialog = probe.type("unnamed.Dialog");
            return probe.waitUntil(30000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return dialog.isInstance(probe.call(page, "getTopElement"))
                            && Boolean.FALSE.equals(probe.call(host, "hasPendingRecord", Long.valueOf(4102L)));
                }
            });
        }
    }

    private static int run(Class scenario) throws Exception {
        return StartTest.runOn(app, scenario);
    }

    /** A select's change goes out as Do Actions; the answer sets the field the server changed. */
    @Test
    public void changeRoundTrip() throws Exception {
        assertEquals(0, run(RoundTrip.class));
    }

    /** The answer arms a server-timed action, which fires by itself and changes the counter. */
    @Test
    public void timedActionFires() throws Exception {
        assertEquals(0, run(TimedAction.class));
    }

    /** With the server gone, the failed Do Actions reaches PageClient, which shows the error. */
    @Test
    public void connectionErrorReachesPageClient() throws Exception {
        final File marker = new File(dir, "stop-" + System.nanoTime());
        int port = StartTest.freePort();
        final HttpServer server = StartTest.startServer(port, app);
        // The scenario makes the marker once the page is up; then the server goes.
        Thread stopper = new Thread(new Runnable() {
            public void run() {
                try {
                    while (!marker.exists()) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    // stopped below
                }
                server.stop(0);
            }
        });
        stopper.setDaemon(true);
        stopper.start();
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), ConnectionError.class.getName(),
                    marker.getAbsolutePath(), String.valueOf(port), StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            stopper.interrupt();
            stopper.join(5000);
        }
    }
}
