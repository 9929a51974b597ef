package unnamed;

import java.util.Vector;

//战场事件接口类,实现一些跟战场相关的事件
public final class BattleScene extends BaseScreen 
{
	public int counter2=0;
	public byte fadeMode=0;
	public MapManager battle;
	public Sprite bannerSprite;

	private boolean fastMode=false;
	public int delay = 0;
	
	private ScriptLoader activeScript;
	
	private Vector matches = new Vector();//用来包含寻找到的目标
	/**
	 * Indexed by target kind: 0 player, 1 lever, 2 boss, 3 trap. Element j of moveQueues[i] pairs
	 * with element j of moveParams[i], so both must always be appended together.
	 */
	private Vector[] moveQueues = new Vector[4];
	/**
	 * Each entry is an int[4] built by opcode 34: target x, target y, axis (0 horizontal, 1
	 * vertical) and a fourth value carried from the instruction's amount.
	 */
	private Vector[] moveParams = new Vector[4];
	
	/**
	 * Holds the effect sprites created by opcode 25. It is cleared on every opcode 25, so at most
	 * one such effect exists at a time.
	 */
	private Vector actors = new Vector();
	public Vector activeScripts = new Vector();//现在脚本注册，保证运行此脚本队列里面所有指令，脚本完成后得到移除
	public Vector pendingScripts = new Vector();//所有的支线剧情都放到这里面进行判断
	
	/**
	 * Each element is an int[2] of {kind, p1} added by opcode 36 and collected before opcode 37
	 * enters the choice state 53.
	 */
	private Vector cacheList=new Vector();//专门用来存储针对场景的剧情多项选择
	
	/**
	 * Executes the instruction at head.phase and then hands control to a screen state through
	 * enterState. Steps that finish at once advance head.phase and enter state 1; steps that wait
	 * (states 2 to 13, 51 to 53) leave phase unchanged, so the state handler decides when to move
	 * on.
	 */
	private void runScript(ScriptLoader head)
	{
		System.out.println("运行脚本事件！当前任务指向"+head.phase+"脚本指令"+head.instructions[head.phase].opcode+"当前状态"+screenType);
		switch(head.instructions[head.phase].opcode)
		{
		case 0://接管玩家
			battle.controlTarget = head.instructions[head.phase].kind;
			battle.controlState = 8;
			Input.getInstance().consume();
			enterState(screenType, (byte)13);
			break;
		case 1://显示图片
			this.bannerSprite=null;
			this.bannerSprite = BaseScreen.loadAnimation("/other",head.instructions[head.phase].kind);
			// p1 and p2 both -1 means the default position (120, 160).
			if(head.instructions[head.phase].p1==-1&&head.instructions[head.phase].p2==-1)
			{
				bannerSprite.setPosition(120, 160);
			}
			else
			{
				bannerSprite.setPosition(head.instructions[head.phase].p1, head.instructions[head.phase].p2);
			}
			bannerSprite.setFrame(head.instructions[head.phase].sub);
			// A positive count loops the banner and waits in state 2 without advancing; otherwise
			// the step ends at once.
			if(head.instructions[head.phase].count>0)
			{
				bannerSprite.setLoop(-1);
				Input.getInstance().consume();
				enterState(screenType, (byte)2);
				break;
			}
			Input.getInstance().consume();
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 2://显示对话
			this.allocRegions(1);
			if(head.instructions[head.phase].kind==0)
			{
				if(head.instructions[head.phase].sub==0)
				{
					this.setRegionAt(head.jumpTable[head.instructions[head.phase].p1], 0, 240);
				}
				else if(head.instructions[head.phase].sub==1)
				{
					textWidth=1;
					setRegion(head.jumpTable[head.instructions[head.phase].p1], textWidth, 240-GameConstants.spriteSize);
				}
			}
			else if(head.instructions[head.phase].kind==1)
			{
				if(head.instructions[head.phase].sub==0)
				{
					this.setRegionAt(head.jumpTable[head.instructions[head.phase].p1], 0, 240);
				}
				else if(head.instructions[head.phase].sub==1)
				{
					textWidth=1;
					setRegion(head.jumpTable[head.instructions[head.phase].p1], textWidth, 240-GameConstants.spriteSize);
				}
				else if(head.instructions[head.phase].sub==2)
				{
					textLines[0]=TextRenderer.getInstance().layout(head.jumpTable[head.instructions[head.phase].p1], 240);
					// Width is 15 units per laid-out line, so 4 lines give 60, or 57 in fastMode
					// with a banner shown.
					textWidth=textLines[0].length*15;
					if(bannerSprite!=null)
					{
						if(this.fastMode)
						{
							textWidth=textWidth-3;
						}
						
						// The banner is moved to its own width and height, less 3 in x when
						// fastMode is on.
						bannerSprite.setPosition((this.fastMode ? bannerSprite.getWidth()-3 :bannerSprite.getWidth()) ,bannerSprite.getHeight());
					}
				}
			}
			else if(activeScript.instructions[activeScript.phase].kind==2)
			{
				setRegion(activeScript.jumpTable[activeScript.instructions[activeScript.phase].p1], activeScript.jumpTable[activeScript.instructions[activeScript.phase].p1].length,98);
			}
			Input.getInstance().consume();
			enterState(screenType, (byte)3);
			break;
		case 3://记录切换参数并交给控制器处理
			BaseScreen.currentMap = head.instructions[head.phase].p1;
			BaseScreen.entryX = head.instructions[head.phase].p2;
			BaseScreen.entryY = head.instructions[head.phase].p3;
			BaseScreen.entryKind = head.instructions[head.phase].kind;
			BaseScreen.entrySub = head.instructions[head.phase].sub;
			BaseScreen.entryCount = head.instructions[head.phase].count;
			BaseScreen.entryAmount = head.instructions[head.phase].amount;
			battle.update();
			head.phase++;
			BaseScreen.game.controller.switchScreen(BaseScreen.game.currentScreen, (byte)3, (byte)104);
			break;
		case 4:
			this.allocRegions(1);
			this.setRegionAt(head.jumpTable[head.instructions[head.phase].p1], 0, 240);
			Input.getInstance().consume();
			enterState(screenType, (byte)4);
			break;
		case 5://多项对话
			if(head.instructions[head.phase].kind>=0)
			{
				this.allocRegions(2);
				for(int i=0;i< textLines.length;i++)
				{
					if(i==0)
					{
						if(head.instructions[head.phase].kind==0)
						{
							setRegionAt((battle.player.regions[head.instructions[head.phase].sub]), i, 240);
						}
						else if(head.instructions[head.phase].kind==1)
						{
							setRegionAt((Marker2.frames[head.instructions[head.phase].sub]), i, 240);
						}
						else if(head.instructions[head.phase].kind==2)
						{
							setRegionAt((Companion.entries[head.instructions[head.phase].sub]), i, 240);
						}
						else if(head.instructions[head.phase].kind==3)
						{
							setRegionAt((Monster2.statTable[head.instructions[head.phase].sub]), i, 240);
						}
						else if(head.instructions[head.phase].kind==0)
						{
							setRegionAt((Monster2.statTable[head.instructions[head.phase].sub]), i, 240);
						}
					}
					else
					{
						setRegionAt(head.jumpTable[head.instructions[head.phase].p1], i, 240);
					}
				}
			}
			else//直接进入文字区域
			{
				this.allocRegions(2);
				setRegionAt(head.jumpTable[head.instructions[head.phase].p1], 1, 240);
			}
			this.battle.player.inDialogue=true;
			Input.getInstance().consume();
			enterState(screenType, (byte)5);
			break;
		case 6://取消图片
			bannerSprite=null;
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 7:
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].count == 0)
				{
					battle.player.locked = true;
				}
			}
			else if(head.instructions[head.phase].kind == 1)
			{
				BaseScreen.setSwitch(head.instructions[head.phase].sub, head.instructions[head.phase].count, true, -1);
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				BaseScreen.setDoor(head.instructions[head.phase].sub, head.instructions[head.phase].count, true);
			}
			else if(head.instructions[head.phase].kind == 3)
			{
				BaseScreen.setGate(head.instructions[head.phase].sub, head.instructions[head.phase].count, true, false);
			}
			battle.update();
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 8:
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].count == 0)
				{
					battle.player.locked = false;
				}
			}
			else if(head.instructions[head.phase].kind == 1)
			{
				BaseScreen.setSwitch(head.instructions[head.phase].sub, head.instructions[head.phase].count, false, -1);
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				BaseScreen.setDoor(head.instructions[head.phase].sub, head.instructions[head.phase].count, false);
			}
			else if(head.instructions[head.phase].kind == 3)
			{
				BaseScreen.setGate(head.instructions[head.phase].sub, head.instructions[head.phase].count, false, false);
			}
			battle.update();
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 9://传感器，按目标与给定横坐标的位置关系设置朝向
			// The sensor opcodes only pick a facing and enter state 6; phase is left for that
			// state to advance.
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].sub == 0)
				{
					if(battle.player.posX<head.instructions[head.phase].p1)
					{
						battle.player.setState(GameConstants.STATE_CHASE);
						waitFrames((byte)15);
					}else
					{
						battle.player.setState(GameConstants.STATE_IDLE);
						waitFrames((byte)1);
					}
				}
			}
			else if(head.instructions[head.phase].kind==1)//传感器作用于开关
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub && lever.enabled)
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
						if(lever.tileX<head.instructions[head.phase].p1)
						{
							lever.sprite.setFlip((byte)1);
							lever.state=GameConstants.STATE_CHASE;
							lever.sprite.setFrame(1);
							lever.sprite.setLoop(0);
						}
						else
						{
							lever.sprite.setFlip((byte)0);
							lever.state=GameConstants.STATE_IDLE;
							lever.sprite.setFrame(1);
							lever.sprite.setLoop(0);
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind==2)
			{

			}
			else if(head.instructions[head.phase].kind==3)//传感器Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster(head.instructions[head.phase].sub));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					Actor actor=boss;
					if(boss.left<head.instructions[head.phase].p1)
					{
						actor.sprite.setFlip((byte)1);
						actor.state=GameConstants.STATE_CHASE;
						actor.sprite.setFrame(1);
						actor.sprite.setLoop(0);
					}
					else
					{
						actor.sprite.setFlip((byte)0);
						actor.state=GameConstants.STATE_IDLE;
						actor.sprite.setFrame(1);
						actor.sprite.setLoop(0);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 4)//传感器作用于陷阱
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt(i);
						// A trap reacts only while uncharged and while mapFlag is off.
						if(trap.typeId==head.instructions[head.phase].sub && !trap.charged && !BaseScreen.mapFlag)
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
						Actor actor=trap;
						if(trap.x<head.instructions[head.phase].p1)
						{
							actor.sprite.setFlip((byte)1);
							actor.state=GameConstants.STATE_CHASE;
							actor.sprite.setFrame(1);
							actor.sprite.setLoop(0);
						}
						else
						{
							actor.sprite.setFlip((byte)0);
							actor.state=GameConstants.STATE_IDLE;
							actor.sprite.setFrame(1);
							actor.sprite.setLoop(0);
						}
					}
				}
			}
			enterState(screenType, (byte)6);
			break;
		case 10://模拟按键
		{
			// -99 is the "no key" value, and it stays -99 for kinds above 13.
			int virtualKey=-99;
			switch(head.instructions[head.phase].kind)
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
			BaseScreen.dialogIndex = virtualKey;
			// A sub of 0 sends a full press and release at once, then resets pressKey, dialogIndex
			// and the player's target before state 7.
			if(head.instructions[head.phase].sub==0)//所给按键按下去，再放开
			{
				pressKey=BaseScreen.dialogIndex;
				// animState 24 is kept through a simulated key; any other value is reset to 0.
				if(battle.player.animState!=24)
				{
					battle.player.animState=0;
				}
				
				finishKeyPress();
				pressKey=-99;
				battle.player.target=-1;
				Input.getInstance().consume();
				BaseScreen.dialogIndex=-99;
				battle.update();	
			}
			enterState(screenType, (byte)7);
			break;
		}
		case 12:
			BaseScreen.grantReward(head.instructions[head.phase].kind, head.instructions[head.phase].sub, head.instructions[head.phase].count);
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 13:
			BaseScreen.setTile(head.instructions[head.phase].kind, head.instructions[head.phase].sub,
					head.instructions[head.phase].p1, head.instructions[head.phase].p2);
			head.phase++;
			enterState(screenType, (byte)1);
			break;
			
		case 14:
			head.phase++;
			enterState(screenType, (byte)1);
			break;
			
		case 15://镜头移动
			if(head.instructions[head.phase].kind==0)//移动到指定坐标
			{
				// Kind 0 sets the camera one less than p1 and p2. Any kind other than 0 or 1
				// enters no state.
				battle.cameraX=head.instructions[head.phase].p1-1;
				battle.cameraY=head.instructions[head.phase].p2-1;
				enterState(screenType, (byte)8);
			}
			else if(head.instructions[head.phase].kind==1)
			{
				enterState(screenType, (byte)8);
			}
			break;
		case 16://镜头移动到目标
			if(head.instructions[head.phase].kind == 0)//移动到玩家
			{
				if(head.instructions[head.phase].sub==0)
				{
					// The clamped camera position is written back into the instruction's p1 and
					// p2, so the instruction changes and later runs use the stored values.
					int[] tempor = battle.clampCamera(battle.player.posX, battle.player.posY);
					head.instructions[head.phase].p1=tempor[0];
					head.instructions[head.phase].p2=tempor[1];
				}
			}
			else if(head.instructions[head.phase].kind == 1)//移动到开关
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findSwitch(head.instructions[head.phase].sub));
				// matches only holds what findSwitch returned, so it always has size 1 here even
				// when nothing was found.
				if(matches.size()>0)
				{
					Marker2 lever=(Marker2)matches.elementAt(0);
					int[] tempor = battle.clampCamera(lever.tileX, lever.tileY);
					head.instructions[head.phase].p1=tempor[0];
					head.instructions[head.phase].p2=tempor[1];
				}
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				
			}
			else if(head.instructions[head.phase].kind == 3)//移动到Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster(head.instructions[head.phase].sub));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					int[] tempor = battle.clampCamera(boss.left, boss.top);
					head.instructions[head.phase].p1=tempor[0];
					head.instructions[head.phase].p2=tempor[1];
					System.out.println("BOSS坐标为:"+head.instructions[head.phase].p1+"//"+head.instructions[head.phase].p2);
				}
				else
				{
					System.out.println("没有找到这个BOSS");
				}
			}
			else if(head.instructions[head.phase].kind == 4)//移动到陷阱
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTrap(head.instructions[head.phase].sub));
				if(matches.size()>0)
				{
					Monster2 trap=(Monster2)matches.elementAt(0);
					int[] tempor = battle.clampCamera(trap.x, trap.y);
					head.instructions[head.phase].p1=tempor[0];
					head.instructions[head.phase].p2=tempor[1];
				}
			}
			// A count of 0 snaps the camera to the target; a count of 1 keeps the current camera
			// and leaves the move to state 8. With any other count no state is entered.
			if(head.instructions[head.phase].count==0)
			{
				battle.cameraX=head.instructions[head.phase].p1;
				battle.cameraY=head.instructions[head.phase].p2;
				enterState(screenType, (byte)8);
			}
			else if(head.instructions[head.phase].count==1)
			{
				enterState(screenType, (byte)8);
			}
			break;
		case 17://播放动画
			if(head.instructions[head.phase].kind == 0)//英雄动画
			{
				if(head.instructions[head.phase].sub==0)
				{
					if(head.instructions[head.phase].count==0)//英雄停止动作
					{
						battle.applyAction((byte)0,battle.player);
						battle.player.sprite.setLoop(0);
					}
					else//某个动作
					{
						battle.player.sprite.setFrame(head.instructions[head.phase].count);
						battle.player.sprite.setLoop(-1);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 1)//开关动画
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub && lever.enabled)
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
						if(head.instructions[head.phase].count==0)
						{
							lever.sprite.setFrame(0);
							lever.sprite.setLoop(0);
						}
						else
						{
							lever.sprite.setFrame(head.instructions[head.phase].count);
							lever.sprite.setLoop(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				
			}
			else if(head.instructions[head.phase].kind == 3)//Boss动画
			{
				matches.removeAllElements();
				// This branch searches levers but casts each match to Monster.
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub)
						{
							matches.addElement(lever);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster work=(Monster)matches.elementAt(i);
						if(head.instructions[head.phase].count==0)
						{
							work.cooldown=1;work.setAction((byte)0);
							work.sprite.setLoop(0);
						}
						else
						{
							work.sprite.setFrame(head.instructions[head.phase].count);
							work.sprite.setLoop(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind == 4)
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt(i);
						if(trap.typeId==head.instructions[head.phase].sub && !trap.charged && !BaseScreen.mapFlag)
						{
							matches.addElement(trap);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Monster2 work=(Monster2)matches.elementAt(i);
						if(head.instructions[head.phase].count==0)
						{
							work.cooldown=1;work.setAction((byte)0);
							work.sprite.setLoop(0);
						}
						else
						{
							work.sprite.setFrame(head.instructions[head.phase].count);
							work.sprite.setLoop(-1);
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind == 5)//装饰物动画
			{
				System.out.println("本地图中没有找到该装饰物!~>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.props.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.props.size();i++)
					{
						Buff trap=(Buff)BaseScreen.game.currentScreen.battle.props.elementAt(i);
						if(trap.id==head.instructions[head.phase].sub)
						{
							matches.addElement(trap);
						}
					}
				}
				if(BaseScreen.game.currentScreen.battle.effects.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.effects.size();i++)
					{
						Buff trap=(Buff)BaseScreen.game.currentScreen.battle.effects.elementAt(i);
						if(trap.id==head.instructions[head.phase].sub)
						{
							matches.addElement(trap);
						}
					}
				}
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Buff work=(Buff)matches.elementAt(i);
						work.sprite.setFrame(head.instructions[head.phase].count);
						work.sprite.setLoop(-1);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 6)//开关开启动画
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub && lever.enabled)
						{
							matches.addElement(lever);
						}
					}
				}
				// The switch is recorded for the current map even when no lever here matches.
				BaseScreen.setSwitch(BaseScreen.currentMap, head.instructions[head.phase].sub, true, head.instructions[head.phase].count);
				if(matches.size()>0)
				{
					for(int i=0;i<matches.size();i++)
					{
						Marker2 lever=(Marker2)matches.elementAt(i);
						if(head.instructions[head.phase].count==0)
						{
							lever.sprite.setFrame(0);
							lever.sprite.setLoop(0);
						}
						else
						{
							lever.sprite.setFrame(head.instructions[head.phase].count);
							lever.sprite.setLoop(-1);
						}
					}
				}
				battle.update();
				head.phase++;
				enterState(screenType, (byte)1);
				// Kinds 6 and 7 finish and advance here; the other animation kinds wait in state
				// 9.
				return;
			}
			else if(head.instructions[head.phase].kind == 7)//Boss动画
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster(head.instructions[head.phase].sub));
				if(matches.size()>0)
				{
					Monster work=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].count==0)
					{
						work.cooldown=1;work.setAction((byte)0);
						work.sprite.setLoop(0);
					}
					else
					{
						work.sprite.setFrame(head.instructions[head.phase].count);
						work.sprite.setLoop(-1);
					}
				}
				battle.update();
				head.phase++;
				enterState(screenType, (byte)1);
				return;
			}
			
			enterState(screenType, (byte)9);
			break;
		case 18:// 金钱，装备等奖励
			if(head.instructions[head.phase].p1>=0) {
				// A p1 of 9999 marks a money reward of kind×100, so kind 5 gives 500 gold. Any
				// other non-negative p1 is an item id whose level is kind-1.
				if(head.instructions[head.phase].p1==9999)//金钱奖励
				{
					int goldNum=head.instructions[head.phase].kind*100;
					queueAction(1,goldNum);
					battle.player.gold += goldNum;
				}
				else//装备奖励
				{
					Effect item = new Effect(head.instructions[head.phase].p1, (byte) 1);
					item.setLevel(head.instructions[head.phase].kind-1);
					giveItem(item);
					queueAction(2,item.power);
				}
			}
			if(head.instructions[head.phase].p2>=0) {
				Effect item = new Effect(head.instructions[head.phase].p2, (byte) 1);
				item.setLevel(head.instructions[head.phase].sub-1);
				giveItem(item);
				queueAction(2,item.power);
			}
			if(head.instructions[head.phase].p3>=0) {
				Effect item = new Effect(head.instructions[head.phase].p3, (byte) 1);
				// The p3 item is given count times and the p4 item amount times, but each is
				// announced by queueAction only once.
				for(int m=0;m<head.instructions[head.phase].count;m++){
					giveItem(item);
				}
				queueAction(2,item.power);
			}
			if(head.instructions[head.phase].p4>=0) {
				Effect item = new Effect(head.instructions[head.phase].p4, (byte) 1);
				for(int s=0;s<head.instructions[head.phase].amount;s++){
					giveItem(item);
				}
				queueAction(2,item.power);
			}
			// Both reward opcodes 18 and 19 set eventFlag after applying all four slots; a slot is
			// skipped when its value is negative.
			eventFlag=1;//此处设置脚本标志
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 19:
			if(head.instructions[head.phase].p1>=0) {
				Effect item = new Effect(head.instructions[head.phase].p1, (byte) 1);
				applyEffect(head.instructions[head.phase].kind, item);
			}
			if(head.instructions[head.phase].p2>=0) {
				Effect item = new Effect(head.instructions[head.phase].p2, (byte) 1);
				applyEffect(head.instructions[head.phase].kind, item);
			}
			if(head.instructions[head.phase].p3>=0) {
				Effect item = new Effect(head.instructions[head.phase].p3, (byte) 1);
				applyEffect(head.instructions[head.phase].kind, item);
			}
			if(head.instructions[head.phase].p4>=0) {
				Effect item = new Effect(head.instructions[head.phase].p4, (byte) 1);
				applyEffect(head.instructions[head.phase].kind, item);
			}
			eventFlag=1;//此处设置脚本标志
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 20://设置朝向
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].sub == 0)
				{
					if(head.instructions[head.phase].count==2)
					{
						battle.player.setState(GameConstants.STATE_CHASE);
						waitFrames((byte)0);
					}else
					{
						battle.player.setState(GameConstants.STATE_IDLE);
						waitFrames((byte)0);
					}
				}
			}
			else if(head.instructions[head.phase].kind==1)//作用于开关
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub)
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
						if(head.instructions[head.phase].count==2)
						{
							lever.sprite.setFlip((byte)1);
							lever.state=GameConstants.STATE_CHASE;
						}
						else
						{
							lever.sprite.setFlip((byte)0);
							lever.state=GameConstants.STATE_IDLE;
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind ==2)
			{

			}
			else if(head.instructions[head.phase].kind ==3)//作用于Boss
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster(head.instructions[head.phase].sub));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].count==2)
					{
						boss.sprite.setFlip((byte)1);
						boss.state=GameConstants.STATE_CHASE;
						boss.cooldown=1;boss.setAction((byte)0);
					}
					else
					{
						boss.sprite.setFlip((byte)0);
						boss.state=GameConstants.STATE_IDLE;
						boss.cooldown=1;boss.setAction((byte)0);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 4)//作用于敌人
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt(i);
						if(trap.typeId==head.instructions[head.phase].sub && !trap.charged && !BaseScreen.mapFlag)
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
						if(head.instructions[head.phase].count==2)
						{
							trap.sprite.setFlip((byte)1);
							trap.state=GameConstants.STATE_CHASE;
							trap.cooldown=1;
							trap.setAction((byte)0);
						}
						else
						{
							trap.sprite.setFlip((byte)0);
							trap.state=GameConstants.STATE_IDLE;
							trap.cooldown=1;
							trap.setAction((byte)0);
						}
					}
				}
			}
			battle.update();
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 21:// 扣除金钱
			// Removes kind×100 gold and floors it at 0, so kind 3 on 200 gold leaves 0. A p1 other
			// than 9999 is passed to enterState instead.
			if(head.instructions[head.phase].p1==9999) {
				battle.player.gold-=head.instructions[head.phase].kind*100;
				if(battle.player.gold<0)
				{
					battle.player.gold=0;
				}
			}else
			{
				enterState(head.instructions[head.phase].p1, head.instructions[head.phase].kind);
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 22://设置标志
		{
			setFlag(head.instructions[head.phase].kind);
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		}
		case 23:
			delay = 0;
			// activeScript, not head, is read here and in opcodes 2 and 24, so these steps need
			// activeScript to be the script being run.
			if (activeScript.instructions[activeScript.phase].kind == 3) {
				this.delay = 17;
			}
			enterState(screenType, (byte)11);
			break;

		case 24:
			// Kind 3 swaps the delays: opcode 23 uses 17 instead of 0, and opcode 24 uses 0
			// instead of 10.
			delay = 10;
			if (activeScript.instructions[activeScript.phase].kind == 3) {
				delay = 0;
			}
			fadeMode = 0;
			enterState(screenType, (byte)12);
			break;
		case 25://设置目标位置
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].p1 == 0)
				{
					if(head.instructions[head.phase].sub>=0)
					{
						battle.player.sprite.setFrame(head.instructions[head.phase].sub);
					}
					battle.player.setPosition(head.instructions[head.phase].p2, head.instructions[head.phase].p3);
				}
			}
			else if(head.instructions[head.phase].kind == 1)
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].p1)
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
						if(head.instructions[head.phase].sub>=0)
						{
							lever.sprite.setFrame(head.instructions[head.phase].sub);
						}
						lever.tileX=(short)head.instructions[head.phase].p2;
						lever.tileY=(short)head.instructions[head.phase].p3;
						lever.sprite.setPosition(lever.tileX-battle.cameraX, lever.tileY-battle.cameraY);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				
			}
			else if(head.instructions[head.phase].kind == 3)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster((byte)head.instructions[head.phase].p1));
				if(matches.size()>0)
				{
					Monster boss=(Monster)matches.elementAt(0);
					if(head.instructions[head.phase].sub>=0)
					{
						boss.sprite.setFrame(head.instructions[head.phase].sub);
					}
					boss.left=(short)head.instructions[head.phase].p2;
					boss.top=(short)head.instructions[head.phase].p3;
					boss.sprite.setPosition(boss.left-battle.cameraX, boss.top-battle.cameraY);
				}
			}
			else if(head.instructions[head.phase].kind == 4)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findTrap((byte)head.instructions[head.phase].p1));
				if(matches.size()>0)
				{
					Monster2 trap=(Monster2)matches.elementAt(0);
					if(head.instructions[head.phase].sub>=0)
					{
						trap.sprite.setFrame(head.instructions[head.phase].sub);
					}
					trap.x=(short)head.instructions[head.phase].p2;
					trap.y=(short)head.instructions[head.phase].p3;
					trap.sprite.setPosition(trap.x-battle.cameraX, trap.y-battle.cameraY);
				}
			}
			actors.removeAllElements();
			// count of 0 or more spawns the effect animation amount at (p2, p3), given in screen
			// terms, unlike the map positions above.
			if(head.instructions[head.phase].count>=0)
			{
				Sprite effect=BaseScreen.loadAnimation("/other", head.instructions[head.phase].amount);
				effect.setPosition(head.instructions[head.phase].p2, head.instructions[head.phase].p3);
				actors.addElement(effect);
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 26://修改主角属性
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].sub < 0)
				{
					if(head.instructions[head.phase].sub == -1)
					{
						battle.player.hp = head.instructions[head.phase].p1;
						// The new value is capped at the maximum; a sub of 0 to 8 adds p1 to a
						// stat without any limit.
						if(battle.player.hp > battle.player.maxHp)
						{
							battle.player.hp = battle.player.maxHp;
						}
					}
					else if(head.instructions[head.phase].sub == -2)
					{
						battle.player.mp = head.instructions[head.phase].p1;
						if(battle.player.mp > battle.player.maxMp)
						{
							battle.player.mp = battle.player.maxMp;
						}
					}
				}
				else
				{
					switch(head.instructions[head.phase].sub)
					{
						case 0:
							battle.player.maxHp += head.instructions[head.phase].p1;
							break;
						case 1:
							battle.player.maxMp += head.instructions[head.phase].p1;
							break;
						case 2:
							battle.player.attack += head.instructions[head.phase].p1;
							break;
						case 3:
							battle.player.defense += head.instructions[head.phase].p1;
							break;
						case 4:
							battle.player.accuracy += head.instructions[head.phase].p1;
							break;
						case 5:
							battle.player.evasion += head.instructions[head.phase].p1;
							break;
						case 6:
							battle.player.critical += head.instructions[head.phase].p1;
							break;
						case 7:
							battle.player.speed += head.instructions[head.phase].p1;
							break;
						case 8:
							battle.player.luck += head.instructions[head.phase].p1;
							break;
						default:
							break;
					}
				}
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		case 27://载入支线脚本
		{
			ScriptLoader subScript = new ScriptLoader();
			// The side script and its dialogue table are both chosen by kind, and mode is set to
			// kind. Opcodes 96 and 97 later find this script by that mode.
			subScript.load("/bin/otherMission"+head.instructions[head.phase].kind+".bin");
			subScript.phase = 0;
			subScript.mode = head.instructions[head.phase].kind;
			subScript.jumpTable = TextRenderer.getInstance().loadTable("bin/otherdialo"+head.instructions[head.phase].kind);
			// A new side script only becomes pending; it runs after opcode 29 moves it to
			// activeScripts.
			pendingScripts.addElement(subScript);
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		}
		case 28:
			if(head.instructions[head.phase].kind == 0)
			{
				if(head.instructions[head.phase].count == 0)
				{
					battle.player.behavior = head.instructions[head.phase].amount;
					if(head.instructions[head.phase].p1 >= 0)
					{
						battle.player.sprite.setFrame(head.instructions[head.phase].p1);
					}
				}
			}
			else if(head.instructions[head.phase].kind == 1)
			{
				BaseScreen.setUnitBehavior(head.instructions[head.phase].sub, head.instructions[head.phase].count,
						head.instructions[head.phase].amount, head.instructions[head.phase].p1);
			}
			else if(head.instructions[head.phase].kind != 2 && head.instructions[head.phase].kind == 3)
			{
				matches.removeAllElements();
				matches.addElement(BaseScreen.findMonster(head.instructions[head.phase].count));
				if(matches.size()>0)
				{
					Actor actor = (Monster)matches.elementAt(0);
					actor.behavior = head.instructions[head.phase].amount;
					if(head.instructions[head.phase].p1 >= 0)
					{
						actor.sprite.setFrame(head.instructions[head.phase].p1);
					}
				}
			}
			battle.update();
			head.phase++;
			enterState(screenType, (byte)1);
			break;

		case 29:// 支线脚本
		{
			System.out.println("显示支线脚本");
			// Moves a pending side script into the running list. The order matters: removing first
			// and then adding would give the same lists, but the script must end up in
			// activeScripts.
			activeScripts.addElement( head );
			pendingScripts.removeElement( head );
			head.phase++;
			enterState( screenType, (byte)1 );
		}
		break;

		case 30:
			BaseScreen.setMarker(head.instructions[head.phase].kind, head.instructions[head.phase].sub, head.instructions[head.phase].count);
			head.phase++;
			enterState(screenType, (byte)1);
			break;

		case 31:
			BaseScreen.setMapState(head.instructions[head.phase].kind, head.instructions[head.phase].sub);
			// After the map state changes, uncharged traps holding an effectValue apply it, drop
			// the attached sprite, get one overlay sprite and take action 6.
			if(BaseScreen.mapFlag && BaseScreen.game.currentScreen.battle.monsters.size()>0)
			{
				for(int i=0;i<BaseScreen.game.currentScreen.battle.monsters.size();i++)
				{
					Monster2 trap=(Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt(i);
					if(!trap.charged && trap.effectValue>0)
					{
						trap.applyValue(trap.effectValue, true);
						trap.attachedSprite=null;
						if(trap.overlaySprite==null)
						{
							trap.overlaySprite=new Sprite(BaseScreen.overlayData);
							trap.overlaySprite.setFrame(0);
							trap.overlaySprite.setLoop(-1);
							trap.overlaySprite.setPosition(trap.sprite.getWidth(), trap.sprite.getHeight());
						}
						trap.setAction((byte)6);
					}
				}
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;

		case 32://在地图上生成单位
			if(head.instructions[head.phase].kind == 0)
			{
				Monster2 template;
				Monster2 trap;
				if((template=UnitFactory.getTrapTemplate(head.instructions[head.phase].count, head.instructions[head.phase].amount))!=null)
				{
					trap=new Monster2(template.sprite, template.animData, head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0,
							(byte)head.instructions[head.phase].p1, (byte)head.instructions[head.phase].p2);
				}
				else
				{
					trap=new Monster2(head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0,
							(byte)head.instructions[head.phase].p1, (byte)head.instructions[head.phase].p2);
				}
				// Only traps with category 2 to 7 are preloaded; bosses are always preloaded.
				if(trap.category==2||trap.category==3||trap.category==4||trap.category==5||trap.category==6||trap.category==7)
				{
					BaseScreen.game.controller.preloadTrap(trap);
				}
				if(head.instructions[head.phase].sub==1)
				{
					trap.setState(GameConstants.STATE_IDLE);
				}
				else if(head.instructions[head.phase].sub==2)
				{
					trap.setState(GameConstants.STATE_CHASE);
				}
				battle.monsters.addElement(trap);
			}
			else if(head.instructions[head.phase].kind == 1)
			{
				Monster template;
				Monster boss;
				if((template=UnitFactory.getBossTemplate((short)head.instructions[head.phase].count, head.instructions[head.phase].amount))!=null)
				{
					boss=new Monster(template.sprite, template.animData, head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0,
							(byte)head.instructions[head.phase].p1, (byte)head.instructions[head.phase].p2);
				}
				else
				{
					boss=new Monster(head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0,
							(byte)head.instructions[head.phase].p1, (byte)head.instructions[head.phase].p2);
				}
				BaseScreen.game.controller.preloadBoss(boss);
				if(head.instructions[head.phase].sub==1)
				{
					boss.setState(GameConstants.STATE_IDLE);
				}
				else if(head.instructions[head.phase].sub==2)
				{
					boss.setState(GameConstants.STATE_CHASE);
				}
				battle.bosses.addElement(boss);
			}
			else if(head.instructions[head.phase].kind == 2)
			{
				int[][] dialogTable = TextRenderer.getInstance().loadTable("bin/dialo");
				MapObject template;
				Marker2 lever;
				if((template=UnitFactory.getLeverTemplate((short)head.instructions[head.phase].count))!=null)
				{
					lever=new Marker2(template.sprite, head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0);
				}
				else
				{
					lever=new Marker2(head.instructions[head.phase].count, head.instructions[head.phase].amount,
							(short)head.instructions[head.phase].p3, (short)head.instructions[head.phase].p4, (short)0, (short)0);
				}
				UnitFactory.setupLever(lever);
				UnitFactory.attachDialogue(lever, dialogTable);
				BaseScreen.game.currentScreen.battle.levers.addElement(lever);
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;

		case 33://按登记的目标坐标调整移动方向
			for(int i=0;i<4;i++)
			{
				if(moveQueues[i].size()>0)
				{
					for(int j=0;j<moveQueues[i].size();j++)
					{
						// Element j here pairs with moveQueues[i] element j. A queue longer than
						// its params would throw, so opcode 34 must add to both.
						int[] target=(int[])moveParams[i].elementAt(j);
						// Only the player and lever queues are steered here; boss and trap entries
						// registered in queues 2 and 3 are skipped by this loop.
						if(i==0)
						{
							Actor player=battle.player;
							// Axis 0 turns toward target x. When the player already stands on the
							// target x, neither branch runs and the state is kept.
							if(target[2]==0)
							{
								if(player.posX<target[0])
								{
									player.animState=0;
									player.setState(GameConstants.STATE_CHASE);
									player.sprite.setFrame(1);
								}
								else if(player.posX>target[0])
								{
									player.animState=0;
									player.setState(GameConstants.STATE_IDLE);
									player.sprite.setFrame(1);
								}
							}
							else if(target[2]==1)
							{
								if(player.posY<target[1])
								{
									player.animState=0;
									player.sprite.setFrame(1);
								}
								else if(player.posY>target[1])
								{
									player.animState=0;
									player.sprite.setFrame(1);
								}
							}
						}
						else if(i==1)
						{
							Marker2 lever=(Marker2)moveQueues[i].elementAt(j);
							// The state checks skip setting a facing the lever already has; the
							// frame is still reset to 1 every pass.
							if(lever.tileX<target[0] && lever.state!=GameConstants.STATE_CHASE)
							{
								lever.sprite.setFlip((byte)1);
								lever.state=GameConstants.STATE_CHASE;
							}
							else if(lever.tileX>target[0] && lever.state!=GameConstants.STATE_IDLE)
							{
								lever.sprite.setFlip((byte)0);
								lever.state=GameConstants.STATE_IDLE;
							}
							lever.sprite.setFrame(1);
						}
					}
				}
			}
			// State 51 is entered without advancing phase, so the move handler decides when the
			// step ends.
			enterState(screenType, (byte)51);
			break;

		case 34://登记移动目标
		{
			// One array is shared by every lever matched below, so changing it for one lever
			// changes it for all of them.
			int[] target=new int[4];
			target[0]=head.instructions[head.phase].p1;
			target[1]=head.instructions[head.phase].p2;
			target[2]=head.instructions[head.phase].count;
			target[3]=head.instructions[head.phase].amount;
			if(head.instructions[head.phase].kind==0)
			{
				if(head.instructions[head.phase].sub==0)
				{
					moveQueues[0].addElement(battle.player);
					moveParams[0].addElement(target);
				}
			}
			else if(head.instructions[head.phase].kind==1)
			{
				if(BaseScreen.game.currentScreen.battle.levers.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.levers.size();i++)
					{
						Marker2 lever=(Marker2)BaseScreen.game.currentScreen.battle.levers.elementAt(i);
						if(lever.id==head.instructions[head.phase].sub && lever.enabled)
						{
							moveQueues[1].addElement(lever);
							moveParams[1].addElement(target);
						}
					}
				}
			}
			else if(head.instructions[head.phase].kind==2)
			{
				// Whatever findMonster returns is queued as is, with no size check, unlike the
				// lever and trap branches.
				moveQueues[2].addElement(BaseScreen.findMonster(head.instructions[head.phase].sub));
				moveParams[2].addElement(target);
			}
			else if(head.instructions[head.phase].kind==3)
			{
				matches.removeAllElements();
				if(BaseScreen.game.currentScreen.battle.monsters.size()>0)
				{
					for(int i=0;i<BaseScreen.game.currentScreen.battle.monsters.size();i++)
					{
						Monster2 trap=(Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt(i);
						// A trap qualifies only if it is uncharged and mapFlag is off; while
						// mapFlag is set no trap is ever registered.
						if(trap.typeId==head.instructions[head.phase].sub && !trap.charged && !BaseScreen.mapFlag)
						{
							moveQueues[3].addElement(trap);
							moveParams[3].addElement(target);
						}
					}
				}
			}
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		}

		case 35:
			stateArg = head.instructions[head.phase].kind;
			enterState(screenType, (byte)52);
			break;

		case 36:// 添加剧情多项选择
		{
			System.out.println("添加剧情多项选择");
			int[] choice=new int[2];
			choice[0]=head.instructions[head.phase].kind;
			choice[1]=head.instructions[head.phase].p1;
			cacheList.addElement(choice);
			head.phase++;
			enterState(screenType, (byte)1);
			break;
		}

		case 37:
			System.out.println("进入多项选择");
			enterState(screenType, (byte)53);
			break;

		case 95:
		{
			if ( head.instructions[head.phase].kind ==0 ) {
				battle.projectiles.removeAllElements();
			}
			else if ( head.instructions[head.phase].kind ==1 ) {
				for ( int i = 0; i < BaseScreen.game.currentScreen.battle.monsters.size(); i++ ) {
					Monster2 trap = (Monster2)BaseScreen.game.currentScreen.battle.monsters.elementAt( i );

					// Traps that are already charged keep their original chargeStart.
					if ( !trap.charged ) {
						trap.charged = true;
						trap.chargeStart = System.currentTimeMillis();
					}
				}
			}

			head.phase++;
			enterState( screenType, (byte)1 );
		}
		break;

		case 96:// 取消支线脚本，注销
		{
			ScriptLoader script = null;
			// The running list is searched before the pending list. Only the first match is
			// removed, and an unknown kind is just skipped.
			script = BaseScreen.findScript( activeScripts, head.instructions[head.phase].kind );

			if ( script != null ) {
				activeScripts.removeElement( script );
				head.phase++;
				enterState( screenType, (byte)1 );

				return;
			}

			script = BaseScreen.findScript( pendingScripts, head.instructions[head.phase].kind );

			if ( script != null ) {
				pendingScripts.removeElement( script );
				head.phase++;
				enterState( screenType, (byte)1 );

				return;
			}

			head.phase++;
			enterState( screenType, (byte)1 );
		}
		break;

		case 97:// 做路线跳转
		{
			if ( head.instructions[head.phase].kind == 0 ) {
				// The bounds use head's instruction count but write BaseScreen.script.phase, so
				// the range is only right when head is the main script.
				if ( head.instructions[head.phase].p1 >= 0
					&& head.instructions[head.phase].p1 <= head.instructions.length - 1 ) {
					BaseScreen.script.phase = head.instructions[head.phase].p1;
				}
				else
				{
					System.out.println("主线出错，超出范围！~");
				}

			}
			else if ( head.instructions[head.phase].kind ==1 ) {
				if ( head.instructions[head.phase].sub != -1 ) {
					// Searches running side scripts before pending ones. The first one whose mode
					// equals sub is redirected, and an out-of-range target restarts it at 0.
					for ( int j = 0; j <activeScripts.size(); j++ ) {
						ScriptLoader script2 = (ScriptLoader)activeScripts.elementAt( j );
						if(script2.mode==head.instructions[head.phase].sub)
						{
							if ( head.instructions[head.phase].p1 >= 0
								&& head.instructions[head.phase].p1 <= script2.instructions.length - 1 ) {
								script2.phase = head.instructions[head.phase].p1;
							}
							else
							{
								script2.phase = 0;
							}
							// This returns at once, so the caller's phase is not advanced; the
							// next pass runs this same jump instruction again unless the caller is
							// the script it redirected.
							enterState( screenType, (byte)1 );
							return;
						}
					}
					for ( int j = 0; j <pendingScripts.size(); j++ ) {
						ScriptLoader script2 = (ScriptLoader)pendingScripts.elementAt( j );
						if(script2.mode==head.instructions[head.phase].sub)
						{
							if ( head.instructions[head.phase].p1 >= 0
								&& head.instructions[head.phase].p1 <= script2.instructions.length - 1 ) {
								script2.phase = head.instructions[head.phase].p1;
							}
							else
							{
								script2.phase = 0;
							}
							enterState( screenType, (byte)1 );
							return;
						}
					}
					System.out.println("脚本出错，支线剧情跳过的时候参数出错!~");
				}
				else
				{
					// A sub of -1 redirects the caller itself, which is refused for the main
					// script. Nothing changes and no state is entered, so the main script stays on
					// this step.
					if ( head == BaseScreen.script ) {
						System.out.println("主线中要求修改当前支线，不能这样操作，参数出错"  );
						return;
					}
					if ( head.instructions[head.phase].p1 >= 0
						&& 	head.instructions[head.phase].p1 <= head.instructions.length - 1 ) {
						// Jumps within the caller; an out-of-range target restarts it from step 0
						// instead of failing.
						head.phase = head.instructions[head.phase].p1;
					}
					else
					{
						head.phase = 0;
					}
				}
			}

			enterState( screenType, (byte)1 );
		}
		break;

		case 98:
		{
			// Adds to the shared wait counter rather than replacing it, so several waits add up.
			BaseScreen.waitCounter += head.instructions[head.phase].p1;
			head.phase++;
			enterState( screenType, (byte)1 );
		}
		break;

		case 99:// 脚本结束
		{
			// A side script is removed from whichever list holds it and activeScript is cleared,
			// returning to state 0. Only the main script leads to state 100.
			if ( head != BaseScreen.script ) {
				boolean find = false;
				if(BaseScreen.game.currentScreen.activeScripts.size()>0)
				{
					for(int n=0;n<BaseScreen.game.currentScreen.activeScripts.size();n++)
					{
						ScriptLoader script3=(ScriptLoader)BaseScreen.game.currentScreen.activeScripts.elementAt(n);
						if(script3==head)
						{
							find=true;
							break;
						}
					}
				}
				
				// If head is in neither list, removeElement on pendingScripts simply finds
				// nothing.
				if ( find ) {
					activeScripts.removeElement( head );
				}
				else {
					pendingScripts.removeElement( head );
				}

				activeScript = null;
				enterState( screenType, (byte)0 );
			}
			else {
				enterState( screenType, (byte)100 );
			}
		}
		break;

		case 100:// 计费点
		{
			System.out.println("到达计费点!~");
			System.out.println("非试玩转激活版本!~");
			// Phase advances but no state is entered, so the screen stays in its current state.
			head.phase++;
		}
		break;

		default:
			break;
	}
	}
}
