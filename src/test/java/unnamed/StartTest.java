package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	/** The start flow: loading screen, title menu, new game on map 0. */
	@Test
	public void loadingLeadsToTheTitleMenuWhoseNewGameLoadsTheFirstMap() {
		GameMain game = start();
		assertSame(game.loadingScreen, game.currentScreen);
		ticks(game, 51);
		assertSame(game.menuScreen, game.currentScreen);

		game.keyPressed(-2);
		game.tick();
		assertEquals(1, game.menuScreen.level);
		game.keyPressed(-1);
		game.tick();
		game.keyPressed(-5);
		game.tick();
		assertSame(game.loadingScreen, game.currentScreen);
		ticks(game, 51);
		assertSame(game.battleScene, game.currentScreen);
		assertEquals(0, BaseScreen.currentMap);
		assertEquals(48, game.battleScene.battle.player.posX);
	}

	static GameMain start() {
		Device.init();
		GameMain game = new GameMain();
		TextRenderer.getInstance().load("font");
		BaseScreen.digitGlyphs = TextRenderer.getInstance().loadMatrix("bin/text");
		BaseScreen.glyphTable = TextRenderer.getInstance().loadMatrix("bin/glyph");
		BaseScreen.script.loadScript("/bin/mission.bin");
		game.createScreens();
		game.loadingScreen.switchScene(null, (byte) 2, (byte) 1);
		return game;
	}

	static void ticks(GameMain game, int n) {
		for (int i = 0; i < n; i++) {
			game.tick();
		}
	}
}
