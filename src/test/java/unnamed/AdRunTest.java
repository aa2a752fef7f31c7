package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

import stubs.ads.AdServer;

/**
 * The ad job from the running MIDlet: the stand-in page server's application (stubs/app.txt)
 * holds an ad link on its main page, and the emulator's JVM gets the README's setting that sends
 * the ad host to the stand-in ad network.
 */
public class AdRunTest {

    /**
     * Waits until the main page's ad link shows the ad's image, selects it and waits for the
     * platform request of the click URL. Args: the ad network's port.
     */
    public static class AdShownAndClicked implements StartProbe.Scenario {

        private volatile boolean requested;

        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            String click = "http://127.0.0.1:" + args[0] + "/simpleM2M/click?";
            final Object[] link = new Object[1];
            boolean shown = probe.waitUntil(40000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Object page = probe.currentPage();
                    link[0] = page != null && ((Long) probe.get(page, "mapX")).longValue() == 1001L
                            && ((Long) probe.get(page, "id")).longValue() == 1L ? findAd(probe, page) : null;
                    return link[0] != null;
                }
            });
            final String url = shown ? (String) probe.get(link[0], "url") : null;
            if (url == null || !url.startsWith(click)) {
                System.out.println("AD-RUN: no ad was shown");
                return false;
            }
            System.out.println("AD-RUN: the ad link shows the ad, click URL " + url);
            // MicroEmulator's headless platformRequest only reports the URL as a message.
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    if (text != null && text.endsWith(url)) {
                        requested = true;
                    }
                }
            });
            // The select waits on the dialog it shows, as the key handling thread would.
            Thread select = new Thread(new Runnable() {
                public void run() {
                    try {
                        probe.call(link[0], "handleNavigation", Byte.valueOf((byte) 0), Byte.valueOf((byte) 5));
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }
            });
            select.setDaemon(true);
            select.start();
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
        HttpServer server = StartTest.startServer(port);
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
