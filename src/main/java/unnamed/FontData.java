/*
 * Per-variant glyph data: image strip, cut masks, offsets, widths, extras and metrics.
 */
package unnamed;

public class FontData{

	public byte[] imageData;
	public ImageMask[] masks;

	public short[] offsets;
	public byte[] widths;
	public float[] extras;

	public short height;
	public short underlineOffset;
}
