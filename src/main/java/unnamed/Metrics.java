/*
 * Plain data holder: timestamps, colour value, duration, deadline and two sizes.
 */
package unnamed;

public final class Metrics{

	public long	timeStamp;

	public int colorValue;

	public long duration;
	public long	deadline;

	public short sizeX;
	public short sizeY;
}
