/*
 * Combines three jobs that share one class. Instances animate a sprite: play picks a sequence,
 * advance steps frames from elapsed time, and paint draws the current frame through its
 * FrameSource. The static sound part keeps a seven-slot event ring per player. Callers enqueue
 * play and stop events, and a background thread started by init drains them every 100 ms into
 * MMAPI players. The static layer part renders up to four tile-map layers, optionally through a
 * wrap-around offscreen buffer. That buffer redraws only newly exposed rows and columns and
 * records dirty rectangles that sprites are then redrawn into. init must run before any sound
 * call, and initLayers before any layer call.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Instances are animated sprites. The single instance made in init serves only as the Runnable for
 * the sound polling thread.
 */
final class SoundManager implements Runnable {

	private int originX = 0;
	private int originY = 0;
	/**
	 * A negative sequence means nothing is playing. setFrame, getFrameCount, isFinished and paint
	 * then return early or return -1.
	 */
	private int sequenceId = NO_SEQUENCE;
	private int frameIndex = 0;

	private FrameSource source = null;

	int flipFlags = 0;
	/**
	 * Time accumulated by advance, compared against the current frame's delay times speed. The
	 * leftover is carried into the next frame.
	 */
	private int frameTimer = 0;
	private int speed;
	private int repeatCount = 1;
	/**
	 * True until play starts a run, and set again when the last frame of the last repeat has
	 * elapsed. While it is true, advance does nothing and the next play call always restarts.
	 */
	private boolean needsReset = true;
	/**
	 * -1 means draw with whatever transform the source already has.
	 */
	private int transform = -1;
	// With the fixed frame delta that advance is given, a delay unit of the source lasts one frame.
	private static int DEFAULT_SPEED = ScreenConstants.fixedFrameDelta;
	private static int NO_SEQUENCE = -1;
	/**
	 * Set to 1 in the static block, so only player 0 exists, and every per-player array below has
	 * one element.
	 */
	private static final int PLAYER_COUNT;
	/**
	 * Percentage from 0 to 100 that scales each player's own volume. See the level formula in
	 * setMasterVolume.
	 */
	static int masterVolume;
	/**
	 * Fixed at 19 in init, so valid sound indices are 0 to 18.
	 */
	private static int SOUND_COUNT;
	private static boolean enabled;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static Player[] players;
	/**
	 * -1 when the player has no sound prepared.
	 */
	private static int[] currentSound;
	/**
	 * Priority of the sound now started on each player. A lower number takes precedence in
	 * preparePlayer.
	 */
	private static int[] priorities;
	/**
	 * Player state codes: 0 closed, 1 realized and prefetched but not running, 2 started, 3 paused
	 * by event 5.
	 */
	private static int[] playerStates;
	private static int[] volumes;
	private static int[] loopCounts;
	private static Thread thread;
	private static SoundManager instance;
	// Per player a ring of 7 events, 5 ints each: type, sound, priority, volume, loops.
	private static int[] eventQueue;
	private static int[] queueHead;
	private static int[] queueSize;
	/**
	 * Re-entry guard, so that overlapping processEvents calls from the polling thread and from
	 * stopAll return immediately.
	 */
	private static boolean processing;
	/**
	 * Holds one dequeued event in slots 0 to 4. Slot 5 holds the queue size seen before that
	 * dequeue, where 0 means nothing was copied.
	 */
	private static int[] eventBuffer;
	private static boolean initialized;
	private static int LAYER_COUNT;
	private static final int STATE_SLOTS;
	private static final int RECT_SLOTS;
	/**
	 * Slots 0 and 1 are the view width and height in pixels (176 by 172). Slots 2 and 5 are the
	 * tile width and height (12).
	 */
	private static int[] layout;
	// Slot 15 of each layer state holds its flag bits.
	private static int[][] layerState;
	/**
	 * Per layer, plane 0 holds tile indices and plane 1 optional flip bits, both row-major and
	 * map-width wide.
	 */
	private static byte[][][] tileData;
	private static Image[][] layerImages;
	private static Graphics[][] layerGraphics;
	/**
	 * Per layer, rectangles as x, y, width, height in buffer coordinates. rectCount is shared by
	 * all layers and restarts at each buffered paint of a layer with flag 128.
	 */
	private static int[][][] dirtyRects;
	private static int rectCount;
	private static FrameSource[] tileSets;

	SoundManager() {
		initFields();
	}

	/**
	 * Because needsReset starts true, play(NO_SEQUENCE, -1) always runs here. It leaves sequenceId
	 * at -1, sets speed to DEFAULT_SPEED and clears needsReset.
	 */
	SoundManager(FrameSource source, int x, int y) {
		this.initFields();
		this.originX = x;
		this.originY = y;
		this.source = source;
		if (source != null) {
			this.play(NO_SEQUENCE, -1);
		} else {
			this.sequenceId = NO_SEQUENCE;
		}
	}

	/**
	 * speed is not touched here; play assigns it when a sequence starts.
	 */
	private void initFields() {
		this.originX = 0;
		this.originY = 0;
		this.sequenceId = NO_SEQUENCE;
		this.frameIndex = 0;
		this.source = null;
		this.flipFlags = 0;
		this.frameTimer = 0;
		this.repeatCount = 1;
		this.transform = -1;
		this.needsReset = true;
	}

	final void setPosition(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	final FrameSource getSource() {
		return this.source;
	}

	final int getSpeed() {
		return this.speed;
	}

	final void play(int sequenceId, int loops) {
		// Restarts only for a new sequence or after the previous run ended. repeatCount = loops -
		// 1, so loops 1 plays once and loops 0 or less repeats forever, because isFinished is
		// false while repeatCount is negative.
		if (this.needsReset || sequenceId != this.sequenceId) {
			this.sequenceId = sequenceId;
			this.speed = DEFAULT_SPEED;
			this.setFrame(0);
			this.repeatCount = loops - 1;
			this.needsReset = false;
		}
	}

	final int getSequence() {
		return this.sequenceId;
	}

	/**
	 * Also zeroes frameTimer so the new frame gets its full delay. Indices past the end wrap: with
	 * 4 frames, 9 becomes 5 and then 1. A negative index, or a count of zero or less, is stored
	 * unchanged.
	 */
	final int setFrame(int idx) {
		if (this.sequenceId < 0) {
			return -1;
		}
		// Reduces idx by the frame count until it is below the count.
		for (int n = this.getFrameCount(); n > 0 && idx >= n;) {
			idx -= n;
		}

		this.frameIndex = idx;
		this.frameTimer = 0;
		return idx;
	}

	final int getFrame() {
		return this.frameIndex;
	}

	final int getFrameCount() {
		if (this.sequenceId >= 0) {
			return this.source.sequenceLength(this.sequenceId);
		}
		return -1;
	}

	/**
	 * An endless run (repeatCount negative) never finishes. A counted run finishes once advance
	 * sets needsReset after the last frame.
	 */
	final boolean isFinished() {
		if (this.sequenceId < 0) {
			return true;
		}
		if (this.repeatCount < 0) {
			return false;
		}
		return this.needsReset;
	}

	/**
	 * A sprite-specific transform is applied only for this draw, and the source's previous
	 * transform is put back afterwards, so other users of the same source see it unchanged.
	 */
	final void paint() {
		if (this.sequenceId < 0) {
			return;
		}
		if (this.transform != -1) {
			int saved = this.source.getTransform();
			this.source.setTransform(this.transform);
			this.source.drawFrame(GameController.graphics, this.sequenceId, this.frameIndex, this.originX,
					this.originY, this.flipFlags, 0, 0);
			this.source.setTransform(saved);
			return;
		}
		this.source.drawFrame(GameController.graphics, this.sequenceId, this.frameIndex, this.originX, this.originY,
				this.flipFlags, 0, 0);
	}

	/**
	 * The timer is tested before delta is added, so a frame with delay 2 at DEFAULT_SPEED, with
	 * delta equal to the fixed frame delta, gives way on the third call. The timer runs 0, then d,
	 * then 2d, which meets 2d. A zero delay holds the frame indefinitely.
	 */
	final void advance(int delta) {
		if (!this.needsReset && this.sequenceId >= 0) {
			int frameDur = this.sequenceId < 0 ? 0 : this.source.frameDelay(this.sequenceId, this.frameIndex) * this.speed;
			if (frameDur == 0) {
				return;
			}
			if (this.frameTimer >= frameDur) {
				this.frameTimer -= frameDur;
				if (this.frameIndex < this.source.sequenceLength(this.sequenceId) - 1) {
					this.frameIndex++;
				} else if (this.repeatCount == 0) {
					this.needsReset = true;
				} else {
					if (this.repeatCount > 0) {
						this.repeatCount--;
					}
					this.frameIndex = 0;
				}
			}
			this.frameTimer += delta;
			return;
		}
	}

	/**
	 * Maps any int into a ring slot 0 to 6, including negatives: -1 becomes 6 and 9 becomes 2.
	 */
	private static final int wrapSeven(int n) {
		for (; n >= 7; n -= 7) {
		}
		for (; n < 0; n += 7) {
		}
		return n;
	}

	/**
	 * Start of an event's five ints in eventQueue. For example, player 0, slot 3 gives 15.
	 */
	private static final int cellIndex(int player, int slot) {
		return player * 7 * 5 + slot * 5;
	}

	/**
	 * Synchronized on the class together with dequeueEvent, since the game thread enqueues while
	 * the polling thread dequeues. The new event goes in the slot after the newest one. Superseded
	 * events are only blanked to type 0 and still occupy the ring; processEvents skips them
	 * through its default case.
	 */
	private static synchronized void queueEvent(int player, int type, int soundId, int priority, int volume, int loops) {
		if (!enabled) {
			return;
		}
		int head = queueHead[player];
		int size = queueSize[player];
		int last = wrapSeven(head + size);
		// Drop pending events of the same type that this one supersedes.
		for (int i = 0; i < size; i++) {
			int prev = cellIndex(player, wrapSeven(last - i - 1));
			// Every earlier event of the same type is dropped. For play (3) and prepare (1), an
			// earlier event is dropped only when its priority number is not lower. For example, a
			// queued play at priority 2 is dropped by a new one at 1 but kept for one at 3.
			if (eventQueue[prev] == type && (type != 3 && type != 1 || eventQueue[prev + 2] >= priority)) {
				eventQueue[prev] = 0;
			}
		}
		int cell = cellIndex(player, last);
		eventQueue[cell] = type;
		eventQueue[cell + 1] = soundId;
		eventQueue[cell + 2] = priority;
		eventQueue[cell + 3] = volume;
		eventQueue[cell + 4] = loops;
		// A full ring has just overwritten its oldest event, so the head moves past it.
		if (size == 7) {
			queueHead[player] = wrapSeven(head + 1);
			queueSize[player]--;
		}
		queueSize[player]++;
	}

	/**
	 * Takes the oldest event. When the ring is empty, dst[5] becomes 0 and dst[0..4] keep their
	 * previous contents.
	 */
	private static synchronized void dequeueEvent(int player, int[] dst) {
		dst[5] = queueSize[player];
		if (queueSize[player] > 0) {
			int src = cellIndex(player, queueHead[player]);
			System.arraycopy(eventQueue, src, dst, 0, 5);
			queueHead[player] = wrapSeven(queueHead[player] + 1);
			queueSize[player]--;
		}
	}

	/**
	 * Must precede every other sound call, since it allocates the player arrays and the sound
	 * table and starts the polling thread.
	 */
	static void init(int maxSounds) {
		players = new Player[PLAYER_COUNT];
		currentSound = new int[PLAYER_COUNT];
		priorities = new int[PLAYER_COUNT];
		playerStates = new int[PLAYER_COUNT];
		volumes = new int[PLAYER_COUNT];
		loopCounts = new int[PLAYER_COUNT];
		eventQueue = new int[PLAYER_COUNT * 7 * 5];
		queueHead = new int[PLAYER_COUNT];
		queueSize = new int[PLAYER_COUNT];
		eventBuffer = new int[6];
		for (int i = 0; i < PLAYER_COUNT; i++) {
			currentSound[i] = -1;
			queueHead[i] = 0;
			queueSize[i] = 0;
		}
		SOUND_COUNT = 19;
		soundData = new byte[SOUND_COUNT][];
		soundTypes = new int[SOUND_COUNT];
		masterVolume = 100;
		enabled = true;
		instance = new SoundManager();
		thread = new Thread(instance);
		thread.start();
	}

	static final void readSound(String file, int idx) {
		loadSound(file, idx, false);
	}

	static void readSound(String file, int idx, boolean readStream) {
		loadSound(file, idx, readStream);
	}

	/**
	 * GameController.lastByte is read right after readEntry as the sound's type code, so nothing
	 * may load another entry between them. Missing or empty data leaves the slot unchanged.
	 */
	private static void loadSound(String file, int idx, boolean readStream) {
		int soundType = 0;
		byte[] data = null;
		if (!enabled) {
			return;
		}
		if (idx < 0) {
			return;
		}
		GameController.loadArchive(file);
		data = GameController.readEntry(idx);
		soundType = GameController.lastByte;
		if (!enabled) {
			return;
		}
		if (data == null || data.length <= 0) {
			return;
		}
		soundData[idx] = data;
		soundTypes[idx] = soundType;
	}

	/**
	 * Only the bytes are dropped. A player already built from them is left alone, but a later play
	 * of this index creates no player.
	 */
	static void releaseSound(int idx) {
		if (!enabled) {
			return;
		}
		if (idx < 0) {
			return;
		}
		soundData[idx] = null;
		GameController.collectGarbage();
	}

	/**
	 * Always targets player 0 at volume 100. loops 0 becomes endless playback in processEvents.
	 */
	static void playSoundEvent(int idx, int loops, int priority) {
		if (idx < 0) {
			return;
		}
		queueEvent(0, 3, idx, priority, 100, loops);
	}

	/**
	 * Since same-type events supersede each other, several stops pending on one player collapse
	 * into the latest.
	 */
	static final void stopSound(int player) {
		queueEvent(player, 4, -1, -1, -1, -1);
	}

	/**
	 * A started sound blocks a new one whose priority number is higher. The same sound that is not
	 * closed is reused. Otherwise the old player is torn down and a new one is built from the
	 * stored bytes with the MIME type for its type code. realize and prefetch then leave it in
	 * state 1, ready for start.
	 */
	private static void preparePlayer(int player, int idx, int priority) throws IOException, MediaException {
		if (playerStates[player] == 2 && priorities[player] < priority) {
			return;
		}
		if (currentSound[player] == idx && playerStates[player] != 0) {
			return;
		}
		closePlayer(player);
		if (players[player] == null) {
			if (soundData[idx] == null) {
				return;
			}
			players[player] = Manager.createPlayer(new ByteArrayInputStream(soundData[idx]), GameController.mimeType(soundTypes[idx]));
		}
		if (players[player] == null) {
			return;
		}
		players[player].realize();
		players[player].prefetch();
		playerStates[player] = 1;
		currentSound[player] = idx;
	}

	/**
	 * Level is volume times master divided by 100: volume 80 with master 50 gives 40. A failure on
	 * one player is swallowed so the others are still set.
	 */
	static void setMasterVolume(int vol) {
		if (!enabled) {
			return;
		}
		masterVolume = vol;
		int player = 0;
		try {
			for (; player < PLAYER_COUNT; player++) {
				int level = volumes[player];
				if (enabled && players[player] != null) {
					try {
						if (players[player] != null) {
							((VolumeControl) players[player].getControl("VolumeControl"))
									.setLevel(level * masterVolume * 100 / 10000);
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts polling only when a thread was started once and has since ended.
	 */
	static void resumeThread() {
		if (thread != null && !thread.isAlive()) {
			thread = new Thread(instance);
			thread.start();
		}
	}

	/**
	 * Drains every pending event of each player in this call. An exception in one event is
	 * swallowed so the rest still run.
	 */
	private static void processEvents() {
		if (!enabled) {
			return;
		}
		synchronized (SoundManager.class) {
			if (processing) {
				return;
			}
			processing = true;
		}
		for (int player = 0; player < PLAYER_COUNT; player++) {
			dequeueEvent(player, eventBuffer);
			if (eventBuffer[5] > 0) {
				// A player marked started whose MMAPI state is no longer STARTED has ended by
				// itself. Dropping it to state 1 lets preparePlayer's priority check and
				// same-sound reuse treat it as idle.
				if (playerStates[player] == 2) {
					boolean ready;
					try {
						ready = isSoundPlaying(player);
					} catch (Exception e) {
						ready = false;
					}
					if (!ready) {
						playerStates[player] = 1;
					}
				}
				while (eventBuffer[5] > 0) {
					try {
						switch (eventBuffer[0]) {
							case 1: {
								preparePlayer(player, eventBuffer[1], eventBuffer[2]);
								break;
							}
							case 2: {
								closePlayer(player);
								break;
							}
							case 3: {
								int soundId = eventBuffer[1];
								int priority = eventBuffer[2];
								int loops = eventBuffer[4];
								int volume = eventBuffer[3];
								// While the game is suspended, play events are consumed without
								// sound.
								if (!GameController.suspended) {
									preparePlayer(player, soundId, priority);
									if (!GameController.suspended && playerStates[player] == 1 && players[player] != null) {
										// MMAPI takes -1 as loop forever, which is what loops 0
										// means to callers here.
										if (loops == 0) {
											players[player].setLoopCount(-1);
										} else {
											players[player].setLoopCount(loops);
										}
										((VolumeControl) players[player].getControl("VolumeControl"))
												.setLevel(volume * masterVolume * 100 / 10000);
										players[player].start();
										playerStates[player] = 2;
										volumes[player] = volume;
										loopCounts[player] = loops;
										priorities[player] = priority;
										currentSound[player] = soundId;
									}
								}
								break;
							}

							case 4: {
								if (players[player] != null) {
									players[player].stop();
									playerStates[player] = 1;
									closePlayer(player);
								}
								break;
							}
							// Pause (5) acts only on a started player, and resume (6) only on one
							// paused by event 5.
							case 5: {
								if (playerStates[player] == 2 && players[player] != null) {
									players[player].stop();
									playerStates[player] = 3;
								}
								break;
							}
							case 6: {
								if (playerStates[player] == 3 && players[player] != null) {
									players[player].start();
									playerStates[player] = 2;
								}
								break;
							}
							default:
								break;
						}
					} catch (Exception e) {
					}
					dequeueEvent(player, eventBuffer);
				}
			}
		}
		processing = false;
	}

	/**
	 * Polls the event queues every 100 ms for as long as the thread field is set.
	 */
	public final void run() {
		while (thread != null) {
			processEvents();
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Any MMAPI state other than STARTED counts as not playing.
	 */
	protected static boolean isSoundPlaying(int player) {
		if (!enabled) {
			return false;
		}
		if (player >= PLAYER_COUNT || players[player] == null) {
			return false;
		}
		// Any state but STARTED counts as not playing.
		if (players[player].getState() != Player.STARTED) {
			return false;
		}
		return true;
	}

	/**
	 * Stops, deallocates and closes before dropping the reference. The state and current sound are
	 * reset even when there was no player.
	 */
	private static void closePlayer(int player) throws MediaException {
		if (!enabled) {
			return;
		}
		if (players[player] != null) {
			players[player].stop();
			players[player].deallocate();
			players[player].close();
			players[player] = null;
			GameController.collectGarbage();
		}
		playerStates[player] = 0;
		currentSound[player] = -1;
	}

	/**
	 * Reports player 0 only.
	 */
	static int getCurrentSound() {
		if (!enabled) {
			return -1;
		}
		if (currentSound != null) {
			return currentSound[0];
		}
		return -1;
	}

	/**
	 * Queues a stop on every player. While suspended, it also drains the queue in the calling
	 * thread, twice, instead of waiting for the polling thread.
	 */
	static void stopAll() {
		try {
			for (int player = 0; player < PLAYER_COUNT; player++) {
				stopSound(player);
			}
			if (GameController.suspended) {
				processEvents();
			}
			if (GameController.suspended) {
				processEvents();
			}
		} catch (Exception e) {
			return;
		}
	}

	static {
		PLAYER_COUNT = 1;

		short[] indexTable = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
		short[] stepTable = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
				73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
				544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
				3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
				15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
		// Layer calls do nothing until initLayers sets this.
		initialized = false;
		LAYER_COUNT = 4;
		STATE_SLOTS = 18;
		RECT_SLOTS = 6;
	}

	/**
	 * Must precede setupLayer and the other layer calls. Layout slots not set here stay 0.
	 */
	static void initLayers() {
		layout = new int[8];
		layerState = new int[LAYER_COUNT][STATE_SLOTS];
		layerImages = new Image[LAYER_COUNT][1];
		layerGraphics = new Graphics[LAYER_COUNT][1];
		tileData = new byte[LAYER_COUNT][2][];
		tileSets = new FrameSource[LAYER_COUNT];
		layout[2] = 12;
		layout[4] = 0;
		layout[5] = 12;
		layout[7] = 0;
		dirtyRects = new int[LAYER_COUNT][RECT_SLOTS][4];
		layout[0] = 176;
		layout[1] = 172;
		initialized = true;
	}

	/**
	 * True if any bit of the mask is set. 273 tests bits 1, 16 and 256, and 290 tests bits 2, 32
	 * and 256.
	 */
	private static boolean hasFlag(int layer, int flags) {
		if ((layerState[layer][15] & flags) != 0) {
			return true;
		}
		return false;
	}

	private static final void setFlag(int layer, int flags, boolean enable) {
		if (enable) {
			layerState[layer][15] |= flags;
		} else {
			layerState[layer][15] &= ~flags;
		}
	}

	/**
	 * A buffered layer owns its buffer (bufferOwner equals layer); an unbuffered one draws tiles
	 * straight to the target Graphics.
	 */
	static void setupLayer(int layer, byte[] size, byte[] tiles, byte[] flips, FrameSource source, boolean buffered,
			int repeatX, int repeatY) {
		if (buffered) {
			setupLayerImpl(layer, size, tiles, flips, source, layer, repeatX, repeatY);
		} else {
			setupLayerImpl(layer, size, tiles, flips, source, -1, repeatX, repeatY);
		}
	}

	/**
	 * Map size is read as two shorts at byte offsets 0 and 2 of size. Each buffer side is the view
	 * rounded up to whole tiles plus one extra tile. For example, 176 % 12 = 8, so 176 - 8 + 2 *
	 * 12 = 192, and 172 gives 168 + 24 = 192. The image is recreated only when the needed size
	 * differs. The cached range of -1 makes the first paint redraw the whole buffer.
	 */
	private static void setupLayerImpl(int layer, byte[] size, byte[] tiles, byte[] flips, FrameSource source,
			int bufferOwner, int repeatX, int repeatY) {
		if (!initialized) {
			return;
		}
		allocLayer(layer, false);
		tileData[layer][0] = tiles;
		tileData[layer][1] = flips;
		layerState[layer][2] = GameController.readShortAt(size, 0);
		layerState[layer][3] = GameController.readShortAt(size, 2);
		layerState[layer][5] = layerState[layer][2] * layout[2];
		layerState[layer][6] = layerState[layer][3] * layout[5];
		tileSets[layer] = source;
		if (bufferOwner > -1) {
			int remX = layout[0] % layout[2];
			layerState[layer][7] = layout[0] - remX + (1 + (remX == 0 ? 0 : 1)) * layout[2];
			int remY = layout[1] % layout[5];
			layerState[layer][8] = layout[1] - remY + (1 + (remY == 0 ? 0 : 1)) * layout[5];
			if (bufferOwner == layer) {
				if (layerImages[layer][0] == null || layerImages[layer][0].getWidth() != layerState[layer][7]
						|| layerImages[layer][0].getHeight() != layerState[layer][8]) {
					try {
						layerImages[layer][0] = Image.createImage(layerState[layer][7], layerState[layer][8]);
						layerGraphics[layer][0] = layerImages[layer][0].getGraphics();
					} catch (Exception e) {
					}
				}
				setFlag(layer, 64, true);
			} else {
				layerImages[layer][0] = layerImages[bufferOwner][0];
				layerGraphics[layer][0] = layerGraphics[bufferOwner][0];
			}
			setFlag(layer, 4, true);
			if (hasFlag(layer, 64)) {
				setFlag(layer, 128, true);
			}
		}
		layerState[layer][9] = -1;
		layerState[layer][10] = -1;
		layerState[layer][11] = -1;
		layerState[layer][12] = -1;
		layerState[layer][0] = 1;
		layerState[layer][1] = 1;
		layerState[layer][13] = 0;
		layerState[layer][14] = 0;
		layerState[layer][16] = 0;
		layerState[layer][17] = 0;
		// repeat 1 wraps the map on that axis, repeat 0 sets the clamp flag, and any other value
		// sets neither.
		setFlag(layer, 1, repeatX == 1);
		setFlag(layer, 16, repeatX == 0);
		setFlag(layer, 2, repeatY == 1);
		setFlag(layer, 32, repeatY == 0);
		setFlag(layer, 8, false);
	}

	static void resetLayer(int layer) {
		allocLayer(layer, true);
	}

	/**
	 * Replacing the state array clears all flags and scroll values. Without resetData the buffer
	 * image is kept, so setupLayerImpl can reuse it when the size matches.
	 */
	private static void allocLayer(int layer, boolean resetData) {
		if (!initialized) {
			return;
		}
		layerState[layer] = new int[STATE_SLOTS];
		if (resetData) {
			layerImages[layer] = new Image[1];
			layerGraphics[layer] = new Graphics[1];
		}
		tileData[layer] = new byte[2][];
		tileSets[layer] = null;
	}

	/**
	 * Layer -1 paints layers 0 to 3 in order. A buffered layer first redraws whatever scrolled
	 * into the buffer, then blits the buffer to g, or stops after the redraw when g is null. An
	 * unbuffered layer draws every visible tile directly.
	 */
	static void paintLayers(Graphics g, int x, int y, int layer) {
		if (!initialized) {
			return;
		}
		int screenW = layout[0];
		int screenH = layout[1];
		if (layer == -1) {
			for (int i = 0; i < LAYER_COUNT; i++) {
				paintLayers(g, x, y, i);
			}
			return;
		}
		int[] state = layerState[layer];
		if (state[0] != 1 || state[1] != 1) {
			return;
		}
		int scrollX = state[13] + state[16];
		int scrollY = state[14] + state[17];
		if (hasFlag(layer, 4)) {
			int oldClipX = 0;
			int oldClipY = 0;
			int oldClipW = 0;
			int oldClipH = 0;
			if (GameController.isNotNull(g)) {
				oldClipX = GameController.getClipX(g);
				oldClipY = GameController.getClipY(g);
				oldClipW = GameController.getClipWidth(g);
				oldClipH = GameController.getClipHeight(g);
			}
			if (hasFlag(layer, 128)) {
				rectCount = 0;
			}
			// Moving a negative scroll back one tile before dividing makes the division round
			// down. For example, -5 becomes -17, and -17 / 12 gives column -1 instead of 0.
			int sx = scrollX;
			int sy = scrollY;
			if (scrollX < 0) {
				sx -= layout[2];
			}
			if (scrollY < 0) {
				sy -= layout[5];
			}
			int scx = sx / layout[2];
			int scy = sy / layout[5];
			// The buffer covers a fixed number of cells: 192 / 12 = 16 columns, so columns scx to
			// scx + 15.
			int ecx = scx + state[7] / layout[2] - 1;
			int ecy = scy + state[8] / layout[5] - 1;
			int startCol = 0;
			int startRow = 0;
			int endCol = 0;
			int endRow = 0;
			// Only the rows and columns that scrolled into view are redrawn into the buffer.
			if (state[10] != scy || state[12] != ecy) {
				// Scrolling up redraws from the new first row to just above the old first row, or
				// every row when the ranges no longer overlap. Scrolling down redraws from just
				// below the old last row, as when rows 3 to 18 become 4 to 19 and only row 19 is
				// redrawn.
				if (state[10] >= scy && state[12] >= ecy) {
					if (state[10] > ecy) {
						startRow = scy;
						endRow = ecy;
					} else {
						startRow = scy;
						endRow = state[10] - 1;
					}
				} else if (state[12] < scy) {
					startRow = scy;
					endRow = ecy;
				} else {
					startRow = state[12] + 1;
					endRow = ecy;
				}
			}
			if (state[9] != scx || state[11] != ecx) {
				if (state[9] >= scx && state[11] >= ecx) {
					if (state[9] > ecx) {
						startCol = scx;
						endCol = ecx;
					} else {
						startCol = scx;
						endCol = state[9] - 1;
					}
				} else if (state[11] < scx) {
					startCol = scx;
					endCol = ecx;
				} else {
					startCol = state[11] + 1;
					endCol = ecx;
				}
				// New columns are redrawn only over rows the row pass will not also redraw, so
				// corner cells are not drawn twice. When scrolling up, the new rows lie at the
				// top, so the column strip starts below them.
				int hDiff = ecy - scy;
				int firstRow = scy;
				if (state[10] != scy || state[12] != ecy) {
					if (state[10] >= scy && state[12] >= ecy) {
						hDiff -= endRow - startRow + 1;
						firstRow += endRow - startRow + 1;
					} else {
						hDiff -= endRow - startRow + 1;
					}
				}
				// Counts passed to paintTileRegion are last minus first, so 0 still draws one row.
				if (hDiff >= 0) {
					paintTileRegion(layerGraphics[layer][0], layer, startCol, firstRow, endCol - startCol, hDiff, 0, 0);
				}
				state[9] = scx;
				state[11] = ecx;
			}
			if (state[10] != scy || state[12] != ecy) {
				paintTileRegion(layerGraphics[layer][0], layer, scx, startRow, ecx - scx, endRow - startRow, 0, 0);
				state[10] = scy;
				state[12] = ecy;
			}
			if (g == null) {
				return;
			}
			// When neither repeat nor the X clamp of setScroll (flags 1 and 16) is set, the view is
			// clamped to the map edges here and the excess moves the draw origin.
			if (!hasFlag(layer, 273)) {
				if (scrollX < 0) {
					x -= scrollX;
					scrollX = 0;
				} else if (scrollX > state[5] - screenW) {
					x -= scrollX - (state[5] - screenW);
					scrollX = state[5] - screenW;
				}
			} else {
				// With wrapping or X clamping, a negative scroll is brought into the buffer's
				// range by whole buffer widths instead of moving the draw origin.
				for (; scrollX < 0; scrollX += state[7]) {
				}
			}
			if (!hasFlag(layer, 290)) {
				if (scrollY < 0) {
					y -= scrollY;
					scrollY = 0;
				} else if (scrollY > state[6] - screenH) {
					y -= scrollY - (state[6] - screenH);
					scrollY = state[6] - screenH;
				}
			} else {
				for (; scrollY < 0; scrollY += state[8]) {
				}
			}
			// cellOff is where the view's top-left falls in the wrapping buffer and cellEnd is
			// where its far edge falls. If the end is not past the start, the view wraps. For
			// example, with buffer 192 and scroll 30, end is (30 + 176) % 192 = 14, so 162 pixels
			// come from 30 onward and 14 from 0.
			int cellOffX = scrollX % state[7];
			int cellOffY = scrollY % state[8];
			int cellEndX = (scrollX + screenW) % state[7];
			int cellEndY = (scrollY + screenH) % state[8];
			// blitBuffer narrows the clip, so the caller's clip is restored before each blit and
			// again at the end.
			GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
			// The buffer wraps around, so the view may need up to four blits.
			if (cellEndX > cellOffX) {
				if (cellEndY > cellOffY) {
					blitBuffer(g, layer, cellOffX, cellOffY, screenW, screenH, x, y, oldClipX, oldClipY,
							oldClipW, oldClipH);
				} else {
					blitBuffer(g, layer, cellOffX, cellOffY, screenW, screenH - cellEndY, x, y, oldClipX,
							oldClipY, oldClipW, oldClipH);
					GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
					blitBuffer(g, layer, cellOffX, 0, screenW, cellEndY, x, screenH - cellEndY + y, oldClipX,
							oldClipY, oldClipW, oldClipH);
				}
			} else if (cellEndY > cellOffY) {
				blitBuffer(g, layer, cellOffX, cellOffY, screenW - cellEndX, screenH, x, y, oldClipX, oldClipY,
						oldClipW, oldClipH);
				GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
				blitBuffer(g, layer, 0, cellOffY, cellEndX, screenH, screenW - cellEndX + x, y, oldClipX, oldClipY,
						oldClipW, oldClipH);
			} else {
				blitBuffer(g, layer, cellOffX, cellOffY, screenW - cellEndX, screenH - cellEndY, x, y, oldClipX,
						oldClipY, oldClipW, oldClipH);
				GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
				blitBuffer(g, layer, cellOffX, 0, screenW - cellEndX, cellEndY, x, screenH - cellEndY + y, oldClipX,
						oldClipY, oldClipW, oldClipH);
				GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
				blitBuffer(g, layer, 0, cellOffY, cellEndX, screenH - cellEndY, screenW - cellEndX + x, y, oldClipX,
						oldClipY, oldClipW, oldClipH);
				GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
				blitBuffer(g, layer, 0, 0, cellEndX, cellEndY, screenW - cellEndX + x, screenH - cellEndY + y,
						oldClipX, oldClipY, oldClipW, oldClipH);
			}
			GameController.setClipRect(g, oldClipX, oldClipY, oldClipW, oldClipH);
			return;
		}
		if (g != null) {
			int sx = scrollX;
			int sy = scrollY;
			if (scrollX < 0) {
				sx -= layout[2];
			}
			if (scrollY < 0) {
				sy -= layout[5];
			}
			int cellX = sx / layout[2];
			int cellY = sy / layout[5];
			int numCols = screenW / layout[2];
			if (numCols * layout[2] < screenW) {
				numCols++;
			}
			int numRows = screenH / layout[5];
			if (numRows * layout[5] < screenH) {
				numRows++;
			}
			paintTileRegion(g, layer, cellX, cellY, numCols, numRows, cellX * layout[2] - scrollX + x,
					cellY * layout[5] - scrollY + y);
		}

	}

	/**
	 * Skips pieces lying wholly outside the saved clip. Otherwise it clips to the destination and
	 * draws the whole buffer shifted so that srcX, srcY lands at destX, destY.
	 */
	private static void blitBuffer(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX,
			int destY, int clipX, int clipY, int clipW, int clipH) {
		if (destX > clipX + clipW || destY > clipY + clipH || destX + width < clipX || destY + height < clipY) {
			return;
		}
		GameController.clipRect(g, destX, destY, width, height);
		GameController.drawImage(g, layerImages[layer][0], destX - srcX, destY - srcY);
	}

	/**
	 * Refreshes layer 1's buffer for the current scroll without drawing to the screen.
	 */
	static final void updateMapBuffer() {
		paintLayers(null, 0, 0, 1);
	}

	/**
	 * numCols and numRows are last minus first, so the loops run one more time than each count. In
	 * buffer mode the pixel offsets are taken modulo the buffer size and wrap back to 0 at its
	 * edges. Repeating axes wrap the map index; layers with neither repeat nor the clamp flag are
	 * trimmed to the map.
	 */
	private static void paintTileRegion(Graphics g, int layer, int startX, int startY, int numCols, int numRows,
			int offsetX, int offsetY) {
		boolean useBuffer = hasFlag(layer, 4);
		boolean repeatX = hasFlag(layer, 1);
		boolean repeatY = hasFlag(layer, 2);
		int mapW = layerState[layer][2];
		int mapH = layerState[layer][3];
		int tileW = layout[2];
		int tileH = layout[5];
		int mapSize = mapW * mapH;
		if (useBuffer) {
			// For example, column 17 lands at 17 * 12 % 192 = 12 pixels into the buffer.
			offsetX += startX * layout[2] % layerState[layer][7];
			offsetY += startY * layout[5] % layerState[layer][8];
			if (offsetX < 0) {
				offsetX += layerState[layer][7];
			}
			if (offsetY < 0) {
				offsetY += layerState[layer][8];
			}
		}
		if (repeatX) {
			for (; startX < 0; startX += mapW) {
			}
			for (; startX >= mapW; startX -= mapW) {
			}
		} else if (!hasFlag(layer, 16)) {
			if (startX < 0) {
				offsetX -= startX * tileW;
				numCols += startX;
				startX = 0;
				if (useBuffer && offsetX >= layerState[layer][7]) {
					offsetX = 0;
				}
			}
			if (startX + numCols >= mapW) {
				// Keeps the last drawn column at index mapW - 1 or below, since the count is
				// inclusive.
				numCols = mapW - startX - 1;
			}
			if (numCols < 0) {
				return;
			}
		}
		if (repeatY) {
			for (; startY < 0; startY += mapH) {
			}
			for (; startY >= mapH; startY -= mapH) {
			}
		} else if (!hasFlag(layer, 32)) {
			if (startY < 0) {
				offsetY -= startY * tileH;
				numRows += startY;
				startY = 0;
				if (useBuffer && offsetY >= layerState[layer][8]) {
					offsetY = 0;
				}
			}
			if (startY + numRows >= mapH) {
				numRows = mapH - startY - 1;
			}
			if (numRows < 0) {
				return;
			}
		}
		int tx = offsetX;
		int ty = offsetY;
		for (;;) {
			if (numRows-- < 0) {
				break;
			}
			tx = offsetX;
			int col = numCols;
			int cx = startX;
			for (;;) {
				if (col-- < 0) {
					break;
				}
				int off = cx + startY * mapW;
				if (off < mapSize) {
					int tileIndex = readByte(layer, 0, off);
					// Tile index 255 marks an empty cell, which is skipped.
					if (tileIndex != 255) {
						int flips = 0;
						if (tileData[layer][1] != null) {
							flips = readByte(layer, 1, off);
						}
						if (tileSets[layer].getKind() == 0) {
							tileSets[layer].paintCell(g, tileIndex, tx, ty, flips, tileW, tileH);
						} else {
							// Flipped frames are drawn from the opposite corner of the cell, so
							// the origin moves by one tile on each flipped axis.
							int dx = tx;
							int dy = ty;
							if ((flips & 1) != 0) {
								dx += tileW;
							}
							if ((flips & 2) != 0) {
								dy += tileH;
							}
							tileSets[layer].drawFrame(g, tileIndex, dx, dy, flips);
						}
					}
				}
				tx += tileW;
				if (++cx >= mapW) {
					if (!repeatX) {
						break;
					}
					cx = 0;
				}
				if (useBuffer && tx >= layerState[layer][7]) {
					tx = 0;
				}
			}
			ty += tileH;
			if (++startY >= mapH) {
				if (!repeatY) {
					break;
				}
				startY = 0;
			}
			if (useBuffer && ty >= layerState[layer][8]) {
				ty = 0;
			}
		}
		// tx and ty now hold the position after the last drawn cell. If that position is past
		// offsetX, the span did not wrap and covers offsetX to tx. Otherwise it covers offsetX to
		// the buffer edge plus 0 to tx.
		if (hasFlag(layer, 128)) {
			int maxX = 0;
			int maxY = 0;
			int minX = 0;
			int minY = 0;
			if (tx > offsetX) {
				maxX = tx;
				minX = 0;
			} else {
				maxX = layerState[layer][7];
				minX = tx;
			}
			if (ty > offsetY) {
				maxY = ty;
				minY = 0;
			} else {
				maxY = layerState[layer][8];
				minY = ty;
			}
			// Record the redrawn area, split into up to four rectangles where it wraps.
			for (int q = 0; q < 4; q++) {
				// Piece 0 is the main part. Pieces 1 and 2 are the parts wrapped on X and on Y,
				// and piece 3 is the corner. A wrapped piece is kept only when its extent minX or
				// minY is nonzero.
				if ((q != 1 && q != 3 || minX != 0) && (q != 2 && q != 3 || minY != 0)) {
					int rx = q == 0 || q == 2 ? offsetX : 0;
					int ry = q == 0 || q == 1 ? offsetY : 0;
					int rw = q != 0 && q != 2 ? minX : maxX - offsetX;
					int rh = q != 0 && q != 1 ? minY : maxY - offsetY;
					dirtyRects[layer][rectCount][0] = rx;
					dirtyRects[layer][rectCount][1] = ry;
					dirtyRects[layer][rectCount][2] = rw;
					dirtyRects[layer][rectCount][3] = rh;
					rectCount++;
				}
			}
		}
	}

	/**
	 * With flag 8, Y is measured up from the map bottom. For example, a 240-pixel map with a
	 * 172-pixel view turns y 10 into 58.
	 */
	private static final int toLayerY(int layer, int y) {
		if (hasFlag(layer, 8)) {
			return layerState[layer][6] - layout[1] - y;
		}
		return y;
	}

	/**
	 * Scroll applies to layer 1 only. The clamp flags keep the view inside the map, stopping one
	 * pixel short of the far edge. For example, a 240-pixel-wide map with x 100 gives 100 + 176 >=
	 * 240, so x becomes 63.
	 */
	static final void setScroll(int x, int y) {
		layerState[1][13] = x;
		layerState[1][14] = toLayerY(1, y);
		if (hasFlag(1, 16)) {
			if (layerState[1][13] < 0) {
				layerState[1][13] = 0;
			} else if (layerState[1][13] + layout[0] >= layerState[1][5]) {
				layerState[1][13] = layerState[1][5] - layout[0] - 1;
			}
		}
		if (!hasFlag(1, 32)) {
			return;
		}
		if (layerState[1][14] < 0) {
			layerState[1][14] = 0;
		} else if (layerState[1][14] + layout[1] >= layerState[1][6]) {
			layerState[1][14] = layerState[1][6] - layout[1] - 1;
		}

	}

	static final int getScrollX() {
		return layerState[1][13];
	}

	/**
	 * Converts a flag-8 scroll back to the caller's top-down Y.
	 */
	static final int getScrollY() {
		if (hasFlag(1, 8)) {
			return layerState[1][6] - layout[1] - layerState[1][14];
		}
		return layerState[1][14];
	}

	static final int getMapWidth() {
		return layerState[1][2];
	}

	static final int getMapHeight() {
		return layerState[1][3];
	}

	/**
	 * x and y are tile coordinates, and y is converted by toLayerY before the row-major lookup.
	 */
	static final int tileAt(int layer, int x, int y) {
		return readByte(layer, 0, toLayerY(layer, y) * layerState[layer][2] + x);
	}

	/**
	 * Moves the sprite's origin only for this draw and sets FrameSource flag 1 meanwhile. The
	 * saved flags are put back afterwards, or cleared if clipping was off.
	 */
	static final void paintOffset(int id, SoundManager sprite, int offsetX, int offsetY, boolean flag) {
		boolean savedClipped = FrameSource.isClipped();
		boolean savedBlend = FrameSource.isBlending();
		int savedFlags = FrameSource.getFlags();
		FrameSource.setFlag(1, true);
		sprite.originX += offsetX;
		sprite.originY += offsetY;
		sprite.paint();
		sprite.originX -= offsetX;
		sprite.originY -= offsetY;
		if (savedClipped) {
			FrameSource.setFlag(savedFlags, savedBlend);
		} else {
			FrameSource.clearFlags();
		}
	}

	/**
	 * Draws into layer 1's buffer regardless of dirty rectangles.
	 */
	static final void drawSprite(FrameSource src, int frame, int x, int y) {
		drawSpriteInternal(0, 1, src, 0, frame, x, y, 0, 0, 0, true);
	}

	static final void drawSpriteFlags(int layer, FrameSource src, int frame, int x, int y, int flags, int ox,
			int oy, boolean forceDraw) {
		drawSpriteInternal(0, layer, src, 0, frame, x, y, ox, oy, flags, forceDraw);
	}

	/**
	 * Draws a frame in map coordinates into the layer's offscreen buffer. Unless forced, it
	 * returns when no dirty rectangles exist, and otherwise draws only where the frame overlaps
	 * one. Flags 1 and 2 mirror the frame's bounding box, and 4 swaps its axes. FrameSource's size
	 * is set to the buffer for the draw and restored afterwards.
	 */
	private static void drawSpriteInternal(int unused, int layer, FrameSource src, int unused2, int frame, int x,
			int y, int ox, int oy, int flags, boolean forceDraw) {
		if (rectCount == 0 && !forceDraw) {
			return;
		}
		int[] state = layerState[layer];
		int frameX = src.getFrameOffsetX(frame);
		int frameY = src.getFrameOffsetY(frame);
		int frameW = src.getFrameWidth(frame);
		int frameH = src.getFrameHeight(frame);
		if ((flags & 1) != 0) {
			frameX = -frameX - frameW;
		}
		if ((flags & 2) != 0) {
			frameY = -frameY - frameH;
		}
		if ((flags & 4) != 0) {
			int temp = frameX;
			frameX = -frameY - frameH;
			frameY = temp;
			int tempW = frameW;
			frameW = frameH;
			frameH = tempW;
		}
		y = toLayerY(layer, y);
		int scrollX = state[13];
		int scrollY = state[14];
		int cellW = layout[2];
		int cellH = layout[5];
		// Aligns the scroll down to a tile boundary, matching how paintLayers fills the buffer.
		// For example, scroll 30 keeps offset 6 and uses 24, so a sprite at x 100 sits at 76. Then
		// wrapX = 24 % 192 = 24 and endWrapX = 168.
		int offsetX = scrollX % cellW;
		int offsetY = scrollY % cellH;
		offsetX = offsetX < 0 ? cellW + offsetX : offsetX;
		offsetY = offsetY < 0 ? cellH + offsetY : offsetY;
		scrollX -= offsetX;
		scrollY -= offsetY;
		x -= scrollX;
		y -= scrollY;
		if (hasFlag(layer, 273) && scrollX < 0) {
			scrollX = state[7] + (scrollX % state[7]);
		}
		if (hasFlag(layer, 290) && scrollY < 0) {
			scrollY = state[8] + (scrollY % state[8]);
		}
		int wrapX = scrollX % state[7];
		int wrapY = scrollY % state[8];
		int endWrapX = state[7] - wrapX;
		int endWrapY = state[8] - wrapY;
		Graphics g = layerGraphics[layer][0];
		int clipX = GameController.getClipX(g);
		int clipY = GameController.getClipY(g);
		int clipW = GameController.getClipWidth(g);
		int clipH = GameController.getClipHeight(g);
		int n = 1;
		if (!forceDraw) {
			n = rectCount;
		}
		int localClipW = state[7];
		int localClipH = state[8];
		int saveW = GameController.getScreenWidth();
		int saveH = GameController.getScreenHeight();
		FrameSource.setSize(localClipW, localClipH);
		int left = x + frameX;
		int top = y + frameY;
		int right = left + frameW;
		int bottom = top + frameH;
		for (int iy = 0; iy < 1; iy++) {
			for (int ix = 0; ix < 1; ix++) {
				if (left <= localClipW && bottom >= 0 && right >= 0 && top <= localClipH) {
					int idx = n;
					while (--idx >= 0) {
						int[] rect = null;
						if (!forceDraw) {
							rect = dirtyRects[layer][idx];
							// Dirty rectangles are stored in buffer positions. Each is moved into
							// the same unwrapped frame as left and top by subtracting the wrap
							// offset, plus one buffer size when it lies before the wrap point.
							int rx = rect[0] - wrapX;
							if (rect[0] < wrapX) {
								rx += state[7];
							}
							if (left >= rx + rect[2] || right < rx) {
								continue;
							}
							int ry = rect[1] - wrapY;
							if (rect[1] < wrapY) {
								ry += state[8];
							}
							if (top >= ry + rect[3] || bottom < ry) {
								continue;
							}
						}
						// A frame that crosses the buffer's wrap point is drawn up to four times,
						// once per quadrant. Each copy is clipped to its quadrant and, when not
						// forced, to the dirty rectangle.
						if (left < endWrapX) {
							if (top < endWrapY) {
								GameController.setClipRect(g, clipX, clipY, clipW, clipH);
								GameController.clipRect(g, wrapX, wrapY, endWrapX, endWrapY);
								if (!forceDraw) {
									GameController.clipRect(g, rect[0], rect[1], rect[2], rect[3]);
								}
								src.drawFrame(g, frame, left - frameX + wrapX, top - frameY + wrapY, flags, ox, oy);
							}
							if (bottom >= endWrapY && wrapY != 0) {
								GameController.setClipRect(g, clipX, clipY, clipW, clipH);
								GameController.clipRect(g, wrapX, 0, endWrapX, wrapY);
								if (!forceDraw) {
									GameController.clipRect(g, rect[0], rect[1], rect[2], rect[3]);
								}
								src.drawFrame(g, frame, left - frameX + wrapX, top - frameY - endWrapY, flags, ox, oy);
							}
						}
						if (right >= endWrapX && wrapX != 0) {
							if (top < endWrapY) {
								GameController.setClipRect(g, clipX, clipY, clipW, clipH);
								GameController.clipRect(g, 0, wrapY, wrapX, endWrapY);
								if (!forceDraw) {
									GameController.clipRect(g, rect[0], rect[1], rect[2], rect[3]);
								}
								src.drawFrame(g, frame, left - frameX - endWrapX, top - frameY + wrapY, flags, ox, oy);
							}
							if (bottom >= endWrapY && wrapY != 0) {
								GameController.setClipRect(g, clipX, clipY, clipW, clipH);
								GameController.clipRect(g, 0, 0, wrapX, wrapY);
								if (!forceDraw) {
									GameController.clipRect(g, rect[0], rect[1], rect[2], rect[3]);
								}
								src.drawFrame(g, frame, left - frameX - endWrapX, top - frameY - endWrapY, flags, ox, oy);
							}
						}
					}
				}
			}
		}
		GameController.setClipRect(g, clipX, clipY, clipW, clipH);
		FrameSource.setSize(saveW, saveH);
	}

	/**
	 * Masks to 0 to 255 so the empty marker reads as 255 and not -1.
	 */
	private static int readByte(int layer, int plane, int index) {
		return tileData[layer][plane][index] & 255;
	}
}
