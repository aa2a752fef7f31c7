package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds a mask as runs of non-transparent pixels. Each scan line is stored as start and end column
 * byte pairs, both inclusive and read unsigned, followed by a 0xff (-1) byte that ends the row. So
 * that no column reads as 0xff, a mask covers at most 255 columns.
 */
public final class ImageMask
{
	/** runs - the list of xStart-xEnd pairs for each scan line,
	 *  terminated by 0xff */
	private byte[] runs;
	
	/**
	 * Creates an image mask from an image.
	 * @throws IOException
	 */
	public static ImageMask fromImage(Image image, int transparentColor,
			int xStart, int yStart, int srcWidth, int srcHeight) throws IOException
	{
		srcWidth = Math.min(Math.min(image.getWidth(), srcWidth), 255);
		srcHeight = Math.min(image.getHeight(), srcHeight);
		
		byte[] runs = null;
		
		if(srcWidth > 0 && srcHeight > 0)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(128);
			DataOutputStream dos = new DataOutputStream(out);
			
			// -1 means no run is open. Any other value is the column where the current run
			// started.
			int runLeft = -1;
			int[] pixels = new int[srcWidth];
			
			// A transparent color of 0 means the color of the image's top-left pixel is used, not
			// the pixel at xStart, yStart.
			if(transparentColor == 0)
			{
				image.getRGB(pixels, 0, srcWidth, 0, 0, 1, 1);
				transparentColor = pixels[0];
			}
			
			for(int row = 0; row < srcHeight; row++)
			{
				image.getRGB(pixels, 0, srcWidth, xStart, yStart + row, srcWidth, 1);
				
				for(int col = 0; col < srcWidth; col++)
				{
					if(runLeft == -1 && pixels[col] != transparentColor)
					{
						// Start a new run
						dos.writeByte(col);
						runLeft = col;
					}
					else if(runLeft != -1 && pixels[col] == transparentColor)
					{
						// End a run
						dos.writeByte(col - 1);
						runLeft = -1;
					}
				}
				
				// A run still open at the right edge is closed at srcWidth - 1.
				if(runLeft != -1)
				{
					// End a run
					dos.writeByte(srcWidth - 1);
					runLeft = -1;
				}
				
				// Every row gets a terminator, even an empty one, so the drawing code can advance
				// one row per terminator.
				dos.writeByte(-1);
			}
			
			byte[] temp = out.toByteArray();
			int runsEndPos;
			
			dos.close();
			out.close();
			
			// Trailing terminators are dropped because rows after the last run draw nothing. For
			// example, a 3-row mask with only row 0 opaque at columns 0-1 gives 0,1,-1,-1,-1,
			// which is trimmed to 0,1. A fully transparent image gives an empty array, while a
			// size of zero or less gives null.
			for(runsEndPos = temp.length - 1;
				runsEndPos > -1 && temp[runsEndPos] == -1; runsEndPos--)
				;
			
			runs = new byte[runsEndPos + 1];
			for(int i = 0; i < runs.length; i++)
			{
				runs[i] = temp[i];
			}
		}
		
		return new ImageMask(runs, srcWidth, srcHeight);
	}
	
	/**
	 * Draws horizontal lines matching the bitmask.
	 * @param graphics
	 * @param x
	 * @param y
	 * @param endInclusive - draw lines with the same start and end sample as
	 *  by including the end sample
	 */
	public final void drawLines(Graphics graphics, int x, int y, boolean endInclusive)
	{
		if(this.runs == null) { return; }
		
		int draw = -1;
		int endInc = (endInclusive)? 1 : 0;
		
		for(int i = 0; i < this.runs.length; i++)
		{
			if(this.runs[i] != -1)
			{
				if(draw == -1)
				{
					draw = this.runs[i] & 0xFF;
				}
				else
				{
					graphics.drawLine(x + draw, y, x + (this.runs[i] & 0xFF) + endInc, y);
					draw = -1;
				}
			}
			else
			{
				// A terminator moves down one row and discards any half-read pair.
				y++;
				draw = -1;
			}
		}
	}
	
	/**
	 * Draws horizontal lines matching the bitmask, clipped to a specified
	 *  rectangle.
	 * @param graphics
	 * @param clipX
	 * @param clipY
	 * @param clipWidth
	 * @param clipHeight
	 * @param clippedX
	 * @param clippedY
	 * @param endInclusive - draw lines with the same start and end sample as
	 *  by including the end sample
	 */
	public final void drawClippedLines(Graphics graphics, int clipX, int clipY,
			int clipWidth, int clipHeight, int clippedX, int clippedY,
			boolean endInclusive)
	{
		if(this.runs == null) { return; }
		
		Rect clip = new Rect();
		int draw = -1;
		int endInc = (endInclusive)? 1 : 0;
		// Rows at or below clipY + clipHeight are never reached, so the loop stops early.
		for(int i = 0, row = 0; i < this.runs.length &&
			row < clipY + clipHeight; i++)
		{
			boolean doDraw = (row >= clipY)? true : false;
			if(this.runs[i] != -1)
			{
				if(draw == -1)
				{
					draw = this.runs[i] & 0xFF;
				}
				else
				{	
					// Converts the run to a width. A run from 2 to 5 with endInclusive false gives
					// 5 + 0 + 1 - 2 = 4. Edges that only touch also count as an intersection.
					if(doDraw && Rect.intersectCoords(draw, row,
							(this.runs[i] & 0xFF) + endInc + 1 - draw, 1,
							clipX, clipY, clipWidth, clipHeight, clip))
					{
						graphics.drawLine(clippedX + clip.position.col,
								clippedY, clippedX + clip.getRight() - 1,
								clippedY);
					}
					draw = -1;
				}
			}
			else
			{
				if(doDraw)
				{
					// clippedY is the screen row of mask row clipY. It only advances for rows
					// inside the clip.
					clippedY++;
				}
				row++;
				draw = -1;
			}
		}
	}
	
	private ImageMask()
	{
		super();
	}
	
	private ImageMask(byte[] runs, int width, int height)
	{
		this();
		this.runs = runs;
	}
}
