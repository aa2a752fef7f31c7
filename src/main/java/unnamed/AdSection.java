/*
 * Plain holder pairing a Rect of bounds with a Hashtable of properties.
 */
package unnamed;

import java.util.Hashtable;

public final class AdSection{

	public Rect	bounds;

	public Hashtable properties;

	public AdSection(){
	}
}
