/*
 * Holds colour and pixel helpers and a painter for rounded rectangles. paintRoundedRegion splits a
 * rectangle with rounded corners into strips: top arc strips, one body block and bottom arc
 * strips. It hands each strip, optionally clipped, to a RegionPainter's paintRegion and then calls
 * finish. The fill, gradient, translucent-pattern, image and stroke methods each supply their own
 * RegionPainter. The stroke methods share one static LinePainter, which start resets before each
 * outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtils {
	
	/**
	 * Shared by every call to drawRoundedRectStroke; start overwrites all of its per-outline state
	 * before it is used.
	 */
	private static LinePainter lineDrawer = new LinePainter();

	/**
	 * Replaces the top byte of every pixel with alpha and keeps the RGB bits. Adding works like OR
	 * here because k has no top byte, so pixel 0xFF112233 with alpha 0x80 becomes 0x80112233.
	 */
	public static void applyAlpha(int[] pixels, int alpha)
	{
		int i = pixels.length;
		int j = alpha << 24;
		int k = 0;
		for (int m = 0; m < i; m++)
		{
			k = pixels[m] & 0xFFFFFF;
			pixels[m] = (j + k);
		}
	}
	
	/**
	 * Same rule for a single colour: (0x00FF0000, 0x40) gives 0x40FF0000. Alpha must fit in
	 * 0..255, or it spills into higher bits.
	 */
	public static int withAlpha(int color, int alpha)
	{
		return (color & 0xFFFFFF) + (alpha << 24);
	}
	
	/**
	 * A new Java int array is already all zero, so colour 0 skips the fill loop.
	 */
	public static int[] newFilledArray(int width, int height, int color)
	{
		int i = width * height;
		int[] pixels = new int[i];
		if (color != 0)
			for (int j = 0; j < i; j++) pixels[j] = color;
		return pixels;
	}
	
	/**
	 * A colour value of 0 means "no colour". If translucency is allowed and either non-zero colour
	 * has a partial alpha, the area gets a pattern fill in the start colour, or the end colour
	 * when start is 0. If the colours are equal or one is 0, it gets a solid fill in the non-zero
	 * one, and nothing is drawn when both are 0. Otherwise it gets a vertical gradient.
	 */
	public static void fillBackground(Graphics g, int x, int y, int width, int height, short roundness, int colorStart, int colorEnd, boolean allowTranslucent)
	{
		if ((allowTranslucent) && ((
				((colorStart != 0) && (hasAlpha(colorStart))) ||
				((colorEnd != 0) && (hasAlpha(colorEnd))))))
			fillPatternRect(g, x, y, width, height, roundness, colorStart != 0 ? colorStart : colorEnd);
		else if ((colorStart == colorEnd) || (colorStart == 0) || (colorEnd == 0))
		{
			if ((colorStart != 0) || (colorEnd != 0))
			{
				// The caller's current colour is saved and restored, so the solid fill leaves the
				// Graphics state as it found it.
				int i = g.getColor();
				g.setColor(colorStart != 0 ? colorStart : colorEnd);
				fillRectangle(g, x, y, width, height, roundness);
				g.setColor(i);
			}
		}
		else
			fillGradientRect(g, x, y, width, height, roundness, colorStart, colorEnd);
	}
	
	/**
	 * Turns the signed top byte into 0..255. 0x80 shifts to -128 and becomes 128 after adding 256;
	 * 0x40 gives 64+256=320, which is over 255, so 64; 0xFF gives -1+256=255.
	 */
	public static int wrapAlpha(int alpha) {
		if ((alpha = (alpha >> 24) + 256) > 255) alpha -= 256;
		return alpha;
	}
	
	// true for colours whose alpha byte lies between 0x01 and 0xFE (0 is a plain RGB colour)
	private static boolean hasAlpha(int color)
	{
		return (color >>> 24) != 0 && (color >>> 24) != 0xFF;
	}
	
	/**
	 * Nothing is masked, so each component must already be in 0..255.
	 */
	private static int packArgb(int alpha, int red, int green, int blue)
	{
		return alpha << 24 | red << 16 | green << 8 | blue;
	}
	
	private static int packOpaque(int red, int green, int blue) {
		return packArgb(255, red, green, blue);
	}
	
	public static void drawImageSafe(Graphics g, Image image, int x, int y, int anchor) {
		if (g != null && image != null) g.drawImage(image, x, y, anchor);
	}
	
	/**
	 * Reads the whole image into an ARGB buffer, scales it by nearest neighbour and builds a new
	 * image that keeps the alpha.
	 */
	public static Image scaleImage(Image image, int dstW, int dstH) {
		int[] srcPixels = null;
		int[] dstPixels = null;
		int i = image.getWidth();
		int j = image.getWidth();
		int k = image.getHeight();

		srcPixels = new int[i * k];
		image.getRGB(srcPixels, 0, i, 0, 0, j, k);
		dstPixels = new int[dstW * dstH];
		scalePixels(srcPixels, j, k, dstPixels, dstW, dstH);
		return Image.createRGBImage(dstPixels, dstW, dstH, true);
	}
	
	/**
	 * Nearest-neighbour sampling. Destination row i reads source row i*srcHeight/dstHeight, and
	 * column m reads m*srcWidth/dstWidth. Shrinking 4 columns to 2 maps destination columns 0 and
	 * 1 to source columns 0 and 2. dst must hold dstWidth*dstHeight values.
	 */
	public static void scalePixels(int[] src, int srcWidth, int srcHeight, int[] dst, int dstWidth, int dstHeight)
	{
		for (int i = 0; i < dstHeight; i++)
		{
			int j = i * dstWidth;
			int k = i * srcHeight / dstHeight * srcWidth;
			for (int m = 0; m < dstWidth; m++)
				dst[(j + m)] = src[(k + m * srcWidth / dstWidth)];
		}
	}
	
	/**
	 * Moves each RGB channel from start towards end by blendLevel/255. With f = 255/blendLevel the
	 * step is diff/f: red 0 to 255 at level 51 gives f=5 and red 51. Input alpha is dropped and
	 * the result is opaque.
	 */
	public static int blendColor(Graphics g, int colorStart, int colorEnd, int blendLevel)
	{
		short redStart = (short) (colorStart >> 16 & 0xFF);
		short greenStart = (short) (colorStart >> 8 & 0xFF);
		short blueStart = (short) (colorStart & 0xFF);
		short redEnd = (short) (colorEnd >> 16 & 0xFF);
		short greenEnd = (short) (colorEnd >> 8 & 0xFF);
		short blueEnd = (short) (colorEnd & 0xFF);

		float f = MiscUtils.safeDivide(255.0F, blendLevel);

		int red 	= (int)(redStart + MiscUtils.safeDivide(redEnd - redStart, f));
		int green 	= (int)(greenStart + MiscUtils.safeDivide(greenEnd - greenStart, f));
		int blue 	= (int)(blueStart + MiscUtils.safeDivide(blueEnd - blueStart, f));

		int color = packOpaque(red, green, blue);

		if (g != null) g.setColor(color);

		return color;
	}
	
	/**
	 * Returns null for a null Graphics. Everywhere in this class a Rect holds x/y in
	 * position.col/row and width/height in size.maxX/maxY.
	 */
	public static Rect getClip(Graphics g) {
		Rect rect = null;
		if (g != null) {
			rect = new Rect();
			rect.position.col = g.getClipX();
			rect.position.row = g.getClipY();
			rect.size.maxX = g.getClipWidth();
			rect.size.maxY = g.getClipHeight();
		}
		return rect;
	}
	
	public static void drawImageAligned(Graphics graphics, int x, int y, int width, int height, int actual_roundness, Image image, boolean tile, int align)
	{    
		if (image != null)
		{
			if (align == 0) align = 3; // centred both ways
			drawImageClipped(graphics, x, y, width, height, actual_roundness, image, 0, 0, image.getWidth(), image.getHeight(), tile, align);
		}
	}
	
	/**
	 * Without tiling, the image sits at x,y (left/top) unless alignment bits move it. Only the
	 * part of the source rectangle that lies inside the image bounds is drawn. With tiling, copies
	 * of the whole image repeat from the area origin, and alignment and crop are ignored.
	 */
	public static void drawImageClipped(Graphics graphics, int x, int y, int width, int height, int actual_roundness, Image image, int srcX, int srcY, int srcWidth, int srcHeight, boolean tile, int align)
	{
		if ((image != null) && (srcWidth > 0) && (srcHeight > 0))
		paintRoundedRegion(new RegionPainter()
		{
			public Image f_image;
			public boolean f_tile;
			
			public int f_alignment;
			
			public int f_x;
			public int f_y;
			
			public int f_crop_x;
			public int f_crop_y;
			public int f_crop_width;
			public int f_crop_height;

			{
				canvas = graphics;
				
				originX = x;
				originY = y;
				
				areaWidth = width;
				areaHeight = height;
				
				f_image = image;
				f_tile = tile;
				
				f_alignment = align;
				
				f_x = originX;
				f_y = originY;
				
				Rect cropRect = new Rect();
				
				Rect.intersectCoords(srcX, srcY, srcWidth, srcHeight, 0, 0, image.getWidth(), image.getHeight(), cropRect);
				
				f_crop_x = cropRect.position.col;
				f_crop_y = cropRect.position.row;
				
				f_crop_width = cropRect.size.maxX;
				f_crop_height = cropRect.size.maxY;
				
				// Alignment uses the full image size, not the crop size. For area x=10, width 100
				// and an image 20 wide, HCENTER gives f_x = 10+50-10 = 50.
				if ((f_alignment & Graphics.HCENTER) != 0) f_x = originX + areaWidth / 2 - f_image.getWidth() / 2;
				else if ((f_alignment & Graphics.RIGHT) != 0) f_x = originX + areaWidth - f_image.getWidth();

				if ((f_alignment & Graphics.VCENTER) != 0) f_y = originY + areaHeight / 2 - f_image.getHeight() / 2;
				else if ((f_alignment & Graphics.BOTTOM) != 0) f_y = originY + areaHeight - f_image.getHeight();
			}

			public final void paintRegion(int x_rgn, int y_rgn, int w_rgn, int h_rgn)
			{
				int w = f_image.getWidth();
				int h = f_image.getHeight();

				if (f_tile)
				{
					int h_new;
					for (int y = y_rgn; y < y_rgn + h_rgn; y += h_new)
					{
						// The offset inside the tile keeps tiles aligned to the area origin across
						// strips. With h=16, originY=0 and a strip at y=20, this draws rows 4..15
						// of the tile, and the next pass starts at y=32 with offset 0. The piece
						// is cut short at the strip's end.
						int h_offset = (y - originY) % h;
						h_new = h - h_offset;
						if (y + h_new > y_rgn + h_rgn) h_new = y_rgn + h_rgn - y;
						int w_new;
						for (int x = x_rgn; x < x_rgn + w_rgn; x += w_new)
						{
							int w_offset = (x - originX) % w;
							w_new = w - w_offset;
							if (x + w_new > x_rgn + w_rgn) w_new = x_rgn + w_rgn - x;
							canvas.drawRegion(f_image, w_offset, h_offset, w_new, h_new, 0, x, y, 0);
						}
					}
				}
				else 
				{
					// The edges are tested inclusively; a piece with zero width or height is
					// dropped by the check further down.
					boolean overlaps = (f_x <= x_rgn + w_rgn) && (f_x + w >= x_rgn) && (f_y <= y_rgn + h_rgn) && (f_y + h >= y_rgn);

					if (overlaps)
					{
						// This intersects the strip with the image's screen rectangle, then turns
						// the corner into an offset inside the image.
						int x_image = x_rgn > f_x ? x_rgn : f_x;
						int y_image = y_rgn > f_y ? y_rgn : f_y;

						int x_image_pane = x_image - f_x;
						int y_image_pane = y_image - f_y;

						int w_image_pane = (x_rgn + w_rgn < f_x + w ? x_rgn + w_rgn : f_x + w) - x_image;
						int h_image_pane = (y_rgn + h_rgn < f_y + h ? y_rgn + h_rgn : f_y + h) - y_image;

						if ((w_image_pane != 0) && (h_image_pane != 0))
						{
							// The drawn part ends where the crop ends, so a strip starting inside the
							// image never reads past the crop's edge.
							int w_f_crop = Math.min(w_image_pane, f_crop_width - x_image_pane);
							int h_f_crop = Math.min(h_image_pane, f_crop_height - y_image_pane);

							if ((w_f_crop > 0) && (h_f_crop > 0))
								canvas.drawRegion(f_image, x_image_pane + f_crop_x, y_image_pane + f_crop_y, w_f_crop, h_f_crop, 0, x_image, y_image, 0);
						}
					}
				}
			}
		}, x, y, width, height, actual_roundness, getClip(graphics), null, (byte)0);
	}
	
	public static void drawRoundedFrame(Graphics g, int x, int y, int width, int height, int roundness) {
		drawRoundedRectStroke(g, x, y, width, height, roundness, 1);
	}
	
	/**
	 * The stroke is clamped to half of the smaller side. For thick strokes the box shrinks by
	 * stroke-1, because LinePainter fills stroke-wide rectangles to the right and down from each
	 * line. With width 20 and stroke 3 the width becomes 18, and the right edge line at x+17 fills
	 * through x+19. No clip is passed.
	 */
	public static void drawRoundedRectStroke(Graphics g, int x, int y, int width, int height, int actual_roundness, int stroke_width)
	{
		if (stroke_width > 0)
		{
			if (stroke_width * 2 > width)
				stroke_width = width / 2;
			if (stroke_width * 2 > height)
				stroke_width = height / 2;
			if (stroke_width > 1)
			{
				width -= stroke_width - 1;
				height -= stroke_width - 1;
			}
			lineDrawer.start(g, x, y, width, height, stroke_width);
			paintRoundedRegion(lineDrawer, x, y, width, height, actual_roundness, null, null, (byte) 0);
		}
	}
	
	public static void fillRectangle(Graphics gra, int x, int y, int w, int h, int r)
	{
		paintRoundedRegion(new RegionPainter()
		{
			{
				canvas = gra;
			}

			public final void paintRegion(int x, int y, int w, int h)
			{
				canvas.fillRect(x, y, w, h);
			}
		}, x, y, w, h, r, getClip(gra), null, (byte)0);
	}
	
	/**
	 * One row of width pixels in the colour is built once and drawn as an image line by line. If
	 * allocating that row runs out of memory, each strip becomes a plain fillRect in the colour
	 * instead.
	 */
	public static void fillPatternRect(Graphics g, int x, int y, int width, int height, int actual_roundness, int color)
	{
		paintRoundedRegion(new RegionPainter()
		{
			public int[] f_pattern;
			public int f_color;
			public boolean f_translated;
			{
				canvas = g;
				f_color = color;
				try
				{
					f_pattern = GraphicsUtils.newFilledArray(width, 1, color);
				}
				catch (OutOfMemoryError e) {}
			}
		
			public final void paintRegion(int x, int y, int w, int h)
			{
				if (f_pattern != null)
				{
					// On the first strip the current translation is stored in originX/originY and
					// removed. Strips are then drawn at their translated positions in absolute
					// coordinates, and finish puts the translation back.
					if (!f_translated)
					{
						f_translated = true;
						originX = canvas.getTranslateX();
						originY = canvas.getTranslateY();
						canvas.translate(-originX, -originY);
					}
					
					x += originX;
					y += originY;
					// Each row is drawn as an image: MicroEmulator's drawRGB stores the pixels
					// unblended (a translucent colour turns opaque), drawImage blends them.
					// The row is width long, so no strip may be wider than the rectangle.
					Image row = Image.createRGBImage(f_pattern, w, 1, true);
					for (int i = y; i < y + h; i++) canvas.drawImage(row, x, i, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					int i = canvas.getColor();
					canvas.setColor(f_color);
					canvas.fillRect(x, y, w, h);
					canvas.setColor(i);
				}
			}
		    
			public final void finish()
			{
				if (f_translated) canvas.translate(originX, originY);
			}
		  }, x, y, width, height, actual_roundness, getClip(g), null, (byte)0);
	}
	
	/**
	 * Each row's colour is set from how far down the area the row lies: divisor = height/(row
	 * offset). With height 100, row 50 has divisor 2, so red going from 0 to 200 gives 100. The
	 * caller's colour is restored afterwards.
	 */
	public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int actual_roundness, int color_start, int color_end)
	{
		paintRoundedRegion(new RegionPainter()
		{
			public short f_red_start;
			public short f_green_start;
			public short f_blue_start;
			public short f_red_end;
			public short f_green_end;
			public short f_blue_end;
			{
				canvas = g;
				areaHeight = height;
				originY = y;
				f_red_start = ((short)(color_start >> 16 & 0xFF));
				f_green_start = ((short)(color_start >> 8 & 0xFF));
				f_blue_start = ((short)(color_start & 0xFF));
				f_red_end = ((short)(color_end >> 16 & 0xFF));
				f_green_end = ((short)(color_end >> 8 & 0xFF));
				f_blue_end = ((short)(color_end & 0xFF));
			}
		
			public final void paintRegion(int x, int y, int w, int h)
			{
				int i = canvas.getColor();
				for (int j = y; j < y + h; j++)
				{
					float divisor = MiscUtils.safeDivide(areaHeight, j - originY);
			    
					float red = f_red_start + MiscUtils.safeDivide(f_red_end - f_red_start, divisor);
					float green = f_green_start + MiscUtils.safeDivide(f_green_end - f_green_start, divisor);
					float blue = f_blue_start + MiscUtils.safeDivide(f_blue_end - f_blue_start, divisor);
			    
					canvas.setColor((int)red, (int)green, (int)blue);
					canvas.fillRect(x, j, w, 1);
				}
				canvas.setColor(i);
			}
		  }, x, y, width, height, actual_roundness, getClip(g), null, (byte)0);
	}
	
	// Splits a rounded rectangle into horizontal strips (top arc, body, bottom arc) and hands each to the painter
	public static void paintRoundedRegion(RegionPainter painter, int x, int y, int width, int height, int actual_roundness, Rect clip_rect, Rect bounds_rect, byte bounds_rect_type)
	{
		// Clipped strips are written into the painter's own scratch Rect; a fresh Rect is used
		// only when there is no painter.
		Rect scratch_rect = painter != null ? painter.scratch : new Rect();
		// The radius is clamped to 0..half of the smaller side, so width 10 with radius 8 becomes
		// 5.
		if (actual_roundness < 0) actual_roundness = 0;
		if (actual_roundness * 2 > width) actual_roundness = width / 2;
		if (actual_roundness * 2 > height) actual_roundness = height / 2;
		int radius_sq = actual_roundness * actual_roundness;
		int min_width = width;
		int row_height = 0;
		int row_y = y;
		// step is how far a strip reaches into the corner horizontally; inset = r -
		// round(sqrt(r²-step²)) is how far down the arc meets that column. With radius 0 the loop
		// does not run, row_height stays 0 and the body covers the whole rectangle.
		int prev_inset = actual_roundness - (int)(Math.sqrt(radius_sq - 1) + 0.5D);
		int step = 1;
		// With radius 3, step 1 keeps inset 0. Step 2 gives inset 1: one strip of width-2 on the
		// top row. Step 3 would span the full width, so the loop stops and the body starts one row
		// down.
		for (; step <= actual_roundness; step++)
		{
			int inset = actual_roundness - (int)(Math.sqrt(radius_sq - step * step) + 0.5D);
			if (inset == prev_inset) {}
			else
			{
				int row_width;
				if ((row_width = (step - 1) * 2 + 2 + (width - actual_roundness * 2)) == width) break;
				row_height = inset - prev_inset;
				int row_x = x + (width - row_width) / 2;
				row_y = y + prev_inset;
				if (row_width < min_width) min_width = row_width;
				if (painter != null)
				{
					if (clip_rect != null)
					{
						if (Rect.intersectCoords(clip_rect.position.col, clip_rect.position.row, clip_rect.size.maxX, clip_rect.size.maxY, row_x, row_y, row_width, row_height, scratch_rect))
							painter.paintRegion(scratch_rect.position.col, scratch_rect.position.row, scratch_rect.size.maxX, scratch_rect.size.maxY);
					}
					else {
						painter.paintRegion(row_x, row_y, row_width, row_height);
					}
				}
				prev_inset = inset;
			}
		}
		int x_center = x;
		int y_center = row_y + row_height;
		int w_center = width;
		// The body leaves the same number of rows at the bottom as the top arc used, so the bottom
		// arc mirrors it.
		int h_center = height - (2 * (y_center - y));
		if (painter != null)
		{
			if (clip_rect != null)
			{
				if (Rect.intersectCoords(clip_rect.position.col, clip_rect.position.row, clip_rect.size.maxX, clip_rect.size.maxY, x_center, y_center, w_center, h_center, scratch_rect)) {
					painter.paintRegion(scratch_rect.position.col, scratch_rect.position.row, scratch_rect.size.maxX, scratch_rect.size.maxY);
				}
			} else {
				painter.paintRegion(x_center, y_center, w_center, h_center);
			}
		}
		

		// Type 0 receives the body rectangle. Type 1 receives the narrowest strip's width,
		// centred, over the full height. With no painter the method returns here, once the bounds
		// are filled.
		if (bounds_rect != null)
		{
			if (bounds_rect_type == 0)
				bounds_rect.setBounds(x_center, y_center, w_center, h_center);
			else if (bounds_rect_type == 1)
				bounds_rect.setBounds(x + (width - min_width) / 2, y, min_width, height);
			if (painter == null) return;
		}
	    
		int bottom_row_y = y_center + h_center;
		// The bottom arc walks step from r down to 1, and offset grows from 0. With radius 3, step
		// 2 reaches offset 2 but its strip would be full width, so it is skipped. Step 1 reaches
		// offset 3 and draws one strip of width-2 on the last row. That makes 1 + (height-2) + 1
		// rows in total.
		int prev_offset = (int)(Math.sqrt(radius_sq - actual_roundness * actual_roundness) + 0.5D);
		int bottom_step = actual_roundness;
		for (; bottom_step >= 1; bottom_step--)
		{
	    	int offset = (int)(Math.sqrt(radius_sq - bottom_step * bottom_step) + 0.5D);
			if (offset == prev_offset) {}
			else
			{
				int bottom_row_width;
				if ((bottom_row_width = (bottom_step - 1) * 2 + 4 + (width - actual_roundness * 2)) != width)
				{
					int bottom_row_height = offset - prev_offset;
					int bottom_row_x = x + (width - bottom_row_width) / 2;
					int bottom_row_top = bottom_row_y;
					bottom_row_y += bottom_row_height;
					if (painter != null)
					{
						if (clip_rect != null)
						{
							if (Rect.intersectCoords(clip_rect.position.col, clip_rect.position.row, clip_rect.size.maxX, clip_rect.size.maxY, bottom_row_x, bottom_row_top, bottom_row_width, bottom_row_height, scratch_rect))
								painter.paintRegion(scratch_rect.position.col, scratch_rect.position.row, scratch_rect.size.maxX, scratch_rect.size.maxY);
						}
						else {
							painter.paintRegion(bottom_row_x, bottom_row_top, bottom_row_width, bottom_row_height);
						}
					}
				}
				prev_offset = offset;
			}
		}
	    
	    
		// Called once, after every strip, so painters can undo setup done in paintRegion; the
		// pattern fill restores its translation here.
		if (painter != null) painter.finish();
	}
	
	// Draws only the outline of each strip, joining consecutive strips of the arcs
	private static final class LinePainter extends RegionPainter
	{
		protected int stroke_width;
		/**
		 * last_x and last_width hold the previous strip's left edge and width; -1 means no strip
		 * has been drawn since start.
		 */
		protected int last_x = -1;
		protected int last_width = -1;
	  
		public final void start(Graphics graphics, int x, int y, int width, int height, int strokeWidth)
		{
			canvas = graphics;
			originX = x;
			originY = y;
			areaWidth = width;
			areaHeight = height;
			stroke_width = strokeWidth;
			last_x = -1;
			last_width = -1;
		}
	  
		public final void paintRegion(int x, int y, int width, int height)
		{
			// The strip at the top of the area gets its top edge and the strip reaching the bottom
			// gets its bottom edge. Every strip gets both of its sides.
			if ((y == originY) || (originY + areaHeight == y + height))
			{
				drawLine(x, y, x + width - 1, y);
				if (originY + areaHeight - 1 == y + height - 1) {
					drawLine(x, y + height - 1, x + width - 1, y + height - 1);
				}
			}
			drawLine(x, y, x, y + height - 1);
			drawLine(x + width - 1, y, x + width - 1, y + height - 1);
			// For one-row strips this draws the horizontal steps between the previous strip's
			// edges and this one's, so the stepped arc has no gaps. The steps go on this row when
			// the outline widens and on the row above when it narrows.
			if ((height == 1) && (last_x != -1))
			{
				if (last_x - 1 > x)
				{
					drawLine(x + 1, y, last_x - 1, y);
					drawLine(last_x + last_width + 1 - 2 + 1, y, x + width - 2, y);
				}
				else if (last_x + 1 < x)
				{
					drawLine(last_x + 1, y - 1, x - 1, y - 1);
					drawLine(last_x + last_width - (x - last_x), y - 1, last_x + last_width - 2, y - 1);
				}
			}
			last_x = x;
			last_width = width;
		}
	  
		private void drawLine(int x_start, int y_start, int x_end, int y_end)
		{
			// A thick line becomes a fillRect that reaches stroke_width to the right and down from
			// the line; a 1-pixel line uses drawLine.
			if (stroke_width > 1) canvas.fillRect(x_start, y_start, x_end - x_start + stroke_width, y_end - y_start + stroke_width);
			else canvas.drawLine(x_start, y_start, x_end, y_end);
		}
	}
}
