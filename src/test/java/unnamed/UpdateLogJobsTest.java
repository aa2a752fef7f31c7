package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import com.sun.net.httpserver.HttpServer;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * Client update and send log, end to end: the MIDlet started from its JAD against the stand-in,
 * which reports the version of its data file (app client-version) as the newest client. The
 * scenarios act through keys and taps.
 */
public class UpdateLogJobsTest {

    /** The shown dialog's title, or null when no dialog is on top. */
    static String dialogTitle(StartProbe probe) throws Exception {
        Object top = probe.topElement();
        if (!probe.type("unnamed.Dialog").isInstance(top) || !Boolean.TRUE.equals(probe.get(top, "active"))) {
            return null;
        }
        return (String) probe.get(probe.get(top, "labelField"), "text");
    }

    static String text(StartProbe probe, String key) throws Exception {
        return (String) probe.callStatic("unnamed.Localizer", "getString", key);
    }

    static boolean waitForDialog(final StartProbe probe, final String title, long millis) throws Exception {
        return probe.waitUntil(millis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return title.equals(dialogTitle(probe));
            }
        });
    }

    static boolean waitForPage(final StartProbe probe, final long app, final long page) throws Exception {
        return probe.waitUntil(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object p = probe.currentPage();
                return p != null && ((Long) probe.get(p, "mapX")).longValue() == app
                        && ((Long) probe.get(p, "id")).longValue() == page && dialogTitle(probe) == null;
            }
        });
    }

    /** The right soft key's label of the shown dialog (4 No for an optional update, 6 Exit for a mandatory one). */
    static int rightButton(StartProbe probe) throws Exception {
        Object panel = probe.get(probe.topElement(), "panel");
        return ((Number) probe.get(probe.get(panel, "secondForm"), "labelKey")).intValue();
    }

    /**
     * Three pages, each link at y 28 (a tap at 20, 38 follows it); page 3 has a menu item whose
     * change the server sets into text 31.
     */
    static File writeApp(String name, String appPairs) throws IOException {
        return StartTest.writeApp(name, "app id=1001 name=\"Jobs\" locale=en main=1 static-pages=false " + appPairs + "\n"
                + "page id=1 name=Home transition=0\n"
                + "  text id=10 x=4 y=4 w=160 h=20 text=\"Home page\"\n"
                + "  link id=11 x=4 y=28 w=160 h=20 row=1 text=\"Second\" target=2\n"
                + "page id=2 name=Second transition=0\n"
                + "  link id=21 x=4 y=28 w=160 h=20 row=1 text=\"Third\" target=3\n"
                + "page id=3 name=Third transition=0\n"
                + "  text id=31 x=4 y=4 w=160 h=20 text=\"Third page\"\n"
                + "  menuitem id=32 text=\"Sound\" value=sound checked=false toggle=true onchange=\"set 31\"\n");
    }

    /** Runs the scenario with the stand-in in the probe's JVM (WithStandIn), serving the data file on the port. */
    static int runWithStandIn(Class scenario, int port, File app, String... jadLines) throws Exception {
        return StartTest.runProbe(Arrays.asList("-Dstandin.port=" + port, "-Dstandin.app=" + app.getAbsolutePath()),
                scenario.getName(), StartTest.writeJad(port, jadLines).getAbsolutePath());
    }

    /** A scenario that runs the stand-in in the probe's JVM, so that it sees what the stand-in got and can restart it. */
    public abstract static class WithStandIn implements StartProbe.Scenario {
        PageServer.State state;
        HttpServer http;

        public WithStandIn() throws Exception {
            start();
        }

        /** Starts the stand-in afresh on its port, as a restarted server process. */
        void start() throws Exception {
            state = new PageServer.State(AppData.load(new File(System.getProperty("standin.app"))));
            http = PageServer.start(state, Integer.getInteger("standin.port").intValue());
        }

        /** Taps the links at y 28 from the main page to page 3. */
        boolean toThirdPage(StartProbe probe) throws Exception {
            probe.tap(20, 38);
            if (!waitForPage(probe, 1001, 2)) {
                return false;
            }
            probe.tap(20, 38);
            return waitForPage(probe, 1001, 3);
        }
    }

    /** The URL the MIDlet asked the platform for, and how often it was destroyed (Client.Exit). */
    static volatile String opened;
    static volatile int destroyed;

    /** Watches MicroEmulator's platform requests and MIDlet ends. */
    static void watchPlatform() throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("emulator");
        f.setAccessible(true);
        final MicroEmulator emulator = (MicroEmulator) f.get(null);
        f.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            opened = (String) a[0];
                        } else if (m.getName().equals("notifyDestroyed")) {
                            destroyed++;
                        }
                        return m.invoke(emulator, a);
                    }
                }));
    }

    /**
     * An optional update accepted with Yes: the platform gets the download URL (the emulator
     * opens it beside the MIDlet) and the client goes on. Then the user sends the log from page
     * 3's menu (Sound, Send log): the stand-in gets the kept log.
     */
    public static class AcceptedAndLogSent extends WithStandIn {
        public AcceptedAndLogSent() throws Exception {
        }

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            watchPlatform();
            if (!waitForDialog(probe, text(probe, "CLIENT_UPDATE"), 30000) || rightButton(probe) != 4) {
                System.out.println("no optional update dialog: " + dialogTitle(probe));
                return false;
            }
            probe.key(-6);
            if (!waitForPage(probe, 1001, 1) || opened == null || !opened.endsWith("/client.jad")
                    || destroyed != 0 || MIDletBridge.getCurrentMIDlet() != probe.client) {
                System.out.println("the client did not go on after Yes: " + opened + ", destroyed " + destroyed);
                return false;
            }
            if (!toThirdPage(probe)) {
                return false;
            }
            probe.key(-6);
            probe.key(-2);
            probe.key(-6);
            if (!probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() {
                    return state.logs.size() == 1;
                }
            })) {
                System.out.println("no log reached the stand-in");
                return false;
            }
            // Records: long time, byte level, short message type, str32 info, short error code.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state.logs.get(0)));
            while (in.available() > 0) {
                in.readLong();
                byte level = in.readByte();
                short type = in.readShort();
                int n = in.readInt();
                if (n > 0) {
                    in.skipBytes(n);
                }
                in.readShort();
                if (level == 3 && type == 11) {
                    return true;
                }
            }
            System.out.println("the login is not in the sent log");
            return false;
        }
    }

    /** A mandatory update: Exit instead of No; Yes opens the download URL through the platform and exits once. */
    public static class MandatoryOpensUrl implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, final String[] args) throws Throwable {
            watchPlatform();
            if (!waitForDialog(probe, text(probe, "CLIENT_UPDATE"), 30000) || rightButton(probe) != 6) {
                System.out.println("no mandatory update dialog");
                return false;
            }
            probe.key(-6);
            if (!probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return args[0].equals(opened) && destroyed > 0;
                }
            })) {
                return false;
            }
            Thread.sleep(1000);
            System.out.println("destroyed " + destroyed + " time(s)");
            return destroyed == 1;
        }
    }

    @Test
    public void optionalUpdateAcceptedLeavesTheClientRunningAndTheUserSendsTheLog() throws Exception {
        int port = StartTest.freePort();
        File app = writeApp("update-log-jobs", "client-version=2.0.0 client-url=http://127.0.0.1:" + port + "/client.jad");
        assertEquals(0, runWithStandIn(AcceptedAndLogSent.class, port, app, "Client-LogMaxSize: 4096"));
    }

    @Test
    public void mandatoryUpdateOpensTheDownloadUrlAndExitsOnce() throws Exception {
        int port = StartTest.freePort();
        String url = "http://127.0.0.1:" + port + "/client.jad";
        HttpServer server = StartTest.startServer(port, writeApp("update-mandatory", "client-version=2.0.0 client-mandatory=true client-url=" + url));
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), MandatoryOpensUrl.class.getName(), url,
                    StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }
}
