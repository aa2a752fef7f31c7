package unnamed;

/**
 * Text drawing parameters for FontRegistry: fontSize is the font size looked up, glyphSet the glyph
 * set index, styleMask the style mask, fillColor the cell fill colour, shadowColor the shadow
 * colour and textColor the glyph colour. A colour of 0 is not drawn.
 */
public final class FrameInfo {
	public short fontSize;
	public byte glyphSet;
	public int styleMask;
	public int fillColor;
	public int shadowColor;
	public int textColor;
}
