package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The images a flip view draws: the background while flipping and while static, and the two
 * frames of the blinking marker.
 */
public final class ImageSet {
	public Image flipImage;
	public Image staticImage;
	public Image blinkOnImage;
	public Image blinkOffImage;
}
