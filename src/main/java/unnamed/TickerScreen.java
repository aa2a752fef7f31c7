package unnamed;

/**
 * A one-line link whose text scrolls sideways when it is wider than the item (component type 8):
 * while scrolling is set and revealMode is non-zero, revealed grows by one pixel every 100 ms.
 */
public class TickerScreen extends AdLink implements IndexFilter
{
	public boolean scrolling;
	private Animator ticker;

	public TickerScreen(Component parent)
	{
		super(parent);
		this.scrolling = true;
		this.revealMode = 1;
	}

	public short getComponentType()
	{
		return 8;
	}

	/**
	 * Starts the scroll when the item's stage is shown.
	 */
	public void onStart()
	{
		super.onStart();
		if (this.scrolling && this.ticker == null)
			this.ticker = UiManager.getInstance().renderHost.schedule(this, 100L);
	}

	/**
	 * Stops the scroll and puts the text back at its start.
	 */
	public void onPause()
	{
		super.onPause();
		if (this.ticker != null)
		{
			UiManager.getInstance().renderHost.cancel(this.ticker);
			this.ticker = null;
		}
		this.revealed = 0;
	}

	/**
	 * Moves the text by steps pixels, starting over half a width after its end has gone by;
	 * repaints only while the text is wider than the item.
	 */
	public boolean accept(int steps)
	{
		if (!this.scrolling || this.revealMode == 0)
		{
			this.ticker = null;
			return false;
		}
		int overflow = getTextWidth() - (this.bounds.size.maxX - 2 * this.padding);
		if (overflow > 0)
		{
			this.revealed += steps;
			if (this.revealed > overflow + this.bounds.size.maxX / 2)
				this.revealed = 0;
			invalidate(true);
		}
		return true;
	}

	private int getTextWidth()
	{
		return this.text == null ? 0 : FontRegistry.getInstance().measureWidth(this.text.toCharArray(), this.textStyle.target);
	}
}
