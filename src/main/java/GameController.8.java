import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController extends Canvas implements GameConstants, Runnable {
	public static int currentState;
	private static int levelIndex;
	private static int resumeState;
	private static int level;
	private static boolean paused;
	public static int mapWidth;
	public static int mapHeight;
	private static String currentText;
	private static int[] counters;
	private static int[] bufferTwo;
	private static int scrollOffset;
	private static int itemCount;
	private static int[] frameTimes;
	private static int[] levelFlags;
	private static int[] slotFlags;
	private static int[] armorFlags;
	private static boolean dirty;
	private static byte[] byteTable;
	private static short[] tileOffsets;
	private static boolean cinematicTriggered;
	private static short[] charBuffer;
	private static boolean reset;
	public static int hudFlags;
	public static int[] pixelBuffer;
	private static int[] savedStats;
	private static int[] statCounters;
	private static boolean menuOpen;
	public static byte[] saveData;
	private static boolean bgDrawn;
	private static boolean dataLoaded;
	private static boolean active2;
	private static boolean showFps;
	private static boolean introPending;
	private static boolean bonusUnlocked;
	public static boolean initialized;
	public static FrameSource[] sprites;
	private static FrameSource currentSprite;
	private static byte[] moveData;
	private static SoundManager fontLarge;
	private static boolean flagR;
	private static int badgeBits;
	public static String currentScene;
	private static boolean introShown;
	private static int bestScore;
	private static int savedGold;
	private static int[] playerPosition;
	private static int[] backupStats;
	private static int pendingBonus;
	public static int mode;
	private static int lastMode;
	public static Unit cameraSprite;
	public static Unit gameData;
	public static Unit cameraTarget;
	public static Unit gameData2;
	public static byte[] saveBytes;
	private static int bonusTimer;
	private static int bonusCount;
	private static String infoText;
	private static short[] lineBuffer;
	private static int lineGroup;
	private static String hintText;
	private static short[] lineBreaks;
	private static int[][] entryTable;
	private static int selectedIndex;
	private static int[] entryKeys;
	private static int entryTotal;
	private static String spawnName;
	public static Unit activeUnit;
	private static SoundManager menuPanel;
	private static SoundManager infoPanel;
	private static short[] titleBuffer;
	private static String listText;
	private static short[][] entryLines;
	private static short[] listBuffer;
	private static boolean needsRedraw;
	public static Graphics graphics = null;
	private static boolean delayNext;
	static int frameStep;
	private static InputStream resourceStream;

	private static void resetHud() {
		hudFlags |= 1;
		hudFlags |= 2;
		cameraSprite.applyCommand(23, -1);
		setMode(0);
	}

	static void updateUnit(int findId, int command, int amount) {
		Unit target;
		if ((target = Unit.findById(findId)) != null) {
			target.applyCommand(command, amount);
		}
	}

	/**
	 * Arrays are created on first use and zeroed on every call, so earlier references see the
	 * reset.
	 */
	private static void clearStats() {
		if (pixelBuffer == null) {
			pixelBuffer = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			pixelBuffer[i] = 0;
		}
		if (statCounters == null) {
			statCounters = new int[5];
		}
		for (int i = 0; i < 5; i++) {
			statCounters[i] = 0;
		}
	}

	/**
	 * pixelBuffer must already exist.
	 */
	private static void saveStats() {
		if (savedStats == null) {
			savedStats = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			savedStats[i] = pixelBuffer[i];
		}
	}

	private static void setMode(int newMode) {
		// Switching to mode 3 keeps lastMode, so the mode from before 3 is remembered.
		if (newMode != 3) {
			lastMode = mode;
		}
		switch (newMode) {
		case 0:
			if (gameData != null) {
				cameraTarget = gameData;
				break;
			}
			if (gameData.heldItem != null) {
				cameraTarget = gameData.heldItem;
			}
			break;
		case 1:
			if (gameData != null) {
				gameData.params[21] = 0;
				gameData.params[22] = 0;
			}
			break;
		case 2:
			cameraSprite.applyCommand(22, -1);
			break;
		// entryTable, entryTotal, spawnName and activeUnit must be set before entering mode 5.
		case 5:
			if (activeUnit.kind == 2) {
				infoPanel = new SoundManager(Unit.sprites[activeUnit.spriteIndex], 0, 0);
			} else {
				infoPanel = new SoundManager(Unit.sprites2[gameData.spriteIndex], 0, 0);
			}
			infoPanel.play(0, -1);
			infoPanel.setPosition(140, 111);
			short[] tempBuffer;
			titleBuffer = new short[(tempBuffer = sprites[2].layoutText(spawnName, 132, 45)).length];
			try {
				copyArray(tempBuffer, titleBuffer, tempBuffer.length);
			} catch (Exception e) {
			}
			menuPanel = new SoundManager(Unit.sprites2[gameData.spriteIndex], 0, 0);
			menuPanel.play(0, -1);
			menuPanel.setPosition(42, 162);
			// The entries are also joined into one "- (n) text" list with one line each, which is
			// laid out as a whole.
			listText = "";
			entryKeys = new int[entryTotal];
			entryLines = new short[entryTotal][];
			for (int i = 0; i < entryTotal; i++) {
				String entryText = lookupString(entryTable[i][0]);
				String formatted = "- (" + (i + 1) + ") " + entryText + "\n";
				short[] temp = sprites[2].layoutText(formatted, 111, 56);
				// Slot 0 of a layout result holds its line count.
				entryKeys[i] = temp[0];
				entryLines[i] = temp;
				listText = listText.concat(formatted);
			}
			short[] tempBuffer2;
			listBuffer = new short[(tempBuffer2 = sprites[2].layoutText(listText, 111, 56)).length];
			try {
				copyArray(tempBuffer2, listBuffer, tempBuffer2.length);
			} catch (Exception e) {
			}
			selectedIndex = 0;
			break;
		default:
			break;
		}
		mode = newMode;
	}

	/**
	 * Lays out infoText and copies its line entries into lineBuffer. Entries are (position,
	 * length) pairs after a count in slot 0. A zero-length entry adds no line unless it marks a
	 * blank line.
	 */
	private static void wrapText(String input) {
		if (mode != 2) {
			gameData.setNormalMode();
		}
		infoText = input;
		// With a group of 1 the padding loop never runs, because every index is a multiple of 1.
		// With a group of 2 and i = 3, one empty entry is added, so the next paragraph starts at
		// index 4.
		if (armorFlags[0] == 15) {
			lineGroup = 1;
		} else {
			lineGroup = 2;
		}
		lineBreaks = sprites[2].layoutText(infoText, 114, 33);
		String text = infoText;
		short[] breaks = lineBreaks;
		short[] buffer = lineBuffer;
		int group = lineGroup;
		short[] output = buffer;
		short[] input2 = breaks;
		String srcStr = text;
		int count = input2[0];
		short inputSrcPos = 0;
		int i = 0;
		// a blank line (two line feeds) pads the output with empty lines up to the next group boundary
		for (int line = 0; line < input2[0]; line++) {
			if (input2[line * 2 + 2] == 0) {
				if (srcStr.charAt(inputSrcPos) == '\n' && srcStr.charAt(inputSrcPos + 1) == '\n') {
					output[(i - 1) * 2 + 1] += 2;
					count--;
					while (i % group != 0) {
						output[i * 2 + 1] = (short) (inputSrcPos + 2);
						output[i * 2 + 2] = 0;
						i++;
						count++;
					}
				}
			} else {
				output[i * 2 + 1] = input2[line * 2 + 1];
				output[i * 2 + 2] = input2[line * 2 + 2];
				i++;
			}
			inputSrcPos = input2[line * 2 + 1];
		}
		// The count is rewritten at the end because padding adds entries and each absorbed blank
		// line removes one.
		output[0] = (short) count;
		bonusCount = lineBuffer[0];
		bonusTimer = 0;
	}

	private static boolean isPlaying() {
		if (mode != 1 && !menuOpen) {
			return false;
		}
		return true;
	}

	private static void drawMenu() {
		// Nothing is drawn until both activeUnit and gameData are set. Entries are spaced 15
		// pixels apart, starting at y = 125.
		if (activeUnit != null && gameData != null) {
			sprites[9].drawFrame(graphics, 90, 88, 104, 0);
			menuPanel.advance(frameStep);
			menuPanel.paint();
			fillTriangleOnScreen(3, 4, lookupString(activeUnit.params[Unit.byteTable[activeUnit.kind]] % 1000), 88, 55, 3);
			sprites[2].setAlign(0);
			sprites[2].drawWrapped(graphics, spawnName, titleBuffer, 88, 90, 0, 99, 3);
			for (int i = 0; i < entryTotal; i++) {
				sprites[2].drawString(graphics, lookupString(entryTable[i][0]), 91, 125 + i * 15, 3);
				if (selectedIndex == i) {
					sprites[9].drawFrame(graphics, 146, 91, 125 + i * 15, 0);
				}
			}
		}
	}

	private static void clearScreen() {
		graphics.setColor(0);
		fillRectOnScreen(0, 0, 176, 208);
	}

	/**
	 * Needs savedStats, backupStats, playerPosition, gameData, gameData2 and saveBytes. Only
	 * maxValues slots 2, 5 and 8 are restored.
	 */
	private static void restoreState() {
		introShown = false;
		if (pixelBuffer == null) {
			pixelBuffer = new int[6];
		}
		for (int i = 0; i < 6; i++) {
			pixelBuffer[i] = savedStats[i];
		}
		if (Unit.maxValues == null) {
			Unit.maxValues = new int[12];
		}
		Unit.maxValues[5] = backupStats[5];
		Unit.maxValues[8] = backupStats[8];
		Unit.maxValues[2] = backupStats[2];
		if (Unit.maxValues[gameData.baseValues[0]] < Unit.getTableValue(gameData.baseValues[0], 2)) {
			gameData.baseValues[1] = Unit.maxValues[gameData.baseValues[0]];
		}
		bestScore = savedGold;
		gameData.baseValues[2] = Unit.maxValues[gameData.baseValues[0]];
		// A stored maximum of zero or less falls back to table entry (5, 3).
		if (gameData.baseValues[2] <= 0) {
			gameData.baseValues[2] = Unit.getTableValue(5, 3);
		}
		gameData.counters[1] = Unit.maxValues[gameData.counters[0]];
		gameData.counters[2] = Unit.maxValues[gameData.counters[0]];
		if (gameData.counters[1] > 0) {
			gameData.counters[4] = 0;
			gameData.counters[3] = 0;
		}
		gameData.posX = playerPosition[0];
		gameData.posY = playerPosition[1];
		if (pendingBonus > 0) {
			runCommand(100, 0, pendingBonus, -1, -1);
		}
		runCommand(113, gameData.id, -1, -1, -1);
		runCommand(132, 0, 0, -1, -1);
		gameData.heldItem = null;
		cameraTarget = gameData;
		// badgeBits is read big-endian from saveBytes[60..63], so saveBytes needs at least 64
		// bytes.
		badgeBits = (saveBytes[60] & 255) << 24 | (saveBytes[61] & 255) << 16 | (saveBytes[62] & 255) << 8 | saveBytes[63] & 255;
		if ((gameData2.params[1] & 0xFF) != 0) {
			gameData.dying = true;
			Unit.dialogOpen = true;
		}
	}

	private static void updateBadges() {
		int total = 0;
		// low byte: badges earned, next byte: badges already rewarded
		for (int i = 0; i < 8; i++) {
			// Each badge earned but not yet rewarded is worth 50 and is marked as rewarded. For
			// example, with bits 0 and 2 set and no reward bits, total is 100 and bits 8 and 10
			// are added.
			if ((1 << i & badgeBits) != 0 && (1 << (i + 8) & badgeBits) == 0) {
				total += 50;
				badgeBits |= 1 << (i + 8);
			}
		}
		// Command 152 is sent even when total is 0. Only the follow-up command depends on a
		// nonzero total.
		runCommand(152, total, -1, -1, -1);
		if (total > 0) {
			runCommand(111, -102, 0, 0, -1);
		}
	}

	private static void drawHud() {
		if ((hudFlags & 1) > 0) {
			sprites[9].drawFrame(graphics, 163, 88, 36, 0);
			if (Unit.fruitEaten && !Unit.inputLocked) {
				sprites[9].drawFrame(graphics, 164, 88, 36, 0);
			}
		}
		if ((hudFlags & 2) > 0) {
			int b1 = sprites[9].getOffsetX(163, 2);
			int c1 = sprites[9].getOffsetY(163, 2);
			sprites[9].drawFrame(graphics, 165, 88, 36, 0);
			int value;
			int tens = (value = gameData.baseValues[1]) / 10;
			int ones = value % 10;
			// Values of 100 or more skip the two-digit display.
			if (tens < 10) {
				sprites[9].drawFrame(graphics, tens, b1 + 88, c1 + 36, 0);
				sprites[9].drawFrame(graphics, ones, b1 + 88 + 8, c1 + 36, 0);
			}
			int count;
			int hi = (count = gameData.counters[1]) / 10;
			int lo = count % 10;
			int b2 = sprites[9].getOffsetX(163, 3);
			int c2 = sprites[9].getOffsetY(163, 3);
			if (!Unit.inputLocked) {
				sprites[9].drawFrame(graphics, hi, b2 + 88 - 8, c2 + 36, 0);
				sprites[9].drawFrame(graphics, lo, b2 + 88, c2 + 36, 0);
			}
		}
		if ((hudFlags & 32) > 0) {
			int barWidth = fromFixed(divFixed(gameData.health * 50, gameData.maxHealth));
			int b1 = sprites[9].getOffsetX(163, 0);
			int c1 = sprites[9].getOffsetY(163, 0);
			// The bars widen the clip to the full 176x208 screen, and drawStatusBar then narrows
			// it again for the play area.
			setScreenClip(0, 0, 176, 208);
			graphics.setColor(-16750228);
			fillRectOnScreen(b1 + 88, c1 + 36, 50, 5);
			graphics.setColor(-65536);
			fillRectOnScreen(b1 + 88, c1 + 36, barWidth, 5);
			drawStatusBar();
		}
		if ((hudFlags & 64) > 0) {
			int barWidth = fromFixed(divFixed(gameData.ammo * 50, 500));
			int b1 = sprites[9].getOffsetX(163, 1);
			int c1 = sprites[9].getOffsetY(163, 1);
			setScreenClip(0, 0, 176, 208);
			graphics.setColor(-16750228);
			fillRectOnScreen(b1 + 88, c1 + 36, 50, 5);
			graphics.setColor(16777215);
			fillRectOnScreen(b1 + 88, c1 + 36, barWidth, 5);
			drawStatusBar();
		}
	}

	public static void drawStatusBar() {
		if (isPlaying()) {
			// While playing or with the menu open, the clip stops 36 rows higher than otherwise.
			setScreenClip(0, 36, 176, 136);
		} else {
			setScreenClip(0, 36, 176, 172);
		}
	}

	public static boolean isBlocked(int x, int y, int flags) {
		return checkTile(x / 12, y / 12, flags);
	}

	public static boolean isFree(int x, int y) {
		// Takes tile coordinates, unlike isBlocked, which takes pixels.
		if (!checkTile(x, y, 8)) {
			return true;
		}
		return false;
	}

	private static boolean checkTile(int x, int y, int flags) {
		// When this flag byte is set, coordinates wrap only when they are strictly past the map
		// edge. Negative values are not wrapped.
		if ((gameData2.params[1] & 0xFF) != 0) {
			if (x > mapWidth) {
				x %= mapWidth;
			}
			if (y > mapHeight) {
				y %= mapHeight;
			}
		}
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			// Outside the map, a cell counts as blocked only when the mask includes bit 4 or bit
			// 8.
			if ((12 & flags) != 0) {
				return true;
			}
			return false;
		}
		int idx = x + mapWidth * y;
		if ((saveData[idx] & flags) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isPathClear(int startX, int startY, int endX, int endY, int blockMask) {
		return sweepLine(startX, startY, endX, endY, blockMask, null);
	}

	public static boolean sweepLine(int startX, int startY, int endX, int endY, int blockMask, int[] hitOut) {
		if (hitOut != null) {
			hitOut[0] = startX;
			hitOut[1] = startY;
		}
		int dx = endX - startX;
		int dy = endY - startY;
		// The +1 and the division by 12 keep samples at most one 12-pixel tile apart. For example,
		// dx = 30 and dy = -6 give 3 steps of 10 pixels in x.
		int steps = Math.max(Math.abs(dx) / 12, Math.abs(dy) / 12) + 1;
		// steps in 20.12 fixed point, one tile at a time
		int stepX = (dx << 12) / steps;
		int stepY = (dy << 12) / steps;
		int x = startX << 12;
		int y = startY << 12;
		// The first sample is one step past the start, so the start point itself is never tested.
		// Returns false at the first blocked sample. If nothing is blocked, hitOut still holds the
		// start.
		for (int s = 0; s < steps; s++) {
			x += stepX;
			y += stepY;
			if (isBlocked(x >> 12, y >> 12, blockMask)) {
				if (hitOut != null) {
					hitOut[0] = x >> 12;
					hitOut[1] = y >> 12;
				}
				return false;
			}
		}
		return true;
	}

	public static void clearTileFlags(int x, int y) {
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
			return;
		}
		int idx = x + y * mapWidth;
		// -41 is ~40, so this clears flag bits 8 and 32 and keeps the rest. Cells outside the map
		// are ignored.
		saveData[idx] &= -41;
	}

	public static void drawMap() {
		setScreenClip(0, 36, 176, 172);
		int color = 0;
		int scrollX = SoundManager.getScrollX();
		// The 36 is subtracted because the map view starts below a 36-pixel top strip. The loops
		// include endCol and endRow so partly visible tiles at the edges are drawn.
		int scrollY = SoundManager.getScrollY() - 36;
		int startCol = scrollX / 12;
		int startRow = scrollY / 12;
		int endCol = (scrollX + 176) / 12;
		int endRow = (scrollY + 208) / 12;
		int px = startCol * 12 - scrollX;
		for (int col = startCol; col <= endCol; col++) {
			int py = startRow * 12 - scrollY;
			for (int row = startRow; row <= endRow; row++) {
				int idx = col + mapWidth * row;
				if (saveData[idx] == 8) {
					color = 65280;
				} else if (saveData[idx] == 14) {
					color = 16711918;
				} else if (saveData[idx] == 64) {
					color = 255;
				} else if (saveData[idx] == 16) {
					color = 16776960;
				}
				// For a value not listed above, color keeps whatever the previous cell set.
				if (saveData[idx] > 0) {
					graphics.setColor(color);
					graphics.drawRect(px, py, 12, 12);
					String s1 = Integer.toString(saveData[idx]);
					graphics.drawString(s1, px, py, 0);
				}
				py += 12;
			}
			px += 12;
		}
	}

	static void drawTrail(Unit unit) {
		int c1;
		// Runs only when the anchor is more than 20 pixels from the draw point. Each call moves
		// drawX and drawY 35 units along the angle, so the unit itself is changed.
		if ((c1 = vectorLength(unit.anchorX - unit.drawX, unit.anchorY - unit.drawY)) > 20) {
			int v1 = unit.drawX;
			int w1 = unit.drawY;
			int f1 = atan2Table(unit.anchorX - unit.drawX, unit.anchorY - unit.drawY);
			int dx = fromFixed(35 * sine(f1));
			int dy = fromFixed(35 * cosine(f1));
			unit.drawX += dx;
			unit.drawY += dy;
			int px = unit.drawX + fromFixed(20 * sine(f1));
			int py = unit.drawY + fromFixed(20 * cosine(f1));
			// The line is drawn only if its far end is still closer to the old draw point than the
			// anchor was.
			if (vectorLength(px - v1, py - w1) < c1) {
				graphics.setColor(unit.color);
				graphics.drawLine(unit.drawX, unit.drawY, px, py);
			}
		}
	}

	private static void updateState(int state) {
		if (state == 0) {
			setCurrentSprite(5);
			if (introPending) {
				setKeyMapping(-1, 4, false);
			} else {
				setKeyMapping(8, 4, false);
			}
			setItems(8, levelFlags, 6);
			if ((gameData2.params[1] & 0xFF) != 0) {
				removeItem(112, true);
				removeItem(113, true);
				removeItem(115, true);
			}
			if (pixelBuffer[0] > 5) {
				statCounters[0] = statCounters[0] + 1;
			}
			if (pixelBuffer[0] > 10) {
				statCounters[0] = statCounters[0] + 1;
			}
			if (pixelBuffer[0] > 20) {
				statCounters[0] = statCounters[0] + 1;
			}
			if (pixelBuffer[1] > 0) {
				statCounters[1] = statCounters[1] + 1;
			}
			if (pixelBuffer[1] > 5) {
				statCounters[1] = statCounters[1] + 1;
			}
			if (pixelBuffer[1] > 10) {
				statCounters[1] = statCounters[1] + 1;
			}
			if (pixelBuffer[2] > 0) {
				statCounters[2] = statCounters[2] + 1;
			}
			if (pixelBuffer[2] > 5) {
				statCounters[2] = statCounters[2] + 1;
			}
			if (pixelBuffer[2] > 10) {
				statCounters[2] = statCounters[2] + 1;
			}
			if (pixelBuffer[3] < 3) {
				statCounters[3] = statCounters[3] + 1;
			}
			if (pixelBuffer[3] < 2) {
				statCounters[3] = statCounters[3] + 1;
			}
			if (pixelBuffer[3] < 1) {
				statCounters[3] = statCounters[3] + 1;
			}
			if (pixelBuffer[4] > 1) {
				statCounters[4] = statCounters[4] + 1;
			}
			if (pixelBuffer[4] > 2) {
				statCounters[4] = statCounters[4] + 1;
			}
			if (pixelBuffer[4] > 3) {
				statCounters[4] = statCounters[4] + 1;
			}
			// In this mode stat 0 uses higher thresholds, and the overall rating averages only
			// stats 0 and 3.
			if ((gameData2.params[1] & 0xFF) != 0) {
				statCounters[0] = 0;
				if (pixelBuffer[0] > 10) {
					statCounters[0] = statCounters[0] + 1;
				}
				if (pixelBuffer[0] > 30) {
					statCounters[0] = statCounters[0] + 1;
				}
				if (pixelBuffer[0] > 50) {
					statCounters[0] = statCounters[0] + 1;
				}
				pixelBuffer[5] = (statCounters[0] + statCounters[3]) / 2;
			} else {
				// Integer average. For example, points 3, 2, 1, 3, 0 give 9 / 5 = 1.
				pixelBuffer[5] = (statCounters[0] + statCounters[1] + statCounters[2] + statCounters[3] + statCounters[4]) / 5;
			}
			if (!hasPendingLoads() && canContinue()) {
				switchState(1);
			}
			if (inPhase()) {
				(fontLarge = new SoundManager(Unit.sprites[2], 65, 61)).play(17, -1);
				// The bonus is capped at 999.
				if ((bestScore += 100) > 999) {
					bestScore = 999;
				}
			}
			Unit.maxValues[gameData.counters[0]] = gameData.counters[2];
			// flagR is true only for this one renderFrame call.
			flagR = true;
			renderFrame();
			flagR = false;
			// Setting needsRedraw makes state 2 draw the results screen once.
			needsRedraw = true;
		}
		if (state == 1) {
			if (isHeld(18)) {
				setCurrentSprite(18);
				requestLevel(4);
			}
			// This button always ends the update early, even when introPending skips the reload.
			if (isHeld(19)) {
				if (!introPending) {
					bonusUnlocked = false;
					try {
						Unit.resetUnits();
						Unit.clearCaches();
					} catch (Exception e) {
					}
					counters[0] = 0;
					level = 3;
					levelIndex = 2;
					resumeState = 6;
					// bestScore is read big-endian from saveBytes[24..27].
					bestScore = (saveBytes[24] & 255) << 24 | (saveBytes[25] & 255) << 16 | (saveBytes[26] & 255) << 8 | saveBytes[27] & 255;
					if (Unit.restoreCells) {
						Unit.maxValues = Unit.cellBuffer;
						Unit.restoreCells = false;
					}
					requestLevel(4);
				}
				return;
			}
			if (inPhase()) {
				fontLarge.advance(frameStep);
			}
		}
		// Draws only when needsRedraw or delayNext is set, and clears needsRedraw so later frames
		// skip the redraw unless delayNext is set.
		if (state == 2 && (needsRedraw || delayNext)) {
			needsRedraw = false;
			clearScreen();
			sprites[9].drawFrame(graphics, 91, 88, 104, 0);
			int b1 = sprites[9].getOffsetX(91, 0);
			int c1 = sprites[9].getOffsetY(91, 0);
			sprites[3].setAlign(3);
			sprites[3].drawString(graphics, lookupString(201), b1 + 88, c1 + 104, 3);
			// Two characters for values under 100, with a leading zero: 7 gives "07".
			String s1 = Integer.toString(pixelBuffer[0] / 10) + Integer.toString(pixelBuffer[0] % 10);
			String s2 = Integer.toString(pixelBuffer[1] / 10) + Integer.toString(pixelBuffer[1] % 10);
			String s3 = Integer.toString(pixelBuffer[2] / 10) + Integer.toString(pixelBuffer[2] % 10);
			String s4 = Integer.toString(pixelBuffer[3] / 10) + Integer.toString(pixelBuffer[3] % 10);
			String s5 = Integer.toString(pixelBuffer[4]) + "/4";
			String s6 = lookupString(slotFlags[statCounters[0]]);
			String s7 = lookupString(slotFlags[statCounters[1]]);
			String s8 = lookupString(slotFlags[statCounters[2]]);
			String s9 = lookupString(slotFlags[statCounters[3]]);
			String s10 = lookupString(slotFlags[pixelBuffer[5]]);
			String[] q = {s1, s2, s3, s4};
			String[] q2 = {s6, s7, s8, s9, s5, s10};
			// In this mode the rows are remapped to show stat 3 and the overall rating in place of
			// stats 1 and 2.
			if ((gameData2.params[1] & 0xFF) != 0) {
				q[1] = q[3];
				q2[1] = q2[3];
				q2[2] = q2[5];
			}
			int lastChar = 0;
			b1 = sprites[9].getOffsetX(91, 2);
			c1 = sprites[9].getOffsetY(91, 2);
			int b2 = sprites[9].getOffsetX(91, 4);
			int c2 = sprites[9].getOffsetY(91, 4);
			int b3 = sprites[9].getOffsetX(91, 5);
			int c3 = sprites[9].getOffsetY(91, 5);
			int b4 = sprites[9].getOffsetX(91, 6);
			int c4 = sprites[9].getOffsetY(91, 6);
			for (int row = 0; row < itemCount; row++) {
				int idx;
				if ((idx = (scrollOffset + row) % itemCount) >= 0) {
					sprites[2].setAlign(0);
					sprites[3].setAlign(0);
					// The mask drops the top 4 bits before the string lookup.
					sprites[2].drawString(graphics, lookupString(bufferTwo[idx] & 268435455), b1 + 88, c1 + 104 + row * 24, 20);
					if ((gameData2.params[1] & 0xFF) != 0) {
						if (row < itemCount - 1) {
							sprites[3].drawString(graphics, q[idx], b4 + 88, c4 + 104 + row * 24, 24);
							sprites[3].setText(q2[idx].toUpperCase());
							lastChar = FrameSource.nextChar();
						}
					} else if (row < itemCount - 2) {
						sprites[3].drawString(graphics, q[idx], b4 + 88, c4 + 104 + row * 24, 24);
						sprites[3].setText(q2[idx].toUpperCase());
						lastChar = FrameSource.nextChar();
					}
					sprites[3].setAlign(3);
					if (row == itemCount - 1) {
						sprites[3].drawString(graphics, q2[idx], b2 + 88, c1 + 104 + row * 24, 24);
					} else {
						sprites[3].drawString(graphics, q2[idx], b2 + 88, c2 + 104 + row * 24, 24);
						graphics.setColor(-1);
						// Row 4 ends its line before its own label, using that label's width.
						if (row == 4) {
							sprites[3].setText(q2[idx].toUpperCase());
							lastChar = FrameSource.nextChar();
							drawLineOnScreen(b3 + 88, c3 + 104 + row * 24, b2 + 88 - lastChar - 3, c3 + 104 + row * 24);
						} else {
							drawLineOnScreen(b3 + 88, c3 + 104 + row * 24, b4 + 88 - (lastChar << 1) - 4, c3 + 104 + row * 24);
						}
					}
				}
			}
		}
		if (state == 3) {
			fontLarge = null;
		}
	}
}
