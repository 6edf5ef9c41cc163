final class Unit implements GameConstants {
    Unit next;
    private Unit chaseTarget;
    public static Unit[] units = new Unit[11];
    int delayTimer = 0;
    static boolean dirty;
    public static boolean enabled = false;
    int kind = -1;
    int id;
    int flags;
    int posX;
    int posY;
    int priority;
    private int depth;
    int spriteIndex = -1;
    private int actionTimer = 0;
    private int anchor = 0;
    int animFrame2 = 0;
    private static boolean[] blockedCells = null;
    private static boolean[] cellSeen = null;
    private static int[] cellCost = null;
    private static boolean[] cellBlocked = null;
    private static int[] cachedBounds = null;
    private int direction;
    private int angle;
    int health;
    int maxHealth;
    int ammo;
    private int powerTimer;
    static final byte[] byteTable;
    public static Unit firstUnit;
    public static Unit activeActor;
    int stateFlags = 0;
    private static int[][] unitTable;
    public static boolean fruitEaten;
    static int[] maxValues;
    public int[] baseValues;
    public int[] counters;
    Unit linkedUnit;
    private static Unit decoy;
    public static Unit[] actorList;
    private static int[] playerBest;
    private SoundManager hero;
    private SoundManager healthBar;
    private short[] costs2 = null;
    static Unit[] pool;
    private int[] routeBuffer;
    int[] bounds;
    int[] params;

    /**
     * Builds a unit from a level record: data[0] is the kind, data[1] the id, and data[2] and
     * data[3] the cell position. The position is kept with 8 fraction bits, so x = 5 is stored as
     * 1280. The kind decides which further fields are read and how large params is.
     */
    private static Unit createUnit(int[] data, int index) {
        Unit unit;
        Unit unitRef = unit = new Unit();
        int[] dataCopy = data;
        Unit target = unitRef;
        // Mask OR-ed into the per-sprite tables at the end. It stays 1 unless a kind picks a bit
        // from its record.
        int bits = 1;
        target.kind = dataCopy[0];
        target.posX = dataCopy[2] << 8;
        target.posY = dataCopy[3] << 8;
        target.spriteIndex = -1;
        target.id = dataCopy[1];
        target.delayTimer = 0;
        switch (target.kind) {
            case -102:
                target.priority = 11;
                target.spriteIndex = 4;
                target.anchor = 5;
                target.initByType();
                break;
            case -101:
                target.priority = 0;
                // Bit 0 of stateFlags is set when the record field is 0 and cleared here. Bit 3 is
                // handled the same way through |= 8 and &= -9.
                target.stateFlags &= -2;
                target.actionTimer = 13;
                target.angle = GameController.randomRange(5, 10) << 8;
                target.direction = (dataCopy[5] << 1) + GameController.randomRange(0, 10) % 2;
                break;
            case -100:
                target.priority = 0;
                target.spriteIndex = 268435468;
                target.stateFlags &= -2;
                if (GameController.randomRange(0, 10) % 2 == 0) {
                    target.anchor = 3;
                } else {
                    target.anchor = 1;
                }
                target.params = new int[1];
                target.params[0] = dataCopy[5];
                break;
            case -10:
            case -5:
                target.priority = 10;
                target.spriteIndex = 268435464;
                target.stateFlags &= -2;
                target.anchor = dataCopy[5];
                break;
            case -9:
            case -4:
                target.params = new int[6];
                target.priority = 0;
                target.spriteIndex = 268435460;
                target.stateFlags &= -2;
                target.anchor = 1;
                break;
            case -6:
                target.priority = 0;
                target.spriteIndex = 268435464;
                target.stateFlags &= -2;
                target.anchor = 2;
                break;
            case -2:
                break;
            case 0:
                target.priority = 1;
                target.spriteIndex = 268435465;
                break;
            case 1:
                target.spriteIndex = dataCopy[5];
                target.actionTimer = dataCopy[6];
                target.priority = 0 + dataCopy[8];
                if (dataCopy[7] == 0) {
                    target.stateFlags |= 1;
                }
                target.params = new int[8];
                target.params[2] = dataCopy[9] == -1 ? 0 : 1;
                target.health = dataCopy[9];
                target.params[0] = dataCopy[10];
                target.params[1] = dataCopy[11];
                target.params[3] = dataCopy[12];
                bits = 0 | 1 << target.params[3];
                target.params[5] = dataCopy[13];
                target.stateFlags |= 8;
                target.initByType();
                break;
            case 2:
                bits = 0;
                target.spriteIndex = dataCopy[5];
                // The field is read as 16 bits, so 65533 counts as -3. Values of -1 and above keep
                // the full int. Values below -1 become a negative priority, and -3 also sets bit
                // 22 of stateFlags.
                if ((short) dataCopy[8] > -2) {
                    target.priority = 0 + dataCopy[8];
                } else {
                    target.priority = (short) dataCopy[8];
                    if ((short) dataCopy[8] == -3) {
                        target.stateFlags |= 4194304;
                    }
                }
                if (dataCopy.length > 15) {
                    target.delayTimer = dataCopy[15];
                }
                if (dataCopy[7] == 0) {
                    target.stateFlags |= 1;
                }
                target.anchor = dataCopy[6];
                target.params = new int[9];
                target.params[0] = dataCopy[9];
                if (dataCopy.length > 10) {
                    target.health = dataCopy[10];
                    target.params[3] = dataCopy[10] == -1 ? 0 : 1;
                }
                if (dataCopy.length > 11) {
                    target.params[1] = dataCopy[11];
                }
                if (dataCopy.length > 12) {
                    target.params[2] = dataCopy[12];
                }
                if (dataCopy.length > 13) {
                    target.params[4] = dataCopy[13];
                    bits = 0 | 1 << target.params[4];
                }
                if (dataCopy.length > 14) {
                    target.params[6] = dataCopy[14];
                }
                target.stateFlags |= 8;
                break;
            case 3:
                target.priority = -1;
                target.delayTimer = 0;
                break;
            case 4:
                int count;
                if ((count = dataCopy[4]) > 0) {
                    target.params = new int[16];
                    // Copies count values starting at data[5] into a buffer of 16.
                    for (int index2 = 0; index2 < count; index2++) {
                        target.params[index2] = dataCopy[index2 + 5];
                    }
                }
                target.priority = 0;
                target.delayTimer = target.params[15];
                target.flags |= target.params[3] << 12;
                if (target.bounds == null) {
                    target.bounds = new int[4];
                }
                if (target.params[0] == 10) {
                    target.routeBuffer = new int[4];
                    target.routeBuffer[0] = dataCopy[2];
                    target.routeBuffer[1] = dataCopy[3];
                    target.routeBuffer[2] = dataCopy[2] + target.params[1] * 12 / 12;
                    target.routeBuffer[3] = dataCopy[3] + target.params[2] * 12 / 12;
                    target.routeBuffer[0] = target.routeBuffer[0] / 12 * 12;
                    target.routeBuffer[1] = target.routeBuffer[1] / 12 * 12;
                    // The start is snapped down and the end up to multiples of 12. With x = 25 and
                    // width 10, the range becomes 24..36. An end already on a multiple still moves
                    // up, so 36 becomes 48.
                    target.routeBuffer[2] = (target.routeBuffer[2] / 12 + 1) * 12;
                    target.routeBuffer[3] = (target.routeBuffer[3] / 12 + 1) * 12;
                } else {
                    target.bounds[0] = dataCopy[2] << 8;
                    target.bounds[1] = dataCopy[3] << 8;
                    // Shift binds looser than addition, so this is (x + width) << 8 and not x +
                    // (width << 8). Multiplying by 12 and dividing by 12 leaves the width
                    // unchanged unless the product overflows.
                    target.bounds[2] = dataCopy[2] + target.params[1] * 12 / 12 << 8;
                    target.bounds[3] = dataCopy[3] + target.params[2] * 12 / 12 << 8;
                }
                target.params[14] = -20;
                break;
            case 5:
                target.ammo = 500;
                target.powerTimer = 100;
                target.spriteIndex = 0;
                target.priority = 0 + dataCopy[8];
                if (dataCopy[7] == 0) {
                    target.stateFlags |= 1;
                }
                target.anchor = dataCopy[6];
                target.animFrame2 = dataCopy[5];
                if (target.animFrame2 / 10 > 0) {
                    // The tens digit of animFrame2 selects the mask bit and the units digit
                    // selects the blockedCells slot. For 23, bits is 1 << 2 = 4 and slot 3 is set.
                    bits = 1 << target.animFrame2 / 10;
                }
                target.params = new int[26];
                target.health = dataCopy[10];
                if (target == GameController.gameData) {
                    target.health *= 100 + 10 * GameController.playerScore;
                    target.health /= 100;
                }
                if (dataCopy[9] == 1) {
                    target.stateFlags |= 8;
                } else {
                    target.stateFlags &= -9;
                }
                target.params[0] = dataCopy[12];
                target.params[1] = dataCopy[11];
                target.params[3] = 0;
                target.params[11] = 0;
                target.params[19] = -1;
                // A units digit of 0 makes this unit the player. The helper units are built only
                // once and survive later player records. They use kind 0 with ids -2 and -4, and
                // since their delayTimer is 0 they are also placed in layer 0.
                if (target.animFrame2 % 10 == 0) {
                    GameController.playerUnitId = target.id;
                    GameController.gameData = target;
                    if (target.linkedUnit == null) {
                        // The record {0, -2, 0, 0, 0} reads as kind 0 with id -2.
                        target.linkedUnit = createUnit(new int[]{0, -2, 0, 0, 0}, 0);
                    }
                    if (decoy == null) {
                        decoy = createUnit(new int[]{0, -4, 0, 0, 0}, 0);
                    }
                }
                target.baseValues = createStateArray(5);
                if (!fruitEaten) {
                    target.counters = createStateArray(2);
                } else {
                    target.counters = createStateArray(8);
                }
                Unit self = target;
                target.counters[2] = maxValues[self.counters[0]];
                int count2 = self.counters[2];
                int index3 = self.counters[0];
                if (count2 > unitTable[index3][3]) {
                    int[] counters = self.counters;
                    int index2 = self.counters[0];
                    // Clamps counters[2] to the cap in unitTable for counters[0].
                    counters[2] = unitTable[index2][3];
                }
                if (target == GameController.gameData) {
                    target.animFrame2 = GameController.saveBytes[55];
                    // The units digit comes from the saved byte and the tens digit from the
                    // record. A record value of 23 with saved value 4 gives 24.
                    target.animFrame2 += dataCopy[5] / 10 * 10;
                }
                blockedCells[0] = true;
                blockedCells[target.animFrame2 % 10] = true;
                target.hero = new SoundManager(GameController.sprites[14], 0, 0);
                target.healthBar = new SoundManager(GameController.sprites[14], 0, 0);
                break;
            case 6:
            case 11:
                if (target.kind == 6) {
                    target.direction = dataCopy[17] % 8;
                } else {
                    target.direction = 8;
                }
                if (target.kind == 6) {
                    target.spriteIndex = 1;
                } else {
                    target.spriteIndex = 30;
                }
                target.priority = 0 + dataCopy[8];
                target.delayTimer = dataCopy[21];
                if (dataCopy[7] == 0) {
                    target.stateFlags |= 1;
                }
                target.anchor = dataCopy[6];
                target.animFrame2 = dataCopy[5];
                if (target.animFrame2 % 10 == 9 && GameController.levelCounter != 13) {
                    // Outside level 13, a units digit of 9 is rewritten to 2, so 19 becomes 12.
                    target.animFrame2 = target.animFrame2 - 9 + 2;
                }
                if (target.kind == 6) {
                    if (target.animFrame2 / 10 > 0) {
                        bits = 1 << target.animFrame2 / 10;
                    }
                } else {
                    bits = 1;
                }
                target.params = new int[18];
                target.health = dataCopy[10];
                if (dataCopy[9] == 1) {
                    target.stateFlags |= 8;
                } else {
                    target.stateFlags &= -9;
                }
                target.params[0] = dataCopy[11];
                target.params[2] = dataCopy[12];
                target.params[3] = dataCopy[13];
                target.params[4] = dataCopy[14];
                target.params[5] = dataCopy[15];
                target.params[6] = 0;
                target.params[7] = dataCopy[16];
                // Converts tenths to 8-bit fixed point: 15 becomes 384, which is 1.5 × 256.
                target.params[10] = (dataCopy[18] << 8) / 10;
                target.params[13] = dataCopy[19];
                target.params[14] = dataCopy[20];
                target.params[15] = 0;
                if (playerBest == null) {
                    playerBest = new int[7];
                }
                target.healthBar = new SoundManager(GameController.sprites[14], 0, 0);
                if (GameController.difficulty != 3 && target.params[13] == 2) {
                    // A delayTimer of -1 keeps this unit out of the layer lists below.
                    target.delayTimer = -1;
                }
                break;
            case 7:
                target.spriteIndex = 16;
                target.priority = 0 + dataCopy[7];
                target.anchor = dataCopy[5];
                target.params = new int[26];
                target.params[5] = dataCopy[8];
                // A value of 1 makes this unit's id the current stage index.
                if (target.params[5] == 1) {
                    GameController.stageIndex = dataCopy[1];
                }
                target.health = dataCopy[10];
                target.params[7] = 55;
                target.params[6] = 25;
                target.params[17] = 1800;
                target.params[18] = 256;
                target.params[19] = 32;
                target.params[20] = 40;
                target.params[15] = 0;
                target.params[16] = 0;
                target.params[24] = dataCopy[13];
                target.params[25] = dataCopy[11];
                target.stateFlags |= 8;
                break;
            case 8:
                target.spriteIndex = 0;
                target.priority = 0 + dataCopy[13];
                target.delayTimer = dataCopy[15];
                if (dataCopy[12] == 0) {
                    target.stateFlags |= 1;
                }
                target.anchor = dataCopy[8];
                target.health = dataCopy[6];
                if (dataCopy[9] == 1) {
                    target.stateFlags |= 8;
                } else {
                    target.stateFlags &= -9;
                }
                target.params = new int[4];
                target.params[2] = dataCopy[11];
                target.params[1] = dataCopy[10];
                target.params[0] = dataCopy[9];
                target.params[3] = dataCopy[14];
                bits = 0 | 1 << target.params[3];
                break;
            case 9:
                target.params = new int[2];
                target.params[0] = dataCopy[5];
                target.params[1] = dataCopy[6];
                target.delayTimer = dataCopy[7];
                target.health = 1;
                break;
            case 10:
                target.params = new int[12];
                // A stored 0 becomes -1 in every one of the 12 slots.
                target.params[0] = dataCopy[5] == 0 ? -1 : dataCopy[5];
                target.params[1] = dataCopy[6] == 0 ? -1 : dataCopy[6];
                target.params[2] = dataCopy[7] == 0 ? -1 : dataCopy[7];
                target.params[3] = dataCopy[8] == 0 ? -1 : dataCopy[8];
                target.params[4] = dataCopy[9] == 0 ? -1 : dataCopy[9];
                target.params[5] = dataCopy[10] == 0 ? -1 : dataCopy[10];
                target.params[6] = dataCopy[11] == 0 ? -1 : dataCopy[11];
                target.params[7] = dataCopy[12] == 0 ? -1 : dataCopy[12];
                target.params[8] = dataCopy[13] == 0 ? -1 : dataCopy[13];
                target.params[9] = dataCopy[14] == 0 ? -1 : dataCopy[14];
                target.params[10] = dataCopy[15] == 0 ? -1 : dataCopy[15];
                target.params[11] = dataCopy[16] == 0 ? -1 : dataCopy[16];
                target.delayTimer = dataCopy[17];
                break;
            case 12:
                target.priority = 0;
                target.spriteIndex = 2;
                if (dataCopy[6] == 0) {
                    target.stateFlags |= 1;
                }
                target.anchor = dataCopy[5];
                if (dataCopy[7] == 1) {
                    target.stateFlags |= 8;
                } else {
                    target.stateFlags &= -9;
                }
                target.params = new int[5];
                target.params[0] = dataCopy[8];
                target.params[1] = dataCopy[9];
                target.delayTimer = dataCopy[11];
                break;
            case 13:
                target.spriteIndex = 9;
                target.anchor = dataCopy[5];
                if (dataCopy[8] == 1) {
                    target.stateFlags |= 8;
                } else {
                    target.stateFlags &= -9;
                }
                target.params = new int[2];
                target.health = dataCopy[9];
                target.params[0] = dataCopy[10];
                target.params[1] = dataCopy[11];
                break;
            case 16:
                target.spriteIndex = 21;
                target.anchor = dataCopy[5];
                if ((short) dataCopy[7] > -2) {
                    target.priority = dataCopy[7];
                } else {
                    target.priority = (short) dataCopy[7];
                }
                target.delayTimer = dataCopy[9];
                if (dataCopy[6] == 0) {
                    target.stateFlags |= 1;
                } else {
                    target.stateFlags &= -2;
                }
                target.stateFlags |= 8;
                target.health = 1;
                break;
            case 18:
                target.priority = -1;
                target.delayTimer = -1;
                target.params = new int[26];
                target.params[0] = dataCopy[5];
                target.params[1] = dataCopy[6];
                target.params[2] = dataCopy[7];
                target.params[3] = dataCopy[8];
                // Slots 4 to 23 are copied only when the low byte of params[1] is non-zero. Slots
                // 24 and 25 always read data[29] and data[30], so every record of this kind needs
                // at least 31 entries.
                if ((target.params[1] & 255) != 0) {
                    target.params[4] = dataCopy[9];
                    target.params[5] = dataCopy[10];
                    target.params[6] = dataCopy[11];
                    target.params[7] = dataCopy[12];
                    target.params[8] = dataCopy[13];
                    target.params[9] = dataCopy[14];
                    target.params[10] = dataCopy[15];
                    target.params[11] = dataCopy[16];
                    target.params[12] = dataCopy[17];
                    target.params[13] = dataCopy[18];
                    target.params[14] = dataCopy[19];
                    target.params[15] = dataCopy[20];
                    target.params[16] = dataCopy[21];
                    target.params[17] = dataCopy[22];
                    target.params[18] = dataCopy[23];
                    target.params[19] = dataCopy[24];
                    target.params[20] = dataCopy[25];
                    target.params[21] = dataCopy[26];
                    target.params[22] = dataCopy[27];
                    target.params[23] = dataCopy[28];
                }
                target.params[24] = dataCopy[29];
                target.params[25] = dataCopy[30];
                GameController.gameData2 = target;
                break;
            default:
                // An unknown kind is marked -1 but the unit is still created and returned.
                target.kind = -1;
                break;
        }
        // maxHealth is the health at creation, after any scaling above.
        target.maxHealth = target.health;
        if (target.spriteIndex > -1) {
            if (target.kind != 5 && target.kind != 6) {
                // Sprite codes such as 268435464 carry a high flag bit that the mask 268435455
                // strips before indexing, so 268435464 maps to slot 8. Only slots below 31 are
                // recorded here, while kinds 5 and 6 index cellBlocked without that bound.
                if ((target.spriteIndex & 268435455) < 31) {
                    cellSeen[target.spriteIndex & 268435455] = true;
                    cellCost[target.spriteIndex & 268435455] |= bits;
                }
            } else {
                cellBlocked[target.spriteIndex & 268435455] = true;
                cachedBounds[target.spriteIndex & 268435455] |= bits;
            }
        }
        // delayTimer picks one of the 11 layer lists. A value of -1 or 11 and above keeps the unit
        // out of every list, though it is still returned. Unknown kinds keep delayTimer 0 and land
        // in layer 0.
        if (unit.delayTimer > -1 && unit.delayTimer < 11) {
            units[unit.delayTimer] = insertSorted(unit, units[unit.delayTimer]);
        }
        return unit;
    }

    /**
     * Inserts into a list that is linked both ways, with chaseTarget as the back link, and returns
     * the possibly new head. The loop passes only entries with a strictly smaller key, so a unit
     * goes in front of existing entries with an equal key.
     */
    static Unit insertSorted(Unit unit, Unit head) {
        Unit prev = null;
        Unit cur;
        // keeps the list ordered by priority, then row, then column
        for (cur = head; cur != null && (unit.priority << 20) + ((unit.posY >> 8) + unit.depth << 10) + (unit.posX >> 8)
                > (cur.priority << 20) + ((cur.posY >> 8) + cur.depth << 10) + (cur.posX >> 8); cur = cur.next) {
            prev = cur;
        }
        unit.chaseTarget = prev;
        unit.next = cur;
        if (prev == null) {
            head = unit;
        } else {
            prev.next = unit;
        }
        if (cur != null) {
            cur.chaseTarget = unit;
        }
        return head;
    }

    /**
     * Empties every layer list and the chain from firstUnit, then drops the shared references.
     * Each loop ends only once the unlink call takes the current head out of its list.
     */
    static void releaseAll() {
        for (int i = 0; i < 11; i++) {
            while (units[i] != null) {
                units[i].unlinkFromList(i);
            }
        }
        while (firstUnit != null) {
            firstUnit.unlinkFromHead();
        }
        for (int i = 0; i < 5; i++) {
            actorList[i] = null;
        }
        GameController.cameraSprite = null;
        GameController.gameData = null;
        GameController.cameraTarget = null;
        GameController.activeUnit = null;
        GameController.levelBounds = null;
        activeActor = null;
        pool = null;
    }

    /**
     * Layer 0 is kept and limit is exclusive, so releaseBelow(11) clears layers 1 to 10.
     */
    static void releaseBelow(int limit) {
        for (int i = 1; i < limit; i++) {
            while (units[i] != null) {
                units[i].unlinkFromList(i);
            }
        }
    }
}
