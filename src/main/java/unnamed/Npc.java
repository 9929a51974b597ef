/*
 * Represents a battle hazard placed on a rectangle, drawn from an image resource chosen by the
 * kind part of its code and anchored at its bottom centre relative to the battle camera. When
 * projectileResId is non-negative it also carries a projectile sprite. In that case update spawns
 * a Slash on animation frame 1 and turns toward the hero whenever the animation ends. Otherwise
 * update deals contact damage to the battle player while they overlap. Both constructors and
 * update read BaseScreen.game.battleScene.battle, so a battle must exist before any of them runs.
 */
package unnamed;

public final class Npc {

    public Sprite sprite;
    public Sprite projectileSprite;
    public int kind;
    public int variant;
    /**
     * Holds STATE_IDLE while the sprite uses direction 0 and the hero was last seen to its left,
     * and STATE_CHASE for direction 1 with the hero to its right.
     */
    private byte facing;
    private byte animId;
    private byte projectileResId;
    private byte projectileAnimId;
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Computed once in the constructor, so it does not follow later changes to x, y, width or
     * height.
     */
    public short centerX;
    public short bottom;
    /** The spawn code the hazard was built from. */
    public short key;

    /**
     * code packs the kind in its hundreds and the variant below that: 305 gives kind 3, variant 5.
     * A negative projectileResId means there is no attached projectile animation.
     */
    public Npc(short code, byte animId, short x, short y,
               short width, short height, byte projectileResId, byte projectileAnimId) {
        this.key = code;
        this.kind = code / 100;
        this.variant = code % 100;
        this.animId = animId;
        this.projectileResId = projectileResId;
        this.projectileAnimId = projectileAnimId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Anchors at the bottom centre: x 100, width 40, y 200 and height 30 give centerX 120 and
        // bottom 230. The short casts wrap past 32767.
        this.centerX = (short) (this.x + this.width / 2);
        this.bottom = (short) (this.y + this.height);

        // A load failure is only printed, and projectileSprite stays null.
        if (this.projectileResId >= 0) {
            try {
                ImageData data = ResourceLoader.loadImageData("/other", false, this.projectileResId);
                this.projectileSprite = new Sprite(data, 0, 0);
                this.projectileSprite.setAnimation(this.projectileAnimId);
                this.projectileSprite.setFrame(0);
            } catch (Exception e) {
                System.out.println("加载伤害物附带动画载资源出错...");
            }
        }

        try {
            // kind is narrowed to byte as the resource number, so a kind above 127 wraps.
            ImageData data = ResourceLoader.loadImageData("/other", false, (byte) this.kind);
            this.sprite = new Sprite(data, 0, 0);
            // Positioned in screen space by subtracting the battle camera from the world anchor.
            this.sprite.setPosition(this.centerX - BaseScreen.game.battleScene.battle.cameraX,
                    this.bottom - BaseScreen.game.battleScene.battle.cameraY);
            this.sprite.setAnimation(this.animId);
            this.sprite.setFrame(0);
        } catch (Exception e) {
            System.out.println("伤害物加载资源出错...");
        }

        // Starts at STATE_IDLE wherever the hero is; update sets the real facing when the first
        // animation ends.
        this.facing = GameConstants.STATE_IDLE;
    }

    /**
     * Copies the given sprites instead of loading images.
     */
    public Npc(Sprite baseSprite, Sprite projectileSource, short code, byte animId, short x,
               short y, short width, short height, byte projectileResId, byte projectileAnimId) {
        this.key = code;
        this.kind = code / 100;
        this.variant = code % 100;
        this.animId = animId;
        this.projectileResId = projectileResId;
        this.projectileAnimId = projectileAnimId;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.centerX = (short) (this.x + this.width / 2);
        this.bottom = (short) (this.y + this.height);

        // projectileSource is only read when projectileResId is non-negative.
        if (this.projectileResId >= 0) {
            System.out.println("加载伤害物附带动画...");
            this.projectileSprite = new Sprite(projectileSource);
            this.projectileSprite.setAnimation(this.projectileAnimId);
            this.projectileSprite.setFrame(0);
        }

        this.sprite = new Sprite(baseSprite);
        this.sprite.setPosition(centerX - BaseScreen.game.battleScene.battle.cameraX,
                bottom - BaseScreen.game.battleScene.battle.cameraY);
        this.sprite.setAnimation(animId);
        this.sprite.setFrame(0);
        this.facing = GameConstants.STATE_IDLE;
    }

    public final void update(MapManager map, Sprite hero) {
        // Hazards with a projectile deal no contact damage here; they attack only through the
        // Slash objects added to map.projectiles.
        if (this.projectileResId >= 0) {
            // Fires on every update call made while frame 1 is showing, and only in animations
            // with more than one frame.
            if (this.sprite.getFrameCount() > 1 && this.sprite.getCurrentFrame() == 1) {
                int[] coords = this.sprite.getCollisionBox(1);
                // Converts the collision box's screen x to map space by adding map.cameraX, then
                // moves to its middle with half of coords[2]. The Slash uses the hazard's own y.
                int x = coords[0] + map.cameraX + coords[2] / 2;
                Slash projectile = null;

                // Only the left and right facings create a projectile; any other value leaves it
                // null before the damage is assigned.
                if (this.facing == GameConstants.STATE_IDLE) {
                    projectile = new Slash(this.projectileSprite, this.facing, x,
                            this.y, this.projectileAnimId, false);
                } else if (this.facing == GameConstants.STATE_CHASE) {
                    projectile = new Slash(this.projectileSprite, this.facing, x,
                            this.y, this.projectileAnimId, false);
                }

                // Damage is rolled once per projectile through RandomUtil against map.player, with
                // no attacker passed.
                projectile.damage = RandomUtil.normalDamage(RandomUtil.rollCritical(null, map.player),
                        null, map.player);
                map.projectiles.addElement(projectile);
            }

            // A hero at exactly the same x leaves the facing unchanged.
            if (this.sprite.isAnimationEnd()) {
                if (hero.getX() > this.sprite.getX()) {
                    this.facing = GameConstants.STATE_CHASE;
                    this.sprite.setDirection((byte) 1);

                    if (this.projectileResId >= 0) {
                        this.projectileSprite.setDirection((byte) 1);
                    }
                } else if (hero.getX() < this.sprite.getX()) {
                    this.facing = GameConstants.STATE_IDLE;
                    this.sprite.setDirection((byte) 0);

                    if (this.projectileResId >= 0) {
                        this.projectileSprite.setDirection((byte) 0);
                    }
                }
            }
        } else if (BaseScreen.game.battleScene.battle.player.action != 7) {
            if (this.sprite.collidesWith(BaseScreen.game.battleScene.battle.player.sprite, 0, 1)
                    && BaseScreen.game.battleScene.battle.player.action != 12) {
                boolean crit = RandomUtil.rollCritical(null, map.player);
                int damage = RandomUtil.normalDamage(crit, null, map.player);
                BaseScreen.game.battleScene.battle.player.takeDamage(damage, crit);
            }
        }
    }
}
