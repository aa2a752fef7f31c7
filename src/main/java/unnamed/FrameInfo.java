package unnamed;

/**
 * Text drawing parameters for FontRegistry: flags is the font size looked up, type the glyph set
 * index, length the style mask, fillColor the cell fill colour, shadowColor the shadow colour and
 * textColor the glyph colour. A colour of 0 is not drawn.
 */
public final class FrameInfo {
	public short flags;
	public byte type;
	public int length;
	public int fillColor;
	public int shadowColor;
	public int textColor;
}
