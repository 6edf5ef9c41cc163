import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing level 1 (levelCounter 0) and on: each test starts where the one before it ended. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@Test
	public void a_playStartsLevelOneAfterItsIntro() throws Exception {
		Phone.toMainMenu(false);
		Phone.press(-5);
		toPlay();
		assertEquals(0, Phone.get("levelCounter"));
		assertEquals(2, Phone.get("difficulty"));
		assertEquals(0, Phone.get("mode"));
		// The prop (kind 1, at 66,150) is drawn on its bounds, 36 px down for the HUD strip.
		Image img = screen();
		int[] prop = new int[1], floor = new int[1];
		img.getRGB(prop, 0, 1, 66, 186, 1, 1);
		img.getRGB(floor, 0, 1, 90, 186, 1, 1);
		assertTrue(prop[0] != floor[0]);
	}

	@Test
	public void b_thePlayerWalksEightWaysUntilAWall() throws Exception {
		Unit p = player();
		int[][] moves = {{-4, 1, 0}, {-2, 0, 1}, {-3, -1, 0}, {-1, 0, -1}, {54, 1, 0}, {56, 0, 1}, {52, -1, 0},
				{50, 0, -1}, {51, 1, -1}, {57, 1, 1}, {55, -1, 1}, {49, -1, -1}};
		for (int[] m : moves) {
			int x = i(p, "posX"), y = i(p, "posY");
			hold(m[0], 3);
			assertEquals(m[1], Integer.signum(i(p, "posX") - x));
			assertEquals(m[2], Integer.signum(i(p, "posY") - y));
		}
		hold(-3, 30);
		int x = i(p, "posX");
		hold(-3, 10);
		assertEquals(x, i(p, "posX"));
		assertTrue(x >> 8 > 12);
		assertEquals(0, SoundManager.getScrollX());
		hold(-4, 40);
		assertTrue(SoundManager.getScrollX() > (i(p, "posX") >> 8) - 88);
	}

	@Test
	public void c_aPickupWaitsOnTheMapUntilThePlayerWalksIntoIt() throws Exception {
		Unit pickup = Unit.findById(34);
		int score = i(GameController.class, "points");
		put(player(), 60, 70);
		assertEquals(96 + 36 - SoundManager.getScrollY(), i(pickup, "anchorY"));
		PauseTest.walk(-2, player(), 110);
		assertEquals(score + 25, i(GameController.class, "points"));
		assertEquals(null, Unit.findById(34));
	}

	@Test
	public void d_fireOnAPadRunsItsCommand() throws Exception {
		Unit p = player();
		put(p, 108, 276);
		Phone.press(-5);
		assertEquals(3, ((int[]) f(p, "grenades"))[1]);
		// its message shows above the player for a while, then goes
		assertEquals("Grenades x 3", Phone.get("noticeText"));
		for (long end = System.currentTimeMillis() + 10000; Phone.get("noticeText") != null; Phone.frames(1)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// a zone record with no fields of its own loads as a zone that does nothing
		final Unit[] zone = new Unit[1];
		Phone.onGameThread(new Runnable() {
			public void run() {
				zone[0] = Unit.createUnit(new int[] {4, 46, 300, 300, 0}, 0);
			}
		});
		assertEquals(4, zone[0].kind);
	}

	@Test
	public void e_secondaryWeaponAndPowerMode() throws Exception {
		Unit p = player();
		Phone.press(35);
		assertEquals(2, ((int[]) f(p, "grenades"))[1]);
		boolean thrown = false;
		for (Unit u = (Unit) f(Unit.class, "firstUnit"); u != null; u = (Unit) f(u, "next")) {
			thrown |= i(u, "kind") == -4;
		}
		assertTrue(thrown);
		Phone.press(48);
		assertEquals(Boolean.TRUE, f(Unit.class, "stealthMode"));
		int energy = i(p, "energy");
		Phone.frames(5);
		assertTrue(i(p, "energy") < energy);
		Phone.press(48);
		assertEquals(Boolean.FALSE, f(Unit.class, "stealthMode"));
	}

	@Test
	public void f_theHudBarsFollowHealthAndPower() throws Exception {
		Unit p = player();
		assertEquals(50, hudBar(0, 0xFF0000, false, i(p, "maxHealth")));
		assertEquals(25, hudBar(1, 0xFFFFFF, true, 250));
		assertEquals(25, hudBar(0, 0xFF0000, false, i(p, "maxHealth") / 2));
	}

	@Test
	public void c_theGuardPatrolsWhenInView() throws Exception {
		Unit guard = Unit.findById(10);
		put(player(), 42, 42);
		Phone.set("viewTarget", guard);
		int x = i(guard, "posX");
		for (int n = 0; n < 60 && i(guard, "posX") == x; n++) {
			Phone.frames(1);
		}
		Phone.set("viewTarget", player());
		assertEquals(3, i(guard, "state"));
	}

	@Test
	public void h_fireHitsTheTargetPickedFromThoseInView() throws Exception {
		Unit guard = Unit.findById(10), turret = Unit.findById(11);
		Object[] targets = (Object[]) f(Unit.class, "targetsInView");
		GameController.dispatch(22, 10, -1, -1, -1);
		put(guard, 420, 170);
		// three more guards from level records, so that five targets (all the slots) are in view;
		// the player is invisible to them meanwhile
		Phone.set("invisibleCheat", Boolean.TRUE);
		final Method init = Unit.class.getDeclaredMethod("initByType");
		init.setAccessible(true);
		Phone.onGameThread(new Runnable() {
			public void run() {
				for (int n = 0; n < 3; n++) {
					try {
						init.invoke(Unit.createUnit(new int[] {6, 50 + n, 400 + n * 15, 140 + n * 25, 17, 0, 0, 1, 0, 1, 60,
								1, 0, 0, 0, 1, 65535, 2, 10, 0, 10, 0}, 0));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
		put(player(), 380, 120);
		hold(57, 1);
		Phone.frames(5);
		assertTrue(Arrays.asList(targets).containsAll(Arrays.asList(guard, turret)) && targets[4] != null);
		// '*' steps through the five and comes back to the first
		Object first = f(player(), "aimTarget");
		Phone.press(42);
		assertTrue(f(player(), "aimTarget") != first);
		for (int n = 1; n < 5; n++) {
			Phone.press(42);
		}
		assertEquals(first, f(player(), "aimTarget"));
		Phone.game.keyPressed(-5);
		Phone.frames(15);
		Phone.game.keyReleased(-5);
		assertTrue(i((Unit) first, "health") < i((Unit) first, "maxHealth"));
		// back at its post, the turret out of view, the last unit of its down message's text id goes down
		GameController.dispatch(23, 10, -1, -1, -1);
		put(guard, 360, 60);
		put(player(), 300, 40);
		hold(-4, 1);
		for (int n = 0; n < 5 && f(player(), "aimTarget") != guard; n++) {
			Phone.press(42);
		}
		Phone.game.keyPressed(-5);
		for (int n = 0; n < 300 && !Phone.dialog(); n++) {
			Phone.frames(1);
		}
		Phone.game.keyReleased(-5);
		assertEquals(-1, i(guard, "kind"));
		assertEquals("The enemies here are down.", Phone.get("dialogText"));
		Phone.press(-5);
		Phone.set("invisibleCheat", Boolean.FALSE);
	}

	@Test
	public void g_theTurretTurnsAndFires() throws Exception {
		Unit turret = Unit.findById(11);
		put(player(), 444, 120);
		Phone.frames(20);
		assertEquals(0, i(turret, "direction"));
		assertTrue(((int[]) f(turret, "currentWeapon"))[1] < 50);
	}

	@Test
	public void h_grenadesKnockBackAGuardThatHasAPost() throws Exception {
		// a guard whose record names a post (field 13: the waypoint 31), blind to the player meanwhile,
		// and a gas grenade (player flag 0x8000; its cloud neither hurts nor pushes) landing 8 px left
		Phone.set("invisibleCheat", Boolean.TRUE);
		put(player(), 100, 250);
		final Method init = Unit.class.getDeclaredMethod("initByType");
		final Method toss = Unit.class.getDeclaredMethod("spawnGrenade", Unit.class, int.class, int.class, int.class,
				int.class, int.class);
		init.setAccessible(true);
		toss.setAccessible(true);
		final Unit[] guard = new Unit[1];
		Phone.onGameThread(new Runnable() {
			public void run() {
				try {
					guard[0] = Unit.createUnit(new int[] {6, 60, 150, 300, 17, 0, 0, 1, 0, 1, 60, 1, 0, 31, 0, 1, 65535, 2,
							10, 0, 10, Unit.currentList}, 0);
					init.invoke(guard[0]);
					player().stateFlags |= 0x8000;
					toss.invoke(null, player(), 142 << 8, 300 << 8, 142 << 8, 300 << 8, 2);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// the grenade's blast knocks it back: it staggers, pushed along
		boolean pushed = false;
		for (int n = 0; n < 60 && !pushed; n++) {
			Phone.frames(1);
			pushed = i(guard[0], "state") == 5 && i(guard[0], "velX") != 0;
		}
		Phone.onGameThread(new Runnable() {
			public void run() {
				guard[0].stateFlags &= ~8;
				guard[0].kind = -1;
			}
		});
		Phone.set("invisibleCheat", Boolean.FALSE);
		assertTrue(pushed);
	}

	@Test
	public void i_deathAsksToRetryFromTheStartOrTheCheckpoint() throws Exception {
		die(-5);
		assertEquals(42 << 8, i(player(), "posX"));
		assertEquals(player(), Phone.get("viewTarget"));
		Unit checkpoint = Unit.findById(41);
		put(player(), 108, 204);
		die(-5);
		assertEquals(i(checkpoint, "posX"), i(player(), "posX"));
		die(-2);
		Phone.waitFor(6, false);
	}

	@Test
	public void j_theExitEndsTheLevelAndTheNextOneFollows() throws Exception {
		Phone.press(-5);
		toPlay();
		// after a "no" to the retry question, the level is drawn again (the play field above the soft keys)
		int[] field = new int[176 * 158];
		screen().getRGB(field, 0, 176, 0, 36, 176, 158);
		boolean drawn = false;
		for (int rgb : field) {
			drawn |= (rgb & 0xFFFFFF) != 0;
		}
		assertTrue(drawn);
		// grenades from the pad and a health refill (command 133, value 99) go on to the next level
		put(player(), 108, 276);
		Phone.press(-5);
		int grenades = ((int[]) f(player(), "grenades"))[1];
		Phone.onGameThread(new Runnable() {
			public void run() {
				GameController.dispatch(133, 0, 99, 0, -1);
			}
		});
		assertEquals(110, i(player(), "maxHealth"));
		exit();
		assertEquals(1, ((byte[]) Phone.get("saveBytes"))[56]);
		// the results' counts end left of the widest rating, right-aligned at anchor 4
		FrameSource ui = ((FrameSource[]) Phone.get("sprites"))[9];
		((FrameSource[]) Phone.get("sprites"))[3].measureString("Excellent");
		assertTrue(ui.getOffsetX(91, 6) < ui.getOffsetX(91, 4) - FrameSource.lastTextWidth());
		Phone.press(-6);
		toPlay();
		assertEquals(1, Phone.get("levelCounter"));
		assertTrue(grenades > 0);
		assertEquals(grenades, ((int[]) f(player(), "grenades"))[1]);
		assertEquals(110, i(player(), "health"));
		assertEquals(110, i(player(), "maxHealth"));
		exit();
		Phone.press(-7);
		Phone.waitFor(6, false);
		assertEquals(1, ((byte[]) Phone.get("saveBytes"))[29]);
	}

	@Test
	public void k_newGameAsksBeforeOverwritingThenForTheDifficulty() throws Exception {
		Phone.press(-4);
		Phone.press(-5);
		assertTrue(Phone.dialog());
		assertEquals(39, Phone.get("dialogId"));
		Phone.press(-4);
		Phone.press(-5);
		Phone.waitFor(14, false);
		Phone.press(-1);
		Phone.press(-5);
		toPlay();
		assertEquals(0, Phone.get("levelCounter"));
		assertEquals(1, Phone.get("difficulty"));
		// the grenades carried through the game before are not in the new one
		assertEquals(0, ((int[]) f(player(), "grenades"))[1]);
	}

	@Test
	public void l_cheatsNeedTheJadKey() throws Exception {
		assertEquals(Boolean.FALSE, Phone.get("hasCheats"));
		cheat(52);
		assertEquals(17, Phone.state());
		Phone.set("hasCheats", Boolean.TRUE);
		// invisible: enemies ignore the player, who still walks
		cheat(55);
		assertEquals(Boolean.TRUE, Phone.get("invisibleCheat"));
		int x = i(player(), "posX");
		hold(-4, 3);
		assertTrue(i(player(), "posX") > x);
		cheat(52);
		Phone.waitFor(23, false);
	}

	@Test
	public void m_unlockAllThenTheLastLevelEndsInTheCreditsAndUnlocksHard() throws Exception {
		Phone.press(-7);
		Phone.waitFor(6, false);
		cheat(57);
		Phone.press(-5);
		Phone.waitFor(7, false);
		for (int n = 0; n < 7; n++) {
			Phone.press(-2);
		}
		Phone.press(-5);
		toPlay();
		assertEquals(6, Phone.get("levelCounter"));
		exit();
		Phone.press(-6);
		Phone.waitFor(18, false);
		assertEquals(1, ((byte[]) Phone.get("saveBytes"))[6]);
		// the credits' text enters at the screen's foot (y 208) and not on a taller canvas' rows below
		final Image img = Image.createImage(176, 220);
		final Method credits = GameController.class.getDeclaredMethod("updateCredits", int.class);
		credits.setAccessible(true);
		Phone.onGameThread(new Runnable() {
			public void run() {
				Graphics saved = GameController.graphics;
				GameController.graphics = img.getGraphics();
				try {
					Phone.set("scrollY", 0);
					credits.invoke(Phone.game, 2);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				GameController.graphics = saved;
			}
		});
		int[] below = new int[176 * 12];
		img.getRGB(below, 0, 176, 0, 208, 176, 12);
		for (int rgb : below) {
			assertEquals(0xFFFFFF, rgb & 0xFFFFFF);
		}
	}

	/** The game's screen, painted between two frames. */
	private static Image screen() throws Exception {
		final Image img = Image.createImage(176, 208);
		Phone.onGameThread(new Runnable() {
			public void run() {
				Phone.game.paint(img.getGraphics());
			}
		});
		return img;
	}

	private static void cheat(int key) throws Exception {
		for (int k : new int[] {42, key, 35}) {
			Phone.press(k);
		}
	}

	/** Width of the HUD bar at anchor a of frame 163 in colour rgb, drawn with the player's power (energy) or health set. */
	private static int hudBar(int a, int rgb, final boolean power, final int value) throws Exception {
		final Image img = Image.createImage(176, 208);
		final Method draw = GameController.class.getDeclaredMethod("drawHud");
		draw.setAccessible(true);
		Phone.onGameThread(new Runnable() {
			public void run() {
				Graphics saved = GameController.graphics;
				GameController.graphics = img.getGraphics();
				if (power) {
					GameController.playerUnit.energy = value;
				} else {
					GameController.playerUnit.health = value;
				}
				try {
					Phone.set("hudFlags", -1);
					draw.invoke(null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				GameController.graphics = saved;
			}
		});
		FrameSource ui = ((FrameSource[]) Phone.get("sprites"))[9];
		int[] row = new int[50];
		img.getRGB(row, 0, 50, ui.getOffsetX(163, a) + 88, ui.getOffsetY(163, a) + 38, 50, 1);
		int n = 0;
		while (n < 50 && (row[n] & 0xFFFFFF) == rgb) {
			n++;
		}
		return n;
	}

	private static void exit() throws Exception {
		int[] b = (int[]) f(Unit.findById(99), "bounds");
		put(player(), (b[0] >> 8) + 6, (b[1] >> 8) + 6);
		Phone.waitFor(23, false);
	}

	/** From the loader to play: the level intro waits for the left soft key. */
	private static void toPlay() throws Exception {
		Phone.waitFor(4, false);
		int max = i(GameController.class, "progressMax");
		for (int n = 0; n < 500 && i(GameController.class, "progress") < max; n++) {
			Phone.frames(1);
		}
		Phone.frames(5);
		assertEquals(4, Phone.state());
		Phone.press(-6);
		Phone.waitFor(17, false);
	}

	/** Walks into the trap and answers the retry question: fire is yes, down then fire is no. */
	private static void die(int answer) throws Exception {
		put(player(), 48, 276);
		for (int n = 0; n < 100 && !Phone.dialog(); n++) {
			Phone.frames(2);
		}
		assertEquals(79, Phone.get("dialogId"));
		if (answer == -2) {
			Phone.press(-2);
			Phone.press(-5);
			return;
		}
		Phone.press(-5);
		for (int n = 0; n < 50 && (player() == null || i(player(), "health") <= 0); n++) {
			Phone.frames(2);
		}
		assertEquals(17, Phone.state());
		assertEquals(100, i(player(), "health"));
	}

	private static void hold(int key, int frames) throws Exception {
		Phone.game.keyPressed(key);
		Phone.frames(frames);
		Phone.game.keyReleased(key);
		Phone.frames(2);
	}

	/** Places a unit between two frames; the camera centres on it (script command 113). */
	private static void put(final Unit u, final int x, final int y) throws Exception {
		Phone.onGameThread(new Runnable() {
			public void run() {
				u.posX = x << 8;
				u.posY = y << 8;
				GameController.dispatch(113, u.id, -1, -1, -1);
			}
		});
		Phone.frames(3);
	}

	private static Unit player() throws Exception {
		return (Unit) Phone.get("playerUnit");
	}

	private static Object f(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	private static int i(Object o, String name) throws Exception {
		return ((Integer) f(o, name)).intValue();
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
