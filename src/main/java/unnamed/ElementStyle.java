package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The look of an element: its background image.
 */
public class ElementStyle
{
	public Image image;
}
