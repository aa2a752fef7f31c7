package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Photo, SMS, location and media as the running program does them: the MIDlet runs in
 * MicroEmulator (StartProbe) against the stand-in page server (stubs/app.txt) and the device
 * stand-ins of stubs/ (camera, SMS radio, GPS, media player). Page 3 (link 19 of the main page)
 * holds the capture:7 link (101), the sms: link (102), the field the server writes the location
 * into (103) and the select whose change sends it (104); page 2 the media element (24) with its
 * status text (25).
 */
public class DeviceJobsTest {

    private static final long WAIT = 15000L;

    private static Object element(StartProbe probe, long id) throws Exception {
        return probe.call(probe.ui, "findChildById", Long.valueOf(id));
    }

    /** The selection key on the element, as the page passes it on. */
    private static void select(StartProbe probe, long id) throws Exception {
        probe.call(element(probe, id), "handleNavigation", Byte.valueOf((byte) 0), Byte.valueOf((byte) 5));
    }

    private static boolean fail(String why) {
        System.out.println("DEVICE-JOBS: " + why);
        return false;
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(readAll(new FileInputStream(file)), "UTF-8") : "";
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static boolean awaitMainPage(final StartProbe probe, final long pageId) throws Exception {
        return probe.waitUntil(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object page = probe.currentPage();
                return page != null && ((Long) probe.get(page, "id")).longValue() == pageId;
            }
        });
    }

    /**
     * Page 3: the photo, the SMS and the location. Arguments: the outbox file of the SMS radio,
     * the server's port.
     */
    public static class PhotoSmsLocation implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final File outbox = new File(args[0]);
            final Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) probe.client);
            if (!awaitMainPage(probe, 1)) {
                return fail("the main page never came");
            }
            select(probe, 19);
            if (!awaitMainPage(probe, 3)) {
                return fail("the device page never came");
            }

            // Photo: the capture: link opens the viewfinder; Capture uploads the snapshot as
            // resource 7 and the client keeps the URL the server answers with.
            select(probe, 101);
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() {
                    Displayable shown = display.getCurrent();
                    return shown != null && shown.getClass().getName().equals("unnamed.CaptureCanvas");
                }
            })) {
                return fail("no viewfinder: " + display.getCurrent() + ", " + probe.topElement());
            }
            Displayable canvas = display.getCurrent();
            probe.call(canvas, "commandAction", probe.get(canvas, "captureCommand"), canvas);
            final Object cache = probe.get(probe.get(probe.client, "pageClient"), "pageCache");
            final String url = "http://127.0.0.1:" + args[1] + "/uploads/7";
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return url.equals(probe.call(cache, "getString", Integer.valueOf(7)));
                }
            })) {
                return fail("the upload's URL was not kept");
            }
            byte[] image = readAll(new URL(url).openStream());
            if (image.length < 2 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8) {
                return fail("the server holds no JPEG");
            }
            // A device without snapshots: the camera refuses and the user is told.
            System.clearProperty("video.snapshot.encodings");
            probe.set(probe.ui, "camera", null);
            select(probe, 101);
            final Class dialog = probe.type("unnamed.Dialog");
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return dialog.isInstance(probe.topElement());
                }
            })) {
                return fail("a device without snapshots showed no error");
            }
            probe.key(-6);

            // SMS: a link with number and text sends at once.
            select(probe, 102);
            if (!awaitText(probe, outbox, "\tsms://+15551234\tHello", 1)) {
                return fail("the link's message was not sent");
            }
            // One without a number asks for it; an empty number keeps the number screen.
            probe.call(probe.ui, "openUrl", "sms:?body=Again", null);
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() {
                    return display.getCurrent() instanceof TextBox;
                }
            })) {
                return fail("the number was not asked for");
            }
            TextBox numberBox = (TextBox) display.getCurrent();
            Object composer = probe.get(probe.ui, "smsComposer");
            Command ok = (Command) probe.get(composer, "okCommand");
            numberBox.setString("");
            probe.call(composer, "commandAction", ok, numberBox);
            Thread.sleep(500);
            if (display.getCurrent() != numberBox || read(outbox).split("\n").length != 1) {
                return fail("an empty number was not asked for again");
            }
            numberBox.setString("+15550000");
            probe.call(composer, "commandAction", ok, numberBox);
            if (!awaitText(probe, outbox, "\tsms://+15550000\tAgain", 1)) {
                return fail("the asked number was not used");
            }
            // The kept composer sends a later link at once again.
            select(probe, 102);
            if (!awaitText(probe, outbox, "\tsms://+15551234\tHello", 2)) {
                return fail("a later message was not sent");
            }

            // Location: the select's change action carries deviceLocation; the server writes what
            // it got into field 103. The first use starts the GPS, so its first report may be empty.
            final Object field = element(probe, 103);
            for (int i = 0; i < 5; i++) {
                probe.call(element(probe, 104), "setSelected", i % 2 == 0 ? "on" : "off");
                if (probe.waitUntil(3000, new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        return String.valueOf(probe.get(field, "value")).indexOf("latitude=\"32.08\"") != -1;
                    }
                })) {
                    System.out.println("DEVICE-JOBS: location " + probe.get(field, "value"));
                    return "<Location><Coordinate latitude=\"32.08\" longitude=\"34.78\" provider=\"GPS\"/></Location>"
                            .equals(probe.get(field, "value")) || fail("location " + probe.get(field, "value"));
                }
            }
            return fail("the position did not reach the server: " + probe.get(field, "value"));
        }

        private static boolean awaitText(StartProbe probe, final File file, final String part, final int times) throws Exception {
            boolean found = probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    String text = read(file);
                    int count = 0;
                    for (int at = text.indexOf(part); at != -1; at = text.indexOf(part, at + 1)) {
                        count++;
                    }
                    return count >= times;
                }
            });
            if (!found) {
                System.out.println("DEVICE-JOBS: outbox: " + read(file));
            }
            return found;
        }
    }

    /**
     * Page 2: the media element plays the server's tone with the centre key, its status text
     * showing playing, then finished; a URL the server lacks ends in the error (status cleared,
     * the error tooltip).
     */
    public static class Media implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!awaitMainPage(probe, 1)) {
                return fail("the main page never came");
            }
            select(probe, 16);
            if (!awaitMainPage(probe, 2)) {
                return fail("the gallery never came");
            }
            Object media = element(probe, 24);
            final Object status = element(probe, 25);
            select(probe, 24);
            if (!awaitStatus(probe, status, "MEDIAL_STATUS_PLAYING")) {
                return fail("the media did not play");
            }
            if (!awaitStatus(probe, status, "MEDIAL_STATUS_FINISHED")) {
                return fail("the media did not end");
            }
            Object requested = probe.get(probe.get(media, "player"), "requested");
            probe.set(requested, "url", probe.get(requested, "url") + ".missing");
            select(probe, 24);
            final Class tooltip = probe.type("unnamed.Tooltip");
            return probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return "".equals(probe.get(status, "text")) && tooltip.isInstance(probe.topElement());
                }
            }) || fail("a missing media showed no error; status \"" + probe.get(status, "text") + "\"");
        }

        private static boolean awaitStatus(final StartProbe probe, final Object status, String key) throws Exception {
            final Object text = probe.callStatic("unnamed.Localizer", "getString", key);
            return probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return text.equals(probe.get(status, "text"));
                }
            }) || fail("status \"" + probe.get(status, "text") + "\", awaited \"" + text + "\"");
        }
    }


    @Test
    public void takesAPhotoSendsSmsAndReportsTheLocation() throws Exception {
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port);
        File outbox = File.createTempFile("sms-outbox-", ".txt", StartTest.buildSuite().getParentFile());
        outbox.delete();
        try {
            assertEquals(0, StartTest.runProbe(Arrays.asList("-Dmicroedition.media.version=1.1",
                    "-Dvideo.snapshot.encodings=encoding=jpeg encoding=png", "-Dsms.outbox=" + outbox.getAbsolutePath(),
                    "-Dlocation.latitude=32.08", "-Dlocation.longitude=34.78"),
                    PhotoSmsLocation.class.getName(), outbox.getAbsolutePath(), String.valueOf(port),
                    StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playsTheMediaToItsEndAndReportsAMissingOne() throws Exception {
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), Media.class.getName(),
                    StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }
}
