final class Unit implements GameConstants {
    Unit next;
    int delayTimer = 0;
    private static boolean paused = false;
    private static boolean dead;
    static int frame;
    static int kills;
    static int activeCount;
    static boolean cancelRequested;
    public static boolean frightened = false;
    public static boolean enabled = false;
    private static int offsetX = 0;
    private static int offsetY = 0;
    int kind = -1;
    int id;
    int posX;
    int posY;
    private int priority;
    int[] bounds;
    int[] params;
    int spriteIndex = -1;
    private static boolean[] cellSeen = null;
    private static boolean[] blockedFlags = null;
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
    int ammo;
    private int powerTimer;
    private byte animFlags;
    public static final int[] DIRECTION_STEPS;
    private int barColour;
    private static byte[] cellFlags;
    static final byte[] byteTable;
    public static Unit activeActor;
    int stateFlags = 0;
    private static int unitTable[][];
    public static boolean inputLocked;
    public static boolean blinking;
    public static boolean hasTarget;
    private static short[] costs;
    static int[] maxValues;
    public int[] baseValues;
    Unit leader;
    private static int fleeSpeed;
    public static boolean ghostRespawning;
    public static Unit[] actorList;
    private int[] animFrames = null;
    private int statusBits;
    private int[] nextTarget = null;
    private int[] equipment = null;
    private int[] altTargets = null;
    private SoundManager auxSprite;
    private int pathMode;
    private short[] costs2 = null;
    private byte[] actionCodes = null;
    private byte[] actionTiming = null;
    private int currentPart = 0;
    private int nextPart = 0;
    private int cooldown2 = 0;
    private Unit pursuit = null;
    private int lastHit = 0;
    private int aimBonus = 0;
    public static int globalTimer;
    private Unit chaseTarget2 = null;
    private int alertLevel = -1;
    private Unit lastPursued = null;
    private Unit partner = null;
    private int modeStartFrame = 0;
    private static int[] tmpPoint;
    private int partCount = 0;
    static int globalCounter;
    private static short sharedShort;
    public static int globalTotal;
    public static int globalLimit;
    private static Unit alarmSource;
    private static int[] cacheKeys;
    private static int alarmTimer;

    /**
     * Each call raises playerScore, scales maxHealth by (100 + 10 * score) / 100 and refills
     * health. A score of 3 turns 200 into 260. Multiplying before dividing keeps the fraction that
     * integer division would drop.
     */
    public final void updateSpeed() {
        GameController.playerScore++;
        maxHealth *= (100 + 10 * GameController.playerScore);
        maxHealth /= 100;
        health = maxHealth;
        GameController.comboCount = GameController.playerScore;
    }

    /**
     * params[6] is expected to be 0, 2, 4 or 6. Any other value leaves both steps at zero, so the
     * probe tests the unit's own spot.
     */
    private boolean tryCornerTurn() {
        int stepX = 0;
        int stepY = 0;
        int offX = 0;
        int offY = 0;
        switch (this.params[6]) {
            case 0:
                stepY = -fleeSpeed;
                offY = -12;
                break;
            case 2:
                stepX = fleeSpeed;
                offX = 12;
                break;
            case 4:
                stepY = fleeSpeed;
                offY = 12;
                break;
            case 6:
                stepX = -fleeSpeed;
                offX = -12;
                break;
            default:
                break;
        }

        int probeX = GameController.fromFixed(this.posX + 3 * stepX);
        int probeY = GameController.fromFixed(this.posY + 3 * stepY);
        boolean early = this.sprite.getSequence() <= 29;
        boolean wallAhead = GameController.isBlocked(GameController.fromFixed(this.posX) + offX, GameController.fromFixed(this.posY) + offY, 8) || GameController.isBlocked(GameController.fromFixed(this.posX) + (offX << 1), GameController.fromFixed(this.posY) + (offY << 1), 8);
        // Succeeds only when the point three fleeSpeed steps ahead lacks flags 88, the sprite
        // sequence is 29 or lower, and neither point 12 or 24 units ahead has flag 8.
        if (!GameController.isBlocked(probeX, probeY, 88) && early && !wallAhead) {
            this.state = 145;
            this.setFrameIndex(75, 1);
            return true;
        } else {
            return false;
        }
    }

    private void startFleeing(boolean firstVariant) {
        enabled = true;
        if (GameController.gameData.leader != null) {
            this.direction = this.directionTo(GameController.gameData.leader.posX, GameController.gameData.leader.posY, false);
        }

        if (firstVariant) {
            this.stepFrame(149, 1);
        } else {
            this.stepFrame(154, 1);
        }

        this.state = 147;
        FrameSource frames = sprites2[GameController.gameData.spriteIndex];
        SoundManager playerSprite = GameController.gameData.sprite;
        int frameId = frames.lookupFrame(playerSprite.getSequence(), playerSprite.getFrame());
        // offsetX and offsetY are static, so the last unit to start fleeing sets them for every
        // unit.
        offsetX = frames.getOffsetX(frameId, 2);
        offsetY = frames.getOffsetY(frameId, 2);
        // mirrored sprites flip the horizontal offset
        offsetX = (playerSprite.anchor & 1) != 0 ? -offsetX : offsetX;
    }

    /**
     * The refill waits until powerTimer runs out. After drainEnergy sets it to 100, 20 calls pass
     * before ammo rises by 12 per call, capped at 500. Each refill step sets bit 6 of hudFlags.
     */
    public final void decayPower() {
        this.powerTimer -= 5;
        if (this.powerTimer < 0) {
            this.powerTimer = 0;
        }

        if (this.powerTimer == 0 && this.ammo < 500) {
            this.ammo += 12;
            if (this.ammo > 500) {
                this.ammo = 500;
            }

            GameController.hudFlags |= 1 << 6;
        }

    }

    /**
     * Draws 3 ammo per call and never goes below 0. Emptying clears ghostRespawning and sets
     * powerTimer to 100, which holds back the refill in decayPower.
     */
    public final void drainEnergy() {
        GameController.hudFlags |= 1 << 6;
        this.ammo -= 3;
        if (this.ammo < 0) {
            this.ammo = 0;
        }

        if (this.ammo == 0) {
            ghostRespawning = false;
            this.powerTimer = 100;
        }

    }

    /**
     * Returns true when the point 12 units ahead in direction dir has blocking flag 8, so true
     * means the way is shut. Directions other than 0, 2, 4 and 6 always return false.
     */
    private boolean canMoveDir(int dir) {
        int cellX = this.posX >> 8;
        int cellY = this.posY >> 8;
        if (dir == 0) {
            return GameController.isBlocked(cellX, cellY - 12, 8);
        } else if (dir == 4) {
            return GameController.isBlocked(cellX, cellY + 12, 8);
        } else if (dir == 2) {
            return GameController.isBlocked(cellX + 12, cellY, 8);
        } else {
            return dir == 6 ? GameController.isBlocked(cellX - 12, cellY, 8) : false;
        }
    }

    private final boolean hasFlag(int flag) {
        return GameController.hasFlag(this.statusBits, flag);
    }

    private void addFlag(int flag) {
        this.statusBits |= flag;
    }

    /**
     * The alarm's own source is excluded. Other units respond only while alarmTimer is running and
     * the path cost is under 33792 (132 << 8).
     */
    private boolean inAlarmRange() {
        if ((alarmSource == null || alarmSource != this) && cacheKeys != null) {
            int dist = GameController.cellCost(GameController.findPath(cacheKeys, new int[]{this.posX, this.posY}));
            if (alarmTimer > 0 && dist < 33792) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters here: seeing the player outranks alarm or blinking, and both outrank
     * patrolling.
     */
    private void think() {
        // Bit 27 (134217728) marks units close to the player with a clear line. seesPlayer checks
        // it while ghostRespawning.
        if (this.nearPlayer(6144)) {
            this.stateFlags |= 134217728;
        }

        if (this.seesPlayer()) {
            this.resetCounters();
            if (this.hasStopFlag()) {
                this.applyAction(16);
            } else if (this.checkNext()) {
                this.applyAction(14);
            } else {
                this.applyAction(2);
            }
        } else if (this.inAlarmRange() || this.isBlinkingAt(this.params[5])) {
            this.startAction();
        } else {
            // reached the current waypoint: advance along the patrol route
            if (this.pursuit != null && this.pointInRect(this.pursuit.posX, this.pursuit.posY, this.getHitBounds())) {
                this.resetCounters();
                this.applyAction2(this.nextPart);
                // The route wraps back to part 0 after part partCount - 1, so costs2 needs
                // partCount entries.
                if (this.currentPart < this.partCount - 1) {
                    ++this.currentPart;
                    ++this.nextPart;
                } else {
                    this.currentPart = 0;
                    this.nextPart = 0;
                }

                this.pursuit = this.findById(this.costs2[this.currentPart]);
                this.syncPosition(this.costs2[this.currentPart]);
            }

            int[] waypoint = this.getPosition(this.costs2[this.currentPart]);
            int x = this.posX;
            int y = this.posY;
            int speed = this.params[10];
            int[] step = GameController.findPath(waypoint, new int[]{x, y});
            GameController.normalize(step);
            // Step length scales with frameDelta: speed 8 and frameDelta 64 give 8 * 10 * 64 >> 10
            // = 5.
            GameController.stepAlong(speed * 10 * GameController.frameDelta >> 10, step);
            this.velX = step[0];
            this.velY = step[1];
            this.move(false);
            this.resetCounters();
            this.direction = (byte) GameController.directionBetween(waypoint, new int[]{this.posX, this.posY});
            this.applyAction(3);
        }

    }

    /**
     * A player in state 147 inside a flag-64 cell is noticed only along a clear flag-8 line. While
     * ghostRespawning, only units that already have bit 27 can notice the player.
     */
    private boolean seesPlayer() {
        if ((GameController.gameData.state != 147 || !GameController.isBlocked(GameController.gameData.posX >> 8, GameController.gameData.posY >> 8, 64) || GameController.isPathClear(this.posX >> 8, this.posY >> 8, GameController.gameData.posX >> 8, GameController.gameData.posY >> 8, 8))
                && (!ghostRespawning || (this.stateFlags & 134217728) != 0)
                && !GameController.gameOver) {
            this.alertLevel = 0;
            int baseRange = 50;
            boolean alwaysChase = false;
            if ((GameController.gameData2.params[1] & 255) != 0) {
                baseRange = 500;
                alwaysChase = true;
            }

            // 50 * 3072 = 153600, which is 600 after >> 8. The range becomes 500 * 3072 when the
            // low byte of gameData2.params[1] is set, and wounded units double it.
            int range = baseRange * 3072;
            if (this.health < this.maxHealth) {
                range <<= 1;
            }

            for (int k = 0; k < 1; ++k) {
                int dist;
                if (GameController.gameData != null
                        && GameController.gameData.state != 1
                        && (((dist = GameController.distance(GameController.gameData.posX - this.posX,
                        GameController.gameData.posY - this.posY))
                        < range
                        && this.canChaseActor(GameController.gameData))
                        || this.nearPlayer(6144)
                        || alwaysChase && dist < range)) {
                    // The distance found becomes the range, and alertLevel 1 marks the player as
                    // spotted.
                    range = dist;
                    this.alertLevel = 1;
                }
            }

            // Kind 11 never sets or clears bit 27 here, so its flag keeps whatever value other
            // code gave it.
            if (this.kind != 11) {
                if (this.alertLevel > 0) {
                    this.stateFlags |= 134217728;
                } else {
                    this.stateFlags &= -134217729;
                }
            }

            if (this.alertLevel > 0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Every refusal after the early checks also clears chaseTarget2. Only targets with the same
     * barColour can be chased.
     */
    private boolean canChaseActor(Unit target) {
        if (GameController.gameOver) {
            return false;
        } else if (target == GameController.gameData
                && GameController.gameData.params[24] == 1
                && (GameController.gameData.stateFlags & 64) == 0
                && globalTimer == 0) {
            return false;
        } else if (target == null) {
            return false;
        } else if (this.barColour != target.barColour) {
            return false;
        } else {
            boolean onScreen = this.isOnScreen();
            // An off-screen unit chases only with stateFlags bit 4 or once globalTimer reaches 50,
            // and never while it has status flag 32.
            if (!onScreen && (this.stateFlags & 4) == 0 && globalTimer < 50) {
                this.chaseTarget2 = null;
                return false;
            } else if (!onScreen && this.hasFlag(32)) {
                this.chaseTarget2 = null;
                return false;
            } else {
                int targetX = target.posX;
                int targetY = target.posY;
                int range = this.params[14] * 3072;
                if (this.health < this.maxHealth) {
                    range <<= 1;
                }

                // An alerted unit sees in all directions. Otherwise only its own facing and the
                // two neighbouring directions count, so facing 0 accepts 7, 0 and 1.
                boolean alerted = globalTimer > 50 && (this.state == 2 || this.state == 14);
                boolean inView;
                if (GameController.hasLineOfSight(this.posX, this.posY, targetX, targetY, range)) {
                    if (alerted) {
                        inView = true;
                    } else {
                        // target must lie ahead or diagonally ahead
                        int angle = GameController.angleBetween(targetX, targetY, this.posX, this.posY);
                        int right = (this.direction + 1) % 8;
                        int left = (this.direction + 7) % 8;
                        inView = angle == this.direction || angle == right || angle == left;
                    }
                } else {
                    inView = false;
                }

                if (!inView) {
                    this.chaseTarget2 = null;
                    return false;
                } else if (!GameController.isPathClear(this.posX >> 8, this.posY >> 8, targetX >> 8, targetY >> 8, 4)) {
                    this.chaseTarget2 = null;
                    return false;
                } else if (this.canSeeActor(target) && globalTimer == 0) {
                    this.chaseTarget2 = null;
                    return false;
                } else {
                    // Bit 8192 limits the animation reset to the first successful check while the
                    // bit is unset, rather than every frame.
                    if ((this.stateFlags & 8192) == 0) {
                        this.resetAnimation(0);
                        this.stateFlags |= 8192;
                    }

                    this.chaseTarget2 = target;
                    if (target != null) {
                        this.lastPursued = target;
                    }

                    // globalTimer is static, so one unit's sighting lifts every unit past the
                    // globalTimer thresholds of 0 and 50.
                    globalTimer = 100;
                    return true;
                }
            }
        }
    }

    private void applyAction2(int index) {
        if (index < 0) {
            return;
        }

        if (this.actionCodes == null) {
            return;
        }

        byte code;
        // Action codes pack direction and action: code 21 gives direction 5 and action 2. A
        // negative code means nothing happens at this step.
        if ((code = this.actionCodes[index]) < 0) {
            return;
        }

        // low three bits hold the direction, the rest the action
        this.direction = code % 8;
        int action = code / 8;
        // The direction is taken even in state 2; only the action and its cooldown are skipped.
        if (this.state == 2) {
            return;
        }

        switch (action) {
            case 1:
                this.applyAction(1);
                break;
            case 2:
                this.applyAction(2);
                break;
            case 6:
                this.applyAction(6);
                break;
            default:
                this.applyAction(1);
                break;
        }

        // actionTiming must have an entry for every index that actionCodes has.
        this.cooldown2 = this.actionTiming[index];
    }

    private boolean tryPickTarget(Unit target, boolean force) {
        if (target == null) {
            return false;
        }
        if (!force && !this.canChaseActor(target)) {
            return false;
        }

        int dist = GameController.distance(target.posX - this.posX, target.posY - this.posY);
        // Halving the distance lets wounded units, and ids 366 and 367 on level 2, fire from twice
        // as far.
        if (this.health < this.maxHealth || GameController.levelCounter == 2 && (this.id == 366 || this.id == 367)) {
            dist /= 2;
        }

        int primaryRange = unitTable[this.equipment[0]][4];
        // Flag 4 takes precedence over flag 1. A range of 1000 becomes 900 under flag 4 without a
        // partner, or 800 under flag 1 alone.
        if (this.hasFlag(4)) {
            if (this.partner == null) {
                primaryRange = primaryRange * 90 / 100;
            }
        } else if (this.hasFlag(1)) {
            primaryRange = primaryRange * 80 / 100;
        }

        int altRange = 0;
        if (this.altTargets != null) {
            altRange = unitTable[this.altTargets[0]][4];
        }

        int[] chosen;
        pick:
        {
            if (this.hasFlag(8) && this.altTargets != null) {
                if (GameController.elapsedAtLeast(this.lastHit, 15) && dist < altRange) {
                    chosen = this.altTargets;
                    break pick;
                }
            } else if (this.altTargets != null && this.canSeeActor(target) && GameController.elapsedAtLeast(this.lastHit, 30) && dist < altRange && GameController.elapsedAtLeast(GameController.gameData.params[4], 80) && this.hasFlag(8)) {
                chosen = this.altTargets;
                break pick;
            }

            // Out of primary range, a target with params[7] == 1 gets the primary weapon only when
            // this unit is above it (smaller y). Otherwise it gets altTargets, which may be null.
            chosen = dist < primaryRange
                    ? this.equipment
                    : target.params[7] == 1
                    ? this.posY < target.posY
                    ? this.equipment
                    : this.altTargets
                    : null;
        }

        this.nextTarget = chosen;
        // With no choice made, nextTarget falls back to equipment, yet the call still reports
        // failure.
        if (this.nextTarget == null) {
            this.nextTarget = this.equipment;
            return false;
        } else {
            return true;
        }
    }

    private boolean hasStopFlag() {
        if (this.hasFlag(32)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when a player exists, is within range, has a priority no lower than this unit's,
     * and the flag-8 line between them is clear.
     */
    private boolean nearPlayer(int range) {
        Unit player;
        if ((player = GameController.gameData) == null) {
            return false;
        } else if (this.isWithinRange(player.posX, player.posY) && this.priority <= player.priority) {
            return GameController.isPathClear(this.posX >> 8, this.posY >> 8, player.posX >> 8, player.posY >> 8, 8);
        } else {
            return false;
        }
    }

    private void enterHomeMode() {
        this.pathMode = 2;
        this.stepFrame(152, 1);
        this.modeStartFrame = GameController.frame;
    }

    private void enterPursueMode() {
        this.pathMode = 0;
        // With no unit pursued yet, the player is used as the one to face.
        if (this.lastPursued == null) {
            this.lastPursued = GameController.gameData;
        }

        this.direction = (byte) GameController.angleBetween(this.lastPursued.posX, this.lastPursued.posY, this.posX, this.posY);
        this.modeStartFrame = GameController.frame;
    }

    private boolean attackTarget(Unit target) {
        if (!this.isValidPath(this.nextTarget)) {
            return false;
        }

        int weapon;
        if ((weapon = this.nextTarget[0]) != 14) {
            // facing the same way as the target doubles the damage
            if (this.direction == target.direction
                    || this.direction == (target.direction + 7) % 8
                    || this.direction == (target.direction + 1) % 8) {
                // Example: a base damage of 30 becomes 60.
                int damage = unitTable[weapon][1] * 200 / 100;
                this.steerTo(this.posX, this.posY, target, damage, this.aimBonus);
            } else {
                this.steerTo(this.posX, this.posY, target, unitTable[weapon][1], this.aimBonus);
            }

            this.trackTarget(this);

            if (this.kind == 11) {
                GameController.playEvent(15);
            } else if (GameController.gameData.health <= 0) {
                GameController.stopEvent();
                if ((GameController.gameData2.params[1] & 255) != 0) {
                    GameController.playEvent(8);
                } else {
                    GameController.playEvent(12);
                }
            } else {
                GameController.playEvent(9);
            }
        } else {
            // Weapon 14 lands within 1024 units of the target (4 after >> 8). This is the only
            // path that updates lastHit, which tryPickTarget measures its delays from.
            this.spawnEffect(this, this.posX, this.bounds[1], target.posX + GameController.randomRange(-1024, 1024), target.posY + GameController.randomRange(-1024, 1024), this.direction);
            this.lastHit = GameController.frame;
        }

        return true;
    }

    private void steerTo(int fromX, int fromY, Unit target, int damage, int hitChance) {
        // The aim point is target.posY - 5 before the shift. A blocked sweep leaves its stop cell
        // in tmpPoint, in shifted-down units.
        if (!GameController.sweepLine(this.posX >> 8, this.posY >> 8, target.posX >> 8, target.posY - 5 >> 8, 4, tmpPoint)) {
            // line blocked: the shot lands where the sweep stopped
            tmpPoint[0] <<= 8;
            tmpPoint[1] <<= 8;
            this.spawnShot(this, tmpPoint[0], tmpPoint[1], 4, true);
        } else {
            if (target != null && target.kind == 5 && this.canSeeActor(target)) {
                int targetX = target.posX;
                int targetY = target.posY;
                // fromX and fromY are used only on this path.
                GameController.moveSprite(this.animFrames, fromX, fromY, targetX, targetY);
            } else {
                if (target != null && (target.velX != 0 || target.velY != 0)) {
                    // Example: a hit chance of 80 halves to 40 against a moving target, then drops
                    // to 20 when getAttackRange returns 50.
                    hitChance = hitChance * 50 / 100;
                }

                if (target != null) {
                    hitChance = hitChance * target.getAttackRange() / 100;
                }

                if (this.partner != null) {
                    hitChance = hitChance * 100 / 100;
                }

                if (target != null && GameController.randomInt(0, 100) <= hitChance) {
                    target.assignTarget(this, damage);
                    if (target != null && target.kind == 5) {
                        tmpPoint[0] = target.posX;
                        tmpPoint[1] = target.posY - 30 * 256;
                        this.spawnShot(this, target.posX, target.posY, 3, true);
                    }
                } else {
                    this.spawnShot(this, target.posX, target.posY, 7, true);
                }
            }

        }
    }

    /**
     * Returns true at once when the target stands in a flag-64 cell and the line between the two
     * is not clear. Otherwise it returns false when the target's params[3] is 0.
     */
    private boolean canSeeActor(Unit target) {
        if (GameController.isBlocked(target.posX >> 8, target.posY >> 8, 64) && !GameController.isPathClear(this.posX >> 8, this.posY >> 8, target.posX >> 8, target.posY >> 8, 8)) {
            return true;
        }

        if (target.params[3] == 0) {
            return false;
        }

        int facing = target.params[17];
        int dir = this.direction;
        int opposite = (facing + 4) % 8;
        int oppositeRight = (opposite + 1) % 8;
        int oppositeLeft = (opposite + 7) % 8;
        // unless facing against the target, check which side of it this unit stands on
        if (!(dir == opposite || dir == oppositeRight || dir == oppositeLeft)) {
            // Example: a target facing 0 (negative y) with this unit below it gives false, because
            // this unit is behind it. The other three cases mirror this.
            switch (target.params[17]) {
                case 0:
                    if (target.posY < this.posY) {
                        return false;
                    }
                    break;
                case 2:
                    if (target.posX > this.posX) {
                        return false;
                    }
                    break;
                case 4:
                    if (target.posY > this.posY) {
                        return false;
                    }
                    break;
                case 6:
                    if (target.posX < this.posX) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }
}
