package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Encodes the pages and resources of the data file as ActionHandler.readPage and readResource
 * read them.
 *
 * Page: long appId, long pageId, then its element tree whose root is the stage (type 9).
 * Element: short type, long id, short x, short y, short width, short height (0 keeps the
 * client's own), byte row, byte flags (1 visible, 2 enabled, 4 focusable), str16 name,
 * str16 typeName, the action definitions (DoActions.events), then the part the element's own
 * loadFromStream reads (see content()), then
 * short child count and the children.
 */
public final class PageEncoder {

    private final AppData data;

    /** Prefixed to a media URL of the data file that starts with '/': this server's address. */
    public String base = "http://127.0.0.1:8080";

    public PageEncoder(AppData data) {
        this.data = data;
    }

    static short typeOf(AppData.Node n) throws IOException {
        String k = n.kind;
        if (k.equals("page")) return 9;
        if (k.equals("text")) return 1;
        if (k.equals("image") || k.equals("checkbox")) return 2;
        if (k.equals("link")) return 3;
        if (k.equals("select")) return 4;
        if (k.equals("list")) return 5;
        if (k.equals("input")) return 6;
        if (k.equals("container")) return 7;
        if (k.equals("ticker")) return 8;
        if (k.equals("carousel")) return 12;
        if (k.equals("media")) return 14;
        if (k.equals("menuitem")) return 17;
        throw new IOException("line " + n.line + ": unknown element " + k);
    }

    public void page(Out out, AppData.Node page) throws IOException {
        out.writeLong(data.appId());
        out.writeLong(page.getLong("id", 0));
        element(out, page);
    }

    private void element(Out out, AppData.Node n) throws IOException {
        out.writeShort(typeOf(n));
        out.writeLong(n.getLong("id", 0));
        out.writeShort(n.getInt("x", 0));
        out.writeShort(n.getInt("y", 0));
        out.writeShort(n.getInt("w", 0));
        out.writeShort(n.getInt("h", 0));
        out.writeByte(n.getInt("row", 0));
        int flags = (n.getBool("visible", true) ? 1 : 0) | (n.getBool("enabled", true) ? 2 : 0)
                | (n.getBool("focusable", defaultFocusable(n)) ? 4 : 0);
        out.writeByte(flags);
        out.str16(n.get("name", null));
        out.str16(n.kind.equals("checkbox") ? "checkbox" : n.get("typeName", null));
        DoActions.events(out, n);
        content(out, n);
        out.writeShort(n.children.size());
        for (AppData.Node c : n.children) {
            element(out, c);
        }
    }

    private static boolean defaultFocusable(AppData.Node n) {
        String k = n.kind;
        return !(k.equals("page") || k.equals("text") || k.equals("image") || k.equals("container")
                || k.equals("ticker"));
    }

    /** The page's focusable element with the lowest row (the first of equal rows), else 0. */
    private static long firstFocus(AppData.Node page) {
        AppData.Node first = null;
        for (AppData.Node c : page.children) {
            if (!c.kind.equals("menuitem") && c.getBool("focusable", defaultFocusable(c)) && c.getBool("visible", true)
                    && c.getBool("enabled", true) && (first == null || c.getInt("row", 0) < first.getInt("row", 0))) {
                first = c;
            }
        }
        return first == null ? 0 : first.getLong("id", 0);
    }

    /**
     * The part each element class's loadFromStream reads, following its class chain: a text
     * item's (BaseItem, also text input and ticker) part; an image (ImageComponent) adds
     * DataWriter.writeBlock's layout; a link adds writeLink's; a menu item adds
     * ActionHandler.apply's; select, list, carousel and media have ActionHandler.loadFor's,
     * readState+loadItems', dispatch's and handleStream's; a page (stage) has its first focus
     * (focus=, by default firstFocus); a container has none.
     */
    private void content(Out out, AppData.Node n) throws IOException {
        String k = n.kind;
        if (k.equals("page")) {
            // Stage.loadFromStream: the id of the element focused when the page first shows.
            out.writeLong(n.getLong("focus", firstFocus(n)));
        } else if (k.equals("text") || k.equals("input")) {
            textPart(out, n);
        } else if (k.equals("image") || k.equals("checkbox")) {
            textPart(out, n);
            imagePart(out, n);
        } else if (k.equals("link") || k.equals("ticker")) {
            textPart(out, n);
            long target = n.getLong("target", 0);
            out.writeByte(target != 0 ? 1 : n.attrs.containsKey("url") ? 2 : 0);
            // The target as the client navigates to it: app id, page id.
            out.writeLong(target != 0 ? data.appId() : 0);
            out.writeLong(target);
            out.str32(n.get("url", null));
            String ad = n.get("ad", null);
            out.str32(ad == null ? null : "<Ad><SubType typeName=\"adlink\"/><AdInfo adType=\"inneractive\" appID=\"" + ad
                    + "\" distributionChannel=\"1\" refreshIntervalSec=\"60\"/></Ad>");
        } else if (k.equals("menuitem")) {
            textPart(out, n);
            imagePart(out, n);
            out.str32(n.get("text", null));
            out.str32(n.get("value", null));
            out.flag(n.getBool("checked", false));
            out.flag(n.getBool("toggle", false));
        } else if (k.equals("select")) {
            out.str32(n.get("default", null));
            String[] opts = split(n.get("options", ""), '|');
            out.writeShort(opts.length);
            for (String o : opts) {
                int eq = o.indexOf('=');
                out.str32(eq < 0 ? o : o.substring(0, eq));
                out.str32(eq < 0 ? o : o.substring(eq + 1));
            }
        } else if (k.equals("list")) {
            // A paged list starts at its first page; more/prev actions turn it (DoActions).
            out.write(listContent(n, 0));
        } else if (k.equals("carousel")) {
            out.writeShort(n.getInt("visible-items", 3));
            out.writeShort(n.getInt("center-w", 48));
            out.writeShort(n.getInt("center-h", 48));
            out.writeShort(n.getInt("side-w", 32));
            out.writeShort(n.getInt("side-h", 32));
            out.flag(n.getBool("fade", false));
            out.writeShort(n.getInt("reflection", 0));
            out.writeShort(n.getInt("gap", 0));
            out.flag(n.getBool("fixed", false));
            String[] items = split(n.get("items", ""), '|');
            out.str32(n.get("selected", null));
            out.writeShort(items.length);
            for (String it : items) {
                int c = it.indexOf(':');
                out.str32(it.substring(0, c));
                out.writeByte(0);
                String[] res = split(it.substring(c + 1), ',');
                for (int i = 0; i < 3; i++) {
                    int id = i < res.length ? Integer.parseInt(res[i]) : 0;
                    out.writeInt(id);
                    out.writeByte(0);
                    // May be loaded: the image is a resource sent with the page.
                    out.flag(id != 0);
                    out.bytes32(null);
                }
            }
        } else if (k.equals("media")) {
            out.writeByte(1);
            String url = n.get("url", null);
            out.str32(url != null && url.startsWith("/") ? base + url : url);
            out.writeInt(n.getInt("volume", 50));
            out.flag(n.getBool("loop", false));
            out.flag(n.getBool("pausable", true));
            out.writeLong(n.getLong("status", 0));
        } else if (!(k.equals("page") || k.equals("container"))) {
            throw new IOException("line " + n.line + ": no content layout for " + k);
        }
    }

    /**
     * The list's own part (ActionHandler.readState) for one page of page-size rows (all rows
     * without one): int page count, flag next page, flag previous page, then the rows of the page.
     */
    byte[] listContent(AppData.Node n, int page) throws IOException {
        String[] rows = split(n.get("rows", ""), '|');
        int count = DoActions.pageCount(n);
        int size = n.getInt("page-size", rows.length);
        int from = page * size;
        int to = Math.min(rows.length, from + size);
        Out out = new Out();
        out.writeInt(count);
        out.flag(page + 1 < count);
        out.flag(page > 0);
        out.writeShort(to - from);
        for (int i = from; i < to; i++) {
            String r = rows[i];
            int c = r.indexOf(':');
            out.str32(c < 0 ? r : r.substring(0, c));
            // A list with an item action has rows that fire it when chosen.
            out.flag(n.attrs.containsKey("onitem"));
            // The row content is what the row template (the list's children) reads: one text
            // part per text child, the row's text for the first and the key for the others;
            // an image child's own parts, a src starting with '/' being on this server.
            Out row = new Out();
            int texts = 0;
            for (AppData.Node child : n.children) {
                AppData.Node copy = new AppData.Node("text", 0, n.line);
                if (child.kind.equals("image")) {
                    copy.attrs.putAll(child.attrs);
                    String src = child.get("src", "");
                    copy.attrs.put("src", src.startsWith("/") ? base + src : src);
                    textPart(row, copy);
                    imagePart(row, copy);
                    continue;
                }
                copy.attrs.put("text", texts++ == 0 && c >= 0 ? r.substring(c + 1) : r);
                copy.attrs.put("size", child.get("size", "-1"));
                textPart(row, copy);
            }
            out.bytes32(row.toByteArray());
        }
        return out.toByteArray();
    }

    /**
     * A text item's (BaseItem's) part: short alignment (0 left, 1 right, 2 centre), int cell fill
     * colour (0 none), flag multiline, flag scrollable, str32 text, int font size code (the
     * CharSet code of FontStrips: -1 default, 0 small, 1 medium, 2 large).
     */
    static void textPart(Out out, AppData.Node n) throws IOException {
        out.writeShort(n.getInt("align", 0));
        out.writeInt(n.attrs.containsKey("fill") ? n.getColor("fill", 0) : 0);
        out.flag(n.getBool("multiline", false));
        out.flag(n.getBool("scroll", false));
        out.str32(n.get("text", null));
        out.writeInt(n.getInt("size", -1));
    }

    /**
     * DataWriter.writeBlock's layout: str16 source, short w, short h, twice (normal, pressed); a
     * size of 0 shows the image at its own size, not stretched to the element's.
     */
    private static void imagePart(Out out, AppData.Node n) throws IOException {
        out.str16(n.get("src", null));
        out.writeShort(0);
        out.writeShort(0);
        out.str16(n.get("pressed", null));
        out.writeShort(0);
        out.writeShort(0);
    }

    /**
     * The resource ids an element tree refers to: src and pressed name a resource, sent under the
     * name's String.hashCode() (the client looks an image's source up by it), unless they start
     * with '/' (a jar image, or a list row's image on this server) or hold "://" (an image the
     * client fetches itself); carousel images by id.
     */
    public void collectResources(AppData.Node n, Set<Integer> ids) {
        for (String key : new String[] {"src", "pressed"}) {
            String v = n.attrs.get(key);
            if (v != null && !v.startsWith("/") && v.indexOf("://") < 0) {
                ids.add(v.hashCode());
            }
        }
        if (n.kind.equals("carousel")) {
            for (String it : split(n.get("items", ""), '|')) {
                for (String r : split(it.substring(it.indexOf(':') + 1), ',')) {
                    ids.add(Integer.valueOf(r));
                }
            }
        }
        for (AppData.Node c : n.children) {
            collectResources(c, ids);
        }
    }

    /** The page ids an element tree links to. */
    public void collectLinks(AppData.Node n, Set<Long> ids) {
        if (n.kind.equals("link") && n.getLong("target", 0) != 0) {
            ids.add(n.getLong("target", 0));
        }
        for (AppData.Node c : n.children) {
            collectLinks(c, ids);
        }
    }

    /**
     * A resource as readResource reads it: int id, int-sized PNG drawn from the resource line
     * (w, h, color, shape rect or oval, optional label).
     */
    public void resource(Out out, AppData.Node r) throws IOException {
        out.writeInt(r.getInt("id", 0));
        out.bytes32(png(r));
    }

    /** The PNG drawn from a resource line (w, h, color, shape rect or oval, optional label). */
    public byte[] png(AppData.Node r) throws IOException {
        int w = r.getInt("w", 32), h = r.getInt("h", 32);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(r.getColor("color", 0xFF3366CC), true));
        if (r.get("shape", "rect").equals("oval")) {
            g.fillOval(0, 0, w, h);
        } else {
            g.fillRect(0, 0, w, h);
        }
        String label = r.get("label", null);
        if (label != null) {
            g.setColor(Color.WHITE);
            g.drawString(label, 2, h / 2 + 4);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    static String[] split(String s, char sep) {
        if (s.length() == 0) {
            return new String[0];
        }
        java.util.List<String> parts = new java.util.ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return parts.toArray(new String[parts.size()]);
    }
}
