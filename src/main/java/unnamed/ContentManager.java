/*
 * Keeps one shared store of content readers keyed by id, plus the time each id last changed.
 * getInstance creates the single instance on first use. An id holds either one reader, set by
 * addContent, or a Vector of named rows, built by addContentToRow, where each row maps row ids to
 * readers. Every add, and every removal that finds something, records the current time for that
 * id. onFinished logs each id that has both a time and content, then empties both tables.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ContentManager {
    private static ContentManager instance;
    private Hashtable contents = new Hashtable();
    private Hashtable timestamps = new Hashtable();

    public static ContentManager getInstance() {
        if (instance == null) {
            instance = new ContentManager();
        }
        return instance;
    }

    /**
     * An empty id or a null reader is ignored; adding again under the same id replaces the earlier
     * value and refreshes its time.
     */
    public final void addContent(String id, SizedDataReader content) {
        if (MiscUtils.isEmpty(id) || content == null) {
            return;
        }
        int len = MiscUtils.availableBytes(content);
        System.out.println("ContentManager.AddContent() - key: " + id + ", DataLen: " + len);
        this.contents.put(id, content);
        this.timestamps.put(id, new Long(System.currentTimeMillis()));
    }

    public final SizedDataReader getContent(String id) {
        if (MiscUtils.isEmpty(id)) {
            return null;
        }
        System.out.println("ContentManager.GetContent() - key: " + id);
        return (SizedDataReader) this.contents.get(id);
    }

    public final void removeContent(String id) {
        if (MiscUtils.isEmpty(id)) {
            return;
        }
        System.out.println("ContentManager.GetContent() - key: " + id);
        // The time is refreshed only when something was actually removed, and its timestamp entry
        // stays after the content is gone.
        if (this.contents.remove(id) != null) {
            this.timestamps.put(id, new Long(System.currentTimeMillis()));
        }
    }

    public final void addContentToRow(String id, String rowName, String rowId, SizedDataReader content) {
        if (MiscUtils.isEmpty(id) || MiscUtils.isEmpty(rowName) || MiscUtils.isEmpty(rowId) || content == null) {
            return;
        }
        int len = MiscUtils.availableBytes(content);
        // key only feeds the log line; storage is nested by id, then row name, then rowId.
        String key = String.valueOf(id) + "." + rowName + "." + rowId;
        System.out.println("ContentManager.addContentToRow() - key: " + key + ", DataLen: " + len);
        // A linear search finds the first row with a matching name and appends a new row when none
        // matches; for rows "a","b" and rowName "b" it stops at i=1.
        Vector rows = (Vector) this.contents.get(id);
        if (rows == null) {
            rows = new Vector();
        }
        ContentRow contentRow = null;
        int i = 0;
        while (true) {
            if (i >= rows.size()) {
                break;
            } else if (((ContentRow) rows.elementAt(i)).name.equals(rowName)) {
                contentRow = (ContentRow) rows.elementAt(i);
                break;
            } else {
                i++;
            }
        }
        if (contentRow == null) {
            contentRow = new ContentRow(rowName);
            rows.addElement(contentRow);
        }
        // A repeated rowId in the same row overwrites its earlier reader.
        contentRow.values.put(rowId, content);
        // Storing the vector back is what saves a newly created one; for an existing one it puts
        // the same object again.
        this.contents.put(id, rows);
        this.timestamps.put(id, new Long(System.currentTimeMillis()));
    }

    public final Vector getRows(String id) {
        if (MiscUtils.isEmpty(id)) {
            return null;
        }
        System.out.println("ContentManager.GetContent() - key: " + id);
        return (Vector) this.contents.get(id);
    }

    public final void removeContentsRow(String id, String rowName) {
        if (MiscUtils.isEmpty(id) || MiscUtils.isEmpty(rowName)) {
            return;
        }
        String key = String.valueOf(id) + "." + rowName;
        System.out.println("ContentManager.removeContentsRow() - key: " + key);
        // Only the first row with a matching name is removed, and only then does the time change;
        // a missing id or row leaves both tables untouched.
        Vector rows = (Vector) this.contents.get(id);
        if (rows != null) {
            int i = 0;
            while (true) {
                if (i < rows.size()) {
                    if (((ContentRow) rows.elementAt(i)).name.equals(rowName)) {
                        rows.removeElementAt(i);
                        this.timestamps.put(id, new Long(System.currentTimeMillis()));
                        return;
                    }
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    public final long getTimestamp(String id) {
        if (MiscUtils.isEmpty(id)) {
            return 0L;
        }
        // An empty id gives 0; a recorded time is returned as its millisecond value.
        Long result = (Long) this.timestamps.get(id);
        if (result != null) {
            return result.longValue();
        }
        return this.contents.contains(id) ? 1L : 0L;
    }

    private void saveAll() {
        // The walk is over timestamp keys, so content with no recorded time is not visited.
        Enumeration dateKeys = this.timestamps.keys();
        while (dateKeys.hasMoreElements()) {
            String key = (String) dateKeys.nextElement();
            Object content = this.contents.get(key);
            if (content != null) {
                System.out.println("Saving content with key " + key);
            }
        }
    }

    public final void onFinished() {
        System.out.println("ContentManager.onFinished()");
        // Clearing after saveAll leaves both tables empty for the next use.
        saveAll();
        this.contents.clear();
        this.timestamps.clear();
    }
}
