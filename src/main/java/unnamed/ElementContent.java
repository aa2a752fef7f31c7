package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What an element shows: an icon, and the measured size of its content.
 */
public class ElementContent
{
	public Image icon;
	public Bounds bounds = new Bounds();
}
