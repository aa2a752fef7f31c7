package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Do Actions request (type 6) of the stand-in page server, and the action definitions the
 * pages carry.
 *
 * An element of the data file declares its actions as attributes on&lt;event&gt;="op target [n]
 * [repeat]", with event one of select, change, blur, more, prev, item, tick (the client's event
 * kinds 1, 2, 3, 4, 5, 11, 20) and op one of
 *   set target       the target's value becomes the value of the element that fired (the first
 *                    string of its user state: a field's text, a select's entry)
 *   add target [n]   the target's value, a number, grows by n (default 1)
 *   more/prev target the list target shows its next/previous page of page-size rows
 *   arm target [n] [repeat]  the target's tick action fires by itself after n seconds (default 1)
 *   param target name  the target's value becomes the client's parameter of that name (type 2
 *                    template, e.g. deviceLocation: the location XML)
 * and optionally action-label="text shown while the action is applied". A list with an item
 * action flags its rows, so that a chosen row fires it with its key as the list's state.
 * The server keeps every value in its application state and answers with the elements that
 * changed, each as its user state (or, for a list page and for a text, which has none, its
 * definition).
 *
 * On the wire an element's definitions are: short count, then per event: short kind, long
 * recordId (element id * 100 + kind), flag enabled, flag visible, str16 label, short 2 message
 * templates (type 1: the state of the element that fired; type 3: the constant n, or for param
 * type 2: data short 1 + str32 the parameter's name), short 1
 * record (long target, short op, flag repeat). The client sends a record per definition record
 * with the filled-in templates as children, each child's data a short count of str32 strings.
 */
public final class DoActions {

    static final short SET = 1, ADD = 2, MORE = 3, PREV = 4, ARM = 5, PARAM = 6;
    static final short STATE = 1, CLIENT_PARAM = 2, CONSTANT = 3;

    private static final String[] EVENTS = {"select", "change", "blur", "more", "prev", "item", "tick"};
    private static final short[] KINDS = {1, 2, 3, 4, 5, 11, 20};
    private static final String[] OPS = {"set", "add", "more", "prev", "arm", "param"};

    /** Per server: element id -> its value (a field's text, a select's entry). */
    private static final Map<PageServer.State, Map<Long, String>> values =
            new IdentityHashMap<PageServer.State, Map<Long, String>>();
    /** Per server: list id -> the page it shows. */
    private static final Map<PageServer.State, Map<Long, Integer>> listPages =
            new IdentityHashMap<PageServer.State, Map<Long, Integer>>();

    private DoActions() {
    }

    /** Writes the action definitions of element n (the on... attributes). */
    static void events(Out out, AppData.Node n) throws IOException {
        Map<Short, String> defs = new LinkedHashMap<Short, String>();
        for (int i = 0; i < EVENTS.length; i++) {
            String v = n.attrs.get("on" + EVENTS[i]);
            if (v != null) {
                defs.put(KINDS[i], v);
            }
        }
        out.writeShort(defs.size());
        long id = n.getLong("id", 0);
        for (Map.Entry<Short, String> def : defs.entrySet()) {
            String[] words = def.getValue().trim().split("\\s+");
            short op = 0;
            for (int i = 0; i < OPS.length; i++) {
                if (OPS[i].equals(words[0])) {
                    op = (short) (i + 1);
                }
            }
            if (op == 0 || words.length < (op == PARAM ? 3 : 2)) {
                throw new IOException("line " + n.line + ": bad action \"" + def.getValue() + "\"");
            }
            long target = Long.parseLong(words[1]);
            long arg = op != PARAM && words.length > 2 && !words[2].equals("repeat") ? Long.parseLong(words[2]) : 1;
            boolean repeat = words[words.length - 1].equals("repeat");
            out.writeShort(def.getKey());
            out.writeLong(id * 100 + def.getKey());
            out.flag(true);
            out.flag(true);
            out.str16(n.get("action-label", null));
            out.writeShort(2);
            out.writeShort(0);
            out.writeShort(STATE);
            out.writeLong(0);
            out.bytes32(null);
            out.writeShort(1);
            out.writeShort(op == PARAM ? CLIENT_PARAM : CONSTANT);
            out.writeLong(op == PARAM ? 0 : arg);
            out.bytes32(op == PARAM ? strings(words[2]) : strings());
            out.writeShort(1);
            out.writeLong(op == ARM ? target * 100 + 20 : target);
            out.writeShort(op);
            out.flag(repeat);
        }
    }

    /**
     * Reads the request body after the frame header (up to, not including, the long 0
     * terminator) and writes the response body after the status (the part ResponseParser reads
     * for type 6: flag background, long actionsId, chunks, timed samples, resources), without
     * the trailer. Returns the status code to answer with (0 for success).
     */
    public static short answer(PageServer.State state, PageServer.Frame frame, In in, Out out) throws IOException {
        in.readInt();
        in.readLong();
        long pageId = in.readLong();
        Map<Long, byte[]> changed = new LinkedHashMap<Long, byte[]>();
        Map<Long, Boolean> definition = new HashMap<Long, Boolean>();
        List<long[]> timed = new ArrayList<long[]>();
        int records = in.readShort();
        for (int r = 0; r < records; r++) {
            long key = in.readLong();
            short op = in.readShort();
            boolean flagged = in.flag();
            String[] source = null;
            String[] param = null;
            long n = 1;
            int children = in.readShort();
            for (int c = 0; c < children; c++) {
                in.readShort();
                short type = in.readShort();
                long value = in.readLong();
                String[] data = readStrings(in);
                if (type == STATE) {
                    source = data;
                } else if (type == CLIENT_PARAM) {
                    param = data;
                } else if (type == CONSTANT) {
                    n = value;
                }
            }
            switch (op) {
                case SET:
                    if (source != null && source.length > 0) {
                        valuesOf(state).put(key, source[0]);
                        changed.put(key, userState(state, key));
                        definition.put(key, false);
                    }
                    break;
                case PARAM:
                    if (param != null && param.length > 0) {
                        System.out.println("Do Actions: client parameter " + param[0]);
                        valuesOf(state).put(key, param[0]);
                        changed.put(key, userState(state, key));
                        definition.put(key, false);
                    }
                    break;
                case ADD: {
                    long number;
                    try {
                        number = Long.parseLong(valueOf(state, key));
                    } catch (NumberFormatException e) {
                        number = 0;
                    }
                    valuesOf(state).put(key, String.valueOf(number + n));
                    changed.put(key, userState(state, key));
                    definition.put(key, false);
                    break;
                }
                case MORE:
                case PREV: {
                    AppData.Node list = find(state.app, key);
                    if (list == null || !list.kind.equals("list")) {
                        break;
                    }
                    Map<Long, Integer> pages = listPagesOf(state);
                    Integer shown = pages.get(key);
                    int page = (shown == null ? 0 : shown) + (op == MORE ? 1 : -1);
                    int count = pageCount(list);
                    if (page < 0 || page >= count) {
                        break;
                    }
                    pages.put(key, page);
                    changed.put(key, state.encoder.listContent(list, page));
                    definition.put(key, true);
                    break;
                }
                case ARM:
                    timed.add(new long[] {key, n, flagged ? 1 : 0});
                    break;
                default:
                    throw new IOException("unknown action record kind " + op);
            }
        }
        int pages = in.readShort();
        for (int i = 0; i < pages; i++) {
            in.readLong();
            in.readLong();
        }
        int resources = in.readShort();
        for (int i = 0; i < resources; i++) {
            in.readInt();
        }
        out.flag(false);
        out.writeLong(pageId);
        out.writeShort(changed.size());
        for (Map.Entry<Long, byte[]> c : changed.entrySet()) {
            out.writeLong(c.getKey());
            out.flag(definition.get(c.getKey()) || isText(state, c.getKey()));
            out.bytes32(c.getValue());
        }
        out.writeShort(timed.size());
        for (long[] t : timed) {
            out.writeLong(t[0]);
            out.writeInt((int) t[1]);
            out.flag(t[2] != 0);
        }
        out.writeShort(0);
        return PageServer.OK;
    }

    /** A new login's pages show each list at its first page. */
    static synchronized void login(PageServer.State state) {
        listPages.remove(state);
    }

    private static synchronized Map<Long, String> valuesOf(PageServer.State state) {
        Map<Long, String> v = values.get(state);
        if (v == null) {
            values.put(state, v = new HashMap<Long, String>());
        }
        return v;
    }

    private static synchronized Map<Long, Integer> listPagesOf(PageServer.State state) {
        Map<Long, Integer> v = listPages.get(state);
        if (v == null) {
            listPages.put(state, v = new HashMap<Long, Integer>());
        }
        return v;
    }

    /** The element's value: what was last set, else the one the data file gives it. */
    private static String valueOf(PageServer.State state, long id) {
        String v = valuesOf(state).get(id);
        if (v == null) {
            AppData.Node n = find(state.app, id);
            v = n == null ? "" : n.get(n.kind.equals("select") ? "default" : "text", "");
        }
        return v;
    }

    /**
     * The element's value as its user state reads it: an input's is value, display text and the
     * changed flag ("true"/"false"); a check box's (menuitem) value and checked flag; a text's is
     * its definition (PageEncoder.textPart) with the value as its text; any other element's the
     * value alone.
     */
    private static byte[] userState(PageServer.State state, long id) throws IOException {
        String v = valueOf(state, id);
        AppData.Node n = find(state.app, id);
        String kind = n == null ? "" : n.kind;
        if (kind.equals("input")) {
            return strings(v, v, "false");
        }
        if (kind.equals("menuitem")) {
            return strings(v, String.valueOf(n.getBool("checked", false)));
        }
        if (isText(state, id)) {
            // Its definition, the value as its text.
            AppData.Node copy = new AppData.Node("text", 0, n.line);
            copy.attrs.putAll(n.attrs);
            copy.attrs.put("text", v);
            Out out = new Out();
            PageEncoder.textPart(out, copy);
            return out.toByteArray();
        }
        return strings(v);
    }

    private static boolean isText(PageServer.State state, long id) {
        AppData.Node n = find(state.app, id);
        return n != null && n.kind.equals("text");
    }

    private static AppData.Node find(AppData app, long id) {
        for (AppData.Node page : app.pages) {
            AppData.Node n = find(page, id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    private static AppData.Node find(AppData.Node n, long id) {
        if (!n.kind.equals("page") && n.getLong("id", 0) == id) {
            return n;
        }
        for (AppData.Node c : n.children) {
            AppData.Node f = find(c, id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static int pageCount(AppData.Node list) {
        int rows = PageEncoder.split(list.get("rows", ""), '|').length;
        int size = list.getInt("page-size", rows);
        return size <= 0 ? 1 : Math.max(1, (rows + size - 1) / size);
    }

    /** A short count, then the strings as str32. */
    private static byte[] strings(String... values) throws IOException {
        Out out = new Out();
        out.writeShort(values.length);
        for (String v : values) {
            out.str32(v);
        }
        return out.toByteArray();
    }

    private static String[] readStrings(In in) throws IOException {
        String[] s = new String[in.readShort()];
        for (int i = 0; i < s.length; i++) {
            s[i] = in.str32();
        }
        return s;
    }
}
