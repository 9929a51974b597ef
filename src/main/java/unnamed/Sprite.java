package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's animation (not lcdui.game.Sprite): plays one action of an ImageData at a screen
 * position, facing left (direction 0) or mirrored to the right (direction 1).
 */
public final class Sprite {

    private ImageData data;
    private int action;
    private int frame;
    /** 0 loops the action, -1 plays it once and holds the last frame. */
    private int playMode;
    private boolean ended;
    private byte direction;
    private int x;
    private int y;

    /**
     * Starts on action 0, frame 0, facing left (direction 0) and looping (play mode 0).
     */
    public Sprite(ImageData data, int x, int y) {
        this.data = data;
        this.x = x;
        this.y = y;
    }

    /**
     * Shares the frame data; copies the play state, position and direction.
     */
    public Sprite(Sprite other) {
        this.data = other.data;
        this.action = other.action;
        this.frame = other.frame;
        this.playMode = other.playMode;
        this.ended = other.ended;
        this.direction = other.direction;
        this.x = other.x;
        this.y = other.y;
    }

    /**
     * Starts action a from its first frame, also when it is already playing. An action the data
     * does not have (hit effects use -1) draws nothing and ends at once.
     */
    public void setAnimation(int animation) {
        this.action = animation;
        this.frame = 0;
        this.ended = false;
    }

    public int animation() {
        return this.action;
    }

    /**
     * The range is not checked. An out-of-range frame draws nothing and has empty boxes.
     */
    public void setFrame(int f) {
        this.frame = f;
        this.ended = false;
    }

    public int getCurrentFrame() {
        return this.frame;
    }

    public boolean isFrame(int f) {
        return this.frame == f;
    }

    public int getFrameCount() {
        // An action of -1 or past the data has 0 frames, so nextFrame ends it at once and
        // current() gives null.
        if (this.action < 0 || this.action >= this.data.actions.length) {
            return 0;
        }
        return this.data.actions[this.action].length;
    }

    public void setPlayMode(int mode) {
        this.playMode = mode;
    }

    /**
     * True once the last frame of the action has been shown and nextFrame was called on it: a
     * once-action stays ended, a looping one is ended for the call that wraps it to frame 0.
     */
    public boolean isAnimationEnd() {
        return this.ended;
    }

    public void nextFrame() {
        if (this.frame + 1 < getFrameCount()) {
            this.frame++;
            this.ended = false;
        } else {
            this.ended = true;
            // Any mode other than 0 holds the last frame, and ended stays true on every later
            // call.
            if (this.playMode == 0) {
                this.frame = 0;
            }
        }
    }

    public void setDirection(byte d) {
        this.direction = d;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    private short[] current() {
        if (this.frame < 0 || this.frame >= getFrameCount()) {
            return null;
        }
        return this.data.actions[this.action][this.frame];
    }

    /**
     * Box i (0 body, 1 attack) of the current frame as {x, y, w, h} on screen; {x, y, 0, 0} when
     * the frame has no such box.
     */
    public int[] getCollisionBox(int i) {
        short[] f = current();
        if (f == null) {
            return new int[] {this.x, this.y, 0, 0};
        }
        int bx = f[6 + i * 4];
        int w = f[8 + i * 4];
        if (this.direction == 1) {
            // Mirrored about the anchor x: a box at x 4 of width 10 spans 4 to 14, and mirrored it
            // is at -14, spanning -14 to -4.
            bx = -bx - w;
        }
        return new int[] {this.x + bx, this.y + f[7 + i * 4], w, f[9 + i * 4]};
    }

    /**
     * True when box otherBox of other overlaps box ownBox of this sprite; callers pass (0, 1) for
     * "this sprite's attack box hits other's body".
     */
    public boolean collidesWith(Sprite other, int otherBox, int ownBox) {
        int[] a = getCollisionBox(ownBox);
        int[] b = other.getCollisionBox(otherBox);
        // A box of zero width or height never collides. Edges that only touch do not count, since
        // the tests are strict.
        return a[2] > 0 && a[3] > 0 && b[2] > 0 && b[3] > 0
                && a[0] < b[0] + b[2] && b[0] < a[0] + a[2]
                && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
    }

    public void draw(Graphics g) {
        short[] f = current();
        if (f == null || f[2] <= 0 || f[3] <= 0) {
            return;
        }
        int ox = f[4];
        int transform = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
        if (this.direction == 1) {
            // The same mirror as the boxes: offX -4 with width 16 becomes 4 - 16 = -12.
            ox = -ox - f[2];
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        // TRANS_MIRROR flips the region in place, and TOP|LEFT puts its corner at the computed
        // point.
        g.drawRegion(this.data.image, f[0], f[1], f[2], f[3], transform,
                this.x + ox, this.y + f[5], Graphics.TOP | Graphics.LEFT);
    }
}
