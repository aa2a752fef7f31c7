package stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The application the stand-in serves, read from a plain text file (stubs/app.txt). One line is
 * a keyword followed by key=value pairs (a value with spaces is written in double quotes); '#'
 * starts a comment line. Lines "app", "colors" and "resource" stand alone; a "page" line starts a
 * page and the lines indented under it are its elements, nested by indentation.
 */
public final class AppData {

    /** One line of the file: its keyword, its pairs in order and the lines nested under it. */
    public static final class Node {
        public final String kind;
        public final Map<String, String> attrs = new LinkedHashMap<String, String>();
        public final List<Node> children = new ArrayList<Node>();
        final int indent;
        final int line;

        Node(String kind, int indent, int line) {
            this.kind = kind;
            this.indent = indent;
            this.line = line;
        }

        public String get(String key, String dflt) {
            String v = attrs.get(key);
            return v == null ? dflt : v;
        }

        public long getLong(String key, long dflt) {
            String v = attrs.get(key);
            try {
                return v == null ? dflt : Long.parseLong(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("line " + line + ": " + key + "=" + v + " is not a number");
            }
        }

        public int getInt(String key, int dflt) {
            return (int) getLong(key, dflt);
        }

        /** A colour written as RRGGBB (opaque) or AARRGGBB. */
        public int getColor(String key, int dflt) {
            String v = attrs.get(key);
            if (v == null) {
                return dflt;
            }
            long c = Long.parseLong(v, 16);
            return (int) (v.length() <= 6 ? c | 0xFF000000L : c);
        }

        public boolean getBool(String key, boolean dflt) {
            String v = attrs.get(key);
            return v == null ? dflt : Boolean.parseBoolean(v);
        }
    }

    public final File file;
    public Node app;
    public Node colors;
    public final List<Node> resources = new ArrayList<Node>();
    public final List<Node> pages = new ArrayList<Node>();

    private AppData(File file) {
        this.file = file;
    }

    public long appId() {
        return app.getLong("id", 1);
    }

    public long mainPage() {
        return app.getLong("main", pages.get(0).getLong("id", 0));
    }

    public Node page(long id) {
        for (Node p : pages) {
            if (p.getLong("id", 0) == id) {
                return p;
            }
        }
        return null;
    }

    public Node resource(int id) {
        for (Node r : resources) {
            if (r.getInt("id", 0) == id) {
                return r;
            }
        }
        return null;
    }

    public static AppData load(File file) throws IOException {
        AppData data = new AppData(file);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            List<Node> stack = new ArrayList<Node>();
            String text;
            int lineNo = 0;
            while ((text = in.readLine()) != null) {
                lineNo++;
                String trimmed = text.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                int indent = 0;
                while (text.charAt(indent) == ' ' || text.charAt(indent) == '\t') {
                    indent++;
                }
                Node node = parseLine(trimmed, indent, lineNo);
                if (indent == 0) {
                    stack.clear();
                    if (node.kind.equals("app")) {
                        data.app = node;
                    } else if (node.kind.equals("colors")) {
                        data.colors = node;
                    } else if (node.kind.equals("resource")) {
                        data.resources.add(node);
                    } else if (node.kind.equals("page")) {
                        data.pages.add(node);
                        stack.add(node);
                    } else {
                        throw new IOException(file + ":" + lineNo + ": unknown line " + node.kind);
                    }
                    continue;
                }
                while (!stack.isEmpty() && stack.get(stack.size() - 1).indent >= indent) {
                    stack.remove(stack.size() - 1);
                }
                if (stack.isEmpty()) {
                    throw new IOException(file + ":" + lineNo + ": indented line outside a page");
                }
                stack.get(stack.size() - 1).children.add(node);
                stack.add(node);
            }
        } finally {
            in.close();
        }
        if (data.app == null || data.pages.isEmpty()) {
            throw new IOException(file + ": needs an app line and at least one page");
        }
        return data;
    }

    private static Node parseLine(String s, int indent, int lineNo) throws IOException {
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        Node node = new Node(s.substring(0, i), indent, lineNo);
        while (i < s.length()) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i == s.length()) {
                break;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                throw new IOException("line " + lineNo + ": expected key=value at " + s.substring(i));
            }
            String key = s.substring(i, eq);
            i = eq + 1;
            String value;
            if (i < s.length() && s.charAt(i) == '"') {
                int end = s.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IOException("line " + lineNo + ": unterminated quote");
                }
                value = s.substring(i + 1, end);
                i = end + 1;
            } else {
                int end = i;
                while (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                    end++;
                }
                value = s.substring(i, end);
                i = end;
            }
            node.attrs.put(key, value);
        }
        return node;
    }
}
