/*
 * Drives the menus with key presses on a running game, reading its state by field name through
 * Phone and calling private GameController methods by reflection. The tests share one game and one
 * save, in name order: a leaves bytes 7 and 8 at 1, c clears bytes 56 and 29, and d turns byte 8
 * off, so later tests depend on earlier ones. z sorts last: it sets the progress bytes again and
 * ends in a level load rather than on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title, menus and information screens, driven with keys; each test after the first starts on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static int num(String field) throws Exception {
		return ((Integer) Phone.get(field)).intValue();
	}

	static int item() throws Exception {
		// The top four bits of an entry are cleared, so item ids compare as plain numbers such as
		// 50 or 265.
		return ((int[]) Phone.get("menuItems"))[num("menuSelection")] & 0x0FFFFFFF;
	}

	static byte[] save() throws Exception {
		return (byte[]) Phone.get("saveBytes");
	}

	static Object call(String name, Class<?> type, Object arg) throws Exception {
		Method m = GameController.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	static byte[] stored() throws Exception {
		// Reads back what was written to storage, not the in-memory saveBytes.
		return (byte[]) call("loadRecord", String.class, "Ghost5");
	}

	/** The first item of the main menu. */
	static void home() throws Exception {
		press(UP, UP, LEFT);
	}

	static void press(int... keys) throws Exception {
		for (int k : keys) {
			Phone.press(k);
		}
	}

	/** Presses, then waits for the state (and its dialog). */
	static void to(int state, boolean dialog, int... keys) throws Exception {
		press(keys);
		Phone.waitFor(state, dialog);
	}

	@Test
	public void a_titleAsksForSoundThenFireOpensTheMainMenu() throws Exception {
		Phone.start();
		Phone.waitFor(3, true);
		assertEquals(24, num("dialogId"));
		// After RIGHT the answer index is 0; LEFT and FIRE then answer, after which bytes 7 and 8
		// hold 1.
		to(3, true, RIGHT);
		assertEquals(0, num("dialogChoice"));
		to(3, false, LEFT, FIRE);
		assertEquals(1, save()[7]);
		assertEquals(1, save()[8]);
		to(6, false, FIRE);
	}

	@Test
	public void b_mainMenuGridOpensEachScreenAndBackAsksToExit() throws Exception {
		int[][] keys = {{DOWN}, {RIGHT}, {DOWN}, {LEFT}, {UP, UP, RIGHT}};
		int[] items = {50, 51, 265, 46, 44};
		int[] states = {8, 13, 24, 24, 14};
		home();
		// Each row of keys moves on from where the last left the cursor, so the main menu keeps
		// its selection between screens; the path shows a grid of the first item and 44 on top, 50
		// and 51 below, then 46 and 265.
		for (int i = 0; i < keys.length; i++) {
			press(keys[i]);
			assertEquals(items[i], item());
			press(FIRE);
			// the link 265 comes back by itself; back on the others must not reach the exit question
			if (items[i] != 265) {
				Phone.waitFor(states[i], false);
				press(BACK);
			}
			Phone.waitFor(6, false);
			// Back on state 6, currentScreen still names the screen just left.
			assertEquals(states[i], num("currentScreen"));
			assertFalse(Phone.dialog());
		}
		// Back on the main menu asks dialog 36; FIRE on its default answer closes it and stays in
		// state 6.
		to(6, true, BACK);
		assertEquals(36, num("dialogId"));
		to(6, false, FIRE);
	}

	@Test
	public void c_settingsResetProgressAsksThenClearsIt() throws Exception {
		home();
		save()[56] = 1;
		save()[29] = 1;
		to(8, false, DOWN, FIRE);
		// Reset is two questions, 68 then 69; only the last FIRE clears bytes 56 and 29, and byte
		// 7 is kept.
		to(8, true, DOWN, FIRE);
		assertEquals(68, num("dialogId"));
		to(8, true, LEFT, FIRE);
		assertEquals(69, num("dialogId"));
		to(8, false, FIRE);
		assertEquals(0, save()[56]);
		assertEquals(0, save()[29]);
		assertEquals(1, save()[7]);
		// reset progress is greyed now: down from the first row stays
		press(DOWN);
		assertEquals(0, num("menuSelection"));
		to(6, false, BACK);
	}

	@Test
	public void d_soundOptionsToggleAndAreStored() throws Exception {
		home();
		to(8, false, DOWN, FIRE);
		to(9, false, FIRE);
		// The first row toggles byte 8 and the second byte 7, both from 1 to 0; the cursor stays
		// on the second row, so the next FIRE turns byte 7 back on.
		press(FIRE, DOWN, FIRE);
		assertEquals(0, save()[8]);
		assertEquals(0, save()[7]);
		assertEquals(0, stored()[8]);
		assertEquals(0, stored()[7]);
		press(FIRE);
		assertEquals(1, stored()[7]);
		to(8, false, BACK);
		to(6, false, BACK);
	}

	@Test
	public void e_difficultyFromSettingsIsConfirmedFromTheMenuStartsANewGame() throws Exception {
		home();
		to(8, false, DOWN, FIRE);
		// Opened from settings the difficulty screen is in mode 2; opened from the main menu's
		// item 44 it is in mode 1.
		to(14, false, RIGHT, FIRE);
		assertEquals(2, num("menuMode"));
		// hard is locked: down from normal skips it to easy
		press(DOWN);
		assertEquals(59, item());
		to(14, true, FIRE);
		assertEquals(1, num("difficulty"));
		assertTrue(((String) Phone.get("dialogText")).indexOf("Easy") >= 0);
		to(8, false, FIRE);
		to(6, false, BACK);
		home();
		to(14, false, RIGHT, FIRE);
		assertEquals(1, num("menuMode"));
		to(6, false, BACK);
	}

	@Test
	public void f_helpPagesThroughThirteenAndBack() throws Exception {
		home();
		to(13, false, DOWN, RIGHT, FIRE);
		press(RIGHT, RIGHT, LEFT);
		assertEquals(1, num("menuSelection"));
		press(LEFT, LEFT);
		// Left from page 0 wraps to page 12, the last of thirteen.
		assertEquals(12, num("menuSelection"));
		to(6, false, BACK);
	}

	@Test
	public void g_creditsScrollWithTheVersionAndChangeSpeed() throws Exception {
		home();
		to(8, false, DOWN, FIRE);
		to(18, false, RIGHT, DOWN, FIRE);
		assertTrue(((String) Phone.get("infoText")).indexOf("1.0.0") >= 0);
		int y = num("scrollY");
		Phone.frames(5);
		assertTrue(num("scrollY") > y);
		// keyPressed without keyReleased keeps DOWN held while three frames run.
		Phone.game.keyPressed(DOWN);
		Phone.frames(3);
		assertEquals(10, num("creditsScrollSpeed"));
		Phone.game.keyReleased(DOWN);
		Phone.game.keyPressed(UP);
		Phone.frames(3);
		assertEquals(-10, num("creditsScrollSpeed"));
		Phone.game.keyReleased(UP);
		to(8, false, BACK);
		to(6, false, BACK);
	}

	@Test
	public void h_inGameSoundOptionsToggleAndAreStored() throws Exception {
		// state 12 belongs to the pause menu of a level; here it is requested directly
		call("requestState", int.class, 12);
		Phone.waitFor(12, false);
		int music = save()[7];
		// Whatever byte 7 held before, one flip gives 1 - music.
		press(DOWN, FIRE);
		assertEquals(1 - music, save()[7]);
		assertEquals(1 - music, stored()[7]);
		call("requestState", int.class, 6);
		Phone.waitFor(6, false);
	}

	@Test
	public void z_levelSelectShowsTheUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
		save()[56] = 1;
		save()[29] = 1;
		home();
		to(13, false, DOWN, RIGHT, FIRE);
		to(6, false, BACK);
		home();
		assertEquals(72, item());
		to(7, false, FIRE);
		// levels 1 and 2 done: 1 to 3 are open, the cursor starts on 3 and stops there
		press(DOWN);
		assertEquals(3, num("menuItemCount"));
		assertEquals(2, num("selectedLevel"));
		to(6, false, BACK);
		to(7, false, FIRE);
		// UP moves the cursor from the third entry to the second before FIRE.
		to(4, false, UP, FIRE);
		assertEquals(1, num("levelCounter"));
		assertEquals(17, num("entryAfterLoad"));
	}
}
