/*
 * Drives the actors in a game scene, with the flag bits on each instance choosing its role. The
 * player reads keys to walk, push blocks, lift and drop objects, use a team-specific skill, show
 * hints and toggle stealth. Other instances act as wandering encounters that start battles,
 * chests, NPCs, save points, event zones, pushable or liftable objects, or followers. move() runs
 * follow mode when a leader is set and otherwise defers to Actor. onEnter sets up bounds and
 * registrations per flag, and onExit runs the per-role behaviour. Static state is shared: the
 * follow mode here, and GameScene's stealth flag, chest counter and opened-chest bits.
 */
package unnamed;

public class Player2 extends Actor {
	private GameScene game;
	/**
	 * Counted by wander while the actor is inactive and reset to 0 when an encounter fires; 200 is
	 * the wake-up threshold.
	 */
	public int idleTicks;
	/**
	 * wander's chase state: true while chasing with an enlarged collision box. The 0x200 setup in
	 * onEnter starts it at false.
	 */
	private boolean moving = true;
	/**
	 * Axis picked by randomizeDirection; wander reverses only the velocity on this axis.
	 */
	private boolean horizontal = true;
	/**
	 * Set to 20 and pre-decremented before the test against 0, so the patrol reverses once every
	 * 21 wander calls.
	 */
	private int turnTimer;
	/**
	 * Set by tryCarry on the lifted object; while it is true, stayOrFollow pins the object to the
	 * player's position.
	 */
	public boolean attached = false;
	/**
	 * Counts the player's input calls that had a non-zero velocity; it pays out experience after
	 * passing 100.
	 */
	public int moveCounter;
	/**
	 * Object the player holds. While it is non-null, the action key drops instead of lifts, and
	 * walking uses carry actions 14..17.
	 */
	public Player2 carried;
	/**
	 * Shared by every follower. Modes 0 and 1 replay the leader's history, and mode 2 stacks the
	 * follower on the leader while inactive.
	 */
	public static int mode = 0;
	/**
	 * A non-null leader switches move() from Actor.move to follow mode.
	 */
	public Actor leader = null;
	public boolean touching;
	/**
	 * Three rows of six ints used as a ring of the leader's past states. The columns are x, y,
	 * unused, terrainType, actionId and the loops flag as 0 or 1.
	 */
	public int[][] positionHistory = null;
	/**
	 * Ring cursors for positionHistory. Chest actors reuse writeIndex to hold their bit number in
	 * the opened-chest mask.
	 */
	private int writeIndex = 0, readIndex = 0, historyCount = 0;

	/**
	 * The scene must be a GameScene; the cast throws ClassCastException for any other BaseScene.
	 */
	public Player2(BaseScene game) {
		super(game);
		this.game = (GameScene) game;
	}

	public void move() {
		if (leader != null) {
			updateMode();
		} else {
			super.move();
		}
	}

	/**
	 * After the base terrain update, a 0x80 actor that is not the player and has a leader copies
	 * the leader's side.
	 */
	public void updateTerrain() {
		super.updateTerrain();
		if ((flags & 0x80) != 0 && this != this.game.player && leader != null) {
			side = leader.side;
		}
	}

	/**
	 * Dropping leader makes later move() calls fall back to Actor.move; the history buffer is
	 * freed with it.
	 */
	public void release() {
		super.release();
		this.carried = null;
		this.positionHistory = null;
		leader = null;
	}

	/**
	 * The branches form an else-if chain, so only the first matching bit takes effect, in the
	 * order 0x80, 0x2000, 0x40, 0x800, 0x200, 0x4000, 0x8000, 0x400, 0x10000.
	 */
	public void onEnter() {
		if ((flags & 0x80) != 0) {
			climbStep = 8;
			bounds[0] = -7;
			bounds[1] = -15;
			bounds[2] = 8;
			bounds[3] = 0;
			snapToGrid();
			tryEnterTerrain();
		} else if ((flags & 0x2000) != 0) {
			// Subtypes 2 and 6 get bounds 31 units wide (-7..24) instead of 15 (-7..8).
			if (attributes[0] == 2 || attributes[0] == 6) {
				bounds[0] = -7;
				bounds[1] = -7;
				bounds[2] = 24;
				bounds[3] = 24;
			} else {
				bounds[0] = -7;
				bounds[1] = -7;
				bounds[2] = 8;
				bounds[3] = 8;
			}
			snapToGrid();
			tryEnterTerrain();
		} else if ((flags & 0x40) != 0) {
			bounds[0] = -10;
			bounds[1] = -12;
			bounds[2] = 11;
			bounds[3] = 1;
			collisionBox[0] = -14;
			collisionBox[1] = -26;
			collisionBox[2] = 16;
			collisionBox[3] = 8;
		} else if ((flags & 0x800) != 0) {
			bounds[0] = -6;
			bounds[1] = -12;
			bounds[2] = 7;
			bounds[3] = 1;
			collisionBox[0] = -14;
			collisionBox[1] = -26;
			collisionBox[2] = 16;
			collisionBox[3] = 8;
		} else if ((flags & 0x200) != 0) {
			bounds[0] = -7;
			bounds[1] = -15;
			bounds[2] = 8;
			bounds[3] = 0;
			// climbStep must be set before randomizeDirection, which scales the starting velocity
			// by it, giving ±4 on one axis.
			climbStep = 4;
			moving = false;
			randomizeDirection();
			collisionBox[0] = -32;
			collisionBox[1] = -32;
			collisionBox[2] = 32;
			collisionBox[3] = 32;
			tryEnterTerrain();
		} else if ((flags & 0x4000) != 0) {
			// attributes 0..2 feed the scene's sound, stage level and background, and the screen
			// effect is applied with that stage level.
			this.game.soundId = attributes[0];
			this.game.stageLevel = attributes[1];
			this.game.backgroundId = attributes[2];
			this.game.applyScreenEffect(this.game.stageLevel);
		} else if ((flags & 0x8000) != 0) {
			// Registers this actor as the dialog head in slot attributes[0].
			this.game.dialogHeads[attributes[0]] = this;
		} else if ((flags & 0x400) != 0) {
			// 宝箱：按存档中的位标记决定是否已打开
			this.actionId = ((GameScene.openedChestBits[GameCanvasBase.levelId] & (1 << GameScene.chestCounter)) != 0)
					? 1 : 0;
			// Chests take bit numbers in the order their onEnter runs: the first chest of a level
			// gets bit 0, the next bit 1, and so on. Changing the spawn order would remap saved
			// opened states.
			this.writeIndex = GameScene.chestCounter;
			GameScene.chestCounter++;
			bounds[0] = -12;
			bounds[1] = -24;
			bounds[2] = 14;
			bounds[3] = 0;
			collisionBox[0] = -14;
			collisionBox[1] = -26;
			collisionBox[2] = 16;
			collisionBox[3] = 2;
		} else if ((flags & 0x10000) != 0) {
			this.game.selectedActor = this;
		}
	}

	/**
	 * The player only processes input. Other actors first fire collision triggers, then run at
	 * most one flag behaviour, then hide the shared indicator if its animation has ended.
	 */
	public void onExit() {
		if (this == game.player) {
			processInput();
		} else {
			checkInteractions();
			if ((flags & 0x200) != 0) {
				wander();
			} else if ((flags & 0x400) != 0) {
				openBox();
			} else if ((flags & 0x40) != 0) {
				talkToNpc();
			} else if ((flags & 0x800) != 0) {
				saveProgress();
			} else if ((flags & 0x1000) != 0) {
				handleEvent();
			} else if ((flags & 0x2000) != 0) {
				dispatchAction();
			}
			clearSignal();
		}
	}

	/**
	 * Before each runTrigger, the source ids (and, for 0x20 pairs, the target ids) are written
	 * into the scene's event fields. Triggers 4 and 5 are player overlap by collidesWith and by
	 * collidesWithBox. Triggers 6 and 7 are the same two tests against every visible 0x20 actor.
	 */
	public void checkInteractions() {
		if (collidesWith(game.player, true)) {
			game.eventStateId = stateId;
			game.eventZone = zone;
			game.eventActionId = actionId;
			game.runTrigger(4);
		}
		if (collidesWithBox(game.player, true)) {
			game.eventStateId = stateId;
			game.eventZone = zone;
			game.eventActionId = actionId;
			game.runTrigger(5);
		}
		if ((flags & 0x20) != 0) {
			for (int i = 0; i < game.actorCount; i++) {
				if (game.actors[i] != null && game.actors[i].visible
						&& (game.actors[i].flags & 0x20) != 0) {
					if (collidesWith(game.actors[i], true)) {
						game.eventStateId = stateId;
						game.eventZone = zone;
						game.eventActionId = actionId;
						game.eventTargetStateId = game.actors[i].stateId;
						game.eventTargetZone = game.actors[i].zone;
						game.eventTargetActionId = game.actors[i].actionId;
						game.runTrigger(6);
					}
					if (collidesWithBox(game.actors[i], true)) {
						game.eventStateId = stateId;
						game.eventZone = zone;
						game.eventActionId = actionId;
						game.eventTargetStateId = game.actors[i].stateId;
						game.eventTargetZone = game.actors[i].zone;
						game.eventTargetActionId = game.actors[i].actionId;
						game.runTrigger(7);
					}
				}
			}
		}
	}

	/**
	 * While inactive the actor stands still. It wakes after 200 idle ticks only when attributes[0]
	 * is 1, and that same value is the monster count. So only single-monster encounters come back.
	 */
	public void wander() {
		if (!active) {
			velX = 0;
			velY = 0;
			idleTicks++;
			if (idleTicks >= 200 && attributes[0] == 1) {
				active = true;
			}
			return;
		}
		resolveTileCollision();
		// 触发战斗
		if (!GameScene.autoBattle && active && collidesWith(game.player, false)) {
			if (attributes.length >= 2) {
				idleTicks = 0;
				// Clearing active and visible before the battle keeps this encounter from firing
				// again on the next tick. The idle counter restarts, and the actor can become
				// active again after 200 idle ticks only when attributes[0] is 1.
				active = false;
				visible = false;
				// attributes[0] is the monster count, GameUtil.random(attributes[1],
				// attributes[2]) picks each template index, and attributes[3] is the level. For
				// example {2, 5, 9, 12} builds two monsters drawn from indices 5..9 and sets both
				// to level 12.
				Monster[] monsters = new Monster[attributes[0]];
				for (int j = 0; j < monsters.length; j++) {
					int monsterIndex = GameUtil.random(attributes[1], attributes[2]);
					monsters[j] = Monster.copy(Monster.monsters[monsterIndex]);
					monsters[j].applyLevel(attributes[3]);
				}
				game.runBattle(monsters, 1);
				return;
			}
		}
		// 跟随玩家
		if (collidesWithBox(game.player, false)) {
			if (!GameScene.autoBattle) {
				if (!moving) {
					moving = true;
					speedUpBox();
					climbStep = 16;
				}
				// The offset runs from the player to this actor, and steerToward uses the opposite
				// signs, so the actor heads toward the player.
				steerToward(posX - game.player.posX, posY - game.player.posY);
			}
		} else {
			if (moving) {
				moving = false;
				slowDownBox();
				climbStep = 4;
				randomizeDirection();
			}
			if (--turnTimer < 0) {
				turnTimer = 20;
				if (horizontal)
					velX = velX * -1;
				else
					velY = velY * -1;
			}
		}

		// Vertical motion wins over horizontal. Facings 0..3 are negative Y, positive Y, negative
		// X and positive X, the same order processInput uses for walk actions 4..7.
		if (velY > 0) {
			setAction(1, false);
		} else if (velY < 0) {
			setAction(0, false);
		} else if (velX > 0) {
			setAction(3, false);
		} else if (velX < 0) {
			setAction(2, false);
		}
	}

	/**
	 * Uses the current climbStep, so callers must set it first. It also restarts the 20-call
	 * reversal timer.
	 */
	private void randomizeDirection() {
		horizontal = GameUtil.random(0, 1) == 0;
		turnTimer = 20;
		if (horizontal) {
			velX = climbStep * (GameUtil.random(0, 1) == 0 ? 1 : -1);
			velY = 0;
		} else {
			velY = climbStep * (GameUtil.random(0, 1) == 0 ? 1 : -1);
			velX = 0;
		}
	}

	/**
	 * Splits climbStep between the axes in proportion to distance, and integer truncation puts any
	 * remainder on Y. With climbStep 16, dx 30 and dy 10: speedX = 16*30/40 = 12, speedY = 4, velX
	 * = -12, velY = -4. If dx and dy are both 0, each axis gets the full climbStep with a positive
	 * sign.
	 */
	private void steerToward(int dx, int dy) {
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);

		int speedX = climbStep;
		int speedY = climbStep;

		// 按距离比例分配速度（避免除零）
		if (absDx != 0 || absDy != 0) {
			speedX = climbStep * absDx / (absDx + absDy);
			speedY = climbStep - speedX;
		}
		velX = (dx > 0 ? -1 : 1) * speedX;
		velY = (dy > 0 ? -1 : 1) * speedY;
	}

	/**
	 * Integer scaling by 3/2 that slowDownBox undoes exactly only for even values: -32 becomes -48
	 * and back to -32, but -7 becomes -10 and then -6.
	 */
	private void speedUpBox() {
		collisionBox[0] *= 3;
		collisionBox[1] *= 3;
		collisionBox[2] *= 3;
		collisionBox[3] *= 3;
		collisionBox[0] /= 2;
		collisionBox[1] /= 2;
		collisionBox[2] /= 2;
		collisionBox[3] /= 2;
	}

	private void slowDownBox() {
		collisionBox[0] *= 2;
		collisionBox[1] *= 2;
		collisionBox[2] *= 2;
		collisionBox[3] *= 2;
		collisionBox[0] /= 3;
		collisionBox[1] /= 3;
		collisionBox[2] /= 3;
		collisionBox[3] /= 3;
	}

	/**
	 * Runs only while the player's box overlaps the chest. attributes[0] is the item id, [1] the
	 * count and [2] the lock flag, and actionId 0 means closed. The player is aligned on every
	 * overlapping call, whether or not the key is held.
	 */
	public void openBox() {
		if (collidesWithBox(game.player, true)) {
			if (GameCanvasBase.isKeyHeld(256)) {
				if (actionId == 0) {
					// 需要钥匙
					if (attributes[2] != 0 && !GameScene.hasPurchaseFlag(16)) {
						Dialog.showMessage(GameScene.game.getBufferGraphics(), "箱子被锁住了", 12, 1);
						if (Dialog.sendSmsDialog(GameScene.game.getBufferGraphics(), Config.promptTexts[4][1],
								Config.itemTable[4][1][0],
								Config.itemTable[4][1][1],
								Config.itemTable[4][1][2])) {
							GameScene.setPurchaseFlag(16);
							Dialog.showMessage(GameScene.game.getBufferGraphics(), "开锁成功", 12, 1);
						}
					} else {
						short id = attributes[0];
						ItemData item = ItemData.items[id];
						Fighter.addItem(item.category, id, attributes[1]);
						String itemName = item.name;
						setAction(1, false);
						// Records the opened state under this chest's bit, so its next onEnter
						// starts it at action 1.
						GameScene.openedChestBits[GameCanvasBase.levelId] |= (1 << writeIndex);
						StringBuffer sb = new StringBuffer();
						// The unlock prefix appears only when attributes[2] is exactly 1.
						if (attributes[2] == 1) {
							sb.append("打开锁|");
						}
						sb.append("获得").append(itemName).append(" X" + attributes[1]);
						Dialog.showMessage(GameScene.game.getBufferGraphics(), sb.toString(), 12, 1);
					}
				} else {
					Dialog.showMessage(GameScene.game.getBufferGraphics(), "箱子已经打开", 12, 1);
				}
			}
			alignBesidePlayer();
		}
	}

	/**
	 * Body overlap aligns the player and publishes attributes[0] as the NPC id when that string is
	 * non-empty. Box overlap only shows the indicator, with action 3.
	 */
	public void talkToNpc() {
		if (collidesWith(game.player, true)) {
			alignBesidePlayer();
			if (attributes.length > 0) {
				if (this.game.strings[attributes[0]].length() > 0) {
					GameScene.npcId = attributes[0];
				} else {
					sendSignal(3);
					GameUtil.log("奇怪,NPC没有名字 " + zone);
				}
			}
		}
		if (collidesWithBox(game.player, true)) {
			sendSignal(3);
		}
	}

	/**
	 * Box overlap shows the indicator. Holding key 256 then asks for confirmation before calling
	 * the save routine.
	 */
	public void saveProgress() {
		if (collidesWithBox(game.player, true)) {
			alignBesidePlayer();
			sendSignal(3);
			if (GameCanvasBase.isKeyHeld(256)) {
				// 保存游戏
				if (Dialog.confirm(GameCanvasBase.instance.getBufferGraphics(), "是否储存进度?")) {
					GameScene.accessGameRecord(0, 1);
					Dialog.showMessage(GameCanvasBase.instance.getBufferGraphics(), "储存成功", 10, 1);
				}
			}
		}
	}

	public void handleEvent() {
		updateTouch(collidesWith(game.player, true));
	}

	/**
	 * Remembers whether the player touches this event zone (flag 0x1000) in the current tick.
	 */
	public void updateTouch(boolean touching) {
		this.touching = touching;
	}

	/**
	 * attributes[0] selects the object subtype. 0 is pushed, 1, 2 and 6 are the subtypes
	 * nudgeSprites triggers, 4 and 5 are the subtypes tryCarry lifts, and any other value does
	 * nothing.
	 */
	public void dispatchAction() {
		switch (attributes[0]) {
		case 0:
			pushAside();
			break;
		case 1:
		case 2:
		case 6:
			handleEncounter();
			break;
		case 4:
		case 5:
			stayOrFollow();
			break;
		default:
			break;
		}
	}

	/**
	 * For a standing block, another 0x2000 actor moving into it is stopped flush against the edge
	 * it hit. For a moving block, the block itself stops flush against that actor. In both cases
	 * the player is shifted by the same delta. Velocity is cleared at the end, so a velocity
	 * handed over by alignToNeighbors lasts one call.
	 */
	public void pushAside() {
		resolveTileCollision();
		for (int i = 0; i < game.actorCount; i++) {
			Actor actor = game.actors[i];
			if (actor == null || !actor.visible)
				continue;
			if (actor.active && actor != this && (actor.flags & 0x2000) != 0 && collidesWith(actor, false)) {
				if (velX == 0 && velY == 0) {
					if (actor.velX != 0 || actor.velY != 0) {
						if (actor.velX > 0) {
							actor.velX = 0;
							// Example: this block has posX 100 and bounds[0] -7, so its left edge
							// is 93. The actor has posX 90 and bounds[2] 8, so its right edge is
							// 98. delta is -5, moving the actor to 85 and the player left by 5.
							int delta = (posX + bounds[0]) - (actor.posX + actor.bounds[2]);
							actor.posX += delta;
							this.game.player.posX += delta;
						} else if (actor.velX < 0) {
							actor.velX = 0;
							int delta = (posX + bounds[2]) - (actor.posX + actor.bounds[0]);
							actor.posX += delta;
							this.game.player.posX += delta;
						} else if (actor.velY > 0) {
							actor.velY = 0;
							int delta = (posY + bounds[1]) - (actor.posY + actor.bounds[3]);
							actor.posY += delta;
							this.game.player.posY += delta;
						} else if (actor.velY < 0) {
							actor.velY = 0;
							int delta = (posY + bounds[3]) - (actor.posY + actor.bounds[1]);
							actor.posY += delta;
							this.game.player.posY += delta;
						}
					}
				} else {
					if (velX > 0) {
						velX = 0;
						int delta = (actor.posX + actor.bounds[0]) - (posX + bounds[2]);
						posX += delta;
						this.game.player.posX += delta;
					} else if (velX < 0) {
						velX = 0;
						int delta = (actor.posX + actor.bounds[2]) - (posX + bounds[0]);
						posX += delta;
						this.game.player.posX += delta;
					} else if (velY > 0) {
						velY = 0;
						int delta = (actor.posY + actor.bounds[1]) - (posY + bounds[3]);
						posY += delta;
						this.game.player.posY += delta;
					} else if (velY < 0) {
						velY = 0;
						int delta = (actor.posY + actor.bounds[3]) - (posY + bounds[1]);
						posY += delta;
						this.game.player.posY += delta;
					}
				}
			}
		}
		velX = 0;
		velY = 0;
	}

	/**
	 * Only action 1 does anything: once its animation ends, the actor resets. The player is
	 * aligned only when actionId is 0 at the final check.
	 */
	public void handleEncounter() {
		switch (this.actionId) {
		case 0:
			break;
		case 1:
			if (this.animEnded)
				reset();
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		default:
			break;
		}
		if (this.actionId != 0)
			return;
		alignBesidePlayer();
	}

	/**
	 * Unattached objects block the player. A lifted object sits at the player's exact position.
	 */
	public void stayOrFollow() {
		if (!attached) {
			alignBesidePlayer();
		} else {
			// 被抓起时和玩家重合
			this.posX = game.player.posX;
			this.posY = game.player.posY;

		}
	}

	/**
	 * The shared indicator is set up only while it is hidden, so repeated calls do not restart its
	 * animation or move it. It is placed 60 units up in Y from this actor.
	 */
	public void sendSignal(int id) {
		if (null != game.firstActor) {
			if (!game.firstActor.visible) {
				// 设置状态，位置，显示
				game.firstActor.setAction(id, true);
				game.firstActor.visible = true;
				game.firstActor.active = true;
				game.firstActor.loops = true;
				game.firstActor.posX = this.posX;
				game.firstActor.posY = this.posY - 60;
			}
		}
	}

	/**
	 * Pairs with sendSignal: the indicator stays until its animation finishes, even after contact
	 * ends.
	 */
	public void clearSignal() {
		if (null != game.firstActor) {
			if (game.firstActor.animEnded) {
				game.firstActor.visible = false;
				game.firstActor.active = false;
			}
		}
	}

	/**
	 * Same pattern as sendSignal, but for the actor registered by the 0x10000 setup, with action 0
	 * and an offset of 50.
	 */
	public void sendSignalBelow() {
		if (null != game.selectedActor) {
			if (!game.selectedActor.visible) {
				// 设置状态，位置，显示
				game.selectedActor.setAction(0, true);
				game.selectedActor.visible = true;
				game.selectedActor.active = true;
				game.selectedActor.loops = true;
				game.selectedActor.posX = this.posX;
				game.selectedActor.posY = this.posY - 50;
			}
		}
	}

	/**
	 * 输入控制
	 */
	public void processInput() {
		alignToNeighbors();
		resolveTileCollision();
		if (GameScene.hasPurchaseFlag(256)) {
			if (velX != 0 || velY != 0) {
				moveCounter++;
			}
			// Every 101 moving calls, each team member gains nextExp/100 experience, with a
			// minimum of 1. For example, 250 gives 2 and 50 gives 1.
			if (moveCounter > 100) {
				moveCounter = 0;
				sendSignalBelow();
				for (int i = 0; i < GameScene.teamSize; i++) {
					Fighter fighter = GameScene.teamMembers[i];
					if (fighter != null) {
						int exp = fighter.nextExp / 100;
						if (exp == 0)
							exp = 1;
						fighter.addExp(exp);
						if (fighter.canLevelUp()) {
							byte oldLevel = fighter.level;
							if (fighter.levelUp() > oldLevel) {
								Dialog.showMessage(GameCanvasBase.instance.getBufferGraphics(), fighter.name + "升级到" + fighter.level, 10, 1);
							}
						}
					}
				}
			}
		}

		velX = 0;
		velY = 0;
		// A finished carry pose 14..17 returns to facing 0..3 unless the lead member has id 1, the
		// member who can lift.
		switch (actionId) {
		case 14:
		case 15:
		case 16:
		case 17:
			if (animEnded) {
				if (GameScene.teamMembers[0].id != 1) {
					setAction(actionId - 14, true);
				}
			}
			break;
		}

		// Keys are tested in the order 1, 16, 64, 4, so only one direction and one axis apply per
		// call. On terrain 8 or in stealth, linkedActors[0] shows action 18..21 and this actor's
		// own action is left unchanged.
		if (GameCanvasBase.isKeyHeld(1) || GameCanvasBase.isKeyJustPressed(1)) {
			velX = 0;
			velY = -climbStep;
			loops = true;
			if (terrainType == 8 || GameScene.autoBattle) {
				this.game.linkedActors[0].setAction(18, false);
			} else {
				if (carried != null && GameScene.teamMembers[0].id == 1) {
					setAction(14, false);
					return;
				}
				setAction(4, false);
			}
		} else if (GameCanvasBase.isKeyHeld(16) || GameCanvasBase.isKeyJustPressed(16)) {
			velX = 0;
			velY = climbStep;
			loops = true;
			if (terrainType == 8 || GameScene.autoBattle) {
				this.game.linkedActors[0].setAction(19, false);
			} else {
				if (carried != null && GameScene.teamMembers[0].id == 1) {
					setAction(15, false);
					return;
				}
				setAction(5, false);
			}
		} else if (GameCanvasBase.isKeyHeld(64) || GameCanvasBase.isKeyJustPressed(64)) {
			velX = -climbStep;
			velY = 0;
			loops = true;
			if (terrainType == 8 || GameScene.autoBattle) {
				this.game.linkedActors[0].setAction(20, false);
			} else {
				if (carried != null && GameScene.teamMembers[0].id == 1) {
					setAction(16, false);
					return;
				}
				setAction(6, false);
			}
		} else if (GameCanvasBase.isKeyHeld(4) || GameCanvasBase.isKeyJustPressed(4)) {
			velX = climbStep;
			velY = 0;
			loops = true;
			if (terrainType == 8 || GameScene.autoBattle) {
				this.game.linkedActors[0].setAction(21, false);
			} else {
				if (carried != null && GameScene.teamMembers[0].id == 1) {
					setAction(17, false);
					return;
				}
				setAction(7, false);
			}
		} else if (GameCanvasBase.isKeyHeld(512)) {
			if (GameScene.teamMembers[0].id == 0) {
				if (actionId < 4) {
					this.nudgeSprites();
				} else if ((actionId < 14 || actionId >= 18) && actionId >= 18) {
					Dialog.showMessage(
							GameScene.game.getBufferGraphics(),
							"隐身中无法发动", 12, 1);
				}
			} else if (GameScene.teamMembers[0].id == 2) {
				findBlockedTile();
			} else if (GameScene.teamMembers[0].id == 1) {
				if (carried == null) {
					tryCarry();
				} else {
					dropCarried();
				}
			}

		} else if (GameCanvasBase.isKeyHeld(1024)) {
			this.game.showDialog(-1, 0, "任务提示", getHintText(GameScene.variables[0]));
		} else {
			// With no key held, walk actions 4..7 return to facing 0..3, and carry actions stop
			// looping while keeping the pose.
			switch (actionId) {
			case 4:
			case 5:
			case 6:
			case 7: {
				int dir = actionId - 4;
				setAction(dir < 0 ? 0 : dir, false);
				break;
			}
			case 14:
			case 15:
			case 16:
			case 17:
				loops = false;
				break;
			}
			// Passing false lets toggleStealth report when stealth is not unlocked.
			if (GameCanvasBase.isKeyHeld(8)) {// 开启隐身术
				toggleStealth(false);
			}
		}
	}

	/**
	 * Negative progress falls in the first branch. For example, 13 lands in the 12..13 range.
	 */
	public String getHintText(int progress) {
		String hint = "";
		// Each hint covers a half-open range of progress. Values of 28 and above all share the
		// last hint.
		if (progress < 5) {
			hint = "去北边村长房间找幻史公想要的东西。";
		} else if (progress >= 5 && progress < 7) {
			hint = "好好休息下，在城里转转吧。";
		} else if (progress >= 7 && progress < 8) {
			hint = "回房间休息吧，房间在机关城左部，左上方房间。";
		} else if (progress >= 8 && progress < 12) {
			hint = "出去看看发生了什么。";
		} else if (progress >= 12 && progress < 14) {
			hint = "现在要赶快离开是非之地，穿过下方森林可以到上党郡。";
		} else if (progress >= 14 && progress < 16) {
			hint = "带胡媚去休息诊治吧，右边的村子平安郡似乎有良医。";
		} else if (progress >= 16 && progress < 17) {
			hint = "去右边的云中郡找平原君借渡河工具。";
		} else if (progress >= 17 && progress < 19) {
			hint = "去地图最北边的邯郸城找平原君。";
		} else if (progress >= 19 && progress < 20) {
			hint = "回云中郡找平原君借船。";
		} else if (progress >= 20 && progress < 21) {
			hint = "到达可以看到木头乌龟 出门坐船去寻找怪鸟尚付取蛋壳吧。";
		} else if (progress >= 21 && progress < 22) {
			hint = "回去地图左边的村子平安郡给李月贤治病。";
		} else if (progress >= 22 && progress < 24) {
			hint = "去右边的云中郡找平原君商量对策。";
		} else if (progress >= 24 && progress < 25) {
			hint = "最北方的地洞通向目的地燕国。";
		} else if (progress >= 25 && progress < 26) {
			hint = "去云中郡上面的塔找鬼谷子求教。";
		} else if (progress >= 26 && progress < 27) {
			hint = "选择勤路的话去地图四角的四个小房子里寻找兵家的四大弟子，选择财路的话立即可以获得破冰能力。";
		} else if (progress >= 27 && progress < 28) {
			hint = "现在北边的山洞里的冰可以破坏了，回去吧。";
		} else if (progress >= 28) {
			hint = "去燕国。";
		}
		return hint;
	}

	/**
	 * Each overlapping subtype-0 block moves the player one unit outside the block's edge on the
	 * axis of motion, then takes the player's velocity. Example moving right: block edge 100 - 7 =
	 * 93, player bounds[2] 8, so posX becomes 93 - 8 - 1 = 84.
	 */
	public void alignToNeighbors() {
		for (int i = 0; i < this.game.actorCount; i++) {
			Actor actor = this.game.actors[i];
			if (actor != null && (actor.flags & 0x2000) != 0 && actor.attributes[0] == 0) {
				if (collidesWith(actor, false)) {
					if (velX > 0) {
						posX = actor.posX + actor.bounds[0] - bounds[2] - 1;
					} else if (velX < 0) {
						posX = actor.posX + actor.bounds[2] - bounds[0] + 1;
					} else if (velY > 0) {
						posY = actor.posY + actor.bounds[1] - bounds[3] - 1;
					} else if (velY < 0) {
						posY = actor.posY + actor.bounds[3] - bounds[1] + 1;
					}
					actor.velX = this.velX;
					actor.velY = this.velY;
				}
			}
		}
	}

	/**
	 * The front edge is pushed out by 10 and both flanks widened by 16, and the player switches to
	 * carry action 14 + facing. Subtype 1 always reacts, subtype 6 needs star > 0 on fighters[0]
	 * and subtype 2 needs star > 1. Only objects in action 0 react, and they switch to action 1.
	 */
	public void nudgeSprites() {
		// 临时扩大朝向一侧的范围，检测前方的物体
		short front = 0, flankStart = 0, flankEnd = 0;
		if (actionId == 3) {
			front = bounds[2];
			flankStart = bounds[1];
			flankEnd = bounds[3];
			bounds[2] = (short) (bounds[2] + 10);
			bounds[1] = (short) (bounds[1] - 16);
			bounds[3] = (short) (bounds[3] + 16);
			setAction(17, false);
		} else if (actionId == 2) {
			front = bounds[0];
			flankStart = bounds[1];
			flankEnd = bounds[3];
			bounds[0] = (short) (bounds[0] - 10);
			bounds[1] = (short) (bounds[1] - 16);
			bounds[3] = (short) (bounds[3] + 16);
			setAction(16, false);
		} else if (actionId == 1) {
			front = bounds[3];
			flankStart = bounds[0];
			flankEnd = bounds[2];
			bounds[3] = (short) (bounds[3] + 10);
			bounds[0] = (short) (bounds[0] - 16);
			bounds[2] = (short) (bounds[2] + 16);
			setAction(15, false);
		} else if (actionId == 0) {
			front = bounds[1];
			flankStart = bounds[0];
			flankEnd = bounds[2];
			bounds[1] = (short) (bounds[1] - 10);
			bounds[0] = (short) (bounds[0] - 16);
			bounds[2] = (short) (bounds[2] + 16);
			setAction(14, false);
		}
		for (int i = 0; i < this.game.actorCount; i++) {
			Actor actor = this.game.actors[i];
			if (actor == null)
				continue;
			if ((actor.flags & 0x2000) != 0 && (actor.attributes[0] == 2
					|| actor.attributes[0] == 1
					|| actor.attributes[0] == 6)
					&& (actor.attributes[0] != 6 || Fighter.fighters[0].star > 0)
					&& (actor.attributes[0] != 2 || Fighter.fighters[0].star > 1)
					&& actor.actionId == 0) {
				if (collidesWith(actor, false)) {
					actor.setAction(1, true);
				}
			}
		}
		// The restore is keyed on the new action 14..17, so it relies on setAction having stored
		// that value in actionId.
		if (actionId == 17) {
			this.bounds[2] = front;
			this.bounds[1] = flankStart;
			this.bounds[3] = flankEnd;
		} else if (actionId == 16) {
			this.bounds[0] = front;
			this.bounds[1] = flankStart;
			this.bounds[3] = flankEnd;
		} else if (actionId == 15) {
			this.bounds[3] = front;
			this.bounds[0] = flankStart;
			this.bounds[2] = flankEnd;
		} else if (actionId == 14) {
			this.bounds[1] = front;
			this.bounds[0] = flankStart;
			this.bounds[2] = flankEnd;
		}
	}

	/**
	 * Works on tiles, for example posX 100 with tileWidth 16 gives column 6. Positive directions
	 * scan 4 tiles, or 6 when fighters[2].star > 0, stopping at the map edge. Negative directions
	 * scan down to index 0. The scan stops at the first tile holding a subtype-4 object.
	 */
	public void findBlockedTile() {
		int col = posX / this.game.map.tileWidth;
		int row = posY / this.game.map.tileHeight;
		int len = Fighter.fighters[2].star > 0 ? 6 : 4;
		if (actionId == 3) {
			for (int k = col; k < col + len; k++) {
				if (k >= this.game.map.columns) {
					return;
				}
				for (int i = 0; i < this.game.actorCount; i++) {
					Actor actor = this.game.actors[i];
					if (actor == null)
						continue;
					if ((actor.flags & 0x2000) != 0 && actor.attributes[0] == 4) {
						int x = actor.posX / this.game.map.tileWidth;
						int y = actor.posY / this.game.map.tileHeight;
						if (x == k && y == row) {
							return;
						}
					}
				}
			}
		} else if (actionId == 2) {
			for (int k = col; k >= 0; k--) {
				if (k < 0) {
					return;
				}
				for (int i = 0; i < this.game.actorCount; i++) {
					Actor actor = this.game.actors[i];
					if (actor == null)
						continue;
					if ((actor.flags & 0x2000) != 0 && actor.attributes[0] == 4) {
						int x = actor.posX / this.game.map.tileWidth;
						int y = actor.posY / this.game.map.tileHeight;
						if (x == k && y == row) {
							return;
						}
					}
				}
			}
		} else if (actionId == 1) {
			for (int k = row; k < row + len; k++) {
				if (k >= this.game.map.rows) {
					return;
				}
				for (int i = 0; i < this.game.actorCount; i++) {
					Actor actor = this.game.actors[i];
					if (actor == null)
						continue;
					if ((actor.flags & 0x2000) != 0 && actor.attributes[0] == 4) {
						int x = actor.posX / this.game.map.tileWidth;
						int y = actor.posY / this.game.map.tileHeight;
						if (x == col && y == k) {
							return;
						}
					}
				}
			}
		} else if (actionId == 0) {
			for (int k = row; k >= 0; k--) {
				if (k < 0) {
					return;
				}
				for (int i = 0; i < this.game.actorCount; i++) {
					Actor actor = this.game.actors[i];
					if (actor == null)
						continue;
					if ((actor.flags & 0x2000) != 0 && actor.attributes[0] == 4) {
						int x = actor.posX / this.game.map.tileWidth;
						int y = actor.posY / this.game.map.tileHeight;
						if (x == col && y == k) {
							return;
						}
					}
				}
			}
		}

	}

	/**
	 * The front edge grows by 10 for the hit test. When the player is not in a facing action 0..3,
	 * it returns before touching bounds.
	 */
	public void tryCarry() {
		short oldValue = 0;
		if (actionId == 3) {
			oldValue = this.bounds[2];
			this.bounds[2] = (short) (this.bounds[2] + 10);
		} else if (actionId == 2) {
			oldValue = this.bounds[0];
			this.bounds[0] = (short) (this.bounds[0] - 10);
		} else if (actionId == 1) {
			oldValue = this.bounds[3];
			this.bounds[3] = (short) (this.bounds[3] + 10);
		} else if (actionId == 0) {
			oldValue = this.bounds[1];
			this.bounds[1] = (short) (this.bounds[1] - 10);
		} else {
			return;
		}
		for (int i = 0; i < this.game.actorCount; i++) {
			// Requires every non-null entry of game.actors to be a Player2; any other Actor
			// subclass throws ClassCastException here.
			Player2 actor = (Player2) this.game.actors[i];
			if (actor == null)
				continue;
			// Subtype 4 can always be lifted, subtype 5 only with star > 0 on fighters[0], and
			// only objects still in action 0.
			if ((actor.flags & 0x2000) != 0 && (actor.attributes[0] == 5
					|| actor.attributes[0] == 4) && (actor.attributes[0] != 5 || Fighter.fighters[0].star > 0)
					&& actor.actionId == 0) {
				if (collidesWith(actor, false)) {
					switch (actionId) {
					case 0:
					case 1:
					case 2:
					case 3:
						setAction(14 + actionId, true);
						break;
					}
					actor.setAction(1, true);
					actor.posX = this.posX;
					actor.posY = this.posY;
					this.carried = actor;
					actor.attached = true;
					// actionId is now the carry action, 14 + the facing.
					if (actionId == 17) {
						this.bounds[2] = oldValue;
					} else if (actionId == 16) {
						this.bounds[0] = oldValue;
					} else if (actionId == 15) {
						this.bounds[3] = oldValue;
					} else if (actionId == 14) {
						this.bounds[1] = oldValue;
					}
					return;
				}
			}
		}
		// The miss path restores by the unchanged facing 0..3.
		if (actionId == 3) {
			this.bounds[2] = oldValue;
		} else if (actionId == 2) {
			this.bounds[0] = oldValue;
		} else if (actionId == 1) {
			this.bounds[3] = oldValue;
		} else if (actionId == 0) {
			this.bounds[1] = oldValue;
		}
	}

	/**
	 * Callers must ensure carried is non-null. The object is centred in the player's current tile,
	 * for example posX 100 with tileWidth 16 gives 6*16 + 8 = 104.
	 */
	public void dropCarried() {
		setAction(actionId - 14, true);
		carried.tryEnterTerrain();
		carried.snapToGrid();
		carried.attached = false;
		carried.posX = posX / this.game.map.tileWidth * this.game.map.tileWidth + this.game.map.tileWidth / 2;
		carried.posY = posY / this.game.map.tileHeight * this.game.map.tileHeight + this.game.map.tileHeight / 2;
		carried = null;
	}

	// ===== 跟随模式 =====
	public void setLeader(Actor leader) {
		this.leader = leader;
		this.side = leader.side;
		this.terrainType = leader.terrainType;
		this.positionHistory = new int[3][6]; // x, y, 未用, terrainType, actionId, loops
		this.positionHistory[0][0] = leader.posX;
		this.positionHistory[0][1] = leader.posY;
		this.positionHistory[0][3] = leader.terrainType;
		this.positionHistory[0][4] = leader.actionId;
		this.loops = leader.loops;
		this.writeIndex = 0;
		this.historyCount = 1;
		posX = leader.posX;
		posY = leader.posY;
		readIndex = 0;
	}

	/**
	 * In mode 0 the first call after being inactive rebuilds the history, so leaving mode 2
	 * restarts the trail from the leader. Mode 1 keeps recording without reseeding. Mode 2 parks
	 * the follower on the leader and copies side and terrain once as it goes inactive.
	 */
	private void updateMode() {
		switch (mode) {
		case 0:
			if (!active) {
				active = true;
				setLeader(this.leader);
				setAction(this.leader.actionId % 8, true);
			}
			recordHistory();
			break;
		case 1:
			active = true;
			recordHistory();
			break;
		case 2:
			this.posX = this.leader.posX;
			this.posY = this.leader.posY;
			if (active) {
				this.side = this.leader.side;
				this.terrainType = this.leader.terrainType;
				active = false;
			}
			break;
		}
	}

	// 缓存领导者的位置并延迟回放
	private void recordHistory() {
		if (historyCount < 3) {
			writeIndex = (writeIndex + 1) % 3;
			this.positionHistory[writeIndex][0] = this.leader.posX;
			this.positionHistory[writeIndex][1] = this.leader.posY;
			this.positionHistory[writeIndex][3] = this.leader.terrainType;
			this.positionHistory[writeIndex][4] = this.leader.actionId % 8;
			this.positionHistory[writeIndex][5] = this.leader.loops ? 1 : 0;
			this.historyCount++;
		} else {
			this.posX = this.positionHistory[readIndex][0];
			this.posY = this.positionHistory[readIndex][1];
			this.terrainType = this.positionHistory[readIndex][3];
			this.actionId = this.positionHistory[readIndex][4];
			this.loops = this.positionHistory[readIndex][5] == 1;
			setAction(this.actionId, false);
			this.velX = leader.velX;
			this.velY = leader.velY;
			if (leader.velX == 0 && leader.velY == 0) {
				this.velX = 0;
				this.velY = 0;
			} else {
				writeIndex = readIndex;
				this.positionHistory[writeIndex][0] = this.leader.posX;
				this.positionHistory[writeIndex][1] = this.leader.posY;
				this.positionHistory[writeIndex][3] = this.leader.terrainType;
				this.positionHistory[writeIndex][4] = this.leader.actionId % 8;
				this.positionHistory[writeIndex][5] = this.leader.loops ? 1 : 0;
				readIndex = (readIndex + 1) % 3;
			}
		}
	}

	/**
	 * Needs purchase flag 4, and quiet suppresses the locked message. Turning stealth on sets mode
	 * 2 and shows linkedActors[0] in action 18 + facing. Turning it off sets mode 0, resets the
	 * other linked actors to action 0, maps linkedActors[0] back from 18..21 to 0..3 and relinks
	 * the actors.
	 */
	public void toggleStealth(boolean quiet) {
		if (GameScene.hasPurchaseFlag(4)) {
			GameScene.autoBattle = !GameScene.autoBattle;
			if (GameScene.autoBattle) {
				mode = 2;
				if (actionId < 4 && null != this.game.linkedActors[0]) {
					this.game.linkedActors[0].setAction(18 + actionId % 4, false);
				}
			} else {
				mode = 0;
				for (int i = 0; i < this.game.linkedActors.length; i++) {
					if (null != this.game.linkedActors[i] && 0 != i) {
						this.game.linkedActors[i].setAction(0, false);
					}
				}
				if (actionId >= 18 && null != this.game.linkedActors[0]) {
					this.game.linkedActors[0].setAction(actionId - 18, false);
				}
				this.game.relinkActors();
			}

			Dialog.showMessage(GameScene.game.getBufferGraphics(),
					GameScene.autoBattle ? "使用隐身术" : "关闭隐身术", 12, 1);
		} else if (!quiet) {
			Dialog.showMessage(GameScene.game.getBufferGraphics(), "可在秘籍中激活隐身术", 12, 1);
		}

	}

	/**
	 * Reapplies the current stealth state the same way as toggleStealth, without flipping it or
	 * showing a message.
	 */
	public void refreshStealth() {
		if (GameScene.autoBattle) {
			mode = 2;
			if (actionId < 4 && null != this.game.linkedActors[0]) {
				this.game.linkedActors[0].setAction(18 + actionId % 4, false);
			}
		} else {
			mode = 0;
			for (int i = 0; i < this.game.linkedActors.length; i++) {
				if (null != this.game.linkedActors[i] && 0 != i) {
					this.game.linkedActors[i].setAction(0, false);
				}
			}
			if (actionId >= 18 && null != this.game.linkedActors[0]) {
				this.game.linkedActors[0].setAction(actionId - 18, false);
			}
			this.game.relinkActors();
		}
	}
}
