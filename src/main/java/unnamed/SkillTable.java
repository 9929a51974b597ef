package unnamed;

/**
 * The skills, indexed by skill id: the damage kind (0 physical, 1 magic, 2 special, see
 * RandomUtil), the power, the MP cost and the map screen effect its cast sets (0 leaves it).
 */
public final class SkillTable {
    /**
     * Parallel arrays by skill id; a new skill needs an entry in all four.
     */
    public static int[] skillKinds = {0, 1};
    public static int[] skillPowers = {20, 30};
    public static int[] costs = {5, 10};
    public static byte[] screenEffects = {0, 0};
}
