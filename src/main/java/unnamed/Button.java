/*
 * Tests whether a tapped point falls inside one fixed rectangle.
 */
package unnamed;

/**
 * A rectangular touch area.
 */
public final class Button {
    private int x;
    private int y;
    private int width;
    private int height;

    public Button(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Half-open bounds: with x 10 and width 20, px 10 hits and px 30 misses; zero width matches
     * nothing.
     */
    public boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
