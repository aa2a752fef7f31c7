package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The text item (component types 1 and 8). Layout (disposeAll) breaks the text into lines with
 * the bitmap fonts and, when asked, sizes the item to them; paint draws the visible lines with
 * the alignment and writing direction of textStyle.
 */
public class BaseItem extends Component
{
	/** The text shown. */
	public String text;
	/** The text as the page defines it; loading it also sets text. */
	public String itemId;
	/**
	 * Text style: kind is the horizontal alignment (0 left, 1 right, 2 centre), level the writing
	 * direction (1 right to left), target the font (size, glyph set, style mask and colours).
	 */
	public Slot textStyle = FontRegistry.getInstance().createStyle();
	/** 0 top, 1 bottom, 2 centre. */
	public byte verticalAlign;
	/** The text is broken into lines at the item's width. */
	public boolean multiline;
	/** 2 breaks lines after spaces; otherwise a line breaks at any character. */
	public byte wrapMode;
	/** Most lines shown; 0 for no limit. */
	public int maxLines;
	/** Layout sets the width and the height from the text. */
	public boolean autoSize;
	/** Layout sets the height from the text and keeps the width. */
	public boolean autoHeight;
	/** Least width and height when sizing to the text. */
	public int widthHint;
	public int heightHint;
	/** Least number of lines the height holds when sizing to the text. */
	public int visibleCount;
	/** Space between the bounds and the text on each side. */
	public int padding = 2;
	/** Order among a stage's overlays: lower first. */
	public int priority;
	/** Index of the first line shown; scrollable items move it with the up and down keys. */
	public int firstLine;
	public boolean scrollable;
	/** Non-zero: the text is shifted left by revealed pixels (a ticker scrolls it). */
	public byte revealMode;
	public int revealed;
	/** Text is clipped to the bounds (false lets it draw past them). */
	public boolean clipped = true;
	/** Focus is shown on the item itself. */
	public boolean selectable;
	/** Set when the user changed the item; isModified reports and clears it. */
	public boolean modified;
	// Set by callers; no layout or paint rule reads them.
	public boolean singleLine;
	public boolean fillWidth;
	public boolean showAll;
	public boolean focusEnabled;
	public boolean repeatValues;
	public boolean stretch;
	public int order;
	public int motionDelta;
	public byte motionDirection;

	/** The text of the last layout, and the start of each line in it and its length. */
	private char[] lineChars = new char[0];
	private int[] lineStart = new int[0];
	private int[] lineLength = new int[0];
	private int[] lineWidth = new int[0];
	private int lineCount;
	private int lineHeight;

	public BaseItem(Component parent)
	{
		super(parent);
	}

	public short getComponentType()
	{
		return 1;
	}

	public boolean isSelectable()
	{
		return this.selectable && canFocus();
	}

	// ---------------------------------------------------------------- layout

	/**
	 * Breaks the text into lines, then sizes the item to them when autoSize or autoHeight is set.
	 */
	public void disposeAll()
	{
		super.disposeAll();
		FrameInfo font = this.textStyle.target;
		FontRegistry fonts = FontRegistry.getInstance();
		this.lineHeight = fonts.getLineHeight(font);
		int avail = this.bounds.size.maxX - 2 * this.padding;
		if (this.autoSize && (!this.multiline || avail <= 0))
		{
			// Measured against the room left on the screen.
			avail = UiManager.getInstance().gameScreen.getViewportWidth() - getLeft() - 2 * this.padding;
		}
		this.lineChars = this.text == null ? new char[0] : this.text.toCharArray();
		breakLines(this.lineChars, font, avail);
		int widest = 0;
		for (int i = 0; i < this.lineCount; i++)
		{
			if (this.lineWidth[i] > widest)
				widest = this.lineWidth[i];
		}
		int lines = Math.max(this.lineCount, this.visibleCount);
		int height = lines * this.lineHeight + 2 * this.padding;
		if (this.autoSize)
		{
			this.bounds.size.maxX = Math.max(widest + 2 * this.padding, this.widthHint);
			this.bounds.size.maxY = Math.max(height, this.heightHint);
		} else if (this.autoHeight)
		{
			this.bounds.size.maxY = Math.max(height, this.heightHint);
		}
		if (this.firstLine > Math.max(0, this.lineCount - getVisibleLines()))
			this.firstLine = Math.max(0, this.lineCount - getVisibleLines());
	}

	/**
	 * Lines end at a newline, and with multiline also where the next character would pass
	 * maxWidth; maxLines limits their number.
	 */
	private void breakLines(char[] chars, FrameInfo font, int maxWidth)
	{
		int cap = chars.length + 1;
		int[] starts = new int[cap];
		int[] lengths = new int[cap];
		int[] widths = new int[cap];
		int count = 0;
		int pos = 0;
		TextMeasure measure = new TextMeasure();
		FontRegistry fonts = FontRegistry.getInstance();
		while (pos < chars.length && (this.maxLines <= 0 || count < this.maxLines))
		{
			fonts.measureWrap(chars, font, pos, chars.length - pos, this.multiline ? Math.max(maxWidth, 1) : -1,
					this.wrapMode == 2, false, measure);
			int n = measure.charCount;
			if (n <= 0)
				n = 1;
			int shown = n;
			// A line's newline or breaking space is not drawn.
			while (shown > 0 && (chars[pos + shown - 1] == '\n' || chars[pos + shown - 1] == ' '))
				shown--;
			starts[count] = pos;
			lengths[count] = shown;
			widths[count] = shown == n ? measure.width : fonts.measureWidth(copy(chars, pos, shown), font);
			count++;
			pos += n;
		}
		this.lineStart = starts;
		this.lineLength = lengths;
		this.lineWidth = widths;
		this.lineCount = count;
	}

	private static char[] copy(char[] chars, int from, int length)
	{
		char[] part = new char[length];
		System.arraycopy(chars, from, part, 0, length);
		return part;
	}

	/**
	 * Lines that fit in the item's height, at least one.
	 */
	private int getVisibleLines()
	{
		if (this.lineHeight <= 0)
			return 1;
		return Math.max(1, (this.bounds.size.maxY - 2 * this.padding) / this.lineHeight);
	}

	public int getLineCount()
	{
		return this.lineCount;
	}

	/**
	 * Shows the first line.
	 */
	public void scrollToTop()
	{
		if (this.firstLine != 0)
		{
			this.firstLine = 0;
			invalidate(false);
		}
	}

	/**
	 * Scrolls so the last lines show; false when the whole text already fits.
	 */
	public boolean selectAll()
	{
		int last = this.lineCount - getVisibleLines();
		if (last <= 0)
			return false;
		this.firstLine = last;
		invalidate(false);
		return true;
	}

	/**
	 * Makes the item visible in its container: a stage that has it focused repaints it.
	 */
	public void scrollIntoView()
	{
		if (this.parent instanceof ComponentContainer)
			((ComponentContainer) this.parent).focusChild(this);
		invalidate(true);
	}

	/**
	 * Flips the item's value; a plain text item has none.
	 */
	public boolean toggle()
	{
		return false;
	}

	/**
	 * The select key flips the item's value.
	 */
	public boolean handleSelect()
	{
		return toggle();
	}

	// ---------------------------------------------------------------- keys

	/**
	 * A scrollable item moves its lines with up (1) and down (2).
	 */
	public boolean handleNavigation(byte keyCode, byte gameCode)
	{
		boolean handled = false;
		if (this.scrollable && keyCode == 0 && (gameCode == 1 || gameCode == 2))
		{
			int last = Math.max(0, this.lineCount - getVisibleLines());
			int next = this.firstLine + (gameCode == 2 ? 1 : -1);
			if (next >= 0 && next <= last)
			{
				this.firstLine = next;
				invalidate(true);
				handled = true;
			}
		}
		if (!handled)
			handled = super.handleNavigation(keyCode, gameCode);
		return handled;
	}

	// ---------------------------------------------------------------- paint

	public void paintContent(Graphics g, int x, int y, int w, int h, boolean isFocused)
	{
		if (this.clipped || !this.visible)
		{
			super.paintContent(g, x, y, w, h, isFocused);
			return;
		}
		// Unclipped: the text may draw past the bounds.
		g.translate(x, y);
		try
		{
			paint(g, w, h);
		} finally
		{
			g.translate(-x, -y);
		}
		paintFrame(g, x, y, w, h);
	}

	/**
	 * Background, then the visible lines from firstLine, placed by alignment and verticalAlign.
	 */
	public void paint(Graphics g, int w, int h)
	{
		super.paint(g, w, h);
		if (this.lineCount == 0)
			return;
		// What was laid out: a text input lays out its value in place of its text.
		char[] chars = this.lineChars;
		FontRegistry fonts = FontRegistry.getInstance();
		int visible = Math.min(getVisibleLines(), this.lineCount - this.firstLine);
		int blockHeight = visible * this.lineHeight;
		int y = this.padding;
		if (this.verticalAlign == 1)
			y = h - this.padding - blockHeight;
		else if (this.verticalAlign == 2)
			y = (h - blockHeight) / 2;
		for (int i = this.firstLine; i < this.firstLine + visible; i++)
		{
			int start = this.lineStart[i];
			int length = this.lineLength[i];
			if (start >= chars.length || length <= 0)
				break;
			int x = this.padding;
			// Right-to-left text starts at the right: swap left and right alignment.
			byte align = this.textStyle.kind;
			if (this.textStyle.level == 1 && align != 2)
				align = (byte) (1 - align);
			if (align == 1)
				x = w - this.padding - this.lineWidth[i];
			else if (align == 2)
				x = (w - this.lineWidth[i]) / 2;
			if (this.revealMode != 0)
				x -= this.revealed;
			fonts.drawText(g, chars, start, length, x, y, this.lineWidth[i], this.textStyle.target, this.textStyle.level);
			y += this.lineHeight;
		}
	}

	// ---------------------------------------------------------------- state

	public boolean isModified()
	{
		boolean changed = this.modified;
		this.modified = false;
		return changed;
	}

	/**
	 * Definition: short alignment (protocol 12 on), int cell fill colour (0 none), flag
	 * multiline, flag scrollable, str32 text, int font size (protocol 17 on).
	 */
	public boolean loadFromStream(SizedDataReader reader) throws IOException
	{
		boolean changed = super.loadFromStream(reader);
		if (PageClient.protocolVersion >= 12)
			this.textStyle.kind = (byte) reader.readShort();
		this.textStyle.target.fillColor = reader.readInt();
		this.multiline = reader.readFlag();
		this.scrollable = reader.readFlag();
		String defined = reader.readString();
		changed |= !MiscUtils.equalsNullSafe(defined, this.text, false);
		this.itemId = defined;
		this.text = defined;
		if (PageClient.protocolVersion >= 17)
			this.textStyle.target.fontSize = (short) reader.readInt();
		return changed;
	}

	public void writeState(PrefixedDataWriter writer) throws IOException
	{
		super.writeState(writer);
		if (PageClient.protocolVersion >= 12)
			writer.writeShort(this.textStyle.kind);
		writer.writeInt(this.textStyle.target.fillColor);
		writer.writeFlag(this.multiline);
		writer.writeFlag(this.scrollable);
		DataWriter.writeLabel(this, writer);
	}
}
