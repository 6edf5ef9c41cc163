import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

///--------------------------------------   GAME LOGIC
public final class GameController extends Canvas implements GameConstants, Runnable {

    public static int menuKind;
    private static int frameTimer;
    public static int timer;

    private static int levelIndex;

    private static int startFrame;

    private static int level;

    private static boolean isRunning;

    private static boolean hardMode;

    private static boolean backPressed;

    private static int textScroll;

    private static int eventCode;

    private static String currentText;

    private static int fontScale;

    private static int[] counters;

    /** scroll-menu item data */
    private static int[] bufferTwo;

    /** current selected item */
    private static int cursor;

    private static int menuMode;

    private static int[] frameTimes;

    private static int[] positions;

    private static int[] armorFlags;

    private static boolean[] hasSave;

    private static int[] indexTable;

    private static int[][] levelTable;

    private static boolean bgDrawn;

    private static boolean introPending;

    private static int scrollY;

    private static int scrollMax;

    private static int scrollSpeed2;

    private static boolean bonusUnlocked;

    private static boolean flagP;

    private static int cursorIndex;

    private static Image[] images;

    public static FrameSource[] sprites;

    private static FrameSource currentSprite;

    public static SoundManager map;

    private static String currentString;

    private static int lineHeight;

    public static boolean isPaused;

    private static boolean dataChanged;

    private static int[] playerPosition;

    public static int worldIndex;

    public static int saveVersion;

    public static byte[] saveBytes;

    private static int bonusTimer;

    private static int bonusCount;

    private static String infoText;

    private static int lineGroup;
    private static short[] lineBreaks;
    private static boolean needsRedraw;
    public static Graphics graphics = null;
    private static boolean delayNext;
    private static MIDlet midlet;
    private static Hashtable resourceCache;
    private static InputStream dataStream;

    private static boolean inPhase() {
        // True only for cursorIndex 1 through 6; 0 and 7 or more are outside the phase.
        return cursorIndex > 0 && cursorIndex < 7;
    }

    /**
     * Phase 0 sets up the items, 1 handles input, 2 redraws only when asked, and 3 stores the
     * cursor on exit.
     */
    private void updateMenu(int phase) {
        if (phase == 0) {
            setItems(6, positions, 6);
            // saveVersion 0 selects item 1; otherwise the cursor sits on the entry before it, so
            // saveVersion 3 gives cursor 2.
            if (saveVersion == 0) {
                cursor = 1;
            } else {
                cursor = saveVersion - 1;
            }
            // Item 61 is the third choice (saveVersion 3); it stays listed only if saveBytes[6] is
            // nonzero or bgDrawn is set.
            if (saveBytes[6] == 0 && !bgDrawn) {
                removeItem(61, false);
            }
            setKeyMapping(2, 0, false);
        }
        if (phase == 3) {
            counters[6] = cursor;
        }
        if (phase == 1) {
            if (!SoundManager.isReady(0)
                    && !isIdle() && canAdvance()) {
                setWidgetState(4);
            }
            if (delayNext) {
                setWidgetState(4);
            }
            if (backPressed) {
                backPressed = false;
                needsRedraw = true;
                requestLevel(8);
            } else {
                moveSelection();
                int key = findReleasedKey();
                if (key == 18 || key == 5
                        || key == 11) {
                    setWidgetState(18);
                    // The item is compared with its top four bits cleared. Ids 59, 60 and 61 map
                    // to saveVersion 1, 2 and 3; any other id keeps the previous saveVersion.
                    if ((bufferTwo[cursor] & 0xfffffff) == 59) {
                        saveVersion = 1;
                    } else if ((bufferTwo[cursor] & 0xfffffff) == 60) {
                        saveVersion = 2;
                    } else if ((bufferTwo[cursor] & 0xfffffff) == 61) {
                        saveVersion = 3;
                    }
                    if (menuMode == 2) {
                        resetSession();
                        currentString = lookupString(64);
                        // String ids follow the item ids, so saveVersion 2 gives string 60.
                        String difficultyName = lookupString(59
                                + (saveVersion - 1));
                        currentString = formatPlaceholders(
                                currentString, new String[]{difficultyName});
                        textScroll = 0;
                        eventCode = -1;
                        currentText = currentString;
                        fontScale = 148;
                        currentString = currentText;
                        sprites[3].setText(currentString);
                        needsRedraw = true;
                        hardMode = true;
                    } else {
                        worldIndex = 0;
                        saveBytes[55] = 0;
                        resetSession();
                        dataChanged = false;
                        playerPosition[0] = 0;
                        playerPosition[1] = 0;
                        level = 1;
                        // Seeding from the running timer makes each new game differ with when it
                        // was started.
                        seedRandom(timer);
                        startFrame = 17;
                        levelIndex = 1;
                        requestLevel(4);
                    }
                } else if (key == 19) {
                    setWidgetState(16);
                    if (menuMode == 2) {
                        requestLevel(8);
                    } else {
                        if (menuMode == 1) {
                            // The null test must come before saveBytes[10] so short-circuiting
                            // avoids indexing a missing array. With no usable save, saveVersion
                            // falls back to 2.
                            if (saveVersion < 1 || saveBytes == null
                                    || saveBytes[10] < 1) {
                                saveVersion = 2;
                            } else {
                                saveVersion = saveBytes[10];
                            }
                        }
                        counters[0] = 0;
                        requestLevel(6);
                    }
                }
            }
        }
        // Drawing happens only when a redraw is pending or delayNext is set; clearing needsRedraw
        // afterwards skips repaints on idle frames.
        if (phase == 2 && (needsRedraw || delayNext)) {
            graphics.drawImage(images[1], 0, 0, 0);
            if (!hardMode) {
                if (images[1] != null) {
                    sprites[9].drawRegion(graphics, 97,
                            88, 104, 0, 0, 0);
                } else {
                    sprites[9].draw(graphics, 90,
                            88, 104, 0);
                }
                // The caption goes under sprite frame 90 at y 104 plus the frame's measured size.
                int textY = 104 + sprites[9].measureWidth(90, 0);
                if (images[1] != null) {
                    drawTextBox(2, 0, lookupString(58),
                            174, 2, 24);
                } else {
                    sprites[3].setAlignment(0);
                    sprites[3].drawString(graphics, lookupString(58),
                            88, textY, 3);
                }
                int menuY = 104 + sprites[9].measureWidth(90, 2);
                drawMenuItems(graphics, menuY, 3, false);
            }
            needsRedraw = false;
        }
    }

    private void updateCredits(int phase) {
        if (phase == 0) {
            int credit;
            if (menuKind == 4) {
                setScreen(4);
            }
            // When indexTable[0] is 4, the current level view is kept rather than reset.
            boolean skipReset = indexTable[0] == 4;
            if (!skipReset) {
                resetLevelView();
            }
            setWidgetState(4);
            // The background is loaded only once, from entry 1 of pack "/6". gc runs after the
            // load to free the decoded bytes early.
            if (images[1] == null) {
                openPack("/6");
                byte[] data = readEntry(1);
                images[1] = Image.createImage(data, 0, data.length);
                loadResources();
                System.gc();
            }
            currentString = lookupString(164);
            currentString = formatPlaceholders(
                    currentString, new String[]{
                        midlet.getAppProperty("MIDlet-Version"),
                        lookupString(165),
                        "\\0Kim Sample",
                        "\\0Pat Doe\n\\0Lee Roe\n\\0Sam Poe\n\\0Max Moe\n\\0Ray Fox\n\\0Dee Cox\n\\0Jo Kay\n\\0Ty Lux"
                    });
            setKeyMapping(2, -1, false);
            sprites[2].setText(currentString);
            lineHeight = sprites[2].getHeight() + 2;
            infoText = currentString;
            // A group size of 99999 puts every line in one page, so paging steps by the whole
            // text.
            lineGroup = 99999;
            lineBreaks = sprites[2].layoutText(infoText, 154, lineGroup);
            // The first element of the layout result is the line count.
            bonusCount = lineBreaks[0];
            bonusTimer = 0;
            scrollSpeed2 = 5;
            scrollY = 0;
            // Each line takes lineHeight + itemHeight + 2 pixels. With lineHeight 12 and
            // itemHeight 10 that is 24, so 20 lines give 480.
            scrollMax = (lineHeight + sprites[2].getItemHeight() + 2)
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

                for (credit = 0; credit < 176; ++credit) {
                    fadeOut[offset + credit] = outColor;
                    fadeIn[offset + credit] = inColor;
                }

                offset += 176;
            }

            Image.createRGBImage(fadeOut, 176, 20, true);
            Image.createRGBImage(fadeIn, 176, 20, true);
        }

        if (phase == 3 && hasSave[0]) {
            int credit = SoundManager.getCurrentSound();
            if (levelTable[credit][1] == 0) {
                resetLevelView();
            }
        }

        if (phase == 1) {
            if (!hasSave[0] && canAdvance() && !isIdle()) {
                setWidgetState(4);
            }
            if (delayNext) {
                try {
                    // The 300 ms pause happens before the state change, while delayNext is set.
                    Thread.sleep(300L);
                } catch (Exception ignored) {
                }
                setWidgetState(4);
            }
            // Speed returns to 5 every frame, so 10 or -10 applies only while a key is held.
            scrollSpeed2 = 5;
            int key = findReleasedKey();
            if (backPressed) {
                backPressed = false;
                // 257 is the code passed to openMenu when key 19 is pressed with the bonus
                // unlocked; backing out of that menu leads to level 24.
                if (eventCode == 257) {
                    if (introPending) {
                        introPending = false;
                    }
                    flagP = false;
                    requestLevel(24);
                    return;
                }

                if (introPending) {
                    introPending = false;
                    requestLevel(6);
                } else {
                    requestLevel(8);
                }
            } else {
                if (key == 19) {
                    if (bonusUnlocked) {
                        openMenu(257);
                        return;
                    }
                    setWidgetState(16);
                    if (bonusUnlocked) {
                        if (introPending) {
                            introPending = false;
                        }
                        flagP = false;
                        requestLevel(24);
                    } else {
                        if (introPending) {
                            introPending = false;
                            requestLevel(6);
                        } else {
                            requestLevel(8);
                        }
                    }
                } else if (isPressed(12)
                        || isPressed(4)) {
                    // Paging forward happens only if another page start lies before the line
                    // count.
                    if (bonusTimer + lineGroup < bonusCount) {
                        bonusTimer += lineGroup;
                        needsRedraw = true;
                    }
                    setWidgetState(17);
                } else if (isPressed(10)
                        || isPressed(3)) {
                    // Paging back clamps at 0, and no redraw is requested when already at the
                    // start.
                    bonusTimer -= lineGroup;
                    if (bonusTimer < 0) {
                        bonusTimer = 0;
                    } else {
                        needsRedraw = true;
                    }
                    setWidgetState(17);
                }

                if (isHeld(14)
                        || isHeld(2)) {
                    scrollSpeed2 = 10;
                } else if (isHeld(8)
                        || isHeld(1)) {
                    scrollSpeed2 = -10;
                }
            }
        }
        if (phase == 2) {
            if (!hardMode) {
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
                    scrollY += scrollSpeed2;
                }
                graphics.setColor(0);
                fillRectOnScreen(0, 0, 176, 208);
                int spacing = sprites[2].getItemHeight();
                // Spacing is widened only for this draw and restored right after, so other text
                // drawn with sprites[2] keeps its normal spacing.
                sprites[2].setSpacing(spacing + 2);
                sprites[2].setAlignment(4);
                sprites[2].drawText(graphics, infoText, lineBreaks, 88,
                        208 - scrollY, 0, lineGroup, 17);
                sprites[2].setSpacing(spacing);
                graphics.setColor(0);
                // Black bands of 30 pixels at the top and bottom (178 + 30 = 208) hide the
                // scrolling text behind the title drawn at y 12.
                fillRectOnScreen(0, 0, 176, 30);
                fillRectOnScreen(0, 178,
                        176, 30);
                sprites[3].setAlignment(4);
                sprites[3].drawString(graphics, lookupString(53), 88, 12, 3);

            } else {
                graphics.setColor(0);
                fillRectOnScreen(0, 0, 176, 208);
            }

            // The clip is reset to the full 176x208 screen for whatever draws next.
            setScreenClip(0, 0, 176, 208);

        }
    }

}
