/*
 * Abstract base for the game's screens: it maps key codes, runs the start-up hooks in a fixed
 * order, and draws boxes, digit strips, paged lists and wrapped glyph text through the shared
 * static Graphics. It also holds static state that all screens share: the current map, the shared
 * script with its dialog rows, five public logs of per-map object state, and a package-private
 * hazard log. Each record method rewrites the log entry for one map and object and, when that map
 * is loaded, applies the same change to the live objects in game.battleScene.battle. checkTrigger
 * and checkCondition test the current script step against the map, the player, the inventory and
 * the reward log, and advance the step when it is met. The equip and item helpers move stat
 * bonuses and items between the player's slots and the inventory.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
	/**
	 * Shared by every screen; it must be set before any draw, record, check or equip helper runs,
	 * because they all reach the battle scene or graphics through these statics.
	 */
	public static GameMain game;
	public static Graphics graphics;
	
	/**
	 * pressedKey holds -99 after init until a key arrives; offsetX and offsetY are the top-left of
	 * the box last placed by centerAt or fillImageArea.
	 */
	public int pressedKey, releasedKey, offsetX, offsetY;
	private int[] pixelBuffer;
	public byte screenType, mode;
	/**
	 * One array of wrapped glyph lines per region, sized by allocRegions and filled by setRegion
	 * and setRegionAt.
	 */
	public int[][][] regions;
	public int cellWidth, cellHeight;
	/**
	 * Row 0 of textTable maps each digit 0 to 9 to its glyph id; drawInventoryGrid also draws row
	 * 37 as a label.
	 */
	public static int[][] textTable, glyphTable;
	public int frameCount;
	public byte itemKind, counter;
	public int timer, score, level, stage;
	public byte stateFlag;
	public int[] slotIds, previousSlotIds;
	public int touchX, touchY;
	/**
	 * The shared script; only this instance has its dialog rows reloaded by checkTrigger and
	 * checkCondition.
	 */
	public static ScriptLoader script = new ScriptLoader();
	/**
	 * Prefix of the dialog file now loaded into script.textRows; compared against each step's
	 * prefix so a file is read only when the prefix changes.
	 */
	public static byte currentDialog = 0;
	/**
	 * currentMap decides, in every record method, whether the live objects are updated as well as
	 * the log.
	 */
	public static int scriptKey, currentMap = 0, entryX, entryY;
	public static byte entryFacing, entryBackground, entryForeground, entryMusic;
	public static byte[] byteBuffer;
	/** Effect templates: A hit (monsters), B critical hit, C the hero's hit, D the overlay of charged traps. */
	public static Sprite spriteA, spriteB, spriteC, spriteD;

	/**
	 * Each log holds int[] entries keyed by map id and, except mapLog, an object id; the record
	 * methods remove every matching entry before adding, so at most one entry per key remains.
	 */
	public static Vector propFrameLog = new Vector(), rewardLog = new Vector(),
	leverLog = new Vector(), npcLog = new Vector(), mapLog = new Vector();
	static Vector hazardLog = new Vector();
	
	public int seqNo;
	/** BattleScene's frame counter: runs 0..200 and ages the notices. */
	public int tick;

	abstract public void loadScreen(byte input);

	abstract public void onStart();
	abstract public void onKeyPress();
	abstract public void onKeyRelease();
	abstract public void onTouch();
	abstract public void onDraw();
	abstract public void onUpdate();
	abstract public void onKeyUp(byte key);
	abstract public void enterState(byte key);
	abstract public void onEnter();
	abstract public void onDispose();

	public final void setPressedKey(int keyCode) { 
		// Negative codes -1 to -5 become 50, 56, 52, 54 and 53, the codes of the digit keys 2, 8,
		// 4, 6 and 5, so handlers compare pressedKey against digit codes only; every other code
		// passes through unchanged.
		if (keyCode == -1) {
			keyCode = 50;
		}
		if (keyCode == -2) {
			keyCode = 56;
		}
		if (keyCode == -3) {
			keyCode = 52;
		}
		if (keyCode == -4) {
			keyCode = 54;
		}
		if (keyCode == -5) {
			keyCode = 53;
		}
		pressedKey = keyCode;
	}
	
	public final void setReleasedKey(int keyCode) {
		// Same mapping as setPressedKey, so a press and its release arrive with the same code.
		if (keyCode == -1) {
			keyCode = 50;
		}
		if (keyCode == -2) {
			keyCode = 56;
		}
		if (keyCode == -3) {
			keyCode = 52;
		}
		if (keyCode == -4) {
			keyCode = 54;
		}
		if (keyCode == -5) {
			keyCode = 53;
		}
		releasedKey = keyCode;
	}
	
	public final void setTouch(int x, int y) { 
        touchX = x;
        touchY = y;
    }
	
	/**
	 * The hooks run in this order, each given nextType: onKeyUp, enterState, loadScreen, then
	 * onEnter; pressedKey is reset to -99 first so a key held over from the previous screen is not
	 * seen as a new press.
	 */
	public final void init(byte mode, byte nextType) {
		this.mode = mode;
		pressedKey = -99;
		onKeyUp(nextType);
		enterState(nextType);
		loadScreen(nextType);
		onEnter();
	}
	
	public static Image loadImage(int id, String dir) {
		try {
			// Builds the path "/dir/id.png", for example id 7 in "map" gives "/map/7.png"; a
			// missing file raises IOException and yields null instead of an image.
			return Image.createImage(new StringBuffer().append("/").append(dir).append("/").append(id).append(".png").toString());
		} catch (IOException ex) {
			return null;
		}
	}
	
	public final void loadImages(Image[] images, int[] ids, String dir) {
		// Only empty slots are loaded, so images already cached in the array are reused; each id
		// is both the file name and the array index.
		int count = ids.length;
		for (int i = 0; i < count; i++) {
			if (images[ids[i]] == null) {
				images[ids[i]] = loadImage(ids[i], dir);
			}
		}
	}

	public static void releaseImages(Image[] images, int[] ids) {
		int count = ids.length;
		for (int i = 0; i < count; i++) {
			// Ids of -1 are skipped, so an id list may be padded with -1.
			if (ids[i] != -1) {
				images[ids[i]] = null;
			}
		}
	}
	
	/* draw interface */
	public final void centerAt(int width, int height) {
		// For example a 200 by 100 box on a 240 by 320 screen gives offsetX 20 and offsetY 110.
		offsetX = (GameConstants.screenWidth - width) / 2;
		offsetY = (GameConstants.screenHeight - height) / 2;
	}
	
	public final void setTopLeft(int x, int y) {
		offsetX = 0;
		offsetY = y;
	}
	
	private void drawFramedBox(int width, int height, int border, int fill) {
		centerAt( width, height);
		graphics.setColor(border);
		// drawRect covers width + 1 pixels, so width - 1 makes the outline span exactly width; the
		// fill then sits one pixel inside it, width - 2 wide.
		graphics.drawRect(offsetX, offsetY, width - 1, height - 1);
		graphics.setColor(fill);
		graphics.fillRect(offsetX + 1, offsetY + 1, width - 2, height - 2);
	}

	/**
	 * Draws a centered framed box with an inset box and optional mirrored corner ornaments.
	 */
	public final void drawPanel(int width, int height, int unused1, int primaryColor, int unused2, int secondaryColor, Image ornament) {
		// The clip is widened first because an earlier list draw may have left it narrowed to a
		// panel.
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		drawFramedBox( width, height, 0, primaryColor);       // outer box
		// The inset box is 4 pixels smaller and centred the same way, leaving a 2-pixel band of
		// primaryColor on every side; both outlines are black.
		drawFramedBox( width - 4, height - 4, 0, secondaryColor);   // inset box
		if (ornament != null) {
			// Anchor 20 is TOP|LEFT; the other corners reuse the same image with transforms 2
			// (mirror), 3 (rotate 180) and 1 (mirror then rotate 180) so one ornament serves all
			// four corners.
			graphics.drawImage(ornament, offsetX - 2, offsetY - 2, 20);                               // top-left corner
			graphics.drawRegion(ornament, 0, 0, ornament.getWidth(), ornament.getHeight(), 2, -2 + offsetX + width - ornament.getWidth(), -2 + offsetY, 20);               // top-right
			graphics.drawRegion(ornament, 0, 0, ornament.getWidth(), ornament.getHeight(), 3, -2 + offsetX + width - ornament.getWidth(), -2 + offsetY + height - ornament.getHeight(), 20); // bottom-right
			graphics.drawRegion(ornament, 0, 0, ornament.getWidth(), ornament.getHeight(), 1, -2 + offsetX, -2 + offsetY + height - ornament.getHeight(), 20);            // bottom-left
		}
		// The inset box left the offsets at its own corner; re-centring restores them to the outer
		// box for the caller.
		centerAt(width, height);
	}

	public final void fillImageArea(int x, int y, int width, int height, int color) {				
		this.offsetX = x;
		offsetY = y;
		// A new buffer of width * height pixels is built on each call and drawn with alpha
		// processing on, so the top byte of color sets transparency: 0x80000000 shades at half
		// strength, 0x00xxxxxx draws nothing.
		pixelBuffer = new int[width * height];
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = color;
		}
		graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}
	
	public final void drawCentered(int width, int height, int color) {
		// Centring a screen-sized box gives offsets of 0 and 0, so the fill always starts at the
		// screen's top-left corner.
		centerAt(GameConstants.screenWidth, GameConstants.screenHeight);
		fillImageArea(offsetX, offsetY, 239, 320, color);
	}	
			
	public static void drawRegionAt(Graphics g, Image image, int unusedX, int srcY, int width, int height, int transform, int destX, int destY, int unusedAnchor) {		
		// The source x is always 0 and the anchor always TOP|LEFT, whatever the caller passes for
		// those.
		g.drawRegion(image, 0, srcY, width, height, transform, destX, destY, 20);
	}
	
	public static int[] splitDigits(int value) {
		// The digit count is the length of the decimal string, so the value is expected to be zero
		// or positive; 407 gives "407", three slots, filled right to left as 7, 0, 4, giving [4,
		// 0, 7], and 0 gives [0].
		int[] digits = new int[new StringBuffer().append(value).toString().length()];
		int remaining = value;
		for (int i = digits.length - 1; i >= 0; i--) {
			digits[i] = remaining % 10;
			remaining /= 10;
		}
		return digits;
	}
	
	/**
	 * Returns the digit array itself, rewritten in place: 25 becomes [textTable[0][2],
	 * textTable[0][5]].
	 */
	public final int[] digitsToGlyphs(int value) {
		int[] digits = splitDigits(value);
		for (int i = 0; i < digits.length; i++) {
			// Each digit from 0 to 9 is swapped for its glyph id in row 0 of textTable.
			digits[i] = textTable[0][digits[i]];
		}
		return digits;
	}
	
	public final void drawNumber(Graphics g, int value, int unused1, int y, int style, int unused2) {
		g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		int[][] layers = new int[1][];
		// The conversion repeats digitsToGlyphs inline; the result is wrapped as a single line so
		// drawLines can take it, drawn at a fixed x of 120.
		layers[0] = splitDigits(value);
		for (int i = 0; i < layers[0].length; i++) {
			layers[0][i] = textTable[0][layers[0][i]];
		}
		TextRenderer.getInstance().drawLines(g, layers, 120, y, style, 0, 3, 0);
	} 
	
	/**
	 * Draws the value's digits, lifting one digit by 6 pixels as the text timer advances.
	 */
	public final void drawNumberCentered(Graphics g, Image image, int value, int x, int y, int unused, int baseDecay) {
		// The image is a strip of ten equal digit cells, 0 to 9 from the left, so a missing image
		// draws nothing.
		if (image == null) {
			return;
		}
		int[] digits = splitDigits(value);
		int digitWidth = image.getWidth() / 10;
		for (int i = 0; i < digits.length; i++) {
			// With k = textDuration - baseDecay, digit k / 3 is the moving one and it is raised
			// for k % 3 of 0 and 1: k = 4 lifts digit 1, k = 5 draws digit 1 flat, and k = 6 moves
			// on to digit 2. Anchor 17 is TOP|HCENTER, so each digit is centred on x + i *
			// digitWidth.
			if ((GameConstants.textDuration - baseDecay) / 3 == i) {
				if ((GameConstants.textDuration - baseDecay) % 3 < 2) {
					g.drawRegion(image, digits[i] * digitWidth, 0, digitWidth, image.getHeight(), 0, x + i * digitWidth, -6 + y, 17);
				} else {
					g.drawRegion(image, digits[i] * digitWidth, 0, digitWidth, image.getHeight(), 0, x + i * digitWidth, y, 17);
				}
			} else {
				g.drawRegion(image, digits[i] * digitWidth, 0, digitWidth, image.getHeight(), 0, x + i * digitWidth, y, 17);
			}
		}
	}

	/**
	 * Draws left to right from x and returns the digit count so the caller can place what follows;
	 * with 8-pixel digits, 42 draws at x and x + 8 and returns 2.
	 */
	public final int drawNumberLeft(Graphics g, Image image, int value, int x, int y, int anchor) {
		if (image == null) {
			return 0;
		}
		int[] digits = splitDigits(value);
		int digitWidth = image.getWidth() / 10;
		for (int i = 0; i < digits.length; i++) {			
			g.drawRegion(image, digits[i] * digitWidth, 0, digitWidth, image.getHeight(), 0, x + i * digitWidth, y, anchor);
		}
		return digits.length;
	}

	public final int drawNumberRight(Graphics g, Image image, int value, int x, int y, int anchor) {
		if (image == null) {
			return 0;
		}
		int[] digits = splitDigits(value);
		int digitWidth = image.getWidth() / 10;
		for (int i = 0; i < digits.length; i++) {
			// Digit i starts (n - i) cells left of x, so the last digit ends at x: with n = 2 and
			// 8-pixel digits, 4 goes at x - 16 and 2 at x - 8.
			g.drawRegion(image, digits[i] * digitWidth, 0, digitWidth, image.getHeight(), 0, x - (digits.length - i) * digitWidth, y, anchor);
		}
		return digits.length;
	}
	
	/**
	 * Nothing happens when count exceeds the array. Otherwise the first count values become region
	 * 0, so regions must already be allocated.
	 */
	public final void setRegion(int[] values, int count, int wrapWidth) {
		if (count > values.length) {			
			return;
		}
		// Only the first count values are copied; unlike setRegionAt, wrapWidth is passed to
		// wrapLines without the spriteSize reduction.
		int[] truncated = new int[count];
		for (int i = 0; i < truncated.length; i++) {
			truncated[i] = values[i];
		}
		regions[0] = TextRenderer.getInstance().wrapLines(truncated, wrapWidth);			
	}
	
	/**
	 * Handles trigger kinds -1 to 4 and 9; lever kinds 5 to 7 go through checkCondition. A met
	 * step advances script.phase by one and clears the player's pendingEvent. The kind is the
	 * step's link: -1 for every opcode but 11, whose link is its byteArg1.
	 */
	public final boolean checkTrigger(ScriptLoader script) {
		// The dialog text reloads only for the shared script and only when the step's prefix
		// differs from the cached one, so repeated checks on the same step do no file work.
		if (script == BaseScreen.script && script.instructions[script.phase].prefix != currentDialog) {
			currentDialog = script.instructions[script.phase].prefix;
			loadDialog();
		}
		switch (script.instructions[script.phase].link) {			
			case -1:
				// Kind -1 succeeds at once but leaves script.phase unchanged; only the pending
				// event is cleared.
				game.battleScene.battle.player.pendingEvent = -1;
				return true;
			
			case 0: // player is on the given map
				if (currentMap == script.instructions[script.phase].byteArg2) {
					script.phase++;
					game.battleScene.battle.player.pendingEvent = -1;
					return true;
				}
				break;
				
			case 1: // player overlaps the trigger area
				// The player's box is 20 wide and 54 tall, centred on posX and ending at posY,
				// tested against the rectangle in intArg1 to intArg4.
				if (currentMap == script.instructions[script.phase].byteArg2 
						&& MapManager.intersects( script.instructions[script.phase].intArg1, script.instructions[script.phase].intArg2, script.instructions[script.phase].intArg3, script.instructions[script.phase].intArg4, 
								game.battleScene.battle.player.posX - 10, game.battleScene.battle.player.posY - 54, 20, 54)) {
					script.phase++;
					game.battleScene.battle.player.pendingEvent = -1;
					return true;
				}
				break;
				
			case 2: // player holds enough of an item
				if (game.battleScene.inventory.size() > 0) {
					// Each stack is checked on its own, so the first stack of item intArg1 holding
					// at least intArg2 units meets the step; counts of separate stacks are not
					// added together.
					for (int i = 0; i < game.battleScene.inventory.size(); i++) {
						Effect item;
						if ((item = (Effect) game.battleScene.inventory.elementAt(i)).id == script.instructions[script.phase].intArg1 && item.count >= script.instructions[script.phase].intArg2) {
							script.phase++;
							game.battleScene.battle.player.pendingEvent = -1;
							return true;
						}
					}
				}
				break;
				
			case 3: // player has enough gold; falls through otherwise
				if (game.battleScene.battle.player.gold >= script.instructions[script.phase].intArg1) {
					script.phase++;
					game.battleScene.battle.player.pendingEvent = -1;
					return true;
				}
			case 4: // recorded reward entry marked as defeated
				// Entries are [map, index, active, defeated]; recordReward keeps every defeated
				// entry, so a defeated reward on map byteArg2 with index intArg1 is always found
				// here.
				if (rewardLog.size() > 0) {
					for (int i = 0; i < rewardLog.size(); i++) {
						int[] entry;
						if ((entry = (int[]) rewardLog.elementAt(i))[0] == script.instructions[script.phase].byteArg2 && entry[1] == script.instructions[script.phase].intArg1 && entry[3] == 1) {
							script.phase++;
							game.battleScene.battle.player.pendingEvent = -1;
							return true;
						}
					}
				}
				break;
			
			case 9: // wait until the counter reaches the target
				// A byteArg2 of 0 or less counts on any map; a positive byteArg2 also requires the
				// player to be on that map.
				if (script.instructions[script.phase].byteArg2 <= 0) {
					if (script.killCount >= script.instructions[script.phase].intArg2) {
						// -99 marks the counter as idle; resetting it here lets the next kind 9
						// step re-arm it with its own byteArg2 and intArg1.
						script.killCount = -99; script.killMapId = -1; script.killTypeId = -1;
						script.phase++; game.battleScene.battle.player.pendingEvent = -1;
						return true;
					}
				} else if (currentMap == script.instructions[script.phase].byteArg2 && script.killCount >= script.instructions[script.phase].intArg2) {
					script.killCount = -99; script.killMapId = -1; script.killTypeId = -1;
					script.phase++; game.battleScene.battle.player.pendingEvent = -1;
					return true;
				}
				// The completion test runs before arming, so the first call on an idle counter
				// only arms it: for intArg2 of 3, killCount becomes 0 and the step is met once it
				// reaches 3.
				if (script.killCount == -99) {
					script.killCount = 0; script.killMapId = script.instructions[script.phase].byteArg2;
					script.killTypeId = script.instructions[script.phase].intArg1;
				}
				break;
				
			default: break;
		}
		return false;
	}
	
	public final boolean checkCondition(ScriptLoader script) {
		// Same dialog reload as in checkTrigger, so either check may be the first to see a new
		// step.
		if (script == BaseScreen.script && script.instructions[script.phase].prefix != currentDialog) {
			currentDialog = script.instructions[script.phase].prefix;
			loadDialog();
		}
		switch (script.instructions[script.phase].link) {
			case 5:
				// Each case here reads battle.activeLever, so one must be set while a lever step
				// is current.
				if (currentMap == script.instructions[script.phase].byteArg2 && game.battleScene.battle.activeLever.id == script.instructions[script.phase].intArg1) {
					script.phase++;
					game.battleScene.battle.player.pendingEvent = -1;
					return true;
				}				
				break;
				
			case 6: // active lever matches and player holds enough of an item
				// intArg1 names the lever, intArg2 the item type and intArg3 the required count.
				if (currentMap == script.instructions[script.phase].byteArg2 && game.battleScene.battle.activeLever.id == script.instructions[script.phase].intArg1) {
					if (game.battleScene.inventory.size() > 0) {
						for (int i = 0; i < game.battleScene.inventory.size(); i++) {
							Effect item;
							if ((item = (Effect) game.battleScene.inventory.elementAt(i)).id == script.instructions[script.phase].intArg2) {
								if (item.count >= script.instructions[script.phase].intArg3) {
									script.phase++;
									game.battleScene.battle.player.pendingEvent = -1;
									return true;
								}
							}
						}
					}
				}
				break;
				
			case 7: // active lever matches and player has enough gold
				// intArg1 names the lever and intArg2 the minimum gold.
				if (currentMap == script.instructions[script.phase].byteArg2 && game.battleScene.battle.activeLever.id == script.instructions[script.phase].intArg1) {
					if (game.battleScene.battle.player.gold >= script.instructions[script.phase].intArg2) {
						script.phase++;
						game.battleScene.battle.player.pendingEvent = -1;
						return true;
					}
				}
				break;
				
			default: break;
		}
		return false; 
	}
	
	public final void allocRegions(int count) {
		// Replaces every region, dropping earlier rows; it must run before setRegion or
		// setRegionAt index into regions.
		regions = new int[count][][];
	}
	
	public static void drawItemList(Graphics graphics, Vector items, int startX, int startY, int selectedIndex, int currentPage, int unused1, int clipX, int clipY, int clipWidth, int clipHeight, int itemsPerPage, int itemHeight, int cursorOffset, Image cursorImage) {
		// Shifting the start up by one page of rows puts item page * itemsPerPage at startY: with
		// 5 per page, 20-pixel rows and page 1, item 5 draws at startY and item 6 at startY + 20.
		int y = startY - currentPage * itemsPerPage * itemHeight;		
		graphics.setClip(clipX - 1, clipY - 1, clipWidth, clipHeight);
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (i >= currentPage * itemsPerPage && i < (currentPage + 1) * itemsPerPage) {
					Effect item = (Effect) items.elementAt(i);
					TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], startX, y + i * itemHeight, item.level, 0x9A6845, 20, 0);
					// selectedIndex counts from the top of the page, so on page 1 with 5 per page,
					// index 2 marks item 7.
					if (currentPage * itemsPerPage + selectedIndex == i) {
						graphics.drawImage(cursorImage, startX + cursorOffset, y + i * itemHeight, 20);
					}					
				}
			}
		}
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}
	
	public final void drawEquipRows(Graphics graphics, Vector items, int startX, int startY, int selectedIndex, int currentPage, int unused1, int clipX, int clipY, int unused2, int clipHeight, int mode, int itemsPerPage, int unused3, int unused4, Image cursorImage) {
		// Rows are a fixed 19 pixels apart and the clip a fixed 140 pixels wide; paging works as
		// in drawItemList.
		int y = startY - currentPage * itemsPerPage * 19;
		
		graphics.setClip(clipX - 1, clipY - 1, 140, clipHeight);
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (i >= currentPage * itemsPerPage && i < (currentPage + 1) * itemsPerPage) {
					Effect item = (Effect) items.elementAt(i);
					// The name colour steps up with bonus: 0 or less, up to 25, up to 40 and
					// up to 50. Durability above 50 draws no name.
					if (item.bonus <= 0) { 
						// white
						TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], startX, y + i * 19, 0xffffff, 0x9A6845, 20, 0);
					} else if (item.bonus <= 25) { 
						// green
						TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], startX, y + i * 19, 0x00ff00, 0x9A6845, 20, 0);
					} else if (item.bonus <= 40) { 
						// purple
						TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], startX, y + i * 19, 0x9900ff, 0x9A6845, 20, 0);
					} else if (item.bonus <= 50) { 
						// yellow
						TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], startX, y + i * 19, 0xffcc00, 0x9A6845, 20, 0);
					}
					
					// Mode 1 shows a fifth of the price (250 shows 50), mode 0 the full price and
					// mode 3 the stack count; any other mode draws no number column.
					if (mode == 1) {
						TextRenderer.getInstance().drawText(BaseScreen.graphics, digitsToGlyphs(Effect.prices[item.id] / 5), startX + 60, y + i * 19, 0xffffff, 0x3BBC, 20, 0);
					} else if (mode == 0) {
						TextRenderer.getInstance().drawText(BaseScreen.graphics, digitsToGlyphs(Effect.prices[item.id]), startX + 60, y + i * 19, 0xffffff, 0x3BBC, 20, 0);						
					} else if (mode == 3) {
						TextRenderer.getInstance().drawText(BaseScreen.graphics, digitsToGlyphs(item.count), startX + 60, y + i * 19, 0xffffff, 0x3BBC, 20, 0);
					}
					// The cursor is drawn only when an image is given, at a fixed 92 pixels right
					// of startX.
					if (currentPage * itemsPerPage + selectedIndex == i && cursorImage != null) {
						graphics.drawImage(cursorImage, startX + 92, y + i * 19, 20);
					}
				}
			}
		}
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}
	
	public final void drawInventoryGrid(Graphics graphics, Vector items, int gridX, int gridY, int selectedIndex, int currentPage, int unused1, int panelX, int panelY, int unused2, int unused3, int unused4, int unused5, int unused6, int unused7, Image cursorImage) {
		if (items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				// Each page holds 10 items in two rows of five with a 28-pixel column pitch, the
				// second row 23 pixels lower: item 13 on page 1 sits in the top row at gridX + 84,
				// and item 17 in the bottom row at gridX + 56.
				if (i >= currentPage * 10 && i < (currentPage + 1) * 10) {
					graphics.setClip(panelX - 1, panelY - 1, 133, 46);
					Effect item = (Effect) items.elementAt(i);
					if (i % 10 < 5) {
						// Icons come from the strip in game.images[14], each 20 by 20, chosen by
						// the item's iconIndex.
						BaseScreen.graphics.drawRegion(game.images[14], 20 * Effect.iconIndex[item.id], 0, 20, 20, 0, gridX + 28 * (i % 10), gridY, 20);
					} else if (i % 10 < 10) {
						BaseScreen.graphics.drawRegion(game.images[14], 20 * Effect.iconIndex[item.id], 0, 20, 20, 0, gridX + 28 * (i % 10 - 5), gridY + 23, 20);
					}
					
					// The clip is widened again before the text because the count, label and name
					// sit 51 pixels below gridY, outside the panel clip.
					graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
					if (currentPage * 10 + selectedIndex == i) {
						TextRenderer.getInstance().drawText(BaseScreen.graphics, digitsToGlyphs(item.count), gridX + 85, gridY + 46 + 5, 0xfdfef9, 0xbc00, 20, 1);
						TextRenderer.getInstance().drawText(BaseScreen.graphics, textTable[37], gridX + 70, gridY + 46 + 5, 0xfdfef9, 0x9A6845, 17, 1);
						TextRenderer.getInstance().drawText(BaseScreen.graphics, Effect.nameGlyphs[item.id], gridX - 8, gridY + 46 + 5, 0xfdfef9, 0xc328f0, 20, 1);
					}					
				}
			}
		}
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}
	
	/**
	 * Draws a scrolling line of glyphs; the scroll index resets once the text has moved past scrollMin.
	 */
	public final void drawGlyphs(Graphics graphics, int[] glyphIds, int startX, int startY, int unused1, int clipWidth, int clipHeight) {
		// The clip's left edge sits clipWidth - tileWidth + 1 pixels left of startX.
		graphics.setClip((startX - clipWidth) + GameConstants.tileWidth - 1, startY - 1, clipWidth, clipHeight);
		// The text moves 5 pixels left per step of scrollIndex; this method never advances
		// scrollIndex, only resets it.
		TextRenderer.getInstance().drawText(BaseScreen.graphics, glyphIds, startX - scrollIndex * 5, startY, 0xffffff, 0x9A6845, 20, 0);
		// Once the shifted start falls below scrollMin the text jumps back to its unscrolled
		// position.
		if (startX - scrollIndex * 5 < scrollMin) {
			scrollIndex = 0;
		}
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
	}
	
	public static void drawGlyphRows(Graphics graphics, int[][] rows, int startX, int startY, int currentPage, int anchor, int clipX, int clipY, int unused, int clipHeight, int rowsPerPage) {
		// Paging works as in drawItemList with tileHeight as the row height; the clip is a fixed
		// 230 pixels wide and is left set after drawing.
		int y = startY - currentPage * rowsPerPage * GameConstants.tileHeight;		
		graphics.setClip(clipX - 1, clipY - 1, 230, clipHeight);
		if (rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				if (i >= currentPage * rowsPerPage && i < (currentPage + 1) * rowsPerPage) {
					TextRenderer.getInstance().drawText(BaseScreen.graphics, rows[i], startX, y + i * GameConstants.tileHeight, 0xffffff, 0x9A6845, anchor, 0);
				}
			}
		}		
	}
	
	public static void drawGlyphColumns(Graphics graphics, int[][] rows, int startX, int startY, int currentPage, int unused1, int clipX, int clipY, int clipWidth, int clipHeight, int rowsPerPage) {
		// Rows are tileHeight apart from the paged start, drawn with a TOP|LEFT anchor; the clip
		// uses the caller's width and is left set after drawing.
		int y = startY - currentPage * rowsPerPage * GameConstants.tileHeight;		
		graphics.setClip(clipX - 1, clipY - 1, clipWidth, clipHeight);
		if (rows.length > 0) {
			for (int i = 0; i < rows.length; i++) {
				if (i >= currentPage * rowsPerPage || i < (currentPage + 1) * rowsPerPage) {
					TextRenderer.getInstance().drawText(BaseScreen.graphics, rows[i], startX, y + i * GameConstants.tileHeight, 0xffffff, 0x9A6845, 20, 0);
				}
			}
		}
	}
	/* draw interface */
	
	public static Sprite loadAnimation(String name, int index) {
		// Any exception while loading is swallowed, so a failed load returns null; a loaded sprite
		// starts on animation 0 with play mode 0.
		Sprite sprite = null;
		try {
			ImageData data = ResourceLoader.loadImageData(name, false, index);
			(sprite = new Sprite(data, 0, 0)).setAnimation( 0);
			sprite.setPlayMode( 0);
		} catch (Exception ex) {
		}
		return sprite;
	}
	
	public static void loadDialog() {
		// The file name is "bin/dialo" followed by currentDialog, for example 3 gives
		// "bin/dialo3"; the rows replace those of the shared script only.
		script.textRows = TextRenderer.getInstance().loadMatrix(new StringBuffer().append("bin/dialo").append(currentDialog).toString());
	}

	// Replaces the saved entry for this lever and applies it to the loaded map.
	public static void recordLever(int mapId, int leverId, int x, int y) {
		// Lever entries are [map, lever, enabled, x, y, frame, subState]; this method keeps the
		// stored enabled flag, frame and subState, or 1, 0 and -1 when none is stored, and
		// replaces only the position.
		int[] previous = null;
		if (leverLog.size() > 0) {
			for (int i = 0; i < leverLog.size(); i++) {
				int[] entry;
				if ((entry = (int[]) leverLog.elementAt(i))[0] == mapId && entry[1] == leverId) {
					(previous = new int[3])[0] = entry[2];
					previous[1] = entry[5];
					previous[2] = entry[6];
					// After a removal i is stepped back so the entry that slid into slot i is
					// checked too; if several entries match, the last one supplies the kept
					// values.
					leverLog.removeElementAt(i--);
				}
			}
			if (previous == null) {
				(previous = new int[3])[0] = 1;
				previous[1] = 0;
				previous[2] = -1;
			}
		} else {
			(previous = new int[3])[0] = 1;
			previous[1] = 0;
			previous[2] = -1;
		}
		int[] leverData;
		(leverData = new int[7])[0] = mapId;
		leverData[1] = leverId;
		leverData[2] = previous[0];
		leverData[3] = x;
		leverData[4] = y;
		leverData[5] = previous[1];
		leverData[6] = previous[2];
		// On the loaded map only position and subState are applied to the live lever; its frame
		// and enabled flag stay as they are.
		if (currentMap == mapId && game.battleScene.battle.levers.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.levers.size(); i++) {
				Marker2 lever;
				if ((lever = (Marker2) game.battleScene.battle.levers.elementAt(i)).id == leverId) {
					lever.posX = x;
					lever.posY = y;
					lever.subState = (byte) leverData[6];
				}
			}
		}
		leverLog.addElement(leverData);
	}

	public static void recordLeverToggle(int mapId, int leverId, boolean enabled, int frame) {
		// Keeps the stored position and subState; with no entry the position comes from
		// Marker2.defaultX and defaultY at leverId and subState is -1.
		int[] previous = null;
		if (leverLog.size() > 0) {
			for (int i = 0; i < leverLog.size(); i++) {
				int[] entry;
				if ((entry = (int[]) leverLog.elementAt(i))[0] == mapId && entry[1] == leverId) {
					(previous = new int[4])[0] = entry[3];
					previous[1] = entry[4];
					// A frame of -1 keeps the stored animation frame; any other value replaces
					// it.
					if (frame == -1) {
						previous[2] = entry[5];
					} else {
						previous[2] = frame;
					}
					previous[3] = entry[6];
					leverLog.removeElementAt(i--);
				}
			}
			if (previous == null) {
				(previous = new int[4])[0] = Marker2.defaultX[leverId];
				previous[1] = Marker2.defaultY[leverId];
				if (frame == -1) {
					previous[2] = 0;
				} else {
					previous[2] = frame;
				}
				previous[3] = -1;
			}
		} else {
			(previous = new int[4])[0] = Marker2.defaultX[leverId];
			previous[1] = Marker2.defaultY[leverId];
			if (frame == -1) {
				previous[2] = 0;
			} else {
				previous[2] = frame;
			}
			previous[3] = -1;
		}
		int[] leverData;
		(leverData = new int[7])[0] = mapId;
		leverData[1] = leverId;
		if (enabled) {
			leverData[2] = 1;
		} else {
			leverData[2] = 0;
		}
		leverData[3] = previous[0];
		leverData[4] = previous[1];
		leverData[5] = previous[2];
		leverData[6] = previous[3];
		if (currentMap == mapId && game.battleScene.battle.levers.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.levers.size(); i++) {
				Marker2 lever;
				if ((lever = (Marker2) game.battleScene.battle.levers.elementAt(i)).id == leverId) {
					lever.enabled = enabled;
					lever.subState = (byte) leverData[6];
					// The animation is always reset, to the stored frame when frame was -1.
					lever.sprite.setAnimation( leverData[5]);
				}
			}
		}
		leverLog.addElement(leverData);
	}

	/**
	 * A frame of -1 keeps the stored frame, and a subState below -1 keeps the stored subState; other
	 * values replace them.
	 */
	public static void recordLeverValue(int mapId, int leverId, byte subState, int frame) {
		// Keeps the stored position and enabled flag; with no entry the position comes from the
		// Marker2 defaults and the lever counts as enabled.
		int[] previous = null;
		if (leverLog.size() > 0) {
			for (int i = 0; i < leverLog.size(); i++) {
				int[] entry;
				if ((entry = (int[]) leverLog.elementAt(i))[0] == mapId && entry[1] == leverId) {
					(previous = new int[5])[0] = entry[3];
					previous[1] = entry[4];
					if (frame == -1) {
						previous[2] = entry[5];
					} else {
						previous[2] = frame;
					}
					previous[3] = entry[2];
					if (subState < -1) {
						previous[4] = entry[6];
					} else {
						previous[4] = subState;
					}
					leverLog.removeElementAt(i--);
				}
			}
			if (previous == null) {
				(previous = new int[5])[0] = Marker2.defaultX[leverId];
				previous[1] = Marker2.defaultY[leverId];
				if (frame == -1) {
					previous[2] = 0;
				} else {
					previous[2] = frame;
				}
				previous[3] = 1;
				if (subState < -1) {
					previous[4] = -1;
				} else {
					previous[4] = subState;
				}
			}
		} else {
			(previous = new int[5])[0] = Marker2.defaultX[leverId];
			previous[1] = Marker2.defaultY[leverId];
			if (frame == -1) {
				previous[2] = 0;
			} else {
				previous[2] = frame;
			}
			previous[3] = 1;
			if (subState < -1) {
				previous[4] = -1;
			} else {
				previous[4] = subState;
			}
		}
		int[] leverData;
		(leverData = new int[7])[0] = mapId;
		leverData[1] = leverId;
		leverData[2] = previous[3];
		leverData[3] = previous[0];
		leverData[4] = previous[1];
		leverData[5] = previous[2];
		leverData[6] = previous[4];
		if (currentMap == mapId && game.battleScene.battle.levers.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.levers.size(); i++) {
				Marker2 lever;
				if ((lever = (Marker2) game.battleScene.battle.levers.elementAt(i)).id == leverId) {
					if (leverData[2] == 1) {
						lever.enabled = true;
					} else {
						lever.enabled = false;
					}
					lever.subState = (byte) leverData[6];
					// The live sprite's animation changes only when a new frame is given; a frame
					// of -1 stores the old one but leaves the sprite alone.
					if (frame > -1) {
						lever.sprite.setAnimation( leverData[5]);
					}
				}
			}
		}
		leverLog.addElement(leverData);
	}

	/**
	 * Entry layout: [map, npcId, active, x, y].
	 */
	public static void recordNpc(int mapId, int npcId, boolean enabled) {
		// Keeps the stored position, or the Companion defaults at npcId when none is stored; only
		// the enabled flag changes.
		int[] previous = null;
		if (npcLog.size() > 0) {
			for (int i = 0; i < npcLog.size(); i++) {
				int[] entry;
				if ((entry = (int[]) npcLog.elementAt(i))[0] == mapId && entry[1] == npcId) {
					(previous = new int[2])[0] = entry[3];
					previous[1] = entry[4];
					npcLog.removeElementAt(i--);
				}
			}
			if (previous == null) {
				(previous = new int[2])[0] = Companion.defaultX[npcId];
				previous[1] = Companion.defaultY[npcId];
			}
		} else {
			(previous = new int[2])[0] = Companion.defaultX[npcId];
			previous[1] = Companion.defaultY[npcId];
		}
		int[] npcData;
		(npcData = new int[5])[0] = mapId;
		npcData[1] = npcId;
		if (enabled) {
			npcData[2] = 1;
		} else {
			npcData[2] = 0;
		}
		npcData[3] = previous[0];
		npcData[4] = previous[1];
		// On the loaded map every keeper with this id gets the new flag; the entry is logged
		// either way.
		if (currentMap == mapId) {
			if (game.battleScene.battle.keepers.size() > 0) {
				for (int i = 0; i < game.battleScene.battle.keepers.size(); i++) {
					Companion npc;
					if ((npc = (Companion) game.battleScene.battle.keepers.elementAt(i)).id == npcId) {
						npc.enabled = enabled;
					}
				}
			} else {
				// Printed only as a console message when the loaded map holds no keepers to
				// update.
				System.out.println(new StringBuffer().append("\u66ff\u6362\u51fa\u9519\uff0c\u672c\u5730\u56fe\u6728\u6709NPC").toString());
			}
		}
		npcLog.addElement(npcData);
	}

	public static void recordReward(int mapId, int index, boolean active, boolean defeated) {
		// Every old entry for this map and index is dropped first, so setting a reward back to
		// active and undefeated leaves no entry at all.
		if (rewardLog.size() > 0) {
			for (int i = 0; i < rewardLog.size(); i++) {
				int[] entry;
				if ((entry = (int[]) rewardLog.elementAt(i))[0] == mapId && entry[1] == index) {
					rewardLog.removeElementAt(i--);
				}
			}
		}
		int[] rewardData;
		(rewardData = new int[4])[0] = mapId;
		rewardData[1] = index;
		if (active) {
			rewardData[2] = 1;
		} else {
			rewardData[2] = 0;
		}
		if (defeated) {
			rewardData[3] = 1;
		} else {
			rewardData[3] = 0;
		}
		// Live turrets are matched by typeId against index.
		if (currentMap == mapId && game.battleScene.battle.turrets.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.turrets.size(); i++) {
				Monster turret;
				if ((turret = (Monster) game.battleScene.battle.turrets.elementAt(i)).typeId == index) {
					turret.active = active;
					turret.defeated = defeated;
				}
			}
		}
		// an active, undefeated entry is the default and is not stored
		if (!active || defeated) {
			rewardLog.addElement(rewardData);
		}
	}

	public static void recordMapFlag(int mapId, int activation) {
		if (mapLog.size() > 0) {
			for (int i = 0; i < mapLog.size(); i++) {
				int[] item;
				if ((item = (int[]) mapLog.elementAt(i))[0] == mapId) {
					mapLog.removeElementAt(i--);
				}
			}
		}
		
		int[] entry = new int[1];
		// An activation of 1 stores the map id; any other value only removes it, so mapLog lists
		// exactly the maps switched on and mapFlag mirrors that for the loaded map.
		if (activation == 1) {
			entry[0] = mapId;
			mapLog.addElement(entry);
			if (currentMap == mapId) {
				mapFlag = true;
			}
		} else if (currentMap == mapId) {
			mapFlag = false;
		}
	}

	public static void recordPropFrame(int mapId, int entityId, int level) {
		if (propFrameLog.size() > 0) {
			for (int i = 0; i < propFrameLog.size(); i++) {
				int[] item;
				if ((item = (int[]) propFrameLog.elementAt(i))[0] == mapId && item[1] == entityId) {
					propFrameLog.removeElementAt(i--);
				}
			}
		}

		// Entry layout is [map, entity, frame]; on the loaded map each prop with this id switches
		// to that animation.
		int[] entry = new int[3];
		entry[0] = mapId;
		entry[1] = entityId;
		entry[2] = level;
		if (currentMap == mapId && game.battleScene.battle.props.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.props.size(); i++) {
				Buff prop;
				if ((prop = (Buff) game.battleScene.battle.props.elementAt(i)).id == entityId) {
					prop.sprite.setAnimation( level);
				}
			}
		}
		propFrameLog.addElement(entry);
	}
	
	/**
	 * Same layout as recordPropFrame, kept in the private hazardLog and applied to hazards rather
	 * than props.
	 */
	public static void recordHazardFrame(int mapId, int id, int level) {
		if (hazardLog.size() > 0) {
			for (int i = 0; i < hazardLog.size(); i++) {
				int[] item;
				if ((item = (int[]) hazardLog.elementAt(i))[0] == mapId && item[1] == id) {
					hazardLog.removeElementAt(i--);
				}
			}
		}
		
		int[] entry = new int[3];
		entry[0] = mapId;
		entry[1] = id;
		entry[2] = level;
		// Live hazards are matched by their key field rather than an id.
		if (currentMap == mapId && game.battleScene.battle.hazards.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.hazards.size(); i++) {
				Npc hazard;
				if ((hazard = (Npc) game.battleScene.battle.hazards.elementAt(i)).key == id) {
					hazard.sprite.setAnimation( level);
				}
			}
		}
		hazardLog.addElement(entry);
	}
		
	/**
	 * Returns the first script whose mode equals state, or null when there is none.
	 */
	public static ScriptLoader findScript(Vector scripts, int state) {
		if (scripts.size() > 0) {
			for (int i = 0; i < scripts.size(); i++) {
				ScriptLoader candidate;
				if ((candidate = (ScriptLoader) scripts.elementAt(i)).mode == state) {
					return candidate;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * The finders search only the lists of the battle now loaded and return the first match by id,
	 * or null.
	 */
	public static Marker2 findLeverById(byte leverId) {
		if (game.battleScene.battle.levers.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.levers.size(); i++) {
				Marker2 lever;
				if ((lever = (Marker2) game.battleScene.battle.levers.elementAt(i)).id == leverId) {
					return lever;
				}
			}
			return null;
		}
		return null;
	}
	
	public static Monster findTurretById(byte turretId) {
		if (game.battleScene.battle.turrets.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.turrets.size(); i++) {
				Monster turret;
				if ((turret = (Monster) game.battleScene.battle.turrets.elementAt(i)).typeId == turretId) {
					return turret;
				}
			}
			return null;
		}
		return null;
	}
	
	public static Monster2 findMonsterById(byte monsterId) {
		if (game.battleScene.battle.monsters.size() > 0) {
			for (int i = 0; i < game.battleScene.battle.monsters.size(); i++) {
				Monster2 monster;
				if ((monster = (Monster2) game.battleScene.battle.monsters.elementAt(i)).typeId == monsterId) {
					return monster;
				}
			}
			return null;
		}
		return null;
	}
	
	public static void applyItemStats(Effect item) {
		// Each item field adds to the player stat on the same line; removeItemStats subtracts the
		// same pairs, so equipping then unequipping an item nets zero.
		game.battleScene.battle.player.maxHp += item.hp;
		game.battleScene.battle.player.maxMp += item.mp;
		game.battleScene.battle.player.attack += item.attack;
		game.battleScene.battle.player.defense += item.defense;
		game.battleScene.battle.player.speed += item.speed;
		game.battleScene.battle.player.luck += item.range;
		game.battleScene.battle.player.vitality += item.cooldown;
		game.battleScene.battle.player.agility += item.exp;
		game.battleScene.battle.player.spirit += item.gold;
	}

	public static void removeItemStats(Effect item) {
		game.battleScene.battle.player.maxHp -= item.hp;
		// Current hp and mp are clamped after the maximum drops: maxHp 120 with a +20 item and hp
		// 115 ends at maxHp 100 and hp 100, and re-equipping raises only the maximum.
		if (game.battleScene.battle.player.hp > game.battleScene.battle.player.maxHp) {
			game.battleScene.battle.player.hp = game.battleScene.battle.player.maxHp;
		}
		
		game.battleScene.battle.player.maxMp -= item.mp;
		if (game.battleScene.battle.player.mp > game.battleScene.battle.player.maxMp) {
			game.battleScene.battle.player.mp = game.battleScene.battle.player.maxMp;
		}
		game.battleScene.battle.player.attack -= item.attack;
		game.battleScene.battle.player.defense -= item.defense;
		game.battleScene.battle.player.speed -= item.speed;
		game.battleScene.battle.player.luck -= item.range;
		game.battleScene.battle.player.vitality -= item.cooldown;
		game.battleScene.battle.player.agility -= item.exp;
		game.battleScene.battle.player.spirit -= item.gold;
	}
		
	// Unequips the item in the matching slot back to the inventory; with state 0 the given item is equipped.
	public final void equipItem(byte state, Effect item) {
		Effect replacement;
		Effect element;
		Effect replacement2;
				
		// Item types pick the slot: 20 to 27 weapon, 28 ring, 29 and 30 shield, 31 and 32 charm,
		// 33 and 34 boots; any other type changes nothing. A slot id of -1 means empty.
		if (Effect.typeTable[item.id] >= 20 && Effect.typeTable[item.id] <= 27) {
			if (game.battleScene.battle.player.weaponId != -1) {
				// The old item's stats come off before the new item's go on, so the player never
				// holds both bonuses at once.
				removeItemStats(replacement = game.battleScene.battle.player.weapon);
				game.battleScene.battle.player.weapon = null;
				game.battleScene.battle.player.weaponId = -1;
				if (state == 0) {
					game.battleScene.battle.player.weapon = item;
					game.battleScene.battle.player.weaponId = item.id;
					applyItemStats(item);
				}
				// The displaced item goes back to the inventory in both modes; with a nonzero
				// state the slot is left empty.
				game.battleScene.addItem(replacement);
				game.battleScene.queueNotice(2, replacement.id);
			} else if (state == 0) {
				game.battleScene.battle.player.weapon = item;
				game.battleScene.battle.player.weaponId = item.id;
				applyItemStats(item);
			}
		} else if (Effect.typeTable[item.id] == 28) {
			if (game.battleScene.battle.player.ringId != -1) {
				removeItemStats(element = game.battleScene.battle.player.ring);
				game.battleScene.battle.player.ring = null;
				game.battleScene.battle.player.ringId = -1;
				if (state == 0) {
					game.battleScene.battle.player.ring = item;
					game.battleScene.battle.player.ringId = item.id;
					applyItemStats(item);
				}
				game.battleScene.addItem(element);
				game.battleScene.queueNotice(2, element.id);
			} else if (state == 0) {
				game.battleScene.battle.player.ring = item;
				game.battleScene.battle.player.ringId = item.id;
				applyItemStats(item);
			}
		} else if (Effect.typeTable[item.id] == 29 || Effect.typeTable[item.id] == 30) {
			if (game.battleScene.battle.player.shieldId != -1) {
				removeItemStats(replacement2 = game.battleScene.battle.player.shield);
				game.battleScene.battle.player.shield = null;
				game.battleScene.battle.player.shieldId = -1;
				if (state == 0) {
					game.battleScene.battle.player.shield = item;
					game.battleScene.battle.player.shieldId = item.id;
					applyItemStats(item);
				}
				game.battleScene.addItem(replacement2);
				game.battleScene.queueNotice(2, replacement2.id);
			} else if (state == 0) {
				game.battleScene.battle.player.shield = item;
				game.battleScene.battle.player.shieldId = item.id;
				applyItemStats(item);
			}
		} else if (Effect.typeTable[item.id] == 31 || Effect.typeTable[item.id] == 32) {
			if (game.battleScene.battle.player.charmId != -1) {
				removeItemStats(element = game.battleScene.battle.player.charm);
				game.battleScene.battle.player.charm = null;
				game.battleScene.battle.player.charmId = -1;
				if (state == 0) {
					game.battleScene.battle.player.charm = item;
					game.battleScene.battle.player.charmId = item.id;
					applyItemStats(item);
				}
				game.battleScene.addItem(element);
				game.battleScene.queueNotice(2, element.id);
			} else if (state == 0) {
				game.battleScene.battle.player.charm = item;
				game.battleScene.battle.player.charmId = item.id;
				applyItemStats(item);
			}
		} else if (Effect.typeTable[item.id] == 33 || Effect.typeTable[item.id] == 34) {
			if (game.battleScene.battle.player.bootsId != -1) {
				removeItemStats(element = game.battleScene.battle.player.boots);
				game.battleScene.battle.player.boots = null;
				game.battleScene.battle.player.bootsId = -1;
				if (state == 0) {
					game.battleScene.battle.player.boots = item;
					game.battleScene.battle.player.bootsId = item.id;
					applyItemStats(item);
				}
				game.battleScene.addItem(element);
				game.battleScene.queueNotice(2, element.id);
			} else if (state == 0) {
				game.battleScene.battle.player.boots = item;
				game.battleScene.battle.player.bootsId = item.id;
				applyItemStats(item);
			}
		}
	}

	/**
	 * The stack entry loses one unit; when the last unit goes, the stack is removed along with the
	 * first inventory entry of the same type.
	 */
	public static void removeItemAt(int stackIndex) {
		Effect item;
		// Entries in items are stacks; a stack with more than one unit only loses a unit, so the
		// inventory entry stays until the last unit goes.
		if ((item = (Effect) game.battleScene.items.elementAt(stackIndex)).count > 1) {
			item.removeCount( 1);
		} else {
			game.battleScene.items.removeElementAt(stackIndex);
			for (int i = 0; i < game.battleScene.inventory.size(); i++) {
				Effect slot;
				if ((slot = (Effect) game.battleScene.inventory.elementAt(i)).id == item.id) {
					game.battleScene.inventory.removeElementAt(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Same as removeItemAt, but for an item passed directly; only inventory is searched.
	 */
	public static void removeItem(Effect reference) {
		// Only the first inventory entry with the same id is removed, which may be a different
		// object from reference.
		if (reference.count > 1) {
			reference.removeCount( 1);
		} else {
			for (int i = 0; i < game.battleScene.inventory.size(); i++) {
				Effect slot;
				if ((slot = (Effect) game.battleScene.inventory.elementAt(i)).id == reference.id) {
					game.battleScene.inventory.removeElementAt(i);
					return;
				}
			}
		}
	}
			
	public final void setRegionAt(int[] glyphs, int regionIndex, int width) {
		// The wrap width is reduced by spriteSize before wrapping; regionIndex must lie within the
		// array made by allocRegions.
		regions[regionIndex] = TextRenderer.getInstance().wrapLines(glyphs, width - GameConstants.spriteSize);
	}

	/** New-game reset of the hazard log, the one log subclasses cannot clear themselves. */
	public static void resetStatics() {
		hazardLog.removeAllElements();
	}

	/**
	 * True while the loaded map is listed in mapLog, kept in step by recordMapFlag.
	 */
	public static boolean mapFlag;
	public static int tickCounter = 0;
	/** Per-pickup flag, 1 once the pickup has been collected. */
	public static int[] collectedFlags = new int[256];
	public static int waitCounter;
	public int pendingX;
	/**
	 * Left edge past which drawGlyphs restarts its scroll.
	 */
	public int scrollMin;
	/**
	 * Scroll step for drawGlyphs; each step moves the text 5 pixels left.
	 */
	public int scrollIndex;
	public int[] extraA;
	public int[] extraB;
}
