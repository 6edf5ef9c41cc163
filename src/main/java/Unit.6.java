/**
 * Static fields are shared by every unit, so toggling blinking, hasTarget or inputLocked in one
 * unit affects all of them.
 */
final class Unit implements GameConstants {
    int delayTimer = 0;
    static boolean cancelRequested;
    public static boolean frightened = false;
    public static boolean enabled = false;
    int kind = -1;
    int id;
    int flags;
    int posX;
    int posY;
    int anchorY = 0;
    int[] bounds;
    int[] params;
    static FrameSource[] sprites = null;
    private static boolean[] cellLit = null;
    SoundManager sprite;
    private int direction;
    int velX;
    int velY;
    private int angle;
    int state;
    int health;
    int maxHealth;
    int ammo;
    private byte animFlags;
    private static byte[] buffer;
    public static int currentList;
    public static Unit firstUnit;
    public static Unit activeActor;
    int stateFlags = 0;
    private static int[][] unitTable;
    public static boolean inputLocked;
    public static boolean followEnabled;
    public static boolean blinking;
    public static boolean hasTarget;
    public static boolean fruitEaten;
    private static short[] costs;
    private static int[] collisionPoint;
    private int glowOffset;
    public int[] baseValues;
    public int[] counters;
    Unit leader;
    Unit linkedUnit;
    private static Unit decoy;
    private static int defaultSpeed;
    private int actionDelay = 0;
    public static boolean ghostRespawning;
    private int[] animFrames = null;
    private SoundManager hero;
    private short[] costs2 = null;
    public static int globalTimer;
    private Unit partner = null;
    private byte currentMode = 1;
    private static int[] hitOffsets;

    /**
     * Runs the pending command in params[5] once and then clears it. A halted unit has its command
     * dropped and takes the default branch.
     */
    private void stepState() {
        if (isHalted(baseValues)) {
            params[5] = 0;
        }
        if (params[5] == 2) {
            // params[8] counts repeats of the same requested direction. chooseTarget resets it.
            if (direction == params[6]) {
                params[8]++;
            }
            // States 133 and 135 pick mode 27, and 134 and 136 pick mode 25. Either way the unit
            // ends in state 135.
            if (state == 133 || state == 134 || state == 135 || state == 136) {
                direction = params[6];
                setMode(state != 135 && state != 133 ? 25 : 27);
                state = 135;
            } else {
                direction = params[6];
                state = 129;
                if (!inputLocked) {
                    stepFrame(11, -1);
                }
            }
        } else if (params[5] == 3) {
            updateTarget();
            if (state == 134) {
                params[11] = 0;
            }
        } else if (params[5] == 4) {
            if (leader == null) {
                moveProjectile(70);
            } else {
                linkedUnit.posX = leader.posX;
                linkedUnit.posY = leader.posY;
            }
            advance();
        } else if (params[5] == 5) {
            direction = params[17];
            params[2] = 0;
            advanceFrame(37, 1);
        } else if (params[5] == 8) {
            state = 145;
            advanceFrame(75, 1);
        } else if (params[5] == 9) {
            // Command 9 toggles blinking. Switching it off also hands the camera back to gameData.
            blinking = !blinking;
            if (blinking) {
                followEnabled = true;
                if (leader == null) {
                    moveProjectile(10);
                } else if (gameController.distanceSquared((gameController.gameData.posX - leader.posX),
                        (gameController.gameData.posY - leader.posY)) <= 17920) {
                    linkedUnit.posX = leader.posX;
                    linkedUnit.posY = leader.posY;
                } else {
                    moveProjectile(10);
                }
            } else {
                followEnabled = false;
                hasTarget = false;
                gameController.cameraLocked = false;
                gameController.cameraTarget = gameController.gameData;
            }
        } else {
            chooseTarget();
            if (!isFinishedState(baseValues) && isHalted(baseValues)) {
                state = 132;
                if (params[3] != 2 && params[3] != 1 && (baseValues[0] != 9 || !gameController.isHeld(11))) {
                    if (!inputLocked) {
                        stepFrame(1, -1);
                    }
                }
            }
        }
        params[5] = 0;
    }

    /**
     * Picks pursue, fleeing or normal mode from params[18] and frightened. Only the hero can flee
     * or try a fresh turn.
     */
    private void chooseTarget() {
        params[8] = 0;
        angle = 0;
        if (id == gameController.HERO_ID) {
            if (params[18] == 1) {
                if (frightened) {
                    startFleeing(false);
                } else {
                    pursue();
                }
            } else if (frightened) {
                startFleeing(true);
            } else {
                setNormalMode();
                tryTurn(true);
            }
        } else if (params[18] == 1) {
            pursue();
        } else {
            setNormalMode();
        }
        params[5] = 0;
    }

    /**
     * Once params[10] reaches 18, a unit whose baseValues[1] is below the limit for gameData's
     * type drops to state 132.
     */
    private void checkAhead() {
        if (params[10] >= 18) {
            int heroType = gameController.gameData.baseValues[0];
            int limit = unitTable[heroType][2];
            if (baseValues[1] < limit && !isFinishedState(baseValues)) {
                state = 132;
                if (params[18] == 1) {
                    sprite.play(23, 1);
                } else if (params[3] != 2 && params[3] != 1 && (baseValues[0] != 9 || !gameController.isHeld(11))) {
                    if (!inputLocked) {
                        stepFrame(1, -1);
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * params[10] is zeroed only when entering state 128, so it keeps counting while the unit stays
     * there. angle becomes defaultSpeed when params[23] is 1, or when params[24] is 1 with
     * stateFlags bit 0x40 clear. Otherwise it becomes 1536.
     */
    final void setNormalMode() {
        resetState();
        if (state != 128) {
            params[10] = 0;
        }
        state = 128;
        if (params[7] != 1 && ((baseValues[0] != 9 || !gameController.isHeld(11)) && health > 0) && !inputLocked) {
            stepFrame(1, -1);
        }
        velX = 0;
        velY = 0;
        if (params[23] != 1 && (params[24] != 1 || (stateFlags & 0x40) != 0)) {
            angle = 1536;
        } else {
            angle = defaultSpeed;
        }
    }

    /**
     * Keeps params[10] across states 133 and 134 and falls back to normal mode when no turn is
     * found. When params[19] is 6, the facing bit is set.
     */
    private void pursue() {
        if (state != 133 && state != 134) {
            params[10] = 0;
        }
        velX = 0;
        velY = 0;
        if (tryTurn(false)) {
            switch (params[19]) {
                case 6:
                    flags |= 1;
                    break;
                default:
                    break;
            }
        } else {
            setNormalMode();
        }
    }

    /**
     * Applies a hit from this unit on other. Returns true only when the damage goes to other
     * itself, including zero damage where nothing is assigned. Returns false when the hit is
     * ignored, redirected to a partner or turned into reason 3.
     */
    private boolean collideWith(Unit other, int reason) {
        ghostRespawning = false;
        if (inputLocked) {
            if (reason == 3) {
                other.assignTarget(this, 90001);
                return false;
            }
            // With input locked, only units whose posY + 25 is at or above gameData.posY can be
            // hit.
            if (other.posY + 25 > gameController.gameData.posY) {
                return false;
            }
        }
        if (params == null) {
            return false;
        }
        if (params[7] != 1) {
            gameController.hudFlags |= 0x2;
        }
        if (other.kind != 0 && params[7] != 1) {
            // Turns this unit toward the other and keeps that direction in params[15]. Kind 0
            // targets are skipped.
            params[15] = direction = distanceTo(other.posX, other.posY, true);
        }
        int type = baseValues[0];
        int damage = unitTable[type][1];
        switch (reason) {
            case 0:
                // The hero aborts the hit and re-chooses a target when advanceState refuses.
                if (params[7] != 1 && id == gameController.HERO_ID && !advanceState(baseValues)) {
                    chooseTarget();
                    return false;
                }
                state = 130;
                if (params[7] != 1) {
                    if (baseValues[0] != 8) {
                        if (baseValues[0] == 9) {
                            stepFrame(133, 1);
                        } else {
                            stepFrame(16, 1);
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Only kinds 6 and 0xb get scaled damage. Other kinds keep the raw value from
        // unitTable[type][1].
        if (other.kind != 0x6 && other.kind != 0xb) {
            if (other.kind == 0) {
                trackTarget(this);
            }
        } else {
            int j;
            if (gameController.difficulty == 3) {
                glowOffset = glowOffset * 100 / 100;
                // Scales the hit chance by the other unit's attack range as a percentage and
                // clamps it to 0..100. The result stays in glowOffset, so it carries into later
                // hits.
                glowOffset = glowOffset * other.getAttackRange() / 100;
                if (glowOffset < 0) {
                    glowOffset = 0;
                } else if (glowOffset > 100) {
                    glowOffset = 100;
                }
                // Damage is carried times 100 until the division below. Example: table damage 40
                // and glowOffset 50 give 2000; a 10% cut leaves 1800, and the division yields 18.
                int scaledDamage = damage * glowOffset;
                if ((other.kind == 0xb && other.posY < posY) || (other.kind == 0x6 && other.state == 15)) {
                    scaledDamage /= 15;
                }
                // Directions run 0..7 and wrap, so a difference of 7 counts as adjacent. Facing
                // within one step of the other's direction cuts 5%, within one step of its reverse
                // ((d + 4) % 8) cuts 20%, and anything else cuts 10%.
                if (Math.abs(direction - other.direction) > 1 && Math.abs(direction - other.direction) != 7) {
                    if (Math.abs((other.direction + 4) % 8 - direction) > 1
                            && Math.abs((other.direction + 4) % 8 - direction) != 7) {
                        j = scaledDamage - scaledDamage * 0xa / 100;
                    } else {
                        j = scaledDamage - scaledDamage * 0x14 / 100;
                    }
                } else {
                    j = scaledDamage - scaledDamage * 0x5 / 100;
                }
            } else {
                j = damage * glowOffset;
            }
            if ((damage = j / 100) < 0) {
                damage = 0;
            }
            // While gameData.stateFlags holds 0x200000, a hit deals 99999 with full chance and
            // bumps the counter in pixelBuffer[1]. updateTarget clears the bit only after its
            // collideWith call, so the forced hit applies for that one update.
            if ((gameController.gameData.stateFlags & 0x200000) != 0) {
                gameController.pixelBuffer[1] = (gameController.pixelBuffer[1] + 1);
                damage = 99999;
                glowOffset = 0x64;
            }
            // On difficulty 3 a roll above glowOffset misses, and zero damage always misses.
            // params[14] records the outcome, which updateTarget turns into spawn slot 3 or 0.
            if ((gameController.randomRange(0, 0x64) > glowOffset
                    && gameController.difficulty == 3) || damage == 0) {
                params[14] = 0;
                damage = 0;
            } else {
                params[14] = 1;
            }
            // params[7] == 1 discards the caller's reason, but isAttackable still wins and forces
            // reason 3.
            if (params[7] == 1) {
                reason = 0;
            }
            if (isAttackable(other)) {
                reason = 3;
            }
            switch (reason) {
                // Reason 3 hands the other unit 90001 instead of damage, counts it in
                // pixelBuffer[2] and reports no hit.
                case 3:
                    if (!inputLocked) {
                        state = 139;
                        stepFrame(57, 1);
                    }
                    other.assignTarget(this, 90001);
                    gameController.pixelBuffer[2] = (gameController.pixelBuffer[2] + 1);
                    return false;
                default:
                    trackTarget(this);
                    if (id == gameController.HERO_ID) {
                    }
                    break;
            }
        }
        Unit target = other;
        Unit partnerUnit;
        // A kind 6 unit in state 14 passes the damage to its partner unless the partner is kind 9.
        // The effect is played here, and false tells the caller to skip its own hit effects.
        if ((partnerUnit = (other.kind == 0x6 && target.state == 14) ? target.partner : null) != null
                && partnerUnit.kind != 9) {
            partnerUnit.assignTarget(this, damage);
            if (params[7] == 1) {
                gameController.playEffect(9);
            } else if (baseValues[0] != 8) {
                gameController.playEffect(10);
            }
            return false;
        } else {
            if (damage > 0) {
                other.assignTarget(this, damage);
            }
            return true;
        }
    }

    /**
     * Does nothing when advanceState on counters refuses. Shots start at (posX, bounds[1]) and aim
     * at decoy while hasTarget is set, otherwise at linkedUnit.
     */
    private void advance() {
        ghostRespawning = false;
        if (fruitEaten) {
            gameController.gameData.stateFlags |= 0x8000;
        }
        if (!advanceState(counters)) {
            return;
        }
        if (params[3] == 1) {
            stepFrame(0x20, 1);
        } else {
            stepFrame(0x6, 1);
        }
        if (hasTarget) {
            spawnEffect(this, posX, bounds[1], decoy.posX, decoy.posY, direction);
        } else {
            spawnEffect(this, posX, bounds[1], linkedUnit.posX, linkedUnit.posY, direction);
        }
        gameController.hudFlags |= 0x2;
    }

    /**
     * A positive actionDelay makes the unit re-choose a target instead of acting. The delay is not
     * counted down here.
     */
    private void updateTarget() {
        if (actionDelay > 0) {
            chooseTarget();
            return;
        }
        actionDelay = 0;
        if (blinking && id == gameController.HERO_ID) {
            advance();
            gameController.clearKeyStates();
            blinking = false;
            hasTarget = false;
            gameController.chaseReset = true;
        } else {
            if (state == 132) {
                return;
            }
            // A non-zero low byte in gameData2.params[1] drops the leader and suppresses shot
            // spawning.
            if ((gameController.gameData2.params[1] & 0xFF) != 0) {
                leader = null;
            }
            if (leader != null && !blinking) {
                if (collideWith(leader, params[11])) {
                    trackTarget(this);
                    if (params[7] == 1) {
                        gameController.playEffect(9);
                    } else if (baseValues[0] != 8) {
                        gameController.playEffect(10);
                    }
                    if (gameController.tick % 2 == 1) {
                        linkedUnit.direction = 271;
                    }
                    int slot = params[14] == 1 ? 3 : 0;
                    if ((gameController.gameData2.params[1] & 0xFF) == 0) {
                        leader.spawnShot(this, leader.posX, leader.posY, slot, true);
                    }
                    params[16] = 1;
                }
            } else if (collideWith(linkedUnit, 0)) {
                trackTarget(this);
                if (params[7] == 1) {
                    gameController.playEffect(9);
                } else if (baseValues[0] != 8) {
                    gameController.playEffect(10);
                }
                int slot;
                if (params[7] == 1) {
                    slot = 6;
                } else if ((stateFlags & 0x80) != 0) {
                    slot = 4;
                } else {
                    slot = 0;
                }
                if ((gameController.gameData2.params[1] & 0xFF) == 0) {
                    linkedUnit.spawnShot(this, linkedUnit.posX, linkedUnit.posY, slot, true);
                }
                params[16] = 1;
            }
        }
        // The 0x200000 bit is consumed here, after collideWith has read it, and leaves a delay of
        // 10 frames scaled by frameDelta.
        if (((gameController.gameData).stateFlags & 0x200000) != 0) {
            actionDelay = 10 * gameController.frameDelta;
            (gameController.gameData).stateFlags
                    &= ~0x200000;
        }
    }

    // Returns the direction (0, 4, 2 or 6) of a corridor at the given position, or -1 if there is none;
    // the matching bounding box is stored in animFrames.
    private int findCorridor(int px, int py) {
        // Positions carry 8 fractional bits, and probes are taken 12, 24 and 36 units away.
        // animFrames must be allocated before the first call. Directions are tried up, down,
        // right, left. The looser second set of checks runs only when none of the first four
        // match.
        int tx = px >> 8;
        int ty = py >> 8;
        int result = -1;
        int upOk = gameController.isBlocked(tx, ty, 0x40)
                && (gameController.isBlocked(tx, ty - 0xc, 0x8)
                || ((gameController.isBlocked(tx, ty - 0x18, 0x8)
                && gameController.isBlocked(tx, ty - 0xc, 0x40))
                || (gameController.isBlocked(tx, ty - 0x24, 0x8)
                && gameController.isBlocked(tx, ty - 0x18, 0x40))))
                && (gameController.isBlocked(tx - 0xc, ty, 0x40)
                || gameController.isBlocked(tx + 0xc, ty, 0x40))
                && !gameController.isBlocked(tx, ty + 0xc, 0x8) ? 1 : 0;
        int downOk = gameController.isBlocked(tx, ty, 0x40)
                && (gameController.isBlocked(tx, ty + 0xc, 0x8)
                || ((gameController.isBlocked(tx, ty + 0x18, 0x8)
                && gameController.isBlocked(tx, ty + 0xc, 0x40))
                || (gameController.isBlocked(tx, ty + 0x24, 0x8)
                && gameController.isBlocked(tx, ty + 0x18, 0x40))))
                && (gameController.isBlocked(tx - 0xc, ty, 0x40)
                || gameController.isBlocked(tx + 0xc, ty, 0x40))
                && !gameController.isBlocked(tx, ty - 0xc, 0x8) ? 1 : 0;
        int rightOk = gameController.isBlocked(tx, ty, 0x40)
                && (gameController.isBlocked(tx + 0xc, ty, 0x8)
                || ((gameController.isBlocked(tx + 0x18, ty, 0x8)
                && gameController.isBlocked(tx + 0xc, ty, 0x40))
                || (gameController.isBlocked(tx + 0x24, ty, 0x8)
                && gameController.isBlocked(tx + 0x18, ty, 0x40))))
                && (gameController.isBlocked(tx, ty - 0xc, 0x40)
                || gameController.isBlocked(tx, ty + 0xc, 0x40))
                && !gameController.isBlocked(tx - 0xc, ty, 0x8) ? 1 : 0;
        int leftOk = gameController.isBlocked(tx, ty, 0x40)
                && (gameController.isBlocked(tx - 0xc, ty, 0x8)
                || ((gameController.isBlocked(tx - 0x18, ty, 0x8)
                && gameController.isBlocked(tx - 0x18, ty, 0x40))
                || (gameController.isBlocked(tx - 0x24, ty, 0x8)
                && gameController.isBlocked(tx - 0x24, ty, 0x40))))
                && (gameController.isBlocked(tx, ty - 0xc, 0x40)
                || gameController.isBlocked(tx, ty + 0xc, 0x40))
                && !gameController.isBlocked(tx + 0xc, ty, 0x8) ? 1 : 0;
        if (upOk != 0) {
            result = 0;
            // Box offsets are fixed point: 0xc00 is 12 units and 0x2400 is 36. Example: px =
            // 0x3000 spans x 0x2400..0x5400.
            animFrames[0] = px - 0xc00;
            animFrames[1] = py;
            animFrames[2] = px + 0x2400;
            animFrames[3] = py + 0xc00;
        } else if (downOk != 0) {
            result = 4;
            animFrames[0] = px - 0xc00;
            animFrames[1] = py;
            animFrames[2] = px + 0x2400;
            animFrames[3] = py + 0xc00;
        } else if (rightOk != 0) {
            result = 2;
            animFrames[0] = px;
            animFrames[1] = py - 0xc00;
            animFrames[2] = px + 0x2400;
            animFrames[3] = py + 0xc00;
        } else if (leftOk != 0) {
            result = 6;
            animFrames[0] = px;
            animFrames[1] = py - 0xc00;
            animFrames[2] = px + 0x2400;
            animFrames[3] = py + 0xc00;
        } else {
            int upCorridor = gameController.isBlocked(tx, ty - 0xc, 0x8)
                    && gameController.isBlocked(tx, ty + 0xc, 0xe)
                    && gameController.isBlocked(tx, ty, 0x40)
                    && (gameController.isBlocked(tx - 0xc, ty, 0x40)
                    || gameController.isBlocked(tx + 0xc, ty, 0x40)) ? 1 : 0;
            int downCorridor = gameController.isBlocked(tx, ty + 0xc, 0x8)
                    && gameController.isBlocked(tx, ty - 0xc, 0xe)
                    && gameController.isBlocked(tx, ty, 0x40)
                    && (gameController.isBlocked(tx - 0xc, ty, 0x40)
                    || gameController.isBlocked(tx + 0xc, ty, 0x40)) ? 1 : 0;
            int rightCorridor = gameController.isBlocked(tx + 0xc, ty, 0x8)
                    && gameController.isBlocked(tx - 0xc, ty, 0xe)
                    && gameController.isBlocked(tx, ty, 0x40)
                    && (gameController.isBlocked(tx, ty - 0xc, 0x40)
                    || gameController.isBlocked(tx, ty + 0xc, 0x40)) ? 1 : 0;
            int leftCorridor = gameController.isBlocked(tx - 0xc, ty, 0x8)
                    && gameController.isBlocked(tx + 0xc, ty, 0xe)
                    && gameController.isBlocked(tx, ty, 0x40)
                    && (gameController.isBlocked(tx, ty - 0xc, 0x40)
                    || gameController.isBlocked(tx, ty + 0xc, 0x40)) ? 1 : 0;
            if (upCorridor != 0) {
                result = 0;
                animFrames[0] = px - 0xc00;
                animFrames[1] = py;
                animFrames[2] = (px + 0x2400);
                animFrames[3] = (py + 0xc00);
            } else if (downCorridor != 0) {
                result = 4;
                animFrames[0] = px - 0xc00;
                animFrames[1] = py;
                animFrames[2] = (px + 0x2400);
                animFrames[3] = (py + 0xc00);
            } else if (rightCorridor != 0) {
                result = 2;
                animFrames[0] = px;
                animFrames[1] = py - 0xc00;
                animFrames[2] = (px + 0x2400);
                animFrames[3] = (py + 0xc00);
            } else if (leftCorridor != 0) {
                result = 6;
                animFrames[0] = px;
                animFrames[1] = py - 0xc00;
                animFrames[2] = (px + 0x2400);
                animFrames[3] = (py + 0xc00);
            }
        }
        return result;
    }

    /**
     * Looks for a corridor at the current position. If the turn may proceed, it snaps onto the
     * grid line, records the direction in params[17] and params[6], and enters state 133 or 134.
     * Otherwise it returns false with the position unchanged.
     */
    private boolean tryTurn(boolean forced) {
        int tx = posX >> 8;
        int ty = posY >> 8;
        int savedX = this.posX;
        int savedY = this.posY;
        int corner;
        corner = findCorridor(posX, posY);
        // Type 9 never turns while key 0xb or key 5 is held.
        if (baseValues[0] == 0x9
                && (gameController.isHeld(0xb)
                || gameController.isHeld(0x5))) {
            return false;
        } else if (corner == 0) {
            flags &= ~1;
            if (canMoveDir(corner)) {
                // Cells are 12 units, which is 3072 in the 8-bit fixed-point position. Example: ty
                // = 30 lies in cell 2, so y = 6144 - hitOffsets[1] + 512, two units inside the
                // cell edge.
                savedY = (ty / 12) * 3072 - hitOffsets[1] + 512;
            }
        } else if (corner == 4) {
            flags &= ~1;
            if (canMoveDir(corner)) {
                savedY = ((ty / 12 + 1) * 3072) - hitOffsets[3] - 512;
            }
        } else if (corner == 2) {
            flags &= ~1;
            if (canMoveDir(corner)) {
                savedX = ((tx / 12 + 1) * 3072) - hitOffsets[2] - 512;
            }
        } else if (corner == 6) {
            if (canMoveDir(corner)) {
                savedX = ((tx / 12) * 3072) - hitOffsets[0] + 512;
            }
            flags |= 1;
        }
        // 0x89 is 137, so this covers sequences 133..137. While one of them is still playing, or
        // with key 0xb held or key 5 released, the turn is cancelled even though flags may already
        // have changed above.
        if (sprite.getSequence() >= 133 && sprite.getSequence() <= 0x89) {
            if (!sprite.isFinished()
                    || gameController.isHeld(0xb)
                    || gameController.isReleased(0x5)) {
                corner = -1;
            }
        }
        if (corner != -1) {
            // Snap onto the corridor's grid line when the turn is possible
            if ((corner == 0
                    || corner == 4
                    || corner == 2
                    || corner == 6)
                    && canMoveDir(corner)) {
                posX = savedX;
                posY = savedY;
                setAngle(0);
            }
            // params[17] keeps the turn direction for checkRelease and for command 5 in stepState.
            params[17] = corner;
            params[6] = corner;
            direction = corner;
            if (params[18] == 0) {
                params[6] = corner;
                direction = corner;
            }
            // Flag 0x80 under the unit selects state 134 instead of 133. Both play sequence 23.
            if (gameController.isBlocked(tx, ty, 0x80)) {
                sprite.play(23, 1);
                state = 134;
            } else {
                sprite.play(23, 1);
                state = 133;
            }
            // With params[18] set to 1, chooseTarget calls pursue next time.
            params[18] = 1;
            return true;
        }
        return false;
    }

    /**
     * For the direction in params[17], this needs its key to be ready. The cell 48 units away must
     * be free of 0x8 and 0xe. There must be a 0x8 cell 12 units ahead and a 0x40 cell 24 units
     * ahead horizontally or 36 vertically. On success it queues command 5 for stepState and enters
     * state 138. Any other value of params[17] always returns false.
     */
    private boolean checkRelease() {
        int tx = posX >> 8;
        int ty = posY >> 8;
        int dx = 0;
        int dy = 0;
        switch (params[17]) {
            case 0:
                if (!gameController.isKeyReadyAfter(0, gameController.frameCounter)) {
                    return false;
                }
                dy = -12;
                break;
            case 2:
                if (!gameController.isKeyReadyAfter(2, gameController.frameCounter)) {
                    return false;
                }
                dx = 12;
                break;
            case 4:
                if (!gameController.isKeyReadyAfter(4, gameController.frameCounter)) {
                    return false;
                }
                dy = 12;
                break;
            case 6:
                if (!gameController.isKeyReadyAfter(6, gameController.frameCounter)) {
                    return false;
                }
                dx = -12;
                break;
            default:
                break;
        }
        if (!gameController.isBlocked(tx + (dx << 2), ty + (dy << 2), 0x8)
                && !gameController.isBlocked(tx + (dx << 2), ty + (dy << 2), 0xe)) {
            int alongX = params[17] == 2 || params[17] == 6 ? 1 : 0;
            int alongY = params[17] == 0 || params[17] == 4 ? 1 : 0;
            if ((gameController.isBlocked(tx + dx, ty + dy, 0x8)
                    && (gameController.isBlocked(tx + (dx << 1), ty + (dy << 1), 0x40) && alongX != 0
                    || gameController.isBlocked(tx + (dx * 3), ty + (dy * 3), 0x40) && alongY != 0)) != false) {
                params[5] = 0x5;
                state = 138;
                direction = params[17];
                return true;
            }
        }
        return false;
    }

    private void resetState() {
        params[18] = 0;
        params[19] = -1;
    }

    /**
     * Direction 2 clears flags bit 0 and direction 6 sets it, matching tryTurn. Other directions
     * keep it.
     */
    private void setMode(int mode) {
        setFrameIndex(mode, 1);
        if (params[6] == 2) {
            flags &= ~1;
        } else if (params[6] == 6) {
            flags |= 1;
        }
    }

    /**
     * Types 2 and 8 read counters, and every other type reads baseValues.
     */
    public final int scoreAt(int index, int type) {
        if (type == 2) {
            return applyDelta(counters, index, type);
        } else if (type == 8) {
            return applyDelta(counters, index, type);
        } else {
            return applyDelta(baseValues, index, type);
        }
    }

    /**
     * Only the upper bound is clamped, so a negative amount can take health below zero.
     */
    public final void addBonus(int amount) {
        health += amount;
        if (health > maxHealth) {
            health = maxHealth;
        }
        gameController.hudFlags |= 0x20;
    }

}
