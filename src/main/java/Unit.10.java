final class Unit implements GameConstants {
    /**
     * Sixteen directions 22.5 degrees apart, clockwise from up (negative y), each about 256 long,
     * so a component times a speed over 256 keeps the 8-bit fixed point.
     */
    public static final int[][] DIRECTIONS2 = {
        { 0, -256},
        { 98, -237},
        { 181, -181},
        { 237, -98},
        { 256, 0},
        { 237, 98},
        { 181, 181},
        { 98, 237},
        { 0, 256},
        { -98, 237},
        { -181, 181},
        { -237, 98},
        { -256, 0},
        { -237, -98},
        { -181, -181},
        { -98, -237}
    };
    static final byte[] byteTable;
    static int kills;
    static int cursorX;
    static int activeCount;
    static boolean dirty;
    static boolean cancelRequested;
    public static boolean enabled = false;
    static int frame;
    public static Unit[] actorList = new Unit[11];
    public static Unit[] unitPool;
    static SpriteSheet[] sprites = null;
    static SpriteSheet[] sprites2 = null;
    static int[] playerStats;
    private static int nearestFlag = -20;
    private static boolean dead;
    private static int counterA = 0;
    private static int counterB = 0;
    private static boolean[] blockedCells = null;
    private static boolean[] blockedFlags = null;
    private static int[] cellCost = null;
    private static boolean[] cellLit = null;
    public static Unit firstUnit;
    private static int[][] unitTable;
    public static boolean inputLocked;
    public static boolean followEnabled;
    public static boolean bossFlag;
    public static boolean hasTarget;
    public static boolean dialogOpen;
    private static short[] costs;
    private static int[] aiState;
    public static boolean ghostRespawning;
    public static int globalTimer;
    public static int bonusCount;
    public static int bonusLimit;
    public static boolean spawnBoss;
    private static boolean debugEnabled = false;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] rowBuffer;
    private static short defaultSprite;
    private static int spawnRange;
    private static int waveTimer;
    private static int[] cacheKeys;
    int kind = -1;
    int flags;
    int posX;
    int posY;
    int anchorX = 0;
    int anchorY = 0;
    int[] bounds;
    int[] params;
    int spriteIndex = -1;
    int animFrame2 = 0;
    int drawY;
    public int[] pathStart2;
    Unit next;
    int stateFlags = 0;
    int health;
    int velX;
    int velY;
    int state;
    SoundManager sprite;
    private int priority;
    private int[] routeBuffer;
    private int actionTimer = 0;
    private int anchor = 0;
    private int direction;
    private int angle;
    private byte animFlags;
    private int[] animFrames = null;
    private int[] nextTarget = null;
    private int[] equipment = null;
    private int[] altTargets = null;
    private int[] carried = null;
    private Unit leader2;
    private Unit guardTarget;
    private SoundManager hero;
    private short[] costs2 = null;
    private byte[] actionCodes = null;
    private byte[] actionTiming = null;
    private int currentPart = 0;
    private int nextPart = 0;
    private int idleTimer = 0;
    private int aimBonus = 0;
    private Unit homeEntity = null;
    private int lastMoveTick;
    private int[] pathStart = null;
    private byte currentMode = 1;
    public int[] hits = null;
    private int partCount = 0;

    private static void updateMotion(Unit pe) {
        // direction must be 0..15 to index the table. With angle 512 and direction 4, velX is 512
        // (2 px) and velY is 0.
        pe.velX = DIRECTIONS2[pe.direction][0] * pe.angle / 256;
        pe.velY = DIRECTIONS2[pe.direction][1] * pe.angle / 256;
        pe.posX += pe.velX;
        pe.posY += pe.velY;
        // The timer counts up to 21; the call after that sets kind to -1 and takes one off
        // flagBits without letting it go below 0.
        if (pe.actionTimer < 21) {
            pe.actionTimer += 1;
        } else {
            pe.kind = -1;
            if (GameController.flagBits > 0) {
                GameController.flagBits -= 1;
            }
        }
    }

    private void turnAndMove(int state) {
        int direction;
        // directions past the half circle reuse the mirrored frames
        if (this.direction <= this.currentMode / 2) {
            direction = state + this.direction;
            this.flags &= ~1;
        } else {
            direction = state + (this.currentMode - this.direction);
            this.flags |= 1;
        }
        this.sprite.anchor = this.flags;
        this.sprite.play(direction, 1);
        this.idleTimer = GameController.frameCount2;
    }

    private void walkBy(int state) {
        int[] dir = {this.posX, this.posY};
        turnAndMove(state);
    }

    private void setAction(int state) {
        switch (state) {
        case 1:
            this.state = 1;
            walkBy(17);
            break;
        case 2:
            this.state = 2;
            walkBy(0);
            break;
        case 3:
            resetState2();
            break;
        case 4:
            this.state = 4;
            walkBy(0);
            break;
        case 5:
            this.state = 5;
            // Entering state 5 releases the guard target and sets bit 0x10. A negative health
            // jumps the timer to the last tick of the sequence and clamps health to 0.
            setActive(this.guardTarget, false);
            this.animFlags |= 0x10;
            walkBy(34);
            if (this.health < 0) {
                this.actionTimer = sprites2[this.spriteIndex].frameDuration(this.sprite.getSequence()) - 1;
                this.health = 0;
            }
            break;
        case 6:
            // State 6 needs flag 1, and otherwise falls back to state 3. The move tick and
            // params[3] are reset only when not coming from state 2.
            if (hasFlag(1)) {
                if (this.state != 2) {
                    this.lastMoveTick = GameController.frameCount2;
                    this.params[3] = -1;
                }
                this.state = 6;
                break;
            }
            resetState2();
            break;
        }
    }

    private void resetState2() {
        this.state = 3;
        walkBy(0);
    }

    private boolean isFacingClear() {
        int oldDir = this.direction;
        // seesPlayer is run with the 8-way direction. The 32-step value is restored afterwards so
        // it is not lost.
        this.direction = quantizeDirection();
        boolean flag = seesPlayer();
        this.direction = oldDir;
        return flag;
    }

    private byte computeDirection(int[] cell, int[] unit) {
        // The byte cast wraps path costs above 127 to negatives, which the clamp then turns into
        // 0.
        return (byte) clampDirection((byte) GameController.pathCost(cell, unit));
    }

    private int clampDirection(int direction) {
        if (direction > 31) {
            direction = 31;
        } else if (direction < 0) {
            direction = 0;
        }
        // Flag 2 pins the direction to params[2] whatever the range check gave.
        if (hasFlag(2)) {
            direction = this.params[2];
        }
        return direction;
    }

    public final int getDirection() {
        // Kind 11, and kind 5 with params[7] == 1, report the rounded 8-way direction, which is
        // what canAttackTarget compares with.
        if (this.kind == 11 || (this.kind == 5 && this.params[7] == 1)) {
            return quantizeDirection();
        }
        return this.direction;
    }

    // reduces the 32-step direction to one of 8
    private int quantizeDirection() {
        int alpha = this.direction >> 2;
        // Rounds to the nearest of 8: direction 6 gives 1 plus 1 = 2. Direction 30 rounds to 8,
        // which wraps to 0. Direction is assumed non-negative here.
        if (this.direction % 4 >= 2) {
            alpha += 1;
        }
        if (alpha == 8) {
            alpha = 0;
        }
        return alpha;
    }

    private boolean canAttackTarget() {
        int dist = GameController.fastDistance(GameController.gameData.posX - this.posX, GameController.gameData.posY - this.posY);
        int index = this.nextTarget[0];
        // Attack range is column 4 of the unitTable row picked by nextTarget[0]. Distances are in
        // fixed point.
        if (dist > unitTable[index][4]) {
            return false;
        }
        // If the player's cell is blocked or the line is not clear, an attack is still allowed,
        // but only when facing exactly along the direction to the player.
        if (GameController.isBlocked(GameController.gameData.posX >> 8, GameController.gameData.posY >> 8, 64) || !GameController.isPathClear(this.posX >> 8, this.posY >> 8, GameController.gameData.posX >> 8, GameController.gameData.posY >> 8, 8)) {
            int[] c = {this.posX, this.posY};
            int[] p = {GameController.gameData.posX, GameController.gameData.posY};
            int dir = GameController.directionBetween(p, c);
            if (getDirection() != dir) {
                return false;
            }
        }
        return true;
    }

    public final void aimAtTarget() {
        if (cacheKeys == null) {
            int[] c = {GameController.gameData.posX, GameController.gameData.posY};
            int[] p = {this.posX, this.posY};
            this.direction = computeDirection(c, p);
        } else {
            // When cacheKeys is set it serves as the aim point instead of the player position.
            int[] p = {this.posX, this.posY};
            this.direction = computeDirection(cacheKeys, p);
        }
        this.direction = clampDirection(this.direction);
        globalTimer = 100;
        setAction(6);
    }

    public static void initStatics() {
        cellWidth = 12;
        cellHeight = 12;
        rowBuffer = new int[10];
    }

    private static short octileDistance(short x1, short y1, short x2, short y2) {
        // Returns twice the larger difference plus the smaller one. For dx 3 and dy 5 that is 13:
        // straight steps cost 2 and diagonals 3. Short casts wrap large differences.
        short dx = (short) (x1 - x2 < 0 ? -(x1 - x2) : x1 - x2);
        short dy = (short) (y1 - y2 < 0 ? -(y1 - y2) : y1 - y2);
        if (dx < dy) {
            return (short) (dy + (dx + dy));
        }
        return (short) (dx + (dx + dy));
    }

    private static boolean isWalkable(int x, int y) {
        // wrapping maps fold the coordinates back onto the grid
        if ((GameController.gameData2.params[1] & 0xff) != 0) {
            if (x > GameController.mapWidth) {
                x %= GameController.mapWidth;
            }
            if (y > GameController.mapHeight) {
                y %= GameController.mapHeight;
            }
        }
        int offset = x + GameController.mapWidth * y;
        return !GameController.hasFlag(GameController.saveData[offset], 8);
    }

    // Moves along a tile path by this frame's step; returns 1 at the end, 0 on the way, -1 without a path.
    private static int traceSegment(int[] points, int carry, int[] walk, int[] result) {
        // Travel budget is 7680/1024 = 7.5 units per millisecond of frameDelta (1/256 px fixed
        // point), so frameDelta 40 gives 300, about 1.2 px. walk holds [0] segment index (-1 means
        // start from walk[3..4]), [1] distance already covered in that segment, [2] a call
        // counter, [3..4] start point, [5..6] end point.
        int budget = 7680 * GameController.frameDelta >> 10;
        if (points == null) {
            return -1;
        }
        int CC = points.length / 2;
        int A2 = walk[0];
        int BB = walk[1];
        if (A2 >= CC) {
            return -1;
        }
        int A1 = budget;
        int[] PP0 = GameController.allocVector();
        int[] PP = GameController.allocVector();
        int[] DDAvektor = GameController.allocVector();
        int[] QQ = GameController.allocVector();
        walk[2] += 1;
        int ADst;
        while (true) {
            if (A2 == -1) {
                PP0[0] = walk[3];
                PP0[1] = walk[4];
            } else {
                // Tile coordinates become fixed-point tile centres: 12 px cells times 256 is 3072,
                // plus half a cell, so tile 2 maps to 7680.
                PP0[0] = pathX(points, A2) * 3072 + 1536;
                PP0[1] = pathY(points, A2) * 3072 + 1536;
            }
            if (A2 == CC - 1) {
                PP[0] = walk[5];
                PP[1] = walk[6];
            } else {
                PP[0] = pathX(points, A2 + 1) * 3072 + 1536;
                PP[1] = pathY(points, A2 + 1) * 3072 + 1536;
            }
            GameController.vectorDiff(PP, PP0, DDAvektor);
            ADst = GameController.vectorLength(DDAvektor);
            // Whole segments that fit in the remaining budget are consumed here, and the leftover
            // carries into the next one with the in-segment offset cleared.
            if (A1 + BB <= ADst) {
                break;
            }
            if ((A2 += 1) == CC) {
                result[0] = walk[5];
                result[1] = walk[6];
                return 1;
            }
            A1 = A1 - ADst + BB;
            BB = 0;
        }
        // Partial step along the current segment, scaled by covered/length. A 3072-long segment
        // with 1000 covered moves a third of the difference vector.
        QQ[0] = DDAvektor[0] * (A1 + BB) / ADst;
        QQ[1] = DDAvektor[1] * (A1 + BB) / ADst;
        walk[1] = GameController.vectorLength(QQ);
        walk[0] = A2;
        GameController.interpolateSegment(PP0, QQ, result);
        return 0;
    }

    private static int pathX(int[] path, int n) {
        return n <= path.length / 2 ? path[n << 1] : -1;
    }

    private static int pathY(int[] path, int n) {
        return n <= path.length / 2 ? path[(n << 1) + 1] : -1;
    }

    private void avoidOverlap() {
        boolean rab = false;
        for (Unit e = firstUnit; e != null; e = e.next) {
            // Only units with state bit 8 of kind 5 or 6 count. Touching is within 2560 (10 px) or
            // inside their hit box. The first match is enough.
            if ((e.stateFlags & 8) != 0 && (e.kind == 6 || e.kind == 5) && (GameController.withinRange(new int[] {this.posX, this.posY}, new int[] {e.posX,
                    e.posY}, 2560) || pointInRect(this.posX, this.posY, e.getHitBounds()))) {
                rab = true;
                break;
            }
        }
        if (rab) {
            spawnActor(this.posX, this.posY, 1, true);
            unlink();
        }
    }

    private void resetPosition() {
        if (this.sprite.isFinished()) {
            // Once the sprite finishes, the unit is placed at screen scroll plus anchor, 36 px up.
            // It spawns an actor 25600 (100 px) below that and is unlinked.
            this.posX = (SoundManager.getScrollX() + this.anchorX) << 8;
            this.posY = ((SoundManager.getScrollY() - 36) + this.anchorY) << 8;
            spawnActor(this.posX, this.posY + 25600, 1, true);
            unlink();
        }
        updateScreenPos();
    }

    public static void spawnWave() {
        if (waveTimer <= 0) {
            // Each wave spawns min(spawnRange, bonusLimit) units, or one boss unit 100 px above
            // the player. X is offset by randomRange(0, 200) - 100 px and kept non-negative, Y is
            // 100 px plus randomRange(0, 140) above.
            int increment = GameController.minOf(spawnRange, bonusLimit);
            if (spawnBoss) {
                Unit sw;
                sw = spawnUnit(new int[] {-102, 0, GameController.gameData.posX >> 8, (GameController.gameData.posY >> 8) - 100}, 0);
                sw.updateScreenPos();
                sw.stateFlags |= 0x1000000;
            } else {
                for (int i = 0; i < increment; i++) {
                    int hx = GameController.nonNegative((GameController.gameData.posX >> 8) + (GameController.randomRange(0, 200) - 100));
                    int hy = (GameController.gameData.posY >> 8) - GameController.randomRange(0, 140) - 100;
                    Unit sw;
                    sw = spawnUnit(new int[] {-102, 0, hx, hy}, 0);
                    sw.updateScreenPos();
                    sw.stateFlags |= 0x1000000;
                }
            }
            // The countdown runs on frameDelta, so the next wave comes after bonusCount seconds if
            // frameDelta is in milliseconds.
            waveTimer = bonusCount * 1000;
        } else {
            waveTimer -= GameController.frameDelta;
        }
    }

    private void initByType() {
        switch (this.kind) {
        case -102:
            if (this.sprite == null) {
                this.sprite = new SoundManager(GameController.sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, 1);
            }
            break;
        case -100:
        case -10:
        case -9:
        case -6:
        case -5:
        case -4:
        case 0:
        case 2:
        case 13:
            if (this.sprite == null) {
                // the top four bits choose the sprite bank, the rest is the index in it
                int temp = (this.spriteIndex & 0xf0000000) >>> 28;
                int bankIndex = this.spriteIndex & 0xfffffff;
                if (temp == 0) {
                    if (sprites[bankIndex] == null) {
                        break;
                    }
                    this.sprite = new SoundManager(sprites[bankIndex], this.anchorX, this.anchorY);
                } else if (temp == 1) {
                    this.sprite = new SoundManager(GameController.sprites[bankIndex], this.anchorX, this.anchorY);
                }
                this.sprite.play(this.anchor, -1);
                getBounds();
            }
            break;
        case 1:
            getBounds();
            break;
        case 3:
            break;
        case 5:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites2[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, -1);
            }
            getBounds();
            this.pathStart = new int[7];
            // Creating a kind-5 unit resets these level-wide flags and sets playerStats[9] to
            // 10000.
            aiState = new int[2];
            this.animFrames = new int[4];
            playerStats[9] = 10000;
            dialogOpen = false;
            inputLocked = false;
            bossFlag = false;
            GameController.isPaused = false;
            GameController.levelDone = false;
            GameController.debugMode = false;
            ghostRespawning = false;
            GameController.moveCount = 0;
            GameController.currentScene = null;
            followEnabled = false;
            hasTarget = false;
            cancelRequested = false;
            break;
        case 6:
        case 11:
            if (this.sprite == null) {
                if (this.kind == 6) {
                    this.sprite = new SoundManager(sprites2[this.spriteIndex], this.anchorX, this.anchorY);
                } else {
                    this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                }
                this.sprite.play(this.anchor, -1);
            }
            this.animFrames = new int[4];
            getBounds();
            if (this.kind == 11) {
                this.stateFlags |= 0x8000000;
                this.currentMode = 32;
                this.animFlags |= 2;
                this.nextTarget = createStateArray(1);
                this.direction = 9;
                // each decimal digit of params[2] switches on one flag
                for (int i = this.params[2]; i > 0; i /= 10) {
                    if ((i % 10) == 1) {
                        addFlag(1);
                    } else if ((i % 10) == 2) {
                        addFlag(2);
                    }
                }
                setAction(3);
                if (this.params[4] > 0) {
                    this.leader2 = findById(this.params[4]);
                    if (this.leader2 != null) {
                        // A leader whose params[4] / 8 is 6 starts this unit in state 4. The unit
                        // then turns to face the leader.
                        if ((this.leader2.params[4] / 8) == 6) {
                            setAction(4);
                        }
                        this.direction = GameController.directionOf(new int[] {this.posX, this.posY},
                                new int[] {this.leader2.posX, this.leader2.posY});
                    }
                }
                initStateValues(this.nextTarget);
                int index = this.nextTarget[0];
                this.aimBonus = unitTable[index][7];
                break;
            }
            this.stateFlags &= ~0x8000000;
            // each decimal digit of params[2] switches on one flag
            for (int i = this.params[2]; i > 0; i /= 10) {
                if ((i % 10) == 1) {
                    addFlag(1);
                } else if ((i % 10) == 2) {
                    addFlag(2);
                } else if ((i % 10) == 3) {
                    addFlag(8);
                } else if ((i % 10) == 4) {
                    addFlag(16);
                } else if ((i % 10) == 5) {
                    addFlag(32);
                }
            }
            // params[0] must be 0..4 here: the table index read from nextTarget[0] below comes
            // from this array.
            switch (this.params[0]) {
            case 0:
                this.equipment = createStateArray(4);
                break;
            case 1:
                this.equipment = createStateArray(0);
                break;
            case 2:
                this.equipment = createStateArray(12);
                break;
            case 3:
                this.equipment = createStateArray(13);
                break;
            case 4:
                this.equipment = createStateArray(14);
                break;
            }
            if (hasFlag(8)) {
                this.altTargets = createStateArray(14);
            } else {
                this.altTargets = null;
            }
            this.nextTarget = this.equipment;
            this.pathStart = new int[7];
            this.currentMode = 8;
            this.animFlags |= 2;
            int index = this.nextTarget[0];
            this.aimBonus = unitTable[index][7];
            if (this.params[4] > 0) {
                this.leader2 = findById(this.params[4]);
            }
            if (this.leader2 != null) {
                this.costs2 = new short[4];
                this.actionCodes = new byte[4];
                this.actionTiming = new byte[4];
            }
            if (this.costs2 != null) {
                for (int i = 0; i < this.costs2.length; i++) {
                    this.costs2[i] = -1;
                }
            }
            if (this.leader2 == null) {
                if (this.costs2 != null) {
                    this.costs2[0] = -1;
                    this.costs2[1] = -1;
                    this.costs2[2] = -1;
                    this.costs2[3] = -1;
                }
            } else if (this.costs2 != null) {
                // Route costs are copied from the leader's params[0..3]. partCount counts the
                // positive ones.
                this.costs2[0] = (short) this.leader2.params[0];
                if (this.costs2[0] > 0) {
                    this.partCount++;
                }
                this.costs2[1] = (short) this.leader2.params[1];
                if (this.costs2[1] > 0) {
                    this.partCount++;
                }
                this.costs2[2] = (short) this.leader2.params[2];
                if (this.costs2[2] > 0) {
                    this.partCount++;
                }
                this.costs2[3] = (short) this.leader2.params[3];
                if (this.costs2[3] > 0) {
                    this.partCount++;
                }
            }
            // A home entity turns on flag 4 and gets a two-slot carried buffer.
            this.homeEntity = findById(this.params[3]);
            if (this.homeEntity != null) {
                addFlag(4);
                this.carried = new int[2];
            }
            if (this.leader2 != null) {
                this.currentPart = 0;
                this.stateFlags |= 0x400;
                setCost(this.costs2[this.currentPart]);
                syncPosition(this.costs2[this.currentPart]);
                applyAction2(this.nextPart);
            }
            if (this.actionCodes != null && (this.actionCodes[0] / 8) == 6) {
                applyAction(6);
            } else {
                applyAction(1);
            }
            break;
        case 7:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, -1);
            }
            getBounds();
            break;
        case 8:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, -1);
            }
            getBounds();
            if (this.bounds != null) {
                // mark the map cells covered by the bounds
                int iLeftX = ((this.bounds[0] >> 8) + 6) / 12;
                int iTopY = ((this.bounds[1] >> 8) + 6) / 12;
                int iRightX = ((this.bounds[2] >> 8) - 6) / 12;
                int iBottomY = ((this.bounds[3] >> 8) - 6) / 12;
                if (iLeftX < 0) {
                    iLeftX = 0;
                }
                if (iTopY < 0) {
                    iTopY = 0;
                }
                if (iRightX >= GameController.mapWidth) {
                    iRightX = GameController.mapWidth - 1;
                }
                if (iBottomY >= GameController.mapHeight) {
                    iBottomY = GameController.mapHeight - 1;
                }
                byte[] areaData = GameController.saveData;
                for (int x = iLeftX; x <= iRightX; x++) {
                    for (int y = iTopY; y <= iBottomY; y++) {
                        int offset = y * GameController.mapWidth + x;
                        // 0x28 includes bit 8, which isWalkable reads as blocked, so these cells
                        // stop movement.
                        areaData[offset] |= 0x28;
                    }
                }
            }
            break;
        case 12:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, -1);
            }
            getBounds();
            break;
        case 16:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.anchor, -1);
            }
            break;
        default:
            break;
        }
    }
}
