package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Drop-down list body. disposeAll() turns each option into an ArrayElement holding a serialized item
 * record and the option's value.
 */
public class OptionList extends Widget {

	public OptionItem[] options;

	public BaseItem body;

	private int spacing;

	public boolean sizeToFit;

	private boolean wideLayout;

	/**
	 * A wide layout uses a scrolling TickerScreen, otherwise an unclipped BaseItem. Both start as
	 * one row with two visible.
	 */
	public OptionList(Component parent, boolean wideLayout) {
		super(parent);
		this.wideLayout = wideLayout;
		if (this.wideLayout) {
			TickerScreen td = new TickerScreen(this);
			td.scrolling = true;
			td.revealMode = 1;
			this.body = td;
		} else {
			this.body = new BaseItem(this);
			this.body.clipped = false;
		}
		this.body.maxLines = 1;
		this.body.visibleCount = 2;
		this.body.autoHeight = true;
		this.body.textStyle.kind = 0;
		this.body.selectable = true;
		this.spacing = 4;
		// The list is as tall as its visible rows.
		this.centered = true;
	}

	/**
	 * Rebuilds items from options. Null or empty options leave items null.
	 */
	public void disposeAll() {
		this.itemPanel = null;
		this.body.text = null;
		this.body.disposeAll();
		this.items = null;
		if (this.options != null && this.options.length > 0) {
			this.items = new ArrayElement[this.options.length];
			for (int i = 0; i < this.options.length; i++) {
				this.items[i] = new ArrayElement();
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				PrefixedDataWriter dataOutputStream = new PrefixedDataWriter(byteArrayOutputStream);
				try {
					// The record layout follows the protocol version: a leading short only from
					// version 12 on, and the wide layout appends a byte, two longs and two null
					// strings (DataWriter.writeLink's url and ad xml). Field order must match what
					// the reader expects.
					if (PageClient.protocolVersion >= 12) {
						dataOutputStream.writeShort(0);
					}
					dataOutputStream.writeInt(0);
					dataOutputStream.writeFlag(false);
					dataOutputStream.writeFlag(false);
					dataOutputStream.writeString(this.options[i].title);
					dataOutputStream.writeInt(this.body.textStyle.target.fontSize);
					if (this.wideLayout) {
						dataOutputStream.writeByte(0);
						dataOutputStream.writeLong(0L);
						dataOutputStream.writeLong(0L);
						dataOutputStream.writeString(null);
						dataOutputStream.writeString(null);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				this.items[i].content = SizedDataReader.wrap(byteArrayOutputStream.toByteArray());
				this.items[i].key = this.options[i].value;
			}
		}
		// Widen the list so the longest option fits, capped at the available width
		if (this.sizeToFit) {
			int width = 0;
			int maxWidth = this.parent != null ? this.parent.bounds.size.maxX : UiManager.getInstance().gameScreen.getWidth();
			TextMeasure textMeasure = new TextMeasure();
			for (int j = 0; this.options != null && j < this.options.length; j++) {
				if (this.options[j].title != null) {
					char[] chars = this.options[j].title.toCharArray();
					FontRegistry.getInstance().measureWrap(chars, this.body.textStyle.target, 0,
							this.options[j].title.length(), maxWidth, false, true, textMeasure);
					// Null titles are skipped; width keeps the largest measured value.
					if (width < textMeasure.width) {
						width = textMeasure.width;
					}
				}
			}
			width += this.spacing;
			this.bounds.size.maxX = width;
			Rect inner = this.getBounds();
			// Adds twice the gap between outer and inner width. Example: width=100 and inner 90 give
			// 100+20=120, then capped at maxWidth.
			width += (width - inner.size.maxX) * 2;
			if (width > maxWidth) {
				width = maxWidth;
			}
			this.bounds.size.maxX = width;
			this.body.bounds.size.maxX = inner.size.maxX;
			// The separator wraps the body at the body's size.
			this.itemPanel = new SeparatorPanel(this);
			this.itemPanel.anchor = 0;
			this.itemPanel.bounds.size.maxX = this.body.bounds.size.maxX;
			this.itemPanel.bounds.size.maxY = this.body.bounds.size.maxY;
			this.itemPanel.addChild(this.body);
		}
		// Runs last so the base refresh sees the new items and separator.
		super.disposeAll();
	}

	public final void onDetach() {
		super.onDetach();
		this.items = null;
	}

	/**
	 * Brings the page of the focused row into view and shows the list, before SelectField pushes it.
	 */
	public final void flushSelection() {
		layoutVisible();
		this.visible = true;
	}

	/**
	 * Leaves the key mode the stage push started and hides the list; the soft keys it made while
	 * shown (Enter, Back to list) go with it.
	 */
	public final void hideOptions() {
		setActive(false);
		removeItem(this.pendingItem);
		this.pendingItem = null;
		removeItem(this.command);
		this.visible = false;
	}

	/**
	 * Clears the label and refreshes the body so the height is that of an empty row.
	 */
	public final int getItemHeight() {
		this.body.text = null;
		this.body.disposeAll();
		return this.body.bounds.size.maxY;
	}

	/**
	 * Returns null when no option has this value.
	 */
	public final OptionItem findOption(String value) {
		OptionItem optionItem = null;
		int i;
		if ((i = indexOf(value)) != -1) {
			optionItem = this.options[i];
		}
		return optionItem;
	}

}
