package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fights on map 0 of a new game, driven by the keys. */
public class CombatTest {

	private static GameMain game;
	private static MapManager map;

	/** A new game with the opening skipped (right soft key); the hero cannot die. */
	private static void newGame() {
		game = Start.start();
		Start.ticks(game, 51);
		game.keyPressed(-5);
		Start.ticks(game, 80);
		game.keyPressed(-7);
		Start.ticks(game, 30);
		map = game.battleScene.battle;
		// The boss test compares hp with 100000, so that check must change with this value.
		map.player.hp = map.player.maxHp = 100000;
	}

	/** Walks right until the hero is near x, then waits until it stands (action 0). */
	private static void walkTo(int x) {
		// The loops are bounded so a blocked hero fails the assertions instead of hanging the
		// test.
		for (int i = 0; i < 300 && map.player.posX < x; i++) {
			game.keyPressed(-4);
			game.tick();
		}
		game.keyReleased(-4);
		for (int i = 0; i < 40 && map.player.action != 0; i++) {
			game.tick();
		}
	}

	/** Puts the hero at x facing right, and the camera on the hero. */
	private static void standAt(int x) {
		map.player.setPosition(x, map.player.posY);
		map.player.setDirection(GameConstants.dirRight);
		// clampCamera gives the camera the game itself would use at that position.
		int[] camera = map.clampCamera(map.player.posX, map.player.posY);
		map.cameraX = camera[0];
		map.cameraY = camera[1];
	}

	private static boolean noticeOf(int type) {
		for (int i = 0; i < game.battleScene.notices.size(); i++) {
			if (((int[]) game.battleScene.notices.elementAt(i))[0] == type) {
				return true;
			}
		}
		return false;
	}

	/** Combos on 5 kill the melee monster; a level-up, the loot bag and its gold. */
	@Test
	public void comboOnFiveKillsAndTheBagIsPickedUp() {
		newGame();
		Monster2 monster = (Monster2) map.monsters.elementAt(1);
		walkTo(monster.posX - 60);
		// This is one point short of level 1's threshold (50 - 1 = 49), so the kill's experience
		// raises the hero to level 2.
		map.player.exp = RandomUtil.expForLevel(1) - 1;
		int attack = map.player.attack;
		for (int i = 0; i < 200 && monster.hp > 0; i++) {
			// The hero is moved only while standing, not in the middle of an attack.
			if (map.player.action == 0) {
				standAt(monster.posX - 30);
			}
			game.keyPressed(53);
			game.tick();
		}
		assertEquals(0, monster.hp);
		assertTrue(game.battleScene.comboHits > 1);
		// The kill's experience passes the threshold: level 2, with the attack grown.
		assertEquals(2, map.player.level);
		assertEquals(attack + map.player.attackGrowth, map.player.attack);
		assertTrue(noticeOf(0));
		Pickup bag = (Pickup) map.loot.elementAt(0);
		// Slot 0 holds the gold: its count is the gold checked after the pickup.
		assertEquals(9999, bag.itemIds[0]);
		// Slot 1's roll missed, slot 2 rolled item 0: the bag still pays slot 2.
		bag.itemIds[1] = bag.itemCounts[1] = bag.itemIds[3] = bag.itemCounts[3] = 0;
		bag.itemIds[2] = 0;
		bag.itemCounts[2] = 1;

		game.keyReleased(53);
		Start.ticks(game, 30);
		standAt(bag.boundsX + bag.width / 2);
		// The loop relies on a new game's gold being 0, and stops once gold is paid.
		for (int i = 0; i < 60 && map.player.gold == 0; i++) {
			if (map.player.action == 0 && map.nearbyLoot == bag) {
				game.keyPressed(53);
			}
			game.tick();
		}
		assertEquals(bag.itemCounts[0], map.player.gold);
		assertEquals(1, game.battleScene.inventory.size());
		assertEquals(0, ((Effect) game.battleScene.inventory.elementAt(0)).id);

		// The dead monster comes back once GameConstants.timeLimit has passed.
		monster.deathTime -= GameConstants.timeLimit;
		Start.ticks(game, 2);
		assertEquals(Monster2.hpTable[0], monster.hp);
	}

	/** Walks right until the hero is in a walking action (1 or 15). */
	private static void startWalking() {
		for (int i = 0; i < 10 && map.player.action != 1 && map.player.action != 15; i++) {
			game.keyPressed(-4);
			game.tick();
		}
	}

	/** 7 spends SkillTable's cost, standing or walking; 9 hurts; 7 while walking without MP says so. */
	@Test
	public void skillOnSevenSpendsManaAndWithoutManaGivesTheNotice() {
		newGame();
		Monster2 monster = (Monster2) map.monsters.elementAt(1);
		walkTo(monster.posX - 60);
		int mp = map.player.mp;
		standAt(monster.posX - 30);
		game.keyPressed(55);
		Start.ticks(game, 25);
		// The cost is looked up by the hero's first skill level.
		assertEquals(mp - SkillTable.costs[map.player.skillLevels[0]], map.player.mp);
		// Several tries, with MP refilled each time, so one cast that does not connect does not
		// fail the test.
		for (int i = 0; i < 12 && monster.hp == Monster2.hpTable[0]; i++) {
			map.player.mp = map.player.maxMp;
			standAt(monster.posX - 30);
			game.keyPressed(57);
			Start.ticks(game, 25);
		}
		assertTrue(monster.hp < Monster2.hpTable[0]);

		// From walking, away from both slimes: 7 spends the cost, and without MP gives the notice.
		map.player.mp = map.player.maxMp;
		standAt(100);
		Start.ticks(game, 25);
		startWalking();
		game.keyPressed(55);
		game.tick();
		game.keyReleased(-4);
		// Action 11 is checked again below, where the hero must not enter it without MP.
		assertEquals(11, map.player.action);
		assertEquals(map.player.maxMp - SkillTable.costs[map.player.skillLevels[0]], map.player.mp);
		map.player.mp = 0;
		Start.ticks(game, 25);
		startWalking();
		game.keyPressed(55);
		game.tick();
		assertTrue(noticeOf(3));
		assertTrue(map.player.action != 11);
	}

	/** The boss attacks with the skill bin/skilllep.bin gives it; its defeat is recorded. */
	@Test
	public void bossUsesItsSkillAndItsDefeatIsRemembered() {
		newGame();
		Monster boss = (Monster) map.turrets.elementAt(0);
		assertEquals(0, boss.skillIds[0]);
		walkTo(boss.posX - 40);
		boolean skill = false;
		for (int i = 0; i < 600 && !boss.defeated; i++) {
			skill |= boss.state == 7;
			// For the first 300 ticks the hero does not attack, which leaves the boss time to use
			// its skill.
			if (i > 300) {
				game.keyPressed(53);
			}
			game.tick();
			// The hit that empties its HP kills it.
			if (boss.hp == 0) {
				assertEquals(6, boss.state);
			}
		}
		assertTrue(skill);
		assertTrue(map.player.hp < 100000);
		assertTrue(boss.defeated);
		// The check after the scene is loaded anew reads the turret list again, so the flag must
		// survive the reload.
		game.loadingScreen.switchScene(game.battleScene, (byte) 3, (byte) 104);
		Start.ticks(game, 52);
		assertTrue(((Monster) map.turrets.elementAt(0)).defeated);
	}
}
