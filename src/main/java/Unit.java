final class Unit implements GameConstants
{
	Unit next;
	private Unit chaseTarget;
	public static Unit[] units = new Unit[11];
	int delayTimer = 0;
	private static boolean paused = false;
	private static int idleOffset = -20;
	private static int nearestFlag = -20;
	private static boolean dead;
	static int frame;
	static int kills;
	static int cursorX;
	static int activeCount;
	static boolean dirty;
	static boolean cancelRequested;
	private static boolean debugEnabled = false;
	public static boolean frightened = false;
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
	int anchorY = 0;
	private int cachedX = -1;
	private int cachedIndex = -1;
	private int cachedY = -1;
	int[] bounds;
	int[] params;
	private int[] routeBuffer;
	private int depth;
	int spriteIndex = -1;
	private int actionTimer = 0;
	private int anchor = 0;
	int animFrame2 = 0;
	private int cooldown;
	int drawX;
	int drawY;
	int color;
	private static boolean[] blockedCells = null;
	static FrameSource[] sprites = null;
	private static boolean[] cellSeen = null;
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
	private int angle;
	int state;
	int health;
	int maxHealth;
	int ammo;
	private int powerTimer;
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
	public static final int[] DIRECTION_STEPS;
	private static byte[] buffer;
	private int auxValue;
	private static byte[] cellFlags;
	static final byte[] byteTable;
	public static int currentList;
	public static Unit firstUnit;
	public static Unit activeActor;
	int extraCount = 0;
	private static int[][] unitTable;
	private static int sharedValue;
	private static int zone;
	private static int rangeBonus;
	private static int sharedIndex;
	private static int sharedLimit;
	public static boolean inputLocked;
	public static boolean stateSet;
	public static boolean stateChanged;
	public static boolean stateCleared;
	public static boolean fruitEaten;
	public static boolean dialogOpen;
	private static int scratchX;
	private static int scratchY;
	private static int scratchIndex;
	private Unit linkedUnit = null;
	private Unit otherUnit;
	private static short[] costs;
	private static int[] collisionPoint;
	static int[] maxValues;
	static int[] cellBuffer;
	static boolean listChanged;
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
	private static int fleeSpeed;
	private static int chaseSpeed;
	private static int avoidStep;
	private int moveStep;
	private int moveCount = 0;
	private static int[] counts;
	private static int[] altHotkeys;
	Unit owner;
	private int waitTicks = 0;
	private int holdTicks = 0;
	private static int blockedFlag;
	private static byte globalMode;
	private static int attached;
	public boolean removed = false;
	private int lastFrame;
	public static boolean ghostRespawning;
	public static Unit[] actorList;
	private static int neighborIndex;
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
		DIRECTION_STEPS = new int[]{0, 0};
		buffer = new byte[]{0, -33, 0, -33, 0, -33, 0, -33, 0, -33};
		cellFlags = new byte[]{0, -45, 16, -43, 26, -29, 17, -12, -2, -6, -17, -12, -26, -29, -16, -43, 0, -75, 26, -60, 43, -53, 52, -35, 60, -10, 57, 21, 45, 32, 28, 39, 0, 60, -28, 39, -45, 32, -57, 21, -60, -10, -52, -35, -43, -53, -26, -60};
		byteTable = new byte[]{0, 0, 0, 0, 13, 0, 0, 0, 0, 0, 0};
		currentList = 0;
		firstUnit = null;
		activeActor = null;
		unitTable = new int[][] {{1, 40, 30, 120, 46080, 204, 18, 40}, {0, 20, 50, 200, 33792, 204, 20, 60}, {1, 20, 9, 9, 24576, 256, 0, 100}, {0, 20, 40, 200, 24576, 204, 20, 50}, {0, 1, 25, 200, 3072, 204, 30, 30}, {0, 100, 30, 300, 33792, 204, 6, 50}, {1, 60, 300, 300, 46080, 204, 6, 50}, {0, 50, 200, 20000, 24576, 204, 0, 30}, {1, 20, 9, 9, 24576, 256, 0, 100}, {10, 200, 8, 10000, 30720, 256, 5, 100}, {0, 27, 2000, 2000, 18432, 1280, 25, 50}, {0, 250, 3, 3, 9216, 256, 6, 20}, {1, 26, 30, 120, 33792, 204, 18, 40}, {1, 33, 30, 120, 33792, 204, 18, 40}, {1, 20, 1, 0, 24576, 256, 0, 100}};
		int[] sizes = {1280, 2816, 1280, 768};
		int[] sizesB = {2304, 2816, 2816, 1536};
		int[] limitsA = {4096, 3840, 2560, 0};
		zone = 0;
		rangeBonus = 1;
		inputLocked = false;
		fruitEaten = false;
		dialogOpen = false;
		costs = new short[4];
		collisionPoint = new int[2];
		maxValues = new int[12];
		cellBuffer = new int[12];
		// Shifting by 8 multiplies by 256, which puts stepCount on the same 256-per-unit scale as
		// the direction tables. On that scale fleeSpeed is 5 and chaseSpeed is 4.
		defaultSpeed = GameConstants.stepCount << 8;
		fleeSpeed = 1280;
		chaseSpeed = 1024;
		avoidStep = 1 * GameController.tileSize;
		counts = new int[] {1, 3, 5, 7, 0, 2, 4, 6};
		altHotkeys = new int[] {5, 7, 1, 3, 4, 6, 0, 2};
		blockedFlag = 0;
		globalMode = 0;
		attached = 0;
		ghostRespawning = false;
		actorList = new Unit[5];
		neighborIndex = 0;
		globalTimer = 0;
		chaseTarget3 = null;
		tmpPoint = new int[2];
		fallbackAngle = 512;
		dirty2 = false;
		int[] hitX = {-38, -77, -12, -93, 15, -75};
		int[] hitY = {-14, -37, 10, -66};
		pool = new Unit[15];
		int[] circle = {256, 0, 236, -98, 181, -181, 98, -236, 0, -256, -98, -236, -181, -181, -236, -98, -256, 0, -236, 98, -181, 181, -98, 236, 0, 256, 98, 236, 181, 181, 236, 98};
		iconTable = new byte[25];
		short[] ranges = {-1200, 0, 1200, 1400, 1600, 1800, 2000};
		short[] distances = {-196, 0, 160, 150, 100, 80, 40};
		rowBuffer = null;
		defaultSprite = 0;
		routeCells = null;
		// stepDx and stepDy are read as pairs. Entries 0 to 3 are the four diagonal neighbours and
		// entries 4 to 7 the four orthogonal ones. Both arrays must keep the same length, since
		// stepCount2 is taken from stepDx alone.
		stepDx = new byte[] {1, 1, -1, -1, 1, 0, -1, 0};
		stepDy = new byte[] {1, -1, 1, -1, 0, 1, 0, -1};
		// The qualified Unit.stepDx is required because stepDx is declared further down, and
		// reading a bare name before its declaration does not compile. This line must also stay
		// after the stepDx assignment, or length would be read from null and class initialization
		// would fail.
		stepCount2 = (short)Unit.stepDx.length;
		spawnRange = 1;
		waveTimer = 2;
		auraRadius = 15;
		clipRect = new int[] {0, 36, 176, 208};
		int[] pivots = {-24, 12, 200, 232};
		hitOffsets = new int[] {-2048, -1024, 2048, 1024};
		hoverTarget = null;
		trackTick = 2;
		cachedHead = null;
		cacheKeys = new int[2];
	}

	/**
	 * Returns one byte of cellFlags, which holds 48 entries, i.e. three rows of 16. The byte is
	 * sign-extended, so negative entries come back negative.
	 */
	private static int tableValue(int row, int col, boolean odd, int kind)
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
		return cellFlags[index + col];
	}

	private int statusBits;
	private int[] nextTarget = null;
	private int[] equipment = null;
	private int[] altTargets = null;
	private int[] carried = null;
	private Unit leader2;
	private Unit guardTarget;
	private SoundManager hero;
	private SoundManager healthBar;
	private int respawnTimer = 3000;
	private int pathMode;
	private short[] costs2 = null;
	private byte[] actionCodes = null;
	private byte[] actionTiming = null;
	private int currentPart = 0;
	private int nextPart = 0;
	private int idleTimer = 0;
	private int cooldown2 = 0;
	private Unit pursuit = null;
	private int lockDepth = 0;
	private int lastSeenTick = 0;
	private int lastHit = 0;
	private int lastSightTick = 0;
	private int aimBonus = 0;
	public static int globalTimer;
	private Unit chaseTarget2 = null;
	private int alertLevel = -1;
	private Unit lastPursued = null;
	private Unit partner = null;
	private Unit homeEntity = null;
	private int partnerTicks = 0;
	private int lastMoveTick;
	private int[] pathStart = null;
	private int[] pathEnd = null;
	private byte currentMode = 1;
	private static Unit chaseTarget3;
	private int retryTicks = -1;
	private int idleTimer2 = 0;
	private int hitTime = 0;
	private static int[] tmpPoint;
	private static int fallbackAngle;
	public int[] hits = null;
	private int partCount = 0;
	private static boolean dirty2;
	private int stepIndex = 0;
	static int poolSize;
	static Unit[] pool;
	static final byte[] iconTable;
	private static int rowStart;
	private static int rowEnd;
	private static int[] rowBuffer;
	private static short defaultSprite;
	private static int[] routeCells;
	private static final byte[] stepDx;
	private static final byte[] stepDy;
	private static final short stepCount2;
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
	private static int trackTick;
	private static Unit cachedHead;
	private static int[] cacheKeys;
	private static int cacheIndex;
	private int[] cachedValues = null;

	Unit()
	{
		this.sprite = null;
	}

	static Unit unitAt(int[] list)
	{
		return unitAt(list, 0);
	}

}
