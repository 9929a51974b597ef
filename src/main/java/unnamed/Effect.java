/*
 * Describes one item stack and its stats, built from parallel static tables in which each array
 * index is an item row and typeTable gives that row's type. Both constructors copy the row's nine
 * base stats and scale them by a bonus percent. The first constructor takes that percent as an
 * argument, and the second rolls it by tier through RandomUtil. Only types from typeStart to
 * typeEnd also get the two-slot bonusStats array and a color chosen by bonus. applyBonuses later
 * reads bonusStats, finds fixed-type rows through indexOf and adds their stats once per stored
 * point. addCount caps the stack count at 999, and removeCount stops it at 0.
 */
package unnamed;

public final class Effect {

    /**
     * Stored as a byte, so a level above 127 wraps negative: setLevel(200) stores -56.
     */
    public byte level;
    public short attack;
    public short defense;
    public short speed;
    public short range;
    public short cooldown;
    public short exp;
    public short gold;
    public short hp;
    public short mp;
    /**
     * Copied from typeTable for the row; it decides which constructor branch runs and which bonus
     * rows applyBonuses adds.
     */
    public byte type;
    /**
     * The signed percent the stats were scaled by; it also picks color, and the rolling
     * constructor sets it to 0 for types outside typeStart..typeEnd.
     */
    public byte bonus;
    /**
     * Keeps this initial value when bonus is above 50 or the type is outside typeStart..typeEnd,
     * because no color branch runs in those cases.
     */
    public int color = 16777215;
    /**
     * Stack size; addCount will not raise it past 999.
     */
    public int count = 0;
    /**
     * Two counters: each slot says how many times one fixed-type row is added by applyBonuses. It
     * stays null for types outside typeStart..typeEnd, which makes applyBonuses return at once.
     */
    public byte[] bonusStats;

    /**
     * typeStart and typeEnd bound the types that get bonusStats and a banded color; the other
     * public constants are the type values applyBonuses looks up as bonus rows.
     */
    public static byte typeStart = 20, typeA = 28, typeD = 31, typeF = 33, typeG = 34, typeEnd = 35, typeH = 36, typeI = 37, typeJ = 38, typeK = 39, typeL = 41, typeM = 43, typeN = 44, typeO = 98, typeP = 99;
    /**
     * Sub-range bounds inside typeStart..typeEnd that applyBonuses uses to choose a bonus pair for
     * each type.
     */
    private static byte typeAEnd = 27, typeB = 29, typeC = 30, typeE = 32;

    /**
     * The table row this effect was built from; every per-row array here is indexed by it.
     */
    public int id;

    public static int[][] matrix;
    public static byte[] categoryTable;
    /**
     * The per-row arrays here each have ten entries, and each constructor indexes all of them with
     * the same itemId, so an itemId past the end of any one of them throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] typeTable = {0, 1, 11, 99, 20, 31, 33, 28, 98, 98};
    /**
     * Base stats per row, read by both constructors before scaling; row 4 gives attack 10, and at
     * bonusPercent 25 that becomes 10 * 125 / 100 = 12 after integer truncation.
     */
    public static int[] powerTable = {0, 0, 0, 0, 10, 0, 0, 0, 0, 0};
    public static int[] defenseTable = {0, 0, 0, 0, 0, 5, 0, 0, 0, 0};
    public static int[] speedTable = {0, 0, 0, 0, 0, 0, 2, 0, 0, 0};
    public static int[] rangeTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] cooldownTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] expTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] goldTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] hpTable = {50, 0, 20, 0, 0, 0, 0, 20, 0, 0};
    public static int[] mpTable = {0, 30, 0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean[] enabled;
    public static short[] shortTable;
    public static int[][] rowTable;
    /**
     * Per item: the name as a glyph row, the price, the icon cell, and where a warp item leads
     * (map, x, feet y, then BaseScreen.entryFacing..entryMusic: facing, parallax, foreground, music).
     */
    public static int[][] nameGlyphs;
    public static int[] prices = {20, 20, 100, 50, 100, 80, 60, 120, 5, 5};
    public static int[] iconIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static int[] warpMap = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] warpX = {0, 0, 0, 48, 0, 0, 0, 0, 0, 0};
    public static int[] warpY = {0, 0, 0, 271, 0, 0, 0, 0, 0, 0};
    public static int[] warpFacing = {0, 0, 0, 2, 0, 0, 0, 0, 0, 0};
    public static int[] warpBackground = {0, 0, 0, -1, 0, 0, 0, 0, 0, 0};
    public static int[] warpForeground = {0, 0, 0, -1, 0, 0, 0, 0, 0, 0};
    public static int[] warpMusic = {0, 0, 0, 1, 0, 0, 0, 0, 0, 0};

    /**
     * Builds an effect from table row itemId with count amount, level from itemLevel, and every
     * stat scaled by bonusPercent: stat = base * (bonusPercent + 100) / 100, so base 40 with
     * bonusPercent 25 gives 50 and bonusPercent -55 gives 18. The products are computed in int and
     * then cast to short, so they wrap if they pass 32767.
     */
    public Effect(int itemId, int amount, int itemLevel, byte bonusPercent) {
        id = itemId;
        type = typeTable[itemId];
        count = amount;
        level = (byte) itemLevel;
        // Both branches of this constructor scale the same way; the range test only decides
        // whether bonusStats is allocated and whether color is banded.
        if (type >= typeStart && type <= typeEnd) {
            // Integer division truncates toward zero: hp base 20 at bonusPercent -55 gives 20 * 45
            // / 100 = 9.
            attack = (short) ((powerTable[itemId] * (bonusPercent + 100)) / 100);
            defense = (short) ((defenseTable[itemId] * (bonusPercent + 100)) / 100);
            speed = (short) ((speedTable[itemId] * (bonusPercent + 100)) / 100);
            range = (short) ((rangeTable[itemId] * (bonusPercent + 100)) / 100);
            cooldown = (short) ((cooldownTable[itemId] * (bonusPercent + 100)) / 100);
            exp = (short) ((expTable[itemId] * (bonusPercent + 100)) / 100);
            gold = (short) ((goldTable[itemId] * (bonusPercent + 100)) / 100);
            hp = (short) ((hpTable[itemId] * (bonusPercent + 100)) / 100);
            mp = (short) ((mpTable[itemId] * (bonusPercent + 100)) / 100);
            // Starts as two zeros, so applyBonuses adds nothing until a slot is raised above 0.
            bonusStats = new byte[2];
            bonus = bonusPercent;

            // Bands on bonus are 0 or less, 1 to 25, 26 to 40 and 41 to 50. A bonus of 30 lands in
            // the third band and sets 10027263, while 60 matches none and leaves the field's
            // initial value.
            if (bonus <= 0) {
                color = 16777215;
            } else if (bonus <= 25) {
                color = 65280;
            } else if (bonus <= 40) {
                color = 10027263;
            } else if (bonus <= 50) {
                color = 16763904;
            }
        } else {
            // Types outside the range scale the same way but get no bonusStats, so applyBonuses
            // returns immediately for them.
            attack = (short) ((powerTable[itemId] * (bonusPercent + 100)) / 100);
            defense = (short) ((defenseTable[itemId] * (bonusPercent + 100)) / 100);
            speed = (short) ((speedTable[itemId] * (bonusPercent + 100)) / 100);
            range = (short) ((rangeTable[itemId] * (bonusPercent + 100)) / 100);
            cooldown = (short) ((cooldownTable[itemId] * (bonusPercent + 100)) / 100);
            exp = (short) ((expTable[itemId] * (bonusPercent + 100)) / 100);
            gold = (short) ((goldTable[itemId] * (bonusPercent + 100)) / 100);
            hp = (short) ((hpTable[itemId] * (bonusPercent + 100)) / 100);
            mp = (short) ((mpTable[itemId] * (bonusPercent + 100)) / 100);
            bonus = bonusPercent;

            if (bonus <= 0) {
                color = 16777215;
            } else if (bonus <= 25) {
                color = 65280;
            } else if (bonus <= 40) {
                color = 10027263;
            } else if (bonus <= 50) {
                color = 16763904;
            }
        }
    }

    /**
     * Rolls a new effect from table row itemId with count 1 and level 1. The rollTier argument only
     * decides how the bonus percent is picked. Tiers outside 0-3 leave every stat at zero.
     */
    public Effect(int itemId, byte rollTier) {
        id = itemId;
        type = typeTable[itemId];
        count = 1;
        this.level = 1;
        // Stays 0 for tier 0 and for any tier without a case, so bonus ends up 0 for those.
        int bonusValue = 0;

        if (type >= typeStart && type <= typeEnd) {
            // The rolled bonus percent by level: 0 gives 0, so stats equal the table base. 1 gives
            // -55 to 0. 2 gives -88 to +31, since it draws 20-130, subtracts random(10) -
            // 1, then takes 100 off. 3 gives -80 to +30.
            switch (rollTier) {
                case 0:
                    // Multiplying by 100 and then dividing by 100 returns the base value unchanged
                    // for table entries this small.
                    attack = (short) ((powerTable[itemId] * 100) / 100);
                    defense = (short) ((defenseTable[itemId] * 100) / 100);
                    speed = (short) ((speedTable[itemId] * 100) / 100);
                    range = (short) ((rangeTable[itemId] * 100) / 100);
                    cooldown = (short) ((cooldownTable[itemId] * 100) / 100);
                    exp = (short) ((expTable[itemId] * 100) / 100);
                    gold = (short) ((goldTable[itemId] * 100) / 100);
                    hp = (short) ((hpTable[itemId] * 100) / 100);
                    mp = (short) ((mpTable[itemId] * 100) / 100);
                    break;

                case 1:
                    // One roll is shared by all nine stats, so each is scaled by the same factor.
                    bonusValue = RandomUtil.randomRange(45, 100) - 100;
                    attack = (short) ((powerTable[itemId] * (bonusValue + 100)) / 100);
                    defense = (short) ((defenseTable[itemId] * (bonusValue + 100)) / 100);
                    speed = (short) ((speedTable[itemId] * (bonusValue + 100)) / 100);
                    range = (short) ((rangeTable[itemId] * (bonusValue + 100)) / 100);
                    cooldown = (short) ((cooldownTable[itemId] * (bonusValue + 100)) / 100);
                    exp = (short) ((expTable[itemId] * (bonusValue + 100)) / 100);
                    gold = (short) ((goldTable[itemId] * (bonusValue + 100)) / 100);
                    hp = (short) ((hpTable[itemId] * (bonusValue + 100)) / 100);
                    mp = (short) ((mpTable[itemId] * (bonusValue + 100)) / 100);
                    break;

                case 2:
                    bonusValue = RandomUtil.randomRange(20, 130) - (RandomUtil.random(10) - 1);
                    bonusValue -= 100;
                    attack = (short) ((powerTable[itemId] * (bonusValue + 100)) / 100);
                    defense = (short) ((defenseTable[itemId] * (bonusValue + 100)) / 100);
                    speed = (short) ((speedTable[itemId] * (bonusValue + 100)) / 100);
                    range = (short) ((rangeTable[itemId] * (bonusValue + 100)) / 100);
                    cooldown = (short) ((cooldownTable[itemId] * (bonusValue + 100)) / 100);
                    exp = (short) ((expTable[itemId] * (bonusValue + 100)) / 100);
                    gold = (short) ((goldTable[itemId] * (bonusValue + 100)) / 100);
                    hp = (short) ((hpTable[itemId] * (bonusValue + 100)) / 100);
                    mp = (short) ((mpTable[itemId] * (bonusValue + 100)) / 100);
                    break;

                case 3:
                    bonusValue = RandomUtil.randomRange(20, 130);
                    bonusValue -= 100;
                    attack = (short) ((powerTable[itemId] * (bonusValue + 100)) / 100);
                    defense = (short) ((defenseTable[itemId] * (bonusValue + 100)) / 100);
                    speed = (short) ((speedTable[itemId] * (bonusValue + 100)) / 100);
                    range = (short) ((rangeTable[itemId] * (bonusValue + 100)) / 100);
                    cooldown = (short) ((cooldownTable[itemId] * (bonusValue + 100)) / 100);
                    exp = (short) ((expTable[itemId] * (bonusValue + 100)) / 100);
                    gold = (short) ((goldTable[itemId] * (bonusValue + 100)) / 100);
                    hp = (short) ((hpTable[itemId] * (bonusValue + 100)) / 100);
                    mp = (short) ((mpTable[itemId] * (bonusValue + 100)) / 100);
                    break;
            }

            // Narrowed to byte, and the color bands below test that stored byte value.
            bonus = (byte) bonusValue;
            bonusStats = new byte[2];

            if (bonus <= 0) {
                color = 16777215;
            } else if (bonus <= 25) {
                color = 65280;
            } else if (bonus <= 40) {
                color = 10027263;
            } else if (bonus <= 50) {
                color = 16763904;
            }
        } else {
            // Outside the range the tier is ignored: stats equal the table base, bonus is 0 and
            // bonusStats stays null.
            attack = (short) ((powerTable[itemId] * 100) / 100);
            defense = (short) ((defenseTable[itemId] * 100) / 100);
            speed = (short) ((speedTable[itemId] * 100) / 100);
            range = (short) ((rangeTable[itemId] * 100) / 100);
            cooldown = (short) ((cooldownTable[itemId] * 100) / 100);
            exp = (short) ((expTable[itemId] * 100) / 100);
            gold = (short) ((goldTable[itemId] * 100) / 100);
            hp = (short) ((hpTable[itemId] * 100) / 100);
            mp = (short) ((mpTable[itemId] * 100) / 100);
            bonus = 0;
        }
    }

    /**
     * Returns the first table row whose type is itemType. When nothing matches it returns 0, which
     * cannot be told apart from a real match on row 0.
     */
    public static int indexOf(byte itemType) {
        for (int i = 0; i < typeTable.length; i++) {
            if (typeTable[i] == itemType) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Adds only while count is below 999 and then clamps, so 990 + 20 gives 999 and a stack
     * already at 999 ignores the call. A negative amount is added with no lower bound.
     */
    public final void addCount(int amount) {
        if (count < 999) {
            count += amount;
        }

        if (count > 999) {
            count = 999;
        }
    }

    public final void setLevel(int newLevel) {
        level = (byte) newLevel;
    }

    /**
     * Returns true only when something is left: count 5 minus 3 leaves 2 and returns true, while
     * minus 5 or more sets count to 0 and returns false.
     */
    public final boolean removeCount(int amount) {
        if (count > amount) {
            count -= amount;
            return true;
        } else {
            count = 0;
            return false;
        }
    }

    /**
     * Adds every stat of gem onto this effect. The short additions wrap on overflow.
     */
    private void applyBonus(Effect gem) {
        // Prints diagnostics before and after the additions; the second message prints the gem's
        // id, not this effect's.
        System.out.println("镶嵌石头的攻击" + gem.attack);
        hp += gem.hp;
        mp += gem.mp;
        attack += gem.attack;
        defense += gem.defense;
        speed += gem.speed;
        range += gem.range;
        cooldown += gem.cooldown;
        exp += gem.exp;
        gold += gem.gold;

        System.out.println("镶嵌后装备属性为:" + gem.id);
        System.out.println(String.valueOf(attack) + " " + defense + " " + speed + " " + range + " " + cooldown + " " + exp + " " + gold + " " + hp + " " + mp);
    }

    /**
     * For each slot of bonusStats, adds the stats of one base effect of a fixed type, once per
     * stored point. The stat pair depends on which type range this effect falls in. Each bonus
     * effect is built at bonusPercent 0, so it carries its plain table stats.
     */
    public final void applyBonuses() {
        // Stats are added onto the current values and never reset, so each call stacks the bonuses
        // again. Items without bonusStats return here.
        if (bonusStats == null) {
            return;
        }
        Effect item;

        // Each type band pairs slot 0 and slot 1 with its own types. Types 20-27 use typeH and
        // typeJ, and typeA uses typeL and typeM. Types 29-30 use typeI and typeN, 31-32 use typeI
        // and typeK, and 33-34 use typeL and typeK. typeEnd itself matches no branch.
        if (type >= typeStart && type <= typeAEnd) {
            if (bonusStats[0] > 0) {
                // One bonus effect is built and reused, since applyBonus only reads it; a
                // bonusStats[0] of 3 adds that row's stats three times.
                item = new Effect(indexOf(typeH), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[0]; i++) {
                    applyBonus(item);
                }
            }

            if (bonusStats[1] > 0) {
                item = new Effect(indexOf(typeJ), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[1]; i++) {
                    applyBonus(item);
                }
            }
        } else if (type == typeA) {
            if (bonusStats[0] > 0) {
                item = new Effect(indexOf(typeL), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[0]; i++) {
                    applyBonus(item);
                }
            }

            if (bonusStats[1] > 0) {
                item = new Effect(indexOf(typeM), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[1]; i++) {
                    applyBonus(item);
                }
            }
        } else if (type >= typeB && type <= typeC) {
            if (bonusStats[0] > 0) {
                item = new Effect(indexOf(typeI), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[0]; i++) {
                    applyBonus(item);
                }
            }

            if (bonusStats[1] > 0) {
                item = new Effect(indexOf(typeN), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[1]; i++) {
                    applyBonus(item);
                }
            }
        } else if (type >= typeD && type <= typeE) {
            if (bonusStats[0] > 0) {
                item = new Effect(indexOf(typeI), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[0]; i++) {
                    applyBonus(item);
                }
            }

            if (bonusStats[1] > 0) {
                item = new Effect(indexOf(typeK), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[1]; i++) {
                    applyBonus(item);
                }
            }
        } else if (type >= typeF && type <= typeG) {
            if (bonusStats[0] > 0) {
                item = new Effect(indexOf(typeL), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[0]; i++) {
                    applyBonus(item);
                }
            }

            if (bonusStats[1] > 0) {
                item = new Effect(indexOf(typeK), 1, 1, (byte) 0);
                for (int i = 0; i < bonusStats[1]; i++) {
                    applyBonus(item);
                }
            }
        }
    }
}
