package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, moving about, changing maps, death and the end of the story. */
public class JourneyTest {

	/** New game from the title menu, then n frames. */
	private static GameMain newGame(int n) {
		// 51 frames take the loading screen to the title menu; -5 picks the new game, and 52 is
		// the frame that takes the key plus the 51 of loading map 0, before the n extra frames.
		GameMain game = Start.start();
		Start.ticks(game, 51);
		game.keyPressed(-5);
		Start.ticks(game, 52 + n);
		return game;
	}

	/** A new game whose opening is skipped with the right soft key: free roam on map 0. */
	private static GameMain skipped() {
		GameMain game = newGame(20);
		key(game, -7, 1);
		return game;
	}

	/**
	 * Holds the key for the given frames, then runs one more frame after the release so the next
	 * step starts with no key down.
	 */
	private static void key(GameMain game, int code, int frames) {
		game.keyPressed(code);
		Start.ticks(game, frames);
		game.keyReleased(code);
		game.tick();
	}

	/** Loads map m with the hero's feet at (x, y), as the title menu loads map 0. */
	private static void enter(GameMain game, int m, int x, int y) {
		BaseScreen.currentMap = m;
		BaseScreen.entryX = x;
		BaseScreen.entryY = y;
		game.loadingScreen.switchScene(game.battleScene, (byte) 3, (byte) 104);
		// 70 frames leave room for the load to finish before the caller looks at the map.
		Start.ticks(game, 70);
	}

	/**
	 * The script must hold the opcode, or the search runs off the end of the array.
	 */
	private static int find(int opcode) {
		int i = 0;
		while (BaseScreen.script.instructions[i].opcode != opcode) {
			i++;
		}
		return i;
	}

	/** Picture, caption (left soft key fast-forwards it), right soft key skips to 16. */
	@Test
	public void theOpeningShowsItsPictureAndCaptionAndIsSkipped() {
		GameMain game = newGame(0);
		BattleScene scene = game.battleScene;
		// Waits frame by frame for the picture (type 2), then for the caption (type 3).
		while (scene.screenType != 2) {
			game.tick();
		}
		assertNotNull(scene.bannerSprite);
		while (scene.screenType != 3) {
			game.tick();
		}
		game.keyPressed(-6);
		game.tick();
		// With -6 held the caption moves 3 per frame; once released, 1 per frame.
		int scroll = scene.scroll;
		game.tick();
		assertEquals(scroll - 3, scene.scroll);
		game.keyReleased(-6);
		game.tick();
		scroll = scene.scroll;
		game.tick();
		assertEquals(scroll - 1, scene.scroll);

		key(game, -7, 1);
		assertEquals(0, scene.screenType);
		assertEquals(16, BaseScreen.script.phase);
		// the picture's slot holds the HP bar again
		assertEquals(BaseScreen.loadImage(10, "menu").getWidth(), game.images[10].getWidth());
	}

	/** Walk (camera, a slope), jump again and again, drop through a platform, ride one. */
	@Test
	public void theHeroWalksJumpsCrouchesAndDropsThroughAPlatform() {
		GameMain game = skipped();
		MainHero hero = game.battleScene.battle.player;
		key(game, -4, 20);
		assertTrue(hero.posX > 200);
		assertTrue(game.battleScene.battle.cameraX > 0);
		// Twice, to show that a second jump starts once the first lands: each rises above the
		// ground at y 271 and is back on it 14 frames later.
		for (int i = 0; i < 2; i++) {
			key(game, 50, 2);
			assertTrue(hero.posY < 271);
			Start.ticks(game, 12);
			assertEquals(271, hero.posY);
		}
		// the hill of slope tiles at x 304..367 lifts the feet and lets them down again
		hero.setPosition(296, 271);
		key(game, -4, 5);
		assertTrue(hero.posY < 262);
		key(game, -4, 8);
		assertEquals(271, hero.posY);

		// 51 held for 14 frames lands on the platform at y 223; the first 56 gives action 24, the
		// second takes the feet below 224, through the platform.
		hero.setPosition(380, 271);
		key(game, 51, 14);
		assertEquals(223, hero.posY);
		key(game, 56, 1);
		assertEquals(24, hero.action);
		key(game, 56, 1);
		assertTrue(hero.posY > 224);

		// map 1's moving platform carries the hero
		enter(game, 1, 270, 200);
		Start.ticks(game, 4);
		assertTrue(hero.onBeacon);
		// 4 more frames on the moving platform carry the hero 8 px, 2 per frame.
		int x = hero.posX;
		Start.ticks(game, 4);
		assertEquals(x + 8, hero.posX);
	}

	/** Script warp to map 1, world map 99 (free moves, 5 on a portal), the warp item. */
	@Test
	public void theScriptTheWorldMapAndTheWarpItemChangeTheMap() {
		GameMain game = skipped();
		BattleScene scene = game.battleScene;
		// hidden from map 0 (opcode 8, kind 2), map 1's item shop keeper is gone when it loads
		BaseScreen.recordNpc(1, 1, false);
		// Jumping the main script to its first opcode 3 warps to map 1 within 60 frames.
		BaseScreen.script.phase = find(3);
		Start.ticks(game, 60);
		assertEquals(1, BaseScreen.currentMap);
		assertFalse(((Companion) scene.battle.keepers.elementAt(0)).enabled);

		enter(game, 99, 120, 160);
		assertEquals(43, scene.screenType);
		key(game, 54, 2);
		key(game, 56, 2);
		assertTrue(scene.battle.player.posX > 120);
		assertTrue(scene.battle.player.posY > 160);
		// (176, 250) on map 99 is on a portal, and 5 there loads map 1 in the same battle scene.
		scene.battle.player.setPosition(176, 250);
		Start.ticks(game, 2);
		key(game, 53, 1);
		Start.ticks(game, 70);
		assertEquals(1, BaseScreen.currentMap);
		assertSame(scene, game.currentScreen);

		// The bag menu (-7, two 6s, 5) uses item 3, which takes the hero back to map 0.
		scene.addItem(new Effect(3, (byte) 0));
		key(game, -7, 1);
		key(game, 54, 1);
		key(game, 54, 1);
		key(game, 53, 1);
		assertEquals(0, BaseScreen.currentMap);
	}

	/** The hero killed by the spikes, or falling off the map, ends on the title menu. */
	@Test
	public void deathAndFallingOffTheMapLeadBackToTheTitleMenu() {
		GameMain game = skipped();
		// With hp 1, one spike hit at x 440 kills, and 120 frames cover the death and the return
		// to the title menu.
		game.battleScene.battle.player.hp = 1;
		game.battleScene.battle.player.setPosition(440, 271);
		Start.ticks(game, 120);
		assertSame(game.menuScreen, game.currentScreen);

		// walking left from the start into the pit at the west end of map 0
		game = skipped();
		// Six frames of walking left reach the pit: screen type 99, then the loading screen 20
		// frames later.
		key(game, 52, 6);
		assertEquals(99, game.battleScene.screenType);
		Start.ticks(game, 20);
		assertSame(game.loadingScreen, game.currentScreen);
	}

	/** The main script's end (opcode 99) finishes the game and returns to the menu. */
	@Test
	public void theEndOfTheMainScriptReturnsToTheTitleMenu() {
		GameMain game = skipped();
		// After opcode 99 the script phase is back at 0 for the next game.
		BaseScreen.script.phase = find(99);
		Start.ticks(game, 60);
		assertSame(game.menuScreen, game.currentScreen);
		assertEquals(0, BaseScreen.script.phase);
	}
}
