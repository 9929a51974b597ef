package unnamed;

import java.util.Vector;

public final class BattleScene extends BaseScreen {
	
	//战斗地图对象
	public MapManager battle;
	
	//图片框
    public Sprite dialogPanel, bannerSprite, dialog;
    private Sprite selectSprite;
    
    public int delay = 0;
    //锁定状态
    public byte innerState = 0;
    
    //选项记录
    public Vector commands = new Vector(), items = new Vector(), commandList = new Vector();
    
    //按0键切换
    public boolean active = false;
    
    private boolean fastMode = false;
    
    private Script currentScript;
    
    public final void moveCursor() {
        switch (alignX) {
            case -7:
                frameCount = 0;
                dialog.setFrame(9);
                changeScreen(screenType, (byte)32);
                break;
            case 56:
            case -2:
                // The cursor stops ten entries before the end of the first region, so it never
                // scrolls past the last full page.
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
                // The confirm keys wrap the cursor back to zero at the end, while the down keys
                // stop there.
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
        // Everything is put back to a new-game state: counters, progress, chapter and stage back
        // to 1, all logs and script queues emptied, flags zeroed, and the cached sprites dropped.
        frameCounter = 0;
        script.phase = 0;
        resetStatics();
        game.progress.reset();
        eventIndex = 0;
        eventStep = 0;
        eventTimer = 0;
        chapter = 1;
        stage = 1;
        questIndex = 0;
        questStep = 0;
        canvasTick = 0;
        innerState = 0;
        commands.removeAllElements();
        items.removeAllElements();
        commandList.removeAllElements();
        skillLog.removeAllElements();
        rewardLog.removeAllElements();
        messageLog.removeAllElements();
        npcLog.removeAllElements();
        activeScripts.removeAllElements();
        pendingScripts.removeAllElements();
        mapLog.removeAllElements();
        for(int i = 0; i < flags.length; i++) 
        	flags[i] = 0;
        // Only these three sprites are dropped here, so they are loaded again the next time they
        // are needed.
        bannerSprite = null;
        selectSprite = null;
        dialogPanel = null;
    }

    public Vector activeScripts = new Vector();
    public Vector pendingScripts = new Vector();
    
    
    
    /**
     * This rebuilds items from scratch by category for the given tab. Tabs 2, 3 and 4 pick between
     * two categories depending on the player's stance. Tab 8 combines the categories of tabs 2 and
     * 4.
     */
    private void filterItems(byte type, Vector source) {
        items.removeAllElements();
        for(int i=0; i<source.size(); i++) {
        	Effect e = (Effect) source.elementAt(i);
            switch (type) {
                case 0:
                    if ( (Effect.category[e.id]) >= 20 &&
                        (Effect.category[e.id]) <= 27) {
                        items.addElement(e);
                    }
                    break;
                case 1:
                    if ( (Effect.category[e.id]) == 28) {
                        items.addElement(e);
                    }
                    break;
                case 2:
                    if (battle.player.stance == 0) {
                        if ( (Effect.category[e.id]) == 31) {
                            items.addElement(e);
                        }
                    } else if ( (Effect.category[e.id]) == 32) {
                        items.addElement(e);

                    }
                    break;
                case 3:
                    if (battle.player.stance == 0) {
                        if ( (Effect.category[e.id]) == 29) {
                            items.addElement(e);
                        }
                    } else if ( (Effect.category[e.id]) == 30) {
                        items.addElement(e);

                    }
                    break;
                case 4:
                    if (battle.player.stance == 0) {
                        if ( (Effect.category[e.id]) == 33) {
                            items.addElement(e);
                        }
                    } else if ( (Effect.category[e.id]) == 34) {
                        items.addElement(e);

                    }
                    break;
                case 5:
                    // Tab 5 lists everything except category 35.
                    if ( (Effect.category[e.id]) != 35) {
                        items.addElement(e);

                    }
                    break;
                case 6:
                    if ( (Effect.category[e.id]) >= 0 &&
                        (Effect.category[e.id]) <= 19) {
                        items.addElement(e);

                    }
                    break;
                case 7:
                    if ( (Effect.category[e.id]) == 98) {
                        items.addElement(e);
                    }
                case 8:
                    if (battle.player.stance == 0) {
                        if ( (Effect.category[e.id]) == 31) {
                            items.addElement(e);
                        }
                    } else if ( (Effect.category[e.id]) == 32) {
                        items.addElement(e);
                    }

                    if (battle.player.stance == 0) {
                        if ( (Effect.category[e.id]) == 33) {
                            items.addElement(e);
                        }
                    } else if ( (Effect.category[e.id]) == 34) {
                        items.addElement(e);

                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void addItem(Effect e1) {
        // Stackable kinds are always appended as separate entries, even when an identical id is
        // already held.
        if (e1.kind >= Effect.STACK_MIN && e1.kind <=
			Effect.STACK_MAX) {
				commandList.addElement(e1);
			return;
		}
		// The lower bound is exclusive here, unlike the inclusive bound used for the stackable
		// range. Kinds in this range merge only with an entry that has the same id and the same
		// slot, adding the new amount to it.
		if (e1.kind > Effect.UNIQUE_MIN && e1.kind <=
		    Effect.UNIQUE_MAX) {
			if(commandList.size() > 0) {
				for(int i=0; i<commandList.size(); i++) {
					Effect e2 = (Effect) commandList.elementAt(i);
					if(e2.id == e1.id && e2.slot == e1.slot) {
						e2.addAmount(e1.amount);
						return;
					}
				}
			}
			commandList.addElement(e1);
			return;
		}
		// Any other kind merges on id alone, so a second pickup of the same id only raises the
		// stored amount.
		if(commandList.size() > 0) {
			for(int i=0; i<commandList.size(); i++) {
				Effect e2 = (Effect) commandList.elementAt(i);
				if(e2.id == e1.id) {
					e2.addAmount(e1.amount);
					return;
				}
			}
		}
		commandList.addElement(e1);
	}

    /**
     * This uses the same grouping rules as addItem, but a duplicate is skipped instead of merged.
     * Each id, or each id and slot pair, appears once in the filtered list, and the Effect already
     * listed is kept.
     */
    private void addToItems(Effect e1) {
        if (e1.kind >= Effect.STACK_MIN && e1.kind <=
			Effect.STACK_MAX) {
				items.addElement(e1);
			return;
		}
		if (e1.kind > Effect.UNIQUE_MIN && e1.kind <=
		    Effect.UNIQUE_MAX) {
			if(items.size() > 0) {
				for(int i=0; i<items.size(); i++) {
					Effect e2 = (Effect) items.elementAt(i);
					if(e2.id == e1.id && e2.slot == e1.slot) {
						return;
					}
				}
			}
			items.addElement(e1);
			return;
		}
		if(items.size() > 0) {
			for(int i=0; i<items.size(); i++) {
				Effect e2 = (Effect) items.elementAt(i);
				if(e2.id == e1.id) {
					return;
				}
			}
		}
		items.addElement(e1);
	}
    
    private void useItem(int id, byte type) {
		if(commandList.size() > 0) {
			for(int i=0; i<commandList.size(); i++) {
				Effect e = (Effect) commandList.elementAt(i);
				if(e.id == id) {
					// The first entry with a matching id is consumed. When consume returns false,
					// the entry is dropped from the list. Later entries with the same id are left
					// untouched.
					if(!e.consume(type)) {
						commandList.removeElementAt(i);
					}
					return;
				}
			}
		}
	}

    private void levelUp(byte targetLevel) {
         // The difference is taken before tier is overwritten, and every per-level stat is then
         // scaled by it. For example, going from tier 3 to tier 5 adds two steps of each growth
         // value.
         final byte levelDiff = (byte)(targetLevel - battle.player.tier);
         System.out.println("等级差别：" + levelDiff);
         battle.player.pendingExp = 0;
         // Pending experience is cleared and the next threshold is set for the new level, so
         // progress restarts at that level.
         battle.player.nextExp = RandomUtil.expForLevel(targetLevel);
         battle.player.tier = targetLevel;
         battle.player.hpMax += battle.player.life * levelDiff;
         // Hit points and magic are refilled to the new maxima right after the maxima grow.
         battle.player.hp = battle.player.hpMax;
         battle.player.mpMax += battle.player.magic * levelDiff;
         battle.player.mp = battle.player.mpMax;
         battle.player.lifeBonus += battle.player.maxLife * levelDiff;
         battle.player.magicBonus += battle.player.maxMagic * levelDiff;
         battle.player.levelBonus += battle.player.level * levelDiff;
         battle.player.expBonus += battle.player.experience * levelDiff;
         battle.player.attackBonus += battle.player.attackPower * levelDiff;
         battle.player.defenseBonus += battle.player.defense * levelDiff;
         battle.player.speedBonus += battle.player.speedStat * levelDiff;
   }

    public final void queueCommand(int effectId, int amount) {
        int[] g = new int[2];
        g[0] = effectId;
        g[1] = amount;
        // Only the five most recent notices are kept. Once the list is full, the oldest one is
        // dropped before the new one is appended.
        if(commands.size() >= 5) {
        	commands.removeElementAt(0);
        	commands.addElement(g);
        } else {
        	commands.addElement(g);
        }
    }
    
    //存储商店物品列表
    private Vector pendingList = new Vector();
    //加载本商店的出售物品
    private void loadStock(byte index) {
    		// Each stock entry becomes a fresh Effect with slot 0, and the previous list is
    		// cleared first.
    		final int num = StockTable.stock[index].length;
    		System.out.println("本商店出售物品数量为：" + num);
    		pendingList.removeAllElements();
    		for(int i=0; i<num; i++) {
    			Effect e = new Effect(StockTable.stock[index][i], (byte)0);
    			pendingList.addElement(e);
    		}
	}

    //地图界面的按键处理
    private void handleMapKey() {
        if (innerState == 0) {
            switch (alignX) {
                case -7:
                    menuIndex = 0;
                    if (dialog == null) {
                        dialog = loadSprite("/menu", 4);
                        dialog.setPosition(120, 160);
                    }
                    dialog.setFrame(0);
                    changeScreen(screenType, (byte) 28);
                    return;
                case -6:
                    if (dialogPanel == null) {
                        dialogPanel = loadSprite("/menu", 2);
                        dialogPanel.setPosition(120, 160);
                    }
                    subMenuIndex = 0;
                    dialogPanel.setFrame(0);
                    frameCount = 0;
                    changeScreen(screenType, (byte) 32);
                    return;
                case -5:
                case 53:
                    // Talking to an NPC checks the main script first, then the pending scripts,
                    // then the active ones, and starts the first one that is ready. Only when none
                    // is ready does the NPC's own dialogue show.
                    if (battle.facingNpc != null) {
                        if (isScriptReady(script)) {
                            currentScript = script;
                            changeScreen(screenType, (byte) 1);
                            return;
                        }
                        if (pendingScripts.size() > 0) {
                            for (int i = 0; i < pendingScripts.size(); i++) {
                                Script s = (Script) pendingScripts.elementAt(i);
                                if (isScriptReady(s)) {
                                    currentScript = s;
                                    changeScreen(screenType, (byte) 1);
                                    return;
                                }
                            }
                        }
                        if (activeScripts.size() > 0) {
                            for (int i = 0; i < activeScripts.size(); i++) {
                                Script s = (Script) activeScripts.elementAt(i);
                                if (isScriptReady(s)) {
                                    currentScript = s;
                                    changeScreen(screenType, (byte) 1);
                                    return;
                                }
                            }
                        }
                        // Two rows are added on top of the line span: one for the name row at
                        // index 0, and one because lineEnd is inclusive.
                        reserveRows(battle.facingNpc.lineEnd - battle.facingNpc.lineStart + 2);
                        for (int i = 0; i < regions.length; i++) {
                            if (i == 0) {
                                fillRow(NpcText.names[battle.facingNpc.type], i, 240);
                            } else {
                                // The NPC's lines are indexed from the first line of its type, so
                                // the line number is shifted by that base. Row i then takes line
                                // i-1, because row 0 holds the name.
                                int offset = battle.facingNpc.lineStart - NpcText.firstLine[battle.facingNpc.type];
                                fillRow(battle.facingNpc.lines[offset + i - 1], i, 240);
                            }
                        }
                        // An idle NPC is given state -2 and stopped while the dialogue is open.
                        if (battle.facingNpc.state == 0) {
                            battle.facingNpc.state = -2;
                        }
                        battle.facingNpc.moving = false;
                        changeScreen(screenType, (byte) 21);
                        return;
                    }
                    if (battle.facingSign != null) {
                        if (dialogPanel == null) {
                            dialogPanel = loadSprite("/menu", 1);
                            dialogPanel.setPosition(120, 160);
                        }
                        battle.facingSign.state = -2;
                        // A negative lineStart means this sign has no text, so screen 24 is used
                        // instead of the text screen.
                        if (ObjectText.lineStart[battle.facingSign.type] >= 0) {
                            reserveRows(ObjectText.lineEnd[battle.facingSign.type] - ObjectText.lineStart[battle.facingSign.type] + 2);
                            for (int i = 0; i < regions.length; i++) {
                                if (i == 0) {
                                    fillRow(ObjectText.names[battle.facingSign.type], i, 240);
                                } else {
                                    int offset = ObjectText.lineStart[battle.facingSign.type] - ObjectText.firstLine[battle.facingSign.type];
                                    fillRow(battle.facingSign.lines[offset + i - 1], i, 240);
                                }
                            }
                            changeScreen(screenType, (byte) 22);
                            return;
                        }
                        changeScreen(screenType, (byte) 24);
                        return;
                    }
                    // A chest or drop opens only while the player's animation type is 0. Setting
                    // opened first keeps a second press from granting the same rewards again.
                    if (battle.facingChest != null && !battle.facingChest.opened && battle.player.animType == 0) {
                        battle.facingChest.opened = true;
                        battle.facingChest.sprite.setFrame(battle.facingChest.frame + 1);
                        battle.facingChest.sprite.setLoop(-1);
                        applyRewards(battle.facingChest, true);
                        return;
                    }
                    if (battle.facingDrop != null && !battle.facingDrop.opened && battle.player.animType == 0) {
                        battle.facingDrop.opened = true;
                        battle.facingDrop.sprite.setFrame(battle.facingDrop.frame + 1);
                        battle.facingDrop.sprite.setLoop(-1);
                        applyRewards(battle.facingDrop, false);
                        return;
                    }
                    // When there is nothing to interact with, the key performs the move tied to
                    // this direction instead.
                    doMove((byte) 9);
                    Input.getInstance().press(5);
                    return;
                case -4:
                case 54:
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
                    if (battle.player.mp < battle.player.mpMax && commandList.size() > 0) {
                        for (int i = 0; i < commandList.size(); i++) {
                            Effect e1 = (Effect) game.battleScene.commandList.elementAt(i);
                            if (Effect.category[e1.id] == 1) {
                                int restored = Effect.mpRestore[e1.id];
                                battle.player.mp += Effect.mpRestore[e1.id];
                                if (battle.player.mp > battle.player.mpMax) {
                                    // When the restored magic would pass the maximum, the excess
                                    // above mpMax is taken off the shown amount so the recovery
                                    // display matches what was actually gained.
                                    restored -= battle.player.mp -= battle.player.mpMax;
                                    battle.player.mp = battle.player.mpMax;
                                }
                                battle.player.showRecovery(restored, (byte) 1);
                                consumeItem(e1);
                                return;
                            }
                        }
                    }
                    break;
                case 42:
                    //使用回复生命的物品
                    if (battle.player.hp < battle.player.hpMax && commandList.size() > 0) {
                        for (int i = 0; i < commandList.size(); i++) {
                            Effect e1 = (Effect) game.battleScene.commandList.elementAt(i);
                            if (Effect.category[e1.id] == 0) {
                                int restored = Effect.hpRestore[e1.id];
                                battle.player.hp += Effect.hpRestore[e1.id];
                                if (battle.player.hp > battle.player.hpMax) {
                                    // Only the part that fits under hpMax counts as restored. For
                                    // example, with hp 90 of 100 and an item restoring 30, hp
                                    // becomes 120, the excess is 20, so 10 is shown and hp is
                                    // capped at 100.
                                    restored -= battle.player.hp - battle.player.hpMax;
                                    battle.player.hp = battle.player.hpMax;
                                }
                                battle.player.showRecovery(restored, (byte) 0);
                                consumeItem(e1);
                                return;
                            }
                        }
                        return;
                    }
                    break;
                case 48:
                    if (!active) {
                        active = true;
                        return;
                    }
                    active = false;
                    return;
                case 49:
                    doMove((byte) 13);
                    return;
                case 51:
                    doMove((byte) 14);
                    return;
                case 55:
                    // When the action cannot be performed, notice type 3 is queued and a popup is
                    // raised instead.
                    if (battle.player.canPerform((byte) 11)) {
                        doMove((byte) 11);
                        return;
                    }
                    queueCommand(3, 0);
                    popupState = 1;
                    return;
                case 57:
                    if (battle.player.canPerform((byte) 12)) {
                        doMove((byte) 12);
                        return;
                    }
                    queueCommand(3, 0);
                    popupState = 1;
                    return;
                default:
                    break;
            }
        }
    }

    private void applyRewards(Pickup pickup, boolean flag) {
        reserveRows(1);
        int count = 0;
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
        // The rows are sized by how many of the four slots hold an id of zero or more. The loop
        // below then handles slot i as the i-th of those, so this assumes any filled slots come
        // first.
        regions[0] = new int[count][];
        if (flag) {
            for (int i = 0; i < count; ++i) {
                if (i == 0) {
                    // An id of 9999 marks gold instead of an item. Its count is paid out in units
                    // of 100, so a count of 3 gives 300 gold.
                    if ( (Pickup.slot0Ids[pickup.kind]) !=
                        9999) {
                        queueCommand(2, Pickup.slot0Ids[pickup.kind]);
                        // Each unit of the count is added as its own Effect, so addItem's stacking
                        // rules decide whether these merge into one entry.
                        for (int j = 0;
                             j < Pickup.slot0Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot0Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot0Counts[pickup.kind] *
                            100;
                        queueCommand(1, Pickup.slot0Counts[pickup.kind] * 100);
                    }
                }
                else if (i == 1) {
                    if ( (Pickup.slot1Ids[pickup.kind]) !=
                        9999) {
                        queueCommand(2, Pickup.slot1Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot1Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot1Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot1Counts[pickup.kind] *
                            100;
                        queueCommand(1, Pickup.slot1Counts[pickup.kind] * 100);
                    }
                }
                else if (i == 2) {
                    if ( (Pickup.slot2Ids[pickup.kind]) !=
                        9999) {
                        queueCommand(2, Pickup.slot2Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot2Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot2Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot2Counts[pickup.kind] *
                            100;
                        queueCommand(1, Pickup.slot2Counts[pickup.kind] * 100);
                    }
                } else if (i == 3) {
                    if ( (Pickup.slot3Ids[pickup.kind]) !=
                        9999) {
                        queueCommand(2, Pickup.slot3Ids[pickup.kind]);
                        for (int j = 0;
                             j < Pickup.slot3Counts[pickup.kind]; ++j) {
                            addItem(new Effect(Pickup.slot3Ids[pickup.kind], (byte)1));
                        }
                    }
                    else {
                        battle.player.gold +=
                            Pickup.slot3Counts[pickup.kind] *
                            100;
                        queueCommand(1, Pickup.slot3Counts[pickup.kind] * 100);
                    }
                }

            }
        } else {
            // Dropped rewards are read until the first id of zero or below, which ends the list
            // early.
            for (int i = 0; i < pickup.rewardIds.length; ++i) {
                if (pickup.rewardIds[i] <= 0) {
                    break;
                }
                // For dropped rewards, the gold amount is stored directly and is not scaled by
                // 100.
                if (pickup.rewardIds[i] == 9999) {
                    battle.player.gold +=
                        pickup.rewardGold[i];
                    queueCommand(1, pickup.rewardGold[i]);
                }
                else {
                    queueCommand(2, pickup.rewardIds[i]);
                    addItem(new Effect(pickup.rewardIds[i], (byte)1));
                }
            }
        }
    }

    private void doMove(byte dir) {
        battle.applyAction(dir, battle.player);
    }

    public final void processInput() {   
    		//没有按键时跳过
        if (lastKey != -99) {
            if (lastKey == -6) {
                fastMode = false;
            }
            if (lastKey == 52 || lastKey == 54 || lastKey == 53) {
            	//将不适用的相关按键的状态改为false
            		switch(lastKey) {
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
            switch (screenType) {
            case 0:
            case 43:
            		switch(lastKey) {
            		case 50:
            		case 52:
            		case 54:
            		case 56:
            		case 53:
            			// On the map screens, the queued key is read as the selected item. When
            			// nothing is queued, the result is -1, and a player in animation 1 or 15
            			// is sent action 0.
            			battle.player.selectedItem = Input.getInstance().pollKey();
            			if(battle.player.selectedItem == -1) {
            				if(battle.player.animType == 1 || battle.player.animType == 15) {
                    			doMove((byte)0);
                			}
            			}	
            		}
            	break;
            default:
            	break;
            }
        }
        lastKey = -99;
    }
}
