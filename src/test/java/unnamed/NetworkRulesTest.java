package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Network answers the client must get through: a connection test whose connection times out
 * while opening.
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
            new HttpFetcher2().start2("timeout://127.0.0.1/gwservlet", 2, new HttpRequester() {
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
}
