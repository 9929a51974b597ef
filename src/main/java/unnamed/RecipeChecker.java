/*
 * Checks whether the battle inventory holds both materials of a recipe, using the recipe index
 * into Cutscene's id and count arrays. A first pass sets the static matched flag if any stack
 * meets the first requirement. A second pass returns true at a stack meeting the second
 * requirement, but only while that flag is set.
 */
package unnamed;

public final class RecipeChecker {
    private static boolean matched = false;

    public static boolean canCraft(int recipe) {
        if (BaseScreen.game.battleScene.inventory.size() > 0) {
            matched = false;

            for (int i = 0; i < BaseScreen.game.battleScene.inventory.size(); i++) {
                Effect item;

                if ((item = (Effect) BaseScreen.game.battleScene.inventory.elementAt(i)).id == Cutscene.firstMaterialIds[recipe] && item.count >= Cutscene.firstMaterialCounts[recipe]) {
                    matched = true;
                }
            }

            for (int i = 0; i < BaseScreen.game.battleScene.inventory.size(); i++) {
                Effect item;

                if ((item = (Effect) BaseScreen.game.battleScene.inventory.elementAt(i)).id == Cutscene.secondMaterialIds[recipe] && matched && item.count >= Cutscene.secondMaterialCounts[recipe]) {
                    return true;
                }
            }
        }

        System.out.println("打造条件不符合");
        return false;
    }
}
