package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;







/** The menus of the map screen, driven by keys from a new game. */
public class MenuTest {

	/** A new game in free roam on map 0, with an empty bag and 500 gold. */
	private static GameMain newGame() {
		GameMain game = Start.start();
		Start.ticks(game, 51);
		game.keyPressed(-5);
		// 52 + 230 frames: loading, then the opening scene runs out to free roam.
		Start.ticks(game, 52 + 230);
		game.battleScene.battle.player.gold = 500;
		return game;
	}

	/**
	 * One press and one release, each followed by a frame, so a menu sees a single key press.
	 */
	private static void key(GameMain game, int code) {
		game.keyPressed(code);
		game.tick();
		game.keyReleased(code);
		game.tick();
	}

	/**
	 * Adds up the counts of every stack with this id, since one id may sit in more than one stack.
	 */
	private static int count(BattleScene scene, int id) {
		int n = 0;
		for (int i = 0; i < scene.inventory.size(); i++) {
			Effect e = (Effect) scene.inventory.elementAt(i);
			if (e.id == id) {
				n += e.count;
			}
		}
		return n;
	}

	/** Whether the frame shows colour rgb in the 80 x 12 px at (112, y): an equipment tab row's name. */
	private static boolean shows(GameMain game, int y, int rgb) {
		// Paints a whole 240 x 320 frame; the alpha byte is masked off because getRGB returns
		// ARGB.
		Image shot = Image.createImage(240, 320);
		game.paint(shot.getGraphics());
		int[] row = new int[80 * 12];
		shot.getRGB(row, 0, 80, 112, y, 80, 12);
		for (int i = 0; i < row.length; i++) {
			if ((row[i] & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** Tabs 28-30: a second armour takes the first one's place, its stats swapped; potions and stat items. */
	@Test
	public void equipSwapsStatsAndItemsHealOrRaiseStats() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		MainHero hero = scene.battle.player;
		// Two armours with the same id; only the second's defense is set to 9, so the swap shows
		// in the stat.
		Effect first = new Effect(5, (byte) 0);
		Effect second = new Effect(5, (byte) 0);
		second.defense = 9;
		scene.addItem(first);
		scene.addItem(second);
		int defense = hero.defense;
		// From tab 28, 6, 8 and 5 open the equipment list 33.
		key(game, -7);
		assertEquals(28, scene.screenType);
		key(game, 54);
		key(game, 56);
		key(game, 53);
		assertEquals(33, scene.screenType);
		// The first 5 wears the first armour; the second 5 wears the second in its place, so
		// defense is the base plus 9 and the first armour goes back in the bag.
		key(game, 53);
		assertSame(first, hero.armor);
		assertEquals(defense + first.defense, hero.defense);
		key(game, 53);
		assertSame(second, hero.armor);
		assertEquals(defense + 9, hero.defense);
		assertTrue(scene.inventory.contains(first));
		assertFalse(scene.inventory.contains(second));

		// Slots 2 and 3 take the shoes and the amulet; the tab's third and fourth rows show them.
		Effect[] worn = {new Effect(6, (byte) 0), new Effect(7, (byte) 0)};
		key(game, -7);
		// Slot n is reached with n presses of 8, and its row is drawn at y 172 + 18 * n: 208 for
		// the shoes, 226 for the amulet.
		for (int slot = 2; slot < 4; slot++) {
			scene.addItem(worn[slot - 2]);
			for (int i = 0; i < slot; i++) {
				key(game, 56);
			}
			key(game, 53);
			key(game, 53);
			key(game, -7);
			assertTrue(shows(game, 172 + 18 * slot, worn[slot - 2].color));
		}
		assertSame(worn[0], hero.boots);
		assertSame(worn[1], hero.accessory);

		// A script's unequip (state 1) empties the slot and gives the sword back once; again does nothing.
		Effect sword = new Effect(4, (byte) 0);
		int attack = hero.attack;
		// State 0 equips and state 1 unequips; the second unequip finds the slot empty, so the
		// sword comes back once and attack is where it started.
		scene.equipItem((byte) 0, sword);
		scene.equipItem((byte) 1, sword);
		scene.equipItem((byte) 1, sword);
		assertEquals(-1, hero.weaponId);
		assertEquals(attack, hero.attack);
		assertEquals(1, count(scene, 4));

		scene.inventory.removeAllElements();
		scene.addItem(new Effect(0, (byte) 0));
		scene.addItem(new Effect(2, (byte) 0));
		// hp 10 leaves room for the potion's full hpTable[0] to show in the sum.
		hero.hp = 10;
		int maxHp = hero.maxHp;
		key(game, 54);
		assertEquals(30, scene.screenType);
		key(game, 53);
		assertEquals(10 + Effect.hpTable[0], hero.hp);
		Start.ticks(game, 12);
		key(game, 53);
		assertEquals(maxHp + Effect.hpTable[2], hero.maxHp);
		assertEquals(0, scene.inventory.size());
	}

	/** * and # use an HP and an MP potion; below the threshold the auto-potion does it. */
	@Test
	public void quickAndAutoPotions() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		MainHero hero = scene.battle.player;
		// Off, so only * and # use potions here; turned on below, the auto-potion acts at hp 1.
		game.autoMode = false;
		// Stacks of 3: one HP potion goes to *, one to the auto-potion, leaving 2 and then 1.
		scene.addItem(new Effect(0, 3, 1, (byte) 0));
		scene.addItem(new Effect(1, 3, 1, (byte) 0));
		hero.hp = hero.maxHp - 60;
		hero.mp = hero.maxMp - 40;
		key(game, 42);
		key(game, 35);
		assertEquals(hero.maxHp - 60 + Effect.hpTable[0], hero.hp);
		assertEquals(hero.maxMp - 40 + Effect.mpTable[1], hero.mp);
		assertEquals(2, count(scene, 0));
		game.autoMode = true;
		hero.hp = 1;
		game.tick();
		assertEquals(1 + Effect.hpTable[0], hero.hp);
		assertEquals(1, count(scene, 0));
	}

	/** Recipe 0 met gives the product and takes the materials; not met, it says so. */
	@Test
	public void craftingTakesTheMaterialsOrSaysTheRecipeIsNotMet() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		// Exactly 2 of item 8 and 1 of item 9, and none remain after the craft.
		scene.addItem(new Effect(8, 2, 1, (byte) 0));
		scene.addItem(new Effect(9, 1, 1, (byte) 0));
		key(game, -7);
		key(game, 52);
		assertEquals(44, scene.screenType);
		key(game, 53);
		assertEquals(1, count(scene, Cutscene.products[0]));
		assertEquals(0, count(scene, 8) + count(scene, 9));
		// 16 frames let the message pass; the second try finds no materials and shows text 59.
		Start.ticks(game, 16);
		key(game, 53);
		assertSame(BaseScreen.textTable[59], scene.message);
		assertEquals(1, count(scene, Cutscene.products[0]));

		// Recipe 1, the second cell, takes its materials and gives the product on half its rolls.
		Start.ticks(game, 16);
		key(game, 56);
		boolean made = false, failed = false;
		// At most 60 tries, stopping once both outcomes have been seen; a failed roll still takes
		// the materials.
		for (int i = 0; i < 60 && !(made && failed); i++) {
			scene.addItem(new Effect(Cutscene.firstMaterialIds[1], 2, 1, (byte) 0));
			scene.addItem(new Effect(Cutscene.secondMaterialIds[1], 1, 1, (byte) 0));
			int products = count(scene, Cutscene.products[1]);
			key(game, 53);
			assertEquals(0, count(scene, Cutscene.firstMaterialIds[1]) + count(scene, Cutscene.secondMaterialIds[1]));
			if (scene.message == BaseScreen.textTable[58]) {
				made = true;
				assertEquals(products + 1, count(scene, Cutscene.products[1]));
			} else {
				failed = true;
				assertSame(BaseScreen.textTable[60], scene.message);
				assertEquals(products, count(scene, Cutscene.products[1]));
			}
			Start.ticks(game, 16);
		}
		assertTrue(made && failed);
	}

	/** The merchant sells for the price when the gold suffices, buys back for a fifth. */
	@Test
	public void shopBuysWithEnoughGoldAndSellsForAFifth() {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		MainHero hero = scene.battle.player;
		// x 216 is at the merchant; three 5s pass his greeting to shop 25.
		hero.setPosition(216, 271);
		Start.ticks(game, 2);
		key(game, 53);
		key(game, 53);
		key(game, 53);
		assertEquals(25, scene.screenType);
		Effect goods = (Effect) scene.items.elementAt(0);
		key(game, 53);
		assertEquals(500 - Effect.prices[goods.id], hero.gold);
		assertEquals(1, count(scene, goods.id));
		// Each purchase adds one of its own, however many are bought in a visit.
		hero.gold = 2 * Effect.prices[goods.id];
		Start.ticks(game, 12);
		key(game, 53);
		Start.ticks(game, 12);
		key(game, 53);
		assertEquals(3, count(scene, goods.id));
		Start.ticks(game, 12);
		hero.gold = Effect.prices[goods.id] - 1;
		key(game, 53);
		assertEquals(Effect.prices[goods.id] - 1, hero.gold);
		assertEquals(3, count(scene, goods.id));

		Start.ticks(game, 12);
		key(game, -7);
		key(game, 53);
		key(game, 53);
		key(game, 53);
		key(game, 56);
		key(game, 53);
		assertEquals(26, scene.screenType);
		key(game, 53);
		// Selling pays a fifth of the price, rounded down: a price of 12 sells for 2.
		assertEquals(Effect.prices[goods.id] - 1 + Effect.prices[goods.id] / 5, hero.gold);
		assertEquals(2, count(scene, goods.id));
	}

	/**
	 * 0 toggles the minimap; the system menu saves and loads, switches music and
	 * volume, scrolls the help, and quits through the score dialog to the title menu.
	 */
	@Test
	public void systemMenuSavesLoadsSetsSoundAndQuitsToTheTitle() {
		// A fresh in-memory store, so this test's save starts from nothing.
		Device.memoryStore();
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		key(game, 48);
		assertTrue(scene.minimapVisible);
		key(game, 48);
		assertFalse(scene.minimapVisible);

		key(game, -6);
		assertEquals(32, scene.screenType);
		scene.score = 0;
		key(game, 53);
		key(game, 53);
		assertTrue(Screen.canSave());
		// Gold is changed after the save; loading brings back the 500 it was saved with.
		scene.battle.player.gold = 7;
		Start.ticks(game, 10);
		key(game, 56);
		key(game, 53);
		key(game, 53);
		// The load goes through the 51-frame loading screen between two 12-frame waits.
		Start.ticks(game, 12 + 51 + 12);
		assertEquals(0, scene.screenType);
		assertEquals(500, scene.battle.player.gold);

		key(game, -6);
		scene.score = 2;
		key(game, 53);
		assertEquals(35, scene.screenType);
		key(game, 53);
		assertFalse(game.musicOn);
		key(game, 54);
		key(game, 50);
		// One press of 2 sets the volume to 55.
		assertEquals(55, game.volume);
		key(game, 54);
		key(game, -7);
		key(game, 56);
		key(game, 53);
		assertEquals(36, scene.screenType);
		key(game, 56);
		assertEquals(1, scene.frameCount);
		key(game, -7);

		// The dialog needs a font and its two response keys before it opens: -6 is yes, -7 is no.
		ScoreSubmitter.getInstance().font = Font.getDefaultFont();
		ScoreSubmitter.respOk = -6;
		ScoreSubmitter.respFail = -7;
		key(game, 56);
		key(game, 53);
		assertEquals(41, scene.screenType);
		key(game, -7);
		assertEquals(34, scene.screenType);
		key(game, -6);
		Start.ticks(game, 12 + 51);
		assertSame(game.menuScreen, game.currentScreen);
	}

	/** The finished state's left soft key sends the score to the service. */
	@Test
	public void theFinishedStateUploadsTheScore() throws InterruptedException {
		GameMain game = newGame();
		BattleScene scene = game.battleScene;
		Network.connected = true;
		// Re-inits the scene in state 100, the finished state.
		scene.init(scene.screenType, (byte) 100);
		BaseScreen.tickCounter = 4321;
		game.keyPressed(-6);
		game.tick();
		Start.ticks(game, 51);
		assertSame(game.menuScreen, game.currentScreen);
		// The upload runs on another thread: up to 100 polls 10 ms apart, about a second.
		for (int i = 0; i < 100 && !Network.scores.contains(new Integer(4321)); i++) {
			Thread.sleep(10);
		}
		// Reset before the assert, so a failure does not leave later tests connected.
		Network.connected = false;
		assertTrue(Network.scores.contains(new Integer(4321)));
	}
}
