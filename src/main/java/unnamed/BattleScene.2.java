package unnamed;

import java.util.Vector;

/**
 * Battle and field overlay screen. It turns the pending key in alignX into state changes for the
 * sub-screen selected by screenType. Each case below reads the shared cursor fields (score,
 * cellWidth, cellHeight, frameCount) the way that sub-screen lays them out.
 */
public final class BattleScene extends BaseScreen {
   public int counter2 = 0;
   public byte fadeMode = 0;
   public boolean active = false;
   public MapManager battle;
   public Sprite dialogSprite;
   public Sprite optionSprite;
   public Sprite menuSprite;
   private static Sprite shopSprite;
   public Vector items = new Vector<>();
   public Vector commandList = new Vector<>();
   private boolean fastMode = false;
   private Vector pendingList = new Vector<>();
   private ScriptLoader activeScript;
   public Vector scriptList = new Vector<>();
   private Vector cacheList = new Vector<>();

   /**
    * Handles at most one key per call. Every branch that changes sub-screen does it through
    * setState, so whatever setState does on entry runs before the next key arrives. After the
    * switch, alignX is always set back to -99, even when the key matched no case.
    */
   public final void processInput() {
      if (alignX != -99) {
         // Every access below goes through this local alias of this.
         BattleScene self = this;
         switch (self.screenType) {
            case 0:
               self.exitScene();
               break;
            case 2:
               // Dialog keys count only while the current script phase is 10 or lower. In a later
               // phase the key is dropped and alignX is still cleared at the end.
               if (script.phase <= 10) {
                  switch (self.alignX) {
                     case -7:
                        self.dialogSprite = null;
                        // Phase 16 is stored before setState, so the script is already past the
                        // dialog when state 0 starts.
                        script.phase = 16;
                        self.setState(self.screenType, (byte)0);
                  }
               }
               break;
            case 3:
               if (script.phase <= 10) {
                  switch (self.alignX) {
                     case -6:
                        // Only sets the fast flag. The rest of the dialog state is left as it is.
                        self.fastMode = true;
                        break;
                     case -7:
                        self.dialogSprite = null;
                        script.phase = 16;
                        self.setState(self.screenType, (byte)0);
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 5:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     // Paged text: cellWidth moves in steps of 2 through regions[score], and
                     // cellHeight is half of it. For a region of length 6, cellWidth goes 0, 2, 4
                     // (cellHeight 0, 1, 2). The next press moves to the next region and resets
                     // both to 0. After the last page of the last region, the script moves on
                     // instead.
                     if (self.cellWidth < self.regions[self.score].length - 2) {
                        self.cellWidth += 2;
                        self.cellHeight = self.cellWidth / 2;
                     } else if (self.score < self.regions.length - 1) {
                        ++self.score;
                        self.cellWidth = 0;
                        self.cellHeight = 0;
                     } else {
                        // The phase is advanced and inDialog cleared before switching to state 1,
                        // so state 1 starts with the player free to act.
                        ++self.activeScript.phase;
                        self.battle.player.inDialog = false;
                        self.setState(self.screenType, (byte)1);
                     }
                  default:
                     break;
               }
               break;
            case 7:
               // Exits only when the key matches dialogIndex. dialogIndex is then set to -99 so a
               // stale match cannot fire again.
               if (self.alignX == dialogIndex) {
                  self.exitScene();
                  dialogIndex = -99;
               }
               break;
            case 19:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     // When currentMap is 99, confirming goes straight to state 43 and skips the
                     // paging below.
                     if (currentMap == 99) {
                        self.setState(self.screenType, (byte)43);
                     } else if (self.cellWidth < self.regions[self.score].length - 2) {
                        self.cellWidth += 2;
                        self.cellHeight = self.cellWidth / 2;
                     } else if (self.score < self.regions.length - 1) {
                        ++self.score;
                        self.cellWidth = 0;
                        self.cellHeight = 0;
                     } else {
                        self.setState(self.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 20:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     self.setState(self.screenType, (byte)0);
                  default:
                     break;
               }
               break;
            case 21:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     if (self.cellWidth < self.regions[self.score].length - 2) {
                        self.cellWidth += 2;
                        self.cellHeight = self.cellWidth / 2;
                     } else if (self.score < self.regions.length - 1) {
                        ++self.score;
                        self.cellWidth = 0;
                        self.cellHeight = 0;
                     } else {
                        // A lever still in state 0 becomes -1 when its text ends. Any other
                        // leverState is kept.
                        if (self.battle.activeLever.leverState == 0) {
                           self.battle.activeLever.leverState = -1;
                        }

                        // A lever with a level above 1 is marked done. activeLever is released
                        // after this, so every read of it has to come first.
                        if (self.battle.activeLever.leverLevel > 1) {
                           self.battle.activeLever.leverDone = true;
                        }

                        self.battle.activeLever = null;
                        self.setState(self.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 22:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     if (self.cellWidth < self.regions[self.score].length - 2) {
                        self.cellWidth += 2;
                        self.cellHeight = self.cellWidth / 2;
                     } else if (self.score < self.regions.length - 1) {
                        ++self.score;
                        self.cellWidth = 0;
                        self.cellHeight = 0;
                     } else {
                        // Only a platform in state 0 is set to -2 before the shop opens (state
                        // 24). activePlatform stays set, because the shop cases below index
                        // ScriptRegistry through it.
                        if (self.battle.activePlatform.state == 0) {
                           self.battle.activePlatform.state = -2;
                        }

                        self.setState(self.screenType, (byte)24);
                     }
                  default:
                     break;
               }
               break;
            case 23:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     if (self.cellWidth < self.regions[self.score].length - 2) {
                        self.cellWidth += 2;
                        self.cellHeight = self.cellWidth / 2;
                     } else if (self.score < self.regions.length - 1) {
                        ++self.score;
                        self.cellWidth = 0;
                        self.cellHeight = 0;
                     } else {
                        // Ending the closing text sets the platform to -1 and drops the reference.
                        // A later shop key would need a new activePlatform.
                        self.battle.activePlatform.state = -1;
                        self.battle.activePlatform = null;
                        self.setState(self.screenType, (byte)0);
                     }
                  default:
                     break;
               }
               break;
            case 24:
               int region;
               int offset;
               // The shop layout depends on shopType for this platform's registry entry. Type 0
               // has 2 options, type 2 has 3 and type 3 has 4. Other types ignore every key.
               if (ScriptRegistry.shopType[self.battle.activePlatform.registryIndex] == 0) {
                  switch (self.alignX) {
                     case -7:
                        self.setState(self.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Option 0 opens the stock list (state 25). Option 1 opens the player's
                        // own items for selling (state 26).
                        if (self.score == 0) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)5, self.pendingList);
                           if (self.menuSprite == null) {
                              // The menu sprite is loaded once and positioned at 120,160. Later
                              // visits reuse it and only change its frame.
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 1) {
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.openList((byte)5, self.commandList);
                           self.setState(self.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        // With two options, +1 and +3 mod 2 both flip between 0 and 1. Both keys
                        // toggle.
                        self.score = (self.score + 1) % 2;
                        break;
                     case 56:
                        self.score = (self.score + 3) % 2;
                        break;
                     default:
                        break;
                  }
               } else if (ScriptRegistry.shopType[self.battle.activePlatform.registryIndex] == 2) {
                  switch (self.alignX) {
                     case -7:
                        self.setState(self.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (self.score == 0) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)6, self.pendingList);
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 1) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)7, self.pendingList);
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 2) {
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.openList((byte)5, self.commandList);
                           self.setState(self.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        // Adding n-1 mod n steps back by one and adding n+1 steps forward, with
                        // wraparound. With 3 options, from 0 the back key gives 2 and the forward
                        // key gives 1.
                        self.score = (self.score + 2) % 3;
                        // In type 2 the shop sprite frame equals the option index.
                        shopSprite.setFrame(self.score);
                        break;
                     case 56:
                        self.score = (self.score + 4) % 3;
                        shopSprite.setFrame(self.score);
                        break;
                     default:
                        break;
                  }
               } else if (ScriptRegistry.shopType[self.battle.activePlatform.registryIndex] == 3) {
                  switch (self.alignX) {
                     case -7:
                        self.setState(self.screenType, (byte)0);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (self.score == 0) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)0, self.pendingList);
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 1) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)8, self.pendingList);
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 2) {
                           self.showItem(ScriptRegistry.shopItem[self.battle.activePlatform.registryIndex]);
                           self.openList((byte)1, self.pendingList);
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.setState(self.screenType, (byte)25);
                        } else if (self.score == 3) {
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(10);
                           self.openList((byte)5, self.commandList);
                           self.setState(self.screenType, (byte)26);
                        }
                        break;
                     case 50:
                        self.score = (self.score + 3) % 4;
                        // In type 3 the frames start at 3, so options 0..3 show frames 3..6.
                        shopSprite.setFrame(self.score + 3);
                        break;
                     case 56:
                        self.score = (self.score + 5) % 4;
                        shopSprite.setFrame(self.score + 3);
                        break;
                     default:
                        break;
                  }
               }
               break;
            case 25:
               switch (self.alignX) {
                  case -7:
                     // Backing out works only when no message is showing (score 0). It rebuilds
                     // the closing text of this platform and goes to state 23.
                     if (self.score == 0) {
                        // There is one region for the title plus one per text entry, from textEnd
                        // - textStart + 1 entries. With textStart 4 and textEnd 7 that makes 5
                        // regions.
                        self.allocRegions(ScriptRegistry.textEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.textStart[self.battle.activePlatform.registryIndex] + 2);
                        offset = 0;
                        // When the registry has an extra block (extraStart 0 or more), component
                        // lookup moves forward by extraEnd - extraStart. The regions then take the
                        // components that come after that block.
                        if (ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex] >= 0) {
                           offset = ScriptRegistry.extraEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex];
                        }

                        for (region = 0; region < self.regions.length; ++region) {
                           if (region == 0) {
                              self.setRegionAt(ScriptRegistry.titles[self.battle.activePlatform.registryIndex], region, 240);
                           } else {
                              // Region 0 holds the title, so region r uses component r-1+offset.
                              self.setRegionAt(self.battle.activePlatform.components[region - 1 + offset], region, 240);
                           }
                        }

                        self.setState(self.screenType, (byte)23);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (self.score == 0) {
                        // The buy grid has 5 columns, so index = cellHeight*5 + cellWidth. For row
                        // 1, column 2 that gives 7.
                        Effect item = (Effect)self.items.elementAt(self.cellHeight * 5 + self.cellWidth);
                        // Buying needs gold at least equal to the price. Gold is only deducted on
                        // success, so it cannot go below zero here.
                        if (self.battle.player.gold >= Effect.price[item.itemKind]) {
                           self.battle.player.gold -= Effect.price[item.itemKind];
                           self.addItem(item);
                           self.message = digitGlyphs[15];
                           // score 10 marks a message on screen. The next confirm key sets score
                           // back to 0 and hides it, and cursor keys are ignored while it is 10.
                           self.score = 10;
                        } else {
                           self.message = digitGlyphs[16];
                           self.score = 10;
                        }
                     } else {
                        self.score = 0;
                     }
                     break;
                  case 50:
                     if (self.score == 0) {
                        // Moving left is blocked only at index 0. At column 0 it wraps to column 4
                        // of the row above. From row 1 column 0 (index 5) it goes to row 0 column
                        // 4 (index 4).
                        if (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0) {
                           if (self.cellWidth == 0) {
                              --self.cellHeight;
                           }

                           self.cellWidth = (self.cellWidth + 4) % 5;
                        }

                        self.layoutEntry(self.items, self.cellHeight * 5 + self.cellWidth);
                     }
                     break;
                  case 56:
                     if (self.score == 0) {
                        // Moving right stops at the last item. Past column 4 it wraps to column 0
                        // of the next row.
                        if (self.cellHeight * 5 + self.cellWidth < self.items.size() - 1) {
                           if (self.cellWidth == 4) {
                              ++self.cellHeight;
                           }

                           self.cellWidth = (self.cellWidth + 6) % 5;
                        }

                        self.layoutEntry(self.items, self.cellHeight * 5 + self.cellWidth);
                     }
               }
               break;
            case 26:
               switch (self.alignX) {
                  case -7:
                     if (self.score == 0) {
                        self.allocRegions(ScriptRegistry.textEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.textStart[self.battle.activePlatform.registryIndex] + 2);
                        offset = 0;
                        if (ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex] >= 0) {
                           offset = ScriptRegistry.extraEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex];
                        }

                        for (region = 0; region < self.regions.length; ++region) {
                           if (region == 0) {
                              self.setRegionAt(ScriptRegistry.titles[self.battle.activePlatform.registryIndex], region, 240);
                           } else {
                              self.setRegionAt(self.battle.activePlatform.components[region - 1 + offset], region, 240);
                           }
                        }

                        self.setState(self.screenType, (byte)23);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (self.score == 0) {
                        if (self.items.size() > 0) {
                           // The sell grid has 4 columns, not the 5 of the buy grid, so the index
                           // is cellHeight*4 + cellWidth.
                           Effect soldItem = (Effect)self.items.elementAt(self.cellHeight * 4 + self.cellWidth);
                           // A sale pays a fifth of the price, rounded down by integer division. A
                           // price of 100 gives 20, and any price under 5 gives 0.
                           self.battle.player.gold += Effect.price[soldItem.itemKind] / 5;
                           removeItemAt(self.cellHeight * 4 + self.cellWidth);
                           // The cursor is corrected only for stackable 1 items and only while
                           // items remain. When it now points one past the end, it moves back one
                           // cell. If the removed item was at index 8 of 9, the cursor goes from
                           // row 2 column 0 to row 1 column 3.
                           if (self.items.size() > 0 && soldItem.stackable == 1) {
                              if (self.cellHeight * 4 + self.cellWidth == self.items.size() && (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0)) {
                                 if (self.cellWidth == 0) {
                                    --self.cellHeight;
                                 }

                                 self.cellWidth = (self.cellWidth + 3) % 4;
                              }

                              self.layoutEntry(self.items, self.cellHeight * 4 + self.cellWidth);
                           }

                           self.message = digitGlyphs[17];
                           self.score = 10;
                        } else {
                           self.message = digitGlyphs[18];
                           self.score = 10;
                        }
                     } else {
                        self.score = 0;
                     }
                     break;
                  case 50:
                     if (self.score == 0) {
                        if (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0) {
                           if (self.cellWidth == 0) {
                              --self.cellHeight;
                           }

                           self.cellWidth = (self.cellWidth + 3) % 4;
                        }

                        self.layoutEntry(self.items, self.cellHeight * 4 + self.cellWidth);
                     }
                     break;
                  case 56:
                     if (self.score == 0) {
                        if (self.cellHeight * 4 + self.cellWidth < self.items.size() - 1) {
                           if (self.cellWidth == 3) {
                              ++self.cellHeight;
                           }

                           self.cellWidth = (self.cellWidth + 5) % 4;
                        }

                        self.layoutEntry(self.items, self.cellHeight * 4 + self.cellWidth);
                     }
               }
               break;
            case 27:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
                     break;
                  case -5:
                  case 53:
                     // Confirming only copies the highlighted index into level. The state does not
                     // change.
                     self.level = self.score;
               }
               break;
            case 28:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
                     break;
                  case 52:
                     // Keys 52 and 54 move through the menu tabs in a ring: 28, 29, 30, 31, 44 and
                     // back to 28. Each tab sets its own menuSprite frame before setState.
                     self.menuSprite.setFrame(4);
                     self.setState(self.screenType, (byte)44);
                     break;
                  case 54:
                     self.menuSprite.setFrame(1);
                     self.setState(self.screenType, (byte)29);
                     break;
               }
               break;
            case 29:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The equipment slot picked here is kept in frameCount (0 to 3), and state 33
                     // uses it to choose which slot to fill. Slot 3 opens list kind 1, not 3.
                     if (self.score == 0) {
                        System.out.println(" 武器");
                        self.openList((byte)0, self.commandList);
                     } else if (self.score == 1) {
                        System.out.println("  衣服");
                        self.openList((byte)2, self.commandList);
                     } else if (self.score == 2) {
                        System.out.println(" 鞋子");
                        self.openList((byte)4, self.commandList);
                     } else if (self.score == 3) {
                        System.out.println("  饰品");
                        self.openList((byte)1, self.commandList);
                     }

                     self.frameCount = self.score;
                     self.menuSprite.setFrame(5);
                     self.setState(self.screenType, (byte)33);
                     break;
                  case 50:
                     self.score = (self.score + 3) % 4;
                     break;
                  case 52:
                     self.menuSprite.setFrame(0);
                     self.setState(self.screenType, (byte)28);
                     break;
                  case 54:
                     self.menuSprite.setFrame(2);
                     self.setState(self.screenType, (byte)30);
                     break;
                  case 56:
                     self.score = (self.score + 5) % 4;
               }
               break;
            case 30:
               switch (self.alignX) {
                  case -7:
                     if (self.score == 0) {
                        self.setState(self.screenType, (byte)0);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // Using an item needs no message showing and a non-empty list. The use grid
                     // has 5 columns.
                     if (self.score == 0 && self.commandList.size() > 0) {
                        Effect usedItem = (Effect)game.screen.commandList.elementAt(self.cellHeight * 5 + self.cellWidth);
                        // useType 0 to 2 restores hp/mp, 11 to 19 applies stats, and 99 warps. Any
                        // other useType does nothing.
                        if (Effect.useType[usedItem.itemKind] >= 0 && Effect.useType[usedItem.itemKind] <= 2) {
                           // The cursor moves back before removal, and only when the chosen entry
                           // is last and stackable 1. Otherwise it would point past the shortened
                           // list.
                           if (self.cellHeight * 5 + self.cellWidth == self.commandList.size() - 1 && usedItem.stackable == 1 && (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0)) {
                              if (self.cellWidth == 0) {
                                 --self.cellHeight;
                              }

                              self.cellWidth = (self.cellWidth + 4) % 5;
                           }

                           self.battle.player.hp += Effect.hpGain[usedItem.itemKind];
                           self.battle.player.mp += Effect.mpGain[usedItem.itemKind];
                           // hp and mp are capped at their maximums after the gain is added. A
                           // gain of 50 at 90/100 hp leaves 100.
                           if (self.battle.player.hp > self.battle.player.maxHp) {
                              self.battle.player.hp = self.battle.player.maxHp;
                           }

                           if (self.battle.player.mp > self.battle.player.maxMp) {
                              self.battle.player.mp = self.battle.player.maxMp;
                           }

                           removeItem(usedItem);
                           if (usedItem.stackable == 1) {
                              self.layoutEntry(self.commandList, self.cellHeight * 5 + self.cellWidth);
                           }

                           self.score = 10;
                           self.message = digitGlyphs[31];
                        } else if (Effect.useType[usedItem.itemKind] >= 11 && Effect.useType[usedItem.itemKind] <= 19) {
                           if (self.cellHeight * 5 + self.cellWidth == self.commandList.size() - 1 && usedItem.stackable == 1 && (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0)) {
                              if (self.cellWidth == 0) {
                                 --self.cellHeight;
                              }

                              self.cellWidth = (self.cellWidth + 4) % 5;
                           }

                           applyItemStats(usedItem);
                           removeItem(usedItem);
                           if (usedItem.stackable == 1) {
                              self.layoutEntry(self.commandList, self.cellHeight * 5 + self.cellWidth);
                           }

                           self.score = 10;
                           self.message = digitGlyphs[32];
                        } else if (Effect.useType[usedItem.itemKind] == 99) {
                           // All warp targets are copied from the item tables before the item is
                           // removed and navigation starts. The narrowed fields take the low byte
                           // of each value.
                           currentMap = Effect.warpMap[usedItem.itemKind];
                           targetX = Effect.warpX[usedItem.itemKind];
                           targetY = Effect.warpY[usedItem.itemKind];
                           targetLayer = (byte)Effect.warpLayer[usedItem.itemKind];
                           targetA = (byte)Effect.warpA[usedItem.itemKind];
                           targetB = (byte)Effect.warpB[usedItem.itemKind];
                           targetC = (byte)Effect.warpC[usedItem.itemKind];
                           removeItem(usedItem);
                           game.network.navigate(game.screen, (byte)3, (byte)104);
                        }
                     }
                     break;
                  case 50:
                     if (self.score == 0 && (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0)) {
                        if (self.cellWidth == 0) {
                           --self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 4) % 5;
                        self.layoutEntry(self.commandList, self.cellHeight * 5 + self.cellWidth);
                     }
                     break;
                  case 52:
                     self.menuSprite.setFrame(1);
                     self.setState(self.screenType, (byte)29);
                     break;
                  case 54:
                     self.menuSprite.setFrame(3);
                     self.setState(self.screenType, (byte)31);
                     break;
                  case 56:
                     if (self.score == 0 && self.cellHeight * 5 + self.cellWidth < self.commandList.size() - 1) {
                        if (self.cellWidth == 4) {
                           ++self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 6) % 5;
                        self.layoutEntry(self.commandList, self.cellHeight * 5 + self.cellWidth);
                     }
               }
               break;
            case 31:
               ScriptLoader loader;
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
                     break;
                  case 50:
                     if (self.scriptList.size() > 0) {
                        // In the quest list, score 0 stands for the player's own script and score
                        // k for scriptList[k-1]. The valid range is 0 to scriptList.size().
                        if (self.score > 0) {
                           --self.score;
                        }

                        if (self.score == 0) {
                           // The displayed text is looked up through the jump table, indexed by
                           // lastValue of the instruction at the current phase.
                           self.setTextLayout(script.jumpTable[script.instructions[script.phase].lastValue]);
                        } else {
                           loader = (ScriptLoader)self.scriptList.elementAt(self.score - 1);
                           self.setTextLayout(loader.jumpTable[loader.instructions[loader.phase].lastValue]);
                        }
                     }
                     break;
                  case 52:
                     self.menuSprite.setFrame(2);
                     self.setState(self.screenType, (byte)30);
                     break;
                  case 54:
                     self.menuSprite.setFrame(4);
                     self.setState(self.screenType, (byte)44);
                     break;
                  case 56:
                     if (self.scriptList.size() > 0) {
                        if (self.score < self.scriptList.size()) {
                           ++self.score;
                        }

                        if (self.score == 0) {
                           self.setTextLayout(script.jumpTable[script.instructions[script.phase].lastValue]);
                        } else {
                           loader = (ScriptLoader)self.scriptList.elementAt(self.score - 1);
                           self.setTextLayout(loader.jumpTable[loader.instructions[loader.phase].lastValue]);
                        }
                     }
               }
               break;
            case 32:
               switch (self.alignX) {
                  case -7:
                     // frameCount 0 means no message is showing. While a message is up (set to 10
                     // below), every key here is ignored.
                     if (self.frameCount == 0) {
                        self.setState(self.screenType, (byte)0);
                     }
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (self.frameCount == 0) {
                        // The highlighted option is stored in stage before branching, so the state
                        // entered can read which option led to it.
                        self.stage = (byte)self.score;
                        if (self.score == 0) {
                           // Option 0 (state 37) opens only while the player is in action state 0
                           // and not busy. Otherwise a message is shown.
                           if (self.battle.player.actionState == 0 && !self.battle.player.busy) {
                              self.setState(self.screenType, (byte)37);
                           } else {
                              self.message = digitGlyphs[29];
                              self.frameCount = 10;
                           }
                        } else if (self.score == 1) {
                           if (Screen.canSave()) {
                              self.setState(self.screenType, (byte)38);
                           } else {
                              self.message = digitGlyphs[39];
                              self.frameCount = 10;
                           }
                        } else if (self.score == 2) {
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(6);
                           self.setState(self.screenType, (byte)35);
                        } else if (self.score == 3) {
                           if (self.menuSprite == null) {
                              self.menuSprite = loadAnimation("/menu", 4);
                              self.menuSprite.setPosition(120, 160);
                           }

                           self.menuSprite.setFrame(8);
                           self.setState(self.screenType, (byte)36);
                        } else if (self.score == 4) {
                           self.setState(self.screenType, (byte)41);
                        }
                     }
                     break;
                  case 50:
                     if (self.frameCount == 0) {
                        self.score = (self.score + 4) % 5;
                        self.optionSprite.setFrame(self.score);
                     }
                     break;
                  case 56:
                     if (self.frameCount == 0) {
                        self.score = (self.score + 6) % 5;
                        self.optionSprite.setFrame(self.score);
                     }
               }
               break;
            case 33:
               switch (self.alignX) {
                  case -7:
                     self.menuSprite.setFrame(1);
                     self.setState(self.screenType, (byte)29);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (self.items.size() > 0) {
                        Effect selected;
                        if (self.frameCount == 0) {
                           // The item already in the slot goes back to the bag with its stats
                           // removed before the new one is applied. Stats are never counted twice.
                           // A slot id below 0 means empty even if the reference is set.
                           if (self.battle.player.weapon != null && self.battle.player.weaponId >= 0) {
                              removeItemStats(self.battle.player.weapon);
                              self.addItem(self.battle.player.weapon);
                              self.clearSlot(self.battle.player.weapon);
                           }
                        } else if (self.frameCount == 1) {
                           if (self.battle.player.armor != null && self.battle.player.armorId >= 0) {
                              removeItemStats(self.battle.player.armor);
                              self.addItem(self.battle.player.armor);
                              self.clearSlot(self.battle.player.armor);
                           }
                        } else if (self.frameCount == 2) {
                           if (self.battle.player.boots != null && self.battle.player.bootsId >= 0) {
                              removeItemStats(self.battle.player.boots);
                              self.addItem(self.battle.player.boots);
                              self.clearSlot(self.battle.player.boots);
                           }
                        } else if (self.frameCount == 3 && self.battle.player.accessory != null && self.battle.player.accessoryId >= 0) {
                           removeItemStats(self.battle.player.accessory);
                           self.addItem(self.battle.player.accessory);
                           self.clearSlot(self.battle.player.accessory);
                        }

                        // The equip grid has 3 columns. The selection is read after the old item
                        // has been added, so it must be read from the same list shown in the grid.
                        selected = (Effect)game.screen.items.elementAt(self.cellHeight * 3 + self.cellWidth);
                        applyItemStats(selected);
                        if (self.frameCount == 0) {
                           self.battle.player.weapon = selected;
                           self.battle.player.weaponId = selected.itemKind;
                        } else if (self.frameCount == 1) {
                           self.battle.player.armor = selected;
                           self.battle.player.armorId = selected.itemKind;
                        } else if (self.frameCount == 2) {
                           self.battle.player.boots = selected;
                           self.battle.player.bootsId = selected.itemKind;
                        } else if (self.frameCount == 3) {
                           self.battle.player.accessory = selected;
                           self.battle.player.accessoryId = selected.itemKind;
                        }

                        // The equipped item leaves the bag. When the cursor then points past the
                        // end, it steps back one cell with wraparound over 3 columns.
                        removeItemAt(self.cellHeight * 3 + self.cellWidth);
                        if (self.items.size() > 0 && self.cellHeight * 3 + self.cellWidth >= self.items.size()) {
                           if (self.cellWidth == 0) {
                              --self.cellHeight;
                           }

                           self.cellWidth = (self.cellWidth + 2) % 3;
                        }
                     }
                     break;
                  case 50:
                     if (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0) {
                        if (self.cellWidth == 0) {
                           --self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 2) % 3;
                     }
                     break;
                  case 56:
                     if (self.cellHeight * 3 + self.cellWidth < self.items.size() - 1) {
                        if (self.cellWidth == 2) {
                           ++self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 4) % 3;
                     }
               }
               break;
            case 34:
               switch (self.alignX) {
                  case -7:
                     self.frameCount = 0;
                     self.setState(self.screenType, (byte)0);
                     break;
                  case -6:
                     self.setState(self.screenType, (byte)102);
               }
               break;
            case 35:
               switch (self.alignX) {
                  case -7:
                     self.frameCount = 0;
                     self.menuSprite.setFrame(2);
                     self.setState(self.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // +3 mod 2 flips frameCount between 0 (music on) and 1 (music off).
                     self.frameCount = (self.frameCount + 3) % 2;
                     if (self.frameCount == 0) {
                        if (!game.musicOn) {
                           game.musicOn = true;
                           // This check always passes right after the assignment above. Volume and
                           // playback are only restarted when music goes from off to on.
                           if (game.musicOn) {
                              game.setVolume(-1);
                              game.playMusic();
                           }
                        }

                        self.menuSprite.setFrame(6);
                     } else {
                        game.musicOn = false;
                        game.pauseMenu.show();
                        self.menuSprite.setFrame(7);
                     }
                     break;
                  case 52:
                  case 54:
                     self.menuSprite.setFrame(12);
                     self.setState(self.screenType, (byte)98);
               }
               break;
            case 36:
               self.refreshView();
               break;
            case 37:
               switch (self.alignX) {
                  case -7:
                     self.frameCount = 0;
                     self.setState(self.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The save happens at once. The state then returns to 32 with message timer
                     // 10, so that menu ignores keys until the timer is cleared.
                     Screen.saveGame();
                     self.message = digitGlyphs[38];
                     self.frameCount = 10;
                     self.setState(self.screenType, (byte)32);
               }
               break;
            case 38:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     self.setState(self.screenType, (byte)103);
               }
               break;
            case 40:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
               }
               break;
            case 41:
               // Every key in this state is passed to the score submitter. The screen moves to
               // state 34 only once the submitter reports done.
               ScoreSubmitter.getInstance().onResponse(self.alignX);
               if (ScoreSubmitter.getInstance().isDone()) {
                  self.setState(self.screenType, (byte)34);
               }
               break;
            case 43:
               switch (self.alignX) {
                  case -6:
                  case -5:
                  case 53:
                     if (self.battle.activePortal != null) {
                        // Confirm enters the portal only when one is active. The four direction
                        // keys each open a different menu tab (25 to 28), from both the key code
                        // and its negative alias.
                        MapManager.enterPortal(self.battle.activePortal);
                     }
                     break;
                  case -4:
                  case 54:
                     self.navigateTo((byte)28);
                     break;
                  case -3:
                  case 52:
                     self.navigateTo((byte)27);
                     break;
                  case -2:
                  case 56:
                     self.navigateTo((byte)26);
                     break;
                  case -1:
                  case 50:
                     self.navigateTo((byte)25);
                     break;
                  default:
                     break;
               }
               break;
            case 44:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)0);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     // The equipped weapon is added to the bag first so that the material scan
                     // below can find it. On every path it is then either taken out again or
                     // unequipped.
                     Effect weapon = self.battle.player.weapon;
                     if (self.battle.player.weapon != null) {
                        self.addItem(weapon);
                     }

                     int count;
                     if (RecipeChecker.canCraft(self.score)) {
                        System.out.println("符合打造物品条件1");

                        int index;
                        for (index = 0; index < self.commandList.size(); ++index) {
                           Effect material;
                           // Each material entry matching the recipe's first material has
                           // removeItem called count times, so stacked entries lose that many.
                           if ((material = (Effect)self.commandList.elementAt(index)).itemKind == Cutscene.firstMaterials[self.score]) {
                              for (count = 0; count < Cutscene.firstMaterialCounts[self.score]; ++count) {
                                 removeItem(material);
                              }
                           }
                        }

                        for (index = 0; index < self.commandList.size(); ++index) {
                           Effect material;
                           if ((material = (Effect)self.commandList.elementAt(index)).itemKind == Cutscene.secondMaterials[self.score]) {
                              for (count = 0; count < Cutscene.secondMaterialCounts[self.score]; ++count) {
                                 removeItem(material);
                                 if (self.battle.player.weapon != null) {
                                    // When the equipped weapon is itself a second material, it is
                                    // unequipped and its stats removed. Otherwise the temporary
                                    // copy added above is taken out again.
                                    if (weapon.itemKind == material.itemKind) {
                                       self.battle.player.weapon = null;
                                       self.battle.player.weaponId = -1;
                                       removeItemStats(weapon);
                                    } else {
                                       removeItem(weapon);
                                    }
                                 }
                              }
                           }
                        }

                        // Recipe 0 always succeeds. Every other recipe succeeds when a roll from 0
                        // to 99 is under 50, a 50% chance. On failure the materials are already
                        // gone.
                        if (self.score == 0) {
                           self.addItem(new Effect(Cutscene.products[self.score], (byte)3));
                           System.out.println("打造成功1");
                           self.frameCount = 15;
                           self.message = digitGlyphs[58];
                        } else {
                           int roll = RandomUtil.nextInt(100);
                           if (roll < 50) {
                              self.addItem(new Effect(Cutscene.products[self.score], (byte)3));
                              System.out.println("打造成功2");
                              self.frameCount = 15;
                              self.message = digitGlyphs[58];
                           } else {
                              System.out.println("打造失败，材料消失");
                              self.frameCount = 15;
                              self.message = digitGlyphs[60];
                           }
                        }
                     } else {
                        System.out.println("打造材料不符合");
                        self.frameCount = 15;
                        self.message = digitGlyphs[59];
                        // When the recipe does not match, the weapon copy added above is taken out
                        // again, so the bag is left as it was.
                        if (self.battle.player.weapon != null) {
                           removeItem(weapon);
                        }
                     }
                     break;
                  case 50:
                     if (self.cellWidth > 0 || self.cellWidth == 0 && self.cellHeight > 0) {
                        if (self.cellWidth == 0) {
                           --self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 1) % 2;
                        // The craft grid has 2 columns. score follows the cursor index
                        // (cellHeight*2 + cellWidth), and that index selects the recipe.
                        self.score = (self.cellHeight << 1) + self.cellWidth;
                        self.layoutEntry(self.items, (self.cellHeight << 1) + self.cellWidth);
                     }
                     break;
                  case 52:
                     self.menuSprite.setFrame(3);
                     self.setState(self.screenType, (byte)31);
                     break;
                  case 54:
                     self.menuSprite.setFrame(0);
                     self.setState(self.screenType, (byte)28);
                     break;
                  case 56:
                     if ((self.cellHeight << 1) + self.cellWidth < self.items.size() - 1) {
                        if (self.cellWidth == 1) {
                           ++self.cellHeight;
                        }

                        self.cellWidth = (self.cellWidth + 3) % 2;
                        self.score = (self.cellHeight << 1) + self.cellWidth;
                        self.layoutEntry(self.items, (self.cellHeight << 1) + self.cellWidth);
                     }
               }
               break;
            case 45:
               switch (self.alignX) {
                  case 48:
                     self.active = false;
                     self.setState(self.screenType, (byte)0);
               }
               break;
            case 46:
               switch (self.alignX) {
                  case -7:
                     self.setState(self.screenType, (byte)27);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (self.score != 0) {
                        if (self.score == 1) {
                           if (!GameConstants.flagA) {
                           }
                        } else if (self.score == 2 && !GameConstants.flagB) {
                        }
                     }
                     break;
                  case -2:
                  case 56:
                     self.score = (self.score + 4) % 3;
                     self.optionSprite.setFrame(15 + self.score);
                     break;
                  case -1:
                  case 50:
                     self.score = (self.score + 2) % 3;
                     self.optionSprite.setFrame(15 + self.score);
               }
               break;
            case 53:
               switch (self.alignX) {
                  case -5:
                  case 53:
                     // Each cached entry is an int pair whose second value is a script phase. The
                     // cache is emptied after one choice, so a second confirm would index an empty
                     // list.
                     int[] entry = (int[])self.cacheList.elementAt(self.score);
                     self.activeScript.phase = entry[1];
                     self.cacheList.removeAllElements();
                     self.setState(self.screenType, (byte)1);
                     break;
                  case 50:
                     if (self.score > 0) {
                        --self.score;
                     }
                     break;
                  case 56:
                     // score stays between 0 and cacheList.size()-1, with no wraparound.
                     if (self.score < self.cacheList.size() - 1) {
                        ++self.score;
                     }
               }
               break;
            case 54:
               switch (self.alignX) {
                  case -7:
                     self.allocRegions(ScriptRegistry.textEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.textStart[self.battle.activePlatform.registryIndex] + 2);
                     offset = 0;
                     if (ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex] >= 0) {
                        offset = ScriptRegistry.extraEnd[self.battle.activePlatform.registryIndex] - ScriptRegistry.extraStart[self.battle.activePlatform.registryIndex];
                     }

                     for (region = 0; region < self.regions.length; ++region) {
                        if (region == 0) {
                           // Unlike states 25 and 26, this text is laid out narrower by
                           // spriteSize.
                           self.setRegionAt(ScriptRegistry.titles[self.battle.activePlatform.registryIndex], region, 240 - spriteSize);
                        } else {
                           self.setRegionAt(self.battle.activePlatform.components[region - 1 + offset], region, 240 - spriteSize);
                        }
                     }

                     self.setState(self.screenType, (byte)23);
                     break;
                  case -5:
                  case 53:
                     if (self.score == 0) {
                        self.setState(self.screenType, (byte)55);
                     } else if (self.score == 1) {
                        self.setState(self.screenType, (byte)56);
                     }
               }
               break;
            case 98:
               switch (self.alignX) {
                  case -7:
                     self.frameCount = 0;
                     self.menuSprite.setFrame(2);
                     self.setState(self.screenType, (byte)32);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     if (game.sfxOn) {
                        game.sfxOn = false;
                        self.menuSprite.setFrame(12);
                     } else {
                        game.sfxOn = true;
                        self.menuSprite.setFrame(11);
                     }
                     break;
                  case 50:
                     // Volume moves in steps of 5. Raising happens only below 90 and lowering only
                     // above 5, so starting from a multiple of 5 it stays between 5 and 90.
                     if (game.volume < 90) {
                        game.volume += 5;
                     }
                     break;
                  case 52:
                  case 54:
                     self.menuSprite.setFrame(6);
                     self.setState(self.screenType, (byte)35);
                     break;
                  case 56:
                     if (game.volume > 5) {
                        game.volume -= 5;
                     }
               }
               break;
            case 100:
               switch (self.alignX) {
                  case -7:
                     game.network.navigate(self, (byte)2, (byte)1);
                     // The script phase is set to 0 on both exits, after navigation has been
                     // started.
                     script.phase = 0;
                     break;
                  case -6:
                     System.out.println("积分上传！~");
                     // The upload uses tickCounter as its points value and then navigates the same
                     // way as the other exit.
                     ScoreSubmitter.getInstance().startUpload(tickCounter);
                     ScoreSubmitter submitter = ScoreSubmitter.getInstance();
                     int points = tickCounter;
                     ScoreSubmitter sameSubmitter = submitter;
                     System.out.println("请设置具体成就信息!~");
                     game.network.navigate(self, (byte)2, (byte)1);
                     script.phase = 0;
                     break;
               }
         }
      }

      // Cleared on every call, whether or not the key was used.
      alignX = -99;
   }

}
