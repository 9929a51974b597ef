package unnamed;

/**
 * Common base of the living map units: the hero (MainHero) and the monsters (Monster2 and
 * Monster). It holds the world position, the body sprite, the current action, the facing, health
 * and mana with their maxima, the combat stats that RandomUtil reads through this type, the
 * equipment slots and the behaviour mode set by scripts.
 */
public class Actor {
    public Sprite sprite;

    /** World position of the sprite's anchor (bottom centre). */
    public int posX;
    public int posY;

    /** Current action code (MainHero.setAction). */
    public byte action;

    /** Facing: GameConstants.STATE_IDLE (left) or STATE_CHASE (right). */
    public byte direction;

    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;

    public int attack;
    public int defense;
    public int speed;
    public int range;
    public int accuracy;
    public int evasion;
    public int critical;
    public int luck;
    public int attackCooldown;
    /** Experience: a monster's reward, the hero's current experience. */
    public int exp;
    public int gold;
    public int level;
    public int score;
    public int dropId;

    /** Behaviour mode set by script op 28. */
    public byte behavior;

    /** Equipped items, null when the slot is empty, each with the item id (-1 when empty). */
    public Effect weapon;
    /**
     * Every item id starts at -1, so a new actor begins with all slots empty.
     */
    public int weaponId = -1;
    public Effect armor;
    public int armorId = -1;
    public Effect shield;
    public int shieldId = -1;
    public Effect boots;
    public int bootsId = -1;
    public Effect accessory;
    public int accessoryId = -1;
    public Effect ring;
    public int ringId = -1;
    public Effect charm;
    public int charmId = -1;

    /** Equipment stats added and removed by BaseScreen.applyItemStats/removeItemStats. */
    public int vitality;
    public int agility;
    public int spirit;

    /**
     * Sets the facing. The sprite is mirrored for the right-hand facing (direction 1), the same way
     * the monsters turn their attack animation.
     */
    public void setDirection(byte newDirection) {
        direction = newDirection;
        // The sprite takes 1 for mirrored and 0 otherwise. Only STATE_CHASE maps to 1, so any
        // other facing value draws unmirrored.
        sprite.setDirection((byte) (newDirection == GameConstants.STATE_CHASE ? 1 : 0));
    }

    public boolean isAlive() {
        // Zero or negative HP counts as dead, so damage that overshoots below zero needs no clamp
        // here.
        return hp > 0;
    }
}
