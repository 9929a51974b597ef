package unnamed;

/**
 * A platform the hero can stand on (spawn kinds 10 to 27), animation variant of /other. It moves
 * along the long side of its spawn box, 2 px a frame, and carries a standing hero sideways. Kinds
 * 10 to 21 always move; kinds 22 to 27 move only while active (from the first landing until the
 * hero leaves them) and are then triggered.
 */
public final class Beacon {
    public short id;
    public byte kind;
    public Sprite sprite;
    /** Anchor on the map: bottom centre of the sprite. */
    public int posX;
    public int posY;
    public int boundsX;
    public int boundsY;
    public int boundsW;
    public int boundsH;
    /** Body box of the sprite {x, y, w, h}; h is the platform's height. */
    public int[] rect;
    public boolean occupied;
    public boolean active;
    public boolean triggered;
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int stepX;
    private int stepY;

    public Beacon(Sprite template, byte kind, short id, byte variant, short col, short row, short w,
                  short h) {
        this.init(new Sprite(template), kind, id, col, row, w, h);
    }

    public Beacon(byte kind, short id, byte variant, short col, short row, short w, short h) {
        this.init(BaseScreen.loadAnimation("/other", variant), kind, id, col, row, w, h);
    }

    private void init(Sprite sprite, byte kind, short id, short col, short row, short w, short h) {
        this.sprite = sprite;
        this.sprite.setAnimation(0);
        this.kind = kind;
        this.id = id;
        this.boundsX = col;
        this.boundsY = row;
        this.boundsW = w;
        this.boundsH = h;
        this.rect = this.sprite.getCollisionBox(0);
        // The travel range keeps the whole body inside the spawn box. For example, col 100, w 60
        // and a body 20 wide give x from 110 to 150. y runs from the body's height below the top
        // down to the bottom edge.
        this.minX = col + this.rect[2] / 2;
        this.maxX = col + w - this.rect[2] / 2;
        this.minY = row + this.rect[3];
        this.maxY = row + h;
        this.posX = this.minX;
        this.posY = this.maxY;
        // A square or wide box moves sideways; a tall one starts moving up (y decreasing).
        if (w >= h) {
            this.stepX = 2;
        } else {
            this.stepY = -2;
        }
    }

    public void update(MainHero hero, MapManager map) {
        // Kinds above 21 stand still until active.
        if (this.kind > 21 && !this.active) {
            return;
        }
        if (this.kind > 21 && this.occupied) {
            this.triggered = true;
        }
        // The step is reversed before moving, so the platform turns at the end of its range.
        if (this.posX + this.stepX < this.minX || this.posX + this.stepX > this.maxX) {
            this.stepX = -this.stepX;
        }
        if (this.posY + this.stepY < this.minY || this.posY + this.stepY > this.maxY) {
            this.stepY = -this.stepY;
        }
        // A range of zero (body as large as the box on that axis) keeps that coordinate fixed.
        if (this.maxX > this.minX) {
            this.posX += this.stepX;
        }
        if (this.maxY > this.minY) {
            this.posY += this.stepY;
        }
        // Only sideways motion is passed on to a standing hero.
        if (this.occupied && this.maxX > this.minX) {
            hero.setPosition(hero.posX + this.stepX, hero.posY);
        }
        // The sprite takes screen coordinates: map position minus the camera.
        this.sprite.setPosition(this.posX - map.cameraX, this.posY - map.cameraY);
    }
}
