package unnamed;

/**
 * The item ids each shop sells, indexed by ScriptRegistry.shopItem.
 */
public final class StockTable {
    /**
     * Rows differ in length. Each entry is an item id offered by the shop whose shopItem selects
     * the row.
     */
    public static int[][] stock = {{0, 1, 3}, {0, 1, 2, 8, 9}, {4, 5, 6, 7}};
}
