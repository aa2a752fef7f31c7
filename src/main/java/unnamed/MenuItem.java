package unnamed;

/**
 * One menu entry. Type 1 is a separator; other types are options showing text and standing for
 * value. An entry with an action runs it when chosen, but only while hasAction is set.
 */
public class MenuItem {

	public byte type;

	public String text;

	public String value;

	public Runnable action;

	public boolean hasAction;

}
