/*
 * Holds a rectangle as a top-left Point and a Bounds whose maxX and maxY act as width and height,
 * with helpers for edges, centre, containment, intersection and union. getRight and getBottom give
 * the column and row just past the rectangle. The intersect and union methods write their result
 * into a caller-supplied Rect rather than returning a new one.
 */
package unnamed;

/**
 * A container for screen rectangles.
 */
public final class Rect
{
	/** position - the position of the top left corner */
	public Point position;
	/** size - the size of the rectangle */
	public Bounds size;
	
	public Rect()
	{
		super();
		this.position = new Point();
		this.size = new Bounds();
	}
	
	public Rect(Rect source)
	{
		super();
		this.position = new Point(source.position.col, source.position.row);
		this.size = new Bounds(source.size.maxX, source.size.maxY);
	}
	
	public Rect(int x, int y, int width, int height)
	{
		super();
		this.position = new Point(x, y);
		this.size = new Bounds(width, height);
	}
	
	public final int getRight()
	{
		return this.position.col + this.size.maxX;
	}
	
	public final int getBottom()
	{
		return this.position.row + this.size.maxY;
	}
	
	public final int getCenterX()
	{
		return this.position.col + this.size.maxX / 2;
	}
	
	public final int getCenterY()
	{
		return this.position.row + this.size.maxY / 2;
	}
	
	public final boolean isEmpty()
	{
		// A rectangle is empty only when a side is exactly zero; negative sizes are not treated as
		// empty.
		return (this.size.maxX == 0 || this.size.maxY == 0);
	}
	
	public final boolean equalsRect(Rect rect)
	{
		return (this.position.col == rect.position.col
				&& this.position.row == rect.position.row
				&& this.size.maxX == rect.size.maxX
				&& this.size.maxY == rect.size.maxY);
	}
	
	public final boolean contains(int x, int y)
	{
		// Both far edges are inclusive, so for x 0 and width 10 both 0 and 10 count as inside, one
		// column past the width.
		return (x >= this.position.col && x <= this.getRight()
				&& y >= this.position.row && y <= this.getBottom());
	}
	
	/**
	 * Gets the intersection of two rectangles.
	 * @param destRect - the resulting intersection rectangle (may be null)
	 * @param firstRect - the first rectangle to intersect
	 * @param secondRect - the second rectangle to intersect
	 * @return true if the rectangles intersect or touch
	 */
	public static boolean intersect(Rect firstRect, Rect secondRect, Rect destRect)
	{
		// Unpacks both rectangles so that the overlap test and the result are computed in
		// intersectCoords alone.
		return Rect.intersectCoords(firstRect.position.col, firstRect.position.row,
				firstRect.size.maxX, firstRect.size.maxY,
				secondRect.position.col, secondRect.position.row,
				secondRect.size.maxX, secondRect.size.maxY, destRect);
	}
	
	public static boolean intersectCoords(int firstX, int firstY, int firstWidth,
			int firstHeight, int secondX, int secondY, int secondWidth,
			int secondHeight, Rect destRect)
	{
		boolean hasIntersection;
		// Edges that only touch count as intersecting: a first rectangle at x 0 with width 10 and
		// a second at x 10 with width 5 return true with an intersection of width 0.
		if((hasIntersection = (secondX <= firstX + firstWidth
					&& secondX + secondWidth >= firstX
					&& secondY <= firstY + firstHeight
					&& secondY + secondHeight >= firstY))
				&& destRect != null)
		{
			destRect.position.col = (firstX > secondX)? firstX : secondX;
			destRect.position.row = (firstY > secondY)? firstY : secondY;
			// The right edge is the smaller of the two right edges, less the chosen left: first
			// 0..10 and second 4..20 give col 4 and width 10-4=6.
			destRect.size.maxX = ((firstX + firstWidth < secondX + secondWidth)?
					firstX + firstWidth : secondX + secondWidth) -
					destRect.position.col;
			destRect.size.maxY = ((firstY + firstHeight < secondY + secondHeight)?
					firstY + firstHeight : secondY + secondHeight) -
					destRect.position.row;
		}
		
		return hasIntersection;
	}
	
	/**
	 * Gets the smallest rectangle that contains both rectangles.
	 * @param firstRect
	 * @param secondRect
	 * @param destRect - may be null
	 */
	public static void union(Rect firstRect, Rect secondRect, Rect destRect)
	{
		int x = Math.min(firstRect.position.col, secondRect.position.col);
		int y = Math.min(firstRect.position.row, secondRect.position.row);
		// Width spans from the leftmost left edge to the rightmost right edge, so 0..10 and 20..25
		// give x 0 and width 25, gap included.
		int width = Math.max(firstRect.getRight(), secondRect.getRight()) - x;
		int height = Math.max(firstRect.getBottom(), secondRect.getBottom()) - y;
		
		if(destRect != null)
		{
			destRect.setBounds(x, y, width, height);
		}
	}
	
	public final void copyFrom(Rect other)
	{
		if(other != null)
		{
			this.setBounds(other.position.col, other.position.row,
					other.size.maxX, other.size.maxY);
		}
	}
	
	public final void setBounds(int x, int y, int width, int height)
	{
		this.position.col = x;
		this.position.row = y;
		this.size.maxX = width;
		this.size.maxY = height;
	}
	
	public final String toString()
	{
		return new StringBuffer().append(this.position).append(", ").append(this.size).toString();
	}
}
