import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameController extends Canvas implements GameConstants, Runnable
{
    public static int currentScreen;
    private static int lastKey;
    private static int previousScreen;
    private static boolean screenLocked;
    private static boolean repaintNeeded;
    public static int screenTimer;
    private static int menuIndex;
    private static int subState;
    private static int menuOption;
    private static int menuPage;
    public static int tickCount;
    private static boolean menuOpen;
    private static boolean dialogDone;
    private static int dialogId;
    private static int dialogChoice;
    private static boolean dialogVisible;
    private static int[] menuStack;
    private static boolean sceneReady;
    private static int[] workBuffer;
    private static int[] mapData;
    private static boolean busy;
    private static boolean[] hasSave;
    private static int[][] levelTable;
    private static int iconCount;
    private static short[] frameSequence;
    private static byte[] flagBytes;
    private static int cinematicFrameCount;
    private static int cinematicFrameBase;
    private static boolean cutsceneSkipped;
    private static short[] tileFlags;
    private static int bubbleTimer;
    private static boolean markerHidden;
    public static int hudFlags;
    private static int dirtyFlags;
    public static int[] stats;
    private static long tickInterval;
    private static long tickCountdown;
    private static boolean autoIncrement;
    private static int cameraSpeed;
    private static byte[] flagData;
    private static byte[] loadingLevels;
    public static boolean cheatMode;
    public static boolean invisibleCheat;
    private static boolean frozen;
    private static int cheatProgress;
    private static int[] cheatSequence;
    private static String statusText;
    private static boolean cameraOnly;
    private static boolean debugMode;
    private static int statusTimer;
    private static int invisibleProgress;
    private static int[] invisibleSequence;
    private static long lastInputTime;
    private static boolean needsRepaint;
    private static boolean loaderStarted;
    private static boolean skipLoadingPrompt;
    public static boolean initialized;
    public static int cinematicBaseVal;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Sprite cursorSprite;
    public static Anim effectAnim;
    public static boolean isPaused;
    private static int inputCooldown;
    public static String messageText;
    private static boolean hasCheats;
    public static boolean levelDone;
    private static boolean restoreOnReload;
    private static int[] spawnPoint;
    private static int shakeTimer;
    private static int shakeDirection;
    private static boolean ready;
    public static boolean cameraSettled;
    private static int settledX;
    private static int settledY;
    public static int regenDelay;
    private static boolean autoAdvance;
    public static int gameMode;
    private static int returnMode;
    static int[] cameraRect;
    private static int viewX;
    private static int viewY;
    public static int currentLevel;
    public static Actor camera;
    public static Actor player;
    public static Actor viewTarget;
    public static Actor worldState;
    public static Actor cameraBounds;
    public static int levelParam;
    private static boolean blinkPhase;
    public static byte[] saveBytes;
    private static int progressDisplay;
    private static int progressLimit;
    private static String counterLabel;
    private static short[] timerDigits;
    private static int progressTarget;
    private static int tickAccumulator;
    private static int[][] entryTable;
    private static int selectedEntry;
    private static int entryCount;
    public static int cutsceneActive;
    private static int cutsceneTimer;
    private static Anim pauseAnim;
    private static int pendingEvent;
    private static boolean bubbleVisible;
    private static boolean eventTriggered;
    private static String[] levelNames;
    private static int transitionMode;
    private static int animDelay;
    public static Graphics graphics = null;
    private static int lastKeyCode;
    private static boolean hideRequested;
    private static Display display;
    private static boolean started;
    private static MIDlet midlet;
    private long lastTime;
    static int frameDelta;
    private static long startTime;
    private static Hashtable keyMap;
    private static Hashtable gameActionMap;
    private static InputStream stream;

    private void updateState2(int transition)
    {
        if(transition == 0)
        {
            if(currentScreen == 10)
            {
                // On screen 10 an unfinished level only clears initialized, while a finished one
                // starts fade 6. Every other screen drops the cinematic sequence.
                if(!levelDone)
                    initialized = false;
                else
                    transitionMode = 6;
            } else
            {
                cinematicBaseVal = 0;
                if(currentScreen == 4)
                    clearStats();
            }
            // Shift and marker offsets are zeroed only for input-locked or level 2/5 play, and
            // only when the level is done or the screen is 4.
            if((Actor.inputLocked || currentLevel == 2 || currentLevel == 5) && (levelDone || currentScreen == 4))
            {
                Actor.shiftX = 0;
                Actor.shiftY = 0;
                Actor.markerX = 0;
                Actor.markerY = 0;
            }
            setKeyMapping(-2, -2, false);
            subState = 4;
            // HUD change pattern used throughout: the counter bar is flagged only while playing,
            // and hudFlags = -1 marks every HUD part.
            if(isPlaying())
                dirtyFlags |= 0x100;
            hudFlags = -1;
        }
        if(transition == 1)
        {
            if(dialogDone)
            {
                dialogDone = false;
                // Dialog 79 is the one opened on death. Choice 1 stays in place, clearing the map
                // only when the slot's levelTable entry [1] is 0. Any other choice resets the
                // menu, applies a pending checkpoint and goes to screen 4.
                if(dialogId == 79)
                {
                    if(dialogChoice == 1)
                    {
                        if(hasSave[0] && Anim.currentSlot() >= 0)
                        {
                            int slot = Anim.currentSlot();
                            if(levelTable[slot][1] == 0)
                                clearMap();
                        }
                        initialized = true;
                        return;
                    }
                    menuStack[0] = 0;
                    menuPage = 3;
                    subState = 2;
                    menuOption = 6;
                    if(Actor.checkpointPending)
                    {
                        Actor.checkpoint = Actor.pendingCheckpoint;
                        Actor.checkpointPending = false;
                    }
                    clearMap();
                    changeScreen(4);
                    return;
                }
            } else
            {
                if(inputCooldown > 0)
                    inputCooldown--;
                // Precedence groups this as (key 19 with cooldown expired) or (hideRequested while
                // neither initialized nor menuOpen). Either one opens screen 10.
                if(findFirstPressed() == 19 && inputCooldown <= 0 || hideRequested && !initialized && !menuOpen)
                {
                    if(isPlaying())
                        dirtyFlags |= 0x100;
                    hudFlags = -1;
                    initialized = true;
                    clearKeyStates();
                    menuStack[3] = 0;
                    changeScreen(10);
                    enterState(18);
                } else
                {
                    if(cameraOnly)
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
                        // In camera-only mode the player and camera move together by cameraSpeed
                        // each frame. The level-bounds clamp is not applied here.
                        player.posX += newCamX;
                        player.posY += newCamY;
                        camera.posX += newCamX;
                        camera.posY += newCamY;
                        Anim.setCamera(fromFixed(camera.posX), fromFixed(camera.posY));
                    } else
                    {
                        int pressedKey = findReleasedKey();
                        if(findReleasedKey() == 18 && gameMode == 0 && lastKey == 17)
                        {
                            Actor.swapMode = !Actor.swapMode;
                            player.refreshState();
                            if(isPlaying())
                                dirtyFlags |= 0x100;
                            hudFlags = -1;
                            // Leaving swap mode while linked clears the link and every carry flag,
                            // and returns the view to the player.
                            if(!Actor.swapMode && Actor.linked)
                            {
                                Actor.linked = !Actor.linked;
                                Actor.grabbing = false;
                                Actor.throwing = false;
                                cameraSettled = false;
                                viewTarget = player;
                                Actor.lifting = false;
                                Actor.dropping = false;
                            }
                            statusTimer = 30;
                            if((worldState.attributes[1] & 0xff) == 0)
                                enterState(17);
                        }
                        // The released key must equal 6 + pendingEvent, e.g. pendingEvent 1 is
                        // answered by key 7. A pendingEvent of 0 never matches.
                        if(pendingEvent > 0 && pressedKey == 6 + pendingEvent)
                        {
                            eventTriggered = true;
                            bubbleVisible = false;
                        }
                        int moveResult = 0;
                        tickAccumulator += frameDelta;
                        if(tickAccumulator >= GameConstants.TICK_LENGTH)
                        {
                            // Only the remainder carries over. At most one movement step runs per
                            // frame, even if frameDelta covered several tick lengths.
                            tickAccumulator %= GameConstants.TICK_LENGTH;
                            moveResult = 1;
                        }
                        switch(gameMode)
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
                                // Each select press adds progressTarget. When the limit is reached
                                // it is backed off one step and the previous mode resumes. For
                                // example, limit 100 and target 20 reach 100 on the fifth press
                                // and settle at 80.
                                progressDisplay += progressTarget;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                            }
                            if(progressDisplay >= progressLimit)
                            {
                                progressDisplay -= progressTarget;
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
                                for(int i = 0; i < cinematicFrameCount; i++)
                                    finished &= initAnim(cinematicFrameBase + i);
                                if(finished)
                                    startNextStage();
                            }
                            break;

                        case 3:
                            if(moveResult != 0)
                                stepCutscene();
                            if(isPlaying())
                                dirtyFlags |= 0x100;
                            hudFlags = -1;
                            break;

                        case 5:
                            if(entryCount >= 1)
                            {
                                if(isPressed(8) || isPressed(1))
                                {
                                    // Selection wraps at both ends. With entryCount below 1 the
                                    // menu ignores input.
                                    if(--selectedEntry < 0)
                                        selectedEntry = entryCount - 1;
                                } else
                                if(isPressed(14) || isPressed(2))
                                {
                                    if(++selectedEntry >= entryCount)
                                        selectedEntry = 0;
                                } else
                                if(isPressed(11) || isPressed(5))
                                {
                                    setMode(returnMode);
                                    postEvent(100, 0, entryTable[selectedEntry][1], -1, -1);
                                    clearKeyStates();
                                }
                            }
                            break;

                        case 7:
                        case 8:
                            cutsceneTimer++;
                            // 450 frames is a hard cap, so the cutscene ends even if
                            // cutsceneActive never clears. cutsceneTimer is not reset here.
                            if(cutsceneActive == 0 || cutsceneTimer > 450)
                            {
                                cutsceneActive = 0;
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
                        // The camera follows only when bit 2 of player.stateFlags is clear and the
                        // mode is not 1, 5 or 9. Otherwise only the shake is applied.
                        if((player.stateFlags & 2) == 0 && gameMode != 1 && gameMode != 5 && gameMode != 9)
                        {
                            if(viewTarget != null)
                            {
                                int extraX = 0;
                                int extraY = 0;
                                if(player != null)
                                {
                                    // look ahead in the direction the player faces
                                    int itemDir = player.attributes[3] == 0 ? player.getDirection() : ((player.attributes[17] == 0) ? 0 : ((player.attributes[17] == 2) ? 2 : ((player.attributes[17] == 4) ? 4 : 6)));
                                    if(player.attributes[7] == 1)
                                        itemDir = 4;
                                    if(itemDir > 0 && itemDir < 4)
                                        extraX = GameConstants.LOOK_AHEAD_X << 8;
                                    else
                                    if(itemDir > 4 && itemDir < 8)
                                        extraX = -(GameConstants.LOOK_AHEAD_X << 8);
                                    if(itemDir >= 2 && itemDir <= 6)
                                    {
                                        if(itemDir > 2 && itemDir < 6)
                                            extraY = GameConstants.LOOK_AHEAD_Y << 8;
                                    } else
                                    {
                                        extraY = -(GameConstants.LOOK_AHEAD_Y << 8);
                                    }
                                }
                                int targetX;
                                int targetY;
                                if(Actor.linked)
                                {
                                    targetX = player.anchorRef.posX - viewX;
                                    targetY = player.anchorRef.posY - viewY;
                                    cameraSettled = false;
                                } else
                                if(player.parent != null)
                                {
                                    // Operator precedence makes this the sum shifted right by one,
                                    // i.e. the midpoint between the player and its parent, then
                                    // taken relative to the view offset.
                                    targetX = (player.posX + player.parent.posX >> 1) - viewX;
                                    targetY = (player.posY + player.parent.posY >> 1) - viewY;
                                } else
                                {
                                    targetX = (viewTarget.posX - viewX) + extraX;
                                    targetY = (viewTarget.posY - viewY) + extraY;
                                    if((worldState.attributes[1] & 0xff) != 0)
                                    {
                                        targetX = viewTarget.posX - viewX;
                                        // 15360 is 60 << 8, so the camera aims 60 pixels above the
                                        // target while the low byte of worldState.attributes[1] is
                                        // set.
                                        targetY = (viewTarget.posY - viewY) - 15360;
                                    }
                                }
                                if(cameraSettled)
                                {
                                    // The camera starts following again once the target drifts
                                    // more than 2560 (10 pixels) from where it settled, or when
                                    // the mode leaves 0.
                                    if(Math.abs(settledX - viewTarget.posX) > 2560 || Math.abs(settledY - viewTarget.posY) > 2560 || gameMode != 0)
                                        cameraSettled = false;
                                } else
                                {
                                    // In mode 2 the camera stays put, but the settle reference
                                    // still tracks the target.
                                    if(gameMode != 2)
                                        camera.moveTowards(targetX, targetY, GameConstants.CAMERA_SPEED);
                                    settledX = viewTarget.posX;
                                    settledY = viewTarget.posY;
                                    // In mode 0 a motionless player also counts as settled,
                                    // provided actorList[0] exists, even if the camera has not
                                    // reached the target.
                                    boolean atTarget = camera.posX == targetX && camera.posY == targetY || gameMode == 0 && player.velX == 0 && player.velY == 0 && Actor.actorList[0] != null;
                                    if((worldState.attributes[1] & 0xff) != 0)
                                        atTarget = camera.posX == targetX && camera.posY == targetY && player.state == 128;
                                    if(atTarget)
                                        cameraSettled = true;
                                }
                                if(regenDelay > 0)
                                    regenDelay--;
                                else
                                if(player.health < player.maxHealth && (player.state == 128 || player.state == 133 || player.state == 134) || player.attributes[7] == 1)
                                    player.heal(15);
                                if(!Actor.paused)
                                    player.tick();
                                else
                                if(Actor.paused)
                                    player.tickPaused();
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
                                Anim.setCamera(fromFixed(camera.posX), fromFixed(camera.posY));
                                // Read back from Anim so the fixed-point camera matches the
                                // whole-pixel camera Anim holds. Any fraction is dropped, e.g.
                                // 0x2C80 becomes 0x2C00.
                                camera.posX = Anim.cameraX() << 8;
                                camera.posY = Anim.cameraY() << 8;
                                cameraRect[0] = Anim.cameraX() << 8;
                                cameraRect[1] = Anim.cameraY() << 8;
                                // The addition binds tighter than the shift, so this is (cameraX +
                                // 176) << 8: the right edge of the 176-pixel-wide view in
                                // 1/256-pixel units.
                                cameraRect[2] = Anim.cameraX() + 176 << 8;
                                // Evaluates as (cameraY + 172) << 8. The 36-pixel HUD strip is
                                // taken off the 208-pixel height, matching the world clip of
                                // 0,36,176,172 used when drawing.
                                cameraRect[3] = Anim.cameraY() + 208 - 36 << 8;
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
                            Anim.setCamera(camera.posX >> 8, camera.posY >> 8);
                            camera.posX = Anim.cameraX() << 8;
                            camera.posY = Anim.cameraY() << 8;
                        }
                        if(player != null && isPaused)
                            Actor.updateFollowers();
                        Actor.updateAll();
                        Actor.cleanup();
                        if(autoIncrement)
                        {
                            // Counts down in frameDelta units. Each expiry adds one progressTarget
                            // and restarts the interval. On reaching the limit the last step is
                            // undone and auto-increment stops.
                            if(tickCountdown > 0L)
                                tickCountdown -= (long)frameDelta;
                            else
                            {
                                progressDisplay += progressTarget;
                                tickCountdown = tickInterval;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                            }
                            if(progressDisplay >= progressLimit)
                            {
                                progressDisplay -= progressTarget;
                                dirtyFlags |= 0x100;
                                hudFlags = -1;
                                tickInterval = 0L;
                                tickCountdown = 0L;
                                autoIncrement = false;
                            }
                        }
                    }
                    // cinematicBaseVal runs as a sequence. 1 starts fade 6. 2 waits for the fade
                    // to report -1, then moves to 3 and checks for death. 3 to 9 count up one per
                    // frame. 10 reloads the level. 11 waits for the fade-in, then returns to 0. A
                    // finished level entering at 0 steps to 1.
                    if(cinematicBaseVal > 0 || levelDone)
                        if(cinematicBaseVal == 1)
                        {
                            transitionMode = 6;
                            animDelay = 12;
                            cinematicBaseVal = 2;
                        } else
                        if(cinematicBaseVal == 2)
                        {
                            if(transitionMode == -1)
                            {
                                transitionMode = 1;
                                cinematicBaseVal++;
                            }
                            // A dead player opens dialog 79 unless dialog 75 or 77 was answered
                            // with choice 1. Stats are kept only when the reload restores state.
                            if((dialogId != 75 && dialogId != 77 || dialogChoice != 1) && player != null && player.health <= 0)
                            {
                                openMenuAt(79, 1, false);
                                if(!restoreOnReload)
                                    clearStats();
                            } else
                            {
                                dialogId = -1;
                            }
                        } else
                        if(cinematicBaseVal == 10)
                        {
                            // reload the current level
                            Actor savedCheckpoint = Actor.checkpointActor;
                            cameraBounds = null;
                            markerHidden = false;
                            tickCountdown = 0L;
                            tickInterval = 0L;
                            autoIncrement = false;
                            progressDisplay = 0;
                            progressLimit = 0;
                            counterLabel = null;
                            // Makes the next draw call return at once, so the frame right after
                            // the reload is not drawn.
                            ready = true;
                            bubbleVisible = false;
                            pendingEvent = 0;
                            eventTriggered = false;
                            bubbleTimer = 0;
                            if(gameMode == 2)
                                startNextStage();
                            for(int i = 0; i < iconCount; i++)
                                removeReference(i);

                            postEvent(132, 0, 0, -1, -1);
                            // Failures from prepare or resetAll are ignored so the reload
                            // continues.
                            try
                            {
                                Actor.prepare();
                                Actor.resetAll();
                            }
                            catch(Exception e)
                            {
                            }
                            // With save data present, levelParam comes from saveBytes[10], and a
                            // stored 0 becomes 1.
                            if(saveBytes != null && (levelParam = saveBytes[10]) == 0)
                                levelParam++;
                            // Cleared so the level load creates a new player. The lines after
                            // initLevel depend on player being set again.
                            player = null;
                            openPack(levelNames[currentLevel]);
                            byte buf1[] = readEntry(4);
                            loadLevelData(buf1);
                            closeStream();
                            System.gc();
                            Actor.initLevel();
                            if(restoreOnReload)
                            {
                                restoreState();
                                Actor.checkpointActor = savedCheckpoint;
                            } else
                            {
                                spawnPoint[0] = 0;
                                spawnPoint[1] = 0;
                                Actor.spawnDefault();
                            }
                            // Counts the reloads that follow dialog 79.
                            if(dialogId == 79)
                                stats[3]++;
                            if(Actor.checkpointActor != null)
                                Actor.currentLayer = Actor.checkpointActor.layer;
                            else
                                Actor.currentLayer = 1;
                            // Moves the player into the checkpoint's layer, or layer 1 without a
                            // checkpoint. Actor.insert returns the new list head, which is stored
                            // back.
                            player.unlinkFromList(player.layer);
                            Actor.layers[Actor.currentLayer] = Actor.insert(player, Actor.layers[Actor.currentLayer]);
                            player.layer = Actor.currentLayer;
                            initialized = false;
                            System.gc();
                            transitionMode = 5;
                            animDelay = 12;
                            cinematicBaseVal++;
                        } else
                        if(cinematicBaseVal == 11)
                        {
                            if(transitionMode == -1)
                                cinematicBaseVal = 0;
                        } else
                        {
                            cinematicBaseVal++;
                        }
                }
            }
        }
        if(transition == 2)
        {
            if(ready)
            {
                ready = false;
                return;
            }
            setScreenClip(0, 0, 176, 208);
            Actor.prepareDraw();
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
                        statusText = "Invisible";
                        if(!invisibleCheat)
                            statusText += " disable";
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
                        cheatMode = !cheatMode;
                    }
                } else
                if(pressedKey != -1)
                    cheatProgress = 0;
            }
            switch(gameMode)
            {
            case 5:
                drawEntryMenu();
                break;

            default:
                break;
            }
            setScreenClip(0, 0, 176, 208);
            setScreenClip(0, 0, 176, 208);
            boolean hudSuppressed = gameMode == 9 || gameMode == 11 || autoAdvance;
            // With attributes[21] == 1 the HUD is drawn after the actors, on top of them, instead
            // of before.
            if(!hudSuppressed && player.attributes[21] != 1)
                drawHud();
            // World actors are clipped to the area below the 36-pixel HUD strip.
            setScreenClip(0, 36, 176, 172);
            Actor.drawAll();
            setScreenClip(0, 0, 176, 208);
            if(player.attributes[21] == 1)
            {
                drawHud();
                if((hudFlags & 2) > 0)
                    drawHud();
                if((worldState.attributes[1] & 0xff) == 0 || !markerHidden)
                {
                    prepareMarker();
                    int markerX = Actor.markerX;
                    int markerY = Actor.markerY;
                    sprites[9].drawFrame(graphics, 129, markerX, markerY, 0);
                    setScreenClip(0, 0, 176, 208);
                }
            }
            if(pauseAnim != null && bubbleVisible)
            {
                clearScreen();
                player.anim.action = player.action;
                // The palette slot steps every 10 elapsed units, e.g. 25 gives slot 2.
                int palSlot = player.elapsed / 10;
                player.anim.getSprite().setPalette(palSlot);
                player.anim.paint();
                pauseAnim.setPosition(player.anchorX, player.anchorY - 96);
                pauseAnim.advance(frameDelta);
                pauseAnim.paint();
                // Zeroing the timer keeps the timed bubble below from drawing a second time in the
                // same frame.
                bubbleTimer = 0;
            }
            if(pauseAnim != null && bubbleTimer > 0)
            {
                bubbleTimer -= frameDelta;
                pauseAnim.setPosition(player.anchorX, player.anchorY - 96);
                pauseAnim.advance(frameDelta);
                pauseAnim.paint();
            }
            // The counter bar is redrawn only when flagged, and the flag is cleared here.
            if(isPlaying() && (dirtyFlags & 0x100) > 0)
            {
                dirtyFlags &= ~0x100;
                sprites[9].drawFrame(graphics, 75, 88, 208, 0);
                int timerX = sprites[9].frameOffsetX(75, 0);
                int timerY = sprites[9].frameOffsetY(75, 0);
                timerY += 208;
                timerX += 88;
                sprites[2].setPalette(0);
                sprites[2].drawDigits(graphics, counterLabel, timerDigits, timerX, timerY, progressDisplay, progressTarget, 20);
                int iconX = sprites[9].frameOffsetX(75, 1);
                int iconY = sprites[9].frameOffsetY(75, 1);
                if(!autoIncrement)
                    sprites[9].drawFrame(graphics, 171, iconX + 88, iconY + 208, 0);
            }
            Graphics g = graphics;
            switch(transitionMode)
            {
            // Mode 0 only marks the transition finished and skips the rest of the draw.
            case 0:
                transitionMode = -1;
                return;

            case 1:
                drawScene(g);
                return;

            case 5:
            case 6:
                // Modes 5 and 6 draw the scene once and finish at once. The delay is zeroed right
                // after.
                animDelay--;
                drawScene(g);
                animDelay = 0;
                transitionMode = -1;
                hudFlags = -1;
                if(isPlaying())
                    dirtyFlags |= 0x100;
                break;

            default:
                break;
            }
        }
    }

    private static void enterStateDispatch(int transition)
    {
        if(transition == 0)
        {
            loaderStarted = false;
            clearMap();
            setKeyMapping(-1, -1, false);
            clearMap();
            images[1] = null;
            if(!skipLoadingPrompt)
            {
                // Linear search for saveBytes[0] in loadingLevels picks which loading message is
                // shown.
                byte b = saveBytes[0];
                byte buf[] = loadingLevels;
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
        if(transition == 1)
            if(skipLoadingPrompt)
            {
                LoadingScreen.tickProgress(26);
                LoadingScreen.showBlank();
                changeScreen(6);
                return;
            } else
            {
                // Keys map to the value passed to tickProgress, e.g. 2 or 14 gives 32. Unlisted
                // keys pass 0. Screen 6 follows once tickProgress returns true.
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
                    changeScreen(6);
            }
        if(transition == 2)
            LoadingScreen.draw(graphics);
        if(transition == 3)
        {
            // Loaded once from entry 1 of pack "/6". The stream is closed before anything else
            // reads.
            if(images[1] == null)
            {
                openPack("/6");
                byte buf2[] = readEntry(1);
                images[1] = Image.createImage(buf2, 0, buf2.length);
                closeStream();
                System.gc();
            }
            // State 4 is entered only while sprites are ready and loading is not complete.
            if(spritesReady() && !allLoaded())
                enterState(4);
        }
    }

    GameController(Object midletObject, Object displayObject)
    {
        super();
        lastKeyCode = -1;
        started = true;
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
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        // Digits 2, 4, 6, 8 and 5 also report 8, 10, 12, 14 and 11, which is why the handlers test
        // two codes per direction.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        currentScreen = -1;
        previousScreen = -1;
        screenLocked = false;
        repaintNeeded = true;
        screenTimer = 0;
        menuIndex = 0;
        lastKey = 1;
    }

    public final void showNotify()
    {
        resumeGame();
        // Any exception from setState is caught, so showNotify always returns normally after
        // resumeGame.
        try
        {
            setState(4);
        }
        catch(Exception ex)
        {
            String s = (new StringBuffer()).append("Exception when show Notify : ").append(ex).toString();
        }
    }

}
