/*
 * A text entry item. It shows its display text, or a row of '*' of the same length for a password,
 * and draws a pen icon while focused. An editing key opens a native TextBox. Ok stores the edited
 * value and Cancel drops it; both then lay the item out again and return to the previous screen.
 * value holds the raw text and displayText its bidi-reordered form. saveState and isModified
 * snapshot and restore that pair, and writeOwnState and readOwnState persist it.
 */
package unnamed;

import com.velteto.client.Client;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class TextInputItem extends BaseItem implements CommandListener {

	/**
	 * Capped at 4096 when the editor is opened.
	 */
	public int maxLength;
	public String displayText;
	public String value;
	public String savedDisplayText;
	public String savedValue;
	public byte constraints;
	public boolean password;
	/**
	 * Set by setValue and persisted by writeOwnState.
	 */
	private boolean changed;
	private boolean hasText;
	private EditorCommands editor;
	private Image penIcon;
	private Displayable previousScreen;
	
	public TextInputItem(Component parent) {
		super(parent);
		this.maxLength = 256;
		this.constraints = 0;
		super.autoHeight = true;
		// At least one line high and framed, so that an empty input's box shows.
		super.visibleCount = 1;
		super.borderWidth = 1;
		this.penIcon = ImageCache.load("/pen.png", true);
	}
	
	public final boolean hasValue() {
		return !MiscUtils.isEmpty(this.value);
	}
	
	public final short getComponentType() {
		return 6;
	}
	
	public final boolean handleNavigation(byte keyType, byte keyCode) {
		boolean handled = false;
		// Key type 0 with codes 5 or 8 to 19 opens the editor; other keys go to the base item.
		if (keyType == 0 && (keyCode == 5 || (keyCode >= 8 && keyCode <= 17) || keyCode == 18 || keyCode == 19)) {
			this.openEditor();
			handled = true;
		}
		if (!handled) {
			handled = super.handleNavigation(keyType, keyCode);
		}
		return handled;
	}
	
	private void openEditor() {
		// 0x10000 is TextField.PASSWORD
		final int type = (this.password ? (this.constraints | 0x10000) : this.constraints);
		// For example, a maxLength of 10000 opens an editor limited to 4096 characters.
		final int maxSize = (this.maxLength > 4096) ? 4096 : this.maxLength;
		try {
			(this.editor = new EditorCommands()).textBox = new TextBox("", this.value, maxSize, type);
			this.editor.okCommand = new Command("Ok", 4, 0);
			this.editor.cancelCommand = new Command("Cancel", 3, 1);
			this.editor.textBox.addCommand(this.editor.okCommand);
			this.editor.textBox.addCommand(this.editor.cancelCommand);
			this.editor.textBox.setCommandListener(this);
			// Remembered so that closing the editor can return to this screen.
			this.previousScreen = Display.getDisplay(Client.getInstance()).getCurrent();
			UiManager.getInstance().setCurrent(this.editor.textBox);
		} catch (Throwable t) {
			// Any failure leaves the editor null.
			this.editor = null;
		}
	}
	
	/**
	 * Only the editor's own Ok and Cancel are acted on, compared by identity, and the editor must
	 * still be open. Ok strips direction marks from the text before storing it.
	 */
	public final void commandAction(Command cmd, Displayable screen) {
		boolean shouldClose = false;
		if (cmd == this.editor.okCommand) {
			this.setValue(TextBidi.stripDirectionMarks(this.editor.textBox.getString()));
			shouldClose = true;
		} else if (cmd == this.editor.cancelCommand) {
			shouldClose = true;
		}
		if (shouldClose) {
			// The item is laid out again with the new text before the previous screen returns.
			this.disposeAll();
			this.invalidate(true);
			UiManager.getInstance().setCurrent(this.previousScreen);
			this.editor = null;
		}
	}
	
	/**
	 * Lays out the base item with displayText, or with a row of '*' of the same length for a
	 * password, so "abc" becomes "***". It then puts the original text back. An empty or null
	 * displayText leaves the text unchanged.
	 */
	public final void disposeAll() {
		final String previousText = this.text;
		this.hasText = (this.displayText != null && this.displayText.length() > 0);
		if (this.hasText) {
			if (!this.password) {
				this.text = this.displayText;
			} else {
				final StringBuffer text = new StringBuffer(this.displayText);
				for (int i = 0; i < text.length(); ++i) {
					text.setCharAt(i, '*');
				}
				this.text = text.toString();
			}
		}
		super.disposeAll();
		this.text = previousText;
	}
	
	public final void finishChildren() {
		super.finishChildren();
		this.editor = null;
	}
	
	/**
	 * If the display text or value differs from the saved snapshot, the saved pair is restored and
	 * true is returned. The base item's own result also counts.
	 */
	public final boolean isModified() {
		boolean changed = super.isModified();
		if (!MiscUtils.equalsNullSafe(this.savedDisplayText, this.displayText, false) || !MiscUtils.equalsNullSafe(this.savedValue, this.value, false)) {
			this.displayText = this.savedDisplayText;
			this.value = this.savedValue;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Takes the snapshot that isModified compares against and restores.
	 */
	public final void saveState() {
		this.savedDisplayText = this.displayText;
		this.savedValue = this.value;
		if (this.active && (this.displayText == null || this.displayText.length() == 0) && this.visible) {
			System.out.println(new StringBuffer().append("Text content loaded: ").append(this.value).toString());
		}
	}
	
	public final void onFocus() {
		if (this.active && this.displayText != null) {
			this.scrollIntoView();
		}
	}
	
	/**
	 * When the base item does not handle the select, only the pen icon's on-screen rectangle is
	 * repainted, so this always returns true.
	 */
	public final boolean handleSelect() {
		boolean handled = true;
		if (!(handled = super.handleSelect())) {
			this.invalidate(false, this.computeIconRect(true), true);
			handled = true;
		}
		return handled;
	}
	
	public final void paint(Graphics graphics, int w, int h) {
		super.paint(graphics, w, h);
		if (super.focused && this.penIcon != null) {
			final Rect penRect = this.computeIconRect(false);
			// Transform 2 is Sprite.TRANS_MIRROR and flips the pen for layout direction 1; anchor
			// 20 is TOP | LEFT.
			graphics.drawRegion(this.penIcon, 0, 0, penRect.size.maxX, penRect.size.maxY, (super.layoutDirection == 1) ? 2 : 0, penRect.position.col, penRect.position.row, 20);
		}
	}
	
	public final void readOwnState(SizedDataReader inputStream) throws IOException {
		// Version 1 or lower carries no data. Version 2 adds value and display text. Version 3
		// adds the changed flag as the string "true" or "false", matching writeOwnState.
		final short version = inputStream.readShort();
		// Version 1 or lower leaves all three fields as they were.
		if (version > 1) {
			this.value = inputStream.readString();
			this.displayText = inputStream.readString();
			if (version > 2) {
				this.changed = inputStream.readString().equals("true");
			} else {
				this.changed = false;
			}
		}
	}
	
	public final void writeOwnState(PrefixedDataWriter writer) throws IOException {
		writer.writeShort(3);
		writer.writeString(this.value);
		writer.writeString(this.displayText);
		writer.writeString(this.changed ? "true" : "false");
	}
	
	/**
	 * Centres the icon vertically and places it 1 px from the right edge, or from the left for
	 * layout direction 1. The absolute form adds the item's own position and getLeft and getTop,
	 * for repainting on screen. For example, bounds of 120x30 and a 16x16 icon in left-to-right
	 * layout give row 30/2 - 8 = 7 and col 120 - 16 - 1 = 103.
	 */
	private Rect computeIconRect(boolean calculateAbsolute) {
		final Rect iconRect = this.getBounds();
		final int iconWidth = (this.penIcon != null) ? this.penIcon.getWidth() : 0;
		final int iconHeight = (this.penIcon != null) ? this.penIcon.getHeight() : 0;
		if (calculateAbsolute) {
			iconRect.position.row += iconRect.size.maxY / 2 - iconHeight / 2;
		} else {
			iconRect.position.row = iconRect.size.maxY / 2 - iconHeight / 2;
		}
		if (calculateAbsolute) {
			iconRect.position.col += this.getLeft() + ((super.layoutDirection == 1) ? 1 : (iconRect.size.maxX - iconWidth - 1));
			iconRect.position.row += this.getTop();
		} else {
			iconRect.position.col = ((super.layoutDirection == 1) ? 1 : (iconRect.size.maxX - iconWidth - 1));
		}
		iconRect.size.maxX = iconWidth;
		iconRect.size.maxY = iconHeight;
		return iconRect;
	}
	
	private void setValue(String newValue) {
		// Only a different value, or a first value, marks the item changed and is sent as its
		// change event. The display text is the value reordered for its bidi level.
		if (this.value == null || !this.value.equals(newValue)) {
			this.changed = true;
			this.value = newValue;
			this.displayText = TextBidi.reorder(this.value, super.textStyle.level);
			super.modified = this.changed;
			ConnectionHost.getInstance().notifyChanged(this);
		}
	}
	
	/**
	 * Holds the open editor's text box and its two commands, which commandAction compares by
	 * identity.
	 */
	private static final class EditorCommands {

		public TextBox textBox;
		public Command okCommand;
		public Command cancelCommand;
	}
}
