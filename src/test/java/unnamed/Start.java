package unnamed;

import org.microemu.MIDletBridge;

/** Starts the game as GameMIDlet does, without a display, and runs its frame loop tick by tick. */
public final class Start {

	static GameMain start() {
		Device.init();
		// Images are read through the current MIDlet's class.
		MIDletBridge.setCurrentMIDlet(new GameMIDlet());
		GameMain game = new GameMain();
		TextRenderer.getInstance().load("font");
		// Text, glyphs, the script and the shared animations are loaded before createScreens, as
		// GameMIDlet does.
		BaseScreen.textTable = TextRenderer.getInstance().loadMatrix("bin/text");
		BaseScreen.glyphTable = TextRenderer.getInstance().loadMatrix("bin/glyph");
		BaseScreen.script.loadScript("/bin/mission.bin");
		BaseScreen.spriteA = BaseScreen.loadAnimation("/other", 1);
		BaseScreen.spriteB = BaseScreen.loadAnimation("/other", 2);
		BaseScreen.spriteC = BaseScreen.loadAnimation("/other", 1);
		BaseScreen.spriteD = BaseScreen.loadAnimation("/other", 3);
		game.createScreens();
		// Opens the loading screen with no previous scene; the title menu follows 51 frames later.
		game.loadingScreen.switchScene(null, (byte) 2, (byte) 1);
		return game;
	}

	static void ticks(GameMain game, int n) {
		// n frames of the game loop; zero or less runs none.
		for (int i = 0; i < n; i++) {
			game.tick();
		}
	}
}
