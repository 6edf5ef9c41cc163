import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the screen state machine. currentEntry selects the screen, and dispatchState
 * drives its enter, update, paint and leave phases on a 176 by 208 layout centered at 88, 104.
 */
public final class GameController extends Canvas
 implements GameConstants, Runnable {

    public static int currentScreen;

    private static int currentEntry;

    private static int pendingEntry;

    private static boolean entryChanged;

    private static boolean entryInitialized;

    public static int frameCount2;

    private static int loadingType;

    private static int progress;

    private static int progressMax;

    private static int levelIndex;

    private static int gameMode;

    private static int level;

    private static boolean busy;

    private static boolean paused;

    private static boolean paused2;

    private static boolean clearBackground;

    private static String labelText;

    public static int lastKey;

    private static boolean keyPressed;

    private static boolean busy2;

    private static boolean dialogAnswered;

    private static int eventCode;

    private static int eventArg;

    private static boolean keyReleased;

    /**
     * Cursor slots that menus restore: 0 for entry 6, 1 for entry 8, 3 for entry 10 and 5 for
     * entry 7. Slots 2 and 6 pass values on to entries 9, 12 and 14.
     */
    private static int[] counters;

    /**
     * Menu item entries. Only their low 28 bits are compared against item ids.
     */
    private static int[] bufferTwo;

    private static int cursor;

    private static int itemCount;

    private static int menuMode;

    private static int firstRowFlag;

    private static int lastRowFlag;

    private static int menuTopY;

    private static int titleX;

    private static int swayX;

    private static boolean active;

    private static int textX;

    private static int textY;

    private static int clipX1;

    private static int clipY1;

    private static int clipX2;

    private static int clipY2;

    private static int[] menuValues;

    private static int[] levelStars;

    private static int[] slotFlags;

    private static int[] levelIndexes;

    private static int[] itemFlags;

    private static int[] itemValues;

    private static int[] data;

    private static int scrollPos;

    private static int scrollSpeed;

    private static int timeLeft;

    private static boolean[] hasSave;

    private static int[] indexTable;

    private static int[][] levelTable;

    private static boolean cinematicTriggered;

    private static int elapsed;

    private static boolean reset;

    public static int hudFlags;

    public static int[] pixelBuffer;

    private static boolean frameReady;

    public static boolean optionFlag;

    private static int introStep;

    private static int introSub;

    private static long frameCounter2;

    private static boolean redrawNeeded;

    private static boolean blink;

    private static boolean fullRedraw;

    private static boolean secretFound;

    private static int messageTimer;

    private static boolean flagP;

    public static boolean initialized;

    private static boolean hasRetry;

    private static Image[] images;

    public static FrameSource[] sprites;

    private static FrameSource currentSprite;

    public static SoundManager map;

    private static String currentString;

    private static int lineHeight;

    public static boolean suspended;

    private static boolean loadedFlag;

    private static boolean cutsceneDone;

    private static int bestScore;

    public static boolean levelDone;

    private static boolean dataChanged;

    private static int[] playerPosition;

    private static SoundManager fontSmall;

    public static int levelCounter;

    public static Unit gameData;

    public static Unit gameData2;

    public static int difficulty;

    private static boolean newGame;

    public static byte[] saveBytes;

    private static String hintText;

    private static short[] lineBreaks;

    private static boolean needsRedraw;

    private static int maxScroll;

    /**
     * Every paint phase draws through this shared Graphics, so it must be set before any paint
     * phase runs.
     */
    public static Graphics graphics = null;

    private static int pendingAction;

    private static boolean delayNext;

    /**
     * The amount every countdown timer in the dispatch loses per frame.
     */
    static int frameDelta;

    private static Hashtable resourceCache;

    private static Random random;

    private static int[] levelData;

    private static InputStream resourceStream;

    private static String encoding;

    // switchNo: 0 enter, 1 update, 2 paint, 3 leave
    private void dispatchState(int switchNo) {
        // The whole dispatch runs inside one try. An exception in any phase silently skips the
        // rest of that phase, and the next call starts again from the top.
        try {
            switch (currentEntry) {
                case 1: {
                    switch (switchNo) {
                        case 0:
                            loadArchive("/1");
                            levelData = (int []) readObject(0);
                            readObject(1);
                            // Releasing buffers before System.gc lets their memory be reclaimed
                            // before the tables, strings and arrays are allocated.
                            releaseBuffers();
                            System.gc();
                            initTables();
                            initStrings();
                            encoding = "UTF-8";
                            images = new Image [3];

                            // The shown code uses sprite slots 0 to 3, 9 and 15.
                            sprites = new FrameSource [16];
                            
                            initialized = false;
                            break;
                        case 1:
                            requestLevel(2);
                            break;
                        case 2:
                        	// MIDP setColor ignores the top byte, so -16777216 (0xFF000000) paints
                        	// black, the same as 0.
                        	graphics.setColor(-16777216);
                            fillRectOnScreen(0, 0, 176, 208);
                            break;
                        case 4:
                            if (delayNext) {
                                SoundManager.stopSound(0);
                            }
                            break;
                        case 5:
                        	if (delayNext) {
                        		SoundManager.stopSound(0);
                            }
                            break;
                    }
                    break;
                }
                case 2: {
                    switch (switchNo) {
                        case 0:
                            introStep = 0;
                            introSub = 0;
                            loadArchive("/4");
                            sprites[0] = loadSprite(0, 1);
                            releaseBuffers();
                            System.gc();
                            fontSmall = new SoundManager(sprites[0], 0, 0);
                            fontSmall.play(0, -1);
                            fontSmall.setPosition(88, 104);
                            menuMode = 0;
                            redrawNeeded = true;
                            break;
                        case 1:
                            // Update loads what the next intro step draws and frees what no later
                            // step needs. introSub holds the step already handled, so each load or
                            // release runs only once.
                            if (introStep == 3) {
                                gameMode = 3;
                                level = 0;
                                levelIndex = 0;
                                requestLevel(4);
                            } else if (introStep == -10) {
                                if (introSub != 30) {
                                    introSub = 30;
                                }
                            } else if (introStep == 2) {
                            	if (introSub != 33) {
                            		// Step 2 shows text only, so the image in sprites[1] is
                            		// released.
                            		introSub = 33;
                            		sprites[1] = null;
                            	}
                            	
                            } else if (introStep == 1) {
                            	if (introSub != 22) {
                            		// Step 1 no longer draws the logo, so its animation and sprite
                            		// are released.
                            		introSub = 22;
                            		fontSmall = null;
                            		sprites[0] = null;
                            	}
                            	
                            } else if (introSub != 11) {
                            	// The first update of step 0 loads the intro image, the locale
                            	// strings and the text font. It also sets the timer to 9000 so the
                            	// logo stays up longer than later steps.
                            	introSub = 11;
                                frameCounter2 = 9000L;
                                loadArchive("/4");
                                sprites[1] = loadSprite(1, 1);
                                releaseBuffers();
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
                                releaseBuffers();
                                System.gc();
                            }
                            break;
                        case 2:
                            if (delayNext) {
                                redrawNeeded = true;
                            }
                            if (introStep == 0) {
                                if (redrawNeeded) {
                                	graphics.setClip(0, 0, 176, 208);
                                	graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    // The logo animation advances only on a redraw, since
                                    // redrawNeeded is cleared right after.
                                    fontSmall.advance(GameController.frameDelta);
                                    fontSmall.paint();
                                    redrawNeeded = false;
                                }
                                // Each step lasts until the counter goes negative and is then
                                // rearmed with 3200. With frameDelta 50, step 0 lasts about 180
                                // paints and the later steps about 64.
                                if (frameCounter2 < 0L) {
                                    frameCounter2 = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    frameCounter2 -= GameController.frameDelta;
                                }
                            } else if (introStep == 1) {
                                // menuMode guards the layout so the string is fetched and laid out
                                // once per step. Enter sets it to 0.
                                if (menuMode != 33) {
                                    menuMode = 33;
                                    currentString = lookupString(166);
                                    sprites[2].setText(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[1].drawTile(graphics, 0, 88, 69, 0);
                                    sprites[2].setAlignment(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 166, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (frameCounter2 < 0L) {
                                    frameCounter2 = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    frameCounter2 -= GameController.frameDelta;
                                }
                            } else if (introStep == 2) {
                                if (menuMode != 66) {
                                    menuMode = 66;
                                    currentString = lookupString(264);
                                    sprites[2].setText(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[2].setAlignment(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (frameCounter2 < 0L) {
                                    frameCounter2 = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    frameCounter2 -= GameController.frameDelta;
                                }
                            } else if (introStep == -10) {
                                if (menuMode != 77) {
                                    menuMode = 77;
                                    currentString = lookupString(266);
                                    sprites[2].setText(currentString);
                                    lineHeight = sprites[2].getLineHeight();
                                    lineBreaks = sprites[2].layoutText(currentString, 156, 999999);
                                }
                                if (redrawNeeded) {
                                    setScreenClip(0, 0, 176, 208);
                                    graphics.setColor(-16777216);
                                    fillRectOnScreen(0, 0, 176, 208);
                                    sprites[2].setAlignment(0);
                                    sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                                    redrawNeeded = false;
                                }
                                if (frameCounter2 < 0L) {
                                    frameCounter2 = 3200L;
                                    introStep++;
                                    redrawNeeded = true;
                                } else {
                                    frameCounter2 -= GameController.frameDelta;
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
                    switch (switchNo) {
                        case 0:
                            // Centers tile 150 on x 88, half of the 176-pixel screen width.
                            titleX = 88 - (sprites[9].getWidth(150) >> 1);
                            setKeyMapping(-1, -1, false);
                            // Dialog 24 opens only when arriving from screen 4 or 16. Rows 7 and 8
                            // start switched off either way.
                            if (currentScreen == 4 || currentScreen == 16) {
                                openMenuAt(24, 1, false);
                            }
                            setLastRow(false);
                            setToggle(7, 0);
                            setFirstRow(false);
                            setToggle(8, 0);
                            fullRedraw = true;
                            break;
                        case 1:
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                // A yes answer to dialog 24 switches both rows and toggles 7 and 8
                                // on. Any other answer leaves them off.
                                if (eventCode == 24) {
                                    if (eventArg == 1) {
                                        setLastRow(true);
                                        setToggle(7, 1);
                                        setFirstRow(true);
                                        setToggle(8, 1);
                                        queueAction(4);
                                    } else {
                                        setLastRow(false);
                                        setToggle(7, 0);
                                        setFirstRow(false);
                                        setToggle(8, 0);
                                        refreshView();
                                    }
                                }
                            }
                            int gottenKey = findReleasedKey();
                            if (gottenKey == 5 || gottenKey == 11) {
                                counters[0] = 0;
                                requestLevel(6);
                            }
                            break;
                        case 2:
                            if (delayNext) {
                                fullRedraw = true;
                            }
                            if (!busy2) {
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
                                        drawPanel(2, 4, lookupString(35), 88, 118, 3);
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
                    switch (switchNo) {
                        case 0:
                            if (gameMode == 17) {
                                reset = false;
                                scrollPos = 0;
                                scrollSpeed = 1;
                                // Operator precedence makes this (50 * frameDelta) << 2, which is
                                // 200 * frameDelta; with frameDelta 50 that is 10000. Update
                                // subtracts frameDelta each time, so the timer runs out every 200
                                // updates whatever frameDelta is.
                                timeLeft = 50 * frameDelta << 2;
                            }

                            // The >= 0 check keeps a negative sound index out of levelTable.
                            // refreshView runs only when column 1 of that row is 0.
                            if (hasSave[0] && SoundManager.getCurrentSound() >= 0) {
                                int soundIdx = SoundManager.getCurrentSound();
                                if (levelTable[soundIdx][1] == 0) {
                                    refreshView();
                                }
                            }

                            hudFlags |= 1;
                            hudFlags |= 2;
                            setKeyMapping(-1, -1, false);
                            int levelType = levelIndex;
                            paused = false;
                            busy = true;
                            progress = 0;
                            loadingType = levelType;

                            // levelIndex picks the number of loading steps and the hasRetry flag.
                            // Other values keep the previous progressMax and hasRetry.
                            switch (levelType) {
                                case 0:
                                    progressMax = 28;
                                    hasRetry = true;
                                    break;
                                case 1:
                                    // Loading type 1 drops images[1] and sprites[15] before
                                    // loading anything else.
                                    images[1] = null;
                                    sprites[15] = null;
                                    progressMax = 42;
                                    hasRetry = false;
                                    break;
                                case 2:
                                    progressMax = 4;
                                    hasRetry = (gameMode == 7) || (gameMode == 6) || (gameMode == 18);
                                    break;
                            }

                            paused2 = true;
                            clearBackground = true;
                            
                            if (level == 0) {

                                // The background from archive /6 is loaded only when it is not
                                // already held, so coming back to this entry reuses it.
                                if (images[1] == null) {
                                    loadArchive("/6");
                                    byte [] imageData = readEntry(1);
                                    images[1] = Image.createImage(imageData, 0, imageData.length);

                                    releaseBuffers();
                                    System.gc();
                                }
                                
                            } else if (level == 1) {
                                labelText = sprites[2].wrapText(lookupString(203 + levelCounter), 113);
                            }
                            
                            fullRedraw = true;
                            blink = false;
                            break;
                        case 3:
                            // levelIndex 4 matches no case in enter, so the next load keeps the
                            // previous progressMax and hasRetry unless levelIndex is set again.
                            level = 3;
                            levelIndex = 4;
                            break;
                        case 1:
                            timeLeft -= frameDelta;
                            runStepAction();
                            // In gameMode 17 the loaded result waits for key 18. In other modes it
                            // is taken as soon as paused is set.
                            if (paused) {
                                if (gameMode == 17) {
                                    // Each time the timer runs out, blink makes the next full
                                    // paint move the tip text on by 6 pixels. The timer is then
                                    // rearmed for another 200 updates.
                                    if (timeLeft <= 0) {
                                        fullRedraw = true;
                                        blink = true;
                                        timeLeft = 50 * frameDelta << 2;
                                    }

                                    setKeyMapping(-1, 4, false);
                                    if (findReleasedKey() == 18) {
                                        // The 500 ms sleep happens while holding this object's
                                        // monitor, so any other code synchronized on the
                                        // controller waits for it too. finishPending runs only
                                        // after the lock is released.
                                        synchronized (this) {
                                            queueAction(18);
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
                            if (paused2) {
                                graphics.setClip(0, 0, 176, 208);
                                if (delayNext) {
                                    fullRedraw = true;
                                }
                                if (fullRedraw) {
                                    if (level == 0 || level == 3) {
                                        graphics.setColor(-16777216);
                                        fillRectOnScreen(0, 0, 176, 208);
                                    } else {
                                        if (clearBackground) {
                                            graphics.setColor(0);
                                            fillRectOnScreen(0, 0, 176, 208);
                                        }

                                        if (gameMode == 17) {
                                            sprites[9].drawTile(graphics, 89, 88, 104, 0, 0, 0);
                                        }

                                        sprites[3].setAlignment(0);
                                        int textHeight = sprites[9].getOffsetY(89, 0);
                                        sprites[3].drawText(graphics, lookupString(57) + " " + (levelCounter + 1), 88, 104 + textHeight, 3);

                                        if (level != 3) {
                                            if (gameMode == 17) {
                                                int labelY2 = sprites[9].getOffsetY(89, 1);
                                                if (data[0] == 16){
                                                    labelY2 = 104 + labelY2 + 10;
                                                } else {
                                                    labelY2 = 104 + labelY2;
                                                }

                                                short [] widths = sprites[3].layoutText(lookupString(221 + levelCounter), 130, 0);
                                                sprites[3].setAlignment(2);
                                                sprites[3].drawText(graphics, lookupString(221 + levelCounter), widths, 88, labelY2, 0, 2, 33);
                                            } else {
                                                int labelY2 = sprites[9].getOffsetY(89, 1);
                                                drawPanel(3, 2, lookupString(221 + levelCounter), 88, 104 + labelY2, 3);
                                            }

                                        }

                                        if (gameMode == 17) {
                                            int labelY2 = sprites[9].getOffsetY(89, 2);
                                            String text2 = lookupString(203 + levelCounter);

                                            labelY2 = 104 + labelY2;

                                            String text1 = text2;
                                            short [] widths = sprites[2].layoutText(text1, 120, 0);

                                            scrollSpeed = 6;
                                            if (blink) {
                                                scrollPos += 6;
                                                blink = false;
                                            }

                                            // scrollPos wraps back to 0 once it reaches the first
                                            // value of the layout array.
                                            if (scrollPos >= widths[0]) {
                                                scrollPos = 0;
                                            }

                                            sprites[2].setAlignment(0);
                                            sprites[2].drawText(graphics, text1, widths, 29, labelY2, scrollPos, scrollSpeed, 6);
                                        } else {
                                            drawPanel(2, 0, labelText, 31, 78, 20);
                                        }
                                    }
                                    fullRedraw = false;
                                }

                                // loadingType 3 never shows a bar.
                                if (paused2 && (loadingType != 3)) {
                                    // loading progress bar
                                    if (level != 0) {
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
                                        
                                        // The bar stays hidden once paused is set.
                                        if (!paused) {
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
                                            blink = true;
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
                    switch (switchNo) {
                        case 0:
                            // Action 4 is queued when arriving from screen 3 or 4, and once more
                            // after a finished cutscene, whose flag is then cleared.
                            if (currentScreen == 4 || currentScreen == 3) {
                                queueAction(4);
                            }
                                                        
                            dataChanged = false;
                            playerPosition[0] = 0;
                            playerPosition[1] = 0;
                            loadedFlag = false;
                            setKeyMapping(2, 0, false);
                            resetSelection();
                            if (cutsceneDone) {
                                queueAction(4);
                                cutsceneDone = false;
                            }
                            break;
                        case 3:
                            // Leaving stores the cursor so that entry 6 reopens on the same item.
                            counters[0] = cursor;
                            break;
                        case 1:
                            if (!hasSave[0] && isIdle()
                                    && !hasInput()) {
                                queueAction(4);
                            }

                            if (dialogAnswered) {
                                dialogAnswered = false;

                                // Yes to dialog 36 sets pendingAction to -1. Yes to dialog 39 goes
                                // on to entry 14 with counters[6] set to 1 and menuMode 0. Any
                                // other answer only forces a redraw.
                                if ((eventCode == 36) && (eventArg == 1)) {
                                    pendingAction = -1;
                                } else if ((eventCode == 39)
                                        && (eventArg == 1)) {
                                    counters[6] = 1;

                                    clearInput();
                                    menuMode = 0;
                                    requestLevel(14);
                                } else {
                                    needsRedraw = true;
                                }
                            } else {
                                setKeyMapping(2, 0, false);
                                handleKeyNav();

                                int gottenKey = findReleasedKey();

                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    queueAction(18);

                                    // Items are compared by their low 28 bits. The top four bits
                                    // of each bufferTwo entry are masked off with 268435455
                                    // (0x0FFFFFFF).
                                    if ((bufferTwo[cursor] & 268435455) == 44) {
                                        // While saveBytes[56] is 0, item 44 goes straight to entry
                                        // 14 with menuMode 1. Otherwise confirmation dialog 39
                                        // opens first.
                                        if (saveBytes[56] == 0) {
                                            counters[6] = 1;
                                            menuMode = 1;
                                            requestLevel(14);
                                        } else {
                                            openMenuAt(39, 0, true);
                                        }
                                    } else {
                                        if ((bufferTwo[cursor] & 268435455) == 72) {
                                            counters[5] = 0;
                                            requestLevel(7);
                                        } else if ((bufferTwo[cursor] & 268435455) == 42) {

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

                                            newGame = true;

                                            resetProgress();

                                            dataChanged = false;
                                            playerPosition[0] = 0;
                                            playerPosition[1] = 0;
                                            level = 1;
                                            // Seeding from frameCount2 makes the random sequence
                                            // depend on how many frames passed before the choice
                                            // was made.
                                            setSeed(frameCount2);

                                            gameMode = 17;
                                            levelIndex = 1;

                                            requestLevel(4);

                                        } else if ((bufferTwo[cursor] & 268435455) == 46) {
                                            flagP = false;
                                            requestLevel(24);
                                        } else if ((bufferTwo[cursor] & 268435455) == 265) {
                                            flagP = true;
                                            requestLevel(24);
                                        } else if ((bufferTwo[cursor] & 268435455) == 50) {
                                            counters[1] = 0;
                                            requestLevel(8);
                                        } else if ((bufferTwo[cursor] & 268435455) == 51) {
                                            requestLevel(13);
                                        } else if ((bufferTwo[cursor] & 268435455) == 53) {
                                            requestLevel(18);
                                        } else if ((bufferTwo[cursor] & 268435455) == 56) {
                                            openMenuAt(36, 0, true);
                                        }

                                    }
                                } else if (gottenKey == 19) {
                                    queueAction(18);
                                    openMenuAt(36, 0, true);
                                }
                            }
                            break;
                        case 2:
                            if (delayNext) {
                                queueAction(4);
                            }
		                    // The main menu background and items are drawn only when needsRedraw
		                    // or delayNext is set. The marquee below repaints on every frame.
		                    if (needsRedraw || delayNext) {
		                        graphics.drawImage(images[1], 0, 0, 0);

		                        if (!busy2) {
		                            drawPanel(2, 4, lookupString(167), 174, 2, 24);
		                            sprites[9].drawTile(graphics, 76, 88, 104, 0);
		                            if (DeviceInfo.isSupported()) {
		                                if (DeviceInfo.isAltLayout()) {
		                                    sprites[9].drawTile(graphics, 78, 88, 104, 0);
		                                    sprites[9].drawTile(graphics, 79, 88, 104, 0);
		                                } else {
		                                    sprites[9].drawTile(graphics, 77, 88, 104, 0);
		                                }
		                            }
		                            drawMainMenuItems(graphics, 119);
		                        }

		                        needsRedraw = false;
		                    }
                            
                            if (DeviceInfo.isSupported() && !busy2) {
                            	// Only the marquee rectangle from clipX1,clipY1 to clipX2,clipY2
                            	// is repainted each frame. The full-screen clip is restored
                            	// afterwards so later drawing is not cut off.
                            	setScreenClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);

                                // scrollLimit is four pixels less than the width of tile 77. The
                                // text moves left 2 pixels per paint until swayX drops below
                                // -scrollLimit, and the next paint puts it back at scrollLimit.
                                // With a width of 64 it runs down to -62 and then restarts at 60.
                                int scrollLimit = sprites[9].getWidth(77) - 4;

                                if ((swayX > scrollLimit) || (swayX <= -scrollLimit) || !active) {
                                    if (swayX < -scrollLimit) {
                                        active = false;
                                    } else if (swayX > scrollLimit) {
                                        active = true;
                                    }
                                } else {
                                    active = true;
                                }

                                if (active) {
                                    swayX -= 2;
                                } else {
                                    swayX = scrollLimit;
                                    active = true;
                                }

                                if (DeviceInfo.isAltLayout()) {
                                    sprites[9].drawTile(graphics, 78, 88,104, 0);
                                    sprites[9].drawTile(graphics, 79, 88,104, 0);
                                } else {
                                    sprites[9].drawTile(graphics, 77, 88,104, 0);
                                }
                                sprites[2].setAlignment(2);
                                if (DeviceInfo.isAltLayout()) {
                                    sprites[2].drawText(graphics, lookupString(46), textX + swayX, textY, 3);
                                } else {
                                    sprites[2].drawText(graphics, lookupString(46), textX, textY, 3);
                                }

                                setScreenClip(0, 0, 176, 208);
                            }
                            break;
                    }
                    break;
                }
                case 7: {
                    switch (switchNo) {
                        case 0:
                            secretFound = false;
                            messageTimer = 3000;
                            setKeyMapping(2, 0, false);
                            menuTopY = -999;
                            if (GameController.difficulty == 0) {
                                GameController.difficulty++;
                            }
                            
                            initMenuSelection();
                            needsRedraw = true;
                            break;
                        case 3:
                            counters[5] = maxScroll;
                            break;
                        case 1:
                            if (delayNext) {
                                queueAction(4);
                            }

                            int gottenKey = findReleasedKey();
                            int curSel = maxScroll;

                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                levelCounter = maxScroll;

                                // A selection of -1 shows the hidden-level message instead of
                                // starting a level.
                                if (maxScroll == -1) {
                                    secretFound = true;
                                    messageTimer = 3000;
                                } else {
                                	refreshView();
                                    queueAction(18);

                                    dataChanged = false;
                                    playerPosition[0] = 0;
                                    playerPosition[1] = 0;
                                    level = 1;
                                    setSeed(frameCount2);

                                    gameMode = 17;
                                    levelIndex = 1;

                                    requestLevel(4);
                                }
                            } else if ((gottenKey == 19)) {
                                queueAction(16);
                                requestLevel(6);
                            } else if ((gottenKey == 2) || (gottenKey == 14)) {
                                // The selection stays within 0 to itemCount - 1. A step past the
                                // end is pulled back to the last index, and a step below 0 back to
                                // 0.
                                if (maxScroll < itemCount) {
                                    queueAction(17);
                                    maxScroll++;
                                    if (maxScroll == itemCount) {
                                        maxScroll = itemCount - 1;
                                    }
                                }
                            } else if ((gottenKey == 1) || (gottenKey == 8)) {
                                if (maxScroll >= 0) {
                                    queueAction(17);
                                    maxScroll--;
                                    if (maxScroll < 0) {
                                        maxScroll = 0;
                                    }
                                }
                            }

                            if (curSel != maxScroll) {
                                needsRedraw = true;
                            }
                            break;
                        case 2:
                            if (needsRedraw || delayNext) {
                                graphics.drawImage(images[1], 0, 0, 0);

                                // Index 0 and index 6 each use their own frame tile and every
                                // other index uses tile 97. Tile 98 is added except at the first
                                // index, and tile 99 except at the last.
                                if (maxScroll == 0) {
                                    sprites[9].drawTile(graphics, 101, 88, 104, 0, 0, 0);
                                } else if (maxScroll == 6) {
                                    sprites[9].drawTile(graphics, 102, 88, 104, 0, 0, 0);
                                } else {
                                    sprites[9].drawTile(graphics, 97, 88, 104, 0, 0, 0);
                                }

                                if (maxScroll != 0) {
                                    sprites[9].drawTile(graphics, 98, 88, 104, 0, 0, 0);
                                }

                                if (maxScroll != itemCount - 1) {
                                    sprites[9].drawTile(graphics, 99, 88, 104, 0, 0, 0);
                                }

                                sprites[3].setAlignment(0);
                                int textX = 88 + sprites[9].getOffsetX(91, 0);
                                int textY = 104 + sprites[9].getOffsetY(91, 0);

                                if (images[1] != null) {
                                    drawPanel(2, 0, lookupString(72), 174, 2, 24);
                                } else {
                                    sprites[3].drawText(graphics, lookupString(72), textX, textY, 3);
                                }

                                drawNumberedItems(graphics);
                                setScreenClip(0, 0, 176, 208);
                                
                                needsRedraw = false;
                            }
                            
                            // curPos cycles 0, 1, 2, 3, 2, 1, holding each value for two frames.
                            // frameCount2 % 12 is 0 to 11, halving gives 0 to 5, and 4 and 5 fold
                            // back to 2 and 1.
                            int curPos = (frameCount2 % 12) >> 1;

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

                                sprites[2].setText(currentString);
                                lineHeight = sprites[2].getLineHeight();
                                lineBreaks = sprites[2].layoutText(currentString, 146, 999999);
                                sprites[2].setAlignment(0);
                                sprites[2].drawText(graphics, currentString, lineBreaks, 88, 104, 0, 9999, 3);
                            }
                            break;
                    }
                    break;
                }
                case 8: {
                    switch (switchNo) {
                        case 0:
                            setItems(1, levelIndexes, 6);
                            setKeyMapping(2, 0, false);
                            // Item 65 is removed while saveBytes[56] is 0.
                            if (saveBytes[56] == 0) {
                                removeItem(65, false);
                            }
                            break;
                        case 3:
                            counters[1] = cursor;
                            break;
                        case 1:
                            if (delayNext) {
                                queueAction(4);
                            } else if (!hasSave[0] && isIdle()
                                    && !hasInput()) {
                                queueAction(4);
                            }

                            if (dialogAnswered) {
                                dialogAnswered = false;
                                needsRedraw = true;

                                if (eventCode == 68 && eventArg == 1) {
                                    clearInput();
                                    openMenu(69);
                                } else if ((eventCode == 69)) {
                                    cursor = 0;
                                    requestLevel(8);
                                    // Re-enters this same entry with cursor 0, and returns at once
                                    // so nothing below acts on the answered dialog.
                                    return;
                                }
                            } else {
                                handleKeyNavSimple();

                                int gottenKey = findReleasedKey();
                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    // Action 18 is queued for every item except 53. For item 53 it
                                    // is queued only when not idle and input is present.
                                    if (((bufferTwo[cursor] & 268435455) != 53)
                                            || (((bufferTwo[cursor] & 268435455) == 53) && !isIdle()
                                            && hasInput())) {
                                        queueAction(18);
                                    }

                                    if ((bufferTwo[cursor] & 268435455) == 25) {
                                        // counters[2] holds 0 when sound is enabled and 1 when it
                                        // is not, for the options entry to read.
                                        counters[2] = isSoundEnabled() ? 0 : 1;

                                        menuMode = 1;
                                        requestLevel(9);
                                    } else if ((bufferTwo[cursor] & 268435455) == 58) {
                                        counters[6] = GameController.difficulty - 1;

                                        menuMode = 2;
                                        requestLevel(14);
                                    } else if ((bufferTwo[cursor] & 268435455) == 65) {
                                        openMenuAt(68, 0, true);
                                    } else if ((bufferTwo[cursor] & 268435455) == 53) {
                                        requestLevel(18);
                                    }

                                } else if ((gottenKey == 19)) {
                                    queueAction(16);
                                    requestLevel(6);
                                }
                            }
                            break;
                        case 2:
                            if (needsRedraw || delayNext) {
                                graphics.drawImage(images[1], 0, 0, 0);

                                if (!busy2) {
                                    if (images[1] != null) {
                                        sprites[9].drawTile(graphics, 76, 88, 104, 0);
                                    } else {
                                        sprites[9].drawTile(graphics, 90, 88, 104, 0);
                                    }
                                    sprites[3].setAlignment(0);
                                    int textHeight = sprites[9].getOffsetY(90, 0);
                                    if (images[1] != null) {
                                        drawPanel(2, 0, lookupString(50), 174, 2, 24);
                                    } else {
                                        sprites[3].drawText(graphics, lookupString(50), 88, 104 + textHeight, 3);
                                    }
                                    drawMenuItems(graphics, 119, 0, false);
                                }

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 9: {
                    switch (switchNo) {
                        case 0:
                            setItems(2, slotFlags, 6);
                            setKeyMapping(2, 0, false);
                            initOptionsMenu();
                            break;
                        case 1:
                            if (delayNext) {
                                queueAction(4);
                            }
                            moveSelection();
                            
                            int gottenKey = findReleasedKey();
                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                if ((bufferTwo[cursor] & 268435455) == 30) {
                                    switch (menuMode) {
                                        case 1:
                                            setOption(true);
                                            setToggle(1, 1);
                                            break;
                                    }
                                } else if ((bufferTwo[cursor] & 268435455) == 31) {
										switch (menuMode) {
										case 1:
											refreshView();
											setOption(false);
											setToggle(1, 0);
											break;
										}	
                                } else if (cursor == 0) {
                                    // The flag alternates between 0 and 1, and 0 means the row is
                                    // switched on, with setFirstRow(true) and toggle 8 set to 1.
                                    firstRowFlag = (firstRowFlag + 1) % 2;

                                    if (firstRowFlag == 0) {
                                        setFirstRow(true);
                                        setToggle(8, 1);
                                        refreshView();
                                        queueAction(18);
                                    } else {
                                        setFirstRow(false);
                                        setToggle(8, 0);
                                        if (lastRowFlag != 0) {
                                            refreshView();
                                        }
                                    }
                                } else if (cursor == 1) {
                                    // The same inverted rule applies here: lastRowFlag 0 switches
                                    // the last row and toggle 7 on.
                                    lastRowFlag = (lastRowFlag + 1) % 2;

                                    if (lastRowFlag == 0) {
                                        setLastRow(true);
                                        setToggle(7, 1);
                                        refreshView();
                                        queueAction(4);
                                    } else {
                                        setLastRow(false);
                                        setToggle(7, 0);
                                        if (firstRowFlag != 0) {
                                            refreshView();
                                        }
                                    }
                                }
                                
                                needsRedraw = true;
                            } else if ((gottenKey == 19)) {
                                queueAction(16);
                                requestLevel(8);
                            }
                            break;
                        case 2:
                            if (needsRedraw || delayNext) {
                                sprites[3].setAlignment(4);
	                            graphics.drawImage(images[1], 0, 0, 0);
                                sprites[3].setAlignment(0);

                                if (images[1] != null) {
                                    sprites[9].drawTile(graphics, 100, 88, 104, 0);
                                } else {
                                    sprites[9].drawTile(graphics, 90, 88, 104, 0);
                                }
		                        int textHeight = sprites[9].getOffsetY(90, 0);

                                if (images[1] != null) {
                                    drawPanel(2, 0, lookupString(25), 174, 2, 24);
                                } else {
                                    sprites[3].drawText(graphics, lookupString(25), 88, 104 + textHeight, 3);
                                }

                                drawInfoPanel();
								needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 10: {
                    switch (switchNo) {
                        case 0:
                            boolean loadData;
                            // The view is refreshed only when coming from screen 17 with a save
                            // present and indexTable[0] not equal to 18.
                            loadData = (currentScreen == 17) && (hasSave[0]) && (indexTable[0] != 18);

                            if (loadData) {	
                                refreshView();
                            }
                            
                            setItems(3, levelStars, 7);
                            setKeyMapping(2, 0, false);
                            if (gameData != null) {
                                // Copies the two maximum values held in gameData back into
                                // Unit.maxValues. This is skipped while there is no game data.
                                Unit.maxValues[gameData.baseValues[0]] = gameData.baseValues[2];
                                Unit.maxValues[gameData.counters[0]] = gameData.counters[2];
                            }

                            if (currentScreen == 17) {
                                queueAction(18);
                            }
                            sprites[2].setAlignment(0);
                            break;
                        case 3:
                            // Leaving sets HUD bits 1 and 2 and stores the cursor in counters[3],
                            // so the menu reopens on the same row.
                            hudFlags |= 1;
                            hudFlags |= 2;

                            counters[3] = cursor;
                            if (hasSave[0]) {
                                int soundIdx = SoundManager.getCurrentSound();
                                if (levelTable[soundIdx][1] == 0) {
                                    refreshView();
                                }
                            }
                            break;
                        case 1:
                            if (dialogAnswered) {
                                dialogAnswered = false;
                                if ((eventCode == 78) && (eventArg == 1)) {
                                    // Failures while resetting the units are ignored, so the
                                    // restart goes ahead.
                                    try {
                                        Unit.initUnits();
                                        Unit.clearCaches();
                                    } catch (Exception e) {
                                    }

                                    counters[0] = 0;
                                    level = 3;
                                    levelIndex = 2;
                                    gameMode = 6;
                                    // bestScore is read big-endian from saveBytes[24] to
                                    // saveBytes[27]. The & 255 masks stop negative bytes from
                                    // sign-extending; bytes 0, 0, 1, 44 give 300.
                                    bestScore = (GameController.saveBytes[24] & 255) << 24 | (GameController.saveBytes[25] & 255) << 16 | (GameController.saveBytes[26] & 255) << 8 | GameController.saveBytes[27] & 255;

                                    // A pending buffer replaces Unit.maxValues before the level is
                                    // requested. The flag is cleared so the swap happens only
                                    // once.
                                    if (Unit.bufferPending) {
                                        Unit.maxValues = Unit.cellBuffer;
                                        Unit.bufferPending = false;
                                    }
                                    requestLevel(4);

                                    if (hasSave[0]) {
                                        int soundIdx = SoundManager.getCurrentSound();
                                        if (levelTable[soundIdx][1] == 0) {
                                            refreshView();
                                        }
                                    }

                                    // Returning here skips the rest of the update once a new entry
                                    // has been requested.
                                    return;
                                }

                                if ((eventCode == 36) && (eventArg == 1)) {
                                    pendingAction = -1;

                                } else if (((eventCode == 75) && (eventArg == 1))
                                        || ((eventCode == 77) && (eventArg == 1)))
                                {
                                    if (hasSave[0]) {
                                        int soundIdx = SoundManager.getCurrentSound();
                                        if (levelTable[soundIdx][1] == 0) {
                                            refreshView();
                                        }
                                    }

                                    // Event 75 always restarts from a zero position. Event 77
                                    // keeps a nonzero playerPosition and marks the data as
                                    // changed.
                                    if ((eventCode != 75) && ((playerPosition[0] != 0) || (playerPosition[1] != 0)))   {
                                        if ((gameData2.params[1] & 255) != 0) {
                                            gameData.dying = true;
                                        }
                                        dataChanged = true;
                                    } else {
                                        dataChanged = false;
                                        playerPosition[0] = 0;
                                        playerPosition[1] = 0;

                                        Unit.currentList = 1;
                                        clearStats();
                                    }
                                    // The order is prepareLevel, then the counter reset and state
                                    // 1 on gameData, then the request for entry 17.
                                    prepareLevel();
                                    gameData.resetCounters();
                                    gameData.state = 1;
                                    levelDone = true;
                                    elapsed = 0;
                                    requestLevel(17);
                                    return;

                                } else {
                                    needsRedraw = true;
                                }
                            } else {
                            	moveSelection();
                                
                                int gottenKey = findReleasedKey();
                                if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                    // Item 73 resumes play and queues action 16 instead of action
                                    // 18.
                                    if ((bufferTwo[cursor] & 268435455) != 73) {
                                        queueAction(18);
                                    }

                                    if ((bufferTwo[cursor] & 268435455) == 73) {
                                        if (gameData != null) {
                                            if (gameData.baseValues != null) {
                                                // Slots 5 and 6 of both value arrays are zeroed
                                                // before resuming, and only when gameData and its
                                                // baseValues exist.
                                                gameData.baseValues[5] = 0;
                                                gameData.baseValues[6] = 0;
                                                gameData.counters[5] = 0;
                                                gameData.counters[6] = 0;
                                            }
                                        }
                                        
                                        requestLevel(17);
                                        if (hasSave[0]) {
                                            // This check takes its index from indexTable[0], while
                                            // the other checks use the current sound index.
                                            int soundIdx = indexTable[0];
                                            if (levelTable[soundIdx][1] == 0) {
                                                refreshView();
                                            }
                                        }
                                        queueAction(16);
                                    } else if ((bufferTwo[cursor] & 268435455) == 25) {
                                        counters[2] = isSoundEnabled() ? 0 : 1;

                                        menuMode = 1;
                                        requestLevel(12);
                                    } else if ((bufferTwo[cursor] & 268435455) == 51) {
                                        requestLevel(13);
                                    } else if ((bufferTwo[cursor] & 268435455) == 41) {
                                        openMenuAt(78, 0, true);
                                    } else if ((bufferTwo[cursor] & 268435455) == 56) {
                                        openMenuAt(36, 0, true);
                                    } else if ((bufferTwo[cursor] & 268435455) == 54) {
                                        openMenuAt(80, 0, true);
                                    } else if ((bufferTwo[cursor] & 268435455) == 74) {
                                        openMenuAt(75, 0, true);
                                    } else if ((bufferTwo[cursor] & 268435455) == 76) {
                                        openMenuAt(77, 0, true);
                                    }
                                    
                                } else if ((gottenKey == 19)) {
                                    queueAction(16);
                                    requestLevel(17);
                                }
                            }
                            break;
                        case 2:
                            if (needsRedraw || delayNext) {
                                clearScreen();

                                if (!busy2) {
                                    sprites[9].drawTile(graphics, 87, 88, 104, 0);
            		                sprites[3].setAlignment(0);
                                    int labelY = 104 + sprites[9].getOffsetY(87, 0);
                                    String statInfo;
                                    // The total shown after the slash is 4 while the low byte of
                                    // gameData2.params[1] is 0, and 0 otherwise.
                                    if ((gameData2.params[1] & 255) == 0) {
                                        statInfo = new StringBuffer().append(Integer.toString(pixelBuffer[4])).append("/4").toString();
                                    } else {
                                        statInfo = new StringBuffer().append(Integer.toString(pixelBuffer[4])).append("/0").toString();
                                    }
                                    sprites[2].setAlignment(0);
                                    sprites[2].drawText(graphics, statInfo, 88, labelY, 0);
                                    Unit.sprites[2].drawTile(graphics, 7, 72, labelY, 0);
                                    int labelY2 = 104 + sprites[9].getOffsetY(87, 1);
                                    sprites[3].drawText(graphics, lookupString(70), 88, labelY2, 3);
                                    int labelY3 = 104 + sprites[9].getOffsetY(87, 2);
                                    drawItemLabels(graphics, labelY3);
                                }

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 12: {
                    switch (switchNo) {
                        case 0:
                            // This is the in-game copy of the options menu. It shows 7 items and
                            // goes back to entry 10 instead of entry 8.
                            setItems(2, slotFlags, 7);
                            setKeyMapping(2, 0, false);
                            initOptionsMenu();
                            break;
                        case 1:
                        	moveSelection();
                            
                            int gottenKey = findReleasedKey();
                            
                            if ((gottenKey == 18) || (gottenKey == 5) || (gottenKey == 11)) {
                                if ((bufferTwo[cursor] & 268435455) == 30) {
                                    switch (menuMode) {
                                        case 1:
                                            setOption(true);
                                            setToggle(1, 1);
                                            break;
                                    }
                                } else if ((bufferTwo[cursor] & 268435455) == 31) {
                                    switch (menuMode) {
                                        case 1:
                                            setOption(false);
                                            setToggle(1, 0);
                                            break;
                                    }    
                                } else if (cursor == 0) {
                                    firstRowFlag = (firstRowFlag + 1) % 2;

                                    if (firstRowFlag == 0) {
                                        setFirstRow(true);
                                        setToggle(8, 1);
                                        refreshView();
                                        queueAction(18);
                                    } else {
                                        setFirstRow(false);
                                        setToggle(8, 0);
                                        if (lastRowFlag != 0) {
                                            refreshView();
                                        }
                                    }
                                } else if (cursor == 1) {

                                    // Here switching the row on queues action 5 instead of
                                    // refreshing the view and queueing action 4 as entry 9 does.
                                    lastRowFlag = (lastRowFlag + 1) % 2;

                                    if (lastRowFlag == 0) {
                                        setLastRow(true);
                                        setToggle(7, 1);
                                        queueAction(5);
                                    } else {
                                        if (lastRowFlag != 0) {
                                            refreshView();
                                        }
                                        setLastRow(false);
                                        setToggle(7, 0);
                                    }
                                }
                                needsRedraw = true;
                            } else if ((gottenKey == 19)) {
                                queueAction(16);
                                requestLevel(10);
                            }
                            break;

                        case 2:
                            if (needsRedraw || delayNext) {
                                clearScreen();

                                sprites[9].drawTile(graphics, 90, 88, 104, 0);
                                sprites[3].drawText(graphics, lookupString(25), 88, 53, 3);
                                drawInfoPanel();

                                needsRedraw = false;
                            }
                            break;
                    }
                    break;
                }
                case 13: {
                    switch (switchNo) {
                        case 0:
                            setKeyMapping(2, -1, false);

                            cursor = 0;
                            itemCount = 13;
                            menuTopY = -999;
                            break;
                        case 1:
                            if (!hasSave[0] && isIdle()
                                    && !hasInput()) {
                                queueAction(4);
                            }

                            int gottenKey = findReleasedKey();

                            if ((gottenKey == 19)) {
                                queueAction(16);
                                // Back returns to entry 6 when hasRetry is set and to entry 10
                                // otherwise. hasRetry is set when entry 4 is entered.
                                requestLevel(hasRetry ? 6 : 10);
                            } else if ((gottenKey == 4) || (gottenKey == 12)) {
                                queueAction(17);

                                // cursor wraps around itemCount. With 13 items, 12 + 1 gives 0,
                                // and 0 - 1 gives (-1 + 13) % 13 = 12.
                                cursor = (cursor + 1) % itemCount;

                                if (cursor == itemCount) {
                                    cursor++;
                                }
                                
                                needsRedraw = true;
                            } else if ((gottenKey == 3) || (gottenKey == 10)) {

                                queueAction(17);
                                cursor = ((cursor - 1) + itemCount) % itemCount;
                                if (cursor == itemCount) {
                                    cursor--;
                                }
                                needsRedraw = true;
                            }

                            if (needsRedraw) {
                                // Each entry uses two consecutive strings: 82 + 2 * cursor is the
                                // title and the next one is the hint. Cursor 3 gives strings 88
                                // and 89.
                                hintText = lookupString(82 + (cursor << 1) + 1);
                            }
                            break;
                        case 2:
                            if (delayNext && hasRetry) {
                                queueAction(4);
                            }

                            if (needsRedraw || delayNext) {
                                if (hasRetry) {
                                    graphics.drawImage(images[1], 0, 0, 0);
                                } else {
                                    clearScreen();
		                            sprites[3].setAlignment(0);
                                }

                                sprites[2].setText(hintText);
                                lineBreaks = sprites[2].layoutText(hintText, 140, 999999);
                                sprites[9].drawTile(graphics, 88, 88, 104, 0);
                                int labelY = 104 + sprites[9].getOffsetY(88, 0);
                                if (data[0] == 16) {
                                    labelY = labelY - 2;
                                }
                                sprites[3].setAlignment(0);
                                sprites[3].drawText(graphics, lookupString(51), 88, labelY, 3);
                                int labelY2 = 104 + sprites[9].getOffsetY(88, 3);

                                sprites[9].drawTile(graphics, 65, 59, labelY2, 0);
                                sprites[9].drawTile(graphics, 63, 117, labelY2, 0);

                                int labelY3 = 104 + sprites[9].getOffsetY(88, 2);

                                sprites[2].setAlignment(0);
                                sprites[2].drawText(graphics, hintText, lineBreaks, 88, labelY3, 0, 9999, 3);

                                int labelY4 = 104 + sprites[9].getOffsetY(88, 1);
                                int labelWidth = sprites[9].getWidth(88) - 4;
                                short [] widths = sprites[3].layoutText(lookupString(82 + (cursor << 1)), labelWidth, 0);
                                sprites[3].setAlignment(3);
                                if (data[0] == 15) {
                                    labelY4 = labelY4 - 5;
                                }
                                sprites[3].drawText(graphics, lookupString(82 + (cursor << 1)), widths, 88, labelY4, 0, 2, 3);
                                int labelY5 = 104 + sprites[9].getOffsetY(88, 3);
                                sprites[3].setAlignment(0);
                                if (cursor > itemCount) {
                                    sprites[3].drawText(graphics, new StringBuffer().append(cursor - 1).append(" / ").append(itemCount).toString(), 88, labelY5, 3);
                                } else {
                                    sprites[3].drawText(graphics, new StringBuffer().append(cursor + 1).append(" / ").append(itemCount).toString(), 88, labelY5, 3);
                                }
                                needsRedraw = false;
                            }

                            // menuTopY is set to 0 after every paint, so the -999 marker from
                            // enter lasts only until the first paint.
                            menuTopY = 0;
                            break;

                        case 4:
                            if (delayNext) {
                                SoundManager.stopSound(0);
                            }
                            break;
                        case 5:
               	            if (delayNext) {
               		            SoundManager.stopSound(0);
                            }
                            break;
                    }
                    break;
                }
                case 14: {
                    updateMenu(switchNo);
                    break;
                }
                case 17: {
                    updateState2(switchNo);
                    break;
                }
                case 18: {
                    updateCredits(switchNo);
                    break;
                }
                case 23: {
                    updateState(switchNo);
                    break;
                }
                case 24: {
                    loadStage(switchNo);
                    break;
                }
                default:
                    new StringBuffer().append("State [").append(currentEntry).append("] is undefined.");
                    break;
            }
        } catch (Exception e) {
        }
    }
}
