/*
 * Builds a battle scene on map 1 with a hero and wraps single hand-made steps in a ScriptLoader.
 * It then checks which condition kinds make checkTrigger or checkCondition hold, and what each
 * leaves in the script's phase and kill-counter fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BaseScreen.checkTrigger and checkCondition: when a script step's condition holds. */
public class TriggerTest {

	private static BattleScene scene() {
		// Device.init and the GameMain construction come before BaseScreen.game is given the new
		// scene. currentMap 1 is why the steps for map 0 below fail.
		Device.init();
		new GameMain();
		BattleScene scene = BaseScreen.game.battleScene = new BattleScene();
		scene.battle = new MapManager();
		scene.battle.player = new MainHero((byte) 0);
		BaseScreen.currentMap = 1;
		return scene;
	}

	/** A script of one step: condition kind on map mapId with the ints p1..p3. */
	private static ScriptLoader step(int kind, int mapId, int p1, int p2, int p3) {
		Instruction step = new Instruction();
		// link carries the condition kind, byteArg2 the map, and intArg1 to intArg3 the
		// parameters, while intArg4 is fixed at 80.
		step.link = kind;
		step.byteArg2 = (byte) mapId;
		step.intArg1 = p1;
		step.intArg2 = p2;
		step.intArg3 = p3;
		step.intArg4 = 80;
		ScriptLoader script = new ScriptLoader();
		script.instructions = new Instruction[] {step};
		return script;
	}

	@Test
	public void triggersHoldOnlyWhenTheirConditionIs() {
		BattleScene scene = scene();
		MainHero hero = scene.battle.player;
		ScriptLoader always = step(-1, 0, 0, 0, 0);
		assertTrue(scene.checkTrigger(always));
		// Kind -1 holds and leaves phase at 0, while the map-matched kind 0 step below moves phase
		// to 1.
		assertEquals(0, always.phase);

		assertFalse(scene.checkTrigger(step(0, 0, 0, 0, 0)));
		ScriptLoader onMap = step(0, 1, 0, 0, 0);
		assertTrue(scene.checkTrigger(onMap));
		assertEquals(1, onMap.phase);

		hero.setPosition(100, 200);
		assertTrue(scene.checkTrigger(step(1, 1, 80, 150, 40)));
		// Only intArg1 differs between the two steps: with the hero at x 100, 80 holds and 111
		// fails.
		assertFalse(scene.checkTrigger(step(1, 1, 111, 150, 40)));

		assertFalse(scene.checkTrigger(step(2, 1, 0, 2, 0)));
		scene.inventory.addElement(new Effect(0, 2, 0, (byte) 0));
		assertTrue(scene.checkTrigger(step(2, 1, 0, 2, 0)));

		hero.gold = 499;
		assertFalse(scene.checkTrigger(step(3, 1, 500, 0, 0)));
		hero.gold = 500;
		assertTrue(scene.checkTrigger(step(3, 1, 500, 0, 0)));

		// The reward log is static, so it is cleared first to keep earlier records from making the
		// step hold.
		BaseScreen.rewardLog.removeAllElements();
		assertFalse(scene.checkTrigger(step(4, 1, 7, 0, 0)));
		BaseScreen.recordReward(1, 7, false, true);
		assertTrue(scene.checkTrigger(step(4, 1, 7, 0, 0)));
	}

	@Test
	public void aCounterStepArmsOnceAndEndsAtItsTarget() {
		BattleScene scene = scene();
		ScriptLoader kills = step(9, 1, 0, 3, 0);
		// The first check does not hold but arms the counter from the step: count 0, map 1, type
		// 0.
		assertFalse(scene.checkTrigger(kills));
		assertEquals(0, kills.killCount);
		assertEquals(1, kills.killMapId);
		assertEquals(0, kills.killTypeId);
		kills.killCount = 2;
		assertFalse(scene.checkTrigger(kills));
		assertEquals(2, kills.killCount);
		kills.killCount = 3;
		BaseScreen.currentMap = 0;
		// At the target of 3 the step still fails off its map. On map 1 it holds, sets the count
		// to -99 and sets phase to 1.
		assertFalse(scene.checkTrigger(kills));
		BaseScreen.currentMap = 1;
		assertTrue(scene.checkTrigger(kills));
		assertEquals(-99, kills.killCount);
		assertEquals(1, kills.phase);
	}

	@Test
	public void leverStepsNeedTheLeverAndTheirItemOrGold() {
		BattleScene scene = scene();
		scene.battle.activeLever = new Marker2((short) 0, (byte) 0, (short) 0, (short) 0, (short) 24, (short) 54);
		// checkCondition is called directly here. With a lever set, kind 5 holds only for the
		// current map.
		assertTrue(scene.checkCondition(step(5, 1, 0, 0, 0)));
		assertFalse(scene.checkCondition(step(5, 0, 0, 0, 0)));

		assertFalse(scene.checkCondition(step(6, 1, 0, 1, 2)));
		scene.inventory.addElement(new Effect(1, 2, 0, (byte) 0));
		assertTrue(scene.checkCondition(step(6, 1, 0, 1, 2)));

		scene.battle.player.gold = 99;
		assertFalse(scene.checkCondition(step(7, 1, 0, 100, 0)));
		scene.battle.player.gold = 100;
		assertTrue(scene.checkCondition(step(7, 1, 0, 100, 0)));
	}
}
