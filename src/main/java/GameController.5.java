import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance of this canvas shares one game session.
 */
public final class GameController extends Canvas implements GameConstants, Runnable
{
    public static int currentScreen;
    private static int stage;
    public static int frameCount2;

    private static boolean busy2;

    private static boolean paused;
    private static boolean paused2;

    private static String labelText;

    public static int mapWidth;
    public static int mapHeight;

    private static boolean mapLoaded;
    private static boolean keysActive;
    private static boolean touchActive;
    private static boolean activated;

    private static int[] counters;
    private static int[] bufferTwo;
    private static int[] frameTimes;

    private static int[] levelIndexes;
    private static int[] digitIndexes;
    private static int[] armorFlags;
    public static final int[] colorTable;
    private static int pendingTrigger;
    private static int triggerDelay;
    private static boolean triggerBlocked;
    private static boolean[] triggerActive;
    private static int[] indexTable;
    private static int[] threadState;
    private static int[][] levelTable;

    private static int cinematicTrackCount;
    private static short[] cinematicTrackIds;
    private static byte[] byteTable;
    private static short[] tileOffsets;

    private static byte[] byteTable2;
    private static boolean[] cinematicTrackActive;
    private static int[] tileGroup;
    private static byte[] keyStates;
    private static byte[] keyTimers;
    private static int[] loopStart;
    private static int[] scriptOffset;
    private static int[] scriptEnd;
    private static int[] moveDx;
    private static int[] moveDy;
    private static Unit[] sprites2;
    private static Unit[] actors;

    private static int cinematicFrameCount;
    private static int cinematicFrameBase;
    private static boolean cinematicTriggered;
    private static short[] charBuffer;
    public static byte[] saveData;
    public static boolean cinematicRunning;
    public static boolean musicOn;
    public static long frameCounter;
    private static int cursorIndex;
    private static Image[] images;
    public static FrameSource[] sprites;
    private static FrameSource currentSprite;
    public static SoundManager map;

    private static int badgeBits;
    private static int bestScore;
    public static int scrollX;
    public static int playerBest;
    public static int levelCounter;
    public static Unit gameData;
    public static Unit gameData2;
    public static int difficulty;
    public static byte[] saveBytes;
    private static int[][] cellTable;

    static boolean cinematicActive;

    public static Graphics graphics = null;
    private static boolean delayNext;
    static int frameDelta;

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

    public static int distanceBetween(int x1, int y1, int x2, int y2)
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
        if ((gameData2.params[1] & 0xff) != 0) threshold = 0;
        if (absX <= threshold)
        {
            if ((gameData2.params[1] & 0xff) != 0) return 0;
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
        return colorTable[code];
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
        return directionCode(direction, Unit.DIRECTION_STEPS);
    }

    public static boolean elapsedAtLeast(int since, int duration2)
    {
        // Subtraction keeps working when the frame counter wraps, as long as the interval stays
        // under 2^31 frames.
        return frameCount2 - since >= duration2;
    }

    public static int elapsedSince(int since)
    {
        return frameCount2 - since;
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
        saveBytes[0] = (byte)armorFlags[0];
        difficulty = 0;
        bestScore = 0;
        scrollX = 0;
        playerBest = 0;
    }

    private static void writeSaveData()
    {
        try
        {
            int packedStats;

            saveBytes[2] = (byte)SoundManager.masterVolume;

            // Stats are refreshed from gameData before packing. -1 marks that there are no stats,
            // and unpackSlots ignores it when reading.
            if (Unit.maxValues != null && gameData != null && gameData.baseValues != null)
            {
                Unit.maxValues[gameData.baseValues[0]] = gameData.baseValues[2];
                Unit.maxValues[gameData.counters[0]] = gameData.counters[2];

                int hpByte = Unit.maxValues[5];
                int attackByte = Unit.maxValues[2];
                int skillByte = Unit.maxValues[8];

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

            saveBytes[24] = (byte)(bestScore >> 24);
            saveBytes[25] = (byte)(bestScore >>> 16);
            saveBytes[26] = (byte)(bestScore >>> 8);
            saveBytes[27] = (byte)bestScore;

            saveBytes[10] = (byte)difficulty;

            saveBytes[60] = (byte)(badgeBits >> 24);
            saveBytes[61] = (byte)(badgeBits >>> 16);
            saveBytes[62] = (byte)(badgeBits >>> 8);
            saveBytes[63] = (byte)badgeBits;

            if (stage == 23)
            {
                saveBytes[cellTable[cursorIndex][1]] = 1;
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
            bestScore = ((saveBytes[24] & 0xFF) << 24) | ((saveBytes[25] & 0xFF) << 16) | ((saveBytes[26] & 0xFF) << 8) | (saveBytes[27] & 0xFF);
            unpackSlots(((saveBytes[41] & 0xFF) << 24) | ((saveBytes[42] & 0xFF) << 16) | ((saveBytes[43] & 0xFF) << 8) | (saveBytes[44] & 0xFF));
            playerBest = ((saveBytes[45] & 0xFF) << 24) | ((saveBytes[46] & 0xFF) << 16) | ((saveBytes[47] & 0xFF) << 8) | (saveBytes[48] & 0xFF);
            // The scroll position starts from the stored player best.
            scrollX = playerBest;
            difficulty = saveBytes[10];
            badgeBits = (saveBytes[60] & 0xFF) << 24
            | (saveBytes[61] & 0xFF) << 16
            | (saveBytes[62] & 0xFF) << 8
            | (saveBytes[63] & 0xFF);
        }

        boolean found = false;
        // Byte 0 must be one of armorFlags; otherwise it reverts to the first.
        for (int i = 0; i < armorFlags.length; i++)
        {
            if (armorFlags[i] == saveBytes[0])
            {
                found = true;
                break;
            }
        }
        if (!found) saveBytes[0] = (byte)armorFlags[0];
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
            // Runs after the reread so that the skill value loaded from the record is cleared.
            if (Unit.maxValues != null) Unit.maxValues[8] = 0;
        }
        catch (Exception e)
        {
        }
    }

    private static void unpackSlots(int packed)
    {
        if (gameData == null || packed == -1) return;
        // Drops the always-zero low nibble before reading skill, attack and hp.
        packed >>= 4;
        Unit.maxValues[8] = 0xF & packed;
        packed >>= 4;
        Unit.maxValues[2] = 0xF & packed;
        packed >>= 4;
        Unit.maxValues[5] = packed;
    }

    private static void setWidgetText(int index, int textColor, String msg, int targetWidth, int startX, int align)
    {
        sprites[index].setLabelIndex(textColor);
        sprites[index].drawLabel(graphics, msg, targetWidth, startX, align);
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

    private static void setFlagSeven(boolean value)
    {
        // Turning off thread 0 sounds stops one currently playing on that thread.
        if (!value) cancelIfActive(0);
        saveBytes[7] = (byte)(value ? 1 : 0);
    }

    static boolean isFlagSeven()
    {
        return saveBytes[7] == 1;
    }

    private static void setFlagEight(boolean value)
    {
        // Same as setFlagSeven for thread 1.
        if (!value) cancelIfActive(1);
        saveBytes[8] = (byte)(value ? 1 : 0);
    }

    private static boolean isFlagEight()
    {
        return saveBytes[8] == 1;
    }

    private static void playTrack(int index)
    {
        try
        {
            SoundManager.playSound("/3", index);
        }
        catch (Exception e)
        {
        }
    }

    private static void updateTriggers()
    {
        SoundManager.resumeThread();
        try
        {
            for (int slot = 0; slot < 1; slot++)
            {
                if (triggerDelay > 0)
                {
                    // A positive delay counts down to replaying the pending trigger, after which a
                    // 5000-unit negative window opens.
                    triggerDelay -= frameDelta;
                    if (triggerDelay <= 0 && pendingTrigger >= 0)
                    {
                        triggerDelay = -5000;
                        triggerBlocked = false;
                        activateTrigger(pendingTrigger);
                        pendingTrigger = -1;
                    }
                }
                else if (triggerDelay < 0)
                {
                    // In the negative window, the wait ends as soon as channel 0 reports ready;
                    // otherwise a pending trigger fires at once.
                    triggerDelay += frameDelta;
                    if (triggerDelay >= 0) triggerDelay = 0;
                    else if (SoundManager.isReady(0)) triggerDelay = 0;
                    else if (pendingTrigger >= 0)
                    {
                        triggerBlocked = false;
                        activateTrigger(pendingTrigger);
                        pendingTrigger = -1;
                    }
                }

                triggerActive[0] = false;
                triggerActive[0] = SoundManager.isReady(0);
                if (triggerActive[0])
                {
                    indexTable[0] = SoundManager.getCurrentSound();
                    if (indexTable[0] >= 0)
                    {
                        // threadState holds the priority of the playing sound. 999 means idle and
                        // loses to any real priority, because a lower number wins.
                        threadState[0] = levelTable[indexTable[0]][2];
                        continue;
                    }
                }

                indexTable[0] = -1;
                threadState[0] = 999;
            }
        }
        catch (Exception e1)
        {
        }
    }

    static void activateTrigger(int trigger)
    {
        boolean canPlay;
        int thread = levelTable[trigger][1];
        int priority = levelTable[trigger][2];
        // Trigger 4 on thread 0 is forced while thread 0 sounds are on and thread 1 sounds are
        // off.
        boolean forcePlay = isFlagSeven() && !isFlagEight() && thread == 0 && trigger == 4;

        if (trigger == 4 && !forcePlay && delayNext) return;

        if (!isFlagSeven() && thread == 0)
        {
            canPlay = false;
        }
        else if (!isFlagEight() && thread == 1)
        {
            canPlay = false;
        }
        else if (threadState[0] <= priority)
        {
            canPlay = false;
        }
        else if (levelTable[trigger][1] == 0)
        {
            // Thread 0 sounds replace a different current sound, while thread 1 sounds only play
            // when nothing is active.
            if (trigger != indexTable[0] && indexTable[0] != -1) cancelTrigger();
            canPlay = true;
        }
        else
        {
            canPlay = !triggerActive[0];
        }

        boolean shouldDelay = !canPlay;

        // In stage 2 a refused sound is played anyway.
        if (stage != 2 && shouldDelay)
        {
            if (triggerBlocked || delayNext)
            {
                // Only thread 0 sounds are queued: 200 after a cancel, otherwise 1200, in
                // frameDelta units. Everything else is dropped.
                if (thread == 0)
                {
                    pendingTrigger = trigger;
                    if (triggerBlocked) triggerDelay = 200;
                    else triggerDelay = 1200;
                    return;
                }
            }
            triggerBlocked = false;
            return;
        }

        try
        {
            SoundManager.playSoundEvent(trigger, forcePlay ? 0 : 1, priority);
        }
        catch (Exception e1)
        {
        }

        // The sound is recorded as current even if playback threw.
        triggerActive[0] = true;
        indexTable[0] = trigger;
        threadState[0] = priority;
    }

    static void cancelTrigger()
    {
        try
        {
            SoundManager.stopSound(0);
        }
        catch (Exception e)
        {
        }
        // Marks the cancel so the next refused thread 0 trigger retries after the short delay.
        triggerBlocked = true;
        triggerActive[0] = false;
        indexTable[0] = -1;
        threadState[0] = 999;
    }

    private static void cancelIfActive(int flag)
    {
        // flag is a thread number, 0 or 1.
        int slot = -1;
        if (indexTable[0] != -1) slot = levelTable[indexTable[0]][1];
        if (slot == flag) cancelTrigger();
    }

    private static void initCinematicEntry(int index, boolean selectable)
    {
        // Releases first so that an actor bound earlier is unlocked before rebinding.
        releaseCinematicEntry(index);
        cinematicTrackActive[index] = true;
        tileGroup[index] = -1;
        loopStart[index] = -1;
        // tileOffsets needs one more entry than there are entries.
        scriptEnd[index] = tileOffsets[index + 1];
        moveDx[index] = 0;
        moveDy[index] = 0;

        // Skips a 2-byte header; the id that follows is little-endian and signed.
        int offset = tileOffsets[index] + 2;
        switch (keyStates[index])
        {
            case 3:
            {
                short id = (short)(((byteTable2[offset + 1] & 0xFF) << 8) | (byteTable2[offset] & 0xFF));
                offset += 2;
                Unit.enqueueCommand(new int[]{ 2, index, 0, 0, 0, (int)id });
                break;
            }
            case 2:
            {
                short id = (short)(((byteTable2[offset + 1] & 0xFF) << 8) | (byteTable2[offset] & 0xFF));
                offset += 2;
                Unit actor = Unit.findById(id);
                if (actor != null)
                {
                    sprites2[index] = actor;
                    // 0x20000 marks the actor as held by a cinematic. releaseCinematicEntry clears
                    // it and sends command 23 to undo 22.
                    sprites2[index].stateFlags |= 0x20000;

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

        // Bit 2 of keyTimers marks the entry as selectable.
        if (selectable) keyTimers[index] |= 2;
        else keyTimers[index] &= ~2;
    }

    private static void releaseCinematicEntry(int index)
    {
        cinematicTrackActive[index] = false;
        Unit actor = sprites2[index];
        if (actor != null)
        {
            actor.applyCommand(23, -1);
            sprites2[index].stateFlags &= ~0x20000;
        }
        sprites2[index] = null;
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
            start += byteTable[i];
        }

        for (int i = 0; i < byteTable[id]; i++)
        {
            keyTimers[start + i] &= ~2;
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
        cinematicTriggered = false;

        // Remember which cinematic of which level has already been played.
        int key = (levelCounter << 8) + id + 1;
        int i = 0;
        while (i < 128)
        {
            // Slots fill contiguously, so the first free slot ends the search. cinematicTriggered
            // means the cinematic was already seen.
            if (charBuffer[i] == 0 || cinematicTriggered) break;
            if (key == charBuffer[i]) cinematicTriggered = true;
            i++;
        }

        if (!cinematicTriggered)
        {
            i = 0;
            while (i < 128 && charBuffer[i] != 0)
            {
                i++;
            }
            // When all 128 slots are used, the play is not recorded.
            if (i < 128) charBuffer[i] = (short)key;
        }

        // gameData2 must be set whenever gameData is.
        if (gameData != null && (gameData2.params[1] & 0xff) == 0)
        {
            gameData.setNormalMode();
        }

        cinematicActive = true;
        Unit.blinking = false;
        Unit.followEnabled = false;

        int start = 0;
        for (int j = 0; j < id; j++)
        {
            start += byteTable[j];
        }

        cinematicFrameBase = start;
        cinematicFrameCount = byteTable[id];
        for (int j = 0; j < cinematicFrameCount; j++)
        {
            initCinematicEntry(start + j, false);
        }
    }

    /**
     * Reinitialises every entry of the track, which rebinds actors and re-enqueues type 3
     * commands; it does more than change the flag.
     */
    private static void setCinematicFlags(int id, boolean selectable)
    {
        for (int i = 0; i < cinematicTrackCount; i++)
        {
            if (cinematicTrackIds[i] == id)
            {
                int idx = i;
                int start = 0;
                for (int j = 0; j < idx; j++)
                {
                    start += byteTable[j];
                }

                for (int j = 0; j < byteTable[idx]; j++)
                {
                    initCinematicEntry(start + j, selectable);
                }
                return;
            }
        }
    }

    private static void endCinematic()
    {
        cinematicActive = false;
        // Releases only the range recorded by the last beginCinematic.
        for (int i = 0; i < cinematicFrameCount; i++)
        {
            releaseCinematicEntry(cinematicFrameBase + i);
        }
        setMode(3);
    }
}
