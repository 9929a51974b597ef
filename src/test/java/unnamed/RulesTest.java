/*
 * Checks the combat, level-up, recipe and stack rules by calling the helpers directly on
 * hand-built objects, without keys or frames. Tests that need the shared scene get a fresh
 * BattleScene from scene() first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The combat, level-up, crafting and bag rules. */
public class RulesTest {

	/**
	 * Replaces the shared game's battle scene with a new one, so this test's bag is not the one an
	 * earlier test filled.
	 */
	private static BattleScene scene() {
		Device.init();
		new GameMain();
		BaseScreen.game.battleScene = new BattleScene();
		return BaseScreen.game.battleScene;
	}

	@Test
	public void criticalHitDoublesTheNormalDamage() {
		Actor attacker = new Actor();
		attacker.attack = 20;
		Actor defender = new Actor();
		defender.defense = 10;
		// Attack 20 against defense 10 gives 15; the critical flag doubles that to 30.
		assertEquals(15, RandomUtil.normalDamage(false, attacker, defender));
		assertEquals(30, RandomUtil.normalDamage(true, attacker, defender));
	}

	@Test
	public void heroLevelsUpAtTheThresholdOnly() {
		BattleScene scene = scene();
		scene.battle = new MapManager();
		MainHero hero = new MainHero((byte) 0);
		scene.battle.player = hero;
		hero.level = 1;
		// One point short of the level-1 threshold leaves the level at 1; the single point added
		// next reaches it, and the level becomes 2.
		hero.exp = RandomUtil.expForLevel(1) - 1;
		RandomUtil.checkLevelUp(hero);
		assertEquals(1, hero.level);
		hero.exp++;
		RandomUtil.checkLevelUp(hero);
		assertEquals(2, hero.level);
	}

	@Test
	public void recipeNeedsBothMaterialCounts() {
		BattleScene scene = scene();
		Effect first = new Effect(Cutscene.firstMaterialIds[0], (byte) 0);
		Effect second = new Effect(Cutscene.secondMaterialIds[0], (byte) 0);
		// The first material is one short and the second is exact, so canCraft fails; raising the
		// first by one meets both counts.
		first.count = Cutscene.firstMaterialCounts[0] - 1;
		second.count = Cutscene.secondMaterialCounts[0];
		scene.inventory.addElement(first);
		scene.inventory.addElement(second);
		assertFalse(RecipeChecker.canCraft(0));
		first.count++;
		assertTrue(RecipeChecker.canCraft(0));
	}

	@Test
	public void bagStackIsCappedAt999() {
		Effect potion = new Effect(0, (byte) 0);
		potion.count = 995;
		// 995 plus 10 would be 1005; addCount caps the stack at 999.
		potion.addCount(10);
		assertEquals(999, potion.count);
	}
}
