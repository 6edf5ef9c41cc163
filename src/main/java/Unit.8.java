final class Unit implements GameConstants {
	Unit next;
	private Unit chaseTarget;
	int delayTimer = 0;
	static int sharedIndex;
	static int sharedCount;
	public static boolean globalPause = false;
	int kind = -1;
	int id;
	int posX;
	int posY;
	int[] params;
	int spriteIndex = -1;
	private int animFrame = 0;
	static Sprite[] sprites = null;
	private static boolean[] flagTable = null;
	SoundManager sprite;
	private int direction;
	int velX;
	int velY;
	int state;
	int health;
	private byte animFlags;
	/**
	 * Unit steps for 8 directions clockwise from up, in 8.8 fixed point: 256 is one pixel and 181
	 * is about 256/√2, so diagonal steps keep the same length.
	 */
	public static final int[][] DIRECTION_VECTORS = { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 },
			{ -181, 181 }, { -256, 0 }, { -181, -181 } };
	static final byte[] byteTable;
	public static Unit focusUnit;
	int stateFlags = 0;
	private static int[][] unitTable;
	public static boolean globalEnabled;
	private static short[] shortTable;
	static int[] intTable;
	public int[] extraValues;
	private static byte byteState;
	private int[] nextTarget = null;
	private int[] targetPosition = null;
	private Unit guardTarget;
	private SoundManager guardSprite;
	private int sequenceId;
	private short[] frameData = null;
	private byte[] frameFlags = null;
	private int waitSteps = 0;
	private int immuneTicks = 0;
	private int lastDamage = 0;
	private int actionStartTime = 0;
	public static int targetTime;
	private int targetLock = -1;
	private Unit targetUnit = null;
	private Unit partner = null;
	private Unit targetPartner = null;
	private int partnerTicks = 0;
	private int lastMoveTick;
	private int[] pathStart = null;
	private int[] pathEnd = null;
	private static Unit attacker;
	private int retryTicks = -1;
	private int hitTime = 0;
	private static int[] tmpPoint;
	private static int knockbackSpeed;
	public int[] hits = null;
	private static int cellWidth;
	private static int cellHeight;
	private static int[] rowBuffer;
	private static short defaultSprite;
	private static int[] routeCells;
	private static final byte[] stepDx;
	private static final byte[] stepDy;
	private static final short stepCount2;
	private static Unit triggerUnit;
	private static int[] cacheKeys;

	/**
	 * Moves the unit one step along its direction, clipped by sweepLine against walls. Returns
	 * false without moving when advanceState rejects nextTarget.
	 */
	private boolean advance2() {
		if (!advanceState(this.nextTarget)) {
			return false;
		}
		int unit = this.nextTarget[0];
		int speed = GameController.lookupValue(-15360, 0) + unitTable[unit][4];
		int newX = 0;
		int newY = 0;
		if (this.kind == 11) {
			// step scaled per mille by the cosine of the 32-way direction
			int x = this.posX;
			int dir = this.direction;
			int sign;
			if (dir < 16) {
				sign = 1;
			} else {
				sign = -1;
			}
			if ((dir == 1) || (dir == 15) || (dir == 31) || (dir == 17)) {
				x += speed * 195 / 1000 * sign;
			} else if ((dir == 2) || (dir == 14) || (dir == 30) || (dir == 18)) {
				x += speed * 383 / 1000 * sign;
			} else if ((dir == 3) || (dir == 13) || (dir == 29) || (dir == 19)) {
				x += speed * 556 / 1000 * sign;
			} else if ((dir == 4) || (dir == 12) || (dir == 28) || (dir == 20)) {
				x += speed * 707 / 1000 * sign;
			} else if ((dir == 5) || (dir == 11) || (dir == 27) || (dir == 21)) {
				x += speed * 831 / 1000 * sign;
			} else if ((dir == 6) || (dir == 10) || (dir == 26) || (dir == 22)) {
				x += speed * 923 / 1000 * sign;
			} else if ((dir == 7) || (dir == 9) || (dir == 25) || (dir == 23)) {
				x += speed * 981 / 1000 * sign;
			} else if ((dir == 8) || (dir == 24)) {
				// Directions 0 and 16 match no branch, so x is unchanged for straight up and down.
				x += speed * 1000 / 1000 * sign;
			}
			newX = x;
			int y = this.posY;
			int dir2 = this.direction;
			int sign2;
			if ((dir2 >= 8) && (dir2 <= 24)) {
				sign2 = 1;
			} else {
				sign2 = -1;
			}
			if ((dir2 == 1) || (dir2 == 15) || (dir2 == 31) || (dir2 == 17)) {
				y += speed * 981 / 1000 * sign2;
			} else if ((dir2 == 2) || (dir2 == 14) || (dir2 == 30) || (dir2 == 18)) {
				y += speed * 924 / 1000 * sign2;
			} else if ((dir2 == 3) || (dir2 == 13) || (dir2 == 29) || (dir2 == 19)) {
				y += speed * 831 / 1000 * sign2;
			} else if ((dir2 == 4) || (dir2 == 12) || (dir2 == 28) || (dir2 == 20)) {
				y += speed * 707 / 1000 * sign2;
			} else if ((dir2 == 5) || (dir2 == 11) || (dir2 == 27) || (dir2 == 21)) {
				y += speed * 556 / 1000 * sign2;
			} else if ((dir2 == 6) || (dir2 == 10) || (dir2 == 26) || (dir2 == 22)) {
				y += speed * 383 / 1000 * sign2;
			} else if ((dir2 == 7) || (dir2 == 9) || (dir2 == 25) || (dir2 == 23)) {
				y += speed * 195 / 1000 * sign2;
			} else if ((dir2 == 0) || (dir2 == 16)) {
				y += speed * 1000 / 1000 * sign2;
			}
			newY = y;
		} else {
			newX = advanceX(this.posX, direction, speed);
			newY = retreatX(this.posY, direction, speed);
		}
		// Positions are 8.8 fixed point, so >> 8 gives pixels. When the sweep is blocked, tmpPoint
		// holds the stop point in pixels and the fraction is lost on scaling back.
		if (!GameController.sweepLine(this.posX >> 8, this.posY >> 8, newX >> 8, newY >> 8, 4, tmpPoint)) {
			newX = tmpPoint[0] << 8;
			newY = tmpPoint[1] << 8;
		}
		// tmpPoint is shared static scratch, so it is overwritten here with the final fixed-point
		// position.
		tmpPoint[0] = newX;
		tmpPoint[1] = newY;
		this.spawnShot(this, newX, newY, 7, true);
		trackTarget(this);
		if (this.kind == 11) {
			GameController.setAnimation(15);
		} else {
			GameController.setAnimation(9);
		}
		return true;
	}

	public final void applyAction(int action) {
		// Only these four actions keep the current partner.
		if (((action != 2) && (action != 10) && (action != 5) && (action != 14))) {
			this.partner = null;
		}
		switch (action) {
		case 1:
			this.state = 1;
			this.stepFrame(0, -1);
			break;
		case 2:
			if (this.hasStopFlag()) {
				this.applyAction(16);
				break;
			}
			this.state = 2;
			this.stepFrame(0, 1);
			this.hitTime = GameController.frameCount;
			this.actionStartTime = GameController.frameCount;
			// With no target lock the unit uses sequence 3 and has no target; otherwise it targets
			// gameData.
			if (this.targetLock <= 0) {
				this.sequenceId = 3;
				this.lastMoveTick = GameController.frameCount;
				this.targetUnit = null;
				break;
			}
			this.sequenceId = 0;
			this.targetUnit = GameController.gameData;
			break;
		case 3:
			this.state = 3;
			this.stepFrame(86, -1);
			break;
		case 4: {
			Unit target = this.targetUnit;
			int[] dest = { 0, 0 };
			if (target != null) {
				dest[0] = target.posX;
				dest[1] = target.posY;
			}
			// dest stays {0, 0} only when target is null, and then canReach is never called.
			if (target != null && this.canReach(dest)) {
				this.state = 4;
				this.stepFrame(10, -1);
				break;
			}
			// Unreachable or missing targets fall back to action 11. The chains 14 -> 15 -> 2 ->
			// 16 and 4 -> 11 always end, because 16 and 11 do not recurse.
			this.applyAction(11);
			break;
		}
		case 5:
			// attacker is static and holds the unit last passed to assignTarget, not necessarily
			// this unit's own attacker.
			if (attacker != null) {
				// knock the unit away from its attacker
				int[] push = GameController.vectorBetween(new int[] { this.posX, this.posY },
						new int[] { attacker.posX, attacker.posY });
				GameController.normalize(push);
				GameController.scale(knockbackSpeed, push);
				this.velX = push[0];
				this.velY = push[1];
			}
			this.state = 5;
			this.stepFrame(43, 1);
			break;
		case 6:
			this.state = 6;
			this.stepFrame(64, -1);
			break;
		case 7:
			// Either flag being set clears both and marks bit 0 of stateFlags.
			if (this.params[12] == 1 || this.params[11] == 1) {
				this.params[12] = 0;
				this.params[11] = 0;
				this.stateFlags |= 0x1;
			}
			setActive(guardTarget, false);
			this.state = 7;
			this.animFlags |= 0x10;
			break;
		case 10:
			this.state = 10;
			this.stepFrame(0, -1);
			break;
		case 11:
			this.state = 11;
			this.stepFrame(0, -1);
			this.lastMoveTick = GameController.frameCount;
			break;
		case 12:
		case 13:
			if (this.canReach(this.hits)) {
				this.state = action;
				this.stepFrame(10, -1);
			}
			break;
		case 14:
			// A stored stand point away from the current position makes the unit walk there first
			// (action 15) before acting.
			if ((this.targetPosition == null) ? false
					: ((this.targetPosition[0] != this.posX) || (this.targetPosition[1] != this.posY))) {
				this.applyAction(15);
				break;
			}
			this.state = 14;
			this.targetUnit = GameController.gameData;
			if (this.targetUnit != null) {
				this.direction = (byte) GameController.angleBetween(this.targetUnit.posX, this.targetUnit.posY,
						this.posX, this.posY);
			}
			this.stepFrame(159, 1);
			this.partner = this.targetPartner;
			this.partnerTicks = 0;
			break;
		case 15:
			this.targetUnit = GameController.gameData;
			if (this.canReach(this.targetPosition)) {
				this.state = 15;
				this.stepFrame(164, -1);
				break;
			}
			this.applyAction(2);
			break;
		case 16:
			this.state = 16;
			break;
		case 17:
			this.state = 17;
			this.stepFrame(64, -1);
			break;
		default:
			break;
		}
		if ((action != 6 || action != 17) && isActive(guardTarget) && guardSprite != null
				&& guardSprite.getSequence() == 2) {
			setActive(guardTarget, false);
		}
	}

	private void assignTarget(Unit target, int amount) {
		// The unit held in gameData ignores hits while in state 138 or 145.
		if (this == GameController.gameData) {
			if ((this.state == 138) || (this.state == 145)) {
				return;
			}
		}
		attacker = target;
		this.scaleSpeed(amount);
	}

	private void scaleSpeed(int baseTime) {
		if (immuneTicks > 0) {
			return;
		}
		// lastDamage keeps the unscaled amount. Hits during immunity do not update it.
		this.lastDamage = baseTime;
		// scale by difficulty and unit kind
		switch (GameController.difficulty) {
		case 1:
			if ((this.kind == 5) || (this.kind == 7)) {
				baseTime = baseTime * 20 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				baseTime = baseTime * 90 / 100;
			}
			break;
		case 2:
			if ((this.kind == 5) || (this.kind == 7)) {
				baseTime = baseTime * 50 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				baseTime = baseTime * 90 / 100;
			}
			break;
		case 3:
			if ((this.kind == 5) || (this.kind == 7)) {
				baseTime = baseTime * 100 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				baseTime = baseTime * 60 / 100;
			}
			break;
		default:
			break;
		}
		applyDamage(baseTime);
	}

	/**
	 * Greedy grid search from this unit's cell to dest. On success it stores the route in pathEnd
	 * and its header in pathStart. pathStart must already hold at least 7 entries.
	 */
	public final boolean canReach(int[] dest) {
		if (dest == null) {
			return false;
		}
		// After a failed search, retryTicks stores that frame, and no new search runs until 100
		// has elapsed. Values of 0 and -1 skip the wait.
		if ((this.retryTicks > 0)) {
			if (!GameController.isTimeElapsed(retryTicks, 100)) {
				return false;
			}
		}
		if (this.kind == 6) {
			// Kind 6 never moves while params[7] is between 1 and 8999.
			if ((this.params[7] > 0) && (params[7] < 9000)) {
				return false;
			}
		}
		int[] source = new int[] { this.posX, this.posY };
		int[] target = dest;
		int sourceX = GameController.fromFixed(source[0]);
		int sourceY = GameController.fromFixed(source[1]);
		int targetX = GameController.fromFixed(target[0]);
		int targetY = GameController.fromFixed(target[1]);
		// defaultSprite is the count of visited cells in rowBuffer, reset for each search.
		defaultSprite = 0;
		short goalX = (short) (targetX / cellWidth);
		short goalY = (short) (targetY / cellHeight);
		short x = (short) (sourceX / cellWidth);
		short y = (short) (sourceY / cellHeight);
		short bestDir = 0;
		short lastCost = 9999;
		short[] pathX = new short[10];
		short[] pathY = new short[10];
		short stepCount = 0;
		short progressCount = 0;
		short noProgressCount = 0;
		int stalled = 0;
		int done = 0;
		int result;
		// greedy grid search toward the destination, at most 10 steps
		search: {
			short startCost = octileDistance(x, y, goalX, goalY);
			// The walk takes at most 10 steps, so goals estimated farther than 10 fail at once.
			// Cost 0 means the unit is already in the goal cell (result 3).
			if (startCost > 10) {
				result = 2;
			} else if (startCost == 0) {
				result = 3;
			} else if (x < 0 || y < 0 || x > SoundManager.getMapWidth() * 12
					|| y > SoundManager.getMapHeight() * 12) {
				result = 2;
			} else if (!isWalkable(x, y)) {
				result = 2;
			} else if (!isWalkable(goalX, goalY)) {
				result = 2;
			} else {
				while (stepCount < 10 && done == 0 && progressCount < 10 && noProgressCount < 10) {
					// Each visited cell is packed as x in the high 16 bits and y in the low 16
					// bits.
					rowBuffer[defaultSprite++] = x << 16 | y;
					short minCost = 9999;
					int found = 0;
					for (short i = 0; i < stepCount2; i++) {
						short x2 = (short) (x + stepDx[i]);
						short y2 = (short) (y + stepDy[i]);
						if (isWalkable(x2, y2)) {
							int key = x2 << 16 | y2;
							int visited = 0;
							for (int i1 = 0; i1 < defaultSprite; i1++) {
								if (rowBuffer[i1] == key) {
									visited = 1;
									break;
								}
							}
							if (visited == 0) {
								short cost;
								// Ties keep the neighbour with the lowest step index.
								if ((cost = octileDistance(x2, y2, goalX, goalY)) < minCost) {
									minCost = cost;
									bestDir = i;
								}
								found = 1;
							}
						}
					}
					if (found == 0) {
						result = 2;
						break search;
					}
					x += stepDx[bestDir];
					y += stepDy[bestDir];
					pathX[stepCount] = x;
					pathY[stepCount] = y;
					// lastCost starts at 9999, so the first step always counts as improving. A
					// non-improving step first sets stalled, and later ones count in
					// noProgressCount until a step improves. progressCount counts steps where the
					// cost rose.
					if (lastCost <= minCost) {
						if (stalled != 0) {
							noProgressCount++;
						} else {
							stalled = 1;
						}
						if (lastCost < minCost) {
							progressCount++;
						}
					} else {
						stalled = 0;
						noProgressCount = 0;
					}
					lastCost = minCost;
					stepCount++;
					if (minCost == 0) {
						done = 1;
					}
				}
				if (done == 0) {
					result = 2;
				} else {
					// Pairs are stored as [x0, y0, x1, y1, ...] in cells, starting with the first
					// step rather than the start cell. For example, 3 steps give 6 ints.
					routeCells = new int[stepCount << 1];
					for (int i2 = 0; i2 < stepCount; i2++) {
						routeCells[i2 << 1] = pathX[i2];
						routeCells[(i2 << 1) + 1] = pathY[i2];
					}
					result = 1;
				}
			}
		}
		if ((result != 1) && (result != 3)) {
			if (result == 2) {
				this.retryTicks = GameController.frameCount;
			}
			return false;
		}
		if (result == 1) {
			this.retryTicks = -1;
		} else if (result == 3) {
			this.retryTicks = 0;
		}
		int[] src = routeCells;
		routeCells = null;
		this.pathEnd = src;
		int[] ref = this.pathStart;
		int[] start = new int[] { this.posX, this.posY };
		int[] goal = dest;
		// Header layout: -1, 0, 0, then start x/y and goal x/y in fixed point.
		ref[0] = -1;
		ref[1] = 0;
		ref[2] = 0;
		ref[3] = start[0];
		ref[4] = start[1];
		ref[5] = goal[0];
		ref[6] = goal[1];
		return true;
	}

	private boolean startAction() {
		if (hasFlag(16)) {
			applyAction(2);
		} else {
			// A unit already acting on a locked target refuses to start, and the method returns
			// false.
			if (((this.state == 10) || (this.state == 4) || (this.state == 12) || (this.state == 13))
					&& this.targetLock > 0 && GameController.gameData != null) {
				return false;
			}
			resetCounters();
			direction = (byte) GameController.dirFromTable(cacheKeys, new int[] { this.posX, this.posY });
			applyAction(10);
			this.waitSteps = 2 * sprite.getSpeed();
			if (triggerUnit != null && triggerUnit.kind == 5) {
				this.waitSteps = 100;
			} else if (triggerUnit != null && triggerUnit.kind == 6 && triggerUnit.chaseTarget2 != null) {
				this.direction = (byte) GameController.angleBetween(triggerUnit.chaseTarget2.posX,
						triggerUnit.chaseTarget2.posY, this.posX, this.posY);
				this.waitSteps = 100;
			}
			// This overrides the frame set by applyAction(10).
			this.stepFrame(96, -1);
			if ((this.stateFlags & 0x2000) == 0) {
				this.applyCooldown(1);
			}
			targetTime = 100;
		}
		return true;
	}

	public final boolean checkNext() {
		if (!hasFlag(4)) {
			return false;
		}
		if ((!this.findNearbyPoint(this.targetPartner))) {
			return false;
		}
		return true;
	}

	/**
	 * Finds a walkable point beside other and stores it in targetPosition, which is allocated once
	 * and reused. When this returns false, targetPosition may still hold a rejected point.
	 */
	private boolean findNearbyPoint(Unit other) {
		if (other == null) {
			return false;
		}
		if ((other.health <= 0)) {
			// A dead unit is dropped as partner and target.
			if ((other == this.partner)) {
				this.partner = null;
			}
			this.targetPartner = null;
			return false;
		}
		if (this.targetPosition == null) {
			this.targetPosition = new int[2];
		}
		int[] result;
		if ((other.kind == 9)) {
			GameController.setPointFrom(this.targetPosition, new int[] { other.posX, other.posY });
			if (isWalkable((this.targetPosition[0] >> 8) / 12, (this.targetPosition[1] >> 8) / 12)) {
				result = this.targetPosition;
			} else {
				result = null;
			}
		} else {
			// A positive params[2] makes the unit approach from the side; otherwise it approaches
			// from above or below, compared against gameData's x or y.
			int status = (other.params[2] > 0 ? 0 : 1);
			int i = (status == 0 ? GameController.gameData.posX : GameController.gameData.posY);
			int j = (status == 0 ? GameController.gameData.posX : GameController.gameData.posY);
			if (status == 0) {
				Unit owner = other;
				// This rounds the frame down to a multiple of 4, so frame 7 uses frame 4.
				int offset = other.animFrame / 4 << 2;
				// The frame's half-width in pixels is turned into fixed point. For example, width
				// 20 gives 10 << 8 = 2560.
				int dist = sprites[owner.spriteIndex]
						.getFrameWidth(sprites[owner.spriteIndex].frameIndexAt(offset, 0)) >> 1 << 8;
				if (this.posX < i) {
					if (other.posX + dist < i) {
						GameController.setPointFrom(this.targetPosition, new int[] { other.posX, other.posY });
						// The point is half the width plus 6 pixels (1536) to the side, and only
						// used when both units are on the same side of gameData.
						this.targetPosition[0] -= dist + 1536;
						int[] point = this.targetPosition;
						point[1] = point[1];
						if (isWalkable((this.targetPosition[0] >> 8) / 12, (this.targetPosition[1] >> 8) / 12)) {
							result = this.targetPosition;
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else if (this.posX > j && other.posX - dist > j) {
					GameController.setPointFrom(this.targetPosition, new int[] { other.posX, other.posY });
					this.targetPosition[0] += dist + 1536;
					int[] point = this.targetPosition;
					point[1] = point[1];
					if (isWalkable((this.targetPosition[0] >> 8) / 12, (this.targetPosition[1] >> 8) / 12)) {
						result = this.targetPosition;
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else if (this.posY < i) {
				if (other.posY < i) {
					GameController.setPointFrom(this.targetPosition, new int[] { other.posX, other.posY });
					this.targetPosition[1] -= 1024;
					if (isWalkable((this.targetPosition[0] >> 8) / 12, (this.targetPosition[1] >> 8) / 12)) {
						result = this.targetPosition;
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else if (this.posY > j && other.posY > j) {
				GameController.setPointFrom(this.targetPosition, new int[] { other.posX, other.posY });
				this.targetPosition[1] += 1536;
				if (isWalkable((this.targetPosition[0] >> 8) / 12, (this.targetPosition[1] >> 8) / 12)) {
					result = this.targetPosition;
				} else {
					result = null;
				}
			} else {
				result = null;
			}
		}
		if ((result == null)) {
			return false;
		}
		return true;
	}
}
