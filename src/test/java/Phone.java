import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet under MicroEmulator with no display (as the README's headless start
 * does, RecordStores in memory), reads the game's static state and presses its keys.
 */
final class Phone {
	static GameController game;

	/** Starts the MIDlet once per JVM (each test class runs in a JVM of its own). */
	static void start() throws Exception {
		if (game != null) {
			return;
		}
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
						"src/main/GloftGRFS.jad", "GloftGRFS"});
			}
		});
		host.setDaemon(true);
		host.start();
		Field engine = GloftGRFS.class.getDeclaredField("gameEngine");
		engine.setAccessible(true);
		for (long end = System.currentTimeMillis() + 20000; game == null; Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			game = (GameController) engine.get(null);
		}
		// The game steps by a fixed time per frame; only the padding between frames is cut.
		set("minFrameTime", 5);
	}

	static Object get(String name) throws Exception {
		Field f = GameController.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameController.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static int state() throws Exception {
		return ((Integer) get("currentEntry")).intValue();
	}

	static boolean dialog() throws Exception {
		return ((Boolean) get("dialogShown")).booleanValue();
	}

	/** Waits until the game is in the state and, when it shows one, its dialog is up. */
	static void waitFor(int state, boolean withDialog) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; state() != state || withDialog && !dialog(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + " dialog " + dialog() + ", waiting for " + state);
			}
		}
		frames(3);
	}

	static void frames(int n) throws Exception {
		int start = ((Integer) get("frameNumber")).intValue();
		for (long end = System.currentTimeMillis() + 10000; ((Integer) get("frameNumber")).intValue() < start + n;
				Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the game loop stopped");
			}
		}
	}

	/** Presses and releases a key (a MIDP key code: -1..-4 arrows, -5 fire, -6/-7 soft keys, '0'..'9'). */
	static void press(int keyCode) throws Exception {
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(3);
	}

	/** Starts the MIDlet and answers the title's sound question; ends on the main menu (state 6). */
	static void toMainMenu(boolean sound) throws Exception {
		start();
		if (state() != 6) {
			waitFor(3, true);
			if (!sound) {
				press(-4);
			}
			press(-5);
			press(-5);
		}
		waitFor(6, false);
	}

	/** Hides or shows the canvas on the display thread, between two frames, as the platform does. */
	static void notify(final boolean shown) throws Exception {
		onGameThread(new Runnable() {
			public void run() {
				if (shown) {
					game.showNotify();
				} else {
					game.hideNotify();
				}
			}
		});
	}

	/** Runs a job on the display thread, between two frames, and waits for it. */
	static void onGameThread(final Runnable job) throws Exception {
		final boolean[] done = new boolean[1];
		Display.getDisplay(GloftGRFS.instance).callSerially(new Runnable() {
			public void run() {
				job.run();
				done[0] = true;
			}
		});
		for (long end = System.currentTimeMillis() + 10000; !done[0]; Thread.sleep(5)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the display thread did not run the job");
			}
		}
	}

	/** From the main menu's first item to play (the intro takes the left soft key once loaded); returns the player. */
	static Unit playLevel() throws Exception {
		if (state() != 17) {
			toMainMenu(false);
			press(-5);
			waitFor(4, false);
			for (long end = System.currentTimeMillis() + 30000; state() != 17; press(-6)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("the level did not start");
				}
			}
			frames(3);
		}
		return (Unit) get("playerUnit");
	}
}
