import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;

/** The pause menu (state 10) opened from play in level 0, each item tried through the game's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	/** Opens the pause menu with the right soft key and confirms item i there. */
	static void choose(int item) throws Exception {
		Phone.press(-7);
		Phone.waitFor(10, false);
		while (((Integer) Phone.get("menuSelection")).intValue() != item) {
			Phone.press(-2);
		}
		Phone.press(-5);
	}

	/** Answers an open yes/no dialog with yes and waits for the level to stand again. */
	static Unit yes() throws Exception {
		assertTrue(Phone.dialog());
		Phone.press(-1);
		return confirm();
	}

	/** Confirms the choice of an open yes/no dialog and waits for the level to stand again. */
	static Unit confirm() throws Exception {
		Phone.press(-5);
		Phone.waitFor(17, false);
		for (long end = System.currentTimeMillis() + 10000; ((Integer) Phone.get("reloadStep")).intValue() != 0
				|| ((Boolean) Phone.get("levelDone")).booleanValue(); Phone.frames(1)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		return (Unit) Phone.get("playerUnit");
	}

	/** Holds an arrow (right, down or up) until the player's x or y has reached the pixel. */
	static void walk(int key, Unit player, int to) throws Exception {
		Phone.game.keyPressed(key);
		for (long end = System.currentTimeMillis() + 10000; key == -4 ? player.posX >> 8 < to
				: key == -2 ? player.posY >> 8 < to : player.posY >> 8 > to; Phone.frames(1)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		Phone.game.keyReleased(key);
		Phone.frames(3);
	}

	/** The top band of the screen, where the pause menu shows the found items. */
	static int[] top() throws Exception {
		int[] rgb = new int[176 * 40];
		((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getRGB(rgb, 0, 176, 0, 0, 176, 40);
		return rgb;
	}

	@Test
	public void a_resumeReturnsToPlayWhereItWas() throws Exception {
		Unit player = Phone.playLevel();
		walk(-4, player, 60);
		int x = player.posX;
		choose(0);
		Phone.waitFor(17, false);
		assertEquals(x, player.posX);
		assertEquals(player, Phone.get("playerUnit"));
	}

	@Test
	public void b_restartLevelAsksThenReloadsTheLevelFromItsStart() throws Exception {
		walk(-2, Phone.playLevel(), 80);
		choose(1);
		assertEquals(75, ((Integer) Phone.get("dialogId")).intValue());
		Unit player = yes();
		assertEquals(42 << 8, player.posX);
		assertEquals(42 << 8, player.posY);
		assertNotNull(Unit.findById(10));
		assertEquals(0, ((Integer) Phone.get("levelCounter")).intValue());
	}

	@Test
	public void b2_theReloadFadeFillsInClearBlackOnItsFirstCall() throws Exception {
		Phone.start();
		// as on the first fade of a run: no colour held yet
		Phone.set("paletteColors", null);
		Phone.set("paletteBuffers", null);
		GameController.fillPalette(0);
		// colour 0 matched the empty palette, so no buffer was made to draw from
		GameController.fillPattern(Image.createImage(16, 16).getGraphics(), 0, 0, 16, 16);
	}

	@Test
	public void c_restartFromCheckpointPutsThePlayerBackAtTheCheckpoint() throws Exception {
		Unit player = Phone.playLevel();
		walk(-4, player, 96);
		walk(-2, player, 190);
		int[] checkpoint = (int[]) Phone.get("checkpointPosition");
		assertArrayEquals(new int[] {96 << 8, 192 << 8}, checkpoint);
		walk(-1, player, 100);
		choose(2);
		assertEquals(77, ((Integer) Phone.get("dialogId")).intValue());
		player = yes();
		assertEquals(checkpoint[0], player.posX);
		assertEquals(checkpoint[1], player.posY);
		assertNotNull(Unit.findById(10));
	}

	@Test
	public void d_soundOpensTheInGameSoundOptionsAndBackReturnsToThePauseMenu() throws Exception {
		Phone.playLevel();
		choose(3);
		Phone.waitFor(12, false);
		Phone.press(-7);
		Phone.waitFor(10, false);
		Phone.press(-7);
		Phone.waitFor(17, false);
	}

	@Test
	public void e_helpOpensTheHelpPagesAndBackReturnsToThePauseMenu() throws Exception {
		Phone.playLevel();
		choose(4);
		Phone.waitFor(13, false);
		Phone.press(-4);
		Phone.press(-7);
		Phone.waitFor(10, false);
		Phone.press(-7);
		Phone.waitFor(17, false);
	}

	@Test
	public void f_theFoundItemsAreCountedOnThePauseMenu() throws Exception {
		Phone.playLevel();
		Phone.press(-7);
		Phone.waitFor(10, false);
		int[] none = top();
		Phone.press(-7);
		Phone.waitFor(17, false);
		// what a found item's pickup runs: command 133 with value 101
		Phone.onGameThread(new Runnable() {
			public void run() {
				GameController.dispatch(133, 1, 101, 0, -1);
			}
		});
		Phone.press(-7);
		Phone.waitFor(10, false);
		int[] one = top();
		Phone.press(-7);
		Phone.waitFor(17, false);
		assertEquals(1, ((int[]) Phone.get("levelStats"))[4]);
		assertFalse(Arrays.equals(none, one));
	}

	@Test
	public void g_hidingTheCanvasPausesAndShowingItOpensThePauseMenu() throws Exception {
		Phone.playLevel();
		Phone.notify(false);
		Object frame = Phone.get("frameNumber");
		Thread.sleep(300);
		assertEquals(frame, Phone.get("frameNumber"));
		Phone.notify(true);
		Phone.waitFor(10, false);
		Phone.press(-7);
		Phone.waitFor(17, false);
	}

	@Test
	public void h_quitAsksThenUnloadsTheLevelAndShowsTheMainMenu() throws Exception {
		Phone.playLevel();
		choose(5);
		assertEquals(78, ((Integer) Phone.get("dialogId")).intValue());
		Phone.press(-1);
		Phone.press(-5);
		Phone.waitFor(6, false);
		assertNull(Phone.get("playerUnit"));
		assertNull(Unit.firstUnit);
		assertNull(Unit.units[0]);
	}

	@Test
	public void i_withEffectsOnARestartConfirmedWhenNoSoundPlaysReloadsTheLevel() throws Exception {
		Unit player = Phone.playLevel();
		choose(3);
		Phone.waitFor(12, false);
		// the first row of the in-game sound options switches the effects on
		Phone.press(-5);
		assertEquals(1, ((byte[]) Phone.get("saveBytes"))[8]);
		Phone.press(-7);
		Phone.waitFor(10, false);
		Phone.press(-7);
		Phone.waitFor(17, false);
		walk(-2, player, 80);
		choose(1);
		Phone.press(-1);
		// the clicks have played out (this host's players never end by themselves)
		SoundManager.stopSound(0);
		for (long end = System.currentTimeMillis() + 10000; ((boolean[]) Phone.get("soundPlaying"))[0]; Phone.frames(1)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		player = confirm();
		assertEquals(42 << 8, player.posY);
	}

	@Test
	public void j_exitAsksThenEndsTheMidlet() throws Exception {
		Phone.playLevel();
		choose(6);
		assertEquals(36, ((Integer) Phone.get("dialogId")).intValue());
		Phone.press(-1);
		Phone.game.keyPressed(-5);
		Phone.frames(2);
		Phone.game.keyReleased(-5);
		Thread.sleep(500);
		assertEquals(-1, ((Integer) Phone.get("loopState")).intValue());
		Object frame = Phone.get("frameNumber");
		Thread.sleep(300);
		assertEquals(frame, Phone.get("frameNumber"));
	}
}
