/*
 * Paints a label as a progress bar whose filled share grows with a percentage. paint clips to the
 * filled strip and draws the component with a highlight background, with the text in the old
 * background (or foreground) colour. It then clips to the rest and redraws with the original
 * colours, with the text in baseColor. startTicker schedules accept on the render host every 200
 * ms, and each call advances progress by one and repaints until it reaches maxProgress. Without a
 * ticker the bar shows maxProgress directly.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class RevealLabel extends Component implements IndexFilter {
	public int baseColor;
	public int maxProgress;
	// Set by ProgressPanel and TitleField; the reveal paint does not read them.
	public int disabledColor;
	public byte alignment;
	public int lineCount;
	public int revealed;
	public byte revealMode;
	private char[] text;
	public FontRegistry font = FontRegistry.getInstance();
	public FrameInfo textParams;
	private Animator ticker;
	private int progress;
	private int textHeight, textWidth;
	private int highlightColor;

	public RevealLabel(Component parent) {
		super(parent);
	}

	public final void initLayout() {
		super.initLayout();

		// Cached here, so a later change to backgroundColor or baseColor needs initLayout to run
		// again to update the highlight.
		highlightColor = GraphicsUtils.blendColor(null, backgroundColor, baseColor, 0x7f);
	}

	public final void setText(String text) {
		try {
			textParams = new FrameInfo();
			textParams.glyphSet = 0;
			textParams.styleMask = 0;

			if (text != null) {
				this.text = text.toCharArray();
				// Width and height are measured once here and used by paint to centre the text.
				textWidth = font.measureWidth(this.text, textParams);
				textHeight = font.getLineHeight(textParams);
			} else
				this.text = null;
		} catch(OutOfMemoryError error) {
			// A null text makes paint skip drawing any text.
			this.text = null;
		}
	}

	public final void paint(Graphics g, int xOffset, int yOffset) {
		int prog = ((ticker != null) ? progress : maxProgress);
		// Progress is a percentage of the width: with a width of 120 and prog 25, diff is 30
		// pixels.
		int diff = (int) (bounds.size.maxX * (prog / 100.0f));

		if (diff > 0) {
			int oldBg = backgroundColor;
			int oldFg = foregroundColor;

			Rect oldClip = GraphicsUtils.getClip(g);

			// Direction 0 fills from the left edge; any other direction anchors the filled strip
			// to the right edge.
			if (layoutDirection == 0)
				g.setClip(oldClip.position.col, oldClip.position.row, diff, oldClip.size.maxY);
			else
				g.setClip(oldClip.position.col + oldClip.size.maxX - diff, oldClip.position.row, diff, oldClip.size.maxY);

			backgroundColor = highlightColor;

			foregroundColor = baseColor;

			super.paint(g, xOffset, yOffset);

			// Revealed part: blended background, text in the original colours
			char[] textCopy = text;
			int dx = (bounds.size.maxX / 2) - (textWidth / 2);
			int dy = (bounds.size.maxY / 2) - (textHeight / 2);

			if (textCopy != null) {
				// A zero background falls back to the old foreground, so the revealed text is not
				// drawn in colour 0.
				int color = (oldBg == 0) ? oldFg : oldBg;

				textParams.textColor = color;

				font.drawText(g, textCopy, 0, textCopy.length,
						dx, dy, textWidth, textParams, font.writingDirection);
			}

			// Remaining part: original colours, text in the base colour
			if (layoutDirection == 0)
				g.setClip(oldClip.position.col + diff, oldClip.position.row, oldClip.size.maxX - diff, oldClip.size.maxY);
			else
				g.setClip(oldClip.position.col, oldClip.position.row, oldClip.size.maxX - diff, oldClip.size.maxY);

			backgroundColor = oldBg;
			foregroundColor = oldFg;

			super.paint(g, xOffset, yOffset);

			if (textCopy != null) {
				textParams.textColor = baseColor;

				font.drawText(g, textCopy, 0, textCopy.length,
						dx, dy, textWidth, textParams, font.writingDirection);
			}

			// Restores the full original clip so that later drawing is not limited to the unfilled
			// part.
			g.setClip(oldClip.position.col, oldClip.position.row, oldClip.size.maxX, oldClip.size.maxY);

		} else
			super.paint(g, xOffset, yOffset);

	}

	public final void startTicker() {
		if (ticker == null)
			ticker = UiManager.getInstance().renderHost.schedule(this, 200L);
	}

	public final void stopTicker() {
		if (ticker != null) {
			UiManager.getInstance().renderHost.cancel(ticker);
			ticker = null;
		}
	}

	public final boolean accept(int time) {
		boolean cont = true;

		// nextInt(1) is always 0, so progress advances by one per tick
		progress += (new Random(System.currentTimeMillis())).nextInt(1) + 1;

		// Clamps at maxProgress and returns false, and clearing ticker lets startTicker schedule
		// again.
		if (progress > maxProgress) {
			progress = maxProgress;
			cont = false;
			ticker = null;
		}

		invalidate(true);

		return cont;
	}
}
