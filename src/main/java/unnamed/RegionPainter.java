package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints the strips GraphicsUtils.paintRoundedRegion splits a rounded rectangle into. canvas is
 * where it paints and originX/originY/areaWidth/areaHeight the whole area, for painters whose
 * strips depend on their place in it. scratch receives the clipped strip before each call.
 */
public abstract class RegionPainter
{
	public Graphics canvas;
	public int originX;
	public int originY;
	public int areaWidth;
	public int areaHeight;
	public Rect scratch = new Rect();
	
	public abstract void paintRegion(int x, int y, int width, int height);
	
	/**
	 * Called once after the last strip; does nothing by default.
	 */
	public void finish()
	{
	}
}
