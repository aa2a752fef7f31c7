package unnamed;

import java.util.Hashtable;

/**
 * A named row of content parts, keyed by the field (child element name) each part fills.
 */
public final class ContentRow {
    public String name;
    public Hashtable values = new Hashtable(); // <String, SizedDataReader>

    public ContentRow(String name) {
        this.name = name;
    }
}
