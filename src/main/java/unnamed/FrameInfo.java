package unnamed;

/**
 * Text drawing parameters for FontRegistry: flags is the font size looked up, type the glyph set
 * index, length the style mask, count the cell fill colour, size the shadow colour and offset the
 * glyph colour. A colour of 0 is not drawn.
 */
public final class FrameInfo {
	public short flags;
	public byte type;
	public int length;
	public int count;
	public int size;
	public int offset;
}
