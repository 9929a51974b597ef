/*
 * Runs the battle and field screen of the game as a state machine keyed by screenType. Key presses
 * and releases and touches arrive through handleKeyPress, handleKeyRelease and onTouch, onUpdate
 * advances one frame, and onDraw paints it. Changes of sub-screen go through init, while
 * enterState and loadScreen prepare the fields and images each state reads. Story scripts drive
 * most states: runScript executes the instruction at a loader's phase and either advances phase at
 * once or enters a waiting state that onUpdate ends. The fields score, cellWidth, cellHeight and
 * frameCount are shared by all sub-screens, each with its own meaning, and the grid screens index
 * the filtered items list built from inventory or shopList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Screen for battle and its menu states. Layout values assume a 240x320 screen: x runs from 0 to
 * 240, y from 0 to 320.
 * <p>
 * Battle and field overlay screen. It turns the pending key in pressedKey into state changes for the
 * sub-screen selected by screenType. Each case below reads the shared cursor fields (score,
 * cellWidth, cellHeight, frameCount) the way that sub-screen lays them out.
 * <p>
 * One frame of the battle screen, painted back to front: map, status panel, command popups, fade
 * overlay, header, then the panel chosen by screenType. Later layers cover earlier ones, so keep
 * this order.
 * <p>
 * Script-driven battle screen; onUpdate() runs one frame and dispatches on screenType, where most
 * cases wait for a condition, then advance activeScript.phase and return to state 1 through
 * init.
 */
//战场事件接口类,实现一些跟战场相关的事件
public final class BattleScene extends BaseScreen {

    /**
     * Full-screen size used by the black fills, fades and centring calls. Much of the drawing code
     * writes 240 and 320 as literals, so changing these two constants alone does not resize every
     * layer.
     */
    private static final int sceneWidth = 240;
    private static final int sceneHeight = 320;

   /**
    * Hit count shown in the combo popup that onDraw paints on the right of the screen. It is
    * cleared together with comboTimer once the timer passes 36.
    */
   public int comboHits =  0;

   /**
    * Combo popup timer, where 0 means no popup. Once something sets it above 0, onDraw raises it
    * by one per frame, draws the popup while it is under 20 and resets both combo fields after 36.
    */
   public byte comboTimer =  0;

   /**
    * When set, the next even comboTimer frame draws the count with digit image 13 instead of 14,
    * and the flag is cleared on that frame.
    */
   public boolean comboHighlight =  false;

   /**
    * Screen cover drawn by onDraw after the HUD and notices. 0 draws nothing, 1 fills the screen
    * black, 2 draws black bars 80 px high at top and bottom, 3 covers the screen in two halves,
    * and 4 draws a centred fade whose strength follows frameCount. State 11 sets it when a
    * fade-out finishes and opcode 24 clears it.
    */
   public byte fadeMode =  (byte)0;

   private boolean hasPending =  false;

   public boolean paused =  false;

   //按0键切换
   public boolean minimapVisible =  false;

   //战斗地图对象
   public MapManager battle;

   /**
    * Title art from /other 98, loaded when screens 0, 101 or 104 are entered. loadScreen loads it
    * only while it is null, so it is read once and then kept.
    */
   public Sprite titleSprite;

   /**
    * Picture set by script opcode 1 and drawn over the map and the fade covers by drawBanner.
    * Opcode 6 and the skip key -7 in states 2 and 3 drop it. In the line-by-line text mode its x
    * moves left in step with the text.
    */
   public Sprite bannerSprite;

   /**
    * Popup sprite for the system menu (state 32) and the three-entry option list of state 46.
    * handleMapKey loads it from /menu 2 on the first -6 press, or from /menu 1 when a keeper is
    * met first. It loads only while null, so whichever source loads first is kept until clearState
    * or a return to state 0 drops it.
    */
   public Sprite dialogPanel;

   /**
    * Menu sprite shared by the menu tabs, shop grids, equipment, sound and help screens. Each
    * transition calls setAnimation on it before init to pick the frame of the screen being
    * entered. States 27, 35 and 98 use it without a null check, so it must already be loaded when
    * they start.
    */
   public Sprite dialog;

   /**
    * Only ever cleared in the shown code, together with the other menu sprites.
    */
   private Sprite selectSprite;

   /**
    * Shop category panel, loaded once from /menu 5 and centred at (120, 160). Because it is static
    * it outlives any one scene instance, and its frame follows the highlighted shop entry.
    */
   private static Sprite sharedPanel;

   /**
    * Speaker head for dialog state 5. loadScreen builds it from byteArg3 of the current
    * instruction, and onEnter drops it when mode is 5.
    */
   private Sprite portrait;

   //选项记录
   public Vector notices =  new Vector();

   /**
    * Filtered view that the grid screens index by cell. filterItems, addToItems and enterState 44
    * rebuild it. Its entries are the same objects held in inventory or shopList, so a count
    * changed through one list shows in the other.
    */
   public Vector items =  new Vector();

   /**
    * Items the player holds. addItem merges entries by id, or by id and level for one kind range,
    * and removeItem consumes them. The auto-recovery code and the potion keys scan it in order and
    * use the first entry of the wanted type.
    */
   public Vector inventory =  new Vector();

   /**
    * True while key -6 is held during scrolling text (state 3), cleared when the key is released.
    * It makes the scroll count drop by 3 per frame instead of 1 and moves the banner 3 px per
    * frame instead of 1.
    */
   private boolean fastMode =  false;

   //存储商店物品列表
   private Vector shopList =  new Vector();

   /**
    * Not read or written anywhere else in the shown code.
    */
   private byte rowIndex =  (byte)0;

   /**
    * Frame counter for timed transitions. States 12 (bar modes), 102 and 103 count it down, state
    * 104 and the centred fade of state 12 count it up, and onDraw turns it into bar heights or
    * fade strength.
    */
   public int delay =  0;

   /**
    * Loader whose current instruction the waiting states read. It is set when a trigger or
    * condition picks a script, and cleared when a side script ends with opcode 99.
    */
   private ScriptLoader activeScript;

   private Vector matches =  new Vector();//用来包含寻找到的目标

   /**
    * Indexed by target kind: 0 player, 1 lever, 2 boss, 3 trap. Element j of moveQueues[i] pairs
    * with element j of moveParams[i], so both must always be appended together.
    * Each queue has a parameter vector at the same index in moveParams, so the two arrays must
    * stay the same length.
    */
   private Vector[] moveQueues =  new Vector[4];

   /**
    * Parameters for moveQueues. Each element is an int[4] built by opcode 34: target x, target y,
    * axis order (0 moves x first, 1 moves y first) and the step in pixels per frame.
    */
   private Vector[] moveParams =  new Vector[4];

   /**
    * Effect sprites placed by opcode 25. Only element 0 is drawn in cutscene state 10, and state
    * 10 moves on when that sprite's animation ends.
    */
   public Vector actors =  new Vector();

   public Vector activeScripts =  new Vector();//现在脚本注册，保证运行此脚本队列里面所有指令，脚本完成后得到移除

   public Vector pendingScripts =  new Vector();//所有的支线剧情都放到这里面进行判断

   /**
    * Each entry is an int[2] added by opcode 36: a text row index and the phase to jump to. State
    * 53 draws the rows and jumps to the chosen phase.
    */
   private Vector choiceList =  new Vector();//专门用来存储针对场景的剧情多项选择

   //锁定状态
   public byte innerState = 0;
   // Typewriter reveal count: glyphs or lines of the current text shown so far.
   public int scroll;
   // Reset by the loading screen when a map is entered.
   public int spawnCount, dirty;
   public Object activeNpc;
   /** The shared bounce sprite MainHero draws over the hero; nothing loads it yet. */
   public Sprite sprite;
   /** Glyph line of the selected entry, built by layoutEntry and setTextLayout. */
   private int[] textLayout;
   /** Glyphs of the popup message shown in the menus. */
   public int[] message;
   /**
    * Both are set back to 0 when states 55 and 56 are entered.
    */
   private int cursor, flag;
   /**
    * Screen art loaded lazily from /other by loadScreen for screens 0, 101 and 104. Each is loaded
    * only while null, so each is read once and kept.
    */
   private Sprite backImage, frameImage, iconImage;
   private Image panelImage;
   /**
    * Set to 1 when a skill key is pressed but the skill cannot be used, together with a kind 3
    * notice.
    */
   public int popupState;
   /**
    * eventFlag is set to 1 by the reward and equip opcodes and to byteArg1 by opcode 22. menuIndex
    * and subMenuIndex are reset when the menus open.
    */
   private int menuIndex, subMenuIndex, eventFlag;
   // Progress counters, put back by clearState on a new game.
   private int frameCounter, eventIndex, eventStep, eventTimer, chapter, questIndex, questStep, canvasTick;

   /**
    * Slide offset of the status panel, from 0 to 10. onDraw changes it by one per frame, so a full
    * slide in or out takes 10 frames.
    */
   private byte panelSlide = 0;

   public Sprite actionTimer;

   /**
    * pressedKey -99 is the "no key pending" value that handleKeyPress tests and restores after
    * every call.
    */
   public BattleScene() {
      pressedKey = -99;
      cursor = 0;
      // The arrays are created here and each slot gets its own empty Vector, so the movement code
      // can call size() on every queue without null checks.
      moveQueues = new Vector[4];
      moveParams = new Vector[4];

      for(int i = 0; i < 4; ++i) {
         moveQueues[i] = new Vector();
         moveParams[i] = new Vector();
      }

   }

   /**
    * Called by the loading screen on its way to the title menu: a fresh map manager and hero for
    * the next game.
    */
   public final void load() {
      this.battle = new MapManager();
      this.battle.player = new MainHero((byte)0);
   }

   /**
    * Frees a player effect slot before the caller sets its index to -1 and clears the reference.
    * An Effect holds no sprite or image of its own, so there is nothing more to free.
    */
   private void releaseSprite(Effect effect) {
   }

   /**
    * Replaces game.touchButtons with the hit areas for the given state, given as (x, y, width, height).
    * A state with no case here leaves the previous buttons in place.
    */
   public final void setButtons(byte state) {
      // onTouch matches buttons by index, so the order of each array fixes which key a touch
      // produces. A new state needs a case in both methods.
      switch(state) {
      // Map screen. Index 0 and 1 are the bottom-left and bottom-right soft key areas (-6 and -7
      // in onTouch). Indices 2 to 5 are four 22 px quick buttons spaced 29 px apart (keys 42, 55,
      // 57 and 35). Index 6 is the 30 px top-right corner that toggles the minimap (key 48).
      case 0:
         game.touchButtons = null;
         game.touchButtons = new Button[7];
         game.touchButtons[0] = new Button(0, 290, 40, 20);
         game.touchButtons[1] = new Button(200, 290, 40, 20);
         game.touchButtons[2] = new Button(66, 290, 22, 22);
         game.touchButtons[3] = new Button(95, 290, 22, 22);
         game.touchButtons[4] = new Button(124, 290, 22, 22);
         game.touchButtons[5] = new Button(153, 290, 22, 22);
         game.touchButtons[6] = new Button(210, 0, 30, 30);
         break;
      case 3:
         // Text screen: the bottom-right area sends -7, the skip key.
         game.touchButtons = null;
         game.touchButtons = new Button[1];
         game.touchButtons[0] = new Button(200, 290, 40, 20);
         break;
      case 5:
      case 21:
      case 22:
      case 23:
         // Dialog screens take the whole 60 px strip at the bottom, which onTouch turns into key
         // 53 to page the text.
         game.touchButtons = null;
         game.touchButtons = new Button[1];
         game.touchButtons[0] = new Button(0, 260, 240, 60);
         break;
      case 27:
         // onTouch reads only button 0 in this state (key -7). The other rectangles stay in the
         // array with no branch in onTouch.
         game.touchButtons = null;
         game.touchButtons = new Button[6];
         game.touchButtons[0] = new Button(200, 290, 40, 30);
         game.touchButtons[1] = new Button(0, 78, 60, 22);
         game.touchButtons[2] = new Button(0, 117, 78, 16);
         game.touchButtons[3] = new Button(0, 140, 78, 16);
         game.touchButtons[4] = new Button(0, 163, 78, 16);
         game.touchButtons[5] = new Button(0, 186, 78, 16);
         break;
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 41:
      case 42:
      case 44:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 54:
      case 55:
      case 56:
      case 98:
      case 100:
         // This list of states must match the list in onTouch, which maps button 0 to -6 and
         // button 1 to -7 for each of them.
         game.touchButtons = null;
         game.touchButtons = new Button[2];
         game.touchButtons[0] = new Button(0, 290, 40, 20);
         game.touchButtons[1] = new Button(200, 290, 40, 20);
         break;
      case 40:
         // Only the cancel key (-7) is offered here, through the bottom-right corner.
         game.touchButtons = null;
         game.touchButtons = new Button[1];
         game.touchButtons[0] = new Button(200, 290, 40, 30);
         break;
      case 45:
         // Minimap screen: the 20 px top-right square closes the map (key 48) and the bottom-right
         // area sends -7.
         game.touchButtons = null;
         game.touchButtons = new Button[2];
         game.touchButtons[0] = new Button(220, 0, 20, 20);
         game.touchButtons[1] = new Button(200, 290, 40, 20);
         break;
      default:
         break;
      }

   }

   /**
    * Sets up a state being entered: touch areas first, then the shared cursor fields the way that
    * state reads them. States without a case keep their previous values. States 25, 26, 30, 33 and
    * 55 also build the description line of entry 0 through layoutEntry, so their list must already
    * be filtered.
    */
   public final void enterState(byte newState) {
      this.setButtons(newState);
      switch(newState) {
      case 0:
         // Back to the map: every menu sprite reference is dropped, so the next menu loads its
         // sprite again, and music is restarted through game.reload when it is on.
         this.selectSprite = this.dialogPanel = this.dialog = sharedPanel = this.portrait = null;
         this.score = this.cellWidth = this.cellHeight = 0;
         if (game.musicOn) {
            game.reload();
         }
         break;
      case 2:
         // Picture screen: frameCount is the scroll offset onDraw subtracts from the picture's y,
         // and image slot 10 is emptied.
         this.frameCount = 0;
         game.images[10] = null;
         break;
      case 3:
         // Text screen: score starts at 1 and the cell fields at 0, and frameCount restarts so the
         // credits mode counts from the bottom.
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         this.frameCount = 0;
         break;
      case 4:
      case 21:
      case 22:
      case 23:
         // For states 21 to 23 score is the page index, and region 0 holds the speaker name, so
         // paging starts at 1. State 4 uses score as a frame counter instead, which onUpdate
         // raises to 20.
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         break;
      case 5:
      case 19:
         // Dialog pages start at region 1, because runScript puts the speaker name in region 0.
         // cellWidth and cellHeight restart the two-line window at the top of the page.
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         break;
      case 11:
         break;
      case 20:
         // Tip box: cellWidth holds the line count and cellHeight the widest line in pixels.
         // onDraw sizes the panel (cellHeight + 10) wide and (lines × tileHeight + 10) high, so 3
         // lines with the widest at 90 px give a 100 px wide box. score is a 25-frame timer that
         // onUpdate counts down before it returns to state 0.
         this.cellWidth = regions[0].length;
         this.cellHeight = 0;

         for(int line = 0; line < regions[0].length; ++line) {
            if (TextRenderer.getInstance().measure(regions[0][line]) > this.cellHeight) {
               this.cellHeight = TextRenderer.getInstance().measure(regions[0][line]);
            }
         }

         this.score = 25;
         break;
      case 24:
         // The shop menu opens on its first entry.
         this.score = 0;
         break;
      case 25:
         // Buy grid: the cursor goes to cell 0 and the line for item 0 is built. The index is row
         // × 5 + column in this 5-column grid.
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 26:
         // The sell grid has 4 columns, so its index is row × 4 + column, written here with a
         // shift by 2.
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(items, (this.cellHeight << 2) + this.cellWidth);
         break;
      case 27:
         // The option screen opens on the value stored in level, which a confirm in state 27
         // writes back.
         this.score = level;
         break;
      case 29:
         this.score = 0;
         break;
      case 30:
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(inventory, this.cellHeight * 5 + this.cellWidth);
         break;
      case 31:
         // The quest list opens on the main quest, entry 0.
         this.score = 0;
         // Text is set only when the current instruction has opcode 11. For that opcode the
         // byteArg4 indexes script.grid.
         if (script.instructions[script.phase].opcode == 11) {
            this.setTextLayout(script.textRows[script.instructions[script.phase].byteArg4]);
         }
         break;
      case 32:
         // The system menu reopens on the entry last confirmed, because the confirm branch of
         // state 32 stores score in stage.
         this.score = stage;
         break;
      case 33:
         // Equipment picker: the cursor and description restart at item 0 of the list that state
         // 29 filtered.
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 34:
         this.frameCount = 0;
         break;
      case 35:
         // Music page: frameCount mirrors the setting, 0 with frame 6 when music is on and 1 with
         // frame 7 when off. The confirm key in state 35 flips it.
         this.frameCount = 0;
         if (!game.musicOn) {
            this.dialog.setAnimation(7);
            this.frameCount = 1;
         } else {
            this.dialog.setAnimation(6);
            this.frameCount = 0;
         }
         break;
      case 36:
         // Help page: the text is wrapped to 136 px into regions[0], and frameCount is the first
         // of the ten lines drawInfoPanel shows.
         this.frameCount = 0;
         allocRegions(1);
         regions[0] = TextRenderer.getInstance().wrapLines(textTable[44], 136);
         break;
      case 40:
         this.frameCount = 0;
         break;
      case 41:
         // The elapsed tickCounter is handed to the score submitter when its screen opens.
         ScoreSubmitter.getInstance().setScore(tickCounter);
         break;
      case 42:
         break;
      case 44:
         // Crafting: items is rebuilt with one Effect of kind 3 per entry of Cutscene.products.
         // score, the recipe index, therefore also indexes the material tables, and frameCount is
         // the message timer.
         this.frameCount = 0;
         this.score = 0;
         this.cellWidth = 0;
         this.cellHeight = 0;
         this.items.removeAllElements();

         for(int index = 0; index < Cutscene.products.length; ++index) {
            Effect item = new Effect(Cutscene.products[index], (byte)3);
            this.items.addElement(item);
         }
         break;
      case 46:
         this.score = 0;
         break;
      case 53:
         this.score = 0;
         break;
      case 54:
         // Keeper menu: the shared shop panel is created once, reused, and set to frame 2.
         this.score = 0;
         if (sharedPanel == null) {
            sharedPanel = loadAnimation("/menu", 5);
            sharedPanel.setPosition(120, 160);
         }

         sharedPanel.setAnimation(2);
         break;
      case 55:
         // Recovery item screen: items holds only the inventory entries whose type is 0 to 19
         // (filter 6), and the dialog sprite shows frame 10.
         flag = 0;
         this.filterItems((byte)6, inventory);
         if (dialog == null) {
            dialog = loadAnimation("/menu", 0);
            dialog.setPosition(120, 160);
         }

         dialog.setAnimation(10);
         cursor = 0;
         this.score = this.cellWidth = this.cellHeight = 0;
         this.frameCount = 0;
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 56:
         // Second option of state 54: counter, level and the cursor fields are cleared. In onDraw,
         // level 0 draws the cursor and level 1 the unit stats.
         flag = 0;
         cursor = 0;
         counter = 0;
         this.score = this.cellWidth = this.cellHeight = 0;
         level = 0;
         this.frameCount = 0;
         if (dialog == null) {
            dialog = loadAnimation("/menu", 0);
            dialog.setPosition(120, 160);
         }

         dialog.setAnimation(1);
         break;
      case 98:
         // Sound page: frame 11 shows effects on and frame 12 off, matching game.sfxOn.
         if (game.sfxOn) {
            this.dialog.setAnimation(11);
         } else {
            this.dialog.setAnimation(12);
         }
         break;
      case 99:
      // Game over or ending: levelUp(1) puts the hero back to level 1. levelDiff is 1 minus the
      // old level, so each stat loses that many growth steps: four steps from level 5. hitStun and
      // each active player effect slot are then cleared.
      case 100:
         this.levelUp((byte)1);
         this.battle.player.hitStun = 0;
         if (this.battle.player.skillEffectIndex != -1) {
            releaseSprite(this.battle.player.skillEffect);
            this.battle.player.skillEffectIndex = -1;
            this.battle.player.skillEffect = null;
         }

         if (this.battle.player.chargeEffectIndex != -1) {
            releaseSprite(this.battle.player.chargeEffect);
            this.battle.player.chargeEffectIndex = -1;
            this.battle.player.chargeEffect = null;
         }

         if (this.battle.player.hitEffectIndex != -1) {
            releaseSprite(this.battle.player.hitEffect);
            this.battle.player.hitEffectIndex = -1;
            this.battle.player.hitEffect = null;
         }

         if (this.battle.player.guardEffectIndex != -1) {
            releaseSprite(this.battle.player.guardEffect);
            this.battle.player.guardEffectIndex = -1;
            this.battle.player.guardEffect = null;
         }

         if (this.battle.player.deathEffectIndex != -1) {
            releaseSprite(this.battle.player.deathEffect);
            this.battle.player.deathEffectIndex = -1;
            this.battle.player.deathEffect = null;
         }

         this.frameCount = 0;
         break;
      case 102:
         // Same reset as 99 and 100, plus a 12-frame delay that onUpdate counts down before it
         // switches scene.
         this.delay = 12;
         this.levelUp((byte)1);
         this.battle.player.hitStun = 0;
         if (this.battle.player.skillEffectIndex != -1) {
            releaseSprite(this.battle.player.skillEffect);
            this.battle.player.skillEffectIndex = -1;
            this.battle.player.skillEffect = null;
         }

         if (this.battle.player.chargeEffectIndex != -1) {
            releaseSprite(this.battle.player.chargeEffect);
            this.battle.player.chargeEffectIndex = -1;
            this.battle.player.chargeEffect = null;
         }

         if (this.battle.player.hitEffectIndex != -1) {
            releaseSprite(this.battle.player.hitEffect);
            this.battle.player.hitEffectIndex = -1;
            this.battle.player.hitEffect = null;
         }

         if (this.battle.player.guardEffectIndex != -1) {
            releaseSprite(this.battle.player.guardEffect);
            this.battle.player.guardEffectIndex = -1;
            this.battle.player.guardEffect = null;
         }

         if (this.battle.player.deathEffectIndex != -1) {
            releaseSprite(this.battle.player.deathEffect);
            this.battle.player.deathEffectIndex = -1;
            this.battle.player.deathEffect = null;
         }

         this.frameCount = 0;
         break;
      case 103:
         // Reset countdown: onUpdate counts delay down from 12 and clears the whole game state
         // when it reaches 10.
         this.delay = 12;
         break;
      case 104:
         // Fade-in after a map load: delay counts up to 12 in onUpdate, the cursor fields are
         // cleared, and music restarts when it is on.
         this.delay = 0;
         this.score = this.cellWidth = this.cellHeight = 0;
         if (game.musicOn) {
            game.reload();
         }
         break;
      default:
         break;
      }

   }

   // Builds the description line of the selected entry: its stat parts followed by the item name.
   private void layoutEntry(Vector entries, int index) {
      if (!entries.isEmpty()) {
         // The caller must pass an index inside the list; the grid keys keep the cursor there.
         Effect item = (Effect)entries.elementAt(index);
         // Kinds below typeStart, and typeO, show only the name.
         if (item.type >= Effect.typeStart && item.type != Effect.typeO) {
            // For this kind range the line is textTable[65], then the digits of attack, then a
            // comma, then the name.
            if (item.type > Effect.typeEnd && item.type <= Effect.typeN) {
               int[] digits = this.digitsToGlyphs(item.attack);
               // The length covers the label, the digits, one comma glyph and the name. For attack
               // 12 and a 4-glyph name that is textTable[65].length + 2 + 1 + 4.
               this.textLayout = new int[textTable[65].length + digits.length + 1 + Effect.nameGlyphs[item.id].length];
               System.arraycopy(textTable[65], 0, this.textLayout, 0, textTable[65].length);
               System.arraycopy(digits, 0, this.textLayout, textTable[65].length, digits.length);
               // The comma is a one-glyph array holding the renderer's index for the full-width
               // comma, so it can be copied like any other part.
               int[] comma;
               (comma = new int[1])[0] = TextRenderer.getInstance().indexOfChar('，');
               System.arraycopy(comma, 0, this.textLayout, textTable[65].length + digits.length, comma.length);
               System.arraycopy(Effect.nameGlyphs[item.id], 0, this.textLayout, textTable[65].length + digits.length + 1, Effect.nameGlyphs[item.id].length);
            } else if (item.type != Effect.typeEnd && item.type != Effect.typeP) {
               int[] comma;
               (comma = new int[1])[0] = TextRenderer.getInstance().indexOfChar('，');
               // prefix grows part by part. Each stat above 0 allocates a new array of the running
               // total, copies the earlier parts into it and appends its label, digits and comma.
               int[] prefix = null;
               int total = 0;
               if (item.attack > 0) {
                  int[] digits = this.digitsToGlyphs(item.attack);
                  // Example: valueA = 25 gives 2 digit glyphs, so the part length is 2 + 1 +
                  // textTable[68].length, which is the label, the two digits and the comma.
                  total = digits.length + 1 + textTable[68].length;
                  // The first part has nothing before it, so previous is empty and the copy is
                  // skipped.
                  int[] previous = new int[0];
                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(textTable[68], 0, prefix, previous.length, textTable[68].length);
                  System.arraycopy(digits, 0, prefix, previous.length + textTable[68].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + textTable[68].length + digits.length, comma.length);
               }

               // Defense, speed, hp and mp repeat the same pattern with labels 69, 73, 75 and 76.
               // A stat of 0 or less adds nothing.
               if (item.defense > 0) {
                  int[] digits = this.digitsToGlyphs(item.defense);
                  total += digits.length + 1 + textTable[69].length;
                  int[] previous;
                  if (prefix != null) {
                     previous = prefix;
                  } else {
                     previous = new int[0];
                  }

                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(textTable[69], 0, prefix, previous.length, textTable[69].length);
                  System.arraycopy(digits, 0, prefix, previous.length + textTable[69].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + textTable[69].length + digits.length, comma.length);
               }

               if (item.speed > 0) {
                  int[] digits = this.digitsToGlyphs(item.speed);
                  total += digits.length + 1 + textTable[73].length;
                  int[] previous;
                  if (prefix != null) {
                     previous = prefix;
                  } else {
                     previous = new int[0];
                  }

                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(textTable[73], 0, prefix, previous.length, textTable[73].length);
                  System.arraycopy(digits, 0, prefix, previous.length + textTable[73].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + textTable[73].length + digits.length, comma.length);
               }

               if (item.hp > 0) {
                  int[] digits = this.digitsToGlyphs(item.hp);
                  total += digits.length + 1 + textTable[75].length;
                  int[] previous;
                  if (prefix != null) {
                     previous = prefix;
                  } else {
                     previous = new int[0];
                  }

                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(textTable[75], 0, prefix, previous.length, textTable[75].length);
                  System.arraycopy(digits, 0, prefix, previous.length + textTable[75].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + textTable[75].length + digits.length, comma.length);
               }

               if (item.mp > 0) {
                  System.out.println("888");
                  int[] digits = this.digitsToGlyphs(item.mp);
                  total += digits.length + 1 + textTable[76].length;
                  int[] previous;
                  if (prefix != null) {
                     previous = prefix;
                  } else {
                     previous = new int[0];
                  }

                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(textTable[76], 0, prefix, previous.length, textTable[76].length);
                  System.arraycopy(digits, 0, prefix, previous.length + textTable[76].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + textTable[76].length + digits.length, comma.length);
               }

               // bonusStats can add up to two more parts, each with a unit label chosen by the
               // item's kind range.
               if (item.bonusStats != null) {
                  if (item.bonusStats[0] > 0) {
                     int[] digits = this.digitsToGlyphs(item.bonusStats[0]);
                     int[] unitText;
                     // The first bonus unit depends on where the kind falls: below typeA it is
                     // typeH's name, at typeA or from typeF up it is typeL's, and in between it is
                     // typeI's.
                     if (item.type < Effect.typeA) {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeH)];
                     } else if (item.type != Effect.typeA) {
                        if (item.type < Effect.typeD) {
                           unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeI)];
                        } else if (item.type < Effect.typeF) {
                           unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeI)];
                        } else {
                           unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeL)];
                        }
                     } else {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeL)];
                     }

                     // An extra part is made of textTable[66], the digits, textTable[67], the
                     // unit label and a comma.
                     total += digits.length + 1 + textTable[67].length + textTable[66].length + unitText.length;
                     int[] previous;
                     if (prefix != null) {
                        previous = prefix;
                     } else {
                        previous = new int[0];
                     }

                     prefix = new int[total];
                     if (previous.length > 0) {
                        System.arraycopy(previous, 0, prefix, 0, previous.length);
                     }

                     System.arraycopy(textTable[66], 0, prefix, previous.length, textTable[66].length);
                     System.arraycopy(digits, 0, prefix, previous.length + textTable[66].length, digits.length);
                     System.arraycopy(textTable[67], 0, prefix, previous.length + textTable[66].length + digits.length, textTable[67].length);
                     System.arraycopy(unitText, 0, prefix, previous.length + textTable[66].length + digits.length + textTable[67].length, unitText.length);
                     System.arraycopy(comma, 0, prefix, previous.length + textTable[66].length + digits.length + textTable[67].length + unitText.length, comma.length);
                  }

                  if (item.bonusStats[1] > 0) {
                     int[] digits = this.digitsToGlyphs(item.bonusStats[1]);
                     // The second bonus picks its unit the same way: typeJ below typeA, typeM at
                     // typeA, typeN below typeD, and typeK otherwise.
                     int[] unitText;
                     if (item.type < Effect.typeA) {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeJ)];
                     } else if (item.type == Effect.typeA) {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeM)];
                     } else if (item.type < Effect.typeD) {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeN)];
                     } else {
                        unitText = Effect.nameGlyphs[Effect.indexOf(Effect.typeK)];
                     }

                     // This is the last part, so its length goes straight into finalLength and
                     // total is not updated.
                     int finalLength = total + (digits.length + 1 + textTable[67].length + textTable[66].length + unitText.length);
                     int[] previous;
                     if (prefix != null) {
                        previous = prefix;
                     } else {
                        previous = new int[0];
                     }

                     prefix = new int[finalLength];
                     if (previous.length > 0) {
                        System.arraycopy(previous, 0, prefix, 0, previous.length);
                     }

                     System.arraycopy(textTable[66], 0, prefix, previous.length, textTable[66].length);
                     System.arraycopy(digits, 0, prefix, previous.length + textTable[66].length, digits.length);
                     System.arraycopy(textTable[67], 0, prefix, previous.length + textTable[66].length + digits.length, textTable[67].length);
                     System.arraycopy(unitText, 0, prefix, previous.length + textTable[66].length + digits.length + textTable[67].length, unitText.length);
                     System.arraycopy(comma, 0, prefix, previous.length + textTable[66].length + digits.length + textTable[67].length + unitText.length, comma.length);
                  }
               }

               // The finished line is the stat parts followed by the item name.
               this.textLayout = new int[prefix.length + Effect.nameGlyphs[item.id].length];
               System.arraycopy(prefix, 0, this.textLayout, 0, prefix.length);
               System.arraycopy(Effect.nameGlyphs[item.id], 0, this.textLayout, prefix.length, Effect.nameGlyphs[item.id].length);
            } else {
               // typeEnd and typeP show the name only.
               this.textLayout = Effect.nameGlyphs[item.id];
            }
         } else {
            this.textLayout = Effect.nameGlyphs[item.id];
         }

         int width = TextRenderer.getInstance().measure(this.textLayout);
         // The line is placed by its measured width. For example, with tileWidth 16 and a width of
         // 30, scrollMin is 240 - 16 - 30 - 176 = 18.
         this.scrollMin = 240 - GameConstants.tileWidth - width - 176;
         // scrollIndex restarts so the description scrolls from its beginning; onUpdate raises it
         // each frame in the list states.
         this.scrollIndex = 0;
      }

   }

   /**
    * Shows a ready-made glyph line in the description area, placed by the same rule as the end of
    * layoutEntry.
    */
   private void setTextLayout(int[] layout) {
      this.textLayout = layout;
      int width = TextRenderer.getInstance().measure(this.textLayout);
      this.scrollMin = 240 - GameConstants.tileWidth - width - 176;
      this.scrollIndex = 0;
   }

   /**
    * Loads what a screen draws and records the image slots it used in slotIds, then stores the new
    * screenType last. onEnter compares those slots with the previous screen's.
    */
   public final void loadScreen(byte newScreen) {
      // When mode is not -1, the old slot ids are kept in previousSlotIds. onEnter can then
      // compare them with the slots the new screen loads.
      if (mode == -1) {
         this.slotIds = null;
      } else {
         this.previousSlotIds = null;
         this.previousSlotIds = this.slotIds;
      }

      switch(newScreen) {
      // Map and fade screens: the menu sprites are dropped and the title art is loaded once.
      case 0:
      case 101:
      case 104:
         this.dialog = null;
         this.dialogPanel = null;
         this.selectSprite = null;
         if (backImage == null) {
            backImage = loadAnimation("/other", 100);
         }

         if (frameImage == null) {
            frameImage = loadAnimation("/other", 99);
         }

         if (iconImage == null) {
            iconImage = loadAnimation("/other", 95);
         }

         if (titleSprite == null) {
            titleSprite = loadAnimation("/other", 98);
         }
         break;
      case 2:
         // Picture 97 or 99 (byteArg1 of opcode 1) selects which image goes into slot 10. Any other picture loads
         // nothing.
         if (script.instructions[script.phase].byteArg1 == 97) {
            this.slotIds = null;
            this.slotIds = new int[]{10};
            loadImages(game.images, this.slotIds, "other/97");
         }

         if (script.instructions[script.phase].byteArg1 == 99) {
            this.slotIds = null;
            this.slotIds = new int[]{10};
            loadImages(game.images, this.slotIds, "other/99");
         }
         break;
      case 5:
         // Dialog screens use menu image slots 34 (name plate) and 35 (text box). drawBottomBar
         // and state 5 of onDraw read them by these slot numbers.
         this.slotIds = null;
         this.slotIds = new int[]{34, 35};
         loadImages(game.images, this.slotIds, "menu");
         // A negative byteArg3 means no portrait. Otherwise the id divided by 10 picks the head
         // animation and the remainder picks its frame, so 23 gives animation 2, frame 3.
         if (activeScript.instructions[activeScript.phase].byteArg3 >= 0) {
            this.portrait = loadAnimation("/head", activeScript.instructions[activeScript.phase].byteArg3 / 10);
            this.portrait.setAnimation(activeScript.instructions[activeScript.phase].byteArg3 % 10);
            int[] bounds = this.portrait.getCollisionBox(0);
            // The portrait's x is 240 minus half of bounds[2], and its y is the top edge of the
            // text box image in slot 35.
            this.portrait.setPosition(240 - bounds[2] / 2, 320 - game.images[35].getHeight());
         }
         break;
      case 21:
         this.slotIds = null;
         this.slotIds = new int[]{34, 35};
         loadImages(game.images, this.slotIds, "menu");
         break;
      case 22:
         this.slotIds = null;
         this.slotIds = new int[]{34, 35};
         loadImages(game.images, this.slotIds, "menu");
         break;
      case 23:
         this.slotIds = null;
         this.slotIds = new int[]{34, 35};
         loadImages(game.images, this.slotIds, "menu");
         break;
      case 24:
         // sharedPanel is shared with state 54, so it is created only once here and otherwise
         // keeps its position.
         if (sharedPanel == null) {
            sharedPanel = loadAnimation("/menu", 5);
            sharedPanel.setPosition(120, 160);
         }

         // Shop type 0 leaves the panel frame as it is. Types 2 and 3 choose their first frames, 0
         // and 3, and any other value also leaves the frame unchanged.
         if (ScriptRegistry.shopType[battle.activeKeeper.id] != 0) {
            if (ScriptRegistry.shopType[battle.activeKeeper.id] == 2) {
               sharedPanel.setAnimation(0);
            } else if (ScriptRegistry.shopType[battle.activeKeeper.id] == 3) {
               sharedPanel.setAnimation(3);
            }
         }
         break;
      case 98:
         // The sound page needs slot 17, the volume bar that onDraw crops by the volume.
         this.slotIds = null;
         this.slotIds = new int[]{17};
         loadImages(game.images, this.slotIds, "menu");
         break;
      default:
         break;
      }

      // screenType is set last, after every load for the new screen.
      this.screenType = newScreen;
   }

   /**
    * Marks with -1 each old slot id in previousSlotIds that the new screen also uses. The entries left
    * unmarked are the slots only the old screen used.
    */
   public final void onEnter() {
      if (mode == -1) {
         this.previousSlotIds = null;
      } else if (this.previousSlotIds != null) {
         for(int i = 0; i < this.previousSlotIds.length; ++i) {
            for(int j = 0; j < this.slotIds.length; ++j) {
               if (this.previousSlotIds[i] == this.slotIds[j]) {
                  this.previousSlotIds[i] = -1;
                  break;
               }
            }
         }
      }

      // mode picks the cleanup. Mode 2 puts the menu image back in slot 10, mode 5 frees the
      // cached images and the portrait, and mode 0 returns without changes.
      switch(mode) {
      case 0:
         return;
      case 2:
         // Screen 2 showed its picture in slot 10, the HP bar's slot: the bar is loaded back.
         game.images[10] = null;
         loadImages(game.images, new int[]{10}, "menu");
         break;
      case 5:
         // Every game.cache entry is dropped. The portrait goes with them, so the next dialog
         // builds a new one.
         for(int i = 0; i < game.cache.length; ++i) {
            game.cache[i] = null;
         }

         this.portrait = null;
         break;
      default:
      }
   }


   /**
    * Handles at most one key per call. Every branch that changes sub-screen does it through
    * init, so whatever init does on entry runs before the next key arrives. After the
    * switch, pressedKey is always set back to -99, even when the key matched no case.
    */
   public final void handleKeyPress() {
      if (pressedKey != -99) {
         switch (this.screenType) {
            // On the map every key goes through handleMapKey, which also checks innerState.
            case 0:
               this.handleMapKey();
               break;
            case 2:
               // Dialog keys count only while the current script phase is 10 or lower. In a later
               // phase the key is dropped and pressedKey is still cleared at the end.
               if (script.phase <= 10) {
                  switch (this.pressedKey) {
                     case -7:
                        this.bannerSprite = null;
                        // Phase 16 is stored before init, so the script is already past the
                        // dialog when state 0 starts.
                        script.phase = 16;
                        this.init(this.screenType, (byte)0);
                  }
               }
               break;
            case 3:
               // Same phase guard as state 2. Here -6 also turns on fast scrolling until the key
               // is released.
               if (script.phase <= 10) {
                  switch (this.pressedKey) {
                     case -6:
                        this.fastMode = true;
                        break;
                     case -7:
                        this.bannerSprite = null;
                        script.phase = 16;
                        this.init(this.screenType, (byte)0);
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 5:
               // Each confirm shows two more lines of the current page; cellHeight = cellWidth / 2
               // is the window index drawGlyphRows uses. With 5 lines the window moves 0, 2, 4,
               // and the third press goes to the next page, since 4 is not below 3. After the last
               // page the dialog closes.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     if (this.cellWidth < this.regions[this.score].length - 2) {
                        this.cellWidth += 2;
                        this.cellHeight = this.cellWidth / 2;
                     } else if (this.score < this.regions.length - 1) {
                        ++this.score;
                        this.cellWidth = 0;
                        this.cellHeight = 0;
                     } else {
                        // The dialog instruction is done: phase moves on, the hero's dialog flag
                        // is cleared, and state 1 runs the next instruction.
                        ++this.activeScript.phase;
                        this.battle.player.inDialog = false;
                        this.init(this.screenType, (byte)1);
                     }
                  default:
                     break;
               }
               break;
            case 7:
               // Exits only when the key matches scriptKey. scriptKey is then set to -99 so a
               // stale match cannot fire again.
               if (this.pressedKey == scriptKey) {
                  this.handleMapKey();
                  scriptKey = -99;
               }
               break;
            case 19:
               // Pages like the dialog, except that on map 99 any confirm goes straight to state
               // 43.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     if (currentMap == 99) {
                        this.init(this.screenType, (byte)43);
                     } else if (this.cellWidth < this.regions[this.score].length - 2) {
                        this.cellWidth += 2;
                        this.cellHeight = this.cellWidth / 2;
                     } else if (this.score < this.regions.length - 1) {
                        ++this.score;
                        this.cellWidth = 0;
                        this.cellHeight = 0;
                     } else {
                        this.init(this.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 20:
               // Confirm closes the tip early; otherwise onUpdate closes it when its timer runs
               // out.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     this.init(this.screenType, (byte)0);
                  default:
                     break;
               }
               break;
            case 21:
               // NPC speech pages the same way as state 5, two lines per press.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     if (this.cellWidth < this.regions[this.score].length - 2) {
                        this.cellWidth += 2;
                        this.cellHeight = this.cellWidth / 2;
                     } else if (this.score < this.regions.length - 1) {
                        ++this.score;
                        this.cellWidth = 0;
                        this.cellHeight = 0;
                     } else {
                        // A lever still in state 0 becomes -1 when its text ends. Any other
                        // promptState is kept.
                        if (this.battle.activeLever.promptState == 0) {
                           this.battle.activeLever.promptState = -1;
                        }

                        if (this.battle.activeLever.moveType > 1) {
                           this.battle.activeLever.patrols = true;
                        }

                        this.battle.activeLever = null;
                        this.init(this.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 22:
               // A keeper's greeting pages the same way; after the last page the shop menu opens.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     if (this.cellWidth < this.regions[this.score].length - 2) {
                        this.cellWidth += 2;
                        this.cellHeight = this.cellWidth / 2;
                     } else if (this.score < this.regions.length - 1) {
                        ++this.score;
                        this.cellWidth = 0;
                        this.cellHeight = 0;
                     } else {
                        // Only a platform in state 0 is set to -2 before the shop opens (state
                        // 24). activeKeeper stays set, because the shop cases below index
                        // ScriptRegistry through it.
                        if (this.battle.activeKeeper.promptState == 0) {
                           this.battle.activeKeeper.promptState = -2;
                        }

                        this.init(this.screenType, (byte)24);
                     }
                  default:
                     break;
               }
               break;
            case 23:
               // The keeper's farewell pages the same way; after the last page the map resumes.
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     if (this.cellWidth < this.regions[this.score].length - 2) {
                        this.cellWidth += 2;
                        this.cellHeight = this.cellWidth / 2;
                     } else if (this.score < this.regions.length - 1) {
                        ++this.score;
                        this.cellWidth = 0;
                        this.cellHeight = 0;
                     } else {
                        // Ending the closing text sets the platform to -1 and drops the reference.
                        // A later shop key would need a new activeKeeper.
                        this.battle.activeKeeper.promptState = -1;
                        this.battle.activeKeeper = null;
                        this.init(this.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 24:
               // Locals shared by the shop cases 25, 26 and 54, used to rebuild the keeper's
               // closing text.
               int region;
               int offset;
               // The shop menu depends on shopType. Type 0 has two entries (buy, sell), type 2 has
               // three (two buy lists, sell) and type 3 has four (three buy lists, sell). Each buy
               // entry reloads the stock and narrows it by one filter; sell filters the inventory
               // with filter 5.
               if (ScriptRegistry.shopType[this.battle.activeKeeper.id] == 0) {
                  switch (this.pressedKey) {
                     case -7:
                        this.init(this.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (this.score == 0) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)5, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 1) {
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.filterItems((byte)5, this.inventory);
                           this.init(this.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        // With two entries, a step in either direction toggles between 0 and 1.
                        this.score = (this.score + 1) % 2;
                        break;
                     case 56:
                        this.score = (this.score + 3) % 2;
                        break;
                     default:
                        break;
                  }
               } else if (ScriptRegistry.shopType[this.battle.activeKeeper.id] == 2) {
                  switch (this.pressedKey) {
                     case -7:
                        this.init(this.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (this.score == 0) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)6, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 1) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)7, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 2) {
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.filterItems((byte)5, this.inventory);
                           this.init(this.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        // Adding count - 1 moves up and count + 1 moves down, both modulo the
                        // count, so the cursor wraps: from 0, up gives 2. The panel frame equals
                        // the entry index.
                        this.score = (this.score + 2) % 3;
                        sharedPanel.setAnimation(this.score);
                        break;
                     case 56:
                        this.score = (this.score + 4) % 3;
                        sharedPanel.setAnimation(this.score);
                        break;
                     default:
                        break;
                  }
               } else if (ScriptRegistry.shopType[this.battle.activeKeeper.id] == 3) {
                  switch (this.pressedKey) {
                     case -7:
                        this.init(this.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (this.score == 0) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)0, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 1) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)8, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 2) {
                           this.loadStock(ScriptRegistry.shopItem[this.battle.activeKeeper.id]);
                           this.filterItems((byte)1, this.shopList);
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.init(this.screenType, (byte)25);
                        } else if (this.score == 3) {
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(10);
                           this.filterItems((byte)5, this.inventory);
                           this.init(this.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        // Same wrap over four entries. This type's panel frames are 3 to 6, hence
                        // score + 3.
                        this.score = (this.score + 3) % 4;
                        sharedPanel.setAnimation(this.score + 3);
                        break;
                     case 56:
                        this.score = (this.score + 5) % 4;
                        sharedPanel.setAnimation(this.score + 3);
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 25:
               // Buy grid. score is 0 while the grid is live and counts down from 10 while a
               // message is shown, so each key checks it first.
               switch (this.pressedKey) {
                  case -7:
                     if (this.score == 0) {
                        // Cancel rebuilds the keeper's farewell in regions. Entry 0 is the name,
                        // and entries 1 on come from frames, starting past the extra lines when
                        // there are any. textStart 4 and textEnd 6 give 4 regions.
                        this.allocRegions(ScriptRegistry.textEnd[this.battle.activeKeeper.id] - ScriptRegistry.textStart[this.battle.activeKeeper.id] + 2);
                        offset = 0;
                        if (ScriptRegistry.extraStart[this.battle.activeKeeper.id] >= 0) {
                           offset = ScriptRegistry.extraEnd[this.battle.activeKeeper.id] - ScriptRegistry.extraStart[this.battle.activeKeeper.id];
                        }

                        for (region = 0; region < this.regions.length; ++region) {
                           if (region == 0) {
                              this.setRegionAt(Companion.entries[this.battle.activeKeeper.id], region, 240);
                           } else {
                              this.setRegionAt(this.battle.activeKeeper.frames[region - 1 + offset], region, 240);
                           }
                        }

                        this.init(this.screenType, (byte)23);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // A confirm during a message just clears it. Otherwise the item under the
                     // cursor is bought when gold covers Effect.prices: a new Effect of kind 0 is
                     // added, and the result message shows for 10 frames.
                     if (this.score == 0) {
                        Effect item = (Effect)this.items.elementAt(this.cellHeight * 5 + this.cellWidth);
                        if (this.battle.player.gold >= Effect.prices[item.id]) {
                           this.battle.player.gold -= Effect.prices[item.id];
                           this.addItem(new Effect(item.id, (byte)0));
                           this.message = textTable[15];
                           this.score = 10;
                        } else {
                           this.message = textTable[16];
                           this.score = 10;
                        }
                     } else {
                        this.score = 0;
                     }
                     break;
                  case 50:
                     if (this.score == 0) {
                        // Left moves one cell back. From column 0 it wraps to column 4 of the row
                        // above, so (row 2, column 0) becomes (row 1, column 4); at cell 0 it
                        // stays.
                        if (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0) {
                           if (this.cellWidth == 0) {
                              --this.cellHeight;
                           }

                           this.cellWidth = (this.cellWidth + 4) % 5;
                        }

                        this.layoutEntry(this.items, this.cellHeight * 5 + this.cellWidth);
                     }
                     break;
                  case 56:
                     if (this.score == 0) {
                        // Right moves one cell forward, wrapping from column 4 to the next row,
                        // and stops on the last item.
                        if (this.cellHeight * 5 + this.cellWidth < this.items.size() - 1) {
                           if (this.cellWidth == 4) {
                              ++this.cellHeight;
                           }

                           this.cellWidth = (this.cellWidth + 6) % 5;
                        }

                        this.layoutEntry(this.items, this.cellHeight * 5 + this.cellWidth);
                     }
               }
               break;
            case 26:
               // Sell grid, 4 columns. The message timer works as in the buy grid.
               switch (this.pressedKey) {
                  case -7:
                     if (this.score == 0) {
                        this.allocRegions(ScriptRegistry.textEnd[this.battle.activeKeeper.id] - ScriptRegistry.textStart[this.battle.activeKeeper.id] + 2);
                        offset = 0;
                        if (ScriptRegistry.extraStart[this.battle.activeKeeper.id] >= 0) {
                           offset = ScriptRegistry.extraEnd[this.battle.activeKeeper.id] - ScriptRegistry.extraStart[this.battle.activeKeeper.id];
                        }

                        for (region = 0; region < this.regions.length; ++region) {
                           if (region == 0) {
                              this.setRegionAt(Companion.entries[this.battle.activeKeeper.id], region, 240);
                           } else {
                              this.setRegionAt(this.battle.activeKeeper.frames[region - 1 + offset], region, 240);
                           }
                        }

                        this.init(this.screenType, (byte)23);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (this.score == 0) {
                        if (this.items.size() > 0) {
                           // Selling pays a fifth of the price, rounded down: price 120 gives 24
                           // gold, and price 4 gives 0.
                           Effect soldItem = (Effect)this.items.elementAt(this.cellHeight * 4 + this.cellWidth);
                           this.battle.player.gold += Effect.prices[soldItem.id] / 5;
                           removeItemAt(this.cellHeight * 4 + this.cellWidth);
                           // The cursor is corrected only for count 1 items and only while
                           // items remain. When it now points one past the end, it moves back one
                           // cell. If the removed item was at index 8 of 9, the cursor goes from
                           // row 2 column 0 to row 1 column 3.
                           if (this.items.size() > 0 && soldItem.count == 1) {
                              if (this.cellHeight * 4 + this.cellWidth == this.items.size() && (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0)) {
                                 if (this.cellWidth == 0) {
                                    --this.cellHeight;
                                 }

                                 this.cellWidth = (this.cellWidth + 3) % 4;
                              }

                              this.layoutEntry(this.items, this.cellHeight * 4 + this.cellWidth);
                           }

                           this.message = textTable[17];
                           this.score = 10;
                        } else {
                           this.message = textTable[18];
                           this.score = 10;
                        }
                     } else {
                        this.score = 0;
                     }
                     break;
                  case 50:
                     if (this.score == 0) {
                        if (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0) {
                           if (this.cellWidth == 0) {
                              --this.cellHeight;
                           }

                           this.cellWidth = (this.cellWidth + 3) % 4;
                        }

                        this.layoutEntry(this.items, this.cellHeight * 4 + this.cellWidth);
                     }
                     break;
                  case 56:
                     if (this.score == 0) {
                        if (this.cellHeight * 4 + this.cellWidth < this.items.size() - 1) {
                           if (this.cellWidth == 3) {
                              ++this.cellHeight;
                           }

                           this.cellWidth = (this.cellWidth + 5) % 4;
                        }

                        this.layoutEntry(this.items, this.cellHeight * 4 + this.cellWidth);
                     }
               }
               break;
            case 27:
               // Cancel returns to the map; confirm only stores the highlighted value in level.
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
                     break;
                  case -5:
                  case 53:
                     this.level = this.score;
               }
               break;
            case 28:
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
                     break;
                  case 52:
                     // Keys 52 and 54 move through the menu tabs in a ring: 28, 29, 30, 31, 44 and
                     // back to 28. Each tab sets its own dialog frame before init.
                     this.dialog.setAnimation(4);
                     this.init(this.screenType, (byte)44);
                     break;
                  case 54:
                     this.dialog.setAnimation(1);
                     this.init(this.screenType, (byte)29);
                     break;
               }
               break;
            case 29:
               // Equipment slot list. Confirm fills items with the inventory entries for the slot
               // (0 weapon, 1 armor, 2 boots, 3 accessory, with filters 0, 2, 4 and 1) and passes
               // the slot to state 33 through frameCount.
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (this.score == 0) {
                        System.out.println(" 武器");
                        this.filterItems((byte)0, this.inventory);
                     } else if (this.score == 1) {
                        System.out.println("  衣服");
                        this.filterItems((byte)2, this.inventory);
                     } else if (this.score == 2) {
                        System.out.println(" 鞋子");
                        this.filterItems((byte)4, this.inventory);
                     } else if (this.score == 3) {
                        System.out.println("  饰品");
                        this.filterItems((byte)1, this.inventory);
                     }

                     this.frameCount = this.score;
                     this.dialog.setAnimation(5);
                     this.init(this.screenType, (byte)33);
                     break;
                  case 50:
                     // Up and down wrap over the four slots.
                     this.score = (this.score + 3) % 4;
                     break;
                  case 52:
                     this.dialog.setAnimation(0);
                     this.init(this.screenType, (byte)28);
                     break;
                  case 54:
                     this.dialog.setAnimation(2);
                     this.init(this.screenType, (byte)30);
                     break;
                  case 56:
                     this.score = (this.score + 5) % 4;
               }
               break;
            case 30:
               // Inventory grid, 5 columns. Cancel works only when no message is showing.
               switch (this.pressedKey) {
                  case -7:
                     if (this.score == 0) {
                        this.init(this.screenType, (byte)0);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // Confirm uses the item under the cursor. The item is read from
                     // game.battleScene.inventory, so this scene must be the game's battle scene.
                     if (this.score == 0 && this.inventory.size() > 0) {
                        Effect usedItem = (Effect)game.battleScene.inventory.elementAt(this.cellHeight * 5 + this.cellWidth);
                        // Type 0 to 2 restores hp/mp, 11 to 19 applies stats, and 99 warps. Any
                        // other type does nothing.
                        if (Effect.typeTable[usedItem.id] >= 0 && Effect.typeTable[usedItem.id] <= 2) {
                           // The cursor moves back before removal, and only when the chosen entry
                           // is last and its count 1. Otherwise it would point past the shortened
                           // list.
                           if (this.cellHeight * 5 + this.cellWidth == this.inventory.size() - 1 && usedItem.count == 1 && (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0)) {
                              if (this.cellWidth == 0) {
                                 --this.cellHeight;
                              }

                              this.cellWidth = (this.cellWidth + 4) % 5;
                           }

                           // Restores hp and mp from the item tables and caps each at its maximum.
                           this.battle.player.hp += Effect.hpTable[usedItem.id];
                           this.battle.player.mp += Effect.mpTable[usedItem.id];
                           if (this.battle.player.hp > this.battle.player.maxHp) {
                              this.battle.player.hp = this.battle.player.maxHp;
                           }

                           if (this.battle.player.mp > this.battle.player.maxMp) {
                              this.battle.player.mp = this.battle.player.maxMp;
                           }

                           removeItem(usedItem);
                           // The description is rebuilt only when the used entry had a count of 1.
                           if (usedItem.count == 1) {
                              this.layoutEntry(this.inventory, this.cellHeight * 5 + this.cellWidth);
                           }

                           this.score = 10;
                           this.message = textTable[31];
                        } else if (Effect.typeTable[usedItem.id] >= 11 && Effect.typeTable[usedItem.id] <= 19) {
                           if (this.cellHeight * 5 + this.cellWidth == this.inventory.size() - 1 && usedItem.count == 1 && (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0)) {
                              if (this.cellWidth == 0) {
                                 --this.cellHeight;
                              }

                              this.cellWidth = (this.cellWidth + 4) % 5;
                           }

                           applyItemStats(usedItem);
                           removeItem(usedItem);
                           if (usedItem.count == 1) {
                              this.layoutEntry(this.inventory, this.cellHeight * 5 + this.cellWidth);
                           }

                           this.score = 10;
                           this.message = textTable[32];
                        } else if (Effect.typeTable[usedItem.id] == 99) {
                           // Warp item: the destination comes from the item's warp tables, the
                           // item is consumed, and the loading screen switches to state 104 of
                           // this scene.
                           currentMap = Effect.warpMap[usedItem.id];
                           entryX = Effect.warpX[usedItem.id];
                           entryY = Effect.warpY[usedItem.id];
                           entryFacing = (byte)Effect.warpFacing[usedItem.id];
                           entryBackground = (byte)Effect.warpBackground[usedItem.id];
                           entryForeground = (byte)Effect.warpForeground[usedItem.id];
                           entryMusic = (byte)Effect.warpMusic[usedItem.id];
                           removeItem(usedItem);
                           game.loadingScreen.switchScene(game.battleScene, (byte)3, (byte)104);
                        }
                     }
                     break;
                  case 50:
                     if (this.score == 0 && (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0)) {
                        if (this.cellWidth == 0) {
                           --this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 4) % 5;
                        this.layoutEntry(this.inventory, this.cellHeight * 5 + this.cellWidth);
                     }
                     break;
                  case 52:
                     this.dialog.setAnimation(1);
                     this.init(this.screenType, (byte)29);
                     break;
                  case 54:
                     this.dialog.setAnimation(3);
                     this.init(this.screenType, (byte)31);
                     break;
                  case 56:
                     if (this.score == 0 && this.cellHeight * 5 + this.cellWidth < this.inventory.size() - 1) {
                        if (this.cellWidth == 4) {
                           ++this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 6) % 5;
                        this.layoutEntry(this.inventory, this.cellHeight * 5 + this.cellWidth);
                     }
               }
               break;
            case 31:
               ScriptLoader loader;
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
                     break;
                  case 50:
                     if (this.activeScripts.size() > 0) {
                        // In the quest list, score 0 stands for the player's own script and score
                        // k for activeScripts[k-1]. The valid range is 0 to activeScripts.size().
                        if (this.score > 0) {
                           --this.score;
                        }

                        if (this.score == 0) {
                           // The displayed text is looked up through the jump table, indexed by
                           // byteArg4 of the instruction at the current phase.
                           this.setTextLayout(script.textRows[script.instructions[script.phase].byteArg4]);
                        } else {
                           loader = (ScriptLoader)this.activeScripts.elementAt(this.score - 1);
                           this.setTextLayout(loader.textRows[loader.instructions[loader.phase].byteArg4]);
                        }
                     }
                     break;
                  case 52:
                     this.dialog.setAnimation(2);
                     this.init(this.screenType, (byte)30);
                     break;
                  case 54:
                     this.dialog.setAnimation(4);
                     this.init(this.screenType, (byte)44);
                     break;
                  case 56:
                     if (this.activeScripts.size() > 0) {
                        if (this.score < this.activeScripts.size()) {
                           ++this.score;
                        }

                        if (this.score == 0) {
                           this.setTextLayout(script.textRows[script.instructions[script.phase].byteArg4]);
                        } else {
                           loader = (ScriptLoader)this.activeScripts.elementAt(this.score - 1);
                           this.setTextLayout(loader.textRows[loader.instructions[loader.phase].byteArg4]);
                        }
                     }
               }
               break;
            case 32:
               // System menu. frameCount above 0 means a message is showing, which onUpdate counts
               // down, and every key waits for it.
               switch (this.pressedKey) {
                  case -7:
                     if (this.frameCount == 0) {
                        this.init(this.screenType, (byte)0);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (this.frameCount == 0) {
                        // stage remembers the confirmed entry, so enterState 32 reopens on it.
                        this.stage = (byte)this.score;
                        if (this.score == 0) {
                           // Entry 0 opens the save prompt only while the hero is in action 0 and
                           // not busy; otherwise a message shows for 10 frames.
                           if (this.battle.player.action == 0 && !this.battle.player.busy) {
                              this.init(this.screenType, (byte)37);
                           } else {
                              this.message = textTable[29];
                              this.frameCount = 10;
                           }
                        } else if (this.score == 1) {
                           // Entry 1 opens the prompt of state 38 only when Screen.canSave allows
                           // it. Confirming there leads to the reset in state 103.
                           if (Screen.canSave()) {
                              this.init(this.screenType, (byte)38);
                           } else {
                              this.message = textTable[39];
                              this.frameCount = 10;
                           }
                        } else if (this.score == 2) {
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(6);
                           this.init(this.screenType, (byte)35);
                        } else if (this.score == 3) {
                           if (this.dialog == null) {
                              this.dialog = loadAnimation("/menu", 4);
                              this.dialog.setPosition(120, 160);
                           }

                           this.dialog.setAnimation(8);
                           this.init(this.screenType, (byte)36);
                        } else if (this.score == 4) {
                           this.init(this.screenType, (byte)41);
                        }
                     }
                     break;
                  case 50:
                     if (this.frameCount == 0) {
                        // Up and down wrap over the five entries, and the panel frame follows the
                        // entry.
                        this.score = (this.score + 4) % 5;
                        this.dialogPanel.setAnimation(this.score);
                     }
                     break;
                  case 56:
                     if (this.frameCount == 0) {
                        this.score = (this.score + 6) % 5;
                        this.dialogPanel.setAnimation(this.score);
                     }
               }
               break;
            case 33:
               // Equip picker, 3 columns. frameCount carries the slot chosen in state 29.
               switch (this.pressedKey) {
                  case -7:
                     this.dialog.setAnimation(1);
                     this.init(this.screenType, (byte)29);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (this.items.size() > 0) {
                        Effect selected;
                        // The piece already worn in the slot has its stats removed and goes back
                        // to the inventory and the list before the new one is applied.
                        if (this.frameCount == 0) {
                           if (this.battle.player.weapon != null && this.battle.player.weaponId >= 0) {
                              removeItemStats(this.battle.player.weapon);
                              this.addItem(this.battle.player.weapon);
                              this.addToItems(this.battle.player.weapon);
                           }
                        } else if (this.frameCount == 1) {
                           if (this.battle.player.armor != null && this.battle.player.armorId >= 0) {
                              removeItemStats(this.battle.player.armor);
                              this.addItem(this.battle.player.armor);
                              this.addToItems(this.battle.player.armor);
                           }
                        } else if (this.frameCount == 2) {
                           if (this.battle.player.boots != null && this.battle.player.bootsId >= 0) {
                              removeItemStats(this.battle.player.boots);
                              this.addItem(this.battle.player.boots);
                              this.addToItems(this.battle.player.boots);
                           }
                        } else if (this.frameCount == 3 && this.battle.player.accessory != null && this.battle.player.accessoryId >= 0) {
                           removeItemStats(this.battle.player.accessory);
                           this.addItem(this.battle.player.accessory);
                           this.addToItems(this.battle.player.accessory);
                        }

                        // The picked item's stats are applied, it becomes the worn piece, and it
                        // leaves the list. The cursor steps back one cell when it now points past
                        // the end.
                        selected = (Effect)game.battleScene.items.elementAt(this.cellHeight * 3 + this.cellWidth);
                        applyItemStats(selected);
                        if (this.frameCount == 0) {
                           this.battle.player.weapon = selected;
                           this.battle.player.weaponId = selected.id;
                        } else if (this.frameCount == 1) {
                           this.battle.player.armor = selected;
                           this.battle.player.armorId = selected.id;
                        } else if (this.frameCount == 2) {
                           this.battle.player.boots = selected;
                           this.battle.player.bootsId = selected.id;
                        } else if (this.frameCount == 3) {
                           this.battle.player.accessory = selected;
                           this.battle.player.accessoryId = selected.id;
                        }

                        removeItemAt(this.cellHeight * 3 + this.cellWidth);
                        if (this.items.size() > 0 && this.cellHeight * 3 + this.cellWidth >= this.items.size()) {
                           if (this.cellWidth == 0) {
                              --this.cellHeight;
                           }

                           this.cellWidth = (this.cellWidth + 2) % 3;
                        }
                     }
                     break;
                  case 50:
                     if (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0) {
                        if (this.cellWidth == 0) {
                           --this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 2) % 3;
                     }
                     break;
                  case 56:
                     if (this.cellHeight * 3 + this.cellWidth < this.items.size() - 1) {
                        if (this.cellWidth == 2) {
                           ++this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 4) % 3;
                     }
               }
               break;
            case 34:
               switch (this.pressedKey) {
                  case -7:
                     this.frameCount = 0;
                     this.init(this.screenType, (byte)0);
                     break;
                  case -6:
                     // -6 goes to the reset of state 102.
                     this.init(this.screenType, (byte)102);
               }
               break;
            case 35:
               switch (this.pressedKey) {
                  case -7:
                     this.frameCount = 0;
                     this.dialog.setAnimation(2);
                     this.init(this.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // (frameCount + 3) % 2 flips between 0 and 1. Reaching 0 turns music on (only
                     // if it was off) and restarts it; reaching 1 stops it.
                     this.frameCount = (this.frameCount + 3) % 2;
                     if (this.frameCount == 0) {
                        if (!game.musicOn) {
                           game.musicOn = true;
                           if (game.musicOn) {
                              game.setVolume(-1);
                              game.playMusic();
                           }
                        }

                        this.dialog.setAnimation(6);
                     } else {
                        game.musicOn = false;
                        game.stopMusic();
                        this.dialog.setAnimation(7);
                     }
                     break;
                  case 52:
                  case 54:
                     this.dialog.setAnimation(12);
                     // Left and right switch to the sound effects page.
                     this.init(this.screenType, (byte)98);
               }
               break;
            case 36:
               this.handleHelpKey();
               break;
            case 37:
               switch (this.pressedKey) {
                  case -7:
                     this.frameCount = 0;
                     this.init(this.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // Saves at once and returns to the system menu with a 10-frame message.
                     Screen.saveGame();
                     this.message = textTable[38];
                     this.frameCount = 10;
                     this.init(this.screenType, (byte)32);
               }
               break;
            case 38:
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     this.init(this.screenType, (byte)103);
               }
               break;
            case 40:
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
               }
               break;
            case 41:
               // Every key goes to the score submitter, and the screen moves to state 34 once the
               // submitter reports done.
               ScoreSubmitter.getInstance().onResponse(this.pressedKey);
               if (ScoreSubmitter.getInstance().isDone()) {
                  this.init(this.screenType, (byte)34);
               }
               break;
            case 43:
               switch (this.pressedKey) {
                  case -6:
                  case -5:
                  case 53:
                     if (this.battle.activePortal != null) {
                        // Confirm enters the portal only when one is active. The four direction
                        // keys, from both the key code and its negative alias, move the hero
                        // freely (hero actions 25 to 28).
                        MapManager.enterPortal(this.battle.activePortal);
                     }
                     break;
                  case -4:
                  case 54:
                     this.doMove((byte)28);
                     break;
                  case -3:
                  case 52:
                     this.doMove((byte)27);
                     break;
                  case -2:
                  case 56:
                     this.doMove((byte)26);
                     break;
                  case -1:
                  case 50:
                     this.doMove((byte)25);
                     break;
                  default:
                     break;
               }
               break;
            case 44:
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)0);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The worn weapon is added to the inventory first, so a recipe can consume it
                     // as a material. The branches below take it back out when it is not used up.
                     Effect weapon = this.battle.player.weapon;
                     if (this.battle.player.weapon != null) {
                        this.addItem(weapon);
                     }

                     int count;
                     // canCraft decides from the recipe index; each material is then removed its
                     // required number of times.
                     if (RecipeChecker.canCraft(this.score)) {
                        System.out.println("符合打造物品条件1");

                        int index;
                        for (index = 0; index < this.inventory.size(); ++index) {
                           Effect material;
                           if ((material = (Effect)this.inventory.elementAt(index)).id == Cutscene.firstMaterialIds[this.score]) {
                              for (count = 0; count < Cutscene.firstMaterialCounts[this.score]; ++count) {
                                 removeItem(material);
                              }
                           }
                        }

                        for (index = 0; index < this.inventory.size(); ++index) {
                           Effect material;
                           if ((material = (Effect)this.inventory.elementAt(index)).id == Cutscene.secondMaterialIds[this.score]) {
                              for (count = 0; count < Cutscene.secondMaterialCounts[this.score]; ++count) {
                                 removeItem(material);
                                 if (this.battle.player.weapon != null) {
                                    if (weapon.id == material.id) {
                                       this.battle.player.weapon = null;
                                       this.battle.player.weaponId = -1;
                                       removeItemStats(weapon);
                                    } else {
                                       removeItem(weapon);
                                    }
                                 }
                              }
                           }
                        }

                        // Recipe 0 always succeeds. Other recipes succeed when random(100) is
                        // below 50, and their materials are gone either way. Each outcome shows
                        // its message for 15 frames.
                        if (this.score == 0) {
                           this.addItem(new Effect(Cutscene.products[this.score], (byte)3));
                           System.out.println("打造成功1");
                           this.frameCount = 15;
                           this.message = textTable[58];
                        } else {
                           int roll = RandomUtil.random(100);
                           if (roll < 50) {
                              this.addItem(new Effect(Cutscene.products[this.score], (byte)3));
                              System.out.println("打造成功2");
                              this.frameCount = 15;
                              this.message = textTable[58];
                           } else {
                              System.out.println("打造失败，材料消失");
                              this.frameCount = 15;
                              this.message = textTable[60];
                           }
                        }
                     } else {
                        System.out.println("打造材料不符合");
                        this.frameCount = 15;
                        this.message = textTable[59];
                        if (this.battle.player.weapon != null) {
                           removeItem(weapon);
                        }
                     }
                     break;
                  case 50:
                     // The recipe grid has 2 columns. score follows the cursor as row × 2 + column
                     // and also picks the recipe that onDraw shows.
                     if (this.cellWidth > 0 || this.cellWidth == 0 && this.cellHeight > 0) {
                        if (this.cellWidth == 0) {
                           --this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 1) % 2;
                        this.score = (this.cellHeight << 1) + this.cellWidth;
                        this.layoutEntry(this.items, (this.cellHeight << 1) + this.cellWidth);
                     }
                     break;
                  case 52:
                     this.dialog.setAnimation(3);
                     this.init(this.screenType, (byte)31);
                     break;
                  case 54:
                     this.dialog.setAnimation(0);
                     this.init(this.screenType, (byte)28);
                     break;
                  case 56:
                     if ((this.cellHeight << 1) + this.cellWidth < this.items.size() - 1) {
                        if (this.cellWidth == 1) {
                           ++this.cellHeight;
                        }

                        this.cellWidth = (this.cellWidth + 3) % 2;
                        this.score = (this.cellHeight << 1) + this.cellWidth;
                        this.layoutEntry(this.items, (this.cellHeight << 1) + this.cellWidth);
                     }
               }
               break;
            case 45:
               switch (this.pressedKey) {
                  case 48:
                     this.minimapVisible = false;
                     this.init(this.screenType, (byte)0);
               }
               break;
            case 46:
               // Option list of three entries. Up and down wrap and set panel frames 15 to 17;
               // cancel returns to state 27.
               switch (this.pressedKey) {
                  case -7:
                     this.init(this.screenType, (byte)27);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (this.score != 0) {
                        if (this.score == 1) {
                           if (!GameConstants.flagA) {
                           }
                        } else if (this.score == 2 && !GameConstants.flagB) {
                        }
                     }
                     break;
                  case -2:
                  case 56:
                     this.score = (this.score + 4) % 3;
                     this.dialogPanel.setAnimation(15 + this.score);
                     break;
                  case -1:
                  case 50:
                     this.score = (this.score + 2) % 3;
                     this.dialogPanel.setAnimation(15 + this.score);
               }
               break;
            case 53:
               switch (this.pressedKey) {
                  case -5:
                  case 53:
                     // Confirm jumps the active script to the phase stored with the choice and
                     // empties the list, so the next choice menu starts fresh.
                     int[] entry = (int[])this.choiceList.elementAt(this.score);
                     this.activeScript.phase = entry[1];
                     this.choiceList.removeAllElements();
                     this.init(this.screenType, (byte)1);
                     break;
                  case 50:
                     if (this.score > 0) {
                        --this.score;
                     }
                     break;
                  case 56:
                     // score stays between 0 and choiceList.size()-1, with no wraparound.
                     if (this.score < this.choiceList.size() - 1) {
                        ++this.score;
                     }
               }
               break;
            case 54:
               switch (this.pressedKey) {
                  case -7:
                     this.allocRegions(ScriptRegistry.textEnd[this.battle.activeKeeper.id] - ScriptRegistry.textStart[this.battle.activeKeeper.id] + 2);
                     offset = 0;
                     if (ScriptRegistry.extraStart[this.battle.activeKeeper.id] >= 0) {
                        offset = ScriptRegistry.extraEnd[this.battle.activeKeeper.id] - ScriptRegistry.extraStart[this.battle.activeKeeper.id];
                     }

                     for (region = 0; region < this.regions.length; ++region) {
                        if (region == 0) {
                           this.setRegionAt(Companion.entries[this.battle.activeKeeper.id], region, 240 - GameConstants.spriteSize);
                        } else {
                           this.setRegionAt(this.battle.activeKeeper.frames[region - 1 + offset], region, 240 - GameConstants.spriteSize);
                        }
                     }

                     this.init(this.screenType, (byte)23);
                     break;
                  case -5:
                  case 53:
                     if (this.score == 0) {
                        this.init(this.screenType, (byte)55);
                     } else if (this.score == 1) {
                        this.init(this.screenType, (byte)56);
                     }
               }
               break;
            case 98:
               switch (this.pressedKey) {
                  case -7:
                     this.frameCount = 0;
                     this.dialog.setAnimation(2);
                     this.init(this.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // Confirm flips sound effects and the frame that shows their state.
                     if (game.sfxOn) {
                        game.sfxOn = false;
                        this.dialog.setAnimation(12);
                     } else {
                        game.sfxOn = true;
                        this.dialog.setAnimation(11);
                     }
                     break;
                  case 50:
                     // Volume moves in steps of 5. Up works only below 90 and down only above 5,
                     // so from 85 one press up gives 90 and a further press does nothing.
                     if (game.volume < 90) {
                        game.volume += 5;
                     }
                     break;
                  case 52:
                  case 54:
                     this.dialog.setAnimation(6);
                     this.init(this.screenType, (byte)35);
                     break;
                  case 56:
                     if (game.volume > 5) {
                        game.volume -= 5;
                     }
               }
               break;
            case 100:
               // Both soft keys leave for scene 2 state 1 and restart the main script at phase 0;
               // -6 first uploads tickCounter.
               switch (this.pressedKey) {
                  case -7:
                     game.loadingScreen.switchScene(this, (byte)2, (byte)1);
                     script.phase = 0;
                     break;
                  case -6:
                     System.out.println("积分上传！~");
                     ScoreSubmitter.getInstance().startUpload(tickCounter);
                     System.out.println("请设置具体成就信息!~");
                     game.loadingScreen.switchScene(this, (byte)2, (byte)1);
                     script.phase = 0;
                     break;
               }
         }
      }

      pressedKey = -99;
   }


    
    /**
     * Scrolls the help text through a ten-line view. frameCount is the top line: down and up move
     * it by one between 0 and length - 10, and confirm steps down and wraps to 0 at the end. With
     * 25 lines the top line runs from 0 to 15.
     */
    public final void handleHelpKey() {
        switch (pressedKey) {
            // Cancel returns to the system menu with panel frame 9.
            case -7:
                frameCount = 0;
                dialog.setAnimation(9);
                init(screenType, (byte)32);
                break;
            case 56:
            case -2:
                if (frameCount < regions[0].length - 10)
                    frameCount += 1;
                break;
            case 50:
            case -1:
                if (frameCount > 0)
                    frameCount -= 1;
                break;
            case 53:
            case -5:
                if (frameCount < regions[0].length - 10) {
                    ++frameCount;
                } else {
                    frameCount = 0;
                }
                return;
        }
    }

	
	
    //重置游戏状态
    public final void clearState() {
        // New-game reset. The main script restarts at phase 0, chapter and stage return to 1, and
        // every log, inventory and script list is emptied, so no item or side story carries over.
        frameCounter = 0;
        script.phase = 0;
        resetStatics();
        Input.getInstance().clear();
        eventIndex = 0;
        eventStep = 0;
        eventTimer = 0;
        chapter = 1;
        stage = 1;
        questIndex = 0;
        questStep = 0;
        canvasTick = 0;
        innerState = 0;
        notices.removeAllElements();
        items.removeAllElements();
        inventory.removeAllElements();
        propFrameLog.removeAllElements();
        rewardLog.removeAllElements();
        leverLog.removeAllElements();
        npcLog.removeAllElements();
        activeScripts.removeAllElements();
        pendingScripts.removeAllElements();
        mapLog.removeAllElements();
        // Each collected flag goes back to 0.
        for(int i = 0; i < collectedFlags.length; i++) 
        	collectedFlags[i] = 0;
        // The banner and menu sprites are dropped, so their next use loads them again.
        bannerSprite = null;
        selectSprite = null;
        dialogPanel = null;
    }

    
    
    
    /**
     * Rebuilds items from source with one category, tested on Effect.typeTable of each item id.
     * Filter 0 takes types 20 to 27, 1 type 28, 5 everything but 35, and 6 types 0 to 19. Filters
     * 2, 3 and 4 take one type of a pair by the hero's stance (31/32, 29/30, 33/34), and 8 takes
     * both the 31/32 and the 33/34 pairs.
     */
    private void filterItems(byte type, Vector source) {
        // items is emptied first, so a filter that matches nothing leaves an empty list. The
        // entries added are the source's own objects.
        items.removeAllElements();
        for(int i=0; i<source.size(); i++) {
        	Effect item = (Effect) source.elementAt(i);
            switch (type) {
                case 0:
                    if ( (Effect.typeTable[item.id]) >= 20 &&
                        (Effect.typeTable[item.id]) <= 27) {
                        items.addElement(item);
                    }
                    break;
                case 1:
                    if ( (Effect.typeTable[item.id]) == 28) {
                        items.addElement(item);
                    }
                    break;
                case 2:
                    if (battle.player.stance == 0) {
                        if ( (Effect.typeTable[item.id]) == 31) {
                            items.addElement(item);
                        }
                    } else if ( (Effect.typeTable[item.id]) == 32) {
                        items.addElement(item);

                    }
                    break;
                case 3:
                    if (battle.player.stance == 0) {
                        if ( (Effect.typeTable[item.id]) == 29) {
                            items.addElement(item);
                        }
                    } else if ( (Effect.typeTable[item.id]) == 30) {
                        items.addElement(item);

                    }
                    break;
                case 4:
                    if (battle.player.stance == 0) {
                        if ( (Effect.typeTable[item.id]) == 33) {
                            items.addElement(item);
                        }
                    } else if ( (Effect.typeTable[item.id]) == 34) {
                        items.addElement(item);

                    }
                    break;
                case 5:
                    if ( (Effect.typeTable[item.id]) != 35) {
                        items.addElement(item);

                    }
                    break;
                case 6:
                    if ( (Effect.typeTable[item.id]) >= 0 &&
                        (Effect.typeTable[item.id]) <= 19) {
                        items.addElement(item);

                    }
                    break;
                case 7:
                    if ( (Effect.typeTable[item.id]) == 98) {
                        items.addElement(item);
                    }
                case 8:
                    if (battle.player.stance == 0) {
                        if ( (Effect.typeTable[item.id]) == 31) {
                            items.addElement(item);
                        }
                    } else if ( (Effect.typeTable[item.id]) == 32) {
                        items.addElement(item);
                    }

                    if (battle.player.stance == 0) {
                        if ( (Effect.typeTable[item.id]) == 33) {
                            items.addElement(item);
                        }
                    } else if ( (Effect.typeTable[item.id]) == 34) {
                        items.addElement(item);

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds an item to the inventory. How it merges depends on its kind range, tested in the order
     * below.
     */
    public final void addItem(Effect item) {
        // Equipment types (typeStart to typeEnd) are always appended as separate entries, even
        // when an identical id is already held.
        if (item.type >= Effect.typeStart && item.type <=
			Effect.typeEnd) {
				inventory.addElement(item);
			return;
		}
		// The lower bound is exclusive here, unlike the inclusive bound used for the equipment
		// range. Kinds in this range merge only with an entry that has the same id and the same
		// level, adding the new count to it.
		if (item.type > Effect.typeEnd && item.type <=
		    Effect.typeN) {
			if(inventory.size() > 0) {
				for(int i=0; i<inventory.size(); i++) {
					Effect held = (Effect) inventory.elementAt(i);
					if(held.id == item.id && held.level == item.level) {
						held.addCount(item.count);
						return;
					}
				}
			}
			inventory.addElement(item);
			return;
		}
		// All other kinds merge by id alone, whatever the level, adding the count to the first
		// match.
		if(inventory.size() > 0) {
			for(int i=0; i<inventory.size(); i++) {
				Effect held = (Effect) inventory.elementAt(i);
				if(held.id == item.id) {
					held.addCount(item.count);
					return;
				}
			}
		}
		inventory.addElement(item);
	}

    /**
     * Mirrors addItem for the filtered list, but a match is left as it is and no count is added;
     * only a new id, or a new id and level pair, adds an entry.
     */
    private void addToItems(Effect item) {
        if (item.type >= Effect.typeStart && item.type <=
			Effect.typeEnd) {
				items.addElement(item);
			return;
		}
		if (item.type > Effect.typeEnd && item.type <=
		    Effect.typeN) {
			if(items.size() > 0) {
				for(int i=0; i<items.size(); i++) {
					Effect held = (Effect) items.elementAt(i);
					if(held.id == item.id && held.level == item.level) {
						return;
					}
				}
			}
			items.addElement(item);
			return;
		}
		if(items.size() > 0) {
			for(int i=0; i<items.size(); i++) {
				Effect held = (Effect) items.elementAt(i);
				if(held.id == item.id) {
					return;
				}
			}
		}
		items.addElement(item);
	}
    
    /**
     * Takes amount off the first inventory entry with this id and drops the entry when removeCount
     * returns false. An id that is not held changes nothing.
     */
    private void useItem(int id, byte amount) {
		if(inventory.size() > 0) {
			for(int i=0; i<inventory.size(); i++) {
				Effect held = (Effect) inventory.elementAt(i);
				if(held.id == id) {
					if(!held.removeCount(amount)) {
						inventory.removeElementAt(i);
					}
					return;
				}
			}
		}
	}

    /**
     * Sets the hero to targetLevel, which may be lower than the current level; levelDiff is then
     * negative and each stat shrinks by its growth times the difference.
     */
    final void levelUp(byte targetLevel) {
         // The difference is taken before level is overwritten, and every per-level stat is then
         // scaled by it. For example, going from level 3 to level 5 adds two steps of each growth
         // value.
         final byte levelDiff = (byte)(targetLevel - battle.player.level);
         System.out.println("等级差别：" + levelDiff);
         // exp restarts from 0, and nextExp is looked up for the new level.
         battle.player.exp = 0;
         battle.player.nextExp = RandomUtil.expForLevel(targetLevel);
         battle.player.level = targetLevel;
         battle.player.maxHp += battle.player.hpGrowth * levelDiff;
         // hp and mp are refilled to their new maximums.
         battle.player.hp = battle.player.maxHp;
         battle.player.maxMp += battle.player.mpGrowth * levelDiff;
         battle.player.mp = battle.player.maxMp;
         battle.player.lifeBonus += battle.player.lifeBonusGrowth * levelDiff;
         battle.player.magicBonus += battle.player.magicBonusGrowth * levelDiff;
         battle.player.levelBonus += battle.player.levelGrowth * levelDiff;
         battle.player.expBonus += battle.player.expBonusGrowth * levelDiff;
         battle.player.attack += battle.player.attackGrowth * levelDiff;
         battle.player.defense += battle.player.defenseGrowth * levelDiff;
         battle.player.speed += battle.player.speedGrowth * levelDiff;
   }

    /**
     * Queues one HUD notice as {kind, amount}. Here kind 1 shows a gold amount, 2 an item icon
     * picked by id, and 3 a fixed image after a failed skill key. At most five are kept with the
     * oldest dropped first, and onUpdate drops one every 20 frames.
     */
    public final void queueNotice(int kind, int amount) {
        int[] notice = new int[2];
        notice[0] = kind;
        notice[1] = amount;
        if(notices.size() >= 5) {
        	notices.removeElementAt(0);
        	notices.addElement(notice);
        } else {
        	notices.addElement(notice);
        }
    }
    
    //加载本商店的出售物品
    private void loadStock(byte stockIndex) {
    		// Rebuilds shopList with a fresh kind 0 Effect for each id in the stock row. The
    		// filter chosen in the shop menu then narrows it into items.
    		final int stockCount = StockTable.stock[stockIndex].length;
    		System.out.println("本商店出售物品数量为：" + stockCount);
    		shopList.removeAllElements();
    		for(int i=0; i<stockCount; i++) {
    			Effect item = new Effect(StockTable.stock[stockIndex][i], (byte)0);
    			shopList.addElement(item);
    		}
	}

    //地图界面的按键处理
    private void handleMapKey() {
        // Map keys count only while innerState is 0; any other value ignores them.
        if (innerState == 0) {
            switch (pressedKey) {
                case -7:
                    // -7 opens the menu tab state 28 with the dialog sprite on frame 0.
                    menuIndex = 0;
                    if (dialog == null) {
                        dialog = loadAnimation("/menu", 4);
                        dialog.setPosition(120, 160);
                    }
                    dialog.setAnimation(0);
                    init(screenType, (byte) 28);
                    return;
                case -6:
                    // -6 opens the system menu, loading its panel on first use.
                    if (dialogPanel == null) {
                        dialogPanel = loadAnimation("/menu", 2);
                        dialogPanel.setPosition(120, 160);
                    }
                    subMenuIndex = 0;
                    dialogPanel.setAnimation(0);
                    frameCount = 0;
                    init(screenType, (byte) 32);
                    return;
                case -5:
                case 53:
                    // Confirm next to an NPC. A script whose condition holds takes priority,
                    // checked in the order main, pending, active; only when none qualifies is the
                    // NPC's own text shown.
                    if (battle.activeLever != null) {
                        if (checkCondition(script)) {
                            activeScript = script;
                            init(screenType, (byte) 1);
                            return;
                        }
                        if (pendingScripts.size() > 0) {
                            for (int i = 0; i < pendingScripts.size(); i++) {
                                ScriptLoader candidate = (ScriptLoader) pendingScripts.elementAt(i);
                                if (checkCondition(candidate)) {
                                    activeScript = candidate;
                                    init(screenType, (byte) 1);
                                    return;
                                }
                            }
                        }
                        if (activeScripts.size() > 0) {
                            for (int i = 0; i < activeScripts.size(); i++) {
                                ScriptLoader candidate = (ScriptLoader) activeScripts.elementAt(i);
                                if (checkCondition(candidate)) {
                                    activeScript = candidate;
                                    init(screenType, (byte) 1);
                                    return;
                                }
                            }
                        }
                        // One region for the name plus one per text row, so rows 3 to 5 give 4
                        // regions.
                        allocRegions(Marker2.rowMax[battle.activeLever.id] - Marker2.rowMin[battle.activeLever.id] + 2);
                        for (int i = 0; i < regions.length; i++) {
                            if (i == 0) {
                                setRegionAt(Marker2.entries[battle.activeLever.id], i, 240);
                            } else {
                                // The NPC's frames start at the first line of its type, so row i
                                // takes frame i-1, because row 0 holds the name.
                                setRegionAt(battle.activeLever.frames[i - 1], i, 240);
                            }
                        }
                        // promptState 0 becomes -2 while talking, and state 21 turns it into -1
                        // when the text ends. patrols is cleared so the NPC holds still; state 21
                        // restores it for moveType above 1.
                        if (battle.activeLever.promptState == 0) {
                            battle.activeLever.promptState = -2;
                        }
                        battle.activeLever.patrols = false;
                        init(screenType, (byte) 21);
                        return;
                    }
                    if (battle.activeKeeper != null) {
                        if (dialogPanel == null) {
                            dialogPanel = loadAnimation("/menu", 1);
                            dialogPanel.setPosition(120, 160);
                        }
                        battle.activeKeeper.promptState = -2;
                        // A keeper with text lines starts reading frames at lineStart - firstLine:
                        // for lineStart 7 and firstLine 5, row 1 shows frames[2]. A keeper with no
                        // lines opens the shop at once.
                        if (ObjectText.lineStart[battle.activeKeeper.id] >= 0) {
                            allocRegions(ObjectText.lineEnd[battle.activeKeeper.id] - ObjectText.lineStart[battle.activeKeeper.id] + 2);
                            for (int i = 0; i < regions.length; i++) {
                                if (i == 0) {
                                    setRegionAt(Companion.entries[battle.activeKeeper.id], i, 240);
                                } else {
                                    int offset = ObjectText.lineStart[battle.activeKeeper.id] - ObjectText.firstLine[battle.activeKeeper.id];
                                    setRegionAt(battle.activeKeeper.frames[offset + i - 1], i, 240);
                                }
                            }
                            init(screenType, (byte) 22);
                            return;
                        }
                        init(screenType, (byte) 24);
                        return;
                    }
                    // A chest or drop opens only while the player stands (action 0). Setting
                    // collected first keeps a second press from granting the same rewards again.
                    if (battle.nearbyPickup != null && !battle.nearbyPickup.collected && battle.player.action == 0) {
                        battle.nearbyPickup.collected = true;
                        battle.nearbyPickup.sprite.setAnimation(battle.nearbyPickup.sprite.animation() + 1);
                        battle.nearbyPickup.sprite.setPlayMode(-1);
                        applyRewards(battle.nearbyPickup, true);
                        return;
                    }
                    if (battle.nearbyLoot != null && !battle.nearbyLoot.collected && battle.player.action == 0) {
                        battle.nearbyLoot.collected = true;
                        battle.nearbyLoot.sprite.setAnimation(battle.nearbyLoot.sprite.animation() + 1);
                        battle.nearbyLoot.sprite.setPlayMode(-1);
                        applyRewards(battle.nearbyLoot, false);
                        return;
                    }
                    // With nothing to talk to or open, confirm attacks with action 9 and also
                    // presses input key 5, which polling and the release handler read.
                    doMove((byte) 9);
                    Input.getInstance().press(5);
                    return;
                case -4:
                case 54:
                    // Directions: 54 walks one way (action 15, key 6) and 52 the other (action 1,
                    // key 4); 56 and 50 send actions 24 and 2 without pressing an input key.
                    doMove((byte) 15);
                    Input.getInstance().press(6);
                    return;
                case -3:
                case 52:
                    doMove((byte) 1);
                    Input.getInstance().press(4);
                    return;
                case -2:
                case 56:
                    doMove((byte) 24);
                    return;
                case -1:
                case 50:
                    doMove((byte) 2);
                    return;
                case 35:
                    //使用回复魔法的物品
                    if (battle.player.mp < battle.player.maxMp && inventory.size() > 0) {
                        for (int i = 0; i < inventory.size(); i++) {
                            Effect item = (Effect) game.battleScene.inventory.elementAt(i);
                            // The first inventory entry of type 1 is used. The hero's mp must be
                            // below its maximum and the list must not be empty.
                            if (Effect.typeTable[item.id] == 1) {
                                int restored = Effect.mpTable[item.id];
                                battle.player.mp += Effect.mpTable[item.id];
                                if (battle.player.mp > battle.player.maxMp) {
                                    // When the restored magic would pass the maximum, the excess
                                    // above maxMp is taken off the shown amount so the recovery
                                    // display matches what was actually gained.
                                    restored -= battle.player.mp - battle.player.maxMp;
                                    battle.player.mp = battle.player.maxMp;
                                }
                                battle.player.setDamageDisplay(restored, (byte) 1);
                                removeItem(item);
                                return;
                            }
                        }
                    }
                    break;
                case 42:
                    //使用回复生命的物品
                    if (battle.player.hp < battle.player.maxHp && inventory.size() > 0) {
                        for (int i = 0; i < inventory.size(); i++) {
                            Effect item = (Effect) game.battleScene.inventory.elementAt(i);
                            // The first inventory entry of type 0 is used, shown as a recovery of
                            // kind 0.
                            if (Effect.typeTable[item.id] == 0) {
                                int restored = Effect.hpTable[item.id];
                                battle.player.hp += Effect.hpTable[item.id];
                                if (battle.player.hp > battle.player.maxHp) {
                                    // Only the part that fits under maxHp counts as restored. For
                                    // example, with hp 90 of 100 and an item restoring 30, hp
                                    // becomes 120, the excess is 20, so 10 is shown and hp is
                                    // capped at 100.
                                    restored -= battle.player.hp - battle.player.maxHp;
                                    battle.player.hp = battle.player.maxHp;
                                }
                                battle.player.setDamageDisplay(restored, (byte) 0);
                                removeItem(item);
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case 48:
                    // 48 toggles the minimap drawn in onDraw.
                    if (!minimapVisible) {
                        minimapVisible = true;
                        return;
                    }
                    minimapVisible = false;
                    return;
                case 49:
                    // 49 and 51 send actions 13 and 14 straight to the hero.
                    doMove((byte) 13);
                    return;
                case 51:
                    doMove((byte) 14);
                    return;
                case 55:
                    // Skill keys act only when canUseSkill agrees; otherwise a kind 3 notice is
                    // queued and popupState is set.
                    if (battle.player.canUseSkill((byte) 11)) {
                        doMove((byte) 11);
                        return;
                    }
                    queueNotice(3, 0);
                    popupState = 1;
                    return;
                case 57:
                    if (battle.player.canUseSkill((byte) 12)) {
                        doMove((byte) 12);
                        return;
                    }
                    queueNotice(3, 0);
                    popupState = 1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Grants a chest's fixed slots (isChest) or a drop's rolled items. regions[0] gets one empty
     * row per used chest slot.
     */
    private void applyRewards(Pickup pickup, boolean isChest) {
        allocRegions(1);
        int count = 0;
        // A negative id marks an unused slot. The grant loop visits slots 0 to count - 1, so the
        // tables must fill the slots from 0 without gaps.
        if (Pickup.slot0Ids[pickup.kind] >= 0) {
            ++count;
        }
        if (Pickup.slot1Ids[pickup.kind] >= 0) {
            ++count;
        }
        if (Pickup.slot2Ids[pickup.kind] >= 0) {
            ++count;
        }
        if (Pickup.slot3Ids[pickup.kind] >= 0) {
            ++count;
        }
        regions[0] = new int[count][];
        if (isChest) {
            for (int i = 0; i < count; ++i) {
                if (i == 0) {
                    // Id 9999 stands for gold, and the slot count is paid in hundreds: count 3
                    // pays 300 and shows a 300 gold notice. Any other id adds the item count times
                    // through addItem and shows one notice.
                    if ( (Pickup.slot0Ids[pickup.kind]) !=
                        9999) {
                        queueNotice(2, Pickup.slot0Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot0Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot0Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot0Counts[pickup.kind] *
                            100;
                        queueNotice(1, Pickup.slot0Counts[pickup.kind] * 100);
                    }
                }
                else if (i == 1) {
                    if ( (Pickup.slot1Ids[pickup.kind]) !=
                        9999) {
                        queueNotice(2, Pickup.slot1Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot1Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot1Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot1Counts[pickup.kind] *
                            100;
                        queueNotice(1, Pickup.slot1Counts[pickup.kind] * 100);
                    }
                }
                else if (i == 2) {
                    if ( (Pickup.slot2Ids[pickup.kind]) !=
                        9999) {
                        queueNotice(2, Pickup.slot2Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot2Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot2Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot2Counts[pickup.kind] *
                            100;
                        queueNotice(1, Pickup.slot2Counts[pickup.kind] * 100);
                    }
                } else if (i == 3) {
                    if ( (Pickup.slot3Ids[pickup.kind]) !=
                        9999) {
                        queueNotice(2, Pickup.slot3Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot3Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot3Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot3Counts[pickup.kind] *
                            100;
                        queueNotice(1, Pickup.slot3Counts[pickup.kind] * 100);
                    }
                }

            }
        } else {
            // Each slot whose drop rolled pays; a slot that missed keeps count 0 and pays nothing.
            for (int i = 0; i < pickup.itemIds.length; ++i) {
                if (pickup.itemCounts[i] <= 0) {
                    continue;
                }
                // In drops 9999 is gold too, but the count is paid as is, not in hundreds.
                if (pickup.itemIds[i] == 9999) {
                    battle.player.gold +=
                        pickup.itemCounts[i];
                    queueNotice(1, pickup.itemCounts[i]);
                }
                else {
                    queueNotice(2, pickup.itemIds[i]);
                    addItem(new Effect(pickup.itemIds[i], (byte)1));
                }
            }
        }
    }

    /**
     * Hands the action code to the map manager for the hero; every movement and attack key goes
     * through here.
     */
    private void doMove(byte action) {
        battle.applyAction(action, battle.player);
    }

    public final void handleKeyRelease() {   
    		//没有按键时跳过
        if (releasedKey != -99) {
            // Releasing -6 ends fast scrolling.
            if (releasedKey == -6) {
                fastMode = false;
            }
            // Only 52, 54 and 53 stop their held input keys (4, 6 and 5), the keys that
            // handleMapKey pressed.
            if (releasedKey == 52 || releasedKey == 54 || releasedKey == 53) {
            	//将不适用的相关按键的状态改为false
            		switch(releasedKey) {
            		case 49:
            			Input.getInstance().stop(1);
            			break;
            		case 50:
            			Input.getInstance().stop(2);
            			break;
            		case 51:
            			Input.getInstance().stop(3);
            			break;
            		case 52:
            			Input.getInstance().stop(4);
            			break;
            		case 53:
            			Input.getInstance().stop(5);
            			break;
            		case 54:
            			Input.getInstance().stop(6);
            			break;
            		case 56:
            			Input.getInstance().stop(8);
            			break;
					default:
						break;
            		}
            }
            // Only the map screens react further; on any other screen the release ends after the
            // input state above.
            switch (screenType) {
            case 0:
            case 43:
            		switch(releasedKey) {
            		case 50:
            		case 52:
            		case 54:
            		case 56:
            		case 53:
            			// On the map screens, the queued key is stored in animType. When
            			// nothing is queued, the result is -1, and a player in action 1 or 15
            			// is sent action 0.
            			battle.player.animType = Input.getInstance().pollKey();
            			if(battle.player.animType == -1) {
            				if(battle.player.action == 1 || battle.player.action == 15) {
                    			doMove((byte)0);
                			}
            			}	
            		}
            	break;
            default:
            	break;
            }
        }
        // releasedKey is cleared in every case, so each release is handled once.
        releasedKey = -99;
    }


    public final void onDraw()
    {
            // The map's frame buffer is drawn first, so every later layer lands on top of it.
            if(battle != null)
            battle.drawFrameBuffer(graphics);
            // The HUD is drawn only while the hero is active, not on map 99, not in action 7, and
            // not during the fade screens 103 and 104.
            if(battle.player.active && currentMap != 99 && battle.player.action != 7 && screenType != 103 && screenType != 104)
            {
                // the status panel slides out of view while the player is near the top of the screen
                if(battle.player.posY - 54 > 80)
                {
                    // panelSlide runs from 0 to 10 and lifts the panel 6 px per step. At 10 it sits
                    // 60 px above the top edge. Here it counts back down, so the panel slides back
                    // into view.
                    if(panelSlide > 0)
                        panelSlide--;
                    // Anchor 0x14 is TOP | LEFT in MIDP Graphics; 3 is HCENTER | VCENTER, and 17
                    // (0x11) is TOP | HCENTER.
                    graphics.drawImage(game.images[9], 0, -panelSlide * 6, 0x14);
                    // Bar width scales with the current value. For example, hp 30 of maxHp 60 on a
                    // 120 px image draws 60 px. A maxHp or maxMp of zero would throw on the
                    // division.
                    drawRegionAt(graphics, game.images[10], 0, 0, (battle.player.hp * game.images[10].getWidth()) / battle.player.maxHp, game.images[10].getHeight(), 0, 53, 21 - panelSlide * 6, 0x14);
                    drawRegionAt(graphics, game.images[11], 0, 0, (battle.player.mp * game.images[11].getWidth()) / battle.player.maxMp, game.images[11].getHeight(), 0, 53, 33 - panelSlide * 6, 0x14);
                    // The gold figure starts at x 30 minus half of the digit count times the
                    // height of image 2, so a longer number shifts left.
                    int goldDigits[] = splitDigits(battle.player.gold);
                    drawNumberLeft(graphics, game.images[2], battle.player.gold, 30 - (goldDigits.length * game.images[2].getHeight()) / 2, 53 - panelSlide * 6, 3);
                } else
                if(panelSlide < 10)
                {
                    // While sliding out the panel also shows the hero's name, and each frame lifts
                    // it 6 px more until panelSlide reaches 10.
                    panelSlide++;
                    graphics.drawImage(game.images[9], 0, -panelSlide * 6, 0x14);
                    TextRenderer.getInstance().drawText(graphics, battle.player.name, 80, 8 - panelSlide * 6, 0xfdfef9, 0xc328f0, 17, 1);
                    drawRegionAt(graphics, game.images[10], 0, 0, (battle.player.hp * game.images[10].getWidth()) / battle.player.maxHp, game.images[10].getHeight(), 0, 52, 23 - panelSlide * 6, 0x14);
                    drawRegionAt(graphics, game.images[11], 0, 0, (battle.player.mp * game.images[11].getWidth()) / battle.player.maxMp, game.images[11].getHeight(), 0, 50, 35 - panelSlide * 6, 0x14);
                    int goldDigits[] = splitDigits(battle.player.gold);
                    drawNumberLeft(graphics, game.images[2], battle.player.gold, 31 - (goldDigits.length * game.images[2].getHeight()) / 2, 55 - panelSlide * 6, 3);
                } else
                {
                    // Once the panel is fully hidden (panelSlide 10), two thin bars are shown
                    // instead. The hp bar scales to 100 px and the mp bar to 80 px, each inside
                    // its outline.
                    graphics.setColor(0);
                    graphics.drawRect(0, 0, 101, 10);
                    graphics.setColor(0xff0000);
                    graphics.fillRect(1, 1, (battle.player.hp * 100) / battle.player.maxHp, 9);
                    graphics.setColor(0);
                    graphics.drawRect(102, 0, 80, 10);
                    graphics.setColor(0xff);
                    graphics.fillRect(102, 1, (battle.player.mp * 80) / battle.player.maxMp, 9);
                }
                // The lives icon and count move 4 px per panelSlide step. The main panel moves 6 px,
                // so the two do not travel together.
                graphics.drawImage(game.images[37], 15, game.images[9].getHeight() + 8 - (panelSlide << 2), 0x14);
                drawNumberLeft(graphics, game.images[7], battle.player.lives, 35, game.images[9].getHeight() + 8 - (panelSlide << 2), 0x14);
                // Image 8 is centred on the bottom edge, and image 38 sits 2 px from the right
                // edge at the top.
                graphics.drawImage(game.images[8], 120, 320 - game.images[8].getHeight(), 0x11);
                graphics.drawImage(game.images[38], 240 - game.images[38].getWidth() - 2, 0, 0x14);
                // The minimap is drawn over the HUD while toggled on.
                if(minimapVisible)
                    drawMap(230, 240, 0);
                if(comboTimer > 0)
                {
                    // Once started, comboTimer counts up every frame. The popup shows while it is
                    // below 20, and both values reset after 36, so the cycle always ends before
                    // the byte can overflow.
                    comboTimer++;
                    if(comboHits > 0 && comboTimer < 20)
                    {
                        graphics.drawImage(game.images[15], 240 - game.images[15].getWidth(), 160 - (game.images[15].getHeight() << 1), 0x14);
                        // comboHighlight is cleared the first time, so the alternate digit image
                        // appears on at most one even frame per set of comboHighlight.
                        if(comboTimer % 2 == 0 && comboHighlight)
                        {
                            comboHighlight = false;
                            drawNumberRight(graphics, game.images[13], comboHits, 240 - game.images[15].getWidth() + 10, (160 - game.images[15].getHeight()) - 15, 3);
                        } else
                            {
                                drawNumberRight(graphics, game.images[14], comboHits, (240 - game.images[15].getWidth()) + 10, (160 - game.images[15].getHeight()) - 15, 3);
                            }
                    }
                    if(comboTimer > 36)
                    {
                        comboHits = 0;
                        comboTimer = 0;
                    }
                }
            }
            if(notices.size() > 0)
            {
                // Each notice is an int array: [0] picks the row kind and [1] its value.
                // Rows stack 15 px apart from y = 222, so entry 2 is drawn at y = 252.
                for(int row = 0; row < notices.size(); row++)
                {
                    int notice[];
                    switch((notice = (int [])notices.elementAt(row))[0])
                    {
                    case 0:
                        graphics.drawImage(game.images[3],10, 222 + row * 15, 20);
                        // The value drawNumberLeft returns is multiplied by one tenth of image 7's
                        // width to place the label after the number; with a 100 px image, a return
                        // of 3 moves the label 30 px.
                        int expDigits = drawNumberLeft(graphics, game.images[7], notice[1], 10 + game.images[3].getWidth(),222 + row * 15 + 3, 20);
                        graphics.drawImage(game.images[5], 10 + game.images[3].getWidth() + (expDigits * game.images[7].getWidth()) / 10, 222 + row * 15, 20);
                        break;

                    case 1:
                        // Kind 1 is the same row with image 4 as the label.
                        graphics.drawImage(game.images[3],10, 222 + row * 15, 20);
                        int goldDigits = drawNumberLeft(graphics, game.images[7], notice[1], 10 + game.images[3].getWidth(),222 + row * 15 + 3, 20);
                        graphics.drawImage(game.images[4], 10 + game.images[3].getWidth() + (goldDigits * game.images[7].getWidth()) / 10, 222 + row * 15, 20);
                        break;

                    case 2:
                        graphics.drawImage(game.images[3],10, 222 + row * 15, 20);
                        // Image 6 is a strip of 14 px rows, and notice[1] picks the row. For example,
                        // value 2 starts at y = 28.
                        drawRegionAt(graphics, game.images[6], 0, 14 * notice[1], game.images[6].getWidth(), 14, 0, 10 + game.images[3].getWidth(), 222 + row * 15, 20);
                        break;

                    case 3:
                        // Kind 3 is a single image with no value.
                        graphics.drawImage(game.images[12], 10, 222 + row * 15, 20);
                        break;
                    }
                }

            }
            // Fade covers from fadeMode go over the HUD. Mode 4 passes a colour whose top byte
            // drops by 15 per frameCount step, so frameCount 4 gives 0xC3000000.
            switch(fadeMode)
            {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, sceneWidth, sceneHeight);
                break;

            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 80);
                graphics.fillRect(0, 240, 240, 80);
                break;

            case 3:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 160);
                graphics.fillRect(0, 160, 240, 160);
                break;

            case 4:
                drawCentered(sceneWidth, sceneHeight, 0xff000000 - 0x0f000000 * frameCount);
                break;
            }
            // The banner is drawn after the covers, so a picture stays visible over a black
            // screen.
            drawBanner();
            switch(screenType)
            {
            case 100: 
            	break;
            case 10://cutscene
                // Only the first actor is drawn, and it advances one frame per paint.
                if(actors.size() > 0)
                {
                    Sprite sprite;
                    (sprite = (Sprite)actors.elementAt(0)).draw(graphics);
                    sprite.nextFrame();
                }
                break;

            case 0: 
            	break;

            case 1:
                break;

            case 33:
                drawUnitStats();
                break;

            case 44:
                // Crafting panel: the recipe list, then the product and both materials with their
                // required counts for recipe score. While frameCount is above 0 a message box is
                // drawn over it.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    drawItemList(graphics, items, offsetX + 72, offsetY + 125, cellWidth, cellHeight, 20, offsetX + 72, offsetY + 125, 150, 44, 2, 22, 70, game.images[19]);
                    TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[Cutscene.products[score]], offsetX + 88, offsetY + 67, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[Cutscene.firstMaterialIds[score]], offsetX + 52, offsetY + 96, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, digitsToGlyphs(Cutscene.firstMaterialCounts[score]), offsetX + 56, offsetY + 108, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[Cutscene.secondMaterialIds[score]], offsetX + 123, offsetY + 96, 0xffffff, 0x9a6845, 3, 0);
                    TextRenderer.getInstance().drawText(graphics, digitsToGlyphs(Cutscene.secondMaterialCounts[score]), offsetX + 125, offsetY + 108, 0xffffff, 0x9a6845, 3, 0);
                    if(frameCount > 0){
                        graphics.drawImage(game.images[28], 120, 160, 3);
                        centerAt(sceneWidth, game.images[28].getHeight());
                        TextRenderer.getInstance().drawText(graphics, message, 120, offsetY + 5, 0xffffff, 0x9a6845, 17, 0);
                    }
                }
                break;

            case 21:
            case 22:
            case 23:
                drawBottomBar();
                break;

            case 102:
                drawFade();
                break;

            case 53:
                // Choice menu. The box is sized to one row per choice and centred, the prompt row
                // is drawn one row above it, and the highlighted choice uses image 29 instead of
                // 28.
                int size = choiceList.size();
                int height = game.images[28].getHeight();
                centerAt(game.images[28].getWidth(), size * height);
                graphics.drawImage(game.images[28], offsetX, offsetY - height, 20);
                TextRenderer.getInstance().drawText(graphics, activeScript.textRows[activeScript.instructions[activeScript.phase].intArg1], 120, (offsetY - height) + (height - GameConstants.tileHeight) / 2, 0xfdfef9, 0x9a6845, 17, 1);
                int j;
                for(j = 0; j < size; j++)
                {
                    int choice[] = (int[])choiceList.elementAt(j);
                    if(score == j)
                        graphics.drawImage(game.images[29], offsetX, offsetY + j * height, 20);
                    else
                        graphics.drawImage(game.images[28], offsetX, offsetY + j * height, 20);
                    TextRenderer.getInstance().drawText(graphics, activeScript.textRows[choice[0]], offsetX + 10, (offsetY + j * height) + (height - GameConstants.tileHeight) / 2, 0xfdfef9, 0x9a6845, 20, 1);
                }

                break;

            case 54:
                if(sharedPanel != null)
                {
                    sharedPanel.setPosition(120, 160);
                    sharedPanel.draw(graphics);
                    sharedPanel.nextFrame();
                }
                break;

            case 45:
                if(minimapVisible)
                    drawMap(230, 240, 0);
                break;

            case 4:
                // byteArg1 1 blacks out the screen and draws the text in columns; byteArg1 0 with
                // a one-line text draws it in the message box. Any other case draws nothing.
                if(activeScript.instructions[activeScript.phase].byteArg1 == 1)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, sceneWidth, sceneHeight);
                    drawGlyphColumns(graphics, regions[0], 5, 165, cellHeight, 20, 5, 165, 230, GameConstants.tileHeight << 3, 8);
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 0 && regions[0].length == 1)
                {
                    graphics.drawImage(game.images[28], 120, 160, 3);
                    centerAt(sceneWidth, game.images[28].getHeight());
                    drawGlyphRows(graphics, regions[0], 120, 160, cellHeight, 3, offsetX + 5, offsetY + 7, 230, GameConstants.tileHeight, 1);
                }
                break;

            case 20:
                // The tip box uses the sizes that enterState 20 measured.
                drawPanel(cellHeight + 10, cellWidth * GameConstants.tileHeight + 10, 0, 0x8374f8, 0, 0xffe428, game.panelImages[0]);
                TextRenderer.getInstance().drawLines(graphics, regions[0], offsetX + 5, offsetY + 5, 0xfdfef9, 0x9a6845, 20, 1);
                break;

            case 32:
                drawMessage();
                break;

            case 29:
                // Status tab: the bars and numbers, the worn item names in each item's colour, and
                // the cursor image beside one of four slot rows 18 px apart.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    // Image 16 holds three bands of equal height, for hp, mp and exp.
                    graphics.drawRegion(game.images[16], 0, 0, (battle.player.hp * game.images[16].getWidth()) / battle.player.maxHp, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 61, 20);
                    graphics.drawRegion(game.images[16], 0, game.images[16].getHeight() / 3, (battle.player.mp * game.images[16].getWidth()) / battle.player.maxMp, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 77, 20);
                    // The exp bar is partial until exp reaches nextExp. At full exp the
                    // whole band is drawn from y = 8.
                    if(battle.player.exp < battle.player.nextExp)
                    {
                        graphics.drawRegion(game.images[16], 0, 2* game.images[16].getHeight() / 3, (battle.player.exp * game.images[16].getWidth()) / battle.player.nextExp, game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
                    } else
                    {
                        graphics.drawRegion(game.images[16], 0, 8 , game.images[16].getWidth(), game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.maxHp, offsetX + 128, offsetY + 55, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.hp, offsetX + 118, offsetY + 55, 0x14);
                    drawNumberLeft(graphics, game.images[7], battle.player.maxMp, offsetX + 128, offsetY + 70, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.mp, offsetX + 118, offsetY + 70, 0x14);
                    drawNumberLeft(graphics, game.images[7], battle.player.nextExp, offsetX + 125, offsetY + 86, 0x14);
                    drawNumberRight(graphics, game.images[7], battle.player.exp, offsetX + 118, offsetY + 86, 0x14);
                    if(battle.player.weapon != null && battle.player.weaponId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.weaponId], offsetX + 80, offsetY + 116, battle.player.weapon.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.armor != null && battle.player.armorId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.armorId], offsetX + 80, offsetY + 134, battle.player.armor.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.boots != null && battle.player.bootsId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.bootsId], offsetX + 80, offsetY + 152, battle.player.boots.color, 0x9a6845, 20, 0);
                    }
                    if(battle.player.accessory != null && battle.player.accessoryId >= 0)
                    {
                        TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.accessoryId], offsetX + 80, offsetY + 170, battle.player.accessory.color, 0x9a6845, 20, 0);
                    }
                    switch(score)
                    {
                    case 0:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 120, 17);
                        break;

                    case 1:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 138, 17);
                        break;

                    case 2:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 156, 17);
                        break;

                    case 3:
                        graphics.drawImage(game.images[19], offsetX + 148, offsetY + 174, 17);
                        break;
                    }
                }
                break;

            case 11:
            case 12:
                // Script fades. byteArg1 0 is full black. 1 and 2 close bars from top and bottom
                // at 8 or 16 px per delay step: delay 10 gives 80 px bars in mode 1 and 160 px in
                // mode 2, which covers the screen. 3 is a centred fade, whose top byte at delay 17
                // is 0xff - 17 × 15 = 0.
                if(activeScript.instructions[activeScript.phase].byteArg1 == 0)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, sceneWidth, sceneHeight);
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 1)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, delay << 3);
                    graphics.fillRect(0, 320 - (delay << 3), 240, delay << 3);
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, delay << 4);
                    graphics.fillRect(0, 320 - (delay << 4), 240, delay << 4);
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 3)
                    drawCentered(sceneWidth, sceneHeight, 0xff000000 - 0x0f000000 * delay);
                break;

            case 2:
                // The picture in slot 10 scrolls up as frameCount grows (y = 190 - frameCount),
                // clipped to a 130 px window. The skip label is clipped to the bottom-right
                // corner.
                graphics.setClip(5, 60, 240, 130);
                graphics.drawImage(game.images[10], 5, 190 - frameCount, 0x14);
                graphics.setClip(200, 280, 40, 40);
                TextRenderer.getInstance().drawText(graphics, textTable[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight, 0xfdfef9, 0x9a6845, 20, 0);
                break;

            case 3:
                drawBanner();
                // Text modes follow byteArg1: 0 plain columns, 1 either the line-by-line reveal or
                // columns chosen by the main script's byteArg2, and 2 the rising credits.
                if(activeScript.instructions[activeScript.phase].byteArg1 == 0)
                {
                    drawGlyphColumns(graphics, regions[0], 5, 165, cellHeight, 20, 5, 165, 230, GameConstants.tileHeight << 3, 8);
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 1)
                {
                    if(script.instructions[script.phase].byteArg2 == 2)
                    {
                        // lines appear one by one, every 15 ticks of the reveal timer
                        int totalHeight = regions[0].length * 15;
                        // Example with 4 lines: totalHeight is 60. scroll 60 shows only line
                        // 0. scroll 0 gives 4, which is clamped to the last index, 3.
                        int lastLine = (totalHeight - scroll) / 15;
                        if(lastLine == regions[0].length)
                            lastLine = regions[0].length - 1;
                        for(int line = 0; line <= lastLine; line++)
                        {
                            TextRenderer.getInstance().drawText(graphics, regions[0][line], 120, 180 + ((line * GameConstants.tileHeight) << 1), 0xfdfef9, 0x9a6845, 3, 0);
                            // Only the line currently being revealed gets the fading cover. The
                            // cover's alpha steps with scroll % 15.
                            if(line == lastLine)
                                fillImageArea(0, 180 + ((line * GameConstants.tileHeight) << 1) - GameConstants.tileHeight / 2, 240, GameConstants.tileHeight, 0xff000000 + 0x0f000000 * (scroll % 15));
                        }
                        graphics.setClip(200, 280, 40, 40);
                        TextRenderer.getInstance().drawText(graphics, textTable[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight - 2, 0xfdfef9, 0x9a6845, 20, 0);
                        graphics.setClip(0, 280, 40, 40);
                        TextRenderer.getInstance().drawText(graphics, textTable[90], 5, 320 - GameConstants.tileHeight - 2, 0xfdfef9, 0x9a6845, 20, 0);
                    } else
                    if(script.instructions[script.phase].byteArg2 == 1)
                    {
                        drawGlyphColumns(graphics, regions[0], GameConstants.textMargin / 2, 170, cellHeight, 20, GameConstants.textMargin / 2, 165, 250, GameConstants.tileHeight << 3, 8);
                    }
                } else
                if(activeScript.instructions[activeScript.phase].byteArg1 == 2)
                {
                    // Credits start at y 200 and rise one pixel per frameCount, shown nine rows at
                    // a time.
                    drawGlyphColumns(graphics, regions[0], 20, 320 - frameCount - 120, cellHeight, 20, 5, 100, 250, GameConstants.tileHeight * 9, 9);
                    graphics.setClip(200, 280, 40, 40);
                    TextRenderer.getInstance().drawText(graphics, textTable[51], 240 - (GameConstants.tileWidth << 1), 320 - GameConstants.tileHeight, 0xfdfef9, 0x9a6845, 20, 0);
                }
                break;

            case 24:
                centerAt(176, 208);
                if(sharedPanel != null)
                {
                    sharedPanel.draw(graphics);
                    sharedPanel.nextFrame();
                }
                break;

            case 25:
                // Buy grid, 5 columns, followed by the message box while score is above 0.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    drawEquipRows(graphics, items, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 150 - 55, 0, 5, 19, 184 - 92, game.images[19]);
                    if(items.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;

            case 5:
                // A non-negative byteArg1 means a speaker: the name plate in image 34 with region
                // 0 centred on it, plus the portrait when byteArg3 is not negative.
                if(activeScript.instructions[activeScript.phase].byteArg1 >= 0)
                {
                    setTopLeft(0, 320 - GameConstants.tileHeight * 3 - 20);
                    graphics.drawImage(game.images[34], 0, 320 - game.images[35].getHeight() - game.images[34].getHeight(), 0x14);
                    TextRenderer.getInstance().drawText(graphics, regions[0][0], game.images[34].getWidth() / 2, 320 - game.images[35].getHeight() - game.images[34].getHeight() / 2, 0xffffff, 0xc328f0, 3, 0);
                    if(activeScript.instructions[activeScript.phase].byteArg3 >= 0)
                    {
                        portrait.draw(graphics);
                        portrait.nextFrame();
                    }
                }
                setTopLeft(0, 320 - (GameConstants.tileHeight << 1) - 10);
                graphics.drawImage(game.images[35], 0, 320 - game.images[35].getHeight(), 0x14);
                // regions[score] selects the page of the message shown in the lower box.
                drawGlyphRows(graphics, regions[score], offsetX + 13, offsetY - 10, cellHeight, 20, offsetX + 13, offsetY - 10, 230, GameConstants.tileHeight << 1, 2);
                break;

            case 30:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    drawEquipRows(graphics, inventory, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 150 - 55, 3, 5, 19, 184 - 92, game.images[19]);
                    if(inventory.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;
            case 31:
                // Quest list: the main quest first, then side scripts. While score is below 5, up
                // to four side entries follow; later pages show five per page.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    if(score < 5)
                    {
                        TextRenderer.getInstance().drawText(graphics,script.textRows[script.instructions[script.phase].byteArg3],offsetX + 32,offsetY + 53,0xff0000,0xbc00,20,0);
                        if(activeScripts.size() > 0)
                        {
                            for(int i = 0; i < activeScripts.size(); i++)
                            {

                                if(i < 4)
                                {
                                    ScriptLoader sideScript = (ScriptLoader)activeScripts.elementAt(i);
                                    TextRenderer.getInstance().drawText(graphics,sideScript.textRows[sideScript.instructions[sideScript.phase].byteArg3],offsetX + 32,offsetY + 53 + 19 + i * 19,0xFFFFFF,0xbc00,20,0);
                                }
                            }
                        }
                    }
                    else
                    if(activeScripts.size() > 0)
                    {
                        // Later pages show scripts[page*5-1] onward, five per page. For example,
                        // score 7 gives page = 1, so indices 4 to 8 fill rows 0 to 4.
                        int page = score / 5;
                        for(int i = page * 5 - 1; i < activeScripts.size(); i++)
                        {
                            if(i < (page * 5 - 1) + 5)
                            {
                                ScriptLoader sideScript = (ScriptLoader)activeScripts.elementAt(i);
                                TextRenderer.getInstance().drawText(graphics,sideScript.textRows[sideScript.instructions[sideScript.phase].byteArg3],offsetX + 32,offsetY + 53 + (i - page * 5 + 1) * 19,0xFFFFFF,0xbc00,20,0);
                            }
                        }

                    }
                    // The cursor sits beside row score % 5, with rows 19 px apart.
                    switch(score % 5)
                    {
                    case 0:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 55, 20);
                        break;

                    case 1:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 74, 20);
                        break;

                    case 2:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 93, 20);
                        break;

                    case 3:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 112, 20);
                        break;

                    case 4:
                        graphics.drawImage(game.images[19], offsetX + 142, offsetY + 131, 20);
                        break;
                    }
                    drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                }
                break;

            case 19:
                // Centred text box showing the current page two rows at a time.
                graphics.drawImage(game.images[27], 120, 160, 3);
                centerAt(sceneWidth, game.images[27].getHeight());
                drawGlyphRows(graphics, regions[score], offsetX + 5, offsetY + 5, cellHeight, 20, offsetX + 5, offsetY + 5, 230, GameConstants.tileHeight << 1, 2);
                break;

            case 98:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    // The bar image is cut to volume percent of its width, so 50 on a 120 px image
                    // shows 60 px; the number is printed with an F glyph after it.
                    graphics.drawRegion(game.images[17], 0, 0, (game.images[17].getWidth() * game.volume) / 100, game.images[17].getHeight(), 0, offsetX + 41, offsetY + 101, 20);
                    drawNumber(graphics, game.volume, 120, 161, 0xffffff, 3);
                    TextRenderer.getInstance().drawText(graphics, new int[]{'F'}, 130, 161, 0xffffff, 0, 3, 0);
                }
                break;

            case 40:
                break;

            case 46:
                // Option screen: flagA and flagB pick textTable[52] or textTable[53] for the
                // second and third rows.
                centerAt(176, 208);
                if(dialogPanel != null)
                {
                    dialogPanel.draw(graphics);
                    dialogPanel.nextFrame();
                    dialogPanel.nextFrame();
                    TextRenderer.getInstance().drawText(graphics, BaseScreen.textTable[54], offsetX + 88, offsetY + 55, 0xfdfef9, 0x2233b2, 3, 1);
                    if(GameConstants.flagA)
                    {
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.textTable[52], offsetX + 88, offsetY + 105, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    else{
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.textTable[53], offsetX + 88, offsetY + 105, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    if(GameConstants.flagB)
                    {
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.textTable[52], offsetX + 88, offsetY + 150, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    else{
                        TextRenderer.getInstance().drawText(graphics, BaseScreen.textTable[53], offsetX + 88, offsetY + 150, 0xfdfef9, 0x2233b2, 3, 1);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.lives, offsetX + 77, offsetY + 178, 0x14);
                }
                break;

            case 26:
                // Sell grid, 4 columns, with the held count of the selected entry.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    drawEquipRows(graphics, items, offsetX + 48, offsetY + 53, cellWidth, cellHeight, 20, offsetX + 48, offsetY + 53, 140, 129 - 53, 1, 4, 19, 184 - 92, game.images[19]);
                    if(items.size() > 0)
                    {
                        Effect selectedItem = (Effect)items.elementAt(cellHeight * 4 + cellWidth);
                        TextRenderer.getInstance().drawText(graphics, textTable[37], offsetX + 50, offsetY + 54 + 75, 0xfdfef9, 0, 20, 1);
                        TextRenderer.getInstance().drawText(graphics, digitsToGlyphs(selectedItem.count), (offsetX + 50) + 60, offsetY + 54 + 75, 0xfdfef9, 0x196015, 20, 1);
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - 8 - GameConstants.tileWidth, offsetY + 153, 20, 124, GameConstants.tileHeight + 2);
                    }
                }
                drawFooterMessage();
                break;

            case 27:
                dialog.draw(graphics);
                dialog.nextFrame();
                break;

            case 28:
                drawHealthBars();
                break;

            case 41:
                ScoreSubmitter.getInstance().paint(graphics);
                break;

            case 42:
                break;

            case 99:
                // Black wipe growing from the left with width 240 × frameCount / 10, so 5 gives
                // 120 px and 10 covers the screen.
                graphics.setColor(0);
                graphics.fillRect(0, 0, (240 * frameCount) / 10, 320);
                break;

            case 103:
                drawFade();
                break;

            case 104:
                drawCentered(sceneWidth, sceneHeight, 0xff000000 - 0x0f000000 * delay);
                break;

            case 55:
                // Recovery item screen: status bars, the 3-column item grid and the lives count.
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                    drawHealthBars();
                    drawInventoryGrid(graphics, items, offsetX + 22, offsetY + 100, cellWidth, cellHeight, 20, offsetX + 22, offsetY + 100, 20 + 113, 46, 3, 10, 23, 28, null);
                    if(items.size() > 0)
                    {
                        drawNumberCentered(graphics, panelImage, (offsetX + 160) - GameConstants.tileWidth, offsetY + 167, 20, 142, GameConstants.tileHeight + 2);
                    }
                    drawNumberLeft(graphics, game.images[7], battle.player.lives, offsetX + 85, offsetY + 192, 0x14);
                }
                drawFooterMessage();
                break;

            case 56:
                centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    if(screenType == 28)
                        dialog.nextFrame();
                    drawHealthBars();
                    if(level == 0)
                    {
                        graphics.drawImage(game.images[19], offsetX + 53, offsetY + 125, 0x14);
                        if(panelImage != null)
                        {
                            drawNumberCentered(graphics, panelImage, (offsetX + 160) - GameConstants.tileWidth, offsetY + 167, 20, 142, GameConstants.tileHeight + 2);
                        }
                    }
                    else
                    if(level == 1)
                        drawUnitStats();
                    drawNumberLeft(graphics, game.images[7], battle.player.lives, offsetX + 85, offsetY + 192, 0x14);
                }
                drawFooterMessage();
                break;

            case 34:
            	// Prompts 34, 37 and 38 share one layout: the system menu behind, a box with the
            	// title from textTable 30, 35 or 36, and the soft key labels 1 and 2 at the left
            	// and right.
            	drawMessage(); 
            	graphics.drawImage(game.images[27], 120, 160, 3);
            	centerAt(sceneWidth, game.images[27].getHeight());
            	TextRenderer.getInstance().drawText(graphics, textTable[30], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);
            	TextRenderer.getInstance().drawText(graphics, textTable[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, textTable[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
                break;  
            case 35:
            	centerAt(176, 208);
                if(dialog != null)
                {
                    dialog.draw(graphics);
                    dialog.nextFrame();
                }
            	break;
            case 36:
            	drawInfoPanel();
            	break;
            case 37:
            	drawMessage(); 
	        	graphics.drawImage(game.images[27], 120, 160, 3);
	        	centerAt(sceneWidth, game.images[27].getHeight());
	        	TextRenderer.getInstance().drawText(graphics, textTable[35], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);     
	        	TextRenderer.getInstance().drawText(graphics, textTable[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, textTable[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
                break;
            case 38:
        	drawMessage(); 
	        	graphics.drawImage(game.images[27], 120, 160, 3);
	        	centerAt(sceneWidth, game.images[27].getHeight());
	        	TextRenderer.getInstance().drawText(graphics, textTable[36], 120, offsetY+5, 0xffffff, 0x9a6845, 17, 0);     
	        	TextRenderer.getInstance().drawText(graphics, textTable[1], 5, offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	TextRenderer.getInstance().drawText(graphics, textTable[2], 240-(GameConstants.tileHeight<<1), offsetY+8+ GameConstants.tileHeight, 0xffffff, 0x9a6845, 20, 0);
            	break;
        }
    }
   


  // Draws the minimap, scaled so that the whole map fits on screen.
  private void drawMap(int xco, int yco, int width) {
    graphics.setClip(0, 0, sceneWidth, sceneHeight);

    // Cell size is the space each map tile gets, 230 px across the columns and 240 px down the
    // rows. 60 columns and 40 rows give 3 by 6.
    int cellW = 230 / battle.mapCols;
    int cellH = 240 / battle.mapRows;

    // Maps taller than 240 or wider than 230 tiles get a zero cell size; they print a message and
    // return without drawing.
    if (battle.mapRows > 240) {
      System.out.println(" \u5730\u56fe\u592a\u9ad8\uff0c\u65e0\u6cd5\u7ed8\u5236!~");

      return;
    }

    if (battle.mapCols > 230) {
      System.out.println(" \u5730\u56fe\u592a\u5bbd\uff0c\u65e0\u6cd5\u7ed8\u5236!~");

      return;
    }

    // Keeps each minimap cell within a 2:1 aspect ratio either way. For example, cellW 6 and
    // cellH 2 become cellW 4.
    if (cellW > cellH << 1) {
      cellW = cellH << 1;
    }

    if (cellH > cellW << 1) {
      cellH = cellW << 1;
    }

    // Cells are also capped at 3 px, so the 3 by 6 example ends as 3 by 3.
    if (cellW > 3) {
      cellW = 3;
    }

    if (cellH > 3) {
      cellH = 3;
    }

    // The frame is 4 px larger than the grid and centred, and the grid starts 1 px inside it.
    centerAt(cellW * battle.mapCols + 4, cellH * battle.mapRows + 4);
    graphics.drawImage(battle.overlayImage, 120, 160, 3);
    offsetX++;
    offsetY++;

    for (int j = 0; j < battle.collisionGrid.length; j++) {
      for (int k = 0; k < battle.collisionGrid[j].length; k++) {
        // Tile codes 1, 3 and 4 are drawn white and code 2 light yellow (0xFFFF66); other codes
        // leave the frame image showing.
        if ((battle.collisionGrid[j][k] == 1) || (battle.collisionGrid[j][k] == 3) || (battle.collisionGrid[j][k] == 4)) {
          graphics.setColor(16777215);
          graphics.fillRect(offsetX + (k * cellW), offsetY + (j * cellH), cellW, cellH);
        }

        if (battle.collisionGrid[j][k] == 2) {
          graphics.setColor(16777062);
          graphics.fillRect(offsetX + (k * cellW), offsetY + (j * cellH), cellW, cellH);
        }
      }
    }

    // The hero's tile gets a red bar and a pulsing ring.
    int tileCol = battle.player.posX / battle.tileWidth;
    int tileRow = battle.player.posY / battle.tileHeight;
    // timer runs from 1 to 6. The ring is 14, 18 or 22 px across for values up to 2, up to 4 and
    // up to 6.
    timer %= 6;
    timer++;
    graphics.setColor(16711680);
    graphics.fillRect(offsetX + (tileCol * cellW), offsetY + (tileRow * cellH) - 4, 3, 7);

    if (timer <= 2) {
      graphics.setColor(0);
      graphics.drawArc(offsetX + (tileCol * cellW) - 7, offsetY + (tileRow * cellH) - 10, 14, 14, 0, 360);
    } else if (timer <= 4) {
      graphics.setColor(65280);
      graphics.drawArc(offsetX + (tileCol * cellW) - 9, offsetY + (tileRow * cellH) - 12, 18, 18, 0, 360);
    } else if (timer <= 6) {
      graphics.setColor(255);
      graphics.drawArc(offsetX + (tileCol * cellW) - 11, offsetY + (tileRow * cellH) - 14, 22, 22, 0, 360);
    }

    graphics.setColor(16711680);

    // Markers: undefeated turrets are red, enabled levers blue, enabled keepers magenta, beacons
    // 0xAA7F2A bars, and portals green.
    if (battle.turrets.size() > 0) {
      for (int j = 0; j < battle.turrets.size(); j++) {
        Monster obj;

        if (!(obj = (Monster)battle.turrets.elementAt(j)).defeated) {
          tileCol = obj.posX / battle.tileWidth;
          tileRow = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (tileCol * cellW), offsetY + (tileRow * cellH) - 6, 3, 8);
        }
      }
    }

    graphics.setColor(255);

    if (battle.levers.size() > 0) {
      for (int j = 0; j < battle.levers.size(); j++) {
        Marker2 obj;

        if ((obj = (Marker2)battle.levers.elementAt(j)).enabled) {
          tileCol = obj.posX / battle.tileWidth;
          tileRow = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (tileCol * cellW), offsetY + (tileRow * cellH) - 5, 3, 6);
        }
      }
    }

    graphics.setColor(16711935);

    if (battle.keepers.size() > 0) {
      for (int j = 0; j < battle.keepers.size(); j++) {
        Companion obj;

        // Only enabled keepers are marked.
        if ((obj = (Companion)battle.keepers.elementAt(j)).enabled) {
          tileCol = obj.posX / battle.tileWidth;
          tileRow = obj.posY / battle.tileHeight;
          graphics.fillRect(offsetX + (tileCol * cellW), offsetY + (tileRow * cellH) - 5, 3, 6);
        }
      }
    }

    graphics.setColor(11173674);

    if (battle.beacons.size() > 0) {
      for (int j = 0; j < battle.beacons.size(); j++) {
        Beacon obj;
        // Beacons are drawn unconditionally as a horizontal bar centred on the tile.
        tileCol = (obj = (Beacon)battle.beacons.elementAt(j)).posX / battle.tileWidth;
        tileRow = obj.posY / battle.tileHeight;
        graphics.fillRect(offsetX + (tileCol * cellW) - 5, offsetY + (tileRow * cellH) - 1, 10, 3);
      }
    }

    graphics.setColor(65280);

    if (battle.portals.size() > 0) {
      for (int j = 0; j < battle.portals.size(); j++) {
        Building obj;

        // Only portals that lead to a map are shown.
        if ((obj = (Building)battle.portals.elementAt(j)).targetMap >= 0) {
          tileCol = obj.drawX / battle.tileWidth;
          tileRow = obj.drawY / battle.tileHeight;
          graphics.fillRect(offsetX + (tileCol * cellW), offsetY + (tileRow * cellH) - 7, 3, 8);
        }
      }
    }

    // The clip goes back to the full screen for later drawing.
    graphics.setColor(4081246);
    graphics.setClip(0, 0, sceneWidth, sceneHeight);
  }

  /**
   * -16777216 is 0xff000000 and 251658240 is 0x0f000000, so this is the same fade colour as state
   * 104: delay 12 gives top byte 0xff - 180 = 0x4B.
   */
  private void drawFade() {
    drawCentered(sceneWidth, sceneHeight, -16777216 - 251658240 * delay);
  }

  /**
   * Draws up to ten help lines starting at frameCount, one tileHeight apart from 31 px below the
   * panel top. Lines past the end are skipped.
   */
  public final void drawInfoPanel() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.nextFrame();

      for (int i = frameCount; i < frameCount + 10; i++) {
        if (i < regions[0].length) {
          TextRenderer.getInstance().drawText(graphics, regions[0][i], 120, offsetY + 31 + (i - frameCount) * GameConstants.tileHeight,
                  16777215, 10119237, 17, 0);
        }
      }
    }
  }

  /**
   * System menu panel, plus a message box over it while frameCount counts down.
   */
  private void drawMessage() {
    centerAt(176, 208);

    if (dialogPanel != null) {
      dialogPanel.draw(graphics);
      dialogPanel.nextFrame();
    }

    if (frameCount > 0) {
      graphics.drawImage(game.images[28], 120, 160, 3);
      centerAt(sceneWidth, game.images[28].getHeight());
      TextRenderer.getInstance().drawText(graphics, message, 120, offsetY + 5,
              16777215, 10119237, 17, 0);
    }
  }

  /**
   * Shows attack, defense and speed, the item worn in the slot given by frameCount, and the
   * candidate items in a 3-column list when there are any.
   */
  private void drawUnitStats() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.nextFrame();
      drawNumberLeft(graphics, game.images[7], battle.player.attack, offsetX + 118, offsetY + 54, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.defense, offsetX + 118, offsetY + 72, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.speed, offsetX + 118, offsetY + 92, 20);

      int j = 0;

      // frameCount picks the equipment slot: 0 weapon, 1 armor, 2 boots, 3 accessory. The slot also
      // sets the glyph index j; any other value leaves j at 0.
      switch (frameCount) {
        case 0:

          // A slot name is drawn only when the item exists and its id can index Effect.nameGlyphs.
          if ((battle.player.weapon != null) && (battle.player.weaponId >= 0)) {
            TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.weaponId], offsetX + 91, offsetY + 111,
                    battle.player.weapon.color, 10119237, 3, 1);
          }

          j = 57;

          break;

        case 1:

          if ((battle.player.armor != null) && (battle.player.armorId >= 0)) {
            TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.armorId], offsetX + 90, offsetY + 111,
                    battle.player.armor.color, 10119237, 3, 1);
          }

          j = 25;

          break;

        case 2:

          if ((battle.player.boots != null) && (battle.player.bootsId >= 0)) {
            TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.bootsId], offsetX + 90, offsetY + 111,
                    battle.player.boots.color, 10119237, 3, 1);
          }

          j = 26;

          break;

        case 3:

          if ((battle.player.accessory != null) && (battle.player.accessoryId >= 0)) {
            TextRenderer.getInstance().drawText(graphics, Effect.nameGlyphs[battle.player.accessoryId], offsetX + 90, offsetY + 111,
                    battle.player.accessory.color, 10119237, 3, 1);
          }

          j = 27;

          break;
      }

      // The slot's label from textTable is drawn on three rows 18 px apart.
      TextRenderer.getInstance().drawText(graphics, textTable[j], offsetX + 40, offsetY + 137, 3602827, 0,
              3, 1);
      TextRenderer.getInstance().drawText(graphics, textTable[j], offsetX + 40, offsetY + 155, 3602827, 0,
              3, 1);
      TextRenderer.getInstance().drawText(graphics, textTable[j], offsetX + 40, offsetY + 173, 3602827, 0,
              3, 1);

      if (items.size() > 0) {
        drawItemList(graphics, items, offsetX + 85, offsetY + 131, cellWidth, cellHeight, 20, offsetX + 85, offsetY + 131, 100,
                54, 3, 18, 50, game.images[19]);
      }
    }
  }

  /**
   * Each bar crops its third of image 16 by value over maximum: hp 45 of 90 on a 120 px image
   * draws 60 px. The numbers sit beside the bars, and attack, defense and speed below them.
   */
  private void drawHealthBars() {
    centerAt(176, 208);

    if (dialog != null) {
      dialog.draw(graphics);
      dialog.nextFrame();
      graphics.drawRegion(game.images[16], 0, 0, battle.player.hp * game.images[16].getWidth() / battle.player.maxHp,
              game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 61, 20);
      graphics.drawRegion(game.images[16], 0, game.images[16].getHeight() / 3, battle.player.mp * game.images[16].getWidth() / battle.player.maxMp,
              game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 77, 20);

      if (battle.player.exp < battle.player.nextExp) {
        graphics.drawRegion(game.images[16], 0, 2 * game.images[16].getHeight() / 3, battle.player.exp * game.images[16].getWidth() / battle.player.nextExp,
                game.images[16].getHeight() / 3, 0, offsetX + 93, offsetY + 93, 20);
      } else {
        graphics.drawRegion(game.images[16], 0, 8, game.images[16].getWidth(), game.images[16].getHeight() / 3,
                0, offsetX + 93, offsetY + 93, 20);
      }

      drawNumberLeft(graphics, game.images[7], battle.player.maxHp, offsetX + 128, offsetY + 55, 20);
      drawNumberRight(graphics, game.images[7], battle.player.hp, offsetX + 118, offsetY + 55,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.maxMp, offsetX + 128, offsetY + 70, 20);
      drawNumberRight(graphics, game.images[7], battle.player.mp, offsetX + 118, offsetY + 70,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.nextExp, offsetX + 125, offsetY + 86, 20);
      drawNumberRight(graphics, game.images[7], battle.player.exp, offsetX + 118, offsetY + 86,
              20);
      drawNumberLeft(graphics, game.images[7], battle.player.attack, offsetX + 95, offsetY + 120, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.defense, offsetX + 95, offsetY + 138, 20);
      drawNumberLeft(graphics, game.images[7], battle.player.speed, offsetX + 95, offsetY + 156, 20);
    }
  }

  /**
   * Draws the banner and advances it one frame; with no banner nothing happens.
   */
  private void drawBanner() {
    if (bannerSprite != null) {
      bannerSprite.draw(graphics);
      bannerSprite.nextFrame();
    }
  }

  /**
   * score above 0 is the message timer of the grid screens, counted down in onUpdate; while it
   * runs the message box covers the centre.
   */
  private void drawFooterMessage() {
    if (score > 0) {
      graphics.drawImage(game.images[28], 120, 160, 3);
      centerAt(sceneWidth, game.images[28].getHeight());
      TextRenderer.getInstance().drawText(graphics, message, 120, offsetY + 5,
              16777215, 10119237, 17, 0);
    }
  }

  /**
   * NPC and shop text: the name plate with region 0's first row, then the text box with two rows
   * of regions[score] from window cellHeight.
   */
  private void drawBottomBar() {
    setTopLeft(0, 320 - GameConstants.tileHeight * 3 - 20);

    graphics.drawImage(game.images[34], 0, 320 - game.images[35].getHeight() - game.images[34].getHeight(), 20);
    TextRenderer.getInstance().drawText(graphics, regions[0][0], game.images[34].getWidth() / 2,
            320 - game.images[35].getHeight() - game.images[34].getHeight() / 2, 16777215, 12790000,
            3, 0);
    setTopLeft(0, 320 - (GameConstants.tileHeight << 1) - 10);

    graphics.drawImage(game.images[35], 0, 320 - game.images[35].getHeight(), 20);
    drawGlyphRows(graphics, regions[score], offsetX + 13, offsetY - 10, cellHeight, 20, offsetX + 13,
            offsetY - 10, 230, GameConstants.tileHeight << 1, 2);
  }


   public final void onUpdate() {
      // tick counts 0..200 and wraps to 0; every 20th tick the oldest entry in notices is
      // dropped, so queued notices age out at one per 20 frames.
      if(super.tick < 200) {
         super.tick++;
         if(this.tick % 20 == 0 && this.notices.size() > 0) {
            this.notices.removeElementAt(0);
         }
      } else {
         this.tick = 0;
      }

      // Auto-use a recovery item when HP or MP drops below the configured percentage;
      // an HP item used this frame skips the MP check.
      autoRecover:
      if(super.game.autoMode && this.battle.player.hp > 0) {
         if(this.battle.player.hp < this.battle.player.maxHp * super.game.thresholdPercent / 100 && this.inventory.size() > 0) {
            for(int i = 0; i < this.inventory.size(); i++) {
               // Items are read from game.battleScene.inventory while the loop bound is
               // this.inventory, so both must refer to the same list or indices can run out of
               // range.
               Effect item = (Effect)super.game.battleScene.inventory.elementAt(i);
               if(Effect.typeTable[item.id] == 0) {
                  int hpGained = Effect.hpTable[item.id];
                  this.battle.player.hp += Effect.hpTable[item.id];
                  if(this.battle.player.hp > this.battle.player.maxHp) {
                     hpGained -= this.battle.player.hp - this.battle.player.maxHp;
                     this.battle.player.hp = this.battle.player.maxHp;
                  }

                  this.battle.player.setDamageDisplay(hpGained, (byte)0);
                  removeItem(item);
                  break autoRecover;
               }
            }
         }

         // Same rule for MP, using type 1 and mpTable; reached only when no HP item was
         // used this frame.
         if(this.battle.player.mp < this.battle.player.maxMp * super.game.thresholdPercent / 100 && this.inventory.size() > 0) {
            for(int i = 0; i < this.inventory.size(); i++) {
               Effect item = (Effect)super.game.battleScene.inventory.elementAt(i);
               if(Effect.typeTable[item.id] == 1) {
                  int mpGained = Effect.mpTable[item.id];
                  this.battle.player.mp += Effect.mpTable[item.id];
                  if(this.battle.player.mp > this.battle.player.maxMp) {
                     mpGained -= this.battle.player.mp - this.battle.player.maxMp;
                     this.battle.player.mp = this.battle.player.maxMp;
                  }

                  this.battle.player.setDamageDisplay(mpGained, (byte)1);
                  removeItem(item);
                  break;
               }
            }
         }
      }

      // Set when a side script's trigger fires, so the map update ends this frame.
      boolean hasScript = false;
      int key;
      switch(this.screenType) {
         // Map state: the world steps first, then triggers are checked in the order main script,
         // active side scripts, pending side scripts. The first that fires becomes activeScript,
         // and state 1 runs it.
         case 0:
            this.battle.update();
            if(checkTrigger(script)) {
               this.activeScript = script;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScripts.size() > 0) {
               for(int i = 0; i < this.activeScripts.size(); i++) {
                  ScriptLoader sideScript = (ScriptLoader)this.activeScripts.elementAt(i);
                  if(checkTrigger(sideScript)) {
                     this.activeScript = sideScript;
                     hasScript = true;
                     break;
                  }
               }
            }

            if(!hasScript && this.pendingScripts.size() > 0) {
               for(int i = 0; i < this.pendingScripts.size(); i++) {
                  ScriptLoader sideScript = (ScriptLoader)this.pendingScripts.elementAt(i);
                  if(checkTrigger(sideScript)) {
                     this.activeScript = sideScript;
                     hasScript = true;
                     break;
                  }
               }
            }

            if(hasScript) {
               init(this.screenType, (byte)1);
               return;
            }

            // No script fired: the held input key is polled into animType and turned into a walk
            // or attack, with -1 meaning nothing is held.
            this.battle.player.animType = Input.getInstance().pollKey();
            if(this.battle.player.animType == -1) {
               return;
            }

            switch(this.battle.player.animType) {
               case 1:
                  return;
               case 4:
                  doMove((byte)1);
                  return;
               case 5:
                  // Key 5 opens state 9 only while the player's action is 0.
                  if(this.battle.player.action != 0) {
                     return;
                  }

                  doMove((byte)9);
                  return;
               case 6:
                  doMove((byte)15);
                  return;
               case 8:
                  return;
               default:
                  return;
            }
         case 1:
            // Script state: when the active script's trigger no longer holds, the map resumes.
            // Otherwise the main script reloads its dialog file whenever the instruction's prefix
            // differs from the loaded one, and then the instruction runs.
            if(!checkTrigger(this.activeScript)) {
               if(this.activeScript == script) {
                  System.out.println(new StringBuffer("运行脚本").append(script.phase).toString());
               }

               init(this.screenType, (byte)0);
               return;
            }

            if(this.activeScript == script && this.activeScript.instructions[this.activeScript.phase].prefix != BaseScreen.currentDialog) {
               BaseScreen.currentDialog = this.activeScript.instructions[this.activeScript.phase].prefix;
               loadDialog();
            }

            runScript(this.activeScript);
            return;
         case 2:
            // Picture state: waits for the banner's one-shot animation, counting frameCount
            // meanwhile.
            if(this.bannerSprite.isAnimationEnd()) {
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               System.out.println("开场");
               return;
            }

            super.frameCount++;
            return;
         case 3:
            // byteArg1 0 or 1 reveals text; byteArg1 2 scrolls credits.
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 < 2) {
               if(script.instructions[script.phase].byteArg1 == 1) {
                  if(script.instructions[script.phase].byteArg2 == 2) {
                     // The line-by-line mode counts scroll down to 0 and moves the banner left in
                     // step, then ends the instruction.
                     if(this.scroll > 0) {
                        this.scroll--;
                        if(this.fastMode) {
                           this.scroll -= 2;
                        }

                        if(this.bannerSprite != null) {
                           key = this.bannerSprite.getX() - 1;
                           if(this.fastMode) {
                              key -= 2;
                           }

                           this.bannerSprite.setPosition(key, this.bannerSprite.getY());
                        }

                        return;
                     }

                     this.activeScript.phase++;
                     init(this.screenType, (byte)1);
                     return;
                  }

                  // Typewriter mode shows one more glyph per frame and waits 10 frames after the
                  // last one, so 20 glyphs take 30 frames.
                  if(this.scroll < this.activeScript.textRows[this.activeScript.instructions[this.activeScript.phase].intArg1].length + 10) {
                     this.scroll++;
                     setRegion(this.activeScript.textRows[this.activeScript.instructions[this.activeScript.phase].intArg1], this.scroll, 240 - GameConstants.spriteSize);
                     return;
                  }

                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
                  return;
               }

               if(this.scroll < this.activeScript.textRows[this.activeScript.instructions[this.activeScript.phase].intArg1].length + 10) {
                  this.scroll++;
                  setRegion(this.activeScript.textRows[this.activeScript.instructions[this.activeScript.phase].intArg1], this.scroll, 240 - GameConstants.spriteSize);
                  return;
               }

               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 2) {
               // Credits: frameCount and scroll rise together until frameCount reaches lines + 88,
               // then scroll alone rises until lines + 120.
               if(super.frameCount < regions[0].length + 88) {
                  this.scroll++;
                  super.frameCount++;
                  return;
               }

               if(this.scroll < regions[0].length + 120) {
                  this.scroll++;
                  return;
               }

               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }
            break;
         case 4:
            // Shows the text for 20 frames, then moves on.
            if(this.score < 20) {
               this.score++;
               return;
            }

            this.activeScript.phase++;
            init(this.screenType, (byte)1);
            return;
         case 6:
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 0) {
               // If the player is not in action 1 or 15, a walk toward the target x is started:
               // it chases when left of the target and goes idle-left otherwise.
               if(this.battle.player.action != 1 && this.battle.player.action != 15) {
                  this.battle.player.action = 0;
                  if(this.battle.player.posX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
                     this.battle.player.setDirection(GameConstants.STATE_CHASE);
                     doMove((byte)15);
                     return;
                  }

                  this.battle.player.setDirection(GameConstants.STATE_IDLE);
                  doMove((byte)1);
                  return;
               }

               // Facing IDLE, the hero moves toward smaller x and stops once at or past the
               // target; facing CHASE, toward larger x.
               if(this.battle.player.direction == GameConstants.STATE_IDLE) {
                  if(this.battle.player.posX <= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                     this.battle.applyAction((byte)0, this.battle.player);
                     this.activeScript.phase++;
                     init(this.screenType, (byte)1);
                  }
               } else if(this.battle.player.direction == GameConstants.STATE_CHASE && this.battle.player.posX >= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                  this.battle.applyAction((byte)0, this.battle.player);
                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1) {
               // A lever, boss or trap from matches moves moveSpeed per frame along its facing, is
               // clamped at the target x, and the phase advances once it arrives.
               if(this.matches.size() > 0) {
                  Marker2 lever;
                  if((lever = (Marker2)this.matches.elementAt(0)).direction == GameConstants.STATE_IDLE) {
                     lever.posX -= GameConstants.moveSpeed;
                     if(lever.posX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        lever.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                     }

                     if(lever.posX <= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        lever.sprite.setAnimation(0);
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  } else if(lever.direction == GameConstants.STATE_CHASE) {
                     lever.posX += GameConstants.moveSpeed;
                     if(lever.posX > this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        lever.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                     }

                     if(lever.posX >= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        lever.sprite.setAnimation(0);
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 3) {
                  if(this.matches.size() > 0) {
                     Monster boss;
                     if((boss = (Monster)this.matches.elementAt(0)).direction == GameConstants.STATE_IDLE) {
                        boss.posX -= GameConstants.moveSpeed;
                        if(boss.posX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
                           boss.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                        }

                        if(boss.posX <= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                           boss.cooldown = 1;
                           boss.setState((byte)0);
                           this.activeScript.phase++;
                           init(this.screenType, (byte)1);
                        }
                     } else if(boss.direction == GameConstants.STATE_CHASE) {
                        boss.posX += GameConstants.moveSpeed;
                        if(boss.posX > this.activeScript.instructions[this.activeScript.phase].intArg1) {
                           boss.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                        }

                        if(boss.posX >= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                           boss.cooldown = 1;
                           boss.setState((byte)0);
                           this.activeScript.phase++;
                           init(this.screenType, (byte)1);
                        }
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 4 && this.matches.size() > 0) {
                  Monster2 trap;
                  if((trap = (Monster2)this.matches.elementAt(0)).direction == GameConstants.STATE_IDLE) {
                     trap.posX -= GameConstants.moveSpeed;
                     if(trap.posX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        trap.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                     }

                     if(trap.posX <= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        trap.cooldown = 1;
                        trap.setState((byte)0);
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  } else if(trap.direction == GameConstants.STATE_CHASE) {
                     trap.posX += GameConstants.moveSpeed;
                     if(trap.posX > this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        trap.posX = (short)this.activeScript.instructions[this.activeScript.phase].intArg1;
                     }

                     if(trap.posX >= this.activeScript.instructions[this.activeScript.phase].intArg1) {
                        trap.cooldown = 1;
                        trap.setState((byte)0);
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  }
               }
            }

            // The world steps every frame while anything moves.
            this.battle.update();
            return;
         case 7:
            this.battle.update();
            // -99 in scriptKey means waiting for the player to settle; either action 24 or
            // 0 ends the wait.
            if(BaseScreen.scriptKey == -99) {
               if(this.battle.player.action == 24) {
                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
                  return;
               }

               if(this.battle.player.action == 0) {
                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
                  return;
               }
            }
            break;
         case 8:
            // The camera pans toward (intArg1, intArg2) by twice hitboxSize per axis each frame and
            // is clamped so it never passes the target; the phase advances only when both axes
            // match.
            if(this.battle.cameraX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
               this.battle.cameraX += GameConstants.hitboxSize << 1;
               if(this.battle.cameraX > this.activeScript.instructions[this.activeScript.phase].intArg1) {
                  this.battle.cameraX = this.activeScript.instructions[this.activeScript.phase].intArg1;
               }
            } else {
               this.battle.cameraX -= GameConstants.hitboxSize << 1;
               if(this.battle.cameraX < this.activeScript.instructions[this.activeScript.phase].intArg1) {
                  this.battle.cameraX = this.activeScript.instructions[this.activeScript.phase].intArg1;
               }
            }

            if(this.battle.cameraY < this.activeScript.instructions[this.activeScript.phase].intArg2) {
               this.battle.cameraY += GameConstants.hitboxSize << 1;
               if(this.battle.cameraY > this.activeScript.instructions[this.activeScript.phase].intArg2) {
                  this.battle.cameraY = this.activeScript.instructions[this.activeScript.phase].intArg2;
               }
            } else {
               this.battle.cameraY -= GameConstants.hitboxSize << 1;
               if(this.battle.cameraY < this.activeScript.instructions[this.activeScript.phase].intArg2) {
                  this.battle.cameraY = this.activeScript.instructions[this.activeScript.phase].intArg2;
               }
            }

            if(this.battle.cameraX == this.activeScript.instructions[this.activeScript.phase].intArg1 && this.battle.cameraY == this.activeScript.instructions[this.activeScript.phase].intArg2) {
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 9:
            // Waits for the chosen actor's current animation to end. byteArg1 picks the hero (0),
            // a lever (1), a boss (3), a trap (4) or a decoration (5).
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 0) {
               if(this.battle.player.sprite.isAnimationEnd()) {
                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1) {
               Marker2 lever;
               if(this.matches.size() > 0 && (lever = (Marker2)this.matches.elementAt(0)).sprite.isAnimationEnd()) {
                  lever.sprite.setAnimation(0);
                  this.activeScript.phase++;
                  init(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 3) {
                  if(this.matches.size() > 0) {
                     Monster boss;
                     // An actor outside the 240 by 320 camera rectangle has its frame stepped
                     // here.
                     if(!MapManager.intersects((boss = (Monster)this.matches.elementAt(0)).left, boss.top, boss.width, boss.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                        boss.sprite.nextFrame();
                     }

                     if(boss.sprite.isAnimationEnd()) {
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 4) {
                  if(this.matches.size() > 0) {
                     Monster2 trap;
                     if(!MapManager.intersects((trap = (Monster2)this.matches.elementAt(0)).startX, trap.startY, trap.width, trap.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                        trap.sprite.nextFrame();
                     }

                     if(trap.sprite.isAnimationEnd()) {
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  }
               } else {
                  if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 5 && this.matches.size() > 0 && ((Buff)this.matches.elementAt(0)).sprite.isAnimationEnd()) {
                     this.activeScript.phase++;
                     init(this.screenType, (byte)1);
                  }
               }
            }

            this.battle.update();
            return;
         case 10:
            // Cutscene animation for the hero (0), a lever looked up by id each frame (1), a boss
            // (3) or a trap (4). The phase advances when the animation ends and no actor sprite is
            // still playing; a disabled lever or inactive boss skips the wait.
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 0) {
               if(this.activeScript.instructions[this.activeScript.phase].intArg1 == 0) {
                  if(this.activeScript.instructions[this.activeScript.phase].byteArg2 >= 0) {
                     if(this.battle.player.active) {
                        System.out.println("对主角进行操作！~");
                        if(this.battle.player.sprite.isAnimationEnd()) {
                           this.battle.applyAction((byte)0, this.battle.player);
                           if(this.actors.size() == 0) {
                              System.out.println("返回脚本");
                              this.activeScript.phase++;
                              init(this.screenType, (byte)1);
                           }
                        }
                     } else {
                        System.out.println("返回脚本");
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  } else if(this.activeScript.instructions[this.activeScript.phase].byteArg2 == -1) {
                     System.out.println("返回脚本");
                     this.activeScript.phase++;
                     init(this.screenType, (byte)1);
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1) {
               this.matches.removeAllElements();
               this.matches.addElement(findLeverById((byte)this.activeScript.instructions[this.activeScript.phase].intArg1));
               if(this.matches.size() > 0) {
                  Marker2 lever;
                  if((lever = (Marker2)this.matches.elementAt(0)).enabled) {
                     if(this.activeScript.instructions[this.activeScript.phase].byteArg2 >= 0) {
                        if(!MapManager.intersects(lever.boundsX, lever.boundsY, lever.boundsW, lever.boundsH, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                           lever.sprite.nextFrame();
                        }

                        if(lever.sprite.isAnimationEnd()) {
                           lever.sprite.setAnimation(0);
                           if(this.actors.size() == 0) {
                              this.activeScript.phase++;
                              init(this.screenType, (byte)1);
                           }
                        }
                     }
                  } else {
                     this.activeScript.phase++;
                     init(this.screenType, (byte)1);
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 3) {
                  this.matches.removeAllElements();
                  this.matches.addElement(findTurretById((byte)this.activeScript.instructions[this.activeScript.phase].intArg1));
                  if(this.matches.size() > 0) {
                     Monster boss;
                     if((boss = (Monster)this.matches.elementAt(0)).active) {
                        if(this.activeScript.instructions[this.activeScript.phase].byteArg2 >= 0) {
                           if(!MapManager.intersects(boss.left, boss.top, boss.width, boss.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                              boss.sprite.nextFrame();
                           }

                           if(boss.sprite.isAnimationEnd()) {
                              boss.cooldown = 1;
                              boss.setState((byte)0);
                              if(this.actors.size() == 0) {
                                 this.activeScript.phase++;
                                 init(this.screenType, (byte)1);
                              }
                           }
                        }
                     } else {
                        this.activeScript.phase++;
                        init(this.screenType, (byte)1);
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 4) {
                  this.matches.removeAllElements();
                  this.matches.addElement(findMonsterById((byte)this.activeScript.instructions[this.activeScript.phase].intArg1));
                  if(this.matches.size() > 0) {
                     Monster2 trap = (Monster2)this.matches.elementAt(0);
                     if(this.activeScript.instructions[this.activeScript.phase].byteArg2 >= 0) {
                        if(!MapManager.intersects(trap.startX, trap.startY, trap.width, trap.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                           trap.sprite.nextFrame();
                        }

                        if(trap.sprite.isAnimationEnd()) {
                           trap.cooldown = 1;
                           trap.setState((byte)0);
                           if(this.actors.size() == 0) {
                              this.activeScript.phase++;
                              init(this.screenType, (byte)1);
                           }
                        }
                     }
                  }
               }
            }

            // With byteArg3 not negative, the end of the first actor's animation also ends the
            // instruction and clears the actors.
            if(this.activeScript.instructions[this.activeScript.phase].byteArg3 >= 0 && this.actors.size() > 0 && ((Sprite)this.actors.elementAt(0)).isAnimationEnd()) {
               this.actors.removeAllElements();
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
            }

            this.battle.update();
            return;
         case 11:
            // Fade out. byteArg1 0 blacks out at once; 1 and 2 count frameCount up to 10 and 3
            // counts it down to 0. Each ends by leaving the matching cover in fadeMode.
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 0) {
               this.activeScript.phase++;
               this.fadeMode = 1;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1) {
               if(super.frameCount < 10) {
                  super.frameCount++;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 2;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 2) {
               if(super.frameCount < 10) {
                  super.frameCount++;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 3;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 3) {
               if(super.frameCount > 0) {
                  super.frameCount--;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 4;
               init(this.screenType, (byte)1);
               return;
            }
            break;
         case 12:
            // Fade in. 1 and 2 count delay down, shrinking the bars; 3 counts it up to 17, when
            // the centred fade is clear.
            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 0) {
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1) {
               if(this.delay > 0) {
                  this.delay--;
                  return;
               }

               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 2) {
               if(this.delay > 0) {
                  this.delay--;
                  return;
               }

               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 3) {
               if(this.delay < 17) {
                  this.delay++;
                  return;
               }

               this.activeScript.phase++;
               init(this.screenType, (byte)1);
               return;
            }
            break;
         case 13:
            this.battle.update();
            // Holds the screen effect until shakeTimer runs out, then clears the effect mode and
            // offsets before continuing.
            if(this.battle.shakeTimer > 0) {
               this.battle.shakeTimer--;
               return;
            }

            this.battle.screenEffect = 0;
            this.battle.shakeOffset = 0;
            this.battle.fxOffset = 0;
            this.activeScript.phase++;
            init(this.screenType, (byte)1);
            return;
         case 19:
            return;
         case 20:
            // Tip timer from enterState 20.
            if(this.score > 0) {
               this.score--;
               return;
            }

            init(this.screenType, (byte)0);
            return;
         case 21:
         case 22:
         case 23:
         case 24:
            return;
         case 25:
         case 26:
         case 30:
            // Grid screens: score is the message timer, and scrollIndex moves the description
            // line.
            if(this.score > 0) {
               this.score--;
            }

            this.scrollIndex++;
            return;
         case 31:
            this.scrollIndex++;
            return;
         case 32:
            // System menu message timer.
            if(super.frameCount > 0) {
               super.frameCount--;
               return;
            }
            break;
         case 40:
            // frameCount cycles from 0 to 100 and restarts.
            if(super.frameCount < 100) {
               super.frameCount++;
               return;
            }

            super.frameCount = 0;
            return;
         case 43:
            this.battle.update();
            return;
         case 44:
            if(super.frameCount > 0) {
               super.frameCount--;
               return;
            }
            break;
         case 51:
            // Moves each registered target one step toward its goal. Queue 0 holds the hero and
            // queue 1 levers.
            for(key = 0; key < 4; key++) {
               if(this.moveQueues[key].size() > 0) {
                  for(int i = 0; i < this.moveQueues[key].size(); i++) {
                     if(key == 0) {
                        int[] target = (int[])this.moveParams[key].elementAt(i);
                        MainHero hero = (MainHero)this.moveQueues[key].elementAt(i);
                        // Axis order 0 walks x first and starts on y only once x matches; order 1
                        // does the reverse. Overshoot is clamped: going from x 10 to 25 with step
                        // 4 the hero passes 14, 18, 22, then 26 is clamped to 25 and action 0 is
                        // set.
                        if(target[2] == 0) {
                           if(hero.posX < target[0]) {
                              hero.posX += target[3];
                              if(hero.posX > target[0]) {
                                 hero.setAction((byte)0);
                                 hero.posX = target[0];
                              }
                           } else if(hero.posX >= target[0]) {
                              hero.posX -= target[3];
                              if(hero.posX < target[0]) {
                                 hero.setAction((byte)0);
                                 hero.posX = target[0];
                              }
                           }

                           if(hero.posX == target[0]) {
                              if(hero.posY > target[1]) {
                                 hero.posY -= target[3];
                                 if(hero.posY < target[1]) {
                                    hero.setAction((byte)0);
                                    hero.posY = target[1];
                                 }
                              } else if(hero.posY < target[1]) {
                                 hero.posY += target[3];
                                 if(hero.posY > target[1]) {
                                    hero.setAction((byte)0);
                                    hero.posY = target[1];
                                 }
                              }
                           }
                        } else if(target[2] == 1) {
                           if(hero.posY > target[1]) {
                              hero.posY -= target[3];
                              if(hero.posY < target[1]) {
                                 hero.setAction((byte)0);
                                 hero.posY = target[1];
                              }
                           } else if(hero.posY < target[1]) {
                              hero.posY += target[3];
                              if(hero.posY > target[1]) {
                                 hero.setAction((byte)0);
                                 hero.posY = target[1];
                              }
                           }

                           if(hero.posY == target[1]) {
                              if(hero.posX < target[0]) {
                                 hero.posX += target[3];
                                 if(hero.posX > target[0]) {
                                    hero.setAction((byte)0);
                                    hero.posX = target[0];
                                 }
                              } else if(hero.posX >= target[0]) {
                                 hero.posX -= target[3];
                                 if(hero.posX < target[0]) {
                                    hero.setAction((byte)0);
                                    hero.posX = target[0];
                                 }
                              }
                           }
                        }

                        // The camera follows the hero when the instruction asks for it (byteArg1
                        // 1, byteArg2 0).
                        if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1 && this.activeScript.instructions[this.activeScript.phase].byteArg2 == 0) {
                           int[] cam = this.battle.clampCamera(hero.posX, hero.posY);
                           this.battle.cameraX = cam[0];
                           this.battle.cameraY = cam[1];
                        }

                        // A finished entry is removed from both vectors at the same index, and i
                        // steps back so the next entry is not skipped.
                        if(hero.posX == target[0] && hero.posY == target[1]) {
                           hero.setAction((byte)0);
                           this.moveParams[key].removeElementAt(i);
                           this.moveQueues[key].removeElementAt(i);
                           i--;
                        }
                     } else if(key == 1) {
                        int[] target = (int[])this.moveParams[key].elementAt(i);
                        Marker2 lever = (Marker2)this.moveQueues[key].elementAt(i);
                        // Levers move along their facing, not toward the target, so opcode 33 must
                        // already have turned them toward it.
                        if(target[2] == 0) {
                           if(lever.direction == GameConstants.STATE_IDLE) {
                              lever.posX -= target[3];
                              if(lever.posX < target[0]) {
                                 lever.posX = (short)target[0];
                              }
                           } else if(lever.direction == GameConstants.STATE_CHASE) {
                              lever.posX += target[3];
                              if(lever.posX > target[0]) {
                                 lever.posX = (short)target[0];
                              }
                           }

                           if(lever.posX == target[0]) {
                              if(lever.posY > target[1]) {
                                 lever.posY -= target[3];
                                 if(lever.posY < target[1]) {
                                    lever.posY = (short)target[1];
                                 }
                              } else if(lever.posY < target[1]) {
                                 lever.posY += target[3];
                                 if(lever.posY > target[1]) {
                                    lever.posY = (short)target[1];
                                 }
                              }
                           }
                        } else if(target[2] == 1) {
                           if(lever.posY > target[1]) {
                              lever.posY -= target[3];
                              if(lever.posY < target[1]) {
                                 lever.posY = (short)target[1];
                              }
                           } else if(lever.posY < target[1]) {
                              lever.posY += target[3];
                              if(lever.posY > target[1]) {
                                 lever.posY = (short)target[1];
                              }
                           }

                           if(lever.posY == target[1]) {
                              if(lever.direction == GameConstants.STATE_IDLE) {
                                 lever.posX -= target[3];
                                 if(lever.posX < target[0]) {
                                    lever.posX = (short)target[0];
                                 }
                              } else if(lever.direction == GameConstants.STATE_CHASE) {
                                 lever.posX += target[3];
                                 if(lever.posX > target[0]) {
                                    lever.posX = (short)target[0];
                                 }
                              }
                           }
                        }

                        if(this.activeScript.instructions[this.activeScript.phase].byteArg1 == 1 && this.activeScript.instructions[this.activeScript.phase].byteArg2 == 1 && lever.id == this.activeScript.instructions[this.activeScript.phase].byteArg3) {
                           int[] cam = this.battle.clampCamera(lever.posX, lever.posY);
                           this.battle.cameraX = cam[0];
                           this.battle.cameraY = cam[1];
                        }

                        if(lever.posX == target[0] && lever.posY == target[1]) {
                           lever.sprite.setAnimation(0);
                           this.moveQueues[key].removeElementAt(i);
                           this.moveParams[key].removeElementAt(i);
                           i--;
                        }
                     }
                  }
               }
            }

            // The phase advances only when all four queues are empty.
            if(this.moveQueues[0].size() == 0 && this.moveQueues[1].size() == 0 && this.moveQueues[2].size() == 0 && this.moveQueues[3].size() == 0) {
               this.moveQueues[0].removeAllElements();
               this.moveQueues[1].removeAllElements();
               this.moveQueues[2].removeAllElements();
               this.moveQueues[3].removeAllElements();
               this.moveParams[0].removeAllElements();
               this.moveParams[1].removeAllElements();
               this.moveParams[2].removeAllElements();
               this.moveParams[3].removeAllElements();
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 52:
            // Waits the counter frames set by opcode 35 while the world keeps rendering.
            if(this.counter > 0) {
               this.counter--;
            } else {
               this.activeScript.phase++;
               init(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 54:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.scrollIndex++;
            return;
         case 55:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.scrollIndex++;
            return;
         case 56:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.scrollIndex++;
            // In state 56, tick cycles 0..3 here, reusing the counter the top of onUpdate() also
            // advances.
            if(this.tick < 3) {
               this.tick++;
               return;
            }

            this.tick = 0;
            return;
         case 99:
            // Game over: the world keeps running for 12 frames of wipe, then scene 2 takes over.
            this.battle.update();
            if(super.frameCount < 12) {
               super.frameCount++;
               return;
            }

            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            return;
         case 100:
            // Ending: back to scene 2 with the main script at phase 0 and the game state cleared.
            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            script.phase = 0;
            this.clearState();
            return;
         case 101:
            init(this.screenType, (byte)0);
            return;
         case 102:
            // Counts down 12 frames of fade, then switches to scene 2.
            if(this.delay > 0) {
               this.delay--;
               return;
            }

            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            return;
         case 103:
            // At delay 10 the game state, the records and both flags are reset. At 0 the fade
            // ends, and the loading screen starts state 104.
            if(this.delay > 0) {
               this.delay--;
               if(this.delay == 10) {
                  this.clearState();
                  Screen.clear();
                  Screen.reload();
                  GameConstants.flagA = false;
                  GameConstants.flagB = false;
               }

               return;
            }

            super.game.battleScene.fadeMode = 0;
            super.game.battleScene.delay = 0;
            super.game.loadingScreen.switchScene(this, (byte)3, (byte)104);
            return;
         case 104:
            // Fades in over 12 frames while rendering the world, then the map resumes.
            if(this.delay < 12) {
               this.delay++;
               if(this.battle != null) {
                  this.battle.render(this.battle.frameGraphics);
               }

               return;
            }

            init(this.screenType, (byte)0);
            return;
         default:
            break;
      }

   }

	
	/**
	 * Executes the instruction at head.phase and then hands control to a screen state through
	 * init. Steps that finish at once advance head.phase and enter state 1; steps that wait
	 * (states 2 to 13, 51 to 53) leave phase unchanged, so the state handler decides when to move
	 * on.
	 */
	private void runScript(ScriptLoader head)
	{
		System.out.println("运行脚本事件！当前任务指向"+head.phase+"脚本指令"+head.instructions[head.phase].opcode+"当前状态"+screenType);
		switch(head.instructions[head.phase].opcode)
		{
		case 0://接管玩家
			// Opcode 0: sets the screen effect mode, shakes for 8 frames and waits in state 13.
			battle.screenEffect = head.instructions[head.phase].byteArg1;
			battle.shakeTimer = 8;
			Input.getInstance().consume();
			init(screenType, (byte)13);
			break;
		case 1://显示图片
			this.bannerSprite=null;
			// Opcode 1: loads the picture. intArg1 and intArg2 both -1 centre it.
			this.bannerSprite = BaseScreen.loadAnimation("/other",head.instructions[head.phase].byteArg1);
			if(head.instructions[head.phase].intArg1==-1&&head.instructions[head.phase].intArg2==-1)
			{
				bannerSprite.setPosition(120, 160);
			}
			else
			{
				bannerSprite.setPosition(head.instructions[head.phase].intArg1, head.instructions[head.phase].intArg2);
			}
			bannerSprite.setAnimation(head.instructions[head.phase].byteArg2);
			// A positive byteArg3 plays the animation once and waits for it in state 2; otherwise
			// the picture stays and the script moves on at once.
			if(head.instructions[head.phase].byteArg3>0)
			{
				bannerSprite.setPlayMode(-1);
				Input.getInstance().consume();
				init(screenType, (byte)2);
				break;
			}
			Input.getInstance().consume();
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 2://显示对话
			// Opcode 2: text into regions[0]. byteArg2 0 sets the whole text, and 1 starts the
			// typewriter at one glyph. 2, used only with byteArg1 1, wraps at 240 px with scroll =
			// lines × 15, so 4 lines give 60, or 57 in fast mode.
			this.allocRegions(1);
			if(head.instructions[head.phase].byteArg1==0)
			{
				if(head.instructions[head.phase].byteArg2==0)
				{
					this.setRegionAt(head.textRows[head.instructions[head.phase].intArg1], 0, 240);
				}
				else if(head.instructions[head.phase].byteArg2==1)
				{
					scroll=1;
					setRegion(head.textRows[head.instructions[head.phase].intArg1], scroll, 240-GameConstants.spriteSize);
				}
			}
			else if(head.instructions[head.phase].byteArg1==1)
			{
				if(head.instructions[head.phase].byteArg2==0)
				{
					this.setRegionAt(head.textRows[head.instructions[head.phase].intArg1], 0, 240);
				}
				else if(head.instructions[head.phase].byteArg2==1)
				{
					scroll=1;
					setRegion(head.textRows[head.instructions[head.phase].intArg1], scroll, 240-GameConstants.spriteSize);
				}
				else if(head.instructions[head.phase].byteArg2==2)
				{
					regions[0]=TextRenderer.getInstance().wrapLines(head.textRows[head.instructions[head.phase].intArg1], 240);
					scroll=regions[0].length*15;
					if(bannerSprite!=null)
					{
						if(this.fastMode)
						{
							scroll=scroll-3;
						}
						
						// The banner keeps its position, moved 3 to the left when fastMode is on.
						bannerSprite.setPosition((this.fastMode ? bannerSprite.getX()-3 :bannerSprite.getX()) ,bannerSprite.getY());
					}
				}
			}
			else if(activeScript.instructions[activeScript.phase].byteArg1==2)
			{
				// byteArg1 2 sets the full text with 98 as the width argument, for the credits
				// scroll.
				setRegion(activeScript.textRows[activeScript.instructions[activeScript.phase].intArg1], activeScript.textRows[activeScript.instructions[activeScript.phase].intArg1].length,98);
			}
			Input.getInstance().consume();
			init(screenType, (byte)3);
			break;
		case 3://记录切换参数并交给控制器处理
			// Opcode 3: stores the destination map, entry point, facing, layers and music, moves
			// phase past this step, and hands over to the loading screen.
			BaseScreen.currentMap = head.instructions[head.phase].intArg1;
			BaseScreen.entryX = head.instructions[head.phase].intArg2;
			BaseScreen.entryY = head.instructions[head.phase].intArg3;
			BaseScreen.entryFacing = head.instructions[head.phase].byteArg1;
			BaseScreen.entryBackground = head.instructions[head.phase].byteArg2;
			BaseScreen.entryForeground = head.instructions[head.phase].byteArg3;
			BaseScreen.entryMusic = head.instructions[head.phase].byteArg4;
			battle.update();
			head.phase++;
			BaseScreen.game.loadingScreen.switchScene(BaseScreen.game.currentScreen, (byte)3, (byte)104);
			break;
		case 4:
			// Opcode 4: a one-line text shown by state 4.
			this.allocRegions(1);
			this.setRegionAt(head.textRows[head.instructions[head.phase].intArg1], 0, 240);
			Input.getInstance().consume();
			init(screenType, (byte)4);
			break;
		case 5://多项对话
			// Opcode 5: dialog. Region 0 gets the speaker name from entry byteArg2 by the kind in
			// byteArg1 (0 hero, 1 lever, 2 companion, 3 monster), and region 1 the text. A
			// negative kind leaves region 0 empty. The hero stays in dialog until state 5 ends it.
			if(head.instructions[head.phase].byteArg1>=0)
			{
				this.allocRegions(2);
				for(int i=0;i< regions.length;i++)
				{
					if(i==0)
					{
						if(head.instructions[head.phase].byteArg1==0)
						{
							setRegionAt((battle.player.regions[head.instructions[head.phase].byteArg2]), i, 240);
						}
						else if(head.instructions[head.phase].byteArg1==1)
						{
							setRegionAt((Marker2.entries[head.instructions[head.phase].byteArg2]), i, 240);
						}
						else if(head.instructions[head.phase].byteArg1==2)
						{
							setRegionAt((Companion.entries[head.instructions[head.phase].byteArg2]), i, 240);
						}
						else if(head.instructions[head.phase].byteArg1==3)
						{
							setRegionAt((Monster2.nameGlyphs[head.instructions[head.phase].byteArg2]), i, 240);
						}
						else if(head.instructions[head.phase].byteArg1==0)
						{
							setRegionAt((Monster2.nameGlyphs[head.instructions[head.phase].byteArg2]), i, 240);
						}
					}
					else
					{
						setRegionAt(head.textRows[head.instructions[head.phase].intArg1], i, 240);
					}
				}
			}
			else//直接进入文字区域
			{
				this.allocRegions(2);
				setRegionAt(head.textRows[head.instructions[head.phase].intArg1], 1, 240);
			}
			this.battle.player.inDialog=true;
			Input.getInstance().consume();
			init(screenType, (byte)5);
			break;
		case 6://取消图片
			// Opcode 6: removes the picture.
			bannerSprite=null;
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 7:
			// Opcode 7 sets and opcode 8 clears. Kind 0 is the hero's lock (when byteArg3 is 0), 1
			// a lever toggle, 2 an NPC record and 3 a reward record; the record calls take
			// byteArg2 and byteArg3.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg3 == 0)
				{
					battle.player.locked = true;
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)
			{
				BaseScreen.recordLeverToggle(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, true, -1);
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				BaseScreen.recordNpc(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, true);
			}
			else if(head.instructions[head.phase].byteArg1 == 3)
			{
				BaseScreen.recordReward(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, true, false);
			}
			battle.update();
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 8:
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg3 == 0)
				{
					battle.player.locked = false;
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)
			{
				BaseScreen.recordLeverToggle(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, false, -1);
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				BaseScreen.recordNpc(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, false);
			}
			else if(head.instructions[head.phase].byteArg1 == 3)
			{
				BaseScreen.recordReward(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3, false, false);
			}
			battle.update();
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 9://传感器，按目标与给定横坐标的位置关系设置朝向
			// Opcode 9: turns the target toward intArg1 and starts its walk, which state 6 carries
			// out. A target left of x gets CHASE with sprite direction 1; otherwise IDLE with
			// direction 0.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg2 == 0)
				{
					if(battle.player.posX<head.instructions[head.phase].intArg1)
					{
						battle.player.setDirection(GameConstants.STATE_CHASE);
						doMove((byte)15);
					}else
					{
						battle.player.setDirection(GameConstants.STATE_IDLE);
						doMove((byte)1);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1==1)//传感器作用于开关
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2 && lever.enabled)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)//如果符合，那么所有的符合的传感器都会作用
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(lever.posX<head.instructions[head.phase].intArg1)
						{
							lever.sprite.setDirection((byte)1);
							lever.direction=GameConstants.STATE_CHASE;
							lever.sprite.setAnimation(1);
							lever.sprite.setPlayMode(0);
						}
						else
						{
							lever.sprite.setDirection((byte)0);
							lever.direction=GameConstants.STATE_IDLE;
							lever.sprite.setAnimation(1);
							lever.sprite.setPlayMode(0);
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1==2)
			{

			}
			else if(head.instructions[head.phase].byteArg1==3)//传感器Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg2));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(boss.left<head.instructions[head.phase].intArg1)
					{
						boss.sprite.setDirection((byte)1);
						boss.direction=GameConstants.STATE_CHASE;
						boss.sprite.setAnimation(1);
						boss.sprite.setPlayMode(0);
					}
					else
					{
						boss.sprite.setDirection((byte)0);
						boss.direction=GameConstants.STATE_IDLE;
						boss.sprite.setAnimation(1);
						boss.sprite.setPlayMode(0);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 4)//传感器作用于陷阱
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
						// A trap reacts only while not awaiting respawn and while mapFlag is off.
						if(trap.typeId==head.instructions[head.phase].byteArg2 && !trap.awaitingRespawn && !BaseScreen.mapFlag)
						{
							matches.addElement(trap);
						}
					}
				}
				if(matches.size()>0)//如果符合，那么所有的符合的传感器都会作用
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster2 trap=(Monster2)matches.elementAt(i);
						if(trap.startX<head.instructions[head.phase].intArg1)
						{
							trap.sprite.setDirection((byte)1);
							trap.direction=GameConstants.STATE_CHASE;
							trap.sprite.setAnimation(1);
							trap.sprite.setPlayMode(0);
						}
						else
						{
							trap.sprite.setDirection((byte)0);
							trap.direction=GameConstants.STATE_IDLE;
							trap.sprite.setAnimation(1);
							trap.sprite.setPlayMode(0);
						}
					}
				}
			}
			init(screenType, (byte)6);
			break;
		case 10://模拟按键
		{
			// Opcode 10: a simulated key. byteArg1 0 to 9 map to codes 48 to 57 (keys 0 to 9), 10
			// and 11 to the soft keys -6 and -7, 12 to 42 (*) and 13 to 35 (#).
			int virtualKey=-99;
			switch(head.instructions[head.phase].byteArg1)
			{
				case 0:
					virtualKey=48;
					break;
				case 1:
					virtualKey=49;
					break;
				case 2:
					virtualKey=50;
					break;
				case 3:
					virtualKey=51;
					break;
				case 4:
					virtualKey=52;
					break;
				case 5:
					virtualKey=53;
					break;
				case 6:
					virtualKey=54;
					break;
				case 7:
					virtualKey=55;
					break;
				case 8:
					virtualKey=56;
					break;
				case 9:
					virtualKey=57;
					break;
				case 10:
					virtualKey=-6;
					break;
				case 11:
					virtualKey=-7;
					break;
				case 12:
					virtualKey=42;
					break;
				case 13:
					virtualKey=35;
					break;
				default:
					System.out.println("所给键值超出范围!~");
					break;
			}
			BaseScreen.scriptKey = virtualKey;
			// A sub of 0 sends a full press and release at once, then resets releasedKey, scriptKey
			// and the player's held key (animType) before state 7.
			if(head.instructions[head.phase].byteArg2==0)//所给按键按下去，再放开
			{
				releasedKey=BaseScreen.scriptKey;
				// action 24 is kept through a simulated key; any other value is reset to 0.
				if(battle.player.action!=24)
				{
					battle.player.action=0;
				}
				
				handleKeyRelease();
				releasedKey=-99;
				battle.player.animType=-1;
				Input.getInstance().consume();
				BaseScreen.scriptKey=-99;
				battle.update();	
			}
			// State 7 then waits for the matching key or for the hero to settle.
			init(screenType, (byte)7);
			break;
		}
		case 12:
			// Opcodes 12, 13 and 30 only record values and move on.
			BaseScreen.recordPropFrame(head.instructions[head.phase].byteArg1, head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3);
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 13:
			BaseScreen.recordLever(head.instructions[head.phase].byteArg1, head.instructions[head.phase].byteArg2,
					head.instructions[head.phase].intArg1, head.instructions[head.phase].intArg2);
			head.phase++;
			init(screenType, (byte)1);
			break;
			
		case 14:
			// Opcode 14 only advances.
			head.phase++;
			init(screenType, (byte)1);
			break;
			
		case 15://镜头移动
			// Opcode 15: byteArg1 0 puts the camera one pixel short of the target, so state 8
			// finishes on its first frame; 1 pans from where the camera is. Other values leave the
			// phase and state unchanged.
			if(head.instructions[head.phase].byteArg1==0)//移动到指定坐标
			{
				battle.cameraX=head.instructions[head.phase].intArg1-1;
				battle.cameraY=head.instructions[head.phase].intArg2-1;
				init(screenType, (byte)8);
			}
			else if(head.instructions[head.phase].byteArg1==1)
			{
				init(screenType, (byte)8);
			}
			break;
		case 16://镜头移动到目标
			// Opcode 16: the target's clamped camera position is written back into intArg1 and
			// intArg2 of this instruction. byteArg3 0 then jumps there and 1 pans.
			if(head.instructions[head.phase].byteArg1 == 0)//移动到玩家
			{
				if(head.instructions[head.phase].byteArg2==0)
				{
					int[] cameraPos = battle.clampCamera(battle.player.posX, battle.player.posY);
					head.instructions[head.phase].intArg1=cameraPos[0];
					head.instructions[head.phase].intArg2=cameraPos[1];
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)//移动到开关
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findLeverById(head.instructions[head.phase].byteArg2));
				// matches only holds what findLeverById returned, so it always has size 1 here even
				// when nothing was found.
				if(matches.size()>0)
				{
					Marker2 lever=(Marker2)matches.elementAt(0);
					int[] cameraPos = battle.clampCamera(lever.posX, lever.posY);
					head.instructions[head.phase].intArg1=cameraPos[0];
					head.instructions[head.phase].intArg2=cameraPos[1];
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				
			}
			else if(head.instructions[head.phase].byteArg1 == 3)//移动到Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg2));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					int[] cameraPos = battle.clampCamera(boss.left, boss.top);
					head.instructions[head.phase].intArg1=cameraPos[0];
					head.instructions[head.phase].intArg2=cameraPos[1];
					System.out.println("BOSS坐标为:"+head.instructions[head.phase].intArg1+"//"+head.instructions[head.phase].intArg2);
				}
				else
				{
					System.out.println("没有找到这个BOSS");
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 4)//移动到陷阱
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonsterById(head.instructions[head.phase].byteArg2));
				if(matches.size()>0)
				{
					Monster2 trap=(Monster2)matches.elementAt(0);
					int[] cameraPos = battle.clampCamera(trap.startX, trap.startY);
					head.instructions[head.phase].intArg1=cameraPos[0];
					head.instructions[head.phase].intArg2=cameraPos[1];
				}
			}
			if(head.instructions[head.phase].byteArg3==0)
			{
				battle.cameraX=head.instructions[head.phase].intArg1;
				battle.cameraY=head.instructions[head.phase].intArg2;
				init(screenType, (byte)8);
			}
			else if(head.instructions[head.phase].byteArg3==1)
			{
				init(screenType, (byte)8);
			}
			break;
		case 17://播放动画
			// Opcode 17: animations. Kind 0 is the hero, 1 levers, 3 bosses, 4 traps and 5
			// decorations from props and effects; animation 0 stops with play mode 0 and others
			// play once with -1. Kinds 6 and 7 finish at once; the rest wait in state 9.
			if(head.instructions[head.phase].byteArg1 == 0)//英雄动画
			{
				if(head.instructions[head.phase].byteArg2==0)
				{
					if(head.instructions[head.phase].byteArg3==0)//英雄停止动作
					{
						battle.applyAction((byte)0,battle.player);
						battle.player.sprite.setPlayMode(0);
					}
					else//某个动作
					{
						battle.player.sprite.setAnimation(head.instructions[head.phase].byteArg3);
						battle.player.sprite.setPlayMode(-1);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)//开关动画
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2 && lever.enabled)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==0)
						{
							lever.sprite.setAnimation(0);
							lever.sprite.setPlayMode(0);
						}
						else
						{
							lever.sprite.setAnimation(head.instructions[head.phase].byteArg3);
							lever.sprite.setPlayMode(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				
			}
			else if(head.instructions[head.phase].byteArg1 == 3)//Boss动画
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster boss=(Monster)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==0)
						{
							boss.cooldown=1;boss.setState((byte)0);
							boss.sprite.setPlayMode(0);
						}
						else
						{
							boss.sprite.setAnimation(head.instructions[head.phase].byteArg3);
							boss.sprite.setPlayMode(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 4)
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
						if(trap.typeId==head.instructions[head.phase].byteArg2 && !trap.awaitingRespawn && !BaseScreen.mapFlag)
						{
							matches.addElement(trap);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster2 trap=(Monster2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==0)
						{
							trap.cooldown=1;trap.setState((byte)0);
							trap.sprite.setPlayMode(0);
						}
						else
						{
							trap.sprite.setAnimation(head.instructions[head.phase].byteArg3);
							trap.sprite.setPlayMode(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 5)//装饰物动画
			{
				System.out.println("本地图中没有找到该装饰物!~>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.props.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.props.size();i++)
					{
						Buff decoration=(Buff)BaseScreen.game.battleScene.battle.props.elementAt(i);
						if(decoration.id==head.instructions[head.phase].byteArg2)
						{
							matches.addElement(decoration);
						}
					}
				}
				if(BaseScreen.game.battleScene.battle.effects.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.effects.size();i++)
					{
						Buff decoration=(Buff)BaseScreen.game.battleScene.battle.effects.elementAt(i);
						if(decoration.id==head.instructions[head.phase].byteArg2)
						{
							matches.addElement(decoration);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Buff decoration=(Buff)matches.elementAt(i);
						decoration.sprite.setAnimation(head.instructions[head.phase].byteArg3);
						decoration.sprite.setPlayMode(-1);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 6)//开关开启动画
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2 && lever.enabled)
						{
							matches.addElement(lever);
						}
					}
				}
				BaseScreen.recordLeverToggle(BaseScreen.currentMap, head.instructions[head.phase].byteArg2, true, head.instructions[head.phase].byteArg3);
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==0)
						{
							lever.sprite.setAnimation(0);
							lever.sprite.setPlayMode(0);
						}
						else
						{
							lever.sprite.setAnimation(head.instructions[head.phase].byteArg3);
							lever.sprite.setPlayMode(-1);
						}
					}
				}
				battle.update();
				head.phase++;
				init(screenType, (byte)1);
				return;
			}
			else if(head.instructions[head.phase].byteArg1 == 7)//Boss动画
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg2));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].byteArg3==0)
					{
						boss.cooldown=1;boss.setState((byte)0);
						boss.sprite.setPlayMode(0);
					}
					else
					{
						boss.sprite.setAnimation(head.instructions[head.phase].byteArg3);
						boss.sprite.setPlayMode(-1);
					}
				}
				battle.update();
				head.phase++;
				init(screenType, (byte)1);
				return;
			}
			
			init(screenType, (byte)9);
			break;
		case 18:// 金钱，装备等奖励
			// Opcode 18: rewards. intArg1 9999 pays byteArg1 × 100 gold, so 3 gives 300; otherwise
			// intArg1 is an item at level byteArg1 - 1. intArg2 adds one more item, and intArg3
			// and intArg4 add byteArg3 and byteArg4 copies. A negative id skips its slot.
			if(head.instructions[head.phase].intArg1>=0) {
				if(head.instructions[head.phase].intArg1==9999)//金钱奖励
				{
					int goldNum=head.instructions[head.phase].byteArg1*100;
					queueNotice(1,goldNum);
					battle.player.gold += goldNum;
				}
				else//装备奖励
				{
					Effect item = new Effect(head.instructions[head.phase].intArg1, (byte) 1);
					item.setLevel(head.instructions[head.phase].byteArg1-1);
					addItem(item);
					queueNotice(2,item.id);
				}
			}
			if(head.instructions[head.phase].intArg2>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg2, (byte) 1);
				item.setLevel(head.instructions[head.phase].byteArg2-1);
				addItem(item);
				queueNotice(2,item.id);
			}
			if(head.instructions[head.phase].intArg3>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg3, (byte) 1);
				// The p3 item is given count times and the p4 item amount times, but each is
				// announced by queueNotice only once.
				for(int m=0;m<head.instructions[head.phase].byteArg3;m++){
					addItem(new Effect(item.id, (byte) 1));
				}
				queueNotice(2,item.id);
			}
			if(head.instructions[head.phase].intArg4>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg4, (byte) 1);
				for(int s=0;s<head.instructions[head.phase].byteArg4;s++){
					addItem(new Effect(item.id, (byte) 1));
				}
				queueNotice(2,item.id);
			}
			eventFlag=1;//此处设置脚本标志
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 19:
			// Opcode 19: each non-negative id is equipped into slot kind byteArg1.
			if(head.instructions[head.phase].intArg1>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg1, (byte) 1);
				equipItem(head.instructions[head.phase].byteArg1, item);
			}
			if(head.instructions[head.phase].intArg2>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg2, (byte) 1);
				equipItem(head.instructions[head.phase].byteArg1, item);
			}
			if(head.instructions[head.phase].intArg3>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg3, (byte) 1);
				equipItem(head.instructions[head.phase].byteArg1, item);
			}
			if(head.instructions[head.phase].intArg4>=0) {
				Effect item = new Effect(head.instructions[head.phase].intArg4, (byte) 1);
				equipItem(head.instructions[head.phase].byteArg1, item);
			}
			eventFlag=1;//此处设置脚本标志
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 20://设置朝向
			// Opcode 20: sets facing only. byteArg3 2 means CHASE (sprite direction 1) and
			// anything else IDLE; bosses and traps are also put in state 0.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg2 == 0)
				{
					if(head.instructions[head.phase].byteArg3==2)
					{
						battle.player.setDirection(GameConstants.STATE_CHASE);
						doMove((byte)0);
					}else
					{
						battle.player.setDirection(GameConstants.STATE_IDLE);
						doMove((byte)0);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1==1)//作用于开关
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==2)
						{
							lever.sprite.setDirection((byte)1);
							lever.direction=GameConstants.STATE_CHASE;
						}
						else
						{
							lever.sprite.setDirection((byte)0);
							lever.direction=GameConstants.STATE_IDLE;
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 ==2)
			{

			}
			else if(head.instructions[head.phase].byteArg1 ==3)//作用于Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg2));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].byteArg3==2)
					{
						boss.sprite.setDirection((byte)1);
						boss.direction=GameConstants.STATE_CHASE;
						boss.cooldown=1;boss.setState((byte)0);
					}
					else
					{
						boss.sprite.setDirection((byte)0);
						boss.direction=GameConstants.STATE_IDLE;
						boss.cooldown=1;boss.setState((byte)0);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 4)//作用于敌人
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
						if(trap.typeId==head.instructions[head.phase].byteArg2 && !trap.awaitingRespawn && !BaseScreen.mapFlag)
						{
							matches.addElement(trap);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster2 trap=(Monster2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg3==2)
						{
							trap.sprite.setDirection((byte)1);
							trap.direction=GameConstants.STATE_CHASE;
							trap.cooldown=1;
							trap.setState((byte)0);
						}
						else
						{
							trap.sprite.setDirection((byte)0);
							trap.direction=GameConstants.STATE_IDLE;
							trap.cooldown=1;
							trap.setState((byte)0);
						}
					}
				}
			}
			battle.update();
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 21:// 扣除金钱
			// Removes kind×100 gold and floors it at 0, so kind 3 on 200 gold leaves 0. A p1 other
			// than 9999 is passed to init instead.
			if(head.instructions[head.phase].intArg1==9999) {
				battle.player.gold-=head.instructions[head.phase].byteArg1*100;
				if(battle.player.gold<0)
				{
					battle.player.gold=0;
				}
			}else
			{
				init((byte)head.instructions[head.phase].intArg1, head.instructions[head.phase].byteArg1);
			}
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 22://设置标志
		{
			// Opcode 22: stores byteArg1 as the event flag.
			eventFlag = head.instructions[head.phase].byteArg1;
			head.phase++;
			init(screenType, (byte)1);
			break;
		}
		case 23:
			// Opcode 23: fade out in state 11; the centred fade (byteArg1 3) starts at delay 17.
			delay = 0;
			if (activeScript.instructions[activeScript.phase].byteArg1 == 3) {
				this.delay = 17;
			}
			init(screenType, (byte)11);
			break;

		case 24:
			// Opcode 24: fade in from the cover. delay starts at 10 for the bars and 0 for the
			// centred fade, and fadeMode is cleared so the state 12 drawing takes over.
			delay = 10;
			if (activeScript.instructions[activeScript.phase].byteArg1 == 3) {
				delay = 0;
			}
			fadeMode = 0;
			init(screenType, (byte)12);
			break;
		case 25://设置目标位置
			// Opcode 25: places a target at (intArg2, intArg3), with animation byteArg2 when it is
			// not negative, and sets its sprite at world minus camera. A non-negative byteArg3
			// also makes effect byteArg4 there the only actor.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].intArg1 == 0)
				{
					if(head.instructions[head.phase].byteArg2>=0)
					{
						battle.player.sprite.setAnimation(head.instructions[head.phase].byteArg2);
					}
					battle.player.setPosition(head.instructions[head.phase].intArg2, head.instructions[head.phase].intArg3);
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].intArg1)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(head.instructions[head.phase].byteArg2>=0)
						{
							lever.sprite.setAnimation(head.instructions[head.phase].byteArg2);
						}
						lever.posX=(short)head.instructions[head.phase].intArg2;
						lever.posY=(short)head.instructions[head.phase].intArg3;
						lever.sprite.setPosition(lever.posX-battle.cameraX, lever.posY-battle.cameraY);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				
			}
			else if(head.instructions[head.phase].byteArg1 == 3)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById((byte)head.instructions[head.phase].intArg1));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].byteArg2>=0)
					{
						boss.sprite.setAnimation(head.instructions[head.phase].byteArg2);
					}
					boss.left=(short)head.instructions[head.phase].intArg2;
					boss.top=(short)head.instructions[head.phase].intArg3;
					boss.sprite.setPosition(boss.left-battle.cameraX, boss.top-battle.cameraY);
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 4)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonsterById((byte)head.instructions[head.phase].intArg1));
				if(matches.size()>0)
				{
					Monster2 trap=(Monster2)matches.elementAt(0);
					if(head.instructions[head.phase].byteArg2>=0)
					{
						trap.sprite.setAnimation(head.instructions[head.phase].byteArg2);
					}
					trap.startX=(short)head.instructions[head.phase].intArg2;
					trap.startY=(short)head.instructions[head.phase].intArg3;
					trap.sprite.setPosition(trap.startX-battle.cameraX, trap.startY-battle.cameraY);
				}
			}
			actors.removeAllElements();
			if(head.instructions[head.phase].byteArg3>=0)
			{
				Sprite effect=BaseScreen.loadAnimation("/other", head.instructions[head.phase].byteArg4);
				effect.setPosition(head.instructions[head.phase].intArg2, head.instructions[head.phase].intArg3);
				actors.addElement(effect);
			}
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 26://修改主角属性
			// Opcode 26: byteArg2 -1 and -2 set hp or mp, capped at the maximum; 0 to 8 add
			// intArg1 to one stat.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg2 < 0)
				{
					if(head.instructions[head.phase].byteArg2 == -1)
					{
						battle.player.hp = head.instructions[head.phase].intArg1;
						if(battle.player.hp > battle.player.maxHp)
						{
							battle.player.hp = battle.player.maxHp;
						}
					}
					else if(head.instructions[head.phase].byteArg2 == -2)
					{
						battle.player.mp = head.instructions[head.phase].intArg1;
						if(battle.player.mp > battle.player.maxMp)
						{
							battle.player.mp = battle.player.maxMp;
						}
					}
				}
				else
				{
					switch(head.instructions[head.phase].byteArg2)
					{
						case 0:
							battle.player.maxHp += head.instructions[head.phase].intArg1;
							break;
						case 1:
							battle.player.maxMp += head.instructions[head.phase].intArg1;
							break;
						case 2:
							battle.player.attack += head.instructions[head.phase].intArg1;
							break;
						case 3:
							battle.player.defense += head.instructions[head.phase].intArg1;
							break;
						case 4:
							battle.player.accuracy += head.instructions[head.phase].intArg1;
							break;
						case 5:
							battle.player.evasion += head.instructions[head.phase].intArg1;
							break;
						case 6:
							battle.player.critical += head.instructions[head.phase].intArg1;
							break;
						case 7:
							battle.player.speed += head.instructions[head.phase].intArg1;
							break;
						case 8:
							battle.player.luck += head.instructions[head.phase].intArg1;
							break;
						default:
							break;
					}
				}
			}
			head.phase++;
			init(screenType, (byte)1);
			break;
		case 27://载入支线脚本
		{
			// Opcode 27: loads side script number byteArg1 and its text, stores the number in mode
			// for opcodes 96 and 97, and queues the script as pending.
			ScriptLoader subScript = new ScriptLoader();
			subScript.loadScript("/bin/otherMission"+head.instructions[head.phase].byteArg1+".bin");
			subScript.phase = 0;
			subScript.mode = head.instructions[head.phase].byteArg1;
			subScript.textRows = TextRenderer.getInstance().loadMatrix("bin/otherdialo"+head.instructions[head.phase].byteArg1);
			pendingScripts.addElement(subScript);
			head.phase++;
			init(screenType, (byte)1);
			break;
		}
		case 28:
			// Opcode 28: sets behavior for the hero (kind 0 with byteArg3 0) or for a boss (kind
			// 3); kind 1 records a lever value.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				if(head.instructions[head.phase].byteArg3 == 0)
				{
					battle.player.behavior = head.instructions[head.phase].byteArg4;
					if(head.instructions[head.phase].intArg1 >= 0)
					{
						battle.player.sprite.setAnimation(head.instructions[head.phase].intArg1);
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1 == 1)
			{
				BaseScreen.recordLeverValue(head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3,
						head.instructions[head.phase].byteArg4, head.instructions[head.phase].intArg1);
			}
			else if(head.instructions[head.phase].byteArg1 != 2 && head.instructions[head.phase].byteArg1 == 3)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg3));
				if(matches.size()>0)
				{
					Actor actor = (Monster)matches.elementAt(0);
					actor.behavior = head.instructions[head.phase].byteArg4;
					if(head.instructions[head.phase].intArg1 >= 0)
					{
						actor.sprite.setAnimation(head.instructions[head.phase].intArg1);
					}
				}
			}
			battle.update();
			head.phase++;
			init(screenType, (byte)1);
			break;

		case 29:// 支线脚本
		{
			// Opcode 29: the side script moves from pending to active, so it appears in the quest
			// list.
			System.out.println("显示支线脚本");
			activeScripts.addElement( head );
			pendingScripts.removeElement( head );
			head.phase++;
			init( screenType, (byte)1 );
		}
		break;

		case 30:
			BaseScreen.recordHazardFrame(head.instructions[head.phase].byteArg1, head.instructions[head.phase].byteArg2, head.instructions[head.phase].byteArg3);
			head.phase++;
			init(screenType, (byte)1);
			break;

		case 31:
			BaseScreen.recordMapFlag(head.instructions[head.phase].byteArg1, head.instructions[head.phase].byteArg2);
			// After the map state changes, traps not awaiting respawn and still alive take their
			// remaining hp as damage, drop the hit effect, get one death effect and take action 6.
			if(BaseScreen.mapFlag && BaseScreen.game.battleScene.battle.monsters.size()>0)
			{
				for(int i=0;i<BaseScreen.game.battleScene.battle.monsters.size();i++)
				{
					Monster2 trap=(Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
					if(!trap.awaitingRespawn && trap.hp>0)
					{
						trap.addDamage(trap.hp, true);
						trap.hitEffect=null;
						if(trap.deathEffect==null)
						{
							trap.deathEffect=new Sprite(BaseScreen.spriteD);
							trap.deathEffect.setAnimation(0);
							trap.deathEffect.setPlayMode(-1);
							trap.deathEffect.setPosition(trap.sprite.getX(), trap.sprite.getY());
						}
						trap.setState((byte)6);
					}
				}
			}
			head.phase++;
			init(screenType, (byte)1);
			break;

		case 32://在地图上生成单位
			// Opcode 32: spawns a trap (0), boss (1) or lever (2). A loaded template's sprite is
			// reused when one exists.
			if(head.instructions[head.phase].byteArg1 == 0)
			{
				Monster2 template;
				Monster2 trap;
				if((template=LoadingScreen.findMonsterTemplate(head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4))!=null)
				{
					trap=new Monster2(template.sprite, template.attackAnim, head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0,
							(byte)head.instructions[head.phase].intArg1, (byte)head.instructions[head.phase].intArg2);
				}
				else
				{
					trap=new Monster2(head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0,
							(byte)head.instructions[head.phase].intArg1, (byte)head.instructions[head.phase].intArg2);
				}
				// Only traps with mode 2 to 7 are preloaded; bosses are always preloaded.
				if(trap.mode==2||trap.mode==3||trap.mode==4||trap.mode==5||trap.mode==6||trap.mode==7)
				{
					BaseScreen.game.loadingScreen.readSkillHeader(trap);
				}
				if(head.instructions[head.phase].byteArg2==1)
				{
					trap.setDirection(GameConstants.STATE_IDLE);
				}
				else if(head.instructions[head.phase].byteArg2==2)
				{
					trap.setDirection(GameConstants.STATE_CHASE);
				}
				battle.monsters.addElement(trap);
			}
			else if(head.instructions[head.phase].byteArg1 == 1)
			{
				Monster template;
				Monster boss;
				if((template=LoadingScreen.findTurretTemplate(head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4))!=null)
				{
					boss=new Monster(template.sprite, template.effectSprite, head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0,
							(byte)head.instructions[head.phase].intArg1, (byte)head.instructions[head.phase].intArg2);
				}
				else
				{
					boss=new Monster(head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0,
							(byte)head.instructions[head.phase].intArg1, (byte)head.instructions[head.phase].intArg2);
				}
				BaseScreen.game.loadingScreen.loadSkillIds(boss);
				if(head.instructions[head.phase].byteArg2==1)
				{
					boss.setDirection(GameConstants.STATE_IDLE);
				}
				else if(head.instructions[head.phase].byteArg2==2)
				{
					boss.setDirection(GameConstants.STATE_CHASE);
				}
				battle.turrets.addElement(boss);
			}
			else if(head.instructions[head.phase].byteArg1 == 2)
			{
				int[][] dialogTable = TextRenderer.getInstance().loadMatrix("bin/dialo");
				Marker2 template;
				Marker2 lever;
				if((template=LoadingScreen.findLever(head.instructions[head.phase].byteArg3))!=null)
				{
					lever=new Marker2(template.sprite, head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0);
				}
				else
				{
					lever=new Marker2(head.instructions[head.phase].byteArg3, head.instructions[head.phase].byteArg4,
							(short)head.instructions[head.phase].intArg3, (short)head.instructions[head.phase].intArg4, (short)0, (short)0);
				}
				LoadingScreen.applyLeverFlags(lever);
				LoadingScreen.copyFrames(lever, dialogTable);
				BaseScreen.game.battleScene.battle.levers.addElement(lever);
			}
			head.phase++;
			init(screenType, (byte)1);
			break;

		case 33://按登记的目标坐标调整移动方向
			// Opcode 33: turns each queued hero and lever toward its target and starts the walk
			// animation; state 51 then moves them.
			for(int i=0;i<4;i++)
			{
				if(moveQueues[i].size()>0)
				{
					for(int j=0;j<moveQueues[i].size();j++)
					{
						int[] target=(int[])moveParams[i].elementAt(j);
						if(i==0)
						{
							Actor player=battle.player;
							if(target[2]==0)
							{
								if(player.posX<target[0])
								{
									player.action=0;
									player.setDirection(GameConstants.STATE_CHASE);
									player.sprite.setAnimation(1);
								}
								else if(player.posX>target[0])
								{
									player.action=0;
									player.setDirection(GameConstants.STATE_IDLE);
									player.sprite.setAnimation(1);
								}
							}
							else if(target[2]==1)
							{
								if(player.posY<target[1])
								{
									player.action=0;
									player.sprite.setAnimation(1);
								}
								else if(player.posY>target[1])
								{
									player.action=0;
									player.sprite.setAnimation(1);
								}
							}
						}
						else if(i==1)
						{
							Marker2 lever=(Marker2)moveQueues[i].elementAt(j);
							if(lever.posX<target[0] && lever.direction!=GameConstants.STATE_CHASE)
							{
								lever.sprite.setDirection((byte)1);
								lever.direction=GameConstants.STATE_CHASE;
							}
							else if(lever.posX>target[0] && lever.direction!=GameConstants.STATE_IDLE)
							{
								lever.sprite.setDirection((byte)0);
								lever.direction=GameConstants.STATE_IDLE;
							}
							lever.sprite.setAnimation(1);
						}
					}
				}
			}
			init(screenType, (byte)51);
			break;

		case 34://登记移动目标
		{
			// Opcode 34: registers a move target for the hero, each enabled lever with the id, one
			// boss or each matching trap.
			int[] target=new int[4];
			target[0]=head.instructions[head.phase].intArg1;
			target[1]=head.instructions[head.phase].intArg2;
			target[2]=head.instructions[head.phase].byteArg3;
			target[3]=head.instructions[head.phase].byteArg4;
			if(head.instructions[head.phase].byteArg1==0)
			{
				if(head.instructions[head.phase].byteArg2==0)
				{
					moveQueues[0].addElement(battle.player);
					moveParams[0].addElement(target);
				}
			}
			else if(head.instructions[head.phase].byteArg1==1)
			{
				if(BaseScreen.game.battleScene.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].byteArg2 && lever.enabled)
						{
							moveQueues[1].addElement(lever);
							moveParams[1].addElement(target);
						}
					}
				}
			}
			else if(head.instructions[head.phase].byteArg1==2)
			{
				// Whatever findTurretById returns is queued as is, with no size check, unlike the
				// lever and trap branches.
				moveQueues[2].addElement(BaseScreen.findTurretById(head.instructions[head.phase].byteArg2));
				moveParams[2].addElement(target);
			}
			else if(head.instructions[head.phase].byteArg1==3)
			{
				matches.removeAllElements();
				if(BaseScreen.game.battleScene.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
						// A trap qualifies only if it is not awaiting respawn and mapFlag is off; while
						// mapFlag is set no trap is ever registered.
						if(trap.typeId==head.instructions[head.phase].byteArg2 && !trap.awaitingRespawn && !BaseScreen.mapFlag)
						{
							moveQueues[3].addElement(trap);
							moveParams[3].addElement(target);
						}
					}
				}
			}
			head.phase++;
			init(screenType, (byte)1);
			break;
		}

		case 35:
			// Opcode 35: waits byteArg1 frames in state 52.
			counter = head.instructions[head.phase].byteArg1;
			init(screenType, (byte)52);
			break;

		case 36:// 添加剧情多项选择
		{
			System.out.println("添加剧情多项选择");
			// Opcode 36: adds a choice {text row, target phase}; opcode 37 opens the menu.
			int[] choice=new int[2];
			choice[0]=head.instructions[head.phase].byteArg1;
			choice[1]=head.instructions[head.phase].intArg1;
			choiceList.addElement(choice);
			head.phase++;
			init(screenType, (byte)1);
			break;
		}

		case 37:
			System.out.println("进入多项选择");
			init(screenType, (byte)53);
			break;

		case 95:
		{
			// Opcode 95: 0 clears projectiles; 1 marks each trap as awaiting respawn from now.
			if ( head.instructions[head.phase].byteArg1 ==0 ) {
				battle.projectiles.removeAllElements();
			}
			else if ( head.instructions[head.phase].byteArg1 ==1 ) {
				for ( int i = 0; i < BaseScreen.game.battleScene.battle.monsters.size(); i++ ) {
					Monster2 trap = (Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt( i );

					// Traps already awaiting respawn keep their original deathTime.
					if ( !trap.awaitingRespawn ) {
						trap.awaitingRespawn = true;
						trap.deathTime = System.currentTimeMillis();
					}
				}
			}

			head.phase++;
			init( screenType, (byte)1 );
		}
		break;

		case 96:// 取消支线脚本，注销
		{
			// Opcode 96: removes the side script with number byteArg1 from the active list, or
			// failing that from the pending list.
			ScriptLoader sideScript = BaseScreen.findScript( activeScripts, head.instructions[head.phase].byteArg1 );

			if ( sideScript != null ) {
				activeScripts.removeElement( sideScript );
				head.phase++;
				init( screenType, (byte)1 );

				return;
			}

			sideScript = BaseScreen.findScript( pendingScripts, head.instructions[head.phase].byteArg1 );

			if ( sideScript != null ) {
				pendingScripts.removeElement( sideScript );
				head.phase++;
				init( screenType, (byte)1 );

				return;
			}

			head.phase++;
			init( screenType, (byte)1 );
		}
		break;

		case 97:// 做路线跳转
		{
			// Opcode 97: jumps. byteArg1 0 sets the main script's phase when intArg1 is in range.
			// byteArg1 1 with a number jumps that side script, going to 0 when out of range; 1
			// with -1 jumps this script. phase is not advanced, so the target is the next step
			// run.
			if ( head.instructions[head.phase].byteArg1 == 0 ) {
				if ( head.instructions[head.phase].intArg1 >= 0
					&& head.instructions[head.phase].intArg1 <= head.instructions.length - 1 ) {
					BaseScreen.script.phase = head.instructions[head.phase].intArg1;
				}
				else
				{
					System.out.println("主线出错，超出范围！~");
				}

			}
			else if ( head.instructions[head.phase].byteArg1 ==1 ) {
				if ( head.instructions[head.phase].byteArg2 != -1 ) {
					for ( int j = 0; j <activeScripts.size(); j++ ) {
						ScriptLoader sideScript = (ScriptLoader)activeScripts.elementAt( j );
						if(sideScript.mode==head.instructions[head.phase].byteArg2)
						{
							if ( head.instructions[head.phase].intArg1 >= 0
								&& head.instructions[head.phase].intArg1 <= sideScript.instructions.length - 1 ) {
								sideScript.phase = head.instructions[head.phase].intArg1;
							}
							else
							{
								sideScript.phase = 0;
							}
							init( screenType, (byte)1 );
							return;
						}
					}
					for ( int j = 0; j <pendingScripts.size(); j++ ) {
						ScriptLoader sideScript = (ScriptLoader)pendingScripts.elementAt( j );
						if(sideScript.mode==head.instructions[head.phase].byteArg2)
						{
							if ( head.instructions[head.phase].intArg1 >= 0
								&& head.instructions[head.phase].intArg1 <= sideScript.instructions.length - 1 ) {
								sideScript.phase = head.instructions[head.phase].intArg1;
							}
							else
							{
								sideScript.phase = 0;
							}
							init( screenType, (byte)1 );
							return;
						}
					}
					System.out.println("脚本出错，支线剧情跳过的时候参数出错!~");
				}
				else
				{
					if ( head == BaseScreen.script ) {
						System.out.println("主线中要求修改当前支线，不能这样操作，参数出错"  );
						return;
					}
					if ( head.instructions[head.phase].intArg1 >= 0
						&& 	head.instructions[head.phase].intArg1 <= head.instructions.length - 1 ) {
						head.phase = head.instructions[head.phase].intArg1;
					}
					else
					{
						head.phase = 0;
					}
				}
			}

			init( screenType, (byte)1 );
		}
		break;

		case 98:
		{
			// Opcode 98: adds intArg1 to the shared wait counter.
			BaseScreen.waitCounter += head.instructions[head.phase].intArg1;
			head.phase++;
			init( screenType, (byte)1 );
		}
		break;

		case 99:// 脚本结束
		{
			// Opcode 99: a side script is removed from whichever list holds it and the map
			// resumes; the main script ending goes to state 100.
			if ( head != BaseScreen.script ) {
				boolean inActiveList = false;
				if(BaseScreen.game.battleScene.activeScripts.size()>0)
				{
					for(int i=0;i<BaseScreen.game.battleScene.activeScripts.size();i++)
					{
						ScriptLoader running=(ScriptLoader)BaseScreen.game.battleScene.activeScripts.elementAt(i);
						if(running==head)
						{
							inActiveList=true;
							break;
						}
					}
				}
				
				if ( inActiveList ) {
					activeScripts.removeElement( head );
				}
				else {
					pendingScripts.removeElement( head );
				}

				activeScript = null;
				init( screenType, (byte)0 );
			}
			else {
				init( screenType, (byte)100 );
			}
		}
		break;

		case 100:// 计费点
		{
			System.out.println("到达计费点!~");
			System.out.println("非试玩转激活版本!~");
			// Opcode 100: advances without changing state, so state 1 runs the next instruction on
			// the next frame.
			head.phase++;
		}
		break;

		default:
			break;
	}
	}


    /**
     * Drops the scene's sprites, cached items and map layers and returns to screen type 0.
     * battle must be non-null here, because its hero and layers are written directly.
     */
    public final void onStart() {
        screenType = 0;
        // Command sprites and cached images are freed.
        for (int i = 0; i < BaseScreen.game.commandSprites.length; i++) {
            BaseScreen.game.commandSprites[i] = null;
        }
        for (int i = 0; i < BaseScreen.game.cache.length; i++) {
            BaseScreen.game.cache[i] = null;
        }
        selectSprite = null;
        dialogPanel = null;
        dialog = null;
        // -1 clears the hero's pending move key.
        battle.player.animType = -1;
        Input.getInstance().clear();
        battle.spawns = null;
        battle.tileGrid = null;
        battle.layerD = null;
        battle.overlayImage = null;
    }

    // Maps a touch on an on-screen button to the matching key code.
    public final void onTouch() {
        // The touch point is carried in touchX and touchY. A negative value
        // means no touch is pending, so the method does nothing until a new touch is stored.
        if (touchX >= 0 && touchY >= 0) {
            // Touches outside the 240 by 320 area are ignored and stay pending.
            if (touchX <= sceneWidth && touchY <= sceneHeight) {
                // The key for each button index follows setButtons. On the map 0 gives -6, 1 gives
                // -7, 2 gives 42, 3 gives 55, 4 gives 57, 5 gives 35 and 6 gives 48.
                switch (screenType) {
                    case 0:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = -6;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[1].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[2].contains(touchX, touchY)) {
                            pressedKey = 42;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[3].contains(touchX, touchY)) {
                            pressedKey = 55;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[4].contains(touchX, touchY)) {
                            pressedKey = 57;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[5].contains(touchX, touchY)) {
                            pressedKey = 35;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[6].contains(touchX, touchY)) {
                            pressedKey = 48;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 3:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 5:
                    case 21:
                    case 22:
                    case 23:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = 53;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 27:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 41:
                    case 42:
                    case 44:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 54:
                    case 55:
                    case 56:
                    case 98:
                    case 100:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = -6;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[1].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 40:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                            break;
                        }
                        break;
                    case 45:
                        if (BaseScreen.game.touchButtons[0].contains(touchX, touchY)) {
                            pressedKey = 48;
                            handleKeyPress();
                            break;
                        } else if (BaseScreen.game.touchButtons[1].contains(touchX, touchY)) {
                            pressedKey = -7;
                            handleKeyPress();
                        }
                        break;
                    default:
                        break;
                }
                // The touch is cleared once handled.
                touchX = -1;
                touchY = -1;
            }
        }
    }

    /**
     * Stores 53 in releasedKey and then refreshes the scene, so the redraw sees the new value.
     */
    public final void releaseKey() {
        System.out.println("松开按键");
        // 53 is the confirm key; on the map screens its release polls the next held key.
        releasedKey = 53;
        handleKeyRelease();
    }

    /** The per-frame key press hook: handles the key stored in pressedKey. */
    public final void onKeyPress() {
        handleKeyPress();
    }

    /** The per-frame key release hook: handles the key stored in releasedKey. */
    public final void onKeyRelease() {
        handleKeyRelease();
    }

    public final void onKeyUp(byte key) {
    }

    public final void onDispose() {
    }
}
