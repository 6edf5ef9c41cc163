final class Unit implements GameConstants
{
	Unit next;
	private Unit prev;
	public static Unit[] units = new Unit[11];
	int listIndex = 0;
	private static boolean paintingList = false;
	private static int playerZoneId = -20;
	private static int hintUnitId = -20;
	private static boolean cursorFiring;
	static int cursorOffsetX;
	static int cursorOffsetY;
	static int cursorScreenX;
	static int cursorScreenY;
	static boolean valueChanged;
	static boolean cancelRequested;
	private static boolean targetPinned = false;
	public static boolean aimSteady = false;
	public static boolean aimLineShown = false;
	private static int muzzleX = 0;
	private static int muzzleY = 0;
	int kind = -1;
	int id;
	int flags;
	int posX;
	int posY;
	int priority;
	int anchorX = 0;
	int anchorY = 0;
	private int cachedX = -1;
	private int cachedY = -1;
	private int cachedPriority = -1;
	int[] bounds;
	int[] params;
	private int[] routeBuffer;
	private int depth;
	int spriteIndex = -1;
	private int actionTimer = 0;
	private int baseSequence = 0;
	int appearance = 0;
	private int trailTimer;
	int drawX;
	int drawY;
	int color;
	private static boolean[] appearancesUsed = null;
	static FrameSource[] sprites = null;
	private static boolean[] spriteNeeded = null;
	private static boolean[] spriteLoaded = null;
	private static int[] spritePalettes = null;
	static FrameSource[] characterSprites = null;
	private static boolean[] characterNeeded = null;
	private static boolean[] characterLoaded = null;
	private static int[] characterPalettes = null;
	SoundManager sprite;
	private int direction;
	int velX;
	int velY;
	private int speed;
	int state;
	int health;
	int maxHealth;
	int energy;
	private int rechargeDelay;
	private byte animFlags;
	/**
	 * Eight unit vectors scaled so that 256 is length 1. They start at straight up (negative y)
	 * and turn clockwise in 45-degree steps. 181 is 256/√2 rounded, so 181² + 181² = 65522, close
	 * to 256² = 65536.
	 */
	public static final int[][] DIRECTIONS = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
	/**
	 * Sixteen vectors on the same 256 scale in 22.5-degree steps, with 98 ≈ 256·sin 22.5° and 237
	 * ≈ 256·cos 22.5°. Each even index matches DIRECTIONS at half that index, e.g. DIRECTIONS2[4]
	 * = DIRECTIONS[2] = {256, 0}.
	 */
	public static final int[][] DIRECTIONS2 = {{0, -256}, {98, -237}, {181, -181}, {237, -98}, {256, 0}, {237, 98}, {181, 181}, {98, 237}, {0, 256}, {-98, 237}, {-181, 181}, {-237, 98}, {-256, 0}, {-237, -98}, {-181, -181}, {-98, -237}};
	public static final int[] ORIGIN;
	private static byte[] throwOffsets;
	private int auxValue;
	private static byte[] markerOffsets;
	static final byte[] textParamIndex;
	public static int currentList;
	public static Unit firstUnit;
	public static Unit checkpointUnit;
	int extraCount = 0;
	private static int[][] weaponTable;
	private static int sharedValue;
	private static int cursorZone;
	private static int rangeBonus;
	private static int sharedIndex;
	private static int sharedLimit;
	public static boolean inputLocked;
	public static boolean stateSet;
	public static boolean stateChanged;
	public static boolean stateCleared;
	public static boolean gasGrenades;
	public static boolean mountRequested;
	private static int scratchX;
	private static int scratchY;
	private static int scratchIndex;
	Unit marker = null;
	private Unit otherUnit;
	private static short[] routeCodes;
	private static int[] collisionPoint;
	static int[] ammoStock;
	static int[] savedAmmoStock;
	static boolean ammoStockSaved;
	private static boolean listLocked;
	private int offsetX;
	private int offsetY;
	public int[] valuesX;
	public int[] valuesY;
	private static int[] tempValues;
	Unit previous;
	Unit follower;
	private static int selectedIndex;
	private static Unit selectedUnit;
	private static int defaultSpeed;
	private static int coverSpeed;
	private static int chaseSpeed;
	private static int avoidStep;
	private int moveStep;
	private int moveCount = 0;
	private static int[] directionKeys;
	private static int[] debugDirectionKeys;
	Unit owner;
	private int waitTicks = 0;
	private int holdTicks = 0;
	private static int blockedFlag;
	private static byte globalMode;
	private static int attached;
	public boolean mountForced = false;
	private int aimDirection;
	public static boolean stealthMode;
	public static Unit[] targetsInView;
	private static int targetIndex;
	private int[] savedPath = null;
	private static int pathLength;
	private static int[] pathBuffer;

	/**
	 * Static initializers and field initializers run in source order. Fields declared below this
	 * block with no initializer of their own keep the values set here. Adding an initializer at
	 * one of those declarations would overwrite the value set here once this block finishes.
	 */
	static
	{
		int[][] dirsA = {{0, 256}, {-GameController.sine(GameController.scaleAngle(84)), GameController.cosine(GameController.scaleAngle(84))}, {-GameController.sine(GameController.scaleAngle(78)), GameController.cosine(GameController.scaleAngle(78))}, {-GameController.sine(GameController.scaleAngle(72)), GameController.cosine(GameController.scaleAngle(72))}, {-GameController.sine(GameController.scaleAngle(66)), GameController.cosine(GameController.scaleAngle(66))}, {-GameController.sine(GameController.scaleAngle(60)), GameController.cosine(GameController.scaleAngle(60))}, {-GameController.sine(GameController.scaleAngle(54)), GameController.cosine(GameController.scaleAngle(54))}, {-GameController.sine(GameController.scaleAngle(48)), GameController.cosine(GameController.scaleAngle(48))}, {0, 0}, {GameController.sine(GameController.scaleAngle(48)), GameController.cosine(GameController.scaleAngle(48))}, {GameController.sine(GameController.scaleAngle(54)), GameController.cosine(GameController.scaleAngle(54))}, {GameController.sine(GameController.scaleAngle(60)), GameController.cosine(GameController.scaleAngle(60))}, {GameController.sine(GameController.scaleAngle(66)), GameController.cosine(GameController.scaleAngle(66))}, {GameController.sine(GameController.scaleAngle(72)), GameController.cosine(GameController.scaleAngle(72))}, {GameController.sine(GameController.scaleAngle(78)), GameController.cosine(GameController.scaleAngle(78))}, {GameController.sine(GameController.scaleAngle(84)), GameController.cosine(GameController.scaleAngle(84))}};
		int[][] dirsB = {{0, 256}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {-GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}, {GameController.sine(GameController.scaleAngle(70)), GameController.cosine(GameController.scaleAngle(70))}};
		ORIGIN = new int[]{0, 0};
		throwOffsets = new byte[]{0, -33, 0, -33, 0, -33, 0, -33, 0, -33};
		markerOffsets = new byte[]{0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26, -29, -16, -43, 0, -75, 26, -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10, -52, -35, -43, -53, -26, -60};
		textParamIndex = new byte[]{0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0};
		currentList = 0;
		firstUnit = null;
		checkpointUnit = null;
		weaponTable = new int[][] {{1, 40, 30, 120, 46080, 204, 18, 40}, {0, 20, 50, 200, 33792, 204, 20, 60}, {1, 20, 9, 9, 24576, 256, 0, 100}, {0, 20, 40, 200, 24576, 204, 20, 50}, {0, 1, 25, 200, 3072, 204, 30, 30}, {0, 100, 30, 300, 33792, 204, 6, 50}, {1, 60, 300, 300, 46080, 204, 6, 50}, {0, 50, 200, 20000, 24576, 204, 0, 30}, {1, 20, 9, 9, 24576, 256, 0, 100}, {10, 200, 8, 10000, 30720, 256, 5, 100}, {0, 27, 2000, 2000, 18432, 1280, 25, 50}, {0, 250, 3, 3, 9216, 256, 6, 20}, {1, 26, 30, 120, 33792, 204, 18, 40}, {1, 33, 30, 120, 33792, 204, 18, 40}, {1, 20, 1, 0, 24576, 256, 0, 100}};
		int[] sizes = {1280, 2816, 1280, 768};
		int[] sizesB = {2304, 2816, 2816, 1536};
		int[] limitsA = {4096, 3840, 2560, 0};
		cursorZone = 0;
		rangeBonus = 1;
		inputLocked = false;
		gasGrenades = false;
		mountRequested = false;
		routeCodes = new short[4];
		collisionPoint = new int[2];
		ammoStock = new int[12];
		savedAmmoStock = new int[12];
		// Shifting by 8 multiplies by 256, which puts stepCount on the same 256-per-unit scale as
		// the direction tables. On that scale coverSpeed is 5 and chaseSpeed is 4.
		defaultSpeed = GameConstants.stepCount << 8;
		coverSpeed = 1280;
		chaseSpeed = 1024;
		avoidStep = 1 * GameController.fixedOne;
		directionKeys = new int[] {1, 3, 5, 7, 0, 2, 4, 6};
		debugDirectionKeys = new int[] {5, 7, 1, 3, 4, 6, 0, 2};
		blockedFlag = 0;
		globalMode = 0;
		attached = 0;
		stealthMode = false;
		targetsInView = new Unit[5];
		targetIndex = 0;
		globalTimer = 0;
		lastHitter = null;
		tmpPoint = new int[2];
		secondColour = 512;
		knockbackSpeed = 512;
		groupAlerted = false;
		int[] hitX = {-38, -77, -12, -93, 15, -75};
		int[] hitY = {-14, -37, 10, -66};
		pool = new Unit[15];
		int[] circle = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
		iconTable = new byte[25];
		short[] ranges = {-1200, 0, 1200, 1400, 1600, 1800, 2000};
		short[] distances = {-196, 0, 160, 150, 100, 80, 40};
		visitedCells = null;
		visitedCount = 0;
		routeCells = null;
		// stepDx and stepDy are read as pairs. Entries 0 to 3 are the four diagonal neighbours and
		// entries 4 to 7 the four orthogonal ones. Both arrays must keep the same length, since
		// neighbourCount is taken from stepDx alone.
		stepDx = new byte[] {1, 1, -1, -1, 1, 0, -1, 0};
		stepDy = new byte[] {1, -1, 1, -1, 0, 1, 0, -1};
		// The qualified Unit.stepDx is required because stepDx is declared further down, and
		// reading a bare name before its declaration does not compile. This line must also stay
		// after the stepDx assignment, or length would be read from null and class initialization
		// would fail.
		neighbourCount = (short)Unit.stepDx.length;
		spawnRange = 1;
		waveTimer = 2;
		auraRadius = 15;
		clipRect = new int[] {0, 36, 176, 208};
		int[] pivots = {-24, 12, 200, 232};
		hitOffsets = new int[] {-2048, -1024, 2048, 1024};
		hoverTarget = null;
		alarmDuration = 2;
		alarmSource = null;
		alarmPoint = new int[2];
	}

	/**
	 * Returns one byte of markerOffsets, which holds 48 entries, i.e. three rows of 16. The byte is
	 * sign-extended, so negative entries come back negative.
	 */
	private static int markerOffset(int row, int col, boolean odd, int kind)
	{
		// Each row spans 16 bytes, so row 2 starts at 32.
		int index = row << 4;
		if(kind != 11)
		{
			// Outside kind 11 a column addresses a pair of bytes, and odd selects the second byte
			// of the pair. For example, row 1, col 3, odd, kind 0 gives 16 + 6 + 1 = 23. For kind
			// 11, col is used as is, so neighbouring col values with odd set can land on the same
			// byte.
			col <<= 1;
		}

		if(odd)
		{
			index++;
		}

		// Nothing here checks the bounds, so the sum must stay below 48 or this throws
		// ArrayIndexOutOfBoundsException. With doubling, row 2, col 7, odd reaches the last entry,
		// 47.
		return markerOffsets[index + col];
	}

	private int statusBits;
	private int[] currentWeapon = null;
	private int[] primaryWeapon = null;
	private int[] secondaryWeapon = null;
	private int[] standPoint = null;
	private Unit patrolRoute;
	private Unit alertIconUnit;
	private SoundManager alertIcon;
	private SoundManager ripple;
	private int gasTimer = 3000;
	private int attackMode;
	private short[] waypoints = null;
	private byte[] actionCodes = null;
	private byte[] actionTiming = null;
	private int waypointIndex = 0;
	private int actionIndex = 0;
	private int actionStartTick = 0;
	private int actionWait = 0;
	private Unit currentWaypoint = null;
	private int hitImmunity = 0;
	private int lastSeenTick = 0;
	private int lastThrowTick = 0;
	private int lastSightTick = 0;
	private int aimBonus = 0;
	public static int globalTimer;
	private Unit sightedTarget = null;
	private int alertLevel = -1;
	private Unit lastPursued = null;
	private Unit partner = null;
	private Unit post = null;
	private int partnerTicks = 0;
	private int lastMoveTick;
	private int[] pathProgress = null;
	private int[] pathCells = null;
	private byte directionCount = 1;
	private static Unit lastHitter;
	private int retryTicks = -1;
	private int idleTimer2 = 0;
	private int hitTime = 0;
	private static int[] tmpPoint;
	private static int secondColour;
	public int[] destination = null;
	private int waypointCount = 0;
	private static boolean groupAlerted;
	private int stepIndex = 0;
	static int poolSize;
	static Unit[] pool;
	static final byte[] iconTable;
	private static int rowStart;
	private static int rowEnd;
	private static int[] visitedCells;
	private static short visitedCount;
	private static int[] routeCells;
	private static final byte[] stepDx;
	private static final byte[] stepDy;
	private static final short neighbourCount;
	public static int totalCount;
	private static int spawnRange;
	public static int lastCount;
	public static boolean countChanged;
	private static int waveTimer;
	private static int auraRadius;
	private static int[] clipRect;
	private boolean locked = false;
	private static int[] hitOffsets;
	private int[] hitBox = null;
	private static Unit hoverTarget;
	private static int alarmDuration;
	private static Unit alarmSource;
	private static int[] alarmPoint;
	private static int cacheIndex;
	private int[] cachedValues = null;
	public int stateFlags = 0;
	public int[] gun;
	public int[] grenades;
	private static Unit landingMarker;
	private static int[] playerBest;
	public static boolean markerShown;
	public static boolean landingShown;
	private static int alarmTimer;
	private int posZ;
	private int shownColour;
	private static int repeatCount;
	private static int lastDirection;
	public static boolean inCutscene;
	private Unit target = null;
	private Unit routeNode;
	private int waterDepth;
	private int lastRouteId = 0;
	public static boolean shotActive;
	private SoundManager splashSound;
	private Unit lastAttacker = null;
	private static int knockbackSpeed;
	private static int lastCursorZone;
	public static boolean throwAiming;
	private static int shownHitChance;
	private static int cursorSpeedX;
	private static int cursorSpeedY;
	private static boolean fireHeld;
	private int hitChance;
	private static int[] cursorPoint;
	Unit aimTarget;
	private static int steppedHealth;
	private int coverExitDelay;
	private int actionDelay = 0;
	Unit heldItem;
	private int pickupTimer = 0;
	private static int ledgeSpeed;
	private int[] coverBox = null;
	private int floorLevel;
	private int lastDamage = 0;
	private static int cellWidth;
	private static int cellHeight;
	static int frameCounter;
	public static boolean bossFlag;
	public static int waveInterval;
	public static int waveSize;
	public static boolean strikeAtPlayer;
	private boolean clipped = false;
	private int barOffset;
	private int shownPercent = 0;
	private int[] boundsCache = null;
	static int checkpoint;
	static int pendingCheckpoint;
	static boolean checkpointPending;
	static boolean swapMode;
	static boolean linked;
	static boolean grabbing;
	static boolean throwing;
	static boolean lifting;
	static boolean dropping;
	static boolean limitReached;
	static int sharedState;
	Unit anchorRef;
	Unit parent;
	int elapsed;

	Unit()
	{
		this.sprite = null;
	}

	static Unit unitAt(int[] list)
	{
		return unitAt(list, 0);
	}

    /**
     * Builds a unit from a level record: data[0] is the kind, data[1] the id, and data[2] and
     * data[3] the cell position. The position is kept with 8 fraction bits, so x = 5 is stored as
     * 1280. The kind decides which further fields are read and how large params is.
     */
    static Unit createUnit(int[] data, int index) {
        Unit unit = new Unit();
        // Mask OR-ed into the per-sprite tables at the end. It stays 1 unless a kind picks a bit
        // from its record.
        int bits = 1;
        unit.kind = data[0];
        unit.posX = data[2] << 8;
        unit.posY = data[3] << 8;
        unit.spriteIndex = -1;
        unit.id = data[1];
        unit.listIndex = 0;
        switch (unit.kind) {
            case -102:
                unit.priority = 11;
                unit.spriteIndex = 4;
                unit.baseSequence = 5;
                unit.initByType();
                break;
            case -101:
                unit.priority = 0;
                // Bit 0 of stateFlags is set when the record field is 0 and cleared here. Bit 3 is
                // handled the same way through |= 8 and &= -9.
                unit.stateFlags &= -2;
                unit.actionTimer = 13;
                unit.speed = GameController.randomRange(5, 10) << 8;
                unit.direction = (data[5] << 1) + GameController.randomRange(0, 10) % 2;
                break;
            case -100:
                unit.priority = 0;
                unit.spriteIndex = 268435468;
                unit.stateFlags &= -2;
                if (GameController.randomRange(0, 10) % 2 == 0) {
                    unit.baseSequence = 3;
                } else {
                    unit.baseSequence = 1;
                }
                unit.params = new int[1];
                unit.params[0] = data[5];
                break;
            case -10:
            case -5:
                unit.priority = 10;
                unit.spriteIndex = 268435464;
                unit.stateFlags &= -2;
                unit.baseSequence = data[5];
                break;
            case -9:
            case -4:
                unit.params = new int[6];
                unit.priority = 0;
                unit.spriteIndex = 268435460;
                unit.stateFlags &= -2;
                unit.baseSequence = 1;
                break;
            case -6:
                unit.priority = 0;
                unit.spriteIndex = 268435464;
                unit.stateFlags &= -2;
                unit.baseSequence = 2;
                break;
            case -2:
                break;
            case 0:
                unit.priority = 1;
                unit.spriteIndex = 268435465;
                break;
            case 1:
                unit.spriteIndex = data[5];
                unit.actionTimer = data[6];
                unit.priority = 0 + data[8];
                if (data[7] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.params = new int[8];
                unit.params[2] = data[9] == -1 ? 0 : 1;
                unit.health = data[9];
                unit.params[0] = data[10];
                unit.params[1] = data[11];
                unit.params[3] = data[12];
                bits = 0 | 1 << unit.params[3];
                unit.params[5] = data[13];
                unit.stateFlags |= 8;
                unit.initByType();
                break;
            case 2:
                bits = 0;
                unit.spriteIndex = data[5];
                // The field is read as 16 bits, so 65533 counts as -3. Values of -1 and above keep
                // the full int. Values below -1 become a negative priority, and -3 also sets bit
                // 22 of stateFlags.
                if ((short) data[8] > -2) {
                    unit.priority = 0 + data[8];
                } else {
                    unit.priority = (short) data[8];
                    if ((short) data[8] == -3) {
                        unit.stateFlags |= 4194304;
                    }
                }
                if (data.length > 15) {
                    unit.listIndex = data[15];
                }
                if (data[7] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.baseSequence = data[6];
                unit.params = new int[9];
                unit.params[0] = data[9];
                if (data.length > 10) {
                    unit.health = data[10];
                    unit.params[3] = data[10] == -1 ? 0 : 1;
                }
                if (data.length > 11) {
                    unit.params[1] = data[11];
                }
                if (data.length > 12) {
                    unit.params[2] = data[12];
                }
                if (data.length > 13) {
                    unit.params[4] = data[13];
                    bits = 0 | 1 << unit.params[4];
                }
                if (data.length > 14) {
                    unit.params[6] = data[14];
                }
                unit.stateFlags |= 8;
                break;
            case 3:
                unit.priority = -1;
                unit.listIndex = 0;
                break;
            case 4:
                int count;
                unit.params = new int[16];
                if ((count = data[4]) > 0) {
                    // Copies count values starting at data[5] into a buffer of 16.
                    for (int index2 = 0; index2 < count; index2++) {
                        unit.params[index2] = data[index2 + 5];
                    }
                }
                unit.priority = 0;
                unit.listIndex = unit.params[15];
                unit.flags |= unit.params[3] << 12;
                if (unit.bounds == null) {
                    unit.bounds = new int[4];
                }
                if (unit.params[0] == 10) {
                    unit.routeBuffer = new int[4];
                    unit.routeBuffer[0] = data[2];
                    unit.routeBuffer[1] = data[3];
                    unit.routeBuffer[2] = data[2] + unit.params[1] * 12 / 12;
                    unit.routeBuffer[3] = data[3] + unit.params[2] * 12 / 12;
                    unit.routeBuffer[0] = unit.routeBuffer[0] / 12 * 12;
                    unit.routeBuffer[1] = unit.routeBuffer[1] / 12 * 12;
                    // The start is snapped down and the end up to multiples of 12. With x = 25 and
                    // width 10, the range becomes 24..36. An end already on a multiple still moves
                    // up, so 36 becomes 48.
                    unit.routeBuffer[2] = (unit.routeBuffer[2] / 12 + 1) * 12;
                    unit.routeBuffer[3] = (unit.routeBuffer[3] / 12 + 1) * 12;
                } else {
                    unit.bounds[0] = data[2] << 8;
                    unit.bounds[1] = data[3] << 8;
                    // Shift binds looser than addition, so this is (x + width) << 8 and not x +
                    // (width << 8). Multiplying by 12 and dividing by 12 leaves the width
                    // unchanged unless the product overflows.
                    unit.bounds[2] = data[2] + unit.params[1] * 12 / 12 << 8;
                    unit.bounds[3] = data[3] + unit.params[2] * 12 / 12 << 8;
                }
                unit.params[14] = -20;
                break;
            case 5:
                unit.energy = 500;
                unit.rechargeDelay = 100;
                unit.spriteIndex = 0;
                unit.priority = 0 + data[8];
                if (data[7] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.baseSequence = data[6];
                unit.appearance = data[5];
                if (unit.appearance / 10 > 0) {
                    // The tens digit of appearance selects the mask bit and the units digit
                    // selects the appearancesUsed slot. For 23, bits is 1 << 2 = 4 and slot 3 is set.
                    bits = 1 << unit.appearance / 10;
                }
                unit.params = new int[26];
                unit.health = data[10];
                // The player record (units digit 0) is scaled by the score; it becomes playerUnit
                // below.
                if (unit.appearance % 10 == 0) {
                    unit.health *= 100 + 10 * GameController.playerScore;
                    unit.health /= 100;
                }
                if (data[9] == 1) {
                    unit.stateFlags |= 8;
                } else {
                    unit.stateFlags &= -9;
                }
                unit.params[0] = data[12];
                unit.params[1] = data[11];
                unit.params[3] = 0;
                unit.params[11] = 0;
                unit.params[19] = -1;
                // A units digit of 0 makes this unit the player. The helper units are built only
                // once and survive later player records. They use kind 0 with ids -2 and -4, and
                // since their listIndex is 0 they are also placed in layer 0.
                if (unit.appearance % 10 == 0) {
                    GameController.playerUnitId = unit.id;
                    GameController.playerUnit = unit;
                    if (unit.marker == null) {
                        // The record {0, -2, 0, 0, 0} reads as kind 0 with id -2.
                        unit.marker = createUnit(new int[]{0, -2, 0, 0, 0}, 0);
                    }
                    if (landingMarker == null) {
                        landingMarker = createUnit(new int[]{0, -4, 0, 0, 0}, 0);
                    }
                }
                unit.gun = createWeapon(5);
                if (!gasGrenades) {
                    unit.grenades = createWeapon(2);
                } else {
                    unit.grenades = createWeapon(8);
                }
                unit.grenades[2] = ammoStock[unit.grenades[0]];
                if (unit.grenades[2] > weaponTable[unit.grenades[0]][3]) {
                    // Clamps grenades[2] to the cap in weaponTable for grenades[0].
                    unit.grenades[2] = weaponTable[unit.grenades[0]][3];
                }
                if (unit == GameController.playerUnit) {
                    unit.appearance = GameController.saveBytes[55];
                    // The units digit comes from the saved byte and the tens digit from the
                    // record. A record value of 23 with saved value 4 gives 24.
                    unit.appearance += data[5] / 10 * 10;
                }
                appearancesUsed[0] = true;
                appearancesUsed[unit.appearance % 10] = true;
                unit.alertIcon = new SoundManager(GameController.sprites[14], 0, 0);
                unit.ripple = new SoundManager(GameController.sprites[14], 0, 0);
                break;
            case 6:
            case 11:
                if (unit.kind == 6) {
                    unit.direction = data[17] % 8;
                } else {
                    unit.direction = 8;
                }
                if (unit.kind == 6) {
                    unit.spriteIndex = 1;
                } else {
                    unit.spriteIndex = 30;
                }
                unit.priority = 0 + data[8];
                unit.listIndex = data[21];
                if (data[7] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.baseSequence = data[6];
                unit.appearance = data[5];
                if (unit.appearance % 10 == 9 && GameController.levelCounter != 13) {
                    // Outside level 13, a units digit of 9 is rewritten to 2, so 19 becomes 12.
                    unit.appearance = unit.appearance - 9 + 2;
                }
                if (unit.kind == 6) {
                    if (unit.appearance / 10 > 0) {
                        bits = 1 << unit.appearance / 10;
                    }
                } else {
                    bits = 1;
                }
                unit.params = new int[18];
                unit.health = data[10];
                if (data[9] == 1) {
                    unit.stateFlags |= 8;
                } else {
                    unit.stateFlags &= -9;
                }
                unit.params[0] = data[11];
                unit.params[2] = data[12];
                unit.params[3] = data[13];
                unit.params[4] = data[14];
                unit.params[5] = data[15];
                unit.params[6] = 0;
                unit.params[7] = data[16];
                // Converts tenths to 8-bit fixed point: 15 becomes 384, which is 1.5 × 256.
                unit.params[10] = (data[18] << 8) / 10;
                unit.params[13] = data[19];
                unit.params[14] = data[20];
                unit.params[15] = 0;
                if (playerBest == null) {
                    playerBest = new int[7];
                }
                unit.ripple = new SoundManager(GameController.sprites[14], 0, 0);
                if (GameController.difficulty != 3 && unit.params[13] == 2) {
                    // A listIndex of -1 keeps this unit out of the layer lists below.
                    unit.listIndex = -1;
                }
                break;
            case 7:
                unit.spriteIndex = 16;
                unit.priority = 0 + data[7];
                unit.baseSequence = data[5];
                unit.params = new int[26];
                unit.params[5] = data[8];
                // A value of 1 makes this unit's id the current stage index.
                if (unit.params[5] == 1) {
                    GameController.stageIndex = data[1];
                }
                unit.health = data[10];
                unit.params[7] = 55;
                unit.params[6] = 25;
                unit.params[17] = 1800;
                unit.params[18] = 256;
                unit.params[19] = 32;
                unit.params[20] = 40;
                unit.params[15] = 0;
                unit.params[16] = 0;
                unit.params[24] = data[13];
                unit.params[25] = data[11];
                unit.stateFlags |= 8;
                break;
            case 8:
                unit.spriteIndex = 0;
                unit.priority = 0 + data[13];
                unit.listIndex = data[15];
                if (data[12] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.baseSequence = data[8];
                unit.health = data[6];
                if (data[9] == 1) {
                    unit.stateFlags |= 8;
                } else {
                    unit.stateFlags &= -9;
                }
                unit.params = new int[4];
                unit.params[2] = data[11];
                unit.params[1] = data[10];
                unit.params[0] = data[9];
                unit.params[3] = data[14];
                bits = 0 | 1 << unit.params[3];
                break;
            case 9:
                unit.params = new int[2];
                unit.params[0] = data[5];
                unit.params[1] = data[6];
                unit.listIndex = data[7];
                unit.health = 1;
                break;
            case 10:
                unit.params = new int[12];
                // A stored 0 becomes -1 in every one of the 12 slots.
                unit.params[0] = data[5] == 0 ? -1 : data[5];
                unit.params[1] = data[6] == 0 ? -1 : data[6];
                unit.params[2] = data[7] == 0 ? -1 : data[7];
                unit.params[3] = data[8] == 0 ? -1 : data[8];
                unit.params[4] = data[9] == 0 ? -1 : data[9];
                unit.params[5] = data[10] == 0 ? -1 : data[10];
                unit.params[6] = data[11] == 0 ? -1 : data[11];
                unit.params[7] = data[12] == 0 ? -1 : data[12];
                unit.params[8] = data[13] == 0 ? -1 : data[13];
                unit.params[9] = data[14] == 0 ? -1 : data[14];
                unit.params[10] = data[15] == 0 ? -1 : data[15];
                unit.params[11] = data[16] == 0 ? -1 : data[16];
                unit.listIndex = data[17];
                break;
            case 12:
                unit.priority = 0;
                unit.spriteIndex = 2;
                if (data[6] == 0) {
                    unit.stateFlags |= 1;
                }
                unit.baseSequence = data[5];
                if (data[7] == 1) {
                    unit.stateFlags |= 8;
                } else {
                    unit.stateFlags &= -9;
                }
                unit.params = new int[5];
                unit.params[0] = data[8];
                unit.params[1] = data[9];
                unit.listIndex = data[11];
                break;
            case 13:
                unit.spriteIndex = 9;
                unit.baseSequence = data[5];
                if (data[8] == 1) {
                    unit.stateFlags |= 8;
                } else {
                    unit.stateFlags &= -9;
                }
                unit.params = new int[2];
                unit.health = data[9];
                unit.params[0] = data[10];
                unit.params[1] = data[11];
                break;
            case 16:
                unit.spriteIndex = 21;
                unit.baseSequence = data[5];
                if ((short) data[7] > -2) {
                    unit.priority = data[7];
                } else {
                    unit.priority = (short) data[7];
                }
                unit.listIndex = data[9];
                if (data[6] == 0) {
                    unit.stateFlags |= 1;
                } else {
                    unit.stateFlags &= -2;
                }
                unit.stateFlags |= 8;
                unit.health = 1;
                break;
            case 18:
                unit.priority = -1;
                unit.listIndex = -1;
                unit.params = new int[26];
                unit.params[0] = data[5];
                unit.params[1] = data[6];
                unit.params[2] = data[7];
                unit.params[3] = data[8];
                // Slots 4 to 23 are copied only when the low byte of params[1] is non-zero. Slots
                // 24 and 25 always read data[29] and data[30], so every record of this kind needs
                // at least 31 entries.
                if ((unit.params[1] & 255) != 0) {
                    unit.params[4] = data[9];
                    unit.params[5] = data[10];
                    unit.params[6] = data[11];
                    unit.params[7] = data[12];
                    unit.params[8] = data[13];
                    unit.params[9] = data[14];
                    unit.params[10] = data[15];
                    unit.params[11] = data[16];
                    unit.params[12] = data[17];
                    unit.params[13] = data[18];
                    unit.params[14] = data[19];
                    unit.params[15] = data[20];
                    unit.params[16] = data[21];
                    unit.params[17] = data[22];
                    unit.params[18] = data[23];
                    unit.params[19] = data[24];
                    unit.params[20] = data[25];
                    unit.params[21] = data[26];
                    unit.params[22] = data[27];
                    unit.params[23] = data[28];
                }
                unit.params[24] = data[29];
                unit.params[25] = data[30];
                GameController.levelSettings = unit;
                break;
            default:
                // An unknown kind is marked -1 but the unit is still created and returned.
                unit.kind = -1;
                break;
        }
        // maxHealth is the health at creation, after any scaling above.
        unit.maxHealth = unit.health;
        if (unit.spriteIndex > -1) {
            if (unit.kind != 5 && unit.kind != 6) {
                // Sprite codes such as 268435464 carry a high flag bit that the mask 268435455
                // strips before indexing, so 268435464 maps to slot 8. Only slots below 31 are
                // recorded here, while kinds 5 and 6 index characterNeeded without that bound.
                if ((unit.spriteIndex & 268435455) < 31) {
                    spriteNeeded[unit.spriteIndex & 268435455] = true;
                    spritePalettes[unit.spriteIndex & 268435455] |= bits;
                }
            } else {
                characterNeeded[unit.spriteIndex & 268435455] = true;
                characterPalettes[unit.spriteIndex & 268435455] |= bits;
            }
        }
        // listIndex picks one of the 11 layer lists. A value of -1 or 11 and above keeps the unit
        // out of every list, though it is still returned. Unknown kinds keep listIndex 0 and land
        // in layer 0.
        if (unit.listIndex > -1 && unit.listIndex < 11) {
            units[unit.listIndex] = insertSorted(unit, units[unit.listIndex]);
        }
        return unit;
    }

    /**
     * Spawns the actor of a cinematic thread of type 3: data[0] is the kind (2), data[1] the
     * thread, data[2] and data[3] the cell position and data[5] the sprite. The thread's opcodes
     * 41 to 44 then move, animate and show or hide it through GameController.actors[data[1]].
     */
    static void spawnCinematicActor(int[] data) {
        Unit unit = createUnit(new int[] {data[0], 0, data[2], data[3], 5, data[5], 0, 1, 0, 0}, 0);
        unit.initByType();
        GameController.actors[data[1]] = unit;
    }

    /**
     * Inserts into a list that is linked both ways, with prev as the back link, and returns
     * the possibly new head. The loop passes only entries with a strictly smaller key, so a unit
     * goes in front of existing entries with an equal key.
     */
    static Unit insertSorted(Unit unit, Unit head) {
        Unit prev = null;
        Unit cur;
        // keeps the list ordered by priority, then row, then column
        for (cur = head; cur != null && (unit.priority << 20) + ((unit.posY >> 8) + unit.depth << 10) + (unit.posX >> 8)
                > (cur.priority << 20) + ((cur.posY >> 8) + cur.depth << 10) + (cur.posX >> 8); cur = cur.next) {
            prev = cur;
        }
        unit.prev = prev;
        unit.next = cur;
        if (prev == null) {
            head = unit;
        } else {
            prev.next = unit;
        }
        if (cur != null) {
            cur.prev = unit;
        }
        return head;
    }

    /**
     * Empties every layer list and the chain from firstUnit, then drops the shared references.
     * Each loop ends only once the unlink call takes the current head out of its list.
     */
    static void releaseAll() {
        for (int i = 0; i < 11; i++) {
            while (units[i] != null) {
                units[i].unlinkFromList(i);
            }
        }
        while (firstUnit != null) {
            firstUnit.unlinkFromHead();
        }
        for (int i = 0; i < 5; i++) {
            targetsInView[i] = null;
        }
        GameController.camera = null;
        GameController.playerUnit = null;
        GameController.viewTarget = null;
        GameController.activeUnit = null;
        GameController.cameraBounds = null;
        checkpointUnit = null;
        pool = null;
    }

    /**
     * Layer 0 is kept and limit is exclusive, so releaseBelow(11) clears layers 1 to 10.
     */
    static void releaseBelow(int limit) {
        for (int i = 1; i < limit; i++) {
            while (units[i] != null) {
                units[i].unlinkFromList(i);
            }
        }
    }

	static void tick() {
		if (GameController.playFrozen)
			return;
		GameController.followCamera = true;
		GameController.previousScrollX = GameController.currentScrollX;
		GameController.previousScrollY = GameController.currentScrollY;
		GameController.currentScrollX = SoundManager.getScrollX();
		GameController.currentScrollY = SoundManager.getScrollY();
		// Units flagged 0x40000 leave their list and join the sorted draw list
		Unit unit = units[0];
		while (unit != null) {
			// next is saved before updateState because the unit may be unlinked and moved to the
			// draw list in this pass.
			Unit nextUnit = unit.next;
			unit.updateState();
			if ((unit.stateFlags & 0x40000) != 0) {
				unit.unlinkFromList(0);
				firstUnit = insertSorted(unit, firstUnit);
				// 0x80000 marks units moved in this tick so the draw-list pass below neither
				// updates them twice nor sends them straight back.
				unit.stateFlags |= 0x80000;
			}
			unit = nextUnit;
		}
		unit = units[currentList];
		while (unit != null) {
			Unit nextUnit = unit.next;
			unit.updateState();
			if ((unit.stateFlags & 0x40000) != 0) {
				unit.unlinkFromList(currentList);
				firstUnit = insertSorted(unit, firstUnit);
				unit.stateFlags |= 0x80000;
			}
			unit = nextUnit;
		}
		// Units in the draw list that lost the flag go back to their own list
		unit = firstUnit;
		Unit nextUnit;
		while (unit != null) {
			nextUnit = unit.next;
			if ((unit.stateFlags & 0x80000) == 0) {
				unit.updateState();
				if ((unit.stateFlags & 0x40000) == 0) {
					unit.unlinkFromHead();
					// listIndex is used as the index of the list the unit returns to, so it must
					// stay within 0..10.
					units[unit.listIndex] = insertSorted(unit, units[unit.listIndex]);
				}
			} else {
				// The mark lasts one tick only.
				unit.stateFlags &= 0xfff7ffff;
			}
			unit = nextUnit;
		}
		GameController.followCamera = false;
		// Counts down to zero and never goes below it.
		globalTimer = globalTimer > 0 ? globalTimer - 1 : 0;
		if (groupAlerted && globalTimer < 50)
			groupAlerted = false;
		// Once the countdown reaches zero it stays at zero, and the cached head and keys are
		// dropped.
		if (--alarmTimer <= 0) {
			alarmTimer = 0;
			alarmPoint = null;
			alarmSource = null;
		}
	}

	static void refreshAll() {
		// Resets the current list to 1 before all 11 lists are reinitialised.
		currentList = 1;
		for (int i = 0; i < 11; i++) {
			for (Unit unit = units[i]; unit != null; unit = unit.next)
				unit.initByType();
		}
	}

	static void reorderByPosition() {
		for (Unit unit = firstUnit; unit != null; unit = unit.next) {
			// The cached copies let units that have not moved or changed priority skip the
			// neighbour check.
			if ((unit.cachedX != unit.posX) || (unit.cachedY != unit.posY) || (unit.cachedPriority != unit.priority)) {
				unit.cachedX = unit.posX;
				unit.cachedY = unit.posY;
				unit.cachedPriority = unit.priority;
				Unit nextUnit = unit.next;
				Unit prevUnit = unit.prev;
				// Re-insert the unit when its sort key (priority, row, column) is out of order with a neighbour
				if ((((unit.next != null) && ((unit.priority << 20) + ((unit.posY >> 8) + unit.depth << 10) + (unit.posX >> 8) > (nextUnit.priority << 20) + ((nextUnit.posY >> 8) + nextUnit.depth << 10) + (nextUnit.posX >> 8))) || ((unit.prev != null) && ((unit.priority << 20) + ((unit.posY >> 8) + unit.depth << 10) + (unit.posX >> 8) < (prevUnit.priority << 20) + ((prevUnit.posY >> 8) + prevUnit.depth << 10) + (prevUnit.posX >> 8))))) {
					// prev is the previous link, so the unit is spliced out from both sides
					// before it is reinserted.
					Unit after = unit.next;
					Unit before = unit.prev;
					if (after != null)
						after.prev = before;
					if (before == null)
						firstUnit = after;
					else
						before.next = after;
					firstUnit = insertSorted(unit, firstUnit);
				}
				if (((unit.kind == 5) || (unit.kind == 6)) && (unit.bounds != null)) {
					unit.getBounds();
				}
			}
		}
	}

	static void paintUnits() {
		// paintingList stays true only while the sorted draw list paints.
		paintingList = true;
		GameController.clipToPlayArea();
		for (Unit unit = firstUnit; unit != null; unit = unit.next)
			unit.paint();
		paintingList = false;
		if (markerShown) {
			GameController.playerUnit.marker.paint();
			if ((GameController.playerUnit.marker.sprite.getSequence() == 1) && (!landingShown))
				drawThrowArc(GameController.playerUnit.posX, GameController.playerUnit.posY, GameController.playerUnit.marker.posX, GameController.playerUnit.marker.posY, GameController.playerUnit.direction);
		}
		if (landingShown) {
			landingMarker.paint();
			if (landingMarker.sprite.getSequence() == 0)
				drawThrowArc(GameController.playerUnit.posX, GameController.playerUnit.posY, landingMarker.posX, landingMarker.posY, GameController.playerUnit.direction);
		}
	}

	static void initArrays() {
		appearancesUsed = new boolean[8];
		sprites = new FrameSource[31];
		spriteNeeded = new boolean[31];
		spriteLoaded = new boolean[31];
		spritePalettes = new int[31];
		characterSprites = new FrameSource[2];
		characterNeeded = new boolean[2];
		characterLoaded = new boolean[2];
		characterPalettes = new int[2];
		// Slot 2 is the only sprite slot enabled by default, with cost 1.
		spriteNeeded[2] = true;
		spritePalettes[2] = 1;
	}

	static void loadSlot(int i) {
		// spriteLoaded marks a slot as loaded, so each slot loads at most once until
		// releaseArrays.
		if ((spriteNeeded[i]) && (!spriteLoaded[i])) {
			sprites[i] = GameController.loadSprite(i, spritePalettes[i]);
			spriteLoaded[i] = true;
		}
	}

	static void prepareSlot(int i) {
		if ((characterNeeded[i]) && (!characterLoaded[i])) {
			if (i == 1) {
				int offset = GameController.levelSettings.params[2];
				// Slot 1 size is 1 << params[2], and the same value is used as the start
				// offset.
				int size = 1 << GameController.levelSettings.params[2];
				characterSprites[i] = GameController.loadSprite(i, size);
				characterSprites[i].selectPalette(offset);
			} else if (i == 0) {
				int j = 0;
				if ((GameController.levelSettings.params[1] & 0xff) != 0)
					j = 2;
				characterSprites[i] = GameController.loadSprite(j, 7);
			}
			characterLoaded[i] = true;
		}
	}

	static void flushSlot(int i) {
		// Has an effect only for slots that prepareSlot has already loaded.
		if ((characterNeeded[i]) && (characterLoaded[i])) {
			GameController.loadArchive(GameController.charArchives[i]);
			int hasFlag = (GameController.levelSettings.params[1] & 0xff) != 0 ? 1 : 0;
			int j = (i == 0) && (hasFlag != 0) ? 1 : 0;
			byte[] data;
			if ((j == 0) && (!GameController.hasBlood) && (data = GameController.readEntry(2)).length > 0) {
				characterSprites[i].load(0, data);
				characterSprites[i].finish();
			}
			GameController.release();
		}
	}

	static void releaseArrays() {
		if (characterSprites != null) {
			for (int i = 0; i < 2; i++) {
				if (characterSprites[i] != null)
					characterSprites[i].close();
				characterSprites[i] = null;
			}
		}
		characterNeeded = null;
		characterLoaded = null;
		characterPalettes = null;
		if (sprites != null) {
			for (int j = 0; j < 31; j++) {
				if (sprites[j] != null)
					sprites[j].close();
				sprites[j] = null;
			}
		}
		// After this, initArrays must run again before loadSlot or prepareSlot are used.
		appearancesUsed = null;
		spriteNeeded = null;
		spriteLoaded = null;
		spritePalettes = null;
	}

	/**
	 * The draw list is searched before the 11 unit lists, and the first match wins.
	 */
	static Unit findById(int id) {
		for (Unit unit = firstUnit; unit != null; unit = unit.next) {
			if (unit.id == id)
				return unit;
		}
		for (int i = 0; i < 11; i++) {
			for (Unit unit = units[i]; unit != null; unit = unit.next) {
				if (unit.id == id)
					return unit;
			}
		}
		return null;
	}

	/**
	 * Removes the unit from units[currentList]; calling it for a unit in another list would
	 * corrupt that list's head.
	 */
	private void unlink() {
		if (prev != null)
			prev.next = next;
		else
			units[currentList] = next;
		if (next != null)
			next.prev = prev;
		prev = null;
		next = null;
	}

	final void unlinkFromList(int index) {
		if (prev != null)
			prev.next = next;
		else
			units[index] = next;
		if (next != null)
			next.prev = prev;
		prev = null;
		next = null;
	}

	private void unlinkFromHead() {
		if (prev != null)
			prev.next = next;
		else
			firstUnit = next;
		if (next != null)
			next.prev = prev;
		prev = null;
		next = null;
	}

	public final void resetCounters() {
		velY = 0;
		velX = 0;
		// speed is halved, not cleared.
		speed /= 2;
	}

	private boolean isWithinRange(int x, int y) {
		if (GameController.approxLength(posX - x, posY - y) <= 6144)
			return true;
		return false;
	}

	public static int weaponStat(int type, int index) {
		return weaponTable[type][index];
	}

	private static int[] createWeapon(int type) {
		int[] array = new int[10];
		array[0] = type;
		refillWeapon(array);
		return array;
	}

	private static int weaponRange(int[] array) {
		int type = array[0];
		return weaponTable[type][4];
	}

	private static void refillWeapon(int[] array) {
		int type;
		// Types 2 and 8 start both values from ammoStock rather than from the table.
		if (((type = array[0]) == 2) || (type == 8)) {
			array[2] = ammoStock[array[0]];
			array[1] = array[2];
		} else {
			array[1] = weaponTable[type][2];
			array[2] = weaponTable[type][3];
			array[3] = 0;
			array[4] = 0;
			array[5] = 0;
			array[6] = 0;
			array[7] = 0;
			array[8] = 0;
		}
	}

	/**
	 * Layout: [0] type, [1] and [2] the two values, [3] pending, [4] finished, [5] frame of the
	 * last drain, [6] restart wait count, [7] and [8] fixed-point shortfalls from the table.
	 */
	private static boolean useWeapon(int[] array) {
		if (array == null)
			return false;
		if (array[4] == 1)
			return false;
		if (array[3] == 1) {
			tryReload(array);
			return false;
		}
		int type = array[0];
		// Values drain only after weaponTable[type][0] frames have passed since array[5].
		if (GameController.frameNumber - array[5] < weaponTable[type][0])
			return false;
		int i = GameController.fromFixed(weaponTable[type][5]);
		array[1] -= i;
		array[2] -= i;
		// array[2] is never left below array[1].
		if (array[1] > array[2])
			array[2] = array[1];
		if (array[1] <= 0) {
			array[3] = 1;
			array[1] = 0;
		}
		if (array[2] <= 0) {
			// Type 5 refills array[2] rather than finishing, so it never ends; isOutOfAmmo
			// agrees.
			if (array[0] == 5)
				array[2] = weaponTable[5][3];
			else {
				array[4] = 1;
				array[2] = 0;
			}
		}
		array[5] = GameController.frameNumber;
		return true;
	}

	private static boolean needsReload(int[] array) {
		if ((array[3] == 1) && (array[4] == 0))
			return true;
		return false;
	}

	private static boolean isOutOfAmmo(int[] array) {
		if (array[0] == 5)
			return false;
		if ((array[4] == 1) && (array[0] != 9))
			return true;
		return false;
	}

	private static boolean tryReload(int[] array) {
		if (array[4] == 1)
			return false;
		int type = array[0];
		// A restart waits weaponTable[type][6] calls, and array[1] is capped at the lower of
		// array[2] and weaponTable[type][2].
		if (array[6] < weaponTable[type][6]) {
			array[6]++;
			return false;
		}
		if (array[2] < weaponTable[type][2])
			array[1] = array[2];
		else
			array[1] = weaponTable[type][2];
		array[7] = GameController.toFixed(weaponTable[type][2] - array[1]);
		array[8] = GameController.toFixed(weaponTable[type][3] - array[2]);
		array[3] = 0;
		array[6] = 0;
		return true;
	}

	/**
	 * Returns the change that was actually applied after clamping. For example, 90 + 20 with a
	 * table maximum of 100 gives 100 and returns 10. valueChanged is cleared when nothing changed.
	 */
	private static int applyDelta(int[] array, int delta, int type) {
		if (array != null) {
			int unitType;
			int oldValue;
			if ((unitType = array[0]) == type)
				oldValue = array[2];
			else
				oldValue = ammoStock[type];
			if (unitType == type) {
				if (array[2] + delta > weaponTable[unitType][3])
					array[2] = weaponTable[unitType][3];
				else
					array[2] += delta;
				if ((type == 2) || (type == 8))
					array[1] = array[2];
				else
					array[1] = weaponTable[unitType][2];
			}
			if (unitType == type) {
				array[3] = 0;
				array[4] = 0;
				array[7] = GameController.toFixed(weaponTable[unitType][2] - array[1]);
				array[8] = GameController.toFixed(weaponTable[unitType][3] - array[2]);
			}
			int maxVal = weaponTable[type][3];
			// ammoStock[type] follows every delta even when the array holds another type.
			ammoStock[type] += delta;
			GameController.hudFlags |= 2;
			if (ammoStock[type] > maxVal)
				ammoStock[type] = maxVal;
			if (unitType == type) {
				if (oldValue == array[2])
					valueChanged = false;
				return array[2] - oldValue;
			}
			if (oldValue == ammoStock[type])
				valueChanged = false;
			return ammoStock[type] - oldValue;
		}
		return 0;
	}

	public final void swapGrenades() {
		GameController.hudFlags |= 2;
		ammoStock[grenades[0]] = grenades[2];
		// Types 2 and 8 swap: the old value is saved to ammoStock and the array is rebuilt for the
		// other type.
		if (grenades[0] == 2)
			grenades = createWeapon(8);
		else if (grenades[0] == 8)
			grenades = createWeapon(2);
		grenades[2] = ammoStock[grenades[0]];
		if (grenades[2] < grenades[1])
			grenades[1] = grenades[2];
		if (grenades[2] > weaponTable[grenades[0]][3])
			grenades[2] = weaponTable[grenades[0]][3];
	}

	public final void leaveCursorMode() {
		params[22] = 0;
		params[21] = 0;
		cursorOffsetX = 0;
		cursorOffsetY = 0;
		if (!GameController.exitRequested)
			GameController.dispatch(113, id, -1, -1, -1);
		GameController.exitRequested = false;
		setNormalMode();
		GameController.hudFlags |= 2;
	}

	public static void saveLimits() {
		ammoStock[8] = 0;
		ammoStock[2] = 0;
		if (GameController.playerUnit.grenades[2] > 0)
			ammoStock[GameController.playerUnit.grenades[0]] = GameController.playerUnit.grenades[2];
		else
			ammoStock[GameController.playerUnit.grenades[0]] = GameController.playerUnit.grenades[1];
		if (GameController.playerUnit.gun[2] > 0)
			ammoStock[GameController.playerUnit.gun[0]] = GameController.playerUnit.gun[2];
		else
			ammoStock[GameController.playerUnit.gun[0]] = GameController.playerUnit.gun[1];
		if (GameController.checkpointLimits == null)
			GameController.checkpointLimits = new int[12];
		GameController.checkpointLimits[5] = ammoStock[5];
		GameController.checkpointLimits[8] = ammoStock[8];
		GameController.checkpointLimits[2] = ammoStock[2];
	}

	public static void restoreLimits() {
		if (ammoStock == null)
			ammoStock = new int[12];
		// checkpointLimits must already have been filled by saveLimits.
		ammoStock[5] = GameController.checkpointLimits[5];
		ammoStock[8] = GameController.checkpointLimits[8];
		ammoStock[2] = GameController.checkpointLimits[2];
		if (ammoStock[GameController.playerUnit.gun[0]] < weaponTable[GameController.playerUnit.gun[0]][2])
			GameController.playerUnit.gun[1] = ammoStock[GameController.playerUnit.gun[0]];
		GameController.playerUnit.gun[2] = ammoStock[GameController.playerUnit.gun[0]];
		// A non-positive stored value falls back to 30.
		if (GameController.playerUnit.gun[2] <= 0)
			GameController.playerUnit.gun[2] = 30;
		GameController.playerUnit.grenades[1] = ammoStock[GameController.playerUnit.grenades[0]];
		GameController.playerUnit.grenades[2] = ammoStock[GameController.playerUnit.grenades[0]];
		if (GameController.playerUnit.grenades[1] > 0) {
			GameController.playerUnit.grenades[4] = 0;
			GameController.playerUnit.grenades[3] = 0;
		}
	}

	private static void spawnGrenade(Unit unit, int x, int y, int targetX, int targetY, int dirIndex) {
		Unit newUnit;
		// Flag 0x8000 picks type -9 for a single spawn and is cleared by it.
		if ((GameController.playerUnit.stateFlags & 0x8000) != 0) {
			newUnit = createUnit(new int[] { -9, 0, x >> 8, y >> 8, 0 }, 0);
			GameController.playerUnit.stateFlags &= 0xffff7fff;
		} else
			newUnit = createUnit(new int[] { -4, 0, x >> 8, y >> 8, 0 }, 0);
		newUnit.initByType();
		newUnit.sprite.play(-1, 1);
		newUnit.sprite.play(newUnit.baseSequence, 1);
		newUnit.stateFlags |= 0x20000;
		newUnit.params[0] = x;
		newUnit.params[1] = y;
		if (unit.kind == 6)
			newUnit.params[5] = 149;
		else
			newUnit.params[5] = 50;
		if (dirIndex < 5)
			newUnit.params[0] += throwOffsets[dirIndex << 1] << 8;
		else
			newUnit.params[0] += throwOffsets[(byte) (8 - dirIndex) << 1] << 8;
		newUnit.posX = newUnit.params[0];
		newUnit.posY = newUnit.params[1];
		newUnit.params[2] = targetX;
		newUnit.params[3] = targetY;
		newUnit.state = 3;
	}

	// Draws sprite frame 52 along an arc from the direction offset of the start point to the target
	private static void drawThrowArc(int startX, int startY, int endX, int endY, int dirIndex) {
		int steps = 160;
		int stepSize = 10;
		GameController.graphics.setClip(0, 0, 176, 208);
		int fromX;
		int fromY;
		// throwOffsets holds x,y byte pairs per direction, and indexes 5 and above reuse entry 8 -
		// index.
		if (dirIndex < 5) {
			fromX = startX + (throwOffsets[dirIndex << 1] << 8);
			fromY = startY + (throwOffsets[(dirIndex << 1) + 1] << 8);
		} else {
			byte mirrored = (byte) (8 - dirIndex);
			fromX = startX + (throwOffsets[mirrored << 1] << 8);
			fromY = startY + (throwOffsets[(mirrored << 1) + 1] << 8);
		}
		// 160 steps of 10 draw 16 frames, and the last one is at step 150, so the end point itself
		// is never drawn.
		for (int step = 0; step < steps; step += stepSize) {
			int x = fromX + ((endX - fromX) * step) / steps;
			int y = fromY + ((endY - fromY) * step) / steps;
			// The lift is 6400 - (80 - step)², which is 0 at the start and peaks at 6400 (25
			// pixels in 8.8 fixed point) at step 80. At step 150 it is 1500.
			y -= 6400 - (80 - step) * (80 - step);
			GameController.clipToPlayArea();
			GameController.sprites[9].drawFrame(GameController.graphics, 52, (x >> 8) - SoundManager.getScrollX(), (y >> 8) + 36 - SoundManager.getScrollY(), 0);
			GameController.setScreenClip(0, 0, 176, 208);
		}
	}

    /**
     * Grenade tick. params[4] is a progress counter that rises by 10 each call. In state 3 it runs
     * toward 100 along the throw; afterwards it runs from 0 toward the fuse length in params[5].
     */
    private static void updateGrenade(Unit grenade) {
        if (grenade.state == 3) {
            grenade.params[4] += 10;
            grenade.posX = grenade.params[0] + (grenade.params[2] - grenade.params[0]) * (grenade.params[4]) / 100;
            grenade.posY = grenade.params[1] + (grenade.params[3] - grenade.params[1]) * (grenade.params[4]) / 100;
            // Lifts the point into an arc. The lift is zero at progress 0 and 100 and peaks at
            // 2500 at progress 50. For example, at progress 20 it is 2500 - 30*30 = 1600.
            grenade.posY -= 2500 - (50 - grenade.params[4]) * (50 - grenade.params[4]);

            // Landing is tested with equality, so params[4] must start at a multiple of 10 or the
            // throw never lands.
            if (grenade.params[4] == 100) {
                grenade.state = 0;
                grenade.params[4] = 0;
                grenade.sprite.play(2, 1);
            }
        } else {
            grenade.params[4] += 10;
            // The blast is applied once, on the second tick after landing, never on later ticks.
            if (grenade.params[4] == 20) {
                // Knock back every living unit caught in the blast radius
                for (Unit unit = firstUnit; unit != null; unit = unit.next) {
                    if (((unit.stateFlags & 8) != 0) && (unit.kind == 6) && unit.health > 0) {
                        if (GameController.isWithinRange(new int[]{grenade.posX, grenade.posY}, new int[]{unit.posX, unit.posY}, 20 * 256)) {
                            if (unit.kind == 6) {
                                if (unit.canEnterState(4) && unit.post != null && grenade != null) {
                                    unit.hitTime = GameController.frameNumber;
                                    int[] push = GameController.vectorDifference(new int[]{unit.posX, unit.posY}, new int[]{grenade.posX, grenade.posY});
                                    int length = GameController.vectorLength(push);
                                    GameController.normalizeVector(push);
                                    GameController.scaleVector(knockbackSpeed, push);
                                    // A unit standing exactly on the grenade has no push
                                    // direction. It gets a fixed push along Y instead.
                                    if (length == 0) {
                                        unit.velY = knockbackSpeed;
                                        unit.direction = 0;
                                    } else {
                                        unit.velX = push[0];
                                        unit.velY = push[1];
                                        unit.direction = (byte) GameController.directionCode(new int[]{unit.posX, unit.posY}, new int[]{grenade.posX, grenade.posY});
                                    }
                                    unit.stateFlags |= 16;
                                }
                                unit.applyAction(4);
                            }
                        }
                    }
                }
            }

            // Once the fuse runs out, the camera goes back to the player before the grenade is
            // removed. Otherwise the camera would keep a retired unit as its target.
            if (grenade.params[4] >= grenade.params[5]) {
                if (GameController.cameraOnGrenade) {
                    GameController.cameraOnGrenade = false;
                    GameController.grenadeView = false;
                    GameController.viewTarget = GameController.playerUnit;
                }
                if (grenade.kind == -9) {
                    spawnExplosion(grenade.posX, grenade.posY, 4, false);
                } else {
                    spawnExplosion(grenade.posX, grenade.posY, 1, true);
                }

                // Clearing flag 8 and kind -1, the field's initial value, takes the grenade out of
                // every loop that filters on them.
                grenade.stateFlags &= ~8;
                grenade.kind = -1;
            }
        }
    }

    private static void updateCharacter(Unit self) {
        if (GameController.pendingSoundCount() == 0) {
            GameController.updateSoundsNow();
        }

        if (GameController.levelDone) {
            if (self.state != 1) {
                self.state = 1;
            }
        }

        if (GameController.mode != 1 && GameController.mode != 5) {
            self.params[16] = 0;
            if (self.id == GameController.playerUnitId) {
                updateUnit(self);

                // repeatCount counts consecutive ticks spent facing the same direction and falls
                // back to 0 on any turn.
                if (self.direction == lastDirection) {
                    repeatCount++;
                } else {
                    repeatCount = 0;
                }
                lastDirection = self.direction;

                Unit other = firstUnit;
                // The distance is reset so the loop below can keep a running minimum. It stays at
                // MAX_VALUE when no candidate exists.
                GameController.nearestEnemyDistance = Integer.MAX_VALUE;
                int distance;
                while (other != null) {

                    if (GameController.loadingStyle == 11) {
                        if (other.kind == 12) {
                            distance = approxDistance(other.posX, other.posY, self.posX, self.posY);
                            if ((other.params[1] == 100) && ((other.stateFlags & 8) != 0)) {
                                if (GameController.nearestEnemyDistance > distance) {
                                    GameController.nearestEnemyDistance = distance;
                                }
                            }
                        }
                    } else {
                        if (other.kind == 13) {
                            distance = approxDistance(other.posX, other.posY, self.posX, self.posY);
                            if (other.health > 0) {
                                if (GameController.nearestEnemyDistance > distance) {
                                    GameController.nearestEnemyDistance = distance;
                                }
                            }
                        }
                    }
                    other = other.next;
                }
            }

            self.move(self.params[2] == 1);

            // This decrements the countdown in params[9] and clamps it at 0. A value of 3 becomes
            // 2, and 0 stays 0.
            int i = 0;
            if (self.params[9] > 0) {
                i = self.params[9] = self.params[9] - 1;
            }

            self.params[9] = i;

            if (self == GameController.playerUnit) {

                if (self.health <= 0) {
                    // Only the first dead tick plays a sound, because the state is set to 1 right
                    // after and is then kept there.
                    if (self.state != 1) {
                        if (GameController.isMusicOn()) {
                            GameController.startSound(6);
                        } else {
                            GameController.startSound(12);
                        }
                    }
                    self.state = 1;
                    self.params[21] = 0;
                    self.params[22] = 0;
                }

                // The zone is rescanned every tick, so leaving a zone clears it. If zones overlap,
                // the last matching one in the list wins.
                playerZoneId = -20;
                for (Unit other = firstUnit; other != null; other = other.next) {
                    if (other.kind == 4) {

                        if (((other.flags & 4096) != 0) && other.params[0] != 1 && other.params[0] != 3 && other.params[0] != 5 && other.params[0] != 8) {
                            if (pointInRect(self.posX, self.posY, other.bounds)) {
                                playerZoneId = other.id;
                                hintUnitId = other.params[10];
                            }
                        }
                    }
                }

                if (GameController.mode == 0) {
                    if (GameController.isReleased(11) || GameController.isReleased(5)) {
                        if (!inCutscene) {
                            Unit trigger = findById(playerZoneId);
                            if (trigger != null && trigger.kind == 4) {
                                if (trigger.params[0] == 2) {

                                    // A positive params[5] selects a script. Otherwise the command
                                    // is built directly from params[6] to params[9].
                                    if (trigger.params[5] <= 0) {
                                        self.chooseMode();
                                        GameController.dispatch(trigger.params[6], trigger.params[7], trigger.params[8], trigger.params[9], -1);
                                    } else {
                                        self.chooseMode();
                                        GameController.updateUnit(trigger.params[5], trigger.params[6], trigger.params[7]);
                                    }

                                    if (!inCutscene) {
                                        self.stepFrame(1, -1);

                                    }
                                    GameController.updateSoundsNow();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateSwimming(Unit obj) {
        if (GameController.loadingStyle == 5) {
            if (obj.kind == 5) {
                if (obj != GameController.playerUnit) {
                    obj.params[23] = 0;
                    return;
                }
            }
        }
        // Positions are fixed point with 8 fractional bits. Shifting right by 8 gives the
        // coordinates used by the tile lookups.
        int x = obj.posX >> 8;
        int y = obj.posY >> 8;
        int state, sizeIndex;
        // Each type keeps its in-water state and size in its own pair of params slots: 23/24 for
        // type 5, 11/12 for type 6.
        if (obj.kind == 5) {
            state = 23;
            sizeIndex = 24;
        } else if (obj.kind == 6) {
            state = 11;
            sizeIndex = 12;
            // An airborne type 6 unit is never treated as swimming.
            if (obj.posZ > 0) {
                obj.params[11] = 0;
                obj.params[12] = 0;
                obj.stateFlags &= ~64;
                return;
            }
        } else {
            return;
        }

        if (GameController.isBlocked(x, y, 1) && !GameController.isBlocked(x, y, 2) && obj.params[state] == 0) {
            if (GameController.isBlocked(x, y, 1) && GameController.isBlocked(x, y, 1)) {
                // The splash plays only on the tick the state flips from 0 to 1, not while the
                // unit stays in.
                obj.ripple.play(1, -1);
                obj.params[state] = 1;
            }
        } else {
            if (!GameController.isBlocked(x, y, 1) && obj.params[state] == 1) {
                obj.params[state] = 0;
                return;
            }
            if ((!GameController.isBlocked(x, y, 1) || !GameController.isBlocked(x, y, 1)) && obj.params[state] == 1) {
                obj.params[state] = 0;
                return;
            }
            if (GameController.isBlocked(x, y, 1) && GameController.isBlocked(x, y, 2)) {
                if (obj.params[sizeIndex] == 0) {
                    obj.params[sizeIndex] = 1;
                }
                // When the tile 30 units above also has both flags, the depth is fixed at 26 and
                // flag 64 is cleared.
                if (GameController.isBlocked(x, y - 30, 1) && GameController.isBlocked(x, y - 30, 2)) {
                    obj.stateFlags &= ~64;
                    obj.waterDepth = 26;
                    return;
                }
                obj.stateFlags |= 64;
                // Count the water rows above the unit
                int rows = 0;
                for (int i = 1; i < 10; i++) {
                    if (!(GameController.isBlocked(x, y - 12 * i, 1) && GameController.isBlocked(x, y - 12 * i, 2))) {
                        rows = i - 1;
                        break;
                    }
                }
                // Depth is the offset inside the current 12-unit row plus 12 per covered row
                // above. For example, y = 100 with 2 rows gives 4 + 24 = 28.
                obj.waterDepth = (y % 12) + rows * 12;
                return;
            }
            obj.params[sizeIndex] = 0;
        }
    }

    private void updateRoute() {
        // Every slot is reset to -1 so values from the previous node never leak into this one.
        for (int k = 0; k < routeCodes.length; k++) {
            routeCodes[k] = -1;
        }

        if (routeNode == null) {
            routeCodes[0] = -1;
            routeCodes[1] = -1;
            routeCodes[2] = -1;
            routeCodes[3] = -1;
        } else {
            routeCodes[0] = (short) routeNode.params[0];
        }

        if (routeNode == null) {
            return;
        }

        // Flag 1024 marks the unit as following a route. Flag 2048 is added only when the node's
        // target id resolves to a unit.
        stateFlags |= 1024;

        if (routeCodes[0] > 0) {
            if (routeCodes[0] > 0) {
                target = findById(routeCodes[0]);
            }
            if (target != null) {
                stateFlags |= 2048;
            }
        }

        int id = -1;
        if (routeCodes[0] == 0) {
            id = routeNode.params[0];
        } else if (routeCodes[0] == 1) {
            id = routeNode.params[1];
        } else if (routeCodes[0] == 2) {
            id = routeNode.params[2];
        } else if (routeCodes[0] == 3) {
            id = routeNode.params[3];
        }

        if (id > 0) {
            Unit node = findById(id);
            if (findById(id) != null) {
                this.posX = node.posX;
                this.posY = node.posY;
            }
        }
    }

    private static void followPath(Unit unit) {
        blockedFlag = 0;
        boolean searching;
        if (unit.target == null) {
            searching = true;
            int nodeId = 0;
            boolean found = false;
            for (Unit other = firstUnit; other != null; other = other.next) {
                if (other.kind == 10) {
                    int[] box = unit.getBounds();
                    // The search box is widened sideways by the box width minus 100 and extended
                    // 1500 below its bottom edge.
                    int margin = box[2] - box[0] - 100;
                    if (other.posX >= box[0] - margin && other.posX <= box[2] + margin && other.posY >= box[1] && other.posY <= box[3] + 1500
                            && (nodeId = other.id) != unit.lastRouteId) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                unit.routeNode = findById(nodeId);
                unit.updateRoute();
                int[] point = unit.getPosition(routeCodes[0]);
                unit.setOffsetTowards(unit.posX, unit.posY, point);
                applyOffset(unit);
                unit.updateState();
                // globalMode and attached are read back by directionBetween. They must be set
                // before the next call that picks a direction.
                globalMode = (byte) directionBetween(point, new int[]{unit.posX, unit.posY});
                attached = 0;
                unit.params[6] = globalMode;
            }
        } else {
            searching = false;
            int[] box = unit.getBounds();
            int margin = box[2] - box[0] - 100;
            if (unit.target.posX >= box[0] - margin && unit.target.posX <= box[2] + margin && unit.target.posY >= box[1]
                    && unit.target.posY <= box[3] + 1500) {
                unit.updateState();
                attached = 1;
                if (routeCodes[0] == -1 || routeCodes[0] == -2) {
                    blockedFlag = 1;
                    return;
                }
                if (routeCodes[0] > 0) {
                    unit.routeNode = findById(routeCodes[0]);
                    unit.lastRouteId = routeCodes[0];
                    unit.updateRoute();
                    if (routeCodes[0] == -2) {
                        unit.target = null;
                    }
                }
            }
        }
        if (!searching && routeCodes[0] > 0) {
            int[] point = unit.getPosition(routeCodes[0]);
            unit.setOffsetTowards(unit.posX, unit.posY, point);
            applyOffset(unit);
            unit.updateState();
            globalMode = (byte) directionBetween(point, new int[]{unit.posX, unit.posY});
            attached = 0;
            if (routeCodes[0] == -2) {
                globalMode = 0;
            }
            unit.params[6] = globalMode;
        }
    }

    private static int directionBetween(int[] point1, int[] point2) {
        int deltaX = point1[0] - point2[0];
        int deltaY = point1[1] - point2[1];

        int absDeltaX = deltaX < 0 ? -deltaX : deltaX;
        // The horizontal distance is scaled down by 1024 before comparing. The same value divides
        // the vertical distance later.
        int scaledDx = absDeltaX >> 10;

        int directionMapping = 0;
        int thresholdX = 3;
        if ((GameController.levelSettings.params[1] & 0xFF) != 0) {
            thresholdX = 0;
        }

        // Below this point scaledDx is greater than the threshold, which is at least 0, so the
        // division at the ratio never sees zero.
        if (scaledDx <= thresholdX) {
            if ((GameController.levelSettings.params[1] & 0xFF) != 0) {
                if (scaledDx < thresholdX) {
                    return 0;
                } else if (attached == 1) {
                    return 0;
                } else if (blockedFlag == 1) {
                    return 0;
                } else if (globalMode == 7) {
                    return 7;
                } else if (globalMode == 0) {
                    return 0;
                } else if (globalMode == 1) {
                    return 1;
                } else {
                    return 0;
                }

            } else if (deltaY > 0) {
                return 4;
            } else {
                return 0;
            }
        }

        int absDeltaY = deltaY < 0 ? -deltaY : deltaY;
        int ratio = absDeltaY / scaledDx;

        // Bit 4 means target to the right and bit 2 means target below. Bit 1 is added depending
        // on how steep the line is. The resulting 0 to 7 indexes directionTable.
        if (deltaX > 0) {
            directionMapping = 4;
        }

        if (deltaY > 0) {
            directionMapping |= 2;
        }

        if (directionMapping == 0 || directionMapping == 6) {
            if (ratio < 424) {
                directionMapping |= 1;
            }
        } else {
            if (ratio > 2472) {
                directionMapping |= 1;
            }
        }

        return GameController.octantDirections[directionMapping];
    }

    private void setOffsetTowards(int originX, int originY, int[] point) {
        int[] diff = GameController.vectorDifference(point, new int[]{originX, originY});
        GameController.normalizeVector(diff);
        // With speedScale at 1024 the step is 80 position units per tick.
        int offset = (80 * GameController.speedScale) >> 10;
        GameController.scaleVector(offset, diff);
        this.velX = diff[0];
        this.velY = diff[1];
    }

    private static void applyOffset(Unit unit) {
        if (unit.velX == 0 && unit.velY == 0) {
            return;
        }
        unit.getBounds();

        unit.posX += unit.velX;
        unit.posY += unit.velY;
    }

    private boolean canTarget(Unit other) {
        // Targets must be type 6, within 2 of this unit's Z, and in the same water state.
        if (other.kind == 6 && params[7] == 0 && (other.posZ - posZ < 0 ? -(other.posZ - posZ) : other.posZ - posZ) < 2) {
            if (params[23] != other.params[11]) {
                return false;
            }
            if (other.kind == 11 && posY > other.posY) {
                return false;
            }
            return canReach(new int[]{other.posX, other.posY});
        }
        return false;
    }

    private void hitOverlappingUnits() {
        for (Unit other = firstUnit; other != null; other = other.next) {
            if ((other.stateFlags & 8) != 0 && other.kind == 6 && rectsOverlap(getBounds(), other.bounds)) {
                GameController.levelStats[2] = GameController.levelStats[2] + 1;
                // The damage value exceeds any health set in this file, so overlap acts as an
                // instant kill. The counter rises once per unit hit.
                other.takeHit(this, 88888);
                shotActive = false;
            }
        }
    }

    // Places the projectile in front of the unit; returns true when a wall blocks the way
    private boolean placeMarker(int distance) {
        boolean aiming = params[7] == 1;
        int side = aiming ? 1 : 0;
        int offsetX = markerOffset(side, direction, false, kind);
        int offsetY = markerOffset(side, direction, true, kind);
        if (aiming) {
            // Directions run from 0 to 15. Each group of four shares per-mille factors for the X
            // and Y parts of the step, and the sign comes from the half of the circle. Multiplying
            // before dividing keeps precision. For example, direction 4 with distance 10 moves X
            // by 2560.
            int step = distance << 8;
            int x = posX + (offsetX << 8);
            int signX = direction < 8 ? 1 : -1;
            if (direction == 1 || direction == 7 || direction == 15 || direction == 9) {
                x += step * 100 / 1000 * signX;
            } else if (direction == 2 || direction == 6 || direction == 10 || direction == 14) {
                x += step * 320 / 1000 * signX;
            } else if (direction == 3 || direction == 5 || direction == 11 || direction == 13) {
                x += step * 400 / 1000 * signX;
            } else if (direction == 4 || direction == 12) {
                x += step * 1000 / 1000 * signX;
            }
            this.marker.posX = x;

            int y = posY + (offsetY << 8);
            int signY = direction >= 4 && direction <= 12 ? 1 : -1;
            if (direction == 1 || direction == 7 || direction == 15 || direction == 9) {
                y += step * 924 / 1000 * signY;
            } else if (direction == 2 || direction == 6 || direction == 10 || direction == 14) {
                y += step * 830 / 1000 * signY;
            } else if (direction == 3 || direction == 5 || direction == 11 || direction == 13) {
                y += step * 707 / 1000 * signY;
            } else if (direction == 0 || direction == 8) {
                y += step * 1000 / 1000 * signY;
            }
            this.marker.posY = y;
        } else {
            this.marker.posX = advanceX(posX + (offsetX << 8), direction, distance << 8);
            this.marker.posY = advanceY(posY + (offsetY << 8), direction, distance << 8);
        }
        // If the line from the unit is blocked, the projectile snaps to the hit point, converted
        // back to fixed point.
        if (!GameController.sweepLine(posX >> 8, posY >> 8, this.marker.posX >> 8, this.marker.posY >> 8, 4, collisionPoint)) {
            this.marker.posX = collisionPoint[0] << 8;
            this.marker.posY = collisionPoint[1] << 8;
            return true;
        }
        return false;
    }

    private void setMarkerColour(Unit markerUnit) {
        // Requires maxHealth to be nonzero. The percent is taken from this unit, the target, and the
        // colours are written to markerUnit, which keeps them in its speed and maxHealth fields.
        int healthPercent = this.health * 100 / this.maxHealth;

        if (healthPercent > 75) {
            markerUnit.speed = 65280;
            markerUnit.secondColour = 0;
            markerUnit.maxHealth = 65280;
        } else if (healthPercent > 50) {
            markerUnit.speed = 16776960;
            markerUnit.secondColour = 0;
            markerUnit.maxHealth = 16776960;
        } else if (healthPercent > 25) {
            markerUnit.speed = 16711680;
            markerUnit.secondColour = 0;
            markerUnit.maxHealth = 16711680;
        } else {
            markerUnit.speed = 16711723;
            markerUnit.secondColour = -720641;
            markerUnit.maxHealth = 12191268;
        }

        markerUnit.shownColour = markerUnit.speed;
    }

    /**
     * Per-frame update of the player unit. It reads input for aiming and hotkeys, keeps the target
     * list and marker, and handles damage, then runs the state machine.
     */
    private static void updateUnit(final Unit unit)
    {
        unit.actionDelay -= GameController.frameDelta;
        unit.sweepAgainstUnits(true);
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
                    unit.params[4] = GameController.frameNumber;
                }
            }
        } else {
            unit.params[3] = 1;
            if (unit.params[4] < 0) {
                unit.params[4] = GameController.frameNumber;
            }
        }

        if (Unit.throwAiming) {
            unit.resetCounters();
            final Unit cursor = unit.marker;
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
                cursor.direction = dir;
                cursor.setSpeed(1280);
                // accelerate the cursor while the key is held
                if (cursor.velX == 0) {
                    Unit.cursorSpeedX = 0;
                } else {
                    if (cursor.velX < 0) {
                        if (Unit.cursorSpeedX > 0) {
                            Unit.cursorSpeedX = 0;
                        }
                        // Each held frame adds 256 to the turn rate, up to 2304, so full speed
                        // comes after 9 frames. A change of sign resets the rate to 0, so motion
                        // from the opposite direction does not carry over.
                        if (Unit.cursorSpeedX > -2304) {
                            Unit.cursorSpeedX -= 256;
                        }
                    } else {
                        if (Unit.cursorSpeedX < 0) {
                            Unit.cursorSpeedX = 0;
                        }
                        if (Unit.cursorSpeedX < 2304) {
                            Unit.cursorSpeedX += 256;
                        }
                    }
                    cursor.velX += Unit.cursorSpeedX;
                }
                if (cursor.velY == 0) {
                    Unit.cursorSpeedY = 0;
                } else {
                    if (cursor.velY < 0) {
                        if (Unit.cursorSpeedY > 0) {
                            Unit.cursorSpeedY = 0;
                        }
                        if (Unit.cursorSpeedY > -2304) {
                            Unit.cursorSpeedY -= 256;
                        }
                    } else {
                        if (Unit.cursorSpeedY < 0) {
                            Unit.cursorSpeedY = 0;
                        }
                        if (Unit.cursorSpeedY < 2304) {
                            Unit.cursorSpeedY += 256;
                        }
                    }
                    cursor.velY += Unit.cursorSpeedY;
                }
                cursor.velX += cursor.posX;
                cursor.velY += cursor.posY;
                // The cursor of playerUnit's marker is held within 17920 fixed-point units, 70
                // pixels, of playerUnit. Past that, the position is taken back out of velX again.
                if (cursor == GameController.playerUnit.marker
                        && GameController.approxLength(cursor.velX - GameController.playerUnit.posX,
                                cursor.velY - GameController.playerUnit.posY) > 17920) {
                    cursor.velX -= cursor.posX;
                    cursor.velY -= cursor.posY;
                }
                // The screen rectangle in 8-bit fixed point. Because + binds tighter than <<, the
                // sum is shifted: a scroll of 40 gives a right edge of 216 << 8 = 55296.
                GameController.scratchBounds[0] = SoundManager.getScrollX() << 8;
                GameController.scratchBounds[1] = SoundManager.getScrollY() << 8;
                GameController.scratchBounds[2] = SoundManager.getScrollX() + 176 << 8;
                GameController.scratchBounds[3] = SoundManager.getScrollY() + 208 << 8;
                if (Unit.pointInRect(unit.marker.velX, unit.marker.velY, GameController.scratchBounds)) {
                    // A target counts when a type-1 trace from the unit to the cursor hits and a
                    // type-2 trace does not. On level 7 it also counts when a type-13 trace is
                    // clear. collisionPoint is filled by sweepLine and landingMarker is placed there.
                    if (GameController.sweepLine(unit.posX >> 8, unit.posY >> 8, cursor.velX >> 8, cursor.velY >> 8, 1, Unit.collisionPoint)
                            && !GameController.sweepLine(unit.posX >> 8, unit.posY >> 8, cursor.velX >> 8, cursor.velY >> 8, 2, Unit.collisionPoint)
                            || GameController.levelCounter == 7
                                    && !GameController.sweepLine(unit.posX >> 8, unit.posY >> 8, cursor.velX >> 8, cursor.velY >> 8, 13, Unit.collisionPoint)) {
                        Unit.landingMarker.posX = Unit.collisionPoint[0] << 8;
                        Unit.landingMarker.posY = Unit.collisionPoint[1] << 8;
                        Unit.landingShown = true;
                        Unit.landingMarker.sprite.play(1, 1);
                    } else {
                        Unit.landingShown = false;
                        Unit.landingMarker.sprite.play(1, 1);
                    }
                    cursor.posX = cursor.velX;
                    cursor.posY = cursor.velY;
                } else {
                    cursor.posX = Math.max(cursor.posX, SoundManager.getScrollX() << 8);
                    cursor.posX = Math.min(cursor.posX, SoundManager.getScrollX() + 176 << 8);
                    cursor.posY = Math.max(cursor.posY, SoundManager.getScrollY() << 8);
                    cursor.posY = Math.min(cursor.posY, SoundManager.getScrollY() + 208 << 8);
                }
                // velX and velY hold only a scratch target within this frame. They are cleared so
                // the next key press starts from a zero delta.
                cursor.velX = 0;
                cursor.velY = 0;
            }
            unit.params[15] = unit.direction = unit.directionTo(unit.marker.posX, unit.marker.posY, true);
            if (Unit.landingShown) {
                unit.marker.sprite.play(0, 1);
            } else {
                unit.marker.sprite.play(1, 1);
            }
            // Holding key 11 or 5 on levels below 7 requests action 3. Releasing key 17 requests
            // 9, unless a cancel is pending. Any other case clears the request.
            if (!GameController.isHeld(11) && !GameController.isHeld(5) || GameController.levelCounter >= 7) {
                if (GameController.isReleased(17) && GameController.levelCounter < 7 && !Unit.cancelRequested) {
                    unit.params[5] = 9;
                    Unit.aimSteady = false;
                    Unit.aimLineShown = false;
                } else {
                    unit.params[5] = 0;
                }
            } else {
                Unit.aimSteady = false;
                Unit.aimLineShown = false;
                unit.params[5] = 3;
            }
        } else {
            Unit.markerShown = false;
            Unit.landingShown = false;
            if (unit.params[21] == 1) {
                if (GameController.isPressed(11) || GameController.isPressed(5)) {
                    Unit.cursorFiring = !Unit.cursorFiring;
                }
                // Scans kinds 6, 11, 8 and 17 whose health is above zero for one whose sprite box
                // holds the cursor. A hit on kind 8 is remembered but the scan goes on, so a later
                // kind 6, 11 or 17 takes its place. A hit on any of those three ends the scan.
                if (Unit.cursorFiring) {
                    GameController.startSound(15);
                    final int[] points = new int[4];
                    Unit hit = null;
                    for (Unit other = Unit.firstUnit; other != null; other = other.next) {
                        if ((other.kind == 6 || other.kind == 11 || other.kind == 8 || other.kind == 17)
                                && other.health > 0) {
                            if (other.kind == 17) {
                                other.ripple.getSource().fillBounds(points,
                                        other.ripple.getSequence(), other.ripple.getFrame(),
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
                            // For kind 17 the box is taken from the ripple sprite and moved
                            // sideways by auraRadius pixels. Its vertical edges stay as they were.
                            if (other.kind == 17) {
                                points[0] += Unit.auraRadius << 8;
                                points[2] += Unit.auraRadius << 8;
                                points[1] = points[1];
                                points[3] = points[3];
                            }
                            if (Unit.pointInRect(Unit.cursorPoint[0], Unit.cursorPoint[1], points)) {
                                hit = other;
                                if (other.kind == 6 || hit.kind == 11 || hit.kind == 17) {
                                    break;
                                }
                            }
                        }
                    }
                    if (hit != null) {
                        hit.applyDamage(1000);
                    }
                    // Two shots land one pixel diagonally on each side of the cursor every frame
                    // while the toggle is on, whether or not anything was hit.
                    unit.spawnShot(null, Unit.cursorPoint[0] + 256, Unit.cursorPoint[1] + 256, 4, true);
                    unit.spawnShot(null, Unit.cursorPoint[0] - 256, Unit.cursorPoint[1] - 256, 4, true);
                }

                // The diagonal hotkeys 7, 9, 13 and 15 and the single-axis keys 8, 10, 12 and 14
                // are tried first, and only the first one held counts. The four arrow keys are
                // combined only when none of those is held.
                int moveX = 0;
                int moveY = 0;
                if (GameController.isHeld(10)) {
                    moveX--;
                } else if (GameController.isHeld(12)) {
                    moveX++;
                } else if (GameController.isHeld(8)) {
                    moveY--;
                } else if (GameController.isHeld(14)) {
                    moveY++;
                } else if (GameController.isHeld(13)) {
                    moveX--;
                    moveY++;
                } else if (GameController.isHeld(9)) {
                    moveX++;
                    moveY--;
                } else if (GameController.isHeld(7)) {
                    moveY--;
                    moveX--;
                } else if (GameController.isHeld(15)) {
                    moveX++;
                    moveY++;
                } else {
                    if (GameController.isHeld(3)) {
                        moveX--;
                    }
                    if (GameController.isHeld(4)) {
                        moveX++;
                    }
                    if (GameController.isHeld(1)) {
                        moveY--;
                    }
                    if (GameController.isHeld(2)) {
                        moveY++;
                    }
                }
                if (moveX != 0 && moveY != 0) {
                    Unit.cursorOffsetX += (moveX < 0 ? -1 : 1)
                            * (GameConstants.diagonalSpeed * GameController.frameDelta >> 10);
                    Unit.cursorOffsetY += (moveY < 0 ? -1 : 1)
                            * (GameConstants.diagonalSpeed * GameController.frameDelta >> 10);
                } else if (moveX != 0) {
                    // A straight move covers 32000 * frameDelta >> 10 per frame, so frameDelta 16
                    // gives 500 fixed-point units, about 2 pixels. A diagonal move uses
                    // GameConstants.diagonalSpeed on each axis instead.
                    Unit.cursorOffsetX += (moveX < 0 ? -1 : 1)
                            * (32000 * GameController.frameDelta >> 10);
                } else if (moveY != 0) {
                    Unit.cursorOffsetY += (moveY < 0 ? -1 : 1)
                            * (32000 * GameController.frameDelta >> 10);
                }
                // Unit.cursorOffsetX and Unit.cursorOffsetY hold the cursor's offset from playerUnit,
                // not an absolute position. The cursor therefore follows playerUnit as it moves.
                Unit.cursorPoint[0] = GameController.playerUnit.posX + Unit.cursorOffsetX;
                Unit.cursorPoint[1] = GameController.playerUnit.posY + Unit.cursorOffsetY;

                final int pointX = Unit.cursorPoint[0];
                final int pointY = Unit.cursorPoint[1];
                // The cursor is tracked in screen pixels. cursorScreenY is screen y plus 36, so its
                // clamp of 48..195 matches screen y 12..159, and x is held to 12..163. After a
                // clamp the offset is worked out again, so the next frame starts from the clamped
                // spot.
                Unit.cursorScreenX = (pointX >> 8) - SoundManager.getScrollX();
                Unit.cursorScreenY = (pointY >> 8) - SoundManager.getScrollY() + 36;
                // keep the cursor inside the visible area
                if (Unit.cursorScreenX < 12) {
                    Unit.cursorPoint[0] = 12 + SoundManager.getScrollX() << 8;
                    Unit.cursorScreenX = 12;
                    Unit.cursorOffsetX = Unit.cursorPoint[0] - GameController.playerUnit.posX;
                } else if (Unit.cursorScreenX > 163) {
                    Unit.cursorPoint[0] = 163 + SoundManager.getScrollX() << 8;
                    Unit.cursorScreenX = 163;
                    Unit.cursorOffsetX = Unit.cursorPoint[0] - GameController.playerUnit.posX;
                }
                if (Unit.cursorScreenY < 48) {
                    Unit.cursorPoint[1] = 12 + SoundManager.getScrollY() << 8;
                    Unit.cursorScreenY = 48;
                    Unit.cursorOffsetY = Unit.cursorPoint[1] - GameController.playerUnit.posY;
                } else if (Unit.cursorScreenY > 195) {
                    Unit.cursorPoint[1] = 159 + SoundManager.getScrollY() << 8;
                    Unit.cursorScreenY = 195;
                    Unit.cursorOffsetY = Unit.cursorPoint[1] - GameController.playerUnit.posY;
                }
                // The zone tests run in order and the first match wins. Zone 1 takes x 1..70 and
                // zone 3 takes x 105..175, so zone 4 is only x 71..104, all below screen y 106
                // (cursorScreenY 142). If nothing matches, including on the line cursorScreenY == 142,
                // cursorZone keeps its old value.
                if ((Unit.cursorScreenX > 0) && (Unit.cursorScreenX < 71)
                        && (Unit.cursorScreenY > 142)) {
                    Unit.cursorZone = 1;
                } else if ((Unit.cursorScreenX < 176) && (Unit.cursorScreenX > 104)
                        && (Unit.cursorScreenY > 142)) {
                    Unit.cursorZone = 3;
                } else if ((Unit.cursorScreenY < 142) && (Unit.cursorScreenX < 124)
                        && (Unit.cursorScreenX > 51)) {
                    Unit.cursorZone = 2;
                } else if ((Unit.cursorScreenX > 51) && (Unit.cursorScreenX < 124)
                        && (Unit.cursorScreenY > 142)) {
                    Unit.cursorZone = 4;
                }
                // The bottom-middle block, x 52..123 below the line, is wider than zone 4. A
                // cursor inside it is pushed back out toward the zone it last came from: up to the
                // line from 2, to x 51 from 1, or to x 124 from 3.
                if ((Unit.cursorScreenY > 142) && (Unit.cursorScreenX > 51)
                        && (Unit.cursorScreenX < 124)) {
                    if (Unit.lastCursorZone == 2) {
                        Unit.cursorPoint[1] = 106 + SoundManager.getScrollY() << 8;
                        Unit.cursorScreenY = 142;
                        Unit.cursorOffsetY = Unit.cursorPoint[1] - GameController.playerUnit.posY;
                    } else if (Unit.lastCursorZone == 1) {
                        Unit.cursorPoint[0] = 51 + SoundManager.getScrollX() << 8;
                        Unit.cursorScreenX = 51;
                        Unit.cursorOffsetX = Unit.cursorPoint[0] - GameController.playerUnit.posX;
                    } else if (Unit.lastCursorZone == 3) {
                        Unit.cursorPoint[0] = 124 + SoundManager.getScrollX() << 8;
                        Unit.cursorScreenX = 124;
                        Unit.cursorOffsetX = Unit.cursorPoint[0] - GameController.playerUnit.posX;
                    }
                }
                // lastCursorZone never takes the value 4, so it always names the last zone outside the
                // block. The push-back above depends on this.
                if (Unit.cursorZone != 4) {
                    Unit.lastCursorZone = Unit.cursorZone;
                }
                unit.aimDirection = GameController.directionCode(
                        new int[] {Unit.cursorPoint[0], Unit.cursorPoint[1]},
                        new int[] {unit.posX, unit.posY});

                // Above screen y 106 the aim frame comes from thirds around x 88 instead of the
                // path direction. With rangeBonus 1, x >= 100 gives 1, x <= 76 gives 7, and
                // anything between gives 0.
                if (Unit.cursorScreenY <= 142) {
                    if (Unit.cursorScreenX >= 88 + Unit.rangeBonus * 12) {
                        unit.aimDirection = 1;
                    } else if (Unit.cursorScreenX <= 88 - Unit.rangeBonus * 12) {
                        unit.aimDirection = 7;
                    } else if ((Unit.cursorScreenX < 88 + Unit.rangeBonus * 12)
                            && (Unit.cursorScreenX > 88 - Unit.rangeBonus * 12)) {
                        unit.aimDirection = 0;
                    }
                }
                if (unit.aimDirection == 1) {
                    if (Unit.cursorScreenX == 51) {
                        unit.aimDirection = 7;
                    }
                } else if ((unit.aimDirection == 2)
                        && (Unit.cursorScreenY == 195)
                        && (Unit.cursorScreenX == 51)) {
                    unit.aimDirection = 6;
                }
            }
            if (GameController.isReleased(17)
                    && (GameController.levelCounter < 7)
                    && (!Unit.cancelRequested)
                    && (unit.grenades[1] > 0)) {
                if (Unit.gasGrenades) {
                    unit.params[5] = 9;
                } else {
                    unit.params[5] = 4;
                }
                GameController.hudFlags |= 4;
            }
            if (unit.state != 1) {
                byte pressedDirection = -1;
                // The first pressed action in directionKeys wins. In debug mode the entry at the same
                // index in debugDirectionKeys is used, so the two arrays must line up.
                for (int i = 0; i < Unit.directionKeys.length; i++) {
                    if (GameController.isActionPressed(Unit.directionKeys[i])) {
                        if (GameController.debugMode) {
                            pressedDirection = (byte) Unit.debugDirectionKeys[i];
                        } else {
                            pressedDirection = (byte) Unit.directionKeys[i];
                        }
                        break;
                    }
                }
                // While input is locked, action 0 is requested every frame even when no key is
                // pressed.
                if (Unit.inputLocked) {
                    pressedDirection = 0;
                }
                if (pressedDirection >= 0) {
                    Unit.aimSteady = false;
                    Unit.aimLineShown = false;
                    unit.params[6] = pressedDirection;
                    unit.params[5] = 2;
                }
                boolean mounted = false;
                if (Unit.mountRequested) {
                    if (unit.mountForced
                            || ((unit.heldItem != null)
                                    && (unit.state != 145)
                                    && (unit.state != 138))) {
                        if ((GameController.levelSettings.params[1] & 255) != 0) {
                            // Dying skips all three tests. Otherwise playerUnit.heldItem is read
                            // here, so it must be non-null at this point.
                            if ((unit.mountForced || unit.pickupTimer == 0)
                                    && (unit.mountForced || GameController.playerUnit.heldItem.kind == 7)
                                    && (unit.mountForced || GameController.playerUnit.heldItem.params[25] > 0)) {
                                if (GameController.playerUnit.heldItem == null) {
                                    // The ids are read from levelSettings.params at listIndex + 2 and
                                    // listIndex + 12, so that array needs at least listIndex +
                                    // 13 entries.
                                    unit.owner = Unit.findById(
                                            GameController.levelSettings.params[GameController.playerUnit.listIndex + 2]);
                                    GameController.playerUnit.heldItem = Unit.findById(
                                            GameController.levelSettings.params[GameController.playerUnit.listIndex + 12]);
                                } else {
                                    unit.owner = Unit.findById(978);
                                }
                                unit.swapGrenades();
                                unit.pickupTimer = 1;
                                mounted = true;
                            }
                            Unit.updateMovement(unit);
                        }
                        // This enters cursor mode with the cursor on playerUnit and the toggle off.
                        // Input stays locked and cancelRequested is set afterwards.
                        unit.params[21] = 1;
                        Unit.cursorOffsetX = 0;
                        Unit.cursorOffsetY = 0;
                        Unit.cursorPoint[0] = GameController.playerUnit.posX;
                        Unit.cursorPoint[1] = GameController.playerUnit.posY;
                        Unit.cursorFiring = false;
                        Unit.inputLocked = true;
                        Unit.cancelRequested = true;
                        Unit linkedZone;
                        if ((linkedZone = Unit.findById(GameController.playerUnit.heldItem.params[24])) != null) {
                            linkedZone.flags &= ~0x1000;
                        }
                        unit.gun = Unit.createWeapon(6);
                        unit.heldItem.letGo();
                        unit.heldItem = null;
                    }
                    Unit.mountRequested = false;
                    unit.mountForced = false;
                }
                if ((GameController.levelSettings.params[1] & 255) != 0) {
                    Unit.updateMovement(unit);
                    if (Unit.cursorFiring) {
                        // The aim frame is folded onto the five frames that have art: 3 becomes 2,
                        // 5 becomes 6 and 4 becomes 0. Frames 5..8 reuse sequence 87 + (8 - frame)
                        // mirrored through flag bit 1, so frame 6 plays sequence 89 flipped.
                        if (unit.aimDirection == 3) {
                            unit.aimDirection = 2;
                        } else if (unit.aimDirection == 5) {
                            unit.aimDirection = 6;
                        } else if (unit.aimDirection == 4) {
                            unit.aimDirection = 0;
                        }
                        int sequence;
                        if (unit.aimDirection < 5) {
                            sequence = 87 + unit.aimDirection;
                            unit.flags = GameController.bitClear(unit.flags, 1);
                        } else {
                            sequence = 87 + (8 - unit.aimDirection);
                            unit.flags = GameController.bitOr(unit.flags, 1);
                        }
                        unit.sprite.flipFlags = unit.flags;
                        unit.sprite.play(sequence, 1);
                        unit.actionStartTick = GameController.frameNumber;
                    } else if (mounted) {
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
                    unit.gun = Unit.createWeapon(6);
                    // A first cost of -1 drops the held item.
                    if (Unit.routeCodes[0] == -1) {
                        unit.heldItem.letGo();
                        unit.heldItem = null;
                    }
                }
                if (unit.gun[4] == 1) {
                    GameController.playerUnit.gun[2] = Unit.weaponStat(5, 3);
                }
                if ((GameController.isHeld(11) || GameController.isHeld(5))
                        && (GameController.levelCounter < 7)
                        && (!GameController.cinematicActive)
                        && (!Unit.inputLocked)) {
                    Unit.aimSteady = false;
                    Unit.aimLineShown = false;
                    unit.params[5] = 3;
                }
            } else {
                GameController.clearKeyStates();
                unit.params[5] = 0;
            }
        }
        if (((GameController.levelSettings.params[1] & 255) == 0)
                && GameController.isPressed(6) && unit.energy > 0) {
            GameController.startSound(13);
            // The toggle is assigned before it is tested. rechargeDelay is reloaded to 100 only when
            // stealthMode has just turned off.
            if (!(Unit.stealthMode = !Unit.stealthMode)) {
                unit.rechargeDelay = 100;
            }
        }
        if (!Unit.throwAiming) {
            unit.stateFlags &= ~0x80;
            // collect up to five visible targets in front of the unit
            if ((GameController.levelSettings.params[1] & 255) == 0) {
                int targetCount = 0;
                final int range = Unit.weaponRange(unit.gun);
                final boolean onCoverCell = GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64);
                for (int i = 0; i < 5; i++) {
                    Unit.targetsInView[i] = null;
                }
                if (unit.state == 138) {
                    unit.hitChance = 0;
                    Unit.targetsInView[0] = null;
                    targetCount++;
                }
                // Slot 0 is left empty in state 138, so at most four targets are collected then. A
                // candidate must have stateFlags bit 8 set and bit 1 clear, be alive, and have its
                // anchor within x 7..169 and y 67..237.
                for (Unit candidate = Unit.firstUnit; (targetCount < 5) && (candidate != null); candidate = candidate.next) {
                    if ((candidate.stateFlags & 8) != 0
                            && (candidate.stateFlags & 1) == 0
                            && ((candidate.kind == 6 && candidate.health > 0)
                                    || (candidate.kind == 8 && candidate.params[1] == 1)
                                    || (candidate.kind == 11 && candidate.health > 0))
                            && (candidate.anchorX > 6) && (candidate.anchorX < 170)
                            && (candidate.anchorY > 66) && (candidate.anchorY < 238)) {
                        final int candidateDir = unit.directionTo(candidate.posX, candidate.posY, true);
                        // Targets in the three directions behind playerUnit's facing are skipped
                        // unless they are within range or the unit stands on a type-64 blocked
                        // cell. Facing 0, for example, excludes directions 3, 4 and 5.
                        if ((unit.isWithinRange(candidate.posX, candidate.posY)
                                || onCoverCell
                                || ((candidateDir != (GameController.playerUnit.direction + 3) % 8)
                                        && (candidateDir != (GameController.playerUnit.direction + 4) % 8)
                                        && (candidateDir != (GameController.playerUnit.direction + 5) % 8)))
                                && GameController.isPathClear(unit.posX >> 8, unit.posY >> 8,
                                        candidate.posX >> 8, candidate.posY >> 8, 4)) {
                            // hitChance starts at 25600 (100 << 8) and is recomputed for every
                            // accepted candidate, so after the loop it belongs to the last target
                            // added. Each reduction maps x to x * 4 / 5 + 2560, so 8960 becomes
                            // 9728.
                            unit.hitChance = 25600;
                            final int rangeNow = Unit.weaponRange(unit.gun);
                            unit.hitChance = (rangeNow - range) * unit.hitChance / rangeNow + 8960;
                            unit.hitChance += GameController.randomRange(-3, 3) << 8;
                            if ((candidate.state != 1) && (candidate.state != 6) && (candidate.state != 17)) {
                                unit.hitChance = (unit.hitChance << 2) / 5 + 2560;
                                unit.hitChance += GameController.randomRange(-3, 3) << 8;
                            }
                            if (unit.state == 131) {
                                unit.hitChance = (unit.hitChance << 2) / 5 + 2560;
                                unit.hitChance += GameController.randomRange(-3, 3) << 8;
                            } else if (unit.state == 130) {
                                unit.hitChance = (unit.hitChance << 2) / 5 + 2560;
                                unit.hitChance += GameController.randomRange(-3, 3) << 8;
                            }
                            // Difficulties 1 and 2 replace the computed value with a fixed 40 or
                            // 25. Otherwise the fixed-point value is turned into whole units, and
                            // every path is then clamped to 0..100.
                            if (GameController.difficulty == 1) {
                                unit.hitChance = 40;
                            } else if (GameController.difficulty == 2) {
                                unit.hitChance = 25;
                            } else {
                                unit.hitChance >>= 8;
                            }
                            if (unit.hitChance < 0) {
                                unit.hitChance = 0;
                            } else if (unit.hitChance > 100) {
                                unit.hitChance = 100;
                            }
                            Unit.targetsInView[targetCount] = candidate;
                            targetCount++;
                        }
                    }
                }
            }
            boolean anyTarget = false;
            // 255744 is 999 << 8, the starting bound for the nearest search. While targetPinned is
            // set the search is skipped, so a target picked with key 16 stays selected.
            int nearestDistance = 255744;
            for (int i = 0; i < 5; i++) {
                if (Unit.targetsInView[i] != null) {
                    anyTarget = true;
                    int distance;
                    if (!Unit.targetPinned
                            && (distance = Unit.approxDistance(Unit.targetsInView[i].posX,
                                    Unit.targetsInView[i].posY, unit.posX, unit.posY)) < nearestDistance) {
                        Unit.targetIndex = i;
                        nearestDistance = distance;
                    }
                }
            }
            if (!anyTarget) {
                Unit.targetIndex = 0;
                Unit.targetPinned = false;
            }
            // Releasing key 16 moves to the next filled slot, and an empty slot wraps back to 0.
            // Cycling sets targetPinned so that the nearest search does not override the choice.
            if (GameController.isReleased(16)) {
                Unit.aimSteady = false;
                Unit.aimLineShown = false;
                Unit.targetPinned = true;
                if (Unit.targetIndex < 4) {
                    Unit.targetIndex++;
                    if (Unit.targetsInView[Unit.targetIndex] == null) {
                        Unit.targetIndex = 0;
                    }
                } else {
                    Unit.targetIndex = 0;
                }
            }

            final Unit picked;
            if ((picked = Unit.targetsInView[Unit.targetIndex]) == null) {
                Unit.aimSteady = false;
                Unit.aimLineShown = false;
                Unit.markerShown = false;
                Unit.targetPinned = false;
                if (unit.standsOn(88)) {
                    unit.stateFlags |= 0x80;
                } else {
                    unit.stateFlags &= ~0x80;
                }
            } else {
                // A new target, an action request of 2, or releasing key 6 while stealthMode
                // is off sets the marker direction's low byte to 0x32. It also saves hitChance
                // into shownHitChance and restarts the marker animation from frame 0.
                if ((picked != unit.aimTarget)
                        || (unit.params[5] == 2)
                        || (!Unit.stealthMode && GameController.isReleased(6))) {
                    unit.marker.direction = unit.marker.direction & ~0xff | 0x32;
                    picked.setMarkerColour(unit.marker);
                    Unit.shownHitChance = unit.hitChance;
                    unit.marker.actionTimer = 0;
                    unit.marker.sprite.setFrame(unit.marker.actionTimer);
                }
                picked.setMarkerColour(unit.marker);
                // The marker sits at an offset from the target that depends on its kind. Kind 11
                // shifts 4 pixels left or right by how its direction compares with directionCount /
                // 2, and kind 8 shifts 2 pixels left.
                unit.marker.posX = picked.posX
                        + (picked.kind == 11
                                ? picked.direction < (picked.directionCount >> 1)
                                        ? -1024
                                        : picked.direction > (picked.directionCount >> 1) ? 1024 : 0
                                : picked.kind == 8 ? -512 : 0);
                // The marker sits 27 pixels above kind 6, or 3 pixels below it when params[11] is
                // 1. It sits 24 pixels above kind 11 and 13 pixels above kind 8.
                unit.marker.posY = picked.posY
                        + (picked.kind == 6
                                ? picked.params[11] == 1 ? 768 : -6912
                                : picked.kind == 11
                                        ? -6144
                                        : picked.kind == 8 ? -3328 : 0);
                if (unit.state == 131) {
                    final int range = Unit.weaponRange(unit.gun);
                    // While hurt, the marker is nudged along the line from target to unit.
                    // params[20] counts down from 5, so the nudge shrinks to nothing.
                    // weaponRange must not be 0 here, as it is a divisor.
                    unit.marker.posX += unit.params[20] * (1536 * (unit.posX - picked.posX) / range) / 5;
                    unit.marker.posY += unit.params[20] * (1536 * (unit.posY - picked.posY) / range) / 5;
                    if (unit.params[20] > 0) {
                        unit.params[20]--;
                    }
                }
                final int[] viewBox = GameController.scratchBounds;
                // The shared scratchBounds array is widened in place by 3072 units, 12 pixels, on
                // every side. The array keeps the larger rectangle afterwards.
                viewBox[0] -= 3072;
                viewBox[1] -= 3072;
                viewBox[2] += 3072;
                viewBox[3] += 3072;
                Unit.markerShown = Unit.pointInRect(unit.marker.posX, unit.marker.posY, viewBox);
                if ((unit.canTarget(picked))
                        && (unit.id == GameController.playerUnitId)
                        && (unit.health > 0)) {
                    if (unit.marker.baseSequence != 2) {
                        unit.marker.sprite.play(2, 1);
                        unit.marker.posX = picked.posX;
                        unit.marker.posY = picked.posY - 6912;
                    }
                    unit.params[11] = 3;
                } else {
                    if (unit.marker.baseSequence != 3) {
                        unit.marker.sprite.play(3, 1);
                        unit.marker.animFlags |= 0x10;
                        if (unit.gun[4] == 1) {
                            Unit.markerShown = false;
                            unit.marker.actionTimer = 0;
                            unit.marker.sprite.setFrame(unit.marker.actionTimer);
                        }
                    }
                    unit.params[11] = 0;
                }
            }
            // aimTarget remembers this frame's target, which lets the test above detect when the
            // target changes.
            unit.aimTarget = picked;
        }
        // Any exception from the marker's update is discarded, so the rest of this frame
        // still runs.
        try {
            unit.marker.updateState();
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
                    if (GameController.isMusicOn()) {
                        GameController.startSound(6);
                    } else if (GameController.levelCounter != 5 && GameController.levelCounter != 2) {
                        GameController.startSound(12);
                    } else {
                        GameController.startSound(8);
                    }
                }
                unit.state = 1;
                Unit.markerShown = false;
                Unit.landingShown = false;
                Unit.throwAiming = false;
                GameController.restartFlag = false;
                GameController.viewTarget = GameController.playerUnit;
                // Either the unit dies, entering state 1 and returning at once, or it is hurt and
                // gets state 131. The death sound plays only on the first lethal hit, because
                // later hits find state 1 already set.
                return;
            }
            // steppedHealth moves down toward health in steps of maxHealth / 8. For example, with
            // maxHealth 80 the step is 10, so health 55 with steppedHealth 70 ends at 60, which is
            // within one step of health.
            if (unit.state != 131) {
                final int healthStep = unit.maxHealth / 8;
                if (Unit.steppedHealth - unit.health < healthStep) {
                    Unit.steppedHealth = unit.health + healthStep;
                }
                while (Unit.steppedHealth - unit.health >= healthStep) {
                    Unit.steppedHealth -= healthStep;
                }
                // While input is locked, damage does not interrupt the current state.
                if (Unit.inputLocked) {
                    unit.setSpeed(Unit.chaseSpeed);
                    GameController.hudFlags |= 0x20;
                    return;
                }
                unit.state = 131;
                Unit.stealthMode = false;
                // The hurt animation plays only when params[7] is 0 and the level is not done.
                if ((unit.params[7] == 0) && (!GameController.levelDone)) {
                    unit.stepFrame(45, 1);
                }
                return;
            }
        } else {
            // With no damage pending, steppedHealth follows health.
            Unit.steppedHealth = unit.health;
        }

        if (unit.state == 132) {
            if (Unit.tryReload(unit.gun)) {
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
                Unit.aimSteady = false;
                Unit.aimLineShown = false;
                Unit.stealthMode = false;
                if ((unit.sprite.isFinished() || GameController.levelDone)
                        && GameController.reloadStep == 0) {
                    GameController.reloadStep = 1;
                }
                if ((unit.params[24] == 1) || (unit.params[23] == 1)) {
                    unit.params[24] = 0;
                    unit.params[23] = 0;
                    unit.stateFlags |= 1;
                }
                return;
            case 128:
                unit.params[10]++;
                unit.checkReload();
                break;
            case 129:
                if (!Unit.isOutOfAmmo(unit.gun) && Unit.needsReload(unit.gun)) {
                    unit.state = 132;
                    if ((unit.params[3] != 2)
                            && (unit.params[3] != 1)
                            && ((unit.gun[0] != 9) || (!GameController.isHeld(11)))) {
                        unit.stepFrame(1, -1);
                        return;
                    }
                }
                Unit.targetPinned = false;
                unit.params[8]++;
                if (unit.params[5] != 2) {
                    unit.chooseMode();
                    break;
                }
                // The speed depends on the same params[23], params[24] and stateFlags bit 0x40
                // test used in state 130.
                if (unit.params[23] != 1
                        && (unit.params[24] != 1 || (unit.stateFlags & 0x40) != 0)) {
                    if ((GameController.levelSettings.params[1] & 255) != 0) {
                        unit.setSpeed(Unit.chaseSpeed);
                    } else if (!Unit.inputLocked) {
                        unit.setSpeed(1536);
                    }
                } else {
                    unit.setSpeed(Unit.defaultSpeed);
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
                unit.coverExitDelay = 0;
                // Standing on a type-64 blocked cell switches to state 133 with coverExitDelay at
                // 1000.
                if (GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                    unit.state = 133;
                    unit.coverExitDelay = 1000;
                }
                // step off a ledge when walking straight into it
                ledge: {
                    if (GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 16)) {
                        int stepX = 0;
                        int stepY = 0;
                        switch (unit.params[6]) {
                            case 0:
                                stepY = -12;
                                break;
                            case 1:
                            case 3:
                            case 5:
                            case 7:
                                break ledge;
                            case 2:
                                stepX = 12;
                                break;
                            case 4:
                                stepY = 12;
                                break;
                            case 6:
                                stepX = -12;
                                break;
                            default:
                                break;
                        }
                        final int aheadX = GameController.fromFixed(unit.posX) + stepX * 5;
                        final int aheadY = GameController.fromFixed(unit.posY) + stepY * 5;
                        final boolean nearEdge = GameController.isBlocked(aheadX, aheadY, 16)
                                || GameController.isBlocked(aheadX - stepX, aheadY - stepY, 16);
                        final boolean edgeUp = !GameController.isBlocked(aheadX, aheadY, 92)
                                && GameController.isBlocked(aheadX - stepX, aheadY - stepY, 8)
                                && unit.params[6] == 0;
                        // The checks run in priority order: the downward case for direction 4
                        // first, then edgeUp for direction 0, then the plain edge case. The edge
                        // case uses the slower dash speed of 1024.
                        if (!GameController.isBlocked(aheadX, aheadY, 92)
                                && GameController.isBlocked(aheadX - stepX, aheadY - stepY, 14)
                                && unit.params[6] == 4) {
                            Unit.ledgeSpeed = 1536;
                            unit.state = 146;
                            unit.sprite.play(66, 1);
                        } else if (edgeUp) {
                            Unit.ledgeSpeed = 1536;
                            unit.state = 146;
                            unit.sprite.play(65, 1);
                        } else if (nearEdge) {
                            Unit.ledgeSpeed = 1024;
                            unit.state = 146;
                            unit.direction = unit.params[6];
                            unit.setFrameIndex(68, 1);
                        }
                    }
                }
                // The walk ends only when its animation has finished and the unit is within range.
                if (unit.sprite.isFinished() && unit.tryTurn(true)) {
                    unit.chooseMode();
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
                            unit.chooseMode();
                            break idle;
                        }
                    }
                    unit.fire();
                    if (!Unit.isOutOfAmmo(unit.gun) && Unit.needsReload(unit.gun)) {
                        unit.state = 132;
                        if ((unit.params[3] != 2)
                                && (unit.params[3] != 1)
                                && ((unit.gun[0] != 9) || (!GameController.isHeld(11)))
                                && (!Unit.inputLocked)) {
                            unit.stepFrame(1, -1);
                        }
                    }
                }
                // While locked, the facing follows params[6] without playing a turn frame.
                if (Unit.inputLocked) {
                    if (unit.params[23] != 1
                            && (unit.params[24] != 1 || (unit.stateFlags & 0x40) != 0)) {
                        unit.setSpeed(1536);
                    } else {
                        unit.setSpeed(Unit.defaultSpeed);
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
                    unit.chooseMode();
                }
                GameController.hudFlags |= 0x20;
                break;
            case 132:
                unit.chooseMode();
                return;
            case 133:
            case 134:
                unit.params[10]++;
                unit.checkReload();
                unit.params[17] = unit.findCorridor(unit.posX, unit.posY);
                if (unit.params[5] == 2) {
                    // Two directions count as adjacent on the 8-way ring when they differ by at
                    // most 1, or by exactly 7 for the wrap between 7 and 0. (params[17] + 4) % 8
                    // is the direction opposite the corridor.
                    if (unit.canMoveDir(unit.params[17])
                            && ((Math.abs(unit.params[17] - unit.params[6]) <= 1)
                                    || (Math.abs(unit.params[17] - unit.params[6]) == 7))) {
                        // coverExitDelay starts at 1000 and is counted down by frameDelta.
                        // checkRelease is tried only once it has run out.
                        unit.coverExitDelay -= GameController.frameDelta;
                        if (unit.coverExitDelay <= 0) {
                            if (unit.checkRelease()) {
                                unit.animFlags &= ~0x10;
                                unit.runCommand();
                                unit.clearCover();
                                return;
                            }
                            break;
                        }
                        unit.params[5] = 0;
                        unit.direction = unit.params[6];
                        break;
                    }
                    Unit.aimSteady = false;
                    Unit.aimLineShown = false;
                    unit.params[19] = unit.params[6];
                    unit.params[5] = 2;
                    unit.runCommand();
                    if ((Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) > 1)
                            && (Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) != 7)
                            && (unit.params[17] >= 0)) {
                        unit.tryCornerTurn();
                    } else if (!GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                        unit.params[5] = 2;
                        unit.state = 129;
                        unit.clearCover();
                        unit.animFlags &= ~0x10;
                        unit.runCommand();
                        return;
                    }
                    return;
                }
                break;
            case 135:
            case 136:
                Unit.targetPinned = false;
                unit.params[17] = unit.findCorridor(unit.posX, unit.posY);
                unit.params[8]++;
                if (unit.params[5] == 2) {
                    if (unit.canMoveDir(unit.params[17])
                            && ((Math.abs(unit.params[17] - unit.params[6]) <= 1)
                                    || (Math.abs(unit.params[17] - unit.params[6]) == 7))) {
                        unit.params[19] = unit.params[6];
                        unit.coverExitDelay -= GameController.frameDelta;
                        if (unit.coverExitDelay <= 0) {
                            if (unit.checkRelease()) {
                                unit.animFlags &= ~0x10;
                                unit.runCommand();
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
                    unit.setSpeed(Unit.coverSpeed);
                    if ((Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) > 1)
                            && (Math.abs((unit.params[17] + 4) % 8 - unit.params[6]) != 7)
                            && (unit.params[17] >= 0)) {
                        unit.tryCornerTurn();
                    } else if (!GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 64)) {
                        unit.params[5] = 2;
                        unit.state = 129;
                        unit.animFlags &= ~0x10;
                        unit.runCommand();
                        return;
                    }
                    unit.params[5] = 0;
                    return;
                }
                unit.chooseMode();
                break;
            case 138:
                unit.params[5] = 0;
                if (unit.sprite.isFinished()) {
                    // Finishing the animation takes two steps. The first finish sets the static
                    // fireHeld flag and waits. The second finish returns to normal mode and clears
                    // the flag.
                    if (Unit.fireHeld) {
                        unit.setNormalMode();
                        if (unit.sweepAgainstUnits(true)) {
                            Unit.raiseAlarm(unit);
                        }
                        Unit.fireHeld = false;
                        return;
                    }
                    unit.setSpeed(1280);
                    Unit.fireHeld = true;
                    return;
                }
                unit.params[5] = 0;
                unit.params[2] = 0;
                unit.setSpeed(1280);
                if (unit.sweepAgainstUnits(true)) {
                    Unit.raiseAlarm(unit);
                }
                return;
            case 139:
                if (unit.sprite.isFinished()) {
                    unit.chooseMode();
                }
                return;
            case 140:
                unit.params[5] = 0;
                if (unit.sprite.isFinished() && unit.sprite.getSequence() != 146) {
                    ((Unit) null).stateFlags |= 1;
                    unit.sprite.play(146, 1);
                }
                if (unit.sprite.isFinished() && unit.sprite.getSequence() == 146) {
                    unit.chooseMode();
                    ((Unit) null).stateFlags &= ~1;
                    ((Unit) null).takeHit(unit, 90001);
                    ((Unit) null).stateFlags &= ~0x1000;
                }
                return;
            case 145:
                unit.params[5] = 0;
                if (unit.sprite.isFinished()) {
                    unit.params[10] = 0;
                    unit.velX = 0;
                    unit.velY = 0;
                    if (unit.tryTurn(false)) {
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
                unit.setSpeed(512);
                unit.sweepAgainstUnits(true);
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
                // ledgeSpeed was chosen when the ledge was detected: 1536 for the drop and step-up,
                // 1024 for the plain edge.
                unit.setSpeed(Unit.ledgeSpeed);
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
                            && (unit.grenades[1] > 0)) {
                        Unit.aimSteady = false;
                        Unit.aimLineShown = false;
                        if (Unit.gasGrenades) {
                            unit.params[5] = 9;
                        } else {
                            unit.params[5] = 4;
                        }
                    }
                } else {
                    Unit.aimSteady = false;
                    Unit.aimLineShown = false;
                    unit.params[5] = 3;
                    GameController.playerUnit.stateFlags |= 0x200000;
                    if (!Unit.throwAiming) {
                        GameController.startSound(11);
                    }
                }
                unit.runCommand();
                break;
            default:
                break;
        }
        // A case that breaks out reaches this point. The state advances only after the current
        // animation has finished, with animFlags bit 0x10 cleared first. The start (0) and idle
        // (128) animations loop and never finish, so those states pass as 132 does.
        if ((!unit.sprite.isFinished())
                && (unit.state != 0)
                && (unit.state != 128)
                && (unit.state != 132)
                && (unit.state != 138)
                && (unit.state != 130)) {
            return;
        }
        unit.animFlags &= ~0x10;
        unit.runCommand();
    }

    /**
     * Runs the pending command in params[5] once and then clears it. A halted unit has its command
     * dropped and takes the default branch.
     */
    private void runCommand() {
        if (needsReload(gun)) {
            params[5] = 0;
        }
        if (params[5] == 2) {
            // params[8] counts repeats of the same requested direction. chooseMode resets it.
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
            fire();
            if (state == 134) {
                params[11] = 0;
            }
        } else if (params[5] == 4) {
            if (aimTarget == null) {
                placeMarker(70);
            } else {
                marker.posX = aimTarget.posX;
                marker.posY = aimTarget.posY;
            }
            throwGrenade();
        } else if (params[5] == 5) {
            direction = params[17];
            params[2] = 0;
            advanceFrame(37, 1);
        } else if (params[5] == 8) {
            state = 145;
            advanceFrame(75, 1);
        } else if (params[5] == 9) {
            // Command 9 toggles throwAiming. Switching it off also hands the camera back to playerUnit.
            throwAiming = !throwAiming;
            if (throwAiming) {
                markerShown = true;
                if (aimTarget == null) {
                    placeMarker(10);
                } else if (GameController.approxLength((GameController.playerUnit.posX - aimTarget.posX),
                        (GameController.playerUnit.posY - aimTarget.posY)) <= 17920) {
                    marker.posX = aimTarget.posX;
                    marker.posY = aimTarget.posY;
                } else {
                    placeMarker(10);
                }
            } else {
                markerShown = false;
                landingShown = false;
                GameController.skipNextPaint = false;
                GameController.viewTarget = GameController.playerUnit;
            }
        } else {
            chooseMode();
            if (!isOutOfAmmo(gun) && needsReload(gun)) {
                state = 132;
                if (params[3] != 2 && params[3] != 1 && (gun[0] != 9 || !GameController.isHeld(11))) {
                    if (!inputLocked) {
                        stepFrame(1, -1);
                    }
                }
            }
        }
        params[5] = 0;
    }

    /**
     * Picks resumeCover, aiming or normal mode from params[18] and aimSteady. Only the hero can aim
     * or try a fresh turn.
     */
    private void chooseMode() {
        params[8] = 0;
        speed = 0;
        if (id == GameController.playerUnitId) {
            if (params[18] == 1) {
                if (aimSteady) {
                    startAiming(false);
                } else {
                    resumeCover();
                }
            } else if (aimSteady) {
                startAiming(true);
            } else {
                setNormalMode();
                tryTurn(true);
            }
        } else if (params[18] == 1) {
            resumeCover();
        } else {
            setNormalMode();
        }
        params[5] = 0;
    }

    /**
     * Once params[10] reaches 18, a unit whose gun[1] is below the limit for playerUnit's
     * type drops to state 132.
     */
    private void checkReload() {
        if (params[10] >= 18) {
            int heroType = GameController.playerUnit.gun[0];
            int limit = weaponTable[heroType][2];
            if (gun[1] < limit && !isOutOfAmmo(gun)) {
                state = 132;
                if (params[18] == 1) {
                    sprite.play(23, 1);
                } else if (params[3] != 2 && params[3] != 1 && (gun[0] != 9 || !GameController.isHeld(11))) {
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
     * there. speed becomes defaultSpeed when params[23] is 1, or when params[24] is 1 with
     * stateFlags bit 0x40 clear. Otherwise it becomes 1536.
     */
    final void setNormalMode() {
        clearCover();
        if (state != 128) {
            params[10] = 0;
        }
        state = 128;
        if (params[7] != 1 && ((gun[0] != 9 || !GameController.isHeld(11)) && health > 0) && !inputLocked) {
            stepFrame(1, -1);
        }
        velX = 0;
        velY = 0;
        if (params[23] != 1 && (params[24] != 1 || (stateFlags & 0x40) != 0)) {
            speed = 1536;
        } else {
            speed = defaultSpeed;
        }
    }

    /**
     * Keeps params[10] across states 133 and 134 and falls back to normal mode when no turn is
     * found. When params[19] is 6, the facing bit is set.
     */
    private void resumeCover() {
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
    private boolean fireAt(Unit other, int reason) {
        stealthMode = false;
        if (inputLocked) {
            if (reason == 3) {
                other.takeHit(this, 90001);
                return false;
            }
            // With input locked, only units whose posY + 25 is at or above playerUnit.posY can be
            // hit.
            if (other.posY + 25 > GameController.playerUnit.posY) {
                return false;
            }
        }
        if (params == null) {
            return false;
        }
        if (params[7] != 1) {
            GameController.hudFlags |= 0x2;
        }
        if (other.kind != 0 && params[7] != 1) {
            // Turns this unit toward the other and keeps that direction in params[15]. Kind 0
            // targets are skipped.
            params[15] = direction = directionTo(other.posX, other.posY, true);
        }
        int type = gun[0];
        int damage = weaponTable[type][1];
        switch (reason) {
            case 0:
                // The hero aborts the hit and re-chooses its mode when useWeapon refuses.
                if (params[7] != 1 && id == GameController.playerUnitId && !useWeapon(gun)) {
                    chooseMode();
                    return false;
                }
                state = 130;
                if (params[7] != 1) {
                    if (gun[0] != 8) {
                        if (gun[0] == 9) {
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
        // weaponTable[type][1].
        if (other.kind != 0x6 && other.kind != 0xb) {
            if (other.kind == 0) {
                raiseAlarm(this);
            }
        } else {
            int adjusted;
            if (GameController.difficulty == 3) {
                hitChance = hitChance * 100 / 100;
                // Scales the hit chance by the other unit's attack range as a percentage and
                // clamps it to 0..100. The result stays in hitChance, so it carries into later
                // hits.
                hitChance = hitChance * other.exposurePercent() / 100;
                if (hitChance < 0) {
                    hitChance = 0;
                } else if (hitChance > 100) {
                    hitChance = 100;
                }
                // Damage is carried times 100 until the division below. Example: table damage 40
                // and hitChance 50 give 2000; a 10% cut leaves 1800, and the division yields 18.
                int scaledDamage = damage * hitChance;
                if ((other.kind == 0xb && other.posY < posY) || (other.kind == 0x6 && other.state == 15)) {
                    scaledDamage /= 15;
                }
                // Directions run 0..7 and wrap, so a difference of 7 counts as adjacent. Facing
                // within one step of the other's direction cuts 5%, within one step of its reverse
                // ((d + 4) % 8) cuts 20%, and anything else cuts 10%.
                if (Math.abs(direction - other.direction) > 1 && Math.abs(direction - other.direction) != 7) {
                    if (Math.abs((other.direction + 4) % 8 - direction) > 1
                            && Math.abs((other.direction + 4) % 8 - direction) != 7) {
                        adjusted = scaledDamage - scaledDamage * 0xa / 100;
                    } else {
                        adjusted = scaledDamage - scaledDamage * 0x14 / 100;
                    }
                } else {
                    adjusted = scaledDamage - scaledDamage * 0x5 / 100;
                }
            } else {
                adjusted = damage * hitChance;
            }
            if ((damage = adjusted / 100) < 0) {
                damage = 0;
            }
            // While playerUnit.stateFlags holds 0x200000, a hit deals 99999 with full chance and
            // bumps the counter in levelStats[1]. fire clears the bit only after its
            // fireAt call, so the forced hit applies for that one update.
            if ((GameController.playerUnit.stateFlags & 0x200000) != 0) {
                GameController.levelStats[1] = (GameController.levelStats[1] + 1);
                damage = 99999;
                hitChance = 0x64;
            }
            // On difficulty 3 a roll above hitChance misses, and zero damage always misses.
            // params[14] records the outcome, which fire turns into spawn slot 3 or 0.
            if ((GameController.randomRange(0, 0x64) > hitChance
                    && GameController.difficulty == 3) || damage == 0) {
                params[14] = 0;
                damage = 0;
            } else {
                params[14] = 1;
            }
            // params[7] == 1 discards the caller's reason. canTarget, tested after it, forces reason 3
            // (it holds only while params[7] is 0).
            if (params[7] == 1) {
                reason = 0;
            }
            if (canTarget(other)) {
                reason = 3;
            }
            switch (reason) {
                // Reason 3 hands the other unit 90001 instead of damage, counts it in
                // levelStats[2] and reports no hit.
                case 3:
                    if (!inputLocked) {
                        state = 139;
                        stepFrame(57, 1);
                    }
                    other.takeHit(this, 90001);
                    GameController.levelStats[2] = (GameController.levelStats[2] + 1);
                    return false;
                default:
                    raiseAlarm(this);
                    if (id == GameController.playerUnitId) {
                    }
                    break;
            }
        }
        Unit partnerUnit;
        // A kind 6 unit in state 14 passes the damage to its partner unless the partner is kind 9.
        // The effect is played here, and false tells the caller to skip its own hit effects.
        if ((partnerUnit = (other.kind == 0x6 && other.state == 14) ? other.partner : null) != null
                && partnerUnit.kind != 9) {
            partnerUnit.takeHit(this, damage);
            if (params[7] == 1) {
                GameController.startSound(9);
            } else if (gun[0] != 8) {
                GameController.startSound(10);
            }
            return false;
        } else {
            if (damage > 0) {
                other.takeHit(this, damage);
            }
            return true;
        }
    }

    /**
     * Does nothing when useWeapon on grenades refuses. Shots start at (posX, bounds[1]) and aim
     * at landingMarker while landingShown is set, otherwise at marker.
     */
    private void throwGrenade() {
        stealthMode = false;
        if (gasGrenades) {
            GameController.playerUnit.stateFlags |= 0x8000;
        }
        if (!useWeapon(grenades)) {
            return;
        }
        if (params[3] == 1) {
            stepFrame(0x20, 1);
        } else {
            stepFrame(0x6, 1);
        }
        if (landingShown) {
            spawnGrenade(this, posX, bounds[1], landingMarker.posX, landingMarker.posY, direction);
        } else {
            spawnGrenade(this, posX, bounds[1], marker.posX, marker.posY, direction);
        }
        GameController.hudFlags |= 0x2;
    }

    /**
     * A positive actionDelay makes the unit re-choose a target instead of acting. The delay is not
     * counted down here.
     */
    private void fire() {
        if (actionDelay > 0) {
            chooseMode();
            return;
        }
        actionDelay = 0;
        if (throwAiming && id == GameController.playerUnitId) {
            throwGrenade();
            GameController.clearKeyStates();
            throwAiming = false;
            landingShown = false;
            GameController.chaseReset = true;
        } else {
            if (state == 132) {
                return;
            }
            // A non-zero low byte in levelSettings.params[1] drops aimTarget and suppresses shot
            // spawning.
            if ((GameController.levelSettings.params[1] & 0xFF) != 0) {
                aimTarget = null;
            }
            if (aimTarget != null && !throwAiming) {
                if (fireAt(aimTarget, params[11])) {
                    raiseAlarm(this);
                    if (params[7] == 1) {
                        GameController.startSound(9);
                    } else if (gun[0] != 8) {
                        GameController.startSound(10);
                    }
                    if (GameController.frameNumber % 2 == 1) {
                        marker.direction = 271;
                    }
                    int slot = params[14] == 1 ? 3 : 0;
                    if ((GameController.levelSettings.params[1] & 0xFF) == 0) {
                        aimTarget.spawnShot(this, aimTarget.posX, aimTarget.posY, slot, true);
                    }
                    params[16] = 1;
                }
            } else if (fireAt(marker, 0)) {
                raiseAlarm(this);
                if (params[7] == 1) {
                    GameController.startSound(9);
                } else if (gun[0] != 8) {
                    GameController.startSound(10);
                }
                int slot;
                if (params[7] == 1) {
                    slot = 6;
                } else if ((stateFlags & 0x80) != 0) {
                    slot = 4;
                } else {
                    slot = 0;
                }
                if ((GameController.levelSettings.params[1] & 0xFF) == 0) {
                    marker.spawnShot(this, marker.posX, marker.posY, slot, true);
                }
                params[16] = 1;
            }
        }
        // The 0x200000 bit is consumed here, after fireAt has read it, and leaves a delay of
        // 10 frames scaled by frameDelta.
        if ((GameController.playerUnit.stateFlags & 0x200000) != 0) {
            actionDelay = 10 * GameController.frameDelta;
            GameController.playerUnit.stateFlags &= ~0x200000;
        }
    }

    // Returns the direction (0, 4, 2 or 6) of a corridor at the given position, or -1 if there is none;
    // the matching bounding box is stored in coverBox.
    private int findCorridor(int px, int py) {
        // Positions carry 8 fractional bits, and probes are taken 12, 24 and 36 units away.
        // coverBox must be allocated before the first call. Directions are tried up, down,
        // right, left. The looser second set of checks runs only when none of the first four
        // match.
        int tx = px >> 8;
        int ty = py >> 8;
        int result = -1;
        int upOk = GameController.isBlocked(tx, ty, 0x40)
                && (GameController.isBlocked(tx, ty - 0xc, 0x8)
                || ((GameController.isBlocked(tx, ty - 0x18, 0x8)
                && GameController.isBlocked(tx, ty - 0xc, 0x40))
                || (GameController.isBlocked(tx, ty - 0x24, 0x8)
                && GameController.isBlocked(tx, ty - 0x18, 0x40))))
                && (GameController.isBlocked(tx - 0xc, ty, 0x40)
                || GameController.isBlocked(tx + 0xc, ty, 0x40))
                && !GameController.isBlocked(tx, ty + 0xc, 0x8) ? 1 : 0;
        int downOk = GameController.isBlocked(tx, ty, 0x40)
                && (GameController.isBlocked(tx, ty + 0xc, 0x8)
                || ((GameController.isBlocked(tx, ty + 0x18, 0x8)
                && GameController.isBlocked(tx, ty + 0xc, 0x40))
                || (GameController.isBlocked(tx, ty + 0x24, 0x8)
                && GameController.isBlocked(tx, ty + 0x18, 0x40))))
                && (GameController.isBlocked(tx - 0xc, ty, 0x40)
                || GameController.isBlocked(tx + 0xc, ty, 0x40))
                && !GameController.isBlocked(tx, ty - 0xc, 0x8) ? 1 : 0;
        int rightOk = GameController.isBlocked(tx, ty, 0x40)
                && (GameController.isBlocked(tx + 0xc, ty, 0x8)
                || ((GameController.isBlocked(tx + 0x18, ty, 0x8)
                && GameController.isBlocked(tx + 0xc, ty, 0x40))
                || (GameController.isBlocked(tx + 0x24, ty, 0x8)
                && GameController.isBlocked(tx + 0x18, ty, 0x40))))
                && (GameController.isBlocked(tx, ty - 0xc, 0x40)
                || GameController.isBlocked(tx, ty + 0xc, 0x40))
                && !GameController.isBlocked(tx - 0xc, ty, 0x8) ? 1 : 0;
        int leftOk = GameController.isBlocked(tx, ty, 0x40)
                && (GameController.isBlocked(tx - 0xc, ty, 0x8)
                || ((GameController.isBlocked(tx - 0x18, ty, 0x8)
                && GameController.isBlocked(tx - 0xc, ty, 0x40))
                || (GameController.isBlocked(tx - 0x24, ty, 0x8)
                && GameController.isBlocked(tx - 0x18, ty, 0x40))))
                && (GameController.isBlocked(tx, ty - 0xc, 0x40)
                || GameController.isBlocked(tx, ty + 0xc, 0x40))
                && !GameController.isBlocked(tx + 0xc, ty, 0x8) ? 1 : 0;
        if (upOk != 0) {
            result = 0;
            // Box offsets are fixed point: 0xc00 is 12 units and 0x2400 is 36. Example: px =
            // 0x3000 spans x 0x2400..0x5400.
            coverBox[0] = px - 0xc00;
            coverBox[1] = py;
            coverBox[2] = px + 0x2400;
            coverBox[3] = py + 0xc00;
        } else if (downOk != 0) {
            result = 4;
            coverBox[0] = px - 0xc00;
            coverBox[1] = py;
            coverBox[2] = px + 0x2400;
            coverBox[3] = py + 0xc00;
        } else if (rightOk != 0) {
            result = 2;
            coverBox[0] = px;
            coverBox[1] = py - 0xc00;
            coverBox[2] = px + 0x2400;
            coverBox[3] = py + 0xc00;
        } else if (leftOk != 0) {
            result = 6;
            coverBox[0] = px;
            coverBox[1] = py - 0xc00;
            coverBox[2] = px + 0x2400;
            coverBox[3] = py + 0xc00;
        } else {
            int upCorridor = GameController.isBlocked(tx, ty - 0xc, 0x8)
                    && GameController.isBlocked(tx, ty + 0xc, 0xe)
                    && GameController.isBlocked(tx, ty, 0x40)
                    && (GameController.isBlocked(tx - 0xc, ty, 0x40)
                    || GameController.isBlocked(tx + 0xc, ty, 0x40)) ? 1 : 0;
            int downCorridor = GameController.isBlocked(tx, ty + 0xc, 0x8)
                    && GameController.isBlocked(tx, ty - 0xc, 0xe)
                    && GameController.isBlocked(tx, ty, 0x40)
                    && (GameController.isBlocked(tx - 0xc, ty, 0x40)
                    || GameController.isBlocked(tx + 0xc, ty, 0x40)) ? 1 : 0;
            int rightCorridor = GameController.isBlocked(tx + 0xc, ty, 0x8)
                    && GameController.isBlocked(tx - 0xc, ty, 0xe)
                    && GameController.isBlocked(tx, ty, 0x40)
                    && (GameController.isBlocked(tx, ty - 0xc, 0x40)
                    || GameController.isBlocked(tx, ty + 0xc, 0x40)) ? 1 : 0;
            int leftCorridor = GameController.isBlocked(tx - 0xc, ty, 0x8)
                    && GameController.isBlocked(tx + 0xc, ty, 0xe)
                    && GameController.isBlocked(tx, ty, 0x40)
                    && (GameController.isBlocked(tx, ty - 0xc, 0x40)
                    || GameController.isBlocked(tx, ty + 0xc, 0x40)) ? 1 : 0;
            if (upCorridor != 0) {
                result = 0;
                coverBox[0] = px - 0xc00;
                coverBox[1] = py;
                coverBox[2] = (px + 0x2400);
                coverBox[3] = (py + 0xc00);
            } else if (downCorridor != 0) {
                result = 4;
                coverBox[0] = px - 0xc00;
                coverBox[1] = py;
                coverBox[2] = (px + 0x2400);
                coverBox[3] = (py + 0xc00);
            } else if (rightCorridor != 0) {
                result = 2;
                coverBox[0] = px;
                coverBox[1] = py - 0xc00;
                coverBox[2] = (px + 0x2400);
                coverBox[3] = (py + 0xc00);
            } else if (leftCorridor != 0) {
                result = 6;
                coverBox[0] = px;
                coverBox[1] = py - 0xc00;
                coverBox[2] = (px + 0x2400);
                coverBox[3] = (py + 0xc00);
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
        if (gun[0] == 0x9
                && (GameController.isHeld(0xb)
                || GameController.isHeld(0x5))) {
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
                    || GameController.isHeld(0xb)
                    || GameController.isReleased(0x5)) {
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
                setSpeed(0);
            }
            // params[17] keeps the turn direction for checkRelease and for command 5 in runCommand.
            params[17] = corner;
            params[6] = corner;
            direction = corner;
            if (params[18] == 0) {
                params[6] = corner;
                direction = corner;
            }
            // Flag 0x80 under the unit selects state 134 instead of 133. Both play sequence 23.
            if (GameController.isBlocked(tx, ty, 0x80)) {
                sprite.play(23, 1);
                state = 134;
            } else {
                sprite.play(23, 1);
                state = 133;
            }
            // With params[18] set to 1, chooseMode calls resumeCover next time.
            params[18] = 1;
            return true;
        }
        return false;
    }

    /**
     * For the direction in params[17], this needs its key to be ready. The cell 48 units away must
     * be free of 0x8 and 0xe. There must be a 0x8 cell 12 units ahead and a 0x40 cell 24 units
     * ahead horizontally or 36 vertically. On success it queues command 5 for runCommand and enters
     * state 138. Any other value of params[17] always returns false.
     */
    private boolean checkRelease() {
        int tx = posX >> 8;
        int ty = posY >> 8;
        int dx = 0;
        int dy = 0;
        switch (params[17]) {
            case 0:
                if (!GameController.isKeyReadyAfter(0, GameController.frameInterval)) {
                    return false;
                }
                dy = -12;
                break;
            case 2:
                if (!GameController.isKeyReadyAfter(2, GameController.frameInterval)) {
                    return false;
                }
                dx = 12;
                break;
            case 4:
                if (!GameController.isKeyReadyAfter(4, GameController.frameInterval)) {
                    return false;
                }
                dy = 12;
                break;
            case 6:
                if (!GameController.isKeyReadyAfter(6, GameController.frameInterval)) {
                    return false;
                }
                dx = -12;
                break;
            default:
                break;
        }
        if (!GameController.isBlocked(tx + (dx << 2), ty + (dy << 2), 0x8)
                && !GameController.isBlocked(tx + (dx << 2), ty + (dy << 2), 0xe)) {
            int alongX = params[17] == 2 || params[17] == 6 ? 1 : 0;
            int alongY = params[17] == 0 || params[17] == 4 ? 1 : 0;
            if ((GameController.isBlocked(tx + dx, ty + dy, 0x8)
                    && (GameController.isBlocked(tx + (dx << 1), ty + (dy << 1), 0x40) && alongX != 0
                    || GameController.isBlocked(tx + (dx * 3), ty + (dy * 3), 0x40) && alongY != 0)) != false) {
                params[5] = 0x5;
                state = 138;
                direction = params[17];
                return true;
            }
        }
        return false;
    }

    private void clearCover() {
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
     * Types 2 and 8 read grenades, and every other type reads gun.
     */
    public final int addAmmo(int index, int type) {
        if (type == 2) {
            return applyDelta(grenades, index, type);
        } else if (type == 8) {
            return applyDelta(grenades, index, type);
        } else {
            return applyDelta(gun, index, type);
        }
    }

    /**
     * Only the upper bound is clamped, so a negative amount can take health below zero.
     */
    public final void heal(int amount) {
        health += amount;
        if (health > maxHealth) {
            health = maxHealth;
        }
        GameController.hudFlags |= 0x20;
    }

    /**
     * Each call raises playerScore, scales maxHealth by (100 + 10 * score) / 100 and refills
     * health. A score of 3 turns 200 into 260. Multiplying before dividing keeps the fraction that
     * integer division would drop.
     */
    public final void raiseMaxHealth() {
        GameController.playerScore++;
        maxHealth *= (100 + 10 * GameController.playerScore);
        maxHealth /= 100;
        health = maxHealth;
        GameController.playerBest = GameController.playerScore;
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
                stepY = -coverSpeed;
                offY = -12;
                break;
            case 2:
                stepX = coverSpeed;
                offX = 12;
                break;
            case 4:
                stepY = coverSpeed;
                offY = 12;
                break;
            case 6:
                stepX = -coverSpeed;
                offX = -12;
                break;
            default:
                break;
        }

        int probeX = GameController.fromFixed(this.posX + 3 * stepX);
        int probeY = GameController.fromFixed(this.posY + 3 * stepY);
        boolean early = this.sprite.getSequence() <= 29;
        boolean wallAhead = GameController.isBlocked(GameController.fromFixed(this.posX) + offX, GameController.fromFixed(this.posY) + offY, 8) || GameController.isBlocked(GameController.fromFixed(this.posX) + (offX << 1), GameController.fromFixed(this.posY) + (offY << 1), 8);
        // Succeeds only when the point three coverSpeed steps ahead lacks flags 88, the sprite
        // sequence is 29 or lower, and neither point 12 or 24 units ahead has flag 8.
        if (!GameController.isBlocked(probeX, probeY, 88) && early && !wallAhead) {
            this.state = 145;
            this.setFrameIndex(75, 1);
            return true;
        } else {
            return false;
        }
    }

    private void startAiming(boolean firstVariant) {
        aimLineShown = true;
        if (GameController.playerUnit.aimTarget != null) {
            this.direction = this.directionTo(GameController.playerUnit.aimTarget.posX, GameController.playerUnit.aimTarget.posY, false);
        }

        if (firstVariant) {
            this.stepFrame(149, 1);
        } else {
            this.stepFrame(154, 1);
        }

        this.state = 147;
        FrameSource frames = characterSprites[GameController.playerUnit.spriteIndex];
        SoundManager playerSprite = GameController.playerUnit.sprite;
        int frameId = frames.lookupFrame(playerSprite.getSequence(), playerSprite.getFrame());
        // muzzleX and muzzleY are static, so the last unit to start aiming sets them for every
        // unit.
        muzzleX = frames.getOffsetX(frameId, 2);
        muzzleY = frames.getOffsetY(frameId, 2);
        // mirrored sprites flip the horizontal offset
        muzzleX = (playerSprite.flipFlags & 1) != 0 ? -muzzleX : muzzleX;
    }

    /**
     * The refill waits until rechargeDelay runs out. After drainEnergy sets it to 100, 20 calls pass
     * before energy rises by 12 per call, capped at 500. Each refill step sets bit 6 of hudFlags.
     */
    public final void rechargeEnergy() {
        this.rechargeDelay -= 5;
        if (this.rechargeDelay < 0) {
            this.rechargeDelay = 0;
        }

        if (this.rechargeDelay == 0 && this.energy < 500) {
            this.energy += 12;
            if (this.energy > 500) {
                this.energy = 500;
            }

            GameController.hudFlags |= 1 << 6;
        }

    }

    /**
     * Draws 3 energy per call and never goes below 0. Emptying clears stealthMode and sets
     * rechargeDelay to 100, which holds back the refill in rechargeEnergy.
     */
    public final void drainEnergy() {
        GameController.hudFlags |= 1 << 6;
        this.energy -= 3;
        if (this.energy < 0) {
            this.energy = 0;
        }

        if (this.energy == 0) {
            stealthMode = false;
            this.rechargeDelay = 100;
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
        if ((alarmSource == null || alarmSource != this) && alarmPoint != null) {
            int dist = GameController.vectorLength(GameController.vectorDifference(alarmPoint, new int[]{this.posX, this.posY}));
            if (alarmTimer > 0 && dist < 33792) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters here: seeing the player outranks the alarm or a downed group member, and both
     * outrank patrolling.
     */
    private void think() {
        // Bit 27 (134217728) marks units close to the player with a clear line. seesPlayer checks
        // it while stealthMode.
        if (this.nearPlayer(6144)) {
            this.stateFlags |= 134217728;
        }

        if (this.seesPlayer()) {
            this.resetCounters();
            if (this.hasStopFlag()) {
                this.applyAction(16);
            } else if (this.canReachPost()) {
                this.applyAction(14);
            } else {
                this.applyAction(2);
            }
        } else if (this.inAlarmRange() || this.isGroupMemberDown(this.params[5])) {
            this.startAction();
        } else {
            // reached the current waypoint: advance along the patrol route
            if (this.currentWaypoint != null && this.pointInRect(this.currentWaypoint.posX, this.currentWaypoint.posY, this.getHitBounds())) {
                this.resetCounters();
                this.runActionCode(this.actionIndex);
                // The route wraps back to waypoint 0 after waypoint waypointCount - 1, so waypoints
                // needs waypointCount entries.
                if (this.waypointIndex < this.waypointCount - 1) {
                    ++this.waypointIndex;
                    ++this.actionIndex;
                } else {
                    this.waypointIndex = 0;
                    this.actionIndex = 0;
                }

                this.currentWaypoint = this.findById(this.waypoints[this.waypointIndex]);
                this.syncPosition(this.waypoints[this.waypointIndex]);
            }

            int[] waypoint = this.getPosition(this.waypoints[this.waypointIndex]);
            int x = this.posX;
            int y = this.posY;
            int speed = this.params[10];
            int[] step = GameController.vectorDifference(waypoint, new int[]{x, y});
            GameController.normalizeVector(step);
            // Step length scales with frameDelta: speed 8 and frameDelta 64 give 8 * 10 * 64 >> 10
            // = 5.
            GameController.scaleVector(speed * 10 * GameController.frameDelta >> 10, step);
            this.velX = step[0];
            this.velY = step[1];
            this.move(false);
            this.resetCounters();
            this.direction = (byte) GameController.directionCode(waypoint, new int[]{this.posX, this.posY});
            this.applyAction(3);
        }

    }

    /**
     * A player in state 147 inside a flag-64 cell is noticed only along a clear flag-8 line. While
     * stealthMode, only units that already have bit 27 can notice the player.
     */
    private boolean seesPlayer() {
        if ((GameController.playerUnit.state != 147 || !GameController.isBlocked(GameController.playerUnit.posX >> 8, GameController.playerUnit.posY >> 8, 64) || GameController.isPathClear(this.posX >> 8, this.posY >> 8, GameController.playerUnit.posX >> 8, GameController.playerUnit.posY >> 8, 8))
                && (!stealthMode || (this.stateFlags & 134217728) != 0)
                && !GameController.invisibleCheat) {
            this.alertLevel = 0;
            int baseRange = 50;
            boolean alwaysChase = false;
            if ((GameController.levelSettings.params[1] & 255) != 0) {
                baseRange = 500;
                alwaysChase = true;
            }

            // 50 * 3072 = 153600, which is 600 after >> 8. The range becomes 500 * 3072 when the
            // low byte of levelSettings.params[1] is set, and wounded units double it.
            int range = baseRange * 3072;
            if (this.health < this.maxHealth) {
                range <<= 1;
            }

            for (int k = 0; k < 1; ++k) {
                int dist;
                if (GameController.playerUnit != null
                        && GameController.playerUnit.state != 1
                        && (((dist = GameController.approxLength(GameController.playerUnit.posX - this.posX,
                        GameController.playerUnit.posY - this.posY))
                        < range
                        && this.canChaseActor(GameController.playerUnit))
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
     * Every refusal after the early checks also clears sightedTarget. Only targets with the same
     * floorLevel can be chased.
     */
    private boolean canChaseActor(Unit target) {
        if (GameController.invisibleCheat) {
            return false;
        } else if (target == GameController.playerUnit
                && GameController.playerUnit.params[24] == 1
                && (GameController.playerUnit.stateFlags & 64) == 0
                && globalTimer == 0) {
            return false;
        } else if (target == null) {
            return false;
        } else if (this.floorLevel != target.floorLevel) {
            return false;
        } else {
            boolean onScreen = this.isOnScreen();
            // An off-screen unit chases only with stateFlags bit 4 or once globalTimer reaches 50,
            // and never while it has status flag 32.
            if (!onScreen && (this.stateFlags & 4) == 0 && globalTimer < 50) {
                this.sightedTarget = null;
                return false;
            } else if (!onScreen && this.hasFlag(32)) {
                this.sightedTarget = null;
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
                if (GameController.isWithinRange(this.posX, this.posY, targetX, targetY, range)) {
                    if (alerted) {
                        inView = true;
                    } else {
                        // target must lie ahead or diagonally ahead
                        int bearing = GameController.directionCodeBetween(targetX, targetY, this.posX, this.posY);
                        int right = (this.direction + 1) % 8;
                        int left = (this.direction + 7) % 8;
                        inView = bearing == this.direction || bearing == right || bearing == left;
                    }
                } else {
                    inView = false;
                }

                if (!inView) {
                    this.sightedTarget = null;
                    return false;
                } else if (!GameController.isPathClear(this.posX >> 8, this.posY >> 8, targetX >> 8, targetY >> 8, 4)) {
                    this.sightedTarget = null;
                    return false;
                } else if (this.isBehindCover(target) && globalTimer == 0) {
                    this.sightedTarget = null;
                    return false;
                } else {
                    // Bit 8192 limits the animation reset to the first successful check while the
                    // bit is unset, rather than every frame.
                    if ((this.stateFlags & 8192) == 0) {
                        this.stepFrame(0, -1);
                        this.stateFlags |= 8192;
                    }

                    this.sightedTarget = target;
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

    private void runActionCode(int index) {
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
        this.actionWait = this.actionTiming[index];
    }

    private boolean pickWeapon(Unit target, boolean force) {
        if (target == null) {
            return false;
        }
        if (!force && !this.canChaseActor(target)) {
            return false;
        }

        int dist = GameController.approxLength(target.posX - this.posX, target.posY - this.posY);
        // Halving the distance lets wounded units, and ids 366 and 367 on level 2, fire from twice
        // as far.
        if (this.health < this.maxHealth || GameController.levelCounter == 2 && (this.id == 366 || this.id == 367)) {
            dist /= 2;
        }

        int primaryRange = weaponTable[this.primaryWeapon[0]][4];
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
        if (this.secondaryWeapon != null) {
            altRange = weaponTable[this.secondaryWeapon[0]][4];
        }

        int[] chosen;
        pick:
        {
            if (this.hasFlag(8) && this.secondaryWeapon != null) {
                if (GameController.elapsedAtLeast(this.lastThrowTick, 15) && dist < altRange) {
                    chosen = this.secondaryWeapon;
                    break pick;
                }
            } else if (this.secondaryWeapon != null && this.isBehindCover(target) && GameController.elapsedAtLeast(this.lastThrowTick, 30) && dist < altRange && GameController.elapsedAtLeast(GameController.playerUnit.params[4], 80) && this.hasFlag(8)) {
                chosen = this.secondaryWeapon;
                break pick;
            }

            // Out of primary range, a target with params[7] == 1 gets the primary weapon only when
            // this unit is above it (smaller y). Otherwise it gets secondaryWeapon, which may be null.
            chosen = dist < primaryRange
                    ? this.primaryWeapon
                    : target.params[7] == 1
                    ? this.posY < target.posY
                    ? this.primaryWeapon
                    : this.secondaryWeapon
                    : null;
        }

        this.currentWeapon = chosen;
        // With no choice made, currentWeapon falls back to primaryWeapon, yet the call still reports
        // failure.
        if (this.currentWeapon == null) {
            this.currentWeapon = this.primaryWeapon;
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
        if ((player = GameController.playerUnit) == null) {
            return false;
        } else if (this.isWithinRange(player.posX, player.posY) && this.priority <= player.priority) {
            return GameController.isPathClear(this.posX >> 8, this.posY >> 8, player.posX >> 8, player.posY >> 8, 8);
        } else {
            return false;
        }
    }

    private void enterHomeMode() {
        this.attackMode = 2;
        this.stepFrame(152, 1);
        this.hitTime = GameController.frameNumber;
    }

    private void enterPursueMode() {
        this.attackMode = 0;
        // With no unit pursued yet, the player is used as the one to face.
        if (this.lastPursued == null) {
            this.lastPursued = GameController.playerUnit;
        }

        this.direction = (byte) GameController.directionCodeBetween(this.lastPursued.posX, this.lastPursued.posY, this.posX, this.posY);
        this.hitTime = GameController.frameNumber;
    }

    private boolean attackTarget(Unit target) {
        if (!this.useWeapon(this.currentWeapon)) {
            return false;
        }

        int weapon;
        if ((weapon = this.currentWeapon[0]) != 14) {
            // facing the same way as the target doubles the damage
            if (this.direction == target.direction
                    || this.direction == (target.direction + 7) % 8
                    || this.direction == (target.direction + 1) % 8) {
                // Example: a base damage of 30 becomes 60.
                int damage = weaponTable[weapon][1] * 200 / 100;
                this.shootAt(this.posX, this.posY, target, damage, this.aimBonus);
            } else {
                this.shootAt(this.posX, this.posY, target, weaponTable[weapon][1], this.aimBonus);
            }

            this.raiseAlarm(this);

            if (this.kind == 11) {
                GameController.startSound(15);
            } else if (GameController.playerUnit.health <= 0) {
                GameController.stopCurrentSound();
                if ((GameController.levelSettings.params[1] & 255) != 0) {
                    GameController.startSound(8);
                } else {
                    GameController.startSound(12);
                }
            } else {
                GameController.startSound(9);
            }
        } else {
            // Weapon 14 lands within 1024 units of the target (4 after >> 8). This is the only
            // path that updates lastThrowTick, which pickWeapon measures its delays from.
            this.spawnGrenade(this, this.posX, this.bounds[1], target.posX + GameController.randomRange(-1024, 1024), target.posY + GameController.randomRange(-1024, 1024), this.direction);
            this.lastThrowTick = GameController.frameNumber;
        }

        return true;
    }

    private void shootAt(int fromX, int fromY, Unit target, int damage, int hitChance) {
        // The aim point is target.posY - 5 before the shift. A blocked sweep leaves its stop cell
        // in tmpPoint, in shifted-down units.
        if (!GameController.sweepLine(this.posX >> 8, this.posY >> 8, target.posX >> 8, target.posY - 5 >> 8, 4, tmpPoint)) {
            // line blocked: the shot lands where the sweep stopped
            tmpPoint[0] <<= 8;
            tmpPoint[1] <<= 8;
            this.spawnShot(this, tmpPoint[0], tmpPoint[1], 4, true);
        } else {
            if (target != null && target.kind == 5 && this.isBehindCover(target)) {
                int targetX = target.posX;
                int targetY = target.posY;
                // fromX and fromY are used only on this path.
                GameController.lineIntersectsRect(this.coverBox, fromX, fromY, targetX, targetY);
            } else {
                if (target != null && (target.velX != 0 || target.velY != 0)) {
                    // Example: a hit chance of 80 halves to 40 against a moving target, then drops
                    // to 20 when exposurePercent returns 50.
                    hitChance = hitChance * 50 / 100;
                }

                if (target != null) {
                    hitChance = hitChance * target.exposurePercent() / 100;
                }

                if (this.partner != null) {
                    hitChance = hitChance * 100 / 100;
                }

                if (target != null && GameController.randomRangeInclusive(0, 100) <= hitChance) {
                    target.takeHit(this, damage);
                    if (target != null && target.kind == 5) {
                        tmpPoint[0] = target.posX;
                        tmpPoint[1] = target.posY - 30 * 256;
                        this.spawnShot(this, tmpPoint[0], tmpPoint[1], 3, true);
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
    private boolean isBehindCover(Unit target) {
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

	/**
	 * Fires a shot along the unit's facing. It lands at the weapon's range less up to 60 pixels,
	 * or where sweepLine stops at a wall. Returns false without firing when useWeapon rejects
	 * currentWeapon.
	 */
	private boolean fireAlongFacing() {
		if (!useWeapon(this.currentWeapon)) {
			return false;
		}
		int weaponIndex = this.currentWeapon[0];
		int reach = GameController.randomRange(-15360, 0) + weaponTable[weaponIndex][4];
		int newX = 0;
		int newY = 0;
		if (this.kind == 11) {
			// reach scaled per mille by the cosine of the 32-way direction
			int x = this.posX;
			int dir = this.direction;
			int sign;
			if (dir < 16) {
				sign = 1;
			} else {
				sign = -1;
			}
			if ((dir == 1) || (dir == 15) || (dir == 31) || (dir == 17)) {
				x += reach * 195 / 1000 * sign;
			} else if ((dir == 2) || (dir == 14) || (dir == 30) || (dir == 18)) {
				x += reach * 383 / 1000 * sign;
			} else if ((dir == 3) || (dir == 13) || (dir == 29) || (dir == 19)) {
				x += reach * 556 / 1000 * sign;
			} else if ((dir == 4) || (dir == 12) || (dir == 28) || (dir == 20)) {
				x += reach * 707 / 1000 * sign;
			} else if ((dir == 5) || (dir == 11) || (dir == 27) || (dir == 21)) {
				x += reach * 831 / 1000 * sign;
			} else if ((dir == 6) || (dir == 10) || (dir == 26) || (dir == 22)) {
				x += reach * 923 / 1000 * sign;
			} else if ((dir == 7) || (dir == 9) || (dir == 25) || (dir == 23)) {
				x += reach * 981 / 1000 * sign;
			} else if ((dir == 8) || (dir == 24)) {
				// Directions 0 and 16 match no branch, so x is unchanged for straight up and down.
				x += reach * 1000 / 1000 * sign;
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
				y += reach * 981 / 1000 * sign2;
			} else if ((dir2 == 2) || (dir2 == 14) || (dir2 == 30) || (dir2 == 18)) {
				y += reach * 924 / 1000 * sign2;
			} else if ((dir2 == 3) || (dir2 == 13) || (dir2 == 29) || (dir2 == 19)) {
				y += reach * 831 / 1000 * sign2;
			} else if ((dir2 == 4) || (dir2 == 12) || (dir2 == 28) || (dir2 == 20)) {
				y += reach * 707 / 1000 * sign2;
			} else if ((dir2 == 5) || (dir2 == 11) || (dir2 == 27) || (dir2 == 21)) {
				y += reach * 556 / 1000 * sign2;
			} else if ((dir2 == 6) || (dir2 == 10) || (dir2 == 26) || (dir2 == 22)) {
				y += reach * 383 / 1000 * sign2;
			} else if ((dir2 == 7) || (dir2 == 9) || (dir2 == 25) || (dir2 == 23)) {
				y += reach * 195 / 1000 * sign2;
			} else if ((dir2 == 0) || (dir2 == 16)) {
				y += reach * 1000 / 1000 * sign2;
			}
			newY = y;
		} else {
			newX = advanceX(this.posX, direction, reach);
			newY = advanceY(this.posY, direction, reach);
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
		raiseAlarm(this);
		if (this.kind == 11) {
			GameController.startSound(15);
		} else {
			GameController.startSound(9);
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
			this.hitTime = GameController.frameNumber;
			this.lastSightTick = GameController.frameNumber;
			// With no target lock the unit uses sequence 3 and has no target; otherwise it targets
			// playerUnit.
			if (this.alertLevel <= 0) {
				this.attackMode = 3;
				this.lastMoveTick = GameController.frameNumber;
				this.lastPursued = null;
				break;
			}
			this.attackMode = 0;
			this.lastPursued = GameController.playerUnit;
			break;
		case 3:
			this.state = 3;
			this.stepFrame(86, -1);
			break;
		case 4: {
			Unit target = this.lastPursued;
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
			// lastHitter is static and holds the unit last passed to takeHit, not necessarily
			// this unit's own attacker.
			if (lastHitter != null) {
				// knock the unit away from its attacker
				int[] push = GameController.vectorDifference(new int[] { this.posX, this.posY },
						new int[] { lastHitter.posX, lastHitter.posY });
				GameController.normalizeVector(push);
				GameController.scaleVector(knockbackSpeed, push);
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
			setActive(alertIconUnit, false);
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
			this.lastMoveTick = GameController.frameNumber;
			break;
		case 12:
		case 13:
			if (this.canReach(this.destination)) {
				this.state = action;
				this.stepFrame(10, -1);
			}
			break;
		case 14:
			// A stored stand point away from the current position makes the unit walk there first
			// (action 15) before acting.
			if ((this.standPoint == null) ? false
					: ((this.standPoint[0] != this.posX) || (this.standPoint[1] != this.posY))) {
				this.applyAction(15);
				break;
			}
			this.state = 14;
			this.lastPursued = GameController.playerUnit;
			if (this.lastPursued != null) {
				this.direction = (byte) GameController.directionCodeBetween(this.lastPursued.posX, this.lastPursued.posY,
						this.posX, this.posY);
			}
			this.stepFrame(159, 1);
			this.partner = this.post;
			this.partnerTicks = 0;
			break;
		case 15:
			this.lastPursued = GameController.playerUnit;
			if (this.canReach(this.standPoint)) {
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
		if ((action != 6 && action != 17) && isActive(alertIconUnit) && alertIcon != null
				&& alertIcon.getSequence() == 2) {
			setActive(alertIconUnit, false);
		}
	}

	private void takeHit(Unit attacker, int amount) {
		// The unit held in playerUnit ignores hits while in state 138 or 145.
		if (this == GameController.playerUnit) {
			if ((this.state == 138) || (this.state == 145)) {
				return;
			}
		}
		lastHitter = attacker;
		this.takeDamage(amount);
	}

	private void takeDamage(int amount) {
		if (hitImmunity > 0) {
			return;
		}
		// lastDamage keeps the unscaled amount. Hits during immunity do not update it.
		this.lastDamage = amount;
		// scale by difficulty and unit kind
		switch (GameController.difficulty) {
		case 1:
			if ((this.kind == 5) || (this.kind == 7)) {
				amount = amount * 20 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				amount = amount * 90 / 100;
			}
			break;
		case 2:
			if ((this.kind == 5) || (this.kind == 7)) {
				amount = amount * 50 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				amount = amount * 90 / 100;
			}
			break;
		case 3:
			if ((this.kind == 5) || (this.kind == 7)) {
				amount = amount * 100 / 100;
			} else if ((this.kind == 6) || (this.kind == 11)) {
				amount = amount * 60 / 100;
			}
			break;
		default:
			break;
		}
		applyDamage(amount);
	}

	/**
	 * Greedy grid search from this unit's cell to dest. On success it stores the route in pathCells
	 * and its header in pathProgress. pathProgress must already hold at least 7 entries.
	 */
	public final boolean canReach(int[] dest) {
		if (dest == null) {
			return false;
		}
		// After a failed search, retryTicks stores that frame, and no new search runs until 100
		// has elapsed. Values of 0 and -1 skip the wait.
		if ((this.retryTicks > 0)) {
			if (!GameController.elapsedAtLeast(retryTicks, 100)) {
				return false;
			}
		}
		if (this.kind == 6) {
			// Kind 6 never moves while params[7] is between 1 and 8999.
			if ((this.params[7] > 0) && (params[7] < 9000)) {
				return false;
			}
		}
		int sourceX = GameController.fromFixed(this.posX);
		int sourceY = GameController.fromFixed(this.posY);
		int targetX = GameController.fromFixed(dest[0]);
		int targetY = GameController.fromFixed(dest[1]);
		// visitedCount is the count of visited cells in visitedCells, reset for each search.
		visitedCount = 0;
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
					visitedCells[visitedCount++] = x << 16 | y;
					short minCost = 9999;
					int found = 0;
					for (short i = 0; i < neighbourCount; i++) {
						short x2 = (short) (x + stepDx[i]);
						short y2 = (short) (y + stepDy[i]);
						if (isWalkable(x2, y2)) {
							int key = x2 << 16 | y2;
							int visited = 0;
							for (int i1 = 0; i1 < visitedCount; i1++) {
								if (visitedCells[i1] == key) {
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
				this.retryTicks = GameController.frameNumber;
			}
			return false;
		}
		if (result == 1) {
			this.retryTicks = -1;
		} else if (result == 3) {
			this.retryTicks = 0;
		}
		this.pathCells = routeCells;
		routeCells = null;
		// Header layout: -1, 0, 0, then start x/y and goal x/y in fixed point.
		this.pathProgress[0] = -1;
		this.pathProgress[1] = 0;
		this.pathProgress[2] = 0;
		this.pathProgress[3] = this.posX;
		this.pathProgress[4] = this.posY;
		this.pathProgress[5] = dest[0];
		this.pathProgress[6] = dest[1];
		return true;
	}

	private boolean startAction() {
		if (hasFlag(16)) {
			applyAction(2);
		} else {
			// A unit already acting on a locked target refuses to start, and the method returns
			// false.
			if (((this.state == 10) || (this.state == 4) || (this.state == 12) || (this.state == 13))
					&& this.alertLevel > 0 && GameController.playerUnit != null) {
				return false;
			}
			resetCounters();
			direction = (byte) GameController.directionCode(alarmPoint, new int[] { this.posX, this.posY });
			applyAction(10);
			this.actionWait = 2 * sprite.getSpeed();
			if (alarmSource != null && alarmSource.kind == 5) {
				this.actionWait = 100;
			} else if (alarmSource != null && alarmSource.kind == 6 && alarmSource.sightedTarget != null) {
				this.direction = (byte) GameController.directionCodeBetween(alarmSource.sightedTarget.posX,
						alarmSource.sightedTarget.posY, this.posX, this.posY);
				this.actionWait = 100;
			}
			// This overrides the frame set by applyAction(10).
			this.stepFrame(96, -1);
			if ((this.stateFlags & 0x2000) == 0) {
				this.markAlerted(1);
			}
			globalTimer = 100;
		}
		return true;
	}

	public final boolean canReachPost() {
		if (!hasFlag(4)) {
			return false;
		}
		if ((!this.findNearbyPoint(this.post))) {
			return false;
		}
		return true;
	}

	/**
	 * Finds a walkable point beside other and stores it in standPoint, which is allocated once
	 * and reused. When this returns false, standPoint may still hold a rejected point.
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
			this.post = null;
			return false;
		}
		if (this.standPoint == null) {
			this.standPoint = new int[2];
		}
		int[] result;
		if ((other.kind == 9)) {
			GameController.copyVector(this.standPoint, new int[] { other.posX, other.posY });
			if (isWalkable((this.standPoint[0] >> 8) / 12, (this.standPoint[1] >> 8) / 12)) {
				result = this.standPoint;
			} else {
				result = null;
			}
		} else {
			// A positive params[2] makes the unit approach from the side; otherwise it approaches
			// from above or below, compared against playerUnit's x or y.
			int status = (other.params[2] > 0 ? 0 : 1);
			int i = (status == 0 ? GameController.playerUnit.posX : GameController.playerUnit.posY);
			int j = (status == 0 ? GameController.playerUnit.posX : GameController.playerUnit.posY);
			if (status == 0) {
				// This rounds the frame down to a multiple of 4, so frame 7 uses frame 4.
				int offset = other.baseSequence / 4 << 2;
				// The frame's half-width in pixels is turned into fixed point. For example, width
				// 20 gives 10 << 8 = 2560.
				int dist = sprites[other.spriteIndex]
						.getFrameWidth(sprites[other.spriteIndex].lookupFrame(offset, 0)) >> 1 << 8;
				if (this.posX < i) {
					if (other.posX + dist < i) {
						GameController.copyVector(this.standPoint, new int[] { other.posX, other.posY });
						// The point is half the width plus 6 pixels (1536) to the side, and only
						// used when both units are on the same side of playerUnit.
						this.standPoint[0] -= dist + 1536;
						if (isWalkable((this.standPoint[0] >> 8) / 12, (this.standPoint[1] >> 8) / 12)) {
							result = this.standPoint;
						} else {
							result = null;
						}
					} else {
						result = null;
					}
				} else if (this.posX > j && other.posX - dist > j) {
					GameController.copyVector(this.standPoint, new int[] { other.posX, other.posY });
					this.standPoint[0] += dist + 1536;
					if (isWalkable((this.standPoint[0] >> 8) / 12, (this.standPoint[1] >> 8) / 12)) {
						result = this.standPoint;
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else if (this.posY < i) {
				if (other.posY < i) {
					GameController.copyVector(this.standPoint, new int[] { other.posX, other.posY });
					this.standPoint[1] -= 1024;
					if (isWalkable((this.standPoint[0] >> 8) / 12, (this.standPoint[1] >> 8) / 12)) {
						result = this.standPoint;
					} else {
						result = null;
					}
				} else {
					result = null;
				}
			} else if (this.posY > j && other.posY > j) {
				GameController.copyVector(this.standPoint, new int[] { other.posX, other.posY });
				this.standPoint[1] += 1536;
				if (isWalkable((this.standPoint[0] >> 8) / 12, (this.standPoint[1] >> 8) / 12)) {
					result = this.standPoint;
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

    /**
     * Slots 0 to 3 read a unit id from patrolRoute.params, so patrolRoute must be set. Other slots,
     * or ids of 0 or less, leave the position unchanged.
     */
    private void syncPosition(int slot) {
        int targetId = -1;
        if(slot == 0) {
            targetId = this.patrolRoute.params[0];
        } else if(slot == 1) {
            targetId = this.patrolRoute.params[1];
        } else if(slot == 2) {
            targetId = this.patrolRoute.params[2];
        } else if(slot == 3) {
            targetId = this.patrolRoute.params[3];
        }

        if(targetId > 0) {
            Unit linked = findById(targetId);
            Unit recheck = findById(targetId);
            if(recheck != null) {
                this.posX = linked.posX;
                this.posY = linked.posY;
            }

        }
    }

    private void setupActions(int id) {
        if(id <= 0) {
            // An id of 0 or less sets all slots to -1, the end marker stepMovement stops at. It
            // then leaves one action holding the current direction with timing 0.
            for(int index = 0; index < this.actionCodes.length; ++index) {
                this.actionCodes[index] = -1;
                this.actionTiming[index] = -1;
            }

            this.actionCodes[0] = (byte)(0 + this.direction);
            this.actionTiming[0] = 0;
            return;
        }

        if(id > 0) {
            this.currentWaypoint = findById(id);
        }

        // An id that finds no unit leaves currentWaypoint null and the actions unchanged.
        if(this.currentWaypoint == null) {
            return;
        }

        // params[4] to params[11] hold four code and timing pairs. The byte casts keep only the
        // low 8 bits of each, and the arrays need at least 4 slots.
        this.actionCodes[0] = (byte)this.patrolRoute.params[4];
        this.actionTiming[0] = (byte)this.patrolRoute.params[5];
        this.actionCodes[1] = (byte)this.patrolRoute.params[6];
        this.actionTiming[1] = (byte)this.patrolRoute.params[7];
        this.actionCodes[2] = (byte)this.patrolRoute.params[8];
        this.actionTiming[2] = (byte)this.patrolRoute.params[9];
        this.actionCodes[3] = (byte)this.patrolRoute.params[10];
        this.actionTiming[3] = (byte)this.patrolRoute.params[11];
        // Starting at action 0 with bit 2048 set makes the next bounce through the actions run
        // forward from the start.
        this.actionStartTick = GameController.frameNumber;
        this.actionIndex = 0;
        this.stateFlags |= 2048;
    }

    private void stepMovement() {
        int result;
        // Nothing happens until actionWait has passed since actionStartTick, and with actionWait at
        // 0 the unit never advances. result 0 means idle, 1 means play action actionIndex, and 2
        // means a new waypoint was taken.
        if(GameController.elapsedAtLeast(this.actionStartTick, this.actionWait) && this.actionWait > 0) {
            // Waypoint travel needs a second waypoint (waypoints[1] not negative) and never applies
            // to kind 11. Otherwise only the actions of the current waypoint cycle.
            if(this.waypoints[1] >= 0 && this.kind != 11) {
                // Actions at a waypoint run forward until slot 3 or a negative code, and only then
                // does the unit move on to another waypoint.
                if(this.actionIndex < 3 && this.actionCodes[this.actionIndex + 1] >= 0) {
                    ++this.actionIndex;
                    result = 1;
                } else {
                    // bounce back and forth through the waypoint list
                    if((this.stateFlags & 1024) != 0) {
                        // Bit 1024 of stateFlags is the waypoint direction, with set meaning
                        // forward. It flips at index 3 or when the next waypoints entry is negative,
                        // so waypoints {a, b, c, -1} are visited at indices 0, 1, 2, 1, 0, 1 and
                        // so on.
                        if(this.waypointIndex >= 3 || this.waypoints[this.waypointIndex + 1] < 0) {
                            this.stateFlags ^= 1024;
                        }
                    } else if(this.waypointIndex <= 0 || this.waypoints[this.waypointIndex - 1] < 0) {
                        this.stateFlags ^= 1024;
                    }

                    int step = -1;
                    if((this.stateFlags & 1024) != 0) {
                        step = 1;
                    }

                    this.waypointIndex += step;
                    this.setupActions(this.waypoints[this.waypointIndex]);
                    result = 2;
                }
            } else {
                // A single action (any code of 0 or more) just repeats. Longer lists bounce using
                // bit 2048, the same way waypoints use bit 1024.
                if(this.actionCodes[1] < 0 && this.actionCodes[0] >= 0) {
                    this.actionIndex = 0;
                } else {
                    if((this.stateFlags & 2048) != 0) {
                        if(this.actionIndex >= 3 || this.actionCodes[this.actionIndex + 1] < 0) {
                            this.stateFlags ^= 2048;
                        }
                    } else if(this.actionIndex <= 0 || this.actionCodes[this.actionIndex - 1] < 0) {
                        this.stateFlags ^= 2048;
                    }

                    int step = -1;
                    if((this.stateFlags & 2048) != 0) {
                        step = 1;
                    }

                    this.actionIndex += step;
                }

                result = 1;
            }
        } else {
            result = 0;
        }

        if(result == 1) {
            this.runActionCode(this.actionIndex);
            return;
        } else if(result == 2) {
            this.direction = (byte)GameController.directionCode(this.getPosition(this.waypoints[this.waypointIndex]), new int[]{this.posX, this.posY});
            this.applyAction(3);
        }
    }

    /**
     * Falls back to this unit's own position when id is 0 or less or when no unit has it.
     */
    private int[] getPosition(int id) {
        int[] point = GameController.newVector();
        Unit target = null;
        if(id > 0) {
            target = findById(id);
        }

        if(target != null) {
            point[0] = target.posX;
            point[1] = target.posY;
            return point;
        }

        point[0] = this.posX;
        point[1] = this.posY;
        return point;
    }

    private void showAlertIcon(int sequence) {
        // A negative sequence removes alertIconUnit and drops its animation.
        if(sequence < 0) {
            if(this.alertIconUnit != null) {
                setActive(this.alertIconUnit, false);
                this.alertIconUnit = null;
                this.alertIcon = null;
            }

        } else {
            if(this.alertIcon == null) {
                // alertIconUnit is created once, moved from list 0 to the head of the current list,
                // and given that list index in listIndex.
                this.alertIconUnit = createUnit(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
                this.alertIconUnit.listIndex = currentList;
                this.alertIconUnit.unlinkFromList(0);
                units[currentList] = insertSorted(this.alertIconUnit, units[currentList]);
                this.alertIcon = new SoundManager(GameController.sprites[6], this.posX, this.posY);
            } else if(this.alertIcon.getSequence() != sequence || this.alertIcon.isFinished()) {
                this.alertIcon.play(sequence, 1);
            }

            // Reactivating an inactive alertIconUnit always restarts the animation.
            if(!isActive(this.alertIconUnit)) {
                setActive(this.alertIconUnit, true);
                this.alertIcon.play(sequence, 1);
            }

        }
    }

    private boolean alertIconDone(int sequence) {
        if(this.alertIconUnit == null) {
            return true;
        } else if((this.alertIconUnit.stateFlags & 8) != 0 && (this.alertIcon.getSequence() != sequence || !this.alertIcon.isFinished())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false as soon as another kind 6 unit has params[5] equal to target. Kind 11 counts
     * too, but only in the firstUnit chain. The chains scanned are firstUnit, the current list and
     * list 0.
     */
    private boolean isLastOfGroup(int group) {
        Unit candidate;
        for(candidate = firstUnit; candidate != null; candidate = candidate.next) {
            if((candidate.kind == 6 || candidate.kind == 11) && candidate.params[5] == group && this.id != candidate.id) {
                return false;
            }
        }

        for(candidate = units[currentList]; candidate != null; candidate = candidate.next) {
            if(candidate.kind == 6 && candidate.params[5] == group && this.id != candidate.id) {
                return false;
            }
        }

        for(candidate = units[0]; candidate != null; candidate = candidate.next) {
            if(candidate.kind == 6 && candidate.params[5] == group && this.id != candidate.id) {
                return false;
            }
        }

        return true;
    }

    /**
     * This repeats that scan, but only units in state 7 count. The first match tracks playerUnit and
     * returns true.
     */
    private boolean isGroupMemberDown(int group) {
        for(Unit candidate = firstUnit; candidate != null; candidate = candidate.next) {
            if((candidate.kind == 6 || candidate.kind == 11) && candidate.params[5] == group && this.id != candidate.id && candidate.state == 7) {
                raiseAlarm(GameController.playerUnit);
                return true;
            }
        }

        for(Unit unit = units[currentList]; unit != null; unit = unit.next) {
            if(unit.kind == 6 && unit.params[5] == group && this.id != unit.id && unit.state == 7) {
                raiseAlarm(GameController.playerUnit);
                return true;
            }
        }

        for(Unit unit = units[0]; unit != null; unit = unit.next) {
            if(unit.kind == 6 && unit.params[5] == group && this.id != unit.id && unit.state == 7) {
                raiseAlarm(GameController.playerUnit);
                return true;
            }
        }

        return false;
    }

    private void setStateFrame(int newState) {
        // The sequence is baseSequence rounded down to a multiple of 4, plus the state:
        // baseSequence 6 in state 2 plays 4 + 2 = 6. Other states are stored without changing the
        // animation.
        switch(newState) {
            case 0:
                this.sprite.play(this.baseSequence / 4 << 2, 1);
                break;
            case 1:
                this.sprite.play((this.baseSequence / 4 << 2) + 1, 1);
                break;
            case 2:
                this.sprite.play((this.baseSequence / 4 << 2) + 2, 1);
                break;
            case 3:
                this.sprite.play((this.baseSequence / 4 << 2) + 3, 1);
        }

        this.state = newState;
    }

    private static void animateBob(Unit unit) {
        // speed swings between floorLevel and maxHealth by hitChance per call, and is clamped and
        // reversed at each end.
        unit.speed += unit.hitChance;
        if(unit.speed >= unit.maxHealth) {
            unit.speed = unit.maxHealth;
            unit.hitChance = -unit.hitChance;
        } else if(unit.speed <= unit.floorLevel) {
            unit.speed = unit.floorLevel;
            unit.hitChance = -unit.hitChance;
        }

        // shownHitChance grows by 2 per call, is capped at playerUnit.hitChance when playerUnit exists,
        // and never stays below 0.
        shownHitChance += 2;
        if(GameController.playerUnit != null && shownHitChance > GameController.playerUnit.hitChance) {
            shownHitChance = GameController.playerUnit.hitChance;
        } else if(shownHitChance < 0) {
            shownHitChance = 0;
        }

        // health is reset to 2560 on every call.
        unit.health = 2560;
    }

    // four small triangles around (x, y) at the given distance
    private static void drawMarker(int x, int y, int offset) {
        // Each triangle is 3 pixels deep, with its tip at the given distance pointing toward (x,
        // y).
        GameController.fillTriangleOnScreen(x, y - offset, x - 3, y - offset - 3, x + 3, y - offset - 3);
        GameController.fillTriangleOnScreen(x + offset, y, x + offset + 3, y - 3, x + offset + 3, y + 3);
        GameController.fillTriangleOnScreen(x, y + offset, x - 3, y + offset + 3, x + 3, y + offset + 3);
        GameController.fillTriangleOnScreen(x - offset, y, x - offset - 3, y - 3, x - offset - 3, y + 3);
    }

    private static void runAction(Unit unit) {
        // Bit 16384 keeps an action from running twice. Only types 0 and 2 clear it again, so
        // every other type runs once.
        if((unit.flags & 16384) != 0) {
            return;
        }

        unit.flags |= 16384;
        // With bit 8192 set, starting an action also clears bit 4096.
        if((unit.flags & 8192) != 0) {
            unit.flags &= -4097;
        }

        switch(unit.params[0]) {
            case 0:
                unit.flags &= -16385;
                return;
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                boolean dispatch = true;
                if(unit.params[0] == 2) {
                    dispatch = false;
                    unit.flags &= -16385;
                }

                if(dispatch) {
                    // With no unit id in params[5], params[6] to params[9] go to dispatch.
                    // Otherwise params[5] names the unit updated with params[6] and params[7].
                    if(unit.params[5] <= 0) {
                        GameController.dispatch(unit.params[6], unit.params[7], unit.params[8], unit.params[9], -1);
                        return;
                    }

                    GameController.updateUnit(unit.params[5], unit.params[6], unit.params[7]);
                }
                break;
            case 9:
                GameController.playerUnit.applyDamage(99999);
                break;
            case 11:
                GameController.dispatch(159, unit.params[7], unit.params[8], unit.params[9], -1);
        }

    }

    public static void drawNotice() {
        if(GameController.noticeText != null && GameController.playerUnit != null) {
            int x;
            int y;
            // This is a reference comparison, so only the very string returned by
            // lookupString(230) is drawn at the fixed spot.
            if(GameController.noticeText == GameController.lookupString(230)) {
                GameController.sprites[2].selectPalette(3);
                GameController.sprites[2].drawString(GameController.graphics, GameController.noticeText, 15, 10, 20);
            } else {
                x = GameController.playerUnit.anchorX;
                y = GameController.playerUnit.anchorY - 47;
                GameController.sprites[3].measureString(GameController.noticeText);
                int width = FrameSource.lastTextWidth();
                // keep the text inside the screen
                if(x - (width >> 1) < 8) {
                    // The half width must fit between 8 and 168: a text 40 wide at x 10 moves to
                    // 28.
                    x = 8 + (width >> 1);
                } else if(x + (width >> 1) > 168) {
                    x = 168 - (width >> 1);
                }

                GameController.sprites[2].selectPalette(3);
                GameController.sprites[2].drawString(GameController.graphics, GameController.noticeText, x, y, 17);
            }

            // The timer only counts down while playFrozen is false. Once it reaches 0 the text is
            // dropped.
            if(!GameController.playFrozen && (frameCounter -= GameController.frameDelta) <= 0) {
                GameController.noticeText = null;
                frameCounter = 0;
            }

        }
    }

    /**
     * x and y carry 8 fractional bits and are shifted down by 8 for the new unit.
     */
    public static void spawnExplosion(int x, int y, int type, boolean leavesMark) {
        GameController.startShake(1, 3);
        Unit unit;
        if(type == 4) {
            unit = createUnit(new int[]{-10, 0, x >> 8, y >> 8, 1, type}, 0);
        } else {
            unit = createUnit(new int[]{-5, 0, x >> 8, y >> 8, 1, type}, 0);
        }

        unit.initByType();
        unit.sprite.play(-1, 1);
        unit.sprite.play(unit.baseSequence, 1);
        unit.stateFlags |= 131072;
        raiseAlarm(unit);
        // Type 4 keeps whatever bit 256 it had. For other types, leavesMark decides whether
        // updateExplosion spawns a follow-up unit.
        if(type != 4) {
            if(leavesMark) {
                unit.stateFlags |= 256;
            } else {
                unit.stateFlags &= -257;
            }
        }

        switch(type) {
            case 0:
                GameController.startSound(8);
                break;
            case 1:
                GameController.startSound(8);
        }

    }

    private static void updateExplosion(Unit unit) {
        // A finished animation clears bit 8 and sets kind -1.
        if(unit.sprite.isFinished()) {
            unit.stateFlags &= -9;
            unit.kind = -1;
        } else if(unit.sprite.getFrame() == 0) {
            GameController.startSound(8);
        } else if(1 == unit.sprite.getFrame()) {
            // pool keeps the 15 most recent spawned units. pool[0] gets kind -1, the rest shift
            // down one slot, and the newest goes into pool[14], so pool needs at least 15 entries.
            if(pool[0] != null) {
                pool[0].kind = -1;
            }

            for(int index = 0; index < 14; ++index) {
                pool[index] = pool[index + 1];
            }

            // Only blasts with bit 256, set by spawnExplosion from leavesMark for types other than 4,
            // spawn a follow-up unit, and only where the tile is not blocked.
            if((unit.stateFlags & 256) != 0 && !GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 1)) {
                Unit spawned;
                (spawned = createUnit(new int[]{-6, 0, unit.posX >> 8, unit.posY >> 8, 0}, 0)).initByType();
                spawned.sprite.play(-1, 1);
                spawned.sprite.play(spawned.baseSequence, 1);
                spawned.stateFlags |= 131072;
                pool[14] = spawned;
                spawned.priority = 0;
            }
        } else if(unit.sprite.getFrame() <= 3) {
            // Damage comes from the blast sequence: 999 for sequence 0 and 501 otherwise. A kind
            // -10 blast deals 0 and instead marks hit units with bit 65536.
            int damage = 0;
            if(unit.kind != -10) {
                if(unit.sprite.getSequence() == 0) {
                    damage = 999;
                } else if(unit.sprite.getSequence() == 1) {
                    damage = 501;
                } else if(unit.sprite.getSequence() == 1) {
                    if(GameController.difficulty == 1) {
                        damage = GameController.playerUnit.maxHealth >> 1;
                    } else {
                        damage = GameController.playerUnit.maxHealth;
                    }
                } else if(unit.sprite.getSequence() == 0) {
                    damage = 2000;
                } else {
                    damage = 501;
                }
            }

            // The blast's own bounds are refreshed before the scan.
            unit.getBounds();

            for(Unit candidate = firstUnit; candidate != null; candidate = candidate.next) {
                // mark units that are shielded from the blast
                if(candidate.kind == 5) {
                    // Bit 67108864 marks a unit as shielded and is set only when none of the
                    // tested isPathClear checks passes. Shielded units take nothing below. Kind 5
                    // in state 133 or 135, and kind 6 in state 14, are tested with mask 8 alone.
                    if(candidate.state != 133 && candidate.state != 135) {
                        if(GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 14) || GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 16)) {
                            candidate.stateFlags &= -67108865;
                        } else if(GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 8) || GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 16)) {
                            candidate.stateFlags &= -67108865;
                        } else {
                            candidate.stateFlags |= 67108864;
                        }
                    } else if(GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 8)) {
                        candidate.stateFlags &= -67108865;
                    } else {
                        candidate.stateFlags |= 67108864;
                    }
                } else if(candidate.kind == 6) {
                    if(candidate.state == 14) {
                        if(GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 8)) {
                            candidate.stateFlags &= -67108865;
                        } else {
                            candidate.stateFlags |= 67108864;
                        }
                    } else {
                        if(GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 14) || GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 16)) {
                            candidate.stateFlags &= -67108865;
                        }

                        if(!GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 8) && !GameController.isPathClear(unit.posX >> 8, unit.posY >> 8, candidate.posX >> 8, candidate.posY >> 8, 16)) {
                            candidate.stateFlags |= 67108864;
                        } else {
                            candidate.stateFlags &= -67108865;
                        }
                    }
                }

                // Only units with bit 8 set, health above 0, bit 1 clear and no shield can be hit.
                if((candidate.stateFlags & 8) != 0 && candidate.health > 0 && (candidate.stateFlags & 1) == 0 && (candidate.stateFlags & 67108864) == 0) {
                    if(candidate.kind == 17) {
                        // Kind 17 is hit when the blast centre lies strictly inside its bounds
                        // rectangle, not by distance.
                        if(unit.posX > candidate.bounds[0] && unit.posX < candidate.bounds[2] && unit.posY > candidate.bounds[1] && unit.posY < candidate.bounds[3] && (unit.stateFlags & 16384) == 0) {
                            candidate.takeDamage(damage);
                        }
                    } else {
                        // Reach is a squared distance: under 12800 for kind 5 and under 14848 for
                        // every other kind. Only units sharing the blast's floorLevel are affected.
                        if(candidate.kind == 5 && GameController.approxLength(candidate.posX - unit.posX, candidate.posY - unit.posY) < 12800 || candidate.kind != 5 && GameController.approxLength(candidate.posX - unit.posX, candidate.posY - unit.posY) < 14848) {
                            if(unit.floorLevel == candidate.floorLevel) {
                                if(candidate.kind == 6 && candidate.priority <= GameController.playerUnit.priority && (candidate.stateFlags & 1) == 0) {
                                    if(unit.kind == -10) {
                                        candidate.stateFlags |= 65536;
                                    } else {
                                        // push the unit away from the blast centre
                                        int[] origin = new int[]{unit.posX, unit.posY};
                                        if(candidate != null && candidate.kind == 6) {
                                            int[] position;
                                            (position = GameController.newVector())[0] = candidate.posX;
                                            position[1] = candidate.posY;
                                            int[] path;
                                            int distance;
                                            // The push falls off linearly and is skipped beyond
                                            // 20480. At distance 10240 it is 12288 * 10240 / 20480
                                            // = 6144, and at 0 it is the full 12288.
                                            if((distance = GameController.vectorLength(path = GameController.vectorDifference(position, origin))) <= 20480) {
                                                GameController.normalizeVector(path);
                                                GameController.scaleVector(12288 * (20480 - distance) / 20480, path);
                                                candidate.velX = path[0];
                                                candidate.velY = path[1];
                                                candidate.move(true);
                                                candidate.getBounds();
                                                candidate.stateFlags |= 131072;
                                                candidate.flags = GameController.bitOr(candidate.flags, 131072);
                                            }

                                            if(candidate.kind == 5) {
                                                if(candidate.state != 131 && candidate.state != 1) {
                                                    candidate.stepFrame(45, 1);
                                                    candidate.state = 131;
                                                }
                                            } else if(candidate.kind == 6) {
                                                if((candidate.stateFlags & 16) != 0 && candidate.health == 0) {
                                                    candidate.stepFrame(74, 1);
                                                    candidate.applyAction(7);
                                                } else {
                                                    candidate.applyAction(5);
                                                }

                                                candidate.stateFlags &= -17;
                                            }
                                        }
                                    }
                                }

                                // Kind 5 playing sequence 145 takes no blast damage.
                                if(candidate.kind == 5 && candidate.sprite.getSequence() == 145) {
                                    continue;
                                }

                                // While the low byte of levelSettings.params[1] is nonzero, kind 5
                                // takes a flat 25 instead.
                                if((GameController.levelSettings.params[1] & 255) != 0 && candidate.kind == 5) {
                                    candidate.applyDamage(25);
                                } else if(candidate.kind == 5 && damage != 999) {
                                    // This block only runs on frames 2 and 3, so half of maxHealth
                                    // is applied on frame 2.
                                    if((unit.sprite.getFrame() == 0 || unit.sprite.getFrame() == 2) && unit.kind != -10) {
                                        candidate.takeDamage(candidate.maxHealth >> 1);
                                    }
                                } else if(candidate.kind != 6 || candidate.priority <= GameController.playerUnit.priority) {
                                    if(unit.kind == -10) {
                                        candidate.stateFlags |= 65536;
                                    } else {
                                        candidate.takeDamage(damage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateMotion(Unit pe) {
        // direction must be 0..15 to index the table. With speed 512 and direction 4, velX is 512
        // (2 px) and velY is 0.
        pe.velX = DIRECTIONS2[pe.direction][0] * pe.speed / 256;
        pe.velY = DIRECTIONS2[pe.direction][1] * pe.speed / 256;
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

    private void playFacing(int firstSequence) {
        int sequence;
        // directions past the half circle reuse the mirrored frames
        if (this.direction <= this.directionCount / 2) {
            sequence = firstSequence + this.direction;
            this.flags &= ~1;
        } else {
            sequence = firstSequence + (this.directionCount - this.direction);
            this.flags |= 1;
        }
        this.sprite.flipFlags = this.flags;
        this.sprite.play(sequence, 1);
        this.actionStartTick = GameController.frameNumber;
    }

    private void walkBy(int firstSequence) {
        playFacing(firstSequence);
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
            enterIdle();
            break;
        case 4:
            this.state = 4;
            walkBy(0);
            break;
        case 5:
            this.state = 5;
            // Entering state 5 releases the guard target and sets bit 0x10. A negative health
            // jumps the timer to the last tick of the sequence and clamps health to 0.
            setActive(this.alertIconUnit, false);
            this.animFlags |= 0x10;
            walkBy(34);
            if (this.health < 0) {
                this.actionTimer = characterSprites[this.spriteIndex].frameDuration(this.sprite.getSequence()) - 1;
                this.health = 0;
            }
            break;
        case 6:
            // State 6 needs flag 1, and otherwise falls back to state 3. The move tick and
            // params[3] are reset only when not coming from state 2.
            if (hasFlag(1)) {
                if (this.state != 2) {
                    this.lastMoveTick = GameController.frameNumber;
                    this.params[3] = -1;
                }
                this.state = 6;
                break;
            }
            enterIdle();
            break;
        }
    }

    private void enterIdle() {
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
        return (byte) clampDirection((byte) GameController.facingIndex(cell, unit));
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
        int dist = GameController.approxLength(GameController.playerUnit.posX - this.posX, GameController.playerUnit.posY - this.posY);
        int index = this.currentWeapon[0];
        // Attack range is column 4 of the weaponTable row picked by currentWeapon[0]. Distances are in
        // fixed point.
        if (dist > weaponTable[index][4]) {
            return false;
        }
        // If the player's cell is blocked or the line is not clear, an attack is still allowed,
        // but only when facing exactly along the direction to the player.
        if (GameController.isBlocked(GameController.playerUnit.posX >> 8, GameController.playerUnit.posY >> 8, 64) || !GameController.isPathClear(this.posX >> 8, this.posY >> 8, GameController.playerUnit.posX >> 8, GameController.playerUnit.posY >> 8, 8)) {
            int[] c = {this.posX, this.posY};
            int[] p = {GameController.playerUnit.posX, GameController.playerUnit.posY};
            int dir = GameController.directionCode(p, c);
            if (getDirection() != dir) {
                return false;
            }
        }
        return true;
    }

    public final void aimAtTarget() {
        if (alarmPoint == null) {
            int[] c = {GameController.playerUnit.posX, GameController.playerUnit.posY};
            int[] p = {this.posX, this.posY};
            this.direction = computeDirection(c, p);
        } else {
            // When alarmPoint is set it serves as the aim point instead of the player position.
            int[] p = {this.posX, this.posY};
            this.direction = computeDirection(alarmPoint, p);
        }
        this.direction = clampDirection(this.direction);
        globalTimer = 100;
        setAction(6);
    }

    public static void initStatics() {
        cellWidth = 12;
        cellHeight = 12;
        visitedCells = new int[10];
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
        if ((GameController.levelSettings.params[1] & 0xff) != 0) {
            if (x >= GameController.mapWidth) {
                x %= GameController.mapWidth;
            }
            if (y >= GameController.mapHeight) {
                y %= GameController.mapHeight;
            }
        }
        int offset = x + GameController.mapWidth * y;
        return !GameController.hasFlag(GameController.tileFlagMap[offset], 8);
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
        int segmentCount = points.length / 2;
        int segment = walk[0];
        int covered = walk[1];
        if (segment >= segmentCount) {
            return -1;
        }
        int remaining = budget;
        int[] segmentStart = GameController.newVector();
        int[] segmentEnd = GameController.newVector();
        int[] segmentVector = GameController.newVector();
        int[] partial = GameController.newVector();
        walk[2] += 1;
        int segmentLength;
        while (true) {
            if (segment == -1) {
                segmentStart[0] = walk[3];
                segmentStart[1] = walk[4];
            } else {
                // Tile coordinates become fixed-point tile centres: 12 px cells times 256 is 3072,
                // plus half a cell, so tile 2 maps to 7680.
                segmentStart[0] = pathX(points, segment) * 3072 + 1536;
                segmentStart[1] = pathY(points, segment) * 3072 + 1536;
            }
            if (segment == segmentCount - 1) {
                segmentEnd[0] = walk[5];
                segmentEnd[1] = walk[6];
            } else {
                segmentEnd[0] = pathX(points, segment + 1) * 3072 + 1536;
                segmentEnd[1] = pathY(points, segment + 1) * 3072 + 1536;
            }
            GameController.subtractVectors(segmentEnd, segmentStart, segmentVector);
            segmentLength = GameController.vectorLength(segmentVector);
            // Whole segments that fit in the remaining budget are consumed here, and the leftover
            // carries into the next one with the in-segment offset cleared.
            if (remaining + covered <= segmentLength) {
                break;
            }
            if ((segment += 1) == segmentCount) {
                result[0] = walk[5];
                result[1] = walk[6];
                return 1;
            }
            remaining = remaining - segmentLength + covered;
            covered = 0;
        }
        // Partial step along the current segment, scaled by covered/length. A 3072-long segment
        // with 1000 covered moves a third of the difference vector.
        partial[0] = segmentVector[0] * (remaining + covered) / segmentLength;
        partial[1] = segmentVector[1] * (remaining + covered) / segmentLength;
        walk[1] = GameController.vectorLength(partial);
        walk[0] = segment;
        GameController.addVectors(segmentStart, partial, result);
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
            if ((e.stateFlags & 8) != 0 && (e.kind == 6 || e.kind == 5) && (GameController.isWithinRange(new int[] {this.posX, this.posY}, new int[] {e.posX,
                    e.posY}, 2560) || pointInRect(this.posX, this.posY, e.getHitBounds()))) {
                rab = true;
                break;
            }
        }
        if (rab) {
            spawnExplosion(this.posX, this.posY, 1, true);
            unlink();
        }
    }

    private void updateBomb() {
        if (this.sprite.isFinished()) {
            // Once the sprite finishes, the unit is placed at screen scroll plus anchor, 36 px up.
            // It spawns an explosion 25600 (100 px) below that and is unlinked.
            this.posX = (SoundManager.getScrollX() + this.anchorX) << 8;
            this.posY = ((SoundManager.getScrollY() - 36) + this.anchorY) << 8;
            spawnExplosion(this.posX, this.posY + 25600, 1, true);
            unlink();
        }
        updateScreenPos();
    }

    public static void spawnWave() {
        if (waveTimer <= 0) {
            // Each wave spawns min(spawnRange, waveSize) units, or one boss unit 100 px above
            // the player. X is offset by randomRange(0, 200) - 100 px and kept non-negative, Y is
            // 100 px plus randomRange(0, 140) above.
            int count = GameController.minOf(spawnRange, waveSize);
            if (strikeAtPlayer) {
                Unit bomb;
                bomb = createUnit(new int[] {-102, 0, GameController.playerUnit.posX >> 8, (GameController.playerUnit.posY >> 8) - 100}, 0);
                bomb.updateScreenPos();
                bomb.stateFlags |= 0x1000000;
            } else {
                for (int i = 0; i < count; i++) {
                    int hx = GameController.nonNegative((GameController.playerUnit.posX >> 8) + (GameController.randomRange(0, 200) - 100));
                    int hy = (GameController.playerUnit.posY >> 8) - GameController.randomRange(0, 140) - 100;
                    Unit bomb;
                    bomb = createUnit(new int[] {-102, 0, hx, hy}, 0);
                    bomb.updateScreenPos();
                    bomb.stateFlags |= 0x1000000;
                }
            }
            // The countdown runs on frameDelta, so the next wave comes after waveInterval seconds if
            // frameDelta is in milliseconds.
            waveTimer = waveInterval * 1000;
        } else {
            waveTimer -= GameController.frameDelta;
        }
    }

    private void initByType() {
        switch (this.kind) {
        case -102:
            if (this.sprite == null) {
                this.sprite = new SoundManager(GameController.sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.baseSequence, 1);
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
                int bank = (this.spriteIndex & 0xf0000000) >>> 28;
                int bankIndex = this.spriteIndex & 0xfffffff;
                if (bank == 0) {
                    if (sprites[bankIndex] == null) {
                        break;
                    }
                    this.sprite = new SoundManager(sprites[bankIndex], this.anchorX, this.anchorY);
                } else if (bank == 1) {
                    this.sprite = new SoundManager(GameController.sprites[bankIndex], this.anchorX, this.anchorY);
                }
                this.sprite.play(this.baseSequence, -1);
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
                this.sprite = new SoundManager(characterSprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.baseSequence, -1);
            }
            getBounds();
            this.pathProgress = new int[7];
            // Creating a kind-5 unit resets these level-wide flags and sets ammoStock[9] to
            // 10000.
            cursorPoint = new int[2];
            this.coverBox = new int[4];
            ammoStock[9] = 10000;
            mountRequested = false;
            inputLocked = false;
            bossFlag = false;
            GameController.spawningWaves = false;
            GameController.levelDone = false;
            GameController.debugMode = false;
            stealthMode = false;
            GameController.moveCount = 0;
            GameController.noticeText = null;
            markerShown = false;
            landingShown = false;
            cancelRequested = false;
            break;
        case 6:
        case 11:
            if (this.sprite == null) {
                if (this.kind == 6) {
                    this.sprite = new SoundManager(characterSprites[this.spriteIndex], this.anchorX, this.anchorY);
                } else {
                    this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                }
                this.sprite.play(this.baseSequence, -1);
            }
            this.coverBox = new int[4];
            getBounds();
            if (this.kind == 11) {
                this.stateFlags |= 0x8000000;
                this.directionCount = 32;
                this.animFlags |= 2;
                this.currentWeapon = createWeapon(1);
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
                    this.patrolRoute = findById(this.params[4]);
                    if (this.patrolRoute != null) {
                        // A patrol route whose params[4] / 8 is 6 starts this unit in state 4. The
                        // unit then turns to face the route unit.
                        if ((this.patrolRoute.params[4] / 8) == 6) {
                            setAction(4);
                        }
                        this.direction = GameController.facingIndex(new int[] {this.posX, this.posY},
                                new int[] {this.patrolRoute.posX, this.patrolRoute.posY});
                    }
                }
                refillWeapon(this.currentWeapon);
                int index = this.currentWeapon[0];
                this.aimBonus = weaponTable[index][7];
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
            // params[0] must be 0..4 here: the table index read from currentWeapon[0] below comes
            // from this array.
            switch (this.params[0]) {
            case 0:
                this.primaryWeapon = createWeapon(4);
                break;
            case 1:
                this.primaryWeapon = createWeapon(0);
                break;
            case 2:
                this.primaryWeapon = createWeapon(12);
                break;
            case 3:
                this.primaryWeapon = createWeapon(13);
                break;
            case 4:
                this.primaryWeapon = createWeapon(14);
                break;
            }
            if (hasFlag(8)) {
                this.secondaryWeapon = createWeapon(14);
            } else {
                this.secondaryWeapon = null;
            }
            this.currentWeapon = this.primaryWeapon;
            this.pathProgress = new int[7];
            this.directionCount = 8;
            this.animFlags |= 2;
            int index = this.currentWeapon[0];
            this.aimBonus = weaponTable[index][7];
            if (this.params[4] > 0) {
                this.patrolRoute = findById(this.params[4]);
            }
            if (this.patrolRoute != null) {
                this.waypoints = new short[4];
                this.actionCodes = new byte[4];
                this.actionTiming = new byte[4];
            }
            if (this.waypoints != null) {
                for (int i = 0; i < this.waypoints.length; i++) {
                    this.waypoints[i] = -1;
                }
            }
            if (this.patrolRoute == null) {
                if (this.waypoints != null) {
                    this.waypoints[0] = -1;
                    this.waypoints[1] = -1;
                    this.waypoints[2] = -1;
                    this.waypoints[3] = -1;
                }
            } else if (this.waypoints != null) {
                // Waypoint ids are copied from patrolRoute's params[0..3]. waypointCount counts the
                // positive ones.
                this.waypoints[0] = (short) this.patrolRoute.params[0];
                if (this.waypoints[0] > 0) {
                    this.waypointCount++;
                }
                this.waypoints[1] = (short) this.patrolRoute.params[1];
                if (this.waypoints[1] > 0) {
                    this.waypointCount++;
                }
                this.waypoints[2] = (short) this.patrolRoute.params[2];
                if (this.waypoints[2] > 0) {
                    this.waypointCount++;
                }
                this.waypoints[3] = (short) this.patrolRoute.params[3];
                if (this.waypoints[3] > 0) {
                    this.waypointCount++;
                }
            }
            // A post turns on flag 4 and gets a two-slot standPoint buffer.
            this.post = findById(this.params[3]);
            if (this.post != null) {
                addFlag(4);
                this.standPoint = new int[2];
            }
            if (this.patrolRoute != null) {
                this.waypointIndex = 0;
                this.stateFlags |= 0x400;
                setupActions(this.waypoints[this.waypointIndex]);
                syncPosition(this.waypoints[this.waypointIndex]);
                runActionCode(this.actionIndex);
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
                this.sprite.play(this.baseSequence, -1);
            }
            getBounds();
            break;
        case 8:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.baseSequence, -1);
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
                byte[] areaData = GameController.tileFlagMap;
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
                this.sprite.play(this.baseSequence, -1);
            }
            getBounds();
            break;
        case 16:
            if (this.sprite == null) {
                this.sprite = new SoundManager(sprites[this.spriteIndex], this.anchorX, this.anchorY);
                this.sprite.play(this.baseSequence, -1);
            }
            break;
        default:
            break;
        }
    }

	/**
	 * Runs one frame for this unit, chosen by kind. Any kind that is not handled just falls
	 * through to updateScreenPos.
	 */
	private void updateState() {
		// Bit 0x40000 is set while this update runs. Bit 0x2000000 is cleared on every entry (mask
		// 0xfdffffff).
		stateFlags |= 0x40000;
		stateFlags &= 0xfdffffff;

		// Off-screen units other than the player only have their screen position set, not updated.
		if (!isOnScreen() && kind != 3 && kind != -1 && id != GameController.playerUnit.id && (stateFlags & 0x20000) == 0) {
			updateScreenPos();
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
				updateBomb();
			}
			// Returns without reaching updateScreenPos at the end of this method. Case 12 does the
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

			// Sequence chain: 0 counts down params[0], then plays 5. 5 removes the unit and
			// decrements explosionCount (never below zero). 1 goes to 2, and 3 goes to 4, once
			// finished. 2 reloads params[0] from 5..25 and plays 0. 4 reloads it from 10..30 and
			// plays 2.
			switch (sprite.getSequence()) {
			case 0: {
				if (this.params[0] > 0) {
					this.params[0]--;
				} else {
					this.sprite.play(5, 1);
				}
				break;
			}
			case 1: {
				if (!this.sprite.isFinished())
					break;
				this.sprite.play(2, -1);
				break;
			}
			case 2: {
				if (this.params[0] > 0) {
					this.params[0]--;
				} else {
					this.params[0] = GameController.randomRange(5, 25);
					this.sprite.play(0, -1);
				}
				break;
			}
			case 3: {
				if (!this.sprite.isFinished())
					break;
				this.sprite.play(4, -1);
				break;
			}
			case 4: {
				if (this.params[0] > 0) {
					this.params[0]--;
				} else {
					this.params[0] = GameController.randomRange(10, 30);
					this.sprite.play(2, -1);
				}
				break;
			}
			case 5: {
				if (this.sprite.isFinished()) {
					this.stateFlags &= ~0x8;
					this.kind = -1;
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

			updateExplosion(this);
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

			if (!rectsOverlap(this.bounds, GameController.cameraRect))
				this.kind = -1;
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
				getBounds();
			break;
		}
		case 2: {
			if (sprite != null) {
				sprite.advance(GameController.frameDelta);

				if ((stateFlags & 0x400000) != 0) {
					// Only drawn on top while it is the hovered unit.
					if (hoverTarget == null) {
						// With nothing hovered, the reset runs only while priority is still 0, so
						// it happens once.
						if (this.priority == 0) {
							this.priority = -3;
							this.clipped = false;
						}
					} else {
						if (hoverTarget.id == this.id) {
							this.priority = 0;
						} else {
							this.priority = -3;
							this.clipped = false;
						}
					}
				}
				// Removed when its sequence finishes outside the frozen state, or when alertIcon
				// finishes.
				if (((stateFlags & 0x2) == 0 || (stateFlags & 0x200) != 0) && sprite.isFinished()) {
					kind = -1;
				}

				if (alertIcon != null && alertIcon.isFinished())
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
						if (owner.id == GameController.playerUnit.id)
							stateFlags |= 0x20000;
					}
				}
			}
			break;
		}
		case 3:
			SoundManager.updateMapBuffer();
			break;
		case 4: {
			// Trigger zone.
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;

			if (params[0] != 6 && this.params[0] != 7 && this.params[0] != 8 && (this.flags & 0x1000) != 0) {
				int targetX = 0;
				int targetY = 0;
				Unit anchor;

				if ((anchor = findById(this.params[14])) != null) {
					// Recentres the box on the anchor. params[1] and params[2] are full pixel
					// sizes, halved and shifted into fixed point. Example: params[1] = 40 gives a
					// half width of 20 << 8 = 5120.
					this.bounds[0] = anchor.posX - (this.params[1] >> 1 << 8);
					this.bounds[1] = anchor.posY - (this.params[2] >> 1 << 8);
					this.bounds[2] = anchor.posX + (this.params[1] >> 1 << 8);
					this.bounds[3] = anchor.posY + (this.params[2] >> 1 << 8);
					this.posX = anchor.posX - (this.params[1] >> 1 << 8);
					this.posY = anchor.posY - (this.params[2] >> 1 << 8);
				}

				if (this.params[4] > 0) {
					Unit tracked;
					// If the tracked id is not found, the test below compares (0,0) against the
					// box.
					if ((tracked = findById(this.params[4])) != null) {
						targetX = tracked.posX;
						targetY = tracked.posY;
						// Kind 7 is tested by its top bound instead of its position.
						if (tracked.kind == 7)
							targetY = tracked.bounds[1];
					}
				} else {
					targetX = GameController.playerUnit.posX;
					targetY = GameController.playerUnit.posY;
				}

				// Flag 0x4000 is cleared whenever the target is outside. runAction is only reached
				// inside, outside modes 1 and 2, and, when tracking the player, only while the
				// player has health.
				if (targetX < this.bounds[0]) {
					this.flags &= ~0x4000;
				} else if (targetX > this.bounds[2]) {
					this.flags &= ~0x4000;
				} else {
					if (targetY < this.bounds[1]) {
						this.flags &= ~0x4000;
					} else if (targetY > this.bounds[3]) {
						this.flags &= ~0x4000;
					} else if (GameController.mode != 2 && GameController.mode != 1 && (this.params[4] > 0 || GameController.playerUnit.health > 0)) {
						runAction(this);
					}
				}
			}
			break;
		}
		case 5: {
			sprite.advance(GameController.frameDelta);

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			reorderByPosition();
			if (!GameController.cinematicActive) {
				updateCharacter(this);
				if (GameController.playerUnitId == id) {
					if (GameController.shieldTime > 0)
						GameController.shieldTime -= GameController.frameDelta;
				}
			} else {
				if ((stateFlags & 0x200) != 0) {
					finishCinematicMove();
				}
				// Finishing sequence 145 during a cinematic ends the level.
				if (sprite.getSequence() == 145 && sprite.isFinished()) {
					GameController.playerUnit.clearCover();
					GameController.playerUnit.state = 1;
					GameController.levelDone = true;
					updateCharacter(this);
				} else if ((GameController.levelSettings.params[1] & 0xff) != 0) {
					updateCharacter(this);
				}
			}
			break;
		}
		case 6:
		case 11: {
			if (params[7] != -1) {
				Unit carrier;
				carrier = findById(params[7]);
				if (params[8] == 0 && params[9] == 0)
					saveOffset(carrier);
				if (carrier != null) {
					restoreOffset(carrier);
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
			reorderByPosition();
			if (GameController.cinematicActive) {
				if ((stateFlags & 0x200) != 0) {
					finishCinematicMove();
				}
				break;
			}
			// Control runs only without flag 0x1, unless params[16] == 1, and never in modes 1 or
			// 5 or above level 9.
			if ((stateFlags & 0x1) == 0 || (params[16] == 1))
				if ((GameController.mode != 1) && (GameController.mode != 5)) {
					if (GameController.levelCounter <= 9) {
						// When globalTimer has run down, pursuit memory and flag 0x2000 are
						// dropped.
						if (globalTimer <= 0) {
							this.stateFlags &= ~0x2000;
							this.lastPursued = null;
						}

						switch (this.kind) {
						case 6: {
							if ((this.stateFlags & 0x1000) == 0) {
								// A pending 0x10000 takes priority over a hit (0x10) in the same
								// frame. The hit flag is then handled on a later frame.
								if ((this.stateFlags & 0x10000) != 0) {
									this.stateFlags &= ~0x10000;
									this.applyAction(17);
								} else if ((this.stateFlags & 0x10) != 0) {
									// Took a hit: stagger, or die when out of health.
									if (this.partner != null)
										this.partnerTicks++;
									// The stagger is skipped in state 15. hitImmunity is set to the
									// sequence length and counts down once per frame at the end of
									// this block.
									if (this.health > 0) {
										if (this.state != 15) {
											this.applyAction(5);
											this.hitImmunity = this.sprite.getFrameCount();
										}
									} else {
										// Death clears bit 0x8000000 before applying action 7.
										this.stateFlags &= 0xf7ffffff;
										this.applyAction(7);
										this.stepFrame(38, 1);
										this.hitImmunity = this.sprite.getFrameCount();
									}
									this.stateFlags &= ~0x10;
								} else {
									if (GameController.playerUnit.state == 1) {
										this.stateFlags &= 0xf7ffffff;
									}
									if ((this.stateFlags & 0x8) != 0) {
										// On level 0, with the player inside these coordinate
										// limits, units with id above 10000 are forced back to
										// state 1 each frame unless in state 7.
										if (GameController.levelCounter == 0 && GameController.playerUnit.posY < 40000
												&& GameController.playerUnit.posX < 200000 && this.id > 10000 && this.state != 7) {
											this.state = 1;
										}
										switch (this.state) {
										case 1: {
											if (this.nearPlayer(6144) || (GameController.levelSettings.params[1] & 0xff) != 0) {
												this.direction = this.directionTo(GameController.playerUnit.posX, GameController.playerUnit.posY, true);
												this.applyAction(1);
											}
											if (this.seesPlayer()) {
												if (this.hasStopFlag()) {
													this.applyAction(16);
													break;
												}
												if (this.canReachPost()) {
													this.applyAction(14);
													break;
												}
												this.applyAction(2);
												break;
											}
											if (this.params[4] != 0)
												this.think();
											if (!this.inAlarmRange() && !this.isGroupMemberDown(this.params[5])) {
												this.stepMovement();
												break;
											}
											this.startAction();
											break;
										}
										case 2: {
											switch (this.attackMode) {
											case 0: {
												if (this.alertIconUnit != null && (this.alertIconUnit.stateFlags & 0x8) != 0
														&& this.alertIcon.getSequence() != 3 && !this.alertIcon.isFinished()) {
													this.lastSightTick = GameController.frameNumber;
													break;
												}
												if (!this.seesPlayer()) {
													if (this.params[7] != -1 && this.params[7] < 10000) {
														this.applyAction(1);
														break;
													}
													if (this.lastPursued != null) {
														this.direction = (byte) GameController.directionCode(new int[] {
																this.lastPursued.posX, this.lastPursued.posY
														}, new int[] {
																this.posX, this.posY
														});
													}
													if (this.hasFlag(1) && globalTimer > 50) {
														this.applyAction(4);
														break;
													}
													if (this.hasFlag(2)) {
														if (this.destination == null) {
															this.destination = new int[] { this.posX, this.posY };
														} else {
															this.destination[0] = this.posX;
															this.destination[1] = this.posY;
														}
														this.applyAction(12);
														break;
													}
													if (this.canReachPost()) {
														this.destination = new int[] { this.posX, this.posY };
														this.applyAction(12);
														break;
													}
													this.applyAction(10);
													this.actionWait = 100;
													break;
												}
												this.lastPursued = GameController.playerUnit;
												// Alert the other members of this group once.
												if (this.alertLevel >= 0 && this.alertLevel < 2 && GameController.playerUnit != null
														&& !groupAlerted) {
													groupAlerted = true;
													for (Unit other = firstUnit; other != null; other = other.next) {
														// This depends only on the alerting enemy, so it has
														// the same value for every member.
														int alerted = (this.stateFlags & 8) != 0 ? 1 : 0;
														if (other != null && other != this && alerted != 0
																&& other.kind == 6 && other.state != 7
																&& other.params[5] == this.params[5]
																&& other.state != 4 && (other.state != 12
																&& other.state != 5 && other.state != 10
																&& other.state != 15 && other.state != 14
																|| other.alertLevel <= 0)) {
															if (other.hasFlag(2)) {
																other.destination = new int[] { this.posX, this.posY };
																other.applyAction(12);
															} else if (other.hasFlag(1)) {
																other.lastPursued = GameController.playerUnit;
																other.applyAction(4);
															} else if (other.hasFlag(16)) {
																other.applyAction(2);
															}
														} else if (other != null && other != this
																&& alerted != 0 && other.kind == 11
																&& other.state != 5 && other.state != 1
																&& other.state != 2 && other.alertLevel == 0) {
															other.direction = this.computeDirection(new int[] {
																	GameController.playerUnit.posX, GameController.playerUnit.posY
															}, new int[] {
																	other.posX, other.posY
															});
															other.direction = other.clampDirection(other.direction);
															other.setAction(6);
														}
													}
												}
												if (this.nearPlayer(6144)) {
													Unit player = GameController.playerUnit;
													if (this.isFrameAt(5) && !this.sprite.isFinished()) {
														break;
													}
													if (this.isFrameAt(59) && this.sprite.isFinished()) {
														player.takeHit(this, 20);
													}
													this.direction = (byte) GameController.directionCodeBetween(player.posX, player.posY, this.posX,
															this.posY);
													this.stepFrame(59, 1);
													meleeStrike(this);
													break;
												}
												if (this.currentWeapon != null
														&& (!this.isFrameAt(5) || this.sprite.isFinished())) {
													Unit player = GameController.playerUnit;
													this.direction = (byte) GameController.directionCodeBetween(player.posX, player.posY, this.posX,
															this.posY);
													if (this.pickWeapon(player, true)) {
														// The alternate target set toggles. The first pass
														// sets mode 3 and flag 0x100. A later pass may
														// retreat with action 10 and clear the flag, but
														// only when alertIconDone(3) succeeds.
														if (this.currentWeapon == this.secondaryWeapon) {
															if ((this.stateFlags & 0x100) == 0) {
																this.setMode(3);
																this.stateFlags |= 0x100;
															} else if (this.alertIconDone(3)) {
																this.applyAction(10);
																this.stateFlags &= ~0x100;
																break;
															}
														}
														int weapon = this.currentWeapon[0];
														this.aimBonus = weaponTable[weapon][7];
														// The bonus from weaponTable column 7 is kept only
														// while elapsedAtLeast accepts lastSightTick with 5.
														// Otherwise it is zero.
														if (!GameController.elapsedAtLeast(this.lastSightTick, 5)) {
															this.aimBonus = 0;
														}
														if (this.currentWeapon != this.secondaryWeapon && GameController.elapsedAtLeast(this.hitTime, 16)
																&& this.sprite.isFinished()) {
															this.attackTarget(GameController.playerUnit);
														} else if (this.canAttackTarget()) {
															// Weapon 14 attacks at once while playing sequence
															// 5. Every other weapon only plays sequence 15 here.
															if (weapon != 14) {
																this.stepFrame(15, 1);
															} else {
																this.attackTarget(GameController.playerUnit);
																this.stepFrame(5, 1);
															}
														} else if (needsReload(this.currentWeapon)) {
															useWeapon(this.currentWeapon);
														} else if (isOutOfAmmo(this.currentWeapon)) {
															this.attackMode = 1;
															this.stepFrame(152, 1);
															this.hitTime = GameController.frameNumber;
														}
													} else if (this.canReachPost()) {
														this.destination = new int[] { this.posX, this.posY };
														this.applyAction(12);
													} else if (this.hasFlag(1)) {
														this.applyAction(4);
													} else {
														this.attackMode = 4;
														this.stepFrame(152, 1);
														this.hitTime = GameController.frameNumber;
													}
												}
												break;
											}
											case 1: {
												if (this.alertLevel > 0 && GameController.playerUnit != null) {
													Unit player = GameController.playerUnit;
													this.direction = (byte) GameController.directionCodeBetween(player.posX, player.posY, this.posX,
															this.posY);
												}
												if (tryReload(this.currentWeapon)) {
													this.enterPursueMode();
												}
												break;
											}
											case 2: {
												if (this.isFrameAt(5) && !this.sprite.isFinished()) {
													break;
												}
												if (this.alertLevel > 0 && GameController.playerUnit != null) {
													if (!this.seesPlayer()) {
														this.applyAction(10);
														this.actionWait = 100;
														break;
													}
													Unit player = GameController.playerUnit;
													this.direction = (byte) GameController.directionCodeBetween(player.posX, player.posY, this.posX,
															this.posY);
												}
												this.stepFrame(152, 1);
												if (GameController.elapsedAtLeast(this.hitTime, 24)) {
													if (this.canReachPost()) {
														this.applyAction(14);
													} else if (this.alertLevel > 0 && GameController.playerUnit != null) {
														this.enterPursueMode();
													} else {
														this.attackMode = 3;
														this.lastPursued = null;
														this.hitTime = GameController.frameNumber;
													}
												}
												break;
											}
											case 3: {
												if (this.seesPlayer()) {
													this.lastPursued = GameController.playerUnit;
													this.enterPursueMode();
												}
												if (this.currentWeapon != this.secondaryWeapon && this.currentWeapon != null
														&& GameController.elapsedAtLeast(this.hitTime, 16) && this.sprite.isFinished()) {
													this.applyAction(1);
													break;
												}
												if (this.readyToStrike()) {
													this.stepFrame(15, -1);
													if (this.hasFlag(16) && GameController.elapsedAtLeast(this.lastMoveTick, 100)) {
														this.applyAction(10);
														this.actionWait = 1;
													}
													break;
												}
												if (needsReload(this.currentWeapon)) {
													useWeapon(this.currentWeapon);
													break;
												}
												if (isOutOfAmmo(this.currentWeapon)) {
													refillWeapon(this.currentWeapon);
													this.stepFrame(152, 1);
												}
												break;
											}
											case 4: {
												if (this.isFrameAt(5) && !this.sprite.isFinished()) {
													break;
												}
												if (!this.seesPlayer()) {
													this.applyAction(10);
													this.actionWait = 100;
												} else {
													Unit player = GameController.playerUnit;
													this.direction = (byte) GameController.directionCodeBetween(player.posX, player.posY, this.posX,
															this.posY);
													if (this.pickWeapon(player, true)) {
														this.enterPursueMode();
													}
												}
												this.stepFrame(152, 1);
												break;
											}
											default:
												break;
											}
											break;
										}
										case 3:
											this.think();
											break;
										case 4: {
											Unit focus = this.lastPursued;
											if (focus == null) {
												this.applyAction(10);
												break;
											}
											int gap[] = {
													focus.posX, focus.posY
											};
											int engaged;
											if (this.isOnScreen()) {
												this.alertLevel = 0;
												int detectRange = 153600;
												// A single-pass loop, used so a break can leave
												// early. Detection needs both pickWeapon and a
												// distance under 153600, and it is only tried while
												// the unit is on screen.
												for (int pass = 0; pass < 1; pass++) {
													if (GameController.playerUnit != null && GameController.playerUnit.state != 1) {
														int offset = GameController.approxLength(GameController.playerUnit.posX - this.posX,
																GameController.playerUnit.posY - this.posY);
														if (this.pickWeapon(GameController.playerUnit, false) && offset < detectRange)
															this.alertLevel = 1;
													}
												}
												if (this.alertLevel > 0) {
													engaged = 1;
												} else {
													engaged = 0;
												}
											} else {
												engaged = 0;
											}
											if (engaged == 1) {
												this.applyAction(2);
												this.resetCounters();
												break;
											}
											if (GameController.vectorLength(GameController.vectorDifference(gap,
													GameController.vectorOf(this.pathProgress[5], this.pathProgress[6]))) > 33792
													&& globalTimer > 50) {
												this.applyAction(4);
												break;
											}
											int step[] = GameController.newVector();
											// The unit keeps walking the route while
											// traceSegment is not 1 and either a route end
											// exists or retryTicks is nonzero. Otherwise it falls
											// back to action 11.
											if (traceSegment(this.pathCells, 768, this.pathProgress, step) != 1
													&& (this.pathCells != null || this.retryTicks != 0)) {
												this.direction = (byte) GameController.directionCodeOf(GameController.vectorDifference(step, new int[] {
														this.posX, this.posY
												}));
												this.stepFrame(10, -1);
												this.posX = step[0];
												this.posY = step[1];
												if (this.sprite.isFinished())
													this.stepFrame(10, -1);
												break;
											}
											this.applyAction(11);
											break;
										}
										case 5: {
											if (this.sprite.isFinished()) {
												this.resetCounters();
												globalTimer = 100;
												if (lastHitter != null) {
													this.direction = (byte) GameController.directionCode(new int[] {
															lastHitter.posX, lastHitter.posY
													}, new int[] {
															this.posX, this.posY
													});
												} else if (this.lastPursued != null) {
													this.direction = (byte) GameController.directionCode(new int[] {
															this.lastPursued.posX, this.lastPursued.posY
													}, new int[] {
															this.posX, this.posY
													});
												}
												this.applyAction(10);
												this.stepFrame(0, -1);
											}
											break;
										}
										case 6: {
											if (this.id == 18 && GameController.levelCounter == 0 || !this.inAlarmRange()) {
												this.setMode(2);
												this.stepMovement();
												break;
											}
											this.startAction();
											break;
										}
										case 7: {
											if (this.sprite.isFinished()) {
												GameController.levelStats[0] = GameController.levelStats[0] + 1;
												// The counter in levelStats[0] goes up once per
												// frame while the finished sequence is seen here.
												// This does not happen after kind becomes -1.
												this.animFlags |= 0x10;
												// params[6] gates the drop so dispatch runs at
												// most once per death.
												if (this.params[6] == 0) {
													this.params[6] = 1;
													if (this.isLastOfGroup(this.params[5]) && GameController.playerUnit.health > 0)
														GameController.dispatch(100, 0, this.params[5], -1, -1);
												}
												this.state = 0;
												this.kind = -1;
											}
											// An off-screen unit is removed only after the drop
											// has been handled (params[6] == 1).
											if (!this.isOnScreen() && this.params[6] == 1) {
												this.state = 0;
												this.kind = -1;
											}
											break;
										}
										case 10: {
											if (this.nearPlayer(6144) || (GameController.levelSettings.params[1] & 0xff) != 0) {
												this.direction = this.directionTo(GameController.playerUnit.posX, GameController.playerUnit.posY, true);
												this.applyAction(1);
											}
											if (this.seesPlayer()) {
												if (this.hasStopFlag()) {
													this.applyAction(16);
													break;
												}
												if (this.canReachPost() && (this.partner == null
														|| this.partner != null && this.partnerTicks <= 0)) {
													this.applyAction(14);
													break;
												}
												this.applyAction(2);
												break;
											}
											if (this.inAlarmRange() && this.startAction())
												break;

											int cooldown;
											// An actionWait of zero means the default of 100.
											if ((cooldown = this.actionWait) == 0)
												cooldown = 100;
											if (GameController.elapsedAtLeast(this.actionStartTick, cooldown))
												this.applyAction(11);
											break;
										}
										case 11: {
											if (this.seesPlayer()) {
												this.resetCounters();
												if (this.canReachPost()) {
													this.applyAction(14);
													break;
												}
												this.applyAction(2);
												break;
											}
											if (this.inAlarmRange()) {
												this.startAction();
												break;
											}
											this.resetCounters();
											if (GameController.elapsedAtLeast(this.lastMoveTick, 100) && this.alertIconDone(1)) {
												if (this.waypoints != null) {
													this.destination = this.getPosition(this.waypoints[this.waypointIndex]);
													this.applyAction(13);
													break;
												}
												this.applyAction(11);
												break;
											}
											if (GameController.absInt(this.actionStartTick) % 30 == 0) {
												this.resetCounters();
												this.direction = GameController.randomRange(0, 7);
												this.stepFrame(0, -1);
												break;
											}
											if (GameController.elapsedAtLeast(this.lastMoveTick, 90)) {
												this.setMode(1);
											}
											break;
										}
										case 12:
										case 13: {
											if (this.seesPlayer()) {
												this.resetCounters();
												if (this.canReachPost()) {
													this.applyAction(14);
													break;
												}
												this.applyAction(2);
												break;
											}
											if (this.inAlarmRange() && this.startAction())
												break;
											int step[] = GameController.newVector();
											if (traceSegment(this.pathCells, 768, this.pathProgress, step) != 1
													&& (this.pathCells != null || this.retryTicks != 0)) {
												this.direction = (byte) GameController.directionCodeOf(GameController.vectorDifference(new int[] {
														step[0], step[1]
												}, new int[] {
														this.posX, this.posY
												}));
												this.stepFrame(10, -1);
												this.posX = step[0];
												this.posY = step[1];
												break;
											}
											this.applyAction(11);
											this.resetCounters();
											break;
										}
										case 14: {
											if (!this.findNearbyPoint(this.post)) {
												this.applyAction(2);
												break;
											}
											int guarded = 0;
											for (int pass = 0; pass < 1; pass++) {
												// The unit is treated as guarded while the player's
												// aimTarget is this unit and params[16] == 1. A guarded
												// unit does not pick the player as a target.
												if (GameController.playerUnit != null && GameController.playerUnit.aimTarget == this
														&& GameController.playerUnit.params[16] == 1) {
													guarded = 1;
													break;
												}
											}
											if (this.seesPlayer()) {
												this.lastPursued = GameController.playerUnit;
												this.direction = (byte) GameController.directionCode(new int[] {
														this.lastPursued.posX, this.lastPursued.posY
												}, new int[] {
														this.posX, this.posY
												});
												if (GameController.elapsedAtLeast(this.actionStartTick, 15)) {
													if (isOutOfAmmo(this.currentWeapon)) {
														refillWeapon(this.currentWeapon);
														break;
													}
													if (guarded == 0 && this.pickWeapon(this.lastPursued, true))
														this.applyAction(2);
												}
												break;
											}
											if (globalTimer <= 50)
												this.applyAction(10);
											break;
										}
										case 15: {
											if (!this.findNearbyPoint(this.post)) {
												this.applyAction(2);
												break;
											}
											int step[] = GameController.newVector();
											if (traceSegment(this.pathCells, 768, this.pathProgress, step) != 1
													&& (this.pathCells != null || this.retryTicks != 0)) {
												this.direction = (byte) GameController.directionCodeOf(GameController.vectorDifference(step, new int[] {
														this.posX, this.posY
												}));
												this.stepFrame(164, -1);
												this.posX = step[0];
												this.posY = step[1];
												break;
											}
											// The route has ended, so the unit snaps to the
											// standPoint position. standPoint must be set before state
											// 15 is entered.
											this.posX = this.standPoint[0];
											this.posY = this.standPoint[1];
											this.resetCounters();
											this.applyAction(14);
											break;
										}
										case 16: {
											if (GameController.elapsedAtLeast(this.idleTimer2, 8)) {
												if (this.canReachPost()) {
													this.destination = new int[] { this.posX, this.posY };
													this.applyAction(12);
												} else {
													this.applyAction(10);
													this.actionWait = 100;
												}
											}
											this.stepFrame(164, -1);
											break;
										}
										case 17: {
											// Counts down 5 per frame from 3000, which is 600
											// frames. It is clamped at 0, then applies action 4
											// and reloads to 3000.
											this.gasTimer -= 5;
											if (this.gasTimer < 0)
												this.gasTimer = 0;
											if (this.gasTimer == 0) {
												this.applyAction(4);
												this.gasTimer = 3000;
											}
											this.setMode(7);
											break;
										}
										default:
											break;
										}
										// Knock-back: velocity decays to 3/4 each frame until it is small.
										if (GameController.hasFlag(this.flags, 131072)) {
											this.velX *= 3;
											this.velX /= 4;
											this.velY *= 3;
											this.velY /= 4;
											if ((this.velX < 0 ? -this.velX : this.velX) < 4
													&& (this.velY < 0 ? -this.velY : this.velY) < 4) {
												this.flags = GameController.bitClear(this.flags, 131072);
											}
											this.move(true);
											this.getBounds();
										}
									}
								}
								if (this.hitImmunity > 0)
									this.hitImmunity = this.hitImmunity - 1;
								else
									this.hitImmunity = 0;
							}
							break;
						}
						case 11: {
							// Turret.
							if ((this.stateFlags & 0x8) != 0) {
								// The unit enters state 5 once. It is removed only after that
								// sequence finishes, and the state switch below still runs in the
								// meantime.
								if (this.health <= 0) {
									if (this.state != 5) {
										this.setAction(5);
										if (this.lastSeenTick != 90001) {}
									} else if (this.sprite.isFinished()) {
										this.kind = -1;
									}
								}
								switch (this.state) {
								case 1: {
									if (this.alertIconUnit != null && (this.alertIconUnit.stateFlags & 0x8) != 0
											&& this.alertIcon.getSequence() != 3 && !this.alertIcon.isFinished()) {
										this.lastSightTick = GameController.frameNumber;
										break;
									}
									if (!this.seesPlayer()) {
										this.setAction(3);
										break;
									}
									this.direction = this.computeDirection(new int[] {
											GameController.playerUnit.posX, GameController.playerUnit.posY
									}, new int[] {
											this.posX, this.posY
									});
									this.direction = this.clampDirection(this.direction);
									if (!this.isFacingClear()) {
										this.setAction(3);
										break;
									}
									int weapon = this.currentWeapon[0];
									this.aimBonus = weaponTable[weapon][7];
									if (!GameController.elapsedAtLeast(this.lastSightTick, 24))
										this.aimBonus = 0;
									if (this.canAttackTarget()) {
										this.fireAlongFacing();
										break;
									}
									this.setAction(2);
									break;
								}
								case 2: {
									if (this.seesPlayer()) {
										this.direction = this.computeDirection(new int[] {
												GameController.playerUnit.posX, GameController.playerUnit.posY
										}, new int[] {
												this.posX, this.posY
										});
										this.direction = this.clampDirection(this.direction);
									}
									if (needsReload(this.currentWeapon)) {
										useWeapon(this.currentWeapon);
										break;
									}
									if (tryReload(this.currentWeapon)) {
										if (this.alertLevel <= 0 && this.hasFlag(1)) {
											this.setAction(6);
											break;
										}
										this.setAction(1);
									}
									break;
								}
								case 3: {
									if (this.seesPlayer()) {
										if (GameController.playerUnit != null) {
											this.direction = this.computeDirection(new int[] {
													GameController.playerUnit.posX, GameController.playerUnit.posY
											}, new int[] {
													this.posX, this.posY
											});
										}
										if (this.isFacingClear()) {
											this.setAction(1);
											break;
										}
									}
									if (this.inAlarmRange()) {
										this.startAction();
										break;
									}
									this.stepMovement();
									break;
								}
								case 4: {
									if (this.inAlarmRange()) {
										this.startAction();
										break;
									}
									this.setMode(2);
									break;
								}
								case 5: {
									if (this.sprite.isFinished()) {
										GameController.levelStats[0] = GameController.levelStats[0] + 1;
										if (this.params[6] == 0) {
											this.params[6] = 1;
											if (this.isLastOfGroup(this.params[5]) && GameController.playerUnit.health > 0)
												GameController.dispatch(100, 0, this.params[5], -1, -1);
										}
										this.animFlags |= 0x10;
									}
									break;
								}
								case 6: {
									if (this.seesPlayer()) {
										if (GameController.playerUnit != null) {
											this.direction = this.computeDirection(new int[] {
													GameController.playerUnit.posX, GameController.playerUnit.posY
											}, new int[] {
													this.posX, this.posY
											});
										}
										if (this.isFacingClear()) {
											this.setAction(1);
											break;
										}
									}
									if (this.readyToStrike()) {
										this.playFacing(17);
									} else {
										this.playFacing(0);
										if (needsReload(this.currentWeapon)) {
											useWeapon(this.currentWeapon);
											break;
										}
										if (tryReload(this.currentWeapon)) {
											this.setAction(1);
											break;
										}
									}
									if (GameController.elapsedAtLeast(this.lastMoveTick, 100)) {
										this.setAction(3);
										break;
									}
									// Sweep back and forth across the direction range.
									if (GameController.absInt(this.actionStartTick) % 5 == 0) {
										// The sign of params[3] gives the sweep direction. Once
										// direction leaves 0..31, the sign flips and clampDirection
										// brings the value back into range.
										if (this.params[3] < 0) {
											this.direction--;
										} else {
											this.direction++;
										}
										if (this.direction < 0 || this.direction > 31) {
											this.params[3] = -this.params[3];
										}
										this.direction = this.clampDirection(this.direction);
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

			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0 || GameController.playerUnit == null || GameController.cinematicActive)
				break;

			// Hand this unit to the player when close enough.
			// The test is per axis (a square of 8960 each way), not a true distance. It assigns
			// heldItem again every frame while close.
			if (floorLevel == GameController.playerUnit.floorLevel && Math.abs(this.posX - GameController.playerUnit.posX) < 8960
					&& Math.abs(this.posY - GameController.playerUnit.posY) < 8960 && GameController.levelCounter < 10) {
				GameController.playerUnit.heldItem = this;
			}
			break;
		}
		case 8: {
			sprite.advance(GameController.frameDelta);
			if ((stateFlags & 0x2) != 0 && (stateFlags & 0x200) == 0)
				break;
			
			switch (state) {
			case 0:
			case 1:
				if ((this.stateFlags & 0x10) != 0) {
					// With params[0] == 1 the barrier takes damage and moves to state 2 at zero
					// health. Otherwise each hit refills health.
					if (this.params[0] == 1) {
						this.setStateFrame(1);
						if (this.health == 0)
							this.setStateFrame(2);
					} else {
						this.health = this.maxHealth;
						this.setStateFrame(1);
					}
					this.stateFlags &= ~0x10;
				} else if (this.sprite.isFinished())
					this.setStateFrame(0);
				break;
			// State 2 waits for its sequence, then state 3 clears the tiles and removes the unit.
			case 2:
				if (this.sprite.isFinished())
					this.setStateFrame(3);
				break;
			case 3: {
				// Clear the tiles covered by the bounds, in 12-pixel cells.
				int left = ((this.bounds[0] >> 8) + 6) / 12;
				int top = ((this.bounds[1] >> 8) + 6) / 12;
				int right = ((this.bounds[2] >> 8) - 6) / 12;
				int bottom = ((this.bounds[3] >> 8) - 6) / 12;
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

				this.kind = -1;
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
				// Once taken (params[2] == 1) the unit is hidden with flag 0x1 and unlinked when
				// frameCounter has run down to zero or below. Until taken, it stays and is placed.
				if (params[2] == 1) {
					if (frameCounter <= 0)
						this.unlink();
					this.stateFlags |= 0x1;
					return;
				}
				this.updateScreenPosFromCamera();
			}
			// Returns directly: updateScreenPosFromCamera does the screen placement of updateScreenPos.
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

		updateScreenPos();
	}

    private void paint() {

        // Units with stateFlags bit 1 set are not drawn at all.
        if ((stateFlags & 1) != 0) {
            return;
        } else if (GameController.showPhysics) {
            GameController.drawMap();
        }
        
        // The kinds listed here fall through to the shared sprite drawing after the switch. Every
        // other case returns on its own, and unlisted kinds, including the initial -1, draw
        // nothing.
        switch (kind) {
            case 0xFFFFFF9A:  // -102
            case 0xFFFFFF9C:  // -100
            case 0xFFFFFFF6:  // -10
            case 0xFFFFFFF7:  // -9
            case 0xFFFFFFFA:  // -6
            case 0xFFFFFFFB:  // -5
            case 0xFFFFFFFC:  // -4
            case 0x00000000:
            case 0x00000008:
            case 0x0000000D:
            case 0x00000010:
                break;
            case 0xFFFFFF9B:  // -101
                GameController.sprites[12].drawFrame(GameController.graphics, actionTimer, anchorX, anchorY, 0, 0, 0);
                return;
            case 0x00000003: {
                SoundManager.paintLayers(GameController.graphics, 0, 36, -1);
                return;
            }
            case 0x00000004: { // debug view: colored by params[0]
                if (GameController.showRects) {
                                    int color = 0;

                                    if ((this.flags & 0x1000) != 0) {
                                        switch (this.params[0]) {
                                            default:
                                                break;
                                            case 0:
                                                color = 16711680;
                                                break;
                                            case 1:
                                                color = 65280;
                                                break;
                                            case 2:
                                                color = 16776960;
                                                break;
                                            case 3:
                                                color = 255;
                                                break;
                                            case 4:
                                                color = 8912896;
                                                break;
                                            case 5:
                                                color = 16711935;
                                                break;
                                            case 8:
                                                color = 65535;
                                                break;
                                            case 9:
                                                color = 16777215;
                                                break;
                                        }

                                        GameController.setColor(color);
                                        // Subtraction binds tighter than >>, so width and height
                                        // are (right - left) >> 8, which converts the fixed-point
                                        // bounds to pixels.
                                        GameController.drawRectOnScreen(this.anchorX, this.anchorY, this.bounds[2] - this.bounds[0] >> 8, this.bounds[3] - this.bounds[1] >> 8);
                                        final String idText = Integer.toString(this.id);
                                        GameController.setColor(-1);
                                        GameController.drawString(idText, this.anchorX, this.anchorY, 36);
                                    }
                }
                return;
            }
            case 0x00000002: {
                // trailTimer drops by one per paint, and the trail is drawn only while it is 4 down
                // to 1.
                if (trailTimer > 0) {
                    if (trailTimer <= 4) {
                        GameController.drawTrail(this);
                    }
                     --trailTimer;
                }
                break;
            }
            case 0x00000001: {
                    if (sprites[spriteIndex] != null) {
                        // The frame is taken from params[3] before every draw.
                        sprites[spriteIndex].selectPalette(params[3]);
                        SoundManager.drawSprite(sprites[spriteIndex], actionTimer, anchorX + GameController.currentScrollX, anchorY + GameController.currentScrollY - 36);

                        //draw bounds
                        if (GameController.showRects) {
                            GameController.setColor(0xffff);
                            int screenX = GameController.fromFixed(bounds[0]) - SoundManager.getScrollX();
                            int screenY = GameController.fromFixed(bounds[1]) - SoundManager.getScrollY() + 36;
                            int width = GameController.fromFixed(bounds[2] - bounds[0]);
                            int height = GameController.fromFixed(bounds[3] - bounds[1]);
                            GameController.drawRectOnScreen(screenX, screenY, width, height);
                            String unitIdStrBackground = Integer.toString(id);
                            GameController.setColor(-1);
                            GameController.drawString(unitIdStrBackground, anchorX, anchorY, 36);
                            return;
                        }
                    }

                return;
            }
            case 0x00000005:
            case 0x00000006:
            case 0x0000000B: {
                int[] frameBounds = new int[4];
                // The sprite is created on the first paint and then reused, so later changes to
                // spriteIndex or baseSequence do not replace it.
                if(sprite==null){
                    sprite = new SoundManager(characterSprites[spriteIndex], anchorX, anchorY);
                    sprite.play(baseSequence, -1);
                }
                // flags is copied to sprite.flipFlags on every paint, so a change to flags shows on
                // the next frame.
                sprite.flipFlags = flags;
                // The hero's palette is 1 while stealthMode, 0 in state 131, and otherwise
                // params[3] of levelSettings.
                if (id == GameController.playerUnitId) {
                     if (stealthMode) {
                        sprite.getSource().selectPalette(1);
                    } 
                    else if(state == 131){
                        sprite.getSource().selectPalette(0);
                    } else{
                        sprite.getSource().selectPalette(GameController.levelSettings.params[3]);
                    } 
                }
                sprite.setPosition(anchorX, anchorY);
                //if can paint status bar, draw it before
                if ((kind == 0x00000006 && params[11] == 1 || kind == 0x00000005 && params[23] == 1) && sprite != null) {
                        final int[] clipBounds = new int[4];
                        sprite.setPosition(anchorX, anchorY+30);
                        sprite.getSource().fillBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY+30, flags);
                        int screenX = clipBounds[0];
                        int screenY = clipBounds[1];
                        int width = clipBounds[2] - clipBounds[0];
                        int height = clipBounds[3] - clipBounds[1] - 30;
                        // The sprite is drawn 30 pixels lower and its bottom 30 pixels are clipped
                        // away. The clip is also cut at the 176 by 208 screen edges.
                        if (screenX + width > 176) {
                            width = 176 - screenX;
                        }
                        if (screenY + height > 208) {
                            height = 208 - screenY;
                        }
                        GameController.graphics.setClip(screenX, screenY, width, height);
                        sprite.paint();
                        GameController.clipToPlayArea();
                        ripple.setPosition(anchorX, anchorY);
                        ripple.advance(GameController.frameDelta);
                        ripple.paint();
                } else if ((kind == 0x00000006 && params[12] == 1 || kind == 0x00000005 && params[24] == 1) && sprite != null) {
                            final int[] clipBounds = new int[4];
                            sprite.getSource().fillBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
                            int screenX = clipBounds[0];
                            int screenY = clipBounds[1];
                            int width = clipBounds[2] - clipBounds[0];
                            // In this branch barOffset pixels at the bottom are clipped instead of
                            // 30.
                            int height = clipBounds[3] - clipBounds[1] - barOffset;
                            if (screenX + width > 176) {
                                width = 176 - screenX;
                            }
                            if (screenY + height > 208) {
                                height = 208 - screenY;
                            }
                            GameController.graphics.setClip(screenX, screenY, width, height);
                            sprite.paint();
                            GameController.clipToPlayArea();
                            // With stateFlags bit 64 set, the bar is placed using barOffset and is
                            // not advanced. Otherwise it animates only while the unit is moving.
                            if ((stateFlags & 64) != 0) {
                                ripple.setPosition(anchorX, anchorY - barOffset + 27);
                            } else {
                                ripple.setPosition(anchorX, anchorY);
                                if (velY != 0 || velX != 0) {
                                    ripple.advance(GameController.frameDelta);
                                }
                            }
                            ripple.paint();
                } else if (kind != 0x0000000B && (kind != 0x00000006 || id <= 10000) && (kind != 0x00000005 || params[7] != 1)) {
                        if (kind == 0x00000005 && params[7] == 1) {
                                final int[] clipBounds = new int[4];
                                sprite.getSource().fillBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
                            sprite.paint();
                        }
                        else if ((kind != 0x0000000B || state != 5 || !sprite.isFinished()) && (kind != 0x00000006 || state != 7 || !sprite.isFinished() || params[16] != 1)) {

                            sprite.getSource().fillBounds(frameBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);

                            if (id == GameController.playerUnitId) {
                                if (GameController.mode == 0 && params[23] == 0 && params[24] == 0) {
                                    if (GameController.actorA != null && GameController.moveCount == 1) {
                                        GameController.actorA.setPosition(anchorX, anchorY);
                                        GameController.actorA.advance(GameController.frameDelta);
                                        GameController.actorA.paint();
                                    }
                                }
                                // The debug overlay clears showOverheadAnim, so the second overlay below
                                // is not drawn in the same paint.
                                if (GameController.debugMode && !GameController.cinematicActive) {
                                    //if not on animation desired
                                    if(GameController.overheadAnim.getSequence() != 7){
                                        GameController.overheadAnim.play(7, -1);
                                    }
                                    GameController.overheadAnim.advance(GameController.frameDelta);
                                    GameController.overheadAnim.setPosition(GameController.playerUnit.anchorX, GameController.playerUnit.anchorY - 40);
                                    GameController.overheadAnim.paint();
                                    GameController.showOverheadAnim=false;
                                }
                                if (GameController.showOverheadAnim) {
                                    //if not on animation desired
                                    if(GameController.overheadAnim.getSequence() != 0){
                                        GameController.overheadAnim.play(0, -1);
                                    }
                                    GameController.overheadAnim.advance(GameController.frameDelta);
                                    GameController.overheadAnim.setPosition(GameController.playerUnit.anchorX, GameController.playerUnit.anchorY - 40);
                                    GameController.overheadAnim.paint();
                                    GameController.showOverheadAnim = false;
                                
                                }
                            }
                        
                            sprite.paint();
                        }
                } else {
                        final int[] clipBounds = new int[4];
                        sprite.getSource().fillBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
                        clipBounds[3] = clipBounds[3] - 17;
                        if (clipBounds[1] > 208) {
                            return;
                        }
                        if (clipBounds[3] > 208) {
                            clipBounds[3] = 208;
                        }
                        
                        sprite.paint();
                        GameController.clipToPlayArea();
                }

                // The branches above narrow the clip, so it is reset to the full 176 by 208 screen
                // before anything else is drawn.
                GameController.setScreenClip(0, 0, 176, 208);
                if (kind != 0x00000005 && (kind == 0x00000006 || kind == 0x0000000B)) {
                    // While alertIconUnit has stateFlags bit 8 set, the icon tracks a point 12
                    // pixels right of and 50 pixels above the unit. When the icon's animation
                    // ends, alertIconUnit is deactivated.
                    if (alertIconUnit != null && (alertIconUnit.stateFlags & 8) != 0) {
                        updateScreenPos();
                        alertIcon.setPosition(anchorX + 12, anchorY - 50);
                    }

                    if (alertIconUnit != null && (alertIconUnit.stateFlags & 8) != 0 && (alertIcon.isFinished())) {
                        setActive(alertIconUnit, false);
                    }
        
                    GameController.clipToPlayArea();

                    // alertIconUnit is dereferenced whenever alertIcon is set, so the two must be set
                    // together.
                    if (this.alertIcon != null && (this.alertIconUnit.stateFlags & 8) != 0) {
                        this.alertIcon.advance(GameController.frameDelta);
                        this.alertIcon.paint();
                    }
                }

            if(GameController.showRects){
                GameController.setColor(0x5555FF);
                int screenX = GameController.fromFixed(bounds[0]) - SoundManager.getScrollX();
                int screenY = GameController.fromFixed(bounds[1]) - SoundManager.getScrollY() + 36;
                int width = GameController.fromFixed(bounds[2] - bounds[0]);
                int height = GameController.fromFixed(bounds[3] - bounds[1]);
                GameController.drawRectOnScreen(screenX, screenY, width, height);
                String unitIdStrBackground = Integer.toString(id);
                GameController.setColor(-1);
                GameController.drawString(unitIdStrBackground, anchorX, anchorY, 36);
            }
            GameController.clipToPlayArea();

                return;
            }
            case 0x0000000A:
            {
                return;
            }
            case 0x0000000C: {
                if(sprite==null){
                    sprite = new SoundManager(characterSprites[spriteIndex], anchorX, anchorY);
                    sprite.play(baseSequence, -1);
                }
                sprite.flipFlags = flags;
                sprite.setPosition(anchorX, anchorY);
                sprite.paint();
                // A matching id asks the hero's paint to show the overlay. hintUnitId is then
                // reset to -20, so the request is made only once.
                if(hintUnitId == id){
                    GameController.showOverheadAnim = true;
                    hintUnitId = 0xFFFFFFEC;
                }
                return;
            }
            default:
                return;
        }

        if (kind == 0) {
            // The landingMarker stays hidden until landingShown is set, and the hero's marker stays
            // hidden until markerShown is set.
            if (!landingShown && id == landingMarker.id) {
                return;
            }
            if (!markerShown && id == GameController.playerUnit.marker.id) {
                return;
            }
            if (sprite.getSequence() == 3) {
                if (!paintingList) {
                    int screenX = this.anchorX;
                    int screenY = this.anchorY;
                    int textX = screenX;
                    // low byte of direction fades out, bit 0x100 requests a white flash
                    int fade = direction & 0xff;
                    int max = Math.max(7, fade);
                    // The low byte of direction decays to 9/10 on each paint, e.g. 200, 180, 162,
                    // while the bits above it are kept. Once it is 7 or less, max stays at 7.
                    this.direction = this.direction & ~0xff | fade * 9 / 10;
                    GameController.setColor((this.direction & 0x100) == 0 ? this.speed : 16777215);
                    // The white flash lasts a single paint because its request bit is cleared
                    // right after use.
                    this.direction &= ~0x100;
                    Unit neighbor;
                    // max is forced to 10, and aimSteady and aimLineShown are cleared, in two cases:
                    // the neighbour is not kind 6 in state 1, 3, 6 or 17, or stealthMode is
                    // set.
                    if (targetsInView[targetIndex] != null && (!((neighbor = targetsInView[targetIndex]).kind == 6
                            && (neighbor.state == 1 || neighbor.state == 6 || neighbor.state == 3 || neighbor.state == 17)) || stealthMode)) {
                        max = 10;
                        aimSteady = false;
                        aimLineShown = false;
                    }
                    // The shown percentage is 80 plus or minus 4. It drops 1 to 3 more when the
                    // neighbour is not in state 1, 6 or 17, and 3 to 5 more when the hero is in
                    // state 131, so it lands between 68 and 84. The clamp holds it to 0..97 in any
                    // case, and only max 7 shows 100.
                    if (max > 7) {
                        this.shownPercent = 80;
                        this.shownPercent += GameController.randomRangeInclusive(-4, 4);
                        // targetsInView[targetIndex] is read without a null check from here on, so
                        // it must be set whenever sequence 3 is painted while paintingList is false.
                        if (targetsInView[targetIndex].state != 1 && targetsInView[targetIndex].state != 6 && targetsInView[targetIndex].state != 17) {
                            this.shownPercent += GameController.randomRangeInclusive(-3, -1);
                        }
                        if (GameController.playerUnit.state == 131) {
                            this.shownPercent += GameController.randomRangeInclusive(-5, -3);
                        }
                        if (this.shownPercent > 97) {
                            this.shownPercent = 97;
                        } else if (this.shownPercent < 0) {
                            this.shownPercent = 0;
                        }
                        GameController.sprites[2].selectPalette(4);
                    } else {
                        this.shownPercent = 100;
                        GameController.sprites[2].selectPalette(3);
                    }
                    String pctText = Integer.toString(this.shownPercent);
                    GameController.sprites[2].drawString(GameController.graphics, new StringBuffer().append(pctText).append("%").toString(), textX - 5, screenY - 5, -1);
                    if (max == 7) {
                        GameController.setColor(16177696);
                    } else {
                        GameController.setColor(-862322690);
                    }
                    // The reticle's height above the neighbour depends on its kind: 24 for kind
                    // 11, 14 for kind 8, 26 otherwise.
                    if (targetsInView[targetIndex].kind == 11) {
                        drawMarker(targetsInView[targetIndex].anchorX, targetsInView[targetIndex].anchorY - 24, max);
                    } else if (targetsInView[targetIndex].kind == 8) {
                        drawMarker(targetsInView[targetIndex].anchorX, targetsInView[targetIndex].anchorY - 14, max);
                    } else {
                        drawMarker(targetsInView[targetIndex].anchorX, targetsInView[targetIndex].anchorY - 26, max);
                    }
                    if (max == 7) {
                        aimSteady = true;
                        if (aimLineShown) {
                            GameController.setColor(-862322690);
                            GameController.drawLineOnScreen(GameController.playerUnit.anchorX + muzzleX, GameController.playerUnit.anchorY + muzzleY,
                                    targetsInView[targetIndex].anchorX, targetsInView[targetIndex].anchorY - 26);
                        }
                    }
                }
                return;
            }
        }

        paintSprite: {
            if (sprite != null) {
                if (kind == 2) {
                    sprite.getSource().selectPalette(params[4]);
                }
                sprite.setPosition(this.anchorX, this.anchorY);
                // Units at priority -2 or lower are drawn through SoundManager.paintOffset with
                // the camera offset and then marked clipped. The first such paint always draws.
                // After that, a paint happens only when the camera has moved.
                if (priority <= -2) {
                    if ((stateFlags & 0x400000) == 0 || cachedPriority == priority) {
                        int scrollMask = 0;
                        boolean visible = false;
                        if (!this.clipped) {
                            visible = true;
                        } else {
                            // shiftX and shiftY are the previous camera position minus the current
                            // one. Bit 8 or 4 marks horizontal movement in one direction or the
                            // other, and bit 2 or 1 marks vertical movement.
                            int shiftX = GameController.previousScrollX - GameController.currentScrollX;
                            int shiftY = GameController.previousScrollY - GameController.currentScrollY;
                            if (shiftX < 0) {
                                scrollMask = 8;
                            } else if (shiftX > 0) {
                                scrollMask = 4;
                            }
                            if (shiftY < 0) {
                                scrollMask |= 2;
                            } else if (shiftY > 0) {
                                scrollMask |= 1;
                            }
                            // With no camera movement the unit is already on screen, so the whole
                            // sprite block is skipped.
                            if (scrollMask == 0) {
                                break paintSprite;
                            }
                            if (this.boundsCache == null) {
                                this.boundsCache = new int[4];
                            }
                            // boundsCache is filled lazily; a width or height of zero or less
                            // means it has not been computed yet.
                            if (this.boundsCache[2] <= 0 || this.boundsCache[3] <= 0) {
                                this.computeBounds();
                            }
                            // previous screen rectangle of the unit, before the camera moved
                            int[] rect = new int[4];
                            rect[0] = this.anchorX + this.boundsCache[0] - shiftX;
                            rect[1] = this.anchorY + this.boundsCache[1] - shiftY;
                            rect[2] = rect[0] + this.boundsCache[2];
                            rect[3] = rect[1] + this.boundsCache[3];
                            // On the axis the camera moved along, the unit is redrawn only when
                            // one edge of its old rectangle was inside clipRect and the other edge
                            // was not.
                            if ((scrollMask & 8) != 0) {
                                if (rect[0] > clipRect[0] && rect[0] < clipRect[2] && (rect[2] <= clipRect[0] || rect[2] >= clipRect[2])) {
                                    visible = true;
                                }
                            } else if ((scrollMask & 4) != 0 && (rect[0] <= clipRect[0] || rect[0] >= clipRect[2]) && rect[2] > clipRect[0]
                                    && rect[2] < clipRect[2]) {
                                visible = true;
                            }
                            if ((scrollMask & 2) != 0) {
                                if (rect[1] > clipRect[1] && rect[1] < clipRect[3] && (rect[3] <= clipRect[1] || rect[3] >= clipRect[3])) {
                                    visible = true;
                                }
                            } else if ((scrollMask & 1) != 0 && (rect[1] <= clipRect[1] || rect[1] >= clipRect[3]) && rect[3] > clipRect[1]
                                    && rect[3] < clipRect[3]) {
                                visible = true;
                            }
                        }
                        if (visible) {
                            SoundManager.paintOffset(1, this.sprite, GameController.currentScrollX, GameController.currentScrollY - 36, true);
                            this.clipped = true;
                        }
                    } else {
                        sprite.paint();
                    }
                } else if ((stateFlags & 0x400000) != 0 || kind != 16 || GameController.playerUnit == null
                        || GameController.approxLength(GameController.playerUnit.posX - posX, GameController.playerUnit.posY - posY) >> 8 < 100) {
                    sprite.paint();
                }
            }
        }
        boolean needsBounds = false;
        int sequence;
        if (kind == -6 || kind == 8 && ((sequence = sprite.getSequence()) == 2 || sequence == 3 || sequence == 4)) {
            needsBounds = true;
        }
        if (needsBounds) {
            int[] hitBounds = new int[4];
            sprite.getSource().fillBounds(hitBounds, sprite.getSequence(), sprite.getFrame(), this.anchorX, this.anchorY, flags);
        }
    }

    /**
     * Cheap distance estimate: the larger axis delta plus 110/256 of smaller² / larger. For dx 300
     * and dy 400 it gives 400 + (300*300*110/400 >> 8) = 400 + 96 = 496, against a true 500. The
     * smaller delta must stay under about 4418, or smaller*smaller*110 overflows int.
     */
    private static int approxDistance(final int x1, final int y1, final int x2, final int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;

        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        if (dy >= dx) {
            // A larger delta of zero means both deltas are zero, so 0 is returned before anything
            // is divided by it.
            return dy == 0 ? 0 : dy + (dx * dx * 110 / dy >> 8);
        } else {
            return dx == 0 ? 0 : dx + (dy * dy * 110 / dx >> 8);
        }
    }

    final void moveTowards(final int targetX, final int targetY, final int speed) {
        final int deltaX = targetX - posX;
        final int deltaY = targetY - posY;
        // The per-frame step is speed * frameDelta / 1024; for example, speed 512 and frameDelta
        // 64 give 32.
        final int maxMove = speed * GameController.frameDelta >> 10;

        int clampedX = deltaX;
        int clampedY = deltaY;

        // Each axis is limited on its own, so a diagonal move can cover maxMove on both axes.
        if (GameController.absInt(deltaX) > maxMove) {
            final int sign = deltaX < 0 ? -1 : 1;
            clampedX = sign * maxMove;
        }

        if (GameController.absInt(deltaY) > maxMove) {
            final int sign = deltaY < 0 ? -1 : 1;
            clampedY = sign * maxMove;
        }

        posX += clampedX;
        posY += clampedY;
    }

    final void pullToward(final Unit other) {
        if (other != null) {
            // Deltas are converted to whole pixels before facing, and a null unit leaves facing
            // unchanged.
            GameController.atan2Table((other.posX >> 8) - (posX >> 8), (other.posY >> 8) - (posY >> 8));
        }
    }

    /**
     * Rectangles are {left, top, right, bottom}. The result is true when any corner of rectA lies
     * in rectB.
     */
    private static boolean rectsOverlap(final int[] rectA, final int[] rectB) {
        return pointInRect(rectA[0], rectA[1], rectB) || pointInRect(rectA[2], rectA[1], rectB) || pointInRect(rectA[0], rectA[3], rectB) || pointInRect(rectA[2], rectA[3], rectB);
    }

    private static boolean pointInRect(int x, int y, final int[] rect) {
        // Points on an edge count as inside.
        return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
    }

    final void updateScreenPos() {
        // Positions carry 8 fractional bits. The screen y is shifted down 36 pixels, and the
        // scroll comes from SoundManager.
        anchorX = (posX >> 8) - SoundManager.getScrollX();
        anchorY = (posY >> 8) - SoundManager.getScrollY() + 36;
    } 

    private void updateScreenPosFromCamera() {
        // This is the same conversion as updateScreenPos, but it uses the camera from
        // GameController.
        anchorX = (posX >> 8) - GameController.currentScrollX;
        anchorY = (posY >> 8) - GameController.currentScrollY + 36;
    }

    private boolean isOnScreen() {
        // A unit that has a sprite and either has priority -2 or below or has state flag 0x400000
        // takes the last branch, which tests its cached frame bounds against clipRect. All other
        // units use the rules for their kind.
        if (priority > -2 && (stateFlags & 0x400000) == 0 || (sprite == null)) {
            if ((kind == 6) || (kind == 11)) {
                if (bounds != null) {
                    // These units count as visible up to two map cells outside the view
                    boolean res = ((bounds[0] > GameController.cameraRect[0] - 2 * 12 * 0x100 && bounds[0] < GameController.cameraRect[2] + 2 * 12 * 0x100) || (bounds[2] > GameController.cameraRect[0] - 2 * 12 * 0x100 && bounds[2] < GameController.cameraRect[2] + 2 * 12 * 0x100)) && ((bounds[1] > GameController.cameraRect[1] - 2 * 12 * 0x100 && bounds[1] < GameController.cameraRect[3] + 2 * 12 * 0x100) || (bounds[3] > GameController.cameraRect[1] - 2 * 12 * 0x100 && bounds[3] < GameController.cameraRect[3] + 2 * 12 * 0x100));
                    // Leaving the view resets clipped.
                    if (!res) {
                        clipped = false;
                    }
                    return res;
                } else {
                    return false;
                }
            } else if (kind == 5) {
                if (bounds != null) {
                    boolean res = ((bounds[0] > GameController.cameraRect[0] && bounds[0] < GameController.cameraRect[2]) || (bounds[2] > GameController.cameraRect[0] && bounds[2] < GameController.cameraRect[2])) && ((bounds[1] > GameController.cameraRect[1] && bounds[1] < GameController.cameraRect[3]) || (bounds[3] > GameController.cameraRect[1] && bounds[3] < GameController.cameraRect[3]));
                    if (!res) {
                        clipped = false;
                    }
                    return res;
                } else {
                    return false;
                }
            } else if (kind == 4) {
                boolean res = false;
                // A unit whose anchor is (0,0) is always treated as visible.
                if ((anchorX != 0) || (anchorY != 0)) {
                } else {
                    return true;
                }
                if (bounds != null) {
                    res = (bounds[0] > GameController.cameraRect[0] - 2 * 12 * 0x100 && bounds[0] < GameController.cameraRect[2] + 2 * 12 * 0x100) || (bounds[2] > GameController.cameraRect[0] - 2 * 12 * 0x100 && bounds[2] < GameController.cameraRect[2] + 2 * 12 * 0x100);
                    res = res && ((bounds[1] > GameController.cameraRect[1] - 2 * 12 * 0x100 && bounds[1] < GameController.cameraRect[3] + 2 * 12 * 0x100) || (bounds[3] > GameController.cameraRect[1] - 2 * 12 * 0x100 && bounds[3] < GameController.cameraRect[3] + 2 * 12 * 0x100));
                }
                return res;
            } else {
                if ((anchorX != 0) || (anchorY != 0)) {
                } else {
                    return true;
                }
                // The anchor must lie within 24 units of clipRect on both axes.
                if (((anchorY + 24 >= clipRect[1]) && (anchorY - 24 <= clipRect[3])) && ((anchorX + 24 >= clipRect[0]) && (anchorX - 24 <= clipRect[2]))) {
                } else {
                    return false;
                }
                return true;
            }
        } else {
            if (boundsCache == null) boundsCache = new int[4];
            // A non-positive cached width or height triggers computeBounds. Once both are
            // positive, the cache is reused without being refreshed.
            if ((boundsCache[2] <= 0) || (boundsCache[3] <= 0)) {
                computeBounds();
            }
            int b[] = new int[4];
            b[0] = anchorX + boundsCache[0];
            b[1] = anchorY + boundsCache[1];
            b[2] = b[0] + boundsCache[2];
            b[3] = b[1] + boundsCache[3];
            if (((b[0] > clipRect[0] && b[0] < clipRect[2]) || (b[2] > clipRect[0] && b[2] < clipRect[2])) && ((b[1] > clipRect[1] && b[1] < clipRect[3]) || (b[3] > clipRect[1] && b[3] < clipRect[3]))) {
                return true;
            } else {
                clipped = false;
                return false;
            }
        }
    }

    /**
     * Fills and returns the same bounds array on every call, as corner coordinates in fixed point:
     * pixel offsets are shifted left 8 and added to the position. With spriteIndex -1 the array is
     * returned unchanged, which is all zeros on first use.
     */
    private int[] getBounds() {
        if (bounds == null) bounds = new int[4];
        if (spriteIndex == -1) return bounds;
        switch (kind) {
            case -6:
            case -5: {
                // Kinds -5 and -6 always read frame bounds from GameController.sprites[8], not
                // from spriteIndex.
                GameController.sprites[8].fillBounds(bounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                bounds[0] = (bounds[0] << 8) + posX;
                bounds[1] = (bounds[1] << 8) + posY;
                bounds[2] = (bounds[2] << 8) + posX;
                bounds[3] = (bounds[3] << 8) + posY;
            }
            break;
            case 5: {
                FrameSource spriteObj = characterSprites[spriteIndex];
                if (spriteObj != null) {
                    spriteObj.fillBounds(bounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    bounds[0] = (bounds[0] << 8) + posX;
                    bounds[1] = (bounds[1] << 8) + posY;
                    bounds[2] = (bounds[2] << 8) + posX;
                    bounds[3] = (bounds[3] << 8) + posY;
                }
            }
            break;
            case 1: {
                // Index 24, or a missing frame source, leaves the previous bounds in place. A
                // frame with zero width or height clears the bounds to zeros.
                if ((sprites[spriteIndex] != null) && (spriteIndex != 24)) {
                    int cachedBounds[] = new int[4];
                    // Kind 1 has no animation player: the box is that of the frame that paint
                    // draws (actionTimer), as offset, width and height.
                    cachedBounds[0] = sprites[spriteIndex].getFrameOffsetX(actionTimer);
                    cachedBounds[1] = sprites[spriteIndex].getFrameOffsetY(actionTimer);
                    cachedBounds[2] = sprites[spriteIndex].getFrameWidth(actionTimer);
                    cachedBounds[3] = sprites[spriteIndex].getFrameHeight(actionTimer);
                    if (cachedBounds[2] != 0 && cachedBounds[3] != 0) {
                        bounds[0] = posX + (cachedBounds[0] << 8);
                        bounds[1] = posY + (cachedBounds[1] << 8);
                        bounds[2] = bounds[0] + (cachedBounds[2] << 8);
                        bounds[3] = bounds[1] + (cachedBounds[3] << 8);
                    } else {
                        bounds[0] = 0;
                        bounds[1] = 0;
                        bounds[2] = 0;
                        bounds[3] = 0;
                    }
                }
            }
            break;
            case 12: {
                if (sprites[spriteIndex] != null) {
                    int cachedBounds[] = new int[4];
                    sprites[spriteIndex].fillBounds(cachedBounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    cachedBounds[2] -= cachedBounds[0];
                    cachedBounds[3] -= cachedBounds[1];
                    bounds[0] = posX + (cachedBounds[0] << 8);
                    bounds[1] = posY + (cachedBounds[1] << 8);
                    bounds[2] = bounds[0] + (cachedBounds[2] << 8);
                    bounds[3] = bounds[1] + (cachedBounds[3] << 8);
                }
            }
            break;
            case 7: {
                if (sprites[spriteIndex] != null) {
                    int cachedBounds[] = new int[4];
                    sprites[spriteIndex].fillBounds(cachedBounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    cachedBounds[2] -= cachedBounds[0];
                    cachedBounds[3] -= cachedBounds[1];
                    bounds[0] = posX + (cachedBounds[0] << 8);
                    bounds[1] = posY + (cachedBounds[1] << 8);
                    bounds[2] = bounds[0] + (cachedBounds[2] << 8);
                    bounds[3] = bounds[1] + (cachedBounds[3] << 8);
                }
            }
            break;
            case 6: {
                FrameSource spriteObj = characterSprites[spriteIndex];
                if (spriteObj != null) {
                    // A fixed 12-by-12 unit box centred on the position, whatever the frame.
                    bounds[0] = posX + (-6 * 0x100);
                    bounds[1] = posY + (-6 * 0x100);
                    bounds[2] = posX + (6 * 0x100);
                    bounds[3] = posY + (6 * 0x100);
                }
            }
            break;
            case 11: {
                if (sprites[spriteIndex] != null) {
                    sprites[spriteIndex].fillBounds(bounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    bounds[0] = (bounds[0] << 8) + posX;
                    bounds[1] = (bounds[1] << 8) + posY;
                    bounds[2] = (bounds[2] << 8) + posX;
                    bounds[3] = (bounds[3] << 8) + posY;
                }
            }
            break;
            case 8:
                if (sprites[spriteIndex] != null) {
                    int cachedBounds[] = new int[4];
                    sprites[spriteIndex].fillBounds(cachedBounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    cachedBounds[2] -= cachedBounds[0];
                    cachedBounds[3] -= cachedBounds[1];
                    bounds[0] = posX + (cachedBounds[0] << 8);
                    bounds[1] = posY + (cachedBounds[1] << 8);
                    bounds[2] = bounds[0] + (cachedBounds[2] << 8);
                    bounds[3] = bounds[1] + (cachedBounds[3] << 8);
                }
                break;
        }
        return bounds;
    }

    /**
     * Kind-specific handling runs first, then the generic commands 20 to 26 apply to every kind.
     * For example, command 10 on kind 4 clears flag 0x4000 before runAction runs.
     */
    final void applyCommand(int cmd, int arg) {
        if (kind == 12) {
            switch (cmd) {
                case 10: {
                    if (arg == 1) {
                        stateFlags |= 8;
                    } else {
                        stateFlags &= ~8;
                    }
                }
                break;
            }
        }

        if (kind == 4) {
            switch (cmd) {
                case 10: {
                    flags &= ~0x4000;
                    runAction(this);
                }
                break;

                case 11: {
                    flags |= 0x1000;
                    flags &= ~0x4000;
                }
                break;

                case 12: {
                    flags &= ~0x1000;
                }
                break;
            }
        }
        switch (cmd) {
            case 20:
                stateFlags &= ~1;
                break;

            case 21:
                stateFlags |= 1;
                if ((kind == 6) || (kind == 11)) stateFlags &= ~8;
                break;

            case 22:
                stateFlags |= 2;
                break;

            case 23:
                stateFlags &= ~2;
                break;

            case 24:
                // Kind -1 matches no case in getBounds or getHitBounds, so both return bounds as
                // they stand.
                kind = -1;
                break;

            case 25:
                priority = arg;
                break;

            case 26:
                direction = arg;
                break;
        }
    }

    public static void clearCaches() {
        lastHitter = null;
        landingMarker = null;
        // pool must hold at least 15 entries. Slots past index 14 are not cleared.
        for (int i = 0; i < 15; i++) pool[i] = null;
        GameController.activeUnit = null;
    }

    /**
     * Directions 0 and 4, and values outside 0..7, leave x unchanged.
     */
    private static int advanceX(int x, int direction, int step) {
        if (direction == 1 || direction == 3) {
            // 7/10 approximates one over the square root of two for diagonal steps, so a step of
            // 10 adds 7. Integer division truncates, so a diagonal step of 1 adds nothing.
            x += step * 7 / 10;
        } else if (direction == 2) {
            x += step;
        } else if (direction == 7 || direction == 5) {
            x -= step * 7 / 10;
        } else if (direction == 6) {
            x -= step;
        }
        return x;
    }

    /**
     * Full steps apply for direction 0 (minus) and direction 4 (plus). The 7/10 step applies for 1
     * and 7 (minus) and for 3 and 5 (plus). Any other value leaves x unchanged.
     */
    private static int advanceY(int x, int direction, int step) {
        if (direction == 7 || direction == 1) {
            x -= step * 7 / 10;
        } else if (direction == 0) {
            x -= step;
        } else if (direction == 3 || direction == 5) {
            x += step * 7 / 10;
        } else if (direction == 4) {
            x += step;
        }
        return x;
    }

    private void setSpeed(int speed) {
        this.speed = speed;
        // speed scales the unit vector of the current direction in 1/256 steps. For example,
        // direction 1 with speed 512 gives velX 362 and velY -362. direction must be set before
        // this is called.
        velX = DIRECTIONS[direction][0] * this.speed / 256;
        velY = DIRECTIONS[direction][1] * this.speed / 256;
    }

    /**
     * Kind 5, and kind 2 with spriteIndex 26 or 3, use hitOffsets relative to the position. All
     * other kinds return bounds. The hitBox array is reused and overwritten by the next call.
     */
    private int[] getHitBounds() {
        switch (kind) {
            case 2:
                if ((spriteIndex == 26) || (spriteIndex == 3)) {
                    if (hitBox == null) hitBox = new int[4];
                    hitBox[0] = posX + hitOffsets[0];
                    hitBox[1] = posY + hitOffsets[1];
                    hitBox[2] = posX + hitOffsets[2];
                    hitBox[3] = posY + hitOffsets[3];
                    break;
                }
                return bounds;
            case 5:
                if (hitBox == null) hitBox = new int[4];
                hitBox[0] = posX + hitOffsets[0];
                hitBox[1] = posY + hitOffsets[1];
                hitBox[2] = posX + hitOffsets[2];
                hitBox[3] = posY + hitOffsets[3];
                // hitBox is still refreshed while input is locked, but bounds is returned
                // instead.
                if (inputLocked) return bounds;
                break;
            default:
                return bounds;
        }
        return hitBox;
    }

    /**
     * Returns -1, 0 or 1, which the caller multiplies by avoidStep to get the sidestep. 0 means no
     * free side was found.
     */
    private int resolveCollision(int rect[], boolean vertical, int direction) {
        int cellLeft = (rect[0] >> 8) / 12;
        int cellTop = (rect[1] >> 8) / 12;
        int cellRight = (rect[2] >> 8) / 12;
        int cellBottom = (rect[3] >> 8) / 12;
        int probe[] = new int[4];
        // Widening by one cell makes the checks look at the cells just beside and ahead of the
        // rectangle.
        cellLeft--;
        cellRight++;
        cellTop--;
        cellBottom++;
        // The sign of direction picks the row or column ahead. The lower side is tried first, and
        // a blocked probe there returns 0 without trying the other side.
        if (vertical) {
            if ((direction < 0 && GameController.isFree(cellLeft, cellTop)) || (direction > 0 && GameController.isFree(cellLeft, cellBottom))) {
                probe[0] = rect[0] - avoidStep;
                probe[1] = rect[1];
                probe[2] = rect[2] - avoidStep;
                probe[3] = rect[3];
                if (isBlocked(probe)) return 0;
                return -1;
            }
            if ((direction < 0 && GameController.isFree(cellRight, cellTop)) || (direction > 0 && GameController.isFree(cellRight, cellBottom))) {
                probe[0] = rect[0] + avoidStep;
                probe[1] = rect[1];
                probe[2] = rect[2] + avoidStep;
                probe[3] = rect[3];
                if (isBlocked(probe)) return 0;
                return 1;
            }
        } else {
            if ((direction < 0 && GameController.isFree(cellLeft, cellTop)) || (direction > 0 && GameController.isFree(cellRight, cellTop))) {
                probe[0] = rect[0];
                probe[1] = rect[1] - avoidStep;
                probe[2] = rect[2];
                probe[3] = rect[3] - avoidStep;
                if (isBlocked(probe)) return 0;
                return -1;
            }
            if ((direction < 0 && GameController.isFree(cellLeft, cellBottom)) || (direction > 0 && GameController.isFree(cellRight, cellBottom))) {
                probe[0] = rect[0];
                probe[1] = rect[1] + avoidStep;
                probe[2] = rect[2];
                probe[3] = rect[3] + avoidStep;
                if (isBlocked(probe)) return 0;
                return 1;
            }
        }
        return 0;
    }

    private void move(boolean slideMode) {
        int origVelY, origVelX, zeroedPhase;
        if ((velX == 0) && (velY == 0)) return;
        int newVelY;
        int newVelX;
        int rect[] = getHitBounds();
        int probeRect[] = new int[4];
        origVelX = velX;
        origVelY = velY;
        zeroedPhase = 0;
        // Phase 0 halves both axes, phase 1 keeps only X, phase 2 keeps only Y,
        // halving each time until a free position is found or the step vanishes.
        do {
            // Without slideMode the unit moves by its full velocity with no map check at all.
            if (slideMode) {
                // The inner loop halves before its first probe, so doubling here makes the first
                // probe test the full step. For example, velX 300 becomes 600 and is probed at
                // 300, then 150, 75 and so on.
                velX = origVelX << 1;
                velY = origVelY << 1;
            } else {
                posX += velX;
                posY += velY;
                return;
            }
            do {
                if (zeroedPhase == 0) {
                    velX /= 2;
                    velY /= 2;
                } else if (zeroedPhase == 1) {
                    velX /= 2;
                    velY = 0;
                } else if (zeroedPhase == 2) {
                    velX = 0;
                    velY /= 2;
                }
                if ((velX == 0) && (velY == 0)) break;
                probeRect[0] = rect[0] + velX;
                probeRect[1] = rect[1] + velY;
                probeRect[2] = rect[2] + velX;
                probeRect[3] = rect[3] + velY;
            } while (isBlocked(probeRect));
            // A step that has shrunk to zero moves on to the next phase. Any nonzero free step
            // ends the search and is kept.
            if ((velX == 0) && (velY == 0)) continue;
            break;
        } while (++zeroedPhase < 3);
        // This applies only to the unit whose id equals MOVE_MODE. When motion along a single axis
        // is fully blocked, the unit gets a sidestep of avoidStep on the other axis, as chosen by
        // resolveCollision.
        if (id == GameController.MOVE_MODE) {
            if ((origVelX != 0) && (velX == 0) && (origVelY == 0)) {
                newVelY = resolveCollision(rect, false, origVelX);
                velY = newVelY * avoidStep;
            }
            if ((origVelY != 0) && (velY == 0) && (origVelX == 0)) {
                newVelX = resolveCollision(rect, true, origVelY);
                velX = newVelX * avoidStep;
            }
        }
        sweepAgainstUnits(true);
        // Each axis is zeroed on its own when the step would leave the level rectangle. The right
        // and bottom tests add the unit's width and height taken from bounds.
        if ((GameController.cameraBounds != null) && (bounds != null)) {
            int boundLeft = posX + velX;
            int boundRight = posX + velX + (bounds[2] - bounds[0]);
            int boundTop = posY + velY;
            int boundBottom = posY + velY + (bounds[3] - bounds[1]);
            if (boundLeft < GameController.cameraBounds.bounds[0]) velX = 0;
            else if (boundRight > GameController.cameraBounds.bounds[2]) velX = 0;
            if (boundTop < GameController.cameraBounds.bounds[1]) velY = 0;
            else if (boundBottom > GameController.cameraBounds.bounds[3]) velY = 0;
        }
        // velX and velY now hold the step actually taken, so the stored velocity has been reduced
        // by any halving, sidestep or clamp.
        posX += velX;
        posY += velY;
    }

    private static boolean isBlocked(int r[]) {
        // When the low byte of params[1] is nonzero, only the left and top edges are range
        // checked, and the right and bottom edges rely on isFree alone.
        if ((GameController.levelSettings.params[1] & 0xFF) != 0) {
            // An edge at 0 or below counts as blocked, so no rectangle may reach coordinate 0.
            if (r[0] <= 0) return true;
            if (r[1] <= 0) return true;
        } else {
            if (r[0] <= 0) return true;
            if (r[1] <= 0) return true;
            if (r[2] >> 8 >= GameController.mapWidth * 12) return true;
            if (r[3] >> 8 >= GameController.mapHeight * 12) return true;
        }

        // Coordinates are 8-bit fixed point; map cells are 12 units wide
        int startX = ((r[0] >> 8) / 12);
        int startY = ((r[1] >> 8) / 12);
        int endX = ((r[2] >> 8) / 12);
        int endY = (r[3] >> 8) / 12;
        // Edge cells are included. For example, r[0] = 0x1800 is 24 units, which is cell 2, and
        // r[2] = 0x2FFF is 47 units, which is cell 3, so cells 2 and 3 are scanned.
        for (int cy = startY; cy <= endY; cy++) {
            for (int cx = startX; cx <= endX; cx++) {
                if (!GameController.isFree(cx, cy)) return true;
            }
        }
        return false;
    }

   private boolean sweepAgainstUnits(boolean mustFilter) {
      Unit nearest = null;
      hoverTarget = null;
      int nearestTime = Integer.MAX_VALUE;
      int[] hitBounds = getHitBounds();
      computeBounds();
      int[] screenRect;
      (screenRect = new int[4])[0] = anchorX + boundsCache[0];
      screenRect[1] = anchorY + boundsCache[1];
      screenRect[2] = screenRect[0] + boundsCache[2];
      screenRect[3] = screenRect[1] + boundsCache[3];

      // sweep against every solid unit and keep the earliest hit
      for(Unit other = firstUnit; other != null; other = other.next) {
         if((other.stateFlags & 8) != 0 && (other.stateFlags & 1) == 0 && (other.kind == 1 || other.kind == 2 && other.spriteIndex == 26 || other.kind == 2 && other.spriteIndex == 3 || other.kind == 8 || other.kind == 6 || other.kind == 11 || other.kind == 12 || other.kind == 14 || other.kind == 7) && other != this) {
            int solid;
            switch(other.kind) {
            case 1:
               solid = 1;
               break;
            case 2:
               if(other.spriteIndex != 26 && other.spriteIndex != 3) {
                  solid = 0;
                  break;
               }

               solid = 1;
               break;
            case 6:
               if(other.health > 0) {
                  solid = 1;
                  break;
               }

               solid = 0;
               break;
            case 7:
            case 14:
               solid = 1;
               break;
            case 8:
               // Kind 8 only collides when its baseSequence is a multiple of 4.
               solid = other.baseSequence % 4 == 0 ? 1 : 0;
               break;
            case 11:
               if(other.health > 0) {
                  solid = 1;
                  break;
               }

               solid = 0;
               break;
            case 12:
               solid = 1;
               break;
            default:
               solid = 0;
               break;
            }

            // On level 6, kind 6 units with a higher priority are skipped unless this unit is kind
            // 7.
            if(solid != 0 && (other.kind != 6 || other.priority <= priority || kind == 7 || GameController.levelCounter != 6)) {
               // Units with this flag also record hover when their screen rectangles overlap,
               // whether or not the sweep hits.
               if((other.stateFlags & 4194304) != 0) {
                  other.computeBounds();
                  int[] otherRect;
                  (otherRect = new int[4])[0] = other.anchorX + other.boundsCache[0];
                  otherRect[1] = other.anchorY + other.boundsCache[1];
                  otherRect[2] = otherRect[0] + other.boundsCache[2];
                  otherRect[3] = otherRect[1] + other.boundsCache[3];
                  if(rectsOverlap(screenRect, otherRect)) {
                     hoverTarget = other;
                  }
               }

               int time;
               // Only non-negative sweep times count, and only strictly earlier ones replace the
               // current hit, so ties keep the earlier unit in list order.
               if((time = GameController.slabHit(other.getHitBounds(), hitBounds, GameController.vectorOf(velX, velY))) >= 0 && time < nearestTime) {
                  // A kind 12 trigger hit by the main unit never becomes the nearest hit; it only
                  // fires once while params[2] is 0.
                  if(other.kind == 12 && this == GameController.playerUnit) {
                     if(other.params[2] == 0) {
                        valueChanged = true;
                        other.params[2] = 1;
                        // frameCounter is saved and restored so the triggered command cannot
                        // change it; the valueChanged flag tells whether the command cleared it.
                        int savedCounter = frameCounter;
                        GameController.dispatch(133, other.params[0], other.params[1], other.params[3], -1);
                        frameCounter = savedCounter;
                        // If the command cleared valueChanged, the trigger is re-armed so it can fire
                        // again.
                        if(!valueChanged) {
                           other.params[2] = 0;
                           if(GameController.noticeText != null) {
                              GameController.noticeText = GameController.lookupString(258);
                              if(frameCounter == 0) {
                                 frameCounter = GameConstants.noticeDuration;
                              }
                           }
                        } else if(GameController.noticeText != null) {
                           frameCounter = GameConstants.noticeDuration;
                        }
                     }
                  } else {
                     nearestTime = time;
                     nearest = other;
                  }
               }
            }
         }
      }

      if(nearest == null) {
         return false;
      }

      boolean blocked;
      // The low byte of params[1] selects the blocking rule: only a higher priority kind 6 blocks,
      // otherwise any different priority does.
      if((GameController.levelSettings.params[1] & 255) != 0) {
         blocked = nearest.kind == 6 && nearest.priority > priority;
      } else {
         blocked = nearest.kind == 6 && nearest.priority != priority;
      }

      if(blocked) {
         return false;
      }

      if(nearest.kind == 6 && kind == 5) {
         nearest.stateFlags |= 134217728;
         stealthMode = false;
      }

      if(nearest.kind == 6 && kind == 5 && state == 138) {
         nearest.applyDamage(99999);
         stealthMode = false;
      }

      if(kind == 7 && nearest.kind == 1 && nearest.spriteIndex == 1) {
         applyDamage(99999);
      } else if(kind == 7 && nearest.kind != 6) {
         applyDamage(99999);
      }

      // In state 138 the main unit reports the hit without moving or taking damage from kind 17.
      if(this == GameController.playerUnit && state == 138) {
         return true;
      }

      if(this == GameController.playerUnit && nearest.kind == 17) {
         applyDamage(99999);
      }

      if((GameController.levelSettings.params[1] & 255) != 0 && (nearest.kind == 6 || nearest.kind == 8 && nearest.params[1] == 1)) {
         fireAt(nearest, 3);
         if(nearest.kind == 8) {
            applyDamage(200);
         }
      }

      int[] moved = new int[4];
      // The sweep time carries 16 fraction bits, so velocity times time is shifted down by 16;
      // velX 512 with time 32768 moves 256.
      int offsetX = velX * nearestTime >> 16;
      moved[0] = hitBounds[0] + offsetX;
      moved[2] = hitBounds[2] + offsetX;
      int offsetY = velY * nearestTime >> 16;
      moved[1] = hitBounds[1] + offsetY;
      moved[3] = hitBounds[3] + offsetY;
      posX += moved[0] - hitBounds[0];
      posY += moved[1] - hitBounds[1];
      int[] newBounds = getHitBounds();
      if(nearest.kind == 6 && (newBounds[0] >= nearest.bounds[0] && newBounds[0] <= nearest.bounds[2] && newBounds[0] >= nearest.bounds[1] && newBounds[0] <= nearest.bounds[3] || newBounds[1] >= nearest.bounds[0] && newBounds[1] <= nearest.bounds[2] && newBounds[1] >= nearest.bounds[1] && newBounds[1] <= nearest.bounds[3] || newBounds[2] >= nearest.bounds[0] && newBounds[2] <= nearest.bounds[2] && newBounds[2] >= nearest.bounds[1] && newBounds[2] <= nearest.bounds[3] || newBounds[3] >= nearest.bounds[0] && newBounds[3] <= nearest.bounds[2] && newBounds[3] >= nearest.bounds[1] && newBounds[3] <= nearest.bounds[3])) {
         return false;
      }

      if(nearest.kind != 12 && (GameController.levelSettings.params[1] & 255) == 0) {
         resetCounters();
      }

      return true;
   }

   public final void stepFrame(int delta, int dir) {
      // A kind 11 or 6 unit with no health only plays animations with a non-zero delta.
      if(kind != 11 && kind != 6 || delta != 0 || health > 0) {
         int anim;
         // Directions 0 to 4 use their own animation; 5 to 7 reuse 3 to 1 mirrored by bit 1, so
         // direction 6 plays delta + 2 flipped.
         if(direction < 5) {
            anim = delta + direction;
            flags = GameController.bitClear(flags, 1);
         } else {
            anim = delta + (8 - direction);
            flags = GameController.bitOr(flags, 1);
         }

         sprite.flipFlags = flags;
         sprite.play(anim, dir);
         actionStartTick = GameController.frameNumber;
      }
   }

   private boolean isFrameAt(int frame) {
      if(kind == 6) {
         // Kind 6 sequences come in blocks of 5, so any sequence from frame to frame + 4 matches.
         if(sprite.getSequence() >= frame && sprite.getSequence() < frame + 5) {
            return true;
         } else {
            return false;
         }
      } else if(sprite.getSequence() == frame) {
         return true;
      } else {
         return false;
      }
   }

   private void advanceFrame(int frame, int playMode) {
      // Halving the direction gives 0 to 3; values 2 and 3 become 0 and 1 flipped, so direction 6
      // plays frame + 1 mirrored.
      int delta = direction / 2;
      // Frame 37 has its own straight down and straight up frames (38 and 37) and leaves the flip
      // bit unchanged.
      if(frame == 37) {
         if(direction == 4) {
            ++frame;
            sprite.play(frame, 1);
            return;
         }

         if(direction == 0) {
            sprite.play(frame, 1);
            return;
         }
      }

      if(delta > 1) {
         delta -= 2;
         flags |= 1;
      } else {
         flags &= -2;
      }

      sprite.play(frame + delta, 1);
   }

   private void setFrameIndex(int idx, int mode) {
      int delta;
      // Unlike advanceFrame, only direction 6 or 7 flips here; directions 4 and 5 play idx + 2
      // unflipped.
      if((delta = direction / 2) > 2) {
         delta -= 2;
         flags |= 1;
      } else {
         flags &= -2;
      }

      sprite.play(idx + delta, 1);
   }

   private static boolean isActive(Unit u) {
      if(u == null) {
         return false;
      } else if((u.stateFlags & 8) != 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void setActive(Unit u, boolean active) {
      if(u != null) {
         if(active) {
            u.stateFlags |= 8;
         } else {
            u.stateFlags &= -9;
         }

      }
   }

   /**
    * Returns the direction code from this unit towards (atX, atY). Both values of exact give the
    * same result.
    */
   private int directionTo(int atX, int atY, boolean exact) {
      return exact?GameController.directionCode(new int[]{atX, atY}, new int[]{posX, posY}):GameController.directionCode(new int[]{atX, atY}, new int[]{posX, posY});
   }

   private void applyDamage(int damage) {
      // Kind 11 only takes a hit at least as large as its health, so it dies in one hit or not at
      // all.
      if(kind == 11 && damage < health) {
         return;
      }

      if(kind == 6 && GameController.playerUnit.params[7] == 1) {
         // Damage is quadrupled, e.g. 25 becomes 100.
         damage <<= 2;
      }

      if(kind == 5) {
         if(GameController.inputLocked || GameController.invulnerableTime > 0 || GameController.transitionActive || GameController.cinematicActive) {
            return;
         }

         if(this == GameController.playerUnit && (state == 138 || state == 145 || state == 146)) {
            return;
         }

         if(id == GameController.playerUnitId) {
            if(GameController.difficulty != 3) {
               GameController.invulnerableTime = 0 * GameController.frameDelta;
            } else {
               GameController.invulnerableTime = 0;
            }

            GameController.hurtFlashTime = 50;
         }
      }

      if(kind == 7) {
         return;
      }

      boolean vulnerable;
      // Kinds 5, 6 and 11 are always vulnerable; kinds 8, 1 and 2 only when their stun parameter
      // is 1.
      if(kind != 5 && this.kind != 6 && this.kind != 11 && (this.kind != 8 || this.params[0] != 1) && (this.kind != 1 || this.params[2] != 1) && (this.kind != 2 || this.params[3] != 1)) {
         if(this.kind == 8 && damage >= 0) {
            this.stateFlags |= 16;
         }

         vulnerable = false;
      } else {
         vulnerable = true;
      }

      if(!vulnerable) {
         return;
      }

      // Units at 0 health ignore further damage, and health is clamped at 0.
      if(health > 0) {
         health -= damage;
         if(health <= 0) {
            health = 0;
            switch(kind) {
            case 1:
               if(this.params[2] == 1) {
                  if(this.params[1] == 1) {
                     // Positions carry 8 fraction bits, so 2048 spawns the actor 8 whole units
                     // above the dying one.
                     spawnExplosion(this.posX, this.posY - 2048, 1, true);
                  }

                  this.deactivate();
               }
               break;
            case 2:
               if(this.params[3] == 1) {
                  if(this.params[2] == 1) {
                     spawnExplosion(this.posX, this.posY, 1, true);
                  }

                  this.deactivate();
               }
               break;
            case 8:
               if(this.params[0] == 1) {
                  if(this.params[1] == 1) {
                     spawnExplosion(this.posX, this.posY - 2048, 1, false);
                  }

                  this.deactivate();
               }
               break;
            default:
               break;
            }
         }

         if(damage >= 0) {
            stateFlags |= 16;
         }
      }
   }

   private int exposurePercent() {
      // A unit in state 2 with a partner (its post) is half as exposed to hits.
      return state == 2 && partner != null?50:100;
   }

   private static void raiseAlarm(Unit candidate) {
      // A cached -5 target is only replaced by another -5, a cached 5 only by the player or -5,
      // and a cached 6 only by kind 5 or 6.
      if(alarmSource == null || alarmSource.kind != -5 || candidate.kind == -5) {
         if(alarmSource == null || alarmSource.kind != 5 || candidate.kind == 5 && candidate.id == GameController.playerUnitId || candidate.kind == -5) {
            if(alarmSource == null || alarmSource.kind != 6 || candidate.kind == 5 || candidate.kind == 6) {
               if(alarmPoint == null) {
                  alarmPoint = new int[2];
               }

               alarmSource = candidate;
               GameController.copyVector(alarmPoint, new int[]{alarmSource.posX, alarmSource.posY});
               alarmTimer = alarmDuration;
               Unit unit = firstUnit;
               // around the player, trigger nearby switch units
               if(alarmSource == GameController.playerUnit || alarmSource.kind == -5) {
                  int[] area;
                  (area = new int[4])[0] = alarmSource.posX - 4096;
                  area[1] = alarmSource.posY - 4096;
                  area[2] = alarmSource.posX + 4096;
                  area[3] = alarmSource.posY + 4096;

                  for(; unit != null; unit = unit.next) {
                     // Switches are not triggered in modes 1 and 2.
                     if(unit.kind == 4 && unit.params[0] == 7 && (unit.flags & 4096) != 0 && rectsOverlap(area, unit.bounds) && GameController.mode != 2 && GameController.mode != 1) {
                        runAction(unit);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Clearing bit 8 removes the unit from collision sweeps, which require that bit.
    */
   private void deactivate() {
      health = 0;
      stateFlags &= -9;
   }

   public final void spawnShot(Unit who, int x, int y, int typeAndFlags, boolean scatter) {
      // No shot is spawned more than 10 pixels outside the view.
      if(anchorY + 10 < 0 || anchorY - 10 > GameController.viewHeight || anchorX + 10 < 0 || anchorX - 10 > GameController.viewWidth) {
         return;
      }

      Unit shot;
      if(typeAndFlags == -2) {
         // At most 4 shots of type -2 exist; spawnCount counts them.
         if(GameController.spawnCount >= 4) {
            return;
         }

         ++GameController.spawnCount;
         (shot = createUnit(new int[]{-100, 0, (x >> 8) + GameController.randomRange(-20, 20), (y >> 8) + GameController.randomRange(-20, 20), 1, 2}, 0)).initByType();
         shot.sprite.play(-1, 1);
         shot.sprite.play(shot.baseSequence, 1);
         shot.stateFlags |= 131072;
      } else {
         int layer;
         // A shot spawned below its source goes on layer 0 with depth -10; otherwise it uses layer
         // 10.
         if(who != null && who.posY < y) {
            layer = 0;
         } else {
            layer = 10;
         }

         if(scatter) {
            x += GameController.randomRange(-6, 6) << 8;
            y += GameController.randomRange(-6, 6) << 8;
         }

         // 4096 raises the shot 16 whole units.
         y -= 4096;
         (shot = createUnit(new int[]{2, 0, x >> 8, y >> 8, 5, 268435460, typeAndFlags, 1, layer, 0}, 0)).initByType();
         shot.sprite.play(-1, 1);
         shot.sprite.play(shot.baseSequence, 1);
         shot.updateScreenPos();
         shot.stateFlags |= 131072;
         if(layer == 0) {
            shot.depth = -10;
         }

         if(who != null) {
            // Kinds 17 and 11 take frames from sprites, all others from characterSprites.
            FrameSource source = who.kind != 17 && who.kind != 11?characterSprites[who.spriteIndex]:sprites[who.spriteIndex];
            SoundManager whoSprite = who.sprite;
            if(who.kind == 5) {
               shot.color = 14990860;
            } else if(who.kind == 11) {
               shot.color = 16751616;
            } else {
               shot.color = 16504327;
            }

            int frame = source.lookupFrame(whoSprite.getSequence(), whoSprite.getFrame());
            int offsetX = source.getOffsetX(frame, 2);
            int offsetY = source.getOffsetY(frame, 2);
            // A mirrored source sprite mirrors the horizontal offset.
            int mirroredX = (whoSprite.flipFlags & 1) != 0?-offsetX:offsetX;
            shot.trailTimer = 4;
            shot.drawX = who.anchorX + mirroredX;
            shot.drawY = who.anchorY + offsetY;
         }
      }

   }

   private void finishCinematicMove() {
      this.posX = destination[0];
      this.posY = destination[1];
      this.resetCounters();
      this.stepFrame(kind == 5?1:0, -1);
      this.stateFlags &= -513;
      // The count never goes below 0, and the cinematic ends once no targets are left.
      if(GameController.activeTargets > 0) {
         --GameController.activeTargets;
      }

      if(GameController.activeTargets <= 0) {
         GameController.cinematicActive = false;
         GameController.activeTargets = 0;
      }

   }

   /**
    * Each kind keeps its offset in different params slots, and restoreOffset must read the same
    * slots; other kinds are left unchanged.
    */
   private void saveOffset(Unit source) {
      if(source != null) {
         if(kind == 6) {
            this.params[8] = this.posX - source.posX;
            this.params[9] = this.posY - source.posY;
         } else if(kind == 1) {
            this.params[6] = this.posX - source.posX;
            this.params[7] = this.posY - source.posY;
         } else if(kind == 2) {
            this.params[7] = this.posX - source.posX;
            this.params[8] = this.posY - source.posY;
         }

      }
   }

   private void restoreOffset(Unit sourceUnit) {
      if(sourceUnit != null) {
         if(kind == 6) {
            this.posX = sourceUnit.posX + this.params[8];
            this.posY = sourceUnit.posY + this.params[9];
         } else if(kind == 1) {
            this.posX = sourceUnit.posX + this.params[6];
            this.posY = sourceUnit.posY + this.params[7];
         } else if(kind == 2) {
            this.posX = sourceUnit.posX + this.params[7];
            this.posY = sourceUnit.posY + this.params[8];
         }

      }
   }

   /**
    * This returns the unit's own cache, which the next call overwrites; it is null when there is
    * no sprite.
    */
   private int[] computeBounds() {
      if(sprite == null) {
         return null;
      } else {
         if(boundsCache == null) {
            boundsCache = new int[4];
         }

         int[] rect = new int[4];
         sprite.getSource().fillBounds(rect, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
         // convert corners to width and height
         rect[2] -= rect[0];
         rect[3] -= rect[1];
         this.boundsCache[0] = rect[0];
         this.boundsCache[1] = rect[1];
         this.boundsCache[2] = rect[2];
         this.boundsCache[3] = rect[3];
         return this.boundsCache;
      }
   }

	/**
	 * Returns the unit whose id stands at list[index], or null when none has it.
	 */
	static Unit unitAt(int[] list, int index)
	{
		return findById(list[index]);
	}

	/**
	 * A melee swing raises the alarm around the striking unit, as a shot does. The hit itself is
	 * applied when sequence 59 finishes.
	 */
	private static void meleeStrike(Unit striker)
	{
		raiseAlarm(striker);
	}

	/**
	 * True while the weapon state in currentWeapon neither waits for a restart nor has run out.
	 */
	private boolean readyToStrike()
	{
		return !needsReload(currentWeapon) && !isOutOfAmmo(currentWeapon);
	}

	/**
	 * A unit can be pushed into another state only while alive, not dying (state 7) and not already
	 * in that state.
	 */
	private boolean canEnterState(int newState)
	{
		return health > 0 && state != 7 && state != newState;
	}

	/**
	 * Runs after the held-item hand-over and on every frame of a level whose levelSettings.params[1]
	 * has a non-zero low byte. Nothing is moved here: the animation picked afterwards reads
	 * globalMode as it stands.
	 */
	private static void updateMovement(Unit unit)
	{
	}

	/**
	 * Lets go of a held item by clearing its 0x1000 bit, as the hand-over does for the unit named
	 * in the item's params[24].
	 */
	private void letGo()
	{
		flags &= ~0x1000;
	}

	/**
	 * Tests the map cell under this unit for any of the given tile flags.
	 */
	private boolean standsOn(int tileFlags)
	{
		return GameController.isBlocked(posX >> 8, posY >> 8, tileFlags);
	}

	/**
	 * Marks the unit as alerted by the current alarm (bit 0x2000), so startAction applies this
	 * once per alarm; updateState clears the bit when globalTimer runs out.
	 */
	private void markAlerted(int count)
	{
		stateFlags |= 0x2000;
	}

	/**
	 * Runs after tick() every play frame. tick() already ends with the per-frame timers and drops
	 * the alarm cache, so nothing is left to clear here.
	 */
	static void cleanup()
	{
	}

	/**
	 * A level reload that restores no checkpoint starts the player from its level record.
	 * releaseAll dropped the camera's target, so the camera follows the new player again, as
	 * restoreState does for a checkpoint.
	 */
	static void spawnDefault()
	{
		GameController.viewTarget = GameController.playerUnit;
	}

	/**
	 * Called on the player after swapMode toggles. The player's update reads its modes afresh on
	 * every frame, so no state is held here that needs refreshing.
	 */
	final void refreshState()
	{
	}

	/**
	 * Script command 163: runs the trigger zone with the given id as if the player had entered it.
	 */
	static void triggerEvent(int id)
	{
		runAction(findById(id));
	}
}
