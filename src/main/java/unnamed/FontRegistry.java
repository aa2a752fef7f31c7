/*
 * Keeps a list of character ranges loaded from "/fonts.res" when constructed, each holding
 * size-coded CharSets with three FontData glyph variants; merging cuts each variant's image strip
 * into per-character ImageMasks and then drops the raw bytes. Measuring and drawing share one
 * lookup chain: findFont takes the first range containing the character, findSize picks the
 * CharSet whose code equals params.fontSize or else -1, then glyphs[params.glyphSet] gives the
 * FontData, with a fallback to the apostrophe at size -1. The constructor stores itself as the
 * static instance, so getInstance returns the most recently built registry. Writing direction and
 * alignment come from localized strings and are re-read by refresh.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRegistry{

	/**
	 * When true, text at fontSize 0 and glyphSet 0 gets style bit 2 in both getStyleFlags and
	 * drawChar, so measuring and drawing stay consistent.
	 */
	public static boolean mirrored = false;

	/**
	 * 1 when DEFAULT_TEXT_WRITING_DIRECTION equals "right_to_left" ignoring case, otherwise 0;
	 * createStyle copies it into Slot.level.
	 */
	public byte writingDirection;
	/**
	 * 1 when DEFAULT_TEXT_ALIGNMENT equals "right" ignoring case, otherwise 0; createStyle copies
	 * it into Slot.kind.
	 */
	public byte alignment;

	private static FontRegistry instance;

	/**
	 * CharRange entries in lookup order; findFont returns the first one that contains a character.
	 */
	private Vector fonts;

	public static FontRegistry getInstance(){
		return instance;
	}

	public FontRegistry(){
		fonts = new Vector(5);

		// Assigned before any loading, so getInstance already returns this object while loadFonts
		// and loadDirections run.
		instance = this;

		loadFonts();
		loadDirections();
	}

	public final void addFonts(CharRange[] newFonts){
		for (int i = 0; i < newFonts.length; i++){
			mergeFont(newFonts[i]);
		}
	}

	/**
	 * A range whose kind is not yet listed is appended. A range of an existing kind is either
	 * merged CharSet by CharSet when sameAs holds, or replaces the old range outright when it does
	 * not. In every case the new set's glyph strips are then converted to masks.
	 */
	private void mergeFont(CharRange set){

		try{
			CharSet[] newItems;

			boolean match = false;

			int i;

			for (i = 0; i < fonts.size() && !match; i++){
				CharRange range;

				if ((range = (CharRange)fonts.elementAt(i)).kind == set.kind){

					if (range.sameAs(set)){
						CharSet[] oldItems;

						newItems = set.items;
						oldItems = range.items;

						int j;
						int k;

						boolean found = false;

						Vector newSmbls = new Vector();

						// Each new CharSet replaces the first old one with the same code, or is
						// queued for appending. Example: old codes {0, 1} and new codes {1, 2}
						// give {0, new 1} in place, and then {0, new 1, 2}.
						for (i = 0; newItems != null && i < newItems.length; i++){

							for (j = 0; oldItems != null && j < oldItems.length && !found; j++){
								if (newItems[i].code == oldItems[j].code){
									oldItems[j] = newItems[i];
									found = true;
								}
							}
							if (!found){
								newSmbls.addElement(newItems[i]);
							}
							found = false;
						}
						if (!newSmbls.isEmpty()){
							final CharSet[] smbls = new CharSet[oldItems.length + newSmbls.size()];
							for (j = 0; j < oldItems.length; j++){
								smbls[j] = oldItems[j];
							}
							for (j = 0; j < newSmbls.size(); j++){
								smbls[oldItems.length + j] = (CharSet)newSmbls.elementAt(j);
							}
							range.items = smbls;
						}
					}else{
						System.out.println("Non matching language char set! (please debug it)");
						Logger.getInstance().log((byte)2, (short)12, null, 0);
						fonts.setElementAt(set, i);
					}
					match = true;
				}
			}
			if (!match){
				fonts.addElement(set);
			}

			// Only variants that still have imageData are converted, and imageData is cleared
			// afterwards, so each strip is cut once.
			newItems = set.items;
			final int MAX_SET = newItems.length;
			for (i = 0; i < MAX_SET; i++){
				for (int j = 0; j < newItems[i].glyphs.length; j++){
					if (newItems[i].glyphs[j].imageData != null){

						try{
							newItems[i].glyphs[j].masks = createMasks(newItems[i].glyphs[j]);
						}catch (OutOfMemoryError e){
							Logger.getInstance().log((byte)1, (short)1000, null, 27);
						}
						// Runs even when createMasks ran out of memory, so a failed variant is not
						// retried and keeps its previous masks.
						newItems[i].glyphs[j].imageData = null;
					}
				}
			}
		}catch (OutOfMemoryError e){
			Logger.getInstance().log((byte)1, (short)1000, null, 28);
		}
	}

	/**
	 * Reloads only the fonts; the direction and alignment fields keep their current values.
	 */
	public final void reset(){
		fonts.removeAllElements();

		loadFonts();
	}

	/**
	 * Decodes the whole strip once, then cuts one mask per offsets entry at x = offsets[i], with
	 * width widths[i] and the full height. A character whose cut throws keeps a null entry, and
	 * drawGlyph then draws nothing for it.
	 */
	private static ImageMask[] createMasks(FontData rec){

		final int MAX = rec.offsets.length;
		ImageMask[] masks = new ImageMask[MAX];
		final Image img = Image.createImage(rec.imageData, 0, rec.imageData.length);

		for (int i = 0; i < MAX; i++){

			try{
				masks[i] = ImageMask.fromImage(img, 0, rec.offsets[i], 0, rec.widths[i], rec.height);
			}catch (Throwable e){
				e.printStackTrace();
			}
		}
		return masks;
	}

	/**
	 * Fits characters from startPos, up to MAX of them, into maxWidth (-1 means unlimited). It
	 * stops before the first character that would overflow, or just after a counted newline. With
	 * hypen set and an overflow, the result is cut back to just past the last space. Example: "ab
	 * cd" with every character 5 wide and maxWidth 12 overflows at the space (15 > 12), so
	 * charCount becomes 3 and width 10, with the space counted but not measured.
	 */
	public final void measureWrap(char[] buffer, FrameInfo params, int startPos, int MAX, int maxWidth,
								  boolean hypen, boolean floater, TextMeasure info){

		float textWidth = 0;

		int charCount = 0;
		float lastW = 0;

		int i;
		float wd = 0;

		int pos = -1;
		float lastPosW = 0;

		boolean nextLine = false;

		if (buffer != null){
			for (i = startPos; i - startPos < MAX; i++){

				wd = charWidth(buffer[i], params, floater);

				if (maxWidth != -1 && textWidth + wd > maxWidth){
					if (hypen && buffer[i] == ' '){
						pos = i + 1;
						lastPosW = lastW;
					}
					break;
				}
				textWidth += wd;
				lastW = textWidth;
				charCount++;
				if (buffer[i] == '\n'){
					nextLine = true;
					break;
				}
				if (hypen && buffer[i] == ' '){
					pos = i + 1;
					lastPosW = textWidth;
				}
			}
			// Skipped when all MAX characters fit or a newline ended the line, because then there
			// is nothing to wrap.
			if (hypen && charCount < MAX && pos != -1 && !nextLine){
				charCount = pos - startPos;
				textWidth = lastPosW;
			}
		}
		info.charCount = charCount;
		info.width = (int)textWidth;
	}

	/**
	 * Sums the whole buffer without extras and truncates once at the end; a null buffer gives 0.
	 */
	public final int measureWidth(char[] buffer, FrameInfo params){

		float len = 0;

		if (buffer != null){
			final int MAX = buffer.length;
			for (int i = 0; i < MAX; i++){
				len += charWidth(buffer[i], params, false);
			}
		}
		return (int)len;
	}

	private float charWidth(char code, FrameInfo params, boolean floater){

		float result = 0;

		CharRange font;

		CharSet set;

		FontData info;
		boolean found = false;

		// Characters below space measure 0, except a tab, which measures four spaces.
		if (!isPrintable(code)){
			if (code == '\t'){
				return charWidth(' ', params, floater) * 4;
			}else{
				return 0;
			}
		}

		if ((font = findFont(code)) != null && (set = findSize(font, params.fontSize)) != null
				&& (info = set.glyphs[params.glyphSet]) != null){
			// The width is indexed by the character's offset into its range. getStyleFlags adds 1
			// pixel for the mirrored bit, so a 6-pixel glyph measures 7.
			result = info.widths[code - font.start] + getStyleFlags(params);
			if (floater){
				result += info.extras[code - font.start];
			}
			found = true;
		}
		// A character with no glyph is measured as an apostrophe at size -1, and params.fontSize is
		// restored afterwards. The apostrophe itself does not fall back, so a missing apostrophe
		// yields 0.
		if (!found && code != '\''){
			short mainFlags = params.fontSize;
			params.fontSize = -1;

			result = charWidth('\'', params, floater);

			params.fontSize = mainFlags;
		}
		return result;
	}

	/**
	 * Uses the height of 'A' in the current size and glyph set, falling back to the apostrophe
	 * like every other lookup.
	 */
	public final int getLineHeight(FrameInfo params){
		return getCharMetric((byte)0, 'A', params);
	}

	// kind 0 returns the glyph height, kind 1 the underline offset
	private int getCharMetric(byte kind, char code, FrameInfo params){
		int result = 0;

		CharRange font;

		CharSet set;

		FontData info;
		boolean found = false;

		if ((font = findFont(code)) != null && (set = findSize(font, params.fontSize)) != null
				&& (info = set.glyphs[params.glyphSet]) != null){
			// A kind other than 0 or 1 returns 0 without falling back, because found is still set.
			if (kind == 0){
				result = info.height;
			}else if (kind == 1){
				result = info.underlineOffset;
			}
			found = true;
		}
		if (!found && code != '\''){
			short mainFlags = params.fontSize;
			params.fontSize = -1;

			result = getCharMetric(kind, '\'', params);

			params.fontSize = mainFlags;
		}
		return result;
	}

	public final void drawText(Graphics graphics, char[] buffer, int pos, int count, int x, int y, int lineWidth,
							   FrameInfo params, byte floater){

		if (buffer != null && buffer.length > 0){
			final Rect rect = new Rect();
			final Rect curClip = GraphicsUtils.getClip(graphics);

			int i;
			final int MAX = pos + count;

			// floater 1 draws right to left, starting from the line's right edge
			if (floater == 1){
				x += lineWidth - charWidth(buffer[pos], params, false);
			}

			// Each character's cell is its truncated width by its glyph height. Cells outside the
			// current clip, and control characters, are skipped but still advance x.
			for (i = pos; i < MAX; i++){

				rect.setBounds(x, y, (int)charWidth(buffer[i], params, false),
						getCharMetric((byte)0, buffer[i], params));

				if (isPrintable(buffer[i]) && Rect.intersect(curClip, rect, null)){
					drawChar(graphics, x, y, params, buffer[i], floater);
				}

				if (floater == 0){
					// Moves right by the cell width just passed to setBounds.
					x += rect.size.maxX;
				}else{
					// Steps left by the next character's width, so its right edge meets this one's
					// left edge. Example: lineWidth 30 and a first glyph 6 wide start at x + 24; a
					// next glyph 5 wide is drawn at x + 19.
					x -= (i + 1 < MAX) ? charWidth(buffer[i + 1], params, false) : 0;
				}
			}
		}
	}

	private void drawChar(Graphics graphics, int x, int y, FrameInfo params, char code, byte floater){

		CharRange font;

		CharSet set;

		FontData info;
		boolean found = false;

		short width;
		int mask;

		if ((font = findFont(code)) != null && (set = findSize(font, params.fontSize)) != null
				&& (info = set.glyphs[params.glyphSet]) != null){
			width = (short)info.widths[code - font.start];
			// A non-zero fillColor fills the glyph cell with that colour first. The previous colour is
			// then restored.
			if (params.fillColor != 0){
				int color = graphics.getColor();

				graphics.setColor(params.fillColor);
				graphics.fillRect(x, y, width, info.height);

				graphics.setColor(color);
			}

			mask = params.styleMask;
			// Same mirrored rule as getStyleFlags, so the bit that widened the measurement also
			// flips the drawing.
			if (mirrored && params.fontSize == (byte)0 && params.glyphSet == (byte)0){
				mask = mask | 2;
			}

			// A non-zero shadowColor draws a second copy in that colour, one pixel up and one to the
			// side. The main glyph is drawn after it, so it lands on top.
			if (params.shadowColor != 0){
				// The shadow shifts left for left-to-right text and right for floater 1.
				int move = (floater == 1) ? 1 : -1;

				drawGlyph(graphics, info.masks[code - font.start], params.shadowColor, width, info.height, info.underlineOffset,
						x + move, y - 1, mask);

			}
			// A zero textColor skips the main glyph. Only this draw is wrapped in a catch that
			// prints the stack trace.
			if (params.textColor != 0){

				try{
					drawGlyph(graphics, info.masks[code - font.start], params.textColor, width, info.height,
							info.underlineOffset, x, y, mask);
				}catch (Throwable t){
					t.printStackTrace();
				}
			}
			found = true;
		}
		if (!found && code != '\''){
			short mainFlags = params.fontSize;
			params.fontSize = -1;

			drawChar(graphics, x, y, params, '\'', floater);

			params.fontSize = mainFlags;
		}
	}

	/**
	 * Builds a default text slot: registry alignment and direction, fontSize 0, glyphSet 1, no
	 * style bits and opaque black text.
	 */
	public final Slot createStyle(){
		Slot result = new Slot();
		result.kind = alignment;
		result.level = writingDirection;
		result.target = new FrameInfo();
		result.target.fontSize = 0;
		result.target.glyphSet = 1;
		result.target.styleMask = 0;
		// textColor is used as the glyph colour by drawChar.
		result.target.textColor = 0xFF000000;

		return result;
	}

	/**
	 * Re-reads direction and alignment only; the loaded fonts are untouched.
	 */
	public final void refresh(){
		loadDirections();
	}

	/**
	 * Draws a single character to current graphics object.
	 *
	 * @param g Graphics object used for drawing.
	 * @param mask ImageMask storing character hints.
	 * @param color Color of the glphy.
	 * @param width Width of the glyph in pixels.
	 * @param height Height of the glyph in pixles.
	 * @param underlineOffset Offset for painting of underline effect.
	 * @param x X coordinate of the glyph in pixels.
	 * @param y Y coordinate of the glyph in pixels.
	 * @param fontStyle Bit field: 1 underline, 2 mirrored, 4 italic.
	 */
	private static void drawGlyph(Graphics g, ImageMask mask, int color, short width, short height,
			short underlineOffset, int x, int y, int fontStyle){

		// A null mask, left by a failed cut in createMasks, draws nothing.
		if (mask != null){

			int lastColor = g.getColor();

			g.setColor(color);

			boolean reverse = (fontStyle & 2) != 0;

			// Italic is approximated by drawing the top half of the mask shifted one pixel right
			// and the bottom half unshifted.
			if ((fontStyle & 4) != 0){
				mask.drawClippedLines(g, 0, 0, width, height / 2, x + 1, y, reverse);
				mask.drawClippedLines(g, 0, height / 2, width, height / 2, x, y + height / 2, reverse);
			}else{
				mask.drawLines(g, x, y, reverse);
			}
			if ((fontStyle & 1) != 0){
				// MIDP drawLine includes both endpoints, so the underline is width + 1 pixels
				// long, one row below underlineOffset.
				g.drawLine(x, y + underlineOffset + 1, x + width, y + underlineOffset + 1);
			}
			// Restores the caller's colour, so drawing a glyph leaves Graphics state unchanged.
			g.setColor(lastColor);
		}
	}

	/**
	 * Scans in vector order, so when ranges overlap the earliest added wins; returns null when no
	 * range contains the code.
	 */
	private CharRange findFont(char code){
		CharRange result = null;

		Enumeration list = fonts.elements();
		while (list.hasMoreElements() && result == null){
			CharRange range;
			if ((range = (CharRange)list.nextElement()).contains(code)){
				result = range;
			}
		}
		return result;
	}

	/**
	 * An exact code match wins; otherwise it retries once with -1, and -1 does not recurse
	 * further. Example: a missing size 2 returns the -1 CharSet, or null if that is missing too.
	 */
	private CharSet findSize(CharRange range, short size){

		CharSet result = null;

		for (int i = 0; i < range.items.length && result == null; i++){
			if (range.items[i].code == size){
				result = range.items[i];
			}
		}
		if (result == null && size != -1){
			result = findSize(range, (short)-1);
		}
		return result;
	}

	/**
	 * Returns 1 only when bit 2 applies, explicitly or through mirrored; no other style bit
	 * changes the width.
	 */
	private static int getStyleFlags(FrameInfo params){
		int result = 0;
		int flags = params.styleMask;

		if (mirrored && params.fontSize == (byte)0 && params.glyphSet == (byte)0){
			flags = flags | 2;
		}
		if ((flags & 2) != 0){
			result = 1;
		}
		return result;
	}

	private static boolean isPrintable(char code){
		if (code < ' ')
			return false;
		else
			return true;
	}

	/**
	 * Any failure while reading or merging is printed and ignored, leaving whatever fonts were
	 * already added.
	 */
	private void loadFonts(){

		InputStream raw = getClass().getResourceAsStream("/fonts.res");

		try{
			CharRange[] fonts = ActionHandler.getInstance().readFonts(new SizedDataReader(raw));

			if (UiManager.isCompactDisplay()){ // Override font sizes
				for (int i = 0; i < fonts.length; i++){
					// Only the first CharSet of each range is changed: glyph sets 0 and 1 then
					// share variant 2's data.
					fonts[i].items[0].glyphs[0] = fonts[i].items[0].glyphs[2];
					fonts[i].items[0].glyphs[1] = fonts[i].items[0].glyphs[2];
				}
			}
			addFonts(fonts);

			raw.close();
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the flag of the first range containing the character, or 0 when none does.
	 */
	public final byte getBaseline(char code){
		byte result = 0;
		CharRange font;

		if ((font = findFont(code)) != null){
			result = font.flag;
		}
		return result;
	}

	/**
	 * Any other string value leaves both fields at 0.
	 */
	private void loadDirections(){
		writingDirection = Localizer.getString("DEFAULT_TEXT_WRITING_DIRECTION").equalsIgnoreCase("right_to_left")
				? (byte)1 : (byte)0;
		alignment = Localizer.getString("DEFAULT_TEXT_ALIGNMENT").equalsIgnoreCase("right") ? (byte)1 : 0;
	}
}
