/*
 * Runs one patrolling enemy in the battle scene. Its stats come from the per-type tables indexed
 * by typeId, and layout places its body sprite at a random spot inside a spawn box. update
 * advances a byte state machine once per tick: idle, walk, attack, two hit reactions, a state that
 * does nothing, and dying. draw renders the monster and advances its animation frames. Both
 * constructors build the sprite, call setState and layout, then resetStats, so the battle scene
 * and its camera must already exist. Mode 0 monsters damage the player directly through tryAttack,
 * while mode 1 monsters push Slash projectiles into MapManager.projectiles; addDamage queues the
 * floating numbers that draw consumes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Monster2 extends Actor {
	public  Sprite attackAnim;
    public  Sprite hitEffect;
    public  Sprite criticalEffect;
    public  Sprite deathEffect;

    public static int[][] nameGlyphs;
    /**
     * Every per-type table is indexed by typeId, and with two entries each only types 0 and 1 are
     * valid; spriteIds gives the image index in /npc used by the loading constructor.
     */
    public static byte[] spriteIds = {0, 1};
    public static int[] scoreTable = {10, 30};
    public static int[] attackTable = {8, 14};
    public static int[] defenseTable = {2, 5};
    public static int[] speedTable = {2, 3};
    public static int[] rangeTable = {30, 60};
    public static int[] cooldownTable = {30, 40};
    public static int[] expTable = {10, 25};
    public static int[] goldTable = {5, 12};
    public static int[] hpTable = {60, 120};
    public static int[] mpTable = {10, 20};
    public static int[] dropTable = {10, 25};
    public static int[] levelTable = {1, 3};
    public static int[] drop1Ids = {0, 1};
    public static byte[] drop1Chances = {50, 50};
    public static int[] drop2Ids = {8, 9};
    public static byte[] drop2Chances = {30, 30};
    public static int[] drop3Ids = {-1, 4};
    public static byte[] drop3Chances = {0, 10};
    public short typeId;
    /**
     * Attack style once the elite offset is removed: 1 loads attackAnim and fires projectiles, 0
     * attacks by contact; state 0 only leaves idle for these two values.
     */
    public byte mode;
    /**
     * Set when the constructor flag exceeds 10 and passed on to every Slash this monster fires.
     */
    public boolean elite = false;
    
    /**
     * Behaviour code, set through setState so the sprite animation index matches it: 0 idle, 1
     * walk, 2 attack, 3 and 4 hit reactions, 5 no action, 6 dying.
     */
    public byte state;
    public boolean awaitingRespawn = false;
    /**
     * When true, states 3 and 4 push the monster along the player's facing; only the end of state
     * 4 clears it.
     */
    public boolean knockedBack = false;
    /**
     * Set with System.currentTimeMillis() when the state 6 animation finishes, together with
     * awaitingRespawn.
     */
    public long deathTime;
    /**
     * Extra idle animation loops to play before walking again; the attack and hit states set it to
     * 1.
     */
    public int cooldown;
    private byte resourceId;
    /**
     * Animation index used for the ranged attack template and for each Slash built from it.
     */
    public byte attackAnimId;
    /**
     * Spawn box (startX, startY, width, height) in map coordinates; the monster stands on its
     * bottom edge.
     */
    public short startX;
    public short startY;
    public short width;
    public short height;
    /**
     * Walk limits for posX, set in layout and inset by half the frame width from the box sides.
     */
    public short leftX;
    public short rightX;
    /**
     * Body box (0) of the current frame from getCollisionBox; index 2 is the width and index 3 the height used for
     * walk limits and the health bar.
     */
    public int[] frame;
    /**
     * Copied from frame in layout; draw uses them for the health bar and the height of the damage
     * numbers.
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * Entries are int[4] from addDamage: amount, remaining ticks, critical flag (1 or 0), and
     * horizontal slot 0 to 2.
     */
    private Vector damageNumbers = new Vector();

    /**
     * Loads the images through ResourceLoader. A failed load is printed and swallowed, leaving the
     * field it was loading unset.
     */
    public Monster2(short type, byte flag, short x, short y, short w, short h, byte effectResourceId, byte attackAnimId) {
        this.typeId = type;
		mode=flag;
		
		// modes above 10 mark an elite monster
		if(mode>10)
		{
		 elite=true;
		 // Strip the offset so mode is back to 0 or 1; for example, flag 11 gives an elite ranged
		 // monster.
		 mode-=10;
		}
		
        resourceId=effectResourceId;
        this.attackAnimId=attackAnimId;
        startX=x;
        startY=y;
        width=w;
        height=h;

        if(mode== 1){
            System.out.println("加载远程怪物攻击动画...");
            try {
                // Ranged monsters load the projectile art from /other at resourceId, before the
                // body setup below calls attackAnim.setDirection.
                ImageData imageData =ResourceLoader.loadImageData("/other", false,resourceId);
                this.attackAnim = new Sprite(imageData, 0, 0);
                attackAnim.setAnimation(this.attackAnimId);
                attackAnim.setPlayMode(0);

            } catch (Exception e) {
                System.out.println("远程怪物攻击动画加载资源出错...");
            }
        }

        byte spriteId = spriteIds[this.typeId];
		 try {
                ImageData imageData =ResourceLoader.loadImageData("/npc", false,spriteId);
                this.sprite = new Sprite(imageData, 0, 0);
                // Start facing STATE_IDLE, which the walk code treats as moving toward lower x,
                // with the attack animation matching it at direction 0.
                this.setDirection(GameConstants.STATE_IDLE);
                if(this.mode== 1){
                    this.attackAnim.setDirection((byte)0);
                }
                // The walk animation is set before layout, so the collision box read there comes
                // from it.
                this.setState((byte)1);
                this.sprite.setPlayMode(0);
                this.layout();
            }
            catch(Exception e)
            {
                System.out.println("怪物加载资源出错...");
            }

        // Runs outside the try, so the stats are set even when the images fail to load.
        resetStats();
    }
	
	 /**
	  * Restores every Actor stat to the row for typeId and drops pending damage numbers; elite
	  * changes none of these values.
	  */
	 public final void resetStats() {
        damageNumbers.removeAllElements();
        maxHp = hpTable[typeId];
        hp = hpTable[typeId];
        maxMp = mpTable[typeId];
        mp = mpTable[typeId];
        attack = attackTable[typeId];
        defense = defenseTable[typeId];
        speed = speedTable[typeId];
        range = rangeTable[typeId];
        attackCooldown = cooldownTable[typeId];
        exp = expTable[typeId];
        gold = goldTable[typeId];
        level = levelTable[typeId];
        dropId = dropTable[typeId];
        score = scoreTable[typeId];
    }

    /**
     * Does the same setup as the loading constructor but builds the sprites from already loaded
     * ones; attackSource is only read when mode is 1.
     */
    public Monster2(Sprite bodySource, Sprite attackSource, short type, byte flag, short x, short y, short w, short h, byte effectResourceId, byte attackAnimId) {
        this.typeId = type;
		mode=flag;
		
		if(mode>10)
		{
		 elite=true;
		 mode-=10;
		}
		
        resourceId=effectResourceId;
        this.attackAnimId=attackAnimId;
        startX=x;
        startY=y;
        width=w;
        height=h;

        if(mode== 1){
            System.out.println("加载远程怪物攻击动画...");
			// Built before the body sprite so that attackAnim.setDirection below has an object to
			// act on.
			attackAnim=new Sprite(attackSource);
                attackAnim.setAnimation(attackAnimId);
                attackAnim.setPlayMode(0);
        }
		 sprite = new Sprite(bodySource);
                setDirection(GameConstants.STATE_IDLE);
                if(mode== 1){
                    attackAnim.setDirection((byte)0);
                }
                setState((byte)1);
                sprite.setPlayMode(0);
                layout();
				
			resetStats();
    }
	

    /**
     * Reads the body box of the current frame and sets the walk limits and a random start.
     * Example: startX 100, width 200 and a frame width of 40 give leftX 120 and rightX 280, and
     * posX starts at 120 plus a random value from a range of 160.
     */
    private void layout() {
		
        frame = sprite.getCollisionBox(0);
		
        leftX = (short) (startX + frame[2]/2);
        rightX = (short) (startX + width - frame[2]/2);
		 frameWidth = frame[2];
        frameHeight = frame[3];

        // RandomUtil.random gets rightX-leftX; if the frame is wider than the box this range is
        // zero or negative, and the monster starts at leftX.
        posX = (short) (leftX + RandomUtil.random(rightX-leftX));
        // posY sits on the bottom edge of the spawn box.
        posY = (short) (startY + height);

        // Screen position is map position minus the battle camera; draw repeats this every frame.
        sprite.setPosition(posX- BaseScreen.game.battleScene.battle.cameraX,posY-BaseScreen.game.battleScene.battle.cameraY);
    }

    /**
     * States 3 and 4 keep the current frame index across the action change so a hit reaction
     * continues smoothly. When not knocked back and past halfway, the index is mirrored: 8 frames at
     * index 6 resumes at 2.
     */
    public final void setState(byte newState) {
        if(newState!=4&&newState!=3) {
            state = newState;
            sprite.setAnimation(newState);
            return;
        }
        int count = sprite.getFrameCount();
        int index = sprite.getCurrentFrame();
        sprite.setAnimation(newState);
        if(!knockedBack&&index>count/2){
            sprite.setFrame(count-index);
        }else{
            sprite.setFrame(index);
        }
        state = newState;
    }

	/**
	 * Turns to face the target by x alone, flipping between STATE_IDLE (toward lower x) and
	 * STATE_CHASE (toward higher x) and keeping attackAnim in step; equal x keeps the current
	 * facing, and state and position are left unchanged.
	 */
	public final void updateTarget(Sprite target){
		
		if(direction==GameConstants.STATE_IDLE){
			if( target.getX()>sprite.getX() ){
				setDirection(GameConstants.STATE_CHASE);
				if(mode == 1){
					attackAnim.setDirection((byte)1);
				}
			}
		}else if(direction==GameConstants.STATE_CHASE){
			if( target.getX()<sprite.getX() ){
				setDirection(GameConstants.STATE_IDLE);
				if(mode == 1){
					attackAnim.setDirection((byte)0);
				}
			}
		}
	}
	
    /**
     * Runs one tick of the state machine. The map manager's player decides the knockback
     * direction, and its projectiles list receives ranged shots. This method itself only moves
     * into states 0 and 1; the other states are entered through setState.
     */
    public final void update(MapManager mapMgr) {
        switch(state) {
            case 0:
						// When the idle animation ends, each remaining cooldown point buys one
						// more idle loop, so cooldown 1 means one extra loop before walking; any
						// mode other than 0 or 1 stays idle.
						if (mode == 0) {
							if (sprite.isAnimationEnd()) {
								if (cooldown > 0) {
									cooldown--;
									setState((byte) 0);//怪物idel
									break;
								}
								setState((byte) 1);//怪物run
							}
						}else if (mode == 1) {
							if (sprite.isAnimationEnd()) {
								if (cooldown > 0) {
									cooldown--;
									setState((byte) 0);
									break;
								}
								setState((byte) 1);
							}
						}
                break;
            case 1:
				// Turns around at a limit: at or below leftX while heading left it heads right,
				// and at or above rightX while heading right it heads left.
				if(posX<=leftX&&direction==GameConstants.STATE_IDLE){
					setDirection(GameConstants.STATE_CHASE);
					if(mode== 1){
						attackAnim.setDirection((byte)1);
					}
				}else if(posX>=rightX&&direction==GameConstants.STATE_CHASE){
					setDirection(GameConstants.STATE_IDLE);
					if(mode== 1){
						attackAnim.setDirection((byte)0);
					}
				}
                if(direction==GameConstants.STATE_IDLE){
                    // A step past a limit is clamped to it, and the turn happens on the next tick.
                    posX -= GameConstants.moveSpeed;
					if(posX<leftX){
						posX=leftX;
						break;
					}
                }else if(direction==GameConstants.STATE_CHASE){
                    posX += GameConstants.moveSpeed;
					if(posX>rightX){
						posX=rightX;
						break;
					}
                }
                break;
            case 2:
				if (mode == 1) {
					// ranged monsters fire a projectile near the end of the attack animation
					if (sprite.isFrame(sprite.getFrameCount() - 2)) {
						// For both facings, the projectile starts one body width past posX and
						// half the body height above posY.
						int[] box = sprite.getCollisionBox(0);
						Slash slash = null;
						if (direction == GameConstants.STATE_IDLE) {
							slash = new Slash(attackAnim,direction,posX + box[2], posY - box[3] / 2,attackAnimId,elite);
						} else if (direction == GameConstants.STATE_CHASE) {
							slash = new Slash(attackAnim,direction,posX + box[2], posY - box[3] / 2,attackAnimId,elite);
						}
						// Damage is rolled against the battle player when the projectile is
						// created and is stored on the Slash.
						boolean critical = RandomUtil.rollCritical(this, BaseScreen.game.battleScene.battle.player);
						slash.damage = RandomUtil.normalDamage(critical,this, BaseScreen.game.battleScene.battle.player);
						mapMgr.projectiles.addElement(slash);
					}
				}else{
					// Melee monsters test contact on every tick of the attack animation.
					tryAttack();
				}
				if (sprite.isAnimationEnd()) {
					// After an attack the monster idles one extra loop before walking.
					cooldown=1;
					setState((byte) 0);//怪物idel
				}
				break;
            case 3:
			// Pushback of 1 pixel per tick along the player's facing, kept between leftX and
			// rightX; without knockedBack the animation only plays out.
			if(knockedBack){
				if(mapMgr.player.direction==GameConstants.STATE_IDLE){
					if(posX>leftX){
						posX--;
						if(posX<leftX){
							posX=leftX;
						}
					}
				}else if(posX<rightX){
					posX++;
					if(posX>rightX){
						posX=rightX;
					}
				}
			}
			if (sprite.isAnimationEnd()) {
				cooldown=1;
				setState((byte) 0);//怪物idel
			}
				break;
            case 4:
                if(knockedBack){
                    if(mapMgr.player.direction==GameConstants.STATE_IDLE){
                        if(posX>leftX){
                            // Heavier pushback of 6 pixels per tick; for example, posX 124 with
                            // leftX 120 gives 118, which is clamped back to 120.
                            posX-=6;
							if(posX<leftX){
								posX=leftX;
							}
                        }
                    }else if(posX<rightX){
                        posX+=6;
						if(posX>rightX){
							posX=rightX;
						}
                    }
                }
                if (sprite.isAnimationEnd()) {
					cooldown=1;
					// Only the 6 pixel knockback clears knockedBack, which ends the pushback for
					// states 3 and 4.
					knockedBack=false;
                    setState((byte) 0);//怪物idel
                }
                break;
            case 5:
                // Returns without touching position, animation or state.
                return;
            case 6:
                // Dying slides 4 pixels per tick along the player's facing whether or not
                // knockedBack is set.
                if(mapMgr.player.direction==GameConstants.STATE_IDLE){
                    if(posX>leftX){
                        posX-=4;
						if(posX<leftX){
							posX=leftX;
						}
                    }
                }else if(posX<rightX){
                    posX+=4;
					if(posX>rightX){
						posX=rightX;
					}
                }
                if (sprite.isAnimationEnd()) {
					// This is set again on every tick after the animation ends, so deathTime
					// keeps moving until the state changes.
					awaitingRespawn = true;
					deathTime = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hits the battle player when collidesWith (arguments 0 and 1) reports contact and the
     * player's action is none of 7, 11 or 12. The player is switched to action 4 through
     * applyAction unless already in it, then takes the rolled damage. Contact held over several
     * attack ticks hits on each of them.
     */
    public final void tryAttack() {
        if (sprite.collidesWith(BaseScreen.game.battleScene.battle.player.sprite, 0, 1) &&
            BaseScreen.game.battleScene.battle.player.action != 11 &&
            BaseScreen.game.battleScene.battle.player.action != 12 &&
            BaseScreen.game.battleScene.battle.player.action != 7) {
            if (BaseScreen.game.battleScene.battle.player.action != 4) {
                BaseScreen.game.battleScene.battle.applyAction((byte) 4, BaseScreen.game.battleScene.battle.player);
            }
            boolean critical = RandomUtil.rollCritical(this, BaseScreen.game.battleScene.battle.player);
            int damage = RandomUtil.normalDamage(critical, this, BaseScreen.game.battleScene.battle.player);
            BaseScreen.game.battleScene.battle.player.takeDamage(damage, critical);
        }
    }

    /**
     * Subtracts amount with hp floored at 0 and queues a floating number for draw; reaching 0 hp
     * changes no state here.
     */
    public final void addDamage(int amount, boolean isCritical) {
        hp -= amount;
        if (hp < 0) hp = 0;
        int[] entry = new int[4];
        entry[0] = amount;
        entry[1] = GameConstants.textDuration;
        if (isCritical) entry[2] = 1;
        else entry[2] = 0;
        // alternate the horizontal offset of consecutive damage numbers
        if (damageNumbers.size() > 0) entry[3] = (((int[]) damageNumbers.elementAt(damageNumbers.size() - 1))[3] + 1) % 3;
        else entry[3] = 0;
        // Example: if the last entry has slot 2, the new one gets (2+1)%3 = 0, so three quick hits
        // land centre, left (-15) and right (+15).
        damageNumbers.addElement(entry);
    }

    /**
     * Draws body and effects and advances each one frame, so animation speed follows draw calls;
     * an effect is dropped once its animation ends, and hitEffect and criticalEffect are drawn
     * wherever they were last positioned.
     */
    public final void draw(Graphics g, int cameraX, int cameraY) {
        sprite.setPosition(posX - cameraX, posY - cameraY);
        sprite.draw(g);
        sprite.nextFrame();
        if (hitEffect != null) {
            hitEffect.draw(g);
            hitEffect.nextFrame();
            if (hitEffect.isAnimationEnd()) hitEffect = null;
        }
        if (criticalEffect != null) {
            criticalEffect.draw(g);
            criticalEffect.nextFrame();
            if (criticalEffect.isAnimationEnd()) criticalEffect = null;
        }
        if (deathEffect != null) {
            deathEffect.setPosition(posX - cameraX, posY - cameraY);
            deathEffect.draw(g);
            deathEffect.nextFrame();
            if (deathEffect.isAnimationEnd()) deathEffect = null;
        }

        if (damageNumbers.size() > 0) {
            g.setColor(0xff0000);
            // The health bar shows only while damage numbers are pending, frameHeight plus 5
            // pixels above posY; the filled width is hp*frameWidth/maxHp, for example 30 of 60 hp
            // with frameWidth 40 fills 20 pixels.
            g.fillRect(posX - cameraX - frameWidth / 2, posY - cameraY - frameHeight - 5, hp * frameWidth / maxHp, 4);
            g.setColor(0);
            g.drawRect(posX - cameraX - frameWidth / 2, posY - cameraY - frameHeight - 5, frameWidth, 4);
            // i advances only for kept entries, because removing an expired entry shifts the next
            // one into slot i.
            for (int i = 0; i < damageNumbers.size();) {
                int []entry = (int[]) damageNumbers.elementAt(i);
                // The y offset is entry[1]*7, so as the counter drops the number rises 7 pixels
                // per draw; a counter of 5 sits 35 pixels lower than one of 0.
                if (entry[1] > 0) {
                    if (entry[2] == 0) {
                        // images[0] draws normal hits and images[1] critical ones; if the image is
                        // missing, the number is skipped but still counts down.
                        if (BaseScreen.game.images[0] != null) {
                            if (entry[3] == 0) {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], entry[0], posX - cameraX, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            } else if (entry[3] == 1) {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], entry[0], posX - cameraX - 15, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            } else {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[0], entry[0], posX - cameraX + 15, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            }
                        }
                    } else {
                        if (BaseScreen.game.images[1] != null) {
                            if (entry[3] == 0) {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], entry[0], posX - cameraX, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            } else if (entry[3] == 1) {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], entry[0], posX - cameraX - 15, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            } else {
                                BaseScreen.game.battleScene.drawNumberCentered(g, BaseScreen.game.images[1], entry[0], posX - cameraX + 15, posY - cameraY - frameHeight - 65 + entry[1] * 7, Graphics.HCENTER | Graphics.TOP, entry[1]);
                            }
                        }
                    }
                    entry[1]--;
                    ++i;
                    continue;
                }
                damageNumbers.removeElementAt(i);
            }
        }

    }
}
