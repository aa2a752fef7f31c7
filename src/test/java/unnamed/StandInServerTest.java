package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.AppData;
import stubs.server.PageServer;

/**
 * The stand-in page server's answers, read back by ActionHandler in the order ResponseParser
 * reads them (prefix, Metrics, status, body, trailer). The requests are the client's own, built
 * by RequestBuilder.
 */
public class StandInServerTest {

    /**
     * The version the builder writes into every request and the one head expects back in each
     * answer's sizeY.
     */
    private static final short PROTO = 21;
    private static final RequestBuilder rb = new RequestBuilder(PROTO);
    private static PageServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        // Set to the same version the builder was made with, so the client's readers and the
        // requests agree on one version.
        PageClient.protocolVersion = PROTO;
        server = newServer();
    }

    /**
     * Each call gives a server with fresh state loaded from the same application file.
     */
    static PageServer newServer() throws Exception {
        return new PageServer(new PageServer.State(AppData.load(new File("stubs/app.txt"))));
    }

    /**
     * Frames are appended in the order given; the server answers a batch frame by frame in that
     * order.
     */
    static byte[] concat(byte[]... frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            b.write(f, 0, f.length);
        }
        return b.toByteArray();
    }

    /**
     * The stream is bounded by the answer's length, so hasNext and atLimit can tell when every
     * frame has been read.
     */
    static SizedDataReader reader(byte[] answer) {
        return new SizedDataReader(new CountingInputStream(new ByteArrayInputStream(answer), answer.length));
    }

    /** Reads one response head and checks its type, request id and status. */
    static Metrics head(SizedDataReader r, int type, int requestId, int code) throws Exception {
        // A head must be present; a missing frame fails here before any field is read.
        assertTrue(ActionHandler.hasNext(r));
        Metrics m = ActionHandler.readMetrics(r);
        // Metrics carries the response type in colorValue, the request id in sizeX and the
        // protocol version in sizeY.
        assertEquals(type, m.colorValue);
        assertEquals(requestId, m.sizeX);
        assertEquals(PROTO, m.sizeY);
        ResponseStatus s = ActionHandler.readStatus(r);
        assertEquals(code, s.code);
        // Returned so callers can take timeStamp, which holds the session id.
        return m;
    }

    static byte[] profileRequest(short id, long session, int width, int height) {
        // Width and height as two big-endian 16-bit values: 240 by 300 gives the bytes 0x00, 0xF0,
        // 0x01, 0x2C.
        byte[] size = {(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
        byte[] pos = {0, 0, 0, 0};
        // Property ids 2 and 4 pair in order with the size and position values.
        return rb.buildGetProfileRequest(id, session, (short) 0, (short) 2, new short[] {2, 4}, new byte[][] {size, pos});
    }

    /**
     * App 0 and page 0 ask for the main page; have lists pages the client already holds, which the
     * server then leaves out unless one is the page asked for.
     */
    static byte[] pagesRequest(short id, long session, long app, long page, LongPair[] have) {
        return rb.buildGetPagesRequest(id, session, (short) 0, app, page, 0, 0, 0, 0, (short) 20, 100000, have, new int[0]);
    }

    /** The login batch, as Client-OnePacketLogin sends it, over HTTP on 127.0.0.1. */
    @Test
    public void loginBatchOverHttp() throws Exception {
        // Binding port 0 lets the system pick a free port, released at once so the server can bind
        // it.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        com.sun.net.httpserver.HttpServer http = PageServer.start(
                new PageServer.State(AppData.load(new File("stubs/app.txt"))), port);
        try {
            byte[] batch = concat(
                    rb.buildClientUpdateRequest((short) 1, 0, (short) 0, "1.0.0", null),
                    rb.buildLoginRequest((short) 2, (short) 0, 0L, 0L, "1.0.0"),
                    profileRequest((short) 3, 0, 240, 300),
                    rb.buildGetFontsRequest((short) 4, false, (short) 0),
                    rb.buildGetAppPropsRequest((short) 5, 0, (short) 0, 0),
                    pagesRequest((short) 6, 0, 0, 0, new LongPair[0]));
            byte[] answer = post(port, batch);
            SizedDataReader r = reader(answer);

            // Client update answer (type 8): the flag is false because the client's 1.0.0 is not
            // older than the server's.
            Metrics m = head(r, 8, 1, 0);
            assertFalse(r.readFlag());
            r.readShortString();
            r.readShortString();
            r.readFlag();
            ActionHandler.skipTrailer(r);

            // The login answer holds the new session in its head's timeStamp, then a non-zero key,
            // the app id 1001 and main page 1.
            m = head(r, 2, 2, 0);
            long session = m.timeStamp;
            assertTrue(session != 0);
            assertTrue(r.readLong() != 0);
            assertEquals(1001, r.readLong());
            assertEquals(1, r.readLong());
            r.readShortString();
            r.readFlag();
            assertTrue(r.readFlag());
            ActionHandler.skipTrailer(r);

            // Every later answer in the batch carries the same session in its head.
            assertEquals(session, head(r, 4, 3, 0).timeStamp);
            AdSection profile = ActionHandler.getInstance().readAdSection(r);
            assertEquals(240, profile.bounds.size.maxX);
            assertEquals(300, profile.bounds.size.maxY);
            ActionHandler.skipTrailer(r);

            assertEquals(session, head(r, 5, 4, 0).timeStamp);
            r.readFloat();
            r.readFloat();
            r.readFloat();
            CharRange[] fonts = ActionHandler.getInstance().readFonts(r);
            assertEquals(1, fonts.length);
            ActionHandler.skipTrailer(r);

            // The app properties answer (type 10) names the app and its locale.
            head(r, 10, 5, 0);
            assertEquals(1001, r.readLong());
            ThemeProperties tp = new ThemeProperties(1001);
            ActionHandler.readThemeProperties(r, tp);
            assertEquals("Velteto demo", tp.name);
            assertEquals("en", tp.locale);
            ActionHandler.skipTrailer(r);

            // The pages answer (type 1) starts with the app id and the page id.
            head(r, 1, 6, 0);
            assertEquals(1001, r.readLong());
            assertEquals(1, r.readLong());
            // The page bodies are read in PageReadTest, which needs the emulator's lcdui.
        } finally {
            http.stop(0);
        }
    }

    static byte[] post(int port, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/gwservlet").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        OutputStream os = c.getOutputStream();
        os.write(body);
        os.close();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        // Reads exactly the content length; readFully throws if fewer bytes arrive.
        byte[] answer = new byte[c.getContentLength()];
        new java.io.DataInputStream(in).readFully(answer);
        in.close();
        return answer;
    }

    /**
     * Key 0 asks for a new key; the returned value is the session id from the login head.
     */
    static long login(PageServer s, long key) throws Exception {
        SizedDataReader r = reader(s.answer(rb.buildLoginRequest((short) 1, (short) 0, key, 0L, "1.0.0")));
        return head(r, 2, 1, 0).timeStamp;
    }

    /** A key the server never handed out is refused with 1003; the frames after it go unanswered. */
    @Test
    public void refusedLogin() throws Exception {
        byte[] answer = server.answer(concat(
                rb.buildLoginRequest((short) 7, (short) 0, 4242L, 0L, "1.0.0"),
                rb.buildGetAppPropsRequest((short) 8, 0, (short) 0, 0)));
        SizedDataReader r = reader(answer);
        // A refused login gets no session, and hasNext then shows the app properties frame after
        // it got no answer.
        Metrics m = head(r, 2, 7, 1003);
        assertEquals(0, m.timeStamp);
        assertFalse(ActionHandler.hasNext(r));

        // The key handed out at a first login is accepted at the next.
        SizedDataReader first = reader(server.answer(rb.buildLoginRequest((short) 1, (short) 0, 0L, 0L, "1.0.0")));
        head(first, 2, 1, 0);
        // The key follows the head, as read in the login batch test.
        long key = first.readLong();
        assertTrue(login(server, key) != 0);
    }

    /**
     * Requests of an unknown session get 1002, and nothing more is answered; Do Actions too, its
     * head (playback flag, page id) read as the client reads a failed one.
     */
    @Test
    public void unknownSession() throws Exception {
        // Session 99 was never handed out by this server.
        SizedDataReader r = reader(server.answer(rb.buildGetAppPropsRequest((short) 3, 99L, (short) 0, 0)));
        head(r, 10, 3, 1002);
        assertEquals(1001, r.readLong());
        assertFalse(ActionHandler.hasNext(r));

        r = reader(server.answer(concat(
                rb.buildDoActionsRequest((short) 4, 99L, (short) 0, 0, 1001L, 3L, new java.util.Vector(), new Stage[0], new CacheEntry[0]),
                rb.buildGetAppPropsRequest((short) 5, 99L, (short) 0, 0))));
        // The Do Actions answer (type 6) still holds its playback flag and the page id 3 from the
        // request, read as a failed one.
        head(r, 6, 4, 1002);
        assertFalse(r.readFlag());
        assertEquals(3, r.readLong());
        assertFalse(ActionHandler.hasNext(r));
    }

    @Test
    public void profileAnswersTheSentScreen() throws Exception {
        long session = login(server, 0);
        SizedDataReader r = reader(server.answer(profileRequest((short) 2, session, 176, 208)));
        head(r, 4, 2, 0);
        AdSection s = ActionHandler.getInstance().readAdSection(r);
        // The profile echoes the screen size sent in the request, placed at column 0.
        assertEquals(0, s.bounds.position.col);
        assertEquals(176, s.bounds.size.maxX);
        assertEquals(208, s.bounds.size.maxY);
        ActionHandler.skipTrailer(r);
        assertFalse(ActionHandler.hasNext(r));
    }

    /**
     * The font block as the parser captures it for FontsTable reads back the same through
     * readFonts, and every style of every size has a PNG strip with one offset and width per
     * character.
     */
    @Test
    public void fontsAreCapturedAndReadAgain() throws Exception {
        long session = login(server, 0);
        // The profile is sent first in the same batch, so the fonts answer follows a profile of
        // 240 by 320.
        byte[] answer = server.answer(concat(profileRequest((short) 2, session, 240, 320),
                rb.buildGetFontsRequest((short) 3, false, (short) 0)));
        CountingInputStream cis = new CountingInputStream(new ByteArrayInputStream(answer), answer.length);
        SizedDataReader r = new SizedDataReader(cis);
        head(r, 4, 2, 0);
        ActionHandler.getInstance().readAdSection(r);
        ActionHandler.skipTrailer(r);
        head(r, 5, 3, 0);
        r.readFloat();
        r.readFloat();
        r.readFloat();
        // Only the font block's bytes are captured, between startCapture and stopCapture, as
        // FontsTable keeps them.
        cis.startCapture();
        CharRange[] fonts = ActionHandler.getInstance().readFonts(r);
        byte[] saved = cis.stopCapture(true);
        ActionHandler.skipTrailer(r);
        // The trailer ends the answer, so nothing is left after the captured block.
        assertTrue(cis.atLimit());

        CharRange[] again = ActionHandler.getInstance().readFonts(new SizedDataReader(new ByteArrayInputStream(saved)));
        assertEquals(fonts.length, again.length);
        CharRange range = again[0];
        // The range covers 95 characters from code 32, that is 32 to 126.
        assertEquals(32, range.start);
        assertEquals(95, range.length);
        assertTrue(range.items.length > 0);
        boolean hasDefault = false;
        for (int i = 0; i < range.items.length; i++) {
            // An item whose code is -1 is the default font, which must be among the items.
            hasDefault |= range.items[i].code == -1;
            // Each item holds three glyph strips, one per style, each with one offset and width
            // per character.
            for (int k = 0; k < 3; k++) {
                FontData d = range.items[i].glyphs[k];
                assertEquals(95, d.offsets.length);
                assertEquals(95, d.widths.length);
                // Each strip starts with the PNG signature bytes 0x89 and 'P'.
                assertEquals((byte) 0x89, d.imageData[0]);
                assertEquals('P', d.imageData[1]);
                assertTrue(d.height > 0);
                assertArrayEquals(fonts[0].items[i].glyphs[k].imageData, d.imageData);
            }
        }
        assertTrue(hasDefault);
    }

    /**
     * Client update (offered to an older client only, the versions compared as numbers), send
     * log and upload, each read to its trailer.
     */
    @Test
    public void otherAnswers() throws Exception {
        long session = login(server, 0);
        byte[] png = {1, 2, 3};
        // None of these versions is older than the server's 1.0.0 when compared as numbers, so no
        // update is offered.
        for (String newer : new String[] {"1.0.1", "1.0.0", "1.0"}) {
            SizedDataReader r = reader(server.answer(rb.buildClientUpdateRequest((short) 1, session, (short) 0, newer, null)));
            head(r, 8, 1, 0);
            assertFalse(newer, r.readFlag());
        }
        // 0.9.0 is older, so the update flag is true and the offered version is 1.0.0.
        SizedDataReader r = reader(server.answer(concat(
                rb.buildClientUpdateRequest((short) 1, session, (short) 0, "0.9.0", null),
                rb.buildSendLogRequest((short) 2, session, (short) 0, new byte[] {5, 6}),
                rb.buildUploadResourceRequest((short) 3, session, (short) 0, 1001, (byte) 1, 77, png))));
        head(r, 8, 1, 0);
        assertTrue(r.readFlag());
        assertEquals("1.0.0", r.readShortString());
        r.readShortString();
        assertFalse(r.readFlag());
        ActionHandler.skipTrailer(r);
        head(r, 7, 2, 0);
        ActionHandler.skipTrailer(r);
        // The upload answer (type 11) echoes the resource id 77 and gives a path ending in
        // /uploads/77.
        head(r, 11, 3, 0);
        r.readLong();
        assertEquals(77, r.readInt());
        assertTrue(r.readShortString().endsWith("/uploads/77"));
        ActionHandler.skipTrailer(r);
        // All three frames were answered, and nothing follows the last trailer.
        assertFalse(ActionHandler.hasNext(r));
    }
}
