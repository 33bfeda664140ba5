/*
 * Plays out battle turns one frame at a time, as step counters that move forward only when the
 * current sprite animation reaches its last frame. Each frame, updateUnits and updateEnemies read
 * every sprite's spare code and act on it. Codes 1 and 2 run the attack stages (allyAttack or
 * attack for the party, enemyAttack or enemySkillAttack for opponents). A finished action goes
 * through nextTurn or endEnemyAction, which pass control between sides by writing BattleScreen's
 * turnPhase, menuMode, state, enemyTarget and the shared allyIndex. grantRewards runs from
 * nextTurn once allEnemiesDead() holds.
 */
package unnamed;

/**
 * Drives the per-frame battle animation for both sides. allyArray[i] is paired by index with
 * BattleState.combatants[i]. The actorArray entries are the opposing units: the party attacks them,
 * and updateEnemies animates them.
 */
public final class BattleController
{
	public BattleScreen battleGame;
	/**
	 * While true, each updateUnits call moves updateSequence on by one stage, and the sequence's
	 * final stage sets it back to false.
	 */
	public boolean sequenceActive;
	/**
	 * Starts at 3 and is only ever raised, by rollDropCount() in generateDrops, which drops turn
	 * minus 3 items.
	 */
	public int turn;
	/**
	 * Flipped by updateSequence each time blinkTicks reaches 3 in stages 1 to 5.
	 */
	public boolean blinkOn;
	/**
	 * Counts frames within one sequence stage and returns to 0 whenever that stage advances.
	 */
	public int blinkTicks;
	/**
	 * Last target offset stored by moveToTarget; allyAttack stage 1 places the unit there again.
	 */
	public int targetX;
	public int targetY;
	/**
	 * One stage counter shared by updateSequence (0 to 9, then -1) and allyAttack (0 to 4), so
	 * both read and write this same field.
	 */
	public int step;
	/**
	 * In the party phase this is the acting ally; in the enemy phase it is the ally under attack.
	 * It indexes both allyArray and BattleState.combatants.
	 */
	public int allyIndex;
	/**
	 * Stage 0 to 4 of enemyAttack or enemySkillAttack; it returns to 0 when the enemy's action
	 * ends.
	 */
	public int enemyStep;
	public int[] droppedItems;
	/**
	 * Item ids that generateDrops picks from at random, one pick per dropped item.
	 */
	public static int[] spawnPool;
	public int moneyGain;
	/**
	 * One slot per combatant index; grantRewards sets a slot to 1 when that combatant's
	 * tryLevelUp() succeeds.
	 */
	public int[] levelUpFlags;
	/**
	 * Set true by grantRewards when any combatant levels up.
	 */
	public boolean anyHit;
	public int expReward;

	public BattleController(BattleScreen screen)
	{
		this.sequenceActive = false;
		// Baseline for the drop count: generateDrops drops only the amount by which turn rises
		// above 3.
		this.turn = 3;
		this.targetX = 0;
		this.targetY = 0;
		this.step = 0;
		this.allyIndex = 0;
		this.enemyStep = 0;
		this.moneyGain = 0;
		// Two slots, matching the two combatants that grantRewards loops over.
		this.levelUpFlags = new int[2];
		this.anyHit = false;
		this.expReward = 0;
		this.battleGame = screen;
	}

	/**
	 * Copies the target's offset into targetX/targetY and moves the mover onto it, so the attacker
	 * overlaps its target while it swings.
	 */
	private void moveToTarget(final Sprite2 mover, final Sprite2 target) {
		this.targetX = target.offsetX;
		this.targetY = target.offsetY;
		mover.setPosition(this.targetX, this.targetY);
	}

	public static void placeAt(final Sprite2 actor, final int n, final int n2) {
		actor.setPosition(n, n2);
	}

	// Blinks a few times, then knocks out the remaining units and ends the turn
	private void updateSequence() {
		if (this.sequenceActive) {
			switch (this.step) {
			// Stage 0 puts every ally in the power-strike pose and turns the blink on.
			case 0: {
				for (int i = 0; i < this.battleGame.allyArray.length; ++i) {
					this.battleGame.allyArray[i].powerStrikePose();
				}
				++this.step;
				this.blinkOn = true;
				break;
			}
			// Stages 1 to 5 each wait 3 frames and then flip blinkOn: false, true, false, true,
			// false. The five flips take 15 frames in all.
			case 1: {
				++this.blinkTicks;
				if (this.blinkTicks == 3) {
					++this.step;
					this.blinkTicks = 0;
					this.blinkOn = false;
					break;
				}
				break;
			}
			case 2: {
				++this.blinkTicks;
				if (this.blinkTicks == 3) {
					++this.step;
					this.blinkTicks = 0;
					this.blinkOn = true;
					break;
				}
				break;
			}
			case 3: {
				++this.blinkTicks;
				if (this.blinkTicks == 3) {
					++this.step;
					this.blinkTicks = 0;
					this.blinkOn = false;
					break;
				}
				break;
			}
			case 4: {
				++this.blinkTicks;
				if (this.blinkTicks == 3) {
					++this.step;
					this.blinkTicks = 0;
					this.blinkOn = true;
					break;
				}
				break;
			}
			case 5: {
				++this.blinkTicks;
				if (this.blinkTicks == 3) {
					++this.step;
					this.blinkTicks = 0;
					this.blinkOn = false;
					break;
				}
				break;
			}
			case 6: {
				// heal(-99999) acts as a lethal hit. With a single opponent, the step advances
				// only once actorArray[0] is active, so the sequence waits here until then.
				if (this.battleGame.twoEnemies) {
					if (this.battleGame.actorArray[0].loaded) {
						this.battleGame.actorArray[0].heal(-99999);
						this.battleGame.actorArray[0].spare = 4;
						this.battleGame.actorArray[0].updateAnimation();
					}
					if (this.battleGame.actorArray[1].loaded) {
						this.battleGame.actorArray[1].heal(-99999);
						this.battleGame.actorArray[1].spare = 4;
						this.battleGame.actorArray[1].updateAnimation();
					}
					++this.step;
					break;
				}
				if (this.battleGame.actorArray[0].loaded) {
					this.battleGame.actorArray[0].heal(-99999);
					this.battleGame.actorArray[0].spare = 4;
					this.battleGame.actorArray[0].updateAnimation();
					++this.step;
				}
				break;
			}
			// For 5 frames every opponent is held at spare 4; then all allies go back to spare 0
			// with their poses refreshed.
			case 7: {
				++this.blinkTicks;
				for (int i = 0; i < this.battleGame.actorArray.length; ++i) {
					this.battleGame.actorArray[i].spare = 4;
				}
				if (this.blinkTicks == 5) {
					++this.step;
					this.blinkTicks = 0;
					for (int i = 0; i < this.battleGame.allyArray.length; ++i) {
						this.battleGame.allyArray[i].spare = 0;
						this.battleGame.allyArray[i].refreshPose();
					}
					break;
				}
				break;
			}
			// nextTurn runs once here, and on the next frame stage 9 parks step at -1 and ends the
			// sequence.
			case 8: {
				this.nextTurn();
				++this.step;
				break;
			}
			case 9: {
				this.step = -1;
				this.sequenceActive = false;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Per-frame update of the party sprites. BattleState.combatants must be at least as long as
	 * allyArray.
	 */
	public final void updateUnits() {
		// The sequence advances before the per-ally checks run, so its pose changes are handled in
		// the same frame.
		this.updateSequence();
		for (int i = 0; i < this.battleGame.allyArray.length; ++i) {
			// The spare != 4 test means this check calls die() only once when health reaches zero
			// or below. Case 4 below still calls die() on every frame while the spare stays 4.
			if (BattleState.combatants[i].getHealth() <= 0
					&& this.battleGame.allyArray[i].spare != 4) {
				this.battleGame.allyArray[i].spare = 4;
				this.battleGame.allyArray[i].die();
			}
			switch (this.battleGame.allyArray[i].spare) {
			// Spare 5: once the animation shows its last frame, the ally goes back to rest at
			// spare 0.
			case 5: {
				if (this.battleGame.allyArray[i].currentFrame == this.battleGame.allyArray[i]
						.getFrameCount() - 1) {
					this.battleGame.allyArray[i].spare = 0;
					this.battleGame.allyArray[i].rest();
				}
				break;
			}
			// Cases 2 and 1 act on the unit at allyIndex; ally i's spare only decides whether they
			// run.
			case 2: {
				this.attack();
				break;
			}
			case 1: {
				this.allyAttack(this.battleGame.allyArray[this.allyIndex]);
				break;
			}
			case 4: {
				this.battleGame.allyArray[i].die();
				break;
			}
			// Spare 6: when the hit animation ends, recoverAlly picks the next pose from current
			// health.
			case 6: {
				if (this.battleGame.allyArray[i].currentFrame == this.battleGame.allyArray[i]
						.getFrameCount() - 1) {
					this.recoverAlly(i);
					break;
				}
				break;
			}
			// Example: with max health 90, recoverAlly puts an ally here at 30 or less, and it
			// leaves once health reaches 45.
			case 13: {
				if (BattleState.combatants[i].getHealth() >= BattleState.combatants[i].getMaxHealth() / 2) {
					this.battleGame.allyArray[i].spare = 0;
					this.battleGame.allyArray[i].rest();
				}
				break;
			}
			case 14: {
				this.battleGame.menuMode = 8;
				final BattleScreen battleGame = this.battleGame;
				// numberOffsetY drops 2 per tick until -20. Starting from 10, that takes 15 ticks.
				battleGame.numberOffsetY -= 2;
				if (this.battleGame.numberOffsetY <= -20) {
					// The item id comes from GameScreen.itemIds at itemCursor + itemScroll. It is then
					// looked up by its decimal string, matching the keys GoodsLoader writes ("0"
					// up to Num-1).
					final StageConfig item = (StageConfig) SceneManager.itemTable.goods
							.get(Integer.toString(GameScreen.itemIds[this.battleGame
									.itemCursor + this.battleGame.itemScroll]));
					// variant 1 affects allyTarget only, and variant 2 affects combatants 0 and 1.
					// Any other variant applies nothing but still ends the action.
					if (item.variant == 1) {
						BattleState.effectQueue.applyItem(
								BattleState.combatants[this.battleGame.allyTarget],
								item);
						if (BattleState.combatants[this.battleGame.allyTarget]
								.getHealth() > 0) {
							this.battleGame.allyArray[this.battleGame.allyTarget].spare = 0;
							this.battleGame.allyArray[this.battleGame.allyTarget]
									.refreshPose();
						}
					} else if (item.variant == 2) {
						// reuses the outer loop index
						for (i = 0; i < 2; ++i) {
							BattleState.effectQueue.applyItem(
									BattleState.combatants[i],
									item);
							if (BattleState.combatants[i].getHealth() > 0) {
								this.battleGame.allyArray[i].spare = 0;
								this.battleGame.allyArray[i].refreshPose();
							}
						}
					}
					// Whatever the item's variant, the ally who used it returns to spare 0.
					this.battleGame.allyArray[this.allyIndex].spare = 0;
					this.battleGame.allyArray[this.allyIndex].refreshPose();
					this.battleGame.numberOffsetY = 0;
					// Outside dual mode, or when anyHeroDead() holds, the turn passes on.
					// Otherwise the first ally's item use hands the menu to the second ally, and
					// the second ally's use ends the turn.
					if (BattleScreen.anyHeroDead()
							|| !BattleState.dualMode) {
						this.battleGame.menuMode = -1;
						this.nextTurn();
					} else {
						switch (this.allyIndex) {
						case 0: {
							++this.allyIndex;
							this.battleGame.menuMode = 0;
							break;
						}
						case 1: {
							this.battleGame.menuMode = -1;
							this.nextTurn();
							break;
						}
						default:
							break;
						}
					}
					// The item list cursor and scroll go back to the top for the next item use.
					this.battleGame.itemCursor = 0;
					this.battleGame.itemScroll = 0;
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Sets the next pose for a living ally from its health. At or below a third of max health, but
	 * above 0, it gets spare 13; otherwise it rests at spare 0. Dead combatants are left as they
	 * are. Integer division applies: max 100 gives a threshold of 33.
	 */
	public final void recoverAlly(final int n) {
		if (!BattleState.combatants[n].isDead()) {
			if ((BattleState.combatants[n].getHealth() <= BattleState.combatants[n]
					.getMaxHealth() / 3)
					& (BattleState.combatants[n].getHealth() > 0)) {
				this.battleGame.allyArray[n].spare = 13;
				this.battleGame.allyArray[n].updateAnimation();
			} else if (BattleState.combatants[n].isDead()) {
				this.battleGame.allyArray[n].spare = 4;
				this.battleGame.allyArray[n].die();
			} else {
				this.battleGame.allyArray[n].rest();
				this.battleGame.allyArray[n].spare = 0;
			}
		}
	}

	/**
	 * Runs every frame while the active ally has spare 2. runMode receives the ally, the targeted
	 * opponent and the ally's chosen skill, and a true return ends the action through nextTurn.
	 */
	private void attack() {
		if (this.battleGame.skills.runMode(this.battleGame.allyArray[this.allyIndex],
				this.battleGame.actorArray[this.battleGame.enemyTarget],
				SkillController.activeSkills[this.allyIndex][this.battleGame.skillIndex])) {
			this.nextTurn();
		}
	}

	/**
	 * With two opponents, the first living one becomes the target. In dual mode with both allies
	 * alive, allyIndex advances; at 2 it wraps to 0 and the enemy acts. If either ally is dead,
	 * the enemy acts at once. allEnemiesDead() is checked after the enemy turn has started.
	 */
	public final void nextTurn() {
		// With two opponents, the turn starts by aiming at opponent 0 unless it is dead.
		if (this.battleGame.twoEnemies) {
			if (this.battleGame.actorArray[0].isDead()) {
				this.battleGame.enemyTarget = 1;
			} else {
				this.battleGame.enemyTarget = 0;
			}
		}
		if (BattleState.dualMode) {
			if (BattleState.combatants[0].isDead()
					|| BattleState.combatants[1].isDead()) {
				this.battleGame.turnPhase = 1;
				startEnemyTurn();
			} else {
				++this.allyIndex;
				this.battleGame.turnPhase = 0;
				this.battleGame.menuMode = 0;
				if (this.allyIndex == 2) {
					this.allyIndex = 0;
					this.battleGame.turnPhase = 1;
					startEnemyTurn();
				}
			}
			// In dual mode the enemy turn may already have been started above by the time this
			// check sets state 1 and grants rewards.
			if (this.battleGame.allEnemiesDead()) {
				this.battleGame.state = 1;
				this.grantRewards(true);
			}
		} else if (this.battleGame.allEnemiesDead()) {
			this.battleGame.state = 1;
			this.grantRewards(true);
		} else {
			startEnemyTurn();
		}
	}

	/**
	 * Each stage waits for the unit's current animation to reach its last frame. Stage 0
	 * approaches the target and stage 1 swings. Stage 2 lands the hit and stands. Stage 3 walks
	 * home and stage 4 hands the turn on.
	 */
	private void allyAttack(final AllyUnit unit) {
		switch (this.step) {
		case 0: {
			this.battleGame.menuMode = -1;
			if (unit.currentFrame == unit.getFrameCount() - 1) {
				++this.step;
				unit.movePose();
				this.moveToTarget(unit, this.battleGame.actorArray[this.battleGame.enemyTarget]);
				break;
			}
			break;
		}
		case 1: {
			if (unit.currentFrame == unit.getFrameCount() - 1) {
				++this.step;
				unit.swing();
				this.moveToTarget(unit, this.battleGame.actorArray[this.battleGame.enemyTarget]);
				unit.setPosition(this.targetX, this.targetY);
				// The acting combatant's statusTimer is cleared as the swing starts.
				BattleState.combatants[this.allyIndex].statusTimer = 0;
				break;
			}
			break;
		}
		case 2: {
			final BattleScreen battleGame = this.battleGame;
			battleGame.numberOffsetY -= 2;
			// Damage lands only on the frame where currentFrame is 2. The target's reaction
			// depends on its state after heal: dead gives spare 4; a damage field above 0 gives
			// spare 6; otherwise spare 5 with walk().
			if (unit.currentFrame == 2) {
				this.battleGame.actorArray[this.battleGame.enemyTarget].heal(-BattleState.combatants[this.allyIndex]
						.attackDamage(this.battleGame.actorArray[this.battleGame.enemyTarget]));
				if (this.battleGame.actorArray[this.battleGame.enemyTarget].isDead()) {
					this.battleGame.actorArray[this.battleGame.enemyTarget].spare = 4;
					this.battleGame.actorArray[this.battleGame.enemyTarget].updateAnimation();
				} else if (this.battleGame.actorArray[this.battleGame.enemyTarget].damage > 0) {
					this.battleGame.actorArray[this.battleGame.enemyTarget].spare = 6;
					this.battleGame.actorArray[this.battleGame.enemyTarget].updateAnimation();
				} else {
					this.battleGame.actorArray[this.battleGame.enemyTarget].spare = 5;
					this.battleGame.actorArray[this.battleGame.enemyTarget].walk();
				}
				// menuMode 4 stays on from the hit until the swing animation ends.
				this.battleGame.menuMode = 4;
			}
			if (unit.currentFrame == unit.getFrameCount() - 1) {
				++this.step;
				this.battleGame.menuMode = -1;
				unit.standReady();
				break;
			}
			break;
		}
		case 3: {
			if (unit.currentFrame == unit.getFrameCount() - 1) {
				++this.step;
				unit.movePose();
				// The home slot depends on the mode: in dual mode HERO_POS or HEROINE_POS by
				// allyIndex, and otherwise SOLO_HERO_POS.
				if (BattleState.dualMode) {
					switch (this.allyIndex) {
					case 0: {
						placeAt(unit, BattleScreen.HERO_POS[0], BattleScreen.HERO_POS[1]);
						break;
					}
					case 1: {
						placeAt(unit, BattleScreen.HEROINE_POS[0], BattleScreen.HEROINE_POS[1]);
						break;
					}
					default:
						break;
					}
					break;
				}
				placeAt(unit, BattleScreen.SOLO_HERO_POS[0], BattleScreen.SOLO_HERO_POS[1]);
				break;
			}
			break;
		}
		case 4: {
			// numberOffsetY is set to 10 for the next countdown, and every party sprite's pose is
			// refreshed before the turn passes.
			if (unit.currentFrame == unit.getFrameCount() - 1) {
				// step goes back to 0 so the next ally attack starts from stage 0.
				this.step = 0;
				this.battleGame.numberOffsetY = 10;
				for (int i = 0; i < this.battleGame.allyArray.length; ++i) {
					this.recoverAlly(i);
				}
				this.nextTurn();
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Chooses the ally the enemy will hit. In dual mode this is the first living ally when
	 * anyHeroDead() holds, otherwise GameUtil.randomInRange(0, 1).
	 */
	private void startEnemyTurn() {
		if (BattleState.dualMode) {
			if (BattleScreen.anyHeroDead()) {
				if (BattleState.combatants[0].isDead()) {
					this.allyIndex = 1;
				} else {
					this.allyIndex = 0;
				}
			} else {
				this.allyIndex = GameUtil.randomInRange(0, 1);
			}
		} else {
			this.allyIndex = 0;
		}
		// The chosen opponent's spare becomes 1 or 2, and that is what updateEnemies routes on.
		chooseAction(this.battleGame.actorArray[this.battleGame.enemyTarget]);
	}

	/**
	 * Follows the same five stages as allyAttack, in the other direction. attack(combatant, 0) in
	 * stage 1 fills the enemy's damage field, and on frame 2 of stage 2 that value is taken from
	 * the ally's HP.
	 */
	private void enemyAttack(final Unit enemy) {
		switch (this.enemyStep) {
		case 0: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.movePose();
				this.moveToTarget(enemy, this.battleGame.allyArray[this.allyIndex]);
				break;
			}
			break;
		}
		case 1: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.swing();
				this.moveToTarget(enemy, this.battleGame.allyArray[this.allyIndex]);
				enemy.attack(BattleState.combatants[this.allyIndex], 0);
				break;
			}
			break;
		}
		case 2: {
			final BattleScreen battleGame = this.battleGame;
			battleGame.numberOffsetY -= 2;
			if (enemy.currentFrame == 2) {
				// The ally reacts as opponents do in allyAttack: dead gives spare 4, positive
				// damage gives spare 6 with takeHit(), and zero damage gives spare 5 with
				// shrugOff().
				BattleState.combatants[this.allyIndex].changeHp(-this.battleGame.actorArray[this.battleGame.enemyTarget].damage);
				if (BattleState.combatants[this.allyIndex].isDead()) {
					this.battleGame.allyArray[this.allyIndex].spare = 4;
					this.battleGame.allyArray[this.allyIndex].refreshPose();
				} else if (this.battleGame.actorArray[this.battleGame.enemyTarget].damage > 0) {
					this.battleGame.allyArray[this.allyIndex].spare = 6;
					this.battleGame.allyArray[this.allyIndex].takeHit();
				} else {
					this.battleGame.allyArray[this.allyIndex].spare = 5;
					this.battleGame.allyArray[this.allyIndex].shrugOff();
				}
				// turnPhase 1 and enemyAction 2 last from the hit until the swing ends, when
				// enemyAction goes back to 0.
				this.battleGame.turnPhase = 1;
				this.battleGame.enemyAction = 2;
			}
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				this.battleGame.enemyAction = 0;
				++this.enemyStep;
				enemy.standReady();
				break;
			}
			break;
		}
		case 3: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.movePose();
				this.returnToPosition(enemy);
				break;
			}
			break;
		}
		case 4: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				// numberOffsetY is reset to 10, the starting height for the next damage-number
				// countdown.
				this.battleGame.numberOffsetY = 10;
				enemy.spare = 0;
				enemy.idle();
				this.enemyStep = 0;
				this.endEnemyAction();
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	// Moves an enemy back to its slot after attacking
	private void returnToPosition(final Unit enemy) {
		// With BattleSetup.scripted the enemy always returns to SOLO_ENEMY_POS. Otherwise enemyTarget
		// and ptn() choose the slot, and any ptn() value other than 1 or 2 leaves the
		// enemy where it is.
		if (!BattleSetup.scripted) {
			if (this.battleGame.enemyTarget == 0) {
				if (this.battleGame.twoEnemies) {
					switch (this.battleGame.ptn()) {
					case 1: {
						placeAt(enemy, BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
						break;
					}
					case 2: {
						placeAt(enemy, BattleScreen.ENEMY_POS_1[0], BattleScreen.ENEMY_POS_1[1]);
						break;
					}
					default:
						break;
					}
				} else {
					placeAt(enemy, BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
				}
			}
			if (this.battleGame.enemyTarget == 1) {
				switch (this.battleGame.ptn()) {
				case 1: {
					placeAt(enemy, BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
					break;
				}
				case 2: {
					placeAt(enemy, BattleScreen.ENEMY_POS_2[0], BattleScreen.ENEMY_POS_2[1]);
					break;
				}
				default:
					break;
				}
			}
		} else {
			placeAt(enemy, BattleScreen.SOLO_ENEMY_POS[0], BattleScreen.SOLO_ENEMY_POS[1]);
		}
	}

	/**
	 * Per-frame update of the opponent sprites, driven by each one's spare code in the same way
	 * updateUnits drives the party.
	 */
	public final void updateEnemies() {
		for (int i = 0; i < this.battleGame.actorArray.length; ++i) {
			if (this.battleGame.actorArray[i].health <= 0
					&& this.battleGame.actorArray[i].spare != 4) {
				this.battleGame.actorArray[i].spare = 4;
				this.battleGame.actorArray[i].die();
			}
			switch (this.battleGame.actorArray[i].spare) {
			case 5: {
				if (this.battleGame.actorArray[i].currentFrame == this.battleGame.actorArray[i]
						.getFrameCount() - 1) {
					this.battleGame.actorArray[i].spare = 0;
					this.battleGame.actorArray[i].idle();
					break;
				}
				break;
			}
			// loaded turns false only once the death animation has reached its last frame and the
			// unit is dead; updateSequence stage 6 checks this flag.
			case 4: {
				if (this.battleGame.actorArray[i].currentFrame == this.battleGame.actorArray[i]
						.getFrameCount() - 1 && this.battleGame.actorArray[i].isDead()) {
					this.battleGame.actorArray[i].loaded = false;
				}
				break;
			}
			// Cases 2 and 1 animate the opponent at enemyTarget, whichever opponent i has the
			// spare code.
			case 2: {
				this.enemySkillAttack(this.battleGame.actorArray[this.battleGame.enemyTarget]);
				break;
			}
			case 1: {
				this.enemyAttack(this.battleGame.actorArray[this.battleGame.enemyTarget]);
				break;
			}
			// The timers are checked in the order slow, stun, freeze, and each later match
			// overwrites spare. So freeze (10) beats stun (11), which beats slow (9). Example:
			// stunTimer 2 with freezeTimer 1 leaves spare 10.
			case 0: {
				if (this.battleGame.actorArray[i].slowTimer > 0) {
					this.battleGame.actorArray[i].spare = 9;
					this.battleGame.actorArray[i].updateAnimation();
				}
				if (this.battleGame.actorArray[i].stunTimer > 0) {
					this.battleGame.actorArray[i].spare = 11;
					this.battleGame.actorArray[i].updateAnimation();
				}
				if (this.battleGame.actorArray[i].freezeTimer > 0) {
					this.battleGame.actorArray[i].spare = 10;
					this.battleGame.actorArray[i].updateAnimation();
					break;
				}
				break;
			}
			case 6: {
				if (this.battleGame.actorArray[i].spare == 6
						&& this.battleGame.actorArray[i].currentFrame == this.battleGame.actorArray[i]
								.getFrameCount() - 1) {
					this.battleGame.actorArray[i].idle();
					this.battleGame.actorArray[i].spare = 0;
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Differs from enemyAttack in a few ways: it uses skillSwing() with attack mode 1, the hit
	 * lands on frame 1, and any surviving ally plays takeHit() even at zero damage.
	 */
	private void enemySkillAttack(final Unit enemy) {
		switch (this.enemyStep) {
		case 0: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.movePose();
				this.moveToTarget(enemy, this.battleGame.allyArray[this.allyIndex]);
				break;
			}
			break;
		}
		case 1: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.skillSwing();
				this.moveToTarget(enemy, this.battleGame.allyArray[this.allyIndex]);
				enemy.attack(BattleState.combatants[this.allyIndex], 1);
				break;
			}
			break;
		}
		case 2: {
			final BattleScreen battleGame = this.battleGame;
			battleGame.numberOffsetY -= 2;
			if (enemy.currentFrame == 1) {
				BattleState.combatants[this.allyIndex].changeHp(-this.battleGame.actorArray[this.battleGame.enemyTarget].damage);
				if (BattleState.combatants[this.allyIndex].isDead()) {
					this.battleGame.allyArray[this.allyIndex].spare = 4;
					this.battleGame.allyArray[this.allyIndex].refreshPose();
				} else {
					this.battleGame.allyArray[this.allyIndex].spare = 6;
					this.battleGame.allyArray[this.allyIndex].takeHit();
				}
				this.battleGame.turnPhase = 1;
				this.battleGame.enemyAction = 2;
			}
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				this.battleGame.enemyAction = 0;
				++this.enemyStep;
				enemy.standReady();
				break;
			}
			break;
		}
		case 3: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				++this.enemyStep;
				enemy.movePose();
				this.returnToPosition(enemy);
				break;
			}
			break;
		}
		case 4: {
			if (enemy.currentFrame == enemy.getFrameCount() - 1) {
				this.battleGame.numberOffsetY = 10;
				enemy.spare = 0;
				enemy.idle();
				// allyIndex is cleared before endEnemyAction, which clears it again and may then
				// pick a new ally target.
				this.allyIndex = 0;
				this.enemyStep = 0;
				this.endEnemyAction();
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Runs after each enemy action, and checkBattleOver() comes before any turn advance. With two
	 * opponents and anyEnemyDead() false, enemyTarget 0 acts and then 1; at 2 it wraps and
	 * control returns to the player in phase 0.
	 */
	private void endEnemyAction() {
		this.allyIndex = 0;
		if (this.battleGame.twoEnemies) {
			// If one opponent is dead, the living one becomes enemyTarget and control goes
			// straight back to the player; this branch does not set statusTick.
			if (this.battleGame.anyEnemyDead()) {
				if (this.battleGame.actorArray[0].isDead()) {
					this.battleGame.enemyTarget = 1;
				} else {
					this.battleGame.enemyTarget = 0;
				}
				if (this.checkBattleOver()) {
					return;
				}
				this.battleGame.state = 0;
				this.battleGame.turnPhase = 0;
				this.battleGame.menuMode = 0;
			} else {
				if (this.checkBattleOver()) {
					return;
				}
				// Both opponents alive: the target moves from 0 to 1, so the second opponent acts
				// next; reaching 2 ends the enemy phase.
				++this.battleGame.enemyTarget;
				if (this.battleGame.enemyTarget == 2) {
					this.battleGame.enemyTarget = 0;
					if (BattleState.dualMode && BattleState.combatants[0].isDead()) {
						this.allyIndex = 1;
					} else {
						this.allyIndex = 0;
					}
					this.battleGame.statusTick = true;
					this.battleGame.state = 0;
					this.battleGame.turnPhase = 0;
					this.battleGame.menuMode = 0;
				} else {
					// The second opponent picks its own ally target and starts its attack.
					this.pickAllyTarget();
					chooseAction(this.battleGame.actorArray[this.battleGame.enemyTarget]);
				}
			}
		} else {
			if (this.checkBattleOver()) {
				return;
			}
			if (BattleState.dualMode && BattleState.combatants[0].isDead()) {
				this.allyIndex = 1;
			} else {
				this.allyIndex = 0;
			}
			this.battleGame.statusTick = true;
			this.battleGame.state = 0;
			this.battleGame.turnPhase = 0;
			this.battleGame.menuMode = 0;
		}
	}

	/**
	 * Returns true when BattleScreen.allHeroesDead() holds. With BattleSetup.scripted, a negative
	 * sceneId and zdId 0, it exits the battle; otherwise it sets phase 2.
	 */
	private boolean checkBattleOver() {
		if (BattleScreen.allHeroesDead()) {
			if ((BattleSetup.scripted & MainCanvas.sceneId < 0) & BattleSetup.zdId == 0) {
				this.battleGame.finish();
				BattleState.combatants[0].allocation();
				return true;
			}
			this.battleGame.state = 2;
			return true;
		}
		return false;
	}

	/**
	 * Picks the ally for the second opponent's attack: ally 1 if ally 0 is dead, a random ally if
	 * both live, and otherwise 0. Outside dual mode it is always 0.
	 */
	private void pickAllyTarget() {
		if (BattleState.dualMode) {
			if (BattleState.combatants[0].isDead()) {
				this.allyIndex = 1;
			} else if (!BattleState.combatants[1].isDead()) {
				this.allyIndex = GameUtil.randomInRange(0, 1);
			} else {
				this.allyIndex = 0;
			}
		} else {
			this.allyIndex = 0;
		}
	}

	/**
	 * The skill attack (spare 2) needs the enemy's current animation to be done and a roll below 9
	 * from randomInRange(0, 10); any other case gives the basic attack (spare 1). updateAnimation
	 * then applies the new spare.
	 */
	private static void chooseAction(final Unit enemy) {
		final int roll = GameUtil.randomInRange(0, 10);
		if (enemy.isAnimationDone() && roll < 9) {
			enemy.spare = 2;
		} else {
			enemy.spare = 1;
		}
		enemy.updateAnimation();
	}

	/**
	 * Whenever rollDropCount gives more than zero, the pool must hold at least one id, because
	 * generateDrops indexes it by a random position.
	 */
	public static void setSpawnPool(final int[] pool) {
		BattleController.spawnPool = pool;
	}

	/**
	 * Maps a roll from randomInRange(0, 100) to a drop count: under 10 gives 3, 10 to 19 gives 2,
	 * 20 to 59 gives 1, and anything else gives 0.
	 */
	private static int rollDropCount() {
		int n;
		if ((((n = GameUtil.randomInRange(0, 100)) >= 0) & n < 10) != false) {
			n = 3;
		} else {
			if ((n >= 10) & n < 20) {
				n = 2;
			} else { if ((n >= 20) & n < 60) {
				return 1;
			}
			n = 0;
			}
		}
		return n;
	}

	/**
	 * Worked example: combatant 0 at level 10 gives 100 / 8 + 5 = 17. Shifting left by 2
	 * multiplies by 4, giving 68 when avoidBought is set or MoveController.level is 4.
	 */
	private static int calcMoneyGain() {
		int i = 0;
		i = BattleState.combatants[0].level * BattleState.combatants[0].level / 8
				+ 5;
		if (i <= 0) {
			i = 1;
		}
		if (BattleState.avoidBought | MoveController.level == 4) {
			i <<= 2;
		}
		return i;
	}

	/**
	 * Each dropped id is chosen independently from spawnPool, so repeats are possible, and each
	 * one is added to the item manager with a count of 1.
	 */
	private void generateDrops() {
		this.turn += rollDropCount();
		if (this.turn - 3 > 0) {
			this.droppedItems = new int[this.turn - 3];
			for (int i = 0; i < this.droppedItems.length; ++i) {
				final int index = GameUtil.randomInRange(0, BattleController.spawnPool.length - 1);
				this.droppedItems[i] = BattleController.spawnPool[index];
			}
			for (int j = 0; j < this.droppedItems.length; ++j) {
				BattleState.effectQueue.addItemById(this.droppedItems[j], 1);
			}
		}
	}

	/**
	 * Drops are skipped when BattleSetup.scripted. With b set, moneyGain goes to BattleState.score, and
	 * the opponents' value goes to the combatants as exp.
	 */
	private void grantRewards(final boolean b) {
		if (!BattleSetup.scripted) {
			this.generateDrops();
		}
		if (b) {
			this.moneyGain = calcMoneyGain();
			if (this.battleGame.twoEnemies) {
				// Two opponents: the sum of their values, halved in dual mode with a floor of 1.
				// Example: 7 + 6 = 13 becomes 6.
				this.expReward = this.battleGame.actorArray[0].value + this.battleGame.actorArray[1].value;
				if (BattleState.dualMode) {
					this.expReward /= 2;
					if (this.expReward <= 0) {
						this.expReward = 1;
					}
				}
			} else {
				// One opponent in dual mode: the value grows by half and is then halved. Example:
				// 10 becomes 15 and then 7.
				this.expReward = this.battleGame.actorArray[0].value;
				if (BattleState.dualMode) {
					this.expReward += this.expReward / 2;
					this.expReward /= 2;
					if (this.expReward <= 0) {
						this.expReward = 1;
					}
				}
			}
			// The reward is multiplied by 4 when expBoost is set or MoveController.mode is 4.
			if (BattleState.expBoost | MoveController.mode == 4) {
				this.expReward *= 4;
			}
			// A combatant above levelCap gets no exp, and expReward is set to 0. In dual mode, a 0
			// set for combatant 0 is also what combatant 1 receives.
			if (BattleState.dualMode) {
				if (BattleState.combatants[0].level <= BattleState.levelCap) {
					BattleState.combatants[0].addExp(this.expReward);
				} else {
					this.expReward = 0;
				}
				if (BattleState.combatants[1].level <= BattleState.levelCap) {
					BattleState.combatants[1].addExp(this.expReward);
				} else {
					this.expReward = 0;
				}
			} else if (BattleState.combatants[0].level <= BattleState.levelCap) {
				BattleState.combatants[0].addExp(this.expReward);
			} else {
				this.expReward = 0;
			}
			// Money goes to the score whenever b is true, even if the exp was capped away.
			BattleState.score += this.moneyGain;
			for (int i = 0; i < BattleState.combatants.length; ++i) {
				if (BattleState.combatants[i].tryLevelUp()) {
					this.anyHit = true;
					this.levelUpFlags[i] = 1;
				}
			}
		}
		// MoveController.mode and level go back to 1 on every call, whether or not b is set, so
		// the money and exp multipliers last for one battle.
		MoveController.mode = 1;
		MoveController.level = 1;
	}

	/**
	 * Clears the reward totals, level-up data and ally-attack progress between battles;
	 * System.gc() only asks the VM to collect.
	 */
	public final void reset() {
		this.expReward = 0;
		this.anyHit = false;
		this.levelUpFlags = null;
		this.targetX = 0;
		this.targetY = 0;
		this.step = 0;
		this.allyIndex = 0;
		this.moneyGain = 0;
		System.gc();
	}
}
