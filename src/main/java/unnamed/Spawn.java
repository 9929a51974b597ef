package unnamed;

/**
 * One placement record of a .map file. kind selects what LoadingScreen builds from it; col, row,
 * w and h are the pixel box on the map.
 */
public final class Spawn {
    public short id;
    public short col;
    public short row;
    public short w;
    public short h;
    public byte kind;
    public byte variant;
    public byte rotation;
    public byte flags;

    /**
     * Stored as given, with nothing checked. The parameters follow the field order.
     */
    public Spawn(short id, short col, short row, short w, short h, byte kind, byte variant,
                 byte rotation, byte flags) {
        this.id = id;
        this.col = col;
        this.row = row;
        this.w = w;
        this.h = h;
        this.kind = kind;
        this.variant = variant;
        this.rotation = rotation;
        this.flags = flags;
    }
}
