package unnamed;

/**
 * The crafting recipes, indexed by recipe number: the product and two materials with their
 * counts (item ids into Effect's tables). start() loads the name tables of the items and the
 * monsters once, on the first map load.
 */
public final class Cutscene {
    /**
     * Index i across all five arrays is one recipe, so they must keep the same length. Recipe 0
     * makes item 4 from 2 of item 8 and 1 of item 9.
     */
    public static int[] products = {4, 7};
    public static int[] firstMaterialIds = {8, 9};
    public static int[] firstMaterialCounts = {2, 2};
    public static int[] secondMaterialIds = {9, 8};
    public static int[] secondMaterialCounts = {1, 1};

    public void start() {
        // Non-null nameGlyphs means the tables are loaded already, so later calls return at once.
        if (Effect.nameGlyphs != null) {
            return;
        }
        TextRenderer text = TextRenderer.getInstance();
        Effect.nameGlyphs = text.loadMatrix("bin/itemname");
        Monster2.nameGlyphs = text.loadMatrix("bin/monstername");
    }
}
