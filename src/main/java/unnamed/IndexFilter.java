/*
 * Decides whether an integer index is accepted, returning true to keep it.
 */
package unnamed;

public interface IndexFilter {

	public boolean accept(int i);

}
