import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas is also the frame loop, and all game state is static, so there is one controller per
 * MIDlet.
 */
public final class GameController extends Canvas implements GameConstants, Runnable {
    private static int minFrameRate = 100;
    public static int currentScreen;
    public static Graphics graphics = null; // graphics of the frame being painted
    private static int currentEntry;
    private static int autoTransitionTarget;
    private static boolean hasSaveData;
    private static boolean ready;
    public static int frameCount2;
    private static int elapsedTicks;
    private static int cursorX;
    private static int cursorY;
    private static boolean fireHeld;
    private static boolean backPressed;
    private static int eventArg;
    private static boolean muted;
    private static int savedScroll;
    private static int fontScale;
    private static int hoverIndex;
    private static int[] intTable;
    private static int[] intBuffer;
    private static int[] intValues;
    private static int[] intList;
    private static int[] intSlots;
    private static boolean[] hasSave;
    private static byte[] byteTable;
    private static boolean[] flagTable;
    private static byte[] byteBuffer;
    private static byte[] byteValues;
    private static Unit[] units;
    private static short[] shortTable;
    private static boolean bgDrawn;
    private static String hudText;
    private static boolean dataLoaded;
    private static boolean active2;
    private static boolean showFps;
    public static boolean soundOn;
    public static boolean musicOn;
    private static int fpsCounter;
    private static long elapsedTime2;
    private static int statusTimer;
    private static int fastMoveCursor;
    private static int[] fastMoveSeq;
    private static int[] unlockSeq;
    private static int[] levelCompleteSeq;
    private static int levelFailCursor;
    private static int[] levelFailSeq;
    private static int[] goldenSeq;
    private static int[] heapSeq;
    private static int[] rectSeq;
    private static int[] physSeq;
    private static long savedTime;
    private static boolean stateFlag;
    public static boolean optionEnabled;
    public static Sprite[] sprites;
    private static Sprite activeSprite;
    private static String currentString;
    public static boolean extraOption;
    public static boolean otherOption;
    public static String statusMessage;
    private static boolean hasCheats;
    private static String labelText;
    private static String captionText;
    public static final String[] textTable;
    private static boolean needsRedraw;
    private static Display display;
    private static MIDlet midlet;
    private static int maxScroll;
    private static int physCursor;
    private static int rectCursor;
    private static int bannerTimer;
    public static boolean cinematicRunning;
    private static int menuKind;
    private static Image[] images;
    private static boolean hardMode;
    private static boolean painting;
    static final int tileSize;
    private static int[] offsetTable;
    private static int heapCursor;
    private static int levelCompleteCursor;
    private static int goldenCursor;
    private static int unlockCursor;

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
    protected final void showNotify2() {
        // pendingAction of 0 or more means the loop is already running, so a second show does not
        // start another.
        if (pendingAction >= 0) {
            return;
        }
        // The key arrays must exist before the loop starts, since paint and the key handlers index
        // them.
        prevKeys = new byte[keyCount];
        pendingKeys = new byte[keyCount];
        seedRandom(System.currentTimeMillis());
        pendingAction = 0;
        if (display != null) {
            display.callSerially(this);
        }

    }

    // pause the game and stop the sound
    //----------------------------------------------------------------
    static boolean suspended = false;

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
            startTime2 = startTime3 = lastTime = System.currentTimeMillis();
            suspended = false;
            enterFullScreen();
            // delayNext makes the next frame clear keys and redraw an open dialog in full.
            delayNext = true;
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
        pendingAction = -1;
    }

    private long lastTime;
    private static long startTime2;
    private static long startTime3;
    static int frameDelta;
    private static int pendingAction;
    private static int accumulatedTime;
    private static int frameTally;
    private static boolean delayNext;
    private static byte[] prevKeys;
    private static byte[] pendingKeys;
    private static long elapsedTime3;

    //----------------------------------------------------------------
    // Main game loop
    //----------------------------------------------------------------
    public final void run() {
        try {
            painting = false;
            // A negative pendingAction means stop. Control then falls through to release resources
            // and destroy the MIDlet.
            if (pendingAction >= 0) {
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                    delayNext = false;
                    long tempTime = System.currentTimeMillis();
                    // If the clock went backwards, lastTime is pulled back so the elapsed time is
                    // never negative.
                    lastTime = Math.min(lastTime, tempTime);
                    // The sleep pads each frame to at least minFrameRate ms and never below 1 ms.
                    // A 30 ms frame at 100 ms sleeps 70 ms.
                    Thread.sleep(Math.max((long) 1, (long) (minFrameRate - (tempTime - lastTime))));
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
            pendingAction = -1;
        }
        // release the key and level arrays
        prevKeys = null;
        // References are dropped before gc and notifyDestroyed.
        pendingKeys = null;
        levelData2 = null;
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
        // reads only the prevKeys snapshot taken here, so every state stays stable for a whole
        // frame.
        for (int z = 0; z < keyCount; z++) {
            prevKeys[z] = pendingKeys[z];
            if (pendingKeys[z] == 0) {
                continue;
            }
            if (pendingKeys[z] < 0) {
                pendingKeys[z] = 0; // set to 0
            } else if (pendingKeys[z] < 126) {
                // if this is the first detecting of active state.
                if (pendingKeys[z] == 1) {
                    elapsedTime3 = startTime2;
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


        startTime2 = System.currentTimeMillis();
        // A clock that runs backwards gives 0, and a long stall counts as at most one second.
        if ((frameDelta = (int) (startTime2 - startTime3)) < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        startTime3 = startTime2;
        accumulatedTime += frameDelta;
        frameTally++;
        
        try {
            graphics = g;
            if (delayNext) {
                clearKeyStates();
            }
            // From here on frameDelta is the fixed ScreenConstants.defaultValue, so game logic
            // steps by a constant amount. The measured time, clamped to 0..1000 ms, only feeds
            // accumulatedTime.
            frameDelta = ScreenConstants.defaultValue;
            
            // First frame of a new state: enter it, and drop the hover index to 9999 so no item
            // counts as hovered until input arrives.
            if (ready) {
                ready = false;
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
                            musicOn = !musicOn;
                            hudText = "Show Phy";
                            if (!musicOn) {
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
                            soundOn = !soundOn;
                            hudText = "Show Rect";
                            if (!soundOn) {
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
                            if (maxScroll < 6) {
                                runCommand(114, -1, 0, 0, 0);
                            } else {
                                runCommand(114, 50, 0, 0, 0);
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
                            Unit.ghostRespawning = false;
                            Unit.frightened = false;
                            Unit.enabled = false;
                            runCommand(144, 0, 0, 0, 0);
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
                            cinematicRunning = !cinematicRunning;
                            hudText = "Golden";
                            if (!cinematicRunning) {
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
                            dataLoaded = !dataLoaded;
                            hudText = "Fast Move";
                            if (!dataLoaded) {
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
                        if (active2) {
                            showFps = true;
                            hudText = "Show Heap";
                            active2 = false;
                        } else if (showFps) {
                            showFps = false;
                            hudText = "Show FPS/ Heap disabled";
                        } else if (!active2 && !showFps) {
                            active2 = true;
                            hudText = "Show FPS";
                        }
                        break cheats;
                    }
                } else if (k != -1) {
                    heapCursor = 0;
                }
                if (k == unlockSeq[unlockCursor]) {
                    unlockCursor++;
                    if (unlockCursor == unlockSeq.length) {
                        unlockCursor = 0;
                        bgDrawn = !bgDrawn;
                        if (currentEntry == 6) {
                            loadMainMenu();
                            needsRedraw = true;
                        } else if (currentEntry == 7) {
                            requestLevel(6);
                        }
                        hudText = "Unlock All Level";
                        if (!bgDrawn) {
                            hudText = new StringBuffer().append(hudText).append(" disable").toString();
                        }
                        statusTimer = 30;
                    }
                } else if (k != -1) {
                    unlockCursor = 0;
                }
            }
            if (hardMode) {
                if (currentEntry == 6 || currentEntry == 8 || currentEntry == 14 || currentEntry == 13 || currentEntry == 18) {
                    if (delayNext) {
                        setMenuState(4);
                    } else if (!hasSave[0] && canStart() && !isBusy()) {
                        setMenuState(4);
                    }
                }
                int key = findReleasedKey();
                // menuKind 1 is a two-choice dialog and eventArg is the selected option. The key
                // pair that toggles it depends on whether images[1] is present, which also decides
                // whether the options sit side by side or stacked.
                if (menuKind == 1) {
                    if (images[1] != null) {
                        if (key == 3 || key == 10 || key == 4 || key == 12) {
                            setMenuState(17);
                            // Toggles between options 0 and 1 only.
                            eventArg = (eventArg + 1) % 2;
                            needsRedraw = true;
                        }
                    } else if (key == 2 || key == 14 || key == 1 || key == 8) {
                        setMenuState(17);
                        eventArg = (eventArg + 1) % 2;
                        needsRedraw = true;
                    }
                }
                // Confirming maps option 0 to menu state 16 and option 1 to menu state 18, then
                // closes the dialog.
                if (key == 18 || key == 5 || key == 11) {
                    if (eventArg == 0) {
                        setMenuState(16);
                    } else if (eventArg == 1) {
                        setMenuState(18);
                    }
                    backPressed = true;
                    hardMode = false;
                }
                if (menuKind == 1) {
                    // When muted is set, key 19 leaves through state 16 with eventArg 2, a value
                    // the toggle never produces.
                    if (muted && key == 19) {
                        setMenuState(16);
                        backPressed = true;
                        hardMode = false;
                        eventArg = 2;
                    }
                }
                // On the first frame after resume, the selection is restored from savedScroll.
                if (delayNext) {
                    eventArg = savedScroll;
                }
                if (needsRedraw || delayNext) {
                    dispatchState(2);
                    needsRedraw = false;
                    if (hardMode) {
                        Graphics graphics2 = graphics;
                        if (menuKind == 0) {
                            sprites[9].drawFrame(graphics, 90, 88, 114, 0);
                            if (currentString.equals(lookupString(257))) {
                                sprites[3].drawText(graphics2, currentString, 88, 104, 3);
                            } else {
                                short[] adjust = sprites[3].measureText(currentString, fontScale, 0);
                                sprites[3].drawGlyphs(graphics2, currentString, adjust, 88, 104, 0, 5, 3);
                            }

                        } else if (menuKind == 1) {
                            if (images[1] == null) {
                                sprites[9].drawFrame(graphics, 90, 88, 104, 0);
                            }
                            sprites[3].setStyle(0);
                            int height = (images[1] != null) ? sprites[9].measureRow(90, 6) : sprites[9].measureRow(90, 1);
                            short[] adjust = sprites[3].measureText(currentString, fontScale, 0);
                            sprites[3].drawGlyphs(graphics2, currentString, adjust, 88, height + 104, 0, 5, 3);
                            sprites[3].setCaption(lookupString(6));
                            height = sprites[9].measureRow(90, 2);
                            if (images[1] != null) {
                                sprites[9].drawFrame(graphics, 148, 88 + ((eventArg == 0) ? 40 : -40), 104 + height, 3);
                            } else {

                                sprites[9].drawFrame(graphics, 147, 88, 104 + height + ((eventArg == 0) ? 20 : 0), 3);
                            }

                            sprites[3].setStyle((eventArg == 1) ? 0 : 4);
                            height = sprites[9].measureRow(90, 2);
                            if (images[1] != null) {
                                sprites[3].drawLabel(graphics2, lookupString(6), 48, 104 + height, 3);
                            } else {
                                sprites[3].drawLabel(graphics2, lookupString(6), 88, 104 + height, 3);
                            }
                            sprites[3].setStyle((eventArg == 0) ? 0 : 4);
                            if (images[1] != null) {
                                sprites[3].drawLabel(graphics2, lookupString(7), 128, 104 + height, 3);
                            } else {
                                sprites[3].drawLabel(graphics2, lookupString(7), 88, 104 + height + 20, 3);
                            }
                        }

                        // The dialog's soft-key layout is drawn with temporary settings, and the
                        // previous ones are restored so the screen beneath keeps its own mapping.
                        int cursorx2 = cursorX;
                        int cursory2 = cursorY;
                        boolean fireheld2 = fireHeld;
                        if (menuKind == 1) {
                            if (muted) {
                                setKeyMapping(2, 0, false);
                            } else {
                                setKeyMapping(-1, 0, false);
                            }
                        } else {
                            setKeyMapping(-1, 1, false);
                        }
                        drawSoftKeys();
                        setKeyMapping(cursorx2, cursory2, fireheld2);
                    }
                }
                // Keys are cleared when the dialog closed this frame, so the confirming key does
                // not also act on the screen underneath.
                if (!hardMode) {
                    clearKeyStates();
                    dispatchState(1);
                }
            } else {
                dispatchState(1);
                // The update step may open the dialog, so drawing is checked again after it.
                if (!hardMode) {
                    dispatchState(2);
                    drawSoftKeys();
                }
            }

            if (hasCheats) {
                if (showFps) {
                    Runtime.getRuntime().freeMemory();
                    Runtime.getRuntime().totalMemory();
                    setScreenClip(0, 0, 176, 208);
                    graphics.setColor(0xffffff);
                }
                if (active2) {
                    fpsCounter++;
                    long l = System.currentTimeMillis();
                    // fpsCounter restarts after each window longer than one second.
                    if (l - elapsedTime2 > 1000L) {
                        fpsCounter = 0;
                        elapsedTime2 = l;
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
            // The enter handler (0) runs at the start of the next frame via ready, so exit and
            // enter never share a frame. The left state is kept in currentScreen.
            if (hasSaveData) {
                dispatchState(3);
                hasSaveData = false;
                ready = true;
                currentScreen = currentEntry;
                currentEntry = autoTransitionTarget;
                autoTransitionTarget = -1;
            }
            frameCount2++;
            elapsedTicks += frameDelta;
            updateFrame();
            try {
                Thread.sleep(5L);
            } catch (Exception exception2) {
            }
        } catch (Exception exception) {

            pendingAction = -1;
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

    private static Hashtable resourceCache;
    private static Hashtable lookupTable;
    private static int keyCount = 25;

    private static void storeMapping(boolean flag, int i, int j) {
        // Any old mapping for key code i is replaced, so each code has one slot.
        Integer k = new Integer(i);
        if (resourceCache.get(k) != null) {
            resourceCache.remove(k);
        }
        resourceCache.put(k, new Integer(j));
    }

    private static byte mapKey(int k) {
        Integer i = new Integer(k);
        // Before the key tables exist, every key maps to slot 0. Unmapped keys also land in slot
        // 0.
        if (resourceCache == null) {
            return 0;
        }
        Integer mapped;
        // Entries stored by storeMapping take precedence over lookupTable.
        if ((mapped = (Integer) resourceCache.get(i)) != null) {
            return mapped.byteValue();
        }
        if ((mapped = (Integer) lookupTable.get(i)) != null) {
            return mapped.byteValue();
        } else {
            return 0;
        }
    }

    public static void clearKeyStates() {
        if (prevKeys != null && pendingKeys != null) {
            for (int i = 0; i < keyCount; i++) {
                prevKeys[i] = 0;
                pendingKeys[i] = 0;
            }

        }
    }

    public static int lastPressedKey() {
        // Scans from the highest slot down, so the highest-numbered held key wins.
        for (int i = keyCount; --i >= 0;) {
            if (prevKeys[i] > 0) {
                return i;
            }
        }

        return -1;
    }

    public static boolean isHeld(int k) {
        if (prevKeys[k] > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static int findFirstPressed() {
        for (int k = keyCount; --k >= 0;) {
            // Only keys in their press frame (count exactly 1) match, not keys held longer.
            if (prevKeys[k] == 1) {
                return k;
            }
        }

        return -1;
    }

    private static int findReleasedKey() {
        for (int k = keyCount; --k >= 0;) {
            if (prevKeys[k] < 0) {
                return k;
            }
        }

        return -1;
    }

    public static boolean isPressed(int k) {
        if (prevKeys[k] == 1) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isReleased(int k) {
        if (prevKeys[k] < 0) {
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

    private static Random random;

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
        // The mask wraps the angle only when fullCycle is a power of two. levelData must hold
        // quarterMark + 1 entries.
        j = i & fullCycle - 1;
        if (j <= quarterMark) {
            return levelData[j];
        }
        if (j < halfMark) {
            int k = halfMark - j;
            return -levelData[k];
        }
        if (j <= threeQuarterMark) {
            int l = j - halfMark;
            return -levelData[l];
        } else {
            int i1 = fullCycle - j;
            return levelData[i1];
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
        // The arc table is built once, on first use, with tileSize + 1 entries.
        if (arcTable == null) {
            arcTable = new int[tileSize + 1];
            for (int k = 0; k < tileSize + 1; k++) {
                arcTable[k] = tileSize > 0
                        ? (k > 0 ? binarySearchAngle(0, quarterMark, k * tileSize / tileSize) : k == 0 ? 0 : binarySearchAngle(threeQuarterMark, fullCycle, k * tileSize / tileSize))
                        : tileSize == 0
                        ? (k > 0 ? quarterMark : k == 0 ? 0 : threeQuarterMark)
                        : (k > 0 ? binarySearchAngle(quarterMark, halfMark, k * tileSize / tileSize) : k == 0 ? halfMark : binarySearchAngle(halfMark, threeQuarterMark, k * tileSize / tileSize));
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
                // stays within 0..tileSize.
                if (i >= j) {
                    int l = j * tileSize / i;
                    return arcTable[l];
                } else {
                    int i1 = i * tileSize / j;
                    return quarterMark - arcTable[i1];
                }
            }
            int j1 = -j;
            if (i >= j1) {
                int k1 = j1 * tileSize / i;
                return fullCycle - arcTable[k1];
            } else {
                int l1 = i * tileSize / j1;
                return threeQuarterMark + arcTable[l1];
            }
        }
        int k2 = -i;
        if (j >= 0) {
            if (k2 >= j) {
                int i2 = j * tileSize / k2;
                return halfMark - arcTable[i2];
            } else {
                int j2 = k2 * tileSize / j;
                return quarterMark + arcTable[j2];
            }
        }
        int k3 = -j;
        if (k2 >= k3) {
            int l3 = k3 * tileSize / k2;
            return halfMark + arcTable[l3];
        } else {
            int i4 = k2 * tileSize / k3;
            return threeQuarterMark - arcTable[i4];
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
        if (512 == tileSize) {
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

    static final int absInt(int i) {
        return (i < 0) ? -i : i;
    }

    static final int nonNegative(int i) {
        return (i >= 0) ? i : 0;
    }

    private static int[] levelData;
    private static int[] arcTable;
    private static int angleScale;
    private static int quarterMark;
    private static int halfMark;
    private static int threeQuarterMark;
    private static int fullCycle;
    private static InputStream dataStream;
    private static short dataLength;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    private static byte[][] levelData2;

    // reads the little-endian ints of the current chunk
    private static void readChunkTable() {
        // A chunk runs up to the next chunk start, and the last one runs to dataLength.
        int i = currentChunk == chunkCount - 1 ? dataLength - chunkStarts[currentChunk] : chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        offsetTable = new int[i + 1];
        for (int j = 0; j < i + 1; j++)
        {
            // Four bytes per value, low byte first: 0x34, 0x12, 0, 0 reads as 0x1234.
            offsetTable[j] = (readByte() & 0xff) | ((readByte() & 0xff) << 8) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 24);
        }

    }
}
