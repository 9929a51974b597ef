/*
 * Saves a game into the in-memory record store, clears the state and reloads it, then checks the
 * restored map, entry point, lever log, script phase, gold and bag. memoryStore runs first, so
 * canSave is false before the first save and true after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import org.junit.Test;







public class SaveTest {

	/** A saved game (logs, script, hero, bag) comes back after the state was cleared. */
	@Test
	public void aSavedGameComesBack() {
		Device.memoryStore();
		GameMain game = Start.start();
		Start.ticks(game, 51);
		assertFalse(Screen.canSave());
		BattleScene scene = game.battleScene;
		MainHero hero = scene.battle.player;
		BaseScreen.currentMap = 1;
		BaseScreen.leverLog.addElement(new int[] {1, 2, 1, 30, 40, 0, 0});
		BaseScreen.script.phase = 16;
		hero.gold = 321;
		hero.posX = 200;
		scene.inventory.addElement(new Effect(0, 3, 1, (byte) 0));
		// The saved hero x of 200 comes back below as entryX, the point where the reloaded map
		// places the hero.
		Screen.saveGame();
		assertTrue(Screen.canSave());

		scene.clearState();
		// The gold and map are zeroed, so the values checked below can only have come from the
		// reload.
		Screen.clear();
		hero.gold = 0;
		BaseScreen.currentMap = 0;
		Screen.reload();
		assertEquals(1, BaseScreen.currentMap);
		assertEquals(200, BaseScreen.entryX);
		assertEquals(30, ((int[]) BaseScreen.leverLog.elementAt(0))[3]);
		assertEquals(16, BaseScreen.script.phase);
		assertEquals(321, hero.gold);
		assertEquals(3, ((Effect) scene.inventory.elementAt(0)).count);
	}
}
