final class Unit implements GameConstants {

	Unit next;
	public static Unit[] units = new Unit[11];
	int delayTimer = 0;

	private static boolean dead;

	static Unit firstUnit;
	static int frame;
	static int kills;
	static int cursorX;
	static int activeCount;
	static boolean dirty;
	static boolean cancelRequested;

	private static boolean debugEnabled = false;
	public static boolean frightened = false;
	public static boolean enabled = false;

	int kind = -1;
	int id;

	int flags;

	int posX;
	int posY;

	int anchorX = 0;
	int anchorY = 0;

	private int cachedX = -1;

	int[] bounds;
	int[] params;

	int spriteIndex = -1;
	private int actionTimer = 0;
	private int anchor = 0;

	int drawY;

	static Sprite[] sprites = null;
	private static boolean[] cellLit = null;

	SoundManager sprite;
	private int direction;

	int velX;
	int velY;

	int state;
	int health;
	int maxHealth;

	int ammo;
	private int powerTimer;
	private byte animFlags;

	public static final int[] DIRECTION_STEPS;
	private static byte[] cellFlags;
	static final byte[] byteTable;

	public int stateFlags = 0;

	private static int lastZone;
	private static int zone;
	private static int rangeBonus;

	public static boolean inputLocked;
	public static boolean followEnabled;
	public static boolean blinking;
	public static boolean hasTarget;
	public static boolean fruitEaten;
	public static boolean dialogOpen;

	private static int lastAim;
	private static int turnRateX;
	private static int turnRateY;

	private Unit owner;

	private static short[] costs;

	private static int[] collisionPoint;

	private static boolean fireHeld;

	private int glowOffset;

	public int[] baseValues;

	public int[] counters;

	private static int[] aiState;

	Unit leader;
	Unit linkedUnit;

	private static int cooldownTimer;
	private static Unit decoy;
	private static int defaultSpeed;
	private static int fleeSpeed;
	private static int chaseSpeed;

	private int stuckTimer;

	private int actionDelay = 0;

	private static int[] counts;

	private static int[] altHotkeys;

	Unit heldItem;

	private int pickupTimer = 0;

	private static byte globalMode;

	public boolean dying = false;

	private int animFrame;

	public static boolean ghostRespawning;

	public static Unit[] actorList;

	private static int neighborIndex;

	private static int dashSpeed;

	private SoundManager hero;

	private SoundManager healthBar;

	private short[] costs2 = null;

	private int idleTimer = 0;

	public static int globalTimer;

	private byte currentMode = 1;

	public int[] hits = null;

	private static int auraRadius;

    /**
     * Per-frame update of the player unit. It reads input for aiming and hotkeys, keeps the target
     * list and marker, and handles damage, then runs the state machine.
     */
    private static void updateUnit(final Unit unit)
    {
        unit.actionDelay -= GameController.frameDelta;
        unit.selectTarget(true);
        unit.params[2] = 1;
        // params[3] is set to 1 for states 133 and 135 and to 2 for 134 and 136. Otherwise it is
        // cleared, unless it is already 2, or is 1 while the state is 132. params[4] keeps the
        // frame at which the current value began and is -1 after clearing.
        if (unit.state != 133 && unit.state != 135 && unit.state != 133) {
            if (unit.state != 134 && unit.state != 136) {
                if (unit.params[3] != 2 && (unit.params[3] != 1 || unit.state != 132)) {
                    unit.params[3] = 0;
                    unit.params[4] = -1;
                }
            } else {
                unit.params[3] = 2;
                // The start frame is stamped only once, while params[4] is still negative.
                if (unit.params[4] < 0) {
                    unit.params[4] = GameController.frameCount2;
                }
            }
        } else {
            unit.params[3] = 1;
            if (unit.params[4] < 0) {
                unit.params[4] = GameController.frameCount2;
            }
        }

        if (Unit.blinking) {
            unit.resetCounters();
            final Unit linked = unit.linkedUnit;
            int dir = -1;
            if (GameController.isActionPressed(0)) {
                dir = 0;
            } else if (GameController.isActionPressed(1)) {
                dir = 1;
            } else if (GameController.isActionPressed(2)) {
                dir = 2;
            } else if (GameController.isActionPressed(3)) {
                dir = 3;
            } else if (GameController.isActionPressed(4)) {
                dir = 4;
            } else if (GameController.isActionPressed(5)) {
                dir = 5;
            } else if (GameController.isActionPressed(6)) {
                dir = 6;
            } else if (GameController.isActionPressed(7)) {
                dir = 7;
            }
            if (dir != -1) {
                linked.direction = dir;
                linked.setAngle(1280);
                // accelerate the cursor while the key is held
                if (linked.velX == 0) {
                    Unit.turnRateX = 0;
                } else {
                    if (linked.velX < 0) {
                        if (Unit.turnRateX > 0) {
                            Unit.turnRateX = 0;
                        }
                        // Each held frame adds 256 to the turn rate, up to 2304, so full speed
                        // comes after 9 frames. A change of sign resets the rate to 0, so motion
                        // from the opposite direction does not carry over.
                        if (Unit.turnRateX > -2304) {
                            Unit.turnRateX -= 256;
                        }
                    } else {
                        if (Unit.turnRateX < 0) {
                            Unit.turnRateX = 0;
                        }
                        if (Unit.turnRateX < 2304) {
                            Unit.turnRateX += 256;
                        }
                    }
                    linked.velX += Unit.turnRateX;
                }
                if (linked.velY == 0) {
                    Unit.turnRateY = 0;
                } else {
                    if (linked.velY < 0) {
                        if (Unit.turnRateY > 0) {
                            Unit.turnRateY = 0;
                        }
                        if (Unit.turnRateY > -2304) {
                            Unit.turnRateY -= 256;
                        }
                    } else {
                        if (Unit.turnRateY < 0) {
                            Unit.turnRateY = 0;
                        }
                        if (Unit.turnRateY < 2304) {
                            Unit.turnRateY += 256;
                        }
                    }
                    linked.velY += Unit.turnRateY;
                }
                linked.velX += linked.posX;
                linked.velY += linked.posY;
                // The cursor of gameData's linked unit is held within 17920 fixed-point units, 70
                // pixels, of gameData. Past that, the position is taken back out of velX again.
                if (linked == GameController.gameData.linkedUnit
                        && GameController.distance(linked.velX - GameController.gameData.posX,
                                linked.velY - GameController.gameData.posY) > 17920) {
                    linked.velX -= linked.posX;
                    linked.velY -= linked.posY;
                }
                // The screen rectangle in 8-bit fixed point. Because + binds tighter than <<, the
                // sum is shifted: a scroll of 40 gives a right edge of 216 << 8 = 55296.
                GameController.scratchBounds[0] = SoundManager.getScrollX() << 8;
                GameController.scratchBounds[1] = SoundManager.getScrollY() << 8;
                GameController.scratchBounds[2] = SoundManager.getScrollX() + 176 << 8;
                GameController.scratchBounds[3] = SoundManager.getScrollY() + 208 << 8;
                if (Unit.pointInRect(unit.linkedUnit.velX, unit.linkedUnit.velY, GameController.scratchBounds)) {
                    // A target counts when a type-1 trace from the unit to the cursor hits and a
                    // type-2 trace does not. On level 7 it also counts when a type-13 trace is
                    // clear. collisionPoint is filled by traceLine and decoy is placed there.
                    if (GameController.traceLine(unit.posX >> 8, unit.posY >> 8, linked.velX >> 8, linked.velY >> 8, 1, Unit.collisionPoint)
                            && !GameController.traceLine(unit.posX >> 8, unit.posY >> 8, linked.velX >> 8, linked.velY >> 8, 2, Unit.collisionPoint)
                            || GameController.levelCounter == 7
                                    && !GameController.traceLine(unit.posX >> 8, unit.posY >> 8, linked.velX >> 8, linked.velY >> 8, 13, Unit.collisionPoint)) {
                        Unit.decoy.posX = Unit.collisionPoint[0] << 8;
                        Unit.decoy.posY = Unit.collisionPoint[1] << 8;
                        Unit.hasTarget = true;
                        Unit.decoy.sprite.play(1, 1);
                    } else {
                        Unit.hasTarget = false;
                        Unit.decoy.sprite.play(1, 1);
                    }
                    linked.posX = linked.velX;
                    linked.posY = linked.velY;
                } else {
                    linked.posX = Math.max(linked.posX, SoundManager.getScrollX() << 8);
                    linked.posX = Math.min(linked.posX, SoundManager.getScrollX() + 176 << 8);
                    linked.posY = Math.max(linked.posY, SoundManager.getScrollY() << 8);
                    linked.posY = Math.min(linked.posY, SoundManager.getScrollY() + 208 << 8);
                }
                // velX and velY hold only a scratch target within this frame. They are cleared so
                // the next key press starts from a zero delta.
                linked.velX = 0;
                linked.velY = 0;
            }
            unit.params[15] = unit.direction = unit.distanceTo(unit.linkedUnit.posX, unit.linkedUnit.posY, true);
            if (Unit.hasTarget) {
                unit.linkedUnit.sprite.play(0, 1);
            } else {
                unit.linkedUnit.sprite.play(1, 1);
            }
            // Holding key 11 or 5 on levels below 7 requests action 3. Releasing key 17 requests
            // 9, unless a cancel is pending. Any other case clears the request.
            if (!GameController.isHeld(11) && !GameController.isHeld(5) || GameController.levelCounter >= 7) {
                if (GameController.isReleased(17) && GameController.levelCounter < 7 && !Unit.cancelRequested) {
                    unit.params[5] = 9;
                    Unit.frightened = false;
                    Unit.enabled = false;
                } else {
                    unit.params[5] = 0;
                }
            } else {
                Unit.frightened = false;
                Unit.enabled = false;
                unit.params[5] = 3;
            }
        } else {
            Unit.followEnabled = false;
            Unit.hasTarget = false;
            if (unit.params[21] == 1) {
                if (GameController.isPressed(11) || GameController.isPressed(5)) {
                    Unit.dead = !Unit.dead;
                }
                // Scans kinds 6, 11, 8 and 17 whose health is above zero for one whose sprite box
                // holds the cursor. A hit on kind 8 is remembered but the scan goes on, so a later
                // kind 6, 11 or 17 takes its place. A hit on any of those three ends the scan.
                if (Unit.dead) {
                    GameController.playEffect(15);
                    final int[] points = new int[4];
                    Unit hit = null;
                    for (Unit other = Unit.firstUnit; other != null; other = other.next) {
                        if ((other.kind == 6 || other.kind == 11 || other.kind == 8 || other.kind == 17)
                                && other.health > 0) {
                            if (other.kind == 17) {
                                other.healthBar.getSource().fillBounds(points,
                                        other.healthBar.getSequence(), other.healthBar.getFrame(),
                                        0, 0, other.flags);
                            } else {
                                other.sprite.getSource().fillBounds(points,
                                        other.sprite.getSequence(), other.sprite.getFrame(),
                                        0, 0, other.flags);
                            }
                            // fillBounds gives pixel offsets from the sprite origin. They are
                            // shifted into 8-bit fixed point and added to the position, so an
                            // offset of -8 at posX 25600 gives 23552.
                            points[0] = (points[0] << 8) + other.posX;
                            points[1] = (points[1] << 8) + other.posY;
                            points[2] = (points[2] << 8) + other.posX;
                            points[3] = (points[3] << 8) + other.posY;
                            // For kind 17 the box is taken from the healthBar sprite and moved
                            // sideways by auraRadius pixels. Its vertical edges stay as they were.
                            if (other.kind == 17) {
                                points[0] += Unit.auraRadius << 8;
                                points[2] += Unit.auraRadius << 8;
                                points[1] = points[1];
                                points[3] = points[3];
                            }
                            if (Unit.pointInRect(Unit.aiState[0], Unit.aiState[1], points)) {
                                hit = other;
                                if (other.kind == 6 || hit.kind == 11 || hit.kind == 17) {
                                    break;
                                }
                            }
                        }
                    }
                    if (hit != null) {
                        hit.updateState3(1000);
                    }
                    // Two shots land one pixel diagonally on each side of the cursor every frame
                    // while the toggle is on, whether or not anything was hit.
                    unit.spawnShot(null, Unit.aiState[0] + 256, Unit.aiState[1] + 256, 4, true);
                    unit.spawnShot(null, Unit.aiState[0] - 256, Unit.aiState[1] - 256, 4, true);
                }

                // The diagonal hotkeys 7, 9, 13 and 15 and the single-axis keys 8, 10, 12 and 14
                // are tried first, and only the first one held counts. The four arrow keys are
                // combined only when none of those is held.
                int i1 = 0;
                int i2 = 0;
                if (GameController.isHeld(10)) {
                    i1--;
                } else if (GameController.isHeld(12)) {
                    i1++;
                } else if (GameController.isHeld(8)) {
                    i2--;
                } else if (GameController.isHeld(14)) {
                    i2++;
                } else if (GameController.isHeld(13)) {
                    i1--;
                    i2++;
                } else if (GameController.isHeld(9)) {
                    i1++;
                    i2--;
                } else if (GameController.isHeld(7)) {
                    i2--;
                    i1--;
                } else if (GameController.isHeld(15)) {
                    i1++;
                    i2++;
                } else {
                    if (GameController.isHeld(3)) {
                        i1--;
                    }
                    if (GameController.isHeld(4)) {
                        i1++;
                    }
                    if (GameController.isHeld(1)) {
                        i2--;
                    }
                    if (GameController.isHeld(2)) {
                        i2++;
                    }
                }
                if (i1 != 0 && i2 != 0) {
                    Unit.frame += (i1 < 0 ? -1 : 1)
                            * (GameConstants.scaledWidth * GameController.frameDelta >> 10);
                    Unit.kills += (i2 < 0 ? -1 : 1)
                            * (GameConstants.scaledWidth * GameController.frameDelta >> 10);
                } else if (i1 != 0) {
                    // A straight move covers 32000 * frameDelta >> 10 per frame, so frameDelta 16
                    // gives 500 fixed-point units, about 2 pixels. A diagonal move uses
                    // GameConstants.scaledWidth on each axis instead.
                    Unit.frame += (i1 < 0 ? -1 : 1)
                            * (32000 * GameController.frameDelta >> 10);
                } else if (i2 != 0) {
                    Unit.kills += (i2 < 0 ? -1 : 1)
                            * (32000 * GameController.frameDelta >> 10);
                }
                // Unit.frame and Unit.kills hold the cursor's offset from gameData, not an
                // absolute position. The cursor therefore follows gameData as it moves.
                Unit.aiState[0] = GameController.gameData.posX + Unit.frame;
                Unit.aiState[1] = GameController.gameData.posY + Unit.kills;

                final int i3 = Unit.aiState[0];
                final int i = Unit.aiState[1];
                // The cursor is tracked in screen pixels. activeCount is screen y plus 36, so its
                // clamp of 48..195 matches screen y 12..159, and x is held to 12..163. After a
                // clamp the offset is worked out again, so the next frame starts from the clamped
                // spot.
                Unit.cursorX = (i3 >> 8) - SoundManager.getScrollX();
                Unit.activeCount = (i >> 8) - SoundManager.getScrollY() + 36;
                // keep the cursor inside the visible area
                if (Unit.cursorX < 12) {
                    Unit.aiState[0] = 12 + SoundManager.getScrollX() << 8;
                    Unit.cursorX = 12;
                    Unit.frame = Unit.aiState[0] - GameController.gameData.posX;
                } else if (Unit.cursorX > 163) {
                    Unit.aiState[0] = 163 + SoundManager.getScrollX() << 8;
                    Unit.cursorX = 163;
                    Unit.frame = Unit.aiState[0] - GameController.gameData.posX;
                }
                if (Unit.activeCount < 48) {
                    Unit.aiState[1] = 12 + SoundManager.getScrollY() << 8;
                    Unit.activeCount = 48;
                    Unit.kills = Unit.aiState[1] - GameController.gameData.posY;
                } else if (Unit.activeCount > 195) {
                    Unit.aiState[1] = 159 + SoundManager.getScrollY() << 8;
                    Unit.activeCount = 195;
                    Unit.kills = Unit.aiState[1] - GameController.gameData.posY;
                }
                // The zone tests run in order and the first match wins. Zone 1 takes x 1..70 and
                // zone 3 takes x 105..175, so zone 4 is only x 71..104, all below screen y 106
                // (activeCount 142). If nothing matches, including on the line activeCount == 142,
                // zone keeps its old value.
                if ((Unit.cursorX > 0) && (Unit.cursorX < 71)
                        && (Unit.activeCount > 142)) {
                    Unit.zone = 1;
                } else if ((Unit.cursorX < 176) && (Unit.cursorX > 104)
                        && (Unit.activeCount > 142)) {
                    Unit.zone = 3;
                } else if ((Unit.activeCount < 142) && (Unit.cursorX < 124)
                        && (Unit.cursorX > 51)) {
                    Unit.zone = 2;
                } else if ((Unit.cursorX > 51) && (Unit.cursorX < 124)
                        && (Unit.activeCount > 142)) {
                    Unit.zone = 4;
                }
                // The bottom-middle block, x 52..123 below the line, is wider than zone 4. A
                // cursor inside it is pushed back out toward the zone it last came from: up to the
                // line from 2, to x 51 from 1, or to x 124 from 3.
                if ((Unit.activeCount > 142) && (Unit.cursorX > 51)
                        && (Unit.cursorX < 124)) {
                    if (Unit.lastZone == 2) {
                        Unit.aiState[1] = 106 + SoundManager.getScrollY() << 8;
                        Unit.activeCount = 142;
                        Unit.kills = Unit.aiState[1] - GameController.gameData.posY;
                    } else if (Unit.lastZone == 1) {
                        Unit.aiState[0] = 51 + SoundManager.getScrollX() << 8;
                        Unit.cursorX = 51;
                        Unit.frame = Unit.aiState[0] - GameController.gameData.posX;
                    } else if (Unit.lastZone == 3) {
                        Unit.aiState[0] = 124 + SoundManager.getScrollX() << 8;
                        Unit.cursorX = 124;
                        Unit.frame = Unit.aiState[0] - GameController.gameData.posX;
                    }
                }
                // lastZone never takes the value 4, so it always names the last zone outside the
                // block. The push-back above depends on this.
                if (Unit.zone != 4) {
                    Unit.lastZone = Unit.zone;
                }
                unit.animFrame = GameController.pathDirection(
                        new int[] {Unit.aiState[0], Unit.aiState[1]},
                        new int[] {unit.posX, unit.posY});

                // Above screen y 106 the aim frame comes from thirds around x 88 instead of the
                // path direction. With rangeBonus 1, x >= 100 gives 1, x <= 76 gives 7, and
                // anything between gives 0.
                if (Unit.activeCount <= 142) {
                    if (Unit.cursorX >= 88 + Unit.rangeBonus * 12) {
                        unit.animFrame = 1;
                    } else if (Unit.cursorX <= 88 - Unit.rangeBonus * 12) {
                        unit.animFrame = 7;
                    } else if ((Unit.cursorX < 88 + Unit.rangeBonus * 12)
                            && (Unit.cursorX > 88 - Unit.rangeBonus * 12)) {
                        unit.animFrame = 0;
                    }
                }
                if (unit.animFrame == 1) {
                    if (Unit.cursorX == 51) {
                        unit.animFrame = 7;
                    }
                } else if ((unit.animFrame == 2)
                        && (Unit.activeCount == 195)
                        && (Unit.cursorX == 51)) {
                    unit.animFrame = 6;
                }
            }
            if (GameController.isReleased(17)
                    && (GameController.levelCounter < 7)
                    && (!Unit.cancelRequested)
                    && (unit.counters[1] > 0)) {
                if (Unit.fruitEaten) {
                    unit.params[5] = 9;
                } else {
                    unit.params[5] = 4;
                }
                GameController.hudFlags |= 4;
            }
            if (unit.state != 1) {
                byte b = -1;
                // The first pressed action in counts wins. In debug mode the entry at the same
                // index in altHotkeys is used, so the two arrays must line up.
                for (int i = 0; i < Unit.counts.length; i++) {
                    if (GameController.isActionPressed(Unit.counts[i])) {
                        if (GameController.debugMode) {
                            b = (byte) Unit.altHotkeys[i];
                        } else {
                            b = (byte) Unit.counts[i];
                        }
                        break;
                    }
                }
                // While input is locked, action 0 is requested every frame even when no key is
                // pressed.
                if (Unit.inputLocked) {
                    b = 0;
                }
                if (b >= 0) {
                    Unit.frightened = false;
                    Unit.enabled = false;
                    unit.params[6] = b;
                    unit.params[5] = 2;
                }
                boolean bl0 = false;
                if (Unit.dialogOpen) {
                    if (unit.dying
                            || ((unit.heldItem != null)
                                    && (unit.state != 145)
                                    && (unit.state != 138))) {
                        if ((GameController.gameData2.params[1] & 255) != 0) {
                            // Dying skips all three tests. Otherwise gameData.heldItem is read
                            // here, so it must be non-null at this point.
                            if ((unit.dying || unit.pickupTimer == 0)
                                    && (unit.dying || GameController.gameData.heldItem.kind == 7)
                                    && (unit.dying || GameController.gameData.heldItem.params[25] > 0)) {
                                if (GameController.gameData.heldItem == null) {
                                    // The ids are read from gameData2.params at delayTimer + 2 and
                                    // delayTimer + 12, so that array needs at least delayTimer +
                                    // 13 entries.
                                    unit.owner = Unit.findById(
                                            GameController.gameData2.params[GameController.gameData.delayTimer + 2]);
                                    GameController.gameData.heldItem = Unit.findById(
                                            GameController.gameData2.params[GameController.gameData.delayTimer + 12]);
                                } else {
                                    unit.owner = Unit.findById(978);
                                }
                                unit.updateTargetSlots();
                                unit.pickupTimer = 1;
                                bl0 = true;
                            }
                            Unit.updateMovement(unit);
                        }
                        // This enters cursor mode with the cursor on gameData and the toggle off.
                        // Input stays locked and cancelRequested is set afterwards.
                        unit.params[21] = 1;
                        Unit.frame = 0;
                        Unit.kills = 0;
                        Unit.aiState[0] = GameController.gameData.posX;
                        Unit.aiState[1] = GameController.gameData.posY;
                        Unit.dead = false;
                        Unit.inputLocked = true;
                        Unit.cancelRequested = true;
                        Unit unit5;
                        if ((unit5 = Unit.findById(GameController.gameData.heldItem.params[24])) != null) {
                            unit5.flags &= ~0x1000;
                        }
                        unit.baseValues = Unit.createStateArray(6);
                        unit.heldItem.stopFlag();
                        unit.heldItem = null;
                    }
                    Unit.dialogOpen = false;
                    unit.dying = false;
                }
                if ((GameController.gameData2.params[1] & 255) != 0) {
                    Unit.updateMovement(unit);
                    if (Unit.dead) {
                        // The aim frame is folded onto the five frames that have art: 3 becomes 2,
                        // 5 becomes 6 and 4 becomes 0. Frames 5..8 reuse sequence 87 + (8 - frame)
                        // mirrored through flag bit 1, so frame 6 plays sequence 89 flipped.
                        if (unit.animFrame == 3) {
                            unit.animFrame = 2;
                        } else if (unit.animFrame == 5) {
                            unit.animFrame = 6;
                        } else if (unit.animFrame == 4) {
                            unit.animFrame = 0;
                        }
                        int i;
                        if (unit.animFrame < 5) {
                            i = 87 + unit.animFrame;
                            unit.flags = GameController.bitClear(unit.flags, 1);
                        } else {
                            i = 87 + (8 - unit.animFrame);
                            unit.flags = GameController.bitOr(unit.flags, 1);
                        }
                        unit.sprite.anchor = unit.flags;
                        unit.sprite.play(i, 1);
                        unit.idleTimer = GameController.frameCount2;
                    } else if (bl0) {
                        Unit.globalMode = 0;
                        unit.sprite.play(80, -1);
                        unit.params[6] = Unit.globalMode;
                    } else if ((Unit.globalMode == 1) && (unit.velX != 0)) {
                        unit.sprite.play(82, -1);
                    } else if (Unit.globalMode == 7) {
                        unit.sprite.play(85, -1);
                    } else {
                        unit.sprite.play(80, -1);
                    }
                    unit.baseValues = Unit.createStateArray(6);
                    // A first cost of -1 drops the held item.
                    if (Unit.costs[0] == -1) {
                        unit.heldItem.stopFlag();
                        unit.heldItem = null;
                    }
                }
                if (unit.baseValues[4] == 1) {
                    GameController.gameData.baseValues[2] = Unit.getTableValue(5, 3);
                }
                if ((GameController.isHeld(11) || GameController.isHeld(5))
                        && (GameController.levelCounter < 7)
                        && (!GameController.cinematicActive)
                        && (!Unit.inputLocked)) {
                    Unit.frightened = false;
                    Unit.enabled = false;
                    unit.params[5] = 3;
                }
            } else {
                GameController.clearKeyStates();
                unit.params[5] = 0;
            }
        }
        if (((GameController.gameData2.params[1] & 255) == 0)
                && GameController.isPressed(6) && unit.ammo > 0) {
            GameController.playEffect(13);
            // The toggle is assigned before it is tested. powerTimer is reloaded to 100 only when
            // ghostRespawning has just turned off.
            if (!(Unit.ghostRespawning = !Unit.ghostRespawning)) {
                unit.powerTimer = 100;
            }
        }
        if (!Unit.blinking) {
            unit.stateFlags &= ~0x80;
            // collect up to five visible targets in front of the unit
            if ((GameController.gameData2.params[1] & 255) == 0) {
                int i0 = 0;
                final int i1 = Unit.getStateValue(unit.baseValues);
                final boolean bl1 = GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64);
                for (int i = 0; i < 5; i++) {
                    Unit.actorList[i] = null;
                }
                if (unit.state == 138) {
                    unit.glowOffset = 0;
                    Unit.actorList[0] = null;
                    i0++;
                }
                // Slot 0 is left empty in state 138, so at most four targets are collected then. A
                // candidate must have stateFlags bit 8 set and bit 1 clear, be alive, and have its
                // anchor within x 7..169 and y 67..237.
                for (Unit unit7 = Unit.firstUnit; (i0 < 5) && (unit7 != null); unit7 = unit7.next) {
                    if ((unit7.stateFlags & 8) != 0
                            && (unit7.stateFlags & 1) == 0
                            && ((unit7.kind == 6 && unit7.health > 0)
                                    || (unit7.kind == 8 && unit7.params[1] == 1)
                                    || (unit7.kind == 11 && unit7.health > 0))
                            && (unit7.anchorX > 6) && (unit7.anchorX < 170)
                            && (unit7.anchorY > 66) && (unit7.anchorY < 238)) {
                        final int i2 = unit.distanceTo(unit7.posX, unit7.posY, true);
                        // Targets in the three directions behind gameData's facing are skipped
                        // unless they are within range or the unit stands on a type-64 blocked
                        // cell. Facing 0, for example, excludes directions 3, 4 and 5.
                        if ((unit.isWithinRange(unit7.posX, unit7.posY)
                                || bl1
                                || ((i2 != (GameController.gameData.direction + 3) % 8)
                                        && (i2 != (GameController.gameData.direction + 4) % 8)
                                        && (i2 != (GameController.gameData.direction + 5) % 8)))
                                && GameController.isPathClear(unit.posX >> 8, unit.posY >> 8,
                                        unit7.posX >> 8, unit7.posY >> 8, 4)) {
                            // glowOffset starts at 25600 (100 << 8) and is recomputed for every
                            // accepted candidate, so after the loop it belongs to the last target
                            // added. Each reduction maps x to x * 4 / 5 + 2560, so 8960 becomes
                            // 9728.
                            unit.glowOffset = 25600;
                            final int i5 = Unit.getStateValue(unit.baseValues);
                            unit.glowOffset = (i5 - i1) * unit.glowOffset / i5 + 8960;
                            unit.glowOffset += GameController.randomRange(-3, 3) << 8;
                            if ((unit7.state != 1) && (unit7.state != 6) && (unit7.state != 17)) {
                                unit.glowOffset = (unit.glowOffset << 2) / 5 + 2560;
                                unit.glowOffset += GameController.randomRange(-3, 3) << 8;
                            }
                            if (unit.state == 131) {
                                unit.glowOffset = (unit.glowOffset << 2) / 5 + 2560;
                                unit.glowOffset += GameController.randomRange(-3, 3) << 8;
                            } else if (unit.state == 130) {
                                unit.glowOffset = (unit.glowOffset << 2) / 5 + 2560;
                                unit.glowOffset += GameController.randomRange(-3, 3) << 8;
                            }
                            // Difficulties 1 and 2 replace the computed value with a fixed 40 or
                            // 25. Otherwise the fixed-point value is turned into whole units, and
                            // every path is then clamped to 0..100.
                            if (GameController.difficulty == 1) {
                                unit.glowOffset = 40;
                            } else if (GameController.difficulty == 2) {
                                unit.glowOffset = 25;
                            } else {
                                unit.glowOffset >>= 8;
                            }
                            if (unit.glowOffset < 0) {
                                unit.glowOffset = 0;
                            } else if (unit.glowOffset > 100) {
                                unit.glowOffset = 100;
                            }
                            Unit.actorList[i0] = unit7;
                            i0++;
                        }
                    }
                }
            }
            boolean bl2 = false;
            // 255744 is 999 << 8, the starting bound for the nearest search. While debugEnabled is
            // set the search is skipped, so a target picked with key 16 stays selected.
            int i6 = 255744;
            for (int i = 0; i < 5; i++) {
                if (Unit.actorList[i] != null) {
                    bl2 = true;
                    int i7;
                    if (!Unit.debugEnabled
                            && (i7 = Unit.approxDistance(Unit.actorList[i].posX,
                                    Unit.actorList[i].posY, unit.posX, unit.posY)) < i6) {
                        Unit.neighborIndex = i;
                        i6 = i7;
                    }
                }
            }
            if (!bl2) {
                Unit.neighborIndex = 0;
                Unit.debugEnabled = false;
            }
            // Releasing key 16 moves to the next filled slot, and an empty slot wraps back to 0.
            // Cycling sets debugEnabled so that the nearest search does not override the choice.
            if (GameController.isReleased(16)) {
                Unit.frightened = false;
                Unit.enabled = false;
                Unit.debugEnabled = true;
                if (Unit.neighborIndex < 5) {
                    Unit.neighborIndex++;
                    if (Unit.actorList[Unit.neighborIndex] == null) {
                        Unit.neighborIndex = 0;
                    }
                } else {
                    Unit.neighborIndex = 0;
                }
            }

            final Unit unit7;
            if ((unit7 = Unit.actorList[Unit.neighborIndex]) == null) {
                Unit.frightened = false;
                Unit.enabled = false;
                Unit.followEnabled = false;
                Unit.debugEnabled = false;
                if (unit.isBlockedKey(88)) {
                    unit.stateFlags |= 0x80;
                } else {
                    unit.stateFlags &= ~0x80;
                }
            } else {
                // A new target, an action request of 2, or releasing key 6 while ghostRespawning
                // is off sets the marker direction's low byte to 0x32. It also saves glowOffset
                // into lastAim and restarts the marker animation from frame 0.
                if ((unit7 != unit.leader)
                        || (unit.params[5] == 2)
                        || (!Unit.ghostRespawning && GameController.isReleased(6))) {
                    unit.linkedUnit.direction = unit.linkedUnit.direction & ~0xff | 0x32;
                    unit7.setHealthColour(unit.linkedUnit);
                    Unit.lastAim = unit.glowOffset;
                    unit.linkedUnit.actionTimer = 0;
                    unit.linkedUnit.sprite.setFrame(unit.linkedUnit.actionTimer);
                }
                unit7.setHealthColour(unit.linkedUnit);
                // The marker sits at an offset from the target that depends on its kind. Kind 11
                // shifts 4 pixels left or right by how its direction compares with currentMode /
                // 2, and kind 8 shifts 2 pixels left.
                unit.linkedUnit.posX = unit7.posX
                        + (unit7.kind == 11
                                ? unit7.direction < (unit7.currentMode >> 1)
                                        ? -1024
                                        : unit7.direction > (unit7.currentMode >> 1) ? 1024 : 0
                                : unit7.kind == 8 ? -512 : 0);
                // The marker sits 27 pixels above kind 6, or 3 pixels below it when params[11] is
                // 1. It sits 24 pixels above kind 11 and 13 pixels above kind 8.
                unit.linkedUnit.posY = unit7.posY
                        + (unit7.kind == 6
                                ? unit7.params[11] == 1 ? 768 : -6912
                                : unit7.kind == 11
                                        ? -6144
                                        : unit7.kind == 8 ? -3328 : 0);
                if (unit.state == 131) {
                    final int i11 = Unit.getStateValue(unit.baseValues);
                    // While hurt, the marker is nudged along the line from target to unit.
                    // params[20] counts down from 5, so the nudge shrinks to nothing.
                    // getStateValue must not be 0 here, as it is a divisor.
                    unit.linkedUnit.posX += unit.params[20] * (1536 * (unit.posX - unit7.posX) / i11) / 5;
                    unit.linkedUnit.posY += unit.params[20] * (1536 * (unit.posY - unit7.posY) / i11) / 5;
                    if (unit.params[20] > 0) {
                        unit.params[20]--;
                    }
                }
                final int[] bbx = GameController.scratchBounds;
                // The shared scratchBounds array is widened in place by 3072 units, 12 pixels, on
                // every side. The array keeps the larger rectangle afterwards.
                bbx[0] -= 3072;
                bbx[1] -= 3072;
                bbx[2] += 3072;
                bbx[3] += 3072;
                Unit.followEnabled = Unit.pointInRect(unit.linkedUnit.posX, unit.linkedUnit.posY, bbx);
                if ((unit.attackableCheck(unit7))
                        && (unit.id == GameController.handleId)
                        && (unit.health > 0)) {
                    if (unit.linkedUnit.anchor != 2) {
                        unit.linkedUnit.sprite.play(2, 1);
                        unit.linkedUnit.posX = unit7.posX;
                        unit.linkedUnit.posY = unit7.posY - 6912;
                    }
                    unit.params[11] = 3;
                } else {
                    if (unit.linkedUnit.anchor != 3) {
                        unit.linkedUnit.sprite.play(3, 1);
                        unit.linkedUnit.animFlags |= 0x10;
                        if (unit.baseValues[4] == 1) {
                            Unit.followEnabled = false;
                            unit.linkedUnit.actionTimer = 0;
                            unit.linkedUnit.sprite.setFrame(unit.linkedUnit.actionTimer);
                        }
                    }
                    unit.params[11] = 0;
                }
            }
            // leader remembers this frame's target, which lets the test above detect when the
            // target changes.
            unit.leader = unit7;
        }
        // Any exception from the linked unit's update is discarded, so the rest of this frame
        // still runs.
        try {
            unit.linkedUnit.updateState();
        } catch (Exception e) {
        }
        // Bit 0x10 marks damage taken. It is consumed here, once per hit.
        if ((unit.stateFlags & 0x10) != 0) {
            unit.stateFlags &= ~0x10;
            if (unit.health <= 0) {
                unit.direction = 0;
                unit.resetCounters();
                GameController.hudFlags |= 0x20;
                unit.stepFrame(40, 1);
                if (unit.state != 1) {
                    if (GameController.isLastLevel()) {
                        GameController.playEffect(6);
                    } else if (GameController.levelCounter != 5 && GameController.levelCounter != 2) {
                        GameController.playEffect(12);
                    } else {
                        GameController.playEffect(8);
                    }
                }
                unit.state = 1;
                Unit.followEnabled = false;
                Unit.hasTarget = false;
                Unit.blinking = false;
                GameController.restartFlag = false;
                GameController.cameraTarget = GameController.gameData;
                // Either the unit dies, entering state 1 and returning at once, or it is hurt and
                // gets state 131. The death sound plays only on the first lethal hit, because
                // later hits find state 1 already set.
                return;
            }
            // cooldownTimer moves down toward health in steps of maxHealth / 8. For example, with
            // maxHealth 80 the step is 10, so health 55 with cooldownTimer 70 ends at 60, which is
            // within one step of health.
            if (unit.state != 131) {
                final int i = unit.maxHealth / 8;
                if (Unit.cooldownTimer - unit.health < i) {
                    Unit.cooldownTimer = unit.health + i;
                }
                while (Unit.cooldownTimer - unit.health >= i) {
                    Unit.cooldownTimer -= i;
                }
                // While input is locked, damage does not interrupt the current state.
                if (Unit.inputLocked) {
                    unit.setAngle(Unit.chaseSpeed);
                    GameController.hudFlags |= 0x20;
                    return;
                }
                unit.state = 131;
                Unit.ghostRespawning = false;
                // The hurt animation plays only when params[7] is 0 and the level is not done.
                if ((unit.params[7] == 0) && (!GameController.levelDone)) {
                    unit.stepFrame(45, 1);
                }
                return;
            }
        } else {
            // With no damage pending, cooldownTimer follows health.
            Unit.cooldownTimer = unit.health;
        }

        if (unit.state == 132) {
            if (Unit.tryStartState(unit.baseValues)) {
                GameController.hudFlags |= 2;
            } else {
                unit.params[10] = 0;
            }
        }
        switch (unit.state) {
            case 1:
                // The screen transition begins once the death animation ends or the level is done.
                // It is started only while transitionStep is still 0.
                if (GameController.currentScreen != 10) {
                    GameController.hudFlags |= 0x20;
                }
                Unit.frightened = false;
                Unit.enabled = false;
                Unit.ghostRespawning = false;
                if ((unit.sprite.isFinished() || GameController.levelDone)
                        && GameController.transitionStep == 0) {
                    GameController.transitionStep = 1;
                }
                if ((unit.params[24] == 1) || (unit.params[23] == 1)) {
                    unit.params[24] = 0;
                    unit.params[23] = 0;
                    unit.stateFlags |= 1;
                }
                return;
            case 128:
                unit.params[10]++;
                unit.checkAhead();
                break;
            case 129:
                if (!Unit.isFinishedState(unit.baseValues) && Unit.isPendingState(unit.baseValues)) {
                    unit.state = 132;
                    if ((unit.params[3] != 2)
                            && (unit.params[3] != 1)
                            && ((unit.baseValues[0] != 9) || (!GameController.isHeld(11)))) {
                        unit.stepFrame(1, -1);
                        return;
                    }
                }
                Unit.debugEnabled = false;
                unit.params[8]++;
                if (unit.params[5] != 2) {
                    unit.chooseTarget();
                    break;
                }
                // The angle depends on the same params[23], params[24] and stateFlags bit 0x40
                // test used in state 130.
                if (unit.params[23] != 1
                        && (unit.params[24] != 1 || (unit.stateFlags & 0x40) != 0)) {
                    if ((GameController.gameData2.params[1] & 255) != 0) {
                        unit.setAngle(Unit.chaseSpeed);
                    } else if (!Unit.inputLocked) {
                        unit.setAngle(1536);
                    }
                } else {
                    unit.setAngle(Unit.defaultSpeed);
                }
                unit.params[5] = 0;
                // A change of direction resets the params[8] step counter. The turn frame plays
                // only while input is unlocked.
                if (unit.params[6] != unit.direction) {
                    unit.direction = unit.params[6];
                    unit.params[8] = 0;
                    if (!Unit.inputLocked) {
                        unit.stepFrame(11, -1);
                    }
                }
                unit.stuckTimer = 0;
                // Standing on a type-64 blocked cell switches to state 133 with stuckTimer at
                // 1000.
                if (GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                    unit.state = 133;
                    unit.stuckTimer = 1000;
                }
                // step off a ledge when walking straight into it
                ledge: {
                    if (GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 16)) {
                        int i10 = 0;
                        int i = 0;
                        switch (unit.params[6]) {
                            case 0:
                                i = -12;
                                break;
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                                break ledge;
                            case 2:
                                i10 = 12;
                                break;
                            case 4:
                                i = 12;
                                break;
                            case 6:
                                i10 = -12;
                                break;
                            default:
                                break;
                        }
                        final int aheadX = GameController.fromFixed(unit.posX) + i10 * 5;
                        final int aheadY = GameController.fromFixed(unit.posY) + i * 5;
                        final boolean nearEdge = GameController.isBlocked(aheadX, aheadY, 16)
                                || GameController.isBlocked(aheadX - i10, aheadY - i, 16);
                        final boolean edgeUp = !GameController.isBlocked(aheadX, aheadY, 92)
                                && GameController.isBlocked(aheadX - i10, aheadY - i, 8)
                                && unit.params[6] == 0;
                        // The checks run in priority order: the downward case for direction 4
                        // first, then edgeUp for direction 0, then the plain edge case. The edge
                        // case uses the slower dash speed of 1024.
                        if (!GameController.isBlocked(aheadX, aheadY, 92)
                                && GameController.isBlocked(aheadX - i10, aheadY - i, 14)
                                && unit.params[6] == 4) {
                            Unit.dashSpeed = 1536;
                            unit.state = 146;
                            unit.sprite.play(66, 1);
                        } else if (edgeUp) {
                            Unit.dashSpeed = 1536;
                            unit.state = 146;
                            unit.sprite.play(65, 1);
                        } else if (nearEdge) {
                            Unit.dashSpeed = 1024;
                            unit.state = 146;
                            unit.direction = unit.params[6];
                            unit.setFrameIndex(68, 1);
                        }
                    }
                }
                // The walk ends only when its animation has finished and the unit is within range.
                if (unit.sprite.isFinished() && unit.isWithinRangeFlag(true)) {
                    unit.chooseTarget();
                    break;
                }
                return;
            case 130:
                if (!Unit.inputLocked) {
                    unit.resetCounters();
                }
                unit.params[11] = 0;
                idle: {
                    // Outside the forced path (params[7] == 1, or key 11 or 5 held on levels below
                    // 10, or input locked), idle waits for the animation to end before choosing a
                    // target.
                    if (!GameController.isHeld(11) && !GameController.isHeld(5)
                            || GameController.levelCounter >= 10
                            || Unit.inputLocked) {
                        if (unit.params[7] != 1) {
                            if (!unit.sprite.isFinished() && !Unit.inputLocked) {
                                break idle;
                            }
                            unit.chooseTarget();
                            break idle;
                        }
                    }
                    unit.updateTarget();
                    if (!Unit.isFinishedState(unit.baseValues) && Unit.isPendingState(unit.baseValues)) {
                        unit.state = 132;
                        if ((unit.params[3] != 2)
                                && (unit.params[3] != 1)
                                && ((unit.baseValues[0] != 9) || (!GameController.isHeld(11)))
                                && (!Unit.inputLocked)) {
                            unit.stepFrame(1, -1);
                        }
                    }
                }
                // While locked, the facing follows params[6] without playing a turn frame.
                if (Unit.inputLocked) {
                    if (unit.params[23] != 1
                            && (unit.params[24] != 1 || (unit.stateFlags & 0x40) != 0)) {
                        unit.setAngle(1536);
                    } else {
                        unit.setAngle(Unit.defaultSpeed);
                    }
                    unit.params[5] = 0;
                    if (unit.params[6] != unit.direction) {
                        unit.direction = unit.params[6];
                        unit.params[8] = 0;
                    }
                }
                return;
            case 131:
                // params[20] starts the marker nudge at 5 on the first hurt frame and is cleared
                // when the hurt animation ends.
                if (unit.params[20] == 0) {
                    unit.params[20] = 5;
                }
                if (unit.sprite.isFinished()) {
                    unit.params[20] = 0;
                    unit.chooseTarget();
                }
                GameController.hudFlags |= 0x20;
                break;
            case 132:
                unit.chooseTarget();
                return;
            case 133:
            case 134:
                unit.params[10]++;
                unit.checkAhead();
                unit.params[17] = unit.findCorridor(unit.posX, unit.posY);
                if (unit.params[5] == 2) {
                    // Two directions count as adjacent on the 8-way ring when they differ by at
                    // most 1, or by exactly 7 for the wrap between 7 and 0. (params[17] + 4) % 8
                    // is the direction opposite the corridor.
                    if (unit.canMoveDir(unit.params[17])
                            && ((Math.abs(unit.params[17] - unit.params[6]) <= 1)
                                    || (Math.abs(unit.params[17] - unit.params[6]) == 7))) {
                        // stuckTimer starts at 1000 and is counted down by frameDelta.
                        // checkRelease is tried only once it has run out.
                        unit.stuckTimer -= GameController.frameDelta;
                        if (unit.stuckTimer <= 0) {
                            if (unit.checkRelease()) {
                                unit.animFlags &= ~0x10;
                                unit.stepState();
                                unit.resetState();
                                return;
                            }
                            break;
                        }
                        unit.params[5] = 0;
                        unit.direction = unit.params[6];
                        break;
                    }
                    Unit.frightened = false;
                    Unit.enabled = false;
                    unit.params[19] = unit.params[6];
                    unit.params[5] = 2;
                    unit.stepState();
                    if ((Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) > 1)
                            && (Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) != 7)
                            && (unit.params[17] >= 0)) {
                        unit.tryCornerTurn();
                    } else if (!GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                        unit.params[5] = 2;
                        unit.state = 129;
                        unit.resetState();
                        unit.animFlags &= ~0x10;
                        unit.stepState();
                        return;
                    }
                    return;
                }
                break;
            case 135:
            case 136:
                Unit.debugEnabled = false;
                unit.params[17] = unit.findCorridor(unit.posX, unit.posY);
                unit.params[8]++;
                if (unit.params[5] == 2) {
                    if (unit.canMoveDir(unit.params[17])
                            && ((Math.abs(unit.params[17] - unit.params[6]) <= 1)
                                    || (Math.abs(unit.params[17] - unit.params[6]) == 7))) {
                        unit.params[19] = unit.params[6];
                        unit.stuckTimer -= GameController.frameDelta;
                        if (unit.stuckTimer <= 0) {
                            if (unit.checkRelease()) {
                                unit.animFlags &= ~0x10;
                                unit.stepState();
                                return;
                            }
                            break;
                        }
                        unit.params[5] = 0;
                        break;
                    }
                    unit.direction = unit.params[6];
                    unit.state = GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 128) ? 136 : 135;
                    unit.setMode(unit.state == 135 ? 27 : 25);
                    unit.setAngle(Unit.fleeSpeed);
                    if ((Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) > 1)
                            && (Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) != 7)
                            && (unit.params[17] >= 0)) {
                        unit.tryCornerTurn();
                    } else if (!GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                        unit.params[5] = 2;
                        unit.state = 129;
                        unit.animFlags &= ~0x10;
                        unit.stepState();
                        return;
                    }
                    unit.params[5] = 0;
                    return;
                }
                unit.chooseTarget();
                break;
            case 138:
                unit.params[5] = 0;
                if (unit.sprite.isFinished()) {
                    // Finishing the animation takes two steps. The first finish sets the static
                    // fireHeld flag and waits. The second finish returns to normal mode and clears
                    // the flag.
                    if (Unit.fireHeld) {
                        unit.setNormalMode();
                        if (unit.selectTarget(true)) {
                            unit.alertNearby();
                        }
                        Unit.fireHeld = false;
                        return;
                    }
                    unit.setAngle(1280);
                    Unit.fireHeld = true;
                    return;
                }
                unit.params[5] = 0;
                unit.params[2] = 0;
                unit.setAngle(1280);
                if (unit.selectTarget(true)) {
                    unit.alertNearby();
                }
                return;
            case 139:
                if (unit.sprite.isFinished()) {
                    unit.chooseTarget();
                }
                return;
            case 140:
                unit.params[5] = 0;
                if (unit.sprite.isFinished() && unit.sprite.getSequence() != 146) {
                    ((Unit) null).stateFlags |= 1;
                    unit.sprite.play(146, 1);
                }
                if (unit.sprite.isFinished() && unit.sprite.getSequence() == 146) {
                    unit.chooseTarget();
                    ((Unit) null).stateFlags &= ~1;
                    ((Unit) null).assignTarget(unit, 90001);
                    ((Unit) null).stateFlags &= ~0x1000;
                }
                return;
            case 145:
                unit.params[5] = 0;
                if (unit.sprite.isFinished()) {
                    unit.params[10] = 0;
                    unit.velX = 0;
                    unit.velY = 0;
                    if (unit.isWithinRangeFlag(false)) {
                        // Once the landing animation ends, a unit heading in direction 6 is
                        // mirrored through flag bit 1. This happens only while it is still within
                        // range.
                        if (unit.params[19] == 6) {
                            unit.flags |= 1;
                        }
                    } else {
                        unit.setNormalMode();
                    }
                    unit.params[9] = 5;
                    return;
                }
                unit.params[5] = 0;
                unit.params[2] = 0;
                unit.setAngle(512);
                unit.selectTarget(true);
                return;
            case 146:
                unit.params[5] = 0;
                if (unit.sprite.isFinished()) {
                    unit.setNormalMode();
                    unit.params[10] = 0;
                    unit.velX = 0;
                    unit.velY = 0;
                    unit.params[9] = 5;
                    return;
                }
                unit.params[5] = 0;
                unit.params[2] = 0;
                // dashSpeed was chosen when the ledge was detected: 1536 for the drop and step-up,
                // 1024 for the plain edge.
                unit.setAngle(Unit.dashSpeed);
                return;
            case 147:
                unit.params[5] = 0;
                unit.velX = 0;
                unit.velY = 0;
                if (!GameController.isHeld(11) && !GameController.isHeld(5)
                        || GameController.levelCounter >= 7) {
                    if (GameController.isReleased(17)
                            && (GameController.levelCounter < 7)
                            && (!Unit.cancelRequested)
                            && (unit.counters[1] > 0)) {
                        Unit.frightened = false;
                        Unit.enabled = false;
                        if (Unit.fruitEaten) {
                            unit.params[5] = 9;
                        } else {
                            unit.params[5] = 4;
                        }
                    }
                } else {
                    Unit.frightened = false;
                    Unit.enabled = false;
                    unit.params[5] = 3;
                    GameController.gameData.stateFlags |= 0x200000;
                    if (!Unit.blinking) {
                        GameController.playEffect(11);
                    }
                }
                unit.stepState();
                break;
            default:
                break;
        }
        // A case that breaks out reaches this point. The state advances only after the current
        // animation has finished, with animFlags bit 0x10 cleared first.
        if ((!unit.sprite.isFinished())
                && (unit.state != 132)
                && (unit.state != 138)
                && (unit.state != 130)) {
            return;
        }
        unit.animFlags &= ~0x10;
        unit.stepState();
    }
}
