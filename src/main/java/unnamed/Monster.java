/*
 * A battle enemy that loads its sprites, takes its combat stats from tables indexed by type,
 * patrols between two x limits, and hurts the player either on contact or by launching a
 * projectile. The constructors build the body sprite, plus an attack effect sprite for variant 1.
 * layout then places the monster in its box, and loadStats fills its combat values. update runs
 * once per frame and drives a state machine in state: 0 waits, 1 patrols, 2 and 7 attack, 3 and 4
 * react to hits, and 6 plays the death. addDamage lowers hp and queues a floating number, which
 * paintDamage draws with an hp bar and ages out. Position and collision code read the camera and
 * player through BaseScreen.game.battleScene.battle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Actor {
   public short typeId;
   /**
    * Values above 10 mark an elite and have 10 subtracted, so 11 becomes elite variant 1. Variant
    * 1 owns effectSprite and fires a Slash in state 7; variant 0 uses contact damage there.
    */
   public byte variant;
   private byte effectResourceId;
   public byte attackAnimId;
   /**
    * World-space box passed to the constructor; layout derives the feet position and patrol limits
    * from it.
    */
   public short left;
   public short top;
   public short width;
   public short height;
   /**
    * Patrol range is the box inset by half the frame width, so the whole sprite stays inside. For
    * example, left 100, width 200 and frame width 40 give limits 120 and 280.
    */
   public short leftLimit;
   public short rightLimit;
   /**
    * Collision box from getCollisionBox(0); index 2 is read as width and index 3 as height.
    */
   public int[] frameBounds;
   private int frameWidth;
   private int frameHeight;
   /**
    * Also the animation index, since setState hands the same value to the sprite.
    */
   public byte state;
   public Sprite effectSprite;
   public boolean active;
   /**
    * While set, state 4 pushes the monster each frame and setState keeps the frame position
    * instead of mirroring it.
    */
   public boolean knockedBack;
   /**
    * Number of extra state-0 loops before patrolling resumes; attacks and hit reactions set it to
    * 1.
    */
   public int cooldown;
   // each entry: [amount, remaining frames, hit flag, horizontal slot]
   private Vector damageTexts;
   /**
    * Only index 0 is read, and it is not assigned here, so it must be set before a state-7 attack.
    */
   public int[] skillIds;
   public boolean elite;
   public Sprite hitEffect;
   public boolean defeated;

   /**
    * Loads both sprites from resources. Load failures are caught and logged, and loadStats still
    * runs afterwards.
    */
   public Monster(short typeId, byte variant, short left, short top, short width, short height, byte effectResourceId, byte attackAnimId) {
      this.elite = false;
      this.defeated = false;
      this.active = true;
      this.knockedBack = false;
      this.damageTexts = new Vector();
      this.typeId = typeId;
      this.variant = variant;
      if (this.variant > 10) {
         this.elite = true;
         this.variant -= 10;
      }

      this.effectResourceId = effectResourceId;
      this.attackAnimId = attackAnimId;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      if (this.variant == 1) {
         System.out.println("加载远程怪物攻击动画...");

         try {
            ImageData effectData = ResourceLoader.loadImageData("/other", false, this.effectResourceId);
            this.effectSprite = new Sprite(effectData, 0, 0);
            this.effectSprite.setAnimation(this.attackAnimId);
            this.effectSprite.setFrame(0);
         } catch (Exception e) {
            System.out.println("远程怪物攻击动画加载资源出错...");
         }
      }

      // The body sprite id comes from a table indexed by typeId.
      byte spriteId = Monster2.spriteIds[this.typeId];
      try {
         ImageData imageData = ResourceLoader.loadImageData("/npc", false, spriteId);
         this.sprite = new Sprite(imageData, 0, 0);
         // Starts facing left (3). A ranged monster's effect sprite uses 0 for that same facing.
         this.setDirection(GameConstants.STATE_IDLE);
         if (this.variant == 1) {
            this.effectSprite.setDirection((byte)0);
         }

         // State and frame must be set before layout, which reads the sprite's collision box and
         // positions it.
         this.setState((byte)1);
         this.sprite.setFrame(0);
         this.layout();
      } catch (Exception e) {
         System.out.println("怪物加载资源出错...");
      }

      this.loadStats();
   }

   /**
    * States 3 and 4 swap animation but keep progress. The frame count is read before the swap.
    * With 10 frames and the current frame 7, the new frame is 3 unless knocked back; a current
    * frame of 4 stays 4.
    */
   public final void setState(byte newState) {
      if (newState != 4 && newState != 3) {
         this.state = newState;
         this.sprite.setAnimation(newState);
      } else {
         int length = this.sprite.getFrameCount();
         int position = this.sprite.getCurrentFrame();
         this.sprite.setAnimation(newState);
         // carry the animation progress over, mirrored when past the half unless knocked back
         if (this.knockedBack || position <= length / 2) {
            this.sprite.setFrame(position);
         } else {
            this.sprite.setFrame(length - position);
         }

         this.state = newState;
      }
   }

   /**
    * Builds from sprites that are already loaded, through Sprite's copy constructor, so no
    * resource access or exception handling is needed.
    */
   public Monster(Sprite bodySprite, Sprite effectSource, short typeId, byte variant, short left, short top, short width, short height, byte effectResourceId, byte attackAnimId) {
      this.elite = false;
      this.defeated = false;
      this.active = true;
      this.knockedBack = false;
      this.damageTexts = new Vector();
      this.typeId = typeId;
      this.variant = variant;
      if (this.variant > 10) {
         this.elite = true;
         this.variant -= 10;
      }

      this.effectResourceId = effectResourceId;
      this.attackAnimId = attackAnimId;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      if (this.variant == 1) {
         System.out.println("加载远程怪物攻击动画...");
         this.effectSprite = new Sprite(effectSource);
         this.effectSprite.setAnimation(this.attackAnimId);
         this.effectSprite.setFrame(0);
      }

      this.sprite = new Sprite(bodySprite);
      this.setDirection(GameConstants.STATE_IDLE);
      if (this.variant == 1) {
         this.effectSprite.setDirection((byte)0);
      }

      this.setState((byte)1);
      this.sprite.setFrame(0);
      this.layout();
      this.loadStats();
   }

   /**
    * hp and mp start full. Every stat comes from a table indexed by typeId.
    */
   private void loadStats() {
      this.maxHp = Monster2.hpTable[this.typeId];
      this.hp = Monster2.hpTable[this.typeId];
      this.maxMp = Monster2.mpTable[this.typeId];
      this.mp = Monster2.mpTable[this.typeId];
      this.attack = Monster2.attackTable[this.typeId];
      this.defense = Monster2.defenseTable[this.typeId];
      this.speed = Monster2.speedTable[this.typeId];
      this.range = Monster2.rangeTable[this.typeId];
      this.attackCooldown = Monster2.cooldownTable[this.typeId];
      this.exp = Monster2.expTable[this.typeId];
      this.gold = Monster2.goldTable[this.typeId];
      this.level = Monster2.levelTable[this.typeId];
      this.dropId = Monster2.dropTable[this.typeId];
      this.score = Monster2.scoreTable[this.typeId];
   }

   /**
    * posX is the box centre and posY its bottom edge. For example, left 100 and width 200 give
    * posX 200; top 50 and height 60 give posY 110. The sprite is drawn at world position minus the
    * camera.
    */
   private void layout() {
      this.frameBounds = this.sprite.getCollisionBox(0);
      this.leftLimit = (short)(this.left + this.frameBounds[2] / 2);
      this.rightLimit = (short)(this.left + this.width - this.frameBounds[2] / 2);
      this.frameWidth = this.frameBounds[2];
      this.frameHeight = this.frameBounds[3];
      this.posX = (short)(this.left + this.width / 2);
      this.posY = (short)(this.top + this.height);
      this.sprite.setPosition(this.posX - BaseScreen.game.battleScene.battle.cameraX, this.posY - BaseScreen.game.battleScene.battle.cameraY);
   }

   /**
    * Applies contact damage only while overlapping the player and the player is not in action
    * 7, 11 or 12.
    */
   public final void attack() {
      if (this.sprite.collidesWith(BaseScreen.game.battleScene.battle.player.sprite, 0, 1) && BaseScreen.game.battleScene.battle.player.action != 11 && BaseScreen.game.battleScene.battle.player.action != 12 && BaseScreen.game.battleScene.battle.player.action != 7) {
         // Action 4 is applied only if the player is not already in it, so overlapping frames do
         // not reapply it.
         if (BaseScreen.game.battleScene.battle.player.action != 4) {
            BaseScreen.game.battleScene.battle.applyAction((byte)4, BaseScreen.game.battleScene.battle.player);
         }

         // The critical roll comes first and feeds both the damage formula and takeDamage.
         boolean isCritical = RandomUtil.rollCritical(this, BaseScreen.game.battleScene.battle.player);
         // Stays 0 for any state other than 2 and 7, and for a skill kind outside 0 to 2;
         // takeDamage is still called.
         int damage = 0;
         if (this.state == 2) {
            damage = RandomUtil.normalDamage(isCritical, this, BaseScreen.game.battleScene.battle.player);
         } else if (this.state == 7) {
            // Skill kind 0, 1 or 2 selects the physical, magic or special formula, using the power
            // of skillIds[0].
            if (SkillTable.skillKinds[this.skillIds[0]] == 0) {
               damage = RandomUtil.physicalDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            } else if (SkillTable.skillKinds[this.skillIds[0]] == 1) {
               damage = RandomUtil.magicDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            } else if (SkillTable.skillKinds[this.skillIds[0]] == 2) {
               damage = RandomUtil.specialDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            }
         }

         BaseScreen.game.battleScene.battle.player.takeDamage(damage, isCritical);
      }

   }

   /**
    * Turns only when the target crosses the monster's x position, so it does not flip every frame.
    */
   public final void faceTarget(Sprite target) {
      // A ranged monster's effect sprite follows the body's facing: 1 for right (4) and 0 for left
      // (3).
      if (this.direction == GameConstants.STATE_IDLE) {
         if (target.getX() > this.sprite.getX()) {
            this.setDirection(GameConstants.STATE_CHASE);
            if (this.variant == 1) {
               this.effectSprite.setDirection((byte)1);
            }
         }
      } else if (this.direction == GameConstants.STATE_CHASE && target.getX() < this.sprite.getX()) {
         this.setDirection(GameConstants.STATE_IDLE);
         if (this.variant == 1) {
            this.effectSprite.setDirection((byte)0);
         }
      }

   }

   /**
    * Call once per frame. map supplies the player's facing for pushes and the projectile list for
    * ranged shots.
    */
   public final void update(MapManager map) {
      switch(this.state) {
      // Both variants act the same here: at the animation's end, cooldown is spent by replaying
      // state 0, and patrolling resumes when it reaches 0.
      case 0:
         if (this.variant == 0) {
            if (this.sprite.isAnimationEnd()) {
               if (this.cooldown > 0) {
                  --this.cooldown;
                  this.setState((byte)0);
                  return;
               }

               this.setState((byte)1);
            }
         } else if (this.variant == 1 && this.sprite.isAnimationEnd()) {
            if (this.cooldown > 0) {
               --this.cooldown;
               this.setState((byte)0);
               return;
            }

            this.setState((byte)1);
         }
         break;
      case 1:
         // The monster turns at a limit before stepping. For example, with leftLimit 120, posX 124
         // facing left, the step reaches 118 and is clamped to 120, and the next frame turns
         // right.
         if (this.posX <= this.leftLimit && this.direction == GameConstants.STATE_IDLE) {
            this.setDirection(GameConstants.STATE_CHASE);
            if (this.variant == 1) {
               this.effectSprite.setDirection((byte)1);
            }
         } else if (this.posX >= this.rightLimit && this.direction == GameConstants.STATE_CHASE) {
            this.setDirection(GameConstants.STATE_IDLE);
            if (this.variant == 1) {
               this.effectSprite.setDirection((byte)0);
            }
         }

         if (this.direction == GameConstants.STATE_IDLE) {
            this.posX -= GameConstants.moveSpeed;
            if (this.posX < this.leftLimit) {
               this.posX = this.leftLimit;
               return;
            }
         } else if (this.direction == GameConstants.STATE_CHASE) {
            this.posX += GameConstants.moveSpeed;
            if (this.posX > this.rightLimit) {
               this.posX = this.rightLimit;
               return;
            }
         }
         break;
      // attack runs on every frame of the animation, so contact can land on several frames.
      case 2:
         if (this.sprite.isAnimationEnd()) {
            this.cooldown = 1;
            this.setState((byte)0);
         }

         this.attack();
         return;
      case 3:
         if (!this.sprite.isAnimationEnd()) {
            break;
         }

         this.setState((byte)1);
         return;
      case 4:
         // While knocked back the monster is pushed 6 per frame toward the side chosen by the
         // player's direction, clamped to the limits.
         if (this.knockedBack) {
            if (map.player.direction == GameConstants.STATE_IDLE) {
               if (this.posX > this.leftLimit) {
                  this.posX -= 6;
                  if (this.posX < this.leftLimit) {
                     this.posX = this.leftLimit;
                  }
               }
            } else if (this.posX < this.rightLimit) {
               this.posX += 6;
               if (this.posX > this.rightLimit) {
                  this.posX = this.rightLimit;
               }
            }
         }

         // At the animation's end, the knockback is cleared and the monster idles with one
         // cooldown loop.
         if (this.sprite.isAnimationEnd()) {
            this.cooldown = 1;
            this.knockedBack = false;
            this.setState((byte)0);
            return;
         }
         break;
      case 5:
         return;
      // During death the monster slides 4 per frame in the player's facing, clamped to its limits.
      case 6:
         if (map.player.direction == GameConstants.STATE_IDLE) {
            if (this.posX > this.leftLimit) {
               this.posX -= 4;
               if (this.posX < this.leftLimit) {
                  this.posX = this.leftLimit;
               }
            }
         } else if (this.posX < this.rightLimit) {
            this.posX += 4;
            if (this.posX > this.rightLimit) {
               this.posX = this.rightLimit;
            }
         }

         if (this.sprite.isAnimationEnd()) {
            // At the animation's end the monster is flagged defeated and its reward is recorded
            // for the current map and typeId.
            this.defeated = true;
            BaseScreen.recordReward(BaseScreen.currentMap, this.typeId, true, true);
            return;
         }
         break;
      case 7:
         // Variant 0 behaves like state 2, but the contact damage in attack uses the skill
         // formula.
         if (this.variant == 0) {
            if (this.sprite.isAnimationEnd()) {
               this.cooldown = 1;
               this.setState((byte)0);
            }

            this.attack();
            return;
         }

         // Variant 1 fires only once the animation ends. It spawns the Slash, stores the damage
         // computed now on it, and then idles.
         if (this.variant == 1 && this.sprite.isAnimationEnd()) {
            // The shot starts one frame width right of posX whatever the facing, and half the
            // frame height above the feet. For example, posX 200 with frame width 40 gives x 240.
            Slash slash = new Slash(this.effectSprite, this.direction, this.posX + this.frameBounds[2], this.posY - this.frameBounds[3] / 2, this.attackAnimId, this.elite);
            map.projectiles.addElement(slash);
            // The critical result is discarded, so ranged damage takes no critical flag.
            RandomUtil.rollCritical(this, BaseScreen.game.battleScene.battle.player);
            int damage = 0;
            if (SkillTable.skillKinds[this.skillIds[0]] == 0) {
               damage = RandomUtil.physicalDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            } else if (SkillTable.skillKinds[this.skillIds[0]] == 1) {
               damage = RandomUtil.magicDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            } else if (SkillTable.skillKinds[this.skillIds[0]] == 2) {
               damage = RandomUtil.specialDamage(SkillTable.skillPowers[this.skillIds[0]], this, BaseScreen.game.battleScene.battle.player);
            }

            slash.damage = damage;
            this.cooldown = 1;
            this.setState((byte)0);
            return;
         }
      }

   }

   public final void addDamage(int amount, boolean isCritical) {
      // hp is clamped at 0. Reaching 0 does not change state here.
      this.hp -= amount;
      if (this.hp < 0) {
         this.hp = 0;
      }

      int[] text;
      (text = new int[4])[0] = amount;
      text[1] = GameConstants.textDuration;
      if (isCritical) {
         text[2] = 1;
      } else {
         text[2] = 0;
      }

      // cycle through three horizontal slots so consecutive numbers do not overlap
      if (this.damageTexts.size() > 0) {
         // Slots cycle 0, 1, 2, so after slot 2 comes slot 0.
         text[3] = (((int[])this.damageTexts.elementAt(this.damageTexts.size() - 1))[3] + 1) % 3;
      } else {
         text[3] = 0;
      }

      this.damageTexts.addElement(text);
   }

   public final void paintDamage(Graphics g, int offsetX, int offsetY) {
      // The bar and numbers are drawn only while some damage text is pending.
      if (this.damageTexts.size() > 0) {
         // 16711680 is 0xFF0000, pure red, for the hp fill; black then outlines the full frame
         // width.
         g.setColor(16711680);
         // The bar width scales with the hp fraction; for example hp 50 of 100 with a 40 wide
         // frame fills 20. maxHp of 0 would divide by zero.
         g.fillRect(this.posX - offsetX - this.frameWidth / 2, this.posY - offsetY - this.frameHeight - 5, this.hp * this.frameWidth / this.maxHp, 4);
         g.setColor(0);
         g.drawRect(this.posX - offsetX - this.frameWidth / 2, this.posY - offsetY - this.frameHeight - 5, this.frameWidth, 4);

         int index = 0;
         while (index < this.damageTexts.size()) {
            int[] text;
            // Each live entry is drawn and then aged by one frame. An entry at 0 is removed
            // without advancing index, so the element that shifts into its place is not skipped.
            if ((text = (int[])this.damageTexts.elementAt(index))[1] > 0) {
               // Normal hits use image 0 and criticals image 1. If the image is missing, the entry
               // is not drawn but still ages.
               if (text[2] == 0) {
                  if (BaseScreen.game.images[0] != null) {
                     if (text[3] == 0) {
                        // The number rises as remaining counts down. With textDuration 7, it
                        // starts frameHeight+16 above the feet and ends at frameHeight+58. Slot 0
                        // is centred, slot 1 sits 15 left and slot 2 15 right.
                        BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], text[0], this.posX - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                     } else if (text[3] == 1) {
                        BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], text[0], this.posX - 15 - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                     } else {
                        BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], text[0], this.posX + 15 - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                     }
                  }
               } else if (BaseScreen.game.images[1] != null) {
                  if (text[3] == 0) {
                     BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], text[0], this.posX - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                  } else if (text[3] == 1) {
                     BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], text[0], this.posX - 15 - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                  } else {
                     BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], text[0], this.posX + 15 - offsetX, this.posY - offsetY - this.frameHeight - 65 + text[1] * 7, 17, text[1]);
                  }
               }

               --text[1];
               ++index;
            } else {
               this.damageTexts.removeElementAt(index);
            }
         }
      }

   }
}
