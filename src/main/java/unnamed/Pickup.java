package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A chest (spawn kind 7) or a monster's loot bag. A chest's id indexes the static tables read
 * from /bin/pickup.bin and its collected flag; its variant (kind) picks the reward slots. A bag
 * carries its own rewards in itemIds/itemCounts (id 9999 is gold). A closed pickup plays an
 * even animation, opening plays the next one.
 */
public final class Pickup {

    /** Per id: look (animation id of /other) and type (96 is the loot bag). */
    public static int[] groups;
    public static int[] itemTypes;
    /** Per reward kind: up to four item ids (9999 = gold, in units of 100) and their counts. */
    public static int[] slot0Ids;
    public static int[] slot0Counts;
    public static int[] slot1Ids;
    public static int[] slot1Counts;
    public static int[] slot2Ids;
    public static int[] slot2Counts;
    public static int[] slot3Ids;
    public static int[] slot3Counts;

    public short id;
    public int kind;
    public Sprite sprite;
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /** Pick-up box of a bag, centred on the sprite. */
    public int width;
    public int height;
    public boolean collected;
    public boolean visible;
    public short[] itemIds;
    public short[] itemCounts;

    static {
        try {
            // The layout is a count, then two ints per id. A second count follows, then eight ints
            // per reward kind.
            DataInputStream in = new DataInputStream(Pickup.class.getResourceAsStream("/bin/pickup.bin"));
            int count = in.readInt();
            groups = new int[count];
            itemTypes = new int[count];
            for (int i = 0; i < count; ++i) {
                groups[i] = in.readInt();
                itemTypes[i] = in.readInt();
            }
            // The reward table has its own count and is indexed by a chest's kind, not its id.
            count = in.readInt();
            slot0Ids = new int[count];
            slot0Counts = new int[count];
            slot1Ids = new int[count];
            slot1Counts = new int[count];
            slot2Ids = new int[count];
            slot2Counts = new int[count];
            slot3Ids = new int[count];
            slot3Counts = new int[count];
            for (int i = 0; i < count; ++i) {
                slot0Ids[i] = in.readInt();
                slot0Counts[i] = in.readInt();
                slot1Ids[i] = in.readInt();
                slot1Counts[i] = in.readInt();
                slot2Ids[i] = in.readInt();
                slot2Counts[i] = in.readInt();
                slot3Ids[i] = in.readInt();
                slot3Counts[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            System.out.println("Pickup table: " + e);
        }
    }

    /** A loot bag of look type at map point (x, y), the bottom centre of its sprite. */
    public Pickup(Sprite template, byte type, byte variant, short x, short y) {
        this.initBag(new Sprite(template), x, y);
    }

    public Pickup(byte type, byte variant, short x, short y) {
        this.initBag(BaseScreen.loadAnimation("/other", type), x, y);
    }

    public Pickup(Sprite template, short id, byte variant, short col, short row, short w, short h) {
        this.initChest(new Sprite(template), id, variant, col, row, w, h);
    }

    public Pickup(short id, byte variant, short col, short row, short w, short h) {
        this.initChest(BaseScreen.loadAnimation("/other", groups[id]), id, variant, col, row, w, h);
    }

    private void initBag(Sprite sprite, short x, short y) {
        // An id of -1 marks a bag, which has no row in the tables.
        this.id = -1;
        this.sprite = sprite;
        this.sprite.setAnimation(0);
        int[] box = this.sprite.getCollisionBox(0);
        this.width = box[2];
        this.height = box[3];
        // (x, y) is the bottom centre. For example, x 100, y 200 and a body 20 by 16 give bounds
        // (90, 184, 20, 16).
        this.boundsX = x - this.width / 2;
        this.boundsY = y - this.height;
        this.boundsW = this.width;
        this.boundsH = this.height;
        this.visible = true;
        // A bag has four reward slots, zero-filled until they are set.
        this.itemIds = new short[4];
        this.itemCounts = new short[4];
    }

    private void initChest(Sprite sprite, short id, byte variant, short col, short row, short w, short h) {
        this.id = id;
        // The variant selects the reward kind row.
        this.kind = variant;
        this.sprite = sprite;
        this.sprite.setAnimation(0);
        this.boundsX = col;
        this.boundsY = row;
        this.boundsW = w;
        this.boundsH = h;
        // A chest's pick-up box is its whole spawn box.
        this.width = w;
        this.height = h;
        this.visible = true;
    }

    /** Draws at the bottom centre of the box. */
    public void draw(Graphics g, int cameraX, int cameraY) {
        // For a bag this lands back on the (x, y) it was built from, because the box was laid out
        // around that point.
        this.sprite.setPosition(this.boundsX + this.boundsW / 2 - cameraX, this.boundsY + this.boundsH - cameraY);
        this.sprite.draw(g);
        this.sprite.nextFrame();
    }
}
