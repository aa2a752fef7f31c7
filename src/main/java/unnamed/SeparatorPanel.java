/*
 * Container that holds OptionList's body and paints its children with a separator line along the
 * bottom when the parent Widget asks for one. It also keeps children2, a second child list that
 * loadFromStream fills and that addChild mirrors once a collectable child arrives.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SeparatorPanel extends ComponentContainer {

	public Vector children2;

	public SeparatorPanel(Widget panel) {
		super(panel, false);
	}

	public final void paintOverlay(Graphics graphics, int x, int y, int width, int height, boolean saved) {
		// The focus colour (overlayColor while overlayActive), then the children's overlays.
		super.paintOverlay(graphics, x, y, width, height, saved);
	}

	/**
	 * The line runs along the bottom pixel row, inset by width/40 on each side: width 200 gives an
	 * inset of 5 and a line from x+5 to x+195. A parent that is not a Widget throws a
	 * ClassCastException, which the catch logs.
	 */
	public final void paintForeground(Graphics graphics, int x, int y, int width, int height, boolean saved) {
		paintChildren((byte) 1, graphics, x, y, saved);
		if (this.parent != null) {
			try {
				Widget panel = (Widget) this.parent;
				if (panel.showSeparator) {
					if (panel.separatorColor != 0) {
						int inset = width / 40;
						int remaining;
						if ((remaining = width - inset * 2) > 0) {
							int oldColor = graphics.getColor();
							graphics.setColor(panel.separatorColor);
							graphics.drawLine(x + inset, y + height - 1, x + width - inset, y + height - 1);
							graphics.setColor(oldColor);
						}
					}
				}
			} catch (Throwable err) {
				System.out.println("Exception happend while drawing seperator line!");
				err.printStackTrace();
			}
		}
	}

	public final boolean loadFromStream(SizedDataReader reader) throws IOException {
		return super.loadVector(reader, children2);
	}

	/**
	 * Children whose form is selectable are never mirrored. The first collectable other child
	 * creates children2, seeded with the current children, and every other child is then appended
	 * after super.addChild.
	 */
	public final void addChild(final Component element) {
		boolean isForm = element.form != null && UiManager.isSelectable(element.form);
		element.skipped = false;
		if (!isForm) {
			if (element.collectable && children2 == null) {
				children2 = new Vector();
				Component[] children = getChildren();
				for (int i = 0; i < children.length; i++) {
					children2.addElement(children[i]);
				}
			}
		}
		super.addChild(element);
		if (!isForm) {
			if (children2 != null) {
				children2.addElement(element);
			}
		}
	}

}
