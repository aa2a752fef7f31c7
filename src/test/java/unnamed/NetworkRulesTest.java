package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.io.Connection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * Network answers the client must get through: a connection test whose connection times out
 * while opening, and a page the server has no memory for (end to end, StartProbe).
 */
public class NetworkRulesTest {

    @Test
    public void aConnectionTestWhoseOpenTimesOutStillReports() throws Exception {
        EmulatorSetup.initDevice();
        // A network on which every open of a "timeout:" URL times out.
        ConnectorAdapter timesOut = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                throw new InterruptedIOException("connect timed out");
            }
        };
        ImplFactory.registerGCF("timeout", timesOut);
        try {
            final Object[] got = new Object[2];
            final CountDownLatch done = new CountDownLatch(1);
            new ConnectionTester().start("timeout://127.0.0.1/gwservlet", 2, new ConnectionTestListener() {
                public void onConnectionTestDone(int successCount, Throwable lastError) {
                    got[0] = Integer.valueOf(successCount);
                    got[1] = lastError;
                    done.countDown();
                }
            });
            // It waits 10 s for a first success.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(Integer.valueOf(0), got[0]);
            assertNull(got[1]);
        } finally {
            ImplFactory.unregistedGCF("timeout", timesOut);
        }
    }

    /** The main page, with an image kept in storage (static pages), links to page 2. */
    static File writeApp() throws IOException {
        return StartTest.writeApp("network-rules", "app id=1001 name=\"Rules\" locale=en main=1 static-pages=true client-version=1.0.0\n"
                + "resource id=501 w=48 h=48 color=3366cc shape=oval label=A\n"
                + "page id=1 name=Home transition=0\n"
                + "  link id=12 x=4 y=28 w=160 h=20 row=1 text=\"Second\" target=2\n"
                + "  image id=13 x=4 y=52 w=48 h=48 src=501\n"
                + "page id=2 name=Second transition=0\n"
                + "  text id=21 x=4 y=4 w=160 h=20 text=\"Second page\"\n");
    }

    /**
     * The stand-in, answering a POST that holds only a Get Pages for page 2 with the server's
     * out-of-memory status, 1004 (its body as for a page sent); counts those answers.
     */
    static HttpServer noMemoryForPage2(int port, File app, final AtomicInteger refused) throws IOException {
        final PageServer pages = new PageServer(new PageServer.State(AppData.load(app)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] request = DeviceJobsTest.readAll(ex.getRequestBody());
                byte[] answer = pages.answer(request);
                // A frame's head is 24 bytes (type at 10), then appId and pageId; the answer's
                // status follows its 40-byte head.
                ByteBuffer q = ByteBuffer.wrap(request);
                if (request.length >= 40 && q.getShort(10) == 1 && q.getLong(32) == 2 && answer.length > 42) {
                    ByteBuffer.wrap(answer).putShort(40, (short) 1004);
                    refused.incrementAndGet();
                }
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, answer.length);
                OutputStream out = ex.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        http.start();
        return http;
    }

    /** Taps the main page's link to page 2: the memory dialog shows. */
    public static class NoMemoryForPage implements StartProbe.Scenario {
        public boolean run(StartProbe probe, String[] args) throws Throwable {
            if (!NavigationJobsTest.shown(probe, 1, 30000)) {
                return NavigationJobsTest.fail("the main page was not shown");
            }
            Thread.sleep(500);
            probe.tap(20, 38);
            String shown = ErrorAnswerJobsTest.dialog(probe);
            System.out.println("dialog: " + shown);
            return shown != null && shown.startsWith(UpdateLogJobsTest.text(probe, "OUT_OF_MEMORY"))
                    || NavigationJobsTest.fail("no out-of-memory dialog");
        }
    }

    @Test
    public void aPageWithoutMemoryIsAskedAgainOnceThenTheMemoryDialogShows() throws Exception {
        int port = StartTest.freePort();
        AtomicInteger refused = new AtomicInteger();
        HttpServer server = noMemoryForPage2(port, writeApp(), refused);
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), NoMemoryForPage.class.getName(),
                    StartTest.writeJad(port, "Client-GetPagesAmount: 1").getAbsolutePath()));
            // The cache is cleared and the page asked for once more.
            assertEquals(2, refused.get());
        } finally {
            server.stop(0);
        }
    }
}
