package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A busy indicator: eight dots on a circle of size pixels, one of them highlighted, the highlight
 * moving one dot every 100 ms (clockwise when ltr, else the other way). It is drawn straight to
 * the screen at the given position over the host's background.
 */
public final class SpinnerAnimation implements IndexFilter
{
	private static final int DOTS = 8;
	/** Dot centres on a unit circle, times 1000, starting at the top. */
	private static final int[] COS = { 0, 707, 1000, 707, 0, -707, -1000, -707 };
	private static final int[] SIN = { -1000, -707, 0, 707, 1000, 707, 0, -707 };

	public int size;
	private Component host;
	private int x;
	private int y;
	private boolean ltr;
	private int phase;
	private Animator task;

	public SpinnerAnimation(int size)
	{
		this.size = size;
	}

	/**
	 * Starts spinning at screen position (x, y); a running spinner moves there instead.
	 */
	public synchronized void start(Component host, int x, int y, boolean ltr)
	{
		this.host = host;
		this.x = x;
		this.y = y;
		this.ltr = ltr;
		if (this.task == null)
			this.task = UiManager.getInstance().renderHost.schedule(this, 100L);
	}

	public synchronized void stop()
	{
		if (this.task != null)
		{
			UiManager.getInstance().renderHost.cancel(this.task);
			this.task = null;
		}
	}

	public synchronized boolean accept(int steps)
	{
		if (this.task == null)
			return false;
		this.phase = (this.phase + (this.ltr ? steps : DOTS - steps % DOTS)) % DOTS;
		GameScreen screen = UiManager.getInstance().gameScreen;
		Graphics g = screen.getClipGraphics(this.x, this.y, this.size, this.size);
		if (g != null)
		{
			try
			{
				paint(g);
			} finally
			{
				screen.endDraw();
			}
			screen.flushGraphics(this.x, this.y, this.size, this.size);
		}
		return true;
	}

	private void paint(Graphics g)
	{
		this.host.drawBackground(g, this.x, this.y, this.size, this.size);
		int dot = Math.max(2, this.size / 6);
		int radius = this.size / 2 - dot / 2 - 1;
		int cx = this.x + this.size / 2;
		int cy = this.y + this.size / 2;
		int color = g.getColor();
		for (int i = 0; i < DOTS; i++)
		{
			// The highlighted dot is dark, the others light grey.
			g.setColor(i == this.phase ? 0x404040 : 0xC0C0C0);
			int px = cx + COS[i] * radius / 1000 - dot / 2;
			int py = cy + SIN[i] * radius / 1000 - dot / 2;
			g.fillArc(px, py, dot, dot, 0, 360);
		}
		g.setColor(color);
	}
}
