package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The soft keys (MessageItem) the elements of one Stage have created, shown along the stage's
 * bottom edge. Per position (1 left, 2 centre, 3 right) the latest one is shown. The soft left
 * (6) and soft right (7) keys and taps on a shown item choose it.
 */
public final class ItemManager
{
	private final Stage stage;
	private final Vector items = new Vector();

	public ItemManager(Stage stage)
	{
		this.stage = stage;
	}

	public void addItem(MessageItem item)
	{
		if (item != null && !this.items.contains(item))
		{
			this.items.addElement(item);
			this.stage.invalidate(true);
		}
	}

	public void removeItem(MessageItem item)
	{
		if (this.items.removeElement(item))
			this.stage.invalidate(true);
	}

	/**
	 * The item shown at position pos, or null.
	 */
	private MessageItem getItem(byte pos)
	{
		for (int i = this.items.size() - 1; i >= 0; i--)
		{
			MessageItem item = (MessageItem) this.items.elementAt(i);
			if (item.softKeyPosition == pos)
				return item;
		}
		return null;
	}

	/**
	 * A press (keyCode 0) of soft left or soft right chooses the item at position 1 or 3; true
	 * when one was there.
	 */
	public boolean isItemSelected(byte keyCode, byte action)
	{
		MessageItem item = null;
		if (keyCode == 0 && action == 6)
			item = getItem((byte) 1);
		else if (keyCode == 0 && action == 7)
			item = getItem((byte) 3);
		if (item != null)
			item.handleSelect();
		return item != null;
	}

	/**
	 * Paints the shown items, in stage coordinates offset by (x, y). Each stands in the bar's
	 * place: the bar's background is under it, out to the bar's edge on its side, so the bar's
	 * keys at the other positions, which still act, keep their labels.
	 */
	public void paintItems(Graphics g, int x, int y, int height, ContentScreen bar)
	{
		for (byte pos = 1; pos <= 3; pos++)
		{
			MessageItem item = getItem(pos);
			if (item != null)
			{
				Rect r = item.bounds;
				if (bar != null)
				{
					Rect b = bar.bounds;
					int left = pos == 1 ? b.position.col : x + r.position.col;
					int right = pos == 3 ? b.getRight() : x + r.getRight();
					int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
					g.clipRect(left, b.position.row, right - left, b.size.maxY);
					bar.drawBackground(g, b.position.col, b.position.row, b.size.maxX, b.size.maxY);
					g.setClip(cx, cy, cw, ch);
				}
				item.paintContent(g, x + r.position.col, y + r.position.row, r.size.maxX, r.size.maxY, true);
			}
		}
	}

	/**
	 * Lays the items out again after the stage's size changed.
	 */
	public void updateItems()
	{
		for (int i = 0; i < this.items.size(); i++)
			((MessageItem) this.items.elementAt(i)).disposeAll();
	}

	/**
	 * A pointer event over a shown item is taken; a release (2) chooses it.
	 */
	public boolean isItemHit(byte type, int x, int y)
	{
		for (byte pos = 1; pos <= 3; pos++)
		{
			MessageItem item = getItem(pos);
			if (item != null && item.bounds.contains(x, y))
			{
				if (type == 2)
					item.handleSelect();
				return true;
			}
		}
		return false;
	}
}
