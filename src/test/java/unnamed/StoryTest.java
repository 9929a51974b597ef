package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Talking to NPCs, the main script and its side quest, and the quest log, from a new game. */
public class StoryTest {

	/** A new game whose opening scene has run: free roam on map 0, the script waiting at 16. */
	private static GameMain newGame() {
		GameMain game = Start.start();
		Start.ticks(game, 51);
		game.keyPressed(-5);
		Start.ticks(game, 52 + 230);
		return game;
	}

	private static void key(GameMain game, int code) {
		game.keyPressed(code);
		game.tick();
		game.keyReleased(code);
		game.tick();
	}

	/** Puts the hero at x and runs two frames, so the map sees what it touches. */
	private static void walkTo(GameMain game, int x) {
		// y 271 is the ground of map 0; the two frames let the map see what the hero touches.
		game.battleScene.battle.player.setPosition(x, 271);
		Start.ticks(game, 2);
	}

	/** The elder's ready script starts on 5; the merchant shows his greeting, then his shop. */
	@Test
	public void fiveStartsTheEldersScriptAndOpensTheMerchantsShop() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		// x 216 is at the merchant: greeting 22, then shop 24.
		walkTo(game, 216);
		key(game, 53);
		assertEquals(22, scene.screenType);
		key(game, 53);
		assertEquals(24, scene.screenType);
		key(game, -7);

		walkTo(game, 150);
		// At x 150 the elder's prompt is ready (state 0), so 5 opens screen 5 and moves the script
		// to 17.
		assertTrue(scene.battle.activeLever.promptState == 0);
		key(game, 53);
		assertEquals(5, scene.screenType);
		assertEquals(17, BaseScreen.script.phase);
	}

	/**
	 * The opening scene (camera, walk, animation, faked key, set tile, flag, fades, spawn,
	 * wait) ends back in free roam; the elder's dialogue leads to a choice picked with 8 and 5.
	 */
	@Test
	public void theOpeningSceneEndsInFreeRoamAndTheChoiceBranches() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		assertEquals(0, scene.screenType);
		assertEquals(16, BaseScreen.script.phase);
		assertTrue(scene.battle.player.posX >= 100);
		// map 0's two monsters and the one the scene spawned
		assertEquals(3, scene.battle.monsters.size());

		walkTo(game, 150);
		// Three 5s and one frame bring the elder's dialogue to choice 53; 8 then 5 takes the
		// branch to phase 33, and one more 5 returns to 16.
		key(game, 53);
		key(game, 53);
		key(game, 53);
		game.tick();
		assertEquals(53, scene.screenType);
		key(game, 56);
		key(game, 53);
		assertEquals(33, BaseScreen.script.phase);
		key(game, 53);
		assertEquals(16, BaseScreen.script.phase);

		// A side script's walk step (opcode 9) heads for its own x, not the main script's.
		ScriptLoader walk = new ScriptLoader();
		// A two-step side script: walk to x 300, then end with opcode 99.
		walk.instructions = new Instruction[] {new Instruction(), new Instruction()};
		walk.instructions[0].opcode = 9;
		walk.instructions[0].intArg1 = 300;
		walk.instructions[0].link = -1;
		walk.instructions[1].opcode = 99;
		walk.instructions[1].link = -1;
		scene.activeScripts.addElement(walk);
		Start.ticks(game, 4);
		// stopped on the way (as a hit stops it), the walk starts again
		scene.battle.player.action = 0;
		Start.ticks(game, 60);
		assertEquals(0, scene.activeScripts.size());
		assertTrue(scene.battle.player.posX >= 300);
	}

	/**
	 * The accepted quest gives its rewards and a side quest, listed in the quest log (tabs on
	 * 4/6); kills count for it and end it; the main script can cancel it.
	 */
	@Test
	public void theSideQuestCountsKillsAndTheQuestLogListsIt() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		walkTo(game, 150);
		key(game, 53);
		key(game, 53);
		key(game, 53);
		game.tick();
		// Accepting the quest gives gold 500 and one active side script with no kills yet.
		key(game, 53);
		key(game, 53);
		Start.ticks(game, 5);
		assertEquals(500, scene.battle.player.gold);
		assertEquals(1, scene.activeScripts.size());
		ScriptLoader quest = (ScriptLoader) scene.activeScripts.elementAt(0);
		assertEquals(0, quest.killCount);

		// -7 and three 6s reach the quest log, 31; 8 and 6 move to 44; 4 and -7 return to free
		// roam.
		key(game, -7);
		key(game, 54);
		key(game, 54);
		key(game, 54);
		assertEquals(31, scene.screenType);
		key(game, 56);
		key(game, 54);
		assertEquals(44, scene.screenType);
		key(game, 52);
		key(game, -7);
		assertEquals(0, scene.screenType);

		// The monster the opening spawned dies at the first hit: one kill counted.
		Monster2 monster = (Monster2) scene.battle.monsters.elementAt(2);
		monster.hp = 1;
		// 17 px short of the monster, within reach of a hit.
		walkTo(game, monster.posX - 17);
		key(game, 53); // the chest at x 280 opens first
		Start.ticks(game, 10);
		key(game, 53);
		Start.ticks(game, 10);
		assertEquals(1, quest.killCount);
		// Kills set to 3, so the next 5 ends the quest: 200 gold and the script removed.
		quest.killCount = 3;
		int gold = scene.battle.player.gold;
		Start.ticks(game, 2);
		key(game, 53);
		Start.ticks(game, 5);
		assertEquals(gold + 200, scene.battle.player.gold);
		assertEquals(0, scene.activeScripts.size());

		// Loaded again (opcode 27 at phase 24), it activates itself; the ending's 96 cancels it.
		BaseScreen.script.phase = 24;
		Start.ticks(game, 5);
		assertEquals(1, scene.activeScripts.size());
		BaseScreen.script.phase = 54;
		Start.ticks(game, 5);
		assertEquals(0, scene.activeScripts.size());
	}
}
