package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * which reports the version of its data file (app client-version) as the newest client.
 */
public class UpdateLogJobsTest {

    /** stubs/app.txt with the app line's client-version replaced by the given pairs. */
    static File appFile(String appPairs) throws IOException {
        String text = new String(Files.readAllBytes(new File("stubs/app.txt").toPath()), StandardCharsets.UTF_8);
        File f = File.createTempFile("app-", ".txt", new File("target"));
        Files.write(f.toPath(), text.replace("client-version=1.0.0", appPairs).getBytes(StandardCharsets.UTF_8));
        return f;
    }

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
     * Optional update declined with No, then not offered again; a missing download URL shows the
     * no-update notice; the stored log is sent.
     */
    public static class DeclinedAndLogSent implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Object pageClient = probe.get(probe.client, "pageClient");
            String update = text(probe, "CLIENT_UPDATE");
            if (!waitForDialog(probe, update, 30000) || rightButton(probe) != 4) {
                System.out.println("no optional update dialog: " + dialogTitle(probe));
                return false;
            }
            probe.key(-7);
            if (!waitForPage(probe, 1001, 1)) {
                System.out.println("no main page after declining");
                return false;
            }
            Object storage = probe.get(pageClient, "storage");
            if (!Boolean.TRUE.equals(probe.call(storage, "containsDataString", "2.0.0"))) {
                System.out.println("declined version not stored");
                return false;
            }
            // Asked again: the stand-in still reports 2.0.0, which is not offered again.
            probe.set(pageClient, "clientUpdateUrl", null);
            probe.call(pageClient, "sendClientUpdates", Boolean.TRUE);
            if (!probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return probe.get(pageClient, "clientUpdateUrl") != null;
                }
            })) {
                System.out.println("second update answer not handled");
                return false;
            }
            Thread.sleep(1000);
            if (dialogTitle(probe) != null) {
                System.out.println("offered again: " + dialogTitle(probe));
                return false;
            }
            // The harmless mistake: no download URL gives the no-update notice, not a platform request.
            probe.set(pageClient, "clientUpdateUrl", "");
            new Thread(new Runnable() {
                public void run() {
                    try {
                        probe.call(pageClient, "runClientUpdate", (Object) null);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            }).start();
            if (!waitForDialog(probe, update, 10000)) {
                System.out.println("no notice for a missing URL");
                return false;
            }
            String message = (String) probe.get(probe.get(probe.topElement(), "valueField"), "text");
            if (!text(probe, "NO_CLIENT_UPADTE_MSG").equals(message)) {
                System.out.println("wrong notice: " + message);
                return false;
            }
            probe.key(-6);
            if (!waitForPage(probe, 1001, 1)) {
                return false;
            }
            // Send Log: the block kept in storage goes to the server, then the store is emptied.
            final Object storageRef = storage;
            probe.call(pageClient, "sendLog");
            return probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return ((byte[]) probe.call(storageRef, "readDataBlock")).length == 0;
                }
            });
        }
    }

    /** A mandatory update: Exit instead of No; Yes opens the download URL through the platform. */
    public static class MandatoryOpensUrl implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, final String[] args) throws Throwable {
            final String[] opened = new String[1];
            Field f = MIDletBridge.class.getDeclaredField("emulator");
            f.setAccessible(true);
            final MicroEmulator emulator = (MicroEmulator) f.get(null);
            f.set(null, Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
                            if (m.getName().equals("platformRequest")) {
                                opened[0] = (String) a[0];
                            }
                            return m.invoke(emulator, a);
                        }
                    }));
            if (!waitForDialog(probe, text(probe, "CLIENT_UPDATE"), 30000) || rightButton(probe) != 6) {
                System.out.println("no mandatory update dialog");
                return false;
            }
            probe.key(-6);
            return probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return args[0].equals(opened[0]);
                }
            });
        }
    }

    @Test
    public void optionalUpdateDeclinedIsNotOfferedAgainAndTheLogIsSent() throws Exception {
        int port = StartTest.freePort();
        PageServer.State state = new PageServer.State(AppData.load(appFile("client-version=2.0.0 client-url=http://127.0.0.1:" + port + "/client.jad")));
        HttpServer server = PageServer.start(state, port);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), DeclinedAndLogSent.class.getName(),
                    StartTest.writeJad(port, "Client-LogMaxSize: 4096").getAbsolutePath()));
            assertEquals(2, state.updateChecks);
            assertEquals(1, state.logs.size());
            // Records: long time, byte level, short message type, str32 info, short error code.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state.logs.get(0)));
            boolean loginLogged = false;
            while (in.available() > 0) {
                in.readLong();
                byte level = in.readByte();
                short type = in.readShort();
                int n = in.readInt();
                if (n > 0) {
                    in.skipBytes(n);
                }
                in.readShort();
                loginLogged |= level == 3 && type == 11;
            }
            assertTrue("the login is in the sent log", loginLogged);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void mandatoryUpdateOpensTheDownloadUrl() throws Exception {
        int port = StartTest.freePort();
        String url = "http://127.0.0.1:" + port + "/client.jad";
        HttpServer server = PageServer.start(new PageServer.State(AppData.load(appFile("client-version=2.0.0 client-mandatory=true client-url=" + url))), port);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), MandatoryOpensUrl.class.getName(), url,
                    StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }
}
