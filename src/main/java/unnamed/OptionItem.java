package unnamed;

/**
 * One option of a list: the title shown and the value it stands for.
 */
public class OptionItem {

	public String title;

	public String value;

}
