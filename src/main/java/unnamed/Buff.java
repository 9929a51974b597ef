package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A prop or trap on the map (spawn kinds 8 and 29: drawn behind or in front of the hero). It
 * plays animation rotation of /other, action flags. Variant 1 makes it solid; variant 10 (kind 8)
 * is an effect that follows the hero.
 */
public final class Buff {
    public short id;
    public byte type;
    public byte subtype;
    public Sprite sprite;
    /** Anchor on the map: bottom centre of the spawn box. */
    public int posX;
    public int posY;
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /** The solid box on the map {x, y, w, h}. */
    public int[] rect;
    public boolean solid;

    public Buff(Sprite template, byte type, short id, byte variant, short col, short row, short w,
                short h, byte rotation, byte flags) {
        this.init(new Sprite(template), type, id, variant, col, row, w, h, flags);
    }

    public Buff(byte type, short id, byte variant, short col, short row, short w, short h,
                byte rotation, byte flags) {
        this.init(BaseScreen.loadAnimation("/other", rotation), type, id, variant, col, row, w, h, flags);
    }

    private void init(Sprite sprite, byte type, short id, byte variant, short col, short row, short w,
                      short h, byte flags) {
        this.sprite = sprite;
        // flags selects the animation that is played.
        this.sprite.setAnimation(flags);
        this.type = type;
        this.id = id;
        this.subtype = variant;
        // Only variant 1 blocks, and the whole spawn box is then solid.
        this.solid = variant == 1;
        this.boundsX = col;
        this.boundsY = row;
        this.boundsW = w;
        this.boundsH = h;
        this.rect = new int[] {col, row, w, h};
        this.posX = col + w / 2;
        this.posY = row + h;
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        this.sprite.setPosition(this.posX - cameraX, this.posY - cameraY);
        this.sprite.draw(g);
        // The frame advances once per draw, after drawing. A prop that is not drawn does not
        // animate.
        this.sprite.nextFrame();
    }
}
