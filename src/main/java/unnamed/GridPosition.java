/*
 * Holds a grid cell's row and column, a selection flag and pixel coordinates. sameCoordinates
 * compares only row and column.
 */
package unnamed;

public final class GridPosition
{
	public byte row;
	public byte col;
	public boolean selected;
	public int x;
	public int y;
	
	public GridPosition(byte row, byte col, boolean selected, int x, int y)
	{
		this.row = row;
		this.col = col;
		
		this.selected = selected;
		
		this.x = x;
		this.y = y;
	}
	
	public final boolean sameCoordinates(GridPosition other)
	{
		return (row == other.row) && (col == other.col);
	}
}
