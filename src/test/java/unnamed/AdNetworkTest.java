package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.ads.AdServer;

/**
 * An ad link's ad, asked by InneractiveAdLoader from the stand-in ad network (stubs.ads.AdServer)
 * started here on a free port. The loader's ad host name stays as it is: this JVM's
 * http.proxyHost/http.proxyPort send it to the stand-in, as the setting on the emulator's JVM does.
 */
public class AdNetworkTest {

    private static final String ORIGINAL = "http://127.0.0.1/original";
    private static AdServer server;
    private static String proxyHost;
    private static String proxyPort;

    @BeforeClass
    public static void setUp() throws Exception {
        EmulatorSetup.initUi();
        // The loader keeps the client id in RMS; memory RMS as the emulator's --rms memory gives.
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (emulator.getRecordStoreManager() == null) {
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        }
        server = new AdServer(Arrays.asList("velteto-test"));
        server.start(0);
        proxyHost = System.setProperty("http.proxyHost", "127.0.0.1");
        proxyPort = System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @AfterClass
    public static void tearDown() {
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
        server.stop();
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** A link to a URL, laid out and so waiting for its ad. */
    private static AdLink link() {
        AdLink link = new AdLink(null);
        link.actionType = 2;
        link.url = ORIGINAL;
        link.disposeAll();
        return link;
    }

    @Test
    public void theAdIsShownInPlaceOfTheLink() throws Exception {
        InneractiveAdLoader ad = new InneractiveAdLoader("velteto-test", 1, 240, 320, 60);
        InneractiveAdLoader.runLoad(ad);
        assertTrue(ad.isLoaded());
        // the click URL without its "amp;"s, the banner as wide as the screen
        String click = "http://127.0.0.1:" + server.getPort() + "/simpleM2M/click?aid=velteto-test&cid=";
        assertTrue(ad.getClickUrl(), ad.getClickUrl().startsWith(click));
        assertEquals(240, ad.getImage().getWidth());

        AdLink link = link();
        link.onAdReady(ad);
        assertSame(ad.getImage(), link.adState.image);
        assertEquals(ad.getClickUrl(), link.url);
        assertEquals(2, link.actionType);

        // the client id the network gave is kept and sent with the next request
        String first = ad.getClickUrl();
        InneractiveAdLoader.runLoad(ad);
        assertEquals(first, ad.getClickUrl());
    }

    @Test
    public void aRefusedAdLeavesTheLink() throws Exception {
        InneractiveAdLoader ad = new InneractiveAdLoader("unknown-app", 1, 240, 320, 60);
        InneractiveAdLoader.runLoad(ad);
        assertFalse(ad.isLoaded());
        assertNull(ad.getClickUrl());

        AdLink link = link();
        link.onAdReady(ad);
        assertNull(link.adState.image);
        assertEquals(ORIGINAL, link.url);
        assertEquals(2, link.actionType);
    }

    /**
     * Made the loader's proxy until stopped: passes the ad requests on to the stand-in and counts
     * them; chunked, its answers carry no Content-Length.
     */
    private static HttpServer relay(final boolean chunked, final AtomicInteger requests) throws IOException {
        HttpServer relay = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        relay.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.incrementAndGet();
                URI uri = ex.getRequestURI();
                byte[] body = DeviceJobsTest.readAll(new URL("http://127.0.0.1:" + server.getPort() + uri.getRawPath() + "?" + uri.getRawQuery()).openStream());
                ex.sendResponseHeaders(200, chunked ? 0 : body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        relay.start();
        System.setProperty("http.proxyPort", String.valueOf(relay.getAddress().getPort()));
        return relay;
    }

    private static void stop(HttpServer relay) {
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        relay.stop(0);
    }

    @Test
    public void anAnswerWithoutLengthIsReadToItsEnd() throws Exception {
        HttpServer relay = relay(true, new AtomicInteger());
        try {
            InneractiveAdLoader ad = new InneractiveAdLoader("velteto-test", 1, 240, 320, 60);
            InneractiveAdLoader.runLoad(ad);
            assertTrue(ad.isLoaded());
            assertEquals(240, ad.getImage().getWidth());
        } finally {
            stop(relay);
        }
    }

    @Test
    public void twoLinksAskingAtOnceShareOneLoad() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer relay = relay(false, requests);
        try {
            InneractiveAdLoader ad = new InneractiveAdLoader("velteto-test", 1, 240, 320, 60);
            AdLink first = link();
            AdLink second = link();
            assertTrue(ad.requestAd(first));
            assertTrue(ad.requestAd(second));
            long end = System.currentTimeMillis() + 10000;
            while ((first.adState.image == null || second.adState.image == null) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertSame(ad.getImage(), first.adState.image);
            assertSame(ad.getImage(), second.adState.image);
            Thread.sleep(500);
            assertEquals(1, requests.get());
        } finally {
            stop(relay);
        }
    }
}
