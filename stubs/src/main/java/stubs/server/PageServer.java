package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the page server the client logs in to, which cannot be had. It serves the
 * application in a data file (default stubs/app.txt) on 127.0.0.1 only.
 *
 * GET /control/end-sessions and /control/forget-logins (also ends the sessions) let tests make
 * the next request fail with Invalid session or Invalid login key.
 *
 * Besides the POSTed frames it answers GET /resources/<id>.png (a resource as an image by URL),
 * /uploads/<id> and /media/tone.wav.
 *
 * Usage: PageServer [port [data-file]]            serve (port 8080 by default)
 *        PageServer --fonts-res out-file [height]   write the built-in fonts (/fonts.res)
 *
 * One POST carries request frames one after another, each: long -1, short requestId, short type,
 * long sessionKey, short 0, short protocol, body, long 0 (more long 0s may follow). The answer is
 * one body with one response per frame, in order: long -1, short requestId, short type,
 * long sessionKey, short 0, short protocol, long appId, long app timestamp, short status,
 * str16 message, body, long 0. A failed response has no body and no trailer; type 0 is a fatal
 * error.
 */
public final class PageServer {

    static final short OK = 0, INVALID_SESSION = 1002, INVALID_LOGIN_KEY = 1003;

    /** The header of one request frame. */
    public static final class Frame {
        public short requestId;
        public short type;
        public long sessionKey;
        public short protocol;
    }

    /** What the server keeps between requests: the app, the login keys, sessions, devices. */
    public static final class State {
        public final AppData app;
        public final PageEncoder encoder;
        final Set<Long> loginKeys = new HashSet<Long>();
        /** Session key -> login key. */
        final Map<Long, Long> sessions = new HashMap<Long, Long>();
        /** Login key -> screen height from its last profile request. */
        final Map<Long, Integer> screenHeights = new HashMap<Long, Integer>();
        final Map<Integer, byte[]> uploads = new HashMap<Integer, byte[]>();
        /** The log blocks the client sent (Send Log), in order. */
        public final java.util.List<byte[]> logs = new java.util.concurrent.CopyOnWriteArrayList<byte[]>();
        /** How many Client Update requests came in. */
        public volatile int updateChecks;
        final SecureRandom random = new SecureRandom();
        public int port;
        /** Where the login keys are kept, as a real server keeps them over a restart (set by start). */
        File keysFile;

        public State(AppData app) {
            this.app = app;
            this.encoder = new PageEncoder(app);
        }

        /** A new login key, kept in the keys file too. */
        void keep(long loginKey) throws IOException {
            loginKeys.add(loginKey);
            if (keysFile != null) {
                java.io.DataOutputStream out = new java.io.DataOutputStream(new FileOutputStream(keysFile, true));
                out.writeLong(loginKey);
                out.close();
            }
        }

        long newKey() {
            long k;
            do {
                k = random.nextLong() & Long.MAX_VALUE;
            } while (k == 0 || loginKeys.contains(k) || sessions.containsKey(k));
            return k;
        }
    }

    private final State state;

    public PageServer(State state) {
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("--fonts-res")) {
            byte[] fonts = FontStrips.encode(args.length > 2 ? Integer.parseInt(args[2]) : 320);
            OutputStream f = new FileOutputStream(args[1]);
            f.write(fonts);
            f.close();
            System.out.println("Wrote " + fonts.length + " bytes to " + args[1]);
            return;
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/app.txt");
        start(new State(AppData.load(file)), port);
        System.out.println("Page server for " + file + " on http://127.0.0.1:" + port + "/gwservlet");
    }

    /** Serves the state on 127.0.0.1:port until the returned server is stopped. */
    public static HttpServer start(State state, int port) throws IOException {
        state.port = port;
        // The login keys of this port's earlier runs, in the temporary directory.
        state.keysFile = new File(System.getProperty("java.io.tmpdir"), "velteto-pageserver-" + port + ".keys");
        if (state.keysFile.exists()) {
            byte[] kept = java.nio.file.Files.readAllBytes(state.keysFile.toPath());
            In keys = new In(kept);
            for (int i = 0; i < kept.length / 8; i++) {
                state.loginKeys.add(keys.readLong());
            }
        }
        state.encoder.base = "http://127.0.0.1:" + port;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        final PageServer server = new PageServer(state);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                server.handle(ex);
            }
        });
        http.start();
        return http;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/uploads/")) {
                byte[] data = state.uploads.get(Integer.valueOf(ex.getRequestURI().getPath().substring(9)));
                if (data == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    ex.sendResponseHeaders(200, data.length);
                    ex.getResponseBody().write(data);
                    ex.getResponseBody().close();
                }
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().startsWith("/control/")) {
                // Tests end the sessions (the next request answers Invalid session) or forget
                // the login keys too (the next login answers Invalid login key).
                String what = ex.getRequestURI().getPath().substring(9);
                if (what.equals("forget-logins")) {
                    state.loginKeys.clear();
                    if (state.keysFile != null) {
                        state.keysFile.delete();
                    }
                }
                if (what.equals("end-sessions") || what.equals("forget-logins")) {
                    state.sessions.clear();
                }
                ex.sendResponseHeaders(204, -1);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/resources/") && path.endsWith(".png")) {
                // A resource of the data file as an image by URL (GET /resources/<id>.png).
                AppData.Node node = null;
                try {
                    node = state.app.resource(Integer.parseInt(path.substring(11, path.length() - 4)));
                } catch (NumberFormatException e) {
                    // not a resource id
                }
                if (node == null) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    byte[] png = state.encoder.png(node);
                    ex.getResponseHeaders().set("Content-Type", "image/png");
                    ex.sendResponseHeaders(200, png.length);
                    ex.getResponseBody().write(png);
                    ex.getResponseBody().close();
                }
                return;
            }
            if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().equals("/media/tone.wav")) {
                byte[] wav = tone(440, 8000);
                ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                ex.sendResponseHeaders(200, wav.length);
                ex.getResponseBody().write(wav);
                ex.getResponseBody().close();
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] answer = answer(readAll(ex.getRequestBody()));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, answer.length);
            OutputStream os = ex.getResponseBody();
            os.write(answer);
            os.close();
        } catch (IOException | RuntimeException e) {
            System.err.println("Bad request: " + e);
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** One second of a sine tone as 8-bit mono PCM WAV, for the application's media element. */
    static byte[] tone(int hz, int rate) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        d.writeBytes("RIFF");
        d.writeInt(Integer.reverseBytes(36 + rate));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeInt(Integer.reverseBytes(rate));
        d.writeInt(Integer.reverseBytes(rate));
        d.writeShort(Short.reverseBytes((short) 1));
        d.writeShort(Short.reverseBytes((short) 8));
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(rate));
        for (int i = 0; i < rate; i++) {
            d.writeByte((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return b.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** Answers every frame of one request body, in order, in one response body. */
    public byte[] answer(byte[] body) throws IOException {
        In in = new In(body);
        Out out = new Out();
        // The session of this body, opened by a login in it or named by one of its frames:
        // frames built before the login, and every Get Fonts, carry key 0.
        long batchSession = 0;
        while (true) {
            long prefix;
            try {
                prefix = in.readLong();
            } catch (EOFException e) {
                break;
            }
            if (prefix == 0) {
                continue;
            }
            if (prefix != -1) {
                throw new IOException("no request prefix");
            }
            Frame f = new Frame();
            f.requestId = in.readShort();
            f.type = in.readShort();
            f.sessionKey = in.readLong();
            in.readShort();
            f.protocol = in.readShort();
            if (f.sessionKey != 0 && state.sessions.containsKey(f.sessionKey)) {
                batchSession = f.sessionKey;
            }
            long session = f.sessionKey != 0 ? f.sessionKey : batchSession;
            Out resp = new Out();
            long[] key = {session};
            short code;
            try {
                code = dispatch(f, in, resp, key);
            } catch (IOException e) {
                System.err.println("Request type " + f.type + ": " + e);
                header(out, f, (short) 0, 0, OK, e.getMessage());
                break;
            }
            if (code == OK && in.readLong() != 0) {
                throw new IOException("request " + f.requestId + " not terminated");
            }
            if (f.type == 2 && code == OK) {
                batchSession = key[0];
            }
            header(out, f, f.type, code == OK || f.type == 6 ? key[0] : 0, code, message(code));
            if (code == OK || f.type == 10 || f.type == 6) {
                out.write(resp.toByteArray());
            }
            if (code == OK) {
                out.writeLong(0);
            }
            if (code != OK) {
                // The client reads no further once a response fails.
                break;
            }
        }
        return out.toByteArray();
    }

    private static String message(short code) {
        switch (code) {
            case OK: return null;
            case INVALID_SESSION: return "Invalid session";
            case INVALID_LOGIN_KEY: return "Invalid login key";
            default: return "Request failed";
        }
    }

    private void header(Out out, Frame f, short type, long session, short code, String message) throws IOException {
        out.writeLong(-1);
        out.writeShort(f.requestId);
        out.writeShort(type);
        out.writeLong(session);
        out.writeShort(0);
        out.writeShort(f.protocol);
        out.writeLong(state.app.appId());
        out.writeLong(state.app.file.lastModified());
        out.writeShort(code);
        out.str16(message);
    }

    /**
     * Reads one request body and writes its response body into out; key[0] holds the session
     * and is set by a login. Returns the status code.
     */
    private short dispatch(Frame f, In in, Out out, long[] key) throws IOException {
        switch (f.type) {
            case 8: return clientUpdate(in, out);
            case 2: return login(in, out, key);
            case 7: {
                byte[] log = in.bytes32();
                if (log != null) {
                    state.logs.add(log);
                    System.out.println("Send Log: a log of " + log.length + " bytes from session " + key[0]);
                }
                // Send Log ends with two long 0s; the loop reads the second.
                return OK;
            }
        }
        // The remaining requests belong to a session.
        Long loginKey = state.sessions.get(key[0]);
        short code = OK;
        if (loginKey == null && f.type != 5) {
            code = INVALID_SESSION;
        }
        switch (f.type) {
            case 1: return code == OK ? pages(in, out) : skipPages(in, code);
            case 4: return profile(in, out, loginKey, code);
            case 5:
                if (f.protocol >= 21) {
                    in.flag();
                }
                return fonts(out, loginKey, f.protocol);
            case 10: {
                in.readLong();
                out.writeLong(state.app.appId());
                if (code == OK) {
                    appProps(out);
                }
                return code;
            }
            case 11: return upload(in, out, code);
            case 6:
                if (code != OK) {
                    // int, long, then the page id, which the answer's head carries back; the
                    // rest of the body goes unread, as no frame after a failure is answered.
                    in.readInt();
                    in.readLong();
                    out.flag(false);
                    out.writeLong(in.readLong());
                    return code;
                }
                return DoActions.answer(state, f, in, out);
            default:
                throw new IOException("unknown request type " + f.type);
        }
    }

    /** Login: long loginKey, long downloadId, str16 version. Key 0 gets a new key. */
    private short login(In in, Out out, long[] key) throws IOException {
        long loginKey = in.readLong();
        in.readLong();
        in.str16();
        if (loginKey != 0 && !state.loginKeys.contains(loginKey)) {
            return INVALID_LOGIN_KEY;
        }
        if (loginKey == 0) {
            loginKey = state.newKey();
            state.keep(loginKey);
        }
        key[0] = state.newKey();
        state.sessions.put(key[0], loginKey);
        DoActions.login(state);
        out.writeLong(loginKey);
        out.writeLong(state.app.appId());
        out.writeLong(state.app.mainPage());
        out.str16("stubs.server.PageServer");
        out.flag(false);
        out.flag(!state.screenHeights.containsKey(loginKey));
        return OK;
    }

    /** Client update: str16 version, bytes32; answers whether the data file names another. */
    private short clientUpdate(In in, Out out) throws IOException {
        String version = in.str16();
        in.bytes32();
        state.updateChecks++;
        String current = state.app.app.get("client-version", version);
        boolean newer = current != null && isNewer(current, version == null ? "0" : version);
        out.flag(newer);
        out.str16(newer ? current : null);
        out.str16(newer ? state.app.app.get("client-url", null) : null);
        out.flag(newer && state.app.app.getBool("client-mandatory", false));
        return OK;
    }

    /** Whether dotted version a is above b, part by part as numbers (1.10 above 1.9, 1.0 = 1.0.0). */
    static boolean isNewer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        return false;
    }

    /** The leading digits of a version part as a number, 0 without any. */
    private static long number(String part) {
        String digits = part.trim().replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Profile: short count of sections, each short tag and short-sized bytes. The answer
     * (DataWriter.writeTags' layout) gives the screen area back: group 11 with x, y 0 and the
     * width, height of section 2 (the full-screen canvas less the soft-key bar; section 4 holds
     * the canvas size out of full-screen mode, no origin).
     */
    private short profile(In in, Out out, Long loginKey, short code) throws IOException {
        int count = in.readShort();
        int x = 0, y = 0, w = -1, h = -1;
        for (int i = 0; i < count; i++) {
            short tag = in.readShort();
            byte[] data = in.bytes16();
            if (data == null || data.length < 4) {
                continue;
            }
            In sec = new In(data);
            if (tag == 2) {
                w = sec.readShort();
                h = sec.readShort();
            }
        }
        if (code != OK) {
            return code;
        }
        if (w < 0) {
            out.writeShort(0);
        } else {
            state.screenHeights.put(loginKey, h);
            out.writeShort(1);
            out.writeShort(11);
            out.writeShort(8);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
        }
        return OK;
    }

    /** Fonts: three floats (protocol 21), then the font block for the device's screen. */
    private short fonts(Out out, Long loginKey, short protocol) throws IOException {
        Integer h = loginKey == null ? null : state.screenHeights.get(loginKey);
        if (protocol >= 21) {
            out.writeFloat(0f);
            out.writeFloat(0f);
            out.writeFloat(0f);
        }
        out.write(FontStrips.encode(h == null ? 320 : h));
        return OK;
    }

    /** App props after the app id: DataWriter.writeInfo's groups from the app and colors lines. */
    private void appProps(Out out) throws IOException {
        AppData.Node a = state.app.app;
        AppData.Node c = state.app.colors != null ? state.app.colors : new AppData.Node("colors", 0, 0);
        out.writeShort(2);
        out.writeShort(1);
        out.str16(a.get("name", "Application"));
        out.str16(a.get("locale", "en"));
        out.flag(a.getBool("static-pages", false));
        out.writeShort(3);
        String[] names = {"text", "text-shadow", "rollover-text", "bg-upper", "bg-lower", "border",
            "item-focus", "fore", "back"};
        int[] dflt = {0xFF000000, 0xFFC0C0C0, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFD0D8E8, 0xFF6B98D3,
            0xFF6B98D3, 0xFF000000, 0xFFFFFFFF};
        for (int i = 0; i < names.length; i++) {
            out.writeInt(c.getColor(names[i], dflt[i]));
        }
    }

    private short skipPages(In in, short code) throws IOException {
        readPagesRequest(in, new HashSet<Long>(), new HashSet<Integer>());
        return code;
    }

    /** Returns {appId, pageId, limit}; fills the pages and resources the client has. */
    private long[] readPagesRequest(In in, Set<Long> havePages, Set<Integer> haveRes) throws IOException {
        long appId = in.readLong();
        long pageId = in.readLong();
        for (int i = 0; i < 4; i++) {
            in.readLong();
        }
        int limit = in.readShort();
        in.readInt();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            long app = in.readLong();
            long page = in.readLong();
            if (app == state.app.appId()) {
                havePages.add(page);
            }
        }
        int m = in.readShort();
        for (int i = 0; i < m; i++) {
            haveRes.add(in.readInt());
        }
        return new long[] {appId, pageId, limit};
    }

    /**
     * Pages: long appId, long pageId, style (byte transition, flag reversed, flag partial), short count + pages,
     * short count + resources. The requested page (0/0 means the main page) is always sent; the
     * pages it links to, breadth first, follow while the limit allows and only if the client
     * lacks them; then the resources of the sent pages the client lacks.
     */
    private short pages(In in, Out out) throws IOException {
        Set<Long> havePages = new HashSet<Long>();
        Set<Integer> haveRes = new HashSet<Integer>();
        long[] req = readPagesRequest(in, havePages, haveRes);
        long pageId = req[1] == 0 ? state.app.mainPage() : req[1];
        AppData.Node first = state.app.page(pageId);
        if (first == null || (req[0] != 0 && req[0] != state.app.appId())) {
            return 1001;
        }
        int limit = Math.max(1, (int) req[2]);
        LinkedHashSet<Long> send = new LinkedHashSet<Long>();
        send.add(pageId);
        java.util.LinkedList<Long> queue = new java.util.LinkedList<Long>();
        queue.add(pageId);
        Set<Long> seen = new HashSet<Long>(send);
        while (!queue.isEmpty() && send.size() < limit) {
            Set<Long> links = new LinkedHashSet<Long>();
            state.encoder.collectLinks(state.app.page(queue.removeFirst()), links);
            for (Long l : links) {
                if (seen.add(l) && state.app.page(l) != null) {
                    queue.add(l);
                    // The client gives a page it did not ask for the slide (Stage.theme); a page
                    // with another transition is sent when asked for, with its own.
                    if (!havePages.contains(l) && send.size() < limit && state.app.page(l).getInt("transition", 0) == 1) {
                        send.add(l);
                    }
                }
            }
        }
        out.writeLong(state.app.appId());
        out.writeLong(pageId);
        out.writeByte(first.getInt("transition", 0));
        out.flag(false);
        out.flag(false);
        out.writeShort(send.size());
        Set<Integer> res = new LinkedHashSet<Integer>();
        for (Long id : send) {
            AppData.Node p = state.app.page(id);
            state.encoder.page(out, p);
            state.encoder.collectResources(p, res);
        }
        res.removeAll(haveRes);
        out.writeShort(res.size());
        for (Integer r : res) {
            AppData.Node node = state.app.resource(r);
            for (AppData.Node named : state.app.resources) {
                node = node == null && named.get("id", "").hashCode() == r ? named : node;
            }
            if (node == null) {
                throw new IOException("resource " + r + " is not in the data file");
            }
            out.writeInt(r);
            out.bytes32(state.encoder.png(node));
        }
        return OK;
    }

    /** Upload: long appId, byte mode, int resourceId, bytes32; answers where it can be had. */
    private short upload(In in, Out out, short code) throws IOException {
        in.readLong();
        in.readByte();
        int id = in.readInt();
        byte[] data = in.bytes32();
        if (code != OK) {
            return code;
        }
        state.uploads.put(id, data);
        out.writeLong(state.app.appId());
        out.writeInt(id);
        out.str16("http://127.0.0.1:" + state.port + "/uploads/" + id);
        return OK;
    }
}
