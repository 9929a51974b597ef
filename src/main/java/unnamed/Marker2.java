package unnamed;

import java.io.DataInputStream;

/**
 * A map NPC or lever (spawn kind 0, script opcode 32 kind 2). Its type id indexes the static
 * tables read from /bin/marker2.bin; the sprite is animation groupIds[id] of /role, so types of
 * one group share it. Types whose moveType (the spawn variant) is above 1 walk between minX and
 * maxX while patrols is set; talking to them stops them until the text ends.
 */
public final class Marker2 extends Marker {

    /** Per type: start position, look (animation id), text rows in glyphTable. */
    public static int[] defaultX;
    public static int[] defaultY;
    public static int[] groupIds;
    public static int[] rowMin;
    public static int[] rowMax;
    /** Per type: the name shown as the speaker of a dialogue line. */
    public static int[][] entries;

    /** Facing: GameConstants.dirLeft or dirRight. */
    public byte direction;
    public int minX;
    public int maxX;
    public int moveType;
    public boolean patrols;
    /** Saved in the lever log beside the frame. */
    public byte subState;

    static {
        try {
            // Each record is five ints, then a short count, then that many shorts.
            DataInputStream in = new DataInputStream(Marker2.class.getResourceAsStream("/bin/marker2.bin"));
            int count = in.readInt();
            defaultX = new int[count];
            defaultY = new int[count];
            groupIds = new int[count];
            rowMin = new int[count];
            rowMax = new int[count];
            entries = new int[count][];
            for (int i = 0; i < count; ++i) {
                defaultX[i] = in.readInt();
                defaultY[i] = in.readInt();
                groupIds[i] = in.readInt();
                rowMin[i] = in.readInt();
                rowMax[i] = in.readInt();
                entries[i] = new int[in.readShort()];
                for (int j = 0; j < entries[i].length; ++j) {
                    entries[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Marker2 table: " + e);
        }
    }

    public Marker2(Sprite template, short id, byte variant, short col, short row, short w, short h) {
        super(template, "/role", id, groupIds[id], col, row, w, h);
        // setup must run after super, because it uses the sprite that super creates.
        this.setup(variant, col, w);
    }

    public Marker2(short id, byte variant, short col, short row, short w, short h) {
        super(null, "/role", id, groupIds[id], col, row, w, h);
        this.setup(variant, col, w);
    }

    /** The variant is the move type; a walker patrols the width of its spawn box. */
    private void setup(byte variant, short col, short w) {
        this.moveType = variant;
        // The patrol range is the full width of the spawn box, col to col + w.
        this.minX = col;
        this.maxX = col + w;
        // Every walker starts facing left and patrolling.
        this.direction = GameConstants.dirLeft;
        this.patrols = true;
        this.sprite.setPlayMode(0);
    }
}
