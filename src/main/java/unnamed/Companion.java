package unnamed;

import java.io.DataInputStream;

/**
 * A service NPC or shop keeper (spawn kind 1). Its type id indexes the static tables read from
 * /bin/companion.bin and the ScriptRegistry tables of its shop; the sprite is
 * animation groupIds[id] of /role.
 */
public final class Companion extends Marker {

    /** Per type: start position, look (animation id), text rows and columns in glyphTable. */
    public static int[] defaultX;
    public static int[] defaultY;
    public static int[] groupIds;
    public static int[] rowMin;
    public static int[] rowMax;
    public static int[] colMin;
    public static int[] colMax;
    /** Per type: the name shown as the speaker of a dialogue line. */
    public static int[][] entries;

    static {
        try {
            // The tables are read once, when the class is first used. Each record is seven ints,
            // then a short count, then that many shorts.
            DataInputStream in = new DataInputStream(Companion.class.getResourceAsStream("/bin/companion.bin"));
            int count = in.readInt();
            defaultX = new int[count];
            defaultY = new int[count];
            groupIds = new int[count];
            rowMin = new int[count];
            rowMax = new int[count];
            colMin = new int[count];
            colMax = new int[count];
            entries = new int[count][];
            for (int i = 0; i < count; ++i) {
                defaultX[i] = in.readInt();
                defaultY[i] = in.readInt();
                groupIds[i] = in.readInt();
                rowMin[i] = in.readInt();
                rowMax[i] = in.readInt();
                colMin[i] = in.readInt();
                colMax[i] = in.readInt();
                entries[i] = new int[in.readShort()];
                for (int j = 0; j < entries[i].length; ++j) {
                    entries[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Companion table: " + e);
        }
    }

    public Companion(Sprite template, short id, byte variant, short col, short row, short w, short h) {
        // id must be below the table's count, or the groupIds lookup throws.
        super(template, "/role", id, groupIds[id], col, row, w, h);
    }

    public Companion(short id, byte variant, short col, short row, short w, short h) {
        // With a null template, Marker loads the animation from /role.
        super(null, "/role", id, groupIds[id], col, row, w, h);
    }
}
