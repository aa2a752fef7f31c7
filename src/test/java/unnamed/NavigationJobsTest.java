package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;


/**
 * Page navigation end to end (StartProbe), by keys: each link opens its page with that page's
 * own transition (iris, fade, none, slide), a page that came with the main page shows without a
 * request, one that did not is fetched, Back returns through the transition reversed, and a link
 * to page 0 is not followed.
 */
public class NavigationJobsTest {

    /**
     * The main page links to a page of each transition and to page 0; the slide page (the
     * transition of a page the client did not ask for) comes with the main page.
     */
    static File writeApp() throws IOException {
        return StartTest.writeApp("navigation-jobs", "app id=1001 name=\"Navigation\" locale=en main=1 static-pages=false client-version=1.0.0\n"
                + "page id=1 name=Home transition=1\n"
                + "  link id=11 x=4 y=4 w=168 h=20 row=1 text=\"Iris\" target=2\n"
                + "  link id=12 x=4 y=28 w=168 h=20 row=2 text=\"Fade\" target=3\n"
                + "  link id=13 x=4 y=52 w=168 h=20 row=3 text=\"Plain\" target=4\n"
                + "  link id=14 x=4 y=76 w=168 h=20 row=4 text=\"Slide\" target=5\n"
                + "  link id=15 x=4 y=100 w=168 h=20 row=5 text=\"Nowhere\" target=0\n"
                + "page id=2 name=Iris transition=2\n"
                + "  text id=21 x=4 y=4 w=168 h=20 text=\"The iris page\"\n"
                + "page id=3 name=Fade transition=3\n"
                + "  text id=31 x=4 y=4 w=168 h=20 text=\"The fade page\"\n"
                + "page id=4 name=Plain transition=0\n"
                + "  text id=41 x=4 y=4 w=168 h=20 text=\"The plain page\"\n"
                + "page id=5 name=Slide transition=1\n"
                + "  text id=51 x=4 y=4 w=168 h=20 text=\"The slide page\"\n");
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

    /**
     * Presses the keys, then watches the frame loop until the page of that id is shown: the
     * mode of the first transition seen (TransitionEffect: 1/4 iris, 2/5 slide, 3 fade), 0 for
     * none, -1 when the page did not show.
     */
    static int transitionTo(StartProbe probe, long pageId, int... keys) throws Exception {
        for (int key : keys) {
            probe.key(key);
        }
        Object host = probe.get(probe.ui, "renderHost");
        int mode = 0;
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object[] tasks = ((Vector) probe.get(host, "tasks")).toArray();
            for (int i = 0; mode == 0 && i < tasks.length; i++) {
                if (tasks[i].getClass().getName().endsWith("TransitionEffect")) {
                    mode = ((Byte) probe.get(tasks[i], "mode")).intValue();
                }
            }
            Object page = probe.currentPage();
            if (page != null && ((Long) probe.get(page, "id")).longValue() == pageId && probe.get(probe.ui, "transitionTarget") == null) {
                return mode;
            }
            Thread.sleep(2);
        }
        return -1;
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

            // The page opens with the focus on its first link; up to it, down to the link of
            // each page, fire: the page opens with its own transition (the first three are
            // requested, the slide page came with the main page); Back (left soft key) returns
            // through that transition reversed.
            // (page, its transition as sprites or images, and Back's: a fade is reversed from the
            // page left)
            int[][] ways = {{2, 1, 4, 1, 4}, {3, 3, 3, 3, 3}, {4, 0, 0, 0, 0}, {5, 2, 5, 2, 5}};
            for (int i = 0; i < ways.length; i++) {
                int[] keys = {-1, -1, -1, -1, -1, -2, -2, -2, -5};
                keys[5 + i] = -5;
                Object requestBefore = probe.get(pageClient, "pageRequestId");
                int mode = transitionTo(probe, ways[i][0], java.util.Arrays.copyOf(keys, 6 + i));
                if (mode != ways[i][1] && mode != ways[i][2]) {
                    return fail("page " + ways[i][0] + " opened with transition " + mode);
                }
                if ((i < 3) == requestBefore.equals(probe.get(pageClient, "pageRequestId"))) {
                    return fail("page " + ways[i][0] + (i < 3 ? " was not requested" : ", which came with the main page, was requested"));
                }
                mode = transitionTo(probe, 1, -6);
                if (probe.currentPage() != home || (mode != ways[i][3] && mode != ways[i][4])) {
                    return fail("Back from page " + ways[i][0] + " returned with transition " + mode);
                }
            }
            Object requestAfter = probe.get(pageClient, "pageRequestId");

            // A link to page 0: nothing is requested, the page stays.
            for (int key : new int[] {-1, -1, -1, -1, -1, -2, -2, -2, -2, -5}) {
                probe.key(key);
            }
            Thread.sleep(1000);
            if (probe.currentPage() != home || !requestAfter.equals(probe.get(pageClient, "pageRequestId"))) {
                return fail("the link to page 0 was followed");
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
    public void linksOpenPagesWithTheirTransitionsAndBackReturns() throws Exception {
        assertEquals(0, StartTest.runOn(writeApp(), Navigate.class));
    }
}
