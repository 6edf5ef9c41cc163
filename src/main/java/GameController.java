import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in static fields, so every instance shares one set of values. As a
 * Runnable, an instance can also serve as a thread body.
 * <p>
 * Canvas that runs the screen state machine. currentEntry selects the screen, and dispatchState
 * drives its enter, update, paint and leave phases on a 176 by 208 layout centered at 88, 104.
 * The canvas is also the frame loop, and all game state is static, so there is one controller per
 * MIDlet.
 */
public final class GameController extends Canvas implements GameConstants, Runnable {
    public static int currentScreen;
    private static int currentEntry;
    private static int requestedEntry;
    private static boolean stateChangePending;
    private static boolean enterPending;
    public static int frameNumber;
    private static int menuIndex;
    private static int elapsedTicks;
    private static int currentLoadKind;
    private static int progress;
    private static int progressMax;
    private static int loadKind;
    private static int entryAfterLoad;
    static int loadingStyle;
    private static boolean loading;
    private static boolean loadDone;
    private static boolean showLoading;
    private static boolean clearBackground;
    private static String labelText;
    public static int mapWidth;
    public static int mapHeight;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softKeyBar;
    private static int leftSoftKeyFrame;
    private static int rightSoftKeyFrame;
    private static boolean dialogShown;
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int dialogId;
    private static String dialogText;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogDefaultChoice;
    private static int dialogTextWidth;
    /**
     * Cursor slots that menus restore: 0 for entry 6, 1 for entry 8, 3 for entry 10 and 5 for
     * entry 7. Slots 2 and 6 pass values on to entries 9, 12 and 14.
     */
    private static int[] savedSelections;
    /**
     * Menu item entries. Only their low 28 bits are compared against item ids.
     */
    private static int[] menuItems;
    /** current selected item */
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuVisibleRows;
    private static int menuMode;
    private static int effectsOptionValue;
    private static int musicOptionValue;
    private static int optionValueIndex;
    private static int hoverIndex;
    private static int menuTopY;
    private static int linkScrollX;
    private static boolean linkScrolling;
    private static int textX;
    private static int textY;
    private static int linkClipLeft;
    private static int linkClipTop;
    private static int linkClipRight;
    private static int linkClipBottom;
    private static int slotTopRight;
    private static int slotMiddleLeft;
    private static int slotMiddleRight;
    private static int slotBottomLeft;
    private static int slotBottomRight;
    private static int[] mainMenuItems;
    private static int[][] levelFinishBytes;
    private static int[] pauseMenuItems;
    private static int[] optionLabels;
    private static int[] optionValues;
    private static int[] difficultyItems;
    private static int[] settingsItems;
    private static int[] resultItems;
    private static int[] ratingTexts;
    private static int[] languages;
    public static final int[] octantDirections;
    private static int scrollPos;
    private static int scrollSpeed;
    private static int timeLeft;
    private static int pendingSound;
    private static int soundRetryDelay;
    private static boolean soundStopped;
    private static boolean[] soundPlaying;
    private static int[] playingSound;
    private static int[] playingPriority;
    private static int[][] soundTable;
    private static int cinematicTrackCount;
    private static short[] cinematicTrackIds;
    private static byte[] trackThreadCounts;
    private static int threadCount;
    private static short[] threadStarts;
    private static byte[] cinematicData;
    private static boolean[] cinematicTrackActive;
    private static int[] threadFrame;
    /**
     * Per-thread mode: 1 for camera, 2 for heldUnits and 3 for actors.
     */
    private static byte[] threadTypes;
    /**
     * Per-thread bits: 1 enables interpolation between key frames, and 2 loops the thread when it
     * ends.
     */
    private static byte[] threadFlags;
    private static int[] lastKeyFrame;
    /**
     * Byte offset of each thread's next key-frame record in cinematicData, or -1 once the thread
     * has ended.
     */
    private static int[] scriptOffset;
    private static int[] scriptEnd;
    /**
     * Per-frame fixed-point steps towards the next key frame. They are reset to 0 each time a key
     * frame runs.
     */
    private static int[] moveDx;
    private static int[] moveDy;
    private static Unit[] heldUnits;
    static Unit[] actors;
    private static int cinematicThreadCount;
    private static int cinematicThreadBase;
    private static boolean cinematicSeen;
    private static short[] seenCinematics;
    private static int bubbleTime;
    private static boolean markerHidden;
    public static int hudFlags;
    private static int dirtyFlags;
    public static int[] levelStats;
    private static int[] checkpointStats;
    private static int[] statRatings;
    private static long autoPageInterval;
    private static long autoPageCountdown;
    private static boolean textAutoPaging;
    private static int cameraSpeed;
    public static byte[] tileFlagMap;
    private static byte[] tileFlagBuffer;
    private static byte[] plainLoadingLanguages;
    public static boolean goldenCheat;
    public static boolean invisibleCheat;
    private static boolean unlockAllLevels;
    private static int fieldLimit;
    private static int[] cheatSequence;
    private static String hudText;
    private static boolean fastMove;
    private static boolean showFps;
    private static boolean showHeap;
    public static boolean showRects;
    public static boolean showPhysics;
    private static int fpsCounter;
    private static long fpsWindowStart;
    private static int waitTimer;
    private static int statusTimer;
    private static int[] invisibleSequence;
    private static int stepIndexA;
    private static int[] fastMoveSeq;
    private static int stepIndexB;
    private static int[] unlockSeq;
    private static int stepIndexC;
    private static int[] levelCompleteSeq;
    private static int stepIndexD;
    private static int[] levelFailSeq;
    private static int stepIndexE;
    private static int[] goldenSeq;
    private static int stepIndexF;
    private static int[] heapSeq;
    private static int stepIndexG;
    private static int[] rectSeq;
    private static int stepIndexH;
    private static int[] physSeq;
    private static int introStep;
    private static int introLoadedStep;
    private static long introTimer;
    private static boolean redrawNeeded;
    private static boolean advanceTip;
    private static boolean fullRedraw;
    private static boolean secretFound;
    private static int messageTimer;
    private static boolean gameCompleted;
    private static int scrollY;
    private static int scrollMax;
    private static int creditsScrollSpeed;
    private static boolean bonusUnlocked;
    private static boolean secondaryLink;
    public static long frameInterval;
    public static boolean playFrozen;
    private static boolean inMenus;
    public static int reloadStep;
    private static int previousLevel;
    private static Image[] images;
    public static FrameSource[] sprites;
    private static FrameSource tileset;
    private static byte[] tileAttributes;
    private static SoundManager bonusAnim;
    public static SoundManager overheadAnim;
    private static String currentString;
    private static int lineHeight;
    public static int counts;
    public static int displayCounter;
    public static boolean spawningWaves;
    private static boolean commitPending;
    public static boolean musicEnabled;
    private static int lastMoveIndex;
    private static boolean menuReloaded;
    public static boolean debugMode;
    static int spawnCount;
    private static int badgeBits;
    public static String noticeText;
    private static boolean announceCheckpoints;
    private static int points;
    private static int checkpointPoints;
    public static boolean hasBlood;
    private static boolean hasCheats;
    public static int playerScore;
    public static int playerBest;
    public static boolean levelDone;
    public static boolean exitRequested;
    private static boolean checkpointReached;
    private static int[] checkpointPosition;
    static int[] checkpointLimits;
    public static int[] displayValues;
    private static int checkpointMessage;
    private static int bonusTarget;
    private static int bonusValue;
    public static boolean followCamera;
    static boolean skipNextPaint;
    public static boolean cameraSettled;
    private static int settledX;
    private static int settledY;
    public static int hudOffset;
    public static int regenDelay;
    private static boolean hudHidden;
    public static int bestTime;
    public static int mode;
    private static int returnMode;
    private static SoundManager logoAnim;
    public static int viewWidth;
    public static int viewHeight;
    static int[] cameraRect;
    private static int viewX;
    private static int viewY;
    public static int levelCounter;
    public static Unit camera;
    public static Unit playerUnit;
    public static Unit viewTarget;
    public static Unit levelSettings;
    public static Unit cameraBounds;
    public static int difficulty;
    private static boolean useSwapArg;
    public static int stageIndex;
    public static int stageOffset;
    private static boolean blinkPhase;
    public static byte[] saveBytes;
    private static int[] scriptVars;
    private static boolean conditionResult;
    private static boolean orMode;
    private static int leftOperand;
    private static int rightOperand;
    private static int textFirstLine;
    private static int textLineCount;
    private static String infoText;
    private static short[] lineBuffer;
    private static int lineGroup;
    private static String hintText;
    private static short[] lineBreaks;
    private static int tickAccumulator;
    private static int[][] entryTable;
    private static int selectedEntry;
    private static int[] entryLineCounts;
    private static int entryTotal;
    private static String entryTitle;
    public static Unit activeUnit;
    private static SoundManager menuPanel;
    private static SoundManager infoPanel;
    private static short[] titleBuffer;
    private static String listText;
    private static short[][] entryLines;
    private static short[] listBuffer;
    public static int activeTargets;
    private static int cutsceneTimer;
    public static int moveCount;
    public static SoundManager actorA;
    private static SoundManager bubbleAnim;
    private static int promptKey;
    private static boolean promptShown;
    private static boolean promptAnswered;
    public static boolean soundReady;
    private static int[][] levelFinishBytesByNumber;
    private static String[] levelNames;
    public static final String[] charArchives;
    private static int[] levelTracks;
    private static int[] levelPalettes;
    private static boolean needsRedraw;
    static boolean cinematicActive;
    private static int selectedLevel;
    private static int itemIconIndex;
    private static int colCounter;
    private static int[] linkKeyCodes;
    public static int levelKills;
    public static int levelDeaths;
    public static int levelTime;
    public static int levelScore;
    /**
     * Every paint phase draws through this shared Graphics, so it must be set before any paint
     * phase runs.
     */
    // graphics of the frame being painted
    public static Graphics graphics = null;
    static boolean suspended;
    private static int loopState;
    private static long frameStart;
    private static boolean justResumed;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int minFrameTime = 100;
    /**
     * This is the only instance field, so a new instance resets nothing but this timestamp.
     */
    private long lastTime;
    /**
     * The amount every countdown timer in the dispatch loses per frame.
     */
    static int frameDelta;
    private static long previousFrameStart;
    private static int accumulatedTime;
    private static int frameTally;
    private static byte[] frameKeys;
    private static byte[] pendingKeys;
    private static long lastKeyTime;
    private static int flushCount;
    private static Hashtable keyMap;
    private static Hashtable gameActionMap;
    private static int keyCount = 25;
    static final int fixedOne;
    private static Random random;
    private static int[] sineTable;
    private static int[] arcTable;
    private static int angleScale;
    private static int quarterMark;
    private static int halfMark;
    private static int threeQuarterMark;
    private static int fullCycle;
    private static String archiveName;
    private static InputStream dataStream;
    private static int streamKind;
    private static int dataPointer;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    static int lastByte;
    private static byte[] skipBuffer;
    private static byte[][] textEntries;
    private static int bytesRead;
    private static int tableCount;
    private static String encoding;
    private static byte[] tableData;
    private static int[] tableOffsets;
    private static RecordStore recordStore;
    private static int paletteIndex;
    private static int[] paletteColors;
    private static int[][] paletteBuffers;
    private static int titleX;
    private static int menuCursorX;
    private static int marqueeOffset;
    private static int cheatProgress;
    private static int invisibleProgress;
    private static int inputCooldown;
    private static int shakeTimer;
    private static int shakeDirection;
    private static int fadeMode;
    private static int fadeStep;
    private static int fastMoveCursor;
    private static int levelFailCursor;
    private static int physCursor;
    private static int rectCursor;
    private static int bannerTimer;
    private static int heapCursor;
    private static int levelCompleteCursor;
    private static int goldenCursor;
    private static int unlockCursor;
    // State of the units (Unit reads and writes these): the player's unit id, the scroll of this
    // and the last frame, a scratch rectangle, hit and shield timers and the effect counters.
    static int playerUnitId;
    static int currentScrollX;
    static int currentScrollY;
    static int previousScrollX;
    static int previousScrollY;
    static int[] scratchBounds;
    static int invulnerableTime;
    static int hurtFlashTime;
    static boolean transitionActive;
    static boolean inputLocked;
    static int shieldTime;
    static int explosionCount;
    static int flagBits;
    static boolean showOverheadAnim;
    static boolean cameraOnGrenade;
    static boolean grenadeView;
    static boolean restartFlag;
    static boolean chaseReset;
    static int MOVE_MODE;
    static int nearestEnemyDistance;
    static int speedScale;

    static {
        // fixedOne, octantDirections and charArchives are blank finals, so this block must assign each
        // exactly once. Static field initializers such as minFrameTime and keyCount and this
        // block run in source order during class initialization.
        fixedOne = 256;
        // angleScale is set before the scaleAngle calls. A static field read earlier in this block
        // would still hold its default of 0.
        angleScale = 256;
        quarterMark = scaleAngle(90);
        halfMark = scaleAngle(180);
        threeQuarterMark = scaleAngle(270);
        fullCycle = scaleAngle(360);
        bytesRead = 0;
        encoding = "UTF-8";
        mapWidth = 0;
        mapHeight = 0;
        leftSoftKey = -1;
        rightSoftKey = -1;
        softKeyBar = false;
        leftSoftKeyFrame = -1;
        rightSoftKeyFrame = -1;
        dialogShown = false;
        dialogAnswered = false;
        savedSelections = new int[9];
        menuItems = new int[20];
        effectsOptionValue = 0;
        musicOptionValue = 0;
        hoverIndex = 9999;
        linkScrollX = 168;
        linkScrolling = true;
        textX = 0;
        textY = 0;
        linkClipLeft = 0;
        linkClipTop = 0;
        linkClipRight = 0;
        linkClipBottom = 0;
        // These five indexes start as the consecutive values 1 to 5.
        slotTopRight = 1;
        slotMiddleLeft = 2;
        slotMiddleRight = 3;
        slotBottomLeft = 4;
        slotBottomRight = 5;
        // Seven entries, one for each row of levelFinishBytes.
        mainMenuItems = new int[]{42, 72, 44, 50, 51, 46, 265};
        // The local tables below are built but never stored.
        int[] reorderedCodes = {42, 72, 44, 46, 265, 50, 51};
        // Each row is {i, a, b}, where b repeats the a of the previous row, forming a chain. Row 2
        // is {2, 30, 29} because row 1 has a = 29, and row 0 starts the chain with b = 0.
        levelFinishBytes = new int[][]{{0, 56, 0}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32}, {6, 34, 33}};
        int[] slotDefaults = {-1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1};
        int[] pairedCounts = {15, 2, 20, 4, 137, 2, 31, 2, 61, 1};
        int[] rowIndices = {6, 9, 11, 12};
        pauseMenuItems = new int[]{73, 74, 76, 25, 51, 41, 56};
        optionLabels = new int[]{32, 26};
        optionValues = new int[]{30, 31};
        difficultyItems = new int[]{59, 60, 61};
        int[] pairIndices = {6, 7};
        settingsItems = new int[]{25, 58, 65, 53};
        resultItems = new int[]{111, 112, 113, 114, 115, 116};
        ratingTexts = new int[]{120, 119, 118, 117};
        languages = new int[]{0};
        // Holds each value from 0 to 7 exactly once, so it maps the eight values onto themselves
        // with no two sharing a target. final fixes only the array reference, not its elements.
        octantDirections = new int[]{7, 6, 5, 4, 1, 0, 3, 2};
        int[] textColors = {16776960, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
        pendingSound = -1;
        soundRetryDelay = 0;
        soundStopped = false;
        // Each of these three arrays has a single element, so index 0 is the only valid one.
        soundPlaying = new boolean[1];
        playingSound = new int[1];
        playingPriority = new int[1];
        // Nineteen rows of four values, where the first column equals the row index, 0 to 18, so
        // soundTable[n][0] == n. The second column (the thread) is 0 for rows 0 to 6 and 1 for
        // rows 7 to 18, the third is the priority and the last column is 0 in every row, e.g.
        // soundTable[12] = {12, 1, 3, 0}.
        soundTable = new int[][]{{0, 0, 1, 0}, {1, 0, 1, 0}, {2, 0, 1, 0}, {3, 0, 1, 0}, {4, 0, 1, 0}, {5, 0, 1, 0},
                {6, 0, 1, 0}, {7, 1, 4, 0}, {8, 1, 2, 0}, {9, 1, 2, 0}, {10, 1, 2, 0}, {11, 1, 2, 0}, {12, 1, 3, 0},
                {13, 1, 4, 0}, {14, 1, 4, 0}, {15, 1, 2, 0}, {16, 1, 3, 0}, {17, 1, 4, 0}, {18, 1, 3, 0}};
        // These are fixed capacities, 128 shorts here and 100 in lineBuffer. An index at or past
        // the length throws ArrayIndexOutOfBoundsException.
        seenCinematics = new short[128];
        markerHidden = false;
        // Both start at Integer.MAX_VALUE, so every int compares lower than or equal to them.
        hudFlags = Integer.MAX_VALUE;
        dirtyFlags = Integer.MAX_VALUE;
        // levelStats and checkpointStats both hold six values, as statRatings holds five.
        levelStats = new int[6];
        checkpointStats = new int[6];
        statRatings = new int[5];
        autoPageInterval = 0L;
        autoPageCountdown = 0L;
        textAutoPaging = false;
        cameraSpeed = 7680;
        plainLoadingLanguages = new byte[]{15, 16};
        int[] columnWidths = {13, 10, 10, 9, 11, 9};
        fieldLimit = 0;
        cheatSequence = new int[]{12, 8, 10, 7, 8, 6};
        int[] sizeTable = {12, 8, 10, 7, 8, 6};
        int[] offsetValues = {8, 9, 8, 14, 10, 14};
        hudText = null;
        waitTimer = 0;
        statusTimer = 0;
        // The nine key-sequence tables share the shape {16, x, 17} and differ only in the middle
        // value (13, 14, 15, 10, 11, 12, 7, 8, 9). Each paired index starts at 0, the first entry.
        invisibleSequence = new int[]{16, 13, 17};
        stepIndexA = 0;
        fastMoveSeq = new int[]{16, 14, 17};
        stepIndexB = 0;
        unlockSeq = new int[]{16, 15, 17};
        stepIndexC = 0;
        levelCompleteSeq = new int[]{16, 10, 17};
        stepIndexD = 0;
        levelFailSeq = new int[]{16, 11, 17};
        stepIndexE = 0;
        goldenSeq = new int[]{16, 12, 17};
        stepIndexF = 0;
        heapSeq = new int[]{16, 7, 17};
        stepIndexG = 0;
        rectSeq = new int[]{16, 8, 17};
        stepIndexH = 0;
        physSeq = new int[]{16, 9, 17};
        introStep = 0;
        introLoadedStep = 0;
        introTimer = 0L;
        redrawNeeded = false;
        secretFound = false;
        messageTimer = 0;
        gameCompleted = false;
        scrollY = 0;
        scrollMax = 0;
        creditsScrollSpeed = 0;
        bonusUnlocked = false;
        secondaryLink = false;
        frameInterval = 300L;
        tileAttributes = null;
        counts = 0;
        displayCounter = 0;
        commitPending = false;
        musicEnabled = false;
        lastMoveIndex = 0;
        menuReloaded = false;
        announceCheckpoints = true;
        checkpointReached = false;
        checkpointPosition = new int[2];
        // checkpointLimits and displayValues are the same length, twelve.
        checkpointLimits = new int[12];
        displayValues = new int[12];
        followCamera = false;
        skipNextPaint = false;
        cameraSettled = false;
        hudOffset = 0;
        regenDelay = 0;
        bestTime = 0;
        logoAnim = null;
        cameraRect = new int[4];
        levelCounter = 0;
        difficulty = 1;
        stageIndex = -20;
        blinkPhase = true;
        infoText = null;
        lineBuffer = new short[100];
        lineBreaks = null;
        entryTable = null;
        selectedEntry = 0;
        entryLineCounts = null;
        entryTotal = 0;
        entryTitle = null;
        activeUnit = null;
        menuPanel = null;
        infoPanel = null;
        listText = null;
        entryLines = null;
        listBuffer = null;
        activeTargets = 0;
        cutsceneTimer = 0;
        moveCount = 0;
        actorA = null;
        bubbleAnim = null;
        soundReady = false;
        // Mirrors levelFinishBytes with the first column shifted up by one:
        // levelFinishBytesByNumber[i] = {levelFinishBytes[i][0] + 1, levelFinishBytes[i][1]}, e.g.
        // index 2 gives {3, 30}.
        levelFinishBytesByNumber = new int[][]{{1, 56}, {2, 29}, {3, 30}, {4, 31}, {5, 32}, {6, 33}, {7, 34}};
        int[] positionMarks = {0, 240, 352, 466, 580, 637, 738, 852, 966};
        // Seven names, the same count as the rows of levelFinishBytes and levelFinishBytesByNumber
        // and the entries of pauseMenuItems and mainMenuItems. Each is a string beginning with "/".
        levelNames = new String[]{"/15", "/16", "/17", "/18", "/19", "/20", "/21"};
        // Two entries, the same count as optionLabels and optionValues.
        charArchives = new String[]{"/12", "/13"};
        int[] pairCounts = {3, 3};
        levelTracks = new int[]{1, 2, 0, 2, 3, 0, 3};
        levelPalettes = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
        needsRedraw = false;
        itemIconIndex = -1;
        colCounter = 0;
        int[][] gradientColors = {{8713708, 5480088}, {16719904, 14684176}};
        linkKeyCodes = null;
        levelKills = 0;
        levelDeaths = 0;
        levelTime = 0;
        levelScore = 0;
        scratchBounds = new int[4];
    }

    /**
     * This only records the target and raises stateChangePending; currentEntry is not touched here.
     * Two calls before the flag is consumed leave only the last state in requestedEntry.
     */
    private static void requestState(int state) {
        requestedEntry = state;
        stateChangePending = true;
    }

    // phase: 0 enter, 1 update, 2 paint, 3 leave, 4 show, 5 hide
    private void dispatchState(int phase) {
        // The whole dispatch runs inside one try. An exception in any phase silently skips the
        // rest of that phase, and the next call starts again from the top.
        try {
            switch (currentEntry) {
                case 1: {
                    switch (phase) {
                        case 0:
                            loadArchive("/1");
                            sineTable = (int []) readObject(0);
                            readObject(1);
                            // Releasing buffers before System.gc lets their memory be reclaimed
                            // before the tables, strings and arrays are allocated.
                            release();
                            System.gc();
                            initTables();
                            initStrings();
                            encoding = "UTF-8";
                            images = new Image [3];

                            // The shown code uses sprite slots 0 to 3, 9 and 15.
                            sprites = new FrameSource [16];

                            playFrozen = false;
                            break;
                        case 1:
                            requestState(2);
                            break;
                        case 2:
                        	// MIDP setColor ignores the top byte, so -16777216 (0xFF000000) paints
                        	// black, the same as 0.
                        	graphics.setColor(-16777216);
                            fillRectOnScreen(0, 0, 176, 208);
                            break;
                        case 4:
                            if (justResumed) {
                                SoundManager.stopSound(0);
                            }
                            break;
                        case 5:
                        	if (justResumed) {
                        		SoundManager.stopSound(0);
                            }
                            break;
                    }
                    break;
                }
                case 2: {
                    switch (phase) {
                        case 0:
                            introStep = 0;
                            introLoadedStep = 0;
                            loadArchive("/4");
                            sprites[0] = loadSprite(0, 1);
                            release();
                            System.gc();
                            logoAnim = new SoundManager(sprites[0], 0, 0);
                            logoAnim.play(0, -1);
                            logoAnim.setPosition(88, 104);
                            menuMode = 0;
                            redrawNeeded = true;
                            break;
                        case 1:
                            // Update loads what the next intro step draws and frees what no later
                            // step needs. introLoadedStep holds the step already handled, so each
                            // load or release runs only once.
                            if (introStep == 3) {
                                entryAfterLoad = 3;
                                loadingStyle = 0;
                                loadKind = 0;
                                requestState(4);
                            } else if (introStep == -10) {
                                if (introLoadedStep != 30) {
                                    introLoadedStep = 30;
                                }
                            } else if (introStep == 2) {
                            	if (introLoadedStep != 33) {
                            		// Step 2 shows text only, so the image in sprites[1] is
                            		// released.
                            		introLoadedStep = 33;
                            		sprites[1] = null;
                            	}

                            } else if (introStep == 1) {
                            	if (introLoadedStep != 22) {
                            		// Step 1 no longer draws the logo, so its animation and sprite
                            		// are released.
                            		introLoadedStep = 22;
                            		logoAnim = null;
                            		sprites[0] = null;
                            	}

                            } else if (introLoadedStep != 11) {
                            	// The first update of step 0 loads the intro image, the locale
                            	// strings and the text font. It also sets the timer to 9000 so the
                            	// logo stays up longer than later steps.
                            	introLoadedStep = 11;
                                introTimer = 9000L;
                                loadArchive("/4");
                                sprites[1] = loadSprite(1, 1);
                                release();
                                System.gc();
                                try {
                                    // A missing or unreadable locale table is ignored, and the
                                    // strings already loaded stay in use.
                                    appendTable("/" + getLocaleCode(saveBytes[0]), 1, 0);
                                } catch (Exception e) {
                                }

                                loadArchive("/2");
                                sprites[2] = loadSprite(3, 7);
                                // The font needs its widths from object 1 of archive /2 before any
                                // layoutText call.
                                short [] widths = (short [])readObject(1);
                                sprites[2].setWidths(widths);
                                release();
                                System.gc();
                            }
                            break;
                        case 2:
                            if (justResumed) {
                                redrawNeeded = true;
                            }
                            if (introStep == 0) {
                                if (redrawNeeded) {
                                	graphics.setClip(0, 0, 176, 208);
                                	graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    // The logo animation advances only on a redraw, since
                                    // redrawNeeded is cleared right after.
                                    logoAnim.advance(GameController.frameDelta);
                                    logoAnim.paint();
                                    redrawNeeded = false;
                                }
                                // Each step lasts until the counter goes negative and is then
                                // rearmed with 3200. With frameDelta 50, step 0 lasts about 180
                                // paints and the later steps about 64.
                                if (introTimer < 0L) {
                                    introTimer = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    introTimer -= GameController.frameDelta;
                                }
                            } else if (introStep == 1) {
                                // menuMode guards the layout so the string is fetched and laid out
                                // once per step. Enter sets it to 0.
                                if (menuMode != 33) {
                                    menuMode = 33;
                                    currentString = lookupString(166);
                                    sprites[2].measureString(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[1].drawFrame(graphics, 0, 88, 69, 0);
                                    sprites[2].selectPalette(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 166, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (introTimer < 0L) {
                                    introTimer = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    introTimer -= GameController.frameDelta;
                                }
                            } else if (introStep == 2) {
                                if (menuMode != 66) {
                                    menuMode = 66;
                                    currentString = lookupString(264);
                                    sprites[2].measureString(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[2].selectPalette(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (introTimer < 0L) {
                                    introTimer = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    introTimer -= GameController.frameDelta;
                                }
                            } else if (introStep == -10) {
                                if (menuMode != 77) {
                                    menuMode = 77;
                                    currentString = lookupString(266);
                                    sprites[2].measureString(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 156, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[2].selectPalette(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (introTimer < 0L) {
                                    introTimer = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    introTimer -= GameController.frameDelta;
                                }
                            }
                            break;
                        case 3:
                            sprites[2] = null;
                            break;
                    }
                    break;
                }
                case 3: {
                    switch (phase) {
                        case 0:
                            // Centers tile 150 on x 88, half of the 176-pixel screen width.
                            titleX = 88 - (sprites[9].getFrameWidth(150) >> 1);
                            setSoftKeys(-1, -1, false);
                            // Dialog 24 opens only when arriving from screen 4 or 16. Rows 7 and 8
                            // start switched off either way.
                            if (currentScreen == 4 || currentScreen == 16) {
                                showMessage(24, 1, false);
                            }
                            setMusicOn(false);
                            patchSaveByte(7, 0);
                            setEffectsOn(false);
                            patchSaveByte(8, 0);
                            fullRedraw = true;
                            break;
                        case 1:
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                // A yes answer to dialog 24 switches music and effects on, in the
                                // record too (bytes 7 and 8). Any other answer leaves them off.
                                if (dialogId == 24) {
                                    if (dialogChoice == 1) {
                                        setMusicOn(true);
                                        patchSaveByte(7, 1);
                                        setEffectsOn(true);
                                        patchSaveByte(8, 1);
                                        startSound(4);
                                    } else {
                                        setMusicOn(false);
                                        patchSaveByte(7, 0);
                                        setEffectsOn(false);
                                        patchSaveByte(8, 0);
                                        stopCurrentSound();
                                    }
                                }
                            }
                            int gottenKey = findReleasedKey();
                            if (gottenKey == 5 || gottenKey == 11) {
                                savedSelections[0] = 0;
                                requestState(6);
                            }
                            break;
                        case 2:
                            if (justResumed) {
                                fullRedraw = true;
                            }
                            if (!dialogShown) {
                                if (fullRedraw) {
                                    graphics.drawImage(images[0], 0, 0, 0);
                                    fullRedraw = false;
                                } else {
                                    // The clip confines the blinking prompt to a 15-pixel strip
                                    // starting at y 111, leaving the rest of the title untouched.
                                    setScreenClip(-2, 111, 181, 15);
                                    // blinking prompt
                                    if ((System.currentTimeMillis() & 0x200L) == 0L) {
                                        graphics.drawImage(images[0], 0, 0, 0);
                                    }
                                    if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                        drawLabel(2, 4, lookupString(35), 88, 118, 3);
                                    }
                                    setScreenClip(0, 0, 176, 208);
                                }
                            } else {
                                graphics.drawImage(images[1], 0, 0, 0);
                            }
                            break;
                        case 3:
                            images[0] = null;
                            break;
                    }
                    break;
                }
                case 4: {
                    switch (phase) {
                        case 0:
                            if (entryAfterLoad == 17) {
                                markerHidden = false;
                                scrollPos = 0;
                                scrollSpeed = 1;
                                // Operator precedence makes this (50 * frameDelta) << 2, which is
                                // 200 * frameDelta; with frameDelta 50 that is 10000. Update
                                // subtracts frameDelta each time, so the timer runs out every 200
                                // updates whatever frameDelta is.
                                timeLeft = 50 * frameDelta << 2;
                            }

                            // The >= 0 check keeps a negative sound index out of soundTable.
                            // stopCurrentSound runs only when column 1 (the thread) of that row is 0.
                            if (soundPlaying[0] && SoundManager.getCurrentSound() >= 0) {
                                int soundIdx = SoundManager.getCurrentSound();
                                if (soundTable[soundIdx][1] == 0) {
                                    stopCurrentSound();
                                }
                            }

                            hudFlags |= 1;
                            hudFlags |= 2;
                            setSoftKeys(-1, -1, false);
                            int levelType = loadKind;
                            loadDone = false;
                            loading = true;
                            progress = 0;
                            currentLoadKind = levelType;

                            // loadKind picks the number of loading steps and the inMenus flag.
                            // Other values keep the previous progressMax and inMenus.
                            switch (levelType) {
                                case 0:
                                    progressMax = 28;
                                    inMenus = true;
                                    break;
                                case 1:
                                    // Loading type 1 drops images[1] and sprites[15] before
                                    // loading anything else.
                                    images[1] = null;
                                    sprites[15] = null;
                                    progressMax = 42;
                                    inMenus = false;
                                    break;
                                case 2:
                                    progressMax = 4;
                                    inMenus = (entryAfterLoad == 7) || (entryAfterLoad == 6) || (entryAfterLoad == 18);
                                    break;
                            }

                            showLoading = true;
                            clearBackground = true;

                            if (loadingStyle == 0) {

                                // The background from archive /6 is loaded only when it is not
                                // already held, so coming back to this entry reuses it.
                                if (images[1] == null) {
                                    loadArchive("/6");
                                    byte [] imageData = readEntry(1);
                                    images[1] = Image.createImage(imageData, 0, imageData.length);

                                    release();
                                    System.gc();
                                }

                            } else if (loadingStyle == 1) {
                                labelText = sprites[2].wrapText(lookupString(203 + levelCounter), 113);
                            }

                            fullRedraw = true;
                            advanceTip = false;
                            break;
                        case 3:
                            // loadKind 4 matches no case in enter, so the next load keeps the
                            // previous progressMax and inMenus unless loadKind is set again.
                            loadingStyle = 3;
                            loadKind = 4;
                            break;
                        case 1:
                            timeLeft -= frameDelta;
                            runStepAction();
                            // With entryAfterLoad 17 the loaded result waits for key 18. Otherwise it
                            // is taken as soon as loadDone is set.
                            if (loadDone) {
                                if (entryAfterLoad == 17) {
                                    // Each time the timer runs out, advanceTip makes the next full
                                    // paint move the tip text on by 6 pixels. The timer is then
                                    // rearmed for another 200 updates.
                                    if (timeLeft <= 0) {
                                        fullRedraw = true;
                                        advanceTip = true;
                                        timeLeft = 50 * frameDelta << 2;
                                    }

                                    setSoftKeys(-1, 4, false);
                                    if (findReleasedKey() == 18) {
                                        // The 500 ms sleep happens while holding this object's
                                        // monitor, so any other code synchronized on the
                                        // controller waits for it too. finishPending runs only
                                        // after the lock is released.
                                        synchronized (this) {
                                            startSound(18);
                                            try {
                                                Thread.sleep(500L);
                                            } catch (Exception e) {
                                            }
                                        }
                                        finishPending();
                                    }
                                } else {
                                    finishPending();
                                }
                            }
                            break;
                        case 2:
                            if (showLoading) {
                                graphics.setClip(0, 0, 176, 208);
                                if (justResumed) {
                                    fullRedraw = true;
                                }
                                if (fullRedraw) {
                                    if (loadingStyle == 0 || loadingStyle == 3) {
                                        graphics.setColor(-16777216);
                                        fillRectOnScreen(0, 0, 176, 208);
                                    } else {
                                        if (clearBackground) {
                                            graphics.setColor(0);
                                            fillRectOnScreen(0, 0, 176, 208);
                                        }

                                        if (entryAfterLoad == 17) {
                                            sprites[9].drawFrame(graphics, 89, 88, 104, 0, 0, 0);
                                        }

                                        sprites[3].selectPalette(0);
                                        int textHeight = sprites[9].getOffsetY(89, 0);
                                        sprites[3].drawString(graphics, lookupString(57) + " " + (levelCounter + 1), 88, 104 + textHeight, 3);

                                        if (loadingStyle != 3) {
                                            if (entryAfterLoad == 17) {
                                                int labelY2 = sprites[9].getOffsetY(89, 1);
                                                if (languages[0] == 16){
                                                    labelY2 = 104 + labelY2 + 10;
                                                } else {
                                                    labelY2 = 104 + labelY2;
                                                }

                                                short [] widths = sprites[3].layoutText(lookupString(221 + levelCounter), 130, 0);
                                                sprites[3].selectPalette(2);
                                                sprites[3].drawText(graphics, lookupString(221 + levelCounter), widths, 88, labelY2, 0, 2, 33);
                                            } else {
                                                int labelY2 = sprites[9].getOffsetY(89, 1);
                                                drawLabel(3, 2, lookupString(221 + levelCounter), 88, 104 + labelY2, 3);
                                            }

                                        }

                                        if (entryAfterLoad == 17) {
                                            int labelY2 = sprites[9].getOffsetY(89, 2);
                                            String tipText = lookupString(203 + levelCounter);

                                            labelY2 = 104 + labelY2;

                                            short [] widths = sprites[2].layoutText(tipText, 120, 0);

                                            scrollSpeed = 6;
                                            if (advanceTip) {
                                                scrollPos += 6;
                                                advanceTip = false;
                                            }

                                            // scrollPos wraps back to 0 once it reaches the first
                                            // value of the layout array.
                                            if (scrollPos >= widths[0]) {
                                                scrollPos = 0;
                                            }

                                            sprites[2].selectPalette(0);
                                            sprites[2].drawText(graphics, tipText, widths, 29, labelY2, scrollPos, scrollSpeed, 6);
                                        } else {
                                            drawLabel(2, 0, labelText, 31, 78, 20);
                                        }
                                    }
                                    fullRedraw = false;
                                }

                                // currentLoadKind 3 never shows a bar.
                                if (showLoading && (currentLoadKind != 3)) {
                                    // loading progress bar
                                    if (loadingStyle != 0) {
                                        // Bar width is 140 * progress / (progressMax - 1), so the
                                        // last step fills it exactly. With progressMax 28,
                                        // progress 14 gives 1960 / 27 = 72 pixels and progress 27
                                        // gives 140.
                                        int levelBarWidth = (140 * progress) / (progressMax - 1);

                                        // Progress can run past progressMax - 1, which would give
                                        // more than 140 pixels. The clamp keeps the fill inside
                                        // the outline.
                                        if (levelBarWidth > 140) {
                                            levelBarWidth = 140;
                                        }

                                        // The bar stays hidden once loadDone is set.
                                        if (!loadDone) {
                                            int barY = 104 + sprites[9].getOffsetY(89, 3);

                                            graphics.setColor(0xFFFFFF);
                                            // The outline sits one pixel outside the fill.
                                            // drawRect with width 141 covers x 17 to 158, and the
                                            // 140-pixel fill starting at x 18 covers 18 to 157, so
                                            // a full bar meets both sides.
                                            drawRectOnScreen(17, barY - 1, 140 + 1, 12 + 1);
                                            graphics.setColor(3206894);
                                            fillRectOnScreen(18, barY, levelBarWidth, 12);
                                        }

                                        // The title and tip text are repainted at the halfway step
                                        // and at the final step. With progressMax 28 that is
                                        // progress 14 and progress 27.
                                        if (progress == progressMax / 2
                                                || progress == progressMax - 1) {
                                            fullRedraw = true;
                                            advanceTip = true;
                                        }
                                    } else {
                                        // At level 0 the bar sits at the fixed y 165 instead of
                                        // following tile 89.
                                        int levelBarWidth = (140 * progress) / (progressMax - 1);

                                        if (levelBarWidth > 140) {
                                            levelBarWidth = 140;
                                        }

                                        graphics.setColor(0xFFFFFF);
                                        drawRectOnScreen(17, 165, 140 + 1, 12 + 1);
                                        graphics.setColor(3206894);
                                        fillRectOnScreen(18, 166, levelBarWidth, 12);
                                    }
                                }

                            }
                            break;
                    }
                    break;
                }
                case 6: {
                    switch (phase) {
                        case 0:
                            // Sound 4 is played when arriving from screen 3 or 4, and once more
                            // after the menu resources were reloaded, whose flag is then cleared.
                            if (currentScreen == 4 || currentScreen == 3) {
                                startSound(4);
                            }

                            checkpointReached = false;
                            checkpointPosition[0] = 0;
                            checkpointPosition[1] = 0;
                            commitPending = false;
                            setSoftKeys(2, 0, false);
                            loadMainMenu();
                            if (menuReloaded) {
                                startSound(4);
                                menuReloaded = false;
                            }
                            break;
                        case 3:
                            // Leaving stores the cursor so that entry 6 reopens on the same item.
                            savedSelections[0] = menuSelection;
                            break;
                        case 1:
                            if (!soundPlaying[0] && isMusicOn()
                                    && !isEffectsOn()) {
                                startSound(4);
                            }

                            if (dialogAnswered) {
                                dialogAnswered = false;

                                // Yes to dialog 36 sets loopState to -1. Yes to dialog 39 goes on
                                // to entry 14 with savedSelections[6] set to 1 and menuMode 0. Any
                                // other answer only forces a redraw.
                                if ((dialogId == 36) && (dialogChoice == 1)) {
                                    loopState = -1;
                                } else if ((dialogId == 39)
                                        && (dialogChoice == 1)) {
                                    savedSelections[6] = 1;

                                    clearKeyStates();
                                    menuMode = 0;
                                    requestState(14);
                                } else {
                                    needsRedraw = true;
                                }
                            } else {
                                setSoftKeys(2, 0, false);
                                handleGridKeys();

                                int gottenKey = findReleasedKey();

                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    startSound(18);

                                    // Items are compared by their low 28 bits. The top four bits
                                    // of each menuItems entry are masked off with 268435455
                                    // (0x0FFFFFFF).
                                    if ((menuItems[menuSelection] & 268435455) == 44) {
                                        // While saveBytes[56] is 0, item 44 goes straight to entry
                                        // 14 with menuMode 1. Otherwise confirmation dialog 39
                                        // opens first.
                                        if (saveBytes[56] == 0) {
                                            savedSelections[6] = 1;
                                            menuMode = 1;
                                            requestState(14);
                                        } else {
                                            showMessage(39, 0, true);
                                        }
                                    } else {
                                        if ((menuItems[menuSelection] & 268435455) == 72) {
                                            savedSelections[5] = 0;
                                            requestState(7);
                                        } else if ((menuItems[menuSelection] & 268435455) == 42) {

                                            levelCounter = 0;

                                            // difficulty falls back to 2 when the current value is
                                            // below 1 or the stored saveBytes[10] is below 1.
                                            // Otherwise the stored value is used.
                                            if ((GameController.difficulty < 1) || (GameController.saveBytes == null) || (GameController.saveBytes[10] < 1)) {
                                                GameController.difficulty = 2;
                                            } else {
                                                GameController.difficulty = GameController.saveBytes[10];
                                            }

                                            GameController.saveBytes[55] = 0;

                                            useSwapArg = true;

                                            writeSaveData();

                                            checkpointReached = false;
                                            checkpointPosition[0] = 0;
                                            checkpointPosition[1] = 0;
                                            loadingStyle = 1;
                                            // Seeding from frameNumber makes the random sequence
                                            // depend on how many frames passed before the choice
                                            // was made.
                                            seedRandom(frameNumber);

                                            entryAfterLoad = 17;
                                            loadKind = 1;

                                            requestState(4);

                                        } else if ((menuItems[menuSelection] & 268435455) == 46) {
                                            secondaryLink = false;
                                            requestState(24);
                                        } else if ((menuItems[menuSelection] & 268435455) == 265) {
                                            secondaryLink = true;
                                            requestState(24);
                                        } else if ((menuItems[menuSelection] & 268435455) == 50) {
                                            savedSelections[1] = 0;
                                            requestState(8);
                                        } else if ((menuItems[menuSelection] & 268435455) == 51) {
                                            requestState(13);
                                        } else if ((menuItems[menuSelection] & 268435455) == 53) {
                                            requestState(18);
                                        } else if ((menuItems[menuSelection] & 268435455) == 56) {
                                            showMessage(36, 0, true);
                                        }

                                    }
                                } else if (gottenKey == 19) {
                                    startSound(18);
                                    showMessage(36, 0, true);
                                }
                            }
                            break;
                        case 2:
                            if (justResumed) {
                                startSound(4);
                            }
		                    // The main menu background and items are drawn only when needsRedraw
		                    // or justResumed is set. The marquee below repaints on every frame.
		                    if (needsRedraw || justResumed) {
		                        graphics.drawImage(images[1], 0, 0, 0);

		                        if (!dialogShown) {
		                            drawLabel(2, 4, lookupString(167), 174, 2, 24);
		                            sprites[9].drawFrame(graphics, 76, 88, 104, 0);
		                            if (DeviceInfo.isSupported()) {
		                                if (DeviceInfo.isAltLayout()) {
		                                    sprites[9].drawFrame(graphics, 78, 88, 104, 0);
		                                    sprites[9].drawFrame(graphics, 79, 88, 104, 0);
		                                } else {
		                                    sprites[9].drawFrame(graphics, 77, 88, 104, 0);
		                                }
		                            }
		                            drawGridMenu(graphics, 119);
		                        }

		                        needsRedraw = false;
		                    }

                            if (DeviceInfo.isSupported() && !dialogShown) {
                            	// Only the marquee rectangle from linkClipLeft,linkClipTop to
                            	// linkClipRight,linkClipBottom is repainted each frame. The full-screen clip is restored
                            	// afterwards so later drawing is not cut off.
                            	setScreenClip(linkClipLeft, linkClipTop, linkClipRight - linkClipLeft, linkClipBottom - linkClipTop);

                                // scrollLimit is four pixels less than the width of tile 77. The
                                // text moves left 2 pixels per paint until linkScrollX drops below
                                // -scrollLimit, and the next paint puts it back at scrollLimit.
                                // With a width of 64 it runs down to -62 and then restarts at 60.
                                int scrollLimit = sprites[9].getFrameWidth(77) - 4;

                                if ((linkScrollX > scrollLimit) || (linkScrollX <= -scrollLimit) || !linkScrolling) {
                                    if (linkScrollX < -scrollLimit) {
                                        linkScrolling = false;
                                    } else if (linkScrollX > scrollLimit) {
                                        linkScrolling = true;
                                    }
                                } else {
                                    linkScrolling = true;
                                }

                                if (linkScrolling) {
                                    linkScrollX -= 2;
                                } else {
                                    linkScrollX = scrollLimit;
                                    linkScrolling = true;
                                }

                                if (DeviceInfo.isAltLayout()) {
                                    sprites[9].drawFrame(graphics, 78, 88,104, 0);
                                    sprites[9].drawFrame(graphics, 79, 88,104, 0);
                                } else {
                                    sprites[9].drawFrame(graphics, 77, 88,104, 0);
                                }
                                sprites[2].selectPalette(2);
                                if (DeviceInfo.isAltLayout()) {
                                    sprites[2].drawString(graphics, lookupString(46), textX + linkScrollX, textY, 3);
                                } else {
                                    sprites[2].drawString(graphics, lookupString(46), textX, textY, 3);
                                }

                                setScreenClip(0, 0, 176, 208);
                            }
                            break;
                    }
                    break;
                }
                case 7: {
                    switch (phase) {
                        case 0:
                            secretFound = false;
                            messageTimer = 3000;
                            setSoftKeys(2, 0, false);
                            menuTopY = -999;
                            if (GameController.difficulty == 0) {
                                GameController.difficulty++;
                            }

                            initLevelMenu();
                            needsRedraw = true;
                            break;
                        case 3:
                            savedSelections[5] = selectedLevel;
                            break;
                        case 1:
                            if (justResumed) {
                                startSound(4);
                            }

                            int gottenKey = findReleasedKey();
                            int curSel = selectedLevel;

                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                levelCounter = selectedLevel;

                                // A selection of -1 shows the hidden-level message instead of
                                // starting a level.
                                if (selectedLevel == -1) {
                                    secretFound = true;
                                    messageTimer = 3000;
                                } else {
                                	stopCurrentSound();
                                    startSound(18);

                                    checkpointReached = false;
                                    checkpointPosition[0] = 0;
                                    checkpointPosition[1] = 0;
                                    loadingStyle = 1;
                                    seedRandom(frameNumber);

                                    entryAfterLoad = 17;
                                    loadKind = 1;

                                    requestState(4);
                                }
                            } else if ((gottenKey == 19)) {
                                startSound(16);
                                requestState(6);
                            } else if ((gottenKey == 2) || (gottenKey == 14)) {
                                // The selection stays within 0 to menuItemCount - 1. A step past the
                                // end is pulled back to the last index, and a step below 0 back to
                                // 0.
                                if (selectedLevel < menuItemCount) {
                                    startSound(17);
                                    selectedLevel++;
                                    if (selectedLevel == menuItemCount) {
                                        selectedLevel = menuItemCount - 1;
                                    }
                                }
                            } else if ((gottenKey == 1) || (gottenKey == 8)) {
                                if (selectedLevel >= 0) {
                                    startSound(17);
                                    selectedLevel--;
                                    if (selectedLevel < 0) {
                                        selectedLevel = 0;
                                    }
                                }
                            }

                            if (curSel != selectedLevel) {
                                needsRedraw = true;
                            }
                            break;
                        case 2:
                            if (needsRedraw || justResumed) {
                                graphics.drawImage(images[1], 0, 0, 0);

                                // Index 0 and index 6 each use their own frame tile and every
                                // other index uses tile 97. Tile 98 is added except at the first
                                // index, and tile 99 except at the last.
                                if (selectedLevel == 0) {
                                    sprites[9].drawFrame(graphics, 101, 88, 104, 0, 0, 0);
                                } else if (selectedLevel == 6) {
                                    sprites[9].drawFrame(graphics, 102, 88, 104, 0, 0, 0);
                                } else {
                                    sprites[9].drawFrame(graphics, 97, 88, 104, 0, 0, 0);
                                }

                                if (selectedLevel != 0) {
                                    sprites[9].drawFrame(graphics, 98, 88, 104, 0, 0, 0);
                                }

                                if (selectedLevel != menuItemCount - 1) {
                                    sprites[9].drawFrame(graphics, 99, 88, 104, 0, 0, 0);
                                }

                                sprites[3].selectPalette(0);
                                int textX = 88 + sprites[9].getOffsetX(91, 0);
                                int textY = 104 + sprites[9].getOffsetY(91, 0);

                                if (images[1] != null) {
                                    drawLabel(2, 0, lookupString(72), 174, 2, 24);
                                } else {
                                    sprites[3].drawString(graphics, lookupString(72), textX, textY, 3);
                                }

                                drawLevelMenu(graphics);
                                setScreenClip(0, 0, 176, 208);

                                needsRedraw = false;
                            }

                            // curPos cycles 0, 1, 2, 3, 2, 1, holding each value for two frames.
                            // frameNumber % 12 is 0 to 11, halving gives 0 to 5, and 4 and 5 fold
                            // back to 2 and 1.
                            int curPos = (frameNumber % 12) >> 1;

                            if (curPos > 2) {
                                curPos = 6 - curPos;
                            }

                            // menuTopY is -999 only between enter and the first paint, so it
                            // records the phase of that first paint only.
                            if (menuTopY == -999) {
                                menuTopY = curPos;
                            }

                            if (secretFound)    {
                                graphics.setColor(0);
                                fillRectOnScreen(0, 0, 176, 208);

                                // The first message stays while messageTimer counts down from 3000
                                // by frameDelta per paint. After that the second message is shown
                                // and the timer holds at 0.
                                if (messageTimer > 0) {
                                    messageTimer -= GameController.frameDelta;
                                    currentString = "Congratulation, you\'ve found hidden level";
                                }
                                else {
                                    messageTimer = 0;
                                    currentString = "Sorry, just kidding";
                                }

                                sprites[2].measureString(currentString);
                                lineHeight = sprites[2].getLineHeight();
                                lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                sprites[2].selectPalette(0);
                                sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                            }
                            break;
                    }
                    break;
                }
                case 8: {
                    switch (phase) {
                        case 0:
                            setItems(1, settingsItems, 6);
                            setSoftKeys(2, 0, false);
                            // Item 65 is removed while saveBytes[56] is 0.
                            if (saveBytes[56] == 0) {
                                removeItem(65, false);
                            }
                            break;
                        case 3:
                            savedSelections[1] = menuSelection;
                            break;
                        case 1:
                            if (justResumed) {
                                startSound(4);
                            } else if (!soundPlaying[0] && isMusicOn()
                                    && !isEffectsOn()) {
                                startSound(4);
                            }

                            if (dialogAnswered) {
                                dialogAnswered = false;
                                needsRedraw = true;

                                if (dialogId == 68 && dialogChoice == 1) {
                                    clearKeyStates();
                                    // Clears the progress and keeps the settings in bytes 0 to 10.
                                    restoreSaveFallback();
                                    showMessage(69);
                                } else if ((dialogId == 69)) {
                                    menuSelection = 0;
                                    requestState(8);
                                    // Re-enters this same entry with cursor 0, and returns at once
                                    // so nothing below acts on the answered dialog.
                                    return;
                                }
                            } else {
                                handleSmallGridKeys();

                                int gottenKey = findReleasedKey();
                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    // Sound 18 is played for every item except 53. For item 53 it
                                    // is played only when music is off and effects are on.
                                    if (((menuItems[menuSelection] & 268435455) != 53)
                                            || (((menuItems[menuSelection] & 268435455) == 53) && !isMusicOn()
                                            && isEffectsOn())) {
                                        startSound(18);
                                    }

                                    if ((menuItems[menuSelection] & 268435455) == 25) {
                                        // savedSelections[2] holds 0 when save byte 1 is set and 1
                                        // when it is not, for the options entry to read.
                                        savedSelections[2] = isFlagOne() ? 0 : 1;

                                        menuMode = 1;
                                        requestState(9);
                                    } else if ((menuItems[menuSelection] & 268435455) == 58) {
                                        savedSelections[6] = GameController.difficulty - 1;

                                        menuMode = 2;
                                        requestState(14);
                                    } else if ((menuItems[menuSelection] & 268435455) == 65) {
                                        showMessage(68, 0, true);
                                    } else if ((menuItems[menuSelection] & 268435455) == 53) {
                                        requestState(18);
                                    }

                                } else if ((gottenKey == 19)) {
                                    startSound(16);
                                    requestState(6);
                                }
                            }
                            break;
                        case 2:
                            if (needsRedraw || justResumed) {
                                graphics.drawImage(images[1], 0, 0, 0);

                                if (!dialogShown) {
                                    if (images[1] != null) {
                                        sprites[9].drawFrame(graphics, 76, 88, 104, 0);
                                    } else {
                                        sprites[9].drawFrame(graphics, 90, 88, 104, 0);
                                    }
                                    sprites[3].selectPalette(0);
                                    int textHeight = sprites[9].getOffsetY(90, 0);
                                    if (images[1] != null) {
                                        drawLabel(2, 0, lookupString(50), 174, 2, 24);
                                    } else {
                                        sprites[3].drawString(graphics, lookupString(50), 88, 104 + textHeight, 3);
                                    }
                                    drawMenu(graphics, 119, 0, false);
                                }

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 9: {
                    switch (phase) {
                        case 0:
                            setItems(2, optionLabels, 6);
                            setSoftKeys(2, 0, false);
                            initOptions();
                            break;
                        case 1:
                            if (justResumed) {
                                startSound(4);
                            }
                            handleMenuKeys();

                            int gottenKey = findReleasedKey();
                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                if ((menuItems[menuSelection] & 268435455) == 30) {
                                    switch (menuMode) {
                                        case 1:
                                            setFlagOne(true);
                                            patchSaveByte(1, 1);
                                            break;
                                    }
                                } else if ((menuItems[menuSelection] & 268435455) == 31) {
										switch (menuMode) {
										case 1:
											stopCurrentSound();
											setFlagOne(false);
											patchSaveByte(1, 0);
											break;
										}	
                                } else if (menuSelection == 0) {
                                    // The value alternates between 0 and 1, and 0 means the row is
                                    // switched on, with setEffectsOn(true) and save byte 8 set to 1.
                                    effectsOptionValue = (effectsOptionValue + 1) % 2;

                                    if (effectsOptionValue == 0) {
                                        setEffectsOn(true);
                                        patchSaveByte(8, 1);
                                        stopCurrentSound();
                                        startSound(18);
                                    } else {
                                        setEffectsOn(false);
                                        patchSaveByte(8, 0);
                                        if (musicOptionValue != 0) {
                                            stopCurrentSound();
                                        }
                                    }
                                } else if (menuSelection == 1) {
                                    // The same inverted rule applies here: musicOptionValue 0
                                    // switches music and save byte 7 on.
                                    musicOptionValue = (musicOptionValue + 1) % 2;

                                    if (musicOptionValue == 0) {
                                        setMusicOn(true);
                                        patchSaveByte(7, 1);
                                        stopCurrentSound();
                                        startSound(4);
                                    } else {
                                        setMusicOn(false);
                                        patchSaveByte(7, 0);
                                        if (effectsOptionValue != 0) {
                                            stopCurrentSound();
                                        }
                                    }
                                }

                                needsRedraw = true;
                            } else if ((gottenKey == 19)) {
                                startSound(16);
                                requestState(8);
                            }
                            break;
                        case 2:
                            if (needsRedraw || justResumed) {
                                sprites[3].selectPalette(4);
	                            graphics.drawImage(images[1], 0, 0, 0);
                                sprites[3].selectPalette(0);

                                if (images[1] != null) {
                                    sprites[9].drawFrame(graphics, 100, 88, 104, 0);
                                } else {
                                    sprites[9].drawFrame(graphics, 90, 88, 104, 0);
                                }
		                        int textHeight = sprites[9].getOffsetY(90, 0);

                                if (images[1] != null) {
                                    drawLabel(2, 0, lookupString(25), 174, 2, 24);
                                } else {
                                    sprites[3].drawString(graphics, lookupString(25), 88, 104 + textHeight, 3);
                                }

                                drawOptions();
								needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 10: {
                    switch (phase) {
                        case 0:
                            boolean stopCurrent;
                            // The current sound is stopped only when coming from screen 17 with a
                            // sound playing that is not sound 18.
                            stopCurrent = (currentScreen == 17) && (soundPlaying[0]) && (playingSound[0] != 18);

                            if (stopCurrent) {	
                                stopCurrentSound();
                            }

                            setItems(3, pauseMenuItems, 7);
                            setSoftKeys(2, 0, false);
                            if (playerUnit != null) {
                                // Copies the two maximum values held in playerUnit back into
                                // Unit.ammoStock. This is skipped while there is no game data.
                                Unit.ammoStock[playerUnit.gun[0]] = playerUnit.gun[2];
                                Unit.ammoStock[playerUnit.grenades[0]] = playerUnit.grenades[2];
                            }

                            if (currentScreen == 17) {
                                startSound(18);
                            }
                            sprites[2].selectPalette(0);
                            break;
                        case 3:
                            // Leaving sets HUD bits 1 and 2 and stores the cursor in
                            // savedSelections[3], so the menu reopens on the same row.
                            hudFlags |= 1;
                            hudFlags |= 2;

                            savedSelections[3] = menuSelection;
                            if (soundPlaying[0]) {
                                int soundIdx = playingSound[0];
                                if (soundTable[soundIdx][1] == 0) {
                                    stopCurrentSound();
                                }
                            }
                            break;
                        case 1:
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                if ((dialogId == 78) && (dialogChoice == 1)) {
                                    // Failures while resetting the units are ignored, so the
                                    // restart goes ahead.
                                    try {
                                        Unit.releaseAll();
                                        Unit.clearCaches();
                                    } catch (Exception e) {
                                    }

                                    savedSelections[0] = 0;
                                    loadingStyle = 3;
                                    loadKind = 2;
                                    entryAfterLoad = 6;
                                    // points is read big-endian from saveBytes[24] to
                                    // saveBytes[27]. The & 255 masks stop negative bytes from
                                    // sign-extending; bytes 0, 0, 1, 44 give 300.
                                    points = (GameController.saveBytes[24] & 255) << 24 | (GameController.saveBytes[25] & 255) << 16 | (GameController.saveBytes[26] & 255) << 8 | GameController.saveBytes[27] & 255;

                                    // A pending buffer replaces Unit.ammoStock before the level is
                                    // requested. The flag is cleared so the swap happens only
                                    // once.
                                    if (Unit.ammoStockSaved) {
                                        Unit.ammoStock = Unit.savedAmmoStock;
                                        Unit.ammoStockSaved = false;
                                    }
                                    requestState(4);

                                    if (soundPlaying[0]) {
                                        int soundIdx = playingSound[0];
                                        if (soundTable[soundIdx][1] == 0) {
                                            stopCurrentSound();
                                        }
                                    }

                                    // Returning here skips the rest of the update once a new entry
                                    // has been requested.
                                    return;
                                }

                                if ((dialogId == 36) && (dialogChoice == 1)) {
                                    loopState = -1;

                                } else if (((dialogId == 75) && (dialogChoice == 1))
                                        || ((dialogId == 77) && (dialogChoice == 1)))
                                {
                                    if (soundPlaying[0]) {
                                        int soundIdx = playingSound[0];
                                        if (soundTable[soundIdx][1] == 0) {
                                            stopCurrentSound();
                                        }
                                    }

                                    // Event 75 always restarts from a zero position. Event 77
                                    // keeps a nonzero checkpointPosition and marks the checkpoint
                                    // as reached.
                                    if ((dialogId != 75) && ((checkpointPosition[0] != 0) || (checkpointPosition[1] != 0)))   {
                                        if ((levelSettings.params[1] & 255) != 0) {
                                            playerUnit.mountForced = true;
                                        }
                                        checkpointReached = true;
                                    } else {
                                        checkpointReached = false;
                                        checkpointPosition[0] = 0;
                                        checkpointPosition[1] = 0;

                                        Unit.currentList = 1;
                                        clearStats();
                                    }
                                    // The order is resetHud, then the counter reset and state
                                    // 1 on playerUnit, then the request for entry 17.
                                    resetHud();
                                    playerUnit.resetCounters();
                                    playerUnit.state = 1;
                                    levelDone = true;
                                    bubbleTime = 0;
                                    requestState(17);
                                    return;

                                } else {
                                    needsRedraw = true;
                                }
                            } else {
                            	handleMenuKeys();

                                int gottenKey = findReleasedKey();
                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    // Item 73 resumes play and plays sound 16 instead of sound
                                    // 18.
                                    if ((menuItems[menuSelection] & 268435455) != 73) {
                                        startSound(18);
                                    }

                                    if ((menuItems[menuSelection] & 268435455) == 73) {
                                        if (playerUnit != null) {
                                            if (playerUnit.gun != null) {
                                                // Slots 5 and 6 of both value arrays are zeroed
                                                // before resuming, and only when playerUnit and its
                                                // gun exists.
                                                playerUnit.gun[5] = 0;
                                                playerUnit.gun[6] = 0;
                                                playerUnit.grenades[5] = 0;
                                                playerUnit.grenades[6] = 0;
                                            }
                                        }

                                        requestState(17);
                                        if (soundPlaying[0]) {
                                            // playingSound[0] is set with soundPlaying[0] when a
                                            // sound is played; the player's own index follows only
                                            // once the sound thread has started it.
                                            int soundIdx = playingSound[0];
                                            if (soundTable[soundIdx][1] == 0) {
                                                stopCurrentSound();
                                            }
                                        }
                                        startSound(16);
                                    } else if ((menuItems[menuSelection] & 268435455) == 25) {
                                        savedSelections[2] = isFlagOne() ? 0 : 1;

                                        menuMode = 1;
                                        requestState(12);
                                    } else if ((menuItems[menuSelection] & 268435455) == 51) {
                                        requestState(13);
                                    } else if ((menuItems[menuSelection] & 268435455) == 41) {
                                        showMessage(78, 0, true);
                                    } else if ((menuItems[menuSelection] & 268435455) == 56) {
                                        showMessage(36, 0, true);
                                    } else if ((menuItems[menuSelection] & 268435455) == 54) {
                                        showMessage(80, 0, true);
                                    } else if ((menuItems[menuSelection] & 268435455) == 74) {
                                        showMessage(75, 0, true);
                                    } else if ((menuItems[menuSelection] & 268435455) == 76) {
                                        showMessage(77, 0, true);
                                    }

                                } else if ((gottenKey == 19)) {
                                    startSound(16);
                                    requestState(17);
                                }
                            }
                            break;
                        case 2:
                            if (needsRedraw || justResumed) {
                                clearScreen();

                                if (!dialogShown) {
                                    sprites[9].drawFrame(graphics, 87, 88, 104, 0);
            		                sprites[3].selectPalette(0);
                                    int labelY = 104 + sprites[9].getOffsetY(87, 0);
                                    String statInfo;
                                    // The total shown after the slash is 4 while the low byte of
                                    // levelSettings.params[1] is 0, and 0 otherwise.
                                    if ((levelSettings.params[1] & 255) == 0) {
                                        statInfo = new StringBuffer().append(Integer.toString(levelStats[4])).append("/4").toString();
                                    } else {
                                        statInfo = new StringBuffer().append(Integer.toString(levelStats[4])).append("/0").toString();
                                    }
                                    sprites[2].selectPalette(0);
                                    sprites[2].drawString(graphics, statInfo, 88, labelY, 0);
                                    Unit.sprites[2].drawFrame(graphics, 7, 72, labelY, 0);
                                    int labelY2 = 104 + sprites[9].getOffsetY(87, 1);
                                    sprites[3].drawString(graphics, lookupString(70), 88, labelY2, 3);
                                    int labelY3 = 104 + sprites[9].getOffsetY(87, 2);
                                    drawSimpleMenu(graphics, labelY3);
                                }

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 12: {
                    switch (phase) {
                        case 0:
                            // This is the in-game copy of the options menu. It shows 7 items and
                            // goes back to entry 10 instead of entry 8.
                            setItems(2, optionLabels, 7);
                            setSoftKeys(2, 0, false);
                            initOptions();
                            break;
                        case 1:
                        	handleMenuKeys();

                            int gottenKey = findReleasedKey();

                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                if ((menuItems[menuSelection] & 268435455) == 30) {
                                    switch (menuMode) {
                                        case 1:
                                            setFlagOne(true);
                                            patchSaveByte(1, 1);
                                            break;
                                    }
                                } else if ((menuItems[menuSelection] & 268435455) == 31) {
                                    switch (menuMode) {
                                        case 1:
                                            setFlagOne(false);
                                            patchSaveByte(1, 0);
                                            break;
                                    }    
                                } else if (menuSelection == 0) {
                                    effectsOptionValue = (effectsOptionValue + 1) % 2;

                                    if (effectsOptionValue == 0) {
                                        setEffectsOn(true);
                                        patchSaveByte(8, 1);
                                        stopCurrentSound();
                                        startSound(18);
                                    } else {
                                        setEffectsOn(false);
                                        patchSaveByte(8, 0);
                                        if (musicOptionValue != 0) {
                                            stopCurrentSound();
                                        }
                                    }
                                } else if (menuSelection == 1) {

                                    // Here switching music on plays sound 5 instead of stopping
                                    // the current sound and playing sound 4 as entry 9 does.
                                    musicOptionValue = (musicOptionValue + 1) % 2;

                                    if (musicOptionValue == 0) {
                                        setMusicOn(true);
                                        patchSaveByte(7, 1);
                                        startSound(5);
                                    } else {
                                        if (effectsOptionValue != 0) {
                                            stopCurrentSound();
                                        }
                                        setMusicOn(false);
                                        patchSaveByte(7, 0);
                                    }
                                }
                                needsRedraw = true;
                            } else if ((gottenKey == 19)) {
                                startSound(16);
                                requestState(10);
                            }
                            break;

                        case 2:
                            if (needsRedraw || justResumed) {
                                clearScreen();

                                sprites[9].drawFrame(graphics, 90, 88, 104, 0);
                                sprites[3].drawString(graphics, lookupString(25), 88, 53, 3);
                                drawOptions();

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 13: {
                    switch (phase) {
                        case 0:
                            setSoftKeys(2, -1, false);

                            menuSelection = 0;
                            menuItemCount = 13;
                            menuTopY = -999;
                            break;
                        case 1:
                            if (!soundPlaying[0] && isMusicOn()
                                    && !isEffectsOn()) {
                                startSound(4);
                            }

                            int gottenKey = findReleasedKey();

                            if ((gottenKey == 19)) {
                                startSound(16);
                                // Back returns to entry 6 when inMenus is set and to entry 10
                                // otherwise. inMenus is set when entry 4 is entered.
                                requestState(inMenus ? 6 : 10);
                            } else if ((gottenKey == 4) || (gottenKey == 12)) {
                                startSound(17);

                                // cursor wraps around menuItemCount. With 13 items, 12 + 1 gives 0,
                                // and 0 - 1 gives (-1 + 13) % 13 = 12.
                                menuSelection = (menuSelection + 1) % menuItemCount;

                                if (menuSelection == menuItemCount) {
                                    menuSelection++;
                                }

                                needsRedraw = true;
                            } else if ((gottenKey == 3) || (gottenKey == 10)) {

                                startSound(17);
                                menuSelection = ((menuSelection - 1) + menuItemCount) % menuItemCount;
                                if (menuSelection == menuItemCount) {
                                    menuSelection--;
                                }
                                needsRedraw = true;
                            }

                            if (needsRedraw) {
                                // Each entry uses two consecutive strings: 82 + 2 * cursor is the
                                // title and the next one is the hint. Cursor 3 gives strings 88
                                // and 89.
                                hintText = lookupString(82 + (menuSelection << 1) + 1);
                            }
                            break;
                        case 2:
                            if (justResumed && inMenus) {
                                startSound(4);
                            }

                            if (needsRedraw || justResumed) {
                                if (inMenus) {
                                    graphics.drawImage(images[1], 0, 0, 0);
                                } else {
                                    clearScreen();
		                            sprites[3].selectPalette(0);
                                }

                                sprites[2].measureString(hintText);
                                lineBreaks = sprites[2].layoutText(hintText, 140, 999999);
                                sprites[9].drawFrame(graphics, 88, 88, 104, 0);
                                int labelY = 104 + sprites[9].getOffsetY(88, 0);
                                if (languages[0] == 16) {
                                    labelY = labelY - 2;
                                }
                                sprites[3].selectPalette(0);
                                sprites[3].drawString(graphics, lookupString(51), 88, labelY, 3);
                                int labelY2 = 104 + sprites[9].getOffsetY(88, 3);

                                sprites[9].drawFrame(graphics, 65, 59, labelY2, 0);
                                sprites[9].drawFrame(graphics, 63, 117, labelY2, 0);

                                int labelY3 = 104 + sprites[9].getOffsetY(88, 2);

                                sprites[2].selectPalette(0);
                                sprites[2].drawText(graphics, hintText, lineBreaks, 88, labelY3, 0, 9999, 3);

                                int labelY4 = 104 + sprites[9].getOffsetY(88, 1);
                                int labelWidth = sprites[9].getFrameWidth(88) - 4;
                                short [] widths = sprites[3].layoutText(lookupString(82 + (menuSelection << 1)), labelWidth, 0);
                                sprites[3].selectPalette(3);
                                if (languages[0] == 15) {
                                    labelY4 = labelY4 - 5;
                                }
                                sprites[3].drawText(graphics, lookupString(82 + (menuSelection << 1)), widths, 88, labelY4, 0, 2, 3);
                                int labelY5 = 104 + sprites[9].getOffsetY(88, 3);
                                sprites[3].selectPalette(0);
                                if (menuSelection > menuItemCount) {
                                    sprites[3].drawString(graphics, new StringBuffer().append(menuSelection - 1).append(" / ").append(menuItemCount).toString(), 88, labelY5, 3);
                                } else {
                                    sprites[3].drawString(graphics, new StringBuffer().append(menuSelection + 1).append(" / ").append(menuItemCount).toString(), 88, labelY5, 3);
                                }
                                needsRedraw = false;
                            }

                            // menuTopY is set to 0 after every paint, so the -999 marker from
                            // enter lasts only until the first paint.
                            menuTopY = 0;
                            break;

                        case 4:
                            if (justResumed) {
                                SoundManager.stopSound(0);
                            }
                            break;
                        case 5:
               	            if (justResumed) {
               		            SoundManager.stopSound(0);
                            }
                            break;
                    }
                    break;
                }
                case 14: {
                    updateMenu(phase);
                    break;
                }
                case 17: {
                    updatePlay(phase);
                    break;
                }
                case 18: {
                    updateCredits(phase);
                    break;
                }
                case 23: {
                    updateResults(phase);
                    break;
                }
                case 24: {
                    updateLinkScreen(phase);
                    break;
                }
                default:
                    new StringBuffer().append("State [").append(currentEntry).append("] is undefined.");
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the table derived from the sine table that state 1 has just read: the arc table that
     * atan2Table would otherwise build on its first call.
     */
    private static void initTables() {
        arcTable = null;
        atan2Table(1, 0);
    }

    /**
     * Starts with an empty string table, so lookupString gives "" until state 2 reads the language
     * table.
     */
    private static void initStrings() {
        clearTable();
    }

   /**
    * The entry after the load is requested only when both loading and loadDone are set. Key
    * states are cleared either way. The return value says whether a request was made.
    */
   private static boolean finishPending() {
      if (loading && loadDone) {
         requestState(entryAfterLoad);
         loading = false;
         entryAfterLoad = -1;
         clearKeyStates();
         return true;
      } else {
         clearKeyStates();
         return false;
      }
   }

   private static void loadScriptData(byte[] data) {
      // The pool is created once and kept across level loads.
      if (Unit.pool == null) {
         Unit.pool = new Unit[15];
      }

      int offset = 0;
      camera = Unit.createUnit(new int[]{3, -1, 0, 0, 0}, 0);
      Unit.createUnit(new int[]{-2, -3, 0, 0, 0}, 0);

      // each record: 16-bit little-endian values, the fifth one holding the record's extra length
      while(offset < data.length) {
         // The length field is bytes 8 and 9, the fifth value, plus 5 for the five header values.
         // An extra length of 3 makes an 8-value record and advances offset by 16 bytes. Data must
         // end on a record boundary or the read runs past the array.
         int length = ((data[offset + 8 + 1] & 255) << 8 | data[offset + 8] & 255) + 5;
         int[] values = new int[length];

         for(int i = 0; i < length; ++i) {
            values[i] = (data[offset + 1] & 255) << 8 | data[offset] & 255;
            offset += 2;
         }

         Unit.createUnit(values, 0);
      }

      // playerUnit is dereferenced here. The level-load step sets it to null just before calling
      // this method.
      playerUnit.heldItem = Unit.findById(stageIndex);
   }

   /**
    * Runs one loading step per call, chosen by currentLoadKind and progress. currentLoadKind 0 is startup, 1
    * loads a level, and 2 or 3 unloads one. A step number with no case does nothing but still
    * counts. After the step, progress advances. Once it reaches progressMax, loadDone is set and the
    * end-of-load work below runs once.
    */
   private void runStepAction() {
      String property;
      if (currentLoadKind == 0) {
         switch(progressMax == progressMax ? progress : progress) {
         case 1:
            initAudio(false);
            property = "";

            try {
               // getAppProperty returns null when the property is absent. Both flags are only ever
               // set to true by a value of exactly "1".
               property = GloftGRFS.instance.getAppProperty("HAS-BLOOD");
            } catch (Exception e) {
               hasBlood = false;
            }

            if (property != null && property.compareTo("1") == 0) {
               hasBlood = true;
            }

            property = "";

            try {
               property = GloftGRFS.instance.getAppProperty("HAS-CHEATS");
            } catch (Exception e) {
               hasCheats = false;
            }

            if (property != null && property.compareTo("1") == 0) {
               hasCheats = true;
            }
            break;
         case 2:
            loadArchive("/2");
            break;
         case 3:
            // The null checks keep sprites already loaded by an earlier pass.
            if (sprites[2] == null) {
               sprites[2] = loadSprite(3, 127);
            }

            if (sprites[3] == null) {
               sprites[3] = loadSprite(2, 127);
            }
            break;
         case 4: {
            // This needs both sprites from step 3. Object 0 goes to sprites[3] and object 1 to
            // sprites[2].
            short[] shorts = (short[])readObject(0);
            sprites[3].setWidths(shorts);
            shorts = (short[])readObject(1);
            sprites[2].setWidths(shorts);
            break;
         }
         case 5:
            closeStream();
            System.gc();

            try {
               String path = "/0";
               // textEntries is read only once. The current stream is saved and restored so the
               // archive opened by the caller stays current.
               if (textEntries == null) {
                  InputStream saved = dataStream;
                  dataStream = openStream(path);
                  int count;
                  textEntries = new byte[count = readByte()][];

                  for(int i = 0; i < count; ++i) {
                     int length = readByte();
                     textEntries[i] = new byte[length];
                     readFully(textEntries[i], 0, length);
                  }

                  try {
                     dataStream.close();
                  } catch (Exception e) {
                  }

                  dataStream = saved;
               }

               SoundManager.init(19);
               SoundManager.setMasterVolume(100);

               // Sounds 4 to 18 are loaded into the 19 slots set up above. Any exception ends the
               // rest of this setup silently, and the step still counts as done.
               for(int i = 4; i < 19; ++i) {
                  SoundManager.readSound("/3", i, soundTable[i][3] == 1);
               }
            } catch (Exception e) {
            }
            break;
         case 6:
            if (images[0] == null) {
               loadArchive("/6");
               byte[] bytes = readEntry(0);
               images[0] = Image.createImage(bytes, 0, bytes.length);
               closeStream();
               System.gc();
            }
            break;
         case 7:
            // Every entry resets to -1 first, so indices not listed below stay -1.
            for(int i = 0; i < Unit.iconTable.length; ++i) {
               Unit.iconTable[i] = -1;
            }

            Unit.iconTable[4] = 0;
            Unit.iconTable[3] = 8;
            Unit.iconTable[1] = 4;
            Unit.iconTable[2] = 12;
            Unit.iconTable[12] = 0;
            Unit.iconTable[10] = 8;
            Unit.iconTable[8] = 4;
            Unit.iconTable[14] = 12;
            Unit.iconTable[9] = 2;
            Unit.iconTable[7] = 6;
            Unit.iconTable[13] = 10;
            Unit.iconTable[15] = 14;
            loadArchive("/5");
            break;
         case 8:
            sprites[4] = loadSprite(0, 1);
            break;
         case 10:
            sprites[6] = loadSprite(2, 1);
            break;
         case 11:
            sprites[7] = loadSprite(3, 1);
            break;
         case 12:
            sprites[8] = loadSprite(4, 1);
            break;
         case 13:
            if (sprites[9] == null) {
               sprites[9] = loadSprite(5, 1);
            }
            break;
         case 16:
            sprites[12] = loadSprite(8, 1);
            break;
         case 17:
            sprites[13] = loadSprite(9, 1);
            break;
         case 18:
            sprites[14] = loadSprite(10, 1);
            break;
         case 20:
            closeStream();
            System.gc();
            loadArchive("/10");
            Unit.sprites = new FrameSource[31];
            Unit.sprites[2] = loadSprite(2, 1);
            Unit.sprites[21] = loadSprite(21, 1);
            break;
         case 21:
            closeStream();
            System.gc();
            actorA = new SoundManager(sprites[9], 0, 0);
            actorA.play(15, -1);
            bubbleAnim = new SoundManager(sprites[9], 88, 104);
            new SoundManager(sprites[9], 88, 104).play(22, -1);
            new SoundManager(sprites[6], 0, 0).play(6, -1);
            overheadAnim = new SoundManager(sprites[6], 0, 0);
            overheadAnim.play(0, -1);
            // This jumps ahead. The increment after the switch makes the next step 24, so steps 22
            // and 23 never run.
            progress = 23;
            break;
         case 26:
            DeviceInfo.init(GloftGRFS.instance, this);
            linkKeyCodes = new int[]{0, 21, 32, 23, 24, 25, 0, 0, 21, 0, 23, 25, 24, 0, 32, 0, 0, 0, 25, 26, 0, 0, 0, 0, 0};
         }
      } else if (currentLoadKind == 1) {
         switch(progress) {
         case 0: {
            if (commitPending) {
               writeSaveData();
               commitPending = false;
            }

            try {
               SoundManager.releaseSound(4);
            } catch (Exception e) {
            }

            // This releases the sound of the previously selected entry before the new level's
            // sound is entered.
            int previousTrack = levelTracks[previousLevel];

            try {
               SoundManager.releaseSound(previousTrack);
            } catch (Exception e) {
            }

            loadTrack(levelTracks[levelCounter]);
            saveBytes[53] = 0;
            saveBytes[54] = 0;
            Unit.initArrays();
            break;
         }
         case 1:
            loadArchive(levelNames[levelCounter]);
            playerUnit = null;
            loadScriptData(readEntry(4));
            closeStream();
            System.gc();
            break;
         case 2: {
            loadArchive("/9");
            tileset = loadSprite(levelSettings.params[0], levelPalettes[levelCounter]);
            // Example: bit = 12 (binary 1100) selects palette 2. If bit is 0 the loop body never
            // runs and no palette is selected.
            int bit = levelPalettes[levelCounter];

            // select the palette of the lowest set bit
            for(int bitN = 0; bit >> bitN != 0; ++bitN) {
               if ((bit >> bitN & 1) != 0) {
                  tileset.selectPalette(bitN);
                  break;
               }
            }

            closeStream();
            System.gc();
            break;
         }
         case 3: {
            loadArchive(levelNames[levelCounter]);
            viewWidth = 176;
            viewHeight = 208;
            // This is the view centre in 8.8 fixed point: 176 >> 1 = 88, and 88 << 8 = 22528. For
            // 208 it is 104 << 8 = 26624.
            viewX = viewWidth >> 1 << 8;
            viewY = viewHeight >> 1 << 8;
            SoundManager.initLayers();
            int layerFlag = 0;
            if ((levelSettings.params[1] & 255) != 0) {
               layerFlag = 1;
            }

            SoundManager.setupLayer(1, readEntry(0), readEntry(1), readEntry(2), tileset, true, layerFlag, layerFlag);
            SoundManager.setScroll(0, 0);
            mapWidth = SoundManager.getMapWidth();
            mapHeight = SoundManager.getMapHeight();
            SoundManager.setupLayer(0, readEntry(6), readEntry(7), null, tileset, false, 0, 0);
            byte[] packed = readEntry(3);
            tileAttributes = new byte[packed.length << 1];
            int out = 0;

            // two 4-bit tile attributes per byte, high nibble first
            for(int i = 0; i < packed.length; ++i) {
               // The shift sign-extends negative bytes, and the mask keeps only the nibble. For
               // example, 0xA3 gives 10, then 3.
               tileAttributes[out++] = (byte)(packed[i] >> 4 & 15);
               tileAttributes[out++] = (byte)(packed[i] & 15);
            }

            int width = mapWidth;
            int height = mapHeight;
            tileFlagBuffer = new byte[(height + 1) * (width + 1)];

            for(int x = 0; x < width; ++x) {
               for(int y = 0; y < height; ++y) {
                  int tile = SoundManager.tileAt(0, x, y);
                  // Tile 255 is treated as attribute 0. Attributes 15 and 6 map to 16, and 12 maps
                  // to 64. Attribute 1 maps to 13 only on level 7. Every other value is kept as
                  // is.
                  byte attribute = tile == 255 ? 0 : tileAttributes[tile];
                  if (attribute == 15) {
                     tileFlagBuffer[y * width + x] = 16;
                  } else if (attribute == 12) {
                     tileFlagBuffer[y * width + x] = 64;
                  } else if (attribute == 6) {
                     tileFlagBuffer[y * width + x] = 16;
                  } else if (levelCounter == 7 && attribute == 1) {
                     tileFlagBuffer[y * width + x] = 13;
                  } else {
                     tileFlagBuffer[y * width + x] = tile == 255 ? 0 : tileAttributes[tile];
                  }
               }
            }

            // The grid is handed to tileFlagMap, and tileFlagBuffer is dropped so only one reference
            // remains.
            tileFlagMap = tileFlagBuffer;
            tileFlagBuffer = null;
            SoundManager.resetLayer(0);
            Unit.initStatics();
            break;
         }
         case 4: {
            byte[] data = readEntry(5);
            threadCount = 0;
            short pos = 1;
            // Entry 5 layout: one byte gives the track count. Each track then has a 16-bit
            // little-endian id and a one-byte thread count. Two tracks take a 1 + 2 * 3 = 7 byte
            // header. pos is a short, so offsets must stay below 32768.
            cinematicTrackIds = new short[cinematicTrackCount = data[0] & 255];
            trackThreadCounts = new byte[cinematicTrackCount];

            for(int i = 0; i < cinematicTrackCount; ++i) {
               cinematicTrackIds[i] = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
               short countPos = (short)(pos + 2);
               pos = (short)(countPos + 1);
               trackThreadCounts[i] = data[countPos];
               threadCount += trackThreadCounts[i];
            }

            // One extra slot holds the end offset written after the loop. Thread i's script
            // therefore spans threadStarts[i] to threadStarts[i + 1].
            threadStarts = new short[threadCount + 1];
            cinematicTrackActive = new boolean[threadCount];
            threadFrame = new int[threadCount];
            threadTypes = new byte[threadCount];
            threadFlags = new byte[threadCount];
            lastKeyFrame = new int[threadCount];
            scriptOffset = new int[threadCount];
            scriptEnd = new int[threadCount];
            moveDx = new int[threadCount];
            moveDy = new int[threadCount];
            heldUnits = new Unit[threadCount];
            actors = new Unit[threadCount];
            cinematicData = data;
            int thread = 0;

            for(int track = 0; track < cinematicTrackCount; ++track) {
               for(int j = 0; j < trackThreadCounts[track]; ++j) {
                  threadStarts[thread] = pos;
                  byte type = data[pos];
                  threadTypes[thread] = type;
                  threadFlags[thread] = data[pos + 1];
                  pos = (short)(pos + 2);
                  // Types 2 and 3 carry two more header bytes before the step count.
                  if (type == 2 || type == 3) {
                     pos = (short)(pos + 2);
                  }

                  short stepCount = (short)((data[pos + 1] & 255) << 8 | data[pos] & 255);
                  pos = (short)(pos + 2);

                  for(int step = 0; step < stepCount; ++step) {
                     // Each step starts with two bytes that are skipped, then a one-byte operation
                     // count.
                     pos = (short)(pos + 2);
                     byte opCount = data[pos];
                     pos = (short)(pos + 1);

                     // skip the operands of each script opcode
                     for(int op = 0; op < opCount; ++op) {
                        byte opcode = data[pos];
                        ++pos;
                        // Each case skips that opcode's operand bytes. The sizes must match the
                        // data exactly, because an opcode not listed here consumes no operand
                        // bytes. Any mismatch shifts the start offset of every later thread.
                        switch(opcode) {
                        case 11:
                           pos = (short)(pos + 4);
                           break;
                        case 12:
                           pos = (short)(pos + 4);
                           break;
                        case 13:
                           pos = (short)(pos + 5);
                           break;
                        case 21:
                           pos = (short)(pos + 4);
                           break;
                        case 22:
                           ++pos;
                           break;
                        case 23:
                        case 24:
                           pos = (short)(pos + 4);
                           break;
                        case 31:
                        case 34:
                           pos = (short)(pos + 4);
                           break;
                        case 32:
                           pos = (short)(pos + 2);
                           break;
                        case 35:
                        case 39:
                        case 60:
                        case 61:
                        case 66:
                        case 71:
                        case 78:
                        case 82:
                        case 83:
                        case 84:
                           pos = (short)(pos + 6);
                           break;
                        case 36:
                        case 57:
                        case 59:
                        case 63:
                        case 86:
                           pos = (short)(pos + 8);
                           break;
                        case 37:
                        case 54:
                        case 62:
                        case 65:
                        case 69:
                        case 70:
                        case 85:
                           pos = (short)(pos + 2);
                           break;
                        case 38:
                        case 41:
                        case 43:
                        case 44:
                        case 50:
                        case 51:
                        case 52:
                        case 56:
                        case 58:
                        case 64:
                        case 67:
                        case 68:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 79:
                        case 80:
                           pos = (short)(pos + 4);
                           break;
                        case 42:
                           ++pos;
                           break;
                        case 53:
                           pos = (short)(pos + 2);
                           break;
                        case 55:
                           pos = (short)(pos + 10);
                        }
                     }
                  }

                  ++thread;
               }
            }

            threadStarts[threadCount] = pos;
            closeStream();
            System.gc();
            break;
         }
         case 5:
            closeStream();
            System.gc();
            loadArchive("/11");
            StringBuffer charStep = new StringBuffer();
            charStep.append("load char sprite step ").append(progress - 5);
            // Steps 5 and 6 load char sprites 0 and 1, with step 6 handled in the default branch.
            // Step 6 relies on the archive opened at step 5 still being open. The same holds for
            // object steps 8 to 37 and mmap step 39.
            Unit.prepareSlot(progress - 5);
            break;
         case 7:
            loadArchive("/10");
            StringBuffer objStep = new StringBuffer();
            objStep.append("load obj sprite step ").append(progress - 7);
            Unit.loadSlot(progress - 7);
            break;
         case 38:
            StringBuffer mmapStep = new StringBuffer();
            mmapStep.append("load char mmap step ").append(progress - 38);
            Unit.flushSlot(progress - 38);
            break;
         case 40:
            Unit.refreshAll();
            clearStats();
            autoPageCountdown = 0L;
            autoPageInterval = 0L;
            textAutoPaging = false;
            textFirstLine = 0;
            textLineCount = 0;
            infoText = null;
            promptKey = 0;
            promptAnswered = false;
            promptShown = false;
            bubbleTime = 0;
            cinematicActive = false;
            activeTargets = 0;
            break;
         case 41:
            try {
               StringBuffer levelLabel = new StringBuffer();
               levelLabel.append("Lev : ").append(levelCounter);
               appendTable(new StringBuffer().append("/").append(getLocaleCode((byte)languages[0])).toString(), 1, 2 + levelCounter);
            } catch (Exception e) {
            }

            scriptVars = new int[2];
            viewTarget = playerUnit;
            itemIconIndex = 1;
            colCounter = 4;
            bestTime = Integer.MAX_VALUE;
            moveCount = 0;
            setMode(0);
            break;
         default:
            // Only progress 39 falls in this range. Step 38 is handled by its own case.
            if (progress > 38 && progress < 40) {
               StringBuffer step = new StringBuffer();
               step.append("load char mmap step ").append(progress - 38);
               Unit.flushSlot(progress - 38);
            } else if (progress > 7 && progress < 38) {
               StringBuffer step = new StringBuffer();
               step.append("load obj sprite step ").append(progress - 7);
               Unit.loadSlot(progress - 7);
            } else if (progress > 5 && progress < 7) {
               StringBuffer step = new StringBuffer();
               step.append("*load char sprite step ").append(progress - 5);
               Unit.prepareSlot(progress - 5);
            }
         }
      } else if (currentLoadKind == 2 || currentLoadKind == 3) {
         // Pending levels 6, 7 and 24 reload the menu resources after unloading.
         boolean reloadMenu = entryAfterLoad == 6 || entryAfterLoad == 7;
         if (entryAfterLoad == 24) {
            reloadMenu = true;
         }

         switch(progress) {
         case 0:
            try {
               Unit.releaseAll();
               heldUnits = null;
               actors = null;
               Unit.clearCaches();
            } catch (Exception e) {
            }
            break;
         case 1:
            Unit.releaseArrays();
            break;
         case 2:
            tileset.close();
            tileset = null;
            SoundManager.resetLayer(1);
            // currentLoadKind 3 continues straight into a level load. progress -1 becomes 0 after the
            // increment below, so the next call starts level step 0.
            if (currentLoadKind == 3) {
               currentLoadKind = 1;
               progress = -1;
            }

            scriptVars = null;
            if (reloadMenu) {
               if (images[1] == null) {
                  loadArchive("/6");
                  byte[] bytes = readEntry(1);
                  images[1] = Image.createImage(bytes, 0, bytes.length);
                  closeStream();
                  System.gc();
               }

               loadTrack(4);
            }
            break;
         case 3:
            if (reloadMenu) {
               loadArchive("/5");
               sprites[15] = loadSprite(11, 1);
               closeStream();
               System.gc();
               loadArchive("/10");
               Unit.sprites = new FrameSource[31];
               Unit.sprites[2] = loadSprite(2, 1);
               closeStream();
               System.gc();
               menuReloaded = true;
               playFrozen = false;
            }
         }
      }

      // loadDone is tested first, so once it is set progress stops advancing and the end-of-load
      // block cannot run again.
      if (!loadDone && ++progress >= progressMax) {
         loadDone = true;
         // There are four endings. A load after a reached checkpoint restores state. A later level reloads saved
         // progress. Level 0 empties the grenades and saves limits. Any other load type zeroes the
         // player position.
         if (currentLoadKind == 1 && checkpointReached) {
            restoreState();
         } else if (currentLoadKind == 1 && !checkpointReached && levelCounter > 0) {
            try {
               readSaveData();
               if (playerUnit != null) {
                  // The seed is rebuilt big-endian from saveBytes 41 to 44. For example, bytes 0,
                  // 1, 2, 3 give 65536 + 512 + 3 = 66051.
                  unpackSlots((saveBytes[41] & 255) << 24 | (saveBytes[42] & 255) << 16 | (saveBytes[43] & 255) << 8 | saveBytes[44] & 255);
                  // gun[0] indexes ammoStock. A result of zero or below falls back to table
                  // value (5, 3).
                  playerUnit.gun[2] = Unit.ammoStock[playerUnit.gun[0]];
                  if (playerUnit.gun[2] <= 0) {
                     playerUnit.gun[2] = Unit.weaponStat(5, 3);
                  }

                  playerUnit.grenades[1] = Unit.ammoStock[playerUnit.grenades[0]];
                  // Slots 3 and 4 of grenades are cleared only when the restored stock is positive.
                  if (playerUnit.grenades[1] > 0) {
                     playerUnit.grenades[4] = 0;
                     playerUnit.grenades[3] = 0;
                  }
               }
            } catch (Exception e) {
            }

            // This assigns the array reference, so savedAmmoStock and ammoStock are then the same
            // array. Unit.ready is set even if the restore above threw.
            Unit.savedAmmoStock = Unit.ammoStock;
            Unit.ammoStockSaved = true;
            Unit.saveLimits();
         } else if (currentLoadKind == 1 && !checkpointReached && levelCounter == 0) {
            // The first level starts with no grenades, whatever a game before left in ammoStock.
            playerUnit.grenades[2] = 0;
            playerUnit.grenades[1] = 0;
            Unit.saveLimits();
         } else {
            checkpointPosition[0] = 0;
            checkpointPosition[1] = 0;
         }

         System.gc();
         saveBytes[53] = 0;
      }

   }

    /**
     * Start-up step 1 sets both sound rows (music on thread 0, effects on thread 1) for the
     * loading screens, without writing the record; state 3 then asks the player (dialog 24).
     */
    private static void initAudio(boolean on) {
        setMusicOn(on);
        setEffectsOn(on);
    }

   /**
    * Reads the given entry from the currently open archive. An empty entry yields null instead of
    * a FrameSource.
    */
   static FrameSource loadSprite(int index, int flags) {
      FrameSource source = new FrameSource();
      byte[] bytes = readEntry(index);
      if (bytes.length > 0) {
         source.load(bytes, 0);
         return source;
      } else {
         return null;
      }
   }

   /**
    * The first argument sets the right soft key and the second the left one. A value of -2 on
    * either selects frames 16 and 15, and any other value selects 17 and 18. A -1 leaves that
    * side's frame unchanged. Entry 6 with no dialog shown uses frame 19 on the right.
    */
   private static void setSoftKeys(int rightKey, int leftKey, boolean bar) {
      leftSoftKey = leftKey;
      rightSoftKey = rightKey;
      if (leftSoftKey == -2 || rightSoftKey == -2) {
         if (leftSoftKey != -1) {
            leftSoftKeyFrame = 16;
         }

         if (rightSoftKey != -1) {
            rightSoftKeyFrame = 15;
         }

         softKeyBar = bar;
      } else {
         if (leftSoftKey != -1) {
            leftSoftKeyFrame = 17;
         }

         if (rightSoftKey != -1) {
            rightSoftKeyFrame = 18;
            if (currentEntry == 6 && !dialogShown) {
               rightSoftKeyFrame = 19;
            }
         }

         softKeyBar = bar;
      }

   }

   private static void drawSoftKeys() {
      if(softKeyBar) {
         // Opaque black (ARGB 0xFF000000) for the bar, 20 pixels tall along the bottom edge,
         // ending at y 208.
         graphics.setColor(-16777216);
         fillRectOnScreen(0, 188, 176, 20);
      }

      // Nothing is drawn until sprites[3] is loaded.
      if(sprites[3] != null) {
         sprites[3].selectPalette(0);
         if(leftSoftKey != -1) {
            // A value of -1 hides the key. A value of -2 draws it in the bottom-left corner, only
            // when the low byte of levelSettings.params[1] is zero and the text bar is not shown for
            // reading (it may page by itself). Any other value is drawn at the centre point 88,104.
            if(leftSoftKey == -2) {
               if((levelSettings.params[1] & 255) == 0 && (!isTextBarShown() || textAutoPaging)) {
                  sprites[9].drawFrame(graphics, leftSoftKeyFrame, 0, 208, 0);
               }
               if(isTextBarShown() && !textAutoPaging) {}
            } else {
               sprites[9].drawFrame(graphics, leftSoftKeyFrame, 88, 104, 0);
            }
         }

         if(rightSoftKey != -1) {
            if(rightSoftKey == -2) {
               // The right key, -2, is drawn at the bottom-right corner, 176,208.
               sprites[9].drawFrame(graphics, rightSoftKeyFrame, 176, 208, 0);
               if(isTextBarShown() && !textAutoPaging) {
                  return;
               }
            } else {
               sprites[9].drawFrame(graphics, rightSoftKeyFrame, 88, 104, 0);
            }
         }
      }

   }

   private static void showMessage(int textId) {
      dialogType = 0;
      dialogId = textId;
      dialogText = lookupString(textId);
      dialogTextWidth = 148;
      currentString = dialogText;
      // Measured at once so the message box can size itself from the last measured text.
      sprites[3].measureString(currentString);
      needsRedraw = true;
      dialogShown = true;
   }

   private static void showMessage(int textId, int choice, boolean cancelable) {
      dialogType = 1;
      dialogCancelable = cancelable;
      dialogId = textId;
      dialogText = lookupString(textId);
      dialogChoice = choice;
      // The choice is kept so that a resume can restore it (paint resets dialogChoice to it).
      dialogDefaultChoice = choice;
      dialogTextWidth = 148;
      currentString = dialogText;
      sprites[3].measureString(currentString);
      needsRedraw = true;
      dialogShown = true;
   }

    /**
     * Script command 100 (slots 1 and 2) and 162: a two-choice dialog with the first option
     * selected; cancelable tells whether key 19 may close it.
     */
    private static void showChoice(int textId, boolean cancelable) {
        showMessage(textId, 0, cancelable);
    }

   /**
    * Copies into menuItems, which must hold at least items.length entries. A negative menuId
    * always starts at entry 0; otherwise the selection saved for that menu is restored.
    */
   private static void setItems(int menuId, int[] items, int visibleRows) {
      menuItemCount = items.length;

      for(int i = 0; i < menuItemCount; ++i) {
         menuItems[i] = items[i];
      }

      menuScroll = 0;
      menuVisibleRows = visibleRows;
      // restore the selection last used in this menu
      if((menuSelection = menuId < 0 ? 0 : savedSelections[menuId]) > menuItemCount) {
         menuSelection = 0;
      }

      if(menuSelection > menuVisibleRows - 1) {
         menuScroll = menuSelection - (menuVisibleRows - 1);
      }

   }

   private static void loadMainMenu() {
      setItems(0, mainMenuItems, 6);
      marqueeOffset = 0;
      // Exactly one of entries 72 and 42 is removed, depending on saveBytes[56] and unlockAllLevels.
      if(!unlockAllLevels) {
         if(saveBytes[56] == 0) {
            removeItem(72, true);
         } else {
            removeItem(42, true);
         }
      } else {
         removeItem(42, true);
      }

      // Link entries are removed when the device lacks that link, so later navigation never lands
      // on them.
      if(!DeviceInfo.hasPrimaryLink()) {
         removeItem(46, true);
      }

      if(!DeviceInfo.hasSecondaryLink()) {
         removeItem(265, true);
      }

   }

   private static void initLevelMenu() {
      menuItemCount = 0;

      // the first level not yet reached limits the list
      for(int i = 0; i < 7; ++i) {
         // The list ends at the first level whose save byte is zero, and that level is included.
         // If every byte is set, the count stays 0 unless saveBytes[34] or unlockAllLevels raises it
         // to 7.
         if(saveBytes[levelFinishBytes[i][1]] == 0) {
            menuItemCount = i + 1;
            break;
         }
      }

      if(saveBytes[34] != 0 || unlockAllLevels) {
         selectedLevel = 0;
         menuItemCount = 7;
      }

      // This is the index of the last playable level. drawLevelMenu uses it as the level shown
      // before the highlighted one.
      selectedLevel = menuItemCount - 1;
      // Starts the selection two entries above the last one, clamped at 0. For example, 5 levels
      // give 2.
      if((menuSelection = menuItemCount - 3) < 0) {
         menuSelection = 0;
      }

      if(unlockAllLevels) {
         menuSelection = 0;
         selectedLevel = -1;
      }

   }

   // Marks an entry as disabled (high bit); with remove set, the entry is also dropped from the list.
   private static void removeItem(int item, boolean remove) {
      boolean removed = false;

      for(int i = 0; i < menuItemCount; ++i) {
         if(menuItems[i] == item) {
            menuItems[i] |= Integer.MIN_VALUE;
            if(remove) {
               removed = true;
            }
         }

         if(removed) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      // Without remove, the entry stays in place with the high bit set. It is then drawn with
      // palette 5 and skipped by every navigation loop.
      if(removed) {
         --menuItemCount;
         if(menuSelection > menuItemCount) {
            menuSelection = 0;
         }

         // Keeps the selection on the last visible row. For example, selection 7 with 6 visible
         // rows gives scroll 2.
         if(menuSelection > menuVisibleRows - 1) {
            menuScroll = menuSelection - (menuVisibleRows - 1);
         }

      }
   }

   private static void handleMenuKeys() {
      int key;
      // Skips disabled entries in both directions. If every entry is disabled, the loop never
      // ends.
      if((key = findReleasedKey()) == 1 || key == 8) {
         startSound(17);

         do {
            if(--menuSelection < menuScroll) {
               --menuScroll;
            }

            // Wraps to the last entry and scrolls so that it sits on the last row. For example, 9
            // items with 6 rows give scroll 3.
            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

      if(key == 2 || key == 14) {
         startSound(17);

         do {
            if(++menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            // Going down past the last entry wraps to the top.
            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

   }

   private static void drawMenu(Graphics g, int centerY, int style, boolean flag) {
      int font;
      if(images[1] != null) {
         font = 2;
      } else {
         font = 3;
      }

      textX = -1;
      textY = -1;
      // Centres the visible rows, spaced 20 apart, on centerY. For example, 5 rows around 104
      // start at 104 - 40 = 64.
      int y = centerY - (((menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows) - 1) * 20 >> 1);
      // In state 8 the first row is placed from anchor set 90 instead.
      if(currentEntry == 8) {
         y = sprites[9].getOffsetY(90, 3) + 104;
      }

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            // The mask keeps the low 28 bits, so the disabled high bit never reaches the string
            // lookup.
            String text = lookupString(menuItems[index] & 268435455);
            // The uppercase form is measured because that is what gets drawn. lastTextWidth and
            // lastTextHeight report only the most recent measureString call.
            sprites[font].measureString(text.toUpperCase());
            int textWidth = FrameSource.lastTextWidth();
            int textHeight = FrameSource.lastTextHeight() + 1;
            if((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               sprites[font].selectPalette(5);
            } else if(row + menuScroll == menuSelection) {
               sprites[font].selectPalette(0);
            } else {
               sprites[font].selectPalette(4);
            }

            if(row + menuScroll == menuSelection) {
               int cursorFrame = 150;
               switch(style) {
                  case 1:
                     cursorFrame = 151;
                     break;
                  default:
                     break;
               }

               textX = menuCursorX + 1;
               textY = y - 1 - (textHeight >> 1);
               if(images[1] != null) {
                  // A menu of exactly three entries uses anchor set 97 and one shared cursor
                  // frame. Other menus use a highlight frame per entry, index + 80.
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getOffsetX(97, index);
                     int py = 104 + sprites[9].getOffsetY(97, index);
                     sprites[9].drawFrame(graphics, 149, px, py, 0, 0, 0);
                  } else {
                     sprites[9].drawFrame(graphics, index + 80, 88, 104, 0);
                  }
               } else {
                  sprites[9].drawFrame(graphics, cursorFrame, 88, y, 3);
               }
            }

            boolean scrolling = false;
            int savedPalette = sprites[font].getPalette();
            if(style == 3) {
               if(images[1] != null) {
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getOffsetX(97, index);
                     int py = 104 + sprites[9].getOffsetY(97, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  } else {
                     int px = 88 + sprites[9].getOffsetX(76, index);
                     int py = 104 + sprites[9].getOffsetY(76, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  }
               } else {
                  sprites[font].drawString(g, text.toUpperCase(), 88, y, 3);
               }
            } else {
               if(menuItems[index] != 46 && menuItems[index] != 47 && menuItems[index] != 48) {
                  if(menuItems[index] == 265) {
                     sprites[font].selectPalette(2);
                  }
               } else {
                  scrolling = true;
                  sprites[font].selectPalette(2);
               }

               // advance the scrolling text of link entries
               if(scrolling) {
                  marqueeOffset -= 40 * frameDelta >> 10;
                  if(10 + marqueeOffset + textWidth + 30 < 154) {
                     marqueeOffset = 30;
                  }
               }

               if(images[1] != null) {
                  if(menuItemCount == 3) {
                     int px = 88 + sprites[9].getOffsetX(97, index);
                     int py = 104 + sprites[9].getOffsetY(97, index);
                     sprites[font].drawString(g, text.toUpperCase(), px, py, 3);
                  } else {
                     int px = 88 + sprites[9].getOffsetX(76, index);
                     int py = 104 + sprites[9].getOffsetY(76, index);
                     int wrapWidth = sprites[9].getFrameWidth(82) - 20;
                     short[] lines = sprites[2].layoutText(text.toUpperCase(), wrapWidth, 0);
                     sprites[2].drawText(g, text.toUpperCase(), lines, px, py, 0, 2, 3);
                  }
               } else {
                  sprites[font].drawString(g, text.toUpperCase(), 88, y, 3);
               }
            }

            // Restores the palette so the per-row choice does not carry into the next row.
            sprites[font].selectPalette(savedPalette);
         }

         y += 20;
      }

   }

   private static void drawSimpleMenu(Graphics g, int centerY) {
      // This is the same centring as drawMenu: (rows - 1) * 10 equals (rows - 1) * 20 / 2.
      int y = centerY - ((menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows) - 1) * 10;

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            String text = lookupString(menuItems[index] & 268435455);
            sprites[2].measureString(text.toUpperCase());
            if(row + menuScroll == menuSelection) {
               sprites[9].drawFrame(graphics, 147, 88, y, 3);
            }

            if(index == menuSelection) {
               sprites[2].selectPalette(0);
            } else {
               sprites[2].selectPalette(4);
            }

            sprites[2].drawString(g, text.toUpperCase(), 88, y, 3);
         }

         y += 20;
      }

   }

   private static void drawLevelMenu(Graphics g) {
      int first;
      int last;
      if(selectedLevel == 0) {
         first = 1;
         last = 2;
      } else if(selectedLevel == 6) {
         first = 0;
         last = 1;
      } else {
         first = 0;
         last = 2;
      }

      // Shows up to three labels with the highlighted level, selectedLevel + 1, in the middle slot.
      // At selectedLevel 0 the empty first slot is left out. At 6 the third slot is left out,
      // since 7 is the last level.
      for(int slot = first; slot <= last; ++slot) {
         int level = selectedLevel + slot;
         String label = new StringBuffer().append(lookupString(108)).append(" ").append(level).toString();
         if(level == selectedLevel + 1) {
            sprites[2].selectPalette(0);
            int cursorPosX = 88 + sprites[9].getOffsetX(97, 1);
            int cursorPosY = 104 + sprites[9].getOffsetY(97, 1);
            sprites[9].drawFrame(graphics, 149, cursorPosX, cursorPosY, 0, 0, 0);
         } else if(level >= menuItemCount + 1) {
            sprites[2].selectPalette(5);
         } else {
            sprites[2].selectPalette(4);
         }

         int px = 88 + sprites[9].getOffsetX(97, slot);
         int py = 104 + sprites[9].getOffsetY(97, slot);
         sprites[2].drawString(g, label, px, py, 3);
      }

   }

   /**
    * Each value indexes optionValues: 1 when its save byte is zero, 0 otherwise.
    */
   private static void initOptions() {
      menuSelection = 0;
      if(saveBytes[8] == 0) {
         effectsOptionValue = 1;
      } else {
         effectsOptionValue = 0;
      }

      if(saveBytes[7] == 0) {
         musicOptionValue = 1;
         return;
      }

      musicOptionValue = 0;
   }

   private static void drawOptions() {
      int y = sprites[9].getOffsetY(90, 2) + 104;
      menuCursorX = 87;

      int font;
      if(images[1] != null) {
         font = 2;
      } else {
         font = 3;
      }

      lookupString(optionLabels[0]);
      lookupString(optionLabels[1]);
      lookupString(optionValues[0]);
      lookupString(optionValues[1]);
      int labelWidth = 0;
      int valueWidth = 0;
      int lineHeight = 0;
      // The separator width is part of the total used to centre the two columns.
      sprites[font].measureString(" : ");
      int separatorWidth = FrameSource.lastTextWidth();

      for(int i = 0; i <= menuItemCount - 1; ++i) {
         sprites[font].measureString(lookupString(optionLabels[i]));
         int width = FrameSource.lastTextWidth();
         lineHeight = FrameSource.lastTextHeight();
         labelWidth = labelWidth < width ? width : labelWidth;
      }

      for(int i = 0; i < optionValues.length; ++i) {
         sprites[font].measureString(lookupString(optionValues[i]));
         int width = FrameSource.lastTextWidth();
         valueWidth = valueWidth < width ? width : valueWidth;
      }

      // Subtraction binds before the shift, so this is (176 - total) / 2. For example, a total of
      // 120 gives x = 28.
      int x = 176 - (labelWidth + valueWidth + separatorWidth) >> 1;

      for(int i = 0; i <= menuItemCount - 1; ++i) {
         if(i == menuSelection) {
            sprites[font].selectPalette(0);
            if(images[1] != null) {
               int py = 104 + sprites[9].getOffsetY(100, i);
               sprites[9].drawFrame(graphics, 149, menuCursorX + 1, py, 0);
            } else {
               sprites[9].drawFrame(graphics, 150, menuCursorX + 1, y, 0);
            }
         } else {
            sprites[font].selectPalette(4);
         }

         if(i == 0) {
            optionValueIndex = effectsOptionValue;
         } else {
            optionValueIndex = musicOptionValue;
         }

         // With images[1], the label is drawn above the anchor point and the value below it, each
         // offset by the height of the last measured label.
         if(images[1] != null) {
            int px = 88 + sprites[9].getOffsetX(100, i);
            int py = 104 + sprites[9].getOffsetY(100, i);
            sprites[font].drawString(graphics, lookupString(optionLabels[i]), px, py - lineHeight, 3);
            sprites[font].drawString(graphics, lookupString(optionValues[optionValueIndex]), px, py + lineHeight, 3);
         } else {
            // Values start at x + labelWidth, so every " : " lines up after the widest label.
            sprites[font].drawString(graphics, lookupString(optionLabels[i]), x, y, 6);
            sprites[font].drawString(graphics, new StringBuffer().append(" : ").append(lookupString(optionValues[optionValueIndex])).toString(), x + labelWidth, y, 6);
         }

         y += 28;
      }

   }

   private static void drawGridMenu(Graphics g, int centerY) {
      // The text position and the link's clip corners are reset each frame. Only entry 46 sets
      // them again, so they stay -1 when it is absent.
      textX = -1;
      textY = -1;
      linkClipLeft = -1;
      linkClipTop = -1;
      linkClipRight = -1;
      linkClipBottom = -1;

      for(int row = 0; row < (menuItemCount < menuVisibleRows ? menuItemCount : menuVisibleRows); ++row) {
         int index;
         if((index = (menuScroll + row) % menuItemCount) >= 0) {
            String text = lookupString(menuItems[index] & 268435455);
            sprites[2].measureString(text);
            if((menuItems[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               sprites[2].selectPalette(5);
            } else if(row + menuScroll == menuSelection) {
               sprites[2].selectPalette(0);
            } else {
               sprites[2].selectPalette(4);
            }

            int px = 88 + sprites[9].getOffsetX(76, index);
            int py = 104 + sprites[9].getOffsetY(76, index);
            boolean isLink = false;
            // Link entries always use palette 2, which overrides the selected and disabled
            // palettes chosen above.
            if(menuItems[index] == 46 || menuItems[index] == 265) {
               isLink = true;
               sprites[2].selectPalette(2);
            }

            if(row + menuScroll == menuSelection) {
               if(isLink) {
                  if(menuItems[index] == 46) {
                     if(DeviceInfo.hasSecondaryLink()) {
                        sprites[9].drawFrame(graphics, 85, 88, 104, 0);
                     } else {
                        sprites[9].drawFrame(graphics, 84, 88, 104, 0);
                     }
                  }

                  if(menuItems[index] == 265 && DeviceInfo.hasSecondaryLink()) {
                     sprites[9].drawFrame(graphics, 86, 88, 104, 0);
                  }
               } else {
                  sprites[9].drawFrame(graphics, index + 80, 88, 104, 0);
               }
            }

            // Entry 46 draws no text itself, since px and py become -1. Only its text position and
            // clip corners are set, taken from anchor set 78 with the secondary link and from 77
            // otherwise.
            if(isLink) {
               if(menuItems[index] == 46) {
                  px = -1;
                  py = -1;
                  if(DeviceInfo.hasSecondaryLink()) {
                     textX = 88 + sprites[9].getOffsetX(78, 0);
                     textY = 104 + sprites[9].getOffsetY(78, 0);
                     linkClipLeft = 88 + sprites[9].getOffsetX(78, 1);
                     linkClipTop = 104 + sprites[9].getOffsetY(78, 1);
                     linkClipRight = 88 + sprites[9].getOffsetX(78, 2);
                     linkClipBottom = 104 + sprites[9].getOffsetY(78, 2);
                  } else {
                     textX = 88 + sprites[9].getOffsetX(77, 0);
                     textY = 104 + sprites[9].getOffsetY(77, 0);
                     linkClipLeft = 88 + sprites[9].getOffsetX(77, 1);
                     linkClipTop = 104 + sprites[9].getOffsetY(77, 1);
                     linkClipRight = 88 + sprites[9].getOffsetX(77, 2);
                     linkClipBottom = 104 + sprites[9].getOffsetY(77, 2);
                  }
               }

               // Without the secondary link, entry 265 keeps its grid position from anchor set 76.
               if(menuItems[index] == 265 && DeviceInfo.hasSecondaryLink()) {
                  px = 88 + sprites[9].getOffsetX(79, 0);
                  py = 104 + sprites[9].getOffsetY(79, 0);
               }
            }

            if(px != -1 || py != -1) {
               int wrapWidth = sprites[9].getFrameWidth(82) - 20;
               short[] lines = sprites[2].layoutText(text, wrapWidth, 0);
               sprites[2].drawText(g, text, lines, px, py, 0, 2, 3);
            }
         }
      }

   }

   // Moves the selection in the two-column grid menu.
   private static void handleGridKeys() {
      // The slots form two columns: 0 and slotTopRight, slotMiddleLeft and slotMiddleRight,
      // slotBottomLeft and slotBottomRight. Up and down step by 2, left and right by 1. Keys 1/8,
      // 2/14, 3/10 and 4/12 are the up, down, left and right pairs used by isActionPressed.
      int key;
      if((key = findReleasedKey()) == 1 || key == 8) {
         startSound(17);

         // If this step leaves the selection unchanged, the loop ends only if the current entry is
         // enabled. The loop therefore relies on the selected entry never being disabled.
         do {
            if(menuSelection != slotMiddleLeft && menuSelection != slotMiddleRight) {
               if(menuSelection == slotBottomLeft || menuSelection == slotBottomRight) {
                  menuSelection -= 2;
               }
            } else {
               menuSelection -= 2;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            // Up clamps at entry 0 instead of wrapping, unlike the plain list.
            if(menuSelection < 0) {
               menuSelection = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

      if(key == 2 || key == 14) {
         startSound(17);

         // Leaving the middle row depends on the links: middle-left goes down only with the
         // primary link. Middle-right goes to bottom-right with the secondary link, or to
         // bottom-left with only the primary one.
         do {
            if(menuSelection != 0 && menuSelection != slotTopRight) {
               if(menuSelection == slotMiddleLeft) {
                  if(DeviceInfo.hasPrimaryLink()) {
                     menuSelection += 2;
                  }
               } else if(menuSelection == slotMiddleRight) {
                  if(DeviceInfo.hasSecondaryLink()) {
                     menuSelection += 2;
                  } else if(DeviceInfo.hasPrimaryLink()) {
                     ++menuSelection;
                  }
               }
            } else {
               menuSelection += 2;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

      if(key == 3 || key == 10) {
         startSound(17);

         do {
            if(menuSelection != slotTopRight && menuSelection != slotMiddleRight) {
               if(menuSelection == slotBottomRight) {
                  --menuSelection;
               }
            } else {
               --menuSelection;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

      if(key == 4 || key == 12) {
         startSound(17);

         do {
            if(menuSelection != 0 && menuSelection != slotMiddleLeft) {
               // Bottom-left moves right only when the secondary link is present, since only then
               // is a right-hand bottom entry reached this way.
               if(menuSelection == slotBottomLeft && DeviceInfo.hasSecondaryLink()) {
                  ++menuSelection;
               }
            } else {
               ++menuSelection;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

   }

   private static void handleSmallGridKeys() {
      int key;
      if((key = findReleasedKey()) == 1 || key == 8) {
         startSound(17);

         do {
            if(menuSelection == slotMiddleLeft || menuSelection == slotMiddleRight) {
               menuSelection -= 2;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

      if(key == 2 || key == 14) {
         startSound(17);
         // Reads the entry two ahead before moving, so menuItems must have an entry at
         // menuSelection + 2. The move happens only if that entry is enabled, so no loop is
         // needed.
         if((menuItems[menuSelection + 2] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if(menuSelection == 0 || menuSelection == slotTopRight) {
               menuSelection += 2;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         }

         needsRedraw = true;
      }

      if(key == 3 || key == 10) {
         startSound(17);
         // At selection 0 this checks entry 0 itself.
         if((menuItems[menuSelection == 0 ? 0 : menuSelection - 1] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            if(menuSelection == slotTopRight || menuSelection == slotMiddleRight) {
               --menuSelection;
            }

            if(menuSelection < menuScroll) {
               --menuScroll;
            }

            if(menuSelection < 0) {
               menuSelection = menuItemCount - 1;
               menuScroll = 0 > menuItemCount - menuVisibleRows ? 0 : menuItemCount - menuVisibleRows;
            }
         }

         needsRedraw = true;
      }

      if(key == 4 || key == 12) {
         startSound(17);

         do {
            if(menuSelection == 0 || menuSelection == slotMiddleLeft) {
               ++menuSelection;
            }

            if(menuSelection > menuScroll + menuVisibleRows - 1) {
               ++menuScroll;
            }

            if(menuSelection == menuItemCount) {
               menuSelection = 0;
               menuScroll = 0;
            }
         } while((menuItems[menuSelection] & Integer.MIN_VALUE) == Integer.MIN_VALUE);

         needsRedraw = true;
      }

   }

   // Replaces each "%sN" in the template with args[N].
   private static String formatString(String template, String[] args) {
      // 37 is '%' and 48 is '0'. For example, "%s0 vs %s1" with {"A", "B"} gives "A vs B".
      String result = "";
      // A template with no '%' is returned unchanged.
      if(template.indexOf(37) < 0) {
         return template;
      }

      int start = 0;
      int pos = 0;

      do {
         if((pos = template.indexOf(37, pos)) >= 0 && pos != template.length() - 1) {
            if(template.charAt(pos + 1) != 's') {
               new StringBuffer().append("Invalid string format pattern '").append(template).append("'");
            }

            int argIndex;
            // Only single digits 0..9 are accepted, so args must have at least one more element
            // than the highest digit used.
            if((argIndex = template.charAt(pos + 2) - 48) >= 0 && argIndex <= 9) {
               String head = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
               result = new StringBuffer().append(head).append(args[argIndex]).toString();
               pos = start = pos + 3;
            } else {
               // A '%' not followed by a digit in that position stays in the output, because start
               // is not advanced past it.
               ++pos;
            }
         } else {
            result = new StringBuffer().append(result).append(template.substring(start)).toString();
            pos = -1;
         }
      } while(pos >= 0);

      return result;
   }

   /**
    * Missing entries become "", so callers can measure or uppercase the result without a null
    * check.
    */
   static String lookupString(int id) {
      String str;
      if((str = getEntryString(id)) != null) {
         return str;
      } else {
         return "";
      }
   }

   public static final boolean hasFlag(int flags, int flag) {
      if((flags & flag) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final int bitOr(int first, int second) {
      return first | second;
   }

   public static final int bitClear(int flags, int flag) {
      return flags & ~flag;
   }

   /**
    * The time is measured from lastKeyTime, which this method does not update.
    */
   public static boolean isKeyReadyAfter(int key, long delay) {
      if(isActionPressed(key) && System.currentTimeMillis() - lastKeyTime >= delay) {
         return true;
      }

      return false;
   }

   // Directions 0..7 run clockwise from up; each also accepts its diagonal combinations.
   public static boolean isActionPressed(int action) {
      // A diagonal counts only when both of its axes are held together, or through its own single
      // key (9, 15, 13 or 7). A lone up never satisfies direction 1.
      boolean key = false;
      switch (action) {
         case 0:
            if (isHeld(1) || isHeld(8)) {
               key = true;
            }
            break;
         case 1:
            if (isHeld(1) && isHeld(4) || isHeld(9) || isHeld(8) && isHeld(12)) {
               key = true;
            }
            break;
         case 2:
            if (isHeld(4) || isHeld(12)) {
               key = true;
            }
            break;
         case 3:
            if (isHeld(2) && isHeld(4) || isHeld(15) || isHeld(14) && isHeld(12)) {
               key = true;
            }
            break;
         case 4:
            if (isHeld(2) || isHeld(14)) {
               key = true;
            }
            break;
         case 5:
            if (isHeld(2) && isHeld(3) || isHeld(13) || isHeld(14) && isHeld(10)) {
               key = true;
            }
            break;
         case 6:
            if (isHeld(3) || isHeld(10)) {
               key = true;
            }
            break;
         case 7:
            if (isHeld(1) && isHeld(3) || isHeld(7) || isHeld(8) && isHeld(10)) {
               key = true;
            }
            break;
         default:
            break;
      }
      return key;
   }

    // Fast octagonal approximation of the length of (x, y).
    public static int approxLength(int x, int y)
    {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int min = Math.min(x, y);
        // Equals max + 0.3125·min; for (300, 400) it gives 700 - 150 - 75 + 18 = 493 against a
        // true 500.
        return (x + y) - (min >> 1) - (min >> 2) + (min >> 4);
    }

    public static boolean isWithinRange(int[] from, int[] to, int range)
    {
        return isWithinRange(from[0], from[1], to[0], to[1], range);
    }

    public static boolean isWithinRange(int ax, int ay, int bx, int by, int range)
    {
        // The test is strict, so a point exactly at range counts as outside.
        return approxLength(ax - bx, ay - by) < range;
    }

    public static final int[] vectorDifference(int[] from, int[] to)
    {
        int[] result = new int[2];
        result[0] = from[0] - to[0];
        result[1] = from[1] - to[1];
        return result;
    }

    public static final int[] newVector()
    {
        return new int[2];
    }

    public static final int[] vectorOf(int dx, int dy)
    {
        int[] v = new int[2];
        v[0] = dx;
        v[1] = dy;
        return v;
    }

    public static final void normalizeVector(int[] v)
    {
        int len = approxLength(v[0], v[1]);
        // Lengths under 4 are left unscaled, which also avoids dividing by zero; callers then get
        // a short vector rather than one of length 256.
        if (len < 4) return;
        // The result has length about 256. For (300, 400) the length is 493, giving (155, 207).
        // Components of 2^23 or more overflow the shift.
        v[0] = (v[0] << 8) / len;
        v[1] = (v[1] << 8) / len;
    }

    private static int dotProduct(int[] a, int[] b)
    {
        // Each product is shifted before summing. For two vectors of length 256 this gives 256
        // when they are aligned and 0 when they are perpendicular.
        return (a[0] * b[0] >> 8) + (a[1] * b[1] >> 8);
    }

    /**
     * Returns one of 32 steps. Even values are the 16 table directions doubled; odd values lie
     * halfway between a direction and its closer neighbour.
     */
    public static int facingIndex(int[] fromPointer, int[] toTarget)
    {
        int baseDir = directionCode(fromPointer, toTarget);
        int[] vector = vectorDifference(fromPointer, toTarget);
        normalizeVector(vector);
        int base = baseDir << 1;
        int bestDot = dotProduct(Unit.DIRECTIONS2[base], vector);
        // A dot of 254 or more out of 256 counts as an exact match.
        if (bestDot >= 254) return base << 1;
        // Neighbours wrap modulo 16, so base 0 has prev 15 and next 1.
        int prev = (base + 16 - 1) % 16;
        int next = (base + 1) % 16;
        int prevDot = dotProduct(Unit.DIRECTIONS2[prev], vector);
        int nextDot = dotProduct(Unit.DIRECTIONS2[next], vector);
        int bestNeighbor;
        if (prevDot > nextDot)
        {
            bestNeighbor = prev;
            bestDot = prevDot;
        }
        else if (prevDot < nextDot)
        {
            bestNeighbor = next;
            bestDot = nextDot;
        }
        else
        {
            // An equal pull from both sides keeps the base direction.
            return base << 1;
        }
        if (bestDot >= 254) return bestNeighbor << 1;
        // Steps back toward base: prev 15 gives 31, and prev 3 with base 4 gives 7.
        if (bestNeighbor == prev) return ((bestNeighbor << 1) + 1) % 32;
        return ((bestNeighbor << 1) + 32 - 1) % 32;
    }

    /**
     * Same search as facingIndex but returns a 16-step index with a looser 251 match, and it never
     * returns a halfway step.
     */
    public static int nearestDirection(int[] fromPointer, int[] toTarget)
    {
        int baseDir = directionCode(fromPointer, toTarget);
        int[] vector = vectorDifference(fromPointer, toTarget);
        normalizeVector(vector);
        int base = baseDir << 1;
        int bestDot = dotProduct(Unit.DIRECTIONS2[base], vector);
        if (bestDot >= 251) return base;
        int prev = (base + 16 - 1) % 16;
        int next = (base + 1) % 16;
        int prevDot = dotProduct(Unit.DIRECTIONS2[prev], vector);
        int nextDot = dotProduct(Unit.DIRECTIONS2[next], vector);
        if (prevDot > nextDot) return prev;
        if (prevDot < nextDot) return next;
        return base;
    }

    public static int directionCodeBetween(int x1, int y1, int x2, int y2)
    {
        // This yields a direction code, not a length.
        return directionCode(new int[]{ x1, y1 }, new int[]{ x2, y2 });
    }

    // Eight-way direction from the difference of two points; the slope limits are tan(67.5) and tan(22.5) scaled by 1024.
    public static int directionCode(int[] pointerDir, int[] direction)
    {
        int dx = pointerDir[0] - direction[0];
        int dy = pointerDir[1] - direction[1];
        // Components are compared in units of 1024; below 4 units (4096) an axis counts as zero.
        int absX = (dx < 0 ? -dx : dx) >> 10;
        int absY = (dy < 0 ? -dy : dy) >> 10;
        int threshold = 3;
        // With this flag set, any |dx| under 1024 returns 0 whatever the sign of dy.
        if ((levelSettings.params[1] & 0xff) != 0) threshold = 0;
        if (absX <= threshold)
        {
            if ((levelSettings.params[1] & 0xff) != 0) return 0;
            if (dy > 0) return 4;
            return 0;
        }
        if (absY <= 3)
        {
            if (dx > 0) return 2;
            return 6;
        }
        // absX is already divided by 1024, so slope is |dy|/|dx| scaled by 1024.
        int slope = (dy < 0 ? -dy : dy) / absX;
        int code = 0;
        // Bit 2 marks dx > 0 and bit 1 marks dy > 0. Quadrant codes 0 and 6 add 1 when shallow,
        // codes 2 and 4 when steep, so the odd codes always sit on the same side.
        if (dx > 0) code = 4;
        if (dy > 0) code |= 2;
        if (code != 0 && code != 6)
        {
            if (slope > 2472) code |= 1;
        }
        else
        {
            if (slope < 424) code |= 1;
        }
        return octantDirections[code];
    }

    public static int quadrantDirection(int[] from, int[] to)
    {
        int[] vector = vectorDifference(from, to);
        normalizeVector(vector);
        int dotRight = dotProduct(Unit.DIRECTIONS[2], vector);
        int dotUp2 = dotProduct(Unit.DIRECTIONS[4], vector);
        int dotLeft2 = dotProduct(Unit.DIRECTIONS[6], vector);
        int dotDown2 = dotProduct(Unit.DIRECTIONS[0], vector);
        // 181 ≈ 256·cos 45°. Exact diagonals and vectors too short to normalise match no axis and
        // fall back to 2.
        if (dotRight > 181) return 2;
        if (dotUp2 > 181) return 4;
        if (dotLeft2 > 181) return 6;
        if (dotDown2 > 181) return 0;
        return 2;
    }

    public static final int vectorLength(int[] v2)
    {
        return approxLength(v2[0], v2[1]);
    }

    public static final void scaleVector(int factor, int[] v)
    {
        // factor is 8.8 fixed point, so 256 leaves v unchanged and 128 halves it.
        v[0] = factor * v[0] >> 8;
        v[1] = factor * v[1] >> 8;
    }

    public static final int directionCodeOf(int[] direction)
    {
        return directionCode(direction, Unit.ORIGIN);
    }

    public static boolean elapsedAtLeast(int since, int duration2)
    {
        // Subtraction keeps working when the frame counter wraps, as long as the interval stays
        // under 2^31 frames.
        return frameNumber - since >= duration2;
    }

    public static int elapsedSince(int since)
    {
        return frameNumber - since;
    }

    public static final int randomRangeInclusive(int start, int end)
    {
        // end + 1 wraps when end is Integer.MAX_VALUE.
        return randomRange(start, end + 1);
    }

    // Swept box test: returns the entry time (8.8 fixed point) or -1 when no hit.
    public static int slabHit(int[] hitBox, int[] colBox, int[] startPoint)
    {
        // Times are 16.16 fixed point, where 1 << 16 is the whole move. The entry time is clamped
        // to 0, so boxes that already overlap return 0, and a hit returns at most 256.
        long t0 = 0;
        long t1 = 1 << 16;
        if (startPoint[0] == 0)
        {
            // With no motion on this axis the boxes must overlap strictly; touching edges miss.
            if (hitBox[0] >= colBox[2] || hitBox[2] <= colBox[0]) return -1;
        }
        else
        {
            // colBox moves along startPoint and is treated as 256 units further ahead in that
            // direction. With col [0,0,500,100], hit [2000,0,2100,100] and motion (2048, 0), entry
            // is 1244/2048 of the move, which returns 155.
            long tx0 = ((long)(hitBox[0] - (startPoint[0] > 0 ? 256 : -256) - colBox[2]) << 16) / startPoint[0];
            long tx1 = ((long)(hitBox[2] - (startPoint[0] > 0 ? 256 : -256) - colBox[0]) << 16) / startPoint[0];
            if (tx0 > tx1)
            {
                long tmp = tx0;
                tx0 = tx1;
                tx1 = tmp;
            }
            if (tx0 > t0) t0 = tx0;
            if (tx1 < t1) t1 = tx1;
            if (t0 > t1) return -1;
        }
        if (startPoint[1] == 0)
        {
            if (hitBox[1] >= colBox[3] || hitBox[3] <= colBox[1]) return -1;
        }
        else
        {
            long ty0 = ((long)(hitBox[1] - (startPoint[1] > 0 ? 256 : -256) - colBox[3]) << 16) / startPoint[1];
            long ty1 = ((long)(hitBox[3] - (startPoint[1] > 0 ? 256 : -256) - colBox[1]) << 16) / startPoint[1];
            if (ty0 > ty1)
            {
                long tmp = ty0;
                ty0 = ty1;
                ty1 = tmp;
            }
            if (ty0 > t0) t0 = ty0;
            if (ty1 < t1) t1 = ty1;
            if (t0 > t1) return -1;
        }
        return (int)(t0 >> 8);
    }

    public static final void subtractVectors(int[] a, int[] b, int[] target)
    {
        target[0] = a[0] - b[0];
        target[1] = a[1] - b[1];
    }

    public static final void addVectors(int[] a, int[] b, int[] target)
    {
        target[0] = a[0] + b[0];
        target[1] = a[1] + b[1];
    }

    public static final void copyVector(int[] dst, int[] src)
    {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static boolean lineIntersectsRect(int[] v, int x1, int y1, int x2, int y2)
    {
        int[] edges = new int[4];
        edges[0] = v[0];
        edges[1] = v[1];
        edges[2] = v[2];
        edges[3] = v[3];
        // v is [left, top, right, bottom]. Segments lying wholly beyond one side are rejected
        // before the corner test.
        if ((x1 < edges[0] && x2 < edges[0])
            || (x1 > edges[2] && x2 > edges[2])
            || (y1 < edges[1] && y2 < edges[1])
            || (y1 > edges[3] && y2 > edges[3]))
        {
            return false;
        }
        edges[0] -= x1;
        edges[1] -= y1;
        edges[2] -= x1;
        edges[3] -= y1;
        int dx = x2 - x1;
        int dy = y2 - y1;
        // These are cross products of each corner with the segment direction. The segment hits
        // when corners fall on both sides, or one lies on the line; large coordinates overflow
        // int.
        int d1 = dx * -edges[1] + dy * edges[0];
        int d2 = dx * -edges[3] + dy * edges[0];
        int d3 = dx * -edges[1] + dy * edges[2];
        int d4 = dx * -edges[3] + dy * edges[2];
        return (d1 >= 0 || d2 >= 0 || d3 >= 0 || d4 >= 0)
               && (d1 <= 0 || d2 <= 0 || d3 <= 0 || d4 <= 0);
    }

    private static void resetSaveData()
    {
        // The record is 69 bytes. Bytes 0 to 10 hold the choice in byte 0, flags, volume in byte 2
        // and difficulty in byte 10. Scores are big-endian ints at 24, 45 and 60, and packed stats
        // at 41.
        saveBytes = new byte[69];
        saveBytes[4] = 1;
        saveBytes[11] = 1;
        saveBytes[10] = 0;
        saveBytes[0] = (byte)languages[0];
        difficulty = 0;
        points = 0;
        playerScore = 0;
        playerBest = 0;
    }

    private static void writeSaveData()
    {
        try
        {
            int packedStats;

            saveBytes[2] = (byte)SoundManager.masterVolume;

            // Stats are refreshed from playerUnit before packing. -1 marks that there are no stats,
            // and unpackSlots ignores it when reading. playerUnit is tested first: without a player
            // (the first record, written before state 1 reads the sine table) Unit is not touched,
            // since its static initializer needs that table.
            if (playerUnit != null && Unit.ammoStock != null && playerUnit.gun != null)
            {
                Unit.ammoStock[playerUnit.gun[0]] = playerUnit.gun[2];
                Unit.ammoStock[playerUnit.grenades[0]] = playerUnit.grenades[2];

                int hpByte = Unit.ammoStock[5];
                int attackByte = Unit.ammoStock[2];
                int skillByte = Unit.ammoStock[8];

                // Packs hp << 12 | attack << 8 | skill << 4 with a low nibble of zero; hp 3,
                // attack 2, skill 5 give 0x3250. attack and skill must fit in 4 bits.
                packedStats = (((hpByte << 4) | attackByte) << 4) | skillByte;
                packedStats <<= 4;
            }
            else
            {
                packedStats = -1;
            }

            saveBytes[41] = (byte)(packedStats >> 24);
            saveBytes[42] = (byte)(packedStats >>> 16);
            saveBytes[43] = (byte)(packedStats >>> 8);
            saveBytes[44] = (byte)packedStats;

            saveBytes[45] = (byte)((playerBest) >> 24);
            saveBytes[46] = (byte)((playerBest) >>> 16);
            saveBytes[47] = (byte)((playerBest) >>> 8);
            saveBytes[48] = (byte)(playerBest);

            saveBytes[24] = (byte)(points >> 24);
            saveBytes[25] = (byte)(points >>> 16);
            saveBytes[26] = (byte)(points >>> 8);
            saveBytes[27] = (byte)points;

            saveBytes[10] = (byte)difficulty;

            saveBytes[60] = (byte)(badgeBits >> 24);
            saveBytes[61] = (byte)(badgeBits >>> 16);
            saveBytes[62] = (byte)(badgeBits >>> 8);
            saveBytes[63] = (byte)badgeBits;

            if (currentEntry == 23)
            {
                saveBytes[levelFinishBytesByNumber[previousLevel][1]] = 1;
            }

            // Any exception is swallowed, so a failed write leaves the stored record unchanged
            // without notice.
            saveRecord("Ghost5", saveBytes);
        }
        catch (Exception e1)
        {
        }
    }

    private static void readSaveData()
    {
        saveBytes = loadRecord("Ghost5");
        // A first run stores the defaults at once, so later patches find a full record.
        if (saveBytes == null)
        {
            resetSaveData();
            writeSaveData();
        }
        else
        {
            SoundManager.setMasterVolume(saveBytes[2]);
            points = ((saveBytes[24] & 0xFF) << 24) | ((saveBytes[25] & 0xFF) << 16) | ((saveBytes[26] & 0xFF) << 8) | (saveBytes[27] & 0xFF);
            unpackSlots(((saveBytes[41] & 0xFF) << 24) | ((saveBytes[42] & 0xFF) << 16) | ((saveBytes[43] & 0xFF) << 8) | (saveBytes[44] & 0xFF));
            playerBest = ((saveBytes[45] & 0xFF) << 24) | ((saveBytes[46] & 0xFF) << 16) | ((saveBytes[47] & 0xFF) << 8) | (saveBytes[48] & 0xFF);
            // The player score starts from the stored player best.
            playerScore = playerBest;
            difficulty = saveBytes[10];
            badgeBits = (saveBytes[60] & 0xFF) << 24
            | (saveBytes[61] & 0xFF) << 16
            | (saveBytes[62] & 0xFF) << 8
            | (saveBytes[63] & 0xFF);
        }

        boolean found = false;
        // Byte 0 must be one of languages; otherwise it reverts to the first.
        for (int i = 0; i < languages.length; i++)
        {
            if (languages[i] == saveBytes[0])
            {
                found = true;
                break;
            }
        }
        if (!found) saveBytes[0] = (byte)languages[0];
    }

    private static void patchSaveByte(int index, int value)
    {
        byte[] data = loadRecord("Ghost5");
        // A missing or wrongly sized record is rebuilt instead, and the requested byte is not
        // written.
        if (data == null || data.length != 69)
        {
            restoreSaveFallback();
            return;
        }
        data[index] = (byte)value;
        saveRecord("Ghost5", data);
    }

    private static void restoreSaveFallback()
    {
        try
        {
            byte[] backup = new byte[11];
            // Bytes 0 to 10 must be copied before resetSaveData replaces the array.
            for (int i = 0; i < backup.length; i++) backup[i] = saveBytes[i];
            resetSaveData();
            for (int i = 0; i < backup.length; i++) saveBytes[i] = backup[i];
            difficulty = saveBytes[10];
            writeSaveData();
            readSaveData();
            // Runs after the reread so that the skill value loaded from the record is cleared. The
            // reread loads it only with a player; without one (a record rebuilt at start, before
            // state 1 reads the sine table) Unit is not touched, since its static initializer needs
            // that table.
            if (playerUnit != null && Unit.ammoStock != null) Unit.ammoStock[8] = 0;
        }
        catch (Exception e)
        {
        }
    }

    private static void unpackSlots(int packed)
    {
        if (playerUnit == null || packed == -1) return;
        // Drops the always-zero low nibble before reading skill, attack and hp.
        packed >>= 4;
        Unit.ammoStock[8] = 0xF & packed;
        packed >>= 4;
        Unit.ammoStock[2] = 0xF & packed;
        packed >>= 4;
        Unit.ammoStock[5] = packed;
    }

    private static void drawLabel(int font, int palette, String msg, int x, int y, int anchor)
    {
        sprites[font].selectPalette(palette);
        sprites[font].drawString(graphics, msg, x, y, anchor);
    }

    private static void fillScreenBlack(Graphics g)
    {
        g.setColor(0);
        // Covers a fixed 176×208 area.
        g.fillRect(0, 0, 176, 208);
    }

    private static void buildMasks()
    {

        int[] spotA = new int[25 * 25];
        int[] spotB = new int[80 * 80];
        int[] spotC = new int[25 * 25];

        int idx = 0;
        for (int y = 0; y < 25; y++)
        {
            for (int x = 0; x < 25; x++)
            {
                spotC[idx] = 17 << 24;
                spotA[idx] = 0x99000000;
                idx++;
            }
        }

        idx = 0;
        for (int y = 0; y < 80; y++)
        {
            int dy = y - 40;
            for (int x = 0; x < 80; x++)
            {
                int dx = x - 40;
                boolean inCircle = (dx * dx + dy * dy) < (40 * 40);
                boolean excluded = (y > 39 && y < 41) || (x > 39 && x < 41);

                spotB[idx++] = (inCircle && !excluded) ? 0xFFFFFF : 0x99000000;
            }
        }
    }

    private static void setFlagOne(boolean flag)
    {
        saveBytes[1] = (byte)(flag ? 1 : 0);
    }

    private static boolean isFlagOne()
    {
        return saveBytes[1] == 1;
    }

    private static void setMusicOn(boolean value)
    {
        // Turning off thread 0 sounds stops one currently playing on that thread.
        if (!value) stopSoundOnThread(0);
        saveBytes[7] = (byte)(value ? 1 : 0);
    }

    static boolean isMusicOn()
    {
        return saveBytes[7] == 1;
    }

    private static void setEffectsOn(boolean value)
    {
        // Same as setMusicOn for thread 1.
        if (!value) stopSoundOnThread(1);
        saveBytes[8] = (byte)(value ? 1 : 0);
    }

    private static boolean isEffectsOn()
    {
        return saveBytes[8] == 1;
    }

    private static void loadTrack(int index)
    {
        try
        {
            SoundManager.readSound("/3", index);
        }
        catch (Exception e)
        {
        }
    }

    static void updateSounds()
    {
        SoundManager.resumeThread();
        try
        {
            for (int slot = 0; slot < 1; slot++)
            {
                if (soundRetryDelay > 0)
                {
                    // A positive delay counts down to replaying the pending sound, after which a
                    // 5000-unit negative window opens.
                    soundRetryDelay -= frameDelta;
                    if (soundRetryDelay <= 0 && pendingSound >= 0)
                    {
                        soundRetryDelay = -5000;
                        soundStopped = false;
                        startSound(pendingSound);
                        pendingSound = -1;
                    }
                }
                else if (soundRetryDelay < 0)
                {
                    // In the negative window, the wait ends as soon as channel 0 reports ready;
                    // otherwise a pending sound plays at once.
                    soundRetryDelay += frameDelta;
                    if (soundRetryDelay >= 0) soundRetryDelay = 0;
                    else if (SoundManager.isSoundPlaying(0)) soundRetryDelay = 0;
                    else if (pendingSound >= 0)
                    {
                        soundStopped = false;
                        startSound(pendingSound);
                        pendingSound = -1;
                    }
                }

                soundPlaying[0] = false;
                soundPlaying[0] = SoundManager.isSoundPlaying(0);
                if (soundPlaying[0])
                {
                    playingSound[0] = SoundManager.getCurrentSound();
                    if (playingSound[0] >= 0)
                    {
                        // playingPriority holds the priority of the playing sound. 999 means idle and
                        // loses to any real priority, because a lower number wins.
                        playingPriority[0] = soundTable[playingSound[0]][2];
                        continue;
                    }
                }

                playingSound[0] = -1;
                playingPriority[0] = 999;
            }
        }
        catch (Exception e1)
        {
        }
    }

    /**
     * The sound that waits to be replayed (pendingSound) is the one pending event.
     */
    static int pendingSoundCount() {
        return (pendingSound >= 0) ? 1 : 0;
    }

    /**
     * Brings the sound state up to date at once instead of at the end of the frame.
     */
    static void updateSoundsNow() {
        updateSounds();
    }

    static void startSound(int sound)
    {
        boolean canPlay;
        int thread = soundTable[sound][1];
        int priority = soundTable[sound][2];
        // Sound 4 on thread 0 is forced while thread 0 sounds are on and thread 1 sounds are
        // off.
        boolean forcePlay = isMusicOn() && !isEffectsOn() && thread == 0 && sound == 4;

        if (sound == 4 && !forcePlay && justResumed) return;

        if (!isMusicOn() && thread == 0)
        {
            canPlay = false;
        }
        else if (!isEffectsOn() && thread == 1)
        {
            canPlay = false;
        }
        else if (playingPriority[0] <= priority)
        {
            canPlay = false;
        }
        else if (soundTable[sound][1] == 0)
        {
            // Thread 0 sounds replace a different current sound, while thread 1 sounds only play
            // when nothing is active.
            if (sound != playingSound[0] && playingSound[0] != -1) stopCurrentSound();
            canPlay = true;
        }
        else
        {
            canPlay = !soundPlaying[0];
        }

        boolean shouldDelay = !canPlay;

        // In stage 2 a refused sound is played anyway.
        if (currentEntry != 2 && shouldDelay)
        {
            if (soundStopped || justResumed)
            {
                // Only thread 0 sounds are queued: 200 after a cancel, otherwise 1200, in
                // frameDelta units. Everything else is dropped.
                if (thread == 0)
                {
                    pendingSound = sound;
                    if (soundStopped) soundRetryDelay = 200;
                    else soundRetryDelay = 1200;
                    return;
                }
            }
            soundStopped = false;
            return;
        }

        try
        {
            SoundManager.playSoundEvent(sound, forcePlay ? 0 : 1, priority);
        }
        catch (Exception e1)
        {
        }

        // The sound is recorded as current even if playback threw.
        soundPlaying[0] = true;
        playingSound[0] = sound;
        playingPriority[0] = priority;
    }

    static void stopCurrentSound()
    {
        try
        {
            SoundManager.stopSound(0);
        }
        catch (Exception e)
        {
        }
        // Marks the cancel so the next refused thread 0 sound retries after the short delay.
        soundStopped = true;
        soundPlaying[0] = false;
        playingSound[0] = -1;
        playingPriority[0] = 999;
    }

    private static void stopSoundOnThread(int thread)
    {
        // thread is 0 or 1.
        int slot = -1;
        if (playingSound[0] != -1) slot = soundTable[playingSound[0]][1];
        if (slot == thread) stopCurrentSound();
    }

    private static void initCinematicEntry(int index, boolean loop)
    {
        // Releases first so that an actor bound earlier is unlocked before rebinding.
        releaseCinematicEntry(index);
        cinematicTrackActive[index] = true;
        threadFrame[index] = -1;
        lastKeyFrame[index] = -1;
        // threadStarts needs one more entry than there are threads.
        scriptEnd[index] = threadStarts[index + 1];
        moveDx[index] = 0;
        moveDy[index] = 0;

        // Skips a 2-byte header; the id that follows is little-endian and signed.
        int offset = threadStarts[index] + 2;
        switch (threadTypes[index])
        {
            case 3:
            {
                short id = (short)(((cinematicData[offset + 1] & 0xFF) << 8) | (cinematicData[offset] & 0xFF));
                offset += 2;
                Unit.spawnCinematicActor(new int[]{ 2, index, 0, 0, 0, id });
                break;
            }
            case 2:
            {
                short id = (short)(((cinematicData[offset + 1] & 0xFF) << 8) | (cinematicData[offset] & 0xFF));
                offset += 2;
                Unit actor = Unit.findById(id);
                if (actor != null)
                {
                    heldUnits[index] = actor;
                    // 0x20000 marks the actor as held by a cinematic. releaseCinematicEntry clears
                    // it and sends command 23 to undo 22.
                    heldUnits[index].stateFlags |= 0x20000;

                    int kind = actor.kind;
                    if (kind == 0 || kind == 3 || kind == 1 || kind == 2
                     || kind == 6 || kind == 14 || kind == 11 || kind == 5)
                    {
                        actor.applyCommand(22, -1);
                    }
                }
                break;
            }
        }

        offset += 2;
        scriptOffset[index] = offset;

        // Bit 2 of threadFlags makes the thread start over when it ends.
        if (loop) threadFlags[index] |= 2;
        else threadFlags[index] &= ~2;
    }

    private static void releaseCinematicEntry(int index)
    {
        cinematicTrackActive[index] = false;
        Unit actor = heldUnits[index];
        if (actor != null)
        {
            actor.applyCommand(23, -1);
            heldUnits[index].stateFlags &= ~0x20000;
        }
        heldUnits[index] = null;
        actors[index] = null;
    }

    private static boolean stopCinematicById(int id)
    {
        for (int i = 0; i < cinematicTrackCount; i++)
        {
            if (cinematicTrackIds[i] == id)
            {
                new StringBuffer().append("Stop Cinematic End = ").append(i);
                clearCinematicFlags(i);
                return true;
            }
        }
        return false;
    }

    /**
     * id is a track index. Entries for track i start at the sum of earlier counts, so counts
     * {3,2,4} place track 2 at 5 to 8.
     */
    private static void clearCinematicFlags(int id)
    {
        int start = 0;
        for (int i = 0; i < id; i++)
        {
            start += trackThreadCounts[i];
        }

        for (int i = 0; i < trackThreadCounts[id]; i++)
        {
            threadFlags[start + i] &= ~2;
        }
    }

    private static boolean startCinematicById(int id)
    {
        for (int i = 0; i < cinematicTrackCount; i++)
        {
            if (cinematicTrackIds[i] == id)
            {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
                beginCinematic(i);
                return true;
            }
        }
        new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
        return false;
    }

    /**
     * id is a track index, not a cinematic id.
     */
    private static void beginCinematic(int id)
    {
        setMode(2);
        cinematicSeen = false;

        // Remember which cinematic of which level has already been played.
        int key = (levelCounter << 8) + id + 1;
        int i = 0;
        while (i < 128)
        {
            // Slots fill contiguously, so the first free slot ends the search. cinematicSeen
            // means the cinematic was already seen.
            if (seenCinematics[i] == 0 || cinematicSeen) break;
            if (key == seenCinematics[i]) cinematicSeen = true;
            i++;
        }

        if (!cinematicSeen)
        {
            i = 0;
            while (i < 128 && seenCinematics[i] != 0)
            {
                i++;
            }
            // When all 128 slots are used, the play is not recorded.
            if (i < 128) seenCinematics[i] = (short)key;
        }

        // levelSettings must be set whenever playerUnit is.
        if (playerUnit != null && (levelSettings.params[1] & 0xff) == 0)
        {
            playerUnit.setNormalMode();
        }

        cinematicActive = true;
        Unit.throwAiming = false;
        Unit.markerShown = false;

        int start = 0;
        for (int j = 0; j < id; j++)
        {
            start += trackThreadCounts[j];
        }

        cinematicThreadBase = start;
        cinematicThreadCount = trackThreadCounts[id];
        for (int j = 0; j < cinematicThreadCount; j++)
        {
            initCinematicEntry(start + j, false);
        }
    }

    /**
     * Reinitialises every entry of the track, which rebinds actors and re-enqueues type 3
     * commands; it does more than change the flag.
     */
    private static void setCinematicFlags(int id, boolean loop)
    {
        for (int i = 0; i < cinematicTrackCount; i++)
        {
            if (cinematicTrackIds[i] == id)
            {
                int idx = i;
                int start = 0;
                for (int j = 0; j < idx; j++)
                {
                    start += trackThreadCounts[j];
                }

                for (int j = 0; j < trackThreadCounts[idx]; j++)
                {
                    initCinematicEntry(start + j, loop);
                }
                return;
            }
        }
    }

    private static void endCinematic()
    {
        cinematicActive = false;
        // Releases only the range recorded by the last beginCinematic.
        for (int i = 0; i < cinematicThreadCount; i++)
        {
            releaseCinematicEntry(cinematicThreadBase + i);
        }
        setMode(3);
    }

   // Advances one cinematic track by a frame; returns true once the track has no more commands.
   private static boolean stepThread(int index) {
      // scriptOffset of -1 marks a finished track, and the call only reports completion.
      if (scriptOffset[index] == -1) {
         return true;
      } else {
         // threadFrame counts frames since the track started and is raised before the key-frame
         // test.
         threadFrame[index]++;
         // A key-frame record starts with a little-endian signed 16-bit frame number, followed by
         // a 1-byte command count. Each command is then a 1-byte opcode followed by its arguments.
         short targetFrame = (short)((cinematicData[scriptOffset[index] + 1] & 255) << 8 | cinematicData[scriptOffset[index]] & 255);
         // This is an exact match, so key frames must carry strictly increasing frame numbers. A
         // record whose frame is at or below the current count is never run, and the track stalls
         // on it.
         if (threadFrame[index] == targetFrame) {
            int pos = scriptOffset[index] + 2;
            short arg1;
            int arg2;
            int arg3;
            int arg4;
            int arg5;

            // Every opcode must advance pos by exactly its argument size. Otherwise the next
            // opcode is read from the middle of an argument.
            for (int commandCount = cinematicData[pos++] & 255; commandCount > 0; commandCount--) {
               switch (cinematicData[pos++] & 255) {
                  case 11:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // The y value gets 18 added before it becomes the scroll target.
                     arg2 += 18;
                     SoundManager.setScroll(arg1, arg2);

                     // The camera is read back from SoundManager rather than taken from the
                     // arguments, so it matches the scroll actually held there.
                     camera.posX = SoundManager.getScrollX() << 8;
                     camera.posY = SoundManager.getScrollY() << 8;
                     break;
                  case 12:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // The point is placed at the view centre, with 36 pixels taken off the height
                     // first. For example, a 240x320 view scrolls to (x - 120, y - 142).
                     SoundManager.setScroll(arg1 - viewWidth / 2, arg2 - (viewHeight - 36 >> 1));

                     camera.posX = SoundManager.getScrollX() << 8;
                     camera.posY = SoundManager.getScrollY() << 8;
                     break;
                  case 13:
                     // Arguments are skipped without effect, only to keep pos aligned with the
                     // next opcode.
                     pos++;
                     pos += 2;
                     pos += 2;
                     break;
                  case 21:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     if (heldUnits[index] != null) {
                        // Script coordinates are whole pixels. Positions are stored shifted left 8
                        // as fixed point.
                        heldUnits[index].posX = arg1 << 8;
                        heldUnits[index].posY = arg2 << 8;
                     }
                     break;
                  case 22:
                     int animation = cinematicData[pos++] & 255;
                     if (heldUnits[index] != null && heldUnits[index].sprite != null) {
                        heldUnits[index].sprite.play(animation, -1);
                     }
                     break;
                  case 23:
                     // Flag words are little-endian 32-bit values.
                     arg2 = (cinematicData[pos + 3] & 255) << 24
                             | (cinematicData[pos + 2] & 255) << 16
                             | (cinematicData[pos + 1] & 255) << 8
                             | cinematicData[pos] & 255;
                     pos += 4;
                     // With bit 0x800000 set, bit 1 of stateFlags is also raised. In every case,
                     // flags is replaced by the whole word rather than OR-ed into it.
                     if ((arg2 & 0x800000) != 0) {
                        heldUnits[index].stateFlags |= 1;
                     }
                     heldUnits[index].flags = arg2;
                     break;
                  case 24:
                     arg2 = (cinematicData[pos + 3] & 255) << 24
                             | (cinematicData[pos + 2] & 255) << 16
                             | (cinematicData[pos + 1] & 255) << 8
                             | cinematicData[pos] & 255;
                     pos += 4;
                     // Bit 0x800000 also clears bit 1 of stateFlags. The remaining bits are
                     // cleared from flags.
                     if ((arg2 & 0x800000) != 0) {
                        heldUnits[index].stateFlags &= ~1;
                     }

                     heldUnits[index].flags &= arg2 ^ -1;
                     break;
                  case 31:
                     // Two shorts are consumed without effect to stay aligned.
                     pos += 2;
                     pos += 2;
                     break;
                  case 32:
                     // One short is consumed without effect to stay aligned.
                     pos += 2;
                     break;
                  case 34:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     updateUnit(arg1, arg2, -1);
                     break;
                  case 35:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     updateUnit(arg1, arg2, arg3);
                     break;
                  case 36:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // The fourth short is read past but not used.
                     pos += 2;
                     updateUnit(arg1, arg2, arg3);
                     break;
                  case 37:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(arg1, -1, -1, -1, -1);
                     break;
                  case 38:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(arg1, arg2, -1, -1, -1);
                     break;
                  case 39:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(arg1, arg2, arg3, -1, -1);
                     break;
                  case 41:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     actors[index].posX = arg1 << 8;
                     actors[index].posY = arg2 << 8;
                     break;
                  case 42:
                     arg2 = cinematicData[pos++] & 255;
                     if (actors[index] != null && actors[index].sprite != null) {
                        actors[index].sprite.play(arg2, -1);
                     }
                     break;
                  case 43:
                     arg2 = (cinematicData[pos + 3] & 255) << 24
                             | (cinematicData[pos + 2] & 255) << 16
                             | (cinematicData[pos + 1] & 255) << 8
                             | cinematicData[pos] & 255;
                     pos += 4;
                     // For actors, bit 0x800000 sends the change to stateFlags only, and flags
                     // stays untouched. Otherwise the bits are OR-ed into flags.
                     if ((arg2 & 0x800000) != 0) {
                        actors[index].stateFlags |= 1;
                     } else {
                        actors[index].flags |= arg2;
                     }
                     break;
                  case 44:
                     arg2 = (cinematicData[pos + 3] & 255) << 24
                             | (cinematicData[pos + 2] & 255) << 16
                             | (cinematicData[pos + 1] & 255) << 8
                             | cinematicData[pos] & 255;
                     pos += 4;
                     // This mirrors opcode 43. Bit 0x800000 clears bit 1 of stateFlags; any other
                     // word clears its bits from flags.
                     if ((arg2 & 0x800000) != 0) {
                        actors[index].stateFlags &= ~1;
                     } else {
                        actors[index].flags &= ~arg2;
                     }
                     break;
                  case 50:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // Opcodes 50 to 86 map to fixed dispatch ids, passing the script shorts as
                     // arguments and -1 for unused slots.
                     dispatch(100, arg1, arg2, -1, -1);
                     break;
                  case 51:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(104, arg1, arg2, -1, -1);
                     break;
                  case 52:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(105, arg1, arg2, -1, -1);
                     break;
                  case 53:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(103, arg1, -1, -1, -1);
                     break;
                  case 54:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(106, arg1, -1, -1, -1);
                     break;
                  case 55:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg5 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(104, arg1, arg2, -1, -1);
                     // The order is fixed: 104 with the first pair, then 105 with the fourth and
                     // fifth shorts, then 106 with the third.
                     dispatch(105, arg4, arg5, -1, -1);
                     dispatch(106, arg3, -1, -1, -1);
                     break;
                  case 56:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(107, arg1, arg2, -1, -1);
                     break;
                  case 57:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // This runs only after a condition has set conditionResult to true. The four
                     // shorts are consumed either way.
                     if (conditionResult) {
                        dispatch(arg1, arg2, arg3, arg4, -1);
                     }
                     break;
                  case 58:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(109, arg1, arg2, -1, -1);
                     break;
                  case 59:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     // This is the inverse of opcode 57: 110 runs only when conditionResult is
                     // false.
                     if (!conditionResult) {
                        dispatch(110, arg1, arg2, arg3, arg4);
                     }
                     break;
                  case 60:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(111, arg1, arg2, arg3, -1);
                     break;
                  case 61:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(112, arg1, arg2, arg3, -1);
                     break;
                  case 62:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(113, arg1, -1, -1, -1);
                     break;
                  case 63:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(arg1, arg2, arg3, arg4, -1);
                     break;
                  case 64:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(116, arg1, arg2, -1, -1);
                     break;
                  case 65:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(117, arg1, -1, -1, -1);
                     break;
                  case 66:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(119, arg1, arg2, arg3, -1);
                     break;
                  case 67:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(120, arg1, arg2, -1, -1);
                     break;
                  case 68:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(122, arg1, arg2, -1, -1);
                     break;
                  case 69:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(126, arg1, -1, -1, -1);
                     break;
                  case 70:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(127, arg1, -1, -1, -1);
                     break;
                  case 71:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(128, arg1, arg2, arg3, -1);
                     break;
                  case 72:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(129, arg1, arg2, -1, -1);
                     break;
                  case 73:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(130, arg1, arg2, -1, -1);
                     break;
                  case 74:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(131, arg1, arg2, -1, -1);
                     break;
                  case 75:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(132, arg1, arg2, -1, -1);
                     break;
                  case 76:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(133, arg1, arg2, -1, -1);
                     break;
                  case 77:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(134, arg1, arg2, -1, -1);
                     break;
                  case 78:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(135, arg1, arg2 * 12 / 12, arg3 * 12 / 12, -1);
                     break;
                  case 79:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(136, arg1, arg2, -1, -1);
                     break;
                  case 80:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(138, arg1, arg2, -1, -1);
                     break;
                  case 82:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(141, arg1, arg2, arg3, -1);
                     break;
                  case 83:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(148, arg1, arg2, arg3, -1);
                     break;
                  case 84:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(149, arg1, arg2, arg3, -1);
                     break;
                  case 85:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(151, arg1, -1, -1, -1);
                     break;
                  case 86:
                     arg1 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg2 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg3 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     arg4 = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
                     pos += 2;
                     dispatch(161, arg1, arg2, arg3, arg4);
               }
            }

            // Deltas are cleared first, so a next key frame that does not match the track's mode
            // leaves the object standing still.
            moveDx[index] = 0;
            moveDy[index] = 0;
            // lastKeyFrame keeps the record that just ran, and pos now points at the next record.
            lastKeyFrame[index] = scriptOffset[index];
            // Reaching scriptEnd marks the track finished. The call still returns false, so the
            // end is reported one call later, when scriptOffset is already -1.
            if (pos >= scriptEnd[index]) {
               scriptOffset[index] = -1;
            } else {
               scriptOffset[index] = pos;
               int currentFrame = threadFrame[index];
               short nextFrame = (short)((cinematicData[pos + 1] & 255) << 8 | cinematicData[pos] & 255);
               // Per-frame step towards the position set by the next key frame
               switch (threadTypes[index]) {
                  case 1:
                     // Only the first command of the next key frame is looked at: its opcode is at
                     // pos + 3, after the 2-byte frame number and the 1-byte command count. Its
                     // two shorts are at pos + 4 and pos + 6.
                     if (cinematicData[pos + 3] == 11) {
                        arg1 = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                        arg2 = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                        // The same +18 and centring offsets as opcodes 11 and 12 must be applied
                        // here. Otherwise the interpolated path ends somewhere other than where
                        // the key frame then snaps the camera.
                        arg2 += 18;
                        // Both operands are in 8-bit fixed point, so the quotient is a per-frame
                        // step. For example, moving from scroll 100 to 140 with the next key frame
                        // 10 frames away passes 10240 and 2560.
                        moveDx[index] = divFixed((arg1 - SoundManager.getScrollX() << 8), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed((arg2 - SoundManager.getScrollY() << 8), (nextFrame - currentFrame << 8));
                     } else if (cinematicData[pos + 3] == 12) {
                        arg2 = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255) - viewWidth / 2;
                        arg3 = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255) - (viewHeight - 36 >> 1);
                        moveDx[index] = divFixed((arg2 - SoundManager.getScrollX() << 8), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed((arg3 - SoundManager.getScrollY() << 8), (nextFrame - currentFrame << 8));
                     }
                     break;
                  case 2:
                     if (cinematicData[pos + 3] == 21) {
                        arg1 = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                        arg2 = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                        moveDx[index] = divFixed(((arg1 << 8) - heldUnits[index].posX), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed(((arg2 << 8) - heldUnits[index].posY), (nextFrame - currentFrame << 8));
                     }
                     break;
                  case 3:
                     if (cinematicData[pos + 3] == 41) {
                        arg1 = (short)((cinematicData[pos + 4 + 1] & 255) << 8 | cinematicData[pos + 4] & 255);
                        arg2 = (short)((cinematicData[pos + 6 + 1] & 255) << 8 | cinematicData[pos + 6] & 255);
                        moveDx[index] = divFixed(((arg1 << 8) - actors[index].posX), (nextFrame - currentFrame << 8));
                        moveDy[index] = divFixed(((arg2 << 8) - actors[index].posY), (nextFrame - currentFrame << 8));
                     }
               }
            }
         } else if ((threadFlags[index] & 1) != 0) {
            switch (threadTypes[index]) {
               case 1:
                  camera.posX = (SoundManager.getScrollX() << 8) + moveDx[index];
                  camera.posY = (SoundManager.getScrollY() << 8) + moveDy[index];
                  // Scroll is set in whole pixels and then read back, so the fractional part of
                  // the step is lost every frame. A step of 384 (1.5 px) moves the camera only 1
                  // px per frame.
                  SoundManager.setScroll(camera.posX >> 8, camera.posY >> 8);

                  camera.posX = SoundManager.getScrollX() << 8;
                  camera.posY = SoundManager.getScrollY() << 8;
                  break;
               case 2:
                  if (heldUnits[index] != null) {
                     heldUnits[index].posX += moveDx[index];
                     heldUnits[index].posY += moveDy[index];
                     // Only heldUnits entries refresh their screen position here. Actors are moved
                     // in fixed point alone.
                     heldUnits[index].updateScreenPos();
                  }
                  break;
               case 3:
                  actors[index].posX += moveDx[index];
                  actors[index].posY += moveDy[index];
                  break;
            }
         }

         return false;
      }
   }

   /**
    * Steps every active cinematic track once per call, then restarts or stops the tracks that have
    * finished.
    */
   private static void updateThreads() {
      for (int i = 0; i < threadCount; i++) {
         if (cinematicTrackActive[i]) {
            // Threads whose index falls inside [cinematicThreadBase, cinematicThreadBase +
            // cinematicThreadCount) are not stepped here.
            if (i < cinematicThreadBase || i >= cinematicThreadBase + cinematicThreadCount) {
               if (stepThread(i)) {
                  // Bit 2 of threadFlags makes a finished track start over. Without it, the track is
                  // stopped.
                  if ((threadFlags[i] & 2) != 0) {
                     initCinematicEntry(i, true);
                  } else {
                     releaseCinematicEntry(i);
                     new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
                  }
               }
            }
         }
      }
   }

	/**
	 * Executes one script command. Commands that forward to another command
	 * shift their arguments and loop instead of recursing.
	 */
	static void dispatch(int n, int slot, int value, int extra, int duration) {
		// A case that ends with continue runs another command with rewritten arguments. A break
		// leaves the switch and reaches the final return, so it ends the call just like return.
		while (true) {
			switch (n) {
				case 10:
				case 11:
				case 12:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					updateUnit(slot, n, -1);
					break;
				case 100:
					if (slot == 0) {
						showMessage(value);
						return;
					}
					if (slot == 1) {
						showChoice(value, false);
						return;
					}
					if (slot == 2) {
						showChoice(value, true);
						return;
					}
					break;
				case 101: {
					int action = value;
					int trackId = slot;
					for (int track = 0; track < cinematicTrackCount; track++) {
						if (cinematicTrackIds[track] == trackId) {
							int index = track;
							// The key packs the level into the high byte and the track index plus
							// one into the low byte, so level 2, index 3 gives 2*256+4 = 516. The
							// plus one keeps every key non-zero, because a zero entry in
							// seenCinematics ends the recorded list.
							int key = (levelCounter << 8) + index + 1;
							// remember which tracks already played on this level
							for (int k = 0; k < 128 && seenCinematics[k] != 0 && !cinematicSeen; k++) {
								if (key == seenCinematics[k]) {
									cinematicSeen = true;
								}
							}
							if (!cinematicSeen) {
								int free;
								// Finds the first empty entry; when all 128 are used the key is
								// not recorded.
								for (free = 0; free < 128 && seenCinematics[free] != 0; free++) {}
								if (free < 128) {
									seenCinematics[free] = (short) key;
								}
							}
							// A track's threads start after all threads of earlier tracks, so with
							// trackThreadCounts {3, 5, 2} track index 2 covers threads 8 and 9.
							int base = 0;
							for (int k = 0; k < index; k++) {
								base += trackThreadCounts[k];
							}
							cinematicThreadBase = base;
							cinematicThreadCount = trackThreadCounts[index];
							for (int thread = 0; thread < cinematicThreadCount; thread++) {
								// Action 0 stops each thread, 1 deactivates it and 2 activates it.
								// Any other action touches no thread but still clears
								// cinematicActive.
								switch (action) {
									case 0:
										releaseCinematicEntry(cinematicThreadBase + thread);
										break;
									case 1:
										cinematicTrackActive[cinematicThreadBase + thread] = false;
										break;
									case 2:
										cinematicTrackActive[cinematicThreadBase + thread] = true;
										break;
									default:
										break;
								}
							}
							new StringBuffer().append("Stop Cinematic Track ").append(track);
							cinematicActive = false;
							return;
						}
					}
					// When no track has that id, cinematicActive keeps its value.
					return;
				}
				case 102: {
					startCinematicById(slot);
					return;
				}
				case 103:
					// Slot 0 starts an AND chain with the result true; slot 1 starts an OR chain
					// with it false. Other slots leave both flags unchanged.
					switch (slot) {
						case 0:
							conditionResult = true;
							orMode = false;
							return;
						case 1:
							conditionResult = false;
							orMode = true;
							break;
						default:
							break;
					}
					return;
				case 104:
					// Operand source: slots 0 and 1, and any negative slot, are literals; 2 takes
					// value; 3 takes the condition as 0 or 1; 4 reads saveBytes[value]; 5 reads
					// scriptVars[value]. Larger slots do nothing.
					if (slot < 2) {
						leftOperand = slot;
						return;
					}
					if (slot == 2) {
						leftOperand = value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							leftOperand = 1;
						}
						else {
							leftOperand = 0;
						}
						if ((levelSettings.params[25] & 0xff) != 0 && value == levelSettings.params[24] && Unit.stealthMode) {
							Unit.stealthMode = !Unit.stealthMode;
							return;
						}
						break;
					}
					if (slot == 4) {
						leftOperand = saveBytes[value];
						return;
					}
					if (slot == 5) {
						leftOperand = scriptVars[value];
						return;
					}
					if (slot > 5) {
						return;
					}
					break;
				case 105:
					// Same operand sources as 104, loaded into the right-hand side of the
					// comparison.
					if (slot < 2) {
						rightOperand = slot;
						return;
					}
					if (slot == 2) {
						rightOperand = value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							rightOperand = 1;
							return;
						}
						rightOperand = 0;
						return;
					}
					if (slot == 4) {
						rightOperand = saveBytes[value];
						return;
					}
					if (slot == 5) {
						rightOperand = scriptVars[value];
						return;
					}
					if (slot > 5) {
						return;
					}
					break;
				case 106:
					// Slot picks how leftOperand is compared with rightOperand: 0 equal, 1 not
					// equal, 2 less, 3 greater, 4 at least, 5 at most. In OR mode a failed test
					// keeps the previous result; in AND mode it clears it. Results therefore
					// accumulate across commands until 103 starts a new chain.
					switch (slot) {
						case 0:
							if (orMode) {
								if (leftOperand == rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand == rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 1:
							if (orMode) {
								if (leftOperand != rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand != rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 2:
							if (orMode) {
								if (leftOperand < rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand < rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 3:
							if (orMode) {
								if (leftOperand > rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand > rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 4:
							if (orMode) {
								if (leftOperand >= rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand >= rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 5:
							if (orMode) {
								if (leftOperand <= rightOperand) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (leftOperand <= rightOperand && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							break;
						default:
							break;
					}
					return;
				case 107:
					if (conditionResult) {
						if (slot == 0) {
							showMessage(value);
							return;
						}
						if (slot == 1) {
							showChoice(value, false);
							return;
						}
						if (slot == 2) {
							showChoice(value, true);
							return;
						}
					}
					break;
				case 108:
					// run the wrapped command when the condition holds
					if (conditionResult) {
						// Arguments shift left by one: slot becomes the command, value the slot,
						// extra the value and duration the extra, and duration becomes -1. For
						// example, 108 with slot 117 and value 4 plays effect 4 when the condition
						// holds. Wrappers can nest.
						int nextCommand = slot;
						int nextSlot = value;
						int nextValue = extra;
						int nextExtra = duration;
						duration = -1;
						extra = nextExtra;
						value = nextValue;
						slot = nextSlot;
						n = nextCommand;
						continue;
					}
					break;
				case 109:
					if (!conditionResult) {
						if (slot == 0) {
							showMessage(value);
							return;
						}
						if (slot == 1) {
							showChoice(value, false);
							return;
						}
						if (slot == 2) {
							showChoice(value, true);
							return;
						}
					}
					break;
				case 110:
					// run the wrapped command when the condition fails
					if (!conditionResult) {
						int nextCommand = slot;
						int nextSlot = value;
						int nextValue = extra;
						int nextExtra = duration;
						duration = -1;
						extra = nextExtra;
						value = nextValue;
						slot = nextSlot;
						n = nextCommand;
						continue;
					}
					break;
				case 111:
					if (slot == -100) {
						wrapText(lookupString(239));
					}
					else if (slot == -101) {
						wrapText(lookupString(240));
					}
					else if (slot == -102) {
						wrapText(lookupString(259));
					}
					else {
						// Other slots select text 268 + slot % 1000, so slot 1005 shows text 273.
						wrapText(lookupString(268 + slot % 1000));
					}
					dirtyFlags |= 0x100;
					textAutoPaging = false;
					setMode(1);
					return;
				case 112:
					if (slot < 2) {
						// Writes saveBytes[extra] using the same sources as 104. Values outside
						// -128..127 wrap, so 200 is stored as -56.
						saveBytes[extra] = (byte) slot;
						return;
					}
					if (slot == 2) {
						saveBytes[extra] = (byte) value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							saveBytes[extra] = 1;
							return;
						}
						saveBytes[extra] = 0;
						return;
					}
					if (slot == 4) {
						saveBytes[extra] = saveBytes[value];
						return;
					}
					if (slot == 5) {
						saveBytes[extra] = (byte) scriptVars[value];
						return;
					}
					break;
				case 113: {
					Unit target;
					if ((target = Unit.findById(slot)) != null) {
						int targetX = target.posX >> 8;
						int targetY = target.posY >> 8;
						// Positions are fixed point with 8 fractional bits. The target is centred
						// in the view height less 36; with viewHeight 320 the vertical offset is
						// (320-36)/2 = 142.
						int scrollX = targetX - viewWidth / 2;
						int scrollY = targetY - (viewHeight - 36 >> 1);
						if (followCamera) {
							skipNextPaint = true;
						}
						SoundManager.setScroll(scrollX, scrollY);
						// The camera reads the scroll back from SoundManager rather than using the
						// computed values, so it matches what setScroll kept.
						camera.posX = SoundManager.getScrollX() << 8;
						camera.posY = SoundManager.getScrollY() << 8;
					}
					return;
				}
				case 114:
					// previousLevel keeps the level number from before this command. The -1 branch
					// uses it after clearLevel to move to the next level.
					previousLevel = levelCounter;
					if (slot == 50) {
						if (levelCounter > 0) {
							// Marks the level being left as finished; level 1 maps to
							// saveBytes[29].
							saveBytes[29 + levelCounter - 1] = 1;
						}
						savedSelections[0] = 0;
						loadingStyle = 3;
						loadKind = 2;
						entryAfterLoad = 18;
						gameCompleted = true;
						if (saveBytes[6] == 0) {
							saveBytes[6] = 1;
							patchSaveByte(6, 1);
						}
						if (DeviceInfo.isAvailable()) {
							bonusUnlocked = true;
						}
					}
					else if (slot == -1) {
						clearLevel();
						levelCounter = previousLevel + 1;
						selectedLevel = levelFinishBytes[levelCounter][0];
						entryAfterLoad = 17;
						loadKind = 3;
						loadingStyle = 1;
						checkpointReached = false;
						checkpointPosition[0] = 0;
						checkpointPosition[1] = 0;
					}
					else {
						if (levelCounter > 0) {
							saveBytes[29 + levelCounter - 1] = 1;
						}
						// The label is loaded before levelCounter changes, so it names the level
						// being left.
						labelText = sprites[2].wrapText(lookupString(212 + levelCounter), 113);
						levelCounter = slot;
						selectedLevel = levelFinishBytes[levelCounter][0];
						entryAfterLoad = 17;
						loadKind = 3;
						loadingStyle = 1;
						checkpointReached = false;
						checkpointPosition[0] = 0;
						checkpointPosition[1] = 0;
					}
					requestState(23);
					return;
				case 115:
					clearLevel();
					return;
				case 116:
					return;
				case 117:
					startSound(slot);
					return;
				case 118:
					loadingStyle = 2;
					labelText = sprites[2].wrapText(lookupString(slot % 1000), 113);
					return;
				case 119:
					selectedEntry = 0;
					// Dropping the old table before System.gc lets it be collected before the new
					// one is allocated.
					entryTable = null;
					System.gc();
					entryTitle = lookupString(268 + slot % 1000);
					entryTable = new int[value][];
					for (int entry = 0; entry < value; entry++) {
						entryTable[entry] = new int[2];
					}
					activeUnit = Unit.findById(extra);
					entryTotal = 0;
					return;
				case 120:
					// Each 120 fills the next row. More 120 commands than the count given to 119
					// throw ArrayIndexOutOfBoundsException.
					entryTable[entryTotal][0] = 268 + slot % 1000;
					entryTable[entryTotal][1] = value;
					entryTotal++;
					return;
				case 121:
					noticeText = null;
					setMode(5);
					return;
				case 122: {
					Unit mover;
					if (slot == 0) {
						mover = playerUnit;
					}
					else {
						mover = Unit.findById(slot);
					}
					Unit target = Unit.findById(value);
					if (mover != null && target != null) {
						// Only kinds 5 and 6 can be sent along a path; other units are left
						// untouched.
						if (mover.kind != 6 && mover.kind != 5) {
							return;
						}
						mover.destination = new int[] { target.posX, target.posY };
						mover.canReach(mover.destination);
						mover.stepFrame(mover.kind == 5 ? 11 : 10, -1);
						mover.stateFlags |= 0x200;
						if (mover.destination != null) {
							// Each mover started here is counted, so command 123 switches mode
							// only while at least one is under way.
							activeTargets++;
						}
						return;
					}
					return;
				}
				case 123:
					if (activeTargets > 0) {
						cutsceneTimer = 0;
						setMode(7);
						return;
					}
					break;
				case 124:
					return;
				case 125:
					setMode(9);
					return;
				case 128:
					if (slot < 2) {
						// The byte cast applies here too, although scriptVars holds ints, so 200
						// becomes -56.
						scriptVars[extra] = (byte) slot;
						return;
					}
					if (slot == 2) {
						scriptVars[extra] = (byte) value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							scriptVars[extra] = 1;
							return;
						}
						scriptVars[extra] = 0;
						return;
					}
					if (slot == 4) {
						scriptVars[extra] = saveBytes[value];
						return;
					}
					if (slot == 5) {
						scriptVars[extra] = (byte) scriptVars[value];
						return;
					}
					break;
				case 129: {
					Unit target;
					if ((target = Unit.findById(slot)) != null && target.kind == 4) {
						target.params[14] = value;
					}
					return;
				}
				case 130:
					Unit.findById(slot).pullToward(Unit.findById(value));
					return;
				case 131:
					for (Unit nextActor = Unit.firstUnit; nextActor != null; nextActor = nextActor.next) {
						// Slot 999 sets bit 8 on every kind-17 unit. Any other slot selects living
						// kind-6 and kind-11 units whose params[5] equals it; value 1 sets bit 8
						// and any other value clears it.
						if (slot == 999) {
							if (nextActor.kind == 17) {
								nextActor.stateFlags |= 8;
							}
						}
						else if ((nextActor.kind == 6 || nextActor.kind == 11) && nextActor.params[5] == slot && nextActor.health > 0) {
							if (value == 1) {
								nextActor.stateFlags |= 8;
							}
							else {
								nextActor.stateFlags &= ~8;
							}
							if (nextActor.kind == 6) {
								if (nextActor.canReachPost()) {
									nextActor.applyAction(14);
								}
								else if (levelCounter != 0 || slot != 1) {
									nextActor.destination = new int[] { playerUnit.posX, playerUnit.posY };
									nextActor.applyAction(12);
								}
							}
							else if (nextActor.kind == 11) {
								nextActor.aimAtTarget();
							}
							Unit.globalTimer = 100;
						}
					}
					return;
				case 132:
					switch (slot) {
						case 0:
							switch (value) {
								case 0:
									itemIconIndex = 0;
									return;
								case 1:
									itemIconIndex = 3;
									colCounter = 10;
									return;
								case 2:
									itemIconIndex = 5;
									colCounter = 4;
									return;
								case 3:
									itemIconIndex = 9;
									colCounter = 5;
									return;
								case 4:
									itemIconIndex = 12;
									colCounter = 5;
									return;
								case 5:
									itemIconIndex = 15;
									colCounter = 4;
									return;
								case 6:
									itemIconIndex = 17;
									colCounter = 4;
									return;
								case 7:
									itemIconIndex = 19;
									colCounter = 4;
									return;
								case 8:
									itemIconIndex = 21;
									colCounter = 4;
									return;
								case 9:
									itemIconIndex = 23;
									colCounter = 6;
									return;
								default:
									itemIconIndex = 5;
									colCounter = 4;
									return;
							}
						case 1:
							switch (value) {
								case 0:
									itemIconIndex = 1;
									return;
								case 1:
									itemIconIndex = 4;
									colCounter = 10;
									return;
								case 2:
									itemIconIndex = 6;
									colCounter = 4;
									return;
								case 3:
									itemIconIndex = 10;
									colCounter = 5;
									return;
								case 4:
									itemIconIndex = 13;
									colCounter = 5;
									return;
								case 5:
									itemIconIndex = 16;
									colCounter = 4;
									return;
								case 6:
									itemIconIndex = 18;
									colCounter = 4;
									return;
								case 7:
									itemIconIndex = 20;
									colCounter = 4;
									return;
								case 8:
									itemIconIndex = 22;
									colCounter = 4;
									return;
								case 9:
									itemIconIndex = 24;
									colCounter = 6;
									return;
								default:
									return;
							}
						case 2:
							itemIconIndex = 11;
							colCounter = 10;
							return;
						default:
							return;
					}
				case 133:
					if (playerUnit != null) {
						startSound(14);
						Unit.frameCounter = GameConstants.noticeDuration;
						// Value picks the reward: 100 adds slot to the points, 99 refills, 101
						// awards a badge, and anything else adds items through addAmmo(slot,
						// value).
						if (value == 100) {
							noticeText = null;
							dispatch(152, slot, -1, -1, -1);
						}
						else if (value == 99) {
							noticeText = lookupString(232);
							playerUnit.raiseMaxHealth();
						}
						else if (value == 101) {
							levelStats[4] = levelStats[4] + 1;
							int bit;
							// Only slots 1 to 8 set a badge bit; slot 3 sets bit 2, which is value
							// 4. levelStats[4] counts every 101 reward whatever the slot.
							if ((bit = slot - 1) < 8 && bit >= 0) {
								badgeBits |= 1 << bit;
							}
							noticeText = lookupString(106).toUpperCase();
						}
						else {
							int amount = playerUnit.addAmmo(slot, value);
							int textIndex;
							switch (value) {
								case 2:
									textIndex = 0;
									break;
								case 8:
									textIndex = 1;
									break;
								case 10:
									textIndex = 3;
									break;
								case 11:
									textIndex = 5;
									break;
								default:
									textIndex = 4;
									break;
							}
							noticeText = new StringBuffer().append(lookupString(textIndex + 233)).append(" x ").append(amount).toString();
						}
						// a follow-up text id opens its two-choice message afterwards; track
						// opcode 76 passes -1 and a zone 0 for none
						if (extra > 0) {
							int followUp = extra;
							duration = -1;
							extra = -1;
							value = followUp;
							slot = 1;
							n = 100;
							continue;
						}
					}
					break;
				case 134: {
					Unit mover;
					if (slot == 0) {
						mover = playerUnit;
					}
					else {
						mover = Unit.findById(slot);
					}
					Unit target = Unit.findById(value);
					if (mover != null && target != null) {
						if (mover.kind != 6 && mover.kind != 5) {
							return;
						}
						mover.destination = new int[] { target.posX, target.posY };
						mover.canReach(mover.destination);
						mover.stepFrame(mover.kind == 5 ? 11 : 10, -1);
						cinematicActive = true;
						mover.stateFlags |= 0x200;
						return;
					}
					return;
				}
				case 135: {
					// Script coordinates are whole units; shifting by 8 converts them to the
					// fixed-point form used by units.
					int spawnX = value << 8;
					int spawnY = extra << 8;
					Unit unit = new Unit();
					switch (slot) {
						case 0:
							Unit.spawnExplosion(spawnX, spawnY, 1, false);
							return;
						case 1:
							unit.spawnShot(null, spawnX, spawnY, 7, false);
							return;
						case 2:
							unit.spawnShot(null, spawnX, spawnY, 6, false);
							return;
						case 3:
							unit.spawnShot(null, spawnX, spawnY, 3, false);
							return;
						case 4:
							Unit.spawnExplosion(spawnX, spawnY, 0, false);
							break;
						default:
							break;
					}
					return;
				}
				case 136:
					if (announceCheckpoints) {
						startSound(7);
					}
					if ((levelSettings.params[1] & 0xff) != 0 && playerUnit.health < playerUnit.maxHealth) {
						// Heals a quarter of maximum health, so a maximum of 40 restores 10.
						playerUnit.heal(playerUnit.maxHealth >> 2);
					}
					saveStats();
					Unit.checkpointUnit = Unit.findById(slot);
					checkpointReached = true;
					checkpointPosition = new int[] { Unit.checkpointUnit.posX, Unit.checkpointUnit.posY };
					Unit.ammoStock[playerUnit.gun[0]] = playerUnit.gun[2];
					Unit.ammoStock[playerUnit.grenades[0]] = playerUnit.grenades[2];
					checkpointMessage = value;
					if (checkpointLimits == null) {
						checkpointLimits = new int[12];
					}
					checkpointLimits[5] = Unit.ammoStock[5];
					checkpointLimits[8] = Unit.ammoStock[8];
					checkpointLimits[2] = Unit.ammoStock[2];
					// The first checkpoint is silent; later ones show a message.
					if (announceCheckpoints) {
						Unit.frameCounter = GameConstants.noticeDuration;
						noticeText = lookupString(230);
					}
					else {
						announceCheckpoints = true;
					}
					checkpointPoints = points;
					return;
				case 138:
					return;
				case 141:
					// A second 141 only unpauses and ignores its arguments.
					if (spawningWaves) {
						spawningWaves = false;
						return;
					}
					spawningWaves = true;
					Unit.waveInterval = slot;
					Unit.waveSize = value;
					if (extra == 1) {
						Unit.strikeAtPlayer = true;
						return;
					}
					Unit.strikeAtPlayer = false;
					return;
				case 142:
					moveCount = slot;
					return;
				case 143:
					debugMode = !debugMode;
					return;
				case 144:
					playerUnit.resetCounters();
					playerUnit.appearance = 1;
					levelDone = true;
					bubbleTime = 0;
					playerUnit.health = 0;
					return;
				case 145:
					if (slot >= 1 && slot <= 9) {
						promptShown = true;
						promptAnswered = false;
						promptKey = slot;
						// Slots 1 to 9 play bubbleAnim sequences 18 to 26.
						bubbleAnim.play(18 + (slot - 1), -1);
						needsRedraw = true;
						return;
					}
					break;
				case 146:
					promptShown = false;
					if (mode == 2) {
						endCinematic();
						stopCurrentSound();
					}
					// An accepted choice opens the menu at slot, otherwise at value.
					if (promptAnswered) {
						dispatch(100, 0, slot, -1, -1);
						promptAnswered = false;
						bubbleAnim.play(29, -1);
					}
					else {
						dispatch(100, 0, value, -1, -1);
						bubbleAnim.play(30, -1);
					}
					bubbleTime = 1500;
					needsRedraw = true;
					return;
				case 148:
					return;
				case 149:
					return;
				case 150:
					exitRequested = true;
					playerUnit.leaveCursorMode();
					return;
				case 151:
					// shop purchases; failures fall through to a message command
					Unit.ammoStock[playerUnit.grenades[0]] = playerUnit.grenades[2];
					// Costs are 50 for slots 0 to 2, 75 for slot 3 and 100 for slots 4 and 6. The
					// points are deducted before forwarding to 133 for the item. Slots 2 to 4 show
					// message -101 at the cap from weaponStat, and every other failure shows
					// -100. Slots 0 and 1 record success or failure in saveBytes[58]. Slot 5 and
					// unknown slots do nothing.
					switch (slot) {
						case 0:
							if (points >= 50) {
								points -= 50;
								saveBytes[58] = 1;
								return;
							}
							saveBytes[58] = 0;
							break;
						case 1:
							if (points >= 50) {
								points -= 50;
								saveBytes[58] = 1;
								return;
							}
							saveBytes[58] = 0;
							break;
						case 2:
							if (points >= 50 && Unit.ammoStock[5] < Unit.weaponStat(5, 3)) {
								points -= 50;
								duration = -1;
								extra = 0;
								value = 5;
								slot = 100;
								n = 133;
								continue;
							}
							if (Unit.ammoStock[5] >= Unit.weaponStat(5, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 3:
							if (points >= 75 && Unit.ammoStock[2] < Unit.weaponStat(2, 3)) {
								points -= 75;
								duration = -1;
								extra = 0;
								value = 2;
								slot = 1;
								n = 133;
								continue;
							}
							if (Unit.ammoStock[2] >= Unit.weaponStat(2, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 4:
							if (points >= 100 && Unit.ammoStock[8] < Unit.weaponStat(8, 3)) {
								points -= 100;
								duration = -1;
								extra = 0;
								value = 8;
								slot = 5;
								n = 133;
								continue;
							}
							if (Unit.ammoStock[8] >= Unit.weaponStat(8, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 6:
							if (points >= 100) {
								points -= 100;
								duration = -1;
								extra = 0;
								value = 99;
								slot = 0;
								n = 133;
								continue;
							}
							break;
						default:
							return;
					}
					duration = -1;
					extra = 0;
					value = 0;
					slot = -100;
					n = 111;
					continue;
				case 152:
					// Being at the cap before the change clears limitReached, even when the change
					// keeps the points at 999.
					if (points == 999) {
						Unit.limitReached = false;
					}
					// The points are clamped to 0..999, so 990 plus 20 gives 999 and 10 minus 30
					// gives 0.
					if ((points += slot) < 0) {
						points = 0;
						return;
					}
					if (points > 999) {
						points = 999;
						return;
					}
					break;
				case 155:
					hudHidden = slot == 0;
					return;
				case 156:
					cinematicActive = true;
					playerUnit.sprite.play(145, 1);
					return;
				case 157:
					finishLevel();
					return;
				case 158:
					promptAnswered = true;
					return;
				case 159:
					// Setting the same state again leaves playerUnit.state as it is.
					if (Unit.sharedState != slot) {
						Unit.sharedState = slot;
						playerUnit.state = Unit.sharedState;
						return;
					}
					break;
				case 160:
					cameraBounds = Unit.findById(slot);
					return;
				case 161:
					if ((levelSettings.params[1] & 0xff) != 0 && slot == levelSettings.params[24]) {
						markerHidden = true;
					}
					wrapText(lookupString(268 + slot % 1000));
					dirtyFlags |= 0x100;
					// Shift binds looser than multiply, so this is (duration * frameDelta) * 2;
					// duration 30 with frameDelta 50 gives 3000.
					autoPageInterval = autoPageCountdown = duration * frameDelta << 1;
					textAutoPaging = true;
					return;
				case 162: {
					int target = value;
					// useSwapArg applies to one command only; after that, target comes from value
					// again.
					if (useSwapArg) {
						useSwapArg = false;
						target = extra;
					}
					if (slot == 0) {
						showMessage(target);
						return;
					}
					if (slot == 1) {
						showChoice(target, false);
						return;
					}
					if (slot == 2) {
						showChoice(target, true);
						return;
					}
					break;
				}
				case 163:
					Unit.triggerEvent(slot);
					return;
				case 164:
					Unit.stealthMode = false;
					return;
				default:
					break;
			}
			return;
		}
	}

    /**
     * Marks the level being left as finished, as the other branches of command 114 do; level 1
     * maps to saveBytes[29]. Level 0 is marked by writeSaveData through levelFinishBytesByNumber.
     */
    private static void clearLevel() {
        if (levelCounter > 0) {
            saveBytes[29 + levelCounter - 1] = 1;
        }
    }

    /**
     * Script command 157 ends the level the way the level-complete key sequence does: the next
     * level, or the end of the game after the last one.
     */
    private static void finishLevel() {
        if (selectedLevel < 6) {
            dispatch(114, -1, 0, 0, 0);
        } else {
            dispatch(114, 50, 0, 0, 0);
        }
    }

	private static void resetHud() {
		hudFlags |= 1;
		hudFlags |= 2;
		camera.applyCommand(23, -1);
		setMode(0);
	}

	static void updateUnit(int findId, int command, int amount) {
		Unit target;
		if ((target = Unit.findById(findId)) != null) {
			target.applyCommand(command, amount);
		}
	}

	/**
	 * Arrays are created on first use and zeroed on every call, so earlier references see the
	 * reset.
	 */
	private static void clearStats() {
		if (levelStats == null) {
			levelStats = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			levelStats[i] = 0;
		}
		if (statRatings == null) {
			statRatings = new int[5];
		}
		for (int i = 0; i < 5; i++) {
			statRatings[i] = 0;
		}
	}

	/**
	 * levelStats must already exist.
	 */
	private static void saveStats() {
		if (checkpointStats == null) {
			checkpointStats = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			checkpointStats[i] = levelStats[i];
		}
	}

	private static void setMode(int newMode) {
		// Switching to mode 3 keeps returnMode, so the mode from before 3 is remembered.
		if (newMode != 3) {
			returnMode = mode;
		}
		switch (newMode) {
		case 0:
			if (playerUnit != null) {
				viewTarget = playerUnit;
				break;
			}
			if (playerUnit.heldItem != null) {
				viewTarget = playerUnit.heldItem;
			}
			break;
		case 1:
			if (playerUnit != null) {
				playerUnit.params[21] = 0;
				playerUnit.params[22] = 0;
			}
			break;
		case 2:
			camera.applyCommand(22, -1);
			break;
		// entryTable, entryTotal, entryTitle and activeUnit must be set before entering mode 5.
		case 5:
			if (activeUnit.kind == 2) {
				infoPanel = new SoundManager(Unit.sprites[activeUnit.spriteIndex], 0, 0);
			} else {
				infoPanel = new SoundManager(Unit.characterSprites[playerUnit.spriteIndex], 0, 0);
			}
			infoPanel.play(0, -1);
			infoPanel.setPosition(140, 111);
			short[] tempBuffer;
			titleBuffer = new short[(tempBuffer = sprites[2].layoutText(entryTitle, 132, 45)).length];
			try {
				copyArray(tempBuffer, titleBuffer, tempBuffer.length);
			} catch (Exception e) {
			}
			menuPanel = new SoundManager(Unit.characterSprites[playerUnit.spriteIndex], 0, 0);
			menuPanel.play(0, -1);
			menuPanel.setPosition(42, 162);
			// The entries are also joined into one "- (n) text" list with one line each, which is
			// laid out as a whole.
			listText = "";
			entryLineCounts = new int[entryTotal];
			entryLines = new short[entryTotal][];
			for (int i = 0; i < entryTotal; i++) {
				String entryText = lookupString(entryTable[i][0]);
				String formatted = "- (" + (i + 1) + ") " + entryText + "\n";
				short[] temp = sprites[2].layoutText(formatted, 111, 56);
				// Slot 0 of a layout result holds its line count.
				entryLineCounts[i] = temp[0];
				entryLines[i] = temp;
				listText = listText.concat(formatted);
			}
			short[] tempBuffer2;
			listBuffer = new short[(tempBuffer2 = sprites[2].layoutText(listText, 111, 56)).length];
			try {
				copyArray(tempBuffer2, listBuffer, tempBuffer2.length);
			} catch (Exception e) {
			}
			selectedEntry = 0;
			break;
		default:
			break;
		}
		mode = newMode;
	}

	/**
	 * Lays out infoText and copies its line entries into lineBuffer. Entries are (position,
	 * length) pairs after a count in slot 0. A zero-length entry adds no line unless it marks a
	 * blank line.
	 */
	private static void wrapText(String input) {
		if (mode != 2) {
			playerUnit.setNormalMode();
		}
		infoText = input;
		// With a group of 1 the padding loop never runs, because every index is a multiple of 1.
		// With a group of 2 and i = 3, one empty entry is added, so the next paragraph starts at
		// index 4.
		if (languages[0] == 15) {
			lineGroup = 1;
		} else {
			lineGroup = 2;
		}
		lineBreaks = sprites[2].layoutText(infoText, 114, 33);
		int group = lineGroup;
		short[] output = lineBuffer;
		short[] input2 = lineBreaks;
		String srcStr = infoText;
		int count = input2[0];
		short inputSrcPos = 0;
		int i = 0;
		// a blank line (two line feeds) pads the output with empty lines up to the next group boundary
		for (int line = 0; line < input2[0]; line++) {
			if (input2[line * 2 + 2] == 0) {
				if (srcStr.charAt(inputSrcPos) == '\n' && srcStr.charAt(inputSrcPos + 1) == '\n') {
					output[(i - 1) * 2 + 1] += 2;
					count--;
					while (i % group != 0) {
						output[i * 2 + 1] = (short) (inputSrcPos + 2);
						output[i * 2 + 2] = 0;
						i++;
						count++;
					}
				}
			} else {
				output[i * 2 + 1] = input2[line * 2 + 1];
				output[i * 2 + 2] = input2[line * 2 + 2];
				i++;
			}
			inputSrcPos = input2[line * 2 + 1];
		}
		// The count is rewritten at the end because padding adds entries and each absorbed blank
		// line removes one.
		output[0] = (short) count;
		textLineCount = lineBuffer[0];
		textFirstLine = 0;
	}

	private static boolean isTextBarShown() {
		if (mode != 1 && !textAutoPaging) {
			return false;
		}
		return true;
	}

	private static void drawEntryMenu() {
		// Nothing is drawn until both activeUnit and playerUnit are set. Entries are spaced 15
		// pixels apart, starting at y = 125.
		if (activeUnit != null && playerUnit != null) {
			sprites[9].drawFrame(graphics, 90, 88, 104, 0);
			menuPanel.advance(frameDelta);
			menuPanel.paint();
			drawLabel(3, 4, lookupString(activeUnit.params[Unit.textParamIndex[activeUnit.kind]] % 1000), 88, 55, 3);
			sprites[2].selectPalette(0);
			sprites[2].drawText(graphics, entryTitle, titleBuffer, 88, 90, 0, 99, 3);
			for (int i = 0; i < entryTotal; i++) {
				sprites[2].drawString(graphics, lookupString(entryTable[i][0]), 91, 125 + i * 15, 3);
				if (selectedEntry == i) {
					sprites[9].drawFrame(graphics, 146, 91, 125 + i * 15, 0);
				}
			}
		}
	}

	private static void clearScreen() {
		graphics.setColor(0);
		fillRectOnScreen(0, 0, 176, 208);
	}

	/**
	 * Needs checkpointStats, checkpointLimits, checkpointPosition, playerUnit, levelSettings and saveBytes. Only
	 * ammoStock slots 2, 5 and 8 are restored.
	 */
	private static void restoreState() {
		announceCheckpoints = false;
		if (levelStats == null) {
			levelStats = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			levelStats[i] = checkpointStats[i];
		}
		if (Unit.ammoStock == null) {
			Unit.ammoStock = new int[12];
		}
		Unit.ammoStock[5] = checkpointLimits[5];
		Unit.ammoStock[8] = checkpointLimits[8];
		Unit.ammoStock[2] = checkpointLimits[2];
		if (Unit.ammoStock[playerUnit.gun[0]] < Unit.weaponStat(playerUnit.gun[0], 2)) {
			playerUnit.gun[1] = Unit.ammoStock[playerUnit.gun[0]];
		}
		points = checkpointPoints;
		playerUnit.gun[2] = Unit.ammoStock[playerUnit.gun[0]];
		// A stored maximum of zero or less falls back to table entry (5, 3).
		if (playerUnit.gun[2] <= 0) {
			playerUnit.gun[2] = Unit.weaponStat(5, 3);
		}
		playerUnit.grenades[1] = Unit.ammoStock[playerUnit.grenades[0]];
		playerUnit.grenades[2] = Unit.ammoStock[playerUnit.grenades[0]];
		if (playerUnit.grenades[1] > 0) {
			playerUnit.grenades[4] = 0;
			playerUnit.grenades[3] = 0;
		}
		playerUnit.posX = checkpointPosition[0];
		playerUnit.posY = checkpointPosition[1];
		if (checkpointMessage > 0) {
			dispatch(100, 0, checkpointMessage, -1, -1);
		}
		dispatch(113, playerUnit.id, -1, -1, -1);
		dispatch(132, 0, 0, -1, -1);
		playerUnit.heldItem = null;
		viewTarget = playerUnit;
		// badgeBits is read big-endian from saveBytes[60..63], so saveBytes needs at least 64
		// bytes.
		badgeBits = (saveBytes[60] & 255) << 24 | (saveBytes[61] & 255) << 16 | (saveBytes[62] & 255) << 8 | saveBytes[63] & 255;
		if ((levelSettings.params[1] & 0xFF) != 0) {
			playerUnit.mountForced = true;
			Unit.mountRequested = true;
		}
	}

	private static void updateBadges() {
		int total = 0;
		// low byte: badges earned, next byte: badges already rewarded
		for (int i = 0; i < 8; i++) {
			// Each badge earned but not yet rewarded is worth 50 and is marked as rewarded. For
			// example, with bits 0 and 2 set and no reward bits, total is 100 and bits 8 and 10
			// are added.
			if ((1 << i & badgeBits) != 0 && (1 << (i + 8) & badgeBits) == 0) {
				total += 50;
				badgeBits |= 1 << (i + 8);
			}
		}
		// Command 152 is sent even when total is 0. Only the follow-up command depends on a
		// nonzero total.
		dispatch(152, total, -1, -1, -1);
		if (total > 0) {
			dispatch(111, -102, 0, 0, -1);
		}
	}

	private static void drawHud() {
		if ((hudFlags & 1) > 0) {
			sprites[9].drawFrame(graphics, 163, 88, 36, 0);
			if (Unit.gasGrenades && !Unit.inputLocked) {
				sprites[9].drawFrame(graphics, 164, 88, 36, 0);
			}
		}
		if ((hudFlags & 2) > 0) {
			int b1 = sprites[9].getOffsetX(163, 2);
			int c1 = sprites[9].getOffsetY(163, 2);
			sprites[9].drawFrame(graphics, 165, 88, 36, 0);
			int value;
			int tens = (value = playerUnit.gun[1]) / 10;
			int ones = value % 10;
			// Values of 100 or more skip the two-digit display.
			if (tens < 10) {
				sprites[9].drawFrame(graphics, tens, b1 + 88, c1 + 36, 0);
				sprites[9].drawFrame(graphics, ones, b1 + 88 + 8, c1 + 36, 0);
			}
			int count;
			int hi = (count = playerUnit.grenades[1]) / 10;
			int lo = count % 10;
			int b2 = sprites[9].getOffsetX(163, 3);
			int c2 = sprites[9].getOffsetY(163, 3);
			if (!Unit.inputLocked) {
				sprites[9].drawFrame(graphics, hi, b2 + 88 - 8, c2 + 36, 0);
				sprites[9].drawFrame(graphics, lo, b2 + 88, c2 + 36, 0);
			}
		}
		if ((hudFlags & 32) > 0) {
			int barWidth = fromFixed(divFixed(playerUnit.health * 50, playerUnit.maxHealth));
			int b1 = sprites[9].getOffsetX(163, 0);
			int c1 = sprites[9].getOffsetY(163, 0);
			// The bars widen the clip to the full 176x208 screen, and clipToPlayArea then narrows
			// it again for the play area.
			setScreenClip(0, 0, 176, 208);
			graphics.setColor(-16750228);
			fillRectOnScreen(b1 + 88, c1 + 36, 50, 5);
			graphics.setColor(-65536);
			fillRectOnScreen(b1 + 88, c1 + 36, barWidth, 5);
			clipToPlayArea();
		}
		if ((hudFlags & 64) > 0) {
			int barWidth = fromFixed(divFixed(playerUnit.energy * 50, 500));
			int b1 = sprites[9].getOffsetX(163, 1);
			int c1 = sprites[9].getOffsetY(163, 1);
			setScreenClip(0, 0, 176, 208);
			graphics.setColor(-16750228);
			fillRectOnScreen(b1 + 88, c1 + 36, 50, 5);
			graphics.setColor(16777215);
			fillRectOnScreen(b1 + 88, c1 + 36, barWidth, 5);
			clipToPlayArea();
		}
	}

	public static void clipToPlayArea() {
		if (isTextBarShown()) {
			// While the text bar shows, the clip stops 36 rows higher than otherwise.
			setScreenClip(0, 36, 176, 136);
		} else {
			setScreenClip(0, 36, 176, 172);
		}
	}

	public static boolean isBlocked(int x, int y, int flags) {
		return checkTile(x / 12, y / 12, flags);
	}

	public static boolean isFree(int x, int y) {
		// Takes tile coordinates, unlike isBlocked, which takes pixels.
		if (!checkTile(x, y, 8)) {
			return true;
		}
		return false;
	}

	private static boolean checkTile(int x, int y, int flags) {
		// When this flag byte is set, coordinates at or past the map edge wrap round to its
		// start. Negative values are not wrapped.
		if ((levelSettings.params[1] & 0xFF) != 0) {
			if (x >= mapWidth) {
				x %= mapWidth;
			}
			if (y >= mapHeight) {
				y %= mapHeight;
			}
		}
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			// Outside the map, a cell counts as blocked only when the mask includes bit 4 or bit
			// 8.
			if ((12 & flags) != 0) {
				return true;
			}
			return false;
		}
		int idx = x + mapWidth * y;
		if ((tileFlagMap[idx] & flags) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isPathClear(int startX, int startY, int endX, int endY, int blockMask) {
		return sweepLine(startX, startY, endX, endY, blockMask, null);
	}

	public static boolean sweepLine(int startX, int startY, int endX, int endY, int blockMask, int[] hitOut) {
		if (hitOut != null) {
			hitOut[0] = startX;
			hitOut[1] = startY;
		}
		int dx = endX - startX;
		int dy = endY - startY;
		// The +1 and the division by 12 keep samples at most one 12-pixel tile apart. For example,
		// dx = 30 and dy = -6 give 3 steps of 10 pixels in x.
		int steps = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12) + 1;
		// steps in 20.12 fixed point, one tile at a time
		int stepX = (dx << 12) / steps;
		int stepY = (dy << 12) / steps;
		int x = startX << 12;
		int y = startY << 12;
		// The first sample is one step past the start, so the start point itself is never tested.
		// Returns false at the first blocked sample. If nothing is blocked, hitOut still holds the
		// start.
		for (int s = 0; s < steps; s++) {
			x += stepX;
			y += stepY;
			if (isBlocked(x >> 12, y >> 12, blockMask)) {
				if (hitOut != null) {
					hitOut[0] = x >> 12;
					hitOut[1] = y >> 12;
				}
				return false;
			}
		}
		return true;
	}

	public static void clearTileFlags(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return;
		}
		int idx = x + y * mapWidth;
		// -41 is ~40, so this clears flag bits 8 and 32 and keeps the rest. Cells outside the map
		// are ignored.
		tileFlagMap[idx] &= -41;
	}

	public static void drawMap() {
		setScreenClip(0, 36, 176, 172);
		int color = 0;
		int scrollX = SoundManager.getScrollX();
		// The 36 is subtracted because the map view starts below a 36-pixel top strip. The loops
		// include endCol and endRow so partly visible tiles at the edges are drawn; rows and
		// columns outside the map are left out.
		int scrollY = SoundManager.getScrollY() - 36;
		int startCol = scrollX / 12;
		int startRow = Math.max(scrollY / 12, 0);
		int endCol = Math.min((scrollX + 176) / 12, mapWidth - 1);
		int endRow = Math.min((scrollY + 208) / 12, mapHeight - 1);
		int px = startCol * 12 - scrollX;
		for (int col = startCol; col <= endCol; col++) {
			int py = startRow * 12 - scrollY;
			for (int row = startRow; row <= endRow; row++) {
				int idx = col + mapWidth * row;
				if (tileFlagMap[idx] == 8) {
					color = 65280;
				} else if (tileFlagMap[idx] == 14) {
					color = 16711918;
				} else if (tileFlagMap[idx] == 64) {
					color = 255;
				} else if (tileFlagMap[idx] == 16) {
					color = 16776960;
				}
				// For a value not listed above, color keeps whatever the previous cell set.
				if (tileFlagMap[idx] > 0) {
					graphics.setColor(color);
					graphics.drawRect(px, py, 12, 12);
					String s1 = Integer.toString(tileFlagMap[idx]);
					graphics.drawString(s1, px, py, 0);
				}
				py += 12;
			}
			px += 12;
		}
	}

	static void drawTrail(Unit unit) {
		int c1;
		// Runs only when the anchor is more than 20 pixels from the draw point. Each call moves
		// drawX and drawY 35 units along the angle, so the unit itself is changed.
		if ((c1 = approxLength(unit.anchorX - unit.drawX, unit.anchorY - unit.drawY)) > 20) {
			int v1 = unit.drawX;
			int w1 = unit.drawY;
			int f1 = atan2Table(unit.anchorX - unit.drawX, unit.anchorY - unit.drawY);
			int dx = fromFixed(35 * sine(f1));
			int dy = fromFixed(35 * cosine(f1));
			unit.drawX += dx;
			unit.drawY += dy;
			int px = unit.drawX + fromFixed(20 * sine(f1));
			int py = unit.drawY + fromFixed(20 * cosine(f1));
			// The line is drawn only if its far end is still closer to the old draw point than the
			// anchor was.
			if (approxLength(px - v1, py - w1) < c1) {
				graphics.setColor(unit.color);
				graphics.drawLine(unit.drawX, unit.drawY, px, py);
			}
		}
	}

	private static void updateResults(int phase) {
		if (phase == 0) {
			startSound(5);
			if (gameCompleted) {
				setSoftKeys(-1, 4, false);
			} else {
				setSoftKeys(8, 4, false);
			}
			setItems(8, resultItems, 6);
			if ((levelSettings.params[1] & 0xFF) != 0) {
				removeItem(112, true);
				removeItem(113, true);
				removeItem(115, true);
			}
			if (levelStats[0] > 5) {
				statRatings[0] = statRatings[0] + 1;
			}
			if (levelStats[0] > 10) {
				statRatings[0] = statRatings[0] + 1;
			}
			if (levelStats[0] > 20) {
				statRatings[0] = statRatings[0] + 1;
			}
			if (levelStats[1] > 0) {
				statRatings[1] = statRatings[1] + 1;
			}
			if (levelStats[1] > 5) {
				statRatings[1] = statRatings[1] + 1;
			}
			if (levelStats[1] > 10) {
				statRatings[1] = statRatings[1] + 1;
			}
			if (levelStats[2] > 0) {
				statRatings[2] = statRatings[2] + 1;
			}
			if (levelStats[2] > 5) {
				statRatings[2] = statRatings[2] + 1;
			}
			if (levelStats[2] > 10) {
				statRatings[2] = statRatings[2] + 1;
			}
			if (levelStats[3] < 3) {
				statRatings[3] = statRatings[3] + 1;
			}
			if (levelStats[3] < 2) {
				statRatings[3] = statRatings[3] + 1;
			}
			if (levelStats[3] < 1) {
				statRatings[3] = statRatings[3] + 1;
			}
			if (levelStats[4] > 1) {
				statRatings[4] = statRatings[4] + 1;
			}
			if (levelStats[4] > 2) {
				statRatings[4] = statRatings[4] + 1;
			}
			if (levelStats[4] > 3) {
				statRatings[4] = statRatings[4] + 1;
			}
			// In this mode stat 0 uses higher thresholds, and the overall rating averages only
			// stats 0 and 3.
			if ((levelSettings.params[1] & 0xFF) != 0) {
				statRatings[0] = 0;
				if (levelStats[0] > 10) {
					statRatings[0] = statRatings[0] + 1;
				}
				if (levelStats[0] > 30) {
					statRatings[0] = statRatings[0] + 1;
				}
				if (levelStats[0] > 50) {
					statRatings[0] = statRatings[0] + 1;
				}
				levelStats[5] = (statRatings[0] + statRatings[3]) / 2;
			} else {
				// Integer average. For example, points 3, 2, 1, 3, 0 give 9 / 5 = 1.
				levelStats[5] = (statRatings[0] + statRatings[1] + statRatings[2] + statRatings[3] + statRatings[4]) / 5;
			}
			if (!isEffectsOn() && isMusicOn()) {
				startSound(1);
			}
			if (awardsLevelBonus()) {
				(bonusAnim = new SoundManager(Unit.sprites[2], 65, 61)).play(17, -1);
				// The bonus is capped at 999.
				if ((points += 100) > 999) {
					points = 999;
				}
			}
			Unit.ammoStock[playerUnit.grenades[0]] = playerUnit.grenades[2];
			// commitPending is true only for this one writeSaveData call.
			commitPending = true;
			writeSaveData();
			commitPending = false;
			// Setting needsRedraw makes phase 2 draw the results screen once.
			needsRedraw = true;
		}
		if (phase == 1) {
			if (isHeld(18)) {
				startSound(18);
				requestState(4);
			}
			// This button always ends the update early, even when gameCompleted skips the reload.
			if (isHeld(19)) {
				if (!gameCompleted) {
					bonusUnlocked = false;
					try {
						Unit.releaseAll();
						Unit.clearCaches();
					} catch (Exception e) {
					}
					savedSelections[0] = 0;
					loadingStyle = 3;
					loadKind = 2;
					entryAfterLoad = 6;
					// points is read big-endian from saveBytes[24..27].
					points = (saveBytes[24] & 255) << 24 | (saveBytes[25] & 255) << 16 | (saveBytes[26] & 255) << 8 | saveBytes[27] & 255;
					if (Unit.ammoStockSaved) {
						Unit.ammoStock = Unit.savedAmmoStock;
						Unit.ammoStockSaved = false;
					}
					requestState(4);
				}
				return;
			}
			if (awardsLevelBonus()) {
				bonusAnim.advance(frameDelta);
			}
		}
		// Draws only when needsRedraw or justResumed is set, and clears needsRedraw so later frames
		// skip the redraw unless justResumed is set.
		if (phase == 2 && (needsRedraw || justResumed)) {
			needsRedraw = false;
			clearScreen();
			sprites[9].drawFrame(graphics, 91, 88, 104, 0);
			int b1 = sprites[9].getOffsetX(91, 0);
			int c1 = sprites[9].getOffsetY(91, 0);
			sprites[3].selectPalette(3);
			sprites[3].drawString(graphics, lookupString(201), b1 + 88, c1 + 104, 3);
			// Two characters for values under 100, with a leading zero: 7 gives "07".
			String s1 = Integer.toString(levelStats[0] / 10) + Integer.toString(levelStats[0] % 10);
			String s2 = Integer.toString(levelStats[1] / 10) + Integer.toString(levelStats[1] % 10);
			String s3 = Integer.toString(levelStats[2] / 10) + Integer.toString(levelStats[2] % 10);
			String s4 = Integer.toString(levelStats[3] / 10) + Integer.toString(levelStats[3] % 10);
			String s5 = Integer.toString(levelStats[4]) + "/4";
			String s6 = lookupString(ratingTexts[statRatings[0]]);
			String s7 = lookupString(ratingTexts[statRatings[1]]);
			String s8 = lookupString(ratingTexts[statRatings[2]]);
			String s9 = lookupString(ratingTexts[statRatings[3]]);
			String s10 = lookupString(ratingTexts[levelStats[5]]);
			String[] q = {s1, s2, s3, s4};
			String[] q2 = {s6, s7, s8, s9, s5, s10};
			// In this mode the rows are remapped to show stat 3 and the overall rating in place of
			// stats 1 and 2.
			if ((levelSettings.params[1] & 0xFF) != 0) {
				q[1] = q[3];
				q2[1] = q2[3];
				q2[2] = q2[5];
			}
			int lastChar = 0;
			b1 = sprites[9].getOffsetX(91, 2);
			c1 = sprites[9].getOffsetY(91, 2);
			int b2 = sprites[9].getOffsetX(91, 4);
			int c2 = sprites[9].getOffsetY(91, 4);
			int b3 = sprites[9].getOffsetX(91, 5);
			int c3 = sprites[9].getOffsetY(91, 5);
			int b4 = sprites[9].getOffsetX(91, 6);
			int c4 = sprites[9].getOffsetY(91, 6);
			for (int row = 0; row < menuItemCount; row++) {
				int idx;
				if ((idx = (menuScroll + row) % menuItemCount) >= 0) {
					sprites[2].selectPalette(0);
					sprites[3].selectPalette(0);
					// The mask drops the top 4 bits before the string lookup.
					sprites[2].drawString(graphics, lookupString(menuItems[idx] & 268435455), b1 + 88, c1 + 104 + row * 24, 20);
					if ((levelSettings.params[1] & 0xFF) != 0) {
						if (row < menuItemCount - 1) {
							sprites[3].drawString(graphics, q[idx], b4 + 88, c4 + 104 + row * 24, 24);
							sprites[3].measureString(q2[idx].toUpperCase());
							lastChar = FrameSource.lastTextWidth();
						}
					} else if (row < menuItemCount - 2) {
						sprites[3].drawString(graphics, q[idx], b4 + 88, c4 + 104 + row * 24, 24);
						sprites[3].measureString(q2[idx].toUpperCase());
						lastChar = FrameSource.lastTextWidth();
					}
					sprites[3].selectPalette(3);
					if (row == menuItemCount - 1) {
						sprites[3].drawString(graphics, q2[idx], b2 + 88, c1 + 104 + row * 24, 24);
					} else {
						sprites[3].drawString(graphics, q2[idx], b2 + 88, c2 + 104 + row * 24, 24);
						graphics.setColor(-1);
						// Row 4 ends its line before its own label, using that label's width.
						if (row == 4) {
							sprites[3].measureString(q2[idx].toUpperCase());
							lastChar = FrameSource.lastTextWidth();
							drawLineOnScreen(b3 + 88, c3 + 104 + row * 24, b2 + 88 - lastChar - 3, c3 + 104 + row * 24);
						} else {
							drawLineOnScreen(b3 + 88, c3 + 104 + row * 24, b4 + 88 - (lastChar << 1) - 4, c3 + 104 + row * 24);
						}
					}
				}
			}
		}
		if (phase == 3) {
			bonusAnim = null;
		}
	}

    ///--------------------------------------   GAME LOGIC
    private static boolean awardsLevelBonus() {
        // True only for previousLevel 1 through 6; 0 and 7 or more are outside the phase.
        return previousLevel > 0 && previousLevel < 7;
    }

    /**
     * Phase 0 sets up the items, 1 handles input, 2 redraws only when asked, and 3 stores the
     * cursor on exit.
     */
    private void updateMenu(int phase) {
        if (phase == 0) {
            setItems(6, difficultyItems, 6);
            // difficulty 0 selects item 1; otherwise the cursor sits on the entry before it, so
            // difficulty 3 gives cursor 2.
            if (difficulty == 0) {
                menuSelection = 1;
            } else {
                menuSelection = difficulty - 1;
            }
            // Item 61 is the third choice (difficulty 3); it stays listed only if saveBytes[6] is
            // nonzero or unlockAllLevels is set.
            if (saveBytes[6] == 0 && !unlockAllLevels) {
                removeItem(61, false);
            }
            setSoftKeys(2, 0, false);
        }
        if (phase == 3) {
            savedSelections[6] = menuSelection;
        }
        if (phase == 1) {
            if (!SoundManager.isSoundPlaying(0)
                    && !isEffectsOn() && isMusicOn()) {
                startSound(4);
            }
            if (justResumed) {
                startSound(4);
            }
            if (dialogAnswered) {
                dialogAnswered = false;
                needsRedraw = true;
                requestState(8);
            } else {
                handleMenuKeys();
                int key = findReleasedKey();
                if (key == 18 || key == 5
                        || key == 11) {
                    startSound(18);
                    // The item is compared with its top four bits cleared. Ids 59, 60 and 61 map
                    // to difficulty 1, 2 and 3; any other id keeps the previous difficulty.
                    if ((menuItems[menuSelection] & 0xfffffff) == 59) {
                        difficulty = 1;
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 60) {
                        difficulty = 2;
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 61) {
                        difficulty = 3;
                    }
                    if (menuMode == 2) {
                        writeSaveData();
                        currentString = lookupString(64);
                        // String ids follow the item ids, so difficulty 2 gives string 60.
                        String difficultyName = lookupString(59
                                + (difficulty - 1));
                        currentString = formatString(
                                currentString, new String[]{difficultyName});
                        dialogType = 0;
                        dialogId = -1;
                        dialogText = currentString;
                        dialogTextWidth = 148;
                        currentString = dialogText;
                        sprites[3].measureString(currentString);
                        needsRedraw = true;
                        dialogShown = true;
                    } else {
                        levelCounter = 0;
                        saveBytes[55] = 0;
                        writeSaveData();
                        checkpointReached = false;
                        checkpointPosition[0] = 0;
                        checkpointPosition[1] = 0;
                        loadingStyle = 1;
                        // Seeding from the running timer makes each new game differ with when it
                        // was started.
                        seedRandom(frameNumber);
                        entryAfterLoad = 17;
                        loadKind = 1;
                        requestState(4);
                    }
                } else if (key == 19) {
                    startSound(16);
                    if (menuMode == 2) {
                        requestState(8);
                    } else {
                        if (menuMode == 1) {
                            // The null test must come before saveBytes[10] so short-circuiting
                            // avoids indexing a missing array. With no usable save, difficulty
                            // falls back to 2.
                            if (difficulty < 1 || saveBytes == null
                                    || saveBytes[10] < 1) {
                                difficulty = 2;
                            } else {
                                difficulty = saveBytes[10];
                            }
                        }
                        savedSelections[0] = 0;
                        requestState(6);
                    }
                }
            }
        }
        // Drawing happens only when a redraw is pending or justResumed is set; clearing needsRedraw
        // afterwards skips repaints on idle frames.
        if (phase == 2 && (needsRedraw || justResumed)) {
            graphics.drawImage(images[1], 0, 0, 0);
            if (!dialogShown) {
                if (images[1] != null) {
                    sprites[9].drawFrame(graphics, 97,
                            88, 104, 0, 0, 0);
                } else {
                    sprites[9].drawFrame(graphics, 90,
                            88, 104, 0);
                }
                // The caption goes under sprite frame 90 at y 104 plus the frame's measured size.
                int textY = 104 + sprites[9].getOffsetY(90, 0);
                if (images[1] != null) {
                    drawLabel(2, 0, lookupString(58),
                            174, 2, 24);
                } else {
                    sprites[3].selectPalette(0);
                    sprites[3].drawString(graphics, lookupString(58),
                            88, textY, 3);
                }
                int menuY = 104 + sprites[9].getOffsetY(90, 2);
                drawMenu(graphics, menuY, 3, false);
            }
            needsRedraw = false;
        }
    }

    private void updateCredits(int phase) {
        if (phase == 0) {
            int x;
            if (currentScreen == 4) {
                loadTrack(4);
            }
            // When sound 4 is already playing, it is kept rather than stopped and restarted.
            boolean keepSound = playingSound[0] == 4;
            if (!keepSound) {
                stopCurrentSound();
            }
            startSound(4);
            // The background is loaded only once, from entry 1 of pack "/6". gc runs after the
            // load to free the decoded bytes early.
            if (images[1] == null) {
                loadArchive("/6");
                byte[] data = readEntry(1);
                images[1] = Image.createImage(data, 0, data.length);
                release();
                System.gc();
            }
            currentString = lookupString(164);
            currentString = formatString(
                    currentString, new String[]{
                        midlet.getAppProperty("MIDlet-Version"),
                        lookupString(165),
                        "\\0Kim Sample",
                        "\\0Pat Doe\n\\0Lee Roe\n\\0Sam Poe\n\\0Max Moe\n\\0Ray Fox\n\\0Dee Cox\n\\0Jo Kay\n\\0Ty Lux"
                    });
            setSoftKeys(2, -1, false);
            sprites[2].measureString(currentString);
            lineHeight = sprites[2].getLineHeight() + 2;
            infoText = currentString;
            // A group size of 99999 puts every line in one page, so paging steps by the whole
            // text.
            lineGroup = 99999;
            lineBreaks = sprites[2].layoutText(infoText, 154, lineGroup);
            // The first element of the layout result is the line count.
            textLineCount = lineBreaks[0];
            textFirstLine = 0;
            creditsScrollSpeed = 5;
            scrollY = 0;
            // Each line takes lineHeight + itemHeight + 2 pixels. With lineHeight 12 and
            // itemHeight 10 that is 24, so 20 lines give 480.
            scrollMax = (lineHeight + sprites[2].getSpacing() + 2)
                    * lineBreaks[0];
            // 3520 is 176 * 20, one int per pixel of a 176x20 strip.
            int[] fadeOut = new int[3520];
            int[] fadeIn = new int[3520];
            int offset = 0;

            // 176x20 alpha gradients, one fading out and one fading in
            for (int idx = 0; idx < 20; ++idx) {
                // idx 0..19 gives alpha 0..242, because 19 * 255 / 20 = 242.
                int alpha = idx * 255 / 20;
                // Subtraction binds tighter than the shift, so this is (255 - alpha) << 24: black
                // with falling opacity.
                int outColor = 255 - alpha << 24;
                int inColor = alpha << 24;

                for (x = 0; x < 176; ++x) {
                    fadeOut[offset + x] = outColor;
                    fadeIn[offset + x] = inColor;
                }

                offset += 176;
            }

            Image.createRGBImage(fadeOut, 176, 20, true);
            Image.createRGBImage(fadeIn, 176, 20, true);
        }

        if (phase == 3 && soundPlaying[0]) {
            int soundIdx = playingSound[0];
            if (soundTable[soundIdx][1] == 0) {
                stopCurrentSound();
            }
        }

        if (phase == 1) {
            if (!soundPlaying[0] && isMusicOn() && !isEffectsOn()) {
                startSound(4);
            }
            if (justResumed) {
                try {
                    // The 300 ms pause happens before the state change, while justResumed is set.
                    Thread.sleep(300L);
                } catch (Exception ignored) {
                }
                startSound(4);
            }
            // Speed returns to 5 every frame, so 10 or -10 applies only while a key is held.
            creditsScrollSpeed = 5;
            int key = findReleasedKey();
            if (dialogAnswered) {
                dialogAnswered = false;
                // 257 is the code passed to showMessage when key 19 is pressed with the bonus
                // unlocked; backing out of that menu leads to level 24.
                if (dialogId == 257) {
                    if (gameCompleted) {
                        gameCompleted = false;
                    }
                    secondaryLink = false;
                    requestState(24);
                    return;
                }

                if (gameCompleted) {
                    gameCompleted = false;
                    requestState(6);
                } else {
                    requestState(8);
                }
            } else {
                if (key == 19) {
                    if (bonusUnlocked) {
                        showMessage(257);
                        return;
                    }
                    startSound(16);
                    if (bonusUnlocked) {
                        if (gameCompleted) {
                            gameCompleted = false;
                        }
                        secondaryLink = false;
                        requestState(24);
                    } else {
                        if (gameCompleted) {
                            gameCompleted = false;
                            requestState(6);
                        } else {
                            requestState(8);
                        }
                    }
                } else if (isPressed(12)
                        || isPressed(4)) {
                    // Paging forward happens only if another page start lies before the line
                    // count.
                    if (textFirstLine + lineGroup < textLineCount) {
                        textFirstLine += lineGroup;
                        needsRedraw = true;
                    }
                    startSound(17);
                } else if (isPressed(10)
                        || isPressed(3)) {
                    // Paging back clamps at 0, and no redraw is requested when already at the
                    // start.
                    textFirstLine -= lineGroup;
                    if (textFirstLine < 0) {
                        textFirstLine = 0;
                    } else {
                        needsRedraw = true;
                    }
                    startSound(17);
                }

                if (isHeld(14)
                        || isHeld(2)) {
                    creditsScrollSpeed = 10;
                } else if (isHeld(8)
                        || isHeld(1)) {
                    creditsScrollSpeed = -10;
                }
            }
        }
        if (phase == 2) {
            // The canvas can be taller than the 208-pixel screen; the clip keeps the text that
            // enters at 208 off the rows below it.
            setScreenClip(0, 0, 176, 208);
            if (!dialogShown) {
                // Text is drawn at 208 - scrollY, so it enters from the bottom edge. The full
                // cycle is scrollMax plus two screen heights (416) plus two line heights; it wraps
                // in both directions.
                if (scrollY > scrollMax + 416
                        + (lineHeight << 1)) {
                    scrollY = 0;
                } else if (scrollY < 0) {
                    scrollY = scrollMax + 416
                            + (lineHeight << 1);
                } else {
                    scrollY += creditsScrollSpeed;
                }
                graphics.setColor(0);
                fillRectOnScreen(0, 0, 176, 208);
                int spacing = sprites[2].getSpacing();
                // Spacing is widened only for this draw and restored right after, so other text
                // drawn with sprites[2] keeps its normal spacing.
                sprites[2].setSpacing(spacing + 2);
                sprites[2].selectPalette(4);
                sprites[2].drawText(graphics, infoText, lineBreaks, 88,
                        208 - scrollY, 0, lineGroup, 17);
                sprites[2].setSpacing(spacing);
                graphics.setColor(0);
                // Black bands of 30 pixels at the top and bottom (178 + 30 = 208) hide the
                // scrolling text behind the title drawn at y 12.
                fillRectOnScreen(0, 0, 176, 30);
                fillRectOnScreen(0, 178,
                        176, 30);
                sprites[3].selectPalette(4);
                sprites[3].drawString(graphics, lookupString(53), 88, 12, 3);

            } else {
                graphics.setColor(0);
                fillRectOnScreen(0, 0, 176, 208);
            }

            // The clip is reset to the full 176x208 screen for whatever draws next.
            setScreenClip(0, 0, 176, 208);

        }
    }

    private void updatePlay(int phase)
    {
        if(phase == 0)
        {
            if(currentScreen == 10)
            {
                // On screen 10 an unfinished level only clears playFrozen, while a finished one
                // starts fade 6. Every other screen drops the reload sequence and its fade.
                if(!levelDone)
                    playFrozen = false;
                else
                    fadeMode = 6;
            } else
            {
                reloadStep = 0;
                fadeMode = -1;
                if(currentScreen == 4)
                    clearStats();
            }
            // Shift and marker offsets are zeroed only for input-locked or level 2/5 play, and
            // only when the level is done or the screen is 4.
            if((Unit.inputLocked || levelCounter == 2 || levelCounter == 5) && (levelDone || currentScreen == 4))
            {
                Unit.cursorOffsetX = 0;
                Unit.cursorOffsetY = 0;
                Unit.cursorScreenX = 0;
                Unit.cursorScreenY = 0;
            }
            setSoftKeys(-2, -2, false);
            loadKind = 4;
            // HUD change pattern used throughout: the text bar is flagged only while it shows,
            // and hudFlags = -1 marks every HUD part.
            if(isTextBarShown())
                dirtyFlags |= 0x100;
            hudFlags = -1;
        }
        if(phase == 1)
        {
            if(dialogAnswered)
            {
                dialogAnswered = false;
                // Dialog 79 is the one opened on death. Choice 1 stays in place, stopping the
                // current sound only when its soundTable entry [1] is 0. Any other choice resets the
                // menu, applies a pending checkpoint and goes to screen 4.
                if(dialogId == 79)
                {
                    if(dialogChoice == 1)
                    {
                        if(soundPlaying[0] && SoundManager.getCurrentSound() >= 0)
                        {
                            int slot = SoundManager.getCurrentSound();
                            if(soundTable[slot][1] == 0)
                                stopCurrentSound();
                        }
                        playFrozen = true;
                        return;
                    }
                    savedSelections[0] = 0;
                    loadingStyle = 3;
                    loadKind = 2;
                    entryAfterLoad = 6;
                    if(Unit.checkpointPending)
                    {
                        Unit.checkpoint = Unit.pendingCheckpoint;
                        Unit.checkpointPending = false;
                    }
                    stopCurrentSound();
                    requestState(4);
                    return;
                }
            } else
            {
                if(inputCooldown > 0)
                    inputCooldown--;
                // Precedence groups this as (key 19 with cooldown expired) or (justResumed while
                // neither playFrozen nor dialogShown). Either one opens screen 10.
                if(findFirstPressed() == 19 && inputCooldown <= 0 || justResumed && !playFrozen && !dialogShown)
                {
                    if(isTextBarShown())
                        dirtyFlags |= 0x100;
                    hudFlags = -1;
                    playFrozen = true;
                    clearKeyStates();
                    savedSelections[3] = 0;
                    requestState(10);
                    startSound(18);
                } else
                {
                    if(fastMove)
                    {
                        int newCamX = 0;
                        int newCamY = 0;
                        int step = cameraSpeed;
                        // Each direction is tested under both codes it can arrive as: 10/3 and
                        // 12/4 on X, 8/1 and 14/2 on Y. When both are held, the later test wins,
                        // so +X beats -X and +Y beats -Y.
                        if(isHeld(10) || isHeld(3))
                            newCamX = -step;
                        if(isHeld(12) || isHeld(4))
                            newCamX = step;
                        if(isHeld(8) || isHeld(1))
                            newCamY = -step;
                        if(isHeld(14) || isHeld(2))
                            newCamY = step;
                        // In fast-move mode the player and camera move together by cameraSpeed
                        // each frame. The level-bounds clamp is not applied here.
                        playerUnit.posX += newCamX;
                        playerUnit.posY += newCamY;
                        camera.posX += newCamX;
                        camera.posY += newCamY;
                        SoundManager.setScroll(fromFixed(camera.posX), fromFixed(camera.posY));
                    } else
                    {
                        int pressedKey = findReleasedKey();
                        if(findReleasedKey() == 18 && mode == 0 && currentEntry == 17)
                        {
                            Unit.swapMode = !Unit.swapMode;
                            playerUnit.refreshState();
                            if(isTextBarShown())
                                dirtyFlags |= 0x100;
                            hudFlags = -1;
                            // Leaving swap mode while linked clears the link and every carry flag,
                            // and returns the view to the player.
                            if(!Unit.swapMode && Unit.linked)
                            {
                                Unit.linked = !Unit.linked;
                                Unit.grabbing = false;
                                Unit.throwing = false;
                                cameraSettled = false;
                                viewTarget = playerUnit;
                                Unit.lifting = false;
                                Unit.dropping = false;
                            }
                            statusTimer = 30;
                            if((levelSettings.params[1] & 0xff) == 0)
                                startSound(17);
                        }
                        // The released key must equal 6 + promptKey, e.g. promptKey 1 is
                        // answered by key 7. A promptKey of 0 never matches.
                        if(promptKey > 0 && pressedKey == 6 + promptKey)
                        {
                            promptAnswered = true;
                            promptShown = false;
                        }
                        int moveResult = 0;
                        tickAccumulator += frameDelta;
                        if(tickAccumulator >= GameConstants.tickLength)
                        {
                            // Only the remainder carries over. At most one movement step runs per
                            // frame, even if frameDelta covered several tick lengths.
                            tickAccumulator %= GameConstants.tickLength;
                            moveResult = 1;
                        }
                        switch(mode)
                        {
                        case 0:
                            if(moveResult != 0)
                            {
                                if(pressedKey == 17)
                                    blinkPhase = !blinkPhase;
                                updateThreads();
                            }
                            break;

                        case 1:
                            if(isPressed(11) || isPressed(5))
                            {
                                // Each select press adds lineGroup. When the limit is reached
                                // it is backed off one step and the previous mode resumes. For
                                // example, limit 100 and target 20 reach 100 on the fifth press
                                // and settle at 80.
                                textFirstLine += lineGroup;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                            }
                            if(textFirstLine >= textLineCount)
                            {
                                textFirstLine -= lineGroup;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                                setMode(returnMode);
                            }
                            // Key states are cleared every frame in this mode, so each press is
                            // seen at most once.
                            clearKeyStates();
                            break;

                        case 2:
                            if(moveResult != 0)
                            {
                                updateThreads();
                                boolean finished = true;
                                for(int i = 0; i < cinematicThreadCount; i++)
                                    finished &= stepThread(cinematicThreadBase + i);
                                if(finished)
                                    endCinematic();
                            }
                            break;

                        case 3:
                            if(moveResult != 0)
                                resetHud();
                            if(isTextBarShown())
                                dirtyFlags |= 0x100;
                            hudFlags = -1;
                            break;

                        case 5:
                            if(entryTotal >= 1)
                            {
                                if(isPressed(8) || isPressed(1))
                                {
                                    // Selection wraps at both ends. With entryTotal below 1 the
                                    // menu ignores input.
                                    if(--selectedEntry < 0)
                                        selectedEntry = entryTotal - 1;
                                } else
                                if(isPressed(14) || isPressed(2))
                                {
                                    if(++selectedEntry >= entryTotal)
                                        selectedEntry = 0;
                                } else
                                if(isPressed(11) || isPressed(5))
                                {
                                    setMode(returnMode);
                                    dispatch(100, 0, entryTable[selectedEntry][1], -1, -1);
                                    clearKeyStates();
                                }
                            }
                            break;

                        case 7:
                        case 8:
                            cutsceneTimer++;
                            // 450 frames is a hard cap, so the cutscene ends even if
                            // activeTargets never clears. cutsceneTimer is not reset here.
                            if(activeTargets == 0 || cutsceneTimer > 450)
                            {
                                activeTargets = 0;
                                setMode(returnMode);
                            }
                            if(moveResult != 0)
                                updateThreads();
                            break;

                        case 11:
                            if(moveResult != 0)
                                updateThreads();
                            break;

                        default:
                            break;
                        }
                        // The camera follows only when bit 2 of playerUnit.stateFlags is clear and the
                        // mode is not 1, 5 or 9. Otherwise only the shake is applied.
                        if((playerUnit.stateFlags & 2) == 0 && mode != 1 && mode != 5 && mode != 9)
                        {
                            if(viewTarget != null)
                            {
                                int extraX = 0;
                                int extraY = 0;
                                if(playerUnit != null)
                                {
                                    // look ahead in the direction the player faces
                                    int itemDir = playerUnit.params[3] == 0 ? playerUnit.getDirection() : ((playerUnit.params[17] == 0) ? 0 : ((playerUnit.params[17] == 2) ? 2 : ((playerUnit.params[17] == 4) ? 4 : 6)));
                                    if(playerUnit.params[7] == 1)
                                        itemDir = 4;
                                    if(itemDir > 0 && itemDir < 4)
                                        extraX = GameConstants.lookAheadX << 8;
                                    else
                                    if(itemDir > 4 && itemDir < 8)
                                        extraX = -(GameConstants.lookAheadX << 8);
                                    if(itemDir >= 2 && itemDir <= 6)
                                    {
                                        if(itemDir > 2 && itemDir < 6)
                                            extraY = GameConstants.lookAheadY << 8;
                                    } else
                                    {
                                        extraY = -(GameConstants.lookAheadY << 8);
                                    }
                                }
                                int targetX;
                                int targetY;
                                if(Unit.linked)
                                {
                                    targetX = playerUnit.anchorRef.posX - viewX;
                                    targetY = playerUnit.anchorRef.posY - viewY;
                                    cameraSettled = false;
                                } else
                                if(playerUnit.parent != null)
                                {
                                    // Operator precedence makes this the sum shifted right by one,
                                    // i.e. the midpoint between the player and its parent, then
                                    // taken relative to the view offset.
                                    targetX = (playerUnit.posX + playerUnit.parent.posX >> 1) - viewX;
                                    targetY = (playerUnit.posY + playerUnit.parent.posY >> 1) - viewY;
                                } else
                                {
                                    targetX = (viewTarget.posX - viewX) + extraX;
                                    targetY = (viewTarget.posY - viewY) + extraY;
                                    if((levelSettings.params[1] & 0xff) != 0)
                                    {
                                        targetX = viewTarget.posX - viewX;
                                        // 15360 is 60 << 8, so the camera aims 60 pixels above the
                                        // target while the low byte of levelSettings.params[1] is
                                        // set.
                                        targetY = (viewTarget.posY - viewY) - 15360;
                                    }
                                }
                                if(cameraSettled)
                                {
                                    // The camera starts following again once the target drifts
                                    // more than 2560 (10 pixels) from where it settled, or when
                                    // the mode leaves 0.
                                    if(Math.abs(settledX - viewTarget.posX) > 2560 || Math.abs(settledY - viewTarget.posY) > 2560 || mode != 0)
                                        cameraSettled = false;
                                } else
                                {
                                    // In mode 2 the camera stays put, but the settle reference
                                    // still tracks the target.
                                    if(mode != 2)
                                        camera.moveTowards(targetX, targetY, GameConstants.cameraFollowSpeed);
                                    settledX = viewTarget.posX;
                                    settledY = viewTarget.posY;
                                    // In mode 0 a motionless player also counts as settled,
                                    // provided targetsInView[0] exists, even if the camera has not
                                    // reached the target.
                                    boolean atTarget = camera.posX == targetX && camera.posY == targetY || mode == 0 && playerUnit.velX == 0 && playerUnit.velY == 0 && Unit.targetsInView[0] != null;
                                    if((levelSettings.params[1] & 0xff) != 0)
                                        atTarget = camera.posX == targetX && camera.posY == targetY && playerUnit.state == 128;
                                    if(atTarget)
                                        cameraSettled = true;
                                }
                                if(regenDelay > 0)
                                    regenDelay--;
                                else
                                if(playerUnit.health < playerUnit.maxHealth && (playerUnit.state == 128 || playerUnit.state == 133 || playerUnit.state == 134) || playerUnit.params[7] == 1)
                                    playerUnit.heal(15);
                                if(!Unit.stealthMode)
                                    playerUnit.rechargeEnergy();
                                else
                                if(Unit.stealthMode)
                                    playerUnit.drainEnergy();
                                if(shakeTimer > 0)
                                {
                                    shakeTimer--;
                                    int randomResult;
                                    // The new shake direction never repeats the current one. A
                                    // roll equal to it is replaced by the opposite direction, e.g.
                                    // a roll of 1 against a current 1 gives 3.
                                    if((randomResult = randomRange(0, 4)) == shakeDirection)
                                        shakeDirection = (randomResult + 2) % 4;
                                    else
                                        shakeDirection = randomResult;
                                }
                                // keep the camera inside the level bounds
                                if(cameraBounds != null)
                                {
                                    if(camera.posX < cameraBounds.bounds[0])
                                        camera.posX = cameraBounds.bounds[0];
                                    else
                                    if(camera.posX + 45056 > cameraBounds.bounds[2])
                                        camera.posX = cameraBounds.bounds[2] - 45056;
                                    if(camera.posY < cameraBounds.bounds[1])
                                        camera.posY = cameraBounds.bounds[1];
                                    else
                                    if(camera.posY + 53248 > cameraBounds.bounds[3])
                                        camera.posY = cameraBounds.bounds[3] - 53248;
                                }
                                SoundManager.setScroll(fromFixed(camera.posX), fromFixed(camera.posY));
                                // Read back from SoundManager so the fixed-point camera matches the
                                // whole-pixel camera SoundManager holds. Any fraction is dropped, e.g.
                                // 0x2C80 becomes 0x2C00.
                                camera.posX = SoundManager.getScrollX() << 8;
                                camera.posY = SoundManager.getScrollY() << 8;
                                cameraRect[0] = SoundManager.getScrollX() << 8;
                                cameraRect[1] = SoundManager.getScrollY() << 8;
                                // The addition binds tighter than the shift, so this is (cameraX +
                                // 176) << 8: the right edge of the 176-pixel-wide view in
                                // 1/256-pixel units.
                                cameraRect[2] = SoundManager.getScrollX() + 176 << 8;
                                // Evaluates as (cameraY + 172) << 8. The 36-pixel HUD strip is
                                // taken off the 208-pixel height, matching the world clip of
                                // 0,36,176,172 used when drawing.
                                cameraRect[3] = SoundManager.getScrollY() + 208 - 36 << 8;
                            }
                        } else
                        if(shakeTimer > 0)
                        {
                            shakeTimer--;
                            int randomResult;
                            if((randomResult = randomRange(0, 4)) == shakeDirection)
                                shakeDirection = (randomResult + 2) % 4;
                            else
                                shakeDirection = randomResult;
                            SoundManager.setScroll(camera.posX >> 8, camera.posY >> 8);
                            camera.posX = SoundManager.getScrollX() << 8;
                            camera.posY = SoundManager.getScrollY() << 8;
                        }
                        if(playerUnit != null && spawningWaves)
                            Unit.spawnWave();
                        Unit.tick();
                        Unit.cleanup();
                        if(textAutoPaging)
                        {
                            // Counts down in frameDelta units. Each expiry adds one lineGroup
                            // and restarts the interval. On reaching the limit the last step is
                            // undone and the automatic paging stops.
                            if(autoPageCountdown > 0L)
                                autoPageCountdown -= frameDelta;
                            else
                            {
                                textFirstLine += lineGroup;
                                autoPageCountdown = autoPageInterval;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                            }
                            if(textFirstLine >= textLineCount)
                            {
                                textFirstLine -= lineGroup;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                                autoPageInterval = 0L;
                                autoPageCountdown = 0L;
                                textAutoPaging = false;
                            }
                        }
                    }
                    // reloadStep runs as a sequence. 1 starts fade 6. 2 waits for the fade
                    // to report -1, then moves to 3 and checks for death. 3 to 9 count up one per
                    // frame. 10 reloads the level. 11 waits for the fade-in, then returns to 0. A
                    // finished level entering at 0 steps to 1.
                    if(reloadStep > 0 || levelDone)
                        if(reloadStep == 1)
                        {
                            fadeMode = 6;
                            fadeStep = 12;
                            reloadStep = 2;
                        } else
                        if(reloadStep == 2)
                        {
                            if(fadeMode == -1)
                            {
                                fadeMode = 1;
                                reloadStep++;
                            }
                            // A dead player opens dialog 79 unless dialog 75 or 77 was answered
                            // with choice 1. Stats are kept only when the reload restores state.
                            if((dialogId != 75 && dialogId != 77 || dialogChoice != 1) && playerUnit != null && playerUnit.health <= 0)
                            {
                                showMessage(79, 1, false);
                                if(!checkpointReached)
                                    clearStats();
                            } else
                            {
                                dialogId = -1;
                            }
                        } else
                        if(reloadStep == 10)
                        {
                            // reload the current level
                            Unit savedCheckpoint = Unit.checkpointUnit;
                            cameraBounds = null;
                            markerHidden = false;
                            autoPageCountdown = 0L;
                            autoPageInterval = 0L;
                            textAutoPaging = false;
                            textFirstLine = 0;
                            textLineCount = 0;
                            infoText = null;
                            // Makes the next draw call return at once, so the frame right after
                            // the reload is not drawn.
                            skipNextPaint = true;
                            promptShown = false;
                            promptKey = 0;
                            promptAnswered = false;
                            bubbleTime = 0;
                            if(mode == 2)
                                endCinematic();
                            for(int i = 0; i < cinematicTrackCount; i++)
                                clearCinematicFlags(i);

                            dispatch(132, 0, 0, -1, -1);
                            // Failures from releaseAll or clearCaches are ignored so the reload
                            // continues.
                            try
                            {
                                Unit.releaseAll();
                                Unit.clearCaches();
                            }
                            catch(Exception e)
                            {
                            }
                            // With save data present, difficulty comes from saveBytes[10], and a
                            // stored 0 becomes 1.
                            if(saveBytes != null && (difficulty = saveBytes[10]) == 0)
                                difficulty++;
                            // Cleared so the level load creates a new playerUnit. The lines after
                            // refreshAll depend on playerUnit being set again.
                            playerUnit = null;
                            loadArchive(levelNames[levelCounter]);
                            byte buf1[] = readEntry(4);
                            loadScriptData(buf1);
                            closeStream();
                            System.gc();
                            Unit.refreshAll();
                            if(checkpointReached)
                            {
                                restoreState();
                                Unit.checkpointUnit = savedCheckpoint;
                            } else
                            {
                                checkpointPosition[0] = 0;
                                checkpointPosition[1] = 0;
                                Unit.spawnDefault();
                            }
                            // Counts the reloads that follow dialog 79.
                            if(dialogId == 79)
                                levelStats[3]++;
                            if(Unit.checkpointUnit != null)
                                Unit.currentList = Unit.checkpointUnit.listIndex;
                            else
                                Unit.currentList = 1;
                            // Moves the player into the checkpoint's layer, or layer 1 without a
                            // checkpoint. Unit.insertSorted returns the new list head, which is stored
                            // back.
                            playerUnit.unlinkFromList(playerUnit.listIndex);
                            Unit.units[Unit.currentList] = Unit.insertSorted(playerUnit, Unit.units[Unit.currentList]);
                            playerUnit.listIndex = Unit.currentList;
                            playFrozen = false;
                            System.gc();
                            fadeMode = 5;
                            fadeStep = 12;
                            reloadStep++;
                        } else
                        if(reloadStep == 11)
                        {
                            if(fadeMode == -1)
                                reloadStep = 0;
                        } else
                        {
                            reloadStep++;
                        }
                }
            }
        }
        if(phase == 2)
        {
            if(skipNextPaint)
            {
                skipNextPaint = false;
                return;
            }
            setScreenClip(0, 0, 176, 208);
            Unit.reorderByPosition();
            // cheat key sequences
            cheats:
            if(hasCheats)
            {
                int pressedKey;
                // A key of -1 means nothing was released and leaves progress alone. Any other
                // wrong key restarts the sequence from 0 without being rechecked as its first
                // element.
                if((pressedKey = findReleasedKey()) == invisibleSequence[invisibleProgress])
                {
                    if(++invisibleProgress == invisibleSequence.length)
                    {
                        invisibleProgress = 0;
                        invisibleCheat = !invisibleCheat;
                        hudText = "Invisible";
                        if(!invisibleCheat)
                            hudText += " disable";
                        statusTimer = 30;
                        // Completing the invisible sequence skips the other sequence check for
                        // this key.
                        break cheats;
                    }
                } else
                if(pressedKey != -1)
                    invisibleProgress = 0;
                if(pressedKey == cheatSequence[cheatProgress])
                {
                    if(++cheatProgress == cheatSequence.length)
                    {
                        cheatProgress = 0;
                        goldenCheat = !goldenCheat;
                    }
                } else
                if(pressedKey != -1)
                    cheatProgress = 0;
            }
            setScreenClip(0, 0, 176, 208);
            setScreenClip(0, 0, 176, 208);
            boolean hudSuppressed = mode == 9 || mode == 11 || hudHidden;
            // With params[21] == 1 the HUD is drawn after the actors, on top of them, instead
            // of before.
            if(!hudSuppressed && playerUnit.params[21] != 1)
                drawHud();
            // World actors are clipped to the area below the 36-pixel HUD strip.
            setScreenClip(0, 36, 176, 172);
            Unit.paintUnits();
            setScreenClip(0, 0, 176, 208);
            Unit.drawNotice();
            switch(mode)
            {
            case 5:
                drawEntryMenu();
                break;

            default:
                break;
            }
            if(playerUnit.params[21] == 1)
            {
                drawHud();
                if((hudFlags & 2) > 0)
                    drawHud();
                if((levelSettings.params[1] & 0xff) == 0 || !markerHidden)
                {
                    prepareMarker();
                    int markerX = Unit.cursorScreenX;
                    int markerY = Unit.cursorScreenY;
                    sprites[9].drawFrame(graphics, 129, markerX, markerY, 0);
                    setScreenClip(0, 0, 176, 208);
                }
            }
            if(bubbleAnim != null && promptShown)
            {
                clearScreen();
                playerUnit.sprite.flipFlags = playerUnit.flags;
                // The palette slot steps every 10 elapsed units, e.g. 25 gives slot 2.
                int palSlot = playerUnit.elapsed / 10;
                playerUnit.sprite.getSource().selectPalette(palSlot);
                playerUnit.sprite.paint();
                bubbleAnim.setPosition(playerUnit.anchorX, playerUnit.anchorY - 96);
                bubbleAnim.advance(frameDelta);
                bubbleAnim.paint();
                // Zeroing the timer keeps the timed bubble below from drawing a second time in the
                // same frame.
                bubbleTime = 0;
            }
            if(bubbleAnim != null && bubbleTime > 0)
            {
                bubbleTime -= frameDelta;
                bubbleAnim.setPosition(playerUnit.anchorX, playerUnit.anchorY - 96);
                bubbleAnim.advance(frameDelta);
                bubbleAnim.paint();
            }
            // The text bar is redrawn only when flagged, and the flag is cleared here.
            if(isTextBarShown() && (dirtyFlags & 0x100) > 0)
            {
                dirtyFlags &= ~0x100;
                sprites[9].drawFrame(graphics, 75, 88, 208, 0);
                int barTextX = sprites[9].getOffsetX(75, 0);
                int barTextY = sprites[9].getOffsetY(75, 0);
                barTextY += 208;
                barTextX += 88;
                sprites[2].selectPalette(0);
                sprites[2].drawText(graphics, infoText, lineBuffer, barTextX, barTextY, textFirstLine, lineGroup, 20);
                int iconX = sprites[9].getOffsetX(75, 1);
                int iconY = sprites[9].getOffsetY(75, 1);
                if(!textAutoPaging)
                    sprites[9].drawFrame(graphics, 171, iconX + 88, iconY + 208, 0);
            }
            switch(fadeMode)
            {
            // Mode 0 only marks the transition finished and skips the rest of the draw.
            case 0:
                fadeMode = -1;
                return;

            case 1:
                drawFade(graphics);
                return;

            case 5:
            case 6:
                // Modes 5 and 6 draw the fade once and finish at once. The step is zeroed right
                // after.
                fadeStep--;
                drawFade(graphics);
                fadeStep = 0;
                fadeMode = -1;
                hudFlags = -1;
                if(isTextBarShown())
                    dirtyFlags |= 0x100;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Darkens the screen for the fades of the level reload: a fade out (fadeMode 6) darkens
     * as fadeStep runs down from 12, a fade in (5) lightens, and in between (1) it stays black.
     */
    private static void drawFade(Graphics g) {
        int alpha = 255;
        if (fadeMode == 6) {
            alpha = 255 * (12 - fadeStep) / 12;
        } else if (fadeMode == 5) {
            alpha = 255 * fadeStep / 12;
        }
        fillPalette(alpha << 24);
        fillPattern(g, 0, 0, 176, 208);
    }

    /**
     * Works out the marker's screen position for this frame, after the camera has moved:
     * Unit.cursorOffsetX and Unit.cursorOffsetY hold the cursor's offset from playerUnit, and
     * Unit.cursorScreenY is screen y plus 36, as in the player's update.
     */
    private static void prepareMarker() {
        Unit.cursorScreenX = (playerUnit.posX + Unit.cursorOffsetX >> 8) - SoundManager.getScrollX();
        Unit.cursorScreenY = (playerUnit.posY + Unit.cursorOffsetY >> 8) - SoundManager.getScrollY() + 36;
    }

    /**
     * Starts the screen shake that the play update runs down: shakeDirection is the first
     * direction (0 to 3) and shakeTimer the number of frames. Unit.spawnExplosion asks for one when
     * it spawns an effect.
     */
    static void startShake(int direction, int frames) {
        shakeDirection = direction;
        shakeTimer = frames;
    }

    private static void updateLinkScreen(int phase)
    {
        if(phase == 0)
        {
            secretFound = false;
            stopCurrentSound();
            setSoftKeys(-1, -1, false);
            stopCurrentSound();
            images[1] = null;
            if(!secondaryLink)
            {
                // Linear search for saveBytes[0] in plainLoadingLanguages picks which loading
                // message is shown.
                byte b = saveBytes[0];
                byte buf[] = plainLoadingLanguages;
                boolean flag = false;
                int i = 0;
                do
                {
                    if(i >= buf.length)
                        break;
                    if(b == buf[i])
                    {
                        flag = true;
                        break;
                    }
                    i++;
                } while(true);
                if(flag)
                    LoadingScreen.showMessage("LOADING");
                else
                    LoadingScreen.showMessage(lookupString(0x21));
            } else
            {
                LoadingScreen.showBlank();
            }
        }
        if(phase == 1)
            if(secondaryLink)
            {
                LoadingScreen.tickProgress(26);
                LoadingScreen.showBlank();
                requestState(6);
                return;
            } else
            {
                // Keys map to the value passed to tickProgress, e.g. 2 or 14 gives 32. Unlisted
                // keys pass 0. Screen 6 follows once tickProgress returns true, with the keys
                // cleared so that the release of this press does not act on the main menu.
                int ch = findFirstPressed();
                int repeatDelay = 0;
                switch(ch)
                {
                case 2:
                case 14:
                    repeatDelay = 32;
                    break;

                case 8:
                case 1:
                    repeatDelay = 21;
                    break;

                case 10:
                case 3:
                    repeatDelay = 23;
                    break;

                case 12:
                case 4:
                    repeatDelay = 24;
                    break;

                case 18:
                case 11:
                case 5:
                    repeatDelay = 25;
                    break;

                case 19:
                    repeatDelay = 26;
                    break;
                }
                if(LoadingScreen.tickProgress(repeatDelay))
                {
                    clearKeyStates();
                    requestState(6);
                }
            }
        if(phase == 2)
            LoadingScreen.draw(graphics);
        if(phase == 3)
        {
            // Loaded once from entry 1 of pack "/6". The stream is closed before anything else
            // reads.
            if(images[1] == null)
            {
                loadArchive("/6");
                byte buf2[] = readEntry(1);
                images[1] = Image.createImage(buf2, 0, buf2.length);
                closeStream();
                System.gc();
            }
            // Sound 4 is played when music is on and effects are off.
            if(isMusicOn() && !isEffectsOn())
                startSound(4);
        }
    }

    GameController(Object midletObject, Object displayObject)
    {
        super();
        loopState = -1;
        painting = true;
        midlet = (MIDlet)midletObject;
        display = (Display)displayObject;
        initialize();
        gameActionMap = new Hashtable();
        keyMap = new Hashtable();
        // Raw key codes become internal codes: 48..57 are '0'..'9', 35 is '#' and 42 is '*'. The
        // negative codes come from keys outside the digit pad.
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        keyMap.put(new Integer(-6), new Integer(18));
        keyMap.put(new Integer(-7), new Integer(19));
        keyMap.put(new Integer(-8), new Integer(24));
        gameActionMap.put(new Integer(-5), new Integer(5));
        gameActionMap.put(new Integer(-1), new Integer(1));
        gameActionMap.put(new Integer(-2), new Integer(2));
        gameActionMap.put(new Integer(-3), new Integer(3));
        gameActionMap.put(new Integer(-4), new Integer(4));
        previousFrameStart = System.currentTimeMillis();
        lastTime = previousFrameStart;
        // Digits 2, 4, 6, 8 and 5 also report 8, 10, 12, 14 and 11, which is why the handlers test
        // two codes per direction.
        storeMapping(false, 50, 8);
        storeMapping(false, 52, 10);
        storeMapping(false, 54, 12);
        storeMapping(false, 56, 14);
        storeMapping(false, 53, 11);
        currentScreen = -1;
        requestedEntry = -1;
        stateChangePending = false;
        enterPending = true;
        frameNumber = 0;
        menuIndex = 0;
        currentEntry = 1;
    }

    /**
     * Readies the canvas for the loop that startGameThread starts (the constructor leaves loopState at
     * -1 for it): the save data is read, before the splash reads its language byte, state 1 is
     * requested and the canvas is made current. The constructor calls it and GloftGRFS calls it
     * again; once the save data is read the call does nothing, since a second setCurrent can make
     * the platform hide the canvas again (hideNotify pauses the game).
     */
    final void initialize() {
        if (saveBytes != null) {
            return;
        }
        try {
            readSaveData();
        } catch (Exception e) {
        }
        // A record of another size is rebuilt with its first 11 bytes kept, as patchSaveByte does.
        if (saveBytes.length != 69) {
            restoreSaveFallback();
        }
        requestState(1);
        enterFullScreen();
    }

    public final void showNotify()
    {
        resumeGame();
        // Any exception from dispatchState is caught, so showNotify always returns normally after
        // resumeGame.
        try
        {
            dispatchState(4);
        }
        catch(Exception ex)
        {
            String s = (new StringBuffer()).append("Exception when show Notify : ").append(ex).toString();
        }
    }

    //----------------------------------------------------------------
    // Reported when the screen is hidden
    //----------------------------------------------------------------
    public final void hideNotify() {
        // Exceptions from the state's hide handler are swallowed so hiding the screen always
        // completes.
        pauseGame();
        try {
            dispatchState(5);
        } catch (Exception e) {
            new StringBuffer().append("Exception when hide Notify : ").append(e);
        }
    }

    //----------------------------------------------------------------
    // Starts the game loop if it is not running
    //----------------------------------------------------------------
    protected final void startGameThread() {
        // loopState of 0 or more means the loop is already running, so a second show does not
        // start another.
        if (loopState >= 0) {
            return;
        }
        // The key arrays must exist before the loop starts, since paint and the key handlers index
        // them.
        frameKeys = new byte[keyCount];
        pendingKeys = new byte[keyCount];
        seedRandom(System.currentTimeMillis());
        loopState = 0;
        if (display != null) {
            display.callSerially(this);
        }

    }

    // pause the game and stop the sound
    //----------------------------------------------------------------

    protected static void pauseGame() {
        // Repeated calls do nothing, so sound is stopped only once per pause.
        if (!suspended) {
            suspended = true;
            SoundManager.stopAll();
        }
    }

    protected final void resumeGame() {
        if (suspended) {
            // All frame clocks restart here, so the time spent paused is not counted as one huge
            // frame.
            frameStart = previousFrameStart = lastTime = System.currentTimeMillis();
            suspended = false;
            enterFullScreen();
            // justResumed makes the next frame clear keys and redraw an open dialog in full.
            justResumed = true;
            if (!painting) {
                repaint();
            }
            clearKeyStates();
        }
    }

    //----------------------------------------------------------------
    // Called when the screen size is changed
    //----------------------------------------------------------------
    public final void sizeChanged(int w, int h) {
    }

    private void enterFullScreen() {
        setFullScreenMode(true);
        if ((display != null) && (display.getCurrent() != this)) {
            display.setCurrent(this);
        }
    }

    protected static final void stopGameThread() {
        // Takes effect on the next run call, which then shuts down.
        loopState = -1;
    }

    //----------------------------------------------------------------
    // Main game loop
    //----------------------------------------------------------------
    public final void run() {
        try {
            painting = false;
            // A negative loopState means stop. Control then falls through to release resources
            // and destroy the MIDlet.
            if (loopState >= 0) {
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                    justResumed = false;
                    long tempTime = System.currentTimeMillis();
                    // If the clock went backwards, lastTime is pulled back so the elapsed time is
                    // never negative.
                    lastTime = Math.min(lastTime, tempTime);
                    // The sleep pads each frame to at least minFrameTime ms and never below 1 ms.
                    // A 30 ms frame at 100 ms sleeps 70 ms.
                    Thread.sleep(Math.max((long) 1, minFrameTime - (tempTime - lastTime)));
                    lastTime = System.currentTimeMillis();
                } else {
                    lastTime = Math.min(lastTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
                // The loop continues by queueing itself on the display thread rather than looping
                // in place.
                display.callSerially(this);
                return;
            }
            // if the game is stopped then we will do the below
        } catch (Exception e) {
            loopState = -1;
        }
        // release the key and level arrays
        frameKeys = null;
        // References are dropped before gc and notifyDestroyed.
        pendingKeys = null;
        textEntries = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        // Blocks re-entry and painting while paused. run clears the painting flag before each
        // repaint.
        if (suspended || painting) {
            return;
        }
        painting = true;
        // Key slot encoding: 0 is idle, a positive value counts the frames the key has been held
        // (1 on the press frame), and a negative value marks a release not yet consumed. Game code
        // reads only the frameKeys snapshot taken here, so every state stays stable for a whole
        // frame.
        for (int z = 0; z < keyCount; z++) {
            frameKeys[z] = pendingKeys[z];
            if (pendingKeys[z] == 0) {
                continue;
            }
            if (pendingKeys[z] < 0) {
                pendingKeys[z] = 0; // set to 0
            } else if (pendingKeys[z] < 126) {
                // if this is the first detecting of active state.
                if (pendingKeys[z] == 1) {
                    lastKeyTime = frameStart;
                }
                // The increment stops at 126, so the count tops out at 127 and negating it still
                // fits in a byte.
                pendingKeys[z]++;
                // Slots 18 and up are one-shot. The snapshot sees 1 on the press frame, the slot
                // is then negated, so the next frame reports a release and the frame after clears
                // it, even while the key is still held.
                if (z >= 18) {
                    pendingKeys[z] = (byte) -pendingKeys[z];
                }
            }
        }
        if (bannerTimer > 0) {
            // Integer.MAX_VALUE keeps the banner up until it is cleared elsewhere. While any
            // banner shows, input is discarded every frame.
            if (bannerTimer != Integer.MAX_VALUE) {
                bannerTimer -= frameDelta;
            }
            clearKeyStates();
        }

        frameStart = System.currentTimeMillis();
        // A clock that runs backwards gives 0, and a long stall counts as at most one second.
        if ((frameDelta = (int) (frameStart - previousFrameStart)) < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        previousFrameStart = frameStart;
        accumulatedTime += frameDelta;
        frameTally++;

        try {
            graphics = g;
            if (justResumed) {
                clearKeyStates();
            }
            // From here on frameDelta is the fixed ScreenConstants.fixedFrameDelta, so game logic
            // steps by a constant amount. The measured time, clamped to 0..1000 ms, only feeds
            // accumulatedTime.
            frameDelta = ScreenConstants.fixedFrameDelta;

            // First frame of a new state: enter it, and drop the hover index to 9999 so no item
            // counts as hovered until input arrives.
            if (enterPending) {
                enterPending = false;
                dispatchState(0);
                hoverIndex = 9999;
                needsRedraw = true;
            }

            // cheat key sequences; a completed sequence ends the checks for this frame
            cheats:
            if (hasCheats) {
                // Cheat sequences advance only on key releases, and the highest-numbered released
                // key is the one used.
                int k = findReleasedKey();
                // A release that does not match resets that sequence, while a frame with no
                // release keeps its progress. Most effects apply only when currentEntry is 17.
                if (k == physSeq[physCursor]) {
                    physCursor++;
                    if (physCursor == physSeq.length) {
                        physCursor = 0;
                        if (currentEntry == 17) {
                            showPhysics = !showPhysics;
                            hudText = "Show Phy";
                            if (!showPhysics) {
                                hudText = new StringBuffer().append(hudText).append(" disable").toString();
                            }
                            statusTimer = 30;
                        }
                        // After a sequence completes, the rest are skipped this frame, so one
                        // release can finish at most one sequence.
                        break cheats;
                    }
                } else if (k != -1) {
                    physCursor = 0;
                }
                if (k == rectSeq[rectCursor]) {
                    rectCursor++;
                    if (rectCursor == rectSeq.length) {
                        rectCursor = 0;
                        if (currentEntry == 17) {
                            showRects = !showRects;
                            hudText = "Show Rect";
                            if (!showRects) {
                                hudText = new StringBuffer().append(hudText).append(" disable").toString();
                            }
                            statusTimer = 30;
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    rectCursor = 0;
                }
                if (k == levelCompleteSeq[levelCompleteCursor]) {
                    levelCompleteCursor++;
                    if (levelCompleteCursor == levelCompleteSeq.length) {
                        levelCompleteCursor = 0;
                        if (currentEntry == 17) {
                            hudText = "Level Complete";
                            statusTimer = 30;
                            if (selectedLevel < 6) {
                                dispatch(114, -1, 0, 0, 0);
                            } else {
                                dispatch(114, 50, 0, 0, 0);
                            }
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    levelCompleteCursor = 0;
                }
                if (k == levelFailSeq[levelFailCursor]) {
                    levelFailCursor++;
                    if (levelFailCursor == levelFailSeq.length) {
                        levelFailCursor = 0;
                        if (currentEntry == 17) {
                            hudText = "Level Failed";
                            statusTimer = 30;
                            Unit.stealthMode = false;
                            Unit.aimSteady = false;
                            Unit.aimLineShown = false;
                            dispatch(144, 0, 0, 0, 0);
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    levelFailCursor = 0;
                }
                if (k == goldenSeq[goldenCursor]) {
                    goldenCursor++;
                    if (goldenCursor == goldenSeq.length) {
                        goldenCursor = 0;
                        if (currentEntry == 17) {
                            goldenCheat = !goldenCheat;
                            hudText = "Golden";
                            if (!goldenCheat) {
                                hudText = new StringBuffer().append(hudText).append(" disable").toString();
                            }
                            statusTimer = 30;
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    goldenCursor = 0;
                }
                if (k == fastMoveSeq[fastMoveCursor]) {
                    fastMoveCursor++;
                    if (fastMoveCursor == fastMoveSeq.length) {
                        fastMoveCursor = 0;
                        if (currentEntry == 17) {
                            fastMove = !fastMove;
                            hudText = "Fast Move";
                            if (!fastMove) {
                                hudText = new StringBuffer().append(hudText).append(" disable").toString();
                            }
                            statusTimer = 30;
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    fastMoveCursor = 0;
                }
                if (k == heapSeq[heapCursor]) {
                    heapCursor++;
                    if (heapCursor == heapSeq.length) {
                        heapCursor = 0;
                        // The heap sequence cycles three states: FPS on, then heap on, then both
                        // off.
                        if (showFps) {
                            showHeap = true;
                            hudText = "Show Heap";
                            showFps = false;
                        } else if (showHeap) {
                            showHeap = false;
                            hudText = "Show FPS/ Heap disabled";
                        } else if (!showFps && !showHeap) {
                            showFps = true;
                            hudText = "Show FPS";
                        }
                        statusTimer = 30;
                        break cheats;
                    }
                } else if (k != -1) {
                    heapCursor = 0;
                }
                if (k == unlockSeq[unlockCursor]) {
                    unlockCursor++;
                    if (unlockCursor == unlockSeq.length) {
                        unlockCursor = 0;
                        unlockAllLevels = !unlockAllLevels;
                        if (currentEntry == 6) {
                            loadMainMenu();
                            needsRedraw = true;
                        } else if (currentEntry == 7) {
                            requestState(6);
                        }
                        hudText = "Unlock All Level";
                        if (!unlockAllLevels) {
                            hudText = new StringBuffer().append(hudText).append(" disable").toString();
                        }
                        statusTimer = 30;
                    }
                } else if (k != -1) {
                    unlockCursor = 0;
                }
            }
            if (dialogShown) {
                if (currentEntry == 6 || currentEntry == 8 || currentEntry == 14 || currentEntry == 13 || currentEntry == 18) {
                    if (justResumed) {
                        startSound(4);
                    } else if (!soundPlaying[0] && isMusicOn() && !isEffectsOn()) {
                        startSound(4);
                    }
                }
                int key = findReleasedKey();
                // dialogType 1 is a two-choice dialog and dialogChoice is the selected option. The key
                // pair that toggles it depends on whether images[1] is present, which also decides
                // whether the options sit side by side or stacked.
                if (dialogType == 1) {
                    if (images[1] != null) {
                        if (key == 3 || key == 10 || key == 4 || key == 12) {
                            startSound(17);
                            // Toggles between options 0 and 1 only.
                            dialogChoice = (dialogChoice + 1) % 2;
                            needsRedraw = true;
                        }
                    } else if (key == 2 || key == 14 || key == 1 || key == 8) {
                        startSound(17);
                        dialogChoice = (dialogChoice + 1) % 2;
                        needsRedraw = true;
                    }
                }
                // Confirming plays sound 16 for option 0 and sound 18 for option 1, then closes
                // the dialog.
                if (key == 18 || key == 5 || key == 11) {
                    if (dialogChoice == 0) {
                        startSound(16);
                    } else if (dialogChoice == 1) {
                        startSound(18);
                    }
                    dialogAnswered = true;
                    dialogShown = false;
                }
                if (dialogType == 1) {
                    // When dialogCancelable is set, key 19 closes the dialog with sound 16 and
                    // dialogChoice 2, a value the toggle never produces.
                    if (dialogCancelable && key == 19) {
                        startSound(16);
                        dialogAnswered = true;
                        dialogShown = false;
                        dialogChoice = 2;
                    }
                }
                // On the first frame after a resume, dialogChoice is reset to dialogDefaultChoice.
                if (justResumed) {
                    dialogChoice = dialogDefaultChoice;
                }
                if (needsRedraw || justResumed) {
                    dispatchState(2);
                    needsRedraw = false;
                    if (dialogShown) {
                        if (dialogType == 0) {
                            sprites[9].drawFrame(graphics, 90, 88, 114, 0);
                            if (currentString.equals(lookupString(257))) {
                                sprites[3].drawString(graphics, currentString, 88, 104, 3);
                            } else {
                                short[] adjust = sprites[3].layoutText(currentString, dialogTextWidth, 0);
                                sprites[3].drawText(graphics, currentString, adjust, 88, 104, 0, 5, 3);
                            }

                        } else if (dialogType == 1) {
                            if (images[1] == null) {
                                sprites[9].drawFrame(graphics, 90, 88, 104, 0);
                            }
                            sprites[3].selectPalette(0);
                            int height = (images[1] != null) ? sprites[9].getOffsetY(90, 6) : sprites[9].getOffsetY(90, 1);
                            short[] adjust = sprites[3].layoutText(currentString, dialogTextWidth, 0);
                            sprites[3].drawText(graphics, currentString, adjust, 88, height + 104, 0, 5, 3);
                            sprites[3].measureString(lookupString(6));
                            height = sprites[9].getOffsetY(90, 2);
                            if (images[1] != null) {
                                sprites[9].drawFrame(graphics, 148, 88 + ((dialogChoice == 0) ? 40 : -40), 104 + height, 3);
                            } else {

                                sprites[9].drawFrame(graphics, 147, 88, 104 + height + ((dialogChoice == 0) ? 20 : 0), 3);
                            }

                            sprites[3].selectPalette((dialogChoice == 1) ? 0 : 4);
                            height = sprites[9].getOffsetY(90, 2);
                            if (images[1] != null) {
                                sprites[3].drawString(graphics, lookupString(6), 48, 104 + height, 3);
                            } else {
                                sprites[3].drawString(graphics, lookupString(6), 88, 104 + height, 3);
                            }
                            sprites[3].selectPalette((dialogChoice == 0) ? 0 : 4);
                            if (images[1] != null) {
                                sprites[3].drawString(graphics, lookupString(7), 128, 104 + height, 3);
                            } else {
                                sprites[3].drawString(graphics, lookupString(7), 88, 104 + height + 20, 3);
                            }
                        }

                        // The dialog's soft-key layout is drawn with temporary settings, and the
                        // previous ones are then set again. setSoftKeys takes the right key first,
                        // so the saved left and right keys come back on the opposite sides.
                        int savedLeft = leftSoftKey;
                        int savedRight = rightSoftKey;
                        boolean savedBar = softKeyBar;
                        if (dialogType == 1) {
                            if (dialogCancelable) {
                                setSoftKeys(2, 0, false);
                            } else {
                                setSoftKeys(-1, 0, false);
                            }
                        } else {
                            setSoftKeys(-1, 1, false);
                        }
                        drawSoftKeys();
                        setSoftKeys(savedLeft, savedRight, savedBar);
                    }
                }
                // Keys are cleared when the dialog closed this frame, so the confirming key does
                // not also act on the screen underneath.
                if (!dialogShown) {
                    clearKeyStates();
                    dispatchState(1);
                }
            } else {
                dispatchState(1);
                // The update step may open the dialog, so drawing is checked again after it.
                if (!dialogShown) {
                    dispatchState(2);
                    drawSoftKeys();
                }
            }

            if (hasCheats) {
                if (showHeap) {
                    Runtime.getRuntime().freeMemory();
                    Runtime.getRuntime().totalMemory();
                    setScreenClip(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                }
                if (showFps) {
                    fpsCounter++;
                    long l = System.currentTimeMillis();
                    // fpsCounter restarts after each window longer than one second.
                    if (l - fpsWindowStart > 1000L) {
                        fpsCounter = 0;
                        fpsWindowStart = l;
                    }
                    setScreenClip(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                }
                if (hudText != null) {
                    // statusTimer counts frames, so a HUD message set to 30 lasts 30 paints.
                    if (statusTimer <= 0) {
                        hudText = null;
                    } else {
                        statusTimer--;
                        graphics.setColor(0xffffff);
                        drawString(hudText, 0, 69, 20);
                    }
                }
            }
            // A pending transition runs the old state's exit handler (3) at the end of this frame.
            // The enter handler (0) runs at the start of the next frame via enterPending, so exit
            // and enter never share a frame. The left state is kept in currentScreen.
            if (stateChangePending) {
                dispatchState(3);
                stateChangePending = false;
                enterPending = true;
                currentScreen = currentEntry;
                currentEntry = requestedEntry;
                requestedEntry = -1;
            }
            frameNumber++;
            elapsedTicks += frameDelta;
            updateSounds();
            try {
                Thread.sleep(5L);
            } catch (Exception exception2) {
            }
        } catch (Exception exception) {

            loopState = -1;
        }
        painting = false;
    }

    // marks a key as pressed
    protected final void keyPressed(int k) {
        byte byte0 = mapKey(k);
        if (pendingKeys == null) {
            return;
        }
        // A key already counted as held is ignored, so platform auto-repeat does not restart the
        // press.
        if (pendingKeys[byte0] > 0) {
            return;
        }
        // A release the game has not seen yet is dropped so the key can register a fresh press
        // (count 1).
        if (pendingKeys[byte0] < 0) {
            pendingKeys[byte0] = 0;
        }
        if (pendingKeys[byte0] < 126) {
            pendingKeys[byte0]++;
        }
    }

    protected final void keyReleased(int k) {
        byte byte0 = mapKey(k);
        if (pendingKeys == null) {
            return;
        }
        if (pendingKeys[byte0] > 0) {
            // Negating keeps the hold count's magnitude and lets paint report one release frame
            // before the slot returns to 0.
            pendingKeys[byte0] = (byte) -pendingKeys[byte0];
        }
    }

    private static void storeMapping(boolean flag, int i, int j) {
        // Any old mapping for key code i is replaced, so each code has one slot.
        Integer k = new Integer(i);
        if (keyMap.get(k) != null) {
            keyMap.remove(k);
        }
        keyMap.put(k, new Integer(j));
    }

    private static byte mapKey(int k) {
        Integer i = new Integer(k);
        // Before the key tables exist, every key maps to slot 0. Unmapped keys also land in slot
        // 0.
        if (keyMap == null) {
            return 0;
        }
        Integer mapped;
        // Entries stored by storeMapping take precedence over gameActionMap.
        if ((mapped = (Integer) keyMap.get(i)) != null) {
            return mapped.byteValue();
        }
        if ((mapped = (Integer) gameActionMap.get(i)) != null) {
            return mapped.byteValue();
        } else {
            return 0;
        }
    }

    public static void clearKeyStates() {
        if (frameKeys != null && pendingKeys != null) {
            for (int i = 0; i < keyCount; i++) {
                frameKeys[i] = 0;
                pendingKeys[i] = 0;
            }

        }
    }

    public static int lastPressedKey() {
        // Scans from the highest slot down, so the highest-numbered held key wins.
        for (int i = keyCount; --i >= 0;) {
            if (frameKeys[i] > 0) {
                return i;
            }
        }

        return -1;
    }

    public static boolean isHeld(int k) {
        if (frameKeys[k] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static int findFirstPressed() {
        for (int k = keyCount; --k >= 0;) {
            // Only keys in their press frame (count exactly 1) match, not keys held longer.
            if (frameKeys[k] == 1) {
                return k;
            }
        }

        return -1;
    }

    private static int findReleasedKey() {
        for (int k = keyCount; --k >= 0;) {
            if (frameKeys[k] < 0) {
                return k;
            }
        }

        return -1;
    }

    public static boolean isPressed(int k) {
        if (frameKeys[k] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isReleased(int k) {
        if (frameKeys[k] < 0) {
            return true;
        } else {
            return false;
        }
    }

    static final int toFixed(int i) {
        return i << 8;
    }

    static final int fromFixed(int i) {
        // Eight fractional bits, rounded half up: 384 (1.5) gives 2, -384 gives -1 because the
        // shift is arithmetic.
        return i + 128 >> 8;
    }

    private static void seedRandom(long l) {
        if (random == null) {
            random = new Random(l);
        } else {
            random.setSeed(l);
        }
    }

    static int randomRange(int i, int j) {
        if (j != i) {
            int k = random.nextInt();
            if (k < 0) {
                k = -k;
            }
            // When j > i the result lies in [i, j), and equal bounds return j.
            return i + k % (j - i);
        } else {
            return j;
        }
    }

    static final int scaleAngle(int i) {
        return i * angleScale / 360;
    }

    static final int cosine(int i) {
        return sine(quarterMark - i);
    }

    // table lookup folded by quadrant
    static int sine(int i) {
        int j;
        if (i < 0) {
            i = -i;
        }
        // The mask wraps the angle only when fullCycle is a power of two. sineTable must hold
        // quarterMark + 1 entries.
        j = i & fullCycle - 1;
        if (j <= quarterMark) {
            return sineTable[j];
        }
        if (j < halfMark) {
            return -sineTable[halfMark - j];
        }
        if (j <= threeQuarterMark) {
            return -sineTable[j - halfMark];
        } else {
            return sineTable[fullCycle - j];
        }
    }

    private static int tangent(int i) {
        int k = sine(i);
        // The result is cosine over sine scaled by 256. A zero sine gives Integer.MAX_VALUE in
        // place of the unbounded ratio.
        if (k == 0) {
            return 0x7fffffff;
        } else {
            return (cosine(i) << 8) / k;
        }
    }

    private static int binarySearchAngle(int i, int j, int k) {
        // Bisects until i and j are adjacent, assuming tangent rises across the range, then picks
        // the bound whose value k reaches.
        while (i + 1 < j) {
            int l = i + j >> 1;
            if (k > tangent(l)) {
                i = l;
            } else {
                j = l;
            }
        }
        if (k >= tangent(j)) {
            return j;
        } else {
            return i;
        }
    }

    static int atan2Table(int i, int j) {
        // The arc table is built once, on first use, with fixedOne + 1 entries.
        if (arcTable == null) {
            arcTable = new int[fixedOne + 1];
            for (int k = 0; k < fixedOne + 1; k++) {
                arcTable[k] = fixedOne > 0
                        ? (k > 0 ? binarySearchAngle(0, quarterMark, k * fixedOne / fixedOne) : k == 0 ? 0 : binarySearchAngle(threeQuarterMark, fullCycle, k * fixedOne / fixedOne))
                        : fixedOne == 0
                        ? (k > 0 ? quarterMark : k == 0 ? 0 : threeQuarterMark)
                        : (k > 0 ? binarySearchAngle(quarterMark, halfMark, k * fixedOne / fixedOne) : k == 0 ? halfMark : binarySearchAngle(halfMark, threeQuarterMark, k * fixedOne / fixedOne));
            }

        }
        // Handled first because the branches below divide by i. The zero vector returns 0.
        if (i == 0) {
            if (j > 0) {
                return quarterMark;
            }
            if (j == 0) {
                return 0;
            } else {
                return threeQuarterMark;
            }
        }
        if (i > 0) {
            if (j >= 0) {
                // Each octant divides the smaller magnitude by the larger, so the table index
                // stays within 0..fixedOne.
                if (i >= j) {
                    return arcTable[j * fixedOne / i];
                } else {
                    return quarterMark - arcTable[i * fixedOne / j];
                }
            }
            int j1 = -j;
            if (i >= j1) {
                return fullCycle - arcTable[j1 * fixedOne / i];
            } else {
                return threeQuarterMark + arcTable[i * fixedOne / j1];
            }
        }
        int k2 = -i;
        if (j >= 0) {
            if (k2 >= j) {
                return halfMark - arcTable[j * fixedOne / k2];
            } else {
                return quarterMark + arcTable[k2 * fixedOne / j];
            }
        }
        int k3 = -j;
        if (k2 >= k3) {
            return halfMark + arcTable[k3 * fixedOne / k2];
        } else {
            return threeQuarterMark - arcTable[k2 * fixedOne / k3];
        }
    }

    // fixed-point division rounded to nearest
    static final int divFixed(int i, int j) {
        // The quotient is computed with one extra bit, then +1 and >>1 round it to nearest.
        // 256/768 gives 170, then 171, then 85, about 0.332 in 8.8 form. The long keeps the shift
        // from overflowing for large i.
        return (int) (((long) i << 8 << 1) / j + 1L) >> 1;
    }

    static int sqrtFixed() {
        if (512 == fixedOne) {
            return 512;
        }
        long l = 512;
        long l1 = 0L;
        for (long l3 = 1 << 30; l3 >= 256L; l3 >>= 1) {
            long l2 = l1 + l3;
            if (l >= l2) {
                l -= l2;
                l1 = l2 + l3;
            }
            l <<= 1;
        }

        return (int) (l1 >> 12);
    }

    /**
     * 1/sqrt(2) in 8.8 fixed point (181): the share of a straight move that a diagonal move takes
     * on each axis (GameConstants.diagonalSpeed).
     */
    static int getScaleFactor() {
        return divFixed(toFixed(1), sqrtFixed());
    }

    // value times an 8.8 fixed-point factor, rounded
    static int scaleValue(int value, int factor) {
        return fromFixed(value * factor);
    }

    static final int absInt(int i) {
        return (i < 0) ? -i : i;
    }

    static final int minOf(int a, int b) {
        return (a < b) ? a : b;
    }

    static final int nonNegative(int i) {
        return (i >= 0) ? i : 0;
    }

    // reads the little-endian ints of the current chunk
    private static void readChunkTable() {
        // A chunk runs up to the next chunk start, and the last one runs to entryCount.
        int i = currentChunk == chunkCount - 1 ? entryCount - chunkStarts[currentChunk] : chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        entryOffsets = new int[i + 1];
        for (int j = 0; j < i + 1; j++)
        {
            // Four bytes per value, low byte first: 0x34, 0x12, 0, 0 reads as 0x1234.
            entryOffsets[j] = (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
        }

    }

    static final void loadArchive(String name) {
        GameController.streamKind = 1;
        // Reloading the same archive is skipped, which keeps its open stream and position.
        if (archiveName != null && name != null && name.compareTo(archiveName) == 0) {
            return;
        }
        GameController.closeStream();
        System.gc();
        archiveName = name;
        dataStream = GameController.openStream(name);
        entryCount = (short)GameController.readShort();
        // Header is the entry count, the chunk count, then each chunk's first entry index, all
        // little-endian.
        GameController.chunkStarts = new short[chunkCount = (short)GameController.readShort()];
        for (int i = 0; i < chunkCount; ++i) {
            GameController.chunkStarts[i] = (short)GameController.readShort();
        }
        GameController.currentChunk = 0;
        GameController.readChunkTable();
    }

    private static InputStream openStream(String name) {
        InputStream stream = null;
        if (GameController.streamKind == 3) {
            stream = new ByteArrayInputStream(null, 0, ((Object[]) null).length);
        } else if (GameController.streamKind == 2) {
        } else if (GameController.streamKind == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }

    static final void release() {
        GameController.closeStream();
        System.gc();
    }

    private static final void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            }
            catch (Exception exception) {}
            dataStream = null;
        }
        // A reopened stream starts at offset 0, so the position has to reset along with the
        // stream.
        dataPointer = 0;
    }

    // Positions the stream at the given entry, switching chunk files when needed,
    // and returns the entry's remaining length after its first byte.
    private static int seekEntry(int entryIndex) {
        int chunkId;
        // Walks back from the last chunk to the highest chunk whose first entry index is at most
        // entryIndex; with chunkStarts {0, 40, 90}, entry 55 lands in chunk 1 at delta 15.
        for (chunkId = chunkCount - 1; chunkId >= 0 && GameController.chunkStarts[chunkId] > entryIndex; --chunkId) {
        }
        if (GameController.currentChunk != chunkId) {
            GameController.currentChunk = chunkId;
            GameController.closeStream();
            System.gc();
            if (GameController.currentChunk == 0) {
                String name = archiveName;
                // Clearing archiveName stops loadArchive's same-name early return, so the main
                // file is really reopened and its header reread.
                archiveName = null;
                GameController.loadArchive(name);
            } else {
                // Every chunk after the first lives in its own resource named after the archive
                // plus "." and the chunk number.
                dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
                GameController.readChunkTable();
            }
        } else if (dataStream == null) {
            if (GameController.currentChunk == 0) {
                String name = archiveName;
                archiveName = null;
                GameController.loadArchive(name);
            } else {
                dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
            }
        }
        int delta = entryIndex - GameController.chunkStarts[GameController.currentChunk];
        // entryOffsets must hold one more item than the chunk has entries, since an entry's length
        // is the gap to the next offset.
        int pos = entryOffsets[delta];
        int length = entryOffsets[delta + 1] - entryOffsets[delta];
        // Streams only move forward, so a seek backwards reopens the current file and skips from
        // offset 0, while a seek forwards skips just the gap.
        if (dataPointer != pos) {
            if (dataPointer > pos) {
                GameController.closeStream();
                if (GameController.currentChunk == 0) {
                    dataStream = GameController.openStream(archiveName);
                } else {
                    dataStream = GameController.openStream(new StringBuffer().append(archiveName).append(".").append(GameController.currentChunk).toString());
                }
            } else {
                pos -= dataPointer;
            }
            GameController.skipBytes(pos);
        }
        // The first byte of each entry is taken off into lastByte, and the returned length no
        // longer counts it; an empty entry leaves lastByte unchanged.
        if (length > 0) {
            lastByte = GameController.readByte() & 0xFF;
            --length;
        }
        return length;
    }

    static final byte[] readEntry(int entryIndex) {
        int length = GameController.seekEntry(entryIndex);
        byte[] dst = new byte[length];
        GameController.readFully(dst, 0, dst.length);
        return dst;
    }

    /**
     * Content type for Manager.createPlayer from the type byte of a "/3" entry (lastByte): 1 is a
     * wave file; 0, the type the data uses, and any other value are MIDI.
     */
    static String mimeType(int type) {
        if (type == 1) {
            return "audio/x-wav";
        }
        return "audio/midi";
    }

    private static void skipBytes(int length) {
        int toSkip;
        if (length == 0) {
            return;
        }
        // Kind 3 streams skip directly; the others read into a 256-byte scratch buffer, which also
        // advances dataPointer through readFully.
        if (GameController.streamKind == 3) {
            dataPointer += length;
            try {
                while ((toSkip = length) > 0) {
                    length -= (int)dataStream.skip(toSkip);
                }
            }
            catch (Exception exception) {
                return;
            }
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while ((toSkip = length) > 256) {
            GameController.readFully(skipBuffer, 0, 256);
            length -= 256;
        }
        if (toSkip > 0) {
            GameController.readFully(skipBuffer, 0, toSkip);
        }
    }

    private static int readByte() {
        int inputByte = 0;
        try {
            inputByte = dataStream.read();
        }
        catch (Exception exception) {
            // empty catch block
        }
        ++dataPointer;
        return inputByte;
    }

    private static int readShort() {
        // Little-endian: bytes 0x34 then 0x12 give 0x1234.
        return GameController.readByte() & 0xFF | (GameController.readByte() & 0xFF) << 8;
    }

    private static int readFully(byte[] buffer, int offset, int toRead) {
        int fetched = 0;
        int remaining = toRead;
        try {
            while (remaining > 0) {
                int fetchedNow = dataStream.read(buffer, fetched, remaining);
                remaining -= fetchedNow;
                fetched += fetchedNow;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // dataPointer advances by the requested count whatever the stream delivered, so later
        // seeks assume the read succeeded in full.
        dataPointer += toRead;
        return toRead;
    }

    private static Object readObject(int entryIndex) {
        GameController.seekEntry(entryIndex);
        bytesRead = 0;
        Object object = GameController.readValue(dataStream);
        // readValue reads the stream directly rather than through readByte, so its private counter
        // is added here to keep dataPointer matching the real stream position.
        dataPointer += bytesRead;
        return object;
    }

    static String getText(int i) {
        // Indices past the end of the loaded texts give "" rather than an exception.
        if (i >= textEntries.length) {
            return "";
        }
        String string = "";
        try {
            string = new String(textEntries[i], "UTF-8");
        }
        catch (Exception exception) {
            // empty catch block
        }
        return string;
    }

    static final int getScreenWidth() {
        return FrameSource.width;
    }

    static final int getScreenHeight() {
        return FrameSource.height;
    }

    static final void collectGarbage() {
        System.gc();
    }

    static final void setColor(int color) {
        graphics.setColor(color);
    }

    private static void setRgbColor(Graphics graphics, int r, int g, int b) {
        graphics.setColor(r << 16 | g << 8 | b);
    }

    static final void setScreenClip(int x, int y, int width, int height) {
        GameController.setClipRect(graphics, x, y, width, height);
    }

    static final int getClipX(Graphics graphics) {
        return graphics.getClipX();
    }

    static final int getClipY(Graphics graphics) {
        return graphics.getClipY();
    }

    static final int getClipWidth(Graphics graphics) {
        return graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics) {
        return graphics.getClipHeight();
    }

    static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics graphics) {
        return graphics != null;
    }

    static final void drawLineOnScreen(int x1, int y1, int x2, int y2) {
        GameController.drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void fillRectOnScreen(int x, int y, int width, int height) {
        GameController.fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    static final void drawRectOnScreen(int x, int y, int width, int height) {
        GameController.drawRect(graphics, x, y, width, height);
    }

    static final void drawRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    static final void fillArc(Graphics graphics, int x, int y, int width, int height, int arcStart, int arcSweep) {
        graphics.fillArc(x, y, width, height, arcStart, arcSweep);
    }

    static final void drawArc(Graphics graphics, int x, int y, int width, int height, int arcStart, int arcSweep) {
        graphics.drawArc(x, y, width, height, arcStart, arcSweep);
    }

    static final void drawString(String text, int x, int y, int anchor) {
        int a = anchor;
        // MIDP rejects VCENTER (2) for text, so it is swapped for BASELINE (0x40) rather than
        // letting drawString throw.
        if ((anchor & 2) != 0) {
            a &= 0xFFFFFFFD;
            a |= 0x40;
        }
        try {
            graphics.drawString(text, x, y, a);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final void drawImage(Graphics graphics, Image image, int x, int y) {
        try {
            // Anchor 20 is TOP | LEFT, so x and y give the image's top-left corner.
            graphics.drawImage(image, x, y, 20);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    static final void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameController.drawTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    static final void drawTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        // The outline is drawn before the fill so the edges are covered even where fillTriangle
        // leaves out boundary pixels.
        GameController.drawLine(graphics, x1, y1, x2, y2);
        GameController.drawLine(graphics, x1, y1, x3, y3);
        GameController.drawLine(graphics, x3, y3, x2, y2);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void drawRgb(Graphics graphics, int[] rgbData, int scanlength, int x, int y, int width, int height) {
        GameController.drawRgbTransformed(graphics, rgbData, scanlength, x, y, width, height, true, true, 0);
    }

    static final void drawRgbTransformed(Graphics graphics, int[] rgbData, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean keepTransform, int transform) {
        if (transform != 0) {
            int savedWidth = 0;
            // Transform bit 4 swaps the axes, so width and height are traded to give the pixel
            // data's size as drawRGB will draw it after the transform.
            if ((transform & 4) != 0) {
                savedWidth = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgbData = FrameSource.transformPixels(rgbData, width, height, transform);
            if ((transform & 4) != 0) {
                height = savedWidth;
            }
        }
        graphics.drawRGB(rgbData, 0, scanlength, x, y, width, height, processAlpha);
    }

    static short readShortAt(byte[] buffer, int offset) {
        // Little-endian and signed: bytes 0xFE, 0xFF give -2.
        return (short)(buffer[offset++] & 0xFF | (buffer[offset] & 0xFF) << 8);
    }

    private static void copyArray(Object source, Object target, int length) {
        System.arraycopy(source, 0, target, 0, length);
    }

    // Reads a tagged value: the low three bits of the header pick the array kind,
    // bit 3 a two-byte length, the high bits the element width or nesting depth.
    private static Object readValue(InputStream in) {
        Object object = null;
        try {
            int i;
            int count;
            int header = GameController.readUnsignedByte(in);
            int bitSize = header >> 4;
            int typeSel = header & 7;
            if ((header & 8) != 0) {
                count = GameController.readUnsignedShort(in);
            } else {
                count = GameController.readUnsignedByte(in);
            }
            switch (typeSel) {
                case 0: {
                    byte[] bytes = new byte[count];
                    i = 0;
                    while (i < count) {
                        bytes[i] = (byte)GameController.readUnsignedByte(in);
                        ++i;
                    }
                    return bytes;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (bitSize == 0) {
                        i = 0;
                        while (i < count) {
                            // With bitSize 0 the stored byte is sign-extended, so 0xFF becomes -1.
                            shorts[i] = (byte)GameController.readUnsignedByte(in);
                            ++i;
                        }
                    } else {
                        i = 0;
                        while (i < count) {
                            shorts[i] = (short)GameController.readUnsignedShort(in);
                            ++i;
                        }
                    }
                    return shorts;
                }
                case 2: {
                    int[] result = new int[count];
                    if (bitSize == 0) {
                        i = 0;
                        while (i < count) {
                            result[i] = (byte)GameController.readUnsignedByte(in);
                            ++i;
                        }
                    } else if (bitSize == 1) {
                        i = 0;
                        while (i < count) {
                            result[i] = (short)GameController.readUnsignedShort(in);
                            ++i;
                        }
                    } else {
                        i = 0;
                        while (i < count) {
                            result[i] = GameController.readInt(in);
                            ++i;
                        }
                    }
                    return result;
                }
            }
            Object[] array;
            // Kinds 3 to 7 are arrays of arrays: the low two bits pick byte, short or int (3 also
            // means int), bitSize 2 means two levels, any other bitSize three.
            switch (typeSel & 3) {
                case 0: {
                    array = bitSize == 2 ? (Object[])new byte[count][] : (Object[])new byte[count][][];
                    break;
                }
                case 1: {
                    array = bitSize == 2 ? (Object[])new short[count][] : (Object[])new short[count][][];
                    break;
                }
                default: {
                    array = bitSize == 2 ? (Object[])new int[count][] : (Object[])new int[count][][];
                }
            }
            i = 0;
            while (i < count) {
                array[i] = GameController.readValue(in);
                ++i;
            }
            return array;
        }
        catch (Exception exception) {
            return object;
        }
    }

    private static int readUnsignedByte(InputStream in) throws IOException {
        int value;
        // Only bytes actually read are counted; at end of stream -1 is returned, which the
        // multi-byte readers below mask into 0xFF.
        if ((value = in.read()) >= 0) {
            ++bytesRead;
        }
        return value;
    }

    private static int readUnsignedShort(InputStream in) throws IOException {
        return GameController.readUnsignedByte(in) & 0xFF | (GameController.readUnsignedByte(in) & 0xFF) << 8;
    }

    private static int readInt(InputStream in) throws IOException {
        return GameController.readUnsignedByte(in) & 0xFF | (GameController.readUnsignedByte(in) & 0xFF) << 8 | (GameController.readUnsignedByte(in) & 0xFF) << 16 | (GameController.readUnsignedByte(in) & 0xFF) << 24;
    }

    private static int readStreamFully(InputStream stream, byte[] buffer, int offset, int length) {
        int read = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int r = stream.read(buffer, read, remaining);
                remaining -= r;
                read += r;
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
        // The requested length is counted even if the stream ran short, matching how readFully
        // handles dataPointer.
        bytesRead += length;
        return length;
    }

    private static String getLocaleCode(int locale) {
        switch (locale) {
            case 0: {
                return "EN";
            }
            case 1: {
                return "DE";
            }
            case 2: {
                return "FR";
            }
            case 3: {
                return "IT";
            }
            case 4: {
                return "ES";
            }
            case 5: {
                return "BR";
            }
            case 6: {
                return "PT";
            }
            case 7: {
                return "JP";
            }
            case 8: {
                return "CN";
            }
            case 9: {
                return "KR";
            }
            case 10: {
                return "RU";
            }
            case 11: {
                return "TR";
            }
            case 12: {
                return "PL";
            }
            case 13: {
                return "CZ";
            }
            case 14: {
                return "NL";
            }
            case 15: {
                return "TH";
            }
            case 16: {
                return "VI";
            }
            case 17: {
                return "AR";
            }
        }
        return null;
    }

    // Reads a string table: entry count, end offsets, then the packed bytes.
    private static int readTable(InputStream stream) {
        try {
            tableOffsets = new int[(tableCount = GameController.readInt(stream)) + 1];
            for (int i = 1; i < tableCount + 1; ++i) {
                tableOffsets[i] = GameController.readInt(stream);
            }
            tableData = new byte[tableOffsets[tableCount]];
            GameController.readStreamFully(stream, tableData, 0, tableData.length);
        }
        catch (Exception exception) {
            // empty catch block
        }
        return (tableCount + 1 << 2) + tableData.length;
    }

    private static void appendTable(String name, int i, int entryIndex) {
        GameController.clearTable();
        GameController.loadArchive(name);
        GameController.seekEntry(1);
        // readTable goes round readByte, so the bytes it took are added to dataPointer here before
        // the next seek.
        dataPointer += GameController.readTable(dataStream);
        int firstCount = tableCount;
        int[] firstOffsets = tableOffsets;
        byte[] firstData = tableData;
        GameController.clearTable();
        GameController.seekEntry(entryIndex);
        dataPointer += GameController.readTable(dataStream);
        int secondCount = tableCount;
        int[] secondOffsets = tableOffsets;
        byte[] secondData = tableData;
        // Shifts the second table's offsets past the first table's data: first {0,4,10} and second
        // {0,3,7} merge into {0,4,10,13,17}.
        for (int j = 1; j < secondCount + 1; ++j) {
            secondOffsets[j] += firstOffsets[firstCount];
        }
        GameController.clearTable();
        GameController.closeStream();
        System.gc();
        tableCount = firstCount + secondCount;
        tableOffsets = new int[tableCount + 1];
        System.arraycopy(firstOffsets, 0, tableOffsets, 0, firstOffsets.length);
        // Index 0 of the second table is skipped because it would repeat the first table's end
        // offset.
        System.arraycopy(secondOffsets, 1, tableOffsets, firstOffsets.length, secondOffsets.length - 1);
        tableData = new byte[tableOffsets[tableCount]];
        System.arraycopy(firstData, 0, tableData, 0, firstData.length);
        System.arraycopy(secondData, 0, tableData, firstData.length, secondData.length);
    }

    private static String decodeUtf8(byte[] src, int offset, int length) {
        char[] dst = new char[length];
        int j = 0;
        int i = offset;
        int end = offset + length;
        // Only 1-, 2- and 3-byte sequences are decoded; any other lead byte or a cut-off sequence
        // makes the whole string "". The char buffer can use the byte length because no sequence
        // yields more chars than bytes.
        while (i < end) {
            if ((src[i] & 0x80) == 0) {
                dst[j++] = (char)src[i++];
                continue;
            }
            if ((src[i] & 0xE0) == 224 && i + 2 < end && (src[i + 1] & 0xC0) == 128 && (src[i + 2] & 0xC0) == 128) {
                dst[j++] = (char)((src[i] & 0xF) << 12 | (src[i + 1] & 0x3F) << 6 | src[i + 2] & 0x3F);
                i += 3;
                continue;
            }
            if ((src[i] & 0xC0) != 192 || i + 1 >= end || (src[i + 1] & 0xC0) != 128) {
                return "";
            }
            dst[j++] = (char)((src[i] & 0x1F) << 6 | src[i + 1] & 0x3F);
            i += 2;
        }
        return new String(dst, 0, j);
    }

    private static String getEntryString(int index) {
        try {
            int length;
            String result;
            // An entry with no bytes yields null, not an empty string.
            if ((length = tableOffsets[index + 1] - tableOffsets[index]) == 0) {
                return null;
            }
            // Encodings other than UTF-8 go through the platform decoder; any failure there also
            // yields null.
            if (!encoding.equals("UTF-8")) {
                result = new String(tableData, tableOffsets[index], length, encoding);
            } else {
                result = GameController.decodeUtf8(tableData, tableOffsets[index], length);
            }
            return result;
        }
        catch (Exception exception) {
            return null;
        }
    }

    private static void clearTable() {
        tableOffsets = null;
        tableData = null;
        tableCount = 0;
    }

    private static void closeRecordStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException recordStoreException) {
            // empty catch block
        }
        recordStore = null;
    }

    private static void openRecordStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        String defaultText = "";
        byte[] defaultValue = null;
        if (!"".equals(defaultText)) {
            defaultValue = defaultText.getBytes();
        }
        return GameController.readRecord(name, defaultValue);
    }

    private static byte[] readRecord(String name, byte[] defaultValue) {
        byte[] result = null;
        try {
            GameController.openRecordStore(name);
            // Only record 1 is used; an empty store or any store error gives null, and the store
            // is always closed afterwards.
            if (recordStore.getNumRecords() > 0) {
                result = recordStore.getRecord(1);
            }
        }
        catch (RecordStoreException recordStoreException) {
            result = null;
        }
        GameController.closeRecordStore();
        return result;
    }

    private static void saveRecord(String name, byte[] data) {
        int length = data.length;
        try {
            GameController.openRecordStore(name);
            // Record 1 is overwritten when it exists, otherwise added, which makes it record 1 of
            // a new store. openRecordStore creates missing stores.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException recordStoreException) {
            // empty catch block
        }
        GameController.closeRecordStore();
    }

    public static void fillPalette(int color) {
        if (paletteColors == null) {
            paletteColors = new int[1];
            paletteBuffers = new int[1][];
        }
        int index = -1;
        // A colour already in the palette is reused without refilling its 256-entry buffer.
        for (int i = 0; i < paletteColors.length; ++i) {
            if (paletteColors[i] != color) continue;
            index = i;
            break;
        }
        if (index == -1 || paletteBuffers[index] == null) {
            index = 0;
            ++paletteIndex;
            paletteColors[index] = color;
            if (paletteBuffers[index] == null) {
                paletteBuffers[index] = new int[256];
            }
            // 256 entries make one 16x16 tile of a single colour for fillPattern.
            int remaining = 256;
            while (remaining > 0) {
                int slot = --remaining;
                paletteBuffers[index][slot] = color;
            }
        }
        paletteIndex = index;
    }

    public static void fillPattern(Graphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // The fill rectangle is cut to the current clip; if nothing is left, nothing is drawn and
        // the clip stays unchanged.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int right = x + width < clipX + clipWidth ? x + width : clipX + clipWidth;
        int bottom = y + height < clipY + clipHeight ? y + height : clipY + clipHeight;
        int visibleWidth = right - left;
        int visibleHeight = bottom - top;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return;
        }
        // The clip set here trims the 16x16 tiles that overhang the right and bottom edges. The
        // caller's clip is restored at the end.
        GameController.setClipRect(graphics, left, top, visibleWidth, visibleHeight);
        // Under 256 pixels the whole area fits in one pass over the buffer with scanlength equal
        // to its width, e.g. 10x20 reads 200 entries.
        if (visibleWidth * visibleHeight < 256) {
            GameController.drawRgb(graphics, GameController.paletteBuffers[GameController.paletteIndex], visibleWidth, left, top, visibleWidth, visibleHeight);
        } else {
            // cover the area with 16x16 tiles of the current palette buffer
            for (int cx = left; cx < left + visibleWidth; cx += 16) {
                for (int cy = top; cy < top + visibleHeight; cy += 16) {
                    GameController.drawRgb(graphics, GameController.paletteBuffers[GameController.paletteIndex], 16, cx, cy, 16, 16);
                }
            }
        }
        GameController.setClipRect(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void fillGradient(Graphics graphics, int x, int y, int width, int height, int topColor, int bottomColor, int direction) {
        // Channels are held in 16.16 fixed point so fractional steps add up: red 0 to 255 over 256
        // columns steps 65536, one level per line.
        int r1 = (topColor >> 16 & 0xFF) << 16;
        int g1 = (topColor >> 8 & 0xFF) << 16;
        int b1 = (topColor & 0xFF) << 16;
        int r2 = (bottomColor >> 16 & 0xFF) << 16;
        int g2 = (bottomColor >> 8 & 0xFF) << 16;
        int b2 = (bottomColor & 0xFF) << 16;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int endX = x + width - 1;
        int endY = y + height - 1;
        int cr = r1;
        int cg = g1;
        int cb = b1;
        // Direction 4 runs right to left, 8 left to right, 16 bottom to top, 32 top to bottom,
        // always starting with topColor. Any other value draws nothing.
        if (direction == 4) {
            int stepR = dr / (endX - x);
            int stepG = dg / (endX - x);
            int stepB = db / (endX - x);
            for (int px = endX; px >= x; --px) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, px, y, px, endY);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 8) {
            int stepR = dr / (endX - x);
            int stepG = dg / (endX - x);
            int stepB = db / (endX - x);
            for (int px = x; px <= endX; ++px) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, px, y, px, endY);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 16) {
            int stepR = dr / (endY - y);
            int stepG = dg / (endY - y);
            int stepB = db / (endY - y);
            for (int py = endY; py >= y; --py) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, x, py, endX, py);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        } else if (direction == 32) {
            int stepR = dr / (endY - y);
            int stepG = dg / (endY - y);
            int stepB = db / (endY - y);
            for (int py = y; py <= endY; ++py) {
                GameController.setRgbColor(graphics, cr >> 16, cg >> 16, cb >> 16);
                GameController.drawLine(graphics, x, py, endX, py);
                cr += stepR;
                cg += stepG;
                cb += stepB;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    protected final void pointerReleased(int x, int y) {
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }
}
