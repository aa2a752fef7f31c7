/*
 * Shows a list of selectable items over a parent stage. onAttach turns the items gathered with
 * addItem into the inherited options array, numbering them and recording where separators fall.
 * open rebuilds and centres the menu, pushes it onto the parent and shows a companion popup
 * screen. Input arrives through matches or handleNavigation, and a selection closes the menu
 * before it runs the chosen item's action or reports its key to the handler.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu extends OptionList implements ByteMatcher {
	public static int darkColor = -16777216;
	public static int shadowColor = -9725741;
	public static int lightColor = -1;
	public static int accentColor = -13004289;
	private Vector items = new Vector(); // <MenuItem>
	public UiManager handler;
	public boolean numbered;
	/**
	 * Option indices marked for a separator line, each stored as both key and value; every
	 * onAttach rebuilds it.
	 */
	private Hashtable separators; // <Integer, Integer>
	private Stage parentEntry;
	private ContentScreen popup;

	public Menu(Component element) {
		super(element, false);
		backgroundColor = shadowColor;
		lowerColor = lightColor;
		body.foregroundColor = darkColor;
		textColor = 0xFF000000;
		highlightColor = accentColor;
		body.borderWidth = 1;
		if (UiManager.isTouchDevice()) {
			body.roundCorners = 0;
		} else {
			body.roundCorners = -1;
		}
		numbered = true;
		sizeToFit = true;
		focusable = true;
		popup = new ContentScreen();
		popup.firstForm.labelKey = 2;
		popup.secondForm.labelKey = 5;
		popup.commandHandler = this;
	}

	public final void addItem(MenuItem item) {
		items.addElement(item);
	}

	public final void removeAllItems() {
		items.removeAllElements();
	}

	public final void copyItemsTo(Vector target) {
		MiscUtils.appendAll(target, items);
	}

	public final int itemCount() {
		return items.size();
	}

	public final MenuItem getItem(int index) {
		return (MenuItem) items.elementAt(index);
	}

	public final void onAttach() {
		scrollOffset.col = scrollOffset.row = 0;
		MenuItem[] all = new MenuItem[items.size()];
		items.copyInto(all);
		// Separators (type 1) are counted first so the options array holds only selectable items.
		int separatorCount = 0;
		for (int i = 0; i < all.length; i++) {
			if (all[i].type == 1) {
				separatorCount++;
			}
		}
		separators = new Hashtable();
		options = new OptionItem[all.length - separatorCount];
		int optionIndex = 0;
		for (int position = 0; position < all.length; position++) {
			if (all[position].type != 1) {
				options[optionIndex] = new OptionItem();
				// The first nine options get " 1 " to " 9 " and the tenth gets " 0 ", matching the
				// digit keys in handleNavigation; later options show their plain text.
				if (numbered && optionIndex < 9) {
					options[optionIndex].title = new StringBuffer().append(" ").append(optionIndex + 1).append(" ").append(all[position].text).toString();
				} else if (numbered && optionIndex == 9) {
					options[optionIndex].title = new StringBuffer().append(" 0 ").append(all[position].text).toString();
				} else {
					options[optionIndex].title = all[position].text;
				}
				options[optionIndex++].value = all[position].value;
			} else {
				// The key is the index the next option will get, so items [A, separator, B] record
				// 1.
				Integer integer = new Integer(optionIndex);
				separators.put(integer, integer);
			}
		}
		visibleRows = options.length;
		disposeAll();
		super.onAttach();
	}

	private boolean isOpen() {
		return onStack;
	}

	public final boolean handleNavigation(byte type, byte key) {
		boolean handled = false;
		int hasText = 0;
		String text = null;
		if (type == 0) {
			if (key == 5) {
				text = getCurrentKey();
				hasText = 1;
				handled = true;
			} else if (key == 20) {
				handled = true;
			} else if (numbered && key >= 8 && key <= 17) {
				// Key 8 picks the tenth option, labelled 0, and keys 9 to 17 give indices 0 to 8,
				// so key 11 gives index 2, labelled 3. A digit past the last option falls through
				// to the inherited handling.
				int index = key != 8 ? key - 1 - 8 : 9;
				if (super.items != null && index < super.items.length) {
					setFocusIndex(index);
					text = getCurrentKey();
					hasText = 1;
					handled = true;
				}
			}
		}
		if (!handled) {
			handled = super.handleNavigation(type, key);
		} else {
			close();
			if (hasText != 0) {
				int itemHandled = 0;
				int focusedIndex;
				MenuItem item;
				// focusIndex counts options; each separator up to it moves the item one further on.
				focusedIndex = focusIndex;
				// Example: with items [A, separator, B, C] and focus on option 1, the separator at
				// position 1 lifts the index to 2, which is B.
				for (int i = 0; focusedIndex != -1 && i <= focusedIndex && i < items.size(); i++) {
					if (((MenuItem) items.elementAt(i)).type == 1) {
						focusedIndex++;
					}
				}
				if (focusedIndex != -1 && focusedIndex < items.size() && (item = (MenuItem) items.elementAt(focusedIndex)) != null && item.action != null) {
					// An item with an action counts as handled even when hasAction is false, so
					// the handler hears only about items that have no action.
					if (item.hasAction) {
						item.action.run();
					}
					itemHandled = 1;
				}
				if (itemHandled == 0 && handler != null) {
					handler.onItemSelected(this, text);
				}
			}
		}
		return handled;
	}

	public final void onShow() {
		showing = true;
		super.onShow();
	}

	public final void open(Stage parent) {
		parentEntry = parent;
		onAttach();
		popup.disposeAll();
		// Centred on the parent: a parent width of 240 and a menu width of 100 give column 70.
		bounds.position.col = (parent.bounds.size.maxX - bounds.size.maxX) / 2;
		bounds.position.row = (parent.bounds.size.maxY - bounds.size.maxY) / 2;
		// Flushing stays paused while the menu is pushed and the popup shown; close does the same
		// around removal.
		UiManager.getInstance().gameScreen.pauseFlush();
		parent.pushElement(this, true);
		UiManager.getInstance().showScreen(popup);
		UiManager.getInstance().gameScreen.resumeFlush(true);
	}

	public final void close() {
		if (isOpen()) {
			UiManager.getInstance().gameScreen.pauseFlush();
			UiManager.popScreen(popup);
			// Inactive, so the next push's setActive begins the row mode afresh where a press
			// past the last row ended it; the Enter key that this left on the page goes too.
			active = false;
			removeItem(command);
			parentEntry.removeElement(this);
			UiManager.getInstance().gameScreen.resumeFlush(true);
			onDetach();
			popup.onDetach();
		}
	}

	/**
	 * Draws a grey line at y across width when a separator was recorded for this option index,
	 * then restores the previous colour.
	 */
	public final void paintSeparator(int index, Graphics graphics, int x, int y, int width) {
		if (separators != null && separators.containsKey(new Integer(index))) {
			int color = graphics.getColor();
			graphics.setColor(-7829368);
			graphics.drawLine(x, y + 0, x + width, y + 0);
			graphics.setColor(color);
		}
	}

	/**
	 * A nonzero menuKey replaces the event: 2 acts as key 5 and selects the focused item, and any
	 * other value acts as key 20 and closes the menu.
	 */
	public final boolean matches(byte type, byte key, int menuKey) {
		boolean handled;
		if (menuKey != 0) {
			handled = handleNavigation((byte) 0, menuKey == 2 ? (byte) 5 : (byte) 20);
		} else {
			handled = handleNavigation(type, key);
		}
		return handled;
	}
}
