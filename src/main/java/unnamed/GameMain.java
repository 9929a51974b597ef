package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game canvas. It holds the screens, the image bank and the sound settings, and its thread
 * runs the frame loop: each tick the current screen handles the key press (onKeyPress, reads
 * pressedKey), the key release (onKeyRelease, reads releasedKey) and the touch (onTouch, reads
 * touchX and touchY) stored since the last tick, updates (onUpdate) and draws (onDraw) into the
 * off-screen frame. onStart is called on the screen handed to LoadingScreen.switchScene.
 */
public final class GameMain extends Canvas implements Runnable {
	public BattleScene battleScene;
	public LoadingScreen loadingScreen;
	public MenuScreen menuScreen;
	public BaseScreen currentScreen;

	/** Slot n holds /menu/n.png (or the picture a screen loads into that slot). */
	public Image[] images = new Image[40];
	/** Corner ornament of drawPanel; nothing loads it, so panels are drawn without corners. */
	public Image[] panelImages = new Image[1];
	public Button[] touchButtons;
	public Object[] cache = new Object[10], commandSprites = new Object[10];
	public Cutscene cutscene;

	public boolean musicOn = true, sfxOn = true;
	/** Music volume in percent, 5..90 in steps of 5. */
	public int volume = 50;
	/** The music track to play: /music/musicTrack.mid. */
	public int musicTrack;
	/** Auto-use a recovery item when HP or MP drops below thresholdPercent. */
	public boolean autoMode = true;
	public int thresholdPercent = 30;

	private Player player;
	private final Image frame = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);

	public GameMain() {
		setFullScreenMode(true);
		// The constructor repoints BaseScreen's static canvas and graphics at this instance. All
		// drawing lands in frame, which paint then copies out.
		BaseScreen.game = this;
		BaseScreen.graphics = frame.getGraphics();
	}

	/** Creates the screens; the loading screen is current until switchScene runs it. */
	public final void createScreens() {
		battleScene = new BattleScene();
		loadingScreen = new LoadingScreen();
		menuScreen = new MenuScreen();
		currentScreen = loadingScreen;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		while (true) {
			long begin = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			// Each tick takes at least 80 ms (about 12.5 frames a second). A tick that runs longer
			// is not caught up; the next one starts at once.
			long rest = 80 - (System.currentTimeMillis() - begin);
			if (rest > 0) {
				try {
					Thread.sleep(rest);
				} catch (InterruptedException ex) {
				}
			}
		}
	}

	/** One frame: the current screen handles its input, updates, and the screen then current draws. */
	public final void tick() {
		// Input and update go to the screen current at the start of the tick. currentScreen is
		// read again for drawing, so a screen switched to during this tick draws this same frame.
		BaseScreen screen = currentScreen;
		screen.onKeyPress();
		screen.onKeyRelease();
		screen.onTouch();
		screen.onUpdate();
		// A screen's draw may leave a clip set (the opening's picture does): each frame starts whole.
		BaseScreen.graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		currentScreen.onDraw();
		BaseScreen.tickCounter++;
	}

	protected final void paint(Graphics g) {
		// Anchor 20 is TOP | LEFT, so the frame covers the canvas from its corner.
		g.drawImage(frame, 0, 0, 20);
	}

	protected final void keyPressed(int keyCode) {
		// Events arrive on the UI thread and are only stored here. The screen acts on them in its
		// next tick.
		currentScreen.setPressedKey(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		currentScreen.setReleasedKey(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		currentScreen.setTouch(x, y);
	}

	/** Starts track musicTrack from the beginning; loops is the Player loop count, -1 for endless. */
	public final void playMusic(int loops) {
		// The old player is closed first, so only one track ever plays. With music off, the call
		// still stops the current track.
		stopMusic();
		if (!musicOn) {
			return;
		}
		try {
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/music/").append(musicTrack).append(".mid").toString());
			// A missing track leaves the game silent instead of failing.
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			// realize() must come first, because getControl throws on an unrealized player. The
			// stored volume is applied before start.
			setVolume(-1);
			player.start();
		} catch (Exception ex) {
			// A track that cannot be played leaves the game silent.
			player = null;
		}
	}

	public final void playMusic() {
		playMusic(-1);
	}

	/** Plays the current track again if it is not playing. */
	public final void reload() {
		// This restarts the track from its beginning; it does not resume it.
		if (player == null || player.getState() != Player.STARTED) {
			playMusic(-1);
		}
	}

	public final void stopMusic() {
		if (player != null) {
			// A closed player cannot be reused, so it is dropped.
			player.close();
			player = null;
		}
	}

	/** -1 applies the volume field; any other value becomes the volume. */
	public final void setVolume(int level) {
		// -1 is reserved as "keep the current volume", so it can never be stored as a level.
		if (level != -1) {
			volume = level;
		}
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
