package unnamed;

/**
 * One list row: its key (value), the serialized item record painted for it, and whether it is
 * flagged.
 */
public class ArrayElement {

	public String key;

	public SizedDataReader content;

	public boolean flagged;

}
