package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The start class: creates the canvas, loads the font and the text tables, sets up the score
 * submitter and enters the title menu through the loading screen.
 */
public final class GameMIDlet extends MIDlet {
	private GameMain game;

	protected void startApp() {
		// startApp runs again when the app resumes from a pause. This guard stops a second canvas
		// and loop thread from being built.
		if (game != null) {
			return;
		}
		game = new GameMain();
		// The text tables and templates are all set before the loop thread starts at the end, so
		// no frame reads them unset.
		TextRenderer.getInstance().load("font");
		BaseScreen.textTable = TextRenderer.getInstance().loadMatrix("bin/text");
		BaseScreen.glyphTable = TextRenderer.getInstance().loadMatrix("bin/glyph");
		BaseScreen.script.loadScript("/bin/mission.bin");
		// Effect templates: hit, critical hit, the hero's hit, and the overlay of charged traps.
		BaseScreen.spriteA = BaseScreen.loadAnimation("/other", 1);
		BaseScreen.spriteB = BaseScreen.loadAnimation("/other", 2);
		BaseScreen.spriteC = BaseScreen.loadAnimation("/other", 1);
		BaseScreen.spriteD = BaseScreen.loadAnimation("/other", 3);

		ScoreSubmitter submitter = ScoreSubmitter.getInstance();
		submitter.midlet = this;
		submitter.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		submitter.lineHeight = submitter.font.getHeight();
		submitter.screenWidth = game.getWidth();
		submitter.screenHeight = game.getHeight();
		// The left soft key answers yes, the right one no.
		ScoreSubmitter.respOk = -6;
		ScoreSubmitter.respFail = -7;

		// Key and pointer events go to currentScreen, so the screens must exist before the canvas
		// is shown.
		game.createScreens();
		Display.getDisplay(this).setCurrent(game);
		game.loadingScreen.switchScene(null, (byte) 2, (byte) 1);
		game.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
