package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The map's objects, as LoadingScreen builds them from map 0. */
public class MapTest {

	/**
	 * The door of map 0 stays shut until the main script reaches its requiredProgress;
	 * then touching it loads map 1 with the hero at the door's entry point.
	 */
	@Test
	public void theDoorOfMapZeroOpensWithTheStoryAndLeadsToMapOne() {
		GameMain game = Start.start();
		Start.ticks(game, 51);
		game.keyPressed(-5);
		Start.ticks(game, 52);
		MapManager map = game.battleScene.battle;
		Building door = (Building) map.portals.elementAt(0);
		// Before the story reaches requiredProgress the touch does nothing, and the map stays 0.
		touch(map, door);
		assertEquals(0, BaseScreen.currentMap);

		BaseScreen.script.phase = door.requiredProgress;
		// Both the phase and ready are set before the second touch, which opens the door.
		door.ready = true;
		touch(map, door);
		assertEquals(1, BaseScreen.currentMap);
		Start.ticks(game, 51);
		assertSame(game.battleScene, game.currentScreen);
		assertEquals(door.entryX, map.player.posX);
	}

	/** Puts the hero and the camera at the door and runs two map frames. */
	private static void touch(MapManager map, Building door) {
		map.player.setPosition(door.drawX, map.player.posY);
		// The camera is clamped as the map does it, and the sprite set in screen coordinates, so
		// the touch is checked where the door is drawn.
		int[] camera = map.clampCamera(door.drawX, map.player.posY);
		map.cameraX = camera[0];
		map.cameraY = camera[1];
		map.player.sprite.setPosition(door.drawX - map.cameraX, map.player.posY - map.cameraY);
		map.update();
		map.update();
	}
}
