/*
 * A dialog with a header row, holding an icon and a one-line label, above a scrollable multi-line
 * value text. The constructor styles both text fields and adds them as children. disposeAll then
 * does the layout: it fetches the icon for the dialog's kind, positions the label and icon in the
 * header, and fits the value field into the remaining height. Keys go to the value field first,
 * and paint draws the icon over the dialog's own painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconTextItem extends Dialog {

	public static int BLACK;
	public static int CLEAR;
	public static int SELECTED_COLOR;
	public static int WHITE;
	public static byte DEFAULT_ALIGN;
	public BaseItem labelField;
	public BaseItem valueField;
	public Image icon;
	private int iconX;
	private int iconY;
	
	static {
		BLACK = -16777216;
		CLEAR = 0;
		SELECTED_COLOR = -9725741;
		WHITE = -1;
		DEFAULT_ALIGN = 2;
	}
	
	public IconTextItem(String label, String value, byte style, EventListener handler) {
		super(style, handler);
		this.labelField = new BaseItem(this);
		this.valueField = new BaseItem(this);
		this.labelField.text = label;
		this.valueField.text = value;
		super.backgroundColor = IconTextItem.SELECTED_COLOR;
		super.lowerColor = IconTextItem.WHITE;
		this.valueField.textStyle.target.textColor = IconTextItem.BLACK;
		this.valueField.textStyle.target.fillColor = IconTextItem.CLEAR;
		this.valueField.textStyle.kind = IconTextItem.DEFAULT_ALIGN;
		this.valueField.wrapMode = 2;
		this.valueField.firstLine = 0;
		this.labelField.textStyle.target.textColor = IconTextItem.BLACK;
		this.labelField.textStyle.target.fillColor = IconTextItem.CLEAR;
		this.labelField.textStyle.kind = 1;
		this.labelField.verticalAlign = 2;
		this.addChild(this.labelField);
		this.addChild(this.valueField);
	}
	
	/**
	 * Lays out the header as the taller of the label and the icon. Both are centred in it, 3 px
	 * down from the top. For example, a label 20 high and an icon 16 high give a header of 20, a
	 * label row of 3 and an icon row of 20/2 - 8 + 3 = 5. The value area starts at the header
	 * height plus 4, is inset 4 px on each side and fills the rest of the height.
	 */
	public final void disposeAll() {
		super.disposeAll();
		// The icon must be non-null here, because its width is read at once to size the label.
		this.icon = this.getIcon(this.kind);
		// The label is left 4 px less than the space beside the icon.
		this.labelField.bounds.size.maxX = super.bounds.size.maxX - this.icon.getWidth() - 4;
		this.labelField.maxLines = 1;
		this.labelField.autoHeight = true;
		this.labelField.disposeAll();
		final int headerHeight = Math.max(this.labelField.bounds.size.maxY, this.icon.getHeight());
		this.labelField.bounds.position.row = headerHeight / 2 - this.labelField.bounds.size.maxY / 2 + 3;
		this.iconY = headerHeight / 2 - this.icon.getHeight() / 2 + 3;
		// the icon goes on the left for left-to-right text, otherwise on the right
		if (this.labelField.textStyle.level == 0) {
			this.iconX = 2;
			this.labelField.bounds.position.col = this.icon.getWidth() + 2;
		} else {
			this.iconX = super.bounds.size.maxX - this.icon.getWidth() - 2;
			this.labelField.bounds.position.col = 0;
		}
		this.valueField.bounds.position.row = headerHeight + 3 + 1;
		this.valueField.bounds.position.col = 4;
		this.valueField.bounds.size.maxX = super.bounds.size.maxX - 8;
		this.valueField.bounds.size.maxY = super.bounds.size.maxY - this.valueField.bounds.position.row;
		this.valueField.multiline = true;
		this.valueField.scrollable = true;
		this.valueField.disposeAll();
		// Value text at level 1 sets layout direction 1; any other level sets 0.
		super.layoutDirection = ((this.valueField.textStyle.level == 1) ? (byte) 1 : (byte) 0);
		this.valueField.focused = true;
		// If the value field's selectAll reports false, the text is scrolled to the top instead.
		if (!this.valueField.selectAll()) {
			this.valueField.scrollToTop();
		}
	}
	
	public final void finishChildren() {
		super.finishChildren();
		// With the icon dropped, paint skips it until the next layout loads it again.
		this.icon = null;
	}
	
	public final Component getFocusedChild() {
		return this.valueField;
	}
	
	/**
	 * The value field sees each key first, so its own scrolling takes priority over the dialog's
	 * handling.
	 */
	public final boolean handleNavigation(byte keyType, byte keyCode) {
		boolean handled = false;
		handled = this.valueField.handleNavigation(keyType, keyCode);
		if (!handled) {
			handled = super.handleNavigation(keyType, keyCode);
		}
		return handled;
	}
	
	public final void paint(Graphics g, int w, int h) {
		super.paint(g, w, h);
		if (this.icon != null) {
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			g.drawImage(this.icon, this.iconX, this.iconY, 20);
		}
	}
}
