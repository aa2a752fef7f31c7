package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image item (component type 2): a normal and a pressed image, each named by a source and
 * sized by a Bounds. A source starting with '/' is a jar image; any other is a resource of the
 * page client's resource cache under the source's hashCode (sent with the pages, or fetched by URL).
 */
public class ImageComponent extends BaseItem
{
	public String normalSource;
	public String pressedSource;
	public Bounds normalImage = new Bounds();
	public Bounds pressedImage = new Bounds();
	/** Shows the pressed image while selected (a check box). */
	public boolean showAlternate;
	private boolean selected;

	public ImageComponent(Component parent)
	{
		super(parent);
	}

	public short getComponentType()
	{
		return 2;
	}

	public void setSelected(boolean selected)
	{
		if (this.selected != selected)
		{
			this.selected = selected;
			invalidate(false);
		}
	}

	/**
	 * A check box flips its state, shows it and sends it as its change; a plain image has none.
	 */
	public boolean toggle()
	{
		if (!this.showAlternate)
			return false;
		this.selected = !this.selected;
		invalidate(true);
		ConnectionHost.getInstance().notifyChanged(this);
		return true;
	}

	/**
	 * The user state: a check box's flag as the string "true" or "false".
	 */
	public void writeOwnState(PrefixedDataWriter writer) throws IOException
	{
		if (!this.showAlternate)
		{
			super.writeOwnState(writer);
			return;
		}
		writer.writeShort(1);
		writer.writeString(this.selected ? "true" : "false");
	}

	public void readOwnState(SizedDataReader reader) throws IOException
	{
		for (int i = reader.readShort(); i > 0; i--)
			this.selected = reader.readString().equals("true");
	}

	/**
	 * Adds the sources that are neither jar images nor in the resource cache yet, each as key and
	 * value.
	 */
	public void collectPendingKeys(Hashtable keys)
	{
		addPending(keys, this.normalSource);
		addPending(keys, this.pressedSource);
	}

	/**
	 * Adds the resource keys of the sources that are not jar images, as collectResourceKeys does for
	 * every element, so that a saved page keeps its images.
	 */
	public void collectResourceKeys(Hashtable keys)
	{
		super.collectResourceKeys(keys);
		addKey(keys, this.normalSource);
		addKey(keys, this.pressedSource);
	}

	private static void addKey(Hashtable keys, String source)
	{
		if (!MiscUtils.isEmpty(source) && !source.startsWith("/"))
		{
			Integer key = new Integer(source.hashCode());
			keys.put(key, key);
		}
	}

	private static void addPending(Hashtable keys, String source)
	{
		if (!MiscUtils.isEmpty(source) && !source.startsWith("/")
				&& UiManager.getInstance().getResourceCache().getResource(source.hashCode(), true) == null)
		{
			keys.put(source, source);
		}
	}

	/**
	 * The image for source, or null while it is not available.
	 */
	private static Image loadImage(String source)
	{
		if (MiscUtils.isEmpty(source))
			return null;
		if (source.startsWith("/"))
			return ImageCache.load(source, true);
		CacheEntry entry = UiManager.getInstance().getResourceCache().getResource(source.hashCode(), true);
		if (entry == null || entry.data == null)
			return null;
		try
		{
			return Image.createImage(entry.data, 0, entry.data.length);
		} catch (RuntimeException e)
		{
			return null;
		}
	}

	/**
	 * The pressed image (a check box: while selected; otherwise while focused) if it has one,
	 * else the normal one, centred; then the text over it.
	 */
	public void paint(Graphics g, int w, int h)
	{
		boolean pressed = (this.showAlternate ? this.selected : this.focused) && this.pressedSource != null;
		Image image = loadImage(pressed ? this.pressedSource : this.normalSource);
		Bounds size = pressed ? this.pressedImage : this.normalImage;
		drawBackground(g, 0, 0, w, h);
		if (image != null)
		{
			int iw = size.maxX > 0 ? size.maxX : image.getWidth();
			int ih = size.maxY > 0 ? size.maxY : image.getHeight();
			if (iw != image.getWidth() || ih != image.getHeight())
				image = GraphicsUtils.scaleImage(image, iw, ih);
			g.drawImage(image, (w - iw) / 2, (h - ih) / 2, Graphics.TOP | Graphics.LEFT);
		}
		super.paint(g, w, h);
	}

	/**
	 * The text item's definition, then per image: str16 source (protocol 20 on), short width,
	 * short height; normal first, then pressed.
	 */
	public boolean loadFromStream(SizedDataReader reader) throws IOException
	{
		boolean changed = super.loadFromStream(reader);
		// An image of type name "checkbox" is a check box: its pressed image shows while checked.
		this.showAlternate = "checkbox".equalsIgnoreCase(this.typeName);
		if (PageClient.protocolVersion >= 20)
			this.normalSource = reader.readShortString();
		this.normalImage.maxX = reader.readShort();
		this.normalImage.maxY = reader.readShort();
		if (PageClient.protocolVersion >= 20)
			this.pressedSource = reader.readShortString();
		this.pressedImage.maxX = reader.readShort();
		this.pressedImage.maxY = reader.readShort();
		return changed;
	}

	public void writeState(PrefixedDataWriter writer) throws IOException
	{
		super.writeState(writer);
		DataWriter.getInstance().writeBlock(this, writer);
	}
}
