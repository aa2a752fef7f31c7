/*
 * Holds two inclusive upper limits, with field equality, an "x, y" text form and a point
 * containment test.
 */
package unnamed;

public final class Bounds {
	public int maxX;
	public int maxY;

	public Bounds() {

	}

	public Bounds(int maxX, int maxY) {
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public final boolean isEqualTo(Bounds other) {
		if (maxX == other.maxX && maxY == other.maxY) {
			return true;
		}
		return false;
	}

	public final String toString() {
		return new StringBuffer().append(maxX).append(", ").append(maxY).toString();
	}

	/**
	 * Both ends are inclusive: with maxX 9, x 9 passes and x 10 fails.
	 */
	public final boolean isInBounds(int x, int y) {
		if (x >= 0 && x <= maxX && y >= 0 && y <= maxY) {
			return true;
		}
		return false;
	}
}
