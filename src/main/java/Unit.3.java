final class Unit implements GameConstants {

	Unit linkedUnit;

	Unit next;

	private Unit chaseTarget;

	public static Unit[] units = new Unit[11];

	int delayTimer = 0;

	private static boolean paused = false;

	static int frame;

	static int kills;

	static int cursorX;

	static int activeCount;

	static boolean dirty;

	public static boolean enabled = false;

	int type = -1;

	int id2;

	int posX;

	int posY;

	private int priority;

	int[] bounds;

	int[] params;

	private int cachedX = -1;

	private int cachedIndex = -1;

	private int cachedPriority = -1;

	private int depth;

	private int anchor = 0;

	int drawY;

	int color;

	private static boolean[] blockedCells = null;

	static FrameSource[] sprites = null;

	private static boolean[] cellSeen = null;

	private static boolean[] blockedFlags = null;

	private static int[] cellCost = null;

	static FrameSource[] sprites2 = null;

	private static boolean[] cellBlocked = null;

	private static boolean[] cellLit = null;

	private static int[] cachedBounds = null;

	SoundManager sprite;

	private int direction;

	int dirX;

	int dirY;

	private int angle;

	int state;

	private static byte[] buffer;

	public static int currentList;

	public static Unit firstUnit;

	int stateFlags = 0;

	private static int[][] unitTable;

	public static boolean inputLocked;

	public static boolean followEnabled;

	public static boolean hasTarget;

	private Unit owner;

	static int[] maxValues;

	public int[] baseValues;

	public int[] counters;

	private static Unit decoy;

	public boolean dying = false;

	private SoundManager hero;

	private byte[] actionCodes = null;

	public static int globalTimer;

	private static boolean dirty2;

	private static Unit cachedHead;

	private static int[] cacheKeys;

	private static int alarmTimer;

	static void tick() {
		if (GameController.initialized)
			return;
		GameController.followCamera = true;
		GameController.previousScrollX = GameController.currentScrollX;
		GameController.previousScrollY = GameController.currentScrollY;
		GameController.currentScrollX = SoundManager.getScrollX();
		GameController.currentScrollY = SoundManager.getScrollY();
		// Units flagged 0x40000 leave their list and join the sorted draw list
		Unit unit = units[0];
		while (unit != null) {
			// next is saved before updateState because the unit may be unlinked and moved to the
			// draw list in this pass.
			Unit unit2 = unit.next;
			unit.updateState();
			if ((unit.stateFlags & 0x40000) != 0) {
				unit.unlinkFromList(0);
				firstUnit = insertIntoList(unit, firstUnit);
				// 0x80000 marks units moved in this tick so the draw-list pass below neither
				// updates them twice nor sends them straight back.
				unit.stateFlags |= 0x80000;
			}
			unit = unit2;
		}
		unit = units[currentList];
		while (unit != null) {
			Unit unit3 = unit.next;
			unit.updateState();
			if ((unit.stateFlags & 0x40000) != 0) {
				unit.unlinkFromList(currentList);
				firstUnit = insertIntoList(unit, firstUnit);
				unit.stateFlags |= 0x80000;
			}
			unit = unit3;
		}
		// Units in the draw list that lost the flag go back to their own list
		unit = firstUnit;
		Unit unit1;
		while (unit != null) {
			unit1 = unit.next;
			if ((unit.stateFlags & 0x80000) == 0) {
				unit.updateState();
				if ((unit.stateFlags & 0x40000) == 0) {
					unit.unlinkFromHead();
					// delayTimer is used as the index of the list the unit returns to, so it must
					// stay within 0..10.
					units[unit.delayTimer] = insertIntoList(unit, units[unit.delayTimer]);
				}
			} else {
				// The mark lasts one tick only.
				unit.stateFlags &= 0xfff7ffff;
			}
			unit = unit1;
		}
		GameController.followCamera = false;
		// Counts down to zero and never goes below it.
		globalTimer = globalTimer > 0 ? globalTimer - 1 : 0;
		if (dirty2 && globalTimer < 50)
			dirty2 = false;
		// Once the countdown reaches zero it stays at zero, and the cached head and keys are
		// dropped.
		if (--alarmTimer <= 0) {
			alarmTimer = 0;
			cacheKeys = null;
			cachedHead = null;
		}
	}

	static void refreshAll() {
		// Resets the current list to 1 before all 11 lists are reinitialised.
		currentList = 1;
		for (int i = 0; i < 11; i++) {
			for (Unit unit = units[i]; unit != null; unit = unit.next)
				unit.initByType();
		}
	}

	static void reorderByPosition() {
		for (Unit unit = firstUnit; unit != null; unit = unit.next) {
			// The cached copies let units that have not moved or changed priority skip the
			// neighbour check.
			if ((unit.cachedX != unit.posX) || (unit.cachedIndex != unit.posY) || (unit.cachedPriority != unit.priority)) {
				unit.cachedX = unit.posX;
				unit.cachedIndex = unit.posY;
				unit.cachedPriority = unit.priority;
				Unit unit2 = unit;
				Unit unit3 = unit2.next;
				Unit unit4 = unit2.chaseTarget;
				// Re-insert the unit when its sort key (priority, row, column) is out of order with a neighbour
				if ((((unit2.next != null) && ((unit2.priority << 20) + ((unit2.posY >> 8) + unit2.depth << 10) + (unit2.posX >> 8) > (unit3.priority << 20) + ((unit3.posY >> 8) + unit3.depth << 10) + (unit3.posX >> 8))) || ((unit2.chaseTarget != null) && ((unit2.priority << 20) + ((unit2.posY >> 8) + unit2.depth << 10) + (unit2.posX >> 8) < (unit4.priority << 20) + ((unit4.posY >> 8) + unit4.depth << 10) + (unit4.posX >> 8))))) {
					// chaseTarget is the previous link, so the unit is spliced out from both sides
					// before it is reinserted.
					Unit unit5 = unit2.next;
					Unit unit6 = unit2.chaseTarget;
					if (unit5 != null)
						unit5.chaseTarget = unit6;
					if (unit6 == null)
						firstUnit = unit5;
					else
						unit6.next = unit5;
					firstUnit = insertIntoList(unit2, firstUnit);
				}
				if (((unit.type == 5) || (unit.type == 6)) && (unit.bounds != null)) {
					unit.getBounds();
				}
			}
		}
	}

	static void processUpdates() {
		// paused stays true only while the sorted draw list paints.
		paused = true;
		GameController.drawStatusBar();
		for (Unit unit = firstUnit; unit != null; unit = unit.next)
			unit.paint();
		paused = false;
		if (followEnabled) {
			GameController.gameData.linkedUnit.paint();
			if ((GameController.gameData.linkedUnit.sprite.getSequence() == 1) && (!hasTarget))
				animateMove(GameController.gameData.posX, GameController.gameData.posY, GameController.gameData.linkedUnit.posX, GameController.gameData.linkedUnit.posY, GameController.gameData.direction);
		}
		if (hasTarget) {
			decoy.paint();
			if (decoy.sprite.getSequence() == 0)
				animateMove(GameController.gameData.posX, GameController.gameData.posY, decoy.posX, decoy.posY, GameController.gameData.direction);
		}
	}

	static void initArrays() {
		blockedCells = new boolean[8];
		sprites = new FrameSource[31];
		cellSeen = new boolean[31];
		blockedFlags = new boolean[31];
		cellCost = new int[31];
		sprites2 = new FrameSource[2];
		cellBlocked = new boolean[2];
		cellLit = new boolean[2];
		cachedBounds = new int[2];
		// Slot 2 is the only sprite slot enabled by default, with cost 1.
		cellSeen[2] = true;
		cellCost[2] = 1;
	}

	static void loadSlot(int i) {
		// blockedFlags marks a slot as loaded, so each slot loads at most once until
		// releaseArrays.
		if ((cellSeen[i]) && (!blockedFlags[i])) {
			sprites[i] = GameController.loadSprite(i, cellCost[i]);
			blockedFlags[i] = true;
		}
	}

	static void prepareSlot(int i) {
		if ((cellBlocked[i]) && (!cellLit[i])) {
			if (i == 1) {
				int offset = GameController.gameData2.levelTable[2];
				// Slot 1 size is 1 << levelTable[2], and the same value is used as the start
				// offset.
				int l = 1 << GameController.gameData2.levelTable[2];
				sprites2[i] = GameController.loadSprite(i, l);
				sprites2[i].setStartOffset(offset);
			} else if (i == 0) {
				int j = 0;
				if ((GameController.gameData2.levelTable[1] & 0xff) != 0)
					j = 2;
				sprites2[i] = GameController.loadSprite(j, 7);
			}
			cellLit[i] = true;
		}
	}

	static void flushSlot(int i) {
		// Has an effect only for slots that prepareSlot has already loaded.
		if ((cellBlocked[i]) && (cellLit[i])) {
			GameController.loadArchive(GameController.menuLabels[i]);
			int hasFlag = (GameController.gameData2.levelTable[1] & 0xff) != 0 ? 1 : 0;
			int j = (i == 0) && (hasFlag != 0) ? 1 : 0;
			int k = 0;
			byte[] data;
			if ((j == 0) && (!GameController.hasBlood) && (data = GameController.readEntry(2)).length > k) {
				sprites2[i].load(0, data);
				sprites2[i].finish();
			}
			GameController.release();
		}
	}

	static void releaseArrays() {
		if (sprites2 != null) {
			for (int i = 0; i < 2; i++) {
				if (sprites2[i] != null)
					sprites2[i].close();
				sprites2[i] = null;
			}
		}
		cellBlocked = null;
		cellLit = null;
		cachedBounds = null;
		if (sprites != null) {
			for (int j = 0; j < 31; j++) {
				if (sprites[j] != null)
					sprites[j].close();
				sprites[j] = null;
			}
		}
		// After this, initArrays must run again before loadSlot or prepareSlot are used.
		blockedCells = null;
		cellSeen = null;
		blockedFlags = null;
		cellCost = null;
	}

	/**
	 * The draw list is searched before the 11 unit lists, and the first match wins.
	 */
	static Unit findById(int id) {
		for (Unit unit = firstUnit; unit != null; unit = unit.next) {
			if (unit.id2 == id)
				return unit;
		}
		for (int i = 0; i < 11; i++) {
			for (Unit unit = units[i]; unit != null; unit = unit.next) {
				if (unit.id2 == id)
					return unit;
			}
		}
		return null;
	}

	/**
	 * Removes the unit from units[currentList]; calling it for a unit in another list would
	 * corrupt that list's head.
	 */
	private void unlink() {
		if (chaseTarget != null)
			chaseTarget.next = next;
		else
			units[currentList] = next;
		if (next != null)
			next.chaseTarget = chaseTarget;
		chaseTarget = null;
		next = null;
	}

	final void unlinkFromList(int index) {
		if (chaseTarget != null)
			chaseTarget.next = next;
		else
			units[index] = next;
		if (next != null)
			next.chaseTarget = chaseTarget;
		chaseTarget = null;
		next = null;
	}

	private void unlinkFromHead() {
		if (chaseTarget != null)
			chaseTarget.next = next;
		else
			firstUnit = next;
		if (next != null)
			next.chaseTarget = chaseTarget;
		chaseTarget = null;
		next = null;
	}

	public final void resetCounters() {
		dirY = 0;
		dirX = 0;
		// angle is halved, not cleared.
		angle /= 2;
	}

	private boolean isWithinRange(int x, int y) {
		if (GameController.distanceSquared(posX - x, posY - y) <= 6144)
			return true;
		return false;
	}

	public static int getTableValue(int type, int index) {
		return unitTable[type][index];
	}

	private static int[] createStateArray(int type) {
		int[] array = new int[10];
		array[0] = type;
		initStateValues(array);
		return array;
	}

	private static int getStateValue(int[] array) {
		int type = array[0];
		return unitTable[type][4];
	}

	private static void initStateValues(int[] array) {
		int type;
		// Types 2 and 8 start both values from maxValues rather than from the table.
		if (((type = array[0]) == 2) || (type == 8)) {
			array[2] = maxValues[array[0]];
			array[1] = array[2];
		} else {
			array[1] = unitTable[type][2];
			array[2] = unitTable[type][3];
			array[3] = 0;
			array[4] = 0;
			array[5] = 0;
			array[6] = 0;
			array[7] = 0;
			array[8] = 0;
		}
	}

	/**
	 * Layout: [0] type, [1] and [2] the two values, [3] pending, [4] finished, [5] frame of the
	 * last drain, [6] restart wait count, [7] and [8] fixed-point shortfalls from the table.
	 */
	private static boolean advanceState(int[] array) {
		if (array == null)
			return false;
		if (array[4] == 1)
			return false;
		if (array[3] == 1) {
			tryStartState(array);
			return false;
		}
		int type = array[0];
		// Values drain only after unitTable[type][0] frames have passed since array[5].
		if (GameController.frameCount2 - array[5] < unitTable[type][0])
			return false;
		int i = GameController.fromFixed(unitTable[type][5]);
		array[1] -= i;
		array[2] -= i;
		// array[2] is never left below array[1].
		if (array[1] > array[2])
			array[2] = array[1];
		if (array[1] <= 0) {
			array[3] = 1;
			array[1] = 0;
		}
		if (array[2] <= 0) {
			// Type 5 refills array[2] rather than finishing, so it never ends; isFinishedState
			// agrees.
			if (array[0] == 5)
				array[2] = unitTable[5][3];
			else {
				array[4] = 1;
				array[2] = 0;
			}
		}
		array[5] = GameController.frameCount2;
		return true;
	}

	private static boolean isPendingState(int[] array) {
		if ((array[3] == 1) && (array[4] == 0))
			return true;
		return false;
	}

	private static boolean isFinishedState(int[] array) {
		if (array[0] == 5)
			return false;
		if ((array[4] == 1) && (array[0] != 9))
			return true;
		return false;
	}

	private static boolean tryStartState(int[] array) {
		if (array[4] == 1)
			return false;
		int type = array[0];
		// A restart waits unitTable[type][6] calls, and array[1] is capped at the lower of
		// array[2] and unitTable[type][2].
		if (array[6] < unitTable[type][6]) {
			array[6]++;
			return false;
		}
		if (array[2] < unitTable[type][2])
			array[1] = array[2];
		else
			array[1] = unitTable[type][2];
		array[7] = GameController.toFixed(unitTable[type][2] - array[1]);
		array[8] = GameController.toFixed(unitTable[type][3] - array[2]);
		array[3] = 0;
		array[6] = 0;
		return true;
	}

	/**
	 * Returns the change that was actually applied after clamping. For example, 90 + 20 with a
	 * table maximum of 100 gives 100 and returns 10. dirty is cleared when nothing changed.
	 */
	private static int applyDelta(int[] array, int delta, int type) {
		if (array != null) {
			int unitType;
			int oldValue;
			if ((unitType = array[0]) == type)
				oldValue = array[2];
			else
				oldValue = maxValues[type];
			if (unitType == type) {
				if (array[2] + delta > unitTable[unitType][3])
					array[2] = unitTable[unitType][3];
				else
					array[2] += delta;
				if ((type == 2) || (type == 8))
					array[1] = array[2];
				else
					array[1] = unitTable[unitType][2];
			}
			if (unitType == type) {
				array[3] = 0;
				array[4] = 0;
				array[7] = GameController.toFixed(unitTable[unitType][2] - array[1]);
				array[8] = GameController.toFixed(unitTable[unitType][3] - array[2]);
			}
			int maxVal = unitTable[type][3];
			// maxValues[type] follows every delta even when the array holds another type.
			maxValues[type] += delta;
			GameController.hudFlags |= 2;
			if (maxValues[type] > maxVal)
				maxValues[type] = maxVal;
			if (unitType == type) {
				if (oldValue == array[2])
					dirty = false;
				return array[2] - oldValue;
			}
			if (oldValue == maxValues[type])
				dirty = false;
			return maxValues[type] - oldValue;
		}
		return 0;
	}

	public final void applyLimits() {
		GameController.hudFlags |= 2;
		maxValues[counters[0]] = counters[2];
		// Types 2 and 8 swap: the old value is saved to maxValues and the array is rebuilt for the
		// other type.
		if (counters[0] == 2)
			counters = createStateArray(8);
		else if (counters[0] == 8)
			counters = createStateArray(2);
		counters[2] = maxValues[counters[0]];
		if (counters[2] < counters[1])
			counters[1] = counters[2];
		int i = counters[2];
		int j = counters[0];
		if (i > unitTable[j][3])
			counters[2] = unitTable[counters[0]][3];
	}

	public final void resetState3() {
		params[22] = 0;
		params[21] = 0;
		frame = 0;
		kills = 0;
		if (!GameController.exitRequested)
			GameController.runCommand(113, id2, -1, -1, -1);
		GameController.exitRequested = false;
		setNormalMode();
		GameController.hudFlags |= 2;
	}

	public static void saveLimits() {
		GameController.gameData.counters[2] = 0;
		GameController.gameData.counters[1] = 0;
		maxValues[8] = 0;
		maxValues[2] = 0;
		if (GameController.gameData.counters[2] > 0)
			maxValues[GameController.gameData.counters[0]] = GameController.gameData.counters[2];
		else
			maxValues[GameController.gameData.counters[0]] = GameController.gameData.counters[1];
		if (GameController.gameData.baseValues[2] > 0)
			maxValues[GameController.gameData.baseValues[0]] = GameController.gameData.baseValues[2];
		else
			maxValues[GameController.gameData.baseValues[0]] = GameController.gameData.baseValues[1];
		if (GameController.healthBar == null)
			GameController.healthBar = new int[12];
		GameController.healthBar[5] = maxValues[5];
		GameController.healthBar[8] = maxValues[8];
		GameController.healthBar[2] = maxValues[2];
	}

	public static void restoreLimits() {
		if (maxValues == null)
			maxValues = new int[12];
		// healthBar must already have been filled by saveLimits.
		maxValues[5] = GameController.healthBar[5];
		maxValues[8] = GameController.healthBar[8];
		maxValues[2] = GameController.healthBar[2];
		int value = maxValues[GameController.gameData.baseValues[0]];
		int valueType = GameController.gameData.baseValues[0];
		if (value < unitTable[valueType][2])
			GameController.gameData.baseValues[1] = maxValues[GameController.gameData.baseValues[0]];
		GameController.gameData.baseValues[2] = maxValues[GameController.gameData.baseValues[0]];
		// A non-positive stored value falls back to 30.
		if (GameController.gameData.baseValues[2] <= 0)
			GameController.gameData.baseValues[2] = 30;
		GameController.gameData.counters[1] = maxValues[GameController.gameData.counters[0]];
		GameController.gameData.counters[2] = maxValues[GameController.gameData.counters[0]];
		if (GameController.gameData.counters[1] > 0) {
			GameController.gameData.counters[4] = 0;
			GameController.gameData.counters[3] = 0;
		}
	}

	private static void spawnEffect(Unit unit, int x, int y, int targetX, int targetY, int dirIndex) {
		Unit newUnit;
		// Flag 0x8000 picks type -9 for a single spawn and is cleared by it.
		if ((GameController.gameData.stateFlags & 0x8000) != 0) {
			newUnit = createUnit(new int[] { -9, 0, x >> 8, y >> 8, 0 }, 0);
			GameController.gameData.stateFlags &= 0xffff7fff;
		} else
			newUnit = createUnit(new int[] { -4, 0, x >> 8, y >> 8, 0 }, 0);
		newUnit.initByType();
		newUnit.sprite.play(-1, 1);
		newUnit.sprite.play(newUnit.anchor, 1);
		newUnit.stateFlags |= 0x20000;
		newUnit.params[0] = x;
		newUnit.params[1] = y;
		if (unit.type == 6)
			newUnit.params[5] = 149;
		else
			newUnit.params[5] = 50;
		if (dirIndex < 5)
			newUnit.params[0] += buffer[dirIndex << 1] << 8;
		else
			newUnit.params[0] += buffer[(byte) (8 - dirIndex) << 1] << 8;
		newUnit.posX = newUnit.params[0];
		newUnit.posY = newUnit.params[1];
		newUnit.params[2] = targetX;
		newUnit.params[3] = targetY;
		newUnit.state = 3;
	}

	// Draws sprite frame 52 along an arc from the direction offset of the start point to the target
	private static void animateMove(int startX, int startY, int endX, int endY, int dirIndex) {
		int i = 160;
		int j = 10;
		GameController.graphics.setClip(0, 0, 176, 208);
		int k;
		int l;
		// buffer holds x,y byte pairs per direction, and indexes 5 and above reuse entry 8 -
		// index.
		if (dirIndex < 5) {
			k = startX + (buffer[dirIndex << 1] << 8);
			l = startY + (buffer[(dirIndex << 1) + 1] << 8);
		} else {
			byte byte0 = (byte) (8 - dirIndex);
			k = startX + (buffer[byte0 << 1] << 8);
			l = startY + (buffer[(byte0 << 1) + 1] << 8);
		}
		// 160 steps of 10 draw 16 frames, and the last one is at step 150, so the end point itself
		// is never drawn.
		for (int i1 = 0; i1 < i; i1 += j) {
			int j1 = k + ((endX - k) * i1) / i;
			int k1 = l + ((endY - l) * i1) / i;
			// The lift is 6400 - (80 - step)², which is 0 at the start and peaks at 6400 (25
			// pixels in 8.8 fixed point) at step 80. At step 150 it is 1500.
			k1 -= 6400 - (80 - i1) * (80 - i1);
			GameController.drawStatusBar();
			GameController.sprites[9].draw(GameController.graphics, 52, (j1 >> 8) - SoundManager.getScrollX(), (k1 >> 8) + 36 - SoundManager.getScrollY(), 0);
			GameController.setScreenClip(0, 0, 176, 208);
		}
	}

}
