package unnamed;

/**
 * A portal (spawn kinds 9 and 99). The spawn id indexes the records of /bin/portal.bin, which
 * LoadingScreen copies in: kind 9 is a door to targetMap (or, once the main quest has reached
 * progressThreshold, to progressTargetMap), entered at entryX/entryY; kind 99 opens the world
 * map. Below requiredProgress the door shows its message (frames[0], text row messageRow of
 * dialo.bin). The sprite is animation variant of /other, drawn at the bottom centre of the spawn box.
 */
public final class Building {
    /** Index of this portal's record in portal.bin. */
    public int index;
    public byte kind;
    public Sprite sprite;
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    public int drawX;
    public int drawY;
    /** Fires once per contact; re-armed when the hero is not touching it. */
    public boolean ready;
    /** The portal.bin record: seven ints, then four bytes for BaseScreen.entryFacing..entryMusic. */
    public int targetMap;
    /** Row of dialo.bin holding the message. */
    public int messageRow;
    public int entryX;
    public int entryY;
    public int requiredProgress;
    public int progressThreshold;
    public int progressTargetMap;
    public byte entryFacing;
    public byte entryBackground;
    public byte entryForeground;
    public byte entryMusic;
    /** frames[0] is the message. */
    public int[][] frames;

    public Building(Sprite template, byte kind, short id, byte variant, short col, short row,
                    short w, short h) {
        this.init(new Sprite(template), kind, id, col, row, w, h);
    }

    public Building(byte kind, short id, byte variant, short col, short row, short w, short h,
                    byte portalKind) {
        // The stored kind is portalKind, not the kind argument.
        this.init(BaseScreen.loadAnimation("/other", variant), portalKind, id, col, row, w, h);
    }

    private void init(Sprite sprite, byte kind, short id, short col, short row, short w, short h) {
        this.sprite = sprite;
        this.sprite.setAnimation(0);
        this.kind = kind;
        // The spawn id is the portal.bin record index. The record fields are filled in later by
        // LoadingScreen.
        this.index = id;
        this.boundsX = col;
        this.boundsY = row;
        this.boundsW = w;
        this.boundsH = h;
        // The sprite is drawn at the bottom centre of the box. For example, col 40, w 32, row 100,
        // h 48 draw at (56, 148).
        this.drawX = col + w / 2;
        this.drawY = row + h;
        // It starts armed, so the first contact fires.
        this.ready = true;
    }
}
