package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

import stubs.ads.AdServer;

/**
 * The ad job from the running MIDlet: the stand-in page server's application holds an ad link on
 * its main page, and the emulator's JVM gets the README's setting that sends the ad host to the
 * stand-in ad network.
 */
public class AdRunTest {

    /**
     * Waits until the page's ad link, which has the first focus, shows the ad's banner on the
     * screen, presses fire and waits for the platform request of the click URL. Args: the ad
     * network's port.
     */
    public static class AdShownAndClicked implements StartProbe.Scenario {

        private volatile boolean requested;

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            String click = "http://127.0.0.1:" + args[0] + "/simpleM2M/click?";
            final Object[] link = new Object[1];
            final Image screen = (Image) probe.get(probe.get(probe.ui, "gameScreen"), "offscreenBuffer");
            boolean shown = probe.waitUntil(40000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object page = probe.currentPage();
                    link[0] = page != null && ((Long) probe.get(page, "id")).longValue() == 1L ? findAd(probe, page) : null;
                    int[] pixel = new int[1];
                    screen.getRGB(pixel, 0, 1, 20, 12, 1, 1);
                    return link[0] != null && (pixel[0] & 0xFFFFFF) == 0xF0A020;
                }
            });
            final String url = shown ? (String) probe.get(link[0], "url") : null;
            if (url == null || !url.startsWith(click)) {
                System.out.println("AD-RUN: no banner was shown");
                return false;
            }
            System.out.println("AD-RUN: the ad link shows the banner, click URL " + url);
            // MicroEmulator's headless platformRequest only reports the URL as a message.
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    if (text != null && text.endsWith(url)) {
                        requested = true;
                    }
                }
            });
            probe.key(-5);
            return probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() {
                    return requested;
                }
            });
        }

        /** An ad link of the tree that shows an ad's image. */
        private static Object findAd(StartProbe probe, Object element) throws Exception {
            if (probe.type("unnamed.AdLink").isInstance(element) && probe.get(probe.get(element, "adState"), "image") != null) {
                return element;
            }
            if (probe.type("unnamed.ComponentContainer").isInstance(element)) {
                Object[] children = (Object[]) probe.call(element, "getChildren");
                for (int i = 0; i < children.length; i++) {
                    Object found = findAd(probe, children[i]);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }

    @Test
    public void theMainPageShowsTheAdAndItsClickOpensThroughThePlatform() throws Exception {
        AdServer ads = new AdServer(Collections.singletonList(AdServer.DEFAULT_APP_ID));
        ads.start(0);
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port, StartTest.writeApp("ad-run", "app id=1001 name=\"Ads\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Ads transition=0\n"
                + "  link id=18 x=4 y=4 w=168 h=40 row=1 text=\"Our sponsor\" url=http://127.0.0.1:8080/ ad=velteto-demo\n"));
        try {
            assertEquals(0, StartTest.runProbe(
                    Arrays.asList("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + ads.getPort()),
                    AdShownAndClicked.class.getName(), String.valueOf(ads.getPort()), StartTest.writeJad(port).getAbsolutePath()));
        } finally {
            server.stop(0);
            ads.stop();
        }
    }
}
