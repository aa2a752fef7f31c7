/*
 * A mutable pair of int column and row. toString gives "col, row", e.g. "3, 7".
 */
package unnamed;

public final class Point {
    public int col;
    public int row;

    public Point() {
    }

    public Point(int column, int row) {
        this.col = column;
        this.row = row;
    }

    public final String toString() {
        return new StringBuffer().append(col).append(", ").append(row).toString();
    }
}
