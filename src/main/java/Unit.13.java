final class Unit implements GameConstants {
    static int lasersCount = 0;
    public static boolean enabled = false;
    int kind = -1;
    int id;
    int flags;
    int posX;
    int posY;
    private int priority;
    int anchorX = 0;
    int anchorY = 0;
    int[] bounds;
    int spriteIndex = -1;
    int drawX;
    static FrameSource sprites[] = null;
    static FrameSource sprites2[] = null;
    private static int cachedBounds[] = null;
    SoundManager sprite;
    private int direction;
    int velX;
    int velY;
    private int angle;
    /**
     * Unit vectors for eight directions, scaled by 256. Index 0 points up (negative Y) and the
     * indices turn clockwise. 181 is 256 divided by the square root of two, rounded.
     */
    public static final int directions[][] = {{0, -256}, {181, -181}, {256, 0}, {181, 181}, {0, 256}, {-181, 181}, {-256, 0}, {-181, -181}};
    int stateFlags = 0;
    private static int unitTable[][];
    public static boolean inputLocked;
    public static boolean followEnabled;
    private static Unit decoy;
    private static int avoidStep;
    private static byte globalMode;
    public static Unit actorList[];
    private SoundManager hero;
    private static Unit chaseTarget3;
    static Unit pool[];
    private static int clipRect[];
    private boolean clipped = false;
    private static int hitOffsets[];
    private int hitBounds[] = null;
    private int boundsCache[] = null;

    private boolean isOnScreen() {
        // A unit that has a sprite and either has priority -2 or below or has state flag 0x400000
        // takes the last branch, which tests its cached frame bounds against clipRect. All other
        // units use the rules for their kind.
        if (priority > -2 && (stateFlags & 0x400000) == 0 || (sprite == null)) {
            if ((kind == 6) || (kind == 11)) {
                if (bounds != null) {
                    // These units count as visible up to two map cells outside the view
                    boolean res = ((bounds[0] > GameController.viewBounds[0] - 2 * 12 * 0x100 && bounds[0] < GameController.viewBounds[2] + 2 * 12 * 0x100) || (bounds[2] > GameController.viewBounds[0] - 2 * 12 * 0x100 && bounds[2] < GameController.viewBounds[2] + 2 * 12 * 0x100)) && ((bounds[1] > GameController.viewBounds[1] - 2 * 12 * 0x100 && bounds[1] < GameController.viewBounds[3] + 2 * 12 * 0x100) || (bounds[3] > GameController.viewBounds[1] - 2 * 12 * 0x100 && bounds[3] < GameController.viewBounds[3] + 2 * 12 * 0x100));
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
                    boolean res = ((bounds[0] > GameController.viewBounds[0] && bounds[0] < GameController.viewBounds[2]) || (bounds[2] > GameController.viewBounds[0] && bounds[2] < GameController.viewBounds[2])) && ((bounds[1] > GameController.viewBounds[1] && bounds[1] < GameController.viewBounds[3]) || (bounds[3] > GameController.viewBounds[1] && bounds[3] < GameController.viewBounds[3]));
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
                    res = (bounds[0] > GameController.viewBounds[0] - 2 * 12 * 0x100 && bounds[0] < GameController.viewBounds[2] + 2 * 12 * 0x100) || (bounds[2] > GameController.viewBounds[0] - 2 * 12 * 0x100 && bounds[2] < GameController.viewBounds[2] + 2 * 12 * 0x100);
                    res = res && ((bounds[1] > GameController.viewBounds[1] - 2 * 12 * 0x100 && bounds[1] < GameController.viewBounds[3] + 2 * 12 * 0x100) || (bounds[3] > GameController.viewBounds[1] - 2 * 12 * 0x100 && bounds[3] < GameController.viewBounds[3] + 2 * 12 * 0x100));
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
                FrameSource spriteObj = sprites2[spriteIndex];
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
                    sprites[spriteIndex].fillBounds(cachedBounds, sprite.getSequence(), sprite.getFrame(), 0, 0, flags);
                    // fillBounds yields corners, and subtracting turns slots 2 and 3 into width
                    // and height before scaling.
                    cachedBounds[2] -= cachedBounds[0];
                    cachedBounds[3] -= cachedBounds[1];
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
                FrameSource spriteObj = sprites2[spriteIndex];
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
        chaseTarget3 = null;
        decoy = null;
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
    private static int retreatX(int x, int direction, int step) {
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

    private void setAngle(int angle) {
        this.angle = angle;
        // angle scales the unit vector of the current direction in 1/256 steps. For example,
        // direction 1 with angle 512 gives velX 362 and velY -362. direction must be set before
        // this is called.
        velX = directions[direction][0] * this.angle / 256;
        velY = directions[direction][1] * this.angle / 256;
    }

    /**
     * Kind 5, and kind 2 with spriteIndex 26 or 3, use hitOffsets relative to the position. All
     * other kinds return bounds. The hitBounds array is reused and overwritten by the next call.
     */
    private int[] getHitBounds() {
        switch (kind) {
            case 2:
                if ((spriteIndex == 26) || (spriteIndex == 3)) {
                    if (hitBounds == null) hitBounds = new int[4];
                    hitBounds[0] = posX + hitOffsets[0];
                    hitBounds[1] = posY + hitOffsets[1];
                    hitBounds[2] = posX + hitOffsets[2];
                    hitBounds[3] = posY + hitOffsets[3];
                    break;
                }
                return bounds;
            case 5:
                if (hitBounds == null) hitBounds = new int[4];
                hitBounds[0] = posX + hitOffsets[0];
                hitBounds[1] = posY + hitOffsets[1];
                hitBounds[2] = posX + hitOffsets[2];
                hitBounds[3] = posY + hitOffsets[3];
                // hitBounds is still refreshed while input is locked, but bounds is returned
                // instead.
                if (inputLocked) return bounds;
                break;
            default:
                return bounds;
        }
        return hitBounds;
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
        selectTarget(true);
        // Each axis is zeroed on its own when the step would leave the level rectangle. The bottom
        // test adds the unit's height taken from bounds.
        if ((GameController.levelBounds != null) && (bounds != null)) {
            int boundLeft = posX + velX;
            int boundRight = posX + velX;
            int boundTop = posY + velY;
            int boundBottom = posY + velY + (bounds[3] - bounds[1]);
            if (boundLeft < GameController.levelBounds.bounds[0]) velX = 0;
            else if (boundRight > GameController.levelBounds.bounds[2]) velX = 0;
            if (boundTop < GameController.levelBounds.bounds[1]) velY = 0;
            else if (boundBottom > GameController.levelBounds.bounds[3]) velY = 0;
        }
        // velX and velY now hold the step actually taken, so the stored velocity has been reduced
        // by any halving, sidestep or clamp.
        posX += velX;
        posY += velY;
    }

    private static boolean isBlocked(int r[]) {
        // When the low byte of params[1] is nonzero, only the left and top edges are range
        // checked, and the right and bottom edges rely on isFree alone.
        if ((GameController.gameData2.params[1] & 0xFF) != 0) {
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
}
