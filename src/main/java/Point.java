/**
 * Mutable screen coordinate, plus a static test for whether a point lies inside a rectangle.
 */
class Point {
    int posX;
    int posY;

    public Point(int x, int y) {
        posX = x;
        posY = y;
    }

    public void set(int x, int y) {
        posX = x;
        posY = y;
    }

    static boolean contains(Point pt, int x, int y, int width, int height) {
        // Bounds are half-open: with x 10 and width 5, positions 10 to 14 are inside and 15 is
        // not.
        if (pt.posX >= x && pt.posX < x + width && pt.posY >= y && pt.posY < y + height) {
            return true;
        }
        return false;
    }
}
