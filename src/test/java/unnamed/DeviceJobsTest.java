package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Photo, SMS, location and media as the running program does them: the MIDlet runs in
 * MicroEmulator (StartProbe) against the stand-in page server and the device stand-ins of stubs/
 * (camera, SMS radio, GPS, media player); the user's keys go to the GameScreen, and the LCDUI
 * screens' commands (viewfinder, SMS text boxes) are given as the platform gives them.
 */
public class DeviceJobsTest {

    private static final long WAIT = 15000L;

    private static Object element(StartProbe probe, long id) throws Exception {
        return probe.call(probe.ui, "findChildById", Long.valueOf(id));
    }

    private static boolean fail(String why) {
        System.out.println("DEVICE-JOBS: " + why);
        return false;
    }

    private static String read(File file) throws Exception {
        return file.exists() ? new String(readAll(new FileInputStream(file)), "UTF-8") : "";
    }

    static byte[] readAll(InputStream in) throws IOException {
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
     * The device page, laid out for the phone; its rows in focus order: the select whose change
     * sends the location (104) into field 103, the photo link (101) and the SMS links.
     */
    static File writeApp() throws IOException {
        return StartTest.writeApp("device-jobs", "app id=1001 name=\"Device\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Device transition=0\n"
                + "  select id=104 x=4 y=4 w=168 h=22 row=1 default=off options=\"Keep=off|Share=on\" onchange=\"param 103 deviceLocation\"\n"
                + "  input id=103 x=4 y=28 w=168 h=22 row=2 text=\"\"\n"
                + "  link id=101 x=4 y=52 w=168 h=20 row=3 text=\"Photo\" url=capture:7\n"
                + "  link id=102 x=4 y=74 w=168 h=20 row=4 text=\"Friend\" url=\"sms:+15551234?body=Hello%20there%21\"\n"
                + "  link id=105 x=4 y=96 w=168 h=20 row=5 text=\"Anyone\" url=\"sms:?body=Again\"\n"
                + "  link id=106 x=4 y=118 w=168 h=20 row=6 text=\"Bad number\" url=\"sms:12-34?body=Hi\"\n"
                + "  link id=107 x=4 y=140 w=168 h=20 row=7 text=\"No text\" url=\"sms:+15551234?body=\"\n");
    }

    /** Presses the key (none for 0), then waits until the focus is on the element of that id. */
    private static boolean focusTo(final StartProbe probe, int key, final long id) throws Exception {
        if (key != 0) {
            probe.key(key);
        }
        return probe.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object focused = probe.call(probe.currentPage(), "getFocusedChild");
                return focused != null && ((Long) probe.get(focused, "id")).longValue() == id;
            }
        }) || fail("the focus did not reach " + id);
    }

    /** Waits until the display shows a TextBox with that title. */
    private static TextBox awaitBox(StartProbe probe, final Display display, final String title) throws Exception {
        probe.waitUntil(WAIT, new Callable<Boolean>() {
            public Boolean call() {
                return display.getCurrent() instanceof TextBox && title.equals(display.getCurrent().getTitle());
            }
        });
        return display.getCurrent() instanceof TextBox ? (TextBox) display.getCurrent() : null;
    }

    /**
     * The location, the photo and the SMS, by keys from the page's first focus. Arguments: the
     * outbox file of the SMS radio, the server's port.
     */
    public static class PhotoSmsLocation implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final File outbox = new File(args[0]);
            final Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) probe.client);
            if (!awaitMainPage(probe, 1) || !focusTo(probe, 0, 104)) {
                return fail("the main page never came with its focus");
            }

            // Location: the select's first change sends deviceLocation, which already holds the
            // GPS's fix; the server writes what it got into field 103.
            probe.key(-5);
            Thread.sleep(500);
            probe.key(-2);
            probe.key(-5);
            final Object field = element(probe, 103);
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object value = probe.get(field, "value");
                    return value != null && !"".equals(value);
                }
            }) || !"<Location><Coordinate latitude=\"32.08\" longitude=\"34.78\" provider=\"GPS\"/></Location>"
                    .equals(probe.get(field, "value"))) {
                return fail("the first location sent was " + probe.get(field, "value"));
            }

            // Photo: the capture: link opens the viewfinder; Capture uploads the snapshot as
            // resource 7 and the client keeps the URL the server answers with.
            if (!focusTo(probe, -2, 103) || !focusTo(probe, -2, 101)) {
                return false;
            }
            probe.key(-5);
            if (!probe.waitUntil(WAIT, new Callable<Boolean>() {
                public Boolean call() {
                    Displayable shown = display.getCurrent();
                    return shown != null && shown.getClass().getName().equals("unnamed.CaptureCanvas");
                }
            })) {
                return fail("no viewfinder: " + display.getCurrent() + ", " + probe.topElement());
            }
            Displayable canvas = display.getCurrent();
            probe.command("Capture");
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
            probe.key(-5);
            if (!"URL Error: Capturing is not supported.".equals(ErrorAnswerJobsTest.dialog(probe))) {
                return fail("a device without snapshots did not tell why");
            }
            probe.key(-6);

            // SMS: a link with number and text sends at once, its escapes decoded.
            if (!focusTo(probe, -2, 102)) {
                return false;
            }
            probe.key(-5);
            if (!awaitText(probe, outbox, "\tsms://+15551234\tHello there!", 1)) {
                return fail("the link's message was not sent");
            }
            // One without a number asks for it; an empty number keeps the number screen.
            if (!focusTo(probe, -2, 105)) {
                return false;
            }
            probe.key(-5);
            TextBox numberBox = awaitBox(probe, display, "Enter number:");
            if (numberBox == null) {
                return fail("the number was not asked for");
            }
            numberBox.setString("");
            probe.command("OK");
            Thread.sleep(500);
            if (display.getCurrent() != numberBox || read(outbox).split("\n").length != 1) {
                return fail("an empty number was not asked for again");
            }
            numberBox.setString("+15550000");
            probe.command("OK");
            if (!awaitText(probe, outbox, "\tsms://+15550000\tAgain", 1)) {
                return fail("the asked number was not used");
            }
            // A number the radio refuses tells the user its message alone.
            probe.key(-5);
            awaitBox(probe, display, "Enter number:").setString("555*1");
            probe.command("OK");
            if (!"URL Error: address sms://555*1".equals(ErrorAnswerJobsTest.dialog(probe))) {
                return fail("a refused number did not tell its message alone");
            }
            probe.key(-6);
            // A bad number tells the user.
            if (!focusTo(probe, -2, 106)) {
                return false;
            }
            probe.key(-5);
            if (ErrorAnswerJobsTest.dialog(probe) == null) {
                return fail("a bad number showed no error");
            }
            probe.key(-6);
            // An empty text is asked for, and asked for again while it stays empty.
            if (!focusTo(probe, -2, 107)) {
                return false;
            }
            probe.key(-5);
            TextBox messageBox = awaitBox(probe, display, "Enter message:");
            if (messageBox == null) {
                return fail("an empty text was not asked for");
            }
            probe.command("OK");
            Thread.sleep(500);
            if (display.getCurrent() != messageBox) {
                return fail("an empty text was taken");
            }
            messageBox.setString("Hi");
            probe.command("OK");
            return awaitText(probe, outbox, "\tsms://+15551234\tHi", 1) || fail("the asked text was not sent");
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
     * The media element (24), which has the first focus, plays the server's tone with the centre
     * key, its status text (25) showing playing, then finished; a URL the server lacks ends in the
     * error (status cleared, the error tooltip).
     */
    public static class Media implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            if (!awaitMainPage(probe, 2) || !focusTo(probe, 0, 24)) {
                return fail("the media page never came with its focus");
            }
            Object media = element(probe, 24);
            final Object status = element(probe, 25);
            probe.key(-5);
            if (!awaitStatus(probe, status, "MEDIAL_STATUS_PLAYING")) {
                return fail("the media did not play");
            }
            if (!awaitStatus(probe, status, "MEDIAL_STATUS_FINISHED")) {
                return fail("the media did not end");
            }
            Object requested = probe.get(probe.get(media, "player"), "requested");
            probe.set(requested, "url", probe.get(requested, "url") + ".missing");
            probe.key(-5);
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
        HttpServer server = StartTest.startServer(port, writeApp());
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
        assertEquals(0, StartTest.runOn(StartTest.writeApp("device-media", "app id=1001 name=\"Media\" locale=en main=2 static-pages=false client-version=1.0.0\n"
                + "page id=2 name=Media transition=0\n"
                + "  media id=24 x=4 y=4 w=168 h=24 row=1 url=/media/tone.wav status=25\n"
                + "  text id=25 x=4 y=30 w=168 h=20 text=\"Media stopped\"\n"), Media.class));
    }
}
