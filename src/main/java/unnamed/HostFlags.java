/*
 * Holds border and icon flags read through static getters; the proxy argument is not stored.
 */
package unnamed;

public final class HostFlags{

	private boolean	border;
	private boolean	icon;

	public HostFlags(ConnectionHost proxy, boolean border, boolean icon){

		this.border = border;
		this.icon = icon;
	}

	public static boolean getBorder(HostFlags o){
		return o.border;
	}

	public static boolean getIcon(HostFlags o){
		return o.icon;
	}
}
