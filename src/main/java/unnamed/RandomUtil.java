package unnamed;

import java.util.Random;

/**
 * Random numbers and the combat formulas. An attacker of null is a map hazard with no stats of
 * its own.
 */
public final class RandomUtil {
    private static Random generator = new Random();

    /** Damage of a hit from a hazard (an attacker of null), before the defense. */
    private static final int HAZARD_ATTACK = 10;

    /**
     * A number from 0 to n - 1; 0 when n is 0 or less.
     */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return generator.nextInt(n);
    }

    /**
     * A number from lo to hi, both included.
     */
    public static int randomRange(int lo, int hi) {
        // When hi is less than lo, random gets 0 or less and returns 0, so the result is lo. For
        // example, randomRange(3, 5) is 3 + random(3): one of 3, 4 or 5.
        return lo + random(hi - lo + 1);
    }

    /**
     * True with the given chance in percent.
     */
    public static boolean chance(int percent) {
        // A percent of 0 or less is never true, and 100 or more is always true.
        return random(100) < percent;
    }

    /**
     * Whether a hit is critical: 5 percent, plus the attacker's critical rate in percent.
     */
    public static boolean rollCritical(Actor attacker, Actor defender) {
        // The defender is not used. With critical 10 the chance is 15 percent.
        return chance(attacker == null ? 5 : 5 + attacker.critical);
    }

    /**
     * A plain hit: attack less half the defense, at least 1, doubled when critical.
     */
    public static int normalDamage(boolean critical, Actor attacker, Actor defender) {
        // The defender must not be null. The defense is halved with integer division: attack 12
        // against defense 5 gives 12 - 2 = 10.
        int damage = (attacker == null ? HAZARD_ATTACK : attacker.attack) - defender.defense / 2;
        if (damage < 1) {
            damage = 1;
        }
        // The floor of 1 comes before the doubling, so a critical hit always deals at least 2.
        return critical ? damage * 2 : damage;
    }

    /**
     * A skill of kind 0: the skill power is added to the attack, the defense counts as in a plain
     * hit.
     */
    public static int physicalDamage(int power, Actor attacker, Actor defender) {
        // Unlike normalDamage, the attacker must not be null here.
        int damage = attacker.attack + power - defender.defense / 2;
        return damage < 1 ? 1 : damage;
    }

    /**
     * A skill of kind 1: the power grows with the attacker's level and passes the defense.
     */
    public static int magicDamage(int power, Actor attacker, Actor defender) {
        int damage = power + attacker.level * 2;
        return damage < 1 ? 1 : damage;
    }

    /**
     * A skill of kind 2: the power is a percentage of the attack and passes the defense.
     */
    public static int specialDamage(int power, Actor attacker, Actor defender) {
        // Integer division: attack 15 with power 150 gives 2250 / 100 = 22.
        int damage = attacker.attack * power / 100;
        return damage < 1 ? 1 : damage;
    }

    /**
     * The experience needed to go from level to the next one.
     */
    public static int expForLevel(int level) {
        // Level 1 needs 50 and level 2 needs 110.
        return level * level * 20 + 30;
    }

    /**
     * The experience a kill gives: the base value.
     */
    public static int expReward(MainHero hero, Actor foe, int base) {
        return base;
    }

    /**
     * The gold a kill gives: the foe's gold.
     */
    public static int goldReward(MainHero hero, Actor foe, int typeId) {
        return foe.gold;
    }

    /**
     * Raises the hero one level once the experience reaches the threshold of the current level.
     */
    public static void checkLevelUp(MainHero hero) {
        // Only one level is gained per call. Experience enough for two levels raises the hero by
        // one.
        if (hero.exp >= expForLevel(hero.level)) {
            BaseScreen.game.battleScene.levelUp((byte) (hero.level + 1));
        }
    }
}
