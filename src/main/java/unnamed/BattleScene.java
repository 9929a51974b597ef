package unnamed;

import java.util.Vector;

/**
 * Screen for battle and its menu states. Layout values assume a 240x320 screen: x runs from 0 to
 * 240, y from 0 to 320.
 */
public final class BattleScene extends BaseScreen {

   public int counter2 =  0;

   public byte flashTimer =  0;

   public boolean flagged =  false;

   public byte fadeMode =  (byte)0;

   private boolean hasPending =  false;

   public boolean paused =  false;

   public boolean active =  false;

   public MapManager battle;

   public Sprite titleSprite;

   public Sprite bannerSprite;

   public Sprite dialogPanel;

   public Sprite dialog;

   private Sprite selectSprite;

   private static Sprite sharedPanel;

   private Sprite actor;

   public Vector commands =  new Vector();

   public Vector items =  new Vector();

   public Vector commandList =  new Vector();

   private boolean fastMode =  false;

   private Vector pendingList =  new Vector();

   private byte rowIndex =  (byte)0;

   public int delay =  0;

   private Actor activeScript;

   private Vector matches =  new Vector();

   /**
    * Each queue has a parameter vector at the same index in moveParams, so the two arrays must
    * stay the same length.
    */
   private Vector[] moveQueues =  new Vector[4];

   private Vector[] moveParams =  new Vector[4];

   private Vector actors =  new Vector();

   public Vector activeScripts =  new Vector();

   public Vector pendingScripts =  new Vector();

   private Vector cacheList =  new Vector();

   public BattleScene() {
      alignX = -99;
      cursor = 0;
      // The arrays are allocated again here and every slot is filled in the loop below. Code that
      // indexes moveQueues or moveParams then never sees a null slot.
      moveQueues = new Vector[4];
      moveParams = new Vector[4];

      for(int i = 0; i < 4; ++i) {
         moveQueues[i] = new Vector();
         moveParams[i] = new Vector();
      }

   }

   /**
    * Replaces game.buttons with the hit areas for the given state, given as (x, y, width, height).
    * A state with no case here leaves the previous buttons in place.
    */
   public final void setButtons(byte state) {
      switch(state) {
      case 0:
         game.buttons = null;
         game.buttons = new Button[7];
         // Left and right soft-key areas sit in the bottom corners. Four 22x22 slots lie between
         // them, and one 30x30 area sits in the top-right corner.
         game.buttons[0] = new Button(0, 290, 40, 20);
         game.buttons[1] = new Button(200, 290, 40, 20);
         game.buttons[2] = new Button(66, 290, 22, 22);
         game.buttons[3] = new Button(95, 290, 22, 22);
         game.buttons[4] = new Button(124, 290, 22, 22);
         game.buttons[5] = new Button(153, 290, 22, 22);
         game.buttons[6] = new Button(210, 0, 30, 30);
         break;
      case 3:
         game.buttons = null;
         game.buttons = new Button[1];
         game.buttons[0] = new Button(200, 290, 40, 20);
         break;
      case 5:
      case 21:
      case 22:
      case 23:
         game.buttons = null;
         game.buttons = new Button[1];
         // A single area covers the bottom 60 pixels at full width, so a tap anywhere on the
         // dialog strip counts.
         game.buttons[0] = new Button(0, 260, 240, 60);
         break;
      case 27:
         game.buttons = null;
         game.buttons = new Button[6];
         game.buttons[0] = new Button(200, 290, 40, 30);
         game.buttons[1] = new Button(0, 78, 60, 22);
         game.buttons[2] = new Button(0, 117, 78, 16);
         game.buttons[3] = new Button(0, 140, 78, 16);
         game.buttons[4] = new Button(0, 163, 78, 16);
         game.buttons[5] = new Button(0, 186, 78, 16);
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
         game.buttons = null;
         game.buttons = new Button[2];
         // These states share only the two soft-key areas in the bottom corners.
         game.buttons[0] = new Button(0, 290, 40, 20);
         game.buttons[1] = new Button(200, 290, 40, 20);
         break;
      case 40:
         game.buttons = null;
         game.buttons = new Button[1];
         game.buttons[0] = new Button(200, 290, 40, 30);
         break;
      case 45:
         game.buttons = null;
         game.buttons = new Button[2];
         game.buttons[0] = new Button(220, 0, 20, 20);
         game.buttons[1] = new Button(200, 290, 40, 20);
         break;
      default:
         break;
      }

   }

   /**
    * Enters a state. The buttons are set first, then the per-state fields are reset. A state with
    * no case here changes only the buttons.
    */
   public final void applyState(byte newState) {
      this.setButtons(newState);
      switch(newState) {
      case 0:
         // Dropping these sprites, including the static sharedPanel, makes the next state that
         // needs them load them again.
         this.selectSprite = this.dialogPanel = this.dialog = sharedPanel = this.actor = null;
         this.score = this.cellWidth = this.cellHeight = 0;
         if (game.ready) {
            game.reload();
         }
         break;
      case 2:
         this.frameCount = 0;
         game.images[10] = null;
         break;
      case 3:
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         this.frameCount = 0;
         break;
      case 4:
      case 21:
      case 22:
      case 23:
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         break;
      case 5:
      case 19:
         this.score = 1;
         this.cellWidth = 0;
         this.cellHeight = 0;
         break;
      case 11:
         break;
      case 20:
         // cellWidth becomes the number of wrapped lines and cellHeight the width of the widest
         // line. For example, lines measuring 80, 120 and 95 give cellWidth 3 and cellHeight 120.
         this.cellWidth = regions[0].length;
         this.cellHeight = 0;

         for(int line = 0; line < regions[0].length; ++line) {
            if (TextRenderer.getInstance().measureText(regions[0][line]) > this.cellHeight) {
               this.cellHeight = TextRenderer.getInstance().measureText(regions[0][line]);
            }
         }

         this.score = 25;
         break;
      case 24:
         this.score = 0;
         break;
      case 25:
         this.score = this.cellWidth = this.cellHeight = 0;
         // The three fields were just set to 0, so the index is 0 and the first item's description
         // is laid out. layoutEntry does nothing when the vector is empty.
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 26:
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(items, (this.cellHeight << 2) + this.cellWidth);
         break;
      case 27:
         this.score = level;
         break;
      case 29:
         this.score = 0;
         break;
      case 30:
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(commandList, this.cellHeight * 5 + this.cellWidth);
         break;
      case 31:
         this.score = 0;
         // Text is set only when the current instruction has opcode 11. For that opcode the
         // argument indexes script.texts.
         if (script.instructions[script.phase].opcode == 11) {
            this.setTextLayout(script.texts[script.instructions[script.phase].argument]);
         }
         break;
      case 32:
         this.score = stage;
         break;
      case 33:
         this.score = this.cellWidth = this.cellHeight = 0;
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 34:
         this.frameCount = 0;
         break;
      case 35:
         this.frameCount = 0;
         if (!game.ready) {
            this.dialog.setFrame(7);
            this.frameCount = 1;
         } else {
            this.dialog.setFrame(6);
            this.frameCount = 0;
         }
         break;
      case 36:
         this.frameCount = 0;
         setPage(1);
         // The help text is wrapped to 136 pixels, and the resulting lines go into regions[0].
         regions[0] = TextRenderer.getInstance().wrapText(digitGlyphs[44], 136);
         break;
      case 40:
         this.frameCount = 0;
         break;
      case 41:
         ScoreManager.getInstance().setScore(tickCounter);
         break;
      case 42:
         break;
      case 44:
         this.frameCount = 0;
         this.score = 0;
         this.cellWidth = 0;
         this.cellHeight = 0;
         // The list is cleared before refilling. Entering this state again then gives one item per
         // recipe instead of adding duplicates.
         this.items.removeAllElements();

         for(int index = 0; index < CraftRecipes.recipes.length; ++index) {
            Item item = new Item(CraftRecipes.recipes[index], (byte)3);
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
         this.score = 0;
         // sharedPanel is static and loaded only once, so every instance shares it until state 0
         // clears it.
         if (sharedPanel == null) {
            sharedPanel = loadAnimation("/menu", 5);
            sharedPanel.setPosition(120, 160);
         }

         sharedPanel.setFrame(2);
         break;
      case 55:
         flag = 0;
         this.setEntries((byte)6, commandList);
         // dialog is loaded on first use only; later entries just change its frame.
         if (dialog == null) {
            dialog = loadAnimation("/menu", 0);
            dialog.setPosition(120, 160);
         }

         dialog.setFrame(10);
         cursor = 0;
         this.score = this.cellWidth = this.cellHeight = 0;
         this.frameCount = 0;
         this.layoutEntry(items, this.cellHeight * 5 + this.cellWidth);
         break;
      case 56:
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

         dialog.setFrame(1);
         break;
      case 98:
         if (game.secondaryFlag) {
            this.dialog.setFrame(11);
         } else {
            this.dialog.setFrame(12);
         }
         break;
      case 99:
      case 100:
         // Each player effect sprite is released only when its index is not -1. The index is then
         // set to -1 and the reference cleared, so a second pass over the same player does nothing
         // more.
         this.resetBattle((byte)1);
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
         // Unlike 99 and 100, this state also sets a 12-tick delay before the same player reset.
         this.delay = 12;
         this.resetBattle((byte)1);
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
         this.delay = 12;
         break;
      case 104:
         this.delay = 0;
         this.score = this.cellWidth = this.cellHeight = 0;
         if (game.ready) {
            game.reload();
         }
         break;
      default:
         break;
      }

   }

   // Builds the description line of the selected entry: its stat parts followed by the item name.
   private void layoutEntry(Vector entries, int index) {
      // With an empty vector nothing changes, and the previous textLayout stays.
      if (!entries.isEmpty()) {
         Item item = (Item)entries.elementAt(index);
         // Kinds below KIND_STAT_MIN, and KIND_PLAIN, show only the name.
         if (item.kind >= Item.KIND_STAT_MIN && item.kind != Item.KIND_PLAIN) {
            // For this kind range the line is digitGlyphs[65], then the digits of primary, then a
            // comma, then the name.
            if (item.kind > Item.KIND_RANGE_START && item.kind <= Item.KIND_RANGE_END) {
               int[] digits = this.digitsToGlyphs(item.primary);
               this.textLayout = new int[digitGlyphs[65].length + digits.length + 1 + Item.itemNames[item.textIndex].length];
               System.arraycopy(digitGlyphs[65], 0, this.textLayout, 0, digitGlyphs[65].length);
               System.arraycopy(digits, 0, this.textLayout, digitGlyphs[51].length, digits.length);
               int[] comma;
               (comma = new int[1])[0] = TextRenderer.getInstance().lookup('，');
               System.arraycopy(comma, 0, this.textLayout, digitGlyphs[51].length + digits.length, comma.length);
               System.arraycopy(Item.itemNames[item.textIndex], 0, this.textLayout, digitGlyphs[51].length + digits.length + 1, Item.itemNames[item.textIndex].length);
            } else if (item.kind != Item.KIND_RANGE_START && item.kind != Item.KIND_NO_STATS) {
               int[] comma;
               (comma = new int[1])[0] = TextRenderer.getInstance().lookup('，');
               int[] prefix = null;
               int total = 0;
               // Each stat above 0 adds a part made of its label glyphs, its digits and a comma.
               // The prefix is enlarged by allocating a new array and copying the older parts to
               // the front, so parts keep the order A, B, C, D, E, then the extras.
               if (item.valueA > 0) {
                  int[] digits = this.digitsToGlyphs(item.valueA);
                  // Example: valueA = 25 gives 2 digit glyphs, so the part length is 2 + 1 +
                  // digitGlyphs[68].length, which is the label, the two digits and the comma.
                  total = 0 + (digits.length + 1 + digitGlyphs[68].length);
                  int[] previous = new int[0];
                  prefix = new int[total];
                  if (previous.length > 0) {
                     System.arraycopy(previous, 0, prefix, 0, previous.length);
                  }

                  System.arraycopy(digitGlyphs[68], 0, prefix, previous.length, digitGlyphs[68].length);
                  System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[68].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[68].length + digits.length, comma.length);
               }

               if (item.valueB > 0) {
                  int[] digits = this.digitsToGlyphs(item.valueB);
                  total += digits.length + 1 + digitGlyphs[69].length;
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

                  System.arraycopy(digitGlyphs[69], 0, prefix, previous.length, digitGlyphs[69].length);
                  System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[69].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[69].length + digits.length, comma.length);
               }

               if (item.valueC > 0) {
                  int[] digits = this.digitsToGlyphs(item.valueC);
                  total += digits.length + 1 + digitGlyphs[73].length;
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

                  System.arraycopy(digitGlyphs[73], 0, prefix, previous.length, digitGlyphs[73].length);
                  System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[73].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[73].length + digits.length, comma.length);
               }

               if (item.valueD > 0) {
                  int[] digits = this.digitsToGlyphs(item.valueD);
                  total += digits.length + 1 + digitGlyphs[75].length;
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

                  System.arraycopy(digitGlyphs[75], 0, prefix, previous.length, digitGlyphs[75].length);
                  System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[75].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[75].length + digits.length, comma.length);
               }

               if (item.valueE > 0) {
                  System.out.println("888");
                  int[] digits = this.digitsToGlyphs(item.valueE);
                  total += digits.length + 1 + digitGlyphs[76].length;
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

                  System.arraycopy(digitGlyphs[76], 0, prefix, previous.length, digitGlyphs[76].length);
                  System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[76].length, digits.length);
                  System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[76].length + digits.length, comma.length);
               }

               if (item.extraValues != null) {
                  if (item.extraValues[0] > 0) {
                     int[] digits = this.digitsToGlyphs(item.extraValues[0]);
                     int[] unitText;
                     // The unit label for the first extra value depends on which tier range the
                     // kind falls in.
                     if (item.kind < Item.KIND_TIER_1) {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_A)];
                     } else if (item.kind != Item.KIND_TIER_1) {
                        if (item.kind < Item.KIND_TIER_2) {
                           unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_B)];
                        } else if (item.kind < Item.KIND_TIER_3) {
                           unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_B)];
                        } else {
                           unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_E)];
                        }
                     } else {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_E)];
                     }

                     // An extra part is made of digitGlyphs[66], the digits, digitGlyphs[67], the
                     // unit label and a comma.
                     total += digits.length + 1 + digitGlyphs[67].length + digitGlyphs[66].length + unitText.length;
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

                     System.arraycopy(digitGlyphs[66], 0, prefix, previous.length, digitGlyphs[66].length);
                     System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[66].length, digits.length);
                     System.arraycopy(digitGlyphs[67], 0, prefix, previous.length + digitGlyphs[66].length + digits.length, digitGlyphs[67].length);
                     System.arraycopy(unitText, 0, prefix, previous.length + digitGlyphs[66].length + digits.length + digitGlyphs[67].length, unitText.length);
                     System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[66].length + digits.length + digitGlyphs[67].length + unitText.length, comma.length);
                  }

                  if (item.extraValues[1] > 0) {
                     int[] digits = this.digitsToGlyphs(item.extraValues[1]);
                     int[] unitText;
                     if (item.kind < Item.KIND_TIER_1) {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_C)];
                     } else if (item.kind == Item.KIND_TIER_1) {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_F)];
                     } else if (item.kind < Item.KIND_TIER_2) {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.KIND_RANGE_END)];
                     } else {
                        unitText = Item.glyphTables[Item.resolveSlot(Item.SLOT_D)];
                     }

                     // This is the last part, so the new length goes only into finalLength and
                     // total is not updated.
                     int finalLength = total + (digits.length + 1 + digitGlyphs[67].length + digitGlyphs[66].length + unitText.length);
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

                     System.arraycopy(digitGlyphs[66], 0, prefix, previous.length, digitGlyphs[67].length);
                     System.arraycopy(digits, 0, prefix, previous.length + digitGlyphs[52].length, digits.length);
                     System.arraycopy(digitGlyphs[67], 0, prefix, previous.length + digitGlyphs[66].length + digits.length, digitGlyphs[67].length);
                     System.arraycopy(unitText, 0, prefix, previous.length + digitGlyphs[66].length + digits.length + digitGlyphs[67].length, unitText.length);
                     System.arraycopy(comma, 0, prefix, previous.length + digitGlyphs[66].length + digits.length + digitGlyphs[67].length + unitText.length, comma.length);
                  }
               }

               // The finished line is the prefix of stat parts followed by the item name.
               this.textLayout = new int[prefix.length + Item.itemNames[item.textIndex].length];
               System.arraycopy(prefix, 0, this.textLayout, 0, prefix.length);
               System.arraycopy(Item.itemNames[item.textIndex], 0, this.textLayout, prefix.length, Item.itemNames[item.textIndex].length);
            } else {
               this.textLayout = Item.itemNames[item.textIndex];
            }
         } else {
            this.textLayout = Item.itemNames[item.textIndex];
         }

         int width = TextRenderer.getInstance().measureText(this.textLayout);
         // The line is placed by its measured width. For example, with tileWidth 16 and a width of
         // 30, layoutY is 240 - 16 - 30 - 176 = 18.
         this.layoutY = 240 - ScreenMetrics.tileWidth - width - 176;
         this.layoutX = 0;
      }

   }

   /**
    * Uses a ready-made glyph array as the line, placed the same way as in layoutEntry.
    */
   private void setTextLayout(int[] layout) {
      this.textLayout = layout;
      int width = TextRenderer.getInstance().measureText(this.textLayout);
      this.layoutY = 240 - ScreenMetrics.tileWidth - width - 176;
      this.layoutX = 0;
   }

   /**
    * Loads the resources for the new screen and records it in screenType.
    */
   public final void changeScreen(byte newScreen) {
      BaseScreen screen = this;
      // When mode is not -1, the old slot ids are kept in monsterList. refreshSelection can then
      // compare them with the slots the new screen loads.
      if (mode == -1) {
         screen.slotIds = null;
      } else {
         screen.monsterList = null;
         screen.monsterList = screen.slotIds;
      }

      switch(newScreen) {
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
         // Operand 97 or 99 selects which image goes into slot 10. Any other operand loads
         // nothing.
         if (script.instructions[script.phase].operand == 97) {
            screen.slotIds = null;
            screen.slotIds = new int[]{10};
            loadImages(game.images, screen.slotIds, "other/97");
         }

         if (script.instructions[script.phase].operand == 99) {
            screen.slotIds = null;
            screen.slotIds = new int[]{10};
            loadImages(game.images, screen.slotIds, "other/99");
         }
         break;
      case 5:
         screen.slotIds = null;
         screen.slotIds = new int[]{34, 35};
         loadImages(game.menuImages, screen.slotIds, "menu");
         // A negative portraitId means no portrait. Otherwise the id divided by 10 picks the head
         // animation and the remainder picks its frame, so 23 gives animation 2, frame 3.
         if (activeScript.entries[activeScript.index].portraitId >= 0) {
            this.actor = loadAnimation("/head", activeScript.entries[activeScript.index].portraitId / 10);
            this.actor.setFrame(activeScript.entries[activeScript.index].portraitId % 10);
            int[] bounds = this.actor.getFrameBounds(0);
            // The portrait is centred half its width in from the right edge, with its bottom at
            // the top of menu image 35.
            this.actor.setPosition(240 - bounds[2] / 2, 320 - game.menuImages[35].getHeight());
         }
         break;
      case 21:
         screen.slotIds = null;
         screen.slotIds = new int[]{34, 35};
         loadImages(game.menuImages, screen.slotIds, "menu");
         break;
      case 22:
         screen.slotIds = null;
         screen.slotIds = new int[]{34, 35};
         loadImages(game.menuImages, screen.slotIds, "menu");
         break;
      case 23:
         screen.slotIds = null;
         screen.slotIds = new int[]{34, 35};
         loadImages(game.menuImages, screen.slotIds, "menu");
         break;
      case 24:
         if (sharedPanel == null) {
            sharedPanel = loadAnimation("/menu", 5);
            sharedPanel.setPosition(120, 160);
         }

         // An owned count of 0 leaves the panel frame as it is. Counts 2 and 3 choose frames 0 and
         // 3, and any other value also leaves the frame unchanged.
         if (ItemTable.ownedCounts[battle.activePlatform.stateIndex] != 0) {
            if (ItemTable.ownedCounts[battle.activePlatform.stateIndex] == 2) {
               sharedPanel.setFrame(0);
            } else if (ItemTable.ownedCounts[battle.activePlatform.stateIndex] == 3) {
               sharedPanel.setFrame(3);
            }
         }
         break;
      case 98:
         screen.slotIds = null;
         screen.slotIds = new int[]{17};
         loadImages(game.menuImages, screen.slotIds, "menu");
         break;
      default:
         break;
      }

      this.screenType = newScreen;
   }

   /**
    * Marks with -1 each old slot id in monsterList that the new screen also uses. The entries left
    * unmarked are the slots only the old screen used.
    */
   public final void refreshSelection() {
      BaseScreen screen = this;
      if (mode == -1) {
         // With mode -1 there is no old list to compare.
         screen.monsterList = null;
      } else if (screen.monsterList != null) {
         for(int i = 0; i < screen.monsterList.length; ++i) {
            for(int j = 0; j < screen.slotIds.length; ++j) {
               if (screen.monsterList[i] == screen.slotIds[j]) {
                  screen.monsterList[i] = -1;
                  break;
               }
            }
         }
      }

      switch(mode) {
      case 0:
         return;
      case 5:
         // Mode 5 also empties every cache entry and drops the portrait sprite loaded for screen
         // 5.
         for(int i = 0; i < game.cache.length; ++i) {
            game.cache[i] = null;
         }

         this.actor = null;
         break;
      default:
      }
   }
}
