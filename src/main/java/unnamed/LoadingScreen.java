/*
 * Runs a scene change as a series of steps tied to a frame counter. switchScene sets loadKind and
 * resets frameCount. Each onUpdate call then raises frameCount by one, up to 50, and runs the step
 * for that frame if one exists. The call after frame 50 makes the menu or battle scene current and
 * initialises it with the type saved by loadScreen. For kind 3, early steps clear the battle
 * state, load the map and place the player and camera, and steps 30 to 38 rebuild each entity list
 * from the map's spawn records, applying per-map logs kept in static BaseScreen fields. Each
 * rebuild clears its list first and then looks among the entries it has already added for one
 * whose sprite it can reuse.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loading screen that spreads a scene change over 50 update frames, running one loading step on
 * chosen frames so no single frame stalls. The work done depends on loadKind: 2 loads the menu, 3
 * rebuilds the gameplay map.
 */
public final class LoadingScreen extends BaseScreen {

   /**
    * Chooses which step table onUpdate runs. Only 2 and 3 have steps. With any other value the
    * counter still runs to 50, but no step runs and currentScreen is not reassigned before init is
    * called on it.
    */
   private byte loadKind;
   /**
    * Loaded once by loadScreen and kept for later transitions. onDraw draws it centred at (120,
    * 160), since anchor 3 is HCENTER | VCENTER.
    */
   private Image backgroundImage;
   /**
    * Cached by loadScreen. Step 48 of a kind-3 load cuts the map overview image from the top-left
    * region of this image.
    */
   private Image menuImage;
   /**
    * Offset added to 44 to pick the tip row from textTable. It is set once per enterState and
    * stays fixed for the whole transition.
    */
   private int tipIndex;
   /**
    * Static, so it is shared by every instance and survives between loads. Step 32 writes it only
    * when the map has portals. A map without portals leaves the entries from the previous map in
    * place.
    */
   public static Building[] portalSlots = new Building[2];
   /**
    * Created lazily in enterState and drawn by onDraw, so onDraw depends on enterState having run
    * at least once.
    */
   private Sprite loadingSprite;


   /**
    * Starts a transition. Regions are cleared first so onDraw skips the tip text until enterState
    * rebuilds it. currentScreen is set to this screen and initialised with -1 before
    * targetScreen.onStart runs, so onStart sees the new current screen.
    */
   public final void switchScene(BaseScreen targetScreen, byte mode, byte nextType) {
      this.regions = null;
      System.out.println("切换屏幕!~");
      Input.getInstance().clear();
      this.loadKind = mode;
      // The loading screen becomes current before any step runs, so the game loop calls its
      // onUpdate and onDraw until the handoff at the end of the sequence.
      BaseScreen.game.currentScreen = BaseScreen.game.loadingScreen;
      // Resetting frameCount restarts the 50-frame loading sequence in onUpdate.
      this.frameCount = 0;
      // The byte -1 and nextType are passed through to init on the loading screen itself. The
      // destination screen's type only takes effect later, through screenType.
      BaseScreen.game.currentScreen.init((byte)-1, nextType);
      // targetScreen may be null, for example when there is no outgoing screen to notify, and
      // onStart is then skipped.
      if(targetScreen != null) {
         targetScreen.onStart();
      }

   }

   /**
    * Key and touch handlers on this screen do nothing, so input received during a transition is
    * not acted on.
    */
   public final void onKeyUp(byte mode) {
   }

   public final void onKeyRelease() {
   }

   /**
    * Picks one of six tips, indices 44 to 49 of textTable, and wraps it to the screen width
    * minus spriteSize, e.g. 240 - 16 = 224 pixels if spriteSize is 16. The loading animation is
    * loaded once and reused, and it is rewound to frame 0 on every entry.
    */
   public final void enterState(byte mode) {
      this.tipIndex = RandomUtil.random(6);
      this.allocRegions(1);
      this.regions[0] = TextRenderer.getInstance().wrapLines(BaseScreen.textTable[44 + this.tipIndex], 240 - GameConstants.spriteSize);
      // Restarts the counter a second time, so the step sequence begins from frame 1 even if some
      // updates ran before enterState.
      this.frameCount = 0;
      if(this.loadingSprite == null) {
         this.loadingSprite = BaseScreen.loadAnimation("/load", 1);
      }

      // Rewinding keeps the spinner in step with frameCount, since onDraw derives the frame from
      // the counter on every draw.
      this.loadingSprite.setFrame(0);
   }

   public final void onEnter() {
   }

   /**
    * Each image is loaded only on the first call and reused after that. The type passed in is kept
    * in screenType and handed to the destination screen's init when the sequence ends.
    */
   public final void loadScreen(byte type) {
      if(this.backgroundImage == null) {
         this.backgroundImage = BaseScreen.loadImage(3, "load");
      }

      if(this.menuImage == null) {
         this.menuImage = BaseScreen.loadImage(39, "menu");
      }

      this.screenType = type;
   }

   /**
    * Draws in a fixed order: a black fill over the whole screen, the background, the animation,
    * the wrapped tip and then the percentage. Each later layer paints over the earlier ones.
    */
   public final void onDraw() {
      BaseScreen.graphics.setColor(0);
      BaseScreen.graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      BaseScreen.graphics.drawImage(this.backgroundImage, 120, 160, 3);
      this.loadingSprite.setPosition(120, 260);
      // One animation frame covers five update frames. For example, frameCount 23 gives 23 / 5 =
      // 4, so the 50-frame sequence steps through frames 0 to 10.
      this.loadingSprite.setFrame(this.frameCount / 5);
      this.loadingSprite.draw(BaseScreen.graphics);
      // The text calls below run with a full-screen clip, whatever clip the sprite draw left
      // behind.
      BaseScreen.graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
      // Regions are null between switchScene and enterState, so the tip is skipped during that window.
      if(this.regions != null) {
         for(int line = 0; line < this.regions[0].length; ++line) {
            TextRenderer.getInstance().drawText(BaseScreen.graphics, this.regions[0][line], 120, 72 + line * GameConstants.tileHeight, 0, 10119237, 17, 0);
         }
      }

      // Doubling the counter turns 0..50 into 0..100. For example, frameCount 25 shows 50 at (120,
      // 220).
      this.drawNumber(BaseScreen.graphics, this.frameCount << 1, 120, 220, 0, 3);
      // Draws the single glyph code 70 just to the right of the number, at x 135 on the same
      // baseline.
      TextRenderer.getInstance().drawText(BaseScreen.graphics, new int[]{70}, 135, 220, 0, 0, 3, 0);
   }

   /**
    * Runs at most one step per call. frameCount is raised before the switch, so the steps see
    * values 1 to 50 and a case 0 is never reached. Frame numbers without a case do nothing. The
    * handoff happens on the 51st call, because the call that reaches 50 still takes the stepping
    * branch.
    */
   public final void onUpdate() {
      if(this.frameCount < 50) {
         ++this.frameCount;
         // Kind 2 steps: start the menu screen, load the battle scene, reset the tick counter,
         // then pick track 1 and reset the menu level.
         if(this.loadKind == 2) {
            switch(this.frameCount) {
            case 1:
               // Runs on the very first frame, so the menu is set up well before the handoff to it
               // at the end.
               BaseScreen.game.menuScreen.onStart();
               break;
            case 30:
               // The game is loaded only after the menu's onStart ran on tick 1.
               BaseScreen.game.battleScene.load();
               break;
            case 40:
               // Resets the shared tick counter so timing on the destination screen starts from
               // zero.
               BaseScreen.tickCounter = 0;
               break;
            case 45:
               // The track is always set to 1, even when music is off, so a later playMusic call
               // uses it.
               BaseScreen.game.musicTrack = 1;
               if(BaseScreen.game.musicOn) {
                  BaseScreen.game.playMusic(-1);
               }

               // Resets the menu level shortly before the menu becomes current at the end of the
               // sequence.
               BaseScreen.game.menuScreen.level = 0;
               break;
            default:
               break;
            }
         } else if(this.loadKind == 3) {
            switch(this.frameCount) {
            case 1:
               // Step 1 empties the battle's transient collections and drops the references to the
               // lever, portal, keeper, pickup and NPC that were active on the previous map. This
               // way nothing from the old map stays live once the new one is loaded.
               BaseScreen.game.battleScene.battle.projectiles.removeAllElements();
               BaseScreen.game.battleScene.actors.removeAllElements();
               BaseScreen.game.battleScene.spawnCount = 0;
               BaseScreen.game.battleScene.battle.player.damageTexts.removeAllElements();
               BaseScreen.game.battleScene.battle.activeLever = null;
               BaseScreen.game.battleScene.battle.activePortal = null;
               BaseScreen.game.battleScene.battle.activeKeeper = null;
               BaseScreen.game.battleScene.battle.nearbyPickup = null;
               BaseScreen.game.battleScene.activeNpc = null;
               break;
            case 3:
               // Loads the map whose id is in BaseScreen.currentMap. Every step after this reads
               // data from the same battle object, such as spawns, mapCols, mapRows and the layer
               // arrays, so this step must come before them.
               BaseScreen.game.battleScene.battle.loadMap(BaseScreen.currentMap);
               break;
            case 5:
               // Clears the shake and effect counters and the scene's dirty, innerState and paused
               // flags. Step 6 clears the four counters again after the parallax layers are
               // loaded.
               BaseScreen.game.battleScene.battle.shakeTimer = 0;
               BaseScreen.game.battleScene.battle.screenEffect = 0;
               BaseScreen.game.battleScene.battle.shakeOffset = 0;
               BaseScreen.game.battleScene.battle.fxOffset = 0;
               BaseScreen.game.battleScene.dirty = 0;
               BaseScreen.game.battleScene.innerState = 0;
               BaseScreen.game.battleScene.paused = false;
               break;
            case 6: {
               MapManager map = BaseScreen.game.battleScene.battle;
               byte backgroundId = BaseScreen.entryBackground;
               byte foregroundId = BaseScreen.entryForeground;
               // Both static layers are cleared first, so a negative id for the new map leaves no
               // layer from the old map behind.
               MapManager.parallaxBg = null;
               MapManager.foreground = null;
               map.parallaxWidth = 0;
               // A negative entryBackground means there is no parallax layer, and parallaxWidth
               // then stays 0. Otherwise parallaxWidth is element 2 of the first collision box of
               // the loaded animation.
               if(backgroundId >= 0) {
                  MapManager.parallaxBg = BaseScreen.loadAnimation("/other", backgroundId);
                  map.parallaxWidth = MapManager.parallaxBg.getCollisionBox(0)[2];
               }

               // A negative entryForeground means no foreground layer is loaded.
               if(foregroundId >= 0) {
                  MapManager.foreground = BaseScreen.loadAnimation("/other", foregroundId);
               }

               BaseScreen.game.battleScene.battle.shakeTimer = 0;
               BaseScreen.game.battleScene.battle.screenEffect = 0;
               BaseScreen.game.battleScene.battle.shakeOffset = 0;
               BaseScreen.game.battleScene.battle.fxOffset = 0;
               break;
            }
            // Places the player and centres the camera. The camera offset depends on the facing, 160
            // or 80 pixels left of the player and 213 above, and it is clamped to the map. On a
            // map smaller than 240x320 the upper clamp goes negative, but it wins because it is
            // checked only when the value is not below 0.
            case 29: {
               // The facing must be set before the offset is picked, since it is read below.
               if(BaseScreen.entryFacing == 1) {
                  // entryFacing 1 selects STATE_IDLE and 2 selects STATE_CHASE. Any other value
                  // keeps the player's current direction.
                  BaseScreen.game.battleScene.battle.player.setDirection(GameConstants.STATE_IDLE);
               } else if(BaseScreen.entryFacing == 2) {
                  BaseScreen.game.battleScene.battle.player.setDirection(GameConstants.STATE_CHASE);
               }

               // Applies action 0 to the player before it is repositioned. The position set just
               // below therefore takes effect after the action.
               BaseScreen.game.battleScene.battle.applyAction((byte)0, BaseScreen.game.battleScene.battle.player);
               MapManager map = BaseScreen.game.battleScene.battle;
               int playerX = BaseScreen.entryX;
               int playerY = BaseScreen.entryY;
               map.player.setPosition(playerX, playerY);
               // The player is marked active here. Until this step, none of the steps above marks
               // it active.
               map.player.active = true;
               // Stays 0 when the direction is neither of the two tested states, and the clamp
               // then leaves it at the left edge.
               int cameraX = 0;
               if(map.player.direction == GameConstants.STATE_IDLE) {
                  cameraX = playerX - 160;
               } else if(map.player.direction == GameConstants.STATE_CHASE) {
                  cameraX = playerX - 80;
               }

               int cameraY = playerY - 213;
               // Worked example: with screenWidth 240, a 480-pixel-wide map and a player at x 500
               // facing STATE_IDLE, cameraX = 340, which is over 480 - 240 = 240, so it becomes
               // 240.
               if(cameraX < 0) {
                  cameraX = 0;
               } else if(cameraX > map.mapPixelWidth - GameConstants.screenWidth) {
                  cameraX = map.mapPixelWidth - GameConstants.screenWidth;
               }

               // Worked example: a player at y 100 gives 100 - 213 = -113, which is clamped to 0.
               if(cameraY < 0) {
                  cameraY = 0;
               } else if(cameraY > map.mapPixelHeight - GameConstants.screenHeight) {
                  cameraY = map.mapPixelHeight - GameConstants.screenHeight;
               }

               map.cameraX = cameraX;
               map.cameraY = cameraY;
               // The sprite is placed in screen coordinates, world position minus camera. With
               // playerX 500 and cameraX 240, it is drawn at x 260.
               map.player.sprite.setPosition(playerX - map.cameraX, playerY - map.cameraY);
               break;
            }
            // Rebuilds the monsters (spawn kind 2). A map counts as visited if mapLog holds an
            // entry whose [0] matches the map. Monsters on a visited map start awaiting respawn,
            // with the current time as deathTime.
            case 30: {
               int mapId = BaseScreen.currentMap;
               boolean visited = false;
               // The loop stops at the first entry whose element 0 equals the map id. An empty
               // mapLog leaves visited false.
               if(BaseScreen.mapLog.size() > 0) {
                  for(int i = 0; i < BaseScreen.mapLog.size(); ++i) {
                     int[] entry = (int[])BaseScreen.mapLog.elementAt(i);
                     if(entry[0] == mapId) {
                        visited = true;
                        break;
                     }
                  }
               }

               // Stores the visited result in the static mapFlag so code outside this step can
               // read it after the load.
               BaseScreen.mapFlag = visited;
               // Monsters are rebuilt from scratch. The template search below therefore only finds
               // monsters built earlier in this same pass.
               BaseScreen.game.battleScene.battle.monsters.removeAllElements();

               for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
                  if(BaseScreen.game.battleScene.battle.spawns[i].kind == 2) {
                     short id = BaseScreen.game.battleScene.battle.spawns[i].id;
                     Monster2 found = null;
                     if(BaseScreen.game.battleScene.battle.monsters.size() > 0) {
                        for(int j = 0; j < BaseScreen.game.battleScene.battle.monsters.size(); ++j) {
                           Monster2 candidate = (Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(j);
                           // A monster already built with the same type or the same spriteIds group
                           // is reused as a template, so its resources are shared instead of
                           // loaded again.
                           if(candidate.typeId == id || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[id]) {
                              found = candidate;
                              break;
                           }
                        }
                     }

                     Monster2 monster;
                     if(found != null) {
                        // The template's sprite and attackAnim objects are handed to the new
                        // monster together with the spawn's own id, variant, cell, size, rotation
                        // and flags.
                        monster = new Monster2(found.sprite, found.attackAnim, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
                     } else {
                        monster = new Monster2(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
                     }

                     // Added immediately, so later spawns of the same type or sprite group can use
                     // this monster as their template.
                     BaseScreen.game.battleScene.battle.monsters.addElement(monster);
                  }
               }

               if(visited && BaseScreen.game.battleScene.battle.monsters.size() > 0) {
                  for(int i = 0; i < BaseScreen.game.battleScene.battle.monsters.size(); ++i) {
                     Monster2 monster = (Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
                     // Every monster on a visited map starts out waiting to respawn, and deathTime
                     // is set to now, so any respawn delay is measured from the moment the map was
                     // loaded.
                     monster.awaitingRespawn = true;
                     monster.deathTime = System.currentTimeMillis();
                  }
               }
               break;
            }
            case 31: {
               // Kind-3 spawns become turrets. The list is cleared first so findTurretTemplate
               // only sees turrets from this pass.
               BaseScreen.game.battleScene.battle.turrets.removeAllElements();

               for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
                  if(BaseScreen.game.battleScene.battle.spawns[i].kind == 3) {
                     Monster found = findTurretTemplate(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant);
                     Monster turret;
                     if(found != null) {
                        // The new turret shares the template's sprite and effectSprite.
                        turret = new Monster(found.sprite, found.effectSprite, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
                     } else {
                        turret = new Monster(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
                     }

                     // rewardLog entries hold map id, type id, an active flag and a defeated flag.
                     // The loop does not break, so when several entries match, the last one
                     // decides.
                     for(int j = 0; j < BaseScreen.rewardLog.size(); ++j) {
                        int[] entry = (int[])BaseScreen.rewardLog.elementAt(j);
                        // Only the low 8 bits of the stored type id are compared. For example, a
                        // stored 300 becomes (byte)300 = 44 and matches typeId 44.
                        if(entry[0] == BaseScreen.currentMap && (byte)entry[1] == turret.typeId) {
                           if(entry[2] == 0) {
                              turret.active = false;
                           } else {
                              turret.active = true;
                           }

                           if(entry[3] == 0) {
                              turret.defeated = false;
                           } else {
                              turret.defeated = true;
                           }
                        }
                     }

                     // Each turret gets its skill list from skilllep.bin. That file is read again
                     // for every turret built.
                     this.loadSkillIds(turret);
                     BaseScreen.game.battleScene.battle.turrets.addElement(turret);
                  }
               }
               break;
            }
            case 32: {
               byte[] kinds = null;
               int[] targetMaps = null;
               int[] messageRows = null;
               int[] entryXs = null;
               int[] entryYs = null;
               int[] requiredProgresses = null;
               int[] progressThresholds = null;
               int[] progressTargetMaps = null;
               byte[] facings = null;
               byte[] backgrounds = null;
               byte[] foregrounds = null;
               byte[] musicTracks = null;
               // portal.bin starts with an int record count. Each record is 33 bytes: a byte kind,
               // seven ints (target map, message row, entry x, entry y, required progress,
               // progress threshold, progress target map) and four bytes (facing, background,
               // foreground, music).
               InputStream in = this.getClass().getResourceAsStream("/bin/portal.bin");
               DataInputStream stream = new DataInputStream(in);

               try {
                  int count;
                  kinds = new byte[count = stream.readInt()];
                  targetMaps = new int[count];
                  messageRows = new int[count];
                  entryXs = new int[count];
                  entryYs = new int[count];
                  requiredProgresses = new int[count];
                  progressThresholds = new int[count];
                  progressTargetMaps = new int[count];
                  facings = new byte[count];
                  backgrounds = new byte[count];
                  foregrounds = new byte[count];
                  musicTracks = new byte[count];

                  for(int i = 0; i < count; ++i) {
                     kinds[i] = stream.readByte();
                     targetMaps[i] = stream.readInt();
                     messageRows[i] = stream.readInt();
                     entryXs[i] = stream.readInt();
                     entryYs[i] = stream.readInt();
                     requiredProgresses[i] = stream.readInt();
                     progressThresholds[i] = stream.readInt();
                     progressTargetMaps[i] = stream.readInt();
                     facings[i] = stream.readByte();
                     backgrounds[i] = stream.readByte();
                     foregrounds[i] = stream.readByte();
                     musicTracks[i] = stream.readByte();
                  }

                  stream.close();
                  in.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

               // Portals are rebuilt from scratch, so findPortal only matches portals added
               // earlier in this loop.
               BaseScreen.game.battleScene.battle.portals.removeAllElements();
               // Each portal below copies one row of this table, chosen by its messageRow.
               int[][] dialogTable = TextRenderer.getInstance().loadMatrix("bin/dialo");
               int portalCount = 0;

               for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
                  // Kinds 9 and 99 are portals. The spawn id indexes the portal.bin arrays, and
                  // portal.messageRow is then used as a row index into the dialog table.
                  if(BaseScreen.game.battleScene.battle.spawns[i].kind == 9 || BaseScreen.game.battleScene.battle.spawns[i].kind == 99) {
                     ++portalCount;
                     // The template search matches on the kind from the portal.bin record that the
                     // spawn id points to, not on the spawn kind.
                     Building found = findPortal(kinds[BaseScreen.game.battleScene.battle.spawns[i].id]);
                     Building portal;
                     if(found != null) {
                        portal = new Building(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
                     } else {
                        portal = new Building(BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, kinds[BaseScreen.game.battleScene.battle.spawns[i].id]);
                     }

                     // Every field is copied from the portal.bin record at portal.index, so a
                     // reused template never carries values from another portal.
                     portal.kind = kinds[portal.index];
                     portal.targetMap = targetMaps[portal.index];
                     portal.messageRow = messageRows[portal.index];
                     portal.entryX = entryXs[portal.index];
                     portal.entryY = entryYs[portal.index];
                     portal.requiredProgress = requiredProgresses[portal.index];
                     portal.progressThreshold = progressThresholds[portal.index];
                     portal.progressTargetMap = progressTargetMaps[portal.index];
                     portal.entryFacing = facings[portal.index];
                     portal.entryBackground = backgrounds[portal.index];
                     portal.entryForeground = foregrounds[portal.index];
                     portal.entryMusic = musicTracks[portal.index];
                     // The row is copied into a new array, so later changes to a portal's frames
                     // leave dialogTable untouched.
                     portal.frames = new int[1][];
                     portal.frames[0] = new int[dialogTable[portal.messageRow].length];
                     System.arraycopy(dialogTable[portal.messageRow], 0, portal.frames[0], 0, dialogTable[portal.messageRow].length);
                     BaseScreen.game.battleScene.battle.portals.addElement(portal);
                     // The first portal fills both portal slots and the second overwrites slot 1.
                     // With a single portal both slots point to it, and any portals after the
                     // second are not recorded.
                     if(portalCount == 1) {
                        portalSlots[portalCount - 1] = portal;
                        portalSlots[portalCount] = portal;
                     }

                     if(portalCount == 2) {
                        portalSlots[1] = portal;
                     }
                  }
               }
               break;
            }
            case 33:
               // Steps 33 to 38 each rebuild one more entity list, one list per frame, so no
               // single frame does all the work.
               this.buildPickups();
               break;
            case 34:
               this.buildTraps();
               break;
            case 35:
               this.buildBeacons();
               break;
            case 36:
               this.buildLevers();
               break;
            case 37:
               this.buildKeepers();
               break;
            case 38:
               this.buildHazards();
               break;
            case 39:
               // Drops every reference in the old tile image array one frame before step 40
               // allocates a new array. The null check covers the first load, when there is no
               // array yet.
               if(BaseScreen.game.battleScene.battle.tileImages != null) {
                  for(int i = 0; i < BaseScreen.game.battleScene.battle.tileImages.length; ++i) {
                     BaseScreen.game.battleScene.battle.tileImages[i] = null;
                  }
               }
               break;
            case 40:
               // Loads the tile images named by the new map's layers.
               this.loadBuildingImages();
               break;
            case 42:
               // A new Cutscene is created and started on every kind-3 load, replacing any
               // previous one.
               BaseScreen.game.cutscene = new Cutscene();
               BaseScreen.game.cutscene.start();
               break;
            case 45:
               // An entryMusic of 0 keeps the current track. Playback restarts only when music is
               // enabled.
               if(BaseScreen.entryMusic != 0) {
                  BaseScreen.game.musicTrack = BaseScreen.entryMusic;
               }

               if(BaseScreen.game.musicOn) {
                  BaseScreen.game.playMusic(-1);
               }
               break;
            case 46:
               // Steps 46 and 49 request a collection between the heavier steps, in addition to
               // the one at the end of every update.
               System.gc();
               break;
            case 47: {
               // Slot 0 stays 0 from array initialisation. Slots 1 to 28 hold the ids from the
               // menu set that loadImages puts into game.images.
               int[] ids = new int[29];
               ids[1] = 1;
               ids[2] = 2;
               ids[3] = 3;
               ids[4] = 4;
               ids[5] = 5;
               ids[6] = 6;
               ids[7] = 7;
               ids[8] = 8;
               ids[9] = 9;
               ids[10] = 10;
               ids[11] = 11;
               ids[12] = 12;
               ids[13] = 13;
               ids[14] = 14;
               ids[15] = 15;
               ids[16] = 16;
               ids[17] = 18;
               ids[18] = 19;
               ids[19] = 20;
               ids[20] = 21;
               ids[21] = 22;
               ids[22] = 23;
               ids[23] = 27;
               ids[24] = 28;
               ids[25] = 29;
               ids[26] = 33;
               ids[27] = 37;
               ids[28] = 38;
               // The table is also kept in the shared slotIds field.
               slotIds = ids;
               this.loadImages(BaseScreen.game.images, slotIds, "menu");
               break;
            }
            case 48: {
               MapManager map = BaseScreen.game.battleScene.battle;
               // Cell sizes come from integer division of a 230 by 240 area by the map's columns
               // and rows. Each axis is then limited to twice the other and capped at 3 pixels.
               int cellWidth = 230 / BaseScreen.game.battleScene.battle.mapCols;
               int cellHeight = 240 / BaseScreen.game.battleScene.battle.mapRows;
               Image overlay;
               // Maps with more than 240 rows or more than 230 columns get no overview image,
               // since a cell would be under one pixel. overlayImage is then set to null.
               if(BaseScreen.game.battleScene.battle.mapRows > 240) {
                  System.out.println(" 地图太高，无法绘制!~");
                  overlay = null;
               } else if(BaseScreen.game.battleScene.battle.mapCols > 230) {
                  System.out.println(" 地图太宽，无法绘制!~");
                  overlay = null;
               } else {
                  // Worked example: 100 columns and 60 rows give cellWidth 2 and cellHeight 4. The
                  // 2:1 checks leave them unchanged, the cap makes cellHeight 3, and the image is
                  // 2 * 100 + 4 = 204 by 3 * 60 + 4 = 184.
                  if(cellWidth > cellHeight << 1) {
                     cellWidth = cellHeight << 1;
                  }

                  if(cellHeight > cellWidth << 1) {
                     cellHeight = cellWidth << 1;
                  }

                  if(cellWidth > 3) {
                     cellWidth = 3;
                  }

                  if(cellHeight > 3) {
                     cellHeight = 3;
                  }

                  // The 4 extra pixels are added to both width and height around the cells.
                  int width = cellWidth * BaseScreen.game.battleScene.battle.mapCols + 4;
                  int height = cellHeight * BaseScreen.game.battleScene.battle.mapRows + 4;
                  // Cuts a region of that size, with no transform, from the top-left corner of
                  // menuImage.
                  overlay = Image.createImage(this.menuImage, 0, 0, width, height, 0);
               }

               map.overlayImage = overlay;
               break;
            }
            case 49:
               System.gc();
               break;
            default:
               break;
            }
         }
      } else {
         if(this.loadKind == 2) {
            // Handoff: kind 2 makes the menu current and kind 3 the battle scene. Any other kind
            // leaves the loading screen current.
            BaseScreen.game.currentScreen = BaseScreen.game.menuScreen;
         } else if(this.loadKind == 3) {
            BaseScreen.game.currentScreen = BaseScreen.game.battleScene;
         }

         System.out.println("所有载入完成！~");
         // The destination is initialised with the type that loadScreen saved, so loadScreen must
         // have run before the sequence ends.
         BaseScreen.game.currentScreen.init((byte) -1, this.screenType);
         this.onStart();
      }

      // Runs on every update call, including frames that have no step.
      System.gc();
   }

   /**
    * Kind-4 spawns become Npc hazards. A hazard already built with the same key is reused, and its
    * sprite and projectileSprite are shared with the new one.
    */
   private void buildHazards() {
      // Cleared first so the key search only finds hazards from this pass.
      BaseScreen.game.battleScene.battle.hazards.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind == 4) {
            short key = BaseScreen.game.battleScene.battle.spawns[i].id;
            Npc found = null;
            if(BaseScreen.game.battleScene.battle.hazards.size() > 0) {
               for(int j = 0; j < BaseScreen.game.battleScene.battle.hazards.size(); ++j) {
                  Npc candidate = (Npc)BaseScreen.game.battleScene.battle.hazards.elementAt(j);
                  if(candidate.key == key) {
                     found = candidate;
                     break;
                  }
               }
            }

            Npc npc;
            if(found != null) {
               npc = new Npc(found.sprite, found.projectileSprite, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
            } else {
               npc = new Npc(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
            }

            BaseScreen.game.battleScene.battle.hazards.addElement(npc);
         }
      }

   }

   /**
    * Rebuilds keepers from kind-1 spawns. npcLog entries for this map set visibility, and the
    * last match wins.
    */
   private void buildKeepers() {
      BaseScreen.game.battleScene.battle.keepers.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind == 1) {
            short id = BaseScreen.game.battleScene.battle.spawns[i].id;
            Marker found = null;
            if(BaseScreen.game.battleScene.battle.keepers.size() > 0) {
               for(int j = 0; j < BaseScreen.game.battleScene.battle.keepers.size(); ++j) {
                  Companion candidate = (Companion)BaseScreen.game.battleScene.battle.keepers.elementAt(j);
                  // A keeper from this pass is reused when its id matches or when it belongs to
                  // the same groupIds group, and only its sprite is shared.
                  if(candidate.id == id || Companion.groupIds[candidate.id] == Companion.groupIds[id]) {
                     found = candidate;
                     break;
                  }
               }
            }

            Companion keeper;
            if(found != null) {
               keeper = new Companion(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            } else {
               keeper = new Companion(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            }

            // npcLog entries hold map id, keeper id and an enabled flag, where 1 means enabled.
            // The keeper id is compared through a byte cast, as with the other logs.
            for(int j = 0; j < BaseScreen.npcLog.size(); ++j) {
               int[] entry = (int[])BaseScreen.npcLog.elementAt(j);
               if(entry[0] == BaseScreen.currentMap && (byte)entry[1] == keeper.id) {
                  if(entry[2] == 1) {
                     keeper.enabled = true;
                  } else {
                     keeper.enabled = false;
                  }
               }
            }

            int type = keeper.id;
            // frames come from the row range, the column range, or both
            int frameTotal = 0;
            // Worked example: rowMin 5, rowMax 7, colMin 10, colMax 11 gives 3 + 2 = 5 frames.
            // Rows fill slots 0 to 2 and columns fill slots 3 and 4. When both minimums are -1,
            // the array is empty.
            if(Companion.rowMin[type] >= 0 && Companion.colMin[type] >= 0) {
               frameTotal = Companion.rowMax[type] - Companion.rowMin[type] + 1 + Companion.colMax[type] - Companion.colMin[type] + 1;
            } else if(Companion.rowMin[type] >= 0 && Companion.colMin[type] == -1) {
               frameTotal = Companion.rowMax[type] - Companion.rowMin[type] + 1;
            } else if(Companion.rowMin[type] == -1 && Companion.colMin[type] >= 0) {
               frameTotal = Companion.colMax[type] - Companion.colMin[type] + 1;
            }

            keeper.frames = new int[frameTotal][];
            int rowCount;
            if(Companion.rowMin[type] >= 0) {
               rowCount = Companion.rowMax[type] - Companion.rowMin[type] + 1;

               for(int row = Companion.rowMin[type]; row <= Companion.rowMax[type]; ++row) {
                  // Both ranges are row indexes into the same glyphTable. Each row is copied into
                  // its own new array.
                  keeper.frames[row - Companion.rowMin[type]] = new int[glyphTable[row].length];
                  System.arraycopy(glyphTable[row], 0, keeper.frames[row - Companion.rowMin[type]], 0, glyphTable[row].length);
               }
            } else {
               rowCount = 0;
            }

            if(Companion.colMin[type] >= 0) {
               for(int col = Companion.colMin[type]; col <= Companion.colMax[type]; ++col) {
                  // Column frames start after the row frames, so the index is shifted by rowCount.
                  keeper.frames[col - Companion.colMin[type] + rowCount] = new int[glyphTable[col].length];
                  System.arraycopy(glyphTable[col], 0, keeper.frames[col - Companion.colMin[type] + rowCount], 0, glyphTable[col].length);
               }
            }

            BaseScreen.game.battleScene.battle.keepers.addElement(keeper);
         }
      }

   }

   /**
    * Rebuilds levers from kind-0 spawns. Flags from leverLog are applied first, then frames are
    * copied from glyphTable.
    */
   private void buildLevers() {
      BaseScreen.game.battleScene.battle.levers.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind == 0) {
            // findLever searches the levers already added in this pass for a template.
            Marker found = findLever(BaseScreen.game.battleScene.battle.spawns[i].id);
            Marker2 lever;
            if(found != null) {
               lever = new Marker2(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            } else {
               lever = new Marker2(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            }

            // Saved flags are applied before the frames are copied, and the lever is added only
            // after both are done.
            applyLeverFlags(lever);
            copyFrames(lever, BaseScreen.glyphTable);
            BaseScreen.game.battleScene.battle.levers.addElement(lever);
         }
      }

   }

	/**
	 * Copies the glyphTable rows rowMin..rowMax for this lever's id into new arrays, so later changes
	 * to a lever's frames do not touch the shared table.
	 */
	public static void copyFrames(Marker2 lever, int[][] glyphTable) {
		// The frame count is rowMax - rowMin + 1 for the lever's id. For example, rows 4 to 6 give
		// 3 frames, copied into slots 0 to 2.
		lever.frames = new int[Marker2.rowMax[lever.id] - Marker2.rowMin[lever.id] + 1][];

		for (int i = Marker2.rowMin[lever.id]; i <= Marker2.rowMax[lever.id]; ++i) {
			lever.frames[i - Marker2.rowMin[lever.id]] = new int[glyphTable[i].length];
			System.arraycopy(glyphTable[i], 0, lever.frames[i - Marker2.rowMin[lever.id]], 0, glyphTable[i].length);
		}

	}

	/**
	 * leverLog entries hold map id, lever id, an enabled flag (1 means enabled), x, y, an
	 * animation index and a subState. Every matching entry is applied in order, so the last one
	 * decides.
	 */
	public static void applyLeverFlags(Marker2 lever) {
		int i;
		int[] entry;
		for (i = 0; i < BaseScreen.leverLog.size(); ++i) {
			entry = (int[]) BaseScreen.leverLog.elementAt(i);
			if (entry[0] == BaseScreen.currentMap && (byte) entry[1] == lever.id) {
				if (entry[2] == 1) {
					lever.enabled = true;
				} else {
					lever.enabled = false;
				}

				lever.posX = entry[3];
				lever.posY = entry[4];
				lever.subState = (byte) entry[6];
				// The saved animation is set on the lever's sprite, which may be a sprite taken
				// from a template.
				lever.sprite.setAnimation(entry[5]);
			}
		}

	}

   /**
    * Returns the first lever with the same id or the same groupIds group, or null when the list is
    * empty or nothing matches.
    */
   public static Marker2 findLever(short id) {
      if(BaseScreen.game.battleScene.battle.levers.size() > 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.levers.size(); ++i) {
            Marker2 lever = (Marker2)BaseScreen.game.battleScene.battle.levers.elementAt(i);
            if(lever.id == id || Marker2.groupIds[lever.id] == Marker2.groupIds[id]) {
               return lever;
            }
         }
      }

      return null;
   }

	/**
	 * Skill lists for turrets come from skilllep.bin.
	 */
	public final void loadSkillIds(Monster monster) {
		int count = 0;
		byte[] kinds = null;
		int[] ids = null;
		int[][] skills = null;
		// skilllep.bin starts with an int count. Each record is a byte kind, an int id, an int
		// length and then length ints of skill ids.
		InputStream in = this.getClass().getResourceAsStream("/bin/skilllep.bin");
		DataInputStream stream = new DataInputStream(in);

		try {
			kinds = new byte[count = stream.readInt()];
			ids = new int[count];
			int[] lengths = new int[count];
			skills = new int[count][];

			for (int i = 0; i < count; ++i) {
				kinds[i] = stream.readByte();
				ids[i] = stream.readInt();
				lengths[i] = stream.readInt();
				skills[i] = new int[lengths[i]];

				for (int j = 0; j < lengths[i]; ++j) {
					skills[i][j] = stream.readInt();
				}
			}

			stream.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		short typeId = monster.typeId;
		int match = 0;

		// Picks the last record with kind 1 whose id equals the monster's type. For example,
		// records (1,5), (2,5), (1,5) and typeId 5 give match 2. With no match, match stays 0 and
		// record 0's list is used.
		for (int i = 0; i < count; ++i) {
			if (kinds[i] == 1 && ids[i] == typeId) {
				match = i;
			}
		}

		// The monster gets the array read from the file for that record.
		monster.skillIds = skills[match];
	}

   /**
    * Finds a turret to use as a template. It matches on the same type, or on the same spriteIds
    * group when both variants are in the same band: both at most 3, both at most 5, both 6 or both
    * 7.
    */
   public static Monster findTurretTemplate(short typeId, byte variant) {
      if(BaseScreen.game.battleScene.battle.turrets.size() > 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.turrets.size(); ++i) {
            Monster candidate = (Monster)BaseScreen.game.battleScene.battle.turrets.elementAt(i);
            // && binds tighter than ||, so each group is one complete alternative. Worked example:
            // a candidate with variant 2 and a request for variant 4 share the at-most-5 band and
            // match when their spriteIds entries are equal.
            if(candidate.typeId == typeId || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.variant <= 3 && variant <= 3 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.variant <= 5 && variant <= 5 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.variant == 7 && variant == 7 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.variant == 6 && variant == 6) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Kinds 8 and 29 are traps. propFrameLog entries for this map and kind override the value.
    */
   private void buildTraps() {
      // Traps are kept in the props list. Clearing it first limits the id search to traps built in
      // this pass.
      BaseScreen.game.battleScene.battle.props.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind == 8 || BaseScreen.game.battleScene.battle.spawns[i].kind == 29) {
            // The template match is by exact id only, and only its sprite is shared.
            short id = BaseScreen.game.battleScene.battle.spawns[i].id;
            Buff found = null;
            if(BaseScreen.game.battleScene.battle.props.size() > 0) {
               for(int j = 0; j < BaseScreen.game.battleScene.battle.props.size(); ++j) {
                  Buff candidate = (Buff)BaseScreen.game.battleScene.battle.props.elementAt(j);
                  if(candidate.id == id) {
                     found = candidate;
                     break;
                  }
               }
            }

            Buff trap;
            if(found != null) {
               trap = new Buff(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
            } else {
               trap = new Buff(BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h, BaseScreen.game.battleScene.battle.spawns[i].rotation, BaseScreen.game.battleScene.battle.spawns[i].flags);
            }

            for(int j = 0; j < BaseScreen.propFrameLog.size(); ++j) {
               int[] entry = (int[])BaseScreen.propFrameLog.elementAt(j);
               // propFrameLog entries hold map id, trap id and an animation index. Every match
               // calls setAnimation, so the last one decides.
               if(entry[0] == BaseScreen.currentMap && (byte)entry[1] == trap.id) {
                  trap.sprite.setAnimation(entry[2]);
               }
            }

            BaseScreen.game.battleScene.battle.props.addElement(trap);
         }
      }

   }

   /**
    * Clears both the pickups and loot lists. Kind-7 spawns become pickups, and a collectedFlags value
    * of 1 marks a pickup as already collected.
    */
   private void buildPickups() {
      BaseScreen.game.battleScene.battle.pickups.removeAllElements();
      // loot is emptied here too, so during this rebuild findPickup's loot search finds nothing.
      BaseScreen.game.battleScene.battle.loot.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind == 7) {
            Pickup found = findPickup(BaseScreen.game.battleScene.battle.spawns[i].id);
            Pickup pickup;
            if(found != null) {
               pickup = new Pickup(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            } else {
               pickup = new Pickup(BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            }

            // collectedFlags is indexed by the pickup id alone, not by map. A value of 1 hides the
            // pickup and marks it collected.
            if(BaseScreen.collectedFlags[pickup.id] == 1) {
               pickup.collected = true;
               pickup.visible = false;
            }

            BaseScreen.game.battleScene.battle.pickups.addElement(pickup);
         }
      }

   }

   /**
    * Searches pickups by group, which needs a non-negative id, then loot by exact id.
    */
   public static Pickup findPickup(short id) {
      // The group lookup indexes Pickup.groups, so a negative id skips it and goes straight to the
      // loot search.
      if(BaseScreen.game.battleScene.battle.pickups.size() > 0 && id >= 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.pickups.size(); ++i) {
            Pickup candidate = (Pickup)BaseScreen.game.battleScene.battle.pickups.elementAt(i);
            if(Pickup.groups[candidate.id] == Pickup.groups[id]) {
               return candidate;
            }
         }
      }

      if(BaseScreen.game.battleScene.battle.loot.size() > 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.loot.size(); ++i) {
            Pickup candidate = (Pickup)BaseScreen.game.battleScene.battle.loot.elementAt(i);
            if(candidate.id == id) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Returns the first portal whose kind equals the requested kind, or null when none does.
    */
   private static Building findPortal(short kind) {
      if(BaseScreen.game.battleScene.battle.portals.size() > 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.portals.size(); ++i) {
            Building candidate = (Building)BaseScreen.game.battleScene.battle.portals.elementAt(i);
            if(candidate.kind == kind) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Kinds 10 to 27 become beacons. A beacon whose col equals the spawn id is reused as a template.
    */
   private void buildBeacons() {
      // Kind 10 to 27 spawns are rebuilt into the beacons list, which is cleared first.
      BaseScreen.game.battleScene.battle.beacons.removeAllElements();

      for(int i = 0; i < BaseScreen.game.battleScene.battle.spawns.length; ++i) {
         if(BaseScreen.game.battleScene.battle.spawns[i].kind >= 10 && BaseScreen.game.battleScene.battle.spawns[i].kind <= 27) {
            short id = BaseScreen.game.battleScene.battle.spawns[i].id;
            Beacon found = null;
            if(BaseScreen.game.battleScene.battle.beacons.size() > 0) {
               for(int j = 0; j < BaseScreen.game.battleScene.battle.beacons.size(); ++j) {
                  Beacon candidate = (Beacon)BaseScreen.game.battleScene.battle.beacons.elementAt(j);
                  // The template match compares the candidate's id with the spawn id. Only the
                  // template's sprite is shared with the new beacon.
                  if(candidate.id == id) {
                     found = candidate;
                     break;
                  }
               }
            }

            Beacon beacon;
            if(found != null) {
               beacon = new Beacon(found.sprite, BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            } else {
               beacon = new Beacon(BaseScreen.game.battleScene.battle.spawns[i].kind, BaseScreen.game.battleScene.battle.spawns[i].id, BaseScreen.game.battleScene.battle.spawns[i].variant, BaseScreen.game.battleScene.battle.spawns[i].col, BaseScreen.game.battleScene.battle.spawns[i].row, BaseScreen.game.battleScene.battle.spawns[i].w, BaseScreen.game.battleScene.battle.spawns[i].h);
            }

            BaseScreen.game.battleScene.battle.beacons.addElement(beacon);
         }
      }

   }

	/**
	 * Reads skilllep.bin with the same record layout that loadSkillIds uses.
	 */
	public final void readSkillHeader(Monster2 monster) {
		InputStream in = this.getClass().getResourceAsStream("/bin/skilllep.bin");
		DataInputStream stream = new DataInputStream(in);

		try {
			int count;
			byte[] kinds = new byte[count = stream.readInt()];
			int[] ids = new int[count];
			int[] lengths = new int[count];
			int[][] skills = new int[count][];

			for (int i = 0; i < count; ++i) {
				kinds[i] = stream.readByte();
				ids[i] = stream.readInt();
				lengths[i] = stream.readInt();
				skills[i] = new int[lengths[i]];

				for (int j = 0; j < lengths[i]; ++j) {
					skills[i][j] = stream.readInt();
				}
			}

			stream.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

   /**
    * Uses the same matching as findTurretTemplate, except the band tests read the candidate's mode
    * instead of its variant.
    */
   public static Monster2 findMonsterTemplate(short typeId, byte variant) {
      if(BaseScreen.game.battleScene.battle.monsters.size() > 0) {
         for(int i = 0; i < BaseScreen.game.battleScene.battle.monsters.size(); ++i) {
            Monster2 candidate = (Monster2)BaseScreen.game.battleScene.battle.monsters.elementAt(i);
            if(candidate.typeId == typeId || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.mode <= 3 && variant <= 3 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.mode <= 5 && variant <= 5 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.mode == 7 && variant == 7 || Monster2.spriteIds[candidate.typeId] == Monster2.spriteIds[typeId] && candidate.mode == 6 && variant == 6) {
               return candidate;
            }
         }
      }

      return null;
   }

   /**
    * Collects element 2 of every row in layers A to E into one flat list, in layer order. Each
    * layer starts after the lengths of the layers before it: if A has 3 rows, B's first row goes
    * to index 3. The list is then handed to loadImages, which fills a fresh 150-slot array.
    */
   private void loadBuildingImages() {
      BaseScreen.game.battleScene.battle.tileImages = new Image[150];
      int[] imageIds = new int[BaseScreen.game.battleScene.battle.layerA.length + BaseScreen.game.battleScene.battle.layerB.length + BaseScreen.game.battleScene.battle.layerC.length + BaseScreen.game.battleScene.battle.layerD.length + BaseScreen.game.battleScene.battle.layerE.length];

      for(int i = 0; i < BaseScreen.game.battleScene.battle.layerA.length; ++i) {
         imageIds[i] = BaseScreen.game.battleScene.battle.layerA[i][2];
      }

      for(int i = 0; i < BaseScreen.game.battleScene.battle.layerB.length; ++i) {
         imageIds[i + BaseScreen.game.battleScene.battle.layerA.length] = BaseScreen.game.battleScene.battle.layerB[i][2];
      }

      for(int i = 0; i < BaseScreen.game.battleScene.battle.layerC.length; ++i) {
         imageIds[i + BaseScreen.game.battleScene.battle.layerA.length + BaseScreen.game.battleScene.battle.layerB.length] = BaseScreen.game.battleScene.battle.layerC[i][2];
      }

      for(int i = 0; i < BaseScreen.game.battleScene.battle.layerD.length; ++i) {
         imageIds[i + BaseScreen.game.battleScene.battle.layerA.length + BaseScreen.game.battleScene.battle.layerB.length + BaseScreen.game.battleScene.battle.layerC.length] = BaseScreen.game.battleScene.battle.layerD[i][2];
      }

      for(int i = 0; i < BaseScreen.game.battleScene.battle.layerE.length; ++i) {
         imageIds[i + BaseScreen.game.battleScene.battle.layerA.length + BaseScreen.game.battleScene.battle.layerB.length + BaseScreen.game.battleScene.battle.layerC.length + BaseScreen.game.battleScene.battle.layerD.length] = BaseScreen.game.battleScene.battle.layerE[i][2];
      }

      this.loadImages(BaseScreen.game.battleScene.battle.tileImages, imageIds, "jianzhu");
   }

   /**
    * The remaining lifecycle hooks do nothing on this screen. onStart is still called after each
    * handoff.
    */
   public final void onStart() {
   }

   public final void onDispose() {
   }

   public final void onKeyPress() {
   }

   public final void onTouch() {
   }
}
