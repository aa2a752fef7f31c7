/*
 * Element with selected and enabled flags; createSolid yields kind 2 and createOutline kind 1,
 * both unselected and disabled.
 */
package unnamed;

public class Style extends Element{

	public boolean	selected;
	public boolean	enabled;

	public Style(){
	}

	public Style(byte kind, boolean selected, boolean enabled){
		this.kind = kind;
		this.selected = selected;
		this.enabled = enabled;
	}

	public static Style createSolid(){
		return new Style((byte)2, false, false);
	}

	public static Style createOutline(){
		return new Style((byte)1, false, false);
	}
}
