package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Page navigation end to end (StartProbe): a link opens its page through the transition its
 * style names, a cached page shows without a request, one that is not is fetched, Back returns
 * through the reversed transition, and a link to page 0 is not followed.
 */
public class NavigationJobsTest {

    /**
     * Page 1 links to 2 and to page 0; page 2 links to 3. With two pages a request, page 2 comes
     * with the main page and page 3 does not.
     */
    static File writeApp() throws IOException {
        return StartTest.writeApp("navigation-jobs", "app id=1001 name=\"Navigation\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Home transition=0\n"
                + "  link id=11 x=4 y=4 w=200 h=20 row=1 text=\"Second\" target=2\n"
                + "  link id=12 x=4 y=28 w=200 h=20 row=2 text=\"Nowhere\" target=0\n"
                + "page id=2 name=Second transition=0\n"
                + "  link id=21 x=4 y=4 w=200 h=20 row=1 text=\"Third\" target=3\n"
                + "page id=3 name=Third transition=0\n"
                + "  text id=31 x=4 y=4 w=200 h=20 text=\"The third page\"\n");
    }

    /** Waits until the page of that id is the one shown. */
    static boolean shown(final StartProbe probe, final long pageId, long millis) throws Exception {
        return probe.waitUntil(millis, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object page = probe.currentPage();
                return page != null && ((Long) probe.get(page, "id")).longValue() == pageId;
            }
        });
    }

    /** The link of that id on the shown page is selected (the select key as the link takes it). */
    static void follow(StartProbe probe, long linkId) throws Exception {
        Object link = probe.call(probe.currentPage(), "findChildById", Long.valueOf(linkId));
        probe.call(link, "handleNavigation", Byte.valueOf((byte) 0), Byte.valueOf((byte) 5));
    }

    public static class Navigate implements StartProbe.Scenario {
        public boolean run(final StartProbe probe, String[] args) throws Throwable {
            final Object pageClient = probe.get(probe.client, "pageClient");
            if (!shown(probe, 1, 30000) || !probe.waitUntil(10000, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.TRUE.equals(probe.get(pageClient, "fontsLoaded"));
                }
            })) {
                return fail("the main page was not shown");
            }
            Thread.sleep(500);
            Object home = probe.currentPage();

            // A link to page 0: nothing is requested, the page stays.
            Object requestBefore = probe.get(pageClient, "pageRequestId");
            follow(probe, 12);
            Thread.sleep(500);
            if (probe.currentPage() != home || !requestBefore.equals(probe.get(pageClient, "pageRequestId"))) {
                return fail("the link to page 0 was followed");
            }

            // Page 2 came with the main page: it shows through the link's transition (its style
            // names the iris, kind 2), with no request.
            follow(probe, 11);
            Object target = probe.get(probe.ui, "transitionTarget");
            if (target == null || ((Long) probe.get(target, "id")).longValue() != 2 || probe.currentPage() != home) {
                return fail("no transition to page 2 started");
            }
            if (!shown(probe, 2, 10000)) {
                return fail("the transition to page 2 did not end");
            }
            if (!requestBefore.equals(probe.get(pageClient, "pageRequestId"))) {
                return fail("the cached page 2 was requested");
            }
            Object second = probe.currentPage();

            // Page 3 was not sent: it is requested, then shown.
            follow(probe, 21);
            if (!shown(probe, 3, 15000)) {
                return fail("page 3 was not shown");
            }
            if (requestBefore.equals(probe.get(pageClient, "pageRequestId"))) {
                return fail("page 3 was shown without a request");
            }

            // Back (the left soft key once a link was followed) returns to page 2, then page 1,
            // each through the link's transition reversed.
            Object bar = probe.get(probe.ui, "softKeyBar");
            Object left = probe.get(bar, "firstForm");
            if (((Byte) probe.get(left, "labelKey")).byteValue() != 12) {
                return fail("the left soft key is not Back: " + probe.get(left, "labelKey"));
            }
            probe.key(-6);
            if (!shown(probe, 2, 10000) || probe.currentPage() != second) {
                return fail("Back did not return to page 2");
            }
            probe.call(probe.ui, "handleSoftKey", Byte.valueOf((byte) 12));
            Object back = probe.get(probe.ui, "transitionTarget");
            if (back != home) {
                return fail("Back to page 1 ran no transition");
            }
            if (!shown(probe, 1, 10000)) {
                return fail("Back did not return to page 1");
            }
            System.out.println("NAVIGATION: all checks passed");
            return true;
        }
    }

    static boolean fail(String why) {
        System.out.println("FAILED: " + why);
        return false;
    }

    @Test
    public void linksCacheAndBack() throws Exception {
        int port = StartTest.freePort();
        HttpServer server = StartTest.startServer(port, writeApp());
        try {
            assertEquals(0, StartTest.runProbe(Collections.<String>emptyList(), Navigate.class.getName(),
                    StartTest.writeJad(port, "Client-GetPagesAmount: 2").getAbsolutePath()));
        } finally {
            server.stop(0);
        }
    }
}
