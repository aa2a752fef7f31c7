/*
 * Drop-down selection field: a text box shows the selected option's title next to a painted arrow,
 * and an OptionList pops up as a separate stage element for picking a value. disposeAll lays out
 * both parts, choosing how many rows fit and whether the list sits below or above the field. The
 * select key opens the list with OK and Cancel soft keys; setSelected, key 20 or a key release
 * closes it and removes those keys. selected holds the current value; committed and saved are
 * snapshots taken in onShowChildren and initChildren, for isModified and for the revert in
 * pauseChildren.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SelectField extends ComponentContainer {

	/**
	 * Snapshot of selected taken in onShowChildren; isModified compares against it.
	 */
	public String committed;

	public String defaultValue;

	private MessageItem cmdOk;

	private MessageItem cmdCancel;

	public int color = 0xff000000;

	public BaseItem textBox;

	public OptionList optionList;

	/**
	 * Width in pixels reserved beside the text box for the arrow, and the arrow's span in paint.
	 */
	public byte size = 18;

	/**
	 * When set, pauseChildren restores selected from saved, the value captured by initChildren.
	 */
	public boolean revertPending;

	public String selected;

	public String saved;

	/**
	 * True when the list fits below the field; the list is then placed under the field, otherwise
	 * above it.
	 */
	private boolean dropUp;

	public SelectField(Component parent) {
		super(parent, false);
		this.textBox = new BaseItem(this);
		this.textBox.selectable = true;
		// The list has no parent, so its sizeToFit width is capped at the screen width; the true
		// flag gives it the scrolling ticker body.
		this.optionList = new OptionList(null, true);
		this.optionList.owner = this;
		this.optionList.selectField = this;
		this.optionList.visible = false;
		this.optionList.sizeToFit = true;
		this.optionList.layoutMode = 2;
		addChild(this.textBox);
	}

	/**
	 * When selected differs from committed, selected is set back to committed and a change is
	 * reported, in addition to any change super reports.
	 */
	public final boolean isModified() {
		boolean changed = super.isModified();
		if (!MiscUtils.equalsNullSafe(this.committed, this.selected, false)) {
			this.selected = this.committed;
			changed = true;
		}
		return changed;
	}

	public final void onShowChildren() {
		super.onShowChildren();
		this.committed = this.selected;
	}

	public final boolean hasValue() {
		if (!MiscUtils.isEmpty(this.committed)) {
			return true;
		}
		return false;
	}

	public final void initChildren() {
		super.initChildren();
		this.saved = this.selected;
	}

	public final void pauseChildren() {
		super.pauseChildren();
		if (this.revertPending) {
			this.selected = this.saved;
			updateText(this.selected);
		}
	}

	public final short getComponentType() {
		return 4;
	}

	/**
	 * Lays out the text box beside the arrow, then sizes, fills and places the option list; the
	 * text box leaves size pixels for the arrow, on the left when layoutDirection is 1.
	 */
	public final void disposeAll() {
		Rect inner = getBounds();
		this.textBox.bounds.position.col = this.layoutDirection == 1 ? inner.position.col + this.size
				: inner.position.col;
		this.textBox.bounds.position.row = inner.position.row;
		this.textBox.bounds.size.maxX = inner.size.maxX - this.size;
		this.textBox.bounds.size.maxY = inner.size.maxY;
		this.textBox.revealMode = 0;
		this.textBox.textStyle.kind = 0;
		this.textBox.maxLines = 0;
		this.textBox.revealed = 0;
		int screenHeight = UiManager.getInstance().gameScreen.getHeight();
		int itemHeight = this.optionList.getItemHeight();
		// Space above and below the field, each reduced by one row.
		int top = getTop() - itemHeight;
		int bottom = screenHeight - (getTop() + this.bounds.size.maxY) - itemHeight;
		int maxHeight = Math.max(top, bottom);
		int numOptions;
		// Show as many rows (at most 8) as fit above or below the field
		int height = (numOptions = this.optionList.options == null ? 1 : this.optionList.options.length < 8 ? this.optionList.options.length : 8) * itemHeight;
		// Drops rows one at a time until they fit the larger space, never below one row. Example:
		// itemHeight 20, top 50 and bottom 70 give maxHeight 70; five options try 100, then 80,
		// then 60, so 3 rows fit.
		if (numOptions > 1) {
			do {
				height = numOptions * itemHeight;
				if (height > maxHeight) {
					numOptions--;
				}
			} while (numOptions > 1 && height > maxHeight);
			height = numOptions * itemHeight;
		}
		// In that example 60 <= 70, so the list goes below; a height that fits only above puts it
		// above.
		this.dropUp = height <= bottom;
		this.optionList.bounds.size.maxX = this.bounds.size.maxX;
		this.optionList.visibleRows = numOptions;
		this.optionList.focusable = true;
		this.optionList.selectMode = 0;
		// The list copies the text box's font and direction so its rows match the field; a text
		// level of 0 becomes 1 when bidi is on.
		this.optionList.body.textStyle.target.styleMask = this.textBox.textStyle.target.styleMask;
		this.optionList.body.textStyle.level = this.textBox.textStyle.level;
		this.optionList.body.textStyle.target.glyphSet = this.textBox.textStyle.target.glyphSet;
		this.optionList.body.textStyle.target.fontSize = this.textBox.textStyle.target.fontSize;
		this.optionList.body.wrapMode = this.textBox.wrapMode;
		this.optionList.layoutDirection = this.layoutDirection;
		if (this.optionList.body.textStyle.level == 0 && UiManager.isBidiEnabled()) {
			this.optionList.body.textStyle.level = 1;
		}
		// disposeAll rebuilds the rows from options before setSelected looks for the current value
		// among them.
		this.optionList.disposeAll();
		this.optionList.reset();
		this.optionList.setSelected(this.selected);
		// No row matched selected: with no defaultValue the first option becomes the value; with
		// one, updateText shows the defaultValue as placeholder text.
		if (this.optionList.focusIndex == -1) {
			if (MiscUtils.isEmpty(this.defaultValue) && !MiscUtils.isEmpty(this.optionList.options)) {
				this.selected = this.optionList.options[0].value;
				this.optionList.setSelected(this.selected);
			}
		}
		// Starts the list hidden and removes any soft keys it left.
		this.optionList.hideOptions();
		// The list is at least as wide as the field, and the body at most 2 pixels narrower than
		// the item panel.
		if (this.optionList.bounds.size.maxX < this.bounds.size.maxX) {
			this.optionList.bounds.size.maxX = this.bounds.size.maxX;
			this.optionList.itemPanel.bounds.size.maxX = this.optionList.getBounds().size.maxX;
		}
		if (this.optionList.body.bounds.size.maxX < this.optionList.itemPanel.bounds.size.maxX - 2) {
			this.optionList.body.bounds.size.maxX = this.optionList.itemPanel.bounds.size.maxX - 2;
		}
		int parentX = this.parent != null ? this.parent.bounds.position.col : 0;
		int availWidth = this.parent != null ? this.parent.bounds.size.maxX : UiManager.getInstance().gameScreen.getWidth();
		int optionWidth;
		int x;
		// Direction 1 aligns the list's right edge with the field, clamped at 0. Otherwise it
		// starts at the field's x and shifts left to stay within availWidth. Both add parentX.
		if (this.layoutDirection == 1) {
			optionWidth = this.optionList.bounds.size.maxX;
			// Example: a field right edge of 100 and a list width of 120 give x = -20, clamped to
			// 0.
			if ((x = this.bounds.getRight() - optionWidth) < 0) {
				x = 0;
			}
			this.optionList.bounds.position.col = parentX + x;
		} else {
			x = this.bounds.position.col;
			// Example: field x 50, list width 120 and availWidth 150 give 170 > 150, so x becomes
			// 30.
			if (x + (optionWidth = this.optionList.bounds.size.maxX) > availWidth) {
				x = availWidth - optionWidth;
			}
			this.optionList.bounds.position.col = parentX + x;
		}
		// Below the field or above it, with a 2 pixel gap either way.
		if (this.dropUp) {
			this.optionList.bounds.position.row = getTop() + (this.bounds.size.maxY + 2);
		} else {
			this.optionList.bounds.position.row = getTop() - (this.optionList.bounds.size.maxY + 2);
		}
		updateText(this.selected);
		super.disposeAll();
		// Flags the list for another layout after the field's own layout.
		this.optionList.needsLayout = true;
	}

	public final void onDetach() {
		super.onDetach();
		this.cmdCancel = null;
		this.cmdOk = null;
	}

	/**
	 * Draws the drop arrow in color, or nothing when color is 0: a downward triangle size-4 pixels
	 * wide and 4 high, centred vertically. It sits at the left edge under layoutDirection 1,
	 * otherwise 2 pixels right of the text box. With size 18 the tip is 7 pixels in. The graphics
	 * colour is restored afterwards.
	 */
	public final void paint(Graphics graphics, int width, int height) {
		if (this.color != 0) {
			int startx = 0;
			int starty = 0;
			int oc = graphics.getColor();
			graphics.setColor(this.color);
			if (this.layoutDirection == 1) {
				startx = 1;
			} else {
				startx = this.textBox.bounds.size.maxX + 2;
			}
			starty = height / 2 - 2;
			int s = (this.size - 4) / 2;
			graphics.drawLine(startx, starty, startx + s, starty + 4);
			graphics.drawLine(startx + s, starty + 4, startx + this.size - 4, starty);
			graphics.drawLine(startx, starty, startx + this.size - 4, starty);
			graphics.setColor(oc);
		}
	}

	/**
	 * A visible list sees the event first. Character 5 of event type 0 opens the list from the
	 * current value even if the list consumed the event; anything still unconsumed goes to super.
	 */
	public final boolean handleNavigation(byte eventType, byte character) {
		boolean eventConsumed = false;
		if (this.optionList.visible) {
			eventConsumed = this.optionList.handleNavigation(eventType, character);
		}
		switch (eventType) {
		case 0:
			switch (character) {
			case 5:
				this.optionList.setSelected(this.selected);
				this.optionList.flushSelection();
				openOptions();
				eventConsumed = true;
				break;
			}
			break;
		}
		if (!eventConsumed) {
			eventConsumed = super.handleNavigation(eventType, character);
		}
		return eventConsumed;
	}

	/**
	 * The soft key is made only when there are options.
	 */
	public final void updateCommands() {
		if (!MiscUtils.isEmpty(this.optionList.options)) {
			this.command = createCommand(this.command, (byte) 2, (byte) 9, null);
		}
	}

	/**
	 * Writes the short 1, then the selected value, which may be null.
	 */
	public final void writeOwnState(PrefixedDataWriter outputStream) throws IOException {
		outputStream.writeShort(1);
		outputStream.writeString(this.selected);
	}

	/**
	 * A change means different references with either side null, or unequal strings; equal strings
	 * in different objects are not a change. The label is refreshed and the list closed every
	 * time, but listeners are told only on a change.
	 */
	public final void setSelected(String text) {
		boolean changed = false;
		if (this.selected != text) {
			changed = true;
			if (this.selected != null && text != null) {
				changed = !this.selected.equals(text);
			}
		}
		this.selected = text;
		updateText(this.selected);
		closeOptions();
		if (changed) {
			ConnectionHost.getInstance().notifyChanged(this);
		}
	}

	/**
	 * For event type 0, key 20 closes the list and is consumed. On a key release, keys 1 and 2 are
	 * consumed and the list stays open; any other key closes it and is not consumed.
	 */
	public final boolean handleEvent(byte type, byte key, boolean down) {
		boolean eventConsumed = false;
		if (type == 0) {
			if (key == 20) {
				closeOptions();
				eventConsumed = true;
			}
			if (!eventConsumed && !down && !(eventConsumed = key == 1 || key == 2)) {
				closeOptions();
			}
		}
		return eventConsumed;
	}

	/**
	 * The list's Cancel soft key closes it as key 20 does, keeping the value; other soft keys as
	 * the element's.
	 */
	public final boolean accept(MessageItem item) {
		if (item != null && item == this.cmdCancel) {
			return handleEvent((byte) 0, (byte) 20, true);
		}
		return super.accept(item);
	}

	/**
	 * Resets the shared ActionHandler state, then has it read this field's options from the
	 * stream; always returns true.
	 */
	public final boolean loadChildren(SizedDataReader inputStream) throws IOException {
		ActionHandler.reset();
		ActionHandler.readOptions(this, inputStream);
		return true;
	}

	/**
	 * With no focused row, the first option is focused. The list is pushed only when the field is
	 * on a stage, but the OK and Cancel soft keys are made either way.
	 */
	private void openOptions() {
		if (!MiscUtils.isEmpty(this.optionList.options)) {
			if (this.optionList.focusIndex == -1) {
				this.optionList.setSelected(this.optionList.options[0].value);
			}
			Stage stage;
			if ((stage = getStage()) != null) {
				stage.pushElement(this.optionList, false);
			}
			this.cmdOk = createCommand(this.cmdOk, (byte) 2, (byte) 2, null);
			this.cmdCancel = createCommand(this.cmdCancel, (byte) 3, (byte) 5, null);
		} else {
			System.out.println("No options available");
		}
	}

	/**
	 * Undoes openOptions: takes the list off the stage, hides it, redraws the field and removes
	 * both soft keys; it also runs when the list is not open.
	 */
	private void closeOptions() {
		Stage stage;
		if ((stage = getStage()) != null) {
			stage.removeElement(this.optionList);
		}
		this.optionList.hideOptions();
		invalidate(true);
		removeItem(this.cmdOk);
		removeItem(this.cmdCancel);
	}

	/**
	 * The label falls back in order: the title of the option whose value is text, then
	 * defaultValue as given, then the title of the list's current key, then the empty string. The
	 * text box is laid out again for the new text.
	 */
	private void updateText(String text) {
		BaseItem label = null;
		OptionItem selectedOption;
		if ((selectedOption = this.optionList.findOption(text)) != null) {
			label = this.textBox;
			label.text = selectedOption.title;
		} else {
			if (this.defaultValue != null) {
				label = this.textBox;
				label.text = this.defaultValue;
			} else {
				selectedOption = this.optionList.findOption(this.optionList.getCurrentKey());
				label = this.textBox;
				label.text = selectedOption != null ? selectedOption.title : "";
			}
		}
		this.textBox.disposeAll();
	}

}
