package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * Editable server URL, session timeout and language, end to end: the MIDlet started from its JAD
 * against the stand-in.
 */
public class UrlTimeoutLanguageJobsTest {

    static long sessionKey(StartProbe probe) throws Exception {
        return ((Long) probe.get(probe.get(probe.client, "pageClient"), "clientKeyId")).longValue();
    }

    /** The label of the shown dialog's left (first) soft key. */
    static int leftButton(StartProbe probe) throws Exception {
        Object panel = probe.get(probe.topElement(), "panel");
        return ((Number) probe.get(probe.get(panel, "firstForm"), "labelKey")).intValue();
    }

    /**
     * The URL prompt shows the JAD's URL; Edit gives a URL where nothing listens yet: it is stored
     * and used, and the connection error offers Retry; with a stand-in there, Retry logs in.
     */
    public static class UrlEdited implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            Object pageClient = probe.get(probe.client, "pageClient");
            String jadUrl = (String) probe.get(pageClient, "serverUrl");
            if (!UpdateLogJobsTest.waitForDialog(probe, "Server Url", 30000)) {
                System.out.println("no URL prompt");
                return false;
            }
            String prompt = (String) probe.get(probe.get(probe.topElement(), "valueField"), "text");
            if (!prompt.endsWith(jadUrl)) {
                System.out.println("prompt without the URL: " + prompt);
                return false;
            }
            final Display display = Display.getDisplay((MIDlet) probe.client);
            probe.key(-7);
            if (!probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    return display.getCurrent() instanceof TextBox;
                }
            })) {
                System.out.println("no URL editor");
                return false;
            }
            TextBox box = (TextBox) display.getCurrent();
            if (!jadUrl.equals(box.getString())) {
                return false;
            }
            int port = Integer.parseInt(args[0]);
            String given = "http://127.0.0.1:" + port + "/gwservlet";
            box.setString(given);
            probe.command("Update");
            // The storage is rebuilt for the new URL, so the device is probed again (its
            // touch-screen notice answered as a user does); then nothing listens at the given URL
            // yet: the connection error with Retry.
            final String touch = UpdateLogJobsTest.text(probe, "TOUCHSCREEN_DETECTED");
            final String error = UpdateLogJobsTest.text(probe, "CONNECTION_ERROR");
            if (!probe.waitUntil(20000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    String title = UpdateLogJobsTest.dialogTitle(probe);
                    if (touch.equals(title)) {
                        probe.key(-6);
                        Thread.sleep(400);
                    }
                    return error.equals(title);
                }
            }) || leftButton(probe) != 15) {
                System.out.println("no connection error with retry: " + UpdateLogJobsTest.dialogTitle(probe));
                return false;
            }
            Object storage = probe.get(pageClient, "storage");
            if (!given.equals(probe.call(storage, "getClientToken"))
                    || !given.equals(probe.get(probe.get(pageClient, "sessionManager"), "url"))) {
                System.out.println("the given URL is not stored and used");
                return false;
            }
            HttpServer server = PageServer.start(new PageServer.State(AppData.load(new File("stubs/app.txt"))), port);
            try {
                probe.key(-6);
                return UpdateLogJobsTest.waitForPage(probe, 1001, 1) && sessionKey(probe) != 0;
            } finally {
                server.stop(0);
            }
        }
    }

    /**
     * After the idle time the session-expired dialog shows; after its button the client logs in
     * again.
     */
    public static class SessionExpires implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!UpdateLogJobsTest.waitForPage(probe, 1001, 1)) {
                return false;
            }
            long first = sessionKey(probe);
            if (!UpdateLogJobsTest.waitForDialog(probe, UpdateLogJobsTest.text(probe, "INVALID_SESSION"), 30000)) {
                System.out.println("no session-expired dialog");
                return false;
            }
            String message = (String) probe.get(probe.get(probe.topElement(), "valueField"), "text");
            if (!UpdateLogJobsTest.text(probe, "SESSION_EXPIRED_MSG").equals(message)) {
                return false;
            }
            probe.key(-6);
            if (!UpdateLogJobsTest.waitForPage(probe, 1001, 1)) {
                System.out.println("no main page after the expiry");
                return false;
            }
            // The main page is not saved (static-pages=false): the client logs in straight away.
            final long old = first;
            return probe.waitUntil(15000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    long now = sessionKey(probe);
                    return now != 0 && now != old;
                }
            }) && UpdateLogJobsTest.waitForPage(probe, 1001, 1);
        }
    }

    /**
     * App properties with locale "id" load messages_id.properties; a later change of the app's
     * locale shows the change-language notice at the next login (the stand-in restarted while
     * the user is on page 3, whose menu action then logs in again); a locale without messages
     * falls back to English. (Its JAD also carries an unparsable Client-SessionTimeout.)
     */
    public static class LanguageChanges extends UpdateLogJobsTest.WithStandIn {
        public LanguageChanges() throws Exception {
        }

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!UpdateLogJobsTest.waitForPage(probe, 1001, 1)
                    || !probe.waitUntil(10000, new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            return "id".equals(probe.callStatic("unnamed.Localizer", "getLocale"));
                        }
                    })) {
                System.out.println("locale " + probe.callStatic("unnamed.Localizer", "getLocale"));
                return false;
            }
            if (!"Ya".equals(UpdateLogJobsTest.text(probe, "YES"))) {
                return false;
            }
            Object client = probe.get(probe.client, "pageClient");
            // The session timeout's harmless mistake (in this start's JAD): a value that is no
            // number leaves the timeout off, so no session timer runs.
            if (((Integer) probe.get(client, "sessionTimeout")).intValue() != 0 || probe.get(client, "sessionTimer") != null) {
                System.out.println("a session timer from an unparsable timeout");
                return false;
            }
            if (!toThirdPage(probe)) {
                return false;
            }
            // The harmless mistake: a locale the client has no messages for, in the restarted
            // stand-in; the menu's action gets Invalid session, and OK logs in again.
            http.stop(0);
            start();
            state.app.app.attrs.put("locale", "xx");
            probe.key(-6);
            probe.key(-6);
            if (!UpdateLogJobsTest.waitForDialog(probe, UpdateLogJobsTest.text(probe, "INVALID_SESSION"), 15000)) {
                return false;
            }
            probe.key(-6);
            if (!UpdateLogJobsTest.waitForDialog(probe, "Bahasa", 15000)) {
                System.out.println("no change-language notice: " + UpdateLogJobsTest.dialogTitle(probe));
                return false;
            }
            probe.key(-6);
            return probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "en".equals(probe.callStatic("unnamed.Localizer", "getLocale"))
                            && "Language".equals(UpdateLogJobsTest.text(probe, "CHANGE_LANGUAGE"));
                }
            });
        }
    }

    @Test
    public void editableUrlIsStoredAndUsedAndAnUnreachableOneOffersRetry() throws Exception {
        int port = StartTest.freePort();
        PageServer.State state = new PageServer.State(AppData.load(new File("stubs/app.txt")));
        HttpServer server = PageServer.start(state, port);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), UrlEdited.class.getName(),
                    String.valueOf(StartTest.freePort()), StartTest.writeJad(port, "Client-EditableUrl: true").getAbsolutePath()));
            assertEquals("the JAD's URL is not used", 0, state.updateChecks);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void idleSessionExpiresAndLogsInAgain() throws Exception {
        int port = StartTest.freePort();
        PageServer.State state = new PageServer.State(AppData.load(new File("stubs/app.txt")));
        HttpServer server = PageServer.start(state, port);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), SessionExpires.class.getName(),
                    StartTest.writeJad(port, "Client-SessionTimeout: 1").getAbsolutePath()));
            // Each login begins with a client update check.
            assertEquals(2, state.updateChecks);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anotherLocaleLoadsItsMessagesAndAChangeShowsTheNotice() throws Exception {
        int port = StartTest.freePort();
        assertEquals(0, UpdateLogJobsTest.runWithStandIn(LanguageChanges.class, port,
                UpdateLogJobsTest.writeApp("language-jobs", "client-version=1.0.0 locale=id"), "Client-SessionTimeout: soon"));
    }
}
