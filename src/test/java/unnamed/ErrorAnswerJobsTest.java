package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Error answers end to end (StartProbe), through taps and keys: a server error status on a page
 * request shows the error dialog with the server's message and the page stays; an invalid session
 * asks to reconnect and the client logs in again with its key; an invalid login key stops the
 * app; a restarted server gets the client logging in again.
 */
public class ErrorAnswerJobsTest {

    /** Page 1 links to page 99, which the server does not have, and to 2, which links to 3. */
    static File writeApp() throws IOException {
        return StartTest.writeApp("error-answer-jobs", "app id=1001 name=\"Errors\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Home transition=0\n"
                + "  link id=11 x=4 y=4 w=200 h=20 row=1 text=\"Missing\" target=99\n"
                + "  link id=12 x=4 y=28 w=200 h=20 row=2 text=\"Second\" target=2\n"
                + "page id=2 name=Second transition=0\n"
                + "  link id=21 x=4 y=4 w=200 h=20 row=1 text=\"Third\" target=3\n"
                + "page id=3 name=Third transition=0\n"
                + "  text id=31 x=4 y=4 w=200 h=20 text=\"The third page\"\n");
    }

    /** Asks the stand-in, on the scenario's port, to end its sessions or forget its login keys. */
    static void control(String port, String what) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/control/" + what).openConnection();
        c.getResponseCode();
        c.disconnect();
    }

    /** Waits for a dialog on top; returns its title and message, or null. */
    static String dialog(final StartProbe probe) throws Exception {
        final Class type = probe.type("unnamed.Dialog");
        if (!probe.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return type.isInstance(probe.topElement());
            }
        })) {
            return null;
        }
        Object d = probe.topElement();
        return probe.get(probe.get(d, "labelField"), "text") + ": " + probe.get(probe.get(d, "valueField"), "text");
    }

    public static class ErrorAnswers implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            String port = args[0];
            final Object pageClient = probe.get(probe.client, "pageClient");
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the main page was not shown");
            }
            Thread.sleep(500);
            final Object home = probe.currentPage();

            // A server error status: the dialog shows the server's message; OK keeps the page.
            probe.tap(20, 14);
            String shown = dialog(probe);
            System.out.println("error dialog: " + shown);
            if (shown == null || shown.indexOf("Request failed") < 0) {
                return NavigationJobsTest.fail("no error dialog with the server's message");
            }
            final Class dialogType = probe.type("unnamed.Dialog");
            probe.key(-6);
            if (!probe.waitUntil(5000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return !dialogType.isInstance(probe.topElement());
                }
            }) || probe.currentPage() != home) {
                return NavigationJobsTest.fail("the page did not stay after the error");
            }

            // Invalid session: OK reconnects; the client logs in again and goes on.
            Object keyBefore = probe.call(pageClient, "getClientKey");
            control(port, "end-sessions");
            probe.tap(20, 38);
            shown = dialog(probe);
            System.out.println("session dialog: " + shown);
            if (shown == null || shown.indexOf("Invalid session") < 0) {
                return NavigationJobsTest.fail("no invalid-session dialog");
            }
            probe.key(-6);
            // The client logs in again and shows the main page afresh.
            if (!probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object page = probe.currentPage();
                    return page != null && page != home && ((Long) probe.get(page, "id")).longValue() == 1
                            && !dialogType.isInstance(probe.topElement());
                }
            })) {
                return NavigationJobsTest.fail("OK did not reconnect");
            }
            probe.tap(20, 38);
            if (!NavigationJobsTest.shown(probe, 2, 15000)) {
                return NavigationJobsTest.fail("after reconnecting, page 2 did not come");
            }
            if (!keyBefore.equals(probe.call(pageClient, "getClientKey"))) {
                return NavigationJobsTest.fail("the login key changed: " + keyBefore + " -> " + probe.call(pageClient, "getClientKey"));
            }

            // Invalid login key: after the session is gone too, the login fails and OK stops the app.
            control(port, "forget-logins");
            probe.tap(20, 14);
            shown = dialog(probe);
            System.out.println("dialog: " + shown);
            if (shown != null && shown.indexOf("Invalid session") >= 0) {
                probe.key(-6);
                Thread.sleep(300);
                shown = dialog(probe);
                System.out.println("dialog: " + shown);
            }
            if (shown == null || shown.indexOf("Invalid login key") < 0) {
                return NavigationJobsTest.fail("no invalid-login-key dialog");
            }
            probe.key(-6);
            if (!probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return MIDletBridge.getCurrentMIDlet() != probe.client;
                }
            })) {
                return NavigationJobsTest.fail("the app did not stop");
            }
            System.out.println("ERROR-ANSWERS: all checks passed");
            return true;
        }
    }

    /**
     * The stand-in restarts while the client shows page 3 (reached by taps from the main page,
     * the optional update declined): the menu's action gets Invalid session, OK logs in again
     * (the declined version is not offered again), and the new session's main page offers no Back
     * to the old session's pages.
     */
    public static class RestartedServer extends UpdateLogJobsTest.WithStandIn {
        public RestartedServer() throws Exception {
        }

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!UpdateLogJobsTest.waitForDialog(probe, UpdateLogJobsTest.text(probe, "CLIENT_UPDATE"), 30000)) {
                return NavigationJobsTest.fail("no update dialog");
            }
            probe.key(-7);
            if (!UpdateLogJobsTest.waitForPage(probe, 1001, 1) || !toThirdPage(probe)) {
                return NavigationJobsTest.fail("page 3 was not reached");
            }
            final long oldSession = UrlTimeoutLanguageJobsTest.sessionKey(probe);
            http.stop(0);
            start();
            probe.key(-6);
            probe.key(-6);
            String shown = dialog(probe);
            System.out.println("dialog: " + shown);
            if (shown == null || shown.indexOf("Invalid session") < 0) {
                return NavigationJobsTest.fail("no invalid-session dialog");
            }
            probe.key(-6);
            if (!probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    long now = UrlTimeoutLanguageJobsTest.sessionKey(probe);
                    return now != 0 && now != oldSession;
                }
            }) || !UpdateLogJobsTest.waitForPage(probe, 1001, 1)) {
                return NavigationJobsTest.fail("no new login");
            }
            Thread.sleep(1000);
            if (state.updateChecks != 1 || UpdateLogJobsTest.dialogTitle(probe) != null) {
                return NavigationJobsTest.fail("update checks " + state.updateChecks + ", dialog " + UpdateLogJobsTest.dialogTitle(probe));
            }
            // Back (label 12) would lead to the old session's pages.
            Object left = probe.get(probe.get(probe.ui, "softKeyBar"), "firstForm");
            return ((Number) probe.get(left, "labelKey")).intValue() != 12
                    || NavigationJobsTest.fail("Back is offered on the new session's main page");
        }
    }

    @Test
    public void aRestartedServerGetsTheClientLoggingInAgainAndBackStaysInTheNewSession() throws Exception {
        int port = StartTest.freePort();
        assertEquals(0, UpdateLogJobsTest.runWithStandIn(RestartedServer.class, port,
                UpdateLogJobsTest.writeApp("error-answer-restart", "client-version=2.0.0")));
    }

    @Test
    public void errorStatusInvalidSessionAndLoginKey() throws Exception {
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port, writeApp());
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), ErrorAnswers.class.getName(),
                    String.valueOf(port), StartTest.writeJad(port, "Client-GetPagesAmount: 1").getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }
}
