/**
 * A game object in a singly linked list (firstUnit, then next). kind selects the per-frame
 * behaviour, and -1 marks the unit for unlinking.
 */
final class Unit implements GameConstants {
	Unit next;
	private Unit chaseTarget;
	public static Unit[] units = new Unit[11];
	int delayTimer = 0;
	private static boolean paused = false;
	private static int idleOffset = -20;
	private static boolean dead;
	static int frame;
	static  int kills;
	static int activeCount;
	static int sectorTableL;
	static boolean cancelRequested;
	private static boolean debugEnabled = false;
	public static boolean enabled = false;
	private static int counterA = 0;
	private static int counterB = 0;
	int kind = -1;
	int id;
	int flags;
	int posX;
	int posY;
	private int priority;
	int anchorX = 0;
	private int cachedX = -1;
	private int targetIndex = -1;
	int[] bounds;
	int[] params;
	private int[] routeBuffer;
	int spriteIndex = -1;
	private int actionTimer = 0;
	int animFrame2 = 0;
	int drawY;
	private static boolean[] blockedCells = null;
	static FrameSource[] sprites = null;
	private static boolean[] blockedFlags = null;
	private static int[] cellCost = null;
	static FrameSource[] sprites2 = null;
	private static boolean[] cellBlocked = null;
	private static boolean[] cellLit = null;
	private static int[] cachedBounds = null;
	SoundManager sprite;
	private int direction;
	int velX;
	int velY;
	int state;
	int health;
	int maxHealth;
	private byte animFlags;
	public static final int[] DIRECTION_STEPS;
	private int barColour;
	private static byte[] cellFlags;
	static final byte[] byteTable;
	public static Unit firstUnit;
	int stateFlags = 0;
	private static int[][] unitTable;
	public static boolean inputLocked;
	public static boolean blinking;
	public static boolean hasTarget;
	public static boolean dialogOpen;
	private Unit target = null;
	private static short[] costs;
	static int[] cellBuffer;
	public int[] baseValues;
	Unit leader;
	Unit linkedUnit;
	private static int[] counts;
	private static int[] altHotkeys;
	Unit heldItem;
	private int[] nextTarget = null;
	private int[] altTargets = null;
	private int[] carried = null;
	private Unit guardTarget;
	private SoundManager hero;
	private int respawnTimer = 3000;
	private int pathMode;
	private short[] costs2 = null;
	private int currentPart = 0;
	private int idleTimer = 0;
	private int cooldown2 = 0;
	private int lockDepth = 0;
	private int lastSeenTick = 0;
	private int lastSightTick = 0;
	private int aimBonus = 0;
	public static int globalTimer;
	private int alertLevel = -1;
	private Unit lastPursued = null;
	private Unit partner = null;
	private Unit homeEntity = null;
	private int partnerTicks = 0;
	private int lastMoveTick;
	private int[] pathStart = null;
	private int[] pathEnd = null;
	private static Unit chaseTarget3;
	private int retryTicks = -1;
	private int idleTimer2 = 0;
	private int hitTime = 0;
	public int[] hits = null;
	private static boolean dirty2;
	static int frameCounter;
	private static short defaultSprite;
	public static int bonusCount;
	public static int bonusLimit;
	private boolean clipped = false;
	private static Unit hoverTarget;

	/**
	 * Runs one frame for this unit, chosen by kind. Any kind that is not handled just falls
	 * through to finishStep.
	 */
	private void updateState() {
		// Bit 0x40000 is set while this update runs. Bit 0x2000000 is cleared on every entry (mask
		// 0xfdffffff).
		stateFlags |= 0x40000;
		stateFlags &= 0xfdffffff;

		// Off-screen units of other players are only stepped, not updated.
		if (!isOnScreen() && kind != 3 && kind != -1 && id != GameController.gameData.id && (stateFlags & 0x20000) == 0) {
			finishStep();
			// The early exit clears 0x40000 itself before returning.
			stateFlags &= ~0x40000;
			// With 0x1000000 set, the skipped unit is still marked for removal.
			if ((stateFlags & 0x1000000) != 0)
				this.kind = -1;
			return;
		}

		// Throughout: flag 0x2 without 0x200 means the unit is frozen this frame.
		switch (kind) {
		case -102: {
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) == 0 || (stateFlags & 0x200) != 0) {
				resetPosition();
			}
			// Returns without reaching finishStep at the end of this method. Case 12 does the
			// same.
			return;
		}
		case -101: {
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			updateMotion(this);
			break;
		}
		case -100: {
			// Explosion particle.
			if (!isOnScreen()) {
				this.kind = -1;
				break;
			}
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			Unit explosion = null;
			// Sequence chain: 0 counts down params[0], then plays 5. 5 removes the unit and
			// decrements explosionCount (never below zero). 1 goes to 2, and 3 goes to 4, once
			// finished. 2 reloads params[0] from 5..25 and plays 0. 4 reloads it from 10..30 and
			// plays 2.
			switch (sprite.getSequence()) {
			case 0: {
				explosion = this;
				if (explosion.params[0] > 0) {
					explosion.params[0]--;
				} else {
					explosion.sprite.play(5, 1);
				}
				break;
			}
			case 1: {
				explosion = this;
				if (!explosion.sprite.isFinished())
					break;
				explosion.sprite.play(2, -1);
				break;
			}
			case 2: {
				explosion = this;
				if (explosion.params[0] > 0) {
					explosion.params[0]--;
				} else {
					explosion.params[0] = GameController.randomRange(5, 25);
					explosion.sprite.play(0, -1);
				}
				break;
			}
			case 3: {
				explosion = this;
				if (!explosion.sprite.isFinished())
					break;
				explosion.sprite.play(4, -1);
				break;
			}
			case 4: {
				explosion = this;
				if (explosion.params[0] > 0) {
					explosion.params[0]--;
				} else {
					explosion.params[0] = GameController.randomRange(10, 30);
					explosion.sprite.play(2, -1);
				}
				break;
			}
			case 5: {
				explosion = this;
				if (explosion.sprite.isFinished()) {
					explosion.stateFlags &= ~0x8;
					explosion.kind = -1;
					if (GameController.explosionCount > 0)
						GameController.explosionCount--;
				}
				break;
			}
			}
			break;
		}
		case -10:
		case -5: {
			if (!isOnScreen()) {
				this.kind = -1;
				break;
			}
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			stepActor(this);
			break;
		}
		case -9:
		case -4: {
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			updateGrenade(this);
			break;
		}
		case -6: {
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			Unit unit = this;
			if (!checkAhead(unit.bounds, GameController.boundsTable))
				unit.kind = -1;
			break;
		}
		case -1:
			unlink();
			break;
		case 0: {
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			animateBob(this);
			break;
		}
		case 1: {
			if (params[4] > 1)
				params[4]--;
			if (params[5] > 0) {
				Unit carrier = findById(params[5]);
				if (params[6] == 0 && params[7] == 0)
					saveOffset(carrier);
				if (carrier != null)
					restoreOffset(carrier);
			}
			if (spriteIndex == 1)
				refreshBounds();
			break;
		}
		case 2: {
			if (sprite != null) {
				sprite.advance(GameController.frameDelta);

				if ((stateFlags & 0x400000) != 0) {
					// Only drawn on top while it is the hovered unit.
					Unit effect = this;
					if (hoverTarget == null) {
						// With nothing hovered, the reset runs only while priority is still 0, so
						// it happens once.
						if (effect.priority == 0) {
							effect.priority = -3;
							effect.clipped = false;
						}
					} else {
						if (hoverTarget.id == effect.id) {
							effect.priority = 0;
						} else {
							effect.priority = -3;
							effect.clipped = false;
						}
					}
				}
				// Removed when its sequence finishes outside the frozen state, or when hero
				// finishes.
				if (((stateFlags & 0x2) == 0 || (stateFlags & 0x200) != 0) && sprite.isFinished()) {
					kind = -1;
				}

				if (hero != null && hero.isFinished())
					kind = -1;

				if (params[6] > 0 && sprite != null) {
					Unit owner = findById(params[6]);
					// The offset is captured only while both stored values are zero, so it is
					// taken once and then reused.
					if (params[7] == 0 && params[8] == 0)
						saveOffset(owner);
					if (owner != null) {
						restoreOffset(owner);
						// Owned by the player, so flag 0x20000 keeps it updating off screen.
						if (owner.id == GameController.gameData.id)
							stateFlags |= 0x20000;
					}
				}
			}
			break;
		}
		case 3:
			SoundManager.paintDefault();
			break;
		case 4: {
			// Trigger zone.
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			Unit zone = this;

			if (params[0] != 6 && zone.params[0] != 7 && zone.params[0] != 8 && (zone.flags & 0x1000) != 0) {
				int targetX = 0;
				int targetY = 0;
				Unit anchor;

				if ((anchor = findById(zone.params[14])) != null) {
					// Recentres the box on the anchor. params[1] and params[2] are full pixel
					// sizes, halved and shifted into fixed point. Example: params[1] = 40 gives a
					// half width of 20 << 8 = 5120.
					zone.bounds[0] = anchor.posX - (zone.params[1] >> 1 << 8);
					zone.bounds[1] = anchor.posY - (zone.params[2] >> 1 << 8);
					zone.bounds[2] = anchor.posX + (zone.params[1] >> 1 << 8);
					zone.bounds[3] = anchor.posY + (zone.params[2] >> 1 << 8);
					zone.posX = anchor.posX - (zone.params[1] >> 1 << 8);
					zone.posY = anchor.posY - (zone.params[2] >> 1 << 8);
				}

				if (zone.params[4] > 0) {
					Unit tracked;
					// If the tracked id is not found, the test below compares (0,0) against the
					// box.
					if ((tracked = findById(zone.params[4])) != null) {
						targetX = tracked.posX;
						targetY = tracked.posY;
						// Kind 7 is tested by its top bound instead of its position.
						if (tracked.kind == 7)
							targetY = tracked.bounds[1];
					}
				} else {
					targetX = GameController.gameData.posX;
					targetY = GameController.gameData.posY;
				}

				// Flag 0x4000 is cleared whenever the target is outside. runAction is only reached
				// inside, outside modes 1 and 2, and, when tracking the player, only while the
				// player has health.
				if (targetX < zone.bounds[0]) {
					zone.flags &= ~0x4000;
				} else if (targetX > zone.bounds[2]) {
					zone.flags &= ~0x4000;
				} else {
					if (targetY < zone.bounds[1]) {
						zone.flags &= ~0x4000;
					} else if (targetY > zone.bounds[3]) {
						zone.flags &= ~0x4000;
					} else if (GameController.mode != 2 && GameController.mode != 1 && (zone.params[4] > 0 || GameController.gameData.health > 0)) {
						runAction(zone);
					}
				}
			}
			break;
		}
		case 5: {
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			reorderByPosition(this);
			if (!GameController.cinematicActive) {
				updatePlayer(this);
				if (GameController.activeId == id) {
					if (GameController.shieldTime > 0)
						GameController.shieldTime -= GameController.frameDelta;
				}
			} else {
				if ((stateFlags & 0x200) != 0) {
					resetPosition2();
				}
				// Finishing sequence 145 during a cinematic ends the level.
				if (sprite.getSequence() == 145 && sprite.isFinished()) {
					GameController.gameData.resetState();
					GameController.gameData.state = 1;
					GameController.levelDone = true;
					updatePlayer(this);
				} else if ((GameController.gameData2.params[1] & 0xff) != 0) {
					updatePlayer(this);
				}
			}
			break;
		}
		case 6:
		case 11: {
			if (params[7] != -1) {
				Unit target5;
				target5 = findById(params[7]);
				if (params[8] == 0 && params[9] == 0)
					saveOffset(target5);
				if (target5 != null) {
					restoreOffset(target5);
				}
			}
			// In mode 1, sequences 10 to 14 are reset to sequence 0. The exception is ids 94 and
			// 96 on level 0.
			if ((GameController.mode == 1) && sprite.getSequence() >= 10 && sprite.getSequence() < 15) {
				if (GameController.levelCounter != 0 || (id != 96 && id != 94)) {
					stepFrame(0, -1);
				}
			}
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			reorderByPosition(this);
			if (GameController.cinematicActive) {
				if ((stateFlags & 0x200) != 0) {
					resetPosition2();
				}
				break;
			}
			// Control runs only without flag 0x1, unless params[16] == 1, and never in modes 1 or
			// 5 or above level 9.
			if ((stateFlags & 0x1) == 0 || (params[16] == 1))
				if ((GameController.mode != 1) && (GameController.mode != 5)) {
					Unit actor = this;
					if (GameController.levelCounter <= 9) {
						// When globalTimer has run down, pursuit memory and flag 0x2000 are
						// dropped.
						if (globalTimer <= 0) {
							actor.stateFlags &= ~0x2000;
							actor.lastPursued = null;
						}

						switch (actor.kind) {
						case 6: {
							Unit enemy = actor;
							if ((enemy.stateFlags & 0x1000) == 0) {
								// A pending 0x10000 takes priority over a hit (0x10) in the same
								// frame. The hit flag is then handled on a later frame.
								if ((enemy.stateFlags & 0x10000) != 0) {
									enemy.stateFlags &= ~0x10000;
									enemy.applyAction(17);
								} else if ((enemy.stateFlags & 0x10) != 0) {
									// Took a hit: stagger, or die when out of health.
									if (enemy.partner != null)
										enemy.partnerTicks++;
									// The stagger is skipped in state 15. lockDepth is set to the
									// sequence length and counts down once per frame at the end of
									// this block.
									if (enemy.health > 0) {
										if (enemy.state != 15) {
											enemy.applyAction(5);
											enemy.lockDepth = enemy.sprite.getFrameCount();
										}
									} else {
										// Death clears bit 0x8000000 before applying action 7.
										enemy.stateFlags &= 0xf7ffffff;
										enemy.applyAction(7);
										enemy.stepFrame(38, 1);
										enemy.lockDepth = enemy.sprite.getFrameCount();
									}
									enemy.stateFlags &= ~0x10;
								} else {
									if (GameController.gameData.state == 1) {
										enemy.stateFlags &= 0xf7ffffff;
									}
									if ((enemy.stateFlags & 0x8) != 0) {
										// On level 0, with the player inside these coordinate
										// limits, units with id above 10000 are forced back to
										// state 1 each frame unless in state 7.
										if (GameController.levelCounter == 0 && GameController.gameData.posY < 40000
												&& GameController.gameData.posX < 200000 && enemy.id > 10000 && enemy.state != 7) {
											enemy.state = 1;
										}
										switch (enemy.state) {
										case 1: {
											if (enemy.nearPlayer(6144) || (GameController.gameData2.params[1] & 0xff) != 0) {
												enemy.direction = enemy.distanceTo(GameController.gameData.posX, GameController.gameData.posY, true);
												enemy.applyAction(1);
											}
											if (enemy.seesPlayer()) {
												if (enemy.hasStopFlag()) {
													enemy.applyAction(16);
													break;
												}
												if (enemy.checkNext()) {
													enemy.applyAction(14);
													break;
												}
												enemy.applyAction(2);
												break;
											}
											if (enemy.params[4] != 0)
												enemy.think();
											if (!enemy.inAlarmRange() && !enemy.hasFlagInRange(enemy.params[5])) {
												enemy.stepMovement();
												break;
											}
											enemy.startAction();
											break;
										}
										case 2: {
											switch (enemy.pathMode) {
											case 0: {
												if (enemy.guardTarget != null && (enemy.guardTarget.stateFlags & 0x8) != 0
														&& enemy.hero.getSequence() != 3 && !enemy.hero.isFinished()) {
													enemy.lastSightTick = GameController.tick;
													break;
												}
												if (!enemy.seesPlayer()) {
													if (enemy.params[7] != -1 && enemy.params[7] < 10000) {
														enemy.applyAction(1);
														break;
													}
													if (enemy.lastPursued != null) {
														enemy.direction = (byte) GameController.directionBetween(new int[] {
																enemy.lastPursued.posX, enemy.lastPursued.posY
														}, new int[] {
																enemy.posX, enemy.posY
														});
													}
													if (enemy.hasTrait(1) && globalTimer > 50) {
														enemy.applyAction(4);
														break;
													}
													if (enemy.hasTrait(2)) {
														if (enemy.hits == null) {
															enemy.hits = new int[] { enemy.posX, enemy.posY };
														} else {
															enemy.hits[0] = enemy.posX;
															enemy.hits[1] = enemy.posY;
														}
														enemy.applyAction(12);
														break;
													}
													if (enemy.checkNext()) {
														enemy.hits = new int[] { enemy.posX, enemy.posY };
														enemy.applyAction(12);
														break;
													}
													enemy.applyAction(10);
													enemy.cooldown2 = 100;
													break;
												}
												enemy.lastPursued = GameController.gameData;
												// Alert the other members of this group once.
												if (enemy.alertLevel >= 0 && enemy.alertLevel < 2 && GameController.gameData != null
														&& !dirty2) {
													dirty2 = true;
													for (Unit other = firstUnit; other != null; other = other.next) {
														// This depends only on the alerting enemy, so it has
														// the same value for every member.
														int alerted = (enemy.stateFlags & 8) != 0 ? 1 : 0;
														if (other != null && other != enemy && alerted != 0
																&& other.kind == 6 && other.state != 7
																&& other.params[5] == enemy.params[5]
																&& other.state != 4 && (other.state != 12
																&& other.state != 5 && other.state != 10
																&& other.state != 15 && other.state != 14
																|| other.alertLevel <= 0)) {
															if (other.hasTrait(2)) {
																other.hits = new int[] { enemy.posX, enemy.posY };
																other.applyAction(12);
															} else if (other.hasTrait(1)) {
																other.lastPursued = GameController.gameData;
																other.applyAction(4);
															} else if (other.hasTrait(16)) {
																other.applyAction(2);
															}
														} else if (other != null && other != enemy
																&& alerted != 0 && other.kind == 11
																&& other.state != 5 && other.state != 1
																&& other.state != 2 && other.alertLevel == 0) {
															other.direction = enemy.aimDirection(new int[] {
																	GameController.gameData.posX, GameController.gameData.posY
															}, new int[] {
																	other.posX, other.posY
															});
															other.direction = other.wrapDirection(other.direction);
															other.setTurretState(6);
														}
													}
												}
												if (enemy.nearPlayer(6144)) {
													Unit player = GameController.gameData;
													if (enemy.isSequence(5) && !enemy.sprite.isFinished()) {
														break;
													}
													if (enemy.isSequence(59) && enemy.sprite.isFinished()) {
														player.applyHit(enemy, 20);
													}
													enemy.direction = (byte) GameController.directionTo(player.posX, player.posY, enemy.posX,
															enemy.posY);
													enemy.stepFrame(59, 1);
													meleeStrike(enemy);
													break;
												}
												if (enemy.nextTarget != null
														&& (!enemy.isSequence(5) || enemy.sprite.isFinished())) {
													Unit player = GameController.gameData;
													enemy.direction = (byte) GameController.directionTo(player.posX, player.posY, enemy.posX,
															enemy.posY);
													if (enemy.tryPickTarget(player, true)) {
														// The alternate target set toggles. The first pass
														// sets mode 3 and flag 0x100. A later pass may
														// retreat with action 10 and clear the flag, but
														// only when canLink(3) succeeds.
														if (enemy.nextTarget == enemy.altTargets) {
															if ((enemy.stateFlags & 0x100) == 0) {
																enemy.setMode(3);
																enemy.stateFlags |= 0x100;
															} else if (enemy.canLink(3)) {
																enemy.applyAction(10);
																enemy.stateFlags &= ~0x100;
																break;
															}
														}
														int weapon = enemy.nextTarget[0];
														enemy.aimBonus = unitTable[weapon][7];
														// The bonus from unitTable column 7 is kept only
														// while bitClear accepts lastSightTick with 5.
														// Otherwise it is zero.
														if (!GameController.bitClear(enemy.lastSightTick, 5)) {
															enemy.aimBonus = 0;
														}
														if (enemy.nextTarget != enemy.altTargets && GameController.bitClear(enemy.hitTime, 16)
																&& enemy.sprite.isFinished()) {
															enemy.attack();
														} else if (enemy.inRange(player)) {
															// Weapon 14 attacks at once while playing sequence
															// 5. Every other weapon only plays sequence 15 here.
															if (weapon != 14) {
																enemy.stepFrame(15, 1);
															} else {
																enemy.attack();
																enemy.stepFrame(5, 1);
															}
														} else if (stepsPending(enemy.nextTarget)) {
															advanceSteps(enemy.nextTarget);
														} else if (stepsDone(enemy.nextTarget)) {
															enemy.pathMode = 1;
															enemy.stepFrame(152, 1);
															enemy.hitTime = GameController.tick;
														}
													} else if (enemy.checkNext()) {
														enemy.hits = new int[] { enemy.posX, enemy.posY };
														enemy.applyAction(12);
													} else if (enemy.hasTrait(1)) {
														enemy.applyAction(4);
													} else {
														enemy.pathMode = 4;
														enemy.stepFrame(152, 1);
														enemy.hitTime = GameController.tick;
													}
												}
												break;
											}
											case 1: {
												if (enemy.alertLevel > 0 && GameController.gameData != null) {
													Unit player = GameController.gameData;
													enemy.direction = (byte) GameController.directionTo(player.posX, player.posY, enemy.posX,
															enemy.posY);
												}
												if (initStateValues(enemy.nextTarget)) {
													enemy.resumeAttack();
												}
												break;
											}
											case 2: {
												if (enemy.isSequence(5) && !enemy.sprite.isFinished()) {
													break;
												}
												if (enemy.alertLevel > 0 && GameController.gameData != null) {
													if (!enemy.seesPlayer()) {
														enemy.applyAction(10);
														enemy.cooldown2 = 100;
														break;
													}
													Unit player = GameController.gameData;
													enemy.direction = (byte) GameController.directionTo(player.posX, player.posY, enemy.posX,
															enemy.posY);
												}
												enemy.stepFrame(152, 1);
												if (GameController.bitClear(enemy.hitTime, 24)) {
													if (enemy.checkNext()) {
														enemy.applyAction(14);
													} else if (enemy.alertLevel > 0 && GameController.gameData != null) {
														enemy.resumeAttack();
													} else {
														enemy.pathMode = 3;
														enemy.lastPursued = null;
														enemy.hitTime = GameController.tick;
													}
												}
												break;
											}
											case 3: {
												if (enemy.seesPlayer()) {
													enemy.lastPursued = GameController.gameData;
													enemy.resumeAttack();
												}
												if (enemy.nextTarget != enemy.altTargets && enemy.nextTarget != null
														&& GameController.bitClear(enemy.hitTime, 16) && enemy.sprite.isFinished()) {
													enemy.applyAction(1);
													break;
												}
												if (enemy.readyToStrike()) {
													enemy.stepFrame(15, -1);
													if (enemy.hasTrait(16) && GameController.bitClear(enemy.lastMoveTick, 100)) {
														enemy.applyAction(10);
														enemy.cooldown2 = 1;
													}
													break;
												}
												if (stepsPending(enemy.nextTarget)) {
													advanceSteps(enemy.nextTarget);
													break;
												}
												if (stepsDone(enemy.nextTarget)) {
													initStateValues(enemy.nextTarget);
													enemy.stepFrame(152, 1);
												}
												break;
											}
											case 4: {
												if (enemy.isSequence(5) && !enemy.sprite.isFinished()) {
													break;
												}
												if (!enemy.seesPlayer()) {
													enemy.applyAction(10);
													enemy.cooldown2 = 100;
												} else {
													Unit player = GameController.gameData;
													enemy.direction = (byte) GameController.directionTo(player.posX, player.posY, enemy.posX,
															enemy.posY);
													if (enemy.tryPickTarget(player, true)) {
														enemy.resumeAttack();
													}
												}
												enemy.stepFrame(152, 1);
												break;
											}
											default:
												break;
											}
											break;
										}
										case 3:
											enemy.think();
											break;
										case 4: {
											Unit focus = enemy.lastPursued;
											if (focus == null) {
												enemy.applyAction(10);
												break;
											}
											int gap[] = {
													focus.posX, focus.posY
											};
											int engaged;
											if (enemy.isOnScreen()) {
												enemy.alertLevel = 0;
												int detectRange = 153600;
												// A single-pass loop, used so a break can leave
												// early. Detection needs both tryPickTarget and a
												// distance under 153600, and it is only tried while
												// the unit is on screen.
												for (int pass = 0; pass < 1; pass++) {
													if (GameController.gameData != null && GameController.gameData.state != 1) {
														int offset = GameController.distance(GameController.gameData.posX - enemy.posX,
																GameController.gameData.posY - enemy.posY);
														if (enemy.tryPickTarget(GameController.gameData, false) && offset < detectRange)
															enemy.alertLevel = 1;
													}
												}
												if (enemy.alertLevel > 0) {
													engaged = 1;
												} else {
													engaged = 0;
												}
											} else {
												engaged = 0;
											}
											if (engaged == 1) {
												enemy.applyAction(2);
												enemy.resetState();
												break;
											}
											if (GameController.distanceToSq(GameController.vectorBetween(gap,
													GameController.computeArr(enemy.pathStart[5], enemy.pathStart[6]))) > 33792
													&& globalTimer > 50) {
												enemy.applyAction(4);
												break;
											}
											int step[] = GameController.newRoute();
											// The unit keeps walking the route while
											// approxDistance is not 1 and either a route end
											// exists or retryTicks is nonzero. Otherwise it falls
											// back to action 11.
											if (approxDistance(enemy.pathEnd, 768, enemy.pathStart, step) != 1
													&& (enemy.pathEnd != null || enemy.retryTicks != 0)) {
												enemy.direction = (byte) GameController.toDirection(GameController.vectorBetween(step, new int[] {
														enemy.posX, enemy.posY
												}));
												enemy.stepFrame(10, -1);
												enemy.posX = step[0];
												enemy.posY = step[1];
												if (enemy.sprite.isFinished())
													enemy.stepFrame(10, -1);
												break;
											}
											enemy.applyAction(11);
											break;
										}
										case 5: {
											if (enemy.sprite.isFinished()) {
												enemy.resetState();
												globalTimer = 100;
												if (chaseTarget3 != null) {
													enemy.direction = (byte) GameController.directionBetween(new int[] {
															chaseTarget3.posX, chaseTarget3.posY
													}, new int[] {
															enemy.posX, enemy.posY
													});
												} else if (enemy.lastPursued != null) {
													enemy.direction = (byte) GameController.directionBetween(new int[] {
															enemy.lastPursued.posX, enemy.lastPursued.posY
													}, new int[] {
															enemy.posX, enemy.posY
													});
												}
												enemy.applyAction(10);
												enemy.stepFrame(0, -1);
											}
											break;
										}
										case 6: {
											if (enemy.id == 18 && GameController.levelCounter == 0 || !enemy.inAlarmRange()) {
												enemy.setMode(2);
												enemy.stepMovement();
												break;
											}
											enemy.startAction();
											break;
										}
										case 7: {
											if (enemy.sprite.isFinished()) {
												GameController.pixelBuffer[0] = GameController.pixelBuffer[0] + 1;
												// The counter in pixelBuffer[0] goes up once per
												// frame while the finished sequence is seen here.
												// This does not happen after kind becomes -1.
												enemy.animFlags |= 0x10;
												// params[6] gates the drop so spawnEffect runs at
												// most once per death.
												if (enemy.params[6] == 0) {
													enemy.params[6] = 1;
													if (enemy.hasHeldItem(enemy.params[5]) && GameController.gameData.health > 0)
														GameController.spawnEffect(100, 0, enemy.params[5], -1, -1);
												}
												enemy.state = 0;
												enemy.kind = -1;
											}
											// An off-screen unit is removed only after the drop
											// has been handled (params[6] == 1).
											if (!enemy.isOnScreen() && enemy.params[6] == 1) {
												enemy.state = 0;
												enemy.kind = -1;
											}
											break;
										}
										case 10: {
											if (enemy.nearPlayer(6144) || (GameController.gameData2.params[1] & 0xff) != 0) {
												enemy.direction = enemy.distanceTo(GameController.gameData.posX, GameController.gameData.posY, true);
												enemy.applyAction(1);
											}
											if (enemy.seesPlayer()) {
												if (enemy.hasStopFlag()) {
													enemy.applyAction(16);
													break;
												}
												if (enemy.checkNext() && (enemy.partner == null
														|| enemy.partner != null && enemy.partnerTicks <= 0)) {
													enemy.applyAction(14);
													break;
												}
												enemy.applyAction(2);
												break;
											}
											if (enemy.inAlarmRange() && enemy.startAction())
												break;

											int cooldown;
											// A cooldown2 of zero means the default of 100.
											if ((cooldown = enemy.cooldown2) == 0)
												cooldown = 100;
											if (GameController.bitClear(enemy.idleTimer, cooldown))
												enemy.applyAction(11);
											break;
										}
										case 11: {
											if (enemy.seesPlayer()) {
												enemy.resetState();
												if (enemy.checkNext()) {
													enemy.applyAction(14);
													break;
												}
												enemy.applyAction(2);
												break;
											}
											if (enemy.inAlarmRange()) {
												enemy.startAction();
												break;
											}
											enemy.resetState();
											if (GameController.bitClear(enemy.lastMoveTick, 100) && enemy.canLink(1)) {
												if (enemy.costs2 != null) {
													enemy.hits = enemy.getPosition(enemy.costs2[enemy.currentPart]);
													enemy.applyAction(13);
													break;
												}
												enemy.applyAction(11);
												break;
											}
											if (GameController.randomAbs(enemy.idleTimer) % 30 == 0) {
												enemy.resetState();
												enemy.direction = GameController.randomRange(0, 7);
												enemy.stepFrame(0, -1);
												break;
											}
											if (GameController.bitClear(enemy.lastMoveTick, 90)) {
												enemy.setMode(1);
											}
											break;
										}
										case 12:
										case 13: {
											if (enemy.seesPlayer()) {
												enemy.resetState();
												if (enemy.checkNext()) {
													enemy.applyAction(14);
													break;
												}
												enemy.applyAction(2);
												break;
											}
											if (enemy.inAlarmRange() && enemy.startAction())
												break;
											int step[] = GameController.newRoute();
											if (approxDistance(enemy.pathEnd, 768, enemy.pathStart, step) != 1
													&& (enemy.pathEnd != null || enemy.retryTicks != 0)) {
												enemy.direction = (byte) GameController.toDirection(GameController.vectorBetween(new int[] {
														step[0], step[1]
												}, new int[] {
														enemy.posX, enemy.posY
												}));
												enemy.stepFrame(10, -1);
												enemy.posX = step[0];
												enemy.posY = step[1];
												break;
											}
											enemy.applyAction(11);
											enemy.resetState();
											break;
										}
										case 14: {
											if (!enemy.isReachable(enemy.homeEntity)) {
												enemy.applyAction(2);
												break;
											}
											int guarded = 0;
											for (int pass = 0; pass < 1; pass++) {
												// The unit is treated as guarded while the player's
												// leader is this unit and params[16] == 1. A guarded
												// unit does not pick the player as a target.
												if (GameController.gameData != null && GameController.gameData.leader == enemy
														&& GameController.gameData.params[16] == 1) {
													guarded = 1;
													break;
												}
											}
											if (enemy.seesPlayer()) {
												enemy.lastPursued = GameController.gameData;
												enemy.direction = (byte) GameController.directionBetween(new int[] {
														enemy.lastPursued.posX, enemy.lastPursued.posY
												}, new int[] {
														enemy.posX, enemy.posY
												});
												if (GameController.bitClear(enemy.idleTimer, 15)) {
													if (stepsDone(enemy.nextTarget)) {
														initStateValues(enemy.nextTarget);
														break;
													}
													if (guarded == 0 && enemy.tryPickTarget(enemy.lastPursued, true))
														enemy.applyAction(2);
												}
												break;
											}
											if (globalTimer <= 50)
												enemy.applyAction(10);
											break;
										}
										case 15: {
											if (!enemy.isReachable(enemy.homeEntity)) {
												enemy.applyAction(2);
												break;
											}
											int step[] = GameController.newRoute();
											if (approxDistance(enemy.pathEnd, 768, enemy.pathStart, step) != 1
													&& (enemy.pathEnd != null || enemy.retryTicks != 0)) {
												enemy.direction = (byte) GameController.toDirection(GameController.vectorBetween(step, new int[] {
														enemy.posX, enemy.posY
												}));
												enemy.stepFrame(164, -1);
												enemy.posX = step[0];
												enemy.posY = step[1];
												break;
											}
											// The route has ended, so the unit snaps to the
											// carried position. carried must be set before state
											// 15 is entered.
											enemy.posX = enemy.carried[0];
											enemy.posY = enemy.carried[1];
											enemy.resetState();
											enemy.applyAction(14);
											break;
										}
										case 16: {
											if (GameController.bitClear(enemy.idleTimer2, 8)) {
												if (enemy.checkNext()) {
													enemy.hits = new int[] { enemy.posX, enemy.posY };
													enemy.applyAction(12);
												} else {
													enemy.applyAction(10);
													enemy.cooldown2 = 100;
												}
											}
											enemy.stepFrame(164, -1);
											break;
										}
										case 17: {
											// Counts down 5 per frame from 3000, which is 600
											// frames. It is clamped at 0, then applies action 4
											// and reloads to 3000.
											enemy.respawnTimer -= 5;
											if (enemy.respawnTimer < 0)
												enemy.respawnTimer = 0;
											if (enemy.respawnTimer == 0) {
												enemy.applyAction(4);
												enemy.respawnTimer = 3000;
											}
											enemy.setMode(7);
											break;
										}
										default:
											break;
										}
										// Knock-back: velocity decays to 3/4 each frame until it is small.
										if (GameController.hasBits(enemy.flags, 131072)) {
											enemy.velX *= 3;
											enemy.velX /= 4;
											enemy.velY *= 3;
											enemy.velY /= 4;
											if ((enemy.velX < 0 ? -enemy.velX : enemy.velX) < 4
													&& (enemy.velY < 0 ? -enemy.velY : enemy.velY) < 4) {
												enemy.flags = GameController.clearBits(enemy.flags, 131072);
											}
											enemy.applyVelocity(true);
											enemy.refreshBounds();
										}
									}
								}
								if (enemy.lockDepth > 0)
									enemy.lockDepth = enemy.lockDepth - 1;
								else
									enemy.lockDepth = 0;
							}
							break;
						}
						case 11: {
							// Turret.
							Unit turret = actor;
							if ((turret.stateFlags & 0x8) != 0) {
								// The unit enters state 5 once. It is removed only after that
								// sequence finishes, and the state switch below still runs in the
								// meantime.
								if (turret.health <= 0) {
									if (turret.state != 5) {
										turret.setTurretState(5);
										if (turret.lastSeenTick != 90001) {}
									} else if (turret.sprite.isFinished()) {
										turret.kind = -1;
									}
								}
								switch (turret.state) {
								case 1: {
									if (turret.guardTarget != null && (turret.guardTarget.stateFlags & 0x8) != 0
											&& turret.hero.getSequence() != 3 && !turret.hero.isFinished()) {
										turret.lastSightTick = GameController.tick;
										break;
									}
									if (!turret.canSeeTarget()) {
										turret.setTurretState(3);
										break;
									}
									turret.direction = turret.aimDirection(new int[] {
											GameController.gameData.posX, GameController.gameData.posY
									}, new int[] {
											turret.posX, turret.posY
									});
									turret.direction = turret.wrapDirection(turret.direction);
									if (!turret.hasLineOfFire()) {
										turret.setTurretState(3);
										break;
									}
									int weapon = turret.nextTarget[0];
									turret.aimBonus = unitTable[weapon][7];
									if (!GameController.bitClear(turret.lastSightTick, 24))
										turret.aimBonus = 0;
									if (turret.inRange(GameController.gameData)) {
										int[] targetPos = { GameController.gameData.posX, GameController.gameData.posY };
										int[] ownPos = { turret.posX, turret.posY };
										turret.shoot(17);
										break;
									}
									turret.setTurretState(2);
									break;
								}
								case 2: {
									if (turret.canSeeTarget()) {
										turret.direction = turret.aimDirection(new int[] {
												GameController.gameData.posX, GameController.gameData.posY
										}, new int[] {
												turret.posX, turret.posY
										});
										turret.direction = turret.wrapDirection(turret.direction);
									}
									if (stepsPending(turret.nextTarget)) {
										advanceSteps(turret.nextTarget);
										break;
									}
									if (initStateValues(turret.nextTarget)) {
										if (turret.alertLevel <= 0 && turret.hasTrait(1)) {
											turret.setTurretState(6);
											break;
										}
										turret.setTurretState(1);
									}
									break;
								}
								case 3: {
									if (turret.canSeeTarget()) {
										if (GameController.gameData != null) {
											turret.direction = turret.aimDirection(new int[] {
													GameController.gameData.posX, GameController.gameData.posY
											}, new int[] {
													turret.posX, turret.posY
											});
										}
										if (turret.hasLineOfFire()) {
											turret.setTurretState(1);
											break;
										}
									}
									if (turret.inAlarmRange()) {
										turret.resumePatrol();
										break;
									}
									turret.stepMovement();
									break;
								}
								case 4: {
									if (turret.inAlarmRange()) {
										turret.resumePatrol();
										break;
									}
									turret.setMode(2);
									break;
								}
								case 5: {
									if (turret.sprite.isFinished()) {
										GameController.pixelBuffer[0] = GameController.pixelBuffer[0] + 1;
										if (turret.params[6] == 0) {
											turret.params[6] = 1;
											if (turret.hasHeldItem(turret.params[5]) && GameController.gameData.health > 0)
												GameController.spawnEffect(100, 0, turret.params[5], -1, -1);
										}
										turret.animFlags |= 0x10;
									}
									break;
								}
								case 6: {
									if (turret.canSeeTarget()) {
										if (GameController.gameData != null) {
											turret.direction = turret.aimDirection(new int[] {
													GameController.gameData.posX, GameController.gameData.posY
											}, new int[] {
													turret.posX, turret.posY
											});
										}
										if (turret.hasLineOfFire()) {
											turret.setTurretState(1);
											break;
										}
									}
									if (turret.readyToStrike()) {
										turret.setAim(17);
									} else {
										turret.setAim(0);
										if (stepsPending(turret.nextTarget)) {
											advanceSteps(turret.nextTarget);
											break;
										}
										if (initStateValues(turret.nextTarget)) {
											turret.setTurretState(1);
											break;
										}
									}
									if (GameController.bitClear(turret.lastMoveTick, 100)) {
										turret.setTurretState(3);
										break;
									}
									// Sweep back and forth across the direction range.
									if (GameController.randomAbs(turret.idleTimer) % 5 == 0) {
										// The sign of params[3] gives the sweep direction. Once
										// direction leaves 0..31, the sign flips and wrapDirection
										// brings the value back into range.
										if (turret.params[3] < 0) {
											turret.direction--;
										} else {
											turret.direction++;
										}
										if (turret.direction < 0 || turret.direction > 31) {
											int[] sweep = turret.params;
											sweep[3] = -sweep[3];
										}
										turret.direction = turret.wrapDirection(turret.direction);
									}
									break;
								}
								default:
									break;
								}
							}
							break;
						}
						default:
							break;
						}
					}
				}
			if ((stateFlags & 0x1) != 0 && (stateFlags & 0x8) == 0 && kind == 11) {}
			break;
		}
		case 7: {
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0 || GameController.gameData == null || GameController.cinematicActive)
				break;

			// Hand this unit to the player when close enough.
			Unit halo = this;
			// The test is per axis (a square of 8960 each way), not a true distance. It assigns
			// heldItem again every frame while close.
			if (barColour == GameController.gameData.barColour && Math.abs(halo.posX - GameController.gameData.posX) < 8960
					&& Math.abs(halo.posY - GameController.gameData.posY) < 8960 && GameController.levelCounter < 10) {
				GameController.gameData.heldItem = halo;
			}
			break;
		}
		case 8: {
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			
			Unit barrier = this;
			switch (state) {
			case 0:
			case 1:
				if ((barrier.stateFlags & 0x10) != 0) {
					// With params[0] == 1 the barrier takes damage and moves to state 2 at zero
					// health. Otherwise each hit refills health.
					if (barrier.params[0] == 1) {
						barrier.setMode2(1);
						if (barrier.health == 0)
							barrier.setMode2(2);
					} else {
						barrier.health = barrier.maxHealth;
						barrier.setMode2(1);
					}
					barrier.stateFlags &= ~0x10;
				} else if (barrier.sprite.isFinished())
					barrier.setMode2(0);
				break;
			// State 2 waits for its sequence, then state 3 clears the tiles and removes the unit.
			case 2:
				if (barrier.sprite.isFinished())
					barrier.setMode2(3);
				break;
			case 3: {
				// Clear the tiles covered by the bounds, in 12-pixel cells.
				int left = ((barrier.bounds[0] >> 8) + 6) / 12;
				int top = ((barrier.bounds[1] >> 8) + 6) / 12;
				int right = ((barrier.bounds[2] >> 8) - 6) / 12;
				int bottom = ((barrier.bounds[3] >> 8) - 6) / 12;
				if (left < 0)
					left = 0;
				if (top < 0)
					top = 0;
				if (right >= GameController.mapWidth)
					right = GameController.mapWidth - 1;
				if (bottom >= GameController.mapHeight)
					bottom = GameController.mapHeight - 1;
				for (int cellX = left; cellX <= right; cellX++)
					for (int cellY = top; cellY <= bottom; cellY++)
						GameController.clearTileFlags(cellX, cellY);

				barrier.kind = -1;
				break;
			}
			default:
				break;
			}
			break;
		}
		case 12:
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) == 0 || (stateFlags & 0x200) != 0) {
				Unit unit7 = this;
				// With params[2] == 1 the unit is kept and flagged 0x1 instead of expiring. It is
				// unlinked only once frameCounter has run down to zero or below.
				if (params[2] == 1) {
					if (frameCounter <= 0)
						unit7.unlink();
					unit7.stateFlags |= 0x1;
					return;
				}
				unit7.expire();
			}
			// Returns directly, so finishStep is not run for this kind.
			return;
		case 13: {
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			avoidOverlap();
			break;
		}
		case 16:
			sprite.advance(GameController.frameDelta);
			break;
		default:
			break;
		}

		finishStep();
	}

}
