/*
 * Holds the battle hero's stats, level-up growth and display data, and drives its sprite through a
 * numbered action state machine. setAction turns a requested action into the actual one from the
 * current action: a walk asked for during an attack becomes 13 or 21, for example, and a skill
 * asked for outside standing or walking is dropped. Each draw call renders the sprite and its
 * overlays, then advances them one frame, while updateState reads the isAnimationEnd results those
 * advances produce to chain animations 10 to 13. takeDamage and setDamageDisplay feed the damage
 * numbers that draw shows, ages and removes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainHero extends Actor {
    public Effect skillEffect = null;

    public int skillEffectIndex = -1;

    public Effect chargeEffect = null;

    public int chargeEffectIndex = -1;

    public Effect hitEffect = null;

    public int hitEffectIndex = -1;

    public Effect guardEffect = null;

    public int guardEffectIndex = -1;

    public Effect deathEffect = null;

    public int deathEffectIndex = -1;

    /**
     * Set by setAction as a marker of the last request: -1 on stand, 4 on action 1, 5 on action 9,
     * 6 on action 15, and 88, 22, 44, 66 or -1 on actions 25 to 29. Case 2 reads it to choose the
     * second attack stage: after a request for 15 it is 6, so attacking again from action 2, 13 or
     * 14 gives action 22.
     */
    public byte animType;

    /**
     * Action in effect just before setAction entered 16, 23 or 30.
     */
    public byte previousAction = 0;

    /**
     * Action in effect when setAction started action 4.
     */
    public byte savedAction = 0;

    int[][] frameData = null;

    public int lifeBonusGrowth;
    public int magicBonusGrowth;
    public int levelGrowth;
    public int expBonusGrowth;
    public int attackGrowth;
    public int defenseGrowth;
    public int speedGrowth;
    public int critChance;
    public int dodgeChance;
    public int[] skillLevels = null;
    // per-level growth of maxHp and maxMp (levelUp)
    public int hpGrowth;
    public int mpGrowth;
    // levelUp accumulators, each growth value times the levels gained (attack, defense and speed
    // grow directly; the last three are only kept in the save)
    public int lifeBonus;
    public int magicBonus;
    public int levelBonus;
    public int expBonus;
    public int attackBonus;
    public int defenseBonus;
    public int speedBonus;
    /** Experience needed for the next level; exp is the current experience. */
    public int nextExp;
    public int lives;
    /** Hero name as glyph ids. */
    public int[] name;
    /** Glyph rows the scripts show for the hero. */
    public int[][] regions;
    /** Equipment category pair shown in the item lists (0 picks categories 29 and 31). */
    public byte stance;
    /** Event id waiting on the hero; -1 once a script trigger step completes. */
    public int pendingEvent = -1;
    public boolean busy;
    public boolean inDialog;
    /** Set and cleared by script ops 7 and 8. */
    public boolean locked;
    /** Movement input is applied only while this is set; cleared when the hero dies. */
    public boolean controllable = true;
    /** Movement step done this frame. */
    public boolean actionFlag;
    /** Jump arc: index into jumpStepsY, 0 rising / 1 falling, and the length of the table. */
    public int jumpStep;
    public int jumpPhase;
    /**
     * jumpStepsY is a static array initialised when the class loads, so this is 5 when each hero
     * is created.
     */
    public int jumpLength = jumpStepsY.length;
    public boolean onBeacon;
    public int stamina;
    public int maxStamina;
    /** Frames left in the current action; for action 9 the combo window. */
    public int actionTimer;
    public int animIndex;
    public int attackCounter;
    public boolean paused;
    /** Skill overlay animation index, -1 while none shows. */
    public int skillAnim = -1;
    private Sprite skillSprite;
    /**
     * Both step tables are static and shared by every hero, so changing them changes every jump;
     * the vertical steps shrink (15+13+10+8+6 = 52 in all) while each horizontal step stays 8.
     */
    public static byte[] jumpStepsY = {15, 13, 10, 8, 6};
    public static byte[] jumpStepsX = {8, 8, 8, 8, 8};


    /**
     * updateState sets comboCount to moveSpeed - 1, which is 4 with this default.
     */
    public int moveSpeed = 5;
    public int comboCount;


    /**
     * setAction sets this to -1 whenever it changes the animation, so the first draw afterwards
     * always sees a different frame; draw then stores the frame it just showed.
     */
    public int lastFrame;

    public boolean dodging = false;
    public byte hitStun = 0;

    /**
     * draw returns at once while this is false, and the constructor leaves it false, so a new hero
     * stays invisible until something sets it.
     */
    public boolean active = false;

    /**
     * When 1, draw plays the battle scene's shared sprite at the hero's sprite position and resets
     * this to 0 once that animation ends.
     */
    public int bounceState = 0;

    /**
     * Hit or critical overlay started by takeDamage; draw plays it 29 pixels above the sprite (-54
     * + 25) and drops it when its animation ends.
     */
    private Sprite effectSprite = null;

    // each entry: value, remaining ticks, critical flag (1/0), horizontal slot (0..2)
    public Vector damageTexts = new Vector();

    /**
     * Single number shown by setDamageDisplay: draw counts damageTimer down and picks images 21/20
     * when damageType is 0, else 23/22.
     */
    private int damageNumber = 0;
    private byte damageTimer = 0;
    private byte damageType;

    /**
     * Loads the role image data selected by roleId and starts animation 0. On any exception only a
     * message is printed and sprite keeps whatever value it had.
     */
    public MainHero(byte roleId) {
        try {
            ImageData image = ResourceLoader.loadImageData("/role", false, roleId);
            sprite = new Sprite(image, 0, 0);
            sprite.setAnimation(0);
            sprite.setPlayMode(0);
        } catch (Exception exception) {
            // Prints a console message, in Chinese, that loading the hero's resources failed.
            System.out.println("主角加载资源出错...");
        }
    }

    /**
     * Works in screen space: every overlay is placed at the world position minus the camera
     * offset. Each part is drawn first and then advanced, so one call shows one frame and steps
     * the animation once.
     */
    public final void draw(Graphics graphics, int cameraX, int cameraY) {
        if (!active) {
            return;
        }
        this.sprite.setPosition(this.posX - cameraX, this.posY - cameraY);
        this.sprite.draw(graphics);
        // Actions 16 and 23 advance even when paused is set. Every other
        // action only advances while not paused.
        if (action == 16 || action == 23) {
            // lastFrame ends up holding the frame just drawn, which is read before nextFrame moves
            // on.
            if (lastFrame != sprite.getCurrentFrame()) {
                this.lastFrame = sprite.getCurrentFrame();
            }
            sprite.nextFrame();
        } else if (!paused) {
            if (this.lastFrame != sprite.getCurrentFrame()) {
                this.lastFrame = this.sprite.getCurrentFrame();
            }
            sprite.nextFrame();
        }
        // The overlay animation is only reset when it differs, so a skill effect keeps playing
        // across calls instead of restarting; it sits 54 pixels above the hero's anchor.
        if (skillAnim >= 0) {

            if (skillSprite.animation() != skillAnim) {
                skillSprite.setAnimation(skillAnim);
            }
            skillSprite.setPosition(this.posX - cameraX, this.posY - cameraY - 54);
            skillSprite.draw(graphics);
            skillSprite.nextFrame();
        }
        // The shared battle scene sprite is positioned on this hero each call, so this is meant
        // for one hero using it at a time.
        if (bounceState == 1) {
            BaseScreen.game.battleScene.sprite.setPosition(sprite.getX(), sprite.getY());
            BaseScreen.game.battleScene.sprite.draw(graphics);
            BaseScreen.game.battleScene.sprite.nextFrame();
            if (BaseScreen.game.battleScene.sprite.isAnimationEnd()) {
                bounceState = 0;
            }
        }
        // effectSprite is cleared inside the block once its animation ends, so a finished overlay
        // is not drawn again.
        if (effectSprite != null) {
            effectSprite.setPosition(sprite.getX(), sprite.getY() - 54 + 25);
            effectSprite.draw(graphics);
            effectSprite.nextFrame();
            if (effectSprite.isAnimationEnd()) {
                effectSprite = null;
            }
        }
        // The number rises as the timer falls: y is posY - cameraY - 94 + damageTimer * 7, so a
        // timer of 10 draws it 70 pixels lower than a timer of 0, rising 7 pixels per call. Anchor
        // 17 is TOP | HCENTER in MIDP Graphics.
        if (damageTimer > 0) {
            if (damageType == 0) {
                // If either image is missing the number is not drawn, but the timer below still
                // counts down.
                if (BaseScreen.game.images[21] != null && BaseScreen.game.images[20] != null) {
                    BaseScreen.splitDigits(damageNumber);
                    graphics.drawImage(BaseScreen.game.images[21], posX - cameraX - 10, posY - cameraY - 54 - 40 + damageTimer * 7, 17);
                    BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[20], damageNumber, posX - cameraX, posY - cameraY - 54 - 40 + damageTimer * 7, 17, damageTimer);
                }
            } else if (BaseScreen.game.images[22] != null && BaseScreen.game.images[23] != null) {
                BaseScreen.splitDigits(damageNumber);
                graphics.drawImage(BaseScreen.game.images[23], posX - cameraX - 10, posY - cameraY - 54 - 40 + damageTimer * 7, 17);
                BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[22], damageNumber, posX - cameraX, posY - cameraY - 54 - 40 + damageTimer * 7, 17, damageTimer);
            }
            // damageTimer is a byte counted down once per draw; damageNumber is reset to 0 when it
            // expires.
            damageTimer--;
            if (damageTimer == 0) {
                damageNumber = 0;
            }
        }
        // Each entry floats up from posY - cameraY - 119 + ticks * 7. Slot 0 is centred and slots
        // 1 and 2 sit 15 pixels left and right, so hits in quick succession do not overlap.
        if (damageTexts.size() > 0) {
            int i = 0;
            // i only moves on when an entry is kept; removing an entry shifts the next one into
            // index i, so no entry is skipped.
            while (i < damageTexts.size()) {
                int[] entry = (int[]) damageTexts.elementAt(i);
                if (entry[1] > 0) {
                    // Critical entries (flag 1) use images[1] and normal entries use images[0]; an
                    // entry whose image is null is still aged and removed.
                    if (entry[2] == 0) {
                        if (BaseScreen.game.images[0] != null) {
                            if (entry[3] == 0) {
                                BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[0], entry[0], posX - cameraX, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                            } else if (entry[3] == 1) {
                                BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[0], entry[0], posX - cameraX - 15, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                            } else {
                                BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[0], entry[0], posX - cameraX + 15, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                            }
                        }
                    } else if (BaseScreen.game.images[1] != null) {
                        if (entry[3] == 0) {
                            BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[1], entry[0], posX - cameraX, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                        } else if (entry[3] == 1) {
                            BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[1], entry[0], posX - cameraX - 15, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                        } else {
                            BaseScreen.game.battleScene.drawNumberCentered(graphics, BaseScreen.game.images[1], entry[0], posX - cameraX + 15, posY - cameraY - 54 - 65 + entry[1] * 7, 17, entry[1]);
                        }
                    }
                    // Ticks are counted down after drawing, so an entry queued with n ticks is
                    // drawn n times and then removed on the following call.
                    entry[1]--;
                    i++;
                } else {
                    damageTexts.removeElementAt(i);
                }
            }
        }
    }


    /**
     * hp is clamped at 0 and the death action (7) starts once it reaches zero. The floating text
     * is queued even on the killing blow.
     */
    public final void takeDamage(int damage, boolean isCritical) {
        // Damage is subtracted as given, with no lower bound on the amount.
        hp -= damage;
        if (hp <= 0) {
            hp = 0;
            setAction((byte) 7);
        } else {

            // A critical hit replaces any overlay still running, while a normal hit starts one
            // only when none is playing, so quick normal hits do not restart it.
            if (isCritical) {
                effectSprite = null;
                effectSprite = new Sprite(BaseScreen.spriteC);
                effectSprite.setAnimation(GameConstants.criticalHitAnim);
                effectSprite.setPlayMode(-1);
                effectSprite.setPosition(sprite.getX(), sprite.getY() - 54 + 25);
            } else if (effectSprite == null) {
                // The overlay comes from the shared BaseScreen.spriteC data and plays in mode -1.
                effectSprite = new Sprite(BaseScreen.spriteC);
                // random(3) - 1 gives an animation index in -1..1. The result is also stored into
                // GameConstants.hitAnim.
                GameConstants.hitAnim = ((byte) (RandomUtil.random(3) - 1));
                effectSprite.setAnimation(GameConstants.hitAnim);
                effectSprite.setPlayMode(-1);
                effectSprite.setPosition(sprite.getX(), sprite.getY() - 54 + 25);
            }

        }

        // The entry layout is value, ticks, critical flag, slot, and draw reads it in that order.
        int[] textEntry = new int[4];
        textEntry[0] = damage;
        textEntry[1] = GameConstants.textDuration;
        if (isCritical) {
            textEntry[2] = 1;
        } else {
            textEntry[2] = 0;
        }
        // Slots rotate through 0, 1 and 2 from the last queued entry: if that entry used slot 2,
        // (2 + 1) % 3 gives 0. With an empty queue the new entry starts at slot 0.
        if (damageTexts.size() > 0) {
            int[] lastEntry = (int[]) damageTexts.elementAt(damageTexts.size() - 1);
            textEntry[3] = (lastEntry[3] + 1) % 3;
        } else {
            textEntry[3] = 0;
        }
        damageTexts.addElement(textEntry);
    }

    /**
     * Replaces any number still showing and restarts its timer; the cast to byte keeps only
     * durations up to 127 intact.
     */
    public final void setDamageDisplay(int damage, byte type) {
        damageNumber = damage;
        damageType = type;
        damageTimer = ((byte) GameConstants.textDuration);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }


    /**
     * Mana is checked and spent in the actions a skill starts from (0 stand, 1 and 15 walk). In
     * any other action this returns true at no cost, and setAction starts no skill. Skills 10 and
     * 11 share the cost of skillLevels[0], and skill 12 uses skillLevels[1]. Any other skill id in
     * those actions returns false. The check and the deduction happen together, so a true result
     * has already paid.
     */
    public final boolean canUseSkill(byte skill) {
        // With the no-cost flag set the check passes before any action test and nothing is
        // deducted; a console message (in Chinese) says so.
        if (GameConstants.noManaCost) {
            System.out.println("技能不耗蓝");
            return true;
        }
        // Call this before setAction: once setAction has moved the hero out of 0, 1 or 15, this
        // returns true without charging mana.
        if (action == 0 || action == 1 || action == 15) {
            switch (skill) {
                case 10:
                case 11:
                    // skillLevels must be non-null here and its level must index SkillTable.costs.
                    // Example: mp 30 and cost 20 leave mp 10 and return true; mp 15 returns false
                    // and leaves mp unchanged.
                    if (mp >= SkillTable.costs[skillLevels[0]]) {
                        mp -= SkillTable.costs[skillLevels[0]];
                        return true;
                    }
                    break;
                case 12:
                    if (mp >= SkillTable.costs[skillLevels[1]]) {
                        mp -= SkillTable.costs[skillLevels[1]];
                        return true;
                    }
                    break;
            }

            return false;
        }
        return true;
    }

    /**
     * Requests that do not fit the current action are ignored, or turned into a related action. A
     * request whose case returns early changes nothing, while one that falls to break may still
     * have set animType or actionTimer.
     */
    public final void setAction(byte newAction) {
        switch (newAction) {
            // Standing is the only case that clears actionTimer and the jump arc together, and
            // animation 0 is the idle loop.
            case 0:
                animType = -1;
                actionTimer = 0;
                animIndex = 0;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = 0;
                // Standing ends any jump arc, so the next jump rises from its start.
                jumpStep = 0;
                jumpPhase = 0;
                break;
            // Walking from 0, 4 or 15 starts animation 1. During an attack only the direction
            // changes: 2 or 14 become 13 and 20 or 22 become 21, with the attack animation kept.
            // In any other action animType is still set to 4 but nothing else changes.
            case 1:
                animType = 4;
                if (action == 0 || action == 4 || action == 15) {
                    animIndex = 1;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    setDirection(GameConstants.STATE_IDLE);
                    action = (byte) 1;
                    break;
                } else if (action == 2) {
                    // The attack animation keeps playing; only the direction and the action id
                    // change.
                    setDirection(GameConstants.STATE_IDLE);
                    action = (byte) 13;
                    break;
                } else if (action == 20) {
                    setDirection(GameConstants.STATE_IDLE);
                    action = (byte) 21;
                    break;
                } else if (action == 14) {
                    setDirection(GameConstants.STATE_IDLE);
                    action = (byte) 13;
                    break;
                } else if (action == 22) {
                    setDirection(GameConstants.STATE_IDLE);
                    action = (byte) 21;
                    break;
                } else {
                    break;
                }
            // From standing this starts attack stage 2. From 2, 13 or 14 it goes to a second stage
            // chosen by animType (4 gives 21, 6 gives 22, anything else 20). From walking, 1 gives
            // 13 and 15 gives 14. Requests from any other action are ignored.
            case 2:
                if (action == 0) {
                    comboCount = 0;
                    attackCounter = 0;
                    animIndex = 2;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = (byte) 2;
                    break;
                } else if (action == 2 || action == 13 || action == 14) {
                    // animType still holds the marker set by the last walk or skill request, which
                    // decides the direction of the second stage.
                    if (animType == 4) {
                        comboCount = 0;
                        attackCounter = 0;
                        animIndex = 2;
                        sprite.setAnimation(animIndex);
                        lastFrame = -1;
                        action = (byte) 21;
                        break;
                    } else if (animType == 6) {
                        comboCount = 0;
                        attackCounter = 0;
                        animIndex = 2;
                        sprite.setAnimation(animIndex);
                        lastFrame = -1;
                        action = (byte) 22;
                        break;
                    } else {
                        comboCount = 0;
                        attackCounter = 0;
                        animIndex = 2;
                        sprite.setAnimation(animIndex);
                        lastFrame = -1;
                        action = (byte) 20;
                        break;
                    }
                } else if (action == 1 || action == 15) {
                    // The walk direction is turned into the matching attack action, so an attack
                    // started while walking keeps facing the same way.
                    if (action == 1) {
                        comboCount = 0;
                        attackCounter = 0;
                        animIndex = 2;
                        sprite.setAnimation(animIndex);
                        setDirection(GameConstants.STATE_IDLE);
                        lastFrame = -1;
                        action = (byte) 13;
                        break;
                    } else if (action == 15) {
                        comboCount = 0;
                        attackCounter = 0;
                        animIndex = 2;
                        sprite.setAnimation(animIndex);
                        setDirection(GameConstants.STATE_CHASE);
                        lastFrame = -1;
                        action = (byte) 14;
                        break;
                    }
                }
                break;
            case 3:
                animIndex = 3;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 3;
                break;
            case 4:
                // savedAction is recorded before the action changes, so it holds what the hero was
                // doing when action 4 began.
                savedAction = action;
                animIndex = 6;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 4;
                break;
            case 5:
                animIndex = 5;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 5;
                break;
            case 6:
                comboCount = 0;
                attackCounter = 0;

                animIndex = 6;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 6;
                break;
            case 7:
                // Death clears paused so that draw keeps advancing animation 9 instead of holding
                // a frame.
                paused = false;
                animIndex = 9;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 7;
                break;
            case 8:
                animIndex = 8;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = (byte) 8;
                break;
            case 9:
                // animType becomes 5 even when the request is redirected or ignored. actionTimer
                // is set on every path, including when the action does not change.
                animType = 5;
                // From standing or walking this starts animation 10, the first link of the chain
                // updateState steps through.
                if (action == 0 || action == 1 || action == 15) {
                    animIndex = 10;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = (byte) 9;
                } else if (action == 2 || action == 13 || action == 14) {
                    // During attack stage one this redirects to 16, and during stage two to 23;
                    // both start animation 10 too.
                    setAction((byte) 16);
                } else if (action == 20 || action == 21 || action == 22) {
                    setAction((byte) 23);
                }
                // Set after any redirect, so the value is not lost when the recursive call runs
                // first.
                actionTimer = GameConstants.hitStep;
                break;
            // Mana is not checked here; canUseSkill must be called first and must return true.
            case 10:
                if (action == 0 || action == 1 || action == 15) {
                    // The skill level picks a screen effect; only values above 0 are passed to the
                    // battle, so 0 leaves any current effect in place.
                    byte screenEffect = SkillTable.screenEffects[skillLevels[0]];
                    if (screenEffect > 0) {

                        BaseScreen.game.battleScene.battle.screenEffect = screenEffect;
                    }
                    animIndex = 16;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = 10;
                    break;
                } else {
                    // Returning skips the rest of the case, so requests outside 0, 1 and 15 change
                    // nothing.
                    return;
                }
            // Skills 11 and 12 start animations 13 and 14 from the same three actions and are
            // otherwise ignored.
            case 11:
                if (action == 0 || action == 1 || action == 15) {
                    animIndex = 13;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = (byte) 11;
                }
                break;
            case 12:
                if (action == 0 || action == 1 || action == 15) {

                    animIndex = 14;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = 12;
                }
                break;
            // 13 and 14 start an attack already facing one way: from standing or walking they
            // start stage 13 or 14, and from stage one they move to 21 or 22.
            case 13:
                if (action == 0 || action == 1 || action == 15) {
                    comboCount = 0;
                    attackCounter = 0;
                    animIndex = 2;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    setDirection(GameConstants.STATE_IDLE);
                    action = 13;
                    break;
                } else if (action == 2 || action == 13 || action == 14) {
                    comboCount = 0;
                    attackCounter = 0;
                    animIndex = 2;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    setDirection(GameConstants.STATE_IDLE);
                    action = 21;
                    break;
                } else {
                    break;
                }
            // Mirror of case 13 using STATE_CHASE, ending in action 14 or 22.
            case 14:
                if (action == 0 || action == 1 || action == 15) {
                    comboCount = 0;
                    attackCounter = 0;
                    animIndex = 2;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    setDirection(GameConstants.STATE_CHASE);
                    action = 14;
                    break;
                } else if (action == 2 || action == 13 || action == 14) {
                    comboCount = 0;
                    attackCounter = 0;
                    animIndex = 2;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    setDirection(GameConstants.STATE_CHASE);
                    action = 22;
                    break;
                } else {
                    break;
                }
            // Mirror of case 1 with STATE_CHASE, but it starts from 0, 4 or 1 rather than 15: 2
            // and 13 become 14, and 20 and 21 become 22.
            case 15:
                animType = 6;
                if (action == 0 || action == 4 || action == 1) {
                    animIndex = 1;
                    sprite.setAnimation(animIndex);
                    setDirection(GameConstants.STATE_CHASE);
                    lastFrame = -1;
                    action = 15;
                    break;
                } else if (action == 2) {
                    setDirection(GameConstants.STATE_CHASE);
                    action = 14;
                    break;
                } else if (action == 20) {
                    setDirection(GameConstants.STATE_CHASE);
                    action = (byte) 22;
                    break;
                } else if (action == 13) {
                    setDirection(GameConstants.STATE_CHASE);
                    action = 14;
                    break;
                } else if (action == 21) {
                    setDirection(GameConstants.STATE_CHASE);
                    action = 22;
                    break;
                } else {
                    break;
                }
            // Only reachable from stage one. Clearing paused matters because draw keeps advancing
            // 16 even while paused is set.
            case 16:
                if (action == 2 || action == 13 || action == 14) {
                    paused = false;
                    animIndex = 10;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    previousAction = action;
                    action = 16;
                    break;
                } else {
                    return;
                }
            case 17:
                animIndex = 8;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = 17;
                break;
            // Moves the hero up before the animation starts, by 60 when posY equals
            // GameConstants.playfieldRight and by 20 otherwise, and never to a value below 50.
            case 18:
                if (posY > 50) {
                    if (posY == GameConstants.playfieldRight) {
                        posY -= 60;
                    } else {
                        posY -= 20;
                    }
                    // Example: posY 60 drops to 40 and is clamped to 50. A posY of 50 or less is
                    // left as it is.
                    if (posY < 50) {
                        posY = 50;
                    }
                }
                setPosition(posX, posY);
                animIndex = 24;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = 18;
                break;
            case 19:
                animIndex = 25;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                action = 19;
                break;
            case 23:
                if (action == 20 || action == 21 || action == 22) {
                    paused = false;
                    animIndex = 10;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    previousAction = action;
                    action = 23;
                    break;
                } else {
                    return;
                }
            // An attack in progress is turned into action 30; from standing or walking this starts
            // action 24 with animation 3; from action 4 the hero stands.
            case 24:
                if (action == 2 || action == 13 || action == 14) {
                    setAction((byte) 30);
                    break;
                } else if (action == 20 || action == 21 || action == 22) {
                    setAction((byte) 30);
                    break;
                } else if (action == 0 || action == 1 || action == 15) {
                    actionTimer = 0;
                    animIndex = 3;
                    sprite.setAnimation(animIndex);
                    lastFrame = -1;
                    action = 24;
                    break;
                } else if (action == 4) {
                    // Ends action 4 by standing, which also resets the jump arc.
                    setAction((byte) 0);
                    break;
                } else {
                    break;
                }
            // Cases 25 to 29 share animation 15 and differ only in the animType marker and
            // direction. They leave animIndex unchanged, so updateState still acts on the previous
            // animIndex.
            case 25:
                animType = 88;

                sprite.setAnimation(15);
                lastFrame = -1;
                action = 25;
                break;
            case 26:
                animType = 22;

                sprite.setAnimation(15);
                lastFrame = -1;
                action = 26;
                break;
            case 27:
                animType = 44;

                sprite.setAnimation(15);
                setDirection(GameConstants.STATE_IDLE);
                lastFrame = -1;
                action = 27;
                break;
            case 28:
                animType = 66;

                sprite.setAnimation(15);
                setDirection(GameConstants.STATE_CHASE);
                lastFrame = -1;
                action = 28;
                break;
            case 29:
                animType = -1;

                sprite.setAnimation(15);
                lastFrame = -1;
                action = 29;
                break;
            // previousAction stores the attack stage that was in progress when setAction was asked
            // for 24.
            case 30:
                animIndex = 16;
                sprite.setAnimation(animIndex);
                lastFrame = -1;
                previousAction = action;
                action = 30;
                break;
        }
    }

    /**
     * Must be called after draw has advanced the sprite, since each step waits for isAnimationEnd.
     * It moves animations 10, 11, 12 and 13 on one step per finished animation without changing
     * action until the end of 13.
     */
    public final void updateState() {
        if (animIndex == 10) {
            if (sprite.isAnimationEnd()) {
                animIndex = 11;
                sprite.setAnimation(animIndex);
            }
        } else if (animIndex == 11) {
            if (sprite.isAnimationEnd()) {
                animIndex = 12;
                sprite.setAnimation(animIndex);
            }
        } else if (animIndex == 12) {
            if (sprite.isAnimationEnd()) {
                animIndex = 13;
                sprite.setAnimation(animIndex);
            }
        } else if (animIndex == 13 && sprite.isAnimationEnd()) {
            // checkGround is called again in the else branch, so it runs twice on this
            // path. Any side effects it has apply both times.
            if (BaseScreen.game.battleScene.battle.checkGround(true)) {
                // On ground the chain restarts at animation 10 with action 9, so the cycle repeats
                // while checkGround keeps returning true.
                animIndex = 10;
                sprite.setAnimation(animIndex);
                action = (byte) 9;
            } else {
                // This branch works on the battle's player, not necessarily this hero, and only
                // acts while that player stands, walks, is in action 24 or is in action 9.
                MapManager mapManager = BaseScreen.game.battleScene.battle;
                if (!mapManager.checkGround(true) && (mapManager.player.action == 0 || mapManager.player.action == 1 || mapManager.player.action == 15 || mapManager.player.action == 24 || mapManager.player.action == 9)) {
                    // dodging is cleared and the player drops 4 pixels before the new attack
                    // request is made.
                    mapManager.player.dodging = false;
                    mapManager.player.setPosition(mapManager.player.posX, mapManager.player.posY + 4);
                    // action is forced to 0 first. If the request reaches setAction, it then takes
                    // the branch for standing: 13 stays 13, 14 stays 14 and 2 stays 2, keeping the
                    // direction the hero walked in.
                    if (mapManager.player.action == 1) {
                        mapManager.player.action = (byte) 0;
                        mapManager.applyAction((byte) 13, mapManager.player);
                    } else if (mapManager.player.action == 15) {
                        mapManager.player.action = (byte) 0;
                        mapManager.applyAction((byte) 14, mapManager.player);
                    } else {
                        mapManager.player.action = (byte) 0;
                        mapManager.applyAction((byte) 2, mapManager.player);
                    }
                    // Jumps into the middle of the new animation: with 8 frames, 8 / 2 - 1 gives
                    // frame 3.
                    mapManager.player.sprite.setFrame(mapManager.player.sprite.getFrameCount() / 2 - 1);
                    mapManager.player.paused = false;
                    // With the default moveSpeed of 5 this makes comboCount 4, and attackCounter
                    // restarts at 1.
                    mapManager.player.comboCount = mapManager.player.moveSpeed - 1;
                    mapManager.player.attackCounter = 1;
                }
            }
        }
    }
}
