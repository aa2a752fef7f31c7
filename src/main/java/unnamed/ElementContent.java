package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What an element shows: an icon.
 */
public class ElementContent
{
	public Image icon;
}
