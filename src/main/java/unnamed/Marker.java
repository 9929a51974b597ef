package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The common part of the map's talkable objects: Marker2 (NPCs and levers) and Companion
 * (service NPCs and shops). The spawn box (col, row, w, h) anchors the sprite at its bottom
 * centre.
 */
public class Marker {

    /** Type id: indexes the subclass's static tables. */
    public short id;
    /** Anchor on the map: bottom centre of the sprite. */
    public int posX;
    public int posY;
    /** Map-space box used to cull the object against the view. */
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /** Shown and active; saved in the map logs. */
    public boolean enabled;
    public Sprite sprite;
    /** Prompt shown over the head while the hero touches the object; -1 hidden, 0 shown. */
    public Sprite promptSprite;
    public byte promptState;
    /** Body box of the first frame {x, y, w, h}. */
    public int[] frameRect;
    /** This object's text rows, copied from BaseScreen.glyphTable. */
    public int[][] frames;

    /**
     * Copies template when it is given, otherwise loads animation anim from dir. The prompt
     * is animation 94 of /other.
     */
    protected Marker(Sprite template, String dir, short id, int anim, short col, short row,
                     short w, short h) {
        this.id = id;
        this.boundsX = col;
        this.boundsY = row;
        this.boundsW = w;
        this.boundsH = h;
        // The anchor is the bottom centre of the box. For example, col 40, w 30, row 100, h 50
        // give (55, 150).
        this.posX = col + w / 2;
        this.posY = row + h;
        this.enabled = true;
        // Each object gets its own Sprite, so its animation runs on its own even when the resource
        // is shared.
        if (template != null) {
            this.sprite = new Sprite(template);
        } else {
            this.sprite = BaseScreen.loadAnimation(dir, anim);
        }
        this.sprite.setAnimation(0);
        // frameRect is taken once, from frame 0 of animation 0. The prompt's height above the
        // anchor depends on it.
        this.frameRect = this.sprite.getCollisionBox(0);
        // Every marker loads its own prompt animation, even when a template is given.
        this.promptSprite = BaseScreen.loadAnimation("/other", 94);
        this.promptState = -1;
    }

    /** Turns the sprite toward dir (GameConstants.dirLeft or dirRight). */
    public void faceDirection(byte dir) {
        // Any value other than dirRight draws unmirrored.
        if (dir == GameConstants.dirRight) {
            this.sprite.setDirection((byte) 1);
        } else {
            this.sprite.setDirection((byte) 0);
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        this.sprite.setPosition(this.posX - cameraX, this.posY - cameraY);
        this.sprite.draw(g);
        if (this.promptState >= 0) {
            // The prompt sits on top of the body: the anchor is raised by the body's height.
            this.promptSprite.setPosition(this.posX - cameraX, this.posY - cameraY - this.frameRect[3]);
            this.promptSprite.draw(g);
            this.promptSprite.nextFrame();
        }
        // The body and the prompt each advance one frame per draw call.
        this.sprite.nextFrame();
    }
}
