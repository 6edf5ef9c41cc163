/**
 * Units are chained through next. units holds list heads by index, and firstUnit starts a separate
 * chain that the scans below also walk.
 */
final class Unit implements GameConstants {
    Unit next;
    public static Unit[] units = new Unit[11];
    private static boolean paused = false;
    private static int idleOffset = -20;
    static int frame;
    static int kills;
    static int cursorX;
    static int activeCount;
    static boolean cancelRequested;
    private static boolean debugEnabled = false;
    public static boolean enabled = false;
    int kind = -1;
    int id;
    int flags;
    int posX;
    int posY;
    private int priority;
    int anchorX = 0;
    int[] bounds;
    int[] params;
    int spriteIndex = -1;
    private int anchor = 0;
    static FrameSource[] sprites = null;
    static FrameSource[] sprites2 = null;
    SoundManager sprite;
    private int direction;
    int velX;
    int velY;
    private int angle;
    int state;
    int health;
    int maxHealth;
    private int barColour;
    public static int currentList;
    public static Unit firstUnit;
    int stateFlags = 0;
    public static boolean blinking;
    private static int lastAim;
    private static short[] costs;
    private int glowOffset;
    Unit linkedUnit;
    Unit heldItem;
    private Unit leader2;
    private Unit guardTarget;
    private SoundManager hero;
    private short[] costs2 = null;
    private byte[] actionCodes = null;
    private byte[] actionTiming = null;
    private int currentPart = 0;
    private int nextPart = 0;
    private int idleTimer = 0;
    private int cooldown2 = 0;
    private Unit pursuit = null;
    static int frameCounter;
    static Unit[] pool;

    /**
     * Slots 0 to 3 read a unit id from leader2.params, so leader2 must be set. Other slots, or ids
     * of 0 or less, leave the position unchanged.
     */
    private void syncPosition(int slot) {
        int targetId = -1;
        if(slot == 0) {
            targetId = this.leader2.params[0];
        } else if(slot == 1) {
            targetId = this.leader2.params[1];
        } else if(slot == 2) {
            targetId = this.leader2.params[2];
        } else if(slot == 3) {
            targetId = this.leader2.params[3];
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
            this.pursuit = findById(id);
        }

        // An id that finds no unit leaves pursuit null and the actions unchanged.
        if(this.pursuit == null) {
            return;
        }

        // params[4] to params[11] hold four code and timing pairs. The byte casts keep only the
        // low 8 bits of each, and the arrays need at least 4 slots.
        this.actionCodes[0] = (byte)this.leader2.params[4];
        this.actionTiming[0] = (byte)this.leader2.params[5];
        this.actionCodes[1] = (byte)this.leader2.params[6];
        this.actionTiming[1] = (byte)this.leader2.params[7];
        this.actionCodes[2] = (byte)this.leader2.params[8];
        this.actionTiming[2] = (byte)this.leader2.params[9];
        this.actionCodes[3] = (byte)this.leader2.params[10];
        this.actionTiming[3] = (byte)this.leader2.params[11];
        // Starting at action 0 with bit 2048 set makes the next bounce through the actions run
        // forward from the start.
        this.idleTimer = GameController.frameCount2;
        this.nextPart = 0;
        this.stateFlags |= 2048;
    }

    private void stepMovement() {
        Unit unit = this;
        int result;
        // Nothing happens until cooldown2 has passed since idleTimer, and with cooldown2 at 0 the
        // unit never advances. result 0 means idle, 1 means play action nextPart, and 2 means a
        // new waypoint was taken.
        if(GameController.isTimeReached(this.idleTimer, this.cooldown2) && this.cooldown2 > 0) {
            // Waypoint travel needs a second waypoint (costs2[1] not negative) and never applies
            // to kind 11. Otherwise only the actions of the current waypoint cycle.
            if(this.costs2[1] >= 0 && this.kind != 11) {
                // Actions at a waypoint run forward until slot 3 or a negative code, and only then
                // does the unit move on to another waypoint.
                if(this.nextPart < 3 && this.actionCodes[this.nextPart + 1] >= 0) {
                    ++this.nextPart;
                    result = 1;
                } else {
                    // bounce back and forth through the waypoint list
                    if((this.stateFlags & 1024) != 0) {
                        // Bit 1024 of stateFlags is the waypoint direction, with set meaning
                        // forward. It flips at index 3 or when the next costs2 entry is negative,
                        // so waypoints {a, b, c, -1} are visited at indices 0, 1, 2, 1, 0, 1 and
                        // so on.
                        if(this.currentPart >= 3 || this.costs2[this.currentPart + 1] < 0) {
                            this.stateFlags ^= 1024;
                        }
                    } else if(this.currentPart <= 0 || this.costs2[this.currentPart - 1] < 0) {
                        this.stateFlags ^= 1024;
                    }

                    int step = -1;
                    if((this.stateFlags & 1024) != 0) {
                        step = 1;
                    }

                    this.currentPart += step;
                    this.setupActions(this.costs2[this.currentPart]);
                    result = 2;
                }
            } else {
                // A single action with a positive code just repeats. Longer lists bounce using bit
                // 2048, the same way waypoints use bit 1024.
                if(this.actionCodes[1] < 0 && this.actionCodes[0] > 0) {
                    this.nextPart = 0;
                } else {
                    if((this.stateFlags & 2048) != 0) {
                        if(this.nextPart >= 3 || this.actionCodes[this.nextPart + 1] < 0) {
                            this.stateFlags ^= 2048;
                        }
                    } else if(this.nextPart <= 0 || this.actionCodes[this.nextPart - 1] < 0) {
                        this.stateFlags ^= 2048;
                    }

                    int step = -1;
                    if((this.stateFlags & 2048) != 0) {
                        step = 1;
                    }

                    this.nextPart += step;
                }

                result = 1;
            }
        } else {
            result = 0;
        }

        if(result == 1) {
            unit.applyAction2(unit.nextPart);
            return;
        } else if(result == 2) {
            unit.direction = (byte)GameController.getDirectionIndex(unit.getPosition(unit.costs2[unit.currentPart]), new int[]{unit.posX, unit.posY});
            unit.applyAction(3);
        }
    }

    /**
     * Falls back to this unit's own position when id is 0 or less or when no unit has it.
     */
    private int[] getPosition(int id) {
        int[] point = GameController.newPoint();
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

    private void setHeroState(int heroState) {
        // A negative state removes guardTarget and drops its animation.
        if(heroState < 0) {
            if(this.guardTarget != null) {
                setActive(this.guardTarget, false);
                this.guardTarget = null;
                this.hero = null;
            }

        } else {
            if(this.hero == null) {
                // guardTarget is created once, moved from list 0 to the head of the current list,
                // and given that list index in delayTimer.
                this.guardTarget = createUnit(new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 0);
                this.guardTarget.delayTimer = currentList;
                this.guardTarget.unlinkFromList(0);
                units[currentList] = linkUnit(this.guardTarget, units[currentList]);
                this.hero = new SoundManager(GameController.sprites[6], this.posX, this.posY);
            } else if(this.hero.getSequence() != heroState || this.hero.isFinished()) {
                this.hero.play(heroState, 1);
            }

            // Reactivating an inactive guardTarget always restarts the animation.
            if(!isActive(this.guardTarget)) {
                setActive(this.guardTarget, true);
                this.hero.play(heroState, 1);
            }

        }
    }

    private boolean canHeroAct(int heroState) {
        if(this.guardTarget == null) {
            return true;
        } else if((this.guardTarget.stateFlags & 8) != 0 && (this.hero.getSequence() != heroState || !this.hero.isFinished())) {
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
    private boolean isTargetClaimed(int target) {
        Unit candidate;
        for(candidate = firstUnit; candidate != null; candidate = candidate.next) {
            if((candidate.kind == 6 || candidate.kind == 11) && candidate.params[5] == target && this.id != candidate.id) {
                return false;
            }
        }

        for(candidate = units[currentList]; candidate != null; candidate = candidate.next) {
            if(candidate.kind == 6 && candidate.params[5] == target && this.id != candidate.id) {
                return false;
            }
        }

        for(candidate = units[0]; candidate != null; candidate = candidate.next) {
            if(candidate.kind == 6 && candidate.params[5] == target && this.id != candidate.id) {
                return false;
            }
        }

        return true;
    }

    /**
     * This repeats that scan, but only units in state 7 count. The first match tracks gameData and
     * returns true.
     */
    private boolean tryClaimTarget(int target) {
        for(Unit candidate = firstUnit; candidate != null; candidate = candidate.next) {
            if((candidate.kind == 6 || candidate.kind == 11) && candidate.params[5] == target && this.id != candidate.id && candidate.state == 7) {
                trackTarget(GameController.gameData);
                return true;
            }
        }

        for(Unit unit = units[currentList]; unit != null; unit = unit.next) {
            if(unit.kind == 6 && unit.params[5] == target && this.id != unit.id && unit.state == 7) {
                trackTarget(GameController.gameData);
                return true;
            }
        }

        for(Unit unit = units[0]; unit != null; unit = unit.next) {
            if(unit.kind == 6 && unit.params[5] == target && this.id != unit.id && unit.state == 7) {
                trackTarget(GameController.gameData);
                return true;
            }
        }

        return false;
    }

    private void setStateFrame(int newState) {
        // The sequence is anchor rounded down to a multiple of 4, plus the state: anchor 6 in
        // state 2 plays 4 + 2 = 6. Other states are stored without changing the animation.
        switch(newState) {
            case 0:
                this.sprite.play(this.anchor / 4 << 2, 1);
                break;
            case 1:
                this.sprite.play((this.anchor / 4 << 2) + 1, 1);
                break;
            case 2:
                this.sprite.play((this.anchor / 4 << 2) + 2, 1);
                break;
            case 3:
                this.sprite.play((this.anchor / 4 << 2) + 3, 1);
        }

        this.state = newState;
    }

    private static void animateBob(Unit unit) {
        // angle swings between barColour and maxHealth by glowOffset per call, and is clamped and
        // reversed at each end.
        unit.angle += unit.glowOffset;
        if(unit.angle >= unit.maxHealth) {
            unit.angle = unit.maxHealth;
            unit.glowOffset = -unit.glowOffset;
        } else if(unit.angle <= unit.barColour) {
            unit.angle = unit.barColour;
            unit.glowOffset = -unit.glowOffset;
        }

        // lastAim grows by 2 per call, is capped at gameData.glowOffset when gameData exists, and
        // never stays below 0.
        lastAim += 2;
        if(GameController.gameData != null && lastAim > GameController.gameData.glowOffset) {
            lastAim = GameController.gameData.glowOffset;
        } else if(lastAim < 0) {
            lastAim = 0;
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
                    // With no unit id in params[5], params[6] to params[9] go to runCommand.
                    // Otherwise params[5] names the unit updated with params[6] and params[7].
                    if(unit.params[5] <= 0) {
                        GameController.runCommand(unit.params[6], unit.params[7], unit.params[8], unit.params[9], -1);
                        return;
                    }

                    GameController.updateUnit(unit.params[5], unit.params[6], unit.params[7]);
                }
                break;
            case 9:
                GameController.gameData.applyDamage(99999);
                break;
            case 11:
                GameController.runCommand(159, unit.params[7], unit.params[8], unit.params[9], -1);
        }

    }

    public static void drawAim() {
        if(GameController.currentScene != null && GameController.gameData != null) {
            int x;
            int y;
            // This is a reference comparison, so only the very string returned by
            // lookupString(230) is drawn at the fixed spot.
            if(GameController.currentScene == GameController.lookupString(230)) {
                GameController.sprites[2].setAnimation(3);
                GameController.sprites[2].drawAt(GameController.graphics, GameController.currentScene, 15, 10, 20);
            } else {
                x = GameController.gameData.anchorX;
                y = GameController.gameData.anchorY - 47;
                GameController.sprites[3].setImage(GameController.currentScene);
                int width = FrameSource.getWidth();
                // keep the text inside the screen
                if(x - (width >> 1) < 8) {
                    // The half width must fit between 8 and 168: a text 40 wide at x 10 moves to
                    // 28.
                    x = 8 + (width >> 1);
                } else if(x + (width >> 1) > 168) {
                    x = 168 - (width >> 1);
                }

                GameController.sprites[2].setAnimation(3);
                GameController.sprites[2].drawAt(GameController.graphics, GameController.currentScene, x, y, 17);
            }

            // The timer only counts down while initialized is false. Once it reaches 0 the text is
            // dropped.
            if(!GameController.initialized && (frameCounter -= GameController.frameDelta) <= 0) {
                GameController.currentScene = null;
                frameCounter = 0;
            }

        }
    }

    /**
     * x and y carry 8 fractional bits and are shifted down by 8 for the new unit.
     */
    public static void spawnActor(int x, int y, int type, boolean facing) {
        GameController.requestPanel(1, 3);
        Unit unit;
        if(type == 4) {
            unit = createUnit(new int[]{-10, 0, x >> 8, y >> 8, 1, type}, 0);
        } else {
            unit = createUnit(new int[]{-5, 0, x >> 8, y >> 8, 1, type}, 0);
        }

        unit.initByType();
        unit.sprite.play(-1, 1);
        unit.sprite.play(unit.anchor, 1);
        unit.stateFlags |= 131072;
        trackTarget(unit);
        // Type 4 keeps whatever bit 256 it had. For other types, facing decides whether stepActor
        // spawns a follow-up unit.
        if(type != 4) {
            if(facing) {
                unit.stateFlags |= 256;
            } else {
                unit.stateFlags &= -257;
            }
        }

        switch(type) {
            case 0:
                GameController.playEffect(8);
                break;
            case 1:
                GameController.playEffect(8);
        }

    }

    private static void stepActor(Unit unit) {
        // A finished animation clears bit 8 and sets kind -1.
        if(unit.sprite.isFinished()) {
            unit.stateFlags &= -9;
            unit.kind = -1;
        } else if(unit.sprite.getFrame() == 0) {
            GameController.playEffect(8);
        } else if(1 == unit.sprite.getFrame()) {
            // pool keeps the 15 most recent spawned units. pool[0] gets kind -1, the rest shift
            // down one slot, and the newest goes into pool[14], so pool needs at least 15 entries.
            if(pool[0] != null) {
                pool[0].kind = -1;
            }

            for(int index = 0; index < 14; ++index) {
                pool[index] = pool[index + 1];
            }

            // Only blasts with bit 256, set by spawnActor from facing for types other than 4,
            // spawn a follow-up unit, and only where the tile is not blocked.
            if((unit.stateFlags & 256) != 0 && !GameController.isBlocked(unit.posX >> 8, unit.posY >> 8, 1)) {
                Unit spawned;
                (spawned = createUnit(new int[]{-6, 0, unit.posX >> 8, unit.posY >> 8, 0}, 0)).initByType();
                spawned.sprite.play(-1, 1);
                spawned.sprite.play(spawned.anchor, 1);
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
                        damage = GameController.gameData.maxHealth >> 1;
                    } else {
                        damage = GameController.gameData.maxHealth;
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
                            candidate.scaleSpeed(damage);
                        }
                    } else {
                        // Reach is a squared distance: under 12800 for kind 5 and under 14848 for
                        // every other kind. Only units sharing the blast's barColour are affected.
                        if(candidate.kind == 5 && GameController.distanceSquared(candidate.posX - unit.posX, candidate.posY - unit.posY) < 12800 || candidate.kind != 5 && GameController.distanceSquared(candidate.posX - unit.posX, candidate.posY - unit.posY) < 14848) {
                            if(unit.barColour == candidate.barColour) {
                                if(candidate.kind == 6 && candidate.priority <= GameController.gameData.priority && (candidate.stateFlags & 1) == 0) {
                                    if(unit.kind == -10) {
                                        candidate.stateFlags |= 65536;
                                    } else {
                                        // push the unit away from the blast centre
                                        int[] origin = new int[]{unit.posX, unit.posY};
                                        Unit target = candidate;
                                        int[] fromPoint = origin;
                                        if(target != null && target.kind == 6) {
                                            int[] from = fromPoint;
                                            Unit mover = target;
                                            int[] target1;
                                            (target1 = GameController.newPoint())[0] = mover.posX;
                                            target1[1] = mover.posY;
                                            int[] path;
                                            int distance;
                                            // The push falls off linearly and is skipped beyond
                                            // 20480. At distance 10240 it is 12288 * 10240 / 20480
                                            // = 6144, and at 0 it is the full 12288.
                                            if((distance = GameController.pathLength(path = GameController.directionVector(target1, from))) <= 20480) {
                                                GameController.normalizeVector(path);
                                                GameController.scaleVector(12288 * (20480 - distance) / 20480, path);
                                                mover.velX = path[0];
                                                mover.velY = path[1];
                                                mover.move(true);
                                                mover.getBounds();
                                                mover.stateFlags |= 131072;
                                                mover.flags = GameController.bitOr(mover.flags, 131072);
                                            }

                                            Unit hit;
                                            if(target.kind == 5) {
                                                if((hit = target).state != 131 && hit.state != 1) {
                                                    hit.stepFrame(45, 1);
                                                    hit.state = 131;
                                                }
                                            } else if((hit = target).kind == 6) {
                                                if((hit.stateFlags & 16) != 0 && hit.health == 0) {
                                                    hit.stepFrame(74, 1);
                                                    hit.applyAction(7);
                                                } else {
                                                    hit.applyAction(5);
                                                }

                                                hit.stateFlags &= -17;
                                            }
                                        }
                                    }
                                }

                                // Kind 5 playing sequence 145 takes no blast damage.
                                if(candidate.kind == 5 && candidate.sprite.getSequence() == 145) {
                                    continue;
                                }

                                // While the low byte of gameData2.params[1] is nonzero, kind 5
                                // takes a flat 25 instead.
                                if((GameController.gameData2.params[1] & 255) != 0 && candidate.kind == 5) {
                                    candidate.applyDamage(25);
                                } else if(candidate.kind == 5 && damage != 999) {
                                    // This block only runs on frames 2 and 3, so half of maxHealth
                                    // is applied on frame 2.
                                    if((unit.sprite.getFrame() == 0 || unit.sprite.getFrame() == 2) && unit.kind != -10) {
                                        candidate.scaleSpeed(candidate.maxHealth >> 1);
                                    }
                                } else if(candidate.kind != 6 || candidate.priority <= GameController.gameData.priority) {
                                    if(unit.kind == -10) {
                                        candidate.stateFlags |= 65536;
                                    } else {
                                        candidate.scaleSpeed(damage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
