package unnamed;

import java.util.Vector;

/**
 * Script-driven battle screen; update() runs one frame and dispatches on screenType, where most
 * cases wait for a condition, then advance activeScript.phase and return to state 1 through
 * setPhase.
 */
public final class BattleScene extends BaseScreen {
   public int counter2 = 0;
   public byte fadeMode = 0;
   public boolean active = false;
   public MapManager battle;
   public Sprite actionTimer;
   public Sprite bannerSprite;
   public Sprite dialogPanel;
   public Vector commands = new Vector<>();
   public Vector commandList = new Vector<>();
   private boolean fastMode = false;
   public int delay = 0;
   private ScriptLoader activeScript;
   private Vector matches = new Vector<>();
   private Vector[] moveQueues = new Vector[4];
   private Vector[] moveParams = new Vector[4];
   private Vector actors = new Vector<>();
   public Vector activeScripts = new Vector<>();
   public Vector pendingScripts = new Vector<>();

   public final void update() {
      // tick counts 0..200 and wraps to 0; every 20th tick the oldest entry in commands is
      // dropped, so queued commands age out at one per 20 frames.
      if(super.tick < 200) {
         super.tick++;
         if(this.tick % 20 == 0 && this.commands.size() > 0) {
            this.commands.removeElementAt(0);
         }
      } else {
         this.tick = 0;
      }

      // Auto-use a recovery item when HP or MP drops below the configured percentage;
      // an HP item used this frame skips the MP check.
      autoRecover:
      if(super.game.autoMode && this.battle.player.hp > 0) {
         // Threshold is integer percent of maxHp, e.g. maxHp 250 at 30 gives 75; with
         // maxHp*threshold truncated, a player at exactly the threshold is not healed.
         if(this.battle.player.hp < this.battle.player.maxHp * super.game.thresholdPercent / 100 && this.commandList.size() > 0) {
            for(int i = 0; i < this.commandList.size(); i++) {
               // Items are read from game.screen.commandList while the loop bound is
               // this.commandList, so both must refer to the same list or indices can run out of
               // range.
               Effect e = (Effect)super.game.screen.commandList.elementAt(i);
               if(Effect.effectType[e.itemIndex] == 0) {
                  // value starts at the item's full heal and is reduced by any overflow past
                  // maxHp, so the popup shows only the HP actually gained: hp 90 of 100 plus a 30
                  // item shows 20.
                  int value = Effect.effectValue1[e.itemIndex];
                  this.battle.player.hp += Effect.effectValue1[e.itemIndex];
                  if(this.battle.player.hp > this.battle.player.maxHp) {
                     value -= this.battle.player.hp - this.battle.player.maxHp;
                     this.battle.player.hp = this.battle.player.maxHp;
                  }

                  this.battle.player.setDamageDisplay(value, (byte)0);
                  removeItem(e);
                  // Leaving the labelled block skips the MP check, so at most one recovery item is
                  // used per frame.
                  break autoRecover;
               }
            }
         }

         // Same rule for MP, using effectType 1 and effectValue2; reached only when no HP item was
         // used this frame.
         if(this.battle.player.mp < this.battle.player.maxMp * super.game.thresholdPercent / 100 && this.commandList.size() > 0) {
            for(int i = 0; i < this.commandList.size(); i++) {
               Effect e = (Effect)super.game.screen.commandList.elementAt(i);
               if(Effect.effectType[e.itemIndex] == 1) {
                  // Clamped the same way as HP so the display value equals the MP actually
                  // restored.
                  int value = Effect.effectValue2[e.itemIndex];
                  this.battle.player.mp += Effect.effectValue2[e.itemIndex];
                  if(this.battle.player.mp > this.battle.player.maxMp) {
                     value -= this.battle.player.mp - this.battle.player.maxMp;
                     this.battle.player.mp = this.battle.player.maxMp;
                  }

                  this.battle.player.setDamageDisplay(value, (byte)1);
                  removeItem(e);
                  break;
               }
            }
         }
      }

      boolean hasScript = false;
      int key;
      switch(this.screenType) {
         // Free-roam state: the main script has priority, then activeScripts, then pendingScripts;
         // the first that triggers becomes activeScript and input is not read this frame.
         case 0:
            this.battle.update();
            if(checkTrigger(script)) {
               this.activeScript = script;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScripts.size() > 0) {
               for(int i = 0; i < this.activeScripts.size(); i++) {
                  ScriptLoader scr = (ScriptLoader)this.activeScripts.elementAt(i);
                  if(checkTrigger(scr)) {
                     // activeScript is set to null before the reassignment; only the second
                     // assignment has an effect.
                     this.activeScript = null;
                     this.activeScript = scr;
                     hasScript = true;
                     break;
                  }
               }
            }

            if(!hasScript && this.pendingScripts.size() > 0) {
               for(int i = 0; i < this.pendingScripts.size(); i++) {
                  ScriptLoader scr = (ScriptLoader)this.pendingScripts.elementAt(i);
                  if(checkTrigger(scr)) {
                     this.activeScript = null;
                     this.activeScript = scr;
                     hasScript = true;
                     break;
                  }
               }
            }

            if(hasScript) {
               setPhase(this.screenType, (byte)1);
               return;
            }

            // The polled key is stored straight into animType; -1 means no key this frame.
            this.battle.player.animType = Input.getInstance().pollKey();
            if(this.battle.player.animType == -1) {
               return;
            }

            switch(this.battle.player.animType) {
               case 1:
                  return;
               case 4:
                  jumpTo((byte)1);
                  return;
               case 5:
                  // Key 5 opens state 9 only while the player's moveState is 0.
                  if(this.battle.player.moveState != 0) {
                     return;
                  }

                  jumpTo((byte)9);
                  return;
               case 6:
                  jumpTo((byte)15);
                  return;
               case 8:
                  return;
               default:
                  return;
            }
         case 1:
            // A script whose trigger no longer holds sends the screen back to free roam instead of
            // running its current instruction.
            if(!checkTrigger(this.activeScript)) {
               if(this.activeScript == script) {
                  System.out.println(new StringBuffer("运行脚本").append(script.phase).toString());
               }

               setPhase(this.screenType, (byte)0);
               return;
            }

            // The dialog is reloaded only when the instruction's text reference differs from
            // currentDialog, so a line is not rebuilt every frame; this check is made only for the
            // main script.
            if(this.activeScript == script && this.activeScript.instructions[this.activeScript.phase].text != BaseScreen.currentDialog) {
               BaseScreen.currentDialog = this.activeScript.instructions[this.activeScript.phase].text;
               loadDialog();
            }

            runScript(this.activeScript);
            return;
         case 2:
            // Waits for the banner animation to finish, then moves to the next instruction.
            if(this.bannerSprite.isFinished()) {
               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               System.out.println("开场");
               return;
            }

            super.frameCount++;
            return;
         case 3:
            // Kinds 0 and 1 scroll text through setRegion; the scroll limit is the text length
            // plus 10 so the last line fully leaves the area.
            if(this.activeScript.instructions[this.activeScript.phase].kind < 2) {
               if(script.instructions[script.phase].kind == 1) {
                  // Option 2 scrolls backwards down to 0, moving the banner left one pixel per
                  // frame, or three in fastMode, to match.
                  if(script.instructions[script.phase].option == 2) {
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
                     setPhase(this.screenType, (byte)1);
                     return;
                  }

                  if(this.scroll < this.activeScript.jumpTable[this.activeScript.instructions[this.activeScript.phase].value].length + 10) {
                     this.scroll++;
                     // 240 is the screen width used for viewport tests elsewhere in this method;
                     // the region width is that minus one sprite.
                     setRegion(this.activeScript.jumpTable[this.activeScript.instructions[this.activeScript.phase].value], this.scroll, 240 - GameConstants.spriteSize);
                     return;
                  }

                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
                  return;
               }

               if(this.scroll < this.activeScript.jumpTable[this.activeScript.instructions[this.activeScript.phase].value].length + 10) {
                  this.scroll++;
                  setRegion(this.activeScript.jumpTable[this.activeScript.instructions[this.activeScript.phase].value], this.scroll, 240 - GameConstants.spriteSize);
                  return;
               }

               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 2) {
               // Kind 2 advances frameCount and scroll together until regions[0].length + 88, then
               // scroll alone up to length + 120, so it keeps running 32 frames after frameCount
               // stops.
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
               setPhase(this.screenType, (byte)1);
               return;
            }
            break;
         case 4:
            // Holds for 20 frames while score counts up, then continues the script.
            if(this.score < 20) {
               this.score++;
               return;
            }

            this.activeScript.phase++;
            setPhase(this.screenType, (byte)1);
            return;
         case 6:
            if(this.activeScript.instructions[this.activeScript.phase].kind == 0) {
               // If the player is not in moveState 1 or 15, a walk toward the target x is started:
               // it chases when left of the target and goes idle-left otherwise.
               if(this.battle.player.moveState != 1 && this.battle.player.moveState != 15) {
                  this.battle.player.moveState = 0;
                  // Reads the target from the main script rather than activeScript, so the two may
                  // differ when another script is running.
                  if(this.battle.player.posX < BaseScreen.script.instructions[BaseScreen.script.phase].value) {
                     this.battle.player.setState(GameConstants.STATE_CHASE);
                     jumpTo((byte)15);
                     return;
                  }

                  this.battle.player.setState(GameConstants.STATE_IDLE);
                  jumpTo((byte)1);
                  return;
               }

               if(this.battle.player.state == GameConstants.STATE_IDLE) {
                  // Idle walks left and stops once posX is at or below the target; chase walks
                  // right and stops at or above it.
                  if(this.battle.player.posX <= this.activeScript.instructions[this.activeScript.phase].value) {
                     this.battle.applyAction((byte)0, this.battle.player);
                     this.activeScript.phase++;
                     setPhase(this.screenType, (byte)1);
                  }
               } else if(this.battle.player.state == GameConstants.STATE_CHASE && this.battle.player.posX >= this.activeScript.instructions[this.activeScript.phase].value) {
                  this.battle.applyAction((byte)0, this.battle.player);
                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind == 1) {
               if(this.matches.size() > 0) {
                  Marker2 t;
                  // STATE_IDLE moves left and STATE_CHASE moves right; posX is clamped to the
                  // target so a step larger than the remaining gap still ends exactly on it.
                  if((t = (Marker2)this.matches.elementAt(0)).state == GameConstants.STATE_IDLE) {
                     t.posX -= GameConstants.moveSpeed;
                     if(t.posX < this.activeScript.instructions[this.activeScript.phase].value) {
                        t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                     }

                     if(t.posX <= this.activeScript.instructions[this.activeScript.phase].value) {
                        t.sprite.setFrame(0);
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  } else if(t.state == GameConstants.STATE_CHASE) {
                     t.posX += GameConstants.moveSpeed;
                     if(t.posX > this.activeScript.instructions[this.activeScript.phase].value) {
                        t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                     }

                     if(t.posX >= this.activeScript.instructions[this.activeScript.phase].value) {
                        t.sprite.setFrame(0);
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].kind == 3) {
                  if(this.matches.size() > 0) {
                     Monster t;
                     if((t = (Monster)this.matches.elementAt(0)).chaseState == GameConstants.STATE_IDLE) {
                        t.posX -= GameConstants.moveSpeed;
                        if(t.posX < this.activeScript.instructions[this.activeScript.phase].value) {
                           t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                        }

                        if(t.posX <= this.activeScript.instructions[this.activeScript.phase].value) {
                           // cooldown 1 and state 0 leave the monster standing once it reaches the
                           // target.
                           t.cooldown = 1;
                           t.setState((byte)0);
                           this.activeScript.phase++;
                           setPhase(this.screenType, (byte)1);
                        }
                     } else if(t.chaseState == GameConstants.STATE_CHASE) {
                        t.posX += GameConstants.moveSpeed;
                        if(t.posX > this.activeScript.instructions[this.activeScript.phase].value) {
                           t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                        }

                        if(t.posX >= this.activeScript.instructions[this.activeScript.phase].value) {
                           t.cooldown = 1;
                           t.setState((byte)0);
                           this.activeScript.phase++;
                           setPhase(this.screenType, (byte)1);
                        }
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].kind == 4 && this.matches.size() > 0) {
                  Monster2 t;
                  if((t = (Monster2)this.matches.elementAt(0)).chaseState == GameConstants.STATE_IDLE) {
                     t.posX -= GameConstants.moveSpeed;
                     if(t.posX < this.activeScript.instructions[this.activeScript.phase].value) {
                        t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                     }

                     if(t.posX <= this.activeScript.instructions[this.activeScript.phase].value) {
                        t.cooldown = 1;
                        t.setState((byte)0);
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  } else if(t.chaseState == GameConstants.STATE_CHASE) {
                     t.posX += GameConstants.moveSpeed;
                     if(t.posX > this.activeScript.instructions[this.activeScript.phase].value) {
                        t.posX = (short)this.activeScript.instructions[this.activeScript.phase].value;
                     }

                     if(t.posX >= this.activeScript.instructions[this.activeScript.phase].value) {
                        t.cooldown = 1;
                        t.setState((byte)0);
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  }
               }
            }

            this.battle.update();
            return;
         case 7:
            this.battle.update();
            // -99 in scriptCommand means waiting for the player to settle; either moveState 24 or
            // 0 ends the wait.
            if(BaseScreen.scriptCommand == -99) {
               if(this.battle.player.moveState == 24) {
                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
                  return;
               }

               if(this.battle.player.moveState == 0) {
                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
                  return;
               }
            }
            break;
         case 8:
            // The camera pans toward (value, value2) by twice hitboxSize per axis each frame and
            // is clamped so it never passes the target; the phase advances only when both axes
            // match.
            if(this.battle.cameraX < this.activeScript.instructions[this.activeScript.phase].value) {
               this.battle.cameraX += GameConstants.hitboxSize << 1;
               if(this.battle.cameraX > this.activeScript.instructions[this.activeScript.phase].value) {
                  this.battle.cameraX = this.activeScript.instructions[this.activeScript.phase].value;
               }
            } else {
               this.battle.cameraX -= GameConstants.hitboxSize << 1;
               if(this.battle.cameraX < this.activeScript.instructions[this.activeScript.phase].value) {
                  this.battle.cameraX = this.activeScript.instructions[this.activeScript.phase].value;
               }
            }

            if(this.battle.cameraY < this.activeScript.instructions[this.activeScript.phase].value2) {
               this.battle.cameraY += GameConstants.hitboxSize << 1;
               if(this.battle.cameraY > this.activeScript.instructions[this.activeScript.phase].value2) {
                  this.battle.cameraY = this.activeScript.instructions[this.activeScript.phase].value2;
               }
            } else {
               this.battle.cameraY -= GameConstants.hitboxSize << 1;
               if(this.battle.cameraY < this.activeScript.instructions[this.activeScript.phase].value2) {
                  this.battle.cameraY = this.activeScript.instructions[this.activeScript.phase].value2;
               }
            }

            if(this.battle.cameraX == this.activeScript.instructions[this.activeScript.phase].value && this.battle.cameraY == this.activeScript.instructions[this.activeScript.phase].value2) {
               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 9:
            // Each kind waits for the named actor's animation to finish; the target is always the
            // first element of matches.
            if(this.activeScript.instructions[this.activeScript.phase].kind == 0) {
               if(this.battle.player.animator.isFinished()) {
                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind == 1) {
               Marker2 t;
               if(this.matches.size() > 0 && (t = (Marker2)this.matches.elementAt(0)).sprite.isFinished()) {
                  t.sprite.setFrame(0);
                  this.activeScript.phase++;
                  setPhase(this.screenType, (byte)1);
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].kind == 3) {
                  if(this.matches.size() > 0) {
                     Monster t;
                     // A monster's animation is stepped here only when its box is outside the
                     // 240x320 view, since battle.update() below presumably steps visible ones;
                     // without this an off-screen wait would never end.
                     if(!MapManager.rectsOverlap((t = (Monster)this.matches.elementAt(0)).left, t.top, t.width, t.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                        t.animator.advance();
                     }

                     if(t.animator.isFinished()) {
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].kind == 4) {
                  if(this.matches.size() > 0) {
                     Monster2 t;
                     if(!MapManager.rectsOverlap((t = (Monster2)this.matches.elementAt(0)).startX, t.startY, t.width, t.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                        t.animator.advance();
                     }

                     if(t.animator.isFinished()) {
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  }
               } else {
                  Buff t;
                  if(this.activeScript.instructions[this.activeScript.phase].kind == 5 && this.matches.size() > 0 && (t = (Buff)this.matches.elementAt(0)).animator.isFinished()) {
                     this.activeScript.phase++;
                     setPhase(this.screenType, (byte)1);
                  }
               }
            }

            this.battle.update();
            return;
         case 10:
            if(this.activeScript.instructions[this.activeScript.phase].kind == 0) {
               if(this.activeScript.instructions[this.activeScript.phase].value == 0) {
                  if(this.activeScript.instructions[this.activeScript.phase].option >= 0) {
                     if(this.battle.player.active) {
                        System.out.println("对主角进行操作！~");
                        if(this.battle.player.animator.isFinished()) {
                           this.battle.applyAction((byte)0, this.battle.player);
                           if(this.actors.size() == 0) {
                              System.out.println("返回脚本");
                              this.activeScript.phase++;
                              setPhase(this.screenType, (byte)1);
                           }
                        }
                     } else {
                        System.out.println("返回脚本");
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  } else if(this.activeScript.instructions[this.activeScript.phase].option == -1) {
                     System.out.println("返回脚本");
                     this.activeScript.phase++;
                     setPhase(this.screenType, (byte)1);
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind == 1) {
               // matches is rebuilt every frame from the instruction's id, so it always holds
               // exactly one element, which may be null if the lookup fails.
               this.matches.removeAllElements();
               this.matches.addElement(findMonster((byte)this.activeScript.instructions[this.activeScript.phase].value));
               if(this.matches.size() > 0) {
                  Marker2 t;
                  if((t = (Marker2)this.matches.elementAt(0)).active) {
                     if(this.activeScript.instructions[this.activeScript.phase].option >= 0) {
                        if(!MapManager.rectsOverlap(t.left, t.top, t.width, t.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                           t.sprite.advance();
                        }

                        if(t.sprite.isFinished()) {
                           t.sprite.setFrame(0);
                           // The phase advances only when no actor animations are queued;
                           // otherwise the actors check below ends the step.
                           if(this.actors.size() == 0) {
                              this.activeScript.phase++;
                              setPhase(this.screenType, (byte)1);
                           }
                        }
                     }
                  } else {
                     // An inactive target is skipped at once so the script does not stall.
                     this.activeScript.phase++;
                     setPhase(this.screenType, (byte)1);
                  }
               }
            } else if(this.activeScript.instructions[this.activeScript.phase].kind != 2) {
               if(this.activeScript.instructions[this.activeScript.phase].kind == 3) {
                  this.matches.removeAllElements();
                  this.matches.addElement(findTrap((byte)this.activeScript.instructions[this.activeScript.phase].value));
                  if(this.matches.size() > 0) {
                     Monster t;
                     if((t = (Monster)this.matches.elementAt(0)).active) {
                        if(this.activeScript.instructions[this.activeScript.phase].option >= 0) {
                           if(!MapManager.rectsOverlap(t.left, t.top, t.width, t.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                              t.animator.advance();
                           }

                           if(t.animator.isFinished()) {
                              t.cooldown = 1;
                              t.setState((byte)0);
                              if(this.actors.size() == 0) {
                                 this.activeScript.phase++;
                                 setPhase(this.screenType, (byte)1);
                              }
                           }
                        }
                     } else {
                        this.activeScript.phase++;
                        setPhase(this.screenType, (byte)1);
                     }
                  }
               } else if(this.activeScript.instructions[this.activeScript.phase].kind == 4) {
                  this.matches.removeAllElements();
                  this.matches.addElement(findQuest((byte)this.activeScript.instructions[this.activeScript.phase].value));
                  if(this.matches.size() > 0) {
                     Monster2 t = (Monster2)this.matches.elementAt(0);
                     if(this.activeScript.instructions[this.activeScript.phase].option >= 0) {
                        if(!MapManager.rectsOverlap(t.startX, t.startY, t.width, t.height, this.battle.cameraX, this.battle.cameraY, 240, 320)) {
                           t.animator.advance();
                        }

                        if(t.animator.isFinished()) {
                           t.cooldown = 1;
                           t.setState((byte)0);
                           if(this.actors.size() == 0) {
                              this.activeScript.phase++;
                              setPhase(this.screenType, (byte)1);
                           }
                        }
                     }
                  }
               }
            }

            Sprite s;
            // When the instruction has a target and the first queued actor finishes, all actors
            // are cleared and the script moves on.
            if(this.activeScript.instructions[this.activeScript.phase].target >= 0 && this.actors.size() > 0 && (s = (Sprite)this.actors.elementAt(0)).isFinished()) {
               this.actors.removeAllElements();
               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
            }

            this.battle.update();
            return;
         case 11:
            if(this.activeScript.instructions[this.activeScript.phase].kind == 0) {
               this.activeScript.phase++;
               // fadeMode steps 1 to 4 mark the fade stages: kinds 1 and 2 count frameCount up to
               // 10, and kind 3 counts it back down to 0.
               this.fadeMode = 1;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 1) {
               if(super.frameCount < 10) {
                  super.frameCount++;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 2;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 2) {
               if(super.frameCount < 10) {
                  super.frameCount++;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 3;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 3) {
               if(super.frameCount > 0) {
                  super.frameCount--;
                  return;
               }

               this.activeScript.phase++;
               this.fadeMode = 4;
               setPhase(this.screenType, (byte)1);
               return;
            }
            break;
         case 12:
            if(this.activeScript.instructions[this.activeScript.phase].kind == 0) {
               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 1) {
               if(this.delay > 0) {
                  this.delay--;
                  return;
               }

               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 2) {
               if(this.delay > 0) {
                  this.delay--;
                  return;
               }

               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               return;
            }

            if(this.activeScript.instructions[this.activeScript.phase].kind == 3) {
               // Kind 3 counts delay up to 17, while kinds 1 and 2 count down to 0, so delay must
               // be preset before those steps.
               if(this.delay < 17) {
                  this.delay++;
                  return;
               }

               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
               return;
            }
            break;
         case 13:
            this.battle.update();
            // Holds the screen effect until effectTimer runs out, then clears the effect mode and
            // offsets before continuing.
            if(this.battle.effectTimer > 0) {
               this.battle.effectTimer--;
               return;
            }

            this.battle.effectMode = 0;
            this.battle.effectX = 0;
            this.battle.effectY = 0;
            this.activeScript.phase++;
            setPhase(this.screenType, (byte)1);
            return;
         case 19:
            return;
         case 20:
            if(this.score > 0) {
               this.score--;
               return;
            }

            setPhase(this.screenType, (byte)0);
            return;
         case 21:
         case 22:
         case 23:
         case 24:
            return;
         case 25:
         case 26:
         case 30:
            if(this.score > 0) {
               this.score--;
            }

            this.elapsed++;
            return;
         case 31:
            this.elapsed++;
            return;
         case 32:
            if(super.frameCount > 0) {
               super.frameCount--;
               return;
            }
            break;
         case 40:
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
            // Each queue key pairs moveQueues[k] with moveParams[k] at the same index, and both
            // must be removed together; params are {targetX, targetY, order, step}, where order 0
            // moves along x first and order 1 along y first.
            for(key = 0; key < 4; key++) {
               if(this.moveQueues[key].size() > 0) {
                  for(int i = 0; i < this.moveQueues[key].size(); i++) {
                     if(key == 0) {
                        int[] t = (int[])this.moveParams[key].elementAt(i);
                        MainHero p = (MainHero)this.moveQueues[key].elementAt(i);
                        if(t[2] == 0) {
                           if(p.posX < t[0]) {
                              p.posX += t[3];
                              if(p.posX > t[0]) {
                                 // Overshooting snaps to the target and resets the action to 0.
                                 p.setAction((byte)0);
                                 p.posX = t[0];
                              }
                           } else if(p.posX >= t[0]) {
                              p.posX -= t[3];
                              if(p.posX < t[0]) {
                                 p.setAction((byte)0);
                                 p.posX = t[0];
                              }
                           }

                           if(p.posX == t[0]) {
                              if(p.posY > t[1]) {
                                 p.posY -= t[3];
                                 if(p.posY < t[1]) {
                                    p.setAction((byte)0);
                                    p.posY = t[1];
                                 }
                              } else if(p.posY < t[1]) {
                                 p.posY += t[3];
                                 if(p.posY > t[1]) {
                                    p.setAction((byte)0);
                                    p.posY = t[1];
                                 }
                              }
                           }
                        } else if(t[2] == 1) {
                           if(p.posY > t[1]) {
                              p.posY -= t[3];
                              if(p.posY < t[1]) {
                                 p.setAction((byte)0);
                                 p.posY = t[1];
                              }
                           } else if(p.posY < t[1]) {
                              p.posY += t[3];
                              if(p.posY > t[1]) {
                                 p.setAction((byte)0);
                                 p.posY = t[1];
                              }
                           }

                           if(p.posY == t[1]) {
                              if(p.posX < t[0]) {
                                 p.posX += t[3];
                                 if(p.posX > t[0]) {
                                    p.setAction((byte)0);
                                    p.posX = t[0];
                                 }
                              } else if(p.posX >= t[0]) {
                                 p.posX -= t[3];
                                 if(p.posX < t[0]) {
                                    p.setAction((byte)0);
                                    p.posX = t[0];
                                 }
                              }
                           }
                        }

                        // Option 0 of kind 1 makes the camera follow the hero, and option 1
                        // follows the marker whose id equals target.
                        if(this.activeScript.instructions[this.activeScript.phase].kind == 1 && this.activeScript.instructions[this.activeScript.phase].option == 0) {
                           int[] cam = this.battle.clampCamera(p.posX, p.posY);
                           this.battle.cameraX = cam[0];
                           this.battle.cameraY = cam[1];
                        }

                        if(p.posX == t[0] && p.posY == t[1]) {
                           p.setAction((byte)0);
                           this.moveParams[key].removeElementAt(i);
                           this.moveQueues[key].removeElementAt(i);
                           // i is decremented after the removal so the element that shifted into
                           // slot i is not skipped.
                           i--;
                        }
                     } else if(key == 1) {
                        int[] t = (int[])this.moveParams[key].elementAt(i);
                        Marker2 m = (Marker2)this.moveQueues[key].elementAt(i);
                        if(t[2] == 0) {
                           // Markers choose horizontal direction from state, not from their
                           // position: idle moves left and chase moves right.
                           if(m.state == GameConstants.STATE_IDLE) {
                              m.posX -= t[3];
                              if(m.posX < t[0]) {
                                 m.posX = (short)t[0];
                              }
                           } else if(m.state == GameConstants.STATE_CHASE) {
                              m.posX += t[3];
                              if(m.posX > t[0]) {
                                 m.posX = (short)t[0];
                              }
                           }

                           if(m.posX == t[0]) {
                              if(m.posY > t[1]) {
                                 m.posY -= t[3];
                                 if(m.posY < t[1]) {
                                    m.posY = (short)t[1];
                                 }
                              } else if(m.posY < t[1]) {
                                 m.posY += t[3];
                                 if(m.posY > t[1]) {
                                    m.posY = (short)t[1];
                                 }
                              }
                           }
                        } else if(t[2] == 1) {
                           if(m.posY > t[1]) {
                              m.posY -= t[3];
                              if(m.posY < t[1]) {
                                 m.posY = (short)t[1];
                              }
                           } else if(m.posY < t[1]) {
                              m.posY += t[3];
                              if(m.posY > t[1]) {
                                 m.posY = (short)t[1];
                              }
                           }

                           if(m.posY == t[1]) {
                              if(m.state == GameConstants.STATE_IDLE) {
                                 m.posX -= t[3];
                                 if(m.posX < t[0]) {
                                    m.posX = (short)t[0];
                                 }
                              } else if(m.state == GameConstants.STATE_CHASE) {
                                 m.posX += t[3];
                                 if(m.posX > t[0]) {
                                    m.posX = (short)t[0];
                                 }
                              }
                           }
                        }

                        if(this.activeScript.instructions[this.activeScript.phase].kind == 1 && this.activeScript.instructions[this.activeScript.phase].option == 1 && m.id == this.activeScript.instructions[this.activeScript.phase].target) {
                           int[] cam = this.battle.clampCamera(m.posX, m.posY);
                           this.battle.cameraX = cam[0];
                           this.battle.cameraY = cam[1];
                        }

                        if(m.posX == t[0] && m.posY == t[1]) {
                           m.sprite.setFrame(0);
                           this.moveQueues[key].removeElementAt(i);
                           this.moveParams[key].removeElementAt(i);
                           i--;
                        }
                     }
                  }
               }
            }

            // Only keys 0 and 1 are processed, so entries in queues 2 and 3 keep this step from
            // ever completing.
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
               setPhase(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 52:
            if(this.counter > 0) {
               this.counter--;
            } else {
               this.activeScript.phase++;
               setPhase(this.screenType, (byte)1);
            }

            this.battle.render(this.battle.frameGraphics);
            return;
         case 54:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.elapsed++;
            return;
         case 55:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.elapsed++;
            return;
         case 56:
            if(super.frameCount > 0) {
               super.frameCount--;
            }

            this.elapsed++;
            // In state 56, tick cycles 0..3 here, reusing the counter the top of update() also
            // advances.
            if(this.tick < 3) {
               this.tick++;
               return;
            }

            this.tick = 0;
            return;
         case 99:
            this.battle.update();
            // Lets the battle run 12 more frames before leaving the scene.
            if(super.frameCount < 12) {
               super.frameCount++;
               return;
            }

            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            return;
         case 100:
            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            // The main script is rewound so the next battle starts from its first instruction.
            script.phase = 0;
            this.clearBattle();
            return;
         case 101:
            setPhase(this.screenType, (byte)0);
            return;
         case 102:
            if(this.delay > 0) {
               this.delay--;
               return;
            }

            super.game.loadingScreen.switchScene(this, (byte)2, (byte)1);
            return;
         case 103:
            if(this.delay > 0) {
               this.delay--;
               // The battle and Screen are reset once, partway through the countdown when delay
               // reaches 10, before switching scenes at 0.
               if(this.delay == 10) {
                  this.clearBattle();
                  Screen.clear();
                  Screen.reload();
                  GameConstants.flagA = false;
                  GameConstants.flagB = false;
               }

               return;
            }

            super.game.screen.fadeMode = 0;
            super.game.screen.delay = 0;
            super.game.loadingScreen.switchScene(this, (byte)3, (byte)104);
            return;
         case 104:
            // Renders for 12 frames after the switch, skipping drawing while battle is null, then
            // returns to free roam.
            if(this.delay < 12) {
               this.delay++;
               if(this.battle != null) {
                  this.battle.render(this.battle.frameGraphics);
               }

               return;
            }

            setPhase(this.screenType, (byte)0);
            return;
         default:
            break;
      }

   }
}
