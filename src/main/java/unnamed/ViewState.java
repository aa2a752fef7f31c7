package unnamed;

/**
 * Paging state of a flip view: pageCount is the page count, hasPrevious says a previous page can be
 * had and hasNext a next one.
 */
public class ViewState {
	public int pageCount;
	public boolean hasPrevious;
	public boolean hasNext;

	public final void copyFrom(ViewState other) {
		this.pageCount = other.pageCount;
		this.hasPrevious = other.hasPrevious;
		this.hasNext = other.hasNext;
	}
}
