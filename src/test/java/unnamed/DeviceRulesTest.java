/*
 * Tests two MediaPlayerController rules under the headless device: how TrackState.matches compares
 * a type and a url, and that two quick startAsync calls fetch once and end up playing. The second
 * test runs a local HTTP server whose slow answer keeps the first preparation running when the
 * second start comes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The media player's own rules: its track comparison and its preparation.
 */
public class DeviceRulesTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Makes the emulated device and the client's UI singletons current before any test, only
        // once per JVM.
        EmulatorSetup.initUi();
    }

    @Test
    public void aTrackWithoutUrlDiffersFromOneWithUrl() {
        MediaPlayerController.TrackState current = new MediaPlayerController.TrackState();
        current.type = 1;
        current.url = "http://127.0.0.1/a.wav";
        MediaPlayerController.TrackState requested = new MediaPlayerController.TrackState();
        requested.type = 1;
        requested.url = null;
        // With equal types, a set url and a null url differ in both directions; two null urls
        // match.
        assertFalse(current.matches(requested));
        assertFalse(requested.matches(current));
        current.url = null;
        assertTrue(current.matches(requested));
    }

    @Test
    public void twoQuickStartsPrepareOnePlayer() throws Exception {
        final AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system choose a free port, which the url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                fetches.incrementAndGet();
                try {
                    // The 300 ms delay keeps the first fetch open while the second startAsync
                    // runs.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // answer at once
                }
                byte[] body = new byte[16];
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        MediaPlayerController media = new MediaPlayerController();
        try {
            media.requested.type = 1;
            media.requested.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
            // The server answers slowly, so the second start comes while the first still prepares.
            media.startAsync();
            media.startAsync();
            // Polls for at most 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && !media.isPlaying(); i++) {
                Thread.sleep(50);
            }
            // Gives a second preparation time to fetch before the count is checked.
            Thread.sleep(500);
            assertTrue(media.isPlaying());
            assertEquals(1, fetches.get());
        } finally {
            // Runs even on failure, so neither the player nor the server outlives the test.
            media.reset();
            server.stop(0);
        }
    }
}
