/*
 * Data holder pairing a kind and a level with a target FrameInfo.
 */
package unnamed;

public final class Slot {
	public byte kind;
	public FrameInfo target;
	public byte level;
}
