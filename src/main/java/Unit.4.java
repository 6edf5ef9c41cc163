final class Unit implements GameConstants {

    Unit next;
    int timer = 0;
    // Trigger zone the controlled character currently stands in
    private static int triggerId = -20;
    private static int triggerParam = -20;
    static int unitCount;
    public static boolean enabled = false;
    int type = -1;
    int id;
    int attributes;
    int posX;
    int posY;
    private int posZ;
    int[] initialPos;
    int[] params;
    static FrameSource[] frameSources = null;
    private static boolean[] frameSourcesLoaded = null;
    static FrameSource[] objectSprites = null;
    private static boolean[] objectSpritesLoaded = null;
    SoundManager sprite;
    private int direction;
    int velX;
    int velY;
    private int displayAngle;
    int state;
    int health;
    int maxHealth;
    private byte mode;
    private int angle;
    static final byte[] lookupTable;
    public static Unit head;
    int flags = 0;
    private static int repeatCount;
    private static int lastDirection;
    public static boolean inCutscene;
    public static boolean visible;
    public static boolean paused;
    private Unit target = null;
    private Unit routeNode;
    private static short[] physFlags;
    private static int[] hitPoint;
    private int waterDepth;
    private int fallbackAngle;
    Unit projectile;
    private int lastRouteId = 0;
    private static int blockedFlag;
    private static byte globalMode;
    private static int attached;
    public static boolean shotActive;
    public static Unit[] units;
    private SoundManager stepSound;
    private SoundManager splashSound;
    private short[] pathData = null;
    private Unit partner = null;
    private Unit lastAttacker = null;
    private byte team = 1;
    private int hitTime = 0;
    private static int knockbackSpeed;
    private boolean removed = false;

    /**
     * Grenade tick. params[4] is a progress counter that rises by 10 each call. In state 3 it runs
     * toward 100 along the throw; afterwards it runs from 0 toward the fuse length in params[5].
     */
    private static void updateGrenade(Unit grenade) {
        new StringBuffer().append("Grenade Z = ").append(grenade.posZ);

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
                for (Unit unit = head; unit != null; unit = unit.next) {
                    if (((unit.flags & 8) != 0) && (unit.type == 6) && unit.health > 0) {
                        if (GameController.isWithinRange(new int[]{grenade.posX, grenade.posY}, new int[]{unit.posX, unit.posY}, 20 * 256)) {
                            if (unit.type == 6) {
                                if (unit.canEnterState(4) && unit.lastAttacker != null && grenade != null) {
                                    unit.hitTime = GameController.tick;
                                    int[] push = GameController.difference(new int[]{unit.posX, unit.posY}, new int[]{grenade.posX, grenade.posY});
                                    int length = GameController.length(push);
                                    GameController.normalize(push);
                                    GameController.scale(knockbackSpeed, push);
                                    // A unit standing exactly on the grenade has no push
                                    // direction. It gets a fixed push along Y instead.
                                    if (length == 0) {
                                        unit.velY = knockbackSpeed;
                                        unit.direction = 0;
                                    } else {
                                        unit.velX = push[0];
                                        unit.velY = push[1];
                                        unit.direction = (byte) GameController.directionTo(new int[]{unit.posX, unit.posY}, new int[]{grenade.posX, grenade.posY});
                                    }
                                    unit.addStatus(16);
                                }
                                unit.enterState(4);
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
                    GameController.cameraTarget = GameController.player;
                }
                if (grenade.type == -9) {
                    spawnActor(grenade.posX, grenade.posY, 4, false);
                } else {
                    spawnActor(grenade.posX, grenade.posY, 1, true);
                }

                // Clearing flag 8 and type -1, the field's initial value, takes the grenade out of
                // every loop that filters on them.
                grenade.flags &= ~8;
                grenade.type = -1;
            }
        }
    }

    private static void updateCharacter(Unit self) {
        if (GameController.eventCount() == 0) {
            GameController.processEvents();
        }

        if (GameController.gameOver) {
            if (self.state != 1) {
                self.state = 1;
            }
        }

        if (GameController.gameState != 1 && GameController.gameState != 5) {
            self.params[16] = 0;
            if (self.id == GameController.controlledId) {
                handleInput(self);

                // repeatCount counts consecutive ticks spent facing the same direction and falls
                // back to 0 on any turn.
                if (self.direction == lastDirection) {
                    repeatCount++;
                } else {
                    repeatCount = 0;
                }
                lastDirection = self.direction;

                Unit player = self;
                Unit fly = head;
                // The distance is reset so the loop below can keep a running minimum. It stays at
                // MAX_VALUE when no candidate exists.
                GameController.nearestEnemyDistance = Integer.MAX_VALUE;
                int dx;
                while (fly != null) {

                    if (GameController.level == 11) {
                        if (fly.type == 12) {
                            dx = getScaledDistance(fly.posX, fly.posY, player.posX, player.posY);
                            if ((fly.params[1] == 100) && ((fly.flags & 8) != 0)) {
                                if (GameController.nearestEnemyDistance > dx) {
                                    GameController.nearestEnemyDistance = dx;
                                }
                            }
                        }
                    } else {
                        if (fly.type == 13) {
                            dx = getScaledDistance(fly.posX, fly.posY, player.posX, player.posY);
                            if (fly.health > 0) {
                                if (GameController.nearestEnemyDistance > dx) {
                                    GameController.nearestEnemyDistance = dx;
                                }
                            }
                        }
                    }
                    fly = fly.next;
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

            if (self == GameController.player) {

                if (self.health <= 0) {
                    // Only the first dead tick plays a sound, because the state is set to 1 right
                    // after and is then kept there.
                    if (self.state != 1) {
                        if (GameController.canRespawn()) {
                            GameController.playSound(6);
                        } else {
                            GameController.playSound(12);
                        }
                    }
                    self.state = 1;
                    self.params[21] = 0;
                    self.params[22] = 0;
                }

                // The zone is rescanned every tick, so leaving a zone clears it. If zones overlap,
                // the last matching one in the list wins.
                triggerId = -20;
                for (Unit fly = head; fly != null; fly = fly.next) {
                    if (fly.type == 4) {

                        if (((fly.attributes & 4096) != 0) && fly.params[0] != 1 && fly.params[0] != 3 && fly.params[0] != 5 && fly.params[0] != 8) {
                            if (pointInRect(self.posX, self.posY, fly.initialPos)) {
                                triggerId = fly.id;
                                triggerParam = fly.params[10];
                            }
                        }
                    }
                }

                if (GameController.gameState == 0) {
                    if (GameController.isKeyPressed(11) || GameController.isKeyPressed(5)) {
                        if (!inCutscene) {
                            Unit trigger = findById(triggerId);
                            if (trigger != null && trigger.type == 4) {
                                if (trigger.params[0] == 2) {

                                    // A positive params[5] selects a script. Otherwise the command
                                    // is built directly from params[6] to params[9].
                                    if (trigger.params[5] <= 0) {
                                        self.chooseTarget();
                                        GameController.runCommand(trigger.params[6], trigger.params[7], trigger.params[8], trigger.params[9], -1);
                                    } else {
                                        self.chooseTarget();
                                        GameController.runScript(trigger.params[5], trigger.params[6], trigger.params[7]);
                                    }

                                    if (!inCutscene) {
                                        self.stepFrame(1, -1);

                                    }
                                    GameController.processEvents();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateSwimming(Unit obj) {
        if (GameController.level == 5) {
            if (obj.type == 5) {
                if (obj != GameController.player) {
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
        if (obj.type == 5) {
            state = 23;
            sizeIndex = 24;
        } else if (obj.type == 6) {
            state = 11;
            sizeIndex = 12;
            // An airborne type 6 unit is never treated as swimming.
            if (obj.posZ > 0) {
                obj.params[11] = 0;
                obj.params[12] = 0;
                obj.flags &= ~64;
                return;
            }
        } else {
            return;
        }

        if (GameController.hasTileFlag(x, y, 1) && !GameController.hasTileFlag(x, y, 2) && obj.params[state] == 0) {
            if (GameController.hasTileFlag(x, y, 1) && GameController.hasTileFlag(x, y, 1)) {
                // The splash plays only on the tick the state flips from 0 to 1, not while the
                // unit stays in.
                obj.splashSound.play(1, -1);
                obj.params[state] = 1;
            }
        } else {
            if (!GameController.hasTileFlag(x, y, 1) && obj.params[state] == 1) {
                obj.params[state] = 0;
                return;
            }
            if ((!GameController.hasTileFlag(x, y, 1) || !GameController.hasTileFlag(x, y, 1)) && obj.params[state] == 1) {
                obj.params[state] = 0;
                return;
            }
            if (GameController.hasTileFlag(x, y, 1) && GameController.hasTileFlag(x, y, 2)) {
                if (obj.params[sizeIndex] == 0) {
                    obj.params[sizeIndex] = 1;
                }
                // When the tile 30 units above also has both flags, the depth is fixed at 26 and
                // flag 64 is cleared.
                if (GameController.hasTileFlag(x, y - 30, 1) && GameController.hasTileFlag(x, y - 30, 2)) {
                    obj.flags &= ~64;
                    obj.waterDepth = 26;
                    return;
                }
                obj.flags |= 64;
                // Count the water rows above the unit
                int rows = 0;
                for (int i = 1; i < 10; i++) {
                    if (!(GameController.hasTileFlag(x, y - 12 * i, 1) && GameController.hasTileFlag(x, y - 12 * i, 2))) {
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
        for (int k = 0; k < physFlags.length; k++) {
            physFlags[k] = -1;
        }

        if (routeNode == null) {
            physFlags[0] = -1;
            physFlags[1] = -1;
            physFlags[2] = -1;
            physFlags[3] = -1;
        } else {
            physFlags[0] = (short) routeNode.params[0];
        }

        if (routeNode == null) {
            return;
        }

        // Flag 1024 marks the unit as following a route. Flag 2048 is added only when the node's
        // target id resolves to a unit.
        flags |= 1024;

        if (physFlags[0] > 0) {
            if (physFlags[0] > 0) {
                target = findById(physFlags[0]);
            }
            if (target != null) {
                flags |= 2048;
            }
        }

        int id = -1;
        if (physFlags[0] == 0) {
            id = routeNode.params[0];
        } else if (physFlags[0] == 1) {
            id = routeNode.params[1];
        } else if (physFlags[0] == 2) {
            id = routeNode.params[2];
        } else if (physFlags[0] == 3) {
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
            for (Unit other = head; other != null; other = other.next) {
                if (other.type == 10) {
                    int[] box = unit.getBounds();
                    // The search box is widened sideways by the box width minus 100 and extended
                    // 1500 below its bottom edge.
                    int margin = box[2] - box[0] - 100;
                    if (unit.posX >= box[0] - margin && unit.posX <= box[2] + margin && unit.posY >= box[1] && unit.posY <= box[3] + 1500
                            && (nodeId = other.id) != unit.lastRouteId) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                unit.routeNode = findById(nodeId);
                unit.updateRoute();
                int[] point = unit.routePoint(physFlags[0]);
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
                if (physFlags[0] == -1 || physFlags[0] == -2) {
                    blockedFlag = 1;
                    return;
                }
                if (physFlags[0] > 0) {
                    unit.routeNode = findById(physFlags[0]);
                    unit.lastRouteId = physFlags[0];
                    unit.updateRoute();
                    if (physFlags[0] == -2) {
                        unit.target = null;
                    }
                }
            }
        }
        if (!searching && physFlags[0] > 0) {
            int[] point = unit.routePoint(physFlags[0]);
            unit.setOffsetTowards(unit.posX, unit.posY, point);
            applyOffset(unit);
            unit.updateState();
            globalMode = (byte) directionBetween(point, new int[]{unit.posX, unit.posY});
            attached = 0;
            if (physFlags[0] == -2) {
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

        return GameController.directionTable[directionMapping];
    }

    private void setOffsetTowards(int originX, int originY, int[] point) {
        int[] diff = GameController.difference(point, new int[]{originX, originY});
        GameController.normalize(diff);
        // With speedScale at 1024 the step is 80 position units per tick.
        int offset = (80 * GameController.speedScale) >> 10;
        GameController.scale(offset, diff);
        this.velX = diff[0];
        this.velY = diff[1];
    }

    private static void applyOffset(Unit player) {
        if (player.velX == 0 && player.velY == 0) {
            return;
        }
        player.getBounds();

        player.posX += player.velX;
        player.posY += player.velY;
    }

    private boolean canTarget(Unit other) {
        // Targets must be type 6, within 2 of this unit's Z, and in the same water state.
        if (other.type == 6 && params[7] == 0 && (other.posZ - posZ < 0 ? -(other.posZ - posZ) : other.posZ - posZ) < 2) {
            if (params[23] != other.params[11]) {
                return false;
            }
            if (other.type == 11 && posY > other.posY) {
                return false;
            }
            return canReach(other.posX, other.posY);
        }
        return false;
    }

    private void hitOverlappingUnits() {
        for (Unit other = head; other != null; other = other.next) {
            if ((other.flags & 8) != 0 && other.type == 6 && intersects(getBounds(), other.initialPos)) {
                GameController.stats[2] = GameController.stats[2] + 1;
                // The damage value exceeds any health set in this file, so overlap acts as an
                // instant kill. The counter rises once per unit hit.
                other.takeDamage(this, 88888);
                shotActive = false;
            }
        }
    }

    // Places the projectile in front of the unit; returns true when a wall blocks the way
    private boolean placeProjectile(int distance) {
        boolean aiming = params[7] == 1;
        int side = aiming ? 1 : 0;
        int offsetX = muzzleOffset(side, direction, false, type);
        int offsetY = muzzleOffset(side, direction, true, type);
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
            this.projectile.posX = x;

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
            this.projectile.posY = y;
        } else {
            this.projectile.posX = stepX(posX + (offsetX << 8), direction, distance << 8);
            this.projectile.posY = stepY(posY + (offsetY << 8), direction, distance << 8);
        }
        // If the line from the unit is blocked, the projectile snaps to the hit point, converted
        // back to fixed point.
        if (!GameController.traceLine(posX >> 8, posY >> 8, this.projectile.posX >> 8, this.projectile.posY >> 8, 4, hitPoint)) {
            this.projectile.posX = hitPoint[0] << 8;
            this.projectile.posY = hitPoint[1] << 8;
            return true;
        }
        return false;
    }

    private void processJustShot(Unit self) {
        // Requires maxHealth to be nonzero. The percent is taken from this unit, but the results
        // are written to self.
        int healthPercent = this.health * 100 / this.maxHealth;

        if (healthPercent > 75) {
            self.angle = 65280;
            self.fallbackAngle = 0;
            self.maxHealth = 65280;
        } else if (healthPercent > 50) {
            self.angle = 16776960;
            self.fallbackAngle = 0;
            self.maxHealth = 16776960;
        } else if (healthPercent > 25) {
            self.angle = 16711680;
            self.fallbackAngle = 0;
            self.maxHealth = 16711680;
        } else {
            self.angle = 16711723;
            self.fallbackAngle = -720641;
            self.maxHealth = 12191268;
        }

        self.displayAngle = self.angle;
    }

}
