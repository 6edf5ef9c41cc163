final class Unit implements GameConstants
{

    Unit next;
    public static Unit[] units = new Unit[11];
    private static boolean paused = false;
    private static int nearestFlag = 0xFFFFFFEC;
    static boolean dirty;
    public static boolean frightened = false;
    public static boolean enabled = false;
    private static int counterA = 0;
    private static int counterB = 0;
    /**
     * kind stays -1 until it is assigned, and paint draws nothing for it.
     */
    int kind = 0xFFFFFFFF;
    int id;
    int flags;
    int posX;
    int posY;
    private int priority;
    int anchorX = 0;
    int anchorY = 0;
    private int cachedIndex = 0xFFFFFFFF;
    private int lockedPriority = 0xFFFFFFFF;
    int[] bounds;
    int[] params;
    int spriteIndex = 0xFFFFFFFF;
    private int actionTimer = 0;
    private int anchor = 0;
    int animFrame2 = 0;
    private int cooldown;
    static FrameSource[] sprites = null;
    private static boolean[] cellSeen = null;
    private static boolean[] blockedFlags = null;
    static FrameSource[] sprites2 = null;
    private static boolean[] cellLit = null;
    SoundManager sprite;
    private int direction;
    int velX;
    int velY;
    private int angle;
    int state;
    public static final int[] DIRECTION_STEPS;
    static final byte[] byteTable;
    public static Unit activeActor;
    int stateFlags = 0;
    private static int[][] unitTable;
    public static boolean inputLocked;
    public static boolean followEnabled;
    public static boolean blinking;
    public static boolean hasTarget;
    static int[] maxValues;
    private int barOffset;
    public int[] baseValues;
    Unit linkedUnit;
    private static Unit decoy;
    private static int[] altHotkeys;
    private static byte globalMode;
    public static boolean ghostRespawning;
    public static Unit[] actorList;
    private static int neighborIndex;
    private Unit guardTarget;
    private SoundManager player;
    private SoundManager healthBar;
    public int[] hits = null;
    private int progressPct = 0;
    static final byte[] iconTable;
    private static short defaultSprite;
    private static int[] clipRect;
    private boolean clipped = false;
    private int[] boundsCache = null;

    private void paint() {

        // Units with stateFlags bit 1 set are not drawn at all.
        if ((stateFlags & 1) != 0) {
            return;
        } else if (GameController.drawMap) {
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
                GameController.sprites[12].paintFrame(GameController.graphics, actionTimer, anchorX, anchorY, 0, 0, 0);
                return;
            case 0x00000003: {
                SoundManager.paintLayers(GameController.graphics, 0, 36, -1);
                return;
            }
            case 0x00000004: { // debug view: colored by params[0]
                if (GameController.soundOn) {
                                    final Unit unit = this;
                                    int color = 0;

                                    if ((unit.flags & 0x1000) != 0) {
                                        switch (unit.params[0]) {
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
                                        GameController.drawRectOnScreen(unit.anchorX, unit.anchorY, unit.bounds[2] - unit.bounds[0] >> 8, unit.bounds[3] - unit.bounds[1] >> 8);
                                        final String idText = Integer.toString(unit.id);
                                        GameController.setColor(-1);
                                        GameController.drawString(idText, unit.anchorX, unit.anchorY, 36);
                                    }
                }
                return;
            }
            case 0x00000002: {
                // cooldown drops by one per paint, and the trail is drawn only while it is 4 down
                // to 1.
                if (cooldown > 0) {
                    if (cooldown <= 4) {
                        GameController.drawTrail(this);
                    }
                     --cooldown;
                }
                break;
            }
            case 0x00000001: {
                    if (sprites[spriteIndex] != null) {
                        // The frame is taken from params[3] before every draw.
                        sprites[spriteIndex].setFrame(params[3]);
                        SoundManager.drawSprite(sprites[spriteIndex], actionTimer, anchorX + GameController.cameraX, anchorY + GameController.cameraY);

                        //draw bounds
                        if (GameController.soundOn) {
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
                // spriteIndex or anchor do not replace it.
                if(sprite==null){
                    sprite = new SoundManager(sprites2[spriteIndex], anchorX, anchorY);
                    sprite.play(anchor, -1);
                }
                // flags is copied to sprite.anchor on every paint, so a change to flags shows on
                // the next frame.
                sprite.anchor = flags;
                // The hero's frame is 1 while ghostRespawning, 0 in state 131, and otherwise
                // params[3] of gameData2.
                if (id == GameController.heroId) {
                     if (ghostRespawning) {
                        sprite.getSource().setFrame(1);
                    } 
                    else if(state == 131){
                        sprite.getSource().setFrame(0);
                    } else{
                        sprite.getSource().setFrame(GameController.gameData2.params[3]);
                    } 
                }
                sprite.setPosition(anchorX, anchorY);
                //if can paint status bar, draw it before
                if ((kind == 0x00000006 && params[11] == 1 || kind == 0x00000005 && params[23] == 1) && sprite != null) {
                        final int[] clipBounds = new int[4];
                        sprite.setPosition(anchorX, anchorY+30);
                        sprite.getSource().getBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY+30, flags);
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
                        GameController.drawStatusBar();
                        healthBar.setPosition(anchorX, anchorY);
                        healthBar.advance(GameController.frameDelta);
                        healthBar.paint();
                } else if ((kind == 0x00000006 && params[12] == 1 || kind == 0x00000005 && params[24] == 1) && sprite != null) {
                            final int[] clipBounds = new int[4];
                            sprite.getSource().getBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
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
                            GameController.drawStatusBar();
                            // With stateFlags bit 64 set, the bar is placed using barOffset and is
                            // not advanced. Otherwise it animates only while the unit is moving.
                            if ((stateFlags & 64) != 0) {
                                healthBar.setPosition(anchorX, anchorY - barOffset + 27);
                            } else {
                                healthBar.setPosition(anchorX, anchorY);
                                if (velY != 0 || velX != 0) {
                                    healthBar.advance(GameController.frameDelta);
                                }
                            }
                            healthBar.paint();
                } else if (kind != 0x0000000B && (kind != 0x00000006 || id <= 10000) && (kind != 0x00000005 || params[7] != 1)) {
                        if (kind == 0x00000005 && params[7] == 1) {
                                final int[] clipBounds = new int[4];
                                sprite.getSource().getBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
                            sprite.paint();
                        }
                        else if ((kind != 0x0000000B || state != 5 || !sprite.isFinished()) && (kind != 0x00000006 || state != 7 || !sprite.isFinished() || params[16] != 1)) {

                            sprite.getSource().getBounds(frameBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);

                            if (id == GameController.heroId) {
                                if (GameController.mode == 0 && params[23] == 0 && params[24] == 0) {
                                    if (GameController.actorA != null && GameController.moveCount == 1) {
                                        GameController.actorA.setPosition(anchorX, anchorY);
                                        GameController.actorA.advance(GameController.frameDelta);
                                        GameController.actorA.paint();
                                    }
                                }
                                // The debug overlay clears musicOn2, so the second overlay below
                                // is not drawn in the same paint.
                                if (GameController.debugMode && !GameController.cinematicActive) {
                                    //if not on animation desired
                                    if(GameController.map.getSequence() != 7){
                                        GameController.map.play(7, -1);
                                    }
                                    GameController.map.advance(GameController.frameDelta);
                                    GameController.map.setPosition(GameController.gameData.anchorX, GameController.gameData.anchorY - 40);
                                    GameController.map.paint();
                                    GameController.musicOn2=false;
                                }
                                if (GameController.musicOn2) {
                                    //if not on animation desired
                                    if(GameController.map.getSequence() != 0){
                                        GameController.map.play(0, -1);
                                    }
                                    GameController.map.advance(GameController.frameDelta);
                                    GameController.map.setPosition(GameController.gameData.anchorX, GameController.gameData.anchorY - 40);
                                    GameController.map.paint();
                                    GameController.musicOn2 = false;
                                
                                }
                            }
                        
                            sprite.paint();
                        }
                } else {
                        final int[] clipBounds = new int[4];
                        sprite.getSource().getBounds(clipBounds, sprite.getSequence(), sprite.getFrame(), anchorX, anchorY, flags);
                        clipBounds[3] = clipBounds[3] - 17;
                        if (clipBounds[1] > 208) {
                            return;
                        }
                        if (clipBounds[3] > 208) {
                            clipBounds[3] = 208;
                        }
                        
                        sprite.paint();
                        GameController.drawStatusBar();
                }

                // The branches above narrow the clip, so it is reset to the full 176 by 208 screen
                // before anything else is drawn.
                GameController.setScreenClip(0, 0, 176, 208);
                if (kind != 0x00000005 && (kind == 0x00000006 || kind == 0x0000000B)) {
                    // While guardTarget has stateFlags bit 8 set, the icon tracks a point 12
                    // pixels right of and 50 pixels above the unit. When the icon's animation
                    // ends, guardTarget is deactivated.
                    if (guardTarget != null && (guardTarget.stateFlags & 8) != 0) {
                        updateScreenPos();
                        player.setPosition(anchorX + 12, anchorY - 50);
                    }

                    if (guardTarget != null && (guardTarget.stateFlags & 8) != 0 && (player.isFinished())) {
                        setActive(guardTarget, false);
                    }
        
                    final Unit unit = this;
                    GameController.drawStatusBar();

                    // guardTarget is dereferenced whenever player is set, so the two must be set
                    // together.
                    if (unit.player != null && (unit.guardTarget.stateFlags & 8) != 0) {
                        unit.player.advance(GameController.frameDelta);
                        unit.player.paint();
                    }
                }

            if(GameController.soundOn){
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
            GameController.drawStatusBar();

                return;
            }
            case 0x0000000A:
            {
                return;
            }
            case 0x0000000C: {
                if(sprite==null){
                    sprite = new SoundManager(sprites2[spriteIndex], anchorX, anchorY);
                    sprite.play(anchor, -1);
                }
                sprite.anchor = flags;
                sprite.setPosition(anchorX, anchorY);
                sprite.paint();
                // A matching id asks the hero's paint to show the overlay. nearestFlag is then
                // reset to -20, so the request is made only once.
                if(nearestFlag == id){
                    GameController.musicOn2 = true;
                    nearestFlag = 0xFFFFFFEC;
                }
                return;
            }
            default:
                return;
        }

        if (kind == 0) {
            // The decoy stays hidden until hasTarget is set, and the hero's linked unit stays
            // hidden until followEnabled is set.
            if (!hasTarget && id == decoy.id) {
                return;
            }
            if (!followEnabled && id == GameController.gameData.linkedUnit.id) {
                return;
            }
            if (sprite.getSequence() == 3) {
                if (!paused) {
                    int screenX = this.anchorX;
                    int screenY = this.anchorY;
                    int textX = screenX;
                    final Unit unit = this;
                    // low byte of direction fades out, bit 0x100 requests a white flash
                    int fade = direction & 0xff;
                    int max = Math.max(7, fade);
                    // The low byte of direction decays to 9/10 on each paint, e.g. 200, 180, 162,
                    // while the bits above it are kept. Once it is 7 or less, max stays at 7.
                    unit.direction = unit.direction & ~0xff | fade * 9 / 10;
                    GameController.setColor((unit.direction & 0x100) == 0 ? unit.angle : 16777215);
                    // The white flash lasts a single paint because its request bit is cleared
                    // right after use.
                    unit.direction &= ~0x100;
                    Unit neighbor;
                    // max is forced to 10, and frightened and enabled are cleared, in two cases:
                    // the neighbour is not kind 6 in state 1, 3, 6 or 17, or ghostRespawning is
                    // set.
                    if (actorList[neighborIndex] != null && (!((neighbor = actorList[neighborIndex]).kind == 6
                            && (neighbor.state == 1 || neighbor.state == 6 || neighbor.state == 3 || neighbor.state == 17)) || ghostRespawning)) {
                        max = 10;
                        frightened = false;
                        enabled = false;
                    }
                    // The shown percentage is 80 plus or minus 4. It drops 1 to 3 more when the
                    // neighbour is not in state 1, 6 or 17, and 3 to 5 more when the hero is in
                    // state 131, so it lands between 68 and 84. The clamp holds it to 0..97 in any
                    // case, and only max 7 shows 100.
                    if (max > 7) {
                        unit.progressPct = 80;
                        unit.progressPct += GameController.randomBetween(-4, 4);
                        // actorList[neighborIndex] is read without a null check from here on, so
                        // it must be set whenever sequence 3 is painted while not paused.
                        if (actorList[neighborIndex].state != 1 && actorList[neighborIndex].state != 6 && actorList[neighborIndex].state != 17) {
                            unit.progressPct += GameController.randomBetween(-3, -1);
                        }
                        if (GameController.gameData.state == 131) {
                            unit.progressPct += GameController.randomBetween(-5, -3);
                        }
                        if (unit.progressPct > 97) {
                            unit.progressPct = 97;
                        } else if (unit.progressPct < 0) {
                            unit.progressPct = 0;
                        }
                        GameController.sprites[2].setFrame(4);
                    } else {
                        unit.progressPct = 100;
                        GameController.sprites[2].setFrame(3);
                    }
                    String pctText = Integer.toString(unit.progressPct);
                    GameController.sprites[2].drawText(GameController.graphics, new StringBuffer().append(pctText).append("%").toString(), textX - 5, screenY - 5, -1);
                    if (max == 7) {
                        GameController.setColor(16177696);
                    } else {
                        GameController.setColor(-862322690);
                    }
                    // The reticle's height above the neighbour depends on its kind: 24 for kind
                    // 11, 14 for kind 8, 26 otherwise.
                    if (actorList[neighborIndex].kind == 11) {
                        drawReticle(actorList[neighborIndex].anchorX, actorList[neighborIndex].anchorY - 24, max);
                    } else if (actorList[neighborIndex].kind == 8) {
                        drawReticle(actorList[neighborIndex].anchorX, actorList[neighborIndex].anchorY - 14, max);
                    } else {
                        drawReticle(actorList[neighborIndex].anchorX, actorList[neighborIndex].anchorY - 26, max);
                    }
                    if (max == 7) {
                        frightened = true;
                        if (enabled) {
                            GameController.setColor(-862322690);
                            GameController.drawLine(GameController.gameData.anchorX + counterA, GameController.gameData.anchorY + counterB,
                                    actorList[neighborIndex].anchorX, actorList[neighborIndex].anchorY - 26);
                        }
                    }
                }
                return;
            }
        }

        paintSprite: {
            if (sprite != null) {
                if (kind == 2) {
                    sprite.getSource().setFrame(params[4]);
                }
                sprite.setPosition(this.anchorX, this.anchorY);
                // Units at priority -2 or lower are drawn through SoundManager.paintOffset with
                // the camera offset and then marked clipped. The first such paint always draws.
                // After that, a paint happens only when the camera has moved.
                if (priority <= -2) {
                    if ((stateFlags & 0x400000) == 0 || lockedPriority == priority) {
                        final Unit unit = this;
                        int scrollMask = 0;
                        boolean visible = false;
                        if (!unit.clipped) {
                            visible = true;
                        } else {
                            // shiftX and shiftY are the previous camera position minus the current
                            // one. Bit 8 or 4 marks horizontal movement in one direction or the
                            // other, and bit 2 or 1 marks vertical movement.
                            int shiftX = GameController.prevCameraX - GameController.cameraX;
                            int shiftY = GameController.prevCameraY - GameController.cameraY;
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
                            if (unit.boundsCache == null) {
                                unit.boundsCache = new int[4];
                            }
                            // boundsCache is filled lazily; a width or height of zero or less
                            // means it has not been computed yet.
                            if (unit.boundsCache[2] <= 0 || unit.boundsCache[3] <= 0) {
                                unit.computeBounds();
                            }
                            // previous screen rectangle of the unit, before the camera moved
                            int[] rect = new int[4];
                            rect[0] = unit.anchorX + unit.boundsCache[0] - shiftX;
                            rect[1] = unit.anchorY + unit.boundsCache[1] - shiftY;
                            rect[2] = rect[0] + unit.boundsCache[2];
                            rect[3] = rect[1] + unit.boundsCache[3];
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
                            SoundManager.paintOffset(1, unit.sprite, GameController.cameraX, GameController.cameraY - 36, true);
                            unit.clipped = true;
                        }
                    } else {
                        sprite.paint();
                    }
                } else if ((stateFlags & 0x400000) != 0 || kind != 16 || GameController.gameData == null
                        || GameController.distance(GameController.gameData.posX - posX, GameController.gameData.posY - posY) >> 8 < 100) {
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
            sprite.getSource().getBounds(hitBounds, sprite.getSequence(), sprite.getFrame(), this.anchorX, this.anchorY, flags);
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
        if (GameController.randomRange(deltaX) > maxMove) {
            final int sign = deltaX < 0 ? -1 : 1;
            clampedX = sign * maxMove;
        }

        if (GameController.randomRange(deltaY) > maxMove) {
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
            GameController.faceToward((other.posX >> 8) - (posX >> 8), (other.posY >> 8) - (posY >> 8));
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

    private void resetPosition() {
        // This is the same conversion as updateScreenPos, but it uses the camera from
        // GameController.
        anchorX = (posX >> 8) - GameController.cameraX;
        anchorY = (posY >> 8) - GameController.cameraY + 36;
    }

}
