/*
 * Follows startup frame by frame: the loading screen gives way to the title menu after 51 ticks.
 * Key -2 sets the menu level to 1, and after -1 and -5 a new game loads map 0 through the loading
 * screen, with the hero at x 48.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	/** The start flow: loading screen, title menu, new game on map 0. */
	@Test
	public void loadingLeadsToTheTitleMenuWhoseNewGameLoadsTheFirstMap() {
		GameMain game = Start.start();
		assertSame(game.loadingScreen, game.currentScreen);
		Start.ticks(game, 51);
		assertSame(game.menuScreen, game.currentScreen);

		game.keyPressed(-2);
		game.tick();
		assertEquals(1, game.menuScreen.level);
		game.keyPressed(-1);
		game.tick();
		game.keyPressed(-5);
		game.tick();
		assertSame(game.loadingScreen, game.currentScreen);
		// The same 51 ticks that cleared the first loading screen clear this one.
		Start.ticks(game, 51);
		assertSame(game.battleScene, game.currentScreen);
		assertEquals(0, BaseScreen.currentMap);
		assertEquals(48, game.battleScene.battle.player.posX);
	}
}
