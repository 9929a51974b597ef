package unnamed;

/**
 * The title menu. level is the highlighted entry: 0 new game, 1 continue, 2 ranking, 3 exit. The
 * labels are textTable rows 3 to 6. Screen type 1 is the entry list; type 2 shows the score
 * submitter's dialog (going online for the ranking or the exit) until it is done.
 */
public final class MenuScreen extends BaseScreen {

	public void onStart() {
		level = 0;
	}

	/** Key press: 2/8 move the highlight, 5 or the left soft key choose. */
	public void onKeyPress() {
		if (screenType == 2) {
			// -99 means no key arrived this tick.
			if (pressedKey != -99) {
				ScoreSubmitter.getInstance().onResponse(pressedKey);
			}
			// This is checked every tick, even without a key, so a dialog that finishes by itself
			// returns to the list.
			if (ScoreSubmitter.getInstance().isDone()) {
				screenType = 1;
			}
			pressedKey = -99;
			return;
		}
		switch (pressedKey) {
			// 50, 56 and 53 are the codes of keys 2, 8 and 5; -6 is the left soft key.
			case 50:
				// Adding 3 modulo 4 moves up with wrap-around, so 0 becomes 3.
				level = (level + 3) % 4;
				break;
			case 56:
				level = (level + 1) % 4;
				break;
			case -6:
			case 53:
				choose();
				break;
			default:
				break;
		}
		pressedKey = -99;
	}

	private void choose() {
		switch (level) {
			case 0:
				// A new game starts on map 0 with the hero's feet at (48, 271), facing right, with
				// no parallax or foreground, and music track 2, with 100 HP and 50 MP.
				game.battleScene.clearState();
				MainHero hero = game.battleScene.battle.player;
				// HP and MP start full.
				hero.hp = hero.maxHp = 100;
				hero.mp = hero.maxMp = 50;
				// Attack 10 and defense 4, the skills 0 (key 7) and 1 (key 9), and level 1 with one
				// step of growth (120 HP, 60 MP, attack 12, defense 5).
				hero.attack = 10;
				hero.defense = 4;
				hero.skillLevels = new int[] {0, 1};
				hero.hpGrowth = 20;
				hero.mpGrowth = 10;
				hero.attackGrowth = 2;
				hero.defenseGrowth = 1;
				game.battleScene.levelUp((byte) 1);
				currentMap = 0;
				entryX = 48;
				entryY = 271;
				entryFacing = 2;
				entryBackground = -1;
				entryForeground = -1;
				entryMusic = 2;
				game.loadingScreen.switchScene(game.battleScene, (byte) 3, (byte) 104);
				break;
			case 1:
				// Continue acts only when Screen.canSave() holds; otherwise the menu stays as it
				// is.
				if (Screen.canSave()) {
					game.battleScene.clearState();
					Screen.clear();
					Screen.reload();
					game.loadingScreen.switchScene(game.battleScene, (byte) 3, (byte) 104);
				}
				break;
			case 2:
				ScoreSubmitter.getInstance().openResultPage();
				break;
			case 3:
				ScoreSubmitter.getInstance().exitGame();
				break;
			default:
				break;
		}
		// Ranking and exit switch to the dialog only while the submitter is still busy. If it is
		// already done, the list stays.
		if (level >= 2 && !ScoreSubmitter.getInstance().isDone()) {
			screenType = 2;
		}
	}

	public void onKeyRelease() {
	}

	public void onTouch() {
		// Tapping an entry highlights and chooses it.
		if (screenType == 1 && touchX >= 0 && touchY >= 150 && touchY < 150 + 4 * 30) {
			level = (touchY - 150) / 30;
			choose();
		}
		// The touch is cleared so that one tap acts only once.
		touchX = touchY = -1;
	}

	public void onUpdate() {
	}

	public void onDraw() {
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		if (screenType == 2) {
			ScoreSubmitter.getInstance().paint(graphics);
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		for (int i = 0; i < 4; i++) {
			// The highlighted entry is yellow, the others white; all have the brown outline.
			TextRenderer.getInstance().drawText(graphics, textTable[3 + i], 120, 160 + i * 30, i == level ? 0xffe428 : 0xffffff, 10119237, 17, 0);
		}
	}

	public void loadScreen(byte type) {
		screenType = type;
	}

	public void onKeyUp(byte type) {
	}

	public void enterState(byte type) {
	}

	public void onEnter() {
		// This drops a tap left over from the previous screen.
		touchX = touchY = -1;
	}

	public void onDispose() {
	}
}
