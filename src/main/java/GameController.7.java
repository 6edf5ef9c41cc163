import javax.microedition.lcdui.Canvas;

public final class GameController extends Canvas
	implements Constants, Runnable
{
	private static int levelIndex;
	private static int levelPhase;
	private static int level;
	private static boolean paused;
	private static String labelText;
	public static int mapWidth;
	private static boolean muted;
	private static int[] counters;
	private static int[] bufferTwo;
	private static int[] frameTimes;
	private static int[][] animFrames;
	private static int[] levelFlags;
	private static boolean dirty;
	private static int[][] levelTable;
	private static int cinematicTrackCount;
	private static short[] cinematicTrackIds;
	private static byte[] byteTable;
	private static boolean[] cinematicTrackActive;
	private static int cinematicFrameCount;
	private static int cinematicFrameBase;
	private static boolean cinematicTriggered;
	private static short[] charBuffer;
	private static int elapsed;
	private static boolean reset;
	private static int dirtyFlags;
	public static int[] pixelBuffer;
	private static long startTime;
	private static long elapsedTime;
	private static boolean menuOpen;
	private static boolean active2;
	private static boolean introPending;
	private static boolean bonusUnlocked;
	private static int cursorIndex;
	public static TextLayout[] sprites;
	private static TextLayout currentSprite;
	public static boolean isPaused;
	public static boolean debugMode;
	private static int badgeBits;
	public static String currentScene;
	private static boolean introShown;
	private static int bestScore;
	private static int savedGold;
	public static boolean levelDone;
	public static boolean exitRequested;
	private static boolean dataChanged;
	private static int[] playerPosition;
	private static int[] backupStats;
	private static int pendingBonus;
	public static boolean followCamera;
	private static boolean cameraLocked;
	private static boolean autoAdvance;
	public static int mode;
	public static int viewWidth;
	public static int viewHeight;
	public static int levelCounter;
	public static Unit cameraSprite;
	public static Unit gameData;
	public static Unit gameData2;
	public static Unit levelBounds;
	private static boolean useSwapArg;
	public static byte[] saveBytes;
	private static int[] lastPosition;
	private static boolean conditionResult;
	private static boolean orMode;
	private static int lastValue;
	private static int compareValue;
	private static int[][] entryTable;
	private static int selectedIndex;
	private static int entryTotal;
	private static String spawnName;
	public static Unit activeUnit;
	public static int activeTargets;
	private static int pendingEvent;
	public static int moveCount;
	private static SoundManager soundManager;
	private static int selectedSlot;
	private static boolean choiceMode;
	private static boolean choiceAccepted;
	static boolean cinematicActive;
	private static int maxScroll;
	private static int itemIconIndex;
	private static int colCounter;
	static int frameStep;

	/**
	 * Executes one script command. Commands that forward to another command
	 * shift their arguments and loop instead of recursing.
	 */
	static void dispatch(int n, int slot, int value, int extra, int duration) {
		// A case that ends with continue runs another command with rewritten arguments. A break
		// leaves the switch and reaches the final return, so it ends the call just like return.
		while (true) {
			switch (n) {
				case 10:
				case 11:
				case 12:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					updateUnit(slot, n, -1);
					break;
				case 100:
					if (slot == 0) {
						openMenu(value);
						return;
					}
					if (slot == 1) {
						saveGame(value, false);
						return;
					}
					if (slot == 2) {
						saveGame(value, true);
						return;
					}
					break;
				case 101: {
					int action = value;
					int trackId = slot;
					for (int track = 0; track < cinematicTrackCount; track++) {
						if (cinematicTrackIds[track] == trackId) {
							int index = track;
							// The key packs the level into the high byte and the track index plus
							// one into the low byte, so level 2, index 3 gives 2*256+4 = 516. The
							// plus one keeps every key non-zero, because a zero entry in
							// charBuffer ends the recorded list.
							int key = (levelCounter << 8) + index + 1;
							// remember which tracks already played on this level
							for (int k = 0; k < 128 && charBuffer[k] != 0 && !cinematicTriggered; k++) {
								if (key == charBuffer[k]) {
									cinematicTriggered = true;
								}
							}
							if (!cinematicTriggered) {
								int free;
								// Finds the first empty entry; when all 128 are used the key is
								// not recorded.
								for (free = 0; free < 128 && charBuffer[free] != 0; free++) {}
								if (free < 128) {
									charBuffer[free] = (short) key;
								}
							}
							// A track's frames start after all frames of earlier tracks, so with
							// byteTable {3, 5, 2} track index 2 covers frames 8 and 9.
							int base = 0;
							for (int k = 0; k < index; k++) {
								base += byteTable[k];
							}
							cinematicFrameBase = base;
							cinematicFrameCount = byteTable[index];
							for (int frame = 0; frame < cinematicFrameCount; frame++) {
								// Action 0 stops each frame, 1 deactivates it and 2 activates it.
								// Any other action touches no frame but still clears
								// cinematicActive.
								switch (action) {
									case 0:
										stopTrack(cinematicFrameBase + frame);
										break;
									case 1:
										cinematicTrackActive[cinematicFrameBase + frame] = false;
										break;
									case 2:
										cinematicTrackActive[cinematicFrameBase + frame] = true;
										break;
									default:
										break;
								}
							}
							new StringBuffer().append("Stop Cinematic Track ").append(track);
							cinematicActive = false;
							return;
						}
					}
					// When no track has that id, cinematicActive keeps its value.
					return;
				}
				case 102: {
					startNamedSequence(slot);
					return;
				}
				case 103:
					// Slot 0 starts an AND chain with the result true; slot 1 starts an OR chain
					// with it false. Other slots leave both flags unchanged.
					switch (slot) {
						case 0:
							conditionResult = true;
							orMode = false;
							return;
						case 1:
							conditionResult = false;
							orMode = true;
							break;
						default:
							break;
					}
					return;
				case 104:
					// Operand source: slots 0 and 1, and any negative slot, are literals; 2 takes
					// value; 3 takes the condition as 0 or 1; 4 reads saveBytes[value]; 5 reads
					// lastPosition[value]. Larger slots do nothing.
					if (slot < 2) {
						lastValue = slot;
						return;
					}
					if (slot == 2) {
						lastValue = value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							lastValue = 1;
						}
						else {
							lastValue = 0;
						}
						if ((gameData2.params[25] & 0xff) != 0 && value == gameData2.params[24] && Unit.ghostRespawning) {
							Unit.ghostRespawning = !Unit.ghostRespawning;
							return;
						}
						break;
					}
					if (slot == 4) {
						lastValue = saveBytes[value];
						return;
					}
					if (slot == 5) {
						lastValue = lastPosition[value];
						return;
					}
					if (slot > 5) {
						return;
					}
					break;
				case 105:
					// Same operand sources as 104, loaded into the right-hand side of the
					// comparison.
					if (slot < 2) {
						compareValue = slot;
						return;
					}
					if (slot == 2) {
						compareValue = value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							compareValue = 1;
							return;
						}
						compareValue = 0;
						return;
					}
					if (slot == 4) {
						compareValue = saveBytes[value];
						return;
					}
					if (slot == 5) {
						compareValue = lastPosition[value];
						return;
					}
					if (slot > 5) {
						return;
					}
					break;
				case 106:
					// Slot picks how lastValue is compared with compareValue: 0 equal, 1 not
					// equal, 2 less, 3 greater, 4 at least, 5 at most. In OR mode a failed test
					// keeps the previous result; in AND mode it clears it. Results therefore
					// accumulate across commands until 103 starts a new chain.
					switch (slot) {
						case 0:
							if (orMode) {
								if (lastValue == compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue == compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 1:
							if (orMode) {
								if (lastValue != compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue != compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 2:
							if (orMode) {
								if (lastValue < compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue < compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 3:
							if (orMode) {
								if (lastValue > compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue > compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 4:
							if (orMode) {
								if (lastValue >= compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue >= compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							return;
						case 5:
							if (orMode) {
								if (lastValue <= compareValue) {
									conditionResult = true;
									return;
								}
								break;
							}
							if (lastValue <= compareValue && conditionResult) {
								conditionResult = true;
								return;
							}
							conditionResult = false;
							break;
						default:
							break;
					}
					return;
				case 107:
					if (conditionResult) {
						if (slot == 0) {
							openMenu(value);
							return;
						}
						if (slot == 1) {
							saveGame(value, false);
							return;
						}
						if (slot == 2) {
							saveGame(value, true);
							return;
						}
					}
					break;
				case 108:
					// run the wrapped command when the condition holds
					if (conditionResult) {
						// Arguments shift left by one: slot becomes the command, value the slot,
						// extra the value and duration the extra, and duration becomes -1. For
						// example, 108 with slot 117 and value 4 plays effect 4 when the condition
						// holds. Wrappers can nest.
						int nextCommand = slot;
						int nextSlot = value;
						int nextValue = extra;
						int nextExtra = duration;
						duration = -1;
						extra = nextExtra;
						value = nextValue;
						slot = nextSlot;
						n = nextCommand;
						continue;
					}
					break;
				case 109:
					if (!conditionResult) {
						if (slot == 0) {
							openMenu(value);
							return;
						}
						if (slot == 1) {
							saveGame(value, false);
							return;
						}
						if (slot == 2) {
							saveGame(value, true);
							return;
						}
					}
					break;
				case 110:
					// run the wrapped command when the condition fails
					if (!conditionResult) {
						int nextCommand = slot;
						int nextSlot = value;
						int nextValue = extra;
						int nextExtra = duration;
						duration = -1;
						extra = nextExtra;
						value = nextValue;
						slot = nextSlot;
						n = nextCommand;
						continue;
					}
					break;
				case 111:
					if (slot == -100) {
						wrapText(lookupString(239));
					}
					else if (slot == -101) {
						wrapText(lookupString(240));
					}
					else if (slot == -102) {
						wrapText(lookupString(259));
					}
					else {
						// Other slots select text 268 + slot % 1000, so slot 1005 shows text 273.
						wrapText(lookupString(268 + slot % 1000));
					}
					dirtyFlags |= 0x100;
					menuOpen = false;
					setMode(1);
					return;
				case 112:
					if (slot < 2) {
						// Writes saveBytes[extra] using the same sources as 104. Values outside
						// -128..127 wrap, so 200 is stored as -56.
						saveBytes[extra] = (byte) slot;
						return;
					}
					if (slot == 2) {
						saveBytes[extra] = (byte) value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							saveBytes[extra] = 1;
							return;
						}
						saveBytes[extra] = 0;
						return;
					}
					if (slot == 4) {
						saveBytes[extra] = saveBytes[value];
						return;
					}
					if (slot == 5) {
						saveBytes[extra] = (byte) lastPosition[value];
						return;
					}
					break;
				case 113: {
					Unit target;
					if ((target = Unit.findById(slot)) != null) {
						int targetX = target.x >> 8;
						int targetY = target.y >> 8;
						// Positions are fixed point with 8 fractional bits. The target is centred
						// in the view height less 36; with viewHeight 320 the vertical offset is
						// (320-36)/2 = 142.
						int scrollX = targetX - viewWidth / 2;
						int scrollY = targetY - (viewHeight - 36 >> 1);
						if (followCamera) {
							cameraLocked = true;
						}
						SoundManager.setScroll(scrollX, scrollY);
						// The camera reads the scroll back from SoundManager rather than using the
						// computed values, so it matches what setScroll kept.
						cameraSprite.x = SoundManager.getScrollX() << 8;
						cameraSprite.y = SoundManager.getScrollY() << 8;
					}
					return;
				}
				case 114:
					// cursorIndex keeps the level number from before this command. The -1 branch
					// uses it after clearLevel to move to the next level.
					cursorIndex = levelCounter;
					if (slot == 50) {
						if (levelCounter > 0) {
							// Marks the level being left as finished; level 1 maps to
							// saveBytes[29].
							saveBytes[29 + levelCounter - 1] = 1;
						}
						counters[0] = 0;
						level = 3;
						levelIndex = 2;
						levelPhase = 18;
						introPending = true;
						if (saveBytes[6] == 0) {
							saveBytes[6] = 1;
							setLevelValue(6, 1);
						}
						if (DeviceInfo.isAvailable()) {
							bonusUnlocked = true;
						}
					}
					else if (slot == -1) {
						clearLevel();
						levelCounter = cursorIndex + 1;
						maxScroll = animFrames[levelCounter][0];
						levelPhase = 17;
						levelIndex = 3;
						level = 1;
						dataChanged = false;
						playerPosition[0] = 0;
						playerPosition[1] = 0;
					}
					else {
						if (levelCounter > 0) {
							saveBytes[29 + levelCounter - 1] = 1;
						}
						// The label is loaded before levelCounter changes, so it names the level
						// being left.
						labelText = sprites[2].loadText(lookupString(212 + levelCounter), 113);
						levelCounter = slot;
						maxScroll = animFrames[levelCounter][0];
						levelPhase = 17;
						levelIndex = 3;
						level = 1;
						dataChanged = false;
						playerPosition[0] = 0;
						playerPosition[1] = 0;
					}
					switchScreen(23);
					return;
				case 115:
					clearLevel();
					return;
				case 116:
					return;
				case 117:
					playEffect(slot);
					return;
				case 118:
					level = 2;
					labelText = sprites[2].loadText(lookupString(slot % 1000), 113);
					return;
				case 119:
					selectedIndex = 0;
					// Dropping the old table before System.gc lets it be collected before the new
					// one is allocated.
					entryTable = null;
					System.gc();
					spawnName = lookupString(268 + slot % 1000);
					entryTable = new int[value][];
					for (int entry = 0; entry < value; entry++) {
						entryTable[entry] = new int[2];
					}
					activeUnit = Unit.findById(extra);
					entryTotal = 0;
					return;
				case 120:
					// Each 120 fills the next row. More 120 commands than the count given to 119
					// throw ArrayIndexOutOfBoundsException.
					entryTable[entryTotal][0] = 268 + slot % 1000;
					entryTable[entryTotal][1] = value;
					entryTotal++;
					return;
				case 121:
					currentScene = null;
					setMode(5);
					return;
				case 122: {
					Unit mover;
					if (slot == 0) {
						mover = gameData;
					}
					else {
						mover = Unit.findById(slot);
					}
					Unit target = Unit.findById(value);
					if (mover != null && target != null) {
						// Only kinds 5 and 6 can be sent along a path; other units are left
						// untouched.
						if (mover.kind != 6 && mover.kind != 5) {
							return;
						}
						mover.hits = new int[] { target.x, target.y };
						mover.setPath(mover.hits);
						mover.setAnimation(mover.kind == 5 ? 11 : 10, -1);
						mover.flags |= 0x200;
						if (mover.hits != null) {
							// Each mover started here is counted, so command 123 switches mode
							// only while at least one is under way.
							activeTargets++;
						}
						return;
					}
					return;
				}
				case 123:
					if (activeTargets > 0) {
						pendingEvent = 0;
						setMode(7);
						return;
					}
					break;
				case 124:
					return;
				case 125:
					setMode(9);
					return;
				case 128:
					if (slot < 2) {
						// The byte cast applies here too, although lastPosition holds ints, so 200
						// becomes -56.
						lastPosition[extra] = (byte) slot;
						return;
					}
					if (slot == 2) {
						lastPosition[extra] = (byte) value;
						return;
					}
					if (slot == 3) {
						if (conditionResult) {
							lastPosition[extra] = 1;
							return;
						}
						lastPosition[extra] = 0;
						return;
					}
					if (slot == 4) {
						lastPosition[extra] = saveBytes[value];
						return;
					}
					if (slot == 5) {
						lastPosition[extra] = (byte) lastPosition[value];
						return;
					}
					break;
				case 129: {
					Unit target;
					if ((target = Unit.findById(slot)) != null && target.kind == 4) {
						target.params[14] = value;
					}
					return;
				}
				case 130:
					Unit.findById(slot).pullToward(Unit.findById(value));
					return;
				case 131:
					for (Unit nextActor = Unit.firstUnit; nextActor != null; nextActor = nextActor.nextActor) {
						// Slot 999 sets bit 8 on every kind-17 unit. Any other slot selects living
						// kind-6 and kind-11 units whose params[5] equals it; value 1 sets bit 8
						// and any other value clears it.
						if (slot == 999) {
							if (nextActor.kind == 17) {
								nextActor.flags |= 8;
							}
						}
						else if ((nextActor.kind == 6 || nextActor.kind == 11) && nextActor.params[5] == slot && nextActor.health > 0) {
							if (value == 1) {
								nextActor.flags |= 8;
							}
							else {
								nextActor.flags &= ~8;
							}
							if (nextActor.kind == 6) {
								if (nextActor.checkNext()) {
									nextActor.applyAction(14);
								}
								else if (levelCounter != 0 || slot != 1) {
									nextActor.hits = new int[] { gameData.x, gameData.y };
									nextActor.applyAction(12);
								}
							}
							else if (nextActor.kind == 11) {
								nextActor.aimAtTarget();
							}
							Unit.globalTimer = 100;
						}
					}
					return;
				case 132:
					switch (slot) {
						case 0:
							switch (value) {
								case 0:
									itemIconIndex = 0;
									return;
								case 1:
									itemIconIndex = 3;
									colCounter = 10;
									return;
								case 2:
									itemIconIndex = 5;
									colCounter = 4;
									return;
								case 3:
									itemIconIndex = 9;
									colCounter = 5;
									return;
								case 4:
									itemIconIndex = 12;
									colCounter = 5;
									return;
								case 5:
									itemIconIndex = 15;
									colCounter = 4;
									return;
								case 6:
									itemIconIndex = 17;
									colCounter = 4;
									return;
								case 7:
									itemIconIndex = 19;
									colCounter = 4;
									return;
								case 8:
									itemIconIndex = 21;
									colCounter = 4;
									return;
								case 9:
									itemIconIndex = 23;
									colCounter = 6;
									return;
								default:
									itemIconIndex = 5;
									colCounter = 4;
									return;
							}
						case 1:
							switch (value) {
								case 0:
									itemIconIndex = 1;
									return;
								case 1:
									itemIconIndex = 4;
									colCounter = 10;
									return;
								case 2:
									itemIconIndex = 6;
									colCounter = 4;
									return;
								case 3:
									itemIconIndex = 10;
									colCounter = 5;
									return;
								case 4:
									itemIconIndex = 13;
									colCounter = 5;
									return;
								case 5:
									itemIconIndex = 16;
									colCounter = 4;
									return;
								case 6:
									itemIconIndex = 18;
									colCounter = 4;
									return;
								case 7:
									itemIconIndex = 20;
									colCounter = 4;
									return;
								case 8:
									itemIconIndex = 22;
									colCounter = 4;
									return;
								case 9:
									itemIconIndex = 24;
									colCounter = 6;
									return;
								default:
									return;
							}
						case 2:
							itemIconIndex = 11;
							colCounter = 10;
							return;
						default:
							return;
					}
				case 133:
					if (gameData != null) {
						playEffect(14);
						Unit.messageTimer = Constants.MESSAGE_DURATION;
						// Value picks the reward: 100 adds slot to the score, 99 refills, 101
						// awards a badge, and anything else adds items through addItem(slot,
						// value).
						if (value == 100) {
							currentScene = null;
							dispatch(152, slot, -1, -1, -1);
						}
						else if (value == 99) {
							currentScene = lookupString(232);
							gameData.refill();
						}
						else if (value == 101) {
							pixelBuffer[4] = pixelBuffer[4] + 1;
							int bit;
							// Only slots 1 to 8 set a badge bit; slot 3 sets bit 2, which is value
							// 4. pixelBuffer[4] counts every 101 reward whatever the slot.
							if ((bit = slot - 1) < 8 && bit >= 0) {
								badgeBits |= 1 << bit;
							}
							currentScene = lookupString(106).toUpperCase();
						}
						else {
							int amount = gameData.addItem(slot, value);
							int textIndex;
							switch (value) {
								case 2:
									textIndex = 0;
									break;
								case 8:
									textIndex = 1;
									break;
								case 10:
									textIndex = 3;
									break;
								case 11:
									textIndex = 5;
									break;
								default:
									textIndex = 4;
									break;
							}
							currentScene = new StringBuffer().append(lookupString(textIndex + 233)).append(" x ").append(amount).toString();
						}
						// a non-zero follow-up saves the game afterwards
						if (extra != 0) {
							int followUp = extra;
							duration = -1;
							extra = -1;
							value = followUp;
							slot = 1;
							n = 100;
							continue;
						}
					}
					break;
				case 134: {
					Unit mover;
					if (slot == 0) {
						mover = gameData;
					}
					else {
						mover = Unit.findById(slot);
					}
					Unit target = Unit.findById(value);
					if (mover != null && target != null) {
						if (mover.kind != 6 && mover.kind != 5) {
							return;
						}
						mover.hits = new int[] { target.x, target.y };
						mover.setPath(mover.hits);
						mover.setAnimation(mover.kind == 5 ? 11 : 10, -1);
						cinematicActive = true;
						mover.flags |= 0x200;
						return;
					}
					return;
				}
				case 135: {
					// Script coordinates are whole units; shifting by 8 converts them to the
					// fixed-point form used by units.
					int spawnX = value << 8;
					int spawnY = extra << 8;
					Unit unit = new Unit();
					switch (slot) {
						case 0:
							Unit.spawnAt(spawnX, spawnY, 1, false);
							return;
						case 1:
							unit.init(null, spawnX, spawnY, 7, false);
							return;
						case 2:
							unit.init(null, spawnX, spawnY, 6, false);
							return;
						case 3:
							unit.init(null, spawnX, spawnY, 3, false);
							return;
						case 4:
							Unit.spawnAt(spawnX, spawnY, 0, false);
							break;
						default:
							break;
					}
					return;
				}
				case 136:
					if (introShown) {
						playEffect(7);
					}
					if ((gameData2.params[1] & 0xff) != 0 && gameData.health < gameData.maxHealth) {
						// Heals a quarter of maximum health, so a maximum of 40 restores 10.
						gameData.heal(gameData.maxHealth >> 2);
					}
					storeState();
					Unit.focusUnit = Unit.findById(slot);
					dataChanged = true;
					playerPosition = new int[] { Unit.focusUnit.x, Unit.focusUnit.y };
					Unit.maxValues[gameData.primarySlot[0]] = gameData.primarySlot[2];
					Unit.maxValues[gameData.secondarySlot[0]] = gameData.secondarySlot[2];
					pendingBonus = value;
					if (backupStats == null) {
						backupStats = new int[12];
					}
					backupStats[5] = Unit.maxValues[5];
					backupStats[8] = Unit.maxValues[8];
					backupStats[2] = Unit.maxValues[2];
					// The first checkpoint is silent; later ones show a message.
					if (introShown) {
						Unit.messageTimer = Constants.MESSAGE_DURATION;
						currentScene = lookupString(230);
					}
					else {
						introShown = true;
					}
					savedGold = bestScore;
					return;
				case 138:
					return;
				case 141:
					// A second 141 only unpauses and ignores its arguments.
					if (isPaused) {
						isPaused = false;
						return;
					}
					isPaused = true;
					Unit.markerX = slot;
					Unit.markerY = value;
					if (extra == 1) {
						Unit.markerFlag = true;
						return;
					}
					Unit.markerFlag = false;
					return;
				case 142:
					moveCount = slot;
					return;
				case 143:
					debugMode = !debugMode;
					return;
				case 144:
					gameData.stop();
					gameData.phase = 1;
					levelDone = true;
					elapsed = 0;
					gameData.health = 0;
					return;
				case 145:
					if (slot >= 1 && slot <= 9) {
						choiceMode = true;
						choiceAccepted = false;
						selectedSlot = slot;
						// Slots 1 to 9 play sounds 18 to 26.
						soundManager.play(18 + (slot - 1), -1);
						Unit.needsRedraw = true;
						return;
					}
					break;
				case 146:
					choiceMode = false;
					if (mode == 2) {
						hideOverlay();
						refreshView();
					}
					// An accepted choice opens the menu at slot, otherwise at value.
					if (choiceAccepted) {
						dispatch(100, 0, slot, -1, -1);
						choiceAccepted = false;
						soundManager.play(29, -1);
					}
					else {
						dispatch(100, 0, value, -1, -1);
						soundManager.play(30, -1);
					}
					elapsed = 1500;
					Unit.needsRedraw = true;
					return;
				case 148:
					return;
				case 149:
					return;
				case 150:
					exitRequested = true;
					gameData.leave();
					return;
				case 151:
					// shop purchases; failures fall through to a message command
					Unit.maxValues[gameData.secondarySlot[0]] = gameData.secondarySlot[2];
					// Costs are 50 for slots 0 to 2, 75 for slot 3 and 100 for slots 4 and 6. The
					// score is deducted before forwarding to 133 for the item. Slots 2 to 4 show
					// message -101 at the cap from getTableValue, and every other failure shows
					// -100. Slots 0 and 1 record success or failure in saveBytes[58]. Slot 5 and
					// unknown slots do nothing.
					switch (slot) {
						case 0:
							if (bestScore >= 50) {
								bestScore -= 50;
								saveBytes[58] = 1;
								return;
							}
							saveBytes[58] = 0;
							break;
						case 1:
							if (bestScore >= 50) {
								bestScore -= 50;
								saveBytes[58] = 1;
								return;
							}
							saveBytes[58] = 0;
							break;
						case 2:
							if (bestScore >= 50 && Unit.maxValues[5] < Unit.getTableValue(5, 3)) {
								bestScore -= 50;
								duration = -1;
								extra = 0;
								value = 5;
								slot = 100;
								n = 133;
								continue;
							}
							if (Unit.maxValues[5] >= Unit.getTableValue(5, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 3:
							if (bestScore >= 75 && Unit.maxValues[2] < Unit.getTableValue(2, 3)) {
								bestScore -= 75;
								duration = -1;
								extra = 0;
								value = 2;
								slot = 1;
								n = 133;
								continue;
							}
							if (Unit.maxValues[2] >= Unit.getTableValue(2, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 4:
							if (bestScore >= 100 && Unit.maxValues[8] < Unit.getTableValue(8, 3)) {
								bestScore -= 100;
								duration = -1;
								extra = 0;
								value = 8;
								slot = 5;
								n = 133;
								continue;
							}
							if (Unit.maxValues[8] >= Unit.getTableValue(8, 3)) {
								duration = -1;
								extra = 0;
								value = 0;
								slot = -101;
								n = 111;
								continue;
							}
							duration = -1;
							extra = 0;
							value = 0;
							slot = -100;
							n = 111;
							continue;
						case 6:
							if (bestScore >= 100) {
								bestScore -= 100;
								duration = -1;
								extra = 0;
								value = 99;
								slot = 0;
								n = 133;
								continue;
							}
							break;
						default:
							return;
					}
					duration = -1;
					extra = 0;
					value = 0;
					slot = -100;
					n = 111;
					continue;
				case 152:
					// Being at the cap before the change clears limitReached, even when the change
					// keeps the score at 999.
					if (bestScore == 999) {
						Unit.limitReached = false;
					}
					// The score is clamped to 0..999, so 990 plus 20 gives 999 and 10 minus 30
					// gives 0.
					if ((bestScore += slot) < 0) {
						bestScore = 0;
						return;
					}
					if (bestScore > 999) {
						bestScore = 999;
						return;
					}
					break;
				case 155:
					autoAdvance = slot == 0;
					return;
				case 156:
					cinematicActive = true;
					gameData.sprite.play(145, 1);
					return;
				case 157:
					finishLevel();
					return;
				case 158:
					Unit.eventTriggered = true;
					return;
				case 159:
					// Setting the same state again leaves gameData.state as it is.
					if (Unit.sharedState != slot) {
						Unit.sharedState = slot;
						gameData.state = Unit.sharedState;
						return;
					}
					break;
				case 160:
					levelBounds = Unit.findById(slot);
					return;
				case 161:
					if ((gameData2.params[1] & 0xff) != 0 && slot == gameData2.params[24]) {
						reset = true;
					}
					wrapText(lookupString(268 + slot % 1000));
					dirtyFlags |= 0x100;
					// Shift binds looser than multiply, so this is (duration * frameStep) * 2;
					// duration 30 with frameStep 50 gives 3000.
					startTime = elapsedTime = duration * frameStep << 1;
					menuOpen = true;
					return;
				case 162: {
					int target = value;
					// useSwapArg applies to one command only; after that, target comes from value
					// again.
					if (useSwapArg) {
						useSwapArg = false;
						target = extra;
					}
					if (slot == 0) {
						openMenu(target);
						return;
					}
					if (slot == 1) {
						saveGame(target, false);
						return;
					}
					if (slot == 2) {
						saveGame(target, true);
						return;
					}
					break;
				}
				case 163:
					Unit.triggerEvent(slot);
					return;
				case 164:
					Unit.ghostRespawning = false;
					return;
				default:
					break;
			}
			return;
		}
	}
}
