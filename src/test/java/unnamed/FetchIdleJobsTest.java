package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Images by URL (UiManager.requestImage with HttpFetcher), the connection test (ConnectionTester
 * with its ConnectionTestListener) and idle periods (IdleManager), in this JVM against the stand-in:
 * nothing in the client's start calls the last two, so they are public calls.
 */
public class FetchIdleJobsTest {

    private static int port;
    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        EmulatorSetup.initUi();
        port = StartTest.freePort();
        server = StartTest.startServer(port);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** One image fetched through the UI's requestImage: what the sink gets. */
    private static Object[] requestImage(String url) throws Exception {
        final Object[] got = new Object[4];
        final CountDownLatch done = new CountDownLatch(1);
        UiManager.getInstance().requestImage(url, new LogSink() {
            public void log(String action, byte[] subject, Throwable throwable, Object extra) {
                got[0] = action;
                got[1] = subject;
                got[2] = throwable;
                got[3] = extra;
                done.countDown();
            }
        }, Integer.valueOf(7));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void imageByUrlReachesTheSink() throws Exception {
        String url = "http://127.0.0.1:" + port + "/resources/501.png";
        Object[] got = requestImage(url);
        assertEquals(url, got[0]);
        assertNull(got[2]);
        assertEquals(Integer.valueOf(7), got[3]);
        byte[] png = (byte[]) got[1];
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(48, image.getWidth());
        // The harmless mistake: an image the server does not have (404) comes as an error.
        got = requestImage("http://127.0.0.1:" + port + "/resources/999.png");
        assertNull(got[1]);
        assertEquals(404, ((ErrorCodeException) got[2]).code);
    }

    /** Runs the connection test and returns {successCount, lastError}. */
    private static Object[] connectionTest(String url, int threads) throws Exception {
        final Object[] got = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        ConnectionTester test = new ConnectionTester();
        test.start(url, threads, new ConnectionTestListener() {
            public void onConnectionTestDone(int successCount, Throwable lastError) {
                got[0] = Integer.valueOf(successCount);
                got[1] = lastError;
                done.countDown();
            }
        });
        assertTrue(test.isRunning());
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got;
    }

    @Test
    public void connectionTestCountsTheConnections() throws Exception {
        Object[] got = connectionTest("http://127.0.0.1:" + port + "/gwservlet", 3);
        assertEquals(Integer.valueOf(3), got[0]);
        assertNull(got[1]);
        // The harmless mistake: a scheme with no connection (ConnectionNotFoundException) stops
        // the attempts; only argument and security errors are reported.
        got = connectionTest("foo://127.0.0.1/gwservlet", 3);
        assertEquals(Integer.valueOf(0), got[0]);
        assertNull(got[1]);
    }

    @Test
    public void idlePeriodsReachTheListeners() throws Exception {
        final List<String> calls = new ArrayList<String>();
        IdleManager idle = IdleManager.getInstance();
        // The first start fires at once (its timeout is still 0): let it pass before listening.
        Thread.sleep(1000);
        idle.clearListeners();
        // Stopping tells the listeners with 0 and sets the next idle time to 1500 ms.
        idle.resetTimer(false);
        TooltipPredicate once = new TooltipPredicate() {
            public boolean onClose(int result) {
                calls.add("once " + result);
                return false;
            }
        };
        TooltipPredicate always = new TooltipPredicate() {
            public boolean onClose(int result) {
                calls.add("always " + result);
                return true;
            }
        };
        idle.addListener(once);
        idle.addListener(always);
        // The harmless mistake: the same listener twice is kept once.
        idle.addListener(always);
        long before = System.currentTimeMillis();
        idle.startTimer();
        assertTrue(PageClient.lastInputTime >= before);
        Thread.sleep(500);
        assertTrue(calls.isEmpty());
        Thread.sleep(2000);
        // The one that returned false is dropped; the one after it was told all the same.
        idle.resetTimer(false);
        assertEquals("[once 1500, always 1500, always 0]", calls.toString());
        idle.clearListeners();
    }
}
