package unnamed;

/**
 * Result of FontRegistry.measureWrap: the measured width and the number of characters that fit.
 */
public class TextMeasure {

	public int width;

	public int charCount;

}
