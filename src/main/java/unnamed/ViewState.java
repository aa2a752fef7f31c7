package unnamed;

/**
 * Paging state of a flip view: x is the page count, flagA says a previous page can be had and
 * flagB a next one.
 */
public class ViewState {
	public int x;
	public boolean flagA;
	public boolean flagB;

	public final void copyFrom(ViewState other) {
		this.x = other.x;
		this.flagA = other.flagA;
		this.flagB = other.flagB;
	}
}
