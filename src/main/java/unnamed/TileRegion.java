package unnamed;

/**
 * One tileset frame of a .map file: the /jianzhu image number and its draw transform.
 */
public final class TileRegion {
    public short imageIndex;
    public short transform;

    public TileRegion(int imageIndex, int transform) {
        // Values outside the short range wrap when cast.
        this.imageIndex = (short) imageIndex;
        this.transform = (short) transform;
    }
}
