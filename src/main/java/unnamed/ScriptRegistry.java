package unnamed;

/**
 * Per service NPC (Companion.id): the kind of shop (0 buy and sell, 2 with the item and material
 * lists, 3 with the equipment lists; it also picks the shop panel's first frame), its stock
 * (StockTable row), the range of its closing text rows and the range of the rows before them.
 */
public final class ScriptRegistry {
    /**
     * Parallel arrays indexed by Companion.id. All six must have an entry for every id, 0 to 2
     * here.
     */
    public static int[] shopType = {0, 2, 3};
    public static byte[] shopItem = {0, 1, 2};
    public static int[] textStart = {1, 1, 1};
    public static int[] textEnd = {1, 1, 1};
    public static int[] extraStart = {0, 0, 0};
    public static int[] extraEnd = {1, 1, 1};
}
