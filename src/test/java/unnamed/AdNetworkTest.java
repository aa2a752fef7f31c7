package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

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
}
